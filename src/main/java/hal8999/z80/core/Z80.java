/*
 * Emulates a Z80 one step per call. runInstruction first enters an interrupt sampled on the
 * previous call; otherwise it fetches an opcode through the active Memory bus and dispatches it
 * through the main switch or, after a prefix byte, through executeCB, executeED, executeDD,
 * executeFD and executeIndexedBit. Each step returns the elapsed T-states multiplied by T_STATE.
 * Registers live in byte-sized int fields, and memPtr is a hidden address register that jumps,
 * calls and indexed accesses leave behind for the flag bits of BIT on memory. Arithmetic flags
 * come from tables built once in the static initialiser, while the logic, rotate and block helpers
 * compute theirs directly. A Z80Disassembler tracer owns alternative buses, which selectBus swaps
 * in when debug is on, and step copies the registers into it before each instruction.
 */
package hal8999.z80.core;

import hal8999.core.ClockSource;

/**
 * This class emulates a Z80 on a per instruction basis.
 */
public final class Z80 implements ClockSource {

    // cycle units returned for one T-state
    private final static int T_STATE = 64;
    /**
     * F bit masks. FLAG_CF is bit 0, so regF & FLAG_CF is directly the 0 or 1 carry index of
     * addTable and subTable. RLA, RRA and the rotate helpers also rely on this when they read the
     * old carry as regF & 0x01.
     */
    private final static int FLAG_CF = 0x01;
    /**
     * N is bit 1. ldBlock and cpBlock reuse this mask to pick bit 1 of an intermediate value and
     * shift it left by 4 into bit 5.
     */
    private final static int FLAG_N = 0x02;
    /**
     * P/V is bit 2, value 4. It is also the only nonzero value written to waitStates and
     * extraWaits, which is why setInFlags can OR extraWaits straight into F.
     */
    private final static int FLAG_PV = 0x04;
    /**
     * Bits 3 and 5 of F have no documented meaning. Most operations copy them from their result,
     * compareA copies them from the operand, and testBitIndexed takes them from the high byte of
     * memPtr.
     */
    private final static int FLAG_3 = 0x08;
    /**
     * H is bit 4. CCF produces it by shifting the old carry, bit 0, left by 4.
     */
    private final static int FLAG_H = 0x10;
    private final static int FLAG_5 = 0x20;
    private final static int FLAG_Z = 0x40;
    /**
     * S is bit 7, the same bit as the sign of a byte result, so many flags are formed by masking
     * the result with 0x80 or 0x88.
     */
    private final static int FLAG_S = 0x80;

    /**
     * Flags for a logical result, indexed by the byte: S and bits 5 and 3 are copied from the
     * value, P/V is set for even parity and Z only for index 0, while H, N and C stay clear.
     * Example: 0x07 has three set bits and none of bits 7, 5 or 3, so its entry is 0x00; 0x28
     * gives 0x28 | FLAG_PV = 0x2C.
     */
    private final static int[] szpFlags = new int[0x100];
    /**
     * The same entries with FLAG_H added, which matches what AND leaves; logicalAnd reads them.
     */
    private final static int[] szpFlagsHalf = new int[0x100];
    /**
     * addTable[carryIn][operand][a] packs the 8-bit sum in bits 8 to 15 and a complete F in bits 0
     * to 7: C, P/V as overflow, Z, S, bits 5 and 3, and H, with N clear. Example:
     * addTable[0][0x01][0x7F] holds result 0x80 with S, overflow and half carry, so the entry is
     * 0x8094.
     */
    private final static int[][][] addTable = new int[2][0x100][0x100];
    /**
     * subTable has the same layout for a - operand - borrowIn. N is set in every entry, and C is
     * taken from bit 8 of a negative difference. Example: subTable[0][0x01][0x00] is -1, giving
     * 0xFF with S, bits 5 and 3, H, N and C, so the entry is 0xFFBB.
     */
    private final static int[][][] subTable = new int[2][0x100][0x100];
    /**
     * These name the carryIn 0 planes themselves rather than copies, so addA and subA read exactly
     * what adcA and sbcA read with carry clear.
     */
    private final static int[][] addTableNoCarry = addTable[0];
    private final static int[][] subTableNoCarry = subTable[0];
    /**
     * These are the operand-1 rows: incFlags[v] holds v + 1 with add flags and decFlags[v] holds v
     * - 1 with subtract flags. inc8 and dec8 drop the carry bit from these entries, and the block
     * I/O helpers use decFlags to decrement B.
     */
    private final static int[] incFlags = addTableNoCarry[1];
    private final static int[] decFlags = subTableNoCarry[1];
    /**
     * One 16-bit word per high nibble of the byte after ED. isUnmapped tests bit (opcode & 0x0F)
     * of word (opcode >>> 4), and a clear bit makes the ED prefix run alone for 4 T-states.
     */
    private final static int[] edOpcodeMask = {
        0x0000, 0x0000, 0x0000, 0x0000, 0xafff, 0xcfcf, 0x8f8f, 0x0f0f,
        0x0000, 0x0000, 0x0f0f, 0x0f0f, 0x0000, 0x0000, 0x0000, 0x0000
    };
    /**
     * The same layout for the byte after DD or FD. executeDD and executeFD share this one table,
     * so both prefixes accept the same second bytes.
     */
    private final static int[] ddOpcodeMask = {
        0x0200, 0x0200, 0x7e7e, 0x0270, 0x7070, 0x7070, 0xffff, 0x70bf,
        0x7070, 0x7070, 0x7070, 0x7070, 0x0800, 0x0000, 0x022a, 0x0200
    };
    /**
     * Interrupt source. runInstruction asks it before each instruction whether an interrupt is
     * pending given the enable, and asks it for the vector on acceptance, -1 meaning NMI. RETI
     * notifies it, and step peeks it for the trace.
     */
    private ChannelSink channelSink;
    /**
     * The memory bus in use: defaultMemory from the constructor on, or the tracer's memory once
     * selectBus picks it.
     */
    private Memory memory;
    /**
     * Kept so selectBus can switch from the tracer's memory back to the one given at construction
     * when debug is off.
     */
    private Memory defaultMemory;
    /**
     * The port bus in use, chosen like memory.
     */
    private IoSource ports;
    /**
     * The port bus given at construction; selectBus restores it in the same way.
     */
    private IoSource defaultPorts;
    /**
     * Each 8-bit register is kept in 0..255 by the instruction code, which masks every arithmetic
     * result. 16-bit pairs are built where used as low | high << 8; for example, BC is regC |
     * (regB << 8).
     */
    private int regA;
    private int regF;
    private int regB;
    private int regC;
    private int regD;
    private int regE;
    private int regH;
    private int regL;
    /**
     * The alternate set is reached only by exchange, with EX AF,AF' swapping A and F and EXX
     * swapping B to L, and through the pair codes of getRegister and setRegister.
     */
    private int altA;
    private int altF;
    private int altB;
    private int altC;
    private int altD;
    private int altE;
    private int altH;
    private int altL;
    /**
     * IX and IY are stored as separate halves so the undocumented forms marked * can address HX,
     * LX, HY and LY directly. 16-bit uses recombine the halves and carry between them by hand.
     */
    private int regIXH;
    private int regIXL;
    private int regIYH;
    private int regIYL;
    private int regI;
    /**
     * Refresh counter. Every fetchOpcode call in this class comes with one increment of the low
     * seven bits while bit 7 is kept, so 0x7F becomes 0x00 and 0xFF becomes 0x80. Only LD R,A and
     * setRegister write bit 7.
     */
    private int regR;
    /**
     * Kept in 0..0xFFFF by masking after every advance and relative jump.
     */
    private int pc;
    /**
     * Pushes write below sp and pops read upward, each step wrapping within 16 bits.
     */
    private int sp;
    /**
     * Hidden address register. fetchWord, fetchAddressHigh, popWord, jumps, calls, returns,
     * relative jumps, the indexed address helpers and the 16-bit add helpers set it, and
     * testBitIndexed reads flag bits 5 and 3 from its high byte.
     */
    private int memPtr;
    /**
     * Holds 0 or 4 in all the code shown. It becomes 4 after EI or after HALT with stopOnHalt, and
     * 0 after DI, reset, resetTo and entry to any interrupt. It is passed to channelSink when
     * sampling, so it acts as the main interrupt enable.
     */
    private int waitStates;
    private int extraWaits;
    /**
     * Holds 0, 1 or 2 as written by the IM instructions, and reset sets 0. It picks the entry
     * sequence for an accepted maskable interrupt.
     */
    private int interruptMode;
    /**
     * Sampled from channelSink before each instruction executes and acted on at the start of the
     * next call, so the instruction being executed always finishes first. DI, and RETN when it
     * leaves interrupts disabled, discard a sample taken during their own call.
     */
    private boolean interruptPending;
    /**
     * While true, each call re-reads the opcode at pc without advancing it and costs 4 T-states.
     * Accepting an interrupt, reset, resetTo or setting pc through setRegister clears it.
     */
    private boolean halted;
    /**
     * Fixed at construction; when set, HALT also writes 4 to both enables.
     */
    private final boolean stopOnHalt;
    /**
     * Holds 0 for a normal instruction, or 0xDD, 0xED or 0xFD when that prefix byte ran alone. It
     * keeps the next call from accepting an interrupt, so a lone prefix and the opcode after it
     * are never separated.
     */
    private int prefix;
    /**
     * Returned by getId; the four-argument constructor always stores 1 here.
     */
    private int id;
    /**
     * Created in the constructor over the default buses. It supplies the debug buses, holds the
     * register snapshot taken by step and answers the trace queries.
     */
    private Z80Disassembler tracer;
    /**
     * Read only by selectBus and isDebug, so a change takes effect at the next selectBus call.
     */
    private boolean debug;
    /**
     * Set by selectBus together with the bus choice; it gates the snapshot in step and the stop
     * test in shouldStop.
     */
    private boolean tracing;

    // static cpu specific initialisations
    static {
        // The outer index idx is the accumulator value and the inner variable minuend is the
        // second operand. Each table entry below therefore lands at [carryIn][minuend][idx], and
        // every pair of bytes is covered.
        for (int idx = 0; idx < 0x100; idx++) {
            int idx3 = idx & 0x88;
            int idx5 = idx & 0x28;
            // idx3 keeps bits 7 and 3 and idx5 keeps bits 5 and 3, so their OR is S, bit 5 and bit
            // 3 copied from the value. Bit 3 appearing in both masks does no harm under OR.
            int idx1 = idx3 | idx5;
            // parity returns FLAG_PV or 0 directly, so the result can be ORed into the entry
            // unchanged.
            int idxp = parity(idx);
            szpFlags[idx] = idx1 | idxp;
            szpFlagsHalf[idx] = idx1 | idxp | FLAG_H;
            for (int minuend = 0; minuend < 0x100; minuend++) {
                // calculate add / incrememnt table
                int result = idx + minuend;
                // Only the low byte is stored as the result; bit 8 of the sum becomes the carry
                // below.
                int resb = result & 0xFF;
                // The signed sum ranges from -256 to 254. It overflowed a signed byte exactly when
                // its bits 7 and 8 differ.
                int sres8 = (byte) idx + (byte) minuend;
                int idxs = result >>> 8;
                // Shifting right by 5 and by 6 brings bits 7 and 8 down to bit 2, so their XOR
                // masked with 0x04 lands on FLAG_PV. Example: 0x7F + 0x01 gives sres8 = 128, with
                // bit 7 set and bit 8 clear, so P/V is set.
                int idxv = (sres8 >>> 5 ^ sres8 >>> 6) & 0x04;
                // Masking the unreduced sum with 0x88 and 0x20 still reads bits 7, 5 and 3 of the
                // stored low byte, because a carry only affects bit 8.
                int idx3v = result & 0x88;
                int idx5v = result & 0x20;
                int idx1v = idx3v | idx5v;
                int idxpv = idxv | idx1v;
                // Without a carry in, a half carry happened exactly when the low nibble of the sum
                // wrapped below a's. Example: 0x0F + 0x01 leaves low nibble 0, which is smaller
                // than 0xF, so H is set.
                addTable[0][minuend][idx] = (resb << 8) | idxs | (resb == 0 ? FLAG_Z : 0) |
                        idxpv | ((result & 0x0F) < (idx & 0x0F) ? FLAG_H : 0);
                // The carry-in plane repeats the same steps for the sum plus one, adjusting the
                // signed sum the same way.
                result++;
                resb = result & 0xFF;
                sres8++;
                idxs = result >>> 8;
                idxv = (sres8 >>> 5 ^ sres8 >>> 6) & 0x04;
                idx3v = result & 0x88;
                idx5v = result & 0x20;
                idx1v = idx3v | idx5v;
                idxpv = idxv | idx1v;
                // With a carry in, a low nibble equal to a's also means a wrap, hence <= 0.
                // Example: 0x0F + 0x0F + 1 = 0x1F leaves low nibble 0xF again and sets H.
                addTable[1][minuend][idx] = (resb << 8) | idxs | (resb == 0 ? FLAG_Z : 0) |
                        idxpv | ((result & 0x0F) - (idx & 0x0F) <= 0 ? FLAG_H : 0);
                // calculate subtract / decrement table
                result = idx - minuend;
                // For subtraction the result may be negative; the masks then read its two's
                // complement bits, so -1 yields 0xFF as the stored byte.
                resb = result & 0xFF;
                sres8 = (byte) idx - (byte) minuend;
                // Any negative difference down to -256 has bit 8 set, which gives the borrow in C.
                idxs = (result & 0x100) >>> 8;
                idxv = (sres8 >>> 5 ^ sres8 >>> 6) & 0x04;
                idx3v = result & 0x88;
                idx5v = result & 0x20;
                idx1v = idx3v | idx5v;
                idxpv = idxv | idx1v;
                // Without a borrow in, a borrow out of bit 3 shows as a low nibble larger than
                // a's. Example: 0x10 - 0x01 = 0x0F, and 0xF > 0 sets H. N is set in every subtract
                // entry.
                subTable[0][minuend][idx] = (resb << 8) | idxs | (resb == 0 ? FLAG_Z : 0) |
                        idxpv | ((result & 0x0F) > (idx & 0x0F) ? FLAG_H : 0) | FLAG_N;
                // The borrow-in plane subtracts one more from the same difference.
                result--;
                resb = result & 0xFF;
                sres8--;
                idxs = (result & 0x100) >>> 8;
                idxv = (sres8 >>> 5 ^ sres8 >>> 6) & 0x04;
                idx3v = result & 0x88;
                idx5v = result & 0x20;
                idx1v = idx3v | idx5v;
                idxpv = idxv | idx1v;
                // With a borrow in, an equal low nibble also means a borrow. Example: 0x00 - 0x0F
                // - 1 = -16 leaves low nibble 0, equal to a's, so H is set.
                subTable[1][minuend][idx] = (resb << 8) | idxs | (resb == 0 ? FLAG_Z : 0) |
                        idxpv | ((idx & 0x0F) - (result & 0x0F) <= 0 ? FLAG_H : 0) | FLAG_N;
            }
        }
        // a zero result sets the zero flag
        szpFlags[0] |= FLAG_Z;
        // Z is added after the loop for index 0 only, since the loop body never sets it in these
        // two tables.
        szpFlagsHalf[0] |= FLAG_Z;
    }

    /**
     * Counts the set bits of a value in 0..255 with pairwise and then nibble sums, and returns
     * FLAG_PV for an even count or 0 for an odd one. Example: for 0x03 the steps give 2, then 2,
     * then (2 ^ 1) << 2 & 4 = 4. Only bit 0 of the final sum survives the shift and mask, and the
     * masks are byte-sized, so inputs must stay within 8 bits.
     */
    private static int parity(int v) {
        v = v - ((v >>> 1) & 0x55);
        v = ((v >>> 2) & 0x33) + (v & 0x33);
        return ((v + (v >>> 4)) ^ 1) << 2 & 0x04; // set for even parity
    }

    /**
     * This method disassembles a range of a memory image into a listing
     * that starts with a header line.
     * @param host memory image which must contain the instructions
     * @param startIdx index of the first instruction byte
     * @param start address value handed to the disassembler
     * @param count number of bytes to disassemble
     * @return disassembled listing
     */
    public static String disassemble(int[] host, int startIdx, int start, int count) {
        // Writes the header line first, then one line per instruction; Z80Disassembler appends
        // each instruction into the same buffer.
        StringBuffer buffer = new StringBuffer();
        int end = startIdx + count;
        buffer.append("addr : +0 +1 +2 +3 : - - - - - - - - - -;");
        buffer.append("\n");
        // Each Z80Disassembler call appends one instruction and its return value becomes the next
        // index. The loop therefore ends at the first instruction starting at or after startIdx +
        // count.
        while (startIdx < end) {
            // Passes true as the last argument; disassembleInstruction passes false in the same
            // position.
            startIdx = Z80Disassembler.disassemble(buffer, host, startIdx, start, true);
            buffer.append("\n");
        }
        return buffer.toString();
    }

    /**
     * Picks the word for the high nibble and tests the bit numbered by the low nibble; a zero word
     * answers at once. Example: opcode 0x4D looks at mask[4] and its bit 13. A set bit means the
     * prefix handler decodes the byte, and a clear bit means the prefix runs alone.
     */
    private static boolean isUnmapped(int[] mask, int opcode) {
        int value = mask[opcode >>> 4];
        if (value == 0) {
            return true;
        }
        return (value >>> (opcode & 0x0F) & 1) == 0;
    }

    /**
     * Creates a CPU with id 1 that keeps running on HALT; the id argument
     * is not used.
     */
    public Z80(int id, ChannelSink channelSink, Memory memory, IoSource ports) {
        this(1, channelSink, memory, ports, false);
    }

    /**
     * Stores the buses both as defaults and as the active ones, so the CPU uses them until
     * selectBus picks the tracer's. No register is set here, so everything starts at Java's
     * default of zero until reset or resetTo runs.
     */
    public Z80(int id, ChannelSink channelSink, Memory memory, IoSource ports, boolean stopOnHalt) {
        this.channelSink = channelSink;
        this.defaultMemory = memory;
        this.defaultPorts = ports;
        this.memory = memory;
        this.ports = ports;
        this.stopOnHalt = stopOnHalt;
        this.id = id;
        // The tracer is built over the default buses with a reference back to this CPU.
        tracer = new Z80Disassembler(this, memory, ports);
    }

    /**
     * This method is used to force a reset to the CPU.
     */
    public final void reset() {
        // Only pc, I, R, the interrupt mode, both enables, the pending sample, the halt state and
        // the prefix state are reset. A to L, F, the alternates, IX, IY and sp keep their values.
        pc = 0x0000;
        regI = 0x00;
        regR = 0x00;
        interruptMode = 0;
        extraWaits = 0;
        waitStates = 0;
        interruptPending = false;
        halted = false;
        prefix = 0;
    }

