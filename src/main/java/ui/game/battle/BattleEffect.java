/*
 * Plays one battle attack effect: a background, a hit animation at the left origin and an effect
 * animation whose path depends on skillType, then a rising damage number of 350. update advances
 * one frame and returns -1 while running. It returns 6 once the number has risen 10 px, after
 * marking the owner's enemySprites[targetIndex] done with that number as its timer. render draws
 * the current state over a black screen.
 */
package ui.game.battle;

import tools.Screen;
import tools.SpriteAnimator;

import javax.microedition.lcdui.Graphics;

public final class BattleEffect {
	SpriteAnimator hitAnim;

	SpriteAnimator effectAnim;

	SpriteAnimator background;

	BattleScreen owner;

	int skillType;

	int enemyIndex;

	int x;

	int y;

	int originX;

	int originY;

	int textY;

	int textTimer;

	public BattleEffect(int skillId, int monsterId, BattleScreen parent) {
		hitAnim = null;
		effectAnim = null;
		background = null;
		owner = null;
		skillType = 0;
		enemyIndex = 0;
		textY = 0;
		textTimer = 0;
		owner = parent;
		skillType = skillId;
		enemyIndex = monsterId;

		// Two-digit resource suffix, e.g. 3 becomes "03" and 12 stays "12".
		String id = (skillType < 10 ? "0" : "") + skillType;
		String mId = (enemyIndex < 10 ? "0" : "") + enemyIndex;

		background = new SpriteAnimator("/AnmiationBin/beijing",
				"/AnmiationImg/beijing.png", 0);
		effectAnim = new SpriteAnimator(
				"/AnmiationBin/texiao" + id,
				"/AnmiationImg/texiao" + id + ".png",
				0);
		hitAnim = new SpriteAnimator(
				"/AnmiationBin/guaiwutexiao" + mId,
				"/AnmiationImg/guaiwutexiao"
						+ mId + ".png", 0);
		originX = 50;
		originY = Screen.centerY ;
		x = Screen.width - 50;
		y = Screen.centerY ;
		
	}

	public final int update() {
		switch (skillType) {
		// Types 0 and 2 slide left 16 px per frame from 50 px inside the right edge: sequence 0
		// until centerX, sequence 1 until x = 80, then sequence 2 plays once and starts the
		// number.
		case 0:
		case 2: {
			switch (effectAnim.sequence) {
			case 0: {
				effectAnim.nextFrame();
				x -= 16;
				if (x <= Screen.centerX) {
					x = Screen.centerX;
					effectAnim.setSequence(1);
				}
				break;
			}
			case 1: {
				effectAnim.nextFrame();
				x -= 16;
				if (x <= 80) {
					x = 80;
					effectAnim.setSequence(2);
				}
				break;
			}
			case 2: {
				if (effectAnim.nextFrame()) {
					effectAnim.setSequence(3);
					textY = Screen.centerY - 10;
					textTimer = 350;
				}
				break;
			}
			}
			break;
		}
		// Type 1 plays sequences 0 to 4 in order; during sequence 4 the number's position is reset
		// every frame, so it starts rising only in sequence 5, which then jumps to 7.
		case 1: {
			switch (effectAnim.sequence) {
			case 0:
			case 1:
			case 2:
			case 3: {
				if (effectAnim.nextFrame()) {
					effectAnim.setSequence(effectAnim.sequence + 1);
				}
				break;
			}

			case 4:
			{
				if (effectAnim.nextFrame()) {
					effectAnim.setSequence(effectAnim.sequence + 1);
				}
				textY = Screen.centerY - 10;
				textTimer = 350;
				break;
			}
			case 5:
			{
				if (effectAnim.nextFrame()) {
					effectAnim.setSequence(7);
				}
				break;
			}
			}
			break;
		}
		}
		// The number starts at centerY - 10 and rises 2 px per frame, so it reaches centerY - 20
		// after 5 frames.
		if (textTimer != 0) {
			textY -= 2;
			if (textY <= Screen.centerY - 20) {
				owner.enemySprites[owner.targetIndex].done = true;
				owner.enemySprites[owner.targetIndex].timer = textTimer;
				return 6;
			}
		}
		return -1;
	}


	public final void render(Graphics g) {
		g.setColor(0x000000);
		g.setClip(0, 0, Screen.width, Screen.height);
		g.fillRect(0, 0, Screen.width, Screen.height);
		background.render(g, Screen.centerX, Screen.centerY + 40);
	
		switch (skillType) {
		case 0:
		case 2: {
			hitAnim.render(g, originX, originY);
			effectAnim.render(g, x, y);
			break;
		}
		case 1: {
			int pX = 0;
			hitAnim.render(g, originX, originY);
			switch (effectAnim.sequence) {
			case 0:
			case 1:
			case 2:
			case 7: {
				effectAnim.render(g, x, y);
				break;
			}
			case 4:
			{
				// Sequence 4 is drawn at the origin, then sequence 1 is drawn at the effect's
				// position by switching the sequence and restoring it.
				effectAnim.render(g, originX, originY);

				int tempSeq = effectAnim.sequence;
				effectAnim.setSequence(1);
				effectAnim.render(g, x, y);
				effectAnim.setSequence(tempSeq);
				break;
			}
			case 3:
			case 5:
			{
				effectAnim.render(g, Screen.centerX, y);
				
				// also draw the travelling frame at the current position
				int tempSeq = effectAnim.sequence;
				effectAnim.setSequence(1);
				effectAnim.render(g, x, y);
				effectAnim.setSequence(tempSeq);
				break;
			}

			}
			break;
		}
		}
		if (textTimer != 0) {
			// Centres the digits on x = 50 with 17-px digits, e.g. 350 has 3 digits, so the left
			// edge is 50 - 51/2 = 25.
			tools.Utils.drawNumber(g, owner.critIconImage, 50 - 17
					* tools.Utils.countDigits(textTimer) / 2, textY, 17, 20, tools.Utils.countDigits(textTimer),
					textTimer);
			
		}
	}

	public final void release() {
		hitAnim.release();
		effectAnim.release();
		background.release();
	}

}
