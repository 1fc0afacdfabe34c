/*
 * Builds and draws an 80-column character screen into a 640-pixel-wide pixel buffer. buildLineA
 * and buildLineB read character codes, and optionally column/attribute byte pairs, from video
 * memory, then pack each cell into an int word in drawRow. That word holds the code in its low
 * bits, flag bits from 0x100 to 0x20000, the row-shift bit 0x40000 latched by onSyncTick, and a
 * palette index read by cell >>> 20; buildLineB spreads each even-column code across two cells.
 * renderLine walks rowsToDraw rows of these words, either redrawing every cell or, when stateWord
 * is unchanged since the last render, only cells that differ from previousRow. State such as
 * rowAddress, repeatCount, blankRows, lastAttrWord and the alternating bufferIndex carries from
 * one build call to the next, so each call continues reading where the previous one stopped.
 */
package hal8999.j80.raster;

import emu.j80.MachineConfig;
import app.setup.Config;

public final class ScreenRenderer extends Crtc2
{
  // Row-shift flag (bit 18 of each cell word), latched by onSyncTick
  private int attrFlags;

  // ── Constructor ───────────────────────────────────────────────────────

  public ScreenRenderer(MachineConfig machine, int[] screen,
                        PcgCrtc pcg, Config pcgData)
  {
    super(machine, screen, pcg, pcgData);
  }

  // ── Row-shift flag ────────────────────────────────────────────────────

  /** Latches bit 3 of the value as the row-shift flag (bit 18 of each cell word). */
  @Override
  public final void onSyncTick(int value)
  {
    // Masking with 8 and shifting by 15 moves bit 3 to 0x40000: a value of 0x0C gives 0x40000 and
    // 0x07 gives 0. The build methods OR this into every cell word they produce afterwards, and
    // renderLine reads it from the row's first cell to choose the shifted layout.
    attrFlags     = (value & 8) << 15;
  }

