/*
 * Routes I/O port reads and writes to the emulated devices: keyboard rows, system setup, banked
 * memory, the CRT filter, the OPNA board, the ROM loader and the devices stored by attachDevice.
 * Both read and write pass the full port number to memory for wait accounting. They then keep the
 * low 8 bits and dispatch through one switch, so the upper byte never selects a device. Ports
 * without a case read 255 and drop writes. Fields shared with CpuBase, such as configBits,
 * modeState and internalBus, are read and changed here. Ports served by cpuPort or extPort rely on
 * attachDevice having stored that kind of device.
 */
package hal8999.j80.bus;

import hal8999.core.ClockSource;
import hal8999.core.ToneGenerator;
import hal8999.drum.synth.InputDevice;
import hal8999.drum.synth.Ym2608Target;
import emu.j80.MachineConfig;
import app.setup.Config;
import app.setup.ControllerPort;
import app.setup.Machine;
import app.setup.RomLoader;
import app.setup.ShiftRegister;
import app.setup.SoundOutput;
import app.setup.SysSetup;
import app.setup.TimerChannel;
import hal.sound.boards.OpnaBoard;
import hal8999.j80.memory.BankedMemory3;
import hal8999.j80.raster.CrtAnalogFilter;

/**
 * The constructor sets every device reference declared below once, and this class never reassigns
 * them; cpuPort and extPort come from the superclass instead.
 */
public final class CpuBus extends CpuBase {
   private Config keyboard;
   /**
    * Receives writes to ports 17 to 22, 111 and 242, and answers reads of 17, 110 and 111; several
    * of its write handlers take no value at all.
    */
   private SysSetup setup;
   private RomLoader kanjiRom;
   /**
    * The same ShiftRegister is also passed to the OpnaBoard constructor, so the board and the
    * writes to ports 228 and 230 act on one object.
    */
   private ShiftRegister interrupts;
   private Machine machine;
   private ControllerPort controlPort;
   /**
    * Always the board's own chip, copied from board.opna in the constructor; ports 68 to 71 reach
    * it with no other device in between.
    */
   private Ym2608Target opna;
   /**
    * Besides serving the memory-related ports, it is charged wait cycles on every read and write
    * before the port number is masked.
    */
   private BankedMemory3 memory;
   private CrtAnalogFilter renderer;
   /**
    * Created in the constructor and returned by getTimer; port 50 writes its busMode and busNotify
    * fields directly.
    */
   private OpnaBoard board;

