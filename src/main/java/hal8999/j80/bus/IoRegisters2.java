/*
 * Routes the emulated machine's 8-bit I/O port space to its devices: keyboard rows, mode state,
 * memory banking, the CRT renderer, the PCG, the sound board with its PSG and OPN timer, the
 * controller port, the kanji ROM, and the inherited cpuPort, extPort and internalBus. Both read
 * and write mask the address to its low 8 bits and dispatch through one switch. Each charges
 * memory timing before it dispatches. Reads of unlisted ports return 0xff and writes to them are
 * dropped. The constructor builds the sound board from this object, and psg and opn point at that
 * board's own chips. Several ports pass one written value to more than one device in a fixed
 * order.
 */
package hal8999.j80.bus;

import hal8999.core.ClockSource;
import hal8999.core.ToneGenerator;
import hal8999.drum.synth.InputDevice;
import hal8999.drum.synth.PsgGenerator;
import hal8999.drum.synth.TimerUnit;
import emu.j80.MachineConfig;
import app.setup.Config;
import app.setup.ControllerPort;
import app.setup.Machine;
import app.setup.RomLoader;
import app.setup.ShiftRegister;
import app.setup.SoundOutput;
import app.setup.TimerChannel;
import hal8999.j80.memory.BankedMemory3;
import hal8999.j80.raster.BankedCrtc;
import hal8999.j80.raster.CrtAnalogFilter;
import hal.sound.boards.OpnSysBoard;

/**
 * Final subclass of CpuBase whose read and write are the two dispatch points; it relies on the
 * base class for modeState, configBits, cpuPort, extPort, internalBus, applyMode and setAccess,
 * none of which are declared here.
 */
public final class IoRegisters2 extends CpuBase {

    private Machine machine;
    /**
     * Interrupt register shared with the board; port 0xe4 sets a bit index on it and port 0xe6
     * clears bits on it.
     */
    private ShiftRegister interrupts;
    private BankedMemory3 memory;
    private CrtAnalogFilter renderer;
    private BankedCrtc pcg;
    /**
     * Sound board created in the constructor; besides the chips, its busMode, busNotify, opn and
     * dispatcher fields are read and written directly by port 0x32.
     */
    private OpnSysBoard board;
    private PsgGenerator psg;
    private TimerUnit opn;

    private Config keyboard;
    private ControllerPort controlPort;

    private RomLoader kanjiRom;
    /**
     * Set once in the constructor and never changed afterwards; reads of ports 0x69 to 0x6f all
     * return it.
     */
    private int inputBits;

    public IoRegisters2(MachineConfig machineConfig, Machine machine, ShiftRegister interrupts, BankedMemory3 memory,
            CrtAnalogFilter renderer, BankedCrtc pcg,
            Config keyboard, ControllerPort controlPort, TimerChannel timerChannel, ClockSource clock, InputDevice inputDevice,
            RomLoader kanjiRom, boolean nippeltjeAan,
            SoundOutput soundOutput) {

        // Java requires the super call to come first, so every inherited object used below exists
        // before any field here is assigned.
        super(timerChannel, clock, soundOutput, 0xc4);

        this.machine = machine;
        this.interrupts = interrupts;
        this.memory = memory;
        this.renderer = renderer;
        this.pcg = pcg;
        this.keyboard = keyboard;
        this.controlPort = controlPort;
        this.kanjiRom = kanjiRom;
        // A true flag gives 0x00, so ports 0x69 to 0x6f read with every bit clear; a false flag
        // gives 0xff, the same value an unmapped port returns.
        this.inputBits = nippeltjeAan ? 0x00 : 0xff;

        // The board takes this object and the inherited modeState, so it has to be built after
        // super() has run. psg and opn below are read from it, so they have to follow this line.
        this.board = new OpnSysBoard(machineConfig, interrupts, this, controlPort, this.modeState, inputDevice);

        // psg and opn are the board's own chip and opn, so port writes here change the same
        // objects the board uses.
        this.psg = board.chip;
        this.opn = board.opn;
    }

    /**
     * Hands out the board under its ToneGenerator type, so callers reach the same board instance
     * the ports drive.
     */
    public final ToneGenerator getTimer() {
        return board;
    }

