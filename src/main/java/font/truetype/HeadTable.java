/*
 * Reads and builds the 54-byte 'head' table on RequiredTable's buffer, steering the read and write
 * helpers with pos. Reading records checkSumAdjustment and hands indexToLocFormat to FontMetrics;
 * building writes each field from FontMetrics and TtfOptions with the adjustment left at zero.
 * writeTo and copyTo later patch offset 8 from fontMetrics.checkSumAdjustment, which must hold its
 * final value by then. dump rereads the fields from offset 0 in write order.
 */
package font.truetype;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

// TrueType 'head' table
final class HeadTable extends RequiredTable {
  /**
   * Indexed by indexToLocFormat in dump here and in LocaTable, so only the values 0 and 1 have a
   * label.
   */
  static final String[] locFormats = { "0 (short format)", "1 (long format)" };
  
  static boolean matchesHeadTag(int tag) {
    return (tag == 1751474532); // 'head'
  }
  
  HeadTable(FontMetrics fontMetrics, BufferedInputStream in, int tableOffset, int tableLength, int checksum) throws IOException {
    super(in, 1751474532, tableOffset, tableLength, checksum);
    
    // Offset 8 follows version and fontRevision. Offset 50 is indexToLocFormat, which is kept in
    // fontMetrics.indexToLocFormat and later picks the loca entry width.
    pos = 8; checkSumAdjustment = readInt();
    pos = 50; fontMetrics.indexToLocFormat = readUnsignedShort();
  }
  
  /**
   * Field order and widths must match the offsets the reader uses: version, fontRevision and the
   * adjustment are ints at 0, 4 and 8, and indexToLocFormat lands at offset 50 of the 54 bytes.
   */
  HeadTable(FontMetrics fontMetrics, int maxRecursion, TtfOptions options) {
    super(1751474532, maxRecursion, 54);
    
    checkSumAdjustment = 0;
    writeInt(1<<16); //----------------------------------------- version
    writeInt(options.maxRecursion); //------------------------------- fontRevision
    writeInt(checkSumAdjustment); //------------------------------- checkSumAdjustment
    writeInt(1594834165); //---------------------------------------- magicNumber
    writeShort(0); //------------------------------------------------ flags
    writeShort(options.headerSize); //-------------------------------- unitsPerEm
    writeLong(options.minTimestamp); //------------------------------- created
    writeLong(options.maxTimestamp); //------------------------------- modified
    writeShort(fontMetrics.xMin); //------------------------------------- xMin
    writeShort(fontMetrics.yMin); //------------------------------------- yMin
    writeShort(fontMetrics.xMax); //------------------------------------- xMax
    writeShort(fontMetrics.yMax); //------------------------------------- yMax
    // Any non-zero italicAngle sets bit 1 (value 2); an upright font writes 0.
    writeShort( fontMetrics.italicAngle == 0 ? 0 : 2 ); //---------------- macStyle
    writeShort(8); //------------------------------------------------- lowestRecPPEM
    writeShort(2); //-------------------------------------------- fontDirectionHint
    writeShort(fontMetrics.indexToLocFormat); //--------------------------------- indexToLocFormat
    writeShort(0); //----------------------------------------- glyphDataFormat
    
    close();
  }
  
  private static final String[] styleNames = { "bold", "italic", "underline", "outline", "shadow", "condensed (narrow)", "extended" };
  
  private int checkSumAdjustment;
  
  /**
   * Returns the base checksum minus the adjustment last stored, which is zero after building and
   * the fontMetrics value after writeTo or copyTo.
   */
  final int calcChecksum() {
    return super.calcChecksum() - checkSumAdjustment;
  }
  
  /**
   * Rewrites offset 8 before the base class emits the bytes, so the output carries the current
   * fontMetrics.checkSumAdjustment; pos must be reset because writeInt writes at pos.
   */
  final void writeTo(BufferedOutputStream out, FontMetrics fontMetrics) throws IOException {
    checkSumAdjustment = fontMetrics.checkSumAdjustment;
    pos = 8; writeInt(checkSumAdjustment);
    super.writeTo(out, fontMetrics);
  }
  
  /**
   * Same patch of offset 8 as writeTo, then returns whatever the base copy returns.
   */
  final int copyTo(int[] indexBuffer, int index, FontMetrics fontMetrics) {
    checkSumAdjustment = fontMetrics.checkSumAdjustment;
    pos = 8; writeInt(checkSumAdjustment);
    return super.copyTo(indexBuffer, index, fontMetrics);
  }
  
  final void dump(FontMetrics fontMetrics) {
    pos = 0;
    Dump.checkHex("version", readInt(), 1<<16, 4, 4);
    Dump.text("fontRevision", "0x" + Format.toHex(readInt(), 4, 4));
    Dump.checkHex("checkSumAdjustment", readInt(), fontMetrics.checkSumAdjustment, 4, null);
    Dump.checkHex("magicNumber", readInt(), 1594834165, 4, 8);
    Dump.text("flags", "0b" + Format.toBinary(readUnsignedShort(), 2, 4));
    Dump.text("unitsPerEm", "1em = " + readUnsignedShort() + "units");
    Dump.text("created", Dump.formatDate(readLong()));
    Dump.text("modified", Dump.formatDate(readLong()));
    Dump.checkValue("xMin", readShort(), fontMetrics.xMin, "glyf", true);
    Dump.checkValue("yMin", readShort(), fontMetrics.yMin, "glyf", true);
    Dump.checkValue("xMax", readShort(), fontMetrics.xMax, "glyf", true);
    Dump.checkValue("yMax", readShort(), fontMetrics.yMax, "glyf", true);
    Dump.flags("macStyle", readUnsignedShort(), styleNames, 1, 4);
    Dump.number("lowestRecPPEM", readUnsignedShort());
    Dump.number("fontDirectionHint", readShort());
    Dump.text("indexToLocFormat", locFormats[readUnsignedShort()]);
    Dump.expect("glyphDataFormat", readUnsignedShort(), 0);
  }
}
