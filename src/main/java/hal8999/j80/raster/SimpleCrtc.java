package hal8999.j80.raster;

import emu.j80.MachineConfig;

/**
 * CRTC character generator emulation class.
 *
 * <p>This class is responsible for setting the character data. This
 * consists of an old-style PCG sub-system.</p>
 */
public final class SimpleCrtc extends PcgCrtc {
	/**
	 * Constructor.
	 *
	 * @param conf configuration.
	 */
	public SimpleCrtc(MachineConfig conf) {
		super(conf, 256);
		startOffset = 0;
		endOffset = 0;
	}

	/**
	 * Reset the PCG memory system.
	 */
	final void reset() {
	}

	/**
	 * Apply and translate CRTC settings.
	 *
	 * @param v the settings register value.
	 */
	final int applyMode(int v) {
		// Bit 4 moves the window start to 0x200 while the end stays 0. v is returned as given,
		// without translation.
		startOffset = ((v & 0x10) == 0x00 ? 0x000 : 0x200);
		return v;
	}
}
