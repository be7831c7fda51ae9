package control;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.M;
import ui.game.GameScreen;
import ui.game.scene.GameScene;
import ui.menu.MenuScene;

/*
 * Test helper, run inside the MIDlet class loader: starts the game behind the billing check
 * and steps its frames the way GameCanvas.run does, on the test's own thread.
 */
public final class Game {
	/**
	 * Game-key codes are negative and go to keyPressed unchanged; digit keys use their character
	 * code, as 48 for '0'.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	public static GameCanvas canvas = null;
	/**
	 * The 176×208 image frames paint into, so tests can read pixels back with getRGB.
	 */
	public static Image screenImage = Image.createImage(176, 208);
	public static Graphics screen = screenImage.getGraphics();
	private static Method handleKey, handleKeyRelease, tickScreen;

	// what the phone shows: at start the billing stand-in's activation screen
	public static Displayable current() {
		return Display.getDisplay(GameMIDlet.instance).getCurrent();
	}

	public static void start() throws Exception {
		// Runs once per JVM; later calls return at once, so each test's state comes from newGame,
		// not a restart.
		if (canvas != null) {
			return;
		}
		// Paid must be set before the confirm command, or activation fails and the canvas never
		// shows.
		M.setPaid(true);
		Displayable activation = current();
		((javax.microedition.lcdui.CommandListener) activation).commandAction(new Command("\u786e\u5b9a", Command.SCREEN, 3), activation);
		// Waits up to 10 s (200 × 50 ms) for the game canvas to be shown.
		for (int i = 0; i < 200 && !GameCanvas.shown; i++) {
			Thread.sleep(50);
		}
		canvas = (GameCanvas) field(GameMIDlet.class, GameMIDlet.instance, "canvas");
		// Ends the canvas's own loop and joins its thread, so only frame steps the game and no
		// second thread touches its state.
		Field looping = GameCanvas.class.getDeclaredField("looping");
		looping.setAccessible(true);
		looping.setBoolean(canvas, false);
		((Thread) field(GameCanvas.class, canvas, "gameThread")).join();
		handleKey = method("handleKey");
		handleKeyRelease = method("handleKeyRelease");
		tickScreen = method("tickScreen");
	}

	private static Method method(String name) throws Exception {
		// tickScreen takes no arguments and is invoked with a null target, so it is static; the
		// key handlers take the key as an int.
		Method m = name.equals("tickScreen") ? GameCanvas.class.getDeclaredMethod(name) : GameCanvas.class.getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		return m;
	}

	// the phone pauses the MIDlet, then shows its canvas again
	public static void pause() {
		GameMIDlet.instance.pauseApp();
	}

	public static void resume() throws Exception {
		canvas.showNotify();
	}

	public static Object field(Class<?> type, Object o, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	// one pass of GameCanvas.run: keys, update, paint
	public static void frame() throws Exception {
		// Does nothing while the canvas is hidden, so a pressed key stays queued until it shows;
		// press depends on this.
		if (!GameCanvas.shown) {
			return;
		}
		// Each key is cleared before its handler runs, so a key the handler queues again survives
		// to the next frame.
		if (canvas.pressedKey != 0) {
			int key = canvas.pressedKey;
			canvas.pressedKey = 0;
			handleKey.invoke(canvas, new Object[] {new Integer(key)});
		}
		if (canvas.releasedKey != 0) {
			int key = canvas.releasedKey;
			canvas.releasedKey = 0;
			handleKeyRelease.invoke(canvas, new Object[] {new Integer(key)});
		}
		tickScreen.invoke(null, new Object[0]);
		canvas.paint(screen);
	}

	public static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	// the emulator shows and hides the canvas on its own thread: a key waits until the canvas is shown
	public static void press(int key) throws Exception {
		canvas.keyPressed(key);
		frame();
		// Up to 100 more frames, 10 ms apart, until the queued key has been taken.
		for (int i = 0; i < 100 && canvas.pressedKey != 0; i++) {
			Thread.sleep(10);
			frame();
		}
	}

	public static void release(int key) throws Exception {
		canvas.keyReleased(key);
		frame();
	}

	public static void tap(int x, int y) throws Exception {
		canvas.pointerPressed(x, y);
		frame();
	}

	// holds a direction for a number of frames, then lets go
	public static void walk(int key, int steps) throws Exception {
		press(key);
		// press already ran one frame, so the key is held for steps frames in all; steps 1 means
		// press then release.
		frames(steps - 1);
		release(key);
	}

	// until the map (GameScreen state 1) shows with no transition running
	public static void toMap() throws Exception {
		for (int i = 0; i < 400 && !(GameCanvas.currentScreen instanceof GameScreen && GameScreen.state == 1); i++) {
			frame();
		}
		// Two frames past state 1, so the map has been updated and painted at least once.
		frames(2);
	}

	public static void toTitle() throws Exception {
		start();
		canvas.switchScreen(3);
		// Up to 100 frames for the title menu to become current.
		for (int i = 0; i < 100 && !(GameCanvas.currentScreen instanceof MenuScene); i++) {
			frame();
		}
	}

	// from anywhere to the title menu, then a new game on the map of level 99
	public static void newGame() throws Exception {
		toTitle();
		press(FIRE);
		toMap();
	}

	// the way an exit tile leaves for another level and entry
	public static void goTo(int level, int entry) throws Exception {
		GameConfig.level = level;
		GameConfig.entryPoint = entry;
		// Level and entry must be set before changeState(1); toMap then waits out the load.
		GameScene.changeState(1);
		toMap();
	}

	// presses fire until the running dialog has ended
	public static void finishDialog() throws Exception {
		// Mode 1 is a running dialog; each press gets three frames, for at most 200 presses.
		for (int i = 0; i < 200 && GameScene.mode == 1; i++) {
			press(FIRE);
			frames(3);
		}
	}
}
