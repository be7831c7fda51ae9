package ui.logo;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import control.Game;
import control.InGame;
import control.GameCanvas;
import ui.menu.MenuScene;

@RunWith(InGame.class)
public class StartTest {
	@Test
	public void logoThenTitleMenu() throws Exception {
		Game.start();
		assertTrue(GameCanvas.currentScreen instanceof LogoScreen);
		Game.press(Game.RIGHT_SOFT);
		Game.frames(60);
		assertTrue(GameCanvas.currentScreen instanceof MenuScene);
	}
}
