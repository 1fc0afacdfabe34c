/*
 * Runs an emulator's main window. The constructor creates the core through createCore, loads the
 * configured files, lets subclasses build the menus, and then sizes and places the frame. Menu
 * items and loaded key bindings carry string commands. actionPerformed routes each one through its
 * built-in branches, handlePlusCommand, handleCmtCommand, handleDisplayCommand, the typer and lock
 * branches and handleExtraCommand, and each handler returns true when it does not recognise the
 * command. scaleParams[0] and pivot hold the current scale and rotation, and fitScaleToWindow
 * keeps them in step with the frame size. Most actions suspend the core with waitReady, and
 * actionPerformed resumes it afterwards unless a debugging window must keep it stopped.
 */
package hal8999.display;

import hal8999.core.ClockSource;
import hal8999.core.SoundEngine;
import hal8999.core.display.BaseConfig;
import font.truetype.Format;
import font.truetype.Settings;
import font.truetype.TtfStream;
import hal8999.util.gui.MenuFactory;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.FocusManager;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.filechooser.FileFilter;

/**
 * Subclasses supply the core, the bank table, the menus, the keyboard and monitor panels, extra
 * command handling and drop acceptance. The frame is its own action, key and drop listener, so
 * every menu item, registered binding, key event and drop reports back to it.
 */
public abstract class EmulatorFrame extends JFrame implements DropTargetListener, ActionListener, KeyListener
{
    /**
     * Extensions accepted by memoryImageFilter. A dropped file that matches them is passed to
     * core.loadFrom.
     */
    private static final String[] memoryExtensions = { ".mot", ".s" };

    /**
     * Filters for the file dialogs opened by the plus commands: cmtFilter for the tape recorder
     * target, keyMapFilter for +KEY, touchPanelFilter for +Typer.PNL and tracerConfigFilter for
     * +DBG. tracerConfigFilter also routes dropped debugger files.
     */
    private static final FileFilter cmtFilter = MenuFactory.extensionFilter("cmt - CassetteTape Image", ".cmt");
    private static final FileFilter keyMapFilter = MenuFactory.extensionFilter("key - Key Map", ".key");
    private static final FileFilter touchPanelFilter = MenuFactory.extensionFilter("pnl - Touch Panel Map", ".pnl");
    private static final FileFilter tracerConfigFilter = MenuFactory.extensionFilter("dbg - Tracer Configuration File", ".dbg");

    /**
     * Used only when routing dropped files: text goes to the typer, a hex match is handed to
     * core.saveTo, and memory images go to core.loadFrom.
     */
    private static final FileFilter textFilter = MenuFactory.extensionFilter("txt - Text File", ".txt");
    private static final FileFilter hexFilter = MenuFactory.extensionFilter("hex - Memory Image", ".hex");
    private static final FileFilter memoryImageFilter = MenuFactory.extensionsFilter("mot,s - Memory Image", memoryExtensions);

    /**
     * Built with no description and no extensions, and used for the tape player dialog. In drop()
     * it is tested before the text, hex, memory and tracer filters, so any file it accepts goes to
     * the tape player whenever a player item exists.
     */
    protected static final FileFilter anyFilter = MenuFactory.extensionsFilter(null, null);

    /**
     * Taken from state.iniFile. quit() overwrites it with the date and the frame position, and a
     * null value skips that save.
     */
    private final File configFile;
    private boolean debugAllowed;
    private ScreenWindow launcher;
    
    /**
     * Index returned by launcher.addRunner, or -1 when the frame runs on its own. It staggers the
     * initial position, and only a standalone frame may start in full screen.
     */
    private int id;
    /**
     * Usable desktop size from getMaximumWindowBounds. It bounds the saved location, the scale
     * search loops and the helper-window placement.
     */
    private final int screenWidth;
    private final int screenHeight;

    /**
     * Frame size minus content pane size, measured once in fitScaleToWindow when the content pane
     * first has a positive width. Until then both stay -1, and the size calculations in setScale
     * and the pivot command add that -1 as a margin.
     */
    private int windowMarginX = -1;
    private int windowMarginY = -1;
    /**
     * Pivot in force at the last applyScale. fitScaleToWindow compares it with pivot to notice a
     * rotation even when the window size has not changed.
     */
    public int lastPivot;

    private SoundEngine core;
    private ClockSource keyInput;

    /**
     * False until beginReset runs. start() does nothing while it is false, so the core is not
     * started when the window opens on a stopped configuration.
     */
    public boolean running;
    private boolean paused;
    public boolean boost;
    /**
     * Signed power of two shown in the title. Level 2 prints " x4", level -1 prints " /2", and 0
     * prints nothing. The value returned by core.setDoubler replaces it.
     */
    private int doublerLevel;
    private boolean debug;

    /**
     * crtFiles holds the CRT file for each slot used by the +CRT commands. screenShotDir is only
     * created when crtFiles is set. burstIndex and mixerIndex hold the radio choices from the
     * screen-shot menus.
     */
    private File[] crtFiles;
    private File screenShotDir;
    private int burstIndex;
    private int mixerIndex;
    /**
     * Indices 0 and 1 are the chosen key map and touch panel, 2 is the typer input file, 3 and 4
     * are key map and touch panel overrides supplied by the loaded tape, and 5 is the file behind
     * the mod item. Index 0, 1 and 2 must be non-null, because initFiles calls isFile on them
     * directly.
     */
    private File[] mappingFiles;

    /**
     * One flag per lock key, sized from state.lockKeys. The flags are toggled through
     * keyInput.toggleLock and passed to applyLockLabels and the keyboard panel so both show the
     * same state.
     */
    private boolean[] lockStates;
    /**
     * Last result of keyInput.toggleRomaji. While it is true, the titles end with " <R/KANA>"
     * instead of the lock labels.
     */
    private boolean kanaMode;

    private MenuSink keyboardPanel;
    private KeyboardWindow keyboardWindow;
    /**
     * Current virtual keyboard. It indexes keyboardNames and keyboardCodes and is -1 when
     * createBankTable returned null.
     */
    private int keyboardIndex;
    private String[] keyboardNames;
    private int[] keyboardCodes;
    /**
     * True when the mod label ends with "...". In that case the mod entry is a file-backed check
     * item and "+Typer.#mod" key bindings are accepted; otherwise such bindings are dropped.
     */
    private boolean inputHasEllipsis;

    /**
     * Pairs per tape: entry 2k is tape k's player file and entry 2k+1 its recorder target.
     * Commands number them from one, so "CMT:1" is tape 0's player and "CMT:2" its recorder.
     */
    private File[] cmtFiles;
    private File printerFile;
    /**
     * Command prefixes built in the constructor. "name=" commands assign a board to a slot, and
     * "name.slot:" commands choose a bank inside it. The slot 0 prefix is fixed to "SYS.slot:".
     */
    protected String sysSlotPrefix;
    protected String slot1Assign;
    protected String slot1Prefix;
    protected String slot2Assign;
    protected String slot2Prefix;
    protected String slot3Assign;
    protected String slot3Prefix;
    private File dumpDir;
    private File debugConfigFile;

    private MonitorWindow monitorWindow;
    private TracerWindow tracerWindow;

    /**
     * 256 entries indexed by byte value. With a loaded font each byte i maps to 0xF000 | i, so
     * byte 0x41 becomes U+F041; without one the shared default map is used.
     */
    private final char[] charMap;
    private final Font font;

    private boolean consoleAttrsEnabled;
    private String[] consoleAttrNames;
    private String[] consoleAttrValues;

    private boolean trace;

    /**
     * Optional menu colours; null keeps the look-and-feel default. The add*Item helpers apply them
     * to the rows they create.
     */
    protected Color foregroundColor;
    protected Color backgroundColor;

    public JMenuItem resetItem;
    public JCheckBoxMenuItem resetClearItem;
    public JCheckBoxMenuItem boostItem;
    public ButtonGroup doublerGroup;
    public ButtonGroup smoothGroup;

    private JMenuItem crtItem;
    /**
     * Two check items, one per CRT. Index 0 or 1 matches the value returned by core.selectCrt.
     */
    private JCheckBoxMenuItem[] crtItems;
    private JCheckBox crtCheckBox;
    private JCheckBoxMenuItem noiseItem;

    private ButtonGroup burstGroup;
    private ButtonGroup mixerGroup;

    private JCheckBoxMenuItem cursorItem;
    private JCheckBoxMenuItem redrawItem;

    private JMenuItem keyMapItem;
    private JCheckBoxMenuItem[] lockItems;
    private JCheckBoxMenuItem r2kItem;
    private JCheckBoxMenuItem vkeyboardItem;
    private JCheckBoxMenuItem touchPanelItem;
    private ButtonGroup vkeyGroup;
    private ButtonGroup typeSpeedGroup;
    private JCheckBoxMenuItem modItem;
    private JCheckBoxMenuItem blasterItem;
    private ButtonGroup blasterGroup;

    private JCheckBoxMenuItem[] cmtPlayerItems;
    private JMenu[] searchMenus;
    private JMenuItem[][] searchItems;
    private JCheckBoxMenuItem[] cmtPauseItems;
    private JCheckBoxMenuItem[] cmtRecorderItems;
    private JCheckBoxMenuItem printerItem;

    /**
     * Indexed by slot, 0 for the system slot and 1 to 3 for the named slots. slotGroups holds the
     * board radio group, and slotMenus and slotButtonGroups hold one submenu and bank radio group
     * per bank. All three are created lazily with four slots.
     */
    private ButtonGroup[] slotGroups;
    private JMenu[][] slotMenus;
    private ButtonGroup[][] slotButtonGroups;

    private JCheckBoxMenuItem[] debugItems;
    private JCheckBoxMenuItem[] traceItems;
    private JCheckBoxMenuItem debuggerItem;
    private JCheckBoxMenuItem tracerItem;
    private JCheckBoxMenuItem monitorItem;
    private JCheckBoxMenuItem consoleAttrItem;

    private PixelPanel screen;
    private GraphicsDevice screenDevice;
    private DisplayMode originalMode;
    private DisplayMode fullScreenMode;
    /**
     * Scale and empty insets used while in full screen. fullScreenScale is set only after the
     * requested display mode has been found in the device's list.
     */
    private int fullScreenScale;
    private Insets fullScreenInsets;
    private boolean fullScreen;
    /**
     * Starts true and becomes false only when initFullScreen finds the exact mode among those the
     * device offers. While it is true, toggleFullScreen returns at once.
     */
    private boolean modeUnsupported;
    /**
     * Set while entering full screen and cleared by exitFullScreen. While it is set,
     * fitScaleToWindow ignores validation, so the full-screen scale is not overwritten by the
     * window-based calculation.
     */
    private boolean fullScreenSwitching;

    public boolean resizable;
    /**
     * Element 0 is the current scale in percent. Elements 1 to 4 are unscaled margins, read as
     * top, left, bottom and right when pivot is 0, so width adds elements 2 and 4 and height adds
     * 1 and 3.
     */
    public int[] scaleParams;
    /**
     * 0 is upright. Any other value swaps width and height in the size calculations, and
     * computeInsets rotates the margins for values 1 and 2.
     */
    public int pivot;
    /**
     * One Insets reused by computeInsets. exitFullScreen puts it back into the layout constraints,
     * so it must reflect the windowed scale.
     */
    private Insets insetsCache;

    public GridBagLayout layout;
    public GridBagConstraints constraints;
    /**
     * Unscaled screen image size. cellSize is the grid unit used to round the virtual keyboard's
     * offset.
     */
    public int baseWidth;
    public int baseHeight;
    public int cellSize;

    /**
     * Index 0 is the default cursor, 1 a blank one from /res/null.png, 2 the hand, and 3 upward
     * the subclass cursors. updateCursor picks one from cursorFlags and cursorMask.
     */
    private Cursor[] cursors;
    /**
     * cursorFlags holds state bits set through setCursorFlag; bit 1 (value 2) follows the touch
     * panel overlay. cursorMask chooses which bits keep the cursor visible. It is -1 to always
     * show, 24 by default, and cursorBase (-26) after the Cursor command hides it.
     */
    private int cursorFlags;
    private int cursorMask;
    private int cursorBase;

    /**
     * Keystrokes that keyPressed and keyReleased swallow so that they reach Swing instead of the
     * emulated keyboard. loadKeyBindings fills it with the console bindings, the menu bar bindings
     * and Alt plus each menu's mnemonic.
     */
    private KeyStroke[] reservedKeys;

    /**
     * Cache for the touch panel overlay: the PNG last loaded and its image. A new image is loaded
     * only when the derived file differs.
     */
    private File imageFile;
    private Image overlayImage;

    /**
     * Set when the runtime lacks MouseEvent.getMouseModifiersText or the full-screen API. In that
     * case key codes are used raw and the Swing focus manager is disabled instead of focus
     * traversal keys.
     */
    private boolean legacyKeyCodes;

    private MenuBar menuBar;
    /**
     * User's menu bar preference. The bar is shown only when this is true and the frame is not in
     * full screen.
     */
    private boolean menuVisible = true;

    /**
     * End time of the last handled action, used for the 125 ms debounce in actionPerformed.
     */
    private long lastActionTime = System.currentTimeMillis();
    private long actionTime;

    private static final Font smallFont = new Font("Dialog", Font.PLAIN, 10);

