package hal8999.drum.synth;

/**
 * The low-frequency oscillator of the YM2151: a saw, square, triangle or noise wave whose value
 * the channels turn into pitch and amplitude modulation, each scaled by its own depth and by the
 * channel's sensitivity.
 */
class Lfo {
    // Pitch sensitivity 1..7 in cents at full depth.
    private static final int[] pitchCents = {0, 5, 10, 20, 50, 100, 400, 700};
    // 2^(c / 1200) for c = -700..700 cents; 65536 is one.
    private static final int[] pitchTable;

    static {
        pitchTable = new int[1401];
        for (int i = 0; i < pitchTable.length; i++) {
            pitchTable[i] = (int) Math.round(65536 * Math.pow(2, (i - 700) / 1200.0));
        }
    }

    private final int clock;
    private final int sampleRate;
    private int phase, step, waveform, pitchDepth, ampDepth;
    private int ampValue, pitchValue, noise, lastTop;
    private boolean held;

    /** clock is the chip's sample rate, sampleRate the output rate. */
    Lfo(int clock, int sampleRate) {
        this.clock = clock;
        this.sampleRate = sampleRate;
        setSyncFlag(false);
    }

    /** Steps the wave by one output sample, unless the test flag holds it. */
    void advance() {
        if (!held) {
            phase += step;
        }
        int top = phase >>> 24;
        switch (waveform) {
            case 0:
                ampValue = 255 - top;
                pitchValue = (top ^ 128) - 128;
                break;
            case 1:
                ampValue = top < 128 ? 255 : 0;
                pitchValue = top < 128 ? 127 : -128;
                break;
            case 2:
                int rise = top < 128 ? top << 1 : 511 - (top << 1);
                ampValue = 255 - rise;
                pitchValue = rise - 128;
                break;
            default:
                // A new noise value each time the wave moves on by 1/256.
                if (top != lastTop) {
                    noise = noise >>> 1 | ((noise ^ noise >>> 3) & 1) << 16;
                }
                ampValue = noise & 255;
                pitchValue = (noise & 255) - 128;
                break;
        }
        lastTop = top;
    }

    /** Starts the LFO over from its reset state; flag holds it as the test flag does. */
    void setSyncFlag(boolean flag) {
        phase = 0;
        waveform = pitchDepth = ampDepth = 0;
        ampValue = pitchValue = lastTop = 0;
        noise = 1;
        setFrequency(0);
        held = flag;
    }

    /** While the flag is set the wave stays at its start. */
    void setTestFlag(boolean flag) {
        held = flag;
        if (flag) {
            phase = 0;
        }
    }

    /**
     * value 0..255: bits 4..7 double the frequency, bits 0..3 add sixteenths. 255 gives about 59 Hz
     * at a chip rate of 62500.
     */
    void setFrequency(int value) {
        step = (int) ((long) clock * ((16 + (value & 15)) << (value >> 4 & 15)) * 4 / sampleRate);
    }

    /** Bit 7 set gives the pitch depth, clear the amplitude depth, 0..127. */
    void setDepth(int value) {
        if ((value & 128) == 128) {
            pitchDepth = value & 127;
        } else {
            ampDepth = value & 127;
        }
    }

    /** 0 saw, 1 square, 2 triangle, 3 noise. */
    void setWaveform(int value) {
        waveform = value & 3;
    }

    /** The pitch factor for a channel's pitch sensitivity 0..7; 65536 is one. */
    int pitchModulation(int sensitivity) {
        return pitchTable[700 + pitchValue * pitchDepth * pitchCents[sensitivity] / (128 * 127)];
    }

    /** The added attenuation, in envelope units, for a channel's amplitude sensitivity 0..3. */
    int ampModulation(int sensitivity) {
        return sensitivity == 0 ? 0 : (ampValue * ampDepth >> 7) << (sensitivity - 1);
    }
}
