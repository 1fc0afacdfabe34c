package hal8999.z80.core;

/**
 * The tracer's I/O bus. It passes every access on to the real ports and keeps the port (low byte)
 * and data of the last one. The value tables hold a value per port, ORed into hits on every
 * access; the name tables hold the bit labels the tracer prints for a port.
 */
final class PortTable extends IoSource {

    private final IoSource source;
    final String[][] inNames = new String[256][];
    final String[][] outNames = new String[256][];
    final int[] inValues = new int[256];
    final int[] outValues = new int[256];
    int hits;
    int address;
    int value;

    PortTable(IoSource source) {
        this.source = source;
    }

    protected int read(int port) {
        value = source.read(port);
        address = port & 0xff;
        hits |= inValues[address];
        return value;
    }

    protected void write(int port, int data) {
        source.write(port, data);
        value = data;
        address = port & 0xff;
        hits |= outValues[address];
    }
}
