package hal.sound.boards;

import hal8999.core.ClockSource;

import font.truetype.Format;

/**
 * Base class of external sound adapters attached to the printer port.
 */

public class SoundAdapter implements ClockSource {

    /**
     * Instantiate custom extension sound module for specific device type.
     *
     * @param deviceType Extension sound device type code to build.
     * @param sampleRate Output audio sample rate.
     * @param levelSet Extension sound board configuration.
     *
     * @return Generic sound device.
     */

    public static final SoundAdapter create(final int deviceType, final int sampleRate, final int[] levelSet) {

        // define sound device for custom adapter type
        SoundAdapter custom;
        // Unlisted types, such as 0x09, 0x0C-0x0F and 0x11, get the silent stub.
        switch (deviceType) {
            default:
                // The byte argument only selects the constructor that logs an empty printer port.
                custom = new SoundAdapter((byte) 0);
                break;
            case 0x0001:
            case 0x0002:
            case 0x0003:
            case 0x0004:
            case 0x0005:
            case 0x0006:
            case 0x0007:
            case 0x0008:
                // Types 1..8 map to printer data pins 0..7, so type 4 drives PD3.
                custom = new Pcm1bitSound(sampleRate, levelSet, deviceType - 0x0001);
                break;
            case 0x000A:
                custom = new Pcm8bitSound(sampleRate ,levelSet);
                break;
            case 0x000B:
                custom = new MusicAdapter(sampleRate ,levelSet);
                break;
            case 0x0010:
                custom = new JastSound(sampleRate ,levelSet);
                break;
            case 0x0012:
                custom = new VoiceBox(sampleRate ,levelSet);
                break;
        }

        // return sound interface
        return custom;
    }

    /**
     * Base constructor for adapter implementations.
     */

    SoundAdapter() {

    }

    /**
     * Create stub adapter instance.
     */

    private SoundAdapter(final byte unused) {

        // announce empty printer port
        Format.log("PRN", "== PRINTER ==");
    }

    /**
     * Get number of available custom extension channels.
     *
     * @return Number of channels.
     */

    public int getChannelCount() {

        // Zero channels means the stub has no parameters to set or name.
        return 0;
    }

    /**
     * Translate strobe for sound module subsystem.
     *
     * @param strobe Default calculated write strobe.
     *
     * @return Adapted strobe.
     */

    public boolean resolvePolarity(final boolean strobe) {

        // use default
        return strobe;
    }

    /**
     * Write data byte to sound module.
     *
     * @param data Written data byte.
     */

    public void writeData(final int data) {

    }

    /**
     * Reset event, reset internal buffers.
     *
     * @param clearRam Whether the reset also clears RAM.
     */

    public void reset(final boolean clearRam) {

    }

    /**
     * Get samples mix value.
     *
     * @param ticks Read sample clock ticks count.
     *
     * @return Audio sample value.
     */

    public int nextSample(final int ticks) {

        // The stub outputs constant silence.
        return 0;
    }

    /**
     * Update last audio sample output, getLastSample() will return mixed value.
     *
     * @param ticks Update sample clock ticks count.
     *
     * @return Audio sample value.
     */

    public int updateSample(final int ticks) {

        return 0;
    }

    /**
     * Get last audio update sample value.
     *
     * @return Sample value.
     *
     * @see #updateSample(int)
     */

    public int getLastSample() {

        return 0;
    }

    /**
     * Set audio parameter.
     *
     * @param id Parameter number.
     * @param value Setting value.
     */

    public void setParameter(final int id, final int value) {

    }

    /**
     * Get parameter name.
     *
     * @param id Parameter number.
     *
     * @return Parameter name.
     */

    public String getParameterName(final int id) {

        return null;
    }

    /**
     * The name is final, so every subclass reports this same stub label.
     */
    public final String getName() {

        return "PRN : == NC ==";
    }

    // ClockSource's names for the sound calls

    public final void setMuted(final boolean clearRam) {

        reset(clearRam);
    }

    /**
     * Advances the adapter by one sample step; the sample is dropped.
     */

    public final void tick(final int ticks) {

        nextSample(ticks);
    }

    public final int nextSampleKept(final int ticks) {

        return updateSample(ticks);
    }

    public final int getLastOutput() {

        return getLastSample();
    }

    public final void setValue(final int id, final int value) {

        setParameter(id, value);
    }

    public final String getParamName(final int id) {

        return getParameterName(id);
    }

    public final String getStatusText() {

        return getName();
    }
}
