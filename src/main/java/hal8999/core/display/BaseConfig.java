package hal8999.core.display;

import font.truetype.ConfigException;
import font.truetype.Format;
import font.truetype.Settings;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * The settings of one emulator window: the files and options the window, its screen panel and the
 * emulated machine start with. A subclass fills in the machine's defaults, then reads the config
 * file with loadBoards and initBoards; its hooks (indexOfKey, parseOption, parseFlag,
 * applyFileOverride, buildFileList, reset, close) take the keys the base does not know.
 *
 * The config file holds one entry a line, fields separated by tabs. A field starting with "//"
 * ends the line, and a line starting with it is a comment. "KEY value..." sets a ROM file
 * (indexOfKey) or an option (parseOption); "-flag" sets a flag (parseFlag); "-NAME path [n]"
 * names a file (the base's own names below, else applyFileOverride). Paths are relative to the
 * config file's folder. A missing file is reported and the setting keeps its value.
 */
public class BaseConfig {

	/** The "no file" entry: it has an empty name and is no file. */
	public static final File unset = new File("");

	/** The base's file names, at their index in newFileSlots; null where there is no name. */
	private static final String[] fileNames = {
		"-CRT:1", "-CRT:2",
		"-KEY", "-PNL", "-INP", null, null, "-MOD",
		"-CMT:1", "-CMT:2",
		"-PRN", "-SS", "-DUMP", "-DBG"
	};

	private final String logTag;

	/** The config file's folder, which relative paths start from. */
	public File dataDir;
	/** Holds the window position between runs (MAIN=x,y), beside the config file. */
	public File iniFile;
	/** The key-binding file. */
	public File keyConfig;

	// ROM and data files, by the index indexOfKey gives, with their skip offsets and options.
	public String[] romFiles;
	public int[] romOffsets;
	public String[] romOptions;

	public int model;
	public int mode = 0xfffff;
	public int enhance;
	public int clockRate;
	/** Index 1 is the sample rate of the sound output. */
	public int[] rates = {0x0, 44100};
	public int smoothMs = 0x0;
	public int silentMs = 10;
	public int soundMode;
	public boolean customSound;
	public int romBank;
	public int[] testFlags = new int[1];
	/** Index 1 is this machine's slot, the n an indexed line (BEEP:n ...) must name. */
	public int[] slotIds = new int[2];

	public Settings doubler;
	public Settings debugOptions;
	public Settings traceOptions;
	public Settings modeSetting;
	public Settings busBoards;
	public Settings optBoards;
	public Settings prnBoards;
	public String slot1Name;
	public String slot2Name;
	public String slot3Name;
	/** Sound levels: [slot][board][bank]. */
	public int[][][] slotTables;
	/** The level list the bank menus choose from. */
	public Settings bankIndex;
	public Settings smooth;
	public Settings pivot;
	public Settings screenShotBurst;
	public Settings screenShotMixer;
	public Settings lockKeys;
	public Settings typeSpeed;
	public Settings blaster;

	// files, in the order of newFileSlots
	public File[] crtFiles = {unset, unset};
	/** Key map, touch panel, typer input, the key map and panel a tape sets, typer mod. */
	public File[] mappingFiles = {unset, unset, unset, null, null, unset};
	/** Player and recorder of each tape. */
	public File[] cmtFiles = new File[2];
	public File printerFile;
	public File screenShotDir;
	public File dumpDir;
	public File debugConfigFile = unset;
	public int[] tapeOffsets = new int[1];
	public boolean[] tapePause = new boolean[1];

	public int imageWidth;
	public int imageHeight;
	/** Scale in percent, then the top, left, bottom and right margins. */
	public int[] scaleParams = {100, 0, 0, 0, 0};
	/** The vertical scale in percent of the horizontal one. */
	public int scaleMode = 100;
	/** Scale, width, height, bit depth and refresh rate of full screen. */
	public int[] fullScreenParams = {100, 0, 0, 0, 0};
	public int foreground = -1;
	public int background = -1;
	public Point location;
	public int windowStyle;
	public String systemName;
	public int[] romTable;
	public String[] consoleAttrNames;
	public String[] consoleAttrValues;

	public String[] keyboardNames;
	public int[] keyboardCodes;
	public int keyboardIndex;

	public boolean running = true;
	public boolean fullScreen;
	public boolean noise;
	public boolean forceRedraw;
	public boolean showCursor;
	public boolean consoleAttrs;
	public boolean clearRam;

	/**
	 * Sets the folders and the files named after the config file. The file is read later, by
	 * loadBoards, once the subclass has set its defaults.
	 */
	public BaseConfig(File file, String logTag, String cmdFile) {
		this.logTag = logTag;
		dataDir = file.getAbsoluteFile().getParentFile();
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		iniFile = new File(dataDir, (dot > 0 ? name.substring(0, dot) : name) + ".ini");
		keyConfig = new File(resolve(cmdFile));
		screenShotDir = dataDir;
		dumpDir = dataDir;
	}

	/**
	 * Reads the config file and the window position. A missing config file is reported and
	 * leaves the defaults; a line that fails is reported and skipped.
	 */
	protected final void loadBoards(File file, String... slotNames) {
		slot1Name = slotNames[0];
		slot2Name = slotNames[1];
		slot3Name = slotNames[2];
		if (romFiles != null) {
			romOffsets = new int[romFiles.length];
			romOptions = new String[romFiles.length];
			// The default names, too, stand for files in the config file's folder.
			for (int i = 0; i < romFiles.length; i++) {
				if (romFiles[i] != null) romFiles[i] = resolve(romFiles[i]);
			}
		}
		reset();
		if (file.isFile()) read(file, false);
		else Format.warn(logTag, file.getPath() + " (missing)");
		close();
		if (iniFile.isFile()) read(iniFile, true);
	}

	/**
	 * Reads the config file line by line, or with ini set takes MAIN=x,y from the ini file, which
	 * the window writes when it quits.
	 */
	private void read(File file, boolean ini) {
		BufferedReader reader = null;
		try {
			reader = Format.openReader(file);
			for (String line; (line = reader.readLine()) != null;) {
				if (!ini) {
					parseLine(line);
				} else if (line.startsWith("MAIN=")) {
					int comma = line.indexOf(',');
					location = new Point(Integer.parseInt(line.substring(0x5, comma).trim()),
						Integer.parseInt(line.substring(comma + 1).trim()));
				}
			}
		} catch (IOException e) {
			Format.logError(logTag, e);
		} catch (RuntimeException e) {
			// a MAIN line that holds no x,y
			Format.logError(logTag, e);
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (IOException e) {
				Format.logError(logTag, e);
			}
		}
	}

	private void parseLine(String line) {
		StringTokenizer tk = new StringTokenizer(line, "\t");
		if (!tk.hasMoreTokens()) return;
		String key = tk.nextToken();
		if (key.startsWith("//")) return;
		try {
			int idx;
			if (key.startsWith("-")) {
				if (!tk.hasMoreTokens()) {
					parseFlag(key);
					return;
				}
				String path = tk.nextToken();
				if (path.startsWith("//")) {
					parseFlag(key);
					return;
				}
				String n = tk.hasMoreTokens() ? tk.nextToken() : "//";
				idx = n.startsWith("//") ? 0x0 : Integer.decode(n);
				int slot = Arrays.asList(fileNames).indexOf(key);
				// Output files and folders (recorder, printer log, screenshots, dumps) need not
				// exist yet.
				File found = slot >= 0x9 && slot <= 0xc ? new File(resolve(path)) : existing(key, resolve(path));
				if (slot < 0) applyFileOverride(key, idx, found, buildFileList());
				else if (found != null) setFile(slot, idx, found);
			} else if ((idx = indexOfKey(key)) >= 0) {
				File found = existing(key, readPath(tk));
				if (found == null) return;
				romFiles[idx] = found.getPath();
				while (tk.hasMoreTokens()) {
					String opt = tk.nextToken();
					if (opt.startsWith("//")) break;
					if (opt.startsWith("-")) romOptions[idx] = opt;
					else romOffsets[idx] = Integer.decode(opt);
				}
			} else if (!parseOption(key, tk)) {
				Format.warn(key, "Unknown Option");
			}
		} catch (ConfigException e) {
			Format.logError(logTag, e);
		} catch (IOException e) {
			Format.logError(logTag, e);
		} catch (NumberFormatException e) {
			Format.logError(logTag, e);
		}
	}

	/**
	 * Sets every sound level of the slot tables to the level list's default.
	 */
	protected final void initBoards() {
		for (int[][] boards : slotTables) {
			for (int[] banks : boards) {
				Arrays.fill(banks, bankIndex.value);
			}
		}
	}

	/** The index of a ROM key in romFiles, or -1 for a key that names no ROM. */
	protected int indexOfKey(String key) {
		return -1;
	}

	/**
	 * Takes an option line. SCALE n [top left bottom right], FULLSCREEN scale [width height depth
	 * Hz] and COLOR foreground [background] (RGB, -1 for none) are the base's. Returns false for
	 * an unknown key.
	 */
	protected boolean parseOption(String key, StringTokenizer tk) throws ConfigException, IOException {
		if (key.equals("SCALE")) {
			readInts(tk, scaleParams);
		} else if (key.equals("FULLSCREEN")) {
			readInts(tk, fullScreenParams);
		} else if (key.equals("COLOR")) {
			int[] colors = {foreground, background};
			readInts(tk, colors);
			foreground = colors[0];
			background = colors[1];
		} else {
			return false;
		}
		return true;
	}

	private static void readInts(StringTokenizer tk, int[] values) {
		for (int i = 0; i < values.length && tk.hasMoreTokens(); i++) {
			String opt = tk.nextToken();
			if (opt.startsWith("//")) break;
			values[i] = Integer.decode(opt);
		}
	}

	/** The base's flags; any other is reported. */
	protected void parseFlag(String line) {
		if (line.equals("-fullscreen"))
			fullScreen = true;
		else if (line.equals("-noise"))
			noise = true;
		else if (line.equals("-redraw"))
			forceRedraw = true;
		else if (line.equals("-cursor"))
			showCursor = true;
		else if (line.equals("-console"))
			consoleAttrs = true;
		else if (line.equals("-clear"))
			clearRam = true;
		else if (line.startsWith("-test="))
			testFlags[0] = Format.getInt(line);
		else Format.warn(line, "Unknown Option");
	}

	/**
	 * Takes a "-NAME path [n]" line for a name the base does not know. file is null when the
	 * file is missing; defs is buildFileList's list.
	 */
	protected void applyFileOverride(String line, int idx, File file, File[] defs) {
		Format.warn(line, "Unknown Option");
	}

	/** The files as they stand: the base's (newFileSlots) and the subclass's after them. */
	protected File[] buildFileList() {
		return newFileSlots(0x0);
	}

	/** Clears the flags before the config file is read. */
	protected void reset() {
		fullScreen = false;
		noise = false;
		forceRedraw = false;
		showCursor = false;
		consoleAttrs = false;
		clearRam = false;
		testFlags[0] = 0x0;
	}

	/** Called once the config file has been read (or found missing). */
	protected void close() {
	}

	/** The next field as a path in the config file's folder. */
	protected final String readPath(StringTokenizer tk) throws ConfigException {
		String path;
		if (!tk.hasMoreTokens() || (path = tk.nextToken()).startsWith("//")) {
			throw new ConfigException(logTag, "No file name");
		}
		return resolve(path);
	}

	/**
	 * Reads up to out.length paths into out, reporting a missing file under its name and leaving
	 * its entry as it was.
	 */
	protected final void parseFileList(StringTokenizer tk, String[] names, File[] out) {
		for (int i = 0; i < out.length && tk.hasMoreTokens(); i++) {
			String path = tk.nextToken();
			if (path.startsWith("//")) break;
			File found = existing(names[i], resolve(path));
			if (found != null) out[i] = found;
		}
	}

	/** The base's 14 files with extra empty slots after them. */
	protected final File[] newFileSlots(int extra) {
		File[] files = new File[0xe + extra];
		files[0x0] = crtFiles[0x0];
		files[0x1] = crtFiles[0x1];
		System.arraycopy(mappingFiles, 0x0, files, 0x2, 0x6);
		files[0x8] = cmtFiles[0x0];
		files[0x9] = cmtFiles[0x1];
		files[0xa] = printerFile;
		files[0xb] = screenShotDir;
		files[0xc] = dumpDir;
		files[0xd] = debugConfigFile;
		return files;
	}

	private void setFile(int slot, int idx, File file) {
		if (slot < 0x2) crtFiles[slot] = file;
		else if (slot < 0x8) mappingFiles[slot - 0x2] = file;
		else if (slot < 0xa) cmtFiles[slot - 0x8] = file;
		else if (slot == 0xa) printerFile = file;
		else if (slot == 0xb) screenShotDir = file;
		else if (slot == 0xc) dumpDir = file;
		else debugConfigFile = file;
		// The tape player's n is where the tape starts.
		if (slot == 0x8) tapeOffsets[0x0] = idx;
	}

	private String resolve(String path) {
		File file = new File(path);
		return (file.isAbsolute() ? file : new File(dataDir, path)).getPath();
	}

	private File existing(String name, String path) {
		File file = new File(path);
		if (file.exists()) return file;
		Format.warn(name, path + " (missing)");
		return null;
	}
}
