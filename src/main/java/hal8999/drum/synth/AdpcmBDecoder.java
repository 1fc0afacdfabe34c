/*
 * Emulates a sample-RAM ADPCM channel. Register writes go through setMode, setControl and the
 * latch setters, which pick a mode number and turn latch bits into indexes into a 262144-entry
 * RAM. writeData and readData move bytes through the cursor, and nextSample (called from
 * readOutputLeft) decodes 4-bit codes into 16-bit values with linear interpolation between them.
 * The mode field decides which branch each of these methods takes, and status bits raised through
 * raiseStatus are filtered by maskBits and reported by readStatus. readOutputRight reuses the
 * value from the last readOutputLeft call, so left must be read first for each sample.
 */
package hal8999.drum.synth;

import font.truetype.Format;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

final class AdpcmBDecoder {
   /**
    * Signed multipliers indexed by a 4-bit code. Bit 3 gives the sign and the low three bits pick
    * an odd magnitude from 1 to 15, which decodeDelta scales by delta/8.
    */
   private static final int[] deltaSteps;
   /**
    * Factors in 64ths that decodeDelta applies to the step size. Codes whose low three bits are 0
    * to 3 shrink it by 57/64, and larger codes grow it by up to 153/64.
    */
   private static final int[] deltaScales;
   private int mode, clockSetting, rateSetting;
   /**
    * start, endAddress and limit are RAM indexes rebuilt from the matching latches whenever a
    * latch or the addressing granularity changes; the latches keep the raw register bits.
    */
   private int start, endAddress, limit, level, startLatch, endLatch, limitLatch, statusBits, maskBits;
   private int tickCountA, tickCountB, counter;
   private int[] ram;
   /**
    * phase is -1 before the first byte of a playback run, 1 when the next step must fetch and
    * decode a new byte, and 0 when the byte's second decoded value is still pending.
    */
   private int cursor, phase, delta, sample, dataLatch;
   private int fracAccum, fracStep;
   /**
    * stepClock is added to accumulator on each output sample, and every full 2^24 reached means
    * one ADPCM step is due; ticks plays the same role for decayStep in mode 9.
    */
   private int accumulator, stepClock, stepDivisor, rateBase, decayStep, ticks, shift;
   private boolean fineAddressing, loopEnabled, pendingFlag;
   /**
    * In modes 5 and 7 the two entries hold the values decoded from the current byte; in mode 3
    * they form a two-byte read pipeline.
    */
   private int[] history;
   private int tick, clockBase;
   private int leftMask, rightMask;
   private int lastOutput;

   static {
      deltaSteps = new int[]{1, 3, 5, 7, 9, 11, 13, 15, -1, -3, -5, -7, -9, -11, -13, -15};
      deltaScales = new int[]{57, 57, 57, 57, 77, 102, 128, 153, 57, 57, 57, 57, 77, 102, 128, 153};
   }

   AdpcmBDecoder(int clock, int divisor, int volume) {
      this.history = new int[2];
      // Worked example: clock 7200000 with divisor 2 gives 7200000/72 = 100000, shifted left by 8
      // to 25600000, then halved to 12800000.
      this.clockBase = (clock / 72 << 8) / divisor;
      this.setClock(0, 0);
      // rateBase must be set before setRate runs, because setRate divides it; setClock likewise
      // needs clockBase first. A negative volume leaves shift at 0.
      this.rateBase = this.clockBase * 72 << 16;
      this.setRate(0, 0);
      this.ram = new int[262144];
      if (volume >= 0) {
         this.setShift(volume);
      }

   }

   /**
    * RAM is cleared only when asked. Everything else returns to register defaults, with end and
    * limit at the last RAM index, so a run made before any end address is written covers the whole
    * RAM.
    */
   final void resetState(boolean clearRam) {
      if (clearRam) {
         for(int i = 0; i < this.ram.length; ++i) {
            this.ram[i] = 0;
         }
      }

      this.mode = 0;
      this.statusBits = 0;
      this.maskBits = 227;
      this.tickCountA = 8;
      this.pendingFlag = false;
      this.start = 0;
      this.endAddress = 262143;
      this.limit = 262143;
      this.loopEnabled = false;
      this.cursor = 0;
      this.accumulator = 0;
      this.leftMask = -1;
      this.rightMask = -1;
      this.lastOutput = 0;
   }

