/*
 * Routes the emulated CPU's 8-bit I/O port reads and writes to the machine components handed to
 * the constructor, plus a sound board that the constructor builds itself. Both read and write mask
 * the port to its low byte, charge one access cycle on the memory object, then dispatch through a
 * switch. Unmapped reads return 0xFF and unmapped writes are dropped. Many ranges are mirrored or
 * fan one byte out to several receivers, and the readable and writable layouts of a port often
 * differ. The board is built before its chip reference is taken, so board and psg share one chip
 * instance.
 */
package hal8999.j80.bus;

import hal8999.core.ClockSource;
import hal8999.core.ToneGenerator;
import hal8999.drum.synth.PsgGenerator;
import emu.j80.MachineConfig;
import app.setup.Config;
import app.setup.ControllerPort;
import app.setup.Machine;
import app.setup.RomLoader;
import app.setup.ShiftRegister;
import app.setup.SoundOutput;
import app.setup.TimerChannel;
import hal.sound.boards.Pcg8800Board;
import hal8999.j80.memory.BankedMemory;
import hal8999.j80.raster.BankedCrtc;
import hal8999.j80.raster.TileRenderer;

/**
 * Besides the fields below, dispatch relies on members inherited from CpuBase: modeState,
 * configBits, cpuPort, extPort, internalBus, applyMode and setAccess. The read and write overrides
 * are final, so this routing cannot be changed by subclassing.
 */
public final class ComponentRouter extends CpuBase {

    // Satellite chip references
    private Machine machine;
    /**
     * Written at port 0xE4 (setBitIndex) and 0xE6 (clear). It is also passed into the board
     * constructor, so the board holds this same object.
     */
    private ShiftRegister interrupts;
    /**
     * Charged one cycle on every port access. It also holds the banking, plane and window
     * registers read back directly at 0x5C-0x5F, 0x70-0x7F and 0xE2/0xE3.
     */
    private BankedMemory memory;
    /**
     * The most widely shared receiver: it serves reads at 0x40-0x68 and 0xA0-0xA3, and writes
     * across 0x30-0x68 and 0xE6.
     */
    private TileRenderer renderer;
    /**
     * Only ever written here, at ports 0x00-0x03. Reads of those same ports return keyboard rows
     * instead.
     */
    private BankedCrtc pcg;

    // Sound board managed by this bus
    private Pcg8800Board board;
    // Sound chip owned by the board
    private PsgGenerator psg;

    // Peripheral adapters
    private Config keyboard;
    /**
     * Written at 0x10-0x1F (setData) and 0x40-0x4F (updateButtons). Its readStatus is merged into
     * reads of 0x40-0x4F, and the same instance is passed to the board.
     */
    private ControllerPort controlPort;
    /**
     * The address is written at 0xE8/0xE9/0xEC/0xED and read back through the same four ports.
     * Ports 0xEA and 0xEB only toggle latch.
     */
    private RomLoader kanjiRom;
    
    /**
     * Every reference is stored before the board is built. The board receives this router and the
     * inherited modeState, while psg is still null during that call.
     */
    public ComponentRouter(MachineConfig config, Machine machine, ShiftRegister interrupts,
                       BankedMemory memory, TileRenderer renderer, BankedCrtc pcg,
                       Config keyboard, ControllerPort controlPort, TimerChannel timer, ClockSource clockSource, RomLoader kanjiRom, SoundOutput soundOutput) {
        // The base constructor runs before any assignment below, so during it machine, memory and
        // the other fields of this class are still null.
        super(timer, clockSource, soundOutput, 0xC4);
        this.machine = machine;
        this.interrupts = interrupts;
        this.memory = memory;
        this.renderer = renderer;
        this.pcg = pcg;
        this.keyboard = keyboard;
        this.controlPort = controlPort;
        this.kanjiRom = kanjiRom;

        // The board is created here rather than injected, so each router owns its own board
        // instance.
        this.board = new Pcg8800Board(config, interrupts, this, controlPort, this.modeState);
        // This can only be read after the line above has built the board. The timer writes on ports 0x02
        // and 0x0C-0x0F go to this same chip instance.
        this.psg = board.chip;
    }

