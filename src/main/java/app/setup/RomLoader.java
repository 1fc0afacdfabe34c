/*
 * Holds two character ROM images in one 64K-entry table, the first in the low 16 bits of each
 * entry and the second in the high 16 bits, and serves them as bytes through address and read
 * calls. The constructor without a flag sets addressHigh to -1, which makes reads use latchA and
 * the table's upper half. The other constructor keeps addressHigh as a second address for row
 * reads. Entries start with all bits set, and a byte read past a file's end also becomes 0xff
 * because read's -1 is masked.
 */
package app.setup;

import emu.j80.MachineConfig;
import font.truetype.Format;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public final class RomLoader {

    private int[] table = new int[65536];

    private int addressHigh;
    private int addressLow;
    private int latchA;

    private boolean highByteMode;

    public RomLoader(MachineConfig mx) {
        Arrays.fill(table, 0xffffffff);
        loadRom(1, mx.romFiles[6], mx.romOffsets[6], mx.romOptions[6]);
        loadRom(2, mx.romFiles[7], mx.romOffsets[7], mx.romOptions[7]);
        addressHigh = -1;
        reset();
    }

    public RomLoader(MachineConfig mx, boolean uiFont) {
        Arrays.fill(table, 0xffffffff);
        loadRom(1, mx.romFiles[6], mx.romOffsets[6], mx.romOptions[6]);
        loadRom(2, mx.romFiles[7], mx.romOffsets[7], mx.romOptions[7]);
        highByteMode = uiFont;
        reset();
    }

    private void loadRom(int no, String file, long offset, String option) {
        final String label = "漢字ROM[JIS" + no + "]";
        boolean error = false;
        BufferedInputStream in = null;
        try {
            // With a null file this half of every entry stays all ones.
            if (file != null) {
                in = new BufferedInputStream(new FileInputStream(file));
                // Skips offset leading bytes of the file.
                for (long i = 0; i < offset; ++i) {
                    in.read();
                }
                int i = 0;
                if (no == 1) {
                    // With -8bit the low bytes of all 65536 entries come first, then a second 64K
                    // run fills bits 8 to 15.
                    if (option != null && option.equals("-8bit")) {
						for (; i < 65536; ++i) {
							table[i] = (table[i] & ~0xff) | (in.read() & 0xff);
						}
						for (i = 0; i < 65536; ++i) {
							table[i] = (table[i] & ~0xff00) | ((in.read() & 0xff) << 8);
						}
					} else {
						// Otherwise each entry takes two consecutive bytes, the first as its high
						// byte.
						for (; i < 65536; ++i) {
							table[i] = (table[i] & ~0xffff) | ((in.read() & 0xff) << 8) | (in.read() & 0xff);
						}
					}
                } else if (option != null && option.equals("-n80")) {
					// the first 16K and the rest are placed at rearranged addresses
					for (; i < 0x4000; ++i) {
						// Example: i 0x1000 lands at 0xc000, i 0 at 0xd800 and i 0x800 at 0xf800,
						// so every target here has 0xc000 set.
						int addr = (i & 0x7ff)
								| 0xc000 | ((i & 0x800) << 2)
								| (((i - 0x1000) >>> 1) & 0x1800);
						table[addr] = (table[addr] & 0xffff) | ((in.read() & 0xff) << 24) | ((in.read() & 0xff) << 16);
					}
					for (; i < 0x10000; ++i) {
						// Example: i 0x4000 lands at 0x2000 and i 0x6000 at 0, so each pair of 8K
						// blocks is swapped.
						int addr = (i & 0x1fff)
								| ((i - 0x4000) & 0xc000)
								| ((i ^ 0x2000) & 0x2000);
						table[addr] = (table[addr] & 0xffff) | ((in.read() & 0xff) << 24) | ((in.read() & 0xff) << 16);
					}
				} else {
					for (i = 0; i < 65536; ++i) {
						table[i] = (table[i] & 0xffff) | ((in.read() & 0xff) << 24)
								| ((in.read() & 0xff) << 16);
					}
				}
            }
        } catch (IOException eb) {
            Format.logError(label, eb);
            error = true;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException eb) {
                    Format.warn(label, eb);
                }
            }
        }
        // A failed read keeps whatever bytes were stored before the failure and logs no success
        // line.
        if (error) {
            return;
        }
        // The log shows the file, then the offset in hex when it is nonzero, then the option when
        // one is given.
        Format.log(label,
                option == null
                        ? (offset == 0 ? file : file + " 0x"
                        + Format.toHex(offset, 3))
                        : (offset == 0 ? file + ' ' + option : file + " 0x"
                        + Format.toHex(offset, 3) + ' ' + option));
    }

    /**
     * Both latch values read back as 0xff through readLow and readHigh until latch is called.
     */
    public final void reset() {
        if (addressHigh == -1) {
            addressLow = 0;
            latchA = 0xffffffff;
            highByteMode = false;
        } else {
            addressLow = addressHigh = 0;
            latchA = 65535;
        }
    }

    public final void setAddressLow(int dw) {
        // dw must fit in 8 bits, because a larger value would spill into the high byte.
        addressLow = (addressLow & 0xff00) | dw;
    }

    public final void setAddressHigh(int dw) {
        addressLow = (addressLow & 0x00ff) | (dw << 8);
    }

    /**
     * Only a true argument captures the entry at addressLow, and a false one keeps the old latch.
     */
    public final void latch(boolean init) {
        if (init) {
            latchA = table[addressLow];
        }
    }

    public final void setHighByteMode(int mode) {
        highByteMode = mode == 1;
    }

    public final void setAddressHighLow(int dw) {
        addressHigh = (addressHigh & 0xff00) | dw;
    }

    public final void setAddressHighHigh(int dw) {
        addressHigh = (addressHigh & 0x00ff) | (dw << 8);
    }

    /**
     * With addressHigh negative and highByteMode set, this reads bits 16 to 23 of the live entry;
     * otherwise it reads the low byte of the latch or of the entry.
     */
    public final int readLow() {
        return ((addressHigh >= 0) ? (highByteMode ? table[addressLow] : latchA)
                : (highByteMode ? (table[addressLow] >>> 16) : latchA)) & 0xff;
    }

    public final int readHigh() {
        if (addressHigh >= 0) {
            return ((highByteMode ? (table[addressLow] >>> 8) : (latchA >>> 8)) & 0xff);
        }
        // No mask is needed here, because an unsigned shift by 24 leaves only 8 bits.
        return highByteMode ? (table[addressLow] >>> 24) : ((latchA >>> 8) & 0xff);
    }

    /**
     * Row reads index the table by addressHigh and return bytes from the second image's half.
     */
    public final int readRowLow() {
        return ((table[addressHigh] >>> 16) & 0xff);
    }

    public final int readRowHigh() {
        return (table[addressHigh] >>> 24);
    }
}
