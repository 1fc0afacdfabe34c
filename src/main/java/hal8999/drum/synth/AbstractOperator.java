package hal8999.drum.synth;

/**
 * Operator base with an envelope and a phase generator.
 */
public abstract class AbstractOperator {

	private final int rateScale;

	// Log > Linear
	protected static final int[] expTable = new int[2048];

	// Linear > Log
	private static final int[] logTable = new int[65536 + 1];
	static { // Initialize table
		// expTable[i] is 65536 * 2^(-i/2048), so 2048 entries span one halving (entry 1024 is
		// 46340). Larger levels shift right one bit per further 2048.
		for (int i = 0; i < expTable.length; i++) {
			expTable[i] = (int) (65536 * Math.pow(2, -0.0004882812500 * i));
		}
		// index 0 maps to the cutoff level, which attenuates to silence
		final double log256 = Math.log(0.0004882812500);
		final double d1 = Math.pow(2, 0) / 65536.0;
		logTable[0] = 32768;
		// logTable[i] works out to 2048 * (16 - log2 i), the inverse of expTable: entry 65536 is
		// 0, entry 32768 is 2048 and entry 1 is 32768.
		for (int i = 1; i <= 65536; i++) {
			logTable[i] = (int) (22528 * Math.log(i * d1) / log256);
		}
	}
	private int attackOffset;
	private int baseRate;
	private boolean keyOn;
	/** Reflect rate for envelope */
	private int releaseRate;
	private int attackRate;
	private boolean muted;

	/** Convert logarithmic value to linear value */
	protected static int attenuate(final int sample, final int offset) {
		// sample is signed and linear. Its magnitude becomes a log level, offset is added and
		// the sign is put back. A level of 32768 or more (sixteen halvings) gives 0. Example:
		// sample 16384 with offset 1024 gives level 5120 and returns 46340 >>> 2 = 11585.
		if (sample < 0) {
			final int index = -sample;
			int level = offset + logTable[index >= logTable.length ? logTable.length - 1 : index];
			level = level < 0 ? 0 : level;
			return level < 32768 ? -(expTable[level & 0x7ff] >>> (level >>> 11)) : 0;
		}
		// Magnitudes above 65536 are clamped to the last entry, which is level 0 before the
		// offset.
		final int index = sample >= logTable.length ? logTable.length - 1 : sample;
		int level = offset + logTable[index];
		level = level < 0 ? 0 : level;
		return level < 32768 ? expTable[level & 0x7ff] >>> (level >>> 11) : 0;
	}

	private int envelopeCounter; // Envelope counter
	private int counterStep;

// Envelope increment while the key is on.
	private int attackStep;

// Envelope increment after key off.
	private int releaseStep;

	private int levelOffset;
	private final int rateBase;
	private static int[] rateTable;

// table to represent the rate.
	private final int[] rateSteps;
	private int stepIndex;

	private final int rateAdjust;

// value register
	/** Value for step [15: 8] */
	private int valueHigh;
	/** Value for step [7:0] */
	private int valueLow;
	/** Value in decimal or hex */
	private boolean decimalMode;
	/** Sequence for value store */
	private int writeState;
	/** Function selector */
	private int mode;

// phase register
	private int step;
	/** Current phase */
	private int phase;

	// create the exponential decay table used right after key on
	private static int[] buildRateTable(final int clockRate) {
		if (rateTable == null) {
			// Built once, by the first constructor call, and shared; later calls return that array
			// whatever clockRate they pass. Entries fall geometrically from 112 << 20 (117440512)
			// toward 4096 over 0.006 * clockRate samples, since the ratio constant is 1/28672.
			rateTable = new int[(int) (0.006 * clockRate)];
			final double step = Math.pow(0.00003487723214285714286, 1 / (double) rateTable.length);
			for (int i = 0; i < rateTable.length; i++) {
				rateTable[i] = (int) (112 * (1 << 20) * Math.pow(step, i));
			}
		}
		return rateTable;
	}

	
	AbstractOperator(int sampleRate, final int clockRate) {
		// The phase step for a divider d is rateScale / d. sampleRate << 9 overflows from 4194304
		// upward.
		rateScale = ((sampleRate) << 9) / (clockRate >>> 6);
		// 1.34217728E11 is 2^27 * 1000, and 2^27 is the envelope counter's end point. The attack
		// and release steps therefore cover the full range in a number of samples proportional to
		// clockRate.
		this.rateBase = (int) (1.34217728E11 / clockRate);
		this.rateSteps = buildRateTable(clockRate);
		// getShift runs from this constructor before subclass fields are assigned, so overrides
		// must not read them. It must also come before setBaseRate, which adds rateAdjust.
		this.rateAdjust = getShift();
		setBaseRate(0);
		setAttackRate(0);
		setReleaseRate(0);
		// The rate setters must run first, because reset calls setKeyOn(false), which copies
		// releaseStep.
		reset(true);
	}

	protected abstract int getShift();

