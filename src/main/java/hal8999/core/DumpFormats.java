/*
 * Holds cassette conversion helpers for raw binary, data, TK-80 and WAV input, plus a small byte
 * queue. The convertX methods each validate a file, build a descriptor, open a stream and call the
 * matching writeX, closing the CasSink in finally. writeBin and writeTk8 frame bytes with
 * checksums that make each record sum to 0 mod 256. The queue keeps 256 slots with -1 marking a
 * free slot. offer adds one value, and fill tops the queue up from an array given to setSource.
 * readWav parses a RIFF header and leaves the stream at the first sample.
 */
package hal8999.core;

import disk.d88.D88Disk;
import disk.d88.DiskData;
import hal8999.tape.convert.CasSink;
import hal8999.tape.convert.CommentFormat;
import font.truetype.ConfigException;
import font.truetype.Format;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

// DUMP Format Conversion Class

public class DumpFormats {

  // Buffer

  public int readPos;
  /**
   * Ring of 256 slots in which -1 means free. writePos wraps with & 255, so the ring holds at most
   * 256 values.
   */
  public int[] buffer = new int[256];
  /**
   * source is the pending array for fill, and sourcePos is the next index to read from it.
   */
  private int writePos, source[], sourcePos;

  public DumpFormats() {
    clear();
  }

  public final void clear() {
    readPos = writePos = 0;
    Arrays.fill(buffer, -1);
    source = null;
  }

  public final void setSource(int[] array) {
    source = array;
    sourcePos = 0;
  }

  /**
   * Pulls from the source first, so the queue counts as empty only after the source is drained
   * too.
   */
  public final boolean isEmpty() {
    fill();
    return (buffer[readPos] == -1);
  }

  /**
   * Returns true when the slot is occupied, meaning the ring is full and the value was dropped,
   * and false when the value was stored.
   */
  public final boolean offer(int data) {
    if (buffer[writePos] != -1)
      return true;
    buffer[writePos] = data;
    writePos = (writePos + 1) & 255;
    return false;
  }

  public void fill() {
    if (source == null)
      return;
    // Copies values until the ring is full or the source is used up. Negative entries are skipped,
    // and the source is released after its last element.
    while (buffer[writePos] == -1) {
      int data = source[sourcePos++];
      if (data >= 0) {
        buffer[writePos] = data;
        writePos = (writePos + 1) & 255;
      }
      if (sourcePos == source.length) {
        source = null;
        break;
      }
    }
  }

  // Save File

  public static boolean saveFile(String title, DiskData disk) {
    // Save Disk not Saved
    boolean skip;
    // dirty is cleared before the file and read-only checks, so a disk that cannot be written is
    // still marked unchanged.
    if (disk.dirty == false) {
      skip = true;
    } else {

      // Changes Cleared, even if Read-Only
      disk.dirty = false;
      skip = ((disk.diskFile == null) || disk.readOnly);
    }

    // File Not Specified or Read-Only
    if (skip)
      return false;

    // Call Static Save Method
    D88Disk.save(title, disk.diskFile.file, disk.diskFile.type, disk);
    return true;
  }

  // Fail

  public static void fail(String message) throws ConfigException {
    throw new ConfigException("BinUtil", message);
  }

  // Convert BIN File

