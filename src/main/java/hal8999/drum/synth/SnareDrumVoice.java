/*
 * Synthesizes a snare by summing a click, a 340-frequency tone, and the shared Resonator's output
 * shaped by a decay envelope. Only the resonator part runs through a resonance filter, which keeps
 * running after release so it can ring out. trigger restarts the envelopes and the tone phase.
 */
package hal8999.drum.synth;

import hal8999.util.ResonanceFilter;

final class SnareDrumVoice extends Voice {

  private boolean active;
  private Envelope attackEnvelope;
  private Envelope bodyEnvelope;
  private SineOscillator toneOscillator;
  private Envelope decayEnvelope;
  private Resonator resonator;
  private ResonanceFilter filter;

  SnareDrumVoice(int hz, Resonator resonator) {
    // preDecay 0 means no attack curve, so the click starts at 1024 and decays over 20 units.
    attackEnvelope = new Envelope(hz, 0, 3, 20);
    bodyEnvelope = new Envelope(hz, 0, 13, 1100);
    toneOscillator = new SineOscillator(hz, 340);

    decayEnvelope = new Envelope(hz, 75, -10, 2600);
    this.resonator = resonator;
    filter = new ResonanceFilter(hz, 8000.0, 24);
  }

  final void trigger() {
    this.active = true;
    this.attackEnvelope.reset();
    this.bodyEnvelope.reset();
    this.toneOscillator.phase = 1024;
    this.decayEnvelope.reset();
  }

  final void release() {
    this.active = false;
  }

  final int render() {
    if (this.active) {
      int tone = Envelope.attenuate(attackEnvelope.nextLevel() + this.offset) + toneOscillator.nextSample(bodyEnvelope.nextLevel() + this.offset);
      // resonator.output is computed by DrumSynth.render earlier in the same sample.
      return tone + filter.process(HiHatSource.lookupFilter(resonator.output, decayEnvelope.nextLevel() + this.offset));
    } else {
      // The filter keeps receiving zeros, so its stored energy decays instead of stopping
      // abruptly.
      return filter.process(0);
    }
  }
}
