package hal8999.util.gui;

import font.truetype.Format;
import font.truetype.Settings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * The window's Swing helpers: menu items built from option lists (Settings), file choosers with
 * extension filters, the About dialog, fonts, images, cursors, the clipboard and the window
 * style. Every command an item sends goes to its ActionListener; an item of a list sends the
 * prefix and the code of its label, as "Doubler=2" or "MODE:10".
 */
public final class MenuFactory {

	private MenuFactory() {
	}

	/**
	 * Takes directories (so a chooser can walk into them) and the files whose names end with one
	 * of its extensions, in any case; without extensions it takes every file.
	 */
	private static final class ExtensionFilter extends FileFilter {
		private String description;
		private String[] extensions;

		public boolean accept(File file) {
			if (extensions == null || file.isDirectory()) return true;
			String name = file.getName().toLowerCase();
			for (String extension : extensions) {
				if (name.endsWith(extension.toLowerCase())) return true;
			}
			return false;
		}

		public String getDescription() {
			return description;
		}
	}

	public static FileFilter extensionFilter(String description, String extension) {
		return extensionsFilter(description, new String[] {extension});
	}

	/**
	 * extensions null gives a filter that takes every file until setFilter fills it in.
	 */
	public static FileFilter extensionsFilter(String description, String[] extensions) {
		ExtensionFilter filter = new ExtensionFilter();
		setFilter(filter, description, extensions);
		return filter;
	}

	/**
	 * Gives a filter made by extensionFilter or extensionsFilter a new description and
	 * extensions.
	 */
	public static void setFilter(FileFilter filter, String description, String[] extensions) {
		((ExtensionFilter) filter).description = description;
		((ExtensionFilter) filter).extensions = extensions;
	}

	// ---- menu items ----

	public static JMenuItem addItem(ActionListener listener, JComponent menu, String label, String command) {
		return addItem(listener, menu, label, command, null);
	}

	/**
	 * A color other than null is the item's text color.
	 */
	public static JMenuItem addItem(ActionListener listener, JComponent menu, String label, String command, Color color) {
		return add(new JMenuItem(label), listener, menu, command, color);
	}

	public static JCheckBoxMenuItem addCheckBox(ActionListener listener, JComponent menu, String label, String command,
			boolean selected, Color color) {
		return add(new JCheckBoxMenuItem(label, selected), listener, menu, command, color);
	}

	private static <T extends JMenuItem> T add(T item, ActionListener listener, JComponent menu, String command, Color color) {
		item.setActionCommand(command);
		item.addActionListener(listener);
		if (color != null) item.setForeground(color);
		menu.add(item);
		return item;
	}

	/**
	 * One check item for each label of a flag list, sending prefix + bit number and checked while
	 * its bit of the list's value is clear. The array is indexed by bit number (0 to 31), null
	 * where no label has the bit. A label without a bit is shown disabled.
	 */
	public static JCheckBoxMenuItem[] addCheckBoxes(ActionListener listener, JComponent menu, Settings flags, String prefix) {
		JCheckBoxMenuItem[] items = new JCheckBoxMenuItem[32];
		for (int i = 0; i < flags.items.length; i++) {
			if (flags.items[i] == null) continue;
			int bit = flags.codes[i];
			if (bit < 0) {
				JCheckBoxMenuItem item = new JCheckBoxMenuItem(flags.items[i]);
				item.setEnabled(false);
				menu.add(item);
				continue;
			}
			items[bit] = addCheckBox(listener, menu, flags.items[i], prefix + bit, (flags.value & (1 << bit)) == 0, null);
		}
		return items;
	}

