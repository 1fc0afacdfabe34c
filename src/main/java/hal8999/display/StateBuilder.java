package hal8999.display;

import hal8999.core.LineChannel;
import hal8999.core.SoundChannel;
import hal8999.core.ToneGenerator;
import hal8999.core.display.BaseConfig;

/**
 * Builds the sound channel a window hands its core: the machine's tone generator played through
 * the audio line at the config's rate.
 */
public final class StateBuilder {
	public static SoundChannel build(BaseConfig state, ToneGenerator generator) {
		return new LineChannel(state, generator);
	}
}
