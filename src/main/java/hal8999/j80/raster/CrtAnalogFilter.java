/*
 * Renders a raster display on top of TileRenderer, adding colour lookup through separate red,
 * green and blue tables, a control register that can freeze or blank the picture, and cycle
 * accounting for each scan line. The constructor reads the machine configuration through
 * configureMode, allocates nine-entry tables (eight colour slots plus a border slot at index 8)
 * and calls reset, which runs onVsync for the timing constants and updateLayer for the palette
 * wiring. While emulation runs, advanceCycles moves through each line and, at line boundaries,
 * builds rows and calls writeLineBuffer, which marks changed columns in rowBuffers. The delay
 * methods turn the DMA budget left for the line, and scanPos compared with the thresholds chosen
 * by updateTiming2, into stall values. Palette writes go through setPaletteIndex and setRegister,
 * which update the shared tables and then updateMode and markDirty.
 */
package hal8999.j80.raster;

import emu.j80.MachineConfig;
import app.setup.Config;
import app.setup.ShiftRegister;
import java.io.File;

public final class CrtAnalogFilter extends TileRenderer {

    /**
     * Nine-entry colour table, used only by saveScreen when the type is not 0.
     */
    private static final int[] ANALOG_PALETTE = new int[] {
        0xFF000000, 0xFF242424, 0xFF484848, 0xFF6D6D6D,
        0xFF919191, 0xFFB6B6B6, 0xFFDADADA, 0xFFFFFFFF, 0xFF404040
    };

    /**
     * Holds whatever videoMemory was after the superclass constructor; configureMode switches
     * videoMemory between this array and alternatePalette depending on fullStretch.
     */
    private int[] defaultPalette;
    private int[] alternatePalette;

    /**
     * Last value of the masked bits (0x6C) accepted by setControlBits; a write with the same
     * masked value is ignored.
     */
    private int controlBits2;

    /**
     * Timing constants set per mode by onVsync; the burst offsets are what the delay methods
     * return while the display is off.
     */
    private int baseStepA;
    private int baseStepB;
    private int burstOffsetWide;
    private int burstOffsetWideAlt;
    private int burstOffsetNarrow;
    private int burstOffsetNarrowAlt;
    
    /**
     * noteLineStart fills A to D and updateTiming2 copies B/D (when flags is 5) or A/C (otherwise)
     * into the current pair. Branches without wide timing leave B and D at their previous values.
     */
    private int thresholdCurrent, thresholdA, thresholdB, thresholdCurrentAlt, thresholdC, thresholdD;

    /**
     * Starts at -1 so that the first reset runs onVsync for any mode other than -1.
     */
    private int mode2 = -1;
    private boolean halfWidth;
    /**
     * Cycle position within the current line, compared with the thresholds in the delay methods;
     * advanceCycles resets it at each line start to the overshoot plus scrollAdjustA.
     */
    private int scanPos;
    private boolean paletteMode, indexedMode, directColor;
    
    /**
     * Index 8 of each table is the border entry. The channel index tables hold levels 0 to 7 into
     * the lookup tables, and packedIndex holds a 3-bit code with red as 0x04, green as 0x02 and
     * blue as 0x01.
     */
    private int[] redLut, greenLut, blueLut, redIndex, greenIndex, blueIndex, packedIndex;
    /**
     * mixedColors holds colours combined from the lookup tables, directColors holds colours read
     * from registers through packedIndex, lutColors is built by setRegister, and borderColors is
     * built by resetPalette.
     */
    private int[] mixedColors, directColors, lutColors, borderColors;

    /**
     * Set by control bit 0x40; while it is set, setBlanked does nothing.
     */
    private boolean frozen;
    private boolean legacyMode;
    private boolean fullStretch;

    public CrtAnalogFilter(MachineConfig machine, ShiftRegister shift, int[][] table, int[] palette, Crtc screen, Config config) {
        super(machine, shift, table[0], palette, screen, config);

        // Captured before configureMode runs, because configureMode may replace videoMemory with
        // alternatePalette.
        this.defaultPalette = videoMemory;
        this.alternatePalette = table[1];

        this.configureMode(machine.mode);

        // These must exist before the reset call below, because reset calls updateLayer, which
        // reads all of them.
        this.redLut = new int[9];
        this.greenLut = new int[9];
        this.blueLut = new int[9];
        this.redIndex = new int[9];
        this.greenIndex = new int[9];
        this.blueIndex = new int[9];
        this.packedIndex = new int[9];
        this.mixedColors  = new int[9];
        this.directColors = new int[9];
        this.lutColors    = new int[9];
        this.borderColors = new int[9];

        this.layerMode = machine.mainBoard.value;

        // Type 0 uses the superclass palette and type 1 uses ANALOG_PALETTE, as dispatched in
        // saveScreen.
        this.saveScreen(0, machine.crtFiles[0]);
        this.saveScreen(1, machine.crtFiles[1]);

        this.reset(machine.clockSwitch);
    }

