/*
 * Adds a TimerUnit to the ToneGenerator output and mixes the two. Each nextSample or
 * nextSampleKept call advances the unit's timers, sets dispatcher bit 0x04 on a timer report while
 * busNotify is true, passes the bit to monitor, then adds the unit's rendered value to the base
 * sample. Channels 0 to 2 go to the base class, 4 to 6 set the unit's three volumes, and 3 is
 * inert. setMuted resets the unit and restores the bus flags from init.
 */
package hal.sound.boards;

import hal8999.core.ClockSource;
import hal8999.core.ToneGenerator;
import hal8999.drum.synth.TimerUnit;
import app.setup.ControllerPort;
import hal8999.j80.bus.CpuBase;
import app.ppi.PpiHost;
import emu.j80.MachineConfig;
import app.setup.ShiftRegister;

public final class OpnBoard extends ToneGenerator
{
	public TimerUnit	opn;
	public boolean		busNotify;
	/**
	 * Derived from busNotify in init: 0x00 when notifying, 0x02 otherwise; init sets busNotify
	 * true, so 0x00 after construction or setMuted.
	 */
	public int			busMode;
	/**
	 * TimerUnit share of the last kept sample, added back in getLastOutput.
	 */
	private int			cachedWait;
	
	public OpnBoard(MachineConfig config, ShiftRegister dispatcher, CpuBase cpu, ControllerPort port, PpiHost ppi)
	{
		super(config, dispatcher, cpu, port, ppi);
		int[] arr = config.slotTables[0][0];
		this.dispatcher = dispatcher;
		// The unit takes a fixed 3993600 clock and entries 4 to 6 of the first slot table.
		this.opn = new TimerUnit(3993600, 6, rate, false, arr[4], arr[5], arr[6]);
		this.init();
	}
	
	private void init()
	{
		busNotify = true;
		busMode = busNotify ? 0x00 : 0x02;
	}
	
	public final void setMuted(boolean b)
	{
		super.setMuted(b);
		// Resetting the unit before init means both the chip state and the public bus flags return
		// to their start values.
		opn.reset();
		init();
	}
	
	public final ClockSource createChannel(int mode, int id, int[] arr)
	{
		// Mode 1 keeps a Board (isNb true) in logger and mode 2 a SoundBoard in storage, both
		// attached through descriptor. Any other mode builds a SoundAdapter attached through
		// config.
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
	
	public final int nextSample(int bit)
	{
		// advanceTimers is evaluated first, so timers keep running even while busNotify is false;
		// only the dispatcher bit is suppressed.
		if (opn.advanceTimers(bit) && busNotify) {
			dispatcher.setBit(0x04);
		}
		monitor.writeRaw(bit);
		return super.nextSample(bit)//
				+ opn.render();
	}
	
	public final int nextSampleKept(int bit)
	{
		if (opn.advanceTimers(bit) && busNotify) {
			dispatcher.setBit(0x04);
		}
		monitor.writeRaw(bit);
		// Storing the render lets getLastOutput rebuild the same sum without rendering again.
		return super.nextSampleKept(bit)//
				+ (cachedWait = opn.render());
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
			// Channel 3 is accepted but has no effect here.
			case 0x03:
				break;
			case 0x04:
				opn.setVolume(0, value);
				break;
			case 0x05:
				opn.setVolume(1, value);
				break;
			case 0x06:
				opn.setVolume(2, value);
				break;
		}
	}
	
	public final String getSoundName(int bit)
	{
		switch (bit) {
			case 0x00:
			case 0x01:
			case 0x02:
				return super.getSoundName(bit);
				
			case 0x03:
				return null;
			case 0x04:
				return "Onboard OPN : SSG(6dB)";
			case 0x05:
				return "Onboard OPN : SSG(1dB)";
			case 0x06:
				return "Onboard OPN : FM";
		}
		return null;
	}
}
