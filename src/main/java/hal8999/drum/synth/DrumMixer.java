/*
 * Holds three operator channels and fans each register, level, pitch or tune call out to one
 * channel or to all three. render sums one sample from each channel. Preset 0 puts a noise channel
 * in slot 1, and any other preset uses three sine operators.
 */
package hal8999.drum.synth;

public final class DrumMixer {

  public AbstractOperator[] channels;

  public DrumMixer(int preset, int msFrames, int hz) {
    channels = new AbstractOperator[3];
    // The operator classes are chosen only here, so later calls cannot swap a channel's type.
    if (preset == 0) {
      channels[0] = new SineOperator(2539732, hz);
      channels[1] = new NoiseChannel(2539732, hz);
      channels[2] = new SineOperator(2539732, hz);
    } else {
      channels[0] = new SineOperator(2539732, hz);
      channels[1] = new SineOperator(2539732, hz);
      channels[2] = new SineOperator(2539732, hz);
    }
  }

  public final void setAllEnabled(boolean instantPowerUp) {
    channels[0].reset(instantPowerUp);
    channels[1].reset(instantPowerUp);
    channels[2].reset(instantPowerUp);
  }

  public final void setChannelEnabled(int channel, boolean on) {
    channels[channel].setKeyOn(on);
  }

  public final void writeRegister(int value) {
    // For an 8-bit value, the top two bits pick the channel: for example, 0x85 >>> 6 = 2, and a
    // result of 3 is ignored.
    final int which = value >>> 6;
    if (which == 3) {
      return;
    }
    channels[which].setConfig(value);
  }

  public final void setChannelLevel(int channel, int value) {
    channels[channel].writeValue(value);
  }

  public final int render() {
    // Each channel advances exactly once per call.
    return channels[0].nextSample() + channels[1].nextSample() + channels[2].nextSample();
  }

  public final void setPitch(int pitch) {
    channels[0].setAttackOffset(pitch);
    channels[1].setAttackOffset(pitch);
    channels[2].setAttackOffset(pitch);
  }

  public final void setChannelTune(int channel, int pitch) {
    channels[channel].setBaseRate(pitch);
  }

  public final void setChannelPitch(int channel, int pitch) {
    channels[channel].setAttackRate(pitch);
  }
}
