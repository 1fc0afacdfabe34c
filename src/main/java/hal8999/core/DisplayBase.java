package hal8999.core;

import font.truetype.Format;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

/**
 * A display with a colour map of nine colours: entries 0 to 7 are the colours the display draws
 * with and entry 8 is the colour shown while the machine is stopped. The map comes from a colour
 * file, a text file of nine lines, each a colour as 0xRRGGBB or #RRGGBB.
 */
public abstract class DisplayBase {

	/**
	 * The colours used when no colour file can be read: black, blue, red, magenta, green, cyan,
	 * yellow, white, and dark grey while stopped.
	 */
	protected static final int[] defaultSettings = {
		0xFF000000, 0xFF0000FF, 0xFFFF0000, 0xFFFF00FF,
		0xFF00FF00, 0xFF00FFFF, 0xFFFFFF00, 0xFFFFFFFF, 0xFF404040
	};

	/**
	 * Reads the nine colours of file and hands each to setRegister(index, n, colour) as an opaque
	 * ARGB value. A missing or unreadable file, fewer than nine lines or a line that is no colour
	 * leave every entry at defaults, logged under name.
	 *
	 * @return file, or an empty path when file is null; never null
	 */
	protected final File applyDisplayFile(String name, int index, File file, int[] defaults) {
		int[] colors = defaults;
		if (file == null || !file.isFile()) {
			Format.log(name, "default colours");
		} else {
			try (BufferedReader in = Format.openReader(file)) {
				int[] read = new int[9];
				for (int n = 0; n < 9; n++) {
					String line = in.readLine();
					if (line == null) {
						throw new IOException(file.getPath() + " holds fewer than 9 colours");
					}
					read[n] = 0xFF000000 | Integer.decode(line.trim());
				}
				colors = read;
				Format.log(name, file.getPath());
			} catch (IOException | NumberFormatException e) {
				Format.logError(name, e);
			}
		}
		for (int n = 0; n < 9; n++) {
			setRegister(index, n, colors[n]);
		}
		return file == null ? new File("") : file;
	}

	/**
	 * The name of colour map index in log lines.
	 */
	protected abstract String getDisplayName(int index);

	/**
	 * Sets entry reg of colour map i to the ARGB value.
	 */
	protected abstract void setRegister(int i, int reg, int value);

	/**
	 * Loads colour map index from file (null keeps the defaults) and shows it.
	 *
	 * @return the file applyDisplayFile returned
	 */
	public abstract File saveScreen(int index, File file);

	/**
	 * Makes colour map index the one shown.
	 */
	public abstract void reinitialize(int index);

	/**
	 * The colour shown while running (grayscale true) or while stopped (false).
	 */
	public abstract int getBorderColor(boolean grayscale);

	/**
	 * The state the Video menu's Duplicate Line item shows.
	 */
	public abstract boolean isDirectMode();

	/**
	 * Flips the Video menu's Noise setting and returns its new state; a display without one
	 * returns false.
	 */
	public boolean advanceBlink() {
		return false;
	}

	/**
	 * Saves a screenshot to file.
	 */
	public abstract void saveImage(File file);

	/**
	 * Saves count screenshots to file, one a frame, and their composite of mixType (0 to 2, as
	 * ImageWriter.accumulate takes it; -1 makes none).
	 */
	public abstract void saveImageRegion(File file, int count, int mixType);
}
