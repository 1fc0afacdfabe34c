/*
 * Routes the CPU's 8-bit I/O port accesses to the emulated devices. Both read and write decode
 * only the low byte of the port address. Each access goes to a device passed into the constructor
 * or to one inherited from CpuBase, such as modeState, cpuPort, extPort and internalBus. Every
 * access first calls into the MainMemory object held in keypad. Any port the switch does not list
 * reads as 0xFF and ignores writes. The constructor builds a Pcg8100Board around this object and
 * takes its chip as the target of writes to 0x02 and 0x0C–0x0F, so those writes act on the board
 * that getTimer returns.
 */
package hal8999.j80.bus;

import hal8999.core.ToneGenerator;
import hal8999.drum.synth.PsgGenerator;
import emu.j80.MachineConfig;
import app.setup.Config;
import app.setup.ControllerPort;
import app.setup.Machine;
import app.setup.ShiftRegister;
import app.setup.SoundOutput;
import app.setup.TimerChannel;
import hal8999.j80.memory.MainMemory;
import hal8999.j80.raster.Crtc2;
import hal8999.j80.raster.PcgCrtc;
import hal.sound.boards.Pcg8100Board;

/**
 * Declared final. The device fields are set by the constructor and are not reassigned anywhere in
 * this class.
 */
public final class IoRegisterMap extends CpuBase {
    private Machine irqController;
    private ShiftRegister spriteTable;
    private MainMemory keypad;

    private Crtc2 gpuRegs;

    private PcgCrtc soundChannel;

    private Pcg8100Board ioPort2;

    /**
     * Taken from ioPort2.chip in the constructor, so writes to 0x02 and 0x0C–0x0F reach the chip
     * the board held when it was built.
     */
    private PsgGenerator timerCounter;
    private Config romMap;
    private ControllerPort dmaUnit;

    /**
     * pcmTimer and soundMixer go only to the CpuBase constructor, and config is used only to build
     * the board. Every other argument is kept in a field for read and write to use.
     */
    public IoRegisterMap(MachineConfig config, Machine clock, ShiftRegister sprites, MainMemory ram, Crtc2 lcd, PcgCrtc pcg, Config mmu, ControllerPort io, TimerChannel pcmTimer, SoundOutput soundMixer) {
        super(pcmTimer, soundMixer, 198);
        this.irqController = clock;
        this.spriteTable = sprites;
        this.keypad = ram;
        this.gpuRegs = lcd;
        this.soundChannel = pcg;
        this.romMap = mmu;
        this.dmaUnit = io;
        // The board receives this map and the same sprites, io and modeState references the map
        // uses, so the board and the map act on the same device objects.
        this.ioPort2 = new Pcg8100Board(config, sprites, this, io, modeState);
        this.timerCounter = ioPort2.chip;
    }

    /**
     * Exposes the board built in the constructor as a ToneGenerator. Callers get the same object
     * that writes to 0x30–0x4F forward to.
     */
    public final ToneGenerator getTimer() {
        return ioPort2;
    }

