package app.setup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emu.j80.MachineConfig;
import hal8999.j80.memory.MainMemory;
import hal8999.z80.core.ChannelSink;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DriveTableTest {

	@TempDir
	File dir;

	/**
	 * The disk CPU's ROM: it gives the floppy controller each command of the table (a length,
	 * then the bytes; 0 ends it) through ports FAh and FBh. A command with an execution phase
	 * reads its 256 bytes to 4000h on the controller's interrupt (IM 1), then pulses the terminal
	 * count (a read of F8h); the result bytes follow, read from the status. At the end it sets
	 * 7FFFh.
	 */
	private MachineFixture start(String commands) throws Exception {
		MachineFixture.assemble(dir, "main.rom", "\tDI", "HOLD:\tJR\tHOLD");
		MachineFixture.assemble(dir, "disk.rom",
			"\tJP\tBEGIN",
			"\tORG\t38H",
			"\tIN\tA,(0FBH)",
			"\tLD\t(DE),A",
			"\tINC\tDE",
			"\tEI",
			"\tRET",
			"BEGIN:\tLD\tSP,7F00H",
			"\tIM\t1",
			"\tLD\tHL,TABLE",
			"\tLD\tDE,4000H",
			"NEXT:\tLD\tA,(HL)",
			"\tOR\tA",
			"\tJR\tZ,DONE",
			"\tLD\tB,A",
			"\tINC\tHL",
			"SEND:\tCALL\tREADY",
			"\tLD\tA,(HL)",
			"\tOUT\t(0FBH),A",
			"\tINC\tHL",
			"\tDJNZ\tSEND",
			"\tIN\tA,(0FAH)",
			"\tBIT\t5,A",
			"\tJR\tZ,RESULT",
			"\tEI",
			"DATA:\tLD\tA,D",
			"\tCP\t41H",
			"\tJR\tNZ,DATA",
			"\tDI",
			"\tIN\tA,(0F8H)",
			"RESULT:\tCALL\tREADY",
			"\tBIT\t6,A",
			"\tJR\tZ,NEXT",
			"\tIN\tA,(0FBH)",
			"\tLD\t(DE),A",
			"\tINC\tDE",
			"\tJR\tRESULT",
			"READY:\tIN\tA,(0FAH)",
			"\tBIT\t7,A",
			"\tJR\tZ,READY",
			"\tRET",
			"DONE:\tLD\tA,1",
			"\tLD\t(7FFFH),A",
			"STOP:\tJR\tSTOP",
			"TABLE:\tDB\t" + commands + ",0");
		// one 2D image: track 0 holds sector C0 H0 R1 N1 (256 bytes of 255 - i), recorded in MFM
		byte[] image = new byte[0x2b0 + 16 + 256];
		image[0x1c] = (byte) image.length;
		image[0x1d] = (byte) (image.length >> 8);
		image[0x20] = (byte) 0xb0;
		image[0x21] = 0x02;
		image[0x2b0 + 2] = 1;
		image[0x2b0 + 3] = 1;
		image[0x2b0 + 4] = 1;
		image[0x2b0 + 15] = 1;
		for (int i = 0; i < 256; i++) {
			image[0x2b0 + 16 + i] = (byte) (255 - i);
		}
		File disk = new File(dir, "disk.d88");
		Files.write(disk.toPath(), image);

		MachineFixture fixture = new MachineFixture(dir, "R_80\tmain.rom", "DISK\tdisk.rom", "-fdd");
		// the Disk menu's path
		assertEquals(disk, fixture.machine.exportDisk(0, disk, -1));
		assertEquals(0, fixture.machine.getDiskStatus(0));
		fixture.start();
		return fixture;
	}

	/** The disk CPU's RAM as the monitor reads it, once the ROM has run through its table. */
	private static int[] diskRam(MachineFixture fixture) throws InterruptedException {
		MainMemory memory = (MainMemory) fixture.machine.getDebugger().memory;
		int[] ram = new int[0x8000];
		MachineFixture.await(() -> memory.copyArea(ram, 2) == 0 && ram[0x7fff] == 1);
		fixture.machine.waitReady();
		return ram;
	}

	@Test
	void mountingANameThatDoesNotExistMakesABlankImageAndMountsIt() throws Exception {
		// the Disk menu's Drive 1... with a new name
		MachineFixture.assemble(dir, "disk.rom", "HOLD:\tJR\tHOLD");
		try (MachineFixture fixture = new MachineFixture(dir, "DISK\tdisk.rom", "-fdd")) {
			File disk = new File(dir, "new.d88");
			assertEquals(disk, fixture.machine.exportDisk(0, disk, -1));
			// a header and an empty track table
			assertEquals(0x2b0, disk.length());
			assertEquals(0, fixture.machine.getDiskStatus(0));
			assertArrayEquals(new String[] { "NoTitle #1" }, fixture.machine.getDiskNames(0));
		}
	}

	@Test
	void theDiskCpuReadsASectorOfTheMountedImage() throws Exception {
		// READ DATA, MFM: drive 0, C0 H0 R1 N1, EOT 1, GPL 1Bh, DTL FFh
		try (MachineFixture fixture = start("9,46H,0,0,0,1,1,1,1BH,0FFH")) {
			int[] ram = diskRam(fixture);
			int[] sector = new int[256];
			for (int i = 0; i < 256; i++) {
				sector[i] = 255 - i;
			}
			assertArrayEquals(sector, Arrays.copyOfRange(ram, 0x4000, 0x4100));
			// normal end at the terminal count; the result names the sector after the last: C1 H0 R1 N1
			assertArrayEquals(new int[] {0, 0, 0, 1, 0, 1, 1}, Arrays.copyOfRange(ram, 0x4100, 0x4107));
		}
	}

	@Test
	void aMissingSectorTheOtherDensityAndAnEmptyDriveEndTheCommandWithTheirStatus() throws Exception {
		// READ DATA of R9, then of R1 in FM, then on drive 1, which holds no disk
		try (MachineFixture fixture = start("9,46H,0,0,0,9,1,9,1BH,0FFH, 9,06H,0,0,0,1,1,1,1BH,0FFH, 9,46H,1,0,0,1,1,1,1BH,0FFH")) {
			int[] ram = diskRam(fixture);
			assertArrayEquals(new int[] {
				0x40, 0x04, 0, 0, 0, 9, 1,	// no data: no sector R9
				0x40, 0x01, 0, 0, 0, 1, 1,	// missing address mark: no sector in FM
				0x49, 0, 0, 0, 0, 1, 1		// not ready
			}, Arrays.copyOfRange(ram, 0x4000, 0x4015));
		}
	}

	@Test
	void aSecondEndedSeekStillInterruptsAfterTheFirstIsSensed() throws Exception {
		File cfg = new File(dir, "j80.cfg");
		Files.write(cfg.toPath(), "-fdd".getBytes("ISO-8859-1"));
		ChannelSink line = new ChannelSink();
		DriveTable fdc = new DriveTable(new MachineConfig(cfg, "/res/relay"), line);
		// RECALIBRATE drives 0 and 1; both seeks end at once
		fdc.writeData(0x07);
		fdc.writeData(0x00);
		fdc.writeData(0x07);
		fdc.writeData(0x01);
		fdc.stepDisk(1);
		// SENSE INTERRUPT STATUS takes drive 0's result
		fdc.writeData(0x08);
		assertEquals(0x68, fdc.readData());
		assertTrue(line.isInterruptPending(1), "drive 1's seek end still interrupts");
	}
}
