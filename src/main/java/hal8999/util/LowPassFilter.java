package hal8999.util;

/**
 * First-order RC filter on integer samples: a low-pass, or with setCutoff's highPass flag the
 * input minus that low-pass. It passes the input unchanged until a cutoff is set, and again after
 * setCutoff(0, ...).
 */
public class LowPassFilter {
	/** The low-pass output, with fraction bits below it; callers set it to 0 to clear the filter. */
	public int state;
	private final int rate;
	/** Fraction bits kept in state: what an int leaves above inputs of 8 bits shifted up by bits. */
	private final int fraction;
	/** Share of the distance to the input taken each sample, in 1/65536; 0 means off. */
	private int coefficient;
	private boolean highPass;

	/**
	 * @param rate
	 * sample rate
	 * @param bits
	 * how far the callers shift their 8-bit data up: 7 for 0..32640, 8 for -32768..32512
	 */
	public LowPassFilter(final int rate, final int bits) {
		this.rate = rate;
		this.fraction = 22 - bits;
	}

	/**
	 * @param rc
	 * time constant R x C in seconds; 0 turns the filter off
	 * @param highPass
	 * true gives the high-pass of the same time constant
	 */
	public final void setCutoff(final double rc, final boolean highPass) {
		this.coefficient = (rc == 0) ? 0 : (int)(65536 * (1 - Math.exp(-1 / (rc * rate))));
		this.highPass = highPass;
	}

	public final int process(final int in) {
		if (coefficient == 0) {
			return in;
		}
		state += (int)(((((long)in << fraction) - state) * coefficient) >> 16);
		return highPass ? in - (state >> fraction) : state >> fraction;
	}
}
