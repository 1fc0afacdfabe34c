/*
 * Settings and data handed to TtfFile's generating constructor and to the table builders. glyphs
 * supplies the outlines, and a negative version changes one word of the post table.
 */
package font.truetype;


public class TtfOptions
{
	Glyph[]  glyphs;

	int version;
	int flags;
	int maxRecursion;
	int headerSize;
	long minTimestamp;
	long maxTimestamp;
	public long codePageRanges;
	int  ySubscriptXSize;
	int  ySubscriptYSize;
	int  nameFlags;
	int  ySubscriptYOffset;
	int  ySuperscriptXSize;
	int  ySuperscriptYSize;
	int  hintFlags;
	int  ySuperscriptYOffset;
	int  dumpFlags;

	int[] panose = new int[10];

	String vendorId = "    ";
	
	public int[][] intValues;
	
	public char[][] charValues;
	public String[][] stringValues;
	
	
}
