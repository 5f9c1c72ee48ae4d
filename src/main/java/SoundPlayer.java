/*
 * Plays music and effects through javax.microedition.media, one prefetched Player per sound id,
 * cached in a table. Playing a sound loads it on first use, then rewinds and restarts its player.
 * Turning sound off stops every cached player, and while it is off nothing is loaded or started.
 * Any failure to load or play is swallowed, so the game runs on without that sound.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Music and effects through javax.microedition.media; a sound that cannot
// be played is skipped
public class SoundPlayer {

	private static final Hashtable players = new Hashtable();
	private static boolean enabled = true;

	// Makes the player of sound id ready (-1: none)
	public static void preload(int id) {
		// A failed load leaves no entry, so every later play of that id tries to load it again.
		if (id == -1 || !enabled || players.containsKey(new Integer(id)))
			return;
		try {
			InputStream in = ResourceLoader.openStream(id);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// Reads the whole resource into memory first, so the player is built over a byte
			// array.
			while ((n = in.read(buffer)) > 0)
				bytes.write(buffer, 0, n);
			Player player = Manager.createPlayer(new ByteArrayInputStream(bytes.toByteArray()), "audio/x-wav");
			player.prefetch();
			players.put(new Integer(id), player);
		} catch (Exception e) {
		}
	}

	// loops: -1 plays for ever
	public static void playMusic(int id, int loops) {
		play(id, loops);
	}

	public static void playEffect(int id, int loops) {
		play(id, loops);
	}

	private static void play(int id, int loops) {
		preload(id);
		Player player = (Player) players.get(new Integer(id));
		// A player loaded before sound was switched off stays in the table but is not started
		// while enabled is false.
		if (player == null || !enabled)
			return;
		try {
			// Stop and rewind first, so replaying a sound that is still running restarts it from
			// its beginning.
			player.stop();
			player.setMediaTime(0);
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
		}
	}

	public static void stop() {
		for (Enumeration e = players.elements(); e.hasMoreElements();) {
			try {
				((Player) e.nextElement()).stop();
			} catch (Exception ex) {
			}
		}
	}

	public static void setEnabled(boolean on) {
		enabled = on;
		if (!on)
			stop();
	}
}
