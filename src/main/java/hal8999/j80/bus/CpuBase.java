package hal8999.j80.bus;

import hal8999.core.ClockSource;
import hal8999.core.CmuFormat;
import hal8999.core.ToneGenerator;
import hal8999.z80.core.IoSource;
import app.ppi.PpiChip;
import app.ppi.PpiHost;
import app.setup.SoundOutput;
import app.setup.TimerChannel;
import hal.sound.boards.Board;
import hal.sound.boards.SoundBoard;

/**
 * Owns the PPI, the clock gate, the sound output and the config bits shared by the port handlers.
 */
public abstract class CpuBase extends IoSource {
   final PpiHost modeState = new PpiHost();
   private TimerChannel clockGate;
   private ClockSource outputSink;
   private SoundOutput soundOutput;
   PpiChip internalBus;
   private final int baseConfig;
   int configBits;
   int disableBits;
   Board cpuPort;
   SoundBoard extPort;

   public abstract ToneGenerator getTimer();

   // anything that is not a Board is taken as the extension sound board
   public final ClockSource attachDevice(ClockSource device) {
      if (device instanceof Board) {
         this.cpuPort = (Board)device;
      } else {
         this.extPort = (SoundBoard)device;
      }

      return device;
   }

   /**
    * Bit 3 runs the tape motor. With bit 5 clear, bit 4 picks the timer mode and the timer drives the
    * PPI. With bit 5 set, the output sink drives it. For example, 0x18 runs the motor and selects
    * mode 1 on the timer.
    */
   public final void applyMode(int mode) {
      this.clockGate.setMotor((mode & 8) == 8);
      if ((mode & 32) < 32) {
         this.clockGate.setMode((mode & 16) >>> 4);
         this.modeState.bus = this.clockGate;
      } else {
         this.modeState.bus = this.outputSink;
      }

   }

   public final void setEnabled(boolean enabled) {
      // Bit 3 of configBits signals disabled. Base 196 becomes 204 while disabled.
      this.disableBits = enabled ? 0 : 8;
      this.configBits = this.baseConfig | this.disableBits;
      this.soundOutput.setEnabled(enabled);
   }

   public CpuBase(TimerChannel timerChannel, SoundOutput soundOutput, int baseConfig) {
      // With no clock source, the output sink becomes a new CmuFormat.
      this(timerChannel, null, soundOutput, baseConfig);
   }

   public CpuBase(TimerChannel timerChannel, ClockSource clockSource, SoundOutput soundOutput, int baseConfig) {
      this.clockGate = timerChannel;
      if (clockSource == null) {
         this.outputSink = new CmuFormat();
      } else {
         this.outputSink = clockSource;
      }

      // The PPI starts on the timer channel, the same routing applyMode uses when bit 5 is clear.
      this.modeState.bus = timerChannel;
      this.internalBus = new PpiChip(0, soundOutput, null);
      soundOutput.setChannel(0, this.internalBus);
      this.soundOutput = soundOutput;
      this.baseConfig = baseConfig;
      // Must come last, since it reads baseConfig and soundOutput.
      this.setEnabled(false);
   }

   public final void reset() {
      // Clears the PPI mode to -1 and leaves the bus disabled, as at construction.
      this.modeState.mode = -1;
      this.internalBus.reset();
      this.setEnabled(false);
   }

   public final void setAccess(int value) {
      boolean enabled = (value & 4) == 4;
      this.clockGate.setEnabled(enabled);
      this.outputSink.setActive(enabled);
   }
}
