/*
 * Reads and builds the 36-byte 'hhea' table. Reading only pulls numOfLongHorMetrics from offset 34
 * into FontMetrics; building copies font-wide extremes from FontMetrics, which must already hold
 * the values gathered from the glyphs and hmtx data. dump rereads the fields in write order and
 * compares them with FontMetrics.
 */
package font.truetype;

import java.io.BufferedInputStream;
import java.io.IOException;

// TrueType 'hhea' table
final class HheaTable extends RequiredTable {
  static boolean matchesHheaTag(int tag) {
    return (tag == 1751672161); // 'hhea'
  }
  
  HheaTable(FontMetrics fontMetrics, BufferedInputStream in, int tableOffset, int tableLength, int checksum) throws IOException {
    super(in, 1751672161, tableOffset, tableLength, checksum);
    
    // Offset 34 is numOfLongHorMetrics, the last short of the 36-byte table. HmtxTable.finishLoad
    // needs it in numOfLongHorMetrics.
    pos = 34; fontMetrics.numOfLongHorMetrics = readUnsignedShort();
  }
  
  /**
   * The 16 shorts after the version fill bytes 4 to 35, so numOfLongHorMetrics ends up at offset
   * 34, where the reading constructor looks for it.
   */
  HheaTable(FontMetrics fontMetrics, int maxRecursion) {
    super(1751672161, maxRecursion, 36);
    
    writeInt(1<<16); //----------------------------------------- version
    writeShort(fontMetrics.yMaxOut); //-------------------------------- ascent
    writeShort(fontMetrics.yMinOut); //------------------------------ descent
    writeShort(0); //-------------------------------------- lineGap
    writeShort(fontMetrics.advanceWidthMax); //--------------------------------- advanceWidthMax
    writeShort(fontMetrics.minLsb); //---------------------------------- minLeftSideBearing
    // xMinBound is the smallest rightSideBearing and xMaxBound the largest xMaxExtent, each
    // lowered or raised glyph by glyph in PixelGlyph.
    writeShort(fontMetrics.xMinBound); //---------------------------------- minRightSideBearing
    writeShort(fontMetrics.xMaxBound); //------------------------------- xMaxExtent
    // Rise 1 over run 0 gives a vertical caret for upright text.
    writeShort(1); //------------------------------------ caretSlopeRise
    writeShort(0); //---------------------------------------- caretSlopeRun
    writeShort(0); //----------------------------------- caretOffset
    writeShort(0); //---------------------------------------- ( reserved )
    writeShort(0); //---------------------------------------- ( reserved )
    writeShort(0); //---------------------------------------- ( reserved )
    writeShort(0); //---------------------------------------- ( reserved )
    writeShort(0); //--------------------------------------------- metricDataFormat
    // Must equal the number of long entries HmtxTable writes from the same field; on reading,
    // HmtxTable.finishLoad splits its data with this value.
    writeShort(fontMetrics.numOfLongHorMetrics); //------------------------------ numOfLongHorMetrics
    
    close();
  }
  
  /**
   * Reads back from offset 0 and reports mismatches; ascent and descent are compared with yMaxOut
   * and yMinOut, the same fields the builder writes.
   */
  final void dump(FontMetrics fontMetrics) {
    pos = 0;
    Dump.checkHex("version", readInt(), 1<<16, 4, 4);
    Dump.checkValue("ascent", readShort(), fontMetrics.yMaxOut, "glyf", false);
    Dump.checkValue("descent", readShort(), fontMetrics.yMinOut, "glyf", false);
    Dump.checkValue("lineGap", readShort(), 0, null, false);
    Dump.checkValue("advanceWidthMax", readUnsignedShort(), fontMetrics.advanceWidthMax, "hmtx", true);
    Dump.checkValue("minLeftSideBearing", readShort(), fontMetrics.minLsb, "hmtx", true);
    Dump.checkValue("minRightSideBearing", readShort(), fontMetrics.xMinBound, "glyf", true);
    Dump.checkValue("xMaxExtent", readShort(), fontMetrics.xMaxBound, "glyf", true);
    Dump.number("caretSlopeRise", readShort());
    Dump.number("caretSlopeRun", readShort());
    Dump.number("caretOffset", readShort());
    Dump.expect("( reserved )", readUnsignedShort(), 0);
    Dump.expect("( reserved )", readUnsignedShort(), 0);
    Dump.expect("( reserved )", readUnsignedShort(), 0);
    Dump.expect("( reserved )", readUnsignedShort(), 0);
    Dump.expect("metricDataFormat", readUnsignedShort(), 0);
    Dump.number("numOfLongHorMetrics", readUnsignedShort());
  }
}
