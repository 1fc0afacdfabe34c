package app.setup;

import hal8999.core.ClockSource;
import hal8999.core.display.BaseConfig;
import hal8999.display.PixelPanel;
import font.truetype.Format;
import font.truetype.Settings;

import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

/**
 * The keyboard: the key matrix the port maps read, one row a port (0x00 to 0x0E), a bit a key,
 * 0 while the key is down. A key is named by its matrix position row << 4 | bit: 0x86 is row 8
 * bit 6, SHIFT. The matrix shows the keys held on the host (through the key map), the keys the
 * virtual keyboard sends (codes 0x400 | position), the lock keys and the keys the typer presses.
 * The typer types a text, a file, the clipboard, Rome2Kana input and touch panel presses, one
 * key stroke after another at the type speed; tick() runs it, 600 times a second.
 */
public final class Config implements ClockSource {

	/**
	 * The first code that names a matrix position instead of a host key.
	 */
	private static final int VIRTUAL = 0x400;

	private static final int SHIFT = 0x86, KANA = 0x85, RETURN = 0x17, TAB = 0xa0, SPACE = 0x96;

	/**
	 * The keys of the lock list, lock i at index i: SHIFT, CTRL, GRPH, KANA, CAPS.
	 */
	private static final int[] LOCKS = {0x86, 0x87, 0x84, 0x85, 0xa7};

	/**
	 * The characters of rows 2 to 7, eight a row, as the keys give them unshifted.
	 */
	private static final String MATRIX = "@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^-0123456789:;,./_";

	/**
	 * Pairs of a shifted character and the key's unshifted one.
	 */
	private static final String SHIFTED = "!1\"2#3$4%5&6'7(8)9=-~^|\\`@{[}]*:+;<,>.?/";

	/**
	 * The key of each half-width katakana from U+FF61 on, as its unshifted character; the first
	 * 15 take SHIFT as well.
	 */
	private static final String KANA_KEYS = ".[],/03E456789Z\\3E456TGH:BXDRPCQAZWSUI1,KFV2^-JN]/M789OL.;_0Y@[";

	private static final String ROMAJI =
		"a \uff71 i \uff72 u \uff73 e \uff74 o \uff75 "
		+ "ka \uff76 ki \uff77 ku \uff78 ke \uff79 ko \uff7a "
		+ "sa \uff7b si \uff7c shi \uff7c su \uff7d se \uff7e so \uff7f "
		+ "ta \uff80 ti \uff81 chi \uff81 tu \uff82 tsu \uff82 te \uff83 to \uff84 "
		+ "na \uff85 ni \uff86 nu \uff87 ne \uff88 no \uff89 nn \uff9d "
		+ "ha \uff8a hi \uff8b hu \uff8c fu \uff8c he \uff8d ho \uff8e "
		+ "ma \uff8f mi \uff90 mu \uff91 me \uff92 mo \uff93 "
		+ "ya \uff94 yu \uff95 yo \uff96 "
		+ "ra \uff97 ri \uff98 ru \uff99 re \uff9a ro \uff9b "
		+ "wa \uff9c wo \uff66 "
		+ "ga \uff76\uff9e gi \uff77\uff9e gu \uff78\uff9e ge \uff79\uff9e go \uff7a\uff9e "
		+ "za \uff7b\uff9e zi \uff7c\uff9e ji \uff7c\uff9e zu \uff7d\uff9e ze \uff7e\uff9e zo \uff7f\uff9e "
		+ "da \uff80\uff9e di \uff81\uff9e du \uff82\uff9e de \uff83\uff9e do \uff84\uff9e "
		+ "ba \uff8a\uff9e bi \uff8b\uff9e bu \uff8c\uff9e be \uff8d\uff9e bo \uff8e\uff9e "
		+ "pa \uff8a\uff9f pi \uff8b\uff9f pu \uff8c\uff9f pe \uff8d\uff9f po \uff8e\uff9f "
		+ "vu \uff73\uff9e "
		+ "xa \uff67 xi \uff68 xu \uff69 xe \uff6a xo \uff6b la \uff67 li \uff68 lu \uff69 le \uff6a lo \uff6b "
		+ "xya \uff6c xyu \uff6d xyo \uff6e lya \uff6c lyu \uff6d lyo \uff6e xtu \uff6f ltu \uff6f "
		+ "kya \uff77\uff6c kyu \uff77\uff6d kyo \uff77\uff6e "
		+ "sya \uff7c\uff6c syu \uff7c\uff6d syo \uff7c\uff6e sha \uff7c\uff6c shu \uff7c\uff6d sho \uff7c\uff6e "
		+ "tya \uff81\uff6c tyu \uff81\uff6d tyo \uff81\uff6e cha \uff81\uff6c chu \uff81\uff6d cho \uff81\uff6e "
		+ "nya \uff86\uff6c nyu \uff86\uff6d nyo \uff86\uff6e "
		+ "hya \uff8b\uff6c hyu \uff8b\uff6d hyo \uff8b\uff6e "
		+ "mya \uff90\uff6c myu \uff90\uff6d myo \uff90\uff6e "
		+ "rya \uff98\uff6c ryu \uff98\uff6d ryo \uff98\uff6e "
		+ "gya \uff77\uff9e\uff6c gyu \uff77\uff9e\uff6d gyo \uff77\uff9e\uff6e "
		+ "ja \uff7c\uff9e\uff6c ju \uff7c\uff9e\uff6d jo \uff7c\uff9e\uff6e "
		+ "bya \uff8b\uff9e\uff6c byu \uff8b\uff9e\uff6d byo \uff8b\uff9e\uff6e "
		+ "pya \uff8b\uff9f\uff6c pyu \uff8b\uff9f\uff6d pyo \uff8b\uff9f\uff6e "
		+ "fa \uff8c\uff67 fi \uff8c\uff68 fe \uff8c\uff6a fo \uff8c\uff6b "
		+ "- \uff70";

