/*
 * Serves an HTTP response body as an InputStream. It first returns the bytes handed to the
 * constructor, then reads more from the Connection. Every byte returned is also appended to a
 * growing in-memory copy, with each allocation checked against the MemoryManager, while the copy
 * stays under the manager's size limit. When the body ends, or on close after markFinished with
 * nothing left unread, the copy is trimmed and submitted to the CacheManager once. readLock
 * serializes reads, cacheLock guards submission and closeLock guards release.
 */
package ice.net;

import ice.util.ICEException;
import ice.util.memory.MemoryManager;

import java.io.IOException;
import java.io.InputStream;

public class CachedInputStream extends InputStream {


	/**
	 * Static, and reassigned by every constructor.
	 */
	static private MemoryManager memoryManager = null;

	private CacheManager cacheManager;
	private Connection connection;
	/**
	 * pos is the next unread index and count the number of unread bytes. read(byte[],...) drops
	 * the buffer once drained, and the next refill allocates a new one.
	 */
	private byte[] buffer;
	private int pos;
	private int count;

	/* Cache Info */

	protected byte[] cache;
	/**
	 * cacheWritePos and cachedLength always advance together.
	 */
	private int cacheWritePos;
	private int cachedLength;

	private java.net.HttpURLConnection httpConnection;

	private byte[] singleByte = new byte[1];

	private boolean finished = false;
	private boolean caching = false;



	private int cacheLimit;
	private int initialCacheSize = 4096;

	private Object readLock, cacheLock, closeLock;

	private int bufferSize = 4096;

	private int emptyReads;

	/**
	 * Set after the copy is handed over, so later end-of-stream calls do not submit again.
	 */
	private boolean submitted=false;

	public CachedInputStream(java.net.HttpURLConnection con, CacheManager cm, Connection connection, byte[] buffer, int pos, int length) {


		memoryManager = MemoryManager.getInstance();

		readLock = new Object();
		cacheLock = new Object();
		closeLock = new Object();

		if (buffer==null)
			buffer = new byte[length];


		cacheManager = cm;
		this.connection = connection;
		httpConnection = con;

		// The stream keeps its own copy of the initial bytes, independent of the caller's array.
		this.buffer= new byte[length];
		System.arraycopy(buffer, pos, this.buffer, 0, length);

		this.pos = 0;
		this.count = length;

		// Caching is decided once here. addCache can switch it off later, but nothing switches it
		// back on.
		if (cacheManager!=null) {
			caching = cacheManager.isCacheOn();
			cacheLimit = cacheManager.getSizeLimit(httpConnection);
		} else {
			caching = false;
			cacheLimit = 0;
		}

	}

	void markFinished() {
		finished = true;
	}

	/**
	 * Copies exactly cachedLength bytes so the submitted array has no spare growth room. If memory
	 * is refused, the copy is dropped and an ICEException is thrown.
	 */
	protected void submitToCache() throws ICEException {
		if (!caching)
			return;

		synchronized (cacheLock) {
			if (submitted)
				return;

			if (cacheManager!=null) {

				if (!memoryManager.canAllocate(cachedLength)) {
					cache = null;
					throw new ICEException(ICEException.MOD_HTTP, ICEException.PHASE_LOAD, ICEException.PROBLEM_MEMORY);
				}

				byte[] content = null;


				try {
					content = new byte[cachedLength];
				} catch (OutOfMemoryError oom) {
					cache=null;
					throw new ICEException(ICEException.MOD_HTTP, ICEException.PHASE_LOAD, ICEException.PROBLEM_MEMORY);
				}


				if (cache!=null) {
					System.arraycopy( cache,0, content, 0, cachedLength );

					cacheManager.submit(content, httpConnection);
					submitted = true;
				}

			}
		}

	}

	protected void addCache(byte[] buf, int a, int b) throws ICEException {

		if (!caching)
			return;

		// Once the limit is reached, caching stops, and submitToCache then returns without
		// submitting. The check runs before appending, so one append can take the copy past the
		// limit.
		if (cachedLength>=cacheLimit) {
			caching = false;
			return;
		}

		if (cache==null) {


			if (!memoryManager.canAllocate(initialCacheSize))
				throw new ICEException(ICEException.MOD_HTTP, ICEException.PHASE_LOAD, ICEException.PROBLEM_MEMORY);

			cache = new byte[initialCacheSize];
			cacheWritePos = 0;
			cachedLength = 0;
		}

		// With a 4096-byte copy at write position 4000 and b=200, the array doubles to 8192. If
		// b=10000, it grows instead to 4096+10000=14096, since doubling would not be enough.
		if ((cache.length-(cacheWritePos+1))<b) {
			byte[] newLoc = null;
			int m = cache.length-cacheWritePos;

			if (b>(cache.length+m)) {

				if (!memoryManager.canAllocate(cache.length+b)) {
					cache=null;
					throw new ICEException(ICEException.MOD_HTTP, ICEException.PHASE_LOAD, ICEException.PROBLEM_MEMORY);
				}

				newLoc = new byte[cache.length+b];

			} else {

				if (!memoryManager.canAllocate(cache.length*2)) {
					cache=null;
					throw new ICEException(ICEException.MOD_HTTP, ICEException.PHASE_LOAD, ICEException.PROBLEM_MEMORY);
				}

				try {
					newLoc = new byte[cache.length*2];
				} catch (OutOfMemoryError oom) {
					cache=null;
					throw new ICEException(ICEException.MOD_HTTP, ICEException.PHASE_LOAD, ICEException.PROBLEM_MEMORY);
				}
			}

			// Copy original content from cache
			System.arraycopy(cache,0,newLoc,0,cacheWritePos);
			cache = null;
			cache = newLoc;
		}

		System.arraycopy(buf,a,cache,cacheWritePos,b);
		cacheWritePos+=b;
		cachedLength+=b;
	}

