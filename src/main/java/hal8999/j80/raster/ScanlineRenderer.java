/*
 * Tracks scanline timing for a raster display and keeps a horizontal shift of 0 to 8 pixels for
 * each scanline, then draws a bitmap and 80-column text cells into a pixel buffer. onSyncTick
 * records which way the shifts move and reacts to changes in the flip bit. advanceCycles is fed
 * elapsed cycles; it ends lines, steps the shift of each finished line, builds row data at row
 * boundaries, and at frame end resets its counters and renders. The four draw methods fill the
 * bitmap area through one of two scanline writers, which read the shifts from counters, and then
 * flush the output.
 */
package hal8999.j80.raster;

import emu.j80.MachineConfig;
import app.setup.Config;
import app.setup.ShiftRegister;

/**
 * Raster with a per-scanline horizontal shift: every line passed in a frame steps
 * its shift by one toward 0 or toward 8, depending on bit 3 of the last sync value.
 */
public final class ScanlineRenderer extends TileRenderer {

    /**
     * Set on every sync tick: true when bit 3 is clear, and then each finished line's shift steps
     * down toward 0; false steps it up toward 8.
     */
    private boolean hiPass;
    /**
     * One shift per scanline, kept in 0..8 by advanceCycles and read by the scanline writers as
     * the count of fill pixels at the start of that line; indexed by lineIndex and scanlineNo,
     * which must stay below 480.
     */
    private int[] counters;

    /**
     * All shifts start at 0 and hiPass starts false, so until the first sync tick, finished lines
     * step toward 8.
     */
    public ScanlineRenderer(MachineConfig machine, ShiftRegister shiftRegister, int[] graphics4Rows, int[] cgRomData, PcgCrtc output, Config config) {
        super(machine, shiftRegister, graphics4Rows, cgRomData, output, config);
        this.hiPass = false;
        this.counters = new int[480];
    }

    @Override
    public final void onSyncTick(int high) {
        // The direction is stored on every tick, even when the flip bit is unchanged and the
        // method returns early. Example: high 0x18 gives hiPass false and vFlipNow true.
        this.hiPass = (high & 8) == 0;
        boolean vFlipNow = (high & 16) == 16;
        // Scroll offsets are recomputed only when bit 4 differs from the stored flip, so repeated
        // ticks with the same bit leave them untouched.
        if (this.vFlip == vFlipNow) {
            return;
        }
        this.vFlip = vFlipNow;
        this.updateScrollOffsets();
    }

