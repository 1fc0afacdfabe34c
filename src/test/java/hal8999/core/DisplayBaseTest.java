/*
 * Checks how applyDisplayFile reads a colour file for the CRT display. The Display subclass stores
 * each value that setRegister receives into colors, so the test sees all nine registers written.
 * Each hex line becomes an opaque colour. A file that is null, absent, short or has a bad line
 * leaves the default settings in place.
 */
package hal8999.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DisplayBaseTest {

	/** Records what applyDisplayFile hands to setRegister. */
	static final class Display extends DisplayBase {
		final int[] colors = new int[9];

		File load(File file) {
			return applyDisplayFile("CRT", 1, file, defaultSettings);
		}

		protected String getDisplayName(int index) { return "CRT"; }
		/**
		 * Values for any display index other than 1 are recorded as 0, so only writes for index 1
		 * show up.
		 */
		protected void setRegister(int i, int reg, int value) { colors[reg] = i == 1 ? value : 0; }
		public File saveScreen(int index, File file) { return null; }
		public void reinitialize(int index) {}
		public int getBorderColor(boolean grayscale) { return 0; }
		public boolean isDirectMode() { return false; }
		public void saveImage(File file) {}
		public void saveImageRegion(File file, int count, int skip) {}
	}

	@TempDir
	Path dir;

	File write(String text) throws Exception {
		return Files.writeString(dir.resolve("map.rgb"), text).toFile();
	}

	@Test
	void nineLinesGiveOpaqueColours() throws Exception {
		Display d = new Display();
		// The 0x and # prefixes, either letter case and surrounding spaces are all accepted, so
		// 0x102030 comes back as 0xFF102030.
		File file = write("0x000000\n#0000FF\n0xFF0000\n0xff00ff\n 0x00FF00 \n0x00FFFF\n0xFFFF00\n0xFFFFFF\n0x102030\n");
		assertEquals(file, d.load(file));
		assertArrayEquals(new int[] {0xFF000000, 0xFF0000FF, 0xFFFF0000, 0xFFFF00FF, 0xFF00FF00,
			0xFF00FFFF, 0xFFFFFF00, 0xFFFFFFFF, 0xFF102030}, d.colors);
	}

	@Test
	void missingShortOrBadFilesGiveTheDefaults() throws Exception {
		Display d = new Display();
		assertEquals("", d.load(null).getPath());
		assertArrayEquals(DisplayBase.defaultSettings, d.colors);
		File missing = new File(dir.toFile(), "none.rgb");
		d = new Display();
		assertEquals(missing, d.load(missing));
		assertArrayEquals(DisplayBase.defaultSettings, d.colors);
		d = new Display();
		d.load(write("0x102030\n".repeat(8)));
		assertArrayEquals(DisplayBase.defaultSettings, d.colors);
		d = new Display();
		// The file has nine lines, but the last is not hex, so none of them is used.
		d.load(write("0x102030\n".repeat(8) + "grey\n"));
		assertArrayEquals(DisplayBase.defaultSettings, d.colors);
	}
}
