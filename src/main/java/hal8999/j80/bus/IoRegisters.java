/*
 * Routes the 8-bit I/O port space to the machine's devices. Each read or write masks the port to
 * its low 8 bits and records a cycle on the banked memory (addCycle for reads, addCycleIo for
 * writes) before switching to that port's handler. Keyboard rows, the sound board and its timer
 * unit, the renderer, the memory's bank and plane-ALU registers, the kanji ROM, the interrupt
 * flags and the inherited cpuPort, extPort and internalBus objects each own a range of ports.
 * Ports with no handler read as 255 and ignore writes. Ports 51, 52, 53, 92 to 94 and 113 decode
 * bits here and assign BankedMemory2 and OpnBoard fields directly, so those objects share state
 * with this class.
 */
package hal8999.j80.bus;

import hal8999.core.ClockSource;
import hal8999.core.ToneGenerator;
import hal8999.drum.synth.TimerUnit;
import emu.j80.MachineConfig;
import app.setup.Machine;
import app.setup.ShiftRegister;
import app.setup.Config;
import app.setup.ControllerPort;
import app.setup.TimerChannel;
import app.setup.SoundOutput;
import app.setup.RomLoader;
import hal8999.j80.memory.BankedMemory2;
import hal8999.j80.raster.ScreenRenderer2;
import hal.sound.boards.OpnBoard;

/**
 * Dispatches I/O port reads and writes to the attached devices.
 */
public final class IoRegisters extends CpuBase {
   /**
    * Receives the run flags written to port 230 and supplies the value read from port 48.
    */
   private Machine machine;
   /**
    * Shared with the OpnBoard built in the constructor; writes to ports 228 and 230 also update it
    * from here.
    */
   private ShiftRegister interruptFlags;
   /**
    * Besides method calls, several handlers read and assign its public fields directly (outState,
    * bankMode, rom, the ALU masks, subMode, planeMask), so these fields must keep the meanings
    * BankedMemory2 gives them.
    */
   private BankedMemory2 memory;
   private ScreenRenderer2 renderer;
   /**
    * Built by the constructor rather than passed in; writes to port 51 also edit its busMode and
    * busNotify fields directly.
    */
   private OpnBoard board;
   /**
    * Holds board.opn so that ports 68 and 69 reach the timer unit without going through the board.
    */
   private TimerUnit opn;
   /**
    * Used only through readRow, with the row number equal to the port for ports 0 to 11.
    */
   private Config keyboard;
   private ControllerPort controlPort;
   /**
    * Serves ports 232 to 236: the two address halves, latch on and off, high-byte mode, and the
    * two data reads.
    */
   private RomLoader kanjiRom;

   /**
    * The config is used only to build the board; timerChannel, clockSource and soundOutput go to
    * the superclass.
    */
   public IoRegisters(MachineConfig config, Machine machine, ShiftRegister interruptFlags, BankedMemory2 memory, ScreenRenderer2 renderer, Config keyboard, ControllerPort controlPort, TimerChannel timerChannel, ClockSource clockSource, RomLoader kanjiRom, SoundOutput soundOutput) {
      super(timerChannel, clockSource, soundOutput, 198);
      this.machine = machine;
      this.interruptFlags = interruptFlags;
      this.memory = memory;
      this.renderer = renderer;
      this.keyboard = keyboard;
      this.controlPort = controlPort;
      this.kanjiRom = kanjiRom;
      // The board receives this dispatcher, the shared interrupt flags and control port, and the
      // superclass's modeState. The next line reads board.opn, so this assignment has to come
      // first.
      this.board = new OpnBoard(config, interruptFlags, this, controlPort, this.modeState);
      this.opn = this.board.opn;
   }

   /**
    * This returns the board built in the constructor.
    */
   public final ToneGenerator getTimer() {
      return this.board;
   }