    /**
     * Returns the cycles the caller should count: the given cycles, plus any cycles skipped to
     * finish the line's fill or scrollAdjustA added at a line start. cycleCounter carries the
     * overshoot from one call to the next.
     */
    @Override
    public final int advanceCycles(int cycles) {
        this.cycleCounter += cycles;
        // still inside the current line
        if (this.cycleCounter < this.cycleLimit) {
            // While fill cycles remain and scrollAdjustA is positive, the rest of the fill is
            // skipped at once. Example: fillOffset 1000 and cycles 100 leave 900, so 900 cycles
            // are added to both cycleCounter and the returned count.
            if ((this.fillOffset -= cycles) > 0) {
                if (this.scrollAdjustA > 0) {
                    int needed = this.fillOffset;
                    // The budget loses 384 for each whole 448 cycles skipped; with 900 that is 900
                    // / 448 = 2, so 768.
                    this.dmaBudget = this.dmaBudget - (needed / 448) * 384;
                    this.cycleCounter += needed;
                    this.fillOffset = 0;
                    cycles += needed;
                }
            }
            return cycles;
        }
        // A line index below lineBase means a visible line has just ended; otherwise the frame has
        // ended.
        if (this.lineIndex < this.lineBase) {
            // step this line's shift toward 0 or 8
            if (this.hiPass) {
                // markDirty runs only when the shift really changes, so a line already at 0 or 8
                // does not force a redraw.
                if (this.counters[this.lineIndex] > 0) {
                    --this.counters[this.lineIndex];
                    this.markDirty(Integer.MIN_VALUE);
                }
            } else if (this.counters[this.lineIndex] < 8) {
                ++this.counters[this.lineIndex];
                this.markDirty(Integer.MIN_VALUE);
            }
            // rowLimit is the line index where the next character row starts; it moves on by
            // charWidth at each row boundary.
            if (this.lineIndex == this.rowLimit) {
                // A positive budget left at a row boundary goes to handleDmaUnderrun before the
                // budget is restarted below.
                if (this.dmaBudget > 0) {
                    this.handleDmaUnderrun();
                }
                // lineState 32 is set at frame end, so the first row boundary of a new frame
                // restarts at row 0; with lineOffset 0 it prepares and builds row 0, and the
                // offset of 80 makes later rows follow in 80-entry steps.
                if (this.lineState == 32) {
                    this.lineState = 0;
                    this.rowCounter = 0;
                    if (this.lineOffset == 0) {
                        this.prepare();
                        // A pixelDepth of 8 picks buildLineA; any other depth picks buildLineB.
                        if (this.pixelDepth == 8) {
                            this.buildLineA(0, 0);
                        } else {
                            this.buildLineB(0, 0);
                        }
                        this.lineOffset = 80;
                    }
                } else if (this.lineOffset >= 0) {
                    if (this.pixelDepth == 8) {
                        this.buildLineA(++this.rowCounter, this.lineOffset);
                    } else {
                        this.buildLineB(++this.rowCounter, this.lineOffset);
                    }
                    this.lineOffset += 80;
                } else {
                    ++this.rowCounter;
                }
                this.writeLineBuffer();
                // The budget restarts for the new row from cursorDmaStep, less scrollAdjustB for
                // this line.
                this.dmaBudget = this.cursorDmaStep - this.scrollAdjustB;
                this.rowLimit += this.charWidth;
                // cycleCounter is advanced by scrollAdjustA, and the same amount is added to the
                // returned cycles. fillOffset gets whatever remains of lineWidth.
                this.cycleLimit = this.timingTable[++this.lineIndex];
                this.cycleCounter += this.scrollAdjustA;
                this.fillOffset = this.lineWidth - this.scrollAdjustA - cycles;
                return this.scrollAdjustA + cycles;
            }
            // On a line that is not a row boundary, only scrollAdjustB is taken from the running
            // budget.
            this.writeLineBuffer();
            this.dmaBudget -= this.scrollAdjustB;
            this.cycleLimit = this.timingTable[++this.lineIndex];
            this.cycleCounter += this.scrollAdjustA;
            this.fillOffset = this.lineWidth - this.scrollAdjustA - cycles;
            return this.scrollAdjustA + cycles;
        }
        // end of frame
        this.lineState = 32;
        // lineState 32 makes the next row boundary act as the first one of a new frame.
        if (this.irq) {
            this.pio.setBit(1);
        }
        this.rowLimit = 0;
        this.cycleLimit = 0;
        this.lineIndex = 0;
        // Subtracting lineCycles instead of zeroing keeps any overshoot for the next frame.
        this.cycleCounter -= this.lineCycles;
        if (++this.lineCounter >= this.rasterLines) {
            // Parsed as (framePhase + 1) & 3, so the phase cycles 0, 1, 2, 3, 0; example 3 becomes
            // 0. It picks the lineInvert and attrPattern entries used by the tile draws.
            this.framePhase = this.framePhase + 1 & 3;
            this.lineCounter = 0;
        }
        this.renderLine();
        // Both flags are cleared together, so one pending request and one flush request lead to a
        // single whole-display markDirty.
        if (this.needsFlush || this.pending) {
            this.pending = false;
            this.needsFlush = false;
            super.markDirty(Integer.MIN_VALUE);
        }
        this.setRasterActive(this.cursorVisible && this.hiColor);
        // No scrollAdjustA is added at frame end; the caller gets back exactly the cycles it
        // passed.
        return cycles;
    }

    // --- Tile drawing: bitmap rows first, then 80 cells per text row ---

