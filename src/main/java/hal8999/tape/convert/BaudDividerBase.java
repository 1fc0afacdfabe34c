/*
 * Holds the divisor shared by the three divider classes and turns a divisor into per-pattern
 * output lengths; it also scales cycle counts to byte and word sizes.
 */
package hal8999.tape.convert;

public abstract class BaudDividerBase extends RateGenerator
{
	protected int divisor;
	private int bitsPerFrame;

	/**
	 * patternTable needs at least two rows and outputLengths two slots before this runs; a pattern
	 * of 4 entries with divisor 8 yields an output length of 32.
	 */
	protected final int applyDivisor(int divisor)
	{
		outputLengths[0] = patternTable[0].length * divisor;
		outputLengths[1] = patternTable[1].length * divisor;
		this.divisor = divisor;
		return divisor;
	}

	public final int scaleToBytes(int cycles)
	{

		// The unsigned shift divides by 8; a product that overflowed to a negative int comes out
		// as a large positive value instead of a negative one.
		return (cycles * bitsPerFrame) >>> 3;
	}

	public final int scaleToWords(int cycles)
	{
		return (cycles * bitsPerFrame) >>> 2;
	}
}