   /**
    * Every read records a cycle, even one that returns 255. Only the low 8 bits of port select the
    * case, so ports 0x1244 and 0x44 both return the OPN status.
    */
   protected final int read(int port) {
      this.memory.addCycle();
      switch(port & 255) {
      // Ports 0 to 11 return keyboard rows 0 to 11.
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
      // Ports 12 to 31 have nothing to read and return 255, the same value as the default branch.
      case 12:
         return 255;
      case 13:
         return 255;
      case 14:
         return 255;
      case 15:
         return 255;
      case 16:
         return 255;
      case 17:
         return 255;
      case 18:
         return 255;
      case 19:
         return 255;
      case 20:
         return 255;
      case 21:
         return 255;
      case 22:
         return 255;
      case 23:
         return 255;
      case 24:
         return 255;
      case 25:
         return 255;
      case 26:
         return 255;
      case 27:
         return 255;
      case 28:
         return 255;
      case 29:
         return 255;
      case 30:
         return 255;
      case 31:
         return 255;
      // Ports 32 and 33 read through the inherited modeState, which writes to the same ports also
      // update.
      case 32:
         return this.modeState.readPortC();
      case 33:
         return this.modeState.getStatus();
      case 48:
         return this.machine.getStatusA();
      // busMode holds at most bit 1, and outState never holds bit 1 because write 51 masks it with
      // 253. The OR therefore gives back the byte last written to port 51 if nothing else changed
      // these fields. For example, writing 0xC7 stores outState 0xC5 and busMode 2, which read
      // back as 0xC7.
      case 51:
         return this.board.busMode | this.memory.outState;
      // A bit reads as 1 if any of configBits, the control port status or the renderer line state
      // sets it.
      case 64:
         return this.configBits | this.controlPort.readStatus() | this.renderer.getLineState();
      case 65:
         return 255;
      case 66:
         return 255;
      case 67:
         return 255;
      // Reads of 68 and 69 use the same cached opn unit that writes to 68 and 69 address.
      case 68:
         return this.opn.readStatus();
      case 69:
         return this.opn.readData();
      case 70:
         return 255;
      case 71:
         return 255;
      case 72:
         return 255;
      case 73:
         return 255;
      case 74:
         return 255;
      case 75:
         return 255;
      case 76:
         return 255;
      case 77:
         return 255;
      case 78:
         return 255;
      case 79:
         return 255;
      case 80:
         return this.renderer.readLightPenLow();
      case 81:
         return this.renderer.readLightPenWord();
      case 82:
         return 255;
      case 83:
         return 255;
      case 84:
         return 255;
      case 85:
         return 255;
      case 86:
         return 255;
      case 87:
         return 255;
      case 88:
         return 255;
      case 89:
         return 255;
      case 90:
         return 255;
      case 91:
         return 255;
      // Returns planeMask as last set by a write to ports 92 to 94; plane 1, for example, gives
      // 250.
      case 92:
         return this.memory.planeMask;
      case 93:
         return 255;
      case 94:
         return 255;
      case 95:
         return 255;
      case 96:
         return 255;
      case 97:
         return 255;
      case 98:
         return 255;
      case 99:
         return 255;
      case 100:
         return this.renderer.getRowAddressLow();
      case 101:
         return this.renderer.getRemainingLow();
      case 102:
         return this.renderer.getWindowStartByte();
      case 103:
         return this.renderer.getWindowLengthByte();
      case 104:
         return this.renderer.getStatusByte();
      case 105:
         return 255;
      case 106:
         return 255;
      case 107:
         return 255;
      case 108:
         return 255;
      case 109:
         return 255;
      case 110:
         return 255;
      case 111:
         return 255;
      case 112:
         return 255;
      // When subMode was last set by port 113, bit 0 echoes the bit written there. An even byte
      // gives subMode 3 and reads 254, while an odd byte gives subMode 2 and reads 255. Bits 1 to
      // 7 always read as 1.
      case 113:
         return this.memory.subMode == 3?254:255;
      case 114:
         return 255;
      case 115:
         return 255;
      case 116:
         return 255;
      case 117:
         return 255;
      case 118:
         return 255;
      case 119:
         return 255;
      case 120:
         return 255;
      case 121:
         return 255;
      case 122:
         return 255;
      case 123:
         return 255;
      case 124:
         return 255;
      case 125:
         return 255;
      case 126:
         return 255;
      case 127:
         return 255;
      // Ports 128 to 211 mostly go to cpuPort or extPort. The method numbering differs between
      // read and write, so reading 137 calls inPort7 while writing 137 calls outPort8.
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
      case 176:
         return 255;
      case 177:
         return 255;
      case 178:
         return 255;
      case 179:
         return 255;
      case 180:
         return 255;
      case 181:
         return 255;
      case 182:
         return 255;
      case 183:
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
      case 192:
         return 255;
      case 193:
         return 255;
      case 194:
         return 255;
      case 195:
         return 255;
      case 196:
         return 255;
      case 197:
         return 255;
      case 198:
         return 255;
      case 199:
         return 255;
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
      case 224:
         return 255;
      case 225:
         return 255;
      // Reads take memory fields directly, while writes to 226 and 227 go through setBankControl
      // and selectBank88.
      case 226:
         return this.memory.bankSelect;
      case 227:
         return this.memory.currentBank88;
      case 228:
         return 255;
      case 229:
         return 255;
      case 230:
         return 255;
      case 231:
         return 255;
      // Port 232 returns readLow and port 233 returns readHigh; writes to these same ports set the
      // address halves.
      case 232:
         return this.kanjiRom.readLow();
      case 233:
         return this.kanjiRom.readHigh();
      case 234:
         return 255;
      case 235:
         return 255;
      case 236:
         return 255;
      case 237:
         return 255;
      case 238:
         return 255;
      case 239:
         return 255;
      case 240:
         return 255;
      case 241:
         return 255;
      case 242:
         return 255;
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
      // Ports 252 to 254 read internalBus ports A, B and C; port 255 has no read handler.
      case 252:
         return this.internalBus.readPortA();
      case 253:
         return this.internalBus.readPortB();
      case 254:
         return this.internalBus.readPortC();
      case 255:
         return 255;
      default:
         return 255;
      }
   }

