/*
 * Drives a text-and-bitmap raster display. Register writes (setControlReg, setScrollReg,
 * setBgMask, setPaletteIndex, onModeChange) recompute flags, activeMask, bitMask and modeBits
 * through updateMode and updateLayer. advanceCycles is called with elapsed cycles and steps
 * through scan lines; at each line boundary it builds a row of 80 cell words with buildLineA or
 * buildLineB, and writeLineBuffer masks the line's bitmap words into bitData and sets bit 23 on
 * each cell whose data changed. At the end of a frame renderLine picks a drawer set by activeMask
 * and redraws either only changed cells, when the state word equals the dirtyFlags stored by the
 * previous render, or the whole 640-wide pixelBuffer, reporting through output. The claimCycles
 * methods hand out DMA budget in 384-cycle blocks and can mark pixelBuf entries through
 * plotPatternRun, which writeLineBuffer applies as an AND mask to the next finished line.
 */
package hal8999.j80.raster;

import emu.j80.MachineConfig;
import app.setup.Config;
import app.setup.ShiftRegister;
import font.truetype.Settings;
import java.util.Arrays;

/**
 * The public constructor runs the package constructor first, then applies the configuration and
 * calls reset. The package constructor only stores references and allocates working arrays.
 */
public class TileRenderer extends Crtc2 {
  /**
   * Column lookup that configureMode installs as patternTable when wideTiming is false.
   * plotPatternRun indexes it by the cycle offset within the line. The static block below fills it
   * with values from -7 up to 80.
   */
  private static final int[]      clampTableA         = new int[25504];
  /**
   * Column lookup used as patternTable when wideTiming is true. It is filled by the same formula
   * as clampTableA, with divisor 7769 and 32144 entries.
   */
  private static final int[]      clampTableB;

  /**
   * Receives setBit(1) at the end of each frame while irq is true.
   */
  ShiftRegister                   pio;
  /**
   * Set from bit 1 by setIrqEnable and cleared by resetState. It gates the end-of-frame
   * pio.setBit(1) call in advanceCycles.
   */
  boolean                         irq;
  /**
   * Holds only bits 0, 3, 4 and 5 of the last setControlReg value. A write whose masked value
   * equals it changes nothing, not even displayOn.
   */
  private int                     controlReg;
  /**
   * Modulus for the row test in the cell drawers: a row whose counter gives row % interval of 16
   * or more shows no glyph pattern. With 16, every non-negative counter gives a remainder below
   * 16, so every row shows. With 20, counters 16 to 19 of each 20 are blanked.
   */
  private int                     interval;
  /**
   * 0 when wideTiming is set and 2 otherwise. getLineState ORs it into lineState.
   */
  private int                     mode;
  /**
   * Low four bits of the last setBgMask value. resetState stores 0xf0, which no masked value can
   * equal, so the first setBgMask after a reset always counts as a change. Bit 0 feeds planeBits
   * and hidden. Bits 1 to 3 disable colour channels in updateMode when hiColor is set.
   */
  int                             bgMask;
  /**
   * Mask for setScrollReg. With 0x70 the colour bits 0 to 2 are always cleared, so colorIndex can
   * only become 0. The public constructor widens the mask to 0x77 for one configuration flag.
   */
  private int                     scrollMask          = 0x70;
  /**
   * The attrMem array given to the constructor, shared by reference. writeLineBuffer reads 80
   * words per scan line from index lineIndex * 80; the flags 5 path reads 160-word blocks instead.
   */
  int[]                           paletteData;
  /**
   * Bit 0 mirrors wideTiming, and bits 1 and 2 come from the control register as 0, 2 or 4, so the
   * value runs from 0 to 5. Values below 2 skip bitMask in writeLineBuffer, and 5 selects its
   * split-byte path.
   */
  int                             flags;
  /**
   * True while bit 3 of the control register is clear. renderLine combines the bitmap with the
   * text only when this is false and suspended is false.
   */
  boolean                         displayOn;
  /**
   * Set by setBlanked and cleared by clearBlanked; each transition recomputes the scroll adjusts.
   * claimCyclesFull and claimCyclesBlank need it set before calling plotPatternRun.
   */
  boolean                         blanked;
  /**
   * Bit 4 of the last onSyncTick value. While it is true, updateScrollOffsets keeps both adjusts
   * at 0, and the claimCycles methods need it true to call plotPatternRun.
   */
  boolean                         vFlip;
  /**
   * Set by updateMode only in its hiColor branch for flags 2 and above. The mode 3 bitmap drawers
   * read it when choosing between altPalette[0] and altPalette[7] as the foreground.
   */
  boolean                         blendEnabled;
  /**
   * True when updateMode leaves no colour enabled: colorBase 0 for flags below 2, or bitMask 0 in
   * the hiColor branch. renderLine then skips every bitmap path.
   */
  boolean                         suspended;
  /**
   * resetState sets it true, and setBgMask sets it true exactly when the stored value has bit 0
   * clear. buildLineA and buildLineB read character codes from video memory only when this is true
   * or colorBase is 0; otherwise they zero the codes.
   */
  private boolean                 hidden;
  /**
   * ANDed with the bitmap words in writeLineBuffer for flags 2 to 4 and in the planar blit
   * helpers. A cleared byte removes that plane from both the change test and the colour index.
   */
  int                             bitMask;
  /**
   * Holds 0xfe or 0xff, and isDirectMode flips bit 0 on each call. When flags is below 5, ANDing
   * with it clears bit 0 of activeMask on alternate frames.
   */
  private int                     frameParity;
  /**
   * Selector for the drawer switches in renderLine. It is flags & frameParity for flags below 5
   * and flags itself for 5, so it ranges from 0 to 5.
   */
  private int                     activeMask;
  /**
   * Cycles per line, set by configureMode: 17664 with wideTiming and 12704 without.
   */
  int                             lineCycles2;
  /**
   * Copied from lineCycles2 by computeLineDots. updateScrollOffsets uses it as the whole-line
   * skip.
   */
  int                             lineWidth;
  /**
   * Whole 448-cycle units of the line times 384. For example 17664 / 448 = 39, giving 14976, and
   * 12704 / 448 = 28, giving 10752; integer division drops the remainders 192 and 160.
   */
  int                             lineDots;
  /**
   * Cycles added to cycleCounter at each line start. It is lineWidth when blanked is set and
   * displayOn and vFlip are false, and 0 otherwise.
   */
  int                             scrollAdjustA;
  /**
   * Amount taken from dmaBudget at each line start. It is lineDots under the same condition as
   * scrollAdjustA, and 0 otherwise.
   */
  int                             scrollAdjustB;
  /**
   * Chooses the palette arrays and colorBase in updateLayer. Values 0 and 1 use registers through
   * columnMap, 2 to 4 use alternateRow with one colour byte enabled, and other values keep the
   * previous arrays.
   */
  int                             layerMode;
  /**
   * True for layerMode 0 and 1. updateMode then derives bitMask from the bgMask channel bits, and
   * advanceCycles passes it to setRasterActive.
   */
  boolean                         hiColor;
  /**
   * Colour bytes let through: 0xFFFFFF for layerMode 0, 0 for 1, and 0xFF << 8 * (layerMode - 2)
   * otherwise, which gives 0xFF, 0xFF00 and 0xFF0000 for 2, 3 and 4.
   */
  int                             colorBase;
  /**
   * Eight entries that map a palette slot to a register index. setPaletteIndex changes one entry,
   * resetColumnMap restores the identity map, and updateLayer reads it for layerMode 0 and 1.
   */
  int[]                           columnMap;
  /**
   * Bits 4 to 6 of the scroll register. For flags 2 and above with layerMode below 2, updateMode
   * uses it both as blankColor's palette index and as the plane field of stateWord.
   */
  int                             cursorBphase;
  /**
   * lineCache has one row per value of lineIndex, so writeLineBuffer relies on lineIndex staying
   * below 480.
   */
  private static final int LINE_CACHE_ENTRIES = 480;
  // Per source row: eight colours for the 3-bit pixel index, entry 8 for the gap line.
  int[][] lineCache = new int[LINE_CACHE_ENTRIES][9];
  /**
   * Set by this class's markDirty when a full redraw is requested while lineState is 0.
   * advanceCycles consumes it at the end of the frame with a full super.markDirty.
   */
  boolean                         needsFlush;
  /**
   * Set by updateMode when it runs while lineState is 0. The end of the frame handles it the same
   * way as needsFlush.
   */
  boolean                         pending;
  /**
   * Last masked bitmap word per position, the same length as paletteData. writeLineBuffer compares
   * new values against it to find changed cells, and every bitmap drawer reads from it rather than
   * from paletteData.
   */
  int[]                           bitData;
  /**
   * 83 entries: one AND mask per cell plus three spare. plotPatternRun writes four consecutive
   * entries from a table value up to 79, which reaches index 82. An all-ones entry lets the data
   * through unchanged.
   */
  private int[]                   pixelBuf            = new int[0x53];
  /**
   * Either 0 or all ones; advanceBlink flips it. plotPatternRun writes it into pixelBuf, so while
   * it is 0 the marked cells of the next finished line are cleared by the AND in writeLineBuffer.
   */
  private int                     blinkToggle;
  /**
   * clampTableA or clampTableB, chosen by configureMode from wideTiming.
   */
  private int[]                   patternTable;
  /**
   * Added to patternOffset after each plotted run. onDataBreak sets it.
   */
  private int                     patternStep;
  /**
   * Extra index into patternTable. It grows by patternStep with each plotPatternRun call that
   * finds an in-range index, and advanceCycles resets it to 0 at the start of every call.
   */
  private int                     patternOffset;
  /**
   * Nine entries. Entries 0 to 7 hold registers[columnMap[i]] in layerMode 0 and 1, and
   * setPaletteIndex refreshes one entry when its mapping changes.
   */
  int[]                           paletteCache;
  /**
   * The eight colours writeLineBuffer copies into lineCache for each line: paletteCache or
   * alternateRow, whichever updateLayer chose.
   */
  int[]                           lineSource;
  /**
   * Mono palette built by resetPalette: entry 0 from registers[0], entries 1 to 7 from
   * registers[7], and entry 8 from registers[8].
   */
  int[]                           alternateRow;
  /**
   * Palette that the shaded and bitmap-only drawers index with a cell's bits 20 to 22, or use
   * directly for the foreground.
   */
  int[]                           altPalette;
  /**
   * planeBits from bit 20 up and flags in bits 17 to 19. renderLine ORs it into the state it
   * compares with dirtyFlags, so a change to either forces a full redraw on the next frame.
   */
  int                             modeBits;
  /**
   * Set by writeLineBuffer when any cell changes and cleared after each render. On the bitmap-only
   * path, an unchanged state with this false redraws nothing.
   */
  boolean                         dirty;
  /**
   * Value of lineIndex at which the next character row begins. It is reset to 0 at the end of the
   * frame and advanced by charWidth at each row.
   */
  int                             rowLimit;
  /**
   * Cycles left in the current line for the mid-line skip test in advanceCycles. It is set at each
   * line start and reduced by every delta.
   */
  int                             fillOffset;

  static {
    // Each entry is floor(i * 80 / 11424) - 7, capped at 80. For example i = 0 gives -7, i = 11424
    // gives 73, and i = 12852 gives 90 - 7 = 83, which is stored as 80. The largest product, 25503
    // * 80, stays far inside the int range.
    for (int i = 0; i < clampTableA.length; i++) {
      int v = (i * 80) / 11424 - 7;
      clampTableA[i] = (v < 80 ? v : 80);
    }

    // Only its size of 32144 and its divisor differ from clampTableA.
    clampTableB = new int[32144];

    for (int i = 0; i < clampTableB.length; i++) {
      // Same formula with divisor 7769, so i = 7769 gives 80 - 7 = 73, and later entries reach the
      // cap of 80 well before the end of the table.
      int v = (i * 80) / 7769 - 7;
      clampTableB[i] = (v < 80 ? v : 80);
    }
  }

  /**
   * Returns a Settings built from the five labels below, with 0 as the second constructor
   * argument.
   */
  public static final Settings createSettings() {
    return new Settings(new String[] { "M : MIX (T+0+1+2)" //
        , "T : TEXT" //
        , "0 : GVRAM #1" //
        , "1 : GVRAM #2" //
        , "2 : GVRAM #3" //
    }, 0);
  }

  /**
   * The order matters: configureMode sets wideTiming and lineCycles2, and layerMode is stored,
   * before reset calls resetState, computeLineDots and updateLayer, which read them.
   */
  public TileRenderer(MachineConfig cfg, ShiftRegister pio, int[] dmaMem, int[] attrMem, PcgCrtc vdev, Config config) {
    // The cast to Crtc selects the package constructor; passing the PcgCrtc as is would resolve to
    // this same constructor.
    this(cfg, pio, dmaMem, attrMem, (Crtc) vdev, config);

    // With this flag, scroll register writes also keep bits 0 to 2 as the colour index.
    if (cfg.isPc8801Base) {
      scrollMask = 0x77;
    }

    // All-ones masks let every bitmap word through until plotPatternRun marks a cell.
    Arrays.fill(this.pixelBuf, 0xffffffff);

    // With noise set, blinkToggle starts at 0, so plotPatternRun clears marked cells until the
    // first advanceBlink flips it to all ones.
    this.blinkToggle = cfg.noise ? 0 : 0xffffffff;

    configureMode(cfg.mode);

    this.layerMode = cfg.mainBoard.value;

    saveScreen(0, cfg.crtFiles[0]);

    // Derives flags, palettes, scroll adjusts and timing from the configuration stored above.
    reset(0);
  }

  /**
   * Stores references and allocates working arrays. Derived state such as flags and palettes is
   * left to the public constructor's reset.
   */
  TileRenderer(MachineConfig cfg, ShiftRegister pio, int[] dmaMem, int[] attrMem, Crtc vdev, Config config) {
    super(cfg, dmaMem, vdev, config);

    this.pio = pio;

    this.paletteData = attrMem;
    // 0xfe clears bit 0 of activeMask from the first frame; isDirectMode then flips it on each
    // call.
    this.frameParity = cfg.dupeLine ? 0xfe : 0xff;

    // Same length as paletteData, so writeLineBuffer can index both with one position.
    this.bitData = new int[this.paletteData.length];
    this.columnMap = new int[8];
    this.paletteCache = new int[9];
    this.alternateRow = new int[9];
  }

  /**
   * Runs resetState, then updateLayer so that the palette arrays and updateMode see the reset
   * flags, then the scroll and timing updates. super.markDirty is called directly, so this request
   * does not set needsFlush.
   */
  public void reset(int mode) {
    // Drops any cells plotPatternRun had marked, so the next line passes unmasked.
    Arrays.fill(this.pixelBuf, 0xffffffff);

    resetState();
    updateLayer();
    updateScrollOffsets();
    updateTiming2();

    super.markDirty(Integer.MIN_VALUE);
  }

  final void resetState() {
    initState(32768);
    this.irq = false;
    this.controlReg = 0;
    // flags keeps only the wideTiming bit. activeMask therefore starts at 0, or at 1 when
    // wideTiming is set and frameParity is 0xff.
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
    // 0xf0 lies outside the range setBgMask stores, so the next setBgMask always counts as a
    // change. updateMode sees this value through the updateLayer call in reset.
    this.bgMask = 0xf0;

    // resetColumnMap restores the identity map before updateLayer reads it in reset.
    resetColumnMap();
    computeLineDots();
  }

  /**
   * Nothing happens unless the masked value differs from controlReg. The mode updates then run
   * only if flags changed; otherwise only displayOn is re-read.
   */
  public final void setControlReg(int v) {
    if ((v = v & 0x39) != this.controlReg) {
      this.controlReg = v;
      int oldInterval = this.interval;
      // Bit 5 set selects an interval of 16 and clear selects 20. A change marks the whole screen
      // dirty, because every drawer's row test depends on it.
      this.interval = (this.controlReg & 0x20) == 32 ? 16 : 20;

      boolean intervalChanged = this.interval != oldInterval;

      if (intervalChanged) {
        markDirty(Integer.MIN_VALUE);
      }

      int oldFlags = this.flags;

      // Bit 4 set gives 0; otherwise bit 0 clear gives 4 and bit 0 set gives 2. For example v =
      // 0x01 without wideTiming gives flags 2, and v = 0x00 with wideTiming gives 5.
      this.flags = (v & 0x10) == 0 ? (v & 1) == 0 ? 4 : 2 : 0;
      this.flags |= this.wideTiming ? 1 : 0;

      if (this.flags != oldFlags) {
        // Flags 5 keeps its value whatever frameParity is. Lower values lose bit 0 while
        // frameParity is 0xfe, so flags 3 becomes activeMask 2.
        this.activeMask = this.flags < 5 ? this.flags & this.frameParity : this.flags;
        // displayOn is stored before updateScrollOffsets, which reads it.
        this.displayOn = (v & 8) == 0;
        updateMode();
        updateScrollOffsets();
        updateTiming2();
      } else {
        // Same flags: only a change in displayOn needs new scroll adjusts.
        boolean oldDisplayOn = this.displayOn;
        this.displayOn = (v & 8) == 0;

        if (this.displayOn ^ oldDisplayOn) {
          updateScrollOffsets();
        }
      }
    }
  }

  /**
   * Only bit 4 is kept. An unchanged value returns before updateScrollOffsets.
   */
  public void onSyncTick(int v) {
    boolean f = (v & 16) == 16;

    if (this.vFlip == f) {
      return;
    }

    this.vFlip = f;

    updateScrollOffsets();
  }

  public final void setScrollReg(int v) {
    v = v & this.scrollMask;

    // The low three bits are the colour index, and backgroundColor is recomputed only when that
    // index changes.
    int color = v & 7;

    if (color != this.colorIndex) {
      this.colorIndex = color;
      this.backgroundColor = computeBackgroundColor();
    }

    // With either scrollMask this is 0 to 7, so it fits the 3-bit field at bit 14 of stateWord
    // and indexes palette.
    this.cursorBphase = v >>> 4;

    // For flags below 2, updateMode ignores cursorBphase, so the call is skipped.
    if (this.flags >= 2) {
      updateMode();
    }
  }

  /**
   * Only the low four bits are kept. An unchanged value returns with no work; otherwise updateMode
   * reads the new bgMask and hidden is then taken from bit 0.
   */
  public final void setBgMask(int v) {
    if ((v = v & 0xf) != this.bgMask) {
      this.bgMask = v;
      updateMode();
      this.hidden = (v & 1) == 0;
    }
  }

  /**
   * index must be 0 to 7, the length of columnMap. v is reduced to a register index from 0 to 7,
   * and an unchanged mapping returns with no work. The cached colour is refreshed at once, and the
   * full dirty mark repaints every cell with it.
   */
  public void setPaletteIndex(int index, int v) {
    if ((v = v & 7) != this.columnMap[index]) {
      this.columnMap[index] = v;
      this.paletteCache[index] = this.registers[v];
      updateMode();
      markDirty(Integer.MIN_VALUE);
    }
  }

  /**
   * Repeated calls while blanked change nothing; only the transition recomputes the scroll
   * adjusts.
   */
  public void setBlanked(int v) {
    if (this.blanked) {
      return;
    }

    this.blanked = true;

    updateScrollOffsets();
  }

  /**
   * An unblanked state returns at once; only the transition recomputes the scroll adjusts.
   */
  public final void clearBlanked() {
    if (this.blanked == false) {
      return;
    }

    this.blanked = false;

    updateScrollOffsets();
  }

  /**
   * Bit 1 alone decides irq; the other bits are ignored.
   */
  public final void setIrqEnable(int v) {
    this.irq = (v & 2) == 2;
  }

  /**
   * advanceCycles sets lineState to 32 at the end of a frame and back to 0 at the first row. mode
   * adds 0 or 2 to that.
   */
  public final int getLineState() {
    return this.lineState | this.mode;
  }

  /**
   * Derives planeBits, bitMask, suspended, blendEnabled, blankColor and modeBits from flags,
   * bgMask, hiColor, colorBase, layerMode and cursorBphase. Callers run it after any of these
   * change; colorBase comes from updateLayer.
   */
  void updateMode() {
    int planeBits;

    // For flags 0 and 1, bits 1 to 3 of planeBits are forced on, bit 0 comes from bgMask, and
    // colorBase is used as the mask unchanged.
    if (this.flags < 2) {
      planeBits = this.bgMask & 1;
      planeBits |= 0xe;

      // suspended is cleared and then taken from colorBase, so layerMode 1, whose colorBase is 0,
      // suspends the bitmap.
      this.blendEnabled = this.suspended = false;
      this.suspended = this.colorBase == 0;
      this.bitMask = this.colorBase;
      this.blankColor = this.palette[0];
      // Clears the 3-bit plane field at bit 14 of stateWord, the same field the layerMode 0 and 1
      // branch below fills from cursorBphase.
      this.stateWord = this.stateWord & ~(7 << 14);
    } else {
      planeBits = this.bgMask;

      if (this.hiColor) {
        this.blendEnabled = true;

        // each cleared bit of the mask enables one colour channel
        int bitEnabled = 0;
        // For example bgMask 0x4 with colorBase 0xFFFFFF leaves bits 3 and 1 clear, so bitEnabled
        // and bitMask are 0x00ff00ff. bgMask 0xe enables nothing, so bitMask becomes 0 and drawing
        // is suspended.
        bitEnabled |= (planeBits & 8) == 0 ? 0x00ff0000 : 0;
        bitEnabled |= (planeBits & 4) == 0 ? 0x0000ff00 : 0;
        bitEnabled |= (planeBits & 2) == 0 ? 0x000000ff : 0;

        this.bitMask = bitEnabled;
        this.bitMask = this.bitMask & colorBase;
        this.suspended = this.bitMask == 0;
      } else {
        // Mono layers ignore the channel bits and keep colorBase as the mask.
        this.blendEnabled = false;
        this.suspended = false;
        this.bitMask = colorBase;
      }

      // Only layerMode 0 and 1 fill the plane field and take blankColor from cursorBphase. For
      // example cursorBphase 5 gives blankColor palette[5] and puts 5 << 14 into stateWord.
      if (layerMode < 2) {
        int plane = this.cursorBphase;
        this.blankColor = this.palette[plane];
        this.stateWord = this.stateWord & ~(7 << 14);
        this.stateWord = this.stateWord | (plane << 14);
      } else {
        this.blankColor = this.palette[0];
      }
    }

    // For example planeBits 0xe and flags 3 give 0xE00000 | 0x60000 = 0xE60000.
    this.modeBits = planeBits << 20 | this.flags << 17;
    // A change made while lineState is 0 is recorded, so the end of the frame requests a full
    // redraw.
    this.pending = this.lineState == 0;
  }

