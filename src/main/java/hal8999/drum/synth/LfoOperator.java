/*
 * Generates a phase-stepped oscillator. setFrequency derives a base step from a frequency and the
 * constructor's divisor, and setMultiplier scales it by one of eight factors. Each advance call
 * reads both tables at the current phase and then steps the phase, so scaleSin and scaleCos use
 * the values from the last advance.
 */
package hal8999.drum.synth;

final class LfoOperator {
   private static final int[] multipliers;
   private static final int[] sinTable;
   private static final int[] cosTable;
   private int clockDivisor;
   private int stepBase, stepInc, phase;
   private int sinValue, cosValue;

   static {
      sinTable = new int[256];

      int i;
      for(i = 0; i < 256; ++i) {
         sinTable[i] = (int)(128.0D * Math.sin(0.02454369260617026D * (double)i));
      }

      cosTable = new int[256];

      for(i = 0; i < 256; ++i) {
         // Each entry is centred on 16384 and swings by 64<<8 = 16384, giving values from 0 to
         // 32768.
         cosTable[i] = 16384 + ((int)(64.0D * Math.cos(0.02454369260617026D * (double)i)) << 8);
      }

      multipliers = new int[]{(int)Math.round(150.23996928D), (int)Math.round(209.88297215999998D), (int)Math.round(227.24739072D), (int)Math.round(240.45944832D), (int)Math.round(259.71130368D), (int)Math.round(363.52032768000004D), (int)Math.round(1815.7142016D), (int)Math.round(2725.4587392000003D)};
   }

   LfoOperator(int clockDivisor) {
      this.clockDivisor = clockDivisor;
   }

   final void reset() {
      this.phase = 0;
   }

   final void setFrequency(int frequency) {
      this.stepBase = (frequency << 9) / this.clockDivisor;
   }

   final void setMultiplier(int index) {
      // The factor is in 512ths: stepBase 512 with factor 150 gives a step of 150.
      this.stepInc = this.stepBase * multipliers[index & 7] >>> 9;
   }

   final void advance() {
      // Phase is 21 bits wide, and its top 8 bits index the 256-entry tables.
      int index = this.phase >>> 13;
      this.sinValue = sinTable[index];
      this.cosValue = cosTable[index];
      this.phase = this.phase + this.stepInc & 2097151;
   }

   final int scaleSin(int value) {
      return this.sinValue * value;
   }

   final int scaleCos(int shift) {
      return this.cosValue >>> shift;
   }
}
