package hal8999.z80.core;

/**
 * The tracer's memory bus. It passes every access on to the real memory and records the fetches,
 * reads and writes of one step in order, so the tracer can print the bytes the step used. The
 * flag tables hold a value per address; the value of every address accessed is ORed into hits.
 */
final class MemoryWindow extends Memory {

    private final Memory source;
    final int[] fetchFlags = new int[0x10000];
    final int[] readFlags = new int[0x10000];
    final int[] writeFlags = new int[0x10000];
    /**
     * Read by the tracer itself for the address of the instruction it logs.
     */
    final int[] execFlags = new int[0x10000];
    /**
     * The address of each access of the step, in order.
     */
    final int[] accessAddresses = new int[16];
    /**
     * The data of each access of the step, in the same order.
     */
    final int[] accessData = new int[16];
    /**
     * Counts the accesses while the step runs; the tracer sets it to 0 and walks the entries.
     */
    int pos;
    int hits;

    MemoryWindow(Memory source) {
        this.source = source;
    }

    private int record(int address, int data, int[] flags) {
        // A step makes far fewer than 16 accesses; the mask only keeps a step that is not traced
        // inside the arrays.
        accessAddresses[pos & 15] = address;
        accessData[pos++ & 15] = data;
        hits |= flags[address];
        return data;
    }

    /**
     * The next recorded data byte.
     */
    int nextByte() {
        return accessData[pos++];
    }

    /**
     * The interrupt line of an IM 2 step, 0 to 7: bits 1 to 3 of the vector, which is the low
     * byte of the table address read after the two writes of the return address.
     */
    int busByte() {
        return (accessAddresses[2] & 0xf) >>> 1;
    }

    protected int peek(int address) {
        return source.peek(address);
    }

    protected int fetch(int address) {
        return record(address, source.fetch(address), fetchFlags);
    }

    protected int read(int address) {
        return record(address, source.read(address), readFlags);
    }

    protected void write(int address, int value) {
        source.write(address, value);
        record(address, value, writeFlags);
    }

    protected void interruptAcknowledgeCycle() {
        source.interruptAcknowledgeCycle();
    }

    protected void internalDelayShort() {
        source.internalDelayShort();
    }

    protected void internalDelayLong() {
        source.internalDelayLong();
    }

    public int takeCycles() {
        return source.takeCycles();
    }
}
