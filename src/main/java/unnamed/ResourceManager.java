/*
 * Loads numbered resource files from the JAR and manages ten MIDI players for music. The
 * constructor reads /restable.res, a count followed by that many int offsets, so a resource's
 * length is the difference between consecutive offsets; openResource and readResource need this
 * table and instance to be set. initPlayers creates and realises players for resources 0x1d to
 * 0x26, and playTrack, setMuted and the stop methods coordinate them: without mixing support only
 * one track plays, and a higher id may replace a lower one. Length-prefixed readers and writers
 * for string, short and int arrays complete the class.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class ResourceManager {

	public static ResourceManager instance;

	public static MIDlet midlet;

	public static StargateGame game;

	public static Display display;

	private static int[] resourceOffsets;

	public static boolean soundEnabled = true;

	private static boolean ready = true;

	private static boolean muted;

	private static Player[] players;

	/**
	 * Track id saved by setMuted when it mutes, or -1 when none is saved; unmuting restarts it.
	 */
	private static int suspendedTrack = -1;

	/**
	 * True only when the supports.mixing system property is exactly "true"; it decides whether
	 * several tracks may play at once.
	 */
	private static boolean mixing = false;

	public static int resourceLength;

	/**
	 * Resources 0x1d..0x26 are ten MIDI tracks kept in slots 0..9. Any failure ends creation and
	 * leaves later slots null, which the players' users skip.
	 */
	public static void initPlayers() {
		System.gc();
		String mixProp = System.getProperty("supports.mixing");
		if (null != mixProp) {
			mixing = mixProp.equals("true");
		}
		if (null == players) {
			players = new Player[10];
			try {
				for (int i = 0x1d; i <= 0x26; ++i) {
					ByteArrayInputStream stream = new ByteArrayInputStream(readResource(i));
					Player player = Manager.createPlayer(stream, "audio/midi");
					players[i - 0x1d] = player;
					player.realize();
					VolumeControl vc = (VolumeControl)player.getControl("javax.microedition.media.control.VolumeControl");
					if (null != vc) {
						vc.setLevel(100);
					}
				}
			}
			catch (Exception ex) {
			}
			// With true nothing is stopped, so the newly realised players stay as they are.
			stopPlayers(true);
		}
	}

	public static void stopPlayers(boolean skipDeallocate) {
		try {
			for (int i = 0x1d; i <= 0x26; ++i) {
				Player player = players[i - 0x1d];
				// Players are stopped and released only when skipDeallocate is false;
				// setSoundEnabled passes the new enabled value, so disabling sound stops them.
				if (!skipDeallocate && null != player) {
					player.stop();
					if (player.getState() == Player.PREFETCHED) {
						player.deallocate();
					}
				}
			}
		}
		catch (MediaException m) {
		}
	}

	public static void playTrack(int id) {
		if (!(muted || !isSoundEnabled())) {
			if (id < 0x1d || id > 0x26) {
				return;
			}
			if (!mixing) {
				// Without mixing, a request is dropped if the same or a higher-numbered track is
				// playing; for example, with 0x20 playing, 0x1e is ignored and 0x22 goes ahead.
				if (id <= findPlayingTrack()) {
					return;
				}
			}
			try {
				Player player = players[id - 0x1d];
				// A null slot throws here and is caught below; either way nothing plays.
				if (player.getState() < Player.REALIZED) {
					return;
				}
				if (!mixing) {
					// Every other player is stopped and released first, so only this track sounds.
					for (int i = 0; i < players.length; ++i) {
						Player other = players[i];
						if (other != player && null != other) {
							other.stop();
							if (other.getState() == Player.PREFETCHED) {
								other.deallocate();
							}
						}
					}
				}
				// A loop count of 1 plays the track once.
				player.setLoopCount(1);
				player.start();
			}
			catch (Throwable t) {
			}
		}
	}

	public static void stopAllPlayers() {
		try {
			for (int i = 0; i < players.length; ++i) {
				Player player = players[i];
				if (null == player) {
					continue;
				}
				player.stop();
				if (player.getState() == Player.PREFETCHED) {
					player.deallocate();
				}
			}
		}
		catch (MediaException m) {
		}
	}

	public static void setMuted(boolean newMuted) {
		if (muted == newMuted) {
			return;
		}
		muted = newMuted;
		if (muted) {
			if (-1 == suspendedTrack) {
				suspendedTrack = findPlayingTrack();
				stopAllPlayers();
			}
		}
		else if (-1 != suspendedTrack) {
			playTrack(suspendedTrack);
			suspendedTrack = -1;
		}
	}

	private static int findPlayingTrack() {
		// Scans from the highest slot down, so the highest playing id wins.
		for (int i = players.length - 1; i >= 0; --i) {
			if (null != players[i] && players[i].getState() == Player.STARTED) {
				return 0x1d + i;
			}
		}
		return -1;
	}

	public static boolean isTrackPlaying(int id) {
		// The id must lie in 0x1d..0x26, or the array index fails.
		Player player = players[id - 0x1d];
		if (null != player && player.getState() == Player.STARTED) {
			return true;
		}
		return false;
	}

	public ResourceManager(MIDlet midlet) {
		instance = this;
		ResourceManager.midlet = midlet;
		try {
			Thread.sleep(1000);
		}
		catch (Throwable t) {
		}
		System.gc();
		// The table is read once per process and later instances reuse it; a missing /restable.res
		// leaves it null.
		if (null == resourceOffsets) {
			try {
				InputStream stream = instance.getClass().getResourceAsStream("/restable.res");
				if (null == stream) {
					return;
				}
				DataInputStream in = new DataInputStream(stream);
				// The count is an unsigned short, followed by one int offset per entry.
				resourceOffsets = new int[in.readUnsignedShort()];
				for (int i = 0; i < resourceOffsets.length; ++i) {
					resourceOffsets[i] = in.readInt();
				}
				stream.close();
			}
			catch (Exception e) {
			}
		}
	}

	public static InputStream openResource(int id) {
		InputStream in = instance.getClass().getResourceAsStream("/" + id + ".res");
		// The length of id is offsets[id + 1] - offsets[id]; for example, offsets 100 and 340 give
		// 240 bytes, so id must be below the table size minus one. The length is left in
		// resourceLength for the caller.
		resourceLength = resourceOffsets[id + 1] - resourceOffsets[id];
		return in;
	}

	/**
	 * Returns null if the read fails, including when the stream is shorter than the table's
	 * length.
	 */
	private static byte[] readResource(int id) {
		DataInputStream in = new DataInputStream(openResource(id));
		byte data[];
		try {
			data = new byte[resourceLength];
			in.readFully(data);
			in.close();
		}
		catch (Exception e) {
			data = null;
		}
		return data;
	}

	public static void release() {
		game.shutdown();
		game.dispose();
		// Clearing the table lets the next constructor load it again.
		resourceOffsets = null;
	}

	public static Image loadImage(int id) {
		try {
			return Image.createImage("/" + id + ".res");
		}
		catch (Exception ex) {
			return null;
		}
	}

	public static void markLoaded() {
		ready = true;
	}

	public static boolean isLoaded() {
		return ready;
	}

	public static void setSoundEnabled(boolean enabled) {
		// Disabling sound passes false, which stops and releases every player; enabling passes
		// true, which stops nothing.
		stopPlayers(enabled);
		soundEnabled = enabled;
	}

	public static boolean isSoundEnabled() {
		return soundEnabled;
	}

	public static void toggleSound() {
		setSoundEnabled(!isSoundEnabled());
	}

	public static boolean isSupported() {
		return true;
	}

	/**
	 * Each reader takes a signed short count, then that many items; a negative count throws
	 * NegativeArraySizeException.
	 */
	public static String[] readStrings(DataInputStream in) throws IOException {
		String set[] = new String[in.readShort()];
		for (int i = 0; i < set.length; ++i) {
			set[i] = in.readUTF();
		}
		return set;
	}

	/**
	 * Writes the same layout that readStrings expects.
	 */
	public static void writeStrings(DataOutputStream out, String set[]) throws IOException {
		out.writeShort(set.length);
		for (int i = 0; i < set.length; ++i) {
			out.writeUTF(set[i]);
		}
	}

	private static short[] readShortArray(DataInputStream in) throws IOException {
		short set[] = new short[in.readShort()];
		for (int i = 0; i < set.length; ++i) {
			set[i] = in.readShort();
		}
		return set;
	}

	/**
	 * Each nesting level repeats the count-prefixed layout, so a cube is a count of matrices, each
	 * a count of arrays.
	 */
	private static short[][] readShortMatrix(DataInputStream in) throws IOException {
		short set[][] = new short[in.readShort()][];
		for (int i = 0; i < set.length; ++i) {
			set[i] = readShortArray(in);
		}
		return set;
	}

	public static short[][][] readShortCube(DataInputStream in) throws IOException {
		short set[][][] = new short[in.readShort()][][];
		for (int i = 0; i < set.length; ++i) {
			set[i] = readShortMatrix(in);
		}
		return set;
	}

	public static int[] readIntArray(DataInputStream in) throws IOException {
		int set[] = new int[in.readShort()];
		for (int i = 0; i < set.length; ++i) {
			set[i] = in.readInt();
		}
		return set;
	}

	/**
	 * Writes the same layout that readIntArray expects.
	 */
	public static void writeIntArray(DataOutputStream out, int set[]) throws IOException {
		out.writeShort(set.length);
		for (int i = 0; i < set.length; ++i) {
			out.writeInt(set[i]);
		}
	}

	public static int[][] readIntMatrix(DataInputStream in) throws IOException {
		int set[][] = new int[in.readShort()][];
		for (int i = 0; i < set.length; ++i) {
			set[i] = readIntArray(in);
		}
		return set;
	}

	public static void writeIntMatrix(DataOutputStream out, int set[][]) throws IOException {
		out.writeShort(set.length);
		for (int i = 0; i < set.length; ++i) {
			writeIntArray(out, set[i]);
		}
	}

	public static long now() {
		return System.currentTimeMillis();
	}

}
