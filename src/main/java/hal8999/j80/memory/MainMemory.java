/*
 * Models the 64K address space of a Z80 machine. The lower 32K shows either ROM or RAM chosen by
 * bank registers, and the upper 32K is always main RAM. The constructors build bank tables from
 * the configuration. setBankControl and selectBank88 then recompute readMap, writeMap and the
 * mapped flags, which peek, fetch, read and write consult on every access. Each access adds DMA
 * blocks and wait states to pendingCycles, and takeCycles drains them. The class also saves and
 * loads RAM images, and serves numbered areas (2, 3, 4, 5, 48+bank, 256+bank) for dumps, copies
 * and stores.
 */
package hal8999.j80.memory;

import hal8999.core.ClockSource;
import hal8999.core.asm.Assembler;
import hal8999.z80.asm.Z80Assembler;
import hal8999.z80.core.CpuNames;
import hal8999.z80.core.Memory;
import hal8999.z80.core.Z80;
import emu.j80.MachineConfig;
import hal8999.j80.raster.Crtc2;
import font.truetype.Format;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** Main memory and bank logic. */
public class MainMemory extends Memory implements ClockSource {

  /**
   * Supplies the DMA block cycles added on every memory, I/O and internal-delay cycle.
   */
  private Crtc2 clock;

  /**
   * Holds 0x8000 entries: the first image at 0..0x5fff and the second at 0x6000..0x7fff, as loaded
   * by the package constructor.
   */
  public int[] rom;
  /**
   * Holds the full 64K. Its lower half is also bank 0 of extBanks80, so writes to that bank land
   * here.
   */
  int[] mainRam;

  /**
   * True when bit 0 of config.enhance is clear. Writes to 0x8000–0xBFFF are then dropped, and
   * power-on leaves that range at 0xff.
   */
  private boolean is16K;

  /**
   * Set when eram80Size is negative; resetMapping, setBankControl and selectBank88 then return at
   * once.
   */
  private boolean noExpansion;

  /**
   * ORed into readMapped and writeMapped, so when true the lower half is served from the maps even
   * when no bank is selected.
   */
  boolean bypassBanks;

  /**
   * Readback value of the bank control port. It is built by setBankControl, or set to 255 when
   * there is no expansion.
   */
  public int bankSelect;

  /**
   * readBanked and writeBanked choose the selected bank over mainRam for the read map and the
   * write map.
   */
  boolean readBanked;
  boolean writeBanked;

  /**
   * Entry 0 aliases mainRam; the other entries are separate 0x8000-entry banks.
   */
  private int[][] extBanks80;
  int extBankCount80;
  /**
   * Holds 0x11 shifted once per bank, so three banks give 0x77. It limits which read (low nibble)
   * and write (high nibble) select bits count.
   */
  private int bankMask;

  /**
   * Set by setBankControl to the lowest set select bit in the read nibble; writeBank80 does the
   * same for the write nibble.
   */
  int readBank80;
  int writeBank80;
  /**
   * Stays null when the eram88Size masks enable no bank.
   */
  int[][] extBanks88;

  /**
   * Arrays used for lower-half reads and writes when readMapped or writeMapped is true; otherwise
   * reads go to rom.
   */
  int[] readMap;
  int[] writeMap;

  /**
   * Holds the writeBankMap value of the selected bank, or 255 when none is selected.
   */
  public int currentBank88;
  /**
   * Index into extBanks88, or -1 when no ERAM88 bank is selected; setBankControl branches on its
   * sign.
   */
  int currentBank;

  /**
   * Indexed by the 0..255 bank port value: i for a bank with its own storage, i & 15 for a mirror,
   * -1 when absent.
   */
  private int[] readBankMap;
  /**
   * Holds i for own banks, i | 240 for mirrors and -1 for absent values; a non-negative entry is
   * what selectBank88 tests.
   */
  int[] writeBankMap;
  /**
   * Maps a port value to its extBanks88 index. Mirrors share the index of their low-nibble value,
   * and absent values hold -1.
   */
  int[] bankIndex;

  boolean readMapped;
  boolean writeMapped;

  /**
   * Either 0 or 64, copied into fetchWait and dataWait by setWaitStates.
   */
  int baseWait;

  int fetchWait;
  int dataWait;

  /** CPU cycles accumulated since the last takeCycles(). */
  int pendingCycles;

  public int[] bankSizes;

  /**
   * Created on first use by transferFile or transferData, and reused afterwards.
   */
  private Assembler fileHandler;

  /**
   * When null there is no disk memory: dumps return null, copyArea fills with 0xa5 and storeArea
   * does nothing.
   */
  int[] diskRam;

  public MainMemory(MachineConfig config, int[] mainRam, Crtc2 clock) {
    // Supplies a fresh 0x8000-entry ROM array, which the package constructor fills from the
    // configured ROM files.
    this(config, new int[0x8000], mainRam, clock);
    if (noExpansion) {
      bankSelect = 255;
      currentBank88 = 255;
    }
    // is16K must be assigned before reset(0, true), because the power-on fill of 0x8000–0xBFFF
    // depends on it.
    is16K = (config.enhance & 1) == 0;
    Format.log("MainRAM", is16K ? "16K" : "32K");
    setWaitStates(config.mode);
    reset(0, true);
    // Assigned only after reset has run.
    bankSizes = new int[] {0x6000, 0x8000, 0x10000};
  }