    public EmulatorFrame(BaseConfig state, ScreenWindow runner, boolean noDebug) {
        // The frame is bound to the default screen device, the same one initFullScreen later takes
        // over.
        super(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration());

        debugAllowed = !noDebug;

        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Rectangle screenBounds = env.getMaximumWindowBounds();
        screenWidth = screenBounds.width;
        screenHeight = screenBounds.height;

        configFile = state.iniFile;

        launcher = runner;
        // Registering with the launcher gives this frame its index; a standalone frame keeps -1.
        id = launcher == null ? -1 : launcher.addRunner(this);

        MenuFactory.setupFrame(this, state.windowStyle);
        consoleAttrNames = state.consoleAttrNames;
        consoleAttrValues = state.consoleAttrValues;

        // With a slot name such as "EXT", the board command becomes "EXT=" and the bank command
        // "EXT.slot:". loadKeyBindings and actionPerformed match incoming commands against these
        // prefixes.
        sysSlotPrefix = "SYS.slot:";
        slot1Assign = state.slot1Name + "=";
        slot1Prefix = state.slot1Name + ".slot:";
        slot2Assign = state.slot2Name + "=";
        slot2Prefix = state.slot2Name + ".slot:";
        slot3Assign = state.slot3Name + "=";
        slot3Prefix = state.slot3Name + ".slot:";

        running = state.running;
        boost = false;
        doublerLevel = state.doubler.value;

        // The core must exist before the bank table, initFiles and the menus, because all of them
        // query or load into it.
        core = createCore(state);
        core.bindChannel(state, StateBuilder.build(state, core.createGenerator()));
        keyInput = core.getInput();

        if (state.consoleAttrs) {
            setConsoleAttrs(state.consoleAttrs);
        }

        // setValue returns the keyboard index the table actually accepts, and that value is
        // written back to state so it stays in step with the frame.
        Settings bankTable = createBankTable(state);
        if (bankTable != null) {
            keyboardIndex = bankTable.setValue(state.keyboardIndex);
            keyboardNames = state.keyboardNames;
            keyboardCodes = state.keyboardCodes;
            state.keyboardIndex = keyboardIndex;
        } else {
            keyboardIndex = -1;
        }

        // Runs before the menus so that the file names those menus display come from files the
        // core has already accepted.
        initFiles(state);

        if (state.lockKeys != null) {
            lockStates = new boolean[state.lockKeys.items.length];
        }

        if (state.foreground >= 0) {
            foregroundColor = new Color(state.foreground);
        }
        if (state.background >= 0) {
            backgroundColor = new Color(state.background);
        }

        // The menu bar must exist before initMenus fills it and before refreshView. The cmt search
        // menus built during initMenus are needed by loadCmtFiles below.
        menuBar = new MenuBar(this);
        initMenus(menuBar, state, bankTable);

        // initFullScreen reads screen, which only initCursors assigns, so it runs after menu
        // setup, where a subclass may set up the screen.
        initFullScreen(state);

        loadCmtFiles(state.tapeOffsets);
        refreshView();

        // Input methods are off so keys arrive as raw key events. Focus traversal is disabled so
        // Tab and Shift+Tab reach keyPressed instead of moving focus.
        enableInputMethods(false);
        addKeyListener(this);
        if (legacyKeyCodes) {
            FocusManager.disableSwingFocusManager();
        } else {
            setFocusTraversalKeysEnabled(false);
        }

        setJMenuBar(menuBar);
        updateRepaint();
        // Resizing is only possible when a pixel screen exists and the subclass allowed it.
        setResizable(screen == null ? false : resizable);
        pack();

        // Clamps a saved position onto the usable area. For example, with a 1920-wide desktop and
        // an 800-wide frame, a saved x of 1500 becomes 1120 and a negative x becomes 0.
        Dimension size = getPreferredSize();
        if (state.location != null) {
            // Keep the saved position inside the usable screen area
            Point location = state.location;
            if (location.x < 0) {
                location.x = 0;
            } else if (location.x > screenWidth - size.width) {
                location.x = screenWidth - size.width;
            }
            if (location.y < 0) {
                location.y = 0;
            } else if (location.y > screenHeight - size.height) {
                location.y = screenHeight - size.height;
            }
            setLocation(location);
        } else if (id == -1) {
            // A standalone frame is centred horizontally and placed one third of the way down. A
            // 1920x1080 area with an 800x600 frame gives (560, 160).
            setLocation((screenWidth - size.width) / 2, (screenHeight - size.height) / 3);
        } else {
            // Launcher frames stack downward. Frame 1 starts at mid-height and each later id sits
            // one frame height lower.
            setLocation((screenWidth - size.width) / 2, (screenHeight / 2) + (size.height * (id - 1)));
        }

        // Registers this frame as drop listener for the content pane; the drop handling is in
        // drop().
        new DropTarget(getContentPane(), this);

        // Short tooltip delays: 250 ms to show, 2.5 s for reshow and 5 s before hiding.
        ToolTipManager toolTipManager = ToolTipManager.sharedInstance();
        toolTipManager.setInitialDelay(250);
        toolTipManager.setReshowDelay(2500);
        toolTipManager.setDismissDelay(5000);

        // Without a font source, or when the font fails to load, the monitor uses the default
        // character map; otherwise bytes map into the font's 0xF000 range.
        TtfStream fontSource = createFontSource();
        if (fontSource == null) {
            font = null;
        } else {
            font = MenuFactory.loadFont(fontSource, 16f);
        }
        if (font == null) {
            charMap = Format.defaultCharMap;
        } else {
            charMap = new char[256];
            for (int i = 0; i < charMap.length; i++) {
                charMap[i] = (char) (0xf000 | i);
            }
        }

        core.refreshFlags();

        // traceItems must already have been built by addDebugMenu during menu setup. If trace
        // option 0 starts selected, GUI tracing is switched on here.
        if (traceItems[0].isSelected()) {
            setTrace(0, true);
        }

        // Full screen at start is honoured only for a standalone frame, and toggleFullScreen still
        // does nothing unless the mode was found supported.
        if (state.fullScreen && id == -1) {
            toggleFullScreen();
        }
    }

    /**
     * Default of no font source, which leaves font null and charMap at the default map.
     */
    protected TtfStream createFontSource() {
        return null;
    }

    /**
     * Called once from the constructor before the menus and most fields exist. The returned engine
     * is the sole target of every later command.
     */
    protected abstract SoundEngine createCore(BaseConfig state);

    /**
     * May return null, which means no virtual keyboard: keyboardIndex becomes -1 and keyboardNames
     * and keyboardCodes stay unset.
     */
    protected abstract Settings createBankTable(BaseConfig state);

    protected void initFiles(BaseConfig state) {
        crtFiles = state.crtFiles;
        mappingFiles = state.mappingFiles;
        cmtFiles = state.cmtFiles;
        printerFile = state.printerFile;
        screenShotDir = state.screenShotDir;
        dumpDir = state.dumpDir;
        debugConfigFile = state.debugConfigFile;

        // Odd entries are recorder targets. Any that is not an existing file is created as a
        // directory, and a directory cannot be attached as a recorder later.
        if (cmtFiles != null) {
            for (int i = 1; i < cmtFiles.length; i += 2) {
                File directory = cmtFiles[i];
                if (directory != null && !directory.isFile()) {
                    directory.mkdirs();
                }
            }
        }

        // The same applies to the printer log path: when it is not an existing file, it is created
        // as a directory.
        if (printerFile != null && !printerFile.isFile()) {
            printerFile.mkdirs();
        }

        // The screen-shot directory and menu indices matter only when CRT files are configured.
        // dumpDir is created unconditionally, so it must not be null.
        if (crtFiles != null) {
            screenShotDir.mkdirs();
            burstIndex = state.screenShotBurst.value;
            mixerIndex = state.screenShotMixer.value;
        }
        dumpDir.mkdirs();

        // Attaches each tape's recorder whose target is an existing file. The id is the tape
        // index, half the pair index.
        if (cmtFiles != null) {
            for (int i = 0; i < cmtFiles.length; i += 2) {
                int id = i / 2;
                File entry = cmtFiles[i + 1];
                if (entry != null && entry.isFile()) {
                    core.setRecorder(id, entry);
                }
            }
        }

        // The input file loads only when a type speed is configured. The key map, touch panel and
        // printer load whenever their file exists. Each loader returns the file actually in use,
        // and that replaces the stored one.
        if (state.typeSpeed != null && mappingFiles[2].isFile()) {
            mappingFiles[2] = core.loadTyperFile(mappingFiles[2]);
        }
        if (mappingFiles[0].isFile()) {
            mappingFiles[0] = core.loadMap(0, mappingFiles[0]);
        }
        if (mappingFiles[1].isFile()) {
            mappingFiles[1] = core.loadMap(1, mappingFiles[1]);
        }
        if (printerFile != null && printerFile.isFile()) {
            printerFile = core.setPrinter(printerFile);
        }

        // debugConfigFile must be non-null. The config is loaded only when the file exists.
        if (debugConfigFile.isFile()) {
            core.loadDebugConfig(debugConfigFile);
        }
    }

    /**
     * Builds the menus with the add* helpers. It must create the trace items, and any cmt player
     * items, before the constructor reads them.
     */
    protected abstract void initMenus(MenuBar menuBar, BaseConfig state, Settings bankTable);

    /**
     * Loads each tape whose player file exists, passing offsets[id] as the third argument of
     * loadTape. offsets needs one entry per tape.
     */
    protected void loadCmtFiles(int[] offsets) {
        if (cmtFiles == null) {
            return;
        }
        for (int i = 0; i < cmtFiles.length; i += 2) {
            int id = i / 2;
            File entry = cmtFiles[i];
            if (entry != null && entry.isFile()) {
                loadCmtPlayer(id, entry, offsets[id]);
            }
        }
    }

    /**
     * Scales each margin by scaleParams[0] with integer division. At 150 %, margins 8, 4, 8 and 4
     * become 12, 6, 12 and 6. Pivot 1 puts them in the order left, bottom, right, top; pivot 2 in
     * bottom, right, top, left; any other value keeps them. The same Insets object is updated in
     * place.
     */
    public Insets computeInsets() {
        int scale = scaleParams[0];
        int s0 = scaleParams[1] * scale / 100;
        int s1 = scaleParams[2] * scale / 100;
        int s2 = scaleParams[3] * scale / 100;
        int s3 = scaleParams[4] * scale / 100;

        switch (pivot) {
        case 1:
            if (insetsCache == null) {
                insetsCache = new Insets(s1, s2, s3, s0);
            } else {
                insetsCache.top = s1;
                insetsCache.left = s2;
                insetsCache.bottom = s3;
                insetsCache.right = s0;
            }
            break;

        case 2:
            if (insetsCache == null) {
                insetsCache = new Insets(s3, s0, s1, s2);
            } else {
                insetsCache.top = s3;
                insetsCache.left = s0;
                insetsCache.bottom = s1;
                insetsCache.right = s2;
            }
            break;

        case 0:
        default:
            if (insetsCache == null) {
                insetsCache = new Insets(s0, s1, s2, s3);
            } else {
                insetsCache.top = s0;
                insetsCache.left = s1;
                insetsCache.bottom = s2;
                insetsCache.right = s3;
            }
            break;
        }
        return insetsCache;
    }

    /**
     * In full screen the repaint manager's double buffering is turned off. In a window it is
     * turned on for the manager while the root and content panes are set not to double buffer
     * themselves.
     */
    private void updateRepaint() {
        menuBar.setVisible(!fullScreen && menuVisible);

        if (fullScreen) {
            RepaintManager rm = RepaintManager.currentManager(this);
            rm.setDoubleBufferingEnabled(false);
        } else {
            RepaintManager rm = RepaintManager.currentManager(this);
            rm.setDoubleBufferingEnabled(true);
            getRootPane().setDoubleBuffered(false);
            ((JComponent) getContentPane()).setDoubleBuffered(false);
        }
    }

    /**
     * pack() is skipped in full screen so the frame keeps covering the display.
     */
    public final void repack() {
        if (fullScreen) {
            return;
        }
        pack();
    }

    /**
     * Nothing happens in full screen or when the frame is not resizable. scaleParams[0] is not
     * written here; fitScaleToWindow derives it from the new size when the frame validates.
     */
    private void setScale(int newScale) {
        if (fullScreen || !resizable) {
            return;
        }
        // The core is suspended before resizing; actionPerformed resumes it afterwards.
        core.waitReady();

        Dimension preferredSize = getPreferredSize();
        Dimension currentSize = getSize();

        int diffWidth = currentSize.width - preferredSize.width;
        int diffHeight = currentSize.height - preferredSize.height;

        int width, height;
        // When shrinking while the frame is more than 1 pixel off its preferred size, the frame
        // first snaps back to that preferred size, so a dragged window is restored before the
        // scale drops.
        if (newScale < scaleParams[0]
                && !(diffHeight >= -1 && diffHeight <= 1 && diffWidth >= -1 && diffWidth <= 1)) {
            width = preferredSize.width;
            height = preferredSize.height;
        } else {
            // Otherwise the target is clamped to at least 100 %, then stepped down by 25 until the
            // frame fits. With a 640-pixel width, a horizontal margin of 16, a requested 300 % and
            // a 1920 limit, the width is 1936, so 275 % is tried and gives 1776.
            if (newScale <= 100) {
                newScale = 100;
            }

            int sizeX, sizeY;
            if (pivot == 0) {
                sizeX = baseWidth + scaleParams[2] + scaleParams[4];
                sizeY = baseHeight + scaleParams[1] + scaleParams[3];
            } else {
                sizeX = baseHeight + scaleParams[1] + scaleParams[3];
                sizeY = baseWidth + scaleParams[2] + scaleParams[4];
            }

            // windowMarginY includes the menu bar, so its height is removed while the bar is
            // hidden.
            int marginY = menuBar.isVisible() ? windowMarginY : (windowMarginY - menuBar.getHeight());

            do {
                width = (sizeX * newScale) / 100 + windowMarginX;
                height = (sizeY * newScale) / 100 + marginY;
                if ((width > screenWidth || height > screenHeight) && newScale > 100) {
                    newScale -= 25;
                    continue;
                }
                // When the scale is unchanged and the frame already has its preferred size, there
                // is nothing to do, so the method returns without resizing.
                if (newScale != scaleParams[0] || !currentSize.equals(preferredSize)) {
                    break;
                }
                return;
            } while (true);
        }
        setSize(width, height);
    }

    private void initFullScreen(BaseConfig state) {
        modeUnsupported = true;
        legacyKeyCodes = false;

        // Without a pixel screen there is no full screen. The call only probes whether
        // getMouseModifiersText exists and marks legacy key codes when it does not.
        if (screen == null) {
            try {
                MouseEvent.getMouseModifiersText(MouseEvent.BUTTON2_MASK);
                return;
            } catch (NoSuchMethodError e) {
                legacyKeyCodes = true;
                return;
            }
        }

        // Full screen works only when scaleMode is 100, without stretching.
        if (state.scaleMode != 100) {
            Format.warn("FullScreen", "Unavailable in stretch mode");
            return;
        }

        // Parameters are scale, width, height, bit depth (0 keeps the current one) and refresh
        // rate. A positive scale is raised to 100 or floored to a multiple of 25, and a zero size
        // is derived from 640x400. 130 becomes 125, giving 800x500.
        int scale = state.fullScreenParams[0];
        int width = state.fullScreenParams[1];
        int height = state.fullScreenParams[2];
        if (scale > 0) {
            if (scale < 100) {
                scale = 100;
            } else {
                scale = (scale / 25) * 25;
            }
            if (width == 0) {
                width = 640 * scale / 100;
            }
            if (height == 0) {
                height = 400 * scale / 100;
            }
        }

        try {
            DisplayMode displayMode;
            screenDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
            int bitDepth = screenDevice.getDisplayMode().getBitDepth();
            if (state.fullScreenParams[3] == 0) {
                displayMode = new DisplayMode(width, height, bitDepth, state.fullScreenParams[4]);
            } else {
                displayMode = new DisplayMode(width, height, state.fullScreenParams[3], state.fullScreenParams[4]);
            }
            fullScreenMode = displayMode;
            // The requested mode must equal one of the device's modes exactly, refresh rate and
            // depth included. Otherwise every mode the device offers is printed and
            // modeUnsupported stays true.
            if (screenDevice.isFullScreenSupported()) {
                DisplayMode[] availableModes = screenDevice.getDisplayModes();
                boolean supported = false;
                for (int i = 0; i < availableModes.length; i++) {
                    if (availableModes[i].equals(displayMode)) {
                        supported = true;
                        break;
                    }
                }

                modeUnsupported = !supported;
                if (modeUnsupported) {
                    Format.warn("FullScreen", "Unsupported Mode (" + describeMode(displayMode, scale) + ")");
                    for (int i = 0; i < availableModes.length; i++) {
                        Format.println(describeMode(availableModes[i], -1));
                    }
                    return;
                }

                fullScreenScale = scale;
                fullScreenInsets = new Insets(0, 0, 0, 0);
                Format.log("FullScreen", describeMode(displayMode, scale));
            } else {
                Format.warn("FullScreen", "Unsupported");
            }
        } catch (NoSuchMethodError e) {
            Format.warn("FullScreen", "Unsupported (Java : " + System.getProperty("java.vm.version") + ")");
            legacyKeyCodes = true;
        }
    }

