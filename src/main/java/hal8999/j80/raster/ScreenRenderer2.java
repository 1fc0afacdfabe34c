/*
 * Draws a 640-by-400 frame into pixelBuffer that combines rows of 80 text cells with bitmap
 * graphics read from patternTable; the plane drawers here write each source line to two output
 * lines. Register writes (writeLcdControl, writeWindowControl, setPaletteEntry, onHsync) set
 * layerMode, the plane masks and palette2, and updateLayer packs those settings into attrBase and
 * blankColor. buildLineA and buildLineB turn video memory into one row of cell words in drawRow,
 * holding the code, style bits from bit 12, the cursor in bit 15 and the colour from bit 20.
 * renderLine compares a state key built from stateWord and attrBase with dirtyFlags: a match
 * redraws only cells that changed, or that consumeCyclesLine marked with bit 23, a mismatch
 * repaints everything, and the key is then stored for the next call. Layer modes 4 and 5 draw
 * three-plane colour through palette2, modes 6 and 7 a one-colour plane, and modes 5 and 7 use
 * 16-pixel cells that pair two text columns.
 */
package hal8999.j80.raster;

import emu.j80.MachineConfig;
import app.setup.Config;
import app.setup.ShiftRegister;

public final class ScreenRenderer2 extends ScanlineRenderer2 {
    /**
     * Last value accepted by writeLcdControl, already masked to bits 2, 3, 4 and 7 (0x9c).
     * updateLayer reads bits 2 and 3 from it in layer modes 4 and 5, so it must be stored before
     * updateLayer runs.
     */
    private int lcdControl;
    /**
     * Low seven bits of the last writeWindowControl value. updateLayer keeps 2, 3, 4 or 7 of them
     * depending on layerMode, derives the plane masks from them and packs them into attrBase from
     * bit 20.
     */
    private int controlBits;
    /**
     * Set by updateLayer when every plane-disable bit that the current layer mode checks is on.
     * While true, renderLine skips the cell and plane drawers and takes the renderDirtyLine,
     * renderFullLine or fillBorderLine path.
     */
    private boolean invertedLine;
    /**
     * True when bit 0 of the window control value is clear. While baseFlags is nonzero and this is
     * false, buildLineA and buildLineB put code 0 in every cell, drop the attribute style bits and
     * never show the cursor.
     */
    private boolean enableFlag;
    /**
     * Per-byte plane enable for the 0 half of patternTable.
     */
    private int colorMask;
    /**
     * Mode 5 only: mask for the priority word, the one that wins on any pixel where it has a plane
     * bit set (v0 in the masked drawers). It equals maskHigh when lcdControl bit 2 is set and
     * colorMask otherwise.
     */
    private int maskLow;
    /**
     * Enable mask for the upper half of patternTable, read at index + 8192. In mode 5 it is all of
     * 0xffffff or 0 from control bit 2; in mode 7 each byte has its own bit, 0x40 for byte 2, 0x20
     * for byte 1 and 0x10 for byte 0.
     */
    private int maskHigh;
    /**
     * Mode 5 only: mask for the word that shows through where the maskLow word has no plane bit
     * set; always the other one of maskHigh and colorMask.
     */
    private int maskMid;
    /**
     * Mode 5 source layout: plane drawing starts at patternTable[rangeStart] and reads the
     * priority word rangeEnd - rangeStart further on. With lcdControl bit 2 set that gives start 0
     * and offset +0x2000, otherwise start 0x2000 and offset -0x2000.
     */
    private int rangeEnd;
    /**
     * Either 0 or 0x2000; paired with rangeEnd so the two always name opposite halves of
     * patternTable.
     */
    private int rangeStart;
    /**
     * True when lcdControl bit 3 is clear. In modes 4 and 5 it decides the drawing order: with it
     * set the planes fill each cell first and the glyph follows; with it clear the glyph is drawn
     * first and only nonzero plane pixels are written over it.
     */
    private boolean directDraw;
    /**
     * 11264 when bit 8 of the last config mode or onHsync value was clear, else 0.
     * updateScrollRegion copies it into frameCycles only while baseFlags is 0.
     */
    private int baseOffset;
    /**
     * For each of the eight graphics colour indices, the register number (0 to 7) it maps to.
     * setPaletteEntry stores value & 7 here and reset restores the identity mapping 0 to 7.
     */
    private int[] paletteSelect;
    /**
     * Colours for three-bit plane indices, filled from registers through paletteSelect.
     * drawPlanesMode4, drawPlanesMode5 and the incremental plane updates overwrite entry 0 for one
     * drawing call and put the saved value back afterwards.
     */
    private int[] palette2;

    /**
     * updateBaseOffset runs before reset because reset calls updateScrollRegion, which reads
     * baseOffset. Both eight-entry arrays are allocated before reset, which fills paletteSelect
     * and, through initTables, palette2. After the assignment palette refers to the same array as
     * registers, so a value read through either name is the same.
     */
    public ScreenRenderer2(MachineConfig config, ShiftRegister shiftRegister, int[] videoMemory, int[] regs,
                           SimpleCrtc display, Config darkModeConfig) {
        super(config, shiftRegister, videoMemory, regs, display, darkModeConfig);
        updateBaseOffset(config.mode);
        paletteSelect = new int[8];
        palette2 = new int[8];
        palette = registers;
        saveScreen(0, config.crtFiles[0]);
        reset(0);
    }

    /**
     * The cause argument does not affect what is reset. Order matters: baseFlags is zeroed before
     * updateScrollRegion so frameCycles takes baseOffset, and paletteSelect is set to the identity
     * before initTables copies registers through it into palette2.
     */
    public final void reset(int cause) {
        resetState();
        baseFlags = 0;
        invertedLine = false;
        enableFlag = true;
        lastControl = 0;
        screenMode = 0;
        lcdControl = 0;
        controlBits = 0;
        for (int i = 0; i < 8; i++) {
            paletteSelect[i] = i;
        }
        // With baseFlags now 0, frameCycles becomes baseOffset and lineCycles3 is derived from it.
        updateScrollRegion();
        initTables();
        updateBonus();
        markDirty(0x80000000);
    }

    /**
     * Only bits 2, 3, 4 and 7 of value matter. A write that changes none of them returns at once.
     * Any change goes to fetcher.applyMode first; if only bit 4 differs, nothing else in this
     * class depends on it, so just the cached copy is updated. Otherwise bit 7 switches layer
     * families and the tables are rebuilt.
     */
    public final void writeLcdControl(int value) {
        int control;
        if ((control = value & 0x9c) == lcdControl) {
            return;
        }
        // applyMode sees every accepted change, including a change of bit 4 alone, which returns
        // just below.
        fetcher.applyMode(control);
        if ((lcdControl & 0x8c) == (control & 0x8c)) {
            lcdControl = control;
            return;
        }
        lcdControl = control;
        // baseFlags becomes 4 when bit 7 is set and 0 when it is clear. OR-ing it with the low two
        // bits of layerMode keeps the sub-mode and switches between modes 0 to 3 and 4 to 7.
        // Example: control 0x88 with layerMode 1 gives baseFlags 4 and layerMode 5; control 0x08
        // then gives back layerMode 1.
        baseFlags = (control & 0x80) >>> 5;
        layerMode = baseFlags | layerMode & 3;
        // updateScrollRegion reads baseFlags, so it has to come after the line above; with
        // baseFlags 4, frameCycles drops to 0.
        updateScrollRegion();
        updateBonus();
        updateLayer();
        // Set after updateLayer, which does not read it; renderLine and the plane drawers read it
        // on their next call.
        directDraw = (control & 8) == 0;
    }

    /**
     * Keeps the low seven bits. An unchanged value returns before anything else, so enableFlag,
     * which depends on bit 0, can only change when those seven bits change. updateLayer then
     * recomputes invertedLine and the plane masks for the current layer mode.
     */
    public final void writeWindowControl(int value) {
        int bits;
        if ((bits = value & 0x7f) == controlBits) {
            return;
        }
        controlBits = bits;
        updateLayer();
        // buildLineA and buildLineB read this together with baseFlags to decide whether character
        // codes and the cursor are shown.
        enableFlag = (value & 1) == 0;
    }

    /**
     * index must be 0 to 7, the size of both arrays. Example: setPaletteEntry(3, 0x0d) stores 5
     * and sets palette2[3] to registers[5]. Writing the mapping already held returns with no
     * redraw. updateLayer is needed because in mode 4 the blank colour comes from
     * paletteSelect[0].
     */
    public final void setPaletteEntry(int index, int value) {
        int entry;
        if ((entry = value & 7) == paletteSelect[index]) {
            return;
        }
        paletteSelect[index] = entry;
        // Only this one entry is refreshed; initTables rebuilds all eight.
        palette2[index] = registers[entry];
        updateLayer();
        markDirty(0x80000000);
    }

    /**
     * Sets windowActive and calls updateBonus only on a real change, so repeated calls do no work.
     */
    public final void enableInvert() {
        if (windowActive) {
            return;
        }
        windowActive = true;
        updateBonus();
    }

    /**
     * Counterpart of enableInvert: clears windowActive and calls updateBonus only when it was set.
     */
    public final void disableInvert() {
        if (!windowActive) {
            return;
        }
        windowActive = false;
        updateBonus();
    }

    // rebuild layer mapping and extract invertedLine/colorMask flags
    final void updateLayer() {
        // Modes 0 to 3: attrBase packs screenMode from bit 17 and layerMode from bit 14,
        // blankColor is register 0 and bgColor is register screenMode. Modes 0 and 1 also choose
        // their layerTable entry and write bgColor into its slot 3; modes 2 and 3 end after the
        // shared assignments.
        if (layerMode < 4) {
            attrBase = screenMode << 17 | layerMode << 14;
            blankColor = registers[0];
            bgColor = registers[screenMode];
            switch (layerMode) {
                case 0:
                    currentLayer = layerTable[0];
                    currentLayer[3] = bgColor;
                    return;
                case 1:
                    currentLayer = layerTable[1];
                    currentLayer[3] = bgColor;
            }
        } else {
            int lcd;
            int ctl;
            int col;
            switch (layerMode) {
                // Mode 4 uses control bits 0 and 1 and lcd bits 2 and 3. Bit 1 set makes the line
                // inverted. col, which becomes blankColor below, is the register mapped to
                // graphics index 0, or register 0 when graphics are off through bgOnly or
                // invertedLine.
                case 4:
                    lcd = lcdControl & 0xc;
                    ctl = controlBits & 3;
                    invertedLine = (ctl & 2) == 2;
                    col = !bgOnly && !invertedLine ? paletteSelect[0] : 0;
                    break;
                // Mode 5 uses control bits 0 to 2. Bit 2 switches off the whole upper half
                // (maskHigh 0) and bit 1 the whole lower half (colorMask 0); with both off the
                // line is inverted. Example: ctl 4 gives maskHigh 0 and colorMask 0xffffff.
                case 5:
                    lcd = lcdControl & 0xc;
                    ctl = controlBits & 7;
                    invertedLine = (ctl & 6) == 6;
                    maskHigh = (ctl & 4) == 0 ? 0xffffff : 0;
                    colorMask = (ctl & 2) == 0 ? 0xffffff : 0;
                    // lcd bit 2 chooses the priority half for the masked drawers. Set: drawing
                    // starts at 0 and the priority word is read 0x2000 further on, in the upper
                    // half under maskHigh. Clear: drawing starts at 0x2000 and the priority word
                    // is read 0x2000 back, in the lower half under colorMask.
                    if ((lcd & 4) == 4) {
                        maskLow = maskHigh;
                        maskMid = colorMask;
                        rangeEnd = 0x2000;
                        rangeStart = 0;
                    } else {
                        maskLow = colorMask;
                        maskMid = maskHigh;
                        rangeEnd = 0;
                        rangeStart = 0x2000;
                    }
                    col = !bgOnly && !invertedLine ? paletteSelect[0] : 0;
                    break;
                // Mode 6 uses control bits 1 to 3, one per byte of the lower-half word: bit 3
                // turns off byte 2, bit 2 byte 1 and bit 1 byte 0. Example: ctl 4 gives colorMask
                // 0xff00ff. With all three on (ctl & 0xe == 14) the line is inverted. col is
                // screenMode.
                case 6:
                    lcd = 0;
                    ctl = controlBits & 0xf;
                    invertedLine = (ctl & 0xe) == 14;
                    colorMask = ((ctl & 8) == 0 ? 0xff0000 : 0) | ((ctl & 4) == 0 ? 0xff00 : 0) | ((ctl & 2) == 0 ? 0xff : 0);
                    col = screenMode;
                    break;
                // Mode 7 adds control bits 4 to 6 for the three bytes of the upper-half word
                // (maskHigh), with bits 1 to 3 still on colorMask. The line is inverted only when
                // all six bits are set, ctl & 0x7e == 126.
                default:
                    lcd = 0;
                    ctl = controlBits & 0x7f;
                    invertedLine = (ctl & 0x7e) == 126;
                    maskHigh = ((ctl & 0x40) == 0 ? 0xff0000 : 0) | ((ctl & 0x20) == 0 ? 0xff00 : 0) | ((ctl & 0x10) == 0 ? 0xff : 0);
                    colorMask = ((ctl & 8) == 0 ? 0xff0000 : 0) | ((ctl & 4) == 0 ? 0xff00 : 0) | ((ctl & 2) == 0 ? 0xff : 0);
                    col = screenMode;
            }
            // stateWord bits 14 to 16 take col, and attrBase packs lcd from bit 25, ctl from bit
            // 20 and layerMode from bit 17. renderLine compares keys built from these with
            // dirtyFlags, so any change here sends its next call down the full-redraw branch.
            stateWord = stateWord & ~0x1c000 | col << 14;
            attrBase = lcd << 25 | ctl << 20 | layerMode << 17;
            // blankColor is the colour the cell and plane drawers use for unset pixels and
            // reversed cells.
            blankColor = registers[col];
        }
    }

    /**
     * Charges one access against dmaBudget in steps of 384. With bgOnly it returns 384 and spends
     * that much, or 0 when less than 384 is left. Otherwise it returns 192 plus the 384 it spends
     * when the budget allows, so 576 or 192. Example: budget 500 returns 576 and leaves 116; the
     * next call returns 192 and leaves 116.
     */
    public final int consumeCycles() {
        if (bgOnly) {
            if (dmaBudget >= 384) {
                dmaBudget -= 384;
                return 384;
            } else {
                return 0;
            }
        }
        if (dmaBudget >= 384) {
            dmaBudget -= 384;
            return 576;
        } else {
            return 192;
        }
    }

    // marks the cell touched by a memory write as dirty, then consumes cycles
    public final int consumeCyclesLine(int addr) {
        // In modes 5 and 7, addr & 0x1fff folds an address in either half of patternTable onto the
        // same cell. The cell is found from 40 words per source line and doubled, because the
        // 16-pixel modes mark only even drawRow entries. Example: idx 45 with halfRowPitch above
        // 45 gives (0 + 5) << 1 = 10.
        switch (layerMode) {
            case 5:
            case 7:
                int idx;
                // Only the first 8000 words of a half map to cells; a write above that marks
                // nothing but is still charged.
                if ((idx = addr & 0x1fff) < 8000) {
                    int pos = idx / halfRowPitch * 40 + idx % 40 << 1;
                    // Bit 23 is the dirty mark. updatePlanesMode4 to updatePlanesMode7 redraw only
                    // the cells that carry it and clear it with & 0x7fffff, and the full plane
                    // repaints clear it too.
                    rowBuffers[bufferSide][pos] |= 0x800000;
                    pixelsDirty = true;
                }
                break;
            default:
                // Other modes have 80 entries per row, so pos = row * 80 + column; writes at 16000
                // or above mark nothing. The mark goes into rowBuffers[bufferSide], the array the
                // planes-only branch of renderLine points drawRow at.
                if (addr < 16000) {
                    int pos = addr / rowPitch * 80 + addr % 80;
                    rowBuffers[bufferSide][pos] |= 0x800000;
                    pixelsDirty = true;
                }
        }
        // Same charging rule as consumeCycles with a larger base: 320 plus the 384 spent when the
        // budget allows, so 704 or 320, and 384 or 0 under bgOnly.
        if (bgOnly) {
            if (dmaBudget >= 384) {
                dmaBudget -= 384;
                return 384;
            } else {
                return 0;
            }
        }
        if (dmaBudget >= 384) {
            dmaBudget -= 384;
            return 704;
        } else {
            return 320;
        }
    }

