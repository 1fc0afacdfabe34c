package app.ppi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.setup.SoundOutput;
import hal8999.core.ClockSource;

class PpiChipTest {

	/** Records the writes it gets and answers reads with fixed port values. */
	static class Bus implements ClockSource {
		final List<String> writes = new ArrayList<>();
		public int readPpiA(int ch) { return 0x11; }
		public int readPpiB(int ch) { return 0x22; }
		public int readPpiC(int ch) { return 0x3c; }
		public void writePpiA(int ch, int v) { writes.add("A" + ch + "=" + v); }
		public void writePpiB(int ch, int v) { writes.add("B" + ch + "=" + v); }
		public void writePpiC(int ch, int v, int mask) { writes.add("C" + ch + "=" + v + "/" + mask); }
	}

	@Test
	void mode0PassesOutputWritesToTheBusAndReadsInputsFromIt() {
		Bus bus = new Bus();
		PpiChip ppi = new PpiChip(2, bus, null);
		// A out, C upper out, B in, C lower in
		ppi.handleControl(0x83);

		ppi.writePortA(0x5a);
		ppi.writePortB(0x66);	// an input port: nothing reaches the bus
		ppi.writePortC(0xa5);
		assertEquals(List.of("A2=90", "C2=165/15"), bus.writes);

		assertEquals(0x22, ppi.readPortB());
		// upper half from the written value, lower half from the bus
		assertEquals(0xac, ppi.readPortC());
		assertEquals(0x5a, ppi.readLatchA(0));
	}

	@Test
	void linkedChipsReadEachOthersOutputs() {
		SoundOutput link = new SoundOutput();
		PpiChip main = new PpiChip(0, link, null);
		PpiChip disk = new PpiChip(1, link, null);
		link.setChannel(0, main);
		link.setChannel(1, disk);
		// A in, B out, C upper out, C lower in
		main.handleControl(0x91);
		disk.handleControl(0x91);
		main.writePortB(0x5a);
		main.writePortC(0x30);

		assertEquals(0xff, disk.readPortA());	// the link starts disabled
		link.setEnabled(true);
		assertEquals(0x5a, disk.readPortA());
		assertEquals(0x03, disk.readPortC());
	}
}
