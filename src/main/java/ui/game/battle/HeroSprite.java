/*
 * Battle sprite for a hero that loads the zhandouhero animation for its level. On each draw,
 * render copies the inherited state and stateTimer into the animation's sequence and frame.
 * clearHitbox frees the animation.
 */
package ui.game.battle;

import elements.Actor2;
import tools.SpriteAnimator;

import javax.microedition.lcdui.Graphics;

public final class HeroSprite extends Actor2 {
	SpriteAnimator animation;
	public int posX;
	public int posY;
	public boolean fallen;
	public boolean struck;
	public int damage;

	public HeroSprite(int level) {
		animation = null;
		fallen = false;
		struck = false;
		layer = level;
		animation = new SpriteAnimator(
				"/AnmiationBin/zhandouhero" + level,
				"/AnmiationImg/zhandouhero" + level
						+ ".png", 0);
	}

	public final void render(Graphics g) {
		animation.setSequence(state);
		animation.frame = stateTimer;
		animation.render(g, x, y);
	}

	public final void clearHitbox() {
		animation.release();
	}
}
