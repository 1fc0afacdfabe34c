/*
 * Turns a window of video memory into a 640x400 pixel image, driven by raster timing. Command and
 * parameter writes, plus two-byte address latches, set row geometry, attribute layout, the memory
 * window, the cursor and whether display is on; status and light-pen reads report back.
 * advanceCycles is the clock. At each character-row boundary it packs 80 cell codes from memory
 * into one of two row buffers. At frame end renderLine draws all cells, or only changed ones, into
 * the pixel buffer and hands it to the attached output. attach must run before the first frame
 * end, because it creates the pixel buffer and output.
 */
package hal8999.j80.raster;

import hal8999.core.ClockSource;
import hal8999.core.DisplayBase;
import emu.j80.MachineConfig;
import app.setup.Config;
import font.truetype.Format;

import java.io.File;

public class Crtc2 extends DisplayBase {

    /**
     * Cycle position of each raster line, 0 to 480, in the ntsc timing mode. advanceCycles
     * compares cycleCounter against the entry at lineIndex to find each character-row boundary,
     * and updateTiming reads the frame length from it.
     */
    private static final int[] ntscLineOffsets;
    /**
     * Same kind of table for the pal mode, which updateTiming picks when wideTiming is set. Its
     * per-line step is larger, so every row boundary falls later.
     */
    private static final int[] palLineOffsets;

    // Start position of every raster line (6 fraction bits) for both timing modes
    static {
        ntscLineOffsets = new int[481];
        palLineOffsets = new int[481];
        for (int i = 0; i < 481; i++) {
            ntscLineOffsets[i] = (int) (249.91238F * i + 0.5) << 6;
            palLineOffsets[i] = (int) (321.72723F * i + 0.5) << 6;
        }
    }

    /**
     * Display sink set by attach. It receives the pixel buffer, whole-screen fills and
     * dirty-region flushes. It is null before the first attach and again after exit.
     */
    ClockSource output;
    /**
     * Palette index for the background colour while wideTiming is off; initState sets it to 0.
     */
    int colorIndex;
    /**
     * Colour of the most recent whole-screen fill. fillBorderLine uses it to skip an identical
     * refill, and attach uses it to prime a replacement output.
     */
    private int lastColor;
    int backgroundColor;
    /**
     * Companion that supplies glyph rows (getRow, fetchRows) and the offset added to character
     * codes of 128 and above (getWindowEnd). It also tracks which codes changed, through isDirty
     * and flushDirty.
     */
    Crtc fetcher;
    /**
     * Two glyph-row arrays filled by fetcher.fetchRows. The per-row-palette drawers read even
     * glyph rows from the first array and odd rows from the second.
     */
    int attrBuffers[][] = new int[2][];
    int videoMemory[];
    /**
     * 32 between frames and 0 while display rows are being fetched. advanceCycles flips it,
     * setCurrentRow defers address changes while it is 0, and the light-pen queries pass whether
     * it is 32.
     */
    int lineState;
    /**
     * Parameter bytes written since the last command. writeData uses it to pick which setting a
     * byte changes, and writeCommand resets it to 0.
     */
    private int cmdStep;
    /**
     * Top three bits of the last command byte; they select how the following parameter bytes are
     * decoded.
     */
    private int cmdGroup;
    /**
     * First byte of a two-byte start-address write, or -1 when no byte is waiting. setWindowStart
     * and setCursorPosition consume it.
     */
    private int addrLow;
    /**
     * First byte of a two-byte window-length write, or -1 when no byte is waiting.
     */
    private int addrHigh;
    /**
     * Flips on every read through getRowAddressLow or getWindowStartByte, so those reads alternate
     * low byte then high byte. The two methods share this one toggle.
     */
    private int lowReadToggle;
    /**
     * Same alternation for getRemainingLow and getWindowLengthByte, which share this toggle.
     */
    private int highReadToggle;
    private ClockSource lightPenOutput;
    private boolean lightPenEnabled;
    /**
     * Bytes still to be returned by readLightPenLow, lowest first. -1 means nothing is latched; it
     * reads back as 0xFF every time, because the signed right shift keeps it at -1.
     */
    private int lightPenData;
    /**
     * Status word latched by readLightPenX for the Y reads that follow, or -1 when none is held.
     */
    private int lightPenLatch;
    /**
     * Source of the value that command group 3 latches through readPenLatch.
     */
    private Config clock;
    /**
     * Enables display. While true, each row gets a DMA budget and the next frame fetches rows.
     * While false, the next frame is drawn as a single fill.
     */
    boolean cursorVisible;
    /**
     * Transfer amount the current row still expects. It is refilled from cursorDmaStep at each row
     * boundary and drained in 384-unit steps by takeDmaBlock and takeDmaBlocks. Anything left at
     * the next boundary counts as an underrun.
     */
    int dmaBudget;
    /**
     * 8 or 16, set by setPixelFormat. A value of 8 builds rows with buildLineA and anything else
     * with buildLineB; the value is also passed to the light-pen query.
     */
    int pixelDepth;
    /**
     * 0 or 0x700000, set by setPixelFormat. buildLineA and buildLineB branch on it when decoding
     * attributes and when choosing the blank-row fill code.
     */
    int colorFlags;
    /**
     * Set by a start command, so that setCursorBlink can turn display on later; stop commands
     * clear it.
     */
    private boolean cursorPending;
    /**
     * Frames per blink step: after this many frames framePhase advances. Parameter 1 writes it as
     * 8, 16, 24 or 32.
     */
    int rasterLines;
    /**
     * Character rows per frame, 1 to 64. It is also the modulus that setCurrentRow applies to row
     * numbers.
     */
    int displayRows;
    /**
     * Rows that fit in the 400-line buffer, set by updateTiming.
     */
    int rowsToDraw;
    /**
     * Height in pixel lines of the blank band below the drawn rows, set by updateTiming.
     */
    int bottomBorder;
    /**
     * Blink state for each framePhase: true in phases 0 to 2 and false in phase 3, so blinking
     * cells are hidden one step out of four.
     */
    boolean lineInvert[] = lineInvertPattern;
    /**
     * When set, every odd character row is built as hidden-glyph codes without reading memory.
     */
    boolean blankAlternate;
    /**
     * Raster lines per character row. advanceCycles steps lineIndex by it, and updateTiming
     * multiplies row counts by it.
     */
    int charWidth;
    /**
     * Pixel lines per character row in the 400-line buffer; outside wideTiming it is twice
     * charWidth.
     */
    int cellPitch;
    int halfRowPitch;
    int rowPitch;
    /**
     * The two attribute-mode bits from parameter 2 plus the alternate bit from command group 4.
     * Its low two bits pick the attrPatterns entry.
     */
    private int attrMode;
    private boolean alternateAttr;
    private static final boolean lineInvertPattern[] = {
        true, true, true, false
    };
    /**
     * Flag for each framePhase that reverses cursor cells (bit 15) while it is true.
     */
    boolean attrPattern[];
    /**
     * Cursor-reverse schedules by mode: never, always, never, and in phases 0 and 2 only.
     */
    private static final boolean attrPatterns[][] = {
        {
            false, false, false, false
        }, {
            true, true, true, true
        }, {
            false, false, false, false
        }, {
            true, false, true, false
        }
    };
    /**
     * Extra rows, 1 to 8, whose raster lines follow the displayed rows before the frame restarts.
     */
    private int scrollRows;
    /**
     * Top three bits of parameter 4. Modes 0 and 2 keep attribute pairs, and mode 2 also selects
     * the split colour/effect attribute decoding.
     */
    int graphicsMode;
    /**
     * Attribute pairs stored after each row's 80 character bytes, 0 to 20.
     */
    int attrCount;
    /**
     * Memory bytes per character row: 80 codes plus two bytes per attribute pair, so 120 with 20
     * pairs.
     */
    int lineStride;
    boolean invertVideo;
    int cursorColumn;
    int cursorLine;
    /**
     * Alternates between the two sets of code, attribute and flag buffers on every row that reads
     * its buffers.
     */
    int bufferIndex;
    int charCodeBuffers[][];
    int attrByteBuffers[][];
    boolean attrFlagBuffers[][];
    /**
     * Rows still to be built from buffered data without reading memory.
     */
    int repeatCount;
    /**
     * Rows still to be shown as a blank fill code; the count can carry into the next frame.
     */
    int blankRows;
    /**
     * Attribute bits carried from the end of one row to the start of the next: colour, bit 8 and
     * bits 12 to 14.
     */
    int lastAttrWord;
    /**
     * Carried attribute word stored for each buffer index; a repeated row starts from it.
     */
    int savedAttrWords[] = new int[2];
    /**
     * Set only by setCursorBlink with bits 7 and 2 both on. A start command turns display on only
     * while it is set.
     */
    private boolean cursorBlinkEnabled;
    /**
     * ORed into every video-memory index during fetching; initState sets it to the window start it
     * is given.
     */
    int memoryMask;
    /**
     * Window length in bytes. It is at least 1, and shrinks when start plus length would pass
     * 65536.
     */
    private int windowLength;
    /**
     * First byte of the window; fetching wraps back here.
     */
    private int windowStart;
    /**
     * One past the last window byte; reaching it sets status bit 4 and wraps.
     */
    private int windowEnd;
    /**
     * Memory address of the next row to fetch. It moves on by lineStride bytes as rows are read.
     */
    int rowAddress;
    /**
     * Budget given to each row: lineStride * 384 while display is enabled, else 0.
     */
    int cursorDmaStep;
    /**
     * Row index last set through setCurrentRow or setCursorPosition; -1 after stepping back from
     * row 0.
     */
    private int currentRow;
    /**
     * Address waiting to replace rowAddress at the next frame start, or -1 when none is waiting.
     */
    private int pendingRowAddress;
    /**
     * 0 or 16. The value 16 records that fetching wrapped at windowEnd since the last frame start,
     * and getStatusByte reports it.
     */
    private int statusFlags;
    /**
     * Underrun count whose sign arms logging. handleDmaUnderrun ignores negative values until a
     * start command makes them positive.
     */
    private int dmaUnderrunCount;
    /**
     * Nine colour entries written through setRegister; the public constructor also uses this same
     * array as palette.
     */
    int registers[];
    int palette[];
    /**
     * palette[0] as of the last resetPalette. It is the background of normal cells and the usual
     * fill colour.
     */
    int blankColor;
    /**
     * Selects the pal table and changes how parameter 2 splits the row height and how the border
     * and rule colours are chosen.
     */
    boolean wideTiming;
    /**
     * Compared with stateWord at frame end: equal values allow an incremental redraw. markDirty
     * sets high bits so they differ, forcing a full redraw.
     */
    int dirtyFlags;
    /**
     * Packed geometry: bits 8 to 13 hold rows minus one, bit 7 holds inverse video, and the low
     * bits hold the parameter-2 height field.
     */
    int stateWord;
    /**
     * Asks the next incremental render to treat every cell as changed.
     */
    boolean fullRedraw;
    /**
     * True once a fill has replaced the drawn frame in the output. It forces the next incremental
     * pass to redraw all cells and blocks screenshots.
     */
    boolean outputPending;
    private boolean outputAttached;
    /**
     * drawRow offset of the next row to build. It is -1 when display is off for this frame, 0 at
     * frame start, then grows by 80 per row.
     */
    int lineOffset;
    /**
     * Frames since framePhase last advanced.
     */
    int lineCounter;
    /**
     * Step 0 to 3 of the blink and cursor schedules.
     */
    int framePhase;
    /**
     * Cycles accumulated since frame start, compared against table entries.
     */
    int cycleCounter;
    /**
     * Cycle value of the next row boundary. It is 0 at frame start, so the first call of a frame
     * fetches row 0.
     */
    int cycleLimit;
    int timingTable[];
    /**
     * Table entry at lineEnd, which is the cycle length of a whole frame.
     */
    int lineCycles;
    /**
     * Raster line where the displayed rows end.
     */
    int lineBase;
    private int lineEnd;
    /**
     * Raster line of the next row boundary.
     */
    int lineIndex;
    int rowCounter;
    int lineCodes[];
    int lineAttrs[];
    boolean lineFlags[];
    /**
     * 640 by 400 colour values in row-major order; every glyph row is written to two consecutive
     * lines.
     */
    int pixelBuffer[];
    /**
     * Whether the blink state differs from the last drawn frame. If so, blinking cells must be
     * redrawn even when unchanged.
     */
    boolean invertRow;
    /**
     * Whether the cursor-reverse state differs from the last drawn frame. If so, cursor cells must
     * be redrawn.
     */
    boolean altRow;
    /**
     * Which rowBuffers entry holds the last drawn frame; the other one is filled next.
     */
    int bufferSide;
    int rowBuffers[][];
    int drawRow[];
    /**
     * Cell codes of the last drawn frame, used to skip unchanged cells.
     */
    int previousRow[];
    /**
     * Blink and cursor states of the last drawn frame, so the next frame can detect a change.
     */
    private boolean lastInvert;
    private boolean lastAlt;
    private boolean trace;

    /**
     * Public entry point. Construction order matters: the shared setup runs first, then the
     * palette alias, then the palette load, then the register reset.
     */
    public Crtc2(MachineConfig machineconfig, int ai[], PcgCrtc pcgcrtc, Config clock) {
        this(machineconfig, ai, ((Crtc) (pcgcrtc)), clock);
        // palette and registers become the same array, so setRegister writes colours directly.
        palette = registers;
        // palette must already be set here, because saveScreen ends in reinitialize, which reads
        // palette[0].
        saveScreen(0, machineconfig.crtFiles[0]);
        // Runs after the palette is loaded, so initState computes the background colour from
        // loaded entries.
        reset(0);
    }

