package app.setup;

import hal8999.z80.core.ChannelSink;

/**
 * Pending requests in bits; only bits under mask raise requested, which every change recomputes.
 * A line raised with raiseInterrupt (a CTC's) is a request of its own beside them, taken first
 * with its own vector.
 */
public final class ShiftRegister extends ChannelSink {

    private boolean fixed;

    private int bitIndex;

    private int mask;


    private int bits ;

    // The line of a pending raiseInterrupt, -1 without one.
    private int line = -1;


    public ShiftRegister(boolean fixed) {
        this.fixed = fixed;
        reset();
    }

    public final void setBitIndex(int no) {
        if (fixed) {
            return;
        }
        // Bit 3 opens all eight levels; otherwise no=3 gives index 2 and mask 0x07, and no=0 gives
        // mask 0.
        bitIndex = (no & 0x8) == 0x8 ? 7 : (no & 0x7) - 1;
        mask = 0xff >>> (7 - bitIndex);
        requested = line >= 0 || (bits & mask) != 0;
    }

    public final void clear(int no) {
        if (fixed) {
            return;
        }
        // No is a keep-mask: bits clear in it are dropped.
        bits &= no;
        requested = line >= 0 || (bits & mask) != 0;
    }

    public final void reset() {
        line = -1;
        if (fixed) {
            bitIndex = 7;
            mask = 0xff;
            requested = false;
        } else {
            bits = mask = 0;
            bitIndex = -1;
            requested = false;
        }
    }

    public final void setBit(int i) {
        bits |= 1 << i;
        requested = line >= 0 || (bits & mask) != 0;
    }

    public final void raiseInterrupt(int line) {
        this.line = line;
        requested = true;
    }

    // takes the raised line with its vector (the line doubled), else picks the lowest set bit
    // within the mask and returns its vector offset
    protected final int takeLowestBit() {
        if (line >= 0) {
            final int vector = line << 1;
            line = -1;
            requested = (bits & mask) != 0;
            return vector;
        }
        final int flag = bits & mask;
        int dw = 1, index = 0;
        while (index < bitIndex && (flag & dw) == 0) {
            dw <<= 1;
            ++index;
        }
        bits ^= dw;
        mask = dw - 1;
        requested = (bits & mask) != 0;
        return index << 1;
    }

    protected final int mapValue(int i) {
        return i;
    }

    protected final void extendMask() {
        // Only fixed mode reopens levels one at a time.
        if (!fixed) {
            return;
        }
        mask = (mask << 1) | 1;
        requested = line >= 0 || (bits & mask) != 0;
    }
}
