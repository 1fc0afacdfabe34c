/*
 * Counts cycles down and, whenever the budget runs out, adds period back and sets status value 2;
 * tick reports whether any status bit selected by mask is set.
 */
package hal8999.drum.synth;

public final class Timer {
   public int counterValue, status, mask, period, remaining, prescaler;
   public final int maxValue;

   public Timer(int clock, int rate, int volume) {
      this.maxValue = 2044;
      this.reset();
   }

   public final void reset() {
      this.counterValue = this.status = this.mask = this.period = this.remaining = this.prescaler = 0;
   }

   public final boolean tick(int cycles) {
      if ((this.remaining -= cycles) <= 0) {
         // Adding rather than reloading keeps the overshoot: remaining 3, cycles 5 and period 10
         // give 8.
         this.remaining += this.period;
         this.status |= 2;
      }

      if ((this.status & this.mask) > 0) {
         return true;
      } else {
         return false;
      }
   }
}
