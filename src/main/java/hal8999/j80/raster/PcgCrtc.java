package hal8999.j80.raster;

import emu.j80.MachineConfig;

/**
 * CRTC character generator emulation class.
 *
 * <p>This class is responsible for setting the character data. This
 * consists of PCG emulation logic.</p>
 */
public class PcgCrtc extends Crtc {
	/**
	 * Whether the control port may toggle the window.
	 */
	private boolean attrEnabled;

	/**
	 * Mode flag (bit 2 of the mode value).
	 */
	private boolean inverted;

	/**
	 * Window toggle state set through the control port.
	 */
	private boolean toggled;

	/**
	 * Enable PCG flag.
	 */
	private boolean enabled;

	/**
	 * Left edge of allowed area.
	 */
	protected int startOffset;

	/**
	 * Right edge of allowed area.
	 */
	protected int endOffset;

	/**
	 * PCG pattern data.
	 */
	protected int pattern;

	/**
	 * PCG column number.
	 */
	protected int column;

	/**
	 * PCG row number.
	 */
	protected int row;

	/**
	 * Mirror mode.
	 */
	private boolean mirror;

	/**
	 * A bitmap of character indexes, which have been written to.
	 */
	private boolean[] dirty;

	/**
	 * The largest address in the dirty map.
	 */
	private int dirtyMax;

	/**
	 * The smallest address in the dirty map (used for clearing).
	 */
	private int dirtyMin;

	/**
	 * Constructor.
	 *
	 * @param conf configuration.
	 */
	protected PcgCrtc(MachineConfig conf, int pcgLen) {
		super(conf);
		// There is one flag per character up to the end of the PCG range, for example 640 for 128
		// PCG characters.
		dirty = new boolean[512 + pcgLen];
		// PCG glyphs start at character 0x200, after the font and the generated block characters.
		loadFont(
			"PCG+",
			512,
			pcgLen,
			conf.romFiles[3],
			conf.romOffsets[3],
			conf.romOptions[3]
		);
	}

	/**
	 * Constructor.
	 *
	 * @param conf configuration.
	 */
	public PcgCrtc(MachineConfig conf) {
		this(conf, 128);
		enabled = conf.pcgFlag;
		attrEnabled = conf.newType;
		inverted = false;
		startOffset = 0;
		// -1 means no pattern write is pending for setControl.
		row = -1;
	}

	/**
	 * Copy a glyph line from another character.
	 *
	 * @param src the source character index
	 * @param ch the target character index
	 * @param pt the line within the character
	 */
	protected void copyCell(int src, int ch, int pt) {
		planes[ch][pt] = planes[src][pt];
		planes[ch | 0x400][pt] = nibbleSpread[planes[src][pt] >>> 4];
		planes[ch | 0x800][pt] = nibbleSpread[planes[src][pt] & 15];
	}

	/**
	 * Reset the PCG memory system.
	 */
	void reset() {
		toggled = true;
		updateOffsets();
		// 511 and dirty.length form an empty range, which flushDirty detects through dirtyMax <
		// 512.
		dirtyMax = 511;
		dirtyMin = dirty.length;
	}

	/**
	 * Set the attached port for PCG pattern data.
	 *
	 * @param newValue the pattern byte
	 */
	public final void setPattern(int newValue) {
		pattern = newValue;
	}

	/**
	 * Set the attached port for PCG column address.
	 *
	 * @param newValue the column address
	 */
	public final void setColumn(int newValue) {
		column = newValue;
	}

	/**
	 * Set the attached port for PCG pattern control.
	 *
	 * @param newValue the control value
	 */
	public void setControl(int newValue) {
		// Bit 4 set latches row and mirror, and the write happens on the next value with bit 4
		// clear. A following clear value does not write again.
		if ((newValue & 0x10) == 0x10) {
			row = newValue & 0x03;
			mirror = (newValue & 0x20) == 0x20;
		} else if (row >= 0) {
			flushCell();
			row = -1;
		}
		if (!attrEnabled) return;
		// Bit 2 clear means toggled, and offsets are recomputed only when that state changes.
		boolean tgl = (newValue & 0x04) == 0;
		if (tgl ^ toggled) {
			toggled = tgl;
			updateOffsets();
		}
	}

	/**
	 * Update the window offsets from the current flags.
	 */
	protected void updateOffsets() {
		// With attribute control, the window also opens while inverted, but only when toggled.
		boolean el = (attrEnabled ?  (enabled && (toggled || !inverted)) : enabled);
		endOffset = el ? 0x180 : 0;
	}

	/**
	 * Update the video RAM cell.
	 */
	protected void flushCell() {
		// Row 0-3 and column 0-255 give pt 0-0x3FF, which means characters 0x200-0x27F with pt & 7
		// as the line. For example, row 1 and column 0x13 give character 0x222, line 3.
		int pt = (row << 8) + column;
		int ch = (pt >>> 3) | 0x200;

		if (mirror) {
			// Mirror copies the same line of font character 0x80-0xFF (0xA2 in that example) and
			// ignores pattern.
			copyCell((pt >>> 3) | 0x80, ch, (pt & 7));
		} else {
			writeCell(pattern, ch, (pt & 7));
		}
		markDirty(ch);
	}

	/**
	 * Mark a mutative operation for video RAM.
	 *
	 * @param i the character index
	 */
	protected final void markDirty(int i) {
		dirty[i] = true;
		if (i > dirtyMax) {
			dirtyMax = i;
		}
		if (i < dirtyMin) {
			dirtyMin = i;
		}
	}

	/**
	 * Get the offset where the active window starts.
	 *
	 * @return the address where the active window starts
	 */
	final int getWindowStart() {
		return startOffset;
	}

	/**
	 * Get the offset where the active window ends.
	 *
	 * @return the address where the active window ends
	 */
	final int getWindowEnd() {
		return endOffset;
	}

	/**
	 * Check for dirty cell.
	 *
	 * @param addr the address to check for dirtiness
	 * @return true if the value isn't known to match the last flushing
	 */
	final boolean isDirty(int addr) {
		int i = addr & 0x3FF;
		return i < dirty.length && dirty[i];
	}

	/**
	 * Mark all dirty cells as flushed.
	 */
	final void flushDirty() {
		if (dirtyMax < 512) return;
		// Only the range touched since the last flush is cleared.
		for (int off = dirtyMin; off <= dirtyMax; ++off) {
			dirty[off] = false;
		}
		dirtyMax = 511;
		dirtyMin = dirty.length;
	}

	/**
	 * Apply and translate CRTC settings.
	 *
	 * @param v the settings register value.
	 */
	int applyMode(int v) {
		// Bits 0-2 are the same bits getMode returns, so applyMode(getMode()) restores this state.
		enabled = ((v & 1) == 1);
		attrEnabled = ((v & 2) == 2);
		inverted = ((v & 4) == 4);
		updateOffsets();
		return getMode();
	}

	/**
	 * Translate CRTC settings for save.
	 */
	int getMode() {
		return
			(inverted ? 0x04 : 0x00) |
			(attrEnabled ? 0x02 : 0x00) |
			(enabled ? 0x01 : 0x00);
	}
}
