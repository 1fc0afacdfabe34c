/*
 * Plays a drum from a sample table loaded once per slot and shared by every SampleVoice in that
 * slot. loadSamples must run before checkSample and construction, because checkSample throws
 * ConfigException for an empty slot and DrumSynth then picks a synthesized voice. Pitch and tune
 * combine into one attenuation that is passed to the table engine.
 */
package hal8999.drum.synth;

import font.truetype.ConfigException;

import java.io.File;
import java.util.Arrays;

final class SampleVoice extends Voice {

  private static final int[] unitTable = new int[16];
  static {
    Arrays.fill(unitTable, 32768);
  }

  private static final File[] sampleFiles = new File[7];
  private static int[][] sampleCache = new int[7 + 1][];
  static {
    // Slot 7 is a 16-entry table of 32768, used when a file fails to load.
    sampleCache[7] = new int[16];
    Arrays.fill(sampleCache[7], 32768);
  }

  static void loadSamples(File[] sampleFiles) {
    for (int i = 0; i < sampleFiles.length; i++) {
      SampleVoice.sampleFiles[i] = sampleFiles[i];
    }
  }

  static final void checkSample(int pos) throws ConfigException {
    if (sampleFiles[pos] == null) throw new ConfigException("No File");
  }

  private LookupTable engine;

  SampleVoice(int pos) {
    // Loading happens only on the first construction for a slot; later instances reuse the cached
    // table.
    if (sampleCache[pos] == null) { 
      sampleCache[pos] = LookupTable.loadTable(new StringBuffer("CMU-800[").append(DrumSynth.drumNames[pos]).append("]").toString(), sampleFiles[pos], true);
      if (sampleCache[pos] == null) {
        sampleCache[pos] = SampleVoice.sampleCache[7];
      }
    }
    engine = new LookupTable(sampleCache[pos]);
  }

  final void trigger() {
    this.engine.start();
  }

  final void release() {
    this.engine.stop(false);
  }

  final int render() {
    return this.engine.nextSample();
  }

  final void setPitch(int x) {
    this.pitchOffset = (x == 0) ? 32768 : ((5 - x) << 10);
    updateOffsets();
  }

  final void setTune(int x) {
    // Tune is offset by two further steps compared with Voice, so setTune(3) gives 0 and
    // setPitch(3) gives 2048.
    this.tuneOffset = (x == 0) ? 32768 : (((5 - x) - 2) << 10);
    updateOffsets();
  }

  private void updateOffsets() {
    // Either value at 32768 gives a combined 32768 rather than a larger sum.
    if (this.pitchOffset == 32768 || this.tuneOffset == 32768) {
      this.offset = 32768;
    } else {
      this.offset = this.pitchOffset + this.tuneOffset;
    }
    this.engine.setAttenuation(this.offset);
  }
}
