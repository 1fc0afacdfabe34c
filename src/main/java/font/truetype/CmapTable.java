/*
 * Reads, builds and prints a TrueType cmap table. The reading constructor scans the platform 3
 * format 4 subtables and passes the glyph indices of 'x', 'H', '-' and '_' to FontMetrics through
 * setSpecialGlyph; GlyfTable.finishLoad later uses those indices. The building constructor writes
 * one subtable per options.intValues row, in format 0 or format 4. It first writes placeholder
 * offsets in the header records, then writes the subtable bodies, then patches the real offsets
 * in. dump walks the same layout and prints the header, every format 0 subtable and part of every
 * format 4 subtable.
 */
package font.truetype;

import java.io.BufferedInputStream;
import java.io.IOException;

final class CmapTable extends RequiredTable
{
  /**
   * Indexed by subtable format number, so Dump.check can show a label for formats 0 to 14.
   */
  private static final String[] labels = 
  { "Byte encoding table",        " *** ERROR(1) ***", 
    "High-byte mapping through table", " *** ERROR(3) ***",
    "Segment mapping to delta values", " *** ERROR(5) ***",
    "Trimmed table mapping",      " *** ERROR(7) ***", 
    "mixed 16-bit and 32-bit coverage", " *** ERROR(9) ***",
    "Trimmed array",              " *** ERROR(11) ***", 
    "Segmented coverage",         "any-to-one range mappings",
    "Unicode Variation Sequences"
  };

  /**
   * Compares a table-directory tag with this table's four-byte tag packed into an int.
   */
  static boolean matchesTag( int tag ) {return ( tag == 1668112752 );} // 'cmap'

  /* --------------------------------------------------------
   *  本システムで扱う languageID をチェックする。
   * --------------------------------------------------------
   */

  private static final void checkLanguage( int platformID, int languageID )
  { if ( platformID == 1 && languageID > 0 )
      Dump.check( "languageID", languageID-1, Names.languageNames );
    else
      Dump.expect( "languageID", languageID, 0 );
  }

  /* --------------------------------------------------------
   *  ファイルから cmap テーブルを読み込む
   * --------------------------------------------------------
   */

