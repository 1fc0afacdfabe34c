/*
 * MemoryBus routes every CPU port read and write to a device by the low eight bits of the port
 * address, so the upper address bits never change which device answers. The constructor stores the
 * devices it is given, then builds the PPI and the sound board; it takes psg from that board, so
 * the board and the two port groups that drive psg share one chip. Other port groups go to objects
 * inherited from CpuBase: modeState, cpuPort, extPort and internalBus. Many ranges are mirrored,
 * and many split even and odd ports between two functions. The same port number often reaches
 * different devices for reads and for writes, so a value read back is not in general the value
 * written.
 */
package hal8999.j80.bus;

import hal8999.core.ToneGenerator;
import app.ppi.PpiChip;
import hal8999.drum.synth.PsgGenerator;
import emu.j80.MachineConfig;
import app.setup.Config;
import app.setup.ControllerPort;
import app.setup.Machine;
import app.setup.ShiftRegister;
import app.setup.SoundOutput;
import app.setup.TimerChannel;
import hal.sound.boards.Pcg8100Board;
import hal8999.j80.memory.MainMemory;
import hal8999.j80.raster.MaskedCrtc;
import hal8999.j80.raster.ToneChannel;

/**
 * Dispatches reads and writes on the 8-bit I/O port space to the attached devices.
 * Unmapped ports read as 255 and ignore writes.
 */
public final class MemoryBus extends CpuBase {
    private static final String NO_VALUE = null;
    /**
     * Used only by writes to port 0xE6, which pass the whole value to setRunFlags.
     */
    private Machine machine;
    /**
     * Shared with the board through the constructor, and changed here by writes to 0xE4 and 0xE6.
     */
    private ShiftRegister interruptFlags;
    /**
     * Every access adds cycles here, reads with the full address and writes without it, and ports
     * 0xE0-0xE3 drive its bank state.
     */
    private MainMemory memory;
    /**
     * Serves more port groups than any other field here: mode writes at 0x30-0x3F, status reads at
     * 0x40-0x4F, and the register pairs at 0x50-0x68. The PPI gets the same instance.
     */
    private ToneChannel videoRegisters;
    /**
     * Only ever written, through ports 0x00-0x02. Reads of those ports go to keyState instead.
     */
    private MaskedCrtc pcg;
    private PpiChip ppi;
    private Pcg8100Board board;
    private PsgGenerator psg;
    /**
     * Read one row at a time through ports 0x00-0x0B. It is never written here.
     */
    private Config keyState;
    /**
     * Takes data writes at 0x10-0x1F and button writes at 0x40-0x4F, and adds its status to reads
     * of 0x40-0x4F. The board gets the same instance.
     */
    private ControllerPort controlPort;

    /**
     * The devices are stored first, so that every later step in the constructor can use them. The
     * constant given to the base constructor is passed through unchanged.
     */
    public MemoryBus(MachineConfig config, Machine machine, ShiftRegister interruptFlags, MainMemory memory, ToneChannel videoRegisters, MaskedCrtc pcg, Config keyState, ControllerPort controlPort, TimerChannel timerChannel, SoundOutput soundOutput) {
        super(timerChannel, soundOutput, 0xc6);
        this.machine = machine;
        this.interruptFlags = interruptFlags;
        this.memory = memory;
        this.videoRegisters = videoRegisters;
        this.pcg = pcg;
        this.keyState = keyState;
        this.controlPort = controlPort;
        // The PPI gets the same videoRegisters instance that the video ports drive. The second
        // argument is left null.
        this.ppi = new PpiChip(videoRegisters, null);
        // modeState is passed on from the base class, which has already been built by this point.
        // The board also gets this bus, so it can reach the port layer too.
        this.board = new Pcg8100Board(config, interruptFlags, this, controlPort, modeState);
        // psg is taken from the board, so this line must come after the board is built.
        // Writes to 0x02 and 0x0C-0x0F therefore drive the same chip that the board owns.
        this.psg = this.board.chip;
    }

    /**
     * Hands out the board that owns psg.
     */
    public final ToneGenerator getTimer() {
        // Because the return type is ToneGenerator, Pcg8100Board must be a subtype of it. Callers
        // therefore get the board itself rather than the psg it holds.
        return this.board;
    }

