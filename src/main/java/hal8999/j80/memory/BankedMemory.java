/*
 * Maps each 16-bit CPU address onto one backing array: a 24K ROM image picked by a RAM-bank bit,
 * an 8K ROM window at 0x6000 picked by a bank port, main RAM or an extended RAM bank below 0x8000,
 * a 1K window into main RAM at 0x8000, and one byte plane of packed graphics VRAM at 0xC000.
 * Setter methods only update shared fields (rom, romWindow, readMap, writeMap, readMapped,
 * windowEnabled, gvramEnabled, planeShift), which peek, fetch, read and write consult on each
 * access while adding wait cycles to pendingCycles. Numeric area ids tie together resolveTarget,
 * getMapType, describeArea, getSegments, dumpRegion, copyArea and storeArea.
 */
package hal8999.j80.memory;

import hal8999.z80.core.CpuNames;
import emu.j80.MachineConfig;
import hal8999.j80.raster.TileRenderer;
import font.truetype.Format;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class BankedMemory extends MainMemory {

    /**
     * Each memory access asks it for extra cycles (claimCyclesFull, claimCyclesBlank or
     * claimCyclesNoGate), which are added to pendingCycles; storeArea calls refresh after changing
     * a VRAM plane.
     */
    private TileRenderer renderer;

    int[][] rom2; // 0=USR0, 1=upper part of R_88, 2=R4E0, 3..9=USR1..7
    int[] romWindow;
    /**
     * Two 0x6000-word images for 0x0000-0x5FFF: index 0 receives the R_80 image and index 1 the
     * lower part of R_88; selectRamBank makes one of them the inherited rom array.
     */
    int[][] ram = new int[2][0x6000];
    /**
     * Selects the 8K image that romWindow shows at 0x6000-0x7FFF: modes 1 and 2 depend on ramBank,
     * and 3..9 select rom2[3..9] (USR1..7); setBankPort derives it and reset sets 1.
     */
    int romMode;
    /**
     * Either 0 or 1, the index into ram; it also picks the window image for romMode 1 and 2 and
     * gates windowEnabled.
     */
    int ramBank;
    public int bankPort;
    /**
     * Bits forced to 1 in every bank-port write. It starts at 0xFE and the constructor clears bit
     * i+1 for each configured USR(i+1) file, so the bit of an absent user ROM can never read as 0
     * and select it; bit 0 is never forced.
     */
    int romMask;

    /**
     * One int per address 0xC000-0xFFFF (index pos & 0x3FFF) holding three byte planes at shifts
     * 0, 8 and 16.
     */
    int[] gvram;
    boolean gvramEnabled;
    /**
     * 0xF8 with bit v added by setPlane(v); plain 0xF8 while no plane is selected.
     */
    public int planeMask;
    int planeShift;
    /**
     * Complement of the selected plane's byte, used by write to keep the other two planes; the
     * reset value 0xFFFFFF00 matches plane 0.
     */
    int planeKeepMask;

    /**
     * Set when cfg.enhance is 1; reset then fills gvram with 0xFFFFFF instead of the striped
     * pattern.
     */
    private boolean legacyVram;

    public int windowPage;        // 0x00 ~ 0xFF
    int windowBase;         // windowPage<<8, window byte address
    /**
     * True only while ramBank is 1 and bypassBanks is false; then 0x8000-0x83FF is redirected into
     * main RAM at windowBase.
     */
    boolean windowEnabled;

    /**
     * Allocates ten 0x2000-word images for rom2 and loads ROMs through the other constructor, then
     * sets legacyVram before calling reset, because reset reads it when choosing the VRAM fill.
     */
    public BankedMemory(MachineConfig cfg, int[] rdisk, int[] vram, TileRenderer rend) {
        this(cfg, new int[10][0x2000], rdisk, vram, rend);
        legacyVram = (cfg.enhance == 1);
        setWaitStates(cfg.mode);
        reset(0, true);
        // These match the region boundaries used by peek, read and write: end of the 24K ROM, end
        // of the ROM window, end of the RAM window, start of VRAM, and the top of memory.
        bankSizes = new int[]{0x6000, 0x8000, 0x8400, 0xC000, 0x10000};
    }

    /**
     * Loads romFiles[0] (R_80) into ram[0], [1] (USR0) into usrROM[0], [10] (R_88) into both
     * ram[1] and usrROM[1], which copyArea reads back as one 0x8000-word image, [11] (R4E0) into
     * usrROM[2] and [12..18] into usrROM[3..9]; usrROM needs ten entries, and this constructor
     * does not call reset.
     */
    BankedMemory(MachineConfig cfg, int[][] usrROM, int[] rdisk, int[] vram, TileRenderer rend) {
        super(cfg.eram88Size, rdisk, rend);
        rom2 = usrROM;
        romMask = 0xFE;
        gvram = vram;
        renderer = rend;
        CpuNames.loadRom("BIOS[R_80]", ram[0], cfg.romFiles[0],  cfg.romOptions[0]);
        CpuNames.loadRom("BIOS[USR0]", usrROM[0],  cfg.romFiles[1],  cfg.romOptions[1]);
        CpuNames.loadRom("BIOS[R_88]", ram[1],  usrROM[1],  cfg.romFiles[10], cfg.romOptions[10]);
        CpuNames.loadRom("BIOS[R4E0]", usrROM[2],  cfg.romFiles[11], cfg.romOptions[11]);
        int i = 0;
        while (i < 7) {
            if (cfg.romFiles[i + 12] != null) {
                // Example: with only USR1 configured, romMask becomes 0xFE ^ 0x02 = 0xFC.
                romMask ^= (2 << i);
            }
            CpuNames.loadRom("BIOS[USR" + (i + 1) + "]", usrROM[i + 3],
                    cfg.romFiles[i + 12], cfg.romOptions[i + 12]);
            i++;
        }

    }

    /**
     * With clearRam, refills main RAM and VRAM with fixed patterns and clears the extended banks;
     * in every case it then puts the banking fields back into their initial state.
     */
    public void reset(int initChar, boolean clearRam) {
        if (clearRam) {

            // init CPU RAM
            int i = 0;
            int j = 0xFF;
            int d6 = 0;
            // Writes 128-word blocks of value pairs whose order flips each block: 0x0000-0x007F
            // holds 00,FF,00,FF..., 0x0080-0x00FF holds FF,00,... and so on up to 0xFFFF.
            while (i < 0x10000) {
                for (int k = i + 128; i < k; ) {
                    mainRam[i++] = d6;
                    mainRam[i++] = j;
                }
                mainRam[i - 127] = mainRam[i - 127];
                j = d6;
                d6 ^= 0xFF;
            }

            // init GVRAM
            if (legacyVram) {
                // fillPattern rewrites main RAM with the same 128-word striped pattern as the loop
                // above.
                fillPattern(0, 0);
                Arrays.fill(gvram, 0xFFFFFF);
            } else {
                fillPattern(0, 0);
                i = 0;
                j = 0;
                // Non-legacy VRAM gets 64-entry runs alternating 0 and 0xFFFFFF, all three planes
                // together, across 0x4000 entries.
                while (i < 0x4000) {
                    for (int k = 0; k < 64; k++) {
                        gvram[i++] = j;
                    }
                    j ^= 0xFFFFFF;
                }
            }
            // init extended DRAM
            clearExtBanks88();
        }

        // Order matters: selectRamBank(0) picks ramBank 1 and turns the window on; currentBank
        // must hold bankIndex[0] before setBankControl so it takes the extended-bank branch;
        // setBankControl(0) clears readBanked and writeBanked, which selectBank88(0) then reads to
        // point both maps at main RAM.
        romMode = 1;
        selectRamBank(0);
        currentBank = bankIndex[0];
        setBankControl(0);
        selectBank88(0);

        // 255 is the port value for which setBankPort derives romMode 1, matching the mode set
        // above.
        bankPort = 255;
        planeMask = 0xF8;
        planeShift = 0;
        planeKeepMask = 0xFFFFFF00;
        gvramEnabled = false;
        pendingCycles = 0;
    }

    /**
     * Fills all 0x10000 main RAM words with 128-word blocks of 00/FF pairs whose order flips each
     * block.
     */
    private void fillPattern(int v1, int v2) {
        int j = 0;
        int value = 0;
        int i = 0xFF;
        while (j < 0x10000) {
            for (int k = j + 128; j < k; ) {
                mainRam[j++] = value;
                mainRam[j++] = i;
            }
            mainRam[j - 128] = mainRam[j - 128];
            i = value;
            value ^= 0xFF;
        }
    }

    /**
     * Bit 2 of v clear selects ramBank 1 (R_88 part), set selects ramBank 0 (R_80); bit 1 sets
     * bypassBanks, making reads below 0x8000 come from readMap. Modes 3..9 keep their user-ROM
     * window. readMapped is also true when bankSelect bit 0 is clear, the inverted form
     * setBankControl and selectBank88 use for banked reads.
     */
    public void selectRamBank(int v) {
        ramBank = 1 - (v >>> 2 & 1);
        rom = ram[ramBank];
        if (romMode ==1) {
            romWindow = rom2[ramBank];
        }
        else if (romMode == 2) {
            romWindow = rom2[ramBank == 0 ? 0 : 2];
        }
        bypassBanks = (v & 2) == 2;
        windowEnabled = (ramBank == 1 && !bypassBanks);
        readMapped = (bypassBanks || (bankSelect & 1) == 0);
    }

    /**
     * Example v=1: planeShift 8, planeKeepMask 0xFFFF00FF, planeMask 0xFA.
     */
    public void setPlane(int v) {
        planeShift = v << 3;
        planeKeepMask = ~(0xFF << planeShift);
        planeMask = 0xF8 | (1 << v);
        gvramEnabled = true;
    }

    /**
     * planeShift and planeKeepMask stay as they were; they only matter while gvramEnabled is true.
     */
    public final void disablePlane() {
        planeMask = 0xF8;
        gvramEnabled = false;
    }

    /**
     * Example: page 0x12 maps 0x8000-0x83FF onto main RAM 0x1200-0x15FF; pages above 0xFC wrap to
     * the bottom of RAM through the & 0xFFFF in each access.
     */
    public final void setWindowPage(int i) {
        windowBase = ((windowPage = i) << 8);
    }

    /**
     * romMask is ORed in first, then the lowest clear bit picks the mode: all ones gives 1, bit 0
     * clear gives 2, bit n clear (1..6) gives n+2, and otherwise (only bit 7 clear) 9. Example
     * with romMask 0xFC: dat 0xFD leaves bit 1 clear, so romMode 3 and window rom2[3]; dat 0xFB
     * becomes 0xFF and mode 1, because USR2's bit is forced.
     */
    public void setBankPort(int dat) {
        int portData = romMask | dat;
        bankPort = portData;
        if (portData == 255) {
            romMode = 1;
        } else if ((portData & 1) == 0) {
            romMode = 2;
        } else if ((portData & 2) == 0) {
            romMode = 3;
        } else if ((portData & 4) == 0) {
            romMode = 4;
        } else if ((portData & 8) == 0) {
            romMode = 5;
        } else if ((portData & 16) == 0) {
            romMode = 6;
        } else if ((portData & 32) == 0) {
            romMode = 7;
        } else if ((portData & 64) == 0) {
            romMode = 8;
        } else {
            romMode = 9;
        }
        // Modes 1 and 2 choose as selectRamBank does: mode 1 shows rom2[ramBank], mode 2 shows
        // USR0 for ramBank 0 and R4E0 for ramBank 1.
        if (romMode == 1) {
            romWindow = rom2[ramBank];
        } else if (romMode == 2) {
            romWindow = rom2[ramBank == 0 ? 0 : 2];
        } else {
            romWindow = rom2[romMode];
        }
    }

    public final void incrementWindowPage() {
        setWindowPage((windowPage + 1) & 0xFF);
    }

    /**
     * Bit 0 of v enables extended-bank reads and bit 4 extended-bank writes. With a valid bank,
     * bankSelect holds those two bits inverted and all others set (v=0x11 gives 0xEE, v=0 gives
     * 0xFF). With currentBank negative, the flags are kept for a later selectBank88 but both maps
     * stay on main RAM.
     */
    public final void setBankControl(int v) {
        if (currentBank >= 0) {
            bankSelect = (v ^ 0x11) | 0xEE;
            readMap = (readBanked = ((v & 1) == 1)) ? extBanks88[currentBank] : mainRam;
            writeMap = (writeBanked = ((v & 16) == 16)) ? extBanks88[currentBank] : mainRam;
            readMapped = (bypassBanks || readBanked);
        } else {
            bankSelect = 0xFF;
            readBanked = ((v & 1) == 1);
            writeBanked = ((v & 16) == 16);
            readMap = mainRam;
            writeMap = mainRam;
            readMapped = bypassBanks;
        }
    }

    /**
     * A negative writeBankMap[v] means v has no bank, so both maps fall back to main RAM.
     * Otherwise the readBanked and writeBanked flags from setBankControl are reapplied to the new
     * bank and bankSelect is rebuilt in the same inverted form: 0xEE, 0xEF, 0xFE or 0xFF.
     */
    public final void selectBank88(int v) {
        int j;
        if ((j = writeBankMap[v]) >= 0) {
            currentBank = bankIndex[v];
            currentBank88 = j;
            if (readBanked) {
                readMap = extBanks88[currentBank];
                bankSelect = 0xEE;
            } else {
                readMap = mainRam;
                bankSelect = 0xEF;
            }
            if (writeBanked) {
                writeMap = extBanks88[currentBank];
            } else {
                writeMap = mainRam;
                bankSelect |= 0x10;
            }
            readMapped = (bypassBanks || readBanked);
        } else {
            currentBank = -1;
            currentBank88 = 255;
            readMap = mainRam;
            writeMap = mainRam;
            readMapped = bypassBanks;
        }
    }

    /**
     * Bit 6 set gives baseWait 0, clear gives 0x40; fetchWait is 0x40 either way, so data reads
     * below 0x8000 cost extra only when bit 6 is clear.
     */
    public void setWaitStates(int flags) {
        baseWait = (flags & 0x40) == 0x40 ? 0 : 0x40;
        fetchWait = 0x40;
        dataWait  = baseWait;
    }

    /**
     * Writes byte plane slot (shift slot*8) of all 0x4000 gvram entries to the file that
     * Format.resolveFile gives for "GVRAM#"+slot, overwriting it. If that resolves to a directory,
     * it is returned unwritten; I/O errors are logged and the file is still returned.
     */
    public final File resolveSlotFile(int slot, File dir) {
        int shift = slot << 3;
        File ret;
        String fname = "GVRAM#" + slot;
        if ((ret = Format.resolveFile(fname, dir)).isDirectory()) {
            return ret;
        }

        Format.log(fname, ret);
        BufferedOutputStream aux = null;
        try {
            aux = new BufferedOutputStream(new FileOutputStream(ret, false));
            for (int i = 0; i < 0x4000; i++) {
                aux.write((gvram[i] >>> shift) & 0xFF);
            }
        } catch (IOException e) {
            Format.logError(fname, e);
        } finally {
            if (aux != null) {
                try {
                    // flush is in an inner try so that close still runs in its finally when flush
                    // throws; either failure is logged as a warning.
                    try {
                        aux.flush();
                    } finally {
                        aux.close();
                    }
                } catch (IOException ioe) {
                    Format.warn(fname, ioe);
                }
            }
        }
        return ret;
    }

    /**
     * Regions are tested in address order; the lower two read readMap when readMapped, else rom or
     * the 8K romWindow at pos & 0x1FFF. Unlike fetch and read, no cycles are added.
     */
    protected int peek(int pos) {
        if (pos < 0x6000) {
            if (readMapped) {
                return readMap[pos];
            } else {
                return rom[pos];
            }
        } else if (pos < 0x8000) {
            if (readMapped) {
                return readMap[pos];
            } else {
                return romWindow[pos & 0x1FFF];
            }
        } else if (windowEnabled && pos < 0x8400) {
            // Example: windowBase 0xFF00, pos 0x8200 gives 0x10100, masked to 0x0100.
            return mainRam[(windowBase + (pos & 0x3FF)) & 0xFFFF];
        } else if (gvramEnabled && pos >= 0xC000) {
            return gvram[pos & 0x3FFF] >>> planeShift & 0xFF;
        }
        return mainRam[pos];
    }

    protected int fetch(int pos) {  // same mapping as peek(), plus fetch wait cycles
        // Charged before the branch for every address, whereas read adds its wait only below
        // 0x8000.
        pendingCycles += fetchWait + renderer.claimCyclesFull();
        if (pos < 0x6000) {
            if (readMapped) {
                return readMap[pos];
            } else {
                return rom[pos];
            }
        } else if (pos < 0x8000) {
            if (readMapped) {
                return readMap[pos];
            } else {
                return romWindow[pos & 0x1FFF];
            }
        } else if (windowEnabled && pos < 0x8400) {
            return mainRam[(windowBase + (pos & 0x3FF)) & 0xFFFF];
        } else if (gvramEnabled && pos >= 0xC000) {
            return gvram[pos & 0x3FFF] >>> planeShift & 0xFF;
        }
        return mainRam[pos];
    }

    /**
     * Below 0x8000 each read costs dataWait plus the renderer's claim; above it costs only the
     * renderer's claim.
     */
    protected int read(int pos) {  // data read
        if (pos < 0x6000) {
            pendingCycles += dataWait + renderer.claimCyclesFull();
            if (readMapped) {
                return readMap[pos];
            } else {
                return rom[pos];
            }
        } else if (pos < 0x8000) {
            pendingCycles += dataWait + renderer.claimCyclesFull();
            if (readMapped) {
                return readMap[pos];
            } else {
                return romWindow[pos & 0x1FFF];
            }
        } else {
            pendingCycles += renderer.claimCyclesFull();
            if (windowEnabled && pos < 0x8400) {
                return mainRam[(windowBase + (pos & 0x3FF)) & 0xFFFF];
            } else if (gvramEnabled && pos >= 0xC000) {
                return gvram[pos & 0x3FFF] >>> planeShift & 0xFF;
            }
        }
        return mainRam[pos];
    }

    /**
     * Writes below 0x8000 always go to writeMap, even while reads there show ROM. A VRAM write
     * replaces only the selected byte: planeShift 8, old 0x112233 and value 0xAA give 0x11AA33.
     * VRAM uses claimCyclesNoGate, and every other write uses claimCyclesBlank.
     */
    protected void write(int pos, int value) {
        if (pos < 0x8000) {
            pendingCycles += renderer.claimCyclesBlank();
            writeMap[pos] = value;
        } else if (windowEnabled && pos < 0x8400) {
            pendingCycles += renderer.claimCyclesBlank();
            mainRam[(windowBase + (pos & 0x3FF)) & 0xFFFF] = value;
        } else if (gvramEnabled && pos >= 0xC000) {
            pos &= 0x3FFF;
            pendingCycles += renderer.claimCyclesNoGate();
            gvram[pos] = (gvram[pos] & planeKeepMask) | value << planeShift;
        } else {
            pendingCycles += renderer.claimCyclesBlank();
            mainRam[pos] = value;
        }
    }

    /**
     * Maps a prefix to the area id used by dumpRegion, copyArea, storeArea and describeArea, or -1
     * when no prefix matches. "EX88:" yields 0x100 | bank for banks 0..255 (bank 3 gives 0x103)
     * and -1 outside that range; R_88 always gives 16, the full-image id.
     */
    public int resolveTarget(String target) {
        if (target.startsWith("EX88:")) {
            int bank = Format.parseIndex(target);
            return bank < 0 || bank > 255 ? -1 : bank | 0x100;
        } else if (target.startsWith("MAIN="))            return 3;
        else if (target.startsWith("DISK="))            return 2;
        else if (target.startsWith("R_80="))            return 4;
        else if (target.startsWith("USR0="))            return 5;
        else if (target.startsWith("R_88="))            return 16;
        else if (target.startsWith("R4E0="))            return 18;
        else if (target.startsWith("USR1="))            return 19;
        else if (target.startsWith("USR2="))            return 20;
        else if (target.startsWith("USR3="))            return 21;
        else if (target.startsWith("USR4="))            return 22;
        else if (target.startsWith("USR5="))            return 23;
        else if (target.startsWith("USR6="))            return 24;
        else if (target.startsWith("USR7="))            return 25;
        else if (target.startsWith("GRAM:0=")) return 7;
        else if (target.startsWith("GRAM:1=")) return 12;
        else if (target.startsWith("GRAM:2=")) return 13;
        return -1;
    }

    /**
     * Returns the area id seen at addr; addrLow 1 yields 2, the disk id in getSegments. Below
     * 0x8000, writes and mapped reads yield 256+currentBank when the inverted bankSelect bit shows
     * banking, else 3 (main RAM). Unmapped reads below 0x6000 yield 4 for ramBank 0, 16 in mode 1,
     * and 17 when another ROM fills the window so only R_88's lower 0x6000 is visible.
     */
    public int getMapType(int addrLow, int addr, boolean isWrite) {
        if (addrLow == 1) {
            return 2;
        } else if (addr < 0x8000) {
            if (isWrite) {
                return currentBank >= 0 && (bankSelect & 16) == 0 ? 256 + currentBank : 3;
            } else if (readMapped) {
                return currentBank >= 0 && (bankSelect & 1) == 0 ? 256 + currentBank : 3;
            } else if (addr < 0x6000) {
                return ramBank == 0 ? 4 : romMode == 1 ? 16 : 17;
            }
            // Mode 1 shows R_88 (16) or USR0 (5), mode 2 R4E0 (18) or USR0, and modes 3..9 map to
            // 19..25, one per user ROM.
            switch (romMode) {
                case 1:
                    return ramBank != 0 ? 16 : 5;
                case 2:
                    return ramBank != 0 ? 18 : 5;
                case 3:
                    return 19;
                case 4:
                    return 20;
                case 5:
                    return 21;
                case 6:
                    return 22;
                case 7:
                    return 23;
                case 8:
                    return 24;
                case 9:
                    return 25;
                default:
                    break;
            }
        }
        // Window ids are 0x200 plus windowPage (page 0x12 gives 0x212); planes at shifts 0, 8 and
        // 16 give 7, 12 and 13; anything else is main RAM.
        if (addr < 0x8400 && windowEnabled) {
            return 512 + windowPage;
        } else if (addr < 0xC000) {
            return 3;
        } else if (gvramEnabled) {
            switch (planeShift) {
                case 0:
                    return 7;
                case 8:
                    return 12;
                case 16:
                    return 13;
            }
        }
        return 3;
    }

    @Override
    public int getMapType(int addrLow, int addr, int cpuMapValue) {
        // Only the read mapping is used; a VRAM plane id that differs from cpuMapValue is replaced
        // by main RAM (3), so a plane id survives only when the caller already passed it.
        int mm = getMapType(addrLow, addr, false);
        if (mm == cpuMapValue) {
            return mm;
        }
        switch (mm) {
            case 0x07:
            case 0x0C:
            case 0x0D:
                return 3;
            default:
                return mm;
        }
    }

    /**
     * Each case calls CpuNames.allocateRange with the area's CPU address range and copies from
     * startIndex, a CPU address, so the 8K ROMs subtract 0x6000 and planes 0xC000. Ids 0x13..0x19
     * map to rom2[3..9], e.g. 0x15 gives rom2[5] (USR3). Other ids go to the superclass.
     */
    public int[] dumpRegion(String fname, int mapType, int startIndex, int length) {
        int[] dest;
        switch (mapType) {
            case 0x04:
                // A null from allocateRange makes the whole dump return null.
                if ((dest = CpuNames.allocateRange(0,0x5FFF, startIndex, length)) == null) {
                    return null;
                } else {
                    System.arraycopy(ram[0], startIndex, dest, 0, dest.length);
                }
                break;
            case 0x05:
                if ((dest = CpuNames.allocateRange(0x6000,0x7FFF, startIndex, length)) == null) {
                    return null;
                } else {
                    System.arraycopy(rom2[0], startIndex - 0x6000, dest, 0, dest.length);
                }
                break;
            case 0x12:
                if ((dest = CpuNames.allocateRange(0x6000,0x7FFF, startIndex, length)) == null) {
                    return null;
                } else {
                    System.arraycopy(rom2[2], startIndex - 0x6000, dest, 0, dest.length);
                }
                break;
            case 0x13:
            case 0x14:
            case 0x15:
            case 0x16:
            case 0x17:
            case 0x18:
            case 0x19:
                if ((dest = CpuNames.allocateRange(0x6000,0x7FFF, startIndex, length)) == null) {
                    return null;
                } else {
                    System.arraycopy(rom2[mapType + 3 - 0x13], startIndex - 0x6000, dest, 0, dest.length);
                }
                break;
            case 0x07:
                if ((dest = CpuNames.allocateRange(0xC000,0xFFFF, startIndex, length)) == null) {
                    return null;
                } else {
                    extractPlaneFrom(dest, gvram, 0, startIndex - 0xC000);
                }
                break;
            case 0x0C:
                if ((dest = CpuNames.allocateRange(0xC000,0xFFFF, startIndex, length)) == null) {
                    return null;
                } else {
                    extractPlaneFrom(dest, gvram, 8, startIndex - 0xC000);
                }
                break;
            case 0x0D:
                if ((dest = CpuNames.allocateRange(0xC000,0xFFFF, startIndex, length)) == null) {
                    return null;
                } else {
                    extractPlaneFrom(dest, gvram, 16, startIndex - 0xC000);
                }
                break;
            case 0x11:
                // Id 0x11 trims the request to end at 0x5FFF and falls through into case 0x10;
                // startIndex 0x5F00 with length 0x200 becomes 0x100.
                if (startIndex + length > 0x6000) {
                    length = 0x6000 - startIndex;
                }
            case 0x10:
                if ((dest = CpuNames.allocateRange(0,0x7FFF, startIndex, length)) == null) {
                    return null;
                } else {
                    // R_88 is ram[1] (0x6000 words) followed by rom2[1] (0x2000); copyBankData
                    // reads across that seam.
                    copyBankData(dest, new int[][] { ram[1], rom2[1] }, startIndex);
                }
                break;
            default:
                // Window ids read from (page<<8) + (startIndex & 0x3FF), with each word wrapping
                // at 0x10000: id 0x212 with startIndex 0x8010 starts at RAM 0x1210. The early
                // return logs that RAM address instead of the generic log below.
                if (mapType >= 0x200 && mapType < 0x300) {
                    if ((dest = CpuNames.allocateRange(0x8000,0x83FF, startIndex, length)) == null) {
                        return null;
                    } else {
                        int base = ((mapType - 0x200) << 8) + (startIndex & 0x3FF) & 0xFFFF;
                        for (int i = 0; i < dest.length; i++) {
                            dest[i] = mainRam[(base + i) & 0xFFFF];
                        }
                        CpuNames.logDump(fname, describeArea(mapType) + " / RAM:0x" + Format.toHex(base, 2));
                        return dest;
                    }
                }
                return super.dumpRegion(fname, mapType, startIndex, length);
        }
        CpuNames.logDump(fname, describeArea(mapType));
        return dest;
    }

    /**
     * Treats banks as one concatenated array and fills dest from offset srcStart, skipping whole
     * banks before it. Example with 0x6000 and 0x2000 words, srcStart 0x5F00 and dest 0x200: 0x100
     * words come from bank 0, then 0x100 from bank 1 at 0. If the banks run out, the rest of dest
     * is left as it was.
     */
    static final void copyBankData(int[] dest, int[][] banks, int srcStart) {
        int bi = 0, offset = 0;
        int remaining = dest.length;
        for (int i = 0; i < banks.length; i++) {
            int avail = banks[bi].length - srcStart;
            if (avail <= 0) {
                srcStart -= banks[bi].length;
                bi++;
                continue;
            }
            if (avail >= remaining) {
                System.arraycopy(banks[bi], srcStart, dest, offset, remaining);
                break;
            }
            System.arraycopy(banks[bi], srcStart, dest, offset, avail);
            offset += avail;
            remaining -= avail;
            srcStart = 0;
            bi++;
        }
    }

    /**
     * Reads into.length entries of src from startIndex, keeping the byte at shift.
     */
    private static final void extractPlaneFrom(int[] into, int[] src, int shift, int startIndex) {
        for (int i = 0; i < into.length; i++) {
            into[i] = (src[(startIndex + i)] >>> shift) & 0xFF;
        }
    }

    /**
     * Window ids print their page in hex; ids not handled here go to the superclass.
     */
    public String describeArea(int area) {
        switch (area) {
            case 5: {
                return "USR0:NEC ext.";
            }
            case 7: {
                return "GVRAM:#0";
            }
            case 0x0C: {
                return "GVRAM:#1";
            }
            case 0x0D: {
                return "GVRAM:#2";
            }
            case 0x10:
            case 0x11: {
                return "R_88:N88-BASIC";
            }
            case 0x12: {
                return "R4E0:N88(#4th)";
            }
            case 0x13: {
                return "USR1:UserROM";
            }
            case 0x14: {
                return "USR2:UserROM";
            }
            case 0x15: {
                return "USR3:UserROM";
            }
            case 0x16: {
                return "USR4:UserROM";
            }
            case 0x17: {
                return "USR5:UserROM";
            }
            case 0x18: {
                return "USR6:UserROM";
            }
            case 0x19: {
                return "USR7:UserROM";
            }
        }
        if (area >= 0x200 && area < 0x300) {
            return "WINDOW:0x" + Format.toHex(area - 0x200, 1);
        }
        return super.describeArea(area);
    }

    /**
     * Each row is {id, word count, parts}, in the same order as getMapNames. The disk and extended
     * rows report zero parts when diskRam or extBanks88 is null; the 0x100 row counts one part per
     * extended bank and the 0x13 row seven, matching ids 0x100+bank and 0x13..0x19.
     */
    public int[][] getSegments() {
        int extCount = (extBanks88 == null ? 0 : extBanks88.length);
        int diskCount = (diskRam == null ? 0 : 1);
        return new int[][] { // composition: { id, data.length, parts }
                { 0x00, 0x10000, 1 }, // current map: Read
                { 0x01, 0x10000, 1 }, // current map: Write
                {    2, 0x08000, diskCount },
                {    3, 0x10000, 1 }, // main ram
                { 0x100, 0x08000, extCount},
                {    7, 0x04000, 1 }, // gvram #0
                {    0x0C, 0x04000, 1 }, // gvram #1
                {    0x0D, 0x04000, 1 }, // gvram #2
                {    4, 0x06000, 1 },  // R_80
                {    5, 0x02000, 1 },  // USR0
                {    0x10, 0x08000, 1 },  // R_88
                {    0x12, 0x02000, 1 },  // R4E0
                {    0x13, 0x02000, 7 },  // USR1..7
        };
    }

    public String[] getMapNames() {
        return new String[]{
                "Main : Current Map (Read)",
                "Main : Current Map (Write)",
                "Disk : Current Map",
                "MAIN : 64K RAM",
                "MAIN : Ext.RAM (PC-8801-02N TYPE)",
                "MAIN : Graphic VRAM #0",
                "MAIN : Graphic VRAM #1",
                "MAIN : Graphic VRAM #2",
                "MAIN : [R_80] N-BASIC ROM",
                "MAIN : [USR0] NEC ext.ROM",
                "MAIN : [R_88] N88-BASIC ROM",
                "MAIN : [R4E0] N88(#4th) ROM",
                "MAIN : User ROM #1~7 (0x00~0x06)",
        };
    }

    /**
     * Copies a whole area into dest and returns its CPU start address: 0 for R_80 and R_88, 0x6000
     * for the 8K ROMs, 0xC000 for planes. Most cases copy dest.length words, so dest must not be
     * longer than the source; R_88 always writes 0x8000 words and plane cases as many words as
     * gvram has.
     */
    public int copyArea(int[] dest, int aid) {
        switch (aid) {
            case 4: {
                System.arraycopy(ram[0], 0, dest, 0, dest.length);
                return 0;
            }
            case 5: {
                System.arraycopy(rom2[0], 0, dest, 0, dest.length);
                return 0x6000;
            }
            case 7: {
                extractPlane(dest, 0, gvram, 0);
                return 0xC000;
            }
            case 0x0C: {
                extractPlane(dest, 0, gvram, 8);
                return 0xC000;
            }
            case 0x0D: {
                extractPlane(dest, 0, gvram, 16);
                return 0xC000;
            }
            case 0x10: {
                System.arraycopy(ram[1], 0, dest, 0, 0x6000);
                System.arraycopy(rom2[1], 0, dest, 0x6000, 0x2000);
                return 0;
            }
            case 0x12: {
                System.arraycopy(rom2[2], 0, dest, 0, dest.length);
                return 0x6000;
            }
            case 0x13:
            case 0x14:
            case 0x15:
            case 0x16:
            case 0x17:
            case 0x18:
            case 0x19: {
                System.arraycopy(rom2[aid + 3 - 0x13], 0, dest, 0, dest.length);
                return 0x6000;
            }
        }
        return super.copyArea(dest, aid);
    }

    /**
     * Fills dest with the whole 64K view currently seen, so it needs 0x10000 words: the lower 32K
     * from writeMap, readMap or the ROM pair, then the window, then main RAM, with the selected
     * plane over 0xC000 when VRAM is on.
     */
    protected int copyLowerHalf(int[] dest, boolean write) {
        if (write) {
            System.arraycopy(writeMap, 0, dest, 0, 0x8000);
        } else if (readMapped) {
            System.arraycopy(readMap, 0, dest, 0, 0x8000);
        } else {
            System.arraycopy(rom, 0, dest, 0, 0x6000);
            System.arraycopy(romWindow, 0, dest, 0x6000, 0x2000);
        }
        // Start and length of the main RAM copy: 0x8000 and 0x8000, or 0x8400 and 0x7C00 after the
        // window; with VRAM on, 0x4000 fewer words are copied so the copy ends at 0xC000 (0x3C00
        // words from 0x8400).
        int srcPos = 0x8000, squash = 0x8000;
        if (windowEnabled) {
            int base = windowBase;
            for (int i = 0; i < 1024; i++) {
                dest[0x8000 | i] = mainRam[(base + i) & 0xFFFF];
            }
            srcPos = 0x8400;
            squash = 0x7C00;
        }
        if (gvramEnabled) {
            System.arraycopy(mainRam, srcPos, dest, srcPos, squash - 0x4000);
            extractPlane(dest, 0xC000, gvram, planeShift);
        } else {
            System.arraycopy(mainRam, srcPos, dest, srcPos, squash);
        }
        return 0;
    }


    /**
     * Copies every gvram entry, so dest needs src.length words from destPos.
     */
    static final void extractPlane(int[] dest, int destPos, int[] src, int planeShift) {
        for (int i = 0; i < src.length; i++)
            dest[destPos + i] = (src[i] >>> planeShift) & 0xFF;
    }

    @Override
    public boolean storeArea(int aid, int[] src, int srcPos, int len) {
        switch (aid) {
            case 0:
            case 1: {
                boolean write = (aid == 1);
                storeRange(src, srcPos, len, write);
                if (windowEnabled) {
                    copyLowerHalf(src, write);
                }
                return windowEnabled;
            }
            case 4: {
                System.arraycopy(src, srcPos, ram[0], srcPos, len);
                return false;
            }
            case 5: {
                System.arraycopy(src, srcPos, rom2[0], srcPos, len);
                return false;
            }
            case 7: {
                mergePlane(gvram, 0, srcPos, src, srcPos, len);
                renderer.refresh();
                return false;
            }
            case 0x0C: {
                mergePlane(gvram, 8, srcPos, src, srcPos, len);
                renderer.refresh();
                return false;
            }
            case 0x0D: {
                mergePlane(gvram, 16, srcPos, src, srcPos, len);
                renderer.refresh();
                return false;
            }
            case 0x10: {
                // R_88 offsets below 0x6000 go to ram[1] and the rest continues in rom2[1] from
                // index 0; srcPos 0x5F00 with len 0x200 puts 0x100 words on each side.
                if (srcPos < 0x6000) {
                    int commonRegion = srcPos + len <= 0x6000 ? len : 0x6000 - srcPos;
                    System.arraycopy(src, srcPos, ram[1], srcPos, commonRegion);
                    if ((len - commonRegion) != 0) {
                        System.arraycopy(src, srcPos + commonRegion, rom2[1], 0, len - commonRegion);
                    }
                } else {
                    System.arraycopy(src, srcPos, rom2[1], srcPos - 0x6000, len);
                }
                return false;
            }
            case 0x12: {
                System.arraycopy(src, srcPos, rom2[2], srcPos, len);
                return false;
            }
            case 0x13:
            case 0x14:
            case 0x15:
            case 0x16:
            case 0x17:
            case 0x18:
            case 0x19: {
                System.arraycopy(src, srcPos, rom2[aid + 3 - 0x13], srcPos, len);
                return false;
            }
        }
        return super.storeArea(aid, src, srcPos, len);
    }

    /**
     * srcPos is both a CPU address and an index into src, and the writes follow peek's regions:
     * the lower 32K into writeMap, readMap, or rom and then romWindow; then the window; then main
     * RAM, with the part from 0xC000 merged into the plane when VRAM is on. Each count copyClamped
     * returns is subtracted from length, and the method stops once nothing is left; it returns
     * false on every path.
     */
    protected boolean storeRange(int[] src, int srcPos, int length, boolean write) {
        if (srcPos < 0x8000) {
            final int writeLen;
            if (write) {
                writeLen = copyClamped(src, srcPos, 0x8000, writeMap, srcPos, length);
            } else if (readMapped) {
                writeLen = copyClamped(src, srcPos, 0x8000, readMap, srcPos, length);
            } else {
                int romLen = copyClamped(src, srcPos, 0x6000, rom, srcPos, length);
                if ((length -= romLen) == 0) return false;
                srcPos += romLen;
                writeLen = copyClamped(src, srcPos, 0x8000, romWindow, srcPos - 0x6000, length);
            }
            if ((length -= writeLen) == 0) return false;
            srcPos += writeLen;
        }
        if (srcPos < 0x8400 && windowEnabled) {
            // The window part stops at 0x8400, and each target address wraps at 0x10000, as in
            // peek.
            int writeLen = (srcPos + length <= 0x8400) ? length : 0x8400 - srcPos;
            int offset = windowBase + (srcPos & 0x3FF) & 0xFFFF;
            for (int end = srcPos + writeLen; srcPos < end; srcPos++) {
                mainRam[offset++ & 0xFFFF] = src[srcPos];
            }
            if ((length -= writeLen) == 0) return false;
        }
        if (gvramEnabled) {
            int writeLen = copyClamped(src, srcPos, 0xC000, mainRam, srcPos, length);
            if ((length - writeLen) == 0) return false;
            srcPos += writeLen;
            mergePlane(gvram, planeShift, srcPos - 0xC000, src, srcPos, length - writeLen);
        } else {
            System.arraycopy(src, srcPos, mainRam, srcPos, length);
        }
        return false;
    }

    /**
     * Applies write's byte replacement to a run of entries; a src word above 0xFF would spill into
     * the bits of the next plane up.
     */
    protected static final void mergePlane(int[] gvram, int planeShift, int gramPos, int[] src, int srcPos, int length) {
        int planeKeepMask = ~(0xFF << planeShift);
        for (int i = 0; i < length; i++) {
            gvram[gramPos + i] = (gvram[gramPos + i] & planeKeepMask) | src[srcPos + i] << planeShift;
        }
    }
}
