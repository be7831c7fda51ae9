import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.junit.runner.RunWith;

import control.Game;
import control.GameMIDlet;
import control.InGame;

// The ad SDK's start screen in front of the game: ExtendTorpedoMidlet starts the game when the advert ends
@RunWith(InGame.class)
public class AdvertTest {
	/**
	 * The overridden isStartScreen makes this advert answer true, as the ad screen shown at start
	 * does.
	 */
	@Test
	public void anAdvertPausedAndResumedAtStartStillEndsInTheGamesStart() throws Exception {
		final ExtendTorpedoMidlet midlet = (ExtendTorpedoMidlet) GameMIDlet.instance;
		// behind the billing check the game's start is the activation screen
		Displayable start = Game.current();
		final AdvertTorpedoLi advert = new AdvertTorpedoLi() {
			public boolean isStartScreen() {
				return true;
			}
		};
		midlet.advSlip = advert;
		Display display = Display.getDisplay(midlet);
		display.setCurrent(advert);
		// Waits up to 2 s (40 × 50 ms), since setCurrent may take effect later than the call.
		for (int i = 0; i < 40 && Game.current() != advert; i++) {
			Thread.sleep(50);
		}
		// the phone pauses and resumes the MIDlet while the advert shows
		midlet.pauseApp();
		midlet.startApp();
		// the advert ends on the display's own thread, as its keys and timers do
		display.callSerially(new Runnable() {
			public void run() {
				midlet.startOriginApp();
			}
		});
		// startOriginApp runs later on the display thread, so the switch back to start is waited
		// for up to 3 s (60 × 50 ms).
		for (int i = 0; i < 60 && Game.current() != start; i++) {
			Thread.sleep(50);
		}
		assertSame(start, Game.current());
	}
}
