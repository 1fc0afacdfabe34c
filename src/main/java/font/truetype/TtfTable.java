/*
 * Base for one table: it holds the tag, checksum, offset, declared length and a byte array data,
 * with one cursor pos shared by all readers and writers. The reading constructor copies the bytes
 * from the stream. One building constructor allocates a fixed size, and the other collects bytes
 * in values until close sizes data. All reads and writes are big-endian and move pos, so callers
 * set pos before each sequence.
 */
package font.truetype;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;


abstract  class  TtfTable
{
	// four-character tag text, highest byte first
	private static String tagToString( int t)
	{
		StringBuffer  s = new StringBuffer();

		for ( int j = 0; j < 4; j ++) {
			// Inserting at the front reverses the byte order, so the highest byte ends up as the
			// first character.
			s.insert( 0, (char)(t & 255));
			t >>>= 8;
		}
		return  s.toString();
	}

	String  name;

	int  tag;

	int  checksum;

	int  offset;

	int  length;

	int[]  data;

	int  pos;


	// bytes collected while building a table of unknown size
	private ArrayList  values;

	void finishLoad( FontMetrics f)
	{
	}


	TtfTable( BufferedInputStream b, int tag, int checksum, int pos, int length)
	throws IOException
	{
		this.tag = tag;
		name = tagToString( tag);
		this.checksum  = checksum;
		this.offset = pos;

		allocate( length);

		// Reads the padded size, so the stream also moves past the pad bytes between tables, which
		// matches TtfFile advancing tableStart by data.length. Bytes past length are then set to
		// 0.
		for ( int j = 0; j < data.length; j ++) {
			data[j] = b.read();
		}

			for ( int j = length; j < data.length; j ++) {
				data[j] = 0;
			}
	}

	TtfTable( int tag, int pos)
	{
		this.tag = tag;
		name = tagToString( tag);
		offset = pos;
		// A non-null values list puts the write methods into collecting mode until close.
		values = new ArrayList();
	}

	TtfTable( int tag, int pos, int length)
	{
		this.tag = tag;
		name = tagToString( tag);
		offset = pos;
		if ( length > 0) {
			allocate( length);
		}
	}



	// data is padded to a multiple of four bytes
	protected final void allocate( int size)
	{
		length = size;
		// Rounds up to a multiple of four; for example, size 54 gives (57 / 4) << 2 = 56.
		data = new int[ (length +3) /4 <<2];
	}

	protected final void skip( int sz)
	{
		pos += sz;
	}

	protected final void writeByte( int v)
	{
		if ( values == null) {
			data[ pos++] = v & 255;
			return;
		}
		values.add( new Integer( v));
	}

	protected final void writeShort( int v)
	{
		writeUnsigned( v, 2);
	}
	protected final void writeInt( int v)
	{
		writeUnsigned( v, 4);
	}

	/**
	 * Writes the low k bytes, highest first; for k=2 and v=0x1234 that is 0x12 then 0x34. In fixed
	 * mode the bytes go into data at pos; otherwise they are appended to values.
	 */
	protected final void writeUnsigned( int v, int k)
	{
		if ( values == null) {
			for ( int j = (k-1) <<3; j >= 0; j -= 8) {
				data[ pos++] = (v >>> j) & 255;
			}
			return;
		}
		for ( int j = (k-1) <<3; j >= 0; j -= 8) {
			values.add( new Integer( (v >>> j) & 255));
		}
	}

	protected final void writeLong( long v)
	{
		if ( values == null) {
			for ( int j = 56; j >= 0; j -= 8) {
				data[ pos++] = (int)( (v >>> j) & 255);
			}
			return;
		}
		for ( int j = 56; j >= 0; j -= 8) {
			values.add( new Integer( (int)( (v >>> j) & 255)));
		}
	}

	protected final void close()
	{
		if ( values == null) {
		}
		else {

			// Sizes data to the number of bytes collected, with padding, then leaves collecting
			// mode and resets pos. In both modes the checksum is refreshed.
			int n = values.size();
			allocate( n);
			for ( int j = 0; j < n; j ++) {
				data[ j] = ((Integer)values.get( j)).intValue()
					& 255;
			}
			values = null;
			pos = 0;
		}
		checksum = calcChecksum();
	}


	protected final int readByte()
	{
		return  data[pos++];
	}

	protected final int readUnsignedShort()
	{
		return  read( 2);
	}

	protected final int readInt()
	{
		return  read( 4);
	}

	/**
	 * For k=4 a top bit of 1 gives a negative int. readUnsignedShort uses k=2, so its result
	 * always lies between 0 and 65535.
	 */
	protected final int read( int k)
	{
		int v = 0;
		for ( int j = 0; j < k; j ++) {
			v <<= 8;
			v |= data[pos++];
		}
		return  v;
	}

	protected final int readShort()
	{
		int v = 0;
		for ( int j = 0; j < 2; j ++) {
			v <<= 8;
			v |= data[pos++];
		}
		// sign-extend the 16-bit value
		v = (v & 0x00007fff) - (v & 0x00008000);
		return v;
	}

	protected final long readLong()
	{
		long v = 0L;
		for ( int j = 0; j < 8; j ++) {
			v <<= 8;
			v |= (long)data[pos++];
		}
		return v;
	}



	abstract  boolean isRequired();

	int calcChecksum()
	{
		int v = 0;

		// Adds big-endian 32-bit words with wrapping int arithmetic. This depends on data.length
		// being a multiple of four, which allocate guarantees, and the zero pad bytes add nothing.
		for ( int j = 0; j < data.length; j += 4) {
			v += (data[j] <<24) | (data[j+1] <<16)
					| (data[j+2] <<8) | data[j+3];
		}

		return  v;
	}

	void writeTo( BufferedOutputStream b, FontMetrics f)
	throws IOException
	{
		for ( int j = 0; j < data.length; j ++) {
			b.write( data[j]);
		}
	}

	int copyTo( int[] output, int q, FontMetrics f)
	{
		System.arraycopy( data, 0, output, q, data.length);
		return  q + data.length;
	}

	void dump( FontMetrics f)
	{
	}

}