    @Override
    public final void reset(int mode) {
        // onVsync recomputes all timing constants, so it runs only when the mode actually changes.
        if (mode != this.mode2) {
            this.onVsync(mode);
        }

        this.resetState();

        // Puts back the 0xF << 12 mask that configureMode chose for fullStretch.
        if (this.fullStretch) {
            this.memoryMask = 0xF << 12;
        }

        // The seed agrees with indexedMode: 0x2C contains the 0x20 bit, which setControlBits maps
        // to indexedMode, so legacy machines start indexed and direct.
        this.controlBits2 = (this.legacyMode ? 0x2C : 0x0C);
        this.frozen = false;
        this.indexedMode = this.legacyMode;
        this.directColor = this.legacyMode;

        // updateLayer wires the palettes and calls updateMode, which depends on flags.
        // updateTiming2 runs last because it chooses thresholds from flags.
        this.updateLayer();
        this.updateScrollOffsets();
        this.updateTiming2();

        // Requests a full redraw using the 0x80000000 flag.
        super.markDirty(0x80000000);
    }

    public final void setControlBits(int bits) {
        int a;
        // Only bits 0x40, 0x20, 0x08 and 0x04 count. For example, 0x6C freezes the picture and
        // selects indexed mode, while 0x0C clears both.
        if ((a = bits & 0x6C) == this.controlBits2) {
            return;
        }
        this.controlBits2 = a;
        
        // Bit 0x40 freezes the picture, and clears blanked only when it first sets frozen. This is
        // the only place in the shown code that clears blanked.
        if ((a & 0x40) == 0x40) {
            if (!this.frozen) {
                this.frozen = true;
                this.blanked = false;
            }
        } else
        if (this.frozen) {
            this.frozen = false;
        }
        this.indexedMode = (a & 0x20) == 0x20;
        this.updateScrollOffsets();
    }