   /**
    * Bit 0 forces mode 0; otherwise bits 5 and 6 together with bit 7 pick a mode. For example,
    * 0xA0 starts playback in mode 5 with bit 4 enabling loop, 0x20 gives the RAM read mode 3, and
    * 0x40 without bit 7 falls through to mode 0.
    */
   final void setMode(int value) {
      if ((value & 1) == 1) {
         this.mode = 0;
      } else {
         switch(value & 96) {
         case 0:
            if ((value & 128) == 128) {
               this.mode = 7;
               // Mode 7 decodes bytes fed through writeData; resetDecoder sets phase 1 so the
               // first due step decodes dataLatch.
               this.resetDecoder();
               this.dataLatch = 0;
               this.fracStep = 0;
               this.fracAccum = 0;
               this.raiseStatus(8);
               return;
            }
            break;
         case 32:
            if ((value & 128) == 128) {
               this.mode = 5;
               this.loopEnabled = (value & 16) == 16;
               this.raiseStatus(32);
               this.cursor = this.start;
               // Phase -1 makes nextSample call resetDecoder on its first fetch, so delta and
               // history restart at every playback.
               this.phase = -1;
               this.fracStep = 0;
               this.fracAccum = 0;
               this.sample = 0;
               return;
            }

            this.mode = 3;
            this.tickCountB = 8;
            // Clearing history makes the first two readData calls return 0 while the pipeline
            // fills with RAM bytes.
            this.history[1] = 0;
            this.history[0] = 0;
            return;
         case 64:
            if ((value & 128) == 128) {
               this.mode = 6;
               return;
            }
            break;
         case 96:
            if ((value & 128) == 128) {
               this.mode = 4;
               this.raiseStatus(32);
               return;
            }

            this.mode = 2;
            this.tickCountA = 8;
            this.pendingFlag = false;
            // counter counts status writes during a write run; writeData compares it with the span
            // length when the end address is reached.
            this.counter = 0;
            return;
         }

         this.mode = 0;
      }
   }

   final void setControl(int value) {
      // Bits 7 and 6 enable the left and right outputs; a cleared bit masks that side to 0.
      this.leftMask = (value & 128) == 128 ? -1 : 0;
      this.rightMask = (value & 64) == 64 ? -1 : 0;
      // Case 12 has no break, so it also runs the default address recomputation below.
      switch(value & 12) {
      case 12:
         this.mode = 9;
         this.dataLatch = 0;
         this.sample = 0;
         this.raiseStatus(4);
      default:
         // bit 1 selects 32-byte address units instead of 4-byte units
         this.fineAddressing = (value & 2) == 2;
         if (this.fineAddressing) {
            // Fine units keep 13 latch bits and shift by 5. For example, start latch 2 gives index
            // 64 and end latch 2 gives 95; in coarse units they give 8 and 11. End and limit get
            // the low bits set so they point at the last byte of their unit.
            this.start = (this.startLatch & 8191) << 5;
            this.endAddress = (this.endLatch & 8191) << 5 | 31;
            this.limit = (this.limitLatch & 8191) << 5 | 31;
         } else {
            this.start = this.startLatch << 2;
            this.endAddress = this.endLatch << 2 | 3;
            this.limit = this.limitLatch << 2 | 3;
         }

      }
   }

   final void setStartLatch(int bits, int keep) {
      // keep selects which old latch bits survive and bits supplies new ones, so a caller can
      // update one register byte at a time. For example, keep 0xFF00 with bits 0x12 replaces only
      // the low byte.
      this.startLatch = this.startLatch & keep | bits;
      this.start = this.fineAddressing ? (this.startLatch & 8191) << 5 : this.startLatch << 2;
      // Moving start also moves the cursor there, so the next write or read begins at the new
      // start.
      this.cursor = this.start;
   }

   final void setEndLatch(int bits, int keep) {
      this.endLatch = this.endLatch & keep | bits;
      this.endAddress = this.fineAddressing ? (this.endLatch & 8191) << 5 | 31 : this.endLatch << 2 | 3;
   }

