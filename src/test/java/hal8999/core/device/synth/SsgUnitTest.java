package hal8999.core.device.synth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SsgUnitTest {

	static void write(SsgUnit ssg, int register, int value) {
		ssg.writeAddress(register);
		ssg.writeData(value);
	}

	@Test
	void toneGivesSquareWaveOfProgrammedPeriodAndLevel() {
		// 2,000,000 / (16 x 250) = 500 Hz; a sample rate of 50,000 gives 100 samples a period
		SsgUnit ssg = new SsgUnit(2_000_000, 50_000, 0, true, 5);
		write(ssg, 0, 250);
		write(ssg, 7, 0x3E);
		write(ssg, 8, 15);
		int rising = 0, last = 0;
		for (int i = 0; i < 50_000; i++) {
			int s = ssg.nextSample();
			assertTrue(s == 0 || s == 16384, "level " + s);
			if (s != last && s != 0) rising++;
			last = s;
		}
		assertEquals(500, rising, 1);
		// volume 13 is 3 dB (two 1.5 dB steps) below 15
		write(ssg, 8, 13);
		int peak = 0;
		for (int i = 0; i < 200; i++) peak = Math.max(peak, ssg.nextSample());
		assertEquals(16384 / Math.sqrt(2), peak, 1);
		ssg.writeAddress(0);
		assertEquals(250, ssg.readData());
	}

	@Test
	void envelopeStepsDownThenHolds() {
		// mixer off for channel A: the output is the envelope level alone; one AY step is
		// 16 x 40 = 640 clocks = 4 samples at 12.5 kHz
		SsgUnit ssg = new SsgUnit(2_000_000, 12_500, 0, true, 5);
		write(ssg, 7, 0x3F);
		write(ssg, 8, 0x10);
		write(ssg, 11, 40);
		write(ssg, 13, 0x09);
		int steps = 0, last = ssg.nextSample();
		assertEquals(16384, last);
		for (int i = 0; i < 200; i++) {
			int s = ssg.nextSample();
			assertTrue(s <= last, "falls");
			if (s != last) steps++;
			last = s;
		}
		assertEquals(15, steps);
		assertEquals(0, last);
	}
}