  MainMemory(MachineConfig config, int[] rom, int[] mainRam, Crtc2 clock) {
    this(config.eram88Size, mainRam, clock);
    this.rom = rom;
    // A negative eram80Size means no expansion. Zero means expansion with no ERAM80 banks, and n
    // means n ERAM80 banks.
    this.noExpansion = (config.eram80Size < 0);
    this.extBankCount80 = noExpansion ? 0 : config.eram80Size;

    Format.log("Ext.RAM", null);
    if (extBankCount80 == 0) {
      if (noExpansion) {
        Format.logState("  ERAM80", false);
      } else {
        Format.log("  ERAM80", "PC-8011");
      }
    } else {
      Format.log("  ERAM80", "PC-8012-02 <bank0" + (extBankCount80 > 1 ? "-" + (extBankCount80 - 1) + ">" : ">"));
      extBanks80 = new int[extBankCount80][];
      // Bank 0 shares the main RAM array, so only banks 1 and up get their own storage.
      extBanks80[0] = this.mainRam;
      bankMask = 0x11;
      // With three banks the loop ORs 0x22 and 0x44 into 0x11, giving 0x77.
      for (int i = 1; i < extBankCount80; i++) {
        extBanks80[i] = new int[Math.toIntExact(0x8000)];
        bankMask |= 0x11 << i;
      }
    }

    // Loads 0x6000 entries at 0 from the first ROM file and 0x2000 entries at 0x6000 from the
    // second.
    CpuNames.loadRom("BIOS[R_80]", rom, 0, 0x6000, config.romFiles[0], config.romOptions[0]);
    CpuNames.loadRom("BIOS[USR0]", rom, 0x6000, 0x2000, config.romFiles[1], config.romOptions[1]);
  }

  MainMemory(int eram88Size, int[] mainRam, Crtc2 clock) {
    this.mainRam = mainRam;
    this.clock = clock;

    readBankMap = new int[256];
    writeBankMap = new int[256];
    bankIndex = new int[256];
    // Three nibbles of eram88Size each enable up to four groups of bank port values for one board.
    int mask0 = eram88Size & 15;
    int mask1 = eram88Size >>> 4 & 15;
    int mask2 = eram88Size >>> 8 & 15;
    // When mask1 is set, mask0 keeps only bits 2 and 3 (low nibbles 8–15). When mask2 is set it
    // keeps only bits 0 and 1 (low nibbles 0–7), and with both set it becomes zero.
    if (mask1 != 0) mask0 &= 12;
    if (mask2 != 0) mask0 &= 3;
    int bank = 0;
    for (int i = 0; i < 256; i++) {
      int mask;
      // Bit 3 of the port value picks mask2 or mask1, and bits 6–7 pick the mask bit. Each set bit
      // therefore owns 32 values, each with its own bank.
      if ((mask = ((i & 8) == 8 ? mask2 : mask1)) != 0 && (mask >>> (i >>> 6) & 1) == 1) {
        readBankMap[i] = i;
        writeBankMap[i] = i;
        bankIndex[i] = bank++;
      } else if (mask0 != 0 && (mask0 >>> (i >>> 2 & 3) & 1) == 1) {
        readBankMap[i] = i & 15;
        writeBankMap[i] = i | 240;
        bankIndex[i] = i > 15 ? bankIndex[i & 15] : bank++;
      } else {
        bankIndex[i] = writeBankMap[i] = readBankMap[i] = -1;
      }
    }
    // With no bank enabled, extBanks88 stays null and nothing is logged.
    if (bank == 0) return;

    Format.log("Ext.RAM", null);
    extBanks88 = new int[bank][];
    for (int i = 0; i < bank; i++) {
      extBanks88[i] = new int[Math.toIntExact(0x8000)];
    }
    if (mask0 != 0) {
      int bankCount = 0;
      for (int i = 0; i < 4; i++) {
        // Each set mask0 bit stands for four banks; the KB figure is the count shifted left by 5
        // (32K per bank).
        bankCount += 4 * (mask0 >>> i & 1);
      }
      Format.log("  ERAM88", "PC-8801-02N     : " + Format.pad(' ', bankCount << 5, 4) + "KB (" + Format.pad(' ', bankCount, 3) + "bank)");
    }
    if (mask1 != 0) {
      int bankCount = 0;
      for (int i = 0; i < 4; i++) {
        // Each set mask1 or mask2 bit stands for 32 banks.
        bankCount += 32 * (mask1 >>> i & 1);
      }
      Format.log("  ERAM88", "PIO-8234(CS1=0) : " + (bankCount << 5) + "KB (" + Format.pad(' ', bankCount, 3) + "bank)");
    }
    if (mask2 != 0) {
      int bankCount = 0;
      for (int i = 0; i < 4; i++) {
        bankCount += 32 * (mask2 >>> i & 1);
      }
      Format.log("  ERAM88", "PIO-8234(CS1=1) : " + (bankCount << 5) + "KB (" + Format.pad(' ', bankCount, 3) + "bank)");
    }
    Format.log("  ERAM88", "          TOTAL : " + Format.pad(' ', bank << 5, 4) + "KB (" + Format.pad(' ', bank, 3) + "bank)");

    Format.println("      |          CS1=0          |          CS1=1          ");
    Format.println("  bank| +0 +1 +2 +3 +4 +5 +6 +7 | +8 +9 +A +B +C +D +E +F ");
    Format.println("  ----+-------------------------+-------------------------");
    // Prints bankIndex as 16 rows of 16 port values, split into the bit-3-clear and bit-3-set
    // halves; "--" marks an absent value.
    for (int i = 0; i < 256; i += 16) {
      Format.print("  ");
      Format.print(" " + Format.toHex(i, 1));
      for (int j = i; j < (i + 16); j += 8) {
        Format.print(" |");
        for (int k = j; k < (j + 8); k++) {
          if (bankIndex[k] == -1) {
            Format.print(" --");
          } else Format.print(" " + Format.toHex(bankIndex[k], 1));
        }
      }
      Format.print("\n");
    }
  }

