/*
 * Beep and CMD SING board with an optional PCG chip, used as the base of the onboard OPN and OPNA
 * boards. The sing level added to every sample comes from singVolume, but only while sing is
 * enabled (bit 11 of the mode) and bit 7 of the last setInverted signal is set; setType and
 * setInverted recompute it. The chip exists only when getSoundName(0x03) is non-null, so
 * subclasses that clear that name must avoid nextSample and use the protected helpers, which
 * return the beep and sing part alone.
 */
package hal.sound.boards;

import hal8999.core.ClockSource;
import hal8999.core.ToneGenerator;
import hal8999.drum.synth.PsgGenerator;
import app.setup.ControllerPort;
import hal8999.j80.bus.CpuBase;
import app.ppi.PpiHost;
import emu.j80.MachineConfig;
import app.setup.ShiftRegister;
import font.truetype.Format;

public class Pcg8800Board extends ToneGenerator
{
	/**
	 * Despite the name, this is true when CMD SING is enabled: setType stores true when bit 11 is
	 * set.
	 */
	private boolean		singOff;
	private boolean		singLatched;
	/**
	 * Sing amplitude from channel 0, applied only when singLevel is recomputed.
	 */
	private int			singVolume;
	/**
	 * singVolume while sing is enabled and bit 7 is latched, else 0; this is what every sample
	 * adds.
	 */
	private int			singLevel;
	public PsgGenerator	chip;
	private int			cachedWait;
	
	public Pcg8800Board(MachineConfig config, ShiftRegister dispatcher, CpuBase cpu, ControllerPort port,
					PpiHost ppi)
	{
		super(config, dispatcher, cpu, port, ppi);
		int[] arr = config.slotTables[0][0];
		
		// Starts inverted from bit 11 so the setType call below always passes its equality check,
		// stores the real state and logs it.
		this.singOff = (config.mode & 0x800) == 0x000;
		setType(config.mode);
		
		// subclasses without a PCG report no name for channel 3
		if (getSoundName(0x03) != null) {
			// getSoundName runs virtually during construction, so a subclass returning null for
			// channel 3 leaves chip null.
			this.chip = new PsgGenerator(3993600, rate, arr[3]);
		}
	}
	
	public void setInverted(int signal)
	{
		super.setInverted(signal);
		// singLatched follows bit 7 even while CMD SING is disabled.
		singLatched = (signal & 0x80) == 0x80;
		singLevel = singOff && singLatched ? singVolume : 0;
	}
	
	public void setMuted(boolean b)
	{
		super.setMuted(b);
		
		PsgGenerator g = this.chip;
		if (g != null) {
			// The null check covers subclasses that have no PCG chip.
			g.reset(b);
		}
	}
	
	public final ClockSource createChannel(int mode, int id, int[] arr)
	{
		if (mode == 1) {
			// Channel boards here get isNb false, whereas Pcg8100Board and OpnBoard pass true.
			this.logger = Board.create(id, rate, false, dispatcher, arr);
			return descriptor.attachDevice(this.logger);
		}
		else if (mode == 2) {
			storage = SoundBoard.create(id, rate, false, dispatcher, arr);
			return descriptor.attachDevice(storage);
		}
		else {
			media = SoundAdapter.create(id, rate, arr);
			return config.attach(media);
		}
	}
	
	public int nextSample(int bit)
	{
		// chip must be non-null; subclasses without it override this.
		return nextValue(bit, singLevel)//
				+ chip.nextSample();
	}
	
	public int nextSampleKept(int bit)
	{
		return nextOutput(bit, singLevel)//
				+ (cachedWait = chip.nextSample());
	}
	
	public int getLastOutput()
	{
		return super.getLastOutput() + cachedWait;
	}
	
	protected final int readWaitWithSing(int bit)
	{
		return nextValue(bit, singLevel);
	}
	
	protected final int writeWaitWithSing(int bit)
	{
		return nextOutput(bit, singLevel);
	}
	
	/**
	 * Parent's last output without this class's PCG term.
	 */
	protected final int baseWait()
	{
		return super.getLastOutput();
	}
	
	public void setWaveform(int bit, int value)
	{
		switch (bit) {
			case 0x00:
				super.setWaveform(bit, value);
				// Precedence gives 0x3FFF >>> (5 - value): value 5 gives 16383, 3 gives 4095, 1
				// gives 1023, 0 gives silence. The result reaches samples only at the next
				// setInverted or setType.
				singVolume = value != 0x00 ? 0x3FFF >>> 5 - value : 0;
				break;
			case 0x01:
				super.setWaveform(bit, value);
				break;
			case 0x02:
				// Channel 2 is ignored.
				break;
			case 0x03:
				chip.setVolume(value);
				break;
		}
	}
	
	public String getSoundName(int bit)
	{
		switch (bit) {
			case 0x00:
				return "BEEP / CMD SING";
			case 0x01:
				return super.getSoundName(bit);
			case 0x02:
				return null;
				
			case 0x03:
				return "PCG8800";
		}
		return null;
	}
	
	// bit 11 enables CMD SING output
	public final void setType(int type)
	{
		boolean b;
		// Returns early when the enable state is unchanged, so repeated calls neither log nor
		// touch singLevel.
		if ((b = (type & 0x800) == 0x800) == singOff) {
			return;
		}
		else {
			this.singOff = b;
			this.singLevel = b && singLatched ? singVolume : 0;
			Format.logState("CMD SING", b);
		}
	}
}
