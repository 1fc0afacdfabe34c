package hal8999.drum.synth;

import hal8999.core.device.synth.SsgUnit;

/**
 * The YM2203 (OPN): three FM channels, the SSG part with its two I/O ports, and timers A and B
 * with their status flags and interrupt. writeAddress latches a register number and writeData
 * writes it: 0x00-0x0F go to the SSG, 0x24-0x28 to the timers and the key register, 0x30-0xB2 to
 * the FM channels. readStatus gives the timer flags, readData the latched SSG register, and the
 * I/O ports (0x0E, 0x0F) read the bus mouse while one is connected. advanceTimers counts cycles of
 * the 4 MHz bus, 64 to a cycle; render steps the chip by one output sample.
 */
public class TimerUnit {
    private final Operator[] operators = new Operator[32];
    final Channel[] channels;
    private final SsgUnit ssg;
    private final int timerStep;
    private final int[] frequency;
    private final int[] frequencyLatch;
    private final int[] slotFrequency = new int[3];
    private final int[] slotLatch = new int[3];
    private final int[] pan;
    private final int[] feedbackAlgorithm;
    private InputDevice inputDevice;
    int address;
    int status;
    int irqMask;
    int activeChannels;
    private int mode;
    private int timerAValue, timerBValue;
    private int timerACounter, timerBCounter;
    private boolean timerARunning, timerBRunning, timerAFlagEnabled, timerBFlagEnabled;
    private int ssgLevel, fmShift;

    /**
     * @param clock master clock in Hz
     * @param prescaler master clocks per FM cycle (6)
     * @param rate output sample rate
     * @param positive passed to the SSG part: false negates its output
     * @param ssgCoarse SSG volume in 6 dB steps, as setVolume(0, ...)
     * @param ssgFine SSG volume in 1 dB steps, as setVolume(1, ...)
     * @param fm FM volume, as setVolume(2, ...)
     */
    public TimerUnit(int clock, int prescaler, int rate, boolean positive, int ssgCoarse, int ssgFine, int fm) {
        this(clock, prescaler, 12, 3, rate, positive, ssgCoarse, ssgFine, fm, null);
    }

    /**
     * divider is the number of FM cycles in one FM sample (12; the YM2608 24), lfo the modulation
     * the channels take (null: none).
     */
    TimerUnit(int clock, int prescaler, int divider, int channelCount, int rate, boolean positive,
            int ssgCoarse, int ssgFine, int fm, Lfo lfo) {
        int chipRate = clock / (prescaler * divider);
        int[] rateTable = Operator.createRateTable(chipRate, rate);
        int[] shiftTable = Operator.createShiftTable(chipRate, rate);
        if (lfo == null) {
            lfo = new Lfo(chipRate, rate);
        }
        channels = new Channel[channelCount];
        for (int i = 0; i < channelCount; i++) {
            operators[i] = new Operator(rateTable, shiftTable);
            operators[i + 8] = new Operator(rateTable, shiftTable);
            operators[i + 16] = new Operator(rateTable, shiftTable);
            operators[i + 24] = new Operator(rateTable, shiftTable);
            channels[i] = new Channel(operators, i, lfo);
        }
        frequency = new int[channelCount];
        frequencyLatch = new int[channelCount];
        pan = new int[channelCount];
        feedbackAlgorithm = new int[channelCount];
        // The SSG part runs on clock / 2 (the YM2608: clock / 4), with the YM2149's 32 envelope
        // steps.
        ssg = new SsgUnit(clock * 6 / divider, rate, 1, positive, ssgCoarse);
        // Both chips count their timers in FM samples, 72 cycles of the 4 MHz bus.
        timerStep = prescaler * 12 << 6;
        setVolume(1, ssgFine);
        setVolume(2, fm);
        resetChip();
    }

    public void reset() {
        resetChip();
    }

    private void resetChip() {
        for (int i = 0; i < channels.length; i++) {
            channels[i].reset();
            frequency[i] = frequencyLatch[i] = 0;
            pan[i] = 0xC0;
            feedbackAlgorithm[i] = 0;
            channels[i].setPanFeedbackAlgorithm(0xC0);
        }
        for (int i = 0; i < 3; i++) {
            slotFrequency[i] = slotLatch[i] = 0;
        }
        ssg.reset();
        address = 0;
        status = 0;
        // The YM2608's register 0x29 starts with the timer interrupts on and channels 4 to 6 off.
        irqMask = 3;
        activeChannels = 3;
        mode = 0;
        timerAValue = timerBValue = 0;
        timerACounter = timerBCounter = 0;
        timerARunning = timerBRunning = timerAFlagEnabled = timerBFlagEnabled = false;
    }

