/*
 * Models a CPU address space of switchable ROM banks, main RAM, a 1 KB window at 8000h-83FFh, a
 * C000h area that shows one graphics plane, a three-plane ALU or a dictionary ROM bank, and a text
 * VRAM overlay at F000h-FFFFh. The port handlers only change routing fields and wait values. peek,
 * fetch, read and write check those fields on each access and add wait cycles to pendingCycles.
 * When a setup ROM is loaded, reset maps it over 0000h-7FFFh and bank changes go to saved fields
 * until idle() restores them. The remaining methods give a debugger named areas, dumps and
 * full-map copies built on the same routing rules.
 */
package hal8999.j80.memory;

import hal8999.z80.core.CpuNames;
import emu.j80.MachineConfig;
import hal8999.j80.raster.CrtAnalogFilter;
import font.truetype.Format;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Memory map with high-speed text VRAM, GVRAM ALU, setup ROM and dictionary ROM.
 */
public final class BankedMemory3 extends BankedMemory {

  /** Power-on fill pattern, one entry per 256 bytes of main RAM, then text VRAM. */
  private static final int[ ] fillPattern
     = { 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0x00,
         0x00, 0x00, 0x00, 0x00, 0xFF, 0x00, 0xFF, 0x00,
         0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0x00,
         0x00, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00,
         0x00, 0xFF, 0x00, 0xFF, 0x00, 0x00, 0x00, 0x00,
         0x00, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00,
         0x00, 0xFF, 0x00, 0xFF, 0x00, 0x00, 0x00, 0x00,
         0x00, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00,
         0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0xFF,
         0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0xFF, 0x00, 0xFF,
         0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0xFF,
         0xFF, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF,
         0xFF, 0x00, 0xFF, 0x00, 0xFF, 0xFF, 0xFF, 0xFF,
         0xFF, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF,
         0xFF, 0x00, 0xFF, 0x00, 0xFF, 0xFF, 0xFF, 0xFF,
         0xFF, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF,
         0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0xFF,
         0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0xFF, 0x00, 0xFF,
         0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0xFF,
         0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0xFF, 0x00, 0xFF,
         0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0xFF,
         0xFF, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF,
         0xFF, 0x00, 0xFF, 0x00, 0xFF, 0xFF, 0xFF, 0xFF,
         0xFF, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF,
         0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0x00,
         0x00, 0x00, 0x00, 0x00, 0xFF, 0x00, 0xFF, 0x00,
         0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0x00,
         0x00, 0x00, 0x00, 0x00, 0xFF, 0x00, 0xFF, 0x00,
         0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0x00,
         0x00, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00,
         0x00, 0xFF, 0x00, 0xFF, 0x00, 0x00, 0x00, 0x00,
         0x00, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00,
         0x00, 0xFF, 0x00, 0xFF, 0x00, 0x00, 0x00, 0x00,
         0x00, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, };

  /** Timing source that governs memory access delays. */
  private CrtAnalogFilter timer;
  /** Current rom bank. */
  private int romBankIndex;

  /** ROM banks selectable through the mode register. */
  private static final int[ ] bankIds = { 2, 10, 11, 12 };

  /** Main mode register. */
  private int modeRegister;
  /** Whether the ALU operates in the extended mode. */
  private boolean extendedMode;
  /**
   * Set from bit 7 of the GVRAM control port. It only matters while extendedMode is on; with it
   * off, extended-mode accesses to C000h+ fall through to main or text RAM.
   */
  private boolean aluEnabled;
  /**
   * Bits 4-5 of the GVRAM control port (0x00, 0x10, 0x20 or 0x30). They choose which ALU write in
   * write() runs.
   */
  private int aluOperation;
  /**
   * This field and the three below come from setAluMasks. For each plane byte (bits 0-7, 8-15,
   * 16-23) exactly one of the four masks is 0xFF, so together they cover 0xFFFFFF once and pick
   * one logic operation per plane.
   */
  private int aluKeepMask;
  private int mask1;
  private int mask2;
  private int aluSetMask;
  /**
   * XORed into a cell on ALU reads so that each plane byte is inverted or not, according to the
   * compare color written to the GVRAM control port.
   */
  private int aluColorMask;
  /**
   * The whole 24-bit cell captured by the last ALU read or fetch. Write operations 0x10, 0x20 and
   * 0x30 copy from it, so a read must come before those writes to move data.
   */
  private int gvramLatch;

  /** Whether the text ram mode is active. */
  private boolean textRamEnabled;
  /** Whether the text plane is visible. */
  private boolean textPlaneVisible;

  /** Text VRAM. */
  private int[ ] textVram;
  /** Memory currently mapped at 0xF000-0xFFFF. */
  private int[ ] textView;

  // *************************************************************************

  private int mode  = -1;

  /** Whether the setup rom is mapped in place of the regular banks. */
  private boolean bankSwapped;
  /** Memory access delay. */
  private int ramWriteWait;
  /** Memory access delay. */
  private int memoryReadWait;
  /** Memory access delay. */
  private int memoryFetchWait;
  /** Memory access delay. */
  private int textWriteWait;
  /** Memory access delay. */
  private int gvramReadWait;
  /** Memory access delay. */
  private int gvramFetchWait;
  /** Memory access delay. */
  private int gvramWriteWait;
  /** Extra wait for ports 44h-47h. */
  private int ioWaitOffset;

  /** Setup rom low part. */
  private int[ ] setupRomLow;
  /** Setup rom high part. */
  private int[ ] setupRomHigh;

  /** Bank replaced by the setup rom. */
  private int[ ] savedBankI;
  /** Bank replaced by the setup rom. */
  private int[ ] savedBankM;
  /** Alt GVRAM */
  private int[ ] gvramBackup;
  /** Ref to actual GVRAM bank. */
  private int[ ] gvramPlane;

  /** Bank offset for the dictionary ROM. */
  private int extRomBankOffset;
  /** Whether the dictionary ROM is mapped. */
  private boolean extRomEnabled;
  /** Dictionary ROM bank. */
  private int[ ] dicRom;

  // *************************************************************************

  /**
   * Init.
   */
  public BankedMemory3(
    MachineConfig maincfg,
    int[ ][ ] ram,
    int[ ] ext,
    CrtAnalogFilter timer
    ) {
    // Thirteen 8 KB banks are handed to the base class. The rom2 indices used below (2 and 10-12
    // from bankIds, romMode values 1-9) all fall below 13.
    super(
      maincfg,
      new int[ 1 + 12 ][ 0x2000 ],
      ram[ 0 ],
      ext,
      timer
      );

    // Indexed directly by CPU address, so the array must reach at least index 0xFFFF. Only
    // F000h-FFFFh of it is filled, dumped or mapped.
    this.textVram = ram[ 1 ];
    this.timer = timer;

    // load the N88V2 rom banks

    for ( int k = 1; k < 4; k++ ) {
      // k starts at 1, so bankIds[0] (bank 2) is not loaded here. romFiles entries 19, 20 and 21
      // go into banks 10, 11 and 12.
      int bankId = bankIds[ k ];
      CpuNames.loadRom(
        "BIOS[R4E" + k + "]",
        rom2[ bankId ],
        maincfg.romFiles[ k+18 ],
        maincfg.romOptions[ k+18 ] );
    }

    // setup mode rom

    if ( ( maincfg.romFiles.length > 22 ) && ( maincfg.romFiles[ 22 ] != null ) ) {
      // The setup ROM is split to match the two read windows: 24 KB for 0000h-5FFFh (served from
      // rom) and 8 KB for 6000h-7FFFh (served from romWindow).
      setupRomLow = new int[ 0x6000 ];
      setupRomHigh = new int[ 0x2000 ];
      CpuNames.loadRom(
        "BIOS[R_8M]",
        setupRomLow,
        setupRomHigh,
        maincfg.romFiles[ 22 ],
        maincfg.romOptions[ 22 ] );

      // The dictionary ROM is only looked for when a setup ROM is present. Its 512 KB is 32 banks
      // of 16 KB, which matches the 5-bit bank field in setBankOffset (offsets 0 to 0x7C000).
      if ( maincfg.romFiles[ 23 ] != null ) {
        dicRom = new int[ 0x80000 ];
        CpuNames.loadRom(
          "辞書ROM[DICJ]",
          dicRom,
          maincfg.romFiles[ 23 ],
          maincfg.romOptions[ 23 ] );
      }

      // Alt GVRAM bank
      gvramPlane = gvram;
    }

    // Must run before reset. It sets baseWait and textRamEnabled, which reset reads when it picks
    // textView and which updateWaits uses.
    setRamBankMode( maincfg.mode );

    // mode starts at -1, so unless clockSwitch is -1 this first reset always calls setTimingMode
    // and computes every wait value.
    reset( maincfg.clockSwitch, true );

    // Address boundaries that match the splits used by the access methods: the ROM low part,
    // 8000h, the end of the window, the start of C000h graphics, the start of text VRAM and the
    // end of memory.
    this.bankSizes
      = new int[ ]{
          0x6000,
          0x8000,
          0x8400,
          0xC000,
          0xF000,
          0x10000,
        };
  }

