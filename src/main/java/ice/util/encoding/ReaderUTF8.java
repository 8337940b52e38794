package ice.util.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Fast, non-sync reader for UTF-8 encoding.
 * It throws IOException for bad UTF-8 sequence if {@link #isThrowOnBadUTF8()} 
 * is true, otherwise replaces it with {@link #BROKEN_UTF8_CHAR_MARK}.
 * Characters above U+FFFF are replaced with {@link #NONJAVA_CHAR_MARK}.
 */
public class ReaderUTF8 extends Reader {

	private InputStream is;
	private byte[] buffer;
	private int pos;
	private int limit;

	
	/**
	 * UTF-8 longest char representation: 6 bytes.
	 */	
	public static final int LONGEST_UTF8_CHAR_BYTES_LENGTH = 6;
	public static final int BROKEN_UTF8_CHAR_MARK = 63;
	public static final int NONJAVA_CHAR_MARK = 191;
	private boolean throwOnBadUTF8;

	
	/** Creates a reader with default buffer size */
	public ReaderUTF8(InputStream nis) {
		this(nis, 4096);
	}

	
	public ReaderUTF8(InputStream nis, int bufferSize) {
		is = nis;
		buffer = new byte[bufferSize];
		// Bad input throws by default; CharIO switches this off for its readers.
		setThrowOnBadUTF8(true);
	}
	

	public boolean isThrowOnBadUTF8() {
		return throwOnBadUTF8;
	}

	
	public void setThrowOnBadUTF8(boolean throwOnBadUTF8) {
		this.throwOnBadUTF8 = throwOnBadUTF8;
	}

	
	/**
	 * True only when a longest sequence, 6 bytes, can be decoded without blocking. An IOException
	 * from available() counts as not ready.
	 */
	public boolean ready() {
		int len = limit - pos;
		if(len >= LONGEST_UTF8_CHAR_BYTES_LENGTH) {
			return true;
		}
		try {
			return is.available() >= (LONGEST_UTF8_CHAR_BYTES_LENGTH-len);
		} catch(IOException e) {
			return false;
		}
	}
		
	
	public int read() throws IOException
	{
		byte[] buf = buffer;
		if(pos == limit && !fill()) return -1;
		// A non-negative signed byte is a one-byte ASCII char.
		int ch = buf[pos++];
		if(ch >= 0) { 
			return ch; 
		}
		return readMultiByte(ch);
	}
		
	
	public int read(final char cb[], int cbOfs, final int length) throws IOException
	{
		if(length == 0) return 0;
		if(pos == limit && !fill()) return -1;
		final byte[] buf = buffer; 
		int start = cbOfs;
		final int cbLen = cbOfs + length; 
		do {
			int ch;
			ch = buf[pos++];
			if(ch < 0) {
				ch = readMultiByte(ch);
			}
			cb[cbOfs++] = (char) ch;
		} while(cbOfs != cbLen && pos != limit);
		return cbOfs - start;
	}

	
	/**
	 * Counts chars, not bytes, and stops at the end of the buffer. Example: skip(5) with three
	 * one-byte chars buffered returns 3.
	 */
	public long skip(long length) throws IOException {
		if(length == 0) return 0;
		if(pos == limit && !fill()) return 0;
		final byte[] buf = buffer; 
		long start = length;
		do {
			int ch;
			ch = buf[pos++];
			if(ch < 0) {
				ch = readMultiByte(ch);
			}
			if(--length != 0 && pos == limit) {
				break;
			}
		} while(length != 0);
		length = start - length;
		return length;
	}

	
	public void close() throws IOException {
		is.close();
	}
	
	
	/**
	 * Tries to refill buffer.
	 *  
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


	/**
	 * fch is the sign-extended lead byte. Its high bits give the count of continuation bytes
	 * (len), and minv is the smallest value needing that many. Example: E2 82 AC starts with 0x2,
	 * builds 0x82, then 0x20AC, which is at least 0x800 and is returned.
	 */
	private final int readMultiByte(int fch) throws IOException
	{
		if(!throwOnBadUTF8) {
			// 0xC0 means char length >= 2, and 1000 0000 means tail char   
			if((0xC0&fch)!=0xC0) { 
				return BROKEN_UTF8_CHAR_MARK;
			}
		} else if((0xC0&fch)!=0xC0) {// 0xC0 means char length >= 2, and 1000 0000 means tail char   
			throw new IOException("Bad UTF-8 bytes");
		}
		int len, ch, minv;
		if((0x20&fch)==0x00) {
			len = 1; ch = 0x1F&fch; minv = 0x80;
		} else if((0x10&fch)==0x00) {
			len = 2; ch = 0x0F&fch; minv = 0x800;
		} else if((0x08&fch)==0x00) {
			// naughty RFC2279
			len = 3; ch = 0x07&fch; minv = 0x10000;
		} else if((0x04&fch)==0x00) {
			// naughty RFC2279
			len = 4; ch = 0x03&fch; minv = 0x200000;
		} else {
			// 6-byte sequences are not accepted
			if((0x02&fch)!=0x00) {
				if(!throwOnBadUTF8) {
					return BROKEN_UTF8_CHAR_MARK;
				}
				throw new IOException("Bad UTF-8 bytes");
			}
			// naughty RFC2279
			len = 5; ch = 0x01&fch; minv = 0x4000000;
		}
		do {
			// A sequence may continue in the next buffer; end of stream inside it counts as bad
			// input.
			if(pos == limit) {
				if(!fill()) {
					if(!throwOnBadUTF8) {
						return BROKEN_UTF8_CHAR_MARK;
					}
					throw new IOException("Bad UTF-8 bytes");
				}
			}
			int v = buffer[pos++];
			if((v&0xC0) != 0x80) {
				// The byte that broke the sequence is left to be read as the next char.
				--pos;
				if(!throwOnBadUTF8) {
					return BROKEN_UTF8_CHAR_MARK;
				}
				throw new IOException("Bad UTF-8 bytes");
			}
			ch <<= 6;
			v &= 0x3F;
			ch = ch | v;
		} while (--len != 0);
		// Overlong form, e.g. C0 80 decodes to 0, which is below minv 0x80.
		if(ch < minv) {
			if(!throwOnBadUTF8) {
				ch = BROKEN_UTF8_CHAR_MARK;
			} else {
				throw new IOException("Bad UTF-8 bytes");
			}
		} else if(ch > 0xFFFF) {
			// doesn't fit a java char, replace with a mark
			ch = NONJAVA_CHAR_MARK;				
		}
		return ch;
	}

	
}
