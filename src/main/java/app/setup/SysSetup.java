/*
 * Keeps machine settings as a packed mode word plus a small register file, unpacks them for
 * editing, decodes serial input into register reads and writes, and packs the edits back into the
 * mode. init fills the registers in one of three layouts: a 96-entry file that swapBanks exchanges
 * with memory, or one of two 16-entry variants that pack bits into registers 0 and 1. processByte
 * matches a 15-value header, then samples every third value to load the rotor from a register, to
 * choose a target index, or to store a 16-bit value. commit or reset runs update, which rebuilds
 * the mode, relocks setup and hands mode, boot flag and setting to the host. setupLocked starts
 * true and only init clears it, and init returns early when registers is null, so the first
 * constructor leaves every gated method inert.
 */
package app.setup;

import emu.j80.MachineConfig;
import font.truetype.Format;

/**
 * Setup state controller: holds the setup registers, decodes the setup key sequence
 * and applies the resulting mode to the machine.
 */
public final class SysSetup {
    /**
     * Three 15-entry headers compared against the low three bits of successive inputs; each pair
     * differs at some index (A and B at index 8, C from both at index 6), so at most one survives
     * all 15 steps.
     */
    private static final int[] patternA = {4, 6, 4, 5, 7, 5, 7, 5, 4, 6, 4, 6, 4, 6, 4};
    private static final int[] patternB = {4, 6, 4, 5, 7, 5, 7, 5, 7, 5, 4, 6, 4, 6, 4};
    private static final int[] patternC = {4, 6, 4, 5, 7, 5, 4, 6, 4, 5, 7, 5, 4, 6, 4};
    /**
     * Copied into registers 33 to 43 and 81 to 91 by the memory-layout constructor; 81 is 33 plus
     * the 48-entry mirror offset that init uses.
     */
    private static final int[] tagTable = {78, 69, 67, 32, 80, 67, 45, 56, 56, 48, 49};

    /**
     * Bit field; bits 18 and 19 together encode a three-way choice, and bits 12 to 17 travel as
     * one 6-bit group through register 0.
     */
    private int mode;
    private int setting;
    private int bootFlag;
    private Machine host;
    private int[] registers;
    /**
     * Bit 7 is set exactly when the setting is zero or negative; the constructor starts the other
     * bits at 16.
     */
    private int portState;
    /**
     * High nibble is 240 from the constructor and setConfigNibble never changes it; only the low
     * nibble varies.
     */
    private int configByte;
    private boolean useAltLayout;
    /**
     * Gates processByte, updateMode, commit, setConfigNibble, swapBanks and rotateCursor; init
     * clears it and update sets it again.
     */
    private boolean setupLocked;
    private int bitBuffer;
    private int pos;
    private int indexBits;
    private int rotor;
    /**
     * Counts inputs within the header or data phase; minus one means ignore everything until an
     * input with bit 2 clear restarts matching.
     */
    private int step;
    private boolean matching;
    private boolean matchA;
    private boolean matchB;
    private boolean matchC;
    private int[] memory;
    private int[] shadow;
    private int turbo;
    private boolean debug;

    /**
     * Creates an instance without setup registers.
     */
    public SysSetup(MachineConfig config) {
        // registers stays null here, so init cannot unlock setup and reset does nothing.
        setupLocked = true;
        mode = config.mode;
        setting = config.clockSwitch;
    }

