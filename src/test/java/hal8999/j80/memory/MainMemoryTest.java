/*
 * Drives MainMemory and BankedMemory3 through the calls the machine monitor makes, on a machine
 * built by MachineFixture in a temporary folder. The first case follows the L, U and W commands.
 * It assembles a file into area 3, 64K of RAM, and lists it back. It then saves that area as
 * source and reassembles it, expecting the same bytes. The second case checks that a PC-8011
 * expansion's low RAM appears in both current maps. The third checks the mapping after a reset
 * during the setup ROM.
 */
package hal8999.j80.memory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.setup.MachineFixture;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainMemoryTest {

	@TempDir
	File dir;

	@Test
	void theMonitorAssemblesIntoTheMachineListsItBackAndSavesItAsSource() throws Exception {
		File source = new File(dir, "hello.asm");
		Files.writeString(source.toPath(), String.join("\n",
			"\tORG\t8000H",
			"START:\tLD\tHL,TEXT",
			"\tCALL\t1257H",
			"\tJR\tSTART",
			"TEXT:\tDB\t'OK',0"));
		try (MachineFixture fixture = new MachineFixture(dir, "// the defaults")) {
			MainMemory memory = (MainMemory) fixture.machine.getDebugger().memory;
			// L hello.asm, with the area MAIN : 64K RAM (3) chosen, as the monitor runs it
			int[] buffer = new int[0x10000];
			// buffer[0] holds the byte at the returned origin. Copying it into image at that
			// origin lines the array index up with the address the source assembles to.
			int origin = memory.copyArea(buffer, 3);
			int[] image = new int[0x10000];
			System.arraycopy(buffer, 0, image, origin, buffer.length);
			// 11 bytes: LD HL,nn (3) + CALL (3) + JR (2) + DB 'OK',0 (3).
			assertEquals(11, memory.transferFile(source.getPath(), image, 0, null, 7));
			System.arraycopy(image, origin, buffer, 0, buffer.length);
			// The assembled bytes reach the machine only once the shifted buffer is stored back
			// into area 3.
			memory.storeArea(3, buffer, 0, buffer.length);
			// U 8000 8
			int[] data = memory.dumpRegion("Monitor", memory.getMapType(0, 0x8000, false), 0x8000, 8);
			String[] listing = memory.formatDump(data, 0, 0x8000, 8, 7).split("\n");
			// Index 0 of the listing comes before the first instruction. TEXT lands at 8008H,
			// after 3 + 3 + 2 bytes of code.
			assertEquals("8000 : 21 08 80    : LD   HL,08008H     ;", listing[1]);
			// JR at 8006H returns to 8000H: 8000H - 8008H = -8 = F8H.
			assertEquals("8006 : 18 F8       : JR   08000H        ;", listing[3]);
			// W saved.asm: the area as DB lines, which assemble back to the same bytes
			File saved = new File(dir, "saved.asm");
			memory.copyArea(buffer, 3);
			// The whole 64K area is written, so reading the file back also yields 10000H bytes.
			// Only the 11 program bytes are compared.
			assertEquals(0x10000, memory.transferData(buffer, saved.getPath(), 7));
			int[] again = new int[0x10000];
			assertEquals(0x10000, memory.transferFile(saved.getPath(), again, 0, null, 7));
			assertArrayEquals(Arrays.copyOfRange(image, 0x8000, 0x800b), Arrays.copyOfRange(again, 0x8000, 0x800b));
		}
	}

	@Test
	void theMonitorListsTheLowRamOfAPc8011ExpansionInTheCurrentMaps() throws Exception {
		try (MachineFixture fixture = new MachineFixture(dir, "ERAM80\t0")) {
			MainMemory memory = (MainMemory) fixture.machine.getDebugger().memory;
			int[] ram = new int[0x10000];
			memory.copyArea(ram, 3);
			// The bytes at 1000H in area 3 are the expected contents of the low RAM.
			int[] expected = Arrays.copyOfRange(ram, 0x1000, 0x1008);
			// D 1000 8 with Main : Current Map (Write) chosen
			assertArrayEquals(expected, memory.dumpRegion("Monitor", memory.getMapType(0, 0x1000, true), 0x1000, 8));
			// and with Main : Current Map (Read), after the program wrote port E2H
			memory.setBankControl(0);
			assertArrayEquals(expected, memory.dumpRegion("Monitor", memory.getMapType(0, 0x1000, false), 0x1000, 8));
		}
	}

	@Test
	void aResetWhileTheSetupRomIsMappedLeavesTheBasicRomMappedAfterTheSetup() throws Exception {
		// The setup ROM is a 32K file of zeros.
		Files.write(new File(dir, "setup.rom").toPath(), new byte[0x8000]);
		try (MachineFixture fixture = new MachineFixture(dir, "R_8M\tsetup.rom")) {
			BankedMemory3 memory = (BankedMemory3) fixture.machine.getDebugger().memory;
			// RESET while the setup ROM still runs, then the setup applies its settings
			memory.reset(fixture.config.clockSwitch, false);
			memory.idle();
			// After the reset and idle, RAM bank 1 is the very same array object as rom.
			assertSame(memory.ram[1], memory.rom);
		}
	}
}