    /**
     * Only the low 8 bits of the port are decoded, so every 256-port block mirrors the same map.
     * For example, a read of 0x1203 masks to 0x03 and returns romMap.readRow(3). The result is
     * whatever the device returns, or 0xFF for listed unused ports and for the default.
     */
    protected final int read(int address) {
        // Called before decoding with the full, unmasked address. It therefore runs for every
        // read, mapped or not, and sees the upper address bits that the switch discards.
        this.keypad.addAccessCycles(address);
        switch (address & 0xFF) {
            // Ports 0x00–0x0B map one to one onto rows 0–11 of romMap. Ports 0x0C–0x1F are not
            // listed and read 0xFF.
            case 0x00:
                return romMap.readRow(0);
            case 0x01:
                return romMap.readRow(1);
            case 0x02:
                return romMap.readRow(2);
            case 0x03:
                return romMap.readRow(3);
            case 0x04:
                return romMap.readRow(4);
            case 0x05:
                return romMap.readRow(5);
            case 0x06:
                return romMap.readRow(6);
            case 0x07:
                return romMap.readRow(7);
            case 0x08:
                return romMap.readRow(8);
            case 0x09:
                return romMap.readRow(9);
            case 0x0A:
                return romMap.readRow(10);
            case 0x0B:
                return romMap.readRow(11);
            // In 0x20–0x2F, bit 0 of the port picks the register: even ports read modeState data
            // and odd ports read its status. So 0x20 and 0x2E reach the same register.
            case 0x20:
            case 0x22:
            case 0x24:
            case 0x26:
            case 0x28:
            case 0x2A:
            case 0x2C:
            case 0x2E:
                return modeState.readData();
            case 0x21:
            case 0x23:
            case 0x25:
            case 0x27:
            case 0x29:
            case 0x2B:
            case 0x2D:
            case 0x2F:
                return modeState.getStatus();
            case 0x40:
            case 0x41:
            case 0x42:
            case 0x43:
            case 0x44:
            case 0x45:
            case 0x46:
            case 0x47:
            case 0x48:
            case 0x49:
            case 0x4A:
            case 0x4B:
            case 0x4C:
            case 0x4D:
            case 0x4E:
            case 0x4F:
                // The three sources are ORed, so a bit reads 1 if configBits, the controller
                // status or the line state sets it. No source can clear a bit that another source
                // sets.
                return this.configBits | this.dmaUnit.readStatus() | this.gpuRegs.getLineState();
            // 0x50–0x5F alternate like 0x20–0x2F: even ports give readLightPenLow and odd ports
            // give readLightPenWord.
            case 0x50:
            case 0x52:
            case 0x54:
            case 0x56:
            case 0x58:
            case 0x5A:
            case 0x5C:
            case 0x5E:
                return this.gpuRegs.readLightPenLow();
            case 0x51:
            case 0x53:
            case 0x55:
            case 0x57:
            case 0x59:
            case 0x5B:
            case 0x5D:
            case 0x5F:
                return this.gpuRegs.readLightPenWord();
            // 0x60–0x63 are listed but read 0xFF, the same result as an unlisted port.
            case 0x60:
                return 255;
            case 0x61:
                return 255;
            case 0x62:
                return 0xFF;
            case 0x63:
                return 0xFF;
            // Reads at 0x64–0x68 call getters other than the setters that writes to the same ports
            // call. For example, a read of 0x64 calls getRowAddressLow, while a write to 0x64
            // calls setWindowStart.
            case 0x64:
                return this.gpuRegs.getRowAddressLow();
            case 0x65:
                return this.gpuRegs.getRemainingLow();
            case 0x66:
                return this.gpuRegs.getWindowStartByte();
            case 0x67:
                return this.gpuRegs.getWindowLengthByte();
            case 0x68:
                return this.gpuRegs.getStatusByte();
            // From 0x80 to 0x8F, reads forward to cpuPort or return 0xFF. 0x81, 0x88 and 0x8A–0x8F
            // read 0xFF, although write gives 0x81 and 0x88 a target.
            case 0x80:
                return this.cpuPort.readReg80();
            case 0x81:
                return 0xFF;
            case 0x82:
                return this.cpuPort.readReg82();
            case 0x83:
                return this.cpuPort.readReg83();
            case 0x84:
                return this.cpuPort.readReg84();
            case 0x85:
                return this.cpuPort.readReg85();
            case 0x86:
                return this.cpuPort.readReg86();
            case 0x87:
                return this.cpuPort.readReg87();
            case 0x88:
                return 0xFF;
            case 0x89:
                return this.cpuPort.readReg89();
            case 0x8A:
                return 0xFF;
            case 0x8B:
                return 0xFF;
            case 0x8C:
                return 0xFF;
            case 0x8D:
                return 0xFF;
            case 0x8E:
                return 0xFF;
            case 0x8F:
                return 0xFF;
            // In 0x90–0x9F, every fourth port (0x93, 0x97, 0x9B, 0x9F) reads 0xFF. The other three
            // ports in each group of four return the extPort status getter numbered by their
            // offset from 0x90.
            case 0x90:
                return this.extPort.getStatus0();
            case 0x91:
                return this.extPort.getStatus1();
            case 0x92:
                return this.extPort.getStatus2();
            case 0x93:
                return 0xFF;
            case 0x94:
                return this.extPort.getStatus4();
            case 0x95:
                return this.extPort.getStatus5();
            case 0x96:
                return this.extPort.getStatus6();
            case 0x97:
                return 0xFF;
            case 0x98:
                return this.extPort.getStatus8();
            case 0x99:
                return this.extPort.getStatus9();
            case 0x9A:
                return this.extPort.getStatus10();
            case 0x9B:
                return 0xFF;
            case 0x9C:
                return this.extPort.getStatus12();
            case 0x9D:
                return this.extPort.getStatus13();
            case 0x9E:
                return this.extPort.getStatus14();
            case 0x9F:
                return 0xFF;
            // 0xA0–0xA7 have matching readRegAx and writeRegAx methods on cpuPort, one port per
            // register.
            case 0xA0:
                return this.cpuPort.readRegA0();
            case 0xA1:
                return this.cpuPort.readRegA1();
            case 0xA2:
                return this.cpuPort.readRegA2();
            case 0xA3:
                return this.cpuPort.readRegA3();
            case 0xA4:
                return this.cpuPort.readRegA4();
            case 0xA5:
                return this.cpuPort.readRegA5();
            case 0xA6:
                return this.cpuPort.readRegA6();
            case 0xA7:
                return this.cpuPort.readRegA7();
            // 0xA8/0xA9 and 0xAC/0xAD each pair a status read with a data read. On write, 0xA8
            // takes an address, 0xA9 data, 0xAC the secondary chip and 0xAD goes to disableOutput.
            case 0xA8:
                return this.extPort.readStatus();
            case 0xA9:
                return this.extPort.readData();
            case 0xAA:
                return 0xFF;
            case 0xAB:
                return 0xFF;
            case 0xAC:
                return this.extPort.readSecondaryStatus();
            case 0xAD:
                return this.extPort.readSecondaryData();
            case 0xAE:
                return 0xFF;
            case 0xAF:
                return 0xFF;
            // 0xB0–0xB7 and 0xC0–0xC7 are not listed; 0xB8–0xBF are listed but read 0xFF, the same
            // as the default.
            case 0xB8:
                return 0xFF;
            case 0xB9:
                return 0xFF;
            case 0xBA:
                return 0xFF;
            case 0xBB:
                return 0xFF;
            case 0xBC:
                return 0xFF;
            case 0xBD:
                return 0xFF;
            case 0xBE:
                return 0xFF;
            case 0xBF:
                return 0xFF;
            // From 0xC0 to 0xDF, the readable cpuPort registers are 0xC9, 0xCB, 0xCD and
            // 0xD0–0xD2. The write side also reaches 0xC4–0xC8, 0xCA, 0xCC and 0xD3.
            case 0xC8:
                return 0xFF;
            case 0xC9:
                return this.cpuPort.readRegC9();
            case 0xCA:
                return 0xFF;
            case 0xCB:
                return this.cpuPort.readRegCB();
            case 0xCC:
                return 0xFF;
            case 0xCD:
                return this.cpuPort.readRegCD();
            case 0xCE:
                return 0xFF;
            case 0xCF:
                return 0xFF;
            case 0xD0:
                return this.cpuPort.readRegD0();
            case 0xD1:
                return this.cpuPort.readRegD1();
            case 0xD2:
                return this.cpuPort.readRegD2();
            case 0xD3:
                return 0xFF;
            case 0xD4:
                return 0xFF;
            case 0xD5:
                return 0xFF;
            case 0xD6:
                return 0xFF;
            case 0xD7:
                return 0xFF;
            case 0xD8:
                return 0xFF;
            case 0xD9:
                return 0xFF;
            case 0xDA:
                return 0xFF;
            case 0xDB:
                return 0xFF;
            case 0xDC:
                return 0xFF;
            case 0xDD:
                return 0xFF;
            case 0xDE:
                return 0xFF;
            case 0xDF:
                return 0xFF;
            // 0xE2 and 0xE3 return the keypad's bankSelect and currentBank fields directly,
            // without a method call. Writes to the same ports go to setBankControl and
            // selectBank88.
            case 0xE2:
                return this.keypad.bankSelect;
            case 0xE3:
                return this.keypad.currentBank;
            case 0xF3:
                return 0xFF;
            case 0xF4:
                return 0xFF;
            case 0xF5:
                return 0xFF;
            case 0xF6:
                return 0xFF;
            case 0xF7:
                return 0xFF;
            case 0xF8:
                return 0xFF;
            case 0xF9:
                return 0xFF;
            case 0xFA:
                return 0xFF;
            case 0xFB:
                return 0xFF;
            case 0xFC:
                // Ports 0xFC–0xFE reach internalBus only while disableBits is exactly 0; any set
                // bit makes them read 0xFF. Port 0xFF has no read case and falls to the default.
                if (this.disableBits == 0) {
                    return this.internalBus.readPortA();
                }
                return 0xFF;
            case 0xFD:
                if (this.disableBits == 0) {
                    return this.internalBus.readPortB();
                }
                return 0xFF;
            case 0xFE:
                if (this.disableBits == 0) {
                    return this.internalBus.readPortC();
                }
                return 0xFF;
            // Covers every unlisted low byte, such as 0x0C–0x1F, 0x30–0x3F, 0x69–0x7F, 0xE0, 0xE1,
            // 0xE4–0xF2 and 0xFF.
            default:
                return 0xFF;
        }
    }