    /**
     * Shared setup: stores the memory array and fetcher, and allocates every buffer at its largest
     * size so later geometry changes never reallocate.
     */
    Crtc2(MachineConfig machineconfig, int ai[], Crtc crtc, Config clock) {
        videoMemory = ai;
        fetcher = crtc;
        registers = new int[9];
        bufferIndex = 0;
        // Sizes: 80 codes per row, up to 20 attribute pairs, and 128 column flags because column
        // bytes are masked to 0 to 127.
        charCodeBuffers = new int[2][80];
        attrByteBuffers = new int[2][20];
        attrFlagBuffers = new boolean[2][128];
        // Each row buffer holds 5360 codes, that is 67 rows of 80 cells.
        rowBuffers = new int[2][5360];
        // Starts from the opposite value, so the following call always sees a change and logs the
        // initial state.
        lightPenEnabled = !machineconfig.penEnabled;
        setLightPenEnabled(machineconfig.penEnabled);
        this.clock = clock;
    }

    public void reset(int i) {
        initState(49152);
        markDirty(Integer.MIN_VALUE);
    }

    /**
     * Puts every setting back to its start value for a window that begins at i. The defaults are
     * 80 columns with 20 attribute pairs (stride 120) and 25 rows of 8 lines at 16 pixel lines
     * each. The window is 3000 bytes, exactly 25 rows of 120, and display is off.
     */
    final void initState(int i) {
        // An output exists to receive the colour only after attach.
        if (outputAttached) {
            output.setBackgroundColor(registers[0]);
        }
        // fetcher.reset() runs first, before the colour and row setup below.
        fetcher.reset();
        colorIndex = 0;
        backgroundColor = computeBackgroundColor();
        lineState = 32;
        cmdStep = 0;
        cmdGroup = 0;
        addrLow = -1;
        addrHigh = -1;
        lowReadToggle = 0;
        highReadToggle = 0;
        lightPenData = -1;
        lightPenLatch = -1;
        cursorVisible = (false);
        // -1 means no rows are built until a start command enables display and a frame ends.
        lineOffset = -1;
        cursorPending = false;
        // Format 3 gives depth 8, so rows are single-width, and colorFlags 0x700000.
        setPixelFormat(3);
        graphicsMode = 0;
        attrCount = 20;
        lineStride = 80 + (attrCount << 1);
        rasterLines = 24;
        displayRows = 25;
        charWidth = 8;
        cellPitch = charWidth << 1;
        halfRowPitch = charWidth * 40;
        rowPitch = charWidth * 80;
        int pitch = cellPitch;
        invertVideo = (false);
        setAttributeMode(0);
        scrollRows = 7;
        blankAlternate = (false);
        // Must follow the geometry above, because updateTiming reads displayRows, charWidth and
        // scrollRows.
        updateTiming();
        cursorBlinkEnabled = false;
        memoryMask = i;
        windowLength = 3000;
        windowStart = i;
        windowEnd = windowStart + windowLength;
        statusFlags = 0;
        // -1 keeps underrun logging disarmed until the first start command.
        dmaUnderrunCount = -1;
        // Must follow the window setup. lineState is 32 here, so the row-0 address applies at
        // once.
        setCurrentRow(0);
        updateCursorDma();
        // dirtyFlags now differs from stateWord, so the first frame is drawn in full.
        dirtyFlags = Integer.MIN_VALUE;
        // With 25 rows and charWidth 8 this gives (24 << 8) | 7 = 0x1807, with bit 7 clear for
        // normal video.
        stateWord = displayRows - 1 << 8 | (invertVideo ? 128 : 0) | charWidth - 1;
        fullRedraw = true;
        outputPending = false;
    }

    /**
     * Closes the output and drops both output references. outputAttached stays true, so a later
     * attach reuses the existing pixel buffer.
     */
    public final void exit() {
        if (output == null) {
            return;
        } else {
            output.exit();
            output = null;
            lightPenOutput = null;
            return;
        }
    }

    /**
     * Re-applies the current enable state so the new pen output starts in step with it.
     */
    public final void setLightPenOutput(ClockSource cs) {
        lightPenOutput = cs;
        setLightPenEnabled(lightPenEnabled);
    }

    /**
     * The first call creates the 640x400 buffer and hands it to cs with blankColor. Later calls
     * with a different sink hand over the same buffer with the last fill colour. Either way the
     * next incremental render redraws everything.
     */
    public final void attach(ClockSource cs, boolean flag) {
        if (!outputAttached) {
            pixelBuffer = new int[640*400];
            cs.setPixels(pixelBuffer, blankColor);
            output = cs;
            outputAttached = true;
        } else if (cs != output) {
            cs.setPixels(pixelBuffer, lastColor);
            output = cs;
        }
        fullRedraw = true;
    }

    /**
     * Bit 0 picks the depth: set gives (2 - 1) << 3 = 8, clear gives 2 << 3 = 16. Bit 1 sets
     * colorFlags to 0x700000, otherwise it is 0.
     */
    public final void setPixelFormat(int mode) {
        pixelDepth = 2 - (mode & 1) << 3;
        colorFlags = (mode & 2) == 0 ? 0 : 7340032;
    }

    public void onSyncTick(int i) {
    }

    /**
     * Decodes one parameter byte according to cmdGroup and the number of parameter bytes before
     * it; extra bytes are counted but change nothing.
     */
    public final void writeData(int i) {
        switch (cmdGroup) {
            default:
                break;

            case 0:
                switch (cmdStep) {
                    default:
                        break;

                    case 0:
                        // The first parameter after a group-0 command returns the row pointer to
                        // row 0.
                        setCurrentRow(0);
                        break;

                    case 1:
                        // Bits 6 and 7 give frames per blink step in multiples of 8, and bits 0 to
                        // 5 give rows minus one. For example, 0x98 gives 24 frames and 25 rows.
                        rasterLines = (i >>> 6) + 1 << 3;
                        int oldRows;
                        if ((oldRows = (i & 0x3f) + 1) != displayRows) {
                            displayRows = oldRows;
                            // Only a real change rewrites stateWord bits 8 to 13 and forces a full
                            // redraw, since the cell grid moves.
                            stateWord = stateWord & 0xffffc0ff | (i & 0x3f) << 8;
                            markDirty(0x40000000);
                        }
                        break;

                    case 2:
                        int oldWidth = charWidth;
                        // Bits 5 and 6 become attribute mode 0, 2, 4 or 6, and bit 7 blanks odd
                        // rows.
                        setAttributeMode((i & 0x60) >>> 4);
                        blankAlternate = (i & 0x80) == 128;
                        // Under wideTiming the low five bits plus one give pixel lines per row,
                        // with half as many raster lines. Otherwise they give raster lines, and
                        // pixel lines are double. For example, 0x07 without wideTiming gives 8 and
                        // 16, so 25 rows fill 400 lines. The new height reaches the timing only
                        // when the next start command runs updateTiming.
                        if (wideTiming) {
                            cellPitch = (i & 0x1f) + 1;
                            charWidth = cellPitch >>> 1;
                        } else {
                            charWidth = (i & 0x1f) + 1;
                            cellPitch = charWidth << 1;
                        }
                        halfRowPitch = charWidth * 40;
                        rowPitch = charWidth * 80;
                        int pitch = cellPitch;
                        if (oldWidth != charWidth) {
                            stateWord = stateWord & 0xffffffe0 | i & 0x1f;
                            markDirty(0x40000000);
                        }
                        break;

                    case 3:
                        // Bits 5 to 7 give 1 to 8 extra rows; like the row height, this takes
                        // effect at the next start command.
                        scrollRows = (i >>> 5) + 1;
                        break;

                    case 4:
                        // Bits 5 to 7 pick the mode and bits 0 to 4 give pairs minus one, capped
                        // at 20. For example, 0x53 gives mode 2 with 20 pairs, while 0x3F gives
                        // mode 1 and no pairs.
                        graphicsMode = i >>> 5;
                        if (graphicsMode == 0 || graphicsMode == 2) {
                            attrCount = (i & 0x1f) + 1;
                            if (attrCount > 20) {
                                attrCount = 20;
                            }
                        } else {
                            attrCount = 0;
                        }
                        // Stride and per-row DMA budget follow the pair count; the window length
                        // is left as it is.
                        lineStride = 80 + (attrCount << 1);
                        updateCursorDma();
                        break;
                }
                break;

            case 4:
                // The first byte after a group-4 command sets the cursor column. Every later byte
                // sets the line, so the last one wins.
                if (cmdStep == 0) {
                    cursorColumn = i;
                } else {
                    cursorLine = i;
                }
                break;
        }
        // Counting after the switch is what makes the first parameter byte see step 0.
        cmdStep++;
    }

    /**
     * Bits 5 to 7 choose the command group and bits 0 to 4 become its argument. Every command
     * restarts the parameter count.
     */
    public final void writeCommand(int i) {
        cmdGroup = i >>> 5;
        i &= 0x1f;
        switch (cmdGroup) {
            default:
                break;

            case 0:
                // Group 0 stops display: per-row DMA drops to 0, the next frame is a fill, and the
                // row pointer moves on by one row.
                cursorPending = (false);
                if (cursorVisible) {
                    cursorVisible = (false);
                    updateCursorDma();
                    setCurrentRow(currentRow + 1);
                }
                break;

            case 1:
                boolean invert;
                // Bit 0 sets inverse video. stateWord bit 7 follows it only on a change, and that
                // change alone forces a full redraw at the next frame end.
                if ((invert = (i & 1) == 1) ^ invertVideo) {
                    invertVideo = invert;
                    stateWord = stateWord & 0xffffff7f | (invert ? 128 : 0);
                }
                // Display comes on here only if setCursorBlink has already enabled it. Otherwise
                // cursorPending lets setCursorBlink turn it on later.
                cursorPending = true;
                if (!cursorVisible && cursorBlinkEnabled) {
                    cursorVisible = (true);
                    updateCursorDma();
                }
                // Row height, row count and extra rows from the parameters reach the frame timing
                // here.
                updateTiming();
                // Re-arms underrun logging by making a disarmed count positive again.
                if (dmaUnderrunCount < 0) {
                    dmaUnderrunCount = -dmaUnderrunCount;
                }
                break;

            case 2:
                // Group 2 returns to row 0. Argument 3 keeps display running; any other argument
                // stops it.
                setCurrentRow(0);
                if (i != 3) {
                    cursorPending = (false);
                    cursorVisible = (false);
                    updateCursorDma();
                }
                break;

            case 3:
                lightPenData = clock.readPenLatch();
                break;

            case 4:
                // Bit 0 sets the alternate bit. attrMode & 6 keeps the mode bits from parameter 2,
                // and setAttributeMode ORs the new bit back in.
                alternateAttr = (i & 1) == 1;
                setAttributeMode(attrMode & 6);
                break;
        }
        cmdStep = 0;
    }

    /**
     * Caps the window at 65536 and shrinks the length to match. For example, start 0xF800 with
     * length 3000 would end at 66488, so the length becomes 2048.
     */
    private void resetWindowEnd() {
        windowEnd = 65536;
        windowLength = windowEnd - windowStart;
    }

    /**
     * Two-call write: the first byte is held in addrLow and the second becomes the high byte. For
     * example, 0x00 then 0xC0 starts the window at 49152, keeping the current length.
     */
    public final void setWindowStart(int i) {
        if (addrLow == -1) {
            addrLow = i;
            return;
        }
        windowStart = i << 8 | addrLow;
        windowEnd = windowStart + windowLength;
        if (windowEnd > 65536) {
            resetWindowEnd();
        }
        // Re-derives the row address for the same row inside the moved window, deferred if a frame
        // is being fetched.
        setCurrentRow(currentRow);
        addrLow = -1;
    }

    /**
     * Two-call write of length minus one, low byte first, with 6 high bits. For example, 0xB7 then
     * 0x0B gives (0x0BB7) + 1 = 3000. The first byte is held in addrHigh.
     */
    public final void setWindowLengthLow(int i) {
        if (addrHigh == -1) {
            // A length write that starts while a start-address byte is still waiting stops
            // display.
            if (addrLow != -1) {
                cursorPending = (false);
                if (cursorVisible) {
                    cursorVisible = (false);
                    updateCursorDma();
                }
            }
            // The first byte replaces only the low 8 bits of length minus one and keeps bits 8 to
            // 13, so the window stays consistent if the second byte never comes.
            windowLength = (windowLength - 1 & 0x3f00 | i) + 1;
            windowEnd = windowStart + windowLength;
            if (windowEnd > 65536) {
                resetWindowEnd();
            }
            addrHigh = i;
            return;
        }
        // The second byte supplies bits 8 to 13; anything above bit 5 of it is dropped.
        windowLength = (addrHigh | (i & 0x3f) << 8) + 1;
        windowEnd = windowStart + windowLength;
        if (windowEnd > 65536) {
            resetWindowEnd();
        }
        addrHigh = -1;
    }

