/*
 * Wraps one TimerUnit, passing address and data writes to it and reading status and data back
 * through getStatus12 and getStatus13. Each sample call advances the chip timers; when they report
 * an event while the interrupt is unmasked, the board's bit is set on the shared ShiftRegister.
 * writeControlFlag masks or unmasks that interrupt, and unmasking while an interrupt is pending
 * raises the bit at once.
 */
package hal.sound.boards;

import hal8999.drum.synth.TimerUnit;
import app.setup.ShiftRegister;
import font.truetype.Format;

public final class Pc8801Board extends SoundBoard {
    private TimerUnit chip;
    private ShiftRegister listener;
    private int irqId;
    private boolean irqEnabled;
    private int lastValue;

    Pc8801Board(int busBase, int[] settings, boolean secondary, ShiftRegister registerBox) {
        // A secondary board looks up its interrupt level with type 0x08, and a primary one with
        // type 0x09.
        this(busBase, settings, (secondary) ? 0x08 : 0x09, secondary, registerBox);
    }

    private Pc8801Board(int busBase, int[] settings, int type, boolean secondary, ShiftRegister registerBox) {
        this.listener = registerBox;
        this.irqId = IntLevelTable.interruptLevel(type, secondary);
        Format.log("OPT", "PC-8801-11 - " + "YM2203 " + IntLevelTable.describeBoard(type, secondary));
        this.chip = new TimerUnit(3993600, 6, busBase, false, settings[0], settings[1], settings[2]);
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

    public final int getStatus12() {
        return chip.readStatus();
    }

    public final int getStatus13() {
        return chip.readData();
    }

    public final void setActive(boolean clearRam) {
        chip.reset();
        // This resets the chip and always unmasks the interrupt.
        this.irqEnabled = true;
    }

    public final int readValue(int cycles) {
        // An event while masked is not recorded here; it reaches the listener later only if
        // isIrqPending still reports it when the interrupt is unmasked.
        if (chip.advanceTimers(cycles) && irqEnabled) {
            listener.setBit(irqId);
        }
        return chip.render();
    }

    public final int readAndLatch(int cycles) {
        if (chip.advanceTimers(cycles) && irqEnabled) {
            listener.setBit(irqId);
        }
        return lastValue = chip.render();
    }

    public final int getLastValue() {
        return lastValue;
    }

    /**
     * Types 0 to 2 set the three chip volumes named by getName; other types are ignored.
     */
    public final void writeChannel(int type, int value) {
        switch (type) {
        case 0: chip.setVolume(0, value);   return;
        case 1: chip.setVolume(1, value);   return;
        case 2: chip.setVolume(2, value);   return;
        }
    }

    public final String getName(int type) {
        switch (type) {
        case 0:     return "PC-8801-11 : SSG(6dB)";
        case 1:     return "PC-8801-11 : SSG(1dB)";
        case 2:     return "PC-8801-11 : FM";
        }
        return null;
    }
}
