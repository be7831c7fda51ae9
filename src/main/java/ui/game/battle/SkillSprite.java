/*
 * Animates one skill against a battle participant chosen from the owner's hero or enemy sprites.
 * The constructor picks the start position from skillId and ownerIsPlayer. update advances one
 * frame and returns -1 while running. It returns 21 after a hit on a hero, or 6 after writing done
 * and a damage value into the targeted enemy sprite.
 */
package ui.game.battle;

import control.GameConfig;
import tools.Screen;
import tools.SpriteAnimator;
import ui.game.GameScreen;

import javax.microedition.lcdui.Graphics;

public final class SkillSprite {
	SpriteAnimator anim;

	BattleScreen owner;

	int skillId;

	int targetX;

	int targetY;

	boolean ownerIsPlayer;

	public SkillSprite(int skillId, BattleScreen parent, boolean isPlayer) {
		anim = null;
		owner = null;
		this.skillId = 0;
		ownerIsPlayer = false;
		owner = parent;
		this.skillId = skillId;
		ownerIsPlayer = isPlayer;
		String equipId = (skillId < 10) ? "0" : "";

		equipId += skillId;

		anim = new SpriteAnimator("/AnmiationBin/jineng" + equipId,
				"/AnmiationImg/jineng" + equipId + ".png", 0);
		// For skills 0 and 2 the start is raised above the sprite by 64 >> (spacing - shift); with
		// ownerIsPlayer it starts at the active enemy and later flies to a hero, otherwise the
		// reverse.
		switch (skillId) {
		case 0:
		case 2: {
			if (ownerIsPlayer) {
				targetX = owner.enemySprites[owner.activeEnemyIndex].x;
				targetY = owner.enemySprites[owner.activeEnemyIndex].y
						- (64 >> Screen.spacing - Screen.shift);
			} else {
				targetX = owner.heroSprites[owner.activeHeroIndex].x;
				targetY = owner.heroSprites[owner.activeHeroIndex].y
						- (64 >> Screen.spacing - Screen.shift);
			}
			break;
		}
		// Skills 1 and 3 play in place on the target sprite, which is a hero for skill 1 and an
		// enemy for skill 3 when ownerIsPlayer is true, and the other side otherwise.
		case 1: {
			if (ownerIsPlayer) {
				targetX = owner.heroSprites[owner.targetIndex].x;
				targetY = owner.heroSprites[owner.targetIndex].y;
			} else {
				targetX = owner.enemySprites[owner.targetIndex].x;
				targetY = owner.enemySprites[owner.targetIndex].y;
			}
			break;
		}
		case 3: {
			if (ownerIsPlayer) {
				targetX = owner.enemySprites[owner.targetIndex].x;
				targetY = owner.enemySprites[owner.targetIndex].y;
			} else {
				targetX = owner.heroSprites[owner.targetIndex].x;
				targetY = owner.heroSprites[owner.targetIndex].y;
			}
			break;
		}
		}
	}

