package hal.sound.boards;

import sound.psg.ToneChannel;
import app.setup.ShiftRegister;
import font.truetype.Format;

/**
 * PC-8801-10: an 8253 whose three outputs sound as square waves. Ports C4-C6 load counters 0-2 and
 * C7 takes the control word. With the interrupt jumper set, each rise of counter 2's output
 * interrupts; the board built without a dispatcher (JP:open) never does.
 */
final class SsgBoard extends Board
{
	private ToneChannel		pit;
	private ShiftRegister	dispatcher;
	private int				irqLevel;
	private int				outputs;
	private int				shift;
	
	SsgBoard(int rate, int[] arr, boolean isNb, ShiftRegister dispatcher)
	{
		this(rate, arr, dispatcher, isNb ? 0x08 : 0x09, isNb);
	}
	
	SsgBoard(int rate, int[] arr)
	{
		this(rate, arr, null, 0, false);
	}
	
	/**
	 * As on the PC-8801-11, slot 0x08 on a PC-8001 and 0x09 on a PC-8801 give the level, 4 on
	 * either.
	 */
	private SsgBoard(int rate, int[] arr, ShiftRegister dispatcher, int slot, boolean isNb)
	{
		Format.log("BUS", (dispatcher == null) ? "PC-8801-10 (JP:open) - 8253"
				: "PC-8801-10 - 8253 " + IntLevelTable.describeBoard(slot, isNb));
		// The 8253 counts the bus clock halved.
		this.pit = new ToneChannel(2);
		this.dispatcher = dispatcher;
		this.irqLevel = IntLevelTable.interruptLevel(slot, isNb);
		setWaveform(0, arr[0]);
	}
	
	public final void outPort17(int value)
	{
		pit.writeData(0, value);
	}
	
	public final void outPort18(int value)
	{
		pit.writeData(1, value);
	}
	
	public final void outPort19(int value)
	{
		pit.writeData(2, value);
	}
	
	public final void outPort20(int value)
	{
		pit.writeControl(value);
	}
	
	// ---- interfaces
	
	public final void setMuted(boolean b)
	{
		pit.reset();
		outputs = 0;
	}
	
	/**
	 * Each output that is high adds one step of the volume.
	 */
	public final int nextSample(int bit)
	{
		int last = outputs;
		outputs = pit.clock(bit);
		if (dispatcher != null && (outputs & ~last & 0x04) != 0) {
			dispatcher.setBit(irqLevel);
		}
		return (Integer.bitCount(outputs) << 13) >> shift;
	}
	
	public final void setWaveform(int bit, int value)
	{
		switch (bit) {
			case 0x00:
				// Values 1 to 5 give shifts 4 down to 0; 0 leaves almost nothing.
				shift = (value == 0) ? 15 : 5 - value;
				break;
		}
	}
	
	public final String getSoundName(int bit)
	{
		switch (bit) {
			case 0x00:
				return "PC-8801-10 : 8253";
		}
		return null;
	}
}
