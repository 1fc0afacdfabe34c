/*
 * Builds seven drum voices and mixes them into one integer sample per render call. Each slot uses
 * a sampled voice when a file was registered through loadSamples before construction, and
 * otherwise falls back to a synthesized voice. Two shared sources, a Resonator for the snare and a
 * HiHatSource for the cymbal and both hi-hats, are advanced at the start of every render, before
 * any voice reads them. All amplitude work uses a log scale in which 2048 units halve a level and
 * 32768 or more means silence.
 */
package hal8999.drum.synth;

import font.truetype.ConfigException;

import java.io.File;

public final class DrumSynth {

  static final int[] expTable = new int[2048];
  static final int[] sineTable;
  static final int[] logTable;

  static {
    // expTable[i] is 65536 * 2^(-i/2048): entry 0 is 65536 and entry 2047 is just above 32768.
    // Shifting right by band >>> 11 covers larger bands.
    for (int i = 0; i < expTable.length; i++) {
      expTable[i] = (int)((1 << 16) * Math.pow(2, -0.00048828125 * i));
    }
    sineTable = new int[2048];
    double log614 = Math.log(0.00048828125);
    // Stores -2048*log2(sin) over half a cycle, in the same units as expTable: index 1023 gives
    // about 0, and index 0 gives about 21197. Callers take the sign from the other half.
    for (int i = 0; i < 2048; i++) {
      sineTable[i] = (int)(22 * (1 << 10) * Math.log(Math.sin((i + 0.5) * (Math.PI / 2048))) / log614);
    }
    logTable = new int[1 << 16];
    double logStep = Math.log(0.00048828125);
    // Stores 2048*(16 - log2 i), so 65535 maps to about 0 and 32768 maps to 2048. Index 0 has no
    // logarithm and is set to the silence level.
    logTable[0] = 1 << 15;
    for (int i = 1; i < logTable.length; i++) {
      logTable[i] = (int)(22 * (1 << 10) * Math.log(i * (1.0 / 65536)) / logStep);
    }
  }

  private Resonator resonator;
  private HiHatSource hiHatSource;
  private Voice[] voices = new Voice[7];

  public static final String[] drumNames = {
    "BassDrum", "SnareDrum", "LowTom", "HighTom", "Cymbal", "OpenHi-Hat", "ClosedHi-Hat"
  };

  public static void loadSamples(File[] samples) {
    SampleVoice.loadSamples(samples);
  }

  static final double resonanceCoefficient(double cA, double cB, double f, double r) {
    cA /= 1000000;
    cB /= 1000000;
    // Both values are scaled down by 1e6 before the formula 1/(2π√(cA·4.592E07·cB)).
    return 1 / (2 * Math.PI * Math.sqrt(cA * 4.592E07 * cB));
  }

  static final double filterQ(double cA, double cB, double f, double r) {
    cA /= 1000000;
    cB /= 1000000;
    double qFactor = Math.sqrt(146.42857142857142);
    // When cA equals cB, the denominator is 2, so the result is about 12.1/2 = 6.05.
    return qFactor / (Math.sqrt(cA / cB) + Math.sqrt(cB / cA));
  }

  /**
   * Each slot's fallback voice shares the resonator or hiHatSource that is built just above it.
   */
  public DrumSynth(int hz) {
    resonator = new Resonator(hz, 320);
    hiHatSource = new HiHatSource(hz);
    try {
      SampleVoice.checkSample(0);
      voices[0] = new SampleVoice(0);
    }
    catch (ConfigException ce) {
      voices[0] = new BassDrumVoice(hz);
    }
    try {
      SampleVoice.checkSample(1);
      voices[1] = new SampleVoice(1);
    }
    catch (ConfigException ce) {
      voices[1] = new SnareDrumVoice(hz, resonator);
    }
    try {
      SampleVoice.checkSample(2);
      voices[2] = new SampleVoice(2);
    }
    catch (ConfigException ce) {
      voices[2] = new TomVoice(hz, false);
    }
    try {
      SampleVoice.checkSample(3);
      voices[3] = new SampleVoice(3);
    }
    catch (ConfigException ce) {
      voices[3] = new TomVoice(hz, true);
    }
    try {
      SampleVoice.checkSample(4);
      voices[4] = new SampleVoice(4);
    }
    catch (ConfigException ce) {
      voices[4] = new CymbalVoice(hz, hiHatSource);
    }
    try {
      SampleVoice.checkSample(5);
      voices[5] = new SampleVoice(5);
    }
    catch (ConfigException ce) {
      voices[5] = new HiHatVoice(hz, hiHatSource, false);
    }
    try {
      SampleVoice.checkSample(6);
      voices[6] = new SampleVoice(6);
    }
    catch (ConfigException ce) {
      voices[6] = new HiHatVoice(hz, hiHatSource, true);
    }
  }

