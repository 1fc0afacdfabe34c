/*
 * Produces six output values per step from one shared attenuation, signal, which steps down
 * through decayTable while enabled and rises by 256 per step while disabled. setEnabled picks the
 * direction and the step period. getValues must be called once per tick: it counts ticks and, when
 * a step falls due, turns signal plus each slot's scaler into an exponential Q16 value. Level
 * scalers come from setSlotLevel, and step periods come from setDecay, setRelease and setDetune
 * through computePeriod.
 */
package hal.sound.boards;

import hal8999.drum.synth.Voice2;

import java.util.Arrays;

final class LfoEnvelope extends Voice2 {
    private static final int[] pitchTable, decayTable, levelTable;

    static {
        // Q16;    2^(-i / 2048)
        pitchTable = new int[2048];
        for (int i = 0, count = pitchTable.length; i < count; i++) {
            pitchTable[i] = (int)(65536d * Math.pow(2d, -i / 2048d));
        }

        // Q15;    1 down towards 2^-15 in 256 geometric steps
        double n = Math.pow(1d / (1 << 15), 1d / (decayTable = new int[256]).length);
        for (int i = 0, count = decayTable.length; i < count; i++) {
            decayTable[i] = (int)((1 << 15) * Math.pow(n, i));
        }

        // Q15 level scalers
        levelTable = new int[] {32768, 16384, 14336, 12288, 10240, 8192};
    }

    // number of ticks per envelope step, scaled by note and octave through the detune amount
    private static int computePeriod(int note, int octave, int envelopeRate, int detune) {
        // Example: note 12, octave 0 and detune 100 give (2 - 1) * 1 = 1, so the period is twice
        // envelopeRate. Note 0 with octave 0 gives 0, which leaves the rate unchanged whatever the
        // detune.
        double dCent = (Math.pow(2d, note / 12d - octave) - 1d) * detune / 100d;
        return (int)((dCent + 1d) * envelopeRate);
    }

    private int[] values;
    private int tickPeriod, period, ramp, decay, release, releasePeriod, octave, detune;
    private boolean slope;

    private int signal = 32768;    // attenuation; 32768 is silent
    private int tickAccumulator;

    private int scale0, scale1, scale2, scale3, scale4, scale5;

    LfoEnvelope(int slot) {
        super(slot);
        values = new int[6];
    }

    /**
     * octave is used only when a period is next recomputed, so set it before setDecay, setRelease
     * or setDetune.
     */
    public final void configure(int octave) {
        this.octave = octave;
    }

    public final void reset() {
        period = 0;
        signal = 32768;
        Arrays.fill(values, 0);
    }

    public final void setEnabled(boolean enabled) {
        slope = enabled;
        tickAccumulator = 0;
        if (enabled) {
            // The search stops at the first table entry not above signal, so enabling during the
            // rise continues from the current level. If signal is below every entry, as it is at
            // 0, stepping stops and signal keeps its value.
            ramp = 0;
            if (signal < 32768) {
                while (ramp < decayTable.length && decayTable[ramp] > signal) {
                    ramp++;
                }
                if (ramp == decayTable.length) {
                    period = 0;
                    return;
                }
            }
            period = tickPeriod;
            signal = decayTable[ramp];
        } else {
            period = releasePeriod;
        }
    }

    public final int[] getValues() {
        if (period > 0) {
            // A period of 0 means no stepping. Each call counts one tick, and only the call that
            // reaches period moves signal and recomputes values.
            if (++tickAccumulator == period) {
                tickAccumulator = 0;
                if (slope) {
                    if (++ramp >= decayTable.length) {
                        signal = 0;
                        period = 0;
                    } else {
                        signal = decayTable[ramp];
                    }
                } else {
                    // Once attenuation reaches 32768, all outputs are zeroed and stepping stops
                    // until the next setEnabled.
                    signal += 256;

                    if (signal >= 32768) {
                        period = 0;
                        Arrays.fill(values, 0);
                        return values;
                    }
                }

                // offset is in 1/2048-octave units: the low 11 bits pick the fraction from
                // pitchTable and the remaining bits shift it right. Example: offset 2048 gives
                // 65536 >>> 1 = 32768, and offset 4096 gives 16384.
                int offset;
                values[0] = (pitchTable[(offset = signal + scale0) & 2047] >>> (offset >>> 11));
                values[1] = (pitchTable[(offset = signal + scale1) & 2047] >>> (offset >>> 11));
                values[2] = (pitchTable[(offset = signal + scale2) & 2047] >>> (offset >>> 11));
                values[3] = (pitchTable[(offset = signal + scale3) & 2047] >>> (offset >>> 11));
                values[4] = (pitchTable[(offset = signal + scale4) & 2047] >>> (offset >>> 11));
                values[5] = (pitchTable[(offset = signal + scale5) & 2047] >>> (offset >>> 11));
            }
        }

        // The same array is returned on every call and is overwritten in place on later steps.
        return values;
    }

    /**
     * Slot order is reversed: slot 0 sets scale5 and slot 5 sets scale0. level must be 0..5 to
     * index levelTable.
     */
    final void setSlotLevel(int slot, int level) {
        int scaler = levelTable[level];
        switch (slot) {
        case 0: scale5 = scaler;    break;
        case 1: scale4 = scaler;    break;
        case 2: scale3 = scaler;    break;
        case 3: scale2 = scaler;    break;
        case 4: scale1 = scaler;    break;
        case 5: scale0 = scaler;    break;
        }
    }

    final void setDecay(int value) {
        // Example: value 25600 gives rate 100. The +1 keeps the period at least 1 when
        // computePeriod returns 0, so an enabled voice still steps.
        decay = value / decayTable.length;
        tickPeriod = computePeriod(id, octave, decay, detune) + 1;
    }

    final void setRelease(int value) {
        // (value << 8) / 32768 equals value / 128, so for example 32768 gives 256.
        release = (value << 8) / 32768;
        releasePeriod = computePeriod(id, octave, release, detune) + 1;
    }

    /**
     * Both periods are recomputed because detune enters each; they use the stored rates, which
     * stay 0 until setDecay and setRelease are called.
     */
    final void setDetune(int value) {
        detune = value;
        tickPeriod = computePeriod(id, octave, decay, detune) + 1;
        releasePeriod = computePeriod(id, octave, release, detune) + 1;
    }
}
