/*
 * Builds and dumps a TrueType 'name' table in format 0. The options constructor encodes every
 * non-null string, then writes three parts in one shared row-then-ID order: the header, one
 * 12-byte record per string, and the string storage. Because the order is shared, each record's
 * offset points at its own bytes. dump reads the table back and decodes each string with the same
 * rule (Mac Roman for platform 1, UTF-16BE otherwise). It prints the platform, encoding and
 * language names from the lookup arrays.
 */
package font.truetype;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;


/**
 * The 'name' table (format 0): one record per name string, for each platform row of the options.
 */
final class Names extends RequiredTable
{
	/**
	 * Indexed by platform ID, so platform 2 reads as reserved.
	 */
	static final String[] platformNames = { "Unicode", "Macintosh", "( reserved )", "Microsoft" };

	/**
	 * One row per platform ID; row 2 is empty, so no encoding on platform 2 gets a name.
	 */
	static final String[][] encodingNames = {
		{ "Unicode 1.0", "Unicode 1.1", "ISO/IEC 10646", "Unicode 2.0 BMP", "Unicode 2.0 full",
		  "Unicode Variation Sequences", "Unicode full" },
		{ "Roman", "Japanese", "Chinese (Traditional)", "Korean", "Arabic", "Hebrew", "Greek", "Russian",
		  "RSymbol", "Devanagari", "Gurmukhi", "Gujarati", "Oriya", "Bengali", "Tamil", "Telugu", "Kannada",
		  "Malayalam", "Sinhalese", "Burmese", "Khmer", "Thai", "Laotian", "Georgian", "Armenian",
		  "Chinese (Simplified)", "Tibetan", "Mongolian", "Geez", "Slavic", "Vietnamese", "Sindhi",
		  "Uninterpreted" },
		{},
		{ "Symbol", "Unicode BMP", "ShiftJIS", "PRC", "Big5", "Wansung", "Johab", "( reserved )",
		  "( reserved )", "( reserved )", "Unicode full" },
	};

	/**
	 * Macintosh language codes.
	 */
	static final String[] languageNames = {
		"English", "French", "German", "Italian", "Dutch", "Swedish", "Spanish", "Danish", "Portuguese",
		"Norwegian", "Hebrew", "Japanese", "Arabic", "Finnish", "Greek", "Icelandic", "Maltese", "Turkish",
		"Croatian", "Chinese (Traditional)", "Urdu", "Hindi", "Thai", "Korean"
	};

	static boolean matchesNameTag(int tag)
	{
		return tag == 0x6e616d65; // 'name'
	}

	Names(BufferedInputStream b, int checksum, int pos, int length)
	throws IOException
	{
		super(b, 0x6e616d65, checksum, pos, length);
	}

	/**
	 * Row i of options.intValues gives platform, encoding and language ({ 3, 1, 1041, 4 }: the
	 * fourth is the cmap format) of the strings options.stringValues[i], indexed by name ID; null
	 * strings are left out. Macintosh strings are stored in Mac Roman, the others in UTF-16BE.
	 */
	Names(int pos, TtfOptions options)
	{
		super(0x6e616d65, pos);
		int[][] rows = options.intValues;
		String[][] strings = options.stringValues;

		// This first pass encodes and counts the strings, because the header needs the count and
		// the string offset before any record is written.
		int count = 0;
		byte[][][] bytes = new byte[rows.length][][];
		for (int i = 0; i < rows.length; i++) {
			Charset cs = rows[i][0] == 1 ? Charset.forName("x-MacRoman") : StandardCharsets.UTF_16BE;
			bytes[i] = new byte[strings[i].length][];
			for (int id = 0; id < strings[i].length; id++) {
				if (strings[i][id] != null) {
					bytes[i][id] = strings[i][id].getBytes(cs);
					count++;
				}
			}
		}

		writeShort(0); // format
		writeShort(count);
		// The header takes 6 bytes and each record 12: with 3 strings, storage starts at 6 + 36 =
		// 42.
		writeShort(6 + 12 * count); // stringOffset
		// Offsets are relative to the string storage; each one is the sum of the byte lengths
		// written before it.
		int offset = 0;
		for (int i = 0; i < rows.length; i++) {
			for (int id = 0; id < bytes[i].length; id++) {
				if (bytes[i][id] != null) {
					writeShort(rows[i][0]);
					writeShort(rows[i][1]);
					writeShort(rows[i][2]);
					writeShort(id);
					writeShort(bytes[i][id].length);
					writeShort(offset);
					offset += bytes[i][id].length;
				}
			}
		}
		// The strings follow the same row and ID order as the records, so the running offsets
		// above land on these bytes.
		for (int i = 0; i < rows.length; i++) {
			for (byte[] s : bytes[i]) {
				if (s != null) {
					for (byte c : s) {
						writeByte(c);
					}
				}
			}
		}
		close();
	}

	void dump(FontMetrics f)
	{
		pos = 0;
		Dump.expect("format", readUnsignedShort(), 0);
		int count = readUnsignedShort();
		Dump.number("count", count);
		int stringOffset = readUnsignedShort();
		Dump.expect("stringOffset", stringOffset, 6 + 12 * count);
		for (int i = 0; i < count; i++) {
			// pos is set again for each record, because reading the previous string moved it into
			// the storage.
			pos = 6 + 12 * i;
			int platform = readUnsignedShort();
			int encoding = readUnsignedShort();
			int language = readUnsignedShort();
			int id = readUnsignedShort();
			int length = readUnsignedShort();
			int offset = readUnsignedShort();
			System.out.println("\t--------------------------------------------------------------");
			Dump.check("platformID", platform, platformNames);
			// A platform ID past the table, such as 4, is checked against an empty name list.
			Dump.check("encodingID", encoding, platform < encodingNames.length ? encodingNames[platform] : new String[0]);
			if (platform == 1) {
				Dump.check("languageID", language, languageNames);
			} else {
				Dump.number("languageID", language);
			}
			Dump.number("nameID", id);
			byte[] s = new byte[length];
			pos = stringOffset + offset;
			for (int j = 0; j < length; j++) {
				s[j] = (byte)readByte();
			}
			Dump.text("string", new String(s, platform == 1 ? Charset.forName("x-MacRoman") : StandardCharsets.UTF_16BE));
		}
	}
}
