/*
 * Models a 64K CPU address space: a lower 32K served from a mapped table or one of four 32K banks,
 * a 16K window at 32768 that can show one byte plane of graphicRam or pass through a compare/merge
 * logic unit, and mainRam elsewhere. read, fetch and write route each access by the banking and
 * plane fields and add renderer-supplied cycles to pendingCycles, while peek routes the same way
 * without timing or latch effects. reset and selectBank set the shared state that every path
 * consults; the fields are public, so they can also be changed directly. The remaining methods
 * turn text specs and addresses into numeric area codes and dump, copy or store those areas.
 */
package hal8999.j80.memory;

import font.truetype.Format;
import hal8999.j80.raster.ScreenRenderer2;
import emu.j80.MachineConfig;
import hal8999.z80.core.CpuNames;

public final class BankedMemory2 extends MainMemory2 {
    /**
     * Renderer that every timed access asks for cycle counts; storeArea also calls its refresh
     * after editing a plane.
     */
    private ScreenRenderer2 host;
    public int bankMode;
    public int bankIndex2;
    public int subMode;
    public int outState;
    public int planeMask;
    /**
     * Bit offset of the plane shown in the window: 0, 8 or 16 pick the low, middle or high byte of
     * a graphicRam cell. getMapType gives no plane code for any other value.
     */
    public int shiftBits;
    /**
     * AND mask applied to a cell before the new byte is ORed in at shiftBits. It must clear
     * exactly that byte, so it has to change together with shiftBits; reset pairs 0xFFFFFF00 with
     * shift 0.
     */
    public int shiftMask;
    /**
     * When true, the window leaves plain plane mapping. With aluEnabled it goes through the logic
     * unit, and without aluEnabled accesses fall through to mainRam.
     */
    public boolean aluMode;
    public boolean aluEnabled;
    /**
     * Write operation in ALU mode: 0x00 merges the value by the masks, 0x10 to 0x30 copy from
     * latch, and any other value discards the write.
     */
    public int aluOp;
    public int aluAndMask;
    public int mask1;
    public int mask2;
    public int aluKeepMask;
    public int aluXorMask;
    /**
     * Last graphic cell loaded by read or fetch in ALU mode. Ops 0x10 to 0x30 write from it, so
     * the source cell must be read before the write; peek never updates it.
     */
    private int latch;

    public BankedMemory2(MachineConfig cfg, int[] diskRom, int[] bios, ScreenRenderer2 renderer) {
        super(cfg, new int[4][32768], diskRom, bios, renderer);
        host = renderer;
        // bankRam[2] holds the R_SR image. bankRam[3] copies its lower 24K and loads only the
        // top 8K itself, so both banks hold the same content below 24576.
        int[] r_sr = bankRam[2];
        CpuNames.loadRom("BIOS[R_SR]", r_sr, cfg.romFiles[8], cfg.romOptions[8]);
        int[] r4sr = bankRam[3];
        // This copy has to follow the R_SR load, or bankRam[3] would get an unloaded lower 24K.
        System.arraycopy(r_sr, 0, r4sr, 0, 24576);
        CpuNames.loadRom("BIOS[R4SR]", r4sr, 24576, 8192, cfg.romFiles[9], cfg.romOptions[9]);
        // Bit 0x40 of cfg.mode selects zero base wait states instead of 64.
        this.setWaitStates(cfg.mode);
        // Fills both RAMs with their power-on patterns and puts banking in its initial state
        // before bankSizes is set.
        this.reset(0, true);
        this.bankSizes = new int[]{24576, 32768, 49152, 65536};
    }

