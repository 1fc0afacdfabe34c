package hal8999.drum.synth;

import hal8999.util.LowPassFilter;

/**
 * First-order low-pass at cutoff frequency f, for levels up to 65536.
 */
final class ToneFilter extends LowPassFilter {

  ToneFilter(int hz, int f) {
    super(hz, 8);
    setCutoff(1 / (2 * Math.PI * f), false);
  }
}
