/*
 * Treats each written byte as an unsigned 8-bit sample, scaling it by 128 into a level held until
 * the next write. Each sample call passes that level through a low-pass filter and shifts the
 * result right without sign extension by the volume shift, and updateSample also keeps it for
 * getLastSample. Volume and cutoff come from levelSet[0] and levelSet[1] at construction.
 */
package hal.sound.boards;

import font.truetype.Format;
import hal8999.util.LowPassFilter;

/**
 * User 8bit PCM DAC
 */

public final class Pcm8bitSound extends SoundAdapter {

    // filters
    private LowPassFilter filter;
    private static final double[] lpfCoefficients = {
        0.000000, 0.000125, 0.00025, 0.0005, 0.001, 0.0022
    };
    // control
    private int volumeShift;
    // buffer
    private int sampleLevel;
    private int lastSample;
    
    Pcm8bitSound(final int sampleRate, final int[] levelSet) {

        Format.log("PRN", "8bitPCM");
        // create
        this.filter = new LowPassFilter(sampleRate, 7);
        // apply snapshot
        this.setParameter(0x0000, levelSet[0x0000]);
        this.setParameter(0x0001, levelSet[0x0001]);
    }

    @Override
    public final int getChannelCount() {

        return 2;
    }

    @Override
    public final void writeData(final int data) {

        // No centring is done: 0x00 gives level 0 and 0xFF gives 32640, so the held level is never
        // negative for bytes 0 to 255.
        this.sampleLevel = data << 7;
    }

    @Override
    public final void reset(final boolean clearRam) {

        // reset filter
        this.sampleLevel = 0;
        this.filter.state = 0;
    }

    @Override
    public final int nextSample(final int clocks) {

        // filter input fade level
        return this.filter.process(this.sampleLevel) >>> this.volumeShift;
    }

    @Override
    public final int updateSample(final int clocks) {

        // filter input fade level
        return this.lastSample = this.filter.process(this.sampleLevel) >>> this.volumeShift;
    }

    @Override
    public final int getLastSample() {

        return this.lastSample;
    }

    @Override
    public final void setParameter(final int id, final int value) {

        switch (id) {
            default:
                break;
            case 0x0000:
                // Setting 0 gives shift 15 and settings 1 to 5 give shifts 4 to 0; parameter 1
                // indexes a six-entry cutoff table, so its setting must be 0 to 5.
                this.volumeShift = (value == 0x0000) ? 0x000F : 0x0005 - value;
                break;
            case 0x0001:
                this.filter.setCutoff(Pcm8bitSound.lpfCoefficients[value], false);
                break;
        }
    }

    @Override
    public final String getParameterName(final int id) {

        switch (id) {
            default: return null;
            case 0x0000: return "8bit PCM : Volume";
            case 0x0001: return "8bit PCM : LPF";
        }
    }
}
