/*
 * Holds one emulated machine's settings. The constructor fills in defaults: ROM file names, board
 * choice lists, slot tables, image size and unset file fields. It then loads the config file
 * through the base class and picks a model tier from which ROM slots ended up filled. The
 * overrides extend the base class's handling: indexOfKey, parseOption and loadBoardFile read
 * config keys, parseFlag reads switches, and applyFileOverride and buildFileList handle file
 * slots. Once the model is chosen, setModel's capability flags, the DIP switch settings and the
 * final clockSwitch follow from it. close trims the drive arrays to the configured drive count.
 */
package emu.j80;

import hal8999.core.SoundChannel;
import hal8999.core.display.BaseConfig;
import hal8999.display.PixelPanel;
import hal8999.drum.synth.DrumSynth;
import hal8999.drum.synth.Ym2608Target;
import app.setup.Config;
import app.setup.DriveTable;
import app.setup.Machine;
import app.setup.TimerChannel;
import hal8999.j80.raster.TileRenderer;
import font.truetype.ConfigException;
import font.truetype.Format;
import font.truetype.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

public final class MachineConfig extends BaseConfig {

	public boolean fddEnabled = false;
	public boolean fddAuto = false;

	public boolean hasPc8801;

	public boolean hasDisk;

	public boolean hasFe;
	public boolean isPc8001;

	public boolean isPc8801Base;

	public String pcgModel;
	public String dipSwLabel;

	public Settings dipMenu;
	public Settings fontBoard;

	/**
	 * baudRate comes from the BAUD key. clockSwitch comes from the -clksw flag and is passed in
	 * when fontBoard is built, then the constructor overwrites it with fontBoard's value, or with
	 * 0 when no fontBoard was made.
	 */
	public int baudRate = 0x0; public int clockSwitch = 0x0;
	/**
	 * ERAM80 keeps eram80Size within -1..4. Model tiers with index 3 and up force it to 0. The two
	 * tiers with index 1 and 2 raise 0 or -1 to 1, and the default tier leaves it as read.
	 */
	public int eram80Size = 0x1; public int eram88Size = 0x0;

	public boolean videoOn;
	public boolean boldOn;
	public boolean modeNegated;

	public File n80File;
	public File e80File;
	public File e88File;

	public int beepVolume = 0x0;

	public InputStream romStream;
	/**
	 * Each array slot is filled by parseFileList against a name list: six slots here, seven in
	 * cmu800Files.
	 */
	public File[] ym2608Files = {null, null, null, null, null, null};
	public File[] cmu800Files = {null, null, null, null, null, null, null};

	public boolean romPending = false;

	public boolean pcgFlag = false;
	public boolean newType = false;
	public boolean penEnabled = false;

	public Settings mainBoard = TileRenderer.createSettings();

	public boolean dupeLine = false;
	public Settings delaySetting = TimerChannel.create(0x0);
	public Settings speedSetting = TimerChannel.create(0x1);
	public File[] fddFiles;
	/**
	 * fddUnits is kept parallel to fddFiles. Both start with four entries, and close cuts both to
	 * driveCount.
	 */
	public int[] fddUnits = new int[0x4];
	/**
	 * Set by the DRIVE key, clamped to 0..4, and used by close to size the drive arrays and the
	 * DriveTable.
	 */
	private int driveCount = 0x2;
	public Settings drives;
	/**
	 * The DRIVE key resets both to these defaults before reading its optional second and third
	 * fields.
	 */
	public int driveCapacity = 0x14; public int driveOffset = 0x0;
	public boolean fddWait = false;
	public boolean mouse1 = false;
	public boolean mouse2 = false;

