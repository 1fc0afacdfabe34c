package hal.sound.boards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.IntConsumer;

import org.junit.jupiter.api.Test;

import app.setup.ShiftRegister;

/**
 * The boards of the BUS slot as Board.create builds them by the -bus id, driven through the port
 * calls of the bus maps.
 */
class BusBoardsTest {

	/** Bus cycles per sample at 44100 Hz, 64 counts a cycle, as SoundChannel passes them. */
	static final int STEP = 3993600 * 64 / 44100;
	/** Levels 5; the organ's decay, release and detune 0. */
	static final int[] ARR = {5, 5, 5, 5, 5, 5, 0, 0, 0, 5};

	ShiftRegister dispatcher;

	Board create(int id, boolean isNb) {
		dispatcher = new ShiftRegister(true);
		return Board.create(id, 44100, isNb, dispatcher, ARR);
	}

	/** The largest sample of a tenth of a second. */
	static int peak(Board board) {
		int peak = 0;
		for (int i = 0; i < 4410; i++) {
			peak = Math.max(peak, Math.abs(board.nextSample(STEP)));
		}
		return peak;
	}

	static void soundsThenResetSilences(Board board) {
		assertTrue(peak(board) > 1000, "silent");
		board.setMuted(false);
		assertEquals(0, peak(board));
	}

	/** Runs a tenth of a second and returns the vector taken, or -1 without a request. */
	int interruptVector(Board board) {
		peak(board);
		return dispatcher.isInterruptPending(1) ? dispatcher.acknowledgeInterrupt() : -1;
	}

	/** Register, value pairs, each register through address and its value through data. */
	static void write(IntConsumer address, IntConsumer data, int... writes) {
		for (int i = 0; i < writes.length; i += 2) {
			address.accept(writes[i]);
			data.accept(writes[i + 1]);
		}
	}

	/** Tone A of an AY-3-8910 or YM2149 at about 440 Hz, full volume. */
	static void ssgTone(IntConsumer address, IntConsumer data) {
		write(address, data, 0, 142, 1, 0, 7, 0x3E, 8, 15);
	}

	/** Channel 0 of a YM2151 keyed at note A (OpmChipTest's voice). */
	static void opmTone(IntConsumer address, IntConsumer data) {
		write(address, data, 0x20, 0xC7, 0x58, 0x01, 0x78, 0x00, 0x98, 0x1F, 0xF8, 0x0F, 0x28, 0x4A, 0x08, 0x40);
	}

	/** Timer A of a YM2151 at its shortest period, its flag and interrupt enabled. */
	static void opmTimer(IntConsumer address, IntConsumer data) {
		write(address, data, 0x10, 0xFF, 0x11, 0x03, 0x14, 0x05);
	}

	@Test
	void pc8801_10CountersSoundAndCounter2InterruptsOnlyWithTheJumper() {
		Board board = create(0x01, false);
		// counter 0, low then high byte, square wave; count 2272 of the 2 MHz clock
		board.outPort20(0x36);
		board.outPort17(2272 & 0xFF);
		board.outPort17(2272 >> 8);
		soundsThenResetSilences(board);
		assertEquals(-1, interruptVector(board));
		board.outPort20(0xB6);
		board.outPort19(0x00);
		board.outPort19(0x10);
		// level 4
		assertEquals(8, interruptVector(board));

		Board open = create(0x03, false);
		open.outPort20(0xB6);
		open.outPort19(0x00);
		open.outPort19(0x10);
		assertEquals(-1, interruptVector(open));
	}

	@Test
	void pc8801_10Counter2AsRateGeneratorKeepsInterrupting() {
		Board board = create(0x01, false);
		// counter 2, low then high byte, mode 2; count 1000h
		board.outPort20(0xB4);
		board.outPort19(0x00);
		board.outPort19(0x10);
		assertEquals(8, interruptVector(board));
		dispatcher.returnFromInterrupt();
		assertEquals(8, interruptVector(board));
	}

	@Test
	void hmb20SoundsAndItsTimerInterruptsAtTheJumpersLevel() {
		Board board = create(0x05, false);
		opmTone(board::outPort7, board::outPort8);
		soundsThenResetSilences(board);
		opmTimer(board::outPort7, board::outPort8);
		// JP1:2 is slot 0x0A: level 5 on a PC-8801
		assertEquals(10, interruptVector(board));
		assertEquals(1, board.inPort7() & 1);

		// and no level on a PC-8001: the flag alone
		Board pc8001 = create(0x05, true);
		opmTimer(pc8001::outPort7, pc8001::outPort8);
		assertEquals(-1, interruptVector(pc8001));
		assertEquals(1, pc8001.inPort7() & 1);
	}