    /**
     * Runs one step and returns its duration as T-states times T_STATE. The step is either
     * entering an interrupt sampled on the previous call, one idle M1 cycle while halted, or one
     * instruction, with prefix bytes handing over to the prefix handlers. Example: NOP returns 4 *
     * 64 = 256, and CALL nn returns 17 * 64 = 1088. A lone prefix returns 4 * T_STATE and leaves
     * its next byte for the following call.
     */
    public final int runInstruction() {
        // accept a pending interrupt unless a prefix is in progress
        if (interruptPending && (prefix == 0)) {
            // Accepting an interrupt ends the halted state, so the handler runs and its return
            // resumes after the HALT.
            halted = false;
            int vector;
            // The acknowledge cycle counts as one refresh increment.
            regR = (regR & 0x80) | ((regR + 1) & 0x7f); // increment refresh
            // memory is told about the acknowledge cycle before channelSink supplies the vector.
            memory.interruptAcknowledgeCycle();
            // -1 selects the NMI entry. Any other value is the vector byte, which only mode 2
            // uses.
            if ((vector = channelSink.acknowledgeInterrupt()) == -1) {
                // NMI - execute from 0x66
                memory.fetchOpcode(pc); // must perform M1 read t-states
                // The current enable is saved in extraWaits before being cleared, so RETN at the
                // end of the NMI handler can restore it.
                extraWaits = waitStates;
                waitStates = 0;
                interruptPending = false;
                // The pushed pc is the next instruction. After a HALT it is the byte after the
                // HALT, because the HALT fetch advanced pc and the halted loop does not.
                pushPc();
                pc = 0x66;
                return 11 * T_STATE;
            }
            // Maskable acceptance clears both enables, so the handler must run EI before another
            // maskable interrupt is accepted.
            extraWaits = 0;
            waitStates = 0;
            interruptPending = false;
            switch (interruptMode) {
                case 0: // separate instruction is fed on data bus by peripheral
                    // No bus read or pc change happens in this branch, so execution continues at
                    // pc after 6 T-states.
                    return 6 * T_STATE;
                case 1: // hard wired - RST $0x38
                    // Mode 1 enters like RST 0x38 but costs 13 T-states instead of 11.
                    pushPc();
                    pc = 0x0038;
                    return 13 * T_STATE;
                default:
                    // interruptMode == 2 - pc <= mem[reg_i << 8 + pos]
                    int addr = (vector & 0xFF) | (regI << 8);
                    pushPc();
                    // The high byte's address wraps at 0xFFFF, and memPtr is not updated in this
                    // path.
                    pc = memory.read(addr) | (memory.read(addr + 1 & 0xFFFF) << 8);
                    return 19 * T_STATE;
            }
        }
        // An instruction fetched normally clears any lone-prefix state left by the previous call.
        prefix = 0;
        // Sampled with the enable as it stands before this instruction runs. After EI, only the
        // sample taken on the next call sees 4, so acceptance comes after the instruction that
        // follows EI.
        interruptPending = channelSink.isInterruptPending(waitStates);
        // execute one instruction
        if (halted) {
            // put NOP on instruction bus: read first byte (do not increment PC)
            regR = (regR & 0x80) | ((regR + 1) & 0x7f);
            // While halted, the same opcode is fetched again with an M1 read and a refresh
            // increment, and pc stays put.
            memory.fetchOpcode(pc);
            return 4 * T_STATE;
        }
        // get next opcode byte
        regR = (regR & 0x80) | ((regR + 1) & 0x7f);
        // fetchOpcode rather than read marks the opcode read as an M1 access for the bus; operand
        // bytes below use read.
        int opc = memory.fetchOpcode(pc); // read first byte
        // pc wraps to 0x0000 after an opcode at 0xFFFF.
        pc = pc + 1 & 0xFFFF;
        // single byte instructions or prefixed instructions
        switch (opc) {
            // Cases return T-states times T_STATE; the conditional jumps, calls and returns
            // compute theirs in the helpers.
            case 0x00:
                return 4 * T_STATE; // NOP
            case 0x01:
                // regC is assigned from the byte at pc while the argument is evaluated.
                // fetchAddressHigh then reads the high byte, advances pc by two and leaves nn in
                // memPtr.
                regB = fetchAddressHigh(regC = memory.read(pc)); // LD BC,nn
                return 10 * T_STATE;
            case 0x02:
                // BC as an address is regC | regB << 8; stores and loads like this change no
                // flags.
                memory.write((regC | (regB << 8)), regA); // LD (BC),A
                return 7 * T_STATE;
            case 0x03: {
                // 16-bit increments carry from the low register into the high one by hand and
                // change no flags. Example: BC = 0x00FF gives sum 0x100, so C becomes 0x00 and B
                // becomes 0x01.
                int sum = regC + 1;
                regC = sum & 0xFF;
                regB = (regB + (sum >>> 8)) & 0xFF; // INC BC
                return 6 * T_STATE;
            }
            case 0x04:
                // inc8 sets S, Z, H, P/V as overflow and clears N from incFlags, keeping C.
                regB = inc8(regB); // INC B
                return 4 * T_STATE;
            case 0x05:
                // dec8 sets N and the other flags from decFlags, keeping C.
                regB = dec8(regB); // DEC B
                return 4 * T_STATE;
            case 0x06:
                // Immediate operands are read with fetchByte, which advances pc past them.
                regB = fetchByte(); // LD B,n
                return 7 * T_STATE;
            case 0x07:
                // RLCA
                int idx3v = regA >>> 7;
                // Bit 7 moves into both bit 0 and C. S, Z and P/V keep their values, H and N are
                // cleared, and bits 5 and 3 follow the new A. Example: A = 0x81 gives 0x03 with C
                // set.
                regA = (regA << 1 | idx3v) & 0xFF;
                regF = (regF & (FLAG_Z | FLAG_S | FLAG_PV)) | (regA & (FLAG_3 | FLAG_5)) | idx3v;
                // idx3v = CF
                return 4 * T_STATE;
            case 0x08: // swap with shadow registers
                // Each pair is exchanged with three XORs, so no temporary is needed; a second EX
                // AF,AF' restores the first values.
                regA ^= altA;
                altA ^= regA;
                regA ^= altA;
                regF ^= altF;
                altF ^= regF;
                regF ^= altF;
                return 4 * T_STATE;
            case 0x09:
                // addHL adds BC into HL and changes only C, H, N and bits 5 and 3.
                addHL(regC, regB); // ADD HL,BC
                return 11 * T_STATE;
            case 0x0A:
                regA = memory.read(regC | (regB << 8)); // LD A,(BC)
                return 7 * T_STATE;
            case 0x0B: {
                // When C is 0, sum is -1 and sum >>> 8 is 0x00FFFFFF. Adding that to B and masking
                // to 8 bits equals B - 1, so BC = 0x0100 becomes 0x00FF.
                int sum = regC - 1;
                regC = sum & 0xFF;
                regB = (regB + (sum >>> 8)) & 0xFF; // DEC BC
                return 6 * T_STATE;
            }
            case 0x0C:
                regC = inc8(regC); // INC C
                return 4 * T_STATE;
            case 0x0D:
                regC = dec8(regC); // DEC C
                return 4 * T_STATE;
            case 0x0E:
                regC = fetchByte(); // LD C,n
                return 7 * T_STATE;
            case 0x0F:
                // RRCA
                idx3v = regA & 0x01;
                // Bit 0 moves into both bit 7 and C, with the same flag handling as RLCA.
                regA = (regA >>> 1) | (idx3v << 7);
                regF = (regF & (FLAG_Z | FLAG_S | FLAG_PV)) | (regA & (FLAG_3 | FLAG_5)) | idx3v;
                // idx3v = CF
                return 4 * T_STATE;
            case 0x10: {
                // DJNZ n
                int temp = fetchByte();
                // The displacement was fetched first, so pc is already past it on both paths, and
                // no flags change. B = 1 falls through after reaching 0, while B = 0 wraps to 0xFF
                // and the loop runs 256 times.
                regB = (regB - 1) & 0xFF;
                if (regB != 0) {
                    // relativeAddress also sets memPtr to the target.
                    pc = relativeAddress(temp);
                    return 13 * T_STATE;
                }
                return 8 * T_STATE;
            }
            case 0x11:
                // Same pattern as LD BC,nn: E is read at pc, then D and memPtr come from
                // fetchAddressHigh.
                regD = fetchAddressHigh(regE = memory.read(pc)); // LD DE,nn
                return 10 * T_STATE;
            case 0x12:
                memory.write((regE | (regD << 8)), regA); // LD (DE),A
                return 7 * T_STATE;
            case 0x13: {
                int sum = regE + 1;
                regE = sum & 0xFF;
                regD = (regD + (sum >>> 8)) & 0xFF; // INC DE
                return 6 * T_STATE;
            }
            case 0x14:
                regD = inc8(regD); // INC D
                return 4 * T_STATE;
            case 0x15:
                regD = dec8(regD); // DEC D
                return 4 * T_STATE;
            case 0x16:
                regD = fetchByte(); // LD D,n
                return 7 * T_STATE;
            case 0x17:
                // RLA
                idx3v = regA >>> 7;
                // The old carry enters bit 0, and the old bit 7, saved first, becomes the new
                // carry. Example: A = 0x80 with C clear gives 0x00 with C set; Z is not affected.
                regA = (regA << 1 | (regF & 0x01)) & 0xFF;
                regF = (regF & (FLAG_Z | FLAG_S | FLAG_PV)) | (regA & (FLAG_3 | FLAG_5)) | idx3v;
                return 4 * T_STATE;
            case 0x18:
                // The displacement is read before relativeAddress runs, so the target is relative
                // to the address after the two-byte instruction. The jump is always taken and
                // costs 12 T-states.
                pc = relativeAddress(fetchByte()); // JR n
                return 12 * T_STATE;
            case 0x19:
                addHL(regE, regD); // ADD HL,DE
                return 11 * T_STATE;
            case 0x1A:
                regA = memory.read(regE | (regD << 8)); // LD A,(DE)
                return 7 * T_STATE;
            case 0x1B: {
                int sum = regE - 1;
                regE = sum & 0xFF;
                regD = (regD + (sum >>> 8)) & 0xFF; // DEC DE
                return 6 * T_STATE;
            }
            case 0x1C:
                regE = inc8(regE); // INC E
                return 4 * T_STATE;
            case 0x1D:
                regE = dec8(regE); // DEC E
                return 4 * T_STATE;
            case 0x1E:
                regE = fetchByte(); // LD E,n
                return 7 * T_STATE;
            case 0x1F:
                // RRA
                idx3v = regA & 0x01;
                // The old carry enters bit 7, and the old bit 0, saved first, becomes the new
                // carry.
                regA = ((regF & 0x01) << 7) | (regA >>> 1);
                regF = (regF & (FLAG_Z | FLAG_S | FLAG_PV)) | (regA & (FLAG_3 | FLAG_5)) | idx3v;
                return 4 * T_STATE;
            case 0x20:
                // fetchByte is evaluated before jumpRelativeIf runs, so pc passes the displacement
                // whether or not the jump is taken. A taken jump costs 12 T-states and an untaken
                // one 7.
                return jumpRelativeIf((regF & FLAG_Z) == 0, fetchByte()); // JR NZ,n
            case 0x21:
                regH = fetchAddressHigh(regL = memory.read(pc)); // LD HL,nn
                return 10 * T_STATE;
            case 0x22:
                // fetchWord leaves nn in memPtr. The pre-increment then addresses nn + 1 and
                // leaves memPtr there, with L stored at the lower address.
                fetchWord(); // LD (nn),HL
                memory.write(memPtr, regL);
                memory.write((++memPtr & 0xFFFF), regH);
                return 16 * T_STATE;
            case 0x23: {
                int sum = regL + 1;
                regL = sum & 0xFF;
                regH = (regH + (sum >>> 8)) & 0xFF; // INC HL
                return 6 * T_STATE;
            }
            case 0x24:
                regH = inc8(regH); // INC H
                return 4 * T_STATE;
            case 0x25:
                regH = dec8(regH); // DEC H
                return 4 * T_STATE;
            case 0x26:
                regH = fetchByte(); // LD H,n
                return 7 * T_STATE;
            case 0x27: {
                // DAA
                int l = regA & 0x0F;
                // h keeps the half carry from the last operation before this instruction changes
                // F.
                int h = regF & FLAG_H;
                // A low-digit correction of 6 is needed when that digit exceeds 9 or a half carry
                // is set.
                int idx2v = (l <= 0x9 && h != FLAG_H) ? 0x00 : 0x06;
                // A high correction of 0x60 is needed when A exceeds 0x99 or C is already set, and
                // C is then set. Example: after ADD gives 0x15 + 0x27 = 0x3C, the low digit 0xC
                // adds 6 and A becomes 0x42.
                if (regA > 0x99 || (regF & FLAG_CF) == 1) {
                    regF |= FLAG_CF;
                    idx2v += 0x60;
                }
                // N tells whether the last operation added or subtracted, and the correction is
                // applied in the same direction.
                if ((regF & FLAG_N) == 0) {
                    // ADD
                    if (l > 0x09) {
                        // After an addition, H reports whether the low digit was above 9.
                        regF |= FLAG_H;
                    } else {
                        regF &= ~FLAG_H;
                    }
                    regA = (regA + idx2v) & 0xFF;
                } else {
                    // SUB
                    if (((h ^ FLAG_H) | l) < 0x06) {
                        // After a subtraction, H stays set only if it was set and the low digit is
                        // below 6. With H clear the expression is at least 0x10, so H is cleared.
                        regF |= FLAG_H;
                    } else {
                        regF &= ~FLAG_H;
                    }
                    regA = (regA - idx2v) & 0xFF;
                }
                // S, Z, P/V and bits 5 and 3 are recomputed from the corrected A, while the H, N
                // and C just decided are kept.
                regF = (regF & (FLAG_H | FLAG_N | FLAG_CF)) | szpFlags[regA];
                return 4 * T_STATE;
            }
            case 0x28:
                return jumpRelativeIf((regF & FLAG_Z) == FLAG_Z, fetchByte()); // JR Z,n
            case 0x29:
                addHL(regL, regH); // ADD HL,HL
                return 11 * T_STATE;
            case 0x2A:
                // Loads L from nn and H from nn + 1, leaving memPtr at nn + 1.
                fetchWord(); // LD HL,(nn)
                regL = memory.read(memPtr);
                regH = memory.read(++memPtr & 0xFFFF);
                return 16 * T_STATE;
            case 0x2B: {
                int sum = regL - 1;
                regL = sum & 0xFF;
                regH = (regH + (sum >>> 8)) & 0xFF; // DEC HL
                return 6 * T_STATE;
            }
            case 0x2C:
                regL = inc8(regL); // INC L
                return 4 * T_STATE;
            case 0x2D:
                regL = dec8(regL); // DEC L
                return 4 * T_STATE;
            case 0x2E:
                regL = fetchByte(); // LD L,n
                return 7 * T_STATE;
            case 0x2F:
                // CPL
                regA ^= 0xFF;
                // CPL keeps S, Z, P/V and C, sets H and N, and copies bits 5 and 3 from the
                // complemented A.
                regF = (regF & (FLAG_Z | FLAG_S | FLAG_PV | FLAG_CF)) |
                        (regA & (FLAG_3 | FLAG_5)) | FLAG_N | FLAG_H;
                return 4 * T_STATE;
            case 0x30:
                return jumpRelativeIf((regF & FLAG_CF) == 0, fetchByte()); // JR NC,n
            case 0x31:
                // fetchWord also leaves the value in memPtr.
                sp = fetchWord(); // LD SP,nn
                return 10 * T_STATE;
            case 0x32:
                // fetchWord is evaluated as the first argument, so pc passes the operand before
                // the write and memPtr is left at nn.
                memory.write(fetchWord(), regA); // LD (nn),A
                return 13 * T_STATE;
            case 0x33:
                // 16-bit increments of sp change no flags.
                sp = (sp + 1) & 0xFFFF;
                return 6 * T_STATE; // INC SP
            case 0x34: {
                int tmp = regL | (regH << 8);
                // Reads, increments and writes back at the same address; inc8 keeps C.
                memory.write(tmp, inc8(memory.read(tmp))); // INC (HL)
                return 11 * T_STATE;
            }
            case 0x35: {
                int tmp = regL | (regH << 8);
                memory.write(tmp, dec8(memory.read(tmp))); // DEC (HL)
                return 11 * T_STATE;
            }
            case 0x36:
                // The address is computed before fetchByte reads the immediate, and neither step
                // changes flags.
                memory.write(regL | (regH << 8), fetchByte()); // LD (HL),n
                return 10 * T_STATE;
            case 0x37:
                // SCF
                regF = (regF & (FLAG_Z | FLAG_S | FLAG_PV)) | (regA & (FLAG_3 | FLAG_5)) | FLAG_CF;
                return 4 * T_STATE;
            case 0x38:
                return jumpRelativeIf((regF & FLAG_CF) == FLAG_CF, fetchByte()); // JR C,n
            case 0x39:
                // sp is split into low and high bytes so the same addHL routine serves all
                // register pairs.
                addHL(sp & 0xFF, sp >>> 8); // ADD HL,SP
                return 11 * T_STATE;
            case 0x3A:
                // fetchWord runs as the argument, leaving memPtr at nn.
                regA = memory.read(fetchWord()); // LD A,(nn)
                return 13 * T_STATE;
            case 0x3B:
                sp = (sp - 1) & 0xFFFF;
                return 6 * T_STATE; // DEC SP
            case 0x3C:
                regA = inc8(regA); // INC A
                return 4 * T_STATE;
            case 0x3D:
                regA = dec8(regA); // DEC A
                return 4 * T_STATE;
            case 0x3E:
                regA = fetchByte(); // LD A,n
                return 7 * T_STATE;
            case 0x3F:
                // CCF
                regF = ((regF & (FLAG_Z | FLAG_S | FLAG_PV | FLAG_CF)) ^ FLAG_CF) | (regA & (FLAG_3 | FLAG_5)) | ((regF & FLAG_CF) << 4);
                return 4 * T_STATE;
            // The loads between the eight main registers fill opcodes 0x40 to 0x7F. Bits 5 to 3
            // pick the destination and bits 2 to 0 the source, in the order B, C, D, E, H, L,
            // (HL), A. None of them changes flags, and a register loaded from itself only costs
            // time.
            case 0x40:
                return 4 * T_STATE; // LD B,B
            case 0x41:
                regB = regC;
                return 4 * T_STATE;
            case 0x42:
                regB = regD;
                return 4 * T_STATE;
            case 0x43:
                regB = regE;
                return 4 * T_STATE;
            case 0x44:
                regB = regH;
                return 4 * T_STATE;
            case 0x45:
                regB = regL;
                return 4 * T_STATE;
            case 0x46:
                // Loads from (HL) cost 7 T-states, against 4 for register moves.
                regB = memory.read(regL | (regH << 8)); // LD B,(HL)
                return 7 * T_STATE;
            case 0x47:
                regB = regA;
                return 4 * T_STATE;
            case 0x48:
                regC = regB;
                return 4 * T_STATE;
            case 0x49:
                return 4 * T_STATE; // LD C,C
            case 0x4A:
                regC = regD;
                return 4 * T_STATE;
            case 0x4B:
                regC = regE;
                return 4 * T_STATE;
            case 0x4C:
                regC = regH;
                return 4 * T_STATE;
            case 0x4D:
                regC = regL;
                return 4 * T_STATE;
            case 0x4E:
                regC = memory.read(regL | (regH << 8)); // LD C,(HL)
                return 7 * T_STATE;
            case 0x4F:
                regC = regA;
                return 4 * T_STATE;
            case 0x50:
                regD = regB;
                return 4 * T_STATE;
            case 0x51:
                regD = regC;
                return 4 * T_STATE;
            case 0x52:
                return 4 * T_STATE; // LD D,D
            case 0x53:
                regD = regE;
                return 4 * T_STATE;
            case 0x54:
                regD = regH;
                return 4 * T_STATE;
            case 0x55:
                regD = regL;
                return 4 * T_STATE;
            case 0x56:
                regD = memory.read(regL | (regH << 8)); // LD D,(HL)
                return 7 * T_STATE;
            case 0x57:
                regD = regA;
                return 4 * T_STATE;
            case 0x58:
                regE = regB;
                return 4 * T_STATE;
            case 0x59:
                regE = regC;
                return 4 * T_STATE;
            case 0x5A:
                regE = regD;
                return 4 * T_STATE;
            case 0x5B:
                return 4 * T_STATE; // LD E,E
            case 0x5C:
                regE = regH;
                return 4 * T_STATE;
            case 0x5D:
                regE = regL;
                return 4 * T_STATE;
            case 0x5E:
                regE = memory.read(regL | (regH << 8)); // LD E,(HL)
                return 7 * T_STATE;
            case 0x5F:
                regE = regA;
                return 4 * T_STATE;
            case 0x60:
                regH = regB;
                return 4 * T_STATE;
            case 0x61:
                regH = regC;
                return 4 * T_STATE;
            case 0x62:
                regH = regD;
                return 4 * T_STATE;
            case 0x63:
                regH = regE;
                return 4 * T_STATE;
            case 0x64:
                return 4 * T_STATE; // LD H,H
            case 0x65:
                regH = regL;
                return 4 * T_STATE;
            case 0x66:
                regH = memory.read(regL | (regH << 8)); // LD H,(HL)
                return 7 * T_STATE;
            case 0x67:
                regH = regA;
                return 4 * T_STATE;
            case 0x68:
                regL = regB;
                return 4 * T_STATE;
            case 0x69:
                regL = regC;
                return 4 * T_STATE;
            case 0x6A:
                regL = regD;
                return 4 * T_STATE;
            case 0x6B:
                regL = regE;
                return 4 * T_STATE;
            case 0x6C:
                regL = regH;
                return 4 * T_STATE;
            case 0x6D:
                return 4 * T_STATE; // LD L,L
            case 0x6E:
                regL = memory.read(regL | (regH << 8)); // LD L,(HL)
                return 7 * T_STATE;
            case 0x6F:
                regL = regA;
                return 4 * T_STATE;
            case 0x70:
                // Stores to (HL) take the source register; LD (HL),H and LD (HL),L store bytes of
                // the address itself.
                memory.write((regL | (regH << 8)), regB); // LD (HL),B
                return 7 * T_STATE;
            case 0x71:
                memory.write((regL | (regH << 8)), regC); // LD (HL),C
                return 7 * T_STATE;
            case 0x72:
                memory.write((regL | (regH << 8)), regD); // LD (HL),D
                return 7 * T_STATE;
            case 0x73:
                memory.write((regL | (regH << 8)), regE); // LD (HL),E
                return 7 * T_STATE;
            case 0x74:
                memory.write((regL | (regH << 8)), regH); // LD (HL),H
                return 7 * T_STATE;
            case 0x75:
                memory.write((regL | (regH << 8)), regL); // LD (HL),L
                return 7 * T_STATE;
            case 0x76:
                // HALT
                halted = true;
                // With stopOnHalt, HALT also writes 4 to both enables, the same values EI writes.
                // Later sampling therefore sees interrupts enabled, and isHaltState returns true.
                if (stopOnHalt) {
                    extraWaits = 4;
                    waitStates = 4;
                }
                return 4 * T_STATE;
            case 0x77:
                memory.write((regL | (regH << 8)), regA); // LD (HL),A
                return 7 * T_STATE;
            case 0x78:
                regA = regB;
                return 4 * T_STATE;
            case 0x79:
                regA = regC;
                return 4 * T_STATE;
            case 0x7A:
                regA = regD;
                return 4 * T_STATE;
            case 0x7B:
                regA = regE;
                return 4 * T_STATE;
            case 0x7C:
                regA = regH;
                return 4 * T_STATE;
            case 0x7D:
                regA = regL;
                return 4 * T_STATE;
            case 0x7E:
                regA = memory.read(regL | (regH << 8)); // LD A,(HL)
                return 7 * T_STATE;
            case 0x7F:
                return 4 * T_STATE; // LD A,A
            case 0x80:
                // The ADD, ADC, SUB, SBC and CP groups take their operand in the order B, C, D, E,
                // H, L, (HL), A. ADD replaces all of F from addTable.
                addA(regB);
                return 4 * T_STATE; // ADD A,B
            case 0x81:
                addA(regC);
                return 4 * T_STATE; // ADD A,C
            case 0x82:
                addA(regD);
                return 4 * T_STATE; // ADD A,D
            case 0x83:
                addA(regE);
                return 4 * T_STATE; // ADD A,E
            case 0x84:
                addA(regH);
                return 4 * T_STATE; // ADD A,H
            case 0x85:
                addA(regL);
                return 4 * T_STATE; // ADD A,L
            case 0x86:
                addA(memory.read(regL | (regH << 8))); // ADD A,(HL)
                return 7 * T_STATE;
            case 0x87:
                addA(regA);
                return 4 * T_STATE; // ADD A,A
            case 0x88:
                // adcA uses the current carry as the table plane, so ADC A,A with C set gives 2 *
                // A + 1.
                adcA(regB);
                return 4 * T_STATE; // ADC A,B
            case 0x89:
                adcA(regC);
                return 4 * T_STATE; // ADC A,C
            case 0x8A:
                adcA(regD);
                return 4 * T_STATE; // ADC A,D
            case 0x8B:
                adcA(regE);
                return 4 * T_STATE; // ADC A,E
            case 0x8C:
                adcA(regH);
                return 4 * T_STATE; // ADC A,H
            case 0x8D:
                adcA(regL);
                return 4 * T_STATE; // ADC A,L
            case 0x8E:
                adcA(memory.read(regL | (regH << 8))); // ADC A,(HL)
                return 7 * T_STATE;
            case 0x8F:
                adcA(regA);
                return 4 * T_STATE; // ADC A,A
            case 0x90:
                // SUB A gives 0 with Z and N set and C clear.
                subA(regB);
                return 4 * T_STATE; // SUB B
            case 0x91:
                subA(regC);
                return 4 * T_STATE; // SUB C
            case 0x92:
                subA(regD);
                return 4 * T_STATE; // SUB D
            case 0x93:
                subA(regE);
                return 4 * T_STATE; // SUB E
            case 0x94:
                subA(regH);
                return 4 * T_STATE; // SUB H
            case 0x95:
                subA(regL);
                return 4 * T_STATE; // SUB L
            case 0x96:
                subA(memory.read(regL | (regH << 8))); // SUB (HL)
                return 7 * T_STATE;
            case 0x97:
                subA(regA);
                return 4 * T_STATE; // SUB A
            case 0x98:
                // SBC A,A gives 0x00 when C is clear and 0xFF when C is set.
                sbcA(regB);
                return 4 * T_STATE; // SBC A,B
            case 0x99:
                sbcA(regC);
                return 4 * T_STATE; // SBC A,C
            case 0x9A:
                sbcA(regD);
                return 4 * T_STATE; // SBC A,D
            case 0x9B:
                sbcA(regE);
                return 4 * T_STATE; // SBC A,E
            case 0x9C:
                sbcA(regH);
                return 4 * T_STATE; // SBC A,H
            case 0x9D:
                sbcA(regL);
                return 4 * T_STATE; // SBC A,L
            case 0x9E:
                sbcA(memory.read(regL | (regH << 8))); // SBC A,(HL)
                return 7 * T_STATE;
            case 0x9F:
                sbcA(regA);
                return 4 * T_STATE; // SBC A,A
            case 0xA0:
                regA &= regB; // AND B
                // The AND is done inline, and logicalAnd only sets F from the result: H set, N and
                // C cleared, and S, Z, P/V and bits 5 and 3 taken from A.
                logicalAnd(regA);
                return 4 * T_STATE;
            case 0xA1:
                regA &= regC; // AND C
                logicalAnd(regA);
                return 4 * T_STATE;
            case 0xA2:
                regA &= regD; // AND D
                logicalAnd(regA);
                return 4 * T_STATE;
            case 0xA3:
                regA &= regE; // AND E
                logicalAnd(regA);
                return 4 * T_STATE;
            case 0xA4:
                regA &= regH; // AND H
                logicalAnd(regA);
                return 4 * T_STATE;
            case 0xA5:
                regA &= regL; // AND L
                logicalAnd(regA);
                return 4 * T_STATE;
            case 0xA6:
                regA &= memory.read(regL | (regH << 8)); // AND (HL)
                logicalAnd(regA);
                return 7 * T_STATE;
            case 0xA7:
                // AND A == LD A,A
                logicalAnd(regA);
                // A & A is A, so only flags are set.
                return 4 * T_STATE;
            case 0xA8:
                regA ^= regB; // XOR B
                // XOR and OR leave the same flags, with H, N and C cleared, so both use logicalOr.
                logicalOr(regA);
                return 4 * T_STATE;
            case 0xA9:
                regA ^= regC; // XOR C
                logicalOr(regA);
                return 4 * T_STATE;
            case 0xAA:
                regA ^= regD; // XOR D
                logicalOr(regA);
                return 4 * T_STATE;
            case 0xAB:
                regA ^= regE; // XOR E
                logicalOr(regA);
                return 4 * T_STATE;
            case 0xAC:
                regA ^= regH; // XOR H
                logicalOr(regA);
                return 4 * T_STATE;
            case 0xAD:
                regA ^= regL; // XOR L
                logicalOr(regA);
                return 4 * T_STATE;
            case 0xAE:
                regA ^= memory.read(regL | (regH << 8)); // XOR (HL)
                logicalOr(regA);
                return 7 * T_STATE;
            case 0xAF:
                // XOR A
                regA = 0;
                // XOR A always yields 0, so A is cleared directly and F becomes szpFlags[0], with
                // Z and P/V set.
                logicalOr(regA);
                return 4 * T_STATE;
            case 0xB0:
                regA |= regB; // OR B
                logicalOr(regA);
                return 4 * T_STATE;
            case 0xB1:
                regA |= regC; // OR C
                logicalOr(regA);
                return 4 * T_STATE;
            case 0xB2:
                regA |= regD; // OR D
                logicalOr(regA);
                return 4 * T_STATE;
            case 0xB3:
                regA |= regE; // OR E
                logicalOr(regA);
                return 4 * T_STATE;
            case 0xB4:
                regA |= regH; // OR H
                logicalOr(regA);
                return 4 * T_STATE;
            case 0xB5:
                regA |= regL; // OR L
                logicalOr(regA);
                return 4 * T_STATE;
            case 0xB6:
                regA |= memory.read(regL | (regH << 8)); // OR (HL)
                logicalOr(regA);
                return 7 * T_STATE;
            case 0xB7:
                // OR A
                logicalOr(regA);
                return 4 * T_STATE;
            case 0xB8:
                // compareA sets flags as for A minus the operand but leaves A unchanged.
                compareA(regB);
                return 4 * T_STATE; // CP B
            case 0xB9:
                compareA(regC);
                return 4 * T_STATE; // CP C
            case 0xBA:
                compareA(regD);
                return 4 * T_STATE; // CP D
            case 0xBB:
                compareA(regE);
                return 4 * T_STATE; // CP E
            case 0xBC:
                compareA(regH);
                return 4 * T_STATE; // CP H
            case 0xBD:
                compareA(regL);
                return 4 * T_STATE; // CP L
            case 0xBE:
                compareA(memory.read(regL | (regH << 8))); // (CP HL)
                return 7 * T_STATE;
            case 0xBF:
                compareA(regA);
                return 4 * T_STATE; // CP A
            case 0xC0:
                // Conditional returns pop only when taken; a taken return costs 11 T-states and an
                // untaken one 5.
                return returnIf((regF & FLAG_Z) == 0); // RET NZ
            case 0xC1:
                // The lower stack address holds the low byte, so C is popped before B.
                regC = popByte(); // POP BC
                regB = popByte();
                return 10 * T_STATE;
            case 0xC2:
                // jumpIf reads the target and sets memPtr whether or not the jump is taken.
                return jumpIf((regF & FLAG_Z) == 0); // JP NZ,nn
            case 0xC3:
                // The target also goes into memPtr. pc is not advanced past the operand because it
                // is replaced.
                pc = memPtr = memory.read(pc) | (memory.read(pc + 1 & 0xFFFF) << 8); // JP nn
                return 10 * T_STATE;
            case 0xC4:
                // callIf advances pc past the operand before deciding, so a taken call pushes the
                // address of the next instruction.
                return callIf((regF & FLAG_Z) == 0); // CALL NZ,nn
            case 0xC5:
                // pushWord takes the low byte first and stores it at the lower address.
                pushWord(regC, regB); // PUSH BC
                return 11 * T_STATE;
            case 0xC6:
                addA(fetchByte()); // ADD A,n
                return 7 * T_STATE;
            case 0xC7:
                // RST pushes the address after its single byte and jumps to a fixed address,
                // leaving memPtr unchanged.
                pushPc();
                pc = 0x00; // RST $0
                return 11 * T_STATE;
            case 0xC8:
                return returnIf((regF & FLAG_Z) == FLAG_Z); // RET Z
            case 0xC9:
                // Pops into pc and memPtr, with the high-byte address wrapping, then releases two
                // stack bytes.
                pc = memPtr = memory.read(sp) | (memory.read(sp + 1 & 0xFFFF) << 8); // RET
                sp = (sp + 2) & 0xFFFF;
                return 10 * T_STATE;
            case 0xCA:
                return jumpIf((regF & FLAG_Z) == FLAG_Z); // JP Z,nn
            case 0xCB: // CB prefixed instructions
                // executeCB fetches its own second byte with another refresh increment.
                return executeCB();
            case 0xCC:
                return callIf((regF & FLAG_Z) == FLAG_Z); // CALL Z,nn
            case 0xCD:
                // The target is read first, pc then moves past the operand, and that address is
                // pushed before pc takes the target.
                memPtr = memory.read(pc) | (memory.read(pc + 1 & 0xFFFF) << 8); // CALL nn
                pc = pc + 2 & 0xFFFF;
                pushPc();
                pc = memPtr;
                return 17 * T_STATE;
            case 0xCE:
                adcA(fetchByte()); // ADC A,n
                return 7 * T_STATE;
            case 0xCF:
                pushPc();
                pc = 0x08; // RST $8
                return 11 * T_STATE;
            case 0xD0:
                return returnIf((regF & FLAG_CF) == 0); // RET NC
            case 0xD1:
                regE = popByte(); // POP DE
                regD = popByte();
                return 10 * T_STATE;
            case 0xD2:
                return jumpIf((regF & FLAG_CF) == 0); // JP NC,nn
            case 0xD3:
                // The port address has n in the low byte and A in the high byte. Example: A = 0x12
                // and n = 0xFE give port 0x12FE. No flags change.
                ports.write(fetchByte() | (regA << 8), regA); // OUT (n),A
                return 11 * T_STATE;
            case 0xD4:
                return callIf((regF & FLAG_CF) == 0); // CALL NC,nn
            case 0xD5:
                pushWord(regE, regD); // PUSH DE
                return 11 * T_STATE;
            case 0xD6:
                subA(fetchByte()); // SUB n
                return 7 * T_STATE;
            case 0xD7:
                pushPc();
                pc = 0x10; // RST $10
                return 11 * T_STATE;
            case 0xD8:
                return returnIf((regF & FLAG_CF) == FLAG_CF); // RET C
            case 0xD9:
                // EXX
                {
                    // EXX exchanges B, C, D, E, H and L with the alternates by triple XOR; A, F,
                    // IX and IY are not touched.
                    regB ^= altB;
                    altB ^= regB;
                    regB ^= altB;
                    regC ^= altC;
                    altC ^= regC;
                    regC ^= altC;
                    regD ^= altD;
                    altD ^= regD;
                    regD ^= altD;
                    regE ^= altE;
                    altE ^= regE;
                    regE ^= altE;
                    regH ^= altH;
                    altH ^= regH;
                    regH ^= altH;
                    regL ^= altL;
                    altL ^= regL;
                    regL ^= altL;
                }
                return 4 * T_STATE;
            case 0xDA:
                return jumpIf((regF & FLAG_CF) == FLAG_CF); // JP C,nn
            case 0xDB: // I/O
                // The port address uses A before the read replaces it, and no flags change, unlike
                // IN r,(C).
                regA = ports.read(fetchByte() | (regA << 8)); // IN A,(n)
                return 11 * T_STATE;
            case 0xDC:
                return callIf((regF & FLAG_CF) == FLAG_CF); // CALL C,nn
            case 0xDD: // IX prefixed instructions
                return executeDD();
            case 0xDE:
                sbcA(fetchByte()); // SBC A,n
                return 7 * T_STATE;
            case 0xDF:
                pushPc();
                pc = 0x18; // RST $18
                return 11 * T_STATE;
            case 0xE0:
                // Parity conditions test FLAG_PV, which holds parity after logic operations and
                // overflow after arithmetic.
                return returnIf((regF & FLAG_PV) == 0); // RET PO (odd parity)
            case 0xE1:
                // POP HL
                regL = popByte();
                // L was popped first from the lower address.
                regH = popByte();
                return 10 * T_STATE;
            case 0xE2:
                return jumpIf((regF & FLAG_PV) == 0); // JP PO,nn
            case 0xE3:
                // EX (SP),HL
                {
                    // The byte at sp swaps with L and the byte at sp + 1, wrapped, with H. sp
                    // itself is unchanged and no flags change.
                    int tSp = sp + 1 & 0xFFFF;
                    int th = memory.read(sp);
                    memory.write(sp, regL);
                    regL = th;
                    th = memory.read(tSp);
                    memory.write(tSp, regH);
                    regH = th;
                }
                return 19 * T_STATE;
            case 0xE4:
                return callIf((regF & FLAG_PV) == 0); // CALL PO,nn
            case 0xE5:
                pushWord(regL, regH); // PUSH HL
                return 11 * T_STATE;
            case 0xE6:
                regA &= fetchByte(); // AND n
                logicalAnd(regA);
                return 7 * T_STATE;
            case 0xE7:
                pushPc();
                pc = 0x20; // RST $20
                return 11 * T_STATE;
            case 0xE8:
                return returnIf((regF & FLAG_PV) == FLAG_PV); // RET PE (even parity)
            case 0xE9:
                // Jumps to the value of HL itself, not to a word read from memory at HL.
                pc = regL | (regH << 8); // JP (HL)
                return 4 * T_STATE;
            case 0xEA:
                return jumpIf((regF & FLAG_PV) == FLAG_PV); // JP PE,nn
            case 0xEB:
                // EX DE,HL
                {
                    // Exchanges DE and HL byte by byte through one temporary; the alternate set is
                    // not involved.
                    int tmpR = regD;
                    regD = regH;
                    regH = tmpR;
                    tmpR = regE;
                    regE = regL;
                    regL = tmpR;
                }
                return 4 * T_STATE;
            case 0xEC:
                return callIf((regF & FLAG_PV) == FLAG_PV); // CALL PE,nn
            case 0xED: // ED prefixed instructions
                // executeED may return after only the prefix if its next byte is unmapped.
                return executeED();
            case 0xEE:
                regA ^= fetchByte(); // XOR n
                logicalOr(regA);
                return 7 * T_STATE;
            case 0xEF:
                pushPc();
                pc = 0x28; // RST $28
                return 11 * T_STATE;
            case 0xF0:
                // Sign conditions test bit 7 of F.
                return returnIf((regF & FLAG_S) == 0); // RET P (sign positive)
            case 0xF1:
                // POP AF
                regF = popByte();
                // F came from the lower address, so POP AF restores exactly what PUSH AF stored.
                regA = popByte();
                return 10 * T_STATE;
            case 0xF2:
                return jumpIf((regF & FLAG_S) == 0); // JP P,nn
            case 0xF3: // DI
                // Clears both enables and drops an interrupt already sampled on this call, so the
                // next call does not accept it.
                extraWaits = 0; // reset flip flop and interrupt level
                waitStates = 0;
                interruptPending = false;
                return 4 * T_STATE;
            case 0xF4:
                return callIf((regF & FLAG_S) == 0); // CALL P,nn
            case 0xF5:
                // PUSH AF
                pushWord(regF, regA);
                // regF is the low byte and lands at the lower stack address.
                return 11 * T_STATE;
            case 0xF6:
                regA |= fetchByte(); // OR n
                logicalOr(regA);
                return 7 * T_STATE;
            case 0xF7:
                pushPc();
                pc = 0x30; // RST $30
                return 11 * T_STATE;
            case 0xF8:
                return returnIf((regF & FLAG_S) == FLAG_S); // RET M (sign negative)
            case 0xF9:
                // Copies HL into sp; no flags change.
                sp = regL | (regH << 8); // LD SP,HL
                return 6 * T_STATE;
            case 0xFA:
                return jumpIf((regF & FLAG_S) == FLAG_S); // JP M,nn
            case 0xFB: // EI
                // Both enables become 4. This call's sample was taken before this point, so
                // acceptance can happen only after the next instruction.
                extraWaits = 4; // set both interrupt flip flops
                waitStates = 4;
                return 4 * T_STATE;
            case 0xFC:
                return callIf((regF & FLAG_S) == FLAG_S); // CALL M,nn
            case 0xFD: // FD prefixed instructions
                // executeFD shares ddOpcodeMask with executeDD.
                return executeFD();
            case 0xFE:
                // CP n compares A with the immediate and takes bits 5 and 3 from n.
                compareA(fetchByte()); // CP n
                return 7 * T_STATE;
            case 0xFF:
                // RST $38
                pushPc();
                // Pushes the address after the RST byte and jumps to 0x38.
                pc = 0x38;
                return 11 * T_STATE;
            default:
                return 4 * T_STATE;
        }
    }

