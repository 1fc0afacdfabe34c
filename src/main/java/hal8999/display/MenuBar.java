package hal8999.display;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The window's menu bar. While one of its menus is open the frame holds the machine
 * (menuSelectionChanged true); when it closes the machine runs on.
 */
public final class MenuBar extends JMenuBar implements MenuListener
{
    private final EmulatorFrame frame;

    public MenuBar(EmulatorFrame frame)
    {
        this.frame = frame;
    }

    public JMenu add(JMenu menu)
    {
        menu.addMenuListener(this);
        return super.add(menu);
    }

    public void menuSelected(MenuEvent e) { frame.menuSelectionChanged(true); }
    public void menuDeselected(MenuEvent e) { frame.menuSelectionChanged(false); }
    public void menuCanceled(MenuEvent e) { frame.menuSelectionChanged(false); }
}
