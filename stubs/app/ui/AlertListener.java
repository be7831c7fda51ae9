package app.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/*
 * Stand-in for the billing SDK's alert listener: hands the chosen button
 * (1 for the first, 2 for the second) back to the activation screen.
 */
public final class AlertListener implements CommandListener {
	private final GameCanvas canvas;

	public AlertListener(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public void commandAction(Command c, Displayable d) {
		canvas.onAlertDismissed((Alert) d, c.getPriority());
	}
}
