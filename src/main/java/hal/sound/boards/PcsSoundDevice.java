/*
 * Emulates a board of four SsgUnit tone generators reached through PpiChip ports, plus a tempo
 * signal built from a clock counter. In the 8081 layout each of four PPIs drives one generator
 * through port A; in the 8007 layout each of two PPIs drives a pair through ports A and B. Writes
 * reach a PPI through the writeChip, writeRhythm, writeUnused and writeCmu methods, and writePpiA,
 * writePpiB and writePpiC then route the latched port values to a generator as data or address,
 * chosen by port C bits. readValue and readAndLatch advance the tempo counter, set the bit
 * readPpiC returns, and sum all four generator samples.
 */
package hal.sound.boards;

import hal8999.core.ClockSource;
import hal8999.core.device.synth.SsgUnit;
import app.ppi.PpiChip;
import font.truetype.Format;

/**
 * PCS-8081 (four AY-3-8910) and PCS-8007 (two AY-3-8910 with tempo) sound boards.
 * 
 * Each board chip is driven through a PPI chip. Port C status selects which
 * generator receives the latched port A / port B data.
 */

public final class PcsSoundDevice extends SoundBoard implements ClockSource {

    private boolean is8081;
    private boolean is8007;
    /**
     * 0 for the 8081 and 1 for the 8007; a slot shifted left by it gives the slot's first
     * generator index, so 8007 slot 1 maps to generators 2 and 3.
     */
    private int channelShift;
    /**
     * Base times indexed by the tempo level setting, which must be 0 to 5; computeCycleTiming
     * turns them into clock counts.
     */
    private static final int[] levelTable = {
        0, 300, 425, 550, 675, 1000
    };
    // PPI chips
    private PpiChip[] channels;
    // subs
    private SsgUnit toneOne;
    private SsgUnit toneTwo;
    private SsgUnit toneThree;
    private SsgUnit toneFour;
    /**
     * The same four generators as the named fields, indexed by slot for routing and reads.
     */
    private SsgUnit[] generators;
    // tempo timing and output
    private int cyclePeriod;
    /**
     * Clocks the tempo output stays high at the start of each cycle; cyclePeriod is the full cycle
     * length, and both are set only by computeCycleTiming.
     */
    private int cycleThreshold;
    /**
     * Clocks into the current tempo cycle, brought back below cyclePeriod by the wrap in readValue
     * and readAndLatch.
     */
    private int cycleCounter;
    /**
     * 1 while cycleCounter is below cycleThreshold, else 0; readPpiC returns it as is.
     */
    private int outputHigh;
    private int lastSample;
    private static final String emptyLabel = null;
    
    /**
     * Model 0 builds the 8081 and any other value the 8007. The 8081 takes one volume per
     * generator from ayLevels[0] to ayLevels[3] and its tempo level from ayLevels[4]; the 8007
     * shares ayLevels[0] between generators 0 and 1 and ayLevels[1] between 2 and 3, with tempo
     * from ayLevels[2]. Tempo timing is set before the PPIs exist, which works because
     * computeCycleTiming touches only the timing fields.
     */
    PcsSoundDevice(final int sampleRate, final int[] ayLevels, final int model) {
        
        // determine sub type
        this.is8081  = (model == 0);
        this.is8007  = !this.is8081;
        this.channelShift = (this.is8081 == true) ? 0 : 1;

        // show type
        if (this.is8081 == true) {
        
            // 8081
            Format.log("OPT", "PCS-8081 #1 - AY-3-8910");
            Format.log("   ", "PCS-8081 #2 - AY-3-8910");
            Format.log("   ", "PCS-8081 #3 - AY-3-8910");
            Format.log("   ", "PCS-8081 #4 - AY-3-8910");
        } else {
            
            // 8007
            Format.log("OPT", "PCS-8007 #1 - AY-3-8910 x2");
            Format.log("   ", "PCS-8007 #2 - AY-3-8910 x2");
        }
        
        // create generator
        this.generators = new SsgUnit[] {
                this.toneOne = new SsgUnit(1789772, sampleRate, 0x0000, true, ayLevels[0x0000]),
                this.toneTwo = new SsgUnit(1789772, sampleRate, 0x0000, true, ayLevels[(this.is8081 == true) ? 0x0001 : 0x0000]),
                this.toneThree = new SsgUnit(1789772, sampleRate, 0x0000, false, ayLevels[(this.is8081 == true) ? 0x0002 : 0x0001]),
                this.toneFour = new SsgUnit(1789772, sampleRate, 0x0000, false, ayLevels[(this.is8081 == true) ? 0x0003 : 0x0001])
        };
        
        // set cycle timing
        this.writeChannel((this.is8081 == true) ? 4 : 2, ayLevels[(this.is8081 == true) ? 0x0004 : 0x0002]);
        
        // create chips
        if (this.is8081 == true) {
            
            // 8081
            this.channels = new PpiChip[] {
                new PpiChip(0, this, null),
                new PpiChip(1, this, null),
                new PpiChip(2, this, null),
                new PpiChip(3, this, null)
            };
        } else {
            
            // 8007
            this.channels = new PpiChip[] {
                new PpiChip(0, this, null),
                new PpiChip(1, this, null)
            };
        }
    }
    
