/*
 * Checks PsgGenerator's square-wave output: only the levels 0 and -16384 appear, the rate follows
 * the divider, and the output is constant when the channel's level bit is clear or the divider is
 * 200.
 */
package hal8999.drum.synth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PsgGeneratorTest {

	/** Channel 1 in mode 3 (square wave), divider written low byte then high byte. */
	static PsgGenerator squareWave(int divider, int levels) {
		PsgGenerator psg = new PsgGenerator(3_993_600, 44100, 5);
		// Following the doc comment, 0x40 selects channel 1, 0x30 the low-then-high byte order and
		// 0x06 mode 3.
		psg.setConfig(0x40 | 0x30 | 0x06);
		psg.writeValue(1, divider & 0xff);
		psg.writeValue(1, divider >> 8);
		psg.setLevels(levels);
		return psg;
	}

	@Test
	void squareWaveFollowsTheProgrammedDivider() {
		PsgGenerator psg = squareWave(1000, 0x40);
		int edges = 0, last = 0;
		for (int i = 0; i < 44100; i++) {
			int s = psg.nextSample();
			assertTrue(s == 0 || s == -16384, "level " + s);
			// Only changes back to 0 are counted, so there is one per period.
			if (s != last && s == 0) edges++;
			last = s;
		}
		// 3,993,600 / 999 Hz, at the rate the generator rounds 44100 to (344 * 128)
		assertEquals(4003, edges, 2);
	}

	@Test
	void disabledChannelAndSmallDividerStaySilent() {
		PsgGenerator psg = squareWave(1000, 0x00);
		for (int i = 0; i < 1000; i++) assertEquals(0, psg.nextSample());
		// With a divider of 200 the first sample repeats for the next 1000.
		psg = squareWave(200, 0x40);
		int first = psg.nextSample();
		for (int i = 0; i < 1000; i++) assertEquals(first, psg.nextSample());
	}
}
