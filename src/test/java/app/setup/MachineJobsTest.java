package app.setup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.j80.memory.MainMemory;
import hal8999.z80.core.Z80;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The machine's jobs on a model 0 built from a config file as the window builds it, its main CPU
 * running a boot ROM of a few assembled lines until HALT.
 */
class MachineJobsTest {

	@TempDir
	Path dir;

	/** The machine of a config naming boot.rom, assembled from the lines, as R_80. */
	Machine machine(String... program) throws Exception {
		MachineFixture.assemble(dir.toFile(), "boot.rom", program);
		return new MachineFixture(dir.toFile(), "R_80\tboot.rom").machine;
	}

	static Z80 run(Machine machine) {
		Z80 cpu = machine.getDebugger().cpus[0];
		for (int i = 0; i < 100000 && !cpu.isHalted(); i++) cpu.runInstruction();
		assertTrue(cpu.isHalted());
		return cpu;
	}

	static int[] ram(Machine machine, int address, int length) {
		int[] ram = new int[0x10000];
		((MainMemory) machine.getDebugger().memory).copyArea(ram, 3);
		return Arrays.copyOfRange(ram, address, address + length);
	}

	@Test
	void hostKeyReachesTheMatrixRowThePortReads() throws Exception {
		Machine machine = machine("\tDI", "\tIN\tA,(02H)", "\tLD\t(0C000H),A", "\tHALT");
		machine.getInput().keyDown(KeyEvent.VK_A);
		run(machine);
		// A is row 2 bit 1, clear while down
		assertEquals(0xFD, ram(machine, 0xC000, 1)[0]);
	}

	@Test
	void tapeScriptPlaysThroughTheUsart() throws Exception {
		Machine machine = machine("\tDI",
				"\tLD\tA,08H", "\tOUT\t(30H),A",	// motor on
				"\tLD\tA,0CEH", "\tOUT\t(21H),A",	// mode
				"\tLD\tA,04H", "\tOUT\t(21H),A",	// receive enable
				"\tLD\tHL,0C000H", "\tLD\tB,12",
				"NEXT:\tIN\tA,(21H)", "\tAND\t02H", "\tJR\tZ,NEXT",
				"\tIN\tA,(20H)", "\tLD\t(HL),A", "\tINC\tHL", "\tDJNZ\tNEXT", "\tHALT");
		Files.write(dir.resolve("data.bin"), new byte[] { 0x12, 0x34 });
		File script = Files.writeString(dir.resolve("t.cas"), "*BIN\tdata.bin\taddress=0xC800\n").toFile();
		machine.loadTape(0, script, 1);
		run(machine);
		assertArrayEquals(new int[] { 0x3a, 0xc8, 0x00, 0x38, 0x3a, 0x02, 0x12, 0x34, 0xb8, 0x3a, 0x00, 0x00 },
				ram(machine, 0xC000, 12));
	}

	@Test
	void printerStrobesBytesIntoItsLog() throws Exception {
		Machine machine = machine("\tDI", "\tLD\tHL,TEXT",
				"NEXT:\tLD\tA,(HL)", "\tOR\tA", "\tJR\tZ,DONE", "\tOUT\t(10H),A",
				"BUSY:\tIN\tA,(40H)", "\tRRCA", "\tJR\tC,BUSY",
				"\tLD\tA,01H", "\tOUT\t(40H),A", "\tXOR\tA", "\tOUT\t(40H),A",	// strobe
				"\tINC\tHL", "\tJR\tNEXT",
				"DONE:\tHALT",
				"TEXT:\tDB\t'OK',0DH,0AH,0");
		File log = dir.resolve("printer.log").toFile();
		machine.setPrinter(log);
		run(machine);
		assertEquals("OK\r\n", Files.readString(log.toPath()));
	}

	@Test
	void serialMouseHandsAHostMoveToTheUsartAtStart() throws Exception {
		// model 3: port 30h bit 5 puts the serial mouse on the 8251; the first packet byte has bit 6
		MachineFixture.assemble(dir.toFile(), "main.rom", "\tDI", "\tLD\tA,20H", "\tOUT\t(30H),A",
				"WAIT:\tIN\tA,(20H)", "\tBIT\t6,A", "\tJR\tZ,WAIT", "\tLD\t(0C000H),A",
				"\tIN\tA,(20H)", "\tLD\t(0C001H),A", "\tIN\tA,(20H)", "\tLD\t(0C002H),A", "\tHALT");
		try (MachineFixture fixture = new MachineFixture(dir.toFile(), "R_88\tmain.rom", "-mouse:1")) {
			fixture.start();
			fixture.panel.dispatchEvent(new MouseEvent(fixture.panel, MouseEvent.MOUSE_MOVED, 0, 0, 7, 3, 0, false));
			Z80 cpu = fixture.machine.getDebugger().cpus[0];
			MachineFixture.await(cpu::isHalted);
			assertArrayEquals(new int[] { 0x40, 7, 3 }, ram(fixture.machine, 0xC000, 3));
		}
	}

	@Test
	void n80SavesRamAndResumesWhereItStopped() throws Exception {
		Machine machine = machine("\tDI", "\tLD\tSP,0F000H", "\tLD\tHL,1234H", "\tLD\t(0C000H),HL",
				"\tLD\tHL,0C100H", "\tPUSH\tHL", "\tHALT");
		run(machine);
		File n80 = dir.resolve("a.n80").toFile();
		machine.saveMemoryDump(n80);
		assertEquals(0x7F40, n80.length());

		Machine again = machine("\tHALT");
		again.loadMemoryDump(n80);
		assertArrayEquals(new int[] { 0x34, 0x12 }, ram(again, 0xC000, 2));
		Z80 cpu = again.getDebugger().cpus[0];
		assertEquals(0xFF3D, cpu.getRegister(0));
		assertEquals(0xEFFE, cpu.getRegister(1));
		// the loader's RET at FF3Dh goes back to the address the stack holds
		cpu.runInstruction();
		assertEquals(0xC100, cpu.getRegister(0));
		assertEquals(0xF000, cpu.getRegister(1));
	}

	@Test
	void missingTapeFileAndShortN80LoadNothing() throws Exception {
		Machine machine = machine("\tDI", "\tLD\tSP,0F000H", "\tLD\tA,55H", "\tLD\t(0C000H),A", "\tHALT");
		Z80 cpu = run(machine);
		// a script naming a file that is not there is reported, and the deck stays empty
		machine.loadTape(0, Files.writeString(dir.resolve("t.cas"), "*BIN\tnone.bin\n").toFile(), 1);
		assertNull(machine.getTapeFile(0, false));
		assertNull(machine.listTapeEntries(0));
		// a short .n80 is refused: RAM and CPU stay as they were
		machine.loadMemoryDump(Files.write(dir.resolve("short.n80"), new byte[0x100]).toFile());
		assertEquals(0x55, ram(machine, 0xC000, 1)[0]);
		assertEquals(0xF000, cpu.getRegister(1));
	}
}
