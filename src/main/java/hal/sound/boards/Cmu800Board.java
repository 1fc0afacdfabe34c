/*
 * Models a board made of two DrumMixer chips and one DrumSynth, and its output is the sum of the
 * three renders. The constructor applies coarseTable through writeChannel, which sets pitch,
 * tuning, release and the two tempo indices that updateTempo turns into tickPeriod. PPI writes
 * drive the voices: port A stores a control byte whose bit 6 gates chipB channel 2 and whose bit 7
 * is later read by port C channel selects, and bits that fall in port B trigger DrumSynth notes.
 * Each sample call advances tick around tickPeriod and sets the flag that readPpiC returns.
 */
package hal.sound.boards;

import hal8999.core.ClockSource;
import app.ppi.PpiChip;
import hal8999.drum.synth.DrumMixer;
import hal8999.drum.synth.DrumSynth;
import font.truetype.Format;

public final class Cmu800Board extends SoundBoard implements ClockSource {
    private static final String label = null;

    private DrumMixer chipA, chipB;
    private DrumSynth chipC;
    private PpiChip drums = new PpiChip(this, null);

    /**
     * lastControl holds the latest port A byte: writePpiA compares its bit 6 with the next byte,
     * and writePpiC reads its bit 7, so the order of A and C writes decides what C applies.
     * lastNoiseMask holds the last port B mask for edge detection.
     */
    private int lastControl, lastNoiseMask;
    /**
     * tick counts cycles within one tempo period of tickPeriod units, and outputOffset is the
     * level that readPpiC reports for the current position.
     */
    private int tempoRow, tempoCol, tick, tickPeriod, outputOffset;
    private int lastValue;

    Cmu800Board(int busBase, int[] coarseTable) {
        super();
        Format.log("OPT", "CMU-800");

        this.chipA = new DrumMixer(0, 2539732, busBase);
        this.chipB = new DrumMixer(1, 2539732, busBase);
        this.chipC = new DrumSynth(busBase);

        // Entries are not applied in order: channels 5, 6 and 7 take entries 6, 7 and 8, and
        // channel 8 takes entry 5, so coarseTable needs at least 11 entries. Channels 9 and 10
        // both run updateTempo, so tickPeriod is set before the first sample.
        writeChannel(0, coarseTable[0]);
        writeChannel(1, coarseTable[1]);
        writeChannel(2, coarseTable[2]);
        writeChannel(3, coarseTable[3]);
        writeChannel(4, coarseTable[4]);
        writeChannel(5, coarseTable[6]);
        writeChannel(6, coarseTable[7]);
        writeChannel(7, coarseTable[8]);
        writeChannel(8, coarseTable[5]);
        writeChannel(9, coarseTable[9]);
        writeChannel(10, coarseTable[10]);
    }

    /**
     * Registers 0 to 2 set a chipA channel level and register 3 goes to the mixer's own register;
     * the chip 1 methods do the same on chipB.
     */
    public final void writeChip0Reg0(int value) {
        chipA.setChannelLevel(0, value);
    }

    public final void writeChip0Reg1(int value) {
        chipA.setChannelLevel(1, value);
    }

    public final void writeChip0Reg2(int value) {
        chipA.setChannelLevel(2, value);
    }

    public final void writeChip0Reg3(int value) {
        chipA.writeRegister(value);
    }

    public final void writeChip1Reg0(int value) {
        chipB.setChannelLevel(0, value);
    }

    public final void writeChip1Reg1(int value) {
        chipB.setChannelLevel(1, value);
    }

    public final void writeChip1Reg2(int value) {
        chipB.setChannelLevel(2, value);
    }

    public final void writeChip1Reg3(int value) {
        chipB.writeRegister(value);
    }

    /**
     * Rhythm register writes go straight to the PPI's ports A, B and C and to its control
     * register; getStatus6 to getStatus8 read the same ports back.
     */
    public final void writeRhythmReg0(int value) {
        drums.writePortA(value);
    }