	/**
	 * The single-byte path starts with 4000 bytes and doubles when full.
	 */
	protected void addCache(byte b) throws ICEException {

		if (!caching)
			return;

		if (cachedLength>=cacheLimit)  {
			caching = false;
			return;
		}

		try {

			if (cache==null) {

				if (!memoryManager.canAllocate(4000))
					throw new ICEException(ICEException.MOD_HTTP, ICEException.PHASE_LOAD, ICEException.PROBLEM_MEMORY);

				cache = new byte[4000];
				cacheWritePos = 0;
				cachedLength = 0;
			}

			if ((cache.length-cacheWritePos)>0) {
				cache[cacheWritePos] = b;
				cacheWritePos++;
				cachedLength++;
				return;
			} else {
				byte[] newLoc = null;

				if (!memoryManager.canAllocate(cache.length*2)) {
					cache=null;
					throw new ICEException(ICEException.MOD_HTTP, ICEException.PHASE_LOAD, ICEException.PROBLEM_MEMORY);
				}

				newLoc = new byte[cache.length*2];
				System.arraycopy(cache,0,newLoc,0,cacheWritePos);

				cache = null;
				cache = newLoc;

				cache[cacheWritePos] = b;
				cacheWritePos++;
				cachedLength++;
				return;
			}
		} catch ( OutOfMemoryError oome ) {
			// The partial copy is released before a new OutOfMemoryError is thrown.
			cache=null;
			throw new OutOfMemoryError();
		}

	}

	/**
	 * While a buffer is held, returns its unread count. Otherwise only every fifth consecutive
	 * call actually reads, into an 8192-byte buffer; the other calls return 0.
	 */
	public int available() throws IOException {

		if (buffer!=null) {
			emptyReads = 0;
			return count;
		}

		if (emptyReads>=4) {
			emptyReads = 0;
			if (buffer==null)
				buffer = new byte[8192];
			int i = connection.read(buffer,0,buffer.length);
			if (i>0) {
				count = i;
				return i;
			}
		} else emptyReads++;

		return 0;
	}


	/**
	 * Submits only when finished with nothing unread. The connection is closed and references are
	 * cleared even if submission throws.
	 */
	public void close() throws IOException {
		try {
			if (finished && count<=0)
				submitToCache();
		} finally {
			synchronized (closeLock) {
				buffer = null;
				connection.close();
				httpConnection = null;
				cacheManager = null;
			}
		}
	}

	/**
	 * Bytes are masked to 0-255, so a 0xFF byte is not mistaken for the -1 end marker.
	 */
	public int read() throws IOException {
		synchronized(readLock) {
		if (count<=0) {
			pos=0;
			count=0;
			if (finished) {
				submitToCache();
				return -1;
			}

			if (buffer==null)
				buffer = new byte[bufferSize];

			if (buffer.length==0)
				buffer = new byte[bufferSize];

			int i = connection.read(buffer,0,buffer.length);
			if (i>0) {
				count =i;
				pos++;
				count--;
				addCache(buffer[pos-1]);
				return buffer[pos-1]&0xff;
			} else {
				submitToCache();
				return -1;

			}
		} else {
			int p = pos;
			pos++;
			count--;
			addCache(buffer[p]);


			return buffer[p]&0xff;
		}
		}
	}

	/**
	 * Returns the leftover bytes when fewer than len remain; otherwise it copies exactly len.
	 * Every returned byte is also added to the cache copy.
	 */
	public int read(byte[] b, int off, int len) throws IOException {

		// Nothing is asked for, e.g. by readAllBytes once its array is full; the buffer may be gone.
		if (len == 0)
			return 0;

		// Once finished and the buffer is released, this reports end of stream without touching
		// the connection.
		if (finished && buffer==null)
			return -1;

		synchronized (readLock) {

			if (count<len) {
				if (buffer!=null && count>0) {
					int c = count;
					System.arraycopy(buffer,pos,b,off,count);
					addCache(buffer,pos,count);
					off+=count;
					len-=count;
					pos = 0;
					count=0;
					buffer = null;
					return c;
				} else {
					if (buffer==null)
						buffer = new byte[bufferSize];

					if (buffer.length==0)
						buffer = new byte[bufferSize];

					// The buffer is refilled from its start.
					pos = 0;

					int i = connection.read(buffer,0,buffer.length);
					if (i>0) {
						count +=i;
						if (count>len) {

							System.arraycopy(buffer,pos,b,off,len);
							addCache(buffer,pos,len);
							pos+=len;
							count-=len;
							return len;
						} else {
							int c = count;
							System.arraycopy(buffer,pos,b,off,count);
							addCache(buffer,pos,count);
							off+=count;
							len-=count;
							pos = 0;
							count=0;
							buffer = null;
							return c;
						}
					} else {
						submitToCache();
						return -1;
					}
				}
			} else {
				// An exact drain releases the buffer, so the next call refills it.
				boolean clear = (count == len);

				System.arraycopy(buffer,pos,b,off,len);
				addCache(buffer,pos,len);

				pos+=len;
				count-=len;
				if (clear) {
					pos=0;
					count=0;
					buffer=null;
				}
				return len;
			}

		}
	}

}
