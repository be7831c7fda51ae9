package dialog;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import control.Game;
import control.GameCanvas;
import control.GameConfig;
import control.InGame;
import elements.Skill;
import elements.Stage;
import tools.Screen;
import tools.Utils;
import ui.game.GameScreen;
import ui.game.scene.GameScene;
import ui.menu.MenuScene;

@RunWith(InGame.class)
public class DialogTest {
	GameScene scene;

	@Before
	public void newGame() throws Exception {
		Game.newGame();
		scene = GameScreen.mainScene;
	}

	/**
	 * True if any pixel in [x0,x1) × [y0,y1) of the last frame is within 59 of colour in red,
	 * green and blue; for 0x8c5a78 red may run from 81 to 199.
	 */
	boolean shows(int colour, int x0, int y0, int x1, int y1) {
		int[] rgb = new int[(x1 - x0) * (y1 - y0)];
		Game.screenImage.getRGB(rgb, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
		for (int i = 0; i < rgb.length; i++) {
			// colour >> 16 needs no mask only because colours are written as 0xRRGGBB with no
			// alpha.
			if (Math.abs((rgb[i] >> 16 & 255) - (colour >> 16)) < 60 && Math.abs((rgb[i] >> 8 & 255) - (colour >> 8 & 255)) < 60
					&& Math.abs((rgb[i] & 255) - (colour & 255)) < 60) {
				return true;
			}
		}
		return false;
	}

	void talkTo(Stage npc) throws Exception {
		// 40 pixels below the NPC; three frames walking up bump into it.
		scene.hero.setPosition(npc.x, npc.y + 40);
		Game.walk(Game.UP, 3);
	}

	@Test
	public void theIntroWipesOutWithItsCaptionPansShakesMovesAndSetsItsFlags() throws Exception {
		Dialog d = scene.dialog;
		int heroY = scene.hero.y;
		int widest = 0, caption = 0, leftmost = 0, shaken = 0, waited = 0;
		for (int i = 0; i < 400 && GameScene.mode == 1; i++) {
			if (d.commands != null && d.commands[0][d.commands[0].length - 1] >= 0) {
				Game.press(Game.FIRE);
			}
			Game.frame();
			widest = Math.max(widest, GameScreen.scrollOffset);
			caption = Math.max(caption, d.textIndex);
			leftmost = Math.min(leftmost, scene.map.cameraX);
			shaken = Math.max(shaken, Math.abs(GameScene.offsetX));
			waited = Math.max(waited, d.waitCount);
		}
		assertTrue(widest > GameScreen.viewLimit + 16);
		assertEquals("眺望小屋".length(), caption);
		assertEquals(8, waited);
		assertEquals(0, GameScreen.scrollOffset);
		// Pan target: 88 - (8 × 16 + 8) = -48 puts column 8's centre at screen x 88.
		assertEquals(88 - (8 * 16 + 8), leftmost);
		assertEquals(0, scene.map.cameraX);
		assertTrue(shaken > 0);
		// The scripted move carries the hero one 16-pixel tile down.
		assertEquals(heroY + 16, scene.hero.y);
		assertEquals(1, scene.stage.stages[0].state);
		// dialog 2 followed: mission flag, mission log and music
		assertEquals(1, GameScreen.missionScript.getValue(0));
		assertEquals(1, GameScreen.explanationScript.flags[0]);
		assertEquals("/111.mid", GameConfig.musicPath);
	}

	@Test
	public void talkingShowsThePortraitTypesThePageAndFireCompletesTurnsAndEndsIt() throws Exception {
		Game.finishDialog();
		Stage elder = scene.stage.stages[1];
		talkTo(elder);
		Dialog d = scene.dialog;
		Game.frames(3);
		// top is charStep × fontHeight + 10 pixels above the screen bottom; the portrait is sought
		// in the 48×48 square above it at the left.
		int top = Screen.height - d.charStep * Utils.fontHeight - 10;
		assertTrue(shows(0x8c5a78, 0, top - 48, 48, top));
		int typed = d.charPos;
		Game.frame();
		// Text types one character per frame.
		assertEquals(typed + 1, d.charPos);
		Game.press(Game.FIRE);
		// The first fire completes the page: charsPerLine × charStep characters.
		assertEquals(d.charsPerLine * d.charStep, d.charPos);
		Game.press(Game.FIRE);
		assertEquals(d.charsPerLine * d.charStep, d.lineStart);
		assertEquals(0, d.lineIndex);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertTrue(d.lineIndex > 0);
		// state is 1 while the NPC's dialog runs and 2 once it has ended.
		assertEquals(1, elder.state);
		Game.finishDialog();
		assertEquals(2, elder.state);
	}

	@Test
	public void colouredTextShowsInItsColour() throws Exception {
		Game.finishDialog();
		scene.startDialog(2);
		Game.press(Game.FIRE);
		Game.frames(2);
		int top = Screen.height - scene.dialog.charStep * Utils.fontHeight - 10;
		assertTrue(shows(0xff0000, 10, top, Screen.width, Screen.height));
	}

	@Test
	public void commandsGiveAndTakeItemsMoveActorsAndMembersJoinAndLeave() throws Exception {
		Game.finishDialog();
		talkTo(scene.stage.stages[1]);
		Game.finishDialog();
		// Entry 64 is held after the elder's dialog; indexOf gives -1 for an entry not held.
		assertEquals(64, Skill.entryTable[Skill.indexOf(64)][0]);
		assertEquals(2, GameScreen.party.length);
		assertEquals(1, GameScreen.party[1].kind);
		Stage soldier = scene.stage.stages[2];
		assertEquals(152, soldier.x);
		assertEquals(128, soldier.y);

		// the flag the elder set shows the soldier, who swaps the letter for the reply
		talkTo(soldier);
		// With the elder's flag set, touching the soldier picks dialog 6.
		assertEquals(6, GameScene.lastChoice);
		Game.finishDialog();
		assertEquals(-1, Skill.indexOf(64));
		assertTrue(Skill.indexOf(65) >= 0);
		assertEquals(2, GameScreen.explanationScript.flags[1]);
		// a second touch opens nothing: the game goes on with the reply held
		talkTo(soldier);
		Game.finishDialog();
		assertEquals(0, GameScene.mode);
		assertTrue(Skill.indexOf(65) >= 0);

		// a member who joined fights in the next battle
		Game.goTo(5, 0);
		GameScene.changeState(2);
		for (int i = 0; i < 60 && GameScreen.state != 2; i++) {
			Game.frame();
		}
		// The battle has one hero sprite for each party member.
		assertEquals(2, GameScreen.battleScene.heroSprites.length);
	}

	@Test
	public void aBranchSeesTheFlagsAndTheStoryEndsOnTheTitleMenu() throws Exception {
		Game.finishDialog();
		Stage elder = scene.stage.stages[1];
		// Flag 2 set directly, as the elder's first dialog would.
		GameScreen.missionScript.data[2] = 1;
		talkTo(elder);
		// flag 3 unset: the branch skips to its last line
		assertTrue(scene.dialog.lines[scene.dialog.lineIndex].startsWith("村长：贤者"));
		Game.finishDialog();

		GameScreen.missionScript.data[3] = 1;
		Skill.addEntry(65, 1);
		GameScreen.addMember(1, 1);
		talkTo(elder);
		// now it holds and dialog 9 follows: the reply is handed over, the member leaves, the story ends
		Dialog d = scene.dialog;
		// Fire until the page with the story's end line shows, at most 100 times.
		for (int i = 0; i < 100 && d.lines[d.lineIndex].indexOf("冒险结束") < 0; i++) {
			Game.press(Game.FIRE);
			Game.frames(2);
		}
		assertEquals(-1, Skill.indexOf(65));
		assertEquals(1, GameScreen.party.length);
		assertEquals(1, GameScreen.missionScript.getValue(18));
		// Further presses lead from the end page to the title menu.
		for (int i = 0; i < 100 && !(GameCanvas.currentScreen instanceof MenuScene); i++) {
			Game.press(Game.FIRE);
		}
		assertTrue(GameCanvas.currentScreen instanceof MenuScene);
	}

	@Test
	public void aLevelChangeAndAScriptedBattle() throws Exception {
		Game.finishDialog();
		Game.goTo(5, 0);
		scene.startDialog(11);
		Game.finishDialog();
		Game.toMap();
		assertEquals(99, GameConfig.level);
		// 14 × 16 + 8 = 232 is column 14's centre.
		assertEquals(14 * 16 + 8, scene.hero.x);

		Game.goTo(5, 0);
		scene.startDialog(10);
		Game.finishDialog();
		// Dialog 10 sets the next battle's monsters, three with 51 in the middle, and starts it.
		assertEquals(51, GameScreen.randomSeq[1]);
		assertEquals(3, GameScreen.randomSeq.length);
		for (int i = 0; i < 60 && GameScreen.state != 2; i++) {
			Game.frame();
		}
		assertEquals(2, GameScreen.state);
		assertEquals(51, GameScreen.battleScene.enemySprites[1].type);
	}
}