	private static final HashMap<String, String> romajiTable = new HashMap<>();

	/**
	 * Every start of a romaji spelling that is not yet one.
	 */
	private static final HashSet<String> romajiStarts = new HashSet<>();

	static {
		String[] words = ROMAJI.split(" ");
		for (int i = 0; i < words.length; i += 2) {
			romajiTable.put(words[i], words[i + 1]);
			for (int n = 1; n < words[i].length(); n++) {
				romajiStarts.add(words[i].substring(0, n));
			}
		}
	}

	private final Settings typeSpeed;
	private final Settings blaster;

	/**
	 * The keys of each code: the model's defaults and the map in use.
	 */
	private final int[][] defaults = new int[VIRTUAL + 0x100][];
	private int[][] keyMap;

	private final boolean[] down = new boolean[VIRTUAL + 0x100];
	private final int[] hostRows = new int[15];
	private final int[] typerRows = new int[15];
	private final int[] lockRows = new int[15];
	private final boolean[] locks = new boolean[LOCKS.length];

	private final ArrayDeque<int[]> strokes = new ArrayDeque<>();
	private boolean typing;
	private boolean typerDown;
	private int typerTimer;

	private int blasterRate;
	private int blasterTimer;
	private boolean blasterUp;

	private boolean romaji;
	private final StringBuilder romajiInput = new StringBuilder();

	private boolean numpad;
	private boolean trace;

	private ClockSource screen;
	private File panelFile;
	private int[][] panelAreas;
	private String[] panelLabels;
	private int[][] panelKeys;
	private int penLatch = -1;

