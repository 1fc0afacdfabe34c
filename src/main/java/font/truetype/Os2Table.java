/*
 * Reads, dumps, checks and writes a TrueType/OpenType 'OS/2' table, comparing its fields against
 * metrics gathered from other tables. The reading constructor moves the inherited cursor pos to
 * offset 0x1a and copies yStrikeoutSize into FontMetrics. markCharacter folds each character code
 * into that same FontMetrics, widening firstCharIndex/lastCharIndex and setting unicodeRanges bits
 * looked up in UNICODE_BLOCKS. dump then rewinds pos to 0, prints every field in file order and
 * checks several against the computed values, so the markCharacter calls must finish before it
 * runs. The writing constructor emits a 96-byte version 4 table from FontMetrics and TtfOptions,
 * and the static name tables turn bit numbers and class codes into labels for the dump.
 */
package font.truetype;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * final 'OS/2' table of TrueType and OpenType fonts
 */
final class Os2Table extends Os2Table2 {

    /** checks whether the tag is 'OS/2' */
    static boolean isOs2Tag(final int tag) { return tag == 0x4F532F32; }

    /**
     * Dumps the 'OS/2' table fields and checks them against the values computed
     * from the 'glyf', 'post' and 'cmap' tables.
     */
    final void dump(final FontMetrics metrics) {
        // The reading constructor left pos after yStrikeoutSize, so dump rewinds to the table
        // start. Every read below advances pos by the field's size, so the Dump calls must stay in
        // the table's field order or every later field is read from the wrong offset.
        pos = 0x0000;
        int n, version;
        // version decides below how many optional fields follow. A version 1 table stops after the
        // code page ranges, versions 2 to 4 stop after MaxContext, and version 5 adds two optical
        // size fields.
        Dump.number("Version", version = readUnsignedShort());
        Dump.number("AvgCharWidth", readUnsignedShort());
        Dump.number("WeightClass", readUnsignedShort());
        Dump.number("WidthClass", readUnsignedShort());
        Dump.number("Type", readUnsignedShort());
        Dump.number("SubscriptXSize", readUnsignedShort());
        Dump.number("SubscriptYSize", readUnsignedShort());
        Dump.number("SubscriptXOffset", readUnsignedShort());
        Dump.number("SubscriptYOffset", readUnsignedShort());
        Dump.number("SuperscriptXSize", readUnsignedShort());
        Dump.number("SuperscriptYSize", readUnsignedShort());
        Dump.number("SuperscriptXOffset", readUnsignedShort());
        Dump.number("SuperscriptYOffset", readUnsignedShort());
        // The strikeout size is checked twice: against the underline thickness measured from
        // 'glyf', and against the copy taken from 'post'. The writer stores that same underline
        // thickness here, so a table written by this class passes both checks.
        n = readUnsignedShort();
        Dump.checkValue("StrikeoutSize", n, metrics.underlineThickness, "glyf", true);
        Dump.checkValue("", n, metrics.underlineThicknessCopy, "post", true);
        Dump.number("StrikeoutPosition", readUnsignedShort());
        int m, k;
        // n keeps the whole sFamilyClass short, and the class ID is taken from its bits 8-11. m
        // keeps only the low four bits as the subclass ID. For 0x0805, class 8 picks the "Sans
        // Serif" row and subclass 5 prints "Sans Serif / Neo-grotesque Gothic".
        n = m = readUnsignedShort(); m &= 0x0f;
        String[] names = FAMILY_CLASS_NAMES[(n >>> 8) & 0x0f];
        // Subclass 0 prints the class name alone, and 15 appends Miscellaneous. An index past the
        // end of the row, or a null slot in it, is reported as reserved. Class 6 has a one-entry
        // row, so its subclasses 1 to 14 are all reported as reserved, and so is subclass 7 of
        // class 8, which is null.
        Dump.text("FamilyClass", m == 0 ? names[0] : m == 0x0f ? names[0] + " / Miscellaneous" : m >= names.length ? names[0] + " / SubclassID=" + m + ": (reserved for future use)" : names[m] == null ? names[0] + " / SubclassID=" + m + ": (reserved for future use)" : names[0] + " / " + names[m]);
        // Ten slots: the family type name, then the nine labels for the PANOSE bytes that follow.
        // Filling a copy leaves the static PANOSE_NAMES rows unchanged when the error label is
        // written into slot 0.
        String[] familyType = new String[10];
        // A family type at or beyond the last row uses the last row, and the copied name slot is
        // set to an error label. The row is copied so the loop below can
        // read field names from familyType.
        k = readByte(); if (k >= PANOSE_NAMES.length - 1) { System.arraycopy(PANOSE_NAMES[PANOSE_NAMES.length - 1], 0, familyType, 0, 10); familyType[0] = "*** ERROR(" + k + ") ***"; } else System.arraycopy(PANOSE_NAMES[k], 0, familyType, 0, 10);
        // The first PANOSE byte, the family type, was read into k above. With k = 2 the next nine
        // bytes are labelled Serif Style, Weight, Proportion and so on, while k = 0 or 1 labels
        // them all "???".
        Dump.text("PANOSE.Type", familyType[0]);
        // Reads the remaining nine PANOSE bytes, so ten bytes in all are consumed. This matches
        // the ten bytes the writing constructor emits from options.panose.
        for (int i = 1; i < 10; i++) {
            Dump.number("| " + familyType[i], readByte());
        }
        // The table's four dwords are kept after the loop so that printUnicodeRanges can list them
        // side by side with the computed ones.
        int[] uUnicodeRanges = new int[4];
        for (int i = 0; i < uUnicodeRanges.length; i++) { // 4 dwords: [0~31][32~63][64~95][96~127]
            Dump.text("UnicodeRange[" + i + "]", "0b" + Format.toBinary(uUnicodeRanges[i] = readInt(), 4, 4));
            String result;
            // unicodeRanges holds the range bits that markCharacter set while the 'cmap' codes were
            // visited. An exact match of the whole dword prints OK.
            if (uUnicodeRanges[i] == metrics.unicodeRanges[i]) {
                result = "OK";
            }
            else {
                // XOR leaves a 1 exactly where the table and the computed bits disagree. Each such
                // bit is reported by its absolute number (i << 5) + j. For i = 1 and k = 0b101,
                // the result is "NG (32 ,34)".
                k = uUnicodeRanges[i] ^ metrics.unicodeRanges[i];
                // bits stays null until the first differing bit is found. The dwords are known to
                // differ here, so at least one bit of k is set and bits is never null when the
                // closing parenthesis is appended.
                String bits = null;
                for (int j = 0; j < 32; j++) {
                    if ((k & 1) == 1) {
                        bits = (bits == null ? "NG (" : bits + " ,") + ((i << 5) + j);
                    }
                    k >>>= 1;
                }
                result = bits + ")";
            }
            // The line printed under the table's value shows the bits computed from 'cmap',
            // followed by OK or by the list of differing bit numbers.
            Dump.line(' ', "0b" + Format.toBinary(metrics.unicodeRanges[i], 4, 4) + " <- 'cmap' : " + result);
        }
        // After the four mismatch reports, each set bit is named with its Unicode block and marked
        // by where it was found.
        printUnicodeRanges(uUnicodeRanges, metrics.unicodeRanges);
        // vendorId keeps the four tag bytes for the text form, while n builds the same bytes as a
        // big-endian int. Bytes 1, 2, 3, 4 give 0x01020304.
        int[] vendorId = new int[4];
        n = 0;
        for (int i = 0; i < 4; i++) { // vendor tag, big-endian
            n = (n << (8)) | (vendorId[i] = readByte());
        }
        Dump.text("VendID[4]", "0x" + Format.toHex(n, 4) + " '" + Format.toText(vendorId) + "'");
        Dump.flags("Selection", readUnsignedShort(), FS_SELECTION_NAMES, 1, 4);
        // The first and last char indexes are checked against the lowest and highest codes that
        // were passed to markCharacter.
        Dump.checkValue("FirstCharIndex", readUnsignedShort(), metrics.firstCharIndex, "cmap", true);
        Dump.checkValue("LastCharIndex", readUnsignedShort(), metrics.lastCharIndex, "cmap", true);

        // At this point 68 bytes have been read: 13 shorts up to 0x1a, three more shorts, 10
        // PANOSE bytes, 16 range bytes, 4 vendor bytes and three shorts. A version 0 table of
        // exactly that length has no further fields.
        if (version == 0 && length == 68) return; // short version 0 table ends here
        // The typo ascender and descender are expected to equal the outline extremes computed from
        // 'glyf', which are the same values the writing constructor stores.
        Dump.checkValue("TypoAscender", readShort(), metrics.yMaxOut, "glyf", false); // Typographic ascender
        Dump.checkValue("TypoDescender", readShort(), metrics.yMinOut, "glyf", false); // Typographic descender
        // TypoLineGap is expected to be 0, the value the writer uses. No source table is named
        // because the value is not derived from one.
        Dump.checkValue("TypoLineGap", readUnsignedShort(), 0, null, false); // Typographic LineGap
        Dump.checkValue("WinAscent", readUnsignedShort(), metrics.yMaxOut, "glyf", false); // Windows ascender
        // WinDescent is stored as a positive distance below the baseline, so it is compared
        // against the negated minimum. A yMinOut of -200 expects 200.
        Dump.checkValue("WinDescent", readUnsignedShort(), -metrics.yMinOut, "glyf", false); // Windows descender

        // A version 0 table longer than 68 bytes ends here, after the Windows metrics, at 78
        // bytes.
        if (version <= 0) return;
        // The two code page dwords fill bytes 78 to 85, and a version 1 table ends after them.
        printCodePageRange("CodePageRange", n = readInt(), k = readInt()); // prints [ulCodePageRange1] and [ulCodePageRange2] dwords
        if (version < 2) return;
        // From version 2 on, the x height and cap height follow. Each is checked against a height
        // in metrics whose source is labelled as both 'glyf' and 'cmap'.
        Dump.checkValue("'x'Height", readUnsignedShort(), metrics.xHeight, "glyf'+'cmap", true);
        Dump.checkValue("'H'Height", readUnsignedShort(), metrics.capHeight, "glyf'+'cmap", true);
        Dump.number("DefaultChar", readUnsignedShort());
        // BreakChar is shown in hex. The writer always stores 0x0020 here.
        Dump.text("BreakChar", "0x" + Format.toHex(readUnsignedShort(), 2));
        Dump.number("MaxContext", readUnsignedShort());
        // Versions 2 to 4 end at 96 bytes, after MaxContext. Version 5 adds two optical point size
        // shorts, for 100 bytes.
        if (version < 5) return;
        Dump.number("LowerOpticalPointSize", readUnsignedShort());
        Dump.number("UpperOpticalPointSize", readUnsignedShort());
    }

