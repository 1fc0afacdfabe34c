/*
 * Emulates a register-driven sound chip with eight channels, each owning four of 32 shared
 * operators, plus two countdown timers, an LFO and a status word. A caller picks a register with
 * selectRegister, then writes it with writeRegister. writeRegister decodes the register number
 * into channel, operator, LFO, noise or timer updates; the pitch registers read a phase-increment
 * table built once when the class loads. tickTimers is fed elapsed clock cycles to expire timers,
 * set status bits and report new interrupts. renderSample, renderSampleAlt or mixOutput sum the
 * eight channels and scale the result by outputShift.
 */
package hal8999.drum.synth;

import font.truetype.Format;

public final class OpmChip {

    /**
     * The constructor fixes this at 4000000 whatever its arguments; divided by 64 it gives the
     * 62500 step used for the rate tables and the LFO.
     */
    private final int clockRate;
    /**
     * Cycles per count of timer A; the period is this times (1024 minus the 10-bit timer A value).
     */
    private final int timerUnit;
    /**
     * Cycles per count of timer B; the period is this times (256 minus the value written to
     * register 18).
     */
    private final int timerBUnit;
    /**
     * 1024 entries indexed by a 4-bit row in bits 6..9 and a 6-bit column in bits 0..5; the static
     * block below fills it and registers 40..55 read it.
     */
    private static final int[] expTable;

    // Phase increments for every key code / key fraction combination
    static {
		// Sixteen rows map onto 13 distinct values: rows 3 and 4, 7 and 8, and 11 and 12 repeat,
		// so those pairs of table rows hold identical entries.
		int[] keyScaleRemap = {0, 1, 2, 3, 3, 4, 5, 6, 6, 7, 8, 9, 9, 10, 11, 12};
		double scaleFactor = Math.pow(2.0, 33.0) / 3579545.0;
		expTable = new int[1024];
		int tableIndex = 0;
		for (int octave = 0; octave < keyScaleRemap.length; octave++) {
			for (int step = 0; step < 64; step++) {
				// The exponent grows by 1/768 per step and by 64/768 per remapped row, so each row
				// spans one twelfth of a doubling; for row 0, step 0 the exponent is 256/768 - 1 =
				// -2/3, giving about 17.32 before scaling and roughly 41,570 after multiplying by
				// scaleFactor.
				double freq = Math.pow(2.0,
						((keyScaleRemap[octave] + 4 << 6) + step) / 768.0 - 1.0) * 27.5;
				// The running index puts the row in the upper four bits and the step in the lower
				// six; the int cast truncates toward zero.
				expTable[tableIndex++] = (int) (freq * scaleFactor);
			}
		}
	}
    /**
     * Register number latched by selectRegister; it stays in effect for any number of following
     * writeRegister calls.
     */
    private int regSelect;
    /**
     * Bit 0 flags timer A expiry and bit 1 flags timer B; tickTimers sets them and register 20
     * bits 4 and 5 clear them.
     */
    private int status;
    private int testRegValue;
    /**
     * lowIndex, highIndex and shiftAmount hold, per channel, the two halves of the expTable index
     * and the block shift; keeping them lets a write to either pitch register recombine with the
     * other's last value.
     */
    private int[] lowIndex = new int[8];
    private int[] highIndex = new int[8];
    private int[] shiftAmount = new int[8];
    private boolean ampModEnabled;
    private boolean noiseEnabled;
    /**
     * Counts down 2, 1, 0 so that one sample in three takes the renderPrev path.
     */
    private int cycleCounter;
    /**
     * Channel c uses slots c, c+8, c+16 and c+24, which matches register numbers masked with 31.
     */
    private Operator[] oscillators;
    private Channel[] channels;
    private Channel channel0, channel1, channel2, channel3,
            channel4, channel5, channel6, channel7;
    private int outputShift;
    private boolean timerAEnabled;
    private boolean timerAIrqEnabled;
    private boolean timerBEnabled;
    private boolean timerBIrqEnabled;
    /**
     * The 10-bit timer A value is kept so that registers 16 and 17 can each replace their own part
     * of it.
     */
    private int timerAValue;
    private int timerAPeriod;
    /**
     * Counters run down from their period and are reloaded only when the timer goes from disabled
     * to enabled, or when it expires.
     */
    private int timerACounter;
    private int timerBPeriod;
    private int timerBCounter;
    private Lfo lfo;

