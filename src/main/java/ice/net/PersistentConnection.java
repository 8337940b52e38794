/*
 * Reads HTTP responses over a socket that can be kept open for later requests. getInputStream
 * writes the request, reads into one shared buffer and steps a parse state from status line to
 * headers to content. It then picks chunked or length-delimited reading, decides whether the
 * socket may persist, and wraps the body bytes already buffered in a stream from the
 * ConnectionManager. read supplies the rest of the body and counts it against contentLength.
 * release and disconnect return the manager slot under lock and close the socket when
 * closeConnection is set; reset must run before a reused connection serves a new request.
 */
package ice.net;

import ice.util.ICEException;
import ice.util.memory.MemoryManager;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.util.Vector;

class PersistentConnection implements Connection {
    private static MemoryManager memoryManager = null;
    /**
     * Idle seconds allowed by isExpired when the response gave no keep-alive timeout.
     */
    static int defaultTimeout = 15;
    /**
     * Size in bytes of each connection's read buffer, checked against the memory manager before
     * allocation.
     */
    static int bufferSize = 4096;

    /**
     * Keep-alive timeout in seconds from the last response; -1 means none was given.
     */
    private int timeout = -1;
    /**
     * Once set, release closes the socket and isExpired reports true, so the connection is not
     * reused.
     */
    private boolean closeConnection = false;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private boolean open;
    private byte[] buffer;
    /**
     * buffer holds valid bytes up to limit; pos is the scan position and lineStart the start of
     * the line not yet handed to the parser.
     */
    private int pos;
    private int limit;
    private int lineStart;
    private int state;
    /**
     * Set after a line is parsed, so its CR and/or LF are consumed before the next line starts.
     */
    private boolean skipNewline = false;
    private HttpURLConnection connection;
    private CachedInputStream   cached;
    private CacheManager cacheMgr;
    private boolean chunked;
    private boolean enabled = true;
    private int chunkStart;
    private int chunkEnd;
    private boolean used = false;
    private boolean reading = false;
    private boolean registered = false;
    private Object lock;
    private Object headerLock;
    private byte[] badStatusLine;
    private byte[] badHeaderLine;
    /**
     * Set after a 100 status, so the blank line ending its headers returns parsing to a new status
     * line.
     */
    private boolean headerPending = false;
    private int headerStart = -1;
    
    private final static int BEFORE_STATUS_LINE   = 0;
    private final static int BEFORE_HEADERS       = 1;
    private final static int HEADERS_OR_CONTENT   = 2;
    
    /**
     * Announced body length, or -1 when unknown.
     */
    int contentLength = -1;
    /**
     * True while a caller owns the body; release and disconnect clear it, and isInUse reports it.
     */
    boolean readable = false;
    /**
     * Body bytes seen so far, including those already in the buffer when the headers ended.
     */
    int bytesRead;
    byte[] pending = new byte[10];
    /**
     * Buffer index just past the blank line that ends the headers.
     */
    int bodyStart;

    long lastUsed;
    private ChunkDecoderInputStream chunkStream;
    private Vector chunkBuffers;
    /**
     * Bytes from the first chunked read; drain skips when it is zero, and read sets it to zero at
     * the end of a chunked body.
     */
    private int chunkRead;
    Thread owner;
    String url;
    

    /**
     * Creates a connection running on the given socket.
     */
    PersistentConnection(CacheManager cacheMgr, Socket socket) {
	// Any failure, checked or not, is passed up unchanged through rethrow, although the
	// constructor declares no exceptions.
	try {
	    memoryManager = MemoryManager.getInstance();
	    // Memory is checked before the buffer is allocated; a refusal raises ICEException.
	    if(!memoryManager.canAllocate(bufferSize))
		throw new ICEException(ICEException.MOD_HTTP, ICEException.PHASE_INIT, ICEException.PROBLEM_MEMORY);
	    
	    buffer = new byte[bufferSize];
	    lock = new Object();
	    headerLock = new Object();
	    lastUsed = System.currentTimeMillis();

	    // Each acquireSlot is matched by one releaseSlot in release, disconnect or finalize; the
	    // registered flag keeps that to a single call.
	    ConnectionManager.acquireSlot();
	    registered = true;

	    /* save off stuff */
	    this.cacheMgr = cacheMgr;
	    this.socket = socket;

	    in = this.socket.getInputStream();
	    out = this.socket.getOutputStream();

	    open = true;
	    readable = true;
	    // A new connection belongs to the creating thread, like a reused one after reset.
	    reset();

	} catch (Throwable e) {
	    throw PersistentConnection.<RuntimeException>rethrow(e);
	}
    }
    