  // ── Render one scanline ────────────────────────────────────────────────
  @Override
  final void renderLine()
  {
    // A negative lineOffset means this call draws a top or bottom border line instead of character
    // rows.
    if (lineOffset >= 0)
    {
      // dirtyFlags is set to stateWord after every render, so the incremental pass runs only while
      // stateWord has not changed since the previous render; any change forces a full redraw.
      if (stateWord == dirtyFlags)
      {
        // ── Incremental pass: redraw only cells that changed ──────────
        loadPreviousRow ();
        // A pending output turns this incremental pass into a full-viewport update for
        // setViewport, while the cells are still compared individually.
        fullRedraw = fullRedraw || outputPending;
        // With invertVideo the comparison target flips from 0x4000 to 0, so the same cell bit
        // selects the opposite colour order.
        int lm = invertVideo ? 0 : 16384;   // colour-bit value drawn as normal video
        // Both flags are looked up by framePhase, so blinking text and the cursor change between
        // frames without the cell words changing.
        boolean blinkOn = lineInvert [framePhase];
        boolean cursorOn = attrPattern [framePhase];
        output.setViewport(8, cellPitch, fullRedraw);
        int pixelPos = 0;
        // Each character row spans cellPitch output lines of 640 pixels; cellPitch 16 gives
        // 10240.
        int drawPitch = cellPitch * 640;
        // drawPos indexes drawRow and previousRow together, advancing by one per cell, 80 per row,
        // so both arrays must share the same layout.
        int drawPos = 0;
        // lineY counts output lines at the top of the current character row and is what markDirty
        // and markRowsDirty receive.
        int lineY = 0;

        for (int row = 0; row < rowsToDraw; row++)
        {
          // The row-shift bit is read only from the row's first cell, which the build methods set
          // from the same attrFlags value for every cell of a plain text row.
          if ((drawRow [drawPos] & 0x40000) == 0)
          {
            for (int col = 0; col < 80; col++)
            {
              int cell = drawRow [drawPos];
              // Cells with the blink bit are redrawn whenever invertRow is set, and cursor cells
              // whenever altRow is set, even if the word itself is unchanged.
              boolean cursorBit = (cell & 0x8000) == 0x8000;
              // Skip cells unchanged since last frame
              if (cell != previousRow [drawPos] || invertRow && (cell & 0x2000) == 0x2000
                  || cursorBit && altRow || fetcher.isDirty (cell))
              {
                // Each cell is eight pixels wide, so column 79 starts at x = 632.
                int cellX = col << 3;
                // Colour bit and cursor decide whether fore/back colours swap
                if (((cell & 0x4000) == lm) ^ (cursorBit && cursorOn))
                {
                  // The two branches pass palette [cell >>> 20] and blankColor in opposite order,
                  // which is how the colour bit and the cursor swap the cell's colours.
                  drawGlyphRow (pixelPos + cellX, drawPitch, cell, palette [cell >>> 20], blankColor, blinkOn);
                }
                else
                {
                  drawGlyphRow (pixelPos + cellX, drawPitch, cell, blankColor, palette [cell >>> 20], blinkOn);
                }
                // Only redrawn cells are reported, so flushDirty can update just those areas.
                output.markDirty(cellX, lineY);
              }
              drawPos++;
            }
          }
          else
          {
            // Row shifted right by one pixel; the last cell is drawn seven pixels wide
            int cellX = 1;
            // Shifted rows skip the per-cell comparison and are redrawn in full and reported as
            // whole rows; 79 cells start at x = 1, 9, ..., 625.
            for (int col = 0; col < 79; col++)
            {
              int cell = drawRow [drawPos];
              if (((cell & 0x4000) == lm) ^ (cursorOn && (cell & 0x8000) == 0x8000))
              {
                drawGlyphRow (pixelPos + cellX, drawPitch, cell, palette [cell >>> 20], blankColor, blinkOn);
              }
              else
              {
                drawGlyphRow (pixelPos + cellX, drawPitch, cell, blankColor, palette [cell >>> 20], blinkOn);
              }
              drawPos++;
              cellX += 8;
            }
            // After the loop cellX is 1 + 79 * 8 = 633, so the seven-pixel last cell covers x =
            // 633..639 and the row stays within 640 pixels.
            int cell = drawRow [drawPos];
            if (((cell & 0x4000) == lm) ^ (cursorOn && (cell & 0x8000) == 0x8000))
            {
              fillCellRow (pixelPos + cellX, drawPitch, cell, palette [cell >>> 20], blankColor, blinkOn);
            }
            else
            {
              fillCellRow (pixelPos + cellX, drawPitch, cell, blankColor, palette [cell >>> 20], blinkOn);
            }
            output.markRowsDirty(lineY);
            drawPos++;
          }
          // pixelPos moves down one character row (cellPitch output lines), while lineY tracks the
          // same step in output lines.
          pixelPos += drawPitch;
          lineY += cellPitch;
        }

        //Set backdrop color
        output.flushDirty(backgroundColor);
      }
      else
      {
        // ── Full redraw of every cell ─────────────────────────────────
        int lm = invertVideo ? 0 : 16384;
        boolean blinkOn = lineInvert [framePhase];
        boolean cursorOn = attrPattern [framePhase];
        int pixelPos = 0;
        int drawPitch = cellPitch * 640;
        int drawPos = 0;
        // The full path also clears a bottom strip that the incremental path never touches.
        if (bottomBorder > 0)
        {
          // Assumes a 400-line buffer: the bottom bottomBorder lines are cleared only on a
          // full redraw.
          fillBlock (0, 400 - bottomBorder, 640, bottomBorder, blankColor);
        }

        // Same cell layout as the incremental pass, but every cell is drawn and the whole buffer
        // is flushed at the end.
        for (int row = 0; row < rowsToDraw; row++)
        {
          if ((drawRow [drawPos] & 0x40000) == 0)
          {
            int cellX = 0;
            for (int col = 0; col < 80; col++)
            {
              int cell = drawRow [drawPos];
              if (((cell & 0x4000) == lm) ^ (cursorOn && (cell & 0x8000) == 0x8000))
              {
                drawGlyphRow (pixelPos + cellX, drawPitch, cell, palette [cell >>> 20], blankColor, blinkOn);
              }
              else
              {
                drawGlyphRow (pixelPos + cellX, drawPitch, cell, blankColor, palette [cell >>> 20], blinkOn);
              }
              drawPos++;
              cellX += 8;
            }
          }
          else
          {
            // Row shifted right by one pixel; the last cell is drawn seven pixels wide
            int cellX = 1;
            for (int col = 0; col < 79; col++)
            {
              int cell = drawRow [drawPos];
              if (((cell & 0x4000) == lm) ^ (cursorOn && (cell & 0x8000) == 0x8000))
              {
                drawGlyphRow (pixelPos + cellX, drawPitch, cell, palette [cell >>> 20], blankColor, blinkOn);
              }
              else
              {
                drawGlyphRow (pixelPos + cellX, drawPitch, cell, blankColor, palette [cell >>> 20], blinkOn);
              }
              drawPos++;
              cellX += 8;
            }
            int cell = drawRow [drawPos];
            if (((cell & 0x4000) == lm) ^ (cursorOn && (cell & 0x8000) == 0x8000))
            {
              fillCellRow (pixelPos + cellX, drawPitch, cell, palette [cell >>> 20], blankColor, blinkOn);
            }
            else
            {
              fillCellRow (pixelPos + cellX, drawPitch, cell, blankColor, palette [cell >>> 20], blinkOn);
            }
            drawPos++;
          }
          pixelPos += drawPitch;
        }

        //Set backdrop color
        output.flushAll(backgroundColor);
      }
      // Clearing these flags and copying stateWord into dirtyFlags lets the next render take the
      // incremental path.
      outputPending = false;
      fullRedraw = false;
      dirtyFlags = stateWord;
      // Toggle row buffer for next scanline.
      swapRowBuffers ();
      return;
    }
    // ── Top/bottom border line ────────────────────────────
    fillBorderLine (graphicsMode !=  2 && invertVideo ? palette [7] : blankColor);
  }


