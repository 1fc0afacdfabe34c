/*
 * Reads and builds the 'loca' table of glyph offsets, one entry more than there are glyphs so that
 * the last marks the end of the glyph data. Entry width comes from fontMetrics.indexToLocFormat,
 * which the head reader or PixelFont must set first. finishLoad derives numGlyphs from the table
 * length and stores it with the offsets in FontMetrics, where HmtxTable.finishLoad expects it.
 */
package font.truetype;

import java.io.BufferedInputStream;
import java.io.IOException;

// TrueType 'loca' table
final class LocaTable extends RequiredTable {
  static boolean matchesLocaTag(int tag) {
    return (tag == 1819239265); // 'loca'
  }
  
  LocaTable(BufferedInputStream in, int tableOffset, int tableLength, int checksum) throws IOException {
    super(in, 1819239265, tableOffset, tableLength, checksum);
  }
  
  LocaTable(FontMetrics fontMetrics, int maxRecursion) {
    // Shift binds looser than addition, so this is (numGlyphs+1) << (format+1); 10 glyphs in
    // format 1 give 11 << 2 = 44 bytes.
    super(1819239265, maxRecursion, ((fontMetrics.numGlyphs+1) << fontMetrics.indexToLocFormat+1));
    
    // indexToLocFormat: 0 gives 2-byte entries and 1 gives 4-byte ones.
    final int bytesNeeded = (fontMetrics.indexToLocFormat+1) << 1;
    final int[] offsets = fontMetrics.glyphOffsets;
    for (int index = 0; index <= fontMetrics.numGlyphs; index++) {
      writeUnsigned(offsets[index], bytesNeeded);
    }
    
    close();
  }
  
  final void finishLoad(FontMetrics fontMetrics) {
    final int bytesNeeded = (fontMetrics.indexToLocFormat+1) << 1;
    // Reverses that size: 44 bytes at 4 bytes per entry give 11 entries, hence 10 glyphs.
    final int numGlyphs = (length / bytesNeeded) - 1;
    
    final int[] offsets = new int[numGlyphs+1];
    
    for (int index = 0; index < numGlyphs; index++) {
      offsets[index] = read(bytesNeeded);
    }
    offsets[numGlyphs] = read(bytesNeeded);
    
    fontMetrics.numGlyphs = numGlyphs;
    fontMetrics.glyphOffsets = offsets;
  }
  
  final void dump(FontMetrics fontMetrics) {
    Dump.number("numGlyphs", fontMetrics.numGlyphs);
    Dump.text("indexToLocFormat", HeadTable.locFormats[fontMetrics.indexToLocFormat]);
    
    System.out.println("\t==============================================================");
    
    int format = fontMetrics.indexToLocFormat, numGlyphs = fontMetrics.numGlyphs;
    
    pos = 0;
    int bytesNeeded = (format+1) << 1;
    int offset = read(bytesNeeded);
    int length = 0;
    
    final int end = numGlyphs - 1;
    
    int index;
    for (index = 0; index < numGlyphs; index++) {
      int nextOffset = read(bytesNeeded);
      
      if (index < 8 || index >= end) {
        if (index >= 8) System.out.println("\t : (trace = false)");
        // Equal neighbouring offsets mean a glyph with no outline data, shown with asterisks
        // instead of a length.
        if (nextOffset == offset) {
          System.out.println("\tidx = " + Format.pad(' ', index, 5) + "    offset     = " + Format.pad(' ', offset, 8) + "    **********");
        } else {
          length = nextOffset - offset;
          System.out.println("\tidx = " + Format.pad(' ', index, 5) + "    offset     = " + Format.pad(' ', offset, 8) + "    length = " + Format.pad(' ', length, 4));
        }
      }
      
      offset = nextOffset;
    }
    
    System.out.println("\t- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - ");
    // The final entry has no glyph of its own, so it is printed separately as the end offset.
    System.out.println("\tidx = " + Format.pad(' ', numGlyphs, 5) + "    offset     = " + Format.pad(' ', offset, 8) + "    << extra >>");
  }
}
