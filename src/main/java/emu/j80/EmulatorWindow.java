/*
 * Builds and drives the desktop window for the emulator: it creates the Machine core, builds every
 * menu from a MachineConfig, turns menu action commands into calls on the core, and keeps the
 * floppy drive menus in step with the mounted images. createCore must run before initFiles and
 * initMenus, because both read emulator and diskEnabled, which only createCore sets. Each menu
 * item carries a command string; handleCommand updates the config from it, and the handle*Command
 * methods apply it to the core and sync the checkboxes. diskFiles, diskSelection, diskLabels,
 * driveItems, driveMenus and driveSlotItems are parallel per-drive arrays that mountDisk and
 * ejectDisk update together.
 */
package emu.j80;

import hal8999.core.ClockSource;
import hal8999.core.SoundEngine;
import hal8999.display.MonitorPanel;
import hal8999.display.CpuMonitorImpl;
import hal8999.display.EmulatorFrame;
import hal8999.core.display.BaseConfig;
import hal8999.display.MenuSink;
import hal8999.display.MenuBar;
import hal8999.display.ScreenWindow;
import app.setup.Machine;
import hal8999.j80.ttf.FontGen;
import font.truetype.Format;
import font.truetype.Settings;
import font.truetype.TtfStream;
import hal8999.util.gui.MenuFactory;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.filechooser.FileFilter;

public final class EmulatorWindow extends EmulatorFrame implements ClockSource
{
	/**
	 * Labels for the display entries: the first two are used when a second CRT file is configured,
	 * otherwise only the third.
	 */
	private static final String[] displayModeNames = {
		"Digital Display...", "Analog Display...", "Display..."
	};
		// ファイルフィルタ
	private static final String[] diskImageExtensions = {
		".d88", ".88d", ".dat", ".img"
	};
	/**
	 * Tape image extensions, registered with MenuFactory by the static block.
	 */
	private static final String[] tapeImageExtensions = {
		".cmt", ".t88", ".cas", ".bas", ".bin", ".cmu", ".n80"
	};
	private static final FileFilter digitalColorMapFilter = MenuFactory.extensionFilter("rgb - Digital Color Map", ".rgb");
	private static final FileFilter analogColorMapFilter = MenuFactory.extensionFilter("512 - Analog Color Map", ".512");
	/**
	 * Accepts every extension in diskImageExtensions; its first entry, ".d88", is the default
	 * extension in the drive file chooser.
	 */
	private static final FileFilter floppyImageFilter = MenuFactory.extensionsFilter("d88,88d,dat,img - FloppyDisk Image", diskImageExtensions);
	private static final FileFilter n80DumpFilter = MenuFactory.extensionFilter("n80 - N80 Dump File", ".n80");
	private static final FileFilter e80DumpFilter = MenuFactory.extensionFilter("e80 - ExtRAM(PC-8012-02) Dump File", ".e80");
	private static final FileFilter e88DumpFilter = MenuFactory.extensionFilter("e88 - ExtRAM(PC-8801-02N) Dump File", ".e88");

		// エミュレータ・インスタンス
	private Machine emulator;
		// キーボード・マネージャ, マウス・マネージャ
	private MouseTracker keyHandler;
		// フロッピー・ドライブ機能が有効か
	private boolean diskEnabled;
		// エミュレータ状態
	private int speedMode;
		// ファイル名
	private File[] diskFiles;
	/**
	 * Current dump paths; each load or save replaces them with the File the core returns, so the
	 * next chooser opens there.
	 */
	private File n80File, e80File, e88File;
	/**
	 * Image index chosen in each drive, or -1 when the drive holds nothing; accept, loadCmtFiles
	 * and the FDD commands test for -1 to find an empty drive.
	 */
	private int[] diskSelection;
	/**
	 * Two labels per drive from the core: [0] is shown while the image still has unmounted disks,
	 * [1] once every disk in it is in a drive.
	 */
	private String[][] diskLabels;

		// メニュー
	private JCheckBoxMenuItem[] modeItems;
	/**
	 * Created only for configs with a disk but without hasFe; tracks mode bit 18.
	 */
	private JCheckBoxMenuItem normalSpeedItem;
	private ButtonGroup basicGroup, clockGroup;
	private JCheckBoxMenuItem hiResItem, dupeLineItem;
	private JCheckBoxMenuItem pcgItem;
	private JCheckBoxMenuItem[] pcgSubItems;
	private JCheckBoxMenuItem lightPenItem;
	private ButtonGroup crtGroup, cmtDelayGroup, cmtSpeedGroup;
	private JCheckBoxMenuItem serialMouseItem, busMouseItem;
	private JCheckBoxMenuItem[] driveItems;
	private JCheckBoxMenuItem diskSystemItem, autoDetectItem;
	private JCheckBoxMenuItem latencyItem, handshakeItem;
	private JMenu[] driveMenus;
	/**
	 * Per-drive lists of image-choice items; each starts with 8 entries and mountDisk grows it
	 * when an image file holds more disks.
	 */
	private JMenuItem[][] driveSlotItems;

	static {
		// Runs once at class load, before any window exists, so the tape filter is in place for
		// every chooser.
		MenuFactory.setFilter(anyFilter, "cmt,t88,cas,bas,bin,cmu - CassetteTape Image", tapeImageExtensions);
	}


	/**
	 * Delegates with no ScreenWindow.
	 */
	public EmulatorWindow(MachineConfig cfg, boolean jvm)
	{
		this(cfg, null, jvm);
	}

	public EmulatorWindow(MachineConfig cfg, ScreenWindow wnd, boolean jvm)
	{
		super(cfg, wnd, jvm);
	}

	protected final TtfStream createFontSource()
	{
		return FontGen.createStream();
	}

	/**
	 * Sets emulator, speedMode and diskEnabled as side effects; core flag 2 gates all disk
	 * handling in the class, and flag 0 later decides the Smooth and Sound menus.
	 */
	protected final SoundEngine createCore(BaseConfig cfg)
	{
		emulator = new Machine((MachineConfig)cfg);
		speedMode = emulator.getClockMode();
		diskEnabled = emulator.queryFlag(2);
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/res/j80.png")));
		return emulator;
	}

