/*
 * Drives a text-and-graphics raster from CPU cycle counts and paints each finished frame into
 * pixelBuffer. advanceCycles is the clock. Within a line it may hand back a cycle bonus. At each
 * line end it charges dmaBudget and loads that line's layer colours into rowCache, and at each
 * text-row start it builds 80 cell words into drawRow with buildLineA or buildLineB. At frame end
 * it raises the interrupt and calls renderLine, which picks a full or an incremental painter from
 * layerMode, bgOnly and whether the stored state word changed. The painters merge cell words
 * (glyph code, colour index, cursor and flip bits) with the 2-bit or 1-bit graphics held in
 * patternTable.
 */
package hal8999.j80.raster;

import emu.j80.MachineConfig;
import app.setup.Config;
import app.setup.ShiftRegister;

/**
 * Adds mode control, a per-line cycle bonus, DMA accounting and the pixel painters to the raster
 * state it inherits from Crtc2.
 */
public class ScanlineRenderer2 extends Crtc2 {

    /**
     * Receives setBit(1) once per frame, at the frame-end step of advanceCycles, and only while
     * irqEnabled is true.
     */
    private ShiftRegister irqSink;
    /**
     * Taken from bit 1 of the value passed to setIrqMask; resetState clears it.
     */
    private boolean irqEnabled;

    /**
     * Holds the control value with its low two bits masked off, so setControl can ignore writes
     * that change only those bits or nothing at all.
     */
    int lastControl;

    /**
     * Graphics bitmap with one byte per 8 pixels and 80 bytes per pair of raster lines. fillRow
     * and drawTileRow read each byte as four 2-bit colour indexes. fillMaskRow, drawPatternRow,
     * drawBgRow and drawTileRowPair read it as eight 1-bit pixels, with bit 7 leftmost.
     */
    int[] patternTable;
    /**
     * ORed into every layerMode value that setControl derives; the public constructor sets it to
     * 0, so modes then stay in 0..3.
     */
    int baseFlags;
    /**
     * Selects the painter variant in renderLine and the colour set in updateLayer. Modes 0 and 1
     * share the same painters and differ only in which layerTable row they use.
     */
    int layerMode;
    /**
     * True when control bit 3 is clear, and after resetState. It disables the cycle bonus and
     * sends renderLine down the stateWord-only comparison path.
     */
    boolean bgOnly;
    /**
     * Toggled by activate and clearBlanked. Together with !bgOnly it turns on the bonus and the
     * 512/128 cycle returns of the consumeCycles methods.
     */
    boolean windowActive;
    /**
     * Set to 11328 by the public constructor and used as the bonus granted at each line end while
     * the bonus is on.
     */
    int frameCycles;
    /**
     * Computed as 11328 / 448 * 384. Integer division gives 25, so the value is 9600.
     */
    int lineCycles3;

    /**
     * Either 0 or frameCycles, as chosen by updateBonus. It is added both to cycleCounter and to
     * the value advanceCycles returns at each line end.
     */
    private int bonusCycles;
    /**
     * Either 0 or lineCycles3. It is taken off dmaBudget at every line end, so with the bonus on
     * each line leaves 9600 fewer budget cycles.
     */
    private int bonusDelta;

    /**
     * Bits 5 to 7 of the masked control value, so it is 0..7. It indexes palette for bgColor and
     * is shifted into attrBase.
     */
    int screenMode;
    /**
     * palette[screenMode]. It fills slot 3 of the current layer colour set and serves as the
     * background or foreground of the 1-bit painters.
     */
    int bgColor;

    /**
     * One entry per raster line index. Slots 0..3 hold the four colours that a 2-bit pattern index
     * selects, and slot 4 holds the attrBase they were loaded for. loadRowCache fills the slots by
     * lineIndex, and fillRow and drawTileRow read them.
     */
    private int[][] rowCache = new int[481][5];
    /**
     * Set by loadRowCache when a line's colours change. advanceCycles clears it after passing the
     * high bit to super.markDirty at frame end.
     */
    private boolean rowDirty;
    /**
     * Records that markDirty was given the high bit while lineState was 0. At frame end,
     * advanceCycles forwards this as one more super.markDirty call and then clears it.
     */
    private boolean flushPending;

    /**
     * Two colour sets of four. initTables fills slots 0..2 from the even and odd palette entries,
     * and updateLayer writes bgColor into slot 3.
     */
    int[][] layerTable;
    /**
     * Points at layerTable[0] for mode 0 and at layerTable[1] for mode 1. Modes 2 and 3 leave it
     * pointing at whichever set was chosen before.
     */
    int[] currentLayer;
    /**
     * Packs screenMode and layerMode into one key. It marks rowCache entries as valid and is ORed
     * into the state word compared in renderLine.
     */
    int attrBase;

    /**
     * Set by consumeCyclesLine when it flags a cell. renderLine then redraws flagged graphics
     * cells even if the mode key has not changed.
     */
    boolean pixelsDirty;

    /**
     * Raster line index at which the next text row starts. The frame-end step resets it to 0.
     */
    private int stalledLine;
    /**
     * Cycles still owed to the current line when no bonus was granted at its start. advanceCycles
     * uses it to pay the remainder at once if the bonus turns on mid-line.
     */
    private int currentCycles;

    /**
     * Builds a fully working renderer. It delegates construction, sets the timing constants, then
     * loads the screen and resets all state.
     */
    public ScanlineRenderer2(MachineConfig j80_config, ShiftRegister irqSink,
                             int[] register, int[] patternTable,
                             BankedCrtc bankedCrtc, Config config) {
        // The cast selects the package-private constructor below rather than calling this one
        // again.
        this(j80_config, irqSink, register, patternTable, (Crtc) bankedCrtc, config);
        baseFlags = 0;
        frameCycles = 11328;
        // 11328 / 448 is truncated to 25 before the multiplication, which gives 9600.
        this.lineCycles3 = frameCycles / 448 * 384;
        // palette must be set before saveScreen and reset, because initTables and updateLayer
        // read it.
        this.palette = registers;
        // Called only after palette is assigned, as the comment above requires.
        saveScreen(0, j80_config.crtFiles[0]);
        // Brings modes, colour tables, the bonus and the dirty flags to their start values.
        reset(0);
    }

    /**
     * Only wires the collaborators and allocates layerTable. It sets no frameCycles, palette or
     * mode state, so any caller must do that before the renderer runs.
     */
    ScanlineRenderer2(MachineConfig j80_config, ShiftRegister irqSink,
                      int[] register, int[] patternTable,
                      Crtc crtc, Config config) {
        super(j80_config, register, crtc, config);
        this.irqSink = irqSink;
        this.patternTable = patternTable;
        // Holds two colour sets of four entries; slot 3 of each is filled later by updateLayer.
        this.layerTable = new int[2][4];
    }

    /**
     * The order matters. resetState zeroes screenMode and layerMode before initTables uses them to
     * choose the layer, updateBonus then sees windowActive false and zeroes the bonus, and the
     * markDirty high bit sets flushPending if lineState is 0.
     */
    @Override
    public void reset(int val) {
        resetState();
        initTables();
        updateBonus();
        markDirty(0x80000000);
    }

    /**
     * Returns the mode fields to text-only, bonus-off values: bgOnly true, windowActive false,
     * layerMode and screenMode 0. It does not rebuild the colour tables.
     */
    final void resetState() {
        initState(0x8000);
        irqEnabled = false;
        lastControl = 0;
        layerMode = 0;
        bgOnly = true;
        windowActive = false;
        screenMode = 0;
    }

    public final void setControl(int val) {
        // Bits 0 and 1 are masked off, so writes that differ only in those bits count as repeats.
        final int control = val & 0b11111100;
        if (control == lastControl) {
            return;
        }
        lastControl = control;
        // Bit 4 gives the high mode bit inverted (2 - 0 or 2 - 2) and bit 2 gives the low bit.
        // Example 0x2C: (0x2C >>> 3) & 2 is 0, so the high part is 2; (0x2C >>> 2) & 1 is 1;
        // layerMode is 3. For 0x10 the high part is 2 - 2 = 0, so layerMode is 0.
        layerMode = baseFlags | (2 - (control >>> 3 & 0b10)) | (control >>> 2 & 0b01);
        boolean old = bgOnly;
        bgOnly = (control & 0b00001000) == 0;
        // control fits in 8 bits after the mask, so screenMode is 0..7 and palette[screenMode]
        // stays within eight entries.
        screenMode = control >>> 5;
        // Recomputes attrBase and the colours, which changes the key renderLine and loadRowCache
        // compare against.
        updateLayer();
        // The bonus depends only on bgOnly and windowActive, so it is recomputed only when bgOnly
        // actually flips.
        if (bgOnly ^ old) {
            updateBonus();
        }
    }

    /**
     * Does nothing when the window is already active; otherwise it sets windowActive and
     * recomputes the bonus.
     */
    public final void activate() {
        if (windowActive) return;
        windowActive = true;
        updateBonus();
    }

    /**
     * Mirror of activate: it clears windowActive and recomputes the bonus only if the window was
     * active.
     */
    public void clearBlanked() {
        if (!windowActive) return;
        windowActive = false;
        updateBonus();
    }

    /**
     * Only bit 1 counts. Example: 0b10 enables the frame interrupt, and 0b01 disables it.
     */
    public final void setIrqMask(int val) {
        irqEnabled = (val & 0b10) == 0b10;
    }

    /**
     * Passes every value on to the base class. Only values with the high bit set also update
     * flushPending here.
     */
    final void markDirty(int val) {
        super.markDirty(val);

        if ((val & 0x80000000) == 0) return;

        // Overwrites the flag rather than ORing into it, so a high-bit mark made while lineState
        // is nonzero clears a pending flush.
        flushPending = (lineState == 0);
    }

    void updateLayer() {
        // Example: screenMode 1 and layerMode 3 give 1 << 17 | 3 << 14 = 0x2C000.
        attrBase = screenMode << 17 | layerMode << 14;
        blankColor = palette[0];
        bgColor = palette[screenMode];
        // Slot 3 is refreshed because bgColor may have changed with screenMode. Modes 2 and 3 take
        // no set here.
        switch (layerMode) {
            case 0:
                currentLayer = layerTable[0];
                currentLayer[3] = this.bgColor;
                break;
            case 1:
                currentLayer = layerTable[1];
                currentLayer[3] = this.bgColor;
        }
    }

    /**
     * The bonus is all or nothing: the full frameCycles and lineCycles3 when the window is active
     * and graphics are on, otherwise zero for both.
     */
    final void updateBonus() {
        // Both fields move together, so advanceCycles adds bonusCycles and takes bonusDelta from
        // dmaBudget in the same step.
        if (windowActive && !bgOnly) {
            this.bonusCycles = this.frameCycles;
            this.bonusDelta = this.lineCycles3;
            return;
        }
        this.bonusCycles = 0;
        this.bonusDelta = 0;
    }

