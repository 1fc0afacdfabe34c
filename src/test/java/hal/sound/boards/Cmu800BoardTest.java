package hal.sound.boards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class Cmu800BoardTest {

	/** -opt=9: every volume at 5, decays and sustain 0, tempo row and column 0; the 8255 all outputs. */
	static SoundBoard cmu800() {
		SoundBoard cmu = SoundBoard.create(0x09, 44100, false, null, new int[] {5, 5, 5, 5, 5, 0, 0, 0, 0, 0, 0});
		cmu.writeRhythmReg3(0x80);
		return cmu;
	}

	static int peak(SoundBoard cmu, int samples) {
		int peak = 0;
		for (int i = 0; i < samples; i++) peak = Math.max(peak, Math.abs(cmu.readValue(80)));
		return peak;
	}

	@Test
	void drumSoundsWhenItsBitFalls() {
		SoundBoard cmu = cmu800();
		cmu.writeRhythmReg1(0xFF);
		assertEquals(0, peak(cmu, 1000));
		// bit 7 going low strikes the bass drum
		cmu.writeRhythmReg1(0x7F);
		assertTrue(peak(cmu, 4410) > 1000);
	}

	@Test
	void portABit6GatesTheLastChordChannel() {
		SoundBoard cmu = cmu800();
		// chord channel 2 of the second mixer: square wave, divider 2540 written low byte then high
		cmu.writeChip1Reg3(0xB6);
		cmu.writeChip1Reg2(2540 & 0xFF);
		cmu.writeChip1Reg2(2540 >> 8);
		assertEquals(0, peak(cmu, 1000));
		cmu.writeRhythmReg0(0x40);
		assertTrue(peak(cmu, 4410) > 1000);
	}
}
