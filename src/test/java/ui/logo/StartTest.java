package ui.logo;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import control.Game;
import control.GameCanvas;
import control.GameConfig;
import control.InGame;
import ui.game.GameScreen;
import ui.menu.MenuScene;

@RunWith(InGame.class)
public class StartTest {
	@Test
	public void behindTheCheckTheLogoRunsThenTheTitleMenu() throws Exception {
		Game.start();
		assertSame(Game.canvas, Game.current());
		LogoScreen logo = (LogoScreen) GameCanvas.currentScreen;
		// a tap on the bottom-right corner is the right soft key: sound stays off
		Game.tap(170, 200);
		assertFalse(GameConfig.soundEnabled);
		Game.frames(60);
		assertTrue(GameCanvas.currentScreen instanceof MenuScene);
		assertNotSame(logo, GameCanvas.currentScreen);
	}

	@Test
	public void pauseShowsThePausedScreenAndAKeyResumes() throws Exception {
		Game.newGame();
		Game.pause();
		assertFalse(GameCanvas.screenActive);
		Game.resume();
		int ticks = GameScreen.tickCount;
		Game.frames(3);
		assertEquals(ticks, GameScreen.tickCount);
		int pixel[] = new int[1];
		Game.screenImage.getRGB(pixel, 0, 1, 88, 50, 1, 1);
		assertEquals(0, pixel[0] & 0xffffff);
		Game.press(Game.FIRE);
		assertTrue(GameCanvas.screenActive);
		Game.frames(3);
		assertTrue(GameScreen.tickCount > ticks);
	}
}