    /**
     * Same two-byte window-start write as setWindowStart, but the row pointer is placed
     * differently. If fetching has already wrapped this frame it returns to row 0; otherwise it
     * follows the row the raster is currently on.
     */
    public final void setCursorPosition(int i) {
        if (addrLow == -1) {
            addrLow = i;
            return;
        } else {
            windowStart = i << 8 | addrLow;
            windowEnd = windowStart + windowLength;
            if (windowEnd > 65536) {
                resetWindowEnd();
            }
            if (statusFlags == 16) {
                currentRow = 0;
                setCurrentRow(currentRow);
            } else {
                // The row comes from elapsed cycles. For example, charWidth 8 in ntsc mode gives
                // timingTable[8] = 127936, so cycleCounter 300000 gives 300000 / 127936 + 1 = 3,
                // and with stride 120 the address is start + 360.
                int row = cycleCounter < 0 ? 0 : cycleCounter / timingTable[charWidth] + 1;
                row %= displayRows;
                int address = windowStart + row * lineStride;
                currentRow = row;
                if (address >= windowEnd) {
                    address = windowStart;
                }
                // Unlike setCurrentRow, the address applies at once even mid-frame, and any
                // deferred address is dropped.
                pendingRowAddress = -1;
                rowAddress = address;
            }
            addrLow = -1;
            return;
        }
    }

    /**
     * Same two-call sequence as setWindowLengthLow: the first byte gives the low 8 bits of length
     * minus one and the second gives bits 8 to 13.
     */
    public final void setWindowLengthHigh(int i) {
        if (addrHigh == -1) {
            if (addrLow != -1) {
                cursorPending = (false);
                if (cursorVisible) {
                    cursorVisible = (false);
                    updateCursorDma();
                }
            }
            windowLength = (windowLength - 1 & 0x3f00 | i) + 1;
            windowEnd = windowStart + windowLength;
            if (windowEnd > 65536) {
                resetWindowEnd();
            }
            addrHigh = i;
            return;
        } else {
            windowLength = (addrHigh | (i & 0x3f) << 8) + 1;
            windowEnd = windowStart + windowLength;
            if (windowEnd > 65536) {
                resetWindowEnd();
            }
            addrHigh = -1;
            return;
        }
    }

    /**
     * Only bits 7 and 2 matter. Both set enable display DMA; bit 7 alone steps the row back, then
     * disables; anything else just disables.
     */
    public final void setCursorBlink(int i) {
        switch (i & 0x84) {
            case 128:
                // From row 0 this gives row -1, whose address is the window's last row.
                setCurrentRow(currentRow - 1);
                // falls through

            default:
                cursorBlinkEnabled = false;
                if (cursorVisible) {
                    cursorVisible = (false);
                    updateCursorDma();
                }
                break;

            case 132:
                // Display turns on now only if a start command is already pending.
                cursorBlinkEnabled = true;
                if (!cursorVisible && cursorPending) {
                    cursorVisible = (true);
                    updateCursorDma();
                }
                break;
        }
        // Any call discards half-finished two-byte writes of either kind.
        addrLow = -1;
        addrHigh = -1;
    }

    public int getLineState() {
        return lineState;
    }

    /**
     * Returns the low byte of the stored pen data and shifts the rest down for the next call.
     */
    public final int readLightPenLow() {
        int i = lightPenData & 0xff;
        lightPenData >>= 8;
        return i;
    }

    /**
     * Queries the pen output with whether the raster is between frames, the pixel depth, cellPitch
     * and 6. The low byte is returned now and the upper bytes wait for readLightPenLow. A disabled
     * pen returns 0, and every later low read returns 0xFF.
     */
    public final int readLightPenWord() {
        if (lightPenEnabled) {
            int position = lightPenOutput.getPadState(lineState == 32, pixelDepth, cellPitch, 6);
            lightPenData = position >> 8;
            return position & 0xff;
        } else {
            lightPenData = -1;
            return 0;
        }
    }

    /**
     * Reports the fetch address one byte per call, low byte first. The extra lineStride is kept
     * only when currentRow is 0 or displayRows is 20. For example, rowAddress 49152, stride 120
     * and currentRow 0 give 49272, read as 0x78 then 0xC0.
     */
    public final int getRowAddressLow() {
        int i = rowAddress + lineStride;
        if (currentRow != 0 && displayRows != 20) {
            i -= lineStride;
        }
        if ((lowReadToggle ^= 1) == 1) {
            return i & 0xff;
        } else {
            return i >>> 8;
        }
    }

    /**
     * Bytes left in the window past the next row, minus one, with bit 7 set on the high byte. For
     * example, window 49152 + 3000, rowAddress 49152, stride 120 and row 0 give 2879, read as 0x3F
     * then 0x8B.
     */
    public final int getRemainingLow() {
        int i = windowEnd - rowAddress - lineStride - 1;
        if (currentRow != 0 && displayRows != 20) {
            i += lineStride;
        }
        if ((highReadToggle ^= 1) == 1) {
            return i & 0xff;
        } else {
            return (i >>> 8 | 0x80) & 0xff;
        }
    }

    /**
     * Shares lowReadToggle with getRowAddressLow, so mixing calls to the two changes which byte
     * each one returns.
     */
    public final int getWindowStartByte() {
        if ((lowReadToggle ^= 1) == 1) {
            return windowStart & 0xff;
        } else {
            return windowStart >>> 8;
        }
    }

    /**
     * Length minus one, low byte first, with bit 7 set on the high byte; length 3000 reads as 0xB7
     * then 0x8B.
     */
    public final int getWindowLengthByte() {
        if ((highReadToggle ^= 1) == 1) {
            return windowLength - 1 & 0xff;
        } else {
            return windowLength - 1 >>> 8 | 0x80;
        }
    }

    /**
     * The low four bits always read as 1, and bit 4 reports a wrap since the last frame start, so
     * the result is 0x0F or 0x1F.
     */
    public final int getStatusByte() {
        return statusFlags | 0xf;
    }

    /**
     * Latches the pen's full status word for the Y reads that follow and returns its bits 0 to 7;
     * returns 255 when the pen is disabled.
     */
    public final int readLightPenX() {
        if (lightPenEnabled) {
            lightPenLatch = lightPenOutput.getStatus(lineState == 32, wideTiming);
            return lightPenLatch & 0xff;
        } else {
            return 255;
        }
    }

    /**
     * Bits 8 to 15 of the latched word. With no latch held, it makes a fresh query without storing
     * it.
     */
    public final int readLightPenY() {
        if (lightPenEnabled) {
            int i;
            if (lightPenLatch == -1) {
                i = lightPenOutput.getStatus(lineState == 32, wideTiming);
            } else {
                i = lightPenLatch;
            }
            return i >>> 8 & 0xff;
        } else {
            return 255;
        }
    }

    /**
     * Bits 16 to 23 of the latched word, then clears the latch. With no latch held, -1 shifts down
     * to 255.
     */
    public final int readLightPenYLatched() {
        if (lightPenEnabled) {
            int i = lightPenLatch;
            lightPenLatch = -1;
            return i >>> 16 & 0xff;
        } else {
            return 255;
        }
    }

    public static int readOpenBus() {
        return 255;
    }

    /**
     * Derives the frame timing and the vertical fit from the current geometry; it runs at init and
     * on every start command. For example, 25 rows of 8 lines with 7 extra rows give lineBase 200
     * and lineEnd 256.
     */
    final void updateTiming() {
        timingTable = wideTiming ? palLineOffsets : ntscLineOffsets;
        lineBase = displayRows * charWidth;
        int extra = scrollRows * charWidth;
        lineEnd = lineBase + extra;
        // If the lines would run past the last table entry, the values are printed and lineEnd is
        // clamped to 480. The extra lines are kept and the display part shrinks, so lineBase 448
        // with 56 extra becomes 424.
        if (lineEnd >= timingTable.length) {
            System.out.println(new StringBuffer().append(lineBase).append("\t").append(extra).append("\t").append(cursorVisible).toString());
            lineEnd = timingTable.length - 1;
            lineBase = lineEnd - extra;
        }
        // With the defaults in ntsc mode this is 63978 << 6 = 4094592 cycles per frame.
        lineCycles = timingTable[lineEnd];
        int rows;
        // Rows taller than the 400-line buffer are cut off. For example, 25 rows at pitch 18 is
        // 450 lines, so 22 rows are drawn with a 4-line band. 20 rows at pitch 16 is 320 lines, so
        // all rows are drawn with an 80-line band.
        if ((rows = displayRows * cellPitch) == 400) {
            rowsToDraw = displayRows;
            bottomBorder = 0;
        } else if (rows < 400) {
            rowsToDraw = displayRows;
            bottomBorder = 400 - rows;
        } else {
            rowsToDraw = 400 / cellPitch;
            bottomBorder = 400 - rowsToDraw * cellPitch;
        }
    }

    /**
     * Maps a row number into the window: non-negative rows are taken modulo displayRows, and
     * negative rows give index -1 with the last row's address. An address at or past windowEnd
     * falls back to windowStart. For example, with 25 rows, stride 120 and start 49152, row 26
     * gives index 1 and address 49272.
     */
    private void setCurrentRow(int row) {
        int index;
        int address;
        if (row < 0) {
            index = -1;
            address = windowStart + (displayRows - 1) * lineStride;
        } else {
            index = row % displayRows;
            address = windowStart + index * lineStride;
        }
        currentRow = index;
        if (address >= windowEnd) {
            address = windowStart;
        }
        // while a frame is being drawn the new address applies from the next frame
        if (lineState == 0) {
            pendingRowAddress = address;
            return;
        }
        pendingRowAddress = -1;
        rowAddress = address;
    }

    /**
     * Counts underruns while the count is non-negative. Counts 0 to 9 log themselves and 10 logs
     * an ellipsis, each ending one higher and still positive after the two negations. At 11 or
     * more nothing is logged and the final negation disarms the count. For example, 4 logs and
     * becomes 5, while 11 becomes -11, and calls return at once until a start command flips it.
     */
    final void handleDmaUnderrun() {
        if (dmaUnderrunCount < 0) {
            return;
        }
        if (dmaUnderrunCount <= 9) {
            if (trace) {
                Format.log("CRTC/DMA[TRACE]", new StringBuffer("DMA UNDER RUN(").append(dmaUnderrunCount).append(")").toString());
            }
            dmaUnderrunCount = -(dmaUnderrunCount + 1);
        } else if (dmaUnderrunCount == 10) {
            if (trace) {
                Format.log("CRTC/DMA[TRACE]", "DMA UNDER RUN...");
            }
            dmaUnderrunCount = -(dmaUnderrunCount + 1);
        }
        dmaUnderrunCount = -dmaUnderrunCount;
    }

    /**
     * Stores the mode with the alternate bit ORed in and picks the schedule from its low two bits.
     * For example, mode 2 with the alternate bit gives 3, which reverses cursor cells in phases 0
     * and 2.
     */
    private void setAttributeMode(int i) {
        attrPattern = attrPatterns[(attrMode = i | (alternateAttr ? 1 : 0)) & 3];
    }

    /**
     * Any bit outside stateWord's range makes dirtyFlags differ from it, so the next frame is
     * drawn in full; renderLine then resets dirtyFlags to stateWord.
     */
    void markDirty(int i) {
        dirtyFlags |= i;
    }

    /**
     * Must be rerun whenever lineStride or the display flag changes. For example, stride 120 gives
     * 46080, which is 120 full 384-unit blocks per row.
     */
    void updateCursorDma() {
        cursorDmaStep = cursorVisible ? lineStride * 384 : 0;
    }

    /**
     * Hands out one 384-unit block while at least that much remains, otherwise 0. A smaller
     * remainder is never handed out, so it shows up as an underrun at the next boundary.
     */
    public final int takeDmaBlock() {
        if (dmaBudget >= 384) {
            dmaBudget -= 384;
            return 384;
        } else {
            return 0;
        }
    }

    /**
     * Prefers two blocks (768), falls back to one, and hands out nothing when less than 384
     * remains.
     */
    public final int takeDmaBlocks() {
        if (dmaBudget >= 768) {
            dmaBudget -= 768;
            return 768;
        }
        if (dmaBudget >= 384) {
            dmaBudget -= 384;
            return 384;
        } else {
            return 0;
        }
    }

    /**
     * Advances the raster by cycles and always returns that same count. Between boundaries it only
     * accumulates. At a boundary inside the displayed lines it builds one character row. Past them
     * it ends the frame, draws it and decides whether the next frame fetches rows.
     */
    public int advanceCycles(int cycles) {
        if ((cycleCounter += cycles) < cycleLimit) {
            return (cycles);
        }
        else if (lineIndex < lineBase) {
            // Budget left over from the row just ended means transfers fell behind.
            if (dmaBudget > 0) {
                handleDmaUnderrun();
            }
            // The first boundary of a frame marks fetching as running. If display was on at the
            // last frame end, it also picks the buffer to fill and builds row 0 at offset 0.
            if (lineState == 32) {
                lineState = (0);
                if (lineOffset == 0) {
                    prepare();
                    // Depth 8 builds single-width rows; any other depth builds double-width rows.
                    if (pixelDepth == 8) {
                        rowCounter = 0;
                        buildLineA(0, 0);
                    } else {
                        rowCounter = 0;
                        buildLineB(0, 0);
                    }
                    lineOffset = 80;
                }
            } else if (lineOffset >= 0) {
                if (pixelDepth == 8) {
                    buildLineA(++rowCounter, lineOffset);
                } else {
                    buildLineB(++rowCounter, lineOffset);
                }
                lineOffset += 80;
            }
            // Every boundary refills the budget and moves the limit charWidth lines on. With
            // charWidth 8 in ntsc mode the limits run 127936, 255936 and so on.
            dmaBudget = cursorDmaStep;
            cycleLimit = timingTable[lineIndex += charWidth];
        }
        else {
            // End of frame. Subtracting lineCycles keeps any overshoot for the next frame, and
            // framePhase steps once every rasterLines frames, by default every 24.
            lineState = 32;
            cycleLimit = 0;
            lineIndex = 0;
            cycleCounter -= lineCycles;
            if (++lineCounter >= rasterLines) {
                framePhase = framePhase + 1 & 3;
                lineCounter = 0;
            }
            // Draws what this frame built before deciding, from the display flag, whether the next
            // frame fetches rows.
            renderLine();
            setRasterActive(cursorVisible);
        }
        return cycles;
    }

