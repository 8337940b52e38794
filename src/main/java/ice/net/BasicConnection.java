package ice.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.util.Vector;

class BasicConnection implements Connection
{

    // Socket source.
    private Socket socket;
    // Data source.
    private InputStream in;
    // Written to this OutputStream when getInputStream called.
    private OutputStream outputStream;
    // True while the socket is connected.
    private boolean connected;
    // Buffer containing HTTP header and (perhaps) some of the data.
    private byte buffer[] = new byte[8192];
    // Current scanning position in the buffer.
    private int scanPos;
    // Buffer end.
    private int bufferEnd;
    // Where the current line in the buffer starts.
    private int lineStart;
    // Parse state: 0 status line, 1 header lines, 2 data.
    private int parseState;
    // True if the line end at scanPos should be skipped.
    private boolean skipLineEnd = false;
    // Decoder for data if content is chunked.
    private ChunkDecoderInputStream chunkDecoder;
    // Buffers used to store a chunk.
    private Vector chunkBuffers;
    // Instance of HttpURLConnection using this BasicConnection.
    private HttpURLConnection httpConnection;

    private CachedInputStream cachedStream;
    private CacheManager cacheMgr;
    private boolean chunked;
    private boolean active = true;
    private int chunkStart;
    private int chunkEnd;

    private boolean counted = false;
    private Object stateLock = new Object();

    private Object lockB = new Object();
    private Object lockC = new Object();

    private byte pendingLine[];
    private byte failedHeader[];
    private boolean continueStatus = false;
    private boolean spareFlag = false;

    private int contentLength, bytesRead, headerStart = -1;