	protected final Settings createBankTable(BaseConfig cfg)
	{
		return J80Keyboard.getKeyTable(cfg.model);
	}

	/**
	 * Copies the dump paths and, when disks are enabled, shares the config's drive arrays rather
	 * than copying them, so mountDisk's updates land in config.fddFiles and config.fddUnits.
	 */
	protected final void initFiles(BaseConfig cfg)
	{
		super.initFiles(cfg);
		MachineConfig config = (MachineConfig)cfg;
		n80File = config.n80File;
		e80File = config.e80File;
		e88File = config.e88File;
		if (diskEnabled) {
			diskFiles = config.fddFiles;
			diskSelection = config.fddUnits;
			// One label pair per drive; filled by mountDisk once a drive holds an image.
			diskLabels = new String[diskFiles.length][2];
		}

			// PC-8001用メモリ・ダンプをセット
		if (n80File.isFile()) {
			// Dumps load only when the path names an existing regular file; a directory or missing
			// path is kept unchanged so later choosers can still start from it.
			n80File = emulator.loadMemoryDump(n80File);
		}
			// ExtRAM用メモリ・ダンプをセット
		if (e80File.isFile()) {
			e80File = emulator.loadExtRam80(e80File);
		}
		if (e88File.isFile()) {
			e88File = emulator.loadExtRam88(e88File);
		}
	}

