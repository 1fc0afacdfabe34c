/*
 * Turns Z80 instructions into readable text in two independent ways. For a live CPU,
 * disassembleStep takes the current PC, rewinds the MemoryWindow read cursor and decodes one
 * instruction from the bytes the window holds. Each operand shows the value from the registers
 * array, and the trailing comment shows the value the CPU now reports, followed by the flag bits.
 * Whether a step is printed depends on state set through setSkipState, setInterruptValue,
 * setStopState and resetState: per-address and per-port hit flags, interrupt requests, and a
 * target address picked from fetchPositions. The static disassemble and disassembleIndexed turn a
 * plain array of code bytes into assembler text without any CPU, and they mark instructions cut
 * off by the end of the array.
 */
package hal8999.z80.core;

import font.truetype.Format;

import java.util.Arrays;

final class Z80Disassembler {
    /**
     * Rows map a register field of an opcode to an index into registerNames. Row 0 is the plain
     * 8-bit field (B C D E H L (HL) A). Rows 1 and 2 are the same field under DD and FD, with
     * IXh/IXl or IYh/IYl and an indexed memory operand. Row 3 (I R A A) serves the ED moves
     * between I, R and A. Row 4 is the 16-bit pair field (BC DE HL SP), row 5 the PUSH/POP field
     * ending in AF, and rows 6 and 7 put IX or IY in place of HL. Entry 6 of rows 0–2 is the
     * memory operand, which is why the formatters test reg == 6.
     */
    private static final int[][] regIndexTable = {{6, 7, 8, 9, 10, 11, 22, 4}, {6, 7, 8, 9, 12, 13, 23, 4}, {6, 7, 8, 9, 14, 15, 24, 4}, {2, 3, 4, 4}, {17, 18, 19, 1}, {17, 18, 19, 16}, {17, 18, 20, 1}, {17, 18, 21, 1}};
    /**
     * Entries 0–15 use the same slot numbers as the registers array, and 16–21 are the register
     * pairs. Entries 22–24 are open fragments such as "(HL:", which the formatters complete with
     * an address or displacement and a closing bracket.
     */
    private static final String[] registerNames = {"PC", "SP", "I", "R", "A", "F", "B", "C", "D", "E", "H", "L", "IXh", "IXl", "IYh", "IYl", "AF", "BC", "DE", "HL", "IX", "IY", "(HL:", "(IX+", "(IY+"};
    /**
     * Each mnemonic is padded to six characters with a leading space. formatMnemonic and
     * appendInstructionFlagged overwrite that first character with "*" when a form is flagged, so
     * the columns stay aligned either way.
     */
    private static String ldMnemonic = " LD   ";
    private static String jpMnemonic = " JP   ";
    private static String jrMnemonic = " JR   ";
    private static String retMnemonic = " RET  ";
    private static String callMnemonic = " CALL ";
    private static String inMnemonic = " IN   ";
    private static String outMnemonic = " OUT  ";
    private static String exMnemonic = " EX   ";
    /**
     * Selected by opcode bits 3–4: $07 gives RLCA, $0F (index 1) RRCA, $17 RLA and $1F RRA. Only A
     * is involved, so no operand is printed.
     */
    private static String[] rotateMnemonics = {" RLCA ", " RRCA ", " RLA  ", " RRA  "};
    /**
     * The index is sub>>>3 & 1: ED $67 gives 0 (RRD) and ED $6F gives 1 (RLD).
     */
    private static String[] rotateDigitMnemonics = {" RRD  ", " RLD  "};
    /**
     * Index 0 is INC and 1 is DEC. The 8-bit forms take the index from bit 0 of the opcode, the
     * 16-bit forms from bit 3.
     */
    private static String[] incDecMnemonics = {" INC  ", " DEC  "};
    /**
     * The row is opcode bits 3–5. A second entry, when present, is printed as a fixed first
     * operand, so ADD prints "ADD  A,B" while SUB stays "SUB  B".
     */
    private static String[][] aluMnemonics = {{" ADD  ", "A"}, {" ADC  ", "A"}, {" SUB  ", null}, {" SBC  ", "A"}, {" AND  ", null}, {" XOR  ", null}, {" OR   ", null}, {" CP   ", null}};
    /**
     * Indexed by opcode>>>1 & 7. $09/$19/$29/$39 give 4 (ADD), ED $42/$52/$62/$72 give 1 (SBC) and
     * ED $4A/$5A/$6A/$7A give 5 (ADC). No opcode passed in here selects the null slots.
     */
    private static String[] alu16Mnemonics = {null, " SBC  ", null, null, " ADD  ", " ADC  ", null, null};
    /**
     * Indexed by the CB sub-opcode shifted right by three (0–31). Rows 0–7 are the shifts and
     * rotates, with no extra operand. Rows 8–31 are BIT, RES and SET, with the bit number as a
     * fixed first operand, so CB $5E selects row 11 and prints "BIT  3," before the (HL) operand.
     * The SLL row already carries its "*".
     */
    private static final String[][] cbMnemonics = {{" RLC  ", null}, {" RRC  ", null}, {" RL   ", null}, {" RR   ", null}, {" SLA  ", null}, {" SRA  ", null}, {"*SLL  ", null}, {" SRL  ", null}, {" BIT  ", "0"}, {" BIT  ", "1"}, {" BIT  ", "2"}, {" BIT  ", "3"}, {" BIT  ", "4"}, {" BIT  ", "5"}, {" BIT  ", "6"}, {" BIT  ", "7"}, {" RES  ", "0"}, {" RES  ", "1"}, {" RES  ", "2"}, {" RES  ", "3"}, {" RES  ", "4"}, {" RES  ", "5"}, {" RES  ", "6"}, {" RES  ", "7"}, {" SET  ", "0"}, {" SET  ", "1"}, {" SET  ", "2"}, {" SET  ", "3"}, {" SET  ", "4"}, {" SET  ", "5"}, {" SET  ", "6"}, {" SET  ", "7"}};
    /**
     * The row is sub>>>3 & 3 and the column is sub & 3 (LD, CP, IN, OUT). For example, ED $B1
     * gives row 2, column 1, which is CPIR.
     */
    private static final String[][] blockMnemonics = {{" LDI  ", " CPI  ", " INI  ", " OUTI "}, {" LDD  ", " CPD  ", " IND  ", " OUTD "}, {" LDIR ", " CPIR ", " INIR ", " OTIR "}, {" LDDR ", " CPDR ", " INDR ", " OTDR "}};
    /**
     * Two labels per flag bit for formatBitMnemonic, bit 7 first, with the label for a clear bit
     * before the one for a set bit. The null pairs for bits 5 and 3 print nothing. Flags $41
     * render as "PZ O C" inside the brackets.
     */
    private static final String[] flagNames = {"P", "M", " ", "Z", null, null, " ", "H", null, null, "O", "E", " ", "N", " ", "C"};
    /**
     * Binary digits with an underscore before bit 3 to split the nibbles, so $A5 renders as
     * "1010_0101". These are also the port-value labels used when no names were registered.
     */
    private static final String[] bitLabels = {"0", "1", "0", "1", "0", "1", "0", "1", "_0", "_1", "0", "1", "0", "1", "0", "1"};
    /**
     * Same content as bitLabels, but used for numeric operands shown in binary rather than for
     * port values.
     */
    private static final String[] bitLabelsHex = {"0", "1", "0", "1", "0", "1", "0", "1", "_0", "_1", "0", "1", "0", "1", "0", "1"};
    /**
     * Indexed by the 3-bit condition field of JP, CALL and RET; JR uses only the first four
     * entries.
     */
    private static final String[] conditionNames = {"NZ", "Z", "NC", "C", "PO", "PE", "P", "M"};
    /**
     * Gives the F bit each condition tests. The required value of that bit is the low bit of the
     * condition index, so even entries want the bit clear and odd ones want it set (see
     * isConditionTrue).
     */
    private static final int[] flagBitIndex = {6, 6, 0, 0, 2, 2, 7, 7};
    /**
     * Index 0 is for a DD prefix and 1 for FD, matching indexPrefixNames.
     */
    private static final String[] unknownPrefixNames = {"?___  **** prefix:$DD ****", "?___  **** prefix:$FD ****"};
    /**
     * Indexed by interruptMode. The IM 2 text is left open, and disassembleStep appends the bus
     * byte and "> ====" to it.
     */
    private static final String[] interruptNames = {" ==== Interrupt <IM:0> ====", " ==== Interrupt <IM:1> ====", " ==== Interrupt <IM:2=", " ==== Interrupt <NMI> ===="};
    /**
     * Prefix text for the byte column. The same index (0 for IX, 1 for IY) is added to table and
     * register numbers elsewhere to pick the matching tables.
     */
    private static final String[] indexPrefixNames = {"DD", "FD"};
    private Z80 cpu;
    /**
     * Holds the memory accesses read back for the current step. Its pos field is the read cursor,
     * rewound to 0 at the start of each decoded step; the field also holds the per-address flag
     * tables.
     */
    MemoryWindow memory;
    /**
     * Holds the port address and value of the current step, plus per-port names and flag values.
     */
    PortTable ports;
    private boolean enabled;
    private int interruptMode;
    /**
     * Sixteen values numbered like registerNames 0–15: PC and SP as words, then I, R, A, F, B, C,
     * D, E, H, L and the IX/IY halves as bytes; a pair is rebuilt as high<<8|low. This class only
     * reads it. Operand text and the register line print these values, while the comment column
     * shows what cpu.getRegister returns.
     */
    int[] registers;
    /**
     * The CPU's PC, read at the start of each step. It is compared with savedPc and stored as
     * fetchPositions[0].
     */
    private int pc;
    private int flags;
    /**
     * When true, the suppression test in disassembleStep is bypassed, so every step prints. Only
     * setSkipState sets it.
     */
    private boolean skipping;
    /**
     * Either -1 or an address at which a step is printed even without any hit flag.
     */
    private int savedPc;
    /**
     * Four candidate addresses kept from the last printed step. recordPosition fills from a start
     * index through the end, so index 0 always holds that step's PC. Index 1 can differ only after
     * repeating block instructions, index 2 also after CALL, RST and interrupts, and index 3 also
     * after conditional jumps and DJNZ. setSkipState(mode) reads index mode.
     */
    private int[] fetchPositions;
    private boolean im0Request;
    private boolean im1Request;
    /**
     * Bit n is set while im2Vectors[n] holds a positive value. disassembleStep tests it against
     * the line number it derives.
     */
    private int im2Lines;
    private boolean nmiRequest;
    /**
     * -2 after construction or setStopState(true), -1 after setSkipState or setStopState(false),
     * and otherwise the PC of the last printed step. getPosition returns it.
     */
    private int positionMark;
    private int im0Data;
    private int im1Data;
    /**
     * Eight vectors indexed by line number. In IM 2 the one chosen by busByte() becomes
     * commandValue.
     */
    private int[] im2Vectors;
    private int nmiData;
    /**
     * Data for the current step's interrupt mode. getCommand ORs it with the hit flags, and
     * resetState clears it.
     */
    private int commandValue;
    /**
     * When set, the register line is printed before every instruction rather than only after a
     * gap.
     */
    private boolean trace;
    /**
     * -1 after construction, setSkipState(-1) or setStopState; 1 after a suppressed step; 0 after
     * a printed one. A value of 1 adds the "*** skipped ***" line, and any nonzero value adds the
     * register line.
     */
    private int state;
    /**
     * labelPrefix heads instruction lines, traceLabel heads register lines, and traceSuffix ends
     * every line. All three are set by setLabels.
     */
    private String labelPrefix;
    private String traceLabel;
    private String traceSuffix;
    /**
     * Shared by the register line in disassembleStep and by describeRegisters. Each clears it
     * first, and describeRegisters returns a String copy, so that result stays valid after the
     * buffer is reused.
     */
    private StringBuffer lineBuffer;
    /**
     * The last displacement byte read under a DD or FD prefix. Formatters given an indexed table
     * and reg 6 print it, so the decoder must store it here before calling them.
     */
    private int displacement;
    /**
     * Same as registerNames except that entry 22 reads "(HL)" with its bracket closed, since the
     * static disassembler shows no address there.
     */
    private static final String[] registerLabels = {"PC", "SP", "I", "R", "A", "F", "B", "C", "D", "E", "H", "L", "IXh", "IXl", "IYh", "IYl", "AF", "BC", "DE", "HL", "IX", "IY", "(HL)", "(IX+", "(IY+"};

    /**
     * Puts ":" before the mnemonic and pads that part to 35 characters, so the "; " and the effect
     * text start in one column.
     */
    private static String formatComment(String mnemonic, String comment) {
        return new StringBuffer().append(Format.padRight(new StringBuffer(":").append(mnemonic).toString(), ' ', 35)).append("; ").append(comment).toString();
    }

    /**
     * The trailing underscores shrink as bytes are added (six, four, two). This keeps one, two and
     * three bytes at the same width when each byte prints two hex digits.
     */
    private static String formatOpcodeBytes1(int first) {
        return new StringBuffer().append(Format.toHex(first, 1)).append("______ ").toString();
    }

    private static String formatOpcodeBytes2(int first, int second) {
        return new StringBuffer().append(Format.toHex(first, 1)).append(Format.toHex(second, 1)).append("____ ").toString();
    }

    private static String formatOpcodeBytes3(int first, int second, int third) {
        return new StringBuffer().append(Format.toHex(first, 1)).append(Format.toHex(second, 1)).append(Format.toHex(third, 1)).append("__ ").toString();
    }

    /**
     * The prefixed forms print the prefix text first, so a prefix plus three bytes needs no
     * underscores. The unknown form shows "??" in place of the byte it could not decode.
     */
    private static String formatUnknownBytes(String prefix) {
        return new StringBuffer().append(prefix).append("??____ ").toString();
    }

    private static String formatPrefixedBytes1(String prefix, int first) {
        return new StringBuffer().append(prefix).append(Format.toHex(first, 1)).append("____ ").toString();
    }

