/*
 * Checks the loading and debugger helpers: a ROM file spread over two arrays, Intel hex and
 * Motorola S-record images read into a 64K array, and marks read from a .dbg file that stop or
 * step a small Z80 loop.
 */
package hal8999.z80.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CpuNamesTest {

    @TempDir
    File dir;

    @Test
    void loadRomSpansTwoArraysAndFillsAShortFile() throws IOException {
        File rom = new File(dir, "rom.bin");
        Files.write(rom.toPath(), new byte[] {1, 2, 3});
        int[] low = new int[2];
        int[] high = new int[2];
        // Three bytes fill low with 1 and 2 and spill into high, whose last slot gets 0xff; the
        // call returns false on this load and true below, where the file does not exist.
        assertFalse(CpuNames.loadRom("ROM", low, high, rom.getPath(), null));
        assertArrayEquals(new int[] {1, 2}, low);
        assertArrayEquals(new int[] {3, 0xff}, high);
        assertTrue(CpuNames.loadRom("ROM", low, new File(dir, "none").getPath(), null));
    }

    @Test
    void memoryImagesLoadAndReturnTheirRange() throws IOException {
        File hex = new File(dir, "a.hex");
        Files.writeString(hex.toPath(), ":020100001234B7\n:02010400AABB94\n:00000001FF\n");
        File mot = new File(dir, "a.mot");
        Files.writeString(mot.toPath(), "S0030000FC\nS1068000C3341270\nS9030000FC\n");
        int[] mem = new int[0x10000];
        // start 0100H, 6 bytes up to the last one at 0105H; the gap keeps what was there
        mem[0x102] = 0x77;
        // The result packs the first address into the low 16 bits and the span above them: 0105H -
        // 0100H + 1 = 6.
        assertEquals(0x0100 | 6 << 16, CpuNames.encodeState(null, mem, 0, hex));
        assertArrayEquals(new int[] {0x12, 0x34, 0x77, 0, 0xAA, 0xBB}, java.util.Arrays.copyOfRange(mem, 0x100, 0x106));
        // The S0 and S9 lines leave memory as it was, so only the S1 record's three bytes from
        // 8000H count towards the span.
        assertEquals(0x8000 | 3 << 16, CpuNames.decodeState(null, mem, 0, mot));
        assertArrayEquals(new int[] {0xC3, 0x34, 0x12}, java.util.Arrays.copyOfRange(mem, 0x8000, 0x8003));
    }

    /** Runs the main CPU as the machine does under the debugger until it stops, 100 steps at most. */
    private static int run(CpuNames debugger) {
        debugger.checkEvent(9, false);
        int steps = 0;
        do {
            debugger.getMainAddress();
            steps++;
        } while (!debugger.isMainDone() && steps < 100);
        // The count includes the step on which the machine stopped, so a stop after one
        // instruction gives 1 and no stop gives the cap of 100.
        return steps;
    }

    @Test
    void debuggerStopsAtABreakOfTheDbgFileAndSteps() throws IOException {
        Z80Test.Ram ram = new Z80Test.Ram(0,
                0x3E, 0x01,             // LD A,1
                0x3C,                   // 0002: INC A
                0x18, 0xFD);            // 0003: JR 0002
        Z80 cpu = new Z80(0, new ChannelSink(), ram, new Z80Test.Ports(), false);
        CpuNames debugger = new CpuNames(cpu, null, ram, "j80", "MainCPU ", "DiskCPU ");
        File dbg = new File(dir, "j80.dbg");
        // 0002 is logged only, 0003 stops the machine
        Files.writeString(dbg.toPath(), "// marks\nPC 0x0002 1\nPC 3 1 2\n");
        assertEquals(dbg, debugger.mapFile(dbg));
        assertEquals("j80.dbg", debugger.getCodecName());
        assertFalse(debugger.computeFlag(1, true));
        assertTrue(debugger.computeFlag(0, true));
        assertTrue(debugger.needsUpdate());
        debugger.applyUpdate();

        // Step 1 runs LD A,1 to 0002H, where the mark only logs, and step 2 runs INC A to 0003H,
        // where the machine stops, so the count is 2.
        assertEquals(2, run(debugger));
        assertEquals(0x0003, cpu.getRegister(0));
        assertTrue(debugger.needsRefresh());
        // one step: the JR
        assertTrue(debugger.checkFlag(0));
        assertFalse(debugger.needsRefresh());
        // Only the JR runs, back from 0003H to 0002H, and the run ends there although the mark at
        // 0002H only logs.
        assertEquals(1, run(debugger));
        assertEquals(0x0002, cpu.getRegister(0));
        // run on to the break
        assertFalse(debugger.checkFlag(4));
        // From 0002H one INC A reaches 0003H and the break stops the machine again after a single
        // step.
        assertEquals(1, run(debugger));
        assertEquals(0x0003, cpu.getRegister(0));
        assertEquals(3, cpu.getRegister(4));

        // a line that is no entry: nothing loads, and no mark is left
        Files.writeString(dbg.toPath(), "PC 3 1 2\nXX 1 2\n");
        assertNull(debugger.mapFile(dbg));
        assertNull(debugger.getCodecName());
        assertFalse(debugger.checkFlag(4));
        // With no break left, the loop of INC A and JR never stops the machine, so the helper runs
        // to its cap.
        assertEquals(100, run(debugger));
    }
}
