package hal8999.display;

import javax.swing.JPanel;

/**
 * One processor's part of the monitor window; EmulatorFrame.createMonitorPanel gives one for
 * each processor.
 */
public abstract class MonitorPanel extends JPanel {

    /**
     * Shows the processor's state as it is now.
     */
    public abstract void refresh();
}
