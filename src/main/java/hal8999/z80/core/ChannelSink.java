package hal8999.z80.core;

/**
 * The interrupt line of a Z80. The CPU asks it once per instruction whether a request is
 * pending, takes the vector when it accepts one, and tells it of every RETI. A plain ChannelSink
 * holds one request, raised with raiseInterrupt; subclasses keep several and recompute requested
 * on every change.
 */
public class ChannelSink {

    /**
     * True while a request waits to be accepted.
     */
    protected boolean requested;
    /**
     * The line given to the last raiseInterrupt.
     */
    private int line;

    /**
     * A request counts only while the CPU's enable state is not 0.
     */
    public final boolean isInterruptPending(int enable) {
        return requested && enable != 0;
    }

    /**
     * Takes the pending request and returns its vector byte. The CPU takes -1 as a non-maskable
     * request; no request here is one.
     */
    public final int acknowledgeInterrupt() {
        return mapValue(takeLowestBit());
    }

    /**
     * Returns the mode the pending request will be taken in, without taking it: the CPU's
     * interrupt mode, as no request here is non-maskable (that would be 3).
     */
    public final int peekInterruptVector(int mode) {
        return mode;
    }

    /**
     * RETI ends the handler of the level taken last.
     */
    public final void returnFromInterrupt() {
        extendMask();
    }

    /**
     * Raises a request on a line; the vector is the line doubled, as a Z80 CTC puts it on the bus.
     */
    public void raiseInterrupt(int line) {
        this.line = line;
        requested = true;
    }

    /**
     * Takes the request and returns its line.
     */
    protected int takeLowestBit() {
        requested = false;
        return line;
    }

    /**
     * Turns what takeLowestBit returns into the vector byte.
     */
    protected int mapValue(int line) {
        return line << 1;
    }

    /**
     * Called on RETI; a plain line has no levels to reopen.
     */
    protected void extendMask() {
    }

    public void reset() {
        requested = false;
    }
}
