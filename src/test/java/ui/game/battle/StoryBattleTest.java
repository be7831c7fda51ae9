package ui.game.battle;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import control.Game;
import control.GameConfig;
import control.InGame;
import elements.Stage;
import ui.game.GameScreen;
import ui.game.scene.GameScene;

@RunWith(InGame.class)
public class StoryBattleTest {
	static BattleScreen battle() {
		return GameScreen.battleScene;
	}

	static void rotateTo(int option) throws Exception {
		for (int i = 0; i < 5 && battle().selectedOption != option; i++) {
			Game.press(Game.UP);
			// Eight frames let a turn of the wheel finish before the next check.
			Game.frames(8);
		}
	}

	// a battle dialog takes one press to show its page and one to end
	static void readHint() throws Exception {
		// State 24 is the battle dialog; up to 10 presses, then 8 frames to leave it.
		for (int i = 0; i < 10 && battle().currentState.key == 24; i++) {
			Game.press(Game.FIRE);
		}
		Game.frames(8);
	}

	// from a new game, walks into the old man on level 5 until his fight waits on the command wheel
	static void meetTheOldMan() throws Exception {
		Game.newGame();
		Game.finishDialog();
		Game.goTo(5, 0);
		GameScene scene = GameScreen.mainScene;
		Stage oldMan = scene.stage.stages[0];
		scene.hero.setPosition(oldMan.x, oldMan.y + 40);
		Game.walk(Game.UP, 3);
		Game.finishDialog();
		for (int i = 0; i < 100 && (GameScreen.state != 2 || battle().currentState.key != 1); i++) {
			Game.frame();
		}
	}

	@Test
	public void theScriptedBattleOfTheOldManReturnsToTheEntryItNames() throws Exception {
		meetTheOldMan();
		assertEquals(0, battle().enemySprites[0].type);
		assertEquals(51, battle().enemySprites[1].type);
		assertEquals(0, battle().enemySprites[2].type);
		// 999 attack and hp make the fight end in a win.
		GameScreen.party[0].attack = 999;
		GameScreen.party[0].hp = 999;
		for (int step = 0; step < 500 && GameScreen.state != 1; step++) {
			// Checked for null, since the loop goes on past the battle until map state 1.
			int key = battle() == null ? -1 : battle().currentState.key;
			// Fire on the wheel (1), target choice (2) and every state from 35, the result pages.
			if (key == 1 || key == 2 || key >= 35) {
				Game.press(Game.FIRE);
			} else {
				Game.frame();
			}
		}
		Game.toMap();
		// back on level 5, entry 1: its arrival dialog thanks the hero and sends him to level 99
		assertEquals(5, GameConfig.level);
		assertEquals(1, GameConfig.entryPoint);
		assertEquals(11, GameScene.lastChoice);
		// its page shows over the map of level 5, not over the wipe's black
		int[] rgb = new int[1];
		Game.screenImage.getRGB(rgb, 0, 1, 88, 20, 1, 1);
		// A black pixel here would mean the page was drawn over the wipe.
		assertTrue((rgb[0] & 0xffffff) != 0);
		Game.finishDialog();
		Game.toMap();
		assertEquals(99, GameConfig.level);
		assertEquals(1, GameConfig.entryPoint);
	}

	@Test
	public void losingTheOldMansFightLeavesTheNextRandomBattleItsOwnMonstersAndPlace() throws Exception {
		meetTheOldMan();
		GameScreen.party[0].hp = 1;
		for (int step = 0; step < 500 && GameScreen.state != 5; step++) {
			int key = battle().currentState.key;
			if (key == 1 || key == 2) {
				Game.press(Game.FIRE);
			} else {
				Game.frame();
			}
		}
		assertEquals(5, GameScreen.state);
		Game.newGame();
		Game.finishDialog();
		Game.goTo(5, 0);
		GameScene.changeState(2);
		for (int i = 0; i < 100 && (GameScreen.state != 2 || battle().currentState.key != 1); i++) {
			Game.frame();
		}
		// The old man's monsters are not kept after a defeat and new game, and no return level
		// remains.
		for (int i = 0; i < battle().enemySprites.length; i++) {
			assertTrue(battle().enemySprites[i].type != 51);
		}
		assertEquals(-1, GameScreen.returnLevel);
	}

	@Test
	public void theTutorialGuidesEachRoundAndEndsOnLevel1Entry1() throws Exception {
		Game.newGame();
		Game.finishDialog();
		// Walking down from (136,200) leads to level 98, the tutorial.
		GameScreen.mainScene.hero.setPosition(136, 200);
		Game.walk(Game.DOWN, 2);
		Game.toMap();
		assertEquals(98, GameConfig.level);
		Game.finishDialog();
		for (int i = 0; i < 100 && (GameScreen.state != 2 || battle().currentState.key != 24); i++) {
			Game.frame();
		}
		assertTrue(GameScreen.specialMode);
		assertEquals(51, battle().enemySprites[1].type);
		assertTrue(battle().dialogBox.lines[0].startsWith("选择攻击"));
		readHint();
		// straying from the guide (item instead of attack) opens the round's hint, dialog lastChoice + 1, again
		rotateTo(1);
		Game.press(Game.FIRE);
		assertEquals(24, battle().currentState.key);
		assertTrue(battle().dialogBox.lines[0].startsWith("选择攻击"));
		readHint();
		// Indexed by battleRound: wheel option, target in state 2, spell in state 11; targets has
		// three entries, so state 2 must not come in rounds 3 or 4.
		int[] options = {0, 0, 4, 1, 4};
		int[] targets = {2, 0, 0};
		int[] spells = {-1, -1, 0, -1, 2};
		for (int step = 0; step < 400 && GameScreen.state == 2; step++) {
			BattleScreen b = battle();
			int key = b.currentState.key;
			if (key == 1 && b.selectedOption != options[b.battleRound]) {
				Game.press(Game.UP);
				Game.frames(8);
			} else if (key == 2 && b.activeEnemyIndex != targets[b.battleRound]) {
				Game.press(Game.DOWN);
			} else if (key == 11 && b.skillCursor != spells[b.battleRound]) {
				Game.press(Game.DOWN);
			} else if (key == 1 || key == 2 || key == 7 || key == 8 || key == 11 || key == 12 || key == 13 || key == 24 || key >= 35) {
				Game.press(Game.FIRE);
			} else {
				Game.frame();
			}
		}
		Game.toMap();
		assertEquals(1, GameConfig.level);
		assertEquals(1, GameConfig.entryPoint);
		// Ends on level 1, entry 1, with dialog 30.
		assertEquals(30, GameScene.lastChoice);
	}
}