	/**
	 * cursorKeys gives the host's Down and Left the DOWN and LEFT keys of row 10 (the
	 * PC-8001mkII and mkIISR keyboards); without it they are SHIFT with UP and RIGHT. serial is
	 * the keyboard of rows 0x0C to 0x0E (model 6), which has row 10's cursor keys as well.
	 */
	public Config(BaseConfig config, boolean cursorKeys, boolean serial) {
		typeSpeed = config.typeSpeed;
		blaster = config.blaster;
		blasterRate = blaster.value > 0 ? blaster.value : blaster.codes[0];
		for (int i = 0; i < MATRIX.length(); i++) {
			int c = MATRIX.charAt(i);
			// the host's key codes of letters, digits and these marks are their characters
			if (c >= ',' && c <= ']' && c != ':' && c != '@') {
				defaults[c] = new int[] {(2 + i / 8) << 4 | i % 8};
			}
		}
		defaults[KeyEvent.VK_SPACE] = new int[] {SPACE};
		defaults[KeyEvent.VK_AT] = new int[] {0x20};
		defaults[KeyEvent.VK_BACK_QUOTE] = new int[] {0x20};
		defaults[KeyEvent.VK_COLON] = new int[] {0x72};
		defaults[KeyEvent.VK_QUOTE] = new int[] {0x72};
		defaults[KeyEvent.VK_CIRCUMFLEX] = new int[] {0x56};
		defaults[KeyEvent.VK_EQUALS] = new int[] {0x56};
		defaults[KeyEvent.VK_UNDERSCORE] = new int[] {0x77};
		// the JIS backslash key
		defaults[1020] = new int[] {0x77};
		for (int i = 0; i < 10; i++) {
			defaults[KeyEvent.VK_NUMPAD0 + i] = new int[] {i < 8 ? i : 0x10 + i - 8};
		}
		defaults[KeyEvent.VK_MULTIPLY] = new int[] {0x12};
		defaults[KeyEvent.VK_ADD] = new int[] {0x13};
		defaults[KeyEvent.VK_SEPARATOR] = new int[] {0x15};
		defaults[KeyEvent.VK_DECIMAL] = new int[] {0x16};
		defaults[KeyEvent.VK_SUBTRACT] = new int[] {0xa5};
		defaults[KeyEvent.VK_DIVIDE] = new int[] {0xa6};
		defaults[KeyEvent.VK_HOME] = new int[] {0x80};
		defaults[KeyEvent.VK_UP] = new int[] {0x81};
		defaults[KeyEvent.VK_RIGHT] = new int[] {0x82};
		defaults[KeyEvent.VK_DOWN] = cursorKeys || serial ? new int[] {0xa1} : new int[] {SHIFT, 0x81};
		defaults[KeyEvent.VK_LEFT] = cursorKeys || serial ? new int[] {0xa2} : new int[] {SHIFT, 0x82};
		defaults[KeyEvent.VK_DELETE] = new int[] {0x83};
		defaults[KeyEvent.VK_BACK_SPACE] = new int[] {0x83};
		defaults[KeyEvent.VK_INSERT] = new int[] {SHIFT, 0x83};
		defaults[KeyEvent.VK_ALT] = new int[] {KANA};
		defaults[KeyEvent.VK_KANA] = new int[] {KANA};
		// the right Ctrl
		defaults[1021] = new int[] {0x84};
		defaults[KeyEvent.VK_CONTROL] = new int[] {0x87};
		defaults[KeyEvent.VK_PAUSE] = new int[] {0x90};
		for (int i = 0; i < 5; i++) {
			defaults[KeyEvent.VK_F1 + i] = new int[] {0x91 + i};
			defaults[KeyEvent.VK_F6 + i] = serial ? new int[] {0xc0 + i} : new int[] {SHIFT, 0x91 + i};
		}
		defaults[KeyEvent.VK_ESCAPE] = new int[] {0x97};
		defaults[KeyEvent.VK_TAB] = new int[] {TAB};
		defaults[KeyEvent.VK_HELP] = new int[] {0xa3};
		defaults[KeyEvent.VK_PRINTSCREEN] = new int[] {0xa4};
		defaults[KeyEvent.VK_PAGE_UP] = new int[] {0xb0};
		defaults[KeyEvent.VK_PAGE_DOWN] = new int[] {0xb1};
		// the right Shift and the keypad's Enter
		if (serial) {
			defaults[KeyEvent.VK_ENTER] = new int[] {RETURN, 0xe0};
			defaults[1022] = new int[] {RETURN, 0xe1};
			defaults[KeyEvent.VK_SHIFT] = new int[] {SHIFT, 0xe2};
			defaults[1023] = new int[] {SHIFT, 0xe3};
			defaults[KeyEvent.VK_BACK_SPACE] = new int[] {0x83, 0xc5};
			defaults[KeyEvent.VK_INSERT] = new int[] {0xc6};
			defaults[KeyEvent.VK_DELETE] = new int[] {0x83, 0xc7};
			defaults[KeyEvent.VK_CONVERT] = new int[] {0xd0};
			defaults[KeyEvent.VK_NONCONVERT] = new int[] {0xd1};
		} else {
			defaults[KeyEvent.VK_ENTER] = new int[] {RETURN};
			defaults[1022] = new int[] {RETURN};
			defaults[KeyEvent.VK_SHIFT] = new int[] {SHIFT};
			defaults[1023] = new int[] {SHIFT};
		}
		for (int p = 0; p < 0xf0; p++) {
			if ((p & 8) == 0) {
				defaults[VIRTUAL + p] = new int[] {p};
			}
		}
		keyMap = defaults;
	}

