/*
 * Pcg8800Board variant that mixes a TimerUnit with the beep and sing output and wires an
 * InputDevice to it. Its getSoundName returns null for channel 3, so the parent constructor never
 * creates the PCG chip; the sample methods therefore use readWaitWithSing and writeWaitWithSing,
 * and getLastOutput uses baseWait, all of which leave out the PCG. setInverted signals also reach
 * sysBus, and isCustomType toggles whether sysBus is connected to the unit.
 */
package hal.sound.boards;

import hal8999.drum.synth.InputDevice;
import hal8999.drum.synth.TimerUnit;
import app.setup.ControllerPort;
import hal8999.j80.bus.CpuBase;
import app.ppi.PpiHost;
import emu.j80.MachineConfig;
import app.setup.ShiftRegister;

public final class OpnSysAltBoard extends Pcg8800Board
{
	public TimerUnit	opn;
	public boolean		busNotify;
	/**
	 * init sets busNotify false, so this is 0x80 and timer reports leave the dispatcher bit alone
	 * unless busNotify is set from outside.
	 */
	public int			busMode;
	private int			cachedWait3;
	private InputDevice	sysBus;
	private boolean		sysSelected;
	
	public OpnSysAltBoard(MachineConfig config, ShiftRegister dispatcher, CpuBase cpu, ControllerPort port,
					PpiHost ppi, InputDevice sysBus)
	{
		super(config, dispatcher, cpu, port, ppi);
		int[] arr = config.slotTables[0][0];
		this.dispatcher = dispatcher;
		this.opn = new TimerUnit(3993600, 6, rate, false, arr[4], arr[5], arr[6]);
		this.sysBus = sysBus;
		// Connection follows config.mouse2 at start; later changes go through isCustomType.
		this.setSysSelected(config.mouse2);
		this.init();
	}
	
	private void init()
	{
		busNotify = false;
		busMode = busNotify ? 0x00 : 0x80;
	}
	
	public final void setInverted(int signal)
	{
		super.setInverted(signal);
		sysBus.updateLine(signal);
	}
	
	public final void setMuted(boolean b)
	{
		super.setMuted(b);
		opn.reset();
		init();
	}
	
	public final int nextSample(int bit)
	{
		if (opn.advanceTimers(bit) && busNotify) {
			dispatcher.setBit(0x04);
		}
		sysBus.tickDelay(bit);
		// Calling super.nextSample here would reach the null PCG chip, so only the beep and sing
		// part is taken.
		return readWaitWithSing(bit)//
				+ opn.render();
	}
	
	public final int nextSampleKept(int bit)
	{
		if (opn.advanceTimers(bit) && busNotify) {
			dispatcher.setBit(0x04);
		}
		sysBus.tickDelay(bit);
		return writeWaitWithSing(bit)//
				+ (cachedWait3 = opn.render());
	}
	
	public final int getLastOutput()
	{
		// baseWait skips the parent's PCG term, which stays zero because chip is null.
		return baseWait() + cachedWait3;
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
				// Channel 3 belongs to the PCG, which this board does not create.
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
	
	public final boolean isCustomType()
	{
		// Flips the connection and returns the new state: true means sysBus is connected to opn
		// under "SYS".
		return setSysSelected(!sysSelected);
	}
	
	private boolean setSysSelected(boolean b)
	{
		// Passing null as the name disconnects the device.
		sysBus.connectTo(opn, b ? "SYS" : null);
		return sysSelected = b;
	}
}
