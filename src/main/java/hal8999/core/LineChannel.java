package hal8999.core;

import hal8999.core.display.BaseConfig;
import font.truetype.Format;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * The sound channel the machine plays through. Each sample step of readSample mixes the generator
 * and outputs A to C into one 16-bit signed mono sample, and execute writes the samples to a
 * SourceDataLine at the config's rate; the write blocks while the line is full, which keeps the
 * machine in step with real time. Where no line can be had the channel is neither enabled nor
 * ready, and the machine runs silent on advance and waitBlock, which pace it by sleeping.
 */
public final class LineChannel extends SoundChannel {
	private SourceDataLine line;
	private final byte[] frame;
	private int length;
	private int smoothLevel;

	public LineChannel(BaseConfig config, ToneGenerator generator) {
		super(config, generator);
		// 10 ms of samples; a frame that fills up before execute is written at once.
		this.frame = new byte[rate / 100 * 2];
		AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
		try {
			line = AudioSystem.getSourceDataLine(format);
			// The line holds one 50 ms pacing block plus SMOOTH msec.
			line.open(format, rate * (50 + smoothMs) / 1000 * 2);
			line.start();
			enabled = true;
		}
		catch (LineUnavailableException | IllegalArgumentException e) {
			Format.warn("SoundIF", "no audio line, sound off: " + e.getMessage());
			line = null;
		}
	}

	protected void reset() {
		length = 0;
	}

	public void exit() {
		if (line != null) {
			line.close();
			line = null;
		}
	}

	public void closeChannel() {
		// The parked machine falls silent at once; the next execute starts the line again.
		if (line != null) {
			line.stop();
			line.flush();
		}
		length = 0;
	}

	public boolean isReady() {
		return line != null;
	}

	public int readSample(int delta) {
		state += delta;
		// The same steps as advance, with the samples kept.
		while (state >= stepSize) {
			int sample = generator.nextSampleKept(stepSize) + outputA.nextSampleKept(stepSize)
					+ outputB.nextSampleKept(stepSize) + outputC.nextSampleKept(stepSize);
			put(sample);
			state -= stepSize;
			stepSize = steps[stepIndex];
			stepIndex++;
			stepIndex %= steps.length;
		}
		return delta;
	}

	private void put(int sample) {
		if (sample > Short.MAX_VALUE) {
			sample = Short.MAX_VALUE;
		}
		else if (sample < Short.MIN_VALUE) {
			sample = Short.MIN_VALUE;
		}
		frame[length++] = (byte) sample;
		frame[length++] = (byte) (sample >> 8);
		if (length == frame.length) {
			write();
		}
	}

	private void write() {
		if (line != null) {
			line.start();
			line.write(frame, 0, length);
		}
		length = 0;
	}

	public void execute() throws InterruptedException {
		boolean dry = line != null && smoothLevel > 0 && line.available() == line.getBufferSize();
		write();
		// Smooth patch: a line that had run dry gets 10 ms a level of the last output after the
		// new samples, which holds the level and gives the line a lead again.
		if (dry) {
			int last = generator.getLastOutput() + outputA.getLastOutput() + outputB.getLastOutput()
					+ outputC.getLastOutput();
			for (int i = smoothLevel * rate / 100; i > 0; --i) {
				put(last);
			}
			write();
		}
	}

	/**
	 * The smooth patch level, 0 (none) to 5.
	 */
	public void setVolume(int n) {
		smoothLevel = n;
	}
}
