/*
 * Shows a death image centred on screen with a line of text above it, and moves the controller to
 * screen 3 on any key press.
 */
package ui.game.over;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.Screen;
import tools.Utils;

import ui.game.GameScreen;

public final class GameOverScreen extends GameScreen {
	public Image dieImage = null;
	public byte[] dieImageData = null;

	public final boolean init() {
		return true;
	}

	public final void update() {
	}

	public final void render(Graphics g) {
		// The image is read and decoded on the first render only, then kept in the fields for
		// later frames.
		if (dieImageData == null) {
			dieImageData = Utils.readResource("/game/die.png");
			dieImage = Utils.createImage(dieImageData);
		}
		g.setColor(0xffffff);
		g.setClip(0, 0, Screen.width, Screen.height);
		g.drawImage(dieImage, Screen.centerX, Screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
		// Bottom-aligned at centerY minus half the image height, so the white text sits just above
		// the image's top edge.
		g.drawString("艾梅尔!!!!!!!!", Screen.centerX, Screen.centerY - (dieImage.getHeight() >> 1), Graphics.HCENTER | Graphics.BOTTOM);
	}

	public final void keyPressed(int k) {
		controller.switchScreen(3);
	}

	public final void keyReleased(int k) {
	}

	public final void release() {
	}
}
