/*
 * Produces beeper samples from a waveform table sized, where the rate allows, to hold whole cycles
 * of a 2400 Hz tone, optionally overlaid with a relay sweep read from a 1024-byte block of a ROM
 * stream. The constructor sizes and fills the table and picks a relay row; setWaveform rebuilds
 * either later. Each sample call masks table[phase] with bitMask and wraps phase at period. While
 * sweeping, it also adds relayData entries until sweepEnd. setSweep starts a sweep when bit 3
 * changes, and setInverted gates the tone by bit 5.
 */
package hal8999.core;

import app.ppi.PpiHost;
import emu.j80.MachineConfig;
import app.setup.ControllerPort;
import app.setup.ShiftRegister;
import hal8999.j80.bus.CpuBase;
import hal.sound.boards.Board;
import hal.sound.boards.SoundAdapter;
import hal.sound.boards.SoundBoard;
import font.truetype.Format;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;

public abstract class ToneGenerator {
	public int[] table;
	public int frequency;
	public int harmonics;
	public int period;
	public int phase;
	public int bitMask;
	public boolean sweeping;
	public int modeFlags;
	public int[][] relayTable;
	public int[] relayData;
	public int sweepPos;
	public int sweepEnd;
	public int sweepStep;
	public int rate;
	public CpuBase descriptor;
	public ControllerPort config;
	public ShiftRegister dispatcher;
	public Board logger;
	public SoundBoard storage;
	public SoundAdapter media;
	public int lastOutput;
	public PpiHost monitor;
	
	public abstract ClockSource createChannel(int index, int n, int[] param);
	public void setMuted(boolean b) {
	}

	public int nextSample(int delta) {
		// bitMask is -1 to pass the table sample or 0 to silence it; a running sweep is added
		// either way.
		int result = bitMask & table[phase];
		++phase;
		phase %= period;
		if (sweeping) {
			result += relayData[sweepPos];
			sweepPos += sweepStep;
			sweeping = sweepPos < sweepEnd;
		}
		return result;
	}
	
	public int nextSampleKept(int delta) {
		int result = bitMask & table[phase];
		++phase;
		phase %= period;
		if (sweeping) {
			result += relayData[sweepPos];
			sweepPos += sweepStep;
			sweeping = sweepPos < sweepEnd;
		}
		return this.lastOutput = result;
	}
	
	public int getLastOutput() {
		return this.lastOutput;
	}

	public void setWaveform(int type, int level) {
		switch (type) {
			case 0:
				int amplitude = level;
				// Levels 1 to 5 shift 16383 right by 5 - level, so 5 gives 16383 and 1 gives 1023;
				// level 0 fills the table with zeros.
				if (harmonics == 0) {
					// Plain square wave
					if (amplitude > 0) {
						amplitude = 16383;
						amplitude >>>= 5 - level;
					}
					double w = Math.PI * 2 * frequency / table.length;
					for (int i = 0; i < table.length; ++i) {
						if (Math.sin(w * (i + 1)) > 0) {
							table[i] = amplitude;
						}
						else {
							table[i] = 0;
						}
					}
				}
				else {
					// Square wave built from its odd harmonics
					if (amplitude > 0) {
						amplitude = 16383;
						amplitude >>>= 6 - level;
					}
					double w = Math.PI * 2 * frequency / table.length;
					for (int i = 0; i < table.length; ++i) {
						double s = 0;
						for (int l = 0; l < harmonics; ++l) {
							s += 1 / (double)(2 * l + 1) * Math.sin(w * (2 * l + 1) * i);
						}
						table[i] = (int)(s * (4 / Math.PI) * amplitude + amplitude);
					}
				}
				break;
			case 1:
				this.relayData = this.relayTable[level];
				break;
			case 2:
				break;
		}
	}
	
	public String getSoundName(int type) {
		String result = null;
		switch (type) {
			case 0:
				result = "BEEP";
				break;
			case 1:
				result = "Relay Sound";
				break;
			case 2:
				result = null;
				break;
		}
		return result;
	}
	
	public String getStatusText() {
		return "SYS : == NC ==";
	}

	public void setType(int n) {
		/* empty */
	}

	public boolean isCustomType() {
		return false;
	}