    @Override
    public final void reset(int mode, boolean clear) {
        if (clear) {
            // main RAM power-on pattern: 64-byte blocks of alternating 0xFF / 0x00
            int cval = 0xFF;
            int addr = 0;
            int halfEnd;
            while (addr < 65536) {
                for (halfEnd = addr + 32768; addr < halfEnd; cval ^= 0xFF) {
                    int rowEnd = addr + 256;
                    for (; addr < rowEnd; cval ^= 0xFF) {
                        int blockEnd = addr + 64;
                        for (; addr < blockEnd; addr++) {
                            this.mainRam[addr] = cval;
                        }
                    }
                }
                cval ^= 0xFF;
            }

            // Each cell packs three byte planes into 24 bits, so 0xFFFF00 sets planes 1 and 2 and
            // clears plane 0. Cells alternate with 0x0000FF, and every 2048-cell group and every
            // 8192 cells start inverted. Cells at offsets 32, 74, 160 and 202 of each 256 take the
            // opposite value.
            cval = 0xFFFF00;
            addr = 0;
            while (addr < 16384) {
                for (int pl = 0; pl < 4; pl++) {
                    for (int off = 0; off < 2048; addr++, off++) {
                        switch (addr % 256) {
                            case 32:
                            case 74:
                            case 160:
                            case 202:
                                this.graphicRam[addr] = cval ^ 0xFFFFFF;
                                break;
                            default:
                                this.graphicRam[addr] = cval;
                                break;
                        }
                        cval ^= 0xFFFFFF;
                    }
                    cval ^= 0xFFFFFF;
                }
                cval ^= 0xFFFFFF;
            }
            this.clearExtBanks80();
            this.clearExtBanks88();
        }
        // bankMode must be 0 before selectBank runs, because selectBank only repoints rom in that
        // mode.
        this.bankMode = 0;
        this.subMode = 2;
        this.selectBank(0);
        this.currentBank = this.bankIndex[0];
        this.setBankControl(0);
        this.selectBank88(0);
        this.planeMask = 248;
        this.shiftBits = 0;
        // Pairs with shiftBits 0, so a write to the window replaces only plane 0.
        this.shiftMask = 0xFFFFFF00;
        this.graphicMapped = false;
        this.outState = 0;
        this.aluMode = false;
        this.aluEnabled = false;
        // Cycles accumulated before the reset are dropped.
        this.pendingCycles = 0;
    }

    /**
     * Bit 0 chooses bankRam[0] or [1] as rom, but only in bankMode 0. Bit 1 sets bypassBanks,
     * which forces both directions through readMap/writeMap. For example, value 3 gives bankIndex2
     * 1, and all lower-32K accesses go through the maps.
     */
    public final void selectBank(int value) {
        this.bankIndex2 = value & 0x01;
        if (this.bankMode == 0) {
            this.rom = this.bankRam[this.bankIndex2];
        }
        this.bypassBanks = (value & 0x02) == 2;
        // Both flags are recomputed here because they OR bypassBanks with the banked state.
        this.readMapped = this.bypassBanks | this.readBanked;
        this.writeMapped = this.bypassBanks | this.writeBanked;
    }

    /**
     * Restores the plane state that reset uses but leaves shiftBits as it is. The window then
     * shows mainRam unless aluMode is set.
     */
    public final void disableGraphic() {
        this.planeMask = 248;
        this.graphicMapped = false;
    }

    public final void setWaitStates(int value) {
        // With bit 6 clear, dataWait adds 64 cycles to each unmapped lower-32K read or fetch.
        this.baseWait = (value & 0x40) == 64 ? 0 : 64;
        this.dataWait = this.baseWait;
        this.fetchWait = 0;
    }


    @Override
    protected final int peek(int addr) {
        if (addr < 32768) {
            return this.readMapped ? this.readMap[addr] : this.rom[addr];
        }
        if (addr < 49152) {
            if (this.aluMode) {
                if (this.aluEnabled) {
                    // compare: a bit is set only where all three planes agree
                    int bits = this.graphicRam[addr & 0x3FFF] ^ this.aluXorMask;
                    // Example: cell 0x0F0FFF with aluXorMask 0 gives 0x0F & 0x0F & 0xFF = 0x0F.
                    int result = bits >>> 16;
                    result &= bits >>> 8;
                    result &= bits;
                    return result;
                }
            } else if (this.graphicMapped) {
                return (this.graphicRam[addr & 0x3FFF] >>> this.shiftBits) & 0xFF;
            }
        }
        return this.mainRam[addr];
    }

