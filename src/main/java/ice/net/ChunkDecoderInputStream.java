/*
 * Decodes an HTTP chunked body, starting from bytes already read (array 0 of the vector, range at
 * to at+count) and reading more from the stream as needed. readChunk parses one size line through
 * parseChunkSize, copies that chunk's data out and skips the CRLF after it. read hands chunks to
 * the caller and keeps any surplus in pending. A size-0 chunk sets ended, after which no more
 * chunks are produced and read returns -1.
 */
package ice.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

class ChunkDecoderInputStream {

	private int start,end;
	private boolean incomplete;

	/**
	 * Set by parseChunkSize and reset by readChunk at the start of each chunk.
	 */
	private boolean chunkComplete=false;
	private boolean ended = false;

	/**
	 * The rest of a chunk larger than the caller's len. It is served before any new chunk is
	 * parsed.
	 */
	private byte[] pending;
	private int pendingLength=-1;
	private int pendingOffset=-1;

	private byte[] buffer;

	private InputStream in;
	private Object fillLock = new Object();

	public ChunkDecoderInputStream(Vector v, int at, int count, InputStream i) {
		buffer = (byte[]) v.elementAt(0);
		start = at;
		end=start+count;

		in = i;
	}

	/**
	 * Single-byte reads are not supported; each call prints a message and reports end of stream.
	 */
	public int read() {
		System.out.println("CDIP: AIEE!");
		return -1;
	}

	public int read(byte b[], int off, int len) throws IOException {


		// Pending bytes are returned alone, even when len has room for more.
		if (pending!=null) {
			if (pendingLength<=len) {
				System.arraycopy(pending, pendingOffset, b, off, pendingLength);
				int tmp = pendingLength;
				pending = null;
				pendingOffset = -1;
				pendingLength = -1;
				return tmp;
			} else {
				System.arraycopy(pending, pendingOffset, b, off, len);
				pendingOffset+=len;
				pendingLength-=len;
				return len;
			}
		} else {

			byte[] c = readChunk();

			if (c==null)
				return -1;

			if (c.length<=len) {
				System.arraycopy(c, 0, b, off, c.length);
				return c.length;
			} else {
				System.arraycopy(c, 0, b, off, len);
				pending = c;
				pendingOffset = len;
				pendingLength = (c.length-len);
				return len;
			}
		}
	}

	private byte[] readChunk() throws IOException {
		if (ended)
			return null;

		incomplete=false;
		chunkComplete=false;

		int[] chunkInfo = new int[2];

		while (!chunkComplete && !incomplete) {
			int v = parseChunkSize(start, end, chunkInfo);

			if (ended)
				return null;

			// Copies size bytes starting just after the size line, which requires the buffer to
			// hold the whole chunk.
			if (v>0 || (v>=0 && chunkComplete) ) {
				byte[] b = new  byte[ chunkInfo[1]-chunkInfo[0] ];
				System.arraycopy(buffer, chunkInfo[0] , b,  0, chunkInfo[1]-chunkInfo[0]);

				start = chunkInfo[1];

				int rm = 0;
				// With fewer than 100 bytes left, a non-blocking top-up of up to 16000 bytes is
				// tried. The code then blocks until the 2 CRLF bytes are present and skips them;
				// Math.min keeps start within the data if the stream ended.
				if ((end-start)<100)
					fill(16000, false);

				while ((end-start)<2 && fill(2-(end-start))>0)
					;

				start = Math.min(start+2, end); // CRLF.

				return b;
			} else if (v==0 && !incomplete && !chunkComplete) {
				// If there is still data in array, compact.
				if (start!=end) {
					// No complete size line yet: leftover bytes are moved into a doubled buffer
					// and up to 500 more are read.
					compact();
					if (fill(500)==-1) {
						throw new EOFException("Connection closed inside a chunked body");
					}
				} else {
					// Nothing left, so a fresh 4096-byte buffer is filled straight from the
					// stream.
					buffer = new byte[ 4096 ];
					int ret = in.read(buffer, 0, 4096);
					end = ret;
					start = 0;
					if (ret==-1)
						throw new EOFException("Connection closed inside a chunked body");
				}
			}

			// A negative result is the number of chunk bytes still missing, and that many are read
			// with blocking.
			if (v<0) {

				if ((end-v)>buffer.length)
					compact();

				if (fill(-v) ==-1)
					throw new EOFException("Connection closed inside a chunked body");
			}
		}
		return null;
	}

	/**
	 * Parses "hex-size[;ext]CRLF" at start. chunkInfo[0] receives the data start and chunkInfo[1]
	 * the data end. For "1a\r\n" at 0, i=2, 4 bytes are consumed and the data spans 4 to 30. A
	 * size that cannot be parsed, is negative or is too large becomes 0, which marks the end.
	 */
	private synchronized int parseChunkSize(int start,  int end, int[] chunkInfo) {

		int i = start;
		boolean crlf = false;
		if (start==end-1)
			return 0;

		if (end > buffer.length){
			incomplete=true;
			return 0;
		}

		while (!crlf && i<buffer.length-1 && i<end-1) {
			if ((buffer[i]==0x0D) && (buffer[i+1]==0x0A)) {
				crlf = true;
			}
			else {
				i++;
			}
		}

		if (!crlf) {
			// Eight or more bytes with no CRLF sets incomplete, which stops readChunk's loop so
			// that it returns null.
			if ((end-start)>=8)
				incomplete = true;
			return 0;
		}

		int consumed = ((i+2)-start);

		chunkInfo[0] = i+2;

		String chunkSize = new String(buffer, start, i-start);
		if (chunkSize.indexOf(';')!=-1)
			chunkSize = chunkSize.substring(0, chunkSize.indexOf(';')); // chunk extension
		chunkSize = chunkSize.trim();

		int size=0;
		try {
			size = Integer.valueOf(chunkSize, 16).intValue();
		} catch (Exception e) {
		}

		if (size<0 || size>Integer.MAX_VALUE-(i+2))
			size = 0;

		if (size==0) {
			ended = true;
		}

		chunkInfo[1] = i+2+size;

		int rem = (size-(end-(start+consumed)))*-1;

			if (rem==0)
				chunkComplete = true;

		if ((size+i)>this.start-end)
			return rem;

		return start+size+consumed;
	}

	/**
	 * Always doubles the buffer and moves the unread range to its start.
	 */
	private void compact() {
		byte[] b = new byte[buffer.length*2];
		System.arraycopy(buffer, start, b, 0, end-start);
		buffer = b;
		end=end-start;
		start = 0;
	}

	private int fill(int b) throws IOException {
		return fill(b, true);
	}

	/**
	 * Grows the buffer until basis bytes fit after end. A blocking fill does one read of up to
	 * basis bytes. A non-blocking fill returns -2 when nothing is available, and otherwise reads
	 * at most the available count. An interrupted thread gets -1.
	 */
	private int fill(int basis, boolean block) throws IOException {
		int read=-1;
		synchronized (fillLock) {

			while (basis>(buffer.length-end)) {
				compact();
			}

			if (block) {

				read= in.read(buffer, end, basis);
				if (read!=-1)
					end+=read;

			} else {
				if (in.available()==0) {
					return -2;
				}

				if (basis>in.available())
					basis=in.available();

				read= in.read(buffer, end, basis);

				if (read!=-1) {
					end+=read;

				}

			}

			if (Thread.currentThread().isInterrupted())
				return -1;

			return read;
		}
	}
}
