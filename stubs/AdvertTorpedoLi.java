import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/*
 * Plain stand-in for the ad SDK's start screen: it never has an advert to show,
 * so ExtendTorpedoMidlet goes straight on to the game.
 */
public class AdvertTorpedoLi extends Canvas {
	public static AdvertTorpedoLi Instance(MIDlet midlet) {
		return new AdvertTorpedoLi();
	}

	public boolean isStartScreen() {
		return false;
	}

	protected void paint(Graphics g) {
	}
}
