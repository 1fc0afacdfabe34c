package hal8999.tape.convert;

import font.truetype.ConfigException;
import hal8999.core.DumpFormats;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

/**
 * A .cmt file: the bytes as a recorder took them from the USART, with no timing. They go on the
 * tape unchanged; an entry starts at each name record (CommentFormat) and after it, so the list
 * can seek to each program, and play started at an entry gets its leader.
 */
public final class TickWriter
{
	public static String convert(CasSink destination, File file, long startPos, long endPos) throws ConfigException
	{
		int from = (startPos == -1L) ? 0 : (int) startPos;
		int end = (endPos == -1L || endPos > file.length()) ? (int) file.length() : (int) endPos;

		return GapWriter.convertFile(destination, file, "CmtUtil", inputStream -> {
			byte[] bytes = inputStream.readAllBytes();
			int[] data = new int[bytes.length];
			for (int i = 0; i < data.length; i++)
				data[i] = bytes[i] & 255;

			int first = from;
			int pos = from;
			while (pos < end)
			{
				int k = CommentFormat.findName(data, pos, end);
				if (k < 0)
				{
					pos++;
					continue;
				}
				first = writeEntry(destination, bytes, first, pos, file);
				pos += CommentFormat.nameLength(k);
				first = writeEntry(destination, bytes, first, pos, file);
			}
			writeEntry(destination, bytes, first, end, file);
			return "";
		});
	}

	/**
	 * Bytes from to end as one entry, if there are any; returns end.
	 */
	private static int writeEntry(CasSink destination, byte[] bytes, int from, int end, File file) throws IOException
	{
		if (end > from)
			DumpFormats.writeDat(destination, new BufferedInputStream(new ByteArrayInputStream(bytes)), from, end,
					(from == 0 ? "" : "//\t") + file.getName(), file.getParent());
		return end;
	}
}