  public void reset(int patternMode, boolean powerOn) {
    if (powerOn) {
      int fill = 0xff;
      int i = 0;
      // Power-on fills all 64K in 0x40-entry stripes alternating 0xff and 0x00, so mainRam must
      // hold at least 0x10000 entries.
      while (i < 0x10000) {
        for (int j = i + 0x40; i < j; i++) {
          mainRam[i] = fill;
        }
        fill ^= 0xff;
      }
      if (is16K) {
        for (int j = 0x8000; j < 0xC000; j++) {
          mainRam[j] = 0xff;
        }
      }
      // clearExtBanks80 starts at bank 1, so the striped main RAM, which is also bank 0, is not
      // zeroed.
      clearExtBanks80();
      clearExtBanks88();
    }
    bypassBanks = false;
    // currentBank is set before setBankControl(0), so that call takes the ERAM88 branch whenever
    // port value 0 has a bank.
    currentBank = bankIndex[0];
    setBankControl(0);
    selectBank88(0);
    // Runs last, so in the zero-ERAM80-bank configuration the mapping always ends with reads from
    // ROM and writes to RAM.
    resetMapping();
    pendingCycles = 0;
  }

  final void clearExtBanks80() {
    if (extBanks80 != null) {
      for (int i = 1; i < extBanks80.length; i++) {
        int[] extRam = extBanks80[i];
        for (int j = 0; j < 0x8000; j++) {
          extRam[j] = 0;
        }
      }
    }
  }

  final void clearExtBanks88() {
    if (extBanks88 != null) {
      for (int i = 0; i < extBanks88.length; i++) {
        int[] extRam = extBanks88[i];
        for (int j = 0; j < 0x8000; j++) {
          extRam[j] = 0;
        }
      }
    }
  }

  @Override
  public final void addCycle() {
    pendingCycles += clock.takeDmaBlock();
  }

  /** Adds the wait states of an access; addresses below 0x8000 pay the data wait. */
  public void addAccessCycles(int address) {
    // Unlike read, this charges dataWait for every lower-half address, whether or not it is
    // mapped.
    pendingCycles += (address < 0x8000 ? dataWait + clock.takeDmaBlock() : clock.takeDmaBlock());
  }

  @Override
  public final void addCycleIo() {
    pendingCycles += clock.takeDmaBlock();
  }

  public void idle() {}

  public final void resetMapping() {
    // Applies only when expansion exists with zero ERAM80 banks; it leaves lower-half reads on ROM
    // and sends writes to mainRam.
    if (noExpansion) return;
    if (extBankCount80 > 0) return;
    readBanked = false;
    writeBanked = true;
    readMapped = false;
    writeMapped = true;
    writeMap = readMap = mainRam;
  }

  public void setBankControl(int value) {
    if (noExpansion) return;
    // With an ERAM88 bank selected, bit 0 of value banks reads and bit 4 banks writes. Without
    // one, the ERAM80 select bits are used instead.
    if (currentBank >= 0) {
      if (extBankCount80 == 0) {
        // Inverts bits 0 and 4 and forces the rest to 1, so a value of 0x01 reads back as 0xfe.
        bankSelect = value ^ 0x11 | 0xee;
      }

      readBanked = (value & 1) == 1;
      writeBanked = (value & 0x10) == 0x10;

      readMap = (readBanked ? extBanks88[currentBank] : mainRam);
      writeMap = (writeBanked ? extBanks88[currentBank] : mainRam);

      readMapped = (bypassBanks || readBanked);
      writeMapped = (bypassBanks || writeBanked);
    } else if (extBankCount80 == 0) {
      // With no bank of either kind, the value is ignored and both directions map to mainRam.
      writeBanked = true;
      readBanked = true;
      writeMapped = true;
      readMapped = true;
      readMap = writeMap = mainRam;
    } else {
      int v = value & bankMask;

      // The readback is the complement of the masked value, so v = 0x21 reads back as 0xde.
      bankSelect = v ^ 0xff;

      readBanked = (v & 0xf) != 0;
      if (readBanked) {
        // The checks run from bit 3 down to bit 0, so the lowest set bit wins: v & 0xf = 0x6
        // selects bank 1.
        if ((v & 0x8) != 0) readBank80 = 3;
        if ((v & 0x4) != 0) readBank80 = 2;
        if ((v & 0x2) != 0) readBank80 = 1;
        if ((v & 0x1) != 0) readBank80 = 0;
        // Selecting bank 0 maps mainRam itself, because extBanks80[0] aliases it.
        readMap = extBanks80[readBank80];
      } else {
        readMap = mainRam;
      }

      writeBanked = (v & 0xf0) != 0;
      if (writeBanked) {
        if ((v & 0x80) != 0) writeBank80 = 3;
        if ((v & 0x40) != 0) writeBank80 = 2;
        if ((v & 0x20) != 0) writeBank80 = 1;
        if ((v & 0x10) != 0) writeBank80 = 0;
        writeMap = extBanks80[writeBank80];
      } else {
        writeMap = mainRam;
      }

      readMapped = (bypassBanks || readBanked);
      writeMapped = (bypassBanks || writeBanked);
    }
  }

