package hal8999.display;

import hal8999.core.ClockSource;
import font.truetype.Format;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The virtual keyboard: a panel that draws the keys of a layout and hands mouse presses on them
 * to the subclass (pressKey, releaseKey), which sends them to the key target.
 *
 * A layout is text, one key a line, fields separated by tabs; a line starting with "//" is a
 * comment. A key is "x y width height key label": its place in pixels, then either the key
 * matrix position as two hex digits, row (0 to E) then bit (0 to 7), sent to the key target as
 * the code 0x400 | position ("86", SHIFT, sends 0x486), or "-n", the window's lock key n - 1 (the
 * code -n); the label is the rest of the line. The panel is as large as its keys, with the margin left of and above the first
 * ones also right of and below the last.
 *
 * The left button is a plain press; the other buttons press a key and leave it held until a
 * plain click on it.
 */
public abstract class MenuSink extends JPanel implements MouseListener
{
    /** Up (0), down (1) or held (2), per key. */
    protected int[] keyStates;
    /** The key last taken by a plain click or a lock key, marked on the panel; -1 for none. */
    protected int selectedKey = -1;
    protected final ClockSource keyTarget;

    private int[][] bounds;
    private long[] codes;
    private String[] labels;
    private int contentWidth;
    private int pressedKey = -1;

    private static final Font labelFont = new Font("Dialog", Font.PLAIN, 10);

    protected MenuSink(EmulatorFrame owner, ClockSource input, String resource, String file, Color background)
    {
        keyTarget = input;
        setFont(labelFont);
        addMouseListener(this);
        configure(resource, file, background);
    }

    /**
     * Presses key i, whose code is code; plain is a plain click. Returns true when the key looks
     * as it did, so the panel needs no repaint.
     */
    protected abstract boolean pressKey(int i, long code, boolean plain);

    protected abstract boolean releaseKey(int i, long code, boolean plain);

    /**
     * Takes the layout from the file when one is named and exists, else from the resource, with
     * all keys up.
     */
    public final void configure(String resource, String file, Color background)
    {
        ArrayList<int[]> places = new ArrayList<int[]>();
        ArrayList<Long> keys = new ArrayList<Long>();
        ArrayList<String> names = new ArrayList<String>();
        try {
            InputStream in = (file != null && new File(file).isFile())
                ? new FileInputStream(file) : MenuSink.class.getResourceAsStream(resource);
            if (in == null) {
                Format.warn(resource, "missing");
            } else {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                try {
                    for (String line; (line = reader.readLine()) != null;) {
                        if (line.trim().length() == 0 || line.startsWith("//")) continue;
                        String[] fields = line.split("\t", 6);
                        try {
                            int[] place = new int[4];
                            for (int j = 0; j < 4; j++) place[j] = Integer.parseInt(fields[j].trim());
                            String key = fields[4].trim();
                            keys.add(key.startsWith("-") ? Long.parseLong(key) : 0x400 | Integer.parseInt(key, 16));
                            places.add(place);
                            names.add(fields.length > 5 ? fields[5].trim() : "");
                        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                            // a field that is no number, or a short line
                            Format.warn(line, "no key");
                        }
                    }
                } finally {
                    reader.close();
                }
            }
        } catch (IOException e) {
            Format.logError("Keyboard", e);
        }

        int n = places.size();
        bounds = places.toArray(new int[n][]);
        codes = new long[n];
        labels = names.toArray(new String[n]);
        keyStates = new int[n];
        selectedKey = -1;
        pressedKey = -1;
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = 0, bottom = 0;
        for (int i = 0; i < n; i++) {
            codes[i] = keys.get(i);
            left = Math.min(left, bounds[i][0]);
            top = Math.min(top, bounds[i][1]);
            right = Math.max(right, bounds[i][0] + bounds[i][2]);
            bottom = Math.max(bottom, bounds[i][1] + bounds[i][3]);
        }
        contentWidth = n == 0 ? 0 : right + left;
        setPreferredSize(new Dimension(contentWidth, n == 0 ? 0 : bottom + top));
        setBackground(background);
        revalidate();
        repaint();
    }

    public final int getContentWidth()
    {
        return contentWidth;
    }

    /**
     * Lets every key but the lock keys up.
     */
    public final void init()
    {
        for (int i = 0; i < keyStates.length; i++) {
            if (codes[i] >= 0) keyStates[i] = 0;
        }
        selectedKey = -1;
        pressedKey = -1;
        repaint();
    }

    /**
     * Shows the lock keys as the window holds them: lock n held while locks[n] is set.
     */
    public final void setLocks(boolean[] locks)
    {
        for (int i = 0; i < keyStates.length; i++) {
            int lock = (int)(-1 - codes[i]);
            if (codes[i] < 0 && locks != null && lock < locks.length) keyStates[i] = locks[lock] ? 2 : 0;
        }
        repaint();
    }

    protected final void setKeyState(int i, int state)
    {
        keyStates[i] = state;
        repaint();
    }

    /**
     * Whether letting key i go reaches the key target: not while another key with its code is
     * still down.
     */
    protected final boolean isKeyEnabled(int i)
    {
        for (int j = 0; j < keyStates.length; j++) {
            if (j != i && codes[j] == codes[i] && keyStates[j] != 0) return false;
        }
        return true;
    }

    protected final void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        Color background = getBackground();
        // Dark or light lettering, whichever stands out from the background.
        boolean dark = background.getRed() * 3 + background.getGreen() * 6 + background.getBlue() < 1280;
        Color ink = dark ? Color.white : Color.black;
        FontMetrics fm = g.getFontMetrics();
        for (int i = 0; i < labels.length; i++) {
            int x = bounds[i][0], y = bounds[i][1], w = bounds[i][2], h = bounds[i][3];
            g.setColor(ink);
            if (keyStates[i] != 0) g.fillRect(x, y, w - 1, h - 1);
            else g.drawRect(x, y, w - 1, h - 1);
            if (i == selectedKey) g.drawRect(x + 2, y + 2, w - 5, h - 5);
            g.setColor(keyStates[i] != 0 ? background : ink);
            g.drawString(labels[i], x + (w - fm.stringWidth(labels[i])) / 2, y + (h + fm.getAscent() - fm.getDescent()) / 2);
        }
    }

    private int keyAt(int x, int y)
    {
        for (int i = 0; i < bounds.length; i++) {
            if (x >= bounds[i][0] && y >= bounds[i][1] && x < bounds[i][0] + bounds[i][2] && y < bounds[i][1] + bounds[i][3]) return i;
        }
        return -1;
    }

    public final void mousePressed(MouseEvent e)
    {
        int i = pressedKey = keyAt(e.getX(), e.getY());
        if (i >= 0 && !pressKey(i, codes[i], SwingUtilities.isLeftMouseButton(e))) repaint();
    }

    public final void mouseReleased(MouseEvent e)
    {
        int i = pressedKey;
        pressedKey = -1;
        if (i >= 0 && !releaseKey(i, codes[i], SwingUtilities.isLeftMouseButton(e))) repaint();
    }

    public final void mouseClicked(MouseEvent e) {}
    public final void mouseEntered(MouseEvent e) {}
    public final void mouseExited(MouseEvent e) {}
}
