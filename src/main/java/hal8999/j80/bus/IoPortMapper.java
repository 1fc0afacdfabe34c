/*
 * Routes the emulated CPU's port reads and writes to the machine's devices: keyboard rows, a
 * controller port, the scanline renderer, banked memory, a kanji ROM, the board with its tone
 * chip, and the modeState, cpuPort, extPort and internalBus objects inherited from the superclass.
 * The constructor passes timer, clock and sound output up to CpuBase, then builds a Pcg8100Board
 * around this mapper and keeps that board's chip as psg. Both read and write first charge a cycle
 * to memory, then switch on the low byte of the port. One port can reach different devices for
 * reading and for writing, and several writes pass the same value to more than one device in a
 * fixed order.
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
import hal.sound.boards.Pcg8100Board;
import hal8999.j80.memory.MainMemory2;
import hal8999.j80.raster.BankedCrtc;
import hal8999.j80.raster.ScanlineRenderer2;

/**
 * The fields are private and are assigned only in the constructor, so each port always reaches the
 * same device objects.
 */
public final class IoPortMapper extends CpuBase {
   
   private Machine machine;
   /**
    * The same object is given to the board. Port 0xe4 sets a bit index on it and port 0xe6 clears
    * bits from it.
    */
   private ShiftRegister interruptFlags;
   private MainMemory2 memory;
   /**
    * Reached from several port ranges: 0x30 to 0x3f, 0x40 to 0x4f, 0x50 to 0x5f and 0x64 to 0x68.
    */
   private ScanlineRenderer2 renderer;
   
   /**
    * Receives writes to ports 0x00 to 0x03 only, and no read reaches it.
    */
   private BankedCrtc pcg;
   /**
    * Built here rather than passed in. It is given this mapper, the same interruptFlags and
    * controlPort, and the inherited modeState.
    */
   private Pcg8100Board board;
   /**
    * The same object as board.chip, kept here so that ports 0x02 and 0x0c to 0x0f call it without
    * going through the board.
    */
   private PsgGenerator psg;
   /**
    * Only readRow is used, for ports 0x00 to 0x0a.
    */
   private Config keyboard;
   /**
    * Read at 0x40 to 0x4f. Written at 0x10 to 0x1f through setData and at 0x40 to 0x4f through
    * updateButtons. The board holds the same object.
    */
   private ControllerPort controlPort;
   private RomLoader kanjiRom;
   
   /**
    * The config argument is used only to build the board. Every other device argument is stored as
    * given.
    */
   public IoPortMapper (MachineConfig config, Machine machine, ShiftRegister interruptFlags, MainMemory2 memory, ScanlineRenderer2 renderer, BankedCrtc pcg, Config keyboard, ControllerPort controlPort, TimerChannel timer, ClockSource clock, RomLoader kanjiRom, SoundOutput soundOutput) {
      // The TimerChannel parameter goes only to the superclass. The psg field set below holds
      // the PsgGenerator of the board instead, so the two must not be confused.
      super (timer, clock, soundOutput, 198);
      
      this.machine = machine;
      this.interruptFlags = interruptFlags;
      this.memory = memory;
      this.renderer = renderer;
      this.pcg = pcg;
      this.keyboard = keyboard;
      this.controlPort = controlPort;
      this.kanjiRom = kanjiRom;
      // The board gets a reference to this mapper while construction is still running, so at this
      // point psg is still null.
      this.board = new Pcg8100Board (config, interruptFlags, this, controlPort, modeState);
      // Must come after the line above, since it reads the chip of the board just created.
      this.psg = (board).chip;
      
   }
   
   /**
    * Returns the board itself, not the PsgGenerator held in the psg field.
    */
   public final ToneGenerator getTimer () { return (board); }
   