    /**
     * Builds the shared rate tables and the LFO from the fixed clock, then creates the operators
     * and channels, then applies the output shift and resets. reset must come last because it
     * resets each channel.
     */
    public OpmChip(int unusedClock, int unusedMode, int sampleRate, int shift) {
        Format.log("OPM", new StringBuffer("fsam(CLK):").append(62500).append("Hz / fsam(EMU):")
                .append(sampleRate).append("Hz").toString());
        
        clockRate = 4000000;
        timerUnit = 4096;
        timerBUnit = 65536;
        int clockStep = clockRate / 64;
        int[] rateTable = Operator.createRateTable(clockStep, sampleRate);
        int[] shiftTable = Operator.createShiftTable(clockStep, sampleRate);
        lfo = new Lfo(clockStep, sampleRate);
        oscillators = new Operator[32];
        for (int i = 0; i < 8; i++) {
            oscillators[i] = new Operator(rateTable, shiftTable);
            oscillators[i + 8] = new Operator(rateTable, shiftTable);
            oscillators[i + 16] = new Operator(rateTable, shiftTable);
            oscillators[i + 24] = new Operator(rateTable, shiftTable);
        }
        channels = new Channel[] {
            channel0 = new Channel(oscillators, 0, lfo),
            channel1
            = new Channel(oscillators, 1, lfo),
            channel2
            = new Channel(oscillators, 2, lfo),
            channel3
            = new Channel(oscillators, 3, lfo),
            channel4
            = new Channel(oscillators, 4, lfo),
            channel5
            = new Channel(oscillators, 5, lfo),
            channel6
            = new Channel(oscillators, 6, lfo),
            channel7
            = new Channel(oscillators, 7, lfo)
        };
        // Only the last operator gets setRate; it is also the operator that register 15 programs
        // with the noise frequency.
        oscillators[31].setRate(clockStep, sampleRate);
        setOutputShift(shift);
        reset();
    }

    /**
     * Returns every register-backed field to zero; a timer value of zero gives the longest period,
     * 4194304 cycles for A and 16777216 for B.
     */
    public final void reset() {
        timerAIrqEnabled = false;
        timerAEnabled = false;
        timerBIrqEnabled = false;
        timerBEnabled = false;
        setTimerAValue(0);
        setTimerBValue(0);
        regSelect = 0;
        status = 0;
        testRegValue = 0;
        ampModEnabled = false;
        noiseEnabled = false;
        oscillators[31].reset();
        for (int i = 0; i < channels.length; i++) {
            lowIndex[i] = 0;
            highIndex[i] = 0;
            shiftAmount[i] = 0;
            channels[i].reset();
        }
        cycleCounter = 0;
        // testRegValue was zeroed above, so this always clears the LFO sync flag.
        lfo.setSyncFlag((testRegValue & 2) == 2);
    }

    public final void selectRegister(int reg) {
        regSelect = reg;
    }