    /**
     * Charges one 384-cycle DMA slot when dmaBudget can cover it. Inside an active graphics window
     * during lineState 0 it returns 512, or 128 when the budget is short; otherwise it returns
     * 384, or 0 when the budget is short. Example: budget 500 in the window returns 512 and leaves
     * 116.
     */
    public int consumeCycles() {
        if (windowActive && !bgOnly && lineState == 0) {
            // The budget is checked before it is reduced, so dmaBudget never drops below zero
            // through this method.
            if (dmaBudget >= 384) {
                dmaBudget -= 384;
                return 512;
            } else {
                return 512 / 4;
            }
        }
        else {
            if (dmaBudget >= 384) {
                dmaBudget -= 384;
                return 384;
            }
            else {
                return 0;
            }
        }
    }

    /**
     * Outside the active window this adds the charged 384 to the caller's cycles; inside it, it
     * returns the fixed 512 or 128 and ignores the cycles passed in. Example: cycles 10 with
     * budget 400 outside the window returns 394 and leaves 16.
     */
    public final int consumeCyclesAdd(int cycles) {
        if (windowActive && !bgOnly && lineState == 0) {
            if (dmaBudget >= 384) {
                dmaBudget -= 384;
                return 512;
            }
            else {
                return 128;
            }
        } else if (dmaBudget >= 384) {
            dmaBudget -= 384;
            return cycles + 384;
        }

        // A short budget outside the window leaves the caller's count unchanged.
        return cycles;
    }

    /**
     * Returns the same values as consumeCycles for the same state.
     */
    public final int consumeCyclesFixed() {
        if (windowActive && !bgOnly && lineState == 0) {
            if (dmaBudget >= 384) {
                dmaBudget -= 384;
                return 512;
            } else {
                return 512 / 4;
            }
        } else if (dmaBudget >= 384) {
            dmaBudget -= 384;
            return 384;
        }

        return 0;
    }

    /**
     * Called with a written address. It flags the cell and then charges DMA like consumeCycles,
     * except that the cheap path is chosen by bgOnly or lineState 32 and windowActive is not
     * checked.
     */
    public int consumeCyclesLine(int addr) {
        // Flag the written cell so the next pass redraws it
        if (addr < 200 * 80) {
            // The cell index is (addr / rowPitch) * 80 + addr % 80. With rowPitch 640, addr 1000
            // gives line 1, column 40 and cell 120.
            int line = addr / rowPitch;
            int col = addr % 80;
            // Bit 23 is what drawPriorityRow, drawPriorityRowAlt and drawPriorityRowFlip test, and
            // they clear it after redrawing the cell.
            this.rowBuffers[this.bufferSide][line * 80 + col] |= 0x800000;
            pixelsDirty = true;
        }
        // With graphics on and lineState 0, each DMA slot costs 512 cycles instead of 384.
        if (bgOnly || lineState == 32) {
            if (dmaBudget >= 384) {
                dmaBudget -= 384;
                return 384;
            }
            else {
                return 0;
            }
        }
        else {
            if (dmaBudget >= 384) {
                dmaBudget -= 384;
                return 512;
            }
            else {
                return 512 / 4;
            }
        }
    }

    // Stores the current layer colours for this line, once per attribute change
    private void loadRowCache() {
        // Indexed by lineIndex, so the line currently being finished picks up the colours in force
        // at that moment.
        int[] line = this.rowCache[lineIndex];
        // A cache hit needs the same attrBase. initTables writes -1 into slot 4 to force a reload
        // after the palette changes.
        if (line[4] == this.attrBase) return;
        line[0] = this.currentLayer[0];
        line[1] = this.currentLayer[1];
        line[2] = this.currentLayer[2];
        line[3] = this.currentLayer[3];
        line[4] = this.attrBase;
        // Remembered until frame end, where advanceCycles passes it on to super.markDirty.
        rowDirty = true;
        // The high bit makes markDirty set flushPending when lineState is 0.
        markDirty(0x80000000);
    }

    /**
     * Advances raster time by cycles and returns the cycles actually consumed, which can exceed
     * the input when a bonus is granted. It has three exits: still inside the line, at the end of
     * a line above lineBase, or at the end of the frame.
     */
    @Override
    public final int advanceCycles(int cycles) {
        // cycleLimit is the end of the current line, taken from timingTable at the previous line
        // end.
        if ((this.cycleCounter += cycles) < cycleLimit) {
            // currentCycles can be positive here only if the line began with no bonus and
            // updateBonus has since turned the bonus on. The rest of the line is then paid in one
            // step.
            if ((this.currentCycles -= cycles) > 0 && this.bonusCycles > 0) {
                final int i = this.currentCycles;
                // The DMA charge counts only whole 448-cycle blocks. Example: i = 900 takes 2 *
                // 384 = 768 from dmaBudget, and with cycles 100 the call returns 1000.
                this.dmaBudget -= (i / 448 * 384);
                this.cycleCounter += i;
                this.currentCycles = 0;

                // The caller is charged for its own cycles plus the skipped remainder of the line.
                int bonus = i + cycles;
                return bonus;
            }
            return cycles;
        }

        // Lines below lineBase belong to the visible frame; reaching lineBase means the frame is
        // complete.
        if (lineIndex < lineBase) {
            // stalledLine marks the raster line where the next text row begins. It moves on by
            // charWidth each time, so text rows are built every charWidth lines.
            if (lineIndex == stalledLine) {
                // A positive budget here means the previous text row left DMA slots unspent. That
                // is handed to handleDmaUnderrun before the budget is reloaded.
                if (this.dmaBudget > 0) {
                    handleDmaUnderrun();
                }
                // lineState 32 is set at frame end, so this is the first text row of a new frame.
                // The frame's first row is built only when lineOffset is 0.
                if (lineState == 32) {
                    lineState = 0;
                    if (lineOffset == 0) {
                        prepare();
                        // A pixelDepth of 8 selects single-width cells; any other value selects
                        // buildLineB, which writes each code as a pair of cells.
                        if (pixelDepth == 8) {
                            rowCounter = 0;
                            buildLineA(0, 0);
                        } else {
                            rowCounter = 0;
                            buildLineB(rowCounter, 0);
                        }
                        // Each text row takes 80 cells of drawRow, so the next row is written at
                        // offset 80.
                        lineOffset = 80;
                    }
                }
                else if (lineOffset >= 0) {
                    if (pixelDepth == 8) {
                        buildLineA(++rowCounter, lineOffset);
                    } else {
                        buildLineB(++rowCounter, lineOffset);
                    }
                    lineOffset += 80;
                }
                // Runs before the budget reload, so the line just finished keeps the colours that
                // applied during it.
                loadRowCache();
                // A text row gets a fresh budget of cursorDmaStep, minus the bonus delta while the
                // bonus is on.
                this.dmaBudget = cursorDmaStep - this.bonusDelta;
                stalledLine += charWidth;
                // timingTable must hold lineBase + 1 entries, because lineIndex is
                // pre-incremented up to lineBase.
                cycleLimit = timingTable[++lineIndex];
                // The granted bonus counts as elapsed time, so the next line's limit is reached
                // that much sooner.
                cycleCounter += bonusCycles;
                // With the bonus on this is -cycles, so the mid-line branch cannot fire. With it
                // off this is 11328 - cycles, which is held in case the bonus turns on during the
                // line.
                this.currentCycles = frameCycles - this.bonusCycles + -cycles;
                return bonusCycles + cycles;
            }

            // Ordinary lines between text rows take the same per-line steps but keep the budget
            // left from the row start, less bonusDelta.
            loadRowCache();
            this.dmaBudget -= this.bonusDelta;
            // lineIndex moves one raster line per call, and timingTable gives that line's cycle
            // limit.
            cycleLimit = timingTable[++lineIndex];
            cycleCounter += bonusCycles;
            this.currentCycles = frameCycles - this.bonusCycles + -cycles;
            return bonusCycles + cycles;
        }
        // Caches the last line of the frame before the counters are reset.
        loadRowCache();
        // Tells the next text-row start that a new frame has begun and that the cheap DMA paths
        // apply.
        lineState = 32;

        // The interrupt is raised once per frame, at this frame-end step.
        if (irqEnabled) irqSink.setBit((1));
        stalledLine = 0;
        cycleLimit = 0;
        lineIndex = 0;

        // Subtracting lineCycles instead of zeroing carries the overshoot of the last step into
        // the next frame.
        cycleCounter -= lineCycles;
        // After rasterLines frames, framePhase steps through 0..3 and selects the lineInvert and
        // attrPattern entries the painters use.
        if (++lineCounter >= rasterLines) {
            framePhase = (framePhase + 1) & 3;
            lineCounter = 0;
        }

        // Paints the frame just finished; flushPending and rowDirty may change colours that
        // renderLine does not compare.
        renderLine();
        // One pending flag is enough to send a single high-bit mark to the base class, and both
        // flags are cleared so the next frame starts clean.
        if (flushPending || rowDirty) {
            rowDirty = false;
            flushPending = false;
            super.markDirty(0x80000000);
        }
        // Passes cursorVisible to setRasterActive before control returns to the caller.
        setRasterActive(cursorVisible);
        return cycles;
    }

