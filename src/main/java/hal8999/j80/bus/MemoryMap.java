/*
 * Routes the CPU's 8-bit I/O port space to the emulated devices: keyboard rows, the PSG generator
 * and its sound board, the video controller, the PCG, the controller port, the inherited mode
 * state, the expansion and CPU port helpers, and the main memory banking registers. Both read and
 * write first charge cycles to main memory, then switch on the port's low byte. Each handler gets
 * the data byte unchanged. Ports with no handler return 0xFF on read and drop writes. The
 * constructor builds the sound board around this object and the inherited modeState, so the board
 * and the port handlers here act on the same mode state.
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
import hal.sound.boards.Pcg8100Board;
import hal8999.j80.memory.MainMemory;
import hal8999.j80.raster.Crtc2;
import hal8999.j80.raster.PcgCrtc;

/**
 * Relies on members from CpuBase that are not declared here: modeState, configBits, cpuPort,
 * extPort, internalBus, disableBits and applyMode.
 */
public final class MemoryMap extends CpuBase {
   /**
    * Used only by the write to port 230.
    */
   private Machine machine;
   /**
    * Written through ports 228 and 230, and also handed to the sound board at construction.
    */
   private ShiftRegister interruptFlags;
   /**
    * Charged on every access, and driven by the banking ports 224, 226 and 227.
    */
   private MainMemory memory;
   private Crtc2 video;
   private PcgCrtc pcg;
   /**
    * Built in the constructor. psg is the board's chip field, so writes through psg and writes
    * through board reach the same board.
    */
   private Pcg8100Board board;
   private PsgGenerator psg;
   /**
    * Supplies the rows read on ports 0-11.
    */
   private Config keyboard;
   private ControllerPort controlPort;

   /**
    * Assigns the collaborators first and builds the board last, then reads psg from that board.
    * Because psg comes from the board, it is only set once the board exists.
    */
   public MemoryMap(MachineConfig machineConfig, Machine machine, ShiftRegister shiftRegister, MainMemory memory, Crtc2 crtc, PcgCrtc pcgCrtc, Config config, ControllerPort controllerPort, TimerChannel timerChannel, SoundOutput soundOutput) {
      super(timerChannel, soundOutput, 198);
      this.machine = machine;
      this.interruptFlags = shiftRegister;
      this.memory = memory;
      this.video = crtc;
      this.pcg = pcgCrtc;
      this.keyboard = config;
      this.controlPort = controllerPort;
      this.board = new Pcg8100Board(machineConfig, shiftRegister, this, controllerPort, this.modeState);
      this.psg = board.chip;
   }

   /**
    * Exposes the sound board as the ToneGenerator. Callers get the same object that port writes in
    * 48-79 adjust through setSweep and setInverted.
    */
   public final ToneGenerator getTimer() {
      return this.board;
   }

