package hal8999.j80.raster;

/**
 * Draws 80 cells of 8 pixels per row into a 640-pixel-wide buffer of up to 400 lines. Each frame
 * it chooses between a changed-cell redraw and a full redraw by comparing the current state with
 * the state stored by the last frame.
 */
public class TileRenderer extends Crtc2 {
    /**
     * When set in the cell path, modeBits is left out of the state and only cell colours are
     * drawn. In the bitmap path, the whole screen is filled with one colour.
     */
    boolean blankScreen;
    /**
     * Consulted only by bitmap-path mode 3, and only when graphicsMode is 2.
     */
    boolean altForeground;
    boolean suspended;
    /**
     * Selects drawing variant 0–5 in renderLine. Any other value draws nothing but still stores
     * the state.
     */
    private int mask;
    /**
     * Bitmap words at 80 per bitmap row. Mode 5 takes its upper and lower 200 lines from the low
     * and high byte of the same words.
     */
    int[] bitData;
    /**
     * Colours for modes 3 and 5. Entries 0 and 7 give the bitmap-path foreground.
     */
    int[] altPalette;
    /**
     * ORed into the state compared each frame, so a change forces one full redraw.
     */
    int modeBits;
    /**
     * Cleared at the end of every drawn frame. On the bitmap path with unchanged state, false
     * means nothing is redrawn.
     */
    boolean dirty;