    /**
     * The full address is masked to one byte, so ports 0x1240 and 0x0040 both land on case 0x40.
     * Each case returns straight away, and a missing case falls to default.
     */
    protected final int read(int address) {
        // The cycle charge happens before the switch, so it also applies to ports that only return
        // 255.
        this.memory.addAccessCycles(address);
        switch (address & 0xff) {
            // Ports 0x00-0x0B read keyboard rows 0-11, and the port number is the row index. Reads
            // of 0x0C-0x0F fall through to 255, even though writes to those ports reach psg.
            case 0x00:
                // The row index equals the port number. For example, reading port 0x07 returns
                // keyState.readRow(7).
                return this.keyState.readRow(0);
            case 0x01:
                return this.keyState.readRow(1);
            case 0x02:
                return this.keyState.readRow(2);
            case 0x03:
                return this.keyState.readRow(3);
            case 0x04:
                return this.keyState.readRow(4);
            case 0x05:
                return this.keyState.readRow(5);
            case 0x06:
                return this.keyState.readRow(6);
            case 0x07:
                return this.keyState.readRow(7);
            case 0x08:
                return this.keyState.readRow(8);
            case 0x09:
                return this.keyState.readRow(9);
            case 0x0A:
                return this.keyState.readRow(10);
            case 0x0B:
                return this.keyState.readRow(11);
            case 0x20:
            case 0x22:
            case 0x24:
            case 0x26:
            case 0x28:
            case 0x2A:
            case 0x2C:
            case 0x2E:
                // Bit 0 of the port chooses the function across 0x20-0x2F. Port 0x2A is even and
                // reads readPortC, while 0x2B is odd and reads getStatus. Writes use the same
                // split, with setPortC on even ports and applyControl on odd ones.
                return this.modeState.readPortC();
            case 0x21:
            case 0x23:
            case 0x25:
            case 0x27:
            case 0x29:
            case 0x2B:
            case 0x2D:
            case 0x2F:
                return this.modeState.getStatus();
            // The result is an OR of three sources, so a bit set by any one of them reads as 1.
            // For example, configBits 0x02, controller status 0x01 and line state 0x00 read back
            // as 0x03.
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
                // status bits are merged from the base, the controller port and the video registers
                return (this.configBits | this.controlPort.readStatus()) | this.videoRegisters.getLineState();
            // Same even/odd split as 0x20-0x2F: even ports read readLightPenLow and odd ports read
            // readLightPenWord, mirrored across 0x50-0x5F.
            case 0x50:
            case 0x52:
            case 0x54:
            case 0x56:
            case 0x58:
            case 0x5A:
            case 0x5C:
            case 0x5E:
                return this.videoRegisters.readLightPenLow();
            case 0x51:
            case 0x53:
            case 0x55:
            case 0x57:
            case 0x59:
            case 0x5B:
            case 0x5D:
            case 0x5F:
                return this.videoRegisters.readLightPenWord();
            // Ports 0x60-0x63 return 255 here, and write has no case for them, so writes fall to
            // default.
            case 0x60:
                return 255;
            case 0x61:
                return 255;
            case 0x62:
                return 255;
            case 0x63:
                return 255;
            case 0x64:
                // At 0x64-0x68 the read and write sides are paired with different registers.
                // Reading 0x64 gives getRowAddressLow, but writing 0x64 calls setWindowStart.
                // Reading 0x66 gives getWindowStartByte, but writing it moves the cursor.
                return this.videoRegisters.getRowAddressLow();
            case 0x65:
                return this.videoRegisters.getRemainingLow();
            case 0x66:
                return this.videoRegisters.getWindowStartByte();
            case 0x67:
                return this.videoRegisters.getWindowLengthByte();
            case 0x68:
                return this.videoRegisters.getStatusByte();
            case 0x80:
                // The in and out numbering does not follow the port number. 0x82-0x87 use index
                // 1-6 in both directions, but reading 0x89 gives inPort7 while writing 0x89 calls
                // outPort8. Check both switches before changing any cpuPort mapping.
                return this.cpuPort.inPort0();
            // 0x81 is write-only here. Writes go to outPort0, but reads return 255.
            case 0x81:
                {
                    return 255;
                }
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
            // 0x88 is write-only here. Writes go to outPort7, but reads return 255.
            case 0x88:
                {
                    return 255;
                }
            case 0x89:
                return this.cpuPort.inPort7();
            case 0x8A:
                {
                    return 255;
                }
            case 0x8B:
                {
                    return 255;
                }
            case 0x8C:
                {
                    return 255;
                }
            case 0x8D:
                {
                    return 255;
                }
            case 0x8E:
                {
                    return 255;
                }
            case 0x8F:
                {
                    return 255;
                }
            // All four PPI registers take writes, but only 0x90-0x92 can be read. Reading 0x93
            // returns 255.
            case 0x90:
                return this.ppi.readPortA();
            case 0x91:
                return this.ppi.readPortB();
            case 0x92:
                return this.ppi.readPortC();
            // 0x93 is the PPI control register. Writes go to handleControl, and reads return
            // 255.
            case 0x93:
                {
                    return 255;
                }
            // Each group of four extPort ports, 0x94-0x97, 0x98-0x9B and 0x9C-0x9F, reads three
            // status bytes, and its fourth port reads 255. All twelve ports take writes.
            case 0x94:
                return this.extPort.getStatus3();
            case 0x95:
                return this.extPort.getStatus4();
            case 0x96:
                return this.extPort.getStatus5();
            case 0x97:
                {
                    return 255;
                }
            case 0x98:
                return this.extPort.getStatus6();
            case 0x99:
                return this.extPort.getStatus7();
            case 0x9A:
                return this.extPort.getStatus8();
            case 0x9B:
                {
                    return 255;
                }
            case 0x9C:
                return this.extPort.getStatus9();
            case 0x9D:
                return this.extPort.getStatus10();
            case 0x9E:
                return this.extPort.getStatus11();
            case 0x9F:
                {
                    return 255;
                }
            // Reads of 0xA0-0xA7 use inPort8-inPort15, while writes to the same ports use
            // outPort9-outPort16. The index differs by one in each direction.
            case 0xA0:
                return this.cpuPort.inPort8();
            case 0xA1:
                return this.cpuPort.inPort9();
            case 0xA2:
                return this.cpuPort.inPort10();
            case 0xA3:
                return this.cpuPort.inPort11();
            case 0xA4:
                return this.cpuPort.inPort12();
            case 0xA5:
                return this.cpuPort.inPort13();
            case 0xA6:
                return this.cpuPort.inPort14();
            case 0xA7:
                return this.cpuPort.inPort15();
            // Only 0xA8, 0xA9, 0xAC and 0xAD can be read in 0xA8-0xAF. Writes reach every port in
            // the range except 0xAB.
            case 0xA8:
                return this.extPort.getStatus12();
            case 0xA9:
                return this.extPort.getStatus13();
            case 0xAA:
                {
                    return 255;
                }
            case 0xAB:
                {
                    return 255;
                }
            case 0xAC:
                return this.extPort.getStatus14();
            case 0xAD:
                return this.extPort.getStatus15();
            case 0xAE:
                {
                    return 255;
                }
            case 0xAF:
                {
                    return 255;
                }
            // Ports 0xB8-0xBF have no device in either direction. Both switches list them only to
            // return the default result.
            case 0xB8:
                {
                    return 255;
                }
            case 0xB9:
                {
                    return 255;
                }
            case 0xBA:
                {
                    return 255;
                }
            case 0xBB:
                {
                    return 255;
                }
            case 0xBC:
                {
                    return 255;
                }
            case 0xBD:
                {
                    return 255;
                }
            case 0xBE:
                {
                    return 255;
                }
            case 0xBF:
                {
                    return 255;
                }
            // Writes to 0xC4-0xCD reach outPort17-outPort26. Reads come only from the odd ports
            // 0xC9, 0xCB and 0xCD; the rest return 255, and 0xC4-0xC7 do so through default.
            case 0xC8:
                {
                    return 255;
                }
            case 0xC9:
                return this.cpuPort.inPort16();
            case 0xCA:
                {
                    return 255;
                }
            case 0xCB:
                return this.cpuPort.inPort17();
            case 0xCC:
                {
                    return 255;
                }
            case 0xCD:
                return this.cpuPort.inPort18();
            case 0xCE:
                {
                    return 255;
                }
            case 0xCF:
                {
                    return 255;
                }
            // Ports 0xD0-0xD2 can be read and written. 0xD3 is write-only (outPort30), and
            // 0xD4-0xDF have no device in either direction.
            case 0xD0:
                return this.cpuPort.inPort19();
            case 0xD1:
                return this.cpuPort.inPort20();
            case 0xD2:
                return this.cpuPort.inPort21();
            case 0xD3:
                {
                    return 255;
                }
            case 0xD4:
                {
                    return 255;
                }
            case 0xD5:
                {
                    return 255;
                }
            case 0xD6:
                {
                    return 255;
                }
            case 0xD7:
                {
                    return 255;
                }
            case 0xD8:
                {
                    return 255;
                }
            case 0xD9:
                {
                    return 255;
                }
            case 0xDA:
                {
                    return 255;
                }
            case 0xDB:
                {
                    return 255;
                }
            case 0xDC:
                {
                    return 255;
                }
            case 0xDD:
                {
                    return 255;
                }
            case 0xDE:
                {
                    return 255;
                }
            case 0xDF:
                {
                    return 255;
                }
            case 0xE2:
                {
                    // Reads the field directly, while writes go through setBankControl. The
                    // read-back therefore matches the written value only if that method stores it
                    // in bankSelect.
                    return memory.bankSelect;
                }
            case 0xE3:
                {
                    // Reads currentBank88 directly, while writes go through selectBank88.
                    return memory.currentBank88;
                }
            // Ports 0xF3-0xFB return 255 here and have no write case.
            case 0xF3:
                return 255;
            case 0xF4:
                return 255;
            case 0xF5:
                return 255;
            case 0xF6:
                return 255;
            case 0xF7:
                return 255;
            case 0xF8:
                return 255;
            case 0xF9:
                return 255;
            case 0xFA:
                return 255;
            case 0xFB:
                return 255;
            case 0xFC:
                // Any nonzero disableBits hides 0xFC-0xFE. For example, with disableBits equal to
                // 4, reading 0xFC returns 255 and internalBus is not touched. Port 0xFF has no
                // read case and always reads 255.
                if (this.disableBits != 0) {
                    return 255;
                }
                return this.internalBus.readPortA();
            case 0xFD:
                if (this.disableBits != 0) {
                    return 255;
                }
                return this.internalBus.readPortB();
            case 0xFE:
                if (this.disableBits != 0) {
                    return 255;
                }
                return this.internalBus.readPortC();
            default:
                return 255;
        }
    }