    final void drawTilesPlain() {
        // With invertVideo off, cells with bit 14 set take underlayGlyphRow; with it on, cells with
        // bit 14 clear do. On phases where attrPattern is set, bit 15 flips that choice.
        int invertMask = this.invertVideo ? 0 : 16384;
        boolean invertLines = lineInvert[framePhase];
        boolean invertChars = attrPattern[framePhase];
        int rowBase = 0;
        // Pixel offset from one text row to the next: cellPitch pixel rows of 640. Example:
        // cellPitch 16 gives 10240.
        int step = cellPitch * 640;
        int cellIndex = 0;
        int bottom = this.bottomBorder;
        // The border below the bitmap is painted with blankColor before the bitmap pass.
        if (bottom > 0) {
            this.fillBlock(0, 400 - bottom, 640, bottom, this.blankColor);
        }
        // Buffer index where the bitmap pass stops. With bottom 0 it is 256000, which the writer
        // covers as 200 scanlines of two pixel rows each.
        final int blankStartRow = (400 - bottom) * 640;
        fillBlockRows(blankStartRow);
        for (int activeRow = 0; activeRow < this.rowsToDraw; activeRow++) {
            int col = 0, pixelX = 0;
            while (col < 80) {
                // Cells are read in order across all rows, rowsToDraw times 80 entries; the
                // palette index is the top 12 bits, cell >>> 20.
                int cell = this.drawRow[cellIndex];
                if (((cell & 0x4000) == invertMask) ^ (invertChars && (cell & 0x8000) == 32768)) {
                    this.underlayGlyphRow(rowBase + pixelX, step, cell, palette[cell >>> 20], invertLines);
                } else {
                    this.overlayGlyphRow(rowBase + pixelX, step, cell, palette[cell >>> 20], invertLines);
                }
                ++col;
                ++cellIndex;
                pixelX += 8;
            }
            rowBase += step;
        }
        // The output is flushed only after both the bitmap and text passes.
        this.output.flushAll(this.backgroundColor);
    }

    /**
     * Same as drawTilesPlain except the bitmap pass uses fillBlockRowsSimple, so the second pixel
     * row of each scanline shows the fill color instead of a copy.
     */
    final void drawTilesWithRows() {
        int invertMask = this.invertVideo ? 0 : 16384;
        boolean invertLines = lineInvert[framePhase];
        boolean invertChars = attrPattern[framePhase];
        int rowBase = 0;
        int step = this.cellPitch * 640;
        int cellIndex = 0;
        final int bottomBorder = this.bottomBorder;
        if (bottomBorder > 0) {
            this.fillBlock(0, 400 - bottomBorder, 640, bottomBorder, this.blankColor);
        }
        final int blankStartRow = (400 - bottomBorder) * 640;
        fillBlockRowsSimple(blankStartRow);
        for (int activeRow = 0; activeRow < this.rowsToDraw; activeRow++) {
            int col = 0;
            int pixelX = 0;
            while (col < 80) {
                int cell;
                // Same underlay or overlay test as in drawTilesPlain, with the cell read inside
                // the condition.
                if ((((cell = this.drawRow[cellIndex]) & 0x4000) == invertMask) ^ (invertChars && (cell & 0x8000) == 0x8000)) {
                    this.underlayGlyphRow(rowBase + pixelX, step, cell, palette[cell >>> 20], invertLines);
                } else {
                    this.overlayGlyphRow(rowBase + pixelX, step, cell, palette[cell >>> 20], invertLines);
                }
                ++col;
                ++cellIndex;
                pixelX += 8;
            }
            rowBase += step;
        }
        this.output.flushAll(this.backgroundColor);
    }

