/*
 * Pcg8800Board variant that mixes a TimerUnit and an InputDevice into the full parent output, PCG
 * included. Each sample call advances the timers, sets dispatcher bit 0x04 on a report only while
 * busNotify is true, ticks sysBus, then adds the unit's render to super's sample. getSoundName
 * keeps channel 3 named by the parent, so the parent constructor creates the PCG chip and channel
 * 3 reaches it. isCustomType toggles whether sysBus is connected to the unit.
 */
package hal.sound.boards;

import hal8999.drum.synth.InputDevice;
import hal8999.drum.synth.TimerUnit;
import app.setup.ControllerPort;
import hal8999.j80.bus.CpuBase;
import app.ppi.PpiHost;
import emu.j80.MachineConfig;
import app.setup.ShiftRegister;

public final class OpnSysBoard extends Pcg8800Board
{
	public TimerUnit	opn;
	public boolean		busNotify;
	/**
	 * With busNotify false after init this is 0x80, the same as after setMuted.
	 */
	public int			busMode;
	/**
	 * TimerUnit share of the last kept sample; getLastOutput adds it to the parent's beep, sing
	 * and PCG sum.
	 */
	private int			cachedWait2;
	private InputDevice	sysBus;
	private boolean		sysSelected;
	
	public OpnSysBoard(MachineConfig config, ShiftRegister dispatcher, CpuBase cpu, ControllerPort port,
					PpiHost ppi, InputDevice sysBus)
	{
		super(config, dispatcher, cpu, port, ppi);
		int[] arr = config.slotTables[0][0];
		this.dispatcher = dispatcher;
		this.opn = new TimerUnit(3993600, 6, rate, false, arr[4], arr[5], arr[6]);
		this.sysBus = sysBus;
		// Connection follows config.mouse2 at start.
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
		// The parent recomputes the sing level from bit 7 before the same signal reaches sysBus.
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
		// super.nextSample is safe here because channel 3 has a name, so the PCG chip exists.
		return super.nextSample(bit)//
				+ opn.render();
	}
	
	public final int nextSampleKept(int bit)
	{
		if (opn.advanceTimers(bit) && busNotify) {
			dispatcher.setBit(0x04);
		}
		sysBus.tickDelay(bit);
		return super.nextSampleKept(bit)//
				+ (cachedWait2 = opn.render());
	}
	
	public final int getLastOutput()
	{
		return super.getLastOutput() + cachedWait2;
	}
	
	public final void setWaveform(int bit, int value)
	{
		switch (bit) {
			case 0x00:
			case 0x01:
			case 0x02:
			// Channel 3 goes to the parent, which sets the PCG chip volume.
			case 0x03:
				super.setWaveform(bit, value);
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
			case 0x03:
				return super.getSoundName(bit);
				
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
		// Flips the connection and returns the new state: true means connected as "SYS".
		return setSysSelected(!sysSelected);
	}
	
	private boolean setSysSelected(boolean b)
	{
		sysBus.connectTo(opn, b ? "SYS" : null);
		return sysSelected = b;
	}
}