   /**
    * Returns the byte an IN from the port sees. Several paths all end in 0xFF: the explicit 255
    * cases, any low byte missing from the switch (for example 48-63, 196-199, 224, 228, 230 and
    * 255), and ports 252-254 while disableBits is nonzero.
    */
   protected final int read(int port) {
      // Charges access cycles with the full, unmasked port before dispatch, so even a port that
      // returns 0xFF costs time.
      this.memory.addAccessCycles(port);
      // Only the low byte picks the handler. Port 0x0105 becomes 261 & 255 = 5 and reads keyboard
      // row 5.
      switch(port & 255) {
      case 0:
         return this.keyboard.readRow(0);
      case 1:
         return this.keyboard.readRow(1);
      case 2:
         return this.keyboard.readRow(2);
      case 3:
         return this.keyboard.readRow(3);
      case 4:
         return this.keyboard.readRow(4);
      case 5:
         return this.keyboard.readRow(5);
      case 6:
         return this.keyboard.readRow(6);
      case 7:
         return this.keyboard.readRow(7);
      case 8:
         return this.keyboard.readRow(8);
      case 9:
         return this.keyboard.readRow(9);
      case 10:
         return this.keyboard.readRow(10);
      case 11:
         return this.keyboard.readRow(11);
      // unassigned ports read back as 0xFF
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 96:
      case 97:
      case 98:
      case 99:
      case 105:
      case 106:
      case 107:
      case 108:
      case 109:
      case 110:
      case 111:
      case 112:
      case 113:
      case 114:
      case 115:
      case 116:
      case 117:
      case 118:
      case 119:
      case 120:
      case 121:
      case 122:
      case 123:
      case 124:
      case 125:
      case 126:
      case 127:
      case 176:
      case 177:
      case 178:
      case 179:
      case 180:
      case 181:
      case 182:
      case 183:
      case 192:
      case 193:
      case 194:
      case 195:
      case 225:
      case 229:
      case 231:
      case 232:
      case 233:
      case 234:
      case 235:
      case 236:
      case 237:
      case 238:
      case 239:
      case 240:
      case 241:
      case 242:
         return 255;
      // All even ports 32-46 read the mode state's port C, and all odd ports 33-47 read its
      // status. Only bit 0 matters in this range, so 0x2A reads the same as 0x20.
      case 32:
      case 34:
      case 36:
      case 38:
      case 40:
      case 42:
      case 44:
      case 46:
         return this.modeState.readPortC();
      case 33:
      case 35:
      case 37:
      case 39:
      case 41:
      case 43:
      case 45:
      case 47:
         return this.modeState.getStatus();
      // All sixteen ports 64-79 return one byte formed by ORing configBits, the controller status
      // and the video line state. If configBits were 0x80 and the other two 0x00 and 0x01, the
      // read would give 0x81.
      case 64:
      case 65:
      case 66:
      case 67:
      case 68:
      case 69:
      case 70:
      case 71:
      case 72:
      case 73:
      case 74:
      case 75:
      case 76:
      case 77:
      case 78:
      case 79:
         return this.configBits | this.controlPort.readStatus() | this.video.getLineState();
      // Ports 80-95 alias one pair. Even ports read the light pen low value and odd ports the
      // light pen word, matching the data/command split that writes use here.
      case 80:
      case 82:
      case 84:
      case 86:
      case 88:
      case 90:
      case 92:
      case 94:
         return this.video.readLightPenLow();
      case 81:
      case 83:
      case 85:
      case 87:
      case 89:
      case 91:
      case 93:
      case 95:
         return this.video.readLightPenWord();
      // Reads here use different getters from the setters the same ports drive on write. For
      // example, writing 102 sets the cursor position, while reading 102 returns the window start
      // byte.
      case 100:
         return this.video.getRowAddressLow();
      case 101:
         return this.video.getRemainingLow();
      case 102:
         return this.video.getWindowStartByte();
      case 103:
         return this.video.getWindowLengthByte();
      case 104:
         return this.video.getStatusByte();
      // The in-method numbering skips the ports that read 0xFF (129, 136, 138-143). So 137 maps to
      // inPort7 and 160 to inPort8.
      case 128:
         return this.cpuPort.inPort0();
      case 129:
         return 255;
      case 130:
         return this.cpuPort.inPort1();
      case 131:
         return this.cpuPort.inPort2();
      case 132:
         return this.cpuPort.inPort3();
      case 133:
         return this.cpuPort.inPort4();
      case 134:
         return this.cpuPort.inPort5();
      case 135:
         return this.cpuPort.inPort6();
      case 136:
         return 255;
      case 137:
         return this.cpuPort.inPort7();
      case 138:
         return 255;
      case 139:
         return 255;
      case 140:
         return 255;
      case 141:
         return 255;
      case 142:
         return 255;
      case 143:
         return 255;
      case 144:
         // In 144-159, every fourth port from 147 reads 0xFF and the others read the expansion
         // status getters in order. Ports 160-167 go to the CPU port. Ports 168-175 alternate
         // pairs of status getters with pairs of 0xFF.
         return this.extPort.getStatus0();
      case 145:
         return this.extPort.getStatus1();
      case 146:
         return this.extPort.getStatus2();
      case 147:
         return 255;
      case 148:
         return this.extPort.getStatus3();
      case 149:
         return this.extPort.getStatus4();
      case 150:
         return this.extPort.getStatus5();
      case 151:
         return 255;
      case 152:
         return this.extPort.getStatus6();
      case 153:
         return this.extPort.getStatus7();
      case 154:
         return this.extPort.getStatus8();
      case 155:
         return 255;
      case 156:
         return this.extPort.getStatus9();
      case 157:
         return this.extPort.getStatus10();
      case 158:
         return this.extPort.getStatus11();
      case 159:
         return 255;
      case 160:
         return this.cpuPort.inPort8();
      case 161:
         return this.cpuPort.inPort9();
      case 162:
         return this.cpuPort.inPort10();
      case 163:
         return this.cpuPort.inPort11();
      case 164:
         return this.cpuPort.inPort12();
      case 165:
         return this.cpuPort.inPort13();
      case 166:
         return this.cpuPort.inPort14();
      case 167:
         return this.cpuPort.inPort15();
      case 168:
         return this.extPort.getStatus12();
      case 169:
         return this.extPort.getStatus13();
      case 170:
         return 255;
      case 171:
         return 255;
      case 172:
         return this.extPort.getStatus14();
      case 173:
         return this.extPort.getStatus15();
      case 174:
         return 255;
      case 175:
         return 255;
      case 184:
         return 255;
      case 185:
         return 255;
      case 186:
         return 255;
      case 187:
         return 255;
      case 188:
         return 255;
      case 189:
         return 255;
      case 190:
         return 255;
      case 191:
         return 255;
      // Between 200 and 210 only 201, 203, 205 and 208-210 read the CPU port. Writes to 200-205
      // and 208-211 all reach out methods.
      case 200:
         return 255;
      case 201:
         return this.cpuPort.inPort16();
      case 202:
         return 255;
      case 203:
         return this.cpuPort.inPort17();
      case 204:
         return 255;
      case 205:
         return this.cpuPort.inPort18();
      case 206:
         return 255;
      case 207:
         return 255;
      case 208:
         return this.cpuPort.inPort19();
      case 209:
         return this.cpuPort.inPort20();
      case 210:
         return this.cpuPort.inPort21();
      case 211:
         return 255;
      case 212:
         return 255;
      case 213:
         return 255;
      case 214:
         return 255;
      case 215:
         return 255;
      case 216:
         return 255;
      case 217:
         return 255;
      case 218:
         return 255;
      case 219:
         return 255;
      case 220:
         return 255;
      case 221:
         return 255;
      case 222:
         return 255;
      case 223:
         return 255;
      case 226:
         // Port 226 reads the bankSelect field directly, while writes go through setBankControl.
         // What comes back depends on how that method fills the field.
         return memory.bankSelect;
      case 227:
         // Likewise a direct field read, while port 227 writes go through selectBank88.
         return memory.currentBank88;
      case 243:
         return 255;
      case 244:
         return 255;
      case 245:
         return 255;
      case 246:
         return 255;
      case 247:
         return 255;
      case 248:
         return 255;
      case 249:
         return 255;
      case 250:
         return 255;
      case 251:
         return 255;
      case 252:
         // Ports 252-254 reach the internal bus only while disableBits is zero. Any nonzero value
         // sends them through break to the final return of 0xFF.
         if (this.disableBits == 0) {
            return this.internalBus.readPortA();
         }
         break;
      case 253:
         if (this.disableBits == 0) {
            return this.internalBus.readPortB();
         }
         break;
      case 254:
         if (this.disableBits == 0) {
            return this.internalBus.readPortC();
         }
      }

      // This is the shared exit for every unmatched low byte. Case 254 has no break because it is
      // last, so a disabled 254 also ends here.
      return 255;
   }

