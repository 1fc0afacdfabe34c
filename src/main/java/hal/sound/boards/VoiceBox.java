/*
 * Models a nibble DAC whose strobe polarity toggles on its own timer. A written byte sets the held
 * level only when bits 7, 6 and 4 are all set, looking up its low nibble in a signed level table;
 * any other byte sets it to zero. Each sample call first counts clocks down and flips the polarity
 * when a 17626-clock period expires, then filters the held level and scales it by the volume
 * shift. resolvePolarity reports that polarity in place of the strobe it is given.
 */
package hal.sound.boards;

import font.truetype.Format;
import hal8999.util.LowPassFilter;

/**
 * Voice Box<br />
 * Signed nibble levels with a toggling strobe.
 */

public final class VoiceBox extends SoundAdapter {

    // levels dac
    private static final int nibbleMask;
    private static final int[] nibbleLevels;
    static {
        
        // prepare PCM levels
        nibbleMask = 15;
        nibbleLevels = new int[16];
        for (int a = 0; a < VoiceBox.nibbleLevels.length; a++) {
            
            // Bit 1 weighs 64, bit 2 weighs 32 and bit 3 weighs 16, all scaled by 256, while bit 0
            // picks the sign: index 3 gives -16384, index 14 gives 112 << 8 = 28672, and indexes 0
            // and 1 both give 0.
            final int base = ((((a & 2) << 5) | ((a & 4) << 3) | ((a & 8) << 1)) << 8);
            VoiceBox.nibbleLevels[a] = ((a & 1) == 1) ? -base : base;
        }
    }
    // filters
    private LowPassFilter filter;
    private static final double[] lpfCoefficients = {
        0.000000, 0.0000625, 0.000125, 0.00025, 0.0005, 0.001
    };
    // control
    private int volumeShift;
    // buffer
    private int sampleLevel;
    private boolean polarity;
    private int period;
    private int countdown;
    private int lastSample;
    
    VoiceBox(final int sampleRate, final int[] levelSet) {

        Format.log("PRN", "Voice Box");
        // set timing
        this.period = 17626;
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
     * The incoming strobe is ignored; the stored polarity starts false until reset sets it to
     * true.
     */
    @Override
    public final boolean resolvePolarity(final boolean polarity) {

        return this.polarity;
    }

    /**
     * Byte 0xD3 gives level -16384, while 0xC3 gives 0 because bit 4 is clear.
     */
    @Override
    public final void writeData(final int data) {

        // overwrite buffer
        if ((data & 0x00D0) != 0x00D0) {
            
            // set flat level
            this.sampleLevel = 0;
        } else {

            // update level
            this.sampleLevel = VoiceBox.nibbleLevels[(data & VoiceBox.nibbleMask)];
        }
    }

    /**
     * countdown is left alone, so the strobe timer keeps its phase across a reset.
     */
    @Override
    public final void reset(final boolean clearRam) {

        // reset driver
        this.polarity = true;
        // reset filter
        this.sampleLevel = 0;
        this.filter.state = 0;
    }

    /**
     * countdown starts at zero, so the first call with positive clocks flips the polarity at once;
     * only one period is added per call, so clocks above 17626 leave countdown below zero and the
     * next call flips again.
     */
    @Override
    public final int nextSample(final int clocks) {

        // poll
        if ((this.countdown -= clocks) <= 0) {
        
            // refresh
            this.polarity = !this.polarity;
            // set next strobe
            this.countdown += this.period;
        }
        // filter input fade level
        return this.filter.process(this.sampleLevel) >> this.volumeShift;
    }

    @Override
    public final int updateSample(final int clocks) {

        // poll
        if ((this.countdown -= clocks) <= 0) {
        
            // refresh
            this.polarity = !this.polarity;
            // set next strobe
            this.countdown += this.period;
        }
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
                // Setting 0 gives a shift of 16 and settings 1 to 5 give shifts 4 to 0; parameter
                // 1 must be 0 to 5 to index the cutoff table.
                this.volumeShift = (value == 0x0000) ? 0x0010 : 0x0005 - value;
                break;
            case 0x0001:
                this.filter.setCutoff(VoiceBox.lpfCoefficients[value], false);
                break;
        }
    }

    @Override
    public final String getParameterName(final int id) {

        switch (id) {
            default: return null;
            case 0x0000: return "Voice Box : Volume";
            case 0x0001: return "Voice Box : LPF";
        }
    }
}
