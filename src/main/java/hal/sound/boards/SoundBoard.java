/*
 * Base class for the option sound boards: every register write is a no-op, every status read
 * returns 0xff, samples are 0 and names are null, so a subclass overrides only the ports it
 * decodes. create picks the board from the option type. The final methods at the end expose the
 * same calls under ClockSource's names by forwarding to the overridable ones.
 */
package hal.sound.boards;

import hal8999.core.ClockSource;
import app.setup.ShiftRegister;
import font.truetype.Format;

import java.io.File;

public class SoundBoard implements ClockSource {
    /**
     * Types 0x03 and 0x04 both build a Ym2608Board, through its five-argument and four-argument
     * constructors respectively. A type without a case, such as 0x02, gets a board that does
     * nothing. settings must hold as many entries as the chosen board reads, which is 11 for type
     * 0x09.
     */
    public static final SoundBoard create(int optionType, int busBase, boolean secondary, ShiftRegister registerBox, int[] settings) {
        switch (optionType) {
        case 0x01:  return new Pc8801Board(busBase, settings, secondary, registerBox);
        case 0x03:  return new Ym2608Board(busBase, settings, 9, secondary, registerBox);
        case 0x04:  return new Ym2608Board(busBase, settings, secondary, registerBox);
        case 0x05:  return new Sn76489Board(busBase, settings);
        case 0x07:  return new PcsSoundDevice(busBase, settings, 0);
        case 0x08:  return new PcsSoundDevice(busBase, settings, 1);
        case 0x09:  return new Cmu800Board(busBase, settings);
        }
        return new SoundBoard((byte) 0);
    }

    /**
     * Subclasses use this constructor, which logs nothing; only create's fallback uses the private
     * one below.
     */
    SoundBoard() {
    }

    // board used when no option board is fitted
    private SoundBoard(byte nullBoard) {
        Format.log("OPT", "== Null Board ==");
    }

    /**
     * With no ROM the home file is returned unchanged; Ym2608Board overrides both methods to go
     * through its chip.
     */
    public File openRomFile(File home) {
        return home;
    }

    public File createRomFile(File home) {
        return home;
    }

    public void writeChip0Reg0(int value) {}
    public void writeChip0Reg1(int value) {}
    public void writeChip0Reg2(int value) {}
    public void writeChip0Reg3(int value) {}

    public void writeChip1Reg0(int value) {}
    public void writeChip1Reg1(int value) {}
    public void writeChip1Reg2(int value) {}
    public void writeChip1Reg3(int value) {}

    public void writeRhythmReg0(int value) {}
    public void writeRhythmReg1(int value) {}
    public void writeRhythmReg2(int value) {}
    public void writeRhythmReg3(int value) {}

    public void writeAddress(int value) {}
    public void writeData(int value) {}
    public void writeControlFlag(int value) {}
    public void writeSecondaryChip(int value) {}
    public void disableOutput(int value) {}
    public void enableOutput() {}
    public void writePrimaryChip(int value) {}
    public void writeCmuReg157(int value) {}
    public void writeCmuReg158(int value) {}
    public void writeCmuReg159(int value) {}
    public void writeUnused0(int value) {}

    public int getStatus0() {   return 0xff;   }
    public int getStatus1() {   return 0xff;   }
    public int getStatus2() {   return 0xff;   }
    public int getStatus3() {   return 0xff;   }
    public int getStatus4() {   return 0xff;   }
    public int getStatus5() {   return 0xff;   }
    public int getStatus6() {   return 0xff;   }
    public int getStatus7() {   return 0xff;   }
    public int getStatus8() {   return 0xff;   }
    public int getStatus9() {   return 0xff;   }
    public int getStatus10() {  return 0xff;   }
    public int getStatus11() {  return 0xff;   }
    public int getStatus12() {  return 0xff;   };
    public int getStatus13() {  return 0xff;   };
    public int getStatus14() {  return 0xff;   };
    public int getStatus15() {  return 0xff;   };

    /**
     * This method is final, so every board reports the same text through getStatusText.
     */
    public final String getDescription() {
        return "OPT : == NC ==";
    }

    public void setActive(boolean clearRam) {
    }

    public int readValue(int cycles) {
        return 0;
    }

    public int readAndLatch(int cycles) {
        return 0;
    }

    public int getLastValue() {
        return 0;
    }

    public void writeChannel(int type, int value) {
    }

    public String getName(int type) {
        return null;
    }

    // ClockSource's names for the sound calls

    public final void setMuted(boolean clearRam) {
        // Forwards to setActive, so a subclass's reset logic also runs under this name.
        setActive(clearRam);
    }

    /**
     * Advances the board by one sample step; the sample is dropped.
     */
    public final void tick(int cycles) {
        readValue(cycles);
    }

    public final int nextSample(int cycles) {
        // nextSample and nextSampleKept differ only in whether the subclass keeps the sample for
        // getLastOutput.
        return readValue(cycles);
    }

    public final int nextSampleKept(int cycles) {
        return readAndLatch(cycles);
    }

    public final int getLastOutput() {
        return getLastValue();
    }

    public final void setValue(int type, int value) {
        writeChannel(type, value);
    }

    public final String getParamName(int type) {
        return getName(type);
    }

    public final String getStatusText() {
        return getDescription();
    }
}
