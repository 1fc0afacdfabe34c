/*
 * Reads and builds the 'hmtx' table, which holds an advance width and a left side bearing for the
 * first numOfLongHorMetrics glyphs and only a bearing for the rest. finishLoad unpacks the raw
 * bytes into FontMetrics arrays and needs numGlyphs from LocaTable.finishLoad and
 * numOfLongHorMetrics from the hhea reader to be set first. The building constructor writes those
 * arrays back in the same layout, and dump prints a shortened listing.
 */
package font.truetype;

import java.io.BufferedInputStream;
import java.io.IOException;

// TrueType 'hmtx' table
final class HmtxTable extends RequiredTable {
  static boolean matchesHmtxTag(int tag) {
    return (tag == 1752003704); // 'hmtx'
  }
  
  HmtxTable(BufferedInputStream in, int tableOffset, int tableLength, int checksum) throws IOException {
    super(in, 1752003704, tableOffset, tableLength, checksum);
  }
  
  HmtxTable(FontMetrics fontMetrics, int maxRecursion) {
    // Long entries take 4 bytes and the rest 2, so the size is 2*numLong + 2*numGlyphs; 10 glyphs
    // with 4 long entries give 28 = 4*4 + 6*2.
    super(1752003704, maxRecursion, (fontMetrics.numOfLongHorMetrics<<1) + (fontMetrics.numGlyphs<<1));
    
    int numGlyphs = fontMetrics.numGlyphs;
    int numLong = fontMetrics.numOfLongHorMetrics;
    
    int index = 0;
    for (; index < numLong; index++) {
      writeShort(fontMetrics.advanceWidths[index]); // advanceWidth
      writeShort(fontMetrics.leftSideBearings[index]); // leftSideBearing
    }
    for (; index < numGlyphs; index++) {
      writeShort(fontMetrics.leftSideBearings[index]); // leftSideBearing
    }
    
    close();
  }
  
  final void finishLoad(FontMetrics fontMetrics) {
    final int numGlyphs = fontMetrics.numGlyphs;
    final int numLong = fontMetrics.numOfLongHorMetrics;
    
    fontMetrics.advanceWidths = new int[numGlyphs];
    fontMetrics.leftSideBearings = new int[numGlyphs];
    
    final int[] advanceWidths = fontMetrics.advanceWidths;
    final int[] lsbMetrics = fontMetrics.leftSideBearings;
    
    // Entry 0 is read before the loop to seed advanceWidthMax and minLsb, so at least one glyph is
    // needed.
    int advance = advanceWidths[0] = readUnsignedShort();
    fontMetrics.advanceWidthMax = advance;
    int minLsb = lsbMetrics[0] = readShort();
    fontMetrics.minLsb = minLsb;
    
    int index;
    for (index = 1; index < numLong; index++) {
      advance = advanceWidths[index] = readUnsignedShort();
      if (fontMetrics.advanceWidthMax < advance) fontMetrics.advanceWidthMax = advance;
      int lsb = lsbMetrics[index] = readShort();
      if (fontMetrics.minLsb > lsb) fontMetrics.minLsb = lsb;
    }
    
    // the remaining glyphs repeat the last advance width
    for (; index < numGlyphs; index++) {
      advanceWidths[index] = advance;
      int lsb = lsbMetrics[index] = readShort();
      if (fontMetrics.minLsb > lsb) fontMetrics.minLsb = lsb;
    }
  }
  
  /**
   * Lists long entries 0 to 7 and the last one, with a marker line for the gap, then the first and
   * last short entries, whose carried-over advance is marked with an asterisk.
   */
  final void dump(FontMetrics fontMetrics) {
    Dump.number("numGlyphs", fontMetrics.numGlyphs);
    Dump.number("numOfLongHorMetrics", fontMetrics.numOfLongHorMetrics);
    Dump.number("advanceWidthMax", fontMetrics.advanceWidthMax);
    Dump.number("minLeftSideBearing", fontMetrics.minLsb);
    
    System.out.println("\t==============================================================");
    
    int numGlyphs = fontMetrics.numGlyphs;
    int numLong = fontMetrics.numOfLongHorMetrics;
    
    pos = 0;
    int advance = 0;
    
    final int end = numLong - 1;
    
    int index;
    for (index = 0; index < numLong; index++) {
      advance = readUnsignedShort();
      int lsb = readShort();
      
      // With 20 long entries this prints indices 0 to 7, then the marker and index 19.
      if (index < 8 || index >= end) {
        if (index >= 8) System.out.println("\t : (trace = false)");
        System.out.println("\tidx = " + Format.pad(' ', index, 5) + "    advanceWidth =   " + Format.pad(' ', advance, 4) + "    leftSideBearing = " + lsb);
      }
    }
    
    if (numLong == numGlyphs) return;
    
    System.out.println("\t- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - ");
    
    final int start = numLong + 1, very_end = numGlyphs - 1;
    
    for (; index < numGlyphs; index++) {
      int lsb = readShort();
      
      if (index < start || index >= very_end) {
        if (index >= start) System.out.println("\t : (trace = false)");
        System.out.println("\tidx = " + Format.pad(' ', index, 5) + "    advanceWidth = * " + Format.pad(' ', advance, 4) + "    leftSideBearing = " + lsb);
      }
    }
  }
}