    /**
     * Constructs the full setup controller and optionally the shadow setup-RAM view.
     */
    public SysSetup(MachineConfig config, Machine host, int[] memoryInit) {
        setupLocked = true;
        debug = config.modeNegated;
        if (debug) {
            Format.log("SetupSYS", "*** error ***");
        }
        // A supplied memory array selects the 96-entry layout with a shadow copy; otherwise the
        // 16-entry layout, with the alternate variant when enhance has bit 1 set and bit 2 clear.
        if (memoryInit == null) {
            useAltLayout = (config.enhance & 6) == 2;
            registers = new int[16];
            registers[14] = 17992;
            if (useAltLayout) {
                // Bit 2 of register 1 carries boldOn; init later keeps it through registers[1] & 4
                // when it repacks register 1.
                registers[1] = config.boldOn ? 4 : 0;
            }
        } else {
            memory = memoryInit;
            registers = new int[96];
            shadow = new int[96];
            if (!debug) {
                for (int i = 0; i < tagTable.length; i++) {
                    registers[i + 33] = tagTable[i];
                    registers[i + 81] = tagTable[i];
                }
            }
            // Writes back into the caller's config, so boldOn ends up false whenever videoOn is
            // false.
            config.boldOn = config.boldOn && config.videoOn;
            registers[3] = config.boldOn ? 1 : 0;
            registers[20] = 0;
        }
        this.host = host;
        mode = config.mode;
        portState = 16;
        // Runs after the registers exist because, in the memory layout, it writes registers 0 and
        // 2; it also sets portState bit 7.
        setSetting(config.clockSwitch);
        configByte = 240 | config.baudRate;
        // turbo is either 0 or 2, the same bit that register 17 and alternate register 1 carry.
        turbo = config.videoOn ? 0 : 2;
    }

    /**
     * Applies pending mode and clock changes to the machine on reset if setup is currently open.
     */
    public final void reset() {
        if (registers == null) {
            return;
        }
        // Only acts when init opened setup and no commit followed; update relocks, so a second
        // reset does nothing.
        if (!setupLocked) {
            update();
            host.applySettings(mode, bootFlag, setting);
        }
    }

    /**
     * Opens setup and fills the setup registers from the current mode and the given startup flag.
     */
    public final void init(boolean diskEnabled) {
        if (registers == null) {
            return;
        }
        setupLocked = false;
        if (memory != null) {
            boolean bit18Clear = (mode & 262144) == 0;
            boolean bit19Clear = (mode & 524288) == 0;
            // Bit 19 clear gives 0, bit 19 set with bit 18 clear gives 2, both set gives 3; update
            // reverses exactly these cases.
            registers[1] = bit19Clear ? 0 : bit18Clear ? 2 : 3;
            // Some registers store a mode bit inverted and some directly; update uses the matching
            // test (!= 0 or == 0) so each bit returns to where it came from.
            registers[4] = (mode & 2) == 0 ? 1 : 0;
            registers[5] = (mode & 4) == 0 ? 0 : 1;
            registers[6] = (mode & 8) == 0 ? 1 : 0;
            registers[7] = diskEnabled ? 0 : 1;
            registers[8] = (mode & 64) == 0 ? 1 : 0;
            registers[9] = configByte & 15;
            registers[10] = (mode & 131072) == 0 ? 0 : 1;
            registers[11] = (mode & 16384) == 0 ? 0 : 1;
            registers[12] = (mode & 32768) == 0 ? 0 : 1;
            registers[13] = (mode & 65536) == 0 ? 0 : 1;
            registers[14] = (mode & 16) == 0 ? 0 : 1;
            registers[15] = (mode & 32) == 0 ? 0 : 1;
            // Bit 12 set gives 1, otherwise bit 13 set gives 2, otherwise 0.
            registers[16] = (mode & 4096) == 0 ? (mode & 8192) == 0 ? 0 : 2 : 1;
            int n = (mode & 1024) == 0 ? 1 : 0;
            // The top six bits are always set; bit 1 is turbo and bit 0 is the inverse of mode bit
            // 10.
            registers[17] = 252 | turbo | n;
            registers[18] = (mode & 2048) == 0 ? 0 : 1;
            int sum = 0;
            // Mirrors registers 0 to 31 into 48 to 79 and sums them; a sum of 300 stores 44 in
            // register 32, copied to 80.
            for (int i = 0; i < 32; i++) {
                registers[i + 48] = registers[i];
                sum += registers[i];
            }
            registers[32] = sum & 255;
            registers[80] = registers[32];
            // All ones rotates to all ones, so rotateCursor returns 255 until processByte reloads
            // the rotor.
            rotor = 65535;
        } else if (useAltLayout) {
            // hi takes mode bits 12 to 17. alt0 puts mode bit 6 at bit 6, bit 9 at bit 7, the bit
            // 18/19 choice as 16, 32 or 48, inverted bit 10 at bit 0, turbo at bit 1 and bold at
            // bit 2.
            int hi = (mode >>> 12) & 63;
            int lo = configByte & 15;
            int alt0 = (mode & 64) | ((mode & 512) >>> 2) | (((mode & 524288) == 0) ? 16 : (((mode & 262144) == 0) ? 32 : 48)) | (((mode & 1024) == 0) ? 1 : 0) | turbo | (registers[1] & 4);
            // Bit 7 of the high byte is always set, and bit 6 holds the inverse of diskEnabled.
            int alt1 = (mode & 62) | ((mode & 2048) >>> 11) | (diskEnabled ? 0 : 64) | 128;
            registers[0] = (lo << 8) | hi;
            registers[1] = (alt1 << 8) | alt0;
            // A rotor of zero stays zero under rotation, so rotateCursor returns 0 whenever the
            // setting is non-zero.
            rotor = setting == 0 ? 65535 : 0;
        } else {
            int hi = (mode >>> 12) & 63;
            int lo = configByte & 15;
            int half0 = (mode & 64) | ((mode & 512) >>> 2);
            int half1 = (mode & 62) | ((mode & 2048) >>> 11) | (diskEnabled ? 0 : 64) | 128;
            registers[0] = (lo << 8) | hi;
            registers[1] = (half1 << 8) | half0;
            rotor = setting == 0 ? 65535 : 0;
        }
    }

