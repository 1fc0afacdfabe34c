package hal8999.drum.synth;

/**
 * One FM operator: a sine oscillator with detune and multiple, shaped by an envelope of attack,
 * decay 1, decay 2 and release rates, sustain level, total level and key scaling. Pitches come in
 * the chip's own steps (2^20 a cycle at the chip's sample rate); the shared tables turn them into
 * steps at the output rate. The last operator of the YM2151 also carries the noise generator.
 */
final class Operator {
    private static final int ATTACK = 0, DECAY1 = 1, DECAY2 = 2, RELEASE = 3, OFF = 4;
    // The envelope counts attenuation in 0.09375 dB units, 16 fraction bits, 1024 units is silence.
    private static final int MAX_LEVEL = 1024 << 16;
    private static final int[] sineTable;
    private static final int[] levelTable;
    private static final int[] detuneTable;
    private static final int[] detune2Table;

    static {
        // One cycle in 1024 steps, peak 8191.
        sineTable = new int[1024];
        for (int i = 0; i < 1024; i++) {
            sineTable[i] = (int) Math.round(8191 * Math.sin(Math.PI * 2 * (i + 0.5) / 1024));
        }
        // 64 units halve the amplitude (6 dB).
        levelTable = new int[1024];
        for (int i = 0; i < 1024; i++) {
            levelTable[i] = (int) Math.round(32767 * Math.pow(2, -i / 64.0));
        }
        // Detune 1 to 3 by key code 0..31, in the chip's pitch steps. Detune 4 to 7 subtract the
        // same amounts.
        detuneTable = new int[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2,
            2, 3, 3, 3, 4, 4, 4, 5, 5, 6, 6, 7, 8, 8, 8, 8,
            1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5,
            5, 6, 6, 7, 8, 8, 9, 10, 11, 12, 13, 14, 16, 16, 16, 16,
            2, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 6, 6, 7,
            8, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 20, 22, 22, 22, 22
        };
        // Detune 2 raises the pitch by 0, 600, 781 or 950 cents; 4096 is one.
        detune2Table = new int[4];
        int[] cents = {0, 600, 781, 950};
        for (int i = 0; i < 4; i++) {
            detune2Table[i] = (int) Math.round(4096 * Math.pow(2, cents[i] / 1200.0));
        }
    }

    private final int[] rateTable;
    private final int[] shiftTable;
    private int pitch, keyCode;
    private int detune, multiple, detune2, totalLevel, keyScale;
    private int attackRate, decay1Rate, decay2Rate, releaseRate, sustainLevel;
    private boolean ampModOn, csmMode, keyed, releasePending;
    private int state, level, phase, step;
    private int noiseScale, noisePeriod, noiseCount, noiseShift;

    /**
     * Returns the envelope step per output sample for each effective rate 0..63, in units with 16
     * fraction bits: rates 48..51 move one unit a chip sample, and every four rates double that.
     */
    static int[] createRateTable(int clock, int sampleRate) {
        int[] table = new int[64];
        for (int rate = 1; rate < 64; rate++) {
            table[rate] = (int) Math.round((4 + (rate & 3)) * Math.pow(2, (rate >> 2) - 14) * 65536.0
                    * clock / sampleRate);
        }
        return table;
    }

    /**
     * Returns, for each multiple 0..15 (0 counts as one half), the factor that turns a chip pitch
     * step into a phase step at the output rate, with 12 fraction bits.
     */
    static int[] createShiftTable(int clock, int sampleRate) {
        int[] table = new int[16];
        for (int multiple = 0; multiple < 16; multiple++) {
            table[multiple] = (int) Math.round((multiple == 0 ? 0.5 : multiple) * 4096.0 * 4096.0 * clock
                    / sampleRate);
        }
        return table;
    }

    Operator(int[] rateTable, int[] shiftTable) {
        this.rateTable = rateTable;
        this.shiftTable = shiftTable;
        reset();
    }

    /**
     * Sets the clock of the noise generator: clock chip samples a second, sampleRate output
     * samples.
     */
    void setRate(int clock, int sampleRate) {
        noiseScale = (int) (((long) clock << 16) / sampleRate);
    }

    void reset() {
        pitch = keyCode = 0;
        detune = multiple = detune2 = totalLevel = keyScale = 0;
        attackRate = decay1Rate = decay2Rate = releaseRate = sustainLevel = 0;
        ampModOn = csmMode = keyed = releasePending = false;
        state = OFF;
        level = MAX_LEVEL;
        phase = 0;
        noiseCount = 0;
        noiseShift = 1;
        setNoiseFrequency(0);
        updateStep();
    }

    /** The noise shifts once every 32 - frequency chip samples. */
    void setNoiseFrequency(int frequency) {
        noisePeriod = (32 - frequency) << 16;
    }

