package app.clock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RtcClockTest {

	/** Shifts bits in as the clock port does: command 1 starts, one writeBit a bit, command 2 applies. */
	static void load(RtcClock rtc, long bcd, int bits) {
		rtc.beginFrame();
		rtc.setMode(1);
		for (int i = 0; i < bits; i++) rtc.writeBit(((bcd >>> i) & 1) == 1);
		rtc.setMode(2);
	}

	/** Command 1 snapshots the time; readBit and advanceBit shift it back out. */
	static long read(RtcClock rtc, int bits) {
		rtc.setMode(1);
		long v = 0;
		for (int i = 0; i < bits; i++) {
			v |= (long) rtc.readBit() << i;
			rtc.advanceBit();
		}
		return v;
	}

	static void seconds(RtcClock rtc, int n) {
		for (int i = 0; i < 600 * n; i++) rtc.tick();
	}

	@Test
	void setTimeShiftsBackAsBcdAndTicks() {
		RtcClock rtc = new RtcClock();
		// month 12, weekday 3, day 31, 23:59:45
		load(rtc, 0xC3_31_23_59_45L, 40);
		assertEquals(0xC3_31_23_59_45L, read(rtc, 40));
		seconds(rtc, 1);
		assertEquals(0xC3_31_23_59_46L, read(rtc, 40));
		// the last second of the year rolls every field over
		seconds(rtc, 14);
		assertEquals(0x14_01_00_00_00L, read(rtc, 40));
	}

	@Test
	void shortMonthsRollToTheFirst() {
		RtcClock rtc = new RtcClock();
		load(rtc, 0x40_30_23_59_59L, 40);
		seconds(rtc, 1);
		assertEquals(0x51_01_00_00_00L, read(rtc, 40));
	}

	@Test
	void yearClockCarriesTheYearAndLeapDays() {
		RtcYearClock rtc = new RtcYearClock();
		load(rtc, 0x99_C0_31_23_59_59L, 48);
		assertEquals(0x99_C0_31_23_59_59L, read(rtc, 48));
		seconds(rtc, 1);
		assertEquals(0x00_11_01_00_00_00L, read(rtc, 48));

		load(rtc, 0x24_21_28_23_59_59L, 48);
		seconds(rtc, 1);
		assertEquals(0x24_22_29_00_00_00L, read(rtc, 48));

		load(rtc, 0x23_21_28_23_59_59L, 48);
		seconds(rtc, 1);
		assertEquals(0x23_32_01_00_00_00L, read(rtc, 48));
	}
}
