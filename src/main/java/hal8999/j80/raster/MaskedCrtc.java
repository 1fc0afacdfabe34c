package hal8999.j80.raster;

import emu.j80.MachineConfig;

/**
 * CRTC character generator emulation class.
 *
 * <p>This class is responsible for setting the character data. This
 * consists of PCG emulation logic.</p>
 */
public final class MaskedCrtc extends PcgCrtc {
	/**
	 * Wide mode flag.
	 */
	private boolean wide = true;

	/**
	 * Address from which cells are out of bounds.
	 */
	private int limit = (wide ? 0x200 : 0x300);

	/**
	 * Write mode.
	 */
	private int writeMode;

	/**
	 * Constructor.
	 *
	 * @param conf configuration.
	 */
	public MaskedCrtc(MachineConfig conf) {
		// While the parent constructors run, writeCell executes here with writeMode still 0. Over
		// zeroed planes, mode 0 stores the plain byte.
		super(conf);
	}

	/**
	 * Reset the RAM system.
	 */
	final void reset() {
		super.reset();
		// Mode 3 writes all three bytes.
		writeMode = 3;
	}

	/**
	 * Set the mask for direct write.
	 *
	 * @param mask the hardware mask
	 */
	final void setMask(int mask) {
		writeMode = mask;
	}

	/**
	 * Direct write to a video RAM cell.
	 *
	 * <p>Depending on the write mode, the value is stored into the low byte
	 * and optionally the middle or high byte, keeping the other bytes.</p>
	 */
	protected final void writeCell(int value, int ch, int pt) {
		int vNibble = nibbleSpread[value >>> 4];
		int nibble = nibbleSpread[value & 15];

		int[] vRow = planes[ch | 0x400];
		int[] row = planes[ch | 0x800];
		// Each cell packs three bytes, and the mode chooses which ones are replaced. Any other
		// mode writes nothing. For example, mode 1 with value 0x3C over 0x123456 gives 0x123C3C.
		switch (writeMode) {

		case 0:
			planes[ch][pt] = (planes[ch][pt] & 0x00FFFF00) | value;
			vRow[pt] = (vRow[pt] & 0x00FFFF00) | vNibble;
			row[pt] = (row[pt] & 0x00FFFF00) | nibble;
			break;

		case 1:
			planes[ch][pt] = (planes[ch][pt] & 0x00FF0000) | (value << 8) | value;
			vRow[pt] = (vRow[pt] & 0x00FF0000) | (vNibble << 8) | vNibble;
			row[pt] = (row[pt] & 0x00FF0000) | (nibble << 8) | nibble;
			break;

		case 2:
			planes[ch][pt] = (planes[ch][pt] & 0x0000FF00) | (value << 16) | value;
			vRow[pt] = (vRow[pt] & 0x0000FF00) | (vNibble << 16) | vNibble;
			row[pt] = (row[pt] & 0x0000FF00) | (nibble << 16) | nibble;
			break;

		case 3:
			planes[ch][pt] = (value << 16) | (value << 8) | value;
			vRow[pt] = (vNibble << 16) | (vNibble << 8) | vNibble;
			row[pt] = (nibble << 16) | (nibble << 8) | nibble;
			break;
		}
	}

	/**
	 * Update the video RAM cell.
	 */
	protected final void copyCell(int src, int ch, int pt) {
		// This goes through writeCell, so a mirrored line obeys the current write mode.
		writeCell(planes[src][pt], ch, pt);
	}

	/**
	 * Check for wide mode.
	 */
	final boolean isWideMode() {
		return wide;
	}

	/**
	 * Check if VRAM address is out of bounds.
	 *
	 * @param address the address to check out.
	 */
	final boolean isOutOfBounds(int address) {
		// Only the low 10 bits count. Wide mode puts 0x200-0x3FF out of bounds, and narrow mode
		// puts 0x300-0x3FF out of bounds.
		if ((address & 0x3FF) >= limit) {
			return true;
		}
		return false;
	}

	/**
	 * Apply and translate CRTC settings.
	 *
	 * @param v the settings register value.
	 */
	final int applyMode(int v) {
		super.applyMode(v);
		// Bit 3 selects wide mode, and limit must be recomputed to match.
		wide = ((v & 8) == 8);
		limit = (wide ? 0x200 : 0x300);
		return getMode();
	}

	/**
	 * Translate CRTC settings for save.
	 */
	final int getMode() {
		return
			(wide ? 0x08 : 0x00) |
			super.getMode();
	}
}