    /** marks bits in <code>Os2Table</code> unicode ranges */
    static void markCharacter(FontMetrics metrics, int code) {
        // The lowest and highest codes seen become usFirstCharIndex and usLastCharIndex. For the
        // first code to set both, firstCharIndex must start above every code and lastCharIndex below
        // every code.
        if (code < metrics.firstCharIndex) metrics.firstCharIndex = code;
        if (code > metrics.lastCharIndex) metrics.lastCharIndex = code;
        // Every block is tested, with no stop at the first match, so one code can set several
        // bits. 0x10000 falls in both "Non-Plane 0" (bit 57) and "Linear B Syllabary" (bit 101).
        for (int i = 0; i < UNICODE_BLOCKS.length; i++) {
            CmapRange range = UNICODE_BLOCKS[i];
            // A code outside every listed range sets no bit and gives no warning; 0xA960, between
            // Rejang and Cham, is one such code. The reserved entries with top and end of -1 are
            // skipped for any code of 0 or more, because such a code is greater than end.
            if (code < range.top || code > range.end) continue;
            // script >>> 5 picks the dword and the low five bits pick the bit inside it: script
            // 0x3B (59) sets bit 27 of unicodeRanges[1]. Entries with script -1 have no bit, so a
            // code in one of them only raises a warning naming the block, or naming its hex range
            // when the block has no name.
            if (range.script >= 0) metrics.unicodeRanges[range.script >>> 5] |= (1 << (range.script & 0x1f));
            else Format.warn(range.name == null ? "u" + Format.toHex(range.top, 2) + "-" + Format.toHex(range.end, 2) : range.name, "u" + Format.toHex(code, 2));
        }
    }

