/*
 * Emulates three programmable countdown channels: writeControl sets a channel's mode, BCD flag and
 * byte-access pattern, writeData loads the count and restarts it, and clock advances all three by
 * elapsed time. clock returns a bit per channel whose output fired, with counts kept multiplied by
 * 64 * scale.
 */
package sound.psg;

public final class ToneChannel {
	private static final int[] BIT_MASKS = new int[] {1, 2, 4};
	private int[] highDigits = new int[3];
	private int[] lowDigits = new int[3];
	private boolean[] bcdMode = new boolean[3];
	private int[] writeStage = new int[3];
	private int[] mode = new int[3];
	private int[] remaining = new int[3];
	private int[] period = new int[3];
	private int[] halfPeriod = new int[3];
	private final int scale;

	public ToneChannel(int divider) {
		scale = 2;
		reset();
	}

	public final void reset() {
		for (int c = 0; c < 3; ++c) {
			lowDigits[c] = highDigits[c] = 0;
			bcdMode[c] = false;
			writeStage[c] = mode[c] = 0;
			// remaining of -1 keeps the counting modes other than 3 and 7 silent until a count is
			// written.
			remaining[c] = -1;
			period[c] = halfPeriod[c] = 0;
		}

	}

	/**
	 * Bits 7-6 select the channel, with 3 ignored; access bits 5-4 of 0 are ignored; bits 3-1 give
	 * the mode and bit 0 selects BCD.
	 */
	public final void writeControl(int value) {
		int c = value >>> 6;
		if (c == 3) {
			return;
		}

		if ((value >>> 4 & 3) == 0) {
			return;
		}

		bcdMode[c] = (value & 1) == 1;
		mode[c] = value >>> 1 & 7;
		writeStage[c] = value >>> 4 & 3;
	}

	public final void writeData(int c, int data) {
		// Stage 1 loads only the low byte and stage 2 only the high byte, each applied at once;
		// stage 3 alternates low then high through stage 4, rebuilding the count only after the
		// high byte.
		switch (writeStage[c]) {
			case 0:
				return;
			case 1:
				lowDigits[c] = data;
				break;
			case 2:
				highDigits[c] = data;
				break;
			case 3:
				lowDigits[c] = data;
				writeStage[c] = 4;
				return;
			case 4:
				highDigits[c] = data;
				writeStage[c] = 3;
		}

		int p;
		if (bcdMode[c]) {
			// BCD example: high 0x12 and low 0x34 give 1234, while in binary the same bytes give
			// 0x1234 = 4660.
			p = 1000 * (highDigits[c] >>> 4 & 15) + 100 * (highDigits[c] & 15) + 10 * (lowDigits[c] >>> 4 & 15) + (lowDigits[c] & 15);
		} else {
			p = (highDigits[c] << 8) + lowDigits[c];
		}

		// A count of 0 means 65536; modes 3 and 7 also subtract one, so 1 becomes 65536 and 0
		// becomes 65535.
		switch (mode[c]) {
			case 0:
			case 1:
			case 6:
				if (p == 0) {
					p = 65536;
				}
				break;
			case 2:
				if (p == 0) {
					p = 65536;
				}
				break;
			case 3:
			case 7:
				if (p < 2) {
					p += 65536;
				}

				--p;
				break;
			case 4:
			case 5:
				if (p == 0) {
					p = 65536;
				}
		}

		// Scaled by 64 * scale = 128: a count of 100 gives period 12800 and halfPeriod 6400.
		p = p << 6;
		p *= scale;
		period[c] = p;
		halfPeriod[c] = p >>> 1;
		remaining[c] = p;
	}

	public final int clock(int amount) {
		return step(0, amount) | step(1, amount) | step(2, amount);
	}

	/**
	 * Modes 2 and 6 fire whenever remaining goes negative and add whole periods back; modes 3 and
	 * 7 wrap and report the channel while remaining is in the lower half; other modes fire once
	 * when the count runs out and stay quiet because remaining stays negative.
	 */
	private int step(int channel, int amount) {
		switch (mode[channel]) {
			case 2:
			case 6:
				if (remaining[channel] >= 0) {
					remaining[channel] -= amount;
					if (remaining[channel] < 0) {
						while (remaining[channel] < 0) {
							remaining[channel] += period[channel];
						}

						return BIT_MASKS[channel];
					}
				}

				return 0;
			default:
				if (remaining[channel] >= 0) {
					remaining[channel] -= amount;
					if (remaining[channel] < 0) {
						return BIT_MASKS[channel];
					}
				}

				return 0;
			case 3:
			case 7:
				remaining[channel] -= amount;
				if (remaining[channel] < 0) {
					remaining[channel] = period[channel] + remaining[channel];
				}

				return remaining[channel] <= halfPeriod[channel] ? BIT_MASKS[channel] : 0;
		}
	}
}
