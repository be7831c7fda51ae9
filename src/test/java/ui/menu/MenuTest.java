package ui.menu;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import control.Game;
import control.GameCanvas;
import control.GameConfig;
import control.InGame;
import elements.Skill;
import elements.Stage;
import ui.game.GameScreen;
import ui.game.scene.GameScene;

@RunWith(InGame.class)
public class MenuTest {
	@Test
	public void newGameStartsLevel99WithOneMemberAndTheStartingItem() throws Exception {
		Game.newGame();
		assertEquals(99, GameConfig.level);
		assertEquals(1, GameScreen.party.length);
		assertEquals(0, Skill.indexOf(52));
		assertEquals(-1, Skill.entryTable[1][0]);
		assertEquals(0, Skill.money);
	}

	@Test
	public void continueOnAnEmptySlotSaysSoAndStays() throws Exception {
		Game.toTitle();
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.frames(3);
		assertEquals("该存档为空", Game.field(MenuScene.class, GameCanvas.currentScreen, "message"));
		assertTrue(GameCanvas.currentScreen instanceof MenuScene);
	}

	@Test
	public void saveThenContinueRestoresTheGame() throws Exception {
		Game.newGame();
		Game.finishDialog();
		GameScene scene = GameScreen.mainScene;
		Stage elder = scene.stage.stages[1];
		scene.hero.setPosition(elder.x, elder.y + 40);
		Game.walk(Game.UP, 3);
		Game.finishDialog();
		GameScreen.party[0].equip(11);
		GameScreen.party[1].gainExperience(100);
		GameScreen.party[1].hp = 20;
		GameScreen.party[1].rage = 40;
		Skill.money = 123;
		// back on an entry whose arrival dialog would fire
		GameScreen.missionScript.data[0] = 0;
		scene.hero.setPosition(120, 152);
		scene.stage.stages[0].setState(3);

		Game.press(Game.LEFT_SOFT);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.press(Game.RIGHT_SOFT);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(0, GameScene.mode);

		int level = GameScreen.party[1].level;
		int experience = GameScreen.party[1].experience;
		int[][] items = Skill.entryTable;
		Game.toTitle();
		GameConfig.level = 5;
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.toMap();

		scene = GameScreen.mainScene;
		assertEquals(0, GameScene.mode);
		assertEquals(99, GameConfig.level);
		assertEquals(120, scene.hero.x);
		assertEquals(152, scene.hero.y);
		assertEquals(2, GameScreen.party.length);
		assertEquals(level, GameScreen.party[1].level);
		assertEquals(experience, GameScreen.party[1].experience);
		assertEquals(20, GameScreen.party[1].hp);
		assertEquals(40, GameScreen.party[1].rage);
		assertEquals(1, GameScreen.party[0].weapon);
		assertEquals(123, Skill.money);
		for (int i = 0; i < items.length; i++) {
			assertEquals(items[i][0], Skill.entryTable[i][0]);
		}
		assertEquals(1, GameScreen.missionScript.getValue(2));
		assertEquals(1, GameScreen.explanationScript.flags[1]);
		assertEquals(152, scene.stage.stages[2].x);
		assertEquals(128, scene.stage.stages[2].y);
		assertEquals(3, scene.stage.stages[0].state);
	}
}
