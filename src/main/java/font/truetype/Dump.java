package font.truetype;

import java.util.Calendar;
import java.util.TimeZone;


/**
 * Prints the fields of a table for printInfo, one "\tname = value" line each, with what a value
 * should have been when it differs.
 */
final class Dump
{
	private Dump() {}

	/**
	 * Byte code to character of the symbol cmap: code i is drawn at U+F000 + i.
	 */
	static final char[] charMap = new char[256];

	static {
		for (int i = 0; i < charMap.length; i++) {
			charMap[i] = (char)(0xf000 | i);
		}
	}

	private static void print(String name, String value)
	{
		System.out.println("\t" + Format.padRight(name, ' ', 24) + " = " + value);
	}

	static void number(String name, int v)
	{
		print(name, Integer.toString(v));
	}

	static void text(String name, String s)
	{
		print(name, s);
	}

	static void line(char c, String s)
	{
		System.out.println("\t" + Format.padRight("", ' ', 24) + " " + c + " " + s);
	}

	/**
	 * v with its label; a value without one is marked as an error.
	 */
	static void check(String name, int v, String[] labels)
	{
		String label = (v >= 0 && v < labels.length) ? labels[v] : null;
		print(name, v + (label == null ? "  *** ERROR ***" : " (" + label + ")"));
	}

	static void expect(String name, int v, int expected)
	{
		print(name, v + (v == expected ? "" : "  *** ERROR : " + expected + " expected ***"));
	}

	/**
	 * Compares v with the value worked out from source; strict marks a difference as an error,
	 * otherwise it is only noted.
	 */
	static void checkValue(String name, int v, int expected, String source, boolean strict)
	{
		String from = source == null ? "" : " <- '" + source + "'";
		print(name, v + (v == expected ? "" : (strict ? "  *** ERROR : " : "  ( ") + expected + from
				+ (strict ? " ***" : " )")));
	}

	/**
	 * v in hex of bytes bytes, digits grouped by group when it is not null.
	 */
	static void checkHex(String name, int v, int expected, int bytes, Integer group)
	{
		print(name, "0x" + hex(v, bytes, group)
				+ (v == expected ? "" : "  *** ERROR : 0x" + hex(expected, bytes, group) + " expected ***"));
	}

	private static String hex(int v, int bytes, Integer group)
	{
		return group == null ? Format.toHex(v, bytes) : Format.toHex(v, bytes, group);
	}

	/**
	 * v in binary, at least bytes wide and wide enough for every name, then the name of each set
	 * bit.
	 */
	static void flags(String name, int v, String[] names, int bytes, int group)
	{
		bytes = Math.max(bytes, (names.length + 7) / 8);
		print(name, "0b" + Format.toBinary(v, bytes, group));
		for (int i = 0; i < bytes * 8; i++) {
			if ((v >>> i & 1) == 1) {
				line('|', Format.pad(' ', i, 2) + " " + (i < names.length ? names[i] : "( reserved )"));
			}
		}
	}

	/**
	 * A TrueType date, seconds since 1904-01-01 UTC, as "yyyy/mm/dd hh:mm:ss".
	 */
	static String formatDate(long seconds)
	{
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(1904, Calendar.JANUARY, 1);
		c.setTimeInMillis(c.getTimeInMillis() + seconds * 1000L);
		return String.format("%04d/%02d/%02d %02d:%02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}
}
