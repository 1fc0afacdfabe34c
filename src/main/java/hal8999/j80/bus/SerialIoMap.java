/*
 * Maps the low byte of port addresses onto a floppy controller at 0xF4–0xFB and an internal
 * PpiChip at 0xFC–0xFF; any other port reads 0xFF. The constructor builds the PPI and registers it
 * as mixer channel 1. checkHandshake flips the flag that decides whether control writes to 0xFF
 * add wait states to the disk memory.
 */
package hal8999.j80.bus;

import hal8999.z80.core.IoSource;
import app.ppi.PpiChip;
import app.setup.DriveTable;
import app.setup.SoundOutput;
import hal8999.j80.memory.DiskMemory;
import font.truetype.Format;

public final class SerialIoMap extends IoSource {
    private static final String nullTag = null;
    private PpiChip ppi;
    private DriveTable floppy;
    private DiskMemory memory;
    /**
     * Starts true, so control writes add no wait states until checkHandshake has been called an
     * odd number of times.
     */
    private boolean handshakePending = true;

    public SerialIoMap(DriveTable floppy, DiskMemory memory, SoundOutput soundMixer) {
        this.floppy = floppy;
        this.memory = memory;
        this.ppi = new PpiChip(1, soundMixer, null);
        soundMixer.setChannel(1, ppi);
    }

    public final void reset() {
        ppi.reset();
    }

    public final boolean checkHandshake() {
        Format.logState("Handshake Patch", handshakePending);
        // Toggles the flag and returns its new inverted value. The first call returns true and
        // turns the extra wait states on; the second returns false and turns them off.
        handshakePending = !handshakePending;
        if (!handshakePending) {
            return true;
        }
        return false;
    }

    protected final int read(int address) {
        switch (address & 0xFF) {
            case 0xF8:
                return floppy.readControl();
            case 0xFA:
                return floppy.readStatus();
            case 0xFB:
                return floppy.readData();
            case 0xFC:
                return ppi.readPortA();
            case 0xFD:
                return ppi.readPortB();
            case 0xFE:
                return ppi.readPortC();
            default:
                return 0xFF;
        }
    }

    protected final void write(int address, int data) {
        switch (address & 0xFF) {
            case 0xF4:
                floppy.writeMode(data);
                return;
            case 0xF8:
                floppy.writeControl(data);
                return;
            case 0xFB:
                floppy.writeData(data);
                return;
            case 0xFC:
                ppi.writePortA(data);
                return;
            case 0xFD:
                ppi.writePortB(data);
                return;
            case 0xFE:
                ppi.writePortC(data);
                return;
            case 0xFF:
                ppi.handleControl(data);
                // The control byte always reaches the PPI first; only the wait-state charge
                // depends on the flag.
                if (handshakePending) {
                    return;
                }
                // without the patch, each control write adds wait states
                memory.waitStates += 4096;
                return;
            default:
                return;
        }
    }
}