    void reset() {
	// The calling thread becomes owner, the parse returns to the status line and the buffer is
	// treated as empty.
	owner = Thread.currentThread();
	lastUsed = System.currentTimeMillis();
	state = BEFORE_STATUS_LINE;
	// reset vars
	pos = 0;
	lineStart = 0;
	limit = 0;
	timeout = -1;
	reading = false;
	cached = null;
	readable = true;
	open = true;
	chunked = false;
    }


    /**
     * Closes the socket at once; ConnectionManager.clearAll does this to connections not in use.
     */
    void clear() {
	closeConnection = true;
	try {
	    socket.close();
	} catch (IOException e) {
	}
    }
     /**
      * Returns true if this persistent connection has expired.
      */
    
    boolean isExpired() {
	if(closeConnection) return true;
	
	// The long division gives whole seconds, e.g. 7900 ms idle counts as 7.
	float secsSinceLastUsed = ((System.currentTimeMillis() - lastUsed)/1000L);
	
	if(timeout != -1) {
	    // A keep-alive timeout replaces the default, e.g. timeout 5 with 7 idle seconds gives
	    // true.
	    if(secsSinceLastUsed > timeout)
		return true;
	    return false;
	}
	
	if(secsSinceLastUsed > this.defaultTimeout)
	    return true;
	
	return false;
    }
    
     /**
       * Returns true if this persistent connection is in use.
       */
    
    boolean isInUse() {
	return readable;
    }  
    
    public void close() throws IOException {
	// Calls from threads other than the owner are ignored.
	if(owner != Thread.currentThread())
	    return;
	
	// connection is set in getInputStream, so close relies on that having run first.
	url = connection.getURL().toString();
	
	release();
    }
    
    
    private void release() {
	synchronized (lock) {
	    
	    // Unread body bytes would be taken as the next response, e.g. 600 of 1000 read, so the
	    // socket is marked for closing.
	    if(bytesRead < contentLength && contentLength > 0)
		closeConnection = true;
	    
	    readable = false;
	    
	    // registered keeps the slot from being released twice.
	    if(registered) {
		ConnectionManager.releaseSlot();
	    }
	    registered = false;
	}
	
	// The socket closes outside the lock.
	if(closeConnection) {
	    try {
		socket.close();
	    }
	    catch (IOException e) {
	    }
	}
    }
    
    public void finalize() {
	if(registered) {
	    registered = false;
	    ConnectionManager.releaseSlot();
	}
	
    }

    public void disconnect() throws IOException {
	synchronized (lock) {
	    // A body not yet released is drained first; a failed drain makes the socket unusable.
	    if(readable) {
		try {
		    drain();
		} catch (IOException e) {
		    // The rest of the body is lost, so the socket cannot carry another response.
		    closeConnection = true;
		}
	    }
	    
	    // For a length-delimited body, any shortfall left unread marks the socket for closing.
	    if(!chunked && bytesRead < contentLength && contentLength > 0)
		closeConnection = true;
	    
	    readable = false;
	    
	    if(registered) {
		registered = false;
		ConnectionManager.releaseSlot();
	    }
	    
	}
	
	// With open false, getInputStream no longer reads the socket and returns null.
	open = false;

    }
    
    private void drain() throws IOException {
       	int bytesRead2 = -1;
	
	// Only chunked bodies whose first read returned data are drained, until the decoder returns 0
	// or -1.
	if(chunked && chunkRead != 0) {
	    byte[] b = new byte[2048];
	    int bytes = chunkStream.read(b, 0, b.length);
	    while(bytes > 0) {
		bytes = chunkStream.read(b, 0, b.length);
	    }
	}
	
    }



    public int read(byte b[], int off, int len) throws IOException {
	
	int bytes;

	lastUsed = System.currentTimeMillis();

	// Once bytesRead reaches a known contentLength, every further call returns -1.
	if(contentLength == -1 || bytesRead != contentLength) {
	    
	    if(!chunked) {
		bytes  = in.read(b, off, len);
		
		if(bytes != -1 ) {
		    bytesRead += bytes;
		    
		    // The last byte of the body releases the slot and marks the cached stream finished.
		    if(contentLength > 0 && bytesRead == contentLength) {
			release();
			cached.markFinished();
		    }
		    
		    return bytes;
		}
		if(contentLength > 0 && bytesRead < contentLength) {
		    // The server closed before the announced length, so the body is cut short.
		    closeConnection = true;
		    throw new EOFException("Connection closed before the end of the body");
		}
		return -1;
	    }
	    else {
		try {
		    bytes =  chunkStream.read(b, off, len);
		} catch (IOException e) {
		    // A read that failed partway leaves the socket unfit for another response.
		    closeConnection = true;
		    throw e;
		}
		// A chunked read of 0 or -1 counts as the end of the body.
		if(bytes > 0)
		    return bytes;

		chunkRead = 0;
		cached.markFinished();
		release();
		return -1;
	    }
	}
        return -1;
    }





