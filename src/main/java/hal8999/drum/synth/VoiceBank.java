/*
 * Holds thirteen voices that share one PhaseGenerator. Each voice is attached with the bank's
 * depth, setKeys enables or disables voices from key bits, and nextSample advances the clock once
 * and then sums the voices' samples. A bank built from another bank runs at half that bank's
 * sample rate, with depth one lower and the same base clock.
 */
package hal8999.drum.synth;

/**
 * Collection of tone generator.
 */
public final class VoiceBank
{
  private final int depth;
  private PhaseGenerator clock;
  private Voice2 voice0, voice1, voice2, voice3, voice4, voice5;
  private Voice2 voice6, voice7, voice8, voice9, voice10, voice11, voice12;
  private Voice2[] voices;
  private final int baseClock;
  private final int sampleRate;
  private int key;

  public VoiceBank(int depth, int baseClock, Voice2[] voices) {
    // This form runs at sample rate 998400 with depth 0.
    this(998400, baseClock, 0, voices);
  }
  
  public VoiceBank(VoiceBank bank, Voice2[] voices) {
    this(bank.sampleRate >>> 1, bank.baseClock, bank.depth - 1, voices);
  }

  private VoiceBank(int sampleRate, int baseClock, int depth,
      Voice2[] voices) {
    this.sampleRate = sampleRate;
    this.baseClock = baseClock;
    this.depth = depth;
    this.clock = new PhaseGenerator(sampleRate, baseClock);

    this.voices = voices;
    // voices needs at least 13 entries; attach returns the voice itself, which is kept in the
    // matching field.
    voice0 = voices[0].attach(depth, clock);
    voice1 = voices[1].attach(depth, clock);
    voice2 = voices[2].attach(depth, clock);
    voice3 = voices[3].attach(depth, clock);
    voice4 = voices[4].attach(depth, clock);
    voice5 = voices[5].attach(depth, clock);
    voice6 = voices[6].attach(depth, clock);
    voice7 = voices[7].attach(depth, clock);
    voice8 = voices[8].attach(depth, clock);
    voice9 = voices[9].attach(depth, clock);
    voice10 = voices[10].attach(depth, clock);
    voice11 = voices[11].attach(depth, clock);
    voice12 = voices[12].attach(depth, clock);
    // All 13 key bits start set, so a voice is first switched on by a setKeys call that clears its
    // bit.
    key = (1 << 13) - 1;
  }

  public final void reset() {
    // Keys that were clear get setEnabled(false) before each voice's own reset runs.
    setKeys((1 << 13) - 1, (1 << 13) - 1);
    for (int v = 0; v < 13; v++) {
      voices[v].reset();
    }
  }
  
  /**
   * Key change.
   * 
   * @param keys Key information, a 0 bit enables the voice.
   * @param mask Bits of the keys that may be changed.
   */
  public final void setKeys(final int keys, final int mask) {
    // Only bits inside mask that differ from the stored keys lead to a setEnabled call; for
    // example, with all keys set, setKeys(0x1ffe, 1) enables only voice0.
    final int changed = (key ^ keys) & mask;
    if (changed == 0) {
      return;
    }
    key = (key & ~mask) | (keys & mask);
    if ((changed & 1) != 0) {
      voice0.setEnabled((keys & 1) == 0);
    }
    if ((changed & 1 << 1) != 0) {
      voice1.setEnabled((keys & (1 << 1)) == 0);
    }
    if ((changed & 1 << 2) != 0) {
      voice2.setEnabled((keys & (1 << 2)) == 0);
    }
    if ((changed & 1 << 3) != 0) {
      voice3.setEnabled((keys & (1 << 3)) == 0);
    }
    if ((changed & 1 << 4) != 0) {
      voice4.setEnabled((keys & (1 << 4)) == 0);
    }
    if ((changed & 1 << 5) != 0) {
      voice5.setEnabled((keys & (1 << 5)) == 0);
    }
    if ((changed & 1 << 6) != 0) {
      voice6.setEnabled((keys & (1 << 6)) == 0);
    }
    if ((changed & 1 << 7) != 0) {
      voice7.setEnabled((keys & (1 << 7)) == 0);
    }
    if ((changed & 1 << 8) != 0) {
      voice8.setEnabled((keys & (1 << 8)) == 0);
    }
    if ((changed & 1 << 9) != 0) {
      voice9.setEnabled((keys & (1 << 9)) == 0);
    }
    if ((changed & 1 << 10) != 0) {
      voice10.setEnabled((keys & (1 << 10)) == 0);
    }
    if ((changed & 1 << 11) != 0) {
      voice11.setEnabled((keys & (1 << 11)) == 0);
    }
    if ((changed & 1 << 12) != 0) {
      voice12.setEnabled((keys & (1 << 12)) == 0);
    }
  }

  /** Generate and merge the samples produced by the voices. */
  public final int nextSample() {
    // The clock updates once per sample, before any voice reads it, so all 13 voices use the same
    // clock state.
    clock.update();
    return voice0.nextSample() +
        voice1.nextSample() +
        voice2.nextSample() +
        voice3.nextSample() +
        voice4.nextSample() +
        voice5.nextSample() +
        voice6.nextSample() +
        voice7.nextSample() +
        voice8.nextSample() +
        voice9.nextSample() +
        voice10.nextSample() +
        voice11.nextSample() +
        voice12.nextSample();
  }
}
