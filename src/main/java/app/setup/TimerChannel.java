/*
 * Paces cassette data for a serial port. After a leader countdown, tick takes one tape byte per
 * step and raises bit 0 on owner. Step lengths are tape periods times 53248 divided by divisor, so
 * a larger divisor gives shorter steps. getStatus counts reads, and readData and writeData stay
 * shut until one is counted; rate thins status replies while the channel is disabled.
 */
package app.setup;

import hal8999.core.CassetteDeck;
import hal8999.core.ClockSource;
import hal8999.tape.convert.CasSink;
import emu.j80.MachineConfig;
import font.truetype.Settings;


public final class TimerChannel extends CassetteDeck implements ClockSource {

    private final ShiftRegister owner;

    /**
     * tickAccumulator counts down the leader and is negative once the leader is over;
     * tickRemainder counts down to the next byte.
     */
    private long tickAccumulator;
    private long tickRemainder;


    private int currentByte;


    private int
            stepSize , divisor ;

    private int baseStep;


    private int pendingLoads;

    private int readCount;

    private int rate;

    private int mode;

    private int status;

    private boolean enabled;

    public TimerChannel(MachineConfig mx,
            ShiftRegister owner) {
        super(mx, 0xff);
        setRate(mx.delaySetting.value);
        currentByte = pendingLoads = 0;
        this.owner = owner;
        setDivisor(mx.speedSetting.value);
    }

    public final void setMode(int mode) {
        this.mode = mode;
        setDivisor(divisor);
    }

    public final void reset() {
        super.reset();
        setMotor(false);
        enabled = false;
        mode = 0;
        setDivisor(divisor);

        pendingLoads = 0;
    }

    protected final void loadTape(CasSink bin, int mode) {
        // Bit 2 of mode queues two zero bytes that are delivered during the leader.
        if ((mode & 4) > 0) {
            pendingLoads = 2;
        }
        // Example: a leader of 100 at divisor 4 gives 1331200 ticks.
        tickAccumulator = bin.leaderLength() * 53248L
                / this.divisor;
        baseStep = bin.period(0, 0) * 53248;
        stepSize = baseStep / this.divisor;
    }

    protected final void stop() {
        super.stop();
        readCount = 0;
        pendingLoads = 0;
    }

    protected final void clearRxReady() {
        status &= 0xfd;
    }

    protected final void updateRxReady(boolean dta) {
        if (dta) {
            status &= 0xfd;
        } else {
            status |= 2;
        }
    }

    protected final void clearTxReady() {
        status &= 0xfe;
    }

    protected final void setTxReady() {
        status |= 1;
    }

    public final int readData(int port) {
        if (isEmpty()) {
            return 0xff;
        }
        if ((port & 4) == 0) {
            return 0;
        }
        // When enabled, this returns the byte captured by tick; otherwise it reads bytes straight
        // from the tape once a status read has been counted.
        if (enabled) {
            return read(currentByte);
        }
        if (readCount == 0) {
            return 0;
        }
        return read(tape.read());
    }

    public final int getStatus() {
        if (status == 0) {
            return 0;
        }
        if (enabled) {
            ++readCount;
            return status;
        }
        // Example: with rate 3, counts 0, 3 and 6 return status, and the others return 0.
        if (readCount++ % rate == 0) {
            return status;
        }
        return 0;
    }

    public final void writeData(int value) {
        if (readCount == 0) {
            return;
        }
        write(value);
    }

    public final void tick(int o) {
        // Runs only while enabled, playing and with status bit 1 set, which updateRxReady sets
        // when dta is false.
        if (!enabled || (status & 2) == 0
                || !playing) {
            return;
        }
        if (tickAccumulator >= 0) {
			if (pendingLoads > 0) {
				if (tickRemainder > 0) {
					tickRemainder -= o;
				} else {
					owner.setBit(currentByte = 0);
					tickRemainder += stepSize;
					--pendingLoads;
				}
			}
			tickAccumulator -= o;
            if (tickAccumulator < 0) {
                if (baseStep == 0) {
                    // Modes 0, 1 and 2 pass period arguments 8, 4 and 0.
                    baseStep = tape.period(0,
                            8 - (mode << 2)) * 53248;
                    stepSize = baseStep / divisor;
                }
                // tickAccumulator + o is the leader time left before this tick. With 30 left and o
                // 100, the remainder becomes stepSize - 70 after the next step, so the first byte
                // arrives one step after the leader ends.
                tickRemainder = stepSize + tickAccumulator + o;
            } else {
                return;
            }
        }
        if (tickRemainder > 0) {
            tickRemainder -= o;
            return;
        }
        currentByte = tape.read();
        owner.setBit(0);
        // Adding rather than assigning keeps the overshoot, so the average spacing stays stepSize.
        tickRemainder += stepSize;


    }

    public final void clearReads() {
        readCount = 0;
    }

    public final void setEnabled(boolean enable) {
        enabled = enable;
    }

    public final int setRate(int rate) {
        // Stored plus one, so a setting of 0 answers every status read.
        this.rate = rate + 1;
        return rate;
    }

    public final int setDivisor(int divisor) {
        this.divisor = divisor;
        // Until a tape has been loaded, baseStep is 0 and stepSize is left unchanged.
        if (baseStep > 0) {
            stepSize = baseStep / this.divisor;
        }
        return divisor;
    }

    /**
     * Builds Settings for selector 0 or 1, and returns null for any other value.
     */
    public final static Settings create(int no) {
        Settings settings = null;
        switch (no) {
            case 0:
                settings = new Settings(new int[] {
                        0 , 1 ,
                        2 , 3 ,
                        4 },
                        "", "",
                        2);
                break;
            case 1:
                settings = new Settings(new int[] { 1 , 2 ,
                        4 , 6 , 8 },
                        "x", "",
                        1);
                break;
            default:
                break;
        }
        return settings;
    }
}
