/*
 * Reads, builds and prints the post table, sharing values through FontMetrics. Reading takes
 * italicAngle from byte 4 and underlineThickness from byte 10. Building writes a fixed 32-byte
 * table from FontMetrics and the options. dump walks the same layout and checks each field against
 * what other tables stored in FontMetrics.
 */
package font.truetype;

import java.io.BufferedInputStream;
import java.io.IOException;


final class PostTable
extends  RequiredTable
{
	static boolean isPostTag( int t)
	{
		return  ( t == 0x706f7374);
	}



	PostTable( FontMetrics f, BufferedInputStream b, int checksum,
								int pos, int length)
	throws IOException
	{
		super( b, 0x706f7374, checksum, pos, length);

		// The last field read ends at byte 12, so a shorter table would run past data.
		if ( data.length < 12) {
			throw new IOException( "post table too short");
		}
		this.pos = 4;
		f.italicAngle = readInt();
		this.pos = 10;
		f.underlineThickness = readShort();
		// A second copy is kept, so underlineThickness can be changed later while the value read
		// from the file stays available.
		f.underlineThicknessCopy = f.underlineThickness;
	}

	PostTable( FontMetrics f, int pos, TtfOptions opt)
	{
		super( 0x706f7374, pos, 32);

		writeInt( 0x00030000);
		writeInt( f.italicAngle);
		writeShort( f.underlinePosition);
		writeShort( f.underlineThickness);
		// A negative version writes 1 in the word that dump labels isFixedPitch; any other version
		// writes 0.
		writeInt( opt.version < 0 ? 1 : 0);
		writeInt( 0);
		writeInt( 0);
		writeInt( 0);
		writeInt( 0);
	}



	void dump( FontMetrics f)
	{
		pos = 0;
		int version = readInt();
		// Prints the high 16 bits, a dot, then the low byte in hex. For 0x00030000 the high part
		// is 3 and the low byte is 0.
		Dump.text( "version", (version >>> 16) + "." + Format.toHex( version & 255, 2));
		Dump.number( "italicAngle", readInt());
		Dump.checkValue( "underlinePosition", readShort(), f.underlinePosition, "glyf", true);
		int b = readShort();
		Dump.checkValue( "underlineThickness", b, f.underlineThickness, "glyf", true);
		Dump.checkValue( "", b, f.strikeoutSize, "OS/2", true);
		Dump.number( "isFixedPitch", readInt());
		Dump.number( "minMemType42", readInt());
		Dump.number( "maxMemType42", readInt());
		Dump.number( "minMemType1", readInt());
		Dump.number( "maxMemType1", readInt());
		// A 32-byte table ends after maxMemType1; only a longer table carries numberOfGlyphs next.
		if ( length == 32) {
			return;
		}

		Dump.checkValue( "numberOfGlyphs", readUnsignedShort(), f.numGlyphs, "loca", true);
	}

}
