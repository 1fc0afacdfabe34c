/*
 * Drives two ChipChannel instances and sums their samples. A register write reaches a chip only
 * while output is enabled, after passing through Format.mapDataByte. enableOutput sets that flag;
 * disableOutput and setActive clear it, which also makes samples read 0.
 */
package hal.sound.boards;

import hal8999.drum.synth.ChipChannel;
import font.truetype.Format;

public final class Sn76489Board extends SoundBoard {
    private ChipChannel chipA, chipB;
    private boolean enabled;
    private int lastValue;

    Sn76489Board(int busBase, int[] settings) {
        Format.log("OPT", "Addcom Sound Unit - SN76489 x2");
        // Both chips take settings[0] as their last argument.
        this.chipA = new ChipChannel(3993600, busBase, true, settings[0]);
        this.chipB = new ChipChannel(3993600, busBase, true, settings[0]);
    }

    public final void writeSecondaryChip(int value) {
        if (enabled) {
            chipB.writeRegister(Format.mapDataByte(value));
        }
    }

    /**
     * The written value is ignored; any write to this port disables output.
     */
    public final void disableOutput(int value) {
        enabled = false;
    }

    public final void enableOutput() {
        enabled = true;
    }

    public final void writePrimaryChip(int value) {
        if (enabled) {
            chipA.writeRegister(Format.mapDataByte(value));
        }
    }

    public final void setActive(boolean clearRam) {
        chipA.reset(clearRam);
        chipB.reset(clearRam);
        // A reset leaves output disabled, so no writes land and samples are 0 until
        // enableOutput.
        this.enabled = false;
    }

    public final int readValue(int cycles) {
        return (enabled) ? chipA.nextSample() + chipB.nextSample() : 0;
    }

    /**
     * While output is disabled the chips are not asked for samples at all, so they do not advance.
     */
    public final int readAndLatch(int cycles) {
        return lastValue = (enabled) ? chipA.nextSample() + chipB.nextSample() : 0;
    }

    public final int getLastValue() {
        return lastValue;
    }

    /**
     * The single volume setting is applied to both chips alike.
     */
    public final void writeChannel(int type, int value) {
        switch (type) {
        case 0:
            chipA.setVolume(value);
            chipB.setVolume(value);
            return;
        }
    }

    public final String getName(int type) {
        switch (type) {
        case 0:     return "Addcom Sound Unit";
        }
        return null;
    }
}
