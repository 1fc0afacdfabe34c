/*
 * Draws text cells into a shared pixel buffer and keeps the palette used for them in step with a
 * mode read from the masked CRTC. Each cell is filled row by row, 0x500 apart, either as a blank
 * cell, as a three-plane colour glyph, or as a one-bit glyph with optional top and bottom lines,
 * and any rows past the glyph are padded with the background. The palette is either the register
 * array itself or patternBuffer, a copy of it; the choice is redone whenever the mode flips.
 * Writes to ports B and C each latch half of a palette override, which is applied only once both
 * halves are present, in either order.
 */
package hal8999.j80.raster;

import hal8999.core.ClockSource;
import emu.j80.MachineConfig;
import app.setup.Config;

/**
 * Crtc2 variant whose palette can differ from the registers in one entry, set through a latched
 * data/control pair on the 8255's ports B and C; its reset and port A writes do nothing and its
 * port reads always give 0.
 */
public final class ToneChannel extends Crtc2 implements ClockSource {

	/**
	 * Filled from registers 0..8 by resetPalette; commitSweep and reset restore the old entry
	 * currentIndex before moving it, so at most that one entry holds registers[currentValue]
	 * instead of its own register.
	 */
	private int[] patternBuffer = new int[9];
	/**
	 * pendingData and pendingSelect hold -1 while nothing is latched.
	 */
	private int pendingData, pendingSelect, currentIndex, currentValue;
	private final MaskedCrtc tgvdc;

	public ToneChannel(MachineConfig machine, int[] memory, MaskedCrtc tgvdc, Config config) {
		// The constructor that only allocates: the public one would load the colours before
		// patternBuffer and tgvdc are set.
		super(machine, memory, (Crtc) tgvdc, config);
		this.tgvdc = tgvdc;
		saveScreen(0, machine.crtFiles[0]);
		// Must follow the tgvdc assignment, since reset reaches selectBuffer, which queries tgvdc.
		reset(0);
	}

	public final void reset(int operation) {
		initState(0xC000);
		pendingData = pendingSelect = -1;
		// Restores the overridden entry before currentIndex moves; index 0 paired with value 0
		// then leaves no entry differing from its register.
		patternBuffer[currentIndex] = registers[currentIndex];
		currentIndex = currentValue = 0;
		selectBuffer();
		markDirty(Integer.MIN_VALUE);
	}

