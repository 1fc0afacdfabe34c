/*
 * Passes every written byte unchanged to one ChipChannel generator as a register write, and
 * returns one generator sample per sample call whatever the clock count. updateSample also stores
 * that sample for getLastSample, while nextSample does not. Only parameter 0, the generator
 * volume, can be changed; levelSet[0] is given to the generator when it is built.
 */
package hal.sound.boards;

import hal8999.drum.synth.ChipChannel;
import font.truetype.Format;

/**
 * SN76489
 */

public final class MusicAdapter extends SoundAdapter {

    // generator
    private ChipChannel generator;
    // buffer
    private int lastSample;
    
    MusicAdapter(final int sampleRate, final int[] levelSet) {

        Format.log("PRN", "Music Adapter [ASCII] - SN76489");
        // create
        this.generator = new ChipChannel(3579545, sampleRate, true, levelSet[0x0000]);
    }

    @Override
    public final int getChannelCount() {

        return 1;
    }

    @Override
    public final void writeData(final int data) {

        // load data into generator
        this.generator.writeRegister(data);
    }

    @Override
    public final void reset(final boolean clearRam) {

        // reset generator
        this.generator.reset(clearRam);
    }

    @Override
    public final int nextSample(final int clocks) {

        // generate next sample
        return this.generator.nextSample();
    }

    @Override
    public final int updateSample(final int clocks) {

        // generate next sample
        return this.lastSample = this.generator.nextSample();
    }

    @Override
    public final int getLastSample() {

        return this.lastSample;
    }

    /**
     * Ids other than 0 are ignored, matching getParameterName, which names only id 0.
     */
    @Override
    public final void setParameter(final int id, final int value) {

        switch (id) {
            default:
                break;
            case 0x0000:
                this.generator.setVolume(value);
                break;
        }
    }

    @Override
    public final String getParameterName(final int id) {

        switch (id) {
            default: return null;
            case 0x0000: return "Music Adapter [ASCII]";
        }
    }
}
