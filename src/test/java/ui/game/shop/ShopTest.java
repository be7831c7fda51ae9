package ui.game.shop;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import control.Game;
import control.InGame;
import elements.Skill;
import elements.Stage;
import ui.game.GameScreen;
import ui.game.scene.GameScene;

@RunWith(InGame.class)
public class ShopTest {
	void down(int times) throws Exception {
		for (int i = 0; i < times; i++) {
			Game.press(Game.DOWN);
		}
	}

	@Test
	public void buyWhatTheMoneyCoversSellAnItemThenLeaveAndWalkOn() throws Exception {
		Game.newGame();
		Game.finishDialog();
		GameScene scene = GameScreen.mainScene;
		Stage merchant = scene.stage.stages[0];
		scene.hero.setPosition(merchant.x, merchant.y + 40);
		Game.walk(Game.UP, 3);
		Game.finishDialog();
		assertEquals(9, GameScene.mode);
		Skill.money = 150;

		Game.press(Game.FIRE);
		down(20);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals(50, Skill.money);
		assertTrue(Skill.indexOf(50) >= 0);
		// the big medicine costs 500: refused, nothing changes
		down(2);
		Game.press(Game.FIRE);
		assertEquals("金钱不足", Game.field(ShopScene.class, scene.shop, "message"));
		Game.press(Game.FIRE);
		assertEquals(50, Skill.money);
		assertEquals(-1, Skill.entryTable[2][0]);

		Game.press(Game.RIGHT_SOFT);
		down(1);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals(50 + 250, Skill.money);
		assertEquals(-1, Skill.indexOf(52));
		Game.press(Game.FIRE);
		// the last item sold: "nothing to sell" and the money once, no third line of text
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals(-1, Skill.indexOf(50));
		int[] thirdLine = new int[176 * 8];
		Game.screenImage.getRGB(thirdLine, 0, 176, 0, 183, 176, 8);
		for (int i = 0; i < thirdLine.length; i++) {
			assertTrue((thirdLine[i] & 0xffffff) != 0xffffff);
		}

		Game.press(Game.RIGHT_SOFT);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(0, GameScene.mode);
		int y = scene.hero.y;
		Game.walk(Game.DOWN, 2);
		assertEquals(y + 16, scene.hero.y);
	}
}