    public final void writeRhythmReg1(int value) {
        drums.writePortB(value);
    }

    public final void writeRhythmReg2(int value) {
        drums.writePortC(value);
    }

    public final void writeRhythmReg3(int value) {
        drums.handleControl(value);
    }

    public final void writeUnused0(int value) {
    }

    /**
     * These three ports have no sound effect; each write is only printed to standard output with
     * the port number and value in hex.
     */
    public final void writeCmuReg157(int value) {
        logPortWrite(0x9d, value);
    }

    public final void writeCmuReg158(int value) {
        logPortWrite(0x9e, value);
    }

    public final void writeCmuReg159(int value) {
        logPortWrite(0x9f, value);
    }

    public final int getStatus6() {
        return drums.readPortA();
    }

    public final int getStatus7() {
        return drums.readPortB();
    }

    public final int getStatus8() {
        return drums.readPortC();
    }

    public final int readPpiA(int base) {
        return 0x00;
    }

    public final int readPpiB(int base) {
        return 0x00;
    }

    /**
     * Returns 0 or 0xf0, depending on where the last readValue or readAndLatch left tick, so the
     * value changes only as samples are rendered. Ports A and B always read 0.
     */
    public final int readPpiC(int base) {
        return outputOffset;
    }

    private static void logPortWrite(int port, int value) {
        System.out.println( "PC80(" + Format.toHex(port, 1) + ") -> CMU :        " + Format.toHex(value, 1));
    }

    /**
     * Clearing both stored bytes makes the next port A write toggle chipB channel 2 if its bit 6
     * is set, and no port B bit can trigger until it has first been written as set.
     */
    public final void setActive(boolean clearRam) {
        chipA.setAllEnabled(clearRam);
        chipB.setAllEnabled(clearRam);
        chipC.releaseAll(clearRam);
        drums.reset();
        lastNoiseMask = 0;
        lastControl = 0;
    }

    public final int readValue(int cycles) {
        // tick wraps by a single subtraction, so it stays below tickPeriod only while each call
        // adds fewer cycles than one period. For the first 511168 units of each period port C
        // reads 0, and 0xf0 after that.
        tick += cycles;
        if (tick >= tickPeriod) tick -= tickPeriod;
        outputOffset = (tick < 511168) ? 0 : 0x00f0;
        return chipA.render() + chipB.render() + chipC.render();
    }

    public final int readAndLatch(int cycles) {
        tick += cycles;
        if (tick >= tickPeriod) tick -= tickPeriod;
        outputOffset = (tick < 511168) ? 0 : 0x00f0;
        return lastValue = chipA.render() + chipB.render() + chipC.render();
    }

    public final int getLastValue() {
        return lastValue;
    }

    /**
     * Type 0 reaches all three chips. Types 3 and 7 fan one value out to chipA channel 2 and every
     * chipB channel, and type 8 writes chipA channel 0's release rate directly. Other types are
     * ignored.
     */
    public final void writeChannel(int type, int value) {
        switch (type) {
        case 0:     chipA.setPitch(value);  chipB.setPitch(value);  chipC.setPitch(value);  return;
        case 1:     chipA.setChannelTune(0, value);                                          return;
        case 2:     chipA.setChannelTune(1, value);                                          return;
        case 3:     chipA.setChannelTune(2, value);     chipB.setChannelTune(0, value);
                    chipB.setChannelTune(1, value);     chipB.setChannelTune(2, value);      return;
        case 4:     chipC.setTune(value);                                                    return;
        case 5:     chipA.setChannelPitch(0, value);                                         return;
        case 6:     chipA.setChannelPitch(1, value);                                         return;
        case 7:     chipA.setChannelPitch(2, value);     chipB.setChannelPitch(0, value);
                    chipB.setChannelPitch(1, value);     chipB.setChannelPitch(2, value);    return;
        case 8:     chipA.channels[0].setReleaseRate(value);                                 return;
        case 9:     tempoRow = value;       updateTempo();                                 return;
        case 10:    tempoCol = value;       updateTempo();                                 return;
        }
    }

