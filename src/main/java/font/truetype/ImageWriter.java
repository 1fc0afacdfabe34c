package font.truetype;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Screenshots as PNG files, and the composite of a burst of shots. Pixels are 0xAARRGGBB ints,
 * a row after another; the alpha byte is not written.
 */
public final class ImageWriter
{
	private ImageWriter()
	{
	}

	/**
	 * Writes the width x height image whose first pixel is pixels[offset] to file as PNG; a
	 * failure is reported.
	 */
	public static void write(File file, int[] pixels, int width, int height, int offset)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, width, height, pixels, offset, width);
		try {
			if (!ImageIO.write(image, "png", file)) Format.warn(file.getPath(), "no PNG writer");
		} catch (IOException e) {
			Format.logError(file.getPath(), e);
		}
	}

	/**
	 * Folds frame into the composite, channel by channel (red, green, blue). With mean each
	 * channel moves towards the frame's by 1/2 (type 0), 1/3 (type 1) or 1/4 (type 2) of the way,
	 * so later frames weigh more; without, type 0 keeps the brighter of the two (what any frame
	 * lit), type 1 the darker (what every frame lit) and type 2 the frame's pixel where it is not
	 * black (the frames laid over one another).
	 */
	public static void accumulate(int[] composite, int width, int height, int[] frame, int type, boolean mean)
	{
		for (int i = 0; i < width * height; i++) {
			int c = composite[i];
			int f = frame[i];
			if (!mean && type == 2) {
				if ((f & 0xffffff) != 0) composite[i] = f;
				continue;
			}
			int result = f & 0xff000000;
			for (int shift = 0; shift < 24; shift += 8) {
				int a = (c >> shift) & 0xff;
				int b = (f >> shift) & 0xff;
				int v = mean ? a + (b - a) / (type + 2) : (type == 0 ? Math.max(a, b) : Math.min(a, b));
				result |= v << shift;
			}
			composite[i] = result;
		}
	}
}