    /**
     * Executes the byte after CB with one more refresh increment and fetch, then a switch over all
     * 256 values. The values fall in groups of eight per operation, with the operand order B, C,
     * D, E, H, L, (HL), A. Register forms cost 8 T-states, (HL) forms 15, and BIT on (HL) 12. The
     * local opcode first holds the fetch address and is later reused for HL in the memory forms.
     */
    private int executeCB() {
        regR = (regR & 0x80) | ((regR + 1) & 0x7F); // increment refresh
        int opcode = pc; // read single byte instruction
        pc = (pc + 1) & 0xFFFF;
        switch (memory.fetchOpcode(opcode)) {
            case 0x000:
                // RLC rotates bit 7 into bit 0 and C, and unlike RLCA it sets S, Z and P/V from
                // the result.
                regB = rotateLeftCircular(regB); // RLC B
                return 8 * T_STATE;
            case 0x001:
                regC = rotateLeftCircular(regC); // RLC C
                return 8 * T_STATE;
            case 0x002:
                regD = rotateLeftCircular(regD); // RLC D
                return 8 * T_STATE;
            case 0x003:
                regE = rotateLeftCircular(regE); // RLC E
                return 8 * T_STATE;
            case 0x004:
                regH = rotateLeftCircular(regH); // RLC H
                return 8 * T_STATE;
            case 0x005:
                regL = rotateLeftCircular(regL); // RLC L
                return 8 * T_STATE;
            case 0x006:
                opcode = regL | (regH << 8);
                // The HL address is computed into the reused local, so the read and the write hit
                // the same byte.
                memory.write(opcode, rotateLeftCircular(memory.read(opcode))); // RLC (HL)
                return 15 * T_STATE;
            case 0x007:
                regA = rotateLeftCircular(regA); // RLC A
                return 8 * T_STATE;
            case 0x008:
                // RRC rotates bit 0 into bit 7 and C.
                regB = rotateRightCircular(regB); // RRC B
                return 8 * T_STATE;
            case 0x009:
                regC = rotateRightCircular(regC); // RRC C
                return 8 * T_STATE;
            case 0x00A:
                regD = rotateRightCircular(regD); // RRC D
                return 8 * T_STATE;
            case 0x00B:
                regE = rotateRightCircular(regE); // RRC E
                return 8 * T_STATE;
            case 0x00C:
                regH = rotateRightCircular(regH); // RRC H
                return 8 * T_STATE;
            case 0x00D:
                regL = rotateRightCircular(regL); // RRC L
                return 8 * T_STATE;
            case 0x00E:
                opcode = regL | (regH << 8);
                memory.write(opcode, rotateRightCircular(memory.read(opcode))); // RRC (HL)
                return 15 * T_STATE;
            case 0x00F:
                regA = rotateRightCircular(regA); // RRC A
                return 8 * T_STATE;
            case 0x010:
                // RL rotates through the carry: the old C enters bit 0 and the old bit 7 becomes
                // C.
                regB = rotateLeft(regB); // RL B
                return 8 * T_STATE;
            case 0x011:
                regC = rotateLeft(regC); // RL C
                return 8 * T_STATE;
            case 0x012:
                regD = rotateLeft(regD); // RL D
                return 8 * T_STATE;
            case 0x013:
                regE = rotateLeft(regE); // RL E
                return 8 * T_STATE;
            case 0x014:
                regH = rotateLeft(regH); // RL H
                return 8 * T_STATE;
            case 0x015:
                regL = rotateLeft(regL); // RL L
                return 8 * T_STATE;
            case 0x016:
                opcode = regL | (regH << 8);
                memory.write(opcode, rotateLeft(memory.read(opcode))); // RL (HL)
                return 15 * T_STATE;
            case 0x017:
                regA = rotateLeft(regA); // RL A
                return 8 * T_STATE;
            case 0x018:
                // RR rotates through the carry: the old C enters bit 7 and the old bit 0 becomes
                // C.
                regB = rotateRight(regB); // RR B
                return 8 * T_STATE;
            case 0x019:
                regC = rotateRight(regC); // RR C
                return 8 * T_STATE;
            case 0x01A:
                regD = rotateRight(regD); // RR D
                return 8 * T_STATE;
            case 0x01B:
                regE = rotateRight(regE); // RR E
                return 8 * T_STATE;
            case 0x01C:
                regH = rotateRight(regH); // RR H
                return 8 * T_STATE;
            case 0x01D:
                regL = rotateRight(regL); // RR L
                return 8 * T_STATE;
            case 0x01E:
                opcode = regL | (regH << 8);
                memory.write(opcode, rotateRight(memory.read(opcode))); // RR (HL)
                return 15 * T_STATE;
            case 0x01F:
                regA = rotateRight(regA); // RR A
                return 8 * T_STATE;
            case 0x020:
                // SLA shifts a 0 into bit 0 and bit 7 out into C.
                regB = shiftLeftArith(regB); // SLA B
                return 8 * T_STATE;
            case 0x021:
                regC = shiftLeftArith(regC); // SLA C
                return 8 * T_STATE;
            case 0x022:
                regD = shiftLeftArith(regD); // SLA D
                return 8 * T_STATE;
            case 0x023:
                regE = shiftLeftArith(regE); // SLA E
                return 8 * T_STATE;
            case 0x024:
                regH = shiftLeftArith(regH); // SLA H
                return 8 * T_STATE;
            case 0x025:
                regL = shiftLeftArith(regL); // SLA L
                return 8 * T_STATE;
            case 0x026:
                opcode = regL | (regH << 8);
                memory.write(opcode, shiftLeftArith(memory.read(opcode))); // SLA (HL)
                return 15 * T_STATE;
            case 0x027:
                regA = shiftLeftArith(regA); // SLA A
                return 8 * T_STATE;
            case 0x028:
                // SRA keeps bit 7 and shifts bit 0 into C, so 0x81 becomes 0xC0 with C set.
                regB = shiftRightArith(regB); // SRA B
                return 8 * T_STATE;
            case 0x029:
                regC = shiftRightArith(regC); // SRA C
                return 8 * T_STATE;
            case 0x02A:
                regD = shiftRightArith(regD); // SRA D
                return 8 * T_STATE;
            case 0x02B:
                regE = shiftRightArith(regE); // SRA E
                return 8 * T_STATE;
            case 0x02C:
                regH = shiftRightArith(regH); // SRA H
                return 8 * T_STATE;
            case 0x02D:
                regL = shiftRightArith(regL); // SRA L
                return 8 * T_STATE;
            case 0x02E:
                opcode = regL | (regH << 8);
                memory.write(opcode, shiftRightArith(memory.read(opcode))); // SRA (HL)
                return 15 * T_STATE;
            case 0x02F:
                regA = shiftRightArith(regA); // SRA A
                return 8 * T_STATE;
            case 0x030:
                // SLL shifts a 1 into bit 0, so 0x80 becomes 0x01 with C set.
                regB = shiftLeftLogical(regB); // SLL B
                return 8 * T_STATE;
            case 0x031:
                regC = shiftLeftLogical(regC); // SLL C
                return 8 * T_STATE;
            case 0x032:
                regD = shiftLeftLogical(regD); // SLL D
                return 8 * T_STATE;
            case 0x033:
                regE = shiftLeftLogical(regE); // SLL E
                return 8 * T_STATE;
            case 0x034:
                regH = shiftLeftLogical(regH); // SLL H
                return 8 * T_STATE;
            case 0x035:
                regL = shiftLeftLogical(regL); // SLL L
                return 8 * T_STATE;
            case 0x036:
                opcode = regL | (regH << 8);
                memory.write(opcode, shiftLeftLogical(memory.read(opcode))); // SLL (HL)
                return 15 * T_STATE;
            case 0x037:
                regA = shiftLeftLogical(regA); // SLL A
                return 8 * T_STATE;
            case 0x038:
                // SRL shifts a 0 into bit 7, so 0x81 becomes 0x40 with C set.
                regB = shiftRightLogical(regB); // SRL B
                return 8 * T_STATE;
            case 0x039:
                regC = shiftRightLogical(regC); // SRL C
                return 8 * T_STATE;
            case 0x03A:
                regD = shiftRightLogical(regD); // SRL D
                return 8 * T_STATE;
            case 0x03B:
                regE = shiftRightLogical(regE); // SRL E
                return 8 * T_STATE;
            case 0x03C:
                regH = shiftRightLogical(regH); // SRL H
                return 8 * T_STATE;
            case 0x03D:
                regL = shiftRightLogical(regL); // SRL L
                return 8 * T_STATE;
            case 0x03E:
                opcode = regL | (regH << 8);
                memory.write(opcode, shiftRightLogical(memory.read(opcode))); // SRL (HL)
                return 15 * T_STATE;
            case 0x03F:
                regA = shiftRightLogical(regA); // SRL A
                return 8 * T_STATE;
            case 0x040:
                // BIT leaves the register unchanged; bits 5 and 3 of F come from the tested
                // register.
                testBit(0x01, regB); // BIT 0,B
                return 8 * T_STATE;
            case 0x041:
                testBit(0x01, regC); // BIT 0,C
                return 8 * T_STATE;
            case 0x042:
                testBit(0x01, regD); // BIT 0,D
                return 8 * T_STATE;
            case 0x043:
                testBit(0x01, regE); // BIT 0,E
                return 8 * T_STATE;
            case 0x044:
                testBit(0x01, regH); // BIT 0,H
                return 8 * T_STATE;
            case 0x045:
                testBit(0x01, regL); // BIT 0,L
                return 8 * T_STATE;
            case 0x046:
                // testBitIndexed takes bits 5 and 3 from the high byte of memPtr, which holds
                // whatever the last instruction that sets memPtr left there.
                testBitIndexed(0x01, memory.read(regL | (regH << 8))); // BIT 0,(HL)
                return 12 * T_STATE;
            case 0x047:
                testBit(0x01, regA); // BIT 0,A
                return 8 * T_STATE;
            case 0x048:
                testBit(0x02, regB); // BIT 1,B
                return 8 * T_STATE;
            case 0x049:
                testBit(0x02, regC); // BIT 1,C
                return 8 * T_STATE;
            case 0x04A:
                testBit(0x02, regD); // BIT 1,D
                return 8 * T_STATE;
            case 0x04B:
                testBit(0x02, regE); // BIT 1,E
                return 8 * T_STATE;
            case 0x04C:
                testBit(0x02, regH); // BIT 1,H
                return 8 * T_STATE;
            case 0x04D:
                testBit(0x02, regL); // BIT 1,L
                return 8 * T_STATE;
            case 0x04E:
                testBitIndexed(0x02, memory.read(regL | (regH << 8))); // BIT 1,(HL)
                return 12 * T_STATE;
            case 0x04F:
                testBit(0x02, regA); // BIT 1,A
                return 8 * T_STATE;
            case 0x050:
                testBit(0x04, regB); // BIT 2,B
                return 8 * T_STATE;
            case 0x051:
                testBit(0x04, regC); // BIT 2,C
                return 8 * T_STATE;
            case 0x052:
                testBit(0x04, regD); // BIT 2,D
                return 8 * T_STATE;
            case 0x053:
                testBit(0x04, regE); // BIT 2,E
                return 8 * T_STATE;
            case 0x054:
                testBit(0x04, regH); // BIT 2,H
                return 8 * T_STATE;
            case 0x055:
                testBit(0x04, regL); // BIT 2,L
                return 8 * T_STATE;
            case 0x056:
                testBitIndexed(0x04, memory.read(regL | (regH << 8))); // BIT 2,(HL)
                return 12 * T_STATE;
            case 0x057:
                testBit(0x04, regA); // BIT 2,A
                return 8 * T_STATE;
            case 0x058:
                testBit(0x08, regB); // BIT 3,B
                return 8 * T_STATE;
            case 0x059:
                testBit(0x08, regC); // BIT 3,C
                return 8 * T_STATE;
            case 0x05A:
                testBit(0x08, regD); // BIT 3,D
                return 8 * T_STATE;
            case 0x05B:
                testBit(0x08, regE); // BIT 3,E
                return 8 * T_STATE;
            case 0x05C:
                testBit(0x08, regH); // BIT 3,H
                return 8 * T_STATE;
            case 0x05D:
                testBit(0x08, regL); // BIT 3,L
                return 8 * T_STATE;
            case 0x05E:
                testBitIndexed(0x08, memory.read(regL | (regH << 8))); // BIT 3,(HL)
                return 12 * T_STATE;
            case 0x05F:
                testBit(0x08, regA); // BIT 3,A
                return 8 * T_STATE;
            case 0x060:
                testBit(0x10, regB); // BIT 4,B
                return 8 * T_STATE;
            case 0x061:
                testBit(0x10, regC); // BIT 4,C
                return 8 * T_STATE;
            case 0x062:
                testBit(0x10, regD); // BIT 4,D
                return 8 * T_STATE;
            case 0x063:
                testBit(0x10, regE); // BIT 4,E
                return 8 * T_STATE;
            case 0x064:
                testBit(0x10, regH); // BIT 4,H
                return 8 * T_STATE;
            case 0x065:
                testBit(0x10, regL); // BIT 4,L
                return 8 * T_STATE;
            case 0x066:
                testBitIndexed(0x10, memory.read(regL | (regH << 8))); // BIT 4,(HL)
                return 12 * T_STATE;
            case 0x067:
                testBit(0x10, regA); // BIT 4,A
                return 8 * T_STATE;
            case 0x068:
                testBit(0x20, regB); // BIT 5,B
                return 8 * T_STATE;
            case 0x069:
                testBit(0x20, regC); // BIT 5,C
                return 8 * T_STATE;
            case 0x06A:
                testBit(0x20, regD); // BIT 5,D
                return 8 * T_STATE;
            case 0x06B:
                testBit(0x20, regE); // BIT 5,E
                return 8 * T_STATE;
            case 0x06C:
                testBit(0x20, regH); // BIT 5,H
                return 8 * T_STATE;
            case 0x06D:
                testBit(0x20, regL); // BIT 5,L
                return 8 * T_STATE;
            case 0x06E:
                testBitIndexed(0x20, memory.read(regL | (regH << 8))); // BIT 5,(HL)
                return 12 * T_STATE;
            case 0x06F:
                testBit(0x20, regA); // BIT 5,A
                return 8 * T_STATE;
            case 0x070:
                testBit(0x40, regB); // BIT 6,B
                return 8 * T_STATE;
            case 0x071:
                testBit(0x40, regC); // BIT 6,C
                return 8 * T_STATE;
            case 0x072:
                testBit(0x40, regD); // BIT 6,D
                return 8 * T_STATE;
            case 0x073:
                testBit(0x40, regE); // BIT 6,E
                return 8 * T_STATE;
            case 0x074:
                testBit(0x40, regH); // BIT 6,H
                return 8 * T_STATE;
            case 0x075:
                testBit(0x40, regL); // BIT 6,L
                return 8 * T_STATE;
            case 0x076:
                testBitIndexed(0x40, memory.read(regL | (regH << 8))); // BIT 6,(HL)
                return 12 * T_STATE;
            case 0x077:
                testBit(0x40, regA); // BIT 6,A
                return 8 * T_STATE;
            case 0x078:
                testBit(0x80, regB); // BIT 7,B
                return 8 * T_STATE;
            case 0x079:
                testBit(0x80, regC); // BIT 7,C
                return 8 * T_STATE;
            case 0x07A:
                testBit(0x80, regD); // BIT 7,D
                return 8 * T_STATE;
            case 0x07B:
                testBit(0x80, regE); // BIT 7,E
                return 8 * T_STATE;
            case 0x07C:
                testBit(0x80, regH); // BIT 7,H
                return 8 * T_STATE;
            case 0x07D:
                testBit(0x80, regL); // BIT 7,L
                return 8 * T_STATE;
            case 0x07E:
                testBitIndexed(0x80, memory.read(regL | (regH << 8))); // BIT 7,(HL)
                return 12 * T_STATE;
            case 0x07F:
                testBit(0x80, regA); // BIT 7,A
                return 8 * T_STATE;
            case 0x080:
                // RES clears one bit with an inverted mask and changes no flags; the mask is 0xFF
                // with bit n zero.
                regB &= 0xFE; // RES 0,B
                return 8 * T_STATE;
            case 0x081:
                regC &= 0xFE; // RES 0,C
                return 8 * T_STATE;
            case 0x082:
                regD &= 0xFE; // RES 0,D
                return 8 * T_STATE;
            case 0x083:
                regE &= 0xFE; // RES 0,E
                return 8 * T_STATE;
            case 0x084:
                regH &= 0xFE; // RES 0,H
                return 8 * T_STATE;
            case 0x085:
                regL &= 0xFE; // RES 0,L
                return 8 * T_STATE;
            case 0x086:
                opcode = regL | (regH << 8);
                // Reads, masks and writes back at HL, for 15 T-states.
                memory.write(opcode, memory.read(opcode) & 0x00FE); // RES 0,(HL)
                return 15 * T_STATE;
            case 0x087:
                regA &= 0xFE; // RES 0,A
                return 8 * T_STATE;
            case 0x088:
                regB &= 0xFD; // RES 1,B
                return 8 * T_STATE;
            case 0x089:
                regC &= 0xFD; // RES 1,C
                return 8 * T_STATE;
            case 0x08A:
                regD &= 0xFD; // RES 1,D
                return 8 * T_STATE;
            case 0x08B:
                regE &= 0xFD; // RES 1,E
                return 8 * T_STATE;
            case 0x08C:
                regH &= 0xFD; // RES 1,H
                return 8 * T_STATE;
            case 0x08D:
                regL &= 0xFD; // RES 1,L
                return 8 * T_STATE;
            case 0x08E:
                opcode = regL | (regH << 8);
                memory.write(opcode, memory.read(opcode) & 0x00FD); // RES 1,(HL)
                return 15 * T_STATE;
            case 0x08F:
                regA &= 0xFD; // RES 1,A
                return 8 * T_STATE;
            case 0x090:
                regB &= 0xFB; // RES 2,B
                return 8 * T_STATE;
            case 0x091:
                regC &= 0xFB; // RES 2,C
                return 8 * T_STATE;
            case 0x092:
                regD &= 0xFB; // RES 2,D
                return 8 * T_STATE;
            case 0x093:
                regE &= 0xFB; // RES 2,E
                return 8 * T_STATE;
            case 0x094:
                regH &= 0xFB; // RES 2,H
                return 8 * T_STATE;
            case 0x095:
                regL &= 0xFB; // RES 2,L
                return 8 * T_STATE;
            case 0x096:
                opcode = regL | (regH << 8);
                memory.write(opcode, memory.read(opcode) & 0x00FB); // RES 2,(HL)
                return 15 * T_STATE;
            case 0x097:
                regA &= 0xFB; // RES 2,A
                return 8 * T_STATE;
            case 0x098:
                regB &= 0xF7; // RES 3,B
                return 8 * T_STATE;
            case 0x099:
                regC &= 0xF7; // RES 3,C
                return 8 * T_STATE;
            case 0x09A:
                regD &= 0xF7; // RES 3,D
                return 8 * T_STATE;
            case 0x09B:
                regE &= 0xF7; // RES 3,E
                return 8 * T_STATE;
            case 0x09C:
                regH &= 0xF7; // RES 3,H
                return 8 * T_STATE;
            case 0x09D:
                regL &= 0xF7; // RES 3,L
                return 8 * T_STATE;
            case 0x09E:
                opcode = regL | (regH << 8);
                memory.write(opcode, memory.read(opcode) & 0x00F7); // RES 3,(HL)
                return 15 * T_STATE;
            case 0x09F:
                regA &= 0xF7; // RES 3,A
                return 8 * T_STATE;
            case 0x0A0:
                regB &= 0xEF; // RES 4,B
                return 8 * T_STATE;
            case 0x0A1:
                regC &= 0xEF; // RES 4,C
                return 8 * T_STATE;
            case 0x0A2:
                regD &= 0xEF; // RES 4,D
                return 8 * T_STATE;
            case 0x0A3:
                regE &= 0xEF; // RES 4,E
                return 8 * T_STATE;
            case 0x0A4:
                regH &= 0xEF; // RES 4,H
                return 8 * T_STATE;
            case 0x0A5:
                regL &= 0xEF; // RES 4,L
                return 8 * T_STATE;
            case 0x0A6:
                opcode = regL | (regH << 8);
                memory.write(opcode, memory.read(opcode) & 0x00EF); // RES 4,(HL)
                return 15 * T_STATE;
            case 0x0A7:
                regA &= 0xEF; // RES 4,A
                return 8 * T_STATE;
            case 0x0A8:
                regB &= 0xDF; // RES 5,B
                return 8 * T_STATE;
            case 0x0A9:
                regC &= 0xDF; // RES 5,C
                return 8 * T_STATE;
            case 0x0AA:
                regD &= 0xDF; // RES 5,D
                return 8 * T_STATE;
            case 0x0AB:
                regE &= 0xDF; // RES 5,E
                return 8 * T_STATE;
            case 0x0AC:
                regH &= 0xDF; // RES 5,H
                return 8 * T_STATE;
            case 0x0AD:
                regL &= 0xDF; // RES 5,L
                return 8 * T_STATE;
            case 0x0AE:
                opcode = regL | (regH << 8);
                memory.write(opcode, memory.read(opcode) & 0x00DF); // RES 5,(HL)
                return 15 * T_STATE;
            case 0x0AF:
                regA &= 0xDF; // RES 5,A
                return 8 * T_STATE;
            case 0x0B0:
                regB &= 0xBF; // RES 6,B
                return 8 * T_STATE;
            case 0x0B1:
                regC &= 0xBF; // RES 6,C
                return 8 * T_STATE;
            case 0x0B2:
                regD &= 0xBF; // RES 6,D
                return 8 * T_STATE;
            case 0x0B3:
                regE &= 0xBF; // RES 6,E
                return 8 * T_STATE;
            case 0x0B4:
                regH &= 0xBF; // RES 6,H
                return 8 * T_STATE;
            case 0x0B5:
                regL &= 0xBF; // RES 6,L
                return 8 * T_STATE;
            case 0x0B6:
                opcode = regL | (regH << 8);
                memory.write(opcode, memory.read(opcode) & 0x00BF); // RES 6,(HL)
                return 15 * T_STATE;
            case 0x0B7:
                regA &= 0xBF; // RES 6,A
                return 8 * T_STATE;
            case 0x0B8:
                regB &= 0x7F; // RES 7,B
                return 8 * T_STATE;
            case 0x0B9:
                regC &= 0x7F; // RES 7,C
                return 8 * T_STATE;
            case 0x0BA:
                regD &= 0x7F; // RES 7,D
                return 8 * T_STATE;
            case 0x0BB:
                regE &= 0x7F; // RES 7,E
                return 8 * T_STATE;
            case 0x0BC:
                regH &= 0x7F; // RES 7,H
                return 8 * T_STATE;
            case 0x0BD:
                regL &= 0x7F; // RES 7,L
                return 8 * T_STATE;
            case 0x0BE:
                opcode = regL | (regH << 8);
                memory.write(opcode, memory.read(opcode) & 0x007F); // RES 7,(HL)
                return 15 * T_STATE;
            case 0x0BF:
                regA &= 0x7F; // RES 7,A
                return 8 * T_STATE;
            case 0x0C0:
                // SET ORs in the bit and changes no flags.
                regB |= 0x01; // SET 0,B
                return 8 * T_STATE;
            case 0x0C1:
                regC |= 0x01; // SET 0,C
                return 8 * T_STATE;
            case 0x0C2:
                regD |= 0x01; // SET 0,D
                return 8 * T_STATE;
            case 0x0C3:
                regE |= 0x01; // SET 0,E
                return 8 * T_STATE;
            case 0x0C4:
                regH |= 0x01; // SET 0,H
                return 8 * T_STATE;
            case 0x0C5:
                regL |= 0x01; // SET 0,L
                return 8 * T_STATE;
            case 0x0C6:
                opcode = regL | (regH << 8);
                // Reads, sets and writes back at HL.
                memory.write(opcode, memory.read(opcode) | 0x01); // SET 0,(HL)
                return 15 * T_STATE;
            case 0x0C7:
                regA |= 0x01; // SET 0,A
                return 8 * T_STATE;
            case 0x0C8:
                regB |= 0x02; // SET 1,B
                return 8 * T_STATE;
            case 0x0C9:
                regC |= 0x02; // SET 1,C
                return 8 * T_STATE;
            case 0x0CA:
                regD |= 0x02; // SET 1,D
                return 8 * T_STATE;
            case 0x0CB:
                regE |= 0x02; // SET 1,E
                return 8 * T_STATE;
            case 0x0CC:
                regH |= 0x02; // SET 1,H
                return 8 * T_STATE;
            case 0x0CD:
                regL |= 0x02; // SET 1,L
                return 8 * T_STATE;
            case 0x0CE:
                opcode = regL | (regH << 8);
                memory.write(opcode, memory.read(opcode) | 0x02); // SET 1,(HL)
                return 15 * T_STATE;
            case 0x0CF:
                regA |= 0x02; // SET 1,A
                return 8 * T_STATE;
            case 0x0D0:
                regB |= 0x04; // SET 2,B
                return 8 * T_STATE;
            case 0x0D1:
                regC |= 0x04; // SET 2,C
                return 8 * T_STATE;
            case 0x0D2:
                regD |= 0x04; // SET 2,D
                return 8 * T_STATE;
            case 0x0D3:
                regE |= 0x04; // SET 2,E
                return 8 * T_STATE;
            case 0x0D4:
                regH |= 0x04; // SET 2,H
                return 8 * T_STATE;
            case 0x0D5:
                regL |= 0x04; // SET 2,L
                return 8 * T_STATE;
            case 0x0D6:
                opcode = regL | (regH << 8);
                memory.write(opcode, memory.read(opcode) | 0x04); // SET 2,(HL)
                return 15 * T_STATE;
            case 0x0D7:
                regA |= 0x04; // SET 2,A
                return 8 * T_STATE;
            case 0x0D8:
                regB |= 0x08; // SET 3,B
                return 8 * T_STATE;
            case 0x0D9:
                regC |= 0x08; // SET 3,C
                return 8 * T_STATE;
            case 0x0DA:
                regD |= 0x08; // SET 3,D
                return 8 * T_STATE;
            case 0x0DB:
                regE |= 0x08; // SET 3,E
                return 8 * T_STATE;
            case 0x0DC:
                regH |= 0x08; // SET 3,H
                return 8 * T_STATE;
            case 0x0DD:
                regL |= 0x08; // SET 3,L
                return 8 * T_STATE;
            case 0x0DE:
                opcode = regL | (regH << 8);
                memory.write(opcode, memory.read(opcode) | 0x08); // SET 3,(HL)
                return 15 * T_STATE;
            case 0x0DF:
                regA |= 0x08; // SET 3,A
                return 8 * T_STATE;
            case 0x0E0:
                regB |= 0x10; // SET 4,B
                return 8 * T_STATE;
            case 0x0E1:
                regC |= 0x10; // SET 4,C
                return 8 * T_STATE;
            case 0x0E2:
                regD |= 0x10; // SET 4,D
                return 8 * T_STATE;
            case 0x0E3:
                regE |= 0x10; // SET 4,E
                return 8 * T_STATE;
            case 0x0E4:
                regH |= 0x10; // SET 4,H
                return 8 * T_STATE;
            case 0x0E5:
                regL |= 0x10; // SET 4,L
                return 8 * T_STATE;
            case 0x0E6:
                opcode = regL | (regH << 8);
                memory.write(opcode, memory.read(opcode) | 0x10); // SET 4,(HL)
                return 15 * T_STATE;
            case 0x0E7:
                regA |= 0x10; // SET 4,A
                return 8 * T_STATE;
            case 0x0E8:
                regB |= 0x20; // SET 5,B
                return 8 * T_STATE;
            case 0x0E9:
                regC |= 0x20; // SET 5,C
                return 8 * T_STATE;
            case 0x0EA:
                regD |= 0x20; // SET 5,D
                return 8 * T_STATE;
            case 0x0EB:
                regE |= 0x20; // SET 5,E
                return 8 * T_STATE;
            case 0x0EC:
                regH |= 0x20; // SET 5,H
                return 8 * T_STATE;
            case 0x0ED:
                regL |= 0x20; // SET 5,L
                return 8 * T_STATE;
            case 0x0EE:
                opcode = regL | (regH << 8);
                memory.write(opcode, memory.read(opcode) | 0x20); // SET 5,(HL)
                return 15 * T_STATE;
            case 0x0EF:
                regA |= 0x20; // SET 5,A
                return 8 * T_STATE;
            case 0x0F0:
                regB |= 0x40; // SET 6,B
                return 8 * T_STATE;
            case 0x0F1:
                regC |= 0x40; // SET 6,C
                return 8 * T_STATE;
            case 0x0F2:
                regD |= 0x40; // SET 6,D
                return 8 * T_STATE;
            case 0x0F3:
                regE |= 0x40; // SET 6,E
                return 8 * T_STATE;
            case 0x0F4:
                regH |= 0x40; // SET 6,H
                return 8 * T_STATE;
            case 0x0F5:
                regL |= 0x40; // SET 6,L
                return 8 * T_STATE;
            case 0x0F6:
                opcode = regL | (regH << 8);
                memory.write(opcode, memory.read(opcode) | 0x40); // SET 6,(HL)
                return 15 * T_STATE;
            case 0x0F7:
                regA |= 0x40; // SET 6,A
                return 8 * T_STATE;
            case 0x0F8:
                regB |= 0x80; // SET 7,B
                return 8 * T_STATE;
            case 0x0F9:
                regC |= 0x80; // SET 7,C
                return 8 * T_STATE;
            case 0x0FA:
                regD |= 0x80; // SET 7,D
                return 8 * T_STATE;
            case 0x0FB:
                regE |= 0x80; // SET 7,E
                return 8 * T_STATE;
            case 0x0FC:
                regH |= 0x80; // SET 7,H
                return 8 * T_STATE;
            case 0x0FD:
                regL |= 0x80; // SET 7,L
                return 8 * T_STATE;
            case 0x0FE:
                opcode = regL | (regH << 8);
                memory.write(opcode, memory.read(opcode) | 0x80); // SET 7,(HL)
                return 15 * T_STATE;
            case 0x0FF:
                regA |= 0x80; // SET 7,A
                return 8 * T_STATE;
            default:
                return 4 * T_STATE;
        }
    }