	/**
	 * Order matters here: defaults and tables come first, then the file load, then model
	 * selection, because the model branches read romFiles and enhance as the load left them. The
	 * switch menus come last because they depend on the model.
	 */
	public MachineConfig(File file, String resPath) {
		super(file, "j80cfg", "./j80.cmd");

		// defaultNames
		romFiles = new String[] {
			"PC-8001.ROM", null, "PC-8001.FON", "j80.jar",
			null, null, null, null,
			null, null, null, null,
			null, null, null, null,
			null, null, null, null,
			null, null, null, null
		};

		clockRate = 3993600;
		doubler = Machine.createDebugSettings(15);
		debugOptions = Machine.createDebugSettings(16);
		traceOptions = Machine.createDebugSettings(17);
		screenShotBurst = PixelPanel.createOption(0);
		screenShotMixer = PixelPanel.createOption(1);
		pivot = PixelPanel.createOption(2);
		bankIndex = SoundChannel.createLevelSetting(0);
		smooth = SoundChannel.createLevelSetting(1);

		busBoards = new Settings(new String[] {"== Null Board ==",
		             "PC-8801-10", null, "PC-8801-10 (JP:open)",
		             "GSX8800 x2", "HMB-20 \u97ff[HIBIKI] (JP1:2) *", "HMB-20 \u97ff[HIBIKI] (JP1:3)",
		             "HMB-20 \u97ff[HIBIKI] (JP1:4)", "PSG + CTC Card [I/O:81.12]", "OPN x4 + YK-20 [I/O:86.1]",
		             null, null, "12ch Synthesizer [Oh!PC:82.8]",
		             "PPI:1bitPCM [Oh!PC:83.7]", "PPI:24key Organ [Oh!PC:83.11]", "PPI:OPN [Oh!PC:85.10]",
		             null, null, null, null,
		             null, null, null, null, null,
		             "JMB-X1 (PSG)", "JMB-X1 (SSG)"}, 0x0);

		optBoards = new Settings(new String[] {"== Null Board ==",
		            "PC-8801-11", null, "PC-8801-23",
		            "JMB-23", "Addcom Sound Unit", null,
		            "PCS-8081 x4", "PCS-8007 x2", "CMU-800"}, 0x0);

		prnBoards = new Settings(new String[] {"Printer",
		            "1bit PCM (PD0)", "1bit PCM (PD1)", "1bit PCM (PD2)",
		            "1bit PCM (PD3)", "1bit PCM (PD4)", "1bit PCM (PD5)",
		            "1bit PCM (PD6)", "1bit PCM (PD7)", null,
		            "8bit PCM [I/O:1982.10]", "Music Adapter [ASCII:82.12]",
		            null, null, null,
		            null, "JAST Sound", null,
		            "Voice Box", null, null}, 0x0);

		// set slotTable
		slotTables = new int[][][] {
		            new int[0x1][0x9], new int[busBoards.items.length][0xa],
		            new int[optBoards.items.length][0xc], new int[prnBoards.items.length][0x2]};

		imageWidth = 0x280;
		imageHeight = 0x190;
		crtFiles[0x1] = new File(dataDir, "./display/default.512");

		blaster = Config.create(4);

		keyboardNames = new String[] {null, null, null, null, null, null};
		keyboardCodes = new int[] {-1, -1, -1, -1, -1, -1};

		// fileSet
		fddFiles = new File[] {unset, unset, unset, unset};
		// Every file field starts as the base class's unset value. applyFileOverride replaces
		// these, and buildFileList copies them into fixed slots.
		n80File = unset; e80File = unset; e88File = unset;

		// Set resource
		romStream = getClass().getResourceAsStream(resPath);

		// Load ConfigFile
		loadBoards(file, "BUS", "OPT", "PRN");
		// Only after this load do romFiles and enhance reflect the config file, so the tier checks
		// below must follow it.
		initBoards();

		// pick the model from the configured files
		if (romFiles[0x16] != null) {
			// Bit 0 of enhance chooses the upper group of labels, and bits 1 and 2 choose within
			// it. For example, enhance 5 has bit 0 set and 5&6 = 4, giving the first label.
			// enhance 3 gives 3&6 = 2, the second label. enhance 1 gives 0, which falls to the
			// third.
			if ((enhance & 0x1) == 0x1) {
				if ((enhance & 0x6) == 0x4) {
					model = setModel(6, "PC-8801MC");
					this.fontBoard = Machine.createVersionSettings(11, clockSwitch);
				} else if ((enhance & 0x6) == 0x2) {
					model = setModel(6, "PC-8801MA2");
					this.fontBoard = Machine.createVersionSettings(10, clockSwitch);
				} else {
					model = setModel(6, "PC-8801FA/MA");
					this.fontBoard = Machine.createVersionSettings(10, clockSwitch);
				}
			} else {
				if ((enhance & 0x6) == 0x4) {
					model = setModel(6, "PC-8801FE2");
					this.fontBoard = Machine.createVersionSettings(11, clockSwitch);
				} else if ((enhance & 0x6) == 0x2) {
					model = setModel(6, "PC-8801FE");
					this.fontBoard = Machine.createVersionSettings(10, clockSwitch);
				} else {
					model = setModel(6, "PC-8801FH/MH");
					this.fontBoard = Machine.createVersionSettings(10, clockSwitch);
				}
			}
			dipSwLabel = "DIP/Jumper SW";
			typeSpeed = Config.create(3);
			lockKeys = Config.create(1);
			eram80Size = 0;

		} else if (romFiles[0x13] != null) {
			// Only an enhance of exactly 1 selects the second label. Any other value, including 3,
			// selects the first.
			if (enhance != 0x1) model = setModel(5, "PC-8801mkIISR/TR"); else model = setModel(5, "PC-8801mkIIFR/MR");
			pcgModel = "PCG8800";
			dipSwLabel = "DIP/Jumper SW";
			typeSpeed = Config.create(3);
			lockKeys = Config.create(1);
			eram80Size = 0;

		} else if (romFiles[0xa] != null) {
			// Unlike the tiers above, enhance here changes the tier number itself: 3 without it
			// and 4 with it. Through setModel, that changes isPc8801Base.
			if (enhance != 0x1) model = setModel(3, "PC-8801"); else model = setModel(4, "PC-8801mkII");
			dipSwLabel = "DIP/Jumper SW";
			pcgModel = "PCG8800";
			crtFiles[0x1] = null;
			typeSpeed = Config.create(3);
			lockKeys = Config.create(1);
			eram80Size = 0;
			mouse2 = false;

		} else if (romFiles[0x8] != null) {
			model = setModel(2, "PC-8001mkIISR");
			dipSwLabel = "DIP SW";
			pcgModel = null;
			crtFiles[0x1] = null;
			typeSpeed = Config.create(3);
			lockKeys = Config.create(0);
			// Positive sizes from ERAM80 are kept, while 0 and -1 become 1.
			if (eram80Size <= 0) eram80Size = 1;
			mouse2 = false;

		} else if (romFiles[0x5] != null) {
			model = setModel(1, "PC-8001mkII");
			dipSwLabel = "MODE SELECT";
			pcgModel = "PCG8200";
			crtFiles[0x1] = null;
			typeSpeed = Config.create(2);
			lockKeys = Config.create(0);
			if (eram80Size <= 0) eram80Size = 1;
			mouse2 = false;

		// default
		} else {
			model = setModel(0, "PC-8001");
			pcgModel = "PCG8100";
			crtFiles[0x1] = null;
			typeSpeed = Config.create(3);
			lockKeys = Config.create(0);
		}

		// dipSW
		modeSetting = Machine.createSwitchSettings(model, mode);
		// mode is replaced by the switch setting's value before dipMenu is built from it, so
		// dipMenu sees the adjusted mode and not the raw MODE key.
		mode = modeSetting.value;
		dipMenu = Machine.createVersionSettings(model, mode);

		// fontBoard is only made in the tier chosen by romFiles[0x16], so every other tier ends
		// with clockSwitch 0 whatever -clksw said.
		if (this.fontBoard != null) {
			clockSwitch = this.fontBoard.value;
		} else {
			clockSwitch = 0x0;
		}

	}

