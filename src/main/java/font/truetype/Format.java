package font.truetype;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;


/**
 * Console output, logging, number and command formatting and file-name helpers shared by the
 * whole program. A log line is the tag, padded to a column, then " : " and the message.
 */
public final class Format
{
	private Format() {}

	/**
	 * Byte code to character for text shown without the machine's font: ASCII for 0x20-0x7e,
	 * half-width katakana for 0xa1-0xdf, '.' for the rest.
	 */
	public static final char[] defaultCharMap = new char[256];

	static {
		for (int i = 0; i < 256; i++) {
			defaultCharMap[i] = (i >= 0x20 && i < 0x7f) ? (char)i
					: (i >= 0xa1 && i < 0xe0) ? (char)(0xff61 + i - 0xa1)
					: '.';
		}
	}

	private static final int TAG_WIDTH = 12;


	// ---- console ----

	public static void print(String s)
	{
		System.out.print(s);
	}

	public static void println(String s)
	{
		System.out.println(s);
	}

	/**
	 * Clears an interactive terminal; output to a file or pipe gets nothing.
	 */
	public static void clearConsole()
	{
		if (System.console() != null) {
			System.out.print("\033[H\033[2J");
			System.out.flush();
		}
	}

	/**
	 * Centres text in frame, keeping the frame's first and last characters, for example
	 * boxLine("ab", "|      |") gives "|  ab  |". Text too long for the frame is returned between
	 * the two ends.
	 */
	public static String boxLine(String text, String frame)
	{
		int inner = frame.length() - 2;
		if (text.length() >= inner) {
			return frame.charAt(0) + text + frame.charAt(frame.length() - 1);
		}
		int left = 1 + (inner - text.length()) / 2;
		return frame.substring(0, left) + text + frame.substring(left + text.length());
	}

	/**
	 * "6.123:20241231" gives "6.123 (2024/12/31)"; a spec without a date is returned as it is.
	 */
	public static String versionText(String spec)
	{
		int i = spec.indexOf(':');
		if (i < 0 || spec.length() - i - 1 != 8) {
			return spec;
		}
		String date = spec.substring(i + 1);
		return spec.substring(0, i) + " (" + date.substring(0, 4) + "/" + date.substring(4, 6) + "/"
				+ date.substring(6) + ")";
	}

	/**
	 * Checks the build's version spec, "major.build:yyyymmdd". Returns 1 when it is not in that
	 * form (the start stops), 2 when the JVM runs with assertions on (java -ea: a debug start, with
	 * the debug menus), else 0.
	 */
	public static int checkVersion(String spec)
	{
		if (!spec.matches("\\d+\\.\\d+:\\d{8}")) {
			warn("Version", "'" + spec + "' is not major.build:yyyymmdd");
			return 1;
		}
		boolean debug = false;
		assert debug = true;
		return debug ? 2 : 0;
	}


	// ---- logging ----

	/**
	 * A null tag prints the message alone, a null message the tag alone.
	 */
	public static void log(String tag, Object msg)
	{
		System.out.println(line(tag, msg));
	}

	/**
	 * Indents the line by level spaces; with block set the message starts on its own line under
	 * the tag, as for a multi-line state dump.
	 */
	public static void log(int level, String tag, String msg, boolean block)
	{
		String indent = padRight("", ' ', level);
		if (block) {
			System.out.println(indent + line(tag, null));
			System.out.println(msg);
		} else {
			System.out.println(indent + line(tag, msg));
		}
	}

	public static void warn(String tag, Object msg)
	{
		System.out.println("*** " + line(tag, msg));
	}

	public static void logError(String tag, Throwable e)
	{
		System.out.println("!!! " + line(tag, e));
	}

	public static void logState(String tag, boolean on)
	{
		log(tag, on ? "ON" : "OFF");
	}

	private static String line(String tag, Object msg)
	{
		if (tag == null) {
			return String.valueOf(msg);
		}
		return msg == null ? tag : padRight(tag, ' ', TAG_WIDTH) + " : " + msg;
	}


	// ---- numbers ----

	/**
	 * Upper-case hex of the low bytes of v, two digits a byte: toHex(0x1f, 2) gives "001F".
	 */
	public static String toHex(long v, int bytes)
	{
		StringBuilder s = new StringBuilder();
		for (int i = bytes * 2 - 1; i >= 0; i--) {
			s.append(Character.toUpperCase(Character.forDigit((int)(v >>> (i * 4)) & 15, 16)));
		}
		return s.toString();
	}

	/**
	 * As toHex(v, bytes), with '_' between groups of group digits: toHex(0x10000, 4, 4) gives
	 * "0001_0000".
	 */
	public static String toHex(long v, int bytes, int group)
	{
		return grouped(toHex(v, bytes), group);
	}

	/**
	 * The low bytes of v in binary, with '_' between groups of group digits.
	 */
	public static String toBinary(int v, int bytes, int group)
	{
		StringBuilder s = new StringBuilder();
		for (int i = bytes * 8 - 1; i >= 0; i--) {
			s.append((v >>> i) & 1);
		}
		return grouped(s.toString(), group);
	}

