/*
 * Contract for a screen: init reports readiness, then update, render and key handlers run until
 * release.
 */
package ui;

import control.GameCanvas;

import javax.microedition.lcdui.Graphics;

public abstract class Scene {

	public GameCanvas control = null;

	public abstract boolean init();

	public abstract void update();

	public abstract void render(Graphics g);

	public abstract void keyPressed(int keyCode);

	public abstract void keyReleased(int keyCode);

	public abstract void release();
	
}
