package hal8999.tape.convert;

import font.truetype.Format;

/**
 * Names raw tape data for the entry list from its first bytes: the name records of BASIC (ten D3h
 * and 6 characters), of the monitor (three 24h and 6 characters) and of COMPU-MUSIC (ten AAh and 16
 * characters, the last a CR), and the monitor's address record (3Ah, high, low, checksum).
 */
public final class CommentFormat
{
	private static final int[][] NAMES = { { 0xd3, 10, 6 }, { 0x24, 3, 6 }, { 0xaa, 10, 16 } };
	private static final String[] KINDS = { "BASIC", "MONITOR", "AMDEK:COMPU-MUSIC" };

	public static int[][] newBuffers()
	{
		return new int[][] { new int[32] };
	}

	/**
	 * The name record starting at pos: the index into NAMES, or -1. A record starts where its run of
	 * marks does, so the middle of a run is not one.
	 */
	public static int findName(int[] data, int pos, int count)
	{
		for (int k = 0; k < NAMES.length; k++)
		{
			int mark = NAMES[k][0];
			int end = pos + NAMES[k][1];
			if (end + NAMES[k][2] > count || (pos > 0 && data[pos - 1] == mark))
				continue;
			int i = pos;
			while (i < end && data[i] == mark)
				i++;
			if (i == end)
				return k;
		}
		return -1;
	}

	/**
	 * The length of name record k, marks and name.
	 */
	public static int nameLength(int k)
	{
		return NAMES[k][1] + NAMES[k][2];
	}

	/**
	 * array[0] holds the first count of the entry's length bytes. The baud code is not shown.
	 */
	public static String detectHeader(int[][] array, int count, int length, int baud, String descriptor)
	{
		int[] data = array[0];
		int k = findName(data, 0, count);
		if (k >= 0)
		{
			int[] name = new int[NAMES[k][2]];
			System.arraycopy(data, NAMES[k][1], name, 0, name.length);
			return CasSink.makeHeader(KINDS[k], -1, CasSink.textDetail(Format.toText(name)));
		}
		if (count >= 4 && data[0] == 0x3a && ((data[1] + data[2] + data[3]) & 255) == 0)
			return CasSink.makeHeader("MONITOR", -1, Format.toHex(data[1] << 8 | data[2], 2) + "-");
		return CasSink.makeHeader(descriptor, -1, CasSink.sizeDetail(length));
	}
}
