package hal8999.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.setup.Machine;
import app.setup.MachineFixture;
import hal8999.z80.core.CpuNames;
import hal8999.z80.core.Z80;

import java.io.File;
import java.nio.file.Files;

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
}