    // Exposes the sound board
    public final ToneGenerator getTimer() {
        // Hands out the board under its ToneGenerator type, so callers reach the same object that
        // receives writes to 0x30-0x3F and 0x40-0x4F.
        return board;
    }

    /**
     * A read costs a cycle even when the port is unmapped and the result is a fixed 0xFF.
     */
    @Override
    protected final int read(int port) {
        memory.addCycle();
        // Only the low eight bits choose the target. For example, port 0x1234 routes as 0x34 and
        // returns machine.getStatusA().
        switch (port & 0xFF) {
            // Keyboard rows (0x00-0x0B)
            case 0x00: return keyboard.readRow(0);
            case 0x01: return keyboard.readRow(1);
            case 0x02: return keyboard.readRow(2);
            case 0x03: return keyboard.readRow(3);
            case 0x04: return keyboard.readRow(4);
            case 0x05: return keyboard.readRow(5);
            case 0x06: return keyboard.readRow(6);
            case 0x07: return keyboard.readRow(7);
            case 0x08: return keyboard.readRow(8);
            case 0x09: return keyboard.readRow(9);
            case 0x0A: return keyboard.readRow(10);
            case 0x0B: return keyboard.readRow(11);

            // Mode sense/status reads (0x20/0x21, 0x22/0x23, 0x24/0x25, 0x26/0x27, mirrors 0x28-0x2F)
            case 0x20:
            // Bit 0 alone selects between the two mode reads and bits 1-3 are ignored. So 0x2A
            // behaves as 0x20, and 0x2B as 0x21.
            case 0x22:
            case 0x24:
            case 0x26:
            case 0x28:
            case 0x2A:
            case 0x2C:
            case 0x2E:
                return modeState.readPortC();  // mode sense
            case 0x21:
            case 0x23:
            case 0x25:
            case 0x27:
            case 0x29:
            case 0x2B:
            case 0x2D:
            case 0x2F:
                return modeState.getStatus(); // status

            // Video status reads (0x30-0x3F)
            case 0x30:
            // The same even/odd split applies here: any even port 0x30-0x3E gives status A, and
            // any odd one gives status B.
            case 0x32:
            case 0x34:
            case 0x36:
            case 0x38:
            case 0x3A:
            case 0x3C:
            case 0x3E:
                return machine.getStatusA();
            case 0x31:
            case 0x33:
            case 0x35:
            case 0x37:
            case 0x39:
            case 0x3B:
            case 0x3D:
            case 0x3F:
                return machine.getStatusB();

            // All sixteen ports return the same value, an OR of three sources. A bit reads as 1 if
            // any source sets it; for instance configBits 0x01 with line state 0x20 yields at
            // least 0x21.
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
                return configBits | controlPort.readStatus() | renderer.getLineState();
            // 0x50 and 0x51 read light-pen values, while writes to these ports go to the
            // renderer's data and command registers.
            case 0x50:
                return renderer.readLightPenLow();
            case 0x51:
                return renderer.readLightPenWord();
            // All four ports read the same planeMask field, although writes to them choose
            // different planes.
            case 0x5C:
            case 0x5D:
            case 0x5E:
            case 0x5F:
                return memory.planeMask;
            // 0x60-0x63 read as a fixed 0xFF. The renderer reads at 0x64-0x68 use different
            // getters from the setters that writes at those ports call; for example, reading 0x64
            // gives the row address while writing 0x64 sets the window start.
            case 0x60: return 0xFF;
            case 0x61: return 0xFF;
            case 0x62: return 0xFF;
            case 0x63: return 0xFF;
            case 0x64: return renderer.getRowAddressLow();
            case 0x65: return renderer.getRemainingLow();
            case 0x66: return renderer.getWindowStartByte();
            case 0x67: return renderer.getWindowLengthByte();
            case 0x68: return renderer.getStatusByte();
            case 0x6E: return 0xFF;
            case 0x6F: return 0xFF;
            // Reads cover the whole 0x70-0x7F block with an even/odd split. Writes do not:
            // 0x78-0x7E increment the page, and 0x79-0x7F are dropped.
            case 0x70: case 0x72: case 0x74: case 0x76: case 0x78: case 0x7A: case 0x7C: case 0x7E:
                return memory.windowPage;
            case 0x71: case 0x73: case 0x75: case 0x77: case 0x79: case 0x7B: case 0x7D: case 0x7F:
                return memory.bankPort;
            // Read and write indices are offset. 0x80 reads inPort0 but has no write case, while
            // 0x81 reads 0xFF and its write goes to outPort0.
            case 0x80: return cpuPort.inPort0();
            case 0x81: return 0xFF;
            case 0x82: return cpuPort.inPort1();
            case 0x83: return cpuPort.inPort2();
            case 0x84: return cpuPort.inPort3();
            case 0x85: return cpuPort.inPort4();
            case 0x86: return cpuPort.inPort5();
            case 0x87: return cpuPort.inPort6();
            // Reads of 0x88 return 0xFF, while writes to 0x88 reach outPort7.
            case 0x88: return 0xFF;
            case 0x89: return cpuPort.inPort7();
            case 0x8A: return 0xFF;
            case 0x8B: return 0xFF;
            case 0x8C: return 0xFF;
            case 0x8D: return 0xFF;
            case 0x8E: return 0xFF;
            case 0x8F: return 0xFF;
            
            // In each group of four ports, the fourth (0x93, 0x97, 0x9B, 0x9F) reads as 0xFF, yet
            // writes to it reach that group's register 3.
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
            
            // The renderer's light-pen values and its static open-bus value pass through cpuPort
            // before being returned, so cpuPort decides the final byte.
            case 0xA0: return cpuPort.inPortValue0(renderer.readLightPenX());
            case 0xA1: return cpuPort.inPortValue1(renderer.readLightPenY());
            case 0xA2: return cpuPort.inPortValue2(renderer.readLightPenYLatched());
            case 0xA3: return cpuPort.inPortValue3(TileRenderer.readOpenBus());
            
            case 0xA4: return cpuPort.inPort12();
            case 0xA5: return cpuPort.inPort13();
            case 0xA6: return cpuPort.inPort14();
            case 0xA7: return cpuPort.inPort15();
            // 0xAA, 0xAB, 0xAE and 0xAF read as 0xFF, although writes to 0xAA, 0xAE and 0xAF do
            // act.
            case 0xA8: return extPort.getStatus12();
            case 0xA9: return extPort.getStatus13();
            case 0xAA: return 0xFF;
            case 0xAB: return 0xFF;
            case 0xAC: return extPort.getStatus14();
            case 0xAD: return extPort.getStatus15();
            case 0xAE: return 0xFF;
            case 0xAF: return 0xFF;
            // These explicit 0xFF cases return the same result as default, as do 0xB0-0xB7 and the
            // other ports with no case.
            case 0xB8: return 0xFF;
            case 0xB9: return 0xFF;
            case 0xBA: return 0xFF;
            case 0xBB: return 0xFF;
            case 0xBC: return 0xFF;
            case 0xBD: return 0xFF;
            case 0xBE: return 0xFF;
            case 0xBF: return 0xFF;
            // In 0xC8-0xCF only the odd ports 0xC9, 0xCB and 0xCD read cpuPort. Writes instead map
            // every port from 0xC4 to 0xCD.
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
            // These return memory fields directly, with no side effect on the banking state.
            case 0xE2: return memory.bankSelect;
            case 0xE3: return memory.currentBank88;
            
            // Four reads fetch data at the address built from the four address writes.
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

            // Ports A-C read back from the internal bus. 0xFF has no read case, so it returns
            // 0xFF, while a write to 0xFF calls handleControl.
            case 0xFC: return internalBus.readPortA();
            case 0xFD: return internalBus.readPortB();
            case 0xFE: return internalBus.readPortC();

            default:   return 0xFF;
        }
    }

