/*
 * Plays one of six percussion samples. The constructor loads each instrument's WAV file once into
 * a shared cache, storing every 16-bit value as a signed log attenuation, and nextSample adds the
 * channel's total attenuation and converts back through a power-of-two table. setLevelBase,
 * setAttenuation and setShift each recompute totalLevel from the three parts, and setAttenuation
 * also picks which stereo sides pass. readOutputRight repeats the value from the last
 * readOutputLeft.
 */
package hal8999.drum.synth;

import hal8999.core.DumpFormats;
import font.truetype.ConfigException;
import font.truetype.Format;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

final class RhythmUnit {
   private static final int[] expTable;
   static final String[] rhythmNames;
   private static final File[] sampleFiles;
   private static final int[][] sampleCache;
   private int totalLevel;
   private int levelBase, attenuation;
   private boolean playing;
   private int[] samples;
   private int samplePos;
   private int leftMask, rightMask;
   private int lastOutput;
   private int shift;

   static {
      expTable = new int[2048];

      for(int i = 0; i < expTable.length; ++i) {
         // Entry i is 65536 * 2^(-i/2048), so the table spans one halving and nextSample applies
         // further halvings with index >>> 11. For example, index 3072 gives expTable[1024] =
         // 46340 >>> 1 = 23170.
         expTable[i] = (int)(65536.0D * Math.pow(2.0D, -0.00048828125D * (double)i));
      }

      rhythmNames = new String[]{"BassDrum", "SnareDrum", "TopCymbal", "Hi-Hat", "TomTom", "Rimshot"};
      sampleFiles = new File[6];
      // slot 6 holds a silent fallback used when a sample cannot be loaded
      sampleCache = new int[7][];
      sampleCache[6] = new int[16];
      Arrays.fill(sampleCache[6], 32768);
   }

   /**
    * Copies only files.length entries. Because each index is cached after its first load, this
    * must run before the first RhythmUnit of that index is built.
    */
   static void setSampleFiles(File[] files) {
      for(int i = 0; i < files.length; ++i) {
         sampleFiles[i] = files[i];
      }

   }

   // reads 16-bit samples and converts them to log-scale attenuation values
   private static int[] loadSamples(String name, File file) {
      if (file == null) {
         Format.log(name, "UnDefined");
         return null;
      } else {
         int[] result = null;
         BufferedInputStream in = null;

         try {
            in = new BufferedInputStream(new FileInputStream(file));
            // Element 2 of readWav's result, halved, is taken as the number of 16-bit
            // little-endian values to read.
            int count = DumpFormats.readWav(name, in, 16)[2] >>> 1;
            double log = Math.log(0.00048828125D);
            result = new int[count];
            int i = 0;

            while(true) {
               if (i >= count) {
                  break;
               }

               int low;
               if ((low = in.read()) == -1) {
                  throw new ConfigException("Found EOF before expected length");
               }

               int high;
               if ((high = in.read()) == -1) {
                  throw new ConfigException("Found EOF before expected length");
               }

               int value;
               // Zero maps to 32768, which nextSample turns into silence. Other values become 2048
               // steps per halving below full scale, negated for negative samples; for example,
               // 16384 gives 22528 * (1/11) = 2048.
               if ((value = high << 8 | low) == 0) {
                  result[i] = 32768;
               } else if (value < 32768) {
                  result[i] = (int)((double)22528 * Math.log((double)value * 3.0517578125E-5D) / log);
               } else {
                  result[i] = -((int)((double)22528 * Math.log((double)(65536 - value) * 3.0517578125E-5D) / log));
               }

               ++i;
            }
         } catch (IOException e) {
            Format.logError(name, e);
            result = null;
         } catch (ConfigException e) {
            Format.logError(name, e);
            result = null;
         } finally {
            if (in != null) {
               try {
                  in.close();
               } catch (IOException e) {
                  Format.logError(name, e);
               }
            }

         }

         if (result == null) {
            return result;
         } else {
            Format.log(name, file);
            return result;
         }
      }
   }

   RhythmUnit(int index, int volume) {
      if (sampleCache[index] == null) {
         sampleCache[index] = loadSamples((new StringBuffer("YM2608[")).append(rhythmNames[index]).append("]").toString(), sampleFiles[index]);
         if (sampleCache[index] == null) {
            // A failed load falls back to slot 6, whose entries of 32768 always play as 0.
            sampleCache[index] = sampleCache[6];
         }
      }

      this.samples = sampleCache[index];
      if (volume >= 0) {
         this.setShift(volume);
      }

   }

   final void reset() {
      this.playing = false;
      this.samplePos = 0;
      this.setLevelBase(63);
      this.setAttenuation(0);
      // These run after setAttenuation(0), which has just cleared both masks, so both sides end up
      // enabled.
      this.leftMask = -1;
      this.rightMask = -1;
      this.lastOutput = 0;
   }

   final void setPlaying(boolean playing) {
      this.playing = playing;
      if (playing) {
         this.samplePos = 0;
      }

   }

   final void setLevelBase(int value) {
      this.levelBase = value << 8;
      this.totalLevel = this.levelBase + this.attenuation + this.shift;
   }

   final void setAttenuation(int value) {
      // The low five bits are inverted, so 31 adds nothing and 0 adds 31 << 8 = 7936, at 256 per
      // step or an eighth of a halving.
      this.attenuation = (~value & 31) << 8;
      this.totalLevel = this.levelBase + this.attenuation + this.shift;
      this.leftMask = (value & 128) == 128 ? -1 : 0;
      this.rightMask = (value & 64) == 64 ? -1 : 0;
   }

   final int nextSample() {
      if (!this.playing) {
         return 0;
      } else {
         int value = this.samples[this.samplePos++];
         // Reaching the end stops playback; setPlaying(true) restarts from the first entry.
         if (this.samplePos == this.samples.length) {
            this.playing = false;
         }

         if (value > 0) {
            int index;
            // An index of 32768 or more means 16 or more halvings and outputs 0. With totalLevel
            // 0, entry 2048 gives 65536 >>> 1 = 32768; negative entries add their magnitude and
            // negate the result.
            if ((index = value + this.totalLevel) >= 32768) {
               return 0;
            } else {
               return expTable[index & 2047] >>> (index >>> 11);
            }
         } else {
            int index;
            return (index = this.totalLevel - value) >= 32768 ? 0 : -(expTable[index & 2047] >>> (index >>> 11));
         }
      }
   }

   final int readOutputLeft() {
      return (this.lastOutput = this.nextSample()) & this.leftMask;
   }

   final int readOutputRight() {
      return this.lastOutput & this.rightMask;
   }

   // a volume of 0 attenuates the output to silence
   final void setShift(int volume) {
      if (volume == 0) {
         this.shift = 32768;
      } else {
         // Each volume step below 5 adds 2048, one halving; volume 5 adds nothing.
         this.shift = (0 + (5 - volume)) * 2048;
      }

      this.totalLevel = this.levelBase + this.attenuation + this.shift;
   }
}
