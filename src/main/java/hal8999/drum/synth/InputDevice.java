/*
 * Models a device that reports a position over a toggling line. A host ClockSource supplies
 * buttons and position; updateLine latches position bytes and shifts them out as bit 6 changes,
 * while tickDelay counts down the window in which toggles continue the current sequence. connectTo
 * attaches the device to a TimerUnit or Ym2608Target, or detaches it when the name is null.
 * setName logs the change and reports to the host through setPressing; attach supplies the host
 * that updateLine and readValue call.
 */
package hal8999.drum.synth;

import hal8999.core.ClockSource;
import font.truetype.Format;

public class InputDevice {
   public ClockSource host;
   public String deviceName;
   public int lineState, phaseIndex, delay, pos;

   public int readLow() {
      return this.pos & 255;
   }

   public int readValue() {
      return this.host.getButtons();
   }

   public InputDevice() {
      this.reset();
   }

   public void reset() {
      this.lineState = this.phaseIndex = this.delay = 0;
      // With pos at -1, readLow returns 255 until a position is latched.
      this.pos = -1;
   }

   public void exit() {
      this.host = null;
   }

   public void attach(ClockSource host) {
      this.host = host;
      this.setName(this.deviceName);
   }

   public void tickDelay(int cycles) {
      // The countdown stops once delay reaches zero or below.
      if (this.delay <= 0) {
         return;
      }

      this.delay -= cycles;
   }

   // each toggle of bit 6 shifts out the next position byte; after a pause a new position is latched
   public void updateLine(int value) {
      value &= 64;
      if ((this.lineState ^ value) == 0) {
         return;
      }

      this.lineState = value;
      // Once the previous window has run out, any toggle latches a fresh position and starts phase
      // 1 with a 45952-cycle window.
      if (this.delay <= 0) {
         this.pos = this.host.getPosition();
         this.phaseIndex = 1;
         this.delay = 45952;
      } else {
         // Within the window each toggle drops the low byte. After phase 3 the index returns to 0
         // with a shorter 20416-cycle window, and toggles during that window only shift.
         this.pos >>= 8;
         if (this.phaseIndex == 0) {
            return;
         }

         if (this.phaseIndex == 3) {
            this.phaseIndex = 0;
            this.delay = 20416;
         } else {
            ++this.phaseIndex;
            this.delay = 45952;
         }
      }

   }

   public void connectTo(TimerUnit unit, String name) {
      if (name != null) {
         this.setName(name);
         unit.setInputDevice(this);
      } else {
         unit.setInputDevice((InputDevice)null);
         this.setName((String)null);
      }

   }

   public void connectTo(Ym2608Target target, String name) {
      if (name != null) {
         this.setName(name);
         target.setInputDevice(this);
      } else {
         target.setInputDevice((InputDevice)null);
         this.setName((String)null);
      }

   }

   public void setName(String name) {
      if (name != null) {
         if (this.deviceName == null) {
            Format.log(name, "Bus Mouse");
         }
      } else if (this.deviceName != null) {
         Format.log(this.deviceName, (String)null);
      }

      this.deviceName = name;
      if (this.host == null) {
         return;
      }

      this.host.setPressing(name != null);
   }
}