    /**
     * Picks the buffer opposite bufferSide, so building never overwrites the codes the last frame
     * was drawn from.
     */
    final void prepare() {
        int i = bufferSide ^ 1;
        drawRow = rowBuffers[i];
    }

    /**
     * The last drawn buffer becomes the comparison reference. Blink and cursor states are compared
     * with the last frame, so cells whose look changes through timing alone are redrawn.
     */
    final void loadPreviousRow() {
        previousRow = rowBuffers[bufferSide];
        invertRow = lineInvert[framePhase] ^ lastInvert;
        altRow = attrPattern[framePhase] ^ lastAlt;
    }

    /**
     * After drawing, the drawn buffer becomes the reference side and the current blink and cursor
     * states are remembered. The fetcher is then asked to clear its change marks.
     */
    final void swapRowBuffers() {
        bufferSide ^= 1;
        lastInvert = lineInvert[framePhase];
        lastAlt = attrPattern[framePhase];
        fetcher.flushDirty();
    }

    /**
     * Called at frame end. With display on, it clears the wrap flag, applies any deferred row
     * address and sets lineOffset to 0 so the next frame builds rows. With display off, -1 makes
     * the next frame a plain fill.
     */
    final void setRasterActive(boolean active) {
        if (active) {
            statusFlags = (0);
            if (pendingRowAddress != -1) {
                rowAddress = pendingRowAddress;
                pendingRowAddress = -1;
            }
            lineOffset = (0);
        } else {
            lineOffset = -1;
        }
    }

    /**
     * When rows were built, it draws incrementally unless a forced redraw is pending, in which
     * case it draws in full. Either way the drawn buffer then becomes the comparison reference.
     */
    void renderLine() {
        if (lineOffset >= 0) {
            if (stateWord == dirtyFlags) {
                loadPreviousRow();
                // A fill shown last frame has overwritten the picture, so the incremental pass
                // must treat every cell as changed.
                fullRedraw = fullRedraw || outputPending;
                renderDirtyLine();
            } else {
                renderFullLine();
            }
            outputPending = (false);
            fullRedraw = (false);
            dirtyFlags = stateWord;
            swapRowBuffers();
        } else {
            // Display off: fill with palette[7] when inverse video is on outside graphics mode 2,
            // else with blankColor.
            int color = graphicsMode != 2 && invertVideo ? palette[7] : blankColor;
            fillBorderLine(color);
        }
    }

    /**
     * Updates the output's background every time, but skips refilling when the output already
     * holds a fill of the same colour.
     */
    final void fillBorderLine(int color) {
        output.setBackgroundRgb(backgroundColor);
        if (outputPending && color == lastColor) {
            return;
        }
        output.fillWith(color);
        lastColor = color;
        outputPending = (true);
    }

    /**
     * Redraws every cell of the rows that fit, 8 pixels wide and cellPitch lines tall, then
     * flushes the whole image.
     */
    final void renderFullLine() {
        // A cell is drawn reversed when its bit 14 equals this value, so inverse video flips which
        // cells count as reversed.
        int reverseBit = invertVideo ? 0 : 16384;
        boolean blinkPhase = lineInvert[framePhase];
        boolean cursorPhase = attrPattern[framePhase];
        int rowOffset = 0;
        int cellHeight = cellPitch * 640;
        int cell = 0;
        // The blank band below the drawn rows is refilled first, since the rows do not cover it.
        if (bottomBorder > 0) {
            fillBlock(0, 400 - bottomBorder, 640, bottomBorder, blankColor);
        }
        for (int row = 0; row < rowsToDraw; row++) {
            // Only the first cell's bit 19 is checked. buildLineA and buildLineB give every cell
            // of a row the same bit 19, which selects per-glyph-row palette drawing for the whole
            // row.
            if ((drawRow[cell] & 0x80000) == 0) {
                for (int column = 0; column < 80; column++) {
                    int code = drawRow[cell];
                    // A cursor cell during a cursor phase flips the reversed state again. For
                    // example, with inverse video off, a colour-7 cell with bit 14 gets a
                    // palette[7] background and a blankColor glyph.
                    if (((code & 0x4000) == reverseBit) ^ (cursorPhase && (code & 0x8000) == 32768)) {
                        drawGlyphRow(rowOffset + (column << 3), cellHeight, code, palette[code >>> 20], blankColor, blinkPhase);
                    } else {
                        drawGlyphRow(rowOffset + (column << 3), cellHeight, code, blankColor, palette[code >>> 20], blinkPhase);
                    }
                    cell++;
                }

            } else {
                for (int column = 0; column < 80; column++) {
                    int code = drawRow[cell];
                    if (((code & 0x4000) == reverseBit) ^ (cursorPhase && (code & 0x8000) == 32768)) {
                        drawGlyphRowInverse(rowOffset + (column << 3), cellHeight, code, blankColor, blinkPhase);
                    } else {
                        drawGlyphRowPlain(rowOffset + (column << 3), cellHeight, code, blankColor, blinkPhase);
                    }
                    cell++;
                }

            }
            rowOffset += cellHeight;
        }

        // The image is flushed as a whole, not by region.
        output.flushAll(backgroundColor);
    }

    /**
     * Redraws only cells that differ from the last drawn frame, or whose blink, cursor or glyph
     * data changed. Each one is marked on the output by pixel column and pixel line before a
     * dirty-region flush.
     */
    final void renderDirtyLine() {
        int reverseBit = invertVideo ? 0 : 16384;
        boolean blinkPhase = lineInvert[framePhase];
        boolean cursorPhase = attrPattern[framePhase];
        // Gives the output the cell size (8 pixels by cellPitch lines) and whether to treat
        // everything as changed, before any cell is marked.
        output.setViewport(8, cellPitch, fullRedraw);
        int rowOffset = 0;
        int cellHeight = cellPitch * 640;
        int cell = 0;
        int lineY = 0;
        for (int row = 0; row < rowsToDraw; row++) {
            if ((drawRow[cell] & 0x80000) == 0) {
                for (int column = 0; column < 80; column++) {
                    int code = drawRow[cell];
                    boolean cursorCell = (code & 0x8000) == 32768;
                    // redraw only cells that changed or that blink or carry the cursor
                    if (code != previousRow[cell] || invertRow && (code & 0x2000) == 8192 || cursorCell && altRow || fetcher.isDirty(code)) {
                        int x = column << 3;
                        // The reversed-colour rule is the same as in the full redraw.
                        if (((code & 0x4000) == reverseBit) ^ (cursorCell && cursorPhase)) {
                            drawGlyphRow(rowOffset + x, cellHeight, code, palette[code >>> 20], blankColor, blinkPhase);
                        } else {
                            drawGlyphRow(rowOffset + x, cellHeight, code, blankColor, palette[code >>> 20], blinkPhase);
                        }
                        // x counts pixels and lineY counts pixel lines, so the output can locate
                        // the redrawn cell.
                        output.markDirty(x, lineY);
                    }
                    cell++;
                }

            } else {
                for (int column = 0; column < 80; column++) {
                    int code = drawRow[cell];
                    boolean cursorCell = (code & 0x8000) == 32768;
                    if (code != previousRow[cell] || invertRow && (code & 0x2000) == 8192 || cursorCell && altRow || fetcher.isDirty(code)) {
                        int x = column << 3;
                        if (((code & 0x4000) == reverseBit) ^ (cursorCell && cursorPhase)) {
                            drawGlyphRowInverse(rowOffset + x, cellHeight, code, blankColor, blinkPhase);
                        } else {
                            drawGlyphRowPlain(rowOffset + x, cellHeight, code, blankColor, blinkPhase);
                        }
                        output.markDirty(x, lineY);
                    }
                    cell++;
                }

            }
            rowOffset += cellHeight;
            lineY += cellPitch;
        }

        output.flushDirty(backgroundColor);
    }

    // Bits 16-17 of a cell code add a rule line at the top and/or bottom of the cell;
    // bits 12-13 hide the glyph unless only the blink bit is set and the blink phase is on.
    void drawGlyphRow(int offset, int height, int code, int offColor, int onColor, boolean blinkPhase) {
        // Draws one cell with the glyph in onColor on offColor, doubling each glyph row onto two
        // lines, 1280 buffer entries per step. For example, a code with only bit 13 hides its
        // glyph in phase 3, while bit 12 hides it in every phase. Hidden glyphs still get their
        // rule lines, and the rest of the cell is filled with offColor.
        int hideBits = code & 0x3000;
        int end;
        glyph: {
            int limit;
            int glyphRow;
            switch (code & 0x30000) {
                case 0:
                    // No rules: the glyph starts at its first row.
                    end = offset + height;
                    if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                        break glyph;
                    }
                    // At most 8 glyph rows are drawn. For example, cellPitch 20 gives height
                    // 12800, above 10240, so 8 rows are drawn and the last 4 lines are filled with
                    // offColor.
                    limit = height > 10240 ? offset + 10240 : end;
                    glyphRow = 0;
                    break;

                case 65536:
                    end = offset + height;
                    // Top rule: two full lines in onColor. The glyph then starts at glyph row 1,
                    // so it still ends 16 lines down.
                    pixelBuffer[offset + 647] = pixelBuffer[offset + 646] = pixelBuffer[offset + 645] = pixelBuffer[offset + 644] = pixelBuffer[offset + 643] = pixelBuffer[offset + 642] = pixelBuffer[offset + 641] = pixelBuffer[offset + 640] = pixelBuffer[offset + 7] = pixelBuffer[offset + 6] = pixelBuffer[offset + 5] = pixelBuffer[offset + 4] = pixelBuffer[offset + 3] = pixelBuffer[offset + 2] = pixelBuffer[offset + 1] = pixelBuffer[offset] = onColor;
                    offset += 1280;
                    if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                        break glyph;
                    }
                    limit = height > 10240 ? offset + 8960 : end;
                    glyphRow = 1;
                    break;

                case 131072:
                    // Bottom rule: the last two lines are in onColor, and end stops the glyph and
                    // the fill above them.
                    end = offset + height - 1280;
                    pixelBuffer[end + 647] = pixelBuffer[end + 646] = pixelBuffer[end + 645] = pixelBuffer[end + 644] = pixelBuffer[end + 643] = pixelBuffer[end + 642] = pixelBuffer[end + 641] = pixelBuffer[end + 640] = pixelBuffer[end + 7] = pixelBuffer[end + 6] = pixelBuffer[end + 5] = pixelBuffer[end + 4] = pixelBuffer[end + 3] = pixelBuffer[end + 2] = pixelBuffer[end + 1] = pixelBuffer[end] = onColor;
                    if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                        break glyph;
                    }
                    limit = height > 10240 ? offset + 10240 : end;
                    glyphRow = 0;
                    break;