    public InputStream getInputStream(HttpURLConnection conn) 
                                              throws IOException {
	int tries = 0;
	int n, index;
	String key;
	byte[] savedBytes = null;
	String header;

	lastUsed = System.currentTimeMillis();

	connection = conn;

	// A second call returns the same stream without resending the request.
	if(cached != null)
	    return cached;
	
	// The request is written before any response bytes are read.
	connection.writeRequest(out);
	
	do {
	    if(state == HEADERS_OR_CONTENT) {
		
		// Get Content Length
		contentLength = getContentLength();
		// Body bytes already in the buffer, e.g. limit 600 and bodyStart 450 count 150.
		bytesRead = limit - bodyStart;

		index = 0;
		key = "";
		// Header keys are scanned by index until they run out or chunked is found.
		while(key != null && !chunked) {
		    key = connection.getHeaderFieldKey(index);
		    
		    if(key != null && key.equalsIgnoreCase("Transfer-Encoding")) {

			header = connection.getHeaderField(index);
			if(header != null && header.equalsIgnoreCase("chunked")) {

			    chunked = true;
			    // pos equals bodyStart here, so decoding starts at the first body byte in the
			    // buffer.
			    chunkStart = pos;
			    chunkEnd = limit;

			    // set up for parsing;
			    if(chunkBuffers == null)
				chunkBuffers = new Vector(1);
			    else
				chunkBuffers.removeAllElements();

			    chunkBuffers.addElement(buffer);
			    
			    

			    chunkStream = new ChunkDecoderInputStream(chunkBuffers,
								      chunkStart,  
								      chunkEnd - chunkStart, 
								      in);
			    // Up to 1000 decoded bytes are read now so they can start the cached stream.
			    savedBytes = new byte[1000];
			    try {
				chunkRead = chunkStream.read(savedBytes, 0, savedBytes.length); 
			    } catch (IOException e) {
				closeConnection = true;
				release();
				throw e;
			    }
			}
		    }

		    index++;
		}


		String conHeader = connection.getHeaderField("connection");
		if("close".equalsIgnoreCase(conHeader)) {
		    closeConnection = true;
		}
		else {
		    conHeader = connection.getHeaderField("proxy-connection");
		    if("close".equalsIgnoreCase(conHeader)) {
			closeConnection = true;
		    }
		}

		// if there's no content length header and we're not chunking
		// then assume that it's not persistent.
		if(!closeConnection && contentLength == -1 && !chunked) {
		    closeConnection = true;
		}

		// if the keep alive header isn't there don't keep it alive.
		else if(!closeConnection && !"keep-alive".equalsIgnoreCase(connection.getHeaderField("connection"))){
		    closeConnection = true;
		}

		String persistHeader = connection.getHeaderField("keep-alive");
		if(persistHeader != null) {
		    int timeoutAt = persistHeader.lastIndexOf("timeout=");
		    // For "timeout=5, max=100" the scan stops at the comma, lastDigit marks the '5' and
		    // timeout becomes 5; a non-digit leaves lastDigit at the comma or -1, so the parse
		    // fails, is caught and timeout stays unchanged.
		    if(timeoutAt != -1 && timeoutAt + 8 < persistHeader.length()) {
			int digitsStart = timeoutAt + 8;
			int lastDigit = persistHeader.indexOf(",", digitsStart);
			char c = persistHeader.charAt(digitsStart);
			int scanPos = digitsStart;
			while(Character.isDigit(c)) {
			    lastDigit = scanPos;
			    if(++scanPos >= persistHeader.length())
				break;
			    c = persistHeader.charAt(scanPos);
			}

			try {
			    timeout =
				Integer.parseInt(persistHeader.substring(digitsStart, lastDigit+1));
			}
			catch (Exception e) {
			    System.out.println(e);
			}
		    }
		}

		if(!chunked) {

		    if(HttpURLConnection.connectionMgr == null)
			HttpURLConnection.connectionMgr = new ConnectionManager();

		    cached =
			HttpURLConnection.connectionMgr.createInputStream(connection,
									  cacheMgr,
									  this,
									  buffer, 
									  pos,
									  limit-pos);
				
		    // When the whole body already sits in the buffer the slot is released at once.
		    if(contentLength > 0 && bytesRead == contentLength) {
			release();
			cached.markFinished();
		    }
		}
		else {
		    int read = 0;
		    // An empty chunked body reads -1 here.
		    if(savedBytes != null && chunkRead > 0)
			read = chunkRead;

		    if(HttpURLConnection.connectionMgr == null)
			HttpURLConnection.connectionMgr = new ConnectionManager();
		    cached =
			HttpURLConnection.connectionMgr.createInputStream(connection,
									  cacheMgr,
									  this,
									  savedBytes, 
									  0,
									  read);
		}
		
		return cached;
	    }

	    
	    // A full buffer moves the unfinished line to the front, e.g. lineStart 4000 of 4096 leaves
	    // 96 bytes, and pos and limit become 96.
	    if(pos == buffer.length) {
		System.arraycopy(buffer, lineStart, buffer, 0, pos - lineStart);

		pos -= lineStart;
		lineStart = 0;
		limit = pos;
	    }

	    n = 0;
	    try {
		if(open) {
		    n = in.read(buffer, limit, buffer.length - limit);

		    // End of stream at once means the server dropped a kept socket, so a new socket to the
		    // same address and port carries the request again and tries counts the attempt.
		    if(n == -1) {
			tries++;
			Socket oldSocket = socket;
			socket = connection.createSocket(socket.getInetAddress(), 
								 socket.getPort());
			try {
			    oldSocket.close();
			} catch (IOException e) {
			}
			in = socket.getInputStream();
			out = socket.getOutputStream();

			connection.writeRequest(out);

			n = in.read(buffer, limit, buffer.length - limit);
		    }
		}
	    }
	    catch (IOException e) {
		// A read error is handled like end of stream, so the method returns null.
		System.out.println(e);
		n = -1;
	    }

	    if(n <= 0) {
		return null;
	    }

	    limit += n;

	    while(pos < limit && state != HEADERS_OR_CONTENT) {

		// Consumes the terminator of the previous line; if the buffer ends first the flag stays
		// set for the next pass.
		if(skipNewline) { 
		    
		    if(buffer[pos] == '\r')
			pos++;

		    if(pos < limit &&
		       buffer[pos] == '\n') {
			
			pos++;
		    }
		    
		    if(pos < limit)
			skipNewline = false;
		    continue;
		} 

		// A failed status line is ignored here because parseStatusLine has already moved on to
		// headers.
		if(state == BEFORE_STATUS_LINE) {
		    try {
			parseStatusLine();
		    }
		    catch (ProtocolException e) {
		    }
		}
		else if (state == BEFORE_HEADERS) {
		    try {
			parseHeaderLine();
		    }
		    catch (ProtocolException e) {
			// After a status line that failed to parse, the whole buffer is served as an uncached
			// HTML body.
			if(badStatusLine != null) {

			    connection.parseHeaderLine("Cache-Control:no-cache");
			    connection.parseHeaderLine("Content-Type:text/html");
			    if(HttpURLConnection.connectionMgr == null)
				HttpURLConnection.connectionMgr = new ConnectionManager();

			    cached =
				HttpURLConnection.connectionMgr.createInputStream(connection,
										  cacheMgr,
										  this,
										  buffer,
										  0,
										  limit);
			    return cached;
			}
		    }

		}
	    } // End while
	}
	while(tries <= 3);
	

	connection.parseHeaderLine("Cache-Control:no-cache");
	connection.parseHeaderLine("Content-Type:text/html");

	if(HttpURLConnection.connectionMgr == null)
	    HttpURLConnection.connectionMgr = new ConnectionManager();
	
	cached =
	    HttpURLConnection.connectionMgr.createInputStream(connection,
							      cacheMgr,
							      this,
							      buffer,
							      0,
							      limit);
	return cached;

    }