  public static String convertBin(CasSink destination, File file, long startPos, long endPos, int address,
      String name) throws ConfigException {
    // A zero length also covers a missing file.
    long fileSize = file.length();
    if (fileSize == 0L)
      throw new ConfigException("BinUtil", "No Data / File Not Found", file);

    // Name
    boolean blank = ((name == null) || name.equals(""));

    // Name String to Name Bytes
    int[] nameBytes = null;
    if (!blank)
      try {
        // The name is turned into 6 codes, which is the width of the name record written later.
        nameBytes = Format.toCodes(name, 6, 32);
      } catch (NumberFormatException nfe) {
        throw new ConfigException("BinUtil", nfe);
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
    // Adds the address as a 2-width hex field when one is given. For example, address 0x8000 adds
    // "\taddress=0x" followed by Format.toHex(0x8000, 2).
    String descriptor = "*BIN\t" + file.getName()
        + ((startPos == 0L) && (endPos == fileSize) ? ""
            : "\t0x" + Long.toHexString(startPos).toUpperCase())
        + (endPos == fileSize ? "" : "\t0x" + Long.toHexString(endPos - 1L).toUpperCase())
        + (address == -1 ? "" : "\taddress=0x" + Format.toHex(address, 2)) + (blank ? "" : "\tname=" + name);

    // Create Stream for Source File
    BufferedInputStream inputStream = null;
    try {
      inputStream = new BufferedInputStream(new FileInputStream(file));
      return writeBin(destination, inputStream, startPos, endPos, address, nameBytes, descriptor, path);
    } catch (IOException ioe) {
      throw new ConfigException("BinUtil", ioe, file);
    } catch (ConfigException ce) {
      throw new ConfigException(ce, file);
    } finally {
      destination.close();
      if (inputStream != null)
        try {
          inputStream.close();
        } catch (IOException ioe) {
          Format.logError("BinUtil", ioe);
        }
    }
  }

  // Write BIN to Destination

  public static String writeBin(CasSink destination, BufferedInputStream inputStream, long startPos, long endPos,
      int address, int[] nameBytes, String descriptor, String path) throws ConfigException, IOException {
    // Skip to Start Position
    for (long i = 0L; i < startPos; i++)
      inputStream.read();

    // Address, BIN Header
    int endAddress;
    // Without an explicit address, the data starts with a 4-byte header: the little-endian start
    // address, then an end address that is one past the last byte.
    if (address == -1) {
      int addrLow, addrHigh, addrEnd, addrEndHigh;
      if ((addrLow = inputStream.read()) == -1)
        fail("Bad BIN File");
      if ((addrHigh = inputStream.read()) == -1)
        fail("Bad BIN File");
      address = addrLow | (addrHigh << 8);
      if ((addrEnd = inputStream.read()) == -1)
        fail("Bad BIN File");
      if ((addrEndHigh = inputStream.read()) == -1)
        fail("Bad BIN File");
      int length = (int) (endPos - startPos - 4);
      // calc is how many bytes the data exceeds the header's span. For example, start 0x8000, end
      // 0x8100 and 300 data bytes give a span of 256 and calc of 44, so endAddress is 0x8100 and
      // the extra bytes are not written.
      int calc = (length - (((((addrEnd | (addrEndHigh << 8)) - 1) - address) & 65535) + 1)) & 65535;
      endAddress = address + length - calc;
    } else
      endAddress = address + (int) (endPos - startPos);

    // Default Settings
    destination.setTiming(-1);
    destination.setLeader(-1);
    destination.setFormat(-1);

    destination.startEntry(descriptor, path, -1L);

    // Name
    if (nameBytes != null) {
      // The name record is three 36 bytes followed by the six name codes.
      for (int i = 0; i < 3; i++)
        destination.write(36);
      for (int i = 0; i < 6; i++)
        destination.write(nameBytes[i]);
      destination.addHeader(CasSink.makeHeader("MONITOR", -1, CasSink.textDetail(Format.toText(nameBytes))));

      // Signal : Header
      destination.setLeader(480);
      // The data after the name goes in a separate entry with leader 480.
      destination.startEntry("//\t" + descriptor, path, -1L);
    }

    // Write Start Address
    destination.write(58);
    // Start record: 58, high byte, low byte, and a checksum that makes high + low + checksum equal
    // 0 mod 256.
    int checksum, high = address >>> 8;
    checksum = -high;
    destination.write(high);
    int low = address & 255;
    checksum -= low;
    destination.write(low);
    destination.write(checksum & 255);

    // Write Data
    int blockLength, ptr = address;
    // Emits blocks of up to 255 bytes until ptr reaches endAddress. For example, 600 bytes become
    // blocks of 255, 255 and 90.
    while (ptr < endAddress) {
      if ((blockLength = endAddress - ptr) > 255)
        blockLength = 255;
      destination.write(58);
      destination.write(blockLength);
      checksum = 0;
      for (int i = 0; i < blockLength; i++) {
        int data;
        if ((data = inputStream.read()) == -1)
          fail("Bad BIN File");
        // Summing data ^ 255 equals subtracting data + 1 mod 256, so length, data and checksum
        // together sum to 0 mod 256.
        checksum += data ^ 255;
        destination.write(data);
      }
      destination.write(checksum & 255);
      ptr += blockLength;
    }

    // End-of-File Mark
    destination.write(58);
    // A zero-length block marks the end of the data.
    destination.write(0);
    destination.write(0);
    String range = Format.toHex(address, 2) + "-" + Format.toHex(endAddress - 1, 2);
    // When the data runs past 0xFFFF, the range label also shows the last address at 3 width.
    if (endAddress > 65535) {
      range += "(" + Format.toHex(endAddress - 1, 3) + ")";
    }
    destination.addHeader(CasSink.makeHeader("MONITOR", -1, CasSink.textDetail(range)));

    // Default Settings
    destination.setLeader(-1);
    destination.setTiming(-1);
    destination.setState(-1);

    return "[" + range + "]";
  }

  // Convert DAT File

  public static String convertDat(CasSink destination, File file, long startPos, long endPos) throws ConfigException {
    long fileSize = file.length();
    if (fileSize == 0)
      throw new ConfigException("DatUtil", "No Data / File Not Found", file);

    // Start Position, End Position
    if (startPos == -1)
      startPos = 0L;
    if (endPos == -1)
      endPos = fileSize;
    if (endPos > fileSize)
      endPos = fileSize;

    // An empty or inverted range is rejected. The message shows the inclusive end.
    if (endPos <= startPos)
      throw new ConfigException("DatUtil", "Illegal Parameter", "Start : " + startPos + "\nEnd : " + (endPos - 1L),
          file);

    // Descriptor String
    String path = file.getParent();
    String descriptor = file.getName();

    // Create Stream for Source File
    BufferedInputStream inputStream = null;
    try {
      inputStream = new BufferedInputStream(new FileInputStream(file));
      return writeDat(destination, inputStream, startPos, endPos, descriptor, path);
    } catch (IOException ioe) {
      throw new ConfigException("DatUtil", ioe, file);
    } finally {
      destination.close();
      if (inputStream != null)
        try {
          inputStream.close();
        } catch (IOException ioe) {
          Format.logError("DatUtil", ioe);
        }
    }
  }

  public static String writeDat(CasSink destination, BufferedInputStream inputStream, long startPos, long endPos,
      String descriptor, String path) throws IOException {
    // The rate is read before any bytes are written and is passed to header detection.
    int baud = destination.getRate();

    // Signal : Data
    destination.startEntry(descriptor.toLowerCase().endsWith(".cmt") ? descriptor : "*CMT\t" + descriptor, path,
        startPos);

    // Skip to Start Position
    for (long i = 0L; i < startPos; i++)
      inputStream.read();

    // Read Data, Write to Destination
    int[][] array = CommentFormat.newBuffers();
    // Only the first textBuffer.length bytes are kept for header detection, while every byte in
    // the range is still written out.
    int[] textBuffer = array[0];
    int textCounter = 0;

    for (long i = startPos; i < endPos; i++) {
      // Read Data and Write to Destination
      int data = inputStream.read();
      destination.write(data);

      // Store in Buffer as Text
      if (textCounter < textBuffer.length)
        textBuffer[textCounter++] = data;
    }

    // Make Header from Stored Data
    destination.addHeader(CommentFormat.detectHeader(array, textCounter, (int) (endPos - startPos), baud, descriptor));
    return "";
  }

  // Convert TK8 File

  public static String convertTk8(CasSink destination, File file) throws ConfigException {
    long fileSize = file.length();
    // Exactly 1024 bytes are accepted, one byte for each address from 8000 to 83FF.
    if (fileSize != 1024L)
      throw new ConfigException("Tk8Util", "Bad TK8 File", file);

    // Descriptor String
    String path = file.getParent();
    String descriptor = "*TK8\t" + file.getName();

    // Create Stream for Source File
    BufferedInputStream inputStream = null;
    try {
      inputStream = new BufferedInputStream(new FileInputStream(file));
      return writeTk8(destination, inputStream, descriptor, path);
    } catch (IOException ioe) {
      throw new ConfigException("Tk8Util", ioe, file);
    } finally {
      destination.close();
      if (inputStream != null)
        try {
          inputStream.close();
        } catch (IOException ioe) {
          Format.logError("Tk8Util", ioe);
        }
    }
  }

  public static String writeTk8(CasSink destination, BufferedInputStream inputStream, String descriptor, String path)
      throws IOException {
    // Signal : Data
    destination.setLeader(96 * 200);
    destination.setFormat(1);

    // Data
    destination.startEntry(descriptor, path, -1L);
    // The record opens with start address 0x8000 and end address 0x83FF, each high byte first.
    destination.write(128);
    destination.write(0);
    destination.write(131);
    destination.write(255);

    // Read Data, Write to Destination
    int checksum = -128 - 131 - 255;
    // ptr only counts the 1024 bytes from 0x8000. It is not used for output.
    int ptr = 32768;
    while (ptr < 33792) {
      int data = inputStream.read();
      checksum += data ^ 255;
      destination.write(data);
      ptr++;
    }
    // The initial -514 together with the data ^ 255 terms makes the address bytes, data and
    // checksum sum to 0 mod 256.
    destination.write(checksum & 255);

    destination.addHeader(CasSink.makeHeader("TK-80:MONITOR", 1, CasSink.textDetail("8000-83FF")));
    destination.setLeader(-1);
    return "[TK-80:MONITOR]";
  }

  // WAV Reading Method

  public static int[] readWav(String title, InputStream inputStream, int frq) throws ConfigException, IOException {
    // Check 'RIFF' , Format
    if (readLittleEndian(inputStream, 4) != 0x46464952)
      throw new ConfigException(title, "'RIFF' Chunk Error");

    // Skip FileSize (4 Bytes)
    readLittleEndian(inputStream, 4);

    // Check 'WAVE'
    if (readLittleEndian(inputStream, 4) != 0x45564157)
      throw new ConfigException(title, "'RIFF' Chunk Error");

    // Read Subchunks
    int[] format = null;
    // Subchunks are read in order until 'data' is found. A 'fmt ' chunk must appear before it.
    while (true) {
      int subChunkTitle = readLittleEndian(inputStream, 4);
      int subChunkSize = readLittleEndian(inputStream, 4);
      // Both reads are -1 only when the stream has ended before any 'data' chunk.
      if ((subChunkTitle == -1) && (subChunkSize == -1))
        throw new ConfigException(title, "'data' Subchunk Not Found");
      switch (subChunkTitle) {
        case 0x20746d66: // 'fmt '

          // Format Chunk Data
          format = new int[6];

          // AudioFormat (2 Bytes)
          if ((format[0] = readLittleEndian(inputStream, 2)) == -1)
            throw new ConfigException(title, "'fmt ' Subchunk Error");

          // NumChannels (2 Bytes)
          if ((format[1] = readLittleEndian(inputStream, 2)) == -1)
            throw new ConfigException(title, "'fmt ' Subchunk Error");

          // SampleRate (4 Bytes)
          if ((format[2] = readLittleEndian(inputStream, 4)) == -1)
            throw new ConfigException(title, "'fmt ' Subchunk Error");

          // ByteRate (4 Bytes)
          if ((format[3] = readLittleEndian(inputStream, 4)) == -1)
            throw new ConfigException(title, "'fmt ' Subchunk Error");

          // BlockAlign (2 Bytes)
          if ((format[4] = readLittleEndian(inputStream, 2)) == -1)
            throw new ConfigException(title, "'fmt ' Subchunk Error");

          // BitsPerSample (2 Bytes)
          if ((format[5] = readLittleEndian(inputStream, 2)) == -1)
            throw new ConfigException(title, "'fmt ' Subchunk Error");

          // Check Consistency
          if ((format[0] != 1) || (format[1] != 1) || (format[5] != 16))
            throw new ConfigException(title, "'fmt ' Subchunk Error",
                "AudioFormat = " + format[0] + (format[0] == 1 ? "" : " (Unsupported)") + "\nNumChannels = "
                    + format[1] + (format[1] == 1 ? "" : " (Unsupported)") + "\nBitsPerSample = " + format[5]
                    + (format[5] == 16 ? "" : " (Unsupported)"));

          // For 16-bit mono at 44100 Hz, BlockAlign must be 2 and ByteRate 88200.
          if ((format[4] != format[1] * (format[5] >>> 3)) || (format[3] != format[4] * format[2]))
            throw new ConfigException(title, "'fmt ' Subchunk Error");

          // Skip Extra Data
          for (int k = 16; k < subChunkSize; k++) {
            if (inputStream.read() == -1)
              throw new ConfigException(title, "'fmt ' Subchunk Error");
          }
          break;
        case 0x61746164: // 'data'
          // Return SampleRate + BitsPerSample + DataByteSize
          if (format == null)
            throw new ConfigException(title, "'fmt ' Subchunk Not Found");
          // The stream is left at the first sample, and the third value is the sample byte count.
          return new int[] { format[2], format[5], subChunkSize };
        // Unknown chunks are skipped byte by byte, and a stream that ends inside one is an error.
        default:
          // Other Subchunk : Skip
          for (int k = 0; k < subChunkSize; k++) {
            if (inputStream.read() == -1)
              throw new ConfigException(title, "'????' Subchunk Error");
          }
      }
    }
  }

  // Read Little-Endian Integer from Input Stream

  public static int readLittleEndian(InputStream inputStream, int length) throws IOException {
    int num = 0, data;
    // The first byte read is least significant. For example, bytes 0x10 then 0x27 give 0x2710. A
    // stream that ends partway through returns -1 and loses the partial value.
    for (int i = 0; i < length; i++) {
      if ((data = inputStream.read()) == -1)
        return -1;
      num |= data << (i * 8);
    }
    return num;
  }

}