	/**
	 * The option lists the window shows: 0 and 1 the lock keys of the PC-8001 and the PC-8801
	 * keyboards (bit n is lock n, on while clear), 2 and 3 the type speeds (the sixtieths of a
	 * second the typer holds each key down and then up; model 1 starts a step slower), 4 the fire
	 * rates of the auto blaster in presses a second (0, no item, is off).
	 */
	public static Settings create(int n) {
		Settings setting = null;
		switch (n) {
		case 0:
		case 1:
			setting = new Settings(
				new String[] {
					"Lock : SHIFT",
					"Lock : CTRL",
					"Lock : GRPH",
					"Lock : KANA",
					n == 1 ? "Lock : CAPS" : null
				},
				null,
				255
			);
			break;
		case 2:
		case 3:
			setting = new Settings(new int[] {1, 2, 3, 4, 6, 8}, "", "/60 sec", n == 2 ? 4 : 3);
			break;
		case 4:
			setting = new Settings(new int[] {5, 10, 15, 20, 30}, "", " / sec", 0);
			break;
		}
		return setting;
	}

	/**
	 * Row row of the matrix, a bit a key, clear while the key is down. While the auto blaster is
	 * in its up half, the keys held on the host read up, all but GRPH, KANA, SHIFT and CTRL.
	 */
	public synchronized int readRow(int row) {
		int host = hostRows[row];
		if (blasterUp && blaster.value > 0) {
			host &= row == 8 ? 0xf0 : 0;
		}
		return ~(host | typerRows[row] | lockRows[row]) & 0xff;
	}

	/**
	 * Runs the auto blaster and the typer by 1/600 second. The typer holds a stroke's keys down
	 * for the type speed, then all keys up for as long, then takes the next stroke.
	 */
	public synchronized void tick() {
		if (blaster.value > 0 && --blasterTimer <= 0) {
			blasterUp = !blasterUp;
			blasterTimer = 300 / blaster.value;
		}
		if (!typing || --typerTimer > 0) {
			return;
		}
		typerTimer = typeSpeed.value * 10;
		if (typerDown) {
			Arrays.fill(typerRows, 0);
			typerDown = false;
		} else if (!strokes.isEmpty()) {
			press(typerRows, strokes.poll());
			typerDown = true;
		} else {
			typing = false;
		}
	}

	/**
	 * Turns the typer on; off (as at a reset) drops what it has not typed yet and lets its keys
	 * go.
	 */
	public synchronized void setEnabled(boolean enabled) {
		typing = enabled;
		if (!enabled) {
			strokes.clear();
			Arrays.fill(typerRows, 0);
			typerDown = false;
		}
	}

	/**
	 * Takes the screen the touch panel and the light pen are on, and listens to its presses.
	 */
	public synchronized void setLevel(ClockSource screen) {
		this.screen = screen;
		((PixelPanel) screen).setListener(this);
	}

