/*
 * Sine oscillator with a 4096-step phase whose output level is set by a log attenuation on each
 * call.
 */
package hal8999.drum.synth;

final class SineOscillator {

  int step;
  int phase;

  SineOscillator(int hz, int freq) {
    // Phase units per sample: 142 at hz 44100 gives 581696/44100, truncated to 13.
    this.step = ((freq << 12) / hz);
  }

  final int nextSample(int lookupBand) {
    int lastPhase = this.phase;
    this.phase += this.step;
    this.phase &= 0xFFF;
    // Uses the phase from before the advance. Index & 0x7FF folds both halves onto the half-cycle
    // table, and a sum of 32768 or more returns silence.
    if ((lookupBand = DrumSynth.sineTable[lastPhase & 0x7FF] + lookupBand) >= 32768) {
      return 0;
    }
    return (lastPhase < 2048) ? (DrumSynth.expTable[lookupBand & 0x7FF] >>> (lookupBand >>> 11)) : -(DrumSynth.expTable[lookupBand & 0x7FF] >>> (lookupBand >>> 11));
  }
}