    private void update() {
        setupLocked = true;
        if (memory != null) {
            // setBit's second argument clears when true, so case 2 sets bit 19 and clears bit 18,
            // matching init's encoding.
            switch (registers[1]) {
                case 2:
                    setBit(19, false);
                    setBit(18, true);
                    break;
                case 3:
                    setBit(19, false);
                    setBit(18, false);
                    break;
                default:
                    setBit(19, true);
                    break;
            }
            // Re-derives the setting from register 0, which the data phase of processByte may have
            // overwritten.
            syncSetting();
            setBit(1, registers[4] != 0);
            setBit(2, registers[5] == 0);
            setBit(3, registers[6] != 0);
            bootFlag = registers[7] & 1;
            setBit(6, registers[8] != 0);
            setBit(17, registers[10] == 0);
            setBit(14, registers[11] == 0);
            setBit(15, registers[12] == 0);
            setBit(16, registers[13] == 0);
            setBit(4, registers[14] == 0);
            setBit(5, registers[15] == 0);
            switch (registers[16]) {
                case 0:
                    setBit(12, true);
                    setBit(13, true);
                    break;
                case 2:
                    setBit(12, true);
                    setBit(13, false);
                    break;
                default:
                    setBit(12, false);
                    break;
            }
            turbo = registers[17] & 2;
            // Bit 10 is cleared only when both turbo and the low bit of register 17 are set, and
            // set otherwise.
            setBit(10, (registers[17] & 3) == 3);
            setBit(11, registers[18] == 0);
        } else if (useAltLayout) {
            // Reads the 16, 32 or 48 field that init placed in the low byte of register 1.
            switch (registers[1] & 48) {
                case 32:
                    setBit(19, false);
                    setBit(18, true);
                    break;
                case 48:
                    setBit(19, false);
                    setBit(18, false);
                    break;
                default:
                    setBit(19, true);
                    break;
            }
            turbo = registers[1] & 2;
            setBit(10, (registers[1] & 3) == 3);
            applyRegisters();
        } else {
            applyRegisters();
        }
        Format.log("Exit Setup", new StringBuffer("0x").append(Format.toHex(mode, 3)).toString());
    }