  /**
   * Used by RESET.
   */
  public final void reset(
    int mode,
    boolean resetRam
    ) {
    // Waits are only recomputed when the timing mode changes. A reset in the same mode keeps the
    // current values.
    if ( mode != this.mode ) setTimingMode( mode );

    if ( resetRam ) {
      // Without a setup ROM, RAM gets a striped fill. Trace: 0000h-003Fh = 0xFF, 0040h-007Eh =
      // 0x00, and 007Fh is flipped to 0xFF by the line after the 0x80 loop. Each 256-byte block
      // starts with the inverse of the previous one, and the second 32 KB starts inverted relative
      // to the first.
      if ( setupRomLow == null ) {

        // mainram fill
        int col = 0xFF;
        int adr = 0;
        for ( ; adr < 0x10000; ) {
          for ( int j = adr + 0x8000; adr < j; ) {
            for ( int k = adr + 0x100; adr < k; ) {
              for ( int l = adr + 0x80; adr < l; ) {
                // Writes 0x40 bytes of col. The flip after it gives each 0x80 run two halves of
                // opposite value, and col ends where it started.
                for ( int m = adr + 0x40; adr < m; ) mainRam[ adr++ ] = col;

                col ^= 0xFF;
              }

              // Inverts only the last byte of each 0x80 run, after that run is filled.
              mainRam[ adr-1 ] ^= 0xFF;
            }

            col ^= 0xFF;
          }

          // j's loop made 128 flips (an even number), so this extra flip is what makes the upper
          // 32 KB start inverted.
          col ^= 0xFF;
        }

        // ofscreen text ram fill
        col = 0xAA;
        // The text area alternates 0xAA and 0x55 byte by byte. The line after the loop then forces
        // FFFFh to 0xFF.
        for ( int adr1 = 0xF000; adr1 < 0x10000; ) {

            textVram[ adr1++ ] = col;
            col ^= 0xFF;
        }

        textVram[ 0xFFFF ] = 0xFF;
      }
      else {
        // mainram fill
        int[ ] pat = BankedMemory3.fillPattern;
        int adr = 0;
        while ( adr < 0x10000 ) {
          // The first fillPattern entries give one starting value per 256-byte page of main RAM.
          // Inside a page, 16-byte runs alternate, and each 0x40 group starts inverted from the
          // group before. With start value c: 00h-0Fh = c, 10h-1Fh = ~c, 40h-4Fh = ~c.
          int col = pat[ adr >>> 8 ];

          for ( int j = adr + 0x0100; adr < j; ) {
            for ( int k = adr + 0x0040; adr < k; ) {
              for ( int l = adr + 0x0010; adr < l; ) mainRam[ adr++ ] = col;

              col ^= 0xFF;
            }

            col ^= 0xFF;
          }
        }

        // ofscreen text ram fill
        adr = 0xF000;
        while ( adr < 0x10000 ) {
          // For F000h-FFFFh, (adr >>> 8) is 0xF0-0xFF, and adding 0x10 gives 0x100-0x10F. These
          // are the last 16 of fillPattern's 272 entries, read past the 256 used for main RAM.
          int col = pat[ ( adr >>> 8 ) + 0x10 ];

          for ( int j = adr + 0x0100; adr < j; ) {
            for ( int k = adr + 0x0040; adr < k; ) {
              for ( int l = adr + 0x0010; adr < l; ) textVram[ adr++ ] = col;

              col ^= 0xFF;
            }

            col ^= 0xFF;
          }
        }
      }

      // GVRAM and the extension banks are only cleared when resetRam is set. Otherwise only the
      // registers below are reset.
      initGvramPattern();

      clearExtBanks88();
    }

    // romMode must be set before selectRamBank, which picks romWindow from it. Mode 1 matches the
    // bankPort value 0xFF set just below.
    this.romMode     = 1;

    // Equals bankIds[ 0 ], the bank setModeControl selects when bits 0-1 are zero, which matches
    // modeRegister being cleared below.
    this.romBankIndex = bankIds[ 0 ];

    // usr 0 has bit 2 clear, so ramBank becomes 1. It has bit 1 clear, so bypassBanks is false and
    // the 8000h window is enabled. If the setup ROM is still mapped, only savedBankI and
    // savedBankM change.
    selectRamBank( 0 );
    this.currentBank = this.bankIndex[ 0 ];
    setBankControl( 0 );

    selectBank88( 0 );

    // Plane state is set to plane 0 values, but gvramEnabled false means C000h+ accesses go to
    // main RAM until setPlane runs.
    this.bankPort    = 0xFF;
    this.planeMask   = 0xF8;
    this.planeShift  = 0;
    this.planeKeepMask = 0xFFFFFF00;
    this.gvramEnabled= false;
    this.aluEnabled  = false;

    // set mode register

    this.modeRegister = 0x00;
    // Worked from the cleared register: bit 4 is clear, so the text plane is visible; bit 6 is
    // clear, so the ALU mode is off.
    this.textPlaneVisible = ( this.modeRegister & 0x10 ) == 0;
    this.extendedMode = ( this.modeRegister & 0x40 ) == 0x40;

    // In timing mode 0 updateWaits already makes text waits equal plain RAM waits, so
    // updateTextWaits is only needed for the other modes.
    if ( this.textRamEnabled ) {

      this.textView = this.textPlaneVisible ? this.textVram : mainRam;
      if ( mode > 0 ) updateTextWaits( this.textPlaneVisible );
    }
    else this.textView = mainRam;

    // The bankSwapped guard stops a second reset from saving the setup ROM itself as the banks to
    // restore. idle() undoes this swap.
    if ( this.setupRomLow != null && !this.bankSwapped ) {
      // start with the setup rom mapped in
      this.bankSwapped = true;
      this.savedBankI = this.rom;
      this.rom = this.setupRomLow;
      this.savedBankM = this.romWindow;
      this.romWindow = this.setupRomHigh;
    }

    this.extRomBankOffset = 0x00000;
    this.extRomEnabled = false;

    // Drops wait cycles left over from before the reset.
    this.pendingCycles = 0;
  }

  /**
   * Fills GVRAM with the default power-on pattern.
   */
  private void initGvramPattern() {
    // Fills all 0x4000 cells. Each cell packs three plane bytes at shifts 0, 8 and 16. Cells
    // alternate 0x000000 and 0xFFFFFF. Each 0x800 block starts with the inverse of the one before,
    // and the second half starts inverted again. Example: cell 0 = 0x000000, cell 1 = 0xFFFFFF,
    // cell 0x800 = 0xFFFFFF.
    int adr = 0;
    int col = 0x000000;
    for (; adr < 0x4000; ) {
      // plane only counts four 0x800 blocks per half. Every block writes all three plane bytes of
      // its cells.
      for ( int plane = 0; plane < 4; plane++ ) {
        for (
          int j = adr + 0x800;
          adr < j;
          ) {
          gvram[ adr++ ] = col;

          // Toggles per cell. Because 0x800 is even, col is back at the block's start value when
          // the inner loop ends.
          col ^= 0xFFFFFF;
        }

        col ^= 0xFFFFFF;
      }

      col ^= 0xFFFFFF;
    }
  }

  // *************************************************************************
  // *    BUS CYCLE                                                          *
  // *************************************************************************

  public final void addAccessCycles( final int port ) {
    // Ports 44h-47h (port & 0xFC == 0x44) cost ioWaitOffset more than any other port, and every
    // port also takes the timer's DMA block. Example: port 0x46 in timing mode 1 adds 0x20 plus
    // the DMA block.
    this.pendingCycles
      += (
        (port & 0xFC) == 0x44 ?
          this.ioWaitOffset
          + this.timer.takeDmaBlock()
          :
          this.timer.takeDmaBlock()
        );
  }

  @Override
  public final void addIoWait( final int port ) {
    // Same cost rule as addAccessCycles: the extra ioWaitOffset applies only to ports 44h-47h.
    this.pendingCycles
      += (
        (port & 0xFC) == 0x44 ?
          this.ioWaitOffset
          + this.timer.takeDmaBlock()
          :
          this.timer.takeDmaBlock()
        );
  }