	/**
	 * Builds the menu bar in a fixed order: System, Video, Sound, Keyboard, Tape, Disk, Ex.Bus,
	 * Printer, Utilities; Sound and Disk appear only when the core supports them.
	 */
	protected final void initMenus(MenuBar mbar, BaseConfig cfg, Settings bankTable)
	{
		MachineConfig config = (MachineConfig)cfg;

			// 画面拡大
		scaleParams = cfg.scaleParams;
		// A negative first scale parameter means a fixed window size: the sign is dropped and
		// resizable is turned off below.
		boolean fix = (scaleParams[0] < 0);
		if (fix) {
			scaleParams[0] = -scaleParams[0];
		}
		// Rounds the magnitude down to a multiple of 25, e.g. -137 becomes 137 and then 125.
		scaleParams[0] = (scaleParams[0] / 25) * 25;
		baseWidth = cfg.imageWidth;
		// scaleMode is a percentage, so height 200 at 200 gives 400.
		baseHeight = (cfg.imageHeight * cfg.scaleMode) / 100;
		pivot = cfg.pivot.value;
		lastPivot = pivot;
		// Cell width is the image width plus scale parameters 2 and 4.
		cellSize = baseWidth + scaleParams[2] + scaleParams[4];
		resizable = !fix;

			// ウィンドウ初期化
		keyHandler = new MouseTracker(this, cfg);
		// The single MouseTracker serves as every input peripheral the core asks for, with this
		// window as the clock source.
		emulator.connectPeripherals(keyHandler, keyHandler, keyHandler, keyHandler, keyHandler, this);
		Container contentPane = getContentPane();
		// The layout and constraints are created only once and reused if initMenus runs again for
		// the same window.
		if (layout == null) {
			layout = new GridBagLayout();
			constraints = new GridBagConstraints();
			constraints.insets = super.computeInsets();
			layout.setConstraints(keyHandler, constraints);
		}
		contentPane.setLayout(layout);
		contentPane.add(keyHandler);
		// Cursor flag bits: 4 for the light pen, 8 for the serial mouse, 16 for the bus mouse;
		// both mouse bits are left off when config.isPc8001 is set, and the bus mouse also needs a
		// disk config. The same bits are toggled later through setCursorFlag.
		initCursors(keyHandler,
			new Cursor[] { Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR),
			Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR), Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)},
			24,
			(config.penEnabled ? 4 : 0)
			| ((!config.isPc8001 && config.mouse1) ? 8 : 0)
			| ((!config.isPc8001 && config.hasDisk && config.mouse2) ? 16 : 0), config.showCursor);

		// cpuSpeed holds the core's mode bits; an item for mode n reads bit 1<<n and is selected
		// when that bit is clear.
		int cpuSpeed = emulator.getMode();
		boolean smoothSupported = emulator.queryFlag(0);

			// システム設定
		JMenu sysMenu;
		String sysName = (cfg.systemName == null ? "System" : cfg.systemName);

		// The menu title always contains a backslash so the '\\' mnemonic has a character to bind
		// to; "System" becomes "\\System".
		if (sysName.indexOf('\\') >= 0)
			sysMenu = new JMenu(sysName);
		else
			sysMenu = new JMenu("\\" + sysName);
		sysMenu.setMnemonic('\\');
		// The reset item reads "POWER ON" until the machine is running.
		resetItem = MenuFactory.addItem(this, sysMenu, (running ? "RESET" : "POWER ON"), "RESET", Color.red);
		resetClearItem = MenuFactory.addCheckBox(this, sysMenu, "Clear RAM", "RESET.clear", cfg.clearRam, null);
		sysMenu.addSeparator();
		// With config.isPc8001 the mode checkboxes sit directly in the System menu; otherwise they
		// go in a DIP-switch submenu, after the BASIC and CLOCK groups or the Normal Speed item of
		// disk configs.
		if (config.isPc8001) {
			modeItems = MenuFactory.addCheckBoxes(this, sysMenu, config.modeSetting, "MODE:");
		}
		else {
			if (config.hasDisk) {
				basicGroup = MenuFactory.addRadioGroup(this, sysMenu, config.dipMenu, "BASIC=");
				if (config.hasFe) {
					sysMenu.addSeparator();
					clockGroup = MenuFactory.addRadioGroup(this, sysMenu, config.fontBoard, "CLOCK=");
				}
				else
					normalSpeedItem = MenuFactory.addCheckBox(this, sysMenu, "S : Normal Speed", "MODE:18", (cpuSpeed & 0x40000) == 0, null);
				sysMenu.addSeparator();
			}
			JMenu dipMenu = new JMenu(config.dipSwLabel);
			modeItems = MenuFactory.addCheckBoxes(this, dipMenu, config.modeSetting, "MODE:");
			sysMenu.add(dipMenu);
		}
		sysMenu.addSeparator();
		// Boost and Over Drive are offered for every model; Smooth Patch only when core flag 0 is
		// set.
		boostItem = MenuFactory.addCheckBox(this, sysMenu, "Boost", "Boost", boost, null);
		JMenu subMenu1 = new JMenu("Over Drive");
		doublerGroup = MenuFactory.addRadioGroup(this, subMenu1, cfg.doubler, "Doubler=");
		sysMenu.add(subMenu1);
		if (smoothSupported) {
			JMenu subMenu2 = new JMenu("Smooth Patch");
			smoothGroup = MenuFactory.addRadioGroup(this, subMenu2, cfg.smooth, "Smooth=");
			sysMenu.add(subMenu2);
		}
		if (!config.isPc8001) {
			sysMenu.addSeparator();
			serialMouseItem = MenuFactory.addCheckBox(this, sysMenu, "Serial Mouse", "Mouse:1", config.mouse1, null);
			if (config.hasDisk) {
				busMouseItem = MenuFactory.addCheckBox(this, sysMenu, "Bus Mouse", "Mouse:2", config.mouse2, null);
			}
		}
		sysMenu.addSeparator();
		MenuFactory.addItem(this, sysMenu, "Exit", "Exit", Color.red);
		mbar.add(sysMenu);

			// Videoメニュー
		JMenu vidMenu = new JMenu("Video");
		vidMenu.setMnemonic('V');
		// Two CRT entries when a second CRT file is configured, else one shared entry.
		if (cfg.crtFiles[1] != null)
			addCrtPair(vidMenu, displayModeNames, true, 1);
		else
			addCrtItem(vidMenu, displayModeNames[2]);

		if (config.hasPc8801) {
			vidMenu.addSeparator();
			// MODE:10 is bit 0x400 (1<<10); the item is selected while the bit is clear, and
			// Duplicate Line is usable only in that state.
			hiResItem = MenuFactory.addCheckBox(this, vidMenu, "Hi-Resolution (24kHz)", "MODE:10", (cpuSpeed & 0x400) == 0, null);
			dupeLineItem = MenuFactory.addCheckBox(this, vidMenu, "Duplicate Line (SCREEN 0|1|3)", "DupeLine", config.dupeLine, null);
			dupeLineItem.setEnabled((cpuSpeed & 0x400) == 0);
			vidMenu.addSeparator();
			JMenu subMenu3 = new JMenu("B/W : CRT OUT");
			crtGroup = MenuFactory.addRadioGroup(this, subMenu3, config.mainBoard, "CRT8801=");
			vidMenu.add(subMenu3);
		}
		addDisplayMenu(vidMenu, cfg);
		mbar.add(vidMenu);

		// The Sound menu shares the Smooth Patch condition.
		if (smoothSupported) {
				// Soundメニュー
			JMenu sndMenu = new JMenu("Sound");
			sndMenu.setMnemonic('S');

			// pcgSubItems is set only by addExtraDisplayMenu; when present, slot 0 takes a second
			// NewType checkbox that handleDisplayCommand keeps in step with slot 1.
			if (pcgSubItems != null)
				pcgSubItems[0] = addBankCheckItem(sndMenu, sysSlotPrefix, config.slotTables, config.bankIndex, 3, "NewType", "PCG8100:1", config.newType);
			else
				addBankMenus(sndMenu, sysSlotPrefix, config.slotTables, config.bankIndex);
			sndMenu.addSeparator();
			// Slots 1 to 3 each get their own board list from the config.
			addSlotMenus(sndMenu, 1, slot1Prefix, config.busBoards.value, config.slotTables, config.bankIndex);
			sndMenu.addSeparator();
			addSlotMenus(sndMenu, 2, slot2Prefix, config.optBoards.value, config.slotTables, config.bankIndex);
			sndMenu.addSeparator();
			addSlotMenus(sndMenu, 3, slot3Prefix, config.prnBoards.value, config.slotTables, config.bankIndex);
			mbar.add(sndMenu);
		}

			// Keyboardメニュー
		JMenu kbdMenu = new JMenu("Keyboard");
		kbdMenu.setMnemonic('K');
		addInputMenu(kbdMenu, cfg, bankTable, false);
		mbar.add(kbdMenu);

			// Tapeメニュー
		JMenu tapeMenu = new JMenu("Tape");
		tapeMenu.setMnemonic('T');
		addCmtMenu(tapeMenu, cfg, 0);

		if (config.hasPc8801) {
			JMenu subMenu4 = new JMenu("Tape Speed (INT0)");
			cmtSpeedGroup = MenuFactory.addRadioGroup(this, subMenu4, config.speedSetting, "CMT:1.speed=");
			tapeMenu.add(subMenu4);
		}
		tapeMenu.addSeparator();
		addRecorderMenu(tapeMenu, 0);
		tapeMenu.addSeparator();
		JMenu subMenu5 = new JMenu("#1 Data Delay");
		cmtDelayGroup = MenuFactory.addRadioGroup(this, subMenu5, config.delaySetting, "CMT.delay=");
		tapeMenu.add(subMenu5);
		mbar.add(tapeMenu);

		// The disk arrays below are sized for 4 drives, so diskFiles must hold at most 4 entries.
		if (diskEnabled) {
				// フロッピーディスクメニュー
			JMenu diskMenu = new JMenu("Disk");
			diskMenu.setMnemonic('D');
			driveItems = new JCheckBoxMenuItem[4];
			driveMenus = new JMenu[4];
			driveSlotItems = new JMenuItem[4][];

			// Each drive gets a checkbox item plus a hidden submenu of image choices; the choices
			// send "FDD:drive=image", both one-based, so the third image of drive 2 is "FDD:2=3".
			for (int i = 0; i < diskFiles.length; i++) {
				driveItems[i] = addCheckItem(diskMenu, "Drive "+(i+1)+"...", "+FDD:"+(i+1), null, "FDD:"+(i+1));
				driveMenus[i] = new JMenu();
				if (foregroundColor != null)
					driveMenus[i].setForeground(foregroundColor);
				if (backgroundColor != null) {
					driveMenus[i].setOpaque(true);
					driveMenus[i].setBackground(backgroundColor);
				}
				// Eight blank choices per drive; mountDisk fills their text and adds more if an
				// image file holds more disks.
				driveSlotItems[i] = new JMenuItem[8];
				for (int j = 0; j < driveSlotItems[i].length; j++)
					driveSlotItems[i][j] = MenuFactory.addItem(this, driveMenus[i], "", "FDD:"+(i+1)+"="+(j+1), backgroundColor);
				// Hidden until a mounted image file has disks left to choose from.
				driveMenus[i].setVisible(false);
				diskMenu.add(driveMenus[i]);
				diskMenu.addSeparator();
			}
			// "Remove All" ejects every drive and resets each one to its image's folder.
			MenuFactory.addItem(this, diskMenu, "Remove All", "FDD:*", null);
			diskMenu.addSeparator();
			diskSystemItem = MenuFactory.addCheckBox(this, diskMenu, "Disk System", "FDD", config.fddEnabled, null);
			autoDetectItem = MenuFactory.addCheckBox(this, diskMenu, "Detect on RESET", "FDD.auto", config.fddAuto, null);
			diskMenu.addSeparator();
			latencyItem = MenuFactory.addCheckBox(this, diskMenu, "Latency", "FDD.wait", config.fddWait, null);
			handshakeItem = MenuFactory.addCheckBox(this, diskMenu, "Handshake Patch", "FDD.patch2", false, null);
			mbar.add(diskMenu);
		}

			// 拡張スロットメニュー
		JMenu ex1Menu = new JMenu("Ex.Bus");
		ex1Menu.setMnemonic('E');
		// Ex.Bus holds slots 1 and 2; the Printer menu holds slot 3.
		addButtonGroup(ex1Menu, 1, slot1Assign, config.busBoards);
		ex1Menu.addSeparator();
		addButtonGroup(ex1Menu, 2, slot2Assign, config.optBoards);
		mbar.add(ex1Menu);

			// プリンタスロットメニュー
		JMenu ex3Menu = new JMenu("Printer");
		ex3Menu.setMnemonic('P');
		addPrinterMenu(ex3Menu);
		ex3Menu.addSeparator();
		addButtonGroup(ex3Menu, 3, slot3Assign, config.prnBoards);
		mbar.add(ex3Menu);

			// Utilitiesメニュー
		JMenu utilityMenu = new JMenu("Utilities");
		utilityMenu.setMnemonic('U');
		addDebugMenu(utilityMenu, cfg);
		utilityMenu.addSeparator();

		JMenu imageMenu = new JMenu("Load Memory Image");
		MenuFactory.addItem(this, imageMenu, "Load N80 File...", "+LoadN80", null);
		// Extended RAM entries for the E80 dump are disabled when the config has no such RAM.
		MenuFactory.addItem(this, imageMenu, "Load E80 File...", "+LoadE80", null).setEnabled(config.eram80Size > 0);
		MenuFactory.addItem(this, imageMenu, "Load E88 File...", "+LoadE88", null);
		MenuFactory.addItem(this, imageMenu, "Load Movie", "Util:3", null);
		utilityMenu.add(imageMenu);

		imageMenu = new JMenu("Save Memory Image");
		MenuFactory.addItem(this, imageMenu, "Save N80 File...", "+SaveN80", null);
		MenuFactory.addItem(this, imageMenu, "Save E80 File...", "+SaveE80", null).setEnabled(config.eram80Size > 0);
		MenuFactory.addItem(this, imageMenu, "Save E88 File...", "+SaveE88", null);
		utilityMenu.add(imageMenu);

		utilityMenu.addSeparator();
		MenuFactory.addItem(this, utilityMenu, "About...", "+About", null);
		mbar.add(utilityMenu);

		// cfg.running starts with menus locked, as after a reset.
		if (cfg.running)
			lockMenus(true);

			// キーにバインド
		loadKeyBindings(keyHandler, null, cfg, bankTable, Machine.createDebugSettings(18));
	}

	/**
	 * After the tape files, remounts each configured disk at its saved image index; a drive whose
	 * path is not an existing file is marked empty with -1.
	 */
	protected final void loadCmtFiles(int[] state)
	{
		super.loadCmtFiles(state);
		if (!diskEnabled)
			return;
		for (int i = 0; i < diskFiles.length; i++)
			if (diskFiles[i].isFile())
				mountDisk(i, diskFiles[i], diskSelection[i], false);
			else
				diskSelection[i] = -1;
	}

	/**
	 * Adds the PCG and light pen entries to the Video menu.
	 */
	protected final void addExtraDisplayMenu(JMenu menu, BaseConfig cfg)
	{
		MachineConfig config = (MachineConfig)cfg;

		// PCG entries appear only when the config names a PCG model.
		if (config.pcgModel != null) {
			menu.addSeparator();
			if (config.isPc8001) {
				pcgItem = MenuFactory.addCheckBox(this, menu, config.pcgModel, "PCG8X00", config.pcgFlag, null);
				// Four slots: [0] is filled from the Sound menu, [1] NewType, [2] SoftwareSW, [3]
				// Full Dot Color, which exists only when bit 2 of cfg.enhance is set.
				pcgSubItems = new JCheckBoxMenuItem[4];
				if ((cfg.enhance & 2) == 2)
					pcgSubItems[3] = MenuFactory.addCheckBox(this, menu, "Full Dot Color", "PCG8100:3", true, null);
				pcgSubItems[1] = MenuFactory.addCheckBox(this, menu, "NewType", "PCG8100:1", config.newType, null);
				pcgSubItems[2] = MenuFactory.addCheckBox(this, menu, "SoftwareSW", "PCG8100:2", false, null);
				// SoftwareSW can be changed only while NewType is on; handleDisplayCommand keeps
				// this in step.
				pcgSubItems[2].setEnabled(pcgSubItems[1].isSelected());
			}
			else
				pcgItem = MenuFactory.addCheckBox(this, menu, config.pcgModel, "PCG8X00", config.pcgFlag, null);
		}
		menu.addSeparator();
		lightPenItem = MenuFactory.addCheckBox(this, menu, "Light Pen", "LightPen", config.penEnabled, null);
	}

	/**
	 * Records a command in the config by prefix and returns what the parser returns; commands with
	 * no known prefix give false.
	 */
	protected final boolean handleCommand(BaseConfig cfg, String actionCommand)
	{
		MachineConfig config = (MachineConfig)cfg;

		if (actionCommand.startsWith("MODE:"))
			return config.modeSetting.parseFlags(actionCommand);
		else if (actionCommand.startsWith("BASIC="))
			return config.dipMenu.parseValue(actionCommand);
		else if (actionCommand.startsWith("CLOCK="))
			return config.fontBoard.parseValue(actionCommand);
		else if (actionCommand.startsWith("CRT8801="))
			return config.mainBoard.parseValue(actionCommand);
		else if (actionCommand.startsWith("CMT:1.speed="))
			return config.speedSetting.parseValue(actionCommand);
		else if (actionCommand.startsWith("+FDD:"))
			return config.drives.parseFlags(actionCommand);
		else if (actionCommand.startsWith("FDD:"))
			return config.drives.parseFlags(actionCommand);
		return false;
	}

	/**
	 * Applies a command to the running core and syncs its menu items; returns true only for
	 * commands it does not handle, false once handled or rejected.
	 */
	protected final boolean handleExtraCommand(String actionCommand)
	{
		// The mode index comes from the command, and the core's returned state drives the
		// checkbox, so the menu shows what the core actually set.
		if (actionCommand.startsWith("MODE:")) {
			if (isMenuAllowed(actionCommand)) {
				int mask = Format.parseIndex(actionCommand);
				boolean enabled = emulator.applyControlBit(mask);
				if (modeItems[mask] != null)
					modeItems[mask].setSelected(enabled);
				// Mode 10 also drives the Hi-Resolution item in the Video menu and enables
				// Duplicate Line; mode 18 mirrors the Normal Speed item.
				if (mask == 10) {
					if (hiResItem != null)
						hiResItem.setSelected(enabled);
					if (dupeLineItem != null)
						dupeLineItem.setEnabled(enabled);
				}
				else if (mask == 18 && normalSpeedItem != null)
					normalSpeedItem.setSelected(enabled);
			}
		}
		else if (actionCommand.startsWith("BASIC=")) {
			// Both groups are skipped in configs that never built them, and while the menus are
			// locked after a reset.
			if (basicGroup != null && isMenuAllowed(actionCommand))
				emulator.applyModeBits(MenuFactory.select(basicGroup, actionCommand));
		}
		else if (actionCommand.startsWith("CLOCK=")) {
			// The clock choice returned by the core becomes speedMode, which refreshView reads for
			// the title.
			if (clockGroup != null && isMenuAllowed(actionCommand))
				speedMode = emulator.applyConfig(MenuFactory.select(clockGroup, actionCommand));
		}
		else if (actionCommand.equals("PRN")) {
			updatePrinter();
		}
		else if (actionCommand.startsWith("PRN=")) {
			updateSlotMenus(3, actionCommand);
		}
		else if	(actionCommand.startsWith("FDD")) {
			// With disks disabled every FDD command is ignored and counts as handled.
			if (diskEnabled) {
				// Disk System toggles the core's disk state and shows the state the core reports.
				if (actionCommand.equals("FDD")) {
					if (isMenuAllowed(actionCommand))
						diskSystemItem.setSelected(emulator.setDiskEnabled(!emulator.isDiskEnabled()));
				}
				else if (actionCommand.equals("FDD.auto"))
					;	// 状態はメニュー項目が保持
				else if (actionCommand.equals("FDD.wait"))
					latencyItem.setSelected(emulator.toggleDiskLatency());
				else if (actionCommand.equals("FDD.patch2"))
					handshakeItem.setSelected(emulator.isDiskReady());
				else if (actionCommand.equals("FDD:*"))
					for (int i = 0; i < diskFiles.length; i++)
						ejectDisk(i, true);
				else if (actionCommand.startsWith("FDD:")) {
					// The drive number is one-based in the command and becomes an index here.
					int drv = Format.parseIndex(actionCommand)-1;
					int idx = Format.getInt(actionCommand);
					// An idx of -1 toggles the drive: mount the drive's current file if nothing is
					// selected, otherwise eject while keeping the file so its submenu stays.
					if (idx == -1)
						if (diskSelection[drv] == -1) {
							if (diskFiles[drv].isFile())
								mountDisk(drv, diskFiles[drv], -1, false);
						}
						else
							ejectDisk(drv, false);
					else {
						// Any other idx is a one-based image index within the drive's current
						// file.
						if (diskFiles[drv].isFile())
							mountDisk(drv, diskFiles[drv], idx-1, false);
					}
				}
				else
					return true;
			}
		}
		else if	(actionCommand.equals("Mouse:1")) {
			// Mouse items exist only in configs that built them; the checkbox takes the value
			// returned by setCursorFlag for that cursor bit.
			if (serialMouseItem != null)
				serialMouseItem.setSelected(setCursorFlag(8, emulator.toggleKeyboard()));
		}
		else if	(actionCommand.equals("Mouse:2")) {
			if (busMouseItem != null)
				busMouseItem.setSelected(setCursorFlag(16, emulator.isCpuBusy()));
		}
		else
			return true;
		return false;
	}

	/**
	 * Display commands of this class come first; anything else goes to the superclass, whose
	 * result is returned.
	 */
	protected final boolean handleDisplayCommand(String actionCommand)
	{
		// Light pen uses cursor bit 4, the same bit initCursors set from config.penEnabled.
		if (actionCommand.equals("LightPen"))
			lightPenItem.setSelected(setCursorFlag(4, emulator.toggleLightPen()));
		else if (actionCommand.startsWith("CRT8801="))
			{ if (crtGroup != null) emulator.setDisplayMode(MenuFactory.select(crtGroup, actionCommand)); }
		else if (actionCommand.equals("DupeLine"))
			{ if (dupeLineItem != null) dupeLineItem.setSelected(emulator.isDisplayReady()); }
		else if (actionCommand.equals("PCG8X00"))
			{ if (pcgItem != null) pcgItem.setSelected(emulator.toggleFlag(0)); }
		else if (actionCommand.equals("PCG8100:1")) {
			// NewType sets both NewType checkboxes and gates SoftwareSW, as in
			// addExtraDisplayMenu.
			if (pcgSubItems != null) {
				boolean enabled = emulator.toggleFlag(1);
				if (pcgSubItems[0] != null)
					pcgSubItems[0].setSelected(enabled);
				pcgSubItems[1].setSelected(enabled);
				pcgSubItems[2].setEnabled(enabled);
			}
		}
		else if (actionCommand.equals("PCG8100:2")) {
			if (pcgSubItems != null)
				pcgSubItems[2].setSelected(emulator.toggleFlag(2));
		}
		else if (actionCommand.equals("PCG8100:3")) {
			if (pcgSubItems != null && pcgSubItems[3] != null)
				pcgSubItems[3].setSelected(emulator.toggleFlag(3));
		}
		else
			return super.handleDisplayCommand(actionCommand);
		return false;
	}

	protected final boolean handleCmtCommand(String actionCommand)
	{
		// The delay group is always built, so no null check is needed; the speed group exists only
		// when config.hasPc8801 is set.
		if (actionCommand.startsWith("CMT.delay="))
			emulator.setTapeRate(MenuFactory.select(cmtDelayGroup, actionCommand));
		else if (actionCommand.startsWith("CMT:1.speed=")) {
			if (cmtSpeedGroup != null)
				emulator.setTapeDivisor(MenuFactory.select(cmtSpeedGroup, actionCommand));
		}
		else
			return super.handleCmtCommand(actionCommand);
		return false;
	}

	/**
	 * Handles commands that open a file dialog; each updates its path field only when the user
	 * picks a file.
	 */
	protected final boolean handlePlusCommand(String actionCommand)
	{
		// Drive choosers start at the drive's current path and mount with autoMount on, so a
		// multi-disk image can also fill drive 2.
		if (actionCommand.startsWith("+FDD:") && diskEnabled) {
			File file;
			int drv = Format.parseIndex(actionCommand)-1;
			if ((file = MenuFactory.selectFile(this, "MiniDiskUnit [DRIVE "+(drv+1)+"]", floppyImageFilter, diskFiles[drv], diskImageExtensions[0])) != null)
				mountDisk(drv, file, -1, true);
		}
		else if (actionCommand.equals("+LoadN80")) {
			File file;
			// Loads open an existing file; saves use selectFile with the dump's extension as
			// default.
			if ((file = MenuFactory.openFile(this, "Load N80 File", n80DumpFilter, n80File)) != null)
				n80File = emulator.loadMemoryDump(file);
		}
		else if (actionCommand.equals("+SaveN80")) {
			File file;
			if ((file = MenuFactory.selectFile(this, "Save N80 File", n80DumpFilter, n80File, ".n80")) != null)
				n80File = emulator.saveMemoryDump(file);
		}
		else if (actionCommand.equals("+LoadE80")) {
			File file;
			if ((file = MenuFactory.openFile(this, "Load ExtRAM (PC-8012-02)", e80DumpFilter, e80File)) != null)
				e80File = emulator.loadExtRam80(file);
		}
		else if (actionCommand.equals("+SaveE80")) {
			File file;
			if ((file = MenuFactory.selectFile(this, "Save ExtRAM (PC-8012-02)", e80DumpFilter, e80File, ".e80")) != null)
				e80File = emulator.saveExtRam80(file);
		}
		else if (actionCommand.equals("+LoadE88")) {
			File file;
			if ((file = MenuFactory.openFile(this, "Load ExtRAM (PC-8801-02N)", e88DumpFilter, e88File)) != null)
				e88File = emulator.loadExtRam88(file);
		}
		else if (actionCommand.equals("+SaveE88")) {
			File file;
			if ((file = MenuFactory.selectFile(this, "Save ExtRAM (PC-8801-02N)", e88DumpFilter, e88File, ".e88")) != null)
				e88File = emulator.saveExtRam88(file);
		}
		else
			return super.handlePlusCommand(actionCommand);
		return false;
	}

	protected final File chooseFile(int display, File currentFile)
	{
		// Display 0 picks a digital .rgb color map; any other value picks an analog .512 map.
		return (display == 0 ? MenuFactory.openFile(this, "Digital Display", digitalColorMapFilter, currentFile)
								: MenuFactory.openFile(this, "Analog Display", analogColorMapFilter, currentFile));
	}

	protected final void showAbout()
	{
		MenuFactory.showAboutDialog(this, "j80", "j80 - PC-8000 Series Emulator", j80.VERSION, "Copyright (c)2000-2024 Ichiro Sato");
	}

	/**
	 * Returns false after only locking the menus when beginReset reports true; otherwise the core
	 * resets and its result is returned.
	 */
	protected final boolean reset()
	{
		if (beginReset()) {
			lockMenus(true);
			return false;
		}
		// With Detect on RESET checked, the disk system is turned on exactly when at least one
		// drive item is selected.
		if (diskEnabled && autoDetectItem.isSelected()) {
			boolean enabled = false;
			for (int i = 0; i < diskFiles.length; i++)
				enabled |= driveItems[i].isSelected();
			diskSystemItem.setSelected(emulator.setDiskEnabled(enabled));
        }
        // The menus lock after every reset, so boot-time settings cannot change until
        // restoreSettings unlocks them.
        boolean result = emulator.reset();
		lockMenus(true);
		return result;
	}

	/**
	 * Configs without a CLOCK group never lock, and isMenuAllowed then never rejects.
	 */
	private void lockMenus(boolean locked)
	{
		// Relies on hiResItem, basicGroup and modeItems existing whenever clockGroup does.
		if (clockGroup == null)
			return;
		boolean enabled = !locked;
		MenuFactory.setGroupEnabled(clockGroup, enabled);
		MenuFactory.setGroupEnabled(basicGroup, enabled);
		for (int i = 0; i < modeItems.length; i++)
			if (modeItems[i] != null)
				modeItems[i].setEnabled(enabled);
		hiResItem.setEnabled(enabled);
		if (diskEnabled)
			diskSystemItem.setEnabled(enabled);
	}

	/**
	 * The enabled state of hiResItem serves as the lock flag: lockMenus clears it and
	 * isMenuAllowed reads it back.
	 */
	private boolean isMenuAllowed(String actionCommand)
	{
		if (clockGroup != null && !hiResItem.isEnabled()) {
			Format.log(actionCommand, "rejected");
			return false;
		}
		return true;
	}

	/**
	 * Keyboard path and color come from J80Keyboard by index; initKeyboard applies the same values
	 * to an existing sink.
	 */
	protected final MenuSink createKeyboard(ClockSource core, int index, String path, int blank)
	{
		return new J80Keyboard(this, core, J80Keyboard.getKeyboardPath(index), path, J80Keyboard.getColor(index, blank));
	}

	protected final void initKeyboard(MenuSink core, int index, String path, int blank)
	{
		core.configure(J80Keyboard.getKeyboardPath(index), path, J80Keyboard.getColor(index, blank));
	}

	/**
	 * Mounts image idx of file in drive drv, or the core's own choice when idx is -1, then
	 * rebuilds the labels and image choices of every drive sharing that file.
	 */
	private void mountDisk(int drv, File file, int idx, boolean autoMount)
	{
		File oldFile = diskFiles[drv];
		int oldIndex = diskSelection[drv];

		// Before the swap, the image this drive held is offered again in every drive using the
		// same file.
		if (oldFile.isFile() && oldIndex >= 0) {
				// 選択中のディスクをDriveXから切り離す
			for (int i = 0; i < diskFiles.length; i++) {
				if (diskFiles[i].equals(oldFile)) {
					driveItems[i].setText(diskLabels[i][0]);
					driveSlotItems[i][oldIndex].setEnabled(true);
					driveMenus[i].setVisible(true);
				}
			}
		}

		// The core returns the file it actually mounted; when that is not a regular file the mount
		// failed and the else branch clears the drive.
		diskFiles[drv] = emulator.exportDisk(drv, file, idx);
		diskSelection[drv] = emulator.getDiskStatus(drv);

		// From here diskSelection[drv] must be a valid index into names, since it picks the
		// submenu title.
		if (diskFiles[drv].isFile()) {
			diskLabels[drv] = emulator.getDiskFiles(drv);
			File parent = Format.parentOf(diskFiles[drv]);
			String[] names;
			// Grows the choice list when the image holds as many disks as items or more, keeping
			// existing items and adding the missing ones to the submenu.
			if ((names = emulator.getDiskNames(drv)).length >= driveSlotItems[drv].length) {
				JMenuItem[] swap = new JMenuItem[names.length];
				for (int i = 0; i < driveSlotItems[drv].length; i++)
					swap[i] = driveSlotItems[drv][i];
				for (int i = driveSlotItems[drv].length; i < names.length; i++)
					swap[i] = MenuFactory.addItem(this, driveMenus[drv], "", "FDD:"+(drv+1)+"="+(i+1), backgroundColor);
				driveSlotItems[drv] = swap;
			}
			// Counts disks in this file still unused by any drive: a 3-disk image in drives 1 and
			// 2 leaves 1.
			int unmounted = names.length;
			for (int i = 0; i < diskFiles.length; i++)
				if (diskFiles[i].equals(diskFiles[drv]) && diskSelection[i] >= 0)
					--unmounted;

			// Label [0] while disks remain, label [1] once all are in drives; the submenu shows
			// only while a choice remains.
			setCheckLabel(driveItems[drv], (unmounted > 0 ? diskLabels[drv][0] : diskLabels[drv][1]));
			driveMenus[drv].setText(names[diskSelection[drv]]);
			driveMenus[drv].setVisible(unmounted > 0);
			// Choices exist only for non-null names; all are re-enabled here, then the loop below
			// disables those in use.
			for (int i = 0; i < driveSlotItems[drv].length; i++) {
				if (i < names.length && names[i] != null) {
					driveSlotItems[drv][i].setText(names[i]);
					driveSlotItems[drv][i].setVisible(true);
				}
				else
					driveSlotItems[drv][i].setVisible(false);
				driveSlotItems[drv][i].setEnabled(true);
			}

				// mount
			for (int i = 0; i < diskFiles.length; i++) {
				if (diskFiles[i].equals(diskFiles[drv])) {
					// In every drive sharing the file, disks held by other drives are disabled in
					// this drive's list, and this drive's disk in theirs.
					if (i != drv && diskSelection[i] >= 0)
						driveSlotItems[drv][diskSelection[i]].setEnabled(false);
					// A sharing drive that holds nothing and has no disk left is cleared and
					// pointed at the image's folder.
					if (diskSelection[i] == -1 && unmounted == 0) {
						setCheckLabel(driveItems[i], null);
						driveMenus[i].setVisible(false);
						diskFiles[i] = parent;
					}
					else {
						driveItems[i].setText(unmounted > 0 ? diskLabels[i][0] : diskLabels[i][1]);
						driveMenus[i].setVisible(unmounted > 0);
					}
					driveSlotItems[i][diskSelection[drv]].setEnabled(false);
				}
				else if (!diskFiles[i].isFile()) {
					// Drives without an image are pointed at the new image's folder, so their
					// choosers open there.
					diskFiles[i] = parent;
					diskSelection[i] = -1;
				}
			}

				// 1台目に挿入したイメージに残りがあれば、空いている2台目にもセット
			if (autoMount && unmounted > 0 && drv == 0 && diskFiles.length > 1 && !diskFiles[1].isFile())
				mountDisk(1, file, -1, false);
		}
		else {
			// A failed mount clears the label and hides the submenu.
			setCheckLabel(driveItems[drv], null);
			driveMenus[drv].setVisible(false);
		}
	}

	/**
	 * Ejects drive drv; with preserveSlot the drive is reset to the image's folder, otherwise the
	 * file is kept so a multi-disk image can be reselected from "== empty ==".
	 */
	private void ejectDisk(int drv, boolean preserveSlot)
	{
		File current = diskFiles[drv];
		String[] names = emulator.getDiskNames(drv);
		int index = diskSelection[drv];
		// The names and index are read before the core drops the disk, as they are needed to
		// restore menus afterwards.
		emulator.exportDisk(drv, null, 0);

		if (preserveSlot) {
			diskFiles[drv] = Format.parentOf(current);
			diskSelection[drv] = -1;
			setCheckLabel(driveItems[drv], null);
			driveMenus[drv].setVisible(false);
		}
		else {
			diskSelection[drv] = -1;
			driveItems[drv].setSelected(false);
			if (names.length > 1) {
				driveItems[drv].setText(diskLabels[drv][0]);
				driveSlotItems[drv][index].setEnabled(true);
				driveMenus[drv].setText("== empty ==");
				driveMenus[drv].setVisible(true);
			}
		}

		// index is -1 when nothing was mounted; otherwise the freed disk becomes selectable again
		// in every other drive using the same file.
		if (index >= 0) {
			for (int i = 0; i < diskFiles.length; i++) {
				if (i != drv && diskFiles[i].equals(current)) {
					driveItems[i].setText(diskLabels[i][0]);
					driveSlotItems[i][index].setEnabled(true);
					driveMenus[i].setVisible(true);
				}
			}
		}
	}

	/**
	 * Loads a movie from drive 1's file when disks are enabled; always reports false.
	 */
	protected final boolean isUtilityEnabled()
	{
		if (diskEnabled)
			emulator.loadMovie(diskFiles[0]);
		return false;
	}

	protected final MonitorPanel createMonitorPanel(ClockSource core)
	{
		// The core with id 0 is labelled as the main CPU, any other as the disk CPU.
		return new CpuMonitorImpl(core, core.getId() == 0 ? "CPU #1 : MAIN" : "CPU #2 : DISK");
	}

	protected final void refreshView()
	{
		// speedMode 0 gives the plain title; 1 adds "8MHz:S" and any other value "8MHz:H".
		setTitle(speedMode == 0 ? formatName("j80") :
			formatTitle("j80", speedMode == 1 ? "8MHz:S" : "8MHz:H"));
	}

	protected final String applyLockLabels(String base, boolean[] state)
	{
		// Appends lock tags in a fixed order from state[3], state[4], state[0]; with only state[0]
		// and state[4] set, "j80" becomes "j80 [CAPS] [SHIFT]".
		return new StringBuffer().append(base)
			.append(state[3] ? " [KANA(ALT)]" : "")
			.append(state[4] ? " [CAPS]" : "")
			.append(state[0] ? " [SHIFT]" : "").toString();
	}

	/**
	 * Routes a file by extension: N80 dumps load into memory and floppy images mount in the first
	 * empty drive.
	 */
	protected final boolean accept(File file)
	{
		if (n80DumpFilter.accept(file)) {
			n80File = emulator.loadMemoryDump(file);
			return true;
		}
		else if (floppyImageFilter.accept(file)) {
			if (!diskEnabled)
				return false;
			// Returns true for a floppy image even when every drive is full and nothing is
			// mounted.
			for (int i = 0; i < diskSelection.length; i++)
				if (diskSelection[i] < 0) {
					mountDisk(i, file, -1, true);
					break;
				}
			return true;
		}
		return false;
	}

	/**
	 * Unlocks the menus, selects the saved BASIC and CLOCK entries and sets each mode item from
	 * its bit in state, then redraws the title.
	 */
	public final void restoreSettings(int state, int basic, int clock)
	{
		lockMenus(false);

		MenuFactory.select(basicGroup, "BASIC="+basic);
		MenuFactory.select(clockGroup, "CLOCK="+clock);

		// As in initMenus, an item is selected when its bit is clear: 0x400 is mode 10, 0x0002 is
		// mode 1, and so on for bit 1<<n.
		boolean hiRes = ((state & 0x400) == 0);
		hiResItem.setSelected(hiRes);
		dupeLineItem.setEnabled(hiRes);
		modeItems[1].setSelected((state & 0x0002) == 0);
		modeItems[2].setSelected((state & 0x0004) == 0);
		modeItems[3].setSelected((state & 0x0008) == 0);
		modeItems[6].setSelected((state & 0x40) == 0);
		modeItems[9].setSelected((state & 0x200) == 0);
		modeItems[4].setSelected((state & 0x10) == 0);
		modeItems[5].setSelected((state & 0x20) == 0);
		modeItems[12].setSelected((state & 0x1000) == 0);
		modeItems[13].setSelected((state & 0x2000) == 0);
		modeItems[14].setSelected((state & 0x4000) == 0);
		modeItems[15].setSelected((state & 0x8000) == 0);
		modeItems[16].setSelected((state & 0x10000) == 0);
		modeItems[17].setSelected((state & 0x20000) == 0);
		modeItems[11].setSelected((state & 0x0800) == 0);

		if (diskEnabled)
			diskSystemItem.setSelected(emulator.isDiskEnabled());

		// speedMode follows the restored clock so refreshView shows the matching title.
		speedMode = clock;
		refreshView();
	}
}
