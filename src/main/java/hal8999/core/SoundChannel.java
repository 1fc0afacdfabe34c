/*
 * Turns elapsed clock time into sample steps that drive a tone generator and three output sources,
 * and paces its caller by sleeping against the time accumulated. advance cuts each delta into
 * whole steps, taken in turn from a ten-entry table, and adds the delta to pendingTime. waitBlock
 * sleeps once per blockSize of pendingTime, and every 30 calls it re-derives blockSize from
 * wall-clock timing. restart(false) sets the measured sleep length, calibration scale and
 * timestamp ring that pacing reads. setOutput must fill all three outputs before advance or
 * setEnabledAll reach them.
 */
package hal8999.core;

import hal8999.core.display.BaseConfig;
import font.truetype.Format;
import font.truetype.Settings;

public abstract class SoundChannel {
	protected final int rate;
	protected int stepSize;
	/**
	 * Step lengths are in clock units times 64; stepIndex starts at 1 because stepSize already
	 * holds steps[0].
	 */
	protected int[] steps = new int[10];
	protected int stepIndex = 1;
	protected final int smoothMs;
	private final int silentMs;
	protected int state;
	protected boolean enabled;
	protected ToneGenerator generator;
	protected ClockSource outputA;
	protected ClockSource outputB;
	protected ClockSource outputC;
	private int baseBlock;
	private int maxBlock;
	private int pendingTime;
	private int measuredDelay;
	private int calibrationScale;
	private int blockSize;
	private int counter;
	private int index;
	private long[] timestamps = new long[5];
	private int[] accum = new int[5];
	private long lastTimeMillis;
	private static final String[] METER_LABELS = {"5 : #####", "4 : ####", "3 : ###", "2 : ##", "1 : #", "0 :"};
	
	/**
	 * An n of 0 builds a Settings from METER_LABELS, 1 builds one from a six-entry list, and any
	 * other n returns null.
	 */
	public static final Settings createLevelSetting(int n) {
		Settings result = null;
		switch (n) {
			case 0:
				result = new Settings(METER_LABELS, true, 3);
				break;
			case 1:
				result = new Settings(new String[] {"none", "Level 1", "Level 2", "Level 3", "Level 4", "Level 5"}, 0);
				break;
		}
		return result;
	}

	// Measures the real duration of a sleep of the given length, at least 1.
	private static final int measureDelay(int ms) {
		float num = 0f;
		try {
			float base = 10;
			long start = System.currentTimeMillis();
			Thread.sleep(ms);
			Thread.sleep(ms);
			Thread.sleep(ms);
			Thread.sleep(ms);
			Thread.sleep(ms);
			Thread.sleep(ms);
			Thread.sleep(ms);
			Thread.sleep(ms);
			Thread.sleep(ms);
			Thread.sleep(ms);
			long end = System.currentTimeMillis();
			// Ten sleeps totalling under 100 ms are too short to time well, so 50 are timed and
			// divided by 50: 50 sleeps taking 110 ms give 2.
			if ((end - start) < 100) {
				base = 50;
				start = System.currentTimeMillis();
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				end = System.currentTimeMillis();
			}
			num = (float)(end - start) / base;
		}
		catch (InterruptedException e) {
			Format.warn("SoundIF", e);
		}
		// An interrupt leaves num at 0. The floor of 1 also keeps delta, which must reach
		// measuredDelay, above zero in waitBlock's division.
		if (num < 1f) {
			num = 1f;
		}
		return (int) num;
	}

	public SoundChannel(BaseConfig config, ToneGenerator generator) {
		int clockRate = config.clockRate;
		this.rate = config.rates[1];
		this.smoothMs = config.smoothMs;
		Format.log("SoundIF", new StringBuffer("SMOOTH = ").append(smoothMs).append("msec").toString());
		this.silentMs = config.silentMs;
		Format.log("SoundIF", new StringBuffer("SILENT = ").append(silentMs).append("msec").toString());
		this.generator = generator;
		float scale = ((float)(1 << 6) * clockRate) / rate;
		float num = 0f;
		// Differencing truncated running totals spreads the fraction: a scale of 2.5 gives 2, 3,
		// 2, 3 and so on, 25 over the ten entries.
		for (int i = 0, prev = 0; i < steps.length; ++i) {
			num += scale;
			steps[i] = (int)(num - prev);
			prev  = (int)num;
		}
		this.stepSize = steps[0];
		// The integer division comes before the shift: a clock rate of 4000 gives 4000 * 30 / 600 =
		// 200, then 200 << 6 = 12800; maxBlock is twice that.
		this.baseBlock = ((clockRate * 30) / 600) << 6;
		this.maxBlock = baseBlock << 1;
	}