    /**
     * Chooses one of three paths. If text rows were built this frame, it paints text over
     * graphics, either in full or only the changed cells. If only graphics are on, it paints the
     * graphics layer. If neither, it fills the screen with a single colour.
     */
    @Override
    void renderLine() {
        // lineOffset is still 0 or higher only when advanceCycles built rows this frame.
        if (lineOffset >= 0) {
            int ctrl;
            // In text-only mode the state word alone decides whether the previous frame can be
            // reused.
            if (bgOnly) {
                ctrl = this.stateWord;
                // Bit 30 is masked out of the stored flags before comparing, so a difference only
                // in bit 30 does not force a full redraw.
                if (ctrl == (dirtyFlags & ~(1 << 30))) {
                    // Runs before the incremental painter, which needs the last frame's cells in
                    // previousRow to find changed cells.
                    loadPreviousRow();
                    fullRedraw = fullRedraw || outputPending;
                    // A pending output turns the incremental pass into a full one through
                    // fullRedraw.
                    renderDirtyLine();
                } else {
                    renderFullLine();
                }
            } else {
                // attrBase is part of the key, so any change of screenMode or layerMode forces a
                // full repaint.
                ctrl = this.stateWord | attrBase;
                if (ctrl == dirtyFlags) {
                    loadPreviousRow();
                    fullRedraw = fullRedraw || outputPending;
                    // Incremental painters: modes 0 and 1 use 2-bit graphics from rowCache, mode 2
                    // uses masked glyphs and patterns, and mode 3 uses 1-bit graphics in two
                    // colours.
                    switch (layerMode) {
                        case 0:
                            drawSpriteLayer();
                            break;
                        case 1:
                            drawSpriteLayer();
                            break;
                        case 2:
                            drawSpriteLayerB();
                            break;
                        case 3:
                            drawSpriteLayerC();
                            break;
                    }
                } else {
                    // Full painters for the same four modes, used whenever the key differs from
                    // the last frame.
                    switch (layerMode) {
                        case 0:
                            drawBgLayer();
                            break;
                        case 1:
                            drawBgLayer();
                            break;
                        case 2:
                            drawMixedLayer();
                            break;
                        case 3:
                            drawBgColorLayer();
                            break;
                    }
                }
            }
            // All three flags are consumed by the pass that just ran.
            outputPending = false;
            fullRedraw = false;
            pixelsDirty = false;
            // Stored so the next frame can decide between the full and the incremental paths.
            dirtyFlags = ctrl;
            // Swaps the row buffers so the cells built for the next frame do not overwrite the
            // ones just shown.
            swapRowBuffers();
        } else if (!bgOnly) {
            // Reads the buffer that consumeCyclesLine flags, so the cells it marked with bit 23
            // are the ones redrawn.
            drawRow = this.rowBuffers[this.bufferSide];

            int ctrl;
            // Here the key is attrBase alone, since there is no text state to compare.
            if ((ctrl = this.attrBase) == this.dirtyFlags) {
                fullRedraw = fullRedraw || outputPending;
                // When nothing was flagged and no full redraw is due, only the background colour
                // is set and no pixels are painted.
                if (!pixelsDirty && !fullRedraw) {
                    output.setBackgroundRgb(backgroundColor);
                } else {
                    // These redraw only the cells with bit 23 set.
                    switch (layerMode) {
                        case 0:
                            drawPriorityRow();
                            break;
                        case 1:
                            drawPriorityRow();
                            break;
                        case 2:
                            drawPriorityRowAlt();
                            break;
                        case 3:
                            drawPriorityRowFlip();
                            break;
                    }
                }
            } else {
                // These repaint every pixel and clear bit 23 from the drawRow entries they walk.
                switch (layerMode) {
                    case 0:
                        drawBgFill();
                        break;
                    case 1:
                        drawBgFill();
                        break;
                    case 2:
                        drawBgFillAlt();
                        break;
                    case 3:
                        drawBgFillFlip();
                        break;
                }
            }
            outputPending = false;
            fullRedraw = false;
            pixelsDirty = false;
            dirtyFlags = ctrl;
        } else {
            // With graphics off and no text the frame is one colour: palette[7] when inverted
            // outside graphicsMode 2, blankColor otherwise.
            int b = graphicsMode != 2 && invertVideo ? palette[7] : blankColor;
            // fillBorderLine receives the single colour for the whole screen.
            fillBorderLine(b);
        }
    }

    /**
     * Full repaint for modes 0 and 1. It fills the bottom border, paints the 2-bit graphics above
     * it, then draws every glyph row on top.
     */
    final void drawBgLayer() {
        // With normal video a cell counts as flipped when bit 14 is set; with inverted video it
        // counts as flipped when bit 14 is clear.
        final int flipMask = (((this.invertVideo)) ? 0 : 1) << 14;
        // Both per-phase flags come from the four-entry tables indexed by framePhase, so they can
        // change every rasterLines frames.
        final boolean lineInvert = this.lineInvert[this.framePhase];
        final boolean attrPattern = this.attrPattern[framePhase];
        int pixOffset = 0;
        // One text row covers cellPitch raster lines of 640 pixels. Example: cellPitch 16 gives
        // 10240 pixels.
        final int pixPitch = this.cellPitch * 640;
        int cellOffset = 0;
        final int borderLines = this.bottomBorder;
        // Border lines sit at the bottom; bottomBorder 0 skips the fill, and the graphics then
        // fill all 400 lines.
        if (borderLines > 0)
            fillBlock(0, 400 - borderLines, 640, borderLines, blankColor);

        // The graphics cover exactly the lines above the border.
        fillRow((400 - borderLines) * 640);

        // rowsToDraw is the count of text rows, each 80 cells wide in drawRow.
        for (int _y = 0; _y < this.rowsToDraw; ++_y) {
            // Bit 19 of a row's first cell chooses the plain or the palette glyph routines for the
            // whole row.
            if ((this.drawRow[cellOffset] & 0x80000) == 0) {
                for (int _x = 0, xOff = 0; _x < 80; ++_x, xOff += 8) {
                    final int cell = this.drawRow[cellOffset];
                    // The cursor bit 15 toggles the flip only while this phase's attrPattern is
                    // set. Example: normal video, cell 0x704041 has bit 14, so ctrl is 1 and the
                    // glyph is drawn with underlayGlyphRow in palette[7].
                    final int ctrl = ((
                            (cell & 0x4000) == flipMask) ^
                            (attrPattern && (cell & 0x8000) == 0x8000)) ? 1 : 0;
                    if (ctrl != 0) {
                        // Bits 20 and above of the cell select the palette entry for the glyph.
                        underlayGlyphRow(pixOffset + xOff, pixPitch, cell, palette[cell >>> 20], lineInvert);
                    } else {
                        overlayGlyphRow(pixOffset + xOff, pixPitch, cell, palette[cell >>> 20], lineInvert);
                    }
                    ++cellOffset;
                }
            } else {
                // Same walk as above, but the palette routines take their colours from the cell
                // itself.
                int xOff = 0;
                for (int _x = 0; _x < 80; ++_x, xOff += 8) {
                    final int cell = this.drawRow[cellOffset];
                    final int ctrl = ((
                            (cell & 0x4000) == flipMask) ^
                            (attrPattern && (cell & 0x8000) == 0x8000)) ? 1 : 0;
                    if (ctrl != 0) {
                        underlayGlyphRowPalette(pixOffset + xOff, pixPitch, cell, lineInvert);
                    } else {
                        overlayGlyphRowPalette(pixOffset + xOff, pixPitch, cell, lineInvert);
                    }
                    ++cellOffset;
                }
            }
            // pixOffset advances by one text row of pixels, while cellOffset has already advanced
            // by 80.
            pixOffset += pixPitch;
        }
        // Sends the whole frame to output at once.
        output.flushAll(backgroundColor);
    }

    /**
     * Full repaint for mode 2. There is no graphics background fill; each cell draws its glyph and
     * then overlays the set bits of the pattern bytes under it.
     */
    final void drawMixedLayer() {
        final int flipMask = (((this.invertVideo)) ? 0 : 1) << 14;
        final boolean lineInvert = this.lineInvert[this.framePhase];
        final boolean attrPattern = this.attrPattern[framePhase];
        int pixOffset = 0;
        final int pixPitch = this.cellPitch * 640;
        int cellOffset = 0;
        // Pattern bytes come 80 per pair of raster lines, so a text row of cellPitch lines spans
        // cellPitch * 40 bytes. Example: cellPitch 16 gives 640 bytes.
        final int cellPitch = this.cellPitch * 40;
        int cellAddr = 0;
        final int borderLines = this.bottomBorder;
        if (borderLines > 0)
            fillBlock(0, 400 - borderLines, 640, borderLines, blankColor);

        // Unlike drawBgLayer, the area above the border gets no bulk graphics pass here; pixels
        // come only from the cells.
        int _y = 0;
        while (_y < this.rowsToDraw) {
            if ((this.drawRow[cellOffset] & 0x80000) == 0) {
                for (int _x = 0, xOff = 0; _x < 80; ++_x, xOff += 8) {
                    int cell = this.drawRow[cellOffset];
                    final int ctrl = ((
                            (cell & 0x4000) == flipMask) ^
                            (attrPattern && (cell & 0x8000) == 0x8000)) ? 1 : 0;
                    // A flipped cell draws its glyph in foreground over bgColor, then marks the
                    // pattern bits in blankColor.
                    if (ctrl != 0) {
                        drawGlyphRow(pixOffset + xOff, pixPitch, cell, palette[cell >>> 20], bgColor, lineInvert);
                        // cellAddr + _x picks the pattern column under this cell in its first pair
                        // of lines.
                        fillMaskRow(pixOffset + xOff, pixPitch, cellAddr + _x, blankColor);
                    } else {
                        final int colorOn = palette[cell >>> 20];
                        // A normal cell swaps the two colours, and its pattern bits take the glyph
                        // colour.
                        drawGlyphRow(pixOffset + xOff, pixPitch, cell, bgColor, colorOn, lineInvert);
                        fillMaskRow(pixOffset + xOff, pixPitch, cellAddr + _x, colorOn);
                    }
                    ++cellOffset;
                }
            } else {
                for (int _x = 0, xOff = 0; _x < 80; ++_x, xOff += 8) {
                    final int cell = this.drawRow[cellOffset];
                    final int ctrl = ((
                            (cell & 0x4000) == flipMask) ^
                            (attrPattern && (cell & 0x8000) == 0x8000)) ? 1 : 0;
                    if (ctrl != 0) {
                        // Palette rows: flipped cells use the inverse glyph and blank the pattern
                        // bits.
                        drawGlyphRowInverse(pixOffset + xOff, pixPitch, cell, bgColor, lineInvert);
                        fillMaskRow(pixOffset + xOff, pixPitch, cellAddr + _x, blankColor);
                    } else {
                        drawGlyphRowPlain(pixOffset + xOff, pixPitch, cell, bgColor, lineInvert);
                        // Normal cells draw their pattern bits in colours that step through
                        // palette entries every few lines.
                        drawPatternRow(pixOffset + xOff, pixPitch, cellAddr + _x);
                    }
                    ++cellOffset;
                }
            }
            pixOffset += pixPitch;
            // Moves to the pattern bytes of the next text row.
            cellAddr += cellPitch;
            ++_y;
            final int rowHeight = this.cellPitch;
        }
        // Sends the whole frame to output at once.
        output.flushAll(backgroundColor);
    }

    /**
     * Full repaint for mode 3. The area above the border is painted as 1-bit graphics in
     * blankColor and bgColor, then every glyph row is drawn on top as in drawBgLayer.
     */
    final void drawBgColorLayer() {
        final int flipMask = (((this.invertVideo)) ? 0 : 1) << 14;
        final boolean lineInvert = this.lineInvert[this.framePhase];
        final boolean attrPattern = this.attrPattern[framePhase];
        int pixOffset = 0;
        final int pixPitch = this.cellPitch * 640;
        int cellOffset = 0;
        final int borderLines = this.bottomBorder;
        if (borderLines > 0)
            fillBlock(0, 400 - borderLines, 640, borderLines, blankColor);

        // Clear pattern bits become blankColor and set bits become bgColor.
        drawBgRow((400 - borderLines) * 640, blankColor, bgColor);

        // The glyph pass is the same as in drawBgLayer; only the background differs.
        for (int _y = 0; _y < this.rowsToDraw; ++_y) {
            if ((this.drawRow[cellOffset] & 0x80000) == 0) {
                for (int _x = 0, xOff = 0; _x < 80; ++_x, xOff += 8) {
                    final int cell = this.drawRow[cellOffset];
                    final int ctrl = ((
                            (cell & 0x4000) == flipMask) ^
                            (attrPattern && (cell & 0x8000) == 0x8000)) ? 1 : 0;
                    if (ctrl != 0) {
                        underlayGlyphRow(pixOffset + xOff, pixPitch, cell, palette[cell >>> 20], lineInvert);
                    } else {
                        overlayGlyphRow(pixOffset + xOff, pixPitch, cell, palette[cell >>> 20], lineInvert);
                    }
                    ++cellOffset;
                }
            } else {
                for (int _x = 0, xOff = 0; _x < 80; ++_x, xOff += 8) {
                    final int cell = this.drawRow[cellOffset];
                    final int ctrl = ((
                            (cell & 0x4000) == flipMask) ^
                            (attrPattern && (cell & 0x8000) == 0x8000)) ? 1 : 0;
                    if (ctrl != 0) {
                        underlayGlyphRowPalette(pixOffset + xOff, pixPitch, cell, lineInvert);
                    } else {
                        overlayGlyphRowPalette(pixOffset + xOff, pixPitch, cell, lineInvert);
                    }
                    ++cellOffset;
                }
            }
            pixOffset += pixPitch;
        }

        // Sends the whole frame to output at once.
        output.flushAll(backgroundColor);
    }

