/*
 * Mutable state of the shared oscillator that DrumSynth.render advances and the snare reads.
 */
package hal8999.drum.synth;

final class Resonator {

  int step;
  int phase;
  int lastOutput;
  int output;

  Resonator(int hz, int freq) {
    // Advances the 4096-step phase 320 cycles per second.
    this.step = 1310720 / hz;
  }
}
