/*
 * Converts a byte range of a COMPU-MUSIC file into cassette output on a CasSink. convertCmu checks
 * the file, builds a 16-code name and a tab-separated descriptor, opens the file and hands it to
 * writeCmu. writeCmu writes a name entry, then a data entry whose bytes go out in framed blocks of
 * at most 255 through writeCmuBlock, then an end mark. Both entries get headers built from the
 * name and the framed byte count. The destination is always closed by convertCmu, so a sink is
 * used for one conversion only.
 */
package hal8999.core;

import hal8999.tape.convert.CasSink;
import font.truetype.ConfigException;
import font.truetype.Format;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

// COMPU-MUSIC Conversion Methods

public class CmuFormat implements ClockSource {

  @Override
  public final void writeData(int data) {
    // Not Implemented
  }

  @Override
  public final int readData(int control) {
    // Not Implemented
    return 0xff;
  }

  @Override
  public final int getStatus() {
    // Not Implemented
    return 0xff;
  }

  @Override
  public final void tick(int cycles) {
    // Not Implemented
  }

  @Override
  public final void clearReads() {
    // Not Implemented
  }

  @Override
  public final void setActive(boolean active) {
    // Not Implemented
  }

  // Fail

  public static void fail(String message) throws ConfigException {
    throw new ConfigException("CmuUtil", message);
  }

  // Convert CMU File

  public static String convertCmu(CasSink destination, File file, long startPos, long endPos, String name)
      throws ConfigException {
    // File.length() returns 0 for a file that does not exist, so an empty file and a missing one
    // give the same error.
    long fileSize = file.length();
    if (fileSize == 0L)
      throw new ConfigException("CmuUtil", "No Data / File Not Found", file);

    // Name
    boolean blank = ((name == null) || name.equals(""));

    if (blank)
      name = "j80";

    int[] nameBytes;

    // Name String to Name Bytes
    try {
      // Cutting the name to 15 characters leaves room for the appended '\r' within the 16 codes
      // requested.
      if (name.length() >= 16)
        name = name.substring(0, 15);
      nameBytes = Format.toCodes(name.toUpperCase() + '\r', 16, 0);
    } catch (NumberFormatException nfe) {
      throw new ConfigException("CmuUtil", nfe);
    }

    // Start Position, End Position
    if (startPos == -1L)
      startPos = 0L;
    if (endPos == -1L)
      endPos = fileSize;
    if (endPos > fileSize)
      endPos = fileSize;

    // Descriptor String
    String path = file.getParent();
    // The range fields are inclusive hex. For example, start 0 and end 256 of a 1000-byte file
    // gives "\t0x0\t0xFF", and a full-file range adds no range fields.
    String descriptor = "*CMU\t" + file.getName()
        + ((startPos == 0L) && (endPos == fileSize) ? ""
            : "\t0x" + Long.toHexString(startPos).toUpperCase())
        + (endPos == fileSize ? "" : "\t0x" + Long.toHexString(endPos - 1L).toUpperCase())
        + (blank ? "" : "\tname=" + name.toUpperCase());

    // Create Stream for Source File
    BufferedInputStream inputStream = null;
    try {
      inputStream = new BufferedInputStream(new FileInputStream(file));
      return writeCmu(destination, inputStream, startPos, endPos, nameBytes, descriptor, path);
    } catch (IOException ioe) {
      throw new ConfigException("CmuUtil", ioe, file);
    } catch (ConfigException ce) {
      throw new ConfigException(ce, file);
    } finally {
      // Closed on success and on every failure, after writeCmu has returned or thrown.
      destination.close();
      if (inputStream != null)
        try {
          inputStream.close();
        } catch (IOException ioe) {
          Format.logError("CmuUtil", ioe);
        }
    }
  }

  // Write CMU to Destination

