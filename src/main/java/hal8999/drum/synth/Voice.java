/*
 * Base for the seven drum voices, with trigger, release and render defined by each subclass.
 * pitchOffset and tuneOffset are added into offset, which every voice adds to its envelope levels.
 * Both start at 0, which means full level, until a setter runs.
 */
package hal8999.drum.synth;

abstract class Voice {

  protected int offset;
  protected int pitchOffset;
  protected int tuneOffset;

  abstract void trigger();
  abstract void release();
  abstract int render();

  void setPitch(int x) {
    // Each step of x below 5 adds 1024, so x=3 gives 2048. An x of 0 gives 32768, the level at
    // which the conversions return silence.
    this.pitchOffset = (x == 0) ? 32768 : ((5 - x) << 10);
    this.offset = this.pitchOffset + this.tuneOffset;
  }

  void setTune(int x) {
    this.tuneOffset = (x == 0) ? 32768 : ((5 - x) << 10);
    this.offset = this.pitchOffset + this.tuneOffset;
  }
}