	public final int update() {
		int[] aim = new int[2];
		switch (skillId) {
		case 0:
		case 2: {
			// Sequence 0 plays once, sequence 1 flies toward the target, sequence 2 plays once and
			// then resolves the hit.
			switch (anim.sequence) {
			case 0: {
				if (anim.nextFrame()) {
					anim.setSequence(1);
				}
				break;
			}
			case 1: {
				anim.nextFrame();

				if (ownerIsPlayer) {
					aim[0] = owner.heroSprites[owner.targetIndex].x;
					aim[1] = owner.heroSprites[owner.targetIndex].y;
				} else {
					aim[0] = owner.enemySprites[owner.targetIndex].x;
					aim[1] = owner.enemySprites[owner.targetIndex].y;
				}
				int arcX = 0;
				int arcY = 0;
				int shiftX = 16;
				int shiftY = 16;
				// the longer axis moves 16 px per frame, the shorter one is scaled (16.16 fixed point)
				if (Math.abs(aim[0] - targetX) > Math.abs(aim[1] - targetY)) {
					// Example: dx = 100, dy = 30 gives (30 << 16) * 16 / 100 >> 16 = 4, so x moves
					// 16 and y 4 per frame; the product overflows int once the shorter distance
					// reaches 2048.
					int t3 = (Math.abs(aim[1] - targetY) << 16);
					int t33 = t3 * 16 / Math.abs(aim[0] - targetX);
					shiftY = t33 >> 16;
				} else {
					int t3 = (Math.abs(aim[0] - targetX) << 16);
					int t33 = t3 * 16 / Math.abs(aim[1] - targetY);
					shiftX = t33 >> 16;
				}
				// Each axis is clamped to the aim so the projectile never overshoots, and reaching
				// both coordinates switches to the impact sequence.
				if (aim[0] < targetX) {
					targetX -= shiftX;
					if (aim[0] > targetX) {
						targetX = aim[0];
					}
				} else if (aim[0] > targetX) {
					targetX += shiftX;
					if (aim[0] < targetX) {
						targetX = aim[0];
					}
				}
				if (aim[1] < targetY) {
					targetY -= shiftY;
					if (aim[1] > targetY) {
						targetY = aim[1];
					}
				} else if (aim[1] > targetY) {
					targetY += shiftY;
					if (aim[1] < targetY) {
						targetY = aim[1];
					}
				}
				if (aim[0] == targetX && aim[1] == targetY) {
					anim.setSequence(2);
				}
				break;
			}
			case 2: {
				if (anim.nextFrame()) {
					if (ownerIsPlayer) {
						owner.heroSprites[owner.targetIndex].struck = true;
						// In special mode on battle round 2 the hero's damage is forced to 35.
						if (ui.game.GameScreen.specialMode
								&& owner.battleRound == 2) {
							owner.heroSprites[owner.targetIndex].damage = 35;
							return 21;
						} else {
							return 21;
						}
					} else {
						owner.enemySprites[owner.targetIndex].done = true;
						if (owner.battleRound == 2
								&& ui.game.GameScreen.specialMode) {
							// In special mode on battle round 2 the enemy's damage is fixed at
							// 110.
							owner.enemySprites[owner.targetIndex].timer = 110;
							return 6;
						}
						// Damage is (magicAttack - enemy frame) * 2 + monsterStats[skillId][4], at
						// least 5. For example, 30 and 12 with bonus 5 give 41, while 10 and 20
						// with bonus 5 give -15, which becomes 5.
						owner.enemySprites[owner.targetIndex].timer = GameScreen.party[owner.activeHeroIndex].magicAttack
								- owner.enemySprites[owner.targetIndex].frame;
						owner.enemySprites[owner.targetIndex].timer *= 2;
						owner.enemySprites[owner.targetIndex].timer += GameConfig.monsterStats[skillId][4];
						if (owner.enemySprites[owner.targetIndex].timer <= 0) {
							owner.enemySprites[owner.targetIndex].timer = 5;
						}
						return 6;
					}
				}
				break;
			}
			}
			break;
		}
		// Skill 1 resolves when its single animation finishes, with the same results as sequence 2
		// but without the special-mode cases.
		case 1: {
			if (anim.nextFrame()) {
				if (ownerIsPlayer) {
					return 21;
				} else {
					owner.enemySprites[owner.targetIndex].done = true;
					owner.enemySprites[owner.targetIndex].timer = GameScreen.party[owner.activeHeroIndex].magicAttack
							- owner.enemySprites[owner.targetIndex].frame;
					owner.enemySprites[owner.targetIndex].timer *= 2;
					owner.enemySprites[owner.targetIndex].timer += GameConfig.monsterStats[skillId][4];
					if (owner.enemySprites[owner.targetIndex].timer <= 0) {
						owner.enemySprites[owner.targetIndex].timer = 5;
					}
					return 6;
				}
			}
			break;
		}
		}
		return -1;
	}

	public final void render(Graphics g) {
		anim.render(g, targetX, targetY);
	}

	public final void release() {
		anim.release();
	}
}