	/**
	 * Capability flags are cumulative thresholds on the tier number. For example, m = 4 sets
	 * hasPc8801 but not hasDisk or hasFe, and leaves isPc8001 and isPc8801Base false. The tier
	 * number is returned so callers can assign it to model in one step.
	 */
	private int setModel(int m, String option) {
		hasPc8801 = m >= 0x3;
		hasDisk = m >= 0x5;
		hasFe = m >= 0x6;
		isPc8001 = (m == 0x0);
		isPc8801Base = (m == 0x3);
		Format.log("j80cfg", option);
		return m;
	}

	/**
	 * Maps a config key to its index in romFiles. The model choice in the constructor depends
	 * on these indices, so they must not move.
	 */
	protected final int indexOfKey(String line) {
		// Keys not listed here go to the base class's mapping.
		if (line.equals("R_80")) return 0x0;
		else if (line.equals("USR0")) return 0x1;
		else if (line.equals("FONT")) return 0x2;
		else if (line.equals("PCG+")) return 0x3;
		else if (line.equals("DISK")) return 0x4;
		else if (line.equals("R4II")) return 0x5;
		else if (line.equals("JIS1")) return 0x6;
		else if (line.equals("JIS2")) return 0x7;
		else if (line.equals("R_SR")) return 0x8;
		else if (line.equals("R4SR")) return 0x9;
		else if (line.equals("R_88")) return 0xa;
		else if (line.equals("R4E0")) return 0xb;
		else if (line.equals("USR1")) return 0xc;
		else if (line.equals("USR2")) return 0xd;
		else if (line.equals("USR3")) return 0xe;
		else if (line.equals("USR4")) return 0xf;
		else if (line.equals("USR5")) return 0x10;
		else if (line.equals("USR6")) return 0x11;
		else if (line.equals("USR7")) return 0x12;
		else if (line.equals("R4E1")) return 0x13;
		else if (line.equals("R4E2")) return 0x14;
		else if (line.equals("R4E3")) return 0x15;
		else if (line.equals("R_8M")) return 0x16;
		else if (line.equals("DICJ")) return 0x17;
		else return super.indexOfKey(line);
	}