    /**
     * Returns the value of the Content-Length header, or -1 if it is
     * missing or not a number.
     */
    private int getContentLength() {
	String s;
	int contentLength = -1;
	
	s = connection.getHeaderField("Content-Length");
	
	try {
	    // A missing header gives parseInt null, which throws and leaves -1.
	    contentLength = Integer.parseInt(s);
	} catch (Exception e) {
	}
	return contentLength;
    }

    
    private void parseStatusLine() throws ProtocolException {
	String s;
	
	try {
	    // If the buffer ends before CR or LF, lineStart stays put and the next pass resumes the
	    // scan.
	    while(pos < limit && 
		  buffer[pos] != '\n' && buffer[pos] != '\r') {
		
		pos++;
	    }
	    
	    if(pos < limit) {
		try { // parse the status line
		    s = new String(buffer, lineStart, pos - lineStart);
		    
		    connection.parseStatusLine(s);
		    // A 100 status means another status line follows its headers.
		    if(hasCode100(s)) {
			headerPending = true;
		    }
		    
		} catch (ProtocolException e) {
		    
		    // The bad line is saved from the start of the buffer, and parsing goes on as headers.
		    badStatusLine = new byte[pos];
		    System.arraycopy(buffer, 0, badStatusLine, 0, pos);
		    
		    lineStart = pos;  // keep track of where we are
		    skipNewline = true;
		    state = BEFORE_HEADERS;
		    throw new ProtocolException("Status line parse failed.");
		} 
		
		lineStart = pos;  // keep track of where we are
		skipNewline = true;
		state = BEFORE_HEADERS;
	    } 
	}
	finally {
	}
    }