    /**
     * Peeks the byte after ED without fetching it. If the mask marks it unmapped, the ED costs 4
     * T-states alone and pc stays on that byte. Otherwise a refresh increment and a fetch precede
     * the switch, mapped bytes without a case cost 8 T-states, and block instructions go to the
     * block helpers.
     */
    private int executeED() {
        int opcode;
        // unmapped opcode?
        if (isUnmapped(edOpcodeMask, (opcode = memory.peek(pc)))) {
            // Setting prefix keeps the next call from accepting an interrupt before that byte
            // runs.
            prefix = 0xED; // the prefix acts alone, the next byte runs as a plain opcode
            return 4 * T_STATE;
        }
        // Only a decoded ED byte gets its own refresh increment; a lone ED gets none beyond its
        // own fetch.
        regR = (regR & 0x80) | ((regR + 1) & 0x7F); // increment refresh
        opcode = pc; // read single byte instruction
        pc = (pc + 1) & 0xFFFF;

        switch (memory.fetchOpcode(opcode)) {
            case 0x0040:
                // inPortC reads port BC and sets S, Z, P/V and bits 5 and 3 from the byte,
                // clearing H and N and keeping C.
                regB = inPortC();
                return 12 * T_STATE; // IN B,(C)
            case 0x0041:
                // OUT (C),r uses the full BC as the port address and changes no flags.
                ports.write((regC | (regB << 8)), regB);
                return 12 * T_STATE; // OUT (C),B
            case 0x0042:
                // sbcHL subtracts BC and the carry from HL, setting all flags, with Z taken from
                // the 16-bit result.
                sbcHL(regC, regB);
                return 15 * T_STATE; // SBC HL,BC
            case 0x0043:
                // Stores C at nn and B at nn + 1, leaving memPtr at nn + 1.
                fetchWord(); // LD (nn),BC
                memory.write(memPtr, regC);
                memory.write((++memPtr & 0xFFFF), regB);
                return 20 * T_STATE;
            case 0x0044:
            case 0x0054:
            case 0x0064:
            case 0x0074:
            case 0x004C:
            case 0x005C:
            case 0x006C:
            case 0x007C:
                // NEG clears A and lets subA compute 0 - A. Example: A = 0x01 gives 0xFF with C, A
                // = 0x80 gives 0x80 with overflow and C, and A = 0 gives 0 with C clear.
                int tmp = regA;
                regA = 0;
                subA(tmp); // NEG
                return 8 * T_STATE;
            case 0x0045:
            case 0x0055:
            case 0x0065:
            case 0x0075:
            case 0x005D:
            case 0x006D:
            case 0x007D:
                // RETN
                waitStates = extraWaits;
                // The enable has already been restored from extraWaits before the return address
                // is popped.
                pc = popWord();
                // If the restored state is disabled, an interrupt sampled on this call is dropped.
                if (waitStates == 0) {
                    interruptPending = false;
                }
                return 14 * T_STATE;
            case 0x0046:
            case 0x0066:
            case 0x004E:
            case 0x006E:
                // The opcodes grouped here all select mode 0.
                interruptMode = 0; // IM0
                return 8 * T_STATE;
            case 0x0047:
                regI = regA;
                return 9 * T_STATE; // LD I,A
            case 0x0048:
                regC = inPortC();
                return 12 * T_STATE; // IN C,(C)
            case 0x0049:
                ports.write((regC | (regB << 8)), regC);
                return 12 * T_STATE; // OUT (C),C
            case 0x004A:
                // adcHL adds BC and the carry into HL.
                adcHL(regC, regB);
                return 15 * T_STATE; // ADC HL,BC
            case 0x004B:
                fetchWord(); // LD BC,(nn)
                // Loads C from nn and B from nn + 1.
                regC = memory.read(memPtr);
                regB = memory.read(++memPtr & 0xFFFF);
                return 20 * T_STATE;
            case 0x004D:
                // RETI
                pc = popWord();
                // RETI pops pc and notifies channelSink; unlike RETN it leaves both enables as
                // they are.
                channelSink.returnFromInterrupt();
                return 14 * T_STATE;
            case 0x004F:
                // LD R,A writes all eight bits, including bit 7, which later refresh increments
                // keep.
                regR = regA;
                return 9 * T_STATE; // LD R,A
            case 0x0050:
                regD = inPortC();
                return 12 * T_STATE; // IN D,(C)
            case 0x0051:
                ports.write((regC | (regB << 8)), regD);
                return 12 * T_STATE; // OUT (C),D
            case 0x0052:
                sbcHL(regE, regD);
                return 15 * T_STATE; // SBC HL,DE
            case 0x0053:
                fetchWord(); // LD (nn),DE
                memory.write(memPtr, regE);
                memory.write((++memPtr & 0xFFFF), regD);
                return 20 * T_STATE;
            case 0x0056:
            case 0x0076:
                interruptMode = 1; // IM1
                return 8 * T_STATE;
            case 0x0057:
                // LD A,I
                setInFlags((regA = regI));
                return 9 * T_STATE;
            case 0x0058:
                regE = inPortC();
                return 12 * T_STATE; // IN E,(C)
            case 0x0059:
                ports.write((regC | (regB << 8)), regE);
                return 12 * T_STATE; // OUT (C),E
            case 0x005A:
                adcHL(regE, regD);
                return 15 * T_STATE; // ADC HL,DE
            case 0x005B:
                fetchWord(); // LD DE,(nn)
                regE = memory.read(memPtr);
                regD = memory.read((++memPtr) & 0xFFFF);
                return 20 * T_STATE;
            case 0x005E:
            case 0x007E:
                interruptMode = 2; // IM2
                return 8 * T_STATE;
            case 0x005F:
                // LD A,R
                setInFlags((regA = regR));
                // LD A,R reads R after both refresh increments of this instruction.
                return 9 * T_STATE;
            case 0x0060:
                regH = inPortC();
                return 12 * T_STATE; // IN H,(C)
            case 0x0061:
                ports.write((regC | (regB << 8)), regH);
                return 12 * T_STATE; // OUT (C),H
            case 0x0062:
                sbcHL(regL, regH);
                return 15 * T_STATE; // SBC HL,HL
            case 0x0063:
                fetchWord(); // LD (nn),HL
                memory.write(memPtr, regL);
                memory.write(++memPtr & 0xFFFF, regH);
                return 20 * T_STATE;
            case 0x0067: {
                // RRD: tmp16 holds A's low digit above the memory byte, so one shift right by 4
                // gives the new memory byte, and the byte's old low digit goes to A. Example: A =
                // 0x84 and (HL) = 0x20 give tmp16 = 0x420, then A = 0x80 and (HL) = 0x42.
                int address = regL | (regH << 8);
                int tmp16 = memory.read(address) | ((regA & 0x0F) << 8);
                regA = (regA & 0xF0) | (tmp16 & 0x0F);
                memory.write(address, tmp16 >>> 4);
                // Flags follow the new A with H and N cleared; C is kept.
                regF = (regF & FLAG_CF) | szpFlags[regA];
                return 18 * T_STATE;
            } // RRD
            case 0x0068:
                regL = inPortC();
                return 12 * T_STATE; // IN L,(C)
            case 0x0069:
                ports.write((regC | (regB << 8)), regL);
                return 12 * T_STATE; // OUT (C),L
            case 0x006A:
                adcHL(regL, regH);
                return 15 * T_STATE; // ADC HL,HL
            case 0x006B:
                fetchWord(); // LD HL,(nn)
                regL = memory.read(memPtr);
                regH = memory.read(++memPtr & 0xFFFF);
                return 20 * T_STATE;
            case 0x006F: {
                // RLD: tmp16 is the memory byte shifted left by 4 with A's low digit below it; the
                // top digit returns to A and the low byte goes back to memory. Example: A = 0x7A
                // and (HL) = 0x31 give tmp16 = 0x31A, then A = 0x73 and (HL) = 0x1A.
                int address = regL | (regH << 8);
                int tmp16 = (regA & 0x0F) | (memory.read(address) << 4);
                regA = (regA & 0xF0) | (tmp16 >>> 8);
                memory.write(address, tmp16 & 0xFF);
                regF = (regF & FLAG_CF) | szpFlags[regA];
                return 18 * T_STATE;
            } // RLD
            case 0x0070: {
                // The byte read from port BC only sets flags and is then discarded.
                inPortC();
                return 12 * T_STATE; // IN (C)
            }
            case 0x0071:
                // Writes 0 to port BC.
                ports.write((regC | (regB << 8)), 0);
                return 12 * T_STATE; // OUT (C),0
            case 0x0072:
                // sp is split into bytes so sbcHL can be reused.
                sbcHL(sp & 0xFF, sp >>> 8);
                return 15 * T_STATE; // SBC HL,SP
            case 0x0073:
                fetchWord(); // LD (nn),SP
                // Stores sp little-endian at nn and nn + 1.
                memory.write(memPtr, sp & 0xFF);
                memory.write(++memPtr & 0xFFFF, sp >>> 8);
                return 20 * T_STATE;
            case 0x0078:
                regA = inPortC();
                return 12 * T_STATE; // IN A,(C)
            case 0x0079:
                ports.write((regC | (regB << 8)), regA);
                return 12 * T_STATE; // OUT (C),A
            case 0x007A:
                adcHL(sp & 0xFF, sp >>> 8);
                return 15 * T_STATE; // ADC HL,SP
            case 0x007B:
                fetchWord(); // LD SP,(nn)
                // Loads sp from nn and nn + 1, leaving memPtr at nn + 1.
                sp = memory.read(memPtr) | (memory.read(++memPtr & 0xFFFF) << 8);
                return 20 * T_STATE;
            case 0x00A0:
                // The single-step block forms cost 16 T-states and leave pc after the instruction.
                ldBlock(1);
                return 16 * T_STATE; // LDI
            case 0x00A1:
                // cpBlock compares A with (HL) and steps HL up by one.
                cpBlock(1);
                return 16 * T_STATE; // CPI
            case 0x00A2:
                // inBlock reads port BC into (HL) and decrements B.
                inBlock(1);
                return 16 * T_STATE; // INI
            case 0x00A3:
                // outBlock decrements B, then sends (HL) to the port.
                outBlock(1);
                return 16 * T_STATE; // OUTI
            case 0x00A8:
                // The D forms pass -1 and step HL, and for LDD also DE, downward.
                ldBlock(-1);
                return 16 * T_STATE; // LDD
            case 0x00A9:
                cpBlock(-1);
                return 16 * T_STATE; // CPD
            case 0x00AA:
                inBlock(-1);
                return 16 * T_STATE; // IND
            case 0x00AB:
                outBlock(-1);
                return 16 * T_STATE; // OUTD
            case 0x00B0:
                // The repeat forms return their own timing: 21 T-states while they rewind pc and
                // 16 on the last step.
                return ldBlockRepeat(1);  // LDIR
            case 0x00B1:
                return cpBlockRepeat(1);  // CPIR
            case 0x00B2:
                return inBlockRepeat(1);  // INIR
            case 0x00B3:
                return outBlockRepeat(1); // OTIR
            case 0x00B8:
                return ldBlockRepeat(-1); // LDDR
            case 0x00B9:
                return cpBlockRepeat(-1); // CPDR
            case 0x00BA:
                return inBlockRepeat(-1); // INDR
            case 0x00BB:
                return outBlockRepeat(-1); // OTDR
            default:
                return 8 * T_STATE; // ALL OTHER ED**
        }
    }

