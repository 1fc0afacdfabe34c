/*
 * Decodes emulated CPU I/O port accesses by the low eight bits of the port number and forwards
 * each read or write to a collaborator: the key matrix, the setup unit, banked memory, the CRT
 * renderer, the sound board, the kanji ROM, or the modeState, cpuPort, extPort and internalBus
 * objects supplied through CpuBase. The constructor stores the collaborators and builds the sound
 * board, handing it this mapper and modeState, then keeps the board's OPN timer for direct
 * register access. Before decoding, every read first charges memory access cycles and every write
 * first charges an I/O wait, including on unmapped ports. Unmapped reads return 0xFF and unmapped
 * writes are ignored. Port 0x32 and port 0xE6 both touch interrupt state shared with the board and
 * the interrupt register.
 */
package hal8999.j80.bus;

import hal8999.core.ClockSource;
import hal8999.core.ToneGenerator;
import hal8999.drum.synth.InputDevice;
import hal8999.drum.synth.TimerUnit;
import emu.j80.MachineConfig;
import app.setup.Config;
import app.setup.ControllerPort;
import app.setup.Machine;
import app.setup.RomLoader;
import app.setup.ShiftRegister;
import app.setup.SoundOutput;
import app.setup.SysSetup;
import app.setup.TimerChannel;
import hal8999.j80.memory.BankedMemory3;
import hal8999.j80.raster.CrtAnalogFilter;
import hal.sound.boards.OpnSysAltBoard;

/**
 * modeState, cpuPort, extPort, internalBus, configBits, applyMode and setAccess are not declared
 * here, so they come from CpuBase or its ancestors; the constructor relies on super having set up
 * modeState before the board is built.
 */
public final class PortMapper extends CpuBase {
    private Machine machine;
    private ShiftRegister interrupts;
    private BankedMemory3 memory;
    private OpnSysAltBoard board;
    private CrtAnalogFilter renderer;
    /**
     * The OPN timer owned by board, cached so ports 0x44 and 0x45 reach its registers without
     * going through the board, while interrupt masking at port 0x32 still goes through board.opn.
     */
    private TimerUnit opn;
    private ControllerPort controlPort;
    private RomLoader kanjiRom;
    private Config keyMatrix;
    private SysSetup setup;

    /**
     * Most arguments are only stored; config and inputDevice go only to the sound board, and
     * timerChannel, clockSource and soundOutput only to CpuBase.
     */
    public PortMapper(MachineConfig config, Machine machine, ShiftRegister interrupts, BankedMemory3 memory, CrtAnalogFilter renderer, Config keyMatrix, ControllerPort controlPort, TimerChannel timerChannel, ClockSource clockSource, InputDevice inputDevice, RomLoader kanjiRom, SysSetup setup, SoundOutput soundOutput) {
        super(timerChannel, clockSource, soundOutput, 196);

        this.machine = machine;
        this.interrupts = interrupts;
        this.memory = memory;
        this.renderer = renderer;
        this.keyMatrix = keyMatrix;
        this.controlPort = controlPort;
        this.kanjiRom = kanjiRom;
        this.setup = setup;
        // The board receives this mapper itself, so it can call back into the port decoder; opn
        // can only be read from the board after this line has built it.
        board = new OpnSysAltBoard(config, interrupts, this, controlPort, modeState, inputDevice);
        opn = board.opn;
    }

    /**
     * Returns the whole sound board as the ToneGenerator, not the opn field.
     */
    public final ToneGenerator getTimer() { return board; }

