/*
 * Runs gameplay by keeping all game state in static fields and routing update, render and key
 * events by `state`: 1 is the main scene, 2 the battle, 3 the main scene's map, 5 game over and 0
 * a transition. changeState records prevState and nextState and enters state 0. update then grows
 * scrollOffset by 8 per frame, and render draws it as a black block wipe. Once scrollOffset passes
 * viewLimit + 24, update does the loading and releasing for that prevState→nextState pair and sets
 * transitioning. scrollOffset then shrinks back to 0, and state becomes nextState. init loads the
 * mission scripts, builds the main scene and starts a transition from 0 into state 1.
 */
package ui.game;

import control.GameCanvas;
import control.GameConfig;
import control.rms.RecordStore;
import elements.ElementConfig;
import elements.ItemTable;
import elements.Skill;
import elements.ValueTableImpl;
import tools.Screen;
import ui.Scene;
import ui.game.battle.BattleScreen;
import ui.game.over.GameOverScreen;
import ui.game.scene.GameScene;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends Scene {
	public static int progress = 0;

	public static int tickCount = 0;

	public static GameScene mainScene = null;

	public static GameCanvas controller;

	public static BattleScreen battleScene = null;

	public static GameOverScreen gameOverScene = null;

	public static ValueTableImpl missionScript = null;

	public static ScriptTable explanationScript = null;

	public static Skill[] party = null;

	public static int prevState = 0;

	public static int nextState = 0;

	/**
	 * -1 means no pending return point; when set, leaving a battle restores GameConfig.level and
	 * entryPoint from these.
	 */
	public static int returnLevel = -1, returnEntry = -1;

	public static int state = 0;

	public static int scrollOffset = 0;

	public static int[] saveData = null;

	/**
	 * Per-battle sequence of 1 to 3 values, each 0 or 1, made on entering a battle and cleared on
	 * leaving it.
	 */
	public static int[] randomSeq = null;

	public static boolean specialMode = false;

	/**
	 * Number of 16-px diagonals the wipe needs to cover the screen, e.g. 240x320 gives 320/16 +
	 * 240/16 + 1 = 36, so the screen counts as covered once scrollOffset exceeds 36 + 24 = 60.
	 */
	public static int viewLimit = (Screen.height > Screen.width ? Screen.height
			: Screen.width)
			/ 16 + Screen.width / 16 + 1;

	public static boolean transitioning = false;

	public static boolean battleActive = false;

	public static boolean battleRunning = false;

	public static RecordStore recordStore;

	public static Random random = new Random();

	public GameScreen(GameCanvas controller) {
		this.controller = controller;
		progress = 0;
	}

	public GameScreen() {

	}

	/**
	 * Keys are dropped during a transition (state 0) and in any state not listed.
	 */
	public void keyPressed(int keyCode) {
		switch (state) {
		case 1: {
			mainScene.keyPressed(keyCode);
			return;
		}
		case 2: {
			battleScene.keyPressed(keyCode);
			return;
		}
		case 3: {
			mainScene.map.keyPressed(keyCode);
			return;
		}
		case 5: {
			gameOverScene.keyPressed(keyCode);
			return;
		}
		}
	}

	public void keyReleased(int keyCode) {
		switch (state) {
		case 1: {
			mainScene.keyReleased(keyCode);
			return;
		}
		case 2: {
			battleScene.keyReleased(keyCode);
			return;
		}
		case 5: {
			gameOverScene.keyReleased(keyCode);
			return;
		}
		}
	}

	public void render(Graphics g) {
		g.setFont(tools.Utils.font);
		switch (state) {
		case 0:
			// While the wipe recedes, the destination scene is drawn underneath so the shrinking
			// blocks reveal it; until transitioning is set, only the blocks are drawn in this
			// state.
			if (transitioning)
				switch (nextState) {
				case 1:
					mainScene.render(g);
					break;
				case 2:
					battleScene.render(g);
					break;
				case 3:
					mainScene.drawOverlay(g);
				}
			g.setColor(0);
			g.setClip(0, 0, Screen.width, Screen.height);
			// diagonal block wipe covering the screen as scrollOffset grows
			for (int i = 0, n; i < scrollOffset; i++) {
				for (int j = 0; j <= i; j++) {
					n = scrollOffset - i;
					if (n > 16) {
						n = 16;
					}
					g.fillRect((i - j) << 4, j << 4, n, n);
				}
			}
			// Loading text appears only once the wipe fully covers the screen and the main scene
			// is reloading or a new battle is pending; the tip shown depends on whether the level
			// is even, and progress is shown times ten as a percent.
			if ((mainScene.reloading || battleActive)
					&& scrollOffset > viewLimit + 16 + 8) {
				g.setColor( 0xffffff) ;
				if (GameConfig.level % 2 == 0) {
					g.drawString(progress * 10 + "%", Screen.centerX,
							Screen.centerY - 42, Graphics.HCENTER
									| Graphics.TOP);
					g.drawString("迷路的时候按", Screen.centerX,
							Screen.centerY - 21, Graphics.HCENTER
									| Graphics.TOP);
					g.drawString("可以按0号键", Screen.centerX, Screen.centerY,
							Graphics.HCENTER | Graphics.TOP);
					g.drawString("开或关小地图", Screen.centerX,
							Screen.centerY + 21, Graphics.HCENTER
									| Graphics.TOP);
				} else {
					g.drawString(progress * 10 + "%", Screen.centerX,
							Screen.centerY - 52, Graphics.HCENTER
									| Graphics.TOP);
					g.drawString("记得时时查看", Screen.centerX,
							Screen.centerY - 31, Graphics.HCENTER
									| Graphics.TOP);
					g.drawString("任务日志哦", Screen.centerX,
							Screen.centerY - 10, Graphics.HCENTER
									| Graphics.TOP);
					g.drawString("它会给您明确", Screen.centerX,
							Screen.centerY + 11, Graphics.HCENTER
									| Graphics.TOP);
					g.drawString("的指示的", Screen.centerX, Screen.centerY + 32,
							Graphics.HCENTER | Graphics.TOP);
				}
			}
			break;
		case 1:
			mainScene.render(g);
			break;
		case 2:
			battleScene.render(g);
			break;
		case 3:
			mainScene.drawOverlay(g);
			break;
		case 5:
			gameOverScene.render(g);
			break;
		}
	}

	/**
	 * Only sets up the transition; the loading work happens in update on later frames.
	 */
	public static void changeState(int id) {
		prevState = state;
		nextState = id;
		state = 0;
		transitioning = false;
		scrollOffset = 0;
		progress = 0;
	}

	public void update() {
		switch (state) {
		case 0: {
			if (transitioning) {
				// While receding, each frame removes 8; on reaching 0 the new state takes over.
				// Entering state 1 from 0 or 1 runs checkTriggers unless MenuScene.startMode is 1,
				// and startMode is cleared afterwards.
				if ((scrollOffset -= 8) <= 0) {
					state = nextState;
					switch (prevState) {
					case 0:
					case 1: {
						switch (nextState) {
						case 1: {
							if (ui.menu.MenuScene.startMode != 1) {
								mainScene.checkTriggers();
							}
							break;
						}
						case 3: {
							mainScene.map.redrawNeeded = true;
							break;
						}
						}
						break;
					}
					}
					ui.menu.MenuScene.startMode = 0;

				}
			} else {
				// With a threshold of 60, this is crossed on the 8th frame (64 > 60); the switch
				// work below runs on each frame above the threshold until transitioning is set.
				if ((scrollOffset += 8) > viewLimit + 16 + 8) {
					switch (prevState) {
					case 0:
					case 1: {
						switch (nextState) {
						case 1: {
							// loadStep returning false leaves the screen covered: scrollOffset is
							// placed 8 above the threshold, so the next frame's +8 still exceeds
							// it and loading continues one step per frame.
							if (mainScene.loadStep(mainScene.mapGraphics)) {
								if (battleActive) {
									// If the new battle scene is not ready, returning without
									// setting transitioning makes this whole branch, loadStep
									// included, run again next frame.
									if (!battleScene.init()) {
										return;
									}
								} else if (battleScene != null
										&& !battleRunning) {
									// A leftover battle scene is freed only when no battle is
									// running on this level.
									battleScene.release();
									battleScene = null;
								}
							} else {
								scrollOffset = viewLimit + 16 + 8 + 8;
								return;
							}
							break;
						}
						case 2: {
							specialMode = GameConfig.level == 98;
							mainScene.releaseSpriteImages();
							if (randomSeq == null) {
								// `>>> 1` clears the sign bit, so `% 3` gives 0..2 and the length
								// is 1..3.
								randomSeq = new int[(random.nextInt() >>> 1) % 3 + 1];
								for (int i = 0; i < randomSeq.length; i++) {
									randomSeq[i] = (random.nextInt() >>> 1) % 2;
								}
							}
							GameScene.moveDir = 0;
							battleScene.init(randomSeq);
							break;
						}
						case 3: {
							mainScene.map.redrawNeeded = true;
							break;
						}
						}
						break;
					}
					case 2: {
						switch (nextState) {
						case 1: {
							battleScene.releaseResources();
							randomSeq = null;
							// After a special-mode battle the game restarts at level 1, entry 1;
							// setting prevState to 1 without setting transitioning makes the next
							// frame take the 0/1→1 path and load that level.
							if (specialMode) {
								GameConfig.level = GameConfig.entryPoint = 1;
								prevState = 1;
								return;
							} else {
								mainScene.updateVisibility();
								if (returnLevel != -1) {
									GameConfig.level = returnLevel;
									GameConfig.entryPoint = returnEntry;
									mainScene.checkTriggers();
								}
								returnLevel = returnEntry = -1;
							}
							break;
						}
						}
						break;
					}
					// Leaving state 5 frees the battle resources whatever the target state is.
					case 5: {
						battleScene.releaseResources();
						break;
					}
					}
					transitioning = true;
				}
			}
			break;
		}
		case 1: {
			mainScene.update();
			break;
		}
		case 2: {
			battleScene.update();
			break;
		}
		case 5: {
			gameOverScene.update();
			break;
		}
		}
		// tickCount wraps to 0 once it exceeds 100000.
		if (++tickCount > 100000)
			tickCount = 0;
	}

	/**
	 * Expects party to be non-null, since its length is read unconditionally; each member slot is
	 * cleared before the array is dropped.
	 */
	public void release() {
		if (mainScene != null) {
			mainScene.release();
			mainScene = null;
		}
		if (battleScene != null) {
			battleScene.release();
			battleScene = null;
		}
		if (gameOverScene != null) {
			gameOverScene.release();
			gameOverScene = null;
		}
		tools.Utils.stopMusic();
		missionScript = null;
		explanationScript = null;
		Skill.entryTable = null;
		for (int i = 0; i < party.length; i++) {
			party[i] = null;
		}
		party = null;
		System.gc();
	}

	public boolean init() {
		recordStore = new RecordStore();
		new ItemTable();
		missionScript = new ValueTableImpl();
		explanationScript = new ScriptTable();
		// Script loading errors are only printed, so init still reports success with the tables
		// possibly partly filled.
		try {
			missionScript.loadData("/script/mission.bin");
			explanationScript.load("/script/missionexplanation.bin");
		} catch (Exception e) {
			e.printStackTrace();
		}
		(mainScene = new GameScene()).init();
		ElementConfig.loadedMapName = null;
		prevState = 0;
		nextState = 1;
		state = 0;
		scrollOffset = 0;
		transitioning = false;
		gameOverScene = new GameOverScreen();
		return true;
	}
	

	/**
	 * Builds an array one longer, copies the members in order and appends the new Skill last.
	 */
	public static void addMember(int level, int kind) {
		Skill[] newParty = new Skill[party.length + 1];
		for (int i = 0; i < party.length; i++) {
			newParty[i] = party[i];
		}
		newParty[newParty.length - 1] = new Skill(level, kind);
		party = null;
		party = newParty;
	}

	/**
	 * Expects exactly one member of this kind: with none, copying overruns the shorter array; with
	 * two, the last slot stays null.
	 */
	public static void removeMember(int kind) {
		Skill[] newParty = new Skill[party.length - 1];
		int idx = 0;
		for (int i = 0; i < party.length; i++) {
			if (party[i].kind != kind) {
				newParty[idx++] = party[i];
			}
		}
		party = null;
		party = newParty;
	}

	/**
	 * If the current level is in stageIds, a battle is running; a BattleScreen is created only if
	 * none exists, and battleActive marks that case so the next load into state 1 initialises it.
	 */
	public static void checkBattle() {
		battleRunning = false;
		battleActive = false;
		for (int i = 0; i < GameConfig.stageIds.length; i++) {
			if (GameConfig.stageIds[i] == GameConfig.level) {
				battleRunning = true;
				if (battleScene == null) {
					battleScene = new BattleScreen(mainScene);
					battleActive = true;
				}
				return;
			}
		}
		battleRunning = false;
		battleActive = false;
	}

}