    /**
     * When graphicsMode is not 2 and invertVideo is on, only a border line in palette[7] is drawn
     * and nothing is flushed; otherwise the bitmap is drawn with no text cells.
     */
    final void drawTopRowsPlain() {
        boolean borderOnly = this.graphicsMode != 2 && this.invertVideo;
        if (borderOnly) {
            this.fillBorderLine(palette[7]);
            return;
        }
        int visibleRows;
        // visibleRows is below 400 whenever bottomBorder is positive, and only then is the border
        // filled.
        if ((visibleRows = 400 - this.bottomBorder) < 400) {
            this.fillBlock(0, visibleRows, 640, this.bottomBorder, this.blankColor);
        }
        final int blankStartRow = visibleRows * 640;
        fillBlockRows(blankStartRow);
        for (int i = 0; i < visibleRows; ++i) {
            // Clears bits 23 and up, so a later cell >>> 20 gives a palette index of 0..7; example
            // 0xFFF00000 becomes 0x700000, index 7. Bits 14 and 15 are kept.
            this.drawRow[i] &= 0x7FFFFF;
        }
        this.output.flushAll(this.backgroundColor);
    }

    /**
     * Same as drawTopRowsPlain except the bitmap pass uses fillBlockRowsSimple.
     */
    final void drawTopRowsWithRows() {
        boolean borderOnly = this.graphicsMode != 2 && this.invertVideo;
        if (borderOnly) {
            this.fillBorderLine(palette[7]);
            return;
        }
        int visibleRows;
        if ((visibleRows = 400 - this.bottomBorder) < 400) {
            this.fillBlock(0, visibleRows, 640, this.bottomBorder, this.blankColor);
        }
        final int blankStartRow = visibleRows * 640;
        fillBlockRowsSimple(blankStartRow);
        for (int i = 0; i < visibleRows; ++i) {
            this.drawRow[i] &= 0x7FFFFF;
        }
        this.output.flushAll(this.backgroundColor);
    }

    // --- Bitmap scanline writers. A line with a non-zero shift starts with that many
    // fill pixels and drops the pixels that would run past the end of the line. ---

