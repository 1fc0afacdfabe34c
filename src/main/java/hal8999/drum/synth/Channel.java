package hal8999.drum.synth;

/**
 * A four-operator FM voice. Channel n owns operators n, n + 8, n + 16 and n + 24 of the array,
 * which are slots 1, 3, 2 and 4 of the algorithms (the YM2151's M1, M2, C1 and C2). Slot 1 feeds
 * back on itself; the algorithm joins the slots. The render forms step the voice by one output
 * sample: the plain forms return the output while either pan bit is set, the Alt forms return the
 * left output and keep the right one for mix, the Prev forms return the mean of this sample and
 * the last, and the Noise forms put the noise of slot 4 in place of its sine.
 */
final class Channel {
    private final Operator slot1, slot2, slot3, slot4;
    private final Lfo lfo;
    private int algorithm, feedback, leftMask, rightMask, pitchSensitivity, ampSensitivity;
    private int feedback1, feedback2;
    private int output, previous, kept;

    Channel(Operator[] operators, int index, Lfo lfo) {
        slot1 = operators[index];
        slot2 = operators[index + 16];
        slot3 = operators[index + 8];
        slot4 = operators[index + 24];
        this.lfo = lfo;
    }

    void reset() {
        slot1.reset();
        slot2.reset();
        slot3.reset();
        slot4.reset();
        algorithm = feedback = leftMask = rightMask = pitchSensitivity = ampSensitivity = 0;
        feedback1 = feedback2 = 0;
        output = previous = kept = 0;
    }

    /** Bits 3, 4, 5 and 6 key slots 1, 2, 3 and 4 on (set) or off (clear). */
    void keyOn(int value) {
        slot1.keyOn((value & 8) == 8);
        slot2.keyOn((value & 16) == 16);
        slot3.keyOn((value & 32) == 32);
        slot4.keyOn((value & 64) == 64);
    }

    /** Keys on, for one sample, the slots whose operators are set to follow the timer. */
    void trigger() {
        slot1.trigger();
        slot2.trigger();
        slot3.trigger();
        slot4.trigger();
    }

    /** Bit 7 right, bit 6 left, bits 3..5 feedback, bits 0..2 algorithm. */
    void setPanFeedbackAlgorithm(int value) {
        rightMask = (value & 128) == 128 ? -1 : 0;
        leftMask = (value & 64) == 64 ? -1 : 0;
        feedback = value >> 3 & 7;
        algorithm = value & 7;
    }

    /** Bits 4..6 pitch modulation sensitivity, bits 0..1 amplitude modulation sensitivity. */
    void setSensitivity(int value) {
        pitchSensitivity = value >> 4 & 7;
        ampSensitivity = value & 3;
    }

    int render() {
        return render(false, false, false);
    }

    int renderPrev() {
        return render(false, true, false);
    }

    int renderNoise() {
        return render(true, false, false);
    }

    int renderPrevNoise() {
        return render(true, true, false);
    }

    int renderAlt() {
        return render(false, false, true);
    }

    int renderPrevAlt() {
        return render(false, true, true);
    }

    int renderNoiseAlt() {
        return render(true, false, true);
    }

    int renderPrevNoiseAlt() {
        return render(true, true, true);
    }

    /** The right output kept by the last Alt form; the voice does not move. */
    int mix() {
        return kept;
    }

    private int render(boolean noise, boolean prev, boolean alt) {
        previous = output;
        output = step(noise);
        int value = prev ? output + previous >> 1 : output;
        if (alt) {
            kept = value & rightMask;
            return value & leftMask;
        }
        return value & (leftMask | rightMask);
    }

    /** The sum of the carrier slots, 8191 each at full level, times 1024. */
    private int step(boolean noise) {
        int pm = lfo.pitchModulation(pitchSensitivity);
        int am = lfo.ampModulation(ampSensitivity);
        // Feedback 7 feeds back a quarter of the last two outputs, up to two cycles of phase.
        int o1 = slot1.output(feedback == 0 ? 0 : feedback1 + feedback2 >> 9 - feedback, am, pm);
        feedback2 = feedback1;
        feedback1 = o1;
        int o2, o3, out;
        switch (algorithm) {
            case 0:
                o2 = slot2.output(o1, am, pm);
                o3 = slot3.output(o2, am, pm);
                out = last(noise, o3, am, pm);
                break;
            case 1:
                o2 = slot2.output(0, am, pm);
                o3 = slot3.output(o1 + o2, am, pm);
                out = last(noise, o3, am, pm);
                break;
            case 2:
                o2 = slot2.output(0, am, pm);
                o3 = slot3.output(o2, am, pm);
                out = last(noise, o1 + o3, am, pm);
                break;
            case 3:
                o2 = slot2.output(o1, am, pm);
                o3 = slot3.output(0, am, pm);
                out = last(noise, o2 + o3, am, pm);
                break;
            case 4:
                o2 = slot2.output(o1, am, pm);
                o3 = slot3.output(0, am, pm);
                out = o2 + last(noise, o3, am, pm);
                break;
            case 5:
                o2 = slot2.output(o1, am, pm);
                o3 = slot3.output(o1, am, pm);
                out = o2 + o3 + last(noise, o1, am, pm);
                break;
            case 6:
                o2 = slot2.output(o1, am, pm);
                o3 = slot3.output(0, am, pm);
                out = o2 + o3 + last(noise, 0, am, pm);
                break;
            default:
                o2 = slot2.output(0, am, pm);
                o3 = slot3.output(0, am, pm);
                out = o1 + o2 + o3 + last(noise, 0, am, pm);
                break;
        }
        return out << 10;
    }

    private int last(boolean noise, int modulation, int am, int pm) {
        return noise ? slot4.noise(am) : slot4.output(modulation, am, pm);
    }
}
