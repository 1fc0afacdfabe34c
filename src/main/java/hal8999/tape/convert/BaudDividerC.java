/*
 * Same divisor-selection scheme as the other dividers, shifted up one code, with the chosen
 * divisor stored through BaudDividerBase.
 */
package hal8999.tape.convert;

public final class BaudDividerC extends BaudDividerBase
{
	public static final int selectDivisor(int rate, int channel)
	{
		// Code 2 picks the largest divisor, 11; codes 4 to 7 halve it step by step down to 1.
		switch (rate & 31)
		{
			case 2:
				return 11;

			case 4:
				return 8;

			case 5:
				return 4;

			case 6:
				return 2;

			case 7:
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
		// One channel is reported for every stored divisor.
		switch (divisor)
		{
			default:
				return 1;
		}
	}
}
