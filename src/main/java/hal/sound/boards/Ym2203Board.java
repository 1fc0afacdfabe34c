/*
 * Drives a TimerUnit through PPI ports. A port C write latches its value, minus the bits that
 * changed, as the register selector. Port A writes then go to the chip address when the selector
 * is 0, or to its data when it is 1. Samples come straight from the chip, and the cycle count is
 * not used to advance it.
 */
package hal.sound.boards;

import hal8999.drum.synth.TimerUnit;
import font.truetype.Format;

public final class Ym2203Board extends PpiDevice {
    private static final String label = null;

    private TimerUnit chip;
    private int register;
    private int lastValue;

    Ym2203Board(int base, int[] toneTable) {
        super(label);
        Format.log("BUS", "PPI + FM [Oh!PC] - YM2203");
        // 0xff selects neither address nor data, so port A writes made before the first port C
        // write are only printed.
        this.register = 0xff;
        this.chip = new TimerUnit(4000000, 6, base, false, toneTable[0], toneTable[1], toneTable[2]);
    }

    public final void setActive(boolean clearRam) {
        super.setActive(clearRam);
    }

    public final int readValue(int cycles) {
        return chip.render();
    }

    public final int readAndLatch(int cycles) {
        return lastValue = chip.render();
    }

    public final int getLastValue() {
        return lastValue;
    }

    public final void writeChannel(int type, int value) {
        switch (type) {
        case 0:     chip.setVolume(0, value);   return;
        case 1:     chip.setVolume(1, value);   return;
        case 2:     chip.setVolume(2, value);   return;
        }
    }

    public final String getName(int type) {
        switch (type) {
        case 0:     return "PPI + OPN : SSG(6dB)";
        case 1:     return "PPI + OPN : SSG(1dB)";
        case 2:     return "PPI + OPN : FM";
        }
        return null;
    }

    public final void resetPpi() {
        register = 0xff;
        chip.reset();
    }

    public final void writePpiA(int chipId, int value) {
        switch (register) {
        case 0x00:
            chip.writeAddress(value);
            return;

        case 0x01:
            chip.writeData(value);
            return;
        }
        System.out.println(register);
    }

    public final void writePpiB(int chipId, int mask) {}

    public final void writePpiC(int chipId, int value, int changes) {
        // Example: value 0x01 with changes 0 selects data writes, while the same value with
        // changes 0x01 gives selector 0 and address writes. When bit 4 is set the chip is reset;
        // the selector is then neither 0 nor 1, so later port A writes are printed.
        if (((register = (value & ~changes)) & 0x10) == 0x10) {
            chip.reset();
        }
    }
}