    /**
     * Example: 800x500 at 125 % gives "800x500<125%>" followed by tab-separated depth and rate. A
     * scale below 100, such as the -1 used for the list, leaves out the percentage.
     */
    private static String describeMode(DisplayMode mode, int scale) {
        return mode.getWidth() + "x" + mode.getHeight() + (scale < 100 ? "\t" : ("<" + scale + "%>\t"))
                + mode.getBitDepth() + "bit\t" + mode.getRefreshRate() + "Hz";
    }

    /**
     * Full screen is only entered or left upright, with an available mode.
     */
    private void toggleFullScreen() {
        if (modeUnsupported) {
            return;
        }
        if (pivot != 0) {
            return;
        }

        core.waitReady();

        // Refuses while the keyboard, monitor or tracer window is visible. Hidden ones are
        // disposed and cleared; toggleKeyboard and the Util:6 and Util:7 commands rebuild them
        // when next needed.
        if (keyboardWindow != null) {
            if (keyboardWindow.isVisible()) {
                Format.warn(null, "reject");
                return;
            }
            hideKeyboard();
            keyboardWindow.dispose();
            keyboardWindow = null;
        }
        if (monitorWindow != null) {
            if (monitorWindow.isVisible()) {
                Format.warn(null, "reject");
                return;
            }
            monitorWindow.setVisible(false);
            monitorWindow.dispose();
            monitorWindow = null;
        }
        if (tracerWindow != null) {
            if (tracerWindow.isVisible()) {
                Format.warn(null, "reject");
                return;
            }
            tracerWindow.setVisible(false);
            tracerWindow.dispose();
            tracerWindow = null;
        }

        // The frame must not be displayable while setUndecorated changes, so it is hidden and
        // removeNotify releases its peer first.
        setVisible(false);
        menuBar.setVisible(false);

        if (fullScreen) {
            exitFullScreen(true);
        } else {
            fullScreenSwitching = true;
            // Apply the full-screen scale and zero insets before the frame is given to the device.
            screen.applyScale(fullScreenScale, pivot);
            constraints.insets = fullScreenInsets;
            layout.setConstraints(screen, constraints);
            originalMode = screenDevice.getDisplayMode();
            if (isDisplayable()) {
                removeNotify();
            }
            setUndecorated(true);
            screenDevice.setFullScreenWindow(this);
            // Without display change support the switch is undone without restoring a mode, since
            // none was changed, and further toggles are blocked.
            if (screenDevice.isDisplayChangeSupported()) {
                screenDevice.setDisplayMode(fullScreenMode);
                fullScreen = true;
            } else {
                Format.warn("FullScreen", "Unsupported");
                exitFullScreen(false);
                modeUnsupported = true;
            }
        }

        // Repaint settings follow the new mode before the frame is shown again.
        updateRepaint();
        this.setVisible(true);
    }

    /**
     * Restores the windowed scale and the insets from insetsCache. restoreMode is false when the
     * display mode was never switched.
     */
    private void exitFullScreen(boolean restoreMode) {
        screen.applyScale(scaleParams[0], pivot);
        constraints.insets = insetsCache;
        layout.setConstraints(screen, constraints);
        if (restoreMode) {
            screenDevice.setDisplayMode(originalMode);
        }
        screenDevice.setFullScreenWindow(null);
        if (isDisplayable()) {
            removeNotify();
        }
        setUndecorated(false);
        fullScreen = false;
        fullScreenSwitching = false;
    }

    protected abstract void refreshView();

    /**
     * The debug prefix overrides the pause prefix. For example, paused, boost on, slotInfo "A" and
     * doublerLevel 1 give "[pause] base [*A x2]", with the lock labels appended through
     * applyLockLabels unless kana mode is on.
     */
    protected final String formatTitle(String baseTitle, String slotInfo) {
        String title = debug ? "[debug] " + baseTitle : (paused ? "[pause] " + baseTitle : baseTitle);
        String modeInfo = (boost ? " [*" : " [") + slotInfo
                + (doublerLevel == 0 ? "]" : ((doublerLevel > 0 ? (" x" + (1 << doublerLevel)) : (" /" + (1 << (-doublerLevel)))) + "]"));
        return kanaMode ? (title + modeInfo + " <R/KANA>") : applyLockLabels(title + modeInfo, lockStates);
    }

    protected final String formatName(String baseTitle) {
        String title = debug ? "[debug] " + baseTitle : (paused ? "[pause] " + baseTitle : baseTitle);
        String modeInfo = doublerLevel == 0 ? (boost ? " [*]" : "")
                : (((doublerLevel > 0) ? ((boost ? " [*" : " [x") + (1 << doublerLevel)) : ((boost ? " [*/" : " [1/") + (1 << (-doublerLevel)))) + "]");
        return kanaMode ? (title + modeInfo + " <R/KANA>") : applyLockLabels(title + modeInfo, lockStates);
    }

    protected abstract String applyLockLabels(String title, boolean[] states);

    /**
     * Adds two rows: a labelled row from MenuFactory and a plain row showing the detail text,
     * usually a file name. Both fire the same action, so choosing either opens the file dialog.
     */
    private JMenuItem addMenuItem(JMenu parentMenu, String key, String action, String detail) {
        JMenuItem container = MenuFactory.addItem(this, parentMenu, key, action, null);
        JMenuItem menuItem = new JMenuItem();
        menuItem.setActionCommand(action);
        menuItem.addActionListener(this);
        if (foregroundColor != null) {
            menuItem.setForeground(foregroundColor);
        }
        if (backgroundColor != null) {
            container.setBackground(backgroundColor);
            menuItem.setBackground(backgroundColor);
        }
        parentMenu.add(menuItem);
        menuItem.setText(detail);
        return menuItem;
    }

    protected final JCheckBoxMenuItem addCheckItem(JMenu parentMenu, String key, String action, String detail, String state) {
        return addCheckItemImpl(parentMenu, key, action, detail, state, true);
    }

    /**
     * The check row fires `state` rather than `action`, which lets the label row open a dialog
     * while the check row toggles. A disabled item gets no listener and shows "== empty ==".
     */
    private JCheckBoxMenuItem addCheckItemImpl(JMenu parentMenu, String key, String action, String detail, String state, boolean enabled) {
        JMenuItem container = MenuFactory.addItem(this, parentMenu, key, action, null);
        container.setEnabled(enabled);
        JCheckBoxMenuItem checkBoxItem = new JCheckBoxMenuItem();
        checkBoxItem.setEnabled(enabled);
        if (enabled) {
            checkBoxItem.setActionCommand(state);
            checkBoxItem.addActionListener(this);
            if (foregroundColor != null) {
                checkBoxItem.setForeground(foregroundColor);
            }
            if (backgroundColor != null) {
                container.setBackground(backgroundColor);
                checkBoxItem.setBackground(backgroundColor);
            }
        }
        parentMenu.add(checkBoxItem);
        if (enabled) {
            setCheckLabel(checkBoxItem, detail);
        } else {
            checkBoxItem.setText("== empty ==");
        }
        return checkBoxItem;
    }

    /**
     * Slot groups are created on first use with room for the system slot and three named slots.
     */
    protected final void addButtonGroup(JMenu parentMenu, int index, String prefix, Settings settings) {
        if (slotGroups == null) {
            slotGroups = new ButtonGroup[4];
        }
        slotGroups[index] = MenuFactory.addRadioGroup(this, parentMenu, settings, prefix);
    }

    /**
     * Uses only slot 0, page 0 of the table. Banks whose name is null are skipped and leave null
     * groups. settings is set to each bank's ROM value before its radio group is built, so each
     * group starts on that value. With no named bank the array is dropped and later slot 0
     * commands are ignored.
     */
    protected final int addBankMenus(JMenu parentMenu, String prefix, int[][][] bankTable, Settings settings) {
        if (slotMenus == null) {
            slotMenus = new JMenu[4][];
            slotButtonGroups = new ButtonGroup[4][];
        }

        int[] romValues = bankTable[0][0];
        slotButtonGroups[0] = new ButtonGroup[romValues.length];

        int activeBankCount = 0;
        for (int i = 0; i < romValues.length; i++) {
            String readName = core.getBankName(0, i);
            if (readName == null) {
                continue;
            }
            JMenu subMenu = new JMenu(readName);
            settings.setValue(romValues[i]);

            slotButtonGroups[0][i] = MenuFactory.addRadioGroup(this, subMenu, settings, prefix + (i + 1) + "=");
            parentMenu.add(subMenu);
            activeBankCount++;
        }
        if (activeBankCount == 0) {
            slotButtonGroups[0] = null;
        }
        return activeBankCount;
    }

    /**
     * Like addBankMenus, but when a label is given it puts a check box and a separator at the top
     * of the fourth bank's submenu and returns it. It returns null when that bank or the label is
     * missing.
     */
    protected final JCheckBoxMenuItem addBankCheckItem(JMenu parentMenu, String prefix, int[][][] bankTable, Settings settings,
                                                        int checkType, String label, String action, boolean selected) {
        if (slotMenus == null) {
            slotMenus = new JMenu[4][];
            slotButtonGroups = new ButtonGroup[4][];
        }

        JCheckBoxMenuItem checkItem = null;
        int[] roms = bankTable[0][0];
        slotButtonGroups[0] = new ButtonGroup[roms.length];
        for (int i = 0; i < roms.length; i++) {
            String bankName = core.getBankName(0, i);
            if (bankName == null) {
                continue;
            }
            JMenu subMenu = new JMenu(bankName);
            if (i == 3 && label != null) {
                checkItem = MenuFactory.addCheckBox(this, subMenu, label, action, selected, null);
                subMenu.addSeparator();
            }
            settings.setValue(roms[i]);

            slotButtonGroups[0][i] = MenuFactory.addRadioGroup(this, subMenu, settings, prefix + (i + 1) + "=");
            parentMenu.add(subMenu);
        }
        return checkItem;
    }

    /**
     * Creates a submenu for every bank of the slot's page. A bank without a name is disabled and
     * hidden, except the first. Bank i's radio commands use prefix + (i + 1) + "=", so bank 0 of
     * "EXT.slot:" uses "EXT.slot:1=".
     */
    protected final void addSlotMenus(JMenu parentMenu, int slotIndex, String prefix, int page, int[][][] bankTable, Settings settings) {
        if (slotMenus == null) {
            slotMenus = new JMenu[4][];
            slotButtonGroups = new ButtonGroup[4][];
        }

        int[] roms = bankTable[slotIndex][page];
        slotMenus[slotIndex] = new JMenu[roms.length];
        slotButtonGroups[slotIndex] = new ButtonGroup[roms.length];

        for (int i = 0; i < roms.length; i++) {
            String bankName = core.getBankName(slotIndex, i);
            slotMenus[slotIndex][i] = new JMenu(core.getSlotLabel(slotIndex, bankName));
            slotMenus[slotIndex][i].setEnabled(bankName != null);
            slotMenus[slotIndex][i].setVisible(i == 0 || bankName != null);

            settings.setValue(roms[i]);

            slotButtonGroups[slotIndex][i] = MenuFactory.addRadioGroup(this, slotMenus[slotIndex][i],
                    settings, prefix + (i + 1) + "=");
            parentMenu.add(slotMenus[slotIndex][i]);
        }
    }

    /**
     * A single CRT entry whose file row fires "+CRT:1". The same crtFiles[0] is later replaced by
     * the +CRT handler.
     */
    protected final void addCrtItem(JMenu parentMenu, String label) {
        crtItem = addMenuItem(parentMenu, label, "+CRT:1", crtFiles[0].getName());
    }

    /**
     * Two check items, added second CRT first with a separator. Each one's file row fires "+CRT:n"
     * and its check fires "CRT=n", where n is the index plus one.
     */
    protected final void addCrtPair(JMenu parentMenu, String[] labels, boolean grouped, int index) {
        crtItems = new JCheckBoxMenuItem[2];

        int first = 1;
        crtItems[first] = addCheckItem(parentMenu, labels[first], "+CRT:" + (first + 1),
                crtFiles[first].getName(), "CRT=" + (first + 1));
        parentMenu.addSeparator();
        int second = 1 - first;
        crtItems[second] = addCheckItem(parentMenu, labels[second], "+CRT:" + (second + 1),
                crtFiles[second].getName(), "CRT=" + (second + 1));
        crtItems[0].setSelected(false);
    }

    protected final void addDisplayMenu(JMenu parentMenu, BaseConfig state) {
        // The noise item appears only when two consecutive toggleNoise calls return different
        // values. If each call flips the state, the pair also leaves it where it started.
        if (core.toggleNoise() ^ core.toggleNoise()) {
            parentMenu.addSeparator();
            noiseItem = MenuFactory.addCheckBox(this, parentMenu, "Noise", "CRT.noise", state.noise, null);
        }
        addExtraDisplayMenu(parentMenu, state);
        // Pivot choices are offered only for a resizable screen, since the pivot command refuses
        // otherwise.
        if (resizable) {
            parentMenu.addSeparator();
            JMenu pivotMenu = new JMenu("Pivot");
            MenuFactory.addRadioGroup(this, pivotMenu, state.pivot, "CRT.pivot=");
            parentMenu.add(pivotMenu);
        }
        parentMenu.addSeparator();
        JMenu burstMenu = new JMenu("Screen Shot (Burst)");
        burstGroup = MenuFactory.addRadioGroup(this, burstMenu, state.screenShotBurst, "SS.burst=");
        parentMenu.add(burstMenu);
        JMenu mixerMenu = new JMenu("Screen Shot (Mixer)");
        mixerGroup = MenuFactory.addRadioGroup(this, mixerMenu, state.screenShotMixer, "SS.mixer=");
        parentMenu.add(mixerMenu);
        parentMenu.addSeparator();
        redrawItem = MenuFactory.addCheckBox(this, parentMenu, "Force Redraw", "CRT.redraw", state.forceRedraw, null);
    }

