/*
 * Rate generator for codes 11 to 14: it picks a divisor, scales the two output lengths by it, and
 * converts cycle counts with a fixed 5/48 ratio.
 */
package hal8999.tape.convert;

public final class KcsRateGenerator extends RateGenerator
{
	private int divisor;

	public static final int selectDivisor(int rate, int channel)
	{
		switch (rate & 31)
		{
			case 11:
				return 8;

			case 12:
				return 4;

			case 13:
				return 2;

			case 14:
				return 1;

			default:
				break;
		}

		return channel;
	}

	public final int applyRate(int rate, int channel)
	{
		// The channel parameter is reused to hold the selected divisor; an unlisted code leaves
		// the caller's value in place and it is used as the divisor.
		channel = selectDivisor(rate, channel);
		outputLengths[0] = patternTable[0].length * channel;
		outputLengths[1] = patternTable[1].length * channel;
		this.divisor = channel;
		return channel;
	}

	public final int scaleToBytes(int cycles)
	{
		// For 96 cycles this gives 480 / 48 = 10; the multiply comes first so precision is kept,
		// but very large counts can overflow int.
		return (cycles * 5) / 48;
	}

	public final int scaleToWords(int cycles)
	{
		return (cycles * 5) / 24;
	}

	public final int getChannels()
	{
		switch (divisor)
		{
			default:
				// Two channels are reported whatever divisor is stored.
				return 2;
		}
	}
}
