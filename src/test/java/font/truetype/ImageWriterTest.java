/*
 * Checks ImageWriter's two static helpers. write saves a width-by-height block of ARGB ints, taken
 * from an offset in the array, as a PNG that ImageIO reads back. accumulate folds a new frame into
 * a composite array in place.
 */
package font.truetype;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageWriterTest {

	@TempDir
	Path dir;

	@Test
	void writesThePixelsFromTheOffsetAsPng() throws Exception {
		File file = dir.resolve("shot.png").toFile();
		// With offset 1 the first pixel is skipped, so the 2x2 image holds the next four in row
		// order.
		int[] pixels = { 0xff123456, 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff };
		ImageWriter.write(file, pixels, 2, 2, 1);

		BufferedImage image = ImageIO.read(file);
		assertEquals(2, image.getWidth());
		assertEquals(2, image.getHeight());
		assertArrayEquals(new int[] { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff }, image.getRGB(0, 0, 2, 2, null, 0, 2));
	}

	@Test
	void accumulateMixesTheFrames() {
		// the brighter channel of each frame: a sprite shown on alternate frames stays
		int[] composite = { 0xff000000, 0xff204060 };
		ImageWriter.accumulate(composite, 2, 1, new int[] { 0xffff0000, 0xff402010 }, 0, false);
		assertArrayEquals(new int[] { 0xffff0000, 0xff404060 }, composite);

		// the mean moves half way to the new frame
		composite = new int[] { 0xff000000, 0xff204060 };
		// In mean mode each channel is averaged: 0x00 and 0x80 give 0x40, and 0x60 and 0x10 give
		// 0x38.
		ImageWriter.accumulate(composite, 2, 1, new int[] { 0xff804020, 0xff402010 }, 0, true);
		assertArrayEquals(new int[] { 0xff402010, 0xff303038 }, composite);

		// laid over: black leaves the composite
		composite = new int[] { 0xff112233, 0xff112233 };
		ImageWriter.accumulate(composite, 2, 1, new int[] { 0xff000000, 0xff0000ff }, 2, false);
		assertArrayEquals(new int[] { 0xff112233, 0xff0000ff }, composite);
	}
}
