/*
 * Turns each byte into the char of the same value, reading the stream through a fixed-size buffer
 * in which pos and limit mark the unread bytes. Each method calls fill() only once pos reaches
 * limit, then reads or skips only what is buffered.
 */
package ice.util.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Fast, non-sync reader for ISO-8859-1 series encodings.
 */
public class ReaderLatin1 extends Reader {

	private InputStream is;
	private byte[] buffer;
	private int pos;
	private int limit;
	
	/** Creates a reader with default buffer size */
	public ReaderLatin1(InputStream nis) {
		this(nis, 4096);
	}
	
	public ReaderLatin1(InputStream nis, int bufferSize) {
		is = nis;
		buffer = new byte[bufferSize];
	}

	public boolean ready() throws IOException {
		return pos != limit || is.available() > 0;
	}
		
	
	public int read() throws IOException
	{
		if(pos == limit && !fill()) return -1;
		// The 0xff mask stops sign extension, so byte 0xFF gives 255 and not -1, which would mean
		// end of stream.
		return 0xff & buffer[pos++]; 
	}
		
	
	public int read(char cb[], int off, final int length) throws IOException
	{
		if(length <= 0) return 0;
		if(pos == limit) {
			if(!fill()) return -1;
		}
		final byte[] buf = buffer;
		int len = length;
		int p = pos;
		int llen = limit - p;
		// Copies no more than is buffered: asking for 100 chars with 30 left returns 30, and the
		// next call refills.
		if(len > llen) len = llen;
		llen = len;
		do {
			int ch = 0xff & buf[p++];
			cb[off++] = (char) ch;
		} while (--llen != 0);
		pos = p;
		return len;
	}

	
	public long skip(long len) throws IOException
	{
		if(len <= 0) return 0;
		if(pos == limit && !fill()) return 0;
		int llen = limit - pos;
		// Like read, skips no further than the buffer's end.
		if(len > llen) {
			len = llen;
			pos = limit;
		} else {
			pos += (int) len;
		}
		return len;
	}

	
	public void close() throws IOException
	{
		is.close();
	}
	
	
	/**
	 * Tries to refill buffer.
	 * @return true if operation succeeds or false for end-of-stream indicator.
	 */
	private boolean fill() throws IOException {
		int len = is.read(buffer, 0, buffer.length);
		if(len < 0) {
			return false;
		}
		limit = len;
		pos = 0;
		return true;
	}

}
