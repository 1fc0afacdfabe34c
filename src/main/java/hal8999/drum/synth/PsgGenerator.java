/*
 * Models three programmable counters used as square-wave sources, plus a fourth counter that
 * follows channel 0's configuration. setConfig picks a counter's mode and how writeValue loads its
 * binary or BCD divider, and writeValue turns that divider into a phase step. nextSample sums bit
 * 15 of three phases, each shifted down by a per-channel amount set from the boost, the setLevels
 * enable bits and the mix flag, then advances all four counters.
 */
package hal8999.drum.synth;

public final class PsgGenerator {
	public boolean toneOn;
	public boolean mixEnabled;
	private int shift2;
	private int shift1;
	private final int clockFreq;
	private int[] shifts = new int[3];
	private boolean[] channelEnabled = new boolean[3];
	private int[] valueHigh = new int[4];
	private int[] valueLow = new int[4];
	private boolean[] decimalMode = new boolean[4];
	private int[] writeState = new int[4];
	private int[] mode = new int[4];
	private int[] step = new int[4];
	private int[] phase = new int[4];
	public int outIndex;

	public PsgGenerator(final int clockRate, final int sampleRate, final int boost) {
		this(clockRate, sampleRate, false, false, boost);
	}

	/**
	 * @param clockRate
	 * master clock
	 * @param sampleRate
	 * output sample rate
	 * @param boost
	 * volume setting
	 */
	public PsgGenerator(final int clockRate, final int sampleRate, final boolean mute, final boolean forceMute,
			final int boost) {
		clockFreq = ((clockRate) << 9) / (sampleRate >>> 7);
		toneOn = !mute;
		mixEnabled = toneOn || forceMute;
		// With mixing off, nextSample reads counter 3's phase in place of channel 0's.
		outIndex = mixEnabled ? 0 : 3;
		reset(true);
		setVolume(boost);
	}

	/** Initialization process */
	public final void reset(final boolean init) {
		if (!init) {
			return;
		}
		for (int i = 0; i < 4 - 1; i++) {
			valueHigh[i] = valueLow[i] = 0;
			decimalMode[i] = false;
			writeState[i] = 0;
			mode[i] = 7;
			step[i] = phase[i] = 0;
		}
		valueHigh[3] = valueLow[3] = 0;
		decimalMode[3] = false;
		mode[3] = 7;
		writeState[3] = 3; // channel 3 alternates low and high byte writes
		// Counter 3 starts stepping as if its divider were 65536.
		step[3] = clockFreq / 65536;
		phase[3] = 0;
	}

	/** select function */
	public final void setConfig(int config) {
		// The top two bits pick the channel, and 3 is ignored, as is a counter latch command (bits
		// 4-5 clear). A config for channel 0 is also copied to channel 3.
		final int s = config >>> 6;
		if (s == 3 || (config & 0x30) == 0) {
			return;
		}
		switch (s) {
		case 2:
			decimalMode[s] = (config & 1) == 1;
			mode[s] = (config >>> 1) & 7;
			writeState[s] = (config >>> 4) & 3;
			return;
		case 1:
			decimalMode[s] = (config & 1) == 1;
			mode[s] = (config >>> 1) & 7;
			writeState[s] = (config >>> 4) & 3;
			return;
		case 0:
			decimalMode[3] = decimalMode[s] = (config & 1) == 1;
			mode[3] = mode[s] = (config >>> 1) & 7;
			writeState[3] = writeState[s] = (config >>> 4) & 3;
		default:
			return;
		}
	}

	/** set value */
	public final void writeValue(int ch, int value) {
		// States 1 and 2 replace one byte and recompute. State 3 stores the low byte and waits;
		// state 4 then stores the high byte, recomputes and returns to 3. Example: 0x34 then 0x12
		// gives 0x1234 = 4660, or 1234 in BCD mode.
		switch (writeState[ch]) {
		case 0:
			return;
		case 1:
			valueLow[ch] = value;
			break;
		case 2:
			valueHigh[ch] = value;
			break;
		case 3:
			valueLow[ch] = value;
			writeState[ch] = 4;
			return;
		case 4:
			valueHigh[ch] = value;
			writeState[ch] = 3;
		}
		// convert register value to the divider from which step is computed
		int st = decimalMode[ch] ? 1000 * (valueHigh[ch] >>> 4 & 15) + 100 * (valueHigh[ch] & 15) + 10 * (valueLow[ch] >>> 4 & 15) + (valueLow[ch] & 15) : (valueHigh[ch] << 8) | valueLow[ch];
		switch (mode[ch]) {
		case 0:
			if (st == 0) {
				st = 65536;
			}
			phase[ch] = 0;
			break;
		case 1:
			if (st == 0) {
				st = 65536;
			}
			break;
		case 2:
			if (st == 0) {
				st = 65536;
			}
			break;
		case 3:
			// Modes 3 and 7 use the value minus one, with 0 and 1 wrapping to 65535 and 65536; for
			// example, 1000 becomes 999.
			if (st < 2) {
				st += 65536;
			}
			st--;
			break;
		case 4:
			if (st == 0) {
				st = 65536;
			}
			break;
		case 5:
			if (st == 0) {
				st = 65536;
			}
			break;
		case 6:
			if (st == 0) {
				st = 65536;
			}
			break;
		case 7:
			if (st < 2) {
				st += 65536;
			}
			st--;
		}
		// A divider of 320 or less gives step 0, which holds the phase.
		step[ch] = st > 320 ? clockFreq / st : 0;
	}

	public final void setLevels(final int control) {
		// Control bit 3 enables channel 0, bit 6 channel 1 and bit 7 channel 2; shift 16 turns a
		// channel's 0x8000 bit into 0.
		shifts[0] = (channelEnabled[0] = (control & 0x08) == 0x08) ? shift2 : 16;
		shifts[1] = (channelEnabled[1] = (control & 0x40) == 0x40) ? shift1 : 16;
		shifts[2] = (channelEnabled[2] = (control & 0x80) == 0x80) ? shift1 : 16;
	}

	public final int nextSample() {
		// With boost 4, shift2 is 2, so a high channel adds 0x8000 >>> 2 = 8192; the sum is taken
		// before the phases advance and is returned negated.
		final int mixer = ((phase[outIndex] & 0x8000) >>> shifts[0]) + ((phase[1] & 0x8000) >>> shifts[1])
				+ ((phase[2] & 0x8000) >>> shifts[2]);
		// generate
		for (int i = 0; i < phase.length; i++) {
			switch (mode[i]) {
			case 0:
				final int current = phase[i] + step[i];
				// Mode 0 counts up once: on reaching 16384 the phase latches at 32768, which keeps
				// bit 15 high until writeValue resets it.
				phase[i] = (current < (4 * 4096)) ? current : 32768;
				break;
			default:
				phase[i] = (phase[i] + step[i]) & 0xffff;
			}
		}
		return -mixer;
	}

	public final void setVolume(final int boost) {
		shift2 = boost == 0 ? 16 : 6 - boost;
		updateShifts();
	}

	public void updateShifts() {
		// mixEnabled is public, so after it changes this must be called for channels 1 and 2 to
		// follow.
		shift1 = mixEnabled ? shift2 : 16;
		shifts[0] = channelEnabled[0] ? shift2 : 16;
		shifts[1] = channelEnabled[1] ? shift1 : 16;
		shifts[2] = channelEnabled[2] ? shift1 : 16;
	}
}