   /**
    * Returns the byte the CPU sees for an IN from port. The full value, upper byte included, goes
    * to addAccessCycles first, and only the low 8 bits then select the device. For example, port
    * 0x1244 masks to 0x44, which is 68, and returns opna.readStatus().
    */
   protected final int read(int port) {
      this.memory.addAccessCycles(port);
      port = port & 255;
      switch (port) {
         case 0:
            // Ports 0 to 14 each read the keyboard row with the same number.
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
         case 12:
            return this.keyboard.readRow(12);
         case 13:
            return this.keyboard.readRow(13);
         case 14:
            return this.keyboard.readRow(14);
         case 17:
            // Reads and writes of port 17 reach different setup methods: rotateCursor here,
            // updateMode on a write.
            return this.setup.rotateCursor();
         case 21:
            // Port 21 reads from memory, but a write to 21 commits the setup object instead.
            return this.memory.getIdleValue();
         case 32:
            // modeState is the PpiHost whose bus field applyMode points at either the timer
            // channel or the output sink; applyMode runs on each port 48 write.
            return this.modeState.readPortC();
         case 33:
            return this.modeState.getStatus();
         case 48:
            return this.machine.getStatusA();
         case 49:
            return this.machine.getStatusB();
         case 50:
            // busMode holds only bit 7 of the last port 50 write. After writing 0x80 this returns
            // 0x80 ORed with the memory mode register; after writing 0x00 it returns the register
            // alone.
            return this.board.busMode | this.memory.getModeRegister();
         case 64:
            // configBits is baseConfig 196 ORed with disableBits. Until setEnabled(true) is
            // called, as after construction or reset, disableBits is 8 and the first term is 204
            // (0xCC). Once enabled, it is 196 (0xC4).
            return this.configBits | this.controlPort.readStatus() | this.renderer.getLineState();
         case 65:
         case 66:
         case 67:
            // Ports 65 to 67 have no device and read as all ones.
            return 255;
         case 68:
            // Reads of 68 to 71 return status and data from the same chip that the writes on these
            // ports address.
            return this.opna.readStatus();
         case 69:
            return this.opna.readData();
         case 70:
            return this.opna.readStatusHigh();
         case 71:
            return this.opna.readDataHigh();
         case 72:
         case 73:
         case 74:
         case 75:
         case 76:
         case 77:
         case 78:
         case 79:
            return 255;
         case 80:
            return this.renderer.readLightPenLow();
         case 81:
            return this.renderer.readLightPenWord();
         case 92:
         case 93:
         case 94:
         case 95:
            // All four plane ports return the same planeMask; the port number only matters on
            // writes.
            return this.memory.planeMask;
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
         case 110:
            return this.setup.getPortState();
         case 111:
            return this.setup.getConfig();
         case 112:
            return this.memory.windowPage;
         case 113:
            return this.memory.bankPort;
         case 128:
            // Port 128 reads inPort0 while writes to 128 are dropped. Port 129 is the reverse: it
            // writes outPort0 but reads 255. Read and write numbering on cpuPort do not line up.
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
            // Sound board status reads skip 147, 151, 155 and 159, which read 255.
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
            // Ports 160 to 163 first fetch a value from the renderer. They pass it as the argument
            // of the board's inPortValue method, and its return becomes the result.
            return this.cpuPort.inPortValue0(this.renderer.readLightPenX());
         case 161:
            return this.cpuPort.inPortValue1(this.renderer.readLightPenY());
         case 162:
            return this.cpuPort.inPortValue2(this.renderer.readLightPenYLatched());
         case 163:
            // readOpenBus is called on the class, not on the renderer instance.
            return this.cpuPort.inPortValue3(CrtAnalogFilter.readOpenBus());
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
            // 226 and 227 read memory fields directly, without a method call, while writes to the
            // same ports go through setBankControl and selectBank88.
            return this.memory.bankSelect;
         case 227:
            return this.memory.currentBank88;
         case 232:
            // The ROM loader answers reads of 232, 233, 236 and 237; 234 and 235 have no read case
            // and read 255.
            return this.kanjiRom.readLow();
         case 233:
            return this.kanjiRom.readHigh();
         case 236:
            return this.kanjiRom.readRowLow();
         case 237:
            return this.kanjiRom.readRowHigh();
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
            // internalBus is the PpiChip created in CpuBase and registered there as channel 0 of
            // the sound output, so these ports read that same chip.
            return this.internalBus.readPortA();
         case 253:
            return this.internalBus.readPortB();
         case 254:
            return this.internalBus.readPortC();
         default:
            // Any port not listed, for example 15, 16 or 255, reads as 255.
            return 255;
      }
   }

   /**
    * The board serves as the timer; it is the OpnaBoard built in the constructor, so it is set
    * once construction ends.
    */
   public final ToneGenerator getTimer() {
      return this.board;
   }

