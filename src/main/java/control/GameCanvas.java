package control;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

import tools.Screen;
import tools.Utils;
import ui.LoadingScreen;
import ui.Scene;
import ui.game.GameScreen;
import ui.logo.LogoScreen;
import ui.menu.MenuScene;

/**
 * Runs its own loop thread that polls keys, updates and repaints. The scene fields are static, so
 * only one canvas can drive them.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

	public static Scene currentScreen = null;
	public static Scene nextScreen = null;
	public static Scene previousScreen = null;
	public boolean painting = false;
	public int pressedKey;
	public int releasedKey;
	public Scene defaultScreen = null;
	private Thread gameThread = null;
	private GameMIDlet midlet = null;
	public static boolean redrawRequested = false;
	public static boolean screenActive = true;
	public static boolean shown = false;
	private int frameDelay = 80;
	private boolean looping = false;

	public GameCanvas(GameMIDlet midlet) {
		this.midlet = midlet;
		defaultScreen = new LoadingScreen(this);
		defaultScreen.init();
		currentScreen = new LogoScreen(this);
		currentScreen.init();
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * While the screen is inactive, the scene's state does not advance.
	 */
	private static void tickScreen() {
		if (!screenActive) {
			return;
		}
		currentScreen.update();
	}

	/**
	 * Only the last press per frame is kept. Presses between two frames overwrite each other.
	 */
	protected final void keyPressed(int keyCode) {
		pressedKey = keyCode;
	}

	protected final void keyReleased(int keyCode) {
		releasedKey = keyCode;
	}

	private void handleKey(int keyCode) {
		// After a hide, the first key only reactivates the screen and music. The scene never
		// receives that key.
		if (!screenActive) {
			screenActive = true;
			shown = true;
			Utils.restartMusic();
			return;
		}
		currentScreen.keyPressed(mapKeyCode(keyCode));
	}

	private void handleKeyRelease(int keyCode) {
		currentScreen.keyReleased(mapKeyCode(keyCode));
	}

	/**
	 * Codes not listed map to 0. The codes 35 and 42 (pound and star) share -7 and -6 with the
	 * corner taps.
	 */
	private static int mapKeyCode(int keyCode) {
		switch (keyCode) {
		case 35:
		case -7:
			return -7;
		case 42:
		case -6:
			return -6;
		case -5:
			return -5;
		case -4:
			return -4;
		case -3:
			return -3;
		case -2:
			return -2;
		case -1:
			return -1;
		case 48:
			return 48;
		case 49:
		case 77:
			return 49;
		case 50:
		case 78:
			return 50;
		case 51:
		case 79:
			return 51;
		case 52:
		case 70:
			return 52;
		case 53:
		case 71:
			return 53;
		case 54:
		case 72:
			return 54;
		case 55:
		case 73:
			return 55;
		case 56:
		case 86:
			return 56;
		case 57:
		case 87:
			return 57;
		default:
			return 0;
		}
	}

	/**
	 * The loading screen stays current while nextScreen holds the target. An unknown id makes the
	 * target the loading screen itself.
	 */
	public final void switchScreen(int id) {
		previousScreen = currentScreen;
		currentScreen = defaultScreen;
		nextScreen = createScreen(id);
		defaultScreen.init();
	}

	private Scene createScreen(int id) {
		switch (id) {
		case 1:
			return new LogoScreen(this);

		case 3:
		case 9:
			return new MenuScene(this);

		case 4:
			return new GameScreen(this);
		}
		return defaultScreen;
	}

	protected final void showNotify() {
		if (shown) {
			return;
		}
		shown = true;
	}

	public final void hideNotify() {
		if (!shown) {
			return;
		}
		shown = false;
		screenActive = false;
		redrawRequested = true;
		Utils.stopMusic();
	}

	public final void run() {
		looping = true;

		long startTime = 0L;
		long sleepTime = 0L;
		while (looping) {
			startTime = System.currentTimeMillis();
			if (shown) {
				// Skips the frame while paint runs, so update never changes a scene mid-render.
				if (!painting) {
					if (pressedKey != 0) {
						int key = pressedKey;
						pressedKey = 0;
						handleKey(key);
					}
					if (releasedKey != 0) {
						int key = releasedKey;
						releasedKey = 0;
						handleKeyRelease(key);
					}
					tickScreen();
					repaint();
					serviceRepaints();
				}
			}
			// Pads each frame to frameDelay. A 30 ms frame sleeps 50 ms, and frames of 80 ms or
			// more never sleep.
			sleepTime = System.currentTimeMillis() - startTime;
			if (sleepTime < frameDelay) {
				try {
					Thread.sleep(frameDelay - sleepTime);
				} catch (Exception e) {
				}
			}
		}
	}

	public final void exit() {
		looping = false;
		midlet.notifyDestroyed();
	}

	public final void paint(Graphics g) {
		painting = true;
		if (!screenActive) {
			g.setClip(0, 0, Screen.width, Screen.height);
			g.setColor(0);
			g.fillRect(0, 0, Screen.width, Screen.height);
			g.setColor(0xffffff);
			g.drawString("portal.example", Screen.centerX, Screen.centerY, Graphics.TOP | Graphics.HCENTER);
		} else {
			g.setClip(0, 0, Screen.width, Screen.height);
			currentScreen.render(g);
			// Resets the clip in case the scene narrowed it.
			g.setClip(0, 0, Screen.width, Screen.height);
		}
		painting = false;
	}

	protected final void pointerPressed(int x, int y) {
		// Bottom corners 50 px wide and 60 px tall act as keys. Touch sends no release.
		if (x < 50 && y > Screen.height - 60) {
			pressedKey = -6;
		} else if (x > Screen.width - 50 && y > Screen.height - 60) {
			pressedKey = -7;
		}
	}
}