  /**
   * Forwards every request. Only a value with bit 31 set, such as Integer.MIN_VALUE, also records
   * needsFlush, and only when lineState is 0 at that moment.
   */
  final void markDirty(int lines) {
    super.markDirty(lines);

    if ((lines & (1 << 31)) == 0) {
      return;
    }

    this.needsFlush = this.lineState == 0;
  }

  /**
   * Empty here; reset, setControlReg and onHsync call it after they update the timing fields.
   */
  void updateTiming2() {
  }

  /**
   * The whole-line skip applies only when blanked is set and both displayOn and vFlip are false.
   * Any other combination sets both adjusts to 0.
   */
  final void updateScrollOffsets() {
    if (this.blanked && !this.displayOn && !this.vFlip) {
      this.scrollAdjustA = this.lineWidth;
      this.scrollAdjustB = this.lineDots;
    } else {
      this.scrollAdjustA = 0;
      this.scrollAdjustB = 0;
    }
  }

  /**
   * When vFlip and blanked are set, displayOn is false and lineState is 0, one pattern run is
   * plotted first. Then one 384-cycle block is granted and taken from dmaBudget if the budget
   * covers it; otherwise 0 is returned and the budget is left as it is.
   */
  public final int claimCyclesFull() {
    if (this.vFlip && this.blanked && !this.displayOn && this.lineState == 0) {
      plotPatternRun();
    }

    if (this.dmaBudget >= 384) {
      this.dmaBudget -= 384;
      return 384;
    }

    return 0;
  }

  /**
   * Same steps as claimCyclesFull.
   */
  public final int claimCyclesBlank() {
    if (this.vFlip && this.blanked && !this.displayOn && this.lineState == 0) {
      plotPatternRun();
    }

    if (this.dmaBudget >= 384) {
      this.dmaBudget -= 384;
      return 384;
    }

    return 0;
  }

  /**
   * Like claimCyclesFull, but blanked is not required before plotting.
   */
  public final int claimCyclesNoGate() {
    if (this.vFlip && !this.displayOn && this.lineState == 0) {
      plotPatternRun();
    }

    if (this.dmaBudget >= 384) {
      this.dmaBudget -= 384;
      return 384;
    }

    return 0;
  }

  /**
   * Marks pixelBuf entries with blinkToggle at the column that patternTable gives for the current
   * cycle position, so writeLineBuffer masks those cells on the next line it finishes.
   */
  private void plotPatternRun() {
    // The index is the cycle count into the current line plus a step that grows with each call;
    // advanceCycles resets that step to 0. This class sets lineState to 0 only in the same step
    // that moves lineIndex past 0, which keeps lineIndex - 1 in range here.
    int patternIndex = this.cycleCounter - this.timingTable[this.lineIndex - 1] + this.patternOffset;

    // An out-of-range index, including a negative one, plots nothing and also leaves patternOffset
    // unchanged.
    if (patternIndex < 0 || patternIndex >= this.patternTable.length) {
      return;
    }

    int pattern = this.patternTable[patternIndex];

    // Table values run from -7 to 80. Values from -7 to -3 mark entry 0 only, -2 marks entries 0
    // and 1, and -1 marks entries 0 to 2. Values 0 to 79 mark four entries from that index, so 10
    // marks 10 to 13, and 80 marks none.
    if (pattern < -2) {
      this.pixelBuf[0] = this.blinkToggle;
    } else if (pattern == -2) {
      this.pixelBuf[1] = this.pixelBuf[0] = this.blinkToggle;
    } else if (pattern == -1) {
      this.pixelBuf[2] = this.pixelBuf[1] = this.pixelBuf[0] = this.blinkToggle;
    } else if (pattern < 80) {
      this.pixelBuf[pattern + 3] = this.pixelBuf[pattern + 2] = this.pixelBuf[pattern + 1] = this.pixelBuf[pattern] = this.blinkToggle;
    }

    // Later calls within one advanceCycles step read further into the table.
    this.patternOffset += this.patternStep;
  }

  /**
   * Runs once per scan line, before lineIndex advances. It stores the line's palette in lineCache,
   * masks the line's bitmap words into bitData and flags the cells that changed. Each pixelBuf
   * mask is used for one line and then reset to all ones.
   */
  void writeLineBuffer() {
    // lineSource always has at least eight entries, because paletteCache and alternateRow both
    // have nine.
    System.arraycopy(this.lineSource, 0, this.lineCache[this.lineIndex], 0, 8);
    this.lineCache[this.lineIndex][8] = this.blankColor;

    if (this.flags < 2) {
      // i walks the line's 80 bitmap words and j the 80 cells of the current text row, so every
      // scan line of a row can flag the same cells. For example lineIndex 3 with rowCounter 0
      // reads paletteData 240 to 319 and flags cells 0 to 79.
      for (int i = this.lineIndex * 80, c = 0, j = this.rowCounter * 80; c < 80; c++, i++, j++) {
        int v = this.paletteData[i] & this.pixelBuf[c];

        // Resetting after use limits a mark to this one line.
        this.pixelBuf[c] = 0xffffffff;

        if (v != this.bitData[i]) {
          this.bitData[i] = v;
          // flag the cell for redraw
          this.rowBuffers[this.bufferSide][j] = this.rowBuffers[this.bufferSide][j] | 8388608;
          this.dirty = true;
        }
      }
    } else if (this.flags < 5) {
      for (int i = this.lineIndex * 80, c = 0, j = this.rowCounter * 80; c < 80; c++, i++, j++) {
        int v = this.paletteData[i] & this.bitMask & this.pixelBuf[c];

        this.pixelBuf[c] = 0xffffffff;

        if (v != this.bitData[i]) {
          this.bitData[i] = v;
          this.rowBuffers[this.bufferSide][j] = this.rowBuffers[this.bufferSide][j] | 8388608;
          this.dirty = true;
        }
      }
    } else {
      int i;
      int i2;
      int mask1;
      int mask2;

      // two lines share each 160-word row; the upper half uses the low byte, the lower half the next byte
      if (this.lineIndex < 100) {
        // For example lineIndex 150 gives i = 50 * 160 = 8000 and i2 = 8080, using the high byte.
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
        // The mask keeps only this half's byte of the pixelBuf mask, so the other half's byte of
        // the words is never changed here.
        int v2 = this.pixelBuf[c] & mask1;

        this.pixelBuf[c] = 0xffffffff;

        int v = this.paletteData[i] & v2;
        int old = this.bitData[i];

        int v4 = this.paletteData[i2] & v2;
        int old2 = this.bitData[i2];

        // The other half's byte of bitData is kept when the merged word is written back.
        int v3 = old & mask2;

        // Only a change in this half's byte, in either word, flags the cell.
        if (v != (old & mask1) || v4 != (old2 & mask1)) {
          this.bitData[i] = v3 | v;
          this.bitData[i2] = old2 & mask2 | v4;
          this.rowBuffers[this.bufferSide][j] = this.rowBuffers[this.bufferSide][j] | 8388608;
          this.dirty = true;
        }
      }
    }
  }