  public void selectBank88(int value) {
    if (noExpansion) return;
    int bank;
    // value must be 0..255, since it indexes the bank tables. A mirror value selects the same
    // extBanks88 entry as its low nibble.
    if ((bank = writeBankMap[value]) >= 0) {
      currentBank = bankIndex[value];
      currentBank88 = bank;
      // Only the maps follow the new bank; readMapped and writeMapped keep the values set by the
      // last setBankControl.
      readMap = (readBanked ? extBanks88[currentBank] : mainRam);
      writeMap = (writeBanked ? extBanks88[currentBank] : mainRam);
    } else if (extBankCount80 > 0) {
      // Any value without a bank deselects ERAM88 when ERAM80 is present. Without ERAM80, such a
      // value leaves the current selection unchanged.
      currentBank = -1;
      currentBank88 = 255;
      readMap = writeMap = mainRam;
      readMapped = (bypassBanks || readBanked);
    }
  }

  public void setTimingMode(int value) {}

  // The ports below belong to later models' hardware; this model has none, so they do nothing.
  public void selectBank(int value) {}

  public void addIoWait(int port) {}

  public void setModeControl(int value) {}

  public void setAluMasks(int value) {}

  public void setGvramControl(int value) {}

  public void setGvramBank(int value) {}

  public void setBankOffset(int value) {}

  public void setExtRomEnable(int value) {}

  public int getModeRegister() {
    return 0;
  }

  public void setWaitStates(int value) {
    // Setting bit 6 of value removes the wait states; otherwise both fetch and data accesses pay
    // 64 extra cycles.
    baseWait = ((value & 0x40) == 0x40 ? 0 : 64);
    fetchWait = baseWait;
    dataWait = baseWait;
  }

  public final void setTrace(boolean trace) {
    Format.logState("Memory[TRACE]", trace);
  }

  public File saveMainRam(File file) {
    File f;
    // A directory result is returned as is and nothing is written.
    if ((f = Format.resolveFile("MainRAM", file)).isDirectory()) {
      return f;
    }
    Format.log("MainRAM", f);
    BufferedOutputStream os = null;
    try {
      os = new BufferedOutputStream(new FileOutputStream(f, false));
      for (int i = 0; i < mainRam.length; i++) {
        // Each int is written as one byte; OutputStream.write keeps only its low 8 bits.
        os.write(mainRam[i]);
      }
    } catch (IOException e) {
      Format.logError("MainRAM", e);
    } finally {
      if (os != null) {
        try {
          // The nested finally makes close run even when flush throws; either failure is only
          // logged as a warning.
          try {
            os.flush();
          } finally {
            os.close();
          }
        } catch (IOException e) {
          Format.warn("MainRAM", e);
        }
      }
    }
    return f;
  }

  public File resolveSlotFile(int slot, File file) {
    return file;
  }

  public File resolveFile(File file) {
    return file;
  }