    /**
     * The switch masks the port to eight bits, so the high byte is ignored: reading port 0x1244
     * gives the same OPN status as 0x0044. The memory cycle charge happens before the switch, so
     * timing is added even when the result is the default 0xFF.
     */
    protected final int read(int port) {
        memory.addAccessCycles(port);
        switch (port & 0xFF) {
            // Ports 0x00 through 0x0E map one to one to key matrix rows 0 to 14; port 0x0F has no
            // case and reads 0xFF.
            case 0x00: return keyMatrix.readRow( 0);
            case 0x01: return keyMatrix.readRow( 1);
            case 0x02: return keyMatrix.readRow( 2);
            case 0x03: return keyMatrix.readRow( 3);
            case 0x04: return keyMatrix.readRow( 4);
            case 0x05: return keyMatrix.readRow( 5);
            case 0x06: return keyMatrix.readRow( 6);
            case 0x07: return keyMatrix.readRow( 7);
            case 0x08: return keyMatrix.readRow( 8);
            case 0x09: return keyMatrix.readRow( 9);
            case 0x0A: return keyMatrix.readRow(10);
            case 0x0B: return keyMatrix.readRow(11);
            case 0x0C: return keyMatrix.readRow(12);
            case 0x0D: return keyMatrix.readRow(13);
            case 0x0E: return keyMatrix.readRow(14);
            // Reading 0x11 calls rotateCursor, while writing 0x11 calls updateMode, so the two
            // directions of this port reach different setup methods.
            case 0x11: return setup.rotateCursor();
            case 0x15: return memory.getIdleValue();
            case 0x20: return modeState.readPortC();
            case 0x21: return modeState.getStatus();
            case 0x30: return machine.getStatusA();
            case 0x31: return machine.getStatusB();
            // busMode holds only bit 7 of the last 0x32 write. It is merged with the mode register
            // read back from memory.
            case 0x32: return board.busMode | memory.getModeRegister();
            // Three sources are OR-ed into one byte, so any bit set by configBits, the controller
            // status or the renderer line state shows as set in the result.
            case 0x40: return configBits | controlPort.readStatus() | renderer.getLineState();
            case 0x44: return opn.readStatus();
            case 0x45: return opn.readData();
            // Ports 0x46 to 0x4F, and the other explicit 0xFF cases below, give the same value as
            // the default branch.
            case 0x46: return 0xFF;
            case 0x47: return 0xFF;
            case 0x48: return 0xFF;
            case 0x49: return 0xFF;
            case 0x4A: return 0xFF;
            case 0x4B: return 0xFF;
            case 0x4C: return 0xFF;
            case 0x4D: return 0xFF;
            case 0x4E: return 0xFF;
            case 0x4F: return 0xFF;
            case 0x50: return renderer.readLightPenLow();
            case 0x51: return renderer.readLightPenWord();
            // All four ports return the same planeMask; only writes tell 0x5C to 0x5F apart.
            case 0x5C: case 0x5D: case 0x5E: case 0x5F: return memory.planeMask;
            case 0x60: return 0xFF;
            case 0x61: return 0xFF;
            case 0x62: return 0xFF;
            case 0x63: return 0xFF;
            case 0x64: return renderer.getRowAddressLow();
            case 0x65: return renderer.getRemainingLow();
            case 0x66: return renderer.getWindowStartByte();
            case 0x67: return renderer.getWindowLengthByte();
            case 0x68: return renderer.getStatusByte();
            case 0x6E: return setup.getPortState();
            case 0x6F: return setup.getConfig();
            // Ports 0x70 and 0x71 read back the memory fields that the writes at the same ports
            // set through setWindowPage and setBankPort.
            case 0x70: return memory.windowPage;
            case 0x71: return memory.bankPort;
            // cpuPort methods are numbered in the order they appear, not by port, so inPort0 is
            // port 0x80 but inPort1 is 0x82; the gap at 0x81 reads 0xFF.
            case 0x80: return cpuPort.inPort0();
            case 0x81: return 0xFF;
            case 0x82: return cpuPort.inPort1();
            case 0x83: return cpuPort.inPort2();
            case 0x84: return cpuPort.inPort3();
            case 0x85: return cpuPort.inPort4();
            case 0x86: return cpuPort.inPort5();
            case 0x87: return cpuPort.inPort6();
            case 0x88: return 0xFF;
            case 0x89: return cpuPort.inPort7();
            case 0x8A: return 0xFF;
            case 0x8B: return 0xFF;
            case 0x8C: return 0xFF;
            case 0x8D: return 0xFF;
            case 0x8E: return 0xFF;
            case 0x8F: return 0xFF;
            // extPort status numbering likewise skips the ports that read 0xFF, so getStatus3
            // belongs to 0x94, not 0x93.
            case 0x90: return extPort.getStatus0();
            case 0x91: return extPort.getStatus1();
            case 0x92: return extPort.getStatus2();
            case 0x93: return 0xFF;
            case 0x94: return extPort.getStatus3();
            case 0x95: return extPort.getStatus4();
            case 0x96: return extPort.getStatus5();
            case 0x97: return 0xFF;
            case 0x98: return extPort.getStatus6();
            case 0x99: return extPort.getStatus7();
            case 0x9A: return extPort.getStatus8();
            case 0x9B: return 0xFF;
            case 0x9C: return extPort.getStatus9();
            case 0x9D: return extPort.getStatus10();
            case 0x9E: return extPort.getStatus11();
            case 0x9F: return 0xFF;
            // Each renderer value is read before the cpuPort call, so the light pen or bus state is
            // sampled on every access.
            case 0xA0: return cpuPort.inPortValue0(renderer.readLightPenX());
            case 0xA1: return cpuPort.inPortValue1(renderer.readLightPenY());
            case 0xA2: return cpuPort.inPortValue2(renderer.readLightPenYLatched());
            case 0xA3: return cpuPort.inPortValue3(renderer.readOpenBus());
            case 0xA4: return cpuPort.inPort12();
            case 0xA5: return cpuPort.inPort13();
            case 0xA6: return cpuPort.inPort14();
            case 0xA7: return cpuPort.inPort15();
            case 0xA8: return extPort.getStatus12();
            case 0xA9: return extPort.getStatus13();
            case 0xAA: return 0xFF;
            case 0xAB: return 0xFF;
            case 0xAC: return extPort.getStatus14();
            case 0xAD: return extPort.getStatus15();
            case 0xAE: return 0xFF;
            case 0xAF: return 0xFF;
            // Ports 0xB8 to 0xBF read 0xFF, and the write decoder ignores them.
            case 0xB8: return 0xFF;
            case 0xB9: return 0xFF;
            case 0xBA: return 0xFF;
            case 0xBB: return 0xFF;
            case 0xBC: return 0xFF;
            case 0xBD: return 0xFF;
            case 0xBE: return 0xFF;
            case 0xBF: return 0xFF;
            case 0xC8: return 0xFF;
            case 0xC9: return cpuPort.inPort16();
            case 0xCA: return 0xFF;
            case 0xCB: return cpuPort.inPort17();
            case 0xCC: return 0xFF;
            case 0xCD: return cpuPort.inPort18();
            case 0xCE: return 0xFF;
            case 0xCF: return 0xFF;
            case 0xD0: return cpuPort.inPort19();
            case 0xD1: return cpuPort.inPort20();
            case 0xD2: return cpuPort.inPort21();
            case 0xD3: return 0xFF;
            case 0xD4: return 0xFF;
            case 0xD5: return 0xFF;
            case 0xD6: return 0xFF;
            case 0xD7: return 0xFF;
            case 0xD8: return 0xFF;
            case 0xD9: return 0xFF;
            case 0xDA: return 0xFF;
            case 0xDB: return 0xFF;
            case 0xDC: return 0xFF;
            case 0xDD: return 0xFF;
            case 0xDE: return 0xFF;
            case 0xDF: return 0xFF;
            // These return memory fields directly; the matching writes at 0xE2 and 0xE3 go through
            // setBankControl and selectBank88.
            case 0xE2: return memory.bankSelect;
            case 0xE3: return memory.currentBank88;
            // Kanji ROM data is read on the same ports whose writes set the ROM address, so a
            // program writes the address to 0xE8 and 0xE9 and then reads the byte back from them.
            case 0xE8: return kanjiRom.readLow();
            case 0xE9: return kanjiRom.readHigh();
            case 0xEC: return kanjiRom.readRowLow();
            case 0xED: return kanjiRom.readRowHigh();
            case 0xF3: return 0xFF;
            case 0xF4: return 0xFF;
            case 0xF5: return 0xFF;
            case 0xF6: return 0xFF;
            case 0xF7: return 0xFF;
            case 0xF8: return 0xFF;
            case 0xF9: return 0xFF;
            case 0xFA: return 0xFF;
            case 0xFB: return 0xFF;
            // Only 0xFC to 0xFE read the internal bus; reading 0xFF falls to the default 0xFF even
            // though writing 0xFF reaches handleControl.
            case 0xFC: return internalBus.readPortA();
            case 0xFD: return internalBus.readPortB();
            case 0xFE: return internalBus.readPortC();
            default:   return 0xFF;
        }
    }

