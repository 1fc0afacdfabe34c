/*
 * Base for the rate generators: a static lookup sends a generator type and rate code to the
 * matching divisor table, and each subclass sets output lengths from patternTable and converts
 * cycle counts.
 */
package hal8999.tape.convert;

public abstract class RateGenerator
{
	static
	{
		String[] formatNames =
		{
			"FSK - 1200Hz / 2400Hz (KCS)",
			"FSK - 1800Hz / 3600Hz (KCSx3/2)",
			"FSK - 2400Hz / 4800Hz (KCSx2)",
			"FSK - \u2007500Hz / 1000Hz (ORANGE)",
			"FSK - 2400Hz / 1200Hz (PWM)",
			"ASK - 2400Hz (ToneBurst)"
		};
	}

	/**
	 * Type 0 and any unlisted type use BaudDividerA; 0 is passed as the fallback, so a rate code a
	 * table does not list yields 0.
	 */
	public static final int selectRate(int type, int rate, int chn)
	{
		switch (type)
		{
			default:
				return BaudDividerA.selectDivisor(rate, 0);

			case 1:
				return BaudDividerB.selectDivisor(rate, 0);

			case 2:
				return BaudDividerC.selectDivisor(rate, 0);

			case 3:
				return KcsRateGenerator.selectDivisor(rate, 0);

			case 4:
				return PwmRateGenerator.selectDivisor(rate, 0);
		}
	}

	public int[][] patternTable;
	public int[] levelTableA;
	public int[] levelTableB;
	public int levelCount;
	private int baseFrequency;
	protected int[] outputLengths;

	abstract public int applyRate(int rate, int channel);

	abstract public int scaleToBytes(int cycles);

	abstract public int scaleToWords(int cycles);

	public final int computeSampleCount(int sampleRate)
	{
		// Dividing by 50 first truncates, so 4800 and 4810 act alike; with a base of 4800 and a
		// rate of 48000: 96 × 48000 / 96 = 48000 samples.
		return (baseFrequency / 50 * sampleRate) / 96;
	}

	abstract public int getChannels();
}
