package hal8999.drum.synth;

import hal8999.util.LowpassFilter;

/**
 * Operator whose output sign follows the phase and whose level follows the
 * envelope, passed through a filter.
 */
final class SineOperator extends AbstractOperator {

	private LowpassFilter filter;


	@Override
	protected final int getShift() {
		// Called from the base constructor before filter is assigned, so it returns a constant.
		return 1024;
	}

	SineOperator(int sampleRate, final int clockRate) {
		super(sampleRate, clockRate);
		this.filter = new LowpassFilter(clockRate, 196);
	}

	@Override
	protected final int computeOutput(final int phase, final int amp, final int levelOffset) {
		int t = ((amp) + (3 * 1024));
		// Adding 3072 caps the peak at 65536 * 2^(-1.5) = 23170. The first three quarters of the
		// phase cycle are positive and the rest negative.
		final int value = phase < 3 * 16384 ? (t < (32 * 1024) ? (expTable[(t) & (2048 - 1)]) >>> (t >>> 11) : 0)
				: (t < (32 * 1024) ? -((expTable[(t) & (2048 - 1)]) >>> (t >>> 11)) : 0);
		return attenuate(filter.process(value), levelOffset);
	}
}