  public final void releaseAll(boolean movePedal) {
    voices[0].release();
    voices[1].release();
    voices[2].release();
    voices[3].release();
    voices[4].release();
    voices[5].release();
    voices[6].release();
  }

  /**
   * Bits 7 to 2 select the voices in slot order, and bit 0 is ignored. The open and closed hi-hats
   * silence each other. If bits 2 and 1 are both set, the open hat starts and is then released, so
   * the closed hat wins.
   */
  public final void triggerNotes(int notes) {
    if ((notes & 128) == 128) {
      voices[0].trigger();
    }
    if ((notes & 64) == 64) {
      voices[1].trigger();
    }
    if ((notes & 32) == 32) {
      voices[2].trigger();
    }
    if ((notes & 16) == 16) {
      voices[3].trigger();
    }
    if ((notes & 8) == 8) {
      voices[4].trigger();
    }
    if ((notes & 4) == 4) {
      voices[6].release();
      voices[5].trigger();
    }
    if ((notes & 2) == 2) {
      voices[5].release();
      voices[6].trigger();
    }
  }

  public final int render() {
    // The half of the previous output that is fed back into the phase bends the sine shape. The
    // 0xFFF mask keeps the phase within one 4096-step cycle.
    resonator.output = ((resonator.lastOutput >> 1) + resonator.phase) & 0xFFF;
    resonator.phase = (resonator.phase + resonator.step) & 0xFFF;
    int idx = sineTable[resonator.output & 0x7FF];
    int previousOutput = resonator.lastOutput;
    resonator.lastOutput = (resonator.output < 2048) ? (expTable[idx & 0x7FF] >>> (idx >>> 11)) : -(expTable[idx & 0x7FF] >>> (idx >>> 11));
    // output keeps only the falling steps while the wave is positive, and is 0 at every other
    // time.
    if (resonator.lastOutput > 0) {
      resonator.output = resonator.lastOutput - previousOutput;
      if (resonator.output > 0) {
        resonator.output = 0;
      }
    } else {
      resonator.output = 0;
    }

    // Each of the six square waves adds 32768 while its 16-bit phase is in the lowest quarter, so
    // word ranges from 0 to 196608.
    int word = 0;
    word += (hiHatSource.phase0 < 16384) ? 32768 : 0;
    word += (hiHatSource.phase1 < 16384) ? 32768 : 0;
    word += (hiHatSource.phase2 < 16384) ? 32768 : 0;
    word += (hiHatSource.phase3 < 16384) ? 32768 : 0;
    word += (hiHatSource.phase4 < 16384) ? 32768 : 0;
    word += (hiHatSource.phase5 < 16384) ? 32768 : 0;
    hiHatSource.phase0 = (hiHatSource.phase0 + hiHatSource.step0) & 0xFFFF;
    hiHatSource.phase1 = (hiHatSource.phase1 + hiHatSource.step1) & 0xFFFF;
    hiHatSource.phase2 = (hiHatSource.phase2 + hiHatSource.step2) & 0xFFFF;
    hiHatSource.phase3 = (hiHatSource.phase3 + hiHatSource.step3) & 0xFFFF;
    hiHatSource.phase4 = (hiHatSource.phase4 + hiHatSource.step4) & 0xFFFF;
    hiHatSource.phase5 = (hiHatSource.phase5 + hiHatSource.step5) & 0xFFFF;

    // only rising edges of the square mix feed the filters
    int edge;
    if ((edge = word - hiHatSource.lastMix) < 0) {
      edge = 0;
    }
    hiHatSource.outputA = hiHatSource.filterA.process(edge);
    hiHatSource.outputB = hiHatSource.filterB.process(edge);
    // Only word is stored, so the next edge is measured against this sample.
    hiHatSource.lastMix = word;

    // The voices run after the shared sources, so each one reads this sample's values.
    return voices[0].render() + voices[1].render() + voices[2].render() + voices[3].render() +
           voices[4].render() + voices[5].render() + voices[6].render();
  }

  public final void setPitch(int pitch) {
    voices[0].setPitch(pitch);
    voices[1].setPitch(pitch);
    voices[2].setPitch(pitch);
    voices[3].setPitch(pitch);
    voices[4].setPitch(pitch);
    voices[5].setPitch(pitch);
    voices[6].setPitch(pitch);
  }

  public final void setTune(int pitch) {
    voices[0].setTune(pitch);
    voices[1].setTune(pitch);
    voices[2].setTune(pitch);
    voices[3].setTune(pitch);
    voices[4].setTune(pitch);
    voices[5].setTune(pitch);
    voices[6].setTune(pitch);
  }
}
