package hal8999.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.core.display.BaseConfig;
import hal8999.tape.convert.CasSink;

import java.io.File;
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
}
