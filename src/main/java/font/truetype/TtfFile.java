/*
 * Loads a font file into table objects, or builds a font from FontMetrics and TtfOptions, and then
 * prints, writes or flattens it. Reading parses the 12-byte header and the 16-byte directory rows,
 * and loads the tables in file order. Each table constructor fills the shared FontMetrics, and
 * finishLoad runs on loca, hmtx and glyf only after every table has been read. Both constructors
 * add the header, directory and table words into checksumTotal to get checkSumAdjustment. write
 * and toBytes emit the same layout: header, directory, then each table's padded data.
 */
package font.truetype;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;


final class TtfFile
{
	/**
	 * These ten tags fix the order in which tables are generated and written. Each tag must match
	 * one of the tag tests in the generating constructor.
	 */
	private static final int[] tableTags = {
		0x636d6170,
		0x676c7966,
		0x68656164,
		0x68686561,
		0x686d7478,
		0x6c6f6361,
		0x6d617870,
		0x6e616d65,
		0x706f7374,
		0x4f532f32,
	};


	/**
	 * Emits the low n bytes of x, highest first, and drops higher bits. For n=2 and x=0x1234 it
	 * writes 0x12 then 0x34.
	 */
	private static void writeBytes(BufferedOutputStream b, int x, int n)
	throws java.io.IOException
	{
		for ( int j = (n-1) <<3; j >= 0; j -= 8) {
			b.write( (x >>> j) & 255);
		}
	}

	/**
	 * Builds a big-endian value from n bytes. With n=4 the result can be negative once the top bit
	 * is set.
	 */
	private static int readBigEndian( BufferedInputStream b, int n)
	throws IOException
	{
		int v = 0;

		for ( int j = 0; j < n; j ++) {
			int c = b.read();
			// end of stream is taken as 0xFF
			if ( c == -1) {
				c &= 255;
			}
			v <<= 8;
			v |= c;
		}
		return  v;
	}


	private int  sfntVersion;
	private int  numTables;
	private int  searchRange;
	private int  entrySelector;
	private int  rangeShift;

	private int  checksumTotal;

	private FontMetrics  fontData;

	private TtfTable[]  tables;