    /** prints the unicode range bits set in the table or in the computed ranges */
    private static void printUnicodeRanges(int[] tableRanges, int[] cmapRanges) {
        // Walks all 128 bits of the two sets together. A bit is listed when it is set in either
        // set, so the listing covers both the bits the table has and the bits the 'cmap' codes
        // produced.
        for (int i = 0; i < 4; i++) {
            int table = tableRanges[i];
            int cmap = cmapRanges[i];
            for (int j = 0; j < 32; j++) {
                if (((table | cmap) & 1) == 1) {
                    // The absolute bit number, counted the same way as in the mismatch report in
                    // dump.
                    int bit = (i << 5) + j;
                    // "  " both set, "? " only in the table, "x " only in 'cmap'
                    String mark = (table & cmap & 1) == 1 ? "  " : (table & 1) == 1 ? "? " : "x ";
                    // Every block sharing the bit is printed. Bit 9, for example, lists Cyrillic,
                    // Cyrillic Supplement, Cyrillic Extended-A and Cyrillic Extended-B, while a
                    // set bit with no entry prints nothing.
                    for (int r = 0; r < UNICODE_BLOCKS.length; r++) {
                        CmapRange range = UNICODE_BLOCKS[r];
                        if (bit == range.script) {
                            Dump.line('|', mark + Format.pad(' ', bit, 3) + " u" + Format.toHex(range.top, 3) + "-u" + Format.toHex(range.end, 3) + " " + range.name);
                        }
                    }
                }
                // Both words shift together, so bit 0 of each holds bit j of the original dword on
                // every pass.
                table >>>= 1;
                cmap >>>= 1;
            }
        }
    }

