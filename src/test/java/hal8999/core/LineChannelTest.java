package hal8999.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.setup.MachineFixture;
import hal8999.j80.memory.MainMemory;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LineChannelTest {

	@TempDir
	File dir;

	@Test
	void theBeepAndAnOpnToneReachTheSamples() throws Exception {
		// Model 2 starts with the beep off (model 0 beeps from power on): the ROM turns it on
		// through port 40h bit 5, and keys FM channel 1 of the on-board OPN through ports 44h and
		// 45h: algorithm 7, slot 4 alone (multiple 1, level 0, fastest attack, release 15), block
		// 4, number 1038, 439 Hz.
		MachineFixture.assemble(dir, "main.rom",
			"\tDI",
			"\tLD\tA,20H",
			"\tOUT\t(40H),A",
			"\tLD\tHL,OPN",
			"\tLD\tB,8",
			"NEXT:\tLD\tA,(HL)",
			"\tOUT\t(44H),A",
			"\tINC\tHL",
			"\tLD\tA,(HL)",
			"\tOUT\t(45H),A",
			"\tINC\tHL",
			"\tDJNZ\tNEXT",
			"\tLD\tA,1",
			"\tLD\t(0C000H),A",
			"HOLD:\tJR\tHOLD",
			"OPN:\tDB\t0B0H,07H,3CH,01H,4CH,00H,5CH,1FH,8CH,0FH,0A4H,24H,0A0H,0EH,28H,80H");
		// R_SR picks model 2, which starts in the R_80 bank
		try (MachineFixture fixture = new MachineFixture(dir, "R_80\tmain.rom", "R_SR\tmain.rom")) {
			fixture.start();
			MainMemory memory = (MainMemory) fixture.machine.getDebugger().memory;
			int[] ram = new int[0x10000];
			MachineFixture.await(() -> memory.copyArea(ram, 3) == 0 && ram[0xc000] == 1);
			fixture.machine.waitReady();
			// A tenth of a second (64 x 3993600 cycles a second) of samples, as the channel mixes them
			// when it has a line: the beep's part is the generator's own output, the OPN's the rest;
			// 2400 Hz and 439 Hz give 240 and 44 rises.
			ToneGenerator generator = fixture.machine.createGenerator();
			int beep = 0, opn = 0, lastBeep = 0, lastOpn = 0;
			for (int i = 0; i < 5112; i++) {
				fixture.channel.readSample(5000);
				int tone = generator.getLastOutput() - generator.lastOutput;
				beep += lastBeep == 0 && generator.lastOutput > 0 ? 1 : 0;
				opn += lastOpn < 0 && tone >= 0 ? 1 : 0;
				lastBeep = generator.lastOutput;
				lastOpn = tone;
			}
			assertEquals(240, beep, 2);
			assertEquals(44, opn, 2);
		}
	}
}
