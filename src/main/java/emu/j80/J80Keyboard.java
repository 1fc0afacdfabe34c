/*
 * Maps keyboard indices to resource paths, default CRT colours and Settings tables of model names,
 * and routes key presses to the emulator. Non-negative codes go to keyTarget as key down and key
 * up. Negative codes are lock keys: their keyStates entry steps 1, 2, 0 across two press and
 * release cycles, switching the window's lock state on and then off.
 */
package emu.j80;

import hal8999.core.ClockSource;
import hal8999.display.MenuSink;
import font.truetype.Settings;

import java.awt.Color;

// Keyboard and model settings for the PC-8001/PC-8801 machines.
public final class J80Keyboard extends MenuSink {
  private static final String[] keyboardPaths = new String[] { "/res/keyboard/pc8001", "/res/keyboard/pc8002", "/res/keyboard/pc8003", "/res/keyboard/pc8801", "/res/keyboard/pc8802", "/res/keyboard/pc8803" };
  private static final Color[] defaultColors = { new Color(0x40342C), new Color(0x40342C), new Color(0xFFF0E0), new Color(0x303020), new Color(0xFFFFF0), new Color(0xF0F0E8) };

  public static final String getKeyboardPath(final int i) { return keyboardPaths[i]; }
  /**
   * A crt of -1 picks the model's default colour, so getColor(2, -1) yields 0xFFF0E0; any other
   * value is taken as an RGB int.
   */
  public static final Color getColor(final int model, final int crt) { return crt == -1 ? defaultColors[ model ] : new Color(crt); }
  /**
   * Each case puts a model name at the slot of each model that keyboard serves, with null
   * elsewhere, and passes an index; values outside 0 to 6 return null.
   */
  public static final Settings getKeyTable(final int whichKeyboard) {
    Settings s = null;
    switch (whichKeyboard) {
      case 0: s = new Settings(new String[] { "PC-8001", "PC-8001mkII", "PC-8001mkIISR", "PC-8801", "PC-8801mkII/SR", null }, 0); break;
      case 1: s = new Settings(new String[] { null, "PC-8001mkII", "PC-8001mkIISR", null, null, null }, 1); break;
      case 2: s = new Settings(new String[] { null, null, "PC-8001mkIISR", null, "PC-8801mkII/SR", null }, 2); break;
      case 3: s = new Settings(new String[] { null, null, null, "PC-8801", null, null }, 3); break;
      case 4: s = new Settings(new String[] { null, null, null, null, "PC-8801mkII/SR", null }, 4); break;
      case 5: s = new Settings(new String[] { null, null, null, null, "PC-8801mkII/SR", null }, 4); break;
      case 6: s = new Settings(new String[] { null, null, null, null, null, "PC-8801(serial)" }, 5); break;
    } return s;
  }

  private EmulatorWindow owner;

  public J80Keyboard(final EmulatorWindow owner, final ClockSource cs, final String modelName, final String keyboardOffset, final Color crt) {
    super(owner, cs, modelName, keyboardOffset, crt);
    this.owner = owner;
  }

  // Negative codes are special keys handled by the window; others go to the key target.
  protected final boolean pressKey(final int i, final long keyToDefine, final boolean isSmallManner) {
    if (keyToDefine < 0) {
      owner.setLockState((int)keyToDefine, true);
      // State 2 means an earlier release has latched this lock key, so the press only asserts the
      // lock again.
      if (keyStates[ i ] == 2) return true;
      keyStates[ i ] = 1;
      selectedKey = i;
      return false;
    }
    keyTarget.keyDown((int)keyToDefine);
    super.setKeyState(i, 1);
    if (isSmallManner) selectedKey = i;
    return false;
  }

  protected final boolean releaseKey(final int i, final long keyToDefine, final boolean isSmallManner) {
    if (keyToDefine >= 0) {
      // Without isSmallManner the release is ignored and the key's state stays 1.
      if (!isSmallManner) return true;
      super.setKeyState(i, 0);
      if (isKeyEnabled(i)) keyTarget.keyUp((int)keyToDefine);
      return false;
    }
    // The first release latches the key as state 2 and leaves the lock on; the second release
    // clears it to 0 and turns the lock off if the key is enabled.
    if (keyStates[ i ] != 2) { keyStates[ i ] = 2; return true; }
    if (!isSmallManner) return true;
    keyStates[ i ] = 0;
    if (isKeyEnabled(i)) owner.setLockState((int)keyToDefine, false);
    return false;
  }
}