	/**
	 * Returns true when the key was handled here. A value token that starts with // counts as
	 * missing, so each key falls back to its default. Integer.decode accepts 0x and # hex forms,
	 * and malformed text throws NumberFormatException out of this method.
	 */
	protected final boolean parseOption(String line, StringTokenizer tk) throws ConfigException, IOException {
		String opt;

		if (line.equals("MODE")) {
			if (tk.hasMoreTokens() && !(opt = tk.nextToken()).startsWith("//")) {
				// For example, MODE -0x10 sets modeNegated and mode 16. Every value is masked to
				// its low 20 bits, and a missing value gives all 20 bits set.
				modeNegated = opt.startsWith("-");
				if (modeNegated) opt = opt.substring(0x1);
				mode = Integer.decode(opt).intValue() & 0xfffff;
			} else {
				modeNegated = false;
				mode = 0xfffff;
			}
			return true;

		} else if (line.equals("ENHANCE")) {
			if (tk.hasMoreTokens() && !(opt = tk.nextToken()).startsWith("//")) enhance = Integer.decode(opt);
			else enhance = 0x0;
			return true;

		} else if (line.equals("ERAM80")) {
			if (tk.hasMoreTokens() && !(opt = tk.nextToken()).startsWith("//")) eram80Size = Integer.decode(opt);
			else eram80Size = 0x1;
			// For example, ERAM80 7 becomes 4 and ERAM80 -3 becomes -1. ERAM88 and BAUD get no
			// such range check.
			if (eram80Size < -0x1) eram80Size = -0x1;
			else if (eram80Size > 0x4) eram80Size = 0x4;
			return true;

		} else if (line.equals("ERAM88")) {
			if (tk.hasMoreTokens() && !(opt = tk.nextToken()).startsWith("//")) eram88Size = Integer.decode(opt);
			else eram88Size = 0x0;
			return true;

		} else if (line.equals("BAUD")) {
			if (tk.hasMoreTokens() && !(opt = tk.nextToken()).startsWith("//")) baudRate = Integer.decode(opt);
			else baudRate = 0x0;
			return true;

		} else if (line.equals("DRIVE")) {
			// Each later field is read only if the one before it was present. For example, DRIVE 6
			// gives 4 drives, capacity 0x14 and offset 0. DRIVE 2 -5 puts the capacity back to
			// 0x14.
			driveCount = 0x2; driveCapacity = 0x14; driveOffset = 0x0;
			if (tk.hasMoreTokens() && !(opt = tk.nextToken()).startsWith("//")) {
				driveCount = Integer.decode(opt);
				if (driveCount < 0x0) driveCount = 0x0;
				else if (driveCount > 0x4) driveCount = 0x4;
				if (tk.hasMoreTokens() && !(opt = tk.nextToken()).startsWith("//")) {
					driveCapacity = Integer.decode(opt);
					if (driveCapacity < 0x0) driveCapacity = 0x14;
					if (tk.hasMoreTokens() && !(opt = tk.nextToken()).startsWith("//")) {
						driveOffset = Integer.decode(opt);
						if (driveOffset < 0x0) driveOffset = 0x0;
					}
				}
			}
			return true;

		} else if (line.equals("BEEP")) {
			// The bare key names a separate file, which loadBoardFile scans for the indexed BEEP:
			// lines.
			loadBoardFile(readPath(tk), 0x0);
			return true;

		} else if (line.startsWith("BEEP:")) {
			// A line whose index differs from slotIds[1] is still reported as handled, so it is
			// silently ignored rather than passed to the base class.
			if (Format.parseIndex(line) != slotIds[0x1]) return true;
			parseBeep(tk);
			return true;

		} else if (line.equals("YM2608")) {
			loadBoardFile(readPath(tk), 0x1);
			return true;

		} else if (line.startsWith("YM2608:")) {
			if (Format.parseIndex(line) != slotIds[0x1]) return true;
			parseFileList(tk, Ym2608Target.names, ym2608Files);
			return true;

		} else if (line.equals("CMU800")) {
			loadBoardFile(readPath(tk), 0x2);
			return true;

		} else if (line.startsWith("CMU800:")) {
			if (Format.parseIndex(line) != slotIds[0x1]) return true;
			parseFileList(tk, DrumSynth.drumNames, cmu800Files);
			return true;

		} else return super.parseOption(line, tk);
	}