    @Override
    public final void setPaletteIndex(int index, int value) {
        int currentIndex = index;
        // In indexed mode, bit 6 of value selects red (set) or green/blue (clear). Only for index
        // 0 is bit 7 also kept, which redirects the write to the border entry 8. Each case that
        // redirects falls through on purpose into the matching slot update.
        if (this.indexedMode) {
            // Entry 0 may also address the border entry (8)
            switch (value & ((index == 0) ? (0x80|0x40) : 0x40)) {
                case 0x80:
                     currentIndex = 0x08;
                case 0x00:
                     // Green comes from bits 3 to 5 and blue from bits 0 to 2, keeping the
                     // existing red bit. For example, 0x1D gives green 3 and blue 5, so bits 0x02
                     // and 0x01 are set.
                     this.packedIndex[currentIndex] = (this.packedIndex[currentIndex] & 0x04)
                         | (((this.greenIndex[currentIndex] = (value >>> 3) & 0x07) == 0) ? 0x00 : 0x02)
                         | (((this.blueIndex[currentIndex] = value & 0x07) == 0) ? 0x00 : 0x01);
                     break;
                case 0xC0:
                     currentIndex = 0x08;
                case 0x40:
                     // Red comes from bits 0 to 2, keeping the green and blue bits already in
                     // packedIndex.
                     this.packedIndex[currentIndex] = (this.packedIndex[currentIndex] & 0x03)
                         | (((this.redIndex[currentIndex] = (value & 0x07)) == 0) ? 0x00 : 0x04);
                     break;
                default:
                     break;
           }
           // Without directColor the indexes are only recorded; no colour is recomputed and
           // nothing is marked dirty.
           if (!this.directColor) {
               return;
           }
           int dirty1;
           if (this.paletteMode) {
               int lutColor;
               // Combines the three lookup entries with OR and stores the result only if it
               // differs from the cached colour; dirty1 records whether it differed.
               if ((dirty1 = (((lutColor = this.redLut[this.redIndex[currentIndex]]|this.greenLut[this.greenIndex[currentIndex]]|this.blueLut[this.blueIndex[currentIndex]]) == this.mixedColors[currentIndex]) ? 0 : 1)) != 0) {
                   this.mixedColors[currentIndex] = lutColor;
               }
               // Slots 0 to 7 also push the colour into every paletteCache slot that columnMap
               // points at this entry. The border entry 8 only updates its own cached colour.
               if (currentIndex < 8) {
                   dirty1 = (!this.updateIndexedColors(currentIndex, lutColor) && dirty1 == 0) ? 0 : 1;
               }
           } else {
               int currentColor;
               // Without paletteMode the colour is the register chosen by the packed 3-bit code.
               if ((dirty1 = (((currentColor = this.registers[this.packedIndex[currentIndex]]) == this.directColors[currentIndex]) ? 0 : 1)) != 0) {
                   this.directColors[currentIndex] = currentColor;
               }
               if (currentIndex < 8) {
                   dirty1 = (!this.updateIndexedColors(currentIndex, currentColor) && dirty1 == 0) ? 0 : 1;
               }
           }
           // Nothing changed, so the mode update and redraw are skipped.
           if (dirty1 == 0) {
               return;
           }
        } else {
            // Outside indexed mode only the low 3 bits are used, as an RGB code.
            int color = value & 0x07;
            if (this.directColor) {
                this.columnMap[currentIndex] = color;
                this.packedIndex[currentIndex] = color;
                // Each channel is fully off (0) or fully on (7). For example, code 5 (binary 101)
                // gives red 7, green 0 and blue 7.
                this.redIndex[currentIndex]    = ((color & 0x04) == 0) ? 0x00 : 0x07;
                this.greenIndex[currentIndex]  = ((color & 0x02) == 0) ? 0x00 : 0x07;
                this.blueIndex[currentIndex]   = ((color & 0x01) == 0) ? 0x00 : 0x07;

                if (this.paletteMode) {
                    int mixedColor, dirty2;
                    mixedColor = this.redLut[this.redIndex[currentIndex]]|this.greenLut[this.greenIndex[currentIndex]]|this.blueLut[this.blueIndex[currentIndex]];
                    if ((dirty2 = ((mixedColor == this.mixedColors[currentIndex]) ? 0 : 1)) != 0) {
                        this.mixedColors[currentIndex] = mixedColor;
                    }
                    // The colour spreads to every slot mapped to this code, and the method returns
                    // early only when neither the cached colour nor any slot changed.
                    if (!this.updateIndexedColors(color, this.mixedColors[color]) && dirty2 == 0) {
                        return;
                    }
                } else {
                    int paletteColor, dirty2;
                    if ((dirty2 = ((paletteColor = this.registers[color]) == this.directColors[currentIndex]) ? 0 : 1) != 0) {
                        this.directColors[currentIndex] = paletteColor;
                    }
                    if (!this.updateIndexedColors(color, this.directColors[color]) && dirty2 == 0) {
                        return;
                    }
                }
            } else {
                // Here only this slot's mapping and its cached colour change; an unchanged code
                // returns without marking anything dirty.
                if (color == this.columnMap[currentIndex]) {
                    return;
                }
                this.columnMap[currentIndex] = color;
                if (this.paletteMode) {
                    this.paletteCache[currentIndex] = this.lutColors[color];
                } else {
                    this.paletteCache[currentIndex] = this.registers[color];
                }
            }
        }
        this.updateMode();
        super.markDirty(0x80000000);
    }

    /**
     * Scans all eight column slots, because several of them may map to the same entry. Returns
     * true if any slot's cached colour had to change.
     */
    private boolean updateIndexedColors(int columnIndex, int colorValue) {
        boolean dirty = false;
        for (int a = 0; a < 8; a++) {
            if (this.columnMap[a] == columnIndex) {
                if (!(colorValue == this.paletteCache[a])) {
                    this.paletteCache[a] = colorValue;
                    dirty = true;
                }
            }
        }
        return dirty;
    }

    @Override
    public final void setBlanked(int b) {
        // The argument is ignored: blanking is a one-way latch, held off while frozen and not set
        // again once it is on.
        if (this.frozen) {
            return;
        }
        if (this.blanked) {
            return;
        }
        this.blanked = true;
        this.updateScrollOffsets();
    }