    @Override
    protected final int fetch(int addr) {
        if (addr < 32768) {
            if (this.readMapped) {
                this.pendingCycles += this.host.consumeCyclesFixed();
                return this.readMap[addr];
            } else {
                this.pendingCycles += this.dataWait + this.host.consumeCyclesFixed();
                return this.rom[addr];
            }
        }
        if (addr < 49152) {
            if (this.aluMode) {
                if (this.aluEnabled) {
                    this.pendingCycles += this.host.consumeCycles();
                    this.latch = this.graphicRam[addr & 0x3FFF];
                    int bits = this.latch ^ this.aluXorMask;
                    int result = bits >>> 16;
                    result &= bits >>> 8;
                    result &= bits;
                    return result;
                }
            } else if (this.graphicMapped) {
                this.pendingCycles += this.host.consumeCycles();
                return (this.graphicRam[addr & 0x3FFF] >>> this.shiftBits) & 0xFF;
            }
        }
        this.pendingCycles += this.host.consumeCyclesFixed();
        return this.mainRam[addr];
    }

    @Override
    protected final int read(int addr) {
        if (addr < 32768) {
            if (this.readMapped) {
                this.pendingCycles += this.host.consumeCyclesFixed();
                return this.readMap[addr];
            } else {
                this.pendingCycles += this.dataWait + this.host.consumeCyclesFixed();
                return this.rom[addr];
            }
        }
        if (addr < 49152) {
            if (this.aluMode) {
                if (this.aluEnabled) {
                    this.pendingCycles += this.host.consumeCycles();
                    this.latch = this.graphicRam[addr & 0x3FFF];
                    int bits = this.latch ^ this.aluXorMask;
                    int result = bits >>> 16;
                    result &= bits >>> 8;
                    result &= bits;
                    return result;
                }
            } else if (this.graphicMapped) {
                this.pendingCycles += this.host.consumeCycles();
                return (this.graphicRam[addr & 0x3FFF] >>> this.shiftBits) & 0xFF;
            }
        }
        this.pendingCycles += this.host.consumeCyclesFixed();
        return this.mainRam[addr];
    }

    @Override
    protected final void write(int addr, int value) {
        int offset;
        if (addr < 32768) {
            this.pendingCycles += this.host.consumeCyclesFixed();
            if (this.writeMapped) {
                this.writeMap[addr] = value;
            }
            return;
        }
        if (addr < 49152) {
            offset = addr & 0x3FFF;
            if (this.aluMode) {
                if (this.aluEnabled) {
                    // The charge depends on the window offset passed to the renderer.
                    this.pendingCycles += this.host.consumeCyclesLine(offset);
                    int pixel;
                    switch (this.aluOp) {
                        case 0x00:
                            pixel = this.graphicRam[offset];
                            // Repeats the byte into all three planes; 0x81 becomes 0x818181.
                            int val = value | (value << 8) | (value << 16);
                            // Each mask chooses, bit by bit, clear-by-value, OR, XOR or keep, and
                            // overlapping results are ORed. Bits covered by no mask become 0.
                            // Trace on plane byte 0xF0 with value 0x3C: clear gives 0xC0, OR gives
                            // 0xFC, XOR gives 0xCC and keep gives 0xF0.
                            pixel = (pixel & ~val & this.aluAndMask) |
                                    ((pixel | val) & this.mask1) |
                                    ((pixel ^ val) & this.mask2) |
                                    (pixel & this.aluKeepMask);
                            this.graphicRam[offset] = pixel;
                            return;
                        case 0x10:
                            this.graphicRam[offset] = this.latch;
                            return;
                        case 0x20:
                            // Plane 0 takes latch plane 1, and planes 1 and 2 stay as they are.
                            pixel = this.graphicRam[offset] & 0xFFFF00;
                            pixel |= (this.latch >>> 8) & 0xFF;
                            this.graphicRam[offset] = pixel;
                            return;
                        case 0x30:
                            // Plane 1 takes latch plane 0.
                            pixel = this.graphicRam[offset] & 0xFF00FF;
                            pixel |= (this.latch << 8) & 0xFF00;
                            this.graphicRam[offset] = pixel;
                            return;
                        default:
                            return;
                    }
                }
            } else if (this.graphicMapped) {
                this.pendingCycles += this.host.consumeCyclesLine(offset);
                // Example: shiftBits 8, shiftMask 0xFFFF00FF, cell 0x123456 and value 0xAB give
                // 0x12AB56.
                this.graphicRam[offset] = (this.graphicRam[offset] & this.shiftMask) | (value << this.shiftBits);
                return;
            }
        }
        this.pendingCycles += this.host.consumeCyclesFixed();
        this.mainRam[addr] = value;
    }


