/*
 * Base for a voice that supplies values through getValues. attach must run first, to store the
 * shared PhaseGenerator and call configure; after that, nextSample passes id and those values to
 * weightedSum.
 */
package hal8999.drum.synth;

/**
 * Model of tone generator.
 */
public abstract class Voice2
{
  private PhaseGenerator clock;
  protected final int id;

  public Voice2(final int id) {
    this.id = id;
  }
  
  final Voice2 attach(int depth, PhaseGenerator clock) {
    this.clock = clock;
    configure(depth);
    return this;
  }

  public abstract void configure(final int depth);
  public abstract void reset();
  public abstract void setEnabled(boolean flag);
  public abstract int[] getValues();

  final int nextSample() {
    return clock.weightedSum(id, getValues());
  }
}
