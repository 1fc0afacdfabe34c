/*
 * Prints by appending bytes to a log file chosen with setLogFile, opening the stream at the start
 * of each line and closing it after CR LF. Without a file, writes are refused and "No Paper" is
 * warned once.
 */
package hal8999.core;

import font.truetype.Format;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/* Printer : Virtual Paper Based on Plain Text */

public abstract class PrinterOutput {

  private BufferedOutputStream logStream;
  /**
   * lastPair holds the last two bytes written, as a 16-bit value.
   */
  private int lastPair, lineEnd = 0x0d0a, lineCount;

  public PrinterOutput() {
    this(0x0d0a);
  }

  private PrinterOutput(int end) {
    lastPair = 0;
  }

  public void reset() {
    close();
  }

  public boolean logEnabled;
  String logPath;

  protected final boolean writeByte(int data) {
    if (logPath == null) {
      // Setting lineCount to 1 limits the warning to once, until setLogFile resets the count.
      if (lineCount == 0) {
        Format.warn("PRINTER", "No Paper");
        lineCount = 1;
      }
      return false;
    }

    try {
      // Each new line reopens the file in append mode and logs its line number.
      if (logStream == null) {
        logStream = new BufferedOutputStream(new FileOutputStream(logPath, true));
        Format.log(2, "PRINTER", "Line " + ++lineCount, false);
      }
      logStream.write(data);
      lastPair = ((lastPair << 8) | data) & 65535;
      // For example, writing 0x0D then 0x0A makes lastPair 0x0D0A, which closes the stream.
      if (lastPair == lineEnd)
        close();
    } catch (IOException ioe) {
      // On a write failure the log file is dropped, and the byte still counts as accepted.
      setLogFile(null);
    }
    return true;
  }

  public final File setLogFile(File file) {
    logEnabled = false;
    close();
    lineCount = 0;
    if (file == null) {
      if (logPath != null) {
        Format.log("PRINTER[LogFile]", null);
        logPath = null;
      }
    } else {
      logPath = null;
      // For a directory, logPath stays null and the resolved directory is returned.
      if ((file = Format.resolveFile("PRINTER[LogFile]", file)).isDirectory())
        return file;

      logPath = file.getPath();
      Format.log("PRINTER[LogFile]", logPath);
      logEnabled = true;
    }
    return file;
  }

  public final void close() {
    if (logStream == null)
      return;
    try {
      try {
        logStream.flush();
      } finally {
        logStream.close();
      }
    } catch (IOException ioe) {
      Format.logError("PRINTER", ioe);
    } finally {
      logStream = null;
    }
  }

}
