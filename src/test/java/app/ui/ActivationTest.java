package app.ui;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

import control.Game;
import control.GameMIDlet;
import control.InGame;

// The billing stand-in answers unpaid: a plain start stops at the activation screen
@RunWith(InGame.class)
public class ActivationTest {
	@Test
	public void startShowsTheActivationScreenThatFailsThenExitEndsTheMIDlet() throws Exception {
		GameCanvas screen = (GameCanvas) Game.current();
		assertTrue(screen instanceof ActivationCanvas);
		assertTrue(screen.message.startsWith("感谢您支持正版大作英雄之王者归来"));
		assertNotNull(Game.field(GameCanvas.class, screen, "logo"));

		// The billing check answers unpaid here, so confirming goes through processing into
		// failure.
		screen.commandAction(new Command("确定", Command.SCREEN, 3), screen);
		assertEquals("处理中，请稍后", screen.message);
		// The answer comes after commandAction returns; waits up to 3 s (60 × 50 ms) for state to
		// come back to 0.
		for (int i = 0; i < 60 && screen.state != 0; i++) {
			Thread.sleep(50);
		}
		assertTrue(screen.message.startsWith("激活失败"));
		assertSame(screen, Game.current());
		// After the failure the game canvas has still not been shown.
		assertFalse(control.GameCanvas.shown);

		screen.commandAction(new Command("退出", Command.EXIT, 2), screen);
		for (int i = 0; i < 40 && !(Game.current() instanceof Alert); i++) {
			Thread.sleep(50);
		}
		Alert alert = (Alert) Game.current();
		assertEquals("是否下载更多免费精彩游戏？", alert.getString());
		// Cancel on the download question ends the MIDlet; the emulator then reports another
		// current MIDlet, waited for up to 2 s.
		new AlertListener(screen).commandAction(new Command("取消", Command.CANCEL, 2), alert);
		for (int i = 0; i < 40 && MIDletBridge.getCurrentMIDlet() == GameMIDlet.instance; i++) {
			Thread.sleep(50);
		}
		assertNotSame(GameMIDlet.instance, MIDletBridge.getCurrentMIDlet());
	}
}