    protected final int read(int address) {
        // Access cycles are charged before the switch, so even a port that only returns 0xff still
        // costs time.
        memory.addAccessCycles(address);

        // Only the low byte selects the port. For example, address 0x1244 reads the same OPN
        // status as 0x44.
        switch (address & 0xff) {
        // Ports 0x00 to 0x0b map one to one onto keyboard rows 0 to 11.
        case 0x00:
            return keyboard.readRow(0);
        case 0x01:
            return keyboard.readRow(1);
        case 0x02:
            return keyboard.readRow(2);
        case 0x03:
            return keyboard.readRow(3);
        case 0x04:
            return keyboard.readRow(4);
        case 0x05:
            return keyboard.readRow(5);
        case 0x06:
            return keyboard.readRow(6);
        case 0x07:
            return keyboard.readRow(7);
        case 0x08:
            return keyboard.readRow(8);
        case 0x09:
            return keyboard.readRow(9);
        case 0x0a:
            return keyboard.readRow(10);
        case 0x0b:
            return keyboard.readRow(11);

        case 0x20:
            // Same modeState object that writes to 0x20 and 0x21 update.
            return modeState.readPortC();
        case 0x21:
            return modeState.getStatus();
        case 0x30:
            return machine.getStatusA();
        case 0x31:
            return machine.getStatusB();
        case 0x32:
            // busMode holds only bit 7 of the last value written to 0x32, so the memory mode
            // register fills the low seven bits and may also set bit 7.
            return board.busMode | memory.getModeRegister();
        case 0x40:
            // Three sources are ORed together, so a bit set by any one of them reads as set.
            return configBits | controlPort.readStatus() | renderer.getLineState();
        case 0x41:
        case 0x42:
        case 0x43:
            return 0xff;

        case 0x44:
            // Ports 0x44 and 0x45 pair with writes to the same ports, which load the OPN address
            // and then its data.
            return opn.readStatus();
        case 0x45:
            return opn.readData();
        case 0x46:
        case 0x47:
        case 0x48:
        case 0x49:
        case 0x4a:
        case 0x4b:
        case 0x4c:
        case 0x4d:
        case 0x4e:
        case 0x4f:
            return 0xff;

        case 0x50:
            return renderer.readLightPenLow();
        case 0x51:
            return renderer.readLightPenWord();
        case 0x5c:
        case 0x5d:
        case 0x5e:
        case 0x5f:
            // All four plane ports return the same planeMask, whichever one is read.
            return memory.planeMask;

        case 0x60:
            return 0xff;
        case 0x61:
            return 0xff;
        case 0x62:
            return 0xff;
        case 0x63:
            return 0xff;
        case 0x64:
            return renderer.getRowAddressLow();
        case 0x65:
            return renderer.getRemainingLow();
        case 0x66:
            return renderer.getWindowStartByte();
        case 0x67:
            return renderer.getWindowLengthByte();
        case 0x68:
            return renderer.getStatusByte();
        case 0x69:
        case 0x6a:
        case 0x6b:
        case 0x6c:
        case 0x6d:
        case 0x6e:
        case 0x6f:
            return inputBits;
        case 0x70:
            // Reads the window page back; writes to 0x70 set it and writes to 0x78 step it by one.
            return memory.windowPage;
        case 0x71:
            return memory.bankPort;

        case 0x80:
            // Read numbering on cpuPort does not follow the port number. 0x81 returns 0xff, and
            // 0x82 reads inPort1.
            return this.cpuPort.inPort0();
        case 0x81:
            return 0xff;
        case 0x82:
            return this.cpuPort.inPort1();
        case 0x83:
            return this.cpuPort.inPort2();
        case 0x84:
            return this.cpuPort.inPort3();
        case 0x85:
            return this.cpuPort.inPort4();
        case 0x86:
            return this.cpuPort.inPort5();
        case 0x87:
            return this.cpuPort.inPort6();
        case 0x88:
            return 0xff;
        case 0x89:
            return this.cpuPort.inPort7();
        case 0x8a:
            return 0xff;
        case 0x8b:
            return 0xff;
        case 0x8c:
            return 0xff;
        case 0x8d:
            return 0xff;
        case 0x8e:
            return 0xff;
        case 0x8f:
            return 0xff;

        case 0x90:
            // extPort status numbering skips 0x93, 0x97, 0x9b and 0x9f, which return 0xff, so for
            // example 0x94 reads getStatus3.
            return this.extPort.getStatus0();
        case 0x91:
            return this.extPort.getStatus1();
        case 0x92:
            return this.extPort.getStatus2();
        case 0x93:
            return 0xff;
        case 0x94:
            return this.extPort.getStatus3();
        case 0x95:
            return this.extPort.getStatus4();
        case 0x96:
            return this.extPort.getStatus5();
        case 0x97:
            return 0xff;
        case 0x98:
            return this.extPort.getStatus6();
        case 0x99:
            return this.extPort.getStatus7();
        case 0x9a:
            return this.extPort.getStatus8();
        case 0x9b:
            return 0xff;
        case 0x9c:
            return this.extPort.getStatus9();
        case 0x9d:
            return this.extPort.getStatus10();
        case 0x9e:
            return this.extPort.getStatus11();
        case 0x9f:
            return 0xff;

        case 0xa0:
            // Ports 0xa0 to 0xa2 pass a renderer light-pen value into cpuPort, and cpuPort's
            // result is what the CPU sees.
            return this.cpuPort.inPortValue0(renderer.readLightPenX());
        case 0xa1:
            return this.cpuPort.inPortValue1(renderer.readLightPenY());
        case 0xa2:
            return this.cpuPort.inPortValue2(renderer.readLightPenYLatched());
        case 0xa3:
            // This one input comes from a static call, not from the renderer instance the ports
            // beside it use.
            return this.cpuPort.inPortValue3(CrtAnalogFilter.readOpenBus());
        case 0xa4:
            return this.cpuPort.inPort12();
        case 0xa5:
            return this.cpuPort.inPort13();
        case 0xa6:
            return this.cpuPort.inPort14();
        case 0xa7:
            return this.cpuPort.inPort15();
        case 0xa8:
            return this.extPort.getStatus12();
        case 0xa9:
            return this.extPort.getStatus13();
        case 0xaa:
            return 0xff;
        case 0xab:
            return 0xff;
        case 0xac:
            return this.extPort.getStatus14();
        case 0xad:
            return this.extPort.getStatus15();
        case 0xae:
            return 0xff;
        case 0xaf:
            return 0xff;

        case 0xb8:
        case 0xb9:
        case 0xba:
        case 0xbb:
        case 0xbc:
        case 0xbd:
        case 0xbe:
        case 0xbf:
            return 0xff;
        case 0xc8:
            return 0xff;
        case 0xc9:
            return this.cpuPort.inPort16();
        case 0xca:
            return 0xff;
        case 0xcb:
            return this.cpuPort.inPort17();
        case 0xcc:
            return 0xff;
        case 0xcd:
            return this.cpuPort.inPort18();
        case 0xce:
        case 0xcf:
            return 0xff;
        case 0xd0:
            return this.cpuPort.inPort19();
        case 0xd1:
            return this.cpuPort.inPort20();
        case 0xd2:
            return this.cpuPort.inPort21();
        case 0xd3:
        case 0xd4:
        case 0xd5:
        case 0xd6:
        case 0xd7:
        case 0xd8:
        case 0xd9:
        case 0xda:
        case 0xdb:
        case 0xdc:
        case 0xdd:
        case 0xde:
        case 0xdf:
            return 0xff;

        case 0xe2:
            // Read-back of the banking state set by writes to the same two ports.
            return memory.bankSelect;
        case 0xe3:
            return memory.currentBank88;

        case 0xe8:
            // The kanji address is loaded by writes to 0xe8/0xe9 or 0xec/0xed before these reads.
            return this.kanjiRom.readLow();
        case 0xe9:
            return this.kanjiRom.readHigh();
        case 0xec:
            return this.kanjiRom.readRowLow();
        case 0xed:
            return this.kanjiRom.readRowHigh();

        case 0xf3:
            return 0xff;
        case 0xf4:
            return 0xff;
        case 0xf5:
            return 0xff;
        case 0xf6:
            return 0xff;
        case 0xf7:
            return 0xff;
        case 0xf8:
            return 0xff;
        case 0xf9:
            return 0xff;
        case 0xfa:
            return 0xff;
        case 0xfb:
            return 0xff;
        case 0xfc:
            // Ports 0xfc to 0xfe read internalBus; port 0xff is only handled on write, so reading
            // it falls through to the default.
            return internalBus.readPortA();
        case 0xfd:
            return internalBus.readPortB();
        case 0xfe:
            return internalBus.readPortC();

        default:
            // Any port not listed, such as 0x33, reads as 0xff.
            return 0xff;
        }
    }

