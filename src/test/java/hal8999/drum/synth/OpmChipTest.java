package hal8999.drum.synth;

import org.junit.jupiter.api.Test;

class OpmChipTest {

	static void write(OpmChip chip, int register, int value) {
		chip.selectRegister(register);
		chip.writeRegister(value);
	}

	@Test
	void keyedChannelSoundsAtItsKeyCodeAndFallsSilentAfterRelease() {
		OpmChip chip = new OpmChip(0, 0, 44100, 5);
		// channel 0 both sides, algorithm 7; slot C2 alone: multiple 1, total level 0, fastest
		// attack, release 15
		write(chip, 0x20, 0xC7);
		write(chip, 0x58, 0x01);
		write(chip, 0x78, 0x00);
		write(chip, 0x98, 0x1F);
		write(chip, 0xF8, 0x0F);
		// octave 4, note A: 440 Hz on a 3.58 MHz chip, 440 x 4 / 3.579545 = 491.7 Hz on this one
		write(chip, 0x28, 0x4A);
		write(chip, 0x08, 0x40);
		TimerUnitTest.soundsThenFallsSilent(chip::renderSample, 491, () -> write(chip, 0x08, 0x00));
	}
}
