/*
 * Plays an 8-bit signed DAC: each written byte is recentred around zero into a 16-bit level held
 * until the next write. Every sample call runs that held level through a low-pass filter and
 * shifts it right by the volume shift, and updateSample also keeps the result for getLastSample.
 */
package hal.sound.boards;

import font.truetype.Format;
import hal8999.util.LowPassFilter;

/**
 * JAST Sound<br />
 * 8bit DAC with signed output
 */

public final class JastSound extends SoundAdapter {

    // filters
    private LowPassFilter filter;
    /**
     * Cutoff values chosen by parameter 1, whose setting must be 0 to 5 to stay inside this table.
     */
    private static final double[] lpfCoefficients = {
        0.000000, 0.0000625, 0.000125, 0.00025, 0.0005, 0.001
    };
    // control
    private int volumeShift;
    // buffer
    private int sampleLevel;
    private int lastSample;
    
    /**
     * The filter is built before the settings are applied because setParameter(1) calls setCutoff
     * on it; levelSet needs at least two entries, volume first and cutoff second.
     */
    JastSound(final int sampleRate, final int[] levelSet) {

        Format.log("PRN", "JAST Sound");
        // create
        this.filter = new LowPassFilter(sampleRate, 8);
        // apply snapshot
        this.setParameter(0x0000, levelSet[0x0000]);
        this.setParameter(0x0001, levelSet[0x0001]);
    }

    @Override
    public final int getChannelCount() {

        return 2;
    }

    /**
     * Byte 0xFF becomes 0x7F << 8 = 32512 and byte 0x00 becomes -128 << 8 = -32768.
     */
    @Override
    public final void writeData(final int data) {

        // center unsigned data around zero
        this.sampleLevel = ((data - 0x80) << 8);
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
        return this.filter.process(this.sampleLevel) >> this.volumeShift;
    }

    @Override
    public final int updateSample(final int clocks) {

        // filter input fade level
        return this.lastSample = this.filter.process(this.sampleLevel) >> this.volumeShift;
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
                // Setting 0 gives a shift of 16; settings 1 to 5 give shifts 4 down to 0, so 5
                // passes the filtered level unscaled and 1 divides it by 16.
                this.volumeShift = (value == 0x0000) ? 0x0010 : 0x0005 - value;
                break;
            case 0x0001:
                this.filter.setCutoff(JastSound.lpfCoefficients[value], false);
                break;
        }
    }

    @Override
    public final String getParameterName(final int id) {

        switch (id) {
            default: return null;
            case 0x0000: return "JAST Sound : Volume";
            case 0x0001: return "JAST Sound : LPF";
        }
    }
}
