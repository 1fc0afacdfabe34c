/*
 * Emulates a tone and noise sound chip: writeRegister decodes register bytes into three tone
 * dividers, a noise setting and four volume indices, and nextSample sums the present outputs
 * before advancing the phase counters. Dividers become phase steps scaled by the clock-to-sample
 * ratio held in clockRate. Volume indices become weights through the levels table that setVolume
 * builds, so setVolume must run after reset.
 */
package hal8999.drum.synth;

/**
 * PSG chip model.
 */
public final class ChipChannel
{
  private static final int[] divisors = { 16, 32, 64 };

  private static final int[] levelTable = new int[16];

  static {
    // Each index lowers the level by a factor of 2^(-1/3), so every third index halves it: index 3
    // gives 8192, and index 15 is set to 0.
    for (int i = 0; i < 15; i++) {
      levelTable[i] = (int) (16384 * Math.pow(2, i / -3.0));
    }
    levelTable[15] = 0;
  }

  private static final char[] signatureChars =
      "Copyright (c) 2020 Jane Example ( JEXAMPLE )".toCharArray();

  private boolean useLowBit;
  private boolean noiseMode;
  private final int channelId;
  private final int clockRate;
  private int regSelect;
  private int[] regs = new int[8];
  private int[] steps = new int[4];
  private int[] phases = new int[4];
  private int lfsrHigh;
  private int lfsrLow;
  private int noiseBit;
  private int[] weights = new int[4];
  private int[] levels = new int[16];
  private boolean positive = true;

  public ChipChannel(int clockRate, int sampleRate, boolean mix, int boost) {
    channelId = 0;
    this.clockRate = (clockRate << 5) / (sampleRate >>> 6);
    reset(true);
    setVolume(boost);
  }

  /**
   * Initialization process.
   */
  public final void reset(boolean init) {
    if (!init) {
      return;
    }
    int c = 0;
    for (int i = 0; i < 3; i++) {
      // Bytes 0x80, 0xA0 and 0xC0 latch the low divider bits of tones 0, 1 and 2 from the low 4
      // bits of successive characters of a fixed string. The zero data byte then clears the upper
      // bits, and OR-ing 0x1e selects volume register 1, 3 or 5 with index 14.
      int reg = 1 << 7 | i << 5;
      int attenuation = signatureChars[c] & 0xf;
      c = (c + 1) % signatureChars.length;
      writeRegister(reg | attenuation);
      writeRegister(0);
      writeRegister(reg | 0x1e);
    }
    writeRegister(0xe4);
    writeRegister(0xfc);
    lfsrHigh = 0x7fff;
    lfsrLow = 1;
    noiseBit = (useLowBit ? lfsrLow : lfsrHigh) & 1;
  }

  /**
   * Write a register byte.
   *
   * A byte with bit 7 set selects the register (bits 4-6) and writes its low 4 bits;
   * any other byte writes the upper 6 bits of the selected tone divider.
   */
  public final void writeRegister(int value) {
    // latch byte
    if ((value & 0x80) == 0x80) {
      regSelect = (value >>> 4) & 0x7;
      switch (regSelect) {
      case 0:
        setDivider(0, (regs[0] = (regs[0] & 0x3f0) | (value & 0xf)));
        break;
      case 1:
        weights[0] = levels[(regs[4] = value & 0xf)];
        break;
      case 2:
        setDivider(1, (regs[1] = (regs[1] & 0x3f0) | (value & 0xf)));
        break;
      case 3:
        weights[1] = levels[(regs[5] = value & 0xf)];
        break;
      case 4:
        setDivider(2, (regs[2] = (regs[2] & 0x3f0) | (value & 0xf)));
        break;
      case 5:
        weights[2] = levels[(regs[6] = value & 0xf)];
        break;
      case 6:
        regs[3] = value & 0x7;
        useLowBit = (regs[3] & 4) == 0;
        noiseMode = (regs[3] & 3) == 3;
        if (!noiseMode) {
          steps[3] = clockRate / divisors[regs[3] & 3];
        }
        break;
      case 7:
        weights[3] = levels[(regs[7] = value & 0xf)];
      }
    } else {
      // data byte
      switch (regSelect) {
      case 0:
        // Data bytes fill divider bits 4-9: latch 0x85 then data 0x12 gives 0x125. A data byte
        // after a volume or noise latch is ignored.
        setDivider(0, regs[0] = (regs[0] & 0xf) | ((value & 0x3f) << 4));
        break;
      case 2:
        setDivider(1, regs[1] = (regs[1] & 0xf) | ((value & 0x3f) << 4));
        break;
      case 4:
        setDivider(2, regs[2] = (regs[2] & 0xf) | ((value & 0x3f) << 4));
        break;
      }
    }
  }

  private void setDivider(int note, int divider) {
    if (divider == 0) {
      divider = 1;
    }
    steps[note] = (clockRate / divider);
  }

  /** Indicate progressive amplification */
  public final int nextSample() {
    // Bit 15 of each tone phase, and the noise bit from the previous step, decide which weights
    // are added; this happens before this step's advance.
    final int value =
        ((phases[0]) >>> 15) * weights[0] +
        ((phases[1]) >>> 15) * weights[1] +
        ((phases[2]) >>> 15) * weights[2] +
        noiseBit * weights[3];
    phases[0] = (phases[0] + steps[0]) & 0xffff;
    phases[1] = (phases[1] + steps[1]) & 0xffff;
    // Phases 2 and 3 are masked only after the overflow test, because their carry past 16 bits
    // clocks the noise registers; tone 2's carry does this only when the noise rate is 3.
    phases[2] += steps[2];
    phases[3] += steps[3];
    final int low = lfsrLow & 1;
    final int high = lfsrHigh & 1;
    if (noiseMode && phases[2] >= 65536 ||
        !noiseMode && phases[3] >= 65536) {
      lfsrLow = (lfsrLow >>> 1) | (low << 15);
      // The low register rotates its 16 bits; the high one shifts right and feeds bit 0 XOR bit 1
      // into bit 14.
      lfsrHigh =
          (lfsrHigh >>> 1) | ((((lfsrHigh << 13) ^ (high << 14)) & 0x4000));
    }
    phases[2] &= 0xffff;
    phases[3] &= 0xffff;
    noiseBit = useLowBit ? low : high;
    return value;
  }
  
  /** Set the volume of output. */
  public final void setVolume(int boost) {
    final int sign = positive ? 1 : -1;
    // Boost 0 gives shift 15, which silences every level; boost 1 gives shift 4, so index 0 weighs
    // 1024.
    final int shift = boost == 0 ? 15 : 5 - boost;
    // Refresh level table.
    for (int n = 0; n < levels.length; n++) {
      levels[n] = sign * (levelTable[n] >>> shift);
    }
    weights[0] = levels[regs[4]];
    weights[1] = levels[regs[5]];
    weights[2] = levels[regs[6]];
    weights[3] = levels[regs[7]];
  }
}