    @Override
    protected final void write(int port, int value) {
        // Writes are charged through addCycleIo, whereas reads use addCycle.
        memory.addCycleIo();
        switch (port & 0xFF) {
            // PCG (BankedCrtc) - ports 0x00-0x03
            case 0x00:
                pcg.setPattern(value);
                break;
            case 0x01:
                pcg.setColumn(value);
                break;
            case 0x02:
                pcg.setControl(value);
                // The same byte goes to both the PCG and the chip owned by the board.
                psg.setLevels(value);
                break;
            case 0x03:
                pcg.setBankMode(value);
                break;

            // Timer block (12-15) routed directly to the timer
            case 0x0C:
                psg.writeValue(0, value);
                break;
            case 0x0D:
                psg.writeValue(1, value);
                break;
            case 0x0E:
                psg.writeValue(2, value);
                break;
            case 0x0F:
                psg.setConfig(value);
                break;

            // Ports 0x10-0x1F all write the same latch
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
                controlPort.setData(value);
                break;

            // Mode control writes (0x20-0x2F)
            case 0x20:
            case 0x22:
            case 0x24:
            case 0x26:
            case 0x28:
            case 0x2A:
            case 0x2C:
            case 0x2E:
                modeState.setPortC(value);
                break;
            case 0x21:
            case 0x23:
            case 0x25:
            case 0x27:
            case 0x29:
            case 0x2B:
            case 0x2D:
            case 0x2F:
                modeState.applyControl(value);
                break;

            // Video control writes (0x30-0x3F)
            case 0x30:
            case 0x32:
            case 0x34:
            case 0x36:
            case 0x38:
            case 0x3A:
            case 0x3C:
            case 0x3E:
                // One byte fans out to three receivers: the base-class system control, the
                // renderer and the sound board.
                applyMode(value);
                renderer.setPixelFormat(value);
                board.setSweep(value);
                break;
            case 0x31:
            case 0x33:
            case 0x35:
            case 0x37:
            case 0x39:
            case 0x3B:
            case 0x3D:
            case 0x3F:
                // Odd ports in 0x30-0x3F feed the same byte to both the RAM bank select and the
                // renderer control register.
                memory.selectRamBank(value);
                renderer.setControlReg(value);
                break;

            // Control latches (0x40-0x4F)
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
                controlPort.updateButtons(value);
                renderer.onSyncTick(value);
                board.setInverted(value);
                break;
            // 0x50 writes data and 0x51 writes a command, both on the renderer.
            case 0x50:
                renderer.writeData(value);
                break;
            case 0x51:
                renderer.writeCommand(value);
                break;
            case 0x52:
                renderer.setScrollReg(value);
                break;
            case 0x53:
                renderer.setBgMask(value);
                break;
            // The palette slot is the port minus 0x54. For example, 0x57 writes slot 3 and 0x5B
            // writes slot 7.
            case 0x54:
                renderer.setPaletteIndex(0, value);
                break;
            case 0x55:
                renderer.setPaletteIndex(1, value);
                break;
            case 0x56:
                renderer.setPaletteIndex(2, value);
                break;
            case 0x57:
                renderer.setPaletteIndex(3, value);
                break;
            case 0x58:
                renderer.setPaletteIndex(4, value);
                break;
            case 0x59:
                renderer.setPaletteIndex(5, value);
                break;
            case 0x5A:
                renderer.setPaletteIndex(6, value);
                break;
            case 0x5B:
                renderer.setPaletteIndex(7, value);
                break;
            // The written value is ignored; the port's low two bits name the plane. 0x5C gives 0,
            // 0x5D gives 1 and 0x5E gives 2, and memory and renderer receive the same number.
            case 0x5C:
            case 0x5D:
            case 0x5E:
                memory.setPlane(port & 0x03);
                renderer.setBlanked(port & 0x03);
                break;
            // A write to 0x5F ignores its value and undoes plane selection in both memory and
            // renderer.
            case 0x5F:
                memory.disablePlane();
                renderer.clearBlanked();
                break;
            // These five renderer setters differ from the getters that reads at the same ports
            // call.
            case 0x64:
                renderer.setWindowStart(value);
                break;
            case 0x65:
                renderer.setWindowLengthLow(value);
                break;
            case 0x66:
                renderer.setCursorPosition(value);
                break;
            case 0x67:
                renderer.setWindowLengthHigh(value);
                break;
            case 0x68:
                renderer.setCursorBlink(value);
                break;

            // Memory window (0x70-0x7F)
            case 0x70: case 0x72: case 0x74: case 0x76:
                memory.setWindowPage(value);
                break;
            case 0x71: case 0x73: case 0x75: case 0x77:
                memory.setBankPort(value);
                break;
            // The value is ignored here: each write advances the window page by one step inside
            // memory.
            case 0x78: case 0x7A: case 0x7C: case 0x7E:
                memory.incrementWindowPage();
                break;

            // The out index is the port minus 0x81, so 0x81 reaches outPort0 and 0x89 reaches
            // outPort8.
            case 0x81:
                cpuPort.outPort0(value);
                break;
            case 0x82:
                cpuPort.outPort1(value);
                break;
            case 0x83:
                cpuPort.outPort2(value);
                break;
            case 0x84:
                cpuPort.outPort3(value);
                break;
            case 0x85:
                cpuPort.outPort4(value);
                break;
            case 0x86:
                cpuPort.outPort5(value);
                break;
            case 0x87:
                cpuPort.outPort6(value);
                break;
            case 0x88:
                cpuPort.outPort7(value);
                break;
            case 0x89:
                cpuPort.outPort8(value);
                break;

            // Each port in 0x90-0x9F maps one-to-one onto its own extPort register method.
            case 0x90: extPort.writeChip0Reg0(value); break;
            case 0x91: extPort.writeChip0Reg1(value); break;
            case 0x92: extPort.writeChip0Reg2(value); break;
            case 0x93: extPort.writeChip0Reg3(value); break;
            case 0x94: extPort.writeChip1Reg0(value); break;
            case 0x95: extPort.writeChip1Reg1(value); break;
            case 0x96: extPort.writeChip1Reg2(value); break;
            case 0x97: extPort.writeChip1Reg3(value); break;
            case 0x98: extPort.writeRhythmReg0(value); break;
            case 0x99: extPort.writeRhythmReg1(value); break;
            case 0x9A: extPort.writeRhythmReg2(value); break;
            case 0x9B: extPort.writeRhythmReg3(value); break;
            case 0x9C: extPort.writeUnused0(value); break;
            case 0x9D: extPort.writeCmuReg157(value); break;
            case 0x9E: extPort.writeCmuReg158(value); break;
            case 0x9F: extPort.writeCmuReg159(value); break;

            // For 0xA0-0xA7 the out index is the port minus 0x97, so 0xA0 reaches outPort9 and
            // 0xA7 reaches outPort16.
            case 0xA0:
                cpuPort.outPort9(value);
                break;
            case 0xA1:
                cpuPort.outPort10(value);
                break;
            case 0xA2:
                cpuPort.outPort11(value);
                break;
            case 0xA3:
                cpuPort.outPort12(value);
                break;
            case 0xA4:
                cpuPort.outPort13(value);
                break;
            case 0xA5:
                cpuPort.outPort14(value);
                break;
            case 0xA6:
                cpuPort.outPort15(value);
                break;
            case 0xA7:
                cpuPort.outPort16(value);
                break;
            // 0xAB has no write case, so writes to it are dropped.
            case 0xA8: extPort.writeAddress(value); break;
            case 0xA9: extPort.writeData(value); break;
            case 0xAA: extPort.writeControlFlag(value); break;
            case 0xAC: extPort.writeSecondaryChip(value); break;
            case 0xAD: extPort.disableOutput(value); break;
            // The written byte is ignored; the write alone enables output.
            case 0xAE: extPort.enableOutput(); break;
            case 0xAF: extPort.writePrimaryChip(value); break;
            // For 0xC4-0xCD the out index is the port minus 0xB3: 0xC4 reaches outPort17 and 0xCD
            // reaches outPort26. 0xCE and 0xCF are dropped.
            case 0xC4:
                cpuPort.outPort17(value);
                break;
            case 0xC5:
                cpuPort.outPort18(value);
                break;
            case 0xC6:
                cpuPort.outPort19(value);
                break;
            case 0xC7:
                cpuPort.outPort20(value);
                break;
            case 0xC8:
                cpuPort.outPort21(value);
                break;
            case 0xC9:
                cpuPort.outPort22(value);
                break;
            case 0xCA:
                cpuPort.outPort23(value);
                break;
            case 0xCB:
                cpuPort.outPort24(value);
                break;
            case 0xCC:
                cpuPort.outPort25(value);
                break;
            case 0xCD:
                cpuPort.outPort26(value);
                break;
            // 0xD0-0xD3 continue the numbering as outPort27-30. These are the only 0xDx writes.
            case 0xD0:
                cpuPort.outPort27(value);
                break;
            case 0xD1:
                cpuPort.outPort28(value);
                break;
            case 0xD2:
                cpuPort.outPort29(value);
                break;
            case 0xD3:
                cpuPort.outPort30(value);
                break;

            // These are the setters whose fields reads at 0xE2/0xE3 return directly.
            case 0xE2:
                memory.setBankControl(value);
                break;
            case 0xE3:
                memory.selectBank88(value);
                break;
            // The whole byte is passed as a bit index, with no masking in this router.
            case 0xE4: {
                interrupts.setBitIndex(value);
                break;
            }
            // One byte goes to four places in this order: machine run flags, renderer interrupt
            // enable, base-class access, then the interrupt clear mask below.
            case 0xE6: {
                machine.setRunFlags(value);
                renderer.setIrqEnable(value);
                setAccess(value);
                
                // Swap bits 0 and 2 of the value, keep bit 1
                int simplifiedBits = (value & 0x01) << 2 | (value & 0x02) | (value & 0x04) >>> 2;
                
                // Only the low three bits of value reach the interrupt flags, and the top five bits are
                // always forced to 1. Worked example: value 0x01 becomes simplifiedBits 0x04, so
                // clear(0xFC) is called; value 0x03 gives 0x06 and clear(0xFE).
                interrupts.clear(0xF8 | simplifiedBits);
                break;
            }
            // 0xE8, 0xE9, 0xEC and 0xED set address bytes. 0xEA and 0xEB ignore their value and
            // latch with true and false respectively.
            case 0xE8:
                kanjiRom.setAddressLow(value);
                break;
            case 0xE9:
                kanjiRom.setAddressHigh(value);
                break;
            case 0xEA:
                kanjiRom.latch(true);
                break;
            case 0xEB:
                kanjiRom.latch(false);
                break;
            case 0xEC:
                kanjiRom.setAddressHighLow(value);
                break;
            case 0xED:
                kanjiRom.setAddressHighHigh(value);
                break;

            // Ports A-C are written as data, while 0xFF is routed to handleControl.
            case 0xFC:
                internalBus.writePortA(value);
                break;
            case 0xFD:
                internalBus.writePortB(value);
                break;
                
            case 0xFE:
                internalBus.writePortC(value);
                break;
            case 0xFF:
                internalBus.handleControl(value);
                break;

            // Writes to any port without a case, such as 0x04-0x0B or 0xE0, are ignored.
            default:
                break;
        }
    }
}