    private static String formatPrefixedBytes2(String prefix, int first, int second) {
        return new StringBuffer().append(prefix).append(Format.toHex(first, 1)).append(Format.toHex(second, 1)).append("__ ").toString();
    }

    private static String formatPrefixedBytes3(String prefix, int first, int second, int third) {
        return new StringBuffer().append(prefix).append(Format.toHex(first, 1)).append(Format.toHex(second, 1)).append(Format.toHex(third, 1)).append(" ").toString();
    }

    /**
     * mnemonic is a table row whose second entry is either a fixed first operand or null, as in
     * aluMnemonics and cbMnemonics.
     */
    private static String formatMnemonicOperand(String[] mnemonic, String operand) {
        return formatMnemonic(mnemonic[0], false, mnemonic[1], operand);
    }

    /**
     * Like formatMnemonicOperand, but it can also flag the form with "*".
     */
    private static String formatFlaggedMnemonic(String[] mnemonic, boolean undocumented, String operand) {
        return formatMnemonic(mnemonic[0], undocumented, mnemonic[1], operand);
    }

    /**
     * Joins the mnemonic and operands. With both operands present it gives "first,second"; with
     * only one, it appends that one alone. For example, (" LD   ", "B", "$05") gives " LD
     * B,$05". A flagged form has its leading space replaced by "*", so the width stays the same.
     */
    private static String formatMnemonic(String mnemonic, boolean undocumented, String first, String second) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(mnemonic);
        if (undocumented) {
            buffer.replace(0, 1, "*");
        }

        if (first != null) {
            buffer.append(first);
            if (second != null) {
                buffer.append(",").append(second);
            }
        } else if (second != null) {
            buffer.append(second);
        }

