/*
 * Models a serial mouse that the host feeds. When a countdown expires, tick fetches a movement
 * value from host and raises owner's bit 0 if the strobe is on. readData hands the value out one
 * byte at a time and re-arms the countdown while bytes remain.
 */
package app.setup;

import hal8999.core.ClockSource;
import emu.j80.MachineConfig;
import font.truetype.Format;

public final class SerialMouse implements ClockSource {

    private ShiftRegister owner;

    boolean strobe;

    /**
     * Bytes still to send, lowest first; -1 means none.
     */
    int pendingByte = -1;

    ClockSource host;

    boolean connected;

    int status;

    int timer;

    public SerialMouse(MachineConfig mx, ShiftRegister owner) {
        this.owner = owner;
        setConnected(mx.mouse1);
    }

    public final void exit() {
        host = null;
    }

    /**
     * Logs only on a change of state; with a host present, connecting registers this receiver and
     * disconnecting clears all pending state.
     */
    boolean setConnected(boolean enable) {
        if (enable) {
            if (!connected) {
                Format.log("SIO", "Serial Mouse");
            }
        } else {
            if (connected) {
                Format.log("SIO", null);
            }
        }
        connected = enable;
        if (host != null) {
            if (enable) {
                status = 199;
                host.setReceiver(this);
            } else {
                host.setReceiver((SerialMouse) null);
                status = 0;
                timer = 0;
                pendingByte = -1;
            }
        }
        return enable;
    }

    public final int readData(int port) {
        if (!connected || pendingByte != -1) {
            int value = pendingByte & 0xff;
            // Arithmetic shift: 0xFFFF3412 yields 0x12, then 0x34, then reaches -1; while
            // disconnected, -1 reads as 0xff.
            if ((pendingByte >>= 8) != -1) {
                timer = 1916928;
            }
            return value;
        } else {
            return 0;
        }
    }

    public final int getStatus() {
        return status;
    }

    public final void writeData(int dw) {
    }

    public final void tick(int a) {
        if (timer > 0) {
            // The timer stays at or below zero afterward, so this fires once until resetTimer or
            // readData re-arms it.
            if ((timer -= a) <= 0) {
                if (connected && pendingByte == -1) {
                    pendingByte = host.takeMovement();
                }
                if (strobe) {
                    owner.setBit(0);
                }
            }
        }
    }

    public final void clearReads() {
    }

    public final void setActive(boolean enable) {
        strobe = enable;
        if (connected && enable) {
            if (pendingByte != -1) {
                owner.setBit(0);
            }
        }
    }

    public final void resetTimer() {
        // A running countdown is not restarted, so repeated calls do not delay delivery.
        if (timer > 0) {
            return;
        }
        timer = 1916928;
    }
}