	// Every cell row is 8 pixels wide and drawn twice, 640 pixels apart; rows are 0x500 apart.
	final void drawGlyphRow(int pos, int length, int code, int background, int foreground, boolean gap) {
		// Exclusive offset at which the closing background fill stops.
		int end;
		final int attr = code & 0x3000;
		// Blank cell: attr 0x1000 or 0x3000 always blanks it, 0x2000 only when gap is false; the
		// whole cell then falls to the background loop in registers[0].
		if (attr != 0 && (!gap || attr != 0x2000)) {
			end = pos + length;
			background = registers[0];
		}

		else if (tgvdc.isOutOfBounds(code)) {
			// colour index 7 stands for the foreground while this cell is drawn
			final int saved = palette[7];
			palette[7] = foreground;
			end = pos + length;
			// 0x2800 is eight rows of 0x500, so at most eight glyph rows are drawn; a 12-row cell
			// (0xC00 × 5 = 0x3C00) gets eight glyph rows and four background rows.
			final int limit = length > 0x2800 ? pos + 0x2800 : end;
			int row = 0;
			final int[] r = tgvdc.getRow(code);
			for (; pos < limit; pos += 0x500) {
				// The row int packs three planes, bits 0-7, 8-15 and 16-23, leftmost pixel in the
				// top bit of each; pixel 0 takes bits 7, 15 and 23 as a 3-bit palette index.
				final int bits = r[row++];
				final int mid = bits >>> 7;
				final int high = bits >>> 14;
				pixelBuffer[pos + 640] = pixelBuffer[pos] = palette[(bits & 0x80 | mid & 0x100 | high & 0x200) >>> 7];
				pixelBuffer[pos + 641] = pixelBuffer[pos + 1] = palette[(bits & 0x40 | mid & 0x80 | high & 0x100) >>> 6];
				pixelBuffer[pos + 642] = pixelBuffer[pos + 2] = palette[(bits & 0x20 | mid & 0x40 | high & 0x80) >>> 5];
				pixelBuffer[pos + 643] = pixelBuffer[pos + 3] = palette[(bits & 0x10 | mid & 0x20 | high & 0x40) >>> 4];
				pixelBuffer[pos + 644] = pixelBuffer[pos + 4] = palette[(bits & 8 | mid & 0x10 | high & 0x20) >>> 3];
				pixelBuffer[pos + 645] = pixelBuffer[pos + 5] = palette[(bits & 4 | mid & 8 | high & 0x10) >>> 2];
				pixelBuffer[pos + 646] = pixelBuffer[pos + 6] = palette[(bits & 2 | mid & 4 | high & 8) >>> 1];
				pixelBuffer[pos + 647] = pixelBuffer[pos + 7] = palette[bits & 1 | mid & 2 | high & 4];
			}
			// Restored before palette[0] is read so the background padding uses the unchanged
			// palette.
			palette[7] = saved;
			background = palette[0];
		}

		else {
			int limit;
			int row;
			// Bits 16-17 of code choose no line, a top line, a bottom line, or both.
			switch (code & 0x30000) {
			case 0:
				end = pos + length;
				limit = length > 0x2800 ? pos + 0x2800 : end;
				row = 0;
				break;
			case 0x10000:
				end = pos + length;
				// top row in foreground
				pixelBuffer[pos] = pixelBuffer[pos + 1] = pixelBuffer[pos + 2] = pixelBuffer[pos + 3] = pixelBuffer[pos + 4] = pixelBuffer[pos + 5] = pixelBuffer[pos + 6] = pixelBuffer[pos + 7] = pixelBuffer[pos + 640] = pixelBuffer[pos + 641] = pixelBuffer[pos + 642] = pixelBuffer[pos + 643] = pixelBuffer[pos + 644] = pixelBuffer[pos + 645] = pixelBuffer[pos + 646] = pixelBuffer[pos + 647] = foreground;
				pos += 0x500;
				// pos has already moved one row, so 0x2300 keeps the total at eight rows, the
				// first being the line.
				limit = length > 0x2800 ? pos + 0x2300 : end;
				row = 1;
				break;
			case 0x20000:
				// end stops one row early so the background loop leaves the bottom line alone;
				// with a short cell limit equals end, so the glyph also skips that last row.
				end = pos + length - 0x500;
				// bottom row in foreground
				pixelBuffer[end] = pixelBuffer[end + 1] = pixelBuffer[end + 2] = pixelBuffer[end + 3] = pixelBuffer[end + 4] = pixelBuffer[end + 5] = pixelBuffer[end + 6] = pixelBuffer[end + 7] = pixelBuffer[end + 640] = pixelBuffer[end + 641] = pixelBuffer[end + 642] = pixelBuffer[end + 643] = pixelBuffer[end + 644] = pixelBuffer[end + 645] = pixelBuffer[end + 646] = pixelBuffer[end + 647] = foreground;
				limit = length > 0x2800 ? pos + 0x2800 : end;
				row = 0;
				break;
			default:
				end = pos + length - 0x500;
				// top and bottom rows in foreground
				pixelBuffer[end] = pixelBuffer[end + 1] = pixelBuffer[end + 2] = pixelBuffer[end + 3] = pixelBuffer[end + 4] = pixelBuffer[end + 5] = pixelBuffer[end + 6] = pixelBuffer[end + 7] = pixelBuffer[end + 640] = pixelBuffer[end + 641] = pixelBuffer[end + 642] = pixelBuffer[end + 643] = pixelBuffer[end + 644] = pixelBuffer[end + 645] = pixelBuffer[end + 646] = pixelBuffer[end + 647] = pixelBuffer[pos] = pixelBuffer[pos + 1] = pixelBuffer[pos + 2] = pixelBuffer[pos + 3] = pixelBuffer[pos + 4] = pixelBuffer[pos + 5] = pixelBuffer[pos + 6] = pixelBuffer[pos + 7] = pixelBuffer[pos + 640] = pixelBuffer[pos + 641] = pixelBuffer[pos + 642] = pixelBuffer[pos + 643] = pixelBuffer[pos + 644] = pixelBuffer[pos + 645] = pixelBuffer[pos + 646] = pixelBuffer[pos + 647] = foreground;
				pos += 0x500;
				limit = length > 0x2800 ? pos + 0x2300 : end;
				row = 1;
				break;
			}
			final int[] r = tgvdc.getRow(code);
			for (; pos < limit; pos += 0x500) {
				final int bits = r[row++];
				pixelBuffer[pos + 640] = pixelBuffer[pos] = (bits & 0x80) == 0 ? background : foreground;
				pixelBuffer[pos + 641] = pixelBuffer[pos + 1] = (bits & 0x40) == 0 ? background : foreground;
				pixelBuffer[pos + 642] = pixelBuffer[pos + 2] = (bits & 0x20) == 0 ? background : foreground;
				pixelBuffer[pos + 643] = pixelBuffer[pos + 3] = (bits & 0x10) == 0 ? background : foreground;
				pixelBuffer[pos + 644] = pixelBuffer[pos + 4] = (bits & 8) == 0 ? background : foreground;
				pixelBuffer[pos + 645] = pixelBuffer[pos + 5] = (bits & 4) == 0 ? background : foreground;
				pixelBuffer[pos + 646] = pixelBuffer[pos + 6] = (bits & 2) == 0 ? background : foreground;
				pixelBuffer[pos + 647] = pixelBuffer[pos + 7] = (bits & 1) == 0 ? background : foreground;
			}
		}

		// remaining rows in background
		for (; pos < end; pos += 0x500) {
			pixelBuffer[pos + 640] = pixelBuffer[pos] = background;
			pixelBuffer[pos + 641] = pixelBuffer[pos + 1] = background;
			pixelBuffer[pos + 642] = pixelBuffer[pos + 2] = background;
			pixelBuffer[pos + 643] = pixelBuffer[pos + 3] = background;
			pixelBuffer[pos + 644] = pixelBuffer[pos + 4] = background;
			pixelBuffer[pos + 645] = pixelBuffer[pos + 5] = background;
			pixelBuffer[pos + 646] = pixelBuffer[pos + 6] = background;
			pixelBuffer[pos + 647] = pixelBuffer[pos + 7] = background;
		}
	}

