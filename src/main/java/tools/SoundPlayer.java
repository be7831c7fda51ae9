/*
 * Wraps one media Player loaded from a classpath resource: the constructor realizes and prefetches
 * it, sets the loop count and full volume, and play, stop and close then act on it. If creation
 * fails, player stays null and those calls do nothing.
 */
package tools;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/*
 * Класс для воспроизведения звуков.
 */
public final class SoundPlayer {
    private Player player=null;
    private int volume=100;

    public SoundPlayer(String fn, int type, int loop) {
        // type picks the content type by index: 0 for MIDI, 1 for WAV.
        String[] types = {"audio/midi", "audio/x-wav"}; 
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(fn),types[type]);
            player.realize();
            player.prefetch();
            // A loop count of -1 repeats without end, which is how restartMusic uses it.
            player.setLoopCount(loop);
            setVolume(volume);
        } catch (Exception e) { e.printStackTrace(); }
    }
    public final void play() {
        if (player == null) return;
        try {
            player.start();
        } catch (MediaException e) {e.printStackTrace();}
    }

    public final void stop() {
        if (player == null) return;
        try {
            player.stop();
        } catch (MediaException e) {e.printStackTrace();}
    }
    public final void close() {
        if (player != null) player.close();
    }
	
    private void setVolume(int vol) {
        try {
            VolumeControl control =
                    (VolumeControl)player.getControl("VolumeControl");
            control.setLevel(vol);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
