/*
 * Checks the Z80 assembler from source text to memory bytes. Each case writes its source into a
 * temporary folder, or passes the lines directly. It assembles them into a 64K int array and
 * compares the bytes, a listing line and any error text. The first case also feeds the
 * disassembler's output back through the assembler and expects the same bytes. The last case saves
 * bytes as source with saveFile and loads them back.
 */
package hal8999.core.asm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import font.truetype.ConfigException;
import hal8999.z80.asm.Z80Assembler;
import hal8999.z80.core.Z80;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssemblerTest {

	@TempDir
	File dir;

	String write(String name, String... lines) throws Exception {
		File file = new File(dir, name);
		// The lines are joined with "\n" and have no trailing newline. ISO-8859-1 turns each
		// character into exactly one byte.
		Files.write(file.toPath(), String.join("\n", lines).getBytes("ISO-8859-1"));
		return file.getPath();
	}

	@Test
	void assemblesLabelsForwardJumpIndexFormsAndDirectives() throws Exception {
		String source = write("t.asm",
			"; labels, a forward jump, (IX+d), undocumented forms and each directive",
			"\tORG\t100H",
			"COUNT\tEQU\t3",
			"START:\tLD\tB,COUNT",
			"LOOP:\tLD\tA,(IX+5)",
			"\tLD\t(IY-3),A",
			"\tINC\tIXH",
			"\tRES\t3,(IY+1),B",
			"\tDJNZ\tLOOP",
			"\tJR\tDONE",
			"\tDB\t'Hi;',0DH,10",
			"\tDW\tSTART,0C3H",
			"\tDS\t2",
			"\tDS\t2,0FFH",
			"DONE:\tJP\tSTART",
			"\tEND",
			"\tNOP");
		int[] memory = new int[0x10000];
		// The 0x55 filler shows which bytes the assembler left alone: the two bytes of the plain
		// DS 2, and the byte after END, where the NOP stays unassembled.
		Arrays.fill(memory, 0x55);
		File listing = new File(dir, "t.lst");
		assertEquals(32, new Z80Assembler().loadFile(source, memory, 0, listing));
		// JR DONE sits at 110H and DONE lands at 11FH, so the offset is 11FH - 112H = 0DH. DJNZ at
		// 10EH jumps back to 102H: 102H - 110H = -14 = F2H. (IY-3) encodes its displacement as
		// FDH.
		int[] expected = { 0x06, 0x03, 0xDD, 0x7E, 0x05, 0xFD, 0x77, 0xFD, 0xDD, 0x24, 0xFD, 0xCB, 0x01, 0x98,
			0x10, 0xF2, 0x18, 0x0D, 'H', 'i', ';', 0x0D, 0x0A, 0x00, 0x01, 0xC3, 0x00, 0x55, 0x55, 0xFF, 0xFF,
			0xC3, 0x00, 0x01, 0x55 };
		assertArrayEquals(expected, Arrays.copyOfRange(memory, 0x100, 0x100 + expected.length));
		// A listing line is the address, the emitted bytes and the source line as written,
		// separated by " : ".
		assertTrue(Files.readAllLines(listing.toPath()).contains("0102 : DD 7E 05 : LOOP:\tLD\tA,(IX+5)"));
		// The disassembler lists the code back, and its lines (as "0105 : FD 77 FD    : LD   (IY+0FDH),A   ;")
		// assemble to the same bytes.
		String[] lines = Z80.disassemble(memory, 0x100, 0, 18).split("\n");
		// Entry 0 of the split output comes before the first instruction, so index 4 is the fourth
		// instruction, at 108H. The asterisk sits in front of the undocumented INC IXh.
		assertEquals("0108 : DD 24       :*INC  IXh           ;", lines[4]);
		List<String> again = new ArrayList<String>();
		again.add("\tORG\t100H");
		// The loop starts at 1 to skip the first output line. Column 21 is where the instruction
		// text begins after the "*" or space flag, and the trailing ";" is cut off.
		for (int i = 1; i < lines.length; i++) again.add("\t" + lines[i].substring(21, lines[i].length() - 1));
		int[] copy = new int[0x10000];
		// 18 bytes is 100H to 111H, the instructions up to and including JR, before the DB data.
		assertEquals(18, ((Assembler) new Z80Assembler()).assemble(again, copy, 0, null));
		assertArrayEquals(Arrays.copyOfRange(memory, 0x100, 0x112), Arrays.copyOfRange(copy, 0x100, 0x112));
	}

	@Test
	void reportsErrorsWithTheirLine() {
		assertFails("Unknown Mnemonic : FOO (Line 2)", "\tNOP", "\tFOO\tA");
		assertFails("Undefined Label : NOWHERE (Line 3)", "\tNOP", "", "\tJP\tNOWHERE");
		assertFails("Duplicate Label : X (Line 2)", "X:\tNOP", "X:\tNOP");
		// 1000H lies 4094 bytes past the end of the JR
		assertFails("Out of Range : 4094 (Line 1)", "\tJR\t1000H");
	}

	static void assertFails(String message, String... lines) {
		ConfigException e = assertThrows(ConfigException.class,
			() -> ((Assembler) new Z80Assembler()).assemble(Arrays.asList(lines), new int[0x10000], 0, null));
		assertTrue(e.getMessage().endsWith(message), e.getMessage());
	}

	@Test
	void savedSourceAssemblesBackToTheSameBytes() throws Exception {
		int[] data = new int[40];
		// The multiplication binds before &, so each value is (i * 77) & 0xFF, a spread of bytes
		// within 0..255.
		for (int i = 0; i < data.length; i++) data[i] = i * 77 & 0xFF;
		String file = new File(dir, "s.asm").getPath();
		assertEquals(40, new Z80Assembler().saveFile(data, file, 0x8000));
		int[] memory = new int[0x10000];
		// Loading at base 0 still puts the bytes at 8000H because the saved source carries the
		// origin given to saveFile.
		assertEquals(40, new Z80Assembler().loadFile(file, memory, 0, null));
		assertArrayEquals(data, Arrays.copyOfRange(memory, 0x8000, 0x8028));
	}
}
