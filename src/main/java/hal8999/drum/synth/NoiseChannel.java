/*
 * Operator channel that turns the log amplitude from getShift into a signed square, positive while
 * the phase is below 49152 and negative above. It then runs the square through two low-pass
 * filters in series and applies the level last.
 */
package hal8999.drum.synth;

import hal8999.util.LowpassFilter;

final class NoiseChannel extends AbstractOperator {

  private LowpassFilter filter;
  private LowpassFilter resonator2;

  NoiseChannel(int freq, int hz) {
    super(freq, hz);
    resonator2 = new LowpassFilter(hz, 78.0, 1.41);
    double c = 1 / (2 * Math.PI * Math.sqrt(1.02e-06));
    double qFactor = 1 / (Math.sqrt(0.45333333333333337) + Math.sqrt(0.45333333333333337));
    filter = new LowpassFilter(hz, c, qFactor);
  }

  protected final int getShift() {
    return 0;
  }

  protected final int computeOutput(int phase, int shift, int level) {
    int word;
    if ((phase < (3 << 14))) {
      word = (shift < 32768) ? (expTable[shift & 0x7FF] >>> (shift >>> 11)) : 0;
    } else {
      word = (shift < 32768) ? -(expTable[shift & 0x7FF] >>> (shift >>> 11)) : 0;
    }
    // The inner filter, resonator2, runs first, and the level is applied after both filters.
    return attenuate(filter.process(resonator2.process(word)), level);
  }
}
