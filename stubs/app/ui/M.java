package app.ui;

import javax.microedition.midlet.MIDlet;

/*
 * Stand-in for the SMS billing / activation SDK. There is no billing service here,
 * so it always answers unpaid: the game is initialised once, and every start shows
 * the activation screen instead of the game. Only a test's own setPaid(true) changes that.
 */
public final class M {
	private static boolean paid = false;
	private static GameMidlet game = null;
	private static ActivationCanvas screen = null;

	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	static boolean isPaid() {
		return paid;
	}

	public static boolean onStartApp(MIDlet midlet, int timeout, int unused, int bgColor, int fgColor, String fontStyle,
			String cover, String message, String helpUrl, String appId, int fullscreen, boolean unused2) {
		if (game == null) {
			game = new GameMidlet(midlet);
			((GM) midlet).kjfInitApp();
		}
		if (paid) {
			return true;
		}
		if (screen == null) {
			screen = new ActivationCanvas(game);
			screen.configure(timeout, bgColor, fgColor, fontStyle, message, cover, helpUrl, fullscreen);
		}
		game.display(screen);
		return false;
	}

	public static boolean onDestroyApp() {
		return true;
	}

	public static boolean canDoNext() {
		return true;
	}
}
