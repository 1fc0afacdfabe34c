package hal8999.display;

import hal8999.z80.core.CpuNames;
import font.truetype.Format;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The tracer: the debugger config (.dbg) in an editor. Its marks choose the steps the tracer
 * logs and where the machine stops; Apply saves the text and loads it, and the check box loads
 * or unloads the file. The window also shows which CPUs are under the debugger.
 */
public final class TracerWindow extends JDialog implements ActionListener {

    private final EmulatorFrame frame;
    private final CpuNames debugger;
    private final JLabel state = new JLabel();
    private final JCheckBox loadedBox = new JCheckBox("Loaded");
    private final JTextArea text = new JTextArea(20, 60);
    private File file;

    /**
     * file is the config to show, loaded tells whether it is in effect.
     */
    public TracerWindow(EmulatorFrame frame, CpuNames debugger, File file, boolean loaded) {
        super(frame, "Tracer");
        this.frame = frame;
        this.debugger = debugger;

        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        loadedBox.setActionCommand("DBG");
        loadedBox.addActionListener(this);
        JPanel buttons = new JPanel(new GridLayout(1, 0));
        buttons.add(loadedBox);
        MonitorWindow.addButton(buttons, "Open...", "+DBG", this);
        MonitorWindow.addButton(buttons, "Apply", "Apply", this);
        JPanel top = new JPanel(new BorderLayout());
        top.add(state, BorderLayout.CENTER);
        top.add(buttons, BorderLayout.EAST);

        add(top, BorderLayout.NORTH);
        add(new JScrollPane(text), BorderLayout.CENTER);

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                setVisible(false);
                frame.onTracerClosed();
            }
        });

        showFile(file);
        refresh();
        loadedBox.setSelected(loaded);
        pack();
        frame.placeWindow(this, 8);
        setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        if (command.equals("Apply")) {
            try {
                Writer out = new FileWriter(file);
                try {
                    out.write(text.getText());
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                Format.logError(getTitle(), e);
                return;
            }
            loadConfig(file);
        } else {
            // DBG loads or unloads the file, +DBG chooses one; the frame hands it to loadConfig.
            frame.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
            refresh();
        }
    }

    /**
     * Shows the file and loads it into the debugger; null unloads the config.
     */
    public void loadConfig(File file) {
        if (file != null) {
            showFile(file);
        }
        frame.setDebugConfigFile(file);
        refresh();
    }

    /**
     * Shows which CPUs are under the debugger and whether the config is loaded.
     */
    public void refresh() {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < debugger.cpus.length; i++) {
            if (debugger.cpus[i] != null) {
                line.append(CpuNames.names[i]).append(debugger.cpus[i].isDebug() ? " : debugger on   " : " : debugger off   ");
            }
        }
        state.setText(line.toString());
        loadedBox.setSelected(debugger.getCodecName() != null);
        setTitle("Tracer : " + file.getName());
    }

    private void showFile(File file) {
        this.file = file;
        text.setText("");
        if (!file.isFile()) {
            return;
        }
        try {
            BufferedReader in = Format.openReader(file);
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    text.append(line + "\n");
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Format.logError(getTitle(), e);
        }
        text.setCaretPosition(0);
    }
}
