/*
 * Plays the game's sounds through MMAPI, one at a time: sound files[i] + ".wav" is sound i.
 * soundOn and vibraOn are the options the player toggles and the game saves.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class SoundManager {

	public static boolean soundOn = true;
	public static boolean vibraOn = true;

	private Player[] players;
	private Player current;

	public SoundManager(MIDlet midlet, Canvas canvas, String[] files) throws Exception {
		players = new Player[files.length];
		for (int i = 0; i < files.length; i++) {
			InputStream is = getClass().getResourceAsStream(files[i] + ".wav");
			players[i] = Manager.createPlayer(is, "audio/x-wav");
			players[i].realize();
		}
	}

	// "MIN_PRIORITY", "NORM_PRIORITY" or "MAX_PRIORITY": the priority of the thread that plays
	public final void setPriority(String priority) {
		int p = Thread.NORM_PRIORITY;
		if ("MIN_PRIORITY".equals(priority)) {
			p = Thread.MIN_PRIORITY;
		} else if ("MAX_PRIORITY".equals(priority)) {
			p = Thread.MAX_PRIORITY;
		}
		Thread.currentThread().setPriority(p);
	}

	// repeats is the number of times to play, -1 for ever
	public final void play(int id, int repeats) throws Exception {
		if (!soundOn) {
			return;
		}
		stop();
		current = players[id];
		current.setLoopCount(repeats);
		current.setMediaTime(0);
		current.start();
	}

	public final void stop() throws Exception {
		if (current != null) {
			current.stop();
			current = null;
		}
	}

	public static final void vibrate(int ms) {
		if (vibraOn && DanD.display != null) {
			DanD.display.vibrate(ms);
		}
	}
}
