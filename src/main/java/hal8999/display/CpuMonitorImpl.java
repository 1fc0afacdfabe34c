package hal8999.display;

import hal8999.core.ClockSource;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * Shows a processor's registers, as its trace line gives them, under a title.
 */
public final class CpuMonitorImpl extends MonitorPanel {

    private final ClockSource cpu;
    private final JLabel registers = new JLabel();

    public CpuMonitorImpl(ClockSource cpu, String title) {
        super();
        this.cpu = cpu;
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder(title));
        registers.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        add(registers, BorderLayout.CENTER);
        refresh();
    }

    @Override
    public void refresh() {
        // The trace line starts with the program counter's value.
        registers.setText("PC:" + cpu.getTraceLog());
    }
}