    /**
     * Mirrors read: the I/O wait is charged first, then the low eight bits select the target, and
     * unmatched ports are silently dropped.
     */
    protected final void write(int port, int data) {
        memory.addIoWait(port);
        switch (port & 0xFF) {
            case 0x10: controlPort.setData(data); return;
            case 0x11: setup.updateMode(data); return;
            case 0x12: setup.onPort12Write(); return;
            case 0x13: setup.onPort13Write(); return;
            case 0x14: setup.processByte(data); return;
            case 0x15: setup.commit(); return;
            case 0x16: setup.onPort16Write(); return;
            case 0x20: modeState.setPortC(data); return;
            case 0x21: modeState.applyControl(data); return;
            // The same byte goes to three consumers in turn: CpuBase's applyMode, the renderer
            // pixel format and the board sweep setting.
            case 0x30: applyMode(data); renderer.setPixelFormat(data); board.setSweep(data); return;
            case 0x31: memory.selectRamBank(data); renderer.setControlReg(data); return;
            case 0x32: {
                // The old enable flag is captured before the next line overwrites it, so a change
                // from masked to unmasked can be detected.
                boolean wasEnabled = board.busNotify;
                // busMode keeps only bit 7, and notification is enabled when that bit is clear:
                // data 0x80 stores busMode 0x80 with busNotify false, and data 0x05 stores busMode
                // 0 with busNotify true.
                board.busNotify = (board.busMode = data & 0x80) == 0;
                // a pending sound interrupt is raised as soon as it gets unmasked
                if (!wasEnabled && board.busNotify && board.opn.isIrqPending()) {
                    // Bit 4 is set only on the false-to-true change; writing 0x00 twice while an
                    // IRQ is pending raises it at most once from this path.
                    board.dispatcher.setBit(4);
                }
                // Unlike busMode, the renderer and memory receive the whole byte, bit 7 included.
                renderer.setControlBits(data); memory.setModeControl(data); return;
            }
            case 0x34: memory.setAluMasks(data); return;
            case 0x35: memory.setGvramControl(data); return;
            // Port 0x40 writes fan out to the controller buttons, the renderer sync tick and the
            // board inversion flag, mirroring the three-way OR used when this port is read.
            case 0x40: controlPort.updateButtons(data); renderer.onSyncTick(data); board.setInverted(data); return;
            case 0x44: opn.writeAddress(data); return;
            case 0x45: opn.writeData(data); return;
            case 0x50: renderer.writeData(data); return;
            case 0x51: renderer.writeCommand(data); return;
            case 0x52: renderer.setScrollReg(data); return;
            case 0x53: renderer.setBgMask(data); return;
            // Ports 0x54 to 0x5B select palette entries 0 to 7 in port order, each taking the
            // written byte as its value.
            case 0x54: renderer.setPaletteIndex(0, data); return;
            case 0x55: renderer.setPaletteIndex(1, data); return;
            case 0x56: renderer.setPaletteIndex(2, data); return;
            case 0x57: renderer.setPaletteIndex(3, data); return;
            case 0x58: renderer.setPaletteIndex(4, data); return;
            case 0x59: renderer.setPaletteIndex(5, data); return;
            case 0x5A: renderer.setPaletteIndex(6, data); return;
            case 0x5B: renderer.setPaletteIndex(7, data); return;
            // The data byte is ignored and the plane number comes from the port: 0x5C & 3 is 0,
            // 0x5D gives 1 and 0x5E gives 2.
            case 0x5C: case 0x5D: case 0x5E: memory.setPlane(port & 3); renderer.setBlanked(port & 3); return;
            // Writing 0x5F turns plane access off in memory and clears the renderer blank state,
            // again ignoring the data.
            case 0x5F: memory.disablePlane(); renderer.clearBlanked(); return;
            case 0x64: renderer.setWindowStart(data); return;
            case 0x65: renderer.setWindowLengthLow(data); return;
            case 0x66: renderer.setCursorPosition(data); return;
            case 0x67: renderer.setWindowLengthHigh(data); return;
            case 0x68: renderer.setCursorBlink(data); return;
            case 0x6E: memory.setGvramBank(data); return;
            case 0x6F: setup.setConfigNibble(data); return;
            case 0x70: memory.setWindowPage(data); return;
            case 0x71: memory.setBankPort(data); return;
            // Any write to 0x78 advances the window page by one regardless of the value written.
            case 0x78: memory.incrementWindowPage(); return;
            // Writes to 0x80 are dropped although reads of 0x80 return cpuPort.inPort0; output
            // numbering therefore starts at 0x81.
            case 0x80: return;
            case 0x81: cpuPort.outPort0(data); return;
            case 0x82: cpuPort.outPort1(data); return;
            case 0x83: cpuPort.outPort2(data); return;
            case 0x84: cpuPort.outPort3(data); return;
            case 0x85: cpuPort.outPort4(data); return;
            case 0x86: cpuPort.outPort5(data); return;
            case 0x87: cpuPort.outPort6(data); return;
            case 0x88: cpuPort.outPort7(data); return;
            case 0x89: cpuPort.outPort8(data); return;
            case 0x8A: return;
            case 0x8B: return;
            case 0x8C: return;
            case 0x8D: return;
            case 0x8E: return;
            case 0x8F: return;
            // Ports 0x90 to 0x9F go to extPort in groups of four: two chips, a rhythm group and a
            // final group.
            case 0x90: extPort.writeChip0Reg0(data); return;
            case 0x91: extPort.writeChip0Reg1(data); return;
            case 0x92: extPort.writeChip0Reg2(data); return;
            case 0x93: extPort.writeChip0Reg3(data); return;
            case 0x94: extPort.writeChip1Reg0(data); return;
            case 0x95: extPort.writeChip1Reg1(data); return;
            case 0x96: extPort.writeChip1Reg2(data); return;
            case 0x97: extPort.writeChip1Reg3(data); return;
            case 0x98: extPort.writeRhythmReg0(data); return;
            case 0x99: extPort.writeRhythmReg1(data); return;
            case 0x9A: extPort.writeRhythmReg2(data); return;
            case 0x9B: extPort.writeRhythmReg3(data); return;
            case 0x9C: extPort.writeUnused0(data); return;
            case 0x9D: extPort.writeCmuReg157(data); return;
            case 0x9E: extPort.writeCmuReg158(data); return;
            case 0x9F: extPort.writeCmuReg159(data); return;
            case 0xA0: cpuPort.outPort9(data); return;
            case 0xA1: cpuPort.outPort10(data); return;
            case 0xA2: cpuPort.outPort11(data); return;
            case 0xA3: cpuPort.outPort12(data); return;
            case 0xA4: cpuPort.outPort13(data); return;
            case 0xA5: cpuPort.outPort14(data); return;
            case 0xA6: cpuPort.outPort15(data); return;
            case 0xA7: cpuPort.outPort16(data); return;
            // 0xA8 and 0xA9 form an address-then-data pair on extPort, and 0xAE enables output
            // without using the data byte.
            case 0xA8: extPort.writeAddress(data); return;
            case 0xA9: extPort.writeData(data); return;
            case 0xAA: extPort.writeControlFlag(data); return;
            case 0xAB: return;
            case 0xAC: extPort.writeSecondaryChip(data); return;
            case 0xAD: extPort.disableOutput(data); return;
            case 0xAE: extPort.enableOutput(); return;
            case 0xAF: extPort.writePrimaryChip(data); return;
            case 0xB8: return;
            case 0xB9: return;
            case 0xBA: return;
            case 0xBB: return;
            case 0xBC: return;
            case 0xBD: return;
            case 0xBE: return;
            case 0xBF: return;
            // cpuPort output numbering continues from 0xA7 (outPort16), so 0xC4 is outPort17; 0xCE
            // and 0xCF are skipped without shifting the numbering.
            case 0xC4: cpuPort.outPort17(data); return;
            case 0xC5: cpuPort.outPort18(data); return;
            case 0xC6: cpuPort.outPort19(data); return;
            case 0xC7: cpuPort.outPort20(data); return;
            case 0xC8: cpuPort.outPort21(data); return;
            case 0xC9: cpuPort.outPort22(data); return;
            case 0xCA: cpuPort.outPort23(data); return;
            case 0xCB: cpuPort.outPort24(data); return;
            case 0xCC: cpuPort.outPort25(data); return;
            case 0xCD: cpuPort.outPort26(data); return;
            case 0xCE: return;
            case 0xCF: return;
            case 0xD0: cpuPort.outPort27(data); return;
            case 0xD1: cpuPort.outPort28(data); return;
            case 0xD2: cpuPort.outPort29(data); return;
            case 0xD3: cpuPort.outPort30(data); return;
            case 0xD4: return;
            case 0xD5: return;
            case 0xD6: return;
            case 0xD7: return;
            case 0xD8: return;
            case 0xD9: return;
            case 0xDA: return;
            case 0xDB: return;
            case 0xDC: return;
            case 0xDD: return;
            case 0xDE: return;
            case 0xDF: return;
            case 0xE2: memory.setBankControl(data); return;
            case 0xE3: memory.selectBank88(data); return;
            // Only the index is written here; clearing interrupt bits is done through port 0xE6.
            case 0xE4: interrupts.setBitIndex(data); return;
            // The full byte goes to the run flags, the IRQ enable and setAccess first. Only bits
            // 0–2 reach interrupts.clear. For example, 0x01 gives 0xFC, 0x06 gives 0xFB and 0x07 gives
            // 0xFF; bits 3–7 of the data are dropped.
            case 0xE6: machine.setRunFlags(data); renderer.setIrqEnable(data); setAccess(data);
                       // upper five bits stay set, bits 0 and 2 of the data swap places
                       interrupts.clear(0b1111_1000
                                        | (data & 0b0000_0001) << 2
                                        | (data & 0b0000_0010) << 0
                                        | (data & 0b0000_0100) >>> 2); return;
            // 0xE8, 0xE9, 0xEC and 0xED set kanji ROM address bytes; 0xEA and 0xEB only pass true
            // or false to latch and ignore the data.
            case 0xE8: kanjiRom.setAddressLow(data); return;
            case 0xE9: kanjiRom.setAddressHigh(data); return;
            case 0xEA: kanjiRom.latch(true); return;
            case 0xEB: kanjiRom.latch(false); return;
            case 0xEC: kanjiRom.setAddressHighLow(data); return;
            case 0xED: kanjiRom.setAddressHighHigh(data); return;
            // 0xF2 has no read case, so reading it returns the default 0xFF.
            case 0xF2: setup.swapBanks(data); return;
            case 0xFC: internalBus.writePortA(data); return;
            case 0xFD: internalBus.writePortB(data); return;
            case 0xFE: internalBus.writePortC(data); return;
            // Port 0xFF is write-only here; the value goes to handleControl rather than to a data
            // port.
            case 0xFF: internalBus.handleControl(data); return;
            // Unlisted ports are ignored, but the I/O wait has already been charged at the top of
            // the method.
            default: return;
        }
    }
}