   final void setLimitLatch(int bits, int keep) {
      this.limitLatch = this.limitLatch & keep | bits;
      this.limit = this.fineAddressing ? (this.limitLatch & 8191) << 5 | 31 : this.limitLatch << 2 | 3;
   }

   final void setClock(int bits, int keep) {
      this.clockSetting = this.clockSetting & keep | bits;
      // Settings below 2360 are raised to 2360. stepDivisor equals four times the number of output
      // samples per step: stepClock 2^22 gives 2^26/2^22 = 16, and 2^24/2^22 = 4 samples per step.
      this.stepClock = this.clockBase * (this.clockSetting < 2360 ? 2360 : this.clockSetting);
      this.stepDivisor = 67108864 / this.stepClock;
      // If stepClock exceeds 2^26 the quotient is 0; clamping it to 1 keeps the fracStep divisions
      // in nextSample from dividing by zero.
      if (this.stepDivisor == 0) {
         this.stepDivisor = 1;
      }

   }

   final void setRate(int bits, int keep) {
      this.rateSetting = this.rateSetting & keep | bits;
      // Settings below 250 are raised to 250. In mode 9, nextSample adds decayStep to ticks and
      // copies dataLatch to sample each time ticks passes 2^24.
      this.decayStep = this.rateBase / (this.rateSetting < 250 ? 250 : this.rateSetting);
   }

   final void setLevel(int level) {
      this.level = level;
   }

   final void writeData(int value) {
      switch(this.mode) {
      // In mode 2 each byte goes to the cursor. At the end address the cursor returns to start,
      // tickCountA becomes 12 instead of 8, and pendingFlag records whether fewer status writes
      // than the span length occurred.
      case 2:
         this.ram[this.cursor] = value;
         if (this.cursor == this.endAddress) {
            this.tickCountA = 12;
            this.pendingFlag = this.counter < this.endAddress - this.start;
            this.cursor = this.start;
         } else {
            // After limit the cursor wraps to 0; otherwise the mask keeps it within 0..262143.
            this.cursor = this.cursor == this.limit ? 0 : this.cursor + 1 & 262143;
            this.tickCountA = 8;
         }
      case 1:
         break;
      case 3:
      case 4:
      case 5:
      case 6:
      case 8:
      default:
         break;
      case 7:
         // Mode 7 only latches the byte for nextSample to decode; all other modes ignore data
         // writes.
         this.dataLatch = value;
      }

   }

   final void setOutputLatch(int value) {
      // Sign-extends the low byte and moves it to bit 17, so 0xFF becomes -131072; mode 9 later
      // copies this into sample.
      this.dataLatch = (byte) value << 17;
   }

   /**
    * With bit 7 set, all status bits clear; otherwise the low five bits set a new mask. In mode 2
    * the counter counts either kind of write, the second only when bits 2 and 3 of status are
    * clear afterwards.
    */
   final void writeStatus(int value) {
      if ((value & 128) == 128) {
         this.statusBits = 0;
         if (this.mode == 2) {
            ++this.counter;
         }
      } else {
         // For example, value 0x04 gives maskBits 4 ^ 255 = 251, which clears bit 2 now and blocks
         // it in later raiseStatus calls.
         this.maskBits = (value & 31) ^ 255;
         this.statusBits &= this.maskBits;
         if (this.mode == 2 && (this.statusBits & 12) == 0) {
            ++this.counter;
         }
      }

   }

   private void raiseStatus(int bits) {
      this.statusBits |= bits & this.maskBits;
   }

   final void touch(int value) {
   }

   /**
    * In mode 3 each read returns the byte fetched two reads earlier. Both branches advance the
    * cursor the same way and differ only in tickCountB; every other mode reads 255.
    */
   final int readData() {
      switch(this.mode) {
      case 3:
         // reads are delayed by two bytes through the history buffer
         int result = this.history[0];
         this.history[0] = this.history[1];
         this.history[1] = this.ram[this.cursor];
         if (this.cursor == this.endAddress) {
            this.cursor = this.cursor == this.limit ? 0 : this.cursor + 1 & 262143;
            this.tickCountB = 12;
            return result;
         } else {
            this.cursor = this.cursor == this.limit ? 0 : this.cursor + 1 & 262143;
            this.tickCountB = 8;
            return result;
         }
      case 6:
         return 255;
      default:
         return 255;
      }
   }