	TtfFile( File f)
	{
		System.out.println( "======================================================================");
		System.out.println( f);
		System.out.println( "======================================================================");

		BufferedInputStream  b = null;
		int tableStart = 0;

		fontData = new FontMetrics();

		try {
			b = new BufferedInputStream( new FileInputStream( f));
			long fileSize = f.length();

			sfntVersion = readBigEndian( b, 4);
			numTables = readBigEndian( b, 2);
			searchRange = readBigEndian( b, 2);
			entrySelector = readBigEndian( b, 2);
			rangeShift = readBigEndian( b, 2);
			// Sums the header as three 32-bit words: sfntVersion, numTables packed with
			// searchRange, and entrySelector packed with rangeShift. This matches how those 12
			// bytes lie in the file, and the int sum wraps modulo 2^32.
			checksumTotal += sfntVersion +(numTables <<16 |searchRange)
							+(entrySelector <<16 |rangeShift);
			tableStart += 12;
			// The directory needs 12 bytes plus 16 per table. The long arithmetic keeps a large
			// numTables from overflowing.
			if ( 12L + ((long)numTables <<4) > fileSize) {
				throw new IOException( "table directory exceeds file size");
			}

			// Each row holds tag, checksum, offset and length, in directory order. All four words
			// also go into checksumTotal.
			int[][] bookmark = new int[numTables][4];
			int locaTable = -1;
			int glyfTable = -1;
			int hmtxTable = -1;
			for ( int i = 0; i < numTables; i ++) {
				int[] t = bookmark[i];
				checksumTotal += t[0] = readBigEndian( b, 4);
				checksumTotal += t[1] = readBigEndian( b, 4);
				checksumTotal += t[2] = readBigEndian( b, 4);
				checksumTotal += t[3] = readBigEndian( b, 4);
				tableStart += 16;
			}

			tables = new TtfTable[numTables];
			// tables are read in file order: pick the directory entry starting at the current position
			for ( int i = 0; i < numTables; i ++) {
				// Finds the directory row whose offset equals tableStart and whose slot is still
				// empty. If none matches, q ends at numTables and row stays null.
				int[]  row = null;
				int q = 0;
				for ( q = 0; q < numTables; q ++) {
					if ( tables[q] == null) {
						if ( bookmark[q][2] == tableStart) {
							row = bookmark[q];
							break;
						}
					}
				}
				if ( row == null) {
					System.out.println( " *** TtfData:ERROR ***");
					throw new IOException( "no table at offset " + tableStart);
				}
				// Rejects a negative length or one that runs past the end of the file from this
				// offset.
				if ( row[3] < 0 || (long)row[3] > fileSize - tableStart) {
					throw new IOException( "table length exceeds file size");
				}

				// The tag chooses the table class, and any unmatched tag becomes an UnknownTable.
				// The new table is stored at its directory index q, not at its read position.
				tables[q] = CmapTable.matchesTag( row[0])
							? new CmapTable( fontData, b, row[1], row[2], row[3])
							: GlyfTable.matchesTag( row[0])
							? new GlyfTable( b, row[1], row[2], row[3])
							: HeadTable.matchesHeadTag( row[0])
							? new HeadTable( fontData, b, row[1], row[2], row[3])
							: HheaTable.matchesHheaTag( row[0])
							? new HheaTable( fontData, b, row[1], row[2], row[3])
							: HmtxTable.matchesHmtxTag( row[0])
							? new HmtxTable( b, row[1], row[2], row[3])
							: LocaTable.matchesLocaTag( row[0])
							?  new LocaTable( b, row[1], row[2], row[3])
							: MaxpTable.matchesMaxpTag( row[0])
							? new MaxpTable( b, row[1], row[2], row[3])
							: Names.matchesNameTag( row[0])
							? new Names( b, row[1], row[2], row[3])
							: PostTable.isPostTag( row[0])
							? new PostTable( fontData, b, row[1], row[2], row[3])
							: Os2Table.isOs2Tag( row[0])
							? new Os2Table( fontData, b, row[1], row[2], row[3])
							: new UnknownTable( b, row[0], row[1], row[2], row[3]);
				// Adds the checksum computed over the bytes actually read, not the value stored in
				// the directory.
				checksumTotal += tables[q].calcChecksum();
				// data.length is the length rounded up to four, so the next table is expected at
				// the padded end. For example, a 54-byte table at 172 puts the next one at 228.
				tableStart += tables[q].data.length;

				// Remembers where glyf, hmtx and loca sit, so that finishLoad can be called on
				// them after the loop.
				switch ( row[0]) {
				  case 0x676C7966:
					glyfTable = q;
					break;
				  case 0x686D7478:
					hmtxTable = q;
					break;
				  case 0x6C6F6361:
					locaTable = q;
					break;
				}
			}
			// checkSumAdjustment makes the whole font sum to 0xB1B0AFBA
			fontData.checkSumAdjustment
					= 0xb1b0afba -checksumTotal;

			// finishLoad runs only after every table's constructor has filled fontData, in the
			// fixed order loca, hmtx, glyf.
			if ( locaTable >= 0) {
				tables[locaTable].finishLoad( fontData);
			}
			if ( hmtxTable >= 0) {
				tables[hmtxTable].finishLoad( fontData);
			}
			if ( glyfTable >= 0) {
				tables[glyfTable].finishLoad( fontData);
			}
		}
		catch ( java.io.IOException e) {
			System.out.println( " *** TtfData:ERROR *** " + e.getMessage());
			int n = 0;
			// Keeps the tables read before the error and packs them to the front, dropping empty
			// slots. printInfo can then walk every entry without meeting null.
			TtfTable[]  read = new TtfTable[tables == null ? 0 : tables.length];
			for ( int i = 0; i < read.length; i ++) {
				if ( tables[i] != null) {
					read[n ++] = tables[i];
				}
			}
			tables = java.util.Arrays.copyOf( read, n);
		}
		finally {
			if ( b != null) {
				try { b.close(); }
				catch ( java.io.IOException e) {}
			}
		}
	}