    /**
     * Chips 0 and 1 exist on both models, so their writes and status reads need no model check.
     */
    public final void writeChip0Reg0(final int data) {
        
        // chip 0, port A
        this.channels[0].writePortA(data);
    }
    
    public final void writeChip0Reg1(final int data) {
        
        // chip 0, port B
        this.channels[0].writePortB(data);
    }
    
    public final void writeChip0Reg2(final int data) {
        
        // chip 0, port C
        this.channels[0].writePortC(data);
    }
    
    public final void writeChip0Reg3(final int data) {
        
        // chip 0, control
        this.channels[0].handleControl(data);
    }
    
    public final void writeChip1Reg0(final int data) {
        
        // chip 1, port A
        this.channels[1].writePortA(data);
    }
    
    public final void writeChip1Reg1(final int data) {
        
        // chip 1, port B
        this.channels[1].writePortB(data);
    }
    
    public final void writeChip1Reg2(final int data) {
        
        // chip 1, port C
        this.channels[1].writePortC(data);
    }
    
    public final void writeChip1Reg3(final int data) {
        
        // chip 1, control
        this.channels[1].handleControl(data);
    }
    
    public final void writeRhythmReg0(final int data) {
        
        // chip 2, port A
        if (this.is8007 == true) {
            // The 8007 has only two PPIs, so chip 2 and chip 3 accesses return early instead of
            // indexing past the array.
            return;
        }
        this.channels[2].writePortA(data);
    }
    
    public final void writeRhythmReg1(final int data) {
        
        // chip 2, port B
        if (this.is8007 == true) {
            return;
        }
        this.channels[2].writePortB(data);
    }
    
    public final void writeRhythmReg2(final int data) {
        
        // chip 2, port C
        if (this.is8007 == true) {
            return;
        }
        this.channels[2].writePortC(data);
    }
    
    public final void writeRhythmReg3(final int data) {
        
        // chip 2, control
        if (this.is8007 == true) {
            return;
        }
        this.channels[2].handleControl(data);
    }
    
    /**
     * Despite their names, writeUnused0 and the writeCmuReg methods address chip 3 ports A, B, C
     * and control.
     */
    public final void writeUnused0(final int data) {
        
        // chip 3, port A
        if (this.is8007 == true) {
            return;
        }
        this.channels[3].writePortA(data);
    }
    
    public final void writeCmuReg157(final int data) {
        
        // chip 3, port B
        if (this.is8007 == true) {
            return;
        }
        this.channels[3].writePortB(data);
    }
    
    public final void writeCmuReg158(final int data) {
        
        // chip 3, port C
        if (this.is8007 == true) {
            return;
        }
        this.channels[3].writePortC(data);
    }
    
    public final void writeCmuReg159(final int data) {
        
        // chip 3, control
        if (this.is8007 == true) {
            return;
        }
        this.channels[3].handleControl(data);
    }
    
    /**
     * Status 0 to 11 read ports A, B and C of chips 0 to 3 in turn; for example getStatus7 is chip
     * 2 port B.
     */
    public final int getStatus0() {
        
        return this.channels[0].readPortA();
    }
    
    public final int getStatus1() {
        
        return this.channels[0].readPortB();
    }
    
    public final int getStatus2() {
        
        return this.channels[0].readPortC();
    }
    
    public final int getStatus3() {
        
        return this.channels[1].readPortA();
    }
    
    public final int getStatus4() {
        
        return this.channels[1].readPortB();
    }
    
    public final int getStatus5() {
        
        return this.channels[1].readPortC();
    }
    
    public final int getStatus6() {
        
        if (this.is8007 == true) {
            // Chips 2 and 3 are absent on the 8007, which reads back 0xFF for them.
            return 0xFF;
        }
        return this.channels[2].readPortA();
    }
    
    public final int getStatus7() {
        
        if (this.is8007 == true) {
            return 0xFF;
        }
        return this.channels[2].readPortB();
    }
    