	@Test
	void jmbX1BothChipsSoundAndTheSecondYm2151Interrupts() {
		Board board = create(0x1A, false);
		opmTone(board::outPort21, board::outPort22);
		soundsThenResetSilences(board);
		ssgTone(board::outPort25, board::outPort26);
		assertEquals(15, board.inPort18());
		soundsThenResetSilences(board);
		opmTimer(board::outPort23, board::outPort24);
		assertEquals(8, interruptVector(board));
		assertEquals(1, board.inPort17() & 1);
	}

	@Test
	void gsx8800SecondChipSoundsAndReadsBack() {
		Board board = create(0x04, false);
		ssgTone(board::outPort11, board::outPort12);
		assertEquals(15, board.inPortValue3(0xFF));
		assertEquals(15, board.inPort11());
		soundsThenResetSilences(board);
	}

	@Test
	void synthesizerFourthChipSoundsAndReadsBack() {
		Board board = create(0x0C, false);
		ssgTone(board::outPort15, board::outPort16);
		assertEquals(15, board.inPort15());
		soundsThenResetSilences(board);
	}

	@Test
	void opnX4FourthChipSoundsAndTheTimersSetTheStatus() {
		Board board = create(0x09, false);
		ssgTone(board::outPort15, board::outPort16);
		assertEquals(15, board.inPort15());
		soundsThenResetSilences(board);
		// timer A of the first chip, shortest period, flag enabled
		write(board::outPort9, board::outPort10, 0x24, 0xFF, 0x25, 0x03, 0x27, 0x05);
		peak(board);
		assertEquals(1, board.inPortValue0(0xFF) & 1);
	}

	@Test
	void organKeysFromEachPortSoundAndResetSilences() {
		Board board = create(0x0E, false);
		// 8255 mode 0, all ports output
		board.outPort30(0x80);
		// key 0, the lowest C
		board.outPort27(0xFE);
		soundsThenResetSilences(board);
		board.outPort30(0x80);
		board.outPort28(0x7F);
		soundsThenResetSilences(board);
		// key 23 through port C
		board.outPort30(0x80);
		board.outPort29(0x7F);
		soundsThenResetSilences(board);
		// port C's upper half input: its bits stay up
		board.outPort30(0x88);
		board.outPort29(0x0F);
		assertEquals(0, peak(board));
	}

	@Test
	void psgCtcCardsTimerIsTakenWithTheCtcsVector() {
		Board board = create(0x08, false);
		// channel 0: vector 10h, then timer, prescaler 256, interrupt on, time constant 156
		board.outPort3(0x10);
		board.outPort3(0xA5);
		board.outPort3(156);
		assertEquals(0x10, interruptVector(board));
		// and leaves no level behind: RETI reopens none pending
		dispatcher.returnFromInterrupt();
		assertFalse(dispatcher.isInterruptPending(1));
	}

	@Test
	void psgCtcCardsTimeConstantZeroCounts256() {
		Board board = create(0x08, false);
		// channel 0: vector 10h, then timer, prescaler 256, interrupt on, reset, time constant 0
		board.outPort3(0x10);
		board.outPort3(0xA7);
		board.outPort3(0);
		assertEquals(0, board.inPort3());
		// 256 * 256 bus cycles are about 16 ms: none after one sample, one within a tenth of a second
		board.nextSample(STEP);
		assertFalse(dispatcher.isInterruptPending(1));
		assertEquals(0x10, interruptVector(board));
	}

	@Test
	void psgCtcCardAndThe8255BoardsSoundThroughTheirPorts() {
		Board psg = create(0x08, false);
		ssgTone(psg::outPort1, psg::outPort2);
		soundsThenResetSilences(psg);

		// 8255 at D0-D3, all ports output; port C 0 makes port A the YM2203's address, 1 its data
		Board opn = create(0x0F, false);
		opn.outPort30(0x80);
		ssgTone(v -> {
			opn.outPort29(0);
			opn.outPort27(v);
		}, v -> {
			opn.outPort29(1);
			opn.outPort27(v);
		});
		soundsThenResetSilences(opn);

		// port B bit 0 is the 1-bit PCM
		Board pcm = create(0x0D, false);
		pcm.outPort30(0x80);
		pcm.outPort28(0x01);
		soundsThenResetSilences(pcm);
	}
}
