/*
 * Shows the opening sequence: a black screen asking whether to turn on sound effects, then a timed
 * run of logo pictures, then a hand-over to screen 3. The state counter drives it. keyPressed
 * moves it from 0 to 1, update adds one per tick after that, and render picks what to draw from
 * its range. init must run before render because render draws the images init loads, and release
 * drops them afterwards.
 */
package ui.logo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameCanvas;
import control.GameConfig;
import tools.Screen;
import tools.SoundPlayer;
import tools.Utils;

import ui.Scene;

public final class LogoScreen extends Scene
{
	/**
	 * 0 waits for the sound choice. 1 to 9, 10, 11 to 19 and 20 to 49 are drawing phases, and 50
	 * or more leaves the screen.
	 */
	private int state;
    
	private Image gameLogo;
	/**
	 * Each image keeps the bytes it was decoded from beside it, and release clears both.
	 */
	private byte[] gameLogoBytes;
	
	private Image bandImage;
	private byte[] bandBytes;

	private Image edgeImage;
	private byte[] edgeBytes;
	private Image[] logoImages;
	private byte[][] logoBytes;
	private Image tileImage;
	private byte[] tileBytes;
	private Image startupImage;
	private byte[] startupBytes;
	private Image[] animFrames;
	private byte[][] animBytes;

	public LogoScreen(GameCanvas control)
	{
		state = 0;

		gameLogo = null;
		gameLogoBytes = null;
	
		bandImage = null;
		bandBytes = null;

		edgeImage = null;
		edgeBytes = null;
	        logoImages = null;
		logoBytes = null;
		tileImage = null;
		tileBytes = null;
		startupImage = null;
		startupBytes = null;
		animFrames = null;
		animBytes = null;

		this.control = control;
	}

	public final boolean init()
	{
        // Loads every image that any phase draws, up front, then reports success unconditionally.
        gameLogoBytes = Utils.readResource("/logo/game.png");
		gameLogo = Utils.createImage(gameLogoBytes);
		bandBytes = Utils.readResource("/logo/kuangshuxing.png");
		bandImage = Utils.createImage(bandBytes);
		edgeBytes = Utils.readResource("/logo/yn.png");
		edgeImage = Utils.createImage(edgeBytes);
		logoImages = new Image[5];
		logoBytes = new byte[5][];
		for(int i = 0; i < 5; i++)
		{
			logoBytes[i] = Utils.readResource("/logo/logo" + i + ".png");
			logoImages[i] = Utils.createImage(logoBytes[i]);			
		}
		tileBytes = Utils.readResource("/logo/gang.png");
		tileImage = Utils.createImage(tileBytes);
		
		animFrames = new Image[2];
		animBytes = new byte[2][];
		for(int i = 0; i < 2; i++)
		{
			animBytes[i] = Utils.readResource("/logo/logodong" + i + ".png");
			animFrames[i] = Utils.createImage(animBytes[i]);			
		}		
		startupBytes = Utils.readResource("/logo/logoqidong.png");
		startupImage = Utils.createImage(startupBytes);


        return true;
	}

