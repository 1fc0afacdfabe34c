/*
 * Reads one PPI's latches from the other side: a read on channel n uses channel n^1. Port A
 * returns the peer's B latch, B the peer's A latch, and C the upper nibble of the peer's C. Until
 * setEnabled(true) every read returns 255, and writes are ignored.
 */
package app.setup;

import hal8999.core.ClockSource;
import app.ppi.PpiChip;

public final class SoundOutput implements ClockSource {

    public final static String NONE = null;

    private boolean disabled;

    private PpiChip[] channels;

    public SoundOutput() {
        super();
        channels = new PpiChip[2];
        disabled = true;
    }


    public final void setChannel(int no, PpiChip x) {
        channels[no] = x;
    }

    public final void resetPpi() {
    }

    public final void writePpiA(int dw, int x) {
    }

    public final void writePpiB(int dw, int x) {
    }

    public final void writePpiC(int dw, int chan, int x) {
    }

    public final int readPpiA(int chan) {
        return disabled ? 255 : channels[chan ^ 1].readLatchB(0);
    }

    public final int readPpiB(int chan) {
        return disabled ? 255 : channels[chan ^ 1].readLatchA(0);
    }

    public final int readPpiC(int chan) {
        return disabled ? 255 : channels[chan ^ 1].readLatchC(0) >>> 4;
    }

    public final void setEnabled(boolean en) {
        disabled = !en;
    }
}
