/*
 * Builds a TrueType stream from a PixelFont made of the GLYPHS bitmaps and NAMES, then loads it
 * with Font.createFont. The test checks the family name, which characters the font covers, and
 * that each outline follows its pixel rows.
 */
package font.truetype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

class TtfStreamTest {

	/** Glyph rows are {code, width, height, one int of bits a row from the top}. */
	static final int[][] GLYPHS = {
		{ 0, 0, 0 },
		{ 'A', 4, 4, 0b0110, 0b1001, 0b1111, 0b1001 },
		{ 'O', 4, 4, 0b1111, 0b1001, 0b1001, 0b1111 },
		{ '_', 4, 4, 0, 0, 0, 0b1111 },
	};

	static final String[] NAMES = { "none", "Pixel Test", "Regular", "Pixel Test 1", "Pixel Test", "1.0" };

	@Test
	void builtFontLoadsWithItsGlyphsAtTheirCodePoints() throws Exception {
		FontMetrics metrics = new FontMetrics();
		Font font = Font.createFont(Font.TRUETYPE_FONT,
				new TtfStream(metrics, new PixelFont(metrics, 0x10000, 0L, 0L, GLYPHS, NAMES)));

		assertEquals("Pixel Test", font.getFamily());
		// Glyphs are looked up at 0xf000 plus their code, and 'B', which has no row in GLYPHS, is
		// absent.
		assertTrue(font.canDisplay(0xf000 + 'A'));
		assertTrue(font.canDisplay(0xf000 + 'O'));
		assertFalse(font.canDisplay(0xf000 + 'B'));

		// The outlines follow the pixels: '_' is the bottom row of the cell that 'O' fills.
		Font sized = font.deriveFont(16f);
		Rectangle2D o = bounds(sized, 'O');
		Rectangle2D line = bounds(sized, '_');
		assertEquals(o.getWidth(), line.getWidth(), 1e-3);
		// '_' fills one of the four rows that 'O' fills, so its height is a quarter of the cell.
		assertEquals(o.getHeight() / 4, line.getHeight(), 1e-3);
		assertEquals(o.getMaxY(), line.getMaxY(), 1e-3);
	}

	static Rectangle2D bounds(Font font, char code) {
		// The identity transform, with antialiasing and fractional metrics off, makes the visual
		// bounds come from the outline alone.
		FontRenderContext frc = new FontRenderContext(null, false, false);
		return font.createGlyphVector(frc, new char[] { (char)(0xf000 + code) }).getVisualBounds();
	}
}
