/*
 * Rate generator where only code 7 selects a divisor, 1; it scales output lengths by the divisor
 * and halves or quarters cycle counts.
 */
package hal8999.tape.convert;

public final class PwmRateGenerator extends RateGenerator
{
	private int divisor;

	public static final int selectDivisor(int rate, int chn)
	{
		switch (rate & 31)
		{
			case 7:
				return 1;
		}

		// Any other code, including 39, which masks to 7 and so also gives 1, returns chn
		// unchanged as the divisor.
		return chn;
	}

	public final int applyRate(int rate, int channel)
	{
		channel = selectDivisor(rate, channel);
		outputLengths[0] = patternTable[0].length * channel;
		outputLengths[1] = patternTable[1].length * channel;
		this.divisor = channel;
		return channel;
	}

	public final int scaleToBytes(int cycles)
	{
		// An arithmetic shift rounds toward negative infinity, so -3 cycles gives -2, not -1.
		return (cycles >> 1);
	}

	public final int scaleToWords(int cycles)
	{
		return (cycles >> 2);
	}

	public final int getChannels()
	{
		switch (divisor)
		{
			default:
				// Zero channels are reported for every stored divisor.
				return 0;
		}
	}
}