    public final int getStatus8() {
        
        if (this.is8007 == true) {
            return 0xFF;
        }
        return this.channels[2].readPortC();
    }
    
    public final int getStatus9() {
        
        if (this.is8007 == true) {
            return 0xFF;
        }
        return this.channels[3].readPortA();
    }
    
    public final int getStatus10() {
        
        if (this.is8007 == true) {
            return 0xFF;
        }
        return this.channels[3].readPortB();
    }
    
    public final int getStatus11() {
        
        if (this.is8007 == true) {
            return 0xFF;
        }
        return this.channels[3].readPortC();
    }

    /**
     * clearRam is not used here. After the counter is cleared the tempo output restarts high
     * whenever cycleThreshold is positive, which holds for every level in levelTable.
     */
    @Override
    public final void setActive(boolean clearRam) {
        
        // reset generators
        this.toneOne.reset();
        this.toneTwo.reset();
        this.toneThree.reset();
        this.toneFour.reset();
        
        // reset chips
        for (int a = 0; a < this.channels.length; a++) {
            this.channels[a].reset();
        }
        
        // reset tempo
        this.cycleCounter = 0;
        this.outputHigh = (this.cycleCounter < this.cycleThreshold) ? 1 : 0;
    }

    /**
     * One subtraction keeps the counter inside the period only while clocks per call is at most
     * cyclePeriod. Unlike readAndLatch, this does not store lastSample.
     */
    @Override
    public final int readValue(final int clocks) {
        
        // advance tempo counter
        this.cycleCounter += clocks;
        // wrap at period end
        if (this.cycleCounter >= this.cyclePeriod) {
            // With tempo level 0 the period is 53136, so a counter at 53000 plus 500 clocks wraps
            // to 364 and the output goes high again.
            this.cycleCounter -= this.cyclePeriod;
        }
        // set output mode
        this.outputHigh = (this.cycleCounter < this.cycleThreshold) ? 1 : 0;
        // return mix levels
        return this.toneOne.nextSample() + this.toneTwo.nextSample()
                + this.toneThree.nextSample() + this.toneFour.nextSample();
    }

    /**
     * The clock count only moves the tempo counter; each generator still gives exactly one sample
     * per call, and the sum is kept for getLastValue.
     */
    @Override
    public final int readAndLatch(final int clocks) {
        
        // advance tempo counter
        this.cycleCounter += clocks;
        // wrap at period end
        if (this.cycleCounter >= this.cyclePeriod) {
            this.cycleCounter -= this.cyclePeriod;
        }
        // set output mode
        this.outputHigh = (this.cycleCounter < this.cycleThreshold) ? 1 : 0;
        // return mix levels
        this.lastSample = this.toneOne.nextSample() + this.toneTwo.nextSample()
                + this.toneThree.nextSample() + this.toneFour.nextSample();
        return this.lastSample;
    }

    @Override
    public final int getLastValue() {
        
        return this.lastSample;
    }
    