    /**
     * Same one-byte masking as read. Writes add cycles through addCycleIo, which is not given the
     * address.
     */
    protected final void write(int address, int value) {
        this.memory.addCycleIo();
        switch (address & 0xff) {
            // Ports 0x00-0x02 mean different devices by direction: writes reach pcg, while reads
            // return keyboard rows 0-2.
            case 0x00:
                this.pcg.setPattern(value);
                return;
            case 0x01:
                this.pcg.setColumn(value);
                return;
            // 0x02 updates both pcg and psg from the same value, in that order.
            case 0x02:
                this.pcg.setControl(value);
                this.psg.setLevels(value);
                return;
            case 0x0C:
                // Port 0x0C writes one value to two psg indexes, 0 and 3, in that order. Index 3
                // has no port of its own.
                this.psg.writeValue(0, value);
                this.psg.writeValue(3, value);
                return;
            case 0x0D:
                this.psg.writeValue(1, value);
                return;
            case 0x0E:
                this.psg.writeValue(2, value);
                return;
            case 0x0F:
                // Only setConfig is reached through 0x0F. Reading 0x0F returns 255.
                this.psg.setConfig(value);
                return;
            // All sixteen ports feed controlPort.setData. Reads of 0x10-0x1F return 255.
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
                this.controlPort.setData(value);
                return;
            // Writes use the same even and odd split as the reads of 0x20-0x2F.
            case 0x20:
            case 0x22:
            case 0x24:
            case 0x26:
            case 0x28:
            case 0x2A:
            case 0x2C:
            case 0x2E:
                this.modeState.setPortC(value);
                return;
            case 0x21:
            case 0x23:
            case 0x25:
            case 0x27:
            case 0x29:
            case 0x2B:
            case 0x2D:
            case 0x2F:
                this.modeState.applyControl(value);
                return;
            // One value goes to three receivers, in this order: the base class state, the video
            // registers, then the board. Any new consumer of this port must be added here too.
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
                applyMode(value);
                this.videoRegisters.setPixelFormat(value);
                this.board.setSweep(value);
                return;
            // Writes go to controlPort and the board. Reads of the same range return the merged
            // status, not the written value.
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
                // controlPort is updated before the board, and both get the full, unmasked value.
                this.controlPort.updateButtons(value);
                this.board.setInverted(value);
                return;
            case 0x50:
            case 0x52:
            case 0x54:
            case 0x56:
            case 0x58:
            case 0x5A:
            case 0x5C:
            case 0x5E:
                // Even ports write data and odd ports write commands, mirrored across the whole
                // 0x50-0x5F range. For example, 0x5C writes data and 0x5D writes a command.
                this.videoRegisters.writeData(value);
                return;
            case 0x51:
            case 0x53:
            case 0x55:
            case 0x57:
            case 0x59:
            case 0x5B:
            case 0x5D:
            case 0x5F:
                this.videoRegisters.writeCommand(value);
                return;
            // Each write at 0x64-0x68 goes to a different setter than the read of the same port.
            // See the read side of these ports for the pairing.
            case 0x64:
                this.videoRegisters.setWindowStart(value);
                return;
            case 0x65:
                this.videoRegisters.setWindowLengthLow(value);
                return;
            case 0x66:
                this.videoRegisters.setCursorPosition(value);
                return;
            case 0x67:
                this.videoRegisters.setWindowLengthHigh(value);
                return;
            // Writing 0x68 sets the cursor blink, while reading 0x68 goes through getStatusByte.
            case 0x68:
                this.videoRegisters.setCursorBlink(value);
                return;
            // 0x80 is read-only: reads go to inPort0 and writes are dropped.
            case 0x80:
                {
                    return;
                }
            case 0x81:
                // 0x81 is the only cpuPort port here that takes writes but cannot be read.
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
                // Writing 0x88 calls outPort7, while reading 0x89 returns inPort7. A change on one
                // side needs a matching check on the other.
                this.cpuPort.outPort7(value);
                return;
            case 0x89:
                this.cpuPort.outPort8(value);
                return;
            case 0x8A:
                {
                    return;
                }
            case 0x8B:
                {
                    return;
                }
            case 0x8C:
                {
                    return;
                }
            case 0x8D:
                {
                    return;
                }
            case 0x8E:
                {
                    return;
                }
            case 0x8F:
                {
                    return;
                }
            case 0x90:
                this.ppi.writePortA(value);
                return;
            case 0x91:
                this.ppi.writePortB(value);
                return;
            case 0x92:
                this.ppi.writePortC(value);
                return;
            case 0x93:
                this.ppi.handleControl(value);
                return;
            case 0x94:
                // The extPort write ports come in groups of four, each ending at a port that reads
                // 255: 0x97, 0x9B and 0x9F.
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
            case 0x9A:
                this.extPort.writeRhythmReg2(value);
                return;
            case 0x9B:
                this.extPort.writeRhythmReg3(value);
                return;
            case 0x9C:
                this.extPort.writeUnused0(value);
                return;
            case 0x9D:
                this.extPort.writeCmuReg157(value);
                return;
            case 0x9E:
                this.extPort.writeCmuReg158(value);
                return;
            case 0x9F:
                this.extPort.writeCmuReg159(value);
                return;
            case 0xA0:
                this.cpuPort.outPort9(value);
                return;
            case 0xA1:
                this.cpuPort.outPort10(value);
                return;
            case 0xA2:
                this.cpuPort.outPort11(value);
                return;
            case 0xA3:
                this.cpuPort.outPort12(value);
                return;
            case 0xA4:
                this.cpuPort.outPort13(value);
                return;
            case 0xA5:
                this.cpuPort.outPort14(value);
                return;
            case 0xA6:
                this.cpuPort.outPort15(value);
                return;
            case 0xA7:
                this.cpuPort.outPort16(value);
                return;
            case 0xA8:
                // 0xA8 takes an address and 0xA9 takes data. The chip methods at 0xAC and 0xAF sit
                // at opposite ends of the upper half of the range.
                this.extPort.writeAddress(value);
                return;
            case 0xA9:
                this.extPort.writeData(value);
                return;
            case 0xAA:
                this.extPort.writeControlFlag(value);
                return;
            case 0xAB:
                {
                    return;
                }
            case 0xAC:
                this.extPort.writeSecondaryChip(value);
                return;
            case 0xAD:
                this.extPort.disableOutput(value);
                return;
            case 0xAE:
                // The written value is discarded, so any write to 0xAE has the same effect.
                this.extPort.enableOutput();
                return;
            case 0xAF:
                this.extPort.writePrimaryChip(value);
                return;
            case 0xB8:
                {
                    return;
                }
            case 0xB9:
                {
                    return;
                }
            case 0xBA:
                {
                    return;
                }
            case 0xBB:
                {
                    return;
                }
            case 0xBC:
                {
                    return;
                }
            case 0xBD:
                {
                    return;
                }
            case 0xBE:
                {
                    return;
                }
            case 0xBF:
                {
                    return;
                }
            case 0xC4:
                // 0xC4-0xCD map in order to outPort17-outPort26. For example, 0xC8 goes to
                // outPort21.
                this.cpuPort.outPort17(value);
                return;
            case 0xC5:
                this.cpuPort.outPort18(value);
                return;
            case 0xC6:
                this.cpuPort.outPort19(value);
                return;
            case 0xC7:
                this.cpuPort.outPort20(value);
                return;
            case 0xC8:
                this.cpuPort.outPort21(value);
                return;
            case 0xC9:
                this.cpuPort.outPort22(value);
                return;
            case 0xCA:
                this.cpuPort.outPort23(value);
                return;
            case 0xCB:
                this.cpuPort.outPort24(value);
                return;
            case 0xCC:
                this.cpuPort.outPort25(value);
                return;
            case 0xCD:
                this.cpuPort.outPort26(value);
                return;
            case 0xCE:
                {
                    return;
                }
            case 0xCF:
                {
                    return;
                }
            case 0xD0:
                this.cpuPort.outPort27(value);
                return;
            case 0xD1:
                this.cpuPort.outPort28(value);
                return;
            case 0xD2:
                this.cpuPort.outPort29(value);
                return;
            case 0xD3:
                // 0xD3 is the last cpuPort write port. 0xD4-0xDF only return.
                this.cpuPort.outPort30(value);
                return;
            case 0xD4:
                {
                    return;
                }
            case 0xD5:
                {
                    return;
                }
            case 0xD6:
                {
                    return;
                }
            case 0xD7:
                {
                    return;
                }
            case 0xD8:
                {
                    return;
                }
            case 0xD9:
                {
                    return;
                }
            case 0xDA:
                {
                    return;
                }
            case 0xDB:
                {
                    return;
                }
            case 0xDC:
                {
                    return;
                }
            case 0xDD:
                {
                    return;
                }
            case 0xDE:
                {
                    return;
                }
            case 0xDF:
                {
                    return;
                }
            case 0xE0:
                // The value is ignored, so any write to 0xE0 resets the mapping. A read of 0xE0
                // falls to default and returns 255.
                this.memory.resetMapping();
                return;
            case 0xE2:
                // Only 0xE2 and 0xE3 take memory writes and can also be read back, through the
                // fields on the read side.
                this.memory.setBankControl(value);
                return;
            case 0xE3:
                this.memory.selectBank88(value);
                return;
            case 0xE4:
                // The full value is passed to setBitIndex. Reads of 0xE4 return 255.
                this.interruptFlags.setBitIndex(value);
                return;
            case 0xE6:
                // setRunFlags runs before the flags are cleared. The clear mask is 251 (0xFB) when
                // bit 0 is 0 and 255 when bit 0 is 1. For example, value 0x03 gives (1 << 2) | 251
                // = 255.
                this.machine.setRunFlags(value);
                // bit 0 of the value controls bit 2 of the clear mask
                this.interruptFlags.clear((value & 1) << 2 | 251);
                return;
            case 0xFC:
                // Same gate as the reads, so a nonzero disableBits drops the value. Only the write
                // side has a case for 0xFF, which reaches handleControl.
                if (this.disableBits == 0) {
                    this.internalBus.writePortA(value);
                    return;
                }
                return;
            case 0xFD:
                if (this.disableBits == 0) {
                    this.internalBus.writePortB(value);
                    return;
                }
                return;
            case 0xFE:
                if (this.disableBits == 0) {
                    this.internalBus.writePortC(value);
                    return;
                }
                return;
            case 0xFF:
                if (this.disableBits == 0) {
                    this.internalBus.handleControl(value);
                    return;
                }
                return;
            default:
                // Unlisted ports, such as 0x03-0x0B, 0x60-0x63 and 0xE1, leave no trace apart from
                // the I/O cycle already charged.
                return;
        }
    }
}
