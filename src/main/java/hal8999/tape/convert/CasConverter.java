/*
 * Reads a tab-separated tape script one line at a time and turns each directive into calls on a
 * CasSink. Lines starting with "*" choose a format explicitly; any other first token names a file
 * whose extension chooses the format. Directory, IPL entry, key entry and input file carry over
 * from line to line, so a *SRC line only affects file lines after it. convertFile opens the
 * reader, delegates to convertReader, and always closes both the sink and the reader, whether
 * conversion succeeds or fails.
 */
package hal8999.tape.convert;

import font.truetype.ConfigException;
import font.truetype.Format;
import hal8999.core.CmuFormat;
import hal8999.core.DumpFormats;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

public final class CasConverter
{
	static
	{
		String[] versions =
		{
			"CasUtil : Version 6.6.2",
			"IplUtil : Version 6.0.0",
			"BinUtil : Version 6.0.1",
			"BasUtil : Version 6.1.1",
			"CmuUtil : Version 1.0.0",
			"N80Util : Version 6.0.0",
			"Tk8Util : Version 6.0.0",
			"T88Util : Version 6.3.1",
			"CmtUtil : Version 6.5.36",
			"DatUtil : Version 6.0.1"
		};
	}

	public static String convertFile(CasSink sink, File inFile, String tag) throws ConfigException
	{
		long fileSize = inFile.length();
		// A missing file also reports length 0, so it is rejected here along with an empty file.
		if (fileSize == 0)
			throw new ConfigException("CasUtil", "No Data / File Not Found", inFile);

		String srcDir = inFile.getParent();
		BufferedReader inReader = null;

		try
		{
			inReader = Format.openReader(inFile);
			return convertReader(sink, inReader, tag, srcDir);
		}
		catch (IOException ioe)
		{
			throw new ConfigException("CasUtil", ioe, inFile);
		}
		catch (ConfigException ce)
		{
			throw new ConfigException(ce, inFile);
		}
		finally
		{
			// The sink is closed even on success, so callers cannot keep writing to it after this
			// returns.
			sink.close();

			if (inReader != null)
			try
			{
				inReader.close();
			}
			catch (IOException ioe)
			{
				// A failure while closing is only logged, so it never hides the result or the
				// exception already on its way out.
				Format.logError("CasUtil", ioe);
			}
		}
	}

