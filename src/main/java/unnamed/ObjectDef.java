/*
 * Holds one object type's definition read from a binary stream: fixed header fields, then optional
 * sections, each keyed by an id that fills one group of fields and sets bit id in behaviors. A
 * static index, read separately by readIndex, holds action mode and flag pairs that all
 * definitions share. The two category tests group category codes into a player set and a vehicle
 * set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ObjectDef {

	/**
	 * Stays -1 until read assigns it, so an unread definition matches neither category test.
	 */
	public byte category = -1;

	public short hitPoints;

	public int flags;

	public int frameFlags;

	public byte shape;

	public int radius;

	/**
	 * Bit n is set once section n has been read; for example, sections 0 and 3 give binary 1001,
	 * which is 9.
	 */
	public int behaviors;

	/**
	 * One row per animation, each of three ints.
	 */
	public int[][] animations;

	public byte drawPass;

	public int speed;

	public int[] footprint;

	public int[] ropeInfo;

	public int[] shotInfo;

	public int[] coneInfo;

	public int[] slideInfo;

	public static int actionModes[];
	public static int actionFlags[];

	/**
	 * The count is a signed short, followed by that many int pairs: an action's animation mode and
	 * the flags that its override sets.
	 */
	public static void readIndex(DataInputStream in) throws IOException {
		int count = in.readShort();
		actionModes = new int[count];
		actionFlags = new int[count];
		for (int i = 0; i < count; ++i) {
			actionModes[i] = in.readInt();
			actionFlags[i] = in.readInt();
		}
	}

	public final void read(DataInputStream in) throws IOException {
		// Category and shape are stored as ints in the stream and cut down to a byte here.
		category = (byte)in.readInt();
		hitPoints = in.readShort();
		flags = in.readInt();
		frameFlags = in.readInt();
		shape = (byte)in.readInt();
		radius = in.readInt();
		// Each section starts with an unsigned-byte id; ids without a case read no bytes but still
		// set their behaviour bit.
		int sectionCount = in.readShort();
		for (int i = 0; i < sectionCount; ++i) {
			readSection(in, in.readUnsignedByte());
		}
	}

	private void readSection(DataInputStream in, int section) throws IOException {
		switch (section) {
			case 0: {
				drawPass = (byte)in.readInt();
				int count = in.readShort();
				animations = new int[count][];
				for (int i = 0; i < animations.length; ++i) {
					animations[i] = new int[3];
					for (int j = 0; j < 3; ++j) {
						animations[i][j] = in.readInt();
					}
					// A zero third value is replaced by the largest int, so it compares greater
					// than any other value.
					if (0 == animations[i][2]) {
						animations[i][2] = Integer.MAX_VALUE;
					}
				}
				break;
			}
			case 3: {
				// Two unsigned bytes, each in 0..255.
				footprint = new int[2];
				footprint[0] = in.readUnsignedByte();
				footprint[1] = in.readUnsignedByte();
			}
			// falls through: section 3 also carries the speed
			case 2: {
				speed = in.readInt();
				break;
			}
			case 4: {
				ropeInfo = new int[3];
				ropeInfo[0] = in.readInt();
				ropeInfo[1] = in.readInt();
				// The third rope value is stored as a short, not an int.
				ropeInfo[2] = in.readShort();
				break;
			}
			case 5: {
				shotInfo = new int[6];
				for (int i = 0; i < 6; ++i) {
					shotInfo[i] = in.readInt();
				}
				break;
			}
			case 6: {
				coneInfo = new int[4];
				for (int i = 0; i < 4; ++i) {
					coneInfo[i] = in.readInt();
				}
				break;
			}
			case 8: {
				slideInfo = new int[3];
				for (int i = 0; i < 3; ++i) {
					slideInfo[i] = in.readInt();
				}
				break;
			}
		}
		// Java masks int shift counts to five bits, so an id of 32 or more wraps around; for
		// example, id 33 sets bit 1.
		behaviors |= 1 << section;
	}

	public final boolean isPlayerCategory() {
		return category == 0 || category == 0x19;
	}

	public final boolean isVehicleCategory() {
		return category == 0xd || category == 0x12 || category == 0x15 || category == 0x17 || category == 0x16;
	}

}