    /**
     * Each entry pairs a range bit number with an inclusive code range [top, end] and a name.
     * markCharacter checks every entry, so entry order matters only for the listing, which follows
     * table order within a bit. A script of -1 marks a block with no bit, whose codes raise a
     * warning. Bit numbers must stay within 0 to 127, because script >>> 5 indexes the four-dword
     * arrays.
     */
    private static final CmapRange[] UNICODE_BLOCKS = {
            new CmapRange(0x00, 0x0000, 0x007F, "Basic Latin"),
            new CmapRange(0x01, 0x0080, 0x00FF, "Latin-1 Supplement"),
            new CmapRange(0x02, 0x0100, 0x017F, "Latin Extended-A"),
            new CmapRange(0x03, 0x0180, 0x024F, "Latin Extended-B"),
            new CmapRange(0x04, 0x0250, 0x02AF, "IPA Extensions"),
            new CmapRange(0x05, 0x02B0, 0x02FF, "Spacing Modifier Letters"),
            new CmapRange(0x06, 0x0300, 0x036F, "Combining Diacritical Marks"),
            new CmapRange(0x07, 0x0370, 0x03FF, "Greek and Coptic"),
            new CmapRange(0x09, 0x0400, 0x04FF, "Cyrillic"),
            new CmapRange(0x09, 0x0500, 0x052F, "Cyrillic Supplement", (byte) 0),
            new CmapRange(0x0A, 0x0530, 0x058F, "Armenian"),
            new CmapRange(0x0B, 0x0590, 0x05FF, "Hebrew"),
            new CmapRange(0x0D, 0x0600, 0x06FF, "Arabic"),
            new CmapRange(0x47, 0x0700, 0x074F, "Syriac", (byte) 0),
            new CmapRange(0x0D, 0x0750, 0x077F, "Arabic Supplement", (byte) 0),
            new CmapRange(0x48, 0x0780, 0x07BF, "Thaana", (byte) 0),
            new CmapRange(0x0E, 0x07C0, 0x07FF, "NKo", (byte) 0),
            new CmapRange(-1,   0x0800, 0x08FF, null),
            new CmapRange(0x0F, 0x0900, 0x097F, "Devanagari"),
            new CmapRange(0x10, 0x0980, 0x09FF, "Bangla"),
            new CmapRange(0x11, 0x0A00, 0x0A7F, "Gurmukhi"),
            new CmapRange(0x12, 0x0A80, 0x0AFF, "Gujarati"),
            new CmapRange(0x13, 0x0B00, 0x0B7F, "Odia"),
            new CmapRange(0x14, 0x0B80, 0x0BFF, "Tamil"),
            new CmapRange(0x15, 0x0C00, 0x0C7F, "Telugu"),
            new CmapRange(0x16, 0x0C80, 0x0CFF, "Kannada"),
            new CmapRange(0x17, 0x0D00, 0x0D7F, "Malayalam"),
            new CmapRange(0x49, 0x0D80, 0x0DFF, "Sinhala", (byte) 0),
            new CmapRange(0x18, 0x0E00, 0x0E7F, "Thai"),
            new CmapRange(0x19, 0x0E80, 0x0EFF, "Lao"),
            new CmapRange(0x46, 0x0F00, 0x0FFF, "Tibetan", (byte) 0),
            new CmapRange(0x4A, 0x1000, 0x109F, "Myanmar", (byte) 0),
            new CmapRange(0x1A, 0x10A0, 0x10FF, "Georgian"),
            new CmapRange(0x1C, 0x1100, 0x11FF, "Hangul Jamo"),
            new CmapRange(0x4B, 0x1200, 0x137F, "Ethiopic", (byte) 0),
            new CmapRange(0x4B, 0x1380, 0x139F, "Ethiopic Supplement", (byte) 0),
            new CmapRange(0x4C, 0x13A0, 0x13FF, "Cherokee", (byte) 0),
            new CmapRange(0x4D, 0x1400, 0x167F, "Unified Canadian Aboriginal Syllabics", (byte) 0),
            new CmapRange(0x4E, 0x1680, 0x169F, "Ogham", (byte) 0),
            new CmapRange(0x4F, 0x16A0, 0x16FF, "Runic", (byte) 0),
            new CmapRange(0x54, 0x1700, 0x171F, "Tagalog", (byte) 0),
            new CmapRange(0x54, 0x1720, 0x173F, "Hanunoo", (byte) 0),
            new CmapRange(0x54, 0x1740, 0x175F, "Buhid", (byte) 0),
            new CmapRange(0x54, 0x1760, 0x177F, "Tagbanwa", (byte) 0),
            new CmapRange(0x50, 0x1780, 0x17FF, "Khmer", (byte) 0),
            new CmapRange(0x51, 0x1800, 0x18AF, "Mongolian", (byte) 0),
            new CmapRange(0x5D, 0x1900, 0x194F, "Limbu", (byte) 0),
            new CmapRange(0x5E, 0x1950, 0x197F, "Tai Le", (byte) 0),
            new CmapRange(0x5F, 0x1980, 0x19DF, "New Tai Lue", (byte) 0),
            new CmapRange(0x50, 0x19E0, 0x19FF, "Khmer Symbols", (byte) 0),
            new CmapRange(0x60, 0x1A00, 0x1A1F, "Buginese", (byte) 0),
            new CmapRange(-1,   0x1A20, 0x1AAF, "Tai Tham"),
            new CmapRange(-1,   0x1AB0, 0x1AFF, null),
            new CmapRange(0x1B, 0x1B00, 0x1B7F, "Balinese", (byte) 0),
            new CmapRange(0x70, 0x1B80, 0x1BBF, "Sundanese", (byte) 0),
            new CmapRange(-1,   0x1BC0, 0x1BFF, "Tai Tham"),
            new CmapRange(0x71, 0x1C00, 0x1C4F, "Lepcha", (byte) 0),
            new CmapRange(0x72, 0x1C50, 0x1C7F, "Ol Chiki", (byte) 0),
            new CmapRange(-1,   0x1C80, 0x1CCF, null),
            new CmapRange(-1,   0x1CD0, 0x1CFF, "Vedic Extensions"),
            new CmapRange(0x04, 0x1D00, 0x1D7F, "Phonetic Extensions", (byte) 0),
            new CmapRange(0x04, 0x1D80, 0x1DBF, "Phonetic Extensions Supplement", (byte) 0),
            new CmapRange(0x06, 0x1DC0, 0x1DFF, "Combining Diacritical Marks Supplement", (byte) 0),
            new CmapRange(0x1D, 0x1E00, 0x1EFF, "Latin Extended Additional"),
            new CmapRange(0x1E, 0x1F00, 0x1FFF, "Greek Extended"),
            new CmapRange(0x1F, 0x2000, 0x206F, "General Punctuation"),
            new CmapRange(0x20, 0x2070, 0x209F, "Superscripts And Subscripts"),
            new CmapRange(0x21, 0x20A0, 0x20CF, "Currency Symbols"),
            new CmapRange(0x22, 0x20D0, 0x20FF, "Combining Diacritical Marks For Symbols"),
            new CmapRange(0x23, 0x2100, 0x214F, "Letterlike Symbols"),
            new CmapRange(0x24, 0x2150, 0x218F, "Number Forms"),
            new CmapRange(0x25, 0x2190, 0x21FF, "Arrows"),
            new CmapRange(0x26, 0x2200, 0x22FF, "Mathematical Operators"),
            new CmapRange(0x27, 0x2300, 0x23FF, "Miscellaneous Technical"),
            new CmapRange(0x28, 0x2400, 0x243F, "Control Pictures"),
            new CmapRange(0x29, 0x2440, 0x245F, "Optical Character Recognition"),
            new CmapRange(0x2A, 0x2460, 0x24FF, "Enclosed Alphanumerics"),
            new CmapRange(0x2B, 0x2500, 0x257F, "Box Drawing"),
            new CmapRange(0x2C, 0x2580, 0x259F, "Block Elements"),
            new CmapRange(0x2D, 0x25A0, 0x25FF, "Geometric Shapes"),
            new CmapRange(0x2E, 0x2600, 0x26FF, "Miscellaneous Symbols"),
            new CmapRange(0x2F, 0x2700, 0x27BF, "Dingbats"),
            new CmapRange(0x26, 0x27C0, 0x27EF, "Miscellaneous Mathematical Symbols-A", (byte) 0),
            new CmapRange(0x25, 0x27F0, 0x27FF, "Supplemental Arrows-A", (byte) 0),
            new CmapRange(0x52, 0x2800, 0x28FF, "Braille Patterns", (byte) 0),
            new CmapRange(0x25, 0x2900, 0x297F, "Supplemental Arrows-B", (byte) 0),
            new CmapRange(0x26, 0x2980, 0x29FF, "Miscellaneous Mathematical Symbols-B", (byte) 0),
            new CmapRange(0x26, 0x2A00, 0x2AFF, "Supplemental Mathematical Operators", (byte) 0),
            new CmapRange(0x25, 0x2B00, 0x2BFF, "Miscellaneous Symbols and Arrows", (byte) 0),
            new CmapRange(0x61, 0x2C00, 0x2C5F, "Glagolitic", (byte) 0),
            new CmapRange(0x1D, 0x2C60, 0x2C7F, "Latin Extended-C", (byte) 0),
            new CmapRange(0x08, 0x2C80, 0x2CFF, "Coptic", (byte) 0),
            new CmapRange(0x1A, 0x2D00, 0x2D2F, "Georgian Supplement", (byte) 0),
            new CmapRange(0x62, 0x2D30, 0x2D7F, "Tifinagh", (byte) 0),
            new CmapRange(0x4B, 0x2D80, 0x2DDF, "Ethiopic Extended", (byte) 0),
            new CmapRange(0x09, 0x2DE0, 0x2DFF, "Cyrillic Extended-A", (byte) 0),
            new CmapRange(0x1F, 0x2E00, 0x2E7F, "Supplemental Punctuation", (byte) 0),
            new CmapRange(0x3B, 0x2E80, 0x2EFF, "CJK Radicals Supplement", (byte) 0),
            new CmapRange(0x3B, 0x2F00, 0x2FDF, "Kangxi Radicals", (byte) 0),
            new CmapRange(-1,   0x2FE0, 0x2FEF, null),
            new CmapRange(0x3B, 0x2FF0, 0x2FFF, "Ideographic Description Characters", (byte) 0),
            new CmapRange(0x30, 0x3000, 0x303F, "CJK Symbols And Punctuation"),
            new CmapRange(0x31, 0x3040, 0x309F, "Hiragana"),
            new CmapRange(0x32, 0x30A0, 0x30FF, "Katakana"),
            new CmapRange(0x33, 0x3100, 0x312F, "Bopomofo"),
            new CmapRange(0x34, 0x3130, 0x318F, "Hangul Compatibility Jamo"),
            new CmapRange(0x3B, 0x3190, 0x319F, "Kanbun", (byte) 0),
            new CmapRange(0x33, 0x31A0, 0x31BF, "Bopomofo Extended", (byte) 0),
            new CmapRange(0x3D, 0x31C0, 0x31EF, "CJK Strokes", (byte) 0),
            new CmapRange(0x32, 0x31F0, 0x31FF, "Katakana Phonetic Extensions", (byte) 0),
            new CmapRange(0x36, 0x3200, 0x32FF, "Enclosed CJK Letters And Months"),
            new CmapRange(0x37, 0x3300, 0x33FF, "CJK Compatibility"),
            new CmapRange(0x3B, 0x3400, 0x4DBF, "CJK Unified Ideographs Extension A", (byte) 0),
            new CmapRange(0x63, 0x4DC0, 0x4DFF, "Yijing Hexagram Symbols", (byte) 0),
            new CmapRange(0x3B, 0x4E00, 0x9FFF, "CJK Unified Ideographs"),
            new CmapRange(0x53, 0xA000, 0xA48F, "Yi Syllables", (byte) 0),
            new CmapRange(0x53, 0xA490, 0xA4CF, "Yi Radicals", (byte) 0),
            new CmapRange(-1,   0xA4D0, 0xA4FF, "Lisu"),
            new CmapRange(0x0C, 0xA500, 0xA63F, "Vai", (byte) 0),
            new CmapRange(0x09, 0xA640, 0xA69F, "Cyrillic Extended-B", (byte) 0),
            new CmapRange(0x05, 0xA700, 0xA71F, "Modifier Tone Letters", (byte) 0),
            new CmapRange(0x1D, 0xA720, 0xA7FF, "Latin Extended-D", (byte) 0),
            new CmapRange(0x64, 0xA800, 0xA82F, "Syloti Nagri", (byte) 0),
            new CmapRange(-1,   0xA830, 0xA83F, "Common Indic Number Forms"),
            new CmapRange(0x35, 0xA840, 0xA87F, "Phags-pa", (byte) 0),
            new CmapRange(0x73, 0xA880, 0xA8DF, "Saurashtra", (byte) 0),
            new CmapRange(-1,   0xA8E0, 0xA8FF, "Devanagari Extended"),
            new CmapRange(0x74, 0xA900, 0xA92F, "Kayah Li", (byte) 0),
            new CmapRange(0x75, 0xA930, 0xA95F, "Rejang", (byte) 0),
            new CmapRange(0x76, 0xAA00, 0xAA5F, "Cham", (byte) 0),
            new CmapRange(-1,   0xAA60, 0xAA7F, null),
            new CmapRange(-1,   0xAA80, 0xAADF, "Tai Viet"),
            new CmapRange(-1,   0xAAE0, 0xAAFF, null),
            new CmapRange(-1,   0xAB00, 0xAB2F, "Ethiopic Extended-A"),
            new CmapRange(-1,   0xAB30, 0xABBF, null),
            new CmapRange(-1,   0xABC0, 0xABFF, "Meetei Mayek"),
            new CmapRange(0x38, 0xAC00, 0xD7AF, "Hangul Syllables"),
            new CmapRange(-1,   0xD7B0, 0xD7FF, "Hangul Jamo Extended-B"),
            new CmapRange(-1,   0xD800, 0xDFFF, null),
            new CmapRange(0x3C, 0xE000, 0xF8FF, "Private Use Area (plane 0)"),
            new CmapRange(0x3D, 0xF900, 0xFAFF, "CJK Compatibility Ideographs"),
            new CmapRange(0x3E, 0xFB00, 0xFB4F, "Alphabetic Presentation Forms"),
            new CmapRange(0x3F, 0xFB50, 0xFDFF, "Arabic Presentation Forms-A"),
            new CmapRange(0x5B, 0xFE00, 0xFE0F, "Variation Selectors", (byte) 0),
            new CmapRange(0x41, 0xFE10, 0xFE1F, "Vertical Forms", (byte) 0),
            new CmapRange(0x40, 0xFE20, 0xFE2F, "Combining Half Marks"),
            new CmapRange(0x41, 0xFE30, 0xFE4F, "CJK Compatibility Forms"),
            new CmapRange(0x42, 0xFE50, 0xFE6F, "Small Form Variants"),
            new CmapRange(0x43, 0xFE70, 0xFEFF, "Arabic Presentation Forms-B"),
            new CmapRange(0x44, 0xFF00, 0xFFEF, "Halfwidth And Fullwidth Forms"),
            new CmapRange(0x45, 0xFFF0, 0xFFFF, "Specials"),
            new CmapRange(0x39, 0x10000, 0x10FFFF, "Non-Plane 0", '\0'),
            new CmapRange(0x65, 0x10000, 0x1007F, "Linear B Syllabary", (byte) 0),
            new CmapRange(0x65, 0x10080, 0x100FF, "Linear B Ideograms", (byte) 0),
            new CmapRange(0x65, 0x10100, 0x1013F, "Aegean Numbers", (byte) 0),
            new CmapRange(0x66, 0x10140, 0x1018F, "Ancient Greek Numbers", (byte) 0),
            new CmapRange(0x55, 0x10300, 0x1032F, "Old Italic", (byte) 0),
            new CmapRange(0x56, 0x10330, 0x1034F, "Gothic", (byte) 0),
            new CmapRange(0x67, 0x10380, 0x1039F, "Ugaritic", (byte) 0),
            new CmapRange(0x68, 0x103A0, 0x103DF, "Old Persian", (byte) 0),
            new CmapRange(0x57, 0x10400, 0x1044F, "Deseret", (byte) 0),
            new CmapRange(0x69, 0x10450, 0x1047F, "Shavian", (byte) 0),
            new CmapRange(0x6A, 0x10480, 0x104AF, "Osmanya", (byte) 0),
            new CmapRange(0x6B, 0x10800, 0x1083F, "Cypriot Syllabary", (byte) 0),
            new CmapRange(0x3A, 0x10900, 0x1091F, "Phoenician", (byte) 0),
            new CmapRange(0x6C, 0x10A00, 0x10A5F, "Kharoshthi", (byte) 0),
            new CmapRange(0x6E, 0x12000, 0x123FF, "Cuneiform", (byte) 0),
            new CmapRange(0x6E, 0x12400, 0x1247F, "Cuneiform Numbers and Punctuation", (byte) 0),
            new CmapRange(0x58, 0x1D000, 0x1D0FF, "Byzantine Musical Symbol", (byte) 0),
            new CmapRange(0x58, 0x1D100, 0x1D1FF, "Musical Symbols", (byte) 0),
            new CmapRange(0x58, 0x1D200, 0x1D24F, "Ancient Greek Musical Notation", (byte) 0),
            new CmapRange(0x6D, 0x1D300, 0x1D35F, "Tai Xuan Jing Symbols", (byte) 0),
            new CmapRange(0x6F, 0x1D360, 0x1D37F, "Counting Rod Numerals", (byte) 0),
            new CmapRange(0x59, 0x1D400, 0x1D7FF, "Mathematical Alphanumeric Symbols", (byte) 0),
            new CmapRange(0x77, 0x10190, 0x101CF, "Ancient Symbols", (byte) 0),
            new CmapRange(0x78, 0x101D0, 0x101FF, "Phaistos Disc", (byte) 0),
            new CmapRange(0x79, 0x102A0, 0x102DF, "Carian", (byte) 0),
            new CmapRange(0x79, 0x10280, 0x1029F, "Lycian", (byte) 0),
            new CmapRange(0x79, 0x10920, 0x1093F, "Lydian", (byte) 0),
            new CmapRange(0x7A, 0x1F030, 0x1F09F, "Domino Tiles", (byte) 0),
            new CmapRange(0x7A, 0x1F000, 0x1F02F, "Mahjong Tiles", (byte) 0),
            new CmapRange(0x3B, 0x20000, 0x2A6DF, "CJK Unified Ideographs Extension B", (byte) 0),
            new CmapRange(0x3D, 0x2F800, 0x2FA1F, "CJK Compatibility Ideographs Supplement", (byte) 0),
            new CmapRange(0x5C, 0xE0000, 0xE007F, "Tags", (byte) 0),
            new CmapRange(0x5B, 0xE0100, 0xE01EF, "Variation Selectors Supplement", (byte) 0),
            new CmapRange(0x5A, 0xF0000, 0xFFFFD, "Private Use (plane 15)", (byte) 0),
            new CmapRange(0x5A, 0x100000, 0x10FFFD, "Private Use (plane 16)", (byte) 0),
            // bits 123-127 have no character range
            new CmapRange(0x7B, -1, -1, "Reserved for process-internal usage"),
            new CmapRange(0x7C, -1, -1, "Reserved for process-internal usage"),
            new CmapRange(0x7D, -1, -1, "Reserved for process-internal usage"),
            new CmapRange(0x7E, -1, -1, "Reserved for process-internal usage"),
            new CmapRange(0x7F, -1, -1, "Reserved for process-internal usage")
    };

