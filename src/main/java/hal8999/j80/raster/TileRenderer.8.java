package hal8999.j80.raster;

public class TileRenderer extends Crtc2 {

  /**
   * One entry per source row. The blits that index lineCache need end to be at most 480 * 1280 =
   * 614400, or the row index runs past the array.
   */
  private static final int LINE_CACHE_ENTRIES = 480;

  int bitMask;
  // Per source row: eight colours for the 3-bit pixel index, entry 8 for the gap line.
  int[][] lineCache = new int[LINE_CACHE_ENTRIES][9];
  int[] bitData;

  // Draws the colour bitmap, repeating every source row on the output line below it.
  private void blitGlyphData(int end) {
    int row = 0;
    int pixel = 0;
    // Starts at -640 so the first += 1280 gives 640, the end of output line 0. Each row spans 80
    // words, and the outer step of 640 skips the copied line, so row 1 starts at 1280.
    int rowEnd = -640;
    int source = 0;
    do {
      int[] colours = lineCache[row++];
      rowEnd += 1280;
      do {
        // bitMask is applied before decoding, so a plane whose bits it clears adds 0 to every
        // index. The mask routines and mono blits read bitData unmasked.
        int low = bitData[source++] & bitMask;
        int mid = low >>> 7;
        int high = mid >>> 7;
        // Index = plane-0 bit | plane-1 bit << 1 | plane-2 bit << 2, with the planes in bits 0-7,
        // 8-15 and 16-23. Shifting by 7 and by 14 brings the three bits side by side. For the
        // leftmost pixel, bits 7, 15 and 23 all set give index 7.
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
  private void blitGlyphColumn(int row, int pixel, int span, int source) {
    // At least one row is drawn even if span is zero. Rows advance 1280 pixels and 80 words, so a
    // column starting at word c reads c, c+80, c+160 and so on.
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
  private void blitGlyphDataDoubled(int end) {
    int row = 0;
    int pixel = 0;
    int rowEnd = -640;
    int source = 0;
    do {
      int[] colours = lineCache[row++];
      // The gap colour is entry 8, outside the 0-7 range a 3-bit index can reach, so it only ever
      // fills the line below.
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
  private void blitGlyphColumnDoubled(int row, int pixel, int span, int source) {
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
  private void drawMaskColumn(int pixel, int span, int source, int colour) {
    int end = span + pixel;
    while (true) {
      int bits = bitData[source];
      // Each mask tests one bit position in all three planes. Pixels with no plane bit set are
      // left as they were, so earlier content shows through.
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

  // Like drawMaskColumn, but the colour steps through the palette every two rows.
  private void drawCycledMaskColumn(int pixel, int span, int source) {
    int end = span + pixel;
    int step = 0;
    while (true) {
      // The colour changes every two rows and repeats every 16. Rows 0-1 use palette[0], rows
      // 14-15 use palette[7], and row 16 is back to palette[0].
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
  private void drawMaskColumnSingle(int pixel, int span, int source, int colour) {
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
   * Cycled-colour form of drawMaskColumnSingle. Only the first line of each row is set, and the
   * colour steps every two rows through palette entries 0-7.
   */
  private void drawCycledMaskColumnSingle(int pixel, int span, int source) {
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
  private void blitMonoData(int end, int background, int foreground) {
    int pixel = 0;
    // 632 is the offset of the last word of the first line. After it is drawn, pixel += 648 (8 +
    // 640) jumps over the background line to the next row, so 632 becomes 1280.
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
      // end is checked only at row boundaries, so the last row started is always drawn to its full
      // width.
      if ((pixel += 648) >= end) {
        return;
      }
      lineEnd += 1280;
    }
  }

  // Line-per-row column: the first 200 lines take the low byte, the lines below take the second byte.
  private void drawMaskColumnHigh(int pixel, int span, int source, int colour) {
    int end = span + pixel;
    // 128000 is 200 lines of 640 pixels. The stride here is one output line per source row, not
    // two.
    int split = end < 128000 ? end : 128000;
    // Unlike the other column routines, the test comes before drawing, so a span of zero draws
    // nothing.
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
    // 16000 is 200 rows of 80 words, so output line 200 reads the second byte of source row 0 in
    // the same column. If the column starts below line 200, source must still count lines from the
    // top, or this index goes negative.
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
   * Cycled-colour form of drawMaskColumnHigh. The palette index changes every two output lines and
   * wraps after 16.
   */
  private void drawCycledMaskColumnHigh(int pixel, int span, int source) {
    int end = span + pixel;
    int split = end < 128000 ? end : 128000;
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
    // step is not reset, so the colour sequence carries on across line 200 without restarting.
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
  private void blitMonoDataHigh(int end, int background, int foreground) {
    int pixel = 0;
    int source = 0;
    int split = end < 128000 ? end : 128000;
    // As a do-while, the first word is drawn even when end is zero.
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
    // source is 16000 here whenever end reaches 128000, so line 200 restarts at word 0 and takes
    // bits 8-15. With end = 256000 the frame shows 400 lines from 16000 words.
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
}