  CmapTable( FontMetrics fm, BufferedInputStream buf, int offset, int len, int csum )
    throws IOException
  { super( buf, 1668112752, offset, len, csum ); // 'cmap'

    // Position 2 skips the version field, so the next read is numberSubtables.
    pos = 2;
    int nTable = readUnsignedShort();
    
    // Each encoding record is 8 bytes from offset 4 (platformID, encodingID, 32-bit offset). pos
    // is reset here each time because reading a subtable moves it elsewhere.
    for ( int iTable = 0; iTable < nTable; iTable ++ )
    { pos = 4 + iTable*8;

      int n;
      // Only platform 3 records with encodingID 0 or 1 go on. The encoding ID is kept in n. When
      // the platform test fails, n is not assigned, but the record is skipped anyway.
      if (    ( readUnsignedShort() != 3 )
           || ( ( n = this.readUnsignedShort() ) > 1 )
         ) continue;
      // The offset is counted from the start of the table, the same origin that pos uses.
      pos = readInt();
      
      // Only format 4 subtables are parsed; any other format falls out of the switch and the
      // record is ignored.
      switch ( readUnsignedShort() )
      { case 4:
          int assertMask = ( n == 0 ) ? 0xff : -1;
          // The length and language fields are not needed for the lookup.
          readUnsignedShort(); // length
          skip( 2 ); // language
          int segCountX2 = readUnsignedShort();
          int segCount = segCountX2 / 2;
          // Skips searchRange, entrySelector and rangeShift, which only speed up binary searches.
          skip( 6 );
          int[] endCode = new int[segCount];
          
          { for ( int i = 0; i < segCount; i ++ )
              endCode[i] = readUnsignedShort();
            // reservedPad sits between the endCode and startCode arrays.
            skip( 2 ); // reservedPad 
          }
          
        { int[] startCode = new int[segCount];
          
          { for ( int i = 0; i < segCount; i ++ )
              startCode[i] = readUnsignedShort();
          }

        { int[] idDelta = new int[segCount];
          
          { for ( int i = 0; i < segCount; i ++ )
              idDelta[i] = readUnsignedShort();
          }

        { int[] idRangeOffset = new int[segCount];
          // A nonzero idRangeOffset counts bytes from its own array entry, so the entry's position
          // is recorded to resolve it later.
          int[] glyphIdArrayPos = new int[segCount];
          
          { for ( int i = 0; i < segCount; i ++ )
            { idRangeOffset[i] = readUnsignedShort();
              
              // pos - 2 because the read has already moved past the entry.
              if ( idRangeOffset[i] != 0 )
                glyphIdArrayPos[i] = pos - 2;
            }
          }
          
          // 最後の 0xffff セグメントは除く
          { for ( int i = 0; i < segCount - 1; i ++ )
            {
              // idRangeOffset 0 means glyph = (code + idDelta) mod 65536. For example, code 0x41
              // with idDelta 0xFFE3 gives 0x10024 & 0xffff = 0x24.
              if ( idRangeOffset[i] == 0 )
              { int delta = idDelta[i];
                
                for ( int jj = startCode[i]; jj <= endCode[i]; jj ++ )
                { Os2Table.markCharacter( fm, jj );
                
                  // assertMask keeps only the low byte for encoding 0, so code 0xF078 is masked to
                  // 0x78 and is treated as 'x'. For encoding 1 all bits are kept.
                  setSpecialGlyph( fm, jj & assertMask, ( jj + delta ) & 0xffff );
                }
              }
              else
              { pos = glyphIdArrayPos[i] + idRangeOffset[i];
                
                // The glyph IDs for consecutive codes are stored one after another, so each read
                // moves to the next code's entry and its value is used directly as the glyph
                // index.
                for ( int jj = startCode[i]; jj <= endCode[i]; jj ++ )
                { Os2Table.markCharacter( fm, jj );
                
                  setSpecialGlyph( fm, jj & assertMask, readUnsignedShort() );
                }           
              }
            }
          }

        } } }
      } // switch
    } // for
  }

  /**
   * Stores a glyph index only for 'x', 'H', '-' and '_'. If a later subtable or segment maps the
   * same character, it overwrites the earlier value.
   */
  private static void setSpecialGlyph( FontMetrics m, int charIndex, int glyphIndex )
  { // 特定の文字の字形番号を記録する
    // All four tracked characters are at or below 'x', so any higher code returns at once.
    if ( charIndex > (int)'x' ) return;
    if ( charIndex == (int)'x' )
    { m.xGlyphIndex = glyphIndex; return; }
    if ( charIndex == (int)'H' )
    { m.hGlyphIndex = glyphIndex; return; }
    if ( charIndex == (int)'-' )
    { m.hyphenGlyphIndex = glyphIndex; return; }
    if ( charIndex == (int)'_' )
    { m.underscoreGlyphIndex = glyphIndex; return; }
  }

  /* --------------------------------------------------------
   *  [cmap] テーブルを作成する。
   * --------------------------------------------------------
   */

