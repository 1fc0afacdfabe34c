package hal.sound.boards;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PcsSoundDeviceTest {

	/** Port A to the AY of chip 0, strobed by port C: 0x30 latches the register, 0x20 writes it. */
	static void write(SoundBoard pcs, int register, int value) {
		pcs.writeChip0Reg0(register);
		pcs.writeChip0Reg2(0x30);
		pcs.writeChip0Reg2(0x00);
		pcs.writeChip0Reg0(value);
		pcs.writeChip0Reg2(0x20);
		pcs.writeChip0Reg2(0x00);
	}

	@Test
	void portCStrobesProgramTheAyAndReadItBack() {
		// -opt=7: PCS-8081, every AY at full volume, tempo level 0
		SoundBoard pcs = SoundBoard.create(0x07, 44100, false, null, new int[] {5, 5, 5, 5, 0});
		// 8255 mode 0: port A output, port C output, port B output
		pcs.writeChip0Reg3(0x80);
		write(pcs, 8, 15);
		write(pcs, 7, 0x3F);
		assertEquals(16384, pcs.readValue(80));
		// reading: port A as input, port C 0x10 reads the latched register
		pcs.writeChip0Reg3(0x90);
		pcs.writeChip0Reg2(0x10);
		assertEquals(0x3F, pcs.getStatus0());
	}

	@Test
	void the8081RoutesNoPortBIntoTheNextAy() {
		SoundBoard pcs = SoundBoard.create(0x07, 44100, false, null, new int[] {5, 5, 5, 5, 0});
		// chip 1's AY: register 8 latched and set to 15
		pcs.writeChip1Reg3(0x80);
		pcs.writeChip1Reg0(8);
		pcs.writeChip1Reg2(0x30);
		pcs.writeChip1Reg2(0x00);
		pcs.writeChip1Reg0(15);
		pcs.writeChip1Reg2(0x20);
		pcs.writeChip1Reg2(0x00);
		// chip 0 with port C bits 6-7 set and 0 on port B
		pcs.writeChip0Reg3(0x80);
		pcs.writeChip0Reg1(0);
		pcs.writeChip0Reg2(0x80);
		pcs.writeChip1Reg3(0x90);
		pcs.writeChip1Reg2(0x10);
		assertEquals(15, pcs.getStatus3());
	}
}
