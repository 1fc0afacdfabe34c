package hal8999.j80.raster;

import emu.j80.MachineConfig;
import app.setup.Config;
import app.setup.ShiftRegister;
import font.truetype.Settings;
import java.util.Arrays;

public class TileRenderer extends Crtc2 {
  private static final int[]      clampTableA         = new int[25504];
  private static final int[]      clampTableB;

  ShiftRegister                   pio;
  boolean                         irq;
  private int                     controlReg;
  private int                     interval;
  private int                     mode;
  int                             bgMask;
  private int                     scrollMask          = 0x70;
  int[]                           paletteData;
  int                             flags;
  boolean                         displayOn;
  boolean                         blanked;
  boolean                         vFlip;
  boolean                         blendEnabled;
  boolean                         suspended;
  private boolean                 hidden;
  int                             bitMask;
  private int                     frameParity;
  private int                     activeMask;
  int                             lineTotal;
  int                             lineWidth;
  int                             lineDots;
  int                             scrollAdjustA;
  int                             scrollAdjustB;
  int                             layerMode;
  boolean                         hiColor;
  int                             colorBase;
  int[]                           columnMap;
  int                             cursorBphase;
  int[][]                         lineCache           = new int[480][9];
  boolean                         dirty;
  boolean                         pending;
  int[]                           bitData;
  private int[]                   pixelBuf            = new int[0x53];
  private int                     blinkToggle;
  private int[]                   patternTable;
  private int                     patternStep;
  private int                     patternOffset;
  int[]                           paletteCache;
  int[]                           lineSource;
  int[]                           paletteBuffer;
  int[]                           altPalette;
  int                             modeBits;
  boolean                         changed;
  int                             rowLimit;
  int                             fillOffset;

  static {
    for (int i = 0; i < clampTableA.length; i++) {
      // Example: i = 12000 gives 960000 / 11424 = 84, minus 7 is 77. Entries start at -7 and are
      // capped at 80.
      int v = (i * 80) / 11424 - 7;
      clampTableA[i] = (v < 80 ? v : 80);
    }

    clampTableB = new int[32144];

    for (int i = 0; i < clampTableB.length; i++) {
      int v = (i * 80) / 7769 - 7;
      clampTableB[i] = (v < 80 ? v : 80);
    }
  }

  public static final Settings createSettings() {
    return new Settings(new String[] { "M : MIX (T+0+1+2)" //
        , "T : TEXT" //
        , "0 : GVRAM #1" //
        , "1 : GVRAM #2" //
        , "2 : GVRAM #3" //
    }, 0);
  }

  public TileRenderer(MachineConfig cfg, ShiftRegister pio, int[] dmaMem, int[] attrMem, MainVideoSource vdev, Config config) {
    this(cfg, pio, dmaMem, attrMem, (VideoSource) vdev, config);

    if (cfg.isPc8801Base) {
      scrollMask = 0x77;
    }

    Arrays.fill(this.pixelBuf, 0xffffffff);

    this.blinkToggle = cfg.patternMode ? 0 : 0xffffffff;

    configureMode(cfg.mode);

    this.layerMode = cfg.mainBoard.value;

    // reset runs last so that it works on the mode, layer and preset just set.
    applyPreset(0, cfg.crtFiles[0]);

    reset(0);
  }

  TileRenderer(MachineConfig cfg, ShiftRegister pio, int[] dmaMem, int[] attrMem, VideoSource vdev, Config config) {
    super(cfg, dmaMem, vdev, config);

    this.pio = pio;

    this.paletteData = attrMem;
    this.frameParity = cfg.dupeLine ? 0xfe : 0xff;

    this.bitData = new int[this.paletteData.length];
    this.columnMap = new int[8];
    this.paletteCache = new int[9];
    this.altPalette = new int[9];
  }

  public void reset(int mode) {
    Arrays.fill(this.pixelBuf, 0xffffffff);

    resetState();
    updateLayer();
    updateScrollOffsets();
    updateTiming2();

    super.markDirty(Integer.MIN_VALUE);
  }

  final void resetState() {
    resetRaster(32768);
    this.irq = false;
    this.controlReg = 0;
    this.flags = 0 | (this.wideTiming ? 1 : 0);
    this.displayOn = true;
    this.vFlip = false;
    this.blanked = false;
    this.cursorBphase = 0;
    this.activeMask = this.flags & this.frameParity;
    this.mode = this.wideTiming ? 0 : 2;
    this.blendEnabled = this.suspended = false;
    this.hidden = true;
    this.interval = 20;
    // 0xf0 cannot equal any 4-bit value, so the first setBgMask call always takes effect.
    this.bgMask = 0xf0;

    resetColumnMap();
    computeLineDots();
  }