	public synchronized void exit() {
		if (screen != null) {
			((PixelPanel) screen).setListener(null);
		}
		screen = null;
	}

	/**
	 * The light pen's position at the last press on the screen, row << 8 | column in cells of 8
	 * by 16 screen pixels, once; -1 when there is no new sample.
	 */
	public synchronized int readPenLatch() {
		int sample = penLatch;
		penLatch = -1;
		return sample;
	}

	// ---- key input ----

	public synchronized void keyDown(int key) {
		logKey(key, "down");
		if (romaji && addRomaji(key)) {
			return;
		}
		down[key] = true;
		updateHost();
	}

	public synchronized void keyUp(int key) {
		logKey(key, "up");
		if (romaji && isRomajiKey(key)) {
			return;
		}
		down[key] = false;
		updateHost();
	}

	/**
	 * The next key comes from the keypad, whose keys the window gives the codes of the NumLock
	 * keypad; the mark shows in the key trace.
	 */
	public synchronized void markNumpad() {
		numpad = true;
	}

	public synchronized boolean toggleLock(int index) {
		locks[index] = !locks[index];
		Arrays.fill(lockRows, 0);
		for (int i = 0; i < LOCKS.length; i++) {
			if (locks[i]) {
				lockRows[LOCKS[i] >> 4] |= 1 << (LOCKS[i] & 15);
			}
		}
		return locks[index];
	}

	/**
	 * Rome2Kana: while on, the host's letter keys and '-' spell romaji, which the typer types as
	 * katakana.
	 */
	public synchronized boolean toggleRomaji() {
		romaji = !romaji;
		romajiInput.setLength(0);
		return romaji;
	}

	/**
	 * The monitor's console types into this keyboard.
	 */
	public ClockSource getConsole() {
		return this;
	}

	// ---- the window's pointer on the screen ----

	public synchronized String toolTipAt(int x, int y) {
		int area = findArea(x, y);
		return area < 0 ? null : panelLabels[area];
	}

	/**
	 * Latches the light pen there and types the keys of the touch panel's area there.
	 */
	public synchronized void pressedAt(int x, int y) {
		penLatch = (y / 16) << 8 | (x / 8);
		int area = findArea(x, y);
		if (area >= 0) {
			strokes.add(panelKeys[area]);
			typing = true;
		}
	}

	// ---- the device the window's Keyboard menu drives ----

	/**
	 * muted lets go of every key held on the host and stops the typer.
	 */
	public synchronized void setMuted(boolean muted) {
		if (muted) {
			Arrays.fill(down, false);
			updateHost();
			romajiInput.setLength(0);
			setEnabled(false);
		}
	}

	/**
	 * Loads the key map (index 0) or the touch panel (index 1) from file; a file that is missing
	 * or bad gives the model's key map or no panel, as null does.
	 *
	 * @return file
	 */
	public synchronized File getFile(int index, File file) {
		switch (index) {
		case 0:
			keyMap = loadKeyMap(file);
			updateHost();
			break;
		case 1:
			loadPanel(file);
			break;
		}
		return file;
	}

	/**
	 * The touch panel's file name; null without a panel.
	 */
	public String getName() {
		return panelFile == null ? null : panelFile.getName();
	}

	/**
	 * Types the text file file, a RETURN after each line.
	 *
	 * @return file
	 */
	public synchronized File resolveFile(File file) {
		StringBuilder text = new StringBuilder();
		try (BufferedReader in = Format.openReader(file)) {
			for (String line; (line = in.readLine()) != null;) {
				text.append(line).append('\r');
			}
			Format.log("Typer", file.getPath());
			setName(text.toString());
		} catch (IOException e) {
			Format.logError("Typer", e);
		}
		return file;
	}

	/**
	 * Types text after what the typer still has to type. Characters with no key are left out.
	 */
	public synchronized void setName(String text) {
		if (text == null) {
			return;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// CR LF is one RETURN
			if (c == '\n' && i > 0 && text.charAt(i - 1) == '\r') {
				continue;
			}
			int[] stroke = strokeOf(c);
			if (stroke != null) {
				strokes.add(stroke);
			}
		}
		typing = true;
	}

