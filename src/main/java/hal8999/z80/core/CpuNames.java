package hal8999.z80.core;

import font.truetype.Format;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * The names of the CPUs, and the static helpers the memory maps and the machine use: ROM images
 * into memory arrays, memory images (.hex, .mot) into a copy of the RAM, and buffers for the
 * monitor's dumps.
 * An instance is the debugger of one machine: it runs the CPUs through their tracers while they
 * are under the debugger, stops the machine where a step command ends or a step the .dbg file
 * marks to stop is logged, and holds it stopped until the next command.
 */
public class CpuNames {

    /**
     * Indexed by Z80.getId(): 0 is the main CPU, 1 the disk unit's CPU.
     */
    public static final String[] names = {"CPU #1", "CPU #2"};

    private static final String[] commandNames = {"run", "step", "step over (repeat)", "step over (call)", "step over (jump)"};

    /**
     * The main CPU and the disk unit's CPU, which is null without the disk unit, and the main
     * memory, for the monitor.
     */
    public final Z80[] cpus;
    public final Memory memory;
    /**
     * Tags the debugger's own log lines.
     */
    private final String name;
    /**
     * Name each CPU in those lines.
     */
    private final String[] labels;
    private final boolean[] debug = new boolean[2];
    private boolean update;
    /**
     * While set the machine stays stopped: resume leaves the thread parked.
     */
    private boolean held;
    /**
     * The step command for the CPU target: 0 one step, 1 to 3 a step over (past a block repeat, a
     * call, a conditional jump), -1 run. fresh marks it as not yet handed to the CPU.
     */
    private int command = -1;
    private boolean fresh;
    private int target;
    /**
     * The CPU whose stop ended the run, or -1.
     */
    private int stopped = -1;
    private File config;

    /**
     * disk is null without the disk unit. name tags the debugger's log lines, mainLabel and
     * diskLabel name the CPUs in them.
     */
    public CpuNames(Z80 main, Z80 disk, Memory memory, String name, String mainLabel, String diskLabel) {
        this.cpus = new Z80[] {main, disk};
        this.memory = memory;
        this.name = name;
        this.labels = new String[] {mainLabel, diskLabel};
    }

    /**
     * Debug:n, the debugger on CPU cpu on or off; it takes effect in applyUpdate. Returns whether
     * the debugger is on for it, false for a CPU the machine lacks.
     */
    public boolean computeFlag(int cpu, boolean on) {
        if (cpus[cpu] == null) {
            return false;
        }
        if (debug[cpu] != on) {
            debug[cpu] = on;
            update = true;
        }
        return on;
    }

    public boolean needsUpdate() {
        return update;
    }

    /**
     * Runs each CPU on its tracer's buses while the debugger is on for it, on its own buses
     * otherwise. With the debugger off for both the machine is let go, and the next debugger
     * starts in run. Call it with the thread parked.
     */
    public void applyUpdate() {
        for (int i = 0; i < cpus.length; i++) {
            if (cpus[i] != null) {
                cpus[i].setDebug(debug[i]);
                cpus[i].selectBus(-1);
            }
        }
        update = false;
        if (!debug[0] && !debug[1]) {
            held = false;
            command = -1;
        }
    }

    /**
     * The thread starts a run. A command given since the last run goes to the target CPU, the
     * other CPU under the debugger runs to its marks, and the command is logged at indent level.
     * Returns whether the debugger runs the CPUs: while it is on for the main CPU, or for the
     * disk CPU with the disk unit on.
     */
    public boolean checkEvent(int level, boolean diskOn) {
        if (fresh) {
            fresh = false;
            for (int i = 0; i < cpus.length; i++) {
                if (debug[i]) {
                    cpus[i].selectBus(i == target ? command : -1);
                }
            }
            if (debug[target]) {
                Format.log(level, name, labels[target] + commandNames[command + 1], false);
            }
        }
        return debug[0] || debug[1] && diskOn;
    }

    /**
     * Runs one step of the main CPU and returns its cycles.
     */
    public int getMainAddress() {
        return cpus[0].step();
    }

    public int getDiskAddress() {
        return cpus[1].step();
    }

    /**
     * Whether the main CPU's last step stops the machine; the machine is then held.
     */
    public boolean isMainDone() {
        return stops(0);
    }

    public boolean isDiskDone() {
        return stops(1);
    }

    /**
     * A step the tracer logged stops the machine when it ends the command (one step, or the
     * target of a step over, logged with no mark) or when its marks have bit 1 set.
     */
    private boolean stops(int cpu) {
        if (!cpus[cpu].shouldStop(false)) {
            return false;
        }
        int value = cpus[cpu].getCommand();
        if (cpu == target && command == 0 || value == 0 || (value & 2) != 0) {
            held = true;
            stopped = cpu;
            return true;
        }
        return false;
    }