  public final void setControlReg(int v) {
    if ((v = v & 0x39) != this.controlReg) {
      this.controlReg = v;
      int oldInterval = this.interval;
      this.interval = (this.controlReg & 0x20) == 32 ? 16 : 20;

      boolean intervalChanged = this.interval != oldInterval;

      if (intervalChanged) {
        markDirty(Integer.MIN_VALUE);
      }

      int oldFlags = this.flags;

      // flags is 0 when bit 4 is set, otherwise 4 (bit 0 clear) or 2 (bit 0 set), plus 1 for wide
      // timing, giving 0 to 5. writeLineBuffer picks its layout from this value, and 5 is the
      // packed two-line layout.
      this.flags = (v & 0x10) == 0 ? (v & 1) == 0 ? 4 : 2 : 0;
      this.flags |= this.wideTiming ? 1 : 0;

      if (this.flags != oldFlags) {
        // frameParity 0xfe clears bit 0 here, so with dupeLine flags 3 gives activeMask 2; flags 5
        // is kept as it is.
        this.activeMask = this.flags < 5 ? this.flags & this.frameParity : this.flags;
        this.displayOn = (v & 8) == 0;
        updateMode();
        updateScrollOffsets();
        updateTiming2();
      } else {
        boolean oldDisplayOn = this.displayOn;
        this.displayOn = (v & 8) == 0;

        if (this.displayOn ^ oldDisplayOn) {
          updateScrollOffsets();
        }
      }
    }
  }

  public void onSyncTick(int v) {
    boolean f = (v & 16) == 16;

    if (this.vFlip == f) {
      return;
    }

    this.vFlip = f;

    updateScrollOffsets();
  }

  public final void setScrollReg(int v) {
    // With the default mask 0x70 the colour bits are always cleared; only isPc8801Base machines
    // keep them.
    v = v & this.scrollMask;

    int color = v & 7;

    if (color != this.colorIndex) {
      this.colorIndex = color;
      this.backgroundColor = computeBackgroundColor();
    }

    // With either scrollMask this is 0 to 7, so it fits the 3-bit field at bit 14 of renderFlags
    // and indexes planeColors.
    this.cursorBphase = v >>> 4;

    if (this.flags >= 2) {
      updateMode();
    }
  }

  public final void setBgMask(int v) {
    if ((v = v & 0xf) != this.bgMask) {
      this.bgMask = v;
      updateMode();
      this.hidden = (v & 1) == 0;
    }
  }

  public void setPaletteIndex(int index, int v) {
    // index must be 0 to 7, the length of columnMap.
    if ((v = v & 7) != this.columnMap[index]) {
      this.columnMap[index] = v;
      this.paletteCache[index] = this.paletteColors[v];
      updateMode();
      markDirty(Integer.MIN_VALUE);
    }
  }

  public void setBlanked(int v) {
    if (this.blanked) {
      return;
    }

    this.blanked = true;

    updateScrollOffsets();
  }

  public final void clearBlanked() {
    if (this.blanked == false) {
      return;
    }

    this.blanked = false;

    updateScrollOffsets();
  }

  public final void setIrqEnable(int v) {
    this.irq = (v & 2) == 2;
  }

  public final int getLineState() {
    return this.syncStatus | this.mode;
  }

  void updateMode() {
    int planeBits;

    if (this.flags < 2) {
      planeBits = this.bgMask & 1;
      // Bits 1 to 3 are always set in this layout; only bit 0 comes from bgMask.
      planeBits |= 0xe;

      this.blendEnabled = this.suspended = false;
      this.suspended = this.colorBase == 0;
      this.bitMask = this.colorBase;
      this.blankColor = this.planeColors[0];
      this.renderFlags = this.renderFlags & ~(7 << 14);
    } else {
      planeBits = this.bgMask;

      if (this.hiColor) {
        this.blendEnabled = true;

        // each cleared bit of the mask enables one colour channel
        int bitEnabled = 0;
        // For example, bgMask 4 enables 0x00ff00ff; the result is then limited to colorBase.
        bitEnabled |= (planeBits & 8) == 0 ? 0x00ff0000 : 0;
        bitEnabled |= (planeBits & 4) == 0 ? 0x0000ff00 : 0;
        bitEnabled |= (planeBits & 2) == 0 ? 0x000000ff : 0;

        this.bitMask = bitEnabled;
        this.bitMask = this.bitMask & colorBase;
        this.suspended = this.bitMask == 0;
      } else {
        this.blendEnabled = false;
        this.suspended = false;
        this.bitMask = colorBase;
      }

      if (layerMode < 2) {
        int plane = this.cursorBphase;
        this.blankColor = this.planeColors[plane];
        this.renderFlags = this.renderFlags & ~(7 << 14);
        this.renderFlags = this.renderFlags | (plane << 14);
      } else {
        this.blankColor = this.planeColors[0];
      }
    }

    // flags (at most 5) uses bits 17 to 19 and planeBits (at most 0xf) bits 20 to 23.
    this.modeBits = planeBits << 20 | this.flags << 17;
    this.pending = this.syncStatus == 0;
  }