  @Override
  public final void idle() {
    // Ends the setup ROM mapping made by reset. The banks saved by selectRamBank while it was
    // mapped become active. Afterwards selectRamBank writes rom and romWindow directly, and
    // setGvramBank returns at once.
    this.bankSwapped = false;
    this.rom = this.savedBankI;
    this.romWindow = this.savedBankM;
  }

  // *************************************************************************
  // *    BANK SWITCHING                                                     *
  // *************************************************************************

  public final void selectRamBank( final int usr ) {
    // While the setup ROM is mapped, the same bank choices are worked out into savedBankI and
    // savedBankM, so that idle() brings back the banks the program selected in the meantime.
    if ( this.bankSwapped ) {
      this.savedBankI = this.ram[
        this.ramBank = 0x01 - ( ( usr >>> 2 ) & 0x01 ) ];
      this.savedBankM = this.rom2[
        this.romMode == 1 ?
          this.ramBank :
          this.romMode == 2 ?
            this.ramBank == 0 ?
              0 :
              this.romBankIndex
            :
            this.romMode ];
    }
    else {
      // usr bit 2 set selects bank 0 and clear selects bank 1. Example: usr 0x04 gives ramBank 0,
      // usr 0x00 gives ramBank 1.
      this.ramBank = 0x01 - ( ( usr >>> 2 ) & 0x01 );
      this.rom = this.ram[ this.ramBank ];

      // romMode 1 follows ramBank. Mode 2 shows bank 0 for ramBank 0 and otherwise the bank chosen
      // by the mode register. Modes 3-9 index rom2 directly by mode number.
      if ( this.romMode == 1 ) this.romWindow = this.rom2[ this.ramBank ];
      else if ( this.romMode == 2 ) this.romWindow = this.rom2[
        this.ramBank == 0 ?
          0 :
          this.romBankIndex ];
      else this.romWindow = this.rom2[ this.romMode ];
    }

    // usr bit 1 set bypasses the ROM banks for reads. It also turns the 8000h window off on the
    // next line.
    this.bypassBanks = ( usr & 0x02 ) == 0x02;
    // The 8000h-83FFh window into main RAM exists only for ramBank 1 without bypass.
    this.windowEnabled = this.ramBank == 0x01 && !this.bypassBanks;

    // When true, peek, read and fetch serve 0000h-7FFFh from readMap instead of rom and romWindow.
    // Besides the bypass, bankSelect bit 0 clear also forces this.
    this.readMapped = this.bypassBanks || (this.bankSelect & 0x01) == 0x00;
  }

  /**
   * Sets the mode register.
   * bit 0/1 select the ROM bank
   * bit 4   hides the text plane
   * bit 6   selects the extended ALU mode
   */
  @Override
  public final void setModeControl( final int data ) {
    // Bit 7 is dropped, so getModeRegister never returns it.
    this.modeRegister = data & 0x7F;

    boolean nmode = ( data & 0x40 ) == 0x40;
    // Entering extended mode turns plane access off and resets planeMask. Leaving it does not turn
    // plane access back on; a setPlane call is needed.
    if ( nmode ^ this.extendedMode ) {
      this.extendedMode = nmode;

      if ( nmode ) {
        this.gvramEnabled = false;
        this.planeMask = 0xF8;
      }
    }

    // select the rom bank

    this.romBankIndex = bankIds[ data & 0x03 ];

    // Only romMode 2 uses romBankIndex for the 6000h window, so only that mode needs the window
    // refreshed here.
    if ( this.romMode == 2 ) this.romWindow = this.rom2[
      this.ramBank == 0 ?
        0 :
        this.romBankIndex ];

    // toggle text/ram plane

    boolean vmode = this.textPlaneVisible;
    // Bit 4 clear means the text plane is visible. textView is only switched when text RAM mode is
    // on and the visibility actually changed.
    this.textPlaneVisible = ( data & 0x10 ) == 0;
    if ( this.textRamEnabled && vmode != this.textPlaneVisible ) {

      this.textView = this.textPlaneVisible ?
        this.textVram :
        mainRam;

      // In timing mode 0 text waits already equal RAM waits, so only the other modes need them
      // changed.
      if ( this.mode != 0 ) updateTextWaits( this.textPlaneVisible );
    }
  }

  @Override
  public final void setAluMasks( final int mask ) {
    // Each plane byte is controlled by a bit pair. Bits 2/6 control bits 16-23, bits 1/5 control
    // bits 8-15, and bits 0/4 control bits 0-7. In ALU write 0x00: pair 00 clears where data is 1
    // (aluKeepMask), low bit only ORs (mask1), high bit only XORs (mask2), and both leave the
    // plane as it is (aluSetMask). Example: mask 0x21 clears the top plane, XORs the middle one
    // and ORs the low one.
    int flg = mask & 0x44;
    int fle = mask & 0x22;
    int fll = mask & 0x11;

    this.aluKeepMask
      = (flg == 0x00 ? 0x00FF0000 : 0x00000000)
        | (fle == 0x00 ? 0x0000FF00 : 0x00000000)
        | (fll == 0x00 ? 0x000000FF : 0x00000000);
    this.mask1
      = (flg == 0x04 ? 0x00FF0000 : 0x00000000)
        | (fle == 0x02 ? 0x0000FF00 : 0x00000000)
        | (fll == 0x01 ? 0x000000FF : 0x00000000);
    this.mask2
      = (flg == 0x40 ? 0x00FF0000 : 0x00000000)
        | (fle == 0x20 ? 0x0000FF00 : 0x00000000)
        | (fll == 0x10 ? 0x000000FF : 0x00000000);
    this.aluSetMask
      = (flg == 0x44 ? 0x00FF0000 : 0x00000000)
        | (fle == 0x22 ? 0x0000FF00 : 0x00000000)
        | (fll == 0x11 ? 0x000000FF : 0x00000000);
  }

  @Override
  public final void setGvramControl( final int data ) {
    // The color mask has one bit per plane: bit 2 for bits 16-23, bit 1 for 8-15, bit 0 for 0-7. A
    // clear bit inverts that plane before the ALU read ANDs the planes, so the read returns 1
    // where a pixel's planes equal data bits 2-0. Example: 0x05 matches top=1, middle=0, low=1.
    this.aluEnabled = ( data & 0x80 ) == 0x80;

    this.aluOperation = data & 0x30;

    // colorValueFilter

    this.aluColorMask
      = ( ( data & 0x04 ) == 0x00 ? 0x00FF0000 : 0x00000000 )
        | (( data & 0x02 ) == 0x00 ? 0x0000FF00 : 0x00000000 )
        | (( data & 0x01 ) == 0x00 ? 0x000000FF : 0x00000000 );
  }

  @Override
  public final void setPlane( final int plane ) {
    // Ignored in extended mode. setModeControl already turned plane access off there.
    if ( this.extendedMode ) return;

    // Plane 0, 1 or 2 becomes a shift of 0, 8 or 16. Example: plane 1 gives shift 8, planeKeepMask
    // 0xFFFF00FF and planeMask 0xFA.
    this.planeShift   = plane << 3;
    this.planeKeepMask = ~ ( 0xFF << planeShift );
    this.planeMask    = 0xF8 | ( 1 << plane );
    this.gvramEnabled = true;
  }

  @Override
  public final void setGvramBank( final int bank ) {
    // Only works while the setup ROM is mapped.
    if ( !this.bankSwapped ) return;

    // Bit 4 clear switches C000h accesses to a separate 16 KB array. It is created once and filled
    // with 0xFFFFFF, then kept until bit 4 is set again. write() also checks that this array
    // exists to decide on its extra cell marking.
    if ( ( bank & 0x10 ) == 0 ) {
      if ( this.gvramBackup == null ) {
        this.gvramBackup = new int[ 0x4000 ];
        Arrays.fill( this.gvramBackup, 0xFFFFFF );
      }

      this.gvram = this.gvramBackup;
    }
    else {
      // Going back to the real planes drops the alternate array, so the next switch starts from a
      // fresh 0xFFFFFF fill.
      this.gvram = this.gvramPlane;
      this.gvramBackup = null;
    }
  }