    /**
     * Applies value to the register chosen by the last selectRegister call; register numbers with
     * no case, such as 0 or 9, are ignored.
     */
    public final void writeRegister(int value) {
        switch (regSelect) {
            case 1:
                testRegValue = value;
                lfo.setTestFlag((testRegValue & 2) == 2);
                break;
            case 8:
                // The low three bits pick the channel, and the whole value is passed on so the
                // channel can read its other bits.
                channels[value & 7].keyOn(value);
                break;
            case 15:
                noiseEnabled = (value & 128) == 128;
                oscillators[31].setNoiseFrequency(value & 31);
                break;
            case 16:
                // Register 16 supplies the upper eight bits of the 10-bit value and keeps the low
                // two; writing 16 = 255 and then 17 = 3 gives 1023 and a period of 4096 cycles.
                setTimerAValue(timerAValue & 3 | value << 2);
                break;
            case 17:
                // 1020 masks bits 2..9, so only the low two bits are replaced.
                setTimerAValue(timerAValue & 1020 | value & 3);
                break;
            case 18:
                setTimerBValue(value);
                break;
            case 20:
                boolean newAmpMod;
                if ((value & 128) == 128) {
                    newAmpMod = true;
                } else {
                    newAmpMod = false;
                }
                // The operators are told only when the amplitude-modulation bit actually changes.
                if (newAmpMod ^ ampModEnabled) {
                    for (int i = 0; i < 32; i++) {
                        oscillators[i].setAmpModEnabled(newAmpMod);
                    }
                    ampModEnabled = newAmpMod;
                }
                if ((value & 1) == 1) {
                    // The counter reloads only on a disabled-to-enabled transition, so rewriting
                    // this register with bit 0 set does not restart a running timer.
                    if (!timerAEnabled) {
                        timerAEnabled = true;
                        timerACounter = timerAPeriod;
                    }
                } else {
                    timerAEnabled = false;
                }
                if ((value & 2) == 2) {
                    if (!timerBEnabled) {
                        timerBEnabled = true;
                        timerBCounter = timerBPeriod;
                    }
                } else {
                    timerBEnabled = false;
                }
                timerAIrqEnabled = (value & 4) == 4;
                timerBIrqEnabled = (value & 8) == 8;
                // Acknowledge timer flags
                if ((value & 16) == 16) {
                    // 254 clears bit 0 and 253 clears bit 1; once bit 0 is clear, tickTimers can
                    // report the next timer A expiry again.
                    status &= 254;
                }
                if ((value & 32) == 32) {
                    status &= 253;
                }
                break;
            case 24:
                lfo.setFrequency(value);
                break;
            case 25:
                lfo.setDepth(value);
                break;
            case 27:
                lfo.setWaveform(value & 3);
                break;
            case 32:
                channel0.setPanFeedbackAlgorithm(value);
                break;
            case 33:
                channel1.setPanFeedbackAlgorithm(value);
                break;
            case 34:
                channel2.setPanFeedbackAlgorithm(value);
                break;
            case 35:
                channel3.setPanFeedbackAlgorithm(value);
                break;
            case 36:
                channel4.setPanFeedbackAlgorithm(value);
                break;
            case 37:
                channel5.setPanFeedbackAlgorithm(value);
                break;
            case 38:
                channel6.setPanFeedbackAlgorithm(value);
                break;
            case 39:
                channel7.setPanFeedbackAlgorithm(value);
                break;
            case 56:
                channel0.setSensitivity(value);
                break;
            case 57:
                channel1.setSensitivity(value);
                break;
            case 58:
                channel2.setSensitivity(value);
                break;
            case 59:
                channel3.setSensitivity(value);
                break;
            case 60:
                channel4.setSensitivity(value);
                break;
            case 61:
                channel5.setSensitivity(value);
                break;
            case 62:
                channel6.setSensitivity(value);
                break;
            case 63:
                channel7.setSensitivity(value);
                break;
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
                int opIndex = regSelect & 7;
                // For value 0x4A: the high index is 640, freqBlock is 74, shift is 4, fractionBits
                // is 18, and the table entry is shifted right by 7 - 4 = 3.
                highIndex[opIndex] = (value & 15) << 6;
                int keyIndex = expTable[highIndex[opIndex] | lowIndex[opIndex]];
                int freqBlock = value & 127;
                int shift = freqBlock >>> 4;
                shiftAmount[opIndex] = shift;
                int fractionBits = freqBlock >>> 2;
                // Subtraction binds tighter than >>>, so the shift amount is 7 minus the block;
                // freqBlock is masked to 127, so the block is always 0..7.
                int pitchIndex2 = keyIndex >>> 7 - shift;
                // All four operators of the channel get the same pitch.
                oscillators[opIndex].setKeyCode(pitchIndex2, fractionBits, shift);
                oscillators[opIndex + 8].setKeyCode(pitchIndex2, fractionBits, shift);
                oscillators[opIndex + 16].setKeyCode(pitchIndex2, fractionBits, shift);
                oscillators[opIndex + 24].setKeyCode(pitchIndex2, fractionBits, shift);
                break;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
                // Recombines with the shift stored by the last 40..47 write; for byte values the
                // index stays within the table's 1024 entries.
                opIndex = regSelect & 7;
                lowIndex[opIndex] = value >>> 2;
                keyIndex = expTable[lowIndex[opIndex] | highIndex[opIndex]];
                pitchIndex2 = keyIndex >>> 7 - shiftAmount[opIndex];
                oscillators[opIndex].setKeyFraction(pitchIndex2);
                oscillators[opIndex + 8].setKeyFraction(pitchIndex2);
                oscillators[opIndex + 16].setKeyFraction(pitchIndex2);
                oscillators[opIndex + 24].setKeyFraction(pitchIndex2);
                break;
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
            case 126:
            case 127:
                // The low five bits select one of the 32 operators, register base + i + 8k
                // reaching channel i's k-th slot; the blocks at 64, 128, 160, 192 and 224 use the
                // same mapping.
                oscillators[regSelect & 31].setTotalLevel(value);
                break;
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
                oscillators[regSelect & 31].setDetuneMultiple(value);
                break;
            case 128:
            case 129:
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
            case 138:
            case 139:
            case 140:
            case 141:
            case 142:
            case 143:
            case 144:
            case 145:
            case 146:
            case 147:
            case 148:
            case 149:
            case 150:
            case 151:
            case 152:
            case 153:
            case 154:
            case 155:
            case 156:
            case 157:
            case 158:
            case 159:
                oscillators[regSelect & 31].setKeyScaleAttackRate(value);
                break;
            case 160:
            case 161:
            case 162:
            case 163:
            case 164:
            case 165:
            case 166:
            case 167:
            case 168:
            case 169:
            case 170:
            case 171:
            case 172:
            case 173:
            case 174:
            case 175:
            case 176:
            case 177:
            case 178:
            case 179:
            case 180:
            case 181:
            case 182:
            case 183:
            case 184:
            case 185:
            case 186:
            case 187:
            case 188:
            case 189:
            case 190:
            case 191:
                oscillators[regSelect & 31].setAmpModDecay1Rate(value);
                break;
            case 192:
            case 193:
            case 194:
            case 195:
            case 196:
            case 197:
            case 198:
            case 199:
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 207:
            case 208:
            case 209:
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
            case 216:
            case 217:
            case 218:
            case 219:
            case 220:
            case 221:
            case 222:
            case 223:
                oscillators[regSelect & 31].setDetune2Decay2Rate(value);
                break;
            case 224:
            case 225:
            case 226:
            case 227:
            case 228:
            case 229:
            case 230:
            case 231:
            case 232:
            case 233:
            case 234:
            case 235:
            case 236:
            case 237:
            case 238:
            case 239:
            case 240:
            case 241:
            case 242:
            case 243:
            case 244:
            case 245:
            case 246:
            case 247:
            case 248:
            case 249:
            case 250:
            case 251:
            case 252:
            case 253:
            case 254:
            case 255:
                oscillators[regSelect & 31].setDecay1LevelReleaseRate(value);
        }
    }

