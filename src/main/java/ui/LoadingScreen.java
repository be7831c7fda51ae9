/*
 * Shows a black screen while GameCanvas swaps screens through its static fields. On the first
 * update after init it releases and clears previousScreen. On each later update it calls
 * nextScreen.init(), and once that returns true it makes nextScreen the currentScreen and clears
 * it.
 */
package ui;

import control.GameCanvas;
import tools.Screen;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends Scene {
	private int frameCount = 0;
	private boolean fadeStarted = false;
	
	public LoadingScreen(GameCanvas control){
		this.control = control;
	}
	
	public final void release() {

	}

	public final boolean init() {
		// Both fields are reset so the same instance can serve each new swap, starting again with
		// the release step.
		frameCount = 0;
		fadeStarted = false;
		return true; 
	}

	public final void keyPressed(int keyCode) {

	}

	public final void keyReleased(int keyCode) {
		
	}

	public final void render(Graphics g) {
		g.setColor(0x000000);
		g.setClip(0, 0, Screen.width, Screen.height);
		g.fillRect(0, 0, Screen.width, Screen.height);

	}

	public final void update() {	
		if((frameCount = (frameCount + 1) % 11) > 10) frameCount = 10;
		// first frame releases the old screen, later frames try to initialise the next one
		if(fadeStarted == false) {
			fadeStarted = true;
			if(GameCanvas.previousScreen != null) {
				GameCanvas.previousScreen.release();
				GameCanvas.previousScreen = null;
			}
		}else if(fadeStarted == true && GameCanvas.nextScreen != null && GameCanvas.nextScreen.init()){			
				GameCanvas.currentScreen = GameCanvas.nextScreen;
				GameCanvas.nextScreen = null;			
		}
	}
}
