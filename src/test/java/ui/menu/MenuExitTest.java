package ui.menu;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

import control.Game;
import control.GameMIDlet;
import control.InGame;

@RunWith(InGame.class)
public class MenuExitTest {
	@Test
	public void exitEndsTheMIDlet() throws Exception {
		Game.toTitle();
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		for (int i = 0; i < 40 && MIDletBridge.getCurrentMIDlet() == GameMIDlet.instance; i++) {
			Thread.sleep(50);
		}
		assertNotSame(GameMIDlet.instance, MIDletBridge.getCurrentMIDlet());
	}
}
