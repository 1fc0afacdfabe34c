/*
 * Models one board in an expansion bus slot and builds the right board from a slot id. create maps
 * each listed id to a subclass; any other id gets a plain Board, which logs itself as the null
 * board. The base class returns 0xFF from every numbered read port, hands inPortValue arguments
 * back unchanged, ignores all writes and yields silent samples, so a subclass overrides only the
 * ports and sound calls it decodes. The final ClockSource methods at the end forward to the sound
 * calls, so a host driving a board as a ClockSource reaches whatever the subclass overrides.
 */
package hal.sound.boards;

import hal8999.core.ClockSource;
import app.setup.ShiftRegister;
import font.truetype.Format;

// Common bus board; every port reads 0xFF and ignores writes unless overridden
public class Board implements ClockSource
{
	/**
	 * Holds the value last returned by nextSampleKept for getLastOutput; nextSample and tick leave
	 * it untouched.
	 */
	private int lastOutput;

	/**
	 * Only ids 0x01, 0x05 to 0x07, 0x19 and 0x1A use both isNb and dispatcher, and 0x08 uses
	 * dispatcher alone. Unlisted ids such as 0x02, 0x0A or 0x10 leave the switch and get the
	 * logging empty board.
	 */
	public static final Board create(int id, int rate, boolean isNb, ShiftRegister dispatcher, int[] arr)
	{
		switch (id) {
			// Ids 0x01 and 0x03 both build an SsgBoard, but only 0x01 hands it isNb and the
			// dispatcher.
			case 0x01:
				return new SsgBoard(rate, arr, isNb, dispatcher);
				
			case 0x03:
				return new SsgBoard(rate, arr);
			case 0x04:
				return new Ym2149Board(rate, arr);
				
			case 0x05:
				// The third FmBoard argument drops by one per id: 0x05 gives 10, 0x06 gives 9 and
				// 0x07 gives 8.
				return new FmBoard(rate, arr, 10, isNb, dispatcher);
			case 0x06:
				return new FmBoard(rate, arr, 9, isNb, dispatcher);
			case 0x07:
				return new FmBoard(rate, arr, 8, isNb, dispatcher);
				
			case 0x08:
				return new PsgCtcBoard(rate, arr, dispatcher);
			case 0x09:
				return new MidiBoard(rate, arr);
				
			case 0x0C:
				return new PrinterBoard(rate, arr);
			case 0x0D:
				return new PcmBoard(rate, arr);
			case 0x0E:
				return new JoystickBoard(rate, arr);
				
			case 0x0F:
				return new Ym2203Board(rate, arr);
				
			case 0x19:
				// Ids 0x19 and 0x1A build the same AdpcmBoard and differ only in the third
				// argument, 0 or 1.
				return new AdpcmBoard(rate, arr, 0, isNb, dispatcher);
			case 0x1A:
				return new AdpcmBoard(rate, arr, 1, isNb, dispatcher);
		}
		return new Board((byte) 0);
	}
	
	/**
	 * Subclasses construct through this silent constructor, so only the empty slot writes the
	 * null-board log line.
	 */
	Board()
	{
	}
	
	// used only for the empty slot
	private Board(byte unused)
	{
		// The byte parameter only keeps this constructor apart from the silent one.
		Format.log("BUS", "== Null Board ==");
	}
	
	/**
	 * Each write port below does nothing here; a board that decodes a port overrides it.
	 */
	public void outPort0(int value)
	{
	}
	
	public void outPort1(int value)
	{
	}
	
	public void outPort2(int value)
	{
	}
	
	public void outPort3(int value)
	{
	}
	
	public void outPort4(int value)
	{
	}
	
	public void outPort5(int value)
	{
	}
	
	public void outPort6(int value)
	{
	}
	
	public void outPort7(int value)
	{
	}
	
	public void outPort8(int value)
	{
	}
	
	public void outPort9(int value)
	{
	}
	
	public void outPort10(int value)
	{
	}
	
	public void outPort11(int value)
	{
	}
	
	public void outPort12(int value)
	{
	}
	
	public void outPort13(int value)
	{
	}
	