    private void setTimerAValue(int value) {
        timerAValue = value;
        // Value 0 gives 4096 * 1024 = 4194304 cycles and 1023 gives 4096; byte writes to registers
        // 16 and 17 keep the value within 0..1023.
        timerAPeriod = timerUnit * (1024 - value);
    }

    private void setTimerBValue(int value) {
        // Value 200 gives 56 * 65536 = 3670016 cycles; the value itself is not stored.
        timerBPeriod = timerBUnit * (256 - value);
    }

    public final int getStatus() {
        return status;
    }

    /**
     * Advances both timers by cycles and returns true only when this call newly sets a status bit
     * whose interrupt is enabled; a flag not yet cleared through register 20 is not reported
     * again.
     */
    public final boolean tickTimers(int cycles) {
        boolean irqPending = false;

        if (timerAEnabled) {
            timerACounter -= cycles;
            if (timerACounter <= 0) {
                // With bit 7 of register 20 set, each timer A expiry also calls trigger on all
                // eight channels.
                if (ampModEnabled) {
                    channel0.trigger();
                    channel1.trigger();
                    channel2.trigger();
                    channel3.trigger();
                    channel4.trigger();
                    channel5.trigger();
                    channel6.trigger();
                    channel7.trigger();

                }

                if (timerAIrqEnabled) {
                    if ((status & 1) == 0) {
                        status |= 1;
                        irqPending = true;
                    }
                }

                // Adding whole periods until the counter is positive folds any number of missed
                // expiries into this one, so a large cycles value yields one trigger and one flag.
                while (timerACounter <= 0) {
                    timerACounter += timerAPeriod;
                }
            }
        }

        if (timerBEnabled) {
            timerBCounter -= cycles;
            if (timerBCounter <= 0) {

                if (timerBIrqEnabled) {
                    if ((status & 2) == 0) {
                        status |= 2;
                        irqPending = true;
                    }
                }

                // Timer B adds a single period, so a tick longer than that period leaves the
                // counter non-positive and the next call expires it again.
                timerBCounter += timerBPeriod;
            }
        }
        return irqPending;
    }