    final void updateMode() {
        int bgRaw;
        // For flags below 2, bits 1 to 3 of bgRaw are forced on and only bit 0 of bgMask is kept;
        // blending is off and the stateWord field 0x1c000 is cleared.
        if (this.flags < 2) {
            bgRaw = (this.bgMask & 1) | 14;
            this.blendEnabled = false;
            this.suspended = (this.colorBase == 0);
            this.bitMask = this.colorBase;
            this.blankColor = this.palette[0];
       
            this.stateWord &= ~0x1c000;
        } else {
            bgRaw = this.bgMask;
            if (this.hiColor) {
                this.blendEnabled = true;
                // Each clear bit of bgRaw keeps one byte: bit 8 the high byte, bit 4 the middle
                // byte, bit 2 the low byte, then the result is ANDed with colorBase. For example,
                // bgRaw 8 with colorBase 0xFFFFFF gives 0x00FFFF. If nothing is left, rendering is
                // suspended.
                this.bitMask = ((((bgRaw & 8) == 0) ? 0xff0000 : 0x00000) |
                               (((bgRaw & 4) == 0) ? 0x00ff00 : 0x00000) |
                               (((bgRaw & 2) == 0) ? 0x0000ff : 0x00000)) & this.colorBase;
                this.suspended = (this.bitMask == 0);
            } else {
                this.blendEnabled = false;
                this.suspended = false;

                this.bitMask = this.colorBase;
            }
            if (this.directColor) {
                if (this.layerMode >= 2) {
                    this.blankColor = this.palette[0];
                } else
                if (this.indexedMode) {
                     this.blankColor = this.lineSource[8];
                     // These branches flip the 0x1c000 field with XOR instead of setting it.
                     this.stateWord ^= 0x1c000;
                } else {
                     this.blankColor = this.palette[this.cursorBphase];
                     this.stateWord ^= 0x1c000;
                }
            } else
            if (this.layerMode >= 2) {
                this.blankColor = this.palette[0];
            } else {
                this.blankColor = this.palette[this.cursorBphase];   
                // Bits 14–16 hold cursorBphase, so cursorBphase must be 0–7 to stay inside the
                // 0x1c000 field.
                this.stateWord = (this.stateWord & ~0x1c000) | (this.cursorBphase << 14); 
            }
        }

        // Packs bgRaw from bit 20 and flags from bit 17. pending is consumed at the frame end in
        // advanceCycles, where it forces a redraw.
        this.modeBits = (bgRaw << 20) | (this.flags << 17);
        this.pending = this.lineState == 0;
    }

    /**
     * flags 5 uses the B/D threshold pair and every other value uses A/C; it must run after
     * noteLineStart has filled them.
     */
    final void updateTiming2() {
        if (this.flags == 5) {
            this.thresholdCurrent = this.thresholdB;
            this.thresholdCurrentAlt = this.thresholdD;
            return;
        }
        this.thresholdCurrent = this.thresholdA;
        this.thresholdCurrentAlt = this.thresholdC;
    }

    @Override
    final void updateCursorDma() {
        // advanceCycles uses this step to refill dmaBudget at the start of each character row;
        // zero means no refill.
        if (this.fullStretch || !this.cursorVisible) {
            this.cursorDmaStep = 0;
            return;
        }
        this.cursorDmaStep = this.lineStride * 384;
    }

    public final void writePixelCell(int address, int mask) {
        // The address splits into a cell number (address >>> 3) and a position (low 3 bits). For
        // example, 0x13 gives cell 2 and position 3; only the low byte of mask is used.
        this.fetcher.writeCell(mask & 0xff, address >>> 3, address & 0x7);
        super.markDirty(0x80000000);
    }

    public final int delayFirst(int cycles) {
        // While the display is off outside the vertical state 32, the result is an absolute offset
        // rather than cycles plus a delay: wide if 384 budget cycles can be spent, narrow
        // otherwise, with the Alt variant before thresholdCurrent.
        if (!this.displayOn && this.lineState != 32) {
            if (this.dmaBudget >= 384) {
                this.dmaBudget -= 384;
                if (this.scanPos < this.thresholdCurrent) {
                    return this.burstOffsetWideAlt;
                }
                return this.burstOffsetWide;
            }
            if (this.scanPos < this.thresholdCurrent) {
                return this.burstOffsetNarrowAlt;
            }
            return this.burstOffsetNarrow;
        }
        // While the display is on, each access that can spend 384 budget cycles stalls for those
        // 384 cycles.
        if (this.dmaBudget >= 384) {
            this.dmaBudget -= 384;
            return cycles + 384;
        }
        return cycles;
    }

    /**
     * Same as delayFirst, but compared against thresholdCurrentAlt.
     */
    public final int delaySecond(int cycles) {
        if (!this.displayOn && this.lineState != 32) {
            if (this.dmaBudget >= 384) {
                this.dmaBudget -= 384;
                if (this.scanPos < this.thresholdCurrentAlt) {
                    return this.burstOffsetWideAlt;
                }
                return this.burstOffsetWide;
            }
            if (this.scanPos < this.thresholdCurrentAlt) {
                return this.burstOffsetNarrowAlt;
            }
            return this.burstOffsetNarrow;
        }
        if (this.dmaBudget >= 384) {
            this.dmaBudget -= 384;
            return cycles + 384;
        }
        return cycles;
    }