                default:
                    end = offset + height - 1280;
                    pixelBuffer[end + 647] = pixelBuffer[end + 646] = pixelBuffer[end + 645] = pixelBuffer[end + 644] = pixelBuffer[end + 643] = pixelBuffer[end + 642] = pixelBuffer[end + 641] = pixelBuffer[end + 640] = pixelBuffer[end + 7] = pixelBuffer[end + 6] = pixelBuffer[end + 5] = pixelBuffer[end + 4] = pixelBuffer[end + 3] = pixelBuffer[end + 2] = pixelBuffer[end + 1] = pixelBuffer[end] = onColor;
                    pixelBuffer[offset + 647] = pixelBuffer[offset + 646] = pixelBuffer[offset + 645] = pixelBuffer[offset + 644] = pixelBuffer[offset + 643] = pixelBuffer[offset + 642] = pixelBuffer[offset + 641] = pixelBuffer[offset + 640] = pixelBuffer[offset + 7] = pixelBuffer[offset + 6] = pixelBuffer[offset + 5] = pixelBuffer[offset + 4] = pixelBuffer[offset + 3] = pixelBuffer[offset + 2] = pixelBuffer[offset + 1] = pixelBuffer[offset] = onColor;
                    offset += 1280;
                    if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                        break glyph;
                    }
                    limit = height > 10240 ? offset + 8960 : end;
                    glyphRow = 1;
                    break;
            }
            // Row n of the returned array is glyph row n, and bit 7 is the leftmost pixel.
            int[] glyph = fetcher.getRow(code);
            for (; offset < limit; offset += 1280) {
                int pattern = glyph[glyphRow++];
                pixelBuffer[offset + 640] = pixelBuffer[offset] = (pattern & 0x80) == 0 ? offColor : onColor;
                pixelBuffer[offset + 641] = pixelBuffer[offset + 1] = (pattern & 0x40) == 0 ? offColor : onColor;
                pixelBuffer[offset + 642] = pixelBuffer[offset + 2] = (pattern & 0x20) == 0 ? offColor : onColor;
                pixelBuffer[offset + 643] = pixelBuffer[offset + 3] = (pattern & 0x10) == 0 ? offColor : onColor;
                pixelBuffer[offset + 644] = pixelBuffer[offset + 4] = (pattern & 8) == 0 ? offColor : onColor;
                pixelBuffer[offset + 645] = pixelBuffer[offset + 5] = (pattern & 4) == 0 ? offColor : onColor;
                pixelBuffer[offset + 646] = pixelBuffer[offset + 6] = (pattern & 2) == 0 ? offColor : onColor;
                pixelBuffer[offset + 647] = pixelBuffer[offset + 7] = (pattern & 1) == 0 ? offColor : onColor;
            }
        }

        // Lines below the glyph, or the whole cell when the glyph is hidden, get offColor.
        for (; offset < end; offset += 1280) {
            pixelBuffer[offset + 647] = pixelBuffer[offset + 646] = pixelBuffer[offset + 645] = pixelBuffer[offset + 644] = pixelBuffer[offset + 643] = pixelBuffer[offset + 642] = pixelBuffer[offset + 641] = pixelBuffer[offset + 640] = pixelBuffer[offset + 7] = pixelBuffer[offset + 6] = pixelBuffer[offset + 5] = pixelBuffer[offset + 4] = pixelBuffer[offset + 3] = pixelBuffer[offset + 2] = pixelBuffer[offset + 1] = pixelBuffer[offset] = offColor;
        }

    }

    /**
     * Draws a cell whose set pixels take a palette colour per pair of glyph rows, on offColor. The
     * top rule uses palette[0], and the bottom rule uses an entry derived from cellPitch.
     */
    final void drawGlyphRowPlain(int offset, int height, int code, int offColor, boolean blinkPhase) {
        int hideBits = code & 0x3000;
        int end;
        glyph: {
            int limit;
            int glyphRow;
            switch (code & 0x30000) {
                case 0:
                    end = offset + height;
                    if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                        break glyph;
                    }
                    limit = height > 10240 ? offset + 10240 : end;
                    glyphRow = 0;
                    break;

                case 65536: {
                    end = offset + height;
                    int lineColor = palette[0];
                    pixelBuffer[offset + 647] = pixelBuffer[offset + 646] = pixelBuffer[offset + 645] = pixelBuffer[offset + 644] = pixelBuffer[offset + 643] = pixelBuffer[offset + 642] = pixelBuffer[offset + 641] = pixelBuffer[offset + 640] = pixelBuffer[offset + 7] = pixelBuffer[offset + 6] = pixelBuffer[offset + 5] = pixelBuffer[offset + 4] = pixelBuffer[offset + 3] = pixelBuffer[offset + 2] = pixelBuffer[offset + 1] = pixelBuffer[offset] = lineColor;
                    offset += 1280;
                    if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                        break glyph;
                    }
                    limit = height > 10240 ? offset + 8960 : end;
                    glyphRow = 1;
                    break;
                }

                case 131072: {
                    end = offset + height - 1280;
                    // The bottom rule colour index is ((cellPitch - 2) >> 2) & 7, or >> 1 under
                    // wideTiming. For example, pitch 16 gives palette[3] normally and palette[7]
                    // under wideTiming.
                    int lineColor = palette[cellPitch - 2 >>> (wideTiming ? 1 : 2) & 7];
                    pixelBuffer[end + 647] = pixelBuffer[end + 646] = pixelBuffer[end + 645] = pixelBuffer[end + 644] = pixelBuffer[end + 643] = pixelBuffer[end + 642] = pixelBuffer[end + 641] = pixelBuffer[end + 640] = pixelBuffer[end + 7] = pixelBuffer[end + 6] = pixelBuffer[end + 5] = pixelBuffer[end + 4] = pixelBuffer[end + 3] = pixelBuffer[end + 2] = pixelBuffer[end + 1] = pixelBuffer[end] = lineColor;
                    if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                        break glyph;
                    }
                    limit = height > 10240 ? offset + 10240 : end;
                    glyphRow = 0;
                    break;
                }

                default: {
                    end = offset + height - 1280;
                    int topColor = palette[0];
                    pixelBuffer[offset + 647] = pixelBuffer[offset + 646] = pixelBuffer[offset + 645] = pixelBuffer[offset + 644] = pixelBuffer[offset + 643] = pixelBuffer[offset + 642] = pixelBuffer[offset + 641] = pixelBuffer[offset + 640] = pixelBuffer[offset + 7] = pixelBuffer[offset + 6] = pixelBuffer[offset + 5] = pixelBuffer[offset + 4] = pixelBuffer[offset + 3] = pixelBuffer[offset + 2] = pixelBuffer[offset + 1] = pixelBuffer[offset] = topColor;
                    int bottomColor = palette[cellPitch - 2 >>> (wideTiming ? 1 : 2) & 7];
                    pixelBuffer[end + 647] = pixelBuffer[end + 646] = pixelBuffer[end + 645] = pixelBuffer[end + 644] = pixelBuffer[end + 643] = pixelBuffer[end + 642] = pixelBuffer[end + 641] = pixelBuffer[end + 640] = pixelBuffer[end + 7] = pixelBuffer[end + 6] = pixelBuffer[end + 5] = pixelBuffer[end + 4] = pixelBuffer[end + 3] = pixelBuffer[end + 2] = pixelBuffer[end + 1] = pixelBuffer[end] = bottomColor;
                    offset += 1280;
                    if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                        break glyph;
                    }
                    limit = height > 10240 ? offset + 8960 : end;
                    glyphRow = 1;
                    break;
                }
            }
            // Glyph rows come in two arrays filled by the fetcher, rather than from getRow.
            fetcher.fetchRows(attrBuffers, code);
            for (; offset < limit; offset += 1280) {
                // Glyph rows 0 and 1 use palette[0], rows 2 and 3 use palette[1], and so on. Even
                // rows come from the first array and odd rows from the second.
                int onColor = palette[glyphRow >>> 1];
                int pattern = attrBuffers[glyphRow & 1][glyphRow++];
                pixelBuffer[offset + 640] = pixelBuffer[offset] = (pattern & 0x80) == 0 ? offColor : onColor;
                pixelBuffer[offset + 641] = pixelBuffer[offset + 1] = (pattern & 0x40) == 0 ? offColor : onColor;
                pixelBuffer[offset + 642] = pixelBuffer[offset + 2] = (pattern & 0x20) == 0 ? offColor : onColor;
                pixelBuffer[offset + 643] = pixelBuffer[offset + 3] = (pattern & 0x10) == 0 ? offColor : onColor;
                pixelBuffer[offset + 644] = pixelBuffer[offset + 4] = (pattern & 8) == 0 ? offColor : onColor;
                pixelBuffer[offset + 645] = pixelBuffer[offset + 5] = (pattern & 4) == 0 ? offColor : onColor;
                pixelBuffer[offset + 646] = pixelBuffer[offset + 6] = (pattern & 2) == 0 ? offColor : onColor;
                pixelBuffer[offset + 647] = pixelBuffer[offset + 7] = (pattern & 1) == 0 ? offColor : onColor;
            }
        }

        for (; offset < end; offset += 1280) {
            pixelBuffer[offset + 647] = pixelBuffer[offset + 646] = pixelBuffer[offset + 645] = pixelBuffer[offset + 644] = pixelBuffer[offset + 643] = pixelBuffer[offset + 642] = pixelBuffer[offset + 641] = pixelBuffer[offset + 640] = pixelBuffer[offset + 7] = pixelBuffer[offset + 6] = pixelBuffer[offset + 5] = pixelBuffer[offset + 4] = pixelBuffer[offset + 3] = pixelBuffer[offset + 2] = pixelBuffer[offset + 1] = pixelBuffer[offset] = offColor;
        }

    }

    /**
     * The inverse of drawGlyphRowPlain: set pixels and rule lines take onColor, while clear pixels
     * take the palette colour of each pair of glyph rows.
     */
    final void drawGlyphRowInverse(int offset, int height, int code, int onColor, boolean blinkPhase) {
        int hideBits = code & 0x3000;
        int end;
        int glyphRow;
        glyph: {
            int limit;
            switch (code & 0x30000) {
                case 0:
                    end = offset + height;
                    if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                        glyphRow = 0;
                        break glyph;
                    }
                    limit = height > 10240 ? offset + 10240 : end;
                    glyphRow = 0;
                    break;

                case 65536:
                    end = offset + height;
                    pixelBuffer[offset + 647] = pixelBuffer[offset + 646] = pixelBuffer[offset + 645] = pixelBuffer[offset + 644] = pixelBuffer[offset + 643] = pixelBuffer[offset + 642] = pixelBuffer[offset + 641] = pixelBuffer[offset + 640] = pixelBuffer[offset + 7] = pixelBuffer[offset + 6] = pixelBuffer[offset + 5] = pixelBuffer[offset + 4] = pixelBuffer[offset + 3] = pixelBuffer[offset + 2] = pixelBuffer[offset + 1] = pixelBuffer[offset] = onColor;
                    offset += 1280;
                    if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                        glyphRow = 0;
                        break glyph;
                    }
                    limit = height > 10240 ? offset + 8960 : end;
                    glyphRow = 1;
                    break;

                case 131072:
                    end = offset + height - 1280;
                    pixelBuffer[end + 647] = pixelBuffer[end + 646] = pixelBuffer[end + 645] = pixelBuffer[end + 644] = pixelBuffer[end + 643] = pixelBuffer[end + 642] = pixelBuffer[end + 641] = pixelBuffer[end + 640] = pixelBuffer[end + 7] = pixelBuffer[end + 6] = pixelBuffer[end + 5] = pixelBuffer[end + 4] = pixelBuffer[end + 3] = pixelBuffer[end + 2] = pixelBuffer[end + 1] = pixelBuffer[end] = onColor;
                    if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                        glyphRow = 0;
                        break glyph;
                    }
                    limit = height > 10240 ? offset + 10240 : end;
                    glyphRow = 0;
                    break;

                default:
                    end = offset + height - 1280;
                    pixelBuffer[end + 647] = pixelBuffer[end + 646] = pixelBuffer[end + 645] = pixelBuffer[end + 644] = pixelBuffer[end + 643] = pixelBuffer[end + 642] = pixelBuffer[end + 641] = pixelBuffer[end + 640] = pixelBuffer[end + 7] = pixelBuffer[end + 6] = pixelBuffer[end + 5] = pixelBuffer[end + 4] = pixelBuffer[end + 3] = pixelBuffer[end + 2] = pixelBuffer[end + 1] = pixelBuffer[end] = onColor;
                    pixelBuffer[offset + 647] = pixelBuffer[offset + 646] = pixelBuffer[offset + 645] = pixelBuffer[offset + 644] = pixelBuffer[offset + 643] = pixelBuffer[offset + 642] = pixelBuffer[offset + 641] = pixelBuffer[offset + 640] = pixelBuffer[offset + 7] = pixelBuffer[offset + 6] = pixelBuffer[offset + 5] = pixelBuffer[offset + 4] = pixelBuffer[offset + 3] = pixelBuffer[offset + 2] = pixelBuffer[offset + 1] = pixelBuffer[offset] = onColor;
                    offset += 1280;
                    if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                        glyphRow = 0;
                        break glyph;
                    }
                    limit = height > 10240 ? offset + 8960 : end;
                    glyphRow = 1;
                    break;
            }
            fetcher.fetchRows(attrBuffers, code);
            for (; offset < limit; offset += 1280) {
                int offColor = palette[glyphRow >>> 1];
                int pattern = attrBuffers[glyphRow & 1][glyphRow++];
                pixelBuffer[offset + 640] = pixelBuffer[offset] = (pattern & 0x80) == 0 ? offColor : onColor;
                pixelBuffer[offset + 641] = pixelBuffer[offset + 1] = (pattern & 0x40) == 0 ? offColor : onColor;
                pixelBuffer[offset + 642] = pixelBuffer[offset + 2] = (pattern & 0x20) == 0 ? offColor : onColor;
                pixelBuffer[offset + 643] = pixelBuffer[offset + 3] = (pattern & 0x10) == 0 ? offColor : onColor;
                pixelBuffer[offset + 644] = pixelBuffer[offset + 4] = (pattern & 8) == 0 ? offColor : onColor;
                pixelBuffer[offset + 645] = pixelBuffer[offset + 5] = (pattern & 4) == 0 ? offColor : onColor;
                pixelBuffer[offset + 646] = pixelBuffer[offset + 6] = (pattern & 2) == 0 ? offColor : onColor;
                pixelBuffer[offset + 647] = pixelBuffer[offset + 7] = (pattern & 1) == 0 ? offColor : onColor;
            }
        }

        for (; offset < end; offset += 1280) {
            // Lines below the glyph continue the per-row colour sequence, masked to entries 0 to
            // 7. When the glyph is hidden the sequence restarts at 0, so 16 lines are filled as
            // palette[0], [0], [1], [1], [2], [2], [3], [3] in two-line steps.
            int rowColor = palette[glyphRow++ >>> 1 & 7];
            pixelBuffer[offset + 647] = pixelBuffer[offset + 646] = pixelBuffer[offset + 645] = pixelBuffer[offset + 644] = pixelBuffer[offset + 643] = pixelBuffer[offset + 642] = pixelBuffer[offset + 641] = pixelBuffer[offset + 640] = pixelBuffer[offset + 7] = pixelBuffer[offset + 6] = pixelBuffer[offset + 5] = pixelBuffer[offset + 4] = pixelBuffer[offset + 3] = pixelBuffer[offset + 2] = pixelBuffer[offset + 1] = pixelBuffer[offset] = rowColor;
        }

    }

    /**
     * Draws only the set pixels of a glyph in one colour over what is already in the buffer; clear
     * pixels are left alone. Rule lines use the same colour, and a hidden glyph leaves only its
     * rule lines.
     */
    final void overlayGlyphRow(int offset, int height, int code, int color, boolean blinkPhase) {
        int hideBits = code & 0x3000;
        int limit;
        int glyphRow;
        switch (code & 0x30000) {
            case 0:
                if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                    return;
                }
                limit = offset + (height > 10240 ? 10240 : height);
                glyphRow = 0;
                break;

            case 65536:
                pixelBuffer[offset + 647] = pixelBuffer[offset + 646] = pixelBuffer[offset + 645] = pixelBuffer[offset + 644] = pixelBuffer[offset + 643] = pixelBuffer[offset + 642] = pixelBuffer[offset + 641] = pixelBuffer[offset + 640] = pixelBuffer[offset + 7] = pixelBuffer[offset + 6] = pixelBuffer[offset + 5] = pixelBuffer[offset + 4] = pixelBuffer[offset + 3] = pixelBuffer[offset + 2] = pixelBuffer[offset + 1] = pixelBuffer[offset] = color;
                if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                    return;
                }
                // The limit is computed before stepping past the rule line, so glyph rows run from
                // 1 to the same end as in the unruled case.
                limit = height > 10240 ? offset + 10240 : offset + height;
                offset += 1280;
                glyphRow = 1;
                break;

            case 131072: {
                int bottom = offset + height - 1280;
                pixelBuffer[bottom + 647] = pixelBuffer[bottom + 646] = pixelBuffer[bottom + 645] = pixelBuffer[bottom + 644] = pixelBuffer[bottom + 643] = pixelBuffer[bottom + 642] = pixelBuffer[bottom + 641] = pixelBuffer[bottom + 640] = pixelBuffer[bottom + 7] = pixelBuffer[bottom + 6] = pixelBuffer[bottom + 5] = pixelBuffer[bottom + 4] = pixelBuffer[bottom + 3] = pixelBuffer[bottom + 2] = pixelBuffer[bottom + 1] = pixelBuffer[bottom] = color;
                if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                    return;
                }
                limit = height > 10240 ? offset + 10240 : bottom;
                glyphRow = 0;
                break;
            }

            default: {
                int bottom = offset + height - 1280;
                pixelBuffer[bottom + 647] = pixelBuffer[bottom + 646] = pixelBuffer[bottom + 645] = pixelBuffer[bottom + 644] = pixelBuffer[bottom + 643] = pixelBuffer[bottom + 642] = pixelBuffer[bottom + 641] = pixelBuffer[bottom + 640] = pixelBuffer[bottom + 7] = pixelBuffer[bottom + 6] = pixelBuffer[bottom + 5] = pixelBuffer[bottom + 4] = pixelBuffer[bottom + 3] = pixelBuffer[bottom + 2] = pixelBuffer[bottom + 1] = pixelBuffer[bottom] = color;
                pixelBuffer[offset + 647] = pixelBuffer[offset + 646] = pixelBuffer[offset + 645] = pixelBuffer[offset + 644] = pixelBuffer[offset + 643] = pixelBuffer[offset + 642] = pixelBuffer[offset + 641] = pixelBuffer[offset + 640] = pixelBuffer[offset + 7] = pixelBuffer[offset + 6] = pixelBuffer[offset + 5] = pixelBuffer[offset + 4] = pixelBuffer[offset + 3] = pixelBuffer[offset + 2] = pixelBuffer[offset + 1] = pixelBuffer[offset] = color;
                if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                    return;
                }
                limit = height > 10240 ? offset + 10240 : bottom;
                offset += 1280;
                glyphRow = 1;
                break;
            }
        }
        int[] glyph = fetcher.getRow(code);
        for (; offset < limit; offset += 1280) {
            int pattern = glyph[glyphRow++];
            if ((pattern & 0x80) == 128) {
                pixelBuffer[offset + 640] = pixelBuffer[offset] = color;
            }
            if ((pattern & 0x40) == 64) {
                pixelBuffer[offset + 641] = pixelBuffer[offset + 1] = color;
            }
            if ((pattern & 0x20) == 32) {
                pixelBuffer[offset + 642] = pixelBuffer[offset + 2] = color;
            }
            if ((pattern & 0x10) == 16) {
                pixelBuffer[offset + 643] = pixelBuffer[offset + 3] = color;
            }
            if ((pattern & 8) == 8) {
                pixelBuffer[offset + 644] = pixelBuffer[offset + 4] = color;
            }
            if ((pattern & 4) == 4) {
                pixelBuffer[offset + 645] = pixelBuffer[offset + 5] = color;
            }
            if ((pattern & 2) == 2) {
                pixelBuffer[offset + 646] = pixelBuffer[offset + 6] = color;
            }
            if ((pattern & 1) == 1) {
                pixelBuffer[offset + 647] = pixelBuffer[offset + 7] = color;
            }
        }
    }

    /**
     * Overlay variant with a palette colour per pair of glyph rows. Rule colours are chosen as in
     * drawGlyphRowPlain, and clear pixels are left alone.
     */
    final void overlayGlyphRowPalette(int offset, int height, int code, boolean blinkPhase) {
        int hideBits = code & 0x3000;
        int limit;
        int glyphRow;
        int end;
        switch (code & 0x30000) {
            case 0:
                end = offset + height;
                if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                    return;
                }
                limit = height > 10240 ? offset + 10240 : end;
                glyphRow = 0;
                break;

            case 65536: {
                end = offset + height;
                int lineColor = palette[0];
                pixelBuffer[offset + 647] = pixelBuffer[offset + 646] = pixelBuffer[offset + 645] = pixelBuffer[offset + 644] = pixelBuffer[offset + 643] = pixelBuffer[offset + 642] = pixelBuffer[offset + 641] = pixelBuffer[offset + 640] = pixelBuffer[offset + 7] = pixelBuffer[offset + 6] = pixelBuffer[offset + 5] = pixelBuffer[offset + 4] = pixelBuffer[offset + 3] = pixelBuffer[offset + 2] = pixelBuffer[offset + 1] = pixelBuffer[offset] = lineColor;
                offset += 1280;
                if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                    return;
                }
                limit = height > 10240 ? offset + 8960 : end;
                glyphRow = 1;
                break;
            }

            case 131072: {
                end = offset + height - 1280;
                int lineColor = palette[cellPitch - 2 >>> (wideTiming ? 1 : 2) & 7];
                pixelBuffer[end + 647] = pixelBuffer[end + 646] = pixelBuffer[end + 645] = pixelBuffer[end + 644] = pixelBuffer[end + 643] = pixelBuffer[end + 642] = pixelBuffer[end + 641] = pixelBuffer[end + 640] = pixelBuffer[end + 7] = pixelBuffer[end + 6] = pixelBuffer[end + 5] = pixelBuffer[end + 4] = pixelBuffer[end + 3] = pixelBuffer[end + 2] = pixelBuffer[end + 1] = pixelBuffer[end] = lineColor;
                if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                    return;
                }
                limit = height > 10240 ? offset + 10240 : end;
                glyphRow = 0;
                break;
            }

            default: {
                end = offset + height - 1280;
                int topColor = palette[0];
                pixelBuffer[offset + 647] = pixelBuffer[offset + 646] = pixelBuffer[offset + 645] = pixelBuffer[offset + 644] = pixelBuffer[offset + 643] = pixelBuffer[offset + 642] = pixelBuffer[offset + 641] = pixelBuffer[offset + 640] = pixelBuffer[offset + 7] = pixelBuffer[offset + 6] = pixelBuffer[offset + 5] = pixelBuffer[offset + 4] = pixelBuffer[offset + 3] = pixelBuffer[offset + 2] = pixelBuffer[offset + 1] = pixelBuffer[offset] = topColor;
                int bottomColor = palette[cellPitch - 2 >>> (wideTiming ? 1 : 2) & 7];
                pixelBuffer[end + 647] = pixelBuffer[end + 646] = pixelBuffer[end + 645] = pixelBuffer[end + 644] = pixelBuffer[end + 643] = pixelBuffer[end + 642] = pixelBuffer[end + 641] = pixelBuffer[end + 640] = pixelBuffer[end + 7] = pixelBuffer[end + 6] = pixelBuffer[end + 5] = pixelBuffer[end + 4] = pixelBuffer[end + 3] = pixelBuffer[end + 2] = pixelBuffer[end + 1] = pixelBuffer[end] = bottomColor;
                offset += 1280;
                if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                    return;
                }
                limit = height > 10240 ? offset + 8960 : end;
                glyphRow = 1;
                break;
            }
        }
        fetcher.fetchRows(attrBuffers, code);
        for (; offset < limit; offset += 1280) {
            int color = palette[glyphRow >>> 1];
            int pattern = attrBuffers[glyphRow & 1][glyphRow++];
            if ((pattern & 0x80) == 128) {
                pixelBuffer[offset + 640] = pixelBuffer[offset] = color;
            }
            if ((pattern & 0x40) == 64) {
                pixelBuffer[offset + 641] = pixelBuffer[offset + 1] = color;
            }
            if ((pattern & 0x20) == 32) {
                pixelBuffer[offset + 642] = pixelBuffer[offset + 2] = color;
            }
            if ((pattern & 0x10) == 16) {
                pixelBuffer[offset + 643] = pixelBuffer[offset + 3] = color;
            }
            if ((pattern & 8) == 8) {
                pixelBuffer[offset + 644] = pixelBuffer[offset + 4] = color;
            }
            if ((pattern & 4) == 4) {
                pixelBuffer[offset + 645] = pixelBuffer[offset + 5] = color;
            }
            if ((pattern & 2) == 2) {
                pixelBuffer[offset + 646] = pixelBuffer[offset + 6] = color;
            }
            if ((pattern & 1) == 1) {
                pixelBuffer[offset + 647] = pixelBuffer[offset + 7] = color;
            }
        }
    }

    /**
     * Paints only the clear pixels of a glyph in the colour and leaves set pixels alone. It then
     * fills the lines below the glyph, or the whole cell when hidden, in the colour. Rule lines
     * are skipped, not drawn, so their existing pixels stay.
     */
    final void underlayGlyphRow(int offset, int height, int code, int color, boolean blinkPhase) {
        int hideBits = code & 0x3000;
        int end;
        glyph: {
            int limit;
            int glyphRow;
            switch (code & 0x30000) {
                case 0:
                    end = offset + height;
                    if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                        break glyph;
                    }
                    limit = height > 10240 ? offset + 10240 : end;
                    glyphRow = 0;
                    break;

                case 65536:
                    end = offset + height;
                    // Skipping the top rule line without painting it keeps what is already there.
                    offset += 1280;
                    if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                        break glyph;
                    }
                    limit = height > 10240 ? offset + 8960 : end;
                    glyphRow = 1;
                    break;

                case 131072:
                    end = offset + height - 1280;
                    if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                        break glyph;
                    }
                    limit = height > 10240 ? offset + 10240 : end;
                    glyphRow = 0;
                    break;

                default:
                    end = offset + height - 1280;
                    offset += 1280;
                    if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                        break glyph;
                    }
                    limit = height > 10240 ? offset + 8960 : end;
                    glyphRow = 1;
                    break;
            }
            int[] glyph = fetcher.getRow(code);
            for (; offset < limit; offset += 1280) {
                int pattern = glyph[glyphRow++];
                if ((pattern & 0x80) == 0) {
                    pixelBuffer[offset + 640] = pixelBuffer[offset] = color;
                }
                if ((pattern & 0x40) == 0) {
                    pixelBuffer[offset + 641] = pixelBuffer[offset + 1] = color;
                }
                if ((pattern & 0x20) == 0) {
                    pixelBuffer[offset + 642] = pixelBuffer[offset + 2] = color;
                }
                if ((pattern & 0x10) == 0) {
                    pixelBuffer[offset + 643] = pixelBuffer[offset + 3] = color;
                }
                if ((pattern & 8) == 0) {
                    pixelBuffer[offset + 644] = pixelBuffer[offset + 4] = color;
                }
                if ((pattern & 4) == 0) {
                    pixelBuffer[offset + 645] = pixelBuffer[offset + 5] = color;
                }
                if ((pattern & 2) == 0) {
                    pixelBuffer[offset + 646] = pixelBuffer[offset + 6] = color;
                }
                if ((pattern & 1) == 0) {
                    pixelBuffer[offset + 647] = pixelBuffer[offset + 7] = color;
                }
            }
        }

        for (; offset < end; offset += 1280) {
            pixelBuffer[offset + 647] = pixelBuffer[offset + 646] = pixelBuffer[offset + 645] = pixelBuffer[offset + 644] = pixelBuffer[offset + 643] = pixelBuffer[offset + 642] = pixelBuffer[offset + 641] = pixelBuffer[offset + 640] = pixelBuffer[offset + 7] = pixelBuffer[offset + 6] = pixelBuffer[offset + 5] = pixelBuffer[offset + 4] = pixelBuffer[offset + 3] = pixelBuffer[offset + 2] = pixelBuffer[offset + 1] = pixelBuffer[offset] = color;
        }
    }

    /**
     * Underlay variant whose colour follows the pair of glyph rows. Lines below the glyph continue
     * that sequence, restarting from palette[0] when the glyph is hidden.
     */
    final void underlayGlyphRowPalette(int offset, int height, int code, boolean blinkPhase) {
        int hideBits = code & 0x3000;
        int end;
        int glyphRow;
        glyph: {
            int limit;
            switch (code & 0x30000) {
                case 0:
                    end = offset + height;
                    if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                        glyphRow = 0;
                        break glyph;
                    }
                    limit = height > 10240 ? offset + 10240 : end;
                    glyphRow = 0;
                    break;

                case 65536:
                    end = offset + height;
                    offset += 1280;
                    if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                        glyphRow = 0;
                        break glyph;
                    }
                    limit = height > 10240 ? offset + 8960 : end;
                    glyphRow = 1;
                    break;

                case 131072:
                    end = offset + height - 1280;
                    if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                        glyphRow = 0;
                        break glyph;
                    }
                    limit = height > 10240 ? offset + 10240 : end;
                    glyphRow = 0;
                    break;

                default:
                    end = offset + height - 1280;
                    offset += 1280;
                    if (hideBits != 0 && (!blinkPhase || hideBits != 8192)) {
                        glyphRow = 0;
                        break glyph;
                    }
                    limit = height > 10240 ? offset + 8960 : end;
                    glyphRow = 1;
                    break;
            }
            fetcher.fetchRows(attrBuffers, code);
            for (; offset < limit; offset += 1280) {
                int color = palette[glyphRow >>> 1];
                int pattern = attrBuffers[glyphRow & 1][glyphRow++];
                if ((pattern & 0x80) == 0) {
                    pixelBuffer[offset + 640] = pixelBuffer[offset] = color;
                }
                if ((pattern & 0x40) == 0) {
                    pixelBuffer[offset + 641] = pixelBuffer[offset + 1] = color;
                }
                if ((pattern & 0x20) == 0) {
                    pixelBuffer[offset + 642] = pixelBuffer[offset + 2] = color;
                }
                if ((pattern & 0x10) == 0) {
                    pixelBuffer[offset + 643] = pixelBuffer[offset + 3] = color;
                }
                if ((pattern & 8) == 0) {
                    pixelBuffer[offset + 644] = pixelBuffer[offset + 4] = color;
                }
                if ((pattern & 4) == 0) {
                    pixelBuffer[offset + 645] = pixelBuffer[offset + 5] = color;
                }
                if ((pattern & 2) == 0) {
                    pixelBuffer[offset + 646] = pixelBuffer[offset + 6] = color;
                }
                if ((pattern & 1) == 0) {
                    pixelBuffer[offset + 647] = pixelBuffer[offset + 7] = color;
                }
            }
        }

        for (; offset < end; offset += 1280) {
            int rowColor = palette[glyphRow++ >>> 1 & 7];
            pixelBuffer[offset + 647] = pixelBuffer[offset + 646] = pixelBuffer[offset + 645] = pixelBuffer[offset + 644] = pixelBuffer[offset + 643] = pixelBuffer[offset + 642] = pixelBuffer[offset + 641] = pixelBuffer[offset + 640] = pixelBuffer[offset + 7] = pixelBuffer[offset + 6] = pixelBuffer[offset + 5] = pixelBuffer[offset + 4] = pixelBuffer[offset + 3] = pixelBuffer[offset + 2] = pixelBuffer[offset + 1] = pixelBuffer[offset] = rowColor;
        }
    }

    /**
     * Fills height lines from line y across the full 640-pixel width, two lines per step;
     * renderFullLine uses it for the band below the drawn rows.
     */
    final void fillBlock(int x, int y, int width, int height, int color) {
        int start = 0 + y * 640;
        int end = start + height * 640;
        for (int line = start; line < end; line += 640 * 2) {
            int lineEnd = line + 640;
            for (int i = line; i < lineEnd; i++) {
                pixelBuffer[i] = pixelBuffer[i + 640] = color;
            }

        }

    }

    /**
     * Builds character row `row` as 80 packed codes at drawRow[base]. Bits 0 to 7 hold the
     * character, and codes 128 and above may have the fetcher offset added. Bit 8 comes from
     * attributes, bits 12 to 14 are hide, blink and reverse, and bit 15 is the cursor. Bits 16 and
     * 17 are rules, bit 19 is per-row palette, and bits 20 to 22 are the colour index.
     */
    void buildLineA(int row, int base) {
        // Odd rows become hidden-glyph codes without reading memory, so rowAddress does not move
        // on for them.
        if (blankAlternate && (row & 1) == 1) {
            for (int i = 0; i < 80; i++) {
                drawRow[base + i] = 0x1000;
            }
            return;
        }
        // Consecutive rows alternate between two buffer sets, selected by bufferIndex.
        lineCodes = charCodeBuffers[bufferIndex];
        lineAttrs = attrByteBuffers[bufferIndex];
        lineFlags = attrFlagBuffers[bufferIndex];
        bufferIndex ^= 1;
        // Offset added to character codes of 128 and above while bit 8 of the active attribute is
        // clear.
        int addr = fetcher.getWindowEnd();
        if (attrCount > 0) {
            // A repeated row reads no memory and leaves rowAddress where it is. It rebuilds from
            // the buffer set bufferIndex selects, starting from a saved attribute word.
            if (repeatCount > 0) {
                repeatCount--;
                lastAttrWord = savedAttrWords[bufferIndex];
            } else {
                int address = wrapAddress(rowAddress);
                for (int column = 0; column < 80; column++) {
                    lineFlags[column] = (false);
                    // Every index is ORed with memoryMask, and every step wraps at windowEnd
                    // through wrapAddress.
                    lineCodes[column] = videoMemory[address | memoryMask];
                    address = wrapAddress(address + 1);
                }

                // attribute area: pairs of (column, attribute byte)
                int position = 0;
                for (int attrIndex = 0; attrIndex < attrCount; attrIndex++) {
                    // Each pair's first byte, masked to 0 to 127, flags that column as an
                    // attribute change. Flagged columns take the attribute bytes in left-to-right
                    // order, whatever order the pairs were stored in.
                    position = videoMemory[address | memoryMask] & 0x7f;
                    lineFlags[position] = (true);
                    address = wrapAddress(address + 1);
                    lineAttrs[attrIndex] = videoMemory[address | memoryMask];
                    address = wrapAddress(address + 1);
                }

                // A last pair whose column byte lies in 96 to 111 means its attribute byte also
                // controls the rows after this one; this is checked after the row is built.
                lineFlags[127] = (position & 0x70) == 96;
                // rowAddress now points past the pairs, lineStride bytes further on unless a wrap
                // occurred.
                rowAddress = address;
            }
            // A blank row still consumes its memory above but shows a fill code: 0x1000 (hide bit)
            // in mode 2, otherwise the hide bit with colour 7. When colorFlags is 0, bit 19 is
            // added, giving 0x781000 instead of 0x701000.
            if (blankRows > 0) {
                blankRows--;
                int fillCode;
                if (graphicsMode == 2) {
                    fillCode = 4096;
                } else if (colorFlags == 0) {
                    fillCode = 7868416;
                } else {
                    fillCode = 7344128;
                }
                for (int column = 0; column < 80; column++) {
                    drawRow[base + column] = fillCode;
                }
            } else {
                // Attributes carry over from the previous row. bg is the offset for codes 128 and
                // above, and it is dropped while bit 8 of the carried word is set.
                int attr = lastAttrWord;
                int bg = (attr & 0x100) == 0 ? addr : 0;
                int index = 0;
                // Two kinds of attribute byte. With bit 3 clear, byte bits 0 to 2 and 4 to 5 set
                // code bits 12 to 14 and 16 to 17, keeping colour and bit 8. With bit 3 set, byte
                // bits 5 to 7 set colour bits 20 to 22, and byte bit 4 sets bit 8 and drops the
                // offset. For example, 0x58 gives colour 2 with bit 8.
                if (graphicsMode == 2) {
                    if (colorFlags == 0) {
                        for (int column = 0; column < 80; column++) {
                            int attrByte;
                            if (lineFlags[column]) {
                                if (((attrByte = lineAttrs[index++]) & 8) == 0) {
                                    attr = attr & 0x700100 | (attrByte & 0x37) << 12;
                                } else if ((attrByte & 0x10) == 0) {
                                    attr = attr & 0x37000 | (attrByte & 0xe0) << 15;
                                    bg = addr;
                                } else {
                                    attr = (attr & 0x37000 | (attrByte & 0xe0) << 15) + 256;
                                    bg = 0;
                                }
                            }
                            if (lineCodes[column] < 128) {
                                drawRow[base + column] = lineCodes[column] | attr;
                            } else {
                                drawRow[base + column] = (lineCodes[column] | attr) + bg;
                            }
                        }

                    } else {
                        // Here byte bit 7 of an effect byte chooses bit 8. ORing 0x700000 into
                        // every code forces colour index 7.
                        for (int column = 0; column < 80; column++) {
                            int attrByte;
                            if (lineFlags[column]) {
                                if (((attrByte = lineAttrs[index++]) & 8) == 0) {
                                    if ((attrByte & 0x80) == 0) {
                                        attr = attr & 0x700000 | (attrByte & 0x37) << 12;
                                        bg = addr;
                                    } else {
                                        attr = (attr & 0x700000 | (attrByte & 0x37) << 12) + 256;
                                        bg = 0;
                                    }
                                } else {
                                    attr = attr & 0x37000 | (attrByte & 0xe0) << 15;
                                    bg = addr;
                                }
                            }
                            if (lineCodes[column] < 128) {
                                drawRow[base + column] = lineCodes[column] | attr | 0x700000;
                            } else {
                                drawRow[base + column] = (lineCodes[column] | attr | 0x700000) + bg;
                            }
                        }

                    }
                } else if (colorFlags == 0) {
                    // Each attribute byte replaces the whole word: effects from bits 0 to 2 and 4
                    // to 5, colour 7, and bit 8 from byte bit 7. Codes get bit 19, so the row is
                    // drawn with per-glyph-row palette colours. Codes 128 and above also get bit
                    // 18 and always take the offset.
                    for (int column = 0; column < 80; column++) {
                        int attrByte;
                        if (lineFlags[column]) {
                            if (((attrByte = lineAttrs[index++]) & 0x80) == 0) {
                                attr = (attrByte & 0x37) << 12 | 0x700000;
                            } else {
                                attr = (attrByte & 0x37) << 12 | 0x700100;
                            }
                        }
                        if (lineCodes[column] < 128) {
                            drawRow[base + column] = lineCodes[column] | attr | 0x80000;
                        } else {
                            drawRow[base + column] = (lineCodes[column] | attr | 0xc0000) + addr;
                        }
                    }

                } else {
                    // Same decoding without bit 19; here byte bit 7 also drops the offset for
                    // codes 128 and above.
                    for (int column = 0; column < 80; column++) {
                        int attrByte;
                        if (lineFlags[column]) {
                            if (((attrByte = lineAttrs[index++]) & 0x80) == 0) {
                                attr = (attrByte & 0x37) << 12 | 0x700000;
                                bg = addr;
                            } else {
                                attr = (attrByte & 0x37) << 12 | 0x700100;
                                bg = 0;
                            }
                        }
                        if (lineCodes[column] < 128) {
                            drawRow[base + column] = lineCodes[column] | attr;
                        } else {
                            drawRow[base + column] = (lineCodes[column] | attr) + bg;
                        }
                    }

                }
                // Rule-line bits 16 and 17, the cursor bit and the character are not carried to
                // the next row.
                lastAttrWord = attr & 0x707100;
                savedAttrWords[bufferIndex] = lastAttrWord;
            }
            // The cursor cell gets bit 15, which the drawers use for reversing and forced redraws.
            if (row == cursorLine) {
                drawRow[base + cursorColumn] |= 0x8000;
            }
            // Bit 0 of the last attribute byte repeats the remaining rows of the frame. Bit 1
            // blanks them, or blanks the whole next frame when this was the last row. For example,
            // 25 rows marked on row 20 give 4 remaining.
            if (lineFlags[127]) {
                int lastAttr = lineAttrs[attrCount - 1];
                int remaining = displayRows - row - 1;
                if ((lastAttr & 1) == 1) {
                    repeatCount = remaining;
                }
                if ((lastAttr & 2) == 2) {
                    blankRows = remaining == 0 ? displayRows : remaining;
                }
            }
        } else {
            // With no attribute area, each row has 80 codes in colour 7, and the next row starts
            // right after them.
            int address = wrapAddress(rowAddress);
            for (int column = 0; column < 80; column++) {
                lineCodes[column] = videoMemory[address | memoryMask];
                address = wrapAddress(address + 1);
            }

            rowAddress = address;
            for (int column = 0; column < 80; column++) {
                if (lineCodes[column] < 128) {
                    drawRow[base + column] = lineCodes[column] | 0x700000;
                } else {
                    drawRow[base + column] = (lineCodes[column] | 0x700000) + addr;
                }
            }

            if (row == cursorLine) {
                drawRow[base + cursorColumn] |= 0x8000;
            }
        }
    }

    /**
     * Double-width counterpart of buildLineA with the same fetch, repeat, blank and cursor-line
     * rules. Only even columns' character bytes are shown, each one spanning two cells.
     */
    void buildLineB(int row, int base) {
        if (blankAlternate && (row & 1) == 1) {
            for (int i = 0; i < 80; i++) {
                drawRow[base + i] = 0x1000;
            }
            return;
        }
        lineCodes = charCodeBuffers[bufferIndex];
        lineAttrs = attrByteBuffers[bufferIndex];
        lineFlags = attrFlagBuffers[bufferIndex];
        bufferIndex ^= 1;
        int addr = fetcher.getWindowEnd();
        if (attrCount > 0) {
            if (repeatCount > 0) {
                repeatCount--;
                lastAttrWord = savedAttrWords[bufferIndex];
            } else {
                int address = wrapAddress(rowAddress);
                for (int column = 0; column < 80; column++) {
                    lineFlags[column] = (false);
                    lineCodes[column] = videoMemory[address | memoryMask];
                    address = wrapAddress(address + 1);
                }

                int position = 0;
                for (int attrIndex = 0; attrIndex < attrCount; attrIndex++) {
                    position = videoMemory[address | memoryMask] & 0x7f;
                    lineFlags[position] = (true);
                    address = wrapAddress(address + 1);
                    lineAttrs[attrIndex] = videoMemory[address | memoryMask];
                    address = wrapAddress(address + 1);
                }

                lineFlags[127] = (position & 0x70) == 96;
                rowAddress = address;
            }
            if (blankRows > 0) {
                blankRows--;
                int fillCode;
                if (graphicsMode == 2) {
                    fillCode = 4096;
                } else if (colorFlags == 0) {
                    fillCode = 7868416;
                } else {
                    fillCode = 7344128;
                }
                for (int column = 0; column < 80; column++) {
                    drawRow[base + column] = fillCode;
                }
            } else {
                int attr = lastAttrWord;
                int bg = (attr & 0x100) == 0 ? addr : 0;
                int index = 0;
                // double-width characters: each code fills two cells, the second using the right glyph half
                if (graphicsMode == 2) {
                    if (colorFlags == 0) {
                        // An attribute flagged on an odd column is applied after the pair is
                        // written, so it first affects the next pair.
                        for (int column = 0; column < 80; column += 2) {
                            int attrByte;
                            if (lineFlags[column]) {
                                if (((attrByte = lineAttrs[index++]) & 8) == 0) {
                                    attr = attr & 0x700100 | (attrByte & 0x37) << 12;
                                } else if ((attrByte & 0x10) == 0) {
                                    attr = attr & 0x37000 | (attrByte & 0xe0) << 15;
                                    bg = addr;
                                } else {
                                    attr = (attr & 0x37000 | (attrByte & 0xe0) << 15) + 256;
                                    bg = 0;
                                }
                            }
                            if (lineCodes[column] < 128) {
                                drawRow[base + column] = lineCodes[column] | attr | 0x400;
                                // The right cell's code is the left cell's code plus 1024; both
                                // carry bit 10.
                                drawRow[base + column + 1] = (lineCodes[column] | attr | 0x400) + 1024;
                            } else {
                                drawRow[base + column] = (lineCodes[column] | attr | 0x400) + bg;
                                drawRow[base + column + 1] = (lineCodes[column] | attr | 0x400) + 1024 + bg;
                            }
                            if (lineFlags[column + 1]) {
                                if (((attrByte = lineAttrs[index++]) & 8) == 0) {
                                    attr = attr & 0x700100 | (attrByte & 0x37) << 12;
                                } else if ((attrByte & 0x10) == 0) {
                                    attr = attr & 0x37000 | (attrByte & 0xe0) << 15;
                                    bg = addr;
                                } else {
                                    attr = (attr & 0x37000 | (attrByte & 0xe0) << 15) + 256;
                                    bg = 0;
                                }
                            }
                        }

                    } else {
                        for (int column = 0; column < 80; column += 2) {
                            int attrByte;
                            if (lineFlags[column]) {
                                if (((attrByte = lineAttrs[index++]) & 8) == 0) {
                                    if ((attrByte & 0x80) == 0) {
                                        attr = attr & 0x700000 | (attrByte & 0x37) << 12;
                                        bg = addr;
                                    } else {
                                        attr = (attr & 0x700000 | (attrByte & 0x37) << 12) + 256;
                                        bg = 0;
                                    }
                                } else {
                                    attr = attr & 0x37000 | (attrByte & 0xe0) << 15;
                                    bg = addr;
                                }
                            }
                            if (lineCodes[column] < 128) {
                                drawRow[base + column] = lineCodes[column] | attr | 0x700400;
                                drawRow[base + column + 1] = (lineCodes[column] | attr | 0x700400) + 1024;
                            } else {
                                drawRow[base + column] = (lineCodes[column] | attr | 0x700400) + bg;
                                drawRow[base + column + 1] = (lineCodes[column] | attr | 0x700400) + 1024 + bg;
                            }
                            if (lineFlags[column + 1]) {
                                if (((attrByte = lineAttrs[index++]) & 8) == 0) {
                                    if ((attrByte & 0x80) == 0) {
                                        attr = attr & 0x700000 | (attrByte & 0x37) << 12;
                                        bg = addr;
                                    } else {
                                        attr = (attr & 0x700000 | (attrByte & 0x37) << 12) + 256;
                                        bg = 0;
                                    }
                                } else {
                                    attr = attr & 0x37000 | (attrByte & 0xe0) << 15;
                                    bg = addr;
                                }
                            }
                        }

                    }
                } else if (colorFlags == 0) {
                    for (int column = 0; column < 80; column += 2) {
                        int attrByte;
                        if (lineFlags[column]) {
                            if (((attrByte = lineAttrs[index++]) & 0x80) == 0) {
                                attr = (attrByte & 0x37) << 12 | 0x700000;
                            } else {
                                attr = (attrByte & 0x37) << 12 | 0x700100;
                            }
                        }
                        if (lineCodes[column] < 128) {
                            drawRow[base + column] = lineCodes[column] | attr | 0x80400;
                            drawRow[base + column + 1] = (lineCodes[column] | attr | 0x80400) + 1024;
                        } else {
                            drawRow[base + column] = (lineCodes[column] | attr | 0xc0400) + addr;
                            drawRow[base + column + 1] = (lineCodes[column] | attr | 0xc0400) + 1024 + addr;
                        }
                        if (lineFlags[column + 1]) {
                            if (((attrByte = lineAttrs[index++]) & 0x80) == 0) {
                                attr = (attrByte & 0x37) << 12 | 0x700000;
                            } else {
                                attr = (attrByte & 0x37) << 12 | 0x700100;
                            }
                        }
                    }

                } else {
                    for (int column = 0; column < 80; column += 2) {
                        int attrByte;
                        if (lineFlags[column]) {
                            if (((attrByte = lineAttrs[index++]) & 0x80) == 0) {
                                attr = (attrByte & 0x37) << 12 | 0x700000;
                                bg = addr;
                            } else {
                                attr = (attrByte & 0x37) << 12 | 0x700100;
                                bg = 0;
                            }
                        }
                        if (lineCodes[column] < 128) {
                            drawRow[base + column] = lineCodes[column] | attr | 0x400;
                            drawRow[base + column + 1] = (lineCodes[column] | attr | 0x400) + 1024;
                        } else {
                            drawRow[base + column] = (lineCodes[column] | attr | 0x400) + bg;
                            drawRow[base + column + 1] = (lineCodes[column] | attr | 0x400) + 1024 + bg;
                        }
                        if (lineFlags[column + 1]) {
                            if (((attrByte = lineAttrs[index++]) & 0x80) == 0) {
                                attr = (attrByte & 0x37) << 12 | 0x700000;
                                bg = addr;
                            } else {
                                attr = (attrByte & 0x37) << 12 | 0x700100;
                                bg = 0;
                            }
                        }
                    }

                }
                lastAttrWord = attr & 0x707100;
                savedAttrWords[bufferIndex] = lastAttrWord;
            }
            // The cursor shows only on an even column and marks both halves.
            if (row == cursorLine && (cursorColumn & 1) == 0) {
                drawRow[base + cursorColumn] |= 0x8000;
                drawRow[base + cursorColumn + 1] |= 0x8000;
            }
            if (lineFlags[127]) {
                int lastAttr = lineAttrs[attrCount - 1];
                int remaining = displayRows - row - 1;
                if ((lastAttr & 1) == 1) {
                    repeatCount = remaining;
                }
                if ((lastAttr & 2) == 2) {
                    blankRows = remaining == 0 ? displayRows : remaining;
                }
            }
        } else {
            int address = wrapAddress(rowAddress);
            for (int column = 0; column < 80; column++) {
                lineCodes[column] = videoMemory[address | memoryMask];
                address = wrapAddress(address + 1);
            }

            rowAddress = address;
            // With no attribute area, odd-column character bytes are read but never shown.
            for (int column = 0; column < 80; column += 2) {
                if (lineCodes[column] < 128) {
                    drawRow[base + column] = lineCodes[column] | 0x700400;
                    drawRow[base + column + 1] = (lineCodes[column] | 0x700400) + 1024;
                } else {
                    drawRow[base + column] = (lineCodes[column] | 0x700400) + addr;
                    drawRow[base + column + 1] = (lineCodes[column] | 0x700400) + 1024 + addr;
                }
            }

            if (row == cursorLine && (cursorColumn & 1) == 0) {
                drawRow[base + cursorColumn] |= 0x8000;
                drawRow[base + cursorColumn + 1] |= 0x8000;
            }
        }
    }

    /**
     * An address at or past windowEnd comes back as windowStart itself, not as a modular wrap, and
     * the wrap is recorded for the status byte. For example, with window 49152 + 3000, 52152 maps
     * to 49152.
     */
    protected final int wrapAddress(int address) {
        if (address < windowEnd) {
            return address;
        } else {
            statusFlags = 16;
            return windowStart;
        }
    }

    public void onVsync(int i) {
    }

    public void onHsync(int i) {
    }

    /**
     * Passes this display's name, the index, the file and the default settings to
     * applyDisplayFile. It then refreshes the palette-derived colours and returns
     * applyDisplayFile's result.
     */
    public File saveScreen(int index, File file) {
        return saveScreenWith(index, file, defaultSettings);
    }

    protected final File saveScreenWith(int i, File file, int ai[]) {
        File result = applyDisplayFile(getDisplayName(i), i, file, ai);
        // Runs after the file is applied, so blankColor and backgroundColor follow any changed
        // palette entries.
        reinitialize(i);
        return result;
    }

    protected String getDisplayName(int index) {
        return "CRT[Digital]";
    }

    /**
     * Because palette aliases registers, this writes a colour directly. blankColor and
     * backgroundColor keep their old values until reinitialize runs.
     */
    protected void setRegister(int i, int reg, int value) {
        registers[reg] = value;
    }

    /**
     * Refreshes the colours derived from the palette and forces a full redraw, since drawn pixels
     * may hold old entries.
     */
    public final void reinitialize(int index) {
        resetPalette(index);
        backgroundColor = computeBackgroundColor();
        markDirty(Integer.MIN_VALUE);
    }

    void resetPalette(int i) {
        // blankColor always follows palette entry 0.
        blankColor = palette[0];
    }

    public void onModeChange(int i) {
    }

    public boolean isDirectMode() {
        return false;
    }

    /**
     * true picks the same entry as computeBackgroundColor; false picks entry 8.
     */
    public final int getBorderColor(boolean grayscale) {
        return palette[grayscale ? wideTiming ? 0 : colorIndex : 8];
    }

    final int computeBackgroundColor() {
        return palette[wideTiming ? 0 : colorIndex];
    }

    public int lookupColor(int i) {
        return fetcher.applyMode(i);
    }

    public final int getFetchMode() {
        return fetcher.getMode();
    }

    public final boolean toggleLightPen() {
        return setLightPenEnabled(!lightPenEnabled);
    }

    /**
     * Logs only real changes, stores the state and forwards it to the pen output when one is set;
     * returns the new state.
     */
    private boolean setLightPenEnabled(boolean enabled) {
        if (enabled ^ lightPenEnabled) {
            Format.logState("LightPen", enabled);
        }
        lightPenEnabled = enabled;
        if (lightPenOutput == null) {
            return enabled;
        }
        lightPenOutput.setActive(enabled);
        return enabled;
    }

    public void onDataBreak(int delta) {
    }

    /**
     * Skipped when no output was ever attached, or when the output currently holds a fill instead
     * of a drawn frame.
     */
    public final void saveImage(File file) {
        if (!outputAttached) {
            return;
        }
        if (outputPending) {
            return;
        } else {
            output.saveScreenshot(file);
            return;
        }
    }

    public final void saveImageRegion(File file, int x, int y) {
        if (!outputAttached) {
            return;
        }
        if (outputPending) {
            return;
        } else {
            // Same guards as saveImage; the last argument is the inverse of wideTiming.
            output.startScreenshots(file, x, y, !wideTiming);
            return;
        }
    }

    /**
     * Logs the new trace state; while it is on, handleDmaUnderrun writes its messages.
     */
    public final void setTrace(boolean enable) {
        Format.logState("CRTC/DMA[TRACE]", enable);
        trace = enable;
    }

    public final void refresh() {
        // Forces the next frame to be drawn in full.
        markDirty(Integer.MIN_VALUE);
    }

}
