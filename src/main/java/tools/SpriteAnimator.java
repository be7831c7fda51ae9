/*
 * Draws one animation frame made of pieces, each a region of a shared sprite sheet placed at an
 * offset and optionally flipped. In the SpriteData tables, sequences maps a sequence and frame to
 * a frame index, sprites lists each frame's pieces as header index, x, y and two flip flags, and
 * headers gives each region's source x, y, width and height. setSequence and nextFrame move the
 * cursor that render reads.
 */
package tools;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 * Класс отрисовки спрайтов.
 */
public final class SpriteAnimator {
	/**
	 * Taken from the Graphics of the latest render call and shared by all instances.
	 */
	public static DirectGraphics dg;

	public int sequence=0, frame=0;
	public SpriteData data;
	
	/**
	 * header is passed on as the table base name, rys as the image resource and rmi as the load
	 * mode.
	 */
	public SpriteAnimator(String header, String rys, int rmi) {
		data = new SpriteData(header, rys, rmi);
	}

	/**
	 * Moves the anchor by the region's source offset so that, after the flip, that source corner
	 * lands on the destination point; e.g. ROT180 with source x 40 anchors the right edge at
	 * x_dest+40, putting column 40 at x_dest.
	 */
	private static void drawRegion(Image src, int x_src, int y_src, int transform, int x_dest, int y_dest, int anchor) {
		switch (transform) {
			case Sprite.TRANS_MIRROR_ROT180:
				dg.drawImage(src, x_dest - x_src, y_dest + y_src, anchor, DirectGraphics.FLIP_VERTICAL);
				break;
			case Sprite.TRANS_MIRROR:
				dg.drawImage(src, x_dest + x_src, y_dest - y_src, anchor, DirectGraphics.FLIP_HORIZONTAL);
				break;
			case Sprite.TRANS_ROT180:
				dg.drawImage(src, x_dest + x_src, y_dest + y_src, anchor, 180);
				break;
			default:
				dg.drawImage(src, x_dest, y_dest, anchor, transform);
		}
	}

	/**
	 * Clips to each piece's rectangle and draws the whole sheet offset so only that region shows;
	 * the clip stays set afterward.
	 */
	public final void render(Graphics g, int x, int y) {
		if(data.image == null)
			data.image = Utils.createImage(data.rawData);
		dg = DirectUtils.getDirectGraphics(g);

        for(int j=0; j<data.sprites[(data.sequences[sequence][frame])].length; j++) {
			// Both flags -1: the offset is the piece's bottom-right corner; a single flag puts it
			// at the bottom-left or the top-right.
			if (data.sprites[(data.sequences[sequence][frame])][j][3] == -1 && data.sprites[(data.sequences[sequence][frame])][j][4] == -1) {
				g.setClip(x + data.sprites[(data.sequences[sequence][frame])][j][1] - data.headers[data.sprites[(data.sequences[sequence][frame])][j][0]][2], y + data.sprites[(data.sequences[sequence][frame])][j][2] - data.headers[data.sprites[(data.sequences[sequence][frame])][j][0]][3], data.headers[data.sprites[(data.sequences[sequence][frame])][j][0]][2], data.headers[data.sprites[(data.sequences[sequence][frame])][j][0]][3]);
				drawRegion(data.image, data.headers[data.sprites[(data.sequences[sequence][frame])][j][0]][0], data.headers[data.sprites[(data.sequences[sequence][frame])][j][0]][1], Sprite.TRANS_ROT180, x + data.sprites[(data.sequences[sequence][frame])][j][1], y + data.sprites[(data.sequences[sequence][frame])][j][2], Graphics.BOTTOM | Graphics.RIGHT);
			}
			else
			if (data.sprites[(data.sequences[sequence][frame])][j][4] == -1) {
				g.setClip(x + data.sprites[(data.sequences[sequence][frame])][j][1], y + data.sprites[(data.sequences[sequence][frame])][j][2] - data.headers[data.sprites[(data.sequences[sequence][frame])][j][0]][3], data.headers[data.sprites[(data.sequences[sequence][frame])][j][0]][2], data.headers[data.sprites[(data.sequences[sequence][frame])][j][0]][3]);
				drawRegion(data.image, data.headers[data.sprites[(data.sequences[sequence][frame])][j][0]][0], data.headers[data.sprites[(data.sequences[sequence][frame])][j][0]][1], Sprite.TRANS_MIRROR_ROT180, x + data.sprites[(data.sequences[sequence][frame])][j][1], y + data.sprites[(data.sequences[sequence][frame])][j][2], Graphics.BOTTOM | Graphics.LEFT);
			}
			else
			if (data.sprites[(data.sequences[sequence][frame])][j][3] == -1) {
				g.setClip(x + data.sprites[(data.sequences[sequence][frame])][j][1] - data.headers[data.sprites[(data.sequences[sequence][frame])][j][0]][2], y + data.sprites[(data.sequences[sequence][frame])][j][2], data.headers[data.sprites[(data.sequences[sequence][frame])][j][0]][2], data.headers[data.sprites[(data.sequences[sequence][frame])][j][0]][3]);
				drawRegion(data.image, data.headers[data.sprites[(data.sequences[sequence][frame])][j][0]][0], data.headers[data.sprites[(data.sequences[sequence][frame])][j][0]][1], Sprite.TRANS_MIRROR, x + data.sprites[(data.sequences[sequence][frame])][j][1], y + data.sprites[(data.sequences[sequence][frame])][j][2], Graphics.TOP | Graphics.RIGHT);
			}
			else {
				// No flip: the sheet is shifted back by the region's source x and y, e.g. a region
				// at (32,16) for a piece at (100,50) draws the sheet at (68,34).
				g.setClip(x + data.sprites[(data.sequences[sequence][frame])][j][1], y + data.sprites[(data.sequences[sequence][frame])][j][2], data.headers[data.sprites[(data.sequences[sequence][frame])][j][0]][2], data.headers[data.sprites[(data.sequences[sequence][frame])][j][0]][3]);
				g.drawImage(data.image, x + data.sprites[(data.sequences[sequence][frame])][j][1] - data.headers[data.sprites[(data.sequences[sequence][frame])][j][0]][0], y + data.sprites[(data.sequences[sequence][frame])][j][2] - data.headers[data.sprites[(data.sequences[sequence][frame])][j][0]][1], 0);
			}
		}
	}
	
	public final void setSequence(int seq) {
		sequence=seq;
		frame=0;
	}

	/**
	 * Returns true when frame wraps to 0; with 3 frames, only the step from 2 to 0 does.
	 */
	public final boolean nextFrame() {
		if( (frame=++frame % data.sequences[sequence].length) == 0)
		    return true;
		return false;
	}

	public final void release() {
		if(data != null) data.unload();
		System.gc();
	}
}