        return buffer.toString();
    }

    // Picks one label per bit, most significant bit first; labels come in pairs (bit clear, bit set).
    private static String formatBitMnemonic(int value, String[] labels, String prefix, String suffix) {
        StringBuffer buffer = new StringBuffer();
        if (prefix != null) {
            buffer.append(prefix);
        }

        for (int bit = 0; bit < 8; ++bit) {
            String label;
            // At loop step bit, the index is (bit<<1) | (value bit 7−bit). Step 0 reads value bit
            // 7 into labels[0] or labels[1], and step 7 reads value bit 0 into labels[14] or
            // labels[15], so every label array must hold 16 entries.
            if ((label = labels[bit << 1 | value >>> 7 - bit & 1]) != null) {
                buffer.append(label);
            }
        }

        if (suffix != null) {
            buffer.append(suffix);
        }

        return buffer.toString();
    }

    /**
     * Starts with savedPc and state at -1 and positionMark at -2, so the first printed step opens
     * with a register line. setLabels(null) needs cpu to be assigned already, because it calls
     * cpu.getId().
     */
    Z80Disassembler(Z80 cpu, Memory memorySource, IoSource ioSource) {
        this.registers = new int[16];
        this.savedPc = -1;
        this.fetchPositions = new int[4];
        this.positionMark = -2;
        this.im2Vectors = new int[8];
        this.state = -1;
        this.lineBuffer = new StringBuffer();
        this.cpu = cpu;
        this.memory = new MemoryWindow(memorySource);
        this.ports = new PortTable(ioSource);
        this.setLabels((String[]) null);
    }

    /**
     * labels[0] is the suffix for every logged line and switches the custom labels on. labels[1]
     * and labels[2] are optional prefixes to the CPU name, for the instruction and register lines.
     * With {"s", "p.", null} and CPU name N, both labels become "p.N" and the suffix is "s". With
     * null, or with labels[0] null, both labels are just N and the suffix is empty. When labels[0]
     * is set, the array needs at least three entries.
     */
    final void setLabels(String[] labels) {
        String name = CpuNames.names[this.cpu.getId()];
        String label;
        if (labels != null && labels[0] != null) {
            this.traceSuffix = labels[0];
            this.labelPrefix = labels[1] == null ? name : new StringBuffer().append(labels[1]).append(name).toString();
            label = labels[2] == null ? this.labelPrefix : new StringBuffer().append(labels[2]).append(name).toString();
        } else {
            this.traceSuffix = "";
            label = name;
            this.labelPrefix = name;
        }

        this.traceLabel = label;
    }

    /**
     * Chooses how disassembleStep filters later steps. Mode -1 returns to filtering by hit flags
     * and interrupt requests, and mode 0 prints every step. Modes 1–3 wait for the address that
     * the last printed step stored in fetchPositions[mode]. For example, after a CALL printed with
     * registers[0] = $1000, index 2 holds $1003, so setSkipState(2) prints later steps only at
     * $1003 or on a hit. The mode must lie between -1 and 3.
     */
    final void setSkipState(int mode) {
        this.positionMark = -1;
        if (mode == -1) {
            this.skipping = false;
            this.savedPc = -1;
            this.state = -1;
        } else if (mode == 0) {
            this.skipping = true;
            this.savedPc = -1;
        } else {
            int position = this.fetchPositions[mode];
            // The second test only runs when state is 0, so this amounts to state != 0 || position
            // == pc. If steps were already being suppressed, or the target equals the current PC,
            // every step prints instead of waiting.
            this.skipping = this.state != 0 || this.state == 0 && position == this.pc;
            this.savedPc = this.skipping ? -1 : position;
        }
    }

    /**
     * state becomes -1, so the next printed step shows the register line but no "*** skipped ***".
     * positionMark becomes -2 when stopped is true and -1 otherwise.
     */
    final void setStopState(boolean stopped) {
        this.positionMark = stopped ? -2 : -1;
        this.state = -1;
    }

    /**
     * Prepares the next step. enabled shows as <E> or <D> on the register line, and interruptMode
     * picks the branch disassembleStep takes: 0–3 for the three interrupt modes and NMI, any
     * negative value to decode an opcode. The hit counters, the read cursor and commandValue
     * restart at zero, so getCommand reports only what this step adds.
     */
    final void resetState(boolean enabled, int interruptMode) {
        this.enabled = enabled;
        this.interruptMode = interruptMode;
        this.commandValue = 0;
        MemoryWindow window;
        (window = this.memory).hits = 0;
        window.pos = 0;
        this.ports.hits = 0;
    }

    /**
     * Registers sixteen bit labels for a range of ports. formatPortStatus uses them when an IN
     * (kind 8) or OUT (kind 9) touches those ports; other kinds are ignored. Port numbers wrap
     * through &0xff, so start $FE with count 3 covers $FE, $FF and $00. The same array reference
     * is stored for every port in the range.
     */
    final void setPortNames(int kind, int start, int count, String[] names) {
        switch (kind) {
            case 8:
            case 9: {
                PortTable table = this.ports;
                int end = start + count;
                switch (kind) {
                    case 8:
                        for (int port = start; port < end; port++) {
                            table.inNames[port & 0xff] = names;
                        }
                        return;
                    case 9:
                        for (int port = start; port < end; port++) {
                            table.outNames[port & 0xff] = names;
                        }
                        return;
                    default:
                        return;
                }
            }
            default:
                break;
        }
    }

    /**
     * Kinds 0, 1 and 3 store the IM 0, IM 1 and NMI data, which count as a pending request only
     * when positive. Kind 2 stores the vector for line start (0–7). Kinds 4–7 store value into
     * fetchFlags, readFlags, writeFlags or execFlags for each address in the range, and kinds 8
     * and 9 into inValues or outValues for each port. Addresses wrap through &0xffff, so start
     * $FFFF with count 2 covers $FFFF and $0000. Other kinds are ignored.
     */
    final void setInterruptValue(int kind, int start, int count, int value) {
        switch (kind) {
            case 0:
                this.im0Request = value > 0;
                this.im0Data = value;
                return;
            case 1:
                this.im1Request = value > 0;
                this.im1Data = value;
                return;
            case 2: {
                this.im2Vectors[start] = value;
                int mask = 1 << start;
                if (value > 0) {
                    this.im2Lines |= mask;
                    return;
                }
                this.im2Lines &= ~mask;
                return;
            }
            case 3:
                this.nmiRequest = value > 0;
                this.nmiData = value;
                return;
            case 4:
            case 5:
            case 6:
            case 7: {
                MemoryWindow window = this.memory;
                int end = start + count;
                switch (kind) {
                    case 4:
                        for (int address = start; address < end; address++) {
                            window.fetchFlags[address & 0xffff] = value;
                        }
                        break;
                    case 5:
                        for (int address = start; address < end; address++) {
                            window.readFlags[address & 0xffff] = value;
                        }
                        break;
                    case 6:
                        for (int address = start; address < end; address++) {
                            window.writeFlags[address & 0xffff] = value;
                        }
                        break;
                    case 7:
                        for (int address = start; address < end; address++) {
                            window.execFlags[address & 0xffff] = value;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 8:
            case 9: {
                PortTable table = this.ports;
                int end = start + count;
                switch (kind) {
                    case 8:
                        for (int port = start; port < end; port++) {
                            table.inValues[port & 0xff] = value;
                        }
                        return;
                    case 9:
                        for (int port = start; port < end; port++) {
                            table.outValues[port & 0xff] = value;
                        }
                        return;
                    default:
                        return;
                }
            }
            default:
                break;
        }
    }

    /**
     * Returns every interrupt request, vector and per-address and per-port flag to zero, and
     * forgets all port names. It leaves the skip state, fetchPositions and the hit counters as
     * they are.
     */
    final void clearState() {
        this.nmiRequest = false;
        this.im0Request = false;
        this.im1Request = false;
        this.im2Lines = 0;
        this.im1Data = 0;
        this.im0Data = 0;
        this.nmiData = 0;
        Arrays.fill(this.im2Vectors, 0);
        MemoryWindow window;
        Arrays.fill((window = this.memory).fetchFlags, 0);
        Arrays.fill(window.readFlags, 0);
        Arrays.fill(window.writeFlags, 0);
        Arrays.fill(window.execFlags, 0);
        PortTable table;
        Arrays.fill((table = this.ports).inNames, null);
        Arrays.fill(table.outNames, null);
        Arrays.fill(table.inValues, 0);
        Arrays.fill(table.outValues, 0);
    }

    /**
     * Prints one instruction line for the CPU's current step and returns true, or returns false
     * without printing when the step is filtered out; force prints regardless of the filter. The
     * optional skipped marker and register line come first, then the decoded line, and the state
     * and positionMark updates last.
     */
    final boolean disassembleStep(boolean force) {
        this.pc = this.cpu.getRegister(0);
        check: {
            // The filter applies only when the step is not forced, not in print-all mode and not
            // at the saved target. A pending interrupt for the current mode always passes;
            // otherwise the step prints only if some memory or port hit value is positive.
            if (!force && !this.skipping && this.pc != this.savedPc) {
                if (this.interruptMode >= 0) {
                    if (this.nmiRequest && this.interruptMode == 3) {
                        break check;
                    }
                    if (this.interruptMode == 2 && (1 << ((this.memory.accessAddresses[2] & 0xf) >>> 1) & this.im2Lines) != 0) {
                        break check;
                    }
                    if (this.im1Request && this.interruptMode == 1 || this.im0Request && this.interruptMode == 0) {
                        break check;
                    }
                }
                // ORing the exec flag into memory.hits also makes it visible through getCommand
                // after the step.
                this.memory.hits |= this.memory.execFlags[this.pc];
                if (this.memory.hits <= 0 && this.ports.hits <= 0) {
                    // Marks the gap, so the next printed step starts with "*** skipped ***" and a
                    // register line.
                    this.state = 1;
                    return false;
                }
            }
        }

        if (this.state == 1) {
            Format.log(this.labelPrefix, new StringBuffer("*** skipped ***").append(this.traceSuffix).toString());
        }

        // The register line is built from the registers array. It prints on every step while
        // tracing, and otherwise only after a suppressed step, construction, setSkipState(-1) or
        // setStopState.
        if (this.trace || this.state != 0) {
            this.lineBuffer.delete(0, this.lineBuffer.length());
            Format.log(this.traceLabel, this.lineBuffer.append(Format.toHex(this.registers[0], 2)).append(" SP:").append(Format.toHex(this.registers[1], 2)).append(" I:").append(Format.toHex(this.registers[2], 1)).append(" R:").append(Format.toHex(this.registers[3], 1)).append(" AF:").append(Format.toHex(this.registers[4] << 8 | this.registers[5], 2)).append(" BC:").append(Format.toHex(this.registers[6] << 8 | this.registers[7], 2)).append(" DE:").append(Format.toHex(this.registers[8] << 8 | this.registers[9], 2)).append(" HL:").append(Format.toHex(this.registers[10] << 8 | this.registers[11], 2)).append(" IX:").append(Format.toHex(this.registers[12] << 8 | this.registers[13], 2)).append(" IY:").append(Format.toHex(this.registers[14] << 8 | this.registers[15], 2)).append(this.enabled ? " <E>" : " <D>").append(this.traceSuffix).toString());
        }

        // F as the CPU now reports it. Both isConditionTrue and the flag column at the end of the
        // line use it.
        this.flags = this.cpu.getRegister(5);
        // Rewinds the memory read cursor, so the default branch reads the opcode from slot 0 and
        // operands from the following slots.
        this.memory.pos = 0;
        // Chooses commandValue from the data registered for the current mode before decoding.
        // Negative modes leave it as resetState set it.
        if (this.interruptMode >= 0) {
            if (this.interruptMode == 2) {
                this.commandValue = this.im2Vectors[this.memory.busByte()];
            } else if (this.interruptMode == 1) {
                this.commandValue = this.im1Data;
            } else if (this.interruptMode == 0) {
                this.commandValue = this.im0Data;
            } else {
                this.commandValue = this.nmiData;
            }
        }

        String label = this.labelPrefix;
        StringBuffer line = new StringBuffer();
        StringBuffer address = new StringBuffer().append(Format.toHex(this.registers[0], 2)).append(" ");
        // Sets all four positions to the current PC. The branches below overwrite the later
        // entries for instructions that can continue elsewhere.
        this.recordPosition(0, this.pc);
        String text;
        decode:
        switch (this.interruptMode) {
            case 0:
                text = formatComment(formatMnemonic(interruptNames[this.interruptMode], false, null, null), "$00:NOP");
                break;
            case 1:
                // The first two recorded bytes are combined, first as the high byte, into an
                // address kept in fetchPositions 2 and 3. The text itself is fixed at $0038.
                this.recordPosition(2, this.memory.nextByte() << 8 | this.memory.nextByte());
                text = formatComment(formatMnemonic(interruptNames[this.interruptMode], false, null, null), "PC<-$0038");
                break;
            case 2:
                this.recordPosition(2, this.memory.nextByte() << 8 | this.memory.nextByte());
                // The bus byte is appended as a decimal number to close the open IM 2 text. The
                // comment takes the new PC from the address of slot 2 and the word in slots 2 and
                // 3.
                text = formatComment(formatMnemonic(new StringBuffer().append(interruptNames[this.interruptMode]).append(this.memory.busByte()).append("> ====").toString(), false, null, null), new StringBuffer("PC<-").append(formatMemoryAddress(this.memory)).toString());
                break;
            case 3:
                this.recordPosition(2, this.memory.nextByte() << 8 | this.memory.nextByte());
                // The NMI line shows the PC the CPU now reports as the destination.
                text = formatComment(formatMnemonic(interruptNames[this.interruptMode], false, null, null), this.formatRegisterLoad(0));
                break;
            default: {
                int opcode = this.memory.nextByte();
                // A halted CPU whose PC still equals the registers copy is shown with a HALT
                // marker instead of decoding the byte again.
                if (this.cpu.isHalted() && this.pc == this.registers[0]) {
                    formatOpcodeBytes1(opcode);
                    String halted = new StringBuffer(" $").append(Format.toHex(opcode, 1)).append("  ----  H A L T  ----").toString();
                    text = formatComment(formatMnemonic(halted, false, null, null), "");
                    break;
                }

                switch (opcode) {
                    case 0:
                        formatOpcodeBytes1(opcode);
                        text = formatComment(formatMnemonic(" NOP  ", false, null, null), "");
                        break;
                    // LD rp,nn: opcode>>>4 picks the pair from table 4, so $21 gives 2 (HL). The
                    // immediate is little-endian: bytes $34 $12 print as $1234.
                    case 1: case 17: case 33: case 49: {
                        int low = this.memory.nextByte();
                        int high = this.memory.nextByte();
                        formatOpcodeBytes3(opcode, low, high);
                        String target = this.formatRegisterName(4, opcode >>> 4);
                        String value = formatWordPair(high, low, false);
                        text = formatComment(formatMnemonic(ldMnemonic, false, target, value), "");
                        break;
                    }
                    case 2: case 18: {
                        formatOpcodeBytes1(opcode);
                        // LD (BC),A and LD (DE),A: opcode>>>4 is 0 or 1, giving BC or DE. The
                        // address shown is the pair value from the registers array.
                        String target = this.formatIndirectRegister(regIndexTable[4][opcode >>> 4]);
                        String value = this.formatRegisterValue(4, false);
                        text = formatComment(formatMnemonic(ldMnemonic, false, target, value), "");
                        break;
                    }
                    case 3: case 11: case 19: case 27: case 35: case 43: case 51: case 59: {
                        formatOpcodeBytes1(opcode);
                        // Bit 3 chooses INC or DEC and opcode>>>4 the pair, so $3B gives DEC with
                        // pair 3 (SP). The comment shows the pair as the CPU now reports it.
                        String mnemonic = incDecMnemonics[opcode >>> 3 & 1];
                        int reg = opcode >>> 4;
                        String operand = this.formatOperandValue(4, reg, false);
                        text = formatComment(formatMnemonic(mnemonic, false, null, operand), this.formatStoreOperand(4, reg));
                        break;
                    }
                    case 4: case 5: case 12: case 13: case 20: case 21: case 28: case 29:
                    case 36: case 37: case 44: case 45: case 52: case 53: case 60: case 61: {
                        formatOpcodeBytes1(opcode);
                        // Bit 0 chooses INC or DEC and bits 3–5 the register. For (HL), the
                        // operand consumes one recorded byte and the comment consumes the next,
                        // each printed with the address of its own slot.
                        String mnemonic = incDecMnemonics[opcode & 1];
                        int reg = opcode >>> 3 & 7;
                        String operand = this.formatOperandValue(0, reg, false);
                        text = formatComment(formatMnemonic(mnemonic, false, null, operand), this.formatStoreOperand(0, reg));
                        break;
                    }
                    case 6: case 14: case 22: case 30: case 38: case 46: case 54: case 62: {
                        // The immediate is consumed first, so for LD (HL),n the address that
                        // formatRegisterName peeks is that of the following slot.
                        int value = this.memory.nextByte();
                        formatOpcodeBytes2(opcode, value);
                        String target = this.formatRegisterName(0, opcode >>> 3 & 7);
                        String operand = formatByteOperand(value);
                        text = formatComment(formatMnemonic(ldMnemonic, false, target, operand), "");
                        break;
                    }
                    case 7: case 15: case 23: case 31:
                        formatOpcodeBytes1(opcode);
                        // The comment shows A from the registers array next to A as the CPU now
                        // reports it.
                        text = formatComment(formatMnemonic(rotateMnemonics[opcode >>> 3 & 3], false, null, null), this.formatRegisterStore(4, false));
                        break;
                    case 8: {
                        formatOpcodeBytes1(opcode);
                        String first = this.formatRegisterValue(16, false);
                        // The first operand shows AF from the registers array. The second labels
                        // the pair value the CPU now reports for index 16 as AF'.
                        String second = new StringBuffer("AF':").append(Format.toHex(this.cpu.getRegister(16), 2)).toString();
                        text = formatComment(formatMnemonic(exMnemonic, false, first, second), "");
                        break;
                    }
                    case 9: case 25: case 41: case 57: {
                        formatOpcodeBytes1(opcode);
                        // ADD HL,rp: opcode>>>1 & 7 is 4 for all four opcodes, and opcode>>>4
                        // picks the added pair. The comment shows HL as the CPU now reports it.
                        String mnemonic = alu16Mnemonics[opcode >>> 1 & 7];
                        String first = this.formatRegisterValue(19, false);
                        String second = this.formatOperandValue(4, opcode >>> 4, false);
                        text = formatComment(formatMnemonic(mnemonic, false, first, second), this.formatRegisterLoad(19));
                        break;
                    }
                    case 10: case 26: {
                        formatOpcodeBytes1(opcode);
                        String target = registerNames[4];
                        // The source prints as the pair name, then the address of the next
                        // recorded slot and the byte it holds.
                        String value = this.formatIndirectMemory(regIndexTable[4][opcode >>> 4]);
                        text = formatComment(formatMnemonic(ldMnemonic, false, target, value), "");
                        break;
                    }
                    case 16: {
                        // DJNZ: the fall-through address registers[0]+2 is kept in
                        // fetchPositions[3] and is also the base for the signed offset. At $1000
                        // with offset $FE, the base is $1002 and the target $1000.
                        int base = this.recordPosition(3, this.registers[0] + 2);
                        int offset = this.memory.nextByte();
                        formatOpcodeBytes2(opcode, offset);
                        String operand = formatRelativeOperand(base, offset);
                        text = formatComment(formatMnemonic(" DJNZ ", false, null, operand), this.formatRegisterStore(6, false));
                        break;
                    }
                    case 24: {
                        int offset = this.memory.nextByte();
                        formatOpcodeBytes2(opcode, offset);
                        // JR computes its target the same way but records nothing in
                        // fetchPositions.
                        String operand = new StringBuffer("$").append(formatRelativeAddress(this.registers[0] + 2, offset)).toString();
                        text = formatComment(formatMnemonic(jrMnemonic, false, null, operand), "");
                        break;
                    }
                    case 32: case 40: case 48: case 56: {
                        int base = this.recordPosition(3, this.registers[0] + 2);
                        int offset = this.memory.nextByte();
                        formatOpcodeBytes2(opcode, offset);
                        // The JR condition field is only two bits, so & 3 maps $20, $28, $30 and
                        // $38 onto NZ, Z, NC and C.
                        String condition = this.formatCondition(opcode >>> 3 & 3);
                        String operand = formatRelativeOperand(base, offset);
                        text = formatComment(formatMnemonic(jrMnemonic, false, condition, operand), "");
                        break;
                    }
                    case 34: {
                        int low = this.memory.nextByte();
                        int high = this.memory.nextByte();
                        formatOpcodeBytes3(opcode, low, high);
                        // LD (nn),HL shows HL from the registers array, and no recorded slot is
                        // read.
                        String target = formatWordAddress(high, low);
                        String value = this.formatRegisterValue(19, false);
                        text = formatComment(formatMnemonic(ldMnemonic, false, target, value), "");
                        break;
                    }
                    case 39:
                        formatOpcodeBytes1(opcode);
                        text = formatComment(formatMnemonic(" DAA  ", false, null, null), this.formatRegisterStore(4, false));
                        break;
                    case 42: {
                        int low = this.memory.nextByte();
                        int high = this.memory.nextByte();
                        formatOpcodeBytes3(opcode, low, high);
                        String target = registerNames[19];
                        // LD HL,(nn) also prints the word from the next two recorded bytes, low
                        // byte first.
                        String value = new StringBuffer().append(formatWordAddress(high, low)).append(":").append(formatMemoryWord(this.memory)).toString();
                        text = formatComment(formatMnemonic(ldMnemonic, false, target, value), "");
                        break;
                    }
                    case 47:
                        formatOpcodeBytes1(opcode);
                        text = formatComment(formatMnemonic(" CPL  ", false, null, null), this.formatRegisterStore(4, false));
                        break;
                    case 50: {
                        int low = this.memory.nextByte();
                        int high = this.memory.nextByte();
                        formatOpcodeBytes3(opcode, low, high);
                        String target = formatWordAddress(high, low);
                        String value = this.formatRegisterValue(4, false);
                        text = formatComment(formatMnemonic(ldMnemonic, false, target, value), "");
                        break;
                    }
                    case 55:
                        formatOpcodeBytes1(opcode);
                        text = formatComment(formatMnemonic(" SCF  ", false, null, null), "");
                        break;
                    case 58: {
                        int low = this.memory.nextByte();
                        int high = this.memory.nextByte();
                        formatOpcodeBytes3(opcode, low, high);
                        String target = registerNames[4];
                        // A single recorded byte gives the loaded value.
                        String value = new StringBuffer().append(formatWordAddress(high, low)).append(":").append(formatMemoryByteValue(this.memory)).toString();
                        text = formatComment(formatMnemonic(ldMnemonic, false, target, value), "");
                        break;
                    }
                    case 63:
                        formatOpcodeBytes1(opcode);
                        text = formatComment(formatMnemonic(" CCF  ", false, null, null), "!!! HC flag !!!");
                        break;
                    // LD r,r': every combination except $76, which is HALT. A (HL) side prints the
                    // address of the next recorded slot and, as a source, consumes its byte.
                    case 64: case 65: case 66: case 67: case 68: case 69: case 70: case 71:
                    case 72: case 73: case 74: case 75: case 76: case 77: case 78: case 79:
                    case 80: case 81: case 82: case 83: case 84: case 85: case 86: case 87:
                    case 88: case 89: case 90: case 91: case 92: case 93: case 94: case 95:
                    case 96: case 97: case 98: case 99: case 100: case 101: case 102: case 103:
                    case 104: case 105: case 106: case 107: case 108: case 109: case 110: case 111:
                    case 112: case 113: case 114: case 115: case 116: case 117: case 119:
                    case 120: case 121: case 122: case 123: case 124: case 125: case 126: case 127: {
                        formatOpcodeBytes1(opcode);
                        String target = this.formatRegisterName(0, opcode >>> 3 & 7);
                        String value = this.formatOperandValue(0, opcode & 7, false);
                        text = formatComment(formatMnemonic(ldMnemonic, false, target, value), "");
                        break;
                    }
                    case 118:
                        formatOpcodeBytes1(opcode);
                        text = formatComment(formatMnemonic(" HALT ", false, null, null), "");
                        break;
                    case 128: case 129: case 130: case 131: case 132: case 133: case 134: case 135:
                    case 136: case 137: case 138: case 139: case 140: case 141: case 142: case 143:
                    case 144: case 145: case 146: case 147: case 148: case 149: case 150: case 151:
                    case 152: case 153: case 154: case 155: case 156: case 157: case 158: case 159:
                    case 160: case 161: case 162: case 163: case 164: case 165: case 166: case 167:
                    case 168: case 169: case 170: case 171: case 172: case 173: case 174: case 175:
                    case 176: case 177: case 178: case 179: case 180: case 181: case 182: case 183:
                    case 184: case 185: case 186: case 187: case 188: case 189: case 190: case 191: {
                        // AND, XOR and OR show their operands in binary
                        boolean logical = opcode >= 160 && opcode < 184;
                        formatOpcodeBytes1(opcode);
                        String mnemonic = formatMnemonicOperand(aluMnemonics[opcode >>> 3 & 7], this.formatOperandValue(0, opcode & 7, logical));
                        String comment;
                        // For CP, the comment shows only A from the registers array instead of a
                        // before/after pair. The test is bits 3–5 equal to 7: for example, $BE &
                        // $38 is $38.
                        if ((opcode & 0x38) == 56) {
                            comment = this.formatRegisterValue(4, false);
                        } else {
                            comment = this.formatRegisterStore(4, logical);
                        }
                        text = formatComment(mnemonic, comment);
                        break;
                    }
                    case 192: case 200: case 208: case 216: case 224: case 232: case 240: case 248: {
                        formatOpcodeBytes1(opcode);
                        int condition = opcode >>> 3 & 7;
                        String conditionText = this.formatCondition(condition);
                        // The condition is evaluated against F as the CPU now reports it, and the
                        // PC change is listed only when the condition holds.
                        text = formatComment(formatMnemonic(retMnemonic, false, null, conditionText), this.isConditionTrue(condition) ? this.formatRegisterLoad(0) : "");
                        break;
                    }
                    case 193: case 209: case 225: case 241: {
                        // Table 5 makes the last pair AF for POP. The comment reads the stack
                        // address and the popped word from the next recorded slots.
                        String name = this.formatRegisterName(5, opcode >>> 4 & 3);
                        formatOpcodeBytes1(opcode);
                        text = formatComment(formatMnemonic(" POP  ", false, null, name), new StringBuffer().append(name).append("<-").append(formatMemoryAddress(this.memory)).toString());
                        break;
                    }
                    case 194: case 202: case 210: case 218: case 226: case 234: case 242: case 250: {
                        // Records the fall-through address registers[0]+3 in fetchPositions[3],
                        // for use by setSkipState(3).
                        this.recordPosition(3, this.registers[0] + 3);
                        int low = this.memory.nextByte();
                        int high = this.memory.nextByte();
                        formatOpcodeBytes3(opcode, low, high);
                        String condition = this.formatCondition(opcode >>> 3 & 7);
                        String target = formatWordPair(high, low, false);
                        text = formatComment(formatMnemonic(jpMnemonic, false, condition, target), "");
                        break;
                    }
                    case 195: {
                        int low = this.memory.nextByte();
                        int high = this.memory.nextByte();
                        formatOpcodeBytes3(opcode, low, high);
                        String target = formatWordPair(high, low, false);
                        text = formatComment(formatMnemonic(jpMnemonic, false, null, target), "");
                        break;
                    }
                    case 196: case 204: case 212: case 220: case 228: case 236: case 244: case 252: {
                        // Records the address after the instruction, registers[0]+3, in
                        // fetchPositions 2 and 3.
                        this.recordPosition(2, this.registers[0] + 3);
                        int low = this.memory.nextByte();
                        int high = this.memory.nextByte();
                        formatOpcodeBytes3(opcode, low, high);
                        String condition = this.formatCondition(opcode >>> 3 & 7);
                        String target = formatWordPair(high, low, false);
                        text = formatComment(formatMnemonic(callMnemonic, false, condition, target), "");
                        break;
                    }
                    case 197: case 213: case 229: case 245: {
                        // The two recorded bytes are taken as high then low. The address shown is
                        // peeked between the two reads, so it is the address of the second byte.
                        int first = this.memory.nextByte();
                        String stackAddress = formatMemoryIndirect(this.memory);
                        int second = this.memory.nextByte();
                        formatOpcodeBytes1(opcode);
                        String operand = this.formatOperandValue(5, opcode >>> 4 & 3, false);
                        text = formatComment(formatMnemonic(" PUSH ", false, null, operand), new StringBuffer().append(stackAddress).append("<-").append(formatWordPair(first, second, false)).toString());
                        break;
                    }
                    case 198: case 206: case 214: case 222: case 230: case 238: case 246: case 254: {
                        // Immediate ALU group: $E6, $EE and $F6 (AND, XOR, OR) print in binary,
                        // while $FE (CP) does not.
                        boolean logical = opcode >= 230 && opcode < 254;
                        int value = this.memory.nextByte();
                        formatOpcodeBytes2(opcode, value);
                        String mnemonic = formatMnemonicOperand(aluMnemonics[opcode >>> 3 & 7], formatByte(value, logical));
                        String comment;
                        if ((opcode & 0x38) == 56) {
                            comment = this.formatRegisterValue(4, false);
                        } else {
                            comment = this.formatRegisterStore(4, logical);
                        }
                        text = formatComment(mnemonic, comment);
                        break;
                    }
                    case 199: case 207: case 215: case 223: case 231: case 239: case 247: case 255: {
                        // RST: the next address, registers[0]+1, goes into fetchPositions 2 and 3.
                        // The target is opcode & $38, so $FF gives $38.
                        this.recordPosition(2, this.registers[0] + 1);
                        formatOpcodeBytes1(opcode);
                        String target = new StringBuffer().append(Format.toHex(opcode & 0x38, 1)).append("H").toString();
                        text = formatComment(formatMnemonic(" RST  ", false, null, target), "");
                        break;
                    }
                    case 201:
                        formatOpcodeBytes1(opcode);
                        text = formatComment(formatMnemonic(retMnemonic, false, null, null), this.formatRegisterLoad(0));
                        break;
                    case 203: {
                        int sub = this.memory.nextByte();
                        int reg = sub & 7;
                        formatPrefixedBytes1("CB", sub);
                        // When sub bits 6–7 are 01 (BIT), the comment is empty. The other CB forms
                        // show the stored register or memory byte. For example, $7E selects row
                        // 15, BIT 7.
                        text = formatComment(formatMnemonicOperand(cbMnemonics[sub >>> 3], this.formatOperandValue(0, reg, false)), (sub & 0xc0) == 64 ? "" : this.formatStoreOperand(0, reg));
                        break;
                    }
                    case 205: {
                        this.recordPosition(2, this.registers[0] + 3);
                        int low = this.memory.nextByte();
                        int high = this.memory.nextByte();
                        formatOpcodeBytes3(opcode, low, high);
                        String target = formatWordPair(high, low, false);
                        text = formatComment(formatMnemonic(callMnemonic, false, null, target), "");
                        break;
                    }
                    case 211: {
                        int port = this.memory.nextByte();
                        formatOpcodeBytes2(opcode, port);
                        // The comment shows ports.value bit by bit, using any labels registered
                        // for the output port at ports.address.
                        String target = formatPortNumber(port);
                        String value = this.formatRegisterValue(4, false);
                        text = formatComment(formatMnemonic(outMnemonic, false, target, value), this.formatPortStatus(9));
                        break;
                    }
                    case 217:
                        formatOpcodeBytes1(opcode);
                        text = formatComment(formatMnemonic(" EXX  ", false, null, null), " ********** ");
                        break;
                    case 219: {
                        int port = this.memory.nextByte();
                        formatOpcodeBytes2(opcode, port);
                        String target = registerNames[4];
                        // The operand shows the port number from the instruction and the value
                        // from ports.value. The comment labels that value's bits with the input
                        // names registered for ports.address.
                        String value = new StringBuffer().append(formatPortNumber(port)).append(":").append(formatPortIn(this.ports)).toString();
                        text = formatComment(formatMnemonic(inMnemonic, false, target, value), this.formatPortStatus(8));
                        break;
                    }
                    case 221:
                        // The DD prefix is decoded by formatIndexPrefixed with the IX tables.
                        text = this.formatIndexPrefixed(0);
                        break;
                    case 227: {
                        // Reads three recorded bytes and uses the first and third as the low and
                        // high halves of the stack word; the second is passed over.
                        int low = this.memory.nextByte();
                        this.memory.nextByte();
                        int high = this.memory.nextByte();
                        formatOpcodeBytes1(opcode);
                        String first = new StringBuffer().append(this.formatIndirectRegister(1)).append(":").append(formatWordPair(high, low, false)).toString();
                        String second = this.formatRegisterValue(19, false);
                        text = formatComment(formatMnemonic(exMnemonic, false, first, second), "");
                        break;
                    }
                    case 233: {
                        formatOpcodeBytes1(opcode);
                        String target = this.formatIndirectRegister(19);
                        text = formatComment(formatMnemonic(jpMnemonic, false, null, target), "");
                        break;
                    }
                    case 235: {
                        formatOpcodeBytes1(opcode);
                        String first = this.formatRegisterValue(18, false);
                        String second = this.formatRegisterValue(19, false);
                        text = formatComment(formatMnemonic(exMnemonic, false, first, second), "");
                        break;
                    }
                    case 237: {
                        int sub = this.memory.nextByte();
                        switch (sub) {
                            case 64: case 72: case 80: case 88: case 96: case 104: case 112: case 120: {
                                int reg = sub >>> 3 & 7;
                                formatPrefixedBytes1("ED", sub);
                                // Bits 3–5 pick the register. Field 6 has no register, so the
                                // flagged form IN F,(C) is printed.
                                text = formatComment(formatMnemonic(inMnemonic, reg == 6, reg != 6 ? this.formatRegisterName(0, reg) : "F", formatRegisterIndirect(this.ports)), this.formatPortStatus(8));
                                break decode;
                            }
                            case 65: case 73: case 81: case 89: case 97: case 105: case 113: case 121: {
                                int reg = sub >>> 3 & 7;
                                formatPrefixedBytes1("ED", sub);
                                String port = formatPortIndirect(this.ports);
                                String value;
                                if (reg != 6) {
                                    value = this.formatOperandValue(0, reg, false);
                                } else {
                                    // Field 6 in OUT (C),r has no register, so the flagged form
                                    // prints the constant 0.
                                    value = "0";
                                }
                                text = formatComment(formatMnemonic(outMnemonic, reg == 6, port, value), this.formatPortStatus(9));
                                break decode;
                            }
                            case 66: case 74: case 82: case 90: case 98: case 106: case 114: case 122: {
                                formatPrefixedBytes1("ED", sub);
                                String mnemonic = alu16Mnemonics[sub >>> 1 & 7];
                                String first = this.formatRegisterValue(19, false);
                                String second = this.formatOperandValue(4, sub >>> 4 & 3, false);
                                text = formatComment(formatMnemonic(mnemonic, false, first, second), this.formatRegisterLoad(19));
                                break decode;
                            }
                            case 67: case 83: case 99: case 115: {
                                int low = this.memory.nextByte();
                                int high = this.memory.nextByte();
                                formatPrefixedBytes3("ED", sub, low, high);
                                String target = formatWordAddress(high, low);
                                // ED $63 stores HL and is flagged. The other three encodings store
                                // BC, DE or SP.
                                text = formatComment(formatMnemonic(ldMnemonic, sub == 99, target, this.formatOperandValue(4, sub >>> 4 & 3, false)), "");
                                break decode;
                            }
                            case 68: case 76: case 84: case 92: case 100: case 108: case 116: case 124:
                                formatPrefixedBytes1("ED", sub);
                                // Only ED $44 is plain; the seven other encodings repeat NEG and
                                // get "*".
                                text = formatComment(formatMnemonic(" NEG  ", sub != 68, null, null), this.formatRegisterStore(4, false));
                                break decode;
                            case 69: case 85: case 93: case 101: case 109: case 117: case 125:
                                formatPrefixedBytes1("ED", sub);
                                // ED $45 is the plain RETN and the other listed encodings are
                                // flagged. ED $4D is RETI and is handled separately.
                                text = formatComment(formatMnemonic(" RETN ", sub != 69, null, null), this.formatRegisterLoad(0));
                                break decode;
                            case 70: case 78: case 86: case 94: case 102: case 110: case 118: case 126: {
                                // The mode is 0 when bit 4 is clear, otherwise 1 plus bit 3. So
                                // $46 and $4E give 0, $56 gives 1 and $5E gives 2.
                                int mode = (sub >>> 4 & 1) == 0 ? 0 : 1 + (sub >>> 3 & 1);
                                formatPrefixedBytes1("ED", sub);
                                String modeText = new StringBuffer().append(mode).toString();
                                // Flags the encodings with bits 5–7 equal to 011 ($66, $6E, $76,
                                // $7E) or bits 3–4 equal to 01 ($4E, $6E). Only $46, $56 and $5E
                                // stay plain.
                                boolean undocumented = sub >>> 5 == 3 || (sub >>> 3 & 3) == 1;
                                text = formatComment(formatMnemonic(" IM   ", undocumented, null, modeText), "");
                                break decode;
                            }
                            case 71: case 79: case 87: case 95: {
                                int reg = sub >>> 3 & 3;
                                formatPrefixedBytes1("ED", sub);
                                String target = this.formatRegisterName(3, reg);
                                String value = this.formatOperandValue(3, reg ^ 2, false);
                                text = formatComment(formatMnemonic(ldMnemonic, false, target, value), "");
                                break decode;
                            }
                            case 75: case 91: case 107: case 123: {
                                int low = this.memory.nextByte();
                                int high = this.memory.nextByte();
                                formatPrefixedBytes3("ED", sub, low, high);
                                // LD rp,(nn): ED $6B loads HL and is flagged. The word comes from
                                // the next two recorded bytes, low byte first.
                                text = formatComment(formatMnemonic(ldMnemonic, sub == 107, this.formatRegisterName(4, sub >>> 4 & 3), new StringBuffer().append(formatWordAddress(high, low)).append(":").append(formatMemoryWord(this.memory)).toString()), "");
                                break decode;
                            }
                            case 77:
                                formatPrefixedBytes1("ED", sub);
                                text = formatComment(formatMnemonic(" RETI ", false, null, null), this.formatRegisterLoad(0));
                                break decode;
                            case 103: case 111: {
                                formatPrefixedBytes1("ED", sub);
                                StringBuffer mnemonic = new StringBuffer().append(formatMnemonic(rotateDigitMnemonics[sub >>> 3 & 1], false, null, null)).append("; ");
                                // RRD/RLD: the text shows A and the (HL) byte consumed from the
                                // window. The comment shows A as the CPU now reports it and the
                                // next recorded byte after the "(HL)<-" label.
                                text = formatComment(mnemonic.append(this.formatRegisterValue(4, false)).append("; ").append(this.formatIndirectMemory(19)).toString(), new StringBuffer().append(this.formatRegisterLoad(4)).append("; (HL)<-").append(formatMemoryByteValue(this.memory)).toString());
                                break decode;
                            }
                            // LDI and LDD leave the inner switch and use the shared line that
                            // follows it.
                            case 160: case 168:
                                break;
                            case 177: case 185:
                                // CPIR and CPDR record the address after the instruction,
                                // registers[0]+2, in fetchPositions 1–3, then fall through to the
                                // CPI/CPD text.
                                this.recordPosition(1, this.registers[0] + 2);
                            case 161: case 169: {
                                formatPrefixedBytes1("ED", sub);
                                StringBuffer mnemonic = new StringBuffer().append(formatMnemonic(blockMnemonics[sub >>> 3 & 3][sub & 3], false, null, null)).append("; ");
                                // Shows A against the (HL) byte and, in the comment, BC and HL as
                                // the CPU now reports them.
                                text = formatComment(mnemonic.append(this.formatRegisterValue(4, false)).append("--").append(this.formatIndirectMemory(19)).toString(), new StringBuffer().append(this.formatRegisterLoad(17)).append(" ").append(this.formatRegisterLoad(19)).toString());
                                break decode;
                            }
                            case 178: case 186:
                                // INIR and INDR record the next address like CPIR, then share the
                                // INI/IND text.
                                this.recordPosition(1, this.registers[0] + 2);
                            case 162: case 170:
                                formatPrefixedBytes1("ED", sub);
                                // Shows the byte read through (C) going to HL's address from the
                                // registers array. The comment shows B and HL as the CPU now
                                // reports them.
                                text = formatComment(new StringBuffer().append(formatMnemonic(blockMnemonics[sub >>> 3 & 3][sub & 3], false, null, null)).append("; ").append(this.formatIndirectRegister(19)).append("<-").append(formatRegisterIndirect(this.ports)).toString(), new StringBuffer().append(this.formatRegisterLoad(6)).append(" ").append(this.formatRegisterLoad(19)).toString());
                                break decode;
                            case 179: case 187:
                                // OTIR and OTDR record the next address, then share the OUTI/OUTD
                                // text.
                                this.recordPosition(1, this.registers[0] + 2);
                            case 163: case 171:
                                formatPrefixedBytes1("ED", sub);
                                text = formatComment(new StringBuffer().append(formatMnemonic(blockMnemonics[sub >>> 3 & 3][sub & 3], false, null, null)).append("; ").append(formatPortIndirect(this.ports)).append("<-").append(this.formatIndirectMemory(19)).toString(), new StringBuffer().append(this.formatRegisterLoad(6)).append(" ").append(this.formatRegisterLoad(19)).toString());
                                break decode;
                            case 176: case 184:
                                // LDIR and LDDR record the next address, then use the shared line
                                // after the switch.
                                this.recordPosition(1, this.registers[0] + 2);
                                break;
                            default:
                                // An undecoded ED second byte is given in the comment as the value
                                // at PC+1.
                                formatUnknownBytes("ED");
                                text = formatComment(formatMnemonic("?___  **** prefix:$ED ****", false, null, null), new StringBuffer("(PC+1):$").append(Format.toHex(sub, 1)).toString());
                                break decode;
                        }

                        // LDI, LDD, LDIR and LDDR
                        formatPrefixedBytes1("ED", sub);
                        // Shared by LDI, LDD, LDIR and LDDR. The destination uses DE from the
                        // registers array, and the source uses the next recorded address and byte.
                        // The comment shows BC, DE and HL as the CPU now reports them.
                        text = formatComment(new StringBuffer().append(formatMnemonic(blockMnemonics[sub >>> 3 & 3][sub & 3], false, null, null)).append(";").append(this.formatIndirectRegister(18)).append("<-").append(this.formatIndirectMemory(19)).toString(), new StringBuffer("BCDEHL<-").append(Format.toHex(this.cpu.getRegister(17), 2)).append("_").append(Format.toHex(this.cpu.getRegister(18), 2)).append("_").append(Format.toHex(this.cpu.getRegister(19), 2)).toString());
                        break;
                    }
                    case 243:
                        formatOpcodeBytes1(opcode);
                        text = formatComment(formatMnemonic(" DI   ", false, null, null), "");
                        break;
                    case 249: {
                        formatOpcodeBytes1(opcode);
                        String first = this.formatRegisterValue(1, false);
                        String second = this.formatRegisterValue(19, false);
                        text = formatComment(formatMnemonic(ldMnemonic, false, first, second), "");
                        break;
                    }
                    case 251:
                        formatOpcodeBytes1(opcode);
                        text = formatComment(formatMnemonic(" EI   ", false, null, null), "");
                        break;
                    case 253:
                        text = this.formatIndexPrefixed(1);
                        break;
                    default:
                        formatOpcodeBytes1(opcode);
                        text = formatComment(formatMnemonic("?___  ******* ERROR *******", false, null, null), "");
                        break;
                }
                break;
            }
        }

        // The address column comes from registers[0], not this.pc. The left part is padded to 66
        // characters so the flag field starts in one column.
        Format.log(label, line.append(Format.padRight(address.append(text).toString(), ' ', 66)).append(formatBitMnemonic(this.flags, flagNames, "[", "]")).append(this.traceSuffix).toString());
        // A printed step ends any gap, and positionMark takes the current PC for getPosition.
        this.state = 0;
        this.positionMark = this.pc;
        return true;
    }

    /**
     * Nonzero when any of the interrupt data, memory hits or port hits is nonzero, since the three
     * are ORed.
     */
    final int getCommand() {
        return this.commandValue | this.memory.hits | this.ports.hits;
    }

    final int getPosition() {
        return this.positionMark;
    }

    /**
     * Unlike the register line in disassembleStep, this reads every value, pairs included, live
     * from the CPU, and derives <E>/<D> from cpu.isHaltState().
     */
    final String describeRegisters() {
        this.lineBuffer.delete(0, this.lineBuffer.length());
        return this.lineBuffer.append(Format.toHex(this.cpu.getRegister(0), 2)).append(" SP:").append(Format.toHex(this.cpu.getRegister(1), 2)).append(" I:").append(Format.toHex(this.cpu.getRegister(2), 1)).append(" R:").append(Format.toHex(this.cpu.getRegister(3), 1)).append(" AF:").append(Format.toHex(this.cpu.getRegister(16), 2)).append(" BC:").append(Format.toHex(this.cpu.getRegister(17), 2)).append(" DE:").append(Format.toHex(this.cpu.getRegister(18), 2)).append(" HL:").append(Format.toHex(this.cpu.getRegister(19), 2)).append(" IX:").append(Format.toHex(this.cpu.getRegister(20), 2)).append(" IY:").append(Format.toHex(this.cpu.getRegister(21), 2)).append(this.cpu.isHaltState() ? " <E>" : " <D>").toString();
    }

    /**
     * Masks the address to 16 bits, so $FFFE + 3 wraps to $0001. It writes the result into
     * fetchPositions[from] through [3] and returns it.
     */
    private int recordPosition(int from, int address) {
        int position = address & 0xffff;

        for (int index = from; index < this.fetchPositions.length; ++index) {
            this.fetchPositions[index] = position;
        }

        return position;
    }

    /**
     * Name text for destinations. For reg 6, table 0 gives "(HL:" plus the next recorded address,
     * and tables 1–2 give "(IX+" plus the displacement, ":" and the address. No recorded byte is
     * consumed.
     */
    private String formatRegisterName(int table, int reg) {
        int index = regIndexTable[table][reg];
        if (reg == 6) {
            if (table == 0) {
                return new StringBuffer().append(registerNames[index]).append(formatMemoryOffset(this.memory)).append(")").toString();
            }
            return new StringBuffer().append(registerNames[index]).append(formatByteOperand(this.displacement)).append(":").append(formatMemoryOffset(this.memory)).append(")").toString();
        }
        return registerNames[index];
    }

    /**
     * Like formatRegisterName, but for sources: for reg 6 it also consumes the byte at that
     * address and appends it, in binary when asked.
     */
    private String formatOperandValue(int table, int reg, boolean binary) {
        int index = regIndexTable[table][reg];
        if (reg == 6) {
            if (table == 0) {
                return new StringBuffer().append(registerNames[index]).append(formatMemoryOffset(this.memory)).append("):").append(formatMemoryByte(this.memory, binary)).toString();
            }
            return new StringBuffer().append(registerNames[index]).append(formatByteOperand(this.displacement)).append(":").append(formatMemoryOffset(this.memory)).append("):").append(formatMemoryByte(this.memory, binary)).toString();
        }
        return this.formatRegisterValue(index, binary);
    }

    /**
     * Returns a word for PC and SP and a byte for slots 2–15. Pairs 16–21 are read from two slots
     * starting at 4 + 2·(reg − 16), so HL (19) uses slots 10 and 11.
     */
    private String formatRegisterValue(int reg, boolean binary) {
        if (reg <= 1) {
            return new StringBuffer().append(registerNames[reg]).append(":").append(formatWord(this.registers[reg], binary)).toString();
        }
        if (reg < 16) {
            return new StringBuffer().append(registerNames[reg]).append(":").append(formatByte(this.registers[reg], binary)).toString();
        }
        int pair = 4 + (reg - 16 << 1);
        return new StringBuffer().append(registerNames[reg]).append(":").append(formatWordPair(this.registers[pair], this.registers[pair + 1], binary)).toString();
    }

    /**
     * Wraps the pair name and value from the registers array in brackets.
     */
    private String formatIndirectRegister(int reg) {
        return new StringBuffer("(").append(this.formatRegisterValue(reg, false)).append(")").toString();
    }

    /**
     * Shows the address of the next recorded slot and consumes its byte; reg only supplies the
     * name.
     */
    private String formatIndirectMemory(int reg) {
        return new StringBuffer("(").append(registerNames[reg]).append(":").append(formatMemoryOffset(this.memory)).append("):").append(formatMemoryByteValue(this.memory)).toString();
    }

    /**
     * Consumes one recorded byte.
     */
    private static String formatMemoryByte(MemoryWindow window, boolean binary) {
        return formatByte(window.nextByte(), binary);
    }

    private static String formatMemoryByteValue(MemoryWindow window) {
        return formatByte(window.nextByte(), false);
    }

    /**
     * Consumes two recorded bytes, the first as the low half, so $34 then $12 give $1234.
     */
    private static String formatMemoryWord(MemoryWindow window) {
        return formatWord(window.accessData[window.pos++] | window.accessData[window.pos++] << 8, false);
    }

    /**
     * Peeks at the address of the slot pos points to without moving pos. It must therefore run
     * before the read that consumes that slot.
     */
    private static String formatMemoryOffset(MemoryWindow window) {
        return formatWord(window.accessAddresses[window.pos], false);
    }

    /**
     * Prints the address of the next slot, then the word from that slot and the one after it.
     */
    private static String formatMemoryAddress(MemoryWindow window) {
        return new StringBuffer("(").append(formatMemoryOffset(window)).append("):").append(formatMemoryWord(window)).toString();
    }

    private static String formatMemoryIndirect(MemoryWindow window) {
        return new StringBuffer("(").append(formatMemoryOffset(window)).append(")").toString();
    }

    /**
     * Formats ports.value as a byte; formatPortValue does the same for ports.address.
     */
    private static String formatPortIn(PortTable table) {
        return formatByte(table.value, false);
    }

    private static String formatPortValue(PortTable table) {
        return formatByte(table.address, false);
    }

    private static String formatPortIndirect(PortTable table) {
        return new StringBuffer("(C:").append(formatPortValue(table)).append(")").toString();
    }

    private static String formatRegisterIndirect(PortTable table) {
        return new StringBuffer("(C:").append(formatPortValue(table)).append("):").append(formatPortIn(table)).toString();
    }

    /**
     * The binary form starts with "%", so $A5 gives "%1010_0101"; otherwise the value is "$" and
     * hex.
     */
    private static String formatByte(int value, boolean binary) {
        if (binary) {
            return formatBitMnemonic(value, bitLabelsHex, "%", null);
        }
        return new StringBuffer("$").append(Format.toHex(value, 1)).toString();
    }

    private static String formatByteOperand(int value) {
        return formatByte(value, false);
    }

    /**
     * A binary word joins its two bytes with "_", so $1234 gives "%0001_0010_0011_0100".
     */
    private static String formatWord(int value, boolean binary) {
        if (binary) {
            return new StringBuffer().append(formatBitMnemonic(value >>> 8, bitLabelsHex, "%", null)).append(formatBitMnemonic(value & 0xff, bitLabelsHex, "_", null)).toString();
        }
        return new StringBuffer("$").append(Format.toHex(value, 2)).toString();
    }

    private static String formatWordPair(int high, int low, boolean binary) {
        return formatWord(high << 8 | low, binary);
    }

    private static String formatPortNumber(int port) {
        return new StringBuffer("(").append(formatByte(port, false)).append(")").toString();
    }

    private static String formatWordAddress(int high, int low) {
        return new StringBuffer("(").append(formatWordPair(high, low, false)).append(")").toString();
    }

    /**
     * Appends ":True" or ":False" by testing F as the CPU now reports it, for example "Z:True".
     */
    private String formatCondition(int condition) {
        if (this.isConditionTrue(condition)) {
            return new StringBuffer().append(conditionNames[condition]).append(":True").toString();
        }
        return new StringBuffer().append(conditionNames[condition]).append(":False").toString();
    }

    /**
     * Sign-extends the offset by adding its low seven bits and subtracting bit 7, then wraps to 16
     * bits. Base $1002 with $FE gives $1000; with $7F it gives $1081.
     */
    private static String formatRelativeAddress(int base, int offset) {
        return Format.toHex(base + (offset & 0x7f) - (offset & 0x80) & 0xffff, 2);
    }

    private static String formatRelativeOperand(int base, int offset) {
        return new StringBuffer("$").append(formatRelativeAddress(base, offset)).toString();
    }

    /**
     * Effect text for INC, DEC and CB results. For reg 6 it gives the address and the next
     * recorded byte; otherwise the register as the CPU now reports it.
     */
    private String formatStoreOperand(int table, int reg) {
        int index = regIndexTable[table][reg];
        if (reg == 6) {
            if (table == 0) {
                return new StringBuffer().append(registerNames[index]).append(formatMemoryOffset(this.memory)).append(")<-").append(formatMemoryByteValue(this.memory)).toString();
            }
            return new StringBuffer().append(registerNames[index]).append(formatByteOperand(this.displacement)).append(":").append(formatMemoryOffset(this.memory)).append(")<-").append(formatMemoryByteValue(this.memory)).toString();
        }
        return this.formatRegisterLoad(index);
    }

    /**
     * Register name and the value the CPU now reports. PC, SP and pairs (16–21) print as words,
     * everything else as a byte. Pairs come straight from the CPU rather than being rebuilt from
     * halves.
     */
    private String formatRegisterLoad(int reg) {
        if (reg <= 1) {
            return new StringBuffer().append(registerNames[reg]).append("<-").append(formatWord(this.cpu.getRegister(reg), false)).toString();
        }
        if (reg < 16) {
            return new StringBuffer().append(registerNames[reg]).append("<-").append(formatByteOperand(this.cpu.getRegister(reg))).toString();
        }
        return new StringBuffer().append(registerNames[reg]).append("<-").append(formatWord(this.cpu.getRegister(reg), false)).toString();
    }

    /**
     * Value from the registers array, in binary when asked, followed by the value the CPU now
     * reports, always in hex.
     */
    private String formatRegisterStore(int reg, boolean binary) {
        if (reg <= 1) {
            return new StringBuffer().append(registerNames[reg]).append(":").append(formatWord(this.registers[reg], binary)).append("<-").append(formatWord(this.cpu.getRegister(reg), false)).toString();
        }
        if (reg < 16) {
            return new StringBuffer().append(registerNames[reg]).append(":").append(formatByte(this.registers[reg], binary)).append("<-").append(formatByteOperand(this.cpu.getRegister(reg))).toString();
        }
        int pair = 4 + (reg - 16 << 1);
        return new StringBuffer().append(registerNames[reg]).append(":").append(formatWordPair(this.registers[pair], this.registers[pair + 1], binary)).append("<-").append(formatWord(this.cpu.getRegister(reg), false)).toString();
    }

    /**
     * Labels the bits of ports.value with the names registered for ports.address in the given
     * direction (8 input, 9 output), falling back to plain binary digits.
     */
    private String formatPortStatus(int direction) {
        PortTable table = this.ports;
        String[] labels;
        switch (direction) {
            case 8:
                labels = table.inNames[table.address];
                break;
            case 9:
                labels = table.outNames[table.address];
                break;
            default:
                labels = null;
                break;
        }

        if (labels == null) {
            labels = bitLabels;
        }

        return formatBitMnemonic(this.ports.value, labels, "[", "]");
    }

    /**
     * Shifts the tested bit to bit 0 and XORs it with the condition's low bit, so the result is 0
     * when the bit matches. With F $40, condition 1 (Z) gives (1 ^ 1) & 1 = 0, true, and condition
     * 0 (NZ) gives 1, false.
     */
    private boolean isConditionTrue(int condition) {
        return ((this.flags >>> flagBitIndex[condition] ^ condition) & 1) == 0;
    }

    // Disassembles the instruction after a DD (index 0) or FD (index 1) prefix.
    private String formatIndexPrefixed(int index) {
        int sub = this.memory.nextByte();
        switch (sub) {
            case 9: case 25: case 41: case 57: {
                // index 0 or 1 selects IX (20) or IY (21) in registerNames.
                int reg = index + 20;
                formatPrefixedBytes1(indexPrefixNames[index], sub);
                String mnemonic = alu16Mnemonics[sub >>> 1 & 7];
                String first = this.formatRegisterValue(reg, false);
                // Tables 6 and 7 put IX or IY in place of HL, so $29 shows ADD IX,IX.
                String second = this.formatOperandValue(index + 6, sub >>> 4, false);
                return formatComment(formatMnemonic(mnemonic, false, first, second), this.formatRegisterLoad(reg));
            }
            case 33: {
                int low = this.memory.nextByte();
                int high = this.memory.nextByte();
                formatPrefixedBytes3(indexPrefixNames[index], sub, low, high);
                String target = registerNames[index + 20];
                String value = formatWordPair(high, low, false);
                return formatComment(formatMnemonic(ldMnemonic, false, target, value), "");
            }
            case 34: {
                int low = this.memory.nextByte();
                int high = this.memory.nextByte();
                formatPrefixedBytes3(indexPrefixNames[index], sub, low, high);
                String target = formatWordAddress(high, low);
                String value = this.formatRegisterValue(index + 20, false);
                return formatComment(formatMnemonic(ldMnemonic, false, target, value), "");
            }
            // For $23 and $2B, sub>>>4 is 2, which is IX or IY in tables 6 and 7.
            case 35: case 43: {
                formatPrefixedBytes1(indexPrefixNames[index], sub);
                String mnemonic = incDecMnemonics[sub >>> 3 & 1];
                int reg = sub >>> 4;
                String operand = this.formatOperandValue(index + 6, reg, false);
                return formatComment(formatMnemonic(mnemonic, false, null, operand), this.formatStoreOperand(index + 6, reg));
            }
            case 36: case 37: case 44: case 45: case 52: case 53: {
                int reg = sub >>> 3 & 7;
                // Only the (IX+d) form has a displacement byte. It must be in the field before
                // formatOperandValue and formatStoreOperand print it, and the IXh and IXl forms
                // are flagged.
                if (reg != 6) {
                    formatPrefixedBytes1(indexPrefixNames[index], sub);
                } else {
                    formatPrefixedBytes2(indexPrefixNames[index], sub, this.displacement = this.memory.nextByte());
                }
                String mnemonic = incDecMnemonics[sub & 1];
                String operand = this.formatOperandValue(index + 1, reg, false);
                return formatComment(formatMnemonic(mnemonic, reg != 6, null, operand), this.formatStoreOperand(index + 1, reg));
            }
            case 38: case 46: {
                int value = this.memory.nextByte();
                formatPrefixedBytes2(indexPrefixNames[index], sub, value);
                // LD IXh,n and LD IXl,n are always flagged forms.
                return formatComment(formatMnemonic(ldMnemonic, true, this.formatRegisterName(index + 1, sub >>> 3 & 7), formatByteOperand(value)), "");
            }
            // LD IX,(nn) prints the word from the next two recorded bytes, low byte first.
            case 42: {
                int low = this.memory.nextByte();
                int high = this.memory.nextByte();
                formatPrefixedBytes3(indexPrefixNames[index], sub, low, high);
                String target = registerNames[index + 20];
                String value = new StringBuffer().append(formatWordAddress(high, low)).append(":").append(formatMemoryWord(this.memory)).toString();
                return formatComment(formatMnemonic(ldMnemonic, false, target, value), "");
            }
            case 54: {
                // In DD $36, the displacement comes before the immediate byte.
                this.displacement = this.memory.nextByte();
                int value = this.memory.nextByte();
                formatPrefixedBytes3(indexPrefixNames[index], sub, this.displacement, value);
                String target = this.formatRegisterName(index + 1, sub >>> 3 & 7);
                String operand = formatByteOperand(value);
                return formatComment(formatMnemonic(ldMnemonic, false, target, operand), "");
            }
            // LD forms with IXh, IXl or (IX+d) as the source, plus LD IXh/IXl,r. $66 and $6E are
            // handled separately because their target is the plain H or L.
            case 68: case 69: case 70: case 76: case 77: case 78: case 84: case 85: case 86:
            case 92: case 93: case 94: case 96: case 97: case 98: case 99: case 100: case 101:
            case 103: case 104: case 105: case 106: case 107: case 108: case 109: case 111:
            case 124: case 125: case 126: {
                int target = sub >>> 3 & 7;
                int source = sub & 7;
                if (source != 6) {
                    formatPrefixedBytes1(indexPrefixNames[index], sub);
                } else {
                    formatPrefixedBytes2(indexPrefixNames[index], sub, this.displacement = this.memory.nextByte());
                }
                String targetName = this.formatRegisterName(index + 1, target);
                // Flagged when either side is IXh or IXl. So $46 (LD B,(IX+d)) is plain, while $44
                // (LD B,IXh) and $65 (LD IXh,IXl) are flagged.
                String mnemonic = formatMnemonic(ldMnemonic, target == 4 || target == 5 || source != 6, targetName, this.formatOperandValue(index + 1, source, false));
                return formatComment(mnemonic, "");
            }
            // The register beside (IX+d) keeps its plain name, so table 0 supplies the target H or
            // L.
            case 102: case 110: {
                formatPrefixedBytes2(indexPrefixNames[index], sub, this.displacement = this.memory.nextByte());
                String target = this.formatRegisterName(0, sub >>> 3 & 7);
                String value = this.formatOperandValue(index + 1, sub & 7, false);
                return formatComment(formatMnemonic(ldMnemonic, false, target, value), "");
            }
            // LD (IX+d),r: the source uses table 0, so $74 and $75 print H and L.
            case 112: case 113: case 114: case 115: case 116: case 117: case 119: {
                formatPrefixedBytes2(indexPrefixNames[index], sub, this.displacement = this.memory.nextByte());
                String target = this.formatRegisterName(index + 1, sub >>> 3 & 7);
                String value = this.formatOperandValue(0, sub & 7, false);
                return formatComment(formatMnemonic(ldMnemonic, false, target, value), "");
            }
            case 132: case 133: case 134: case 140: case 141: case 142: case 148: case 149:
            case 150: case 156: case 157: case 158: case 164: case 165: case 166: case 172:
            case 173: case 174: case 180: case 181: case 182: case 188: case 189: case 190: {
                // AND, XOR and OR ($A4–$B6) print their operand in binary, as in the unprefixed
                // group.
                boolean logical = sub >= 160 && sub < 184;
                int reg = sub & 7;
                if (reg != 6) {
                    formatPrefixedBytes1(indexPrefixNames[index], sub);
                } else {
                    formatPrefixedBytes2(indexPrefixNames[index], sub, this.displacement = this.memory.nextByte());
                }
                // Only the IXh and IXl forms are flagged; the (IX+d) forms are plain.
                String mnemonic = formatFlaggedMnemonic(aluMnemonics[sub >>> 3 & 7], reg != 6, this.formatOperandValue(index + 1, reg, logical));
                String comment;
                if ((sub & 0x38) == 56) {
                    comment = this.formatRegisterValue(4, false);
                } else {
                    comment = this.formatRegisterStore(4, logical);
                }
                return formatComment(mnemonic, comment);
            }
            case 203: {
                // In DD CB d op, the displacement precedes the operation byte.
                this.displacement = this.memory.nextByte();
                int operation = this.memory.nextByte();
                int reg = operation & 7;
                // BIT when bits 6–7 of the operation byte are 01.
                boolean bitTest = (operation & 0xc0) == 64;
                // A field other than 6 means the result is also copied to that register. These
                // forms are flagged, and the comment shows that register's store too. BIT has no
                // result, so its forms are flagged but name no register.
                boolean undocumented = reg != 6;
                if (bitTest || !undocumented) {
                    formatPrefixedBytes3(indexPrefixNames[index], 203, this.displacement, operation);
                    return formatComment(formatFlaggedMnemonic(cbMnemonics[operation >>> 3], undocumented, this.formatRegisterName(index + 1, 6)), bitTest ? "" : this.formatStoreOperand(index + 1, 6));
                }
                formatPrefixedBytes3(indexPrefixNames[index], 203, this.displacement, operation);
                return formatComment(formatFlaggedMnemonic(cbMnemonics[operation >>> 3], undocumented, new StringBuffer().append(this.formatRegisterName(index + 1, 6)).append(",").append(this.formatRegisterName(0, reg)).toString()), bitTest ? "" : new StringBuffer().append(this.formatRegisterName(0, reg)).append("<-").append(this.formatStoreOperand(index + 1, 6)).toString());
            }
            case 225: {
                // POP IX/IY: the comment reads the stack address and word from the next recorded
                // slots.
                String name = registerNames[index + 20];
                formatPrefixedBytes1(indexPrefixNames[index], sub);
                return formatComment(formatMnemonic(" POP  ", false, null, name), new StringBuffer().append(name).append("<-").append(formatMemoryAddress(this.memory)).toString());
            }
            case 227: {
                // Same byte order as the unprefixed EX (SP),HL: the first and third recorded bytes
                // are the low and high halves.
                int low = this.memory.nextByte();
                this.memory.nextByte();
                int high = this.memory.nextByte();
                formatPrefixedBytes1(indexPrefixNames[index], sub);
                String first = new StringBuffer().append(this.formatIndirectRegister(1)).append(":").append(formatWordPair(high, low, false)).toString();
                String second = this.formatRegisterValue(index + 20, false);
                return formatComment(formatMnemonic(" EX   ", false, first, second), "");
            }
            case 229: {
                // Same as the unprefixed PUSH: high byte first, with the address peeked between
                // the two reads.
                int first = this.memory.nextByte();
                String stackAddress = formatMemoryIndirect(this.memory);
                int second = this.memory.nextByte();
                formatPrefixedBytes1(indexPrefixNames[index], sub);
                String operand = this.formatRegisterValue(index + 20, false);
                return formatComment(formatMnemonic(" PUSH ", false, null, operand), new StringBuffer().append(stackAddress).append("<-").append(formatWordPair(first, second, false)).toString());
            }
            case 233: {
                formatPrefixedBytes1(indexPrefixNames[index], sub);
                String target = this.formatIndirectRegister(index + 20);
                return formatComment(formatMnemonic(jpMnemonic, false, null, target), "");
            }
            case 249: {
                formatPrefixedBytes1(indexPrefixNames[index], sub);
                String first = this.formatRegisterValue(1, false);
                String second = this.formatRegisterValue(index + 20, false);
                return formatComment(formatMnemonic(ldMnemonic, false, first, second), "");
            }
            default:
                // An undecoded byte after DD or FD is given in the comment as the value at PC+1.
                formatUnknownBytes(indexPrefixNames[index]);
                return formatComment(formatMnemonic(unknownPrefixNames[index], false, null, null), new StringBuffer("(PC+1):$").append(Format.toHex(sub, 1)).toString());
        }
    }

    /**
     * Stores and returns the flag. While it is true, disassembleStep prints the register line
     * before every instruction.
     */
    final boolean setTraceFlag(boolean trace) {
        this.trace = trace;
        return trace;
    }

    /**
     * Static register text. A memory operand under DD/FD prints "0**H)" where an offset would go,
     * since no offset is passed in.
     */
    private static String formatRegisterTableName(int table, int reg) {
        int index = regIndexTable[table][reg];
        if (reg == 6 && table != 0) {
            return new StringBuffer().append(registerLabels[index]).append("0**H)").toString();
        }
        return registerLabels[index];
    }

    /**
     * Like formatRegisterTableName, but fills in the offset as an unsigned byte between "(IX+0"
     * and "H)". For other registers the offset is not printed, so callers pass -1 there.
     */
    private static String formatIndexedRegister(int table, int reg, int offset) {
        int index = regIndexTable[table][reg];
        if (reg == 6 && table != 0) {
            return new StringBuffer().append(registerLabels[index]).append("0").append(Format.toHex(offset, 1)).append("H)").toString();
        }
        return registerLabels[index];
    }

    /**
     * Resolves reg through table 4, so reg 0 and 1 give "(BC)" and "(DE)".
     */
    private static String formatIndirectRegisterName(int table, int reg) {
        return formatIndirectRegisterLabel(regIndexTable[4][reg]);
    }

    private static String formatIndirectRegisterLabel(int reg) {
        return new StringBuffer("(").append(registerLabels[reg]).append(")").toString();
    }

    /**
     * Assembler style: "0" before the hex digits and "H" after, or binary digits with a trailing
     * "B", so $A5 gives "1010_0101B".
     */
    private static String formatImmediateByte(int[] code, int index, boolean binary) {
        if (binary) {
            return formatBitMnemonic(code[index], bitLabelsHex, null, "B");
        }
        return new StringBuffer("0").append(Format.toHex(code[index], 1)).append("H").toString();
    }

    private static String formatImmediateByteAt(int[] code, int index) {
        return formatImmediateByte(code, index, false);
    }

    /**
     * Little-endian: code[index] is the low byte.
     */
    private static String formatImmediateWord(int[] code, int index) {
        return new StringBuffer("0").append(Format.toHex(code[index] | code[index + 1] << 8, 2)).append("H").toString();
    }

    private static String formatIndirectByteAddress(int[] code, int index) {
        return new StringBuffer("(").append(formatImmediateByteAt(code, index)).append(")").toString();
    }

    private static String formatIndirectWordAddress(int[] code, int index) {
        return new StringBuffer("(").append(formatImmediateWord(code, index)).append(")").toString();
    }

    /**
     * base is the address after the offset byte. Code at origin $8000 holding $18 $FE gives base
     * $8002 and target $8000.
     */
    private static String formatRelativeTarget(int[] code, int index, int base) {
        return new StringBuffer("0").append(formatRelativeAddress(base, code[index])).append("H").toString();
    }

    /**
     * The append helpers below all end in the five-argument appendInstructionFlagged. Each adds
     * one instruction field padded to 20 characters and a closing ";".
     */
    private static void appendInstruction(StringBuffer buffer, String mnemonic) {
        appendInstructionFlagged(buffer, mnemonic, false, null, null);
    }

    private static void appendInstructionOperand(StringBuffer buffer, String mnemonic, String operand) {
        appendInstructionFlagged(buffer, mnemonic, false, null, operand);
    }

    private static void appendInstructionOperands(StringBuffer buffer, String mnemonic, String first, String second) {
        appendInstructionFlagged(buffer, mnemonic, false, first, second);
    }

    private static void appendInstructionFlagged(StringBuffer buffer, String mnemonic, boolean undocumented) {
        appendInstructionFlagged(buffer, mnemonic, undocumented, null, null);
    }

    private static void appendInstructionFlagged(StringBuffer buffer, String mnemonic, boolean undocumented, String operand) {
        appendInstructionFlagged(buffer, mnemonic, undocumented, null, operand);
    }

    private static void appendInstructionOperandTable(StringBuffer buffer, String[] mnemonic, String operand) {
        appendInstructionFlagged(buffer, mnemonic[0], false, mnemonic[1], operand);
    }

    private static void appendInstructionOperandTable(StringBuffer buffer, String[] mnemonic, boolean undocumented, String operand) {
        appendInstructionFlagged(buffer, mnemonic[0], undocumented, mnemonic[1], operand);
    }

    /**
     * start is the buffer length before the mnemonic, so the "*" replacement and the 20-character
     * padding apply to this field only. A field already 20 or more characters long gets no
     * padding.
     */
    private static void appendInstructionFlagged(StringBuffer buffer, String mnemonic, boolean undocumented, String first, String second) {
        int start = buffer.length();
        buffer.append(mnemonic);
        if (undocumented) {
            buffer.replace(start, start + 1, "*");
        }

        if (first != null) {
            buffer.append(first);
            if (second != null) {
                buffer.append(",").append(second);
            }
        } else if (second != null) {
            buffer.append(second);
        }

        int end = start + 20;

        for (int length = buffer.length(); length < end; ++length) {
            buffer.append(" ");
        }

        buffer.append(";");
    }

    /**
     * index is the last array slot the instruction needs. When it lies past the end, a placeholder
     * field is appended and the caller returns 0 to mark the truncation.
     */
    private static boolean checkTruncated(StringBuffer buffer, int[] code, int index) {
        if (index >= code.length) {
            appendInstruction(buffer, "?___  ___________");
            return true;
        }
        return false;
    }

    // Appends one disassembled line and returns the index of the next instruction.
    static int disassemble(StringBuffer buffer, int[] code, int start, int origin, boolean toEnd) {
        // Remembers where the line starts, so the byte column can be filled once the instruction
        // length is known.
        int lineStart = buffer.length();
        // origin is the address of code[0]. The address printed is that of this instruction,
        // followed by an empty byte column between two colons.
        buffer.append(Format.toHex(origin + start, 2)).append(" :             :");
        int pos = start;
        int opcode;
        int next;
        // pos moves past the opcode first, so every complete instruction ends at an index of 1 or
        // more, and 0 is free to mark truncation.
        switch (opcode = code[pos++]) {
            case 0:
                appendInstruction(buffer, " NOP  ");
                next = pos;
                break;
            case 1: case 17: case 33: case 49:
                // Two-byte operands need slots pos and pos+1, so the last of them is checked.
                if (checkTruncated(buffer, code, pos + 1)) {
                    next = 0;
                    break;
                }
                appendInstructionOperands(buffer, ldMnemonic, formatRegisterTableName(4, opcode >>> 4), formatImmediateWord(code, pos));
                next = pos + 2;
                break;
            case 2: case 18:
                appendInstructionOperands(buffer, ldMnemonic, formatIndirectRegisterName(4, opcode >>> 4), registerLabels[4]);
                next = pos;
                break;
            case 3: case 11: case 19: case 27: case 35: case 43: case 51: case 59:
                appendInstructionOperand(buffer, incDecMnemonics[opcode >>> 3 & 1], formatRegisterTableName(4, opcode >>> 4));
                next = pos;
                break;
            case 4: case 5: case 12: case 13: case 20: case 21: case 28: case 29:
            case 36: case 37: case 44: case 45: case 52: case 53: case 60: case 61:
                appendInstructionOperand(buffer, incDecMnemonics[opcode & 1], formatRegisterTableName(0, opcode >>> 3 & 7));
                next = pos;
                break;
            case 6: case 14: case 22: case 30: case 38: case 46: case 54: case 62:
                if (checkTruncated(buffer, code, pos)) {
                    next = 0;
                    break;
                }
                appendInstructionOperands(buffer, ldMnemonic, formatRegisterTableName(0, opcode >>> 3 & 7), formatImmediateByteAt(code, pos));
                next = pos + 1;
                break;
            case 7: case 15: case 23: case 31:
                appendInstruction(buffer, rotateMnemonics[opcode >>> 3 & 3]);
                next = pos;
                break;
            case 8:
                appendInstructionOperands(buffer, exMnemonic, registerLabels[16], "AF'");
                next = pos;
                break;
            case 9: case 25: case 41: case 57:
                appendInstructionOperands(buffer, alu16Mnemonics[opcode >>> 1 & 7], registerLabels[19], formatRegisterTableName(4, opcode >>> 4));
                next = pos;
                break;
            case 10: case 26:
                appendInstructionOperands(buffer, ldMnemonic, registerLabels[4], formatIndirectRegisterName(4, opcode >>> 4));
                next = pos;
                break;
            case 16:
                if (checkTruncated(buffer, code, pos)) {
                    next = 0;
                    break;
                }
                // DJNZ and JR take their base from the array position, origin + pos + 1.
                appendInstructionOperand(buffer, " DJNZ ", formatRelativeTarget(code, pos, origin + pos + 1));
                next = pos + 1;
                break;
            case 24:
                if (checkTruncated(buffer, code, pos)) {
                    next = 0;
                    break;
                }
                appendInstructionOperand(buffer, jrMnemonic, formatRelativeTarget(code, pos, origin + pos + 1));
                next = pos + 1;
                break;
            case 32: case 40: case 48: case 56:
                if (checkTruncated(buffer, code, pos)) {
                    next = 0;
                    break;
                }
                appendInstructionOperands(buffer, jrMnemonic, conditionNames[opcode >>> 3 & 3], formatRelativeTarget(code, pos, origin + pos + 1));
                next = pos + 1;
                break;
            case 34:
                if (checkTruncated(buffer, code, pos + 1)) {
                    next = 0;
                    break;
                }
                appendInstructionOperands(buffer, ldMnemonic, formatIndirectWordAddress(code, pos), registerLabels[19]);
                next = pos + 2;
                break;
            case 39:
                appendInstruction(buffer, " DAA  ");
                next = pos;
                break;
            case 42:
                if (checkTruncated(buffer, code, pos + 1)) {
                    next = 0;
                    break;
                }
                appendInstructionOperands(buffer, ldMnemonic, registerLabels[19], formatIndirectWordAddress(code, pos));
                next = pos + 2;
                break;
            case 47:
                appendInstruction(buffer, " CPL  ");
                next = pos;
                break;
            case 50:
                if (checkTruncated(buffer, code, pos + 1)) {
                    next = 0;
                    break;
                }
                appendInstructionOperands(buffer, ldMnemonic, formatIndirectWordAddress(code, pos), registerLabels[4]);
                next = pos + 2;
                break;
            case 55:
                appendInstruction(buffer, " SCF  ");
                next = pos;
                break;
            case 58:
                if (checkTruncated(buffer, code, pos + 1)) {
                    next = 0;
                    break;
                }
                appendInstructionOperands(buffer, ldMnemonic, registerLabels[4], formatIndirectWordAddress(code, pos));
                next = pos + 2;
                break;
            case 63:
                appendInstruction(buffer, " CCF  ");
                next = pos;
                break;
            case 64: case 65: case 66: case 67: case 68: case 69: case 70: case 71:
            case 72: case 73: case 74: case 75: case 76: case 77: case 78: case 79:
            case 80: case 81: case 82: case 83: case 84: case 85: case 86: case 87:
            case 88: case 89: case 90: case 91: case 92: case 93: case 94: case 95:
            case 96: case 97: case 98: case 99: case 100: case 101: case 102: case 103:
            case 104: case 105: case 106: case 107: case 108: case 109: case 110: case 111:
            case 112: case 113: case 114: case 115: case 116: case 117: case 119: case 120:
            case 121: case 122: case 123: case 124: case 125: case 126: case 127:
                appendInstructionOperands(buffer, ldMnemonic, formatRegisterTableName(0, opcode >>> 3 & 7), formatRegisterTableName(0, opcode & 7));
                next = pos;
                break;
            case 118:
                appendInstruction(buffer, " HALT ");
                next = pos;
                break;
            case 128: case 129: case 130: case 131: case 132: case 133: case 134: case 135:
            case 136: case 137: case 138: case 139: case 140: case 141: case 142: case 143:
            case 144: case 145: case 146: case 147: case 148: case 149: case 150: case 151:
            case 152: case 153: case 154: case 155: case 156: case 157: case 158: case 159:
            case 160: case 161: case 162: case 163: case 164: case 165: case 166: case 167:
            case 168: case 169: case 170: case 171: case 172: case 173: case 174: case 175:
            case 176: case 177: case 178: case 179: case 180: case 181: case 182: case 183:
            case 184: case 185: case 186: case 187: case 188: case 189: case 190: case 191:
                // Operands come from table 0, so column 6 prints "(HL)" with no address.
                appendInstructionOperandTable(buffer, aluMnemonics[opcode >>> 3 & 7], formatRegisterTableName(0, opcode & 7));
                next = pos;
                break;
            case 192: case 200: case 208: case 216: case 224: case 232: case 240: case 248:
                appendInstructionOperand(buffer, retMnemonic, conditionNames[opcode >>> 3 & 7]);
                next = pos;
                break;
            case 193: case 209: case 225: case 241:
                appendInstructionOperand(buffer, " POP  ", formatRegisterTableName(5, opcode >>> 4 & 3));
                next = pos;
                break;
            case 194: case 202: case 210: case 218: case 226: case 234: case 242: case 250:
                if (checkTruncated(buffer, code, pos + 1)) {
                    next = 0;
                    break;
                }
                appendInstructionOperands(buffer, jpMnemonic, conditionNames[opcode >>> 3 & 7], formatImmediateWord(code, pos));
                next = pos + 2;
                break;
            case 195:
                if (checkTruncated(buffer, code, pos + 1)) {
                    next = 0;
                    break;
                }
                appendInstructionOperand(buffer, jpMnemonic, formatImmediateWord(code, pos));
                next = pos + 2;
                break;
            case 196: case 204: case 212: case 220: case 228: case 236: case 244: case 252:
                if (checkTruncated(buffer, code, pos + 1)) {
                    next = 0;
                    break;
                }
                appendInstructionOperands(buffer, callMnemonic, conditionNames[opcode >>> 3 & 7], formatImmediateWord(code, pos));
                next = pos + 2;
                break;
            case 197: case 213: case 229: case 245:
                appendInstructionOperand(buffer, " PUSH ", formatRegisterTableName(5, opcode >>> 4 & 3));
                next = pos;
                break;
            case 198: case 206: case 214: case 222: case 230: case 238: case 246: case 254:
                if (checkTruncated(buffer, code, pos)) {
                    next = 0;
                    break;
                }
                // Immediate AND, XOR and OR ($E6, $EE, $F6) print in binary.
                appendInstructionOperandTable(buffer, aluMnemonics[opcode >>> 3 & 7], formatImmediateByte(code, pos, opcode >= 230 && opcode < 254));
                next = pos + 1;
                break;
            case 199: case 207: case 215: case 223: case 231: case 239: case 247: case 255:
                appendInstructionOperand(buffer, " RST  ", new StringBuffer().append(Format.toHex(opcode & 0x38, 1)).append("H").toString());
                next = pos;
                break;
            case 201:
                appendInstruction(buffer, retMnemonic);
                next = pos;
                break;
            case 203: {
                if (checkTruncated(buffer, code, pos)) {
                    next = 0;
                    break;
                }
                // The sub-opcode's bits 3–7 pick the cbMnemonics row, so $7E gives row 15, BIT
                // 7,(HL).
                int sub = code[pos++];
                appendInstructionOperandTable(buffer, cbMnemonics[sub >>> 3], formatRegisterTableName(0, sub & 7));
                next = pos;
                break;
            }
            case 205:
                if (checkTruncated(buffer, code, pos + 1)) {
                    next = 0;
                    break;
                }
                appendInstructionOperand(buffer, callMnemonic, formatImmediateWord(code, pos));
                next = pos + 2;
                break;
            case 211:
                if (checkTruncated(buffer, code, pos)) {
                    next = 0;
                    break;
                }
                appendInstructionOperands(buffer, outMnemonic, formatIndirectByteAddress(code, pos), registerLabels[4]);
                next = pos + 1;
                break;
            case 217:
                appendInstruction(buffer, " EXX  ");
                next = pos;
                break;
            case 219:
                if (checkTruncated(buffer, code, pos)) {
                    next = 0;
                    break;
                }
                appendInstructionOperands(buffer, inMnemonic, registerLabels[4], formatIndirectByteAddress(code, pos));
                next = pos + 1;
                break;
            case 221:
                next = disassembleIndexed(buffer, code, pos, 0);
                break;
            case 227:
                appendInstructionOperands(buffer, exMnemonic, formatIndirectRegisterLabel(1), registerLabels[19]);
                next = pos;
                break;
            case 233:
                appendInstructionOperand(buffer, jpMnemonic, formatIndirectRegisterLabel(19));
                next = pos;
                break;
            case 235:
                appendInstructionOperands(buffer, exMnemonic, registerLabels[18], registerLabels[19]);
                next = pos;
                break;
            case 237: {
                if (checkTruncated(buffer, code, pos)) {
                    next = 0;
                    break;
                }
                int sub = code[pos++];
                switch (sub) {
                    case 64: case 72: case 80: case 88: case 96: case 104: case 112: case 120: {
                        int reg = sub >>> 3 & 7;
                        // Field 6 gives the flagged IN F,(C) form, as in the live decoder.
                        appendInstructionFlagged(buffer, inMnemonic, reg == 6, reg != 6 ? formatRegisterTableName(0, reg) : "F", "(C)");
                        next = pos;
                        break;
                    }
                    case 65: case 73: case 81: case 89: case 97: case 105: case 113: case 121: {
                        int reg = sub >>> 3 & 7;
                        appendInstructionFlagged(buffer, outMnemonic, reg == 6, "(C)", reg != 6 ? formatRegisterTableName(0, reg) : "0");
                        next = pos;
                        break;
                    }
                    case 66: case 74: case 82: case 90: case 98: case 106: case 114: case 122:
                        appendInstructionOperands(buffer, alu16Mnemonics[sub >>> 1 & 7], registerLabels[19], formatRegisterTableName(4, sub >>> 4 & 3));
                        next = pos;
                        break;
                    case 67: case 83: case 99: case 115:
                        if (checkTruncated(buffer, code, pos + 1)) {
                            next = 0;
                            break;
                        }
                        appendInstructionFlagged(buffer, ldMnemonic, sub == 99, formatIndirectWordAddress(code, pos), formatRegisterTableName(4, sub >>> 4 & 3));
                        next = pos + 2;
                        break;
                    case 68: case 76: case 84: case 92: case 100: case 108: case 116: case 124:
                        appendInstructionFlagged(buffer, " NEG  ", sub != 68);
                        next = pos;
                        break;
                    case 69: case 85: case 93: case 101: case 109: case 117: case 125:
                        appendInstructionFlagged(buffer, " RETN ", sub != 69);
                        next = pos;
                        break;
                    case 70: case 78: case 86: case 94: case 102: case 110: case 118: case 126:
                        // The mode text follows the live decoder: 0 when bit 4 is clear, otherwise
                        // 1 plus bit 3.
                        appendInstructionFlagged(buffer, " IM   ", sub >>> 5 == 3 || (sub >>> 3 & 3) == 1, (sub >>> 4 & 1) == 0 ? "0" : new StringBuffer().append(1 + (sub >>> 3 & 1)).toString());
                        next = pos;
                        break;
                    case 71: case 79: case 87: case 95: {
                        int reg = sub >>> 3 & 3;
                        appendInstructionOperands(buffer, ldMnemonic, formatRegisterTableName(3, reg), formatRegisterTableName(3, reg ^ 2));
                        next = pos;
                        break;
                    }
                    case 75: case 91: case 107: case 123:
                        if (checkTruncated(buffer, code, pos + 1)) {
                            next = 0;
                            break;
                        }
                        appendInstructionFlagged(buffer, ldMnemonic, sub == 107, formatRegisterTableName(4, sub >>> 4 & 3), formatIndirectWordAddress(code, pos));
                        next = pos + 2;
                        break;
                    case 77:
                        appendInstruction(buffer, " RETI ");
                        next = pos;
                        break;
                    case 103: case 111:
                        appendInstruction(buffer, rotateDigitMnemonics[sub >>> 3 & 1]);
                        next = pos;
                        break;
                    // All sixteen block instructions share one table lookup, because the row and
                    // column come from the sub-opcode bits.
                    case 160: case 161: case 162: case 163: case 168: case 169: case 170: case 171:
                    case 176: case 177: case 178: case 179: case 184: case 185: case 186: case 187:
                        appendInstruction(buffer, blockMnemonics[sub >>> 3 & 3][sub & 3]);
                        next = pos;
                        break;
                    default:
                        // An unknown ED second byte is not consumed. pos − 1 points at it, so only
                        // ED is shown as data and the next call decodes the following byte as an
                        // opcode.
                        appendInstruction(buffer, " db   00EDH");
                        next = pos - 1;
                        break;
                }
                break;
            }
            case 243:
                appendInstruction(buffer, " DI   ");
                next = pos;
                break;
            case 249:
                appendInstructionOperands(buffer, ldMnemonic, registerLabels[1], registerLabels[19]);
                next = pos;
                break;
            case 251:
                appendInstruction(buffer, " EI   ");
                next = pos;
                break;
            case 253:
                next = disassembleIndexed(buffer, code, pos, 1);
                break;
            default:
                // Opcodes not matched above take one byte and append no instruction field.
                next = pos;
                break;
        }

        int end = next;
        int result;
        // On truncation, every remaining byte is shown. The return value is code.length when toEnd
        // is set and start otherwise, so the caller sees either the end of the array or no
        // progress.
        if (next == 0) {
            end = code.length;
            result = toEnd ? end : start;
        } else {
            result = end;
        }

        // Fill in the raw instruction bytes between the two colons
        int column = lineStart + 7;
        for (int index = start; index < end; index++) {
            buffer.replace(column, column + 2, Format.toHex(code[index], 1));
            column += 3;
        }

        return result;
    }

    /**
     * Decodes the byte after DD (index 0) or FD (index 1). It returns the index after the
     * instruction, or 0 when the array ends inside it.
     */
    private static int disassembleIndexed(StringBuffer buffer, int[] code, int pos, int index) {
        if (checkTruncated(buffer, code, pos)) {
            return 0;
        }
        int sub;
        switch (sub = code[pos++]) {
            case 9: case 25: case 41: case 57:
                appendInstructionOperands(buffer, alu16Mnemonics[sub >>> 1 & 7], registerLabels[index + 20], formatRegisterTableName(index + 6, sub >>> 4));
                return pos;
            case 33:
                if (checkTruncated(buffer, code, pos + 1)) {
                    return 0;
                }
                appendInstructionOperands(buffer, ldMnemonic, registerLabels[index + 20], formatImmediateWord(code, pos));
                return pos + 2;
            case 34:
                if (checkTruncated(buffer, code, pos + 1)) {
                    return 0;
                }
                appendInstructionOperands(buffer, ldMnemonic, formatIndirectWordAddress(code, pos), registerLabels[index + 20]);
                return pos + 2;
            case 35: case 43:
                appendInstructionOperand(buffer, incDecMnemonics[sub >>> 3 & 1], formatRegisterTableName(index + 6, sub >>> 4));
                return pos;
            case 36: case 37: case 44: case 45: case 52: case 53: {
                int reg;
                int offset;
                // Only the (IX+d) form has an offset byte, which must exist before the mnemonic is
                // appended.
                if ((reg = sub >>> 3 & 7) == 6) {
                    if (checkTruncated(buffer, code, pos)) {
                        return 0;
                    }
                    offset = code[pos++];
                } else {
                    // -1 is never printed, because formatIndexedRegister uses the offset only for
                    // register 6.
                    offset = -1;
                }
                appendInstructionFlagged(buffer, incDecMnemonics[sub & 1], reg != 6, formatIndexedRegister(index + 1, reg, offset));
                return pos;
            }
            case 38: case 46:
                if (checkTruncated(buffer, code, pos)) {
                    return 0;
                }
                appendInstructionFlagged(buffer, ldMnemonic, true, formatRegisterTableName(index + 1, sub >>> 3 & 7), formatImmediateByteAt(code, pos));
                return pos + 1;
            case 42:
                if (checkTruncated(buffer, code, pos + 1)) {
                    return 0;
                }
                appendInstructionOperands(buffer, ldMnemonic, registerLabels[index + 20], formatIndirectWordAddress(code, pos));
                return pos + 2;
            case 54: {
                // Both the offset and the immediate are needed, so pos+1 is checked.
                if (checkTruncated(buffer, code, pos + 1)) {
                    return 0;
                }
                int offset = code[pos++];
                appendInstructionOperands(buffer, ldMnemonic, formatIndexedRegister(index + 1, sub >>> 3 & 7, offset), formatImmediateByteAt(code, pos));
                return pos + 1;
            }
            case 68: case 69: case 70: case 76: case 77: case 78: case 84: case 85: case 86:
            case 92: case 93: case 94: case 96: case 97: case 98: case 99: case 100: case 101:
            case 103: case 104: case 105: case 106: case 107: case 108: case 109: case 111:
            case 124: case 125: case 126: {
                int source;
                int offset;
                if ((source = sub & 7) == 6) {
                    if (checkTruncated(buffer, code, pos)) {
                        return 0;
                    }
                    offset = code[pos++];
                } else {
                    offset = -1;
                }
                int target = sub >>> 3 & 7;
                // Same flagging rule as the live decoder: IXh or IXl on either side.
                appendInstructionFlagged(buffer, ldMnemonic, target == 4 || target == 5 || source != 6, formatRegisterTableName(index + 1, target), formatIndexedRegister(index + 1, source, offset));
                return pos;
            }
            case 102: case 110: {
                if (checkTruncated(buffer, code, pos)) {
                    return 0;
                }
                int source = sub & 7;
                int offset = code[pos++];
                appendInstructionOperands(buffer, ldMnemonic, formatRegisterTableName(0, sub >>> 3 & 7), formatIndexedRegister(index + 1, source, offset));
                return pos;
            }
            case 112: case 113: case 114: case 115: case 116: case 117: case 119: {
                if (checkTruncated(buffer, code, pos)) {
                    return 0;
                }
                int source = sub & 7;
                int offset = code[pos++];
                appendInstructionOperands(buffer, ldMnemonic, formatIndexedRegister(index + 1, sub >>> 3 & 7, offset), formatRegisterTableName(0, source));
                return pos;
            }
            case 132: case 133: case 134: case 140: case 141: case 142: case 148: case 149:
            case 150: case 156: case 157: case 158: case 164: case 165: case 166: case 172:
            case 173: case 174: case 180: case 181: case 182: case 188: case 189: case 190: {
                int reg;
                int offset;
                if ((reg = sub & 7) == 6) {
                    if (checkTruncated(buffer, code, pos)) {
                        return 0;
                    }
                    offset = code[pos++];
                } else {
                    offset = -1;
                }
                appendInstructionOperandTable(buffer, aluMnemonics[sub >>> 3 & 7], reg != 6, formatIndexedRegister(index + 1, reg, offset));
                return pos;
            }
            case 203: {
                // Both the offset and the operation byte are needed, so pos+1 is checked.
                if (checkTruncated(buffer, code, pos + 1)) {
                    return 0;
                }
                int offset = code[pos++];
                int operation = code[pos++];
                int reg = operation & 7;
                boolean bitTest = (operation & 0xc0) == 64;
                boolean undocumented = reg != 6;
                if (bitTest || !undocumented) {
                    appendInstructionOperandTable(buffer, cbMnemonics[operation >>> 3], undocumented, formatIndexedRegister(index + 1, 6, offset));
                } else {
                    appendInstructionOperandTable(buffer, cbMnemonics[operation >>> 3], undocumented, new StringBuffer().append(formatIndexedRegister(index + 1, 6, offset)).append(",").append(formatRegisterTableName(0, reg)).toString());
                }
                return pos;
            }
            case 225:
                appendInstructionOperand(buffer, " POP  ", registerLabels[index + 20]);
                return pos;
            case 227:
                appendInstructionOperands(buffer, " EX   ", formatIndirectRegisterLabel(1), registerLabels[index + 20]);
                return pos;
            case 229:
                appendInstructionOperand(buffer, " PUSH ", registerLabels[index + 20]);
                return pos;
            case 233:
                appendInstructionOperand(buffer, jpMnemonic, formatIndirectRegisterLabel(index + 20));
                return pos;
            case 249:
                appendInstructionOperands(buffer, ldMnemonic, registerLabels[1], registerLabels[index + 20]);
                return pos;
            default:
                // For an undecoded byte after DD or FD, only the prefix is shown as data. pos − 1
                // makes the next call start at the byte after the prefix.
                appendInstruction(buffer, new StringBuffer(" db   0").append(indexPrefixNames[index]).append("H").toString());
                return pos - 1;
        }
    }
}