    /**
     * Same logic as delaySecond, also using thresholdCurrentAlt.
     */
    public final int delayThird(int cycles) {
        if (!this.displayOn && this.lineState != 32) {
            if (this.dmaBudget >= 384) {
                this.dmaBudget -= 384;
                if (this.scanPos < this.thresholdCurrentAlt) {
                    return this.burstOffsetWideAlt;
                }
                return this.burstOffsetWide;
            }
            if (this.scanPos < this.thresholdCurrentAlt) {
                return this.burstOffsetNarrowAlt;
            }
            return this.burstOffsetNarrow;
        }
        if (this.dmaBudget >= 384) {
            this.dmaBudget -= 384;
            return cycles + 384;
        }
        return cycles;
    }

    @Override
    final void writeLineBuffer() {
        // The first eight colours of lineSource go into this line's cache row, and slot 8 gets
        // blankColor.
        System.arraycopy(this.lineSource, 0, this.lineCache[this.lineIndex], 0, 8);
        this.lineCache[this.lineIndex][8] = this.blankColor;
        if (this.flags < 2) {
            // Compares the 80 words for this line with bitData. Each changed word is stored and
            // its column in the current row of rowBuffers (starting at rowCounter * 80) gets the
            // 0x800000 flag.
            int source = this.lineIndex * 80;
            for (int x = this.rowCounter * 80, end = x + 80; x < end; x++) {
                int value;
                if ((value = this.paletteData[source]) == this.bitData[source]) {
                    source++;
                } else {
                    this.bitData[source++] = value;
                    this.rowBuffers[this.bufferSide][x] |= 0x800000;
                    this.dirty = true;
                }
            }
            return;
        }
        if (this.flags < 5) {
            int source = this.lineIndex * 80;
            for (int x = this.rowCounter * 80, end = x + 80; x < end; x++) {
                int value;
                // Same as the path above, but only the bits allowed by bitMask are compared and
                // stored.
                if ((value = this.paletteData[source] & this.bitMask) == this.bitData[source]) {
                    source++;
                } else {
                    this.bitData[source++] = value;
                    this.rowBuffers[this.bufferSide][x] |= 0x800000;
                    this.dirty = true;
                }
            }
            return;
        }
        // Lines below 100 use the low byte, the rest the second byte of the same pair of rows
        int source;
        int mask;
        int altMask;
        if (this.lineIndex < 100) {
            source = this.lineIndex * 160;
            mask = 0xFF;
            altMask = 0xFF00;
        } else {
            source = (this.lineIndex - 100) * 160;
            mask = 0xFF00;
            altMask = 0xFF;
        }
        int offset = source + 80;
        for (int x = this.rowCounter * 80, end = x + 80; x < end; x++) {
            int value1 = this.paletteData[source] & mask;
            int old1 = this.bitData[source];
            int value2 = this.paletteData[offset] & mask;
            int old2 = this.bitData[offset];
            // Both 80-word halves must match for the column to count as unchanged; any difference
            // flags the column once.
            if ((value1 == (old1 & mask)) &&
                (value2 == (old2 & mask))) {
                source++;
                offset++;
            } else {
                this.bitData[source++] = (old1 & altMask) | value1;
                this.bitData[offset++] = (old2 & altMask) | value2;
                this.rowBuffers[this.bufferSide][x] |= 0x800000;
                this.dirty = true;
            }
        }
    }

