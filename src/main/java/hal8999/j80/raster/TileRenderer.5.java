package hal8999.j80.raster;

// Draws 8-pixel-wide character cells, two scan lines per cell row, into the pixel buffer
public class TileRenderer extends Crtc2 {
    private int interval;

    // Render the cell rows from pixIdx up to pixIdx + pl; each row covers two 640-pixel scan lines
    private void fillRows(int pixIdx, int pl, int mode, int backCol, boolean align, int charRow) {
        int patternMode = mode & 0x3000;
        int pixEnd, ci;

        // Bits 16 and 17 pick which border rows get a solid fill: 0 none, 0x10000 the first,
        // 0x20000 the last, and both otherwise. Rows sit 1280 pixels apart, so pl is expected to
        // be a multiple of 1280.
        switch (mode & 0x30000) {
            case 0x00000000:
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
                // Skip one cell row, which is two 640-pixel scan lines.
                pixIdx += 1280;
                // Starting at 1 keeps ci equal to the row's position after the border row.
                ci = 1;
                charRow += 2;
                break;
            case 0x00020000:
                // Fill the last row with the colour picked from cellPitch
                pixEnd = pixIdx + pl - 1280;
                // (cellPitch - 2) is shifted first and then masked to 0..7. For example, cellPitch
                // 10 gives index 2, or 4 with wideChars.
                pixelBuffer[pixEnd+647] = pixelBuffer[pixEnd+646] = pixelBuffer[pixEnd+645] = pixelBuffer[pixEnd+644] =
                    pixelBuffer[pixEnd+643] = pixelBuffer[pixEnd+642] = pixelBuffer[pixEnd+641] = pixelBuffer[pixEnd+640] =
                    pixelBuffer[pixEnd+7]     = pixelBuffer[pixEnd+6]       = pixelBuffer[pixEnd+5]     = pixelBuffer[pixEnd+4] =
                    pixelBuffer[pixEnd+3]     = pixelBuffer[pixEnd+2]       = pixelBuffer[pixEnd+1]     = pixelBuffer[pixEnd] = palette[cellPitch - 2 >>> (wideChars ? 1 : 2) & 7];
                ci = 0;
                break;
            default:
                // Fill both the first and the last row
                pixEnd = pixIdx + pl - 1280;
                pixelBuffer[pixIdx+647] = pixelBuffer[pixIdx+646] = pixelBuffer[pixIdx+645] = pixelBuffer[pixIdx+644] =
                    pixelBuffer[pixIdx+643] = pixelBuffer[pixIdx+642] = pixelBuffer[pixIdx+641] = pixelBuffer[pixIdx+640] =
                    pixelBuffer[pixIdx+7]     = pixelBuffer[pixIdx+6]       = pixelBuffer[pixIdx+5]     = pixelBuffer[pixIdx+4] =
                    pixelBuffer[pixIdx+3]     = pixelBuffer[pixIdx+2]       = pixelBuffer[pixIdx+1]     = pixelBuffer[pixIdx] = palette[0];
                // With a single row (pl of 1280), pixEnd equals pixIdx, so this fill overwrites
                // the first-row fill.
                pixelBuffer[pixEnd+647] = pixelBuffer[pixEnd+646] = pixelBuffer[pixEnd+645] = pixelBuffer[pixEnd+644] =
                    pixelBuffer[pixEnd+643] = pixelBuffer[pixEnd+642] = pixelBuffer[pixEnd+641] = pixelBuffer[pixEnd+640] =
                    pixelBuffer[pixEnd+7]     = pixelBuffer[pixEnd+6]       = pixelBuffer[pixEnd+5]     = pixelBuffer[pixEnd+4] =
                    pixelBuffer[pixEnd+3]     = pixelBuffer[pixEnd+2]       = pixelBuffer[pixEnd+1]     = pixelBuffer[pixEnd] = palette[cellPitch - 2 >>> (wideChars ? 1 : 2) & 7];
                pixIdx += 1280;
                ci = 1;
                charRow += 2;
        }

        // A pattern is drawn only when patternMode is 0, or when it is 0x2000 with align set.
        // Returning here also skips the pattern fetch.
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

        // attrBufs[0] and attrBufs[1] are read below as the upper and lower scan-line bytes.
        fetcher.fetchPatterns(attrBufs, mode);

        // charRow grows by 2 per cell row, so it counts scan lines. interval must be non-zero, or
        // the % below throws ArithmeticException. The loop stops before any last row that was
        // already filled.
        for (; pixIdx < pixEnd; pixIdx += 1280) {
            // Only the first 16 lines of each interval show the pattern
            if (charRow % interval < 16) {
                int pbInt = palette[ci];
                int pb = attrBufs[0][ci];	// Bitmap byte pattern, upper scan line
                // Bit 7 is the leftmost pixel. Set bits take palette[ci] and clear bits take the
                // background.
                pixelBuffer[pixIdx]   = ((pb & 0x80) == 0) ? backCol : pbInt;
                pixelBuffer[pixIdx+1] = ((pb & 0x40) == 0) ? backCol : pbInt;
                pixelBuffer[pixIdx+2] = ((pb & 0x20) == 0) ? backCol : pbInt;
                pixelBuffer[pixIdx+3] = ((pb & 0x10) == 0) ? backCol : pbInt;
                pixelBuffer[pixIdx+4] = ((pb & 0x08) == 0) ? backCol : pbInt;
                pixelBuffer[pixIdx+5] = ((pb & 0x04) == 0) ? backCol : pbInt;
                pixelBuffer[pixIdx+6] = ((pb & 0x02) == 0) ? backCol : pbInt;
                pixelBuffer[pixIdx+7] = ((pb & 0x01) == 0) ? backCol : pbInt;

                pb = attrBufs[1][ci];	// Bitmap byte pattern, lower scan line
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
            // The index wraps after 8 rows, so the palette and both attrBufs rows need at least 8
            // entries.
            ci = (ci + 1) & 0x07;
            charRow += 2;
        }
    }

}