    /** <code>fsSelection</code> bit names */
    private static final String[] FS_SELECTION_NAMES = {
            "ITALIC", "UNDERSCORE", "NEGATIVE", "OUTLINED", "STRIKEOUT", "BOLD", "REGULAR", "USE_TYPO_METRICS", "WWS", "OBLIQUE",
            "( reserved: 0 )",
            "( reserved: 0 )",
            "( reserved: 0 )",
            "( reserved: 0 )",
            "( reserved: 0 )",
            "( reserved: 0 )"
    };

    /** <code>ulCodePageRange</code> bit names, bits 0-63 */
    private static final String[] CODE_PAGE_NAMES = {
            "Latin 1",
            "Latin 2: Eastern Europe",
            "Cyrillic",
            "Greek",
            "Turkish",
            "Hebrew",
            "Arabic",
            "Windows Baltic",
            "Vietnamese",
            "Reserved for Alternate ANSI",
            "Reserved for Alternate ANSI",
            "Reserved for Alternate ANSI",
            "Reserved for Alternate ANSI",
            "Reserved for Alternate ANSI",
            "Reserved for Alternate ANSI",
            "Reserved for Alternate ANSI",
            "Thai",
            "JIS/Japan",
            "Chinese: Simplified chars—PRC and Singapore",
            "Korean Wansung",
            "Chinese: Traditional chars—Taiwan and Hong Kong SAR",
            "Korean Johab",
            "Reserved for Alternate ANSI or OEM",
            "Reserved for Alternate ANSI or OEM",
            "Reserved for Alternate ANSI or OEM",
            "Reserved for Alternate ANSI or OEM",
            "Reserved for Alternate ANSI or OEM",
            "Reserved for Alternate ANSI or OEM",
            "Reserved for Alternate ANSI or OEM",
            "Macintosh Character Set (US Roman)",
            "OEM Character Set",
            "Symbol Character Set",
            "Reserved for OEM",
            "Reserved for OEM",
            "Reserved for OEM",
            "Reserved for OEM",
            "Reserved for OEM",
            "Reserved for OEM",
            "Reserved for OEM",
            "Reserved for OEM",
            "Reserved for OEM",
            "Reserved for OEM",
            "Reserved for OEM",
            "Reserved for OEM",
            "Reserved for OEM",
            "Reserved for OEM",
            "Reserved for OEM",
            "Reserved for OEM",
            "IBM Greek",
            "MS-DOS Russian",
            "MS-DOS Nordic",
            "Arabic",
            "MS-DOS Canadian French",
            "Hebrew",
            "MS-DOS Icelandic",
            "MS-DOS Portuguese",
            "IBM Turkish",
            "IBM Cyrillic; primarily Russian",
            "Latin 2",
            "MS-DOS Baltic",
            "Greek; former 437 G",
            "Arabic; ASMO 708",
            "WE/Latin 1",
            "US"
    };