    /**
     * Redraws the screen into the pixel buffer. The path is chosen from the display mode and from
     * whether the display state changed since the previous frame.
     */
    final void renderLine() {
        // A non-negative lineOffset selects the cell path, where attributes apply per 8-pixel
        // cell. A negative one selects the bitmap path further down, which draws cells by their
        // bit-23 flag.
        if (lineOffset >= 0) {
            int state;
            if (!blankScreen && !suspended) {
                // dirtyFlags holds the state stored by the previous frame. Any change in stateWord
                // or modeBits sends this frame through the full-redraw switch, and storing state
                // at the end lets the next frame go back to changed-cell drawing.
                if ((state = stateWord | modeBits) == dirtyFlags) {
                    beginUpdate();
                    // A pending output makes beginCells treat this frame as a full redraw even
                    // though the state is unchanged.
                    fullRedraw = fullRedraw || outputPending;
                    switch (mask) {
                        case 0:
                            {
                                // When invertVideo is false, cells with bit 14 set take the first
                                // call; when it is true, cells with bit 14 clear do. On frames
                                // where attrPattern[framePhase] is set, the choice flips for
                                // highlighted cells. For example, with invertVideo false, bit 14
                                // set, bit 15 set and attrInv true, the cell takes the second
                                // call.
                                int attrMatch = invertVideo ? 0 : 16384;
                                // framePhase indexes both lineInvert and attrPattern, so it must
                                // stay within both arrays.
                                boolean lineInv = lineInvert[framePhase];
                                boolean attrInv = attrPattern[framePhase];
                                output.setViewport(8, cellPitch, fullRedraw);
                                int rowBase = 0;
                                // The buffer is 640 pixels wide, so one text row spans cellPitch
                                // lines. With cellPitch 16 the stride is 10240, and 25 rows fill
                                // 400 lines.
                                int rowStride = cellPitch * 640;
                                int bitBase = 0;
                                // Modes 0, 1 and 3 advance the bitmap index by cellPitch × 40 per
                                // text row, and mode 5 by cellPitch × 80. With cellPitch 16 these
                                // are 640 and 1280.
                                int bitStride = cellPitch * 40;
                                int cell = 0;
                                int row = 0;
                                int y = 0;
                                int charLine = 0;
                                while (row < rowsToDraw) {
                                    // Bit 19 (524288) is read from the first cell of the row only,
                                    // and it picks the drawing variant for all 80 cells of that
                                    // row.
                                    if ((drawRow[cell] & 524288) == 0) {
                                        for (int col = 0; col < 80; col++) {
                                            int value = drawRow[cell];
                                            boolean highlighted = (value & 32768) == 32768;
                                            // A cell is redrawn when its value changed since the
                                            // last frame, when row inversion meets bit 13, when a
                                            // highlighted cell (bit 15) meets altRow, or when the
                                            // fetcher asks for it. The full-redraw paths skip this
                                            // test and draw every cell.
                                            if (value != previousRow[cell] || invertRow && (value & 8192) == 8192
                                                    || highlighted && altRow || fetcher.needsRedraw(value)) {
                                                // This is the cell's left pixel: column 79 starts at
                                                // pixel 632.
                                                int x = col << 3;
                                                // The span is blitted before the cell call, and both
                                                // write to the same pixels, so the cell call comes
                                                // second.
                                                blitPlanarSpan(charLine, rowBase + x, rowStride, bitBase + col);
                                                if (((value & 16384) == attrMatch) ^ (highlighted && attrInv)) {
                                                    drawCellNoAttr(rowBase + x, rowStride, value, palette[value >>> 20], lineInv);
                                                } else {
                                                    drawCellMask(rowBase + x, rowStride, value, palette[value >>> 20], lineInv);
                                                }
                                                // Every cell drawn here is marked between beginCells
                                                // and commitCells, and cells that fail the test are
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
                                                    || highlighted && altRow || fetcher.needsRedraw(value)) {
                                                int x = col << 3;
                                                blitPlanarSpan(charLine, rowBase + x, rowStride, bitBase + col);
                                                if (((value & 16384) == attrMatch) ^ (highlighted && attrInv)) {
                                                    drawGlyphRowInverse(rowBase + x, rowStride, value, lineInv);
                                                } else {
                                                    drawGlyphRowPlain(rowBase + x, rowStride, value, lineInv);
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
                                    // charLine grows by charWidth per text row and feeds the span
                                    // blit. Only modes 0 and 1 track it.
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
                                    // Same row-flag and change tests as mode 0, with doubled
                                    // spans.
                                    if ((drawRow[cell] & 524288) == 0) {
                                        for (int col = 0; col < 80; col++) {
                                            int value = drawRow[cell];
                                            boolean highlighted = (value & 32768) == 32768;
                                            if (value != previousRow[cell] || invertRow && (value & 8192) == 8192
                                                    || highlighted && altRow || fetcher.needsRedraw(value)) {
                                                int x = col << 3;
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
                                                    || highlighted && altRow || fetcher.needsRedraw(value)) {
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
                                            // Modes 3 and 5 draw no span blit; the bitmap layer is
                                            // drawn after the cell fill.
                                            boolean highlighted = (value & 32768) == 32768;
                                            if (value != previousRow[cell] || invertRow && (value & 8192) == 8192
                                                    || highlighted && altRow || fetcher.needsRedraw(value)) {
                                                int x = col << 3;
                                                if (((value & 16384) == attrMatch) ^ (highlighted && attrInv)) {
                                                    // This branch passes the palette colour and
                                                    // blankColor in the reverse order of the other
                                                    // branch, and it gives the bitmap layer blankColor
                                                    // instead of the palette colour.
                                                    fillBlockRows(rowBase + x, rowStride, value, altPalette[value >>> 20], blankColor, lineInv, y);
                                                    drawBitsSolid(rowBase + x, rowStride, bitBase + col, blankColor);
                                                } else {
                                                    // Read once because the same colour goes to both the
                                                    // cell fill and the bitmap layer.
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
                                                    || highlighted && altRow || fetcher.needsRedraw(value)) {
                                                int x = col << 3;
                                                if (((value & 16384) == attrMatch) ^ (highlighted && attrInv)) {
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
                                // Mode 5 steps one bitmap row per pixel line, so its stride is
                                // twice that of mode 3.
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
                                                    || highlighted && altRow || fetcher.needsRedraw(value)) {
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
                                                    || highlighted && altRow || fetcher.needsRedraw(value)) {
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
                        default:
                            break;
                    }
                } else {
                    switch (mask) {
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
                                // Full redraws also repaint the strip below the text area, and the
                                // changed-cell paths never touch it. For example, bottomBorder 16
                                // fills lines 384–399.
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
                                            // There is no change test in this loop: every cell is
                                            // drawn.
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
                                // Every cell was drawn and none was marked, so the whole frame is
                                // committed.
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
                beginUpdate();
                fullRedraw = fullRedraw || outputPending;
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
                                        || highlighted && altRow || fetcher.needsRedraw(value)) {
                                    int x = col << 3;
                                    if (((value & 16384) == attrMatch) ^ (highlighted && attrInv)) {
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
                                        || highlighted && altRow || fetcher.needsRedraw(value)) {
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
                    redrawChangedCells();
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
                redrawAllCells();
            }
            // These are reset only after drawing, because beginCells read fullRedraw above.
            // Storing state in dirtyFlags makes an unchanged next frame take the changed-cell
            // path.
            outputPending = false;
            fullRedraw = false;
            dirty = false;
            dirtyFlags = state;
            endUpdate();
            return;
        }
        if (!blankScreen && !suspended) {
            // The bitmap path picks its cell buffer from bufferSide every frame before reading
            // drawRow. The cell path uses drawRow as it already is.
            drawRow = rowBuffers[bufferSide];
            int state;
            // & binds tighter than |, so only bits 14–16 of stateWord (0x1c000) plus modeBits
            // decide between the flagged-cell redraw and the full switch below. A change in any
            // other stateWord bit does not force a full redraw on this path.
            if ((state = stateWord & 0x1c000 | modeBits) == dirtyFlags) {
                fullRedraw = fullRedraw || outputPending;
                if (dirty) {
                    switch (mask) {
                        case 0:
                            {
                                // Inverted video outside graphicsMode 2 gives one flat colour. The
                                // break skips the cell loop, so the redraw flags of this buffer
                                // stay set.
                                if (graphicsMode != 2 && invertVideo) {
                                    fillScreen(palette[7]);
                                    break;
                                }
                                output.setViewport(8, cellPitch, fullRedraw);
                                int rowBase = 0;
                                int rowStride = cellPitch * 640;
                                int bitBase = 0;
                                int bitStride = cellPitch * 40;
                                int cell = 0;
                                // Rows are scanned while their first line is above 400 −
                                // bottomBorder. For example, bottomBorder 16 with cellPitch 16
                                // gives 24 rows.
                                int visibleLines = 400 - bottomBorder;
                                int y = 0;
                                int charLine = 0;
                                while (y < visibleLines) {
                                    for (int x = 0; x < 640; x += 8) {
                                        // Bit 23 (8388608) flags a cell for redraw. Only flagged
                                        // cells are drawn, and the flag is cleared afterwards, so
                                        // a cell is drawn once per flagging.
                                        if ((drawRow[cell] & 8388608) == 8388608) {
                                            blitPlanarSpan(charLine, rowBase + x, rowStride, bitBase + (x >>> 3));
                                            output.markDirty(x, y);
                                            // 8388607 keeps bits 0–22, so this clears the redraw
                                            // flag together with any bit above it.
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
                                    fillScreen(palette[7]);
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
                                // Here altPalette[0] needs both altForeground and graphicsMode 2.
                                // Mode 5 ignores altForeground.
                                int foreground = altForeground && graphicsMode == 2 ? altPalette[0] : altPalette[7];
                                output.setViewport(8, cellPitch, fullRedraw);
                                int rowBase = 0;
                                int rowStride = cellPitch * 640;
                                int bitBase = 0;
                                // cellPitch × 40 is 80 words for every two pixel lines, which
                                // matches the loop below that writes two lines per bitmap row.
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
                                                // A pixel takes the foreground when its bit is set
                                                // in any of the three low bytes of the word. For
                                                // example, 0x000080, 0x008000 and 0x800000 each
                                                // light pixel 0.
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
                                                // The body runs before the end test, so every
                                                // flagged cell gets at least one line pair. With
                                                // cellPitch 16 it runs 8 times and reads bitmap rows
                                                // 80 words apart, which matches bitStride = 16 × 40
                                                // = 640.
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
                                // graphicsMode 2 alone selects altPalette[0]. altForeground is not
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
                                            // At line 200, bitIndex has moved 200 × 80 = 16000
                                            // words past the cell's column, so subtracting 16000
                                            // starts again at the first bitmap row. Lower line L
                                            // reads word (L − 200) × 80 + column. For example, a
                                            // cell starting at line 208 has base 16640 and reads
                                            // from 640. For a cell wholly above line 200, pixel
                                            // already equals end and this loop does not run.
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
                    // The state is unchanged and nothing is flagged, so nothing is drawn and the
                    // previous pixels are committed as they are.
                    output.setBackgroundRgb(backgroundColor);
                }
            } else {
                switch (mask) {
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
                            int foreground = altForeground && graphicsMode == 2 ? altPalette[0] : altPalette[7];
                            int visibleLines;
                            // The border strip is filled only when bottomBorder is positive.
                            // visibleLines × 640 is the pixel count given to the two-colour fill,
                            // for example 256000 when there is no border.
                            if ((visibleLines = 400 - bottomBorder) < 400) {
                                fillBlock(0, visibleLines, 640, bottomBorder, blankColor);
                            }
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
            // Same reset as the cell path. It runs even when nothing was drawn, so a set dirty
            // never carries into the next frame.
            outputPending = false;
            fullRedraw = false;
            dirty = false;
            dirtyFlags = state;
            return;
        }
        // Reached only on the bitmap path with a blanked or suspended screen. The whole buffer
        // takes one colour under the same inversion rule as modes 0 and 1, and no state is stored,
        // so the next visible frame compares against the old flags.
        fillScreen(graphicsMode != 2 && invertVideo ? palette[7] : blankColor);
    }
}
