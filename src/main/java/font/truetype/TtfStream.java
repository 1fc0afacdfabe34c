/*
 * Serves the bytes of a font built by TtfFile as an InputStream. The whole font is generated up
 * front and then handed out one byte at a time.
 */
package font.truetype;

import java.io.InputStream;


public final class TtfStream
extends  InputStream

{

	private final int[]  outputBytes;
	private int  pos;

	public TtfStream( FontMetrics f, TtfOptions opt)
	{
		outputBytes = new TtfFile( f, opt) .toBytes();
	}



	public final int read()
	{
		// Returns -1 once every byte has been handed out; each value before that lies between 0
		// and 255.
		if ( pos == outputBytes.length) {
			return -1;
		}
		return  outputBytes[pos++];
	}

	public final int available()
	{
		return  outputBytes.length -pos;
	}

}
