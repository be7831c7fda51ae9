/*
 * Runs a turn-based battle drawn over the current map scene. init() loads image bytes over several
 * calls, and init(int[]) then builds hero and monster sprites, decodes the images and creates the
 * root state node. After that, update() advances one tick, render() draws a frame and keyPressed()
 * handles input, and all of them switch on currentState.key. Actions queue follow-up states as a
 * small tree: prependStateNode and appendStateNode hang new keys off the current node, and
 * advanceState walks them. Heroes act first through the option wheel, then each monster attacks
 * through states 16 to 22, and battleRound counts finished rounds. When GameScreen.specialMode is
 * set, battleRound decides which choices are accepted, and a wrong choice opens a dialog instead.
 */
package ui.game.battle;

import control.GameConfig;
import dialog.Dialog;
import elements.Actor2;
import elements.ItemTable;
import elements.Skill;
import tools.Screen;
import tools.SpriteAnimator;
import tools.Utils;
import ui.game.GameScreen;
import ui.game.scene.GameScene;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps all battle state in the public fields at the bottom; party, progress, randomSeq,
 * returnLevel, returnEntry and changeState are inherited, not declared here.
 */
public final class BattleScreen extends GameScreen {

	/**
	 * Keeps the scene whose map, map image and system menu images the battle borrows.
	 */
	public BattleScreen(GameScene s) {
		stageScene = s;
	}

	/**
	 * Loads one group of PNG bytes per call, keyed on the inherited progress counter starting at
	 * 7. Calls at 7, 8 and 9 load a group, bump progress and return false; the call at 10 loads
	 * the last group and returns true. Any other progress value loads nothing and returns false.
	 * The bytes are decoded into images only in init(int[]).
	 */
	public final boolean init() {
		switch (progress) {
		case 7:
			statusBarData = Utils.readResource("/battle/shuxingkuang.png");
			headIconData = Utils.readResource("/systemMenu/heroheadicon.png");
			barData = Utils.readResource("/battle/shugang.png");
			levelData = Utils.readResource("/battle/dengji.png");
			optionPatternData = Utils.readResource("/battle/xuanxiangmofazhen.png");
			progress++;
			break;
		case 8:
			// Five entries each for the wheel option icons and the centre images; only the byte
			// arrays are filled here, the Image arrays are filled in init(int[]).
			optionData = new byte[5][];
			optionImages = new Image[5];
			optionItemData = new byte[5][];
			optionSelectImages = new Image[5];
			for (int i = 0; i < 5; i++) {
				optionData[i] = Utils.readResource("/battle/xuanxiang" + i + ".png");
				optionItemData[i] = Utils.readResource("/battle/xuanxiangzi" + i + ".png");
			}
			progress++;
			break;
		case 9:
			optionFrameData = Utils.readResource("/battle/xuanxiangkuang.png");
			enemyTileData = Utils.readResource("/battle/difangkuang.png");
			shadeData = Utils.readResource("/battle/heisetouming.png");
			allyTileData = Utils.readResource("/battle/wofangkuang.png");
			progress++;
			break;
		case 10:
			healIconData = Utils.readResource("/battle/jiaxue.png");
			debuffIconData = Utils.readResource("/battle/diaoxue.png");
			attackIconData = Utils.readResource("/battle/jialan.png");
			critIconData = Utils.readResource("/battle/baoji.png");
			return true;
		}
		return false;
	}

	/**
	 * Sets up one fight against the given monster ids. It decodes the bytes loaded by init(), so
	 * init() must have returned true first and release() must not have run since. Each id yields
	 * one MonsterSprite, and each party member one HeroSprite.
	 */
	public final void init(int[] enemyIds) {
		random3 = new Random();
		selectedOption = 0;
		// All five wheel slots start at the centre so that state 0 can ease them out to
		// slotOffsets.
		for (int i = 0; i < slotPositions.length; i++) {
			slotPositions[i][0] = 0;
			slotPositions[i][1] = 0;
		}
		effectAnimation = new SpriteAnimator("/AnmiationBin/jineng03", "/AnmiationImg/jineng03.png", 0);
		heroSprites = new HeroSprite[party.length];
		enemySprites = new MonsterSprite[enemyIds.length];
		// Copies the scene's tile grid; the width comes from row 0, so each row is copied up to
		// that length.
		gridMap = new short[stageScene.map.tiles.length][stageScene.map.tiles[0].length];
		for (int i = 0; i < gridMap.length; i++) {
			for (int j = 0; j < gridMap[i].length; j++)
				gridMap[i][j] = stageScene.map.tiles[i][j];
		}
		// values above 2 are cleared; empty cells left and right of a 1 become 2
		for (int i = 0; i < gridMap.length; i++) {
			for (int j = 0; j < gridMap[i].length; j++) {
				if (gridMap[i][j] > 2) {
					gridMap[i][j] = 0;
				} else if (gridMap[i][j] == 1) {
					if (j > 0 && gridMap[i][j - 1] == 0)
						gridMap[i][j - 1] = 2;
					if (j + 1 < gridMap[i].length && gridMap[i][j + 1] == 0)
						gridMap[i][j + 1] = 2;
				}
			}
		}
		for (int i = 0; i < heroSprites.length; i++) {
			heroSprites[i] = new HeroSprite(party[i].kind);
			// The shift amount is Screen.spacing - Screen.shift, because subtraction binds tighter
			// than >>. A difference of 0 gives a 32 by 48 sprite, and a difference of 1 gives 16
			// by 24.
			heroSprites[i].width = 32 >> Screen.spacing - Screen.shift;
			heroSprites[i].height = 48 >> Screen.spacing - Screen.shift;
			// Heroes line up in from the right edge, 16 scaled pixels apart. At shift 0, width 176
			// and three heroes, x is 104, 120 and 136 for i = 0, 1 and 2.
			heroSprites[i].x = Screen.width - (40 >> Screen.spacing - Screen.shift)
					- (16 >> Screen.spacing - Screen.shift) * (heroSprites.length - 1 - i);
			// The height between a 64-pixel top margin and the 70-pixel status strip is split into
			// n + 1 bands. Height 208 with three heroes gives (208 - 70 - 64) / 4 = 18, so y is
			// 82, 100 and 118.
			heroSprites[i].y = (Screen.height - 70 - (64 >> Screen.spacing - Screen.shift)) / (heroSprites.length + 1)
					* (i + 1) + (64 >> Screen.spacing - Screen.shift);
			heroSprites[i].setState(2);
		}
		for (int i = 0; i < enemySprites.length; i++) {
			enemySprites[i] = new MonsterSprite(enemyIds[i]);
			// Monsters take layer values after all the hero indices.
			enemySprites[i].layer = i + heroSprites.length;
			enemySprites[i].setState(3);
			// Mirrors the hero layout from the left edge: x = 40 + 16 * (n - 1 - i) at shift 0, so
			// the last monster sits at 40.
			enemySprites[i].x = (40 >> Screen.spacing - Screen.shift)
					+ (16 >> Screen.spacing - Screen.shift) * (enemySprites.length - 1 - i);
			enemySprites[i].y = (Screen.height - 70 - (64 >> Screen.spacing - Screen.shift)) / (enemySprites.length + 1)
					* (i + 1) + (64 >> Screen.spacing - Screen.shift);
		}
		// Decodes every image used in the fight. The system menu images are decoded into the
		// shared systemMenu object, because drawStatusBar and the skill list draw with them.
		tileImage = Utils.createImage(statusBarData);
		portraitImage = Utils.createImage(headIconData);
		barImage = Utils.createImage(barData);
		levelImage = Utils.createImage(levelData);
		stageScene.systemMenu.digitImage = Utils.createImage(stageScene.systemMenu.digitData);
		stageScene.systemMenu.barFrameImage = Utils.createImage(stageScene.systemMenu.barFrameData);
		stageScene.systemMenu.rageBarImage = Utils.createImage(stageScene.systemMenu.rageBarData);
		stageScene.systemMenu.hpBarImage = Utils.createImage(stageScene.systemMenu.hpBarData);
		stageScene.systemMenu.mpBarImage = Utils.createImage(stageScene.systemMenu.mpBarData);
		stageScene.systemMenu.arrowImage = Utils.createImage(stageScene.systemMenu.arrowData);
		stageScene.systemMenu.skillIconImage = Utils.createImage(stageScene.systemMenu.skillIconData);
		stageScene.systemMenu.separatorImage = Utils.createImage(stageScene.systemMenu.separatorData);
		cursorImage = Utils.createImage(optionFrameData);
		panelImage = Utils.createImage(optionPatternData);
		effectImage = Utils.createImage(enemyTileData);
		selectionImage = Utils.createImage(shadeData);
		shadeImage = Utils.createImage(allyTileData);
		healIconImage = Utils.createImage(healIconData);
		debuffIconImage = Utils.createImage(debuffIconData);
		attackIconImage = Utils.createImage(attackIconData);
		critIconImage = Utils.createImage(critIconData);
		for (int i = 0; i < 5; i++) {
			optionImages[i] = Utils.createImage(optionData[i]);
			optionSelectImages[i] = Utils.createImage(optionItemData[i]);
		}
		// Creates a fresh root node in state 0, the wheel opening; currentState points at the node
		// that update() is running.
		mainState = new TreeNode(0);
		currentState = mainState;
		activeHeroIndex = 0;
		activeEnemyIndex = 0;
		battleRound = 0;
		dialogBox = new Dialog(stageScene);
		// In special mode the fight opens on a dialog. State 24 waits on it, and the prepended
		// state 0 node runs once the dialog reports it is done.
		if (GameScreen.specialMode) {
			dialogBox.open(GameScene.lastChoice + 1);
			currentState.key = 24;
			prependStateNode(0, currentState);
		}
	}