  // ── fillCellRow ───────────────────────────────────────────────────────────

  /**
   * Draws one cell seven pixels wide; used for the last cell of a shifted row.
   * Each glyph row covers two output lines (1280 pixels).
   */
  private void fillCellRow (int pixelPos, int drawPitch, int cell, int blankVal, int foreVal, boolean rev)
  {
    // Bits 0x1000 and 0x2000 decide below whether the glyph is drawn; the caller has already
    // placed the row-shift bit in the same word.
    int attr = cell & 0x3000;
    int end;
    int glyphEnd;
    int glyphRow;

    // Bits 16-17 select a solid line in the first and/or last glyph row
    switch (cell & 0x30000)
    {
      case 0:
        end = pixelPos + drawPitch;
        glyphEnd = drawPitch > 10240 ? pixelPos + 10240 : end;
        glyphRow = 0;
        break;
      // Bit 16: a seven-pixel solid line fills both output lines of the first glyph row (offsets
      // 0..6 and 640..646), then pixelPos skips past it and glyph reading starts at row 1, so
      // later rows stay aligned with the cell top.
      case 65536:
        end = pixelPos + drawPitch;
        pixelBuffer [pixelPos + 646] = foreVal;
        pixelBuffer [pixelPos + 645] = foreVal;
        pixelBuffer [pixelPos + 644] = foreVal;
        pixelBuffer [pixelPos + 643] = foreVal;
        pixelBuffer [pixelPos + 642] = foreVal;
        pixelBuffer [pixelPos + 641] = foreVal;
        pixelBuffer [pixelPos + 640] = foreVal;
        pixelBuffer [pixelPos + 6] = foreVal;
        pixelBuffer [pixelPos + 5] = foreVal;
        pixelBuffer [pixelPos + 4] = foreVal;
        pixelBuffer [pixelPos + 3] = foreVal;
        pixelBuffer [pixelPos + 2] = foreVal;
        pixelBuffer [pixelPos + 1] = foreVal;
        pixelBuffer [pixelPos] = foreVal;
        pixelPos += 1280;
        // 8960 is 7 * 1280, so with the first row already used the glyph still ends 8 glyph rows
        // below the cell top.
        glyphEnd = drawPitch > 10240 ? pixelPos + 8960 : end;
        glyphRow = 1;
        break;
      case 131072:
        // Bit 17: end is pulled up by 1280 so that both later loops stop before the last two
        // output lines, which hold the solid line written here; with drawPitch 10240 the glyph
        // area ends at pixelPos + 8960.
        end = (pixelPos + drawPitch) - 1280;
        pixelBuffer [end + 646] = foreVal;
        pixelBuffer [end + 645] = foreVal;
        pixelBuffer [end + 644] = foreVal;
        pixelBuffer [end + 643] = foreVal;
        pixelBuffer [end + 642] = foreVal;
        pixelBuffer [end + 641] = foreVal;
        pixelBuffer [end + 640] = foreVal;
        pixelBuffer [end + 6] = foreVal;
        pixelBuffer [end + 5] = foreVal;
        pixelBuffer [end + 4] = foreVal;
        pixelBuffer [end + 3] = foreVal;
        pixelBuffer [end + 2] = foreVal;
        pixelBuffer [end + 1] = foreVal;
        pixelBuffer [end] = foreVal;
        glyphEnd = drawPitch > 10240 ? pixelPos + 10240 : end;
        glyphRow = 0;
        break;
      default:
        // Both bits set: solid lines at the top and bottom, combining the two cases above.
        end = (pixelPos + drawPitch) - 1280;
        pixelBuffer [end + 646] = foreVal;
        pixelBuffer [end + 645] = foreVal;
        pixelBuffer [end + 644] = foreVal;
        pixelBuffer [end + 643] = foreVal;
        pixelBuffer [end + 642] = foreVal;
        pixelBuffer [end + 641] = foreVal;
        pixelBuffer [end + 640] = foreVal;
        pixelBuffer [end + 6] = foreVal;
        pixelBuffer [end + 5] = foreVal;
        pixelBuffer [end + 4] = foreVal;
        pixelBuffer [end + 3] = foreVal;
        pixelBuffer [end + 2] = foreVal;
        pixelBuffer [end + 1] = foreVal;
        pixelBuffer [end] = foreVal;
        pixelBuffer [pixelPos + 646] = foreVal;
        pixelBuffer [pixelPos + 645] = foreVal;
        pixelBuffer [pixelPos + 644] = foreVal;
        pixelBuffer [pixelPos + 643] = foreVal;
        pixelBuffer [pixelPos + 642] = foreVal;
        pixelBuffer [pixelPos + 641] = foreVal;
        pixelBuffer [pixelPos + 640] = foreVal;
        pixelBuffer [pixelPos + 6] = foreVal;
        pixelBuffer [pixelPos + 5] = foreVal;
        pixelBuffer [pixelPos + 4] = foreVal;
        pixelBuffer [pixelPos + 3] = foreVal;
        pixelBuffer [pixelPos + 2] = foreVal;
        pixelBuffer [pixelPos + 1] = foreVal;
        pixelBuffer [pixelPos] = foreVal;
        pixelPos += 1280;
        glyphEnd = drawPitch > 10240 ? pixelPos + 8960 : end;
        glyphRow = 1;
        break;
    }

    // The glyph is hidden by any attribute bit, except blink (0x2000) during its visible phase
    if (attr == 0 || rev && attr == 0x2000)
    {
      // Each entry of the returned array is one glyph row, read in order from glyphRow.
      int [] glyph = fetcher.getRow (cell);
      // Glyph bits 7..1 give the seven pixels, repeated on both output lines
      for (; pixelPos < glyphEnd; pixelPos += 1280)
      {
        int bits = glyph [glyphRow++];
        // Bit 0 of each glyph byte is never drawn, matching the seven-pixel width, and each value
        // is written to two vertically adjacent output lines.
        pixelBuffer[pixelPos + 640] = pixelBuffer [pixelPos] = (bits & 0x80) == 0 ? blankVal : foreVal;
        pixelBuffer[pixelPos + 641] = pixelBuffer [pixelPos + 1] = (bits & 0x40) == 0 ? blankVal : foreVal;
        pixelBuffer[pixelPos + 642] =  pixelBuffer [pixelPos + 2] = (bits & 0x20) == 0 ? blankVal : foreVal;
        pixelBuffer[pixelPos + 643] = pixelBuffer [pixelPos + 3] = (bits & 0x10) == 0 ? blankVal : foreVal;
        pixelBuffer[pixelPos + 644] =  pixelBuffer [pixelPos + 4] = (bits & 8) == 0 ? blankVal : foreVal;
        pixelBuffer[pixelPos + 645] =  pixelBuffer [pixelPos + 5] = (bits & 4) == 0 ? blankVal : foreVal;
        pixelBuffer[pixelPos + 646] =  pixelBuffer [pixelPos + 6] = (bits & 2) == 0 ? blankVal : foreVal;
      }
    }

    // Remaining lines of the cell take the background colour
    for (; pixelPos < end; pixelPos += 1280)
    {
      // If the glyph was hidden, pixelPos has not moved, so this loop blanks the whole cell down
      // to end, leaving any solid lines already written intact.
      pixelBuffer [pixelPos + 646] = blankVal;
      pixelBuffer [pixelPos + 645] = blankVal;
      pixelBuffer [pixelPos + 644] = blankVal;
      pixelBuffer [pixelPos + 643] = blankVal;
      pixelBuffer [pixelPos + 642] = blankVal;
      pixelBuffer [pixelPos + 641] = blankVal;
      pixelBuffer [pixelPos + 640] = blankVal;
      pixelBuffer [pixelPos + 6] = blankVal;
      pixelBuffer [pixelPos + 5] = blankVal;
      pixelBuffer [pixelPos + 4] = blankVal;
      pixelBuffer [pixelPos + 3] = blankVal;
      pixelBuffer [pixelPos + 2] = blankVal;
      pixelBuffer [pixelPos + 1] = blankVal;
      pixelBuffer [pixelPos] = blankVal;
    }
  }


