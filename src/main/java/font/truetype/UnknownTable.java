/*
 * Keeps a table whose tag no known class matches, taking its bytes through the superclass
 * constructor. dump prints only a fixed notice.
 */
package font.truetype;

import java.io.BufferedInputStream;
import java.io.IOException;


final  class  UnknownTable
extends  Os2Table2
{

	UnknownTable( BufferedInputStream b, int tag, int checksum, int pos, int length)
	throws IOException
	{
		super( b, tag, checksum, pos, length);
	}



	void dump( FontMetrics f)
	{
		System.out.println( "\t*** OptionalTable : 解析未対応 ***");
	}

}
