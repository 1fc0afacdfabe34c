package hal.sound.boards;

import hal8999.drum.synth.VoiceBank;
import font.truetype.Format;

import java.util.Arrays;

/**
 * The 24-key organ on the 8255: ports A, B and C hold keys 0-7, 8-15 and 16-23, a clear bit
 * holding its key down. Keys 0-11 play the lower octave and 12-23 the one above it. Each octave is
 * a VoiceBank of top-octave dividers, and each note sounds six footages through its LfoEnvelope.
 */
final class JoystickBoard extends PpiDevice
{
	private static final String[]	names	= { "16'", "8'", "5-1/3'", "4'", "2-2/3'", "2'", "Decay", "Release",
			"Detune", "Volume" };
	
	/** The lower octave's 13 notes, then the upper one's. */
	private LfoEnvelope[]	voices	= new LfoEnvelope[26];
	private VoiceBank		upperBank, lowerBank;
	private int				keys	= 0xFFFFFF;
	private int				shift;
	private int				lastValue;
	
	JoystickBoard(int rate, int[] arr)
	{
		super(null);
		Format.log("BUS", "PPI:24key Organ [Oh!PC]");
		for (int i = 0; i < voices.length; i++) {
			voices[i] = new LfoEnvelope(i % 13);
		}
		// A bank plays the first 13 voices it is given. The lower bank's dividers run on half the
		// upper one's clock.
		this.upperBank = new VoiceBank(0, rate, Arrays.copyOfRange(voices, 13, 26));
		this.lowerBank = new VoiceBank(upperBank, voices);
		for (int i = 0; i < 10; i++) {
			writeChannel(i, arr[i]);
		}
	}
	
	public final int readValue(int cycles)
	{
		return (lowerBank.nextSample() + upperBank.nextSample()) >> shift;
	}
	
	public final int readAndLatch(int cycles)
	{
		return lastValue = readValue(cycles);
	}
	
	public final int getLastValue()
	{
		return lastValue;
	}
	
	/**
	 * 0-5 the footage levels (0 off), 6 decay, 7 release, 8 detune, 9 volume, each 0 to 5. Decay and
	 * release take 0 to 32767, detune a percentage.
	 */
	public final void writeChannel(int type, int value)
	{
		if (type == 0x09) {
			// Values 1 to 5 give shifts 4 down to 0; 0 leaves almost nothing.
			shift = (value == 0) ? 15 : 5 - value;
			return;
		}
		for (LfoEnvelope voice : voices) {
			switch (type) {
				case 0x06:
					voice.setDecay(value * 32767 / 5);
					break;
				case 0x07:
					voice.setRelease(value * 32767 / 5);
					break;
				case 0x08:
					voice.setDetune(value * 20);
					break;
				default:
					voice.setSlotLevel(type, value);
					break;
			}
		}
	}
	
	public final String getName(int type)
	{
		return (type < names.length) ? "24key Organ : " + names[type] : null;
	}
	
	/**
	 * Every key up, every note silent.
	 */
	public final void resetPpi()
	{
		keys = 0xFFFFFF;
		upperBank.reset();
		lowerBank.reset();
	}
	
	public final void writePpiA(int chipId, int value)
	{
		setKeys(value, 0x0000FF);
	}
	
	public final void writePpiB(int chipId, int value)
	{
		setKeys(value << 8, 0x00FF00);
	}
	
	/**
	 * Only the bits clear in mask are driven.
	 */
	public final void writePpiC(int chipId, int value, int mask)
	{
		setKeys(value << 16, ~mask << 16 & 0xFF0000);
	}
	
	private void setKeys(int value, int mask)
	{
		keys = (keys & ~mask) | (value & mask);
		lowerBank.setKeys(keys, 0xFFF);
		upperBank.setKeys(keys >>> 12, 0xFFF);
	}
}