    @Override
    public final int advanceCycles(int cycles) {
        int overrun;
        // Still inside the line: cycles are added to the counters and fillOffset counts down.
        if ((this.cycleCounter += cycles) < this.cycleLimit) {
            this.scanPos += cycles;
            // Any fill left after these cycles is used up at once, charging 384 budget cycles for
            // each whole 448. For example, an overrun of 1000 removes 768.
            if ((this.fillOffset -= cycles) > 0
              && this.scrollAdjustA > 0) {
                overrun = this.fillOffset;
                this.dmaBudget -= (overrun / 448) * 384;
                this.scanPos     += overrun;
                this.cycleCounter += overrun;
                this.fillOffset = 0;
                return overrun + cycles;
            }
            return cycles;
        } else
        if (this.lineIndex < this.lineBase) {
            // A line equal to rowLimit starts a new character row. Unspent budget goes to
            // handleDmaUnderrun first.
            if (this.lineIndex == this.rowLimit) {
                if (this.dmaBudget > 0) {
                    this.handleDmaUnderrun();
                }
                // Coming from the vertical state 32, the row counter restarts; row 0 is built only
                // when lineOffset is 0, and then lineOffset moves to 80.
                if (this.lineState == 32) {
                    this.lineState = 0;
                    this.rowCounter = 0;
                    if (this.lineOffset == 0) {
                        this.prepare();
                        if (this.pixelDepth == 8) {
                            this.buildLineA(0, 0);
                        } else {
                            this.buildLineB(0, 0);
                        }
                        this.lineOffset = 80;
                    }
                } else
                if (this.lineOffset >= 0) {
                    if (this.pixelDepth == 8) {
                        this.buildLineA(this.rowCounter+=1, this.lineOffset);
                    } else {
                        this.buildLineB(this.rowCounter+=1, this.lineOffset);
                    }
                    this.lineOffset += 80;
                } else {
                    this.rowCounter += 1;
                }
                this.writeLineBuffer();
                // At a row start the budget is refilled with cursorDmaStep minus scrollAdjustB,
                // and the next row boundary moves charWidth lines ahead.
                this.dmaBudget = (this.cursorDmaStep - this.scrollAdjustB);
                this.rowLimit += this.charWidth;
                // The new line starts with the cycles that went past cycleLimit plus
                // scrollAdjustA; the returned value adds scrollAdjustA to the caller's cycles.
                this.scanPos = (this.cycleCounter - this.cycleLimit)+this.scrollAdjustA;
                this.cycleLimit = this.timingTable[this.lineIndex += 1];
                this.cycleCounter += this.scrollAdjustA;
                this.fillOffset = ((this.lineWidth - this.scrollAdjustA) - cycles);
                return this.scrollAdjustA + cycles;
            }
            this.writeLineBuffer();
            // On other lines the budget is only reduced, never refilled.
            this.dmaBudget -= this.scrollAdjustB;
            this.scanPos = (this.cycleCounter - this.cycleLimit)+this.scrollAdjustA;
            this.cycleLimit = this.timingTable[this.lineIndex += 1];
            this.cycleCounter += this.scrollAdjustA;
            this.fillOffset = ((this.lineWidth - this.scrollAdjustA) - cycles);
            return this.scrollAdjustA + cycles;
        }
        // Past lineBase the frame ends: the vertical state 32 is entered, an IRQ sets PIO bit 0 if
        // enabled, and subtracting lineCycles keeps the overshoot.
        this.lineState = 32;
        if (this.irq) {
            this.pio.setBit(0x01);
        }
        this.rowLimit = 0;
        this.cycleLimit = 0;
        this.lineIndex = 0;
        this.cycleCounter -= this.lineCycles;
        // framePhase counts 0 to 3 and wraps, for example from 3 to 0, once every rasterLines
        // calls.
        if ((this.lineCounter += 1) >= this.rasterLines) {
            this.framePhase = ((this.framePhase + 1) & 3);
            this.lineCounter= 0;
        }
        this.renderLine();
        if (this.needsFlush || this.pending) {
            this.pending = false;
            this.needsFlush = false;
            super.markDirty(0x80000000);
        }
        this.setRasterActive(this.cursorVisible && this.hiColor);
        return cycles;
    }

    @Override
    public final void onVsync(int mode) {
        this.mode2 = mode;
        switch (mode) {
            case 0: {
                this.baseStepA = 0x31C0;
                this.baseStepB = 0x4440;
                this.burstOffsetNarrow = 0x80;
                this.burstOffsetWide   = 0x200;
                this.burstOffsetNarrowAlt = 0x00C0;
                this.burstOffsetWideAlt   = 0x0240;
                break;
            }
            case 1: case 2: {
                this.baseStepA = 0x31C0;
                this.baseStepB = 0x4500;
                this.burstOffsetNarrow = 0xA0;
                this.burstOffsetWide   = 0x220;
                this.burstOffsetNarrowAlt = 0x00C0;
                this.burstOffsetWideAlt   = 0x0240;
                break;
            }
            default:
                break;
       }
       // noteLineStart must run before updateTiming2, which copies the thresholds it sets.
       this.lineCycles2 = this.wideTiming ? this.baseStepB : this.baseStepA;
       this.computeLineDots();
       this.noteLineStart();
       this.updateTiming2();
       this.updateScrollOffsets();
    }

