package app.ui;

/*
 * Stand-in for the billing SDK's callback interface, implemented by the game's MIDlet.
 */
public interface GM {
	void kjfInitApp();

	void kjfRestartApp() throws Exception;

	void kjfPauseApp() throws Exception;
}