	/**
	 * Sets the type speed.
	 */
	public void setMode(int mode) {
		typeSpeed.setValue(mode);
	}

	/**
	 * Turns the auto blaster on at its last rate or off.
	 *
	 * @return true when on
	 */
	public synchronized boolean isReady() {
		if (blaster.value > 0) {
			blasterRate = blaster.value;
			blaster.value = 0;
		} else {
			blaster.value = blasterRate;
		}
		return blaster.value > 0;
	}

	/**
	 * Turns the auto blaster on at rate presses a second.
	 *
	 * @return true when on
	 */
	public synchronized boolean isReadyFor(int rate) {
		blaster.value = blasterRate = rate;
		return rate > 0;
	}

	/**
	 * Traces the key codes the window sends.
	 */
	public void setFlag(boolean flag) {
		trace = flag;
		Format.logState("Key[TRACE]", flag);
	}

	// ---- helpers ----

	private static int keyOf(char c) {
		int i = MATRIX.indexOf(c);
		return i < 0 ? -1 : (2 + i / 8) << 4 | i % 8;
	}

	/**
	 * The keys that type c, with SHIFT for lower-case letters and shifted marks and KANA for
	 * half-width katakana; null for a character with no key.
	 */
	private static int[] strokeOf(char c) {
		switch (c) {
		case '\r':
		case '\n':
			return new int[] {RETURN};
		case '\t':
			return new int[] {TAB};
		case ' ':
			return new int[] {SPACE};
		case '\u00a5':
			c = '\\';
			break;
		}
		if (keyOf(c) >= 0) {
			return new int[] {keyOf(c)};
		}
		if (c >= 'a' && c <= 'z') {
			return new int[] {SHIFT, keyOf(Character.toUpperCase(c))};
		}
		for (int i = 0; i < SHIFTED.length(); i += 2) {
			if (SHIFTED.charAt(i) == c) {
				return new int[] {SHIFT, keyOf(SHIFTED.charAt(i + 1))};
			}
		}
		if (c >= '\uff61' && c <= '\uff9f') {
			int key = keyOf(KANA_KEYS.charAt(c - '\uff61'));
			return c < '\uff70' ? new int[] {KANA, SHIFT, key} : new int[] {KANA, key};
		}
		return null;
	}

	private static void press(int[] rows, int[] keys) {
		for (int key : keys) {
			rows[key >> 4] |= 1 << (key & 15);
		}
	}

	private void updateHost() {
		Arrays.fill(hostRows, 0);
		for (int i = 0; i < down.length; i++) {
			if (down[i] && keyMap[i] != null) {
				press(hostRows, keyMap[i]);
			}
		}
	}

	private void logKey(int key, String what) {
		if (trace) {
			Format.log("Key", key + (numpad ? " (numpad) " : " ") + what);
		}
		numpad = false;
	}

	private static boolean isRomajiKey(int key) {
		return key >= KeyEvent.VK_A && key <= KeyEvent.VK_Z || key == KeyEvent.VK_MINUS;
	}

	/**
	 * Adds the letter or '-' of key to the romaji input and types what it spells: a spelling in
	 * the table, a doubled consonant as a small tsu, an n before a consonant as n; a start that
	 * spells nothing is dropped.
	 *
	 * @return false for a key that is no letter or '-'
	 */
	private boolean addRomaji(int key) {
		if (!isRomajiKey(key)) {
			romajiInput.setLength(0);
			return false;
		}
		romajiInput.append(Character.toLowerCase((char) key));
		while (romajiInput.length() > 0) {
			String spelt = romajiInput.toString();
			String kana = romajiTable.get(spelt);
			if (kana != null) {
				setName(kana);
				romajiInput.setLength(0);
			} else if (romajiStarts.contains(spelt)) {
				break;
			} else {
				char first = spelt.charAt(0);
				if (first == 'n') {
					setName("\uff9d");
				} else if (spelt.length() > 1 && first == spelt.charAt(1) && "aiueo-".indexOf(first) < 0) {
					setName("\uff6f");
				}
				romajiInput.deleteCharAt(0);
			}
		}
		return true;
	}

