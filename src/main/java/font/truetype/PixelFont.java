/*
 * Turns packed bitmap glyphs into TtfOptions settings and FontMetrics for a TrueType font. Both
 * public constructors run the private base constructor first, which builds every PixelGlyph and
 * fills the glyph offsets and metric arrays. They then set intValues, charValues, codePageRanges
 * and stringValues, taking either a 256-char table from Dump.charMap with glyph names or copied
 * chars with labels.
 */
package font.truetype;

public final class PixelFont extends TtfOptions {
  public PixelFont(FontMetrics fontMetrics, int maxRecursion, long created, long modified, int[][] packedGlyphs, String[] glyphNames) {
    this(fontMetrics, 0, created, modified, packedGlyphs);
    
    intValues = new int[][] { { 1,0,0,0 }, { 3,0,1041,4 } };
    charValues = new char[intValues.length][];
    charValues[1] = new char[256];
    System.arraycopy(Dump.charMap, 0, charValues[1], 0, 256);
    
    codePageRanges = 0x8000_0000_8000_0000L;
    
    stringValues = new String[intValues.length][];
    for (int i = 0; i < stringValues.length; i++) stringValues[i] = glyphNames;
  }
  
  public PixelFont(FontMetrics fontMetrics, int maxRecursion, long created, long modified, int[][] packedGlyphs, char[] glyphNames, String[] subfamilyLabels) {
    // glyphNames reaches the private constructor as its subfamilyLabels parameter and is copied
    // into charValues[1].
    this(fontMetrics, 0, created, modified, packedGlyphs, glyphNames);
    
    stringValues = new String[intValues.length][];
    for (int i = 0; i < stringValues.length; i++) stringValues[i] = subfamilyLabels;
  }
  
  private PixelFont(FontMetrics fontMetrics, int maxRecursion, long created, long modified, int[][] packedGlyphs, char[] subfamilyLabels) {
    this(fontMetrics, maxRecursion, created, modified, packedGlyphs);
    
    intValues = new int[][] { { 1,0,0,0 }, { 3,1,1041,4 } };
    charValues = new char[intValues.length][];
    final int len = subfamilyLabels.length;
    charValues[1] = new char[len];
    System.arraycopy(subfamilyLabels, 0, charValues[1], 0, len);
    
    codePageRanges = 0x0000_0000_0002_0000L;
  }
  
  private PixelFont(FontMetrics fontMetrics, int maxRecursion, long created, long modified, int[][] packedGlyphs) {
    // PixelGlyph takes cell width from version (1024), height from headerSize (2048) and the shift
    // below the baseline from flags (512), so an 8x16 grid gets 128x128-unit pixels.
    headerSize = 2048;
    
    version = headerSize / 2;
    
    flags = headerSize / 4;
    
    int numGlyphs = packedGlyphs.length;
    fontMetrics.numGlyphs = numGlyphs;
    fontMetrics.numOfLongHorMetrics = numGlyphs;
    fontMetrics.advanceWidths = new int[numGlyphs];
    fontMetrics.leftSideBearings = new int[numGlyphs];
    fontMetrics.glyphOffsets = new int[numGlyphs+1];
    
    glyphs = new Glyph[numGlyphs];
    
    // Each glyph starts where the previous glyph's length ends; the extra final entry is the
    // total, as loca needs.
    int offset = 0;
    for (int index = 0; index < numGlyphs; index++) {
      fontMetrics.glyphOffsets[index] = offset;
      glyphs[index] = new PixelGlyph(fontMetrics, this, packedGlyphs[index], index);
      offset += glyphs[index].length;
    }
    fontMetrics.glyphOffsets[numGlyphs] = offset;
    
    // Must follow the loop because the '_' glyph sets thickness and position; a thickness of 256
    // becomes 128, the underline drops by 320 and the strikeout by 64.
    final int thickness = fontMetrics.underlineThickness;
    fontMetrics.underlineThickness = thickness / 2;
    fontMetrics.underlinePosition -= thickness + thickness/4;
    fontMetrics.strikeoutPosition -= thickness / 4;
    
    this.maxRecursion = maxRecursion;
    this.minTimestamp = created;
    this.maxTimestamp = modified;
    
    // Format 1 selects 4-byte loca entries.
    fontMetrics.indexToLocFormat = 1;
    fontMetrics.italicAngle = 0;
    
    ySubscriptXSize = headerSize / 4;
    ySubscriptYSize = headerSize / 4;
    
    nameFlags = 0;
    
    ySubscriptYOffset = -fontMetrics.yMin;
    
    ySuperscriptXSize = ySubscriptXSize;
    ySuperscriptYSize = ySubscriptYSize;
    hintFlags = 0;
    
    ySuperscriptYOffset = fontMetrics.yMax;
    
    dumpFlags = 0;
    
    panose[0] = 0;
  }
}