    /**
     * Executes the byte after DD as an IX instruction. Register forms use HX and LX where the
     * plain form uses H and L, memory forms use (IX+d) where it uses (HL), and 16-bit forms use IX
     * in place of HL. The mask check, refresh increment and fetch follow executeED's pattern, and
     * the (IX+d) loads and stores still use the plain H and L as their other operand.
     */
    private int executeDD() {
        int opcode;
        // unmapped opcode?
        if (isUnmapped(ddOpcodeMask, (opcode = memory.peek(pc)))) {
            // As with ED, pc stays on the following byte, and prefix blocks interrupt acceptance
            // for one call.
            prefix = 0xDD; // the prefix acts alone, the next byte runs as a plain opcode
            return 4 * T_STATE;
        }
        regR = (regR & 0x80) | ((regR + 1) & 0x7F); // increment refresh
        opcode = pc;
        pc = (pc + 1) & 0xFFFF;
        switch (memory.fetchOpcode(opcode)) {
            case 0x09:
                // addIX changes only C, H, N and bits 5 and 3.
                addIX(regC, regB);
                return 15 * T_STATE; // ADD IX,BC
            case 0x19:
                addIX(regE, regD);
                return 15 * T_STATE; // ADD IX,DE
            case 0x21:
                // LD IX,nn uses fetchAddressHigh the same way as LD HL,nn.
                regIXH = fetchAddressHigh(regIXL = memory.read(pc)); // LD IX,nn
                return 14 * T_STATE;
            case 0x22:
                fetchWord(); // LD (nn),IX
                // Stores IXL at nn and IXH at nn + 1.
                memory.write(memPtr, regIXL);
                memory.write((++memPtr & 0xFFFF), regIXH);
                return 20 * T_STATE;
            case 0x23: {
                // The carry from IXL into IXH is added by hand, and no flags change.
                int sum = regIXL + 1;
                regIXL = sum & 0xFF;
                regIXH = (regIXH + (sum >>> 8)) & 0xFF; // INC IX
                return 10 * T_STATE;
            }
            case 0x24:
                // Forms marked * act on one half of IX and cost 8 T-states, 4 more than the
                // matching H or L form.
                regIXH = inc8(regIXH); // *INC HX
                return 8 * T_STATE;
            case 0x25:
                regIXH = dec8(regIXH); // *DEC HX
                return 8 * T_STATE;
            case 0x26:
                // LD HX,n costs 11 T-states, against 7 for LD H,n.
                regIXH = fetchByte(); // *LD HX,n
                return 11 * T_STATE;
            case 0x29:
                addIX(regIXL, regIXH);
                return 15 * T_STATE; // ADD IX,IX
            case 0x2A:
                fetchWord(); // LD IX,(nn)
                regIXL = memory.read(memPtr);
                regIXH = memory.read(++memPtr & 0xFFFF);
                return 20 * T_STATE;
            case 0x2B: {
                int sum = regIXL - 1;
                regIXL = sum & 0xFF;
                // When IXL is 0, sum >>> 8 is 0x00FFFFFF and the masked add decrements IXH, as in
                // DEC BC.
                regIXH = (regIXH + (sum >>> 8)) & 0xFF; // DEC IX
                return 10 * T_STATE;
            }
            case 0x2C:
                regIXL = inc8(regIXL); // *INC LX
                return 8 * T_STATE;
            case 0x2D:
                regIXL = dec8(regIXL); // *DEC LX
                return 8 * T_STATE;
            case 0x2E:
                regIXL = fetchByte(); // *LD LX,n
                return 11 * T_STATE;
            case 0x34: {
                // INC (IX+N)
                indexedAddressIX();
                // indexedAddressIX leaves the address in memPtr, which then addresses both the
                // read and the write.
                memory.write(memPtr, inc8(memory.read(memPtr)));
                return 23 * T_STATE;
            }
            case 0x35:
                // DEC (IX+N)
                indexedAddressIX();
                memory.write(memPtr, dec8(memory.read(memPtr)));
                return 23 * T_STATE;
            case 0x36:
                // Java evaluates arguments left to right, so the displacement is read before the
                // immediate, matching their byte order after the opcode.
                memory.write(indexedAddressIX(), fetchByte()); // LD (IX+N),N
                return 19 * T_STATE;
            case 0x39:
                // sp is split into bytes so addIX can be reused.
                addIX(sp & 0xFF, sp >>> 8);
                return 15 * T_STATE; // ADD IX,SP
            case 0x44:
                regB = regIXH;
                return 8 * T_STATE; // *LD B,HX
            case 0x45:
                regB = regIXL;
                return 8 * T_STATE; // *LD B,LX
            case 0x46:
                // The (IX+d) loads cost 19 T-states; indexedAddressIX reads d and sets memPtr to
                // the address.
                regB = memory.read(indexedAddressIX()); // LD B,(IX+N)
                return 19 * T_STATE;
            case 0x4C:
                regC = regIXH;
                return 8 * T_STATE; // *LD C,HX
            case 0x4D:
                regC = regIXL;
                return 8 * T_STATE; // *LD C,LX
            case 0x4E:
                regC = memory.read(indexedAddressIX()); // LD C,(IX+N)
                return 19 * T_STATE;
            case 0x54:
                regD = regIXH;
                return 8 * T_STATE; // *LD D,HX
            case 0x55:
                regD = regIXL;
                return 8 * T_STATE; // *LD D,LX
            case 0x56:
                regD = memory.read(indexedAddressIX()); // LD D,(IX+N)
                return 19 * T_STATE;
            case 0x5C:
                regE = regIXH;
                return 8 * T_STATE; // *LD E,HX
            case 0x5D:
                regE = regIXL;
                return 8 * T_STATE; // *LD E,LX
            case 0x5E:
                regE = memory.read(indexedAddressIX()); // LD E,(IX+N)
                return 19 * T_STATE;
            case 0x60:
                regIXH = regB;
                return 8 * T_STATE; // *LD HX,B
            case 0x61:
                regIXH = regC;
                return 8 * T_STATE; // *LD HX,C
            case 0x62:
                regIXH = regD;
                return 8 * T_STATE; // *LD HX,D
            case 0x63:
                regIXH = regE;
                return 8 * T_STATE; // *LD HX,E
            case 0x64:
                return 8 * T_STATE; // *LD HX,HX
            case 0x65:
                regIXH = regIXL;
                return 8 * T_STATE; // *LD HX,LX
            case 0x66:
                // Loads the real H, not HX; only register-to-register forms substitute the IX
                // halves.
                regH = memory.read(indexedAddressIX()); // LD H,(IX+N)
                return 19 * T_STATE;
            case 0x67:
                regIXH = regA;
                return 8 * T_STATE; // *LD HX,A
            case 0x68:
                regIXL = regB;
                return 8 * T_STATE; // *LD LX,B
            case 0x69:
                regIXL = regC;
                return 8 * T_STATE; // *LD LX,C
            case 0x6A:
                regIXL = regD;
                return 8 * T_STATE; // *LD LX,D
            case 0x6B:
                regIXL = regE;
                return 8 * T_STATE; // *LD LX,E
            case 0x6C:
                regIXL = regIXH;
                return 8 * T_STATE; // *LD LX,HX
            case 0x6D:
                return 8 * T_STATE; // *LD LX,LX
            case 0x6E:
                // Loads the real L, not LX.
                regL = memory.read(indexedAddressIX()); // LD L,(IX+N)
                return 19 * T_STATE;
            case 0x6F:
                regIXL = regA;
                return 8 * T_STATE; // *LD LX,A
            case 0x70:
                // Stores take the plain registers, including H and L for opcodes 0x74 and 0x75.
                memory.write(indexedAddressIX(), regB); // LD (IX+N),B
                return 19 * T_STATE;
            case 0x71:
                memory.write(indexedAddressIX(), regC); // LD (IX+N),C
                return 19 * T_STATE;
            case 0x72:
                memory.write(indexedAddressIX(), regD); // LD (IX+N),D
                return 19 * T_STATE;
            case 0x73:
                memory.write(indexedAddressIX(), regE); // LD (IX+N),E
                return 19 * T_STATE;
            case 0x74:
                memory.write(indexedAddressIX(), regH); // LD (IX+N),H
                return 19 * T_STATE;
            case 0x75:
                memory.write(indexedAddressIX(), regL); // LD (IX+N),L
                return 19 * T_STATE;
            case 0x77:
                memory.write(indexedAddressIX(), regA); // LD (IX+N),A
                return 19 * T_STATE;
            case 0x7C:
                regA = regIXH;
                return 8 * T_STATE; // *LD A,HX
            case 0x7D:
                regA = regIXL;
                return 8 * T_STATE; // *LD A,LX
            case 0x7E:
                regA = memory.read(indexedAddressIX()); // LD A,(IX+N)
                return 19 * T_STATE;
            case 0x84:
                // 8-bit arithmetic on HX or LX works like the H and L forms and costs 4 more
                // T-states.
                addA(regIXH);
                return 8 * T_STATE; // *ADD A,HX
            case 0x85:
                addA(regIXL);
                return 8 * T_STATE; // *ADD A,LX
            case 0x86:
                addA(memory.read(indexedAddressIX())); // ADD A,(IX+N)
                return 19 * T_STATE;
            case 0x8C:
                adcA(regIXH);
                return 8 * T_STATE; // *ADC A,HX
            case 0x8D:
                adcA(regIXL);
                return 8 * T_STATE; // *ADC A,LX
            case 0x8E:
                adcA(memory.read(indexedAddressIX())); // ADC A,(IX+N)
                return 19 * T_STATE;
            case 0x94:
                subA(regIXH);
                return 8 * T_STATE; // *SUB HX
            case 0x95:
                subA(regIXL);
                return 8 * T_STATE; // *SUB LX
            case 0x96:
                subA(memory.read(indexedAddressIX())); // SUB (IX+N)
                return 19 * T_STATE;
            case 0x9C:
                sbcA(regIXH);
                return 8 * T_STATE; // *SBC HX
            case 0x9D:
                sbcA(regIXL);
                return 8 * T_STATE; // *SBC LX
            case 0x9E:
                sbcA(memory.read(indexedAddressIX())); // SBC A,(IX+N)
                return 19 * T_STATE;
            case 0xA4:
                regA &= regIXH;
                // AND on an IX half sets H through logicalAnd.
                logicalAnd(regA);
                return 8 * T_STATE; // *AND HX
            case 0xA5:
                regA &= regIXL;
                logicalAnd(regA);
                return 8 * T_STATE; // *AND LX
            case 0xA6:
                regA &= memory.read(indexedAddressIX()); // AND (IX+N)
                logicalAnd(regA);
                return 19 * T_STATE;
            case 0xAC:
                regA ^= regIXH;
                // XOR and OR on the halves use logicalOr.
                logicalOr(regA);
                return 8 * T_STATE; // *XOR HX
            case 0xAD:
                regA ^= regIXL;
                logicalOr(regA);
                return 8 * T_STATE; // *XOR LX
            case 0xAE:
                regA ^= memory.read(indexedAddressIX()); // XOR A,(IX+N)
                logicalOr(regA);
                return 19 * T_STATE;
            case 0xB4:
                regA |= regIXH;
                logicalOr(regA);
                return 8 * T_STATE; // *OR HX
            case 0xB5:
                regA |= regIXL;
                logicalOr(regA);
                return 8 * T_STATE; // *OR LX
            case 0xB6:
                regA |= memory.read(indexedAddressIX()); // OR (IX+N)
                logicalOr(regA);
                return 19 * T_STATE;
            case 0xBC:
                // A compare with a half leaves A unchanged and takes bits 5 and 3 from the half.
                compareA(regIXH);
                return 8 * T_STATE; // *CP HX
            case 0xBD:
                compareA(regIXL);
                return 8 * T_STATE; // *CP LX
            case 0xBE:
                compareA(memory.read(indexedAddressIX())); // CP (IX+N)
                return 19 * T_STATE;
            case 0xCB: // CB prefixed IX commands
                // The displacement is consumed here, before executeIndexedBit reads the final
                // byte, matching the byte order DD CB d op.
                return executeIndexedBit(indexedAddressIX());
            case 0xE1:
                // POP IX
                regIXL = popByte();
                // IXL was popped first from the lower address.
                regIXH = popByte();
                return 14 * T_STATE;
            case 0xE3: {
                // EX (SP),IX
                int tSp = sp + 1 & 0xFFFF;
                // The byte at sp swaps with IXL and the byte at sp + 1 with IXH; sp is unchanged.
                int th = memory.read(sp);
                memory.write(sp, regIXL);
                regIXL = th;
                th = memory.read(tSp);
                memory.write(tSp, regIXH);
                regIXH = th;
                return 23 * T_STATE;
            }
            case 0xE5:
                // pushWord stores IXL at the lower address.
                pushWord(regIXL, regIXH); // PUSH IX
                return 15 * T_STATE;
            case 0xE9:
                // Jumps to the value of IX, not to a word read at IX.
                pc = regIXL | (regIXH << 8); // JP (IX)
                return 8 * T_STATE;
            case 0xF9:
                // Copies IX into sp; no flags change.
                sp = regIXL | (regIXH << 8); // LD SP,IX
                return 10 * T_STATE;
            default:
                return 8 * T_STATE;
        }
    }

    /**
     * Executes the byte after FD as an IY instruction, with the same structure, timing and
     * ddOpcodeMask check as executeDD, using indexedAddressIY for (IY+d).
     */
    private int executeFD() {
        int opcode;
        // unmapped opcode?
        if (isUnmapped(ddOpcodeMask, (opcode = memory.peek(pc)))) {
            // pc stays on the following byte so that it runs as a plain opcode on the next call.
            prefix = 0xFD; // the prefix acts alone, the next byte runs as a plain opcode
            return 4 * T_STATE;
        }
        regR = (regR & 0x80) | ((regR + 1) & 0x7F); // increment refresh
        opcode = pc; // read single byte instruction
        pc = (pc + 1) & 0xFFFF;
        switch (memory.fetchOpcode(opcode)) {
            case 0x09:
                addIY(regC, regB);
                return 15 * T_STATE; // ADD IY,BC
            case 0x19:
                addIY(regE, regD);
                return 15 * T_STATE; // ADD IY,DE
            case 0x21:
                // The low byte is read here, and fetchAddressHigh then reads the high byte at pc +
                // 1, advances pc by two and sets memPtr.
                regIYL = memory.read(pc);
                regIYH = fetchAddressHigh(regIYL); // LD IY,nn
                return 14 * T_STATE;
            case 0x22:
                fetchWord(); // LD (nn),IY
                memory.write(memPtr, regIYL);
                memory.write((++memPtr & 0xFFFF), regIYH);
                return 20 * T_STATE;
            case 0x23: {
                int sum = regIYL + 1;
                regIYL = sum & 0xFF;
                regIYH = (regIYH + (sum >>> 8)) & 0xFF; // INC IY
                return 10 * T_STATE;
            }
            case 0x24:
                // Forms marked * act on one half of IY.
                regIYH = inc8(regIYH); // *INC HY
                return 8 * T_STATE;
            case 0x25:
                regIYH = dec8(regIYH); // *DEC HY
                return 8 * T_STATE;
            case 0x26:
                regIYH = fetchByte(); // *LD HY,n
                return 11 * T_STATE;
            case 0x29:
                addIY(regIYL, regIYH);
                return 15 * T_STATE; // ADD IY,IY
            case 0x2A:
                fetchWord(); // LD IY,(nn)
                regIYL = memory.read(memPtr);
                regIYH = memory.read(++memPtr & 0xFFFF);
                return 20 * T_STATE;
            case 0x2B: {
                int sum = regIYL - 1;
                regIYL = sum & 0xFF;
                // Same borrow handling as DEC IX.
                regIYH = (regIYH + (sum >>> 8)) & 0xFF; // DEC IY
                return 10 * T_STATE;
            }
            case 0x2C:
                regIYL = inc8(regIYL); // *INC LY
                return 8 * T_STATE;
            case 0x2D:
                regIYL = dec8(regIYL); // *DEC LY
                return 8 * T_STATE;
            case 0x2E:
                regIYL = fetchByte(); // *LD LY,n
                return 11 * T_STATE;
            case 0x34: {
                // INC (IY+N)
                indexedAddressIY();
                // indexedAddressIY leaves the address in memPtr for both the read and the write.
                memory.write(memPtr, inc8(memory.read(memPtr)));
                return 23 * T_STATE;
            }
            case 0x35:
                // DEC (IY+N)
                indexedAddressIY();
                memory.write(memPtr, dec8(memory.read(memPtr)));
                return 23 * T_STATE;
            case 0x36:
                // The displacement is read before the immediate because arguments are evaluated
                // left to right.
                memory.write(indexedAddressIY(), fetchByte()); // LD (IY+N),N
                return 19 * T_STATE;
            case 0x39:
                addIY(sp & 0xFF, sp >>> 8);
                return 15 * T_STATE; // ADD IY,SP
            case 0x44:
                regB = regIYH;
                return 8 * T_STATE; // *LD B,HY
            case 0x45:
                regB = regIYL;
                return 8 * T_STATE; // *LD B,LY
            case 0x46:
                regB = memory.read(indexedAddressIY()); // LD B,(IY+N)
                return 19 * T_STATE;
            case 0x4C:
                regC = regIYH;
                return 8 * T_STATE; // *LD C,HY
            case 0x4D:
                regC = regIYL;
                return 8 * T_STATE; // *LD C,LY
            case 0x4E:
                regC = memory.read(indexedAddressIY()); // LD C,(IY+N)
                return 19 * T_STATE;
            case 0x54:
                regD = regIYH;
                return 8 * T_STATE; // *LD D,HY
            case 0x55:
                regD = regIYL;
                return 8 * T_STATE; // *LD D,LY
            case 0x56:
                regD = memory.read(indexedAddressIY()); // LD D,(IY+N)
                return 19 * T_STATE;
            case 0x5C:
                regE = regIYH;
                return 8 * T_STATE; // *LD E,HY
            case 0x5D:
                regE = regIYL;
                return 8 * T_STATE; // *LD E,LY
            case 0x5E:
                regE = memory.read(indexedAddressIY()); // LD E,(IY+N)
                return 19 * T_STATE;
            case 0x60:
                regIYH = regB;
                return 8 * T_STATE; // *LD HY,B
            case 0x61:
                regIYH = regC;
                return 8 * T_STATE; // *LD HY,C
            case 0x62:
                regIYH = regD;
                return 8 * T_STATE; // *LD HY,D
            case 0x63:
                regIYH = regE;
                return 8 * T_STATE; // *LD HY,E
            case 0x64:
                return 8 * T_STATE; // *LD HY,HY
            case 0x65:
                regIYH = regIYL;
                return 8 * T_STATE; // *LD HY,LY
            case 0x66:
                // Loads the real H from (IY+d).
                regH = memory.read(indexedAddressIY()); // LD H,(IY+N)
                return 19 * T_STATE;
            case 0x67:
                regIYH = regA;
                return 8 * T_STATE; // *LD HY,A
            case 0x68:
                regIYL = regB;
                return 8 * T_STATE; // *LD LY,B
            case 0x69:
                regIYL = regC;
                return 8 * T_STATE; // *LD LY,C
            case 0x6A:
                regIYL = regD;
                return 8 * T_STATE; // *LD LY,D
            case 0x6B:
                regIYL = regE;
                return 8 * T_STATE; // *LD LY,E
            case 0x6C:
                regIYL = regIYH;
                return 8 * T_STATE; // *LD LY,HY
            case 0x6D:
                return 8 * T_STATE; // *LD LY,LY
            case 0x6E:
                regL = memory.read(indexedAddressIY()); // LD L,(IY+N)
                return 19 * T_STATE;
            case 0x6F:
                regIYL = regA;
                return 8 * T_STATE; // *LD LY,A
            case 0x70:
                memory.write(indexedAddressIY(), regB); // LD (IY+N),B
                return 19 * T_STATE;
            case 0x71:
                memory.write(indexedAddressIY(), regC); // LD (IY+N),C
                return 19 * T_STATE;
            case 0x72:
                memory.write(indexedAddressIY(), regD); // LD (IY+N),D
                return 19 * T_STATE;
            case 0x73:
                memory.write(indexedAddressIY(), regE); // LD (IY+N),E
                return 19 * T_STATE;
            case 0x74:
                memory.write(indexedAddressIY(), regH); // LD (IY+N),H
                return 19 * T_STATE;
            case 0x75:
                memory.write(indexedAddressIY(), regL); // LD (IY+N),L
                return 19 * T_STATE;
            case 0x77:
                memory.write(indexedAddressIY(), regA); // LD (IY+N),A
                return 19 * T_STATE;
            case 0x7C:
                regA = regIYH;
                return 8 * T_STATE; // *LD A,HY
            case 0x7D:
                regA = regIYL;
                return 8 * T_STATE; // *LD A,LY
            case 0x7E:
                regA = memory.read(indexedAddressIY()); // LD A,(IY+N)
                return 19 * T_STATE;
            case 0x84:
                addA(regIYH);
                return 8 * T_STATE; // *ADD A,HY
            case 0x85:
                addA(regIYL);
                return 8 * T_STATE; // *ADD A,LY
            case 0x86:
                addA(memory.read(indexedAddressIY())); // ADD A,(IY+N)
                return 19 * T_STATE;
            case 0x8C:
                adcA(regIYH);
                return 8 * T_STATE; // *ADC A,HY
            case 0x8D:
                adcA(regIYL);
                return 8 * T_STATE; // *ADC A,LY
            case 0x8E:
                adcA(memory.read(indexedAddressIY())); // ADC A,(IY+N)
                return 19 * T_STATE;
            case 0x94:
                subA(regIYH);
                return 8 * T_STATE; // *SUB HY
            case 0x95:
                subA(regIYL);
                return 8 * T_STATE; // *SUB LY
            case 0x96:
                subA(memory.read(indexedAddressIY())); // SUB (IY+N)
                return 19 * T_STATE;
            case 0x9C:
                sbcA(regIYH);
                return 8 * T_STATE; // *SBC HY
            case 0x9D:
                sbcA(regIYL);
                return 8 * T_STATE; // *SBC LY
            case 0x9E:
                sbcA(memory.read(indexedAddressIY())); // SBC A,(IY+N)
                return 19 * T_STATE;
            case 0xA4:
                regA &= regIYH;
                logicalAnd(regA);
                return 8 * T_STATE; // *AND HY
            case 0xA5:
                regA &= regIYL;
                logicalAnd(regA);
                return 8 * T_STATE; // *AND LY
            case 0xA6:
                regA &= memory.read(indexedAddressIY()); // AND (IY+N)
                logicalAnd(regA);
                return 19 * T_STATE;
            case 0xAC:
                regA ^= regIYH;
                logicalOr(regA);
                return 8 * T_STATE; // *XOR HY
            case 0xAD:
                regA ^= regIYL;
                logicalOr(regA);
                return 8 * T_STATE; // *XOR LY
            case 0xAE:
                regA ^= memory.read(indexedAddressIY()); // XOR A,(IY+N)
                logicalOr(regA);
                return 19 * T_STATE;
            case 0xB4:
                regA |= regIYH;
                logicalOr(regA);
                return 8 * T_STATE; // *OR HY
            case 0xB5:
                regA |= regIYL;
                logicalOr(regA);
                return 8 * T_STATE; // *OR LY
            case 0xB6:
                regA |= memory.read(indexedAddressIY()); // OR (IY+N)
                logicalOr(regA);
                return 19 * T_STATE;
            case 0xBC:
                compareA(regIYH);
                return 8 * T_STATE; // *CP HY
            case 0xBD:
                compareA(regIYL);
                return 8 * T_STATE; // *CP LY
            case 0xBE:
                compareA(memory.read(indexedAddressIY())); // CP (IY+N)
                return 19 * T_STATE;
            case 0xCB: // CB prefixed IY commands
                // The displacement is consumed first, matching the byte order FD CB d op.
                return executeIndexedBit(indexedAddressIY());
            case 0xE1:
                regIYL = popByte(); // POP IY
                regIYH = popByte();
                return 14 * T_STATE;
            case 0xE3: {
                // EX (SP),IY
                int tSp = sp + 1 & 0xFFFF;
                // The byte at sp swaps with IYL and the byte at sp + 1 with IYH.
                int th = memory.read(sp);
                memory.write(sp, regIYL);
                regIYL = th;
                th = memory.read(tSp);
                memory.write(tSp, regIYH);
                regIYH = th;
                return 23 * T_STATE;
            }
            case 0xE5:
                pushWord(regIYL, regIYH); // PUSH IY
                return 15 * T_STATE;
            case 0xE9:
                // Jumps to the value of IY.
                pc = regIYL | (regIYH << 8); // JP (IY)
                return 8 * T_STATE;
            case 0xF9:
                sp = regIYL | (regIYH << 8); // LD SP,IY
                return 10 * T_STATE;
            default:
                return 8 * T_STATE;
        }
    }

