package kjf.mc;

/*
 * Plain stand-in for the app-store SDK's start hook: there is no store here, so it does nothing.
 */
public final class MM {
	public static void init() {
	}
}
