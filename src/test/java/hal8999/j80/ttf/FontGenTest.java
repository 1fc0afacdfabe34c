/*
 * FontGen turns character-generator dot planes into a TrueType font stream. The first case sets a
 * few patterns, loads the stream with AWT's Font.createFont and measures the glyphs. Character
 * code n appears at U+F000 + n, every glyph has the same advance, and the box character is twice
 * as high as it is wide. The second case expects no stream when the planes are null or contain no
 * dots at all.
 */
package hal8999.j80.ttf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;

import org.junit.jupiter.api.Test;

class FontGenTest {

	@Test
	void fontHoldsTheGeneratorsCharactersAtPrivateUseCodes() throws Exception {
		// The character generator's planes: 8 lines a character, the low byte the dots.
		int[][] planes = new int[3 * 1024][8];
		// Character 87h is an 8 x 8 outline: full top and bottom rows and the two edge dots
		// between them.
		planes[0x87] = new int[] { 0xff, 0x81, 0x81, 0x81, 0x81, 0x81, 0x81, 0xff };
		// 1FFh has a bit above the low byte; the line is still expected to be as wide as the box,
		// eight dots.
		planes[0x5f][7] = 0x1ff;
		FontGen.setGlyphs(planes);

		Font font = Font.createFont(Font.TRUETYPE_FONT, FontGen.createStream()).deriveFont(16f);

		// 0xF087 is 0xF000 + 87h.
		assertTrue(font.canDisplay(0xf087));
		FontRenderContext frc = new FontRenderContext(null, false, false);
		GlyphVector box = font.createGlyphVector(frc, new char[] { 0xf087 });
		GlyphVector line = font.createGlyphVector(frc, new char[] { 0xf05f });
		// Character 20h has no dots but still gets a glyph with an advance.
		GlyphVector space = font.createGlyphVector(frc, new char[] { 0xf020 });
		// One advance for every character, and the cell twice as high as it is wide.
		assertEquals(box.getGlyphMetrics(0).getAdvance(), space.getGlyphMetrics(0).getAdvance(), 1e-3);
		assertEquals(box.getVisualBounds().getWidth() * 2, box.getVisualBounds().getHeight(), 1e-3);
		assertEquals(box.getVisualBounds().getWidth(), line.getVisualBounds().getWidth(), 1e-3);
		// The equal bottoms show that row 7 is the bottom row of the cell.
		assertEquals(box.getVisualBounds().getMaxY(), line.getVisualBounds().getMaxY(), 1e-3);
	}

	@Test
	void noFontWithoutDots() {
		FontGen.setGlyphs(null);
		assertNull(FontGen.createStream());
		// All-zero planes count as no dots, the same as null.
		FontGen.setGlyphs(new int[3 * 1024][8]);
		assertNull(FontGen.createStream());
	}
}