	/**
	 * One radio item for each label of a list, sending prefix + code, the item of the list's
	 * value selected.
	 */
	public static ButtonGroup addRadioGroup(ActionListener listener, JComponent menu, Settings settings, String prefix) {
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < settings.items.length; i++) {
			if (settings.items[i] == null) continue;
			JRadioButtonMenuItem item = add(new JRadioButtonMenuItem(settings.items[i], settings.codes[i] == settings.value),
				listener, menu, prefix + settings.codes[i], null);
			group.add(item);
		}
		return group;
	}

	/**
	 * Selects the item that sends command and returns the number ("X=n") of the item then
	 * selected, -1 when none is; a command no item sends leaves the selection.
	 */
	public static int select(ButtonGroup group, String command) {
		for (Enumeration<AbstractButton> e = group.getElements(); e.hasMoreElements();) {
			AbstractButton item = e.nextElement();
			if (item.getActionCommand().equals(command)) item.setSelected(true);
		}
		ButtonModel selected = group.getSelection();
		return selected == null ? -1 : Format.getInt(selected.getActionCommand());
	}

	/**
	 * Selects the item whose command carries value; with none, no item stays selected.
	 */
	public static void setSelection(ButtonGroup group, int value) {
		for (Enumeration<AbstractButton> e = group.getElements(); e.hasMoreElements();) {
			AbstractButton item = e.nextElement();
			if (Format.getInt(item.getActionCommand()) == value) {
				item.setSelected(true);
				return;
			}
		}
		group.clearSelection();
	}

	public static void setGroupEnabled(ButtonGroup group, boolean enabled) {
		for (Enumeration<AbstractButton> e = group.getElements(); e.hasMoreElements();) {
			e.nextElement().setEnabled(enabled);
		}
	}

	public static void setEnabled(JCheckBoxMenuItem[] items, boolean enabled) {
		for (JCheckBoxMenuItem item : items) {
			if (item != null) item.setEnabled(enabled);
		}
	}

	// ---- dialogs ----

	/**
	 * A chooser that starts at current: in it when it is a folder, on it when it is a file.
	 */
	private static JFileChooser chooser(String title, FileFilter filter, File current) {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(title);
		if (filter != null) chooser.setFileFilter(filter);
		if (current != null) {
			File file = current.getAbsoluteFile();
			if (file.isDirectory()) chooser.setCurrentDirectory(file);
			else chooser.setSelectedFile(file);
		}
		return chooser;
	}

	/**
	 * The file chosen to read, null when the dialog is cancelled.
	 */
	public static File openFile(Component parent, String title, FileFilter filter, File current) {
		JFileChooser chooser = chooser(title, filter, current);
		return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	public static File openAnyFile(Component parent, String title, File current) {
		return openFile(parent, title, null, current);
	}

	/**
	 * The file chosen to write or to make, which need not exist; a name without extension gets
	 * extension. null when the dialog is cancelled.
	 */
	public static File selectFile(Component parent, String title, FileFilter filter, File current, String extension) {
		JFileChooser chooser = chooser(title, filter, current);
		if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return null;
		File file = chooser.getSelectedFile();
		if (extension != null && file.getName().indexOf('.') < 0) {
			file = new File(file.getPath() + extension);
		}
		return file;
	}

	public static File chooseLogFile(Component parent, String title, File current) {
		return selectFile(parent, title, null, current, null);
	}

	public static void showAboutDialog(Component parent, String title, String name, String version, String copyright) {
		JOptionPane.showMessageDialog(parent, new String[] {name, version, copyright}, title,
			JOptionPane.INFORMATION_MESSAGE);
	}

	// ---- fonts, images, cursors, clipboard ----

	/**
	 * A TrueType font read from in (which is closed) at size points; null when it cannot be read.
	 */
	public static Font loadFont(InputStream in, float size) {
		try {
			return Font.createFont(Font.TRUETYPE_FONT, in).deriveFont(size);
		} catch (FontFormatException e) {
			Format.logError("Font", e);
		} catch (IOException e) {
			Format.logError("Font", e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				Format.logError("Font", e);
			}
		}
		return null;
	}

	/**
	 * The image in the file at path, loaded in full; null when it cannot be read.
	 */
	public static Image loadImage(String path, Component observer) {
		Image image = observer.getToolkit().createImage(path);
		MediaTracker tracker = new MediaTracker(observer);
		tracker.addImage(image, 0);
		try {
			tracker.waitForID(0);
		} catch (InterruptedException e) {
			Format.logError(path, e);
		}
		if (tracker.isErrorID(0)) {
			Format.warn(path, "unreadable image");
			return null;
		}
		return image;
	}

	/**
	 * A cursor drawn from the image resource; the default cursor when the resource cannot be
	 * read.
	 */
	public static Cursor createCursor(Component component, String resource, Point hotSpot, String name) {
		try {
			URL url = MenuFactory.class.getResource(resource);
			if (url == null) {
				Format.warn(resource, "missing resource");
				return Cursor.getDefaultCursor();
			}
			Image image = ImageIO.read(url);
			return component.getToolkit().createCustomCursor(image, hotSpot, name);
		} catch (IOException e) {
			Format.logError(resource, e);
			return Cursor.getDefaultCursor();
		}
	}

	/**
	 * The text on the system clipboard, empty when it holds none.
	 */
	public static String getClipboardText() {
		try {
			return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		} catch (UnsupportedFlavorException e) {
			return "";
		} catch (IOException e) {
			Format.logError("Clipboard", e);
			return "";
		}
	}

	// ---- window style ----

	/**
	 * style is a JRootPane decoration style: NONE (0) keeps the system's frame, another has the
	 * look and feel draw the frame in that style.
	 */
	public static void setupFrame(JFrame frame, int style) {
		if (style == JRootPane.NONE) return;
		frame.setUndecorated(true);
		frame.getRootPane().setWindowDecorationStyle(style);
	}

	/**
	 * When source's window is drawn by the look and feel (setupFrame), the dialog target is put in
	 * is drawn so too, in style.
	 */
	public static void inheritStyle(final JComponent target, JComponent source, final int style) {
		JRootPane root = source.getRootPane();
		if (root == null || root.getWindowDecorationStyle() == JRootPane.NONE) return;
		target.addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				Window window = SwingUtilities.getWindowAncestor(target);
				if (window instanceof JDialog && !window.isDisplayable()) {
					((JDialog) window).setUndecorated(true);
					((JDialog) window).getRootPane().setWindowDecorationStyle(style);
				}
			}
		});
	}
}
