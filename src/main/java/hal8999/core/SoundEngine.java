package hal8999.core;

import app.setup.Config;
import hal8999.z80.core.CpuNames;
import hal8999.core.display.BaseConfig;
import font.truetype.Format;

import java.io.File;

/**
 * Runs process on its own thread, then parks it until executing and channelOn[0] both hold;
 * ready is true only while parked.
 */
public abstract class SoundEngine implements Runnable {
	public CassetteDeck[] units;
	private boolean clearOnReset;
	protected boolean limited;
	protected int level;
	private Config device;
	private PrinterOutput printer;
	private DisplayBase display;
	protected ClockSource primary;
	protected ClockSource secondary;
	protected SoundChannel channel;
	private int[][][] matrix;
	/**
	 * -1 marks outputs 1 to 3 as unselected, so the first selectChannel for each always switches.
	 */
	private int[] selected = new int[] {0, -1, -1, -1};
	private boolean[] channelOn;
	private int debugMask;
	private int traceMask;
	protected CpuNames debugger;
	private Thread thread;
	protected volatile boolean running;
	protected volatile boolean executing;
	protected volatile boolean ready;
	private int sleepMs;
	private boolean firstRun = true;
	
	public static final void logState(ClockSource dev) {
		String name = CpuNames.names[dev.getId()];
		String state = dev.getTraceLog();
		Format.log(9, name, state, true);
	}

	public SoundEngine(BaseConfig config) {
		super();
		this.clearOnReset = config.clearRam;
		this.limited = false;
		this.level = config.doubler.value;
		this.matrix = config.slotTables;
		this.channelOn = new boolean[] {true, true, true, true};
		this.debugMask = config.debugOptions.value;
		this.traceMask = config.traceOptions.value;
		this.executing = true;
		this.sleepMs = 10;
	}

	protected final void bind(
		BaseConfig config, 
		Config device,
		DisplayBase display,
		CassetteDeck[] units,
		PrinterOutput printer
	) {
		int length = units == null ? 0 : units.length;
		int count = length;
		for (int i = 0; i < length; ++i) {
			if (units[i] == null) {
				--count;
			}
		}
		// With no non-null unit, all pins are dropped.
		if (count == 0) {
			config.cmtFiles = null;
		}
		else {
			// Pins come in pairs, pair n belonging to unit n; each present unit is configured with
			// the count of present units, and pairs with no unit are cleared.
			for (int i = 0, u = i; i < config.cmtFiles.length; i += 2) {
				if (u < units.length && units[u] != null) {
					units[u].configure(config, u, count);
				}
				else {
					config.cmtFiles[i] = null;
					config.cmtFiles[i + 1] = null;
				}
				u++;
			}
		}
		this.device = device;
		this.display = display;
		this.units = units;
		this.printer = printer;
	}

	public abstract ToneGenerator createGenerator();

	public void bindChannel(BaseConfig config, SoundChannel channel) {
		this.channel = channel;
		selectChannel(1, config.busBoards.value);
		selectChannel(2, config.optBoards.value);
		selectChannel(3, config.prnBoards.value);
	}

	public final void connectOutputs(ClockSource out1, ClockSource out2) {
		// The first run activates out1 with the display state for false; later runs set it idle
		// with the state for true.
		if (firstRun) {
			out1.setBackgroundArgb(display.getBorderColor(!firstRun));
		} else {
			out1.setPanelBackgroundRgb(display.getBorderColor(!firstRun));
		}
		this.primary = out1;
		this.secondary = out2;
	}

	public void disconnect() {
		primary = null;
		secondary = null;
	}

	public final boolean reset() {
		boolean result = false;
		// Only while running; parking the thread first keeps onReset and debugger.reset clear of a
		// pass. Returns false when not running.
		if (running) {
			waitReady();
			onReset(clearOnReset);
			result = debugger.reset();
		}
		return result;
	}

	protected abstract void onReset(boolean clearOnReset);

	public final void exit() {
		waitReady();
		// running false with executing true lets the parked thread leave both loops; exit then
		// polls until it has died.
		running  = false;
		executing = true;
		try {
			while (isRunning()) {
				Thread.sleep(10);
			}
			
		}
		catch (InterruptedException e) {
			Format.warn(null, e);
		}
	}

	protected abstract void onExit();

	public final void waitReady() {
		if (!running) {
			return;
		}
		// Clearing executing keeps the run loop in its wait, so the thread stays parked until
		// setDelay or resume sets it again; the caller blocks until ready.
		executing = false;
		try {
			while (!ready) {
				Thread.sleep(10);
			}
		}
		catch (InterruptedException e) {
			Format.warn(null, e);
		}
	}

	public final void resume() {
		setDelay(10);
	}

