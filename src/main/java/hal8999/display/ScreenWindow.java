/*
 * A small frame with a black strip and a one-item popup menu that fronts up to two EmulatorFrame
 * runners: key presses, key releases and action events go to each registered runner in turn, and
 * closing the window quits both and ends the JVM.
 */
package hal8999.display;

import font.truetype.Format;
import hal8999.util.gui.MenuFactory;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public final class ScreenWindow extends JFrame implements ActionListener, KeyListener, MouseListener
{

    private EmulatorFrame primary, secondary;

    private JPopupMenu popupMenu;


    public ScreenWindow(String title, String icon)
    {
        // Built on the default screen's default configuration; the 160 by 32 strip is the only
        // content and the only source of popup triggers.
        super(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration());

        JPanel panel = new JPanel();
        panel.setPreferredSize(new Dimension(20*8, 32));
            panel.setBackground(Color.BLACK);
            panel.addMouseListener(this);

        popupMenu = new JPopupMenu();
        MenuFactory.addItem(this, popupMenu, "RESET", "RESET");

        setTitle(title);
        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource(icon)));
        addKeyListener(this);

        enableInputMethods(false);
        Container contentPane = getContentPane();
        contentPane.add(panel);
        setResizable(false);
        pack();
    }


    /**
     * Fills the first free slot and returns its index, 0 or 1; with both taken the runner is
     * ignored and -1 returned.
     */
    public final int addRunner(EmulatorFrame runner)
    {
        if (primary == null) { primary = runner; return(0); }
        if (secondary == null) { secondary = runner; return(1); }

        return(-1);
    }



    /**
     * Both runners are asked to quit before System.exit, so this never returns.
     */
    public final void exit()
    {

        if (primary != null) primary.quit();
        if (secondary != null) secondary.quit();

        Format.print("*** bye ***\n");
        System.exit(0);
    }


    /**
     * super.processWindowEvent is not called, so registered window listeners get no events;
     * opening gives the window focus so its key listener receives keys, and closing runs exit.
     */
    protected final void processWindowEvent(WindowEvent e)
    {
        switch (e.getID())
        {
            case WindowEvent.WINDOW_OPENED:
                getContentPane().requestFocus();
                requestFocus();
                break;

            case WindowEvent.WINDOW_CLOSING:
                exit();
                break;
        }
    }


    // mouse event
    public final void mousePressed(MouseEvent e) { if (e.isPopupTrigger()) { JComponent parent = (JComponent)e.getSource(); popupMenu.show(parent, e.getX(), e.getY()); e.consume(); } }
    /**
     * The popup trigger is checked on both press and release because platforms differ in which one
     * reports it; the source is always the strip panel.
     */
    public final void mouseReleased(MouseEvent e) { if (e.isPopupTrigger()) { JComponent parent = (JComponent)e.getSource(); popupMenu.show(parent, e.getX(), e.getY()); e.consume(); } }
    public final void mouseClicked(MouseEvent e) {}
    public final void mouseEntered(MouseEvent e) {}
    public final void mouseExited(MouseEvent e) {}

    // KEY event
    public final void keyPressed(KeyEvent e) { if (primary != null) primary.keyPressed(e); if (secondary != null) secondary.keyPressed(e); }
    /**
     * Each key event goes to the primary runner, then the secondary.
     */
    public final void keyReleased(KeyEvent e) { if (primary != null) primary.keyReleased(e); if (secondary != null) secondary.keyReleased(e); }
    public final void keyTyped(KeyEvent e) {}


    // ACTION
    public final void actionPerformed(ActionEvent e) { if (primary != null) primary.actionPerformed(e); if (secondary != null) secondary.actionPerformed(e); }

}