    BasicConnection (CacheManager cacheMgr, Socket s)
    {
        try
        {
            ConnectionManager.acquireSlot();
            counted = true;
            this.cacheMgr = cacheMgr;
            this.socket = s;
            in = socket.getInputStream();
            outputStream = socket.getOutputStream();
            connected = true;
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Close. This will perform a synchronous disconnect.
     */
    public void close() throws IOException
    {
        connected = false;
        synchronized(stateLock)
        {
            if (counted)
            {
                counted = false;
                ConnectionManager.releaseSlot();

            }
        }

        socket.close();
    }

    /**
    * Handle garbage collection.
    */
    public void finalize()
    {
        synchronized(stateLock)
        {
            if (counted)
            {
                counted = false;
                ConnectionManager.releaseSlot();
            }
        }

    }

    /**
     * Disconnect this connection.
     */
    public void disconnect() throws IOException
    {
        synchronized(stateLock)
        {
            if (counted)
            {
                counted = false;
                ConnectionManager.releaseSlot();

            }
        }
        socket.close();
        connected = false;
        return;
    }

    /**
     * Read data. Disconnects once the content length has been read or when
     * reading fails.
     */
    public int read(byte buf[],int offset,int length) throws IOException
    {
      if (!chunked)
      {
          try
          {
              if ((bytesRead > 0) && (bytesRead == contentLength))
              {
                  // Success.
                  disconnect();
                  return -1;
              }
              int read = in.read(buf,offset,length);
              // The server closing before the announced length is a failure, not the end.
              if ((read == -1) && (contentLength > 0) && (bytesRead < contentLength))
                  throw new EOFException("Connection closed before the end of the body");
              bytesRead += read;
              return read;
          }
          catch (Exception ioe)
          {
              disconnect();
              if (ioe instanceof IOException) throw (IOException) ioe;
              return -1;
          }
      }
      else
      {
          return chunkDecoder.read(buf,offset,length);
      }
    }

    /**
     * Get the input stream associated with this connection.
     * The response header is read and parsed first.
     */
    public InputStream getInputStream(HttpURLConnection httpURLConnection) throws IOException
    {
        this.httpConnection = httpURLConnection;
        if (cachedStream != null)
        {
            return cachedStream;
        }
        httpURLConnection.writeRequest(outputStream);

        while (parseState != 2)
        {
            if (scanPos == buffer.length)
            {
                System.arraycopy(buffer,lineStart,buffer,0,scanPos - lineStart);
                scanPos = buffer.length - lineStart;
                lineStart = 0;
                bufferEnd = scanPos;
            }
            // Read more of the response header.
            int amountInfoRead = 0;
            try
            {
                if (connected)
                {
                    amountInfoRead =
                      in.read(buffer,bufferEnd,buffer.length - bufferEnd);
                }

            }
            catch (IOException ioException)
            {
                amountInfoRead = -1;
            }
            if (amountInfoRead <= 0) return null;
            bufferEnd += amountInfoRead;
            while ((scanPos < bufferEnd) && (parseState != 2))
            {
                if (skipLineEnd)
                {
                    if (buffer[scanPos] == '\r') scanPos++;
                    if ((scanPos < bufferEnd) && (buffer[scanPos] == '\n')) scanPos++;
                    if (scanPos < bufferEnd) skipLineEnd = false;
                    continue;
                }
                if (parseState == 0) try
                {
                    parseStatusLine();
                } catch (ProtocolException ex)
                {
                }
                else if (parseState == 1) try
                {
                    parseHeaderLine();
                } catch (ProtocolException ex)
                {
                  // Try to recover...
                  // If pending line is not null, it contains data.
                  if (pendingLine!=null)
                  {
                      httpConnection.parseHeaderLine("Cache-Control:no-cache");
                      httpConnection.parseHeaderLine("Content-Type:text/html");
                      if (HttpURLConnection.connectionMgr==null)
                      {
                        HttpURLConnection.connectionMgr = new ConnectionManager();
                      }
                      cachedStream = HttpURLConnection.connectionMgr.createInputStream(httpURLConnection,cacheMgr,this,buffer,0,bufferEnd);
                      return cachedStream;
                  }
                }
            }
        }

        // Check for content length in header.
        String s = httpURLConnection.getHeaderField("Content-length");
        if (s != null)
        {
            try
            {
                contentLength = Integer.parseInt(s);
            }
            catch (Exception ex)
            {
                System.out.println("Debug : basicconnection " + ex);
            }
        }
        // Check for chunked 'Transfer-Encoding' in header.
        String key = "",value;
        int pos = 0;
        while ((key != null) && (!chunked))
        {
            key = httpURLConnection.getHeaderFieldKey(pos);
            if ((key != null) && (key.equalsIgnoreCase("Transfer-Encoding")))
            {
                value = httpURLConnection.getHeaderField(pos);
                if ((value != null) && value.equalsIgnoreCase("chunked"))
                {
                    chunked = true;
                    // Data already buffered is passed on to the decoder.
                    chunkStart = scanPos;
                    chunkEnd = bufferEnd;
                    if (chunkBuffers == null)
                    {
                        chunkBuffers = new Vector(1);
                    }
                    else
                    {
                        chunkBuffers.removeAllElements();
                    }
                    chunkBuffers.addElement(buffer);
                    chunkDecoder =
                      new ChunkDecoderInputStream(chunkBuffers,chunkStart,chunkEnd - chunkStart,in);
                }
            }
            pos++;
        }
        if (!chunked)
        {
                // Data already buffered counts as read.
                bytesRead = bufferEnd - scanPos;
                // Make cachedStream.
                if (HttpURLConnection.connectionMgr==null)
                {
                  HttpURLConnection.connectionMgr = new ConnectionManager();
                }
                cachedStream = HttpURLConnection.connectionMgr.createInputStream(httpURLConnection,
                cacheMgr,this,buffer,scanPos,bufferEnd - scanPos);
        }
        else
        {
            // Create an input stream; the data is read through the chunk decoder.
            int size = 0;
            if (HttpURLConnection.connectionMgr==null)
            {
              HttpURLConnection.connectionMgr = new ConnectionManager();
            }
            cachedStream = HttpURLConnection.connectionMgr.createInputStream(httpURLConnection,
                                      cacheMgr,this,null,0,size);
        }
        return cachedStream;
    }

    // Tries to parse the line from the 'lineStart' position up to the line end.
    // Assumes that leading blank lines have been skipped. If parsing fails,
    // the byte[] field 'pendingLine' will be set with the unparsed characters and
    // a ProtocolException is thrown.

    private void parseStatusLine() throws ProtocolException
    {
        while (scanPos < bufferEnd)
        {
            if (buffer[scanPos] == '\n') break;
            if (buffer[scanPos] == '\r') break;
            scanPos++;
        }
        if (scanPos < bufferEnd)
        {
            String statusString = null;
            try
            {
                  statusString = new String(buffer,lineStart,scanPos - lineStart);
                  httpConnection.parseStatusLine(statusString);
                  if (isContinueStatus(statusString))
                  {
                      continueStatus = true;
                  }
              }
            catch (ProtocolException pe)
            {
                // Keep the unparsed characters and go on with the header lines.
                pendingLine = new byte[scanPos];
                System.arraycopy(buffer,0,pendingLine,0,scanPos);
                lineStart = scanPos;
                skipLineEnd = true;
                parseState = 1;
                throw new ProtocolException("Status line parse failed.");
            }
            lineStart = scanPos;
            skipLineEnd = true;
            parseState = 1;
        }
    }

    // Returns true if the line looks like a 100 continue status line.
    private boolean isContinueStatus(String s)
    {
        // There should be some data from the line.
        if (s.length() < 10) return false;
        int length = s.length();
        for (int i=0; i<length - 2; i++)
        {
            if (s.charAt(i) == '1')
            {
                if ((s.charAt(i + 1) == '0') && (s.charAt(i + 2) == '0'))
                {
                    return true;
                }
                else
                {
                    i += 2;
                }
            }
        }
        return false;
    }

    // Tries parse from the 'scanPos' position to the 'bufferEnd' position.
    // Assumes that leading blank lines have been skipped. If parsing fails,
    // the byte[] field 'failedHeader' will be set with unparsed characters
    // and a ProtocolException is thrown.

    private void parseHeaderLine() throws ProtocolException
    {
        byte test;
        boolean lineEnd = false;

        // After a continue status, remember where this line starts.
        if (continueStatus)
        {
            headerStart = scanPos;
        }
        // Read up to newline, but also handle continuation lines.
        while (scanPos < bufferEnd)
        {
            test = buffer[scanPos];
            if (lineEnd)
            {
                if ((test == ' ') || (test == '\t'))
                {
                    lineEnd = false;
                }
                else
                {
                    // The end of the header was reached.
                    if (test == '\r')
                    {
                        scanPos += 2;
                        parseState = 2;

                        if (continueStatus)
                        {
                            parseState = 0;
                            continueStatus = false;
                        }

                        break;
                    }
                    else if (test == '\n')
                    {
                        scanPos++;
                        parseState = 2;

                        if (continueStatus)
                        {
                            parseState = 0;
                            continueStatus = false;
                        }

                        break;
                    }
                    // Line was read okay.
                    else
                    {
                        // Leave character here to be read next time.
                        scanPos--;
                        break;
                    }
                }
            }
            if (test == '\n') lineEnd = true;
            scanPos++;
            // Time for some more input. Only one extra byte required to make this
            // comparison.
            if (scanPos == bufferEnd - 1)
            {
                int byteCount = -1;
                try
                {
                    byteCount =
                      in.read(buffer,bufferEnd,buffer.length - bufferEnd);
                }
                catch (IOException ioe)
                {
                    // Nothing more is added to the buffer.
                }
                if (byteCount > 0) bufferEnd += byteCount;
            }
          }

        if (continueStatus)
        {
            if (scanPos == headerStart + 1)
            {
                scanPos++;
                // Signal for subsequent Status parse attempt.
                parseState = 0;
                continueStatus = false;
            }
        }

        if (scanPos > bufferEnd) return;
        String h = new String(buffer,lineStart,scanPos - lineStart);

        if (!httpConnection.parseHeaderLine(h))
        {
            // Parse failed. Keep the failed characters and move past them.
            failedHeader = new byte[scanPos - lineStart];
            System.arraycopy(buffer,lineStart,failedHeader,0,scanPos - lineStart);
            lineStart = scanPos;
            if (parseState == 2)
            {
                skipLineEnd = false;
            }
            else
            {
                skipLineEnd = true;
            }
            throw new ProtocolException("Header line parse failed.");
        }
        lineStart = scanPos;
        if (parseState == 2)
        {
            skipLineEnd = false;
        }
        else
        {
            skipLineEnd = true;
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T) t;
    }
}