    /**
     * Incremental form of drawBgLayer. A cell is redrawn only if it differs from previousRow, has
     * bit 13 while invertRow is set, has the cursor bit while altRow is set, or is reported
     * dirty by the fetcher. Each redrawn cell is reported with markDirty.
     */
    final void drawSpriteLayer() {
        // Same flip rule as the full painters: bit 14 compared against invertVideo.
        final int flipMask = (((this.invertVideo)) ? 0 : 1) << 14;
        final boolean lineInvert = this.lineInvert[this.framePhase];
        final boolean attrPattern = this.attrPattern[framePhase];

        // fullRedraw is passed on, so output receives the forced-redraw state along with the
        // 8-pixel cell width and the row height.
        output.setViewport(8, this.cellPitch, fullRedraw);

        int pixOffset = 0;
        final int pixPitch = this.cellPitch * 640;
        int cellAddr = 0;
        final int cellPitch = this.cellPitch * 40;
        int cellOffset = 0;
        int _y = 0;
        // tileRow steps by charWidth per text row and gives drawTileRow the start of its rowCache
        // lookup.
        for (int y = 0, tileRow = 0; _y < this.rowsToDraw; ++_y, y += this.cellPitch, tileRow += this.charWidth) {
            // Redrawn cells are painted from graphics up, so the graphics under a changed glyph
            // are restored before the glyph is drawn.
            if ((this.drawRow[cellOffset] & 0x80000) == 0) {
                for (int _x = 0; _x < 80; ++_x, ++cellOffset) {
                    final int cell = this.drawRow[cellOffset];
                    // Here ctrl is only the cursor bit; attrPattern is applied later in the flip
                    // test.
                    final int ctrl = ((cell & 0x8000) == 0x8000) ? 1 : 0;
                    // Any of the four conditions forces a redraw; cells that fail all four keep
                    // last frame's pixels.
                    if (cell != previousRow[cellOffset] ||
                            (invertRow && (cell & 0x2000) == 0x2000) ||
                            (ctrl != 0 && altRow) ||
                            fetcher.isDirty(cell)) {
                        // Pixel x of the cell is column * 8.
                        final int x = _x << 3;
                        // tileRow is the rowCache row just above the text row; drawTileRow
                        // pre-increments it before the first lookup.
                        drawTileRow(tileRow, pixOffset + x, pixPitch, cellAddr + _x);
                        // Same XOR as the full painters, written with the cursor bit split out
                        // into ctrl.
                        if (((cell & 0x4000) == flipMask) ^
                                (ctrl != 0 && attrPattern)) {
                            underlayGlyphRow(pixOffset + x, pixPitch, cell,
                                    palette[cell >>> 20], lineInvert);
                        } else {
                            overlayGlyphRow(pixOffset + x, pixPitch, cell,
                                    palette[cell >>> 20], lineInvert);
                        }
                        // Reports the cell's top-left pixel so flushDirty can send only changed
                        // cells.
                        output.markDirty(x, y);
                    }
                }
            } else {
                // Palette-glyph rows follow the same redraw test and graphics pass.
                for (int _x = 0; _x < 80; ++_x, ++cellOffset) {
                    final int cell = this.drawRow[cellOffset];
                    final int ctrl = ((cell & 0x8000) == 0x8000) ? 1 : 0;
                    if (cell != previousRow[cellOffset] ||
                            (invertRow && (cell & 0x2000) == 0x2000) ||
                            (ctrl != 0 && altRow) ||
                            fetcher.isDirty(cell)) {
                        final int x = _x << 3;
                        drawTileRow(tileRow, pixOffset + x, pixPitch, cellAddr + _x);
                        if (((cell & 0x4000) == flipMask) ^
                                (ctrl != 0 && attrPattern)) {
                            underlayGlyphRowPalette(pixOffset + x, pixPitch, cell, lineInvert);
                        } else {
                            overlayGlyphRowPalette(pixOffset + x, pixPitch, cell, lineInvert);
                        }
                        output.markDirty(x, y);
                    }
                }
            }
            pixOffset += pixPitch;
            cellAddr += cellPitch;
        }

        // Sends only the cells reported through markDirty.
        output.flushDirty(backgroundColor);
    }

    /**
     * Incremental form of drawMixedLayer, using the same redraw test as drawSpriteLayer and the
     * same glyph and pattern overlay per changed cell.
     */
    final void drawSpriteLayerB() {
        final int flipMask = (((this.invertVideo)) ? 0 : 1) << 14;
        final boolean lineInvert = this.lineInvert[this.framePhase];
        final boolean attrPattern = this.attrPattern[framePhase];

        // Viewport setup is the same as in drawSpriteLayer.
        output.setViewport(8, this.cellPitch, fullRedraw);

        int pixOffset = 0;
        final int pixPitch = this.cellPitch * 640;
        int cellAddr = 0;
        final int cellPitch = this.cellPitch * 40;
        int cellOffset = 0;
        int _y = 0;
        // Unlike drawSpriteLayer, no tileRow is kept, because this mode takes no colours from
        // rowCache.
        for (int y = 0; _y < this.rowsToDraw; ++_y, y += this.cellPitch) {
            if ((this.drawRow[cellOffset] & 0x80000) == 0) {
                for (int _x = 0; _x < 80; ++_x, ++cellOffset) {
                    final int cell = this.drawRow[cellOffset];
                    final int ctrl = ((cell & 0x8000) == 0x8000) ? 1 : 0;
                    // Same four redraw conditions as drawSpriteLayer.
                    if (cell != previousRow[cellOffset] ||
                            (invertRow && (cell & 0x2000) == 0x2000) ||
                            (ctrl != 0 && altRow) ||
                            fetcher.isDirty(cell)) {
                        final int x = _x << 3;
                        if (((cell & 0x4000) == flipMask) ^
                                (ctrl != 0 && attrPattern)) {
                            drawGlyphRow(pixOffset + x, pixPitch, cell,
                                    palette[cell >>> 20], bgColor, lineInvert);
                            // Flipped cells blank their pattern bits, as in drawMixedLayer.
                            fillMaskRow(pixOffset + x, pixPitch, cellAddr + _x, blankColor);
                        } else {
                            final int colorOn = palette[cell >>> 20];
                            drawGlyphRow(pixOffset + x, pixPitch, cell,
                                    bgColor, colorOn, lineInvert);
                            // Normal cells mark their pattern bits in the glyph colour.
                            fillMaskRow(pixOffset + x, pixPitch, cellAddr + _x, colorOn);
                        }
                        // Reports the cell's top-left pixel so flushDirty can send only changed
                        // cells.
                        output.markDirty(x, y);
                    }
                }
            } else {
                // Palette-glyph rows follow the same redraw test.
                for (int _x = 0; _x < 80; ++_x, ++cellOffset) {
                    final int cell = this.drawRow[cellOffset];
                    final int ctrl = ((cell & 0x8000) == 0x8000) ? 1 : 0;
                    if (cell != previousRow[cellOffset] ||
                            (invertRow && (cell & 0x2000) == 0x2000) ||
                            (ctrl != 0 && altRow) ||
                            fetcher.isDirty(cell)) {
                        final int x = _x << 3;
                        if (((cell & 0x4000) == flipMask) ^
                                (ctrl != 0 && attrPattern)) {
                            // Flipped palette cells draw the inverse glyph over bgColor.
                            drawGlyphRowInverse(pixOffset + x, pixPitch, cell, bgColor, lineInvert);
                            fillMaskRow(pixOffset + x, pixPitch, cellAddr + _x, blankColor);
                        } else {
                            // Normal palette cells draw the plain glyph and then the stepped
                            // palette pattern.
                            drawGlyphRowPlain(pixOffset + x, pixPitch, cell, bgColor, lineInvert);
                            drawPatternRow(pixOffset + x, pixPitch, cellAddr + _x);
                        }
                        output.markDirty(x, y);
                    }
                }
            }
            pixOffset += pixPitch;
            cellAddr += cellPitch;
        }

        // Sends only the cells reported through markDirty.
        output.flushDirty(backgroundColor);
    }

    /**
     * Incremental form of drawBgColorLayer. Each changed cell first repaints its 1-bit graphics in
     * blankColor and bgColor, then draws its glyph.
     */
    final void drawSpriteLayerC() {
        final int flipMask = (((this.invertVideo)) ? 0 : 1) << 14;
        final boolean lineInvert = this.lineInvert[this.framePhase];
        final boolean attrPattern = this.attrPattern[framePhase];

        output.setViewport(8, this.cellPitch, fullRedraw);

        int pixOffset = 0;
        final int pixPitch = this.cellPitch * 640;
        int cellAddr = 0;
        final int cellPitch = this.cellPitch * 40;
        int cellOffset = 0;
        int _y = 0;
        for (int y = 0; _y < this.rowsToDraw; ++_y, y += this.cellPitch) {
            if ((this.drawRow[cellOffset] & 0x80000) == 0) {
                for (int _x = 0; _x < 80; ++_x, ++cellOffset) {
                    final int cell = this.drawRow[cellOffset];
                    final int ctrl = ((cell & 0x8000) == 0x8000) ? 1 : 0;
                    if (cell != previousRow[cellOffset] ||
                            (invertRow && (cell & 0x2000) == 0x2000) ||
                            (ctrl != 0 && altRow) ||
                            fetcher.isDirty(cell)) {
                        final int x = _x << 3;
                        // Clear bits get blankColor and set bits get bgColor, matching the
                        // background drawBgColorLayer paints.
                        drawTileRowPair(pixOffset + x, pixPitch, cellAddr + _x, blankColor, bgColor);
                        // Same flip XOR as the other painters.
                        if (((cell & 0x4000) == flipMask) ^
                                (ctrl != 0 && attrPattern)) {
                            underlayGlyphRow(pixOffset + x, pixPitch, cell,
                                    palette[cell >>> 20], lineInvert);
                        } else {
                            overlayGlyphRow(pixOffset + x, pixPitch, cell,
                                    palette[cell >>> 20], lineInvert);
                        }
                        output.markDirty(x, y);
                    }
                }
            } else {
                for (int _x = 0; _x < 80; ++_x, ++cellOffset) {
                    final int cell = this.drawRow[cellOffset];
                    final int ctrl = ((cell & 0x8000) == 0x8000) ? 1 : 0;
                    if (cell != previousRow[cellOffset] ||
                            (invertRow && (cell & 0x2000) == 0x2000) ||
                            (ctrl != 0 && altRow) ||
                            fetcher.isDirty(cell)) {
                        final int x = _x << 3;
                        // Palette rows repaint the same 1-bit graphics before the glyph.
                        drawTileRowPair(pixOffset + x, pixPitch, cellAddr + _x, blankColor, bgColor);
                        if (((cell & 0x4000) == flipMask) ^
                                (ctrl != 0 && attrPattern)) {
                            underlayGlyphRowPalette(pixOffset + x, pixPitch, cell, lineInvert);
                        } else {
                            overlayGlyphRowPalette(pixOffset + x, pixPitch, cell, lineInvert);
                        }
                        output.markDirty(x, y);
                    }
                }
            }
            pixOffset += pixPitch;
            cellAddr += cellPitch;
        }

        // Sends only the cells reported through markDirty.
        output.flushDirty(backgroundColor);
    }

