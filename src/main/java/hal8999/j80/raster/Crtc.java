package hal8999.j80.raster;

import emu.j80.MachineConfig;
import font.truetype.Format;
import hal8999.j80.ttf.FontGen;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * CRTC character generator emulation base class.
 *
 * <p>This class is responsible for storing the character graphics data. This
 * consists of loading character data and keeping each glyph line together
 * with copies whose nibbles are spread over two bits per pixel.</p>
 */
public class Crtc {
	/**
	 * Bit spreading table.
	 *
	 * <p>Maps a 4 bit nibble to a byte in which every bit of the nibble is
	 * doubled.</p>
	 */
	final protected static int[] nibbleSpread = {
		0x000000, 0x000003, 0x00000C, 0x00000F,
		0x000030, 0x000033, 0x00003C, 0x00003F,
		0x0000C0, 0x0000C3, 0x0000CC, 0x0000CF,
		0x0000F0, 0x0000F3, 0x0000FC, 0x0000FF
	};

	/**
	 * Glyph data, 8 lines per character.
	 *
	 * <ol>
	 *   <li>Indexes 0x000-0x3FF hold the glyph line bytes.</li>
	 *   <li>Indexes 0x400-0x7FF hold the spread high nibbles of those bytes.</li>
	 *   <li>Indexes 0x800-0xBFF hold the spread low nibbles of those bytes.</li>
	 * </ol>
	 */
	protected int [][]planes;

	/**
	 * Constructor.
	 *
	 * @param conf configuration.
	 */
	public Crtc(MachineConfig conf) {
		super();
		// Three banks of 1024 characters, 8 lines each: raw bytes, then spread high nibbles at
		// 0x400, then spread low nibbles at 0x800.
		planes = new int[3 * 1024][8];
		if (!conf.hasFe || (conf.enhance & 6) < 2 || (conf.romOptions[22] != null && conf.romOptions[22].equals("-font"))) {
			// Only characters 0-255 come from the font file, and only under this condition;
			// otherwise they stay all zero.
			loadFont("FONT", 0, 256, conf.romFiles[2], conf.romOffsets[2], conf.romOptions[2]);
		}
		// Characters 256-511 are generated block graphics of four bands of two lines. In band n,
		// bit n of the index lights the left half (0xF0) and bit n+4 lights the right half (0x0F).
		// For example, 0x111 gives 0xFF in the top band and 0x00 in the other three.
		for (int i = 256; i < 512; i++) {
			for (int j = 0, m = 1; j < 8; j += 2, m <<= 1) {
				writeCell(
					((i & m) == 0 ? 0x00 : 0xF0) | ((i & (m << 4)) == 0 ? 0x00 : 0x0F),
					i,
					j
				);
				// repeat the line and its spread copies in the next row
				planes[i][j + 1] = planes[i][j];
				planes[i | 0x400][j + 1] = planes[i | 0x400][j] = nibbleSpread[planes[i][j] >>> 4];
				planes[i | 0x800][j + 1] = planes[i | 0x800][j] = nibbleSpread[planes[i][j] & 15];
			}
		}
		// The monitor's font is drawn from characters 0-255 as loaded here.
		FontGen.setGlyphs(planes);
	}