   /**
    * Only the low 8 bits of the address select a device, so 0x1234 and 0x0034 both read
    * machine.getStatusA(). Every port not listed reads as 255. Each explicit 255 case returns the
    * same as the default at the end.
    */
   protected final int read (int address) {
      
      // Charged before the switch, so every read costs a cycle, including reads of ports that fall
      // through to 255.
      memory.addCycle ();
      // Example: address 0x1e05 masks to 0x05 and returns keyboard row 5.
      switch (address & 0xff) {
         // Ports 0x00 to 0x0a return the keyboard row with the same number as the port, so 0x0a
         // reads row 10. Ports 0x0b to 0x1f read as 255.
         case 0x01:
            return (keyboard.readRow (1));
         case 0x09:
            return (keyboard.readRow (9));
         case 0x03:
            return (keyboard.readRow (3));
         case 0x05:
            return (keyboard.readRow (5));
         case 0x07:
            return (keyboard.readRow (7));
         case 0x00:
            return (keyboard.readRow (0));
         case 0x08:
            return (keyboard.readRow (8));
         case 0x02:
            return (keyboard.readRow (2));
         case 0x0a:
            return (keyboard.readRow (10));
         case 0x04:
            return (keyboard.readRow (4));
         case 0x06:
            return (keyboard.readRow (6));
         // Every odd port from 0x21 to 0x2f mirrors the same status, and the even ports below
         // mirror readPortC. Writes split the same way between applyControl and setPortC.
         case 0x21:
         case 0x23:
         case 0x25:
         case 0x27:
         case 0x29:
         case 0x2b:
         case 0x2d:
         case 0x2f:
            // Bit 0 of the port alone picks the method. For example, 0x2b is odd and returns
            // getStatus, while 0x2a is even and returns readPortC.
            return (modeState.getStatus ());
         case 0x20:
         case 0x22:
         case 0x24:
         case 0x26:
         case 0x28:
         case 0x2a:
         case 0x2c:
         case 0x2e:
            return (modeState.readPortC ());
         case 0x35:
         case 0x37:
         case 0x39:
         case 0x3b:
         case 0x3d:
         case 0x3f:
         case 0x31:
         case 0x33:
         case 0x34:
         case 0x32:
         case 0x36:
         case 0x38:
         case 0x3a:
         case 0x3c:
         case 0x3e:
         case 0x30:
            // All sixteen ports from 0x30 to 0x3f read this same status. Only 0x31 and the even
            // ports in that range accept writes.
            return (machine.getStatusA ());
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
         case 0x4a:
         case 0x4b:
         case 0x4c:
         case 0x4d:
         case 0x4e:
         case 0x4f:
            // The three sources are OR-ed, so a bit set in any of them reads as set. Example:
            // configBits 0x80, controller status 0 and line state 0x20 give 0xa0.
            return (configBits | controlPort.readStatus () | renderer.getLineState ());
         case 0x50:
         case 0x52:
         case 0x54:
         case 0x56:
         case 0x58:
         case 0x5a:
         case 0x5c:
         case 0x5e:
            // Even ports from 0x50 to 0x5e return the low byte, and odd ports from 0x51 to 0x5f
            // return readLightPenWord. On writes, 0x50 to 0x57 go to writeData or writeCommand
            // instead, and 0x5c and 0x5f switch graphics.
            return (renderer.readLightPenLow ());
         case 0x57:
         case 0x59:
         case 0x5b:
         case 0x5d:
         case 0x5f:
         case 0x51:
         case 0x53:
         case 0x55:
            return (renderer.readLightPenWord ());
         case 0x60:
            return (255);
         case 0x61:
            return (255);
         case 0x62:
            return (255);
         case 0x63:
            return (255);
         case 0x64:
            // Reads of 0x64 to 0x68 call renderer getters that differ from the setters these ports
            // reach on write. For example, reading 0x66 returns getWindowStartByte, but writing
            // 0x66 sets the cursor position.
            return (renderer.getRowAddressLow ());
         case 0x65:
            return (renderer.getRemainingLow ());
         case 0x66:
            return (renderer.getWindowStartByte ());
         case 0x67:
            return (renderer.getWindowLengthByte ());
         case 0x68:
            return (renderer.getStatusByte ());
         case 0x80:
            // The cpuPort method numbers follow the list of mapped ports, not the port offset.
            // 0x80 reads inPort0, 0x81 is unmapped, and 0x82 reads inPort1.
            return (cpuPort.inPort0 ());
         case 0x81:
            return (255);
         case 0x82:
            return (cpuPort.inPort1 ());
         case 0x83:
            return (cpuPort.inPort2 ());
         case 0x84:
            return (cpuPort.inPort3 ());
         case 0x85:
            return (cpuPort.inPort4 ());
         case 0x86:
            return (cpuPort.inPort5 ());
         case 0x87:
            return (cpuPort.inPort6 ());
         case 0x88:
            return (255);
         case 0x89:
            return (cpuPort.inPort7 ());
         case 0x8a:
            return (255);
         case 0x8b:
            return (255);
         case 0x8c:
            return (255);
         case 0x8d:
            return (255);
         case 0x8e:
            return (255);
         case 0x8f:
            return (255);
         case 0x90:
            // In each group of four ports from 0x90 to 0x9f, the last port (0x93, 0x97, 0x9b,
            // 0x9f) reads 255 and the other three return a status.
            return (extPort.getStatus0 ());
         case 0x91:
            return (extPort.getStatus1 ());
         case 0x92:
            return (extPort.getStatus2 ());
         case 0x93:
            return (255);
         case 0x94:
            return (extPort.getStatus3 ());
         case 0x95:
            return (extPort.getStatus4 ());
         case 0x96:
            return (extPort.getStatus5 ());
         case 0x97:
            return (255);
         case 0x98:
            return (extPort.getStatus6 ());
         case 0x99:
            return (extPort.getStatus7 ());
         case 0x9a:
            return (extPort.getStatus8 ());
         case 0x9b:
            return (255);
         case 0x9c:
            return (extPort.getStatus9 ());
         case 0x9d:
            return (extPort.getStatus10 ());
         case 0x9e:
            return (extPort.getStatus11 ());
         case 0x9f:
            return (255);
         case 0xa0:
            return (cpuPort.inPort8 ());
         case 0xa1:
            return (cpuPort.inPort9 ());
         case 0xa2:
            return (cpuPort.inPort10 ());
         case 0xa3:
            return (cpuPort.inPort11 ());
         case 0xa4:
            return (cpuPort.inPort12 ());
         case 0xa5:
            return (cpuPort.inPort13 ());
         case 0xa6:
            return (cpuPort.inPort14 ());
         case 0xa7:
            return (cpuPort.inPort15 ());
         case 0xae:
            return (255);
         case 0xa8:
            return (extPort.getStatus12 ());
         case 0xa9:
            return (extPort.getStatus13 ());
         case 0xaA:
            return (255);
         case 0xaB:
            return (255);
         case 0xaC:
            return (extPort.getStatus14 ());
         case 0xaD:
            return (extPort.getStatus15 ());
         case 0xaf:
            return (255);
         case 0xb8:
            return (255);
         case 0xb9:
            return (255);
         case 0xba:
            return (255);
         case 0xbb:
            return (255);
         case 0xbc:
            return (255);
         case 0xbd:
            return (255);
         case 0xbe:
            return (255);
         case 0xbf:
            return (255);
         case 0xc8:
            return (255);
         case 0xc9:
            return (cpuPort.inPort16 ());
         case 0xca:
            return (255);
         case 0xcb:
            return (cpuPort.inPort17 ());
         case 0xcc:
            return (255);
         case 0xcd:
            return (cpuPort.inPort18 ());
         case 0xce:
            return (255);
         case 0xcf:
            return (255);
         case 0xd0:
            return (cpuPort.inPort19 ());
         case 0xd1:
            return (cpuPort.inPort20 ());
         case 0xd2:
            return (cpuPort.inPort21 ());
         case 0xe3:
            // Returns the memory field directly rather than through a method. Placing this case
            // ahead of 0xd3 has no effect, since a switch matches by value.
            return ((memory).currentBank88);
         case 0xd3:
            return (255);
         case 0xd4:
            return (255);
         case 0xd5:
            return (255);
         case 0xd6:
            return (255);
         case 0xd7:
            return (255);
         case 0xd8:
            return (255);
         case 0xd9:
            return (255);
         case 0xda:
            return (255);
         case 0xdb:
            return (255);
         case 0xdc:
            return (255);
         case 0xdd:
            return (255);
         case 0xde:
            return (255);
         case 0xdf:
            return (255);
         case 0xe2:
            return ((memory).bankSelect);
         case 0xe8:
            // 0xe8 and 0xe9 return the two ROM bytes. Writes to the same two ports set the low and
            // high address instead.
            return (kanjiRom.readLow ());
         case 0xe9:
            return (kanjiRom.readHigh ());
         case 0xf3:
            return (255);
         case 0xf4:
            return (255);
         case 0xf5:
            return (255);
         case 0xf6:
            return (255);
         case 0xf7:
            return (255);
         case 0xf8:
            return (255);
         case 0xf9:
            return (255);
         case 0xfa:
            return (255);
         case 0xfb:
            return (255);
         case 0xfc:
            // Port 0xff has no read case and returns 255, while writes to 0xff go to
            // handleControl.
            return (internalBus.readPortA ());
         case 0xfd:
            return (internalBus.readPortB ());
         case 0xfe:
            return (internalBus.readPortC ());
      }
      // Reached for every port without a case, for example 0x69 to 0x7f, 0xb0 to 0xb7, 0xc0 to
      // 0xc7 and 0xf0 to 0xf2.
      return (255);
      
   }
   
