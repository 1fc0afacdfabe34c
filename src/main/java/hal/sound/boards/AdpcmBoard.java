package hal.sound.boards;

import hal8999.core.device.synth.SsgUnit;
import hal8999.drum.synth.OpmChip;
import app.setup.ShiftRegister;
import font.truetype.Format;

/**
 * JMB-X1: two YM2151 and a PSG, an AY-3-8910 on the (PSG) board and a YM2149 on the (SSG) one. The
 * YM2151 sit at C8/C9 and CA/CB, the PSG at CC/CD: address, then data; reading a data port gives
 * the YM2151's status or the PSG's register. The timers of both YM2151 interrupt.
 */
final class AdpcmBoard extends Board
{
	private OpmChip			opm0;
	private OpmChip			opm1;
	private SsgUnit			psg;
	private String			psgName;
	private ShiftRegister	dispatcher;
	private int				irqLevel;
	private int				lastPsg;
	
	/**
	 * Type 0 is the (PSG) board and 1 the (SSG) one. As on the JMB-23, slot 0x08 on a PC-8001 and
	 * 0x09 on a PC-8801 give the level.
	 */
	AdpcmBoard(int rate, int[] arr, int type, boolean isNb, ShiftRegister dispatcher)
	{
		int slot = isNb ? 0x08 : 0x09;
		this.psgName = (type == 0) ? "PSG" : "SSG";
		Format.log("BUS", "JMB-X1 (" + psgName + ") - YM2151 x2 + " + ((type == 0) ? "AY-3-8910 " : "YM2149 ")
				+ IntLevelTable.describeBoard(slot, isNb));
		this.opm0 = new OpmChip(4000000, 0, rate, arr[0]);
		this.opm1 = new OpmChip(4000000, 0, rate, arr[0]);
		this.psg = new SsgUnit(1996800, rate, type, true, arr[1]);
		this.dispatcher = dispatcher;
		this.irqLevel = IntLevelTable.interruptLevel(slot, isNb);
	}
	
	public final void outPort21(int value)
	{
		opm0.selectRegister(value);
	}
	
	public final void outPort22(int value)
	{
		opm0.writeRegister(value);
	}
	
	public final void outPort23(int value)
	{
		opm1.selectRegister(value);
	}
	
	public final void outPort24(int value)
	{
		opm1.writeRegister(value);
	}
	
	public final void outPort25(int value)
	{
		psg.writeAddress(value);
	}
	
	public final void outPort26(int value)
	{
		psg.writeData(value);
	}
	
	public final int inPort16()
	{
		return opm0.getStatus();
	}
	
	public final int inPort17()
	{
		return opm1.getStatus();
	}
	
	public final int inPort18()
	{
		return psg.readData();
	}
	
	// ---- interfaces
	
	public final void setMuted(boolean b)
	{
		opm0.reset();
		opm1.reset();
		psg.reset();
	}
	
	public final int nextSample(int bit)
	{
		tickTimers(bit);
		return opm0.renderSample() + opm1.renderSample() + psg.nextSample();
	}
	
	/**
	 * The left output; getLastOutput gives the right one, with the same PSG sample.
	 */
	public final int nextSampleKept(int bit)
	{
		tickTimers(bit);
		return opm0.renderSampleAlt() + opm1.renderSampleAlt() + (lastPsg = psg.nextSample());
	}
	
	public final int getLastOutput()
	{
		return opm0.mixOutput() + opm1.mixOutput() + lastPsg;
	}
	
	// Both chips' timers run; either one's new flag interrupts.
	private void tickTimers(int bit)
	{
		if ((opm0.tickTimers(bit) | opm1.tickTimers(bit)) && irqLevel >= 0) {
			dispatcher.setBit(irqLevel);
		}
	}
	
	public final void setWaveform(int bit, int value)
	{
		switch (bit) {
			case 0x00:
				opm0.setOutputShift(value);
				opm1.setOutputShift(value);
				break;
			case 0x01:
				psg.setVolume(value);
				break;
		}
	}
	
	public final String getSoundName(int bit)
	{
		switch (bit) {
			case 0x00:
				return "JMB-X1 : FM";
			case 0x01:
				return "JMB-X1 : " + psgName;
		}
		return null;
	}
}