	public final void setDelay(int ms) {
		this.sleepMs = ms;
		if (!running) {
			return;
		}
		// While the debugger needs a refresh the thread stays parked; sleepMs is still stored for the
		// next wait.
		if (debugger.needsRefresh() || executing) {
			return;
		}
		executing = true;
	}

	public final boolean togglePause() {
		boolean result = true;
		// While parked the debugger decides; otherwise a busy debugger makes the caller wait for the
		// thread to park, and the result is true.
		if (ready) {
			result = debugger.isDone();
		}
		else if (debugger.isBusy()) {
			waitReady();
		}
		return result;
	}

	public final boolean step(int pos) {
		return debugger.checkFlag(pos);
	}

	public final int setDoubler(int n) {
		waitReady();
		level = n;
		return level;
	}

	public final boolean toggleBoost() {
		waitReady();
		limited = !limited;
		return limited;
	}

	public final boolean toggleClearOnReset() {
		clearOnReset = !clearOnReset;
		return clearOnReset;
	}

	public final File loadCrt(int n, File in) {
		waitReady();
		File result = display.saveScreen(n, in);
		// With the thread stopped, the primary output's state is updated here.
		if (!running && primary != null) {
			primary.setBackgroundArgb(display.getBorderColor(running));
		}
		return result;
	}

	public final int selectCrt(int value) {
		waitReady();
		display.reinitialize(value);
		if (!running && primary != null) {
			primary.setBackgroundArgb(display.getBorderColor(running));
		}
		return value;
	}

	public final boolean toggleNoise() {
		return display.advanceBlink();
	}

	public final void screenShot(File file) {
		display.saveImage(file);
	}

	public final void burstScreenShot(File file, int count, int mixType) {
		display.saveImageRegion(file, count, mixType);
	}

	public final ClockSource getInput() {
		return device;
	}

	public final void releaseKeys() {
		device.setMuted(true);
	}

	public final File loadMap(int index, File file) {
		waitReady();
		return device.getFile(index, file);
	}

	public final String getPanelName() {
		return device.getName();
	}

	public final File loadTyperFile(File file) {
		waitReady();
		return device.resolveFile(file);
	}

	public final void type(String name) {
		waitReady();
		device.setName(name);
	}

	public final void setTypeSpeed(int mode) {
		device.setMode(mode);
	}

	public final boolean toggleBlaster() {
		return device.isReady();
	}

	public final boolean setBlasterRate(int mode) {
		return device.isReadyFor(mode);
	}

	public static File toDirectory(File file) {
		// A regular file comes back as is; anything else yields its parent, which is null for a
		// root.
		if (file.isFile()) {
			return file;
		}
		return file.getParentFile();
	}

	public final String getTapeName(int unit, boolean index) {
		return units[unit].getName(index);
	}

	public final File loadTape(int unit, File file, int value) {
		waitReady();
		return units[unit].resolveFile(file, value);
	}

	public final File setRecorder(int unit, File file) {
		waitReady();
		return units[unit].resolveBackup(file);
	}

	public final String getTapeFile(int unit, boolean index) {
		return units[unit].getText(index);
	}

	public final String[] listTapeEntries(int unit) {
		return units[unit].getFileList();
	}

	public final String getTapeMap(int unit, int index) {
		String result = null;
		// Any other index gives null.
		switch (index) {
			case 0:
				result = units[unit].getKeymapName();
				break;
			case 1:
				result = units[unit].getAltName();
				break;
		}
		return result;
	}

	public final void seekTape(int unit, int value) {
		waitReady();
		units[unit].setValue(value);
	}

	public final void skipTape(int unit) {
		units[unit].reset();
	}

	public final boolean toggleTapePause(int unit) {
		return units[unit].isActive();
	}

	public final File setPrinter(File file) {
		waitReady();
		return printer.setLogFile(file);
	}

	public final String getPrinterName() {
		String result = null;
		// null without a log path; otherwise only the file name.
		if (printer.logPath != null) {
			File file = new File(printer.logPath);
			result = file.getName();
		}
		return result;
	}

	public final boolean selectChannel(int index, int value) {
		// true means nothing changed; false follows a switch.
		if (value == -1) {
			return true;
		}
		if (value == selected[index]) {
			return true;
		}
		waitReady();
		// channelOn[0] stays false during the switch so the run loop cannot resume with an output
		// half set; it turns true again only when all three are on.
		channelOn[index] = false;
		channelOn[0] = false;
		selected[index] = value;
		channel.setOutput(index, value, matrix[index][value]);
		channelOn[index] = true;
		channelOn[0] = channelOn[1] && channelOn[2] &&channelOn[3];
		return false;
	}

	public final void setBank(int h, int index, int param) {
		matrix[h][selected[h]][index] = param;
		channel.setParam(h, index, param);
	}