    /**
     * Full repaint for modes 0 and 1 when no text rows were built: it fills the border, paints the
     * 2-bit graphics and clears the bit-23 flags.
     */
    final void drawBgFill() {
        // When inverted outside graphicsMode 2 the screen is a single colour and no graphics are
        // drawn; drawPriorityRow returns early in the same case.
        if (graphicsMode != 2 && this.invertVideo) {
            fillBorderLine(palette[7]);
            return;
        }
        // h is the count of graphics lines above the border. Example: bottomBorder 16 gives 384.
        int h = 400 - this.bottomBorder;
        // With no border, h is 400 and the border fill is skipped.
        if (h < 400) {
            fillBlock(0, h, 640, bottomBorder, blankColor);
        }
        // Repaints every graphics pixel, so no earlier flag needs to be consulted.
        fillRow(h * 640);

        // Clears bit 23 in the first h entries of drawRow, counting h in raster lines.
        for (int i = 0; i < h; ++i) {
            // Keeps bits 0 to 22 of each cell.
            this.drawRow[i] &= 0x7fffff;
        }
        // Sends the whole frame to output at once.
        output.flushAll(backgroundColor);
    }

    /**
     * Full graphics-only repaint for mode 2. Unlike drawBgFill and drawBgFillFlip it has no early
     * exit for inverted video; instead the colour of set bits depends on graphicsMode.
     */
    final void drawBgFillAlt() {
        // Set pattern bits use blankColor in graphicsMode 2 and palette[7] otherwise; clear bits
        // use bgColor.
        final int color = (graphicsMode == 2) ? blankColor : palette[7];
        int h = 400 - bottomBorder;
        if (h < 400) {
            fillBlock(0, h, 640, bottomBorder, blankColor);
        }

        // Clear bits take bgColor and set bits take the colour chosen above.
        drawBgRow(h * 640, bgColor, color);
        // Same bit-23 clearing as drawBgFill.
        for (int i = 0; i < h; ++i)
            this.drawRow[i] &= 0x7fffff;

        // Sends the whole frame to output at once.
        output.flushAll(backgroundColor);
    }

    /**
     * Full graphics-only repaint for mode 3, with the same inverted-video exit as drawBgFill.
     */
    final void drawBgFillFlip() {
        // Inverted video outside graphicsMode 2 fills the screen with palette[7] and paints no
        // graphics.
        if (graphicsMode != 2 && this.invertVideo) {
            fillBorderLine(palette[7]);
            return;
        }

        int h = 400 - bottomBorder;
        if (h < 400) {
            fillBlock(0, h, 640, bottomBorder, blankColor);
        }

        // Clear bits take blankColor and set bits take bgColor, the inverse pairing of
        // drawBgFillAlt.
        drawBgRow(h * 640, blankColor, bgColor);

        // Same bit-23 clearing as drawBgFill.
        for (int i = 0; i < h; ++i) {
            drawRow[i] &= 0x7fffff;
        }

        output.flushAll(backgroundColor);
    }

    /**
     * Incremental graphics-only repaint for modes 0 and 1. Only cells whose bit 23 was set by
     * consumeCyclesLine are repainted from rowCache colours, and their flags are cleared.
     */
    final void drawPriorityRow() {
        // Returns before any drawing and before flushDirty, so the flags stay set while this case
        // holds.
        if (graphicsMode != 2 && invertVideo) {
            return;
        }

        output.setViewport(8, cellPitch, fullRedraw);

        int pixOffset = 0;
        // The local cellPitch is declared only on the next lines, so this and the viewport call
        // above still use the field: raster lines per text row.
        final int pixPitch = cellPitch * 640;
        int cellAddr = 0;
        // From here on, cellPitch means pattern bytes per text row (lines * 40), and
        // this.cellPitch means raster lines.
        final int cellPitch = this.cellPitch * 40;
        int cellOffset = 0;

        // Rows are walked by pixel line until the border. Example: border 0 and cellPitch 16 give
        // 25 rows of 80 cells.
        final int limit = 400 - this.bottomBorder;
        int y = 0;
        // Tracks the rowCache base for each text row, stepping by charWidth as in drawSpriteLayer.
        int charOffset = 0;
        while (y < limit) {
            for (int x = 0; x < 640; x += 8) {
                final int cell = drawRow[cellOffset];
                // Bit 23 is the flag consumeCyclesLine sets when it records a write to a cell.
                if ((cell & (1 << 23)) == (1 << 23)) {
                    // x >>> 3 turns the pixel column back into the cell column.
                    drawTileRow(charOffset, pixOffset + x, pixPitch, cellAddr + (x >>> 3));
                    output.markDirty(x, y);
                    // Clears the flag so the cell is not repainted again until another write flags
                    // it.
                    drawRow[cellOffset] &= 0x7fffff;
                }
                ++cellOffset;
            }
            pixOffset += pixPitch;
            cellAddr += cellPitch;
            y += this.cellPitch;
            // Keeps the rowCache lookup aligned with the next text row.
            charOffset += this.charWidth;
        }

        // Sends only the cells reported through markDirty.
        output.flushDirty(backgroundColor);
    }

    /**
     * Incremental form of drawBgFillAlt: flagged cells are repainted as 1-bit graphics and their
     * bit 23 is cleared.
     */
    final void drawPriorityRowAlt() {
        // Same colour rule as drawBgFillAlt, applied to set pattern bits.
        final int color = (graphicsMode == 2) ? blankColor : palette[7];

        output.setViewport(8, cellPitch, fullRedraw);

        int pixOffset = 0;
        final int pixPitch = this.cellPitch * 640;
        int cellAddr = 0;
        final int cellPitch = this.cellPitch * 40;
        int cellOffset = 0;

        final int limit = 400 - bottomBorder;
        int y = 0;
        while (y < limit) {
            for (int x = 0; x < 640; x += 8) {
                final int cell = drawRow[cellOffset];
                if ((cell & (1 << 23)) == (1 << 23)) {
                    // Clear bits take bgColor and set bits take the chosen colour.
                    drawTileRowPair(pixOffset + x, pixPitch, cellAddr + (x >>> 3), bgColor, color);
                    output.markDirty(x, y);
                    drawRow[cellOffset] &= 0x7fffff;
                }
                ++cellOffset;
            }

            pixOffset += pixPitch;
            cellAddr += cellPitch;
            y += this.cellPitch;

        }
        output.flushDirty(backgroundColor);
    }

    /**
     * Incremental form of drawBgFillFlip, with the same inverted-video exit as drawPriorityRow.
     */
    final void drawPriorityRowFlip() {
        // Returns before any drawing, so the flags stay set while this case holds.
        if (graphicsMode != 2 && invertVideo) {
            return;
        }

        output.setViewport(8, cellPitch, fullRedraw);

        int pixOffset = 0;
        final int pixPitch = this.cellPitch * 640;
        int cellAddr = 0;
        final int cellPitch = this.cellPitch * 40;
        int cellOffset = 0;

        final int limit = 400 - this.bottomBorder;
        int y = 0;
        while (y < limit) {
            for (int x = 0; x < 640; x += 8) {
                final int cell = drawRow[cellOffset];
                if ((cell & (1 << 23)) == (1 << 23)) {
                    final int color = blankColor;
                    // Clear bits take blankColor and set bits take bgColor, as in drawBgFillFlip.
                    drawTileRowPair(pixOffset + x, pixPitch, cellAddr + (x >>> 3), color, bgColor);
                    output.markDirty(x, y);
                    drawRow[cellOffset] &= 0x7fffff;
                }
                ++cellOffset;
            }
            pixOffset += pixPitch;
            cellAddr += cellPitch;
            y += this.cellPitch;
        }
        output.flushDirty(backgroundColor);
    }

    /**
     * Paints every 2-bit graphics pixel from the top of the buffer up to pixel offset ocffset.
     * Each pattern byte yields four indexes into that line pair's rowCache colours, and each
     * colour fills a 2 by 2 block. Example: ocffset 400 * 640 covers 200 line pairs, reading
     * rowCache rows 1 to 200 and 16000 pattern bytes.
     */
    private void fillRow(int ocffset) {
        int off = 0;
        int y = 0;
        // x marks the end of the current line pair's first line. It starts at -640 so that adding
        // 1280 gives 640 on the first pass.
        int x = -640;
        int pidx = 0;
        // The inner loop fills one 640-pixel line together with the line below it. Then off skips
        // the 640 lower pixels already written, and the loop stops at ocffset.
        do {
            // rowCache is pre-incremented, so the first line pair uses entry 1 and entry 0 is not
            // read.
            final int[] lcs = this.rowCache[++y];
            // Moves the end marker to the end of the next upper line.
            x += 1280;
            do {
                // Pattern bytes are read in order, 80 per line pair.
                final int pat = this.patternTable[pidx++];
                // Bits 7-6 of the byte pick the colour for the two leftmost pixels on both lines.
                // Example: byte 0b11100100 gives colour slots 3, 2, 1 and 0 from left to right.
                this.pixelBuffer[off] = this.pixelBuffer[off + 640] =
                        this.pixelBuffer[off + 1] = this.pixelBuffer[off + 641] =
                                lcs[pat >>> 6 & 0b0000_0011];
                this.pixelBuffer[off + 2] = this.pixelBuffer[off + 642] =
                        this.pixelBuffer[off + 3] = this.pixelBuffer[off + 643] =
                                lcs[pat >>> 4 & 0b0000_0011];
                this.pixelBuffer[off + 4] = this.pixelBuffer[off + 644] =
                        this.pixelBuffer[off + 5] = this.pixelBuffer[off + 645] =
                                lcs[pat >>> 2 & 0b0000_0011];
                this.pixelBuffer[off + 6] = this.pixelBuffer[off + 646] =
                        this.pixelBuffer[off + 7] = this.pixelBuffer[off + 647] =
                                lcs[(pat) & 0b0000_0011];
            } while ((off += 8) < x);
        } while ((off += 640) < ocffset);
    }