    /**
     * Maps a text prefix to an area code, or -1 if no prefix matches. EX80 index 0 to 3 gives 48
     * to 51, and EX88 index 0 to 255 gives 256 to 511, matching the 48 and 256 rows of
     * getSegments. A negative index from parseIndex is rejected.
     */
    public final int resolveTarget(String spec) {
        int index;
        if (spec.startsWith("EX80:")) {
            index = Format.parseIndex(spec);
            if (index < 0 || index > 3) {
                return -1;
            }
            return index | 0x30;
        }
        if (spec.startsWith("EX88:")) {
            index = Format.parseIndex(spec);
            if (index < 0 || index > 255) {
                return -1;
            }
            return index | 0x100;
        }
        if (spec.startsWith("MAIN=")) {
            return 3;
        }
        if (spec.startsWith("DISK=")) {
            return 2;
        }
        if (spec.startsWith("R_80=")) {
            return 4;
        }
        if (spec.startsWith("USR0=")) {
            return 5;
        }
        if (spec.startsWith("R_II=")) {
            return 6;
        }
        if (spec.startsWith("R_SR=")) {
            return 9;
        }
        if (spec.startsWith("R4SR=")) {
            return 11;
        }
        // Codes 7, 12 and 13 stand for the planes at shift 0, 8 and 16.
        if (spec.startsWith("GRAM:0=")) {
            return 7;
        }
        if (spec.startsWith("GRAM:1=")) {
            return 12;
        }
        if (spec.startsWith("GRAM:2=")) {
            return 13;
        }
        return -1;
    }

    /**
     * Returns the area code visible at addr. Space 1 is always 2. Below 32768 a mapped access
     * reports an EX88 bank (256+), an EX80 bank (48+) or plain RAM (3). An unmapped one reports
     * the ROM in use: 4, 5 or 6 in bankMode 0, and 9, 10 or 11 otherwise. A write that is not
     * mapped also falls through to the ROM codes.
     */
    public final int getMapType(int space, int addr, boolean forWrite) {
        if (space == 1) {
            return 2;
        }
        int mapType;
        if (addr < 32768) {
            if (forWrite && this.writeMapped) {
                if (this.writeBanked) {
                    if (this.currentBank >= 0) {
                        return 256 + this.currentBank;
                    } else {
                        return 48 + this.writeBank80;
                    }
                } else {
                    return 3;
                }
            }
            if (!forWrite && this.readMapped) {
                if (this.readBanked) {
                    if (this.currentBank >= 0) {
                        return 256 + this.currentBank;
                    } else {
                        return 48 + this.readBank80;
                    }
                } else {
                    return 3;
                }
            }
            if (this.bankMode == 0) {
                if (addr < 24576) {
                    return 4;
                } else if (this.bankIndex2 == 0) {
                    return 5;
                } else {
                    return 6;
                }
            } else {
                if (this.subMode == 2) {
                    return 9;
                } else if (addr < 24576) {
                    return 10;
                } else {
                    return 11;
                }
            }
        }
        if (addr < 49152 && !this.aluMode && this.graphicMapped) {
            // The negative sentinel lets an unrecognised shiftBits skip the plane codes and reach
            // the checks below.
            mapType = -Integer.MAX_VALUE;
            switch (this.shiftBits) {
                case 0:
                    mapType = 7;
                    break;
                case 8:
                    mapType = 12;
                    break;
                case 16:
                    mapType = 13;
                    break;
            }
            if (mapType >= 0) {
                return mapType;
            }
        }
        if (addr < 49152 && this.aluMode && this.aluEnabled) {
            return 14;
        } else if (addr < 49152 && this.aluMode) {
            return 15;
        } else {
            return 3;
        }
    }

