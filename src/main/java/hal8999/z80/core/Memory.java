package hal8999.z80.core;

/**
 * The memory bus a Z80 runs on. Subclasses hold the memory map; the CPU calls fetchOpcode for
 * opcode bytes, read and write for data, peek to look ahead without a bus cycle, and the three
 * cycle hooks where an instruction spends time without a memory access.
 */
public abstract class Memory {

    /**
     * The CPU's opcode fetch; subclasses and the tracer's window implement it as fetch.
     */
    final int fetchOpcode(int address) {
        return fetch(address);
    }

    /**
     * Returns the byte at address without a bus cycle or wait.
     */
    protected abstract int peek(int address);

    /**
     * An opcode fetch (M1 cycle).
     */
    protected abstract int fetch(int address);

    protected abstract int read(int address);

    protected abstract void write(int address, int value);

    /**
     * The cycle in which an interrupt is acknowledged.
     */
    protected abstract void interruptAcknowledgeCycle();

    /**
     * A short internal delay: a taken relative jump, a repeated block instruction.
     */
    protected abstract void internalDelayShort();

    /**
     * A long internal delay: the 16-bit additions.
     */
    protected abstract void internalDelayLong();

    /**
     * Returns the wait cycles gathered since the last call and clears them.
     */
    public abstract int takeCycles();

    /**
     * The wait of an input from a port; the port maps call it. This memory charges none.
     */
    public void addCycle() {
    }

    /**
     * The wait of an output to a port; the port maps call it. This memory charges none.
     */
    public void addCycleIo() {
    }
}