    /** reads data */
    Os2Table(final FontMetrics metrics, final BufferedInputStream in, int ident, int offset, int sfntChecksum) throws IOException {
        // The 'OS/2' tag is passed to the base class together with the stream and the ident,
        // offset and sfntChecksum values received by this constructor.
        super(in, 0x4F532F32, ident, offset, sfntChecksum); // 'OS/2'
        // 0x1a is 26 bytes in, just past the 13 shorts from version through ySuperscriptYOffset.
        pos = 0x001a; // yStrikeoutSize

        // The short at 0x1a is the only field read here, and it is kept in
        // metrics.strikeoutSize.
        metrics.strikeoutSize = readUnsignedShort();
    }

    /** creates 'OS/2' table from the computed metrics and options */
    Os2Table(final FontMetrics metrics, int ident, TtfOptions options) {
        // 96 is the byte size of a version 4 table, and the writes below add up to exactly that
        // before close() is called.
        super(0x4F532F32, ident, 96); // 'OS/2'

        // Fields must be written in table order, because each write advances the output position.
        // The version written, 4, is read back by dump to decide how far to read.
        writeShort(0x004); // version 4
        // The average width is set to the full bounding box width: xMin -50 and xMax 950 give
        // 1000.
        writeShort(metrics.xMax - metrics.xMin); // xAvgCharWidth
        // The weight class of 400 and the width class of 5 are fixed and do not depend on options.
        writeShort(400); // usWeightClass

        writeShort(5); // usWidthClass
        writeShort(0); // / no embedding restrictions

        writeShort(options.ySubscriptXSize); // ySubscriptXSize
        writeShort(options.ySubscriptYSize); // ySubscriptYSize
        writeShort(0); // ySubscriptXOffset
        writeShort(options.ySubscriptYOffset); // ySubscriptYOffset
        writeShort(options.ySuperscriptXSize); // ySuperscriptXSize
        writeShort(options.ySuperscriptYSize); // ySuperscriptYSize
        writeShort(0); // ySuperscriptXOffset
        writeShort(options.ySuperscriptYOffset); // ySuperscriptYOffset
        // yStrikeoutSize reuses the underline thickness, which is the value dump checks
        // StrikeoutSize against.
        writeShort(metrics.underlineThickness); // yStrikeoutSize
        writeShort(metrics.strikeoutPosition); // yStrikeoutPosition
        // An sFamilyClass of 0 dumps as "No Classification".
        writeShort(0); // sFamilyClass

        // options.panose must hold at least ten bytes.
        for (int i = 0; i < 10; i++) writeByte(options.panose[i]); // PANOSE[10]
        // Writes the bits set by markCharacter in dword order 0 to 3, the same order in which dump
        // reads and compares them.
        for (int i = 0; i < 4; i++) writeInt(metrics.unicodeRanges[i]);// uUnicodeRanges[4]:

        // options.vendorId must have at least four characters, or charAt throws
        // StringIndexOutOfBoundsException. Each char is passed to writeByte.
        for (int i = 0; i < 4; i++) writeByte(options.vendorId.charAt(i));// achVendID[4]:

        // Bit 0 (ITALIC) follows a nonzero italic angle and bit 6 (REGULAR) is always set, giving
        // 0x41 or 0x40. These match FS_SELECTION_NAMES indexes 0 and 6.
        writeShort((metrics.italicAngle == 0 ? 0 : 1) | 0x40); // fsSelection: ITALIC | REGULAR
        // These are the lowest and highest codes passed to markCharacter.
        writeShort(metrics.firstCharIndex); // / usFirstCharIndex:
        writeShort(metrics.lastCharIndex); // / usLastCharIndex:
        // The ascender and descender come from the outline extremes, the same values dump compares
        // against, and the descender is normally negative.
        writeShort(metrics.yMaxOut); // / sTypoAscender:
        writeShort(metrics.yMinOut); // / sTypoDescender
        writeShort(0); // / sTypoLineGap

        // usWinDescent is stored as a positive distance, so a yMinOut of -200 is written as 200.
        writeShort(metrics.yMaxOut); // / usWinAscender: yMaxOut,sTypoAscender
        writeShort(-metrics.yMinOut); // / usWinDescender: -yMinOut,-sTypoDescender
        // Bit i of the long is code page bit i, so its low 32 bits come first. 0x0000000100000002
        // writes 2 and then 1.
        writeInt((int)options.codePageRanges);// ulCodePageRange1:
        writeInt((int)(options.codePageRanges >>> 32));// ulCodePageRange2:

        // The x height and cap height are the first version 2 fields, taken as-is from metrics.
        writeShort(metrics.xHeight); // / sxHeight:
        writeShort(metrics.capHeight); // / sCapHeight:
        writeShort(0); // / usDefaultChar:
        // A break char of 0x0020 is the space code, and usMaxContext is fixed at 1.
        writeShort(0x0020); // / usBreakChar:
        writeShort(1); // / usMaxContext
        // close() follows the last field, after exactly 96 bytes have been written.
        close();
    }