    /**
     * Reports the current code only if it equals wanted. Otherwise any plane or ALU code drops to
     * main RAM (3), so a caller asking for plane 0 while plane 1 is shown (12) gets 3.
     */
    public final int getMapType(int space, int addr, int wanted) {
        int mapType = this.getMapType(space, addr, false);
        if (mapType == wanted) {
            return mapType;
        }
        switch (mapType) {
            case 7:
            case 12:
            case 13:
            case 14:
            case 15:
                return 3;
            default:
                return mapType;
        }
    }

    /**
     * Returns null when allocateRange yields null. Plane areas read their byte from graphicRam
     * starting at start-32768, areas 9 and 10 copy bankRam[2] at start, and the ALU areas dump
     * main RAM.
     */
    public final int[] dumpRegion(String name, int area, int start, int length) {
        int[] buffer;
        switch (area) {
            case 7:
                buffer = CpuNames.allocateRange(32768, 49151, start, length);
                if (buffer == null) {
                    return null;
                }
                extractPlane(buffer, this.graphicRam, 0, start - 32768);
                CpuNames.logDump(name, this.describeArea(area));
                return buffer;
            case 9:
                break;
            // Area 10 is the part of R_SR below 24576. Its length is cut to end there, and it is
            // then dumped from bankRam[2] like area 9.
            case 10:
                // Example: start 24000 and length 1000 cut the length to 576.
                if (start + length > 24576) {
                    length = 24576 - start;
                }
                break;
            case 11:
                // bankRam[3] is indexed by CPU address here, so start is used unchanged.
                buffer = CpuNames.allocateRange(24576, 32767, start, length);
                if (buffer == null) {
                    return null;
                }
                System.arraycopy(this.bankRam[3], start, buffer, 0, buffer.length);
                CpuNames.logDump(name, this.describeArea(area));
                return buffer;
            case 12:
                buffer = CpuNames.allocateRange(32768, 49151, start, length);
                if (buffer == null) {
                    return null;
                }
                extractPlane(buffer, this.graphicRam, 8, start - 32768);
                CpuNames.logDump(name, this.describeArea(area));
                return buffer;
            case 13:
                buffer = CpuNames.allocateRange(32768, 49151, start, length);
                if (buffer == null) {
                    return null;
                }
                extractPlane(buffer, this.graphicRam, 16, start - 32768);
                CpuNames.logDump(name, this.describeArea(area));
                return buffer;
            case 14:
            case 15:
                return super.dumpRegion(name, 3, start, length);
            default:
                return super.dumpRegion(name, area, start, length);
        }
        buffer = CpuNames.allocateRange(0, 32767, start, length);
        if (buffer == null) {
            return null;
        }
        System.arraycopy(this.bankRam[2], start, buffer, 0, buffer.length);
        CpuNames.logDump(name, this.describeArea(area));
        return buffer;
    }

