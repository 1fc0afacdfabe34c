package hal8999.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.setup.Machine;
import app.setup.MachineFixture;
import hal8999.z80.core.CpuNames;
import hal8999.z80.core.Z80;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoundEngineTest {

	@TempDir
	File dir;

	/** Lets the machine go, as the window does after a command, and waits until the debugger holds it. */
	private static void runToStop(Machine machine, CpuNames debugger) throws InterruptedException {
		machine.resume();
		MachineFixture.await(debugger::needsRefresh);
		machine.waitReady();
	}

	@Test
	void theDebuggerStopsTheRunningMachineAtAMarkAndSteps() throws Exception {
		MachineFixture.assemble(dir, "main.rom",
			"\tDI",
			"\tLD\tA,1",
			"AGAIN:\tINC\tA",
			"\tJR\tAGAIN");
		File dbg = new File(dir, "j80.dbg");
		Files.writeString(dbg.toPath(), "PC 0x0004 3\t// the JR stops the machine\n");
		try (MachineFixture fixture = new MachineFixture(dir, "R_80\tmain.rom")) {
			fixture.start();
			Machine machine = fixture.machine;
			CpuNames debugger = machine.getDebugger();
			Z80 cpu = debugger.cpus[0];
			// the Utilities menu: Debugger Config..., then Debug : Main CPU [#1]
			machine.waitReady();
			assertEquals(dbg, machine.loadDebugConfig(dbg));
			assertTrue(machine.toggleDebug(0));
			runToStop(machine, debugger);
			assertEquals(0x0004, cpu.getRegister(0));
			int a = cpu.getRegister(4);
			// Debug.step=0: one step, the JR
			assertTrue(machine.step(0));
			runToStop(machine, debugger);
			assertEquals(0x0003, cpu.getRegister(0));
			assertEquals(a, cpu.getRegister(4));
			// Debug.step=4: run on, through the INC to the mark
			machine.step(4);
			runToStop(machine, debugger);
			assertEquals(0x0004, cpu.getRegister(0));
			assertEquals(a + 1 & 0xff, cpu.getRegister(4));
		}
	}

	/** The screen as the window's ScreenShot writes it, a while after the last change. */
	private int[] screenShot(Machine machine, int n) throws Exception {
		Thread.sleep(300);
		machine.screenShot(dir);
		BufferedImage image = ImageIO.read(new File(dir, "000" + n + ".png"));
		return image.getRGB(0, 0, 640, 400, null, 0, 640);
	}

	/** The pixels of rows of one parity (0 the even rows) lit in blue. */
	private static int blue(int[] screen, int parity) {
		int count = 0;
		for (int i = parity * 640; i < screen.length; i += (i % 640 == 639) ? 641 : 1) {
			if ((screen[i] & 0xFF) != 0) count++;
		}
		return count;
	}

	@Test
	void theNoiseToggleFlipsThePatternRunsAndLeavesDuplicateLineAlone() throws Exception {
		// model 3 at 24 kHz, 200-line colour graphics written over and over in plane 0 (blue)
		MachineFixture.assemble(dir, "main.rom",
			"\tDI",
			"\tLD\tA,19H", "\tOUT\t(31H),A",
			"\tLD\tA,10H", "\tOUT\t(40H),A",
			"\tOUT\t(5CH),A",
			"AGAIN:\tLD\tHL,0C000H",
			"FILL:\tLD\t(HL),0AAH", "\tINC\tHL", "\tLD\tA,H", "\tOR\tA", "\tJR\tNZ,FILL",
			"\tJR\tAGAIN");
		try (MachineFixture fixture = new MachineFixture(dir, "R_88\tmain.rom", "MODE\t0xFFBFF")) {
			fixture.start();
			Machine machine = fixture.machine;
			// Duplicate Line off: the odd rows are the gaps
			int[] off = screenShot(machine, 1);
			assertEquals(0, blue(off, 1));
			// Noise on: the writes blank runs of the lines drawn, the gaps stay
			assertTrue(machine.toggleNoise());
			int[] on = screenShot(machine, 2);
			assertTrue(blue(on, 0) < blue(off, 0) / 2, blue(on, 0) + " of " + blue(off, 0));
			assertEquals(0, blue(on, 1));
			assertFalse(machine.toggleNoise());
			int[] back = screenShot(machine, 3);
			assertArrayEquals(off, back);
		}
	}
}
