package hal8999.core;

import java.io.File;

/**
 * A device that another part is wired to. Each group of methods is one role; an implementor
 * overrides the methods of its roles. The defaults behave as if nothing were connected: reads
 * give what an open bus gives and writes are ignored.
 */
public interface ClockSource {

	// ---- peer of an 8255 (PpiChip) ----

	default void resetPpi() {
	}

	default int readPpiA(int ch) {
		return 0xff;
	}

	default int readPpiB(int ch) {
		return 0xff;
	}

	default int readPpiC(int ch) {
		return 0xff;
	}

	default void writePpiA(int ch, int value) {
	}

	default void writePpiB(int ch, int value) {
	}

	/**
	 * Bits clear in mask are the ones port C drives.
	 */
	default void writePpiC(int ch, int value, int mask) {
	}

	// ---- serial channel behind the 8251 (PpiHost) ----

	default int readData(int control) {
		return 0xff;
	}

	default void writeData(int value) {
	}

	default int getStatus() {
		return 0;
	}

	/**
	 * Advances the device by cycles.
	 */
	default void tick(int cycles) {
	}

	default void clearReads() {
	}

	default void setActive(boolean active) {
	}

	// ---- host of the serial mouse ----

	/**
	 * The next movement packet; -1 when there is none.
	 */
	default int takeMovement() {
		return -1;
	}

	/**
	 * null disconnects the receiver.
	 */
	default void setReceiver(ClockSource receiver) {
	}

	// ---- bus mouse ----

	/**
	 * Active-low button bits.
	 */
	default int getButtons() {
		return 0xff;
	}

	default int getPosition() {
		return -1;
	}

	default void setPressing(boolean connected) {
	}

	// ---- light pen (enabled by setActive) ----

	default int getPadState(boolean cSha, int vShi, int xShi, int yShi) {
		return 0xffffff00;
	}

	default int getStatus(boolean cSha, boolean isRow) {
		return 0;
	}

	// ---- screen ----

	default void setPixels(int[] pixels, int defaultColor) {
	}

	default void exit() {
	}

	default void setBackgroundColor(int color) {
	}

	default void fillWith(int color) {
	}

	default void setViewport(int panWidth, int panHeight, boolean isModified) {
	}

	default void markDirty(int x, int y) {
	}

	default void markRowsDirty(int startY) {
	}

	default void flushDirty(int background) {
	}

	default void flushAll(int background) {
	}

	default void setBackgroundRgb(int color) {
	}

	default void setBackgroundArgb(int color) {
	}

	default void setPanelBackgroundRgb(int color) {
	}

	default void saveScreenshot(File reference) {
	}

	default void startScreenshots(File reference, int number, int mixType, boolean isMean) {
	}

	// ---- pointer events on the screen ----

	default String toolTipAt(int x, int y) {
		return null;
	}

	default void pressedAt(int x, int y) {
	}

	// ---- settings shown by the window ----

	default void restoreSettings(int state, int basic, int clock) {
	}

	// ---- key input ----

	default void keyDown(int key) {
	}

	default void keyUp(int key) {
	}

	default void markNumpad() {
	}

	default boolean toggleLock(int index) {
		return false;
	}

	default boolean toggleMod() {
		return false;
	}

	default boolean setMod(boolean on) {
		return false;
	}

	default boolean toggleRomaji() {
		return false;
	}

	default String getModLabel() {
		return null;
	}

	default ClockSource getConsole() {
		return null;
	}

	// ---- sound output ----

	default void setMuted(boolean muted) {
	}

	default void setValue(int param, int value) {
	}

	default String getParamName(int param) {
		return null;
	}

	default String getStatusText() {
		return null;
	}

	/**
	 * Advances the device by cycles and returns its next sample; 0 is silence.
	 */
	default int nextSample(int cycles) {
		return 0;
	}

	/**
	 * As nextSample, and keeps the sample for getLastOutput.
	 */
	default int nextSampleKept(int cycles) {
		return 0;
	}

	default int getLastOutput() {
		return 0;
	}

	// ---- processor seen by the monitor ----

	/**
	 * -1 when the device is no processor.
	 */
	default int getId() {
		return -1;
	}

	default String getTraceLog() {
		return "";
	}
}
