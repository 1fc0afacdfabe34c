package hal8999.display;

import hal8999.core.ClockSource;
import hal8999.j80.memory.MainMemory;
import hal8999.z80.core.CpuNames;
import hal8999.z80.core.Z80;
import font.truetype.Format;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * The CPU monitor: each CPU's registers, dumps and disassemblies of the memory's areas, and
 * commands that step and run the CPUs under the debugger, set stop marks, change memory and
 * registers, assemble into memory and write memory out as source. Its text is drawn through
 * charMap in the machine's font; keys typed in the text go to the machine's keyboard (console).
 * While the monitor is active the machine stands still.
 */
public final class MonitorWindow extends JDialog implements ActionListener, KeyListener {

    private static final String[] help = {
        "D [addr [len]]      dump",
        "U [addr [len]]      disassemble",
        "E addr byte ...     enter bytes",
        "A addr instruction  assemble a line",
        "L file [addr]       assemble a source file into the area",
        "W file              write the area as source",
        "R [reg=value]       registers",
        "B addr [value]      mark the address: 3 stops (default), 1 logs, 0 clears",
        "C cpu               the CPU the commands take: 0 main, 1 disk",
        "S [n]               step; n 1, 2, 3 steps over a repeat, a call, a jump",
        "G                   run",
        "T                   stop",
        "Numbers are hex. An addr in another area than the chosen one: MAIN=8000, EX80:1=0.",
    };

    /**
     * The register names and their Z80.getRegister codes.
     */
    private static final String[] registerNames = {"PC", "SP", "I", "R", "AF", "BC", "DE", "HL", "IX", "IY", "AF'", "BC'", "DE'", "HL'"};
    private static final int[] registerCodes = {0x00, 0x01, 0x02, 0x03, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x1D, 0x1E, 0x1F, 0x20};

    private final EmulatorFrame frame;
    private final CpuNames debugger;
    private final MainMemory memory;
    private final char[] charMap;
    private final ClockSource console;

    private final List<MonitorPanel> panels = new ArrayList<MonitorPanel>();
    private final JTextArea output = new JTextArea(24, 80);
    private final JTextField input = new JTextField();
    private final JComboBox<String> areaBox = new JComboBox<String>();
    /**
     * The area id of each entry of areaBox.
     */
    private final List<Integer> areas = new ArrayList<Integer>();
    /**
     * Runs while the machine carries out a step or run, until the debugger holds it again.
     */
    private final Timer watch = new Timer(100, this);

    /**
     * The CPU the commands take: 0 main, 1 disk.
     */
    private int cpu;
    /**
     * The area and address of the last command's addr; D and U go on from next.
     */
    private int area;
    private int address;
    private int next;

    public MonitorWindow(EmulatorFrame frame, CpuNames debugger, Font font, char[] charMap, ClockSource console) {
        super(frame, "Monitor");
        this.frame = frame;
        this.debugger = debugger;
        // The main memory is a MainMemory, which holds the areas.
        this.memory = (MainMemory) debugger.memory;
        this.charMap = charMap;
        this.console = console;

        JPanel cpuPanels = new JPanel(new GridLayout(0, 1));
        for (Z80 processor : debugger.cpus) {
            if (processor != null) {
                MonitorPanel panel = frame.createMonitorPanel(processor);
                panels.add(panel);
                cpuPanels.add(panel);
            }
        }

        // A row of getSegments with count parts stands for the areas id to id + count - 1; a
        // count of 0 is an area the machine lacks.
        String[] names = memory.getMapNames();
        int[][] segments = memory.getSegments();
        for (int i = 0; i < segments.length; i++) {
            for (int part = 0; part < segments[i][2]; part++) {
                areaBox.addItem(segments[i][2] == 1 ? names[i] : names[i] + " #" + part);
                areas.add(segments[i][0] + part);
            }
        }

        output.setEditable(false);
        output.setFont(font != null ? font : new Font(Font.MONOSPACED, Font.PLAIN, 12));
        output.addKeyListener(this);
        input.addActionListener(this);

        JPanel buttons = new JPanel(new GridLayout(1, 0));
        addButton(buttons, "Step", "S", this);
        addButton(buttons, "Run", "G", this);
        addButton(buttons, "Stop", "T", this);
        JPanel commands = new JPanel(new BorderLayout());
        commands.add(areaBox, BorderLayout.NORTH);
        commands.add(input, BorderLayout.CENTER);
        commands.add(buttons, BorderLayout.EAST);

        add(cpuPanels, BorderLayout.NORTH);
        add(new JScrollPane(output), BorderLayout.CENTER);
        add(commands, BorderLayout.SOUTH);

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent event) {
                // The frame lets the machine run again when it is activated.
                frame.setPaused(true);
                refresh();
            }