  public final int loadRamAndCpu(File file) {
    File f;
    // Returns -1 when the resolved file is a directory or when loading fails.
    if ((f = Format.resolveFile("RAM+CPU", file)).isDirectory()) {
      return -1;
    }
    Format.log("RAM+CPU", f);
    int returnAddress = -1;
    BufferedInputStream is = null;
    try {
      is = new BufferedInputStream(new FileInputStream(f));
      // A short file is refused before any of it reaches the RAM.
      if (f.length() < 0x7f40) {
        throw new IOException(f.getPath() + " holds fewer than 0x7f40 bytes");
      }
      // Any IOException is logged and leaves returnAddress at -1.
      returnAddress = readCpuState(is);
    } catch (IOException e) {
      Format.logError("RAM+CPU", e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          Format.warn("RAM+CPU", e);
        }
      }
    }
    return returnAddress;
  }

  int readCpuState(BufferedInputStream is) throws IOException {
    // Reads 0x7f40 bytes into 0x8000..0xff3f, the same count the length check requires.
    for (int i = 0x8000; i < 0xff40; i++) {
      mainRam[i] = is.read();
    }
    // The last two bytes form a little-endian word: 0x34 at 0xff3e and 0x12 at 0xff3f give 0x1234.
    return mainRam[0xff3e] | mainRam[0xff3f] << 8;
  }

  public final File saveRamAndCpu(File file, int returnAddress) {
    File f;
    if ((f = Format.resolveFile("RAM+CPU", file)).isDirectory()) {
      return f;
    }
    Format.log("RAM+CPU", f);
    BufferedOutputStream os = null;
    try {
      os = new BufferedOutputStream(new FileOutputStream(f, false));
      writeCpuState(os, returnAddress);
    } catch (IOException e) {
      Format.logError("RAM+CPU", e);
    } finally {
      if (os != null) {
        try {
          try {
            os.flush();
          } finally {
            os.close();
          }
        } catch (IOException e) {
          Format.warn("RAM+CPU", e);
        }
      }
    }
    return f;
  }

  void writeCpuState(BufferedOutputStream os, int returnAddress) throws IOException {
    // Writes 0x8000..0xff3c, then three bytes standing for 0xff3d..0xff3f, so the file is 0x7f40
    // bytes long. The return address sits where readCpuState reads it back.
    for (int i = 0x8000; i < 0xff3d; i++) {
      os.write(mainRam[i]);
    }
    os.write(0xc9);
    os.write(returnAddress & 0xff);
    os.write(returnAddress >>> 8 & 0xff);
  }

  public final File loadExtRam80(File file) {
    // Without ERAM80 banks the file is not resolved, and the argument is returned unchanged.
    if (extBanks80 == null) {
      return file;
    }
    File f;
    if ((f = Format.resolveFile("Ext.RAM", file)).isDirectory()) {
      return f;
    }
    Format.log("Ext.RAM", f);
    BufferedInputStream is = null;
    try {
      is = new BufferedInputStream(new FileInputStream(f));
      boolean[] banksSaved = new boolean[4];
      // The header is 32 bytes: bits 0–3 of the first byte flag saved banks, and the next 31 bytes
      // are skipped.
      int mask = is.read();
      for (int i = 0; i < 4; i++) {
        banksSaved[i] = (mask & 1) == 1;
        mask >>>= 1;
      }
      for (int i = 8; i < 256; i += 8) {
        is.read();
      }
      for (int i = 0; i < 4; i++) {
        if (banksSaved[i]) {
          // Bank 0 loads straight into the lower half of main RAM. Flagged banks with no storage
          // are read past, so later banks stay aligned.
          if (extBanks80 != null && i < extBanks80.length && extBanks80[i] != null) {
            int[] extRam = extBanks80[i];
            for (int j = 0; j < 0x8000; j++) {
              extRam[j] = is.read();
            }
          } else {
            Format.log("Ext.RAM", "Skip Blank Bank (0x" + Format.toHex(i, 1) + ")");
            for (int j = 0; j < 0x8000; j++) is.read();
          }
        }
      }
    } catch (IOException e) {
      Format.logError("Ext.RAM", e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          Format.warn("Ext.RAM", e);
        }
      }
    }
    return f;
  }

  public final File saveExtRam80(File file) {
    if (extBanks80 == null) {
      return file;
    }
    File f;
    if ((f = Format.resolveFile("Ext.RAM", file)).isDirectory()) {
      return f;
    }
    Format.log("Ext.RAM", f);
    if (extBanks80 == null) {
      return f;
    }
    BufferedOutputStream os = null;
    try {
      os = new BufferedOutputStream(new FileOutputStream(f, false));
      int mask = 0;
      // Flags every existing bank, so with two banks the mask is 0x03.
      for (int i = 0; i < 4; i++) {
        if (i >= extBanks80.length || extBanks80[i] == null) {
        } else {
          mask |= (1 << i);
        }
      }
      os.write(mask);
      // Pads the header to the 32-byte length that loadExtRam88 also uses.
      for (int i = 8; i < 256; i += 8) {
        os.write(0);
      }
      for (int i = 0; i < 4; i++) {
        if (i >= extBanks80.length || extBanks80[i] == null) {
        } else {
          int[] extRam = extBanks80[i];
          for (int j = 0; j < 0x8000; j++) {
            os.write(extRam[j]);
          }
        }
      }
    } catch (IOException e) {
      Format.logError("Ext.RAM", e);
    } finally {
      if (os != null) {
        try {
          try {
            os.flush();
          } finally {
            os.close();
          }
        } catch (IOException e) {
          Format.warn("Ext.RAM", e);
        }
      }
    }
    return f;
  }

  public final File loadExtRam88(File file) {
    if (extBanks88 == null) {
      return file;
    }
    File f;
    if ((f = Format.resolveFile("Ext.RAM", file)).isDirectory()) {
      return f;
    }
    Format.log("Ext.RAM", f);
    BufferedInputStream is = null;
    try {
      is = new BufferedInputStream(new FileInputStream(f));
      boolean[] banksSaved = new boolean[256];
      // Reads a 256-bit map, least significant bit first: bit j of header byte n flags port value
      // n*8+j.
      for (int i = 0; i < 256; i += 8) {
        int b = is.read();
        for (int j = 0; j < 8; j++) {
          banksSaved[i + j] = (b & 1) == 1;
          b >>>= 1;
        }
      }
      for (int i = 0; i < 256; i++) {
        if (banksSaved[i]) {
          // Mirror and absent values have no storage of their own; their data is read and
          // discarded to keep later banks aligned.
          if (readBankMap[i] != i) {
            if (readBankMap[i] == -1) {
              Format.log("Ext.RAM", "Skip Blank Bank (0x" + Format.toHex(i, 1) + ")");
            } else Format.log("Ext.RAM", "Skip Mirror Bank (0x" + Format.toHex(i, 1) + ")");
            for (int j = 0; j < 0x8000; j++) is.read();
          } else {
            int idx = bankIndex[i];
            int[] extRam = extBanks88[idx];
            for (int j = 0; j < 0x8000; j++) {
              extRam[j] = is.read();
            }
          }
        }
      }
    } catch (IOException e) {
      Format.logError("Ext.RAM", e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          Format.warn("Ext.RAM", e);
        }
      }
    }
    return f;
  }

  public final File saveExtRam88(File file) {
    if (extBanks88 == null) {
      return file;
    }
    File f;
    if ((f = Format.resolveFile("Ext.RAM", file)).isDirectory()) {
      return f;
    }
    Format.log("Ext.RAM", f);
    BufferedOutputStream os = null;
    try {
      os = new BufferedOutputStream(new FileOutputStream(f, false));
      for (int i = 0; i < 256; i += 8) {
        int b = 0;
        // Shifting left from j = 7 down puts value i+0 in bit 0, matching the loader. Own banks at
        // 0 and 2 in the first group give 0x05.
        for (int j = 7; j >= 0; j--) {
          int bank = i + j;
          b <<= 1;
          if (readBankMap[bank] == bank) b |= 1;
        }
        os.write(b);
      }
      for (int i = 0; i < 256; i++) {
        // Mirrors are skipped, so each storage bank is written once, in the ascending value order
        // the loader reads.
        if (readBankMap[i] == i) {
          int idx = bankIndex[i];
          int[] extRam = extBanks88[idx];
          for (int j = 0; j < 0x8000; j++) {
            os.write(extRam[j]);
          }
        }
      }
    } catch (IOException e) {
      Format.logError("Ext.RAM", e);
    } finally {
      if (os != null) {
        try {
          try {
            os.flush();
          } finally {
            os.close();
          }
        } catch (IOException e) {
          Format.warn("Ext.RAM", e);
        }
      }
    }
    return f;
  }

  /**
   * Returns the byte an access would see without adding cycles; address must be 0..0xffff.
   */
  protected int peek(int address) {
    if (address < 0x8000) {
      return readMapped ? readMap[address] : rom[address];
    } else return mainRam[address];
  }

  @Override
  protected int fetch(int address) {
    // Every opcode fetch pays fetchWait plus a DMA block, whichever memory serves it.
    pendingCycles += fetchWait + clock.takeDmaBlock();
    if (address < 0x8000) {
      return readMapped ? readMap[address] : rom[address];
    } else return mainRam[address];
  }

  @Override
  protected int read(int address) {
    if (address < 0x8000) {
      if (readMapped) {
        pendingCycles += clock.takeDmaBlock();
        return readMap[address];
      } else {
        // Only unmapped lower-half reads, served from ROM, pay dataWait.
        pendingCycles += dataWait + clock.takeDmaBlock();
        return rom[address];
      }
    } else {
      pendingCycles += clock.takeDmaBlock();
      return mainRam[address];
    }
  }

  @Override
  protected void write(int address, int value) {
    // Cycles are charged before the checks, so dropped writes still cost time.
    pendingCycles += clock.takeDmaBlock();
    if (address < 0x8000) {
      if (writeMapped) writeMap[address] = value;
      else if (noExpansion) return;
      else if (extBankCount80 > 0) return;
      else writeMap[address] = value;
    } else {
      // The 16K configuration discards writes to 0x8000–0xBFFF.
      if (is16K && address < 0xC000) return;
      else mainRam[address] = value;
    }
  }

  @Override
  protected final void interruptAcknowledgeCycle() {
    pendingCycles += clock.takeDmaBlock();
  }

  @Override
  protected final void internalDelayShort() {
    pendingCycles += clock.takeDmaBlock();
  }

  @Override
  protected final void internalDelayLong() {
    pendingCycles += clock.takeDmaBlocks();
  }

  /**
   * Returns the cycles gathered since the last call and resets the count, so each cycle is
   * reported once.
   */
  public final int takeCycles() {
    int cycles = pendingCycles;
    pendingCycles = 0;
    return cycles;
  }

  public int resolveTarget(String key) {
    if (key.startsWith("EX80:")) {
      int bank;
      // EX80 with a parsed index of 2 gives 50. Out-of-range indexes give -1, as do keys with an
      // unknown prefix.
      if ((bank = Format.parseIndex(key)) >= 0 && bank <= 3) return 48 + bank;
      else return -1;
    } else if (key.startsWith("EX88:")) {
      int bank;
      if ((bank = Format.parseIndex(key)) >= 0 && bank <= 255) return 256 + bank;
      else return -1;
    } else if (key.startsWith("MAIN=")) return 3;
    else if (key.startsWith("DISK=")) return 2;
    else if (key.startsWith("R_80=")) return 4;
    else if (key.startsWith("USR0=")) return 5;
    else return -1;
  }

  public int getMapType(int dev, int address, boolean writeTarget) {
    // Returns area codes that resolveTarget, dumpRegion and describeArea share; the upper half is
    // always 3.
    if (dev == 1) return 2;

    if (address < 0x8000) {
      // For a mapped lower-half access, a selected ERAM88 bank reports 256 + its index, an ERAM80
      // bank reports 48 + its number, and mainRam reports 3.
      if (writeTarget && writeMapped) {
        if (writeBanked) {
          if (currentBank >= 0) return 256 + currentBank;
          else if (extBankCount80 > 0) return 48 + writeBank80;
          else return 3;
        } else return 3;
      } else if (!writeTarget && readMapped) {
        if (readBanked) {
          if (currentBank >= 0) return 256 + currentBank;
          else if (extBankCount80 > 0) return 48 + readBank80;
          else return 3;
        } else return 3;
      } else if (writeTarget && !noExpansion && extBankCount80 == 0) {
        return 3;
      } else return address < 0x6000 ? 4 : 5;
    } else {
      return 3;
    }
  }

  public int getMapType(int dev, int address, int bank) {
    // Ignores bank and reports the read view.
    return getMapType(dev, address, false);
  }

  public int[] dumpRegion(String label, int dev, int lower, int upper) {
    int[] dump;
    switch (dev) {
      case 2:
        {
          if (diskRam == null) return null;
          // The allowed range differs per area: disk and banks use 0..0x7fff, main RAM 0..0xffff
          // and R_80 0..0x5fff. A null from allocateRange aborts the dump.
          if ((dump = CpuNames.allocateRange(0, 0x7fff, lower, upper)) == null) return null;
          System.arraycopy(diskRam, lower, dump, 0, dump.length);
          CpuNames.logDump(label, describeArea(dev));
          return dump;
        }
      case 3:
        {
          if ((dump = CpuNames.allocateRange(0, 0xffff, lower, upper)) == null) return null;
          System.arraycopy(mainRam, lower, dump, 0, dump.length);
          CpuNames.logDump(label, describeArea(dev));
          return dump;
        }
      case 4:
        {
          if ((dump = CpuNames.allocateRange(0, 0x5fff, lower, upper)) == null) return null;
          System.arraycopy(rom, lower, dump, 0, dump.length);
          CpuNames.logDump(label, describeArea(dev));
          return dump;
        }
      case 5:
        {
          // USR0 addresses are absolute (0x6000–0x7fff), matching where that image sits in rom, so
          // lower indexes rom directly.
          if ((dump = CpuNames.allocateRange(0x6000, 0x7fff, lower, upper)) == null) return null;
          System.arraycopy(rom, lower, dump, 0, dump.length);
          CpuNames.logDump(label, describeArea(dev));
          return dump;
        }

      default:
        if (dev >= 48 && dev < 52) {
          int bank = dev - 48;
          // A bank number past the existing banks, or a missing bank array, gives null.
          if (extBanks80 != null && bank < extBanks80.length) {
            if ((dump = CpuNames.allocateRange(0, 0x7fff, lower, upper)) == null) return null;
            System.arraycopy(extBanks80[bank], lower, dump, 0, dump.length);
            CpuNames.logDump(label, describeArea(dev));
            return dump;
          } else return null;
        } else if (dev >= 256 && dev < 512) {
          int bank = dev - 256;
          if (extBanks88 != null && bank < extBanks88.length) {
            if ((dump = CpuNames.allocateRange(0, 0x7fff, lower, upper)) == null) return null;
            System.arraycopy(extBanks88[bank], lower, dump, 0, dump.length);
            CpuNames.logDump(label, describeArea(dev));
            return dump;
          } else return null;
        } else return null;
    }
  }

  public String describeArea(int dev) {
    switch (dev) {
      case 2:
        return "Disk Memory";
      case 3:
        return "64K MAIN RAM";
      case 4:
        return "R_80:N-BASIC";
      case 5:
        return "USR0:UserROM";

      default:
        if (dev >= 48 && dev < 52) {
          return "ExRAM80:0x" + Format.toHex(dev - 48, 1);
        } else if (dev >= 256 && dev < 512) {
          return "ExRAM88:0x" + Format.toHex(dev - 256, 1);
        } else return null;
    }
  }

  public int[][] getSegments() {
    int banks88 = extBanks88 == null ? 0 : extBanks88.length, banks80 = extBankCount80, disk = (diskRam == null ? 0 : 1);
    // Rows follow the order of getMapNames. The third value is 1 for fixed areas, the bank count
    // for expansion RAM, and 0 or 1 for disk RAM.
    return new int[][] {{0, 0x10000, 1}, {1, 0x10000, 1}, {2, 0x8000, disk, 1}, {3, 0x10000, 1}, {48, 0x8000, banks80}, {256, 0x8000, banks88}, {4, 0x6000, 1}, {5, 0x2000, 1}};
  }

  public String[] getMapNames() {
    String expansion = (noExpansion ? "" : extBankCount80 == 0 ? " (PC-8011)" : " (PC-8012-02 bank:0)");
    return new String[] {"Main : Current Map (Read)", "Main : Current Map (Write)", "Disk : Current Map", "MAIN : 64K RAM" + expansion, "MAIN : Ext.RAM (PC-8012-02)", "MAIN : Ext.RAM (PC-8801-02N TYPE)", "MAIN : [R_80] N-BASIC ROM", "MAIN : [USR0] User ROM",};
  }

  public int copyArea(int[] buffer, int dev) {
    switch (dev) {
      case 0:
      case 1:
        // Devices 0 and 1 give the CPU's current read or write view, so buffer must hold 0x10000
        // entries.
        return copyLowerHalf(buffer, dev == 1);
      case 2:
        if (diskRam != null) {
          System.arraycopy(diskRam, 0, buffer, 0, buffer.length);
          return 0;
        }
        // Without disk RAM, device 2 falls through to the range checks, matches none and gets the
        // 0xa5 fill.
        break;
      case 3:
        System.arraycopy(mainRam, 0, buffer, 0, buffer.length);
        return 0;
      case 4:
        System.arraycopy(rom, 0, buffer, 0, buffer.length);
        return 0;
      case 5:
        System.arraycopy(rom, 0x6000, buffer, 0, buffer.length);
        // The return value is the base address of the copied data; only USR0 starts above zero.
        return 0x6000;
      default:
    }
    if (dev >= 48 && dev < 52) {
      System.arraycopy(extBanks80[dev - 48], 0, buffer, 0, buffer.length);
      return 0;
    } else if (dev >= 256 && dev < 512) {
      System.arraycopy(extBanks88[dev - 256], 0, buffer, 0, buffer.length);
      return 0;
    } else {
      Arrays.fill(buffer, 0xa5);
      return 0;
    }
  }

  protected int copyLowerHalf(int[] buffer, boolean write) {
    // The lower half comes from the current map or, when unmapped, from ROM; the upper half always
    // comes from mainRam.
    System.arraycopy(write ? (writeMapped ? writeMap : rom) : (readMapped ? readMap : rom), 0, buffer, 0, 0x8000);
    System.arraycopy(mainRam, 0x8000, buffer, 0x8000, 0x8000);
    return 0;
  }

  public boolean storeArea(int dev, int[] buffer, int index, int length) {
    switch (dev) {
      case 0:
      case 1:
        // Every branch of storeArea returns false.
        return storeRange(buffer, index, length, dev == 1);
      case 2:
        if (diskRam != null) {
          System.arraycopy(buffer, index, diskRam, index, length);
          return false;
        } else return false;
      case 3:
        System.arraycopy(buffer, index, mainRam, index, length);
        return false;
      case 4:
        System.arraycopy(buffer, index, rom, index, length);
        return false;
      case 5:
        // Buffer index 0 lands at rom[0x6000], mirroring the 0x6000 base that copyArea reports for
        // USR0.
        System.arraycopy(buffer, index, rom, index + 0x6000, length);
        return false;
      default:
        if (dev >= 48 && dev < 52) {
          System.arraycopy(buffer, index, extBanks80[dev - 48], index, length);
          return false;
        } else if (dev >= 256 && dev < 512) {
          System.arraycopy(buffer, index, extBanks88[dev - 256], index, length);
          return false;
        } else return false;
    }
  }

  protected boolean storeRange(int[] buffer, int index, int length, boolean write) {
    if (index < 0x8000) {
      // Only the part below 0x8000 goes to the lower view. index 0x7ff0 with length 0x20 copies
      // 0x10 entries there and the remaining 0x10 to mainRam from 0x8000.
      int count = copyClamped(buffer, index, 0x8000, (write ? (writeMapped ? writeMap : rom) : (readMapped ? readMap : rom)), index, length);
      if ((length -= count) == 0) return false;
      index += count;
    }
    System.arraycopy(buffer, index, mainRam, index, length);
    return false;
  }

  /**
   * Copies at most the target's remaining capacity. A range crossing the device bound is clamped
   * instead of being treated as overflow.
   */
  protected static final int copyClamped(int[] buffer, int offset, int capacity, int[] target, int index, int length) {
    // With offset 0x7ff0, capacity 0x8000 and length 0x20, remaining is 0x10 and only 0x10 entries
    // are copied; an offset at or past capacity copies nothing.
    int remaining = capacity - offset;
    if (remaining <= 0) return 0;
    int count = (offset + length > capacity ? remaining : length);
    System.arraycopy(buffer, offset, target, index, count);
    return count;
  }

  public final int transferFile(String file, int[] incoming, int index, File sideFile, int fileFormat) {
    switch (fileFormat) {
      // Formats 7 and 8 go to the shared Z80Assembler; any other format returns 0 without reading.
      case 7:
      case 8:
        if (fileHandler == null) {
          fileHandler = new Z80Assembler();
        }
        return fileHandler.loadFile(file, incoming, index, sideFile);
      default:
        return 0;
    }
  }

  public final String formatDump(int[] data, int offset, int address, int length, int fileFormat) {
    switch (fileFormat) {
      case 7:
        // Only format 7 produces text; any other format gives null.
        return Z80.disassemble(data, offset, address, length);
      default:
        return null;
    }
  }

  public final int transferData(int[] data, String file, int fileFormat) {
    switch (fileFormat) {
      case 7:
      case 8:
        if (fileHandler == null) {
          fileHandler = new Z80Assembler();
        }
        // Formats 7 and 8 save through the same lazily created handler; any other format returns
        // 0.
        return fileHandler.saveFile(data, file, 0);
      default:
        return 0;
    }
  }

}
