/*
 * Connects a latched output byte to a clock chip reached through port and to an attached
 * SoundAdapter. setData stores the byte as pending. updateButtons acts only on rising edges of
 * three control lines and passes the byte either to the clock chip or to an output path chosen by
 * the device's channel count. The status returned by clock calls decides which edge consumes the
 * byte.
 */
package app.setup;

import hal8999.core.ClockSource;
import hal8999.core.PrinterOutput;
import app.clock.RtcClock;
import hal.sound.boards.SoundAdapter;


public final class ControllerPort extends PrinterOutput {

    RtcClock port;

    private int status = 0;

    private int data = 0xff;

    private boolean pending;

    private int lastButtons = 0;

    /**
     * Channel count of the attached device; 1 and 2 take special output paths, and any other value
     * prints through writeByte.
     */
    private int kind;

    private SoundAdapter device;


    public ControllerPort(RtcClock port) {
        this.port = port;
        reset();
    }

    public final void reset() {
        super.reset();
        status = port.beginFrame();
    }

    public final void setData(int o) {
        data = o;
        pending = true;
        if (kind != 2) {
            return;
        }
        device.writeData(o);
    }

    public final void updateButtons(int buttons) {
        // lines that went from 0 to 1 since the last call
        int rising = (buttons ^ lastButtons) & buttons;
        // Example: buttons 6 after lastButtons 2 gives rising 4.
        lastButtons = buttons;
        if (!pending) {
            if ((rising & 4) == 4) {
                status = port.advanceBit();
            }
        } else if ((rising & 2) == 2) {
            status = port.setMode(data);
            pending = false;
        } else if (status >= 0) {
            if ((rising & 4) == 4) {
                final boolean enable = (data & 8) == 8;
                status = port.writeBit(enable);
                pending = false;
            }
        } else
        if ((rising & 4) == 4 && port
                .setModeFlag(data)) {
            pending = false;
        } else
        if ((rising & 1) == 1) {
            switch (kind) {
                case 1:
                    device.writeData(data);
                    pending = false;
                    break;
                case 2:
                    break;
				default:
					writeByte(data);
					pending = false;
					break;
            }
        }
    }


    public final int readStatus() {
        // Bit 4 carries the clock chip's bit, and bit 0 is 1 when resolvePolarity is false; attach
        // must have run first, since device is used directly.
        return (port.readBit() << 4)
                | (device.resolvePolarity(logEnabled) ? 0 : 1);
    }

    public final ClockSource attach(ClockSource o) {
        device = (SoundAdapter) o;
        kind = device.getChannelCount();
        return o;
    }
}