  CmapTable( FontMetrics fm, int length, TtfOptions options, Glyph[] glyphs )
  { super( 1668112752, length ); // 'cmap'
    // Each row gives platformID, encodingID, language and format in e[0] to e[3].
    int[][] encodingID = options.intValues;
    // charValues[i] is used only by format 4 subtables: it maps byte codes to 16-bit character
    // values.
    char[][] chars = options.charValues;

    /* ------------------------------------------
     *  ユニコードから字形指標への単純配列を作る。
     * ------------------------------------------
     */

    int[] charIndexUnicode; {

    // Maps a glyph's unicode value to its glyph index. Every positive unicode must be below 0x100
    // or the store throws. When two glyphs share a value, the later index wins, and 0 means no
    // glyph.
    charIndexUnicode = new int[0x100];
    for ( int charIndex = 0; charIndex < glyphs.length; charIndex ++ )
    { int unicode = glyphs[charIndex].unicode;

      if ( unicode > 0 ) charIndexUnicode[unicode] = charIndex;
    }} 
    
    /* ------------------------
     *  [cmap] テーブルヘッダ
     * ------------------------
     */

    writeShort( 0 ); // version
    // One subtable is written for each options row.
    writeShort( encodingID.length ); // numberSubtables

    /* ------------------------
     *  各 Subtable ヘッダ
     * ------------------------
     */

    int[] subtableOffsetToWrite = new int[encodingID.length];

    { for ( int i = 0; i < encodingID.length; i ++ )
      { int[] e = encodingID[i];

        writeShort( e[0] );
        writeShort( e[1] );
        // A placeholder offset; the real value is patched in after close() once all subtable
        // positions are known.
        writeInt( 0 ); // subtableOffset
      }
    }

    // The 4-byte header plus one 8-byte record per subtable. With 2 subtables the first one starts
    // at 4 + 16 = 20.
    int filepos = 4 + 8*encodingID.length; // cmap ヘッダと全ヘッダの長さ

    /* ------------------------------------------
     *  各 cmap サプテーブル (cmap[i]) の編集
     * ------------------------------------------
     */

  { for ( int i = 0; i < encodingID.length; i ++ )
    { subtableOffsetToWrite[i] = filepos;
      int[] e = encodingID[i];
      // Platform 1 stores a nonzero language as language+1 (checkLanguage subtracts 1 again),
      // platform 3 always uses 0, and other platforms use the value as given. Example: e[2] = 5 on
      // platform 1 writes 6.
      int languageID = ( e[0] == 1 ) ? ( ( e[2] != 0 ) ? e[2]+1 : 0 )
                     : ( e[0] == 3 ) ? 0
                                     : e[2];

      // The format is written for every subtable, so each case below starts at the length field.
      writeShort( e[3] ); // format
      
      switch ( e[3] )
      { case 0:
        dump0: 
        { int _filepos = filepos;

          // 262 bytes = 6 bytes for format, length and language, plus 256 one-byte glyph indices.
          dump: 
          { writeShort( 262 ); // length
          writeShort( languageID ); // languageID

          { for ( int iCode = 0; iCode < 0x100; iCode ++ )
              writeByte( charIndexUnicode[iCode] ); // glyphIdArray[]
          }} // dump

        // Moves filepos past this subtable so the next one records its own offset.
        filepos = _filepos + 262;
        
        break;
        } // dump0
        case 4:
        dump4: 
        { int _filepos = filepos;
          // ch is indexed by byte code (only the low 8 bits of the index count), and each entry
          // gives the 16-bit character that the code stands for.
          char[] ch = chars[i];

          dump:
          { int[] asciiCharUnicode = new int[65536];
            // flagCharIndex maps each 16-bit character to its glyph index. asciiCharUnicode
            // remembers which byte code assigned it, so duplicates can be reported.
            int[] flagCharIndex = new int[65536];

          { for ( int iCode = 0; iCode < ch.length; iCode ++ )
            { int chByte = iCode & 0xff;

              // Byte code 0 and character 0 are skipped, so neither ever gets a mapping.
              if ( chByte == 0 ) continue;
              char chChar = ch[iCode];
              if ( chChar == 0 ) continue;

              // The byte code, not the character, selects the glyph, so a glyph's unicode field
              // acts as a byte code here.
              int charIndex = charIndexUnicode[chByte];

              // When two different byte codes give the same character, both are logged and the
              // later one replaces the first in the lines below.
              if (    ( asciiCharUnicode[chChar] != 0 )
                   && ( asciiCharUnicode[chChar] != chByte )
                 )
              { Format.log( "u"+Format.toHex( chChar, 2 ),
          "chr$(&h"+Format.toHex( asciiCharUnicode[chChar], 1 )+"), chr$(&h"
          +Format.toHex( chByte, 1 )+")" );
        }
              
              flagCharIndex[chChar] = charIndex;
              asciiCharUnicode[chChar] = chByte;
              // Only characters that reach a nonzero glyph are marked.
              if ( charIndex != 0 ) Os2Table.markCharacter( fm, chChar );
            }
          }
          
          // Four parallel lists collect the segments in ascending code order.
          java.util.ArrayList endCodeArray = new java.util.ArrayList();
          java.util.ArrayList startCodeArray = new java.util.ArrayList();
          java.util.ArrayList idDeltaArray = new java.util.ArrayList();
          java.util.ArrayList idRangeOffsetArray = new java.util.ArrayList();
          // iRange counts how many glyphIdArray entries the segments without a constant delta
          // need.
          int segCount_range, iRange = 0; { 
          final int ENDcHAR = 0xffff;
          final int EOT = -1;
          // END is the last code of the open segment, or EOT when no segment is open.
          int END = EOT;

          // Despite its name, lastChar holds the glyph index of the last code added to the open
          // segment.
          int lastChar = -1;
          // Only segment[0] is used; it holds the open segment's start code.
          int[] segment = new int[3]; // startCode
          // Stays true while each code's glyph is exactly one more than the previous code's glyph,
          // so one idDelta can describe the whole segment.
          boolean is1to1 = true; 
          int charIndex = 0;

          // All 65536 codes are scanned in order. A segment is a run of consecutive codes with
          // nonzero glyphs.
          for ( int unicode = 0; unicode < flagCharIndex.length; unicode  ++ )
          { charIndex = flagCharIndex[unicode];

            // With no segment open, the first code with a nonzero glyph starts one.
            if ( END == EOT )
            { if ( charIndex != 0 )
              { END = unicode;
                lastChar = charIndex;
                is1to1 = true;
                segment[0] = unicode;
              }
              continue;
            }

            // A code with glyph 0 ends the open segment; that code itself is not part of any
            // segment.
            if (    ( charIndex == 0 )
                 || ( unicode - END != 1 )
               )
            { startCodeArray.add( new Integer( segment[0] ) );
              endCodeArray.add( new Integer( END ) );
              if ( is1to1 )
              { idDeltaArray.add( new Integer( (lastChar-END)&0xffff ) );
                idRangeOffsetArray.add( new Integer( 0 ) );
              }
              else
              { int len = END - segment[0] + 1;
                
                // A non-linear segment needs one glyphIdArray entry per code. For now its byte
                // length is stored as a nonzero marker; the real idRangeOffset is computed while
                // writing.
                iRange += len;
                idDeltaArray.add( new Integer( 0 ) );
                idRangeOffsetArray.add( new Integer( len << 1 ) );
              }
              END = EOT;
              continue;
            }

            // One step that is not +1 makes the segment use the glyphIdArray for the rest of its
            // life.
            is1to1 = ( is1to1 && ( charIndex - lastChar == 1 ) );
            lastChar = charIndex;
            END = unicode;
          } // for

          // Format 4 must end with a 0xFFFF segment. idDelta 1 maps 0xFFFF to (0xFFFF + 1) &
          // 0xffff = 0, the missing glyph.
          startCodeArray.add( new Integer( ENDcHAR ) );
          endCodeArray.add( new Integer( ENDcHAR ) );
          idDeltaArray.add( new Integer( 1 ) );
          idRangeOffsetArray.add( new Integer( 0 ) );

          segCount_range = startCodeArray.size();
        }
        // 14 bytes for the seven leading shorts, four arrays of 2*segCount bytes, 2 for
        // reservedPad, and 2 bytes per glyphIdArray entry. Example: 3 segments and iRange 4 give
        // 14+6+2+6+6+6+8 = 48.
        int subtableLength = 14 + 2*segCount_range + 2
                   + 2*segCount_range + 2*segCount_range + 2*segCount_range
                   + 2*iRange; 
                 
        // searchRange is 2 times the largest power of two not above segCount. For segCount 5: log2
        // 5 truncates to 2, so 2<<2 = 8, entrySelector = log2 4 = 2, and rangeShift = 10 - 8 = 2.
        int end= 2 << (int)(Math.log(segCount_range)/Math.log(2));
        int s = (int)(Math.log(end/2)/Math.log(2)); 
        int r = 2*segCount_range - end;

        writeShort( subtableLength );
        writeShort( languageID ); // languageID
        writeShort( 2*segCount_range ); // segCountX2
        writeShort( end ); // searchRange
        writeShort( s ); // entrySelector
        writeShort( r ); // rangeShift        

          { for ( int iSeg = 0; iSeg < segCount_range; iSeg ++ )
              writeShort( ((Integer)endCodeArray.get(iSeg)).intValue() ); // endCode[] 
          } 

        writeShort( 0 ); // reservedPad

          { for ( int iSeg = 0; iSeg < segCount_range; iSeg ++ )
              writeShort( ((Integer)startCodeArray.get(iSeg)).intValue() ); // startCode[] 
          } 

          { for ( int iSeg = 0; iSeg < segCount_range; iSeg ++ )
              writeShort( ((Integer)idDeltaArray.get(iSeg)).intValue() ); // idDelta[]
          }

        { int offset = 0;          

        { for ( int iSeg = 0; iSeg < segCount_range; iSeg ++ )
          { int len = ((Integer)idRangeOffsetArray.get(iSeg)).intValue();
            
            // A zero length marks a constant-delta segment. Otherwise the offset is 2*(segCount -
            // iSeg) bytes to reach the end of the idRangeOffset array, plus the bytes already
            // taken by earlier segments' glyph IDs. Example with segCount 3: a 6-byte segment at
            // iSeg 0 gets 6, and a later segment at iSeg 1 gets 4 + 6 = 10.
            if ( len == 0 )
              writeShort( 0 ); // idRangeOffset[]
            else
            { writeShort( offset + 2*( segCount_range - iSeg ) ); // idRangeOffset[]
              offset += len;
            }
          }}
        
          { for ( int iSeg = 0; iSeg < segCount_range; iSeg ++ )
            { int len = ((Integer)idRangeOffsetArray.get(iSeg)).intValue();

              // Glyph IDs are written in the same segment order used to add up offset above, so
              // each stored offset lands on its own run.
              if ( len != 0 )
              { int charCode = ((Integer)startCodeArray.get(iSeg)).intValue();
                // len is in bytes, so len/2 is the number of codes in the segment.
                int idLim = charCode+len/2;
                
                for ( int i2 = charCode; i2 < idLim; i2 ++ )
                  writeShort( flagCharIndex[i2] ); // glyphIdArray[i]
              }
            }
          }
        }
        // The next subtable starts right after this one's computed length.
        filepos = _filepos + subtableLength;

        break dump4;        
        } // dump
        } // dump4
      } // switch
    } // for iSub
  }

  /* --------------------------------------------------------
   *  subtableOffsetTable[] を書き込む。
   * --------------------------------------------------------
   */

  close();

    { for ( int i = 0; i < encodingID.length; i ++ )
      { pos = 4 + 8*i + 4;
        // pos points at record i's offset field: 4 bytes of header, 8 per earlier record, and 4
        // for the platform and encoding IDs.
        writeInt( subtableOffsetToWrite[i] ); // subtableOffset
      }
    } close();     
  }

