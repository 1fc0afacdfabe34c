package hal.sound.boards;

import app.ppi.PpiChip;

/**
 * BUS board built on an 8255 at ports D0-D3 (A, B, C, control; D3 is write-only). The 8255 calls
 * back the board's resetPpi and writePpiA/B/C. The board's sound calls reach the subclass as
 * setActive, readValue, readAndLatch, getLastValue, writeChannel and getName(int).
 */
abstract class PpiDevice extends Board {
    private PpiChip ppi;

    /**
     * A non-null label turns on the 8255's debug output.
     */
    PpiDevice(String label) {
        this.ppi = new PpiChip(this, label);
    }

    public final void outPort27(int value) {
        ppi.writePortA(value);
    }

    public final void outPort28(int value) {
        ppi.writePortB(value);
    }

    public final void outPort29(int value) {
        ppi.writePortC(value);
    }

    public final void outPort30(int value) {
        ppi.handleControl(value);
    }

    public final int inPort19() {
        return ppi.readPortA();
    }

    public final int inPort20() {
        return ppi.readPortB();
    }

    public final int inPort21() {
        return ppi.readPortC();
    }

    public final void setMuted(boolean clearRam) {
        setActive(clearRam);
    }

    public final int nextSample(int bit) {
        return readValue(bit);
    }

    public final int nextSampleKept(int bit) {
        return readAndLatch(bit);
    }

    public final int getLastOutput() {
        return getLastValue();
    }

    public final void setWaveform(int bit, int value) {
        writeChannel(bit, value);
    }

    public final String getSoundName(int bit) {
        return getName(bit);
    }

    /**
     * Resetting the board resets the 8255, which calls resetPpi.
     */
    public void setActive(boolean clearRam) {
        ppi.reset();
    }

    public abstract int readValue(int cycles);

    public abstract int readAndLatch(int cycles);

    public abstract int getLastValue();

    public abstract void writeChannel(int type, int value);

    public abstract String getName(int type);
}
