package elements;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import control.Game;
import control.GameCanvas;
import control.GameConfig;
import control.InGame;
import ui.game.GameScreen;
import ui.game.scene.GameScene;
import ui.menu.MenuScene;

@RunWith(InGame.class)
public class MapTest {
	GameScene scene;

	@Before
	public void newGame() throws Exception {
		Game.newGame();
		Game.finishDialog();
		scene = GameScreen.mainScene;
	}

	/**
	 * One pixel of the last painted frame, alpha masked off.
	 */
	int pixel(int x, int y) {
		int[] rgb = new int[1];
		Game.screenImage.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void newGameLoadsLevel99BehindTheWipeAndFiresItsArrivalDialog() throws Exception {
		Game.canvas.switchScreen(3);
		for (int i = 0; i < 100 && !(GameCanvas.currentScreen instanceof MenuScene); i++) {
			Game.frame();
		}
		Game.press(Game.FIRE);
		int shownPercent = 0;
		for (int i = 0; i < 400 && !(GameCanvas.currentScreen instanceof GameScreen && GameScreen.state == 1); i++) {
			Game.frame();
			if (GameCanvas.currentScreen instanceof GameScreen && GameScreen.mainScene.reloading
					&& GameScreen.scrollOffset > GameScreen.viewLimit + 24) {
				shownPercent = GameScreen.progress * 10;
			}
		}
		assertTrue(shownPercent >= 50);
		scene = GameScreen.mainScene;
		assertEquals(99, GameConfig.level);
		// Entry 0 of level 99: column 4's centre, 4 × 16 + 8 = 72, and row 10's lower edge, 10 ×
		// 16 + 16 = 176.
		assertEquals(4 * 16 + 8, scene.hero.x);
		assertEquals(10 * 16 + 16, scene.hero.y);
		// arrival at entry 0 with mission flag 0 unset starts dialog 1; it sets the flag, so only once
		assertEquals(1, GameScene.mode);
		assertEquals(1, GameScene.lastChoice);
		Game.finishDialog();
		assertEquals(1, GameScreen.missionScript.getValue(0));
		// Arriving again finds flag 0 set and opens no dialog.
		Game.goTo(99, 0);
		assertEquals(0, GameScene.mode);
	}

	@Test
	public void walkingIsBlockedBySolidAndPartlySolidTilesAndTheCameraFollows() throws Exception {
		// (72,160) is column 4, row 10 in 16-pixel tiles.
		scene.hero.setPosition(72, 160);
		Game.walk(Game.LEFT, 10);
		assertEquals(32, scene.hero.x);
		Game.walk(Game.RIGHT, 12);
		assertEquals(128, scene.hero.x);
		// The camera keeps the hero at screen x 88: 88 - 128 = -40.
		assertEquals(88 - 128, scene.map.cameraX);
		Game.walk(Game.UP, 2);
		assertEquals(144, scene.hero.y);
		// tile 3 at (13,9) is solid only in its top half: the hero gets up to its middle
		scene.hero.setPosition(216, 200);
		Game.walk(Game.UP, 10);
		assertEquals(176, scene.hero.y);
		// the other partly solid types: a hitbox touching only their empty quadrants is not blocked
		int[][] emptyQuadrants = {{6, 28, 32}, {7, 28, 32}, {9, 28, 5}, {11, -11, 32}, {13, 28, 5}, {14, -11, 5}};
		for (int i = 0; i < emptyQuadrants.length; i++) {
			scene.map.tiles[8][5] = (short) emptyQuadrants[i][0];
			scene.hero.setPosition(80 + emptyQuadrants[i][1], 128 + emptyQuadrants[i][2]);
			assertEquals(0, scene.hero.findTileHit(scene.map.tiles, 0));
		}
	}

	@Test
	public void npcsAreDrawnInYOrderAndOneHiddenByAFlagIsNeitherDrawnNorSolid() throws Exception {
		// NPC 3 has the smallest y, so it is drawn first; the rest follow in non-decreasing y.
		assertEquals(3, GameScene.sortedIndex[0]);
		for (int i = 1; i < GameScene.sortedIndex.length; i++) {
			assertTrue(scene.stage.stages[GameScene.sortedIndex[i - 1]].y <= scene.stage.stages[GameScene.sortedIndex[i]].y);
		}
		Stage soldier = scene.stage.stages[2];
		scene.hero.setPosition(soldier.x, soldier.y + 40);
		Game.walk(Game.UP, 1);
		int colour = 0x96a050;
		// Screen position is world position plus the camera offset; the sample is 40 pixels above
		// the soldier's y.
		assertTrue(pixel(soldier.x + scene.map.cameraX, soldier.y - 40 + scene.map.cameraY) != colour);
		Game.walk(Game.UP, 6);
		// Hidden, he blocks nothing: the hero walks past his y with no dialog.
		assertTrue(scene.hero.y < soldier.y);
		assertEquals(0, GameScene.mode);

		GameScreen.missionScript.data[2] = 1;
		scene.hero.setPosition(soldier.x, soldier.y + 40);
		Game.walk(Game.UP, 4);
		assertEquals(colour, pixel(soldier.x + scene.map.cameraX, soldier.y - 40 + scene.map.cameraY));
		// Shown, he blocks: the hero stops 24 pixels below him.
		assertEquals(soldier.y + 24, scene.hero.y);
		assertEquals(1, GameScene.mode);
		assertEquals(6, GameScene.lastChoice);
	}

	@Test
	public void bumpingAnNpcTurnsItAndStartsTheDialogItsFlagsPick() throws Exception {
		Stage elder = scene.stage.stages[1];
		scene.hero.setPosition(elder.x, elder.y + 40);
		Game.walk(Game.UP, 3);
		assertEquals(1, GameScene.mode);
		// While flag 2 is unset the elder's first row picks dialog 4.
		assertEquals(4, GameScene.lastChoice);
		assertEquals(1, elder.state);
		Game.finishDialog();
		assertEquals(2, elder.state);
		// now flag 2 is set, the elder's second row picks dialog 5
		Game.walk(Game.UP, 1);
		assertEquals(5, GameScene.lastChoice);
		Game.finishDialog();

		Stage child = scene.stage.stages[3];
		scene.hero.setPosition(child.x, child.y + 40);
		Game.walk(Game.UP, 4);
		assertEquals(0, GameScene.mode);
		// The child blocks but starts no dialog here.
		assertEquals(child.y + 24, scene.hero.y);
	}

	@Test
	public void minimapOpensScrollsAndClosesWithZero() throws Exception {
		Game.goTo(5, 0);
		// a shop tile and a treasure tile get their markers
		scene.map.tiles[5][10] = 19;
		scene.map.tiles[3][20] = 17;
		// 48 is the key code of '0'.
		Game.press(48);
		for (int i = 0; i < 40 && GameScreen.state != 3; i++) {
			Game.frame();
		}
		assertEquals(3, GameScreen.state);
		int x = scene.map.minimapX, y = scene.map.minimapY;
		// Two minimap pixels per tile: column 10, row 5 is checked at (19,9), column 20, row 3 at
		// (39,5).
		assertEquals(0xffff00, pixel(x + 19, y + 9));
		assertEquals(0xff00ff, pixel(x + 39, y + 5));
		Game.press(Game.LEFT);
		// Each arrow moves the minimap 2 pixels against its direction: left +2, then two rights -2
		// from the start.
		assertEquals(x + 2, scene.map.minimapX);
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		assertEquals(x - 2, scene.map.minimapX);
		Game.press(48);
		Game.toMap();
		assertEquals(1, GameScreen.state);
	}

	@Test
	public void anExitTileLeadsToItsLevelAndEntry() throws Exception {
		scene.hero.setPosition(216, 128);
		Game.walk(Game.RIGHT, 2);
		Game.toMap();
		assertEquals(5, GameConfig.level);
		// Level 5's arrival point: column 2's centre and row 7's lower edge.
		assertEquals(2 * 16 + 8, GameScreen.mainScene.hero.x);
		assertEquals(7 * 16 + 16, GameScreen.mainScene.hero.y);
	}

	@Test
	public void walkingOnInABattleZoneStartsARandomBattle() throws Exception {
		Game.goTo(5, 0);
		Game.press(Game.RIGHT);
		// Holds right until a battle begins or 80 frames pass, then lets go and waits up to 60
		// frames for state 2.
		for (int i = 0; i < 80 && GameScreen.state == 1; i++) {
			Game.frame();
		}
		Game.release(Game.RIGHT);
		for (int i = 0; i < 60 && GameScreen.state != 2; i++) {
			Game.frame();
		}
		assertEquals(2, GameScreen.state);
		assertTrue(GameScreen.battleScene.enemySprites.length >= 1);
	}
}
