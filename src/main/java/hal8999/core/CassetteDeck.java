package hal8999.core;

import hal8999.core.display.BaseConfig;
import hal8999.tape.convert.CasConverter;
import hal8999.tape.convert.CasSink;
import font.truetype.ConfigException;
import font.truetype.Format;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;

/**
 * The data recorder: a player for a tape made from a file (a .cas tape script, or one file of a
 * kind the script takes: .bin .bas .cmu .n80 .tk8 .t88, anything else as a raw .cmt), and a
 * recorder that adds the bytes written while the motor runs to a .cmt file. The subclass times the
 * bytes and keeps the USART status through the hooks.
 */
public abstract class CassetteDeck {
	protected CasSink tape;
	protected boolean playing;
	/**
	 * Read where the line carries no character, and past the end of the tape.
	 */
	private final int fill;
	/**
	 * The tag that picks a tape script's *KEY lines: the system's name.
	 */
	private final String tag;
	private boolean motor;
	private File playFile;
	private File recordFile;
	private OutputStream recorder;
	private int unit;
	private int count;

	public CassetteDeck(BaseConfig config, int fill) {
		this.fill = fill;
		this.tag = config.systemName;
	}

	/**
	 * A tape was loaded, or the head moved to an entry: play starts there. mode is the entry's
	 * format (CasSink.getFormat).
	 */
	protected abstract void loadTape(CasSink tape, int mode);

	protected abstract void clearRxReady();

	protected abstract void updateRxReady(boolean empty);

	protected abstract void clearTxReady();

	protected abstract void setTxReady();

	public void reset() {
		stop();
		updateRxReady(isEmpty());
		if (recorder == null) {
			clearTxReady();
		} else {
			setTxReady();
		}
	}

	public final void setMotor(boolean on) {
		motor = on;
		if (on) {
			playing = tape != null;
		} else {
			stop();
		}
	}

	protected void stop() {
		playing = false;
	}

	public final boolean isEmpty() {
		return tape == null || tape.isEmpty();
	}

	/**
	 * A cell the subclass took from the tape, as the byte the USART receives; receive-ready drops
	 * once the last cell is delivered.
	 */
	protected final int read(int data) {
		tape.deliver();
		updateRxReady(isEmpty());
		return data < 0 ? fill : data;
	}

	protected final void write(int data) {
		if (recorder == null || !motor) {
			return;
		}
		try {
			recorder.write(data);
		} catch (IOException e) {
			Format.logError(getName(true), e);
		}
	}

	// The unit members SoundEngine calls

	public final void configure(BaseConfig config, int unit, int count) {
		this.unit = unit;
		this.count = count;
	}

	public final String getName(boolean index) {
		return (index && count > 1) ? "CMT" + (unit + 1) : "CMT";
	}

	/**
	 * Loads the player with file (null unloads it), to play from entry value (from 1). Returns
	 * file, also when it could not be loaded, which is logged.
	 */
	public final File resolveFile(File file, int value) {
		stop();
		tape = null;
		playFile = null;
		clearRxReady();
		if (file == null) {
			return null;
		}
		CasSink sink = new CasSink();
		try {
			if (file.getName().toLowerCase().endsWith(".cas")) {
				CasConverter.convertFile(sink, file, tag);
			} else {
				// One file is a one-line script.
				CasConverter.convertReader(sink, new BufferedReader(new StringReader(file.getName())), tag,
						file.getAbsoluteFile().getParent());
			}
		} catch (ConfigException e) {
			Format.logError(getName(true), e);
			return file;
		}
		Format.log(getName(true), file);
		tape = sink;
		playFile = file;
		tape.seek(Math.max(value, 1));
		loadTape(tape, tape.getFormat());
		updateRxReady(isEmpty());
		playing = motor;
		return file;
	}

	/**
	 * Records into file from now on, after what it holds (null stops recording). Returns file.
	 */
	public final File resolveBackup(File file) {
		if (recorder != null) {
			try {
				recorder.close();
			} catch (IOException e) {
				Format.logError(getName(true), e);
			}
		}
		recorder = null;
		recordFile = null;
		clearTxReady();
		if (file == null) {
			return null;
		}
		try {
			recorder = new BufferedOutputStream(new FileOutputStream(file, true));
		} catch (IOException e) {
			Format.logError(getName(true), e);
			return file;
		}
		Format.log(getName(true), file);
		recordFile = file;
		setTxReady();
		return file;
	}

	/**
	 * The name of the player's file, or with recorder the recorder's; null when there is none.
	 */
	public final String getText(boolean recorder) {
		File file = recorder ? recordFile : playFile;
		return file == null ? null : file.getName();
	}

	public final String[] getFileList() {
		return tape == null ? null : tape.list();
	}

	/**
	 * The key map the tape's script names (*KEY), or null.
	 */
	public final String getKeymapName() {
		return tape == null ? null : tape.keyName;
	}

	/**
	 * The touch panel the tape's script names (*PNL), or null.
	 */
	public final String getAltName() {
		return tape == null ? null : tape.panelName;
	}

	/**
	 * Moves to entry value (from 1), or with 0 to the next entry and with -1 to the one before.
	 */
	public final void setValue(int value) {
		if (tape == null) {
			return;
		}
		int entry = tape.entryAt();
		tape.seek(value > 0 ? value : (value == 0 ? entry + 1 : entry - 1));
		loadTape(tape, tape.getFormat());
		updateRxReady(isEmpty());
	}

	public final boolean isActive() {
		return playing;
	}

	/**
	 * Puts what was recorded into the file; recording goes on.
	 */
	public final void close() {
		if (recorder == null) {
			return;
		}
		try {
			recorder.flush();
		} catch (IOException e) {
			Format.logError(getName(true), e);
		}
	}
}
