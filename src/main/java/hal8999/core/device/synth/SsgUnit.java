package hal8999.core.device.synth;

/**
 * AY-3-8910 / YM2149 sound chip: three square-wave tone channels, a noise generator, one
 * envelope, the mixer and the two I/O ports, in sixteen registers reached through an address
 * latch. nextSample steps the chip by one output sample and returns the mix of the three channels.
 */
public final class SsgUnit {
	/**
	 * Levels for the 32 envelope steps, 2^(-1/8) (0.75 dB) apart; entries 0 and 1 are silent. A
	 * fixed volume v uses entry 2v+1, so the 16 volume steps are 1.5 dB apart.
	 */
	private static final int[] levelTable = new int[32];

	static {
		for (int i = 2; i < 32; i++) {
			levelTable[i] = (int)(16384 * Math.pow(2, (i - 31) / 8.0));
		}
	}

	/** Chip clocks per output sample, in 1/256 clock. */
	private final int cyclesPerSample;
	/** 0 gives the 16 envelope steps of the AY-3-8910, any other value the 32 of the YM2149. */
	private final int type;
	private final boolean positive;
	private int[] levels = new int[32];
	private int[] regs = new int[16];
	private int address;
	private int[] toneCount = new int[3];
	private int[] toneBit = new int[3];
	private int noiseCount;
	private int noiseShift;
	private int noiseBit;
	private int envelopeShape;
	private int envelopeCount;
	private int envelopeStep;
	private int envelopeInvert;
	private boolean envelopeHeld;

	/**
	 * @param clock
	 * chip clock in Hz
	 * @param rate
	 * output sample rate
	 * @param type
	 * 0 for the AY-3-8910, else YM2149 (finer envelope steps)
	 * @param positive
	 * false negates the output
	 * @param boost
	 * volume setting, as setVolume
	 */
	public SsgUnit(final int clock, final int rate, final int type, final boolean positive, final int boost) {
		this.cyclesPerSample = (int)(((long)clock << 8) / rate);
		this.type = type;
		this.positive = positive;
		reset();
		setVolume(boost);
	}

	/** Clears every register: all volumes 0, so the chip is silent. */
	public final void reset() {
		for (int i = 0; i < 16; i++) {
			regs[i] = 0;
		}
		for (int i = 0; i < 3; i++) {
			toneCount[i] = toneBit[i] = 0;
		}
		address = 0;
		noiseCount = 0;
		noiseShift = 1;
		noiseBit = 0;
		writeEnvelopeShape(0);
	}

	/** Latches the register number for the next writeData or readData. */
	public final void writeAddress(final int value) {
		address = value & 0x0F;
	}

	/** Writes the latched register. Unused bits of a register are stored as 0. */
	public final void writeData(final int value) {
		switch (address) {
		case 1: case 3: case 5: case 13:
			regs[address] = value & 0x0F;
			break;
		case 6: case 8: case 9: case 10:
			regs[address] = value & 0x1F;
			break;
		default:
			regs[address] = value & 0xFF;
			break;
		}
		if (address == 13) {
			writeEnvelopeShape(regs[13]);
		}
	}

	/** Reads the latched register. An I/O port set to input (R7 bit 6 or 7 clear) reads 0xFF. */
	public final int readData() {
		if (address >= 14 && (regs[7] & (address == 14 ? 0x40 : 0x80)) == 0) {
			return 0xFF;
		}
		return regs[address];
	}

	/**
	 * Shapes 0-7 behave as 9 (fall, then hold at 0) or 15 (rise, then hold at 0). The envelope
	 * restarts at its first step.
	 */
	private void writeEnvelopeShape(int shape) {
		if ((shape & 0x08) == 0) {
			shape = ((shape & 0x04) == 0) ? 0x09 : 0x0F;
		}
		envelopeShape = shape;
		envelopeInvert = ((shape & 0x04) == 0) ? 0 : 0x1F;
		envelopeStep = 0x1F;
		envelopeCount = 0;
		envelopeHeld = false;
	}

	/** One envelope step: count down 31..0, then repeat, alternate or hold as R13 says. */
	private void stepEnvelope() {
		if (envelopeHeld || --envelopeStep >= 0) {
			return;
		}
		if ((envelopeShape & 0x02) != 0) {
			envelopeInvert ^= 0x1F;
		}
		if ((envelopeShape & 0x01) != 0) {
			envelopeHeld = true;
			envelopeStep = 0;
		} else {
			envelopeStep = 0x1F;
		}
	}

	/**
	 * Tone channels toggle every 8 x period clocks (R0-R5, 12 bits), the 17-bit noise register
	 * shifts every 16 x period clocks (R6, 5 bits), and the envelope steps every 8 x period clocks
	 * (R11-R12, 16 bits); a period of 0 counts as 1.
	 */
	public final int nextSample() {
		for (int i = 0; i < 3; i++) {
			final int half = Math.max(1, regs[i * 2] | (regs[i * 2 + 1] << 8)) << 11;
			toneCount[i] += cyclesPerSample;
			if (toneCount[i] >= half) {
				toneBit[i] ^= (toneCount[i] / half) & 1;
				toneCount[i] %= half;
			}
		}
		final int noisePeriod = Math.max(1, regs[6]) << 12;
		for (noiseCount += cyclesPerSample; noiseCount >= noisePeriod; noiseCount -= noisePeriod) {
			// taps at bits 0 and 3, fed back into bit 16
			noiseShift = (noiseShift >>> 1) | (((noiseShift ^ (noiseShift >>> 3)) & 1) << 16);
			noiseBit = noiseShift & 1;
		}
		final int envelopePeriod = Math.max(1, regs[11] | (regs[12] << 8)) << 11;
		for (envelopeCount += cyclesPerSample; envelopeCount >= envelopePeriod; envelopeCount -= envelopePeriod) {
			stepEnvelope();
		}
		// the AY-3-8910 has 16 envelope steps: each level lasts two of the 32 steps
		final int envelopeLevel = (type == 0) ? ((envelopeStep ^ envelopeInvert) | 1) : (envelopeStep ^ envelopeInvert);
		int value = 0;
		for (int i = 0; i < 3; i++) {
			// a channel sounds while both its enabled sources are high; a disabled source counts as high
			final int mixer = regs[7] >>> i;
			if (((toneBit[i] | mixer) & ((noiseBit | (mixer >>> 3)) & 1)) != 0) {
				final int amplitude = regs[8 + i];
				value += levels[((amplitude & 0x10) != 0) ? envelopeLevel : (amplitude << 1) | 1];
			}
		}
		return value;
	}

	/** Sets the volume of output: 0 silences it, 1 to 5 give shifts 4 down to 0. */
	public final void setVolume(final int boost) {
		final int shift = boost == 0 ? 15 : 5 - boost;
		for (int n = 0; n < levels.length; n++) {
			levels[n] = (positive ? 1 : -1) * (levelTable[n] >>> shift);
		}
	}
}