	final void resetPalette(int value) {
		// i advances inside the body, after registers[i] is read.
		for (int i = 0; i < 9;) {
			patternBuffer[i] = registers[i++];
		}
		// Reapplies the current override on top of the fresh copy.
		patternBuffer[currentIndex] = registers[currentValue];
		selectBuffer();
	}

	private void selectBuffer() {
		// blankColor is taken from whichever palette is now in use.
		palette = tgvdc.isWideMode() ? patternBuffer : registers;
		blankColor = palette[0];
	}

	public final int lookupColor(int index) {
		// changed is true when bit 3 of index disagrees with the current mode, e.g. 0x08 while not
		// wide.
		boolean changed = (index & 0x08) == 0x08 ^ tgvdc.isWideMode();
		index = tgvdc.applyMode(index);
		if (changed) {
			// Runs after applyMode, so it reads the mode as applyMode leaves it.
			selectBuffer();
			markDirty(Integer.MIN_VALUE);
		}
		return index;
	}

	public final void resetPpi() {
	}

	public final void writePpiA(int i, int offset) {
	}

	public final void writePpiB(int addr, int value) {
		pendingData = value;
		// Without a latched select, the data waits for a later port C write.
		if (pendingSelect == -1) return;
		commitSweep();
	}

	public final void writePpiC(int addr, int value, int mask) {
		// Only when mask has no bit in its upper nibble does value >> 6 reach setMask; the lower
		// nibble is handled the same way below.
		if ((mask & 0xF0) == 0) {
			tgvdc.setMask(value >> 6);
		}
		if ((mask & 0x0F) == 0) {
			pendingSelect = value & 3;
			// Selects 0 and 3 cancel the latched select instead of latching.
			if (pendingSelect == 0 || pendingSelect == 3) {
				pendingSelect = -1;
				return;
			}
			if (pendingData == -1) return;
			commitSweep();
		}
	}

	private void commitSweep() {
		// Select 1 picks entries 4-7, select 2 entries 0-3; data 0x0D with select 1 gives index (1
		// << 2) | 1 = 5 and value 0x0D >>> 2 = 3.
		final int index = ((2 - pendingSelect) << 2) | (pendingData & 3);
		final int value = (pendingData & 0x1F) >>> 2;
		// Both latches clear, so the next override needs fresh writes to both ports.
		pendingSelect = pendingData = -1;
		patternBuffer[currentIndex] = registers[currentIndex];
		patternBuffer[index] = registers[value];
		currentIndex = index;
		currentValue = value;
		// Only while wide mode is on is patternBuffer the live palette, so only then do blankColor
		// and the screen need refreshing.
		if (tgvdc.isWideMode()) {
			blankColor = palette[0];
			markDirty(Integer.MIN_VALUE);
		}
	}

	public final int readPpiA(int addr) {
		return 0;
	}

	public final int readPpiB(int addr) {
		return 0;
	}

	public final int readPpiC(int addr) {
		return 0;
	}

}