   static int readDefault() {
      return 255;
   }

   /**
    * The caller's value is kept only under maskBits and merged with status. In modes 1, 2 and 3
    * the matching tick value (8 or 12) is raised first, so it already shows in this read.
    */
   final int readStatus(int value) {
      switch(this.mode) {
      case 1:
         this.raiseStatus(this.tick);
         break;
      case 2:
         // A pending flag makes this one read return the status computed before tickCountA is
         // raised, then clears the flag; the bits still appear on the next read.
         if (this.pendingFlag) {
            this.pendingFlag = false;
            value = value & this.maskBits | this.statusBits;
            this.raiseStatus(this.tickCountA);
            return value;
         }

         this.raiseStatus(this.tickCountA);
         break;
      case 3:
         this.raiseStatus(this.tickCountB);
      }

      return value & this.maskBits | this.statusBits;
   }

   /**
    * Produces one output per call. Modes 5 and 7 scale by level and shift; mode 9 applies only the
    * shift; every other mode outputs 0.
    */
   final int nextSample() {
      switch(this.mode) {
      case 0:
      case 1:
         return 0;
      case 2:
      case 3:
      case 4:
      case 6:
      case 8:
      default:
         return 0;
      case 5:
         this.accumulator += this.stepClock;
         // No step is due yet, so the output moves one fracStep along the line toward the next
         // decoded value.
         if (this.accumulator < 16777216) {
            this.fracAccum += this.fracStep;
            return (this.sample + (this.fracAccum >> 4)) * this.level >> this.shift;
         } else {
            do {
               if (this.phase != 0) {
                  if (this.phase == -1) {
                     this.resetDecoder();
                  }

                  // one RAM byte holds two 4-bit ADPCM codes, high nibble first
                  int data = this.ram[this.cursor];
                  this.sample = this.history[1];
                  // The high nibble is decoded from the last value and the low nibble from that
                  // result, with delta carrying from one to the other.
                  this.history[1] = this.decodeDelta(this.history[0] = this.decodeDelta(this.sample, data >>> 4), data & 15);
                  this.fracAccum = 0;
                  this.phase = 0;
                  // fracStep is sized so that fracAccum >> 4 reaches the full difference after one
                  // step. For example, stepDivisor 16 and a difference of 100 give fracStep 400,
                  // and four samples add up to 1600 >> 4 = 100.
                  this.fracStep = (this.history[0] - this.sample << 6) / this.stepDivisor;
               } else {
                  this.sample = this.history[0];
                  this.fracAccum = 0;
                  this.phase = 1;
                  this.fracStep = (this.history[1] - this.sample << 6) / this.stepDivisor;
                  // The cursor moves on only after the byte's second value is in use, so the end
                  // byte is fully played before looping or stopping.
                  if (this.cursor == this.endAddress) {
                     if (!this.loopEnabled) {
                        // Without loop, playback stops in mode 1, which outputs 0 and makes
                        // readStatus raise 12.
                        this.mode = 1;
                        this.tick = 12;
                        break;
                     }

                     this.cursor = this.start;
                     this.phase = -1;
                     this.raiseStatus(4);
                  } else {
                     this.cursor = this.cursor == this.limit ? 0 : this.cursor + 1 & 262143;
                  }
               }
            } while((this.accumulator -= 16777216) >= 16777216);

            return this.sample * this.level >> this.shift;
         }
      case 7:
         this.accumulator += this.stepClock;
         if (this.accumulator < 16777216) {
            this.fracAccum += this.fracStep;
            return (this.sample + (this.fracAccum >> 4)) * this.level >> this.shift;
         } else {
            if (this.phase != 0) {
               this.sample = this.history[1];
               this.history[1] = this.decodeDelta(this.history[0] = this.decodeDelta(this.sample, this.dataLatch >>> 4), this.dataLatch & 15);
               this.fracAccum = 0;
               this.phase = 0;
               this.fracStep = (this.history[0] - this.sample << 6) / this.stepDivisor;
               this.dataLatch = 0;
               // Having used the latched byte, the decoder clears it and raises 8 to ask for the
               // next one.
               this.raiseStatus(8);
            } else {
               this.sample = this.history[0];
               this.fracAccum = 0;
               this.phase = 1;
               this.fracStep = (this.history[1] - this.sample << 6) / this.stepDivisor;
            }

            // Only one step is taken per call in mode 7; the modulo drops any extra whole steps
            // instead of carrying them.
            this.accumulator %= 16777216;
            return this.sample * this.level >> this.shift;
         }
      case 9:
         this.ticks += this.decayStep;
         if (this.ticks >= 16777216) {
            this.sample = this.dataLatch;
            this.ticks %= 16777216;
            this.raiseStatus(4);
         }

         return this.sample >> this.shift;
      }
   }

