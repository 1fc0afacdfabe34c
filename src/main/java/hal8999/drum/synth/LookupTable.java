/*
 * Reads 16-bit WAV sample data into a table of signed log levels and plays it back one entry per
 * nextSample call. Each level is converted to a linear sample after an attenuation is added.
 * readTable skips leading near-silent words and stores each sample's magnitude as a level, where
 * every 2048 units halve the amplitude; the level carries the sample's sign. Failures are logged
 * and give null, which the constructor replaces with a silent default table.
 */
package hal8999.drum.synth;

import hal8999.core.DumpFormats;
import font.truetype.ConfigException;
import font.truetype.Format;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Handles loading and playing for LUT.
 */
public final class LookupTable {

	private static final int[] defaultTable = new int[16];
	static {
		// 32768 is sixteen halvings, which nextSample outputs as 0 unless the attenuation is
		// negative.
		Arrays.fill(defaultTable, 32768);
	}

	private static final int[] expTable = new int[2048]; // Exponential table
	static {
		for (int i = 0; i < expTable.length; i++) {
			expTable[i] = (int) (65536 * Math.pow(2, -0.0004882812500 * i));
		}
	}
	/**
	 * Get the AD converted signal from the file, removing the leading silent data.
	 * @param file The selected file.
	 * @param removeSilence Ignored; leading silence is always removed.
	 * @return The table of values as logarithmic integers.
	 */
	public static int[] loadTable(String name, final File file,
	  final boolean removeSilence) {
		return readTable(name, file, 0, true);
	}

	/** Load a file as a table */
	private static int[] readTable(String name, final File file, final int ch,
	  final boolean removeSilence) {
		if (file == null) {
			Format.log(name, "UnDefined");
			return null;
		}
		BufferedInputStream in = null;
		int sCut = 0;
		int[] table;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			final int[] props = DumpFormats.readWav(name, in, 16);
			// The header value is halved to get the count of 16-bit words.
			int size = props[2] >>> 1;
			final double di = 1 / Math.pow(2, 0);
			final double dq = di / 65536;
			final double d8 = Math.log(0.0004882812500);
			int x;
			if (removeSilence) {
				// remove silence
				while ((x = readWord(in)) <= 56 || x >= 65480) {
					sCut++;
				}
				size -= sCut;
			} else {
				x = readWord(in);
			}
			table = new int[size];
			int value;
			int i = 0;
			do {
				if (x == 0) {
					value = 32768;
				} else if (x < 32768) {
					// Example: x = 16384 gives 22528 * ln(1/4) / ln(1/2048) = 4096, and x = 49152
					// (signed -16384) gives -4096.
					value = +(int) (22528 * Math.log(x * dq) / d8);
				} else {
					value = -(int) (22528 * Math.log((65536 - x) * dq) / d8);
				}
				table[i++] = value;
				// The next word is read only while entries remain, so a file that ends right after
				// its last sample does not hit EOF.
				if (i < table.length) {
					x = readWord(in);
				}
			} while (i < table.length);
		} catch (IOException e) {
			Format.logError(name, e);
			table = null;
		} catch (ConfigException e) {
			Format.logError(name, e);
			table = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e)  {
					Format.logError(name, e);
				}
			}
		}
		if (table == null) {
			return table;
		}
		Format.log(name, file);
		return table;
	}

	private static int readWord(final BufferedInputStream in)
	  throws ConfigException, IOException {
		int b;
		if ((b = in.read()) == -1) {
			throw new ConfigException("Found EOF before expected length");
		}
		int t = b;
		if ((b = in.read()) == -1) {
			throw new ConfigException("Found EOF before expected length");
		}
		t |= b << 8;
		return t;
	}

	private int[] table;
	private int pos;
	private int attenuation;
	private boolean playing;

	/**
	 * A LUT for digital sound.
	 * @param table The table of values loaded from the file.
	 */
	public LookupTable(int[] table) {
		this.table = table == null ? defaultTable : table;
		this.playing = false;
		pos = 0;
	}

	public final void start() {
		this.playing = true;
		pos = 0;
	}

	public final void stop(final boolean immediate) {
		this.playing = false;
	}

	public final int nextSample() {
		if (!playing) {
			return 0;
		}
		final int x = table[pos++];
		if (pos == table.length) {
			this.playing = false;
		}
		// Convert the logarithmic value to linear.
		if (x > 0) {
			// Level 4096 with attenuation 0 gives 65536 >>> 2 = 16384, which restores the loaded
			// sample. An index of 32768 or more is silent, and a negative index is clamped to full
			// scale.
			int index = x + attenuation;
			if (index >= 32768) {
				return 0;
			} else if (index < 0) {
				index = 0;
			}
			final int result = expTable[(index) & (2048 - 1)] >>>
			  (index >>> 11);
			
			return result;
		}
		// A negative entry is a negative sample: its magnitude level is attenuated the same way
		// and the result is negated.
		int index = attenuation - x;
		if (index >= 32768) {
			return 0;
		} else if (index < 0) {
			index = 0;
		}
		final int result = -(expTable[(index) & (2048 - 1)] >>>
		  (index >>> 11));
		return result;
	}

	public final void setAttenuation(final int attenuation) {
		this.attenuation = attenuation;
	}
}