    /**
     * The index is tempoRow * 6 + tempoCol, so both must lie in 0..5 to stay inside the 36-entry
     * table. Example: entry 35 gives 35 * 24 / 60 = 14.0; 3993600 / 14 = 285257.14 truncates to
     * 285257, and shifting left by 6 gives tickPeriod 18256448.
     */
    private void updateTempo() {
        double beatsPerSecond = tempoTable[(tempoRow * 6) + tempoCol] * 24.0 / 60.0;
        double newCounter = 3993600 / beatsPerSecond;
        tickPeriod = ((int)newCounter) << 6;
    }

    /**
     * Labels follow the writeChannel type numbers; any other type yields null.
     */
    public final String getName(int type) {
        switch (type) {
        case 0:     return "CMU-800 : MASTER VOLUME";
        case 1:     return "CMU-800 : Volume - MELODY";
        case 2:     return "CMU-800 : Volume - BASS";
        case 3:     return "CMU-800 : Volume - CHORD";
        case 4:     return "CMU-800 : Volume - RHYTHM";
        case 5:     return "CMU-800 : Decay - MELODY";
        case 6:     return "CMU-800 : Decay - BASS";
        case 7:     return "CMU-800 : Decay - CHORD";
        case 8:     return "CMU-800 : Sustain - MELODY";
        case 9:     return "CMU-800 : TEMPO (1)";
        case 10:    return "CMU-800 : TEMPO (2)";
        }
        return null;
    }

    private static final int[] tempoTable = {
         35,  39,  43,  47,  51,  55,  59,  63,  67,  71,  75,  79,
         84,  89,  94,  99, 104, 109, 114, 120, 126, 133, 140, 148,
        156, 165, 175, 186, 200, 220, 240, 260, 280, 300, 320, 375
    };

    public final void resetPpi() {
    }

    public final void writePpiA(int chipId, int value) {
        // Only a change in bit 6 from the previous write touches chipB channel 2, enabling it when
        // the new bit is set; the byte is stored either way for writePpiC.
        if (((lastControl ^ value) & 0x40) == 0x40) {
            chipB.setChannelEnabled(2, (value & 0x40) == 0x40);
        }
        lastControl = value;
    }

    public final void writePpiB(int chipId, int mask) {
        if (mask == lastNoiseMask) return;
        // Triggers the bits that were set in the previous mask and are clear now. Example:
        // previous 0b0110 and new 0b0010 give xor 0b0100, which masked by 0b0110 triggers 0b0100.
        // A repeated mask returns early and triggers nothing.
        chipC.triggerNotes((lastNoiseMask ^ mask) & lastNoiseMask);
        lastNoiseMask = mask;
    }

    public final void writePpiC(int chipId, int value, int changes) {
        // The write acts only when none of the low four bits changed. Bits 1 to 3 then choose a
        // channel: value 0x0a gives (0x0a >>> 1) & 7 = 5, which is chipB channel 2. The channel is
        // enabled when bit 7 of the last port A byte is clear and disabled when it is set;
        // selections 6 and 7 do nothing.
        if ((changes & 0x0f) != 0) return;
        switch ((value >>> 1) & 0x07) {
        case 0x00:    chipA.setChannelEnabled(0, (lastControl & 0x80) == 0x00);       return;
        case 0x01:    chipA.setChannelEnabled(1, (lastControl & 0x80) == 0x00);       return;
        case 0x02:    chipA.setChannelEnabled(2, (lastControl & 0x80) == 0x00);       return;
        case 0x03:    chipB.setChannelEnabled(0, (lastControl & 0x80) == 0x00);       return;
        case 0x04:    chipB.setChannelEnabled(1, (lastControl & 0x80) == 0x00);       return;
        case 0x05:    chipB.setChannelEnabled(2, (lastControl & 0x80) == 0x00);       return;
        case 0x06:                                                                    return;
        case 0x07:                                                                    return;
        }
    }
}