    private void applyRegisters() {
        // The mask 787841 keeps mode bits 0, 7, 8, 10, 18 and 19. The rest come back from the
        // registers: bits 12 to 17 from register 0, bits 6 and 9 from bits 6 and 7 of register 1,
        // bit 11 from high-byte bit 0, and bits 1 to 5 from the high byte.
        int i = registers[1] >>> 8;
        // High-byte bit 6 was set by init when diskEnabled was false, so bootFlag is 1 in that
        // case.
        bootFlag = (i & 64) >>> 6;
        mode = (mode & 787841) | ((registers[0] & 63) << 12) | (registers[1] & 64) | ((registers[1] & 128) << 2) | ((i & 1) << 11) | (i & 62);
    }

    private void setBit(int n, boolean clear) {
        if (clear) {
            // clear=true clears bit n, false sets it; for example setBit(19, false) ORs in 524288.
            mode &= ~(1 << n);
        } else {
            mode |= 1 << n;
        }
    }

    /**
     * XORs the given mask into the mode and returns the result.
     */
    public final int toggleMode(int mask) {
        return mode ^= mask;
    }

    /**
     * Returns the current mode bits.
     */
    public final int getMode() {
        return mode;
    }

    /**
     * Sets the switch setting, mirrors it into the setup registers and updates the port state bit.
     */
    public final void setSetting(int value) {
        // Register 0 and register 2 both receive 129 for 0, 128 for 1 and 0 for any other value,
        // negatives included.
        if (memory != null) {
            switch (value) {
                case 0:
                    registers[2] = 129;
                    registers[0] = 129;
                    break;
                case 1:
                    registers[2] = 128;
                    registers[0] = 128;
                    break;
                default:
                    registers[2] = 0;
                    registers[0] = 0;
                    break;
            }
        }
        setting = value;
        portState = (portState & 127) | (value > 0 ? 0 : 128);
    }

    /**
     * Synchronizes the cached setting from the setup registers and returns it.
     */
    public final int syncSetting() {
        if (memory != null) {
            // Inverse of setSetting's mapping; any other register value reads back as 2, so a
            // setting of 5 becomes 2 here.
            switch (registers[0]) {
                case 128:
                    setting = 1;
                    break;
                case 129:
                    setting = 0;
                    break;
                default:
                    setting = 2;
                    break;
            }
        }
        portState = (portState & 127) | (setting > 0 ? 0 : 128);
        return setting;
    }

    /**
     * Passes a timing mode selected by the given code to the machine while setup is open.
     */
    public final void updateMode(int opcode) {
        // This local shadows the field; only the host sees the result and the field keeps its
        // bits.
        int mode;
        if (setupLocked) {
            return;
        }
        // Codes pair up 64 apart with identical effect: each keeps mode bits 0 to 17 and replaces
        // bits 18 and 19 with none, bit 19, or both.
        switch (opcode) {
            case 144:
            case 208:
                mode = this.mode & 262143;
                break;
            case 160:
            case 224:
                mode = (this.mode & 262143) | 524288;
                break;
            case 176:
            case 240:
                mode = (this.mode & 262143) | 786432;
                break;
            default:
                return;
        }
        host.setTiming(mode);
    }

    /**
     * Intentionally does nothing.
     */
    public static void onPort12Write() {
    }

    /**
     * Intentionally does nothing.
     */
    public static void onPort13Write() {
    }

