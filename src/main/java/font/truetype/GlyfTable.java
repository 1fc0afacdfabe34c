/*
 * Holds the raw bytes of the glyf table and the Glyph objects taken from it. After loading,
 * finishLoad cuts the bytes into glyphs by the offsets in fm.glyphOffsets; building the Glyph
 * objects also updates the font-wide bounds in FontMetrics. It then takes underline, strikeout,
 * cap-height and x-height values from the glyph indices that CmapTable stored. The building
 * constructor writes each glyph with contours, and dump prints the accumulated metrics.
 */
package font.truetype;

import java.io.BufferedInputStream;
import java.io.IOException;

final class GlyfTable extends RequiredTable
{
  /**
   * Filled by finishLoad, where zero-length entries stay null, or supplied to the building
   * constructor.
   */
  private Glyph[] glyphs;

	static boolean matchesTag( int tag ) {return ( tag == 1735162214 );} // 'glyf'

  GlyfTable( BufferedInputStream buf, int offset, int len, int csum )
    throws IOException
	{ super( buf, 1735162214, offset, len, csum ); // 'glyf'
	}

  /* --------------------------------------------------------
   *  [glyf] テーブルを作成する。
   * --------------------------------------------------------
   */

  GlyfTable( FontMetrics fm, int length, Glyph[] glyphs1 )
  { super( 1735162214, length ); // 'glyf'

    // Only the first fm.numGlyphs entries are written, and glyphs with no contours add no bytes.
    glyphs = glyphs1;

  { for ( int i = 0; i < fm.numGlyphs; i ++ )
      if ( ! glyphs[i].hasNoContours() ) glyphs[i].writeTo( this );
  }
    
    close(); 
  }

  /* --------------------------------------------------------
   *  Glyph[] glyphs を配列に読み込む
   * --------------------------------------------------------
   */

  final void finishLoad( FontMetrics fm )
  { int[] goffset = fm.glyphOffsets;
    // The offset list has one more entry than there are glyphs; glyph i spans goffset[i] up to
    // goffset[i+1].
    int nGlyph = goffset.length - 1;
    
    final int OFFSET = 0;
    
    glyphs = new Glyph[nGlyph];
    int p = goffset[OFFSET]; 

    { for ( int i = 0; i < nGlyph; i ++ )
      { int q = goffset[i+1];

        // A zero-length glyph stays null, which hasGlyph later treats as absent.
        if ( q == p ) continue;  // 長さ 0 の字形は読まない

        this.pos = p;
        // Glyph reads from the current pos and widens fm's bounds as it goes.
        glyphs[i] = new Glyph( fm, this, fm.advanceWidths[i], fm.leftSideBearings[i] );
        p = q;
      }} 

    // Copied only after every glyph is read, so these are the full-font extremes.
    fm.yMaxOut = fm.yMax;
    fm.yMinOut = fm.yMin;
    fm.xOffset = 0;

    // The underscore glyph's height gives the underline thickness and its top gives the underline
    // position.
    if ( hasGlyph( fm.underscoreGlyphIndex ) )
    { fm.underlineThickness = glyphs[fm.underscoreGlyphIndex].getThickness();
      fm.underlinePosition  = glyphs[fm.underscoreGlyphIndex].getYMax();
    }
    if ( hasGlyph( fm.hyphenGlyphIndex ) )
      fm.strikeoutPosition = glyphs[fm.hyphenGlyphIndex].getYMax();

    // Both heights are the glyph's yMax, measured from the baseline.
    if ( hasGlyph( fm.hGlyphIndex ) )
      fm.capHeight = glyphs[fm.hGlyphIndex].getHeight();
    if ( hasGlyph( fm.xGlyphIndex ) )
      fm.xHeight = glyphs[fm.xGlyphIndex].getHeight();
  }

  // 字形番号が読み込んだ字形を指しているか
  private boolean hasGlyph( int index )
  { return ( index >= 0 ) && ( index < glyphs.length ) && ( glyphs[index] != null );
  }

  // 値のダンプ //
  final void dump( FontMetrics fm )
  { Dump.number( "maxPoints",             fm.maxPoints );
    // fm.flags holds the largest contour count seen while reading glyphs.
    Dump.number( "maxContours",           fm.flags          );
    Dump.number( "xMin",                  fm.xMin           );
    Dump.number( "yMin",                  fm.yMin           );
    Dump.number( "xMax",                  fm.xMax           );
    Dump.number( "yMax",                  fm.yMax           );
    // xMinBound holds the smallest right side bearing found by Glyph.
    Dump.number( "minRightSideBearing",   fm.xMinBound      );
    Dump.number( "xMaxExtent",            fm.xMaxBound      );
	}
}