    /**
     * In this mode a trigger keys the operator on for one sample, unless its key is already on
     * (the YM2151's register 20 bit 7, the YM2203's channel 3 mode).
     */
    void setAmpModEnabled(boolean enabled) {
        csmMode = enabled;
    }

    /**
     * pitch is the phase step at the chip's rate, keyCode the octave and note (0..31) that key
     * scaling and detune go by, block the octave alone.
     */
    void setKeyCode(int pitch, int keyCode, int block) {
        this.keyCode = keyCode;
        setKeyFraction(pitch);
    }

    /** Sets the pitch and keeps the key code. */
    void setKeyFraction(int pitch) {
        this.pitch = pitch;
        updateStep();
    }

    void setTotalLevel(int value) {
        // 0.75 dB steps, eight envelope units each.
        totalLevel = (value & 127) << 3;
    }

    void setDetuneMultiple(int value) {
        detune = value >> 4 & 7;
        multiple = value & 15;
        updateStep();
    }

    void setKeyScaleAttackRate(int value) {
        keyScale = value >> 6 & 3;
        attackRate = value & 31;
    }

    void setAmpModDecay1Rate(int value) {
        ampModOn = (value & 128) == 128;
        decay1Rate = value & 31;
    }

    void setDetune2Decay2Rate(int value) {
        detune2 = value >> 6 & 3;
        decay2Rate = value & 31;
        updateStep();
    }

    void setDecay1LevelReleaseRate(int value) {
        // Sustain level 15 reaches 93 dB, the others 3 dB a step.
        int sl = value >> 4 & 15;
        sustainLevel = (sl == 15 ? 31 : sl) << 5 << 16;
        releaseRate = value & 15;
    }

    void keyOn(boolean on) {
        if (on && !keyed) {
            startAttack();
        } else if (!on && keyed && state != OFF) {
            state = RELEASE;
        }
        keyed = on;
        releasePending = false;
    }

    void trigger() {
        if (csmMode && !keyed) {
            startAttack();
            releasePending = true;
        }
    }

    private void startAttack() {
        phase = 0;
        state = ATTACK;
    }

    private void updateStep() {
        int detuned = (int) ((long) pitch * detune2Table[detune2] >> 12);
        int amount = detuneTable[(detune & 3) << 5 | keyCode];
        detuned += (detune & 4) == 0 ? amount : -amount;
        step = (int) ((long) detuned * shiftTable[multiple] >> 12);
    }

    private int effectiveRate(int rate) {
        if (rate == 0) {
            return 0;
        }
        rate = rate * 2 + (keyCode >> (3 - keyScale));
        return rate < 63 ? rate : 63;
    }

    private void stepEnvelope() {
        switch (state) {
            case ATTACK:
                int rate = effectiveRate(attackRate);
                if (rate >= 62) {
                    level = 0;
                } else {
                    level -= (int) ((long) level * rateTable[rate] >> 20);
                }
                if (level < 1 << 16) {
                    level = 0;
                    state = DECAY1;
                }
                break;
            case DECAY1:
                level += rateTable[effectiveRate(decay1Rate)];
                if (level >= sustainLevel) {
                    level = sustainLevel;
                    state = DECAY2;
                }
                break;
            case DECAY2:
                level += rateTable[effectiveRate(decay2Rate)];
                break;
            case RELEASE:
                level += rateTable[effectiveRate(releaseRate * 2 + 1)];
                if (level >= MAX_LEVEL) {
                    state = OFF;
                }
                break;
            default:
                break;
        }
        if (level > MAX_LEVEL) {
            level = MAX_LEVEL;
        }
        if (releasePending) {
            releasePending = false;
            state = RELEASE;
        }
    }

    /** The attenuation now, 0..1023 or more for silence, with amplitude modulation am added. */
    private int attenuation(int am) {
        return (level >> 16) + totalLevel + (ampModOn ? am : 0);
    }

    /**
     * Steps the operator by one output sample. modulation is another operator's output (8191 is
     * four cycles of phase), am the added attenuation, pm the pitch factor (65536 is one).
     */
    int output(int modulation, int am, int pm) {
        int index = (phase >>> 22) + (modulation >> 1) & 1023;
        phase += pm == 65536 ? step : (int) ((long) step * pm >> 16);
        int att = attenuation(am);
        stepEnvelope();
        return att >= 1024 ? 0 : sineTable[index] * levelTable[att] >> 15;
    }

    /** Steps the operator by one output sample and returns the noise at its envelope's level. */
    int noise(int am) {
        for (noiseCount += noiseScale; noiseCount >= noisePeriod; noiseCount -= noisePeriod) {
            noiseShift = noiseShift >>> 1 | ((noiseShift ^ noiseShift >>> 3) & 1) << 16;
        }
        int att = attenuation(am);
        stepEnvelope();
        int value = att >= 1024 ? 0 : levelTable[att] >> 2;
        return (noiseShift & 1) == 0 ? -value : value;
    }
}