	/**
	 * Reads a tab-separated file and applies only the indexed lines that match this board type and
	 * slotIds[1]. Blank lines, lines without tokens and lines whose first token starts with // are
	 * skipped, and every other key is ignored.
	 */
	private void loadBoardFile(String path, int type) throws ConfigException {
		File file = new File(path);
		BufferedReader braf = null;
		String cfgName = null;

		try {
			braf = Format.openReader(file);
			String line;
			while ((line = braf.readLine()) != null) {
				if (line.length() == 0) continue;
				StringTokenizer tk = new StringTokenizer(line, "\t");
				if (!tk.hasMoreTokens()) continue;
				cfgName = tk.nextToken();

				if (cfgName.startsWith("//")) continue;
				switch (type) {
				case 0x0: //BEEP
					if (cfgName.startsWith("BEEP:")) {
						if (Format.parseIndex(cfgName) == slotIds[0x1]) parseBeep(tk);
					}
					break;
				case 0x1: //YM2608
					if (cfgName.startsWith("YM2608:")) {
						if (Format.parseIndex(cfgName) == slotIds[0x1]) parseFileList(tk, Ym2608Target.names, ym2608Files);
					}
					break;
				case 0x2: //CMU800
					if (cfgName.startsWith("CMU800:")) {
						if (Format.parseIndex(cfgName) == slotIds[0x1]) parseFileList(tk, DrumSynth.drumNames, cmu800Files);
					}
					break;
				}
			}

		} catch (IOException e) {
			// Read errors and bad numbers are both reported as a ConfigException naming the file.
			throw new ConfigException(null, e, file);
		} catch (NumberFormatException e) {
			throw new ConfigException(null, e, file);
		} finally {
			try {
				// Runs on success and on failure. An error while closing is only logged, so it
				// cannot hide the exception already being thrown.
				if (braf != null) braf.close();
			} catch (IOException e) {
				Format.logError(null, e);
			}
		}
	}

	private void parseBeep(StringTokenizer tk) {
		String opt;
		// Integer.parseInt takes only plain decimal, unlike the decode used for other keys. A
		// negative volume is raised to 0.
		if (tk.hasMoreTokens() && !(opt = tk.nextToken()).startsWith("//")) beepVolume = Integer.parseInt(opt);
		else beepVolume = 0x0;
		if (beepVolume < 0x0) beepVolume = 0x0;
	}

