package hal8999.tape.convert;

import font.truetype.ConfigException;
import hal8999.core.DumpFormats;

import java.io.File;

/**
 * *N80 file: a .n80 memory image (0x7F40 bytes, the RAM at 8000h-FF3Fh as MainMemory saves it)
 * as monitor records loading at 8000h, written by DumpFormats.writeBin.
 */
public final class N80Writer
{
	public static String convert(CasSink destination, File file) throws ConfigException
	{
		if (file.length() != 0x7f40L)
			throw new ConfigException("N80Util", "Bad N80 File", file);

		return GapWriter.convertFile(destination, file, "N80Util", inputStream -> DumpFormats.writeBin(destination,
				inputStream, 0L, 0x7f40L, 0x8000, null, "*N80\t" + file.getName(), file.getParent()));
	}
}
