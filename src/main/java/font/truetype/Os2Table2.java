/*
 * Base for the optional 96-byte 'OS/2' table; its building constructor ignores its first and third
 * arguments, and isRequired reports false.
 */
package font.truetype;

import java.io.BufferedInputStream;
import java.io.IOException;

// TrueType 'OS/2' table
abstract class Os2Table2 extends TtfTable {
  Os2Table2(BufferedInputStream in, int tag, int tableOffset, int tableLength, int checksum) throws IOException {
    super(in, tag, tableOffset, tableLength, checksum);
  }
  
  Os2Table2(int firstUnicodeIndex, int maxRecursion, int lastUnicodeIndex) {
    super(1330851634, maxRecursion, 96); // 'OS/2'
  }
  
  final boolean isRequired() { return false; }
}