	public ToneGenerator(
		MachineConfig cfg,
		ShiftRegister reg,
		CpuBase descriptor,
		ControllerPort config,
		PpiHost monitor
	) {
		this.rate = cfg.rates[1];
		int[] level = cfg.slotTables[0][0];
		this.dispatcher = reg;
		this.descriptor = descriptor;
		this.config = config;
		this.monitor = monitor;
		harmonics = cfg.beepVolume;
		bitMask = cfg.isPc8001 ? -1 : 0;
		modeFlags = cfg.isPc8001 ? 8 : 0;
		frequency = 1;
		// Stops at the first frequency that makes rate * frequency / 2400 whole: 44100 needs 8,
		// for period 147, and 48000 needs 1, for period 20. With no match, frequency ends at 33.
		for ( ; frequency <= 32; ++frequency) {
			float f = (float)rate * (float)frequency / 2400;
			if (Math.round((f - Math.round(f)) * 100) == 0) {
				break;
			}
		}
		period = Math.round((float)rate * (float)frequency / 2400);
		table = new int[period];
		setWaveform(0, level[0]);
		this.relayTable = new int[6][1024];
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(cfg.romStream);
			in.skip(cfg.romBank * 1024);
			for (int i = 0; i < 1024; ++i) {
				// Bytes are read signed, and row n holds them shifted left by n + 1, so row 5
				// spans -8192 to 8128; after an IOException, unread entries stay 0.
				byte value = (byte) in.read();
				relayTable[0][i] = 0;
				relayTable[1][i] = value << 2;
				relayTable[2][i] = value << 3;
				relayTable[3][i] = value << 4;
				relayTable[4][i] = value << 5;
				relayTable[5][i] = value << 6;
			}
		}
		catch (IOException e) {
			Format.logError("RELAY", e);
		}
		finally {
			if (in != null) {
				try  {
					in.close();
				}
				catch (IOException e) {
					Format.warn("RELAY", e);
				}
			}
		}
		setWaveform(1, level[1]);
		// Step 2 at lower rates keeps a half sweep similar in time: 512 entries last 512 samples
		// at 44100 and 256 at 22050.
		this.sweepStep = (rate > 24000) ? 1 : 2;
	}

	/**
	 * Silences the tone for a machine that does not start at once; a quick start plays it ahead
	 * instead.
	 */
	public void prepare() {
		bitMask = 0x0;
	}

	public void setSweep(int level) {
		// Only a change of bit 3 against modeFlags starts a sweep: clear plays entries 512 to
		// 1023, set plays 0 to 511.
		int m = level & 0x8;
		if ((modeFlags ^ m) == 0x0) {
			return;
		}
		if (m == 0x0) {
			sweepPos = 512;
			sweepEnd = 1024;
		}
		else {
			sweepPos = 0;
			sweepEnd = 512;
		}
		sweeping = true;
		modeFlags = m;
	}

	public void setInverted(int level) {
		bitMask = (level & 0x20) == 0x20 ? -1 : 0;
	}

	public boolean isInverted() {
		return bitMask == -1;
	}

	/**
	 * An n of 0 goes through the overridable passthroughFile, 2 goes through storage, and any
	 * other n returns in unchanged; resolveBackupFile mirrors this with createRomFile.
	 */
	public File resolveFile(int n, File in) {
		File result = in;
		switch (n) {
			case 0:
				result = passthroughFile(in);
				break;
			case 1:
				// used as given
				break;
			case 2:
				result = this.storage.openRomFile(in);
				break;
			case 3:
				// used as given
				break;
		}
		return result;
	}

	public File passthroughFile(File in) {
		return in;
	}

	public File resolveBackupFile(int n, File in) {
		File result = in;
		switch (n) {
			case 0:
				result = passthroughBackupFile(in);
				break;
			case 1:
				// used as given
				break;
			case 2:
				result = this.storage.createRomFile(in);
				break;
			case 3:
				// used as given
				break;
		}
		return result;
	}

	public File passthroughBackupFile(File in) {
		return in;
	}

	protected int nextValue(int adjust, int value) {
		monitor.writeRaw(adjust);
		// A positive value replaces the table sample, yet phase still advances and the sweep still
		// adds.
		int result = value > 0 ? value : bitMask & table[phase];
		++phase;
		phase %= period;
		if (sweeping) {
			result += relayData[sweepPos];
			sweepPos += sweepStep;
			sweeping = sweepPos < sweepEnd;
		}
		return result;
	}

	protected int nextOutput(int adjust, int value) {
		monitor.writeRaw(adjust);
		int result = value > 0 ? value : bitMask & table[phase];
		++phase;
		phase %= period;
		if (sweeping) {
			result += relayData[sweepPos];
			sweepPos += sweepStep;
			sweeping = sweepPos < sweepEnd;
		}
		return this.lastOutput = result;
	}
}