    /**
     * Advances the LFO once per call; starting from reset, samples 1, 4, 7 and so on take the
     * renderPrev branch. When noise is on, channel 7 uses its noise variant.
     */
    public final int renderSample() {
        lfo.advance();
        int mixed;
        // Every third sample uses the previous-value path
        if (cycleCounter == 0) {
            cycleCounter = 2;
            if (noiseEnabled) {
                mixed = channel0.renderPrev() + channel1.renderPrev() + channel2.renderPrev()
                        + channel3.renderPrev() + channel4.renderPrev() + channel5.renderPrev()
                        + channel6.renderPrev() + channel7.renderPrevNoise();
            } else {
                mixed = channel0.renderPrev() + channel1.renderPrev() + channel2.renderPrev()
                        + channel3.renderPrev() + channel4.renderPrev() + channel5.renderPrev()
                        + channel6.renderPrev() + channel7.renderPrev();
            }
        } else {
            cycleCounter--;
            if (noiseEnabled) {
                mixed = channel0.render() + channel1.render() + channel2.render() + channel3.render()
                        + channel4.render() + channel5.render() + channel6.render() + channel7.renderNoise();
            } else {
                mixed = channel0.render() + channel1.render() + channel2.render() + channel3.render()
                        + channel4.render() + channel5.render() + channel6.render() + channel7.render();
            }
        }
        // The arithmetic shift keeps the sign; with a shift parameter of 5 the sum is divided by
        // 1024.
        return mixed >> outputShift;
    }

    /**
     * Same cadence and noise substitution as renderSample, but calling the channels' Alt methods;
     * the two share cycleCounter, so interleaving them shifts each other's pattern.
     */
    public final int renderSampleAlt() {
        lfo.advance();
        int mixed;
        if (cycleCounter == 0) {
            cycleCounter = 2;
            if (noiseEnabled) {
                mixed = channel0.renderPrevAlt() + channel1.renderPrevAlt() + channel2.renderPrevAlt()
                        + channel3.renderPrevAlt() + channel4.renderPrevAlt() + channel5.renderPrevAlt()
                        + channel6.renderPrevAlt() + channel7.renderPrevNoiseAlt();
            } else {
                mixed = channel0.renderPrevAlt() + channel1.renderPrevAlt() + channel2.renderPrevAlt()
                        + channel3.renderPrevAlt() + channel4.renderPrevAlt() + channel5.renderPrevAlt()
                        + channel6.renderPrevAlt() + channel7.renderPrevAlt();
            }
        } else {
            cycleCounter--;
            if (noiseEnabled) {
                mixed = channel0.renderAlt() + channel1.renderAlt() + channel2.renderAlt() + channel3.renderAlt()
                        + channel4.renderAlt() + channel5.renderAlt() + channel6.renderAlt() + channel7.renderNoiseAlt();
            } else {
                mixed = channel0.renderAlt() + channel1.renderAlt() + channel2.renderAlt() + channel3.renderAlt()
                        + channel4.renderAlt() + channel5.renderAlt() + channel6.renderAlt() + channel7.renderAlt();
            }
        }
        return mixed >> outputShift;
    }

    /**
     * Sums each channel's mix without advancing the LFO or cycleCounter.
     */
    public final int mixOutput() {
        int mixed = channel0.mix() + channel1.mix() + channel2.mix() + channel3.mix() + channel4.mix()
                + channel5.mix() + channel6.mix() + channel7.mix();
        return mixed >> outputShift;
    }

    public final void setOutputShift(int shiftParam) {
        // Zero effectively mutes the output
        if (shiftParam == 0) {
            this.outputShift = 30;
        } else {
            // Parameter 5 gives 10 and 1 gives 14, so each step down halves the output.
            this.outputShift = 10 + (5 - shiftParam);
        }
    }
}
