package emu.j80;

import hal8999.core.ClockSource;
import hal8999.display.PixelPanel;
import hal8999.core.display.BaseConfig;
import app.setup.SerialMouse;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

// Mouse device fed by the panel's mouse listener; tracks cursor, buttons and movement.
public final class MouseTracker extends PixelPanel implements ClockSource {
  private int mouseX, mouseY;            // Current cursor position
  private int pressX, pressY;            // Position at the last getPosition() read
  private int lastX, lastY;              // Position at the last takeMovement() read
  private int modifierBits = 0;          // Button bits reported with movement (0x10/0x20)
  /**
   * Active-low button bits: bit 0 is left, bit 1 is right; a press clears its bit and a release
   * sets it again.
   */
  private int buttonState = 0xFF;
  private int buttonDown;
  private SerialMouse receiver;

  public final void mouseExited(MouseEvent e) { buttonDown = 0; recenterMouse(e); }
  public final void mouseEntered(MouseEvent e) { pressX = lastX = mouseX = e.getX(); pressY = lastY = mouseY = e.getY(); }
  public final void mouseReleased(MouseEvent e) {
    if ((e.getModifiers() & InputEvent.BUTTON1_MASK) > 0) { buttonState |= 0x01; modifierBits &= 0x10; } // left
    else { buttonState |= 0x02; modifierBits &= 0x20; } // right
    if (receiver!=null) receiver.resetTimer();
    buttonDown=0; }
  public final void mousePressed(MouseEvent e) {
    if ((e.getModifiers() & InputEvent.BUTTON1_MASK) > 0) { buttonState &= 0xFE; modifierBits |= 0x20; } // left
    else { buttonState &= 0xFD; modifierBits |= 0x10; } // right
    if (receiver!=null) receiver.resetTimer();
    // Stays 1 until a release or the cursor leaves the panel.
    buttonDown=1; super.mousePressed(e); }
  public final void mouseMoved(MouseEvent e) {
    mouseX = e.getX();
    mouseY = e.getY();
    if (receiver!=null) receiver.resetTimer();
  }
  public final void mouseDragged(MouseEvent e) {
    mouseX = e.getX();
    mouseY = e.getY();
    if (receiver!=null) receiver.resetTimer();
  }

	public MouseTracker(EmulatorWindow host, BaseConfig state) { super(host, state); }
	public final void setActive(boolean active) { super.setListenMask(1, active); }

    public final int getPadState(boolean cSha, int vShi, int xShi, int yShi) {
      // Both divisors must be nonzero.
      if (cSha || buttonDown == 0) return 0xFFFFFF00;

      // Division binds before +, and + before <<, so the X term is (x / vShi + 6) << 8.
      return toPixelY(mouseX, mouseY) / xShi << 16
           | toPixelX(mouseX, mouseY) / vShi + 6 << 8
           | buttonDown;
    }

  // Packs button, Y position (with overflow flag) and X position into one word.
  public final int getStatus(boolean cSha, boolean isRow) {
    if (cSha) return 0;
    int v = isRow
          ? toPixelY(mouseX, mouseY)
          : toPixelY(mouseX, mouseY) >>> 1;

    // Bit 13 flags a row above 255, since only the low 8 bits of it are kept in bits 16 to 23.
    return (v > 0xFF
      ? 0x2000 : 0)
      | buttonDown << 15
      | (v & 0xFF) << 16
      | toPixelX(mouseX, mouseY);
  }

  public final void setReceiver(ClockSource l) {
    if (l==null) {
      super.setListenMask(2, false);
      receiver = null;
    } else {
      receiver = (SerialMouse) l;
      super.setListenMask(2, true);
      // Rebase so the first takeMovement() leaves out motion from before the listener was
      // attached.
      lastX = mouseX;
      lastY = mouseY;
    }
  }

  public final int takeMovement() {
    int tx, ty;
    // Rotations 1 and 2 swap the axes and flip one sign.
    switch (rotation) {
      case 1: tx = mouseY - lastY; ty = lastX - mouseX; break;
      case 2: tx = lastY - mouseY; ty = mouseX - lastX; break;
      default: tx = mouseX - lastX; ty = mouseY - lastY;
    }
    // Each call reports only the change since the previous call.
    lastX = mouseX;
    lastY = mouseY;

    // Each delta is split into its low 6 bits and top 2 bits, plus the button bits.
    return 0xFF000040
      | (tx & 0x3F) << 8 | (tx & 0xC0) >>> 6
      | (ty & 0x3F) << 16 | (ty & 0xC0) >>> 4
      | modifierBits;
  }

  public final void setPressing(boolean p) { super.setListenMask(3, p); if (!p) return; pressX = mouseX; pressY = mouseY; }
  public final int getPosition() {
    int tx, ty;
    switch (rotation) {
      case 1: tx = mouseX - pressX; ty = pressY - mouseY; break;
      case 2: tx = pressX - mouseX; ty = mouseY - pressY; break;
      // Here the unrotated case takes tx from Y and ty from X.
      default: tx = pressY - mouseY; ty = pressX - mouseX;
    }
    pressX = mouseX;
    pressY = mouseY;

    // Each delta's two nibbles go into the low nibbles of separate bytes.
    return 0xF0F0F0F0 |
      ((ty & 0x00F) << 8) | ((ty & 0x0F0) >>> 4) |
      ((tx & 0x00F) << 24) | ((tx & 0x0F0) << 12);
  }

  public final int getButtons() { return buttonState; }
}
