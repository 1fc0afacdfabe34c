package hal8999.drum.synth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.IntSupplier;

import org.junit.jupiter.api.Test;

class TimerUnitTest {

	static void write(TimerUnit chip, int register, int value) {
		chip.writeAddress(register);
		chip.writeData(value);
	}

	@Test
	void keyedChannelSoundsAtItsFrequencyAndFallsSilentAfterRelease() {
		TimerUnit chip = new TimerUnit(3993600, 6, 44100, false, 5, 5, 5);
		// algorithm 7, slot 4 alone: multiple 1, total level 0, fastest attack, release 15
		write(chip, 0xB0, 0x07);
		write(chip, 0x3C, 0x01);
		write(chip, 0x4C, 0x00);
		write(chip, 0x5C, 0x1F);
		write(chip, 0x8C, 0x0F);
		// block 4, number 1038: 1038 x 2^3 x 55466 / 2^20 = 439.3 Hz
		write(chip, 0xA4, 4 << 3 | 1038 >> 8);
		write(chip, 0xA0, 1038 & 0xFF);
		write(chip, 0x28, 0x80);
		soundsThenFallsSilent(chip::render, 439, () -> write(chip, 0x28, 0x00));
	}

	/** One second at 44100 Hz: frequency Hz at a full level; then keyOff and, 10 ms on, silence. */
	static void soundsThenFallsSilent(IntSupplier chip, int frequency, Runnable keyOff) {
		int rising = 0, last = 0, peak = 0;
		for (int i = 0; i < 44100; i++) {
			int s = chip.getAsInt();
			if (last < 0 && s >= 0) rising++;
			last = s;
			peak = Math.max(peak, s);
		}
		assertEquals(frequency, rising, 1);
		assertTrue(peak > 8000, "peak " + peak);
		keyOff.run();
		for (int i = 0; i < 441; i++) chip.getAsInt();
		for (int i = 0; i < 4410; i++) assertEquals(0, chip.getAsInt());
	}

	@Test
	void timerAOverflowSetsItsFlagAndInterruptsOnlyWhenEnabled() {
		TimerUnit chip = new TimerUnit(3993600, 6, 44100, false, 5, 5, 5);
		// 1024 - 1014 = 10 FM samples of 72 bus cycles, 64 counts a cycle
		int period = 10 * 72 * 64;
		write(chip, 0x24, 1014 >> 2);
		write(chip, 0x25, 1014 & 3);
		write(chip, 0x27, 0x05);
		assertFalse(chip.advanceTimers(period - 1));
		assertEquals(0, chip.readStatus());
		assertTrue(chip.advanceTimers(1));
		assertEquals(1, chip.readStatus());
		assertTrue(chip.isIrqPending());
		// the reset bit clears the flag; with the enable bit clear the count runs without it
		write(chip, 0x27, 0x11);
		assertFalse(chip.isIrqPending());
		assertFalse(chip.advanceTimers(period * 3));
		assertEquals(0, chip.readStatus());
	}
}