  /**
   * Adds delta to cycleCounter and handles at most one boundary per call. Within a line it may
   * apply the mid-line skip, at a line boundary it finishes the line, and after the last line it
   * ends the frame and renders. It returns delta plus any cycles skipped.
   */
  public int advanceCycles(int delta) {
    // patternOffset only grows across the plotPatternRun calls made between two advanceCycles
    // calls.
    this.patternOffset = 0;

    // Still inside the line, so only the fill countdown runs.
    if ((this.cycleCounter += delta) < this.cycleLimit) {
      this.fillOffset -= delta;

      // Applies when the whole-line skip became active after this line began: the rest of the line
      // is jumped over at once.
      if (this.fillOffset > 0 && this.scrollAdjustA > 0) {
        // The budget loses 384 for each whole 448 cycles skipped. For example fillOffset 1000
        // removes 2 * 384 = 768.
        this.dmaBudget -= this.fillOffset / 448 * 384;
        this.cycleCounter += this.fillOffset;
        delta += this.fillOffset;
        this.fillOffset = 0;
      }
    } else if (this.lineIndex < this.lineBase) {
      // rowLimit marks the first line of the next character row.
      if (this.lineIndex == this.rowLimit) {
        // Budget left over at the row boundary goes to handleDmaUnderrun before the budget is
        // reloaded.
        if (this.dmaBudget > 0) {
          handleDmaUnderrun();
        }

        // lineState is 32 only after an end of frame, so this is the frame's first row, and the
        // row counter restarts.
        if (this.lineState == 32) {
          this.lineState = 0;
          this.rowCounter = 0;

          // With lineOffset 0 the first row goes to offset 0, and later rows follow 80 cells
          // apart.
          if (this.lineOffset == 0) {
            prepare();

            // pixelDepth 8 builds one cell per character code; any other value builds two cells
            // per code.
            if (this.pixelDepth == 8) {
              buildLineA(0, 0);
            } else {
              buildLineB(0, 0);
            }

            this.lineOffset = 80;
          }
        } else {
          // A negative lineOffset builds no rows, and renderLine then takes its bitmap-only path.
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

        // Runs before lineIndex is incremented, so it works on the line that just ended.
        writeLineBuffer();

        // Reload for the new row, less the whole-line skip when it is active.
        this.dmaBudget = this.cursorDmaStep - this.scrollAdjustB;

        this.rowLimit += this.charWidth;
        this.cycleLimit = this.timingTable[++this.lineIndex];
        // With the skip active, cycleCounter jumps past the whole line, fillOffset becomes -delta,
        // and the returned delta includes the jump.
        this.cycleCounter += this.scrollAdjustA;
        this.fillOffset = this.lineWidth - this.scrollAdjustA - delta;
        delta += this.scrollAdjustA;
      } else {
        // A line inside a row only finishes the line and takes the skip amount from the budget.
        writeLineBuffer();
        this.dmaBudget -= this.scrollAdjustB;
        this.cycleLimit = this.timingTable[++this.lineIndex];
        this.cycleCounter += this.scrollAdjustA;
        this.fillOffset = this.lineWidth - this.scrollAdjustA - delta;
        delta += this.scrollAdjustA;
      }
    } else {
      // end of frame: enter vertical retrace
      this.lineState = 32;

      // The interrupt bit is raised only while irq is set.
      if (this.irq) {
        this.pio.setBit(1);
      }

      // lineIndex 0 equals rowLimit 0, and cycleLimit 0 makes the next call that brings
      // cycleCounter to 0 or above start the first row.
      this.rowLimit = 0;
      this.cycleLimit = 0;
      this.lineIndex = 0;
      // Keeps the cycles run past the end of the frame.
      this.cycleCounter -= this.lineCycles;

      // framePhase counts 0 to 3, advancing once every rasterLines frames. It selects the
      // lineInvert and attrPattern entries.
      if (++this.lineCounter >= this.rasterLines) {
        this.framePhase = this.framePhase + 1 & 3;
        this.lineCounter = 0;
      }

      renderLine();

      // Either pending request becomes a full redraw after the render, and both are cleared.
      if (this.needsFlush || this.pending) {
        this.pending = false;
        this.needsFlush = false;
        super.markDirty(Integer.MIN_VALUE);
      }

      // setRasterActive receives true only when cursorVisible and hiColor are both set.
      setRasterActive(this.cursorVisible && this.hiColor);
    }

    return delta;
  }


    /**
     * Redraws the screen into the pixel buffer. The path is chosen from the display mode and from
     * whether the display state changed since the previous frame.
     */
    final void renderLine() {
        // Text alone is drawn with the interval-gated drawers in the odd modes, as the odd modes
        // with graphics below are.
        boolean simpleAttributes = (activeMask & 1) != 0;
        // A non-negative lineOffset means character rows were built this frame, so drawRow holds
        // text cells; otherwise only the bitmap is drawn.
        if (lineOffset >= 0) {
            int state;
            // The bitmap is combined with the text only when displayOn is false and suspended is
            // false.
            if (!displayOn && !suspended) {
                // The full state, stateWord with modeBits, is compared with what the last render
                // stored. Equal means only cells that changed since then are redrawn.
                if ((state = stateWord | modeBits) == dirtyFlags) {
                    loadPreviousRow();
                    // A pending output makes setViewport treat this frame as a full redraw even
                    // though the state is unchanged.
                    fullRedraw = fullRedraw || outputPending;
                    // activeMask 0 and 1 blit the colour bitmap under the glyphs, and 2 and 4 use
                    // drawDirtyTiles. 3 and 5 paint the glyph cell and then the bitmap bits in the
                    // cell colour, with 5 reading the split-byte layout.
                    switch (activeMask) {
                        case 0:
                            {
                                // A cell takes the first drawer when its bit 14 equals attrMatch,
                                // XORed with the frame's attrPattern for cells with bit 15. For
                                // example invertVideo false and a cell with bit 14 set and bit 15
                                // clear takes the first drawer.
                                int attrMatch = invertVideo ? 0 : 16384;
                                // Both are picked by framePhase, so they can change from frame to
                                // frame.
                                boolean lineInv = lineInvert[framePhase];
                                boolean attrInv = attrPattern[framePhase];
                                output.setViewport(8, cellPitch, fullRedraw);
                                int rowBase = 0;
                                // One character row covers cellPitch output lines, so cellPitch 20
                                // gives 12800 pixels.
                                int rowStride = cellPitch * 640;
                                int bitBase = 0;
                                // blitPlanarSpan advances 80 source words per two output lines, so
                                // a row of cellPitch lines spans cellPitch * 40 words; cellPitch
                                // 20 gives 800.
                                int bitStride = cellPitch * 40;
                                int cell = 0;
                                int row = 0;
                                int y = 0;
                                int charLine = 0;
                                while (row < rowsToDraw) {
                                    // Bit 19 of a row's first cell selects the palette-cycling
                                    // drawer set for the whole row.
                                    if ((drawRow[cell] & 524288) == 0) {
                                        for (int col = 0; col < 80; col++) {
                                            int value = drawRow[cell];
                                            boolean highlighted = (value & 32768) == 32768;
                                            // A cell is redrawn when its word changed, when
                                            // invertRow is set and the cell has bit 13, when
                                            // altRow is set and it has bit 15, or when the fetcher
                                            // reports its glyph dirty.
                                            if (value != previousRow[cell] || invertRow && (value & 8192) == 8192
                                                    || highlighted && altRow || fetcher.isDirty(value)) {
                                                int x = col << 3;
                                                // The bitmap is drawn first because the glyph
                                                // drawers then write over it.
                                                blitPlanarSpan(charLine, rowBase + x, rowStride, bitBase + col);
                                                if (((value & 16384) == attrMatch) ^ (highlighted && attrInv)) {
                                                    underlayGlyphRow(rowBase + x, rowStride, value, palette[value >>> 20], lineInv);
                                                } else {
                                                    overlayGlyphRow(rowBase + x, rowStride, value, palette[value >>> 20], lineInv);
                                                }
                                                // Every cell drawn here is marked between setViewport
                                                // and flushDirty, and cells that fail the test are
                                                // not marked.
                                                output.markDirty(x, y);
                                            }
                                            cell++;
                                        }
                                    } else {
                                        for (int col = 0; col < 80; col++) {
                                            int value = drawRow[cell];
                                            boolean highlighted = (value & 32768) == 32768;
                                            if (value != previousRow[cell] || invertRow && (value & 8192) == 8192
                                                    || highlighted && altRow || fetcher.isDirty(value)) {
                                                int x = col << 3;
                                                blitPlanarSpan(charLine, rowBase + x, rowStride, bitBase + col);
                                                if (((value & 16384) == attrMatch) ^ (highlighted && attrInv)) {
                                                    underlayGlyphRowPalette(rowBase + x, rowStride, value, lineInv);
                                                } else {
                                                    overlayGlyphRowPalette(rowBase + x, rowStride, value, lineInv);
                                                }
                                                output.markDirty(x, y);
                                            }
                                            cell++;
                                        }
                                    }
                                    rowBase += rowStride;
                                    bitBase += bitStride;
                                    row++;
                                    y += cellPitch;
                                    // charLine indexes lineCache and advances by charWidth per
                                    // character row.
                                    charLine += charWidth;
                                }
                                output.flushDirty(backgroundColor);
                                break;
                            }
                        case 1:
                            {
                                int attrMatch = invertVideo ? 0 : 16384;
                                boolean lineInv = lineInvert[framePhase];
                                boolean attrInv = attrPattern[framePhase];
                                output.setViewport(8, cellPitch, fullRedraw);
                                int rowBase = 0;
                                int rowStride = cellPitch * 640;
                                int bitBase = 0;
                                int bitStride = cellPitch * 40;
                                int cell = 0;
                                int row = 0;
                                int y = 0;
                                int charLine = 0;
                                while (row < rowsToDraw) {
                                    if ((drawRow[cell] & 524288) == 0) {
                                        for (int col = 0; col < 80; col++) {
                                            int value = drawRow[cell];
                                            boolean highlighted = (value & 32768) == 32768;
                                            if (value != previousRow[cell] || invertRow && (value & 8192) == 8192
                                                    || highlighted && altRow || fetcher.isDirty(value)) {
                                                int x = col << 3;
                                                // blitDoubledSpan fills the second line of each pair
                                                // with the gap colour. The glyph drawers receive y,
                                                // so their interval test follows the output line.
                                                blitDoubledSpan(charLine, rowBase + x, rowStride, bitBase + col);
                                                if (((value & 16384) == attrMatch) ^ (highlighted && attrInv)) {
                                                    fillConstantMasked(rowBase + x, rowStride, value, palette[value >>> 20], lineInv, y);
                                                } else {
                                                    fillMasked(rowBase + x, rowStride, value, palette[value >>> 20], lineInv, y);
                                                }
                                                output.markDirty(x, y);
                                            }
                                            cell++;
                                        }
                                    } else {
                                        for (int col = 0; col < 80; col++) {
                                            int value = drawRow[cell];
                                            boolean highlighted = (value & 32768) == 32768;
                                            if (value != previousRow[cell] || invertRow && (value & 8192) == 8192
                                                    || highlighted && altRow || fetcher.isDirty(value)) {
                                                int x = col << 3;
                                                blitDoubledSpan(charLine, rowBase + x, rowStride, bitBase + col);
                                                if (((value & 16384) == attrMatch) ^ (highlighted && attrInv)) {
                                                    fillInvertedMaskRows(rowBase + x, rowStride, value, lineInv, y);
                                                } else {
                                                    fillMaskedRows(rowBase + x, rowStride, value, lineInv, y);
                                                }
                                                output.markDirty(x, y);
                                            }
                                            cell++;
                                        }
                                    }
                                    rowBase += rowStride;
                                    bitBase += bitStride;
                                    row++;
                                    y += cellPitch;
                                    charLine += charWidth;
                                }
                                output.flushDirty(backgroundColor);
                                break;
                            }
                        case 2:
                            drawDirtyTiles();
                            break;
                        // There is no separate blit here: fillBlockRows paints the whole cell, and
                        // drawBitsSolid then lays the set bitmap bits over it.
                        case 3:
                            {
                                int attrMatch = invertVideo ? 0 : 16384;
                                boolean lineInv = lineInvert[framePhase];
                                boolean attrInv = attrPattern[framePhase];
                                output.setViewport(8, cellPitch, fullRedraw);
                                int rowBase = 0;
                                int rowStride = cellPitch * 640;
                                int bitBase = 0;
                                int bitStride = cellPitch * 40;
                                int cell = 0;
                                int row = 0;
                                int y = 0;
                                while (row < rowsToDraw) {
                                    if ((drawRow[cell] & 524288) == 0) {
                                        for (int col = 0; col < 80; col++) {
                                            int value = drawRow[cell];
                                            boolean highlighted = (value & 32768) == 32768;
                                            if (value != previousRow[cell] || invertRow && (value & 8192) == 8192
                                                    || highlighted && altRow || fetcher.isDirty(value)) {
                                                int x = col << 3;
                                                if (((value & 16384) == attrMatch) ^ (highlighted && attrInv)) {
                                                    // In the first drawer the glyph's clear bits take
                                                    // the cell colour, its set bits take blankColor, and
                                                    // the bitmap is drawn in blankColor; the second
                                                    // drawer swaps both colours.
                                                    fillBlockRows(rowBase + x, rowStride, value, altPalette[value >>> 20], blankColor, lineInv, y);
                                                    drawBitsSolid(rowBase + x, rowStride, bitBase + col, blankColor);
                                                } else {
                                                    int color = altPalette[value >>> 20];
                                                    fillBlockRows(rowBase + x, rowStride, value, blankColor, color, lineInv, y);
                                                    drawBitsSolid(rowBase + x, rowStride, bitBase + col, color);
                                                }
                                                output.markDirty(x, y);
                                            }
                                            cell++;
                                        }
                                    } else {
                                        for (int col = 0; col < 80; col++) {
                                            int value = drawRow[cell];
                                            boolean highlighted = (value & 32768) == 32768;
                                            if (value != previousRow[cell] || invertRow && (value & 8192) == 8192
                                                    || highlighted && altRow || fetcher.isDirty(value)) {
                                                int x = col << 3;
                                                if (((value & 16384) == attrMatch) ^ (highlighted && attrInv)) {
                                                    // In rows with bit 19, fillPattern or fillRows draws
                                                    // the glyph and drawBitsPattern colours the bitmap
                                                    // rows in palette order.
                                                    fillPattern(rowBase + x, rowStride, value, blankColor, lineInv, y);
                                                    drawBitsSolid(rowBase + x, rowStride, bitBase + col, blankColor);
                                                } else {
                                                    fillRows(rowBase + x, rowStride, value, blankColor, lineInv, y);
                                                    drawBitsPattern(rowBase + x, rowStride, bitBase + col);
                                                }
                                                output.markDirty(x, y);
                                            }
                                            cell++;
                                        }
                                    }
                                    rowBase += rowStride;
                                    bitBase += bitStride;
                                    row++;
                                    y += cellPitch;
                                }
                                output.flushDirty(backgroundColor);
                                break;
                            }
                        case 4:
                            drawDirtyTiles();
                            break;
                        case 5:
                            {
                                int attrMatch = invertVideo ? 0 : 16384;
                                boolean lineInv = lineInvert[framePhase];
                                boolean attrInv = attrPattern[framePhase];
                                output.setViewport(8, cellPitch, fullRedraw);
                                int rowBase = 0;
                                int rowStride = cellPitch * 640;
                                int bitBase = 0;
                                // The split-byte layout uses one source row per output line, so a
                                // character row spans cellPitch * 80 words.
                                int bitStride = cellPitch * 80;
                                int cell = 0;
                                int row = 0;
                                int y = 0;
                                while (row < rowsToDraw) {
                                    if ((drawRow[cell] & 524288) == 0) {
                                        for (int col = 0; col < 80; col++) {
                                            int value = drawRow[cell];
                                            boolean highlighted = (value & 32768) == 32768;
                                            if (value != previousRow[cell] || invertRow && (value & 8192) == 8192
                                                    || highlighted && altRow || fetcher.isDirty(value)) {
                                                int x = col << 3;
                                                if (((value & 16384) == attrMatch) ^ (highlighted && attrInv)) {
                                                    fillBlockRows(rowBase + x, rowStride, value, altPalette[value >>> 20], blankColor, lineInv, y);
                                                    drawBitsTop(rowBase + x, rowStride, bitBase + col, blankColor);
                                                } else {
                                                    int color = altPalette[value >>> 20];
                                                    fillBlockRows(rowBase + x, rowStride, value, blankColor, color, lineInv, y);
                                                    drawBitsTop(rowBase + x, rowStride, bitBase + col, color);
                                                }
                                                output.markDirty(x, y);
                                            }
                                            cell++;
                                        }
                                    } else {
                                        for (int col = 0; col < 80; col++) {
                                            int value = drawRow[cell];
                                            boolean highlighted = (value & 32768) == 32768;
                                            if (value != previousRow[cell] || invertRow && (value & 8192) == 8192
                                                    || highlighted && altRow || fetcher.isDirty(value)) {
                                                int x = col << 3;
                                                if (((value & 16384) == attrMatch) ^ (highlighted && attrInv)) {
                                                    fillPattern(rowBase + x, rowStride, value, blankColor, lineInv, y);
                                                    drawBitsTop(rowBase + x, rowStride, bitBase + col, blankColor);
                                                } else {
                                                    fillRows(rowBase + x, rowStride, value, blankColor, lineInv, y);
                                                    drawPatternHalves(rowBase + x, rowStride, bitBase + col);
                                                }
                                                output.markDirty(x, y);
                                            }
                                            cell++;
                                        }
                                    }
                                    rowBase += rowStride;
                                    bitBase += bitStride;
                                    row++;
                                    y += cellPitch;
                                }
                                output.flushDirty(backgroundColor);
                                break;
                            }
                        // Other values draw nothing, but the state is still recorded below.
                        default:
                            break;
                    }
                } else {
                    // The state changed, so every cell is redrawn without the change test and the
                    // whole frame is flushed.
                    switch (activeMask) {
                        case 0:
                            drawTilesPlain();
                            break;
                        case 1:
                            drawTilesWithRows();
                            break;
                        case 2:
                            drawTilesShaded();
                            break;
                        case 3:
                            {
                                int attrMatch = invertVideo ? 0 : 16384;
                                boolean lineInv = lineInvert[framePhase];
                                boolean attrInv = attrPattern[framePhase];
                                int rowBase = 0;
                                int rowStride = cellPitch * 640;
                                int bitBase = 0;
                                int bitStride = cellPitch * 40;
                                int cell = 0;
                                if (bottomBorder > 0) {
                                    fillBlock(0, 400 - bottomBorder, 640, bottomBorder, blankColor);
                                }
                                int row = 0;
                                int y = 0;
                                while (row < rowsToDraw) {
                                    if ((drawRow[cell] & 524288) == 0) {
                                        int col = 0;
                                        int x = 0;
                                        while (col < 80) {
                                            int value = drawRow[cell];
                                            if (((value & 16384) == attrMatch) ^ (attrInv && (value & 32768) == 32768)) {
                                                fillBlockRows(rowBase + x, rowStride, value, altPalette[value >>> 20], blankColor, lineInv, y);
                                                drawBitsSolid(rowBase + x, rowStride, bitBase + col, blankColor);
                                            } else {
                                                int color = altPalette[value >>> 20];
                                                fillBlockRows(rowBase + x, rowStride, value, blankColor, color, lineInv, y);
                                                drawBitsSolid(rowBase + x, rowStride, bitBase + col, color);
                                            }
                                            cell++;
                                            col++;
                                            x += 8;
                                        }
                                    } else {
                                        int col = 0;
                                        int x = 0;
                                        while (col < 80) {
                                            int value = drawRow[cell];
                                            if (((value & 16384) == attrMatch) ^ (attrInv && (value & 32768) == 32768)) {
                                                fillPattern(rowBase + x, rowStride, value, blankColor, lineInv, y);
                                                drawBitsSolid(rowBase + x, rowStride, bitBase + col, blankColor);
                                            } else {
                                                fillRows(rowBase + x, rowStride, value, blankColor, lineInv, y);
                                                drawBitsPattern(rowBase + x, rowStride, bitBase + col);
                                            }
                                            cell++;
                                            col++;
                                            x += 8;
                                        }
                                    }
                                    rowBase += rowStride;
                                    bitBase += bitStride;
                                    row++;
                                    y += cellPitch;
                                }
                                // flushAll reports the whole frame instead of the marked cells.
                                output.flushAll(backgroundColor);
                                break;
                            }
                        case 4:
                            drawTilesShaded();
                            break;
                        case 5:
                            {
                                int attrMatch = invertVideo ? 0 : 16384;
                                boolean lineInv = lineInvert[framePhase];
                                boolean attrInv = attrPattern[framePhase];
                                int rowBase = 0;
                                int rowStride = cellPitch * 640;
                                int bitBase = 0;
                                int bitStride = cellPitch * 80;
                                int cell = 0;
                                if (bottomBorder > 0) {
                                    fillBlock(0, 400 - bottomBorder, 640, bottomBorder, blankColor);
                                }
                                int row = 0;
                                int y = 0;
                                while (row < rowsToDraw) {
                                    if ((drawRow[cell] & 524288) == 0) {
                                        int col = 0;
                                        int x = 0;
                                        while (col < 80) {
                                            int value = drawRow[cell];
                                            if (((value & 16384) == attrMatch) ^ (attrInv && (value & 32768) == 32768)) {
                                                fillBlockRows(rowBase + x, rowStride, value, altPalette[value >>> 20], blankColor, lineInv, y);
                                                drawBitsTop(rowBase + x, rowStride, bitBase + col, blankColor);
                                            } else {
                                                int color = altPalette[value >>> 20];
                                                fillBlockRows(rowBase + x, rowStride, value, blankColor, color, lineInv, y);
                                                drawBitsTop(rowBase + x, rowStride, bitBase + col, color);
                                            }
                                            cell++;
                                            col++;
                                            x += 8;
                                        }
                                    } else {
                                        int col = 0;
                                        int x = 0;
                                        while (col < 80) {
                                            int value = drawRow[cell];
                                            if (((value & 16384) == attrMatch) ^ (attrInv && (value & 32768) == 32768)) {
                                                fillPattern(rowBase + x, rowStride, value, blankColor, lineInv, y);
                                                drawBitsTop(rowBase + x, rowStride, bitBase + col, blankColor);
                                            } else {
                                                fillRows(rowBase + x, rowStride, value, blankColor, lineInv, y);
                                                drawPatternHalves(rowBase + x, rowStride, bitBase + col);
                                            }
                                            cell++;
                                            col++;
                                            x += 8;
                                        }
                                    }
                                    rowBase += rowStride;
                                    bitBase += bitStride;
                                    row++;
                                    y += cellPitch;
                                }
                                output.flushAll(backgroundColor);
                                break;
                            }
                        default:
                            break;
                    }
                }
            } else if ((state = stateWord) == (dirtyFlags & 0xbfffffff)) {
                loadPreviousRow();
                fullRedraw = fullRedraw || outputPending;
                // For an unchanged state, even modes hand the text redraw to renderDirtyLine.
                if (simpleAttributes) {
                    int attrMatch = invertVideo ? 0 : 16384;
                    boolean lineInv = lineInvert[framePhase];
                    boolean attrInv = attrPattern[framePhase];
                    output.setViewport(8, cellPitch, fullRedraw);
                    int rowBase = 0;
                    int rowStride = cellPitch * 640;
                    int cell = 0;
                    int row = 0;
                    int y = 0;
                    while (row < rowsToDraw) {
                        if ((drawRow[cell] & 524288) == 0) {
                            for (int col = 0; col < 80; col++) {
                                int value = drawRow[cell];
                                boolean highlighted = (value & 32768) == 32768;
                                if (value != previousRow[cell] || invertRow && (value & 8192) == 8192
                                        || highlighted && altRow || fetcher.isDirty(value)) {
                                    int x = col << 3;
                                    if (((value & 16384) == attrMatch) ^ (highlighted && attrInv)) {
                                        // Same colour swap as the mode 3 drawers, taken from
                                        // palette instead of altPalette and with no bitmap.
                                        fillBlockRows(rowBase + x, rowStride, value, palette[value >>> 20], blankColor, lineInv, y);
                                    } else {
                                        fillBlockRows(rowBase + x, rowStride, value, blankColor, palette[value >>> 20], lineInv, y);
                                    }
                                    output.markDirty(x, y);
                                }
                                cell++;
                            }
                        } else {
                            for (int col = 0; col < 80; col++) {
                                int value = drawRow[cell];
                                boolean highlighted = (value & 32768) == 32768;
                                if (value != previousRow[cell] || invertRow && (value & 8192) == 8192
                                        || highlighted && altRow || fetcher.isDirty(value)) {
                                    int x = col << 3;
                                    if (((value & 16384) == attrMatch) ^ (highlighted && attrInv)) {
                                        fillPattern(rowBase + x, rowStride, value, blankColor, lineInv, y);
                                    } else {
                                        fillRows(rowBase + x, rowStride, value, blankColor, lineInv, y);
                                    }
                                    output.markDirty(x, y);
                                }
                                cell++;
                            }
                        }
                        rowBase += rowStride;
                        row++;
                        y += cellPitch;
                    }
                    output.flushDirty(backgroundColor);
                } else {
                    renderDirtyLine();
                }
            } else if (simpleAttributes) {
                int attrMatch = invertVideo ? 0 : 16384;
                boolean lineInv = lineInvert[framePhase];
                boolean attrInv = attrPattern[framePhase];
                int rowBase = 0;
                int rowStride = cellPitch * 640;
                int cell = 0;
                if (bottomBorder > 0) {
                    fillBlock(0, 400 - bottomBorder, 640, bottomBorder, blankColor);
                }
                int row = 0;
                int y = 0;
                while (row < rowsToDraw) {
                    if ((drawRow[cell] & 524288) == 0) {
                        int col = 0;
                        int x = 0;
                        while (col < 80) {
                            int value = drawRow[cell];
                            if (((value & 16384) == attrMatch) ^ (attrInv && (value & 32768) == 32768)) {
                                fillBlockRows(rowBase + x, rowStride, value, palette[value >>> 20], blankColor, lineInv, y);
                            } else {
                                fillBlockRows(rowBase + x, rowStride, value, blankColor, palette[value >>> 20], lineInv, y);
                            }
                            cell++;
                            col++;
                            x += 8;
                        }
                    } else {
                        int col = 0;
                        int x = 0;
                        while (col < 80) {
                            int value = drawRow[cell];
                            if (((value & 16384) == attrMatch) ^ (attrInv && (value & 32768) == 32768)) {
                                fillPattern(rowBase + x, rowStride, value, blankColor, lineInv, y);
                            } else {
                                fillRows(rowBase + x, rowStride, value, blankColor, lineInv, y);
                            }
                            cell++;
                            col++;
                            x += 8;
                        }
                    }
                    rowBase += rowStride;
                    row++;
                    y += cellPitch;
                }
                output.flushAll(backgroundColor);
            } else {
                renderFullLine();
            }
            // These are reset only after drawing, because setViewport read fullRedraw above.
            // Storing state in dirtyFlags makes an unchanged next frame take the changed-cell
            // path.
            outputPending = false;
            fullRedraw = false;
            dirty = false;
            dirtyFlags = state;
            swapRowBuffers();
            return;
        }
        // No character rows this frame, so only the bitmap is drawn, using the cell flags that
        // writeLineBuffer set in the current row buffer.
        if (!displayOn && !suspended) {
            // drawRow points at the side writeLineBuffer flagged, and swapRowBuffers is not called
            // on this path.
            drawRow = rowBuffers[bufferSide];
            int state;
            // Only the plane field, bits 14 to 16 of stateWord, counts here, together with
            // modeBits.
            if ((state = stateWord & 0x1c000 | modeBits) == dirtyFlags) {
                fullRedraw = fullRedraw || outputPending;
                // With no changed cells since the last render, only the background is updated.
                if (dirty) {
                    switch (activeMask) {
                        case 0:
                            {
                                // With graphicsMode other than 2 and invertVideo set, the whole
                                // frame becomes palette[7].
                                if (graphicsMode != 2 && invertVideo) {
                                    fillBorderLine(palette[7]);
                                    break;
                                }
                                output.setViewport(8, cellPitch, fullRedraw);
                                int rowBase = 0;
                                int rowStride = cellPitch * 640;
                                int bitBase = 0;
                                int bitStride = cellPitch * 40;
                                int cell = 0;
                                int visibleLines = 400 - bottomBorder;
                                int y = 0;
                                int charLine = 0;
                                while (y < visibleLines) {
                                    for (int x = 0; x < 640; x += 8) {
                                        // Bit 23 is the change flag from writeLineBuffer. Clearing
                                        // it after drawing redraws a cell once per change.
                                        if ((drawRow[cell] & 8388608) == 8388608) {
                                            blitPlanarSpan(charLine, rowBase + x, rowStride, bitBase + (x >>> 3));
                                            output.markDirty(x, y);
                                            drawRow[cell] &= 8388607;
                                        }
                                        cell++;
                                    }
                                    rowBase += rowStride;
                                    bitBase += bitStride;
                                    y += cellPitch;
                                    charLine += charWidth;
                                }
                                output.flushDirty(backgroundColor);
                                break;
                            }
                        case 1:
                            {
                                if (graphicsMode != 2 && invertVideo) {
                                    fillBorderLine(palette[7]);
                                    break;
                                }
                                output.setViewport(8, cellPitch, fullRedraw);
                                int rowBase = 0;
                                int rowStride = cellPitch * 640;
                                int bitBase = 0;
                                int bitStride = cellPitch * 40;
                                int cell = 0;
                                int visibleLines = 400 - bottomBorder;
                                int y = 0;
                                int charLine = 0;
                                while (y < visibleLines) {
                                    for (int x = 0; x < 640; x += 8) {
                                        if ((drawRow[cell] & 8388608) == 8388608) {
                                            blitDoubledSpan(charLine, rowBase + x, rowStride, bitBase + (x >>> 3));
                                            output.markDirty(x, y);
                                            drawRow[cell] &= 8388607;
                                        }
                                        cell++;
                                    }
                                    rowBase += rowStride;
                                    bitBase += bitStride;
                                    y += cellPitch;
                                    charLine += charWidth;
                                }
                                output.flushDirty(backgroundColor);
                                break;
                            }
                        case 2:
                            drawDirtyTopRows();
                            break;
                        case 3:
                            {
                                // Here altPalette[0] needs both blendEnabled and graphicsMode 2.
                                // Mode 5 ignores blendEnabled.
                                int foreground = blendEnabled && graphicsMode == 2 ? altPalette[0] : altPalette[7];
                                output.setViewport(8, cellPitch, fullRedraw);
                                int rowBase = 0;
                                int rowStride = cellPitch * 640;
                                int bitBase = 0;
                                int bitStride = cellPitch * 40;
                                int cell = 0;
                                int visibleLines = 400 - bottomBorder;
                                for (int y = 0; y < visibleLines; y += cellPitch) {
                                    for (int x = 0; x < 640; x += 8) {
                                        if ((drawRow[cell] & 8388608) == 8388608) {
                                            int background = blankColor;
                                            int bitIndex = bitBase + (x >>> 3);
                                            int pixel = rowBase + x;
                                            int end = rowStride + pixel;
                                            // Each bitmap row fills one pixel line; the line below it is blanked.
                                            while (true) {
                                                int bits = bitData[bitIndex];
                                                // A pixel takes the foreground when any of its three
                                                // plane bits is set; 0x808080 tests bit 7 of each
                                                // byte.
                                                pixelBuffer[pixel] = (bits & 0x808080) == 0 ? background : foreground;
                                                pixelBuffer[pixel + 1] = (bits & 0x404040) == 0 ? background : foreground;
                                                pixelBuffer[pixel + 2] = (bits & 0x202020) == 0 ? background : foreground;
                                                pixelBuffer[pixel + 3] = (bits & 0x101010) == 0 ? background : foreground;
                                                pixelBuffer[pixel + 4] = (bits & 0x80808) == 0 ? background : foreground;
                                                pixelBuffer[pixel + 5] = (bits & 0x40404) == 0 ? background : foreground;
                                                pixelBuffer[pixel + 6] = (bits & 0x20202) == 0 ? background : foreground;
                                                pixelBuffer[pixel + 7] = (bits & 0x10101) == 0 ? background : foreground;
                                                pixelBuffer[pixel + 640] = background;
                                                pixelBuffer[pixel + 641] = background;
                                                pixelBuffer[pixel + 642] = background;
                                                pixelBuffer[pixel + 643] = background;
                                                pixelBuffer[pixel + 644] = background;
                                                pixelBuffer[pixel + 645] = background;
                                                pixelBuffer[pixel + 646] = background;
                                                pixelBuffer[pixel + 647] = background;
                                                // Each pass covers two output lines, 1280 pixels,
                                                // and one source row of 80 words.
                                                if ((pixel += 1280) >= end) {
                                                    break;
                                                }
                                                bitIndex += 80;
                                            }
                                            output.markDirty(x, y);
                                            drawRow[cell] &= 8388607;
                                        }
                                        cell++;
                                    }
                                    rowBase += rowStride;
                                    bitBase += bitStride;
                                }
                                output.flushDirty(backgroundColor);
                                break;
                            }
                        case 4:
                            drawDirtyTopRows();
                            break;
                        case 5:
                            {
                                // graphicsMode 2 alone selects altPalette[0]. blendEnabled is not
                                // consulted here, unlike mode 3.
                                int foreground = graphicsMode == 2 ? altPalette[0] : altPalette[7];
                                output.setViewport(8, cellPitch, fullRedraw);
                                int rowBase = 0;
                                int rowStride = cellPitch * 640;
                                int bitBase = 0;
                                int bitStride = cellPitch * 80;
                                int cell = 0;
                                int visibleLines = 400 - bottomBorder;
                                for (int y = 0; y < visibleLines; y += cellPitch) {
                                    for (int x = 0; x < 640; x += 8) {
                                        if ((drawRow[cell] & 8388608) == 8388608) {
                                            int background = blankColor;
                                            int bitIndex = bitBase + (x >>> 3);
                                            int pixel = rowBase + x;
                                            int end = rowStride + pixel;
                                            // The upper 200 lines come from the low byte of the bitmap words,
                                            // the lower 200 lines from the high byte.
                                            int limit = end < 128000 ? end : 128000;
                                            while (pixel < limit) {
                                                int bits = bitData[bitIndex];
                                                pixelBuffer[pixel] = (bits & 0x80) == 0 ? background : foreground;
                                                pixelBuffer[pixel + 1] = (bits & 0x40) == 0 ? background : foreground;
                                                pixelBuffer[pixel + 2] = (bits & 0x20) == 0 ? background : foreground;
                                                pixelBuffer[pixel + 3] = (bits & 0x10) == 0 ? background : foreground;
                                                pixelBuffer[pixel + 4] = (bits & 8) == 0 ? background : foreground;
                                                pixelBuffer[pixel + 5] = (bits & 4) == 0 ? background : foreground;
                                                pixelBuffer[pixel + 6] = (bits & 2) == 0 ? background : foreground;
                                                pixelBuffer[pixel + 7] = (bits & 1) == 0 ? background : foreground;
                                                pixel += 640;
                                                bitIndex += 80;
                                            }
                                            int lowerIndex = bitIndex - 16000;
                                            while (pixel < end) {
                                                int bits = bitData[lowerIndex];
                                                pixelBuffer[pixel] = (bits & 0x8000) == 0 ? background : foreground;
                                                pixelBuffer[pixel + 1] = (bits & 0x4000) == 0 ? background : foreground;
                                                pixelBuffer[pixel + 2] = (bits & 0x2000) == 0 ? background : foreground;
                                                pixelBuffer[pixel + 3] = (bits & 0x1000) == 0 ? background : foreground;
                                                pixelBuffer[pixel + 4] = (bits & 0x800) == 0 ? background : foreground;
                                                pixelBuffer[pixel + 5] = (bits & 0x400) == 0 ? background : foreground;
                                                pixelBuffer[pixel + 6] = (bits & 0x200) == 0 ? background : foreground;
                                                pixelBuffer[pixel + 7] = (bits & 0x100) == 0 ? background : foreground;
                                                pixel += 640;
                                                lowerIndex += 80;
                                            }
                                            output.markDirty(x, y);
                                            drawRow[cell] &= 8388607;
                                        }
                                        cell++;
                                    }
                                    rowBase += rowStride;
                                    bitBase += bitStride;
                                }
                                output.flushDirty(backgroundColor);
                                break;
                            }
                        default:
                            break;
                    }
                } else {
                    output.setBackgroundRgb(backgroundColor);
                }
            } else {
                // The state changed, so the whole bitmap above the border is redrawn.
                switch (activeMask) {
                    case 0:
                        drawTopRowsPlain();
                        break;
                    case 1:
                        drawTopRowsWithRows();
                        break;
                    case 2:
                        drawTopRowsShaded();
                        break;
                    case 3:
                        {
                            int foreground = blendEnabled && graphicsMode == 2 ? altPalette[0] : altPalette[7];
                            int visibleLines;
                            if ((visibleLines = 400 - bottomBorder) < 400) {
                                fillBlock(0, visibleLines, 640, bottomBorder, blankColor);
                            }
                            // fillBitsTwoColor fills the visible lines in pairs, drawing the
                            // second line of each pair in blankColor.
                            fillBitsTwoColor(visibleLines * 640, blankColor, foreground);
                            for (int cell = 0; cell < visibleLines; cell++) {
                                drawRow[cell] &= 8388607;
                            }
                            output.flushAll(backgroundColor);
                            break;
                        }
                    case 4:
                        drawTopRowsShaded();
                        break;
                    case 5:
                        {
                            int foreground = graphicsMode == 2 ? altPalette[0] : altPalette[7];
                            int visibleLines;
                            if ((visibleLines = 400 - bottomBorder) < 400) {
                                fillBlock(0, visibleLines, 640, bottomBorder, blankColor);
                            }
                            // fillBitsTwoColorTop reads the split-byte layout, one source row per
                            // output line.
                            fillBitsTwoColorTop(visibleLines * 640, blankColor, foreground);
                            for (int cell = 0; cell < visibleLines; cell++) {
                                drawRow[cell] &= 8388607;
                            }
                            output.flushAll(backgroundColor);
                            break;
                        }
                    default:
                        break;
                }
            }
            outputPending = false;
            fullRedraw = false;
            dirty = false;
            dirtyFlags = state;
            return;
        }
        // With neither text nor bitmap, the frame is filled with one colour: palette[7] under the
        // same invertVideo rule as above, and blankColor otherwise.
        fillBorderLine(graphicsMode != 2 && invertVideo ? palette[7] : blankColor);
    }


    /** Full-frame tile redraw. */
    void drawTilesPlain()
    {
        int tempCA=0x00000000;
        int tempSB=0x00000000;
        // A cell whose bit 14 equals this value takes the underlay drawer, before the attrPattern
        // XOR is applied.
        int inkBlack=invertVideo?0x0:0x4000;
        boolean tempHC=lineInvert[framePhase];
        boolean tempH8=attrPattern[framePhase];
        int blockRow=0;
        int blockStep=cellPitch*640;
        if(bottomBorder>0){fillBlock(0,400-bottomBorder,640,bottomBorder,blankColor);}
        // The whole bitmap above the border is blitted first, and the glyph drawers then paint
        // over each cell.
        blitPlanarRows((400-bottomBorder)*640);
        for(int row=0;row<rowsToDraw;row++)
        {
            // The first cell of a row picks the drawers used for the whole row
            if((drawRow[tempSB]&0x80000)==0)
            {
                int col=0, offset=0;
                while(col<80)
                {
                    tempCA=drawRow[tempSB];
                    int colors=palette[tempCA>>>20];
                    boolean invertThis=((tempCA&0x4000)==inkBlack)^(tempH8&&((tempCA&0x8000)==0x8000));
                    if(invertThis){underlayGlyphRow(blockRow+offset,blockStep,tempCA,colors,tempHC);}else{overlayGlyphRow(blockRow+offset,blockStep,tempCA,colors,tempHC);}
                    tempSB++;
                    col++;
                    offset+=8;
                }
            }
            else
            {
                int col=0, offset=0;
                while(col<80)
                {
                    tempCA=drawRow[tempSB];
                    boolean invertThis=((tempCA&0x4000)==inkBlack)^(tempH8&&((tempCA&0x8000)==0x8000));
                    if(invertThis){underlayGlyphRowPalette(blockRow+offset,blockStep,tempCA,tempHC);}else{overlayGlyphRowPalette(blockRow+offset,blockStep,tempCA,tempHC);}
                    tempSB++;
                    col++;
                    offset+=8;
                }
            }
            blockRow+=blockStep;
        }
        output.flushAll(backgroundColor);
    }

    /** Full-frame tile redraw that also passes each cell row's starting line to the cell drawers. */
    void drawTilesWithRows()
    {
        int tempCA=0x00000000;
        int tempSB=0x00000000;
        int inkBlack=invertVideo?0x0:0x4000;
        boolean tempHC=lineInvert[framePhase];
        boolean tempH8=attrPattern[framePhase];
        int blockRow=0;
        int blockStep=cellPitch*640;
        // repeats is the output line of the current row, passed to the drawers for their interval
        // test.
        int repeats=0;
        if(bottomBorder>0){fillBlock(0,400-bottomBorder,640,bottomBorder,blankColor);}
        // blitDoubledRows draws the gap colour on every second line before the glyphs go on top.
        blitDoubledRows((400-bottomBorder)*640);
        int row=0;
        while(row<rowsToDraw)
        {
            if((drawRow[tempSB]&0x80000)==0)
            {
                int col=0, offset=0;
                while(col<80)
                {
                    tempCA=drawRow[tempSB];
                    int colors=palette[tempCA>>>20];
                    boolean invertThis=((tempCA&0x4000)==inkBlack)^(tempH8&&((tempCA&0x8000)==0x8000));
                    if(invertThis){fillConstantMasked(blockRow+offset,blockStep,tempCA,colors,tempHC,repeats);}else{fillMasked(blockRow+offset,blockStep,tempCA,colors,tempHC,repeats);}
                    tempSB++;
                    col++;
                    offset+=8;
                }
            }
            else
            {
                int col=0, offset=0;
                while(col<80)
                {
                    tempCA=drawRow[tempSB];
                    boolean invertThis=((tempCA&0x4000)==inkBlack)^(tempH8&&((tempCA&0x8000)==0x8000));
                    if(invertThis){fillInvertedMaskRows(blockRow+offset,blockStep,tempCA,tempHC,repeats);}else{fillMaskedRows(blockRow+offset,blockStep,tempCA,tempHC,repeats);}
                    tempSB++;
                    col++;
                    offset+=8;
                }
            }
            blockRow+=blockStep;
            row++;
            repeats+=cellPitch;
        }
        output.flushAll(backgroundColor);
    }

    /** Full-frame tile redraw with the alternate palette, also painting each cell's attribute area. */
    private void drawTilesShaded()
    {
        int tempCA=0x00000000;
        int tempSB=0x00000000;
        int inkBlack=invertVideo?0x0:0x4000;
        boolean tempHC=lineInvert[framePhase];
        boolean tempH8=attrPattern[framePhase];
        int blockRow=0;
        int blockStep=cellPitch*640;
        // attrRow is the first bitmap word of the current character row, and adding col gives the
        // cell's column.
        int attrRow=0;
        int attrStride=cellPitch*40;
        if(bottomBorder>0){fillBlock(0,400-bottomBorder,640,bottomBorder,blankColor);}
        for(int row=0;row<rowsToDraw;row++)
        {
            if((drawRow[tempSB]&0x80000)==0)
            {
                int col=0, offset=0;
                while(col<80)
                {
                    tempCA=drawRow[tempSB];
                    boolean invertThis=((tempCA&0x4000)==inkBlack)^(tempH8&&((tempCA&0x8000)==0x8000));
                    if(invertThis){
                        int glyphColor=altPalette[tempCA>>>20];
                        // Glyph clear bits take the cell colour, while glyph set bits and bitmap
                        // bits take blankColor; the other branch swaps them.
                        drawGlyphRow(blockRow+offset,blockStep,tempCA,glyphColor,blankColor,tempHC);
                        drawMaskedColumn(blockRow+offset,blockStep,attrRow+col,blankColor);
                    }else{
                        int cellAttr=altPalette[tempCA>>>20];
                        drawGlyphRow(blockRow+offset,blockStep,tempCA,blankColor,cellAttr,tempHC);
                        drawMaskedColumn(blockRow+offset,blockStep,attrRow+col,cellAttr);
                    }
                    tempSB++;
                    col++;
                    offset+=8;
                }
            }
            else
            {
                int col=0, offset=0;
                while(col<80)
                {
                    tempCA=drawRow[tempSB];
                    boolean invertThis=((tempCA&0x4000)==inkBlack)^(tempH8&&((tempCA&0x8000)==0x8000));
                    if(invertThis){
                        drawGlyphRowInverse(blockRow+offset,blockStep,tempCA,blankColor,tempHC);
                        drawMaskedColumn(blockRow+offset,blockStep,attrRow+col,blankColor);
                    }else{
                        drawGlyphRowPlain(blockRow+offset,blockStep,tempCA,blankColor,tempHC);
                        // drawPatternSpan colours the bitmap rows in palette order instead of with
                        // a single colour.
                        drawPatternSpan(blockRow+offset,blockStep,attrRow+col);
                    }
                    tempSB++;
                    col++;
                    offset+=8;
                }
            }
            blockRow+=blockStep;
            attrRow+=attrStride;
        }
        output.flushAll(backgroundColor);
    }

    /** Redraws only the cells that changed since the previous frame and marks each one dirty. */
    private void drawDirtyTiles()
    {
        int inkBlack=invertVideo?0x0:0x4000;
        boolean tempHC=lineInvert[framePhase];
        boolean tempH8=attrPattern[framePhase];
        // setViewport receives fullRedraw, which renderLine may have set from outputPending.
        output.setViewport(8,cellPitch,fullRedraw);
        int blockRow=0;
        int blockStep=cellPitch*640;
        int attrRow=0;
        int attrStride=cellPitch*40;
        // repeats is the cell index across the whole buffer; the inner loops advance it for
        // skipped cells too.
        int repeats=0;
        int row=0;
        // repeatsRow is the output line of the current character row, passed to markDirty.
        int repeatsRow=0;
        while(row<rowsToDraw)
        {
            if((drawRow[repeats]&0x80000)==0)
            {
                for(int col=0;col<80;col++,repeats++)
                {
                    int tempCA=drawRow[repeats];
                    // Skip cells that neither changed nor need a forced refresh
                    boolean dirt=(tempCA!=previousRow[repeats])||(invertRow&&((tempCA&0x2000)==0x2000))||(altRow&&((tempCA&0x8000)==0x8000))||fetcher.isDirty(tempCA);
                    if(!dirt){continue;}
                    int offset=col<<3;
                    boolean invertThis=((tempCA&0x4000)==inkBlack)^(tempH8&&((tempCA&0x8000)==0x8000));
                    if(invertThis){
                        int glyphColor=altPalette[tempCA>>>20];
                        drawGlyphRow(blockRow+offset,blockStep,tempCA,glyphColor,blankColor,tempHC);
                        drawMaskedColumn(blockRow+offset,blockStep,attrRow+col,blankColor);
                    }else{
                        int cellAttr=altPalette[tempCA>>>20];
                        drawGlyphRow(blockRow+offset,blockStep,tempCA,blankColor,cellAttr,tempHC);
                        drawMaskedColumn(blockRow+offset,blockStep,attrRow+col,cellAttr);
                    }
                    // Only the 8-wide cell changed, not the whole cell row
                    output.markDirty(offset,repeatsRow);
                }
            }
            else
            {
                for(int col=0;col<80;col++,repeats++)
                {
                    int tempCA=drawRow[repeats];
                    boolean dirt=(tempCA!=previousRow[repeats])||(invertRow&&((tempCA&0x2000)==0x2000))||(altRow&&((tempCA&0x8000)==0x8000))||fetcher.isDirty(tempCA);
                    if(!dirt){continue;}
                    int offset=col<<3;
                    boolean invertThis=((tempCA&0x4000)==inkBlack)^(tempH8&&((tempCA&0x8000)==0x8000));
                    if(invertThis){
                        drawGlyphRowInverse(blockRow+offset,blockStep,tempCA,blankColor,tempHC);
                        drawMaskedColumn(blockRow+offset,blockStep,attrRow+col,blankColor);
                    }else{
                        drawGlyphRowPlain(blockRow+offset,blockStep,tempCA,blankColor,tempHC);
                        drawPatternSpan(blockRow+offset,blockStep,attrRow+col);
                    }
                    // Only the 8-wide cell changed, not the whole cell row
                    output.markDirty(offset,repeatsRow);
                }
            }
            blockRow+=blockStep;
            attrRow+=attrStride;
            row++;
            repeatsRow+=cellPitch;
        }
        output.flushDirty(backgroundColor);
    }

    /** Full-frame redraw of the rows above the bottom border; clears the redraw flags of those entries. */
    void drawTopRowsPlain()
    {
        // Same shortcut as in renderLine: the frame becomes palette[7] and nothing else is drawn.
        if(graphicsMode!=2&&invertVideo){fillBorderLine(palette[7]);return;}
        int startView=400-bottomBorder;
        if(startView<400){fillBlock(0,startView,640,bottomBorder,blankColor);}
        // Blits every line above the border, with each source row doubled.
        blitPlanarRows(startView*640);
        for(int t=0;t<startView;t++){drawRow[t]&=0x7FFFFF;}
        output.flushAll(backgroundColor);
    }

    /** Same as drawTopRowsPlain, but blits with blitDoubledRows. */
    void drawTopRowsWithRows()
    {
        if(graphicsMode!=2&&invertVideo){fillBorderLine(palette[7]);return;}
        int startView=400-bottomBorder;
        if(startView<400){fillBlock(0,startView,640,bottomBorder,blankColor);}
        blitDoubledRows(startView*640);
        for(int t=0;t<startView;t++){drawRow[t]&=0x7FFFFF;}
        output.flushAll(backgroundColor);
    }

    /** Full-frame redraw of the rows above the bottom border from the mask data, each line doubled. */
    private void drawTopRowsShaded()
    {
        // altPalette[0] is used only when wideTiming, blendEnabled and graphicsMode 2 all hold.
        int paper= (wideTiming && blendEnabled && graphicsMode==2) ? altPalette[0] : altPalette[7];
        int startView=400-bottomBorder;
        if(startView<400){fillBlock(0,startView,640,bottomBorder,blankColor);}
        int selectBg=blankColor,selectFg=paper,bgColor=selectBg;int data,start=0,rowEnd=632,cell=0;
        do{
            data=bitData[cell++];
            // Expand each bit of the mask into a pixel on two adjacent lines
            pixelBuffer[start+640]=pixelBuffer[start]=((data&0x808080)==0)?bgColor:selectFg;
            pixelBuffer[start+641]=pixelBuffer[start+1]=((data&0x404040)==0)?bgColor:selectFg;
            pixelBuffer[start+642]=pixelBuffer[start+2]=((data&0x202020)==0)?bgColor:selectFg;
            pixelBuffer[start+643]=pixelBuffer[start+3]=((data&0x101010)==0)?bgColor:selectFg;
            pixelBuffer[start+644]=pixelBuffer[start+4]=((data&0x80808)==0)?bgColor:selectFg;
            pixelBuffer[start+645]=pixelBuffer[start+5]=((data&0x40404)==0)?bgColor:selectFg;
            pixelBuffer[start+646]=pixelBuffer[start+6]=((data&0x20202)==0)?bgColor:selectFg;
            pixelBuffer[start+647]=pixelBuffer[start+7]=((data&0x10101)==0)?bgColor:selectFg;
            // At the end of a line skip the doubled line below it
            if(start>=rowEnd){start+=648;if(start>=640*startView){break;}rowEnd+=1280;}else{start+=8;}
        }while(true);
        // The first startView entries of drawRow lose their change flag.
        for(int t=0;t<startView;t++){drawRow[t]&=0x7FFFFF;}
        output.flushAll(backgroundColor);
    }

    /** Redraws the flagged cells above the bottom border from the mask data and marks them dirty. */
    private void drawDirtyTopRows()
    {
        // Same foreground rule as drawTopRowsShaded.
        int paper=(wideTiming&&blendEnabled&&graphicsMode==2)?altPalette[0]:altPalette[7];
        output.setViewport(8,cellPitch,fullRedraw);
        int blockRow=0;
        int blockStep=cellPitch*640;
        int attrRow=0;
        int attrStride=cellPitch*40;
        int cellIndex=0;
        int visibleRows=400-bottomBorder;
        for(int rowY=0;rowY<visibleRows;rowY+=cellPitch)
        {
            for(int blockRowX=0;blockRowX<640;blockRowX+=8)
            {
                int kBlock=drawRow[cellIndex];
                if((kBlock&0x800000)==0x800000)
                {
                    // cell is the cell's first bitmap word and start its first pixel. rowEnd stops
                    // the cell after one character row.
                    int selectBg=blankColor,selectFg=paper,bgColor=selectBg,cell=attrRow+(blockRowX>>>3),start=blockRow+blockRowX;
                    TileRenderer self=this;
                    int rowEnd=blockStep+start;
                    do{
                        int data=self.bitData[cell];
                        self.pixelBuffer[start+640]=self.pixelBuffer[start]=((data&0x808080)==0)?bgColor:selectFg;
                        self.pixelBuffer[start+641]=self.pixelBuffer[start+1]=((data&0x404040)==0)?bgColor:selectFg;
                        self.pixelBuffer[start+642]=self.pixelBuffer[start+2]=((data&0x202020)==0)?bgColor:selectFg;
                        self.pixelBuffer[start+643]=self.pixelBuffer[start+3]=((data&0x101010)==0)?bgColor:selectFg;
                        self.pixelBuffer[start+644]=self.pixelBuffer[start+4]=((data&0x80808)==0)?bgColor:selectFg;
                        self.pixelBuffer[start+645]=self.pixelBuffer[start+5]=((data&0x40404)==0)?bgColor:selectFg;
                        self.pixelBuffer[start+646]=self.pixelBuffer[start+6]=((data&0x20202)==0)?bgColor:selectFg;
                        self.pixelBuffer[start+647]=self.pixelBuffer[start+7]=((data&0x10101)==0)?bgColor:selectFg;
                        // Each source row fills two output lines.
                        start+=1280;
                        if(start>=rowEnd){break;}
                        // The next source row of the same column is 80 words on.
                        cell+=80;
                    }while(true);
                    output.markDirty(blockRowX,rowY);
                    drawRow[cellIndex]&=0x7FFFFF;
                }
                cellIndex++;
            }
            blockRow+=blockStep;
            attrRow+=attrStride;
        }
        output.flushDirty(backgroundColor);
    }

    // Draws 8-pixel-wide character cells into pixelBuffer.
    // Every cell row is drawn twice (at off and off + 640), so one row step is 1280.

    private void fillBlockRows(int off, int step, int attr, int hiClr, int loClr, boolean flip, int tick) {
        // mode holds bits 12 and 13. The glyph shows only when they are 0, or 0x2000 while flip is
        // set, so 0x1000 and 0x3000 never show it.
        final int mode = attr & 0x3000;
        final boolean visible = mode == 0 || (flip && mode == 0x2000);
        int r, rowEnd;

        // Bits 16 and 17 select bars in loClr. A leading bar starts the glyph at its second row (r
        // = 1) and moves tick on by one row pair.
        switch (attr & 0x30000) {

            case 0:     // glyph rows only
                rowEnd = off + step;
                r = 0;
                break;

            case 0x10000:   // first row is a solid bar
                rowEnd = off + step;
                Arrays.fill(pixelBuffer, off, off + 8, loClr);
                Arrays.fill(pixelBuffer, off + 640, off + 648, loClr);
                off += 1280;
                r = 1;
                tick += 2;
                break;

            case 0x20000:   // last row is a solid bar
                // rowEnd is the last row pair, which is drawn as the bar, so the loop below stops
                // before it.
                rowEnd = off + step - 1280;
                Arrays.fill(pixelBuffer, rowEnd, rowEnd + 8, loClr);
                Arrays.fill(pixelBuffer, rowEnd + 640, rowEnd + 648, loClr);
                r = 0;
                break;

            default:        // first and last rows are solid bars
                rowEnd = off + step - 1280;
                Arrays.fill(pixelBuffer, rowEnd, rowEnd + 8, loClr);
                Arrays.fill(pixelBuffer, rowEnd + 640, rowEnd + 648, loClr);
                Arrays.fill(pixelBuffer, off, off + 8, loClr);
                Arrays.fill(pixelBuffer, off + 640, off + 648, loClr);
                off += 1280;
                r = 1;
                tick += 2;
                break;
        }

        // Hidden glyph: the remaining rows take hiClr.
        if (!visible) {
            while (off < rowEnd) {
                Arrays.fill(pixelBuffer, off, off + 8, hiClr);
                Arrays.fill(pixelBuffer, off + 640, off + 648, hiClr);
                off += 1280;
            }
            return;
        }

        // Glyph rows from the fetcher for this cell word; r indexes them.
        int[] rowPat = fetcher.getRow(attr);
        while (off < rowEnd) {
            // tick counts output lines, two per row pair; a row at 16 or more within interval
            // takes hiClr.
            if (tick % interval < 16) {
                final var pat = rowPat[r];
                pixelBuffer[off + 640] = pixelBuffer[off] = ((pat & 0x80) == 0) ? hiClr : loClr;
                pixelBuffer[off + 641] = pixelBuffer[off + 1] = ((pat & 0x40) == 0) ? hiClr : loClr;
                pixelBuffer[off + 642] = pixelBuffer[off + 2] = ((pat & 0x20) == 0) ? hiClr : loClr;
                pixelBuffer[off + 643] = pixelBuffer[off + 3] = ((pat & 0x10) == 0) ? hiClr : loClr;
                pixelBuffer[off + 644] = pixelBuffer[off + 4] = ((pat & 0x8) == 0) ? hiClr : loClr;
                pixelBuffer[off + 645] = pixelBuffer[off + 5] = ((pat & 0x4) == 0) ? hiClr : loClr;
                pixelBuffer[off + 646] = pixelBuffer[off + 6] = ((pat & 0x2) == 0) ? hiClr : loClr;
                pixelBuffer[off + 647] = pixelBuffer[off + 7] = ((pat & 0x1) == 0) ? hiClr : loClr;
            } else {
                Arrays.fill(pixelBuffer, off, off + 8, hiClr);
                Arrays.fill(pixelBuffer, off + 640, off + 648, hiClr);
            }
            // r wraps after eight rows, so rowPat needs at least eight entries.
            r = (r + 1) & 7;
            tick += 2;
            off += 1280;
        }
    }

    // Draws 8-pixel-wide character cells, two scan lines per cell row, into the pixel buffer

    // Render the cell rows from pixIdx up to pixIdx + pl; each row covers two 640-pixel scan lines
    private void fillRows(int pixIdx, int pl, int mode, int backCol, boolean align, int charRow) {
        // patternMode holds bits 12 and 13, tested below the same way as in fillBlockRows.
        int patternMode = mode & 0x3000;
        int pixEnd, ci;

        switch (mode & 0x30000) {
            case 0x00000000:
                // No bars: the whole span holds glyph rows from row 0.
                pixEnd = pixIdx + pl;
                ci = 0;
                break;
            case 0x00010000:
                pixEnd = pixIdx + pl;
                // Fill the first row with palette colour 0 and start the pattern one row later
                pixelBuffer[pixIdx+647] = pixelBuffer[pixIdx+646] = pixelBuffer[pixIdx+645] = pixelBuffer[pixIdx+644] =
                    pixelBuffer[pixIdx+643] = pixelBuffer[pixIdx+642] = pixelBuffer[pixIdx+641] = pixelBuffer[pixIdx+640] =
                    pixelBuffer[pixIdx+7]     = pixelBuffer[pixIdx+6]       = pixelBuffer[pixIdx+5]     = pixelBuffer[pixIdx+4] =
                    pixelBuffer[pixIdx+3]     = pixelBuffer[pixIdx+2]       = pixelBuffer[pixIdx+1]     = pixelBuffer[pixIdx] = palette[0];
                pixIdx += 1280;
                ci = 1;
                charRow += 2;
                break;
            case 0x00020000:
                // Fill the last row with the colour picked from cellPitch
                pixEnd = pixIdx + pl - 1280;
                // (cellPitch - 2) is shifted first and then masked to 0..7. For example, cellPitch
                // 10 gives index 2, or 4 with wideTiming.
                pixelBuffer[pixEnd+647] = pixelBuffer[pixEnd+646] = pixelBuffer[pixEnd+645] = pixelBuffer[pixEnd+644] =
                    pixelBuffer[pixEnd+643] = pixelBuffer[pixEnd+642] = pixelBuffer[pixEnd+641] = pixelBuffer[pixEnd+640] =
                    pixelBuffer[pixEnd+7]     = pixelBuffer[pixEnd+6]       = pixelBuffer[pixEnd+5]     = pixelBuffer[pixEnd+4] =
                    pixelBuffer[pixEnd+3]     = pixelBuffer[pixEnd+2]       = pixelBuffer[pixEnd+1]     = pixelBuffer[pixEnd] = palette[cellPitch - 2 >>> (wideTiming ? 1 : 2) & 7];
                ci = 0;
                break;
            default:
                // Fill both the first and the last row
                pixEnd = pixIdx + pl - 1280;
                pixelBuffer[pixIdx+647] = pixelBuffer[pixIdx+646] = pixelBuffer[pixIdx+645] = pixelBuffer[pixIdx+644] =
                    pixelBuffer[pixIdx+643] = pixelBuffer[pixIdx+642] = pixelBuffer[pixIdx+641] = pixelBuffer[pixIdx+640] =
                    pixelBuffer[pixIdx+7]     = pixelBuffer[pixIdx+6]       = pixelBuffer[pixIdx+5]     = pixelBuffer[pixIdx+4] =
                    pixelBuffer[pixIdx+3]     = pixelBuffer[pixIdx+2]       = pixelBuffer[pixIdx+1]     = pixelBuffer[pixIdx] = palette[0];
                pixelBuffer[pixEnd+647] = pixelBuffer[pixEnd+646] = pixelBuffer[pixEnd+645] = pixelBuffer[pixEnd+644] =
                    pixelBuffer[pixEnd+643] = pixelBuffer[pixEnd+642] = pixelBuffer[pixEnd+641] = pixelBuffer[pixEnd+640] =
                    pixelBuffer[pixEnd+7]     = pixelBuffer[pixEnd+6]       = pixelBuffer[pixEnd+5]     = pixelBuffer[pixEnd+4] =
                    pixelBuffer[pixEnd+3]     = pixelBuffer[pixEnd+2]       = pixelBuffer[pixEnd+1]     = pixelBuffer[pixEnd] = palette[cellPitch - 2 >>> (wideTiming ? 1 : 2) & 7];
                pixIdx += 1280;
                ci = 1;
                charRow += 2;
        }

        if (patternMode != 0 && (!align || patternMode != 0x2000)) {
            // No pattern is shown: every remaining row gets the background colour
            for (; pixIdx < pixEnd; pixIdx += 1280) {
                pixelBuffer[pixIdx+647] = pixelBuffer[pixIdx+646] = pixelBuffer[pixIdx+645] = pixelBuffer[pixIdx+644] =
                    pixelBuffer[pixIdx+643] = pixelBuffer[pixIdx+642] = pixelBuffer[pixIdx+641] = pixelBuffer[pixIdx+640] =
                    pixelBuffer[pixIdx+7]     = pixelBuffer[pixIdx+6]       = pixelBuffer[pixIdx+5]     = pixelBuffer[pixIdx+4] =
                    pixelBuffer[pixIdx+3]     = pixelBuffer[pixIdx+2]       = pixelBuffer[pixIdx+1]     = pixelBuffer[pixIdx] = backCol;
            }
            return;
        }

        // attrBuffers[0] and attrBuffers[1] are read below as the upper and lower scan-line bytes.
        fetcher.fetchRows(attrBuffers, mode);

        // Set pattern bits take the row's palette colour, and clear bits take backCol.
        for (; pixIdx < pixEnd; pixIdx += 1280) {
            // Only the first 16 lines of each interval show the pattern
            if (charRow % interval < 16) {
                // The colour changes with each row, so successive rows use palette entries 0 to 7
                // in turn.
                int pbInt = palette[ci];
                int pb = attrBuffers[0][ci];	// Bitmap byte pattern, upper scan line
                pixelBuffer[pixIdx]   = ((pb & 0x80) == 0) ? backCol : pbInt;
                pixelBuffer[pixIdx+1] = ((pb & 0x40) == 0) ? backCol : pbInt;
                pixelBuffer[pixIdx+2] = ((pb & 0x20) == 0) ? backCol : pbInt;
                pixelBuffer[pixIdx+3] = ((pb & 0x10) == 0) ? backCol : pbInt;
                pixelBuffer[pixIdx+4] = ((pb & 0x08) == 0) ? backCol : pbInt;
                pixelBuffer[pixIdx+5] = ((pb & 0x04) == 0) ? backCol : pbInt;
                pixelBuffer[pixIdx+6] = ((pb & 0x02) == 0) ? backCol : pbInt;
                pixelBuffer[pixIdx+7] = ((pb & 0x01) == 0) ? backCol : pbInt;

                pb = attrBuffers[1][ci];	// Bitmap byte pattern, lower scan line
                pixelBuffer[pixIdx+640] = ((pb & 0x80) == 0) ? backCol : pbInt;
                pixelBuffer[pixIdx+641] = ((pb & 0x40) == 0) ? backCol : pbInt;
                pixelBuffer[pixIdx+642] = ((pb & 0x20) == 0) ? backCol : pbInt;
                pixelBuffer[pixIdx+643] = ((pb & 0x10) == 0) ? backCol : pbInt;
                pixelBuffer[pixIdx+644] = ((pb & 0x08) == 0) ? backCol : pbInt;
                pixelBuffer[pixIdx+645] = ((pb & 0x04) == 0) ? backCol : pbInt;
                pixelBuffer[pixIdx+646] = ((pb & 0x02) == 0) ? backCol : pbInt;
                pixelBuffer[pixIdx+647] = ((pb & 0x01) == 0) ? backCol : pbInt;
            }
            else {
                pixelBuffer[pixIdx+647] = pixelBuffer[pixIdx+646] = pixelBuffer[pixIdx+645] = pixelBuffer[pixIdx+644] =
                    pixelBuffer[pixIdx+643] = pixelBuffer[pixIdx+642] = pixelBuffer[pixIdx+641] = pixelBuffer[pixIdx+640] =
                    pixelBuffer[pixIdx+7]     = pixelBuffer[pixIdx+6]       = pixelBuffer[pixIdx+5]     = pixelBuffer[pixIdx+4] =
                    pixelBuffer[pixIdx+3]     = pixelBuffer[pixIdx+2]       = pixelBuffer[pixIdx+1]     = pixelBuffer[pixIdx] = backCol;
            }
            // The index wraps after 8 rows, so the palette and both attrBuffers rows need at least 8
            // entries.
            ci = (ci + 1) & 0x07;
            charRow += 2;
        }
    }


    /*
     * Cell strip rendering into the pixel buffer.
     *
     * <p>Each cell is 8 pixels wide and covers two buffer lines 640 entries apart;
     * successive cells of a strip are 1280 entries apart.
     */

    /**
     * Pattern fill.
     *
     * <p>Bits 16-17 of {@code lineParams} select solid cells in {@code chr}:
     * 0x10000 the first cell, 0x20000 the last cell, 0x30000 both. Bits 12-13
     * decide whether the fetched pattern is drawn: when they are 0, or 0x2000
     * with {@code cursorBlinkOn}. Otherwise the strip is filled with the palette
     * colors in turn. Set pattern bits take {@code chr}, clear bits the palette
     * color; cells whose row falls at or past 16 within {@code interval} get the
     * palette color only.
     */
    private void fillPattern(final int pointer, final int wc, final int lineParams,
                             final int chr, final boolean cursorBlinkOn,
                             final int initialRowAddress) {
        int row = initialRowAddress;
        int idx;
        int pattern;
        int color;
        boolean plain;

        // Bits 12 and 13 decide whether the fetched pattern is drawn, with the same rule in every
        // bar case below.
        int mask = lineParams & 0x3000;

        final int end;
        int p = pointer;

        switch (lineParams & 0x30000) {
            case 0:
                end = pointer + wc;
                plain = mask != 0 && (!cursorBlinkOn || mask != 0x2000);
                idx = 0;
                break;
            case 0x10000:
                end = pointer + wc;
                /* Solid first cell */
                this.pixelBuffer[p] = chr;
                this.pixelBuffer[p + 1] = chr;
                this.pixelBuffer[p + 2] = chr;
                this.pixelBuffer[p + 3] = chr;
                this.pixelBuffer[p + 4] = chr;
                this.pixelBuffer[p + 5] = chr;
                this.pixelBuffer[p + 6] = chr;
                this.pixelBuffer[p + 7] = chr;
                this.pixelBuffer[p + 640] = chr;
                this.pixelBuffer[p + 641] = chr;
                this.pixelBuffer[p + 642] = chr;
                this.pixelBuffer[p + 643] = chr;
                this.pixelBuffer[p + 644] = chr;
                this.pixelBuffer[p + 645] = chr;
                this.pixelBuffer[p + 646] = chr;
                this.pixelBuffer[p + 647] = chr;
                p += 1280;
                plain = mask != 0 && (!cursorBlinkOn || mask != 0x2000);
                idx = 1;
                row += 2;
                break;
            case 0x20000:
                end = pointer + wc - 1280;
                /* Solid last cell */
                this.pixelBuffer[end] = chr;
                this.pixelBuffer[end + 1] = chr;
                this.pixelBuffer[end + 2] = chr;
                this.pixelBuffer[end + 3] = chr;
                this.pixelBuffer[end + 4] = chr;
                this.pixelBuffer[end + 5] = chr;
                this.pixelBuffer[end + 6] = chr;
                this.pixelBuffer[end + 7] = chr;
                this.pixelBuffer[end + 640] = chr;
                this.pixelBuffer[end + 641] = chr;
                this.pixelBuffer[end + 642] = chr;
                this.pixelBuffer[end + 643] = chr;
                this.pixelBuffer[end + 644] = chr;
                this.pixelBuffer[end + 645] = chr;
                this.pixelBuffer[end + 646] = chr;
                this.pixelBuffer[end + 647] = chr;
                plain = mask != 0 && (!cursorBlinkOn || mask != 0x2000);
                idx = 0;
                break;
            default:
                end = pointer + wc - 1280;
                /* Solid last and first cells */
                this.pixelBuffer[end] = chr;
                this.pixelBuffer[end + 1] = chr;
                this.pixelBuffer[end + 2] = chr;
                this.pixelBuffer[end + 3] = chr;
                this.pixelBuffer[end + 4] = chr;
                this.pixelBuffer[end + 5] = chr;
                this.pixelBuffer[end + 6] = chr;
                this.pixelBuffer[end + 7] = chr;
                this.pixelBuffer[end + 640] = chr;
                this.pixelBuffer[end + 641] = chr;
                this.pixelBuffer[end + 642] = chr;
                this.pixelBuffer[end + 643] = chr;
                this.pixelBuffer[end + 644] = chr;
                this.pixelBuffer[end + 645] = chr;
                this.pixelBuffer[end + 646] = chr;
                this.pixelBuffer[end + 647] = chr;
                this.pixelBuffer[p] = chr;
                this.pixelBuffer[p + 1] = chr;
                this.pixelBuffer[p + 2] = chr;
                this.pixelBuffer[p + 3] = chr;
                this.pixelBuffer[p + 4] = chr;
                this.pixelBuffer[p + 5] = chr;
                this.pixelBuffer[p + 6] = chr;
                this.pixelBuffer[p + 7] = chr;
                this.pixelBuffer[p + 640] = chr;
                this.pixelBuffer[p + 641] = chr;
                this.pixelBuffer[p + 642] = chr;
                this.pixelBuffer[p + 643] = chr;
                this.pixelBuffer[p + 644] = chr;
                this.pixelBuffer[p + 645] = chr;
                this.pixelBuffer[p + 646] = chr;
                this.pixelBuffer[p + 647] = chr;
                p += 1280;
                plain = mask != 0 && (!cursorBlinkOn || mask != 0x2000);
                idx = 1;
                row += 2;
                break;
        }

        if (plain) {
            /* No pattern: cycle through the palette, starting at entry 0 */
            idx = 0;
            for (; p < end; p += 1280) {
                color = palette[idx++ & 7];
                this.pixelBuffer[p] = color;
                this.pixelBuffer[p + 1] = color;
                this.pixelBuffer[p + 2] = color;
                this.pixelBuffer[p + 3] = color;
                this.pixelBuffer[p + 4] = color;
                this.pixelBuffer[p + 5] = color;
                this.pixelBuffer[p + 6] = color;
                this.pixelBuffer[p + 7] = color;
                this.pixelBuffer[p + 640] = color;
                this.pixelBuffer[p + 641] = color;
                this.pixelBuffer[p + 642] = color;
                this.pixelBuffer[p + 643] = color;
                this.pixelBuffer[p + 644] = color;
                this.pixelBuffer[p + 645] = color;
                this.pixelBuffer[p + 646] = color;
                this.pixelBuffer[p + 647] = color;
            }
            return;
        }

        // Fills attrBuffers[0] and [1] with the two lines of each row.
        fetcher.fetchRows(attrBuffers, lineParams);
        for (; p < end; p += 1280) {
            // Each row's clear bits take the next palette entry, while set bits take chr.
            color = palette[idx];
            if (row % interval < 16) {
                // pattern holds one line of the cell, one bit per pixel
                pattern = attrBuffers[0][idx];
                this.pixelBuffer[p] = (pattern & 0x80) == 0 ? color : chr;
                this.pixelBuffer[p + 1] = (pattern & 0x40) == 0 ? color : chr;
                this.pixelBuffer[p + 2] = (pattern & 0x20) == 0 ? color : chr;
                this.pixelBuffer[p + 3] = (pattern & 0x10) == 0 ? color : chr;
                this.pixelBuffer[p + 4] = (pattern & 0x08) == 0 ? color : chr;
                this.pixelBuffer[p + 5] = (pattern & 0x04) == 0 ? color : chr;
                this.pixelBuffer[p + 6] = (pattern & 0x02) == 0 ? color : chr;
                this.pixelBuffer[p + 7] = (pattern & 0x01) == 0 ? color : chr;

                // second line of the cell
                pattern = attrBuffers[1][idx];
                this.pixelBuffer[p + 640] = (pattern & 0x80) == 0 ? color : chr;
                this.pixelBuffer[p + 641] = (pattern & 0x40) == 0 ? color : chr;
                this.pixelBuffer[p + 642] = (pattern & 0x20) == 0 ? color : chr;
                this.pixelBuffer[p + 643] = (pattern & 0x10) == 0 ? color : chr;
                this.pixelBuffer[p + 644] = (pattern & 0x08) == 0 ? color : chr;
                this.pixelBuffer[p + 645] = (pattern & 0x04) == 0 ? color : chr;
                this.pixelBuffer[p + 646] = (pattern & 0x02) == 0 ? color : chr;
                this.pixelBuffer[p + 647] = (pattern & 0x01) == 0 ? color : chr;
            } else {
                this.pixelBuffer[p] = color;
                this.pixelBuffer[p + 1] = color;
                this.pixelBuffer[p + 2] = color;
                this.pixelBuffer[p + 3] = color;
                this.pixelBuffer[p + 4] = color;
                this.pixelBuffer[p + 5] = color;
                this.pixelBuffer[p + 6] = color;
                this.pixelBuffer[p + 7] = color;
                this.pixelBuffer[p + 640] = color;
                this.pixelBuffer[p + 641] = color;
                this.pixelBuffer[p + 642] = color;
                this.pixelBuffer[p + 643] = color;
                this.pixelBuffer[p + 644] = color;
                this.pixelBuffer[p + 645] = color;
                this.pixelBuffer[p + 646] = color;
                this.pixelBuffer[p + 647] = color;
            }

            // idx wraps after eight rows, so both attrBuffers rows need at least eight entries.
            idx = (idx + 1) & 7;
            row += 2;
        }
    }

    /**
     * Masked fill.
     *
     * <p>Bits 16-17 of {@code lineParams} select solid cells in {@code chr} as in
     * {@link #fillPattern}. The mask is drawn only when bits 12-13 are 0, or
     * 0x2000 with {@code cursorBlinkOn}. Each set mask bit turns the pixel on
     * both lines of the cell to {@code chr}; other pixels are left untouched, and
     * cells whose row falls at or past 16 within {@code interval} are skipped.
     */
    private void fillMasked(final int pointer, final int wc, final int lineParams,
                            final int chr, final boolean cursorBlinkOn,
                            final int initialRowAddress) {
        final int[] block;
        int p = pointer;
        int end;
        int idx;
        int bits;

        int row = initialRowAddress;
        int mask = lineParams & 0x3000;

        switch (lineParams & 0x30000) {
            case 0:
                // Hidden glyph: return without drawing. Unlike fillPattern, no background is
                // painted.
                if (mask != 0 && (!cursorBlinkOn || mask != 0x2000))
                    return;
                end = pointer + wc;
                idx = 0;
                break;

            case 0x10000:
                /* Solid first cell */
                this.pixelBuffer[p] = chr;
                this.pixelBuffer[p + 1] = chr;
                this.pixelBuffer[p + 2] = chr;
                this.pixelBuffer[p + 3] = chr;
                this.pixelBuffer[p + 4] = chr;
                this.pixelBuffer[p + 5] = chr;
                this.pixelBuffer[p + 6] = chr;
                this.pixelBuffer[p + 7] = chr;
                this.pixelBuffer[p + 640] = chr;
                this.pixelBuffer[p + 641] = chr;
                this.pixelBuffer[p + 642] = chr;
                this.pixelBuffer[p + 643] = chr;
                this.pixelBuffer[p + 644] = chr;
                this.pixelBuffer[p + 645] = chr;
                this.pixelBuffer[p + 646] = chr;
                this.pixelBuffer[p + 647] = chr;
                if (mask != 0 && (!cursorBlinkOn || mask != 0x2000))
                    return;
                end = pointer + wc;
                p += 1280;
                idx = 1;
                row += 2;
                break;

            case 0x20000:
                end = (pointer + wc) - 1280;
                /* Solid last cell */
                this.pixelBuffer[end] = chr;
                this.pixelBuffer[end + 1] = chr;
                this.pixelBuffer[end + 2] = chr;
                this.pixelBuffer[end + 3] = chr;
                this.pixelBuffer[end + 4] = chr;
                this.pixelBuffer[end + 5] = chr;
                this.pixelBuffer[end + 6] = chr;
                this.pixelBuffer[end + 7] = chr;
                this.pixelBuffer[end + 640] = chr;
                this.pixelBuffer[end + 641] = chr;
                this.pixelBuffer[end + 642] = chr;
                this.pixelBuffer[end + 643] = chr;
                this.pixelBuffer[end + 644] = chr;
                this.pixelBuffer[end + 645] = chr;
                this.pixelBuffer[end + 646] = chr;
                this.pixelBuffer[end + 647] = chr;
                if (mask != 0 && (!cursorBlinkOn || mask != 0x2000))
                    return;
                idx = 0;
                break;

            default:
                end = (pointer + wc) - 1280;
                /* Solid last and first cells */
                this.pixelBuffer[end] = chr;
                this.pixelBuffer[end + 1] = chr;
                this.pixelBuffer[end + 2] = chr;
                this.pixelBuffer[end + 3] = chr;
                this.pixelBuffer[end + 4] = chr;
                this.pixelBuffer[end + 5] = chr;
                this.pixelBuffer[end + 6] = chr;
                this.pixelBuffer[end + 7] = chr;
                this.pixelBuffer[end + 640] = chr;
                this.pixelBuffer[end + 641] = chr;
                this.pixelBuffer[end + 642] = chr;
                this.pixelBuffer[end + 643] = chr;
                this.pixelBuffer[end + 644] = chr;
                this.pixelBuffer[end + 645] = chr;
                this.pixelBuffer[end + 646] = chr;
                this.pixelBuffer[end + 647] = chr;
                this.pixelBuffer[p] = chr;
                this.pixelBuffer[p + 1] = chr;
                this.pixelBuffer[p + 2] = chr;
                this.pixelBuffer[p + 3] = chr;
                this.pixelBuffer[p + 4] = chr;
                this.pixelBuffer[p + 5] = chr;
                this.pixelBuffer[p + 6] = chr;
                this.pixelBuffer[p + 7] = chr;
                this.pixelBuffer[p + 640] = chr;
                this.pixelBuffer[p + 641] = chr;
                this.pixelBuffer[p + 642] = chr;
                this.pixelBuffer[p + 643] = chr;
                this.pixelBuffer[p + 644] = chr;
                this.pixelBuffer[p + 645] = chr;
                this.pixelBuffer[p + 646] = chr;
                this.pixelBuffer[p + 647] = chr;
                if (mask != 0 && (!cursorBlinkOn || mask != 0x2000))
                    return;
                p += 1280;
                idx = 1;
                row += 2;
                break;
        }

        // getRow returns one byte per row, and each set bit writes the pixel on both lines.
        block = fetcher.getRow(lineParams);

        for (; p < end; p += 1280) {
            // Rows at 16 or more within interval keep what the buffer already holds.
            if (row % interval < 16) {
                if (((bits = block[idx]) & 0x80) == 0x80) {
                    this.pixelBuffer[p] = chr;
                    this.pixelBuffer[p + 640] = chr;
                }

                if ((bits & 0x40) == 0x40) {
                    this.pixelBuffer[p + 1] = chr;
                    this.pixelBuffer[p + 641] = chr;
                }

                if ((bits & 0x20) == 0x20) {
                    this.pixelBuffer[p + 2] = chr;
                    this.pixelBuffer[p + 642] = chr;
                }

                if ((bits & 0x10) == 0x10) {
                    this.pixelBuffer[p + 3] = chr;
                    this.pixelBuffer[p + 643] = chr;
                }

                if ((bits & 0x08) == 0x08) {
                    this.pixelBuffer[p + 4] = chr;
                    this.pixelBuffer[p + 644] = chr;
                }

                if ((bits & 0x04) == 0x04) {
                    this.pixelBuffer[p + 5] = chr;
                    this.pixelBuffer[p + 645] = chr;
                }

                if ((bits & 0x02) == 0x02) {
                    this.pixelBuffer[p + 6] = chr;
                    this.pixelBuffer[p + 646] = chr;
                }

                if ((bits & 0x01) == 0x01) {
                    this.pixelBuffer[p + 7] = chr;
                    this.pixelBuffer[p + 647] = chr;
                }
            }

            idx = (idx + 1) & 7;
            row += 2;
        }
    }


    /**
     * Draws only the set bits of the two-line rows from attrBuffers, each row pair in the palette
     * entry of its row. Bars take palette[0] at the top and a colour derived from cellPitch at the
     * bottom. endIt arrives as a span and is turned into an end index below.
     */
    private void fillMaskedRows(int pixelIt, int endIt, 
            int style, boolean swapBg, int scrollIt)
    {
        int tepi;
        int attrIt;
        // Bits 12 and 13 decide visibility, as in the other drawers.
        int bkgStyle = style & 0x3000;
        
        // 0x10000 skips the first row pair, 0x20000 drops the last one;
        // the skipped rows are filled with a single colour
        switch(style & 0x30000)
        {
            case 0:
                endIt += pixelIt; 
                attrIt = 0;
                break;
            case 0x10000: 
                endIt += pixelIt; 
                tepi = this.palette[0];
                pixelBuffer[pixelIt + 0] = tepi;
                pixelBuffer[pixelIt + 1] = tepi;
                pixelBuffer[pixelIt + 2] = tepi;
                pixelBuffer[pixelIt + 3] = tepi;
                pixelBuffer[pixelIt + 4] = tepi;
                pixelBuffer[pixelIt + 5] = tepi;
                pixelBuffer[pixelIt + 6] = tepi;
                pixelBuffer[pixelIt + 7] = tepi;
                pixelBuffer[pixelIt + 640] = tepi;
                pixelBuffer[pixelIt + 641] = tepi;
                pixelBuffer[pixelIt + 642] = tepi;
                pixelBuffer[pixelIt + 643] = tepi;
                pixelBuffer[pixelIt + 644] = tepi;
                pixelBuffer[pixelIt + 645] = tepi;
                pixelBuffer[pixelIt + 646] = tepi;
                pixelBuffer[pixelIt + 647] = tepi;
                pixelIt += 1280;
                attrIt = 1;
                scrollIt += 2;
                break;
            case 0x20000: 
                endIt += pixelIt - 1280; 
                // The colour index comes from the scan line. With cellPitch 10 it is 8 >>> 1 = 4
                // when wideTiming is set and 8 >>> 2 = 2 otherwise. Below cellPitch 2 the unsigned
                // shift of a negative value still lands in 0..7 after the mask, e.g. cellPitch 0
                // with wideTiming gives 7.
                tepi = this.palette[((cellPitch - 2) >>> (wideTiming ? 1 : 2)) & 0x7];
                pixelBuffer[endIt + 0] = tepi;
                pixelBuffer[endIt + 1] = tepi;
                pixelBuffer[endIt + 2] = tepi;
                pixelBuffer[endIt + 3] = tepi;
                pixelBuffer[endIt + 4] = tepi;
                pixelBuffer[endIt + 5] = tepi;
                pixelBuffer[endIt + 6] = tepi;
                pixelBuffer[endIt + 7] = tepi;
                pixelBuffer[endIt + 640] = tepi;
                pixelBuffer[endIt + 641] = tepi;
                pixelBuffer[endIt + 642] = tepi;
                pixelBuffer[endIt + 643] = tepi;
                pixelBuffer[endIt + 644] = tepi;
                pixelBuffer[endIt + 645] = tepi;
                pixelBuffer[endIt + 646] = tepi;
                pixelBuffer[endIt + 647] = tepi;
                attrIt = 0;
                break;
            default: 
                endIt += pixelIt - 1280; 
                tepi = this.palette[0];
                pixelBuffer[pixelIt + 0] = tepi;
                pixelBuffer[pixelIt + 1] = tepi;
                pixelBuffer[pixelIt + 2] = tepi;
                pixelBuffer[pixelIt + 3] = tepi;
                pixelBuffer[pixelIt + 4] = tepi;
                pixelBuffer[pixelIt + 5] = tepi;
                pixelBuffer[pixelIt + 6] = tepi;
                pixelBuffer[pixelIt + 7] = tepi;
                pixelBuffer[pixelIt + 640] = tepi;
                pixelBuffer[pixelIt + 641] = tepi;
                pixelBuffer[pixelIt + 642] = tepi;
                pixelBuffer[pixelIt + 643] = tepi;
                pixelBuffer[pixelIt + 644] = tepi;
                pixelBuffer[pixelIt + 645] = tepi;
                pixelBuffer[pixelIt + 646] = tepi;
                pixelBuffer[pixelIt + 647] = tepi;
                tepi = this.palette[((cellPitch - 2) >>> (wideTiming ? 1 : 2)) & 0x7];
                pixelBuffer[endIt + 0] = tepi;
                pixelBuffer[endIt + 1] = tepi;
                pixelBuffer[endIt + 2] = tepi;
                pixelBuffer[endIt + 3] = tepi;
                pixelBuffer[endIt + 4] = tepi;
                pixelBuffer[endIt + 5] = tepi;
                pixelBuffer[endIt + 6] = tepi;
                pixelBuffer[endIt + 7] = tepi;
                pixelBuffer[endIt + 640] = tepi;
                pixelBuffer[endIt + 641] = tepi;
                pixelBuffer[endIt + 642] = tepi;
                pixelBuffer[endIt + 643] = tepi;
                pixelBuffer[endIt + 644] = tepi;
                pixelBuffer[endIt + 645] = tepi;
                pixelBuffer[endIt + 646] = tepi;
                pixelBuffer[endIt + 647] = tepi;
                pixelIt += 1280; 
                attrIt = 1; 
                scrollIt += 2;
                break;  
        }
        
        // Hidden glyph: only the bars are drawn, and the other rows keep what the buffer holds.
        if(bkgStyle != 0 && 
                !(swapBg && bkgStyle == 0x2000)
          )
        {
            return;
        }
        
        // attrBuffers[0] and [1] give the upper and lower line of each row.
        fetcher.fetchRows(attrBuffers, style);
    
        while(pixelIt < endIt)
        {
            // Only the first 16 scroll rows of each interval period are drawn; other pairs keep
            // whatever the buffer already holds. interval must be nonzero, and a negative
            // scrollIt gives a negative remainder, which counts as visible.
            if((scrollIt % this.interval) < 16)
            {
                // For example the fourth row pair, attrIt 3, uses palette[3].
                tepi = this.palette[attrIt & 0x7];

                // set mask bits are drawn
                if((attrBuffers[0][attrIt] & 0x80) == 0x80) pixelBuffer[pixelIt + 0] = tepi;
                if((attrBuffers[0][attrIt] & 0x40) == 0x40) pixelBuffer[pixelIt + 1] = tepi;
                if((attrBuffers[0][attrIt] & 0x20) == 0x20) pixelBuffer[pixelIt + 2] = tepi;
                if((attrBuffers[0][attrIt] & 0x10) == 0x10) pixelBuffer[pixelIt + 3] = tepi;
                if((attrBuffers[0][attrIt] & 0x08) == 0x08) pixelBuffer[pixelIt + 4] = tepi;
                if((attrBuffers[0][attrIt] & 0x04) == 0x04) pixelBuffer[pixelIt + 5] = tepi;
                if((attrBuffers[0][attrIt] & 0x02) == 0x02) pixelBuffer[pixelIt + 6] = tepi;
                if((attrBuffers[0][attrIt] & 0x01) == 0x01) pixelBuffer[pixelIt + 7] = tepi;

                if((attrBuffers[1][attrIt] & 0x80) == 0x80) pixelBuffer[pixelIt + 640] = tepi;
                if((attrBuffers[1][attrIt] & 0x40) == 0x40) pixelBuffer[pixelIt + 641] = tepi;
                if((attrBuffers[1][attrIt] & 0x20) == 0x20) pixelBuffer[pixelIt + 642] = tepi;
                if((attrBuffers[1][attrIt] & 0x10) == 0x10) pixelBuffer[pixelIt + 643] = tepi;
                if((attrBuffers[1][attrIt] & 0x08) == 0x08) pixelBuffer[pixelIt + 644] = tepi;
                if((attrBuffers[1][attrIt] & 0x04) == 0x04) pixelBuffer[pixelIt + 645] = tepi;
                if((attrBuffers[1][attrIt] & 0x02) == 0x02) pixelBuffer[pixelIt + 646] = tepi;
                if((attrBuffers[1][attrIt] & 0x01) == 0x01) pixelBuffer[pixelIt + 647] = tepi;
            }
            
            attrIt = (attrIt + 1) & 0x07;
            pixelIt += 1280;
            scrollIt += 2;
        }
    }
    
    
    /**
     * Draws paletteEntry wherever a mask bit is clear. In this drawer a bar case only skips the
     * row; it paints nothing there.
     */
    private void fillConstantMasked(int pixelIt, int endIt, 
            int style, int paletteEntry, boolean swapBg, int scrollIt)
    {
        int attrIt;
        
        int[] thing;
        
        int attributes;
        
        int bkgStyle = style & 0x3000;      
        
        switch(style & 0x30000)
        {
            case 0:       
                endIt += pixelIt;
                attrIt = 0;
                break;
            case 0x10000: 
                endIt += pixelIt; 
                // The first row pair is skipped unpainted, and the glyph starts at its second row.
                pixelIt += 1280;
                attrIt = 1;
                scrollIt += 2;
                break;
            case 0x20000: 
                endIt += pixelIt - 1280;
                attrIt = 0;
                break;
            default: 
                endIt += pixelIt - 1280; 
                pixelIt += 1280; 
                attrIt = 1;
                scrollIt += 2;
                break;
        }
        
        // Hidden glyph: every row pair in range becomes paletteEntry.
        if(bkgStyle != 0 && 
                !(bkgStyle == 0x2000 && swapBg))
        {
            // every row filled with the one colour
            while(pixelIt < endIt)
            {
                pixelBuffer[pixelIt + 0] = paletteEntry;
                pixelBuffer[pixelIt + 1] = paletteEntry;
                pixelBuffer[pixelIt + 2] = paletteEntry;
                pixelBuffer[pixelIt + 3] = paletteEntry;
                pixelBuffer[pixelIt + 4] = paletteEntry;
                pixelBuffer[pixelIt + 5] = paletteEntry;
                pixelBuffer[pixelIt + 6] = paletteEntry;
                pixelBuffer[pixelIt + 7] = paletteEntry;
                pixelBuffer[pixelIt + 640] = paletteEntry;
                pixelBuffer[pixelIt + 641] = paletteEntry;
                pixelBuffer[pixelIt + 642] = paletteEntry;
                pixelBuffer[pixelIt + 643] = paletteEntry;
                pixelBuffer[pixelIt + 644] = paletteEntry;
                pixelBuffer[pixelIt + 645] = paletteEntry;
                pixelBuffer[pixelIt + 646] = paletteEntry;
                pixelBuffer[pixelIt + 647] = paletteEntry;
                
                pixelIt += 1280;
            }
            return;
        }

        // getRow gives one byte per row, applied to both lines.
        thing = fetcher.getRow(style);
        
        while(pixelIt < endIt)
        {
            // Rows at 16 or more within interval are filled completely.
            if((scrollIt % this.interval) < 16)
            {
                attributes = thing[attrIt];
             
                // cleared mask bits are drawn
                if((attributes & 0x80) == 0)
                {
                    pixelBuffer[pixelIt + 0] = paletteEntry; 
                    pixelBuffer[pixelIt + 640] = paletteEntry;
                }
                if((attributes & 0x40) == 0)
                {
                    pixelBuffer[pixelIt + 1] = paletteEntry;
                    pixelBuffer[pixelIt + 641] = paletteEntry;
                }
                if((attributes & 0x20) == 0)
                {
                    pixelBuffer[pixelIt + 2] = paletteEntry;
                    pixelBuffer[pixelIt + 642] = paletteEntry;
                }
                if((attributes & 0x10) == 0)
                {
                    pixelBuffer[pixelIt + 3] = paletteEntry;
                    pixelBuffer[pixelIt + 643] = paletteEntry;
                }
                
                if((attributes & 0x08) == 0)
                {
                    pixelBuffer[pixelIt + 4] = paletteEntry;
                    pixelBuffer[pixelIt + 644] = paletteEntry;
                }
                if((attributes & 0x04) == 0)
                {
                    pixelBuffer[pixelIt + 5] = paletteEntry;
                    pixelBuffer[pixelIt + 645] = paletteEntry;
                }
                if((attributes & 0x02) == 0)
                {
                    pixelBuffer[pixelIt + 6] = paletteEntry;
                    pixelBuffer[pixelIt + 646] = paletteEntry;
                }
                if((attributes & 0x01) == 0)
                {
                    pixelBuffer[pixelIt + 7] = paletteEntry;
                    pixelBuffer[pixelIt + 647] = paletteEntry;
                }
            }
            else
            {
                pixelBuffer[pixelIt + 0] = paletteEntry;
                pixelBuffer[pixelIt + 1] = paletteEntry;
                pixelBuffer[pixelIt + 2] = paletteEntry;
                pixelBuffer[pixelIt + 3] = paletteEntry;
                pixelBuffer[pixelIt + 4] = paletteEntry;
                pixelBuffer[pixelIt + 5] = paletteEntry;
                pixelBuffer[pixelIt + 6] = paletteEntry;
                pixelBuffer[pixelIt + 7] = paletteEntry;

                pixelBuffer[pixelIt + 640] = paletteEntry;
                pixelBuffer[pixelIt + 641] = paletteEntry;
                pixelBuffer[pixelIt + 642] = paletteEntry;
                pixelBuffer[pixelIt + 643] = paletteEntry;
                pixelBuffer[pixelIt + 644] = paletteEntry;
                pixelBuffer[pixelIt + 645] = paletteEntry;
                pixelBuffer[pixelIt + 646] = paletteEntry;
                pixelBuffer[pixelIt + 647] = paletteEntry;
            }
            
            attrIt = (attrIt + 1) & 0x07;
            pixelIt += 1280;
            scrollIt += 2;
        }
    }
      
    
    /**
     * Clear bits of the two-line rows take the row's palette entry. A hidden glyph fills the row
     * pairs with palette entries 0, 1, 2 and so on.
     */
    private void fillInvertedMaskRows(int pixelIt, int endIt, 
            int style, boolean swapBg, int scrollIt)
    {
        int paletteEntry;
        int attrIt;
        int bkgStyle = style & 0x3000;
        
        switch(style & 0x30000)
        {
            case 0:
                endIt += pixelIt; 
                attrIt = 0;
                break;
            case 0x10000: 
                endIt += pixelIt; 
                pixelIt += 1280;
                attrIt = 1;
                scrollIt += 2;
                break;
            case 0x20000: 
                endIt += pixelIt - 1280; 
                attrIt = 0;
                break;
            default: 
                endIt += pixelIt - 1280; 
                pixelIt += 1280; 
                attrIt = 1; 
                scrollIt += 2;
                break;  
        }
        
        // Bits 12 and 13 decide visibility as in fillMaskedRows.
        if(bkgStyle != 0 && 
                !(swapBg && bkgStyle == 0x2000)
          )
        {
            // each row filled with the next palette colour
            int colorIt = 0;
       
            while(pixelIt < endIt)
            {      
                paletteEntry = this.palette[colorIt++ & 0x7];
                
                pixelBuffer[pixelIt + 0] = paletteEntry;
                pixelBuffer[pixelIt + 1] = paletteEntry;
                pixelBuffer[pixelIt + 2] = paletteEntry;
                pixelBuffer[pixelIt + 3] = paletteEntry;
                pixelBuffer[pixelIt + 4] = paletteEntry;
                pixelBuffer[pixelIt + 5] = paletteEntry;
                pixelBuffer[pixelIt + 6] = paletteEntry;
                pixelBuffer[pixelIt + 7] = paletteEntry;

                pixelBuffer[pixelIt + 640] = paletteEntry;
                pixelBuffer[pixelIt + 641] = paletteEntry;
                pixelBuffer[pixelIt + 642] = paletteEntry;
                pixelBuffer[pixelIt + 643] = paletteEntry;
                pixelBuffer[pixelIt + 644] = paletteEntry;
                pixelBuffer[pixelIt + 645] = paletteEntry;
                pixelBuffer[pixelIt + 646] = paletteEntry;
                pixelBuffer[pixelIt + 647] = paletteEntry;
                
                pixelIt += 1280;
            }
            
            return;
        }
        
        // attrBuffers[0] and [1] give the upper and lower line of each row.
        fetcher.fetchRows(attrBuffers, style);
        
        while(pixelIt < endIt)
        {
            if((scrollIt % this.interval) < 16)
            {
                // attrIt already lies between 0 and 7 here.
                paletteEntry = this.palette[attrIt];
                
                // cleared mask bits are drawn
                if((attrBuffers[0][attrIt] & 0x80) == 0x00) pixelBuffer[pixelIt + 0] = paletteEntry;
                if((attrBuffers[0][attrIt] & 0x40) == 0x00) pixelBuffer[pixelIt + 1] = paletteEntry;
                if((attrBuffers[0][attrIt] & 0x20) == 0x00) pixelBuffer[pixelIt + 2] = paletteEntry;
                if((attrBuffers[0][attrIt] & 0x10) == 0x00) pixelBuffer[pixelIt + 3] = paletteEntry;
                if((attrBuffers[0][attrIt] & 0x08) == 0x00) pixelBuffer[pixelIt + 4] = paletteEntry;
                if((attrBuffers[0][attrIt] & 0x04) == 0x00) pixelBuffer[pixelIt + 5] = paletteEntry;
                if((attrBuffers[0][attrIt] & 0x02) == 0x00) pixelBuffer[pixelIt + 6] = paletteEntry;
                if((attrBuffers[0][attrIt] & 0x01) == 0x00) pixelBuffer[pixelIt + 7] = paletteEntry;

                if((attrBuffers[1][attrIt] & 0x80) == 0x00) pixelBuffer[pixelIt + 640] = paletteEntry;
                if((attrBuffers[1][attrIt] & 0x40) == 0x00) pixelBuffer[pixelIt + 641] = paletteEntry;
                if((attrBuffers[1][attrIt] & 0x20) == 0x00) pixelBuffer[pixelIt + 642] = paletteEntry;
                if((attrBuffers[1][attrIt] & 0x10) == 0x00) pixelBuffer[pixelIt + 643] = paletteEntry;
                if((attrBuffers[1][attrIt] & 0x08) == 0x00) pixelBuffer[pixelIt + 644] = paletteEntry;
                if((attrBuffers[1][attrIt] & 0x04) == 0x00) pixelBuffer[pixelIt + 645] = paletteEntry;
                if((attrBuffers[1][attrIt] & 0x02) == 0x00) pixelBuffer[pixelIt + 646] = paletteEntry;
                if((attrBuffers[1][attrIt] & 0x01) == 0x00) pixelBuffer[pixelIt + 647] = paletteEntry;
            }
            else
            {
                paletteEntry = this.palette[attrIt & 0x7];
                
                pixelBuffer[pixelIt + 0] = paletteEntry;
                pixelBuffer[pixelIt + 1] = paletteEntry;
                pixelBuffer[pixelIt + 2] = paletteEntry;
                pixelBuffer[pixelIt + 3] = paletteEntry;
                pixelBuffer[pixelIt + 4] = paletteEntry;
                pixelBuffer[pixelIt + 5] = paletteEntry;
                pixelBuffer[pixelIt + 6] = paletteEntry;
                pixelBuffer[pixelIt + 7] = paletteEntry;

                pixelBuffer[pixelIt + 640] = paletteEntry;
                pixelBuffer[pixelIt + 641] = paletteEntry;
                pixelBuffer[pixelIt + 642] = paletteEntry;
                pixelBuffer[pixelIt + 643] = paletteEntry;
                pixelBuffer[pixelIt + 644] = paletteEntry;
                pixelBuffer[pixelIt + 645] = paletteEntry;
                pixelBuffer[pixelIt + 646] = paletteEntry;
                pixelBuffer[pixelIt + 647] = paletteEntry;
            }
            
            attrIt = (attrIt + 1) & 0x07;
            pixelIt += 1280;
            scrollIt += 2;
        }
    }
    
    

  // Draws the colour bitmap, repeating every source row on the output line below it.
  private void blitPlanarRows(int end) {
    int row = 0;
    int pixel = 0;
    int rowEnd = -640;
    int source = 0;
    do {
      // One lineCache row per source row, which is two output lines.
      int[] colours = lineCache[row++];
      rowEnd += 1280;
      do {
        // bitMask removes disabled planes before the colour index is formed.
        int low = bitData[source++] & bitMask;
        int mid = low >>> 7;
        int high = mid >>> 7;
        // The first pixel's index takes bit 7 of low, bit 8 of mid (source bit 15) and bit 9 of
        // high (source bit 23), shifted down by 7 to give 0 to 7. For example word 0x800080 gives
        // 1 + 4 = 5.
        pixelBuffer[pixel + 640] = pixelBuffer[pixel] = colours[(low & 0x80 | mid & 0x100 | high & 0x200) >>> 7];
        pixelBuffer[pixel + 641] = pixelBuffer[pixel + 1] = colours[(low & 0x40 | mid & 0x80 | high & 0x100) >>> 6];
        pixelBuffer[pixel + 642] = pixelBuffer[pixel + 2] = colours[(low & 0x20 | mid & 0x40 | high & 0x80) >>> 5];
        pixelBuffer[pixel + 643] = pixelBuffer[pixel + 3] = colours[(low & 0x10 | mid & 0x20 | high & 0x40) >>> 4];
        pixelBuffer[pixel + 644] = pixelBuffer[pixel + 4] = colours[(low & 8 | mid & 0x10 | high & 0x20) >>> 3];
        pixelBuffer[pixel + 645] = pixelBuffer[pixel + 5] = colours[(low & 4 | mid & 8 | high & 0x10) >>> 2];
        pixelBuffer[pixel + 646] = pixelBuffer[pixel + 6] = colours[(low & 2 | mid & 4 | high & 8) >>> 1];
        pixelBuffer[pixel + 647] = pixelBuffer[pixel + 7] = colours[low & 1 | mid & 2 | high & 4];
        pixel += 8;
      } while (pixel < rowEnd);
    } while ((pixel += 640) < end);
  }

  // Draws one 8-pixel column of the colour bitmap, each row on two output lines.
  private void blitPlanarSpan(int row, int pixel, int span, int source) {
    // row is the first lineCache row. Each pass advances one row, 80 words and 1280 pixels, until
    // span pixels are covered.
    int end = span + pixel;
    while (true) {
      int[] colours = lineCache[row++];
      int low = bitData[source] & bitMask;
      int mid = low >>> 7;
      int high = mid >>> 7;
      pixelBuffer[pixel + 640] = pixelBuffer[pixel] = colours[(low & 0x80 | mid & 0x100 | high & 0x200) >>> 7];
      pixelBuffer[pixel + 641] = pixelBuffer[pixel + 1] = colours[(low & 0x40 | mid & 0x80 | high & 0x100) >>> 6];
      pixelBuffer[pixel + 642] = pixelBuffer[pixel + 2] = colours[(low & 0x20 | mid & 0x40 | high & 0x80) >>> 5];
      pixelBuffer[pixel + 643] = pixelBuffer[pixel + 3] = colours[(low & 0x10 | mid & 0x20 | high & 0x40) >>> 4];
      pixelBuffer[pixel + 644] = pixelBuffer[pixel + 4] = colours[(low & 8 | mid & 0x10 | high & 0x20) >>> 3];
      pixelBuffer[pixel + 645] = pixelBuffer[pixel + 5] = colours[(low & 4 | mid & 8 | high & 0x10) >>> 2];
      pixelBuffer[pixel + 646] = pixelBuffer[pixel + 6] = colours[(low & 2 | mid & 4 | high & 8) >>> 1];
      pixelBuffer[pixel + 647] = pixelBuffer[pixel + 7] = colours[low & 1 | mid & 2 | high & 4];
      if ((pixel += 1280) >= end) {
        return;
      }
      source += 80;
    }
  }

  // Draws the colour bitmap with every second output line filled with the row's gap colour.
  private void blitDoubledRows(int end) {
    int row = 0;
    int pixel = 0;
    int rowEnd = -640;
    int source = 0;
    do {
      int[] colours = lineCache[row++];
      // Entry 8 of each lineCache row fills the second line of the pair.
      int gap = colours[8];
      rowEnd += 1280;
      do {
        int low = bitData[source++] & bitMask;
        int mid = low >>> 7;
        int high = mid >>> 7;
        pixelBuffer[pixel] = colours[(low & 0x80 | mid & 0x100 | high & 0x200) >>> 7];
        pixelBuffer[pixel + 1] = colours[(low & 0x40 | mid & 0x80 | high & 0x100) >>> 6];
        pixelBuffer[pixel + 2] = colours[(low & 0x20 | mid & 0x40 | high & 0x80) >>> 5];
        pixelBuffer[pixel + 3] = colours[(low & 0x10 | mid & 0x20 | high & 0x40) >>> 4];
        pixelBuffer[pixel + 4] = colours[(low & 8 | mid & 0x10 | high & 0x20) >>> 3];
        pixelBuffer[pixel + 5] = colours[(low & 4 | mid & 8 | high & 0x10) >>> 2];
        pixelBuffer[pixel + 6] = colours[(low & 2 | mid & 4 | high & 8) >>> 1];
        pixelBuffer[pixel + 7] = colours[low & 1 | mid & 2 | high & 4];
        pixelBuffer[pixel + 640] = gap;
        pixelBuffer[pixel + 641] = gap;
        pixelBuffer[pixel + 642] = gap;
        pixelBuffer[pixel + 643] = gap;
        pixelBuffer[pixel + 644] = gap;
        pixelBuffer[pixel + 645] = gap;
        pixelBuffer[pixel + 646] = gap;
        pixelBuffer[pixel + 647] = gap;
        pixel += 8;
      } while (pixel < rowEnd);
    } while ((pixel += 640) < end);
  }

  // Draws one 8-pixel column of the colour bitmap, the line below each row in the gap colour.
  private void blitDoubledSpan(int row, int pixel, int span, int source) {
    // Same stepping as blitPlanarSpan, with the gap colour on the second line.
    int end = span + pixel;
    while (true) {
      int[] colours = lineCache[row++];
      int low = bitData[source] & bitMask;
      int mid = low >>> 7;
      int high = mid >>> 7;
      pixelBuffer[pixel] = colours[(low & 0x80 | mid & 0x100 | high & 0x200) >>> 7];
      pixelBuffer[pixel + 1] = colours[(low & 0x40 | mid & 0x80 | high & 0x100) >>> 6];
      pixelBuffer[pixel + 2] = colours[(low & 0x20 | mid & 0x40 | high & 0x80) >>> 5];
      pixelBuffer[pixel + 3] = colours[(low & 0x10 | mid & 0x20 | high & 0x40) >>> 4];
      pixelBuffer[pixel + 4] = colours[(low & 8 | mid & 0x10 | high & 0x20) >>> 3];
      pixelBuffer[pixel + 5] = colours[(low & 4 | mid & 8 | high & 0x10) >>> 2];
      pixelBuffer[pixel + 6] = colours[(low & 2 | mid & 4 | high & 8) >>> 1];
      pixelBuffer[pixel + 7] = colours[low & 1 | mid & 2 | high & 4];
      int gap = colours[8];
      pixelBuffer[pixel + 640] = gap;
      pixelBuffer[pixel + 641] = gap;
      pixelBuffer[pixel + 642] = gap;
      pixelBuffer[pixel + 643] = gap;
      pixelBuffer[pixel + 644] = gap;
      pixelBuffer[pixel + 645] = gap;
      pixelBuffer[pixel + 646] = gap;
      pixelBuffer[pixel + 647] = gap;
      if ((pixel += 1280) >= end) {
        return;
      }
      source += 80;
    }
  }

  // Sets the pixels of a column where any plane bit is set, on both lines of each row.
  private void drawMaskedColumn(int pixel, int span, int source, int colour) {
    int end = span + pixel;
    while (true) {
      int bits = bitData[source];
      // A pixel is set when the matching bit is set in any of the three bytes; clear pixels keep
      // what the buffer holds.
      if ((bits & 0x808080) != 0) {
        pixelBuffer[pixel] = colour;
        pixelBuffer[pixel + 640] = colour;
      }
      if ((bits & 0x404040) != 0) {
        pixelBuffer[pixel + 1] = colour;
        pixelBuffer[pixel + 641] = colour;
      }
      if ((bits & 0x202020) != 0) {
        pixelBuffer[pixel + 2] = colour;
        pixelBuffer[pixel + 642] = colour;
      }
      if ((bits & 0x101010) != 0) {
        pixelBuffer[pixel + 3] = colour;
        pixelBuffer[pixel + 643] = colour;
      }
      if ((bits & 0x80808) != 0) {
        pixelBuffer[pixel + 4] = colour;
        pixelBuffer[pixel + 644] = colour;
      }
      if ((bits & 0x40404) != 0) {
        pixelBuffer[pixel + 5] = colour;
        pixelBuffer[pixel + 645] = colour;
      }
      if ((bits & 0x20202) != 0) {
        pixelBuffer[pixel + 6] = colour;
        pixelBuffer[pixel + 646] = colour;
      }
      if ((bits & 0x10101) != 0) {
        pixelBuffer[pixel + 7] = colour;
        pixelBuffer[pixel + 647] = colour;
      }
      if ((pixel += 1280) >= end) {
        return;
      }
      source += 80;
    }
  }

  // Like drawMaskedColumn, but the colour steps through the palette every two rows.
  private void drawPatternSpan(int pixel, int span, int source) {
    int end = span + pixel;
    int step = 0;
    while (true) {
      // step >>> 1 & 7 gives palette[0] for passes 0 and 1, palette[1] for 2 and 3, and returns to
      // palette[0] at pass 16.
      int colour = palette[step++ >>> 1 & 7];
      int bits = bitData[source];
      if ((bits & 0x808080) != 0) {
        pixelBuffer[pixel] = colour;
        pixelBuffer[pixel + 640] = colour;
      }
      if ((bits & 0x404040) != 0) {
        pixelBuffer[pixel + 1] = colour;
        pixelBuffer[pixel + 641] = colour;
      }
      if ((bits & 0x202020) != 0) {
        pixelBuffer[pixel + 2] = colour;
        pixelBuffer[pixel + 642] = colour;
      }
      if ((bits & 0x101010) != 0) {
        pixelBuffer[pixel + 3] = colour;
        pixelBuffer[pixel + 643] = colour;
      }
      if ((bits & 0x80808) != 0) {
        pixelBuffer[pixel + 4] = colour;
        pixelBuffer[pixel + 644] = colour;
      }
      if ((bits & 0x40404) != 0) {
        pixelBuffer[pixel + 5] = colour;
        pixelBuffer[pixel + 645] = colour;
      }
      if ((bits & 0x20202) != 0) {
        pixelBuffer[pixel + 6] = colour;
        pixelBuffer[pixel + 646] = colour;
      }
      if ((bits & 0x10101) != 0) {
        pixelBuffer[pixel + 7] = colour;
        pixelBuffer[pixel + 647] = colour;
      }
      if ((pixel += 1280) >= end) {
        return;
      }
      source += 80;
    }
  }

  // Sets the pixels of a column where any plane bit is set, on the first line of each row only.
  private void drawBitsSolid(int pixel, int span, int source, int colour) {
    // The second line of each pair is left as it is.
    int end = span + pixel;
    while (true) {
      int bits = bitData[source];
      if ((bits & 0x808080) != 0) {
        pixelBuffer[pixel] = colour;
      }
      if ((bits & 0x404040) != 0) {
        pixelBuffer[pixel + 1] = colour;
      }
      if ((bits & 0x202020) != 0) {
        pixelBuffer[pixel + 2] = colour;
      }
      if ((bits & 0x101010) != 0) {
        pixelBuffer[pixel + 3] = colour;
      }
      if ((bits & 0x80808) != 0) {
        pixelBuffer[pixel + 4] = colour;
      }
      if ((bits & 0x40404) != 0) {
        pixelBuffer[pixel + 5] = colour;
      }
      if ((bits & 0x20202) != 0) {
        pixelBuffer[pixel + 6] = colour;
      }
      if ((bits & 0x10101) != 0) {
        pixelBuffer[pixel + 7] = colour;
      }
      if ((pixel += 1280) >= end) {
        return;
      }
      source += 80;
    }
  }

  /**
   * Cycled-colour form of drawBitsSolid. Only the first line of each row is set, and the
   * colour steps every two rows through palette entries 0-7.
   */
  private void drawBitsPattern(int pixel, int span, int source) {
    int end = span + pixel;
    int step = 0;
    while (true) {
      int colour = palette[step++ >>> 1 & 7];
      int bits = bitData[source];
      if ((bits & 0x808080) != 0) {
        pixelBuffer[pixel] = colour;
      }
      if ((bits & 0x404040) != 0) {
        pixelBuffer[pixel + 1] = colour;
      }
      if ((bits & 0x202020) != 0) {
        pixelBuffer[pixel + 2] = colour;
      }
      if ((bits & 0x101010) != 0) {
        pixelBuffer[pixel + 3] = colour;
      }
      if ((bits & 0x80808) != 0) {
        pixelBuffer[pixel + 4] = colour;
      }
      if ((bits & 0x40404) != 0) {
        pixelBuffer[pixel + 5] = colour;
      }
      if ((bits & 0x20202) != 0) {
        pixelBuffer[pixel + 6] = colour;
      }
      if ((bits & 0x10101) != 0) {
        pixelBuffer[pixel + 7] = colour;
      }
      if ((pixel += 1280) >= end) {
        return;
      }
      source += 80;
    }
  }

  // Two-colour frame: set bits in the foreground, the line below each row in the background.
  private void fillBitsTwoColor(int end, int background, int foreground) {
    int pixel = 0;
    // lineEnd 632 is the last cell start on the line. Passing it jumps 648 to skip the background
    // line below, and lineEnd moves on by 1280.
    int lineEnd = 632;
    int source = 0;
    while (true) {
      int bits = bitData[source++];
      pixelBuffer[pixel] = (bits & 0x808080) == 0 ? background : foreground;
      pixelBuffer[pixel + 1] = (bits & 0x404040) == 0 ? background : foreground;
      pixelBuffer[pixel + 2] = (bits & 0x202020) == 0 ? background : foreground;
      pixelBuffer[pixel + 3] = (bits & 0x101010) == 0 ? background : foreground;
      pixelBuffer[pixel + 4] = (bits & 0x80808) == 0 ? background : foreground;
      pixelBuffer[pixel + 5] = (bits & 0x40404) == 0 ? background : foreground;
      pixelBuffer[pixel + 6] = (bits & 0x20202) == 0 ? background : foreground;
      pixelBuffer[pixel + 7] = (bits & 0x10101) == 0 ? background : foreground;
      pixelBuffer[pixel + 640] = background;
      pixelBuffer[pixel + 641] = background;
      pixelBuffer[pixel + 642] = background;
      pixelBuffer[pixel + 643] = background;
      pixelBuffer[pixel + 644] = background;
      pixelBuffer[pixel + 645] = background;
      pixelBuffer[pixel + 646] = background;
      pixelBuffer[pixel + 647] = background;
      if (pixel < lineEnd) {
        pixel += 8;
        continue;
      }
      if ((pixel += 648) >= end) {
        return;
      }
      lineEnd += 1280;
    }
  }

  // Line-per-row column: the first 200 lines take the low byte, the lines below take the second byte.
  private void drawBitsTop(int pixel, int span, int source, int colour) {
    int end = span + pixel;
    // 128000 pixels are 200 lines of 640, the end of the low-byte half.
    int split = end < 128000 ? end : 128000;
    while (pixel < split) {
      int bits = bitData[source];
      if ((bits & 0x80) != 0) {
        pixelBuffer[pixel] = colour;
      }
      if ((bits & 0x40) != 0) {
        pixelBuffer[pixel + 1] = colour;
      }
      if ((bits & 0x20) != 0) {
        pixelBuffer[pixel + 2] = colour;
      }
      if ((bits & 0x10) != 0) {
        pixelBuffer[pixel + 3] = colour;
      }
      if ((bits & 8) != 0) {
        pixelBuffer[pixel + 4] = colour;
      }
      if ((bits & 4) != 0) {
        pixelBuffer[pixel + 5] = colour;
      }
      if ((bits & 2) != 0) {
        pixelBuffer[pixel + 6] = colour;
      }
      if ((bits & 1) != 0) {
        pixelBuffer[pixel + 7] = colour;
      }
      pixel += 640;
      source += 80;
    }
    int upperSource = source - 16000;
    while (pixel < end) {
      int bits = bitData[upperSource];
      if ((bits & 0x8000) != 0) {
        pixelBuffer[pixel] = colour;
      }
      if ((bits & 0x4000) != 0) {
        pixelBuffer[pixel + 1] = colour;
      }
      if ((bits & 0x2000) != 0) {
        pixelBuffer[pixel + 2] = colour;
      }
      if ((bits & 0x1000) != 0) {
        pixelBuffer[pixel + 3] = colour;
      }
      if ((bits & 0x800) != 0) {
        pixelBuffer[pixel + 4] = colour;
      }
      if ((bits & 0x400) != 0) {
        pixelBuffer[pixel + 5] = colour;
      }
      if ((bits & 0x200) != 0) {
        pixelBuffer[pixel + 6] = colour;
      }
      if ((bits & 0x100) != 0) {
        pixelBuffer[pixel + 7] = colour;
      }
      pixel += 640;
      upperSource += 80;
    }
  }

  /**
   * Cycled-colour form of drawBitsTop. The palette index changes every two output lines and
   * wraps after 16.
   */
  private void drawPatternHalves(int pixel, int span, int source) {
    int end = span + pixel;
    int split = end < 128000 ? end : 128000;
    // step keeps counting across the split, so the colour cycle continues into the lower half.
    int step = 0;
    while (pixel < split) {
      int colour = palette[step++ >>> 1 & 7];
      int bits = bitData[source];
      if ((bits & 0x80) != 0) {
        pixelBuffer[pixel] = colour;
      }
      if ((bits & 0x40) != 0) {
        pixelBuffer[pixel + 1] = colour;
      }
      if ((bits & 0x20) != 0) {
        pixelBuffer[pixel + 2] = colour;
      }
      if ((bits & 0x10) != 0) {
        pixelBuffer[pixel + 3] = colour;
      }
      if ((bits & 8) != 0) {
        pixelBuffer[pixel + 4] = colour;
      }
      if ((bits & 4) != 0) {
        pixelBuffer[pixel + 5] = colour;
      }
      if ((bits & 2) != 0) {
        pixelBuffer[pixel + 6] = colour;
      }
      if ((bits & 1) != 0) {
        pixelBuffer[pixel + 7] = colour;
      }
      pixel += 640;
      source += 80;
    }
    int upperSource = source - 16000;
    while (pixel < end) {
      int colour = palette[step++ >>> 1 & 7];
      int bits = bitData[upperSource];
      if ((bits & 0x8000) != 0) {
        pixelBuffer[pixel] = colour;
      }
      if ((bits & 0x4000) != 0) {
        pixelBuffer[pixel + 1] = colour;
      }
      if ((bits & 0x2000) != 0) {
        pixelBuffer[pixel + 2] = colour;
      }
      if ((bits & 0x1000) != 0) {
        pixelBuffer[pixel + 3] = colour;
      }
      if ((bits & 0x800) != 0) {
        pixelBuffer[pixel + 4] = colour;
      }
      if ((bits & 0x400) != 0) {
        pixelBuffer[pixel + 5] = colour;
      }
      if ((bits & 0x200) != 0) {
        pixelBuffer[pixel + 6] = colour;
      }
      if ((bits & 0x100) != 0) {
        pixelBuffer[pixel + 7] = colour;
      }
      pixel += 640;
      upperSource += 80;
    }
  }

  // Two-colour frame, one output line per row; past the first 200 lines the second byte is read.
  private void fillBitsTwoColorTop(int end, int background, int foreground) {
    int pixel = 0;
    int source = 0;
    // When end reaches 128000, source has reached 16000 at the split, 8 pixels per word.
    int split = end < 128000 ? end : 128000;
    do {
      int bits = bitData[source++];
      pixelBuffer[pixel] = (bits & 0x80) == 0 ? background : foreground;
      pixelBuffer[pixel + 1] = (bits & 0x40) == 0 ? background : foreground;
      pixelBuffer[pixel + 2] = (bits & 0x20) == 0 ? background : foreground;
      pixelBuffer[pixel + 3] = (bits & 0x10) == 0 ? background : foreground;
      pixelBuffer[pixel + 4] = (bits & 8) == 0 ? background : foreground;
      pixelBuffer[pixel + 5] = (bits & 4) == 0 ? background : foreground;
      pixelBuffer[pixel + 6] = (bits & 2) == 0 ? background : foreground;
      pixelBuffer[pixel + 7] = (bits & 1) == 0 ? background : foreground;
      pixel += 8;
    } while (pixel < split);
    // Subtracting 16000 returns to the first word, now read for its second byte.
    int upperSource = source - 16000;
    for (; pixel < end; pixel += 8) {
      int bits = bitData[upperSource++];
      pixelBuffer[pixel] = (bits & 0x8000) == 0 ? background : foreground;
      pixelBuffer[pixel + 1] = (bits & 0x4000) == 0 ? background : foreground;
      pixelBuffer[pixel + 2] = (bits & 0x2000) == 0 ? background : foreground;
      pixelBuffer[pixel + 3] = (bits & 0x1000) == 0 ? background : foreground;
      pixelBuffer[pixel + 4] = (bits & 0x800) == 0 ? background : foreground;
      pixelBuffer[pixel + 5] = (bits & 0x400) == 0 ? background : foreground;
      pixelBuffer[pixel + 6] = (bits & 0x200) == 0 ? background : foreground;
      pixelBuffer[pixel + 7] = (bits & 0x100) == 0 ? background : foreground;
    }
  }


    /**
     * Builds the 80 cell words of character row line at drawRow[offset]. The code is in the low
     * bits; attribute bits land in 12 to 14, 16, 17 and 20 to 22; bit 8 stops the window offset,
     * and bit 15 marks the cursor.
     */
    final void buildLineA(int line, int offset) {

        // With blankAlternate, odd rows get a word with only bit 12 set, which the drawers treat
        // as a hidden glyph.
        if (blankAlternate && (line & 1) == 1) {
            for (int i = 0; i < 80; i++) {
                drawRow[offset + i] = 0x001000;
            }
            return;
        }

        // The buffers are picked before bufferIndex flips, while savedAttrWords below uses the
        // flipped index.
        lineCodes = charCodeBuffers[bufferIndex];
        lineAttrs = attrByteBuffers[bufferIndex];
        lineFlags = attrFlagBuffers[bufferIndex];

        bufferIndex ^= 1;

        if (attrCount > 0) {

            int cursorRow = 0;
            int windowLo,
                windowHi;
            int maskA;  // attribute bits copied into the colour word
            // With repeatCount positive, the row reuses the codes, attributes and flags left in
            // the picked buffers, reads no memory and leaves rowAddress unchanged.
            if (repeatCount > 0) {
                repeatCount--;
                lastAttrWord = savedAttrWords[bufferIndex];
                // With hidden set or colorBase 0, the text is kept: attribute bits 0 to 2, 4 and 5
                // pass, and the cursor row applies.
                if (hidden || colorBase == 0) {
                    maskA  = 0x37;
                    cursorRow = cursorLine;
                    windowLo = fetcher.getWindowStart();
                    windowHi = fetcher.getWindowEnd();
                } else {
                    maskA = 0;
                    cursorRow = -1;
                    windowLo = 0;
                    windowHi = 0;
                }
            } else {
                int addr = rowAddress;  // use saved row address for this row of matrix
                addr = wrapAddress(addr);
                // Suppressed text still steps addr over the 80 code bytes, so the attribute pairs
                // after them are read from the right place.
                if (!hidden && colorBase != 0) {
                    maskA  = 0;
                    cursorRow = -1;
                    windowLo = 0;
                    windowHi = 0;
                    for (int i = 0; i < 80; i++) {
                        lineFlags[i] = false;
                        lineCodes[i] = 0;
                        addr = wrapAddress(addr + 1);
                    }
                } else {
                    maskA  = 0x37;
                    cursorRow = cursorLine;
                    windowLo = fetcher.getWindowStart();
                    windowHi = fetcher.getWindowEnd();
                    for (int i = 0; i < 80; i++) {
                        lineFlags[i] = false;
                        lineCodes[i] = videoMemory[addr | memoryMask];
                        addr = wrapAddress(addr + 1);
                    }
                }

                // the characters are followed by (column, attribute) pairs
                int code = 0;
                // Each pair gives a column, its low seven bits, flagged in lineFlags, and an
                // attribute stored in pair order. A column given twice is flagged only once.
                for (int i = 0; i < attrCount; i++) {
                    code = videoMemory[addr | memoryMask] & 0x7F;
                    lineFlags[code] = true;
                    addr = wrapAddress(addr + 1);
                    lineAttrs[i] = videoMemory[addr | memoryMask];
                    addr = wrapAddress(addr + 1);
                }

                // a last column code of 0x60..0x6F carries the repeat/blank flags
                lineFlags[127] = (code & 0x70) == 0x60;

                // The next row starts right after the pairs.
                rowAddress = addr;
            }

            // Blank rows fill every cell with one word and leave lastAttrWord as it was.
            if (blankRows > 0) {
                blankRows--;
                int color;
                // graphicsMode 2 uses palette index 0 with bit 12. Otherwise the word uses index
                // 7, adding bit 19 when colorFlags is 0.
                if (graphicsMode == 2) {
                    color = 0x001000;
                } else {
                    if (colorFlags == 0) {
                        color = 0x781000;
                    } else {
                        color  = 0x701000;
                    }
                }
                for (int i = 0; i < 80; i++) {
                    drawRow[offset + i] = color;
                }
            } else {
                int colWord;
                int delta;

                // When bit 8 of the carried word is clear, windowLo is added and codes of 128 and
                // up add windowHi.
                if ((lastAttrWord & 0x0100) == 0) {
                    colWord = lastAttrWord | windowLo;
                    delta   = windowHi;
                } else {
                    colWord = lastAttrWord;
                    delta   = 0;
                }

                int attrByte;
                int text = 0;

                if (graphicsMode == 2) {
                    if (colorFlags == 0) {
                        for (int i = 0; i < 80; i++) {
                            // The k-th flagged column from the left takes the k-th stored
                            // attribute, which lasts until the next flagged column. For example
                            // flags at columns 5 and 20 leave columns 0 to 4 with the carried
                            // word.
                            if (lineFlags[i]) {
                                attrByte = lineAttrs[text++];
                                // With bit 3 clear, bits 0 and 1 move to cell bits 12 and 13, bit
                                // 2 to bit 14, and bits 4 and 5 to bits 16 and 17. With bit 3 set,
                                // bits 5 to 7 become the palette index in bits 20 to 22, so 0xA8
                                // gives index 5.
                                if ((attrByte & 0x08) == 0) {
                                    colWord = (colWord & 0x700380) | ((attrByte & maskA) << 12);
                                } else {
                                    if ((attrByte & 0x10) == 0) {
                                        colWord = (colWord & 0x037000) | ((attrByte & 0xE0) << 15) | windowLo;
                                        delta   = windowHi;
                                    } else {
                                        colWord = (colWord & 0x037000) | ((attrByte & 0xE0) << 15) | 0x0100;
                                        delta   = 0;
                                    }
                                }
                            }
                            // Codes of 128 and up also add delta.
                            if (lineCodes[i] < 128) {
                                drawRow[offset + i] = lineCodes[i] | colWord;
                            } else {
                                drawRow[offset + i] = (lineCodes[i] | colWord) + delta;
                            }
                        }
                    } else {
                        for (int i = 0; i < 80; i++) {
                            if (lineFlags[i]) {

                                attrByte = lineAttrs[text++];

                                if ((attrByte & 0x08) == 0) {
                                    if ((attrByte & 0x80) == 0x0) {
                                        colWord   = (colWord & 0x700280) | ((attrByte & maskA) << 12);
                                        delta = windowHi;
                                    } else {
                                        colWord   = (colWord & 0x700280) | ((attrByte & maskA) << 12) | 0x100;
                                        delta  = 0;
                                    }
                                } else {
                                    colWord    = (colWord & 0x037000) | ((attrByte & 0xE0) << 15) | windowLo;
                                    delta   = windowHi;
                                }
                            }
                            if (lineCodes[i] < 128) {
                                // ORing 0x700000 forces palette index 7 on every cell here.
                                drawRow[offset + i] = lineCodes[i] | colWord | 0x700000;
                            } else {
                                drawRow[offset + i] = (lineCodes[i] | colWord | 0x700000) + delta;
                            }
                        }
                    }
                } else {
                    if (colorFlags == 0) {
                        int monoDelta = windowHi;
                        for (int i = 0; i < 80; i++) {
                            if (lineFlags[i]) {
                                attrByte = lineAttrs[text++];
                                if ((attrByte & 0x80) == 0x0) {
                                    // Attribute bit 7 clear adds windowLo; when it is set the word
                                    // gets bit 8 instead.
                                    colWord = 0x700000 + ((attrByte & 0x37) << 12) | windowLo;
                                } else {
                                    colWord = 0x700100 + ((attrByte & 0x37) << 12);
                                }
                            }
                            if (lineCodes[i] < 128) {
                                // Bit 19 on every cell selects the palette drawer set in
                                // renderLine, and codes of 128 and up also get bit 18.
                                drawRow[offset + i] = lineCodes[i] | colWord | 0x080000;
                            } else {
                                drawRow[offset + i] = (lineCodes[i] | colWord | 0x0C0000) + monoDelta;
                            }
                        }
                    } else {
                        for (int i = 0; i < 80; i++) {
                            if (lineFlags[i]) {
                                attrByte = lineAttrs[text++];
                                if ((attrByte & 0x80) == 0x0) {
                                    colWord = 0x700000 + ((attrByte & maskA) << 12) | windowLo;
                                    delta   = windowHi;
                                } else {
                                    colWord = 0x700100 + ((attrByte & maskA) << 12);
                                    delta   = 0;
                                }
                            }
                            if (lineCodes[i] < 128) {
                                drawRow[offset + i] = lineCodes[i] | colWord;
                            } else {
                                drawRow[offset + i] = (lineCodes[i] | colWord) + delta;
                            }
                        }
                    }
                }

                // The mask keeps bits 8, 12 to 14 and 20 to 22, so the bars in bits 16 and 17 do
                // not carry to the next row.
                savedAttrWords[bufferIndex] = lastAttrWord = colWord & 0x707100;   // colour word for the next line
            }

            // Bit 15 marks the cursor cell, which renderLine reads as highlighted.
            if (line == cursorRow) {
                drawRow[offset + cursorColumn] |= 0x008000;
            }

            // Bit 0 of the last attribute repeats this row's data for the remaining rows, and bit
            // 1 blanks them.
            if (lineFlags[127]) {
                int aByte = lineAttrs[attrCount - 1];
                int rowsLeft = displayRows - (line) - 1;
                if ((aByte & 0x01) == 0x01) {
                    repeatCount = rowsLeft;
                }
                if ((aByte & 0x02) == 0x02) {
                    blankRows = rowsLeft == 0 ? displayRows : rowsLeft;
                }
            }

        } else {  // no attributes

            int addr = rowAddress;  // use saved row address for this row of matrix
            addr = wrapAddress(addr);

            int cursorRow = 0;
            int windowLo;
            int windowHi;
            if (!hidden && colorBase != 0) {
                cursorRow = -1;
                windowLo = 0;
                windowHi = 0;
                for (int i = 0; i < 80; i++) {
                    lineCodes[i] = 0;
                    addr = wrapAddress(addr + 1);
                }
            } else {
                cursorRow = cursorLine;
                windowLo = fetcher.getWindowStart();
                windowHi = fetcher.getWindowEnd();
                for (int i = 0; i < 80; i++) {
                    lineCodes[i] = videoMemory[addr | memoryMask];
                    addr = wrapAddress(addr + 1);
                }
            }
            rowAddress = addr;  // saved row address for next row of matrix

            int delta = windowHi;
            // Every cell gets palette index 7 plus the window offsets.
            int colWord  = 0x700000 | windowLo;

            for (int i = 0; i < 80; i++) {
                if (lineCodes[i] < 128) {
                    drawRow[offset + i] = lineCodes[i] | colWord;
                } else {
                    drawRow[offset + i] = (lineCodes[i] | colWord) + delta;
                }
            }

            if (line == cursorRow) {
                drawRow[offset + cursorColumn] |= 0x008000;
            }
        }
    }

    /**
     * Works like buildLineA, but each code at an even column fills two cells. The first cell gets
     * bit 10, and the second, by adding 0x400, gets bit 11. An attribute flagged at an odd column
     * takes effect from the next pair.
     */
    final void buildLineB(int line, int offset) {

        if (blankAlternate && (line & 1) == 1) {
            for (int i = 0; i < 80; i++) {
                drawRow[offset + i] = 0x001000;
            }
            return;
        }

        lineCodes = charCodeBuffers[bufferIndex];
        lineAttrs = attrByteBuffers[bufferIndex];
        lineFlags = attrFlagBuffers[bufferIndex];

        bufferIndex ^= 1;

        if (attrCount > 0) {

            int cursorRow = 0;
            int windowLo,
                windowHi;
            int maskA;  // attribute bits copied into the colour word
            if (repeatCount > 0) {
                repeatCount--;
                lastAttrWord = savedAttrWords[bufferIndex];
                if (hidden || colorBase == 0) {
                    maskA  = 0x37;
                    cursorRow = cursorLine;
                    windowLo = fetcher.getWindowStart();
                    windowHi = fetcher.getWindowEnd();
                } else {
                    maskA = 0;
                    cursorRow = -1;
                    windowLo = 0;
                    windowHi = 0;
                }
            } else {
                int addr = rowAddress;  // use saved row address for this row of matrix
                addr = wrapAddress(addr);
                if (!hidden && colorBase != 0) {
                    maskA  = 0;
                    cursorRow = -1;
                    windowLo = 0;
                    windowHi = 0;
                    for (int i = 0; i < 80; i++) {
                        lineFlags[i] = false;
                        lineCodes[i] = 0;
                        addr = wrapAddress(addr + 1);
                    }
                } else {
                    maskA  = 0x37;
                    cursorRow = cursorLine;
                    windowLo = fetcher.getWindowStart();
                    windowHi = fetcher.getWindowEnd();
                    for (int i = 0; i < 80; i++) {
                        lineFlags[i] = false;
                        lineCodes[i] = videoMemory[addr | memoryMask];
                        addr = wrapAddress(addr + 1);
                    }
                }

                // the characters are followed by (column, attribute) pairs
                int code = 0;
                int attrIndex;

                for (int i = 0; i < attrCount; i++) {
                    code = videoMemory[addr | memoryMask] & 0x7F;
                    lineFlags[code] = true;
                    // The attribute address is wrapped on its own before it is read.
                    attrIndex = addr + 1;
                    attrIndex = wrapAddress(attrIndex);
                    lineAttrs[i] = videoMemory[attrIndex | memoryMask];
                    addr = attrIndex + 1;
                    addr = wrapAddress(addr);
                }

                // a last column code of 0x60..0x6F carries the repeat/blank flags
                lineFlags[127] = (code & 0x70) == 0x60;

                rowAddress = addr;
            }

            if (blankRows > 0) {
                blankRows--;
                int color;
                if (graphicsMode == 2) {
                    color = 0x001000;
                } else {
                    if (colorFlags == 0) {
                        color = 0x781000;
                    } else {
                        color  = 0x701000;
                    }
                }
                for (int i = 0; i < 80; i++) {
                    drawRow[offset + i] = color;
                }
            } else {
                int colWord;
                int delta;

                if ((lastAttrWord & 0x0100) == 0) {
                    colWord = lastAttrWord | windowLo;
                    delta   = windowHi;
                } else {
                    colWord = lastAttrWord;
                    delta   = 0;
                }

                int attrByte;
                int text = 0;
                int pixel;

                // every character fills two neighbouring cells
                if (graphicsMode == 2) {
                    if (colorFlags == 0) {
                        for (int i = 0; i < 80; i += 2) {
                            if (lineFlags[i]) {
                                attrByte = lineAttrs[text++];
                                if ((attrByte & 0x08) == 0) {
                                        colWord = (colWord & 0x700380) | ((attrByte & maskA) << 12);
                                } else {
                                    if ((attrByte & 0x10) == 0) {
                                        colWord = (colWord & 0x037000) | ((attrByte & 0xE0) << 15) | windowLo;
                                        delta   = windowHi;
                                    } else {
                                        colWord = (colWord & 0x037000) | ((attrByte & 0xE0) << 15) | 0x0100;
                                        delta   = 0;
                                    }
                                }
                            }

                            if (lineCodes[i] < 128) {
                                pixel = lineCodes[i] | colWord | 0x000400;
                            } else {
                                pixel = (lineCodes[i] | colWord | 0x000400) + delta;
                            }
                            drawRow[offset + i    ] = pixel;
                            // For example 0x400 + 0x400 carries into 0x800, so the two halves
                            // differ only in bits 10 and 11.
                            drawRow[offset + i + 1] = pixel + 0x0400;

                            // Flags at odd columns are read here, after the pair is written.
                            if (lineFlags[i + 1]) {
                                attrByte = lineAttrs[text++];
                                if ((attrByte & 0x08) == 0) {
                                    colWord = (colWord & 0x700380) | ((attrByte & maskA) << 12);
                                } else {
                                    if ((attrByte & 0x10) == 0) {
                                        colWord = (colWord & 0x037000) | ((attrByte & 0xE0) << 15) | windowLo;
                                        delta   = windowHi;
                                    } else {
                                        colWord = (colWord & 0x037000) | ((attrByte & 0xE0) << 15) | 0x0100;
                                        delta   = 0;
                                    }
                                }
                            }
                        }
                    } else {
                        for (int i = 0; i < 80; i += 2) {
                            if (lineFlags[i]) {
                                attrByte = lineAttrs[text++];
                                if ((attrByte & 0x08) == 0) {
                                    if ((attrByte & 0x80) == 0x0) {
                                        colWord   = (colWord & 0x700280) | ((attrByte & maskA) << 12);
                                        delta = windowHi;
                                    } else {
                                        colWord   = (colWord & 0x700280) | ((attrByte & maskA) << 12) | 0x100;
                                        delta  = 0;
                                    }
                                } else {
                                    colWord    = (colWord & 0x037000) | ((attrByte & 0xE0) << 15) | windowLo;
                                    delta   = windowHi;
                                }
                            }
                            if (lineCodes[i] < 128) {
                                pixel = lineCodes[i] | colWord | 0x700400;
                            } else {
                                pixel = (lineCodes[i] | colWord | 0x700400) + delta;
                            }
                            drawRow[offset + i    ] = pixel;
                            drawRow[offset + i + 1] = pixel + 0x0400;

                            if (lineFlags[i + 1]) {
                                attrByte = lineAttrs[text++];
                                if ((attrByte & 0x08) == 0) {
                                    if ((attrByte & 0x80) == 0x0) {
                                        colWord   = (colWord & 0x700280) | ((attrByte & maskA) << 12);
                                        delta = windowHi;
                                    } else {
                                        colWord   = (colWord & 0x700280) | ((attrByte & maskA) << 12) | 0x100;
                                        delta  = 0;
                                    }
                                } else {
                                    colWord    = (colWord & 0x037000) | ((attrByte & 0xE0) << 15) | windowLo;
                                    delta   = windowHi;
                                }
                            }
                        }
                    }
                } else {
                    if (colorFlags == 0) {
                        int monoDelta = windowHi;
                        for (int i = 0; i < 80; i += 2) {
                            if (lineFlags[i]) {
                                attrByte = lineAttrs[text++];
                                if ((attrByte & 0x80) == 0x0) {
                                    colWord = 0x700000 + ((attrByte & 0x37) << 12) | windowLo;
                                } else {
                                    colWord = 0x700100 + ((attrByte & 0x37) << 12);
                                }
                            }

                            if (lineCodes[i] < 128) {
                                pixel = lineCodes[i] | colWord | 0x080400;
                            } else {
                                pixel = (lineCodes[i] | colWord | 0x0C0400) + monoDelta;
                            }
                            drawRow[offset + i    ] = pixel;
                            drawRow[offset + i + 1] = pixel + 0x0400;

                            if (lineFlags[i + 1]) {
                                attrByte = lineAttrs[text++];
                                if ((attrByte & 0x80) == 0x0) {
                                    colWord = 0x700000 + ((attrByte & 0x37) << 12) | windowLo;
                                } else {
                                    colWord = 0x700100 + ((attrByte & 0x37) << 12);
                                }
                            }
                        }
                    } else {
                        for (int i = 0; i < 80; i += 2) {
                            if (lineFlags[i]) {
                                attrByte = lineAttrs[text++];
                                if ((attrByte & 0x80) == 0x0) {
                                    colWord = 0x700000 + ((attrByte & maskA) << 12) | windowLo;
                                    delta   = windowHi;
                                } else {
                                    colWord = 0x700100 + ((attrByte & maskA) << 12);
                                    delta   = 0;
                                }
                            }
                            if (lineCodes[i] < 128) {
                                pixel = lineCodes[i] | colWord | 0x000400;
                            } else {
                                pixel = (lineCodes[i] | colWord | 0x000400) + delta;
                            }
                            drawRow[offset + i    ] = pixel;
                            drawRow[offset + i + 1] = pixel + 0x0400;

                            if (lineFlags[i + 1]) {
                                attrByte = lineAttrs[text++];
                                if ((attrByte & 0x80) == 0x0) {
                                    colWord = 0x700000 + ((attrByte & maskA) << 12) | windowLo;
                                    delta   = windowHi;
                                } else {
                                    colWord = 0x700100 + ((attrByte & maskA) << 12);
                                    delta   = 0;
                                }
                            }
                        }
                    }
                }

                savedAttrWords[bufferIndex] = lastAttrWord = colWord & 0x707100;   // colour word for the next line
            }

            // The cursor is marked only at an even column, and then on both cells of the pair.
            if (line == cursorRow && (cursorColumn & 0x0001) == 0) {
                drawRow[offset + cursorColumn] |= 0x008000;
                drawRow[offset + cursorColumn + 1] |= 0x008000;
            }

            if (lineFlags[127]) {
                int aByte = lineAttrs[attrCount - 1];
                int rowsLeft = displayRows - (line) - 1;
                if ((aByte & 0x01) == 0x01) {
                    repeatCount = rowsLeft;
                }
                if ((aByte & 0x02) == 0x02) {
                    blankRows = rowsLeft == 0 ? displayRows : rowsLeft;
                }
            }

        } else {  // no attributes

            int addr = rowAddress;  // use saved row address for this row of matrix
            addr = wrapAddress(addr);

            int cursorRow = 0;
            int windowLo;
            int windowHi;
            if (!hidden && colorBase != 0) {
                cursorRow = -1;
                windowLo = 0;
                windowHi = 0;
                for (int i = 0; i < 80; i++) {
                    lineCodes[i] = 0;
                    addr = wrapAddress(addr + 1);
                }
            } else {
                cursorRow = cursorLine;
                windowLo = fetcher.getWindowStart();
                windowHi = fetcher.getWindowEnd();
                for (int i = 0; i < 80; i++) {
                    lineCodes[i] = videoMemory[addr | memoryMask];
                    addr = wrapAddress(addr + 1);
                }
            }
            rowAddress = addr;  // saved row address for next row of matrix
            int delta = windowHi;
            int colWord  = 0x700000 | windowLo;
            int pixel;

            for (int i = 0; i < 80; i += 2) {
                if (lineCodes[i] < 128) {
                    pixel = lineCodes[i] | colWord | 0x000400;
                } else {
                    pixel = (lineCodes[i] | colWord | 0x000400) + delta;
                }
                drawRow[offset + i    ] = pixel;
                drawRow[offset + i + 1] = pixel + 0x0400;
            }

            if (line == cursorRow && (cursorColumn & 0x0001) == 0) {
                drawRow[offset + cursorColumn] |= 0x008000;
                drawRow[offset + cursorColumn + 1] |= 0x008000;
            }
        }
    }

    /**
     * Re-reads the mode word and line length. A wideTiming change recomputes backgroundColor, bit
     * 0 of flags, activeMask, updateMode and mode.
     */
    public final void onHsync(int oReg) {

        boolean oldTiming = wideTiming;

        configureMode(oReg);
        computeLineDots();

        if (oldTiming ^ wideTiming) {
            backgroundColor = computeBackgroundColor();
            // Bits 1 and 2 of flags are kept, and bit 0 follows the new wideTiming.
            flags = flags & 0x06 | (wideTiming ? 0x01 : 0x00);
            activeMask = (flags < 0x05) ? flags & frameParity : flags;
            updateMode();

            mode = wideTiming ? 0 : 2;
        }
        // Runs the start-of-line hook, then the timing hook and the scroll adjusts.
        noteLineStart();
        updateTiming2();
        updateScrollOffsets();
    }

    /**
     * Bit 10 clear selects wideTiming, its column table and 17664 cycles per line.
     */
    void configureMode(int i) {
        wideTiming = (i & 0x0400) == 0x0;
        patternTable = wideTiming ? clampTableB : clampTableA;
        updateTiming();
        lineCycles2 = wideTiming ? 17664 : 12704;
    }

    /**
     * Derives lineWidth and lineDots from lineCycles2, so configureMode must run first.
     */
    void computeLineDots() {
        lineWidth = lineCycles2;
        lineDots  = lineWidth / 448 * 384;
    }

    // hook for subclasses
    void noteLineStart() {
    }

    /**
     * Only pix 0 rebuilds alternateRow, reading registers 0, 7 and 8, so registers needs at least
     * nine entries. Every call reapplies the layer.
     */
    void resetPalette(int pix) {

        if (pix == 0) {
            alternateRow[0] = registers[0];
            int bgColor = registers[7];
            for (int i = 1; i < 8; i++) {
                alternateRow[i] = bgColor;
            }
            alternateRow[8] = registers[8];
        }
        updateLayer();
    }

    /**
     * Restores the identity mapping of slot i to register i.
     */
    void resetColumnMap() {
        for (int i = 0; i < 8; i++) {
            columnMap[i] = i;
        }
    }

    /**
     * Sets the palette array references and colorBase for layerMode, then runs updateMode, whose
     * bitMask depends on them.
     */
    void updateLayer() {
        switch (layerMode) {
            case 0:
            case 1:
                for (int i = 0; i < 8; i++) {
                    // paletteCache[8] is not written here.
                    paletteCache[i] = registers[columnMap[i]];
                }
                lineSource    = paletteCache;
                altPalette    = paletteCache;
                palette       = registers;

                hiColor       = true;
                colorBase     = layerMode == 0 ? 0xFFFFFF : 0x000000;
                break;

            case 2:
            case 3:
            case 4:    // mono
                lineSource  = alternateRow;
                altPalette  = alternateRow;
                palette     = alternateRow;

                hiColor   = false;
                // For example layerMode 3 gives 0xFF << 8 = 0xFF00.
                colorBase = 0xFF << ((layerMode - 2) << 3);
                break;

            default:
                break;
        }
        updateMode();
    }

    /**
     * The value is stored as given. Values above 4 keep the current arrays but still rerun
     * updateMode and mark everything dirty.
     */
    public final void onModeChange(int i) {
        layerMode = i;
        updateLayer();
        markDirty(Integer.MIN_VALUE);
    }

    /**
     * Flips frameParity and returns true when it becomes 0xfe. For example flags 3 gives
     * activeMask 3 on 0xff frames and 2 on 0xfe frames, while flags 5 stays 5.
     */
    public final boolean isDirectMode() {
        final boolean direct;
        frameParity ^= 1;
        // Without bit 0 in flags, the AND gives the same value on both frames, so nothing needs
        // recomputing.
        if ((flags & 0x01) == 0x01) {
            activeMask = (flags < 0x05) ? flags & frameParity : flags;
            markDirty(Integer.MIN_VALUE);
        }
        if (frameParity == 0xFE) {
            direct = true;
        } else {
            direct = false;
        }
        return direct;
    }

    /**
     * Returns true when the toggle has just become 0, the state in which plotPatternRun clears
     * cells.
     */
    public boolean advanceBlink() {
        blinkToggle ^= 0xFFFFFFFF;
        if ((blinkToggle) == 0x0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A negative i shifts left, so -1 gives 640, and a positive i shifts right, so 2 gives 80.
     * Java takes shift distances modulo 32, so i = 32 gives 320 again.
     */
    public void onDataBreak(int i) {

        if (i < 0) {
            patternStep = 320 << -i;
        } else {
            patternStep = 320 >>> i;
        }
    }
}