	/**
	 * The key map of file: the model's map with the file's lines in place of their codes' keys.
	 * A line is a host key code (decimal, or hex with 0x) and the keys it presses together, each
	 * two hex digits (row, bit), separated by tabs; no key leaves the code without one. A field
	 * starting with // ends the line. A missing file, or one with a bad line, gives the model's
	 * map.
	 */
	private int[][] loadKeyMap(File file) {
		if (file == null || !file.isFile()) {
			Format.log("KEY", "default key map");
			return defaults;
		}
		int[][] map = defaults.clone();
		try (BufferedReader in = Format.openReader(file)) {
			for (ArrayList<String> fields; (fields = readEntry(in)) != null;) {
				int c = Integer.decode(fields.get(0));
				if (c < 0 || c >= VIRTUAL) {
					throw new NumberFormatException("no key code: " + c);
				}
				map[c] = readKeys(fields, 1);
			}
			Format.log("KEY", file.getPath());
			return map;
		} catch (IOException | NumberFormatException e) {
			Format.logError("KEY", e);
			return defaults;
		}
	}

	/**
	 * Takes the touch panel of file: a line is an area, x, y, width and height in screen pixels,
	 * then its label and the keys a press there types together, separated by tabs. A field
	 * starting with // ends the line. null, a missing file or one with a bad line gives no panel.
	 */
	private void loadPanel(File file) {
		panelFile = null;
		panelAreas = null;
		if (file == null || !file.isFile()) {
			Format.log("PNL", null);
			return;
		}
		ArrayList<int[]> areas = new ArrayList<>();
		ArrayList<String> labels = new ArrayList<>();
		ArrayList<int[]> keys = new ArrayList<>();
		try (BufferedReader in = Format.openReader(file)) {
			for (ArrayList<String> fields; (fields = readEntry(in)) != null;) {
				int[] area = new int[4];
				for (int i = 0; i < 4; i++) {
					area[i] = Integer.decode(fields.get(i));
				}
				areas.add(area);
				labels.add(fields.get(4));
				keys.add(readKeys(fields, 5));
			}
		} catch (IOException | RuntimeException e) {
			Format.logError("PNL", e);
			return;
		}
		panelAreas = areas.toArray(new int[0][]);
		panelLabels = labels.toArray(new String[0]);
		panelKeys = keys.toArray(new int[0][]);
		panelFile = file;
		Format.log("PNL", file.getPath());
	}

	/**
	 * The fields of the next line of in that holds any, up to a field starting with //; null at
	 * the end.
	 */
	private static ArrayList<String> readEntry(BufferedReader in) throws IOException {
		for (String line; (line = in.readLine()) != null;) {
			ArrayList<String> fields = new ArrayList<>();
			StringTokenizer tokens = new StringTokenizer(line, "\t");
			while (tokens.hasMoreTokens()) {
				String field = tokens.nextToken();
				if (field.startsWith("//")) {
					break;
				}
				fields.add(field.trim());
			}
			if (!fields.isEmpty()) {
				return fields;
			}
		}
		return null;
	}

	/**
	 * The keys in fields from index from on.
	 */
	private static int[] readKeys(ArrayList<String> fields, int from) {
		int[] keys = new int[fields.size() - from];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = Integer.parseInt(fields.get(from + i), 16);
			if ((keys[i] & ~0xf7) != 0 || keys[i] >> 4 > 14) {
				throw new NumberFormatException("no key: " + fields.get(from + i));
			}
		}
		return keys;
	}

	private int findArea(int x, int y) {
		if (panelAreas != null) {
			for (int i = 0; i < panelAreas.length; i++) {
				int[] a = panelAreas[i];
				if (x >= a[0] && y >= a[1] && x < a[0] + a[2] && y < a[1] + a[3]) {
					return i;
				}
			}
		}
		return -1;
	}
}
