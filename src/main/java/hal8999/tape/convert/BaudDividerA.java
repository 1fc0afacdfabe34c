/*
 * Maps a rate code to a clock divisor and stores it through BaudDividerBase, which also scales the
 * output lengths; getChannels then reports channels from that stored divisor.
 */
package hal8999.tape.convert;

public final class BaudDividerA extends BaudDividerBase
{
	public static final int selectDivisor(int rate, int channel)
	{
		// Only the low five bits count, so code 33 selects like code 1; any unlisted code falls
		// through and returns the caller's channel value unchanged.
		switch (rate & 31)
		{
			case 1:
				return 11;

			case 3:
				return 8;

			case 4:
				return 4;

			case 5:
				return 2;

			case 6:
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

	/**
	 * The stored divisor decides: divisor 11 reports two channels.
	 */
	public final int getChannels()
	{
		switch (divisor)
		{
			default:
				return 1;

			case 11:
				return 2;
		}
	}
}
