/*
 * Exercises BaseConfig's reading of a text config file through a small subclass that maps "ROM:n"
 * keys to ROM slots. load writes the given lines to test.cfg in a temporary folder, builds the
 * subclass and calls loadBoards; the tests then read the resulting public fields. The cases cover
 * flags, numeric values, files resolved next to the config file, ROM lines with an offset and
 * option, lines that fail to parse, and the window position taken from an ini file.
 */
package hal8999.core.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaseConfigTest {

	@TempDir
	Path dir;

	/** Maps ROM keys as a machine's config does: "ROM:n" is slot n. */
	static final class RomConfig extends BaseConfig {
		RomConfig(File file) {
			super(file, "test", "./test.cmd");
			// These defaults stay in a slot whose configured file is missing, resolved against the
			// config folder as default.fon is below.
			romFiles = new String[] {"default.rom", "default.fon"};
		}

		protected int indexOfKey(String key) {
			// For example, "ROM:1" gives slot 1; any key without the prefix returns -1.
			return key.startsWith("ROM:") ? Integer.parseInt(key.substring(4)) : -1;
		}
	}

	private BaseConfig load(String... lines) throws IOException {
		File file = dir.resolve("test.cfg").toFile();
		// The trailing newline makes the last line end like every other line.
		Files.writeString(file.toPath(), String.join("\n", lines) + "\n");
		BaseConfig config = new RomConfig(file);
		config.loadBoards(file, "BUS", "OPT", "PRN");
		return config;
	}

	@Test
	void readsFlagsOptionsAndFilesBesideTheConfigFile() throws IOException {
		// keys.key must exist for -KEY to be taken. missing.dbg does not exist, so debugConfigFile
		// keeps the BaseConfig.unset marker.
		Files.writeString(dir.resolve("keys.key"), "");
		BaseConfig config = load(
			"// a comment",
			"-fullscreen\t// from the start",
			"SCALE\t200",
			"-KEY\tkeys.key",
			"-DBG\tmissing.dbg");
		assertTrue(config.fullScreen);
		assertEquals(200, config.scaleParams[0]);
		assertEquals(dir.resolve("keys.key").toFile(), config.mappingFiles[0]);
		assertSame(BaseConfig.unset, config.debugConfigFile);
	}

	@Test
	void readsRomFilesWithOffsetAndOptionAndKeepsTheDefaultForAMissingOne() throws IOException {
		Files.writeString(dir.resolve("kanji.rom"), "");
		// The offset is written in hex: 0x10 is read as 16.
		BaseConfig config = load("ROM:0\tkanji.rom\t0x10\t-8bit", "ROM:1\tmissing.fon");
		assertEquals(dir.resolve("kanji.rom").toString(), config.romFiles[0]);
		assertEquals(16, config.romOffsets[0]);
		assertEquals("-8bit", config.romOptions[0]);
		assertEquals(dir.resolve("default.fon").toString(), config.romFiles[1]);
	}

	@Test
	void goesOnAfterABadLine() throws IOException {
		// "big" is not a number, so the scale keeps its default of 100. The unknown key and flag
		// are skipped, and -cursor after them still takes effect.
		BaseConfig config = load("SCALE\tbig", "NOSUCHKEY\t1", "-nosuchflag", "-cursor");
		assertEquals(100, config.scaleParams[0]);
		assertTrue(config.showCursor);
	}

	@Test
	void takesTheWindowPositionTheWindowSaved() throws IOException {
		// test.ini sits beside test.cfg; its MAIN entry gives the window location, and the DATE
		// entry does not get in the way.
		Files.writeString(dir.resolve("test.ini"), "DATE=today\nMAIN=12,34\n");
		assertEquals(new Point(12, 34), load().location);
	}
}