	private static String grouped(String digits, int group)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < digits.length(); i++) {
			if (i > 0 && (digits.length() - i) % group == 0) {
				s.append('_');
			}
			s.append(digits.charAt(i));
		}
		return s.toString();
	}

	/**
	 * v right-aligned in width characters, filled on the left with c.
	 */
	public static String pad(char c, int v, int width)
	{
		String s = Integer.toString(v);
		StringBuilder b = new StringBuilder();
		for (int i = s.length(); i < width; i++) {
			b.append(c);
		}
		return b.append(s).toString();
	}

	/**
	 * s filled on the right with c to width characters.
	 */
	public static String padRight(String s, char c, int width)
	{
		StringBuilder b = new StringBuilder(s);
		while (b.length() < width) {
			b.append(c);
		}
		return b.toString();
	}

	/**
	 * Byte codes to text through defaultCharMap; codes below 0x20 stay control characters.
	 */
	public static String toText(int[] codes)
	{
		StringBuilder s = new StringBuilder();
		for (int code : codes) {
			s.append(code < 0x20 ? (char)code : defaultCharMap[code & 255]);
		}
		return s.toString();
	}

	/**
	 * Text to len byte codes, the inverse of toText, filled up with fill; a control character keeps
	 * its own code.
	 *
	 * @throws NumberFormatException for a character with no code, or text longer than len
	 */
	public static int[] toCodes(String s, int len, int fill)
	{
		if (s.length() > len) {
			throw new NumberFormatException("'" + s + "' is longer than " + len);
		}
		int[] codes = new int[len];
		java.util.Arrays.fill(codes, fill);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int code = c < 0x20 ? c : new String(defaultCharMap, 0x20, 0xe0).indexOf(c) + 0x20;
			if (c >= 0x20 && code < 0x20) {
				throw new NumberFormatException("no code for '" + c + "'");
			}
			codes[i] = code;
		}
		return codes;
	}

	/**
	 * Reverses the bit order of a data byte, for chips wired with D0 as the most significant bit.
	 */
	public static int mapDataByte(int v)
	{
		return Integer.reverse(v & 255) >>> 24;
	}

	/**
	 * A copy of a with n more (null) entries.
	 */
	public static String[] expand(String[] a, int n)
	{
		return java.util.Arrays.copyOf(a, a.length + n);
	}


	// ---- commands ----

	/**
	 * The number after '=' in a command such as "CRT=2"; -1 when there is no '='.
	 *
	 * @throws NumberFormatException when the text after '=' is no number
	 */
	public static int getInt(String command)
	{
		int i = command.indexOf('=');
		return i < 0 ? -1 : Integer.decode(command.substring(i + 1).trim());
	}

	/**
	 * The number after ':' up to '=' or the end, as in "FDD:1=3" or "MODE:10"; -1 when there is
	 * no ':'.
	 *
	 * @throws NumberFormatException when that text is no number
	 */
	public static int parseIndex(String command)
	{
		int i = command.indexOf(':');
		if (i < 0) {
			return -1;
		}
		int j = command.indexOf('=', i);
		return Integer.decode(command.substring(i + 1, j < 0 ? command.length() : j).trim());
	}


	// ---- files ----

	public static BufferedReader openReader(File file)
	throws IOException
	{
		return new BufferedReader(new FileReader(file));
	}

	/**
	 * Returns the file to use for tag. A directory is returned as it is, with a warning; callers
	 * then skip the read or write.
	 */
	public static File resolveFile(String tag, File file)
	{
		if (file.isDirectory()) {
			warn(tag, file.getPath() + " is a directory");
		}
		return file;
	}

	/**
	 * name resolved against the directory dir (which may be null); an absolute name stays.
	 */
	public static String resolveName(String dir, String name)
	{
		File f = new File(name);
		return (f.isAbsolute() || dir == null) ? name : new File(dir, name).getPath();
	}

	/**
	 * The first of base0001.ext, base0002.ext, ... that does not exist yet. A directory gives
	 * numbered files inside it.
	 */
	public static File nextFile(File base, String ext)
	{
		String prefix = base.isDirectory() ? base.getPath() + File.separator : base.getPath();
		File f;
		int n = 1;
		while ((f = new File(prefix + pad('0', n, 4) + ext)).exists()) {
			n++;
		}
		return f;
	}

	/**
	 * "a/b.d88" with ".e88" gives "a/b.e88"; a name without extension gets ext added.
	 */
	public static String replaceExtension(String path, String ext)
	{
		int dot = path.lastIndexOf('.');
		int sep = path.lastIndexOf(File.separatorChar);
		return (dot > sep ? path.substring(0, dot) : path) + ext;
	}

	/**
	 * The path with suffix appended: "a/b.d88" with ".bak" gives "a/b.d88.bak".
	 */
	public static String withSuffix(String path, String suffix)
	{
		return path + suffix;
	}

	public static File parentOf(File file)
	{
		return file.getAbsoluteFile().getParentFile();
	}
}
