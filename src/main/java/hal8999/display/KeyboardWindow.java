package hal8999.display;

import java.awt.BorderLayout;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;

/**
 * The dialog that shows the virtual keyboard below the window. It never takes the focus, so the
 * keys typed and the key bindings stay with the window. Closing it hides it, and the window lets
 * the keys go (hideKeyboard).
 */
public final class KeyboardWindow extends JDialog
{
    private final EmulatorFrame owner;

    /**
     * inset is the margin left and right of the panel.
     */
    public KeyboardWindow(EmulatorFrame owner, MenuSink panel, int inset)
    {
        super(owner, "Keyboard", false);
        this.owner = owner;
        ((JComponent)getContentPane()).setBorder(BorderFactory.createEmptyBorder(0, inset, 0, inset));
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().setBackground(panel.getBackground());
        setFocusableWindowState(false);
        setResizable(false);
        pack();
    }

    protected void processWindowEvent(WindowEvent e)
    {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            owner.hideKeyboard();
            setVisible(false);
            return;
        }
        super.processWindowEvent(e);
    }
}