	public final void render(Graphics g)
	{
		// Clears to black every frame, so each phase draws on an empty screen.
		g.setColor(0x000000);
        g.fillRect(0, 0, Screen.width, Screen.height);

		if(state == 0)
		{
			// Clips to a 21 by 22 corner so only that part of the edge image shows, first
			// bottom-left, then bottom-right. The clip is reset to the whole screen before the
			// tiles.
			g.setClip(0, Screen.height - 22, 21, 22);
			g.drawImage(edgeImage, 0, Screen.height, Graphics.BOTTOM | Graphics.LEFT);	
			g.setClip(Screen.width - 21, Screen.height - 22, 21, 22);
			g.drawImage(edgeImage, Screen.width, Screen.height, Graphics.BOTTOM | Graphics.RIGHT);
			g.setClip(0, 0, Screen.width, Screen.height);

			// Repeats the tile every 8 pixels along a row 40 pixels above the bottom, starting at
			// x 0 and covering the full width.
			for(int i = 0; i < Screen.width; i += 8)
			{
				g.drawImage(tileImage, i, Screen.height - 40, 0);
			}

			// Shifts the origin so a 176 by 200 layout sits centered; shift binds looser than
			// minus, so a 240 by 320 screen gives an offset of (32, 60). The matching negative
			// translate restores the origin.
			g.translate(Screen.width - 176 >> 1, Screen.height - 200 >> 1);
			g.drawImage(this.gameLogo, 88, 30, Graphics.TOP | Graphics.HCENTER);
			g.translate(-(Screen.width - 176 >> 1), -(Screen.height - 200 >> 1));
			g.setColor(0xffffff);			
			g.drawString("是否开启音效", Screen.centerX, Screen.height - 45, Graphics.BOTTOM | Graphics.HCENTER);
		}
		else if(state < 10)
		{
			g.translate(Screen.width - 176 >> 1, Screen.height - 200 >> 1);
			for(int i = 0; i < 3; i++)
				g.drawImage(bandImage, 10 + i * 52, 40, 0);
			g.drawImage(logoImages[0], 10, 60, 0);				
			g.drawImage(logoImages[3], 62, 65, 0);	
			g.drawImage(logoImages[4], 114, 65, 0);					
			g.translate(-(Screen.width - 176 >> 1), -(Screen.height- 200 >> 1));							
				
		}
		else if(state == 10)
		{
			g.translate(Screen.width - 176 >> 1, Screen.height - 200 >> 1);
			for(int i = 0; i < 3; i++)
				g.drawImage(bandImage, 10 + i * 52, 40, 0);
			
			for(int i = 0; i < 3; i++)
				g.drawImage(startupImage, 10 + i * 52, 40, 0);	
				
			g.translate(-(Screen.width - 176 >> 1), -(Screen.height- 200 >> 1));							
		}
		else if(state < 20)
		{
			g.translate(Screen.width - 176 >> 1, Screen.height - 200 >> 1);
			for(int i = 0; i < 3; i++)
				g.drawImage(bandImage, 10 + i * 52, 40, 0);
			
			// Frames alternate each tick: odd states draw frame 1, even states frame 0.
			for(int i = 0; i < 3; i++)
				g.drawImage(animFrames[state % 2], 10 + i * 52, 60, 0);	
				
			g.translate(-(Screen.width - 176 >> 1), -(Screen.height- 200 >> 1));														
		}	
		else if(state < 50)
		{
			g.translate(Screen.width - 176 >> 1, Screen.height - 200 >> 1);
			for(int i = 0; i < 3; i++)
				g.drawImage(bandImage, 10 + i * 52, 40, 0);
			g.drawImage(logoImages[1], 10, 60, 0);				
			g.drawImage(logoImages[0], 62, 60, 0);	
			g.drawImage(logoImages[2], 114, 60, 0);					
			g.translate(-(Screen.width - 176 >> 1), -(Screen.height- 200 >> 1));			
		}	
		else
		{
			// From state 50 on, render hands over to screen 3 instead of drawing.
			control.switchScreen(3);
		}
	}

	public final void update()
	{
		// State 0 holds until a key chooses sound, so the timed phases start only after that
		// choice.
		if(state != 0)
			state++;
	}

	public final void keyPressed(int code)
	{
		if(state == 0)
		{
			// Key -7 turns sound off, and key -6 turns it on and starts the music. Both then start
			// the timed phases, and any other key is ignored.
			switch(code)
			{
			case -7://yin xiao guan
				GameConfig.soundEnabled = false;
				state = 1;
				break;
			case -6:
				GameConfig.soundEnabled = true; // yin xiao kai
				GameConfig.musicPath = "/111.mid";
				GameConfig.music = new SoundPlayer(GameConfig.musicPath, 0, 1);
                GameConfig.music.play();
				state = 1;
				break;
			}			
		}
	}

	public final void keyReleased(int code){}	

	public final void release()
	{
		gameLogo = null;	
		gameLogoBytes = null;

		bandImage = null;        
		bandBytes = null;
		
		edgeImage = null;
		edgeBytes = null;
		logoImages = null;
		logoBytes = null;
		tileImage = null;		
		tileBytes = null;
		startupImage = null;
		startupBytes = null;
		animFrames = null;
		animBytes = null;


		// Requests a collection so the dropped images and byte arrays can be reclaimed.
		System.gc();
	}
}
