/*
 * Checks the samples that SoundAdapter.create gives for three mode bytes. An 8-bit PCM adapter
 * attached to a ControllerPort turns each data byte into a level that its low-pass filter
 * approaches gradually. A 1-bit adapter follows one data bit, and a voice box adapter flips bit 0
 * of the port's status.
 */
package app.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.clock.RtcClock;
import hal.sound.boards.SoundAdapter;
import org.junit.jupiter.api.Test;

class ControllerPortTest {

	@Test
	void eightBitAdapterTurnsPrintedBytesIntoFilteredSamples() {
		// -prn=10: 8bit PCM at full volume, LPF 0.001 s; it takes each byte as it is written
		ControllerPort printer = new ControllerPort(new RtcClock());
		SoundAdapter pcm = SoundAdapter.create(0x0A, 44100, new int[] {5, 4});
		printer.attach(pcm);
		printer.setData(0xFF);
		int first = pcm.nextSample(80);
		// The first sample after 0xFF lies between 0 and half of 32640, so the filter has not
		// jumped straight to full scale.
		assertTrue(first > 0 && first < 32640 / 2, "rises " + first);
		for (int i = 0; i < 2000; i++) pcm.nextSample(80);
		assertEquals(32640, pcm.nextSample(80), 2);
		printer.setData(0x00);
		for (int i = 0; i < 2000; i++) pcm.nextSample(80);
		assertEquals(0, pcm.nextSample(80), 2);
	}

	@Test
	void oneBitAdapterFollowsOnlyItsPin() {
		// -prn=4: PD3, filter off
		SoundAdapter pin = SoundAdapter.create(0x04, 44100, new int[] {5, 0});
		// 0xF7 sets every bit but bit 3 and yields 0; 0x08 sets bit 3 alone and yields 0x7F80, the
		// same 32640.
		pin.writeData(0xF7);
		assertEquals(0, pin.nextSample(80));
		pin.writeData(0x08);
		assertEquals(0x7F80, pin.nextSample(80));
	}

	@Test
	void voiceBoxBusyLineTogglesInTheStatus() {
		ControllerPort printer = new ControllerPort(new RtcClock());
		SoundAdapter box = SoundAdapter.create(0x12, 44100, new int[] {5, 0});
		printer.attach(box);
		box.nextSample(80);
		int ready = printer.readStatus() & 1;
		box.nextSample(17626);
		assertEquals(ready ^ 1, printer.readStatus() & 1);
	}
}