    public final void setInputDevice(InputDevice device) {
        inputDevice = device;
    }

    public final void writeAddress(int value) {
        address = value & 0xFF;
        if (address < 0x10) {
            ssg.writeAddress(address);
        }
    }

    public final void writeData(int value) {
        writeRegister(address, value & 0xFF, 0);
    }

    public final int readStatus() {
        return status;
    }

    public int readData() {
        if (address < 0x10) {
            if (inputDevice != null && address == 0x0E) {
                return inputDevice.readLow();
            }
            if (inputDevice != null && address == 0x0F) {
                return inputDevice.readValue();
            }
            return ssg.readData();
        }
        return 0;
    }

    /** True while a timer flag that may interrupt is set. */
    public final boolean isIrqPending() {
        return (status & irqMask) != 0;
    }

    /**
     * Returns true only when a timer sets a flag that was clear and may interrupt. Counters run
     * while their load bit is set; the flags only while their enable bit is.
     */
    public final boolean advanceTimers(int cycles) {
        int before = status;
        if (timerARunning) {
            for (timerACounter -= cycles; timerACounter <= 0; timerACounter += (1024 - timerAValue) * timerStep) {
                if (timerAFlagEnabled) {
                    status |= 1;
                }
                // In CSM mode the overflow keys channel 3 on.
                channels[2].trigger();
            }
        }
        if (timerBRunning) {
            for (timerBCounter -= cycles; timerBCounter <= 0; timerBCounter += (256 - timerBValue) * timerStep << 4) {
                if (timerBFlagEnabled) {
                    status |= 2;
                }
            }
        }
        return ((status & ~before) & irqMask) != 0;
    }

    /** Steps the chip by one output sample and returns the FM and SSG parts together. */
    public int render() {
        return mixFm(false) + mixSsg();
    }

    /** Volumes 0 (silent) to 5: 0 SSG in 6 dB steps, 1 SSG in 1 dB steps, 2 FM in 6 dB steps. */
    public void setVolume(int channel, int value) {
        switch (channel) {
            case 0:
                ssg.setVolume(value);
                break;
            case 1:
                ssgLevel = value == 0 ? 0 : (int) Math.round(4096 * Math.pow(10, (value - 5) / 20.0));
                break;
            case 2:
                fmShift = value == 0 ? -1 : 14 - value;
                break;
        }
    }

    /** The active channels' outputs at the FM volume; alt takes the left outputs and keeps the right. */
    final int mixFm(boolean alt) {
        int sum = 0;
        for (int i = 0; i < activeChannels; i++) {
            sum += alt ? channels[i].renderAlt() : channels[i].render();
        }
        return fmShift < 0 ? 0 : sum >> fmShift;
    }

    /** The right outputs kept by mixFm(true). */
    final int keptFm() {
        int sum = 0;
        for (int i = 0; i < activeChannels; i++) {
            sum += channels[i].mix();
        }
        return fmShift < 0 ? 0 : sum >> fmShift;
    }

    final int mixSsg() {
        return ssg.nextSample() * ssgLevel >> 12;
    }

