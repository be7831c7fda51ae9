/*
 * Wraps a sprite animator for a battle monster, loading its animation by type and deriving offsets
 * and extents from a layout table row. Drawing and stepping both push the inherited state and
 * stateTimer into the shared animator first, and stepping writes the advanced frame back, so the
 * frame lives in the actor rather than the animator.
 */
package ui.game.battle;

import elements.Actor2;
import elements.ElementConfig;
import control.GameConfig;
import tools.SpriteAnimator;

import javax.microedition.lcdui.Graphics;

public final class MonsterSprite extends Actor2 {
	SpriteAnimator animation = null;
	public boolean paused = false;
	public int type = 0;
	public int scale = 0;
	public int originX = 0;
	public int offsetX = 0;
	public int offsetY = 0;
	public int extentX = 0;
	public int extentY = 0;
	public int frame = 0;
	public boolean done = false;
	public int timer = 0;

	// Loads the animation for the monster type and derives its layout values;
	// types above 50 read from the boss table, the rest from the stage table
	public MonsterSprite(int type) {
		this.type = type;
		this.scale = ElementConfig.baseScale;
		switch (type) {
		// Only types 0, 1 and 51 create an animator, and both resource paths are built from the
		// type number.
		case 0:
		case 1:
		case 51:
			animation = new SpriteAnimator("/AnmiationBin/guaiwu" + type, "/AnmiationImg/guaiwu" + type + ".png", 0);
			width = 32;
			height = 48;
			break;
		}
		if (this.type > 50) {
			// Boss rows start at 0, so type 51 reads row 0; columns 2 and 5 feed the offsets and
			// columns 0 and 1 the extents. With scale 2 and column 2 equal to 10, offsetX is 10 +
			// 6 - 1 = 15.
			this.offsetX = GameConfig.bossLayouts[this.type - 51][2] + this.scale * 3 - 1;
			this.originX = this.offsetX;
			this.offsetY = GameConfig.bossLayouts[this.type - 51][5] + this.scale * 3 - 1;
			this.extentX = GameConfig.bossLayouts[this.type - 51][0] + this.scale - 1;
			this.extentY = GameConfig.bossLayouts[this.type - 51][1] + this.scale - 1;
		} else {
			this.offsetX = GameConfig.stageLayouts[this.type][2] + this.scale * 3 - 1;
			this.originX = this.offsetX;
			this.offsetY = GameConfig.stageLayouts[this.type][5] + this.scale * 3 - 1;
			this.extentX = GameConfig.stageLayouts[this.type][0] + this.scale - 1;
			this.extentY = GameConfig.stageLayouts[this.type][1] + this.scale - 1;
		}
	}

	public final void render(Graphics g) {
		// State selects the sequence and stateTimer the frame, so callers move the sprite through
		// those inherited fields.
		animation.setSequence(state);
		animation.frame = stateTimer;
		animation.render(g, x, y);
	}

	public final boolean isFinished() {
		animation.setSequence(state);
		animation.frame = stateTimer;
		// Steps one frame and reports true when the stepped frame comes back as 0, so a sequence
		// counts as finished once it wraps.
		animation.nextFrame();
		stateTimer = animation.frame;
		if (stateTimer == 0) return true;
		return false;
	}

	public final void clearHitbox() {
		animation.release();
	}
}