    /**
     * Repaints one 8-pixel column of a single text row with 2-bit graphics, one line pair per
     * pass. It reads the pattern byte 80 further on and the next rowCache entry for each pair.
     * Example: pixPitch 10240 runs 8 passes using rowCache entries charOffset + 1 to charOffset +
     * 8.
     */
    private void drawTileRow(int charOffset, int baseOff, int pixPitch, int cellAddr) {
        int off = baseOff;
        // y4 is the first pixel offset below this text row, where the loop stops.
        int y4 = pixPitch + off;
        int pidx = cellAddr;
        while (true) {
            // Pre-increment: the first line pair uses the entry after charOffset, matching
            // fillRow's numbering from 1.
            final int[] lcs = this.rowCache[++charOffset];
            // pidx starts at the cell's column in the row's first line pair.
            final int pat = this.patternTable[pidx];
            this.pixelBuffer[off] = this.pixelBuffer[off + 640] =
                    this.pixelBuffer[off + 1] = this.pixelBuffer[off + 641] =
                            lcs[pat >>> 6 & 0b0000_0011];
            this.pixelBuffer[off + 2] = this.pixelBuffer[off + 642] =
                    this.pixelBuffer[off + 3] = this.pixelBuffer[off + 643] =
                            lcs[pat >>> 4 & 0b0000_0011];
            this.pixelBuffer[off + 4] = this.pixelBuffer[off + 644] =
                    this.pixelBuffer[off + 5] = this.pixelBuffer[off + 645] =
                            lcs[pat >>> 2 & 0b0000_0011];
            this.pixelBuffer[off + 6] = this.pixelBuffer[off + 646] =
                    this.pixelBuffer[off + 7] = this.pixelBuffer[off + 647] =
                            lcs[pat & 0b0000_0011];
            // Each pass covers two 640-pixel lines, hence the step of 1280.
            if ((off += 1280) >= y4) break;
            pidx += 80;
        }
    }

    /**
     * Writes color only where a pattern bit is set, leaving the other pixels as the glyph left
     * them. Each bit covers one column on two lines, and it moves 80 pattern bytes per line pair
     * down the cell.
     */
    private void fillMaskRow(int baseOff, int pixPitch, int cellAddr, int color) {
        int off = baseOff;
        int y = pixPitch + off;
        int pidx = cellAddr;
        while (true) {
            final int nx = this.patternTable[pidx];
            // Bit 7 is the leftmost pixel, and each bit covers its column on both lines of the
            // pair.
            if ((nx & 0x80) == 0x80) {
                this.pixelBuffer[off] = color;
                this.pixelBuffer[off + 640] = color;
            }
            if ((nx & 0x40) == 0x40) {
                this.pixelBuffer[off + 1] = color;
                this.pixelBuffer[off + 641] = color;
            }
            if ((nx & 0x20) == 0x20) {
                this.pixelBuffer[off + 2] = color;
                this.pixelBuffer[off + 642] = color;
            }
            if ((nx & 0x10) == 0x10) {
                this.pixelBuffer[off + 3] = color;
                this.pixelBuffer[off + 643] = color;
            }
            if ((nx & 8) == 8) {
                this.pixelBuffer[off + 4] = color;
                this.pixelBuffer[off + 644] = color;
            }
            if ((nx & 4) == 4) {
                this.pixelBuffer[off + 5] = color;
                this.pixelBuffer[off + 645] = color;
            }
            if ((nx & 2) == 2) {
                this.pixelBuffer[off + 6] = color;
                this.pixelBuffer[off + 646] = color;
            }
            if ((nx & 1) == 1) {
                this.pixelBuffer[off + 7] = color;
                this.pixelBuffer[off + 647] = color;
            }
            // Stops once the whole text row height has been covered.
            if ((off += 1280) >= y) break;
            pidx += 80;
        }
    }

    /**
     * Same masking as fillMaskRow, but the colour steps through palette entries down the cell.
     */
    private void drawPatternRow(int baseOff, int pixPitch, int cellAddr) {
        int off = baseOff;
        int y = pixPitch + off;
        int pidx = cellAddr;
        int idx = 0;
        while (true) {
            // The colour index advances every second line pair. Example: passes 0 and 1 use
            // palette[0], passes 2 and 3 use palette[1], and after palette[7] it wraps to
            // palette[0].
            final int color = this.palette[(idx++ >>> 1) & 7];
            final int nx = this.patternTable[pidx];
            if ((nx & 0x80) == 0x80) {
                this.pixelBuffer[off] = color;
                this.pixelBuffer[off + 640] = color;
            }
            if ((nx & 0x40) == 0x40) {
                this.pixelBuffer[off + 1] = color;
                this.pixelBuffer[off + 641] = color;
            }
            if ((nx & 0x20) == 0x20) {
                this.pixelBuffer[off + 2] = color;
                this.pixelBuffer[off + 642] = color;
            }
            if ((nx & 0x10) == 0x10) {
                this.pixelBuffer[off + 3] = color;
                this.pixelBuffer[off + 643] = color;
            }
            if ((nx & 8) == 8) {
                this.pixelBuffer[off + 4] = color;
                this.pixelBuffer[off + 644] = color;
            }
            if ((nx & 4) == 4) {
                this.pixelBuffer[off + 5] = color;
                this.pixelBuffer[off + 645] = color;
            }
            if ((nx & 2) == 2) {
                this.pixelBuffer[off + 6] = color;
                this.pixelBuffer[off + 646] = color;
            }
            if ((nx & 1) == 1) {
                this.pixelBuffer[off + 7] = color;
                this.pixelBuffer[off + 647] = color;
            }
            if ((off += 1280) >= y) break;
            pidx += 80;
        }
    }

    /**
     * Paints 1-bit graphics from the top of the buffer to pixel offset ocffset. Clear bits take
     * color0 and set bits take color1, and each bit covers one column on two lines.
     */
    private void drawBgRow(int ocffset, int color0, int color1) {
        int off = 0;
        // x is the offset of the last byte position in the current line pair's first line.
        int x = 640 - 8;
        int pidx = 0;
        while (true) {
            // Reads the bytes in order, 80 per line pair.
            final int nx = this.patternTable[pidx++];
            // The pixel directly below receives the same colour, so each line pair is painted from
            // one pattern row.
            this.pixelBuffer[off + 640] = this.pixelBuffer[off] = ((nx & 0x80) == 0) ? color0 : color1;
            this.pixelBuffer[off + 641] = this.pixelBuffer[off + 1] = ((nx & 0x40) == 0) ? color0 : color1;
            this.pixelBuffer[off + 642] = this.pixelBuffer[off + 2] = ((nx & 0x20) == 0) ? color0 : color1;
            this.pixelBuffer[off + 643] = this.pixelBuffer[off + 3] = ((nx & 0x10) == 0) ? color0 : color1;
            this.pixelBuffer[off + 644] = this.pixelBuffer[off + 4] = ((nx & 8) == 0) ? color0 : color1;
            this.pixelBuffer[off + 645] = this.pixelBuffer[off + 5] = ((nx & 4) == 0) ? color0 : color1;
            this.pixelBuffer[off + 646] = this.pixelBuffer[off + 6] = ((nx & 2) == 0) ? color0 : color1;
            this.pixelBuffer[off + 647] = this.pixelBuffer[off + 7] = ((nx & 1) == 0) ? color0 : color1;
            // Within a line the offset steps 8 pixels per byte.
            if (off < x) {
                off += 8;
            } else {
                // After the last byte, 640 + 8 jumps past the lower line to the next pair's start.
                // Example: from offset 632 it lands on 1280, and x moves to 1912.
                if ((off += 640 + 8) >= ocffset) break;
                x += 1280;
            }
        }
    }

    /**
     * 1-bit form of drawTileRow for one cell column, with two colours and no rowCache lookup.
     */
    private void drawTileRowPair(int baseOff, int pixPitch, int cellAddr, int color0, int color1) {
        int off = baseOff;
        int y4 = pixPitch + off;
        int pidx = cellAddr;
        while (true) {
            // The cell's pattern byte for this line pair; pidx moves 80 per pair.
            final int nx = this.patternTable[pidx];
            this.pixelBuffer[off + 640] = this.pixelBuffer[off] = ((nx & 0x80) == 0) ? color0 : color1;
            this.pixelBuffer[off + 641] = this.pixelBuffer[off + 1] = ((nx & 0x40) == 0) ? color0 : color1;
            this.pixelBuffer[off + 642] = this.pixelBuffer[off + 2] = ((nx & 0x20) == 0) ? color0 : color1;
            this.pixelBuffer[off + 643] = this.pixelBuffer[off + 3] = ((nx & 0x10) == 0) ? color0 : color1;
            this.pixelBuffer[off + 644] = this.pixelBuffer[off + 4] = ((nx & 8) == 0) ? color0 : color1;
            this.pixelBuffer[off + 645] = this.pixelBuffer[off + 5] = ((nx & 4) == 0) ? color0 : color1;
            this.pixelBuffer[off + 646] = this.pixelBuffer[off + 6] = ((nx & 2) == 0) ? color0 : color1;
            this.pixelBuffer[off + 647] = this.pixelBuffer[off + 7] = ((nx & 1) == 0) ? color0 : color1;
            // Stops once the whole text row height has been covered.
            if ((off += 1280) >= y4) break;
            pidx += 80;
        }
    }