  @Override
  public final void setBankPort( final int data ) {
    // romMask bits are forced high, so they can never select a mode. All ones gives mode 1.
    // Otherwise the lowest clear bit n (0-6) gives mode n+2, and only bit 7 clear gives mode 9.
    // Example: data 0xFB with romMask 0 has bit 2 clear, so mode 4 and romWindow = rom2[ 4 ].
    this.bankPort = data | this.romMask;

    // Map ROM-Enable to ROM modes

    if ( this.bankPort == 0xFF ) this.romMode = 1;
    else if ( ( this.bankPort & 0x01 ) == 0x00 ) this.romMode = 2;
    else if ( ( this.bankPort & 0x02 ) == 0x00 ) this.romMode = 3;
    else if ( ( this.bankPort & 0x04 ) == 0x00 ) this.romMode = 4;
    else if ( ( this.bankPort & 0x08 ) == 0x00 ) this.romMode = 5;
    else if ( ( this.bankPort & 0x10 ) == 0x00 ) this.romMode = 6;
    else if ( ( this.bankPort & 0x20 ) == 0x00 ) this.romMode = 7;
    else if ( ( this.bankPort & 0x40 ) == 0x00 ) this.romMode = 8;
    else this.romMode = 9;

    // Change ROM Map modes

    if ( this.romMode == 1 ) this.romWindow = this.rom2[ this.ramBank ];
    else if ( this.romMode == 2 ) this.romWindow = this.rom2[
      this.ramBank == 0 ?
        0 :
        this.romBankIndex ];
    else this.romWindow = this.rom2[ this.romMode ];
  }

  @Override
  public final void setBankOffset( final int data ) {
    // Five bits select one of 32 banks of 16 KB. Example: data 0x03 gives offset 0xC000. peek,
    // fetch and read OR this offset with the low 14 address bits.
    this.extRomBankOffset = ( data & 0x1F ) << 14;
  }

  @Override
  public final void setExtRomEnable( final int data ) {
    // The enable bit is active low. With no dictionary ROM loaded the flag stays false, which
    // keeps the dicRom lookups in the read paths from being reached.
    this.extRomEnabled
      = this.dicRom != null &&
        ( data & 0x01 ) == 0x00;
  }

  public static int getIdleValue() { return 0xFF; }

  // *************************************************************************

  @Override
  public final int getModeRegister() { return this.modeRegister; }

  // *************************************************************************

  /**
   * Set/clear bus timing.
   */
  @Override
  public final void setTimingMode(
                                            final int mode
                                            ) {
    // The mode is stored before updateWaits, which branches on it.
    this.mode = mode;

    updateWaits();
  }

  /**
   * Determine basic memory waits.
   */
  private void updateWaits() {
    // Mode 0 uses baseWait for data. Instruction fetches take the same wait when text RAM mode is
    // on and 0x40 when it is off. Writes, text, GVRAM and ports 44h-47h get no extra wait.
    if ( this.mode == 0 ) {
      this.dataWait = this.baseWait;
      this.fetchWait = this.textRamEnabled ?
        this.dataWait :
        0x40;
      this.ramWriteWait = 0;

      this.memoryReadWait  = this.dataWait;
      this.memoryFetchWait = this.fetchWait;
      this.textWriteWait   = this.ramWriteWait;

      this.gvramReadWait   = this.dataWait;
      this.gvramFetchWait  = this.fetchWait;
      this.gvramWriteWait  = this.ramWriteWait;

      this.ioWaitOffset = 0;
    }
    else if ( this.mode == 1 ) {
      // In mode 1, baseWait 0 (flags bit 6 set) gives 0x20 for every RAM access and otherwise
      // 0x40. GVRAM always costs 0x60.
      this.dataWait = this.baseWait == 0 ?
        0x20 :
        0x40;
      this.fetchWait = this.dataWait;
      this.ramWriteWait = this.dataWait;

      // Text waits depend on textVram actually being mapped, that is, text RAM mode on and plane
      // visible.
      updateTextWaits( this.textRamEnabled && this.textPlaneVisible );

      this.gvramReadWait = 0x60;
      this.gvramFetchWait= 0x60;
      this.gvramWriteWait= 0x60;

      this.ioWaitOffset = 0x20;
    }
    else {
      // Any other mode removes plain RAM waits, but GVRAM and port 44h-47h costs match mode 1.
      this.dataWait   = 0x00;
      this.fetchWait    = 0x00;
      this.ramWriteWait   = 0x00;

      updateTextWaits( this.textRamEnabled && this.textPlaneVisible );

      this.gvramReadWait = 0x60;
      this.gvramFetchWait= 0x60;
      this.gvramWriteWait= 0x60;

      this.ioWaitOffset = 0x20;
    }
  }

  /**
   * Determine text area bus waits.
   */
  private void updateTextWaits( boolean wait ) {
    // When textVram is mapped, F000h-FFFFh reads and fetches cost 0x40 and writes 0x20. Otherwise
    // that range costs the same as ordinary RAM.
    if ( wait ) {
      this.memoryReadWait  = 0x40;
      this.memoryFetchWait = 0x40;
      this.textWriteWait   = 0x20;
    }
    else {
      this.memoryFetchWait = this.memoryReadWait = this.dataWait;
      this.textWriteWait   = this.ramWriteWait;
    }
  }

  // *************************************************************************

  /**
   * Applies the memory flags and recomputes the waits.
   */
  @Override
  public final void setWaitStates( final int flags ) {
    // setRamBankMode runs first so that updateWaits sees the new baseWait and textRamEnabled.
    setRamBankMode( flags );
    updateWaits();
  }

  private void setRamBankMode( final int flags ) {
    // Flags bit 6 set removes the base wait; clear gives 0x40.
    this.baseWait
      = ( flags & 0x40 ) == 0x40 ?
        0x00 :
        0x40;

    boolean tram = this.textRamEnabled;

    // Text RAM mode is off only when bits 18-19 equal exactly 0x80000 (bit 19 set, bit 18 clear).
    // Example: 0x80000 turns it off, while 0x00000 and 0xC0000 both turn it on.
    this.textRamEnabled = ( flags & 0xC0000 ) != 0x80000;

    // textView only changes when the mode flips. reset() sets textView itself whatever happens
    // here.
    if ( tram == this.textRamEnabled ) return;
    this.textView = this.textRamEnabled && this.textPlaneVisible ?
      this.textVram :
      mainRam;
  }

  // *************************************************************************
  // *    DUMPING                                                            *
  // *************************************************************************

  @Override
  public final File saveMainRam( final File rel ) {
    // A directory from Format.resolveFile is returned without writing. Otherwise 64 KB of main RAM
    // is written one byte per cell, using each int's low 8 bits.
    final String tag = "MainRAM";
    File file = Format.resolveFile( tag, rel );
    if ( file.isDirectory() ) return file;

    Format.log( tag, file );
    BufferedOutputStream os = null;
    try {
      os = new BufferedOutputStream(
        new FileOutputStream( file, false ) );

      // Write errors are logged, not thrown, and the file is still returned to the caller.
      for ( int k = 0; k < 0x10000; k++ ) os.write( mainRam[ k ] );
    }
    catch ( IOException ioe ) {
      Format.logError( tag, ioe );
    }
    finally {
      // close sits in an inner finally so it still runs when flush throws. Only a failure of that
      // cleanup is reported as a warning.
      try {
        if ( os != null ) {
          try {
            os.flush();
          }
          finally {
            os.close();
          }
        }
      }
      catch ( IOException ioe ) {
        Format.warn( tag, ioe );
      }
    }

    return file;
  }

  public final File resolveFile( final File rel ) {
    // Same scheme as saveMainRam, but it writes textVram F000h-FFFFh (4096 bytes) whatever
    // textView currently maps.
    final String tag = "TxtVRAM";
    File file = Format.resolveFile( tag, rel );
    if ( file.isDirectory() ) return file;

    Format.log( tag, file );
    BufferedOutputStream os = null;
    try {
      os = new BufferedOutputStream(
        new FileOutputStream( file, false ) );

      for ( int k = 0xf000; k < 0x10000; k++ ) os.write( textVram[ k ] );
    }
    catch ( IOException ioe ) {
      Format.logError( tag, ioe );
    }
    finally {
      try {
        if ( os != null ) {
          try {
            os.flush();
          }
          finally {
            os.close();
          }
        }
      }
      catch ( IOException ioe ) {
        Format.warn( tag, ioe );
      }
    }

    return file;
  }

  /** Loads a machine state snapshot. */
  final int readCpuState(
                                            final BufferedInputStream is
                                            ) throws IOException {
    // Reads exactly the 0x7F40 bytes that writeCpuState writes: 8000h-EFFFh into main RAM and
    // F000h-FF3Fh into whichever array textView maps. The result is the little-endian word at
    // FF3Eh-FF3Fh, which is where writeCpuState puts regIY.
    for ( int k = 0x8000; k < 0xF000; k++ ) this.mainRam[k] = is.read();
    for ( int k = 0xF000; k < 0xFF40; k++ ) this.textView[k] = is.read();
    return this.textView[0xFF3E] | (this.textView[0xFF3F] << 8);
  }