	protected final File[] buildFileList() {
		// The fixed slots 0xe..0x14 here are the same indices applyFileOverride reads from defs
		// when a file is missing.
		File[] files = newFileSlots(0x7);
		files[0xe] = n80File;
		files[0xf] = e80File;
		files[0x10] = e88File;
		files[0x11] = fddFiles[0x0];
		files[0x12] = fddFiles[0x1];
		files[0x13] = fddFiles[0x2];
		files[0x14] = fddFiles[0x3];
		return files;
	}

	protected final void applyFileOverride(String line, int idx, File file, File[] defs) {
		int bId;

		if (line.equals("-N80")) {
			n80File = file == null ? defs[0xe] : file;
		} else if (line.equals("-E80")) {
			e80File = file == null ? defs[0xf] : file;
		} else if (line.equals("-E88")) {
			e88File = file == null ? defs[0x10] : file;
		} else if (line.startsWith("-FDD:")) {
			// Only indices 1..fddFiles.length are accepted. For example, -FDD:1 fills fddFiles[0]
			// and falls back to defs[0x11], the slot buildFileList gave fddFiles[0].
			if ((bId = Format.parseIndex(line)) > 0x0 && bId <= fddFiles.length) {
				fddFiles[bId - 0x1] = file == null ? defs[bId + 0x10] : file;
				// idx counts from 1 and is stored from 0, so idx 2 gives unit 1. An idx of 0 or
				// less gives unit 0.
				fddUnits[bId - 0x1] = idx > 0? idx - 0x1 : 0x0;
			}
		}
	}

	/**
	 * Clears each switch flag that parseFlag can set, plus clockSwitch, after the base class's own
	 * reset.
	 */
	protected final void reset() {
		super.reset();
		fddEnabled = false;
		fddAuto = false;
		videoOn = false;
		boldOn = false;
		pcgFlag = false;
		newType = false;
		penEnabled = false;
		dupeLine = false;
		fddWait = false;
		mouse1 = false;
		mouse2 = false;
		clockSwitch = 0x0;
	}

	protected final void parseFlag(String line) {
		// Exact names are checked with equals. The names that carry a number use startsWith and
		// hand the whole text to Format.getInt. Anything unmatched goes to the base class.
		if (line.equals("-fdd"))
			fddEnabled = true;
		else if (line.equals("-fddauto"))
			fddAuto = true;
		else if (line.equals("-fddwait"))
			fddWait = true;
		else if (line.equals("-pcg"))
			pcgFlag = true;
		else if (line.equals("-newtype"))
			newType = true;
		else if (line.equals("-pen"))
			penEnabled = true;
		else if (line.equals("-dupeline"))
			dupeLine = true;
		else if (line.equals("-mouse:1"))
			mouse1 = true;
		else if (line.equals("-mouse:2"))
			mouse2 = true;
		else if (line.startsWith("-delay"))
			delaySetting.setValue(Format.getInt(line));
		else if (line.startsWith("-speed"))
			speedSetting.setValue(Format.getInt(line));
		else if (line.startsWith("-clksw"))
			clockSwitch = Format.getInt(line);
		else if (line.equals("-video"))
			videoOn = true;
		else if (line.equals("-bold"))
			boldOn = true;
		else if (line.startsWith("-bus"))
			busBoards.setValue(Format.getInt(line));
		else if (line.startsWith("-opt"))
			optBoards.setValue(Format.getInt(line));
		else if (line.startsWith("-prn"))
			prnBoards.setValue(Format.getInt(line));
		else super.parseFlag(line);
	}

	/**
	 * The first driveCount entries of the four-slot arrays are copied into new arrays of that
	 * length. A count of 0 leaves both empty.
	 */
	protected final void close() {
		super.close();
		File[] tmpFiles = fddFiles;
		int[] tmpUnits = fddUnits;
		fddFiles = new File[driveCount];
		fddUnits = new int[driveCount];
		for (int i = 0x0; i < driveCount; i++) {
			fddFiles[i] = tmpFiles[i];
			fddUnits[i] = tmpUnits[i];
		}
		drives = DriveTable.create(driveCount);
	}
}
