package hal.sound.boards;

import hal8999.drum.synth.TimerUnit;
import font.truetype.Format;

/**
 * OPN x4 + YK-20: four YM2203 at A0-A7, each at an even port (address; reads the status) and the
 * odd one after it (data; reads the register). The board has no interrupt line: the timers only
 * set the status flags. The YK-20 music keyboard it takes has no keys to give here, so the board
 * leaves it out.
 */
final class MidiBoard extends Board
{
	private TimerUnit[]	opn	= new TimerUnit[4];
	
	MidiBoard(int rate, int[] arr)
	{
		Format.log("BUS", "OPN x4 + YK-20 [I/O] - YM2203 x4");
		for (int i = 0; i < opn.length; i++) {
			opn[i] = new TimerUnit(3993600, 6, rate, false, arr[0], arr[1], arr[2]);
		}
	}
	
	public final void outPort9(int value)
	{
		opn[0].writeAddress(value);
	}
	
	public final void outPort10(int value)
	{
		opn[0].writeData(value);
	}
	
	public final void outPort11(int value)
	{
		opn[1].writeAddress(value);
	}
	
	public final void outPort12(int value)
	{
		opn[1].writeData(value);
	}
	
	public final void outPort13(int value)
	{
		opn[2].writeAddress(value);
	}
	
	public final void outPort14(int value)
	{
		opn[2].writeData(value);
	}
	
	public final void outPort15(int value)
	{
		opn[3].writeAddress(value);
	}
	
	public final void outPort16(int value)
	{
		opn[3].writeData(value);
	}
	
	/**
	 * A0-A3 read as inPort8-11 on the PC-8001 and as inPortValue0-3 on the PC-8801.
	 */
	public final int inPort8()
	{
		return opn[0].readStatus();
	}
	
	public final int inPortValue0(int value)
	{
		return opn[0].readStatus();
	}
	
	public final int inPort9()
	{
		return opn[0].readData();
	}
	
	public final int inPortValue1(int value)
	{
		return opn[0].readData();
	}
	
	public final int inPort10()
	{
		return opn[1].readStatus();
	}
	
	public final int inPortValue2(int value)
	{
		return opn[1].readStatus();
	}
	
	public final int inPort11()
	{
		return opn[1].readData();
	}
	
	public final int inPortValue3(int value)
	{
		return opn[1].readData();
	}
	
	public final int inPort12()
	{
		return opn[2].readStatus();
	}
	
	public final int inPort13()
	{
		return opn[2].readData();
	}
	
	public final int inPort14()
	{
		return opn[3].readStatus();
	}
	
	public final int inPort15()
	{
		return opn[3].readData();
	}
	
	// ---- interfaces
	
	public final void setMuted(boolean b)
	{
		for (TimerUnit chip : opn) {
			chip.reset();
		}
	}
	
	public final int nextSample(int bit)
	{
		int sum = 0;
		for (TimerUnit chip : opn) {
			chip.advanceTimers(bit);
			sum += chip.render();
		}
		return sum;
	}
	
	public final void setWaveform(int bit, int value)
	{
		switch (bit) {
			case 0x00:
			case 0x01:
			case 0x02:
				for (TimerUnit chip : opn) {
					chip.setVolume(bit, value);
				}
				break;
		}
	}
	
	public final String getSoundName(int bit)
	{
		switch (bit) {
			case 0x00:
				return "OPN x4 : SSG(6dB)";
			case 0x01:
				return "OPN x4 : SSG(1dB)";
			case 0x02:
				return "OPN x4 : FM";
		}
		return null;
	}
}
