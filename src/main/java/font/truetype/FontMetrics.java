package font.truetype;


/**
 * Metrics shared between tables while a font is read or built.
 */
public final class FontMetrics
{

	int  checkSumAdjustment;

	/**
	 * Bounds start at opposite extremes so the first value seen replaces both.
	 */
	int  xMin = 32767;

	int  xMax = Short.MIN_VALUE;

	int  yMin = 32767;

	int  yMax = Short.MIN_VALUE;

	int  maxPoints;

	/**
	 * The head table's indexToLocFormat: 0 for 2-byte loca entries, 1 for 4-byte ones.
	 */
	int  indexToLocFormat;

	/**
	 * numOfLongHorMetrics of hhea and hmtx.
	 */
	int  numOfLongHorMetrics;

	/**
	 * The cap height, the top of 'H'.
	 */
	int  capHeight;

	int[] glyphOffsets;

	int[] advanceWidths;

	int[] leftSideBearings;

	int  numGlyphs;

	int  advanceWidthMax;

	int  minLsb;

	int  yMaxOut;

	int  yMinOut;

	int  xOffset;

	int  macStyle;

	int  flags;

	int  unitsPerEm;

	int xMinBound = 32767;
	int xMaxBound = Short.MIN_VALUE;

	int[] unicodeRanges = new int[4];

	int  firstCharIndex = 0x10000;

	int  lastCharIndex = 0;

	int  italicAngle;

	int  underscoreGlyphIndex = -1;

	int  underlinePosition;
	int  underlineThickness;
	int  strikeoutSize;

	int  underlineThicknessCopy;

	int  hyphenGlyphIndex = -1;

	int  maxContours;

	int  hGlyphIndex = -1;

	int  xHeight;

	int  xGlyphIndex = -1;

	int  strikeoutPosition;

}