    /**
     * Executes the final byte of DD CB d op or FD CB d op on the byte at addr, which the caller
     * computed from the displacement. That byte is read with read rather than fetchOpcode, and R
     * is not incremented. For operations other than BIT, opcodes whose low three bits name a
     * register write the result to memory and also copy it into that register, while low bits 6
     * write memory only. The BIT opcodes differ only by bit number and cost 20 T-states; the rest
     * cost 23.
     */
    private int executeIndexedBit(int addr) {
        int opc3;
        // read single byte instruction
        opc3 = memory.read(pc);
        // pc advances past the final byte.
        pc = (pc + 1) & 0xFFFF;
        switch (opc3) {
            case 0x000:
                // The rotated byte is written back to addr and also left in B.
                regB = rotateLeftCircular(memory.read(addr)); // *RLC B
                memory.write(addr, regB);
                return 23 * T_STATE;
            case 0x001:
                regC = rotateLeftCircular(memory.read(addr)); // *RLC C
                memory.write(addr, regC);
                return 23 * T_STATE;
            case 0x002:
                regD = rotateLeftCircular(memory.read(addr)); // *RLC D
                memory.write(addr, regD);
                return 23 * T_STATE;
            case 0x003:
                regE = rotateLeftCircular(memory.read(addr)); // *RLC E
                memory.write(addr, regE);
                return 23 * T_STATE;
            case 0x004:
                regH = rotateLeftCircular(memory.read(addr)); // *RLC H
                memory.write(addr, regH);
                return 23 * T_STATE;
            case 0x005:
                regL = rotateLeftCircular(memory.read(addr)); // *RLC L
                memory.write(addr, regL);
                return 23 * T_STATE;
            case 0x006:
                // Only memory changes; flags come from rotateLeftCircular as in the register
                // forms.
                memory.write(addr, rotateLeftCircular(memory.read(addr))); // RLC (IX/IY+N)
                return 23 * T_STATE;
            case 0x007:
                regA = rotateLeftCircular(memory.read(addr)); // *RLC A
                memory.write(addr, regA);
                return 23 * T_STATE;
            case 0x008:
                regB = rotateRightCircular(memory.read(addr)); // *RRC B
                memory.write(addr, regB);
                return 23 * T_STATE;
            case 0x009:
                regC = rotateRightCircular(memory.read(addr)); // *RRC C
                memory.write(addr, regC);
                return 23 * T_STATE;
            case 0x00A:
                regD = rotateRightCircular(memory.read(addr)); // *RRC D
                memory.write(addr, regD);
                return 23 * T_STATE;
            case 0x00B:
                regE = rotateRightCircular(memory.read(addr)); // *RRC E
                memory.write(addr, regE);
                return 23 * T_STATE;
            case 0x00C:
                regH = rotateRightCircular(memory.read(addr)); // *RRC H
                memory.write(addr, regH);
                return 23 * T_STATE;
            case 0x00D:
                regL = rotateRightCircular(memory.read(addr)); // *RRC L
                memory.write(addr, regL);
                return 23 * T_STATE;
            case 0x00E:
                memory.write(addr, rotateRightCircular(memory.read(addr))); // RRC (IX/IY+N)
                return 23 * T_STATE;
            case 0x00F:
                regA = rotateRightCircular(memory.read(addr)); // *RRC A
                memory.write(addr, regA);
                return 23 * T_STATE;
            case 0x010:
                regB = rotateLeft(memory.read(addr)); // *RL B
                memory.write(addr, regB);
                return 23 * T_STATE;
            case 0x011:
                regC = rotateLeft(memory.read(addr)); // *RL C
                memory.write(addr, regC);
                return 23 * T_STATE;
            case 0x012:
                regD = rotateLeft(memory.read(addr)); // *RL D
                memory.write(addr, regD);
                return 23 * T_STATE;
            case 0x013:
                regE = rotateLeft(memory.read(addr)); // *RL E
                memory.write(addr, regE);
                return 23 * T_STATE;
            case 0x014:
                regH = rotateLeft(memory.read(addr)); // *RL H
                memory.write(addr, regH);
                return 23 * T_STATE;
            case 0x015:
                regL = rotateLeft(memory.read(addr)); // *RL L
                memory.write(addr, regL);
                return 23 * T_STATE;
            case 0x016:
                // RL through the carry on the indexed byte, written back to memory only.
                memory.write(addr, rotateLeft(memory.read(addr))); // RL (IX/IY+N)
                return 23 * T_STATE;
            case 0x017:
                regA = rotateLeft(memory.read(addr)); // *RL A
                memory.write(addr, regA);
                return 23 * T_STATE;
            case 0x018:
                regB = rotateRight(memory.read(addr)); // *RR B
                memory.write(addr, regB);
                return 23 * T_STATE;
            case 0x019:
                regC = rotateRight(memory.read(addr)); // *RR C
                memory.write(addr, regC);
                return 23 * T_STATE;
            case 0x01A:
                regD = rotateRight(memory.read(addr)); // *RR D
                memory.write(addr, regD);
                return 23 * T_STATE;
            case 0x01B:
                regE = rotateRight(memory.read(addr)); // *RR E
                memory.write(addr, regE);
                return 23 * T_STATE;
            case 0x01C:
                regH = rotateRight(memory.read(addr)); // *RR H
                memory.write(addr, regH);
                return 23 * T_STATE;
            case 0x01D:
                regL = rotateRight(memory.read(addr)); // *RR L
                memory.write(addr, regL);
                return 23 * T_STATE;
            case 0x01E:
                memory.write(addr, rotateRight(memory.read(addr))); // RR (IX/IY+N)
                return 23 * T_STATE;
            case 0x01F:
                regA = rotateRight(memory.read(addr)); // *RR A
                memory.write(addr, regA);
                return 23 * T_STATE;
            case 0x020:
                regB = shiftLeftArith(memory.read(addr)); // *SLA B
                memory.write(addr, regB);
                return 23 * T_STATE;
            case 0x021:
                regC = shiftLeftArith(memory.read(addr)); // *SLA C
                memory.write(addr, regC);
                return 23 * T_STATE;
            case 0x022:
                regD = shiftLeftArith(memory.read(addr)); // *SLA D
                memory.write(addr, regD);
                return 23 * T_STATE;
            case 0x023:
                regE = shiftLeftArith(memory.read(addr)); // *SLA E
                memory.write(addr, regE);
                return 23 * T_STATE;
            case 0x024:
                regH = shiftLeftArith(memory.read(addr)); // *SLA H
                memory.write(addr, regH);
                return 23 * T_STATE;
            case 0x025:
                regL = shiftLeftArith(memory.read(addr)); // *SLA L
                memory.write(addr, regL);
                return 23 * T_STATE;
            case 0x026:
                memory.write(addr, shiftLeftArith(memory.read(addr))); // SLA (IX/IY+N)
                return 23 * T_STATE;
            case 0x027:
                regA = shiftLeftArith(memory.read(addr)); // *SLA A
                memory.write(addr, regA);
                return 23 * T_STATE;
            case 0x028:
                regB = shiftRightArith(memory.read(addr)); // *SRA B
                memory.write(addr, regB);
                return 23 * T_STATE;
            case 0x029:
                regC = shiftRightArith(memory.read(addr)); // *SRA C
                memory.write(addr, regC);
                return 23 * T_STATE;
            case 0x02A:
                regD = shiftRightArith(memory.read(addr)); // *SRA D
                memory.write(addr, regD);
                return 23 * T_STATE;
            case 0x02B:
                regE = shiftRightArith(memory.read(addr)); // *SRA E
                memory.write(addr, regE);
                return 23 * T_STATE;
            case 0x02C:
                regH = shiftRightArith(memory.read(addr)); // *SRA H
                memory.write(addr, regH);
                return 23 * T_STATE;
            case 0x02D:
                regL = shiftRightArith(memory.read(addr)); // *SRA L
                memory.write(addr, regL);
                return 23 * T_STATE;
            case 0x02E:
                memory.write(addr, shiftRightArith(memory.read(addr))); // SRA (IX/IY+N)
                return 23 * T_STATE;
            case 0x02F:
                regA = shiftRightArith(memory.read(addr)); // *SRA A
                memory.write(addr, regA);
                return 23 * T_STATE;
            case 0x030:
                // Shifts a 1 into bit 0 of the indexed byte and also leaves the result in B.
                regB = shiftLeftLogical(memory.read(addr)); // *SLL B
                memory.write(addr, regB);
                return 23 * T_STATE;
            case 0x031:
                regC = shiftLeftLogical(memory.read(addr)); // *SLL C
                memory.write(addr, regC);
                return 23 * T_STATE;
            case 0x032:
                regD = shiftLeftLogical(memory.read(addr)); // *SLL D
                memory.write(addr, regD);
                return 23 * T_STATE;
            case 0x033:
                regE = shiftLeftLogical(memory.read(addr)); // *SLL E
                memory.write(addr, regE);
                return 23 * T_STATE;
            case 0x034:
                regH = shiftLeftLogical(memory.read(addr)); // *SLL H
                memory.write(addr, regH);
                return 23 * T_STATE;
            case 0x035:
                regL = shiftLeftLogical(memory.read(addr)); // *SLL L
                memory.write(addr, regL);
                return 23 * T_STATE;
            case 0x036:
                memory.write(addr, shiftLeftLogical(memory.read(addr))); // *SLL (IX/IY+N)
                return 23 * T_STATE;
            case 0x037:
                regA = shiftLeftLogical(memory.read(addr)); // *SLL A
                memory.write(addr, regA);
                return 23 * T_STATE;
            case 0x038:
                regB = shiftRightLogical(memory.read(addr)); // *SRL B
                memory.write(addr, regB);
                return 23 * T_STATE;
            case 0x039:
                regC = shiftRightLogical(memory.read(addr)); // *SRL C
                memory.write(addr, regC);
                return 23 * T_STATE;
            case 0x03A:
                regD = shiftRightLogical(memory.read(addr)); // *SRL D
                memory.write(addr, regD);
                return 23 * T_STATE;
            case 0x03B:
                regE = shiftRightLogical(memory.read(addr)); // *SRL E
                memory.write(addr, regE);
                return 23 * T_STATE;
            case 0x03C:
                regH = shiftRightLogical(memory.read(addr)); // *SRL H
                memory.write(addr, regH);
                return 23 * T_STATE;
            case 0x03D:
                regL = shiftRightLogical(memory.read(addr)); // *SRL L
                memory.write(addr, regL);
                return 23 * T_STATE;
            case 0x03E:
                memory.write(addr, shiftRightLogical(memory.read(addr))); // SRL (IX/IY+N)
                return 23 * T_STATE;
            case 0x03F:
                regA = shiftRightLogical(memory.read(addr)); // *SRL A
                memory.write(addr, regA);
                return 23 * T_STATE;
            case 0x040:
            case 0x041:
            case 0x042:
            case 0x043:
            case 0x044:
            case 0x045:
            case 0x046:
            case 0x047:
                // testBitIndexed reads bits 5 and 3 from memPtr, which indexedAddressIX or
                // indexedAddressIY has just set to addr, so they come from the high byte of the
                // effective address. Example: an address of 0x2800 sets both bit 5 and bit 3.
                testBitIndexed(0x01, memory.read(addr)); // *BIT 0,(IX/IY+N)
                return 20 * T_STATE;
            case 0x048:
            case 0x049:
            case 0x04A:
            case 0x04B:
            case 0x04C:
            case 0x04D:
            case 0x04E:
            case 0x04F:
                testBitIndexed(0x02, memory.read(addr)); // *BIT 1,(IX/IY+N)
                return 20 * T_STATE;
            case 0x050:
            case 0x051:
            case 0x052:
            case 0x053:
            case 0x054:
            case 0x055:
            case 0x056:
            case 0x057:
                testBitIndexed(0x04, memory.read(addr)); // *BIT 2,(IX/IY+N)
                return 20 * T_STATE;
            case 0x058:
            case 0x059:
            case 0x05A:
            case 0x05B:
            case 0x05C:
            case 0x05D:
            case 0x05E:
            case 0x05F:
                testBitIndexed(0x08, memory.read(addr)); // *BIT 3,(IX/IY+N)
                return 20 * T_STATE;
            case 0x060:
            case 0x061:
            case 0x062:
            case 0x063:
            case 0x064:
            case 0x065:
            case 0x066:
            case 0x067:
                testBitIndexed(0x10, memory.read(addr)); // *BIT 4,(IX/IY+N)
                return 20 * T_STATE;
            case 0x068:
            case 0x069:
            case 0x06A:
            case 0x06B:
            case 0x06C:
            case 0x06D:
            case 0x06E:
            case 0x06F:
                testBitIndexed(0x20, memory.read(addr)); // *BIT 5,(IX/IY+N)
                return 20 * T_STATE;
            case 0x070:
            case 0x071:
            case 0x072:
            case 0x073:
            case 0x074:
            case 0x075:
            case 0x076:
            case 0x077:
                testBitIndexed(0x40, memory.read(addr)); // *BIT 6,(IX/IY+N)
                return 20 * T_STATE;
            case 0x078:
            case 0x079:
            case 0x07A:
            case 0x07B:
            case 0x07C:
            case 0x07D:
            case 0x07E:
            case 0x07F:
                testBitIndexed(0x80, memory.read(addr)); // *BIT 7,(IX/IY+N)
                return 20 * T_STATE;
            case 0x080:
                // Memory and B receive the same cleared byte, and flags do not change.
                regB = memory.read(addr) & 0xFE; // *RES 0,(IX/IY+N)->B
                memory.write(addr, regB);
                return 23 * T_STATE;
            case 0x081:
                regC = memory.read(addr) & 0xFE; // *RES 0,(IX/IY+N)->C
                memory.write(addr, regC);
                return 23 * T_STATE;
            case 0x082:
                regD = memory.read(addr) & 0xFE; // *RES 0,(IX/IY+N)->D
                memory.write(addr, regD);
                return 23 * T_STATE;
            case 0x083:
                regE = memory.read(addr) & 0xFE; // *RES 0,(IX/IY+N)->E
                memory.write(addr, regE);
                return 23 * T_STATE;
            case 0x084:
                regH = memory.read(addr) & 0xFE; // *RES 0,(IX/IY+N)->H
                memory.write(addr, regH);
                return 23 * T_STATE;
            case 0x085:
                regL = memory.read(addr) & 0xFE; // *RES 0,(IX/IY+N)->L
                memory.write(addr, regL);
                return 23 * T_STATE;
            case 0x086:
                // Clears bit 0 in memory only.
                memory.write(addr, memory.read(addr) & 0xFE); // RES 0,(IX/IY+N)
                return 23 * T_STATE;
            case 0x087:
                regA = memory.read(addr) & 0xFE; // *RES 0,(IX/IY+N)->A
                memory.write(addr, regA);
                return 23 * T_STATE;
            case 0x088:
                regB = memory.read(addr) & 0xFD; // *RES 1,(IX/IY+N)->B
                memory.write(addr, regB);
                return 23 * T_STATE;
            case 0x089:
                regC = memory.read(addr) & 0xFD; // *RES 1,(IX/IY+N)->C
                memory.write(addr, regC);
                return 23 * T_STATE;
            case 0x08A:
                regD = memory.read(addr) & 0xFD; // *RES 1,(IX/IY+N)->D
                memory.write(addr, regD);
                return 23 * T_STATE;
            case 0x08B:
                regE = memory.read(addr) & 0xFD; // *RES 1,(IX/IY+N)->E
                memory.write(addr, regE);
                return 23 * T_STATE;
            case 0x08C:
                regH = memory.read(addr) & 0xFD; // *RES 1,(IX/IY+N)->H
                memory.write(addr, regH);
                return 23 * T_STATE;
            case 0x08D:
                regL = memory.read(addr) & 0xFD; // *RES 1,(IX/IY+N)->L
                memory.write(addr, regL);
                return 23 * T_STATE;
            case 0x08E:
                memory.write(addr, memory.read(addr) & 0xFD); // RES 1,(IX/IY+N)
                return 23 * T_STATE;
            case 0x08F:
                regA = memory.read(addr) & 0xFD; // *RES 1,(IX/IY+N)->A
                memory.write(addr, regA);
                return 23 * T_STATE;
            case 0x090:
                regB = memory.read(addr) & 0xFB; // *RES 2,(IX/IY+N)->B
                memory.write(addr, regB);
                return 23 * T_STATE;
            case 0x091:
                regC = memory.read(addr) & 0xFB; // *RES 2,(IX/IY+N)->C
                memory.write(addr, regC);
                return 23 * T_STATE;
            case 0x092:
                regD = memory.read(addr) & 0xFB; // *RES 2,(IX/IY+N)->D
                memory.write(addr, regD);
                return 23 * T_STATE;
            case 0x093:
                regE = memory.read(addr) & 0xFB; // *RES 2,(IX/IY+N)->E
                memory.write(addr, regE);
                return 23 * T_STATE;
            case 0x094:
                regH = memory.read(addr) & 0xFB; // *RES 2,(IX/IY+N)->H
                memory.write(addr, regH);
                return 23 * T_STATE;
            case 0x095:
                regL = memory.read(addr) & 0xFB; // *RES 2,(IX/IY+N)->L
                memory.write(addr, regL);
                return 23 * T_STATE;
            case 0x096:
                memory.write(addr, memory.read(addr) & 0xFB); // RES 2,(IX/IY+N)
                return 23 * T_STATE;
            case 0x097:
                regA = memory.read(addr) & 0xFB; // *RES 2,(IX/IY+N)->A
                memory.write(addr, regA);
                return 23 * T_STATE;
            case 0x098:
                regB = memory.read(addr) & 0xF7; // *RES 3,(IX/IY+N)->B
                memory.write(addr, regB);
                return 23 * T_STATE;
            case 0x099:
                regC = memory.read(addr) & 0xF7; // *RES 3,(IX/IY+N)->C
                memory.write(addr, regC);
                return 23 * T_STATE;
            case 0x09A:
                regD = memory.read(addr) & 0xF7; // *RES 3,(IX/IY+N)->D
                memory.write(addr, regD);
                return 23 * T_STATE;
            case 0x09B:
                regE = memory.read(addr) & 0xF7; // *RES 3,(IX/IY+N)->E
                memory.write(addr, regE);
                return 23 * T_STATE;
            case 0x09C:
                regH = memory.read(addr) & 0xF7; // *RES 3,(IX/IY+N)->H
                memory.write(addr, regH);
                return 23 * T_STATE;
            case 0x09D:
                regL = memory.read(addr) & 0xF7; // *RES 3,(IX/IY+N)->L
                memory.write(addr, regL);
                return 23 * T_STATE;
            case 0x09E:
                memory.write(addr, memory.read(addr) & 0xF7); // RES 3,(IX/IY+N)
                return 23 * T_STATE;
            case 0x09F:
                regA = memory.read(addr) & 0xF7; // *RES 3,(IX/IY+N)->A
                memory.write(addr, regA);
                return 23 * T_STATE;
            case 0x0A0:
                regB = memory.read(addr) & 0xEF; // *RES 4,(IX/IY+N)->B
                memory.write(addr, regB);
                return 23 * T_STATE;
            case 0x0A1:
                regC = memory.read(addr) & 0xEF; // *RES 4,(IX/IY+N)->C
                memory.write(addr, regC);
                return 23 * T_STATE;
            case 0x0A2:
                regD = memory.read(addr) & 0xEF; // *RES 4,(IX/IY+N)->D
                memory.write(addr, regD);
                return 23 * T_STATE;
            case 0x0A3:
                regE = memory.read(addr) & 0xEF; // *RES 4,(IX/IY+N)->E
                memory.write(addr, regE);
                return 23 * T_STATE;
            case 0x0A4:
                regH = memory.read(addr) & 0xEF; // *RES 4,(IX/IY+N)->H
                memory.write(addr, regH);
                return 23 * T_STATE;
            case 0x0A5:
                regL = memory.read(addr) & 0xEF; // *RES 4,(IX/IY+N)->L
                memory.write(addr, regL);
                return 23 * T_STATE;
            case 0x0A6:
                memory.write(addr, memory.read(addr) & 0xEF); // RES 4,(IX/IY+N)
                return 23 * T_STATE;
            case 0x0A7:
                regA = memory.read(addr) & 0xEF; // *RES 4,(IX/IY+N)->A
                memory.write(addr, regA);
                return 23 * T_STATE;
            case 0x0A8:
                regB = memory.read(addr) & 0xDF; // *RES 5,(IX/IY+N)->B
                memory.write(addr, regB);
                return 23 * T_STATE;
            case 0x0A9:
                regC = memory.read(addr) & 0xDF; // *RES 5,(IX/IY+N)->C
                memory.write(addr, regC);
                return 23 * T_STATE;
            case 0x0AA:
                regD = memory.read(addr) & 0xDF; // *RES 5,(IX/IY+N)->D
                memory.write(addr, regD);
                return 23 * T_STATE;
            case 0x0AB:
                regE = memory.read(addr) & 0xDF; // *RES 5,(IX/IY+N)->E
                memory.write(addr, regE);
                return 23 * T_STATE;
            case 0x0AC:
                regH = memory.read(addr) & 0xDF; // *RES 5,(IX/IY+N)->H
                memory.write(addr, regH);
                return 23 * T_STATE;
            case 0x0AD:
                regL = memory.read(addr) & 0xDF; // *RES 5,(IX/IY+N)->L
                memory.write(addr, regL);
                return 23 * T_STATE;
            case 0x0AE:
                memory.write(addr, memory.read(addr) & 0xDF); // RES 5,(IX/IY+N)
                return 23 * T_STATE;
            case 0x0AF:
                regA = memory.read(addr) & 0xDF; // *RES 5,(IX/IY+N)->A
                memory.write(addr, regA);
                return 23 * T_STATE;
            case 0x0B0:
                regB = memory.read(addr) & 0xBF; // *RES 6,(IX/IY+N)->B
                memory.write(addr, regB);
                return 23 * T_STATE;
            case 0x0B1:
                regC = memory.read(addr) & 0xBF; // *RES 6,(IX/IY+N)->C
                memory.write(addr, regC);
                return 23 * T_STATE;
            case 0x0B2:
                regD = memory.read(addr) & 0xBF; // *RES 6,(IX/IY+N)->D
                memory.write(addr, regD);
                return 23 * T_STATE;
            case 0x0B3:
                regE = memory.read(addr) & 0xBF; // *RES 6,(IX/IY+N)->E
                memory.write(addr, regE);
                return 23 * T_STATE;
            case 0x0B4:
                regH = memory.read(addr) & 0xBF; // *RES 6,(IX/IY+N)->H
                memory.write(addr, regH);
                return 23 * T_STATE;
            case 0x0B5:
                regL = memory.read(addr) & 0xBF; // *RES 6,(IX/IY+N)->L
                memory.write(addr, regL);
                return 23 * T_STATE;
            case 0x0B6:
                memory.write(addr, memory.read(addr) & 0xBF); // RES 6,(IX/IY+N)
                return 23 * T_STATE;
            case 0x0B7:
                regA = memory.read(addr) & 0xBF; // *RES 6,(IX/IY+N)->A
                memory.write(addr, regA);
                return 23 * T_STATE;
            case 0x0B8:
                regB = memory.read(addr) & 0x7F; // *RES 7,(IX/IY+N)->B
                memory.write(addr, regB);
                return 23 * T_STATE;
            case 0x0B9:
                regC = memory.read(addr) & 0x7F; // *RES 7,(IX/IY+N)->C
                memory.write(addr, regC);
                return 23 * T_STATE;
            case 0x0BA:
                regD = memory.read(addr) & 0x7F; // *RES 7,(IX/IY+N)->D
                memory.write(addr, regD);
                return 23 * T_STATE;
            case 0x0BB:
                regE = memory.read(addr) & 0x7F; // *RES 7,(IX/IY+N)->E
                memory.write(addr, regE);
                return 23 * T_STATE;
            case 0x0BC:
                regH = memory.read(addr) & 0x7F; // *RES 7,(IX/IY+N)->H
                memory.write(addr, regH);
                return 23 * T_STATE;
            case 0x0BD:
                regL = memory.read(addr) & 0x7F; // *RES 7,(IX/IY+N)->L
                memory.write(addr, regL);
                return 23 * T_STATE;
            case 0x0BE:
                memory.write(addr, memory.read(addr) & 0x7F); // RES 7,(IX/IY+N)
                return 23 * T_STATE;
            case 0x0BF:
                regA = memory.read(addr) & 0x7F; // *RES 7,(IX/IY+N)->A
                memory.write(addr, regA);
                return 23 * T_STATE;
            case 0x0C0:
                // Memory and B receive the same byte with bit 0 set, and flags do not change.
                regB = memory.read(addr) | 0x01; // *SET 0,(IX/IY+N)->B
                memory.write(addr, regB);
                return 23 * T_STATE;
            case 0x0C1:
                regC = memory.read(addr) | 0x01; // *SET 0,(IX/IY+N)->C
                memory.write(addr, regC);
                return 23 * T_STATE;
            case 0x0C2:
                regD = memory.read(addr) | 0x01; // *SET 0,(IX/IY+N)->D
                memory.write(addr, regD);
                return 23 * T_STATE;
            case 0x0C3:
                regE = memory.read(addr) | 0x01; // *SET 0,(IX/IY+N)->E
                memory.write(addr, regE);
                return 23 * T_STATE;
            case 0x0C4:
                regH = memory.read(addr) | 0x01; // *SET 0,(IX/IY+N)->H
                memory.write(addr, regH);
                return 23 * T_STATE;
            case 0x0C5:
                regL = memory.read(addr) | 0x01; // *SET 0,(IX/IY+N)->L
                memory.write(addr, regL);
                return 23 * T_STATE;
            case 0x0C6:
                // Sets bit 0 in memory only.
                memory.write(addr, memory.read(addr) | 0x01); // SET 0,(IX/IY+N)
                return 23 * T_STATE;
            case 0x0C7:
                regA = memory.read(addr) | 0x01; // *SET 0,(IX/IY+N)->A
                memory.write(addr, regA);
                return 23 * T_STATE;
            case 0x0C8:
                regB = memory.read(addr) | 0x02; // *SET 1,(IX/IY+N)->B
                memory.write(addr, regB);
                return 23 * T_STATE;
            case 0x0C9:
                regC = memory.read(addr) | 0x02; // *SET 1,(IX/IY+N)->C
                memory.write(addr, regC);
                return 23 * T_STATE;
            case 0x0CA:
                regD = memory.read(addr) | 0x02; // *SET 1,(IX/IY+N)->D
                memory.write(addr, regD);
                return 23 * T_STATE;
            case 0x0CB:
                regE = memory.read(addr) | 0x02; // *SET 1,(IX/IY+N)->E
                memory.write(addr, regE);
                return 23 * T_STATE;
            case 0x0CC:
                regH = memory.read(addr) | 0x02; // *SET 1,(IX/IY+N)->H
                memory.write(addr, regH);
                return 23 * T_STATE;
            case 0x0CD:
                regL = memory.read(addr) | 0x02; // *SET 1,(IX/IY+N)->L
                memory.write(addr, regL);
                return 23 * T_STATE;
            case 0x0CE:
                memory.write(addr, memory.read(addr) | 0x02); // SET 1,(IX/IY+N)
                return 23 * T_STATE;
            case 0x0CF:
                regA = memory.read(addr) | 0x02; // *SET 1,(IX/IY+N)->A
                memory.write(addr, regA);
                return 23 * T_STATE;
            case 0x0D0:
                regB = memory.read(addr) | 0x04; // *SET 2,(IX/IY+N)->B
                memory.write(addr, regB);
                return 23 * T_STATE;
            case 0x0D1:
                regC = memory.read(addr) | 0x04; // *SET 2,(IX/IY+N)->C
                memory.write(addr, regC);
                return 23 * T_STATE;
            case 0x0D2:
                regD = memory.read(addr) | 0x04; // *SET 2,(IX/IY+N)->D
                memory.write(addr, regD);
                return 23 * T_STATE;
            case 0x0D3:
                regE = memory.read(addr) | 0x04; // *SET 2,(IX/IY+N)->E
                memory.write(addr, regE);
                return 23 * T_STATE;
            case 0x0D4:
                regH = memory.read(addr) | 0x04; // *SET 2,(IX/IY+N)->H
                memory.write(addr, regH);
                return 23 * T_STATE;
            case 0x0D5:
                regL = memory.read(addr) | 0x04; // *SET 2,(IX/IY+N)->L
                memory.write(addr, regL);
                return 23 * T_STATE;
            case 0x0D6:
                memory.write(addr, memory.read(addr) | 0x04); // SET 2,(IX/IY+N)
                return 23 * T_STATE;
            case 0x0D7:
                regA = memory.read(addr) | 0x04; // *SET 2,(IX/IY+N)->A
                memory.write(addr, regA);
                return 23 * T_STATE;
            case 0x0D8:
                regB = memory.read(addr) | 0x08; // *SET 3,(IX/IY+N)->B
                memory.write(addr, regB);
                return 23 * T_STATE;
            case 0x0D9:
                regC = memory.read(addr) | 0x08; // *SET 3,(IX/IY+N)->C
                memory.write(addr, regC);
                return 23 * T_STATE;
            case 0x0DA:
                regD = memory.read(addr) | 0x08; // *SET 3,(IX/IY+N)->D
                memory.write(addr, regD);
                return 23 * T_STATE;
            case 0x0DB:
                regE = memory.read(addr) | 0x08; // *SET 3,(IX/IY+N)->E
                memory.write(addr, regE);
                return 23 * T_STATE;
            case 0x0DC:
                regH = memory.read(addr) | 0x08; // *SET 3,(IX/IY+N)->H
                memory.write(addr, regH);
                return 23 * T_STATE;
            case 0x0DD:
                regL = memory.read(addr) | 0x08; // *SET 3,(IX/IY+N)->L
                memory.write(addr, regL);
                return 23 * T_STATE;
            case 0x0DE:
                memory.write(addr, memory.read(addr) | 0x08); // SET 3,(IX/IY+N)
                return 23 * T_STATE;
            case 0x0DF:
                regA = memory.read(addr) | 0x08; // *SET 3,(IX/IY+N)->A
                memory.write(addr, regA);
                return 23 * T_STATE;
            case 0x0E0:
                regB = memory.read(addr) | 0x10; // *SET 4,(IX/IY+N)->B
                memory.write(addr, regB);
                return 23 * T_STATE;
            case 0x0E1:
                regC = memory.read(addr) | 0x10; // *SET 4,(IX/IY+N)->C
                memory.write(addr, regC);
                return 23 * T_STATE;
            case 0x0E2:
                regD = memory.read(addr) | 0x10; // *SET 4,(IX/IY+N)->D
                memory.write(addr, regD);
                return 23 * T_STATE;
            case 0x0E3:
                regE = memory.read(addr) | 0x10; // *SET 4,(IX/IY+N)->E
                memory.write(addr, regE);
                return 23 * T_STATE;
            case 0x0E4:
                regH = memory.read(addr) | 0x10; // *SET 4,(IX/IY+N)->H
                memory.write(addr, regH);
                return 23 * T_STATE;
            case 0x0E5:
                regL = memory.read(addr) | 0x10; // *SET 4,(IX/IY+N)->L
                memory.write(addr, regL);
                return 23 * T_STATE;
            case 0x0E6:
                memory.write(addr, memory.read(addr) | 0x10); // SET 4,(IX/IY+N)
                return 23 * T_STATE;
            case 0x0E7:
                regA = memory.read(addr) | 0x10; // *SET 4,(IX/IY+N)->A
                memory.write(addr, regA);
                return 23 * T_STATE;
            case 0x0E8:
                regB = memory.read(addr) | 0x20; // *SET 5,(IX/IY+N)->B
                memory.write(addr, regB);
                return 23 * T_STATE;
            case 0x0E9:
                regC = memory.read(addr) | 0x20; // *SET 5,(IX/IY+N)->C
                memory.write(addr, regC);
                return 23 * T_STATE;
            case 0x0EA:
                regD = memory.read(addr) | 0x20; // *SET 5,(IX/IY+N)->D
                memory.write(addr, regD);
                return 23 * T_STATE;
            case 0x0EB:
                regE = memory.read(addr) | 0x20; // *SET 5,(IX/IY+N)->E
                memory.write(addr, regE);
                return 23 * T_STATE;
            case 0x0EC:
                regH = memory.read(addr) | 0x20; // *SET 5,(IX/IY+N)->H
                memory.write(addr, regH);
                return 23 * T_STATE;
            case 0x0ED:
                regL = memory.read(addr) | 0x20; // *SET 5,(IX/IY+N)->L
                memory.write(addr, regL);
                return 23 * T_STATE;
            case 0x0EE:
                memory.write(addr, memory.read(addr) | 0x20); // SET 5,(IX/IY+N)
                return 23 * T_STATE;
            case 0x0EF:
                regA = memory.read(addr) | 0x20; // *SET 5,(IX/IY+N)->A
                memory.write(addr, regA);
                return 23 * T_STATE;
            case 0x0F0:
                regB = memory.read(addr) | 0x40; // *SET 6,(IX/IY+N)->B
                memory.write(addr, regB);
                return 23 * T_STATE;
            case 0x0F1:
                regC = memory.read(addr) | 0x40; // *SET 6,(IX/IY+N)->C
                memory.write(addr, regC);
                return 23 * T_STATE;
            case 0x0F2:
                regD = memory.read(addr) | 0x40; // *SET 6,(IX/IY+N)->D
                memory.write(addr, regD);
                return 23 * T_STATE;
            case 0x0F3:
                regE = memory.read(addr) | 0x40; // *SET 6,(IX/IY+N)->E
                memory.write(addr, regE);
                return 23 * T_STATE;
            case 0x0F4:
                regH = memory.read(addr) | 0x40; // *SET 6,(IX/IY+N)->H
                memory.write(addr, regH);
                return 23 * T_STATE;
            case 0x0F5:
                regL = memory.read(addr) | 0x40; // *SET 6,(IX/IY+N)->L
                memory.write(addr, regL);
                return 23 * T_STATE;
            case 0x0F6:
                memory.write(addr, memory.read(addr) | 0x40); // SET 6,(IX/IY+N)
                return 23 * T_STATE;
            case 0x0F7:
                regA = memory.read(addr) | 0x40; // *SET 6,(IX/IY+N)->A
                memory.write(addr, regA);
                return 23 * T_STATE;
            case 0x0F8:
                regB = memory.read(addr) | 0x80; // *SET 7,(IX/IY+N)->B
                memory.write(addr, regB);
                return 23 * T_STATE;
            case 0x0F9:
                regC = memory.read(addr) | 0x80; // *SET 7,(IX/IY+N)->C
                memory.write(addr, regC);
                return 23 * T_STATE;
            case 0x0FA:
                regD = memory.read(addr) | 0x80; // *SET 7,(IX/IY+N)->D
                memory.write(addr, regD);
                return 23 * T_STATE;
            case 0x0FB:
                regE = memory.read(addr) | 0x80; // *SET 7,(IX/IY+N)->E
                memory.write(addr, regE);
                return 23 * T_STATE;
            case 0x0FC:
                regH = memory.read(addr) | 0x80; // *SET 7,(IX/IY+N)->H
                memory.write(addr, regH);
                return 23 * T_STATE;
            case 0x0FD:
                regL = memory.read(addr) | 0x80; // *SET 7,(IX/IY+N)->L
                memory.write(addr, regL);
                return 23 * T_STATE;
            case 0x0FE:
                memory.write(addr, memory.read(addr) | 0x80); // SET 7,(IX/IY+N)
                return 23 * T_STATE;
            case 0x0FF:
                regA = memory.read(addr) | 0x80; // *SET 7,(IX/IY+N)->A
                memory.write(addr, regA);
                return 23 * T_STATE;
            default:
                return 16 * T_STATE;
        }
    }

