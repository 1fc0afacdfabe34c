/*
 * Adds a PsgGenerator to the ToneGenerator output: each sample is the base sample plus the
 * generator's next sample, and the kept form caches the generator's share for getLastOutput.
 * Channels 0 to 2 go to the base class and channel 3 sets the generator volume. setType switches
 * the generator's mixed output while no tone is playing. Unlike Pcg8800Board, it always creates
 * the generator and builds channel boards with isNb true.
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

public class Pcg8100Board extends ToneGenerator
{
	public PsgGenerator	chip;
	/**
	 * PsgGenerator share of the last kept sample.
	 */
	private int			cachedWait;
	
	public Pcg8100Board(MachineConfig config, ShiftRegister dispatcher, CpuBase cpu, ControllerPort port,
					PpiHost ppi)
	{
		super(config, dispatcher, cpu, port, ppi);
		int[] arr = config.slotTables[0][0];
		// Uses config.isPc8001, config.newType and entry 3 of the first slot table, with a fixed
		// 3993600 clock.
		this.chip = new PsgGenerator(3993600, rate, config.isPc8001, config.newType, arr[3]);
	}
	
	public final void setMuted(boolean b)
	{
		super.setMuted(b);
		this.chip.reset(b);
	}
	
	public final ClockSource createChannel(int mode, int id, int[] arr)
	{
		// Same three modes as the other boards: mode 1 Board, mode 2 SoundBoard, otherwise
		// SoundAdapter through config.
		if (mode == 1) {
			this.logger = Board.create(id, rate, true, dispatcher, arr);
			return descriptor.attachDevice(this.logger);
		}
		else if (mode == 2) {
			storage = SoundBoard.create(id, rate, true, dispatcher, arr);
			return descriptor.attachDevice(storage);
		}
		else {
			media = SoundAdapter.create(id, rate, arr);
			return config.attach(media);
		}
	}
	
	public int nextSample(int bit)
	{
		return super.nextSample(bit)//
				+ chip.nextSample();
	}
	
	/**
	 * The generator is stepped once per call, so a caller uses this or nextSample for a step, not
	 * both.
	 */
	public int nextSampleKept(int bit)
	{
		return super.nextSampleKept(bit)//
				+ (cachedWait = chip.nextSample());
	}
	
	public final int getLastOutput()
	{
		return super.getLastOutput() + cachedWait;
	}
	
	public final void setWaveform(int bit, int value)
	{
		switch (bit) {
			case 0x00:
			case 0x01:
			case 0x02:
				super.setWaveform(bit, value);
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
			case 0x01:
			case 0x02:
				return super.getSoundName(bit);
				
			case 0x03:
				return "PCG8100";
		}
		return null;
	}
	
	// bit 1 selects the mixed output; ignored while a tone is on
	public final void setType(int type)
	{
		// Example: type 0x02 sets mixEnabled and outIndex 0; type 0x00 clears it and gives
		// outIndex 3. updateShifts then runs with the new index.
		PsgGenerator g = this.chip;
		boolean b = (type & 0x02) == 0x02;
		if (!g.toneOn) {
			g.mixEnabled = b;
			g.outIndex = g.mixEnabled ? 0 : 3;
			g.updateShifts();
		}
	}
}
