package hal8999.z80.core;

/**
 * The I/O bus a Z80 runs on. port is the full 16-bit address the CPU puts on the bus.
 */
public abstract class IoSource {

    protected abstract int read(int port);

    protected abstract void write(int port, int value);
}
