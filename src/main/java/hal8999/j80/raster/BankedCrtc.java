package hal8999.j80.raster;

import emu.j80.MachineConfig;

/**
 * CRTC character generator emulation class.
 *
 * <p>This class is responsible for setting the character data. This
 * consists of banked PCG emulation logic.</p>
 */
public final class BankedCrtc extends PcgCrtc {
	/**
	 * Enable PCG flag.
	 */
	private boolean bankEnabled;

	/**
	 * PCG bank starting area.
	 */
	private int bank;

	/**
	 * PCG mode flags.
	 */
	private int mode;

	/**
	 * Constructor.
	 *
	 * @param conf configuration.
	 */
	public BankedCrtc(MachineConfig conf) {
		// This gives 256 PCG characters, 0x200-0x2FF.
		super(conf, 256);
		bankEnabled = conf.pcgFlag;
	}

	/**
	 * Reset the PCG memory system.
	 */
	final void reset() {
		bank = 0;
		mode = 0;
		updateOffsets();
	}

	/**
	 * Set the attached port for PCG pattern control.
	 *
	 * @param newValue the control value
	 */
	public final void setControl(int newValue) {
		// Unlike the parent class, this ignores the mirror bit and the window toggle bit.
		if ((newValue & 0x10) == 16) {
			row = newValue & 0x03;
		} else if (row >= 0) {
			flushCell();
			row = -1;
		}
	}

	/**
	 * Set the attached port for PCG bank and mode control.
	 *
	 * @param newValue the bank and mode value
	 */
	public final void setBankMode(int newValue) {
		// The 0x400 bank adds 0x80 to the character index, which selects 0x280-0x2FF.
		bank = (newValue & 0x10) == 16 ? 0x400 : 0x000;
		mode = newValue & 0x0F;
		updateOffsets();
	}

	/**
	 * Update the start and end offsets from the mode flags.
	 */
	protected final void updateOffsets() {
		if (bankEnabled) {
			// For example, mode 8 gives 0 to 0x180, mode 0xC gives 0 to 0x200, and mode 0xF gives
			// start 0x280 and end 0x200 - 0x200 = 0.
			startOffset = (mode & 2) == 0 ? 0 : 0x200 | (mode & 1) << 7;
			endOffset = ((mode & 8) == 0 ? 0 : 0x180 + ((mode & 4) << 5)) - ((mode & 2) << 8);
		} else {
			startOffset = 0;
			endOffset = 0;
		}
	}

	/**
	 * Update the video RAM cell.
	 */
	protected final void flushCell() {
		// For example, bank 0x400, row 0 and column 5 give character 0x280, line 5.
		int pt = (row << 8) + column + bank;
		int ch = ((pt >>> 3) | 0x200);

		writeCell(pattern, ch, (pt & 7));
		markDirty(ch);
	}

	/**
	 * Apply and translate CRTC settings.
	 *
	 * @param v the settings register value.
	 */
	final int applyMode(int v) {
		// Only bit 0 is kept, so getMode returns 1 or 0.
		bankEnabled = ((v & 1) == 1);
		updateOffsets();
		return getMode();
	}

	/**
	 * Translate CRTC settings for save.
	 */
	final int getMode() {
		if (bankEnabled) {
			return 1;
		} else {
			return 0;
		}
	}
}
