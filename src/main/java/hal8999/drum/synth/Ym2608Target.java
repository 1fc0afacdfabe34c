package hal8999.drum.synth;

import java.io.File;

/**
 * The YM2608 (OPNA): the YM2203's parts with six FM channels, their LFO, the rhythm part (six
 * samples) and the ADPCM part with its RAM. Bank 0 is reached as on the YM2203; bank 1
 * (writeAddressHigh, writeDataHigh) holds the ADPCM registers 0x00-0x10 and channels 4 to 6.
 * renderAndLatch returns the left output and keeps the right one for getLastSample.
 */
public final class Ym2608Target extends TimerUnit {
    /** The rhythm samples, in the order loadFiles takes their files. */
    public static final String[] names = RhythmUnit.rhythmNames;

    private final Modulation modulation;
    private final RhythmUnit[] rhythm = new RhythmUnit[6];
    private final AdpcmBDecoder adpcm;
    private int addressHigh;
    private int lastSample;

    /**
     * The LFO of the channels: the chip's LfoOperator, at a pitch and amplitude depth set by each
     * channel's sensitivity, while register 0x22 bit 3 is set.
     */
    private static final class Modulation extends Lfo {
        // Pitch sensitivity 0..7 is 0, 3.4, 6.7, 10, 14, 20, 40 and 80 cents at the peak of the
        // wave; amplitude sensitivity 1..3 is 1.4, 5.9 and 11.8 dB.
        private static final int[] pitchDepths = {0, 1, 2, 3, 4, 6, 12, 24};
        private static final int[] ampShifts = {0, 11, 9, 8};
        private final LfoOperator operator;
        private boolean enabled;

        Modulation(int chipRate, int sampleRate) {
            super(chipRate, sampleRate);
            operator = new LfoOperator(sampleRate);
            operator.setFrequency(chipRate);
        }

        void setControl(int value) {
            operator.setMultiplier(value & 7);
            enabled = (value & 8) == 8;
            if (!enabled) {
                operator.reset();
            }
        }

        void advance() {
            if (enabled) {
                operator.advance();
            }
        }

        int pitchModulation(int sensitivity) {
            return enabled ? 65536 + operator.scaleSin(pitchDepths[sensitivity]) : 65536;
        }

        int ampModulation(int sensitivity) {
            return enabled && sensitivity != 0 ? operator.scaleCos(ampShifts[sensitivity]) : 0;
        }
    }

    /**
     * @param clock master clock in Hz (7987200)
     * @param prescaler master clocks per FM cycle (6)
     * @param rate output sample rate
     * @param positive passed to the SSG part: false negates its output
     * @param ssgCoarse SSG volume in 6 dB steps
     * @param ssgFine SSG volume in 1 dB steps
     * @param fm FM volume
     * @param rhythmVolume rhythm volume
     * @param adpcmVolume ADPCM volume
     */
    public Ym2608Target(int clock, int prescaler, int rate, boolean positive, int ssgCoarse, int ssgFine, int fm,
            int rhythmVolume, int adpcmVolume) {
        this(clock, prescaler, rate, positive, ssgCoarse, ssgFine, fm, rhythmVolume, adpcmVolume,
                new Modulation(clock / (prescaler * 24), rate));
    }

    private Ym2608Target(int clock, int prescaler, int rate, boolean positive, int ssgCoarse, int ssgFine, int fm,
            int rhythmVolume, int adpcmVolume, Modulation modulation) {
        super(clock, prescaler, 24, 6, rate, positive, ssgCoarse, ssgFine, fm, modulation);
        this.modulation = modulation;
        for (int i = 0; i < 6; i++) {
            rhythm[i] = new RhythmUnit(i, rhythmVolume);
        }
        // The decoder counts in samples of clock / 2 / 72.
        adpcm = new AdpcmBDecoder(clock / 2, rate, adpcmVolume);
        reset(true);
    }

    /** Sets the six rhythm sample files (16-bit mono WAV) before the first chip is built. */
    public static void loadFiles(File[] files) {
        RhythmUnit.setSampleFiles(files);
    }

    public void reset() {
        reset(false);
    }

    /** Resets the chip; clearRam also clears the ADPCM RAM. */
    public void reset(boolean clearRam) {
        super.reset();
        for (int i = 0; i < 6; i++) {
            rhythm[i].reset();
        }
        adpcm.resetState(clearRam);
        modulation.setControl(0);
        addressHigh = 0;
        lastSample = 0;
    }

    public void writeAddressHigh(int value) {
        addressHigh = value & 0xFF;
    }

    public void writeDataHigh(int value) {
        writeRegister(addressHigh, value & 0xFF, 1);
    }

    /** The timer flags with the ADPCM flags (bit 2 end, bit 3 ready, bit 5 busy). */
    public int readStatusHigh() {
        return adpcm.readStatus(status);
    }

    /** Register 0x108 reads the ADPCM RAM; the others read 0xFF. */
    public int readDataHigh() {
        return addressHigh == 0x08 ? adpcm.readData() : AdpcmBDecoder.readDefault();
    }