  // ── buildLineA ────────────────────────────────────────────────────────────

  /** Builds one character row into drawRow at the given offset, one cell per character. */
  final void buildLineA (int line, int offset)
  {
    // With blankAlternate set, odd lines get 80 cells of 0x1000, the bit that hides the glyph, and
    // no memory is read.
    if (blankAlternate && (line & 1) == 1)
    {
      for (int col = 0; col < 80; col++)
      {
        drawRow [offset + col] = 4096;
      }
      return;
    }
    // Point code/attr/flags at the current pipeline buffer, then flip bufferIndex.
    lineCodes = charCodeBuffers [bufferIndex];
    lineAttrs = attrByteBuffers [bufferIndex];
    lineFlags = attrFlagBuffers [bufferIndex];
    // Flipping after selecting means consecutive calls alternate between two sets of code,
    // attribute and flag buffers; savedAttrWords is also indexed by the flipped value.
    bufferIndex ^= 1;
    // Codes of 128 and above are moved up by this value unless a 0x100 bit in the word suppresses
    // it.
    int highOffset = fetcher.getWindowEnd ();
    // attrCount > 0 means each row in memory is 80 code bytes followed by attrCount
    // column/attribute pairs; otherwise only the 80 codes are read.
    if (attrCount > 0)
    {
      if (repeatCount > 0)
      {
        // Repeated row: no memory fetches, replay the saved attribute word
        repeatCount--;
        // rowAddress is not advanced and the buffers are not refilled, so a repeated row reuses
        // the codes and attributes already held in the selected buffers.
        lastAttrWord = savedAttrWords [bufferIndex];
      }
      else
      {
        // Every read goes through wrapAddress and is ORed with memoryMask, so a row may wrap
        // around the end of the video window.
        int address = wrapAddress (rowAddress);
        for (int col = 0; col < 80; col++)
        {
          lineFlags [col] = false;
          // Only flags 0..79 are cleared here; flag 127 is always reassigned below.
          lineCodes [col] = videoMemory [address | memoryMask];
          address = wrapAddress (address + 1);
        }
        // Attribute pairs follow the codes: column byte, then attribute byte
        int column = 0;
        // Attributes are stored in memory order, but the build loops take them one per flagged
        // column, left to right, so each attribute reaches its column only when the pairs are
        // listed in ascending column order.
        for (int n = 0; n < attrCount; n++)
        {
          // Masking with 0x7f keeps the column within the 128-entry flag range.
          column = videoMemory [address | memoryMask] & 0x7f;
          lineFlags [column] = true;        // mark this column as having an attribute
          int next = wrapAddress (address + 1);
          // (column & 0x70) == 96 holds for columns 96..111 (0x60..0x6F); for example, a last
          // column byte of 0x65 marks the row as having a control byte.
          lineAttrs [n] = videoMemory [next | memoryMask];
          address = wrapAddress (next + 1);
        }
        // Flag 127 marks the last attribute as a row-control byte
        lineFlags [127] = (column & 0x70) == 96;
        // rowAddress now points past the attribute pairs, at the start of the next row.
        rowAddress = address;
      }

      // While blankRows is counting down, the fetched row is discarded and every cell gets a fixed
      // word; 7344128 is 0x701000, palette index 7 plus the glyph-hiding bit.
      if (blankRows > 0)
      {
        blankRows--;
        int word = graphicsMode == 2 ? 4096 : 7344128;
        for (int col = 0; col < 80; col++)
        {
          drawRow [offset + col] = word;
        }
      }
      else
      {
        // Attributes continue from the previous row through lastAttrWord, while the row-shift bit
        // always comes from the current attrFlags.
        int word = lastAttrWord | attrFlags;
        // Bit 0x100 suppresses the offset for codes 128 and up
        int add = (word & 0x100) == 0 ? highOffset : 0;
        int attrIndex = 0;
        if (graphicsMode == 2)
        {
          // Attribute bit 3 chooses what an attribute changes. When it is clear, bits 0,1,2,4,5
          // become cell bits 0x1000, 0x2000, 0x4000, 0x10000 and 0x20000, and the palette is kept.
          // When it is set, bits 5..7 become the palette index, and bit 4 sets 0x100.
          if (colorFlags == 0)
          {
            for (int col = 0; col < 80; col++)
            {
              if (lineFlags [col])
              {
                int attr = lineAttrs [attrIndex++];
                if ((attr & 8) == 0)
                {
                  // Example: word 0x700100 with attr 0x05 gives 0x700100 | 0x5000 = 0x705100,
                  // which hides the glyph and swaps the colours while keeping palette 7.
                  word = word & 0x740100 | (attr & 0x37) << 12;
                }
                else if ((attr & 0x10) == 0)
                {
                  // Example: word 0x701000 with attr 0x68 gives (0x701000 & 0x77000) | 0x300000 =
                  // 0x301000, so palette index 3 and the hide bit is kept.
                  word = word & 0x77000 | (attr & 0xe0) << 15;
                  add = highOffset;
                }
                else
                {
                  word = word & 0x77000 | (attr & 0xe0) << 15 | 0x100;
                  add = 0;
                }
              }
              if (lineCodes [col] < 128)
              {
                drawRow [offset + col] = lineCodes [col] | word;
              }
              else
              {
                drawRow [offset + col] = (lineCodes [col] | word) + add;
              }
            }
          }
          else
          {
            // Every cell here is ORed with 0x700000, which sets all three palette bits, so these
            // cells always use palette index 7 whatever the colour attributes wrote.
            for (int col = 0; col < 80; col++)
            {
              if (lineFlags [col])
              {
                int attr = lineAttrs [attrIndex++];
                if ((attr & 8) == 0)
                {
                  if ((attr & 0x10) == 0)
                  {
                    word = word & 0x740000 | (attr & 0x37) << 12;
                  }
                  // This assignment runs whichever way bit 4 went, so the result always keeps the
                  // 0x100 bit from the previous word.
                  word = word & 0x740100 | (attr & 0x37) << 12;
                }
                else
                {
                  word = word & 0x77000 | (attr & 0xe0) << 15;
                  add = highOffset;
                }
              }
              if (lineCodes [col] < 128)
              {
                drawRow [offset + col] = lineCodes [col] | word | 0x700000;
              }
              else
              {
                drawRow [offset + col] = (lineCodes [col] | word | 0x700000) + add;
              }
            }
          }
        }
        else
        {
          // Outside graphics mode 2 each attribute replaces the whole word: bits 0,1,2,4,5 give
          // the flag bits, bit 7 gives 0x100 and cancels the offset, and the palette index is
          // always 7.
          for (int col = 0; col < 80; col++)
          {
            if (lineFlags [col])
            {
              int attr = lineAttrs [attrIndex++];
              if ((attr & 0x80) == 0)
              {
                word = (attr & 0x37) << 12 | 0x700000 | attrFlags;
                add = highOffset;
              }
              else
              {
                word = (attr & 0x37) << 12 | 0x700100 | attrFlags;
                add = 0;
              }
            }
            if (lineCodes [col] < 128)
            {
              drawRow [offset + col] = lineCodes [col] | word;
            }
            else
            {
              drawRow [offset + col] = (lineCodes [col] | word) + add;
            }
          }
        }
        // Masking with 0x707100 keeps the palette index, bits 0x1000..0x4000 and 0x100, but drops
        // the solid-line bits, bit 19 and the row-shift bit, so the next row inherits colour and
        // attributes without the lines.
        savedAttrWords [bufferIndex] = lastAttrWord = word & 0x707100;
      }

      // The cursor bit is added even to blanked rows, and renderLine uses it to swap colours while
      // the cursor is shown.
      if (line == cursorLine)
      {
        drawRow [offset + cursorColumn] |= 0x8000;
      }

      // Row-control byte: bit 0 repeats this row, bit 1 blanks the following rows
      if (lineFlags [127])
      {
        int control = lineAttrs [attrCount - 1];
        int remaining = displayRows - line - 1;
        if ((control & 1) == 1)
        {
          repeatCount = remaining;
        }
        if ((control & 2) == 2)
        {
          // On the last row remaining is 0, so a full displayRows count is used instead.
          blankRows = remaining == 0 ? displayRows : remaining;
        }
      }
      return;
    }

    // No attributes: plain text row
    int address = wrapAddress (rowAddress);
    // The plain path has no attributes, so every cell gets palette index 7 and every code from 128
    // up receives the offset.
    for (int col = 0; col < 80; col++)
    {
      lineCodes [col] = videoMemory [address | memoryMask];
      address = wrapAddress (address + 1);
    }
    rowAddress = address;
    for (int col = 0; col < 80; col++)
    {
      if (lineCodes [col] < 128)
      {
        drawRow [offset + col] = lineCodes [col] | 0x700000 | attrFlags;
      }
      else
      {
        drawRow [offset + col] = (lineCodes [col] | 0x700000 | attrFlags) + highOffset;
      }
    }
    if (line == cursorLine)
    {
      drawRow [offset + cursorColumn] |= 0x8000;
    }
  }