	public final void setEnabledAll(boolean b) {
		generator.setMuted(b);
		outputA.setMuted(b);
		outputB.setMuted(b);
		outputC.setMuted(b);
		reset();
	}

	protected abstract void reset();
	public abstract void exit();
	public abstract void closeChannel();
	public abstract boolean isReady();
	public abstract int readSample(int prevLen);
	public abstract void execute() throws InterruptedException;

	public final void restart(boolean hardReset) {
		if (hardReset) {
			reset();
			state = 0;
		}
		else {
			// The ring is seeded as if earlier checkpoints fell 50, 100, 150 and 200 ms before
			// now, so the first check reads a slot stamped 200 ms before this restart.
			measuredDelay = measureDelay(silentMs);
			calibrationScale = measuredDelay * baseBlock;
			blockSize = maxBlock;
			this.lastTimeMillis = System.currentTimeMillis();
			this.timestamps[4] = lastTimeMillis;
			for (int i = 4; i > 0; --i) {
				this.timestamps[i - 1] = this.timestamps[i] - 50;
			}
			pendingTime = 0;
			counter = 0;
			index = 0;
		}
	}

	public final int advance(int delta) {
		state += delta;
		// Ticks every source once per whole step that state covers; the remainder waits in state
		// for the next call.
		while (state >= stepSize) {
			generator.nextSample(stepSize);
			outputA.tick(stepSize);
			outputB.tick(stepSize);
			outputC.tick(stepSize);
			state -= stepSize;
			stepSize = steps[stepIndex];
			stepIndex++;
			stepIndex %= steps.length;
		}
		pendingTime += delta;
		return delta;
	}

	public final void waitBlock(boolean playback) throws InterruptedException {
		// Playback skips all pacing, so pendingTime keeps growing.
		if (playback) {
			return;
		}
		// The remainder below blockSize carries over, so a smaller blockSize means more sleeps.
		while (pendingTime >= blockSize) {
			Thread.sleep(silentMs);
			pendingTime -= blockSize;
		}
		if (++counter == 30) {
			this.lastTimeMillis = System.currentTimeMillis();
			// Takes the average ms per 30-call period over the last five, less accum, away from
			// 50: 200 ms elapsed with accum 0 gives 50 - 40 = 10.
			int delta = 50 - ((int)(lastTimeMillis - timestamps[index] - accum[index]) / 5);
			timestamps[index] = lastTimeMillis;
			accum[index] = 0;
			index++;
			index %= 5;
			// With measuredDelay 2 and delta 10, blockSize becomes a fifth of baseBlock; a delta
			// under measuredDelay falls back to maxBlock.
			if (delta >= measuredDelay) {
				blockSize = calibrationScale / delta;
				for (int i = 0; i < 5; ++i) {
					accum[i] += delta;
				}
			}
			else {
				blockSize = baseBlock << 1;
			}
			counter = 0;
		}
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public abstract void setVolume(int n);

	/**
	 * Index 0 reaches the generator and 1 to 3 the matching output; other indexes do nothing here
	 * and yield null in describeParam and getLabel.
	 */
	public final void setParam(int index, int op, int value) {
		switch (index) {
			case 0:
				generator.setWaveform(op, value);
				break;
			case 1:
				outputA.setValue(op, value);
				break;
			case 2:
				outputB.setValue(op, value);
				break;
			case 3:
				outputC.setValue(op, value);
				break;
		}
	}

	public final String describeParam(int index, int op) {
		String result = null;
		switch (index) {
			case 0:
				result = generator.getSoundName(op);
				break;
			case 1:
				result = outputA.getParamName(op);
				break;
			case 2:
				result = outputB.getParamName(op);
				break;
			case 3:
				result = outputC.getParamName(op);
				break;
		}
		return result;
	}

	public final String getLabel(int n) {
		String result = null;
		switch (n) {
			case 0:
				result = generator.getStatusText();
				break;
			case 1:
				result = outputA.getStatusText();
				break;
			case 2:
				result = outputB.getStatusText();
				break;
			case 3:
				result = outputC.getStatusText();
				break;
		}
		return result;
	}

	public final void setMixMode(int n) {
		generator.setType(n);
	}

	public final boolean isSoundPresent() {
		return generator.isCustomType();
	}

	/**
	 * createChannel runs for any index, but only 1 to 3 keep its result.
	 */
	public final void setOutput(int index, int n, int[] param) {
		ClockSource output = generator.createChannel(index, n, param);
		switch (index) {
			case 1:
				outputA = output;
				break;
			case 2:
				outputB = output;
				break;
			case 3:
				outputC = output;
				break;
		}
	}

	public final void applyGate(boolean gate) {
		// The gate has no effect on the tone generator.
	}
}
