/*
 * Wraps a Ym2608Target that has two register banks. writeAddress and writeData reach the low bank,
 * writeSecondaryChip and disableOutput (reused from the base class) reach the high bank, and
 * getStatus12 to getStatus15 read both banks back. Each sample call advances the chip timers and
 * sets the board's bit on the shared ShiftRegister when they report an event and the interrupt is
 * unmasked; writeControlFlag masks it. The chip, not this class, keeps the last sample and handles
 * ROM files.
 */
package hal.sound.boards;

import hal8999.drum.synth.Ym2608Target;
import app.setup.ShiftRegister;
import font.truetype.Format;

import java.io.File;

public final class Ym2608Board extends SoundBoard {
    private Ym2608Target chip;
    private ShiftRegister listener;
    private int irqId;
    private boolean irqEnabled;
    /**
     * Chooses which of the two label sets getName returns; the constructor that was used fixes it.
     */
    private boolean jmbMode;

    /**
     * create uses this constructor for type 0x04. The interrupt lookup type is 0x08 for a
     * secondary board and 0x09 otherwise.
     */
    Ym2608Board(int busBase, int[] settings, boolean secondary, ShiftRegister registerBox) {
        this.jmbMode = true;
        int type = (secondary) ? 0x08 : 0x09;
        this.listener = registerBox;
        this.irqId = IntLevelTable.interruptLevel(type, secondary);
        Format.log("OPT", "JMB-23 - " + "YM2608 " + IntLevelTable.describeBoard(type, secondary));
        this.chip = new Ym2608Target(7987200, 6, busBase, false, settings[0], settings[1], settings[2], settings[3], settings[4]);
        this.irqEnabled = true;
    }

    /**
     * create uses this constructor for type 0x03. The interrupt level and the logged description
     * always use type 9, whether the board is secondary or not.
     */
    Ym2608Board(int busBase, int[] settings, int type, boolean secondary, ShiftRegister registerBox) {
        this.jmbMode = false;
        this.listener = registerBox;
        this.irqId = IntLevelTable.interruptLevel(9, secondary);
        Format.log("OPT", "PC-8801-23 - " + "YM2608 " + IntLevelTable.describeBoard(9, secondary));
        this.chip = new Ym2608Target(7987200, 6, busBase, false, settings[0], settings[1], settings[2], settings[3], settings[4]);
        this.irqEnabled = true;
    }

    public final void writeAddress(int value) {
        chip.writeAddress(value);
    }

    public final void writeData(int value) {
        chip.writeData(value);
    }

    public final void writeControlFlag(int value) {
        boolean prevEnabled = this.irqEnabled;
        // Bit 7 clear unmasks. Only a change from masked to unmasked checks the chip, so an event
        // that arrived while masked is raised then if the chip still reports it as pending.
        this.irqEnabled = ((value & 0x80) == 0);
        if (!prevEnabled && this.irqEnabled) {
            if (chip.isIrqPending()) {
                listener.setBit(irqId);
            }
        }
    }

    public final void writeSecondaryChip(int value) {
        chip.writeAddressHigh(value);
    }

    public final void disableOutput(int value) {
        chip.writeDataHigh(value);
    }

    public final int getStatus12() {
        return chip.readStatus();
    }

    public final int getStatus13() {
        return chip.readData();
    }

    public final int getStatus14() {
        return chip.readStatusHigh();
    }

    public final int getStatus15() {
        return chip.readDataHigh();
    }

    public final int readValue(int cycles) {
        if (chip.advanceTimers(cycles) && irqEnabled) {
            listener.setBit(irqId);
        }
        return chip.render();
    }

    public final int readAndLatch(int cycles) {
        // renderAndLatch has the chip store the sample, which getLastValue later returns through
        // getLastSample.
        if (chip.advanceTimers(cycles) && irqEnabled) {
            listener.setBit(irqId);
        }
        return chip.renderAndLatch();
    }

    public final int getLastValue() {
        return chip.getLastSample();
    }

    public final void setActive(boolean clearRam) {
        // This resets the chip and always unmasks the interrupt.
        chip.reset(clearRam);
        this.irqEnabled = true;

    }

    public final File openRomFile(File home) {
        // Both ROM calls pass the fixed key SB2@OPT and the home directory on to the chip.
        return chip.openRomFile("SB2@OPT", home, 0L);
    }

    public final File createRomFile(File home) {
        return chip.createRomFile("SB2@OPT", home, false);
    }

    /**
     * Types 0 to 4 set the five chip volumes named by getName; other types are ignored.
     */
    public final void writeChannel(int type, int value) {
        switch (type) {
        case 0: chip.setVolume(0, value);   return;
        case 1: chip.setVolume(1, value);   return;
        case 2: chip.setVolume(2, value);   return;
        case 3: chip.setVolume(3, value);   return;
        case 4: chip.setVolume(4, value);   return;
        }
    }

    public final String getName(int type) {
        switch (type) {
            case 0:     return (jmbMode) ? "JMB-23 : SSG(6dB)" : "PC-8801-23 : SSG(6dB)";
            case 1:     return (jmbMode) ? "JMB-23 : SSG(1dB)" : "PC-8801-23 : SSG(1dB)";
            case 2:     return (jmbMode) ? "JMB-23 : FM" : "PC-8801-23 : FM";
            case 3:     return (jmbMode) ? "JMB-23 : RHYTHM" : "PC-8801-23 : RHYTHM";
            case 4:     return (jmbMode) ? "JMB-23 : ADPCM" : "PC-8801-23 : ADPCM";
            }
        return null;
    }
}