    protected void addExtraDisplayMenu(JMenu parentMenu, BaseConfig state) {
    }

    /**
     * Builds the input menu. The lock, virtual keyboard, typer and touch panel entries appear only
     * when a keyboard setting exists, while the blaster entries depend only on state.blaster.
     */
    protected final void addInputMenu(JMenu parentMenu, BaseConfig state, Settings keyboardSetting,
            boolean supportsRome2Kana) {
        MenuFactory.addItem(this, parentMenu, "Reset", "ResetKEY", null);
        parentMenu.addSeparator();

        keyMapItem = addMenuItem(parentMenu, "Key Map...", "+KEY", mappingFiles[0].getName());
        if (keyboardSetting != null) {
            lockItems = MenuFactory.addCheckBoxes(this, parentMenu, state.lockKeys, "LOCK:");

            // A single keyboard gets a plain toggle. Several keyboards get a submenu with a show
            // toggle and "VKEY=" radio choices that selectKeyboard handles.
            if (keyboardSetting.length == 1) {
                parentMenu.addSeparator();
                vkeyboardItem = MenuFactory.addCheckBox(this, parentMenu, "Virtual Keyboard", "VKEY", false, null);
            } else {
                parentMenu.addSeparator();
                JMenu keyboardMenu = new JMenu("Virtual Keyboard");
                vkeyboardItem = MenuFactory.addCheckBox(this, keyboardMenu, "Show Keyboard", "VKEY", false, null);
                keyboardMenu.addSeparator();
                vkeyGroup = MenuFactory.addRadioGroup(this, keyboardMenu, keyboardSetting, "VKEY=");
                parentMenu.add(keyboardMenu);
            }

            parentMenu.addSeparator();
            MenuFactory.addItem(this, parentMenu, "\u2328 Input File...", "+Typer.#INP", null);
            // A mod label ending in "..." makes the mod entry a file-backed check item using
            // mappingFiles[5]; otherwise it is a plain check box that only toggles.
            String modLabel = keyInput.getModLabel();
            if (modLabel != null) {
                inputHasEllipsis = modLabel.endsWith("...");

                if (inputHasEllipsis) {
                    modItem = addCheckItem(parentMenu, modLabel, "+Typer.#mod",
                            mappingFiles[5].isFile() ? mappingFiles[5].getName() : null, "Typer.#mod");
                    modItem.setSelected(false);
                } else {
                    modItem = MenuFactory.addCheckBox(this, parentMenu, modLabel, "Typer.#mod", false, null);
                }
            }

            parentMenu.addSeparator();
            touchPanelItem = addCheckItem(parentMenu, "\u2328 Touch Panel...", "+Typer.PNL", core.getPanelName(), "Typer.PNL");

            // The same double-toggle probe as for noise decides whether the Rome2Kana check box is
            // offered.
            if (keyInput.toggleRomaji() ^ keyInput.toggleRomaji()) {
                parentMenu.addSeparator();
                r2kItem = MenuFactory.addCheckBox(this, parentMenu, "\u2328 Rome2Kana", "Typer.R2K", false, null);
            }
            parentMenu.addSeparator();
            JMenu typeSpeedMenu = new JMenu("\u2328 Type Speed");
            typeSpeedGroup = MenuFactory.addRadioGroup(this, typeSpeedMenu, state.typeSpeed, "Typer=");
            parentMenu.add(typeSpeedMenu);
        }

        if (state.blaster != null) {
            parentMenu.addSeparator();
            blasterItem = MenuFactory.addCheckBox(this, parentMenu, "Auto Blaster", "Blaster", state.blaster.value > 0, null);
            JMenu blasterMenu = new JMenu("Fire Rate");
            blasterGroup = MenuFactory.addRadioGroup(this, blasterMenu, state.blaster, "Blaster=");
            parentMenu.add(blasterMenu);
        }
    }

    /**
     * Arrays are sized for every tape pair in cmtFiles, but only tape 0's player ("CMT:1") is
     * built here. Eight hidden monospaced search items are prepared, and loadCmtPlayer relabels
     * and extends them.
     */
    protected final void addCmtMenu(JMenu parentMenu, BaseConfig state, int unusedSlot) {
        if (cmtPlayerItems == null) {
            int playerCount = cmtFiles.length / 2;
            cmtPlayerItems = new JCheckBoxMenuItem[playerCount];
            searchMenus = new JMenu[playerCount];
            searchItems = new JMenuItem[playerCount][];
            cmtPauseItems = new JCheckBoxMenuItem[playerCount];
            cmtRecorderItems = new JCheckBoxMenuItem[playerCount];
        }

        int playerId = 0;
        String prefix = "CMT:" + (playerId * 2 + 1);

        cmtPlayerItems[playerId] = addCheckItem(parentMenu,
                core.getTapeName(playerId, true) + " Player...", "+" + prefix, core.getTapeFile(playerId, false),
                prefix);

        JMenu searchMenu = searchMenus[playerId] = new JMenu("Search");

        searchItems[playerId] = new JMenuItem[8];
        for (int i = 0; i < searchItems[playerId].length; i++) {
            searchItems[playerId][i] = MenuFactory.addItem(this, searchMenu, "", prefix + "=" + (i + 1), null);
            Font f = searchItems[playerId][i].getFont();
            Font monoFont = new Font("Monospaced", Font.PLAIN, f.getSize());
            searchItems[playerId][i].setFont(monoFont);
            searchItems[playerId][i].setVisible(false);
        }
        searchMenus[playerId].setVisible(false);
        parentMenu.add(searchMenus[playerId]);

        cmtPauseItems[playerId] = MenuFactory.addCheckBox(this, parentMenu, "Pause Mode", prefix + ".pause",
                state.tapePause[playerId], null);
    }

    /**
     * Adds tape 0's recorder entry, whose commands are "CMT:2" and "+CMT:2". It needs the arrays
     * created by addCmtMenu.
     */
    protected final void addRecorderMenu(JMenu parentMenu, int unusedSlot) {
        int recorderId = 2;
        String prefix = "CMT:" + recorderId;

        cmtRecorderItems[0] = addCheckItem(parentMenu,
                core.getTapeName(0, true) + " Recorder...", "+" + prefix, core.getTapeFile(0, true),
                prefix);
    }

    protected final void addPrinterMenu(JMenu parentMenu) {
        printerItem = addCheckItem(parentMenu, "Printer (Data Log)...", "+PRN", core.getPrinterName(), "PRN");
    }

    /**
     * The cursor toggle appears only with a pixel screen. The debug options and debugger entry are
     * disabled when debugging is not allowed, while trace options stay enabled.
     */
    protected final void addDebugMenu(JMenu parentMenu, BaseConfig state) {
        if (screen != null) {
            cursorItem = MenuFactory.addCheckBox(this, parentMenu, "Show Cursor", "Cursor", state.showCursor, null);
            parentMenu.addSeparator();
        }
        debugItems = MenuFactory.addCheckBoxes(this, parentMenu, state.debugOptions, "Debug:");
        MenuFactory.setEnabled(debugItems, debugAllowed);
        debuggerItem = addCheckItemImpl(parentMenu, "Debugger Config...", "+DBG", core.getDebugConfigName(), "DBG", debugAllowed);

        parentMenu.addSeparator();

        traceItems = MenuFactory.addCheckBoxes(this, parentMenu, state.traceOptions, "Trace:");
        parentMenu.addSeparator();

        monitorItem = MenuFactory.addCheckBox(this, parentMenu, "Monitor GUI", "Util:6", false, null);
        monitorItem.setEnabled(debugAllowed);
        tracerItem = MenuFactory.addCheckBox(this, parentMenu, "Tracer GUI", "Util:7", false, null);
        tracerItem.setEnabled(debugAllowed);
        consoleAttrItem = MenuFactory.addCheckBox(this, parentMenu, "Console Attributes", "Util:5",
                state.consoleAttrs, null);

        MenuFactory.addItem(this, parentMenu, "Dump RAM", "Util:1", null);
        MenuFactory.addItem(this, parentMenu, "Show Memory Map", "Util:2", null);
        MenuFactory.addItem(this, parentMenu, "Show Screen Pos.", "Util:4", null);
    }

    /**
     * Each line holds a tab-separated command, key code and modifiers, and a field starting with
     * "//" ends the line. A command naming a code its list lacks is skipped; any other becomes a
     * key binding when both numbers follow.
     * Reading stops at the first bad number, and bindings registered until then stay.
     */
    protected final void loadKeyBindings(JComponent consoleComp, JComponent inputComp, BaseConfig state, Settings keyboardSetting,
            Settings stepSetting) {
        BufferedReader reader = null;
        try {
            reader = Format.openReader(state.keyConfig);
            for (String line; (line = reader.readLine()) != null;) {
                if (line.length() == 0) {
                    continue;
                }
                StringTokenizer token = new StringTokenizer(line, "\t");
                if (token.hasMoreTokens()) {
                    String command = token.nextToken();
                    if (command.startsWith("//")) {
                        continue;
                    }

                    // Lines for settings are consumed when the matching setting accepts the text.
                    // If parseValue rejects it, the line falls through and may still become a key
                    // binding.
                    if (command.startsWith("Doubler=")) {
                        if (state.doubler.parseValue(command)) {
                            continue;
                        }
                    }
                    else if (command.startsWith("SS.burst=")) {
                        if (state.screenShotBurst.parseValue(command)) {
                            continue;
                        }
                    }
                    else if (command.startsWith("SS.mixer=")) {
                        if (state.screenShotMixer.parseValue(command)) {
                            continue;
                        }
                    }
                    else if (command.startsWith("LOCK:")) {
                        if (state.lockKeys == null) {
                            continue;
                        }
                        if (state.lockKeys.parseFlags(command)) {
                            continue;
                        }
                    }
                    else if (command.startsWith("Typer=")) {
                        if (state.typeSpeed == null) {
                            continue;
                        }
                        if (state.typeSpeed.parseValue(command)) {
                            continue;
                        }
                    }
                    else if (command.startsWith("Blaster=")) {
                        if (state.blaster == null) {
                            continue;
                        }
                        if (state.blaster.parseValue(command)) {
                            continue;
                        }
                    }
                    else if (command.startsWith("VKEY=")) {
                        if (keyboardSetting.parseValue(command)) {
                            continue;
                        }
                    }
                    else if (command.equals("+Typer.#mod")) {
                        // Bindings to "+Typer.#mod" are kept only when the mod entry has a file
                        // dialog; otherwise a console message is printed and the line is dropped.
                        if (!inputHasEllipsis) {
                            System.out.println("\u5374\u4e0b");
                            continue;
                        }
                    }
                    else if (command.startsWith(sysSlotPrefix)) {
                        // Bank-selection lines for a bank outside the built radio groups are
                        // dropped.
                        if (isBankIndexOutOfRange(0, command)) {
                            continue;
                        }
                    }
                    else if (command.startsWith(slot1Prefix)) {
                        if (isBankIndexOutOfRange(1, command)) {
                            continue;
                        }
                    }
                    else if (command.startsWith(slot2Prefix)) {
                        if (isBankIndexOutOfRange(2, command)) {
                            continue;
                        }
                    }
                    else if (command.startsWith(slot3Prefix)) {
                        if (isBankIndexOutOfRange(3, command)) {
                            continue;
                        }
                    }
                    else if (command.startsWith(slot1Assign)) {
                        if (state.busBoards.parseValue(command)) {
                            continue;
                        }
                    }
                    else if (command.startsWith(slot2Assign)) {
                        if (state.optBoards.parseValue(command)) {
                            continue;
                        }
                    }
                    else if (command.startsWith(slot3Assign)) {
                        if (state.prnBoards.parseValue(command)) {
                            continue;
                        }
                    }
                    else if (command.startsWith("Trace:")) {
                        if (state.traceOptions.parseFlags(command)) {
                            continue;
                        }
                    }
                    else if (command.startsWith("Debug:")) {
                        if (state.debugOptions.parseFlags(command)) {
                            continue;
                        }
                    }
                    else if (command.startsWith("Debug.step=")) {
                        if (stepSetting.parseValue(command)) {
                            continue;
                        }
                    }
                    else if (handleCommand(state, command)) {
                        continue;
                    }

                    // Registered on consoleComp with WHEN_IN_FOCUSED_WINDOW so the binding fires
                    // whichever child has focus. The event reaches actionPerformed with the line's
                    // command string.
                    if (token.hasMoreTokens()) {
                        String keyCodeStr = token.nextToken();
                        if (keyCodeStr.startsWith("//")) {
                            continue;
                        }

                        int keyCode = Integer.parseInt(keyCodeStr);
                        if (token.hasMoreTokens()) {
                            String modifierStr = token.nextToken();
                            if (modifierStr.startsWith("//")) {
                                continue;
                            }
                            int modifiers = Integer.parseInt(modifierStr);
                            consoleComp.registerKeyboardAction(this, command,
                                    KeyStroke.getKeyStroke(keyCode, modifiers),
                                    JComponent.WHEN_IN_FOCUSED_WINDOW);
                        }
                    }
                }
            }
        } catch (IOException e) {
            Format.logError(null, e);
        } catch (NumberFormatException e) {
            Format.logError(null, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Format.logError(null, e);
                }
            }
        }

        // The reserved list is the console bindings, then the menu bar's bindings, then Alt plus
        // each menu's mnemonic. For example, 3 console keys, no bar keys and 4 menus give 7
        // entries.
        KeyStroke[] keys1 = consoleComp.getRegisteredKeyStrokes();
        int keys1Length = keys1 == null ? 0 : keys1.length;
        KeyStroke[] keys2 = menuBar.getRegisteredKeyStrokes();
        int keys2Length = keys2 == null ? 0 : keys2.length;

        int menuCount = menuBar.getMenuCount();
        int missingMenuCount = 0;
        for (int i = 0; i < menuCount; i++) {
            if (menuBar.getMenu(i) == null) {
                missingMenuCount++;
            }
        }

