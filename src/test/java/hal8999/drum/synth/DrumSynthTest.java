/*
 * Checks that DrumSynth stays silent until a drum is triggered and that each bit from 0x80 down to
 * 0x02 gives a peak above 1000 within 4410 samples, a tenth of a second. Bit 1 triggers nothing.
 */
package hal8999.drum.synth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DrumSynthTest {

	static int peak(DrumSynth drums, int samples) {
		int peak = 0;
		for (int i = 0; i < samples; i++) peak = Math.max(peak, Math.abs(drums.render()));
		return peak;
	}

	@Test
	void eachDrumSoundsWhenItsBitIsWritten() {
		DrumSynth drums = new DrumSynth(44100);
		drums.setPitch(5);
		drums.setTune(5);
		assertEquals(0, peak(drums, 1000));
		// bit 1 is no drum
		drums.triggerNotes(1);
		assertEquals(0, peak(drums, 1000));
		for (int bit = 0x80; bit >= 2; bit >>= 1) {
			drums.triggerNotes(bit);
			assertTrue(peak(drums, 4410) > 1000, "drum bit " + bit);
			drums.releaseAll(false);
			// One second is rendered and thrown away before the next bit is tried.
			peak(drums, 44100);
		}
	}
}
