package ui.game.systemmenu;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import control.Game;
import control.GameCanvas;
import control.InGame;
import elements.Skill;
import ui.game.GameScreen;
import ui.game.scene.GameScene;
import ui.menu.MenuScene;

@RunWith(InGame.class)
public class SystemMenuTest {
	@Before
	public void newGame() throws Exception {
		Game.newGame();
		Game.finishDialog();
		Game.press(Game.LEFT_SOFT);
	}

	void open(int entry) throws Exception {
		for (int i = 0; i < entry; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
	}

	// uses the item at that place of the list on the first member
	void use(int item) throws Exception {
		open(1);
		for (int i = 0; i < item; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
	}

	@Test
	public void theMenuOpensOnTheLeftSoftKeyAndCloses() throws Exception {
		assertEquals(2, GameScene.mode);
		open(4);
		assertEquals(0, GameScene.mode);
		Game.walk(Game.UP, 1);
		Game.press(Game.LEFT_SOFT);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(0, GameScene.mode);
	}

	@Test
	public void statusDrawsThePartysHitPointsAgainstTheirMaximum() throws Exception {
		Skill hero = GameScreen.party[0];
		hero.hp = hero.maxHp / 2;
		open(0);
		int[] row = new int[60];
		int y = (Game.screenImage.getHeight() - 200) / 2 + 35 + 5;
		Game.screenImage.getRGB(row, 0, 60, 40, y, 60, 1);
		int red = 0;
		for (int i = 0; i < row.length; i++) {
			if ((row[i] & 0xffffff) == 0xdc2828) {
				red++;
			}
		}
		assertEquals(30, red, 3);
	}

	@Test
	public void aMedicineHealsTheMemberAndIsUsedUp() throws Exception {
		Skill hero = GameScreen.party[0];
		hero.hp = 10;
		use(0);
		assertEquals(hero.maxHp, hero.hp);
		assertEquals(-1, Skill.indexOf(52));
	}

	@Test
	public void aSwordRaisesAttackAndTheOldWeaponGoesBackButABoomerangIsRefused() throws Exception {
		Skill hero = GameScreen.party[0];
		Skill.addEntry(11, 1);
		Skill.addEntry(13, 1);
		int attack = hero.attack;
		use(1);
		assertEquals(attack + 2, hero.attack);
		assertEquals(-1, Skill.indexOf(11));
		assertTrue(Skill.indexOf(10) >= 0);
		// an accessory's own bonus counts once, however often the member's values are worked out again
		Skill.addEntry(43, 1);
		Skill.addEntry(43, 1);
		for (int i = 0; i < 2; i++) {
			Game.press(Game.RIGHT_SOFT);
			use(Skill.indexOf(43));
		}
		assertEquals(10, hero.evasion);
		Game.press(Game.RIGHT_SOFT);
		Game.press(Game.RIGHT_SOFT);
		use(Skill.indexOf(13));
		assertEquals(1, hero.weapon);
		assertTrue(Skill.indexOf(13) >= 0);
	}

	@Test
	public void theMissionLogListsEachMissionThatHasAState() throws Exception {
		open(2);
		Game.press(Game.DOWN);
		assertEquals(0, Game.field(SystemMenu.class, GameScreen.mainScene.systemMenu, "cursor"));
		GameScreen.explanationScript.flags[1] = 2;
		Game.press(Game.DOWN);
		assertEquals(1, Game.field(SystemMenu.class, GameScreen.mainScene.systemMenu, "cursor"));
	}

	@Test
	public void quitWaitsForAKeyThenShowsTheTitleMenu() throws Exception {
		open(5);
		Game.press(Game.FIRE);
		assertEquals(8, GameScene.mode);
		Game.press(Game.FIRE);
		for (int i = 0; i < 20 && !(GameCanvas.currentScreen instanceof MenuScene); i++) {
			Game.frame();
		}
		assertTrue(GameCanvas.currentScreen instanceof MenuScene);
	}
}