    /**
     * Uses the same low-byte decode as read, so writes to 0x1200 and 0x0000 both go to
     * soundChannel.setPattern. Each group of case labels ends in return, so no device call falls
     * through into the next group.
     */
    protected final void write(int address, int data) {
        // Called on every write, mapped or not. Unlike the read path, it passes no address.
        this.keypad.addCycleIo();
        switch (address & 0xFF) {
            case 0x00:
                this.soundChannel.setPattern(data);
                return;
            case 0x01:
                this.soundChannel.setColumn(data);
                return;
            // Port 0x02 sends one byte to two devices: first the soundChannel control, then the
            // chip's levels.
            case 0x02:
                this.soundChannel.setControl(data);
                this.timerCounter.setLevels(data);
                return;
            // 0x0C writes the same byte to chip values 0 and 3, while 0x0D and 0x0E each set one
            // value. In this map, value 3 has no port of its own.
            case 0x0C:
                this.timerCounter.writeValue(0, data);
                this.timerCounter.writeValue(3, data);
                return;
            case 0x0D:
                this.timerCounter.writeValue(1, data);
                return;
            case 0x0E:
                this.timerCounter.writeValue(2, data);
                return;
            case 0x0F:
                this.timerCounter.setConfig(data);
                return;
            // All of 0x10–0x1F form one write-only register on dmaUnit; reads there fall to the
            // default and return 0xFF.
            case 0x10:
            case 0x11:
            case 0x12:
            case 0x13:
            case 0x14:
            case 0x15:
            case 0x16:
            case 0x17:
            case 0x18:
            case 0x19:
            case 0x1A:
            case 0x1B:
            case 0x1C:
            case 0x1D:
            case 0x1E:
            case 0x1F:
                this.dmaUnit.setData(data);
                return;
            case 0x20:
            case 0x22:
            case 0x24:
            case 0x26:
            case 0x28:
            case 0x2A:
            case 0x2C:
            case 0x2E:
                this.modeState.writeData(data);
                return;
            case 0x21:
            case 0x23:
            case 0x25:
            case 0x27:
            case 0x29:
            case 0x2B:
            case 0x2D:
            case 0x2F:
                this.modeState.writeControl(data);
                return;
            // The sixteen ports 0x30–0x3F form one write-only register. The byte is applied in a
            // fixed order: the inherited writeSystemControl first, then the pixel format, then the
            // board. Reordering these calls changes which device sees the new value first.
            case 0x30:
            case 0x31:
            case 0x32:
            case 0x33:
            case 0x34:
            case 0x35:
            case 0x36:
            case 0x37:
            case 0x38:
            case 0x39:
            case 0x3A:
            case 0x3B:
            case 0x3C:
            case 0x3D:
            case 0x3E:
            case 0x3F:
                writeSystemControl(data);
                this.gpuRegs.setPixelFormat(data);
                this.ioPort2.setSystemControl(data);
                return;
            // Writes to 0x40–0x4F update both the dmaUnit buttons and the board's port control.
            // Reads of the same range return the ORed status byte instead.
            case 0x40:
            case 0x41:
            case 0x42:
            case 0x43:
            case 0x44:
            case 0x45:
            case 0x46:
            case 0x47:
            case 0x48:
            case 0x49:
            case 0x4A:
            case 0x4B:
            case 0x4C:
            case 0x4D:
            case 0x4E:
            case 0x4F:
                this.dmaUnit.updateButtons(data);
                this.ioPort2.setPortControl(data);
                return;
            // Even ports send a data byte and odd ports a command to gpuRegs, matching the
            // even/odd split that reads use for the light pen.
            case 0x50:
            case 0x52:
            case 0x54:
            case 0x56:
            case 0x58:
            case 0x5A:
            case 0x5C:
            case 0x5E:
                this.gpuRegs.writeData(data);
                return;
            case 0x51:
            case 0x53:
            case 0x55:
            case 0x57:
            case 0x59:
            case 0x5B:
            case 0x5D:
            case 0x5F:
                this.gpuRegs.writeCommand(data);
                return;
            // Only 0x64–0x68 are writable in 0x60–0x6F; the other ports in that range fall to the
            // default.
            case 0x64:
                this.gpuRegs.setWindowStart(data);
                return;
            case 0x65:
                this.gpuRegs.setWindowLengthLow(data);
                return;
            case 0x66:
                this.gpuRegs.setCursorPosition(data);
                return;
            case 0x67:
                this.gpuRegs.setWindowLengthHigh(data);
                return;
            case 0x68:
                this.gpuRegs.setCursorBlink(data);
                return;
            // Writes to 0x80 are dropped, although reads of 0x80 call readReg80. 0x81 and 0x88 are
            // the opposite: writable, but they read 0xFF.
            case 0x80:
                return;
            case 0x81:
                this.cpuPort.writeReg81(data);
                return;
            case 0x82:
                this.cpuPort.writeReg82(data);
                return;
            case 0x83:
                this.cpuPort.writeReg83(data);
                return;
            case 0x84:
                this.cpuPort.writeReg84(data);
                return;
            case 0x85:
                this.cpuPort.writeReg85(data);
                return;
            case 0x86:
                this.cpuPort.writeReg86(data);
                return;
            case 0x87:
                this.cpuPort.writeReg87(data);
                return;
            case 0x88:
                this.cpuPort.writeReg88(data);
                return;
            case 0x89:
                this.cpuPort.writeReg89(data);
                return;
            case 0x8A:
                return;
            case 0x8B:
                return;
            case 0x8C:
                return;
            case 0x8D:
                return;
            case 0x8E:
                return;
            case 0x8F:
                return;
            // Writes to 0x90–0x9F reach extPort in four groups of four, and none of these ports is
            // dropped. On the read side, every fourth port reads 0xFF.
            case 0x90:
                this.extPort.writeChip0Reg0(data);
                return;
            case 0x91:
                this.extPort.writeChip0Reg1(data);
                return;
            case 0x92:
                this.extPort.writeChip0Reg2(data);
                return;
            case 0x93:
                this.extPort.writeChip0Reg3(data);
                return;
            case 0x94:
                this.extPort.writeChip1Reg0(data);
                return;
            case 0x95:
                this.extPort.writeChip1Reg1(data);
                return;
            case 0x96:
                this.extPort.writeChip1Reg2(data);
                return;
            case 0x97:
                this.extPort.writeChip1Reg3(data);
                return;
            case 0x98:
                this.extPort.writeRhythmReg0(data);
                return;
            case 0x99:
                this.extPort.writeRhythmReg1(data);
                return;
            case 0x9A:
                this.extPort.writeRhythmReg2(data);
                return;
            case 0x9B:
                this.extPort.writeRhythmReg3(data);
                return;
            case 0x9C:
                this.extPort.writeUnused0(data);
                return;
            case 0x9D:
                this.extPort.writeCmuReg157(data);
                return;
            case 0x9E:
                this.extPort.writeCmuReg158(data);
                return;
            case 0x9F:
                this.extPort.writeCmuReg159(data);
                return;
            case 0xA0:
                this.cpuPort.writeRegA0(data);
                return;
            case 0xA1:
                this.cpuPort.writeRegA1(data);
                return;
            case 0xA2:
                this.cpuPort.writeRegA2(data);
                return;
            case 0xA3:
                this.cpuPort.writeRegA3(data);
                return;
            case 0xA4:
                this.cpuPort.writeRegA4(data);
                return;
            case 0xA5:
                this.cpuPort.writeRegA5(data);
                return;
            case 0xA6:
                this.cpuPort.writeRegA6(data);
                return;
            case 0xA7:
                this.cpuPort.writeRegA7(data);
                return;
            case 0xA8:
                this.extPort.writeAddress(data);
                return;
            case 0xA9:
                this.extPort.writeData(data);
                return;
            // 0xAA passes the byte to writeControlFlag, and 0xAB ignores it.
            case 0xAA:
                this.extPort.writeControlFlag(data);
                return;
            case 0xAB:
                return;
            case 0xAC:
                this.extPort.writeSecondaryChip(data);
                return;
            case 0xAD:
                this.extPort.disableOutput(data);
                return;
            // 0xAE calls enableOutput without the data byte, so any value written triggers it.
            // 0xAD passes its byte to disableOutput.
            case 0xAE:
                this.extPort.enableOutput();
                return;
            case 0xAF:
                this.extPort.writePrimaryChip(data);
                return;
            case 0xB8:
                return;
            case 0xB9:
                return;
            case 0xBA:
                return;
            case 0xBB:
                return;
            case 0xBC:
                return;
            case 0xBD:
                return;
            case 0xBE:
                return;
            case 0xBF:
                return;
            // 0xC4–0xCD and 0xD0–0xD3 forward to the cpuPort setters named by port. 0xCE, 0xCF and
            // 0xD4–0xDF drop the byte.
            case 0xC4:
                this.cpuPort.writeRegC4(data);
                return;
            case 0xC5:
                this.cpuPort.writeRegC5(data);
                return;
            case 0xC6:
                this.cpuPort.writeRegC6(data);
                return;
            case 0xC7:
                this.cpuPort.writeRegC7(data);
                return;
            case 0xC8:
                this.cpuPort.writeRegC8(data);
                return;
            case 0xC9:
                this.cpuPort.writeRegC9(data);
                return;
            case 0xCA:
                this.cpuPort.writeRegCA(data);
                return;
            case 0xCB:
                this.cpuPort.writeRegCB(data);
                return;
            case 0xCC:
                this.cpuPort.writeRegCC(data);
                return;
            case 0xCD:
                this.cpuPort.writeRegCD(data);
                return;
            case 0xCE:
                return;
            case 0xCF:
                return;
            case 0xD0:
                this.cpuPort.writeRegD0(data);
                return;
            case 0xD1:
                this.cpuPort.writeRegD1(data);
                return;
            case 0xD2:
                this.cpuPort.writeRegD2(data);
                return;
            case 0xD3:
                this.cpuPort.writeRegD3(data);
                return;
            case 0xD4:
                return;
            case 0xD5:
                return;
            case 0xD6:
                return;
            case 0xD7:
                return;
            case 0xD8:
                return;
            case 0xD9:
                return;
            case 0xDA:
                return;
            case 0xDB:
                return;
            case 0xDC:
                return;
            case 0xDD:
                return;
            case 0xDE:
                return;
            case 0xDF:
                return;
            // 0xE0 calls resetMapping and ignores the byte, so any value written has the same
            // effect. Reads of 0xE0 give 0xFF.
            case 0xE0:
                this.keypad.resetMapping();
                return;
            case 0xE2:
                this.keypad.setBankControl(data);
                return;
            case 0xE3:
                this.keypad.selectBank88(data);
                return;
            // 228 and 230 are 0xE4 and 0xE6 written in decimal.
            case 228:
                this.spriteTable.setBitIndex(data);
                return;
            case 230:
                // setRunFlags receives the byte before spriteTable is cleared.
                this.irqController.setRunFlags(data);
                // Bit 0 of the data becomes bit 2 of the clear value, and all other bits stay set.
                // Data 0x01 gives 251 | 4 = 255, and data 0x00 gives 251 (0xFB); the other data
                // bits have no effect here.
                this.spriteTable.clear(251 | ((data & 1) << 2));
                return;
            // 0xFC–0xFF reach internalBus only while disableBits is 0. Otherwise the write is
            // dropped with no other effect.
            case 0xFC:
                if (this.disableBits == 0) {
                    this.internalBus.writePortA(data);
                    return;
                }
                return;
            case 0xFD:
                if (this.disableBits == 0) {
                    this.internalBus.writePortB(data);
                    return;
                }
                return;
            case 0xFE:
                if (this.disableBits == 0) {
                    this.internalBus.writePortC(data);
                    return;
                }
                return;
            case 0xFF:
                if (this.disableBits == 0) {
                    this.internalBus.handleControl(data);
                    return;
                }
                return;
            // Unlisted ports, such as 0x03–0x0B, 0x60–0x63 and 0xE1, drop the byte.
            default:
                return;
        }
    }
}
