/*
 * Synthesizes an open or closed hi-hat from the second filtered output of the shared HiHatSource.
 * The closed hat has a short attack and quick decay; the open hat adds a ramp and a longer decay.
 */
package hal8999.drum.synth;

final class HiHatVoice extends Voice {

  private boolean active;
  private Envelope envelope;
  private HiHatSource hiHatSource;

  HiHatVoice(int hz, HiHatSource hiHatSource, boolean closed) {
    if (closed) {
      this.envelope = new Envelope(hz, 150, 0, 1400);
    } else {
      // Starts slightly above full scale (-1024), then ramps 6 units quieter before the final
      // decay.
      this.envelope = new Envelope(hz, 500, -3, 3500, 6, 1600);
    }
    this.hiHatSource = hiHatSource;
  }

  final void trigger() {
    this.active = true;
    this.envelope.reset();
  }

  final void release() {
    this.active = false;
  }

  final int render() {
    if (this.active) {
      // Only the envelope advances here, because DrumSynth.render updates the source.
      return hiHatSource.filterSecond(this.envelope.nextLevel() + this.offset);
    } else {
      return 0;
    }
  }
}
