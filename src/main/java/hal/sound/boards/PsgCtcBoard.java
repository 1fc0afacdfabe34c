/*
 * Board for a PSG plus a four-register counter channel on the expansion bus. Write port 1 latches
 * the PSG register address and port 2 writes its data; ports 3 to 6 write counter registers 0 to
 * 3, and reads of ports 3 to 6 return their levels. Each sample step advances the counter, steps
 * its noise when the 0x04 bit of the result is set, and returns the PSG's next sample.
 */
package hal.sound.boards;

import hal8999.core.device.synth.SsgUnit;
import sound.psg.EnvelopeChannel;
import app.setup.ShiftRegister;
import font.truetype.Format;

public final class PsgCtcBoard extends Board
{
	private SsgUnit			psg;
	private EnvelopeChannel	ctc;
	/**
	 * Last sample from nextSampleKept; this replaces Board's own field for getLastOutput.
	 */
	private int				lastRead;
	
	PsgCtcBoard(int rate, int[] arr, ShiftRegister dispatcher)
	{
		Format.log("BUS", "PSG Card [I/O] - AY-3-8912/8910");
		// PSG clock is 1996800, with entry 0 of the slot table.
		this.psg = new SsgUnit(1996800, rate, 0, true, arr[0]);
		this.ctc = new EnvelopeChannel(dispatcher);
	}
	
	public final void outPort1(int value)
	{
		psg.writeAddress(value);
	}
	
	public final void outPort2(int value)
	{
		psg.writeData(value);
	}
	
	public final void outPort3(int value)
	{
		ctc.writeRegister(0, value);
	}
	
	public final void outPort4(int value)
	{
		ctc.writeRegister(1, value);
	}
	
	public final void outPort5(int value)
	{
		ctc.writeRegister(2, value);
	}
	
	public final void outPort6(int value)
	{
		ctc.writeRegister(3, value);
	}
	
	public final int inPort2()
	{
		// Only port 2 reads back from the PSG; port 1 keeps Board's 0xFF.
		return psg.readData();
	}
	
	public final int inPort3()
	{
		return ctc.readLevel(0);
	}
	
	public final int inPort4()
	{
		return ctc.readLevel(1);
	}
	
	public final int inPort5()
	{
		return ctc.readLevel(2);
	}
	
	public final int inPort6()
	{
		return ctc.readLevel(3);
	}
	
	// ---- interfaces
	
	public final void setMuted(boolean b)
	{
		// The mute flag is ignored; both parts are reset on every call.
		psg.reset();
		ctc.init();
	}
	
	public final int nextSample(int bit)
	{
		// bit is reused for the masked result of advance, and any nonzero 0x04 bit triggers
		// advanceNoise(0x03).
		if ((bit = ctc.advance(bit) & 0x04) != 0x00) {
			ctc.advanceNoise(0x03);
		}
		return psg.nextSample();
	}
	
	public final int nextSampleKept(int bit)
	{
		if ((bit = ctc.advance(bit) & 0x04) != 0x00) {
			ctc.advanceNoise(0x03);
		}
		return lastRead = psg.nextSample();
	}
	
	public final int getLastOutput()
	{
		return lastRead;
	}
	
	public final void setWaveform(int bit, int value)
	{
		switch (bit) {
			case 0x00:
				psg.setVolume(value);
				break;
			// Channels 1 to 3 accept a value but change nothing.
			case 0x01:
				break;
			case 0x02:
				break;
			case 0x03:
				break;
		}
	}
	
	public final String getSoundName(int bit)
	{
		switch (bit) {
			case 0x00:
				return "PSG + CTC Card [I/O]";
		}
		return null;
	}
}