	TtfFile( FontMetrics f, TtfOptions opt)
	{
		int[][] hhea = opt.intValues;
		char[][] cmap = opt.charValues;
		String[][] name = opt.stringValues;

		fontData = f;
		// Sets the out fields from yMax and yMin and zeroes xOffset before any table constructor
		// runs.
		f.yMaxOut = f.yMax;
		f.yMinOut = f.yMin;
		f.xOffset = 0;
		Glyph[]  glyphs = opt.glyphs;
		this.sfntVersion = 0x00010000;

		numTables = tableTags.length;
		// For ten tables: the largest power of two not above 10 is 8, so searchRange is 128,
		// entrySelector is 3 and rangeShift is 160 - 128 = 32.
		int powerOfTwo = (1 <<((int)( Math.log( numTables) / Math.log(2))));
		searchRange = powerOfTwo <<4;
		entrySelector = (int)( Math.log( powerOfTwo) / Math.log(2));
		rangeShift = (numTables <<4) -searchRange;

		checksumTotal = sfntVersion +(numTables <<16 |searchRange)
						+(entrySelector <<16 |rangeShift);

		int[][] bookmark = new int[numTables][4];
		tables = new TtfTable[numTables];

		// The first table starts right after the header and directory: 12 + 160 = 172 for ten
		// tables. Each later table starts at the previous offset plus its padded data length.
		int offset = 12 + (numTables <<4);

		for ( int j = 0; j < numTables; j ++) {
			tables[j] = CmapTable.matchesTag( tableTags[j])
						? new CmapTable( f, offset, opt, glyphs)
					: GlyfTable.matchesTag( tableTags[j])
						? new GlyfTable( f, offset, glyphs)
					: HeadTable.matchesHeadTag( tableTags[j])
						? new HeadTable( f, offset, opt)
					: HheaTable.matchesHheaTag( tableTags[j])
						? new HheaTable( f, offset)
					: HmtxTable.matchesHmtxTag( tableTags[j])
						? new HmtxTable( f, offset)
					: LocaTable.matchesLocaTag( tableTags[j])
						? new LocaTable( f, offset)
					: MaxpTable.matchesMaxpTag( tableTags[j])
						? new MaxpTable( f, offset)
					: Names.matchesNameTag( tableTags[j])
						? new Names( offset, opt)
					: PostTable.isPostTag( tableTags[j])
						? new PostTable( f, offset, opt)
					: Os2Table.isOs2Tag( tableTags[j])
						? new Os2Table( f, offset, opt)
					: null;
			offset += tables[j].data.length;

			int[] q = bookmark[j];
			// Each directory row records tag, checksum, offset and length for this table, and
			// every word is added to checksumTotal.
			checksumTotal += q[0] = tables[j].tag;
			checksumTotal += q[1] = tables[j].calcChecksum();
			checksumTotal += q[2] = tables[j].offset;
			checksumTotal += q[3] = tables[j].length;
			checksumTotal += tables[j].calcChecksum();
		}

		f.checkSumAdjustment = 0xb1b0afba -checksumTotal;
	}


