/*
 * Turns one bit of each written byte into a two-level sample: the chosen bit set gives a held
 * level of 0x7F80, clear gives zero. Every sample call low-pass filters the held level and shifts
 * it right without sign extension by the volume shift; updateSample also keeps the result for
 * getLastSample. The constructor takes the bit position and applies volume and cutoff from
 * levelSet[0] and levelSet[1].
 */
package hal.sound.boards;

import font.truetype.Format;
import hal8999.util.LowPassFilter;

/**
 * 1bit PCM DAC on a single printer data pin
 */

public final class Pcm1bitSound extends SoundAdapter {

    // pin
    private int pdIndex;
    private int bitMask;
    // filters
    private LowPassFilter filter;
    private static final double[] lpfCoefficients = {
        0.000000, 0.000125, 0.00025, 0.0005, 0.001, 0.01
    };
    // control
    private int volumeShift;
    // buffer
    private int sampleLevel;
    private int lastSample;
    
    Pcm1bitSound(final int sampleRate, final int[] levelSet, final int pdIndex) {

        this.pdIndex = pdIndex;
        // pdIndex 3 gives mask 0x08, so only bit 3 of a written byte is tested; the factory passes
        // device types 1 to 8 as indexes 0 to 7.
        this.bitMask = (1 << this.pdIndex);
        Format.log("PRN", new StringBuffer().append("1bitPCM (PD").append(this.pdIndex).append(")").toString());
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

        // 0x7F80 equals 0xFF << 7, the same full-scale level that a write of 0xFF produces in the
        // 8-bit PCM adapter.
        this.sampleLevel = ((data & this.bitMask) == 0x0000) ? 0x0000 : 0x7f80;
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
                // Setting 0 gives a shift of 15, so a filter output of 32640 becomes 32640 >>> 15
                // = 0; setting 1 gives shift 4 and 2040, and setting 5 leaves it unscaled.
                this.volumeShift = (value == 0x0000) ? 0x000F : 0x0005 - value;
                break;
            case 0x0001:
                // The setting indexes a six-entry table, so it must be 0 to 5.
                this.filter.setCutoff(Pcm1bitSound.lpfCoefficients[value], false);
                break;
        }
    }

    @Override
    public final String getParameterName(final int id) {

        switch (id) {
            default: return null;
            case 0x0000: return new StringBuffer().append("1bit PCM (PD").append(this.pdIndex).append(") : Volume").toString();
            case 0x0001: return new StringBuffer().append("1bit PCM (PD").append(this.pdIndex).append(") : LPF").toString();
        }
    }
}