    /**
     * Builds one text row of 80 cell words at drawRow[offset] from video memory. It reads 80 code
     * bytes and, when attrCount is positive, attrCount pairs of column and attribute bytes. The
     * attribute state is carried across columns and rows through lastAttrWord. Codes of 128 and
     * above get highOffset or mask added.
     */
    void buildLineA(int lineNo, int offset) {
        // With blankAlternate, odd rows are not read from memory and rowAddress stays where it is.
        if (blankAlternate && (lineNo & 1) == 1) {
            for (int col = 0; col < 80; ++col) {
                drawRow[offset + col] = 0x1000;
            }
            return;
        }

        // The three line buffers alternate between rows. bufferIndex is flipped right after, so
        // savedAttrWords below is indexed by the flipped value.
        lineCodes = this.charCodeBuffers[this.bufferIndex];
        lineAttrs = this.attrByteBuffers[this.bufferIndex];
        lineFlags = this.attrFlagBuffers[this.bufferIndex];
        this.bufferIndex ^= 1;

        // attr is ORed into cells that use the window start, and mask is added to codes of 128 and
        // above while highOffset holds it.
        int attr = fetcher.getWindowStart();
        int mask = fetcher.getWindowEnd();

        if (attrCount > 0) {
            // A repeated row reads no memory and does not advance rowAddress. It reuses whatever
            // this buffer slot still holds, with the attribute word saved under the flipped index.
            if (repeatCount > 0) {
                --repeatCount;
                lastAttrWord = this.savedAttrWords[this.bufferIndex];
            } else {
                // Addresses pass through wrapAddress at every step, and memoryMask is ORed into
                // each read.
                int addr = wrapAddress(rowAddress);

                for (int col = 0; col < 80; ++col) {
                    lineFlags[col] = false;
                    // Clearing the flags here means only columns named in this row's pairs change
                    // attributes.
                    lineCodes[col] = videoMemory[addr | memoryMask];
                    addr = wrapAddress(addr + 1);
                }

                // Remembers the column byte of the last pair, which decides below whether that
                // pair is a row control.
                int lastCol = 0;
                for (int i = 0; i < attrCount; ++i) {
                    // Only the low 7 bits name the column, so the index stays within 0..127 of
                    // lineFlags.
                    lastCol = videoMemory[addr | memoryMask] & 0b01111111;
                    lineFlags[lastCol] = true;
                    addr = wrapAddress(addr + 1);
                    // Attribute bytes are stored in pair order and consumed in column order
                    // through the counter i.
                    lineAttrs[i] = videoMemory[addr | memoryMask];
                    addr = wrapAddress(addr + 1);
                }

                // A final column byte in 0x60..0x6F makes its pair a row control. Example: 0x65
                // sets lineFlags[127], 0x55 does not.
                lineFlags[127] = (lastCol & 0b01110000) == 0b01100000;
                // The next row starts reading right after this row's pairs.
                rowAddress = addr;
            }

            // While blankRows counts down, each row is one constant cell chosen only by
            // graphicsMode and colorFlags.
            if (blankRows > 0) {
                // The constant chosen below is written to all 80 cells.
                --blankRows;
                int color;
                // The three fixed cell values depend only on graphicsMode and colorFlags.
                if (graphicsMode == 2) {
                    color = (1 << 12);
                } else if (colorFlags == 0) {
                    color = 0x781000;
                } else { // colorFlags != 0
                    color = 0x701000;
                }
                for (int col = 0; col < 80; ++col) {
                    drawRow[offset + col] = color;
                }
            } else {
                int baseAttr;
                int highOffset;
                // Bit 8 of the carried word means the window start is not applied, so codes of 128
                // and above then get no offset.
                if ((lastAttrWord & (1 << 8)) == 0) {
                    baseAttr = lastAttrWord | attr;
                    highOffset = mask;
                } else {
                    baseAttr = lastAttrWord;
                    highOffset = 0;
                }

                // i counts attribute bytes consumed, in the same order as the flagged columns.
                int i = 0;
                if (graphicsMode == 2) {
                    if (colorFlags == 0) {
                        for (int col = 0; col < 80; ++col) {
                            if (lineFlags[col]) {
                                final int flag = lineAttrs[i++];
                                // Bit 3 of the attribute byte chooses the update. Clear: bits 0-2
                                // and 4-5 replace word bits 12-14 and 16-17. Set: bits 5-7 replace
                                // word bits 20-22, and bit 4 decides between the window start and
                                // bit 8.
                                if ((flag & 8) == 0) {
                                    // Keeps bits 7-9 and 20-22 of the current word.
                                    baseAttr = (baseAttr & 0x700380) |
                                            (((flag & 0b0011_0111) << 12));
                                } else {
                                    // Here bit 4 of the attribute byte chooses whether the window
                                    // start applies, and highOffset follows that choice.
                                    if ((flag & 0b0001_0000) == 0) {
                                        baseAttr = (baseAttr & 0x37000) |
                                                ((flag & 0b1110_0000) << 15) | attr;
                                        highOffset = mask;
                                    } else {
                                        baseAttr = (baseAttr & 0x37000) |
                                                ((flag & 0b1110_0000) << 15) | (1 << 8);
                                        highOffset = 0;
                                    }
                                }
                            }
                            // The attribute change applies from its own column onward.
                            final int cc = lineCodes[col];
                            if (cc < 128) {
                                drawRow[offset + col] = (baseAttr | cc);
                            } else {
                                // Codes of 128 and above are offset by highOffset, which is the
                                // window end or 0.
                                drawRow[offset + col] = (baseAttr | cc) + highOffset;
                            }
                        }
                    } else { // colorFlags != 0
                        // With colorFlags set, attribute bit 7 rather than bit 4 chooses the
                        // window start for bit-3-clear bytes, and the word keeps 0x700280 rather
                        // than 0x700380.
                        for (int col = 0; col < 80; ++col) {
                            if (lineFlags[col]) {
                                final int flag = lineAttrs[i++];
                                if ((flag & 8) == 0) {
                                    if ((flag & 0b1000_0000) == 0) {
                                        baseAttr = (baseAttr & 0x700280) |
                                                ((flag & 0b0011_0111) << 12);
                                        highOffset = mask;
                                    } else {
                                        baseAttr = (baseAttr & 0x700280) |
                                                ((flag & 0b0011_0111) << 12) | (1 << 8);
                                        highOffset = 0;
                                    }
                                } else {
                                    baseAttr = (baseAttr & 0x37000) |
                                            ((flag & 0b1110_0000) << 15) | attr;
                                    highOffset = mask;
                                }
                            }
                            final int cc = lineCodes[col];
                            if (cc < 128) {
                                // 0x700000 is forced into every cell of this variant.
                                drawRow[offset + col] = (baseAttr | cc | 0x700000);
                            } else {
                                drawRow[offset + col] = (baseAttr | cc | 0x700000) + highOffset;
                            }
                        }
                    }
                } else {
                    // Outside graphicsMode 2, each attribute byte replaces the word completely
                    // rather than merging into it; bit 7 decides between the window start and bit
                    // 8.
                    if (colorFlags == 0) {
                        for (int col = 0; col < 80; ++col) {
                            if (lineFlags[col]) {
                                final int flag = lineAttrs[i++];
                                if ((flag & 0b1000_0000) == 0) {
                                    baseAttr = (((flag & 0b0011_0111) << 12) | 0x700000) | attr;
                                } else {
                                    baseAttr = (((flag & 0b0011_0111) << 12) | 0x700000) | (1 << 8);
                                }
                            }
                            final int bt = lineCodes[col];
                            if (bt < 128) {
                                // Codes under 128 also get bit 19, and codes of 128 and above get
                                // bits 18 and 19 plus mask whatever highOffset holds.
                                drawRow[offset + col] = (baseAttr | bt | (1 << 19));
                            } else {
                                // mask is added even when bit 8 is set in the word.
                                drawRow[offset + col] = (baseAttr | bt | (3 << 18)) + mask;
                            }
                        }
                    } else { // colorFlags != 0
                        // With colorFlags set, highOffset follows attribute bit 7, and bits 18 and
                        // 19 are not added.
                        for (int col = 0; col < 80; ++col) {
                            if (lineFlags[col]) {
                                final int flag = lineAttrs[i++];
                                if ((flag & 0b1000_0000) == 0) {
                                    baseAttr = (((flag & 0b0011_0111) << 12) | 0x700000) | attr;
                                    highOffset = mask;
                                } else {
                                    baseAttr = (((flag & 0b0011_0111) << 12) | 0x700000) | (1 << 8);
                                    highOffset = 0;
                                }

                            }
                            final int bt = lineCodes[col];
                            if (bt < 128) {
                                // Codes under 128 get no extra bits in this variant.
                                drawRow[offset + col] = (baseAttr | bt);
                            } else {
                                drawRow[offset + col] = (baseAttr | bt) + highOffset;
                            }
                        }
                    }
                }
                // Keeps bits 8, 12-14 and 20-22 as the state the next row starts from, both in
                // lastAttrWord and in the slot a repeated row will read.
                savedAttrWords[this.bufferIndex] = lastAttrWord = baseAttr & 0x707100;
            }

            // Bit 15 marks the cursor cell, and the painters test it together with altRow and
            // attrPattern.
            if (lineNo == cursorLine) {
                drawRow[offset + cursorColumn] |= 0x8000;
            }

            // Row controls act after the row is built, on the rows that follow it.
            if (lineFlags[127]) {
                // The control's attribute is the last byte read for this row.
                final int flag = lineAttrs[attrCount - 1];
                // rc is the number of rows left after this one. Example: displayRows 25 and lineNo
                // 10 give 14.
                final int rc = displayRows - lineNo - 1;

                // Bit 0 makes the remaining rows repeat this row's data.
                if ((flag & 1) == 1) {
                    repeatCount = rc;
                }
                if ((flag & 2) == 2) {
                    // Bit 1 blanks the remaining rows. On the last row, where rc is 0, it blanks a
                    // whole displayRows' worth instead.
                    blankRows = (rc == 0) ? displayRows : rc;
                }
            }
        } else { // attrCount == 0
            // Without attribute pairs every cell uses the window start, and codes of 128 and above
            // always get mask.
            int addr = wrapAddress(rowAddress);

            for (int col = 0; col < 80; ++col) {
                lineCodes[col] = videoMemory[addr | memoryMask];
                addr = wrapAddress(addr + 1);
            }

            rowAddress = addr;

            int baseAttr = 0x700000 | attr;
            for (int col = 0; col < 80; ++col) {
                if (lineCodes[col] < 128) {
                    drawRow[offset + col] = (baseAttr | lineCodes[col]);
                } else {
                    // mask is added after ORing, so it can carry into higher bits of the cell.
                    drawRow[offset + col] = (baseAttr | lineCodes[col]) + mask;
                }
            }

            // The cursor mark still applies in the plain path.
            if (lineNo == cursorLine) {
                drawRow[offset + cursorColumn] |= 0x8000;
            }
        }
    }