    // Private registers, memPtr and flags handling

    private int fetchByte() {
        // Reads the byte at pc for immediates and displacements, not opcodes, and advances pc with
        // wrap.
        int valn = memory.read(pc);
        pc = pc + 1 & 0xFFFF;
        return valn;
    }

    /**
     * Reads a little-endian word at pc and pc + 1 with wrap, advances pc by two, and leaves the
     * word in memPtr. Example: bytes 0x34, 0x12 give 0x1234.
     */
    private int fetchWord() {
        memPtr = memory.read(pc) | (memory.read(pc + 1 & 0xFFFF) << 8);
        pc = pc + 2 & 0xFFFF;
        return memPtr;
    }

    /**
     * Completes a 16-bit immediate whose low byte the caller already read at pc. It reads the high
     * byte at pc + 1, advances pc by two, sets memPtr to the whole value and returns the high byte
     * for the caller's high register. Example: low 0x00 followed by 0xC0 gives memPtr 0xC000 and
     * returns 0xC0.
     */
    private int fetchAddressHigh(int low) {
        // the low byte was read at pc by the caller
        int high = memory.read(pc + 1);
        pc = pc + 2 & 0xFFFF;
        memPtr = low | (high << 8);
        return high;
    }

    /**
     * Pops one byte; callers pop the low register first because it sits at the lower address.
     */
    private int popByte() {
        int valn = memory.read(sp);
        sp = sp + 1 & 0xFFFF;
        return valn;
    }

    /**
     * Pops a little-endian word and leaves it in memPtr.
     */
    private int popWord() {
        memPtr = memory.read(sp) | (memory.read(sp + 1 & 0xFFFF) << 8);
        sp = sp + 2 & 0xFFFF;
        return memPtr;
    }

    /**
     * Reads the target into memPtr on both paths; when the jump is not taken, pc only skips the
     * two operand bytes. Both paths cost 10 T-states.
     */
    private int jumpIf(boolean condition) {
        memPtr = memory.read(pc) | (memory.read(pc + 1 & 0xFFFF) << 8);
        if (condition) {
            pc = memPtr;
        } else {
            pc = pc + 2 & 0xFFFF;
        }
        return 10 * T_STATE;
    }

    /**
     * pc must already point past the displacement, which the byte cast sign-extends. Example: JR
     * at 0x1000 with displacement 0xFE reaches this with pc 0x1002, and -2 gives 0x1000, a jump to
     * itself. The result also goes into memPtr.
     */
    private int relativeAddress(int temp) {
        memory.internalDelayShort();
        memPtr = pc + (byte) temp & 0xFFFF;
        return memPtr;
    }

    /**
     * Callers fetch the displacement before calling, so pc has passed it on both paths. A taken
     * jump costs 12 T-states and an untaken one 7.
     */
    private int jumpRelativeIf(boolean condition, int temp) {
        if (condition) {
            pc = relativeAddress(temp);
            return 12 * T_STATE;
        }
        return 7 * T_STATE;
    }

    /**
     * Reads the target into memPtr and advances pc past it before testing, so the pushed return
     * address is the next instruction. A taken call costs 17 T-states and an untaken one 10.
     */
    private int callIf(boolean flag) {
        memPtr = memory.read(pc) | (memory.read(pc + 1 & 0xFFFF) << 8);
        pc = pc + 2 & 0xFFFF;
        if (flag) {
            pushPc();
            pc = memPtr;
            return 17 * T_STATE;
        }
        return 10 * T_STATE;
    }

    /**
     * Pops into memPtr and pc only when taken, leaving sp unchanged otherwise. A taken return
     * costs 11 T-states and an untaken one 5.
     */
    private int returnIf(boolean condition) {
        if (condition) {
            memPtr = memory.read(sp) | (memory.read(sp + 1 & 0xFFFF) << 8);
            sp = sp + 2 & 0xFFFF;
            pc = memPtr;
            return 11 * T_STATE;
        }
        return 5 * T_STATE;
    }

    /**
     * Stores high at sp - 1 and low at sp - 2 and lowers sp by two, all wrapping. Example: sp =
     * 0x0000 puts high at 0xFFFF and low at 0xFFFE, leaving sp = 0xFFFE.
     */
    private void pushWord(int low, int high) {
        memory.write(sp - 1 & 0xFFFF, high);
        memory.write(sp = sp - 2 & 0xFFFF, low);
    }

    /**
     * Same as pushWord with pc as the word; memPtr is left unchanged.
     */
    private void pushPc() {
        memory.write(sp - 1 & 0xFFFF, pc >>> 8);
        memory.write(sp = sp - 2 & 0xFFFF, pc & 0xFF);
    }

    /**
     * Reads the signed displacement at pc, advances pc with wrap, and returns IX plus the
     * displacement masked to 16 bits, also leaving it in memPtr. Example: IX = 0x8000 with
     * displacement 0x80, which is -128, gives 0x7F80.
     */
    private int indexedAddressIX() {
        // read displacement byte after IX / IY code
        int opc3 = memory.read(pc++);
        pc &= 0x0FFFF;
        int val16 = regIXL | (regIXH << 8);
        memPtr = val16 + ((byte) opc3);
        memPtr &= 0x0FFFF;
        return memPtr;
    }

    /**
     * Same as indexedAddressIX but with IY.
     */
    private int indexedAddressIY() {
        // read displacement byte after IX / IY code
        int opc3 = memory.read(pc++);
        pc &= 0x0FFFF;
        int val16 = regIYL | (regIYH << 8);
        memPtr = val16 + ((byte) opc3);
        memPtr &= 0x0FFFF;
        return memPtr;
    }

    /**
     * Copies one byte from (HL) to (DE), steps HL and DE by inc (+1 or -1), and decrements BC. P/V
     * reports BC not zero, H and N are cleared, S, Z and C are kept, and bits 5 and 3 come from
     * bits 1 and 3 of the copied byte plus A. Example: byte 0x10 with A = 0x22 gives 0x32, with
     * bit 1 set and bit 3 clear, so only bit 5 is set.
     */
    private void ldBlock(int inc) {
        int base = regL | (regH << 8);
        int val8 = memory.read(base);
        int target = regE | (regD << 8);
        memory.write(target, val8);
        base = base + inc & 0xFFFF;
        regL = base & 0xFF;
        regH = base >>> 8;
        target = target + inc & 0xFFFF;
        regE = target & 0xFF;
        regD = target >>> 8;
        // val8 is not masked after the add; only its bits 1 and 3 are used.
        val8 += regA;
        target = regC | (regB << 8);
        // BC = 0 wraps to 0xFFFF here.
        target = target - 1 & 0xFFFF;
        regC = target & 0xFF;
        regB = target >>> 8;
        regF = regF & (FLAG_Z | FLAG_S | FLAG_CF) | (target == 0 ? 0 : FLAG_PV) | (val8 & FLAG_N) << 4 | val8 & FLAG_3;
    }

    /**
     * Performs one LDI or LDD step per call. While BC is not zero, it rewinds pc by two to the ED
     * byte so the next call repeats the instruction, and an interrupt can be accepted between
     * steps. BC = 0 on entry wraps to 0xFFFF, so 65536 bytes are copied.
     */
    private int ldBlockRepeat(int inc) {
        int hl = regL | (regH << 8);
        int val8 = memory.read(hl);

        int de = regE | (regD << 8);
        memory.write(de, val8);

        hl = hl + inc & 0xFFFF;
        regL = hl & 0xFF;
        regH = hl >>> 8;

        de = de + inc & 0xFFFF;
        regE = de & 0xFF;
        regD = de >>> 8;

        val8 += regA;
        int bc = regC | (regB << 8);
        bc = bc - 1 & 0xFFFF;
        regC = bc & 0xFF;
        regB = bc >>> 8;
        regF = regF & (FLAG_Z | FLAG_S | FLAG_CF) | (bc != 0 ? FLAG_PV : 0) | (val8 & FLAG_N) << 4 | val8 & FLAG_3;
        // repeat while BC is not zero
        if (bc != 0) {
            memory.internalDelayShort();
            // pc - 2 points back at the ED prefix, since pc is past the two-byte instruction.
            pc = pc - 2 & 0xFFFF;
            return 21 * T_STATE;
        }
        return 16 * T_STATE;
    }

    /**
     * Compares A with (HL) without changing A, steps HL by dif and decrements BC. temp8 is the
     * unmasked difference and may be negative, yet its bit 7 still gives S in two's complement. C
     * is kept, N is set, P/V reports BC not zero, and H comes from the half borrow.
     */
    private void cpBlock(int dif) {
        int base = regL | (regH << 8);
        int val8 = regA;
        int temp8 = val8 - memory.read(base);
        base = base + dif & 0xFFFF;
        regL = base & 0xFF;
        regH = base >>> 8;
        base = regC | (regB << 8);
        base = base - 1 & 0xFFFF;
        regC = base & 0xFF;
        regB = base >>> 8;
        // val8 is reused as the half-borrow bit: 1 when the difference's low nibble exceeds A's.
        val8 = (temp8 & 0x0F) > (val8 & 0x0F) ? 1 : 0;
        // undocumented flag bits come from the result minus the half carry
        int flagBits = temp8 - val8;
        // Example: A = 0x10 and (HL) = 0x01 give temp8 = 0x0F, half borrow 1 and flagBits 0x0E, so
        // H, bit 5 (from bit 1) and bit 3 are set. A match gives Z without S or H.
        regF = regF & FLAG_CF | (temp8 == 0 ? FLAG_Z : temp8 & FLAG_S | val8 << 4) |
                (base == 0 ? FLAG_N : FLAG_PV | FLAG_N) | (flagBits & FLAG_N) << 4 | flagBits & FLAG_3;
    }

