/*
 * Emulates four down-counting channels that raise interrupts through a ChannelSink when they
 * expire. writeRegister takes either a control word or, after a control word with bit 2 set, a
 * time constant. advance counts timer-mode channels down by elapsed time, while advanceNoise
 * counts channel 3 in counter mode by one per call. The per-channel arrays are all indexed 0 to 3.
 */
package sound.psg;

import hal8999.z80.core.ChannelSink;

public final class EnvelopeChannel {
	private ChannelSink sink;
	private int[] controls = new int[4];
	private boolean[] running = new boolean[4];
	private boolean[] halted = new boolean[4];
	private boolean[] notifyOnEnd = new boolean[4];
	private int[] handles = new int[4];
	private int[] reloadValue = new int[4];
	private int[] counter = new int[4];
	private int[] shift = new int[4];

	public EnvelopeChannel(ChannelSink sink) {
		this.sink = sink;
		handles[3] = handles[2] = handles[1] = handles[0] = 0;
		init();
	}

	public void init() {
		controls[3] = controls[2] = controls[1] = controls[0] = 0;
		running[3] = running[2] = running[1] = running[0] = false;
		halted[3] = halted[2] = halted[1] = halted[0] = false;
		notifyOnEnd[3] = notifyOnEnd[2] = notifyOnEnd[1] = notifyOnEnd[0] = false;
	}

	/**
	 * Bit 2 of the stored control word means the next write is a time constant; it is cleared
	 * afterwards so later writes are control words again. On channel 0 a value with bit 0 clear
	 * sets the interrupt handles instead: 0x48 gives base 0x24 and handles 0x24 to 0x27.
	 */
	public final void writeRegister(int channel, int value) {
		if ((controls[channel] & 4) == 0) {
			if (channel == 0 && (value & 1) == 0) {
				int base = (value & 248) >>> 1;
				handles[0] = base;
				handles[1] = base | 1;
				handles[2] = base | 2;
				handles[3] = base | 3;
			} else {
				controls[channel] = value;
				// Bit 7 enables the interrupt on expiry; bit 1 stops the channel.
				notifyOnEnd[channel] = (value & 128) == 128;
				if ((value & 2) == 2) {
					halted[channel] = running[channel] = false;
				}
			}
		} else {
			// A zero constant counts as 256. With bit 6 clear the constant is scaled by 2^10, or
			// 2^14 with bit 5, so advance can subtract raw time; with bit 6 set the channel is
			// driven by advanceNoise instead.
			if (value == 0) {
				value = 256;
			}
			if ((controls[channel] & 64) == 0) {
				shift[channel] = (controls[channel] & 32) == 0 ? 10 : 14;
				reloadValue[channel] = value << shift[channel];
				running[channel] = true;
				halted[channel] = false;
			} else {
				shift[channel] = 0;
				reloadValue[channel] = value;
				running[channel] = false;
				halted[channel] = true;
			}

			// The counter is reloaded only when the control word had bit 1 set; otherwise the new
			// constant takes effect at the next expiry.
			if ((controls[channel] & 2) == 2) {
				counter[channel] = reloadValue[channel];
			}

			controls[channel] = controls[channel] & 251;
		}

	}

	public final int readLevel(int channel) {
		// Removes the scaling so the value is in constant units, e.g. a counter of 102400 with
		// shift 10 reads 100.
		return counter[channel] >> shift[channel] & 0xff;
	}

	/**
	 * Returns bits 1, 2 and 4 for channels 0, 1 and 2 that expired in this step; an expired
	 * counter restarts from reloadValue, discarding any overshoot.
	 */
	public final int advance(int amount) {
		int result = 0;
		if (running[0]) {
			counter[0] -= amount;
			if (counter[0] <= 0) {
				if (notifyOnEnd[0]) {
					sink.raiseInterrupt(handles[0]);
				}

				counter[0] = reloadValue[0];
				result = 1;
			}
		}

		if (running[1]) {
			counter[1] -= amount;
			if (counter[1] <= 0) {
				if (notifyOnEnd[1]) {
					sink.raiseInterrupt(handles[1]);
				}

				counter[1] = reloadValue[1];
				result |= 2;
			}
		}

		if (running[2]) {
			counter[2] -= amount;
			if (counter[2] <= 0) {
				if (notifyOnEnd[2]) {
					sink.raiseInterrupt(handles[2]);
				}

				counter[2] = reloadValue[2];
				result |= 4;
			}
		}

		if (running[3]) {
			counter[3] -= amount;
			if (counter[3] <= 0) {
				if (notifyOnEnd[3]) {
					sink.raiseInterrupt(handles[3]);
				}

				counter[3] = reloadValue[3];
			}
		}

		return result;
	}

	public final void advanceNoise(int amount) {
		// Only channel 3 in counter mode is decremented, by one per call.
		if (halted[3]) {
			--counter[3];
			if (counter[3] <= 0) {
				if (notifyOnEnd[3]) {
					sink.raiseInterrupt(handles[3]);
				}

				counter[3] = reloadValue[3];
			}
		}

	}
}
