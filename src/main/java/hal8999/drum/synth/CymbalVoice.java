/*
 * Synthesizes a cymbal from the two filtered outputs of a HiHatSource that other voices share.
 * Each output has its own envelope, and trigger restarts both envelopes.
 */
package hal8999.drum.synth;

final class CymbalVoice extends Voice {

  private boolean active;
  private Envelope shellEnvelope;
  private Envelope tailEnvelope;
  private HiHatSource hiHatSource;

  CymbalVoice(int hz, HiHatSource hiHatSource) {
    shellEnvelope = new Envelope(hz, 2000, 12, 16000);
    tailEnvelope = new Envelope(hz, 300, -2, 22000);
    this.hiHatSource = hiHatSource;
  }

  final void trigger() {
    this.active = true;
    this.shellEnvelope.reset();
    this.tailEnvelope.reset();
  }

  final void release() {
    this.active = false;
  }

  final int render() {
    if (this.active) {
      // Reads the filter outputs that DrumSynth.render refreshed earlier in the same sample, and
      // never advances the source itself.
      return HiHatSource.lookupFilter(hiHatSource.outputA, shellEnvelope.nextLevel() + this.offset) + hiHatSource.filterSecond(tailEnvelope.nextLevel() + this.offset);
    } else {
      return 0;
    }
  }
}
