/*
 * Feeds CasConverter.convertFile scripts written to t.cas in a temporary folder, with a CasSink as
 * the output. The resulting cells are read back, where -1 marks a mark cell, and compared with the
 * entries from list, the per-entry period and the leader length. The cases cover script directives
 * for binary files with marks, spaces and timing, a missing file, raw CMT, BASIC, Compu-Music and
 * T88 images, and rejection of a BASIC program without its end link and of a truncated T88 header.
 */
package hal8999.tape.convert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import font.truetype.ConfigException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CasConverterTest {

	@TempDir
	Path dir;

	File file(String name, int... bytes) throws IOException {
		byte[] b = new byte[bytes.length];
		// The byte cast keeps the low 8 bits, so values such as 0xc0 are stored unchanged.
		for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
		return Files.write(dir.resolve(name), b).toFile();
	}

	File script(String text) throws IOException {
		// The script is always t.cas, so each call replaces the previous one.
		return Files.writeString(dir.resolve("t.cas"), text).toFile();
	}

	/**
	 * Drains the sink. read returns the current cell and deliver moves on, until isEmpty; the
	 * array grows by one cell each step.
	 */
	static int[] cells(CasSink tape) {
		int[] all = new int[0];
		while (!tape.isEmpty()) {
			all = java.util.Arrays.copyOf(all, all.length + 1);
			all[all.length - 1] = tape.read();
			tape.deliver();
		}
		return all;
	}

	@Test
	void scriptBecomesBytesAndEntries() throws Exception {
		// a.bin starts with its header: start C000h, end C002h (exclusive), low bytes first
		file("a.bin", 0x00, 0xc0, 0x02, 0xc0, 0x01, 0x02);
		file("b.dat", 0x10);
		CasSink tape = new CasSink();
		CasConverter.convertFile(tape, script("// a comment\n*BIN\ta.bin\n*INDEX\t3\n*USART\t-1200\n*MARK\t176tick\n"
				+ "*SPACE\t88tick\n*BIN\tb.dat\taddress=0xD000\n"), null);
		// the mark and space go in byte periods of 44 ticks (1200 baud, 11 bits)
		assertArrayEquals(new int[] { 0x3a, 0xc0, 0x00, 0x40, 0x3a, 0x02, 0x01, 0x02, 0xfb, 0x3a, 0, 0,
				-1, -1, -1, -1, 0, 0,
				0x3a, 0xd0, 0x00, 0x30, 0x3a, 0x01, 0x10, 0xef, 0x3a, 0, 0 }, cells(tape));
		// The header's exclusive end C002h is listed as C001. b.dat has no header and lists at its
		// given address.
		assertArrayEquals(new String[] { " < No Title > : MONITOR C000-C001", "INDEX 3", "MONITOR D000-D000" },
				tape.list());
		// the first entry leaves the rate to the port, the last plays at 1200 baud
		tape.seek(1);
		assertEquals(0, tape.period(0, 0));
		assertEquals(88, tape.period(0, 8));
		// Entry 2 has no leader and starts directly with a mark cell.
		tape.seek(2);
		assertEquals(0, tape.leaderLength());
		assertEquals(-1, tape.read());
		tape.seek(3);
		// Entry 3 has a leader of 9600, plays 44 ticks a byte and starts at its 3Ah record.
		assertEquals(9600, tape.leaderLength());
		assertEquals(44, tape.period(0, 0));
		assertEquals(0x3a, tape.read());
	}

	@Test
	void missingFileIsReported() throws Exception {
		ConfigException e = assertThrows(ConfigException.class,
				() -> CasConverter.convertFile(new CasSink(), script("*BIN\tnone.bin\n"), null));
		// The message names the file that could not be read.
		assertTrue(e.getMessage().contains("none.bin"), e.getMessage());
	}

	@Test
	void rawCmtKeepsItsBytesAndSplitsAtNames() throws Exception {
		// a monitor name record, an address record, then two stray bytes
		file("r.cmt", 0x24, 0x24, 0x24, 'A', 'B', ' ', ' ', ' ', ' ', 0x3a, 0x90, 0x00, 0x70, 0x55, 0x66);
		CasSink tape = new CasSink();
		// A bare file name is taken by its extension, with no directive.
		CasConverter.convertFile(tape, script("r.cmt\n"), null);
		assertArrayEquals(new int[] { 0x24, 0x24, 0x24, 'A', 'B', ' ', ' ', ' ', ' ', 0x3a, 0x90, 0x00, 0x70, 0x55,
				0x66 }, cells(tape));
		// The 24h name record lists its name without the padding spaces. The address record 3Ah
		// 90h 00h 70h sums to 100h and lists as 9000- with no end address.
		assertArrayEquals(new String[] { " < No Title > : MONITOR AB", "MONITOR 9000-" }, tape.list());
	}

	@Test
	void basicStopsAtTheEndLink() throws Exception {
		// one line (link, number 10, text 'A', 00h), the end link, then bytes that are not written
		file("p.bas", 0x06, 0x80, 0x0a, 0x00, 'A', 0x00, 0x00, 0x00, 0x99);
		CasSink tape = new CasSink();
		CasConverter.convertFile(tape, script("*BAS\tp.bas\tname=prog\trem=2\n"), null);
		// Ten D3h bytes, then the name in upper case padded to six characters, then the 8 program
		// bytes up to the end link.
		assertArrayEquals(new int[] { 0xd3, 0xd3, 0xd3, 0xd3, 0xd3, 0xd3, 0xd3, 0xd3, 0xd3, 0xd3,
				'P', 'R', 'O', 'G', ' ', ' ', 0x06, 0x80, 0x0a, 0x00, 'A', 0x00, 0x00, 0x00, 0, 0 }, cells(tape));
		assertArrayEquals(new String[] { " < No Title > : BASIC PROG", "BASIC 8 bytes" }, tape.list());
		// a program without its end link is not one
		file("q.bas", 0x06, 0x80, 0x0a, 0x00, 'A');
		// Without the 00h 00h end link the file is rejected.
		assertThrows(ConfigException.class, () -> CasConverter.convertFile(new CasSink(), script("q.bas\n"), null));
	}

	@Test
	void compuMusicNameRecordEndsInCr() throws Exception {
		// ten groups starting with FEh, then the one byte after them
		int[] song = new int[31];
		// FEh goes at offsets 0, 3, ... 27, ten groups of three bytes.
		for (int i = 0; i < 30; i += 3) song[i] = 0xfe;
		song[30] = 0x01;
		file("s.cmu", song);
		CasSink tape = new CasSink();
		CasConverter.convertFile(tape, script("*CMU\ts.cmu\tname=tune\n"), null);
		int[] all = cells(tape);
		// Ten AAh bytes, the upper-case name ended by 0Dh and zero padding, then the block's 3Ah
		// and its count of 31 bytes.
		assertArrayEquals(new int[] { 0xaa, 0xaa, 0xaa, 0xaa, 0xaa, 0xaa, 0xaa, 0xaa, 0xaa, 0xaa,
				'T', 'U', 'N', 'E', 0x0d, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x3a, 31 },
				java.util.Arrays.copyOf(all, 28));
		// the block's checksum, then the end mark
		assertArrayEquals(new int[] { 0xf4, 0x3a, 0, 0 }, java.util.Arrays.copyOfRange(all, 59, all.length));
		assertArrayEquals(new String[] { " < No Title > : AMDEK:COMPU-MUSIC TUNE", "COMPU-MUSIC 40 bytes" },
				tape.list());
	}

	@Test
	void t88TagsBecomeLinesAndTimedEntries() throws Exception {
		// The NUL ending the signature is part of the header.
		byte[] head = "PC-8801 Tape Image(T88)\0".getBytes("US-ASCII");
		// Each tag is a 2-byte id and a 2-byte length, both low byte first, followed by that many
		// bytes; the 00h 00h tag with length 0 closes the list.
		int[] tags = {
				0x03, 0x01, 8, 0, 0, 0, 0, 0, 176, 0, 0, 0, // mark at 0 for 176 ticks
				0x01, 0x01, 14, 0, 176, 0, 0, 0, 88, 0, 0, 0, 2, 0, 0xcc, 0x01, 0x3a, 0x00, // 2 bytes over 88 ticks
				0x00, 0x00, 0, 0 };
		int[] all = new int[head.length + tags.length];
		for (int i = 0; i < head.length; i++) all[i] = head[i];
		System.arraycopy(tags, 0, all, head.length, tags.length);
		file("x.t88", all);
		CasSink tape = new CasSink();
		CasConverter.convertFile(tape, script("x.t88\n"), null);
		// The mark tag becomes two -1 cells and the data tag its two bytes 3Ah 00h.
		assertArrayEquals(new int[] { -1, -1, 0x3a, 0x00 }, cells(tape));
		tape.seek(1);
		// The data tag spreads 88 ticks over 2 bytes, 44 ticks each.
		assertEquals(44, tape.period(0, 0));
		file("y.t88", 'P', 'C');
		// A file holding only "PC" lacks the signature and is rejected.
		assertThrows(ConfigException.class, () -> CasConverter.convertFile(new CasSink(), script("y.t88\n"), null));
	}
}