  /** Stores CPU state data. */
  final void writeCpuState(
                                            final BufferedOutputStream os,
                                            final int regIY
                                            ) throws IOException {
    // Stops at FF3Ch so the next three bytes land at FF3Dh-FF3Fh: a RET opcode, then regIY low
    // byte and high byte.
    for ( int k = 0x8000; k < 0xF000; k++ ) os.write( this.mainRam[k] );
    for ( int k = 0xF000; k < 0xFF3D; k++ ) os.write( this.textView[k] );

    os.write( 0xC9 );                         // RET opc
    os.write( regIY & 0xFF );                 // LO byte
    os.write( (regIY >>> 8) & 0xFF );         // HI byte
  }

  // *************************************************************************
  // *    LOW-LEVEL BUS ACCESS                                               *
  // *************************************************************************

  protected final int peek( int adr ) {
    // Routes like read but adds no wait cycles, so it can inspect memory without changing timing.
    // The order of checks sets precedence: low ROM/map, the 6000h window, the 8000h RAM window,
    // then C000h+ dictionary ROM before ALU before plane.
    if ( adr < 0x6000 ) {
      return this.readMapped ?
        this.readMap[ adr ] :
        this.rom[ adr ];
    }
    else if ( adr < 0x8000 ) {
      return this.readMapped ?
        this.readMap[ adr ] :
        this.romWindow[ adr & 0x1fff ];
    }
    else if ( this.windowEnabled && adr < 0x8400 ) {
      // The window wraps at 64 KB. Example: windowBase 0xFF00 and adr 0x8200 read main RAM at
      // 0x0100.
      return mainRam[ (this.windowBase + (adr & 0x03ff)) & 0xffff ];
    }

    if ( adr >= 0xC000 ) {
      if ( this.extRomEnabled ) {
        return this.dicRom[ (adr & 0x3fff) | this.extRomBankOffset ];
      }
      else if ( this.extendedMode ) {
        if ( this.aluEnabled ) {
          int col = this.gvram[ adr & 0x3fff ] ^ this.aluColorMask;
          // ANDs the three plane bytes after the color XOR, leaving 1 only where every plane
          // matched the compare color.
          return col >>> 16 & (col >>> 8) & col;
        }
      }
      else if ( this.gvramEnabled ) {
        // With extendedMode on and the ALU off, control skips this plane branch and falls through
        // to main or text RAM.
        return (this.gvram[ adr & 0x3fff ] >>> this.planeShift) & 0xff;
      }
    }

    return adr < 0xf000 ? mainRam[ adr ] : textView[ adr ];
  }

  /**
   * Same routing as read, but charged with fetch waits. Plain areas add fetchWait (memoryFetchWait
   * for F000h+) plus the timer's DMA block. GVRAM goes through timer.delayFirst instead.
   */
  protected final int fetch( int adr ) {
    if ( adr < 0x6000 ) {
      this.pendingCycles += fetchWait + timer.takeDmaBlock();
      return this.readMapped ?
        this.readMap[ adr ] :
        this.rom[ adr ];
    }
    else if ( adr < 0x8000 ) {
      this.pendingCycles += fetchWait + timer.takeDmaBlock();
      return this.readMapped ?
        this.readMap[ adr ] :
        this.romWindow[ adr & 0x1fff ];
    }
    else if ( this.windowEnabled && adr < 0x8400 ) {
      this.pendingCycles += fetchWait + timer.takeDmaBlock();
      return mainRam[ (this.windowBase + (adr & 0x03ff)) & 0xffff ];
    }

    if ( adr >= 0xC000 ) {
      if ( this.extRomEnabled ) {
        this.pendingCycles += fetchWait + timer.takeDmaBlock();
        return this.dicRom[
          (adr & 0x3fff) | this.extRomBankOffset ];
      }
      else if ( this.extendedMode ) {
        if ( this.aluEnabled ) {
          this.pendingCycles += timer.delayFirst( this.gvramFetchWait );
          // A fetch also loads the latch, just like a data read.
          this.gvramLatch = this.gvram[ adr & 0x3fff ];
          int col = this.gvramLatch ^ this.aluColorMask;
          return col >>> 16 & (col >>> 8) & col;
        }
      }
      else if ( this.gvramEnabled ) {
        this.pendingCycles += timer.delayFirst( this.gvramFetchWait );
        return (this.gvram[ adr & 0x3fff ] >>> this.planeShift) & 0xff;
      }
    }

    if ( adr < 0xf000) {
      this.pendingCycles += fetchWait + timer.takeDmaBlock();
      return this.mainRam[ adr ];
    }
    else {
      this.pendingCycles += this.memoryFetchWait + timer.takeDmaBlock();
      return this.textView[ adr ];
    }
  }

  /**
   * Charges dataWait plus the DMA block for plain areas, memoryReadWait for F000h-FFFFh, and
   * timer.delayFirst(gvramReadWait) for graphics reads.
   */
  protected final int read( int adr ) {
    if ( adr < 0x6000 ) {
      this.pendingCycles += this.dataWait + timer.takeDmaBlock();

      return this.readMapped ?
        this.readMap[ adr ] :
        this.rom[ adr ];
    }
    else if ( adr < 0x8000 ) {
      this.pendingCycles += this.dataWait + timer.takeDmaBlock();

      return this.readMapped ?
        this.readMap[ adr ] :
        this.romWindow[ adr & 0x1fff ];
    }
    else if ( this.windowEnabled && adr < 0x8400 ) {
      this.pendingCycles += this.dataWait + timer.takeDmaBlock();

      return mainRam[ (this.windowBase + (adr & 0x03ff)) & 0xffff ];
    }

    if ( adr >= 0xc000 ) {
      if ( this.extRomEnabled ) {
        this.pendingCycles += this.dataWait;

        return this.dicRom[
          (adr & 0x3fff) | this.extRomBankOffset ];
      }
      else if ( this.extendedMode ) {
        if ( this.aluEnabled ) {
                                            // latch all planes of the addressed cell
          this.pendingCycles += timer.delayFirst( this.gvramReadWait );
          // Latching the whole cell here is what lets ALU writes 0x10-0x30 copy planes afterwards.
          this.gvramLatch = this.gvram[ (adr) & 0x3fff ];
          int col = this.gvramLatch ^ this.aluColorMask;
          return ((col >>> 16) & (col >>> 8)) & col;
        }
      }
      else if ( this.gvramEnabled ) {
        this.pendingCycles += timer.delayFirst( this.gvramReadWait );

        return (this.gvram[ (adr) & 0x3fff ] >>> this.planeShift) & 0xff;
      }
    }

    if ( adr < 0xf000 ) {
      this.pendingCycles += this.dataWait + timer.takeDmaBlock();
      return this.mainRam[ adr ];
    }
    else {
      this.pendingCycles += this.memoryReadWait + timer.takeDmaBlock();
      return this.textView[ adr ];
    }
  }

