/*
 * Maps a different set of rate codes to divisors and hands the chosen divisor to BaudDividerBase,
 * which records it and scales the output lengths.
 */
package hal8999.tape.convert;

public final class BaudDividerB extends BaudDividerBase
{
	public static final int selectDivisor(int rate, int channel)
	{
		// Codes 3 to 5 and 8 to 10 form two separate divisor ladders; masking with 31 means code
		// 35 behaves like 3.
		switch (rate & 31)
		{
			case 3:
				return 12;

			case 4:
				return 6;

			case 5:
				return 3;

			case 8:
				return 4;

			case 9:
				return 2;

			case 10:
				return 1;

			default:
				break;
		}

		return channel;
	}

	public final int applyRate(int rate, int channel)
	{
		return applyDivisor(selectDivisor(rate, channel));
	}

	public final int getChannels()
	{
		// Whatever divisor is stored, one channel is reported.
		switch (divisor)
		{
			default:
				return 1;
		}
	}
}