    @Override
    final void configureMode(int control) {
        // Bit 10 clear selects wide timing, bit 6 clear halfWidth, and bit 19 clear legacyMode;
        // fullStretch is set in legacy mode or when bit 18 is set.
        this.wideTiming = ((control & (1 << 10)) == 0);
        
        this.updateTiming();

        this.halfWidth = ((control & (1 << 6)) == 0);
        
        this.legacyMode = ((control & (1 << 19)) == 0);
        this.fullStretch = this.legacyMode || (control & (1 << 18)) == 0x40000;
        this.updateCursorDma();
        this.directColor = this.legacyMode;

        // baseStepA and baseStepB are only set in onVsync, so before the first onVsync this yields
        // 0; onVsync recomputes it.
        this.lineCycles2 = this.wideTiming ? this.baseStepB : this.baseStepA;

        if (this.fullStretch) {
            this.memoryMask = 0xF << 12;
            this.videoMemory = this.alternatePalette;
        } else {
            this.memoryMask = 0x8 << 12;
            this.videoMemory = this.defaultPalette;
        }
    }
    
    @Override
    final void computeLineDots() {
        // Counts only whole 448-cycle units, at 384 dots each. For example, 0x4440 (17472) gives
        // 39 units, which is 14976 dots; fullStretch gives 0.
        this.lineWidth = (this.fullStretch ? 0 : this.lineCycles2);
        this.lineDots  = (this.lineWidth / 448) * 384;
    }

    final void noteLineStart() {
        // B and D are set only on wide timing; in the other branches they keep earlier values, and
        // unknown modes change nothing.
        switch (this.mode2) { 
           case 0: {
              if (this.wideTiming) {
                  this.thresholdA = this.halfWidth ? 0x380 : 0x4C0;
                  this.thresholdC = this.thresholdA;
                  this.thresholdB = 0x900;
                  this.thresholdD = this.thresholdB;
                  return;
              }
              this.thresholdA = this.halfWidth ? 0x540 : 0x700;
              this.thresholdC = this.thresholdA;
              break;
           }
           case 1: {
              if (this.wideTiming) {
                 if (this.halfWidth) {
                     this.thresholdA = 0x2200;
                     this.thresholdC = this.thresholdA;
                     this.thresholdB = 0x44C0;
                     this.thresholdD = this.thresholdB;
                 } else {
                     this.thresholdA = 0x0680;
                     this.thresholdC = 0x1C00;
                     this.thresholdB = 0x0D00;
                     this.thresholdD = 0x3B00;
                 }
                 return;
              }
              this.thresholdA = this.halfWidth ? 0x09C0 : 0x0380;
              this.thresholdC = this.thresholdA;
              break;
           }
           case 2: {
              if (this.wideTiming) {
                 this.thresholdA = 0x1880;
                 this.thresholdC = 0x1A00;
                 this.thresholdB = 0x30C0;
                 this.thresholdD = 0x3200;
                 return;
              }
              this.thresholdA = 0x1C00;
              this.thresholdC = this.thresholdA;
              break;
           }
           default: {
               break;
           }
        }
    }

    @Override
    public final File saveScreen(int type, File newFile) {
        // Type 0 uses the superclass palette and any other type uses ANALOG_PALETTE.
        if (type == 0) {
            return super.saveScreen(type, newFile);
        } else {
            return super.saveScreenWith(type, newFile, ANALOG_PALETTE);
        }
    }

    @Override
    protected final String getDisplayName(int type) {
        // Any type other than 0 gets the fixed analog name.
        if (type == 0) {
            return super.getDisplayName(type);
        } else {
            return "CRT[Analog]";
        }
    }

    @Override
    protected final void setRegister(int index, int colorMask, int colorValue) {
        // Index 0 goes to the superclass unchanged.
        if (index == 0) {
            super.setRegister(index, colorMask, colorValue);
            return;
        }
        // Entries 0 to 7 split the value across the three tables by byte masks: the top two bytes,
        // bytes 3 and 1, and the top and lowest byte.
        if (colorMask < 0x08) {
            this.greenLut[colorMask] = (colorValue & 0xFFFF0000);
            this.redLut[colorMask] = (colorValue & 0xFF00FF00);
            this.blueLut[colorMask] = (colorValue & 0xFF0000FF);
            return;
        }
        // Any larger colorMask stores the border colour and rebuilds the eight opaque lookup
        // colours from entries 0 and 7. For example, slot 6 combines red 7, green 7 and blue 0.
        this.lutColors[0x08] = colorValue;
        int redEntry0 = this.redLut[0];
        int greenEntry0 = this.greenLut[0];
        int blueEntry0 = this.blueLut[0];
        int redEntry7 = this.redLut[7];
        int greenEntry7 = this.greenLut[7];
        int blueEntry7 = this.blueLut[7];
        for (int a = 0; a < 8; a++) {
             this.lutColors[a] = 0xFF000000|(((a & 0x4) == 0) ? redEntry0 : redEntry7)
             |(((a & 0x2) == 0)
             ? greenEntry0 : greenEntry7)
             |(((a & 0x1) == 0)
             ? blueEntry0 : blueEntry7);
        }
    }