   /**
    * Handles an OUT of value to the port. Unlike read, cycles are charged by addCycleIo, which
    * takes no port. Several ports fan one byte out to two or three devices. Unlisted low bytes hit
    * default and do nothing.
    */
   protected final void write(int port, int value) {
      this.memory.addCycleIo();
      switch(port & 255) {
      case 0:
         this.pcg.setPattern(value);
         break;
      case 1:
         this.pcg.setColumn(value);
         break;
      // One OUT to port 2 sends the same byte to the PCG control and to the PSG levels.
      case 2:
         this.pcg.setControl(value);
         this.psg.setLevels(value);
         break;
      case 3:
      // Ports 3-11 read as keyboard rows but ignore writes. Only ports 0-2 in that range accept
      // data.
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      default:
         break;
      // Port 12 writes the byte to PSG slots 0 and 3 together, while ports 13 and 14 reach only
      // slots 1 and 2. Slot 3 therefore has no port of its own. Reads of ports 12-15 return 0xFF.
      case 12:
         this.psg.writeValue(0, value);
         this.psg.writeValue(3, value);
         break;
      case 13:
         this.psg.writeValue(1, value);
         break;
      case 14:
         this.psg.writeValue(2, value);
         break;
      case 15:
         this.psg.setConfig(value);
         break;
      // All sixteen ports 16-31 set controller data, though reads of them return 0xFF.
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
         this.controlPort.setData(value);
         break;
      // Mirrors the read split: even ports set port C and odd ports apply a control byte, so 0x21
      // and 0x2F act the same.
      case 32:
      case 34:
      case 36:
      case 38:
      case 40:
      case 42:
      case 44:
      case 46:
         this.modeState.setPortC(value);
         break;
      case 33:
      case 35:
      case 37:
      case 39:
      case 41:
      case 43:
      case 45:
      case 47:
         this.modeState.applyControl(value);
         break;
      // Each of ports 48-63 fans one byte out to three places in this order: the inherited
      // applyMode, the video pixel format and the board sweep. Reads of these ports give 0xFF, so
      // the value cannot be read back through them.
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
      case 60:
      case 61:
      case 62:
      case 63:
         this.applyMode(value);
         this.video.setPixelFormat(value);
         this.board.setSweep(value);
         break;
      // Ports 64-79 also fan out, to the controller buttons, the video sync tick and the board's
      // inverted setting. Reading them instead returns the ORed status byte.
      case 64:
      case 65:
      case 66:
      case 67:
      case 68:
      case 69:
      case 70:
      case 71:
      case 72:
      case 73:
      case 74:
      case 75:
      case 76:
      case 77:
      case 78:
      case 79:
         this.controlPort.updateButtons(value);
         this.video.onSyncTick(value);
         this.board.setInverted(value);
         break;
      // Even ports 80-94 send video data and odd ports 81-95 send commands.
      case 80:
      case 82:
      case 84:
      case 86:
      case 88:
      case 90:
      case 92:
      case 94:
         this.video.writeData(value);
         break;
      case 81:
      case 83:
      case 85:
      case 87:
      case 89:
      case 91:
      case 93:
      case 95:
         this.video.writeCommand(value);
         break;
      // These ports read 0xFF and ignore writes.
      case 96:
      case 97:
      case 98:
      case 99:
      case 105:
      case 106:
      case 107:
      case 108:
      case 109:
      case 110:
      case 111:
      case 112:
      case 113:
      case 114:
      case 115:
      case 116:
      case 117:
      case 118:
      case 119:
      case 120:
      case 121:
      case 122:
      case 123:
      case 124:
      case 125:
      case 126:
      case 127:
      case 176:
      case 177:
      case 178:
      case 179:
      case 180:
      case 181:
      case 182:
      case 183:
      case 192:
      case 193:
      case 194:
      case 195:
      case 225:
      case 229:
      case 231:
      case 232:
      case 233:
      case 234:
      case 235:
      case 236:
      case 237:
      case 238:
      case 239:
      case 240:
      case 241:
      case 242:
         break;
      // Each of ports 100-104 sets one video register. See the read side for which getter answers
      // each port.
      case 100:
         this.video.setWindowStart(value);
         break;
      case 101:
         this.video.setWindowLengthLow(value);
         break;
      case 102:
         this.video.setCursorPosition(value);
         break;
      case 103:
         this.video.setWindowLengthHigh(value);
         break;
      case 104:
         this.video.setCursorBlink(value);
         break;
      // Port 128 ignores writes although reading it returns inPort0. Port 129 writes outPort0 but
      // reads 0xFF. The out numbering is therefore offset from the in numbering.
      case 128:
         break;
      case 129:
         this.cpuPort.outPort0(value);
         break;
      case 130:
         this.cpuPort.outPort1(value);
         break;
      case 131:
         this.cpuPort.outPort2(value);
         break;
      case 132:
         this.cpuPort.outPort3(value);
         break;
      case 133:
         this.cpuPort.outPort4(value);
         break;
      case 134:
         this.cpuPort.outPort5(value);
         break;
      case 135:
         this.cpuPort.outPort6(value);
         break;
      case 136:
         this.cpuPort.outPort7(value);
         break;
      case 137:
         this.cpuPort.outPort8(value);
         break;
      case 138:
         break;
      case 139:
         break;
      case 140:
         break;
      case 141:
         break;
      case 142:
         break;
      case 143:
         break;
      // Ports 144-159 write the expansion port in groups of four: two chips with registers 0-3, a
      // rhythm group, then 156-159.
      case 144:
         this.extPort.writeChip0Reg0(value);
         break;
      case 145:
         this.extPort.writeChip0Reg1(value);
         break;
      case 146:
         this.extPort.writeChip0Reg2(value);
         break;
      case 147:
         this.extPort.writeChip0Reg3(value);
         break;
      case 148:
         this.extPort.writeChip1Reg0(value);
         break;
      case 149:
         this.extPort.writeChip1Reg1(value);
         break;
      case 150:
         this.extPort.writeChip1Reg2(value);
         break;
      case 151:
         this.extPort.writeChip1Reg3(value);
         break;
      case 152:
         this.extPort.writeRhythmReg0(value);
         break;
      case 153:
         this.extPort.writeRhythmReg1(value);
         break;
      case 154:
         this.extPort.writeRhythmReg2(value);
         break;
      case 155:
         this.extPort.writeRhythmReg3(value);
         break;
      case 156:
         this.extPort.writeUnused0(value);
         break;
      case 157:
         this.extPort.writeCmuReg157(value);
         break;
      case 158:
         this.extPort.writeCmuReg158(value);
         break;
      case 159:
         this.extPort.writeCmuReg159(value);
         break;
      case 160:
         this.cpuPort.outPort9(value);
         break;
      case 161:
         this.cpuPort.outPort10(value);
         break;
      case 162:
         this.cpuPort.outPort11(value);
         break;
      case 163:
         this.cpuPort.outPort12(value);
         break;
      case 164:
         this.cpuPort.outPort13(value);
         break;
      case 165:
         this.cpuPort.outPort14(value);
         break;
      case 166:
         this.cpuPort.outPort15(value);
         break;
      case 167:
         this.cpuPort.outPort16(value);
         break;
      // Ports 168 and 169 send an address and then data. Nothing here enforces that order between
      // the two OUTs.
      case 168:
         this.extPort.writeAddress(value);
         break;
      case 169:
         this.extPort.writeData(value);
         break;
      case 170:
         this.extPort.writeControlFlag(value);
         break;
      case 171:
         break;
      case 172:
         this.extPort.writeSecondaryChip(value);
         break;
      case 173:
         this.extPort.disableOutput(value);
         break;
      // enableOutput takes no argument, so every byte written to 174 has the same effect.
      case 174:
         this.extPort.enableOutput();
         break;
      case 175:
         this.extPort.writePrimaryChip(value);
         break;
      case 184:
         break;
      case 185:
         break;
      case 186:
         break;
      case 187:
         break;
      case 188:
         break;
      case 189:
         break;
      case 190:
         break;
      case 191:
         break;
      case 196:
         this.cpuPort.outPort17(value);
         break;
      case 197:
         this.cpuPort.outPort18(value);
         break;
      case 198:
         this.cpuPort.outPort19(value);
         break;
      case 199:
         this.cpuPort.outPort20(value);
         break;
      case 200:
         this.cpuPort.outPort21(value);
         break;
      case 201:
         this.cpuPort.outPort22(value);
         break;
      case 202:
         this.cpuPort.outPort23(value);
         break;
      case 203:
         this.cpuPort.outPort24(value);
         break;
      case 204:
         this.cpuPort.outPort25(value);
         break;
      case 205:
         this.cpuPort.outPort26(value);
         break;
      case 206:
         break;
      case 207:
         break;
      case 208:
         this.cpuPort.outPort27(value);
         break;
      case 209:
         this.cpuPort.outPort28(value);
         break;
      case 210:
         this.cpuPort.outPort29(value);
         break;
      case 211:
         this.cpuPort.outPort30(value);
         break;
      case 212:
         break;
      case 213:
         break;
      case 214:
         break;
      case 215:
         break;
      case 216:
         break;
      case 217:
         break;
      case 218:
         break;
      case 219:
         break;
      case 220:
         break;
      case 221:
         break;
      case 222:
         break;
      case 223:
         break;
      // Any write to 224 resets the memory mapping, and the byte is ignored. Reads of 224 return
      // 0xFF.
      case 224:
         this.memory.resetMapping();
         break;
      case 226:
         this.memory.setBankControl(value);
         break;
      case 227:
         this.memory.selectBank88(value);
         break;
      // Hands the byte to the interrupt flag register as a bit index. Reads of 228 return 0xFF.
      case 228:
         this.interruptFlags.setBitIndex(value);
         break;
      // First hands the byte to the machine as run flags, then clears interrupt flags with a mask
      // built from bit 0.
      case 230:
         this.machine.setRunFlags(value);
         // The shift binds before the OR, so the mask is 251 | ((value & 1) << 2). Value 0x00
         // gives 0xFB, and value 0x01 gives 0xFB | 0x04 = 0xFF. Only bit 2 of the mask depends on
         // the data.
         this.interruptFlags.clear(251 | (value & 1) << 2);
         break;
      // Ports 252-255 reach the internal bus only while disableBits is zero, and otherwise the
      // write is dropped.
      case 252:
         if (this.disableBits == 0) {
            this.internalBus.writePortA(value);
         }
         break;
      case 253:
         if (this.disableBits == 0) {
            this.internalBus.writePortB(value);
         }
         break;
      case 254:
         if (this.disableBits == 0) {
            this.internalBus.writePortC(value);
         }
         break;
      // Port 255 accepts control writes, but it has no read case and reads 0xFF.
      case 255:
         if (this.disableBits == 0) {
            this.internalBus.handleControl(value);
         }
      }

   }
}
