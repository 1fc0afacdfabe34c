/*
 * Base for the tables this code parses and generates itself. It forwards the TtfTable constructors
 * and reports isRequired as true, which printInfo shows as '*'.
 */
package font.truetype;

import java.io.BufferedInputStream;
import java.io.IOException;


abstract  class  RequiredTable
extends  TtfTable
{
	RequiredTable( BufferedInputStream b, int tag, int checksum, int pos, int length)
	throws IOException
	{
		super( b, tag, checksum, pos, length);
	}

	RequiredTable( int tag, int pos)
	{
		super( tag, pos);
	}

	RequiredTable( int tag, int pos, int length)
	{
		super( tag, pos, length);
	}



	final boolean isRequired()
	{
		return  true;
	}
}
