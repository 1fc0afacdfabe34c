/*
 * Synthesizes a low or high tom from a filtered click plus a sine whose phase increment gets an
 * extra bend that decays over a few units. The high and low variants differ only in their envelope
 * times, filter values and frequencies. The oscillator is stepped inline rather than with
 * nextSample, because each sample adds the bend to the step. trigger restarts all three envelopes
 * and sets the phase to a quarter turn.
 */
package hal8999.drum.synth;

final class TomVoice extends Voice {

  private boolean active;
  private Envelope envelopeA;
  private ToneFilter toneFilter;
  private Envelope envelopeB;
  private SineOscillator oscillator;
  private Envelope ringEnvelope;
  private int ringStep;

  TomVoice(int hz, boolean high) {
    if (high) {
      this.envelopeA = new Envelope(hz, 0, -6, 3);
      this.toneFilter = new ToneFilter(hz, 6000);
      this.envelopeB = new Envelope(hz, 15, 7, 2400);
      this.oscillator = new SineOscillator(hz, 190);
      configureRing(hz, 160, 10);
    } else {
      this.envelopeA = new Envelope(hz, 1, -3, 3);
      this.toneFilter = new ToneFilter(hz, 5000);
      // Only the low tom ramps, rising 2 units in level before its decay.
      this.envelopeB = new Envelope(hz, 15, 6, 100, -2, 4000);
      this.oscillator = new SineOscillator(hz, 142);
      configureRing(hz, 48, 5);
    }
  }

  private void configureRing(int hz, int freq, int millis) {
    // ringStep is the phase increment for freq, and it is scaled down by the ring envelope in
    // render.
    this.ringStep = (freq << 12) / hz;
    // With no attack curve, the ring envelope starts at level 0, which is full bend, and then
    // decays over millis units.
    this.ringEnvelope = new Envelope(hz, 0, 0, millis);
  }

  final void trigger() {
    this.active = true;
    this.envelopeA.reset();
    this.envelopeB.reset();
    this.oscillator.phase = 1024;
    this.ringEnvelope.reset();
  }

  final void release() {
    this.active = false;
  }

  final int render() {
    if (this.active) {
      int tone = toneFilter.process(Envelope.attenuate(this.envelopeA.nextLevel() + this.offset));
      int level = this.envelopeB.nextLevel() + this.offset;
      int ringLevel = this.ringEnvelope.nextLevel();
      // the ring envelope adds a decaying extra phase increment to the oscillator
      int bend = (ringLevel < 32768) ? ((this.ringStep * DrumSynth.expTable[ringLevel & 0x7FF]) >>> ((ringLevel >>> 11) + 16)) : 0;
      int lastPhase = oscillator.phase;
      oscillator.phase = (oscillator.phase + oscillator.step + bend) & 0xFFF;
      int band = DrumSynth.sineTable[lastPhase & 0x7FF] + level;
      // Applies the same log-to-linear conversion as SineOscillator.nextSample: 32768 or more is
      // silent, and the sign follows the half cycle.
      return tone + ((band >= 32768) ? 0 : (lastPhase < 2048) ? (DrumSynth.expTable[band & 0x7FF] >>> (band >>> 11)) : -(DrumSynth.expTable[band & 0x7FF] >>> (band >>> 11)));
    } else {
      // The filter continues on zeros after release so that its tail decays.
      return this.toneFilter.process(0);
    }
  }
}