  final void markDirty(int lines) {
    super.markDirty(lines);

    if ((lines & (1 << 31)) == 0) {
      return;
    }

    // Only full-redraw requests (bit 31 set, as in Integer.MIN_VALUE) are remembered, and only
    // during active display, so the redraw happens again at the end of the frame.
    this.dirty = this.syncStatus == 0;
  }

  void updateTiming2() {
  }

  final void updateScrollOffsets() {
    // The adjustment applies only when blanked, display off and not vFlip all hold. In that case
    // each line jumps ahead lineWidth cycles and loses lineDots of DMA budget.
    if (this.blanked && !this.displayOn && !this.vFlip) {
      this.scrollAdjustA = this.lineWidth;
      this.scrollAdjustB = this.lineDots;
    } else {
      this.scrollAdjustA = 0;
      this.scrollAdjustB = 0;
    }
  }

  public final int claimCyclesFull() {
    if (this.vFlip && this.blanked && !this.displayOn && this.syncStatus == 0) {
      plotPatternRun();
    }

    // Cycles are handed out only in whole blocks of 384, and never when less than 384 is left.
    if (this.dmaBudget >= 384) {
      this.dmaBudget -= 384;
      return 384;
    }

    return 0;
  }

  public final int claimCyclesBlank() {
    if (this.vFlip && this.blanked && !this.displayOn && this.syncStatus == 0) {
      plotPatternRun();
    }

    if (this.dmaBudget >= 384) {
      this.dmaBudget -= 384;
      return 384;
    }

    return 0;
  }

  public final int claimCyclesNoGate() {
    if (this.vFlip && !this.displayOn && this.syncStatus == 0) {
      plotPatternRun();
    }

    if (this.dmaBudget >= 384) {
      this.dmaBudget -= 384;
      return 384;
    }

    return 0;
  }

  private void plotPatternRun() {
    // The index is the cycle count into the current line plus a step that grows with each call;
    // advanceCycles resets that step to 0. This class sets syncStatus to 0 only in the same step
    // that moves lineIndex past 0, which keeps lineIndex - 1 in range here.
    int patternIndex = this.cycleCounter - this.timingTable[this.lineIndex - 1] + this.patternOffset;

    if (patternIndex < 0 || patternIndex >= this.patternTable.length) {
      return;
    }

    int pattern = this.patternTable[patternIndex];

    // Negative patterns are runs of four that start left of column 0; only the part at index 0 and
    // up is kept (-1 keeps three pixels, -2 two, anything lower one).
    if (pattern < -2) {
      this.pixelBuf[0] = this.blinkToggle;
    } else if (pattern == -2) {
      this.pixelBuf[1] = this.pixelBuf[0] = this.blinkToggle;
    } else if (pattern == -1) {
      this.pixelBuf[2] = this.pixelBuf[1] = this.pixelBuf[0] = this.blinkToggle;
    } else if (pattern < 80) {
      // A pattern value p covers pixels p to p+3, so p up to 79 writes index 82; pixelBuf
      // therefore holds 83 entries, and values of 80 or more are dropped.
      this.pixelBuf[pattern + 3] = this.pixelBuf[pattern + 2] = this.pixelBuf[pattern + 1] = this.pixelBuf[pattern] = this.blinkToggle;
    }

    this.patternOffset += this.patternStep;
  }