    /**
     * The count comes from dest.length; srcOffset advances together with i.
     */
    private static final void extractPlane(int[] dest, int[] src, int shift, int srcOffset) {
        for (int i = 0; i < dest.length; srcOffset++, i++) {
            dest[i] = (src[srcOffset] >>> shift) & 0xFF;
        }
    }

    @Override
    public final String describeArea(int area) {
        switch (area) {
            case 7:
                return "GVRAM:#0";
            case 9:
            case 10:
                return "R_SR:NSR-BASIC";
            case 11:
                return "R4SR:NSR(#4th)";
            case 12:
                return "GVRAM:#1";
            case 13:
                return "GVRAM:#2";
            case 14:
                return "ALU:GVRAM";
            case 15:
                return "ALU:MainRAM";
            default:
                return super.describeArea(area);
        }
    }

    /**
     * Each row is {area code, size, count}; a count of 0 marks an absent area. EX80 counts only
     * when there is more than one bank. The 14 rows line up index by index with getMapNames.
     */
    public final int[][] getSegments() {
        int ext88 = this.extBanks88 == null ? 0 : this.extBanks88.length;
        int ext80 = this.extBankCount80 > 1 ? this.extBankCount80 : 0;
        int disk = this.diskRam == null ? 0 : 1;
        return new int[][]{
                {0, 65536, 1}, {1, 65536, 1}, {2, 32768, disk},
                {3, 65536, 1}, {48, 32768, ext80}, {256, 32768, ext88},
                {7, 16384, 1}, {12, 16384, 1}, {13, 16384, 1},
                {4, 24576, 1}, {5, 8192, 1}, {6, 8192, 1},
                {9, 32768, 1}, {11, 8192, 1}
        };
    }

    public final String[] getMapNames() {
        return new String[]{
                "Main : Current Map (Read)",
                "Main : Current Map (Write)",
                "Disk : Current Map",
                "MAIN : 64K RAM (PC-8012-02 bank:0)",
                "MAIN : Ext.RAM (PC-8012-02)",
                "MAIN : Ext.RAM (PC-8801-02N TYPE)",
                "MAIN : Graphic VRAM #0",
                "MAIN : Graphic VRAM #1",
                "MAIN : Graphic VRAM #2",
                "MAIN : [R_80] N-BASIC ROM",
                "MAIN : [USR0] User ROM",
                "MAIN : [R_II] N80-BASIC ROM",
                "MAIN : [R_SR] NSR-BASIC ROM",
                "MAIN : [R4SR] NSR(#4th) ROM"
        };
    }

    /**
     * Returns the CPU address where the copied data starts. The plane cases copy every graphicRam
     * cell, so dest must be at least that long. Area 11 reads from 24576, so dest can take at most
     * 8192 entries.
     */
    public final int copyArea(int[] dest, int area) {
        switch (area) {
            case 7:
                loadPlane(dest, 0, this.graphicRam, 0);
                return 32768;
            case 9:
                System.arraycopy(this.bankRam[2], 0, dest, 0, dest.length);
                return 0;
            case 11:
                System.arraycopy(this.bankRam[3], 24576, dest, 0, dest.length);
                return 24576;
            case 12:
                loadPlane(dest, 0, this.graphicRam, 8);
                return 32768;
            case 13:
                loadPlane(dest, 0, this.graphicRam, 16);
                return 32768;
            default:
                return super.copyArea(dest, area);
        }
    }

    /**
     * Builds a full 64K view of the CPU map, not only the lower half: the lower 32K as read or
     * written, then the shown plane plus mainRam above 49152, or mainRam alone. dest needs 65536
     * entries, and the result is always 0.
     */
    protected final int copyLowerHalf(int[] dest, boolean forWrite) {
        System.arraycopy(forWrite ? (this.writeMapped ? this.writeMap : this.rom) : (this.readMapped ? this.readMap : this.rom), 0, dest, 0, 32768);
        if (!this.aluMode && this.graphicMapped) {
            loadPlane(dest, 32768, this.graphicRam, this.shiftBits);
            System.arraycopy(this.mainRam, 49152, dest, 49152, 16384);
            return 0;
        } else {
            System.arraycopy(this.mainRam, 32768, dest, 32768, 32768);
            return 0;
        }
    }