    /** Writes a register of bank 0 (0x000-0x0FF) or bank 1 (0x100-0x1FF, channels 4 to 6). */
    void writeRegister(int register, int value, int bank) {
        if (bank == 0 && register < 0x10) {
            ssg.writeData(value);
            return;
        }
        if (bank == 0 && register < 0x30) {
            writeTimerRegister(register, value);
            return;
        }
        int channel = (register & 3) + bank * 3;
        if ((register & 3) == 3 || channel >= channels.length || register >= 0xB8) {
            return;
        }
        if (register < 0xA0) {
            Operator operator = operators[channel + (register >> 2 & 3) * 8];
            switch (register & 0xF0) {
                case 0x30:
                    operator.setDetuneMultiple(value);
                    break;
                case 0x40:
                    operator.setTotalLevel(value);
                    break;
                case 0x50:
                    operator.setKeyScaleAttackRate(value);
                    break;
                case 0x60:
                    operator.setAmpModDecay1Rate(value);
                    break;
                case 0x70:
                    operator.setDetune2Decay2Rate(value & 31);
                    break;
                case 0x80:
                    operator.setDecay1LevelReleaseRate(value);
                    break;
            }
            return;
        }
        switch (register & 0xFC) {
            case 0xA0:
                // The block and high bits latched by 0xA4 take effect with the low byte.
                frequency[channel] = frequencyLatch[channel] << 8 | value;
                updateFrequency(channel);
                break;
            case 0xA4:
                frequencyLatch[channel] = value & 0x3F;
                break;
            case 0xA8:
                // Channel 3's own slot frequencies: 0xA8 slot 3, 0xA9 slot 1, 0xAA slot 2.
                if (bank == 0) {
                    slotFrequency[channel] = slotLatch[channel] << 8 | value;
                    updateFrequency(2);
                }
                break;
            case 0xAC:
                if (bank == 0) {
                    slotLatch[channel] = value & 0x3F;
                }
                break;
            case 0xB0:
                feedbackAlgorithm[channel] = value & 0x3F;
                channels[channel].setPanFeedbackAlgorithm(pan[channel] | feedbackAlgorithm[channel]);
                break;
        }
    }

    /** Bits 6-7 of the pan register (0xC0: both sides) go with feedback and algorithm. */
    final void setPan(int channel, int value) {
        pan[channel] = value & 0xC0;
        channels[channel].setPanFeedbackAlgorithm(pan[channel] | feedbackAlgorithm[channel]);
    }

    private void writeTimerRegister(int register, int value) {
        switch (register) {
            case 0x24:
                timerAValue = timerAValue & 3 | value << 2;
                break;
            case 0x25:
                timerAValue = timerAValue & 0x3FC | value & 3;
                break;
            case 0x26:
                timerBValue = value;
                break;
            case 0x27:
                // A counter loads on the off-to-on edge of its load bit.
                if ((value & 1) == 1 && !timerARunning) {
                    timerACounter = (1024 - timerAValue) * timerStep;
                }
                if ((value & 2) == 2 && !timerBRunning) {
                    timerBCounter = (256 - timerBValue) * timerStep << 4;
                }
                timerARunning = (value & 1) == 1;
                timerBRunning = (value & 2) == 2;
                timerAFlagEnabled = (value & 4) == 4;
                timerBFlagEnabled = (value & 8) == 8;
                if ((value & 16) == 16) {
                    status &= ~1;
                }
                if ((value & 32) == 32) {
                    status &= ~2;
                }
                // Mode 1 gives channel 3 a frequency per slot, mode 2 (CSM) also keys it on at
                // each timer A overflow.
                int newMode = value >> 6 & 3;
                if (newMode != mode) {
                    mode = newMode;
                    for (int i = 2; i < 32; i += 8) {
                        operators[i].setAmpModEnabled(mode == 2);
                    }
                    updateFrequency(2);
                }
                break;
            case 0x28:
                // Bits 0-1 pick the channel, bit 2 the second three; bits 4-7 key slots 1 to 4.
                int channel = (value & 3) + ((value & 4) == 4 ? 3 : 0);
                if ((value & 3) != 3 && channel < channels.length) {
                    channels[channel].keyOn(value >> 1);
                }
                break;
        }
    }

    private void updateFrequency(int channel) {
        int value = frequency[channel];
        if (channel == 2 && mode != 0) {
            setFrequency(operators[2], slotFrequency[1]);
            setFrequency(operators[18], slotFrequency[2]);
            setFrequency(operators[10], slotFrequency[0]);
        } else {
            setFrequency(operators[channel], value);
            setFrequency(operators[channel + 16], value);
            setFrequency(operators[channel + 8], value);
        }
        setFrequency(operators[channel + 24], value);
    }

    /** value holds the block in bits 11-13 and the 11-bit frequency number below. */
    private static void setFrequency(Operator operator, int value) {
        int block = value >> 11 & 7;
        int number = value & 0x7FF;
        // The key code is the block and the top two bits of the note: the top bit of the number,
        // then whether the next three are all set (top bit clear) or any set (top bit set).
        int next = number >> 7 & 7;
        int note = (number & 0x400) == 0x400 ? 2 | (next != 0 ? 1 : 0) : (next == 7 ? 1 : 0);
        operator.setKeyCode(number << block >> 1, block << 2 | note, block);
    }
}