   /**
    * Uses the same low-byte decoding as read. A port with no case, such as 0x70 or 0xb0, drops the
    * value and has no effect beyond the cycle charge.
    */
   protected final void write (int port, int value) {
      
      // Charged through addCycleIo, which is not the method read uses, before any device sees the
      // value.
      memory.addCycleIo ();
      switch (port & 0xff) {
         case 0x01:
            pcg.setColumn (value);
            break;
         case 0x0c:
            // Ports 0x0c, 0x0d and 0x0e write chip slots 0, 1 and 2. Port 0x0f goes to setConfig
            // instead of a fourth slot.
            psg.writeValue (0, value);
            break;
         case 0x03:
            pcg.setBankMode (value);
            break;
         case 0x0d:
            psg.writeValue (1, value);
            break;
         case 0x02:
            // Both devices get the same byte, the pcg object first and the tone chip second.
            pcg.setControl (value);
            psg.setLevels (value);
            break;
         case 0x0e:
            psg.writeValue (2, value);
            break;
         case 0x0f:
            psg.setConfig (value);
            break;
         case 0x00:
            pcg.setPattern (value);
            break;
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
         case 0x1a:
         case 0x1b:
         case 0x1c:
         case 0x1d:
         case 0x1e:
         case 0x1f:
            // All sixteen ports from 0x10 to 0x1f reach the same setData. Reads of these ports
            // return 255, never this data.
            controlPort.setData (value);
            break;
         case 0x21:
         case 0x23:
         case 0x25:
         case 0x27:
         case 0x29:
         case 0x2b:
         case 0x2d:
         case 0x2f:
            modeState.applyControl (value);
            break;
         case 0x20:
         case 0x22:
         case 0x24:
         case 0x26:
         case 0x28:
         case 0x2a:
         case 0x2c:
         case 0x2e:
            modeState.setPortC (value);
            break;
         case 0x30:
         case 0x32:
         case 0x34:
         case 0x36:
         case 0x38:
         case 0x3a:
         case 0x3c:
         case 0x3e:
            // One byte drives three devices in this order: the inherited applyMode, the renderer
            // pixel format, then the board sweep.
            applyMode (value);
            renderer.setPixelFormat (value);
            (board).setSweep (value);
            break;
         case 0x31:
            // Of the odd ports from 0x31 to 0x3f, only 0x31 accepts a write. It changes the memory
            // bank and the renderer control together.
            memory.selectBank (value);
            renderer.setControl (value);
            break;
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
         case 0x4a:
         case 0x4b:
         case 0x4c:
         case 0x4d:
         case 0x4e:
         case 0x4f:
            // The controller buttons are updated before the board receives the same value through
            // setInverted.
            controlPort.updateButtons (value);
            (board).setInverted (value);
            break;
         case 0x50:
         case 0x52:
         case 0x54:
         case 0x56:
            renderer.writeData (value);
            break;
         case 0x51:
         case 0x53:
         case 0x55:
         case 0x57:
            renderer.writeCommand (value);
            break;
         case 0x5c:
            (memory).graphicMapped = true;
            // The memory flag is set directly on the field before the renderer activates. Port
            // 0x5f undoes this through disableGraphic. Both ports ignore the written value.
            renderer.activate ();
            break;
         case 0x5f:
            memory.disableGraphic ();
            renderer.clearBlanked ();
            break;
         case 0x64:
            renderer.setWindowStart (value);
            break;
         case 0x65:
            renderer.setWindowLengthLow (value);
            break;
         case 0x66:
            renderer.setCursorPosition (value);
            break;
         case 0x67:
            renderer.setWindowLengthHigh (value);
            break;
         case 0x68:
            renderer.setCursorBlink (value);
            break;
         case 0x90:
            // Ports 0x90 to 0x93 write chip 0, 0x94 to 0x97 write chip 1, and 0x98 to 0x9b write
            // the rhythm group. In each group, the low two bits of the port pick register 0 to 3.
            this.extPort.writeChip0Reg0 (value);
            break;
         case 0x91:
            this.extPort.writeChip0Reg1 (value);
            break;
         case 0x93:
            this.extPort.writeChip0Reg3 (value);
            break;
         case 0x92:
            this.extPort.writeChip0Reg2 (value);
            break;
         case 0x94:
            this.extPort.writeChip1Reg0 (value);
            break;
         case 0x95:
            this.extPort.writeChip1Reg1 (value);
            break;
         case 0x97:
            this.extPort.writeChip1Reg3 (value);
            break;
         case 0x96:
            this.extPort.writeChip1Reg2 (value);
            break;
         case 0x98:
            this.extPort.writeRhythmReg0 (value);
            break;
         case 0x99:
            this.extPort.writeRhythmReg1 (value);
            break;
         case 0x9b:
            this.extPort.writeRhythmReg3 (value);
            break;
         case 0x9a:
            this.extPort.writeRhythmReg2 (value);
            break;
         case 0xa8:
            this.extPort.writeAddress (value);
            break;
         case 0xa9:
            this.extPort.writeData (value);
            break;
         case 0xaa:
            this.extPort.writeControlFlag (value);
            break;
         case 0xac:
            this.extPort.writeSecondaryChip (value);
            break;
         case 0xad:
            this.extPort.disableOutput (value);
            break;
         case 0xae:
            // This is the only extPort call here that ignores the value. Port 0xad passes its
            // value to disableOutput.
            this.extPort.enableOutput ();
            break;
         case 0xaf:
            this.extPort.writePrimaryChip (value);
            break;
         case 0x9c:
            // Ports 0x9c to 0x9f go to four separately named methods rather than following the
            // register pattern of 0x90 to 0x9b.
            this.extPort.writeUnused0 (value);
            break;
         case 0x9d:
            this.extPort.writeCmuReg157 (value);
            break;
         case 0x9f:
            this.extPort.writeCmuReg159 (value);
            break;
         case 0x9e:
            this.extPort.writeCmuReg158 (value);
            break;
         case 0x81:
            // Out numbering runs one behind the port. 0x81 writes outPort0, and 0x80 has no write
            // case. Ports 0xa0 to 0xa7 continue at outPort9 to outPort16.
            this.cpuPort.outPort0 (value);
            break;
         case 0x82:
            this.cpuPort.outPort1 (value);
            break;
         case 0x83:
            this.cpuPort.outPort2 (value);
            break;
         case 0x84:
            this.cpuPort.outPort3 (value);
            break;
         case 0x85:
            this.cpuPort.outPort4 (value);
            break;
         case 0x86:
            this.cpuPort.outPort5 (value);
            break;
         case 0x87:
            this.cpuPort.outPort6 (value);
            break;
         case 0x88:
            this.cpuPort.outPort7 (value);
            break;
         case 0x89:
            this.cpuPort.outPort8 (value);
            break;
         case 0xa0:
            this.cpuPort.outPort9 (value);
            break;
         case 0xa1:
            this.cpuPort.outPort10 (value);
            break;
         case 0xa3:
            this.cpuPort.outPort12 (value);
            break;
         case 0xa2:
            this.cpuPort.outPort11 (value);
            break;
         case 0xa4:
            this.cpuPort.outPort13 (value);
            break;
         case 0xa5:
            this.cpuPort.outPort14 (value);
            break;
         case 0xa7:
            this.cpuPort.outPort16 (value);
            break;
         case 0xa6:
            this.cpuPort.outPort15 (value);
            break;
         case 0xc8:
            this.cpuPort.outPort21 (value);
            break;
         case 0xc9:
            this.cpuPort.outPort22 (value);
            break;
         case 0xca:
            this.cpuPort.outPort23 (value);
            break;
         case 0xcb:
            this.cpuPort.outPort24 (value);
            break;
         case 0xcc:
            this.cpuPort.outPort25 (value);
            break;
         case 0xcd:
            this.cpuPort.outPort26 (value);
            break;
         case 0xd0:
            this.cpuPort.outPort27 (value);
            break;
         case 0xd1:
            this.cpuPort.outPort28 (value);
            break;
         case 0xd2:
            this.cpuPort.outPort29 (value);
            break;
         case 0xc4:
            // outPort17 to outPort20 sit between 0xa7's outPort16 and 0xc8's outPort21, so the
            // numbering follows port order even though these cases appear later in the switch.
            this.cpuPort.outPort17 (value);
            break;
         case 0xc5:
            this.cpuPort.outPort18 (value);
            break;
         case 0xc6:
            this.cpuPort.outPort19 (value);
            break;
         case 0xc7:
            this.cpuPort.outPort20 (value);
            break;
         case 0xd3:
            this.cpuPort.outPort30 (value);
            break;
         case 0xe2:
            // Writes go through methods, while reads of 0xe2 and 0xe3 return memory fields
            // directly.
            memory.setBankControl (value);
            break;
         case 0xe3:
            memory.selectBank88 (value);
            break;
         case 0xe8:
            kanjiRom.setAddressLow (value);
            break;
         case 0xe9:
            kanjiRom.setAddressHigh (value);
            break;
         case 0xea:
            // Both latch ports ignore the written value. 0xea passes true and 0xeb passes false.
            kanjiRom.latch (true);
            break;
         case 0xeb:
            kanjiRom.latch (false);
            break;
         case 0xec:
            kanjiRom.setHighByteMode (value);
            break;
         case 0xfc:
            internalBus.writePortA (value);
            break;
         case 0xfd:
            internalBus.writePortB (value);
            break;
         case 0xfe:
            internalBus.writePortC (value);
            break;
         case 0xe4:
            // Sets an index on the shared interrupt flags. Port 0xe6 below clears bits in the same
            // object.
            interruptFlags.setBitIndex (value);
            break;
         case 0xe6:
            (machine).setRunFlags (value);
            renderer.setIrqMask (value);
            // Example for the mask below: value 0x01 gives 0xf8 | 0x04 = 0xfc, and value 0x06
            // gives 0xf8 | 0x02 | 0x01 = 0xfb.
            setAccess (value);
            // upper bits stay set; the three low mask bits are mirrored (bit 0 <-> bit 2)
            interruptFlags.clear (0xf8 | ((value & 0x01) << 2) | ((value & 0x02) << 0) | ((value & 0x04) >>> 2));
            break;
         // 0x0ff equals 0xff, the highest value the mask can produce. Reads of 0xff return 255.
         case 0x0ff:
            internalBus.handleControl (value);
            break;
      }
      
   }

}