    /**
     * <code>usFamilyClass[bit 8-15]</code> names
     */
    private static final String[][] FAMILY_CLASS_NAMES = {
            {
                    "No Classification",
            },
            {
                    "Oldstyle Serifs",
                    "IBM Rounded Legibility",
                    "Garalde",
                    "Venetian",
                    "Modified Venetian",
                    "Dutch Modern",
                    "Dutch Traditional",
                    "Contemporary",
                    "Calligraphic" },
            {
                    "Transitional Serifs",
                    "Direct Line",
                    "Script"
            },
            {
                    "Modern Serifs",
                    "Italian",
                    "Script"
            },
            {
                    "Clarendon Serifs",
                    "Clarendon",
                    "Modern",
                    "Traditional",
                    "Newspaper",
                    "Stub Serif",
                    "Monotone",
                    "Typewriter"
            },
            {
                    "Slab Serifs",
                    "Monotone",
                    "Humanist",
                    "Geometric",
                    "Swiss"
            },
            {
                    "ClassID=6 (reserved for future use)"
            },
            {
                    "Freeform Serifs",
                    "Modern"
            },
            {
                    "Sans Serif",
                    "IBM Neo-grotesque Gothic",
                    "Humanist",
                    "Low-x Round Geometric",
                    "High-x Round Geometric",
                    "Neo-grotesque Gothic",
                    "Modified Neo-grotesque Gothic",
                    null,
                    null,
                    "Typewriter Gothic",
                    "Matrix"
            },
            {
                    "Ornamentals",
                    "Engraver",
                    "Black Letter",
                    "Decorative",
                    "Three Dimensional"
            },
            {
                    "Scripts",
                    "Uncial",
                    "Brush Joined",
                    "Formal Joined",
                    "Monotone Joined",
                    "Calligraphic",
                    "Brush Unjoined",
                    "Formal Unjoined",
                    "Monotone Unjoined"
            },
            {
                    "ClassID=11 (reserved for future use)"
            },
            {
                    "Symbolic",
                    null,
                    null,
                    "Mixed Serif",
                    null,
                    null,
                    "Oldstyle Serif",
                    "Neo-grotesque Sans Serif"
            },
            {
                    "ClassID=13 (reserved for future use)"
            },
            {
                    "ClassID=14 (reserved for future use)"
            },
            {
                    "ClassID=15 ???",
            }
    };

