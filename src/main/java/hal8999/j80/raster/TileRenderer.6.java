package hal8999.j80.raster;

/**
 * Cell strip rendering into the pixel buffer.
 *
 * <p>Each cell is 8 pixels wide and covers two buffer lines 640 entries apart;
 * successive cells of a strip are 1280 entries apart.
 */
public class TileRenderer extends Crtc2 {

    /**
     * Row period of the pattern window. Only rows whose remainder falls below 16 show fetched
     * bits.
     */
    private int interval;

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
        // row counts buffer lines down the strip and moves by 2 per cell, including a solid first
        // cell.
        int row = initialRowAddress;
        int idx;
        int pattern;
        int color;
        boolean plain;

        int mask = lineParams & 0x3000;

        final int end;
        int p = pointer;

        switch (lineParams & 0x30000) {
            case 0:
                end = pointer + wc;
                // plain is true for mask 0x1000 or 0x3000 whatever the blink state, and for 0x2000
                // only while cursorBlinkOn is false. Mask 0 always draws the pattern.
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
                // end marks the start of the last cell, so the loop below stops before it and
                // never overwrites the solid cell. With wc = 5120 (four cells), end is pointer +
                // 3840 and the loop covers offsets 0, 1280 and 2560.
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
                // With wc = 1280 the first and last cell are the same cell, written twice here. p
                // then lies past end, so neither loop runs.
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
            // Solid cells are never reached here: p starts past a solid first cell and end stops
            // at a solid last cell.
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

        // Rows are fetched only on the pattern path. The plain branch has already returned, so no
        // fetch happens for a plain strip.
        fetcher.fetchRows(attrBuffers, lineParams);
        for (; p < end; p += 1280) {
            color = palette[idx];
            // Each cell advances row by 2 because it covers two buffer lines. With a start row of
            // 14 and an interval of 20, row 14 draws the pattern, rows 16 and 18 get the plain
            // palette color, and row 20 (20 % 20 = 0) draws the pattern again.
            if (row % interval < 16) {
                // pattern holds one line of the cell, one bit per pixel
                pattern = attrBuffers[0][idx];
                // Bit 0x80 is the leftmost pixel and bit 0x01 the rightmost.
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

            // idx picks both the palette entry and the column in each attrBuffers row, wrapping
            // every 8 cells. So palette and both attrBuffers rows need at least 8 entries.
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
                // With no solid cells, this returns before anything is drawn and leaves the strip
                // as it was.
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
                // The solid cell is written before the mask check, so it stays even when the rest
                // of the strip is skipped.
                if (mask != 0 && (!cursorBlinkOn || mask != 0x2000))
                    return;
                end = pointer + wc;
                p += 1280;
                idx = 1;
                row += 2;
                break;

            case 0x20000:
                // As in fillPattern, end is the start of the solid last cell, so the loop stops
                // before it. p and idx stay at the first cell.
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

        // One row of mask bits serves both lines of each cell. fillPattern instead fetches a
        // separate row per line.
        block = fetcher.getRow(lineParams);

        for (; p < end; p += 1280) {
            // Cells past the 16-row window keep their earlier pixels. idx and row still advance at
            // the bottom, so later cells stay aligned with their mask bits.
            if (row % interval < 16) {
                // Clear bits leave the pixel as it was, so earlier content shows through. Bit 0x80
                // maps to the leftmost pixel on both lines.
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

            // block needs at least 8 entries, since idx wraps every 8 cells.
            idx = (idx + 1) & 7;
            row += 2;
        }
    }
}
