package hal.sound.boards;

import hal8999.drum.synth.OpmChip;
import app.setup.ShiftRegister;
import font.truetype.Format;

/**
 * HMB-20: a YM2151 at ports 88 (address) and 89 (data; reading it gives the status). Its timers
 * interrupt at the level of the slot that jumper JP1 picks; a slot without a level never
 * interrupts.
 */
final class FmBoard extends Board
{
	private OpmChip			opm;
	private ShiftRegister	dispatcher;
	private int				irqLevel;
	
	FmBoard(int rate, int[] arr, int slot, boolean isNb, ShiftRegister dispatcher)
	{
		Format.log("BUS", "HMB-20 - YM2151 " + IntLevelTable.describeBoard(slot, isNb));
		this.opm = new OpmChip(4000000, 0, rate, arr[0]);
		this.dispatcher = dispatcher;
		this.irqLevel = IntLevelTable.interruptLevel(slot, isNb);
	}
	
	public final void outPort7(int value)
	{
		opm.selectRegister(value);
	}
	
	public final void outPort8(int value)
	{
		opm.writeRegister(value);
	}
	
	public final int inPort7()
	{
		return opm.getStatus();
	}
	
	// ---- interfaces
	
	public final void setMuted(boolean b)
	{
		opm.reset();
	}
	
	public final int nextSample(int bit)
	{
		if (opm.tickTimers(bit) && irqLevel >= 0) {
			dispatcher.setBit(irqLevel);
		}
		return opm.renderSample();
	}
	
	/**
	 * The left output; getLastOutput gives the right one.
	 */
	public final int nextSampleKept(int bit)
	{
		if (opm.tickTimers(bit) && irqLevel >= 0) {
			dispatcher.setBit(irqLevel);
		}
		return opm.renderSampleAlt();
	}
	
	public final int getLastOutput()
	{
		return opm.mixOutput();
	}
	
	public final void setWaveform(int bit, int value)
	{
		switch (bit) {
			case 0x00:
				opm.setOutputShift(value);
				break;
		}
	}
	
	public final String getSoundName(int bit)
	{
		switch (bit) {
			case 0x00:
				return "HMB-20 : FM";
		}
		return null;
	}
}