	public void outPort14(int value)
	{
	}
	
	public void outPort15(int value)
	{
	}
	
	public void outPort16(int value)
	{
	}
	
	public void outPort17(int value)
	{
	}
	
	public void outPort18(int value)
	{
	}
	
	public void outPort19(int value)
	{
	}
	
	public void outPort20(int value)
	{
	}
	
	public void outPort21(int value)
	{
	}
	
	public void outPort22(int value)
	{
	}
	
	public void outPort23(int value)
	{
	}
	
	public void outPort24(int value)
	{
	}
	
	public void outPort25(int value)
	{
	}
	
	public void outPort26(int value)
	{
	}
	
	public void outPort27(int value)
	{
	}
	
	public void outPort28(int value)
	{
	}
	
	public void outPort29(int value)
	{
	}
	
	public void outPort30(int value)
	{
	}
	
	/**
	 * Each read port returns 0xFF unless overridden, so the slot reads as all bits set.
	 */
	public int inPort0()
	{
		return 0xFF;
	}
	
	public int inPort1()
	{
		return 0xFF;
	}
	
	public int inPort2()
	{
		return 0xFF;
	}
	
	public int inPort3()
	{
		return 0xFF;
	}
	
	public int inPort4()
	{
		return 0xFF;
	}
	
	public int inPort5()
	{
		return 0xFF;
	}
	
	public int inPort6()
	{
		return 0xFF;
	}
	
	public int inPort7()
	{
		return 0xFF;
	}
	
	public int inPort8()
	{
		return 0xFF;
	}
	
	/**
	 * The inPortValue calls return their argument as given, so by default the caller's value
	 * passes through unchanged.
	 */
	public int inPortValue0(int value)
	{
		return value;
	}
	
	public int inPort9()
	{
		return 0xFF;
	}
	
	public int inPortValue1(int value)
	{
		return value;
	}
	
	public int inPort10()
	{
		return 0xFF;
	}
	
	public int inPortValue2(int value)
	{
		return value;
	}
	
	public int inPort11()
	{
		return 0xFF;
	}
	
	public int inPortValue3(int value)
	{
		return value;
	}
	
	public int inPort12()
	{
		return 0xFF;
	}
	
	public int inPort13()
	{
		return 0xFF;
	}
	
	public int inPort14()
	{
		return 0xFF;
	}
	
	public int inPort15()
	{
		return 0xFF;
	}
	
	public int inPort16()
	{
		return 0xFF;
	}
	
	public int inPort17()
	{
		return 0xFF;
	}
	
	public int inPort18()
	{
		return 0xFF;
	}
	
	public int inPort19()
	{
		return 0xFF;
	}
	
	public int inPort20()
	{
		return 0xFF;
	}
	
	public int inPort21()
	{
		return 0xFF;
	}
	
	// ---- interfaces
	public void setMuted(boolean b)
	{
	}
	
	public int nextSample(int bit)
	{
		// Silence; the bit argument is ignored.
		return 0;
	}
	
	/**
	 * Keeps the sample for getLastOutput.
	 */
	public int nextSampleKept(int bit)
	{
		// nextSample is called virtually, so a subclass that overrides only nextSample still has
		// its output kept here.
		return lastOutput = nextSample(bit);
	}
	
	public int getLastOutput()
	{
		return lastOutput;
	}
	
	public void setWaveform(int bit, int value)
	{
	}
	
	public String getSoundName(int bit)
	{
		return null;
	}
	
	/**
	 * Being final, this text is returned by every board, and through getStatusText as well.
	 */
	public final String getName()
	{
		return "BUS : == NC ==";
	}
	
	// ---- ClockSource's names for the sound calls
	
	/**
	 * Advances the board by one sample step; the sample is dropped.
	 */
	public final void tick(int cycles)
	{
		// Unlike nextSampleKept, this does not update the value returned by getLastOutput.
		nextSample(cycles);
	}
	
	public final void setValue(int param, int value)
	{
		setWaveform(param, value);
	}
	
	public final String getParamName(int param)
	{
		return getSoundName(param);
	}
	
	public final String getStatusText()
	{
		return getName();
	}
}