  protected final void write( int adr, int data) {
    // Everything below 8000h goes to writeMap, wherever reads of that range come from.
    if ( adr < 0x8000 ) {
      pendingCycles += ramWriteWait + timer.takeDmaBlock();
      writeMap[ adr ] = data;
      return;
    }
    else if ( this.windowEnabled && adr < 0x8400 ) {
      this.pendingCycles += ramWriteWait + timer.takeDmaBlock();
      mainRam[ (windowBase + (adr & 0x03ff)) & 0xffff ] = data;
      return;
    }
                                            // 0xC000 - 0xFFFF  Graphic VRAM
    if ( adr >= 0xC000 ) {
      // Writes do not check extRomEnabled, so the dictionary ROM is never written through the bus.
      // C000h+ writes go to GVRAM or RAM according to the mode.
      if ( this.extendedMode ) {            // extended mode
        if ( this.aluEnabled ) {
          int offs = adr & 0x3fff;
          // ALU writes go through timer.delayThird, while plane writes below use delaySecond.
          this.pendingCycles += this.timer.delayThird( this.gvramWriteWait );
          switch ( this.aluOperation ) {
            case 0x00 : {
              // logical operation per plane
              int col = this.gvram[ offs ];
                                            // expand the data to all three planes
              data |= (data << 8) | (data << 16);
              this.gvram[ offs ] = (col & ~data & this.aluKeepMask)
                | ((col | data) & this.mask1)
                | ((col ^ data) & this.mask2)
                | (col & this.aluSetMask);

              // With no alternate GVRAM array the write ends here. With one, it goes on to the
              // marking step after the switch.
              if ( this.gvramBackup == null ) return;
            }
            break;

            case 0x10 : {
              // write back the latch
              this.gvram[ offs ] = this.gvramLatch;
              if ( this.gvramBackup == null ) return;
            }
            break;
            case 0x20 : {
              // Replaces the low plane with the latch's middle plane and keeps the upper two. Bits
              // above 23 are cleared by the 0xFFFF00 mask.
              this.gvram[ offs ] = (this.gvram[ offs ] & 0xFFFF00)
                | ((this.gvramLatch >>> 8) & 0x0000FF);
              if ( this.gvramBackup == null ) return;
            }
            break;
            case 0x30 : {
              // Replaces the middle plane with the latch's low plane and keeps the other two.
              this.gvram[ offs ] = (this.gvram[ offs ] & 0xFF00FF)
                | ((this.gvramLatch << 8) & 0x00FF00);
              if ( this.gvramBackup == null ) return;
            }
            break;
          }

          // Reached only while the alternate GVRAM array exists. Bits 8-23 are forced to 0xFF, and
          // the timer is told which cell changed. After write 0x00, data is the three-byte
          // expanded value.
          this.gvram[ offs ] |= 0x00FFFF00;
          this.timer.writePixelCell( offs, data );
          return;
        }
      }
      else if ( this.gvramEnabled ) {       // plane mode
        // writes one plane byte

        int offs = adr & 0x3fff;
        this.pendingCycles += timer.delaySecond( this.gvramWriteWait );
        // Only the selected plane byte changes. Example: plane 2 keeps 0xFF00FFFF and puts data at
        // bits 16-23. data is assumed to be 0-255; higher bits would spill into the next plane.
        this.gvram[ offs ] =
          ( this.gvram[ offs ] & this.planeKeepMask )
          | (data << this.planeShift);
        if ( this.gvramBackup == null ) return;

        this.gvram[ offs ] |= 0x00FFFF00;
        this.timer.writePixelCell( offs, data );

        return;
      }
    }

    // Up to F000, main memory.
    if ( adr < 0xf000 ) {
      // Also reached for C000h-EFFFh when no graphics mode claims the address.
      this.pendingCycles += this.ramWriteWait + timer.takeDmaBlock();
      this.mainRam[ adr ] = data;
    }
    else {
      // text ram at f000-ffff
      this.pendingCycles += this.textWriteWait + timer.takeDmaBlock();
      // textView is either textVram or mainRam, so with the text plane hidden these writes land in
      // main RAM.
      textView[ adr ] = data;
    }
  }

  // *************************************************************************
  // *    DEBUGGER ACCESS                                                    *
  // *************************************************************************

  public final int resolveTarget( String detail ) {
    // Indexed prefixes give area ids: EX88 0-0xFF becomes 0x100|n and DICJ 0-0x1F becomes 0x300|n.
    // Out-of-range indices give -1. These ids are the ones dumpRegion, describeArea, copyArea and
    // storeArea accept.
    if ( detail.startsWith( "EX88:" ) ) {
      int boff = Format.parseIndex( detail );
      if (( boff < 0 ) || ( boff > 0x00ff )) return -1;
      return boff | 0x100;
    }
    else if ( detail.startsWith( "DICJ:" ) ) {
      int boff = Format.parseIndex( detail );
      if (( boff < 0 ) || ( boff > 0x001f )) return -1;
      return boff | 0x300;
    }

    else if ( detail.startsWith( "MAIN=" ) ) return 3;
    else if ( detail.startsWith( "DISK=" ) ) return 2;
    else if ( detail.startsWith( "R_80=" ) ) return 4;
    else if ( detail.startsWith( "USR0=" ) ) return 5;
    else if ( detail.startsWith( "R_II=" ) ) return 6;

    else if ( detail.startsWith( "R_SR=" ) ) return 9;
    else if ( detail.startsWith( "R4SR=" ) ) return 11;
    else if ( detail.startsWith( "R_88=" ) ) return 16;

    else if ( detail.startsWith( "R4E0=" ) ) return 18;
    else if ( detail.startsWith( "R4E1=" ) ) return 28;
    else if ( detail.startsWith( "R4E2=" ) ) return 29;
    else if ( detail.startsWith( "R4E3=" ) ) return 30;

    else if ( detail.startsWith( "USR1=" ) ) return 19;
    else if ( detail.startsWith( "USR2=" ) ) return 20;
    else if ( detail.startsWith( "USR3=" ) ) return 21;
    else if ( detail.startsWith( "USR4=" ) ) return 22;
    else if ( detail.startsWith( "USR5=" ) ) return 23;
    else if ( detail.startsWith( "USR6=" ) ) return 24;
    else if ( detail.startsWith( "USR7=" ) ) return 25;

    else if ( detail.startsWith( "GRAM:0=" ) ) return 7;
    else if ( detail.startsWith( "GRAM:1=" ) ) return 12;
    else if ( detail.startsWith( "GRAM:2=" ) ) return 13;

    else if ( detail.startsWith( "TEXT=" ) ) return 31;
    // Prefixes not listed give -1.
    return -1;
  }

  /**
   * Returns the area id for what the CPU sees at adr, using the same precedence as read and write.
   * Writes and mapped reads below 8000h use 0x100 + currentBank when allowed, the window gives 512
   * + windowPage, and dictionary reads give 768 + bank, the same ids resolveTarget builds.
   */
  public final int getMapType( int cpu, int adr, boolean write ) {
    if ( cpu == 0x01 ) return 2;
    if ( adr < 0x8000 ) {
      if ( write ) {
        return
          ((this.currentBank >= 0) && ((this.bankSelect & 0x10) == 0x00)) ?
            0x100 + this.currentBank :
            defaultMapType();
      }
      else {
        if ( this.readMapped ) {
          return ((this.currentBank >= 0) && ((this.bankSelect & 0x01) == 0x00)) ?
            0x100 + this.currentBank :
            defaultMapType();
        }
        else {
          // While the setup ROM is mapped, everything below 8000h reports 32, whatever the saved
          // bank state is.
          if ( bankSwapped ) return 32; // setup rom
          if ( adr < 0x6000 ) {
            if ( this.ramBank == 0 ) return 4;

            return this.romMode == 1 ?
              16 :
              17;
          }
          else switch ( this.romMode ) {
          case 1 : { if ( this.ramBank == 0 ) return 5; return 16; }
          case 2 : {
            if ( this.ramBank == 0 ) return 5;
            // Turns the mode register's bank into the ids resolveTarget uses for R4E0-R4E3: bank 2
            // gives 18, banks 10-12 give 28-30.
            switch ( this.romBankIndex ) {
            case 2 : return 18;
            case 10 : return 28;
            case 11 : return 29;
            case 12 : return 30;
            default : return 19;
            }
          }
          case 3 : return 19;
          case 4 : return 20;
          case 5 : return 21;
          case 6 : return 22;
          case 7 : return 23;
          case 8 : return 24;
          case 9 : return 25;
          }
        }
      }
    }

    if ( (adr < 0x8400) && this.windowEnabled ) {
      return 512 + this.windowPage;
    }

    // 8400h-BFFFh, and 8000h-83FFh without the window, are plain RAM.
    if ( adr < 0xc000 ) return defaultMapType();
    if ( this.extRomEnabled && !write ) {
      return 768 + (this.extRomBankOffset >>> 14);
    }

    if ( this.extendedMode ) {
      // Extended mode reports 14 with the ALU on and 15 with it off, even though reads with the
      // ALU off return main RAM.
      return this.aluEnabled ?
        14 :
        15;
    }
    if ( this.gvramEnabled ) {
      switch ( planeShift ) {
        case 0 : return 7;
        case 8 : return 12;
        case 16 : return 13;
      }
    }

    // Below F000h the default id applies. The text range gives 31 only when textVram is really
    // mapped.
    return adr < 0xf000 ? defaultMapType() : this.textRamEnabled && this.textPlaneVisible ?
      31 :
      3;
  }

  /**
   * Returns 27 when textVram is mapped, even for addresses below F000h. dumpRegion's case 27 then
   * splits the range between main RAM and text VRAM.
   */
  private int defaultMapType() {
    return this.textRamEnabled && this.textPlaneVisible ?
      27 :
      3;
  }

