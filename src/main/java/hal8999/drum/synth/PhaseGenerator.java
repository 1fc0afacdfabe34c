/*
 * Twelve 20-bit phase accumulators advance at fixed rates derived from a clock and a sample rate.
 * weightedSum adds up six caller weights, each signed by one high bit of one of two chosen phases.
 * update must run before weightedSum each sample because it refreshes the phases array that
 * weightedSum reads; before the first update every phase is zero.
 */
package hal8999.drum.synth;

final class PhaseGenerator {

    /**
     * Thirteen rows, one per levelIndex; each entry is a single-bit mask on one of bits 15 to 19
     * of a phase.
     */
    private static final int[][] levelTable = {
        {0x10000, 0x20000, 0x20000, 0x40000, 0x40000, 0x80000},
        {0x10000, 0x20000, 0x20000, 0x40000, 0x40000, 0x80000},
        {0x10000, 0x20000, 0x20000, 0x40000, 0x40000, 0x80000},
        {0x10000, 0x20000, 0x20000, 0x40000, 0x40000, 0x80000},
        {0x10000, 0x20000, 0x20000, 0x40000, 0x40000, 0x80000},
        {0x10000, 0x10000, 0x20000, 0x20000, 0x40000, 0x80000},
        {0x10000, 0x10000, 0x20000, 0x20000, 0x40000, 0x80000},
        {0x10000, 0x10000, 0x20000, 0x20000, 0x40000, 0x80000},
        {0x10000, 0x10000, 0x20000, 0x20000, 0x40000, 0x80000},
        {0x10000, 0x10000, 0x20000, 0x20000, 0x40000, 0x80000},
        {0x10000, 0x10000, 0x20000, 0x20000, 0x40000, 0x80000},
        {0x10000, 0x10000, 0x20000, 0x20000, 0x40000, 0x80000},
        {0x08000, 0x10000, 0x10000, 0x20000, 0x20000, 0x40000}
    };
    /**
     * Divisors used with freqShiftTable; 478 is twice 239 and its shift is one more, so entries 0
     * and 12 yield the same step.
     */
    private static final int[] freqTable = {
        478, 451, 426, 402, 379, 358, 338, 319, 301, 284, 268, 253, 239
    };
    private static final int[] freqShiftTable = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0
    };
    /**
     * Each phase lives both in its own field, which accumulates, and in phases, which weightedSum
     * reads.
     */
    private int phaseStep0, phase0, phaseStep1, phase1, phaseStep2,
            phase2, phaseStep3, phase3, phaseStep4, phase4, phaseStep5,
            phase5, phaseStep6, phase6, phaseStep7, phase7, phaseStep8,
            phase8, phaseStep9, phase9, phaseStep10, phase10, phaseStep11,
            phase11;
    private int[] phases = new int[12];

    private static final int computeStep(int clock, int sampleRate, int index) {
        // Step = clock / divisor * 2^(shift+15) / sampleRate, rounded; for example, clock 4000000,
        // divisor 451, shift 1 and sample rate 62500 give about 9300 per sample.
        return Math.round((float) clock / freqTable[index] * (1 << freqShiftTable[index] + 15) / sampleRate);
    }

    PhaseGenerator(int clock, int sampleRate) {
        // The first oscillator uses the last table entry
        int index = 12;
        phaseStep0 = computeStep(clock, sampleRate, index);
        phaseStep1 = computeStep(clock, sampleRate, 1);
        phaseStep2 = computeStep(clock, sampleRate, 2);
        phaseStep3 = computeStep(clock, sampleRate, 3);
        phaseStep4 = computeStep(clock, sampleRate, 4);
        phaseStep5 = computeStep(clock, sampleRate, 5);
        phaseStep6 = computeStep(clock, sampleRate, 6);
        phaseStep7 = computeStep(clock, sampleRate, 7);
        phaseStep8 = computeStep(clock, sampleRate, 8);
        phaseStep9 = computeStep(clock, sampleRate, 9);
        phaseStep10 = computeStep(clock, sampleRate, 10);
        phaseStep11 = computeStep(clock, sampleRate, 11);
    }

    final void update() {
        // Masking with 0xFFFFF wraps each phase at 2^20, so bit 19 toggles once per half turn.
        phases[0] = phase0 = phase0 + phaseStep0 & 0xFFFFF;
        phases[1] = phase1 = phase1 + phaseStep1 & 0xFFFFF;
        phases[2] = phase2 = phase2 + phaseStep2 & 0xFFFFF;
        phases[3] = phase3 = phase3 + phaseStep3 & 0xFFFFF;
        phases[4] = phase4 = phase4 + phaseStep4 & 0xFFFFF;
        phases[5] = phase5 = phase5 + phaseStep5 & 0xFFFFF;
        phases[6] = phase6 = phase6 + phaseStep6 & 0xFFFFF;
        phases[7] = phase7 = phase7 + phaseStep7 & 0xFFFFF;
        phases[8] = phase8 = phase8 + phaseStep8 & 0xFFFFF;
        phases[9] = phase9 = phase9 + phaseStep9 & 0xFFFFF;
        phases[10] = phase10 = phase10 + phaseStep10 & 0xFFFFF;
        phases[11] = phase11 = phase11 + phaseStep11 & 0xFFFFF;
    }

    /**
     * levelIndex must lie in 0..12 and weights must hold at least six entries; phaseA is phase
     * levelIndex mod 12 and phaseB is the one seven places later, so index 5 reads phases 5 and 0,
     * and index 12 reads phases 0 and 7.
     */
    final int weightedSum(int levelIndex, int[] weights) {
        int[] levelRow = levelTable[levelIndex];
        int phaseA = phases[levelIndex % 12];
        int phaseB = phases[(levelIndex + 7) % 12];

        // Each weight is added or subtracted depending on one phase bit
        int sum = ((phaseA & levelRow[0]) == 0 ? -weights[0] : weights[0])
                + ((phaseB & levelRow[1]) == 0 ? weights[1] : -weights[1])
                + ((phaseA & levelRow[2]) == 0 ? weights[2] : -weights[2])
                + ((phaseB & levelRow[3]) == 0 ? -weights[3] : weights[3])
                + ((phaseA & levelRow[4]) == 0 ? -weights[4] : weights[4])
                + ((phaseA & levelRow[5]) == 0 ? weights[5] : -weights[5]);
        // With every mask bit clear and all weights 1, the terms are -1 + 1 + 1 - 1 - 1 + 1, which
        // sum to 0.
        return sum;
    }
}