   final int readOutputLeft() {
      return (this.lastOutput = this.nextSample()) & this.leftMask;
   }

   final int readOutputRight() {
      return this.lastOutput & this.rightMask;
   }

   /**
    * Resets delta to its minimum of 127 and sets phase 1 so the next step fetches a byte;
    * history[0] needs no clearing because that fetch overwrites it.
    */
   private void resetDecoder() {
      this.phase = 1;
      this.history[1] = 0;
      this.sample = 0;
      this.delta = 127;
   }

   // adds the scaled nibble to the previous value and adapts the step size
   private int decodeDelta(int previous, int nibble) {
      int next;
      // Worked example: previous 0, delta 127 and nibble 7 give 127*15/8 = 238. Division truncates
      // toward zero, so nibble 8 gives -127/8 = -15. Results are clamped to the signed 16-bit
      // range.
      if ((next = previous + this.delta * deltaSteps[nibble] / 8) < -32768) {
         next = -32768;
      } else if (next > 32767) {
         next = 32767;
      }

      // Continuing the example, nibble 7 scales delta to 127*153 >>> 6 = 303; delta always stays
      // within 127..24576.
      this.delta = this.delta * deltaScales[nibble] >>> 6;
      if (this.delta < 127) {
         this.delta = 127;
      } else if (this.delta > 24576) {
         this.delta = 24576;
      }

      return next;
   }

   // a volume of 0 shifts the output down to silence
   final void setShift(int volume) {
      if (volume == 0) {
         this.shift = 24;
      } else {
         // For example, volume 5 gives shift 7 and volume 1 gives 11; each step down halves the
         // output.
         this.shift = 7 + (5 - volume);
      }

   }

   final File loadRam(String name, File file, long skip) {
      file = Format.resolveFile(name, file);
      // A directory is returned as it is, without reading anything.
      if (file.isDirectory()) {
         return file;
      } else {
         Format.log(name, file);
         BufferedInputStream in = null;

         try {
            in = new BufferedInputStream(new FileInputStream(file));

            // The first skip bytes are discarded before filling; at end of file read returns -1,
            // which masks to 255, so a short file fills the rest of RAM with 255.
            for(long i = 0L; i < skip; ++i) {
               in.read();
            }

            for(int i = 0; i < this.ram.length; ++i) {
               this.ram[i] = in.read() & 255;
            }
         } catch (IOException e) {
            Format.logError(name, e);
         } finally {
            if (in != null) {
               try {
                  in.close();
               } catch (IOException e) {
                  Format.logError(name, e);
               }
            }

         }

         return file;
      }
   }

   final File saveRam(String name, File file, boolean append) {
      file = Format.resolveFile(name, file);
      if (file.isDirectory()) {
         return file;
      } else {
         Format.log(name, file);
         BufferedOutputStream out = null;

         try {
            // Writes the low byte of every RAM entry; append adds the dump to the end of an
            // existing file instead of replacing it.
            out = new BufferedOutputStream(new FileOutputStream(file, append));

            for(int i = 0; i < this.ram.length; ++i) {
               out.write(this.ram[i]);
            }
         } catch (IOException e) {
            Format.logError(name, e);
         } finally {
            if (out != null) {
               try {
                  out.flush();
                  out.close();
               } catch (IOException e) {
                  Format.logError(name, e);
               }
            }

         }

         return file;
      }
   }
}
