package hal8999.j80.raster;

/**
 * Builds rows of 80 packed cell words in drawRow. Each word holds a character code in its low bits
 * and colour, window and cursor bits above.
 */
public class TileRenderer extends Crtc2 {

    private static final int[] clampTableA = new int[25504];
    private static final int[] clampTableB = new int[25504];

    private int mode;

    int flags;

    private boolean hidden;

    private int frameParity;
    private int activeMask;

    int lineCycles2,
        lineWidth,
        lineDots;

    int layerMode;

    boolean hiColor;

    int colorBase;

    int[] columnMap;

    private int blinkToggle;

    private int[] activeTable;

    private int patternStep;

    int[] paletteCache;

    int[] lineSource;

    int[] altPalette;
    int[] alternateRow;

    final void buildLineA(int line, int offset) {

        // Odd lines are painted flat and return before the buffers, bufferIndex and rowAddress
        // change, so the next even line continues from the same memory position.
        if (blankAlternate && (line & 1) == 1) {
            for (int i = 0; i < 80; i++) {
                drawRow[offset + i] = 0x001000;
            }
            return;
        }

        lineCodes = charCodeBuffers[bufferIndex];
        lineAttrs = attrByteBuffers[bufferIndex];
        lineFlags = attrFlagBuffers[bufferIndex];

        // The buffer set is picked before the flip, but the saved colour word is read and written
        // at the index after the flip. Each call therefore pairs buffer set b with saved-word slot
        // 1-b, and the next call swaps both.
        bufferIndex ^= 1;

        if (attrCount > 0) {

            int cursorRow = 0;
            int windowLo,
                windowHi;
            int maskA;  // attribute bits copied into the colour word
            // Repeat rows fetch nothing and keep rowAddress. They draw from whatever this buffer
            // set already holds, starting from the saved colour word.
            if (repeatCount > 0) {
                repeatCount--;
                attrWord = savedAttrWords[bufferIndex];
                // Characters, attributes and the cursor are shown only when hidden is set or
                // colorBase is 0. Otherwise maskA is 0, and cursorRow is -1 so it never matches a
                // line.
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
                    // Blanked cells still step the address by 80, so the attribute pairs are read
                    // from the same place.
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
                // Each pair is a column code masked to 0..127, followed by its attribute byte. The
                // draw loop takes one attribute per flagged column in column order, so pairs must
                // come in ascending column order with no column listed twice. Codes 80..126 set
                // flags that the draw loop never reads.
                for (int i = 0; i < attrCount; i++) {
                    code = videoMemory[addr | memoryMask] & 0x7F;
                    lineFlags[code] = true;
                    addr = wrapAddress(addr + 1);
                    lineAttrs[i] = videoMemory[addr | memoryMask];
                    addr = wrapAddress(addr + 1);
                }

                // a last column code of 0x60..0x6F carries the repeat/blank flags
                lineFlags[127] = (code & 0x70) == 0x60;

                // rowAddress now points past the last pair, where the next row starts.
                rowAddress = addr;
            }

            // Blank rows fill every cell with one word and leave attrWord as it was.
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

                // When bit 0x0100 is clear, the window start is OR'd into every cell and the
                // window end is added to codes of 128 and above. When it is set, the window is off
                // for this row until an attribute changes it.
                if ((attrWord & 0x0100) == 0) {
                    colWord = attrWord | windowLo;
                    delta   = windowHi;
                } else {
                    colWord = attrWord;
                    delta   = 0;
                }

                int attrByte;
                int text = 0;

                if (graphicsMode == 2) {
                    if (colorFlags == 0) {
                        for (int i = 0; i < 80; i++) {
                            if (lineFlags[i]) {
                                attrByte = lineAttrs[text++];
                                if ((attrByte & 0x08) == 0) {
                                    // With attribute bit 3 clear, bits 0x37 become cell bits
                                    // 12..17; for example, 0x25 gives 0x25000. Bits 0x700380 of
                                    // the running word survive.
                                    colWord = (colWord & 0x700380) | ((attrByte & maskA) << 12);
                                } else {
                                    if ((attrByte & 0x10) == 0) {
                                        // With bit 3 set, attribute bits 5..7 move to bits 20..22;
                                        // for example, 0xA8 gives 0x500000. Bit 4 then chooses
                                        // between window on and window off.
                                        colWord = (colWord & 0x037000) | ((attrByte & 0xE0) << 15) | windowLo;
                                        delta   = windowHi;
                                    } else {
                                        colWord = (colWord & 0x037000) | ((attrByte & 0xE0) << 15) | 0x0100;
                                        delta   = 0;
                                    }
                                }
                            }
                            if (lineCodes[i] < 128) {
                                drawRow[offset + i] = lineCodes[i] | colWord;
                            } else {
                                // The delta is added, not OR'd, so it can carry into the colour
                                // bits above the code.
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
                                    colWord = 0x700000 + ((attrByte & 0x37) << 12) | windowLo;
                                } else {
                                    colWord = 0x700100 + ((attrByte & 0x37) << 12);
                                }
                            }
                            if (lineCodes[i] < 128) {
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

                // Only the bits in 0x707100 carry into the next line. The 0x030000 attribute bits
                // and anything OR'd in from the window are dropped, and they are rebuilt from
                // windowLo and windowHi next time.
                savedAttrWords[bufferIndex] = attrWord = colWord & 0x707100;   // colour word for the next line
            }

            // cursorColumn must be 0..79. The cursor is a single bit OR'd over the finished cell.
            if (line == cursorRow) {
                drawRow[offset + cursorColumn] |= 0x008000;
            }

            // The flags come from the attribute of the last pair. For example, with 25 display
            // rows and line 10, 14 rows follow. On the last row rowsLeft is 0, so blanking covers
            // a full displayRows.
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

            // Without attributes the row always reads 80 codes. There is no repeat or blank
            // handling, and the colour word is rebuilt from the window each time.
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
     * This is the double-width variant: the even columns are drawn, and each character fills cell
     * i and cell i+1, with the second cell adding 0x0400. All 80 bytes are still read, so
     * addresses match buildLineA.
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
                attrWord = savedAttrWords[bufferIndex];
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
                    // The attribute byte is read at the wrapped address after the column code, and
                    // the next pair starts one past it.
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

                if ((attrWord & 0x0100) == 0) {
                    colWord = attrWord | windowLo;
                    delta   = windowHi;
                } else {
                    colWord = attrWord;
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

                            // Bit 0x0400 marks the first half of a double-width character.
                            if (lineCodes[i] < 128) {
                                pixel = lineCodes[i] | colWord | 0x000400;
                            } else {
                                pixel = (lineCodes[i] | colWord | 0x000400) + delta;
                            }
                            drawRow[offset + i    ] = pixel;
                            // For example, a first half of 0x700441 gives a second half of
                            // 0x700841.
                            drawRow[offset + i + 1] = pixel + 0x0400;

                            // An attribute at an odd column is consumed here. It takes effect from
                            // the next pair, so the two halves of a character always share one
                            // colour.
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
                                        colWord   = (colWord & 0x700280) | ((attrByte & 0x37) << 12) | 0x100;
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

                savedAttrWords[bufferIndex] = attrWord = colWord & 0x707100;   // colour word for the next line
            }

            // The cursor is drawn only on an even column. It marks both halves, and cursorColumn +
            // 1 stays within 80.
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
     * configureMode must run first: it sets wideTiming and lineCycles2, and computeLineDots reads
     * them. The mode-dependent state is rebuilt only when the timing actually flips.
     */
    public final void onHsync(int oReg) {

        boolean oldTiming = wideTiming;

        configureMode(oReg);
        computeLineDots();

        if (oldTiming ^ wideTiming) {
            backgroundColor = computeBackgroundColor();
            // Bits 1..2 of flags are kept and bit 0 follows wideTiming.
            flags = flags & 0x06 | (wideTiming ? 0x01 : 0x00);
            // Flag values below 5 are gated by the frame parity bit; larger values pass as they
            // are.
            activeMask = (flags < 0x05) ? flags & frameParity : flags;
            updateMode();

            mode = wideTiming ? 0 : 2;
        }
        noteLineStart();
        updateTiming2();
        updateScrollOffsets();
    }

    void configureMode(int i) {
        wideTiming = (i & 0x0400) == 0x0;
        // The narrow timing selects clampTableA and the wide timing selects clampTableB.
        activeTable = wideTiming ? clampTableB : clampTableA;
        updateTiming();
        lineCycles2 = wideTiming ? 17664 : 12704;
    }

    void computeLineDots() {
        lineWidth = lineCycles2;
        // The integer division happens before the multiply. 17664 gives 39 * 384 = 14976, and
        // 12704 gives 28 * 384 = 10752.
        lineDots  = lineWidth / 448 * 384;
    }

    // hook for subclasses
    void noteLineStart() {
    }

    /**
     * Only pix 0 rebuilds the alternate row: entry 0 from register 0, entries 1..7 from register
     * 7, and entry 8 from register 8, so alternateRow needs at least 9 entries. updateLayer runs
     * in every case.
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

    void resetColumnMap() {
        for (int i = 0; i < 8; i++) {
            columnMap[i] = i;
        }
    }

    /**
     * Of the values set here, only layer mode 1 leaves colorBase at 0. Modes 2..4 give 0xFF,
     * 0xFF00 and 0xFF0000. Other modes keep the palettes but still call updateMode.
     */
    void updateLayer() {
        switch (layerMode) {
            case 0:
            case 1:
                for (int i = 0; i < 8; i++) {
                    // Each columnMap entry must be a valid register index; resetColumnMap makes it
                    // the identity.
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
                colorBase = 0xFF << ((layerMode - 2) << 3);
                break;

            default:
                break;
        }
        updateMode();
    }

    public final void onModeChange(int i) {
        layerMode = i;
        updateLayer();
        markDirty(Integer.MIN_VALUE);
    }

    public final boolean isDirectMode() {
        final boolean direct;
        // frameParity alternates between 0 and 1 on every call. activeMask is recomputed only
        // while flags bit 0 is set.
        frameParity ^= 1;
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

    public boolean advanceBlink() {
        // The value alternates between 0 and -1, so starting from 0 every second call returns
        // true.
        blinkToggle ^= 0xFFFFFFFF;
        if ((blinkToggle) == 0x0) {
            return true;
        } else {
            return false;
        }
    }

    public void onDataBreak(int i) {

        // For example, i = -2 gives 1280 and i = 2 gives 80. Shift counts use only their low five
        // bits, so i = 32 gives 320.
        if (i < 0) {
            patternStep = 320 << -i;
        } else {
            patternStep = 320 >>> i;
        }
    }
}