   /**
    * Carries out an OUT of value to port. addIoWait sees the unmasked port, and then the low 8
    * bits choose the handler. Unlisted ports reach the empty default and the value is discarded.
    */
   protected final void write(int port, int value) {
      this.memory.addIoWait(port);
      port = port & 255;
      switch (port) {
         case 16:
            // Port 16 only takes writes; a read of 16 returns 255 from the default.
            this.controlPort.setData(value);
            return;
         case 17:
            this.setup.updateMode(value);
            return;
         case 18:
            // Ports 18, 19, 21 and 22 ignore the written value and only signal the setup object.
            this.setup.onPort12Write();
            return;
         case 19:
            this.setup.onPort13Write();
            return;
         case 20:
            this.setup.processByte(value);
            return;
         case 21:
            this.setup.commit();
            return;
         case 22:
            this.setup.onPort16Write();
            return;
         case 32:
            this.modeState.setPortC(value);
            return;
         case 33:
            this.modeState.applyControl(value);
            return;
         case 48:
            // One port 48 write reaches three consumers in this order: applyMode in CpuBase, then
            // the renderer's pixel format, then the board's sweep, each with the whole byte.
            this.applyMode(value);
            this.renderer.setPixelFormat(value);
            this.board.setSweep(value);
            return;
         case 49:
            this.memory.selectRamBank(value);
            this.renderer.setControlReg(value);
            return;
         case 50: {
            // bit 7 masks the sound interrupt; unmasking while the chip is signalling raises it at once
            boolean wasEnabled = board.busNotify;
            // wasEnabled is captured before this assignment so the test below can see the change.
            // busMode keeps only bit 7, and busNotify is true when that bit is clear. Writing 0x80
            // gives busMode 0x80 and busNotify false; writing 0x00 gives busMode 0 and busNotify
            // true.
            board.busNotify = (board.busMode = value & 0x80) == 0;
            // Only a change from masked to unmasked sets bit 4 of the dispatcher. Writing 0x00
            // again while already unmasked does nothing here, even if the chip still has an
            // interrupt pending.
            if (!wasEnabled && board.busNotify && board.opna.isIrqPending()) {
               board.dispatcher.setBit(4);
            }
            // The renderer and memory receive the full byte, not just bit 7.
            this.renderer.setControlBits(value);
            this.memory.setModeControl(value);
            return;
         }
         case 52:
            this.memory.setAluMasks(value);
            return;
         case 53:
            this.memory.setGvramControl(value);
            return;
         case 64:
            // Port 64 writes go to three devices, while reads of 64 combine configBits with the
            // controller status and the renderer's line state.
            this.controlPort.updateButtons(value);
            this.renderer.onSyncTick(value);
            this.board.setInverted(value);
            return;
         case 68:
            this.opna.writeAddress(value);
            return;
         case 69:
            this.opna.writeData(value);
            return;
         case 70:
            this.opna.writeAddressHigh(value);
            return;
         case 71:
            this.opna.writeDataHigh(value);
            return;
         case 80:
            this.renderer.writeData(value);
            return;
         case 81:
            this.renderer.writeCommand(value);
            return;
         case 82:
            this.renderer.setScrollReg(value);
            return;
         case 83:
            this.renderer.setBgMask(value);
            return;
         case 84:
            // Ports 84 to 91 select palette slots 0 to 7, the slot being the port minus 84; port
            // 87, for instance, writes slot 3.
            this.renderer.setPaletteIndex(0, value);
            return;
         case 85:
            this.renderer.setPaletteIndex(1, value);
            return;
         case 86:
            this.renderer.setPaletteIndex(2, value);
            return;
         case 87:
            this.renderer.setPaletteIndex(3, value);
            return;
         case 88:
            this.renderer.setPaletteIndex(4, value);
            return;
         case 89:
            this.renderer.setPaletteIndex(5, value);
            return;
         case 90:
            this.renderer.setPaletteIndex(6, value);
            return;
         case 91:
            this.renderer.setPaletteIndex(7, value);
            return;
         case 92:
         case 93:
         case 94:
            // port & 3 turns 92, 93 and 94 into planes 0, 1 and 2; 93 is binary 1011101 and gives
            // 1. The written value is ignored and only the port number matters.
            this.memory.setPlane(port & 3);
            this.renderer.setBlanked(port & 3);
            return;
         case 95:
            // Port 95 would give 3 under the same mask, but it is handled apart: it disables plane
            // selection and clears blanking.
            this.memory.disablePlane();
            this.renderer.clearBlanked();
            return;
         case 100:
            // Ports 100 to 104 write renderer window and cursor settings. Reads of the same ports
            // return different renderer values, such as the row address low byte on 100.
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
         case 110:
            this.memory.setGvramBank(value);
            return;
         case 111:
            this.setup.setConfigNibble(value);
            return;
         case 112:
            this.memory.setWindowPage(value);
            return;
         case 113:
            this.memory.setBankPort(value);
            return;
         case 120:
            // Port 120 ignores the written value.
            this.memory.incrementWindowPage();
            return;
         case 128:
            return;
         case 129:
            // cpuPort output methods are numbered by order, not by port. 129 to 137 map to
            // outPort0 to outPort8, 160 to 167 to outPort9 to outPort16, 196 to 205 to outPort17
            // to outPort26, and 208 to 211 to outPort27 to outPort30.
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
            // Sound board writes group in fours: 144 to 147 go to chip 0 registers 0 to 3, 148 to
            // 151 to chip 1, 152 to 155 to the rhythm registers, and 156 to 159 to the remaining
            // handlers.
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
            // Reads of 168 and 169 return getStatus12 and getStatus13 rather than the values
            // written here.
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
            // Port 174 takes no value, so any write enables output, while 173 passes the byte to
            // disableOutput.
            this.extPort.enableOutput();
            return;
         case 175:
            this.extPort.writePrimaryChip(value);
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
         case 226:
            this.memory.setBankControl(value);
            return;
         case 227:
            this.memory.selectBank88(value);
            return;
         case 228:
            // Port 228 sets the bit index on the ShiftRegister that the board also holds.
            this.interrupts.setBitIndex(value);
            return;
         case 230:
            // One port 230 write reaches four consumers in this order. setAccess uses bit 2 to
            // enable both the timer channel and the output sink. The mask passed to clear keeps
            // bits 3 to 7 set: value 0x01 gives 0xFC, value 0x04 gives 0xF9, and 0x07 gives 0xFF.
            this.machine.setRunFlags(value);
            this.renderer.setIrqEnable(value);
            this.setAccess(value);
            // bits 0 and 2 trade places, bits 3..7 stay set
            this.interrupts.clear(0xf8 | (value & 1) << 2 | value & 2 | (value & 4) >>> 2);
            return;
         case 232:
            this.kanjiRom.setAddressLow(value);
            return;
         case 233:
            this.kanjiRom.setAddressHigh(value);
            return;
         case 234:
            // 234 and 235 ignore the value and only set the ROM loader latch, true and false
            // respectively.
            this.kanjiRom.latch(true);
            return;
         case 235:
            this.kanjiRom.latch(false);
            return;
         case 236:
            this.kanjiRom.setAddressHighLow(value);
            return;
         case 237:
            this.kanjiRom.setAddressHighHigh(value);
            return;
         case 240:
            // Ports 240 and 241 go to memory and 242 to setup; none of the three has a read case,
            // so they read 255.
            this.memory.setBankOffset(value);
            return;
         case 241:
            this.memory.setExtRomEnable(value);
            return;
         case 242:
            this.setup.swapBanks(value);
            return;
         case 252:
            // Ports 252 to 255 drive internalBus, the PpiChip registered as sound channel 0 in
            // CpuBase; 255 only takes control writes and reads back 255.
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
      }
   }

   /**
    * Passes 196 as baseConfig. Because the superclass constructor ends with setEnabled(false),
    * port 64 reads start from 204. The superclass runs before any field here is assigned, and it
    * touches no field declared in this class.
    */
   public CpuBus(MachineConfig config, Machine machine, ShiftRegister shiftRegister, BankedMemory3 bankedMemory, CrtAnalogFilter crtFilter, Config keyboard, ControllerPort controllerPort, TimerChannel timerChannel, ClockSource clockSource, InputDevice inputDevice, RomLoader romLoader, SysSetup sysSetup, SoundOutput soundOutput) {
      super(timerChannel, clockSource, soundOutput, 196);
      this.machine = machine;
      this.interrupts = shiftRegister;
      this.memory = bankedMemory;
      this.renderer = crtFilter;
      this.keyboard = keyboard;
      this.controlPort = controllerPort;
      this.kanjiRom = romLoader;
      this.setup = sysSetup;
      // opna is the board's own OPNA. Ports 68 to 71 and the interrupt logic on port 50
      // therefore act on one chip.
      this.board = new OpnaBoard(config, shiftRegister, this, controllerPort, this.modeState, inputDevice);
      // Must follow the board's construction, since board.opna is read here.
      this.opna = this.board.opna;
   }
}
