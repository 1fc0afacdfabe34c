package hal8999.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.setup.MachineFixture;
import hal8999.core.display.BaseConfig;
import hal8999.j80.memory.MainMemory;
import hal8999.tape.convert.CasSink;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CassetteDeckTest {

	/** The USART status bits as TimerChannel keeps them: 1 transmit ready, 2 receive ready. */
	static class Deck extends CassetteDeck {
		int status;
		int leader;

		Deck() {
			super(new BaseConfig(new File("t.cfg"), "t", "t.cmd"), 0xff);
		}

		protected void loadTape(CasSink tape, int mode) {
			leader = tape.leaderLength();
		}

		protected void clearRxReady() {
			status &= ~2;
		}

		protected void updateRxReady(boolean empty) {
			status = empty ? status & ~2 : status | 2;
		}

		protected void clearTxReady() {
			status &= ~1;
		}

		protected void setTxReady() {
			status |= 1;
		}

		int next() {
			return read(tape.read());
		}
	}

	@TempDir
	Path dir;

	@Test
	void recordedCmtPlaysBackTheSameBytes() {
		File cmt = dir.resolve("rec.cmt").toFile();
		Deck deck = new Deck();
		assertEquals(cmt, deck.resolveBackup(cmt));
		assertEquals(1, deck.status);
		deck.write(0x11);
		// the motor is off: nothing is recorded
		deck.setMotor(true);
		for (int b : new int[] { 0x3a, 0x00, 0xff, 0x80 }) deck.write(b);
		deck.close();

		deck.setMotor(false);
		deck.resolveFile(cmt, 0);
		assertEquals("rec.cmt", deck.getText(false));
		assertEquals(3, deck.status);
		assertFalse(deck.playing);
		deck.setMotor(true);
		assertTrue(deck.isActive());
		int[] back = new int[5];
		for (int i = 0; i < back.length; i++) back[i] = deck.next();
		// past the end the deck reads its fill and is no longer ready
		assertArrayEquals(new int[] { 0x3a, 0x00, 0xff, 0x80, 0xff }, back);
		assertTrue(deck.isEmpty());
		assertEquals(1, deck.status);
		// recording goes on after what the file holds
		deck.write(0x42);
		deck.close();
		assertEquals(5, cmt.length());
	}

	@Test
	void seeksEntriesAndUnloads() throws Exception {
		// two monitor name records: four entries, each name and what follows it
		File cmt = dir.resolve("two.cmt").toFile();
		java.nio.file.Files.write(cmt.toPath(), new byte[] { 0x24, 0x24, 0x24, 'A', ' ', ' ', ' ', ' ', ' ', 1, 2,
				0x24, 0x24, 0x24, 'B', ' ', ' ', ' ', ' ', ' ', 3 });
		Deck deck = new Deck();
		deck.resolveFile(cmt, 0);
		assertEquals(4, deck.getFileList().length);
		assertEquals(9600, deck.leader);
		deck.setValue(3);
		assertEquals(0x24, deck.next());
		deck.setValue(0);
		assertEquals(3, deck.next());
		deck.setValue(-1);
		assertEquals(0x24, deck.next());
		deck.resolveFile(null, 0);
		assertNull(deck.getFileList());
		assertEquals(0, deck.status);
		assertTrue(deck.isEmpty());
	}

	@Test
	void theLastByteReachesAnInterruptProgramAndReceiveReadyDropsAfterIt() throws Exception {
		// Model 6 (R_8M): the program enables the receive interrupt (E6h=04h, level 0 through the
		// vector at 0100h) and turns the motor on; each interrupt keeps the byte (port 20h) and the
		// status (port 21h) from C000h on and counts at D000h.
		MachineFixture.assemble(dir.toFile(), "main.rom",
			"\tDI", "\tLD\tSP,0E000H", "\tXOR\tA", "\tLD\t(0D000H),A", "\tLD\tHL,0C000H",
			"\tLD\tA,01H", "\tLD\tI,A", "\tIM\t2",
			"\tLD\tA,0CEH", "\tOUT\t(21H),A", "\tLD\tA,04H", "\tOUT\t(21H),A",
			"\tLD\tA,08H", "\tOUT\t(0E4H),A", "\tLD\tA,04H", "\tOUT\t(0E6H),A",
			"\tLD\tA,08H", "\tOUT\t(30H),A", "\tEI", "HOLD:\tJR\tHOLD",
			"\tORG\t0100H", "\tDW\tISR",
			"ISR:\tIN\tA,(20H)", "\tLD\t(HL),A", "\tINC\tHL", "\tIN\tA,(21H)", "\tLD\t(HL),A", "\tINC\tHL",
			"\tLD\tA,(0D000H)", "\tINC\tA", "\tLD\t(0D000H),A", "\tLD\tA,08H", "\tOUT\t(0E4H),A", "\tEI", "\tRETI");
		Files.write(dir.resolve("t.cmt"), new byte[] { (byte) 0xa0, (byte) 0xa1, (byte) 0xa2, (byte) 0xa3 });
		// the index entry plays without a leader
		File script = Files.writeString(dir.resolve("t.cas"), "*USART\t-2400\n*INDEX\n*CMT\tt.cmt\n").toFile();
		try (MachineFixture fixture = new MachineFixture(dir.toFile(), "R_8M\tmain.rom")) {
			fixture.machine.loadTape(0, script, 1);
			fixture.start();
			MainMemory memory = (MainMemory) fixture.machine.getDebugger().memory;
			int[] ram = new int[0x10000];
			MachineFixture.await(() -> memory.copyArea(ram, 3) == 0 && ram[0xd000] == 4);
			// twenty byte periods on, no interrupt has followed the last byte
			Thread.sleep(100);
			memory.copyArea(ram, 3);
			assertEquals(4, ram[0xd000]);
			assertArrayEquals(new int[] { 0xa0, 2, 0xa1, 2, 0xa2, 2, 0xa3, 0 },
					java.util.Arrays.copyOfRange(ram, 0xc000, 0xc008));
		}
	}
}
