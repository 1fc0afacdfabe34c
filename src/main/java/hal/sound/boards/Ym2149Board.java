package hal.sound.boards;

import hal8999.core.device.synth.SsgUnit;
import font.truetype.Format;

/**
 * GSX8800 x2: two YM2149, at A0/A1 and A2/A3: address, then data; reading the data port gives the
 * register. The 12ch Synthesizer adds two more chips after them.
 */
class Ym2149Board extends Board
{
	final SsgUnit[]	chips;
	private String	name;
	
	Ym2149Board(int rate, int[] arr)
	{
		this(rate, arr, "GSX8800 x2", 1, 2);
	}
	
	/**
	 * type as SsgUnit takes it: 0 AY-3-8910, 1 YM2149.
	 */
	Ym2149Board(int rate, int[] arr, String name, int type, int count)
	{
		Format.log("BUS", name + " - " + ((type == 0) ? "AY-3-8910" : "YM2149") + " x" + count);
		this.name = name;
		this.chips = new SsgUnit[count];
		for (int i = 0; i < count; i++) {
			// The chips run on the bus clock halved.
			chips[i] = new SsgUnit(1996800, rate, type, true, arr[0]);
		}
	}
	
	public final void outPort9(int value)
	{
		chips[0].writeAddress(value);
	}
	
	public final void outPort10(int value)
	{
		chips[0].writeData(value);
	}
	
	public final void outPort11(int value)
	{
		chips[1].writeAddress(value);
	}
	
	public final void outPort12(int value)
	{
		chips[1].writeData(value);
	}
	
	/**
	 * A1 and A3 read as inPort9 and inPort11 on the PC-8001 and as inPortValue1 and 3 on the
	 * PC-8801.
	 */
	public final int inPort9()
	{
		return chips[0].readData();
	}
	
	public final int inPortValue1(int value)
	{
		return chips[0].readData();
	}
	
	public final int inPort11()
	{
		return chips[1].readData();
	}
	
	public final int inPortValue3(int value)
	{
		return chips[1].readData();
	}
	
	// ---- interfaces
	
	public final void setMuted(boolean b)
	{
		for (SsgUnit chip : chips) {
			chip.reset();
		}
	}
	
	public final int nextSample(int bit)
	{
		int sum = 0;
		for (SsgUnit chip : chips) {
			sum += chip.nextSample();
		}
		return sum;
	}
	
	public final void setWaveform(int bit, int value)
	{
		switch (bit) {
			case 0x00:
				for (SsgUnit chip : chips) {
					chip.setVolume(value);
				}
				break;
		}
	}
	
	public final String getSoundName(int bit)
	{
		switch (bit) {
			case 0x00:
				return name + " : PSG";
		}
		return null;
	}
}