    /** Register 0xFF reads the chip's id, 1. */
    public int readData() {
        return address == 0xFF ? 1 : super.readData();
    }

    public int render() {
        modulation.advance();
        int sum = mixFm(false) + mixSsg() + adpcm.nextSample();
        for (int i = 0; i < 6; i++) {
            sum += rhythm[i].nextSample();
        }
        return sum;
    }

    /** Steps the chip by one output sample, returns the left output and keeps the right. */
    public int renderAndLatch() {
        modulation.advance();
        int ssg = mixSsg();
        int left = mixFm(true) + ssg + adpcm.readOutputLeft();
        int right = keptFm() + ssg + adpcm.readOutputRight();
        for (int i = 0; i < 6; i++) {
            left += rhythm[i].readOutputLeft();
            right += rhythm[i].readOutputRight();
        }
        lastSample = right;
        return left;
    }

    public int getLastSample() {
        return lastSample;
    }

    /** Volumes 0 to 2 as the YM2203's, 3 the rhythm, 4 the ADPCM. */
    public void setVolume(int channel, int value) {
        switch (channel) {
            case 3:
                for (int i = 0; i < 6; i++) {
                    rhythm[i].setShift(value);
                }
                break;
            case 4:
                adpcm.setShift(value);
                break;
            default:
                super.setVolume(channel, value);
                break;
        }
    }

    /** Loads the ADPCM RAM from file, after skip bytes. */
    public File openRomFile(String name, File file, long skip) {
        return adpcm.loadRam(name, file, skip);
    }

    /** Saves the ADPCM RAM to file, or appends it. */
    public File createRomFile(String name, File file, boolean append) {
        return adpcm.saveRam(name, file, append);
    }

    void writeRegister(int register, int value, int bank) {
        if (bank == 1 && register <= 0x10) {
            writeAdpcmRegister(register, value);
            return;
        }
        if (bank == 0 && register >= 0x10 && register < 0x1E) {
            writeRhythmRegister(register, value);
            return;
        }
        if (bank == 0 && register == 0x22) {
            modulation.setControl(value);
            return;
        }
        if (bank == 0 && register == 0x29) {
            // Bits 0-1 let the timer flags interrupt, bit 7 turns channels 4 to 6 on.
            irqMask = value & 3;
            activeChannels = (value & 0x80) == 0x80 ? 6 : 3;
            return;
        }
        if (register >= 0xB4 && register < 0xB7) {
            // Bits 6-7 pan, bits 4-5 amplitude and bits 0-2 pitch modulation sensitivity.
            int channel = (register & 3) + bank * 3;
            setPan(channel, value);
            channels[channel].setSensitivity((value & 7) << 4 | value >> 4 & 3);
            return;
        }
        super.writeRegister(register, value, bank);
    }

    private void writeRhythmRegister(int register, int value) {
        switch (register) {
            case 0x10:
                // Bits 0-5 pick the samples; bit 7 stops them, clear starts them.
                for (int i = 0; i < 6; i++) {
                    if ((value >> i & 1) == 1) {
                        rhythm[i].setPlaying((value & 0x80) == 0);
                    }
                }
                break;
            case 0x11:
                // The total level, 63 loudest, in 0.75 dB steps.
                for (int i = 0; i < 6; i++) {
                    rhythm[i].setLevelBase(~value & 63);
                }
                break;
            default:
                if (register >= 0x18) {
                    rhythm[register - 0x18].setAttenuation(value);
                }
                break;
        }
    }

    private void writeAdpcmRegister(int register, int value) {
        switch (register) {
            case 0x00:
                adpcm.setMode(value);
                break;
            case 0x01:
                adpcm.setControl(value);
                break;
            case 0x02:
                adpcm.setStartLatch(value, 0xFF00);
                break;
            case 0x03:
                adpcm.setStartLatch(value << 8, 0x00FF);
                break;
            case 0x04:
                adpcm.setEndLatch(value, 0xFF00);
                break;
            case 0x05:
                adpcm.setEndLatch(value << 8, 0x00FF);
                break;
            case 0x06:
                adpcm.setRate(value, 0xFF00);
                break;
            case 0x07:
                adpcm.setRate((value & 0x1F) << 8, 0x00FF);
                break;
            case 0x08:
                adpcm.writeData(value);
                break;
            case 0x09:
                adpcm.setClock(value, 0xFF00);
                break;
            case 0x0A:
                adpcm.setClock(value << 8, 0x00FF);
                break;
            case 0x0B:
                adpcm.setLevel(value);
                break;
            case 0x0C:
                adpcm.setLimitLatch(value, 0xFF00);
                break;
            case 0x0D:
                adpcm.setLimitLatch(value << 8, 0x00FF);
                break;
            case 0x0E:
                adpcm.setOutputLatch(value);
                break;
            case 0x0F:
                adpcm.touch(value);
                break;
            case 0x10:
                adpcm.writeStatus(value);
                break;
        }
    }
}