    // redraws from the cell rows (lineOffset >= 0) or from the graphics planes only
    final void renderLine() {
        // With cell rows and graphics on, the key is stateWord | attrBase. If it equals dirtyFlags
        // from the previous call only changed cells are redrawn, else the whole screen is rebuilt.
        // With graphics off (bgOnly or invertedLine) the inherited renderDirtyLine or
        // renderFullLine does the work under a key of stateWord alone.
        if (lineOffset >= 0) {
            int state;
            if (!bgOnly && !invertedLine) {
                // A matching key means no layer mode, control bit, palette mapping or blank colour
                // has changed since the last call, so comparing each cell with previousRow is
                // enough.
                if ((state = stateWord | attrBase) == dirtyFlags) {
                    loadPreviousRow();
                    // fullRedraw is handed to setViewport. A pending output turns this incremental
                    // pass into a full one.
                    fullRedraw = fullRedraw || outputPending;
                    // Modes 0 to 3 go to the inherited sprite-layer drawers; modes 4 to 7 walk the
                    // cells here.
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
                        case 4:
                            {
                                if (directDraw) {
                                    // invertBit is the value of cell bit 14 that selects the
                                    // reversed drawing: 16384 normally, 0 when invertVideo flips
                                    // the sense. A cell with the cursor bit while cursorOn is true
                                    // flips it once more through the XOR below.
                                    int invertBit = invertVideo ? 0 : 16384;
                                    boolean blink = lineInvert[framePhase];
                                    boolean cursorOn = attrPattern[framePhase];
                                    // The 8 and cellPitch passed here match the cell width and
                                    // height used in the markDirty calls below; fullRedraw already
                                    // includes outputPending.
                                    output.setViewport(8, cellPitch, fullRedraw);
                                    int dstRow = 0;
                                    // dstStride is one text row of output, cellPitch lines of 640
                                    // pixels. srcStride is the same height in plane bytes,
                                    // cellPitch / 2 source lines of 80 bytes. Example: cellPitch
                                    // 16 gives 10240 and 640.
                                    int dstStride = cellPitch * 640;
                                    int srcRow = 0;
                                    int srcStride = cellPitch * 40;
                                    int cellIndex = 0;
                                    int row = 0;
                                    int y = 0;
                                    while (row < rowsToDraw) {
                                        // Bit 19 of a row's first cell chooses the palette glyph
                                        // variants for the whole row. buildLineA and buildLineB
                                        // add it to every cell in their graphicsMode-not-2,
                                        // colorFlags-0 path, including the 0x781000 blank-row
                                        // word, and the other paths leave it out.
                                        if ((drawRow[cellIndex] & 0x80000) == 0) {
                                            for (int col = 0; col < 80; col++) {
                                                int cell;
                                                int cursor = ((cell = drawRow[cellIndex]) & 0x8000) == 32768 ? 1 : 0;
                                                // A cell is redrawn when its word differs from the
                                                // previous call's, when invertRow is set and the
                                                // cell has bit 13, or when it holds the cursor (bit
                                                // 15) and altRow is set. Other cells keep their
                                                // pixels and are not reported.
                                                if (cell != previousRow[cellIndex] || invertRow && (cell & 0x2000) == 8192
                                                        || cursor != 0 && altRow) {
                                                    int x = col << 3;
                                                    // With directDraw the three planes fill the cell
                                                    // first, every pixel written including index 0, and
                                                    // the glyph call comes after them, taking
                                                    // palette[cell >>> 20] as its colour.
                                                    drawCell3Plane(dstRow + x, dstStride, srcRow + col);
                                                    if ((((cell & 0x4000) == invertBit ? 1 : 0) ^ (cursor != 0 && cursorOn ? 1 : 0)) != 0) {
                                                        underlayGlyphRow(dstRow + x, dstStride, cell, palette[cell >>> 20], blink);
                                                    } else {
                                                        overlayGlyphRow(dstRow + x, dstStride, cell, palette[cell >>> 20], blink);
                                                    }
                                                    // Each redrawn cell reports its left x and top y;
                                                    // flushDirty runs once after all rows are done.
                                                    output.markDirty(x, y);
                                                }
                                                cellIndex++;
                                            }
                                        } else {
                                            for (int col = 0; col < 80; col++) {
                                                int cell;
                                                int cursor = ((cell = drawRow[cellIndex]) & 0x8000) == 32768 ? 1 : 0;
                                                if (cell != previousRow[cellIndex] || invertRow && (cell & 0x2000) == 8192
                                                        || cursor != 0 && altRow) {
                                                    int x = col << 3;
                                                    drawCell3Plane(dstRow + x, dstStride, srcRow + col);
                                                    if ((((cell & 0x4000) == invertBit ? 1 : 0) ^ (cursor != 0 && cursorOn ? 1 : 0)) != 0) {
                                                        underlayGlyphRowPalette(dstRow + x, dstStride, cell, blink);
                                                    } else {
                                                        overlayGlyphRowPalette(dstRow + x, dstStride, cell, blink);
                                                    }
                                                    output.markDirty(x, y);
                                                }
                                                cellIndex++;
                                            }
                                        }
                                        // One text row moves the destination by cellPitch output
                                        // lines and the plane source by cellPitch / 2 source
                                        // lines; cellIndex has already moved 80 entries in the
                                        // column loop.
                                        dstRow += dstStride;
                                        srcRow += srcStride;
                                        row++;
                                        y += cellPitch;
                                    }
                                    output.flushDirty(backgroundColor);
                                    break;
                                }
                                // Without directDraw the glyph is drawn first with the cell colour
                                // and blankColor, then overlayCell3Plane writes only plane pixels
                                // whose three-bit index is nonzero, so index 0 leaves the glyph
                                // visible.
                                int invertBit = invertVideo ? 0 : 16384;
                                boolean blink = lineInvert[framePhase];
                                boolean cursorOn = attrPattern[framePhase];
                                output.setViewport(8, cellPitch, fullRedraw);
                                int dstRow = 0;
                                int dstStride = cellPitch * 640;
                                int srcRow = 0;
                                int srcStride = cellPitch * 40;
                                int cellIndex = 0;
                                int row = 0;
                                int y = 0;
                                while (row < rowsToDraw) {
                                    if ((drawRow[cellIndex] & 0x80000) == 0) {
                                        for (int col = 0; col < 80; col++) {
                                            int cell;
                                            int cursor = ((cell = drawRow[cellIndex]) & 0x8000) == 32768 ? 1 : 0;
                                            if (cell != previousRow[cellIndex] || invertRow && (cell & 0x2000) == 8192
                                                    || cursor != 0 && altRow) {
                                                int x = col << 3;
                                                if ((((cell & 0x4000) == invertBit ? 1 : 0) ^ (cursor != 0 && cursorOn ? 1 : 0)) != 0) {
                                                    drawGlyphRow(dstRow + x, dstStride, cell, palette[cell >>> 20], blankColor, blink);
                                                } else {
                                                    drawGlyphRow(dstRow + x, dstStride, cell, blankColor, palette[cell >>> 20], blink);
                                                }
                                                // Runs after the glyph so nonzero plane pixels end
                                                // up on top.
                                                overlayCell3Plane(dstRow + x, dstStride, srcRow + col);
                                                output.markDirty(x, y);
                                            }
                                            cellIndex++;
                                        }
                                    } else {
                                        for (int col = 0; col < 80; col++) {
                                            int cell;
                                            int cursor = ((cell = drawRow[cellIndex]) & 0x8000) == 32768 ? 1 : 0;
                                            if (cell != previousRow[cellIndex] || invertRow && (cell & 0x2000) == 8192
                                                    || cursor != 0 && altRow) {
                                                int x = col << 3;
                                                if ((((cell & 0x4000) == invertBit ? 1 : 0) ^ (cursor != 0 && cursorOn ? 1 : 0)) != 0) {
                                                    drawGlyphRowInverse(dstRow + x, dstStride, cell, blankColor, blink);
                                                } else {
                                                    drawGlyphRowPlain(dstRow + x, dstStride, cell, blankColor, blink);
                                                }
                                                overlayCell3Plane(dstRow + x, dstStride, srcRow + col);
                                                output.markDirty(x, y);
                                            }
                                            cellIndex++;
                                        }
                                    }
                                    dstRow += dstStride;
                                    srcRow += srcStride;
                                    row++;
                                    y += cellPitch;
                                }
                                output.flushDirty(backgroundColor);
                                break;
                            }
                        case 5:
                            {
                                // Same scheme as mode 4 with 16-pixel cells: each step takes a
                                // pair of text cells A and B that share one plane word, so a
                                // change in either redraws both, and markDirty gets the pair's
                                // left x.
                                if (directDraw) {
                                    int invertBit = invertVideo ? 0 : 16384;
                                    boolean blink = lineInvert[framePhase];
                                    boolean cursorOn = attrPattern[framePhase];
                                    output.setViewport(16, cellPitch, fullRedraw);
                                    int dstRow = 0;
                                    int dstStride = cellPitch * 640;
                                    int srcRow = rangeStart;
                                    // The 16-pixel modes use 40 plane words per source line, so
                                    // one text row is cellPitch / 2 × 40 = cellPitch × 20 words.
                                    int srcStride = cellPitch * 20;
                                    // planeOffset is rangeEnd - rangeStart, either +0x2000 or
                                    // -0x2000, so the masked drawers find the priority word in the
                                    // other half of patternTable.
                                    int planeOffset = rangeEnd - rangeStart;
                                    int cellIndex = 0;
                                    int nextIndex = 1;
                                    int row = 0;
                                    int y = 0;
                                    while (row < rowsToDraw) {
                                        if ((drawRow[cellIndex] & 0x80000) == 0) {
                                            for (int col = 0; col < 80; col += 2) {
                                                int cellA = drawRow[cellIndex];
                                                int cellB = drawRow[nextIndex];
                                                int cursorA = (cellA & 0x8000) == 32768 ? 1 : 0;
                                                int cursorB = (cellB & 0x8000) == 32768 ? 1 : 0;
                                                if (cellA != previousRow[cellIndex] || cellB != previousRow[nextIndex]
                                                        || invertRow && ((cellA | cellB) & 0x2000) == 8192
                                                        || (cursorA != 0 || cursorB != 0) && altRow) {
                                                    int x = col << 3;
                                                    // One plane word per pair of cells, so the word
                                                    // index is col / 2. Example: col 6 reads word 3 of
                                                    // the current source line.
                                                    drawCellMasked(dstRow + x, dstStride, srcRow + (col >>> 1), planeOffset);
                                                    if ((((cellA & 0x4000) == invertBit ? 1 : 0) ^ (cursorA != 0 && cursorOn ? 1 : 0)) != 0) {
                                                        underlayGlyphRow(dstRow + x, dstStride, cellA, palette[cellA >>> 20], blink);
                                                    } else {
                                                        overlayGlyphRow(dstRow + x, dstStride, cellA, palette[cellA >>> 20], blink);
                                                    }
                                                    if ((((cellB & 0x4000) == invertBit ? 1 : 0) ^ (cursorB != 0 && cursorOn ? 1 : 0)) != 0) {
                                                        underlayGlyphRow(dstRow + x + 8, dstStride, cellB, palette[cellB >>> 20], blink);
                                                    } else {
                                                        overlayGlyphRow(dstRow + x + 8, dstStride, cellB, palette[cellB >>> 20], blink);
                                                    }
                                                    output.markDirty(x, y);
                                                }
                                                cellIndex += 2;
                                                nextIndex += 2;
                                            }
                                        } else {
                                            for (int col = 0; col < 80; col += 2) {
                                                int cellA = drawRow[cellIndex];
                                                int cellB = drawRow[nextIndex];
                                                int cursorA = (cellA & 0x8000) == 32768 ? 1 : 0;
                                                int cursorB = (cellB & 0x8000) == 32768 ? 1 : 0;
                                                if (cellA != previousRow[cellIndex] || cellB != previousRow[nextIndex]
                                                        || invertRow && ((cellA | cellB) & 0x2000) == 8192
                                                        || (cursorA != 0 || cursorB != 0) && altRow) {
                                                    int x = col << 3;
                                                    drawCellMasked(dstRow + x, dstStride, srcRow + (col >>> 1), planeOffset);
                                                    if ((((cellA & 0x4000) == invertBit ? 1 : 0) ^ (cursorA != 0 && cursorOn ? 1 : 0)) != 0) {
                                                        underlayGlyphRowPalette(dstRow + x, dstStride, cellA, blink);
                                                    } else {
                                                        overlayGlyphRowPalette(dstRow + x, dstStride, cellA, blink);
                                                    }
                                                    if ((((cellB & 0x4000) == invertBit ? 1 : 0) ^ (cursorB != 0 && cursorOn ? 1 : 0)) != 0) {
                                                        underlayGlyphRowPalette(dstRow + x + 8, dstStride, cellB, blink);
                                                    } else {
                                                        overlayGlyphRowPalette(dstRow + x + 8, dstStride, cellB, blink);
                                                    }
                                                    output.markDirty(x, y);
                                                }
                                                cellIndex += 2;
                                                nextIndex += 2;
                                            }
                                        }
                                        dstRow += dstStride;
                                        srcRow += srcStride;
                                        row++;
                                        y += cellPitch;
                                    }
                                    output.flushDirty(backgroundColor);
                                    break;
                                }
                                // Without directDraw both glyphs of the pair are drawn first with
                                // blankColor, then overlayCellMasked writes only the nonzero plane
                                // indices across the 16 pixels.
                                int invertBit = invertVideo ? 0 : 16384;
                                boolean blink = lineInvert[framePhase];
                                boolean cursorOn = attrPattern[framePhase];
                                output.setViewport(16, cellPitch, fullRedraw);
                                int dstRow = 0;
                                int dstStride = cellPitch * 640;
                                int srcRow = rangeStart;
                                int srcStride = cellPitch * 20;
                                int planeOffset = rangeEnd - rangeStart;
                                int cellIndex = 0;
                                int nextIndex = 1;
                                int row = 0;
                                int y = 0;
                                while (row < rowsToDraw) {
                                    if ((drawRow[cellIndex] & 0x80000) == 0) {
                                        for (int col = 0; col < 80; col += 2) {
                                            int cellA = drawRow[cellIndex];
                                            int cellB = drawRow[nextIndex];
                                            int cursorA = (cellA & 0x8000) == 32768 ? 1 : 0;
                                            int cursorB = (cellB & 0x8000) == 32768 ? 1 : 0;
                                            if (cellA != previousRow[cellIndex] || cellB != previousRow[nextIndex]
                                                    || invertRow && ((cellA | cellB) & 0x2000) == 8192
                                                    || (cursorA != 0 || cursorB != 0) && altRow) {
                                                int x = col << 3;
                                                if ((((cellA & 0x4000) == invertBit ? 1 : 0) ^ (cursorA != 0 && cursorOn ? 1 : 0)) != 0) {
                                                    drawGlyphRow(dstRow + x, dstStride, cellA, palette[cellA >>> 20], blankColor, blink);
                                                } else {
                                                    drawGlyphRow(dstRow + x, dstStride, cellA, blankColor, palette[cellA >>> 20], blink);
                                                }
                                                if ((((cellB & 0x4000) == invertBit ? 1 : 0) ^ (cursorB != 0 && cursorOn ? 1 : 0)) != 0) {
                                                    drawGlyphRow(dstRow + x + 8, dstStride, cellB, palette[cellB >>> 20], blankColor, blink);
                                                } else {
                                                    drawGlyphRow(dstRow + x + 8, dstStride, cellB, blankColor, palette[cellB >>> 20], blink);
                                                }
                                                // One overlay call covers both cells of the pair.
                                                overlayCellMasked(dstRow + x, dstStride, srcRow + (col >>> 1), planeOffset);
                                                output.markDirty(x, y);
                                            }
                                            cellIndex += 2;
                                            nextIndex += 2;
                                        }
                                    } else {
                                        for (int col = 0; col < 80; col += 2) {
                                            int cellA = drawRow[cellIndex];
                                            int cellB = drawRow[nextIndex];
                                            int cursorA = (cellA & 0x8000) == 32768 ? 1 : 0;
                                            int cursorB = (cellB & 0x8000) == 32768 ? 1 : 0;
                                            if (cellA != previousRow[cellIndex] || cellB != previousRow[nextIndex]
                                                    || invertRow && ((cellA | cellB) & 0x2000) == 8192
                                                    || (cursorA != 0 || cursorB != 0) && altRow) {
                                                int x = col << 3;
                                                if ((((cellA & 0x4000) == invertBit ? 1 : 0) ^ (cursorA != 0 && cursorOn ? 1 : 0)) != 0) {
                                                    drawGlyphRowInverse(dstRow + x, dstStride, cellA, blankColor, blink);
                                                } else {
                                                    drawGlyphRowPlain(dstRow + x, dstStride, cellA, blankColor, blink);
                                                }
                                                if ((((cellB & 0x4000) == invertBit ? 1 : 0) ^ (cursorB != 0 && cursorOn ? 1 : 0)) != 0) {
                                                    drawGlyphRowInverse(dstRow + x + 8, dstStride, cellB, blankColor, blink);
                                                } else {
                                                    drawGlyphRowPlain(dstRow + x + 8, dstStride, cellB, blankColor, blink);
                                                }
                                                overlayCellMasked(dstRow + x, dstStride, srcRow + (col >>> 1), planeOffset);
                                                output.markDirty(x, y);
                                            }
                                            cellIndex += 2;
                                            nextIndex += 2;
                                        }
                                    }
                                    dstRow += dstStride;
                                    srcRow += srcStride;
                                    row++;
                                    y += cellPitch;
                                }
                                output.flushDirty(backgroundColor);
                                break;
                            }
                        case 6:
                            {
                                // Mode 6 has no directDraw choice: the glyph is drawn, then
                                // overlayCellMono paints the set plane pixels in blankColor for a
                                // reversed cell or in the cell colour palette[cell >>> 20]
                                // otherwise.
                                int invertBit = invertVideo ? 0 : 16384;
                                boolean blink = lineInvert[framePhase];
                                boolean cursorOn = attrPattern[framePhase];
                                output.setViewport(8, cellPitch, fullRedraw);
                                int dstRow = 0;
                                int dstStride = cellPitch * 640;
                                int srcRow = 0;
                                int srcStride = cellPitch * 40;
                                int cellIndex = 0;
                                int row = 0;
                                int y = 0;
                                while (row < rowsToDraw) {
                                    if ((drawRow[cellIndex] & 0x80000) == 0) {
                                        for (int col = 0; col < 80; col++) {
                                            int cell;
                                            int cursor = ((cell = drawRow[cellIndex]) & 0x8000) == 32768 ? 1 : 0;
                                            if (cell != previousRow[cellIndex] || invertRow && (cell & 0x2000) == 8192
                                                    || cursor != 0 && altRow) {
                                                int x = col << 3;
                                                if ((((cell & 0x4000) == invertBit ? 1 : 0) ^ (cursor != 0 && cursorOn ? 1 : 0)) != 0) {
                                                    drawGlyphRow(dstRow + x, dstStride, cell, palette[cell >>> 20], blankColor, blink);
                                                    // Reversed cell: set plane pixels take blankColor.
                                                    overlayCellMono(dstRow + x, dstStride, srcRow + col, blankColor);
                                                } else {
                                                    int colour = palette[cell >>> 20];
                                                    drawGlyphRow(dstRow + x, dstStride, cell, blankColor, colour, blink);
                                                    overlayCellMono(dstRow + x, dstStride, srcRow + col, colour);
                                                }
                                                output.markDirty(x, y);
                                            }
                                            cellIndex++;
                                        }
                                    } else {
                                        for (int col = 0; col < 80; col++) {
                                            int cell;
                                            int cursor = ((cell = drawRow[cellIndex]) & 0x8000) == 32768 ? 1 : 0;
                                            if (cell != previousRow[cellIndex] || invertRow && (cell & 0x2000) == 8192
                                                    || cursor != 0 && altRow) {
                                                int x = col << 3;
                                                if ((((cell & 0x4000) == invertBit ? 1 : 0) ^ (cursor != 0 && cursorOn ? 1 : 0)) != 0) {
                                                    drawGlyphRowInverse(dstRow + x, dstStride, cell, blankColor, blink);
                                                    overlayCellMono(dstRow + x, dstStride, srcRow + col, blankColor);
                                                } else {
                                                    // On bit-19 rows a non-reversed cell gets
                                                    // overlayCellCycling, whose colour is taken from
                                                    // palette and changes every two source lines instead
                                                    // of following the cell.
                                                    drawGlyphRowPlain(dstRow + x, dstStride, cell, blankColor, blink);
                                                    overlayCellCycling(dstRow + x, dstStride, srcRow + col);
                                                }
                                                output.markDirty(x, y);
                                            }
                                            cellIndex++;
                                        }
                                    }
                                    dstRow += dstStride;
                                    srcRow += srcStride;
                                    row++;
                                    y += cellPitch;
                                }
                                output.flushDirty(backgroundColor);
                                break;
                            }
                        case 7:
                            {
                                // Mode 7 pairs cells like mode 5 and uses overlayCellMono16, which
                                // paints the left 8 pixels in colourA and the right 8 in colourB;
                                // each is blankColor for a reversed cell and the cell colour
                                // otherwise.
                                int invertBit = invertVideo ? 0 : 16384;
                                boolean blink = lineInvert[framePhase];
                                boolean cursorOn = attrPattern[framePhase];
                                output.setViewport(16, cellPitch, fullRedraw);
                                int dstRow = 0;
                                int dstStride = cellPitch * 640;
                                int srcRow = 0;
                                int srcStride = cellPitch * 20;
                                int cellIndex = 0;
                                int nextIndex = 1;
                                int row = 0;
                                int y = 0;
                                while (row < rowsToDraw) {
                                    if ((drawRow[cellIndex] & 0x80000) == 0) {
                                        for (int col = 0; col < 80; col += 2) {
                                            int cellA = drawRow[cellIndex];
                                            int cellB = drawRow[nextIndex];
                                            int cursorA = (cellA & 0x8000) == 32768 ? 1 : 0;
                                            int cursorB = (cellB & 0x8000) == 32768 ? 1 : 0;
                                            if (cellA != previousRow[cellIndex] || cellB != previousRow[nextIndex]
                                                    || invertRow && ((cellA | cellB) & 0x2000) == 8192
                                                    || (cursorA != 0 || cursorB != 0) && altRow) {
                                                int x = col << 3;
                                                int colourA;
                                                if ((((cellA & 0x4000) == invertBit ? 1 : 0) ^ (cursorA != 0 && cursorOn ? 1 : 0)) != 0) {
                                                    colourA = blankColor;
                                                    drawGlyphRow(dstRow + x, dstStride, cellA, palette[cellA >>> 20], colourA, blink);
                                                } else {
                                                    colourA = palette[cellA >>> 20];
                                                    drawGlyphRow(dstRow + x, dstStride, cellA, blankColor, colourA, blink);
                                                }
                                                int colourB;
                                                if ((((cellB & 0x4000) == invertBit ? 1 : 0) ^ (cursorB != 0 && cursorOn ? 1 : 0)) != 0) {
                                                    colourB = blankColor;
                                                    drawGlyphRow(dstRow + x + 8, dstStride, cellB, palette[cellB >>> 20], colourB, blink);
                                                } else {
                                                    colourB = palette[cellB >>> 20];
                                                    drawGlyphRow(dstRow + x + 8, dstStride, cellB, blankColor, colourB, blink);
                                                }
                                                // colourA and colourB were chosen above together
                                                // with the glyph colours, so each half's plane
                                                // pixels match its own cell.
                                                overlayCellMono16(dstRow + x, dstStride, srcRow + (col >>> 1), colourA, colourB);
                                                output.markDirty(x, y);
                                            }
                                            cellIndex += 2;
                                            nextIndex += 2;
                                        }
                                    } else {
                                        for (int col = 0; col < 80; col += 2) {
                                            int cellA = drawRow[cellIndex];
                                            int cellB = drawRow[nextIndex];
                                            int cursorA = (cellA & 0x8000) == 32768 ? 1 : 0;
                                            int cursorB = (cellB & 0x8000) == 32768 ? 1 : 0;
                                            if (cellA != previousRow[cellIndex] || cellB != previousRow[nextIndex]
                                                    || invertRow && ((cellA | cellB) & 0x2000) == 8192
                                                    || (cursorA != 0 || cursorB != 0) && altRow) {
                                                int x = col << 3;
                                                boolean flagA;
                                                // flagA and flagB carry the reversed state into
                                                // overlayCellCycling16, which uses blankColor for a
                                                // reversed half and the cycling colour for the
                                                // other.
                                                if (flagA = (cellA & 0x4000) == invertBit ^ (cursorA != 0 && cursorOn)) {
                                                    drawGlyphRowInverse(dstRow + x, dstStride, cellA, blankColor, blink);
                                                } else {
                                                    drawGlyphRowPlain(dstRow + x, dstStride, cellA, blankColor, blink);
                                                }
                                                boolean flagB;
                                                if (flagB = (cellB & 0x4000) == invertBit ^ (cursorB != 0 && cursorOn)) {
                                                    drawGlyphRowInverse(dstRow + x + 8, dstStride, cellB, blankColor, blink);
                                                } else {
                                                    drawGlyphRowPlain(dstRow + x + 8, dstStride, cellB, blankColor, blink);
                                                }
                                                overlayCellCycling16(dstRow + x, dstStride, srcRow + (col >>> 1), blankColor, flagA, flagB);
                                                output.markDirty(x, y);
                                            }
                                            cellIndex += 2;
                                            nextIndex += 2;
                                        }
                                    }
                                    dstRow += dstStride;
                                    srcRow += srcStride;
                                    row++;
                                    y += cellPitch;
                                }
                                output.flushDirty(backgroundColor);
                                break;
                            }
                        default:
                            break;
                    }
                } else {
                    // The key changed, so every cell is redrawn without looking at previousRow and
                    // no cells are reported to markDirty.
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
                        case 4:
                            {
                                if (directDraw) {
                                    // Same drawing order as the incremental mode 4 path, applied
                                    // to the whole text area at once.
                                    int invertBit = invertVideo ? 0 : 16384;
                                    boolean blink = lineInvert[framePhase];
                                    boolean cursorOn = attrPattern[framePhase];
                                    int dstRow = 0;
                                    int dstStride = cellPitch * 640;
                                    int cellIndex = 0;
                                    // Lines from 400 - bottomBorder down hold no text rows and are
                                    // filled with blankColor.
                                    if (bottomBorder > 0) {
                                        fillBlock(0, 400 - bottomBorder, 640, bottomBorder, blankColor);
                                    }
                                    // drawScreen3Plane writes every plane pixel of the text area
                                    // in one pass; the glyph loop then runs over every cell.
                                    drawScreen3Plane((400 - bottomBorder) * 640);
                                    for (int row = 0; row < rowsToDraw; row++) {
                                        if ((drawRow[cellIndex] & 0x80000) == 0) {
                                            int col = 0;
                                            int x = 0;
                                            while (col < 80) {
                                                int cell;
                                                if (((((cell = drawRow[cellIndex]) & 0x4000) == invertBit ? 1 : 0)
                                                        ^ (cursorOn && (cell & 0x8000) == 32768 ? 1 : 0)) != 0) {
                                                    underlayGlyphRow(dstRow + x, dstStride, cell, palette[cell >>> 20], blink);
                                                } else {
                                                    overlayGlyphRow(dstRow + x, dstStride, cell, palette[cell >>> 20], blink);
                                                }
                                                cellIndex++;
                                                col++;
                                                x += 8;
                                            }
                                        } else {
                                            int col = 0;
                                            int x = 0;
                                            while (col < 80) {
                                                int cell;
                                                if (((((cell = drawRow[cellIndex]) & 0x4000) == invertBit ? 1 : 0)
                                                        ^ (cursorOn && (cell & 0x8000) == 32768 ? 1 : 0)) != 0) {
                                                    underlayGlyphRowPalette(dstRow + x, dstStride, cell, blink);
                                                } else {
                                                    overlayGlyphRowPalette(dstRow + x, dstStride, cell, blink);
                                                }
                                                cellIndex++;
                                                col++;
                                                x += 8;
                                            }
                                        }
                                        dstRow += dstStride;
                                    }
                                    // Nothing was reported to markDirty on this path; flushAll
                                    // hands over the frame as a whole.
                                    output.flushAll(backgroundColor);
                                    break;
                                }
                                // Glyphs first with both colours, then the inline plane overlay
                                // below writes only nonzero indices.
                                int invertBit = invertVideo ? 0 : 16384;
                                boolean blink = lineInvert[framePhase];
                                boolean cursorOn = attrPattern[framePhase];
                                int dstRow = 0;
                                int dstStride = cellPitch * 640;
                                int cellIndex = 0;
                                if (bottomBorder > 0) {
                                    fillBlock(0, 400 - bottomBorder, 640, bottomBorder, blankColor);
                                }
                                for (int row = 0; row < rowsToDraw; row++) {
                                    if ((drawRow[cellIndex] & 0x80000) == 0) {
                                        int col = 0;
                                        int x = 0;
                                        while (col < 80) {
                                            int cell;
                                            if (((((cell = drawRow[cellIndex]) & 0x4000) == invertBit ? 1 : 0)
                                                    ^ (cursorOn && (cell & 0x8000) == 32768 ? 1 : 0)) != 0) {
                                                drawGlyphRow(dstRow + x, dstStride, cell, palette[cell >>> 20], blankColor, blink);
                                            } else {
                                                drawGlyphRow(dstRow + x, dstStride, cell, blankColor, palette[cell >>> 20], blink);
                                            }
                                            cellIndex++;
                                            col++;
                                            x += 8;
                                        }
                                    } else {
                                        int col = 0;
                                        int x = 0;
                                        while (col < 80) {
                                            int cell;
                                            if (((((cell = drawRow[cellIndex]) & 0x4000) == invertBit ? 1 : 0)
                                                    ^ (cursorOn && (cell & 0x8000) == 32768 ? 1 : 0)) != 0) {
                                                drawGlyphRowInverse(dstRow + x, dstStride, cell, blankColor, blink);
                                            } else {
                                                drawGlyphRowPlain(dstRow + x, dstStride, cell, blankColor, blink);
                                            }
                                            cellIndex++;
                                            col++;
                                            x += 8;
                                        }
                                    }
                                    dstRow += dstStride;
                                }
                                // overlay the three graphics planes, skipping pixels that are off
                                int end = (400 - bottomBorder) * 640;
                                int px = 0;
                                // px walks 8 pixels per plane word along one output line. At 632,
                                // the last word of the line, it jumps 648 to 1280, the start of
                                // the next line pair, because each word also fills px + 640 on the
                                // line below.
                                int pxEnd = 632;
                                int srcIdx = 0;
                                while (true) {
                                    int b0;
                                    int b1;
                                    // b1 and b2 are the word shifted by 7 and 14, so bits 7, 15
                                    // and 23 all land on the masks 0x80, 0x100 and 0x200, and m0
                                    // >>> 7 is the pixel's three-bit index. Example: word 0x800080
                                    // gives m0 0x280 and index 5.
                                    int b2 = (b1 = (b0 = patternTable[srcIdx++]) >>> 7) >>> 7;
                                    int m0;
                                    if ((m0 = b0 & 0x80 | b1 & 0x100 | b2 & 0x200) > 0) {
                                        // An index of 0 leaves the glyph pixel as it is; the same
                                        // holds for the other seven pixels.
                                        pixelBuffer[px + 640] = pixelBuffer[px] = palette2[m0 >>> 7];
                                    }
                                    int m1;
                                    if ((m1 = b0 & 0x40 | b1 & 0x80 | b2 & 0x100) > 0) {
                                        int colour = palette2[m1 >>> 6];
                                        pixelBuffer[px + 1] = colour;
                                        pixelBuffer[px + 641] = colour;
                                    }
                                    int m2;
                                    if ((m2 = b0 & 0x20 | b1 & 0x40 | b2 & 0x80) > 0) {
                                        int colour = palette2[m2 >>> 5];
                                        pixelBuffer[px + 2] = colour;
                                        pixelBuffer[px + 642] = colour;
                                    }
                                    int m3;
                                    if ((m3 = b0 & 0x10 | b1 & 0x20 | b2 & 0x40) > 0) {
                                        int colour = palette2[m3 >>> 4];
                                        pixelBuffer[px + 3] = colour;
                                        pixelBuffer[px + 643] = colour;
                                    }
                                    int m4;
                                    if ((m4 = b0 & 8 | b1 & 0x10 | b2 & 0x20) > 0) {
                                        int colour = palette2[m4 >>> 3];
                                        pixelBuffer[px + 4] = colour;
                                        pixelBuffer[px + 644] = colour;
                                    }
                                    int m5;
                                    if ((m5 = b0 & 4 | b1 & 8 | b2 & 0x10) > 0) {
                                        int colour = palette2[m5 >>> 2];
                                        pixelBuffer[px + 5] = colour;
                                        pixelBuffer[px + 645] = colour;
                                    }
                                    int m6;
                                    if ((m6 = b0 & 2 | b1 & 4 | b2 & 8) > 0) {
                                        int colour = palette2[m6 >>> 1];
                                        pixelBuffer[px + 6] = colour;
                                        pixelBuffer[px + 646] = colour;
                                    }
                                    int m7;
                                    if ((m7 = b0 & 1 | b1 & 2 | b2 & 4) > 0) {
                                        int colour = palette2[m7];
                                        pixelBuffer[px + 7] = colour;
                                        pixelBuffer[px + 647] = colour;
                                    }
                                    if (px < pxEnd) {
                                        px += 8;
                                        continue;
                                    }
                                    // Stops once the next line pair would start at or past end,
                                    // the first line of the bottom border area.
                                    if ((px += 648) >= end) {
                                        break;
                                    }
                                    pxEnd += 1280;
                                }
                                // The bottom border was filled before the glyph loop, so the whole
                                // frame is complete here.
                                output.flushAll(backgroundColor);
                                break;
                            }
                        case 5:
                            if (directDraw) {
                                // Mode 5 with directDraw: planes over the whole text area first,
                                // then glyphs for each pair of cells.
                                int invertBit = invertVideo ? 0 : 16384;
                                boolean blink = lineInvert[framePhase];
                                boolean cursorOn = attrPattern[framePhase];
                                int dstRow = 0;
                                int dstStride = cellPitch * 640;
                                int cellIndex = 0;
                                if (bottomBorder > 0) {
                                    fillBlock(0, 400 - bottomBorder, 640, bottomBorder, blankColor);
                                }
                                // drawScreenMasked writes every pixel of the text area, combining
                                // the two halves by priority.
                                drawScreenMasked((400 - bottomBorder) * 640);
                                for (int row = 0; row < rowsToDraw; row++) {
                                    if ((drawRow[cellIndex] & 0x80000) == 0) {
                                        int col = 0;
                                        int x = 0;
                                        while (col < 80) {
                                            int cellA;
                                            if (((((cellA = drawRow[cellIndex]) & 0x4000) == invertBit ? 1 : 0)
                                                    ^ (cursorOn && (cellA & 0x8000) == 32768 ? 1 : 0)) != 0) {
                                                underlayGlyphRow(dstRow + x, dstStride, cellA, palette[cellA >>> 20], blink);
                                            } else {
                                                overlayGlyphRow(dstRow + x, dstStride, cellA, palette[cellA >>> 20], blink);
                                            }
                                            int cellB;
                                            if (((((cellB = drawRow[cellIndex + 1]) & 0x4000) == invertBit ? 1 : 0)
                                                    ^ (cursorOn && (cellB & 0x8000) == 32768 ? 1 : 0)) != 0) {
                                                underlayGlyphRow(dstRow + x + 8, dstStride, cellB, palette[cellB >>> 20], blink);
                                            } else {
                                                overlayGlyphRow(dstRow + x + 8, dstStride, cellB, palette[cellB >>> 20], blink);
                                            }
                                            cellIndex += 2;
                                            col += 2;
                                            x += 16;
                                        }
                                    } else {
                                        int col = 0;
                                        int x = 0;
                                        while (col < 80) {
                                            int cellA;
                                            if (((((cellA = drawRow[cellIndex]) & 0x4000) == invertBit ? 1 : 0)
                                                    ^ (cursorOn && (cellA & 0x8000) == 32768 ? 1 : 0)) != 0) {
                                                underlayGlyphRowPalette(dstRow + x, dstStride, cellA, blink);
                                            } else {
                                                overlayGlyphRowPalette(dstRow + x, dstStride, cellA, blink);
                                            }
                                            int cellB;
                                            if (((((cellB = drawRow[cellIndex + 1]) & 0x4000) == invertBit ? 1 : 0)
                                                    ^ (cursorOn && (cellB & 0x8000) == 32768 ? 1 : 0)) != 0) {
                                                underlayGlyphRowPalette(dstRow + x + 8, dstStride, cellB, blink);
                                            } else {
                                                overlayGlyphRowPalette(dstRow + x + 8, dstStride, cellB, blink);
                                            }
                                            cellIndex += 2;
                                            col += 2;
                                            x += 16;
                                        }
                                    }
                                    dstRow += dstStride;
                                }
                                output.flushAll(backgroundColor);
                                break;
                            }
                            // Without directDraw, drawCellsMode5 draws the glyphs first and the
                            // masked planes on top.
                            drawCellsMode5();
                            break;
                        case 6:
                            // drawCellsMode6 and drawCellsMode7 have no directDraw variant.
                            drawCellsMode6();
                            break;
                        case 7:
                            drawCellsMode7();
                            break;
                        default:
                            break;
                    }
                }
            } else if ((state = stateWord) == (dirtyFlags & 0xbfffffff)) {
                loadPreviousRow();
                fullRedraw = fullRedraw || outputPending;
                renderDirtyLine();
            } else {
                renderFullLine();
            }
            // Clearing these flags and storing the key just drawn lets the next call take the
            // incremental branch when nothing changes in between.
            outputPending = false;
            fullRedraw = false;
            pixelsDirty = false;
            dirtyFlags = state;
            // The buffer swap comes last, after this call has finished reading drawRow and
            // previousRow.
            swapRowBuffers();
            return;
        }
        // No cell rows: only the planes are drawn, or one fill colour when graphics are off.
        if (!bgOnly && !invertedLine) {
            // drawRow is pointed at rowBuffers[bufferSide], where consumeCyclesLine leaves its
            // bit-23 marks. This branch does not swap buffers, so the marks keep collecting in the
            // same array between calls.
            drawRow = rowBuffers[bufferSide];
            int state;
            // Here the key is only bits 14 to 16 of stateWord, the col set by updateLayer, plus
            // attrBase; other stateWord bits do not force a repaint.
            if ((state = stateWord & 0x1c000 | attrBase) == dirtyFlags) {
                fullRedraw = fullRedraw || outputPending;
                // No marked cells and no pending full redraw: only the background colour is passed
                // on and pixelBuffer is left alone.
                if (!pixelsDirty && !fullRedraw) {
                    output.setBackgroundRgb(backgroundColor);
                } else {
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
                        case 4:
                            updatePlanesMode4();
                            break;
                        case 5:
                            updatePlanesMode5();
                            break;
                        case 6:
                            updatePlanesMode6();
                            break;
                        case 7:
                            updatePlanesMode7();
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Settings changed: each mode repaints its whole plane area and clears the dirty
                // marks.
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
                    case 4:
                        drawPlanesMode4();
                        break;
                    case 5:
                        drawPlanesMode5();
                        break;
                    case 6:
                        {
                            // In mode 6, set pixels use palette[0] in graphicsMode 2 and palette[7]
                            // otherwise; clear pixels use blankColor.
                            int border = graphicsMode == 2 ? palette[0] : palette[7];
                            int topRows;
                            // topRows is below 400 only while bottomBorder is positive.
                            if ((topRows = 400 - bottomBorder) < 400) {
                                fillBlock(0, topRows, 640, bottomBorder, blankColor);
                            }
                            // drawScreenMono takes the end offset first, then the colour for clear
                            // pixels and the colour for set ones.
                            drawScreenMono(topRows * 640, blankColor, border);
                            // Clears the dirty mark on drawRow entries 0 to topRows - 1 after the
                            // repaint.
                            for (int row = 0; row < topRows; row++) {
                                drawRow[row] &= 0x7fffff;
                            }
                            output.flushAll(backgroundColor);
                            break;
                        }
                    case 7:
                        drawPlanesMode7();
                        break;
                    default:
                        break;
                }
            }
            outputPending = false;
            fullRedraw = false;
            pixelsDirty = false;
            dirtyFlags = state;
            return;
        }
        // With graphics off (bgOnly or invertedLine) and no cell rows, the whole frame takes one
        // colour. That colour is palette[7] when invertVideo is set and graphicsMode is not 2.
        fillBorderLine(graphicsMode != 2 && invertVideo ? palette[7] : blankColor);
    }

    /**
     * Full redraw of mode 5 without directDraw. It fills the bottom border, draws both glyphs of
     * every cell pair with blankColor, then walks the whole text area with the masked plane
     * combination, writing only pixels whose index is nonzero. The plane walk matches
     * drawScreenMasked except that index 0 is skipped.
     */
    private void drawCellsMode5() {
        int invertBit = invertVideo ? 0 : 16384;
        boolean inverted = lineInvert[framePhase];
        boolean patternOn = attrPattern[framePhase];
        int rowX = 0;
        int rowStride = cellPitch * 640;
        int srcIndex = 0;
        if (bottomBorder > 0) {
            fillBlock(0, 400 - bottomBorder, 640, bottomBorder, blankColor);
        }
        for (int row = 0; row < rowsToDraw; row++) {
            if ((drawRow[srcIndex] & 0x80000) == 0) {
                int col = 0;
                int dx = 0;
                while (col < 80) {
                    int cellA;
                    // Reversed when bit 14 equals invertBit, flipped again for a cursor cell while
                    // patternOn is true.
                    if (((((cellA = drawRow[srcIndex]) & 0x4000) == invertBit ? 1 : 0) ^ (patternOn && (cellA & 0x8000) == 32768 ? 1 : 0)) != 0) {
                        drawGlyphRow(rowX + dx, rowStride, cellA, palette[cellA >>> 20], blankColor, inverted);
                    } else {
                        drawGlyphRow(rowX + dx, rowStride, cellA, blankColor, palette[cellA >>> 20], inverted);
                    }
                    int cellB;
                    if (((((cellB = drawRow[srcIndex + 1]) & 0x4000) == invertBit ? 1 : 0) ^ (patternOn && (cellB & 0x8000) == 32768 ? 1 : 0)) != 0) {
                        drawGlyphRow(rowX + dx + 8, rowStride, cellB, palette[cellB >>> 20], blankColor, inverted);
                    } else {
                        drawGlyphRow(rowX + dx + 8, rowStride, cellB, blankColor, palette[cellB >>> 20], inverted);
                    }
                    srcIndex += 2;
                    col += 2;
                    dx += 16;
                }
            } else {
                int col = 0;
                int dx = 0;
                while (col < 80) {
                    int cellA;
                    if (((((cellA = drawRow[srcIndex]) & 0x4000) == invertBit ? 1 : 0) ^ (patternOn && (cellA & 0x8000) == 32768 ? 1 : 0)) != 0) {
                        drawGlyphRowInverse(rowX + dx, rowStride, cellA, blankColor, inverted);
                    } else {
                        drawGlyphRowPlain(rowX + dx, rowStride, cellA, blankColor, inverted);
                    }
                    int cellB;
                    if (((((cellB = drawRow[srcIndex + 1]) & 0x4000) == invertBit ? 1 : 0) ^ (patternOn && (cellB & 0x8000) == 32768 ? 1 : 0)) != 0) {
                        drawGlyphRowInverse(rowX + dx + 8, rowStride, cellB, blankColor, inverted);
                    } else {
                        drawGlyphRowPlain(rowX + dx + 8, rowStride, cellB, blankColor, inverted);
                    }
                    srcIndex += 2;
                    col += 2;
                    dx += 16;
                }
            }
            rowX += rowStride;
        }
        int bottomStart = (400 - bottomBorder) * 640;
        int px = 0;
        // 16 pixels per word: px steps 16, and at 624, the last word of the line, it jumps 656 to
        // 1280, the start of the next line pair.
        int pxEnd = 624;
        int srcIdx = rangeStart;
        int planeOffset = rangeEnd - rangeStart;
        while (true) {
            int v0;
            // v0 and v1 both hold the priority word, read planeOffset away; v2 is the other half
            // at srcIdx, which then moves to the next word.
            int v1 = v0 = patternTable[srcIdx + planeOffset] & maskLow;
            int v2 = patternTable[srcIdx++] & maskMid;
            // spread | spread >>> 8 puts the OR of v0's three bytes into each of bytes 0 to 2, so
            // a pixel with any plane set in v0 clears all of v2's planes for that pixel. Example:
            // v0 0x000080 and v2 0x808000 give mask0 0x80, index 1, from v0 alone.
            int spread = v0 | v0 >>> 8 | v0 << 16;
            int mask0;
            int mask1;
            int mask2 = (mask1 = (mask0 = v1 | v2 & ~(spread | spread >>> 8)) >>> 7) >>> 7;
            int pm0;
            if ((pm0 = mask0 & 0x80 | mask1 & 0x100 | mask2 & 0x200) > 0) {
                int colour0 = palette2[pm0 >>> 7];
                pixelBuffer[px] = colour0;
                pixelBuffer[px + 1] = colour0;
                pixelBuffer[px + 640] = colour0;
                pixelBuffer[px + 641] = colour0;
            }
            int pm1;
            if ((pm1 = mask0 & 0x40 | mask1 & 0x80 | mask2 & 0x100) > 0) {
                int colour1 = palette2[pm1 >>> 6];
                pixelBuffer[px + 2] = colour1;
                pixelBuffer[px + 3] = colour1;
                pixelBuffer[px + 642] = colour1;
                pixelBuffer[px + 643] = colour1;
            }
            int pm2;
            if ((pm2 = mask0 & 0x20 | mask1 & 0x40 | mask2 & 0x80) > 0) {
                int colour2 = palette2[pm2 >>> 5];
                pixelBuffer[px + 4] = colour2;
                pixelBuffer[px + 5] = colour2;
                pixelBuffer[px + 644] = colour2;
                pixelBuffer[px + 645] = colour2;
            }
            int pm3;
            if ((pm3 = mask0 & 0x10 | mask1 & 0x20 | mask2 & 0x40) > 0) {
                int colour3 = palette2[pm3 >>> 4];
                pixelBuffer[px + 6] = colour3;
                pixelBuffer[px + 7] = colour3;
                pixelBuffer[px + 646] = colour3;
                pixelBuffer[px + 647] = colour3;
            }
            int pm4;
            if ((pm4 = mask0 & 8 | mask1 & 0x10 | mask2 & 0x20) > 0) {
                int colour4 = palette2[pm4 >>> 3];
                pixelBuffer[px + 8] = colour4;
                pixelBuffer[px + 9] = colour4;
                pixelBuffer[px + 648] = colour4;
                pixelBuffer[px + 649] = colour4;
            }
            int pm5;
            if ((pm5 = mask0 & 4 | mask1 & 8 | mask2 & 0x10) > 0) {
                int colour5 = palette2[pm5 >>> 2];
                pixelBuffer[px + 10] = colour5;
                pixelBuffer[px + 11] = colour5;
                pixelBuffer[px + 650] = colour5;
                pixelBuffer[px + 651] = colour5;
            }
            int pm6;
            if ((pm6 = mask0 & 2 | mask1 & 4 | mask2 & 8) > 0) {
                int colour6 = palette2[pm6 >>> 1];
                pixelBuffer[px + 12] = colour6;
                pixelBuffer[px + 13] = colour6;
                pixelBuffer[px + 652] = colour6;
                pixelBuffer[px + 653] = colour6;
            }
            int pm7;
            if ((pm7 = mask0 & 1 | mask1 & 2 | mask2 & 4) > 0) {
                int colour7 = palette2[pm7];
                pixelBuffer[px + 14] = colour7;
                pixelBuffer[px + 15] = colour7;
                pixelBuffer[px + 654] = colour7;
                pixelBuffer[px + 655] = colour7;
            }
            if (px < pxEnd) {
                px += 16;
            } else {
                // Flushes and returns once the next line pair would start at or past bottomStart.
                if ((px += 656) >= bottomStart) {
                    output.flushAll(backgroundColor);
                    return;
                }
                pxEnd += 1280;
            }
        }
    }

    /**
     * Full redraw of mode 6: for every cell the glyph is drawn, then the lower-half plane on top
     * through overlayCellMono, or overlayCellCycling for a non-reversed cell on a bit-19 row. rowY
     * is the running drawRow index, one step per cell.
     */
    private void drawCellsMode6() {
        int invertBit = invertVideo ? 0 : 16384;
        boolean inverted = lineInvert[framePhase];
        boolean patternOn = attrPattern[framePhase];
        int rowX = 0;
        int rowStride = cellPitch * 640;
        int outRowIndex = 0;
        // rowCount is the number of plane bytes per text row: cellPitch / 2 source lines of 80
        // bytes.
        int rowCount = cellPitch * 40;
        int rowY = 0;
        if (bottomBorder > 0) {
            fillBlock(0, 400 - bottomBorder, 640, bottomBorder, blankColor);
        }
        int row = 0;
        while (row < rowsToDraw) {
            if ((drawRow[rowY] & 0x80000) == 0) {
                int col = 0;
                int dx = 0;
                while (col < 80) {
                    int cell;
                    if (((((cell = drawRow[rowY]) & 0x4000) == invertBit ? 1 : 0) ^ (patternOn && (cell & 0x8000) == 32768 ? 1 : 0)) != 0) {
                        drawGlyphRow(rowX + dx, rowStride, cell, palette[cell >>> 20], blankColor, inverted);
                        // Reversed cell: set plane pixels take blankColor.
                        overlayCellMono(rowX + dx, rowStride, outRowIndex + col, blankColor);
                    } else {
                        int colour = palette[cell >>> 20];
                        drawGlyphRow(rowX + dx, rowStride, cell, blankColor, colour, inverted);
                        overlayCellMono(rowX + dx, rowStride, outRowIndex + col, colour);
                    }
                    rowY++;
                    col++;
                    dx += 8;
                }
            } else {
                int col = 0;
                int dx = 0;
                while (col < 80) {
                    int cell;
                    if (((((cell = drawRow[rowY]) & 0x4000) == invertBit ? 1 : 0) ^ (patternOn && (cell & 0x8000) == 32768 ? 1 : 0)) != 0) {
                        drawGlyphRowInverse(rowX + dx, rowStride, cell, blankColor, inverted);
                        overlayCellMono(rowX + dx, rowStride, outRowIndex + col, blankColor);
                    } else {
                        drawGlyphRowPlain(rowX + dx, rowStride, cell, blankColor, inverted);
                        // Non-reversed cell on a bit-19 row: the plane colour comes from the
                        // cycling palette sequence.
                        overlayCellCycling(rowX + dx, rowStride, outRowIndex + col);
                    }
                    rowY++;
                    col++;
                    dx += 8;
                }
            }
            rowX += rowStride;
            outRowIndex += rowCount;
            row++;
        }
        output.flushAll(backgroundColor);
    }

    /**
     * Full redraw of mode 7 in cell pairs. colorA and colorB record the colour the planes will use
     * for each half: blankColor for a reversed cell and the cell colour otherwise; outRowIndex
     * moves 40 words per source line.
     */
    private void drawCellsMode7() {
        int invertBit = invertVideo ? 0 : 16384;
        boolean inverted = lineInvert[framePhase];
        boolean patternOn = attrPattern[framePhase];
        int rowX = 0;
        int rowStride = cellPitch * 640;
        int outRowIndex = 0;
        // One source line is 40 words, so a text row is cellPitch / 2 × 40 words.
        int rowCount = cellPitch * 20;
        int srcIndex = 0;
        if (bottomBorder > 0) {
            fillBlock(0, 400 - bottomBorder, 640, bottomBorder, blankColor);
        }
        int row = 0;
        while (row < rowsToDraw) {
            if ((drawRow[srcIndex] & 0x80000) == 0) {
                int col = 0;
                int dx = 0;
                while (col < 80) {
                    int cellA;
                    int colorA;
                    if (((((cellA = drawRow[srcIndex]) & 0x4000) == invertBit ? 1 : 0) ^ (patternOn && (cellA & 0x8000) == 32768 ? 1 : 0)) != 0) {
                        colorA = blankColor;
                        drawGlyphRow(rowX + dx, rowStride, cellA, palette[cellA >>> 20], colorA, inverted);
                    } else {
                        colorA = palette[cellA >>> 20];
                        drawGlyphRow(rowX + dx, rowStride, cellA, blankColor, colorA, inverted);
                    }
                    int cellB;
                    int colorB;
                    if (((((cellB = drawRow[srcIndex + 1]) & 0x4000) == invertBit ? 1 : 0) ^ (patternOn && (cellB & 0x8000) == 32768 ? 1 : 0)) != 0) {
                        colorB = blankColor;
                        drawGlyphRow(rowX + dx + 8, rowStride, cellB, palette[cellB >>> 20], colorB, inverted);
                    } else {
                        colorB = palette[cellB >>> 20];
                        drawGlyphRow(rowX + dx + 8, rowStride, cellB, blankColor, colorB, inverted);
                    }
                    // One word per pair, so the plane index is col / 2 within the text row.
                    overlayCellMono16(rowX + dx, rowStride, outRowIndex + (col >>> 1), colorA, colorB);
                    srcIndex += 2;
                    col += 2;
                    dx += 16;
                }
            } else {
                int col = 0;
                int dx = 0;
                while (col < 80) {
                    boolean flagA;
                    // On bit-19 rows the reversed state is passed on as flagA and flagB instead of
                    // a colour.
                    if (flagA = (drawRow[srcIndex] & 0x4000) == invertBit ^ (patternOn && (drawRow[srcIndex] & 0x8000) == 32768)) {
                        drawGlyphRowInverse(rowX + dx, rowStride, drawRow[srcIndex], blankColor, inverted);
                    } else {
                        drawGlyphRowPlain(rowX + dx, rowStride, drawRow[srcIndex], blankColor, inverted);
                    }
                    boolean flagB;
                    if (flagB = (drawRow[srcIndex + 1] & 0x4000) == invertBit ^ (patternOn && (drawRow[srcIndex + 1] & 0x8000) == 32768)) {
                        drawGlyphRowInverse(rowX + dx + 8, rowStride, drawRow[srcIndex + 1], blankColor, inverted);
                    } else {
                        drawGlyphRowPlain(rowX + dx + 8, rowStride, drawRow[srcIndex + 1], blankColor, inverted);
                    }
                    overlayCellCycling16(rowX + dx, rowStride, outRowIndex + (col >>> 1), blankColor, flagA, flagB);
                    srcIndex += 2;
                    col += 2;
                    dx += 16;
                }
            }
            rowX += rowStride;
            outRowIndex += rowCount;
            row++;
        }
        output.flushAll(backgroundColor);
    }

    /**
     * Repaints the whole frame for mode 4 when there are no cell rows, then clears the dirty marks
     * so updatePlanesMode4 starts from a clean set.
     */
    private void drawPlanesMode4() {
        int topRow = 400 - bottomBorder;
        // With invertVideo set and graphicsMode not 2, palette[7] replaces plane index 0.
        if (graphicsMode != 2 && invertVideo) {
            // With directDraw in this case the planes are not drawn at all and the whole 640 by
            // 400 frame takes palette[7].
            if (directDraw) {
                fillBlock(0, 0, 640, 400, palette[7]);
            } else {
                int colour = palette[7];
                if (topRow < 400) {
                    fillBlock(0, topRow, 640, bottomBorder, colour);
                }
                // palette2[0] is swapped only for the drawScreen3Plane call and restored, so the
                // value setPaletteEntry put there survives.
                int savedColor = palette2[0];
                palette2[0] = colour;
                drawScreen3Plane(topRow * 640);
                palette2[0] = savedColor;
            }
        } else {
            if (topRow < 400) {
                fillBlock(0, topRow, 640, bottomBorder, blankColor);
            }
            drawScreen3Plane(topRow * 640);
        }
        // Clears bit 23 on drawRow entries 0 to topRow - 1.
        for (int row = 0; row < topRow; row++) {
            drawRow[row] &= 0x7fffff;
        }
        output.flushAll(backgroundColor);
    }

    /**
     * Mode 5 counterpart of drawPlanesMode4, using the two-half priority combination of
     * drawScreenMasked.
     */
    private void drawPlanesMode5() {
        int topRow = 400 - bottomBorder;
        if (graphicsMode != 2 && invertVideo) {
            if (directDraw) {
                fillBlock(0, 0, 640, 400, palette[7]);
            } else {
                int colour = palette[7];
                if (topRow < 400) {
                    fillBlock(0, topRow, 640, bottomBorder, colour);
                }
                int savedColor = palette2[0];
                palette2[0] = colour;
                drawScreenMasked(topRow * 640);
                palette2[0] = savedColor;
            }
        } else {
            if (topRow < 400) {
                fillBlock(0, topRow, 640, bottomBorder, blankColor);
            }
            drawScreenMasked(topRow * 640);
        }
        // Only even entries carry marks in the 16-pixel modes, so the loop steps by 2.
        for (int row = 0; row < topRow; row += 2) {
            drawRow[row] &= 0x7fffff;
        }
        output.flushAll(backgroundColor);
    }

    /**
     * Repaints mode 7's planes in two colours: a pixel takes borderColor when any enabled bit of
     * either half is set, otherwise blankColor. Every pixel of the text area is written, so only
     * the bottom border needs a fill.
     */
    private void drawPlanesMode7() {
        int borderColor = graphicsMode == 2 ? palette[0] : palette[7];
        int topRows;
        if ((topRows = 400 - bottomBorder) < 400) {
            fillBlock(0, topRows, 640, bottomBorder, blankColor);
        }
        int blank = blankColor;
        int border = borderColor;
        int dstEnd = topRows * 640;
        int px = 0;
        int pxEnd = 624;
        int srcIdx = 0;
        while (true) {
            // Lower half under colorMask OR upper half (index + 8192) under maskHigh; each pixel
            // then tests its bit in all three bytes, pixel 0 with 0x808080.
            int bits = patternTable[srcIdx] & colorMask | patternTable[srcIdx + 8192] & maskHigh;
            srcIdx++;
            // Each bit is doubled horizontally and vertically, four pixelBuffer writes per bit.
            int colour0 = (bits & 0x808080) == 0 ? blank : border;
            pixelBuffer[px] = colour0;
            pixelBuffer[px + 1] = colour0;
            pixelBuffer[px + 640] = colour0;
            pixelBuffer[px + 641] = colour0;
            int colour1 = (bits & 0x404040) == 0 ? blank : border;
            pixelBuffer[px + 2] = colour1;
            pixelBuffer[px + 3] = colour1;
            pixelBuffer[px + 642] = colour1;
            pixelBuffer[px + 643] = colour1;
            int colour2 = (bits & 0x202020) == 0 ? blank : border;
            pixelBuffer[px + 4] = colour2;
            pixelBuffer[px + 5] = colour2;
            pixelBuffer[px + 644] = colour2;
            pixelBuffer[px + 645] = colour2;
            int colour3 = (bits & 0x101010) == 0 ? blank : border;
            pixelBuffer[px + 6] = colour3;
            pixelBuffer[px + 7] = colour3;
            pixelBuffer[px + 646] = colour3;
            pixelBuffer[px + 647] = colour3;
            int colour4 = (bits & 0x80808) == 0 ? blank : border;
            pixelBuffer[px + 8] = colour4;
            pixelBuffer[px + 9] = colour4;
            pixelBuffer[px + 648] = colour4;
            pixelBuffer[px + 649] = colour4;
            int colour5 = (bits & 0x40404) == 0 ? blank : border;
            pixelBuffer[px + 10] = colour5;
            pixelBuffer[px + 11] = colour5;
            pixelBuffer[px + 650] = colour5;
            pixelBuffer[px + 651] = colour5;
            int colour6 = (bits & 0x20202) == 0 ? blank : border;
            pixelBuffer[px + 12] = colour6;
            pixelBuffer[px + 13] = colour6;
            pixelBuffer[px + 652] = colour6;
            pixelBuffer[px + 653] = colour6;
            int colour7 = (bits & 0x10101) == 0 ? blank : border;
            pixelBuffer[px + 14] = colour7;
            pixelBuffer[px + 15] = colour7;
            pixelBuffer[px + 654] = colour7;
            pixelBuffer[px + 655] = colour7;
            if (px < pxEnd) {
                px += 16;
            } else {
                if ((px += 656) >= dstEnd) {
                    break;
                }
                pxEnd += 1280;
            }
        }
        for (int row = 0; row < topRows; row += 2) {
            drawRow[row] &= 0x7fffff;
        }
        output.flushAll(backgroundColor);
    }

    /**
     * Incremental plane redraw for mode 4 with no cell rows: visits every 8-pixel cell of the text
     * area and redraws only those consumeCyclesLine marked, clearing each mark as it goes.
     */
    private void updatePlanesMode4() {
        int savedColor = palette2[0];
        if (graphicsMode != 2 && invertVideo) {
            // invertVideo outside graphicsMode 2 with directDraw shows one colour, so there is
            // nothing to redraw; palette2 is not touched on this return.
            if (directDraw) {
                output.setBackgroundRgb(backgroundColor);
                return;
            }
            palette2[0] = palette[7];
        }
        output.setViewport(8, cellPitch, fullRedraw);
        int dstBase = 0;
        int dstStride = cellPitch * 640;
        int tileBase = 0;
        int tileStride = cellPitch * 40;
        int cellIndex = 0;
        int visibleLines = 400 - bottomBorder;
        // Cells are visited in the order consumeCyclesLine numbers them: 80 per text row,
        // cellIndex = row * 80 + column. tileBase moves cellPitch * 40 plane words per text row.
        for (int y = 0; y < visibleLines; y += cellPitch) {
            for (int x = 0; x < 640; x += 8) {
                int cellValue;
                if (((cellValue = drawRow[cellIndex]) & 0x800000) == 8388608) {
                    drawCell3Plane(dstBase + x, dstStride, tileBase + (x >>> 3));
                    output.markDirty(x, y);
                    drawRow[cellIndex] &= 0x7fffff;
                }
                cellIndex++;
            }
            dstBase += dstStride;
            tileBase += tileStride;
        }
        // palette2[0] is restored before flushing; when no swap happened the saved value is
        // written back unchanged.
        palette2[0] = savedColor;
        output.flushDirty(backgroundColor);
    }

    /**
     * Same as updatePlanesMode4 with 40 pairs per row: cellIndex steps 2 over the even entries and
     * the plane word is tileBase + x / 16.
     */
    private void updatePlanesMode5() {
        int savedColor = palette2[0];
        if (graphicsMode != 2 && invertVideo) {
            if (directDraw) {
                output.setBackgroundRgb(backgroundColor);
                return;
            }
            palette2[0] = palette[7];
        }
        output.setViewport(16, cellPitch, fullRedraw);
        int dstBase = 0;
        int dstStride = cellPitch * 640;
        int tileBase = rangeStart;
        int tileStride = cellPitch * 20;
        int planeOffset = rangeEnd - rangeStart;
        int cellIndex = 0;
        int visibleLines = 400 - bottomBorder;
        for (int y = 0; y < visibleLines; y += cellPitch) {
            for (int x = 0; x < 640; x += 16) {
                int cellValue;
                if (((cellValue = drawRow[cellIndex]) & 0x800000) == 8388608) {
                    // planeOffset lets drawCellMasked read the priority word in the other half.
                    drawCellMasked(dstBase + x, dstStride, tileBase + (x >>> 4), planeOffset);
                    output.markDirty(x, y);
                    drawRow[cellIndex] &= 0x7fffff;
                }
                cellIndex += 2;
            }
            dstBase += dstStride;
            tileBase += tileStride;
        }
        palette2[0] = savedColor;
        output.flushDirty(backgroundColor);
    }

    /**
     * Incremental mode 6 plane redraw of marked cells, drawing the lower-half plane inline in two
     * colours.
     */
    private void updatePlanesMode6() {
        // Set pixels use palette[0] in graphicsMode 2 and palette[7] otherwise. Each cell is
        // redrawn with every pixel written.
        int colour = graphicsMode == 2 ? palette[0] : palette[7];
        output.setViewport(8, cellPitch, fullRedraw);
        int dstBase = 0;
        int dstStride = cellPitch * 640;
        int tileBase = 0;
        int tileStride = cellPitch * 40;
        int cellIndex = 0;
        int visibleLines = 400 - bottomBorder;
        for (int y = 0; y < visibleLines; y += cellPitch) {
            for (int x = 0; x < 640; x += 8) {
                int cellValue;
                if (((cellValue = drawRow[cellIndex]) & 0x800000) == 8388608) {
                    int blank = blankColor;
                    int srcIdx = tileBase + (x >>> 3);
                    int dst = dstBase + x;
                    // The loop covers cellPitch / 2 source lines of the cell, stepping 80 bytes
                    // per line.
                    int dstLimit = dstStride + dst;
                    while (true) {
                        int bits = patternTable[srcIdx] & colorMask;
                        // Pixel 0 is set when bit 7 of any enabled byte is set; every pixel gets
                        // blank or colour, so stale pixels are overwritten.
                        pixelBuffer[dst + 640] = pixelBuffer[dst] = (bits & 0x808080) == 0 ? blank : colour;
                        int colour1 = (bits & 0x404040) == 0 ? blank : colour;
                        pixelBuffer[dst + 1] = colour1;
                        pixelBuffer[dst + 641] = colour1;
                        int colour2 = (bits & 0x202020) == 0 ? blank : colour;
                        pixelBuffer[dst + 2] = colour2;
                        pixelBuffer[dst + 642] = colour2;
                        int colour3 = (bits & 0x101010) == 0 ? blank : colour;
                        pixelBuffer[dst + 3] = colour3;
                        pixelBuffer[dst + 643] = colour3;
                        int colour4 = (bits & 0x80808) == 0 ? blank : colour;
                        pixelBuffer[dst + 4] = colour4;
                        pixelBuffer[dst + 644] = colour4;
                        int colour5 = (bits & 0x40404) == 0 ? blank : colour;
                        pixelBuffer[dst + 5] = colour5;
                        pixelBuffer[dst + 645] = colour5;
                        int colour6 = (bits & 0x20202) == 0 ? blank : colour;
                        pixelBuffer[dst + 6] = colour6;
                        pixelBuffer[dst + 646] = colour6;
                        int colour7 = (bits & 0x10101) == 0 ? blank : colour;
                        pixelBuffer[dst + 7] = colour7;
                        pixelBuffer[dst + 647] = colour7;
                        // dst moves two output lines and src one source line of 80 words per pass;
                        // the cell is done after cellPitch / 2 passes.
                        if ((dst += 1280) >= dstLimit) {
                            break;
                        }
                        srcIdx += 80;
                    }
                    output.markDirty(x, y);
                    drawRow[cellIndex] &= 0x7fffff;
                }
                cellIndex++;
            }
            dstBase += dstStride;
            tileBase += tileStride;
        }
        output.flushDirty(backgroundColor);
    }

    /**
     * Mode 7 counterpart of updatePlanesMode6: 40 cell pairs per row, 16 pixels per word, 40 words
     * per source line, with both halves combined as in drawPlanesMode7.
     */
    private void updatePlanesMode7() {
        // Set pixels use palette[0] in graphicsMode 2 and palette[7] otherwise.
        int colour = graphicsMode == 2 ? palette[0] : palette[7];
        output.setViewport(16, cellPitch, fullRedraw);
        int dstBase = 0;
        int dstStride = cellPitch * 640;
        int tileBase = 0;
        int tileStride = cellPitch * 20;
        int cellIndex = 0;
        int visibleLines = 400 - bottomBorder;
        for (int y = 0; y < visibleLines; y += cellPitch) {
            for (int x = 0; x < 640; x += 16) {
                int cellValue;
                if (((cellValue = drawRow[cellIndex]) & 0x800000) == 8388608) {
                    int blank = blankColor;
                    int srcIdx = tileBase + (x >>> 4);
                    int dst = dstBase + x;
                    int dstLimit = dstStride + dst;
                    while (true) {
                        // The upper-half word sits 8192 entries after the lower one.
                        int bits = patternTable[srcIdx] & colorMask | patternTable[srcIdx + 8192] & maskHigh;
                        int colour0 = (bits & 0x808080) == 0 ? blank : colour;
                        pixelBuffer[dst] = colour0;
                        pixelBuffer[dst + 1] = colour0;
                        pixelBuffer[dst + 640] = colour0;
                        pixelBuffer[dst + 641] = colour0;
                        int colour1 = (bits & 0x404040) == 0 ? blank : colour;
                        pixelBuffer[dst + 2] = colour1;
                        pixelBuffer[dst + 3] = colour1;
                        pixelBuffer[dst + 642] = colour1;
                        pixelBuffer[dst + 643] = colour1;
                        int colour2 = (bits & 0x202020) == 0 ? blank : colour;
                        pixelBuffer[dst + 4] = colour2;
                        pixelBuffer[dst + 5] = colour2;
                        pixelBuffer[dst + 644] = colour2;
                        pixelBuffer[dst + 645] = colour2;
                        int colour3 = (bits & 0x101010) == 0 ? blank : colour;
                        pixelBuffer[dst + 6] = colour3;
                        pixelBuffer[dst + 7] = colour3;
                        pixelBuffer[dst + 646] = colour3;
                        pixelBuffer[dst + 647] = colour3;
                        int colour4 = (bits & 0x80808) == 0 ? blank : colour;
                        pixelBuffer[dst + 8] = colour4;
                        pixelBuffer[dst + 9] = colour4;
                        pixelBuffer[dst + 648] = colour4;
                        pixelBuffer[dst + 649] = colour4;
                        int colour5 = (bits & 0x40404) == 0 ? blank : colour;
                        pixelBuffer[dst + 10] = colour5;
                        pixelBuffer[dst + 11] = colour5;
                        pixelBuffer[dst + 650] = colour5;
                        pixelBuffer[dst + 651] = colour5;
                        int colour6 = (bits & 0x20202) == 0 ? blank : colour;
                        pixelBuffer[dst + 12] = colour6;
                        pixelBuffer[dst + 13] = colour6;
                        pixelBuffer[dst + 652] = colour6;
                        pixelBuffer[dst + 653] = colour6;
                        int colour7 = (bits & 0x10101) == 0 ? blank : colour;
                        pixelBuffer[dst + 14] = colour7;
                        pixelBuffer[dst + 15] = colour7;
                        pixelBuffer[dst + 654] = colour7;
                        pixelBuffer[dst + 655] = colour7;
                        if ((dst += 1280) >= dstLimit) {
                            break;
                        }
                        srcIdx += 40;
                    }
                    output.markDirty(x, y);
                    drawRow[cellIndex] &= 0x7fffff;
                }
                cellIndex += 2;
            }
            dstBase += dstStride;
            tileBase += tileStride;
        }
        output.flushDirty(backgroundColor);
    }

    /**
     * Overlays one 8-pixel cell from the three planes, writing only pixels whose three-bit index
     * is nonzero, so what was drawn underneath stays where the index is 0.
     */
    private void overlayCell3Plane(int dst, int dstStride, int src) {
        int end = dstStride + dst;
        while (true) {
            int b0;
            int b1;
            int b2 = (b1 = (b0 = patternTable[src]) >>> 7) >>> 7;
            int m0;
            // Same bit gathering as the inline overlay in renderLine: bits 7, 15 and 23 of the
            // word give the index of pixel 0.
            if ((m0 = b0 & 0x80 | b1 & 0x100 | b2 & 0x200) > 0) {
                pixelBuffer[dst + 640] = pixelBuffer[dst] = palette2[m0 >>> 7];
            }
            int m1;
            if ((m1 = b0 & 0x40 | b1 & 0x80 | b2 & 0x100) > 0) {
                int colour = palette2[m1 >>> 6];
                pixelBuffer[dst + 1] = colour;
                pixelBuffer[dst + 641] = colour;
            }
            int m2;
            if ((m2 = b0 & 0x20 | b1 & 0x40 | b2 & 0x80) > 0) {
                int colour = palette2[m2 >>> 5];
                pixelBuffer[dst + 2] = colour;
                pixelBuffer[dst + 642] = colour;
            }
            int m3;
            if ((m3 = b0 & 0x10 | b1 & 0x20 | b2 & 0x40) > 0) {
                int colour = palette2[m3 >>> 4];
                pixelBuffer[dst + 3] = colour;
                pixelBuffer[dst + 643] = colour;
            }
            int m4;
            if ((m4 = b0 & 8 | b1 & 0x10 | b2 & 0x20) > 0) {
                int colour = palette2[m4 >>> 3];
                pixelBuffer[dst + 4] = colour;
                pixelBuffer[dst + 644] = colour;
            }
            int m5;
            if ((m5 = b0 & 4 | b1 & 8 | b2 & 0x10) > 0) {
                int colour = palette2[m5 >>> 2];
                pixelBuffer[dst + 5] = colour;
                pixelBuffer[dst + 645] = colour;
            }
            int m6;
            if ((m6 = b0 & 2 | b1 & 4 | b2 & 8) > 0) {
                int colour = palette2[m6 >>> 1];
                pixelBuffer[dst + 6] = colour;
                pixelBuffer[dst + 646] = colour;
            }
            int m7;
            if ((m7 = b0 & 1 | b1 & 2 | b2 & 4) > 0) {
                int colour = palette2[m7];
                pixelBuffer[dst + 7] = colour;
                pixelBuffer[dst + 647] = colour;
            }
            // One pass covers one source line on two output lines: dst moves 1280 and src 80
            // bytes, one source line of 640 pixels. The loop stops once dst reaches the cell start
            // plus dstStride, so a cell takes cellPitch / 2 passes and is always covered in whole
            // line pairs.
            if ((dst += 1280) >= end) {
                return;
            }
            src += 80;
        }
    }

    /**
     * Draws the three planes into output offsets 0 up to end, every pixel written including index
     * 0, reading 80 consecutive words per source line from patternTable[0].
     */
    private void drawScreen3Plane(int end) {
        int px = 0;
        int pxEnd = 632;
        int srcIdx = 0;
        while (true) {
            int b0;
            int b1;
            int b2 = (b1 = (b0 = patternTable[srcIdx++]) >>> 7) >>> 7;
            // Index 0 is looked up like any other, so palette2[0] fills the background of the
            // plane area.
            pixelBuffer[px + 640] = pixelBuffer[px] = palette2[(b0 & 0x80 | b1 & 0x100 | b2 & 0x200) >>> 7];
            int c1 = palette2[(b0 & 0x40 | b1 & 0x80 | b2 & 0x100) >>> 6];
            pixelBuffer[px + 1] = c1;
            pixelBuffer[px + 641] = c1;
            int c2 = palette2[(b0 & 0x20 | b1 & 0x40 | b2 & 0x80) >>> 5];
            pixelBuffer[px + 2] = c2;
            pixelBuffer[px + 642] = c2;
            int c3 = palette2[(b0 & 0x10 | b1 & 0x20 | b2 & 0x40) >>> 4];
            pixelBuffer[px + 3] = c3;
            pixelBuffer[px + 643] = c3;
            int c4 = palette2[(b0 & 8 | b1 & 0x10 | b2 & 0x20) >>> 3];
            pixelBuffer[px + 4] = c4;
            pixelBuffer[px + 644] = c4;
            int c5 = palette2[(b0 & 4 | b1 & 8 | b2 & 0x10) >>> 2];
            pixelBuffer[px + 5] = c5;
            pixelBuffer[px + 645] = c5;
            int c6 = palette2[(b0 & 2 | b1 & 4 | b2 & 8) >>> 1];
            pixelBuffer[px + 6] = c6;
            pixelBuffer[px + 646] = c6;
            int c7 = palette2[b0 & 1 | b1 & 2 | b2 & 4];
            pixelBuffer[px + 7] = c7;
            pixelBuffer[px + 647] = c7;
            // At 632 the jump of 648 lands on 1280, skipping the lower output line already written
            // through px + 640.
            if (px < pxEnd) {
                px += 8;
            } else {
                if ((px += 648) >= end) {
                    return;
                }
                pxEnd += 1280;
            }
        }
    }

    /**
     * One-cell form of drawScreen3Plane: all 8 pixels of each source line written, for cellPitch /
     * 2 source lines, 80 words apart.
     */
    private void drawCell3Plane(int dst, int dstStride, int src) {
        int end = dstStride + dst;
        while (true) {
            int b0;
            int b1;
            int b2 = (b1 = (b0 = patternTable[src]) >>> 7) >>> 7;
            pixelBuffer[dst + 640] = pixelBuffer[dst] = palette2[(b0 & 0x80 | b1 & 0x100 | b2 & 0x200) >>> 7];
            int c1 = palette2[(b0 & 0x40 | b1 & 0x80 | b2 & 0x100) >>> 6];
            pixelBuffer[dst + 1] = c1;
            pixelBuffer[dst + 641] = c1;
            int c2 = palette2[(b0 & 0x20 | b1 & 0x40 | b2 & 0x80) >>> 5];
            pixelBuffer[dst + 2] = c2;
            pixelBuffer[dst + 642] = c2;
            int c3 = palette2[(b0 & 0x10 | b1 & 0x20 | b2 & 0x40) >>> 4];
            pixelBuffer[dst + 3] = c3;
            pixelBuffer[dst + 643] = c3;
            int c4 = palette2[(b0 & 8 | b1 & 0x10 | b2 & 0x20) >>> 3];
            pixelBuffer[dst + 4] = c4;
            pixelBuffer[dst + 644] = c4;
            int c5 = palette2[(b0 & 4 | b1 & 8 | b2 & 0x10) >>> 2];
            pixelBuffer[dst + 5] = c5;
            pixelBuffer[dst + 645] = c5;
            int c6 = palette2[(b0 & 2 | b1 & 4 | b2 & 8) >>> 1];
            pixelBuffer[dst + 6] = c6;
            pixelBuffer[dst + 646] = c6;
            int c7 = palette2[b0 & 1 | b1 & 2 | b2 & 4];
            pixelBuffer[dst + 7] = c7;
            pixelBuffer[dst + 647] = c7;
            if ((dst += 1280) >= end) {
                return;
            }
            src += 80;
        }
    }

    /**
     * Overlays one 16-pixel cell from the two mode 5 halves, the word span entries away taking
     * priority; pixels whose combined index is 0 are left alone. src steps 40 words per source
     * line.
     */
    private void overlayCellMasked(int dst, int dstStride, int src, int span) {
        int end = dstStride + dst;
        while (true) {
            int v0;
            // v0 and v1 hold the priority word, v2 the other half; the combine below is the one
            // traced in drawCellsMode5.
            int v1 = v0 = patternTable[src + span] & maskLow;
            int v2 = patternTable[src] & maskMid;
            int spread = v0 | v0 >>> 8 | v0 << 16;
            int mask0;
            int mask1;
            int mask2 = (mask1 = (mask0 = v1 | v2 & ~(spread | spread >>> 8)) >>> 7) >>> 7;
            int pm0;
            if ((pm0 = mask0 & 0x80 | mask1 & 0x100 | mask2 & 0x200) > 0) {
                int colour = palette2[pm0 >>> 7];
                pixelBuffer[dst] = colour;
                pixelBuffer[dst + 1] = colour;
                pixelBuffer[dst + 640] = colour;
                pixelBuffer[dst + 641] = colour;
            }
            int pm1;
            if ((pm1 = mask0 & 0x40 | mask1 & 0x80 | mask2 & 0x100) > 0) {
                int colour = palette2[pm1 >>> 6];
                pixelBuffer[dst + 2] = colour;
                pixelBuffer[dst + 3] = colour;
                pixelBuffer[dst + 642] = colour;
                pixelBuffer[dst + 643] = colour;
            }
            int pm2;
            if ((pm2 = mask0 & 0x20 | mask1 & 0x40 | mask2 & 0x80) > 0) {
                int colour = palette2[pm2 >>> 5];
                pixelBuffer[dst + 4] = colour;
                pixelBuffer[dst + 5] = colour;
                pixelBuffer[dst + 644] = colour;
                pixelBuffer[dst + 645] = colour;
            }
            int pm3;
            if ((pm3 = mask0 & 0x10 | mask1 & 0x20 | mask2 & 0x40) > 0) {
                int colour = palette2[pm3 >>> 4];
                pixelBuffer[dst + 6] = colour;
                pixelBuffer[dst + 7] = colour;
                pixelBuffer[dst + 646] = colour;
                pixelBuffer[dst + 647] = colour;
            }
            int pm4;
            if ((pm4 = mask0 & 8 | mask1 & 0x10 | mask2 & 0x20) > 0) {
                int colour = palette2[pm4 >>> 3];
                pixelBuffer[dst + 8] = colour;
                pixelBuffer[dst + 9] = colour;
                pixelBuffer[dst + 648] = colour;
                pixelBuffer[dst + 649] = colour;
            }
            int pm5;
            if ((pm5 = mask0 & 4 | mask1 & 8 | mask2 & 0x10) > 0) {
                int colour = palette2[pm5 >>> 2];
                pixelBuffer[dst + 10] = colour;
                pixelBuffer[dst + 11] = colour;
                pixelBuffer[dst + 650] = colour;
                pixelBuffer[dst + 651] = colour;
            }
            int pm6;
            if ((pm6 = mask0 & 2 | mask1 & 4 | mask2 & 8) > 0) {
                int colour = palette2[pm6 >>> 1];
                pixelBuffer[dst + 12] = colour;
                pixelBuffer[dst + 13] = colour;
                pixelBuffer[dst + 652] = colour;
                pixelBuffer[dst + 653] = colour;
            }
            int pm7;
            if ((pm7 = mask0 & 1 | mask1 & 2 | mask2 & 4) > 0) {
                int colour = palette2[pm7];
                pixelBuffer[dst + 14] = colour;
                pixelBuffer[dst + 15] = colour;
                pixelBuffer[dst + 654] = colour;
                pixelBuffer[dst + 655] = colour;
            }
            if ((dst += 1280) >= end) {
                return;
            }
            src += 40;
        }
    }

    /**
     * Draws the mode 5 planes over the whole text area, every pixel written. pxEnd is the write
     * position here and px the last start offset on the current line, 624 at first and then 1280
     * more per line pair.
     */
    private void drawScreenMasked(int end) {
        int px = 624;
        int pxEnd = 0;
        int srcIdx = rangeStart;
        int planeOffset = rangeEnd - rangeStart;
        while (true) {
            int v0;
            // Priority word planeOffset away, other half at srcIdx, both masked by updateLayer's
            // choice of maskLow and maskMid.
            int v1 = v0 = patternTable[srcIdx + planeOffset] & maskLow;
            int v2 = patternTable[srcIdx++] & maskMid;
            int spread = v0 | v0 >>> 8 | v0 << 16;
            int mask0;
            int mask1;
            int mask2 = (mask1 = (mask0 = v1 | v2 & ~(spread | spread >>> 8)) >>> 7) >>> 7;
            int c0 = palette2[(mask0 & 0x80 | mask1 & 0x100 | mask2 & 0x200) >>> 7];
            pixelBuffer[pxEnd] = c0;
            pixelBuffer[pxEnd + 1] = c0;
            pixelBuffer[pxEnd + 640] = c0;
            pixelBuffer[pxEnd + 641] = c0;
            int c1 = palette2[(mask0 & 0x40 | mask1 & 0x80 | mask2 & 0x100) >>> 6];
            pixelBuffer[pxEnd + 2] = c1;
            pixelBuffer[pxEnd + 3] = c1;
            pixelBuffer[pxEnd + 642] = c1;
            pixelBuffer[pxEnd + 643] = c1;
            int c2 = palette2[(mask0 & 0x20 | mask1 & 0x40 | mask2 & 0x80) >>> 5];
            pixelBuffer[pxEnd + 4] = c2;
            pixelBuffer[pxEnd + 5] = c2;
            pixelBuffer[pxEnd + 644] = c2;
            pixelBuffer[pxEnd + 645] = c2;
            int c3 = palette2[(mask0 & 0x10 | mask1 & 0x20 | mask2 & 0x40) >>> 4];
            pixelBuffer[pxEnd + 6] = c3;
            pixelBuffer[pxEnd + 7] = c3;
            pixelBuffer[pxEnd + 646] = c3;
            pixelBuffer[pxEnd + 647] = c3;
            int c4 = palette2[(mask0 & 8 | mask1 & 0x10 | mask2 & 0x20) >>> 3];
            pixelBuffer[pxEnd + 8] = c4;
            pixelBuffer[pxEnd + 9] = c4;
            pixelBuffer[pxEnd + 648] = c4;
            pixelBuffer[pxEnd + 649] = c4;
            int c5 = palette2[(mask0 & 4 | mask1 & 8 | mask2 & 0x10) >>> 2];
            pixelBuffer[pxEnd + 10] = c5;
            pixelBuffer[pxEnd + 11] = c5;
            pixelBuffer[pxEnd + 650] = c5;
            pixelBuffer[pxEnd + 651] = c5;
            int c6 = palette2[(mask0 & 2 | mask1 & 4 | mask2 & 8) >>> 1];
            pixelBuffer[pxEnd + 12] = c6;
            pixelBuffer[pxEnd + 13] = c6;
            pixelBuffer[pxEnd + 652] = c6;
            pixelBuffer[pxEnd + 653] = c6;
            int c7 = palette2[mask0 & 1 | mask1 & 2 | mask2 & 4];
            pixelBuffer[pxEnd + 14] = c7;
            pixelBuffer[pxEnd + 15] = c7;
            pixelBuffer[pxEnd + 654] = c7;
            pixelBuffer[pxEnd + 655] = c7;
            // From 624, adding 656 reaches 1280, the start of the next line pair.
            if (pxEnd < px) {
                pxEnd += 16;
            } else {
                if ((pxEnd += 656) >= end) {
                    return;
                }
                px += 1280;
            }
        }
    }

    /**
     * One-cell form of drawScreenMasked: all 16 pixel columns of each source line written, for
     * cellPitch / 2 source lines.
     */
    private void drawCellMasked(int dst, int dstStride, int src, int span) {
        int end = dstStride + dst;
        while (true) {
            int v0;
            int v1 = v0 = patternTable[src + span] & maskLow;
            int v2 = patternTable[src] & maskMid;
            int spread = v0 | v0 >>> 8 | v0 << 16;
            int mask0;
            int mask1;
            int mask2 = (mask1 = (mask0 = v1 | v2 & ~(spread | spread >>> 8)) >>> 7) >>> 7;
            int c0 = palette2[(mask0 & 0x80 | mask1 & 0x100 | mask2 & 0x200) >>> 7];
            pixelBuffer[dst] = c0;
            pixelBuffer[dst + 1] = c0;
            pixelBuffer[dst + 640] = c0;
            pixelBuffer[dst + 641] = c0;
            int c1 = palette2[(mask0 & 0x40 | mask1 & 0x80 | mask2 & 0x100) >>> 6];
            pixelBuffer[dst + 2] = c1;
            pixelBuffer[dst + 3] = c1;
            pixelBuffer[dst + 642] = c1;
            pixelBuffer[dst + 643] = c1;
            int c2 = palette2[(mask0 & 0x20 | mask1 & 0x40 | mask2 & 0x80) >>> 5];
            pixelBuffer[dst + 4] = c2;
            pixelBuffer[dst + 5] = c2;
            pixelBuffer[dst + 644] = c2;
            pixelBuffer[dst + 645] = c2;
            int c3 = palette2[(mask0 & 0x10 | mask1 & 0x20 | mask2 & 0x40) >>> 4];
            pixelBuffer[dst + 6] = c3;
            pixelBuffer[dst + 7] = c3;
            pixelBuffer[dst + 646] = c3;
            pixelBuffer[dst + 647] = c3;
            int c4 = palette2[(mask0 & 8 | mask1 & 0x10 | mask2 & 0x20) >>> 3];
            pixelBuffer[dst + 8] = c4;
            pixelBuffer[dst + 9] = c4;
            pixelBuffer[dst + 648] = c4;
            pixelBuffer[dst + 649] = c4;
            int c5 = palette2[(mask0 & 4 | mask1 & 8 | mask2 & 0x10) >>> 2];
            pixelBuffer[dst + 10] = c5;
            pixelBuffer[dst + 11] = c5;
            pixelBuffer[dst + 650] = c5;
            pixelBuffer[dst + 651] = c5;
            int c6 = palette2[(mask0 & 2 | mask1 & 4 | mask2 & 8) >>> 1];
            pixelBuffer[dst + 12] = c6;
            pixelBuffer[dst + 13] = c6;
            pixelBuffer[dst + 652] = c6;
            pixelBuffer[dst + 653] = c6;
            int c7 = palette2[mask0 & 1 | mask1 & 2 | mask2 & 4];
            pixelBuffer[dst + 14] = c7;
            pixelBuffer[dst + 15] = c7;
            pixelBuffer[dst + 654] = c7;
            pixelBuffer[dst + 655] = c7;
            if ((dst += 1280) >= end) {
                return;
            }
            src += 40;
        }
    }

    /**
     * Paints the set pixels of the lower half, under colorMask, in one colour and leaves clear
     * ones untouched. Each mask such as 0x808080 tests one pixel's bit in all three bytes.
     */
    private void overlayCellMono(int dst, int dstStride, int src, int colour) {
        int end = dstStride + dst;
        while (true) {
            int mask;
            // A byte switched off in colorMask never contributes, so disabled planes cannot set a
            // pixel.
            if (((mask = patternTable[src] & colorMask) & 0x808080) != 0) {
                pixelBuffer[dst] = colour;
                pixelBuffer[dst + 640] = colour;
            }
            if ((mask & 0x404040) != 0) {
                pixelBuffer[dst + 1] = colour;
                pixelBuffer[dst + 641] = colour;
            }
            if ((mask & 0x202020) != 0) {
                pixelBuffer[dst + 2] = colour;
                pixelBuffer[dst + 642] = colour;
            }
            if ((mask & 0x101010) != 0) {
                pixelBuffer[dst + 3] = colour;
                pixelBuffer[dst + 643] = colour;
            }
            if ((mask & 0x80808) != 0) {
                pixelBuffer[dst + 4] = colour;
                pixelBuffer[dst + 644] = colour;
            }
            if ((mask & 0x40404) != 0) {
                pixelBuffer[dst + 5] = colour;
                pixelBuffer[dst + 645] = colour;
            }
            if ((mask & 0x20202) != 0) {
                pixelBuffer[dst + 6] = colour;
                pixelBuffer[dst + 646] = colour;
            }
            if ((mask & 0x10101) != 0) {
                pixelBuffer[dst + 7] = colour;
                pixelBuffer[dst + 647] = colour;
            }
            if ((dst += 1280) >= end) {
                return;
            }
            src += 80;
        }
    }

    // colour cycles through the palette every two scanlines
    private void overlayCellCycling(int dst, int dstStride, int src) {
        int end = dstStride + dst;
        int patIndex = 0;
        while (true) {
            // patIndex >>> 1 & 7: passes 0 and 1 use palette[0], passes 2 and 3 palette[1], and
            // pass 16 wraps back to palette[0]. Each pass covers two output lines, so the colour
            // changes every four output lines.
            int colour = palette[patIndex++ >>> 1 & 7];
            int mask;
            if (((mask = patternTable[src] & colorMask) & 0x808080) != 0) {
                pixelBuffer[dst] = colour;
                pixelBuffer[dst + 640] = colour;
            }
            if ((mask & 0x404040) != 0) {
                pixelBuffer[dst + 1] = colour;
                pixelBuffer[dst + 641] = colour;
            }
            if ((mask & 0x202020) != 0) {
                pixelBuffer[dst + 2] = colour;
                pixelBuffer[dst + 642] = colour;
            }
            if ((mask & 0x101010) != 0) {
                pixelBuffer[dst + 3] = colour;
                pixelBuffer[dst + 643] = colour;
            }
            if ((mask & 0x80808) != 0) {
                pixelBuffer[dst + 4] = colour;
                pixelBuffer[dst + 644] = colour;
            }
            if ((mask & 0x40404) != 0) {
                pixelBuffer[dst + 5] = colour;
                pixelBuffer[dst + 645] = colour;
            }
            if ((mask & 0x20202) != 0) {
                pixelBuffer[dst + 6] = colour;
                pixelBuffer[dst + 646] = colour;
            }
            if ((mask & 0x10101) != 0) {
                pixelBuffer[dst + 7] = colour;
                pixelBuffer[dst + 647] = colour;
            }
            if ((dst += 1280) >= end) {
                return;
            }
            src += 80;
        }
    }

    /**
     * Fills the text area from the lower half only: the first argument is the end offset, colourOn
     * marks pixels with any enabled bit and colourOff the rest. Every pixel is written, 8 per word
     * and 80 words per source line.
     */
    private void drawScreenMono(int dst, int colourOff, int colourOn) {
        int px = 0;
        int pxEnd = 632;
        int srcIdx = 0;
        while (true) {
            int mask0 = patternTable[srcIdx++] & colorMask;
            pixelBuffer[px + 640] = pixelBuffer[px] = (mask0 & 0x808080) == 0 ? colourOff : colourOn;
            int c1 = (mask0 & 0x404040) == 0 ? colourOff : colourOn;
            pixelBuffer[px + 1] = c1;
            pixelBuffer[px + 641] = c1;
            int c2 = (mask0 & 0x202020) == 0 ? colourOff : colourOn;
            pixelBuffer[px + 2] = c2;
            pixelBuffer[px + 642] = c2;
            int c3 = (mask0 & 0x101010) == 0 ? colourOff : colourOn;
            pixelBuffer[px + 3] = c3;
            pixelBuffer[px + 643] = c3;
            int c4 = (mask0 & 0x80808) == 0 ? colourOff : colourOn;
            pixelBuffer[px + 4] = c4;
            pixelBuffer[px + 644] = c4;
            int c5 = (mask0 & 0x40404) == 0 ? colourOff : colourOn;
            pixelBuffer[px + 5] = c5;
            pixelBuffer[px + 645] = c5;
            int c6 = (mask0 & 0x20202) == 0 ? colourOff : colourOn;
            pixelBuffer[px + 6] = c6;
            pixelBuffer[px + 646] = c6;
            int c7 = (mask0 & 0x10101) == 0 ? colourOff : colourOn;
            pixelBuffer[px + 7] = c7;
            pixelBuffer[px + 647] = c7;
            if (px < pxEnd) {
                px += 8;
            } else {
                if ((px += 648) >= dst) {
                    return;
                }
                pxEnd += 1280;
            }
        }
    }

    /**
     * 16-pixel mono overlay for mode 7: combines both halves, paints the first four bit positions
     * (8 pixels) in colourA and the last four in colourB, each bit doubled in both directions;
     * clear pixels are untouched.
     */
    private void overlayCellMono16(int dst, int dstStride, int src, int colourA, int colourB) {
        int end = dstStride + dst;
        while (true) {
            int mask;
            // Lower half under colorMask and upper half under maskHigh, as in drawPlanesMode7.
            if (((mask = patternTable[src] & colorMask | patternTable[src + 8192] & maskHigh) & 0x808080) != 0) {
                pixelBuffer[dst] = colourA;
                pixelBuffer[dst + 1] = colourA;
                pixelBuffer[dst + 640] = colourA;
                pixelBuffer[dst + 641] = colourA;
            }
            if ((mask & 0x404040) != 0) {
                pixelBuffer[dst + 2] = colourA;
                pixelBuffer[dst + 3] = colourA;
                pixelBuffer[dst + 642] = colourA;
                pixelBuffer[dst + 643] = colourA;
            }
            if ((mask & 0x202020) != 0) {
                pixelBuffer[dst + 4] = colourA;
                pixelBuffer[dst + 5] = colourA;
                pixelBuffer[dst + 644] = colourA;
                pixelBuffer[dst + 645] = colourA;
            }
            if ((mask & 0x101010) != 0) {
                pixelBuffer[dst + 6] = colourA;
                pixelBuffer[dst + 7] = colourA;
                pixelBuffer[dst + 646] = colourA;
                pixelBuffer[dst + 647] = colourA;
            }
            if ((mask & 0x80808) != 0) {
                pixelBuffer[dst + 8] = colourB;
                pixelBuffer[dst + 9] = colourB;
                pixelBuffer[dst + 648] = colourB;
                pixelBuffer[dst + 649] = colourB;
            }
            if ((mask & 0x40404) != 0) {
                pixelBuffer[dst + 10] = colourB;
                pixelBuffer[dst + 11] = colourB;
                pixelBuffer[dst + 650] = colourB;
                pixelBuffer[dst + 651] = colourB;
            }
            if ((mask & 0x20202) != 0) {
                pixelBuffer[dst + 12] = colourB;
                pixelBuffer[dst + 13] = colourB;
                pixelBuffer[dst + 652] = colourB;
                pixelBuffer[dst + 653] = colourB;
            }
            if ((mask & 0x10101) != 0) {
                pixelBuffer[dst + 14] = colourB;
                pixelBuffer[dst + 15] = colourB;
                pixelBuffer[dst + 654] = colourB;
                pixelBuffer[dst + 655] = colourB;
            }
            if ((dst += 1280) >= end) {
                return;
            }
            src += 40;
        }
    }

    /**
     * Like overlayCellMono16, but the colour comes from the cycling palette sequence, replaced by
     * colourOff on a half whose flag is set.
     */
    private void overlayCellCycling16(int dst, int dstStride, int src, int colourOff, boolean flagA, boolean flagB) {
        int end = dstStride + dst;
        int patIndex = 0;
        while (true) {
            int colour = palette[patIndex++ >>> 1 & 7];
            // Both halves advance through the sequence together; a set flag only swaps in
            // colourOff for its half.
            int colourA = flagA ? colourOff : colour;
            int colourB = flagB ? colourOff : colour;
            int mask;
            if (((mask = patternTable[src] & colorMask | patternTable[src + 8192] & maskHigh) & 0x808080) != 0) {
                pixelBuffer[dst] = colourA;
                pixelBuffer[dst + 1] = colourA;
                pixelBuffer[dst + 640] = colourA;
                pixelBuffer[dst + 641] = colourA;
            }
            if ((mask & 0x404040) != 0) {
                pixelBuffer[dst + 2] = colourA;
                pixelBuffer[dst + 3] = colourA;
                pixelBuffer[dst + 642] = colourA;
                pixelBuffer[dst + 643] = colourA;
            }
            if ((mask & 0x202020) != 0) {
                pixelBuffer[dst + 4] = colourA;
                pixelBuffer[dst + 5] = colourA;
                pixelBuffer[dst + 644] = colourA;
                pixelBuffer[dst + 645] = colourA;
            }
            if ((mask & 0x101010) != 0) {
                pixelBuffer[dst + 6] = colourA;
                pixelBuffer[dst + 7] = colourA;
                pixelBuffer[dst + 646] = colourA;
                pixelBuffer[dst + 647] = colourA;
            }
            if ((mask & 0x80808) != 0) {
                pixelBuffer[dst + 8] = colourB;
                pixelBuffer[dst + 9] = colourB;
                pixelBuffer[dst + 648] = colourB;
                pixelBuffer[dst + 649] = colourB;
            }
            if ((mask & 0x40404) != 0) {
                pixelBuffer[dst + 10] = colourB;
                pixelBuffer[dst + 11] = colourB;
                pixelBuffer[dst + 650] = colourB;
                pixelBuffer[dst + 651] = colourB;
            }
            if ((mask & 0x20202) != 0) {
                pixelBuffer[dst + 12] = colourB;
                pixelBuffer[dst + 13] = colourB;
                pixelBuffer[dst + 652] = colourB;
                pixelBuffer[dst + 653] = colourB;
            }
            if ((mask & 0x10101) != 0) {
                pixelBuffer[dst + 14] = colourB;
                pixelBuffer[dst + 15] = colourB;
                pixelBuffer[dst + 654] = colourB;
                pixelBuffer[dst + 655] = colourB;
            }
            if ((dst += 1280) >= end) {
                return;
            }
            src += 40;
        }
    }

    // builds one row of cells from character codes and attribute pairs
    final void buildLineA(int line, int offset) {
        // With blankAlternate, odd lines become 80 cells of 0x1000 and nothing is read from video
        // memory, so rowAddress stays where it was.
        if (blankAlternate && (line & 1) == 1) {
            for (int n = 0; n < 80; n++) {
                drawRow[offset + n] = 4096;
            }
            return;
        }
        // Two buffer sets alternate by bufferIndex. After the toggle, bufferIndex names the other
        // set, whose savedAttrWords entry is read for a repeated row and written at the end.
        lineCodes = charCodeBuffers[bufferIndex];
        lineAttrs = attrByteBuffers[bufferIndex];
        lineFlags = attrFlagBuffers[bufferIndex];
        bufferIndex ^= 1;
        int windowStart = fetcher.getWindowStart();
        // With attrCount above 0, each row in memory holds 80 codes followed by attrCount position
        // and value pairs.
        if (attrCount > 0) {
            int attrMask;
            int matchLine;
            // While repeatCount runs, no video memory is read and rowAddress does not move; the
            // row is built from the selected buffers as they stand and from the saved attribute
            // word.
            if (repeatCount > 0) {
                repeatCount--;
                lastAttrWord = savedAttrWords[bufferIndex];
                // baseFlags set with enableFlag false: codes come out as 0, attributes lose their
                // style bits (attrMask 0) and the cursor never matches (-1).
                if (baseFlags != 0 && !enableFlag) {
                    attrMask = 0;
                    matchLine = -1;
                } else {
                    attrMask = 55;
                    matchLine = cursorLine;
                }
            } else {
                int address = wrapAddress(rowAddress);
                if (baseFlags != 0 && !enableFlag) {
                    attrMask = 0;
                    matchLine = -1;
                    // The address still advances 80 times so the attribute pairs are read from
                    // their usual place after the codes.
                    for (int n = 0; n < 80; n++) {
                        lineFlags[n] = false;
                        lineCodes[n] = 0;
                        address = wrapAddress(address + 1);
                    }
                } else {
                    attrMask = 55;
                    matchLine = cursorLine;
                    for (int n = 0; n < 80; n++) {
                        lineFlags[n] = false;
                        lineCodes[n] = videoMemory[address | memoryMask];
                        address = wrapAddress(address + 1);
                    }
                }
                // read attribute position/value pairs
                int attrCode = 0;
                // Each position (& 127) marks the column where the next stored value takes effect;
                // the column loops below walk left to right and consume values in stored order.
                // Positions of 80 and up are never reached by those loops.
                for (int attrPos = 0; attrPos < attrCount; attrPos++) {
                    attrCode = videoMemory[address | memoryMask] & 127;
                    lineFlags[attrCode] = true;
                    int address1 = wrapAddress(address + 1);
                    lineAttrs[attrPos] = videoMemory[address1 | memoryMask];
                    address = wrapAddress(address1 + 1);
                }
                // A last position in 96 to 111 (bits 4 to 6 equal 6) makes the row's final value a
                // set of control bits, read near the end.
                lineFlags[127] = (attrCode & 112) == 96;
                rowAddress = address;
            }
            // Blank rows fill the row with one constant word and leave lastAttrWord unchanged.
            if (blankRows > 0) {
                blankRows--;
                int word;
                if (graphicsMode == 2) {
                    // Blank rows use 0x1000 in graphicsMode 2. With colorFlags 0 they use 0x781000
                    // (colour 7, the block flag and bit 12); otherwise 0x701000.
                    word = 4096;
                } else if (colorFlags == 0) {
                    word = 7868416;
                } else {
                    word = 7344128;
                }
                for (int n = 0; n < 80; n++) {
                    drawRow[offset + n] = word;
                }
            } else {
                // Starts from the previous row's attribute word; windowStart is added again unless
                // bit 8 is set.
                int word = (lastAttrWord & 256) == 0 ? lastAttrWord | windowStart : lastAttrWord;
                int attrPos = 0;
                if (graphicsMode == 2) {
                    if (colorFlags == 0) {
                        for (int n = 0; n < 80; n++) {
                            if (lineFlags[n]) {
                                int attr;
                                // In graphicsMode 2 attributes come in two kinds. Bit 3 clear
                                // replaces the style bits from bit 12 and keeps the colour and bit
                                // 8. Bit 3 set keeps the style bits, takes the colour from bits 5–7
                                // into bits 20–22, and bit 4 picks 256 over windowStart. Example:
                                // 0xA8 gives word & 0x37000 | 0x500000 | windowStart, which is
                                // colour 5.
                                if (((attr = lineAttrs[attrPos++]) & 8) == 0) {
                                    word = word & 0x700100 | (attr & attrMask) << 12;
                                } else if ((attr & 16) == 0) {
                                    word = word & 0x37000 | (attr & 224) << 15 | windowStart;
                                } else {
                                    word = word & 0x37000 | (attr & 224) << 15 | 256;
                                }
                            }
                            drawRow[offset + n] = lineCodes[n] | word;
                        }
                    } else {
                        // colorFlags nonzero in graphicsMode 2: bit 3 clear replaces the style
                        // bits, keeps the colour, and bit 7 sets bit 8; bit 3 set takes the colour
                        // and windowStart as in the branch above. Every cell is then forced to
                        // colour 7 by 0x700000.
                        for (int n = 0; n < 80; n++) {
                            if (lineFlags[n]) {
                                int attr;
                                if (((attr = lineAttrs[attrPos++]) & 8) == 0) {
                                    if ((attr & 128) == 0) {
                                        word = word & 0x700000 | (attr & attrMask) << 12;
                                    } else {
                                        word = word & 0x700000 | (attr & attrMask) << 12 | 256;
                                    }
                                } else {
                                    word = word & 0x37000 | (attr & 224) << 15 | windowStart;
                                }
                            }
                            drawRow[offset + n] = lineCodes[n] | word | 0x700000;
                        }
                    }
                } else if (colorFlags == 0) {
                    // Each attribute here starts a new word from scratch, so nothing of the
                    // previous word survives past the column where it applies.
                    for (int n = 0; n < 80; n++) {
                        if (lineFlags[n]) {
                            int attr;
                            // Outside graphicsMode 2 each attribute replaces the whole word. The
                            // colour is always 7, the style uses the fixed mask 55 rather than
                            // attrMask, and bit 7 picks 0x100 over windowStart.
                            if (((attr = lineAttrs[attrPos++]) & 128) == 0) {
                                word = (attr & 55) << 12 | 0x700000 | windowStart;
                            } else {
                                word = (attr & 55) << 12 | 0x700100;
                            }
                        }
                        // Bit 19 (0x80000) marks every cell of this path; codes 128 and up also
                        // get bit 18 (0xc0000).
                        if (lineCodes[n] < 128) {
                            drawRow[offset + n] = lineCodes[n] | word | 0x80000;
                        } else {
                            drawRow[offset + n] = lineCodes[n] | word | 0xc0000;
                        }
                    }
                } else {
                    // Remaining case: like the one above but style bits pass through attrMask and
                    // no bit 18 or 19 is added.
                    for (int n = 0; n < 80; n++) {
                        if (lineFlags[n]) {
                            int attr;
                            if (((attr = lineAttrs[attrPos++]) & 128) == 0) {
                                word = (attr & attrMask) << 12 | 0x700000 | windowStart;
                            } else {
                                word = (attr & attrMask) << 12 | 0x700100;
                            }
                        }
                        drawRow[offset + n] = lineCodes[n] | word;
                    }
                }
                // Only the colour (bits 20 to 22), style bits 12 to 14 and bit 8 carry into the
                // next row; bits outside 0x707100, including style bits 16 and 17, are dropped.
                savedAttrWords[bufferIndex] = lastAttrWord = word & 0x707100;
            }
            // The cursor sets bit 15 on cursorColumn of the matching line; matchLine -1 never
            // matches.
            if (line == matchLine) {
                drawRow[offset + cursorColumn] |= 32768;
            }
            if (lineFlags[127]) {
                int flags = lineAttrs[attrCount - 1];
                int remaining = displayRows - line - 1;
                if ((flags & 1) == 1) {
                    repeatCount = remaining;
                }
                if ((flags & 2) == 2) {
                    blankRows = remaining == 0 ? displayRows : remaining;
                }
            }
        } else {
            // No attribute pairs: every cell gets colour 7 and windowStart with no style bits, and
            // the cursor still applies.
            int address = wrapAddress(rowAddress);
            int matchLine;
            if (baseFlags != 0 && !enableFlag) {
                matchLine = -1;
                for (int n = 0; n < 80; n++) {
                    lineCodes[n] = 0;
                    address = wrapAddress(address + 1);
                }
            } else {
                matchLine = cursorLine;
                for (int n = 0; n < 80; n++) {
                    lineCodes[n] = videoMemory[address | memoryMask];
                    address = wrapAddress(address + 1);
                }
            }
            rowAddress = address;
            int word = 0x700000 | windowStart;
            for (int n = 0; n < 80; n++) {
                drawRow[offset + n] = lineCodes[n] | word;
            }
            if (line == matchLine) {
                drawRow[offset + cursorColumn] |= 32768;
            }
        }
    }

    // builds one row of double-width cells
    final void buildLineB(int line, int offset) {
        if (blankAlternate && (line & 1) == 1) {
            for (int n = 0; n < 80; n++) {
                drawRow[offset + n] = 4096;
            }
            return;
        }
        // Memory is read exactly as in buildLineA; only the way cells are written differs.
        lineCodes = charCodeBuffers[bufferIndex];
        lineAttrs = attrByteBuffers[bufferIndex];
        lineFlags = attrFlagBuffers[bufferIndex];
        bufferIndex ^= 1;
        int windowStart = fetcher.getWindowStart();
        // The attribute reading, repeat and blank-row handling below match buildLineA line for
        // line.
        if (attrCount > 0) {
            int attrMask;
            int matchLine;
            if (repeatCount > 0) {
                repeatCount--;
                lastAttrWord = savedAttrWords[bufferIndex];
                if (baseFlags != 0 && !enableFlag) {
                    attrMask = 0;
                    matchLine = -1;
                } else {
                    attrMask = 55;
                    matchLine = cursorLine;
                }
            } else {
                int address = wrapAddress(rowAddress);
                if (baseFlags != 0 && !enableFlag) {
                    attrMask = 0;
                    matchLine = -1;
                    for (int n = 0; n < 80; n++) {
                        lineFlags[n] = false;
                        lineCodes[n] = 0;
                        address = wrapAddress(address + 1);
                    }
                } else {
                    attrMask = 55;
                    matchLine = cursorLine;
                    for (int n = 0; n < 80; n++) {
                        lineFlags[n] = false;
                        lineCodes[n] = videoMemory[address | memoryMask];
                        address = wrapAddress(address + 1);
                    }
                }
                int attrCode = 0;
                for (int attrPos = 0; attrPos < attrCount; attrPos++) {
                    attrCode = videoMemory[address | memoryMask] & 127;
                    lineFlags[attrCode] = true;
                    int address1 = wrapAddress(address + 1);
                    lineAttrs[attrPos] = videoMemory[address1 | memoryMask];
                    address = wrapAddress(address1 + 1);
                }
                lineFlags[127] = (attrCode & 112) == 96;
                rowAddress = address;
            }
            if (blankRows > 0) {
                blankRows--;
                int mode = graphicsMode;
                int word;
                if (graphicsMode == 2) {
                    word = 4096;
                } else if (colorFlags == 0) {
                    word = 7868416;
                } else {
                    word = 7344128;
                }
                for (int n = 0; n < 80; n++) {
                    drawRow[offset + n] = word;
                }
            } else {
                int word = (lastAttrWord & 256) == 0 ? lastAttrWord | windowStart : lastAttrWord;
                int attrPos = 0;
                if (graphicsMode == 2) {
                    if (colorFlags == 0) {
                        // Columns go in pairs: the even code fills both halves, the right one
                        // being the left word plus 1024. Example: code 0x41 with word 0x700000
                        // gives 0x700441 and 0x700841. The odd column's code is not used, but its
                        // attribute flag still consumes a value, which takes effect from the next
                        // pair.
                        for (int n = 0; n < 80; n += 2) {
                            if (lineFlags[n]) {
                                int attr;
                                if (((attr = lineAttrs[attrPos++]) & 8) == 0) {
                                    word = word & 0x700100 | (attr & attrMask) << 12;
                                } else if ((attr & 16) == 0) {
                                    word = word & 0x37000 | (attr & 224) << 15 | windowStart;
                                } else {
                                    word = word & 0x37000 | (attr & 224) << 15 | 256;
                                }
                            }
                            int pixelWord = lineCodes[n] | word | 1024;
                            drawRow[offset + n] = pixelWord;
                            drawRow[offset + n + 1] = pixelWord + 1024;
                            // Checked after both halves are written, so a value at an odd column
                            // never changes the pair it sits in.
                            if (lineFlags[n + 1]) {
                                int attrB;
                                if (((attrB = lineAttrs[attrPos++]) & 8) == 0) {
                                    word = word & 0x700100 | (attrB & attrMask) << 12;
                                } else if ((attrB & 16) == 0) {
                                    word = word & 0x37000 | (attrB & 224) << 15 | windowStart;
                                } else {
                                    word = word & 0x37000 | (attrB & 224) << 15 | 256;
                                }
                            }
                        }
                    } else {
                        for (int n = 0; n < 80; n += 2) {
                            if (lineFlags[n]) {
                                int attr;
                                if (((attr = lineAttrs[attrPos++]) & 8) == 0) {
                                    if ((attr & 128) == 0) {
                                        word = word & 0x700000 | (attr & attrMask) << 12;
                                    } else {
                                        word = word & 0x700000 | (attr & attrMask) << 12 | 256;
                                    }
                                } else {
                                    word = word & 0x37000 | (attr & 224) << 15 | windowStart;
                                }
                            }
                            int pixelWord = lineCodes[n] | word | 0x700400;
                            drawRow[offset + n] = pixelWord;
                            drawRow[offset + n + 1] = pixelWord + 1024;
                            if (lineFlags[n + 1]) {
                                int attrB;
                                if (((attrB = lineAttrs[attrPos++]) & 8) == 0) {
                                    if ((attrB & 128) == 0) {
                                        word = word & 0x700000 | (attrB & attrMask) << 12;
                                    } else {
                                        word = word & 0x700000 | (attrB & attrMask) << 12 | 256;
                                    }
                                } else {
                                    word = word & 0x37000 | (attrB & 224) << 15 | windowStart;
                                }
                            }
                        }
                    }
                } else if (colorFlags == 0) {
                    // Same pairing with bit 19 on every cell and bit 18 for codes 128 and up, as
                    // in buildLineA.
                    for (int n = 0; n < 80; n += 2) {
                        if (lineFlags[n]) {
                            int attr;
                            if (((attr = lineAttrs[attrPos++]) & 128) == 0) {
                                word = (attr & 55) << 12 | 0x700000 | windowStart;
                            } else {
                                word = (attr & 55) << 12 | 0x700100;
                            }
                        }
                        if (lineCodes[n] < 128) {
                            int pixelWord = lineCodes[n] | word | 0x80400;
                            drawRow[offset + n] = pixelWord;
                            drawRow[offset + n + 1] = pixelWord + 1024;
                        } else {
                            int pixelWord = lineCodes[n] | word | 0xc0400;
                            drawRow[offset + n] = pixelWord;
                            drawRow[offset + n + 1] = pixelWord + 1024;
                        }
                        if (lineFlags[n + 1]) {
                            int attrB;
                            if (((attrB = lineAttrs[attrPos++]) & 128) == 0) {
                                word = (attrB & 55) << 12 | 0x700000 | windowStart;
                            } else {
                                word = (attrB & 55) << 12 | 0x700100;
                            }
                        }
                    }
                } else {
                    for (int n = 0; n < 80; n += 2) {
                        if (lineFlags[n]) {
                            int attr;
                            if (((attr = lineAttrs[attrPos++]) & 128) == 0) {
                                word = (attr & attrMask) << 12 | 0x700000 | windowStart;
                            } else {
                                word = (attr & attrMask) << 12 | 0x700100;
                            }
                        }
                        int pixelWord = lineCodes[n] | word | 1024;
                        drawRow[offset + n] = pixelWord;
                        drawRow[offset + n + 1] = pixelWord + 1024;
                        if (lineFlags[n + 1]) {
                            int attrB;
                            if (((attrB = lineAttrs[attrPos++]) & 128) == 0) {
                                word = (attrB & attrMask) << 12 | 0x700000 | windowStart;
                            } else {
                                word = (attrB & attrMask) << 12 | 0x700100;
                            }
                        }
                    }
                }
                savedAttrWords[bufferIndex] = lastAttrWord = word & 0x707100;
            }
            // The cursor shows only on an even column and then marks both halves of the pair.
            if (line == matchLine && (cursorColumn & 1) == 0) {
                drawRow[offset + cursorColumn] |= 32768;
                drawRow[offset + cursorColumn + 1] |= 32768;
            }
            if (lineFlags[127]) {
                int flags = lineAttrs[attrCount - 1];
                int remaining = displayRows - line - 1;
                if ((flags & 1) == 1) {
                    repeatCount = remaining;
                }
                if ((flags & 2) == 2) {
                    blankRows = remaining == 0 ? displayRows : remaining;
                }
            }
        } else {
            // No attribute pairs: codes are read as in buildLineA.
            int address = wrapAddress(rowAddress);
            int matchLine;
            if (baseFlags != 0 && !enableFlag) {
                matchLine = -1;
                for (int n = 0; n < 80; n++) {
                    lineCodes[n] = 0;
                    address = wrapAddress(address + 1);
                }
            } else {
                matchLine = cursorLine;
                for (int n = 0; n < 80; n++) {
                    lineCodes[n] = videoMemory[address | memoryMask];
                    address = wrapAddress(address + 1);
                }
            }
            rowAddress = address;
            int word = 0x700000 | windowStart;
            // Pairs are built as above with colour 7 and windowStart.
            for (int n = 0; n < 80; n += 2) {
                int pixelWord = lineCodes[n] | word | 1024;
                drawRow[offset + n] = pixelWord;
                drawRow[offset + n + 1] = pixelWord + 1024;
            }
            if (line == matchLine && (cursorColumn & 1) == 0) {
                drawRow[offset + cursorColumn] |= 32768;
                drawRow[offset + cursorColumn + 1] |= 32768;
            }
        }
    }

    // update base offset from bit 8 of the value, refresh scroll region
    public final void onHsync(int value) {
        updateBaseOffset(value);
        updateScrollRegion();
        updateBonus();
    }

    /**
     * Bit 8 of flags clear gives 11264, set gives 0.
     */
    private void updateBaseOffset(int flags) {
        baseOffset = (flags >>> 8 & 1) == 0 ? 11264 : 0;
    }

    /**
     * frameCycles is baseOffset only while baseFlags is 0, and 0 in layer modes 4 to 7.
     */
    private void updateScrollRegion() {
        frameCycles = baseFlags == 0 ? baseOffset : 0;
        // Integer division first: 11264 / 448 = 25, so lineCycles3 = 25 * 384 = 9600; the
        // remainder of 64 is dropped.
        lineCycles3 = frameCycles / 448 * 384;
    }

    // rebuild the selected palette from the registers
    final void initTables() {
        // palette2 is rebuilt through paletteSelect before super.initTables runs, and reset sets
        // paletteSelect before calling this.
        for (int i = 0; i < 8; i++) {
            palette2[i] = registers[paletteSelect[i]];
        }
        super.initTables();
    }
}