    /**
     * Double-width form of buildLineA. Codes are read from even columns only, and each fills two
     * cells: the first with bit 10 set, the second 1024 higher. Attribute changes at odd columns
     * take effect from the next pair. The cursor shows only on an even column and marks both
     * halves.
     */
    void buildLineB(int lineNo, int offset) {
        if (blankAlternate && (lineNo & 1) == 1) {
            for (int col = 0; col < 80; ++col) {
                drawRow[offset + col] = 0x1000;
            }
            return;
        }

        // Same alternating buffers and bufferIndex flip as in buildLineA.
        lineCodes = this.charCodeBuffers[this.bufferIndex];
        lineAttrs = this.attrByteBuffers[this.bufferIndex];
        lineFlags = this.attrFlagBuffers[this.bufferIndex];
        this.bufferIndex ^= 1;

        int attr = fetcher.getWindowStart();
        int mask = fetcher.getWindowEnd();

        // The repeat, blank and attribute-pair logic below matches buildLineA.
        if (attrCount > 0) {
            if (repeatCount > 0) {
                --repeatCount;
                lastAttrWord = this.savedAttrWords[this.bufferIndex];
            } else {
                int addr = wrapAddress(rowAddress);

                for (int col = 0; col < 80; ++col) {
                    lineFlags[col] = false;
                    lineCodes[col] = videoMemory[addr | memoryMask];
                    addr = wrapAddress(addr + 1);
                }

                int lastCol = 0;
                for (int i = 0; i < attrCount; ++i) {
                    lastCol = videoMemory[addr | memoryMask] & 0b01111111;
                    lineFlags[lastCol] = true;
                    addr = wrapAddress(addr + 1);
                    lineAttrs[i] = videoMemory[addr | memoryMask];
                    addr = wrapAddress(addr + 1);
                }

                lineFlags[127] = (lastCol & 0b01110000) == 0b01100000;
                rowAddress = addr;
            }

            if (blankRows > 0) {
                --blankRows;
                int color;
                if (graphicsMode == 2) {
                    color = (1 << 12);
                } else if (colorFlags == 0) {
                    color = 0x781000;
                } else { // colorFlags != 0
                    color = 0x701000;
                }
                for (int col = 0; col < 80; ++col) {
                    drawRow[offset + col] = color;
                }
            } else {
                int baseAttr;
                int highOffset;
                if ((lastAttrWord & (1 << 8)) == 0) {
                    baseAttr = lastAttrWord | attr;
                    highOffset = mask;
                } else {
                    baseAttr = lastAttrWord;
                    highOffset = 0;
                }

                int i = 0;
                if (graphicsMode == 2) {
                    if (colorFlags == 0) {
                        // Each step writes a pair of cells for one code, so codes at odd columns
                        // are ignored.
                        for (int col = 0; col < 80; col += 2) {
                            if (lineFlags[col]) {
                                final int flag = lineAttrs[i++];
                                if ((flag & 8) == 0) {
                                    baseAttr = (baseAttr & 0x700380) |
                                            ((flag & 0b0011_0111) << 12);
                                } else {
                                    if ((flag & 0b0001_0000) == 0) {
                                        baseAttr = (baseAttr & 0x37000) |
                                                ((flag & 0b1110_0000) << 15) | attr;
                                        highOffset = mask;
                                    } else {
                                        baseAttr = (baseAttr & 0x37000) |
                                                ((flag & 0b1110_0000) << 15) | (1 << 8);
                                        highOffset = 0;
                                    }
                                }
                            }
                            final int cc = lineCodes[col];
                            if (cc < 128) {
                                final int cell = (baseAttr | cc | (1 << 10));
                                drawRow[offset + col] = cell;
                                // Adding 1024 to a word with bit 10 set clears bit 10 and carries
                                // into bit 11, marking this cell as the right half.
                                drawRow[offset + col + 1] = cell + 1024;
                            } else {
                                final int cell = (baseAttr | cc | (1 << 10)) + highOffset;
                                drawRow[offset + col] = cell;
                                drawRow[offset + col + 1] = cell + 1024;
                            }
                            // Odd-column attributes are applied after the pair is written, so they
                            // first affect the next pair.
                            if (lineFlags[col + 1]) {
                                final int flag = lineAttrs[i++];
                                if ((flag & 8) == 0) {
                                    baseAttr = (baseAttr & 0x700380) |
                                            ((flag & 0b0011_0111) << 12);
                                } else {
                                    if ((flag & 0b0001_0000) == 0) {
                                        baseAttr = (baseAttr & 0x37000) |
                                                ((flag & 0b1110_0000) << 15) | attr;
                                        highOffset = mask;
                                    } else {
                                        baseAttr = (baseAttr & 0x37000) |
                                                ((flag & 0b1110_0000) << 15) | (1 << 8);
                                        highOffset = 0;
                                    }
                                }
                            }
                        }
                    } else { // colorFlags != 0
                        for (int col = 0; col < 80; col += 2) {
                            if (lineFlags[col]) {
                                final int flag = lineAttrs[i++];
                                if ((flag & 8) == 0) {
                                    if ((flag & 0b1000_0000) == 0) {
                                        baseAttr = (baseAttr & 0x700280) |
                                                ((flag & 0b0011_0111) << 12);
                                        highOffset = mask;
                                    } else {
                                        baseAttr = (baseAttr & 0x700280) |
                                                ((flag & 0b0011_0111) << 12) | (1 << 8);
                                        highOffset = 0;
                                    }
                                } else {
                                    baseAttr = (baseAttr & 0x37000) |
                                            ((flag & 0b1110_0000) << 15) | attr;
                                    highOffset = mask;
                                }
                            }
                            final int cc = lineCodes[col];
                            if (cc < 128) {
                                final int cell = (baseAttr | cc | 0x700000 | (1 << 10));
                                drawRow[offset + col] = cell;
                                drawRow[offset + col + 1] = cell + 1024;
                            } else {
                                final int cell = (baseAttr | cc | 0x700000 | (1 << 10)) + highOffset;
                                drawRow[offset + col] = cell;
                                drawRow[offset + col + 1] = cell + 1024;
                            }
                            if (lineFlags[col + 1]) {
                                final int flag = lineAttrs[i++];
                                if ((flag & 8) == 0) {
                                    if ((flag & 0b1000_0000) == 0) {
                                        baseAttr = (baseAttr & 0x700280) |
                                                ((flag & 0b0011_0111) << 12);
                                        highOffset = mask;
                                    } else {
                                        baseAttr = (baseAttr & 0x700280) |
                                                ((flag & 0b0011_0111) << 12) | (1 << 8);
                                        highOffset = 0;
                                    }
                                } else {
                                    baseAttr = (baseAttr & 0x37000) |
                                            ((flag & 0b1110_0000) << 15) | attr;
                                    highOffset = mask;
                                }
                            }
                        }
                    }
                } else {
                    if (colorFlags == 0) {
                        for (int col = 0; col < 80; col += 2) {
                            if (lineFlags[col]) {
                                final int flag = lineAttrs[i++];
                                if ((flag & 0b1000_0000) == 0) {
                                    baseAttr = (((flag & 0b0011_0111) << 12) | 0x700000) | attr;
                                } else {
                                    baseAttr = (((flag & 0b0011_0111) << 12) | 0x700000) | (1 << 8);
                                }
                            }
                            final int bt = lineCodes[col];
                            if (bt < 128) {
                                final int cell = (baseAttr | bt | (1 << 19) | (1 << 10));
                                drawRow[offset + col] = cell;
                                drawRow[offset + col + 1] = cell + 1024;
                            } else {
                                final int cell = (baseAttr | bt | (3 << 18) | (1 << 10)) + mask;
                                drawRow[offset + col] = cell;
                                drawRow[offset + col + 1] = cell + 1024;
                            }
                            if (lineFlags[col + 1]) {
                                final int flag = lineAttrs[i++];
                                if ((flag & 0b1000_0000) == 0) {
                                    baseAttr = (((flag & 0b0011_0111) << 12) | 0x700000) | attr;
                                } else {
                                    baseAttr = (((flag & 0b0011_0111) << 12) | 0x700000) | (1 << 8);
                                }
                            }
                        }
                    } else { // colorFlags != 0
                        for (int col = 0; col < 80; col += 2) {
                            if (lineFlags[col]) {
                                final int flag = lineAttrs[i++];
                                if ((flag & 0b1000_0000) == 0) {
                                    baseAttr = (((flag & 0b0011_0111) << 12) | 0x700000) | attr;
                                    highOffset = mask;
                                } else {
                                    baseAttr = (((flag & 0b0011_0111) << 12) | 0x700000) | (1 << 8);
                                    highOffset = 0;
                                }

                            }
                            final int bt = lineCodes[col];
                            if (bt < 128) {
                                final int cell = (baseAttr | bt | (1 << 10));
                                drawRow[offset + col] = cell;
                                drawRow[offset + col + 1] = cell + 1024;
                            } else {
                                final int cell = (baseAttr | bt | (1 << 10)) + highOffset;
                                drawRow[offset + col] = cell;
                                drawRow[offset + col + 1] = cell + 1024;
                            }
                            if (lineFlags[col + 1]) {
                                final int flag = lineAttrs[i++];
                                if ((flag & 0b1000_0000) == 0) {
                                    baseAttr = (((flag & 0b0011_0111) << 12) | 0x700000) | attr;
                                    highOffset = mask;
                                } else {
                                    baseAttr = (((flag & 0b0011_0111) << 12) | 0x700000) | (1 << 8);
                                    highOffset = 0;
                                }
                            }
                        }
                    }
                }
                savedAttrWords[this.bufferIndex] = lastAttrWord = baseAttr & 0x707100;
            }

            // An odd cursorColumn shows no cursor, since only even columns start a pair.
            if (lineNo == cursorLine && (cursorColumn & 1) == 0) {
                drawRow[offset + cursorColumn] |= 0x8000;
                drawRow[offset + cursorColumn + 1] |= 0x8000;
            }

            // Row controls behave exactly as in buildLineA.
            if (lineFlags[127]) {
                final int flag = lineAttrs[attrCount - 1];
                final int rc = displayRows - lineNo - 1;

                if ((flag & 1) == 1) {
                    repeatCount = rc;
                }
                if ((flag & 2) == 2) {
                    blankRows = (rc == 0) ? displayRows : rc;
                }
            }
        } else { // attrCount == 0
            int addr = wrapAddress(rowAddress);

            for (int col = 0; col < 80; ++col) {
                lineCodes[col] = videoMemory[addr | memoryMask];
                addr = wrapAddress(addr + 1);
            }

            rowAddress = addr;

            int baseAttr = 0x700000 | attr;
            // The plain path also writes pairs from even columns only.
            for (int col = 0; col < 80; col += 2) {
                if (lineCodes[col] < 128) {
                    final int cell = (baseAttr | lineCodes[col] | (1 << 10));
                    drawRow[offset + col] = cell;
                    drawRow[offset + col + 1] = cell + 1024;
                } else {
                    final int cell = (baseAttr | lineCodes[col] | (1 << 10)) + mask;
                    drawRow[offset + col] = cell;
                    drawRow[offset + col + 1] = cell + 1024;
                }
            }

            if (lineNo == cursorLine && (cursorColumn & 1) == 0) {
                drawRow[offset + cursorColumn] |= 0x8000;
                drawRow[offset + cursorColumn + 1] |= 0x8000;
            }
        }
    }

    /**
     * The passed value is ignored; the colour tables are rebuilt from the current palette.
     */
    @Override
    final void resetPalette(int value) {
        initTables();
    }

    /**
     * Rebuilds both layer colour sets from palette, invalidates rowCache, and reapplies the
     * current mode's colours. reset calls it after resetState, and resetPalette calls it after
     * palette changes.
     */
    void initTables() {
        // Set 0 takes the even palette entries 0, 2 and 4.
        this.layerTable[0][0] = palette[0];
        this.layerTable[0][1] = palette[2];
        this.layerTable[0][2] = palette[4];
        // Set 1 takes the odd palette entries 1, 3 and 5.
        this.layerTable[1][0] = palette[1];
        this.layerTable[1][1] = palette[3];
        this.layerTable[1][2] = palette[5];
        // Only the first 201 cache rows are invalidated.
        for (int i = 0; i <= 200; i++) {
            rowCache[i][4] = -1;
        }
        // Fills slot 3 with bgColor and refreshes blankColor and attrBase for the current mode.
        updateLayer();
    }


}