  public final int getMapType( int cpu, int adr, int lookAhead ) {
    // A type equal to lookAhead is kept. Otherwise graphics and ALU types become the plain RAM
    // type, so only a caller asking for that exact type sees them.
    int type = getMapType( cpu, adr, false );
    if ( type == lookAhead ) return type;

    switch( type ) {
    case 7 : case 12 : case 13 :
    case 14 : case 15 :
      return this.textRamEnabled && this.textPlaneVisible ? 27 : 3;
    }
    return type;
  }

  public final int[] dumpRegion( String desc, int type, int adr, int length ) {
    switch ( type ) {
    default : {
      // Dictionary ids 0x300-0x31F read from bank (type - 0x300) * 16 KB, using adr's low 14 bits.
      // The number of cells copied is the length of the array CpuNames.allocateRange returns, and
      // a null result gives null.
      if ( (type >= 0x300) && (type < 0x320) ) {
        if ( this.dicRom == null ) return null;
        int[] copy = CpuNames.allocateRange( 0xc000, 0xffff, adr, length );
        if ( copy == null ) return null;

        System.arraycopy(
          this.dicRom,
          (type - 0x300) << 14 | (adr & 0x3fff),
          copy,
          0,
          copy.length );
        CpuNames.logDump( desc, describeArea( type ) );
        return copy;
      }

      return super.dumpRegion( desc, type, adr, length );
    }

    case 14 : case 15 : {
      // ALU types dump as main RAM when the text plane is not mapped. Otherwise control falls
      // through to the text case below.
      if ( !this.textRamEnabled || !this.textPlaneVisible ) {
        return super.dumpRegion( desc, 3, adr, length );
      }
      // otherwise shown like the high-speed text VRAM
    }
    case 27 : case 31 : {
      // check for access to only the specified ram
      if ( (adr + length) > 0x10000 ) length = 0x10000 - adr;
      // Ranges that end at or before F000h come entirely from main RAM.
      if ( (adr < 0xf000) && (adr + length <= 0xf000) ) {
        return super.dumpRegion( desc, 3, adr, length );
      }

      int[] copy;
      if ( adr >= 0xf000 ) {
        copy = CpuNames.allocateRange( 0xf000, 0xffff, adr, length );
        if ( copy == null ) return null;

        // Dumps read textVram directly, not textView.
        System.arraycopy(
          this.textVram,
          adr,
          copy,
          0,
          copy.length );

        CpuNames.logDump( desc, describeArea( 0x1f ) );
        return copy;
      }

      // concatenate memories
      copy = CpuNames.allocateRange( 0x0000, 0xffff, adr, length );
      if ( copy == null ) return null;

      int[] src = this.mainRam;
      int[] src2 = this.textVram;
      int offs = adr;
      int limit = 0xf000;
      // last is the number of bytes before F000h. Example: adr 0xEFF0 and length 0x20 give last =
      // 0x10, so 16 bytes come from main RAM and 16 from textVram starting at F000h.
      int last = limit - offs;
      if ( last <= 0 ) System.arraycopy( src2, offs, copy, 0, copy.length );
      else if ( last >= copy.length ) {
        System.arraycopy( src, offs, copy, 0, copy.length );
      }
      else {
        System.arraycopy( src, offs, copy, 0, last );
        System.arraycopy( src2, 0xf000, copy, last, copy.length - last );
      }

      CpuNames.logDump(
        desc,
        describeArea( 3 ) + " - " + describeArea( 0x1f ) );
      return copy;
    }

    case 28 : case 29 : case 30 :
    {
      int[] copy = CpuNames.allocateRange( 0x6000, 0x7fff, adr, length );
      if (copy == null) return null;

      // type - 18 maps ids 28-30 to rom2 banks 10-12, the same banks bankIds selects. The offset
      // is relative to the 6000h window.
      System.arraycopy(
        this.rom2[ type + 10 - 28 ],
        adr - 0x6000,
        copy,
        0,
        copy.length );

      CpuNames.logDump( desc, describeArea( type ) );
      return copy;
    }

    case 32 : {
      // setup mode rom
      int[] copy = CpuNames.allocateRange( 0x0000, 0x7fff, adr, length );
      if ( copy == null ) return null;

      // The setup ROM dumps as one 32 KB span over its low (24 KB) and high (8 KB) arrays.
      copyBankData(
                                            copy,
                                            new int[][]{ this.setupRomLow, this.setupRomHigh },
                                            adr );

      CpuNames.logDump( desc, describeArea( type ) );
      return copy;
    }
    }
  }

  public final String describeArea( final int area ) {
    switch ( area ) {
    default : {
      // Ids outside this class's own set, and outside 0x300-0x31F, are described by the base
      // class. Dictionary ids show their bank number in hex.
      if ((area < 0x300) || (area >= 0x320)) {
        return super.describeArea( area );
      }

      return "DicROM:0x" + Format.toHex( area - 0x300, 1 );
    }

    // Id 27 shares the name of plain RAM id 3.
    case 27 : return super.describeArea( 3 );
    case 15 : return "ALU:MainRAM";
    case 14 : return "ALU:GVRAM";
    case 28 : return "R4E1:N88V2(#1)";
    case 29 : return "R4E1:N88V2(#2)";
    case 30 : return "R4E1:N88V2(#3)";
    case 31 : return "HiSPEED-TVRAM";

    case 32 : return "R_8M:SetupMode";
    }
  }

  public final int[][] getSegments() {
    // Counts drop to zero when the matching memory is absent, so debugger lists leave out a
    // missing disk RAM, dictionary ROM or setup ROM.
    int sbnk = this.extBanks88 == null ? 0 : this.extBanks88.length;
    int dbnk = this.diskRam == null ? 0 : 1;
    int dicr = this.dicRom == null ? 0 : 32;
    int setr = setupRomLow == null ? 0 : 1;

    // Each row lines up one-to-one, in the same order, with the names from getMapNames. Both lists
    // must be changed together.
    return new int[][]{
      { 0x00, 0x10000, 1 },
      { 0x01, 0x10000, 1 },
      { 0x02, 0x08000, dbnk },

      { 0x03, 0x10000, 1 },

      { 0x100, 0x08000, sbnk },

      { 0x07, 0x4000, 1 },
      { 0x0C, 0x4000, 1 },
      { 0x0D, 0x4000, 1 },
      { 0x1F, 0x1000, 1 },    // text

      { 0x04, 0x6000, 1 },
      { 0x05, 0x2000, 1 },
      { 0x10, 0x8000, 1 },

      { 0x12, 0x2000, 1 },
      { 0x1C, 0x2000, 1 },    // N88V2(1)
      { 0x1D, 0x2000, 1 },    // N88V2(2)
      { 0x1E, 0x2000, 1 },    // N88V2(3)
      { 0x20, 0x8000, setr },

      { 0x13, 0x2000, 7 },    // user rom 1-7

      { 0x300, 0x8000, dicr },
    };
  }

  public final String[ ] getMapNames() {
    // Nineteen names, one per getSegments row.
    return new String[ ]{
      "Main : Current Map (Read)",
      "Main : Current Map (Write)",
      "Disk : Current Map",

      "MAIN : 64K RAM",
      "MAIN : Ext.RAM (PC-8801-02N TYPE)",

      "MAIN : Graphic VRAM #0",
      "MAIN : Graphic VRAM #1",
      "MAIN : Graphic VRAM #2",
      "MAIN : HiSPEED Text VRAM",

      "MAIN : [R_80] N-BASIC ROM",
      "MAIN : [USR0] NEC ext.ROM",
      "MAIN : [R_88] N88-BASIC ROM",
      "MAIN : [R4E0] N88(#4th) ROM",
      "MAIN : [R4E1] N88V2(#1) ROM",
      "MAIN : [R4E2] N88V2(#2) ROM",
      "MAIN : [R4E3] N88V2(#3) ROM",
      "MAIN : [R_8M] SetupMode ROM",

      "MAIN : User ROM #1~7 (0x00~0x06)",
      "MAIN : Dic.ROM",
    };
  }

  // *************************************************************************
  // *    INTERNAL ACCESS                                                    *
  // *************************************************************************