    /** PANOSE family type and field names; the last row is used for unknown family types */
    private static final String[][] PANOSE_NAMES = {
            {
                    "Any",
                    "???",
                    "???",
                    "???",
                    "???",
                    "???",
                    "???",
                    "???",
                    "???",
                    "???"
            },
            {
                    "No Fit",
                    "???",
                    "???",
                    "???",
                    "???",
                    "???",
                    "???",
                    "???",
                    "???",
                    "???"
            },
            {
                    "Latin Text",
                    "Serif Style",
                    "Weight",
                    "Proportion",
                    "Contrast",
                    "Stroke Variation",
                    "Arm Style",
                    "Letterform",
                    "Midline",
                    "X-height"
            },
            {
                    "Latin Hand Written",
                    "Tool Kind",
                    "Weight",
                    "Spacing",
                    "Aspect Ratio",
                    "Contrast",
                    "Topology",
                    "Form",
                    "Finials",
                    "X-ascent"
            },
            {
                    "Latin Decorative",
                    "Class",
                    "Weight",
                    "Aspect",
                    "Contrast",
                    "Serif Variant",
                    "Treatment",
                    "Lining",
                    "Topology",
                    "Range of Characters"
            },
            {
                    "Latin Symbol",
                    "Kind",
                    "Weight",
                    "Spacing",
                    "Aspect Ratio & Contrast",
                    "Aspect Ratio of Character 94",
                    "Aspect Ratio of Character 119",
                    "Aspect Ratio of Character 157",
                    "Aspect Ratio of Character 163",
                    "Aspect Ratio of Character 211"
            },
            {
                    null,
                    "???",
                    "???",
                    "???",
                    "???",
                    "???",
                    "???",
                    "???",
                    "???",
                    "???"
            }
    };

    /**
     * Prints both code page dwords in binary, then one line for each set bit among the 64,
     * labelled from CODE_PAGE_NAMES. Its index equals the bit number, so the array has to cover
     * bits 0 to 63.
     */
    private static final void printCodePageRange(String strName, int ulCodePageRange1, int ulCodePageRange2) {
        Dump.text(strName + "1", "0b" + Format.toBinary(ulCodePageRange1, 4, 4));
        Dump.text(strName + "2", "0b" + Format.toBinary(ulCodePageRange2, 4, 4));
        // & binds tighter than |, so only the first dword is masked. Without the mask, a negative
        // first dword would sign-extend and set all 32 high bits. The second dword fills the high
        // half.
        long v = ((long)ulCodePageRange2 << 32) | ulCodePageRange1 & 0xffffffffL;
        for (int i = 0; i < 64; i++) {
            // Bit i of v is code page bit i. For example, ulCodePageRange1 = 0x80000001 with
            // ulCodePageRange2 = 0 lists bit 0 "Latin 1" and bit 31 "Symbol Character Set".
            if ((v & 0x1) == 1L) Dump.line('|', Format.pad(' ', i, 6) + " " + CODE_PAGE_NAMES[i]);
            v >>>= 1;
        }
    }

}
