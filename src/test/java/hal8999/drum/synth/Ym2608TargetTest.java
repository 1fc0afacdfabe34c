/*
 * Covers two parts of Ym2608Target: rhythm samples loaded from WAV files and ADPCM RAM reached
 * through the high register port. A WAV is built once for all cases, in the static temporary
 * folder, and passed as the first of six rhythm files; the other five are null. One case keys that
 * rhythm on and counts the signs of its output. The other writes 16 bytes into ADPCM RAM and plays
 * them. It then saves the RAM with createRomFile, loads the file into a new chip with openRomFile,
 * and expects identical output.
 */
package hal8999.drum.synth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Ym2608TargetTest {

	@TempDir
	static Path folder;

	/** A 16-bit mono WAV of a square wave, 100 samples of +8192 and -8192 each, as the bass drum. */
	@BeforeAll
	static void loadRhythm() throws IOException {
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		// The size fields give 400 data bytes, 200 samples of 2 bytes, and 36 + 400 for the whole
		// file. 1 | 1 << 16 packs format 1 with 1 channel, and 88200 is 44100 samples x 2 bytes a
		// second. 2 | 16 << 16 packs a 2-byte frame with 16 bits a sample.
		int[] header = {0x46464952, 36 + 400, 0x45564157, 0x20746d66, 16, 1 | 1 << 16, 44100, 88200, 2 | 16 << 16,
				0x61746164, 400};
		// Each int goes out as four bytes, low byte first; write keeps only the low 8 bits of its
		// argument.
		for (int word : header) for (int i = 0; i < 32; i += 8) wav.write(word >> i);
		for (int i = 0; i < 200; i++) {
			int s = i < 100 ? 8192 : -8192;
			// Each sample is written low byte first: 8192 gives 00h, 20h.
			wav.write(s);
			wav.write(s >> 8);
		}
		File file = folder.resolve("bd.wav").toFile();
		Files.write(file.toPath(), wav.toByteArray());
		Ym2608Target.loadFiles(new File[] {file, null, null, null, null, null});
	}

	static Ym2608Target chip() {
		return new Ym2608Target(7987200, 6, 44100, false, 5, 5, 5, 5, 5);
	}

	static void writeHigh(Ym2608Target chip, int register, int value) {
		chip.writeAddressHigh(register);
		chip.writeDataHigh(value);
	}

	@Test
	void rhythmKeyOnPlaysItsSample() {
		Ym2608Target chip = chip();
		chip.writeAddress(0x11);
		chip.writeData(63);
		chip.writeAddress(0x18);
		chip.writeData(0xDF);
		// Before any key-on the output is exactly 0.
		assertEquals(0, chip.render());
		chip.writeAddress(0x10);
		// Bit 0 keys on the only loaded rhythm sample, the first file.
		chip.writeData(0x01);
		int positive = 0, negative = 0;
		for (int i = 0; i < 300; i++) {
			int s = chip.render();
			if (s > 0) positive++;
			if (s < 0) negative++;
		}
		// Of 300 samples, 100 are positive and 100 negative, matching the 200-sample WAV played
		// once at its own rate; the remaining 100 are 0.
		assertEquals(100, positive);
		assertEquals(100, negative);
	}

	/** Writes 16 bytes to the ADPCM RAM at 0 through the ports and plays them once. */
	static int[] play(Ym2608Target chip) {
		writeHigh(chip, 0x00, 0x01);
		writeHigh(chip, 0x01, 0xC0);
		writeHigh(chip, 0x02, 0);
		writeHigh(chip, 0x03, 0);
		writeHigh(chip, 0x04, 3);
		writeHigh(chip, 0x05, 0);
		writeHigh(chip, 0x09, 0x00);
		writeHigh(chip, 0x0A, 0x80);
		writeHigh(chip, 0x0B, 0xFF);
		writeHigh(chip, 0x00, 0xA0);
		int[] out = new int[100];
		for (int i = 0; i < out.length; i++) out[i] = chip.render();
		return out;
	}

	@Test
	void adpcmRamWrittenThroughPortsPlaysBackAndSavesToAFileThatLoadsAgain() {
		Ym2608Target chip = chip();
		writeHigh(chip, 0x00, 0x01);
		writeHigh(chip, 0x01, 0x00);
		writeHigh(chip, 0x02, 0);
		writeHigh(chip, 0x03, 0);
		writeHigh(chip, 0x04, 3);
		writeHigh(chip, 0x05, 0);
		writeHigh(chip, 0x00, 0x60);
		// Sixteen writes to register 08h after 60h in register 00h put the same byte 11h into the
		// sixteen RAM bytes.
		for (int i = 0; i < 16; i++) writeHigh(chip, 0x08, 0x11);
		int[] played = play(chip);
		// The repeated byte makes the decoded output climb: sample 40 exceeds sample 20, and both
		// are positive.
		assertTrue(played[20] > 0 && played[40] > played[20], "rising " + played[20] + " " + played[40]);
		File file = folder.resolve("adpcm.ram").toFile();
		assertEquals(file, chip.createRomFile("SB2@OPT", file, false));
		// 262144 bytes is 256 KiB: the whole RAM is saved, not just the 16 bytes written.
		assertEquals(262144, file.length());
		Ym2608Target other = chip();
		other.openRomFile("SB2@OPT", file, 0L);
		// Identical output from the new chip shows that the file restored the RAM contents.
		assertArrayEquals(played, play(other));
	}
}