        // Null menus are counted out so the array has exactly one slot per real menu.
        KeyStroke[] merged = new KeyStroke[keys1Length + keys2Length + menuCount - missingMenuCount];
        if (keys1 != null) {
            for (int i = 0; i < keys1Length; i++) {
                merged[i] = keys1[i];
            }
        }
        if (keys2 != null) {
            for (int i = 0; i < keys2Length; i++) {
                merged[i + keys1Length] = keys2[i];
            }
        }
        int mergedIndex = 0;
        for (int i = 0; i < menuCount; i++) {
            if (menuBar.getMenu(i) != null) {
                merged[keys1Length + keys2Length + mergedIndex] = KeyStroke.getKeyStroke(
                        menuBar.getMenu(i).getMnemonic(), InputEvent.ALT_MASK);
                mergedIndex++;
            }
        }
        reservedKeys = merged;
    }

    protected abstract boolean handleCommand(BaseConfig state, String command);

    /**
     * The bank number parsed from the label is one-based, so it must lie between 1 and the number
     * of groups built for that slot.
     */
    private boolean isBankIndexOutOfRange(int slotIndex, String label) {
        int bankIndex = Format.parseIndex(label);
        return slotButtonGroups == null || slotButtonGroups[slotIndex] == null || bankIndex <= 0
                || bankIndex > slotButtonGroups[slotIndex].length;
    }

    /**
     * Returns false when the command was handled, including refused ones, and true when it is not
     * a display command.
     */
    protected boolean handleDisplayCommand(String command) {
        if (command.startsWith("CRT=")) {
            if (crtItems != null) {
                int index = Format.getInt(command);
                // "CRT=0" switches to whichever CRT is not selected. The core may choose another
                // index, and its answer drives the check items.
                if (index == 0) {
                    index = crtItems[0].isSelected() ? 2 : 1;
                }
                index = core.selectCrt(index - 1);
                updateCrtSelection(index);
            }
        }
        else if (command.equals("CRT.noise")) {
            if (noiseItem != null) {
                noiseItem.setSelected(core.toggleNoise());
            }
        }
        else if (command.equals("CRT.crtopt")) {
        }
        else if (command.startsWith("CRT.pivot=")) {
            // A pivot change is ignored in full screen, on a fixed-size frame or when the pivot is
            // the same.
            int newPivot = Format.getInt(command);
            if (fullScreen || !resizable) {
                return false;
            }
            if (newPivot == pivot) {
                return false;
            }

            pivot = newPivot;
            core.waitReady();

            // Computes the rotated unscaled size, then steps down by 25 % until the frame fits.
            // fitScaleToWindow records the scale and rotation once the frame validates, because
            // pivot then differs from lastPivot.
            Dimension size;
            if (newPivot == 0) {
                size = new Dimension(
                        baseWidth + scaleParams[2] + scaleParams[4],
                        baseHeight + scaleParams[1] + scaleParams[3]);
            } else {
                size = new Dimension(
                        baseHeight + scaleParams[1] + scaleParams[3],
                        baseWidth + scaleParams[2] + scaleParams[4]);
            }
            int marginY = menuBar.isVisible() ? windowMarginY : (windowMarginY - menuBar.getHeight());

            int scale = scaleParams[0];
            int width, height;
            do {
                width = (size.width * scale) / 100 + windowMarginX;
                height = (size.height * scale) / 100 + marginY;
                if ((width > screenWidth || height > screenHeight) && scale > 100) {
                    scale -= 25;
                    continue;
                }
                break;
            } while (true);
            // Shrinking to 0x0 first makes sure the final setSize is a real change, even when the
            // rotated size equals the current one.
            setSize(0, 0);
            setSize(width, height);
        }
        else if (command.equals("ScreenShot")) {
            // While paused, a single shot is taken. Otherwise a burst uses the chosen count and a
            // mixer value one below the radio index.
            if (paused) {
                core.screenShot(screenShotDir);
            } else {
                core.burstScreenShot(screenShotDir, burstIndex, mixerIndex - 1);
            }
        }
        else if (command.startsWith("SS.burst=")) {
            burstIndex = MenuFactory.select(burstGroup, command);
        }
        else if (command.startsWith("SS.mixer=")) {
            mixerIndex = MenuFactory.select(mixerGroup, command);
        }
        else if (command.equals("Cursor")) {
            // Toggles between always showing the cursor (mask -1) and cursorBase. The check mark
            // reflects the state before the toggle, so it is checked when the cursor becomes
            // shown.
            boolean selected = cursorMask != -1;
            cursorMask = selected ? -1 : cursorBase;
            updateCursor();
            cursorItem.setSelected(selected);
        }
        else if (command.equals("Menu")) {
            // Toggles the menu bar. A frame at its preferred height follows the new preferred
            // height; a taller frame is left alone, and a shorter one is grown to fit.
            if (fullScreen) {
                return false;
            }

            Dimension menuSize = getPreferredSize();
            Dimension currentSize = getSize();
            menuBar.setVisible(menuVisible = !menuVisible);

            if (currentSize.height == menuSize.height) {
                setSize(currentSize.width, getPreferredSize().height);
            } else {
                Dimension pref = getPreferredSize();
                if (currentSize.height > pref.height) {
                } else {
                    setSize(currentSize.width, pref.height);
                }
            }
        }
        else if (command.equals("FullScreen")) {
            toggleFullScreen();
        }
        else if (command.startsWith("Scale-=")) {
            // The step is rounded up to a multiple of 25, so 10 becomes 25 and 30 becomes 50.
            // setScale then applies its own limits.
            int scaleDelta = Format.getInt(command);
            if (scaleDelta > 0) {
                setScale(scaleParams[0] - ((scaleDelta + 24) / 25) * 25);
            }
        }
        else if (command.startsWith("Scale+=")) {
            int scaleDelta = Format.getInt(command);
            if (scaleDelta > 0) {
                setScale(scaleParams[0] + ((scaleDelta + 24) / 25) * 25);
            }
        }
        else if (command.startsWith("CRT.redraw")) {
            if (redrawItem != null) {
                redrawItem.setSelected(screen.toggleRedraw());
            }
        }
        else {
            return true;
        }
        return false;
    }

    /**
     * Returns true for unknown commands. "CMT:n" selects tape (n - 1) / 2, with odd n for the
     * player and even n for the recorder. The suffix mode from parseIndexCommand picks the action.
     */
    protected boolean handleCmtCommand(String command) {
        int parsed = parseIndexCommand(command, "CMT:");
        if (parsed == -1) {
            return true;
        }

        int playerId = parsed >>> 8;
        int tapeIndex = (playerId - 1) / 2;
        if (tapeIndex >= cmtPlayerItems.length || cmtPlayerItems[tapeIndex] == null) {
            return true;
        }
        if (((playerId - 1) & 1) == 0) {
            // Player modes: 0 ejects a loaded tape or reloads the stored file, 1 seeks to the
            // value after "=", 2 seeks to 0, 3 seeks to -1, 4 skips, 5 applies the tape's maps and
            // 6 toggles pause.
            switch (parsed & 255) {
            case 0:
                if (core.getTapeFile(tapeIndex, false) == null) {
                    File tapeFile = cmtFiles[tapeIndex << 1];
                    if (tapeFile.isFile()) {
                        loadCmtPlayer(tapeIndex, tapeFile, 1);
                    }
                } else {
                    core.loadTape(tapeIndex, null, 1);
                    cmtPlayerItems[tapeIndex].setSelected(false);
                    searchMenus[tapeIndex].setVisible(false);
                }
                break;

            case 1:
                // playerId is reused to hold the target position parsed from the command.
                playerId = Format.getInt(command);
                core.seekTape(tapeIndex, playerId);
                break;

            case 2:
                core.seekTape(tapeIndex, 0);
                break;

            case 3:
                core.seekTape(tapeIndex, -1);
                break;

            case 4:
                core.skipTape(tapeIndex);
                break;

            // Applies key map and touch panel overrides named by the tape. No key map override
            // falls back to mappingFiles[0] and reloads only on a change. No panel override
            // unloads the panel, and an override reloads when it differs or nothing is loaded.
            // Overrides get a "* " label.
            case 5:
                File oldGlobalMap = mappingFiles[3] != null ? mappingFiles[3] : mappingFiles[0];
                File newGlobalMap;
                String globalMapName;
                if ((globalMapName = core.getTapeMap(tapeIndex, 0)) == null) {
                    mappingFiles[3] = null;
                    newGlobalMap = mappingFiles[0];
                } else {
                    newGlobalMap = mappingFiles[3] = new File(globalMapName);
                }
                if (!newGlobalMap.equals(oldGlobalMap)) {
                    loadMappingFile(0, newGlobalMap);
                }

                oldGlobalMap = mappingFiles[4] != null ? mappingFiles[4] : mappingFiles[1];
                if ((globalMapName = core.getTapeMap(tapeIndex, 1)) == null) {
                    newGlobalMap = mappingFiles[4] = null;
                    loadMappingFile(1, newGlobalMap);
                } else {
                    newGlobalMap = mappingFiles[4] = new File(globalMapName);
                    if ((core.getPanelName() == null) || !newGlobalMap.equals(oldGlobalMap)) {
                        loadMappingFile(1, newGlobalMap);
                    }
                }
                if (mappingFiles[3] != null) {
                    keyMapItem.setText("* " + mappingFiles[3].getName());
                } else {
                    keyMapItem.setText(mappingFiles[0].getName());
                }
                updateTouchPanel();
                break;

            case 6:
                cmtPauseItems[tapeIndex].setSelected(core.toggleTapePause(tapeIndex));
                break;

            default:
                return true;
            }
        } else {
            // Recorder mode 0 toggles: it detaches the current target, or attaches the stored one
            // unless that path is a directory.
            switch (parsed & 255) {
            case 0:
                if (core.getTapeFile(tapeIndex, true) == null) {
                    File cmtFile = cmtFiles[(tapeIndex << 1) + 1];
                    if (!cmtFile.isDirectory()) {
                        cmtFiles[(tapeIndex << 1) + 1] = core.setRecorder(tapeIndex, cmtFile);
                        setCheckLabel(cmtRecorderItems[tapeIndex], core.getTapeFile(tapeIndex, true));
                    }
                } else {
                    core.setRecorder(tapeIndex, null);
                    cmtRecorderItems[tapeIndex].setSelected(false);
                }
                break;

            default:
                return true;
            }
        }
        return false;
    }

    // Returns the number after the prefix shifted left by 8 with the suffix mode in the low byte, or -1
    private static final int parseIndexCommand(String command, String prefix) {
        if (!command.startsWith(prefix)) {
            return -1;
        }
        int prefixLength = prefix.length();

        int mode;
        int endIndex;
        // "=" anywhere ends the number, and the suffixes are tested in order with the first match
        // winning. "CMT:3" gives (3 << 8) | 0 = 768, "CMT:1=5" gives 0x101 and "CMT:1.pause" gives
        // 0x106.
        if ((endIndex = command.indexOf("=")) != -1) {
            mode = 1;
        } else if (command.endsWith("+")) {
            endIndex = command.length() - 1;
            mode = 2;
        } else if (command.endsWith("-")) {
            endIndex = command.length() - 1;
            mode = 3;
        } else if (command.endsWith(">")) {
            endIndex = command.length() - 1;
            mode = 4;
        } else if (command.endsWith(".setmap")) {
            endIndex = command.length() - 7;
            mode = 5;
        } else if (command.endsWith(".pause")) {
            endIndex = command.length() - 6;
            mode = 6;
        } else {
            endIndex = command.length();
            mode = 0;
        }

        String valueStr = command.substring(prefixLength, endIndex);
        // Anything other than decimal digits between prefix and suffix makes the command
        // unrecognised.
        for (int i = 0; i < valueStr.length(); i++) {
            if ("0123456789".indexOf(valueStr.substring(i, i + 1)) == -1) {
                return -1;
            }
        }
        return (Integer.decode(valueStr).intValue() << 8) | mode;
    }

    protected abstract boolean handleExtraCommand(String command);

    /**
     * Handles commands that open a dialog or the About box; it returns true when the command is
     * not one of them. actionPerformed has already suspended the core.
     */
    protected boolean handlePlusCommand(String command) {
        if (command.startsWith("+CMT:")) {
            int parsed = parseIndexCommand(command, "+CMT:");
            if ((parsed & 255) != 0) {
                return true;
            }

            // Here the number becomes zero-based, so "+CMT:1" opens tape 0's player dialog and
            // "+CMT:2" its recorder dialog. Only mode 0, with no suffix, is accepted.
            int playerId = (parsed >>> 8) - 1;
            int tapeIndex = playerId / 2;
            if (tapeIndex >= cmtPauseItems.length || cmtPauseItems[tapeIndex] == null) {
                return true;
            }
            if ((playerId & 1) == 0) {
                File file = MenuFactory.openFile(this, "DataRecorder " + core.getTapeName(tapeIndex, false) + " [PLAYER]",
                        anyFilter, cmtFiles[playerId]);
                if (file != null) {
                    loadCmtPlayer(tapeIndex, file, 1);
                }
            } else {
                File file = MenuFactory.selectFile(this, "DataRecorder " + core.getTapeName(tapeIndex, false) + " [RECORDER]",
                        cmtFilter, cmtFiles[playerId], ".cmt");
                if (file != null) {
                    cmtFiles[playerId] = core.setRecorder(tapeIndex, file);
                    setCheckLabel(cmtRecorderItems[tapeIndex], core.getTapeFile(tapeIndex, true));
                }
            }
        }
        else if (command.equals("+PRN")) {
            // A null printer file means no printer is configured. After a new log is chosen, the
            // printer board is selected in slot 3 if the core says it needs one.
            if (printerFile == null) {
                return true;
            }
            File file = MenuFactory.chooseLogFile(this, "Printer[LogFile]", printerFile);
            if (file != null) {
                printerFile = core.setPrinter(file);
                setCheckLabel(printerItem, core.getPrinterName());
                if (core.needsPrinterSlot()) {
                    updateSlotMenus(3, "PRN=" + 0);
                }
            }
        }
        else if (command.equals("+Typer.#INP")) {
            File file = MenuFactory.openAnyFile(this, "Typer.#INP", mappingFiles[2]);
            if (file != null) {
                mappingFiles[2] = loadInputFile(file);
            }
        }
        else if (command.equals("+Typer.#mod")) {
            File file = MenuFactory.openAnyFile(this, "Typer.#mod", mappingFiles[5]);
            if (file != null) {
                setModItem(keyInput.setMod(true), file);
            }
        }
        else if (command.startsWith("+CRT:")) {
            if (crtItem == null && crtItems == null) {
                return true;
            }

            // With a single CRT item the slot is 0; with the pair it comes from the command's
            // one-based index.
            int id = crtItems == null ? 0 : Format.parseIndex(command) - 1;
            File file = chooseFile(id, crtFiles[id]);
            if (file != null) {
                crtFiles[id] = core.loadCrt(id, file);
                if (crtItems == null) {
                    crtItem.setText(crtFiles[id].getName());
                } else {
                    setCheckLabel(crtItems[id], crtFiles[id].getName());
                    updateCrtSelection(id);
                }
            }
        }
        else if (command.equals("+KEY")) {
            // A map the user chose replaces any tape override, so index 3 is cleared and the label
            // loses its "* " mark.
            File file = MenuFactory.openFile(this, "Key Map", keyMapFilter, mappingFiles[0]);
            if (file != null) {
                mappingFiles[0] = loadMappingFile(0, file);
                mappingFiles[3] = null;
                keyMapItem.setText(mappingFiles[0].getName());
            }
        }
        else if (command.equals("+Typer.PNL")) {
            // The touch panel clears its tape override the same way and refreshes the overlay
            // image for the new file.
            File file = MenuFactory.openFile(this, "Touch Panel", touchPanelFilter, mappingFiles[1]);
            if (file != null) {
                mappingFiles[1] = loadMappingFile(1, file);
                mappingFiles[4] = null;
                setCheckLabel(touchPanelItem, mappingFiles[1].getName());
                updateImage();
            }
        }
        else if (command.equals("+DBG")) {
            File file = MenuFactory.openFile(this, "Debugger", tracerConfigFilter, debugConfigFile);
            if (file != null) {
                setDebugFile(file);
            }
        }
        else if (command.equals("+About")) {
            showAbout();
        }
        else {
            return true;
        }
        return false;
    }

    protected abstract File chooseFile(int slot, File file);

    private void updateCrtSelection(int index) {
        crtItems[0].setSelected(index == 0);
        crtItems[1].setSelected(index == 1);
        if (crtCheckBox != null) {
            crtCheckBox.setSelected(index == 1);
        }
    }

    protected abstract void showAbout();

    /**
     * A null label marks the entry empty, unchecked and disabled. Any label checks and enables it.
     */
    protected static void setCheckLabel(JCheckBoxMenuItem item, String label) {
        if (label == null) {
            item.setText("== empty ==");
            item.setSelected(false);
            item.setEnabled(false);
        } else {
            item.setText(label);
            item.setSelected(true);
            item.setEnabled(true);
        }
    }

    private void start() {
        if (!running) {
            return;
        }
        core.start();
    }

    /**
     * The first call on a stopped machine only starts it and returns false. Later calls return
     * core.reset(), which actionPerformed stores as the paused state.
     */
    protected boolean reset() {
        if (beginReset()) {
            return false;
        }
        return core.reset();
    }

    /**
     * Returns true only when it just started the machine. It also relabels the reset item as
     * "RESET", the command that leads back to reset().
     */
    protected final boolean beginReset() {
        if (running) {
            return false;
        }
        running = true;
        resetItem.setText("RESET");
        start();
        return true;
    }

    /**
     * True suspends the core and false resumes it.
     */
    public final void setPaused(boolean isPaused) {
        if (isPaused) {
            core.waitReady();
        } else {
            core.resume();
        }
    }

    /**
     * Called when the monitor lets the machine run again; it resumes the core and clears the
     * monitor check mark.
     */
    public final void resumeFromMonitor() {
        setPaused(false);
        monitorItem.setSelected(false);
    }

    public final void onTracerClosed() {
        tracerItem.setSelected(false);
    }

    /**
     * A launcher-run frame lets the launcher close it. A standalone one saves, prints a farewell
     * and ends the JVM.
     */
    private void exit() {
        if (launcher != null) {
            launcher.exit();
        } else {
            quit();
            Format.print("*** bye ***\n");
            System.exit(0);
        }
    }

    /**
     * Overwrites the config file with a DATE line and a MAIN=x,y line holding the frame position.
     * Write errors are logged, and close errors are ignored. Afterwards the core is stopped, full
     * screen is left and the cached overlay is flushed.
     */
    public final void quit() {
        if (configFile != null) {
            Point location = getLocation();
            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(configFile, false)));

                Calendar date = Calendar.getInstance();

                writer.write("DATE=" + date.getTime() + "\n");
                writer.write("MAIN=" + location.x + "," + location.y + "\n");

                Format.log("update", configFile.getAbsolutePath());
            } catch (IOException e) {
                Format.logError("INI", e);
            } finally {
                if (writer != null) {
                    try {
                        writer.flush();
                        writer.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        core.exit();
        if (fullScreen) {
            toggleFullScreen();
        }
        if (overlayImage != null) {
            overlayImage.flush();
        }
    }

    /**
     * The visible keyboard panel is reinitialised first so that no key stays shown as pressed. The
     * core returns the file it actually uses.
     */
    private File loadMappingFile(int type, File file) {
        refreshKeyboard();
        return core.loadMap(type, file);
    }

    private File loadInputFile(File file) {
        refreshKeyboard();
        return core.loadTyperFile(file);
    }

    /**
     * The keyboard window is built on first use and placed with position 11, below this frame and
     * centred. Its offset is the width rounded up to whole cells minus the panel width, halved:
     * cellSize 24 rounds 512 up to 528, so a 500-wide panel gets 14.
     */
    private boolean toggleKeyboard() {
        if (keyboardWindow == null) {
            keyboardPanel = createKeyboard(keyInput, keyboardIndex, keyboardNames[keyboardIndex],
                    keyboardCodes[keyboardIndex]);
            MenuFactory.inheritStyle(keyboardPanel, screen, 2);
            keyboardWindow = new KeyboardWindow(this, keyboardPanel,
                    (cellSize * (512 / cellSize + (512 % cellSize == 0 ? 0 : 1)) - keyboardPanel.getContentWidth()) / 2);
            placeWindowRelative(keyboardWindow, 11, this);
        }

        // Showing the window syncs the lock lights. Hiding it clears the panel and releases all
        // keys in the core so none stays held.
        boolean visible = !keyboardWindow.isVisible();
        if (visible) {
            keyboardPanel.setLocks(lockStates);
        } else {
            refreshKeyboard();
            core.releaseKeys();
        }
        keyboardWindow.setVisible(visible);
        return visible;
    }

    protected abstract MenuSink createKeyboard(ClockSource input, int idx, String name, int layout);

    protected abstract void initKeyboard(MenuSink panel, int idx, String name, int layout);

    public final void hideKeyboard() {
        vkeyboardItem.setSelected(false);
        refreshKeyboard();
        core.releaseKeys();
    }

    private void refreshKeyboard() {
        if (keyboardWindow != null && keyboardWindow.isVisible()) {
            keyboardPanel.init();
        }
    }

    /**
     * Lock ids are negative: id -1 is lock 0 and id -6 is the Rome2Kana switch. The state is
     * toggled only when it differs from the requested one, and the title is refreshed.
     */
    public final void setLockState(int id, boolean state) {
        int lockIndex = -1 - id;
        if (lockIndex == 5) {
            if (state == r2kItem.isSelected()) {
                return;
            }
            r2kItem.setSelected(kanaMode = keyInput.toggleRomaji());
        } else {
            if ((lockItems[lockIndex] == null) || (state == lockStates[lockIndex])) {
                return;
            }
            lockItems[lockIndex].setSelected(lockStates[lockIndex] = keyInput.toggleLock(lockIndex));
        }
        refreshView();
    }

    /**
     * A selected mod keeps the file from SoundEngine.toDirectory. If that path is not an existing
     * file, the entry is emptied and unchecked while the path is still stored.
     */
    private void setModItem(boolean selected, File backup) {
        if (selected) {
            File dir = SoundEngine.toDirectory(backup);
            if (!dir.isFile()) {
                mappingFiles[5] = dir;
                setCheckLabel(modItem, null);
                selected = false;
            } else {
                setCheckLabel(modItem, (mappingFiles[5] = dir).getName());
            }
        }
        modItem.setSelected(selected);
    }

    /**
     * A tape override is shown with a "* " mark. Otherwise the user's panel file is shown, or the
     * entry is emptied when that file is missing. The check mark follows whether the core has a
     * panel loaded.
     */
    private void updateTouchPanel() {
        if (mappingFiles[4] != null) {
            setCheckLabel(touchPanelItem, "* " + mappingFiles[4].getName());
        } else {
            if (mappingFiles[1].isFile()) {
                setCheckLabel(touchPanelItem, mappingFiles[1].getName());
            } else {
                setCheckLabel(touchPanelItem, null);
            }
        }
        touchPanelItem.setSelected(core.getPanelName() != null);
        updateImage();
    }

    /**
     * The id is doubled in place to index the player slot of cmtFiles, and id / 2 recovers the
     * tape. The search list grows to fit the labels but never shrinks: with 10 labels and 8 items,
     * "CMT:1=9" and "CMT:1=10" are added, and any extra items are hidden.
     */
    private void loadCmtPlayer(int id, File file, int flags) {
        String prefix = "CMT:" + (id * 2 + 1) + "=";
        cmtFiles[id *= 2] = core.loadTape(id / 2, file, flags);
        setCheckLabel(cmtPlayerItems[id / 2], core.getTapeFile(id / 2, false));
        String[] labels = core.listTapeEntries(id / 2);
        if (labels == null) {
            searchMenus[id / 2].setVisible(false);
            return;
        }
        if (labels.length >= searchItems[id / 2].length) {
            JMenuItem[] items = new JMenuItem[labels.length];
            int oldCount = searchItems[id / 2].length;
            for (int i = 0; i < oldCount; i++) {
                items[i] = searchItems[id / 2][i];
            }
            for (int i = oldCount; i < labels.length; i++) {
                items[i] = MenuFactory.addItem(this, searchMenus[id / 2], "", prefix + (i + 1), null);
                Font f = items[i].getFont();
                Font monoFont = new Font("Monospaced", Font.PLAIN, f.getSize());
                items[i].setFont(monoFont);
            }
            searchItems[id / 2] = items;
        }
        for (int i = 0; i < labels.length; i++) {
            searchItems[id / 2][i].setText(labels[i]);
            searchItems[id / 2][i].setVisible(true);
        }
        for (int i = labels.length; i < searchItems[id / 2].length; i++) {
            searchItems[id / 2][i].setVisible(false);
        }
        searchMenus[id / 2].setVisible(true);
    }

    /**
     * Toggles the printer. It attaches the stored log unless that path is a directory, selecting
     * the printer board when needed, or it detaches the current one.
     */
    protected final void updatePrinter() {
        if (core.getPrinterName() == null) {
            if (!printerFile.isDirectory()) {
                printerFile = core.setPrinter(printerFile);
                setCheckLabel(printerItem, core.getPrinterName());
                if (core.needsPrinterSlot()) {
                    updateSlotMenus(3, "PRN=" + 0);
                }
            }
        } else {
            core.setPrinter(null);
            printerItem.setSelected(false);
        }
    }

    /**
     * Selects the board for a slot. If core.selectChannel returns true, nothing more is done;
     * otherwise every bank submenu is relabelled, enabled or hidden, and synced to the bank the
     * core reports.
     */
    protected final void updateSlotMenus(int slot, String command) {
        if (slotGroups == null || slotGroups[slot] == null) {
            return;
        }

        if (core.selectChannel(slot, MenuFactory.select(slotGroups[slot], command))) {
            return;
        }
        if (slotMenus == null) {
            return;
        }

        for (int i = 0, len = slotMenus[slot].length; i < len; i++) {
            String bankName = core.getBankName(slot, i);
            slotMenus[slot][i].setText(core.getSlotLabel(slot, bankName));
            slotMenus[slot][i].setEnabled(bankName != null);
            slotMenus[slot][i].setVisible(i == 0 || bankName != null);
            MenuFactory.setSelection(slotButtonGroups[slot][i], core.getBank(slot, i));
        }
    }

    /**
     * The one-based bank number in the command picks the radio group, and the chosen value goes to
     * core.setBank.
     */
    private void setSlotValue(int slot, String command) {
        if (slotButtonGroups == null) {
            return;
        }
        int index = Format.parseIndex(command) - 1;
        if (slotButtonGroups[slot][index] == null) {
            return;
        }

        core.setBank(slot, index, MenuFactory.select(slotButtonGroups[slot][index], command));
    }

    /**
     * Only mode 0, GUI tracing, has an effect. Switching it on logs the modifier mask values to
     * help read the key traces.
     */
    private void setTrace(int mode, boolean enabled) {
        switch (mode) {
        case 0:
            Format.logState("GUI Thread[TRACE]", trace = enabled);

            if (trace) {
                Format.log(null, "--------------------");
                Format.log(null, " SHIFT_MASK     = " + KeyEvent.SHIFT_MASK);
                Format.log(null, " CTRL_MASK      = " + KeyEvent.CTRL_MASK);
                Format.log(null, " META_MASK      = " + KeyEvent.META_MASK);
                Format.log(null, " ALT_MASK       = " + KeyEvent.ALT_MASK);
                Format.log(null, " ALT_GRAPH_MASK = " + KeyEvent.ALT_GRAPH_MASK);
                Format.log(null, "--------------------");
            }
        }
    }

    protected boolean isUtilityEnabled() {
        return false;
    }

    /**
     * Passing null names and values removes the console attributes. The result is returned so the
     * caller can set the check mark in one step.
     */
    private boolean setConsoleAttrs(boolean enabled) {
        if (enabled) {
            core.setConsoleAttributes(consoleAttrNames, consoleAttrValues);
        } else {
            core.setConsoleAttributes(null, null);
        }
        consoleAttrsEnabled = enabled;
        return enabled;
    }

    protected abstract MonitorPanel createMonitorPanel(ClockSource input);

    /**
     * With the tracer window open, the tracer loads the config itself; otherwise the core loads it
     * directly. A null file unloads it.
     */
    private void setDebugFile(File file) {
        if (!debugAllowed) {
            return;
        }

        if (tracerWindow != null) {
            tracerWindow.loadConfig(file);
        } else {
            setDebugConfigFile(file);
        }
    }

    /**
     * The core returns the file it actually loaded, or null on failure. Only success updates
     * debugConfigFile and the label, while failure just unchecks the entry.
     */
    public final void setDebugConfigFile(File file) {
        if (file == null) {
            core.loadDebugConfig(null);
            debuggerItem.setSelected(false);
        } else {
            File preferredFile;
            if ((preferredFile = core.loadDebugConfig(file)) == null) {
                debuggerItem.setSelected(false);
            } else {
                setCheckLabel(debuggerItem, (debugConfigFile = preferredFile).getName());
            }
        }
    }

    /**
     * Sets the pixel screen and builds its cursors. flags1 is not used. Bit 0 is forced on in
     * cursorFlags, and `disabled` starts with the cursor always shown.
     */
    protected final void initCursors(PixelPanel panel, Cursor[] auxCursors, int flags1, int flags2, boolean disabled) {
        screen = panel;
        cursors = new Cursor[auxCursors == null ? 3 : auxCursors.length + 3];
        cursors[0] = Cursor.getDefaultCursor();
        cursors[1] = MenuFactory.createCursor(panel, "/res/null.png",
                new Point(), "NULL");
        cursors[2] = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        for (int i = 3; i < cursors.length; i++) {
            cursors[i] = auxCursors[i - 3];
        }
        cursorBase = -26;
        cursorFlags = 1 | flags2;
        cursorMask = disabled ? -1 : 24;
        // The touch panel's picture and flag 2 need the screen, so they are set here.
        updateImage();
        updateCursor();
    }

    /**
     * Returns the condition so a caller can set a flag and test it in one expression.
     */
    protected final boolean setCursorFlag(int flagValue, boolean condition) {
        if (condition) {
            cursorFlags |= flagValue;
        } else {
            cursorFlags &= ~flagValue;
        }
        return condition;
    }

    private void updateCursor() {
        if (screen == null) {
            return;
        }

        int cursorType;
        // A stopped, paused or debugging machine shows the default cursor. Otherwise no flag
        // inside the mask gives the blank cursor, and the first set bit from 2 up to 32 picks
        // cursors 2 to 6.
        if (!running || paused || debug) {
            cursorType = 0;
        } else if ((cursorFlags & cursorMask) == 0) {
            // Example: flags 1|2 with mask 24 give 0, so the cursor is blank. With mask -26 the
            // result is 2, which selects the hand.
            cursorType = 1;
        }
        else if ((cursorFlags & 2) != 0) {
            cursorType = 2;
        }
        else if ((cursorFlags & 4) != 0) {
            cursorType = 3;
        }
        else if ((cursorFlags & 8) != 0) {
            cursorType = 4;
        }
        else if ((cursorFlags & 16) != 0) {
            cursorType = 5;
        }
        else if ((cursorFlags & 32) != 0) {
            cursorType = 6;
        }
        else {
            cursorType = 0;
        }

        // ~cursorBase is 25, so the hint shows only when the cursor is blank and bit 3 or 4 (8 or
        // 16) is set.
        boolean hintVisible = cursorType == 1 && (cursorFlags & (~cursorBase)) > 1;
        screen.applyCursor(cursors[cursorType], hintVisible);
    }

    /**
     * The overlay exists only while the core has a touch panel. Flag 2 follows it, which
     * updateCursor turns into the hand cursor.
     */
    private void updateImage() {
        if (screen == null) {
            return;
        }

        boolean hasCustomImage = core.getPanelName() != null;
        Image image = null;
        if (hasCustomImage) {
            image = loadOverlayImage();
        }
        screen.setOverlay(image);
        setCursorFlag(2, hasCustomImage);
    }

    /**
     * Looks for a PNG next to the touch panel file with the same base name. The image is reloaded
     * only when that file changes, and the previous image is flushed first. A missing file or a
     * path error gives null.
     */
    private Image loadOverlayImage() {
        Image image = null;
        try {
            String filePath = mappingFiles[1].getCanonicalPath();
            filePath = Format.replaceExtension(filePath, ".png");
            File file = new File(filePath);
            if (!file.exists() || !file.isFile()) {
                return image;
            }

            if (!file.equals(imageFile)) {
                if (overlayImage != null) {
                    overlayImage.flush();
                }

                image = overlayImage = MenuFactory.loadImage(filePath, this);
                imageFile = file;
            } else {
                image = overlayImage;
            }
        } catch (IOException e) {
            return image;
        }
        return image;
    }

    public final void placeWindow(Window window, int pos) {
        placeWindowRelative(window, pos, this);
    }

    // pos: 1/2 = left/right of origin, 4/8 = above/below; other values align by the low bits (2 = right edge, 3 = centred)
    private void placeWindowRelative(Window window, int pos, Window origin) {
        Point originPos = origin.getLocation();

        int x, y, w, h;
        switch (pos) {
        case 1:
        case 2:
            w = window.getWidth();
            y = originPos.y;
            h = origin.getHeight();
            // To the left, at least 32 pixels stay on screen: x + w < 32 moves x to 32 - w. To the
            // right, the window starts no further than 32 pixels from the screen edge.
            if (pos == 1) {
                x = originPos.x - w;
                if (x + w < 32) {
                    x = 32 - w;
                }
            } else {
                x = originPos.x + origin.getWidth();
                if (screenWidth - x < 32) {
                    x = screenWidth - 32;
                }
            }
            break;

        case 4:
        case 8:
            w = window.getWidth();
            h = window.getHeight();
            x = originPos.x;
            // Above or below, the window is widened to the origin's width, or right-aligned when
            // wider. It is then pulled back inside the right edge of the screen.
            if (w < origin.getWidth()) {
                w = origin.getWidth();
            } else if (w > origin.getWidth()) {
                x += origin.getWidth() - w;
            }
            if (x + w > screenWidth) {
                x = screenWidth - w;
            }
            // Above with no room, the window starts at the top and its height shrinks to the space
            // above the origin. Below, it is moved up to stay on screen.
            if (pos == 4) {
                y = originPos.y - h;
                if (y < 0) {
                    y = 0;
                    h = originPos.y;
                }
            } else {
                y = originPos.y + origin.getHeight();
                if (screenHeight - y < h) {
                    y = screenHeight - h;
                }
            }
            break;

        case 5:
        case 6:
        case 7:
        case 9:
        case 10:
        case 11:
            w = window.getWidth();
            h = window.getHeight();
            x = originPos.x;
            // For positions 5 to 11 the low two bits align: 2 on the right edge, 3 centred,
            // anything else on the left edge. The remaining bits choose above (4) or below.
            switch (pos & 3) {
            case 2:
                x += origin.getWidth() - w;
                break;

            case 3:
                x += (origin.getWidth() - w) / 2;
                break;
            }
            if ((pos & ~3) == 4) {
                y = originPos.y - window.getHeight();
                if (y < 0) {
                    y = 0;
                }
            } else {
                y = originPos.y + origin.getHeight();
                if (screenHeight - y < h) {
                    y = screenHeight - h;
                }
            }
            break;

        default:
            // Any other position centres the window on the origin.
            window.setLocationRelativeTo(origin);
            return;
        }
        window.setBounds(x, y, w, h);
    }

    @Override
    public final void validate() {
        if (screen != null) {
            fitScaleToWindow(this);
        }
        super.validate();
    }

    /**
     * Also used for dialogs, so contentPaneOf accepts a JFrame or a JDialog. It does nothing on a
     * fixed-size frame or while full screen is being entered.
     */
    public final void fitScaleToWindow(Window window) {
        if (!resizable || fullScreenSwitching) {
            return;
        }

        Dimension prefSize = window.getPreferredSize();
        Dimension windowSize = window.getSize();

        if (windowMarginX == -1) {
            Container contentPane = contentPaneOf(window);
            Dimension contentSize = contentPane.getSize();
            if (contentSize.width > 0) {
                windowMarginX = windowSize.width - contentSize.width;
                windowMarginY = windowSize.height - contentSize.height;
            }
        }
        // The scale is recalculated only when the window is not at its preferred size or the
        // rotation changed.
        if (windowSize.equals(prefSize) && pivot == lastPivot) {
            return;
        }

        int sizeX, sizeY;
        if (pivot == 0) {
            sizeX = baseWidth + scaleParams[2] + scaleParams[4];
            sizeY = baseHeight + scaleParams[1] + scaleParams[3];
        } else {
            sizeX = baseHeight + scaleParams[1] + scaleParams[3];
            sizeY = baseWidth + scaleParams[2] + scaleParams[4];
        }
        int marginY = menuBar.isVisible() ? windowMarginY : (windowMarginY - menuBar.getHeight());

        // The scale is the smaller fit of both axes, floored to 25. A 1300x900 frame with margins
        // 16 and 60 and an unscaled 640x400 image gives 200 and 210, so 200 %.
        int widthLimit = ((windowSize.width - windowMarginX) * 100) / sizeX;
        int heightLimit = ((windowSize.height - marginY) * 100) / sizeY;
        int newScale = widthLimit < heightLimit ? widthLimit : heightLimit;
        newScale = (newScale / 25) * 25;

        // Below 100 the scale stays at 100, and the window is grown back to the smallest size that
        // shows the whole screen.
        if (newScale < 100) {
            if (100 != scaleParams[0] || pivot != lastPivot) {
                logScaleChange(100);

                scaleParams[0] = 100;
                lastPivot = pivot;
                screen.applyScale(100, pivot);
                constraints.insets = computeInsets();
                layout.setConstraints(screen, constraints);
                contentPaneOf(window).setLayout(layout);
            }

            window.setSize(windowSize.width < sizeX + windowMarginX ? sizeX + windowMarginX : windowSize.width,
                    windowSize.height < sizeY + marginY ? sizeY + marginY : windowSize.height);
        } else if (newScale != scaleParams[0] || pivot != lastPivot) {
            logScaleChange(newScale);

            scaleParams[0] = newScale;
            lastPivot = pivot;
            screen.applyScale(newScale, pivot);
            constraints.insets = computeInsets();
            layout.setConstraints(screen, constraints);
            contentPaneOf(window).setLayout(layout);
            window.invalidate();
        }
    }

    /**
     * Only JFrame and JDialog are expected; any other window type fails the cast.
     */
    private static Container contentPaneOf(Window window) {
        if (window instanceof JFrame) {
            return ((JFrame) window).getContentPane();
        }
        return ((JDialog) window).getContentPane();
    }

    /**
     * Logs only real changes, such as "100% -> 150%".
     */
    private void logScaleChange(int newScale) {
        if (newScale == scaleParams[0]) {
            return;
        }
        Format.log("Scale", scaleParams[0] + "% -> " + newScale + "%");
    }

    @Override
    protected void processWindowEvent(WindowEvent event) {
        // Opening focuses the frame and starts a running machine. Closing exits. Minimising
        // suspends the core like an open menu, and restoring resumes it. Activation resumes the
        // core when the monitor window is visible.
        switch (event.getID()) {
        case WindowEvent.WINDOW_OPENED:
            getContentPane().requestFocus();
            requestFocus();
            start();
            break;

        case WindowEvent.WINDOW_CLOSING:
            exit();
            break;

        case WindowEvent.WINDOW_ICONIFIED:
            menuSelectionChanged(true);
            break;

        case WindowEvent.WINDOW_DEICONIFIED:
            menuSelectionChanged(false);
            break;

        case WindowEvent.WINDOW_ACTIVATED:
            if (monitorWindow != null && monitorWindow.isVisible()) {
                setPaused(false);
            }
            break;
        }
    }

    @Override
    public final void keyPressed(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int key = legacyKeyCodes ? keyCode : mapKeyCode(event);

        // Bits 12 and 13 are moved down to bits 4 and 5, and the low 10 bits are kept. Code 0x1005
        // becomes 5 | 0x10 = 21.
        key = (key & 1023) | ((key & 12288) >>> 8);
        if (trace) {
            Format.log("Key<Pressed> ", "key=" + key + " cmd=" + event.getKeyCode());
        }

        // Keystrokes that match a binding or menu mnemonic are left to Swing and do not reach the
        // emulated keyboard.
        KeyStroke pressedStroke = KeyStroke.getKeyStroke(keyCode, event.getModifiers());
        if (reservedKeys != null) {
            for (int i = 0; i < reservedKeys.length; i++) {
                if (reservedKeys[i].equals(pressedStroke)) {
                    return;
                }
            }
        }
        if (key >= 1024) {
            return;
        }
        keyInput.keyDown(key);
    }

    @Override
    public final void keyReleased(KeyEvent event) {
        int keyCode = legacyKeyCodes ? event.getKeyCode() : mapKeyCode(event);

        // The release path uses the same transform as keyPressed, so a key's down and up report
        // the same code.
        keyCode = (keyCode & 1023) | ((keyCode & 12288) >>> 8);
        if (trace) {
            Format.log("Key<Released>", "key=" + keyCode);
        }

        // The reserved match uses the raw key code, so a mapped key is swallowed whenever its
        // plain stroke is reserved.
        KeyStroke releasedStroke = KeyStroke.getKeyStroke(event.getKeyCode(), event.getModifiers());
        if (reservedKeys != null) {
            for (int i = 0; i < reservedKeys.length; i++) {
                if (reservedKeys[i].equals(releasedStroke)) {
                    return;
                }
            }
        }
        if (keyCode >= 1024) {
            return;
        }
        keyInput.keyUp(keyCode);
    }

    @Override
    public final void keyTyped(KeyEvent event) {
    }

    // Gives right-hand Ctrl/Shift, keypad keys without NumLock and the JIS backslash key codes of their own
    private int mapKeyCode(KeyEvent event) {
        int keyCode = event.getKeyCode();

        switch (event.getKeyLocation()) {
        // Right Control and right Shift get 1021 and 1023 so the core can tell them from the left
        // keys.
        case KeyEvent.KEY_LOCATION_RIGHT:
            if (keyCode == KeyEvent.VK_CONTROL) {
                return 1021;
            }
            if (keyCode == KeyEvent.VK_SHIFT) {
                return 1023;
            }
            break;

        // Navigation keys from the keypad get their own codes, 96 to 110, and the core is told
        // numpad input follows. Keypad Enter becomes 1022.
        case KeyEvent.KEY_LOCATION_NUMPAD:
            int mappedCode;
            switch (keyCode) {
            case KeyEvent.VK_INSERT:
                mappedCode = 96;
                break;
            case KeyEvent.VK_END:
                mappedCode = 97;
                break;
            case KeyEvent.VK_DOWN:
                mappedCode = 98;
                break;
            case KeyEvent.VK_PAGE_DOWN:
                mappedCode = 99;
                break;
            case KeyEvent.VK_LEFT:
                mappedCode = 100;
                break;
            case KeyEvent.VK_CLEAR:
                mappedCode = 101;
                break;
            case KeyEvent.VK_RIGHT:
                mappedCode = 102;
                break;
            case KeyEvent.VK_HOME:
                mappedCode = 103;
                break;
            case KeyEvent.VK_UP:
                mappedCode = 104;
                break;
            case KeyEvent.VK_PAGE_UP:
                mappedCode = 105;
                break;
            case KeyEvent.VK_DELETE:
                mappedCode = 110;
                break;
            case KeyEvent.VK_ENTER:
                return 1022;
            default:
                return keyCode;
            }
            keyInput.markNumpad();
            return mappedCode;
        }

        // The JIS backslash key is told apart by the raw code shown in the event's parameter
        // string and becomes 1020.
        if (keyCode == KeyEvent.VK_BACK_SLASH) {
            if (event.paramString().indexOf("rawCode=226") >= 0) {
                return 1020;
            }
        }
        return keyCode;
    }

    @Override
    public void dragEnter(DropTargetDragEvent event) {
    }

    @Override
    public void dragOver(DropTargetDragEvent event) {
        // Only file lists are accepted, and only as copies.
        if (event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            event.acceptDrag(DnDConstants.ACTION_COPY);
        } else {
            event.rejectDrag();
        }
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent event) {
    }

    @Override
    public void dragExit(DropTargetEvent event) {
    }

    @Override
    public void drop(DropTargetDropEvent event) {
        // Files are tried in drop order, and the first one a handler takes ends the loop. The
        // order is the subclass's accept, the tape player, text to the typer, hex to core.saveTo,
        // memory images, then debugger configs. Entries that are not regular files are skipped.
        try {
            if (event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                event.acceptDrop(DnDConstants.ACTION_COPY);
                Transferable transferable = event.getTransferable();
                List fileList = (List) transferable.getTransferData(DataFlavor.javaFileListFlavor);

                for (Iterator iterator = fileList.iterator(); iterator.hasNext();) {
                    File entry = (File) iterator.next();
                    if (!entry.isFile()) {
                        continue;
                    }

                    if (accept(entry)) {
                        break;
                    }

                    if (cmtPlayerItems != null && cmtPlayerItems[0] != null && anyFilter.accept(entry)) {
                        loadCmtPlayer(0, entry, 1);
                        break;
                    }
                    if (textFilter.accept(entry)) {
                        mappingFiles[2] = loadInputFile(entry);
                        break;
                    }
                    if (hexFilter.accept(entry)) {
                        core.saveTo(entry);
                        break;
                    }
                    if (memoryImageFilter.accept(entry)) {
                        core.loadFrom(entry);
                        break;
                    }
                    if (tracerConfigFilter.accept(entry)) {
                        setDebugFile(entry);
                        break;
                    }
                }
                // After a handled file list the drop is confirmed, the frame comes to the front
                // and the core resumes. Flavour or I/O errors are logged and the drop rejected.
                event.dropComplete(true);
                toFront();
                core.resume();
                return;
            }
        } catch (UnsupportedFlavorException e) {
            Format.logError(null, e);
        } catch (IOException e) {
            Format.logError(null, e);
        }
        event.rejectDrop();
    }

    protected abstract boolean accept(File file);

    @Override
    public final void actionPerformed(ActionEvent event) {
        // An action arriving less than 125 ms after the previous one is dropped and restarts the
        // timer, so rapid repeats keep being ignored until a gap.
        actionTime = System.currentTimeMillis();
        if (actionTime - lastActionTime < 125) {
            lastActionTime = actionTime;
            return;
        }
        String command = event.getActionCommand();
        boolean notFound = false;
        boolean keepSuspended = false;

        // Plus commands open dialogs, so the core is suspended before they run.
        if (command.startsWith("+")) {
            core.waitReady();
            notFound = handlePlusCommand(command);
        }
        else if (command.equals("RESET")) {
            paused = reset();
        }
        else if (command.equals("RESET.clear")) {
            resetClearItem.setSelected(core.toggleClearOnReset());
        }
        else if (command.equals("Boost")) {
            boostItem.setSelected(boost = core.toggleBoost());
        }
        else if (command.startsWith("Doubler=")) {
            doublerLevel = core.setDoubler(MenuFactory.select(doublerGroup, command));
        }
        else if (command.startsWith("Smooth=")) {
            core.setSmooth(MenuFactory.select(smoothGroup, command));
        }
        else if (command.equals("Exit")) {
            exit();
        }
        else if (command.equals("Pause")) {
            // Pause on a stopped machine starts it instead of toggling.
            if (!running) {
                paused = reset();
            } else {
                paused = core.togglePause();
            }
        }
        else if (command.equals("ResetKEY")) {
            requestFocus();
            refreshKeyboard();
            core.releaseKeys();
        }
        else if (command.startsWith("Blaster")) {
            if (blasterItem != null) {
                if (command.equals("Blaster")) {
                    blasterItem.setSelected(core.toggleBlaster());
                } else if (command.startsWith("Blaster=")) {
                    blasterItem.setSelected(core.setBlasterRate(MenuFactory.select(blasterGroup, command)));
                } else {
                    notFound = true;
                }
            }
        }
        else if (command.startsWith("CMT")) {
            if (cmtPlayerItems != null) {
                notFound = handleCmtCommand(command);
            }
        }
        else if (command.startsWith(sysSlotPrefix)) {
            setSlotValue(0, command);
        }
        else if (command.startsWith(slot1Prefix)) {
            setSlotValue(1, command);
        }
        else if (command.startsWith(slot2Prefix)) {
            setSlotValue(2, command);
        }
        else if (command.startsWith(slot3Prefix)) {
            setSlotValue(3, command);
        }
        else if (command.startsWith(slot1Assign)) {
            updateSlotMenus(1, command);
        }
        else if (command.startsWith(slot2Assign)) {
            updateSlotMenus(2, command);
        }
        else if (command.startsWith(slot3Assign)) {
            updateSlotMenus(3, command);
        }
        else if (command.startsWith("Debug:")) {
            int index = Format.parseIndex(command);

            // Only debug options 0 and 1 change the debug flag. Leaving debug mode clears paused,
            // and the tracer window refreshes.
            if (debugAllowed) {
                debugItems[index].setSelected(core.toggleDebug(index));

                switch (index) {
                case 0:
                case 1:
                    boolean prevDebug = debug;
                    debug = debugItems[0].isSelected() || (debugItems[1] != null && debugItems[1].isSelected());

                    if (prevDebug && !debug) {
                        paused = false;
                    }

                    if (tracerWindow != null) {
                        tracerWindow.refresh();
                    }
                    break;

                default:
                    break;
                }
            }
        }
        else if (command.startsWith("Trace:")) {
            int index = Format.parseIndex(command);

            traceItems[index].setSelected(core.toggleTrace(index));
            setTrace(index, traceItems[index].isSelected());
        }
        else if (command.startsWith("Util:")) {
            switch (Format.parseIndex(command)) {
            case 1:
                core.dump(dumpDir);
                break;

            case 2:
                core.prepare();
                break;

            case 3:
                // keepSuspended stops the core from resuming at the end, and is set while a newly
                // shown monitor or tracer needs the machine halted.
                keepSuspended = isUtilityEnabled();
                break;

            case 4:
                // Logs the frame bounds, the content pane bounds in screen coordinates and, with a
                // pixel screen, the canvas bounds, drawn as nested boxes.
                if (screen != null) {
                    Rectangle firstRect = getBounds();
                    Point firstPos = new Point(0, 0);
                    SwingUtilities.convertPointToScreen(firstPos, screen);
                    int firstW = screen.getWidth();
                    int firstH = screen.getHeight();

                    String canvasInfo = firstW + "x" + firstH + " (" + firstPos.x + "," + firstPos.y + ")-("
                            + (firstPos.x + firstW) + "," + (firstPos.y + firstH) + ")";

                    Container container = contentPaneOf(this);
                    firstPos.x = 0;
                    firstPos.y = 0;
                    firstW = container.getWidth();
                    firstH = container.getHeight();
                    SwingUtilities.convertPointToScreen(firstPos, container);

                    Format.log("Screen", "*-----------------------+ " + firstRect.width + "x" + firstRect.height
                            + " (" + firstRect.x + "," + firstRect.y + ")-(" + (firstRect.x + firstRect.width) + ","
                            + (firstRect.y + firstRect.height) + ")");
                    Format.log("Screen", "| Title / Menu          |");
                    Format.log("Screen", "| *-------------------+ | " + firstW + "x" + firstH + " (" + firstPos.x + ","
                            + firstPos.y + ")-(" + (firstPos.x + firstW) + "," + (firstPos.y + firstH) + ")");
                    Format.log("Screen", "| |  * - - - - - - +  | | " + canvasInfo);
                    Format.log("Screen", "| |  :             :  | |");
                    Format.log("Screen", "| |  :             :  | |");
                    Format.log("Screen", "| |  :             :  | |");
                    Format.log("Screen", "| |  + - - - - - - +  | |");
                    Format.log("Screen", "| +-------------------+ |");
                    Format.log("Screen", "+-----------------------+");
                } else {
                    Rectangle windowRect = getBounds();
                    Point windowPos = new Point(0, 0);
                    Container container = contentPaneOf(this);
                    SwingUtilities.convertPointToScreen(windowPos, container);
                    int windowW = container.getWidth();
                    int windowH = container.getHeight();

                    Format.log("Screen", "*-----------------------+ " + windowRect.width + "x" + windowRect.height
                            + " (" + windowRect.x + "," + windowRect.y + ")-(" + (windowRect.x + windowRect.width) + ","
                            + (windowRect.y + windowRect.height) + ")");
                    Format.log("Screen", "| Title / Menu          |");
                    Format.log("Screen", "| *-------------------+ | " + windowW + "x" + windowH + " (" + windowPos.x + ","
                            + windowPos.y + ")-(" + (windowPos.x + windowW) + "," + (windowPos.y + windowH) + ")");
                    Format.log("Screen", "| |                   | |");
                    Format.log("Screen", "| |                   | |");
                    Format.log("Screen", "| |                   | |");
                    Format.log("Screen", "| |                   | |");
                    Format.log("Screen", "| |                   | |");
                    Format.log("Screen", "| +-------------------+ |");
                    Format.log("Screen", "+-----------------------+");
                }
                break;

            case 5:
                consoleAttrItem.setSelected(setConsoleAttrs(!consoleAttrsEnabled));
                break;

            case 6:
                if (debugAllowed) {
                    core.waitReady();
                    // The first use builds the monitor and keeps the core suspended. Later uses
                    // toggle its visibility, staying suspended only when it is shown.
                    if (monitorWindow == null) {
                        monitorWindow = new MonitorWindow(this, core.getDebugger(), font, charMap, keyInput.getConsole());
                        monitorItem.setSelected(true);
                        keepSuspended = true;
                    } else if (monitorWindow.isVisible()) {
                        monitorWindow.setVisible(false);
                        monitorItem.setSelected(false);
                    } else {
                        monitorWindow.setVisible(true);
                        monitorItem.setSelected(true);
                        keepSuspended = true;
                    }
                }
                break;

            case 7:
                if (debugAllowed) {
                    if (tracerWindow == null) {
                        core.waitReady();
                        tracerWindow = new TracerWindow(this, core.getDebugger(), debugConfigFile, debuggerItem.isSelected());
                        tracerItem.setSelected(true);
                        keepSuspended = true;
                    } else {
                        boolean visible = !tracerWindow.isVisible();
                        tracerWindow.setVisible(visible);
                        tracerItem.setSelected(visible);
                    }
                }
                break;

            default:
                break;
            }
        }
        else if (command.equals("DBG")) {
            // Loads the stored debugger config when none is loaded and the file exists; otherwise
            // it unloads the current one.
            if (debugAllowed) {
                if (core.getDebugConfigName() == null) {
                    if (debugConfigFile.isFile()) {
                        setDebugFile(debugConfigFile);
                    }
                } else {
                    setDebugFile(null);
                }
            }
        }
        else if (command.startsWith("Debug.step=")) {
            paused = core.step(Format.getInt(command));
        }
        else if (command.startsWith("Debug.cmd=")) {
            core.debugCommand(Format.getInt(command));
        }
        else {
            // Display commands need a pixel screen. Input commands need lock items. Anything still
            // unknown goes to the subclass handler.
            if (screen == null || (notFound = handleDisplayCommand(command))) {
                if (lockItems == null) {
                    notFound = true;

                } else if (command.startsWith("Typer=")) {
                    core.setTypeSpeed(MenuFactory.select(typeSpeedGroup, command));
                    notFound = false;

                } else if (command.equals("Typer.#CLP")) {
                    String text = MenuFactory.getClipboardText();
                    refreshKeyboard();
                    core.type(text);
                    notFound = false;

                } else if (command.equals("Typer.PNL")) {
                    if (core.getPanelName() == null) {
                        if (mappingFiles[4] != null) {
                            loadMappingFile(1, mappingFiles[4]);
                        } else if (mappingFiles[1].isFile()) {
                            loadMappingFile(1, mappingFiles[1]);
                        }
                    } else {
                        loadMappingFile(1, null);
                    }
                    updateTouchPanel();
                    notFound = false;

                } else if (command.equals("Typer.R2K")) {
                    if (r2kItem != null) {
                        r2kItem.setSelected(kanaMode = keyInput.toggleRomaji());
                    }
                    notFound = false;

                } else if (command.equals("Typer.#mod")) {
                    if (modItem != null) {
                        if (inputHasEllipsis) {
                            setModItem(keyInput.toggleMod(), mappingFiles[5]);
                        } else {
                            keyInput.toggleMod();
                        }
                    }
                    notFound = false;

                } else if (command.startsWith("LOCK:")) {
                    int index = Format.parseIndex(command);
                    if (lockItems[index] != null) {
                        lockItems[index].setSelected(lockStates[index] = keyInput.toggleLock(index));
                        if (keyboardPanel != null && keyboardPanel.isVisible()) {
                            keyboardPanel.setLocks(lockStates);
                        }
                    }
                    notFound = false;

                } else if (command.equals("VKEY")) {
                    if (vkeyboardItem != null) {
                        vkeyboardItem.setSelected(toggleKeyboard());
                    }
                    notFound = false;

                } else if (command.startsWith("VKEY=")) {
                    if (vkeyGroup != null) {
                        vkeyboardItem.setSelected(selectKeyboard(MenuFactory.select(vkeyGroup, command)));
                    }
                    notFound = false;

                } else {
                    notFound = true;

                }
            }
            // handleExtraCommand decides last; only its true result produces the warning.
            if (notFound) {
                notFound = handleExtraCommand(command);
            }
        }
        if (notFound) {
            Format.warn(null, "'" + command + "' Command Not Found");
        }
        if (!keepSuspended) {
            core.resume();
        }
        // The title and cursor are refreshed after every action, and the debounce timer starts
        // from the end of the handling.
        refreshView();
        updateCursor();
        lastActionTime = System.currentTimeMillis();
    }

    /**
     * When the keyboard window exists and is visible, or another keyboard is chosen, the panel is
     * rebuilt for the new index and shown. Otherwise the window is toggled. The return value is
     * the visibility for the check mark.
     */
    private boolean selectKeyboard(int idx) {
        boolean visible;
        if (keyboardWindow != null && (keyboardWindow.isVisible() || idx != keyboardIndex)) {
            keyboardIndex = idx;
            refreshKeyboard();
            core.releaseKeys();
            initKeyboard(keyboardPanel, keyboardIndex, keyboardNames[keyboardIndex], keyboardCodes[keyboardIndex]);
            keyboardWindow.getContentPane().setBackground(keyboardPanel.getBackground());
            keyboardPanel.setLocks(lockStates);
            keyboardWindow.setVisible(visible = true);
        } else {
            keyboardIndex = idx;
            visible = toggleKeyboard();
        }
        return visible;
    }

    /**
     * While a menu is open, or the frame is minimised, the default cursor shows and the core is
     * suspended. On closing, the core gets a 100 delay and the chosen cursor returns.
     */
    protected final void menuSelectionChanged(boolean isSelected) {
        if (isSelected) {
            if (screen != null) {
                screen.applyCursor(cursors[0], false);
            }
            core.waitReady();
        } else {
            core.setDelay(100);
            updateCursor();
        }
    }
}