  // ── buildLineB ────────────────────────────────────────────────────────────

  /** Builds one character row into drawRow at the given offset; each character fills two adjacent cells. */
  final void buildLineB (int line, int offset)
  {
    // Same blanking rule as buildLineA: odd lines become 80 hidden cells.
    if (blankAlternate && (line & 1) == 1)
    {
      for (int col = 0; col < 80; col++)
      {
        drawRow [offset + col] = 4096;
      }
      return;
    }
    // Point code/attr/flags at the current pipeline buffer, then flip bufferIndex.
    lineCodes = charCodeBuffers [bufferIndex];
    lineAttrs = attrByteBuffers [bufferIndex];
    lineFlags = attrFlagBuffers [bufferIndex];
    // Same buffer alternation and attribute parsing as buildLineA; only the packing into drawRow
    // differs.
    bufferIndex ^= 1;
    int highOffset = fetcher.getWindowEnd ();
    if (attrCount > 0)
    {
      if (repeatCount > 0)
      {
        // Repeated row: no memory fetches, replay the saved attribute word
        repeatCount--;
        lastAttrWord = savedAttrWords [bufferIndex];
      }
      else
      {
        int address = wrapAddress (rowAddress);
        for (int col = 0; col < 80; col++)
        {
          lineFlags [col] = false;
          lineCodes [col] = videoMemory [address | memoryMask];
          address = wrapAddress (address + 1);
        }
        // Attribute pairs follow the codes: column byte, then attribute byte
        int column = 0;
        for (int n = 0; n < attrCount; n++)
        {
          column = videoMemory [address | memoryMask] & 0x7f;
          lineFlags [column] = true;        // mark this column as having an attribute
          int next = wrapAddress (address + 1);
          lineAttrs [n] = videoMemory [next | memoryMask];
          address = wrapAddress (next + 1);
        }
        // Flag 127 marks the last attribute as a row-control byte
        lineFlags [127] = (column & 0x70) == 96;
        rowAddress = address;
      }

      // Unlike buildLineA, the blank word also depends on colorFlags: 0x781000 adds bit 19 to
      // palette index 7, 0x701000 does not, and graphics mode 2 uses only the hide bit.
      if (blankRows > 0)
      {
        blankRows--;
        int word;
        if (graphicsMode == 2)
        {
          word = 4096;
        }
        else if (colorFlags == 0)
        {
          word = 7868416;
        }
        else
        {
          word = 7344128;
        }
        for (int col = 0; col < 80; col++)
        {
          drawRow [offset + col] = word;
        }
      }
      else
      {
        // Attribute decoding matches buildLineA, but only even-column codes are drawn; each one
        // fills its own cell and the next, and the odd column's code is read but never used.
        int word = lastAttrWord | attrFlags;
        // Bit 0x100 suppresses the offset for codes 128 and up
        int add = (word & 0x100) == 0 ? highOffset : 0;
        int attrIndex = 0;
        if (graphicsMode == 2)
        {
          if (colorFlags == 0)
          {
            for (int col = 0; col < 80; col += 2)
            {
              if (lineFlags [col])
              {
                int attr = lineAttrs [attrIndex++];
                if ((attr & 8) == 0)
                {
                  word = word & 0x740100 | (attr & 0x37) << 12;
                }
                else if ((attr & 0x10) == 0)
                {
                  word = word & 0x77000 | (attr & 0xe0) << 15;
                  add = highOffset;
                }
                else
                {
                  word = word & 0x77000 | (attr & 0xe0) << 15 | 0x100;
                  add = 0;
                }
              }
              if (lineCodes [col] < 128)
              {
                // The left cell carries 0x400, and adding 1024 to the right cell carries that bit
                // into 0x800, so the two halves of one code differ only in these bits.
                int value = lineCodes [col] | word | 0x400;
                drawRow [offset + col] = value;
                drawRow [offset + col + 1] = value + 1024;
              }
              else
              {
                int value = (lineCodes [col] | word | 0x400) + add;
                drawRow [offset + col] = value;
                drawRow [offset + col + 1] = value + 1024;
              }
              // An attribute at an odd column is applied after its pair is written, so it takes
              // effect from the next pair.
              if (lineFlags [col + 1])
              {
                int attr = lineAttrs [attrIndex++];
                if ((attr & 8) == 0)
                {
                  word = word & 0x740100 | (attr & 0x37) << 12;
                }
                else if ((attr & 0x10) == 0)
                {
                  word = word & 0x77000 | (attr & 0xe0) << 15;
                  add = highOffset;
                }
                else
                {
                  word = word & 0x77000 | (attr & 0xe0) << 15 | 0x100;
                  add = 0;
                }
              }
            }
          }
          else
          {
            for (int col = 0; col < 80; col += 2)
            {
              if (lineFlags [col])
              {
                int attr = lineAttrs [attrIndex++];
                if ((attr & 8) == 0)
                {
                  if ((attr & 0x10) == 0)
                  {
                    word = word & 0x740000 | (attr & 0x37) << 12;
                  }
                  word = word & 0x740100 | (attr & 0x37) << 12;
                }
                else
                {
                  word = word & 0x77000 | (attr & 0xe0) << 15;
                  add = highOffset;
                }
              }
              if (lineCodes [col] < 128)
              {
                // As in buildLineA, ORing 0x700000 fixes the palette index at 7 for every cell in
                // this branch.
                int value = lineCodes [col] | word | 0x700400;
                drawRow [offset + col] = value;
                drawRow [offset + col + 1] = value + 1024;
              }
              else
              {
                int value = (lineCodes [col] | word | 0x700400) + add;
                drawRow [offset + col] = value;
                drawRow [offset + col + 1] = value + 1024;
              }
              if (lineFlags [col + 1])
              {
                int attr = lineAttrs [attrIndex++];
                if ((attr & 8) == 0)
                {
                  if ((attr & 0x10) == 0)
                  {
                    word = word & 0x740000 | (attr & 0x37) << 12;
                  }
                  word = word & 0x740100 | (attr & 0x37) << 12;
                }
                else
                {
                  word = word & 0x77000 | (attr & 0xe0) << 15;
                  add = highOffset;
                }
              }
            }
          }
        }
        else
        {
          // Non-graphics attributes replace the whole word, as in buildLineA, checked at both
          // columns of each pair.
          for (int col = 0; col < 80; col += 2)
          {
            if (lineFlags [col])
            {
              int attr = lineAttrs [attrIndex++];
              if ((attr & 0x80) == 0)
              {
                word = (attr & 0x37) << 12 | 0x700000 | attrFlags;
                add = highOffset;
              }
              else
              {
                word = (attr & 0x37) << 12 | 0x700100 | attrFlags;
                add = 0;
              }
            }
            if (lineCodes [col] < 128)
            {
              int value = lineCodes [col] | word | 0x400;
              drawRow [offset + col] = value;
              drawRow [offset + col + 1] = value + 1024;
            }
            else
            {
              int value = (lineCodes [col] | word | 0x400) + add;
              drawRow [offset + col] = value;
              drawRow [offset + col + 1] = value + 1024;
            }
            if (lineFlags [col + 1])
            {
              int attr = lineAttrs [attrIndex++];
              if ((attr & 0x80) == 0)
              {
                word = (attr & 0x37) << 12 | 0x700000 | attrFlags;
                add = highOffset;
              }
              else
              {
                word = (attr & 0x37) << 12 | 0x700100 | attrFlags;
                add = 0;
              }
            }
          }
        }
        // Same carry-over mask as buildLineA: palette, bits 0x1000..0x4000 and 0x100 survive to
        // the next row.
        savedAttrWords [bufferIndex] = lastAttrWord = word & 0x707100;
      }

      // Cursor is shown only on an even column, covering both cells of the character
      if (line == cursorLine && (cursorColumn & 1) == 0)
      {
        // An odd cursorColumn falls in the second half of a pair and is not marked.
        drawRow [offset + cursorColumn] |= 0x8000;
        drawRow [offset + cursorColumn + 1] |= 0x8000;
      }

      // Row-control byte: bit 0 repeats this row, bit 1 blanks the following rows
      if (lineFlags [127])
      {
        // Same row-control handling as buildLineA: bit 0 repeats this row for the remaining rows,
        // and bit 1 blanks them, or the next displayRows rows when this is the last row.
        int control = lineAttrs [attrCount - 1];
        int remaining = displayRows - line - 1;
        if ((control & 1) == 1)
        {
          repeatCount = remaining;
        }
        if ((control & 2) == 2)
        {
          blankRows = remaining == 0 ? displayRows : remaining;
        }
      }
      return;
    }

    // No attributes: plain text row
    int address = wrapAddress (rowAddress);
    for (int col = 0; col < 80; col++)
    {
      lineCodes [col] = videoMemory [address | memoryMask];
      address = wrapAddress (address + 1);
    }
    rowAddress = address;
    // Step of two: each even column's code becomes a 0x400/0x800 pair, and odd codes are skipped.
    for (int col = 0; col < 80; col += 2)
    {
      if (lineCodes [col] < 128)
      {
        int value = lineCodes [col] | 0x700400 | attrFlags;
        drawRow [offset + col] = value;
        drawRow [offset + col + 1] = value + 1024;
      }
      else
      {
        // Codes from 128 up always receive highOffset here, since there is no attribute to set
        // 0x100.
        int value = (lineCodes [col] | 0x700400 | attrFlags) + highOffset;
        drawRow [offset + col] = value;
        drawRow [offset + col + 1] = value + 1024;
      }
    }
    if (line == cursorLine && (cursorColumn & 1) == 0)
    {
      drawRow [offset + cursorColumn] |= 0x8000;
      drawRow [offset + cursorColumn + 1] |= 0x8000;
    }
  }
}