    protected final void write(int address, int value) {
        // I/O wait is charged before the switch, even for ports whose writes are dropped.
        memory.addIoWait(address);

        switch (address & 0xff) {

        // On write, ports 0x00 to 0x03 drive the PCG, while reads of the same ports return
        // keyboard rows.
        case 0x00:
            pcg.setPattern(value);
            return;
        case 0x01:
            pcg.setColumn(value);
            return;
        case 0x02:
            pcg.setControl(value);
            // One write feeds both the PCG and the tone levels.
            psg.setLevels(value);
            return;
        case 0x03:
            pcg.setBankMode(value);
            return;

        case 0x0c:
            // Ports 0x0c to 0x0e write PSG values 0 to 2, taken as the port minus 0x0c; 0x0f sets
            // the PSG config instead.
            psg.writeValue(0, value);
            return;
        case 0x0d:
            psg.writeValue(1, value);
            return;
        case 0x0e:
            psg.writeValue(2, value);
            return;
        case 0x0f:
            psg.setConfig(value);
            return;
        case 0x10:
            controlPort.setData(value);
            return;

        case 0x20:
            // Written to the same modeState that port 0x20 reads back through readPortC.
            modeState.setPortC(value);
            return;
        case 0x21:
            modeState.applyControl(value);
            return;
        case 0x30:
            // System control goes to the base class first, then to the renderer, then to the board.
            applyMode(value);
            renderer.setPixelFormat(value);
            board.setSweep(value);
            return;
        case 0x31:
            // One value both selects the RAM bank and sets the renderer mode.
            memory.selectRamBank(value);
            renderer.setControlReg(value);
            return;
        case 0x32: {
            // The old flag must be read before the assignment below. For example, after 0x80 has
            // set busNotify false, writing 0x00 makes busMode 0 and busNotify true, so a pending
            // OPN interrupt sets bit 4. Writing 0x80 again only clears the flag and requests
            // nothing.
            boolean wasEnabled = board.busNotify;
            // Only bit 7 is kept in busMode, and interrupts count as enabled while that bit is
            // clear. A read of 0x32 later ORs this bit with the memory mode register.
            board.busNotify = (board.busMode = value & 0x80) == 0;
            // request interrupt 4 when it becomes enabled while one is pending
            if (!wasEnabled && board.busNotify && board.opn.isIrqPending()) {
                board.dispatcher.setBit(4);
            }
            // The renderer and memory get the full value, including bit 7, after the interrupt state has
            // been settled.
            renderer.setControlBits(value);
            memory.setModeControl(value);
            return;
        }
        case 0x34:
            // Ports 0x34 and 0x35 go only to memory and have no read path here.
            memory.setAluMasks(value);
            return;
        case 0x35:
            memory.setGvramControl(value);
            return;

        case 0x40:
            // The strobe value is fanned out to the controller, the renderer and the board, in
            // that order.
            controlPort.updateButtons(value);
            renderer.onSyncTick(value);
            board.setInverted(value);
            return;

        case 0x44:
            // The address must be written first. The next write to 0x45 goes to the register that
            // address selects, and reads of 0x45 return data from it.
            opn.writeAddress(value);
            return;
        case 0x45:
            opn.writeData(value);
            return;

        case 0x50:
            renderer.writeData(value);
            return;
        case 0x51:
            renderer.writeCommand(value);
            return;
        case 0x52:
            renderer.setScrollReg(value);
            return;
        case 0x53:
            renderer.setBgMask(value);
            return;

        case 0x54:
            // Ports 0x54 to 0x5b set palette entries 0 to 7, one per port, taken as the port minus
            // 0x54.
            renderer.setPaletteIndex(0, value);
            return;
        case 0x55:
            renderer.setPaletteIndex(1, value);
            return;
        case 0x56:
            renderer.setPaletteIndex(2, value);
            return;
        case 0x57:
            renderer.setPaletteIndex(3, value);
            return;
        case 0x58:
            renderer.setPaletteIndex(4, value);
            return;
        case 0x59:
            renderer.setPaletteIndex(5, value);
            return;
        case 0x5a:
            renderer.setPaletteIndex(6, value);
            return;
        case 0x5b:
            renderer.setPaletteIndex(7, value);
            return;

        case 0x5c:
        case 0x5d:
        case 0x5e:
            // Address bits 0 and 1 pick the plane: 0x5c gives 0, 0x5d gives 1 and 0x5e gives 2.
            // Memory and the renderer both get the same index.
            memory.setPlane(address & 3);
            renderer.setBlanked(address & 3);
            return;

        case 0x5f:
            // Port 0x5f takes no index; it turns plane selection off in memory and clears the
            // renderer's blanking together.
            memory.disablePlane();
            renderer.clearBlanked();
            return;

        case 0x64:
            // Reads of ports 0x64 to 0x68 come from different renderer getters than these setters.
            // For example, a write to 0x66 sets the cursor position, but a read of 0x66 returns
            // the window-start byte.
            renderer.setWindowStart(value);
            return;
        case 0x65:
            renderer.setWindowLengthLow(value);
            return;
        case 0x66:
            renderer.setCursorPosition(value);
            return;
        case 0x67:
            renderer.setWindowLengthHigh(value);
            return;
        case 0x68:
            renderer.setCursorBlink(value);
            return;

        case 0x70:
            memory.setWindowPage(value);
            return;
        case 0x71:
            memory.setBankPort(value);
            return;
        case 0x78:
            // The written value is ignored; any write to 0x78 steps the window page.
            memory.incrementWindowPage();
            return;

        case 0x80:
            // Writes to 0x80 are dropped. cpuPort output numbering is shifted by one from here on,
            // so 0x81 drives outPort0 and 0x89 drives outPort8.
            return;
        case 0x81:
            this.cpuPort.outPort0(value);
            return;
        case 0x82:
            this.cpuPort.outPort1(value);
            return;
        case 0x83:
            this.cpuPort.outPort2(value);
            return;
        case 0x84:
            this.cpuPort.outPort3(value);
            return;
        case 0x85:
            this.cpuPort.outPort4(value);
            return;
        case 0x86:
            this.cpuPort.outPort5(value);
            return;
        case 0x87:
            this.cpuPort.outPort6(value);
            return;
        case 0x88:
            this.cpuPort.outPort7(value);
            return;
        case 0x89:
            this.cpuPort.outPort8(value);
            return;
        case 0x8a:
        case 0x8b:
        case 0x8c:
        case 0x8d:
        case 0x8e:
        case 0x8f:
            return;
        case 0x90:
            // Ports 0x90 to 0x9f map one to one onto extPort registers, in groups of four per
            // target.
            this.extPort.writeChip0Reg0(value);
            return;
        case 0x91:
            this.extPort.writeChip0Reg1(value);
            return;
        case 0x92:
            this.extPort.writeChip0Reg2(value);
            return;
        case 0x93:
            this.extPort.writeChip0Reg3(value);
            return;
        case 0x94:
            this.extPort.writeChip1Reg0(value);
            return;
        case 0x95:
            this.extPort.writeChip1Reg1(value);
            return;
        case 0x96:
            this.extPort.writeChip1Reg2(value);
            return;
        case 0x97:
            this.extPort.writeChip1Reg3(value);
            return;
        case 0x98:
            this.extPort.writeRhythmReg0(value);
            return;
        case 0x99:
            this.extPort.writeRhythmReg1(value);
            return;
        case 0x9a:
            this.extPort.writeRhythmReg2(value);
            return;
        case 0x9b:
            this.extPort.writeRhythmReg3(value);
            return;
        case 0x9c:
            this.extPort.writeUnused0(value);
            return;
        case 0x9d:
            this.extPort.writeCmuReg157(value);
            return;
        case 0x9e:
            this.extPort.writeCmuReg158(value);
            return;
        case 0x9f:
            this.extPort.writeCmuReg159(value);
            return;

        case 0xa0:
            this.cpuPort.outPort9(value);
            return;
        case 0xa1:
            this.cpuPort.outPort10(value);
            return;
        case 0xa2:
            this.cpuPort.outPort11(value);
            return;
        case 0xa3:
            this.cpuPort.outPort12(value);
            return;
        case 0xa4:
            this.cpuPort.outPort13(value);
            return;
        case 0xa5:
            this.cpuPort.outPort14(value);
            return;
        case 0xa6:
            this.cpuPort.outPort15(value);
            return;
        case 0xa7:
            this.cpuPort.outPort16(value);
            return;
        case 0xa8:
            // 0xa8 and 0xa9 form an address/data pair. 0xae ignores the value and only enables
            // output, while 0xad passes the value along as it disables output.
            this.extPort.writeAddress(value);
            return;
        case 0xa9:
            this.extPort.writeData(value);
            return;
        case 0xaa:
            this.extPort.writeControlFlag(value);
            return;
        case 0xab:
            return;
        case 0xac:
            this.extPort.writeSecondaryChip(value);
            return;
        case 0xad:
            this.extPort.disableOutput(value);
            return;
        case 0xae:
            this.extPort.enableOutput();
            return;
        case 0xaf:
            this.extPort.writePrimaryChip(value);
            return;

        case 0xb8:
        case 0xb9:
        case 0xba:
        case 0xbb:
        case 0xbc:
        case 0xbd:
        case 0xbe:
        case 0xbf:
            return;

        case 0xc4:
            // Ports 0xc4 to 0xcd map to outPort17 to outPort26, in order. The 0xc4 handled here is
            // the same number passed to the base constructor.
            this.cpuPort.outPort17(value);
            return;
        case 0xc5:
            this.cpuPort.outPort18(value);
            return;
        case 0xc6:
            this.cpuPort.outPort19(value);
            return;
        case 0xc7:
            this.cpuPort.outPort20(value);
            return;
        case 0xc8:
            this.cpuPort.outPort21(value);
            return;
        case 0xc9:
            this.cpuPort.outPort22(value);
            return;
        case 0xca:
            this.cpuPort.outPort23(value);
            return;
        case 0xcb:
            this.cpuPort.outPort24(value);
            return;

        case 0xcc:
            this.cpuPort.outPort25(value);
            return;
        case 0xcd:
            this.cpuPort.outPort26(value);
            return;

        case 0xce:
        case 0xcf:
            return;

        case 0xd0:
            this.cpuPort.outPort27(value);
            return;
        case 0xd1:
            this.cpuPort.outPort28(value);
            return;
        case 0xd2:
            this.cpuPort.outPort29(value);
            return;
        case 0xd3:
            this.cpuPort.outPort30(value);
            return;
        case 0xd4:
        case 0xd5:
        case 0xd6:
        case 0xd7:
        case 0xd8:
        case 0xd9:
        case 0xda:
        case 0xdb:
        case 0xdc:
        case 0xdd:
        case 0xde:
        case 0xdf:
            return;

        case 0xe2:
            memory.setBankControl(value);
            return;
        case 0xe3:
            memory.selectBank88(value);
            return;

        case 0xe4:
            // The raw value goes to the interrupt register as a bit index, with no masking here.
            interrupts.setBitIndex(value);
            return;
        case 0xe6:
            // The machine, renderer and base-class access state are all updated before the interrupt
            // clear below, so the whole write is seen by all three in one step.
            machine.setRunFlags(value);
            renderer.setIrqEnable(value);
            this.setAccess(value);
            // The clear mask keeps bits 3 to 7 set and reverses the order of value bits 0 to 2.
            // For example, value 0x01 gives 0xfc, value 0x04 gives 0xf9, value 0x07 gives 0xff and
            // value 0x00 gives 0xf8.
            interrupts.clear(0xf8 | ((value & 1) << 2) | (value & 2) | ((value & 4) >>> 2));
            return;

        case 0xe8:
            this.kanjiRom.setAddressLow(value);
            return;
        case 0xe9:
            this.kanjiRom.setAddressHigh(value);
            return;
        case 0xea:
            // Ports 0xea and 0xeb ignore the value and only latch the kanji ROM with true or
            // false.
            this.kanjiRom.latch(true);
            return;
        case 0xeb:
            this.kanjiRom.latch(false);
            return;
        case 0xec:
            // Second pair of kanji address registers, read back through ports 0xec and 0xed.
            this.kanjiRom.setAddressHighLow(value);
            return;
        case 0xed:
            this.kanjiRom.setAddressHighHigh(value);
            return;

        case 0xfc:
            // Ports 0xfc to 0xfe mirror the internalBus reads, and 0xff adds a control write that
            // has no read.
            this.internalBus.writePortA(value);
            return;
        case 0xfd:
            this.internalBus.writePortB(value);
            return;
        case 0xfe:
            this.internalBus.writePortC(value);
            return;
        case 0xff:
            this.internalBus.handleControl(value);
            return;

        default:
            // Writes to any port not listed are dropped without any effect beyond the I/O wait
            // already charged.
            return;
        }
    }
}
