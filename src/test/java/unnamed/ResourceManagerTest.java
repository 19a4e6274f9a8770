/*
 * Checks the binary readers and object definitions against streams that the tests write
 * themselves. A test writes values through out into a byte buffer, reads them back with written(),
 * and where it ends with read() returning -1, no written byte was left over. The music tests run
 * against the started host. One of them reaches the private players array by reflection and
 * restores it in finally, because the array stays in use after the test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The data readers and writers, the object types, and the music.
 */
public class ResourceManagerTest {

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bytes);

	/**
	 * Each call wraps a snapshot of what has been written so far, so it must come after the last
	 * write.
	 */
	private DataInputStream written() {
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void stringsAndIntMatricesReadBackAsWritten() throws IOException {
		// An empty string and a non-ASCII character cover both edges of the string encoding; the
		// matrix has an empty row and Integer.MAX_VALUE.
		String[] strings = {"", "Stargate \u00e9"};
		int[][] matrix = {{1, -2}, {}, {Integer.MAX_VALUE}};
		ResourceManager.writeStrings(out, strings);
		ResourceManager.writeIntMatrix(out, matrix);
		DataInputStream in = written();
		assertArrayEquals(strings, ResourceManager.readStrings(in));
		int[][] read = ResourceManager.readIntMatrix(in);
		assertEquals(3, read.length);
		for (int i = 0; i < 3; ++i) {
			assertArrayEquals(matrix[i], read[i]);
		}
		// -1 shows the readers used up exactly the bytes that were written.
		assertEquals(-1, in.read());
	}

	@Test
	public void aShortCubeIsCountedAtEveryLevel() throws IOException {
		// Read as counts, then values: 2 outer entries; the first holds 1 row of 2 shorts, 5 and
		// -6; the second holds 0 rows.
		out.writeShort(2);
		out.writeShort(1);
		out.writeShort(2);
		out.writeShort(5);
		out.writeShort(-6);
		out.writeShort(0);
		out.writeShort(9);
		short[][][] cube = ResourceManager.readShortCube(written());
		assertEquals(2, cube.length);
		assertArrayEquals(new short[] {5, -6}, cube[0][0]);
		assertEquals(0, cube[1].length);
	}

	@Test
	public void objectSectionsSetTheirBehaviourBitsAndData() throws IOException {
		// The count 2 and the four ints after it form the index: readIndex takes them as pairs (0,
		// 4) and (2, 8), giving modes 0, 2 and flags 4, 8. Everything from 13 onward is one object
		// record for def.read.
		out.writeShort(2);
		out.writeInt(0);
		out.writeInt(4);
		out.writeInt(2);
		out.writeInt(8);
		out.writeInt(13);
		out.writeShort(40);
		out.writeInt(3);
		out.writeInt(8);
		out.writeInt(257);
		out.writeInt(100);
		out.writeShort(4);
		out.writeByte(0);
		out.writeInt(2);
		out.writeShort(1);
		out.writeInt(1);
		out.writeInt(5);
		out.writeInt(0);
		out.writeByte(3);
		out.writeByte(2);
		out.writeByte(1);
		out.writeInt(77);
		out.writeByte(7);
		out.writeByte(5);
		for (int i = 0; i < 6; ++i) {
			out.writeInt(i);
		}
		DataInputStream in = written();
		// The static index arrays are kept so that they can be put back after readIndex replaces
		// them.
		int[] keys = ObjectDef.actionModes;
		int[] values = ObjectDef.actionFlags;
		ObjectDef.readIndex(in);
		assertArrayEquals(new int[] {0, 2}, ObjectDef.actionModes);
		assertArrayEquals(new int[] {4, 8}, ObjectDef.actionFlags);
		// The running game's index stays in force for the tests that follow.
		ObjectDef.actionModes = keys;
		ObjectDef.actionFlags = values;
		ObjectDef def = new ObjectDef();
		def.read(in);
		// No written value is 169 (1 | 8 | 128 | 32), and Integer.MAX_VALUE is not in the stream,
		// so read builds these from the record's fields.
		assertEquals(1 | 8 | 128 | 32, def.behaviors);
		assertEquals(1, def.shape);
		assertEquals(2, def.drawPass);
		assertArrayEquals(new int[] {1, 5, Integer.MAX_VALUE}, def.animations[0]);
		assertArrayEquals(new int[] {2, 1}, def.footprint);
		assertEquals(77, def.speed);
		assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, def.shotInfo);
		assertTrue(def.isVehicleCategory());
		// -1 shows that the record used every byte that was written.
		assertEquals(-1, in.read());
	}

	@Test
	public void tenTracksPlayMuteAndTurnOff() throws Exception {
		// Every track call here comes after the host has started.
		Host.start();
		// The host's pause muted the music; no track is playing once unmuted and stopped.
		ResourceManager.setMuted(false);
		ResourceManager.stopAllPlayers();
		ResourceManager.playTrack(0x26);
		assertTrue(ResourceManager.isTrackPlaying(0x26));
		// While 0x26 plays, asking for 0x1e leaves 0x1e not playing.
		ResourceManager.playTrack(0x1e);
		assertFalse(ResourceManager.isTrackPlaying(0x1e));
		// Muting stops 0x26 from counting as playing, and unmuting brings it back.
		ResourceManager.setMuted(true);
		assertFalse(ResourceManager.isTrackPlaying(0x26));
		ResourceManager.setMuted(false);
		assertTrue(ResourceManager.isTrackPlaying(0x26));
		// With sound toggled off, a new track does not start; once it is toggled back, the same
		// call starts it.
		ResourceManager.toggleSound();
		assertFalse(ResourceManager.isTrackPlaying(0x26));
		ResourceManager.playTrack(0x1d);
		assertFalse(ResourceManager.isTrackPlaying(0x1d));
		ResourceManager.toggleSound();
		ResourceManager.playTrack(0x1d);
		assertTrue(ResourceManager.isTrackPlaying(0x1d));
		// Mutes again before the test ends.
		ResourceManager.setMuted(true);
	}

	@Test
	public void tracksPlayAndStopWhenTheLaterPlayersCouldNotBeCreated() throws Exception {
		Host.start();
		Field field = ResourceManager.class.getDeclaredField("players");
		field.setAccessible(true);
		Player[] players = (Player[])field.get(null);
		// The clone keeps the created players so that finally can copy them back even when an
		// assertion fails.
		Player[] created = (Player[])players.clone();
		// A device that failed to create the sixth player left it and the later slots empty.
		for (int i = 5; i < players.length; ++i) {
			players[i] = null;
		}
		try {
			ResourceManager.setMuted(false);
			ResourceManager.stopAllPlayers();
			// With slots 5 onward empty, 0x1e still plays and 0x26 reports not playing; neither
			// call throws.
			ResourceManager.playTrack(0x1e);
			assertTrue(ResourceManager.isTrackPlaying(0x1e));
			assertFalse(ResourceManager.isTrackPlaying(0x26));
			ResourceManager.setMuted(true);
			assertFalse(ResourceManager.isTrackPlaying(0x1e));
		}
		finally {
			System.arraycopy(created, 0, players, 0, players.length);
		}
	}
}
