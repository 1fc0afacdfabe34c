package hal8999.j80.raster;

import java.util.Arrays;

// Draws 8-pixel-wide character cells into pixelBuffer.
// Every cell row is drawn twice (at off and off + 640), so one row step is 1280.
public class TileRenderer extends Crtc2 {

    // Blink period in ticks; the glyph is drawn while (tick % interval) < 16.
    private int interval;

    private void fillBlockRows(int off, int step, int attr, int hiClr, int loClr, boolean flip, int tick) {
        final int mode = attr & 0x3000;
        // The glyph is drawn only in mode 0, or in mode 0x2000 when flip is set; every other mode
        // leaves the glyph rows blank in hiClr.
        final boolean visible = mode == 0 || (flip && mode == 0x2000);
        int r, rowEnd;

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
                // Each row advances tick by 2, so skipping the bar row keeps the blink phase in
                // step with the rows below it.
                tick += 2;
                break;

            case 0x20000:   // last row is a solid bar
                // The end is pulled back one row step, so the loop stops before the bar row drawn
                // at rowEnd.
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

        if (!visible) {
            while (off < rowEnd) {
                Arrays.fill(pixelBuffer, off, off + 8, hiClr);
                Arrays.fill(pixelBuffer, off + 640, off + 648, hiClr);
                off += 1280;
            }
            return;
        }

        int[] rowPat = BitTables.getRow(attr);
        while (off < rowEnd) {
            // interval must not be zero, or this throws ArithmeticException.
            if (tick % interval < 16) {
                final var pat = rowPat[r];
                // Bit 0x80 is the leftmost pixel; set bits take loClr and clear bits take hiClr.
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
            // The pattern index wraps after 8 rows.
            r = (r + 1) & 7;
            tick += 2;
            off += 1280;
        }
    }
}
