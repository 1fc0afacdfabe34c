/*
 * Holds the state shared by the metallic voices: six 16-bit phase accumulators whose square-wave
 * mix DrumSynth.render advances once per sample, and two resonance filters fed with the rising
 * edges of that mix. outputA and outputB hold the latest filtered values for voices to read within
 * the same sample. lookupFilter applies a log-scale level to such a value.
 */
package hal8999.drum.synth;

import hal8999.util.ResonanceFilter;

final class HiHatSource {

  int step0;
  int phase0;
  int step1;
  int phase1;
  int step2;
  int phase2;
  int step3;
  int phase3;
  int step4;
  int phase4;
  int step5;
  int phase5;
  int lastMix;

  ResonanceFilter filterA;
  ResonanceFilter filterB;
  int outputA;
  int outputB;

  HiHatSource(int hz) {
    // Each step is a constant divided by the sample rate, so the pitch of each square stays the
    // same at any hz.
    step0 = 37355520 / hz;
    step1 = 46530560 / hz;
    step2 = 53739520 / hz;
    step3 = 76021760 / hz;
    step4 = 50462720 / hz;
    step5 = 29491200 / hz;
    double cA = DrumSynth.resonanceCoefficient(0.0068, 0.0068, 560.0, 82000.0);
    double qA = DrumSynth.filterQ(0.0068, 0.0068, 560.0, 82000.0);
    // The filter Q is half the value that filterQ returns, and filterB differs from filterA only
    // in the values it is given.
    filterA = new ResonanceFilter(hz, cA, qA / 2);
    double cB = DrumSynth.resonanceCoefficient(0.0033, 0.0033, 560.0, 82000.0);
    double qB = DrumSynth.filterQ(0.0033, 0.0033, 560.0, 82000.0);
    filterB = new ResonanceFilter(hz, cB, qB / 2);
  }

  final int filterSecond(int level) {
    return lookupFilter(outputB, level);
  }

  static int lookupFilter(int response, int level) {
    // Converts the magnitude to log units, adds the attenuation, and converts back with the
    // original sign. For example, 32768 at level 2048 gives 2048 + 2048 = 4096, which yields
    // 16384.
    if (response < 0) {
      if (response < -65535) {
        // Clamped so that the magnitude stays within logTable's 65536 entries.
        response = -65535;
      }
      if ((level = DrumSynth.logTable[-response] + level) >= 32768) {
        return 0;
      }
      // A negative sum would give a negative shift, so it is floored at full scale.
      if (level < 0) {
        level = 0;
      }
      return -(DrumSynth.expTable[level & 0x7FF] >>> (level >>> 11));
    } else {
      if (response > 65535) {
        response = 65535;
      }
      if ((level = DrumSynth.logTable[response] + level) >= 32768) {
        return 0;
      }
      if (level < 0) {
        level = 0;
      }
      return DrumSynth.expTable[level & 0x7FF] >>> (level >>> 11);
    }
  }
}