    /**
     * The count comes from src.length, so dest needs destOffset plus that many entries.
     */
    private static final void loadPlane(int[] dest, int destOffset, int[] src, int shift) {
        for (int i = 0; i < src.length; i++) {
            dest[destOffset + i] = (src[i] >>> shift) & 0xFF;
        }
    }

    /**
     * Every case returns false. Area 11 treats start as relative to 24576, unlike dumpRegion,
     * which takes the CPU address. The plane cases use start both as the src index and as the cell
     * offset.
     */
    public final boolean storeArea(int area, int[] src, int start, int length) {
        switch (area) {
            case 7:
                mergePlane(this.graphicRam, 0, start, src, start, length);
                this.host.refresh();
                return false;
            case 9: {
                System.arraycopy(src, start, this.bankRam[2], start, length);
                // Because bankRam[3] shares the lower 24K of R_SR, that part is mirrored into it
                // as well.
                copyClamped(src, start, 24576, this.bankRam[3], start, length);
                return false;
            }
            case 11:
                System.arraycopy(src, start, this.bankRam[3], start + 24576, length);
                return false;
            case 12:
                mergePlane(this.graphicRam, 8, start, src, start, length);
                this.host.refresh();
                return false;
            case 13:
                mergePlane(this.graphicRam, 16, start, src, start, length);
                this.host.refresh();
                return false;
            default:
                return super.storeArea(area, src, start, length);
        }
    }

    /**
     * Writes a block at CPU addresses following the current map. Each region takes what fits, and
     * the rest carries on at the next boundary. Example with plane 0 shown: addr 32000 and length
     * 2000 put 768 entries below 32768 and merge the other 1232 into plane 0.
     */
    protected final boolean storeRange(int[] src, int addr, int length, boolean forWrite) {
        if (addr < 32768) {
            int copied;
            if (forWrite && this.writeMapped) {
                copied = copyClamped(src, addr, 32768, this.writeMap, addr, length);
            } else if (forWrite || !this.readMapped) {
                // In bankMode 0 the target is bank 0 or 1. Otherwise it is subMode, which reset
                // sets to 2, so its pair is 3.
                int bank = this.bankMode == 0 ? this.bankIndex2 : this.subMode;
                copied = copyClamped(src, addr, 32768, this.bankRam[bank], addr, length);
                // The part below 24576 is repeated into the paired bank (0 with 1, 2 with 3), which
                // keeps the shared lower 24K of each pair equal.
                copyClamped(src, addr, 24576, this.bankRam[bank ^ 1], addr, length);
            } else {
                copied = copyClamped(src, addr, 32768, this.readMap, addr, length);
            }
            if ((length -= copied) == 0) {
                return false;
            }
            addr += copied;
        }
        if (addr < 49152 && !this.aluMode && this.graphicMapped) {
            int count = addr + length <= 49152 ? length : 49152 - addr;
            mergePlane(this.graphicRam, this.shiftBits, addr - 32768, src, addr, count);
            if ((length -= count) == 0) {
                return false;
            }
            addr += count;
        }
        // Everything left, including the window when ALU mode or no plane is active, goes to
        // mainRam.
        System.arraycopy(src, addr, this.mainRam, addr, length);
        return false;
    }

    private static final void mergePlane(int[] dest, int shift, int destOffset, int[] src, int srcOffset, int length) {
        int count = length;
        // Clears only the target byte of each cell. At shift 16 the mask is ~0xFF0000, so planes 0
        // and 1 survive.
        int keepMask = ~(255 << shift);
        int i = 0;
        while (i < count) {
            dest[destOffset + i] = (dest[destOffset + i] & keepMask) | (src[srcOffset + i] << shift);
            i++;
        }
    }

}