  void writeLineBuffer() {
    System.arraycopy(this.lineSource, 0, this.lineCache[this.lineIndex], 0, 8);
    // Slot 8 of each cache row keeps the blank colour next to the eight palette words.
    this.lineCache[this.lineIndex][8] = this.blankColor;

    if (this.flags < 2) {
      for (int i = this.lineIndex * 80, c = 0, j = this.rowCounter * 80; c < 80; c++, i++, j++) {
        int v = this.paletteData[i] & this.pixelBuf[c];

        // Each mask entry is set back to all ones once it has been read, so a plotted run affects
        // only the line being written.
        this.pixelBuf[c] = 0xffffffff;

        if (v != this.bitData[i]) {
          this.bitData[i] = v;
          // flag the cell for redraw
          this.rowBuffers[this.bufferSide][j] = this.rowBuffers[this.bufferSide][j] | 8388608;
          this.changed = true;
        }
      }
    } else if (this.flags < 5) {
      for (int i = this.lineIndex * 80, c = 0, j = this.rowCounter * 80; c < 80; c++, i++, j++) {
        int v = this.paletteData[i] & this.bitMask & this.pixelBuf[c];

        this.pixelBuf[c] = 0xffffffff;

        if (v != this.bitData[i]) {
          this.bitData[i] = v;
          this.rowBuffers[this.bufferSide][j] = this.rowBuffers[this.bufferSide][j] | 8388608;
          this.changed = true;
        }
      }
    } else {
      int i;
      int i2;
      int mask1;
      int mask2;

      // two lines share each 160-word row; the upper half uses the low byte, the lower half the next byte
      if (this.lineIndex < 100) {
        i = this.lineIndex * 160;
        i2 = i + 80;
        mask1 = 0xff;
        mask2 = 0xff00;
      } else {
        i = (this.lineIndex - 100) * 160;
        i2 = i + 80;
        mask1 = 0xff00;
        mask2 = 0xff;
      }

      for (int c = 0, j = this.rowCounter * 80; c < 80; c++, i++, i2++, j++) {
        int v2 = this.pixelBuf[c] & mask1;

        this.pixelBuf[c] = 0xffffffff;

        int v = this.paletteData[i] & v2;
        int old = this.bitData[i];

        int v4 = this.paletteData[i2] & v2;
        int old2 = this.bitData[i2];

        int v3 = old & mask2;

        if (v != (old & mask1) || v4 != (old2 & mask1)) {
          this.bitData[i] = v3 | v;
          this.bitData[i2] = old2 & mask2 | v4;
          this.rowBuffers[this.bufferSide][j] = this.rowBuffers[this.bufferSide][j] | 8388608;
          this.changed = true;
        }
      }
    }
  }

  public int advanceCycles(int delta) {
    this.patternOffset = 0;

    if ((this.cycleCounter += delta) < this.cycleLimit) {
      this.fillOffset -= delta;

      if (this.fillOffset > 0 && this.scrollAdjustA > 0) {
        // Skipped cycles still cost DMA budget, 384 for each whole 448 cycles. For example,
        // fillOffset 1000 skips 1000 cycles and removes 2 * 384 = 768.
        this.dmaBudget -= this.fillOffset / 448 * 384;
        this.cycleCounter += this.fillOffset;
        delta += this.fillOffset;
        this.fillOffset = 0;
      }
    } else if (this.lineIndex < this.lineBase) {
      // rowLimit marks the first line of each character row; it advances by charWidth, and only
      // there is the DMA budget refilled rather than reduced.
      if (this.lineIndex == this.rowLimit) {
        if (this.dmaBudget > 0) {
          handleDmaUnderrun();
        }

        if (this.syncStatus == 32) {
          this.syncStatus = 0;
          this.rowCounter = 0;

          // Row buffers are built only when lineOffset starts at 0; a negative lineOffset means
          // rows are counted but nothing is built.
          if (this.lineOffset == 0) {
            prepare();

            if (this.pixelDepth == 8) {
              buildLineA(0, 0);
            } else {
              buildLineB(0, 0);
            }

            this.lineOffset = 80;
          }
        } else {
          if (this.lineOffset >= 0) {
            if (this.pixelDepth == 8) {
              buildLineA(++this.rowCounter, this.lineOffset);
            } else {
              buildLineB(++this.rowCounter, this.lineOffset);
            }

            this.lineOffset += 80;
          } else {
            this.rowCounter++;
          }
        }

        writeLineBuffer();

        this.dmaBudget = this.cursorDmaStep - this.scrollAdjustB;

        this.rowLimit += this.charWidth;
        this.cycleLimit = this.timingTable[++this.lineIndex];
        this.cycleCounter += this.scrollAdjustA;
        this.fillOffset = this.lineWidth - this.scrollAdjustA - delta;
        delta += this.scrollAdjustA;
      } else {
        writeLineBuffer();
        this.dmaBudget -= this.scrollAdjustB;
        this.cycleLimit = this.timingTable[++this.lineIndex];
        this.cycleCounter += this.scrollAdjustA;
        this.fillOffset = this.lineWidth - this.scrollAdjustA - delta;
        delta += this.scrollAdjustA;
      }
    } else {
      // end of frame: enter vertical retrace
      this.syncStatus = 32;

      if (this.irq) {
        this.pio.setBit(1);
      }

      this.rowLimit = 0;
      this.cycleLimit = 0;
      this.lineIndex = 0;
      this.cycleCounter -= this.lineCycles;

      if (++this.lineCounter >= this.rasterLines) {
        // framePhase counts 0 to 3, advancing once per rasterLines frames.
        this.framePhase = this.framePhase + 1 & 3;
        this.lineCounter = 0;
      }

      renderLine();

      // Redraws deferred during active display by markDirty or updateMode are flushed here as one
      // full redraw.
      if (this.dirty || this.pending) {
        this.pending = false;
        this.dirty = false;
        super.markDirty(Integer.MIN_VALUE);
      }

      setRasterActive(this.rasterFlag && this.hiColor);
    }

    return delta;
  }
}