	final void printInfo()
	{
		// Recomputes the header search fields from numTables, so the stored values can be compared
		// with the expected ones.
		int powerOfTwo2  = (1 <<((int)( Math.log( numTables) / Math.log(2))));
		int searchRange2 = powerOfTwo2 <<4;
		int entrySelector2 = (int)( Math.log( powerOfTwo2) / Math.log(2));
		int rangeShift2 = (numTables <<4) -searchRange2;

		Dump.checkHex( "sfntVersion", sfntVersion, 0x00010000, 4, 4);
		Dump.number( "numTables", numTables);
		Dump.checkHex( "searchRange", searchRange, searchRange2, 2, null);
		Dump.checkHex( "entrySelector", entrySelector, entrySelector2, 2, null);
		Dump.checkHex( "rangeShift", rangeShift, rangeShift2, 2, null);

		Dump.text( "checkSumAdjustment", "0x" + Format.toHex( fontData.checkSumAdjustment, 4));

		for ( int j = 0; j < tables.length; j ++) {
			TtfTable  t = tables[j];

			System.out.println( "======================================================================");
			System.out.print( " TBL " + Format.pad( ' ', j, 2) + ".  '" + t.name + "' ");
			System.out.print( t.isRequired() ? "*" : "-");
			System.out.print( "  sum = 0x" + Format.toHex( t.checksum, 4));
			// Gives the last byte covered by the declared length. When the data is padded, the
			// padded end is printed after it in parentheses.
			int q = t.offset + t.length -1;
			System.out.print( "  pos = 0x" + Format.toHex( t.offset, 4) + " - 0x" + Format.toHex( q, 4));
			if ( t.length == t.data.length) {
				System.out.print( "\n");
			}
			else {
				System.out.println( "(0x" + Format.toHex( t.offset + t.data.length -1, 4) +")");
			}
			// Recomputes the table's checksum over its data and reports any mismatch with the
			// stored value.
			int checksum = t.calcChecksum();
			if ( checksum != t.checksum) {
				System.out.println( "\t!!! CHECK SUM ERROR = 0x" + Format.toHex( checksum, 4));
			}
			tables[j].dump( fontData);
		}
		System.out.println( "======================================================================");
	}


	final void write( BufferedOutputStream b)
	throws IOException
	{
		writeBytes( b, sfntVersion, 4);
		writeBytes( b, numTables, 2);
		writeBytes( b, searchRange, 2);
		writeBytes( b, entrySelector, 2);
		writeBytes( b, rangeShift, 2);

		// Directory rows carry a checksum computed now from data, not the stored checksum field.
		for ( int j = 0; j < tables.length; j ++) {
			TtfTable  t = tables[j];
			writeBytes( b, t.tag, 4);
			writeBytes( b, t.calcChecksum(), 4);
			writeBytes( b, t.offset, 4);
			writeBytes( b, t.length, 4);
		}
		for ( int j = 0; j < tables.length; j ++) {
			tables[j].writeTo( b, fontData);
		}
	}

	final int[]  toBytes()
	{
		// Total size is 12 header bytes, plus 16 per directory row, plus each table's padded data
		// length.
		int size = 12 +(tables.length <<4);
		for ( int j = 0; j < tables.length; j ++) {
			size += tables[j].data.length;
		}

		int[]  b = new int[size];
		int q = 0;
		q = putBytes( b, q, sfntVersion, 4);
		q = putBytes( b, q, numTables, 2);
		q = putBytes( b, q, searchRange, 2);
		q = putBytes( b, q, entrySelector, 2);
		q = putBytes( b, q, rangeShift, 2);

		for ( int j = 0; j < tables.length; j ++) {
			TtfTable  t = tables[j];
			q = putBytes( b, q, t.tag, 4);
			q = putBytes( b, q, t.calcChecksum(), 4);
			q = putBytes( b, q, t.offset, 4);
			q = putBytes( b, q, t.length, 4);
		}
		for ( int j = 0; j < tables.length; j ++) {
			// copyTo returns the index just past the bytes it copied, so each table lands directly
			// after the previous one.
			q = tables[j].copyTo( b, q, fontData);
		}
		return  b;
	}

	// big-endian store of n bytes at q, returns the next position
	private static int putBytes( int[] b, int q, int x, int n)
	{
		// Fills bytes from the last position backwards, shifting x right by 8 each time. For
		// x=0x00010000 and n=4 the result is 0, 1, 0, 0.
		for ( int p = q +n -1; p >= q; p --) {
			b[p] = x & 255;
			x >>>= 8;
		}
		return  q +n;
	}

}