	public final void update() {
		// Scratch target point for the movement states.
		int[] posArray = new int[2];
		animTick++;
		// Each case is one battle state. A case either rewrites currentState.key directly or calls
		// advanceState to move along the queued state tree.
		switch (currentState.key) {
		// Wheel opening: every slot eases from the centre toward its own slotOffsets point using
		// computeStep.
		case 0: {
			boolean bl = true;
			for (int i = 0; i < slotPositions.length; i++) {
				slotPositions[i][0] += computeStep(slotPositions[i][0], slotOffsets[i][0]);
				slotPositions[i][1] += computeStep(slotPositions[i][1], slotOffsets[i][1]);
				if (slotPositions[i][0] != slotOffsets[i][0] || slotPositions[i][1] != slotOffsets[i][1])
					bl = false;
			}
			// Once all five slots have arrived, state 1 is queued below this node and entered, so
			// input is only taken after the wheel is fully open.
			if (bl) {
				prependStateNode(1, currentState);
				advanceState();
			}
			break;
		}
		// Wheel idle or turning. Slot i rests at slotOffsets[(i + selectedOption) % 5]. A rotation
		// eases each slot one point along, and selectedOption only changes after every slot has
		// landed, so rendering keeps the old selection during the move.
		case 1: {
			boolean bl;
			// The forward target for slot i is (i + selectedOption + 1) % 5. With selectedOption
			// 4, slot 0 heads for point 0 and slot 1 for point 1, matching selectedOption 0
			// afterwards.
			if (rotatingForward) {
				for (int i = 0; i < slotPositions.length; i++) {
					slotPositions[i][0] += computeStep(slotPositions[i][0],
							slotOffsets[(i + selectedOption + 1) % 5][0]);
					slotPositions[i][1] += computeStep(slotPositions[i][1],
							slotOffsets[(i + selectedOption + 1) % 5][1]);
				}
				bl = false;
				for (int i = 0; i < slotPositions.length; i++) {
					if (slotPositions[i][0] != slotOffsets[(i + selectedOption + 1) % 5][0]
							|| slotPositions[i][1] != slotOffsets[(i + selectedOption + 1) % 5][1])
						bl = true;
				}
				if (!bl) {
					rotatingForward = false;
					// Pre-increments and then takes the modulo, so 4 becomes 0.
					selectedOption = ++selectedOption % 5;
				}
			} else if (rotatingBackward) {
				// The backward target is one point earlier. The < 0 test only fires for slot 0
				// with selectedOption 0, which maps it to point 4. With selectedOption 2, slot 0
				// heads for point 1.
				for (int i = 0; i < slotPositions.length; i++) {
					slotPositions[i][0] += computeStep(slotPositions[i][0],
							slotOffsets[i + selectedOption - 1 < 0 ? 4 : (i + selectedOption - 1) % 5][0]);
					slotPositions[i][1] += computeStep(slotPositions[i][1],
							slotOffsets[i + selectedOption - 1 < 0 ? 4 : (i + selectedOption - 1) % 5][1]);
				}
				bl = false;
				for (int i = 0; i < slotPositions.length; i++) {
					if (slotPositions[i][0] != slotOffsets[i + selectedOption - 1 < 0 ? 4
							: (i + selectedOption - 1) % 5][0] || slotPositions[i][1] != 
							slotOffsets[i + selectedOption - 1 < 0 ? 4 : (i + selectedOption - 1) % 5][1]) {
						bl = true;
					}
				}
				if (!bl) {
					rotatingBackward = false;
					// Decrements with wrap, so 0 becomes 4, keeping the slot-to-point rule intact.
					selectedOption--;
					if (selectedOption < 0)
						selectedOption = 4;
				}
			}
			break;
		}
		// Melee approach: the active hero moves toward a point 32 pixels right of the chosen
		// monster, then advanceState runs the strike state queued with it.
		case 3: {
			posArray[0] = enemySprites[activeEnemyIndex].x + 32;
			posArray[1] = enemySprites[activeEnemyIndex].y;
			int stepX;
			int stepY;
			// The longer axis moves 16 pixels per tick, and the shorter one is scaled in 16.16
			// fixed point so the path is straight. A 64 by 16 gap gives stepY = 16 * (16 << 16) /
			// 64 >> 16 = 4.
			if (Math.abs(posArray[0] - heroSprites[activeHeroIndex].x)
					> Math.abs(posArray[1] - heroSprites[activeHeroIndex].y)) {
				stepX = 16;
				stepY = 16 * (Math.abs(posArray[1] - heroSprites[activeHeroIndex].y) << 16)
						/ Math.abs(posArray[0] - heroSprites[activeHeroIndex].x);
				stepY = stepY >> 16;
			} else {
				stepY = 16;
				stepX = 16 * (Math.abs(posArray[0] - heroSprites[activeHeroIndex].x) << 16)
						/ Math.abs(posArray[1] - heroSprites[activeHeroIndex].y);
				stepX = stepX >> 16;
			}
			// Each axis snaps to the target if the step overshoots, so the exact equality test
			// below can succeed.
			if (posArray[0] < heroSprites[activeHeroIndex].x) {
				heroSprites[activeHeroIndex].x -= stepX;
				if (posArray[0] > heroSprites[activeHeroIndex].x)
					heroSprites[activeHeroIndex].x = posArray[0];
			} else if (posArray[0] > heroSprites[activeHeroIndex].x) {
				heroSprites[activeHeroIndex].x += stepX;
				if (posArray[0] < heroSprites[activeHeroIndex].x)
					heroSprites[activeHeroIndex].x = posArray[0];
			}
			if (posArray[1] < heroSprites[activeHeroIndex].y) {
				heroSprites[activeHeroIndex].y -= stepY;
				if (posArray[1] > heroSprites[activeHeroIndex].y)
					heroSprites[activeHeroIndex].y = posArray[1];
			} else if (posArray[1] > heroSprites[activeHeroIndex].y) {
				heroSprites[activeHeroIndex].y += stepY;
				if (posArray[1] < heroSprites[activeHeroIndex].y)
					heroSprites[activeHeroIndex].y = posArray[1];
			}
			// Arrival on both axes hands over to the next queued state.
			if (posArray[0] == heroSprites[activeHeroIndex].x && posArray[1] == heroSprites[activeHeroIndex].y)
				advanceState();
			break;
		}
		// Strike animation. The first tick switches the hero to animation state 6. Later ticks
		// play sequence state - 4 from the stored frame. When nextFrame() reports true, the hero
		// drops back to state - 4, battle state 6 is queued and entered, and the monster's timer
		// is loaded with the hit value.
		case 4: {
			if (heroSprites[activeHeroIndex].state < 4)
				heroSprites[activeHeroIndex].setState(6);
			else {
				heroSprites[activeHeroIndex].animation.setSequence(heroSprites[activeHeroIndex].state - 4);
				heroSprites[activeHeroIndex].animation.frame = heroSprites[activeHeroIndex].stateTimer;
				if (heroSprites[activeHeroIndex].animation.nextFrame()) {
					heroSprites[activeHeroIndex].setState(heroSprites[activeHeroIndex].state - 4);
					prependStateNode(6, currentState);
					advanceState();
					if (GameScreen.specialMode) {
						// Special mode uses fixed hits of 70 in round 0 and 21 in round 1. Later
						// rounds, and normal play, use the hero's attack minus the monster's
						// extentY.
						if (battleRound == 0)
							enemySprites[activeEnemyIndex].timer = 70;
						else if (battleRound == 1)
							enemySprites[activeEnemyIndex].timer = 21;
						else 
							enemySprites[activeEnemyIndex].timer = party[activeHeroIndex].attack
									- enemySprites[activeEnemyIndex].extentY;
					} else {
						enemySprites[activeEnemyIndex].timer = party[activeHeroIndex].attack
								- enemySprites[activeEnemyIndex].extentY;
					}
				}
			}
			break;
		}
		// Hit display lasting 15 ticks. On tick 0, each monster that is not paused loses its timer
		// value from originX; one that reaches zero is clamped to 0 and paused. Meanwhile render()
		// floats the number up by phaseTimer pixels.
		case 6: {
			boolean bl2 = false;
			if (phaseTimer == 0) {
				for (int i = 0; i < enemySprites.length; i++) {
					if (!enemySprites[i].paused) {
						enemySprites[i].originX -= enemySprites[i].timer;
						if (enemySprites[i].originX <= 0) {
							bl2 = true;
							enemySprites[i].originX = 0;
							enemySprites[i].paused = true;
						}
					}
				}
				// If any monster was paused by this hit, state 23 is queued to play death
				// animations and check for victory once this state ends.
				if (bl2)
					prependStateNode(23, currentState);
			}
			phaseTimer++;
			// Tick 15 clears the done marks and timers, starts death animation 4 for paused
			// monsters whose state is still below 4, and moves on.
			if (phaseTimer == 15) {
				for (int i = 0; i < enemySprites.length; i++) {
					enemySprites[i].done = false;
					enemySprites[i].timer = 0;
					if (enemySprites[i].paused && enemySprites[i].state < 4)
						enemySprites[i].setState(4);
				}
				phaseTimer = 0;
				advanceState();
			}
			break;
		}
		// Item or healing effect. Here heroSprites[].posX and posY carry the pending HP and MP
		// gains, set by keyPressed in states 8 and 12.
		case 9: {
			// Gains are applied once, on effect frame 1, and capped at maxHp and maxMp; for
			// example, hp 150 plus a gain of 70 with maxHp 200 ends at 200.
			if (effectAnimation.frame == 1) {
				for (int i = 0; i < heroSprites.length; i++) {
					party[i].hp += heroSprites[i].posX;
					if (party[i].hp > party[i].maxHp)
						party[i].hp = party[i].maxHp;
					party[i].mp += heroSprites[i].posY;
					if (party[i].mp > party[i].maxMp)
						party[i].mp = party[i].maxMp;
				}
			}
			// When the effect animation reports completion, the pending gains and the item cursor
			// are cleared, and the node switches straight to state 10, ending this hero's turn.
			if (effectAnimation.nextFrame()) {
				itemCursor = 0;
				itemScroll = 0;
				targetHeroIndex = 0;
				for (int i = 0; i < heroSprites.length; i++) {
					heroSprites[i].posX = 0;
					heroSprites[i].posY = 0;
				}
				currentState.key = 10;
			}
			break;
		}
		// Finds the next hero who has not fallen. The loop increments first, so a caller wanting
		// the same hero again must decrement activeHeroIndex beforehand, as the back key does.
		// Past the last hero the monster phase starts at state 16; otherwise the slots collapse to
		// the centre and state 0 reopens the wheel.
		case 10: {
			for (;;) {
				activeHeroIndex++;
				selectedOption = 0;
				if (activeHeroIndex >= heroSprites.length) {
					activeEnemyIndex = 0;
					currentState.key = 16;
					break;
				}
				if (!heroSprites[activeHeroIndex].fallen) {
					for (int i = 0; i < slotPositions.length; i++) {
						slotPositions[i][0] = 0;
						slotPositions[i][1] = 0;
					}
					currentState.key = 0;
					break;
				}
			}
			break;
		}
		// Skill animation owned by skillMenu. Its update() returns -1 while running, then the
		// state this node switches to, after which skillMenu is released and dropped.
		case 14: {
			int next;
			if ((next = skillMenu.update()) != -1) {
				currentState.key = next;
				skillMenu.release();
				skillMenu = null;
			}
			break;
		}
		// Same contract for captureMenu, which the full-rage option creates.
		case 15: {
			int next;
			if ((next = captureMenu.update()) != -1) {
				currentState.key = next;
				captureMenu.release();
				captureMenu = null;
			}
			break;
		}
		// Picks the first monster that is not paused and hands it to state 17. If every monster is
		// paused, the key stays 16.
		case 16: {
			for (int i = 0; i < enemySprites.length; i++) {
				if (!enemySprites[i].paused) {
					if (GameScreen.specialMode) {
						if (battleRound == 0 || battleRound == 1) {
							// In special-mode rounds 0 and 1, the monster at index 1 is passed
							// over here.
							if (i != 1) {
								activeEnemyIndex = i;
								currentState.key = 17;
								break;
							}
							continue;
						}
					}
					activeEnemyIndex = i;
					currentState.key = 17;
					break;
				}
			}
			break;
		}
		// Chooses a random living hero for the active monster. (nextInt() >>> 1) clears the sign
		// bit, so the remainder lies in 0 to alive - 1; a shifted value of 7 with two living
		// heroes gives 1.
		case 17: {
			int alive = 0;
			for (int i = 0; i < heroSprites.length; i++) {
				if (!heroSprites[i].fallen)
					alive++;
			}
			int chosen = (random3.nextInt() >>> 1) % alive;
			// activeHeroIndex first counts the living heroes seen so far, and is only overwritten
			// with the real index i once that count matches chosen. For example, with hero 0
			// fallen, heroes 1 and 2 alive and chosen 1, i = 2 is picked.
			activeHeroIndex = 0;
			for (int i = 0; i < heroSprites.length; i++) {
				if (!heroSprites[i].fallen) {
					if (activeHeroIndex == chosen) {
						// Special round 2 replaces the normal strike with a SkillSprite for skill
						// 2. State 22 is appended so the monster phase continues after it.
						if (GameScreen.specialMode) {
							if (battleRound == 2) {
								currentState.key = 14;
								appendStateNode(22, currentState);
								targetIndex = 0;
								skillMenu = new SkillSprite(2, this, true);
								return;
							}
						}
						// Normal strike queue: 18 moves the monster to the hero and 19 plays the
						// strike. 26 is appended, so it brings the monster home after the damage
						// states finish.
						activeHeroIndex = i;
						heroSprites[activeHeroIndex].struck = true;
						prependStateNode(18, currentState);
						prependStateNode(19, currentState);
						appendStateNode(26, currentState);
						phaseStep = 0;
						advanceState();
						return;
					}
					activeHeroIndex++;
				}
			}
			break;
		}
		// Monster approach, mirroring state 3; the target point is 32 pixels left of the hero.
		case 18: {
			posArray[0] = heroSprites[activeHeroIndex].x - 32;
			posArray[1] = heroSprites[activeHeroIndex].y;
			int stepX;
			int stepY;
			if (Math.abs(posArray[0] - enemySprites[activeEnemyIndex].x)
					> Math.abs(posArray[1] - enemySprites[activeEnemyIndex].y)) {
				stepX = 16;
				stepY = 16 * (Math.abs(posArray[1] - enemySprites[activeEnemyIndex].y) << 16)
						/ Math.abs(posArray[0] - enemySprites[activeEnemyIndex].x);
				stepY = stepY >> 16;
			} else {
				stepY = 16;
				stepX = 16 * (Math.abs(posArray[0] - enemySprites[activeEnemyIndex].x) << 16)
						/ Math.abs(posArray[1] - enemySprites[activeEnemyIndex].y);
				stepX = stepX >> 16;
			}
			if (posArray[0] < enemySprites[activeEnemyIndex].x) {
				enemySprites[activeEnemyIndex].x -= stepX;
				if (posArray[0] > enemySprites[activeEnemyIndex].x)
					enemySprites[activeEnemyIndex].x = posArray[0];
			} else if (posArray[0] > enemySprites[activeEnemyIndex].x) {
				enemySprites[activeEnemyIndex].x += stepX;
				if (posArray[0] < enemySprites[activeEnemyIndex].x)
					enemySprites[activeEnemyIndex].x = posArray[0];
			}
			if (posArray[1] < enemySprites[activeEnemyIndex].y) {
				enemySprites[activeEnemyIndex].y -= stepY;
				if (posArray[1] > enemySprites[activeEnemyIndex].y)
					enemySprites[activeEnemyIndex].y = posArray[1];
			} else if (posArray[1] > enemySprites[activeEnemyIndex].y) {
				enemySprites[activeEnemyIndex].y += stepY;
				if (posArray[1] < enemySprites[activeEnemyIndex].y)
					enemySprites[activeEnemyIndex].y = posArray[1];
			}
			if (posArray[0] == enemySprites[activeEnemyIndex].x && 
					posArray[1] == enemySprites[activeEnemyIndex].y)
				advanceState();
			break;
		}
		// Four-tick strike driven by phaseStep, which state 17 reset to 0 and which is bumped
		// after every tick.
		case 19: {
			switch (phaseStep) {
			case 0:
				// Tick 0 sets a facing state directly. When the horizontal gap dominates it is 3
				// if the monster is left of the hero, else 2; otherwise it is 1 or 0 by vertical
				// order.
				if (horizontalDominant(enemySprites[activeEnemyIndex].x, enemySprites[activeEnemyIndex].y,
						heroSprites[activeHeroIndex].x, heroSprites[activeHeroIndex].y) == 0) {
					if (enemySprites[activeEnemyIndex].x < heroSprites[activeHeroIndex].x)
						enemySprites[activeEnemyIndex].state = 3;
					else
						enemySprites[activeEnemyIndex].state = 2;
				} else if (enemySprites[activeEnemyIndex].y < heroSprites[activeHeroIndex].y)
					enemySprites[activeEnemyIndex].state = 1;
				else
					enemySprites[activeEnemyIndex].state = 0;
				break;
			// Ticks 1 to 3 nudge x by -4, +20 and -16, a net move of zero, so the monster ends
			// where state 18 left it.
			case 1:
				enemySprites[activeEnemyIndex].x -= 4;
				break;
			case 2:
				enemySprites[activeEnemyIndex].x += 20;
				heroSprites[activeHeroIndex].state = 2;
				break;
			// On the last tick the struck hero gets a damage value. Special mode uses 14, 11 and
			// then 40 by round; otherwise it is the monster's extentX minus the active party
			// member's defense. State 21 is queued to apply it.
			case 3: {
				enemySprites[activeEnemyIndex].x -= 16;
				for (int i = 0; i < heroSprites.length; i++) {
					if (heroSprites[i].struck) {
						if (GameScreen.specialMode) {
							if (battleRound == 0)
								heroSprites[i].damage = 14;
							else if (battleRound == 1)
								heroSprites[i].damage = 11;
							else
								heroSprites[i].damage = 40;
						} else
							heroSprites[activeHeroIndex].damage = enemySprites[activeEnemyIndex].extentX
									- party[activeHeroIndex].defense;
					}
				}
				phaseTimer = 0;
				prependStateNode(21, currentState);
				advanceState();
				break;
			}
			}
			phaseStep++;
			break;
		}
		// Damage display lasting 15 ticks, like state 6. On tick 0, every hero who has not fallen
		// loses the damage from hp, and positive damage also adds that much rage, capped at 100.
		// Hp at or below 0 is clamped to 0 and marks the hero fallen.
		case 21: {
			boolean bl2 = false;
			if (phaseTimer == 0) {
				for (int i = 0; i < heroSprites.length; i++) {
					if (!heroSprites[i].fallen) {
						party[i].hp -= heroSprites[i].damage;
						if (heroSprites[i].damage > 0)
							party[i].rage += heroSprites[i].damage;
						if (party[i].rage > 100)
							party[i].rage = 100;
						if (party[i].hp <= 0) {
							bl2 = true;
							party[i].hp = 0;
							heroSprites[i].fallen = true;
						}
					}
				}
				// Any new fall queues state 28 for the fall animation and the defeat check.
				if (bl2)
					prependStateNode(28, currentState);
			}
			phaseTimer++;
			// Tick 15 clears the struck flags and damage, and starts fall animation 8 for fallen
			// heroes whose state is still below 8.
			if (phaseTimer == 15) {
				for (int i = 0; i < heroSprites.length; i++) {
					heroSprites[i].struck = false;
					heroSprites[i].damage = 0;
					if (heroSprites[i].fallen && heroSprites[i].state < 8)
						heroSprites[i].setState(8);
				}
				phaseTimer = 0;
				advanceState();
			}
			break;
		}
		// Steps to the next monster that is not paused and sends it to state 17.
		case 22: {
			for (;;) {
				activeEnemyIndex++;
				// In special rounds 0 and 1, index 1 is skipped by returning with the key still
				// 22, so the next tick increments past it.
				if (GameScreen.specialMode && (battleRound == 0 || battleRound == 1) && activeEnemyIndex == 1) {
					currentState.key = 22;
					return;
				}
				// Every monster has acted. The first living hero takes the next turn, the node
				// returns to state 0, and battleRound counts the finished round.
				if (activeEnemyIndex >= enemySprites.length)
					break;
				if (!enemySprites[activeEnemyIndex].paused) {
					currentState.key = 17;
					return;
				}
			}
			for (int i = 0; i < heroSprites.length; i++) {
				if (!heroSprites[i].fallen) {
					activeHeroIndex = i;
					break;
				}
			}
			currentState.key = 0;
			battleRound ++;
			// Special rounds 2, 3 and 4 open with dialogs lastChoice + 4, + 6 and + 8 before the
			// wheel, using the same pattern of state 24 plus a queued state 0.
			if (GameScreen.specialMode) {
				if (battleRound == 2) {
		            dialogBox.open(GameScene.lastChoice + 4);
		            currentState.key = 24;
		            prependStateNode(0, currentState);
		            return;
				} else if (battleRound == 3) {
		            dialogBox.open(GameScene.lastChoice + 6);
		            currentState.key = 24;
		            prependStateNode(0, currentState);
		            return;
				} else if (battleRound == 4) {
		            dialogBox.open(GameScene.lastChoice + 8);
		            currentState.key = 24;
		            prependStateNode(0, currentState);
		            return;
				}
			}
			break;
		}
		// Waits for every monster in state 4 to finish its animation. Finished ones move to state
		// 5; the rest store their current frame in stateTimer. Victory is checked only once none
		// is still animating.
		case 23: {
			boolean bl = true;
			for (int i = 0; i < enemySprites.length; i++) {
				if (enemySprites[i].state == 4) {
					if (enemySprites[i].isFinished())
						enemySprites[i].setState(5);
					else {
						enemySprites[i].stateTimer = enemySprites[i].animation.frame;
						bl = false;
					}
				}
			}
			if (bl) {
				int defeated = 0;
				for (int i = 0; i < enemySprites.length; i++) {
					if (enemySprites[i].paused)
						defeated++;
				}
				// Victory when every monster is paused; fallen heroes are first revived at 1 hp.
				if (defeated == enemySprites.length) {
					for (int i = 0; i < heroSprites.length; i++) {
						if (heroSprites[i].fallen)
							party[i].hp = 1;
					}
					activeHeroIndex = 0;
					// Experience is 10 per monster plus each monster's type and scale. Monsters
					// with type 3, scale 5 and type 4, scale 6 give 20 + 8 + 10 = 38. It becomes
					// the first reward row, with id 0.
					int experience = enemySprites.length * 10;
					for (int i = 0; i < enemySprites.length; i++) {
						experience += enemySprites[i].type;
						experience += enemySprites[i].scale;
					}
					rewardIndex = 0;
					appendReward(0, experience);
					for (int i = 0; i < enemySprites.length; i++) {
						// Each monster has a 33 in 100 chance to drop id 50 or 51, picked evenly.
						if ((random3.nextInt() >>> 1) % 100 < 33) {
							int kind = (random3.nextInt() >>> 1) % 2;
							switch (kind) {
							case 0:
								appendReward(50, 1);
								break;
							case 1:
								appendReward(51, 1);
							}
						}
						// Each monster also has a separate 1 in 100 chance, when the roll equals
						// exactly 1, to drop one of six ids picked evenly.
						if ((random3.nextInt() >>> 1) % 100 == 1) {
							int kind = (random3.nextInt() >>> 1) % 6;
							switch (kind) {
							case 0:
								appendReward(10, 1);
								break;
							case 1:
								appendReward(13, 1);
								break;
							case 2:
								appendReward(16, 1);
								break;
							case 3:
								appendReward(20, 1);
								break;
							case 4:
								appendReward(30, 1);
								break;
							case 5:
								appendReward(40, 1);
							}
						}
					}
					// State 35 hands over to the experience, level-up and reward messages driven
					// by keyPressed. If monsters remain, the queue simply advances.
					currentState.key = 35;
				} else
					advanceState();
			}
			break;
		}
		// Dialog running; only a confirm in keyPressed can finish it.
		case 24:
			dialogBox.update();
			break;
		// Melee return: the hero, in animation state 3, walks back to the home slot computed with
		// the same formula as init(int[]), then rests in state 2.
		case 25: {
			if (heroSprites[activeHeroIndex].state != 3)
				heroSprites[activeHeroIndex].setState(3);
			posArray[0] = Screen.width - (40 >> Screen.spacing - Screen.shift)
					- (16 >> Screen.spacing - Screen.shift) * (heroSprites.length - 1 - activeHeroIndex);
			posArray[1] = (Screen.height - 70
					- (64 >> Screen.spacing - Screen.shift)) / (heroSprites.length + 1)
					* (activeHeroIndex + 1) + (64 >> Screen.spacing - Screen.shift);
			int stepX;
			int stepY;
			if (Math.abs(posArray[0] - heroSprites[activeHeroIndex].x)
					> Math.abs(posArray[1] - heroSprites[activeHeroIndex].y)) {
				stepX = 16;
				stepY = 16 * (Math.abs(posArray[1] - heroSprites[activeHeroIndex].y) << 16)
						/ Math.abs(posArray[0] - heroSprites[activeHeroIndex].x);
				stepY = stepY >> 16;
			} else {
				stepY = 16;
				stepX = 16 * (Math.abs(posArray[0] - heroSprites[activeHeroIndex].x) << 16)
						/ Math.abs(posArray[1] - heroSprites[activeHeroIndex].y);
				stepX = stepX >> 16;
			}
			if (posArray[0] < heroSprites[activeHeroIndex].x) {
				heroSprites[activeHeroIndex].x -= stepX;
				if (posArray[0] > heroSprites[activeHeroIndex].x)
					heroSprites[activeHeroIndex].x = posArray[0];
			} else if (posArray[0] > heroSprites[activeHeroIndex].x) {
				heroSprites[activeHeroIndex].x += stepX;
				if (posArray[0] < heroSprites[activeHeroIndex].x)
					heroSprites[activeHeroIndex].x = posArray[0];
			}
			if (posArray[1] < heroSprites[activeHeroIndex].y) {
				heroSprites[activeHeroIndex].y -= stepY;
				if (posArray[1] > heroSprites[activeHeroIndex].y)
					heroSprites[activeHeroIndex].y = posArray[1];
			} else if (posArray[1] > heroSprites[activeHeroIndex].y) {
				heroSprites[activeHeroIndex].y += stepY;
				if (posArray[1] < heroSprites[activeHeroIndex].y)
					heroSprites[activeHeroIndex].y = posArray[1];
			}
			if (posArray[0] == heroSprites[activeHeroIndex].x && posArray[1] == heroSprites[activeHeroIndex].y) {
				heroSprites[activeHeroIndex].setState(2);
				// Special round 0 stops here for dialog lastChoice + 2; the queue resumes when the
				// dialog is confirmed.
				if (GameScreen.specialMode) {
					if (battleRound == 0) {
			            dialogBox.open(GameScene.lastChoice + 2);
			            currentState.key = 24;
			            return;
					}
				}
				advanceState();
			}
			break;
		}
		// The monster walks back to its home slot, then state 22 is queued to pick the next
		// attacker.
		case 26: {
			if (enemySprites[activeEnemyIndex].state != 2)
				enemySprites[activeEnemyIndex].setState(2);
			posArray[0] = (40 >> Screen.spacing - Screen.shift)
					+ (16 >> Screen.spacing - Screen.shift) * (enemySprites.length - 1 - activeEnemyIndex);
			posArray[1] = (Screen.height - 70
					- (64 >> Screen.spacing - Screen.shift)) / (enemySprites.length + 1)
					* (activeEnemyIndex + 1) + (64 >> Screen.spacing - Screen.shift);
			int stepX;
			int stepY;
			if (Math.abs(posArray[0] - enemySprites[activeEnemyIndex].x)
					> Math.abs(posArray[1] - enemySprites[activeEnemyIndex].y)) {
				stepX = 16;
				stepY = 16 * (Math.abs(posArray[1] - enemySprites[activeEnemyIndex].y) << 16)
						/ Math.abs(posArray[0] - enemySprites[activeEnemyIndex].x);
				stepY = stepY >> 16;
			} else {
				stepY = 16;
				stepX = 16 * (Math.abs(posArray[0] - enemySprites[activeEnemyIndex].x) << 16)
						/ Math.abs(posArray[1] - enemySprites[activeEnemyIndex].y);
				stepX = stepX >> 16;
			}
			if (posArray[0] < enemySprites[activeEnemyIndex].x) {
				enemySprites[activeEnemyIndex].x -= stepX;
				if (posArray[0] > enemySprites[activeEnemyIndex].x)
					enemySprites[activeEnemyIndex].x = posArray[0];
			} else if (posArray[0] > enemySprites[activeEnemyIndex].x) {
				enemySprites[activeEnemyIndex].x += stepX;
				if (posArray[0] < enemySprites[activeEnemyIndex].x)
					enemySprites[activeEnemyIndex].x = posArray[0];
			}
			if (posArray[1] < enemySprites[activeEnemyIndex].y) {
				enemySprites[activeEnemyIndex].y -= stepY;
				if (posArray[1] > enemySprites[activeEnemyIndex].y)
					enemySprites[activeEnemyIndex].y = posArray[1];
			} else if (posArray[1] > enemySprites[activeEnemyIndex].y) {
				enemySprites[activeEnemyIndex].y += stepY;
				if (posArray[1] < enemySprites[activeEnemyIndex].y)
					enemySprites[activeEnemyIndex].y = posArray[1];
			}
			if (posArray[0] == enemySprites[activeEnemyIndex].x && posArray[1] == enemySprites[activeEnemyIndex].y) {
				enemySprites[activeEnemyIndex].setState(3);
				prependStateNode(22, currentState);
				advanceState();
			}
			break;
		}
		// Fall animation for heroes in state 8. Each one plays from its stored frame. When it
		// reports finished, stateTimer is put back to its pre-step value, so the frame stays put
		// instead of moving on.
		case 28: {
			boolean bl = true;
			for (int i = 0; i < heroSprites.length; i++) {
				if (heroSprites[i].state == 8) {
					int savedTimer = heroSprites[i].stateTimer;
					heroSprites[i].animation.setSequence(heroSprites[i].state);
					heroSprites[i].animation.frame = heroSprites[i].stateTimer;
					if (heroSprites[i].animation.nextFrame())
						heroSprites[i].stateTimer = savedTimer;
					else {
						heroSprites[i].stateTimer = heroSprites[i].animation.frame;
						bl = false;
					}
				}
			}
			if (bl) {
				int defeated = 0;
				for (int i = 0; i < heroSprites.length; i++) {
					if (heroSprites[i].fallen)
						defeated++;
				}
				// All heroes fallen: each is set back to 1 hp, randomSeq and the return fields are
				// cleared, and changeState(5) leaves the battle. Otherwise the queue advances.
				if (defeated == heroSprites.length) {
					for (int i = 0; i < heroSprites.length; i++) {
						if (heroSprites[i].fallen)
							party[i].hp = 1;
					}
					randomSeq = null;
					returnLevel = returnEntry = -1;
					changeState(5);
				} else
					advanceState();
			}
			break;
		}
		// Projectile flight from the hero toward the monster at 50 pixels per tick on the longer
		// axis. Only leftward x movement is applied, and the flight ends once flyX is at or left
		// of the monster's x; flyX is then parked at -50.
		case 29: {
			posArray[0] = enemySprites[activeEnemyIndex].x;
			posArray[1] = enemySprites[activeEnemyIndex].y;
			int stepX;
			int stepY;
			if (Math.abs(posArray[0] - flyX) > Math.abs(posArray[1] - flyY)) {
				stepX = 50;
				stepY = 50 * (Math.abs(posArray[1] - flyY) << 16) / Math.abs(posArray[0] - flyX);
				stepY = stepY >> 16;
			} else {
				stepY = 50;
				stepX = 50 * (Math.abs(posArray[0] - flyX) << 16) / Math.abs(posArray[1] - flyY);
				stepX = stepX >> 16;
			}
			if (posArray[0] < flyX)
				flyX -= stepX;
			if (posArray[1] > flyY) {
				flyY += stepY;
				if (posArray[1] < flyY)
					flyY = posArray[1];
			} else if (posArray[1] < flyY) {
				flyY -= stepY;
				if (flyY > posArray[1])
					flyY = posArray[1];
			}
			if (posArray[0] >= flyX) {
				flyX = -50;
				advanceState();
			}
			break;
		}
		// Return flight toward the hero, moving right and clamping on both axes. On exact arrival
		// flyAnimation is released and dropped.
		case 31: {
			posArray[0] = heroSprites[activeHeroIndex].x;
			posArray[1] = heroSprites[activeHeroIndex].y;
			int stepX;
			int stepY;
			if (Math.abs(posArray[0] - flyX) > Math.abs(posArray[1] - flyY)) {
				stepX = 50;
				stepY = 50 * (Math.abs(posArray[1] - flyY) << 16) / Math.abs(posArray[0] - flyX);
				stepY = stepY >> 16;
			} else {
				stepY = 50;
				stepX = 50 * (Math.abs(posArray[0] - flyX) << 16) / Math.abs(posArray[1] - flyY);
				stepX = stepX >> 16;
			}
			if (posArray[0] > flyX) {
				flyX += stepX;
				if (posArray[0] < flyX)
					flyX = posArray[0];
			}
			if (posArray[1] > flyY) {
				flyY += stepY;
				if (posArray[1] < flyY)
					flyY = posArray[1];
			} else if (posArray[1] < flyY) {
				flyY -= stepY;
				if (posArray[1] > flyY)
					flyY = posArray[1];
			}
			if (posArray[0] == flyX && posArray[1] == flyY) {
				flyAnimation.release();
				flyAnimation = null;
				advanceState();
			}
			break;
		}
		// Throw animation for a kind-1 hero, stepped here rather than in render(). When it reports
		// finished, stateTimer gets its pre-step value back, and the projectile animator used by
		// states 29 and 31 is created.
		case 32: {
			int savedTimer = heroSprites[activeHeroIndex].stateTimer;
			heroSprites[activeHeroIndex].animation.setSequence(heroSprites[activeHeroIndex].state);
			heroSprites[activeHeroIndex].animation.frame = heroSprites[activeHeroIndex].stateTimer;
			if (heroSprites[activeHeroIndex].animation.nextFrame()) {
				heroSprites[activeHeroIndex].stateTimer = savedTimer;
				flyAnimation = new SpriteAnimator("/AnmiationBin/feibiao", "/AnmiationImg/feibiao.png", 0);
				advanceState();
			} else
				heroSprites[activeHeroIndex].stateTimer = heroSprites[activeHeroIndex].animation.frame;
			break;
		}
		// Counts stateTimer down by one per tick. At 0 the hero returns to state 2 and is no
		// longer fallen, and battle state 6 is queued with the hero's attack minus the monster's
		// extentY as the hit.
		case 33: {
			if (heroSprites[activeHeroIndex].stateTimer == 0) {
				heroSprites[activeHeroIndex].setState(2);
				heroSprites[activeHeroIndex].fallen = false;
				prependStateNode(6, currentState);
				enemySprites[activeEnemyIndex].timer = party[activeHeroIndex].attack
						- enemySprites[activeEnemyIndex].extentY;
				advanceState();
			} else
				heroSprites[activeHeroIndex].stateTimer--;
			break;
		}
		}
	}