	/**
	 * Load the font from a file.
	 *
	 * @param tag the name used in log messages
	 * @param start the first character to load
	 * @param count the number of characters to load
	 * @param file the file to load from
	 * @param skip the amount of the file to skip before loading glyphs
	 * @param mode font mode
	 */
	protected final void loadFont(String tag, int start, int count, String file, long skip, String mode) {
		boolean failed = false;
		int i = start;
		int j = i + count;
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			// Bytes are skipped one at a time, and read() returns -1 at end of file, so skipping
			// past the end raises no error.
			for (long l = 0L; l < skip; ++l) {
				in.read();
			}
			if (mode != null && mode.equals("-8bit")) {
				// odd lines come first, then the even lines after a gap
				while (i < j) {
					for (int k = 1; k < 8; k += 2) {
						writeCell(in.read() & 0xFF, i, k);
					}
					++i;
				}
				// The even-line block starts 65536 bytes after the odd-line block. For example,
				// count 256 reads 1024 odd-line bytes and then skips 64512. skip keeps this gap,
				// so the log line below shows the gap instead of the given offset.
				skip = 65536 - (count << 2);
				for (long l = 0L; l < skip; ++l) {
					in.read();
				}
				// The second pass restarts at the first character and fills lines 0, 2, 4 and 6.
				i = start;
				while (i < j) {
					for (int k = 0; k < 8; k += 2) {
						writeCell(in.read() & 0xFF, i, k);
					}
					++i;
				}
			} else {
				// otherwise read all 8 lines of each glyph
				while (i < j) {
					for (int k = 0; k < 8; ++k) {
						// At end of file read() gives -1, which & 0xFF turns into an 0xFF line.
						writeCell(in.read() & 0xFF, i, k);
					}
					++i;
				}
			}
		} catch (IOException e) {
			Format.logError("CRTC[" + tag + "]", e);
			failed = true;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Format.warn("CRTC[" + tag + "]", e);
				}
			}
			// After an IOException, every character from where reading stopped to the end of the
			// range is filled with 0xFF. After a full read i already equals j, so nothing is
			// written.
			while (i < j) {
				for (int k = 0; k < 8; ++k) {
					writeCell(0xFF, i, k);
				}
				++i;
			}
		}
		// A failed load is reported only as an error, without the info line.
		if (failed) {
			return;
		}
		Format.log(
			"CRTC[" + tag + "]",
			(mode == null) ?
				((skip == 0L) ?
					file :
					(file + " 0x" + Format.toHex(skip, 3))) :
				((skip == 0L) ?
					(file + " " + mode) :
					(file + " 0x" + Format.toHex(skip, 3) + " " + mode))
		);
	}

	/**
	 * Write a glyph line and its spread nibbles.
	 *
	 * @param v the line byte
	 * @param i the character index
	 * @param j the line within the character
	 */
	void writeCell(int v, int i, int j) {
		planes[i][j] = v;
		planes[i | 0x400][j] = nibbleSpread[v >>> 4];
		planes[i | 0x800][j] = nibbleSpread[v & 15];
	}

	/**
	 * Reset the RAM system.
	 */
	void reset() {
	}

	/**
	 * Set the mask for direct write.
	 *
	 * @param mask the hardware mask
	 */
	void setMask(int mask) {
	}

	/**
	 * Fetch a row from video RAM.
	 *
	 * @param row the scan line to fetch the row for
	 */
	final int[] getRow(int row) {
		// Bits 0x400 and 0x800 pick the high- or low-nibble copy, and the low 10 bits pick the
		// character.
		return planes[row & 0xFFF];
	}

	/**
	 * Fetch a pair of rows from video RAM.
	 *
	 * @param row the scan line to fetch the row for
	 */
	final void fetchRows(int[][] buf, int row) {
		// The first row has bit 0x100 cleared. The second has it set, bits 0x380 cleared and bit
		// 18 moved to bit 7. For example, row 0x40005 fetches 0x005 and 0x185.
		buf[0] = planes[row & 0xEFF];
		buf[1] = planes[((row & 0xC7F) | ((row & 0x40000) >>> 11)) | 0x100];
	}

	/**
	 * Get the offset where the active window starts.
	 *
	 * @return the address where the active window starts
	 */
	int getWindowStart() {
		return 0;
	}

	/**
	 * Get the offset where the active window ends.
	 *
	 * @return the address where the active window ends
	 */
	int getWindowEnd() {
		return 0;
	}

	/**
	 * Check for dirty cell.
	 *
	 * @param addr the address to check for dirtiness
	 * @return true if the value isn't known to match the last flushing
	 */
	boolean isDirty(int addr) {
		return false;
	}

	/**
	 * Mark all dirty cells as flushed.
	 */
	void flushDirty() {
	}

	/**
	 * Check for wide mode.
	 */
	boolean isWideMode() {
		return false;
	}

	/**
	 * Check if VRAM address is out of bounds.
	 *
	 * @param address the address to check out.
	 */
	boolean isOutOfBounds(int address) {
		return false;
	}

	/**
	 * Apply and translate CRTC settings.
	 *
	 * @param v the settings register value.
	 */
	int applyMode(int v) {
		return getMode();
	}

	/**
	 * Translate CRTC settings for save.
	 */
	int getMode() {
		return 0xFF;
	}
}
