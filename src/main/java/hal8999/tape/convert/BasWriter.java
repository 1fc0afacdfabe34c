package hal8999.tape.convert;

import font.truetype.ConfigException;
import font.truetype.Format;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;

/**
 * *BAS file [start] [-all] [name=] [rem=]: a BASIC program in its stored (tokenized) form, from the
 * byte at start. The tape holds the name record (IplWriter), then the program's lines (link, line
 * number, text, 00h) up to the end link 00h 00h, or with -all the rest of the file, then rem zero
 * bytes. Without a name, the file's name (up to 6 characters) is used.
 */
public final class BasWriter
{
	public static void fail(String message) throws ConfigException
	{
		throw new ConfigException("BasUtil", message);
	}

	public static String convert(CasSink destination, File file, long startPos, String name, int rem,
			boolean all) throws ConfigException
	{
		boolean blank = ((name == null) || name.equals(""));
		if (blank)
		{
			name = file.getName();
			if (name.indexOf('.') > 0)
				name = name.substring(0, name.indexOf('.'));
		}
		if (name.length() > 6)
			name = name.substring(0, 6);

		int[] nameBytes;
		try
		{
			nameBytes = Format.toCodes(name.toUpperCase(), 6, 32);
		}
		catch (NumberFormatException nfe)
		{
			throw new ConfigException("BasUtil", nfe);
		}

		if (startPos == -1L)
			startPos = 0L;

		String path = file.getParent();
		String descriptor = "*BAS\t" + file.getName()
				+ (startPos == 0L ? "" : "\t0x" + Long.toHexString(startPos).toUpperCase())
				+ (all ? "\t-all" : "") + (rem == -1 ? "" : "\trem=" + rem) + (blank ? "" : "\tname=" + name);

		final String label = name.toUpperCase();
		final long skip = startPos;
		return GapWriter.convertFile(destination, file, "BasUtil", inputStream -> {
			for (long i = 0L; i < skip; i++)
				inputStream.read();

			destination.setTiming(-1);
			destination.setLeader(-1);
			destination.setFormat(-1);
			destination.startEntry(descriptor, path, -1L);
			IplWriter.writeName(destination, nameBytes);

			destination.setLeader(480);
			destination.startEntry("//\t" + descriptor, path, skip);
			int count = all ? writeAll(destination, inputStream) : writeLines(destination, inputStream);
			for (int i = 0; i < rem; i++)
				destination.write(0);
			destination.addHeader(CasSink.makeHeader("BASIC", -1, CasSink.sizeDetail(count)));
			destination.setLeader(-1);
			return "[" + label + "]";
		});
	}

	private static int writeAll(CasSink destination, BufferedInputStream inputStream) throws IOException
	{
		int count = 0;
		for (int data; (data = inputStream.read()) != -1; count++)
			destination.write(data);
		return count;
	}

	/**
	 * Copies lines until the end link; a file that ends first is not a program.
	 */
	private static int writeLines(CasSink destination, BufferedInputStream inputStream)
			throws ConfigException, IOException
	{
		int count = 0;
		for (;;)
		{
			int low = copy(destination, inputStream);
			int high = copy(destination, inputStream);
			count += 2;
			if ((low | high) == 0)
				return count;
			// The line number, then the text up to its 00h.
			copy(destination, inputStream);
			copy(destination, inputStream);
			count += 2;
			do
				count++;
			while (copy(destination, inputStream) != 0);
		}
	}

	private static int copy(CasSink destination, BufferedInputStream inputStream) throws ConfigException, IOException
	{
		int data;
		if ((data = inputStream.read()) == -1)
			fail("Bad BAS File");
		destination.write(data);
		return data;
	}
}
