/*
 * Produces a log-scale attenuation level, one per nextLevel call, in three stages: an attack
 * curve, an optional ramp toward endLevel, and a linear rise to silence at 32768. Times are given
 * in tenths of a millisecond, since samples = hz * time / 10000. reset must be called before
 * nextLevel, and it can be called again to restart the envelope.
 */
package hal8999.drum.synth;

final class Envelope {

  static final int attenuate(int band) {
    // Converts a log level to a linear amplitude: 0 gives 65536, 2048 gives 32768, and 32768 or
    // more gives 0.
    return (band < 32768) ? (DrumSynth.expTable[band & 0x7FF] >>> (band >>> 11)) : 0;
  }

  Envelope(int hz, int prec, int decay, int t) {
    this(hz, prec, decay, 0, 0, t);
  }

  Envelope(int hz, int preDecayMillis, int initialDecay, int postDecayMillis, int plateauOver, int decayOver) {
    // Each unit of initialDecay adds 1024/3, so 12 gives 4096, a quarter of full amplitude.
    this.startLevel = ((initialDecay << 10) / 3);
    this.endLevel = (((initialDecay + plateauOver) << 10) / 3);
    this.curve = new int[(hz * preDecayMillis) / 10000];
    int finalExpScalar = 28672 - this.startLevel;
    double raised = Math.pow(1.0 / finalExpScalar, 1.0 / this.curve.length);
    for (int i = 0; i < this.curve.length; i++) {
      // Entry 0 is 28672. The entries fall exponentially toward about startLevel + 1, so the
      // attack grows louder over preDecayMillis.
      int root = (int)(finalExpScalar * Math.pow(raised, i));
      curve[i] = root + this.startLevel;
    }
    this.rampCount = hz * postDecayMillis / 10000;

    // With no ramp time but differing levels, the ramp becomes a single jump of the full
    // difference.
    if (rampCount != 0) {
      if (this.endLevel == this.startLevel) {
        this.rampPeriod = this.rampCount;
        this.rampStep = 0;
      } else {
        // rampPeriod is the number of samples between steps, and rampStep is sized so that
        // rampCount samples cover endLevel - startLevel.
        this.rampPeriod = (int)Math.ceil(hz * postDecayMillis / (double)(Math.abs(this.endLevel - this.startLevel) * 100 * 5));
        this.rampStep = (this.rampPeriod == 0) ? 0 : (int)((double)(this.endLevel - this.startLevel) * 1000 * 10 / (hz * postDecayMillis / this.rampPeriod));
      }
    } else {
      this.rampStep = this.endLevel - this.startLevel;
      if (this.rampStep != 0) {
        this.rampCount = 1;
        this.rampPeriod = 1;
      }
    }

    // With hz 44100 and decayOver 500 from level 4096, this gives period ceil(1.538) = 2 and step
    // 26, which reaches silence after about 2205 samples.
    this.decayPeriod = (int)Math.ceil(hz * decayOver / (double)((32768 - this.endLevel) * 100 * 5));
    this.decayStep = (this.decayPeriod == 0) ? 0 : (int)((double)(32768 - this.endLevel) * 1000 * 10 / (hz * decayOver / this.decayPeriod));
  }

  private int startLevel;
  private int endLevel;
  private int[] curve;
  private int rampStep;
  private int decayStep;
  private int level;
  private int rampCount;
  private int rampPeriod;
  private int decayPeriod;
  private int curveIndex;
  private int rampTick;
  private int decayTick;
  private int remainingRamp;

  final void reset() {
    // An attack curve starts the envelope from silence. Without one, the envelope starts directly
    // at startLevel.
    this.level = (this.curve.length == 0) ? this.startLevel : 32768;
    this.decayTick = 0;
    this.rampTick = 0;
    this.curveIndex = 0;
    this.remainingRamp = this.rampCount;
  }

  final int nextLevel() {
    // The level is returned before it advances, so the first call after reset gives the reset
    // value.
    int returnLevel = this.level;
    if (curveIndex < this.curve.length) {
      this.level = curve[curveIndex++];
    } else if (this.remainingRamp > 0) {
      this.rampTick = (this.rampTick + 1) % this.rampPeriod;
      if (this.rampTick == 0) {
        this.level += this.rampStep;
      }
      this.remainingRamp--;
    } else if (this.level < 32768) {
      this.decayTick = (this.decayTick + 1) % this.decayPeriod;
      if (this.decayTick == 0) {
        this.level += this.decayStep;
      }
    }
    return returnLevel;
  }
}