    /**
     * Does the same step as cpBlock and repeats it by rewinding pc while BC is not zero and no
     * match was found; either condition ends it with 16 T-states.
     */
    private int cpBlockRepeat(int dif) {
        int base = regL | (regH << 8);
        int val8 = regA;
        int temp8 = val8 - memory.read(base);
        base = base + dif & 0xFFFF;
        regL = base & 0xFF;
        regH = base >>> 8;
        base = regC | (regB << 8);
        base = base - 1 & 0xFFFF;
        regC = base & 0xFF;
        regB = base >>> 8;
        val8 = (temp8 & 0x0F) > (val8 & 0x0F) ? 1 : 0;
        // undocumented flag bits come from the result minus the half carry
        int flagBits = temp8 - val8;
        regF = regF & FLAG_CF | (temp8 == 0 ? FLAG_Z : temp8 & FLAG_S | val8 << 4) |
                (base == 0 ? FLAG_N : FLAG_PV | FLAG_N) | (flagBits & FLAG_N) << 4 | flagBits & FLAG_3;
        if ((base != 0) && (temp8 != 0)) {
            memory.internalDelayShort();
            pc = (pc - 2) & 0xFFFF;
            return 21 * T_STATE;
        }
        return 16 * T_STATE;
    }

    /**
     * Reads port BC with B before the decrement, stores the byte at (HL), steps HL by dif and
     * decrements B through decFlags. S, Z and bits 5 and 3 come from B - 1 through mask 0xE8, and
     * H and C are set when data plus ((C + 1) & 0xFF) exceeds 255. P/V is the parity of that sum's
     * low three bits XOR the new B, and N copies bit 7 of the data. Example: data 0xF0 with C =
     * 0x20 gives 0xF0 + 0x21 = 0x111, so H and C are set.
     */
    private void inBlock(int dif) {
        int data = ports.read(regC | (regB << 8));
        int tmpAcc = decFlags[regB];
        // decFlags holds B - 1 in its high byte, so >>> 8 gives the new B.
        regB = tmpAcc >>> 8;
        int base = regL | (regH << 8);
        memory.write(base, data);
        base = base + dif & 0xFFFF;
        regL = base & 0xFF;
        regH = base >>> 8;
        base = data + (regC + 1 & 0xFF);
        regF = tmpAcc & 0xE8 | ((base > 255) ? FLAG_H | FLAG_CF : 0) | parity((base & 7) ^ regB) | (data >>> 6) & FLAG_N;
    }

    /**
     * Does the same step as inBlock and repeats it by rewinding pc while B is not zero. B = 1 ends
     * after one transfer, and B = 0 wraps to 0xFF and runs 256 transfers.
     */
    private int inBlockRepeat(int dif) {
        int data = ports.read(regC | (regB << 8));
        int tmpAcc = decFlags[regB];
        regB = tmpAcc >>> 8;
        int base = regL | (regH << 8);
        memory.write(base, data);
        base = base + dif & 0xFFFF;
        regL = base & 0xFF;
        regH = base >>> 8;
        base = data + (regC + 1 & 0xFF);
        regF = tmpAcc & 0xE8 | ((base > 255) ? FLAG_H | FLAG_CF : 0) | parity((base & 7) ^ regB) | (data >>> 6) & FLAG_N;
        if (regB != 0) {
            memory.internalDelayShort();
            pc = pc - 2 & 0xFFFF;
            return 21 * T_STATE;
        }
        return 16 * T_STATE;
    }

    /**
     * Decrements B first, reads (HL), steps HL, then writes to port C | (B - 1) << 8, taking the
     * high byte from tmpAcc, which already holds the decremented B. Flags are formed as in
     * inBlock, except that the sum is the data plus the stepped L.
     */
    private void outBlock(int dif) {
        int tmpAcc = decFlags[regB]; // B - 1
        regB = tmpAcc >>> 8;
        int base = regL | (regH << 8);
        int data = memory.read(base);
        base = base + dif & 0xFFFF;
        regL = base & 0xFF;
        regH = base >>> 8;
        // tmpAcc & 0xFF00 is B - 1 already in the high-byte position.
        ports.write(regC | (tmpAcc & 0xFF00), data);
        base = data + regL;
        regF = tmpAcc & 0xE8 | ((base > 255) ? FLAG_H | FLAG_CF : 0) | parity((base & 7) ^ regB) | (data >>> 6) & FLAG_N;
    }

    /**
     * Does the same step as outBlock and repeats it while B is not zero, costing 21 T-states while
     * repeating and 16 on the last step.
     */
    private int outBlockRepeat(int dif) {
        int tmpAcc = decFlags[regB]; // B - 1
        regB = tmpAcc >>> 8;
        int base = regL | (regH << 8);
        int data = memory.read(base);
        base = base + dif & 0xFFFF;
        regL = base & 0xFF;
        regH = base >>> 8;
        ports.write(regC | (tmpAcc & 0xFF00), data);
        base = data + regL;
        regF = tmpAcc & 0xE8 | ((base > 255) ? FLAG_H | FLAG_CF : 0) | parity((base & 7) ^ regB) | (data >>> 6) & FLAG_N;
        if (regB != 0) {
            memory.internalDelayShort();
            pc = pc - 2 & 0xFFFF;
            return 21 * T_STATE;
        }
        return 16 * T_STATE;
    }

    /**
     * Takes the result and flags from incFlags but keeps the old carry, masking out the table's C
     * bit, which is set for 0xFF + 1. Example: 0x7F gives 0x80 with S, H and P/V for overflow.
     */
    private int inc8(int value) {
        int res = incFlags[value];
        regF = regF & FLAG_CF | res & (0xFF & ~FLAG_CF);
        return res >>> 8;
    }

    /**
     * Same as inc8 but with decFlags, which sets N. Example: 0x80 gives 0x7F with H, N, P/V and
     * bits 5 and 3, and C is unchanged.
     */
    private int dec8(int value) {
        int res = decFlags[value];
        regF = regF & FLAG_CF | res & (0xFF & ~FLAG_CF);
        return res >>> 8;
    }

    /**
     * Replaces all of F from the table entry and takes A from its high byte.
     */
    private void addA(int value) {
        int res = addTableNoCarry[value][regA];
        regF = res & 0xFF;
        regA = res >>> 8;
    }

    /**
     * regF & FLAG_CF is 0 or 1 and picks the table plane, so the carry goes into the sum.
     */
    private void adcA(int val8) {
        int val16 = addTable[regF & FLAG_CF][val8][regA];
        regF = val16 & 0xFF;
        regA = val16 >>> 8;
    }

    /**
     * Replaces all of F, with N set by the table.
     */
    private void subA(int val8) {
        int val16 = subTableNoCarry[val8][regA];
        regF = val16 & 0xFF;
        regA = val16 >>> 8;
    }

    /**
     * The carry plane subtracts the old carry as a borrow.
     */
    private void sbcA(int val8) {
        int val16 = subTable[regF & FLAG_CF][val8][regA];
        regF = val16 & 0xFF;
        regA = val16 >>> 8;
    }

    /**
     * Takes flags from A - value, but clears bits 5 and 3 of the entry with 0xD7 and copies them
     * from the operand instead; A is unchanged.
     */
    private void compareA(int value) {
        int result = subTableNoCarry[value][regA];
        regF = (result & 0xD7) | (value & (FLAG_3 | FLAG_5));
    }

    /**
     * Adds the operand's low byte to L without carry, then feeds that entry's carry, its bit 0,
     * into the high-byte add. S, Z and P/V keep their values, while bits 5 and 3, H, N and C come
     * from the high byte, so H is the carry out of bit 11. Example: HL = 0x00FF plus 0x0001 gives
     * L = 0x00 with carry, then H = 0x01, with C and H clear.
     */
    private void addHL(int val8, int val16) {
        memPtr = regH << 8;
        int val162 = addTableNoCarry[val8][regL];
        regL = val162 >>> 8;
        val162 = addTable[val162 & 0x01][val16][regH];
        regF = regF & (FLAG_Z | FLAG_S | FLAG_PV) | val162 & (FLAG_3 | FLAG_5 | FLAG_H | FLAG_N | FLAG_CF);
        regH = val162 >>> 8;
        // internalDelayLong is called after the result has been stored.
        memory.internalDelayLong();
    }

    /**
     * Same as addHL, applied to the two halves of IX.
     */
    private void addIX(int val8, int val16) {
        memPtr = regIXH << 8;
        int val162 = addTableNoCarry[val8][regIXL];
        regIXL = val162 >>> 8;
        val162 = addTable[val162 & 0x01][val16][regIXH];
        regF = regF & (FLAG_Z | FLAG_S | FLAG_PV) | val162 & (FLAG_3 | FLAG_5 | FLAG_H | FLAG_N | FLAG_CF);
        regIXH = val162 >>> 8;
        memory.internalDelayLong();
    }

    /**
     * Same as addHL, applied to the two halves of IY.
     */
    private void addIY(int val8, int val16) {
        memPtr = regIYH << 8;
        int val162 = addTableNoCarry[val8][regIYL];
        regIYL = val162 >>> 8;
        val162 = addTable[val162 & 0x01][val16][regIYH];
        regF = regF & (FLAG_Z | FLAG_S | FLAG_PV) | val162 & (FLAG_3 | FLAG_5 | FLAG_H | FLAG_N | FLAG_CF);
        regIYH = val162 >>> 8;
        memory.internalDelayLong();
    }

    /**
     * Chains both bytes through addTable with the incoming carry. All flags come from the high
     * byte except Z, which 0xBF clears and which is then set only when the whole 16-bit result is
     * zero. Example: HL = 0xFFFF plus 0x0000 with C set gives 0x0000 with Z and C.
     */
    private void adcHL(int val8, int val16) {
        memPtr = regH << 8;
        int idx2v = regF & FLAG_CF;
        int idx5v = addTable[idx2v][val8][regL];
        regL = idx5v >>> 8;
        idx2v = addTable[idx5v & 0x01][val16][regH];
        regH = idx2v >>> 8;
        regF = idx2v & 0xBF | ((regL | regH) == 0 ? FLAG_Z : 0);
        memory.internalDelayLong();
    }

    /**
     * Same chain through subTable, with N set by the table and Z taken from the whole result.
     * Example: HL = 0x0000 minus 0x0001 with C clear gives 0xFFFF with S, H, N, C and bits 5 and
     * 3.
     */
    private void sbcHL(int val8, int val16) {
        memPtr = regH << 8;
        int idx2v = regF & FLAG_CF;
        int idx5v = subTable[idx2v][val8][regL];
        regL = idx5v >>> 8;
        idx2v = subTable[idx5v & 0x01][val16][regH];
        regH = idx2v >>> 8;
        regF = idx2v & 0xBF | ((regL | regH) == 0 ? FLAG_Z : 0);
        memory.internalDelayLong();
    }

    /**
     * Z and P/V are set together when the bit is clear, S only when bit 7 is tested and set, and H
     * always; N is cleared, C is kept, and bits 5 and 3 come from the value. Example: BIT 7 of
     * 0x80 gives S and H, plus C as it was.
     */
    private void testBit(int mask, int value) {
        int result = value & mask;
        regF = regF & FLAG_CF | (result == 0 ? (FLAG_H | FLAG_Z | FLAG_PV) : result & FLAG_S | FLAG_H) | (value & (FLAG_3 | FLAG_5));
    }

    /**
     * Same flags as testBit, except that bits 5 and 3 come from the high byte of memPtr instead of
     * the value.
     */
    private void testBitIndexed(int mask, int value) {
        int result = value & mask;
        regF = regF & FLAG_CF | (result == 0 ? (FLAG_H | FLAG_Z | FLAG_PV) : result & FLAG_S | FLAG_H) | (memPtr >>> 8 & (FLAG_3 | FLAG_5));
    }

    private void setInFlags(int value) {
        regF = regF & FLAG_CF | (value == 0 ? FLAG_Z : 0) | extraWaits | value & (FLAG_3 | FLAG_5 | FLAG_S);
    }

    /**
     * The result is already in A; F becomes its szpFlagsHalf entry, with H set and N and C
     * cleared.
     */
    private void logicalAnd(int value) {
        regF = szpFlagsHalf[value];
    }

    /**
     * Serves both OR and XOR: F becomes the szpFlags entry, with H, N and C cleared.
     */
    private void logicalOr(int value) {
        regF = szpFlags[value];
    }

    /**
     * Rotates through the carry: the old C enters bit 0 and the old bit 7 becomes C, with S, Z,
     * P/V and bits 5 and 3 from the result. Example: 0x80 with C clear gives 0x00 with Z, P/V and
     * C.
     */
    private int rotateLeft(int value) {
        int result = (value << 1 | (regF & 0x01)) & 0xFF;
        regF = szpFlags[result] | value >>> 7;
        return result;
    }

    /**
     * The old C enters bit 7 and the old bit 0 becomes C. Example: 0x01 with C set gives 0x80 with
     * S and C.
     */
    private int rotateRight(int value) {
        int result = (regF & 0x01) << 7 | value >>> 1;
        regF = szpFlags[result] | value & 0x01;
        return result;
    }

    /**
     * Bit 7 enters both bit 0 and C. Example: 0x80 gives 0x01 with only C set.
     */
    private int rotateLeftCircular(int value) {
        int idx3v = value >>> 7;
        int result = (value << 1 | idx3v) & 0xFF;
        regF = szpFlags[result] | idx3v;
        return result;
    }

    /**
     * value & FLAG_CF is bit 0, because FLAG_CF is 0x01; that bit enters both bit 7 and C.
     */
    private int rotateRightCircular(int value) {
        int idx3v = value & FLAG_CF;
        int result = idx3v << 7 | value >>> 1;
        regF = szpFlags[result] | idx3v;
        return result;
    }

    /**
     * Bit 7 goes to C and a 0 enters bit 0. Example: 0xC0 gives 0x80 with S and C.
     */
    private int shiftLeftArith(int value) {
        int result = value << 1 & 0xFF;
        regF = szpFlags[result] | value >>> 7;
        return result;
    }

    /**
     * Bit 7 is kept so the sign is copied downward, and bit 0 goes to C. Example: 0x81 gives 0xC0
     * with S, P/V and C.
     */
    private int shiftRightArith(int value) {
        int result = value >>> 1 | value & 0x80;
        regF = szpFlags[result] | value & 1;
        return result;
    }

    /**
     * A 1 enters bit 0 and bit 7 goes to C. Example: 0x80 gives 0x01 with C.
     */
    private int shiftLeftLogical(int value) {
        int result = (value << 1 | 0x01) & 0xFF;
        regF = szpFlags[result] | value >>> 7;
        return result;
    }

    /**
     * A 0 enters bit 7 and bit 0 goes to C. Example: 0x01 gives 0x00 with Z, P/V and C.
     */
    private int shiftRightLogical(int value) {
        int result = value >>> 1;
        regF = szpFlags[result] | value & 0x01;
        return result;
    }

    /**
     * Reads port BC and sets S, Z, P/V and bits 5 and 3 from the byte, clearing H and N and
     * keeping C; the caller decides where the byte goes.
     */
    private int inPortC() {
        int temp8 = ports.read(regC | (regB << 8));
        regF = regF & FLAG_CF | szpFlags[temp8];
        return temp8;
    }

    public final int getStackPointer() {
        return sp;
    }

    /**
     * Moves execution to pc0 with stack sp0 and clears both enables, the pending sample and the
     * halted state; other registers, the interrupt mode and R are unchanged. pc0 and sp0 are
     * stored as given, so they should already be within 16 bits.
     */
    public final void resetTo(int pc0, int sp0) {
        pc = pc0;
        sp = sp0;
        extraWaits = 0;
        waitStates = 0;
        interruptPending = false;
        halted = false;
    }

    public final int getId() {
        return id;
    }

    public final void setSymbols(String[] symbols) {
        // Labels are handed straight to the tracer.
        tracer.setLabels(symbols);
    }

    public final void setLogging(boolean enable) {
        // Switches trace output in the tracer only; bus selection is unaffected.
        tracer.setTraceFlag(enable);
    }

    public final String getTraceLog() {
        // The tracer formats its register description from the copy that the last step made while
        // tracing.
        return tracer.describeRegisters();
    }

    public final void setDebug(boolean value) {
        // Only recorded here; selectBus reads it.
        debug = value;
    }

    public final boolean isDebug() {
        return debug;
    }

    public final int parseKind(String kindString, int type) {
        // Maps a text prefix to a code: IM:0 to IM:3 give 0 to 3, and M1, MR, MW, PC, IN and OT
        // give 4 to 9, while any other text gives -1. The checks run in order and compare prefixes
        // only.
        int kind;
        if (kindString.startsWith("IM:0")) kind = 0;
        else if (kindString.startsWith("IM:1")) kind = 1;
        else if (kindString.startsWith("IM:2")) kind = 2;
        else if (kindString.startsWith("IM:3")) kind = 3;
        else if (kindString.startsWith("M1")) kind = 4;
        else if (kindString.startsWith("MR")) kind = 5;
        else if (kindString.startsWith("MW")) kind = 6;
        else if (kindString.startsWith("PC")) kind = 7;
        else if (kindString.startsWith("IN")) kind = 8;
        else if (kindString.startsWith("OT")) kind = 9;
        else return -1;
        // When type is -1, only codes 0, 1 and 3 pass. Example: parseKind("MR", -1) returns -1,
        // while parseKind("MR", 0) returns 5.
        if ((type != -1) || (kind == 0) || (kind == 1) || (kind == 3)) return kind;
        return -1;
    }

    public final void traceEvent(int kind, int address, int value, int mask) {
        // The four values are passed to the tracer unchanged.
        tracer.setInterruptValue(kind, address, value, mask);
    }

    public final void traceEvent(int kind, int count, int value, String[] input) {
        // The overload taking a string array passes it to the tracer as port names.
        tracer.setPortNames(kind, count, value, input);
    }

    public final void flushTrace() {
        // Clears the tracer's state.
        tracer.clearState();
    }

    /**
     * Switches the active buses. With debug on, memory and port accesses go through the tracer's
     * objects; with it off, they go through the defaults given to the constructor, which are
     * also in use before the first call.
     */
    public final void selectBus(int usage) {
        if (debug) {
            memory = tracer.memory;
            ports = tracer.ports;
            // In debug mode, usage is passed to the tracer unchanged.
            tracer.setSkipState(usage);
            tracing = true;
        } else {
            memory = defaultMemory;
            ports = defaultPorts;
            // Without debug, the tracer's stop state receives true only for usage -2.
            if (tracer != null) tracer.setStopState(usage == -2);
            tracing = false;
        }
    }

    public final int step() {
        // When tracing, the tracer gets the enable state as waitStates == 4, the value
        // peekInterruptVector returns for the current mode when an interrupt is sampled (or -1
        // otherwise), and a copy of sixteen registers in the order of getRegister codes 0x00 to
        // 0x0F, all before the instruction runs.
        if (tracing) {
            tracer.resetState(waitStates == 4, (interruptPending) ? channelSink.peekInterruptVector(interruptMode) : -1);
            tracer.registers[0] = pc;
            tracer.registers[1] = sp;
            tracer.registers[2] = regI;
            tracer.registers[3] = regR;
            tracer.registers[4] = regA;
            tracer.registers[5] = regF;
            tracer.registers[6] = regB;
            tracer.registers[7] = regC;
            tracer.registers[8] = regD;
            tracer.registers[9] = regE;
            tracer.registers[10] = regH;
            tracer.registers[11] = regL;
            tracer.registers[12] = regIXH;
            tracer.registers[13] = regIXL;
            tracer.registers[14] = regIYH;
            tracer.registers[15] = regIYL;
        }
        // Then runs one step exactly as runInstruction does without tracing.
        return runInstruction();
    }

    public final boolean shouldStop(boolean pcChanged) {
        // Returns false whenever tracing is off; otherwise the tracer decides, given whether pc
        // changed.
        if (tracing && tracer.disassembleStep(pcChanged)) return true;
        return false;
    }

    public final int getCommand() {
        return tracer.getCommand();
    }

    public final int getPosition() {
        return tracer.getPosition();
    }

    public final boolean isHalted() {
        // True from a HALT until an accepted interrupt, reset, resetTo or a pc write clears it.
        return halted;
    }

    public final boolean isHaltState() {
        boolean value;
        // True whenever waitStates is 4, which EI and HALT with stopOnHalt both leave; it does not
        // read halted.
        if (waitStates == 4) value = true;
        else value = false;
        return value;
    }

    /**
     * Codes 0x00 to 0x0F return pc, sp, I, R, A, F, B, C, D, E, H, L, IXH, IXL, IYH and IYL. Codes
     * 0x10 to 0x15 return the pairs AF, BC, DE, HL, IX and IY as high << 8 | low, and 0x1D to 0x20
     * the alternate pairs; any other code returns F. Example: A = 0x12 and F = 0x44 give 0x1244
     * for code 0x10.
     */
    public final int getRegister(int name) {
        int value;
        switch (name) {
            case 0x00:
                value = pc;
                break;
            case 0x01:
                value = sp;
                break;
            case 0x02:
                value = regI;
                break;
            case 0x03:
                value = regR;
                break;
            case 0x04:
                value = regA;
                break;
            case 0x05:
                value = regF;
                break;
            case 0x06:
                value = regB;
                break;
            case 0x07:
                value = regC;
                break;
            case 0x08:
                value = regD;
                break;
            case 0x09:
                value = regE;
                break;
            case 0x0A:
                value = regH;
                break;
            case 0x0B:
                value = regL;
                break;
            case 0x0C:
                value = regIXH;
                break;
            case 0x0D:
                value = regIXL;
                break;
            case 0x0E:
                value = regIYH;
                break;
            case 0x0F:
                value = regIYL;
                break;
            case 0x10:
                value = (regA << 8) | regF;
                break;
            case 0x11:
                value = (regB << 8) | regC;
                break;
            case 0x12:
                value = (regD << 8) | regE;
                break;
            case 0x13:
                value = (regH << 8) | regL;
                break;
            case 0x14:
                value = (regIXH << 8) | regIXL;
                break;
            case 0x15:
                value = (regIYH << 8) | regIYL;
                break;
            case 0x1D:
                value = (altA << 8) | altF;
                break;
            case 0x1E:
                value = (altB << 8) | altC;
                break;
            case 0x1F:
                value = (altD << 8) | altE;
                break;
            case 0x20:
                value = (altH << 8) | altL;
                break;
            default:
                value = regF;
        }
        return value;
    }

    public final int setRegister(int name, int value) {
        switch (name) {
            case 0x00:
                pc = value;
                // A pc write ends the halted state, so execution resumes at the new address.
                halted = false;
                break;
            case 0x01:
                sp = value;
                break;
            case 0x02:
                regI = value;
                break;
            case 0x03:
                regR = value;
                break;
            case 0x10:
                regA = value >>> 8;
                regF = value & 0xFF;
                break;
            case 0x11:
                regB = value >>> 8;
                regC = value & 0xFF;
                break;
            case 0x12:
                regD = value >>> 8;
                regE = value & 0xFF;
                break;
            case 0x13:
                regH = value >>> 8;
                regL = value & 0xFF;
                break;
            case 0x14:
                regIXH = value >>> 8;
                regIXL = value & 0xFF;
                break;
            case 0x15:
                regIYH = value >>> 8;
                regIYL = value & 0xFF;
                break;
            case 0x1D:
                altA = value >>> 8;
                altF = value & 0xFF;
                break;
            case 0x1E:
                altB = value >>> 8;
                altC = value & 0xFF;
                break;
            case 0x1F:
                altD = value >>> 8;
                altE = value & 0xFF;
                break;
            case 0x20:
                altH = value >>> 8;
                altL = value & 0xFF;
                break;
            default:
        }
        return value;
    }

    public final int disassembleInstruction(StringBuffer buffer, int[] host, int hostIdx, int start, boolean value) {
        // Delegates one instruction to the static disassembler with false as its last argument,
        // where the static disassemble method passes true.
        return Z80Disassembler.disassemble(buffer, host, hostIdx, start, false);
    }
}