  public final int copyArea( final int[ ] work, final int idx ) {
    // Returns the CPU address at which the copied area appears: C000h for dictionary banks, F000h
    // for text VRAM, 6000h for the N88V2 banks and 0000h for the setup ROM. Other ids go to the
    // base class.
    switch ( idx ) {
    default : {
      if ( (idx < 0x300) || (idx >= 0x320) ) {
        return super.copyArea( work, idx );
      }

      // Copies work.length cells from the start of the bank, so work must not be longer than 16
      // KB.
      System.arraycopy(
        this.dicRom,
        (idx - 0x300) << 14,
        work,
        0,
        work.length );
      return 0xc000;
    }

    case 31 : // offscreen text plane
    {
      System.arraycopy( this.textVram, 0xf000, work, 0, work.length );
      return 0xf000;
    }

    case 28: case 29: case 30:  // N88V2 rom banks
    {
      System.arraycopy(
        this.rom2[ idx + 10 - 28 ],
        0,
        work,
        0,
        work.length );
      return 0x6000;
    }

    case 32 : // setup mode rom
    {
      // Always copies 32 KB, whatever the length of work.
      System.arraycopy( this.setupRomLow, 0, work, 0, 0x6000 );
      System.arraycopy( this.setupRomHigh, 0, work, 0x6000, 0x2000 );
      return 0x0000;
    }
    }
  }

  /**
   * Despite the name, fills all 64 KB of copy with the CPU's current view, the same way
   * copyLowerHalf's callers read it. mark and coun track the next address and the bytes left after
   * each part. The return value is always 0 here.
   */
  protected final int copyLowerHalf(
                                                  final int[] copy,
                                                  final boolean write
                                                  ) {
    if ( write ) {
      System.arraycopy( this.writeMap, 0x0000, copy, 0x0000, 0x8000 );
    }
    else if ( this.readMapped ) {
      System.arraycopy( this.readMap, 0x0000, copy, 0x0000, 0x8000 );
    }
    else {
      System.arraycopy( this.rom, 0x0000, copy, 0x0000, 0x6000 );
      System.arraycopy( this.romWindow, 0x0000, copy, 0x6000, 0x2000 );
    }

    int mark = 0x8000;
    int coun = 0x8000;

    // Fills 8000h-83FFh from the window, wrapping at 64 KB, then moves mark to 8400h and reduces
    // coun by 0x400.
    if ( this.windowEnabled ) {
      int base = this.windowBase;
      for ( int j = 0; j < 1024; j++ ) {
        int adr = mark + j;
        copy[ adr ] = this.mainRam[ (base+j) & 0xffff ];
      }
      mark += 0x0400;
      coun -= 0x0400;
    }

    if ( this.extRomEnabled && !write ) {
      // coun - 0x4000 reaches exactly C000h. Example: with the window on, mark 0x8400 and coun
      // 0x7C000... more precisely coun 0x7C00, which gives 0x3C00 bytes. The dictionary bank then
      // fills C000h-FFFFh.
      System.arraycopy( this.mainRam, mark, copy, mark, coun - 0x4000 );
      System.arraycopy( this.dicRom, this.extRomBankOffset, copy, 0xC000, 0x4000 );
      return 0;
    }
    else if ( !this.extendedMode && this.gvramEnabled ) {
      System.arraycopy( this.mainRam, mark, copy, mark, coun - 0x4000 );
      // In plane mode C000h-FFFFh shows the selected plane byte of each GVRAM cell. The ALU modes
      // show main RAM there.
      extractPlane( copy, 0xC000, this.gvram, this.planeShift );
      return 0;
    }

    if ( this.textView == this.mainRam ) {
      System.arraycopy( this.mainRam, mark, copy, mark, coun );
    }
    else { // text plane enabled
      // Main RAM fills the span up to F000h, and the mapped text array fills F000h-FFFFh.
      System.arraycopy( this.mainRam, mark, copy, mark, coun - 0x1000 );
      System.arraycopy( this.textView, 0xf000, copy, 0xf000, 0x1000 );
    }

    return 0x0000;
  }

  // *************************************************************************

  public final boolean storeArea(
                                            final int idx,
                                            final int[] work,
                                            final int base,
                                            final int count
                                            ) {
    // Reverses copyArea: base is an offset inside the area and count is the number of cells. Each
    // case shown returns false.
    switch ( idx ) {
    default : {
      if ( (idx < 0x300) || (idx >= 0x320) ) {
        return super.storeArea( idx, work, base, count );
      }

      // The OR assumes base + count stays within the 16 KB bank.
      System.arraycopy(
        work,
        base,
        this.dicRom,
        ((idx - 0x300) << 14) | base,
        count );
      return false;
    }

    case 31 : // offscreen text plane
    {
      System.arraycopy( work, base, this.textVram, 0xf000 + base, count );
      return false;
    }

    case 28: case 29: case 30:  // N88V2 rom banks
    {
      System.arraycopy(
        work,
        base,
        this.rom2[ idx + 10 - 28 ],
        base,
        count );
      return false;
    }

    case 32 : // setup mode rom
    {
      // setup roms at 0x0000-0x5fff and 0x6000-0x7fff
      if ( base < 0x6000 ) {
        // A range that crosses 6000h is split. Example: base 0x5F00 and count 0x200 put 0x100
        // cells into the low array, then take 0x100 from work[0x6000] into the high array's start.
        int head = (base + count) <= 0x6000 ?
          count :
          0x6000 - base;

        System.arraycopy( work, base, this.setupRomLow, base, head );
        if ( (count - head) == 0 ) return false;
        System.arraycopy( work, 0x6000, this.setupRomHigh, 0, count - head );
      }
      else {
        System.arraycopy(
          work,
          base,
          this.setupRomHigh,
          base - 0x6000,
          count );
      }
      return false;
    }
    }
  }

  /**
   * Writes part of a full 64 KB image into whichever memories currently serve those addresses, in
   * the same order copyLowerHalf reads them. The count returned by copyClamped is treated as the
   * cells used; it moves addr forward and reduces remain, and the method returns as soon as remain
   * reaches zero.
   */
  protected final boolean storeRange(
                                    final int[] src,
                                    int addr,
                                    int remain,
                                    final boolean write
                                    ) {
    // start address in lower 8000 half ?
    if ( addr < 0x8000 ) {
      int boff;
      if ( write ) boff = copyClamped( src, addr, 0x8000, this.writeMap, addr, remain );
      else if ( this.readMapped ) boff = copyClamped( src, addr, 0x8000, this.readMap, addr, remain );
      else {
        // The rom/romWindow split at 6000h mirrors how reads are served. For example, editing the
        // read view while the setup ROM is mapped changes the setup ROM arrays.
        int head = copyClamped( src, addr, 0x6000, this.rom, addr, remain );
        if ( (remain -= head) == 0 ) return false;
        addr += head;
        boff = copyClamped(
          src,
          addr,
          0x8000,
          this.romWindow,
          addr - 0x6000,
          remain );
      }

      if ( (remain -= boff) == 0 ) return false;
      addr += boff;
    }

    // window into main ram at 8000h-83ffh

    if ( (addr < (0x8000 + 0x400)) && this.windowEnabled ) {
      // Only the part below 8400h goes through the window. Example: addr 0x83F0 and remain 0x40
      // give last = 0x10. addr moves forward inside the copy loop.
      int last = (addr + remain) <= (0x8000 + 0x400) ?
        remain : (0x8000 + 0x400) - addr;

      int base = (this.windowBase + (addr & 0x03ff)) & 0xffff;
      for ( int az = base + last; base < az; ) {
        this.mainRam[ base++ & 0xffff ] = src[ addr++ ];
      }
      if ( (remain -= last) == 0 ) return false;
    }

    // For the read view with the dictionary ROM mapped, bytes from C000h on change the selected
    // dictionary bank, not main RAM.
    if ( this.extRomEnabled && !write ) {
      int boff = copyClamped( src, addr, 0xC000, this.mainRam, addr, remain );
      if ( (remain -= boff) == 0) return false;

      System.arraycopy(
        src,
        addr + boff,
        this.dicRom,
        this.extRomBankOffset | ((addr + boff) & 0x3fff),
        remain );

      return false;
    }
    else if ( !this.extendedMode && this.gvramEnabled ) {
      int boff = copyClamped( src, addr, 0xC000, this.mainRam, addr, remain );
      if ((remain -= boff) == 0) return false;

      // In plane mode bytes from C000h on change only the selected plane byte of each GVRAM cell.
      mergePlane( this.gvram, this.planeShift, (addr+boff) - 0xC000, src, (addr+boff), remain );
      return false;
    }

    if ( this.textView == this.mainRam ) {
      System.arraycopy( src, addr, this.mainRam, addr, remain );
    }
    else {
      // With text VRAM mapped, bytes from F000h on go into textView rather than main RAM.
      int boff = copyClamped( src, addr, 0xf000, this.mainRam, addr, remain );
      if ((remain -= boff) == 0) return false;

      System.arraycopy( src, (addr+boff), this.textView, (addr+boff), remain );
    }

    return false;
  }
}
