/*
 * Holds three ints and a name; the byte overload drops its pad, and the char overload keeps only
 * the name and uses fixed numbers.
 */
package font.truetype;

final class CmapRange {
  final int script, top, end;
  final String name;
  
  CmapRange(int start, int top, int end, String name) {
    this.script = start;
    this.top = top;
    this.end = end;
    this.name = name;
  }
  
  CmapRange(int start, int top, int end, String name, byte pad) {
    this(start, top, end, name);
  }
  
  CmapRange(int start, int top, int end, String name, char pad) {
    this(57, 65536, 1114111, name);
  }
}