    /**
     * The thread has parked. When the debugger stopped it, the stop is logged at indent level.
     */
    public void setState(int level) {
        if (stopped >= 0) {
            Format.log(level, name, labels[stopped] + "stop at " + Format.toHex(cpus[stopped].getPosition(), 2), false);
            stopped = -1;
        }
    }

    /**
     * Debug.step=n: n 0 to 3 a step or step over (see command) on the target CPU, 4 and up run;
     * the machine is let go. Does nothing while the debugger is off. Returns whether the machine
     * is held (after a step it is held again).
     */
    public boolean checkFlag(int n) {
        if (!debug[0] && !debug[1]) {
            return held;
        }
        command = n < 4 ? n : -1;
        fresh = true;
        held = false;
        return command >= 0;
    }

    /**
     * Debug.cmd=n: CPU n (0 main, 1 disk) takes the step commands.
     */
    public void setCodec(int cpu) {
        if (cpu >= 0 && cpu < cpus.length && cpus[cpu] != null) {
            target = cpu;
        }
    }

    public boolean needsRefresh() {
        return held;
    }

    /**
     * Pause on a running machine: the machine is held from now on. true: the thread has to park
     * for it.
     */
    public boolean isBusy() {
        held = true;
        return true;
    }

    /**
     * Pause on a parked machine: a held machine is let go to run, any other is held. Returns
     * whether it is held.
     */
    public boolean isDone() {
        held = !held;
        if (!held) {
            command = -1;
            fresh = true;
        }
        return held;
    }

    /**
     * The machine's memory or registers were changed from outside: pending step-over targets are
     * dropped, and the next logged step starts with a register line.
     */
    public void refresh() {
        for (int i = 0; i < cpus.length; i++) {
            if (debug[i]) {
                cpus[i].selectBus(-1);
            }
        }
    }

    /**
     * After a reset; returns whether the machine stays held.
     */
    public boolean reset() {
        refresh();
        return held;
    }

    /**
     * Trace : DEBUGGER - Register, a register line before every logged step.
     */
    public void setGate(boolean on) {
        for (Z80 cpu : cpus) {
            if (cpu != null) {
                cpu.setLogging(on);
            }
        }
    }

    /**
     * The console attributes of CPU cpu's log lines (Z80.setSymbols); null for none.
     */
    public void setNames(int cpu, String[] symbols) {
        if (cpus[cpu] != null) {
            cpus[cpu].setSymbols(symbols);
        }
    }

    /**
     * The name of the .dbg file in effect, or null.
     */
    public String getCodecName() {
        return config == null ? null : config.getName();
    }