	public static String convertReader(CasSink sink, BufferedReader inReader, String tag, String srcDir) throws ConfigException
	{
		// Stays -1 until a *TITLE line or the first output line; this guarantees the sink receives
		// a title before any data.
		int		titleCount	= -1;

		String	title		= " < No Title >";
		String	directory	= srcDir;
		String	iplEntry	= null;
		String	keyEntry	= null;
		File	inFile		= null;
		int		srcLine		= 0;
		String	line		= "";
		String	outLine		= "";

		try
		{
			String		fileName;
			StringTokenizer tk;
			String		s;
			String		t;

			while((line = inReader.readLine()) != null)
			{
				// The counter goes up before blank lines are skipped, so reported line numbers
				// match the physical lines of the script.
				srcLine++;
				if (line.length() == 0)
					continue;

				tk = new StringTokenizer(line, "\t");
				if (tk.hasMoreTokens() == false)
					continue;

				s = tk.nextToken();

				if (s.startsWith("//"))
					continue;		// Comment

				if (s.startsWith("##"))
				{
					if (tk.hasMoreTokens())
						sink.setHeader(tk.nextToken());
					else
						sink.setHeader("");

					continue;
				}

				// Setup input directory
				//
				if (s.equals("*SRC"))
				{
					if (tk.hasMoreTokens())
					{
						fileName = tk.nextToken();
						// A "//" token starts a trailing comment, so it is not taken as a
						// directory.
						if (fileName.startsWith("//") == false)
							directory = Format.resolveName(srcDir, fileName);
					}
					continue;
				}

				// Start of new file
				//
				if (s.equals("*TITLE"))
				{
					// A *TITLE without a usable name still counts and sets a placeholder title, so
					// later data is never filed under the previous title.
					titleCount++;
					if (tk.hasMoreTokens() == false)
						fileName = " < Title Not Defined >";
					else
					{
						fileName = tk.nextToken();
						if (fileName.startsWith("//"))
							fileName = " < Title Not Defined >";
					}
					title = fileName;
					sink.setTitle(title);
					continue;
				}

				// Output directives are ignored
				//
				if (s.equals("*OUT") || s.equals("*OBJ"))
				{
					continue;
				}

				// Content appearing before any *TITLE is given the default " < No Title >" title
				// once.
				if (titleCount == -1)
				{
					sink.setTitle(title);
					titleCount = 0;
				}

				// Writes the text token if one is present, then a newline; a bare "%%" line
				// therefore produces an empty line.
				if (s.startsWith("%%"))
				{
					if (tk.hasMoreTokens())
					{
						s = tk.nextToken();
						sink.writeText(s);
					}
					sink.writeText("\n");
					continue;
				}

				int format;

				if (s.startsWith("*"))
				{
					// An unknown "*" directive skips the whole line without emitting anything.
					if (s.equals("*USART"))
						format = 0;
					else if (s.equals("*MARK"))
						format = 10;
					else if (s.equals("*SPACE"))
						format = 11;
					else if (s.equals("*BLANK"))
						format = 12;
					else if (s.equals("*INDEX"))
						format = 13;
					else if (s.equals("*IPL"))
						format = 20;
					else if (s.equals("*BIN"))
						format = 30;
					else if (s.equals("*BAS"))
						format = 31;
					else if (s.equals("*CMU"))
						format = 32;
					else if (s.equals("*N80"))
						format = 33;
					else if (s.equals("*TK8"))
						format = 34;
					else if (s.equals("*T88"))
						format = 35;
					else if (s.equals("*CMT"))
						format = 36;
					else if (s.equals("*KEY"))
						format = 40;
					else if (s.equals("*PNL"))
						format = 41;
					else
						continue;

					// Codes 20 and above need a file-like argument; without one, or with only a
					// comment, the line is dropped before dispatch.
					if (format >= 20)
					{
						if (tk.hasMoreTokens() == false)
							continue;

						s = tk.nextToken();
						if (s.startsWith("//"))
							continue;

						// The IPL entry is kept raw, key and panel entries are resolved against
						// the current directory, and data formats set inFile for the dispatch
						// below.
						if (format == 20)
							iplEntry = s;
						else if (format >= 40)
							keyEntry = Format.resolveName(directory, s);
						else
							inFile = new File(Format.resolveName(directory, s));
					}
				}
				else
				{
					// Files with an unrecognised extension fall back to format 36.
					t = s.toLowerCase();			// Auto
					if (t.endsWith(".bin"))
						format = 30;
					else if (t.endsWith(".bas"))
						format = 31;
					else if (t.endsWith(".cmu"))
						format = 32;
					else if (t.endsWith(".n80"))
						format = 33;
					else if (t.endsWith(".tk8"))
						format = 34;
					else if (t.endsWith(".t88"))
						format = 35;
					else
						format = 36;

					inFile = new File(Format.resolveName(directory, s));
				}

				switch (format)
				{
					default:
						break;

					case 10:
						sink.writeMark(parseTime(tk, true));
						break;

					case 11:
						sink.writeSpace(parseTime(tk, false));
						break;

					case 12:
						sink.writeBlank(parseTime(tk, false));
						break;

					case 13:
					{
						int index = -1;
						if (tk.hasMoreTokens())
						{
							s = tk.nextToken();
							if (s.startsWith("//") == false)
								index = Integer.parseInt(s);
						}
						sink.writeIndex(index);
						break;
					}

					case 20:
						IplWriter.convert(sink, iplEntry);
						break;

					case 30:
					{
						long startAddress = -1;
						long limitAddress = -1;
						int entryAddress = -1;
						fileName = null;

	    				// "name=" sets the name and "address=" or "addr=" the entry point; the
	    				// first bare number is the start and the second the last address. Further
	    				// bare numbers are ignored.
	    				while (tk.hasMoreTokens())
    					{
    						t = tk.nextToken();
    						if (t.startsWith("//"))
    							break;

    						if (t.startsWith("name="))
    							fileName = t.substring(5);
    						else if (t.startsWith("address="))
    							entryAddress = Format.getInt(t);
    						else if (t.startsWith("addr="))
    							entryAddress = Format.getInt(t);
    						else if (startAddress == -1)
    							startAddress = Long.decode(t);
    						else if (limitAddress == -1)
    						{
    							limitAddress = Long.decode(t);
								// The script gives an inclusive last address, and the end is
								// passed on exclusive; for example "0x8000 0x8FFF" gives start
								// 32768 and limit 36864. Long.decode also accepts "#" hex and
								// leading-zero octal.
								limitAddress++;
    						}
    					}

						DumpFormats.convertBin(sink, inFile, startAddress, limitAddress, entryAddress, fileName);
						break;
					}

					case 31:
					{
						long startAddress = -1;
						boolean all = false;
						fileName = null;
						int rem = -1;

	    				while (tk.hasMoreTokens())
    					{
    						t = tk.nextToken();
    						if (t.startsWith("//"))
    							break;

    						// Every bare token overwrites startAddress, so the last one written
    						// wins.
    						if (t.equals("-all"))
    							all = true;
    						else if (t.startsWith("name="))
    							fileName = t.substring(5);
    						else if (t.startsWith("rem="))
    							rem = Format.getInt(t);
    						else
	    						startAddress = Long.decode(t);
    					}

						BasWriter.convert(sink, inFile, startAddress, fileName, rem, all);
						break;
					}

					case 32:
					{
						long startAddress = -1;
						long limitAddress = -1;
						fileName = null;

	    				while (tk.hasMoreTokens())
    					{
    						t = tk.nextToken();
    						if (t.startsWith("//"))
    							break;

    						if (t.startsWith("name="))
    							fileName = t.substring(5);
    						else if (startAddress == -1)
    							startAddress = Long.decode(t);
    						else if (limitAddress == -1)
    						{
    							limitAddress = Long.decode(t);
								limitAddress++;
    						}
    					}

						CmuFormat.convertCmu(sink, inFile, startAddress, limitAddress, fileName);
						break;
					}

					case 33:
						N80Writer.convert(sink, inFile);
						break;

					case 34:
						DumpFormats.convertTk8(sink, inFile);
						break;

					case 35:
					{
						long startAddress;
						long limitAddress;

						startAddress = -1;
						limitAddress = -1;

						if (tk.hasMoreTokens())
						{
							t = tk.nextToken();
							if (t.startsWith("//") == false)
							{
								startAddress = Long.decode(t);

								if (tk.hasMoreTokens())
								{
									t = tk.nextToken();
									if (t.startsWith("//") == false)
										limitAddress = Long.decode(t) + 1;
								}
							}
						}

						// The dump path needs both bounds; if either is missing, the whole file
						// goes to GapWriter.
						if (startAddress == -1 || limitAddress == -1)
							GapWriter.convert(sink, inFile, startAddress, limitAddress);
						else
							DumpFormats.convertDat(sink, inFile, startAddress, limitAddress);
						break;
					}

					case 36:
					{
						long startAddress;
						long limitAddress;

						startAddress = -1;
						limitAddress = -1;

						if (tk.hasMoreTokens())
						{
							t = tk.nextToken();
							if (t.startsWith("//") == false)
							{
								startAddress = Long.decode(t);

								if (tk.hasMoreTokens())
								{
									t = tk.nextToken();
									if (t.startsWith("//") == false)
										limitAddress = Long.decode(t) + 1;
								}
							}
						}

						// A start address alone is enough for the dump path here, even when the
						// limit is still -1; TickWriter only runs when no start is given.
						if (startAddress != -1)
							DumpFormats.convertDat(sink, inFile, startAddress, limitAddress);
						else
							TickWriter.convert(sink, inFile, startAddress, limitAddress);
						break;
					}

					case 40:
						// When filter tokens follow, the key is written only if tag matches one of
						// them (once at most), and never when tag is null; with no tokens, or only
						// a comment, it is written unconditionally. For example,
						// "*KEY\tk.txt\tA\tB" with tag "B" writes once.
						if (tk.hasMoreTokens() && (s = tk.nextToken()).startsWith("//") == false)
						{
							if (tag != null)
							{
								for (;;)
								{
									if (s.equals(tag))
									{
										sink.writeKey(keyEntry);
										break;
									}
	        						if (tk.hasMoreTokens() == false)
	        							break;

									s = tk.nextToken();
	        						if (s.startsWith("//"))
	        							break;
								}
							}
						}
						else
						{
							sink.writeKey(keyEntry);
						}
						break;

					case 41:
						sink.writePanel(keyEntry);
						break;

					case 0:
						int baud = -1;
						int charSize = -1;
						int parity = -1;

						// Options can appear in any order; a later option of the same kind
						// overwrites an earlier one, unknown tokens are ignored, and unset fields
						// stay -1. For example, "-1200 -7 -even" gives baud 6, charSize 32, parity
						// 512.
						while (tk.hasMoreTokens())
						{
							s = tk.nextToken();
							if (s.startsWith("//"))
								break;

							if (s.equals("-110"))
							{
								baud = 1;
							}
							else if (s.equals("-150"))
							{
								baud = 3;
							}
							else if (s.equals("-220"))
							{
								baud = 2;
							}
							else if (s.equals("-300"))
							{
								baud = 4;
							}
							else if (s.equals("-600"))
							{
								baud = 5;
							}
							else if (s.equals("-1200"))
							{
								baud = 6;
							}
							else if (s.equals("-2400"))
							{
								baud = 7;
							}
							else if (s.equals("-450"))
							{
								baud = 8;
							}
							else if (s.equals("-900"))
							{
								baud = 9;
							}
							else if (s.equals("-1800"))
							{
								baud = 10;
							}
							else if (s.equals("-125"))
							{
								baud = 11;
							}
							else if (s.equals("-250"))
							{
								baud = 12;
							}
							else if (s.equals("-500"))
							{
								baud = 13;
							}
							else if (s.equals("-1000"))
							{
								baud = 14;
							}
							else if (s.equals("-5"))
							{
								charSize = 96;
							}
							else if (s.equals("-6"))
							{
								charSize = 64;
							}
							else if (s.equals("-7"))
							{
								charSize = 32;
							}
							else if (s.equals("-8"))
							{
								charSize = 0;
							}
							else if (s.equals("-odd"))
							{
								parity = 256;
							}
							else if (s.equals("-even"))
							{
								parity = 512;
							}
						}

						sink.setUsart(baud, charSize, parity);
						break;
				}
			}
			return "";
		}
		catch(IOException ioe)
		{
			// Read and number-parse errors are reported with the line number and the text being
			// processed.
			outLine = new StringBuffer().append("Line(").append(srcLine).append(") : ").append(line).toString();
			throw new ConfigException("CasUtil", ioe, outLine);
		}
		catch(NumberFormatException nfe)
		{
			outLine = new StringBuffer().append("Line(").append(srcLine).append(") : ").append(line).toString();
			throw new ConfigException("CasUtil", nfe, outLine);
		}
		catch(ConfigException ce)
		{
			// Errors raised by the format writers are rewrapped with the current title and line,
			// so the failing script entry can be located.
			outLine = new StringBuffer().append("Error : ").append(ce.getMessage()).toString();
			outLine = new StringBuffer().append(outLine).append("\nTitle : ").append(title).toString();
			outLine = new StringBuffer().append(outLine).append("\nLine(").append(srcLine).append(") : ").append(line).toString();
			throw new ConfigException("CasUtil", "Converter Error", outLine);
		}
	}

	/**
	 * Returns a duration in ticks, or -1 when no value is given. A "tick" suffix is taken as is,
	 * "msec" is scaled by 4800/1000, and "sec" by 4800; a plain number is doubled for marks and
	 * multiplied by four otherwise. For example, "500msec" gives 2400 and "2sec" gives 9600.
	 */
	private static int parseTime(StringTokenizer tk, boolean mark)
	{
		String s;
		int ms;

		if (tk.hasMoreTokens() == false)
			return -1;

		if ((s = tk.nextToken()).startsWith("//"))
			return -1;

		if ((ms = s.indexOf("tick")) >= 0)
			return Integer.parseInt(s.substring(0, ms));

		// "msec" must be tested before "sec", which it contains; reversed, "500msec" would yield
		// "500m" and throw NumberFormatException.
		if ((ms = s.indexOf("msec")) >= 0)
			return Integer.parseInt(s.substring(0, ms)) * 4800 / 1000;

		if ((ms = s.indexOf("sec")) >= 0)
			return Integer.parseInt(s.substring(0, ms)) * 4800;

		return mark ? Integer.parseInt(s) << 1 : Integer.parseInt(s) << 2;
	}
}
