package hal8999.tape.convert;

import font.truetype.ConfigException;
import font.truetype.Format;
import hal8999.core.DumpFormats;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * *T88 file [start]: a T88 tape image, the header "PC-8801 Tape Image(T88)" and a 00h, then tags
 * of an id and a body length (16 bits each, low byte first) and the body. Blank (0100h), mark
 * (0103h) and space (0102h) tags hold a start time and a length (32 bits each, in the tape's 1/4800
 * seconds); a data tag (0101h) holds the same, then the byte count and the type (16 bits each),
 * then the bytes. Tag 0000h ends the image, and other tags are skipped. Each data tag becomes an
 * entry (DumpFormats.writeDat), its bytes spread over its length. Only the tags from time start up
 * to time limit are used.
 */
public final class GapWriter
{
	private static final String HEADER = "PC-8801 Tape Image(T88)";

	public static void fail(String message) throws ConfigException
	{
		throw new ConfigException("T88Util", message);
	}

	public static String convert(CasSink destination, File file, long startTime, long limitTime)
			throws ConfigException
	{
		return convertFile(destination, file, "T88Util", inputStream -> {
			for (int i = 0; i <= HEADER.length(); i++)
			{
				int c = (i < HEADER.length()) ? HEADER.charAt(i) : 0;
				if (inputStream.read() != c)
					fail("Bad T88 File");
			}
			return writeTags(destination, inputStream, startTime, limitTime, file.getName(), file.getParent());
		});
	}

	/**
	 * What a converter writes from its file.
	 */
	interface Conversion
	{
		String write(BufferedInputStream inputStream) throws ConfigException, IOException;
	}

	/**
	 * Runs conversion over file as DumpFormats' converters do: an empty or missing file is refused,
	 * errors name the file, and the tape is closed however it ends.
	 */
	static String convertFile(CasSink destination, File file, String title, Conversion conversion)
			throws ConfigException
	{
		if (file.length() == 0L)
			throw new ConfigException(title, "No Data / File Not Found", file);

		BufferedInputStream inputStream = null;
		try
		{
			inputStream = new BufferedInputStream(new FileInputStream(file));
			return conversion.write(inputStream);
		}
		catch (IOException ioe)
		{
			throw new ConfigException(title, ioe, file);
		}
		catch (ConfigException ce)
		{
			throw new ConfigException(ce, file);
		}
		finally
		{
			destination.close();
			if (inputStream != null)
			try
			{
				inputStream.close();
			}
			catch (IOException ioe)
			{
				Format.logError(title, ioe);
			}
		}
	}

	private static String writeTags(CasSink destination, BufferedInputStream inputStream, long startTime,
			long limitTime, String name, String path) throws ConfigException, IOException
	{
		int entries = 0;
		for (;;)
		{
			int tag = DumpFormats.readLittleEndian(inputStream, 2);
			int length = DumpFormats.readLittleEndian(inputStream, 2);
			if (tag == -1 || length == -1)
				fail("Bad T88 File");
			if (tag == 0)
				break;
			if (tag < 0x100 || tag > 0x103 || length < 8)
			{
				skip(inputStream, length);
				continue;
			}
			long time = DumpFormats.readLittleEndian(inputStream, 4) & 0xffffffffL;
			int ticks = DumpFormats.readLittleEndian(inputStream, 4);
			boolean used = time >= startTime && (limitTime == -1L || time < limitTime);
			if (tag != 0x101)
			{
				skip(inputStream, length - 8);
				if (used && tag == 0x100)
					destination.writeBlank(ticks);
				else if (used && tag == 0x102)
					destination.writeSpace(ticks);
				else if (used)
					destination.writeMark(ticks);
				continue;
			}

			int count = DumpFormats.readLittleEndian(inputStream, 2);
			DumpFormats.readLittleEndian(inputStream, 2);
			if (!used)
			{
				skip(inputStream, length - 12);
				continue;
			}
			destination.setTiming(count == 0 ? -1 : ticks / count);
			DumpFormats.writeDat(destination, inputStream, 0L, count, (entries++ == 0 ? "" : "//\t") + name, path);
			skip(inputStream, length - 12 - count);
		}
		destination.setTiming(-1);
		return "";
	}

	private static void skip(BufferedInputStream inputStream, int length) throws ConfigException, IOException
	{
		for (int i = 0; i < length; i++)
			if (inputStream.read() == -1)
				fail("Bad T88 File");
	}
}