    private boolean hasCode100(String str) {

	// For "HTTP/1.1 100 Continue" the '1' at index 5 is followed by '.', so i jumps to 7, then to
	// 8; index 9 starts "100" and gives true.
	if(str.length() < 10)
	    return false;

	int length = str.length();

	for(int i = 0; i < length -2; i++) {
	    if(str.charAt(i) == '1') {
		if(str.charAt(i+1) == '0' &&
		   str.charAt(i+2) == '0')
		    return true;
		else
		    i += 2;
	    }
	}

	return false;
    }
       

    private void parseHeaderLine() throws ProtocolException {
	String s;
	byte c;
	
	boolean newLine = false;

	try {
	    // remember where the headers following a 100 status start
	    if(headerPending)
		headerStart = pos;

	    while(pos < limit) {
		c = buffer[pos];
		
		// After an LF, a space or tab continues a folded header, while CR or LF is the blank line
		// ending the headers.
		if(newLine) {
		    if(c == ' ' || c == '\t') {
			newLine = false;
		    }
		    else if(c == '\r') {
			// Steps over CR and LF together.
			pos += 2; // point at next character after newline
			state = HEADERS_OR_CONTENT;
			if(headerPending) {
			    state = BEFORE_STATUS_LINE;
			    headerPending = false;
			}
			bodyStart = pos;
			break;
		    }
		    else if(c == '\n') {
			pos++;
			state = HEADERS_OR_CONTENT;
			if(headerPending) {
			    state = BEFORE_STATUS_LINE;
			    headerPending = false;
			}
			bodyStart = pos;
			break;
		    }
		    else {
			// Steps back onto the LF, so the line excludes it and skipNewline consumes it next.
			pos--;
			break;
		    }
		}
		if(c == '\n') {
		    newLine = true;
		}
		
		pos++;
		
		// Near the end of the data more bytes are read so the line end can be seen; read errors
		// are ignored.
		if(pos == limit - 1) {
		    int bytes = -1;
		    try {
			bytes = in.read(buffer, limit, buffer.length - limit);
		    }
		    catch (IOException e2) {
		    }
		    if(bytes > 0)
			limit += bytes;
		}
	    }

	    // A lone CRLF after a 100 status leaves pos one past headerStart, on the LF; stepping past
	    // it starts the next status line.
	    if(headerPending && pos == headerStart + 1) {
		pos++;
		state = BEFORE_STATUS_LINE;
		headerPending = false;
	    }

	    // A CR that was the last byte pushed pos past limit, so no line is parsed.
	    if(pos > limit)
		return;
	    
	    s = new String(buffer, lineStart, pos - lineStart);
	    
	    // parse the current header line
	    
	    if(!connection.parseHeaderLine(s)) {
		// error occured parsing this header line, keep track of it
		badHeaderLine = new byte[pos - lineStart];
		System.arraycopy(buffer, lineStart, 
				 badHeaderLine, 0, pos - lineStart);
		
		// make sure remaining header lines get kept temporarily
		lineStart = pos;
		if(state == HEADERS_OR_CONTENT)
		    skipNewline = false;
		else
		    skipNewline = true;
		throw new ProtocolException("Header line parse failed.");
	    }
	    
	    lineStart = pos;
	    // After the blank line no terminator remains to skip.
	    if(state == HEADERS_OR_CONTENT)
		skipNewline = false;
	    else            
		skipNewline = true;
	}
	finally {
	}
    }

    /**
     * Rethrows any exception, checked or not, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	// The unchecked cast is erased, so the original exception is thrown as it is.
	throw (T) thrown;
    }
}
