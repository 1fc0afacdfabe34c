/*
 * Shows an emulated screen in a Swing panel: the caller hands over an int pixel array through
 * setPixels, writes into it, marks changes with setViewport then markDirty or markRowsDirty, and
 * calls flushDirty or flushAll to push the changed rectangle through a MemoryImageSource and
 * repaint it at once. Drawing is scaled uniformly or per axis and may be turned a quarter turn
 * either way, and the converters map panel points back to image pixels under the same settings.
 * Screenshots requested between frames are written from that array at the start of the next flush.
 * Mouse presses and tooltips go to one ClockSource listener.
 */
package hal8999.display;

import hal8999.core.ClockSource;
import hal8999.core.display.BaseConfig;
import font.truetype.Format;
import font.truetype.ImageWriter;
import font.truetype.Settings;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class PixelPanel extends JPanel implements ClockSource, MouseListener, MouseMotionListener {

    /**
     * Returns a Settings for option set 0, 1 or 2, and null for any other argument; set 0 lists
     * the integers 1 to 10, set 1 four labels and set 2 three labels.
     */
    public static final Settings createOption(int i)
    {
        Settings n = null;
        switch (i)
        {
            case 2:
                n = new Settings (new String[] {"default :     \u20e2","Rotate :     \u20e2  \u2938","Rotate : \u2939  \u20e2"}, 0);
                break;

            case 1:
                n = new Settings ( new String[] {"No Mix", "Type #0", "Type #1", "Type #2" }, 0);
                break;

            case 0:
                n = new Settings (new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, "", "F", 1 );
                break;

        }
        return(n);
    }



    public PixelPanel(EmulatorFrame frame, BaseConfig config)
    {
        // Background calls later recolour this content pane rather than only the panel.
        container = frame.getContentPane();

        //  Image & Window

        imageWidth = config.imageWidth;
        imageHeight = config.imageHeight;
        scaleMode = config.scaleMode;
        forceRedraw = config.forceRedraw;

        // applyScale reads imageWidth, imageHeight and scaleMode, so they must be assigned above
        // this call; the first scale parameter and the pivot value give the starting scale and
        // rotation.
        applyScale(config.scaleParams[0], config.pivot.value);       // default scaling


        // Setup Panel
        setOpaque(true);
        setDoubleBuffered(false);
        enableInputMethods(false);


        // Key events reaching the panel go to the frame. If the Robot below can't be created, the
        // trace is printed and robot stays null, so applyCursor never turns the cursor lock on.
        addKeyListener(frame);


        // create robot
        try { robot = new Robot(); } catch (AWTException awte) { awte.printStackTrace(); }
    }


    /**
     * percent is the scale. scaleMode 100 scales both axes alike. Otherwise scaleMode is the
     * vertical percentage of the horizontal one: percent 200 with scaleMode 150 gives 2.0 by 3.0,
     * so a 256x224 image becomes 512x672.
     */
    public final void applyScale(int percent, int rot)
    {
        // Only this branch sets scale and only the other sets scaleX and scaleY; the converters
        // and flushDirty read the fields matching scaleMode. The integer arithmetic truncates: 150
        // percent of 255 gives 382.
        if (scaleMode == 100) // 100 % scaling
        {
            scale = percent/100.0F;
            width = (imageWidth*percent)/100;
            height = (imageHeight*percent)/100;
        }
        else {
            scaleX = percent/100.0F;
            scaleY = scaleX * scaleMode/100.0F;
            width = (int)(imageWidth*scaleX);
            height = (int)(imageHeight*scaleY);
        }

        rotation = rot;
        // Any nonzero rotation swaps the panel's sides while width and height keep the unrotated
        // scaled size used for drawing: 512x672 becomes a panel 672 wide and 512 tall.
        if (rot == 0) {
            prefWidth = width;
            prefHeight = height;
        } else {
            prefWidth = height;
            prefHeight = width;
        }

        setPreferredSize(new Dimension(prefWidth, prefHeight));
        setSize(prefWidth, prefHeight);
    }


    //  coordinate converters
    protected final int toPixelX(int x, int y)
    {
        // Maps a panel point to an image column. With rotation 1 the column comes from y; any
        // other nonzero rotation reads it upward, as imageWidth minus the scaled y, so scale 2,
        // rotation 2, y 100 gives imageWidth minus 50. Scale 1 skips the float division.
        if (scaleMode == 100)  // 100 % scaling
        {
            if (scale == 1.0F)
            {
                if (rotation == 0) return(x);
                else if (rotation == 1) return(y);
                else return(imageWidth - (y));
            }

            if (rotation == 0) return((int)(x/scale));
            else if (rotation == 1) return((int)(y/scale));
            else return(imageWidth - (int)(y/scale));
        }

        // Per-axis mode: panel x, or panel y once rotated, covers image columns, so both are
        // divided by scaleX.
        if (rotation == 0) return((int)(x/scaleX));
        else if (rotation == 1) return((int)(y/scaleX));
        else return(imageWidth - (int)(y/scaleX));
    }


    /**
     * Same mapping as toPixelX, taken from the event's point.
     */
    private int mouseX(MouseEvent e)
    {

        if (scaleMode == 100)  // 100 % scaling
        {
            if (scale == 1.0F)
            {
                if (rotation == 0) return(e.getX());
                else if (rotation == 1) return(e.getY());
                else return(imageWidth - (e.getY()));
            }

            if (rotation == 0) return((int)(e.getX()/scale));
            else if (rotation == 1) return((int)(e.getY()/scale));
            else return(imageWidth - (int)(e.getY()/scale));
        }

        if (rotation == 0) return((int)(e.getX()/scaleX));
        else if (rotation == 1) return((int)(e.getY()/scaleX));
        else return(imageWidth - (int)(e.getY()/scaleX));
    }




    /**
     * Maps a panel point to an image row. Here rotation 2 is tested and the fallback covers
     * rotation 1, where rows run right to left: rotation 1, scale 1, x 10 gives imageHeight minus
     * 10. This inverts the transforms in paintComponent.
     */
    protected final int toPixelY(int x, int y)
    {
        if (scaleMode == 100)  // 100 % scaling
        {
            if (scale == 1.0F)
            {
                if (rotation == 0) return(y);
                else if (rotation == 2) return(x);
                else return(imageHeight - x);
            }

            if (rotation == 0) return((int)(y/scale));
            else if (rotation == 2) return((int)(x/scale));
            else return(imageHeight - (int)(x/scale));
        }

        // Rows are stretched by scaleY before any rotation, so either panel axis is divided by it.
        if (rotation == 0) return((int)(y/scaleY));
        else if (rotation == 2) return((int)(x/scaleY));
        else return(imageHeight - (int)(x/scaleY));
    }


    /**
     * Same mapping as toPixelY, taken from the event's point.
     */
    private int mouseY(MouseEvent e)
    {
        if (scaleMode == 100)  // 100 % scaling
        {
            if (scale == 1.0F)
            {
                if (rotation == 0) return(e.getY());
                else if (rotation == 2) return(e.getX());
                else return(imageHeight - (e.getX()));
            }

            if (rotation == 0) return((int)(e.getY()/scale));
            else if (rotation == 2) return((int)(e.getX()/scale));
            else return(imageHeight - (int)(e.getX()/scale));
        }

        if (rotation == 0) return((int)(e.getY()/scaleY));
        else if (rotation == 2) return((int)(e.getX()/scaleY));
        else return(imageHeight - (int)(e.getX()/scaleY));
    }


    /**
     * The overlay is drawn over the image from the next paint; the whole area is repainted at
     * once.
     */
    public final void setOverlay(Image overlay) { this.overlay = overlay; repaintRegion(0, 0, width, height); }

    /**
     * Turns a rectangle in unrotated scaled coordinates into rotated panel coordinates and paints
     * it synchronously. With width 512, height 448 and rotation 1, (10, 20, 30, 40) becomes (388,
     * 10, 40, 30), since 448-20-40 is 388; another nonzero rotation gives (20, 472, 40, 30).
     */
    private void repaintRegion(int x, int y, int w, int h)
    {
        if (rotation == 0) paintImmediately(x, y, w, h);
        else if (rotation == 1) paintImmediately(height-y-h, x, h, w);
        else paintImmediately(y, width-x-w, h, w);
    }



    protected final void paintComponent(Graphics g)
    {
        // Rotating the graphics first lets every draw below use unrotated scaled coordinates.
        // Rotation 1 puts image point (x, y) at panel (height - y, x); any other nonzero value
        // gives (y, width - x).
        if (rotation != 0) {
            if (rotation == 1) {
                ((Graphics2D)g).rotate(Math.PI/2);
                ((Graphics2D)g).translate(0, -height);
            }
            else{
                ((Graphics2D)g).rotate(-Math.PI/2);
                ((Graphics2D)g).translate(-width, 0);
            }
        }

        // Before setPixels there is no image, so the panel paints its own background; fill mode
        // paints fillColor at full opacity instead of the image until a flush clears it. An
        // overlay is drawn last on every path.
        if (image == null) { super.paintComponent(g); if (overlay==null) return; }
        else {
            if (fillOnly) { g.setColor(new Color(fillColor)); g.fillRect(0, 0, width, height); if (overlay==null) return; }
            else { g.drawImage(image, 0, 0, width, height, 0, 0, imageWidth, imageHeight, null); if (overlay==null) return; }
        }

        // The overlay's top-left imageWidth by imageHeight area is stretched exactly like the
        // image.
        g.drawImage(overlay, 0, 0, width, height, 0, 0, imageWidth, imageHeight, null);
    }


    // mouse-over listener
    public String getToolTipText(MouseEvent e) { return((listener == null) ? null : listener.toolTipAt(mouseX(e), mouseY(e))); }

    /**
     * Keeps one bit per kind of mouse interest: any set bit needs the mouse listener, bits above 0
     * also need the motion listener. Nothing happens unless the requested bit differs from its
     * current state, so a repeated request adds no second listener.
     */
    protected final void setListenMask(int position, boolean isListen)
    {
        int mask = 1 << position;
        int newMask;

        if ((listenerMask & mask) != ((newMask = (isListen ? (listenerMask | mask) : (listenerMask & ~mask))) & mask))
        {
            // Listeners are added when their bits leave zero and removed when they return to it.
            // From 0, setting bit 0 gives mask 1 and adds only the mouse listener; setting bit 3
            // then gives 9 and adds the motion listener.
            if (newMask == 0) removeMouseListener(this);
            else if (listenerMask == 0) addMouseListener(this);

            if ((newMask & ~1) == 0 && (listenerMask & ~1) > 0) removeMouseMotionListener(this);
            else if ((newMask & ~1) > 0 && (listenerMask & ~1) == 0) addMouseMotionListener(this);

            listenerMask = newMask;
        }
    }


    /**
     * Only presses are forwarded, in image coordinates; the other handlers ignore their events.
     */
    public void mousePressed(MouseEvent e) { if (listener == null) return; listener.pressedAt(mouseX(e), mouseY(e)); }
    public void mouseReleased(MouseEvent e) {}
    public void mouseClicked(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    public void mouseMoved(MouseEvent e) { }
    public void mouseDragged(MouseEvent e) {}




    /**
     * The array is kept as is, so the caller's later writes into it are what flushes show; with
     * scan width imageWidth it needs imageWidth times imageHeight values. It is cleared to
     * defaultColor and the panel starts in fill mode. Flushes, screenshots and exit need this call
     * first.
     */
    public final void setPixels(int[] pixels, int defaultColor)
    {
        fillColor = defaultColor;

        this.pixels = pixels;
        shotBuffer = new int[pixels.length];
        saveOffset = 0;
        saveHeight = imageHeight;
        Arrays.fill(pixels, fillColor);

        pixelSource = new MemoryImageSource(imageWidth, imageHeight, pixels, 0, imageWidth);
        // Animated mode is what lets newPixels send later changes in the array to the image.
        pixelSource.setAnimated(true);
        image = createImage(pixelSource);

        setBackgroundColor(defaultColor);
    }

    public final void exit() { image.flush(); }


    /**
     * Recolours the content pane, remembers the colour in backgroundRgb and repaints the whole
     * panel in that colour.
     */
    public final void setBackgroundColor(int color) { container.setBackground(new Color(backgroundRgb=color)); fillColor = color; fillOnly = true; repaintRegion(0, 0, width, height); }
    /**
     * Like setBackgroundColor, but leaves the content pane and backgroundRgb alone.
     */
    public final void fillWith(int color) { fillColor = color; fillOnly = true; repaintRegion(0, 0, width, height); }

    /**
     * Dirty bounds track top-left corners of changed blocks; panWidth and panHeight are added at
     * flush time. A full redraw covers the image: width 256 with panWidth 8 gives x 0 to 248, 256
     * columns once 8 is added. Otherwise max starts below min, meaning nothing is dirty.
     */
    public final void setViewport(int panWidth, int panHeight, boolean isModified)
    {
        this.panWidth = panWidth;
        this.panHeight = panHeight;

        if (fullRedraw = (isModified || forceRedraw)) { dirtyMinX = 0; dirtyMaxX = imageWidth-panWidth; dirtyMinY = 0; dirtyMaxY = imageHeight-panHeight; }
        else { dirtyMinX = imageWidth; dirtyMaxX = 0; dirtyMinY = imageHeight; dirtyMaxY = 0; }
    }

    public final void markDirty(int x, int y)
    {
        if (fullRedraw) return;

        if (x < dirtyMinX) dirtyMinX = x;
        if (x > dirtyMaxX) dirtyMaxX = x;
        if (y < dirtyMinY) dirtyMinY = y;
        // The bottom is overwritten, not compared, so calls are expected in nondecreasing y; the
        // last y given sets it.
        dirtyMaxY = y;
    }

    /**
     * Marks full-width rows from startY, with the same y ordering as markDirty.
     */
    public final void markRowsDirty(int startY)
    {
        if (fullRedraw) return;
        dirtyMinX = 0;
        dirtyMaxX = imageWidth-panWidth;

        if (startY < dirtyMinY) dirtyMinY = startY;
        dirtyMaxY = startY;
    }

    public final void flushDirty(int newBackground)
    {
        // Any pending screenshot is written from the pixel array at the start of each flush, one
        // shot per call.
        if (shotsPending > 0) writeShots();

        // The content pane is recoloured only when the colour differs from backgroundRgb.
        if (newBackground != backgroundRgb) container.setBackground(new Color(backgroundRgb=newBackground));

        if (dirtyMaxX < dirtyMinX) return;  //if no rows dirty
        int areaX = dirtyMinX;
        int areaY = dirtyMinY;
        // X bounds 16 and 40 with panWidth 8 give a 32 wide area starting at column 16.
        int areaWidth = dirtyMaxX+panWidth-dirtyMinX;
        int areaHeight = dirtyMaxY+panHeight-dirtyMinY;

        pixelSource.newPixels(areaX, areaY, areaWidth, areaHeight);            //flush pixels to the RAM Image
        // Clearing fill mode makes paintComponent draw the image again.
        fillOnly = false;

        if (scaleMode == 100)
        {
            if (scale == 1.0F) { repaintRegion(areaX, areaY, areaWidth, areaHeight); return; }
            repaintRegion((int)(areaX*scale), (int)(areaY*scale), (int)(areaWidth*scale), (int)(areaHeight*scale));
        }
        // Per-axis mode adds one row to the scaled height: 8 rows at scaleY 1.5 repaint 13 panel
        // rows.
        repaintRegion((int)(areaX*scaleX), (int)(areaY*scaleY), (int)(areaWidth*scaleX), ((int)(areaHeight*scaleY)+1));
    }

    /**
     * Sends and repaints the whole image whatever the dirty bounds, still writing a pending shot
     * and updating the background first.
     */
    public final void flushAll(int bg)
    {
        if (shotsPending > 0) writeShots();

        if (bg != backgroundRgb) container.setBackground(new Color(backgroundRgb=bg));

        pixelSource.newPixels(0, 0, imageWidth, imageHeight);  //flush pixels to the RAM Image
        fillOnly = false;

        repaintRegion(0, 0, width, height);
    }


    /**
     * The background step of a flush, for callers sending no pixels; backgroundRgb keeps the value
     * as passed.
     */
    public final void setBackgroundRgb(int newColor)
    {
        if (shotsPending > 0) writeShots();

        if (newColor != backgroundRgb) container.setBackground(new Color( (backgroundRgb = newColor) | 0xFF000000 ) );
    }

    /**
     * Recolours content pane and panel without comparing; the panel's own colour is what shows
     * before setPixels.
     */
    public final void setBackgroundArgb(int newColor)
    {
        backgroundRgb = newColor;

        Color color = new Color(newColor);
        container.setBackground(color);
        setBackground(color);
    }

    /**
     * Like setBackgroundArgb, but sets the alpha byte to full before building the colour.
     */
    public final void setPanelBackgroundRgb(int newColor)
    {
        backgroundRgb = newColor;

        Color c = new Color(newColor | 0xFF000000);
        container.setBackground(c);
        setBackground(c);
    }




    /**
     * Writes the current array at once with saveHeight and saveOffset; refused with a warning
     * while a series from startScreenshots is pending.
     */
    public final void saveScreenshot(File reference)
    {
        if (shotsPending > 0)
            Format.warn("ScreenShot", "busy");
        else {
            reference = Format.nextFile(reference, ".png");
            Format.log("ScreenShot", reference);
            ImageWriter.write(reference, pixels, imageWidth, saveHeight, saveOffset);   // write image
        }
    }



    /**
     * Arms a series written one shot per later flush; zeroing shotBuffer[0] marks the mix buffer
     * empty so writeShots copies the first frame into it. A number of 0 or less arms nothing.
     */
    public final void startScreenshots(File reference, int number, int mixType, boolean isMean)
    {
        if (shotsPending > 0) { Format.warn("ScreenShot", "busy"); return; }

        shotFile = reference;
        shotBuffer[0] = 0;      // clear buffer

        shotsPending = number;
        // A single shot uses mix type -1, so no composite is built.
        shotMixType = (number == 1) ? -1 : mixType;
        shotAverage = isMean;
    }


    /**
     * Writes the current frame and counts down. With mixing, the first frame seeds shotBuffer,
     * later ones are folded in by ImageWriter.accumulate, and at 0 the composite is written too: 3
     * shots give three frame files and one composite.
     */
    private void writeShots()
    {
        File file = Format.nextFile(shotFile, ".png");
        Format.log("ScreenShot", file);
        ImageWriter.write(file, pixels, imageWidth, saveHeight, saveOffset);

        shotsPending--;                        // decrease counter

        if (shotMixType < 0) return;

        if (shotBuffer[0] == 0)
            System.arraycopy(pixels, 0, shotBuffer, 0, shotBuffer.length);
        else
        {
            ImageWriter.accumulate(shotBuffer, imageWidth, imageHeight, pixels, shotMixType, shotAverage);

            if (shotsPending == 0)
            {
                File composite = Format.nextFile(shotFile, ".png");
                Format.log("ScreenShot", composite);
                ImageWriter.write(composite, shotBuffer, imageWidth, saveHeight, saveOffset);
            }
        }
    }


    /**
     * The lock follows isLocked only when a Robot exists, so without one recenterMouse does
     * nothing.
     */
    public final void applyCursor(Cursor cursor, boolean isLocked) { if (robot != null) cursorLocked = isLocked; setCursor(cursor); }

    /**
     * When locked, each axis where the event lies outside the rotated panel size is set to its
     * centre, the other keeps its value, then the point goes to screen coordinates for the Robot:
     * prefWidth 512 and x -3 give x 256.
     */
    protected final void recenterMouse(MouseEvent e)
    {
        if (!cursorLocked) return;

        Point p = e.getPoint();
        if (p.x < 0 || p.x >= prefWidth) p.x = prefWidth/2;
        if (p.y < 0 || p.y >= prefHeight) p.y = prefHeight/2;

        SwingUtilities.convertPointToScreen(p, this);
        robot.mouseMove(p.x, p.y);
    }

    /**
     * Returns the new flag; setViewport reads it on its next call.
     */
    public final boolean toggleRedraw() {  return( forceRedraw = !forceRedraw );  }

    /**
     * Clearing drops the mask before nulling the listener; setting assigns it before enabling
     * events. A non-null tooltip text registers the panel for tooltips so getToolTipText is asked;
     * null unregisters it.
     */
    public final void setListener(ClockSource l)
    {
        if (l==null) { setListenMask(0, false); setToolTipText(null); listener = null; }
        else { listener = l; setListenMask(0, true); setToolTipText(""); }
    }


    // fields ----------------------------------------------------

    private Container container;

    private final int imageWidth, imageHeight;

    /**
     * 100 means one uniform factor in scale; any other value is the vertical percentage of the
     * horizontal factor, using scaleX and scaleY.
     */
    private final int scaleMode;
    /**
     * 0 is upright, 1 a quarter turn one way, any other value the other way.
     */
    protected int rotation;

    private float scale;
    /**
     * Scaled size before rotation; prefWidth and prefHeight hold the size after it.
     */
    private int width, height;


    private File shotFile;
    private int[] shotBuffer;
    private int shotsPending;
    /**
     * -1 means no composite; otherwise passed to ImageWriter.accumulate.
     */
    private int shotMixType;
    private boolean shotAverage;

    /**
     * Passed to every ImageWriter.write; setPixels sets them to 0 and imageHeight.
     */
    private int saveOffset, saveHeight;

    // Image streaming
    private Image image, overlay;
    private MemoryImageSource pixelSource;
    private int[] pixels;

    // Dirty area
    private boolean fullRedraw;
    private int dirtyMinX, dirtyMaxX;
    private int dirtyMinY, dirtyMaxY;

    private int fillColor;
    private boolean fillOnly;

    /**
     * Starting at -1, any other first colour given to a flush or setBackgroundRgb recolours the
     * content pane.
     */
    private int backgroundRgb = -1; //ffffffff

    private int listenerMask;
    private ClockSource listener;

    /**
     * Size of one dirty block, added to the maximum bounds at flush time.
     */
    private int panWidth, panHeight;

    // Mouse control

    private int prefWidth, prefHeight;
    private Robot robot;
    private boolean cursorLocked;

    private float scaleX, scaleY;
    /**
     * setViewport forces full redraws while set.
     */
    private boolean forceRedraw;
}