    /**
     * Clears the marks of both CPUs and loads those of the .dbg file; null only clears. Returns
     * the file, or null when it did not load (an error is logged with its line, and the marks
     * stay cleared).
     * A line holds a key of Z80.parseKind and its numbers (Integer.decode, so 0x1234 is hex):
     * "IM:0 v", "IM:1 v", "IM:3 v" (NMI), "IM:2 line v", "M1|MR|MW|PC address [count] v",
     * "IN|OT port [count] v", or "IN|OT port count" and 16 names, shown for the port's bits 7 to
     * 0 as (clear, set) pairs. A line that is a CPU's name (CPU #1, CPU #2) makes the lines after
     * it apply to that CPU; those before apply to CPU #1. "//" starts a comment.
     */
    public File mapFile(File file) {
        clearMarks();
        config = null;
        if (file == null) {
            return null;
        }
        BufferedReader in = null;
        int number = 0;
        String line = null;
        try {
            in = Format.openReader(file);
            Z80 cpu = cpus[0];
            while ((line = in.readLine()) != null) {
                number++;
                int comment = line.indexOf("//");
                String text = (comment < 0 ? line : line.substring(0, comment)).trim();
                if (text.equals(names[0]) || text.equals(names[1])) {
                    cpu = cpus[text.equals(names[0]) ? 0 : 1];
                    continue;
                }
                StringTokenizer fields = new StringTokenizer(text);
                int count = fields.countTokens();
                if (count == 0 || cpu == null) {
                    continue;
                }
                int kind = cpu.parseKind(fields.nextToken(), count == 2 ? -1 : 0);
                if (kind < 0 || count > 4 && (count != 19 || kind < 8)) {
                    throw new IllegalArgumentException("no such entry");
                }
                int start = count > 2 ? Integer.decode(fields.nextToken()) : 0;
                int length = count >= 4 ? Integer.decode(fields.nextToken()) : 1;
                if (count == 19) {
                    String[] bits = new String[16];
                    for (int i = 0; i < bits.length; i++) {
                        bits[i] = fields.nextToken();
                    }
                    cpu.traceEvent(kind, start, length, bits);
                } else {
                    cpu.traceEvent(kind, start, length, Integer.decode(fields.nextToken()));
                }
            }
        } catch (IOException | RuntimeException e) {
            Format.warn(name, file.getName() + (line == null ? "" : "(" + number + ") " + line) + " : " + e.getMessage());
            clearMarks();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Format.warn(name, e);
                }
            }
        }
        config = file;
        Format.log(name, "Debugger : " + file.getPath());
        return file;
    }

    private void clearMarks() {
        for (Z80 cpu : cpus) {
            if (cpu != null) {
                cpu.flushTrace();
            }
        }
    }

    /**
     * Loads length bytes from the start of file into dest from offset on; a short file leaves
     * 0xff in the rest. option is the ROM key's option from the config, shown in the log line.
     * Returns true when nothing was loaded: no file given, or a read error.
     */
    public static boolean loadRom(String label, int[] dest, int offset, int length, String file, String option) {
        if (file == null) {
            return true;
        }
        boolean error = false;
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            for (int i = offset; i < offset + length; i++) {
                // read returns -1 at end of file, which & 0xff turns into 0xff
                dest[i] = in.read() & 0xff;
            }
        } catch (IOException e) {
            Format.logError(label, e);
            error = true;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Format.warn(label, e);
                }
            }
        }
        if (error) {
            return true;
        }
        Format.log(label, option == null ? file : file + ' ' + option);
        return false;
    }

    /**
     * Loads the whole of dest from file.
     */
    public static boolean loadRom(String label, int[] dest, String file, String option) {
        return loadRom(label, dest, 0, dest.length, file, option);
    }

    /**
     * Loads one image that spans two arrays: low first, then high.
     */
    public static boolean loadRom(String label, int[] low, int[] high, String file, String option) {
        int[] image = new int[low.length + high.length];
        if (loadRom(label, image, file, option)) {
            return true;
        }
        System.arraycopy(image, 0, low, 0, low.length);
        System.arraycopy(image, low.length, high, 0, high.length);
        return false;
    }

    /**
     * Returns a buffer for a dump of length entries from address start, or null when the range
     * does not lie within lower..upper.
     */
    public static int[] allocateRange(int lower, int upper, int start, int length) {
        if (start < lower || start + length > upper + 1) {
            return null;
        }
        return new int[length];
    }

    /**
     * Logs a dump taken under name from the area description.
     */
    public static void logDump(String name, String description) {
        Format.log(name, description);
    }

    /**
     * Reads an Intel HEX image (data records) into dest, address a at dest[offset + a].
     * Returns the lowest address loaded in the low 16 bits and the count from it to the highest
     * in the high 16 bits, or 0 when nothing was loaded. label names the log line; null gives
     * the file's name.
     */
    public static int encodeState(String label, int[] dest, int offset, File file) {
        return loadImage(label, dest, offset, file, false);
    }

    /**
     * Reads a Motorola S-record image (S1 records) as encodeState reads Intel HEX.
     */
    public static int decodeState(String label, int[] dest, int offset, File file) {
        return loadImage(label, dest, offset, file, true);
    }

    private static int loadImage(String label, int[] dest, int offset, File file, boolean motorola) {
        String tag = label != null ? label : file.getName();
        int low = 0x10000;
        int high = -1;
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(file));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                int count;
                int address;
                int data;
                if (motorola) {
                    // S1, count of address, data and checksum bytes, 16-bit address, data
                    if (!line.startsWith("S1")) continue;
                    count = Integer.parseInt(line.substring(2, 4), 16) - 3;
                    address = Integer.parseInt(line.substring(4, 8), 16);
                    data = 8;
                } else {
                    // ':', count of data bytes, 16-bit address, record type 00, data
                    if (!line.startsWith(":") || !line.startsWith("00", 7)) continue;
                    count = Integer.parseInt(line.substring(1, 3), 16);
                    address = Integer.parseInt(line.substring(3, 7), 16);
                    data = 9;
                }
                for (int i = 0; i < count; i++, address++) {
                    dest[offset + address] = Integer.parseInt(line.substring(data + 2 * i, data + 2 * i + 2), 16);
                    low = Math.min(low, address);
                    high = Math.max(high, address);
                }
            }
        } catch (IOException | RuntimeException e) {
            // a broken line ends the load; what was read before it stays
            Format.logError(tag, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Format.warn(tag, e);
                }
            }
        }
        if (high < low) {
            return 0;
        }
        Format.log(tag, file.getPath());
        return low | (high + 1 - low) << 16;
    }
}