            @Override
            public void windowClosing(WindowEvent event) {
                watch.stop();
                setVisible(false);
                frame.resumeFromMonitor();
            }
        });

        for (String line : help) {
            print(line + "\n");
        }
        showProgramCounter();
        pack();
        frame.placeWindow(this, 2);
        setVisible(true);
        input.requestFocusInWindow();
    }

    /**
     * Adds a button that sends command to listener; the tracer's buttons are made here too.
     */
    static void addButton(JPanel panel, String label, String command, ActionListener listener) {
        JButton button = new JButton(label);
        button.setActionCommand(command);
        button.addActionListener(listener);
        panel.add(button);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == watch) {
            if (debugger.needsRefresh()) {
                watch.stop();
                refresh();
                showProgramCounter();
            }
        } else if (event.getSource() == input) {
            String line = input.getText();
            input.setText("");
            print("> " + line + "\n");
            command(line);
        } else {
            command(event.getActionCommand());
        }
    }

    private void refresh() {
        for (MonitorPanel panel : panels) {
            panel.refresh();
        }
    }

    /**
     * Runs one command line; a wrong one prints why.
     */
    private void command(String line) {
        StringTokenizer words = new StringTokenizer(line);
        if (!words.hasMoreTokens()) {
            return;
        }
        Z80 processor = debugger.cpus[cpu];
        try {
            char name = Character.toUpperCase(words.nextToken().charAt(0));
            switch (name) {
            case 'D':
            case 'U':
                int length = name == 'U' ? 0x20 : 0x80;
                if (words.hasMoreTokens()) {
                    parseAddress(words.nextToken());
                    if (words.hasMoreTokens()) {
                        length = parseNumber(words.nextToken());
                    }
                } else {
                    area = selectedArea();
                    address = next;
                }
                dump(length, name == 'U');
                break;
            case 'E':
                parseAddress(words.nextToken());
                int[] bytes = new int[words.countTokens()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = parseNumber(words.nextToken());
                }
                int[] buffer = new int[sizeOf(area)];
                int origin = memory.copyArea(buffer, area);
                System.arraycopy(bytes, 0, buffer, address - origin, bytes.length);
                memory.storeArea(area, buffer, address - origin, bytes.length);
                changed();
                break;
            case 'A':
                parseAddress(words.nextToken());
                File source = File.createTempFile("j80", ".asm");
                try {
                    try (Writer out = new OutputStreamWriter(new FileOutputStream(source), "ISO-8859-1")) {
                        out.write(words.nextToken("").trim() + "\n");
                    }
                    int start = address;
                    int count = assemble(source.getPath());
                    if (count > 0) {
                        address = start;
                        dump(count, true);
                    }
                } finally {
                    source.delete();
                }
                break;
            case 'L':
                String file = words.nextToken();
                area = selectedArea();
                address = words.hasMoreTokens() ? parseNumber(words.nextToken()) : 0;
                print(assemble(file) + " bytes\n");
                break;
            case 'W':
                area = selectedArea();
                int[] data = new int[sizeOf(area)];
                memory.copyArea(data, area);
                print(memory.transferData(data, words.nextToken("").trim(), 7) + " bytes\n");
                break;
            case 'R':
                if (words.hasMoreTokens()) {
                    String assignment = words.nextToken().toUpperCase();
                    int equals = assignment.indexOf('=');
                    int index = indexOf(registerNames, assignment.substring(0, equals));
                    processor.setRegister(registerCodes[index], parseNumber(assignment.substring(equals + 1)));
                    changed();
                }
                StringBuilder registers = new StringBuilder();
                for (int i = 0; i < registerNames.length; i++) {
                    registers.append(registerNames[i]).append(':').append(Format.toHex(processor.getRegister(registerCodes[i]), i == 2 || i == 3 ? 1 : 2)).append(i == 9 ? '\n' : ' ');
                }
                print(registers + "\n");
                break;
            case 'B':
                int mark = parseNumber(words.nextToken());
                int value = words.hasMoreTokens() ? parseNumber(words.nextToken()) : 3;
                processor.traceEvent(processor.parseKind("PC", 0), mark, 1, value);
                print(CpuNames.names[cpu] + " PC " + Format.toHex(mark, 2) + " : " + value + "\n");
                break;
            case 'C':
                int selected = parseNumber(words.nextToken());
                if (debugger.cpus[selected] != null) {
                    cpu = selected;
                    frame.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Debug.cmd=" + cpu));
                    // The CPU's current map: area 0 for the main CPU, 2 for the disk CPU.
                    areaBox.setSelectedIndex(areas.indexOf(cpu == 0 ? 0 : 2));
                }
                print(CpuNames.names[cpu] + "\n");
                break;
            case 'S':
                if (!processor.isDebug()) {
                    print(CpuNames.names[cpu] + " is not under the debugger (Utilities menu, Debug)\n");
                    break;
                }
                go(words.hasMoreTokens() ? parseNumber(words.nextToken()) : 0);
                break;
            case 'G':
                go(4);
                break;
            case 'T':
                watch.stop();
                frame.setPaused(true);
                refresh();
                showProgramCounter();
                break;
            default:
                print("?\n");
                break;
            }
        } catch (IOException | RuntimeException e) {
            print("? " + e + "\n");
        }
    }

    /**
     * The Debug.step command n goes through the frame, as its key binding does; the watch shows
     * where the debugger holds the machine again.
     */
    private void go(int n) {
        frame.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Debug.step=" + n));
        watch.start();
    }

    /**
     * The disassembly from the program counter of the CPU the commands take, in its current map
     * (area 0 for the main CPU, 2 for the disk CPU).
     */
    private void showProgramCounter() {
        area = cpu == 0 ? 0 : 2;
        address = debugger.cpus[cpu].getRegister(0);
        dump(0x20, true);
    }

    /**
     * D and U: length bytes of area from address, dumped or disassembled.
     */
    private void dump(int length, boolean disassemble) {
        int[] data = memory.dumpRegion(getTitle(), resolve(area, address), address, length);
        if (data == null) {
            print("? not in " + memory.describeArea(resolve(area, address)) + "\n");
            return;
        }
        next = address + length;
        if (disassemble) {
            print(memory.formatDump(data, 0, address, length, 7));
            return;
        }
        for (int row = 0; row < length; row += 16) {
            StringBuilder line = new StringBuilder(Format.toHex(address + row, 2)).append(" :");
            StringBuilder text = new StringBuilder();
            for (int i = row; i < row + 16 && i < length; i++) {
                line.append(' ').append(Format.toHex(data[i], 1));
                text.append(charMap[data[i] & 0xff]);
            }
            print(line.append(" : ").append(text).append('\n').toString());
        }
    }

    /**
     * Assembles the source file into the area at address, as the file's ORG lines direct, and
     * returns the bytes stored (-1 after an error, which the assembler logs).
     */
    private int assemble(String file) {
        int[] buffer = new int[sizeOf(area)];
        int origin = memory.copyArea(buffer, area);
        // The assembler takes an image indexed by address.
        int[] image = new int[0x10000];
        System.arraycopy(buffer, 0, image, origin, buffer.length);
        int count = memory.transferFile(file, image, address, null, 7);
        if (count > 0) {
            System.arraycopy(image, origin, buffer, 0, buffer.length);
            memory.storeArea(area, buffer, 0, buffer.length);
            changed();
        }
        return count;
    }

    /**
     * After memory or registers were changed from here.
     */
    private void changed() {
        debugger.refresh();
        refresh();
    }

    private int selectedArea() {
        return areas.get(areaBox.getSelectedIndex());
    }

    /**
     * The current maps (0 and 1, the main CPU reading and writing) stand for the area the CPU
     * sees at address.
     */
    private int resolve(int area, int address) {
        return area < 2 ? memory.getMapType(0, address, area == 1) : area;
    }

    /**
     * The length of the area, from its row of getSegments.
     */
    private int sizeOf(int area) {
        for (int[] segment : memory.getSegments()) {
            if (area >= segment[0] && area < segment[0] + segment[2]) {
                return segment[1];
            }
        }
        throw new IllegalArgumentException("no such area");
    }

    /**
     * Sets area and address from "hex", in the chosen area, or from "KEY=hex" in the area the
     * memory's resolveTarget finds for KEY.
     */
    private void parseAddress(String text) {
        int equals = text.indexOf('=');
        if (equals < 0) {
            area = selectedArea();
        } else if ((area = memory.resolveTarget(text.toUpperCase())) < 0) {
            throw new IllegalArgumentException("no such area");
        }
        address = parseNumber(text.substring(equals + 1));
    }

    private static int parseNumber(String text) {
        return Integer.parseInt(text, 16);
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no such register");
    }

    /**
     * Appends text; its byte codes are drawn through charMap.
     */
    private void print(String text) {
        StringBuilder mapped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            mapped.append(c < 0x100 && c != '\n' ? charMap[c] : c);
        }
        output.append(mapped.toString());
        output.setCaretPosition(output.getDocument().getLength());
    }

    @Override
    public void keyPressed(KeyEvent event) {
        if (event.getKeyCode() < 1024) {
            console.keyDown(event.getKeyCode());
        }
    }

    @Override
    public void keyReleased(KeyEvent event) {
        if (event.getKeyCode() < 1024) {
            console.keyUp(event.getKeyCode());
        }
    }

    @Override
    public void keyTyped(KeyEvent event) {
    }
}