    /**
     * Channel numbers match getName: on the 8081, 0 to 3 set one generator's volume and 4 the
     * tempo level; on the 8007, 0 and 1 set a generator pair and 2 the tempo level. Other numbers
     * are ignored.
     */
    public final void writeChannel(final int channel, final int value) {
        
        // apply level setting
        if (this.is8081 == true) {
            
            // 8081
            switch (channel) {
                case 0:
                    this.toneOne.setVolume(value);
                    break;
                case 1:
                    this.toneTwo.setVolume(value);
                    break;
                case 2:
                    this.toneThree.setVolume(value);
                    break;
                case 3:
                    this.toneFour.setVolume(value);
                    break;
                case 4:
                    this.computeCycleTiming(10, 10, 10, value);
                    break;
                default:
                    break;
            }
        } else {
            
            // 8007
            switch (channel) {
                case 0:
                    this.toneOne.setVolume(value);
                    this.toneTwo.setVolume(value);
                    break;
                case 1:
                    this.toneThree.setVolume(value);
                    this.toneFour.setVolume(value);
                    break;
                case 2:
                    this.computeCycleTiming(10, 10, 10, value);
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * level indexes levelTable, so it must be 0 to 5. Level 0 gives threshold (int)(177124147.2 *
     * 20 * 10 / 1000000) = 35424 and period 35424 + 17712 = 53136; level 5 gives 1806666 and
     * 1806666 + 1788953 = 3595619.
     */
    private void computeCycleTiming(final int onCycle, final int offCycle, final int period, final int level) {
        
        // get level base time
        final int baseTime = PcsSoundDevice.levelTable[level];
        // set on/off tempo
        this.cycleThreshold = (int)(177124147.2 * (baseTime + 20) * 10d / 1000000);
        this.cyclePeriod = this.cycleThreshold
                        + (int)(177124147.2 * (baseTime + 10) * 10d / 1000000);
    }

    /**
     * Ids follow the channel numbers of writeChannel; the 8007 has no name for ids 3 and 4.
     */
    public final String getName(final int id) {
        
        switch (id) {
            case 0:
                return ((this.is8081 == true) ? "PCS-8081 : #1" : "PCS-8007 : #1");
            case 1:
                return ((this.is8081 == true) ? "PCS-8081 : #2" : "PCS-8007 : #2");
            case 2:
                return ((this.is8081 == true) ? "PCS-8081 : #3" : "PCS-8007 : TEMPO");
            case 3:
                return ((this.is8081 == true) ? "PCS-8081 : #4" : null);
            case 4:
                return ((this.is8081 == true) ? "PCS-8081 : TEMPO" : null);
            default:
                return null;
        }
    }
    
    /**
     * Tempo time advances in readValue and readAndLatch, not here.
     */
    public final void clock() {
        
        
    }
    
    /**
     * value is not used: routing reads the PPI's own latches for ports A, B and C.
     */
    public final void writePpiA(final int slot, final int value) {
        
        // write new value
        this.updateChannelOutput(slot);
    }
    
    public final void writePpiB(final int slot, final int value) {
        
        // On the 8081 port B carries nothing to a generator, so its writes cause no routing.
        if (this.is8081 == true) {
            return;
        }
        // write new value
        this.updateChannelOutput(slot);
    }
    
    public final void writePpiC(final int slot, final int value, final int dirMask) {
        
        // check pin dir
        if ((dirMask & 0xF0) != 0) {
            // When any of the upper four bits are set in dirMask the write is not routed.
            return;
        }
        
        // write new value
        this.updateChannelOutput(slot);
    }
    
    /**
     * slot must be below channels.length. Port C bits 4-5 decide port A: 0x20 writes the data,
     * 0x30 the register address, and 0x00 or 0x10 writes nothing. Bits 6-7 do the same for port B with
     * 0x80 and 0xC0 on the 8007 only.
     */
    private void updateChannelOutput(final int slot) {
        
        // route latched data by port C status
        final int status = this.channels[slot].readLatchC(0);
        // 8081 slot 2 with status 0x20 writes port A's latch as data to generator 2; 8007 slot 1
        // with status 0xE0 writes port A's latch as data to generator 2 and port B's latch as the
        // address of generator 3.
        switch (status & 0x30) {
            
            // port A -> first generator, data
            case 0x20:
                this.generators[slot << this.channelShift].writeData(this.channels[slot].readLatchA(0));
                break;
            
            // port A -> first generator, address
            case 0x30:
                this.generators[slot << this.channelShift].writeAddress(this.channels[slot].readLatchA(0));
                break;
            
            default:
                break;
        }
        // Forcing 0 on the 8081 means port B never reaches a generator there.
        switch ((this.is8081 == true) ? 0 : (status & 0xC0)) {
            
            // port B -> second generator, data
            case 0x80:
                this.generators[(slot << this.channelShift) | 0x0001].writeData(this.channels[slot].readLatchB(0));
                break;
            
            // port B -> second generator, address
            case 0xC0:
                this.generators[(slot << this.channelShift) | 0x0001].writeAddress(this.channels[slot].readLatchB(0));
                break;
            
            default:
                break;
        }
    }
    
    /**
     * Port C bits 4-5 equal to 0x10 select a read of the slot's first generator; any other value
     * reads 0xFF.
     */
    public final int readPpiA(final int slot) {
        
        // read first generator when selected by port C status
        final int status = this.channels[slot].readLatchC(0);
        switch (status & 0x30) {
            
            case 0x10:
                return this.generators[slot << this.channelShift].readData();
            
            default:
                return 0xFF;
        }
    }
    
    public final int readPpiB(final int slot) {
        
        if (this.is8081 == true) {
            return 0xFF;
        }
        // Bits 6-7 equal to 0x40 read the pair's second generator; this path exists only on the
        // 8007.
        switch (this.channels[slot].readLatchC(0) & 0xC0) {
            
            // read second generator
            case 0x40:
                return this.generators[(slot << this.channelShift) | 0x0001].readData();
            
            default:
                return 0xFF;
        }
    }
    
    /**
     * slot is ignored: every slot gets the same tempo bit, 0 or 1.
     */
    public final int readPpiC(final int slot) {
        
        return this.outputHigh;
    }
}
