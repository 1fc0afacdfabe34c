package hal.sound.boards;

/**
 * 12ch Synthesizer [Oh!PC]: four AY-3-8910, twelve tone channels, at A0-A7 (address, then data of
 * each chip; the data ports read the register).
 */
final class PrinterBoard extends Ym2149Board
{
	PrinterBoard(int rate, int[] arr)
	{
		super(rate, arr, "12ch Synthesizer", 0, 4);
	}
	
	public final void outPort13(int value)
	{
		chips[2].writeAddress(value);
	}
	
	public final void outPort14(int value)
	{
		chips[2].writeData(value);
	}
	
	public final void outPort15(int value)
	{
		chips[3].writeAddress(value);
	}
	
	public final void outPort16(int value)
	{
		chips[3].writeData(value);
	}
	
	public final int inPort13()
	{
		return chips[2].readData();
	}
	
	public final int inPort15()
	{
		return chips[3].readData();
	}
}
