/*
 * Parses one glyph record at the current pos of a GlyfTable and widens the FontMetrics bounds and
 * maxima with its values. The run-length flags and delta-coded coordinates are expanded into
 * absolute per-point arrays, and writeTo encodes them back as 16-bit deltas. For a negative
 * contour count only the header is read.
 */
package font.truetype;

class Glyph
{
  protected int xMin, yMin, xMax, yMax;
  /**
   * Derived from the horizontal advance, the left side bearing and the box width.
   */
  protected int rightSideBearing,
                xMaxExtent; 
  /**
   * Zero means an empty outline; a negative value means only the header fields were read.
   */
  protected int contourCount;

  protected int[]  endPtsOfContours;
  protected int    instructionLength,
                   pointCount;
  private int[] instructions; 
  /**
   * Point arrays are 1-based; index 0 stays 0, so the first delta counts from the origin.
   */
  protected int[] flags, xCoords, yCoords;

  int length;
  /**
   * Positive values let CmapTable's builder map a code to this glyph.
   */
  int unicode;

  // ----  glyf テーブル中の glyf[i] データを読み込み、必要な情報を fm に設定する。

  Glyph( FontMetrics fm, GlyfTable t, int xAdvance, int leftSideBearing )
  { contourCount = t.readShort();

    // fm.flags tracks the largest contour count.
    if ( fm.flags < contourCount ) fm.flags = contourCount;
    
    { xMin = t.readShort(); yMin = t.readShort();
      xMax = t.readShort(); yMax = t.readShort();

      // Example: advance 1000, lsb 50, xMin 50, xMax 850 give rsb 1000-50-800 = 150 and extent
      // 50+800 = 850.
      rightSideBearing = xAdvance - leftSideBearing - ( xMax - xMin );
      xMaxExtent = leftSideBearing + ( xMax - xMin );

      if ( fm.xMin > xMin ) fm.xMin = xMin;
      if ( fm.yMin > yMin ) fm.yMin = yMin;
      if ( fm.xMax < xMax ) fm.xMax = xMax;
      if ( fm.yMax < yMax ) fm.yMax = yMax;

      if ( fm.xMinBound > rightSideBearing ) fm.xMinBound = rightSideBearing;
      if ( fm.xMaxBound < xMaxExtent ) fm.xMaxBound = xMaxExtent;
    }

    // Nothing past the header is read for a negative count, and a zero count returns with no point
    // arrays.
    if ( contourCount >= 0 )
    { if ( contourCount == 0 ) return;
      
      { endPtsOfContours = new int[contourCount];

        for ( int i = 0; i < contourCount; i ++ )
          endPtsOfContours[i] = t.readUnsignedShort(); // endPts[]

        // The last contour's end index plus one; endPts {3, 7} give 8 points.
        pointCount = endPtsOfContours[contourCount-1] + 1;

        if ( fm.maxPoints < pointCount )
          fm.maxPoints = pointCount;
      }
      
    { instructionLength = t.readUnsignedShort();
      instructions = new int[instructionLength];

      for ( int i = 0; i < instructionLength; i ++ )
        instructions[i] = t.readByte(); // instructions[]
    }
      
    { flags = new int[pointCount+1];
      // j is the remaining repeat count and f is the flag being repeated.
      int j = 0, f = 0;

      for ( int i = 1; i <= pointCount; i ++ )
        if ( j > 0 ) { flags[i] = f; j --; } // flags[i]
        else
        { f = t.readByte(); flags[i] = f; // flags[i]
          // Bit 3 means the next byte says how many more points reuse this flag. Flag 0x09
          // followed by 2 sets three points.
          if ( (f&8)==8 ) j = t.readByte();
        }
    }
      
    { xCoords = new int[pointCount+1];

      { for ( int i = 1; i <= pointCount; i ++ )
      { int f = flags[i];
        
        // Bit 1 means a one-byte magnitude, with bit 4 giving a plus sign. Without bit 1, bit 4
        // means x is unchanged; otherwise a signed 16-bit delta follows.
        if ( (f&0x02) == 0x02 )
        { if ( (f&0x10) == 0x10 )
            xCoords[i] = xCoords[i-1] + t.readByte();
          else
            xCoords[i] = xCoords[i-1] - t.readByte();
        }
        else if ( (f&0x10) == 0x10 )
          xCoords[i] = xCoords[i-1];
        else 
          xCoords[i] = xCoords[i-1] + t.readShort();
      }}
            
    { yCoords = new int[pointCount+1];

      { for ( int i = 1; i <= pointCount; i ++ )
      { int f = flags[i];
        
        // Same scheme as x, using bits 2 and 5.
        if ( (f&0x04) == 0x04 )
        { if ( (f&0x20) == 0x20 )
            yCoords[i] = yCoords[i-1] + t.readByte();
          else
            yCoords[i] = yCoords[i-1] - t.readByte();
        }
        else if ( (f&0x20) == 0x20 )
          yCoords[i] = yCoords[i-1];
        else
          yCoords[i] = yCoords[i-1] + t.readShort();
      }}            
    }} // xCoords[]
    }
  }

  // ----------------------------------------------------------------------------

  final int getThickness() { return ( yMax - yMin ); }
  final int getYMax() { return yMax; }
  /**
   * The same as getYMax; callers use it as a height above the baseline.
   */
  final int getHeight() { return yMax; }

  /**
   * All fields keep their defaults, so contourCount 0 makes hasNoContours true.
   */
  Glyph() { }

  // 輪郭の定義を持たない
  final boolean hasNoContours() { return ( contourCount == 0 ); }

   /* --------------------------------------------------------
    *  Glyph を glyfTABLE に書き込む。
    * --------------------------------------------------------
    */

	final void writeTo( GlyfTable t )
	{ t.writeShort( contourCount );
    t.writeShort( xMin ); 
    t.writeShort( yMin ); 
    t.writeShort( xMax ); 
    t.writeShort( yMax );

    // Prints a note only; the remaining fields are still written.
    if ( contourCount == 0 )
    { System.out.println( "輪郭定義なし" ); }

	  { for ( int i = 0; i < contourCount; i ++ )
        t.writeShort( endPtsOfContours[i] );
		}

		// Flags are masked with 0xC1, which clears the short-vector, repeat and same bits, so each
		// flag is written once per point and every x and y delta is a full short. Example: 0x37
		// becomes 0x01.
		t.writeShort( instructionLength );
		{ for ( int i = 0; i < instructionLength; i ++ )
        t.writeByte( instructions[i] );
		}

		{ for ( int i = 1; i <= pointCount; i ++ )
        t.writeByte( flags[i] & 0xC1 );
		}

		{ for ( int i = 1; i <= pointCount; i ++ )
        t.writeShort( xCoords[i] - xCoords[i-1] );
		}

		{ for ( int i = 1; i <= pointCount; i ++ )
        t.writeShort( yCoords[i] - yCoords[i-1] );
		}
	}
}
