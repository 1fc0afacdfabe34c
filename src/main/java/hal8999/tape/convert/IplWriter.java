package hal8999.tape.convert;

import font.truetype.ConfigException;
import font.truetype.Format;

/**
 * *IPL name: the BASIC name record alone (ten D3h and the name in 6 characters), the record that
 * the BASIC loader searches for before a program.
 */
public final class IplWriter
{
	public static String convert(CasSink destination, String name) throws ConfigException
	{
		int[] nameBytes;
		try
		{
			nameBytes = Format.toCodes(name, 6, 32);
		}
		catch (NumberFormatException nfe)
		{
			throw new ConfigException("IplUtil", nfe);
		}

		destination.setTiming(-1);
		destination.setLeader(-1);
		destination.setFormat(-1);

		destination.startEntry("*IPL\t" + name, null, -1L);
		writeName(destination, nameBytes);
		destination.close();
		return "[" + name + "]";
	}

	/**
	 * The name record of nameBytes (6 codes), with its header.
	 */
	static void writeName(CasSink destination, int[] nameBytes)
	{
		for (int i = 0; i < 10; i++)
			destination.write(0xd3);
		for (int i = 0; i < 6; i++)
			destination.write(nameBytes[i]);
		destination.addHeader(CasSink.makeHeader("BASIC", -1, CasSink.textDetail(Format.toText(nameBytes))));
	}
}
