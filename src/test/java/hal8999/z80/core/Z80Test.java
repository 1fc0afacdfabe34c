package hal8999.z80.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.setup.ShiftRegister;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class Z80Test {

    /** 64K of RAM with no waits. */
    static final class Ram extends Memory {
        final int[] bytes = new int[0x10000];

        Ram(int address, int... code) {
            for (int i = 0; i < code.length; i++) bytes[address + i] = code[i];
        }

        protected int peek(int address) { return bytes[address]; }
        protected int fetch(int address) { return bytes[address]; }
        protected int read(int address) { return bytes[address]; }
        protected void write(int address, int value) { bytes[address] = value; }
        protected void interruptAcknowledgeCycle() {}
        protected void internalDelayShort() {}
        protected void internalDelayLong() {}
        public int takeCycles() { return 0; }
    }

    /** Inputs read 5AH; outputs are kept as "port=value". */
    static final class Ports extends IoSource {
        final List<String> writes = new ArrayList<>();

        protected int read(int port) { return 0x5a; }
        protected void write(int port, int value) { writes.add(Integer.toHexString(port) + "=" + Integer.toHexString(value)); }
    }

    static void runTo(Z80 cpu, int pc, int steps) {
        for (int i = 0; i < steps && cpu.getRegister(0) != pc; i++) cpu.runInstruction();
        assertEquals(pc, cpu.getRegister(0));
    }

    @Test
    void programLeavesRegistersMemoryPortsAndCycles() {
        Ram ram = new Ram(0,
                0x31, 0x00, 0xF0,       // LD SP,F000H
                0x21, 0x00, 0x80,       // LD HL,8000H
                0x06, 0x03,             // LD B,3
                0x3E, 0x10,             // LD A,10H
                0x77,                   // 000A: LD (HL),A
                0xD3, 0x40,             // OUT (40H),A
                0x3C,                   // INC A
                0x23,                   // INC HL
                0x10, 0xF9,             // DJNZ 000AH
                0xCD, 0x20, 0x00,       // CALL 0020H
                0x32, 0x00, 0x90,       // LD (9000H),A
                0xDB, 0x41,             // IN A,(41H)
                0x76,                   // HALT
                0, 0, 0, 0, 0, 0,
                0xC6, 0x05,             // 0020: ADD A,5
                0xC9);                  // RET
        Ports ports = new Ports();
        Z80 cpu = new Z80(0, new ChannelSink(), ram, ports, false);
        cpu.reset();
        int cycles = 0;
        while (!cpu.isHalted()) cycles += cpu.runInstruction();

        assertEquals(214 * 64, cycles);
        assertEquals(0x001A, cpu.getRegister(0));
        assertEquals(0xF000, cpu.getRegister(1));
        // A from the port, F from ADD A,5 (13H + 5 = 18H: only flag 3)
        assertEquals(0x5A08, cpu.getRegister(0x10));
        assertEquals(0x0000, cpu.getRegister(0x11));
        assertEquals(0x8003, cpu.getRegister(0x13));
        assertEquals(List.of(0x10, 0x11, 0x12, 0x18, 0x14, 0x00),
                List.of(ram.bytes[0x8000], ram.bytes[0x8001], ram.bytes[0x8002], ram.bytes[0x9000], ram.bytes[0xEFFE], ram.bytes[0xEFFF]));
        // OUT (n),A puts A on the high half of the port address
        assertEquals(List.of("1040=10", "1140=11", "1240=12"), ports.writes);
    }

    @Test
    void shiftRegisterInterruptsInMode1AndMode2() {
        // IM 1: the request jumps to 0038H and pushes the address of the idle loop
        Ram ram = new Ram(0, 0x31, 0x00, 0xF0, 0xED, 0x56, 0xFB, 0x18, 0xFE);
        ShiftRegister levels = new ShiftRegister(false);
        levels.setBitIndex(8);
        Z80 cpu = new Z80(0, levels, ram, new Ports(), false);
        cpu.reset();
        runTo(cpu, 0x0006, 3);
        levels.setBit(2);
        runTo(cpu, 0x0038, 3);
        assertEquals(0xEFFE, cpu.getRegister(1));
        assertEquals(0x06, ram.bytes[0xEFFE]);

        // IM 2 with I = 80H: level 1 gives vector 2 and the handler address at 8002H
        ram = new Ram(0, 0x31, 0x00, 0xF0, 0x3E, 0x80, 0xED, 0x47, 0xED, 0x5E, 0xFB, 0x18, 0xFE);
        System.arraycopy(new int[] {0x00, 0x01}, 0, ram.bytes, 0x8002, 2);
        System.arraycopy(new int[] {0x04, 0xFB, 0xED, 0x4D}, 0, ram.bytes, 0x0100, 4); // INC B, EI, RETI
        levels = new ShiftRegister(true);
        cpu = new Z80(0, levels, ram, new Ports(), false);
        cpu.reset();
        runTo(cpu, 0x000A, 6);
        levels.setBit(1);
        runTo(cpu, 0x0100, 3);
        // the same level again waits while its handler runs, though EI opens the CPU
        levels.setBit(1);
        cpu.runInstruction();
        cpu.runInstruction();
        cpu.runInstruction();
        assertEquals(0x000A, cpu.getRegister(0));
        assertEquals(1, cpu.getRegister(6));
        // RETI reopened the level
        runTo(cpu, 0x0100, 3);
    }

    @Test
    void disassembleListsKnownBytes() {
        int[] code = {0x3E, 0x12, 0xDD, 0x77, 0xFD, 0x18, 0xFE, 0xCB, 0x30, 0xED, 0xB0, 0xCD};
        assertEquals(String.join("\n",
                "addr : +0 +1 +2 +3 : - - - - - - - - - -;",
                "0100 : 3E 12       : LD   A,012H        ;",
                "0102 : DD 77 FD    : LD   (IX+0FDH),A   ;",
                "0105 : 18 FE       : JR   00105H        ;",
                "0107 : CB 30       :*SLL  B             ;",
                "0109 : ED B0       : LDIR               ;",
                "010B : CD          :?___  ___________   ;",
                ""), Z80.disassemble(code, 0, 0x100, code.length));
    }
}