  /* --------------------------------------------------------
   *  ダンプ表示
   * --------------------------------------------------------
   */

  final void dump( FontMetrics fm )
  { this.pos = 0;
    Dump.checkHex( "version", readUnsignedShort(), 0, 2, 4 );
    int nTable = readUnsignedShort(); Dump.number( "numberSubtables", nTable );
    // All records are read first, because printing each subtable moves pos away from the record
    // list.
    int[][] encodingID = new int[nTable][4];

  { for ( int iTable = 0; iTable < nTable; iTable ++ )
    { int[] e = encodingID[iTable];

      e[0] = readUnsignedShort();
      e[1] = readUnsignedShort();
      e[2] = readInt();
    }}

  { for ( int iTable = 0; iTable < nTable; iTable ++ )
    { int[] e = encodingID[iTable];

      if ( iTable == 0 )
        System.out.println( "\t=============================================================="  );
      else
        System.out.println( "\t--------------------------------------------------------------"  );
      Dump.check( "platformID", e[0], Names.platformNames );
      // An empty name list is used when the platform has no encoding-name table.
      Dump.check( "encodingID", e[1], e[0] < Names.encodingNames.length ? Names.encodingNames[e[0]] : new String[0] );
      Dump.number( "offset", e[2] );

      // Jumps to the subtable, whose offset is counted from the table start.
      this.pos = e[2];
      System.out.println( "\t- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - "  );
      int fmt = this.readUnsignedShort(); Dump.check( "format", fmt, labels ); 

      int line;
      
      switch ( fmt )
      { case 0:
          Dump.number( "length", this.readUnsignedShort() );
          // For platform 1 a nonzero language is checked as language-1; any other language is
          // expected to be 0.
          checkLanguage( e[0], this.readUnsignedShort() );
          line = 0;
          
          // The 256 format 0 glyph bytes are printed as 16 rows of 16, and line is the first code
          // of each row.
          System.out.println( "\t\t   : +0 +1 +2 +3 +4 +5 +6 +7 +8 +9 +A +B +C +D +E +F" );
          for ( int i = 0; i < 16; i ++ )
          { System.out.print( "\t\t"+Format.toHex( line, 1 )+" :" );

            for ( int j = 0; j < 16; j ++ )
              System.out.print( " "+Format.toHex( this.readByte(), 1 ) );

            System.out.print( "\n" );
            line += 16;
          }

          break;                 
        // Formats other than 0 and 4 only print a not-supported note.
        case 4: dumpFormat4( e[0] ); break;                
        default:
          System.out.println( "\t\t*** 解析未対応(fmt = "+fmt+") ***" );
      } // switch
 
    }}
  }

