package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/*
 * Stand-in for the Nokia UI API's FullCanvas (not served by any registry):
 * a Canvas that takes the whole screen.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