    /**
     * Feeds one input value into the setup key-sequence matcher and the register read/write state machine.
     */
    public final void processByte(int value) {
        if (setupLocked) {
            return;
        }
        // Any input with bit 2 clear restarts header matching with all three candidates live, even
        // from the ignore state.
        if ((value & 4) == 0) {
            step = 0;
            matchC = true;
            matchB = true;
            matchA = true;
            matching = true;
            return;
        }
        if (step == -1) {
            return;
        }
        if (matching) {
            int bits = value & 7;
            if (matchA && bits != patternA[step]) {
                matchA = false;
            }
            if (matchB && bits != patternB[step]) {
                matchB = false;
            }
            if (matchC && bits != patternC[step]) {
                matchC = false;
            }
            if (!matchA && !matchB && !matchC) {
                matching = false;
                step = -1;
                return;
            }
            // After 15 matched inputs the data phase starts at step 0 with one candidate flag
            // left.
            if (step == 14) {
                matching = false;
                step = 0;
            } else {
                step++;
            }
        } else {
            // Only steps 2, 5, 8 and so on shift bit 0 into bitBuffer; other steps just advance.
            // bitBuffer is never cleared, so each use masks off older bits.
            switch (step % 3) {
                case 2:
                    bitBuffer = (bitBuffer << 1) | (value & 1);
                    if (matchA) {
                        // Steps 2, 5, 8 and 11 give four bits, which pick the register loaded into
                        // the rotor; the debug flag gives 255 instead.
                        if (step == 11) {
                            if (debug) {
                                rotor = 255;
                            } else {
                                rotor = registers[bitBuffer & 15];
                            }
                            step = -1;
                            return;
                        }
                    } else if (matchB) {
                        if (step == 11) {
                            // Keeps the four collected bits as the target index and advances pos,
                            // so a following write sequence finds them at offset pos minus 4.
                            indexBits = bitBuffer;
                            pos += 4;
                            step = -1;
                            return;
                        }
                    } else if (step == 59) {
                        pos -= 4;
                        int index = (indexBits >>> pos) & 15;
                        registers[index] = bitBuffer & 65535;
                        step = -1;
                        return;
                    }
                default:
                    break;
            }
            step++;
        }
    }

    /**
     * Applies pending setup register changes, logs the resulting mode and passes the settings to the machine.
     */
    public final void commit() {
        if (setupLocked) {
            return;
        }
        update();
        // Clearing debug lets later register reads use register contents instead of 255.
        debug = false;
        host.applySettings(mode, bootFlag, setting);
    }

    /**
     * Intentionally does nothing.
     */
    public static void onPort16Write() {
    }

    /**
     * Stores the low configuration nibble while setup is open.
     */
    public final void setConfigNibble(int value) {
        if (setupLocked) {
            return;
        }
        // Changes only the low nibble; for example configByte 240 with value 19 becomes 243.
        configByte = (configByte & 240) | (value & 15);
    }

    /**
     * Swaps the setup register file and the shadow copy with the setup area in memory.
     */
    public final void swapBanks(int n) {
        if (setupLocked) {
            return;
        }
        if (shadow == null) {
            return;
        }
        // Even n saves memory's setup area into shadow and loads registers there; odd n saves it
        // into registers and loads shadow. The slots run from 57344 to 57439.
        boolean shadowMapped = (n & 1) == 0;
        int[] registersA;
        int[] registersB;
        if (shadowMapped) {
            registersA = shadow;
            registersB = registers;
        } else {
            registersA = registers;
            registersB = shadow;
        }
        for (int i = 0; i < registers.length; i++) {
            // Reading each slot before writing it lets one pass exchange the arrays without a
            // temporary copy.
            registersA[i] = memory[i + 57344];
            memory[i + 57344] = registersB[i];
        }
    }

    /**
     * Rotates the 16-bit rotor left by one and returns its low byte, or 255 if setup is closed.
     */
    public final int rotateCursor() {
        if (setupLocked) {
            return 255;
        }
        // A 16-bit left rotation: 32769 gives 65538 | 1 = 65539, masked to 3, so 3 is returned.
        rotor = ((rotor << 1) | (rotor >>> 15)) & 65535;
        return rotor & 255;
    }

    /**
     * Returns the port state bits.
     */
    public final int getPortState() {
        // Bit 7 follows the setting through setSetting and syncSetting.
        return portState;
    }

    /**
     * Returns the configuration byte.
     */
    public final int getConfig() {
        return configByte;
    }
}