	public final int getBank(int h, int index) {
		return matrix[h][selected[h]][index];
	}

	public final String getBankName(int h, int type) {
		return channel.describeParam(h, type);
	}

	public final String getSlotLabel(int h, String value) {
		String result = value;
		if (result == null) {
			result = channel.getLabel(h);
		}
		return result;
	}

	public final void setSmooth(int level) {
		channel.setVolume(level);
	}

	public boolean needsPrinterSlot() {
		return false;
	}

	public final boolean toggleDebug(int index) {
		int mask = 1 << index;
		// True when bit index of debugMask is set; for 0 and 1 the debugger may change it. The stored
		// bit becomes the opposite of the result, so mask 0b01 at index 0 returns true and leaves
		// 0b00.
		boolean result = ((debugMask ^ mask) & mask) == 0;
		switch (index) {
			case 0:
				result = checkCodecFlag(0, result);
				break;
			case 1:
				result = checkCodecFlag(1, result);
				break;
		}
		if (result) {
			debugMask &= ~mask;
		}
		else {
			debugMask |= mask;
		}
		return result;
	}

	public final boolean toggleTrace(int index) {
		int mask = 1 << index;
		boolean result = ((traceMask ^ mask) & mask) == 0;
		// applyFlag gives false for indices other than 0 and 1, so their bits end up set.
		result = applyFlag(index, result);
		if (result) {
			traceMask &= ~mask;
		}
		else {
			traceMask |= mask;
		}
		return result;
	}

	public boolean applyFlag(int index, boolean flag) {
		boolean result = false;
		switch (index) {
			case 0:
				device.setFlag(flag);
				result = flag;
				break;
			case 1:
				debugger.setGate(flag);
				result = flag;
				break;
		}
		return result;
	}

	public final void refreshFlags() {
		// Walks bits 7 down to 0 and turns on each flag whose traceMask bit is clear.
		for (int i = 7, mask = 0x80; i >= 0; mask >>>= 1, --i) {
			if ((traceMask & mask) == 0) {
				applyFlag(i, true);
			}
		}
	}

	public abstract void dump(File logFile);

	public abstract void prepare();

	public abstract File saveTo(File in);

	public abstract File loadFrom(File in);

	public final File loadDebugConfig(File f) {
		return debugger.mapFile(f);
	}

	public final String getDebugConfigName() {
		return debugger.getCodecName();
	}

	private boolean checkCodecFlag(int index, boolean flag) {
		boolean result = debugger.computeFlag(index, flag);
		// The debugger update is applied only with the thread parked.
		if (debugger.needsUpdate()) {
			waitReady();
			debugger.applyUpdate();
		}
		return result;
	}

	public final void debugCommand(int codec) {
		this.debugger.setCodec(codec);
	}

	public final CpuNames getDebugger() {
		return this.debugger;
	}

	public final void setConsoleAttributes(String[] table1, String[] table2) {
		this.debugger.setNames(0, table1);
		this.debugger.setNames(1, table2);
	}
	
	private boolean isRunning() {
		if (thread != null && thread.isAlive()) {
			return true;
		}
		return false;
	}
	
	public final void start() {
		// A live thread makes this a no-op.
		if (isRunning()) {
			return;
		}
		thread = new Thread(this);
		thread.start();
	}
	
	public final void run() {
		try {
			onStart(firstRun);
			running = true;
			// Only the first pass waits 250 ms after onStart.
			if (firstRun) {
				Thread.sleep(250L);
			}
			while (running) {
				process();
				firstRun = false;
				// Channel, units and printer are closed and flushed before ready is set, so a
				// caller that waited sees them closed.
				channel.closeChannel();
				if (units != null) {
					for (int i = 0; i < units.length; ++i) {
						if (units[i] != null) {
							units[i].close();
						}
					}
				}
				if (printer != null) {
					printer.close();
				}
				flush();
				ready = true;
				debugger.setState(9);
				// Wait until running is requested again and all channels are set
				while (true) {
					// Both conditions must still hold after sleepMs, so a channel switch or
					// waitReady that starts in that pause keeps the thread parked. exit ends the
					// loops the same way, by setting executing with running false.
					if (executing && channelOn[0]) {
						Thread.sleep(sleepMs);
						if (executing && channelOn[0]) {
							ready = false;
							break;
						}
					}
					Thread.sleep(10L);
				}
			}
		}
		catch (InterruptedException e) {
			Format.warn("VM Thread", e);
		}
		finally {
			// Runs even after an interrupt, so the channel is released when the thread ends.
			channel.exit();
			onExit();
			disconnect();
		}
	}

	protected abstract void onStart(boolean firstRun);

	protected abstract void process() throws InterruptedException;

	protected abstract void flush();
}