  private void dumpFormat4( int platform )
  { Dump.number( "length", this.readUnsignedShort() );
    checkLanguage( platform, this.readUnsignedShort() ); 
    int segCountX2 = this.readUnsignedShort(); Dump.number( "segCountX2", segCountX2 ); 
    int segCount = segCountX2 / 2; // segCount
    // Same formula as the builder, so a table written by this class always passes these three
    // checks.
    int end= 2 << (int)(Math.log(segCount)/Math.log(2));
    int s = (int)(Math.log(end/2)/Math.log(2));
    int r = segCountX2 - end;
    
    Dump.expect( "searchRange", this.readUnsignedShort(), end );
    Dump.expect( "entrySelector", this.readUnsignedShort(), s );
    Dump.expect( "rangeShift", this.readUnsignedShort(), r );   

    int[] endCode = new int[segCount];
    
    { for ( int i = 0; i < segCount; i ++ )
        endCode[i] = this.readUnsignedShort();
        // The for loop has no braces, so reservedPad is read once, after all endCode entries.
        Dump.expect( "reservedPad", this.readUnsignedShort(), 0 );
    }
    
  { int[] startCode = new int[segCount];
    
    { for ( int i = 0; i < segCount; i ++ )
        startCode[i] = this.readUnsignedShort();
    }

  { int[] idDelta = new int[segCount];
    
    { for ( int i = 0; i < segCount; i ++ )
        idDelta[i] = this.readUnsignedShort();
    }

  { int[] idRangeOffset = new int[segCount];
    int[] glyphIdArrayPos = new int[segCount];
    
    { for ( int i = 0; i < segCount; i ++ )
      { idRangeOffset[i] = this.readUnsignedShort();

        // As in the reader, each entry's own position is kept because its offset counts from
        // there.
        if ( idRangeOffset[i] != 0 ) glyphIdArrayPos[i] =  this.pos - 2;
      }
    }
    
    // The last two segments, one of them the 0xFFFF terminator, are always printed.
    int n = segCount - 2;
    System.out.println( "\t  seg : 文字コード\tglyphID" );

  // 先頭 0x40 個と末尾 2 個のセグメントだけを表示する
  { for ( int i = 0; i < segCount; i ++ )
    { if (    ( i < 0x40 ) || ( i >= n ) )
      { if ( ( i == n ) && ( i >= 0x40 ) )
           System.out.println( "\t\t\t : (trace = false)" );

        // The number of codes the segment covers; 1 prints a single code instead of a range.
        int nSeg = endCode[i] - startCode[i] + 1;

        System.out.print( "\t"+Format.pad( ' ', i, 5 )+" : " );

        if ( idRangeOffset[i] == 0 )
        { int glyph1 = ( startCode[i] + idDelta[i] ) & 0xffff;
          int glyph2 = ( endCode[i] + idDelta[i] ) & 0xffff;          
          
          if ( nSeg == 1 )
            System.out.println( Format.toHex( startCode[i], 2 )
              +( ( idRangeOffset[i] == 0 ) ? "    \t  " : "    \t* " )
              +Format.pad( ' ', glyph1, 5 )
            );
          else
            System.out.println( Format.toHex( startCode[i], 2 )
              +"-"+Format.toHex( endCode[i], 2 )
              +( ( idRangeOffset[i] == 0 ) ? "\t  " : "\t* " )
              +Format.pad( ' ', glyph1, 5 )+"-"
              +Format.pad( ' ', glyph2, 5 )
            );
        }
        else
        { pos = glyphIdArrayPos[i] + idRangeOffset[i];
          
          // Reads the glyph of the segment's first code from its glyphIdArray run.
          int glyph = this.readUnsignedShort();

          if ( nSeg == 1 )
            System.out.println( Format.toHex( startCode[i], 2 )
              +( ( idRangeOffset[i] == 0 ) ? "    \t  " : "    \t* " )
              +Format.pad( ' ', glyph, 5 )
            );
          else
          { StringBuffer sb = new StringBuffer();
            sb.append( Format.toHex( startCode[i], 2 )
              +"-"+Format.toHex( endCode[i], 2 )
              +( ( idRangeOffset[i] == 0 ) ? "\t  " : "\t* " )
              +Format.pad( ' ', glyph, 5 )
            );
            // At most 8 codes are printed in full. Longer runs show IDs 0 to 6, then an ellipsis
            // and the last ID; for nSeg 20 that is IDs 0..6 and 19.
            int iSeg2 = ( nSeg > 8 ) ? 7 : nSeg;
            
            { for ( int j = 1; j < iSeg2; j ++ )
              { this.pos = glyphIdArrayPos[i] + idRangeOffset[i] + ( j << 1 );
                // Entry j of the run is 2*j bytes after its first entry.
                sb.append( ","+Format.pad( ' ', this.readUnsignedShort(), 5 ) );
              }
            }
            
            if ( iSeg2 < nSeg )
            { this.pos = glyphIdArrayPos[i] + idRangeOffset[i] + ( ( nSeg - 1 ) << 1 );
              sb.append( ", ... ,"+Format.pad( ' ', this.readUnsignedShort(), 5 ) );              
            }

            System.out.print( sb+"\n" );
          }
        }
      }
    } // i
  }
  }
  }
  }
  }
}
