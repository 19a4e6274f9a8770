package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ObjectDef {

	public byte category = -1;

	public short size;

	public int duration;

	public int speed;

	public byte variant;

	public int baseValue;

	public int flagMask;

	public int[][] triples;

	public byte mode;

	public int delay;

	public int[] bytePair;

	public int[] offsetInfo;

	public int[] bounds;

	public int[] quadValues;

	public int[] triValues;

	public static int indexKeys[];
	public static int indexValues[];

	/**
	 * The count is a signed short, followed by that many int key/value pairs.
	 */
	public static void readIndex(DataInputStream in) throws IOException {
		int count = in.readShort();
		indexKeys = new int[count];
		indexValues = new int[count];
		for (int i = 0; i < count; ++i) {
			indexKeys[i] = in.readInt();
			indexValues[i] = in.readInt();
		}
	}

	/**
	 * Several byte-sized fields are stored as 4-byte ints in the stream and truncated here.
	 */
	public final void read(DataInputStream in) throws IOException {
		category = (byte)in.readInt();
		size = in.readShort();
		duration = in.readInt();
		speed = in.readInt();
		variant = (byte)in.readInt();
		baseValue = in.readInt();
		// Each section starts with an unsigned-byte id; ids without a case read no bytes but still
		// set their flag bit.
		int sectionCount = in.readShort();
		for (int i = 0; i < sectionCount; ++i) {
			readSection(in, in.readUnsignedByte());
		}
	}

	private void readSection(DataInputStream in, int section) throws IOException {
		switch (section) {
			case 0: {
				mode = (byte)in.readInt();
				int count = in.readShort();
				triples = new int[count][];
				for (int i = 0; i < triples.length; ++i) {
					triples[i] = new int[3];
					for (int j = 0; j < 3; ++j) {
						triples[i][j] = in.readInt();
					}
					// A third value of 0 is stored as Integer.MAX_VALUE, so it never limits a
					// comparison.
					if (0 == triples[i][2]) {
						triples[i][2] = Integer.MAX_VALUE;
					}
				}
				break;
			}
			case 3: {
				bytePair = new int[2];
				bytePair[0] = in.readUnsignedByte();
				bytePair[1] = in.readUnsignedByte();
			}
			// falls through: section 3 also carries the delay
			case 2: {
				delay = in.readInt();
				break;
			}
			case 4: {
				offsetInfo = new int[3];
				offsetInfo[0] = in.readInt();
				offsetInfo[1] = in.readInt();
				offsetInfo[2] = in.readShort();
				break;
			}
			case 5: {
				bounds = new int[6];
				for (int i = 0; i < 6; ++i) {
					bounds[i] = in.readInt();
				}
				break;
			}
			case 6: {
				quadValues = new int[4];
				for (int i = 0; i < 4; ++i) {
					quadValues[i] = in.readInt();
				}
				break;
			}
			case 8: {
				triValues = new int[3];
				for (int i = 0; i < 3; ++i) {
					triValues[i] = in.readInt();
				}
				break;
			}
		}
		// Bit n marks that section n was read, e.g. sections 0 and 5 give 0x21; the shift uses the
		// id mod 32.
		flagMask |= 1 << section;
	}

	public final boolean isSpecialCategory() {
		return category == 0 || category == 0x19;
	}

	public final boolean isVehicleCategory() {
		return category == 0xd || category == 0x12 || category == 0x15 || category == 0x17 || category == 0x16;
	}

}
