/*
 * Reads and builds the 32-byte 'maxp' table of glyph limits. The reading constructor only keeps
 * the bytes; building writes numGlyphs and the point and contour maxima from FontMetrics, which
 * PixelGlyph raises while glyphs are built, so every glyph must exist first. dump checks these
 * against FontMetrics in write order.
 */
package font.truetype;

import java.io.BufferedInputStream;
import java.io.IOException;

// TrueType 'maxp' table
final class MaxpTable extends RequiredTable {
  static boolean matchesMaxpTag(int tag) {
    return (tag == 1835104368); // 'maxp'
  }
  
  MaxpTable(BufferedInputStream in, int tableOffset, int tableLength, int checksum) throws IOException {
    super(in, 1835104368, tableOffset, tableLength, checksum);
  }
  
  MaxpTable(FontMetrics fontMetrics, int maxRecursion) {
    // One 4-byte version and fourteen shorts make up the 32 bytes.
    super(1835104368, maxRecursion, 32);
    
    writeInt(1<<16); //----------------------------------------- version
    writeShort(fontMetrics.numGlyphs); //----------------------------------- numGlyphs
    // maxPoints and flags carry the largest point and contour counts, raised by each
    // PixelGlyph.
    writeShort(fontMetrics.maxPoints); //---------------------------- maxPoints
    writeShort(fontMetrics.flags); //-------------------------------- maxContours
    // PixelGlyph builds only simple outlines, and these component limits are written as zero.
    writeShort(0); //------------------------------- maxComponentPoints
    writeShort(0); //----------------------------- maxComponentContours
    // One zone means no twilight zone, and since PixelGlyph sets instructionLength to zero, the
    // instruction limits that follow are all zero.
    writeShort(1); //----------------------------------------- maxZones
    writeShort(0); //----------------------------- maxTwilightPoints
    writeShort(0); //------------------------------------------- maxStorage
    writeShort(0); //---------------------------------- maxFunctionDefs
    writeShort(0); //--------------------------------- maxInstructionDefs
    writeShort(0); //---------------------------------- maxStackElements
    writeShort(0); //---------------------------------- maxSizeOfInstructions
    writeShort(0); //---------------------------------- maxComponentElements
    writeShort(0); //--------------------------------- maxComponentDepth
    
    close();
  }
  
  /**
   * numGlyphs is checked against the count LocaTable.finishLoad derived, and maxContours against
   * fontMetrics.flags, the field the builder reads it from.
   */
  final void dump(FontMetrics fontMetrics) {
    pos = 0;
    Dump.checkHex("version", readInt(), 1<<16, 4, 4);
    Dump.checkValue("numGlyphs", readUnsignedShort(), fontMetrics.numGlyphs, "loca", true);
    Dump.checkValue("maxPoints", readUnsignedShort(), fontMetrics.maxPoints, "glyf", true);
    Dump.checkValue("maxContours", readUnsignedShort(), fontMetrics.flags, "glyf", true);
    Dump.checkValue("maxComponentPoints", readUnsignedShort(), 0, "glyf", false);
    Dump.checkValue("maxComponentContours", readUnsignedShort(), 0, "glyf", false);
    Dump.number("maxZones", readUnsignedShort());
    Dump.number("maxTwilightPoints", readUnsignedShort());
    Dump.number("maxStorage", readUnsignedShort());
    Dump.number("maxFunctionDefs", readUnsignedShort());
    Dump.number("maxInstructionDefs", readUnsignedShort());
    Dump.number("maxStackElements", readUnsignedShort());
    Dump.number("maxSizeOfInstructions", readUnsignedShort());
    Dump.number("maxComponentElements", readUnsignedShort());
    Dump.number("maxComponentDepth", readUnsignedShort());
  }
}