	final void reset(final boolean init) {
		if (init) {
			valueHigh = valueLow = 0;
			decimalMode = false;
			writeState = 0;
			mode = 7;
			step = phase = 0;
			// At 2^27 nextSample stops moving the counter, holding the operator at attenuation
			// 32768.
			envelopeCounter = 134217728;
		}
		setKeyOn(false);
		muted = false;
	}

	final void setConfig(final int config) {
		// A counter latch command (bits 4-5 clear) changes nothing.
		if ((config & 0x30) == 0) {
			return;
		}
		this.decimalMode = (config & 1) == 1;
		this.mode = (config >>> 1) & 7;
		this.writeState = (config >>> 4) & 3;
	}

	/**
	 * writeState 0 ignores writes. States 1 and 2 load one byte and recompute at once. States 3
	 * and 4 alternate low then high byte and recompute only after the high byte.
	 */
	final void writeValue(int value) {
		switch (writeState) {
		case 0:
			return;
		case 1:
			valueLow = value;
			break;
		case 2:
			valueHigh = value;
			break;
		case 3:
			valueLow = value;
			writeState = 4;
			return;
		case 4:
			valueHigh = value;
			writeState = 3;
		}

		// convert register value to the divider from which step is computed
		int stepval = decimalMode ? 1000 * (valueHigh >>> 4 & 15) + 100 * (valueHigh & 15) + 10 * (valueLow >>> 4 & 15) + (valueLow & 15) : (valueHigh << 8) | valueLow;

		switch (mode) {
		case 0:
			if (stepval == 0) {
				stepval = 65536;
			}
			phase = 0;
			break;
		case 1:
			if (stepval == 0) {
				stepval = 65536;
			}
			break;
		case 2:
			if (stepval == 0) {
				stepval = 65536;
			}
			break;
		case 3:
			// Modes 3 and 7 use one less than the written divider, with 0 and 1 wrapping to 65535
			// and 65536. The other modes treat 0 as 65536.
			if (stepval < 2) {
				stepval += 65536;
			}
			stepval--;
			break;
		case 4:
			if (stepval == 0) {
				stepval = 65536;
			}
			break;
		case 5:
			if (stepval == 0) {
				stepval = 65536;
			}
			break;
		case 6:
			if (stepval == 0) {
				stepval = 65536;
			}
			break;
		case 7:
			if (stepval < 2) {
				stepval += 65536;
			}
			stepval--;
		}
		// Dividers of 320 or less give step 0, which nextSample plays as silence and which freezes
		// the phase.
		step = stepval > 320 ? rateScale / stepval : 0;
	}

	final void setKeyOn(final boolean keyOn) {
		if (keyOn) {
			// A repeated key on is ignored, so a held key does not restart the attack.
			if (this.keyOn) {
				return;
			}
			counterStep = attackStep;
			// Key on plays rateSteps from the start as the attack. Key off jumps past the table,
			// so the counter only grows by releaseStep.
			envelopeCounter = rateSteps[0];
			stepIndex = 0;
		} else {
			counterStep = releaseStep;
			stepIndex = rateSteps.length;
		}
		this.keyOn = keyOn;
	}

	/** Indicate phase and progressive amplification */
	final int nextSample() {
		if (muted) {
			envelopeCounter = 134217728;
		} else if (envelopeCounter < 134217728) {
			if (stepIndex < rateSteps.length) {
				envelopeCounter = rateSteps[stepIndex++];
			} else {
				envelopeCounter += counterStep;
			}
		}
		// amp is an attenuation: the first attack entry gives 28672, near silence, and the last
		// gives about 1, full level.
		final int amp = step > 0 ? envelopeCounter >>> 12 : 32768;
		final int value = computeOutput(phase, amp, levelOffset);
		switch (mode) {
		case 0:
			final int current = phase + step;
			// Mode 0 is one-shot: the phase rises to 16384 once, then parks at 32768 until a new
			// write clears it. Other modes wrap at 16 bits.
			phase = (current < (4 * 4096)) ? current : 32768;
			break;
		default:
			phase = (phase + step) & 0xffff;
			break;
		}
		return value;
	}

	protected abstract int computeOutput(final int phase, final int amp, final int levelOffset);

	public final void setMuted(boolean muted) {
		this.muted = muted;
	}

	final void setAttackOffset(final int rate) {
		// 0 means off (32768, silent). Values 1 to 5 give 4096 down to 0 in steps of 1024, half a
		// halving in expTable terms.
		attackOffset = rate == 0 ? 32768 : 1024 * (5 - (rate));
		levelOffset = attackOffset + baseRate;
	}

	final void setBaseRate(final int rate) {
		// Same scale as setAttackOffset, plus the subclass's getShift value.
		baseRate = rate == 0 ? 32768 : 1024 * (5 - (rate)) + rateAdjust;
		levelOffset = attackOffset + baseRate;
	}

	final void setAttackRate(final int rate) {
		attackRate = rate;
		// Higher rates give smaller steps and a longer slope; rate 0 gives rateBase / 2500.
		attackStep = rateBase / (2500 + 2000 * attackRate);
	}

	public final void setReleaseRate(final int rate) {
		releaseRate = rate;
		releaseStep = rateBase / (500 + 1400 * releaseRate);
	}
}
