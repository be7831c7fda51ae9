package control;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.ui.GM;
import app.ui.M;
import kjf.mc.MM;
import tools.Screen;

public class GameMIDlet extends MIDlet implements GM
{
	private GameCanvas	canvas;
	private Display		display;
	public static GameMIDlet  instance = null;

	protected void startApp()
	{
		MM.init();
		
		// When this returns false, the canvas is not made current and the start ends here.
		if(!M.onStartApp(this , 0 , 0 , 0 , 0xffffff , "BOLD" , "/hero.png" , "感谢您支持正版大作英雄之王者归来,请联网激活正式版享受游戏乐趣,资费9元." , "http://games.example/cindex.wml?from=overgame" , "APP_ID_PLACEHOLDER" , 0 , false))
			return ;

		display.setCurrent( canvas );

		// The guard keeps showNotify from repeating on a second start.
		if( GameCanvas.shown )
			return;

		canvas.showNotify();
		GameCanvas.shown = true;
	}

	protected void destroyApp( boolean b )
	{
		if(!M.onDestroyApp())
			return ;
	}

	protected void pauseApp()
	{
		if(!M.canDoNext())
			return ;

		if( !GameCanvas.shown )
			return;

		canvas.hideNotify();
		GameCanvas.shown = false;
		// The first key after resume then only reactivates the screen.
		GameCanvas.screenActive = false;
	}

	public static void openUrl( String str )
	{
		try
		{
			// Exceptions, including a null instance before kjfInitApp, are only printed.
			instance.platformRequest( str );
		}
		catch( Exception ex )
		{
	         ex.printStackTrace();
		}
	}

	public static void loadGameInfo()
	{
		InputStream stream=new Object().getClass().getResourceAsStream("/scnb.png");
		DataInputStream inputStream=new DataInputStream(stream);
		try
		{
			inputStream.skip(20L);
			// The first three characters are the width, and the height starts at index 4.
			// "240x320" gives 240 and 320. Bad digits throw NumberFormatException, which this
			// method does not catch.
			String resolution = inputStream.readUTF();

			Screen.width = Integer.parseInt( resolution.substring( 0 , 3 ) );
			Screen.height = Integer.parseInt( resolution.substring( 4, resolution.length() ) );
			Screen.centerX = Screen.width >> 1;
			Screen.centerY = Screen.height >> 1;

			// Widths that are not a multiple of 16 get one more column.
			if(Screen.width % 16 == 0)
			{
				Screen.tileColumns = 1 + ( Screen.width >> Screen.shift );
			}
			else
			{
				Screen.tileColumns = 2 + ( Screen.width >> Screen.shift );
			}

			if(Screen.height % 16 == 0)
			{
				Screen.tileRows = 1 + ( Screen.height >> Screen.shift );
			}
			else
			{
				Screen.tileRows = 2 + ( Screen.height >> Screen.shift );
			}

			inputStream.readUTF();
			String version = inputStream.readUTF();
			GameConfig.version = version.substring( 0 , 1 );
			GameConfig.version += ".";
			GameConfig.version += version.substring( 1 , 2 );
			version.substring( 2 , 3 ).equals( "1" );
			version.substring( 3 , version.length() );
			inputStream.readInt();
			GameConfig.version = "2.0";
		}
		catch(IOException e1)
		{
	         e1.printStackTrace();
		}
		finally
		{
			try
			{
				inputStream.close();
			}
			catch(IOException e2)
			{
	            e2.printStackTrace();
			}
	     }
	}
	
	public void kjfRestartApp() 
			throws Exception
	{
		startApp();
	}

	
	public void kjfPauseApp() 
			throws Exception
	{
		pauseApp();
	}

	
	public void kjfInitApp() 
	{
		canvas = null;
		display = null;
		// Screen sizes are loaded before the canvas and its scenes are built.
		loadGameInfo();
		canvas = new GameCanvas(this);
		display = Display.getDisplay(this);
		instance = this;
	}
}
