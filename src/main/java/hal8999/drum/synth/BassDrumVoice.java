/*
 * Synthesizes a bass drum by summing a short click from an envelope alone with two sine
 * oscillators, each shaped by its own envelope. trigger restarts every part and render yields one
 * sample per call until release. The shared offset is added to every level, so a larger offset
 * quietens all three parts.
 */
package hal8999.drum.synth;

final class BassDrumVoice extends Voice {

  private boolean active;
  private Envelope clickEnvelope;
  private Envelope bodyEnvelope;
  private SineOscillator toneOscillator;
  private Envelope decayEnvelope;
  private SineOscillator pitchOscillator;

  BassDrumVoice(int hz) {
    clickEnvelope = new Envelope(hz, 0, 0, 50);
    bodyEnvelope = new Envelope(hz, 50, 12, 500);
    toneOscillator = new SineOscillator(hz, 142);

    decayEnvelope = new Envelope(hz, 50, 12, 500, 3, 2000);
    pitchOscillator = new SineOscillator(hz, 55);
  }

  final void trigger() {
    this.active = true;
    this.clickEnvelope.reset();
    this.bodyEnvelope.reset();
    // Phase 1024 of the 4096-step cycle is a quarter turn, where sineTable is near zero
    // attenuation, so the tone starts at its peak.
    this.toneOscillator.phase = 1024;
    this.decayEnvelope.reset();
    this.pitchOscillator.phase = 1024;
  }

  final void release() {
    this.active = false;
  }

  final int render() {
    if (this.active) {
      return Envelope.attenuate(clickEnvelope.nextLevel() + this.offset) + toneOscillator.nextSample(bodyEnvelope.nextLevel() + this.offset) + pitchOscillator.nextSample(decayEnvelope.nextLevel() + this.offset);
    } else {
      return 0;
    }
  }
}
