/*
 * Produces one-bit sound: bit 0 of each port B write switches the input between 0 and 0x7f80. Each
 * sample call feeds that input through a LowPassFilter and shifts the result right by the volume
 * setting. The cycle count is not used, so the output changes only with port writes and the
 * filter's own state.
 */
package hal.sound.boards;

import font.truetype.Format;
import hal8999.util.LowPassFilter;

public final class PcmBoard extends PpiDevice {
    private static final String label = null;

    private static final double[] hpfCutoffs = {
        0d, 0.01d, 0.001d, 0.0005d, 0.00025d, 0.000125d
    };

    private LowPassFilter pcm;
    private int volumeMask, shift;
    private int lastValue;

    PcmBoard(int base, int[] settings) {
        super(label);
        Format.log("   ", "1bitPCM [Oh!PC] - PB0");

        this.pcm = new LowPassFilter(base, 0x07);
        writeChannel(0, settings[0]);
        writeChannel(1, settings[1]);
    }

    public final void setActive(boolean clearRam) {
        super.setActive(clearRam);
        volumeMask = 0;
        // A reset silences input and clears the filter state.
        pcm.state = 0;
    }

    public final int readValue(int cycles) {
        return pcm.process(volumeMask) >> shift;
    }

    public final int readAndLatch(int cycles) {
        return lastValue = pcm.process(volumeMask) >> shift;
    }

    public final int getLastValue() {
        return lastValue;
    }

    public final void writeChannel(int type, int value) {
        switch (type) {
        // Volume 0 shifts by 15. Volumes 1 to 5 shift by 4 down to 0, so a filter output of 0x7f80
        // at volume 2 becomes 0x7f80 >> 3 = 0xff0.
        case 0: shift = (value == 0) ? 15 : 5 - value;      return;
        // value indexes hpfCutoffs, so it must be 0..5.
        case 1: pcm.setCutoff(hpfCutoffs[value], true);  return;
        }
    }

    public final String getName(int type) {
        switch (type) {
        case 0:     return "1bit PCM : Volume";
        case 1:     return "1bit PCM : HPF";
        }
        return null;
    }

    public final void resetPpi() {
    }

    public final void writePpiA(int chipId, int value) {
    }

    public final void writePpiB(int chipId, int mask) {
        volumeMask = ((mask & 1) == 0) ? 0 : 0x7f80;
    }

    public final void writePpiC(int chipId, int value, int changes) {
    }
}
