/*
 * Checks the signal filters LowPassFilter, which works as low-pass or high-pass depending on the
 * flag given to setCutoff, LowpassFilter and the band-pass ResonanceFilter. Each is driven through
 * peak with a generated input: a constant for DC, an alternating or square wave for high
 * frequencies, or a sine at the band centre. The largest output in the settled half is compared
 * with the input level.
 */
package hal8999.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LowPassFilterTest {

	/** The largest output magnitude over the last half of n samples of in(i). */
	static int peak(java.util.function.IntUnaryOperator filter, java.util.function.IntUnaryOperator in, int n) {
		int peak = 0;
		for (int i = 0; i < n; i++) {
			int out = filter.applyAsInt(in.applyAsInt(i));
			// Only the second half counts, so the start-up transient of each filter is ignored.
			if (i >= n / 2) peak = Math.max(peak, Math.abs(out));
		}
		return peak;
	}

	@Test
	void lowPassPassesDcAndDampsHighFrequency() {
		LowPassFilter lpf = new LowPassFilter(44100, 7);
		lpf.setCutoff(0.001, false);
		assertEquals(32640, peak(lpf::process, i -> 32640, 4000), 2);
		// 22050 Hz at full scale
		assertTrue(peak(lpf::process, i -> (i & 1) * 32640 - 16320, 4000) < 300);
	}

	@Test
	void highPassBlocksDcAndZeroCutoffPassesInput() {
		LowPassFilter hpf = new LowPassFilter(44100, 7);
		hpf.setCutoff(0.0005, true);
		// 7F80h is 32640, the same DC level the low-pass lets through, here held under 2.
		assertTrue(peak(hpf::process, i -> 0x7f80, 4000) < 2);
		hpf.setCutoff(0, true);
		// A cutoff of 0 returns even the first sample unchanged.
		assertEquals(0x7f80, hpf.process(0x7f80));
	}

	@Test
	void biquadLowPassPassesDcAndDampsHighFrequency() {
		LowpassFilter lpf = new LowpassFilter(44100, 196);
		assertEquals(10000, peak(lpf::process, i -> 10000, 4000), 2);
		lpf = new LowpassFilter(44100, 157.6, 0.743);
		// The sign flips every 8 samples, a 16-sample period: 44100 / 16 = 2756.25 Hz.
		assertTrue(peak(lpf::process, i -> (i & 8) == 0 ? 10000 : -10000, 4000) < 100);
	}

	@Test
	void bandPassPassesItsCentreAndBlocksDc() {
		ResonanceFilter bpf = new ResonanceFilter(44100, 441, 4);
		// A 100-sample period at 44100 Hz is 441 Hz, the filter's centre, so the peak stays within
		// 50 of 10000.
		assertEquals(10000, peak(bpf::process, i -> (int)(10000 * Math.sin(2 * Math.PI * i / 100)), 4000), 50);
		// A new filter, so nothing from the sine carries into the DC run.
		bpf = new ResonanceFilter(44100, 441, 4);
		assertTrue(peak(bpf::process, i -> 10000, 4000) < 2);
	}
}