	/**
	 * Eases val toward target by half the remaining gap, truncated, but by at least 1. From 0 to
	 * 34 the values run 17, 25, 29, 31, 32, 33, 34. Returns the signed step, or 0 once val equals
	 * target.
	 */
	private static int computeStep(int val, int target) {
		if (val < target) {
			if (target - val == 1)
				return 1;
			int step = val + (target - val) / 2;
			if (step > target)
				return target - val;
			else
				return (target - val) / 2;
		} else if (val > target) {
			if (val - target == 1)
				return -1;
			int step = val - (val - target) / 2;
			if (step < target)
				return -(val - target);
			else
				return -((val - target) / 2);
		}
		return 0;
	}

	/**
	 * Draws one frame: map backdrop, depth-sorted sprites, the status strip and an overlay for the
	 * current state. It also steps the sprite animations, so frames only advance while it is being
	 * called.
	 */
	public final void render(Graphics g) {
		int x = 0, y = 0;
		g.setFont(Utils.font);
		g.setClip(0, 0, Screen.width, Screen.height);
		g.setColor(16777215);
		g.fillRect(0, 0, Screen.width, Screen.height);
		stageScene.mapGraphics.setClip(0, 0, stageScene.mapImage.getWidth(),
				stageScene.mapImage.getHeight());
		// Camera offset inside a 16-pixel tile.
		x = stageScene.map.cameraX % 16;
		y = stageScene.map.cameraY % 16;
		// The map image is drawn four times, shifted by the scroll column and row and by a full
		// screen of tiles, so its four quadrants cover the view.
		g.drawImage(stageScene.mapImage, x - (stageScene.map.scrollColumn << 4), y - (stageScene.map.scrollRow << 4), 0);
		g.drawImage(stageScene.mapImage, x - (stageScene.map.scrollColumn << 4),
				y + ((Screen.tileRows - stageScene.map.scrollRow) << 4), 0);
		g.drawImage(stageScene.mapImage, x + ((Screen.tileColumns - stageScene.map.scrollColumn) << 4),
				y + ((Screen.tileRows - stageScene.map.scrollRow) << 4), 0);
		g.drawImage(stageScene.mapImage, x + ((Screen.tileColumns - stageScene.map.scrollColumn) << 4),
				y - (stageScene.map.scrollRow << 4), 0);
		// draw order sorted by y so lower actors are drawn on top
		int[] order = new int[heroSprites.length + enemySprites.length];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
        for (int j = 0; j < order.length; j++) {
            Actor2 actor;
            if (order[j] >= heroSprites.length) {
                actor = enemySprites[order[j] - heroSprites.length];
            } else {
                actor = heroSprites[order[j]];
            }
            int k = 0;
            while (k < j) {
                Actor2 other;
                if (order[k] >= heroSprites.length) {
                    other = enemySprites[order[k] - heroSprites.length];
                } else {
                    other = heroSprites[order[k]];
                }
                // The >= test keeps actors with equal y in index order, so heroes stay ahead of
                // monsters at the same y.
                if (actor.y >= other.y) {
                    k++;
                    continue;
                }
                int moved = order[j];
                for (int m = j; m > k; m--)
                    order[m] = order[m - 1];
                order[k] = moved;
                break;
            }
        }
        for (int n = 0; n < order.length; n++) {
            int i;
            if (order[n] < heroSprites.length) {
                i = order[n];
				// Each sprite's frame position lives in stateTimer. It is written into the
				// animation before drawing and read back after stepping.
				heroSprites[i].animation.setSequence(heroSprites[i].state);
				heroSprites[i].animation.frame = heroSprites[i].stateTimer;
				heroSprites[i].render(g);
				// Fallen heroes and paused monsters are not stepped, so their pose stays frozen.
				if (!heroSprites[i].fallen) {
					heroSprites[i].animation.nextFrame();
					heroSprites[i].stateTimer = heroSprites[i].animation.frame;
				}
			} else {
				i = order[n] - heroSprites.length;
				enemySprites[i].animation.setSequence(enemySprites[i].state);
				enemySprites[i].animation.frame = enemySprites[i].stateTimer;
				enemySprites[i].render(g);
				if (!enemySprites[i].paused) {
					enemySprites[i].animation.nextFrame();
					enemySprites[i].stateTimer = enemySprites[i].animation.frame;
				}
			}
		}
		// Picks whose status panel is highlighted: the acting hero in menus, the item target in
		// state 8, and -1 (none) in every other state.
		switch (currentState.key) {
		case 0:
		case 1:
		case 2: {
			drawStatusBar(g, activeHeroIndex);
			break;
		}
		case 7: {
			drawStatusBar(g, activeHeroIndex);
			break;
		}
		case 8: {
			drawStatusBar(g, targetHeroIndex);
			break;
		}
		case 11: {
			drawStatusBar(g, activeHeroIndex);
			break;
		}
		// Column 0 of monsterStats gives the target side. A value of 1 highlights the hero chosen
		// as target; otherwise the caster is highlighted.
		case 12: {
			if (GameConfig.monsterStats[selectedSkillId][0] == 1)
				drawStatusBar(g, targetIndex);
			else {
				drawStatusBar(g, activeHeroIndex);
			}
			break;
		}
		default: {
			drawStatusBar(g, -1);
			break;
		}
		}
		g.setClip(0, 0, Screen.width, Screen.height);
		int[] decorationPositions = new int[2];
		switch (currentState.key) {
		// Wheel: draws the backdrop and the centre image for selectedOption, then the five option
		// icons at their current offsets from the screen centre.
		case 0:
		case 1: {
			g.drawImage(panelImage, Screen.centerX, Screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(optionSelectImages[selectedOption], Screen.centerX, Screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
			for (int i = 0; i < 5; i++)
				g.drawImage(optionImages[i], slotPositions[i][0] + Screen.centerX,
						slotPositions[i][1] + Screen.centerY, 3);
			// The cursor frame goes on the slot currently at point 0, the top at (0, -34). With
			// selectedOption 2 that is slot 3, since (3 + 2) % 5 = 0.
			int index;
			if (selectedOption == 0)
				index = 0;
			else
				index = 5 - selectedOption;
			g.drawImage(cursorImage, slotPositions[index][0] + Screen.centerX,
					slotPositions[index][1] + Screen.centerY, 3);
			break;
		}
		case 2: {
			drawEnemyMarker(g, activeEnemyIndex);
			break;
		}
		case 3: {
			break;
		}
		// Hit numbers above each monster marked done, rising one pixel per tick and shifted 5
		// pixels left per digit.
		case 6: {
			for (int i = 0; i < enemySprites.length; i++) {
				if (enemySprites[i].done) {
					decorationPositions[0] = enemySprites[i].x;
					decorationPositions[1] = enemySprites[i].y;
					Utils.drawNumber(g, debuffIconImage, decorationPositions[0]
									- Utils.countDigits(enemySprites[i].timer) * 5, decorationPositions[1]
									- phaseTimer, 10, 11, Utils.countDigits(enemySprites[i].timer),
							enemySprites[i].timer);
				}
			}
			break;
		}
		// Item menu inside the 176 by 200 panel, drawn in panel coordinates after translating to
		// its corner.
		case 7: {
			drawPanel(g);
			g.translate((Screen.width - 176) / 2, (Screen.height - 200) / 2);
			Utils.drawVerticalBar(165, 13, itemIds != null ? itemIds.length : 0, 
					100, itemScroll, g, 4);
			g.setColor(16314846);
			if (itemIds != null) {
				// Shows at most five rows of 21 pixels, starting at itemScroll; names come from
				// ItemTable via the entry ids in itemIds.
				for (int row = itemScroll; 
						row < itemScroll + 5 && row < itemIds.length; row++) {
					g.drawString(ItemTable.getItemName(Skill.entryTable[itemIds[row]][0]), 
							88, 10 + (row - itemScroll) * 21, Graphics.TOP | Graphics.HCENTER);
				}
				// The arrow marks itemCursor, which is a row within the visible window, not an
				// absolute index.
				g.drawImage(stageScene.systemMenu.arrowImage, 80, (itemCursor + 1) * 21,
						0);
			}
			for (int i = 0; i < descriptionLines.length; i++)
				g.drawString(descriptionLines[i], 5, 135 + i * 21, 0);
			g.translate(-((Screen.width - 176) / 2), -((Screen.height - 200) / 2));
			g.setClip(0, 0, Screen.width, Screen.height);
			break;
		}
		case 8: {
			drawHeroMarker(g, targetHeroIndex);
			break;
		}
		// Effect animation and rising HP (posX) and MP (posY) numbers for every hero with a
		// pending gain; the HP number sits 11 pixels above the MP one.
		case 9: {
			for (int i = 0; i < heroSprites.length; i++) {
				if (!(heroSprites[i].posX == 0 && heroSprites[i].posY == 0)) {
					decorationPositions[0] = heroSprites[i].x;
					decorationPositions[1] = heroSprites[i].y;
					effectAnimation.render(g, decorationPositions[0], decorationPositions[1]);
					if (heroSprites[i].posX != 0)
						Utils.drawNumber(g, healIconImage, decorationPositions[0]
										- Utils.countDigits(heroSprites[i].posX) * 5, 
								decorationPositions[1] - effectAnimation.frame - 11, 10, 
								11, Utils.countDigits(heroSprites[i].posX), heroSprites[i].posX);
					if (heroSprites[i].posY != 0)
						Utils.drawNumber(g, attackIconImage, decorationPositions[0]
										- Utils.countDigits(heroSprites[i].posY) * 5, 
								decorationPositions[1] - effectAnimation.frame, 10, 
								11, Utils.countDigits(heroSprites[i].posY), heroSprites[i].posY);
				}
			}
			break;
		}
		// Skill list: one row per spell with its icon, a final row for the hero's own special, and
		// a rectangle on skillCursor.
		case 11: {
			drawPanel(g);
			g.translate((Screen.width - 176) / 2, (Screen.height - 200) / 2);
			g.setColor(16314846);
			if (party[activeHeroIndex].spells != null) {
				for (int i = 0; i < party[activeHeroIndex].spells.length; i++) {
					g.setClip(0, 0, Screen.width, Screen.height);
					g.drawString(GameConfig.elementNames[party[activeHeroIndex].spells[i]], 40, 10 + i * 21,
							0);
					// The icon strip is clipped to one 14-pixel cell, chosen by monsterStats
					// column 3.
					g.setClip(150, 12 + i * 21, 14, 14);
					g.drawImage(stageScene.systemMenu.skillIconImage,
									150 - GameConfig.monsterStats[party[activeHeroIndex].spells[i]][3] * 14,
									12 + i * 21, 0);
				}
			}
			// The special row sits at index spells.length, which skillCursor reaches as its last
			// value.
			g.setColor(16706950);
			g.setClip(0, 0, Screen.width, Screen.height);
			g.drawString(GameConfig.skillNames[party[activeHeroIndex].kind], 
							40, 10 + party[activeHeroIndex].spells.length * 21, 0);
			g.setClip(150, 12 + party[activeHeroIndex].spells.length * 21, 14, 14);
			g.drawImage(stageScene.systemMenu.skillIconImage,
					94, 12 + party[activeHeroIndex].spells.length * 21, 0);
			g.setClip(0, 0, Screen.width, Screen.height);
			g.setColor(16760420);
			g.drawRect(5, 10 + skillCursor * 21, 166, 21);
			g.setColor(16777215);
			for (int i = 0; i < descriptionLines.length; i++)
				g.drawString(descriptionLines[i], 10, 135 + i * 21, 0);
			g.translate(-((Screen.width - 176) / 2), -((Screen.height - 200) / 2));
			break;
		}
		// Draws the target marker over a monster or a hero, depending on the chosen skill's target
		// side.
		case 12: {
			if (GameConfig.monsterStats[selectedSkillId][0] == 0)
				drawEnemyMarker(g, targetIndex);
			else
				drawHeroMarker(g, targetIndex);
			break;
		}
		case 13: {
			drawEnemyMarker(g, targetIndex);
			break;
		}
		case 14: {
			skillMenu.render(g);
			break;
		}
		case 15: {
			captureMenu.render(g);
			break;
		}
		// Damage numbers over struck heroes, rising like the monster hit numbers.
		case 21: {
			for (int i = 0; i < heroSprites.length; i++) {
				if (heroSprites[i].struck) {
					decorationPositions[0] = heroSprites[i].x;
					decorationPositions[1] = heroSprites[i].y;
					Utils.drawNumber(g, debuffIconImage, decorationPositions[0]
									- Utils.countDigits(heroSprites[i].damage) * 5, decorationPositions[1]
									- phaseTimer, 10, 11,
							Utils.countDigits(heroSprites[i].damage), heroSprites[i].damage);
				}
			}
			break;
		}
		case 24: {
			dialogBox.render(g);
			break;
		}
		// Message shown after a failed flee roll until confirmed.
		case 27: {
			Utils.drawMessageBox(g, "逃跑失败");
			break;
		}
		case 29:
		case 31: {
			flyAnimation.render(g, flyX, flyY);
			flyAnimation.nextFrame();
			break;
		}
		// Per-hero experience, computed the same way as in keyPressed so the message matches the
		// amount granted; special mode shows 0.
		case 35: {
			int experience = 0;
			experience = enemySprites.length * 10;
			if (GameScreen.specialMode) {
				experience = 0;
			}
			else {
				for (int i = 0; i < enemySprites.length; i++) {
					experience += enemySprites[i].type;
					experience += enemySprites[i].scale;
				}
			}
			// Integer division, so 38 split over three heroes shows 12.
			experience /= heroSprites.length;
			Utils.drawMessageBox(g,
					GameConfig.heroNames[activeHeroIndex] + "获得" + experience + "经验");
			break;
		}
		case 36: {
			Utils.drawMessageBox(g,
					GameConfig.heroNames[activeHeroIndex] + "升级");
			break;
		}
		case 37: {
			// Current reward row: the name from its id, and the count.
			Utils.drawMessageBox(g,
					"获得" + ItemTable.getItemName(rewardList[rewardIndex][0]) + "*" + rewardList[rewardIndex][1]);
			break;
		}
		}
	}

	/**
	 * Routes a key code to the current state. Each action accepts a negative code or a keypad
	 * code; in MIDP Canvas numbering 50, 52, 53, 54 and 56 are the digits 2, 4, 5, 6 and 8, and 35
	 * is #. Left and right are forwarded as up and down in the states that cycle choices.
	 */
	public final void keyPressed(int key) {
		switch (key) {
		// Back: from target selection, the item list or the skill list, the hero's turn restarts.
		// From item targeting it returns to the list, and from skill targeting to the skill list.
		case -7:
		case 35:
			switch (currentState.key) {
			case 2:
			case 7:
			case 11:
				// Decremented so that state 10's own increment lands on the same hero, reopening
				// the wheel for them.
				activeHeroIndex--;
				currentState.key = 10;
				break;
			case 8:
				currentState.key = 7;
				break;
			case 12:
				targetIndex = 0;
				currentState.key = 11;
				break;
			}
			break;
		// Confirm.
		case -5:
		case 53:
			switch (currentState.key) {
			case 1:
				// Ignored while the wheel is turning, so selectedOption is settled whenever it is
				// read here.
				if (!rotatingForward && !rotatingBackward) {
					// Special mode accepts one option per round: 0 in rounds 0 and 1, 4 in round
					// 2, 1 in round 3 and 4 in round 4. Any other choice opens that round's
					// dialog, resets selectedOption to 0 and collapses the slots, so state 0
					// replays the opening afterwards.
					if (GameScreen.specialMode) {
						if (battleRound == 0) {
							if (selectedOption != 0) {
					            dialogBox.open(GameScene.lastChoice + 1);
					            currentState.key = 24;
					            prependStateNode(0, currentState);
					            selectedOption = 0;
					    		for (int i = 0; i < slotPositions.length; i++) {
									slotPositions[i][0] = 0;
									slotPositions[i][1] = 0;
					    		}
					            return;
							}
						} else if (battleRound == 1) {
							if (selectedOption != 0) {
					            dialogBox.open(GameScene.lastChoice + 3);
					            currentState.key = 24;
					            prependStateNode(0, currentState);
					            selectedOption = 0;
					    		for (int i = 0; i < slotPositions.length; i++) {
									slotPositions[i][0] = 0;
									slotPositions[i][1] = 0;
					    		}
					            return;
							}
						} else if (battleRound == 2) {
							if (selectedOption != 4) {
					            dialogBox.open(GameScene.lastChoice + 5);
					            currentState.key = 24;
					            prependStateNode(0, currentState);
					            selectedOption = 0;
					    		for (int i = 0; i < slotPositions.length; i++) {
									slotPositions[i][0] = 0;
									slotPositions[i][1] = 0;
					    		}
					            return;
							}
						} else if (battleRound == 3) {
							if (selectedOption != 1) {
					            dialogBox.open(GameScene.lastChoice + 7);
					            currentState.key = 24;
					            prependStateNode(0, currentState);
					            selectedOption = 0;
					    		for (int i = 0; i < slotPositions.length; i++) {
									slotPositions[i][0] = 0;
									slotPositions[i][1] = 0;
					    		}
					            return;
							}
						} else if (battleRound == 4) {
							if (selectedOption != 4) {
					            dialogBox.open(GameScene.lastChoice + 9);
					            currentState.key = 24;
					            prependStateNode(0, currentState);
					            selectedOption = 0;
					    		for (int i = 0; i < slotPositions.length; i++) {
									slotPositions[i][0] = 0;
									slotPositions[i][1] = 0;
					    		}
					            return;
							}
						}
					}
					switch (selectedOption) {
					// Attack: preselects the first monster that is not paused and enters target
					// selection in state 2.
					case 0: {
						for (int i = 0; i < enemySprites.length; i++) {
							if (!enemySprites[i].paused) {
								activeEnemyIndex = i;
								break;
							}
						}
						currentState.key = 2;
						break;
					}
					case 1: {
						itemScroll = 0;
						itemCursor = 0;
						currentState.key = 7;
						// The item list comes from ItemTable.findMedicineIndices. A null result
						// means there is nothing to use, and a fixed message fills the
						// description.
						itemIds = ItemTable.findMedicineIndices();
						if (itemIds == null)
							descriptionLines = Utils.wrapText(Utils.font, 166, "无道具");
						else
							descriptionLines = Utils.wrapText(Utils.font, 166,
									ItemTable.getItemSummary(Skill.entryTable[itemIds[itemScroll
											+ itemCursor]][0]));
					}
						break;
					// Ends this hero's turn without acting.
					case 2:
						currentState.key = 10;
						break;
					// Flee.
					case 3: {
						boolean bl2 = true;
						// Fleeing is blocked when there are exactly three monsters and the middle
						// one has type 50 or more.
						if (enemySprites.length == 3 && enemySprites[1].type >= 50)
							bl2 = false;
						// Otherwise there is a 50 in 100 chance. Success revives fallen heroes at
						// 1 hp and leaves with changeState(1); failure shows state 27, and
						// confirming it ends this hero's turn.
						if ((random3.nextInt() >>> 1) % 100 < 50 && bl2) {
							for (int i = 0; i < heroSprites.length; i++)
								if (heroSprites[i].fallen)
									party[i].hp = 1;
							changeState(1);
						} else
							currentState.key = 27;
					}
						break;
					// The skill list opens on the first spell and shows its description, reading
					// spells[0].
					case 4: {
						currentState.key = 11;
						skillCursor = 0;
						descriptionLines = Utils.wrapText(Utils.font, 166,
								GameConfig.elementDescriptions[party[activeHeroIndex].spells[0]]);
					}
						break;
					}
				}
				break;
			case 2:
				// Special rounds 0 and 1 require monster 2 and monster 0 respectively as the
				// target.
				if (GameScreen.specialMode) {
					if (battleRound == 0) {
						if (activeEnemyIndex != 2) {
				            dialogBox.open(GameScene.lastChoice + 1);
				            currentState.key = 24;
				            prependStateNode(2, currentState);
				            return;
						}
					} else if (battleRound == 1) {
						if (activeEnemyIndex != 0) {
				            dialogBox.open(GameScene.lastChoice + 3);
				            currentState.key = 24;
				            prependStateNode(2, currentState);
				            return;
						}
					}
				}
				// done makes render() show this monster's hit number in state 6.
				enemySprites[activeEnemyIndex].done = true;
				// A kind-1 hero attacks at range. The queue runs 32 (throw) and 29 (flight out),
				// then the appended 31 (flight back) and 33 (the delayed hit).
				if (party[activeHeroIndex].kind == 1) {
					// Marking the hero fallen stops render() from stepping its frames while state
					// 32 steps them; state 33 clears the flag.
					heroSprites[activeHeroIndex].fallen = true;
					heroSprites[activeHeroIndex].setState(6);
					prependStateNode(32, currentState);
					prependStateNode(29, currentState);
					appendStateNode(31, currentState);
					appendStateNode(33, currentState);
					// The projectile starts at the hero's position.
					flyX = heroSprites[activeHeroIndex].x;
					flyY = heroSprites[activeHeroIndex].y;
				} else {
					// Melee: 3 (approach) and 4 (strike) run first, and 25 (walk back) runs after
					// the damage states that 4 queues.
					prependStateNode(3, currentState);
					prependStateNode(4, currentState);
					appendStateNode(25, currentState);
				}
				advanceState();
				break;
			// Choosing an item moves to target selection on the first hero who has not fallen;
			// with an empty list the key does nothing.
			case 7:
				if (itemIds != null) {
					currentState.key = 8;
					for (int i = 0; i < heroSprites.length; i++) {
						if (!heroSprites[i].fallen) {
							targetHeroIndex = i;
							break;
						}
					}
				}
				break;
			// Uses the item on targetHeroIndex. The HP gain is maxHp * column 2 / 100 plus column
			// 3, and the MP gain is built the same way from columns 4 and 5; the row is the item
			// id % 10.
			case 8:
				currentState.key = 9;
				// The percentage is taken in 16.16 fixed point: maxHp 200 with 30 percent and 10
				// flat gives (200 << 16) / 100 * 30 >> 16 = 60, plus 10 = 70.
				heroSprites[targetHeroIndex].posX = ((party[targetHeroIndex].maxHp << 16)
						/ 100 * ItemTable.medicineStats[Skill.entryTable[itemIds[itemScroll + itemCursor]][0] % 10][2]
						>> 16)
						+ ItemTable.medicineStats[Skill.entryTable[itemIds[itemScroll + itemCursor]][0] % 10][3];
				heroSprites[targetHeroIndex].posY = ((party[targetHeroIndex].maxMp << 16)
						/ 100 * ItemTable.medicineStats[Skill.entryTable[itemIds[itemScroll + itemCursor]][0] % 10][4]
						>> 16)
						+ ItemTable.medicineStats[Skill.entryTable[itemIds[itemScroll + itemCursor]][0] % 10][5];
				// One unit of the used entry is removed right away, before state 9 applies the
				// gain.
				Skill.removeEntry(itemIds[itemScroll + itemCursor], 1);
				break;
			case 11:
				// Special round 2 requires the first row and round 4 the third; otherwise the
				// round's dialog opens and then returns to this list.
				if (GameScreen.specialMode) {
					if (battleRound == 2) {
						if (skillCursor != 0) {
				            dialogBox.open(GameScene.lastChoice + 5);
				            currentState.key = 24;
				            prependStateNode(11, currentState);
				            return;
						}
					} else if (battleRound == 4) {
						if (skillCursor != 2) {
				            dialogBox.open(GameScene.lastChoice + 9);
				            currentState.key = 24;
				            prependStateNode(11, currentState);
				            return;
						}
					}
				}
				// The special row needs a full 100 rage and targets monsters through state 13;
				// with less rage the key does nothing.
				if (skillCursor == party[activeHeroIndex].spells.length) {
					if (party[activeHeroIndex].rage >= 100) {
						selectedSkillId = party[activeHeroIndex].kind;
						currentState.key = 13;
						for (int i = 0; i < enemySprites.length; i++) {
							if (!enemySprites[i].paused) {
								targetIndex = i;
								break;
							}
						}
					}
				} else {
					// A spell needs mp of at least its cost in monsterStats column 6. The first
					// valid target on its side is preselected, and state 12 lets the player change
					// it.
					if (party[activeHeroIndex].mp >= GameConfig.monsterStats[party[activeHeroIndex].spells[skillCursor]][6]) {
						selectedSkillId = party[activeHeroIndex].spells[skillCursor];
						if (GameConfig.monsterStats[selectedSkillId][0] == 0) {
							for (int i = 0; i < enemySprites.length; i++) {
								if (!enemySprites[i].paused) {
									targetIndex = i;
									break;
								}
							}
						} else {
							for (int i = 0; i < heroSprites.length; i++) {
								if (!heroSprites[i].fallen) {
									targetIndex = i;
									break;
								}
							}
						}
						currentState.key = 12;
					}
				}
				break;
			// Casting; special round 2 requires target 0.
			case 12:
				if (GameScreen.specialMode) {
					if (battleRound == 2) {
						if (targetIndex != 0) {
				            dialogBox.open(GameScene.lastChoice + 5);
				            currentState.key = 24;
				            prependStateNode(12, currentState);
				            return;
						}
					}
				}
				// The cost is paid only here, so backing out of state 12 costs nothing.
				party[activeHeroIndex].mp -= GameConfig.monsterStats[selectedSkillId][6];
				// Spells aimed at monsters hand over to a SkillSprite in state 14. Spells aimed at
				// heroes heal the target by twice the caster's magicAttack through state 9.
				if (GameConfig.monsterStats[selectedSkillId][0] == 0) {
					skillMenu = new SkillSprite(selectedSkillId, this, false);
					currentState.key = 14;
				} else {
					currentState.key = 9;
					heroSprites[targetIndex].posX = party[activeHeroIndex].magicAttack * 2;
				}
				break;
			// The special spends exactly 100 rage and runs captureMenu, built from the hero's kind
			// and the target monster's type.
			case 13: {
				party[activeHeroIndex].rage -= 100;
				currentState.key = 15;
				captureMenu = new BattleEffect(party[activeHeroIndex].kind, 
						enemySprites[targetIndex].type, this);
			} break;
			// When dialogBox.advance() accepts the confirm as the end, the queued state resumes.
			case 24: {
				if (dialogBox.advance())
					advanceState();
			} break;
			// After the failed-flee message, the turn passes on.
			case 27:
				currentState.key = 10;
				break;
			// Gives experience to activeHeroIndex, starting from the hero that state 23 set to 0.
			// If gainExperience reports true, state 36 shows a level-up. Otherwise the next hero
			// is taken while staying in state 35, or the rewards start after the last hero.
			case 35: {
				int experience = 0;
				experience = enemySprites.length * 10;
				if (GameScreen.specialMode) {
					experience = 0;
				}
				else {
					for (int i = 0; i < enemySprites.length; i++) {
						experience += enemySprites[i].type;
						experience += enemySprites[i].scale;
					}
				}
				experience /= heroSprites.length;
				if (party[activeHeroIndex].gainExperience(experience))
					currentState.key = 36;
				else {
					if (activeHeroIndex + 1 == heroSprites.length) {
						currentState.key = 37;
						break;
					}
					activeHeroIndex++;
				}
			}
				break;
			// After a level-up message, shows the next hero's experience, or the rewards after the
			// last hero.
			case 36:
				if (activeHeroIndex + 1 == heroSprites.length)
					currentState.key = 37;
				else {
					activeHeroIndex++;
					currentState.key = 35;
				}
				break;
			// Passes the current row's id and count to Skill.addEntry. After the last row the
			// battle ends with changeState(1).
			case 37: {
				Skill.addEntry(rewardList[rewardIndex][0], rewardList[rewardIndex][1]);
				if (rewardIndex + 1 == rewardList.length)
					changeState(1);
				else
					rewardIndex++;
			} break;
			}
			break;
		// Right: forwarded as down in the cycling states, ignored in state 0.
		case -4:
		case 54:
			switch (currentState.key) {
			case 0:
				return;
			case 1:
			case 2:
			case 8:
			case 12:
			case 13: {
				keyPressed(-2);
			} break;
			}
			break;
		// Left: forwarded as up.
		case -3:
		case 52:
			switch (currentState.key) {
			case 0:
				return;
			case 1:
			case 2:
			case 8:
			case 12:
			case 13: {
				keyPressed(-1);
			} break;
			}
			break;
		// Down.
		case -2:
		case 56:
			switch (currentState.key) {
			case 1:
				// A backward rotation only starts from rest; state 1 in update() finishes it.
				if (!rotatingForward && !rotatingBackward) {
					rotatingBackward = true;
				}
				break;
			case 2:
				// Cycles to the next monster that is not paused, wrapping at the end, and expects
				// at least one such monster.
				do {
					activeEnemyIndex = ++activeEnemyIndex % enemySprites.length;
				} while (enemySprites[activeEnemyIndex].paused);
				break;
			case 7:
				// Moves the cursor within the five visible rows, then scrolls. With seven items,
				// cursor 4 and scroll 0, a press scrolls to 1, so index 5 is selected; the
				// description is rewrapped for the new entry.
				if (itemIds != null && itemScroll + itemCursor + 1 < itemIds.length) {
					if (itemCursor < 4) {
						itemCursor++;
						descriptionLines = Utils.wrapText(Utils.font, 166,
								ItemTable.getItemSummary(Skill.entryTable[itemIds[itemScroll
										+ itemCursor]][0]));
					} else {
						itemScroll++;
						descriptionLines = Utils.wrapText(Utils.font, 166,
								ItemTable.getItemSummary(Skill.entryTable[itemIds[itemScroll
										+ itemCursor]][0]));
					}
				}
				break;
			case 8:
				do {
					targetHeroIndex = ++targetHeroIndex % heroSprites.length;
				} while (heroSprites[targetHeroIndex].fallen);
				break;
			// Can step one past the last spell onto the special row, whose description comes from
			// skillDescriptions.
			case 11:
				if (skillCursor < party[activeHeroIndex].spells.length) {
					skillCursor++;
					if (skillCursor < party[activeHeroIndex].spells.length)
						descriptionLines = Utils.wrapText(Utils.font, 166,
								GameConfig.elementDescriptions[party[activeHeroIndex].spells[skillCursor]]);
					else
						descriptionLines = Utils.wrapText(Utils.font, 166, GameConfig.skillDescriptions[party[activeHeroIndex].kind]);
				}
				break;
			case 12:
				// Cycles targets on the chosen skill's side, skipping paused monsters or fallen
				// heroes.
				if (GameConfig.monsterStats[selectedSkillId][0] == 0) {
					do {
						targetIndex = ++targetIndex % enemySprites.length;
					} while (enemySprites[targetIndex].paused);
				} else {
					do {
						targetIndex = ++targetIndex % heroSprites.length;
					} while (heroSprites[targetIndex].fallen);
				}
				break;
			case 13: {
				do {
					targetIndex = ++targetIndex % enemySprites.length;
				} while (enemySprites[targetIndex].paused);
			} break;
			}
			break;
		// Up, mirroring down.
		case -1:
		case 50:
			switch (currentState.key) {
			case 1:
				if (!rotatingForward && !rotatingBackward) {
					rotatingForward = true;
				}
				break;
			case 2:
				do {
					activeEnemyIndex--;
					if (activeEnemyIndex < 0)
						activeEnemyIndex = enemySprites.length - 1;
				} while (enemySprites[activeEnemyIndex].paused);
				break;
			case 7:
				// Scrolls up when the cursor is already on the top visible row.
				if (itemIds != null && itemScroll + itemCursor - 1 >= 0) {
					if (itemCursor == 0) {
						itemScroll--;
						descriptionLines = Utils.wrapText(Utils.font, 166,
								ItemTable.getItemSummary(Skill.entryTable[itemIds[itemScroll
										+ itemCursor]][0]));
					} else {
						itemCursor--;
						descriptionLines = Utils.wrapText(Utils.font, 166,
								ItemTable.getItemSummary(Skill.entryTable[itemIds[itemScroll
										+ itemCursor]][0]));
					}
				}
				break;
			case 8:
				do {
					targetHeroIndex--;
					if (targetHeroIndex < 0)
						targetHeroIndex = heroSprites.length - 1;
				} while (heroSprites[targetHeroIndex].fallen);
				break;
			case 11:
				// Moving up only ever lands on a spell, so the description comes from
				// elementDescriptions.
				if (skillCursor > 0) {
					skillCursor--;
					descriptionLines = Utils.wrapText(Utils.font, 166,
							GameConfig.elementDescriptions[party[activeHeroIndex].spells[skillCursor]]);
				}
				break;
			case 12:
				if (GameConfig.monsterStats[selectedSkillId][0] == 0) {
					do {
						targetIndex--;
						if (targetIndex < 0)
							targetIndex = enemySprites.length - 1;
					} while (enemySprites[targetIndex].paused);
				} else {
					do {
						targetIndex--;
						if (targetIndex < 0)
							targetIndex = heroSprites.length - 1;
					} while (heroSprites[targetIndex].fallen);
				}
				break;
			case 13: {
				do {
					targetIndex--;
					if (targetIndex < 0)
						targetIndex = enemySprites.length - 1;
				} while (enemySprites[targetIndex].paused);
			} break;
			}
			break;
		// The 0 key (48) is swallowed.
		case 48:
			return;
		}
	}

	public final void keyReleased(int i) {

	}

	/**
	 * Adds key as a new node at the end of the right chain from state. Right-chain nodes run after
	 * everything hanging to the left has finished, in the order they were added.
	 */
	private static void appendStateNode(int key, TreeNode state) {
		TreeNode currentState = null;
		for (currentState = state; currentState.right != null; currentState = currentState.right) {
		}
		currentState.right = new TreeNode(key);
		currentState.right.up = currentState;
	}

	/**
	 * Adds key at the end of the left chain. Left nodes run as soon as the current node advances,
	 * in the order they were added.
	 */
	private static void prependStateNode(int key, TreeNode state) {
		TreeNode currentState = null;
		for (currentState = state; currentState.left != null; currentState = currentState.left) {
		}
		currentState.left = new TreeNode(key);
		currentState.left.down = currentState;
	}

	// marks the current node done and moves to the next pending node of the state tree,
	// unlinking finished branches; when the root is reached the turn restarts at state 10
	private void advanceState() {
		// Example: a node in state 2 with 3 and 4 prepended and 25 appended runs 2, 3, 4, then 25.
		// Any node prepended under 4 while it runs is visited before 25.
		currentState.visited = true;
		while (currentState != null) {
			while (currentState != null) {
				if (!currentState.visited)
					return;
				if (currentState.left != null)
					currentState = currentState.left;
				else if (currentState.right != null)
					currentState = currentState.right;
				else
					break;
			}
			if (currentState.right != null && currentState.right.visited) {
				currentState = currentState.right;
				return;
			}
			// With no parent below, the walk climbs from a right-chain node to its up link,
			// unlinking the finished branch, and keeps searching.
			if (currentState.down == null) {
				if (currentState.up != null) {
					currentState = currentState.up;
					currentState.right.up = null;
					currentState.right = null;
					continue;
				}
				currentState.key = 10;
				currentState.visited = false;
				return;
			}
			// Steps down from a finished left node to its parent and drops the left link, so that
			// branch is not walked again.
			currentState = currentState.down;
			currentState.left.down = null;
			currentState.left = null;
		}
	}

	/**
	 * Draws the bottom status strip and one 78 by 66 panel per party member. Panel i, or none for
	 * -1, is drawn last and without the shade, so it sits on top.
	 */
	private void drawStatusBar(Graphics g, int i) {
		g.setClip(0, 0, 16, Screen.height);
		g.drawImage(tileImage, 0, Screen.height - tileImage.getHeight(), 0);
		// Tiles the strip background in 16-pixel columns, each clipped and offset so one tile
		// image repeats; the last column is anchored to the right edge.
		for (int column = 1; column < Screen.width >> 4; column++) {
			g.setClip(column << 4, 0, 16, Screen.height);
			g.drawImage(tileImage, (column << 4) - 16, Screen.height - tileImage.getHeight(), 0);
		}
		g.setClip(Screen.width - 16, 0, 16, Screen.height);
		g.drawImage(tileImage, Screen.width, Screen.height, Graphics.RIGHT | Graphics.BOTTOM);
		g.setClip(0, 0, Screen.width, Screen.height);
		// Panel step; width 176 gives (176 - 84) / 2 = 46, so panels start at 3, 49 and 95 and
		// overlap.
		int spacing = (Screen.width - 6 - 78) / 2;
		for (int h = 0; h < party.length; h++) {
			if (h != i) {
				g.setClip(3 + h * spacing, Screen.height - 66, 78, 66);
				g.setColor(50, 8, 0);
				g.fillRect(3 + h * spacing, Screen.height - 66, 78, 64);
				g.setClip(13 + h * spacing, Screen.height - 65, 31, 30);
				// Portraits sit in one strip, 31 pixels per hero kind, clipped to a 31 by 30
				// window.
				g.drawImage(portraitImage, 13 + h * spacing - party[h].kind * 31, Screen.height - 65, 0);
				Utils.drawNumberRightAligned(g, stageScene.systemMenu.digitImage, 59 + h * spacing, Screen.height - 50, 5, 7,
						Utils.countDigits(party[h].level), party[h].level);
				g.setClip(0, 0, Screen.width, Screen.height);
				g.drawImage(levelImage, 59 + h * spacing, Screen.height - 52, 0);
				Utils.drawProgressBar(g, 13 + h * spacing, Screen.height - 30, stageScene.systemMenu.barFrameImage,
						stageScene.systemMenu.hpBarImage, party[h].hp, party[h].maxHp,
						stageScene.systemMenu.digitImage, stageScene.systemMenu.separatorImage);
				Utils.drawProgressBar(g, 13 + h * spacing, Screen.height - 20, stageScene.systemMenu.barFrameImage,
						stageScene.systemMenu.mpBarImage, party[h].mp, party[h].maxMp,
						stageScene.systemMenu.digitImage, stageScene.systemMenu.separatorImage);
				// Rage is drawn against a fixed maximum of 100.
				Utils.drawProgressBar(g, 13 + h * spacing, Screen.height - 10, stageScene.systemMenu.barFrameImage,
						stageScene.systemMenu.rageBarImage, party[h].rage, 100, stageScene.systemMenu.digitImage,
						stageScene.systemMenu.separatorImage);
				g.setClip(3 + h * spacing, Screen.height - 66, 78, 66);
				g.drawImage(barImage, 3 + h * spacing - 16, Screen.height - 66, 0);
				g.drawImage(barImage, 3 + h * spacing + 78 - 16, Screen.height - 66, 0);
				// Shade over each panel that is not highlighted.
				g.drawImage(selectionImage, 3 + h * spacing, Screen.height - 66, 0);
			}
		}
		for (int h = 0; h < party.length; h++) {
			if (h == i) {
				g.setClip(3 + h * spacing, Screen.height - 66, 78, 66);
				g.setColor(50, 8, 0);
				g.fillRect(3 + h * spacing, Screen.height - 66, 78, 64);
				g.setClip(13 + h * spacing, Screen.height - 65, 31, 30);
				g.drawImage(portraitImage, 13 + h * spacing - party[h].kind * 31, Screen.height - 65, 0);
				Utils.drawNumberRightAligned(g, stageScene.systemMenu.digitImage, 59 + h * spacing, Screen.height - 50, 5, 7,
						Utils.countDigits(party[h].level), party[h].level);
				g.setClip(0, 0, Screen.width, Screen.height);
				g.drawImage(levelImage, 59 + h * spacing, Screen.height - 52, 0);
				Utils.drawProgressBar(g, 13 + h * spacing, Screen.height - 30, stageScene.systemMenu.barFrameImage,
						stageScene.systemMenu.hpBarImage, party[h].hp, party[h].maxHp,
						stageScene.systemMenu.digitImage, stageScene.systemMenu.separatorImage);
				Utils.drawProgressBar(g, 13 + h * spacing, Screen.height - 20, stageScene.systemMenu.barFrameImage,
						stageScene.systemMenu.mpBarImage, party[h].mp, party[h].maxMp,
						stageScene.systemMenu.digitImage, stageScene.systemMenu.separatorImage);
				Utils.drawProgressBar(g, 13 + h * spacing, Screen.height - 10, stageScene.systemMenu.barFrameImage,
						stageScene.systemMenu.rageBarImage, party[h].rage, 100, stageScene.systemMenu.digitImage,
						stageScene.systemMenu.separatorImage);
				g.setClip(3 + h * spacing, Screen.height - 66, 78, 66);
				g.drawImage(barImage, 3 + h * spacing - 16, Screen.height - 66, 0);
				g.drawImage(barImage, 3 + h * spacing + 78 - 16, Screen.height - 66, 0);
			}
		}
	}

	/**
	 * Returns 0 when the horizontal gap is larger, else 1; ties count as vertical.
	 */
	private static int horizontalDominant(int x1, int y1, int x2, int y2) {
		if (Math.abs(x1 - x2) > Math.abs(y1 - y2))
			return 0;
		else
			return 1;
	}

	/**
	 * Draws the black 176 by 200 panel centred on screen, with a double border and a divider near
	 * y 130; the item and skill lists draw into the same box. The translation is undone before
	 * returning.
	 */
	public static void drawPanel(Graphics g) {
		int screenX = (Screen.width - 176) / 2;
		int screenY = (Screen.height - 200) / 2;
		g.translate(screenX, screenY);
		g.setColor(0);
		g.fillRect(0, 0, 176, 200);
		g.drawLine(0, 129, 176, 129);
		g.drawLine(0, 131, 176, 131);
		g.drawLine(0, 3, 176, 3);
		g.drawRect(0, 0, 176, 200);
		g.setColor(16760420);
		g.drawRect(1, 1, 174, 198);
		g.setColor(0);
		g.drawRect(2, 2, 172, 196);
		g.drawLine(0, 201, 176, 201);
		g.setColor(16760420);
		g.drawLine(1, 130, 174, 130);
		g.translate(-screenX, -screenY);
	}

	/**
	 * Appends one [id, count] row by copying into an array one longer; the existing rows are
	 * shared, not copied. A null list starts a new one-row list.
	 */
	private void appendReward(int id, int type) {
		if (rewardList == null) {
			rewardList = new int[1][2];
			rewardList[0][0] = id;
			rewardList[0][1] = type;
		} else {
			int[][] tip = null;
			tip = new int[rewardList.length + 1][2];
			System.arraycopy(rewardList, 0, tip, 0, rewardList.length);
			tip[tip.length - 1][0] = id;
			tip[tip.length - 1][1] = type;
			rewardList = tip;
		}
	}

	/**
	 * Draws an animated marker above a monster. The gap above it is 40 scaled pixels, reduced by
	 * however far the monster's y falls short of 64. At shift 0, a y of 50 gives 40 - 14 = 26.
	 */
	private void drawEnemyMarker(Graphics g, int i) {
		int x;
		if (enemySprites[i].y < 64 >> Screen.spacing - Screen.shift)
			x = (40 >> Screen.spacing - Screen.shift)
					- ((64 >> Screen.spacing - Screen.shift) - enemySprites[i].y);
		else
			x = 40 >> Screen.spacing - Screen.shift;
		g.setClip(enemySprites[i].x - 7, enemySprites[i].y - x - 50, 13, 50);
		// animTick % 3 picks one of three 13-pixel frames from the strip.
		g.drawImage(effectImage, enemySprites[i].x - 7 - animTick % 3 * 13, enemySprites[i].y - x,
				Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Marker image centred under the hero, 3 pixels below y.
	 */
	private void drawHeroMarker(Graphics g, int i) {
		g.setClip(0, 0, Screen.width, Screen.height);
		g.drawImage(shadeImage, heroSprites[i].x, heroSprites[i].y + 3, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * Drops the decoded images, sprite hitboxes and live animators after a fight. The raw bytes
	 * are kept, so init(int[]) can decode them again. rewardList is cleared so the next victory
	 * starts a fresh list.
	 */
	public final void releaseResources() {
		tileImage = null;
		portraitImage = null;
		barImage = null;
		levelImage = null;
		cursorImage = null;
		panelImage = null;
		effectImage = null;
		selectionImage = null;
		shadeImage = null;
		healIconImage = null;
		debuffIconImage = null;
		attackIconImage = null;
		critIconImage = null;
		for (int i = 0; i < 5; i++) {
			optionImages[i] = null;
			optionSelectImages[i] = null;
		}
		for (int i = 0; i < heroSprites.length; i++)
			heroSprites[i].clearHitbox();
		for (int i = 0; i < enemySprites.length; i++)
			enemySprites[i].clearHitbox();
		effectAnimation.release();
		effectAnimation = null;
		if (skillMenu != null)
			skillMenu.release();
		if (captureMenu != null)
			captureMenu.release();
		selectedOption = 0;
		rewardList = null;
		System.gc();
	}

	/**
	 * Drops the raw bytes from init(), so init() must run again before another init(int[]). It
	 * also nulls the option arrays themselves, so releaseResources, which writes into
	 * optionImages, has to come first.
	 */
	public final void release() {
		statusBarData = null;
		headIconData = null;
		barData = null;
		levelData = null;
		optionPatternData = null;
		for (int i = 0; i < 5; i++) {
			optionData[i] = null;
			optionItemData[i] = null;
		}
		optionData = null;
		optionImages = null;
		optionItemData = null;
		optionSelectImages = null;
		optionFrameData = null;
		enemyTileData = null;
		shadeData = null;
		allyTileData = null;
		healIconData = null;
		debuffIconData = null;
		attackIconData = null;
		critIconData = null;
	}

	/**
	 * Drives monster target choice, flee rolls and drops; a new one is made each fight.
	 */
	public Random random3 = null;
	public TreeNode mainState = null;
	/**
	 * Node whose key update(), render() and keyPressed() dispatch on.
	 */
	public TreeNode currentState = null;
	public GameScene stageScene;
	public HeroSprite[] heroSprites;
	public MonsterSprite[] enemySprites;
	public SpriteAnimator effectAnimation = null;
	public SkillSprite skillMenu = null;
	public BattleEffect captureMenu = null;
	public Dialog dialogBox = null;
	public Image tileImage = null;
	public Image portraitImage = null;
	public Image barImage = null;
	public Image levelImage = null;
	public Image panelImage = null;
	public Image[] optionImages = null;
	public Image[] optionSelectImages = null;
	public Image cursorImage = null;
	public Image effectImage = null;
	public Image selectionImage = null;
	public Image shadeImage = null;
	public Image healIconImage = null;
	public Image debuffIconImage = null;
	public Image attackIconImage = null;
	public Image critIconImage = null;
	public byte[] statusBarData = null;
	public byte[] headIconData = null;
	public byte[] barData = null;
	public byte[] levelData = null;
	public byte[] optionFrameData = null;
	public byte[] optionPatternData = null;
	public byte[] enemyTileData = null;
	public byte[] shadeData = null;
	public byte[] allyTileData = null;
	public byte[] healIconData = null;
	public byte[] debuffIconData = null;
	public byte[] attackIconData = null;
	public byte[] critIconData = null;
	public byte[][] optionData = null;
	public byte[][] optionItemData = null;
	/**
	 * Current offsets from the screen centre of the five wheel slots.
	 */
	public int[][] slotPositions = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
	/**
	 * The five resting points: top, right, lower right, lower left and left.
	 */
	public int[][] slotOffsets = { { 0, -34 }, { 34, 0 }, { 18, 34 }, { -18, 34 }, { -34, 0 } };
	public boolean rotatingForward = false;
	public boolean rotatingBackward = false;
	/**
	 * Option acted on at confirm: 0 attack, 1 items, 2 pass, 3 flee, 4 skills.
	 */
	public int selectedOption = 0;
	public int activeHeroIndex = 0;
	public int activeEnemyIndex = 0;
	public int animTick = 0;
	public short[][] gridMap;
	public int rewardIndex = 0;
	/**
	 * Entry ids from ItemTable.findMedicineIndices, or null when there are none.
	 */
	public int[] itemIds = null;
	/**
	 * First visible item row; itemScroll + itemCursor is the chosen index.
	 */
	public int itemScroll = 0;
	public int targetHeroIndex = 0;
	public int itemCursor = 0;
	/**
	 * Ranges from 0 to spells.length, where the last value is the special row.
	 */
	public int skillCursor = 0;
	public int selectedSkillId = 0;
	/**
	 * Index into enemySprites or heroSprites, depending on the chosen skill's side.
	 */
	public int targetIndex = 0;
	/**
	 * Step counter for the four-tick strike in state 19.
	 */
	public int phaseStep = 0;
	/**
	 * Tick counter for the 15-tick number displays in states 6 and 21.
	 */
	public int phaseTimer = 0;
	/**
	 * Number of completed monster phases; the special-mode checks are keyed on it.
	 */
	public int battleRound = 0;
	public String[] descriptionLines = null;
	public SpriteAnimator flyAnimation = null;
	/**
	 * Projectile position during states 29 and 31.
	 */
	public int flyX = 0;
	public int flyY = 0;
	/**
	 * Victory rewards as [id, count] rows; row 0 holds the experience total.
	 */
	public int[][] rewardList = null;
}