  public static String writeCmu(CasSink destination, BufferedInputStream inputStream, long startPos, long endPos,
      int[] nameBytes, String descriptor, String path) throws ConfigException, IOException {
    // Skip to Start Position
    for (long i = 0L; i < startPos; i++)
      inputStream.read();

    // Default Settings
    destination.setTiming(-1);
    destination.setLeader(-1);
    destination.setFormat(5);

    destination.startEntry(descriptor, path, -1L);

    // Name without the Trailing Character
    String name = Format.toText(nameBytes);
    // Drops the final character of the decoded name before it is used in the header and the
    // returned label.
    name = name.substring(0, name.length() - 1);

    // Write Name
    for (int i = 0; i < 10; i++)
      destination.write(170); // 0xAA
    // The name record is ten 0xAA bytes followed by all 16 name codes.
    for (int i = 0; i < 16; i++)
      destination.write(nameBytes[i]);
    destination.addHeader(CasSink.makeHeader("AMDEK:COMPU-MUSIC", 5, CasSink.textDetail(name)));

    // Signal : Header
    destination.setLeader(1928);
    // A second entry with leader 1928 separates the name record from the data blocks.
    destination.startEntry("//\t" + descriptor, path, -1L);

    // Write Data
    int length = (int) (endPos - startPos);
    int[] buffer = new int[255];
    int[] mark = new int[3];
    // Each block holds at most 255 bytes, and length counts down the bytes of the range that have
    // not yet been framed.
    int blockLength = (length > 255 ? 255 : length);
    // markCount totals the framed bytes reported to the size header, and checkSum holds the
    // negated sum of the bytes in the current block.
    int markCount = 3, longMarkCount = 0, checkSum = 0, writeLength = 0;
    while (true) {
      // Bytes are consumed in groups of three so that the first byte of each group can be tested
      // as a mark.
      for (int k = 0; k < 3; k++) {
        int data;
        if ((data = inputStream.read()) == -1)
          fail("Bad CMU File");
        buffer[writeLength++] = data;
        checkSum -= data;
        mark[k] = data;
        // A full block is flushed in the middle of a group, and the counters are reset for the
        // next one.
        if (writeLength == blockLength) {
          markCount += writeCmuBlock(destination, buffer, blockLength, checkSum);
          blockLength = ((length -= blockLength) > 255 ? 255 : length);
          writeLength = checkSum = 0;
        }
      }
      // The count of groups starting with 0xFE is never reset, so the loop stops at the tenth such
      // group, whether or not those groups are consecutive.
      if ((mark[0] == 0xfe) && (++longMarkCount >= 10))
        break;
    }

    // Final Block
    int data;
    if ((data = inputStream.read()) == -1)
      fail("Bad CMU File");
    buffer[writeLength++] = data;
    // One byte past the tenth mark group is appended, and the remainder goes out as a last block
    // sized by writeLength.
    markCount += writeCmuBlock(destination, buffer, writeLength, checkSum - data);

    // End-of-File Mark
    destination.write(58);
    destination.write(0);
    destination.write(0);
    markCount += 3;

    // Make Header
    destination.addHeader(CasSink.makeHeader("COMPU-MUSIC", 5, CasSink.sizeDetail(markCount)));
    destination.setLeader(-1);
    destination.setTiming(-1);
    destination.setState(-1);

    return "[" + name + "]";
  }

  // Write CMU Block

  public static int writeCmuBlock(CasSink destination, int[] buffer, int blockLength, int checkSum) {
    // Block Header
    destination.write(58);
    destination.write(blockLength);
    // Subtracting the length makes length, data and checksum sum to 0 mod 256. For example, data 1
    // and 2 give -3 - 2 = -5, so the checksum is 251, and 2+1+2+251 = 256.
    checkSum -= blockLength;
    for (int k = 0; k < blockLength; k++)
      destination.write(buffer[k]);
    destination.write(checkSum & 255);
    // The three extra bytes are the 58 marker, the length byte and the checksum.
    return blockLength + 3;
  }

}