    /** Writes each scanline twice, on two adjacent pixel rows. */
    private void fillBlockRows(int limit) {
        // rowLimit starts at -640 so the first += 1280 gives 640, the end of the first pixel row;
        // each scanline covers 1280 buffer entries, its own row plus the row below.
        int scanlineNo = 0, pixelRow = 0, rowLimit = -640, sourceIndex = 0;
        // A do-while writes at least one scanline even when limit is 0 or less; after each
        // scanline pixelRow jumps over the row below.
        do {
            int left = this.counters[scanlineNo];
            final int[] row = lineCache[scanlineNo++];
            // row[0..7] are the colors for 3-bit pixel values and row[8] is the fill color, so
            // each lineCache entry needs at least 9 values.
            int fillColor = row[8];
            rowLimit += 1280;
            if (left == 0) {
                do {
                    // The masked word holds three bit planes in bytes 0, 1 and 2; pixel k takes
                    // bit 7-k of each plane, and bits2 and bits3 line the higher planes up with
                    // it. Example: 0x800080 gives index 1 | 4 = 5 for the first pixel.
                    int bits1 = bitData[sourceIndex++] & bitMask;
                    int bits2 = bits1 >>> 7;
                    int bits3 = bits2 >>> 7;
                    // Each color goes to this pixel and to the one 640 entries below it.
                    pixelBuffer[pixelRow + 640] = pixelBuffer[pixelRow] = row[(bits1 & 128 | bits2 & 256 | bits3 & 512) >>> 7];
                    pixelBuffer[pixelRow + 641] = pixelBuffer[pixelRow + 1] = row[(bits1 & 64 | bits2 & 128 | bits3 & 256) >>> 6];
                    pixelBuffer[pixelRow + 642] = pixelBuffer[pixelRow + 2] = row[(bits1 & 32 | bits2 & 64 | bits3 & 128) >>> 5];
                    pixelBuffer[pixelRow + 643] = pixelBuffer[pixelRow + 3] = row[(bits1 & 16 | bits2 & 32 | bits3 & 64) >>> 4];
                    pixelBuffer[pixelRow + 644] = pixelBuffer[pixelRow + 4] = row[(bits1 & 8 | bits2 & 16 | bits3 & 32) >>> 3];
                    pixelBuffer[pixelRow + 645] = pixelBuffer[pixelRow + 5] = row[(bits1 & 4 | bits2 & 8 | bits3 & 16) >>> 2];
                    pixelBuffer[pixelRow + 646] = pixelBuffer[pixelRow + 6] = row[(bits1 & 2 | bits2 & 4 | bits3 & 8) >>> 1];
                    pixelBuffer[pixelRow + 647] = pixelBuffer[pixelRow + 7] = row[bits1 & 1 | bits2 & 2 | bits3 & 4];
                    pixelRow += 8;
                } while (pixelRow < rowLimit);
            } else {
                // The shifted line has left fill pixels, 79 full source entries, then the 80th
                // entry cut off at rowLimit, so 8 - left of its pixels remain. Example: left 3
                // gives 3 + 632 + 5 = 640.
                int shiftEnd = left + pixelRow;
                for (; pixelRow < shiftEnd; pixelRow++) {
                    pixelBuffer[pixelRow] = fillColor;
                    pixelBuffer[pixelRow + 640] = fillColor;
                }
                for (int i = 0; i < 79; ++i) {
                    int bits1 = bitData[sourceIndex++] & bitMask;
                    int bits2 = bits1 >>> 7;
                    int bits3 = bits2 >>> 7;
                    pixelBuffer[pixelRow + 640] = pixelBuffer[pixelRow] = row[(bits1 & 128 | bits2 & 256 | bits3 & 512) >>> 7];
                    pixelBuffer[pixelRow + 641] = pixelBuffer[pixelRow + 1] = row[(bits1 & 64 | bits2 & 128 | bits3 & 256) >>> 6];
                    pixelBuffer[pixelRow + 642] = pixelBuffer[pixelRow + 2] = row[(bits1 & 32 | bits2 & 64 | bits3 & 128) >>> 5];
                    pixelBuffer[pixelRow + 643] = pixelBuffer[pixelRow + 3] = row[(bits1 & 16 | bits2 & 32 | bits3 & 64) >>> 4];
                    pixelBuffer[pixelRow + 644] = pixelBuffer[pixelRow + 4] = row[(bits1 & 8 | bits2 & 16 | bits3 & 32) >>> 3];
                    pixelBuffer[pixelRow + 645] = pixelBuffer[pixelRow + 5] = row[(bits1 & 4 | bits2 & 8 | bits3 & 16) >>> 2];
                    pixelBuffer[pixelRow + 646] = pixelBuffer[pixelRow + 6] = row[(bits1 & 2 | bits2 & 4 | bits3 & 8) >>> 1];
                    pixelBuffer[pixelRow + 647] = pixelBuffer[pixelRow + 7] = row[bits1 & 1 | bits2 & 2 | bits3 & 4];
                    pixelRow += 8;
                }
                // The 80th entry is read even when left is 8 and none of its pixels fit, so every
                // scanline uses exactly 80 source entries.
                int bits1 = bitData[sourceIndex++] & bitMask;
                int bits2 = bits1 >>> 7;
                int bits3 = bits2 >>> 7;
                // Each remaining pixel is written only while it stays inside the current pixel
                // row, so pixels that would spill into the next row are dropped.
                if (pixelRow < rowLimit) {
                    pixelBuffer[pixelRow + 640] = pixelBuffer[pixelRow] = row[(bits1 & 128 | bits2 & 256 | bits3 & 512) >>> 7];
                    if (++pixelRow < rowLimit) {
                        pixelBuffer[pixelRow + 640] = pixelBuffer[pixelRow] = row[(bits1 & 64 | bits2 & 128 | bits3 & 256)
                                >>> 6];
                        if (++pixelRow < rowLimit) {
                            pixelBuffer[pixelRow + 640] = pixelBuffer[pixelRow] = row[(bits1 & 32 | bits2 & 64 | bits3 & 128)
                                    >>> 5];
                            if (++pixelRow < rowLimit) {
                                pixelBuffer[pixelRow + 640] = pixelBuffer[pixelRow] = row[(bits1 & 16 | bits2 & 32 | bits3 & 64)
                                        >>> 4];
                                if (++pixelRow < rowLimit) {
                                    pixelBuffer[pixelRow + 640] = pixelBuffer[pixelRow] = row[(bits1 & 8 | bits2 & 16 | bits3 & 32)
                                            >>> 3];
                                    if (++pixelRow < rowLimit) {
                                        pixelBuffer[pixelRow + 640] = pixelBuffer[pixelRow] = row[(bits1 & 4 | bits2 & 8 | bits3 & 16)
                                                >>> 2];
                                        if (++pixelRow < rowLimit) {
                                            pixelBuffer[pixelRow + 640] = pixelBuffer[pixelRow] = row[(bits1 & 2 | bits2 & 4 | bits3 & 8)
                                                    >>> 1];
                                            if (++pixelRow < rowLimit) {
                                                pixelBuffer[pixelRow + 640] = pixelBuffer[pixelRow] = row[bits1 & 1
                                                        | bits2 & 2 | bits3 & 4];
                                                ++pixelRow;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } while ((pixelRow += 640) < limit);

    }

    /** Writes each scanline once, with the pixel row below it set to the line's fill color. */
    private void fillBlockRowsSimple(int limit) {
        // Same walk as fillBlockRows: 1280 buffer entries and 80 source entries per scanline.
        int scanlineNo = 0, pixelRow = 0, rowLimit = -640, sourceIndex = 0;
        do {
            int left = this.counters[scanlineNo];
            final int[] row = lineCache[scanlineNo++];
            int fillColor = row[8];
            rowLimit += 1280;
            if (left == 0) {
                do {
                    int bits1 = bitData[sourceIndex++] & bitMask;
                    int bits2 = bits1 >>> 7;
                    int bits3 = bits2 >>> 7;
                    pixelBuffer[pixelRow] = row[(bits1 & 128 | bits2 & 256 | bits3 & 512) >>> 7];
                    pixelBuffer[pixelRow + 1] = row[(bits1 & 64 | bits2 & 128 | bits3 & 256) >>> 6];
                    pixelBuffer[pixelRow + 2] = row[(bits1 & 32 | bits2 & 64 | bits3 & 128) >>> 5];
                    pixelBuffer[pixelRow + 3] = row[(bits1 & 16 | bits2 & 32 | bits3 & 64) >>> 4];
                    pixelBuffer[pixelRow + 4] = row[(bits1 & 8 | bits2 & 16 | bits3 & 32) >>> 3];
                    pixelBuffer[pixelRow + 5] = row[(bits1 & 4 | bits2 & 8 | bits3 & 16) >>> 2];
                    pixelBuffer[pixelRow + 6] = row[(bits1 & 2 | bits2 & 4 | bits3 & 8) >>> 1];
                    pixelBuffer[pixelRow + 7] = row[bits1 & 1 | bits2 & 2 | bits3 & 4];
                    // The row below gets the line's fill color, not a copy of the pixels.
                    pixelBuffer[pixelRow + 640] = fillColor;
                    pixelBuffer[pixelRow + 641] = fillColor;
                    pixelBuffer[pixelRow + 642] = fillColor;
                    pixelBuffer[pixelRow + 643] = fillColor;
                    pixelBuffer[pixelRow + 644] = fillColor;
                    pixelBuffer[pixelRow + 645] = fillColor;
                    pixelBuffer[pixelRow + 646] = fillColor;
                    pixelBuffer[pixelRow + 647] = fillColor;
                    pixelRow += 8;
                } while (pixelRow < rowLimit);
            } else {
                // The shift padding is fill color on both pixel rows.
                int shiftEnd = left + pixelRow;
                for (; pixelRow < shiftEnd; pixelRow++) {
                    pixelBuffer[pixelRow] = fillColor;
                    pixelBuffer[pixelRow + 640] = fillColor;
                }
                for (int i = 0; i < 79; ++i) {
                    int bits1 = bitData[sourceIndex++] & bitMask;
                    int bits2 = bits1 >>> 7;
                    int bits3 = bits2 >>> 7;
                    pixelBuffer[pixelRow] = row[(bits1 & 128 | bits2 & 256 | bits3 & 512) >>> 7];
                    pixelBuffer[pixelRow + 1] = row[(bits1 & 64 | bits2 & 128 | bits3 & 256) >>> 6];
                    pixelBuffer[pixelRow + 2] = row[(bits1 & 32 | bits2 & 64 | bits3 & 128) >>> 5];
                    pixelBuffer[pixelRow + 3] = row[(bits1 & 16 | bits2 & 32 | bits3 & 64) >>> 4];
                    pixelBuffer[pixelRow + 4] = row[(bits1 & 8 | bits2 & 16 | bits3 & 32) >>> 3];
                    pixelBuffer[pixelRow + 5] = row[(bits1 & 4 | bits2 & 8 | bits3 & 16) >>> 2];
                    pixelBuffer[pixelRow + 6] = row[(bits1 & 2 | bits2 & 4 | bits3 & 8) >>> 1];
                    pixelBuffer[pixelRow + 7] = row[bits1 & 1 | bits2 & 2 | bits3 & 4];
                    pixelBuffer[pixelRow + 640] = fillColor;
                    pixelBuffer[pixelRow + 641] = fillColor;
                    pixelBuffer[pixelRow + 642] = fillColor;
                    pixelBuffer[pixelRow + 643] = fillColor;
                    pixelBuffer[pixelRow + 644] = fillColor;
                    pixelBuffer[pixelRow + 645] = fillColor;
                    pixelBuffer[pixelRow + 646] = fillColor;
                    pixelBuffer[pixelRow + 647] = fillColor;
                    pixelRow += 8;
                }
                // The last entry is read even when none of its pixels fit, keeping 80 source
                // entries per scanline.
                int bits1 = bitData[sourceIndex++] & bitMask;
                int bits2 = bits1 >>> 7;
                int bits3 = bits2 >>> 7;
                // Each pixel and its fill below are written only while inside the current pixel
                // row.
                if (pixelRow < rowLimit) {
                    pixelBuffer[pixelRow] = row[(bits1 & 128 | bits2 & 256 | bits3 & 512) >>> 7];
                    pixelBuffer[pixelRow + 640] = fillColor;
                    if (++pixelRow < rowLimit) {
                        pixelBuffer[pixelRow] = row[(bits1 & 64 | bits2 & 128 | bits3 & 256) >>> 6];
                        pixelBuffer[pixelRow + 640] = fillColor;
                        if (++pixelRow < rowLimit) {
                            pixelBuffer[pixelRow] = row[(bits1 & 32 | bits2 & 64 | bits3 & 128) >>> 5];
                            pixelBuffer[pixelRow + 640] = fillColor;
                            if (++pixelRow < rowLimit) {
                                pixelBuffer[pixelRow] = row[(bits1 & 16 | bits2 & 32 | bits3 & 64) >>> 4];
                                pixelBuffer[pixelRow + 640] = fillColor;
                                if (++pixelRow < rowLimit) {
                                    pixelBuffer[pixelRow] = row[(bits1 & 8 | bits2 & 16 | bits3 & 32) >>> 3];
                                    pixelBuffer[pixelRow + 640] = fillColor;
                                    if (++pixelRow < rowLimit) {
                                        pixelBuffer[pixelRow] = row[(bits1 & 4 | bits2 & 8 | bits3 & 16) >>> 2];
                                        pixelBuffer[pixelRow + 640] = fillColor;
                                        if (++pixelRow < rowLimit) {
                                            pixelBuffer[pixelRow] = row[(bits1 & 2 | bits2 & 4 | bits3 & 8) >>> 1];
                                            pixelBuffer[pixelRow + 640] = fillColor;
                                            if (++pixelRow < rowLimit) {
                                                pixelBuffer[pixelRow] = row[bits1 & 1 | bits2 & 2 | bits3 & 4];
                                                pixelBuffer[pixelRow + 640] = fillColor;
                                                ++pixelRow;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } while ((pixelRow += 640) < limit);

    }
}
