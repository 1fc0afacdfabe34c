package hal8999.j80.ttf;

import font.truetype.FontMetrics;
import font.truetype.PixelFont;
import font.truetype.TtfStream;

/**
 * Builds the TrueType font the monitor draws the machine's text with. Character i of the
 * character generator becomes the glyph at U+F000 + i: 8 by 8 dots in a cell twice as high as
 * it is wide, as the machine shows them at 640 by 200.
 */
public final class FontGen {

	/**
	 * The name table's strings by name ID: copyright, family, subfamily, unique name, full name
	 * and version.
	 */
	private static final String[] names = { "none", "j80", "Regular", "j80 Character Generator", "j80", "1.0" };

	/**
	 * The glyph lines of the character generator built last, 8 a character; null until one is
	 * built.
	 */
	private static int[][] glyphLines;

	private FontGen() {
	}

	/**
	 * The character generator hands its glyph lines over once it has loaded them. Only the low
	 * byte of the lines of characters 0-255 is read.
	 */
	public static void setGlyphs(int[][] lines) {
		glyphLines = lines;
	}

	/**
	 * Returns the font of characters 0-255, or null when no character generator has been built
	 * or none of those characters has a dot set.
	 */
	public static TtfStream createStream() {
		int[][] lines = glyphLines;
		if (lines == null) {
			return null;
		}
		boolean blank = true;
		// Each glyph is {code, width, height, one int of bits a line from the top}.
		int[][] glyphs = new int[256][];
		for (int i = 0; i < glyphs.length; i++) {
			int[] glyph = glyphs[i] = new int[3 + 8];
			glyph[0] = i;
			glyph[1] = 8;
			glyph[2] = 8;
			for (int j = 0; j < 8; j++) {
				glyph[3 + j] = lines[i][j] & 0xff;
				blank &= glyph[3 + j] == 0;
			}
		}
		if (blank) {
			return null;
		}
		FontMetrics metrics = new FontMetrics();
		return new TtfStream(metrics, new PixelFont(metrics, 0, 0L, 0L, glyphs, names));
	}
}