   /**
    * Every write records an I/O cycle before dispatch, including writes that are then ignored.
    * Ports with no case, such as 96, 97 and 109 to 112, fall through to the default and are
    * ignored too.
    */
   protected final void write(int port, int value) {
      this.memory.addCycleIo();
      switch(port & 255) {
      case 0:
         return;
      case 1:
         return;
      case 2:
         return;
      case 3:
         return;
      case 4:
         return;
      case 5:
         return;
      case 6:
         return;
      case 7:
         return;
      case 8:
         return;
      case 9:
         return;
      case 10:
         return;
      case 11:
         return;
      case 12:
         return;
      case 13:
         return;
      case 14:
         return;
      case 15:
         return;
      // Port 16 is the only port below 32 with a write handler; the control port takes the byte as
      // data.
      case 16:
         this.controlPort.setData(value);
         return;
      case 17:
         return;
      case 18:
         return;
      case 19:
         return;
      case 20:
         return;
      case 21:
         return;
      case 22:
         return;
      case 23:
         return;
      case 24:
         return;
      case 25:
         return;
      case 26:
         return;
      case 27:
         return;
      case 28:
         return;
      case 29:
         return;
      case 30:
         return;
      case 31:
         return;
      case 32:
         this.modeState.setPortC(value);
         return;
      case 33:
         this.modeState.applyControl(value);
         return;
      // One write reaches three targets in this order: this object, the renderer, then the
      // board.
      case 48:
         this.applyMode(value);
         this.renderer.setPixelFormat(value);
         this.board.setSweep(value);
         return;
      // The same byte selects the memory bank and is also forwarded to the renderer.
      case 49:
         this.memory.selectBank(value);
         this.renderer.setControl(value);
         return;
      case 50:
         return;
      // Bit 1 is split off into board.busMode, bit 6 sets aluMode and bit 7 sets bankMode. All
      // bits except bit 1 are kept in outState.
      case 51:
         memory.outState = value & 253;
         memory.aluMode = (value & 64) == 64;
         // bankMode is 0 or 2, because bit 7 is shifted right by 6; 0x80 gives 2. rom is repointed
         // only when the mode changes: to bankRam[bankIndex2] for mode 0 or to bankRam[subMode]
         // for mode 2.
         int newBankMode = (value & 128) >>> 6;
         if(newBankMode != memory.bankMode) {
            memory.bankMode = newBankMode;
            if(memory.bankMode == 0) {
               memory.rom = memory.bankRam[memory.bankIndex2];
            } else {
               memory.rom = memory.bankRam[memory.subMode];
            }
         }

         this.renderer.writeLcdControl(value);
         // The old flag is captured before busMode changes so that the check below sees the
         // transition. Notification turns on when bit 1 is written as 0.
         boolean wasNotifying = board.busNotify;
         board.busMode = value & 2;
         board.busNotify = board.busMode == 0;
         // raise interrupt 4 when notification turns on while the chip has one pending
         if(!wasNotifying && board.busNotify && board.opn.isIrqPending()) {
            board.dispatcher.setBit(4);
         }
         return;
      case 52:
         // Each plane owns two bits of the byte: plane 0 has bits 0 and 4 (17), plane 1 bits 1 and
         // 5 (34), plane 2 bits 2 and 6 (68). The four settings of a pair pick which single mask
         // gets that plane's byte lane (0xFF, 0xFF00 or 0xFF0000). The four masks therefore never
         // overlap and together cover 24 bits.
         int plane2Bits = value & 68;
         int plane1Bits = value & 34;
         int plane0Bits = value & 17;
         memory.aluAndMask = (plane2Bits == 0?16711680:0) | (plane1Bits == 0?'\uff00':0) | (plane0Bits == 0?255:0);
         memory.mask1 = (plane2Bits == 4?16711680:0) | (plane1Bits == 2?'\uff00':0) | (plane0Bits == 1?255:0);
         memory.mask2 = (plane2Bits == 64?16711680:0) | (plane1Bits == 32?'\uff00':0) | (plane0Bits == 16?255:0);
         memory.aluKeepMask = (plane2Bits == 68?16711680:0) | (plane1Bits == 34?'\uff00':0) | (plane0Bits == 17?255:0);
         return;
      case 53:
         // Bit 7 enables the ALU, and bits 4 and 5 keep their position as aluOp (0, 16, 32 or 48).
         // In aluXorMask a plane's lane is set when its bit is clear. For example, 0x85 sets bits
         // 0 and 2, leaving only 0x00FF00.
         memory.aluEnabled = (value & 128) == 128;
         memory.aluOp = value & 48;
         memory.aluXorMask = ((value & 4) == 0?16711680:0) | ((value & 2) == 0?'\uff00':0) | ((value & 1) == 0?255:0);
         return;
      case 54:
         return;
      case 55:
         return;
      case 56:
         return;
      case 57:
         return;
      case 58:
         return;
      case 59:
         return;
      case 60:
         return;
      case 61:
         return;
      case 62:
         return;
      case 63:
         return;
      case 64:
         // The same byte goes to the control port's button state and to the board's inversion
         // setting.
         this.controlPort.updateButtons(value);
         this.board.setInverted(value);
         return;
      case 65:
         return;
      case 66:
         return;
      case 67:
         return;
      case 68:
         // The OPN address and data registers sit on the consecutive ports 68 and 69.
         this.opn.writeAddress(value);
         return;
      case 69:
         this.opn.writeData(value);
         return;
      case 70:
         return;
      case 71:
         return;
      case 72:
         return;
      case 73:
         return;
      case 74:
         return;
      case 75:
         return;
      case 76:
         return;
      case 77:
         return;
      case 78:
         return;
      case 79:
         return;
      case 80:
         this.renderer.writeData(value);
         return;
      case 81:
         this.renderer.writeCommand(value);
         return;
      case 82:
         return;
      case 83:
         this.renderer.writeWindowControl(value);
         return;
      case 84:
         // Ports 84 to 91 set palette entries 0 to 7, each index being the port minus 84.
         this.renderer.setPaletteEntry(0, value);
         return;
      case 85:
         this.renderer.setPaletteEntry(1, value);
         return;
      case 86:
         this.renderer.setPaletteEntry(2, value);
         return;
      case 87:
         this.renderer.setPaletteEntry(3, value);
         return;
      case 88:
         this.renderer.setPaletteEntry(4, value);
         return;
      case 89:
         this.renderer.setPaletteEntry(5, value);
         return;
      case 90:
         this.renderer.setPaletteEntry(6, value);
         return;
      case 91:
         this.renderer.setPaletteEntry(7, value);
         return;
      case 92:
      case 93:
      case 94:
         // the low two bits of the port number select the plane
         // Ports 92, 93 and 94 give plane 0, 1 and 2.
         int plane = port & 3;
         // shiftBits is 0, 8 or 16, and shiftMask clears that plane's byte lane; plane 1 gives
         // shiftBits 8 and shiftMask 0xFFFF00FF. planeMask sets bits 3 to 7 plus the plane's own
         // bit, and port 92 reads it back.
         memory.shiftBits = plane << 3;
         memory.shiftMask = ~(255 << memory.shiftBits);
         memory.planeMask = 248 | 1 << plane;
         memory.graphicMapped = true;
         this.renderer.enableInvert();
         return;
      case 95:
         // Port 95 reverses the graphic mapping and inversion that ports 92 to 94 switch on, and
         // it ignores value.
         this.memory.disableGraphic();
         this.renderer.disableInvert();
         return;
      case 98:
         return;
      case 99:
         return;
      case 100:
         this.renderer.setWindowStart(value);
         return;
      case 101:
         this.renderer.setWindowLengthLow(value);
         return;
      case 102:
         this.renderer.setCursorPosition(value);
         return;
      case 103:
         this.renderer.setWindowLengthHigh(value);
         return;
      case 104:
         this.renderer.setCursorBlink(value);
         return;
      case 105:
         return;
      case 106:
         return;
      case 107:
         return;
      case 108:
         return;
      case 113:
         // Bit 0 selects subMode 3 when clear or 2 when set. rom follows at once only in bank mode
         // 2; otherwise the new subMode takes effect when port 51 next switches to mode 2.
         memory.subMode = 3 - (value & 1);
         if(memory.bankMode == 2) {
            memory.rom = memory.bankRam[memory.subMode];
         }

         return;
      case 114:
         return;
      case 115:
         return;
      case 116:
         return;
      case 117:
         return;
      case 118:
         return;
      case 119:
         return;
      case 120:
         return;
      case 121:
         return;
      case 122:
         return;
      case 123:
         return;
      case 124:
         return;
      case 125:
         return;
      case 126:
         return;
      case 127:
         return;
      case 128:
         return;
      case 129:
         // Port 128 ignores writes, while ports 129 to 137 feed outPort0 to outPort8.
         this.cpuPort.outPort0(value);
         return;
      case 130:
         this.cpuPort.outPort1(value);
         return;
      case 131:
         this.cpuPort.outPort2(value);
         return;
      case 132:
         this.cpuPort.outPort3(value);
         return;
      case 133:
         this.cpuPort.outPort4(value);
         return;
      case 134:
         this.cpuPort.outPort5(value);
         return;
      case 135:
         this.cpuPort.outPort6(value);
         return;
      case 136:
         this.cpuPort.outPort7(value);
         return;
      case 137:
         this.cpuPort.outPort8(value);
         return;
      case 138:
         return;
      case 139:
         return;
      case 140:
         return;
      case 141:
         return;
      case 142:
         return;
      case 143:
         return;
      case 144:
         // Ports 144 to 159 form four groups of four: chip 0, chip 1, the rhythm registers, then
         // 156 to 159.
         this.extPort.writeChip0Reg0(value);
         return;
      case 145:
         this.extPort.writeChip0Reg1(value);
         return;
      case 146:
         this.extPort.writeChip0Reg2(value);
         return;
      case 147:
         this.extPort.writeChip0Reg3(value);
         return;
      case 148:
         this.extPort.writeChip1Reg0(value);
         return;
      case 149:
         this.extPort.writeChip1Reg1(value);
         return;
      case 150:
         this.extPort.writeChip1Reg2(value);
         return;
      case 151:
         this.extPort.writeChip1Reg3(value);
         return;
      case 152:
         this.extPort.writeRhythmReg0(value);
         return;
      case 153:
         this.extPort.writeRhythmReg1(value);
         return;
      case 154:
         this.extPort.writeRhythmReg2(value);
         return;
      case 155:
         this.extPort.writeRhythmReg3(value);
         return;
      case 156:
         this.extPort.writeUnused0(value);
         return;
      case 157:
         this.extPort.writeCmuReg157(value);
         return;
      case 158:
         this.extPort.writeCmuReg158(value);
         return;
      case 159:
         this.extPort.writeCmuReg159(value);
         return;
      case 160:
         this.cpuPort.outPort9(value);
         return;
      case 161:
         this.cpuPort.outPort10(value);
         return;
      case 162:
         this.cpuPort.outPort11(value);
         return;
      case 163:
         this.cpuPort.outPort12(value);
         return;
      case 164:
         this.cpuPort.outPort13(value);
         return;
      case 165:
         this.cpuPort.outPort14(value);
         return;
      case 166:
         this.cpuPort.outPort15(value);
         return;
      case 167:
         this.cpuPort.outPort16(value);
         return;
      case 168:
         // Ports 168 and 169 are an address and data pair on extPort. Ports 170 to 175, except
         // 171, set control, chip selection and output enable; port 174 ignores value.
         this.extPort.writeAddress(value);
         return;
      case 169:
         this.extPort.writeData(value);
         return;
      case 170:
         this.extPort.writeControlFlag(value);
         return;
      case 171:
         return;
      case 172:
         this.extPort.writeSecondaryChip(value);
         return;
      case 173:
         this.extPort.disableOutput(value);
         return;
      case 174:
         this.extPort.enableOutput();
         return;
      case 175:
         this.extPort.writePrimaryChip(value);
         return;
      case 176:
         return;
      case 177:
         return;
      case 178:
         return;
      case 179:
         return;
      case 180:
         return;
      case 181:
         return;
      case 182:
         return;
      case 183:
         return;
      case 184:
         return;
      case 185:
         return;
      case 186:
         return;
      case 187:
         return;
      case 188:
         return;
      case 189:
         return;
      case 190:
         return;
      case 191:
         return;
      case 192:
         return;
      case 193:
         return;
      case 194:
         return;
      case 195:
         return;
      case 196:
         this.cpuPort.outPort17(value);
         return;
      case 197:
         this.cpuPort.outPort18(value);
         return;
      case 198:
         this.cpuPort.outPort19(value);
         return;
      case 199:
         this.cpuPort.outPort20(value);
         return;
      case 200:
         this.cpuPort.outPort21(value);
         return;
      case 201:
         this.cpuPort.outPort22(value);
         return;
      case 202:
         this.cpuPort.outPort23(value);
         return;
      case 203:
         this.cpuPort.outPort24(value);
         return;
      case 204:
         this.cpuPort.outPort25(value);
         return;
      case 205:
         this.cpuPort.outPort26(value);
         return;
      case 206:
         return;
      case 207:
         return;
      case 208:
         this.cpuPort.outPort27(value);
         return;
      case 209:
         this.cpuPort.outPort28(value);
         return;
      case 210:
         this.cpuPort.outPort29(value);
         return;
      case 211:
         this.cpuPort.outPort30(value);
         return;
      case 212:
         return;
      case 213:
         return;
      case 214:
         return;
      case 215:
         return;
      case 216:
         return;
      case 217:
         return;
      case 218:
         return;
      case 219:
         return;
      case 220:
         return;
      case 221:
         return;
      case 222:
         return;
      case 223:
         return;
      case 224:
         return;
      case 225:
         return;
      case 226:
         this.memory.setBankControl(value);
         return;
      case 227:
         this.memory.selectBank88(value);
         return;
      case 228:
         // The byte is handed to setBitIndex unchanged; ShiftRegister decides how it maps to a
         // bit.
         this.interruptFlags.setBitIndex(value);
         return;
      case 229:
         return;
      case 230:
         // The same byte also goes to the renderer and setAccess before the interrupt flags
         // are cleared. Keep this order if any of them depends on the others.
         this.machine.setRunFlags(value);
         this.renderer.setIrqMask(value);
         this.setAccess(value);
         // The clear argument always has bits 3 to 7 set. Bits 0 and 2 of value swap places and
         // bit 1 stays, so value 1 gives 252 and value 5 gives 253.
         this.interruptFlags.clear(248 | (value & 1) << 2 | value & 2 | (value & 4) >>> 2);
         return;
      case 231:
         return;
      case 232:
         // Writes to 232 and 233 set the ROM address halves; 234 and 235 turn the latch on and off
         // without using value.
         this.kanjiRom.setAddressLow(value);
         return;
      case 233:
         this.kanjiRom.setAddressHigh(value);
         return;
      case 234:
         this.kanjiRom.latch(true);
         return;
      case 235:
         this.kanjiRom.latch(false);
         return;
      case 236:
         this.kanjiRom.setHighByteMode(value);
         return;
      case 237:
         return;
      case 238:
         return;
      case 239:
         return;
      case 240:
         return;
      case 241:
         return;
      case 242:
         return;
      case 243:
         return;
      case 244:
         return;
      case 245:
         return;
      case 246:
         return;
      case 247:
         return;
      case 248:
         return;
      case 249:
         return;
      case 250:
         return;
      case 251:
         return;
      case 252:
         // Ports 252 to 254 write internalBus ports A, B and C; port 255 goes to its control
         // handler, which has no read counterpart.
         this.internalBus.writePortA(value);
         return;
      case 253:
         this.internalBus.writePortB(value);
         return;
      case 254:
         this.internalBus.writePortC(value);
         return;
      case 255:
         this.internalBus.handleControl(value);
         return;
      default:
         return;
      }
   }

}