    @Override
    final void resetPalette(int mode) {
        // Only mode 1 turns paletteMode on and rebuilds borderColors: slot 0 is the darkest lookup
        // colour, slots 1 to 7 the brightest, and slot 8 the border. Other modes leave
        // borderColors as they were.
        if ((this.paletteMode = (mode == 1))) {
            this.borderColors[0] = this.lutColors[0];
            int color = this.lutColors[7];
            for (int a = 1; a < 8; a++) {
                 this.borderColors[a] = color;
            }
            this.borderColors[8] = this.lutColors[8];
        }
        super.resetPalette(mode);
    }

    @Override
    final void resetColumnMap() {
        super.resetColumnMap();
        for (int a = 0; a < 8; a++) {
            // Restores the full on/off channel levels and the identity packed code. For example,
            // slot 3 gets red 0, green 7 and blue 7.
            this.redIndex[a]   = ((a & 0x4) == 0) ? 0x00 : 0x07;
            this.greenIndex[a] = ((a & 0x2) == 0) ? 0x00 : 0x07;
            this.blueIndex[a]  = ((a & 0x1) == 0) ? 0x00 : 0x07;
            this.packedIndex[a] = a;
        }
    }

    @Override
    final void updateLayer() {
        switch (this.layerMode) {
            // Layers 0 and 1 choose among four palette wirings by directColor and paletteMode,
            // then enable hiColor; colorBase is 0xFFFFFF for layer 0 and 0 for layer 1.
            case 0: case 1: {
                if (this.directColor) {
                    if (this.paletteMode) {
                        for (int a = 0; a < 9; a++) {
                            this.mixedColors[a] = (this.redLut[this.redIndex[a]]
                                                  |this.greenLut[this.greenIndex[a]]
                                                  |this.blueLut[this.blueIndex[a]]);
                        }
                        for (int a = 0; a < 8; a++) {
                            this.paletteCache[a] = this.mixedColors[this.columnMap[a]];
                        }
                        this.lineSource = this.mixedColors;
                        this.altPalette = this.paletteCache;
                        this.palette    = this.lutColors;
                    } else {
                        for (int a = 0; a < 9; a++) {
                            this.directColors[a] = this.registers[this.packedIndex[a]];
                        }
                        for (int a = 0; a < 8; a++) {
                            this.paletteCache[a] = this.directColors[this.columnMap[a]];
                        }
                        this.lineSource = this.directColors;
                        this.altPalette = this.paletteCache;
                        this.palette    = this.registers;
                    }
                } else
                if (this.paletteMode) {
                    for (int a = 0; a < 8; a++) {
                        this.paletteCache[a] = this.lutColors[this.columnMap[a]];
                    }
                    this.lineSource = this.paletteCache;
                    this.altPalette = this.lutColors;
                    this.palette    = this.lutColors;
                } else {
                    for (int a = 0; a < 8; a++) {
                        this.paletteCache[a] = this.registers[this.columnMap[a]];
                    }
                    this.lineSource = this.paletteCache;
                    this.altPalette = this.registers;
                    this.palette    = this.registers;
                }
                this.hiColor = true;
                this.colorBase = (this.layerMode == 0 ? 0xFFFFFF : 0);
                break;
            }

            // Layers 2 to 4 read from borderColors or alternateRow, and colorBase keeps one byte:
            // 0xFF, 0xFF00 or 0xFF0000.
            case 2: case 3: case 4: {
                if (this.paletteMode) {
                    this.lineSource = this.borderColors;
                    this.altPalette = this.borderColors;
                    this.palette    = this.borderColors;
                } else {
                    this.lineSource = this.alternateRow;
                    this.altPalette = this.alternateRow;
                    this.palette    = this.alternateRow;
                }
                if (this.layerMode != 1) {
                    this.hiColor = false;
                    this.colorBase = (0xFF << (((this.layerMode) - 2) << 3));
                }
                break;
            }
            default: {
                break;
            }
        }
        // Runs last because updateMode reads the hiColor, colorBase and palette values set above.
        this.updateMode();
    }

    @Override
    public final boolean advanceBlink() {
        return false;
    }

    /**
     * Has no effect in this renderer.
     */
    @Override
    public final void onDataBreak(int p) { }
}
