/*
 * Wraps the stream of an external image URL, opening the connection only on first use and cutting
 * the download short once its ImageConnection reports a stop request. Each read, skip and
 * available call first runs ensureOpen, then checks the stop flag, and if it is set closes the
 * underlying stream and returns -1. Closing this stream also marks the owning connection closed,
 * so a later requestStop no longer expects a read to end it.
 */
package ice.storm;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * an input stream that maintains an image download
 * connection without actually opening the connection
 * until it's used.
 */
class ImageInputStream extends InputStream
{
    private ImageConnection ic;
    private URL url;
    private InputStream stream;
    private URLConnection connection;

    ImageInputStream(ImageConnection ic, URL url)
    {
        this.ic = ic;
        this.url = url;
    }

    private void ensureOpen() throws IOException
    {
        // A null url means the cache refused the connection, so no stream is ever opened and reads
        // return -1; checking the stop flag first avoids opening a download that was stopped
        // before it began.
        if (stream == null && url != null) {
            if (ic.isStopRequested()) {
                return;
            }
            connection = url.openConnection();
            stream = connection.getInputStream();
        }
    }

    private void closeStream() throws IOException
    {
        if (stream != null) {
            stream.close();
            stream = null;
        }
        connection = null;
    }

    String getContentType()
    {
        try {
            ensureOpen();
            if (connection != null) {
                return connection.getContentType();
            }
        }
        catch (IOException ioe) {
            // ignore
        }
        return null;
    }

    public void close() throws IOException
    {
        closeStream();
        ic.markClosed();
    }

    public int read() throws IOException
    {
        ensureOpen();
        // closeStream here does not call markClosed, so the connection still counts as open until
        // close itself is called.
        if (ic.isStopRequested()) {
            closeStream();
            return -1;
        }
        if (stream != null) {
            return stream.read();
        }
        else {
            return -1;
        }
    }

    public int read(byte[] b, int off, int len)
        throws IOException
    {
        ensureOpen();
        if (ic.isStopRequested()) {
            closeStream();
            return -1;
        }
        if (stream != null) {
            return stream.read(b, off, len);
        }
        else {
            return -1;
        }
    }

    public long skip(long n)
        throws IOException
    {
        ensureOpen();
        if (ic.isStopRequested()) {
            closeStream();
            // When stopped, skip returns -1; when no stream could be opened, it returns 0 bytes
            // skipped.
            return -1l;
        }
        if (stream != null) {
            return stream.skip(n);
        }
        else {
            return 0l;
        }
    }

    public int available()
        throws IOException
    {
        ensureOpen();
        if (ic.isStopRequested()) {
            closeStream();
            // available also returns -1 once stopped, and 0 when there is no stream.
            return -1;
        }
        if (stream != null) {
            return stream.available();
        }
        else {
            return 0;
        }
    }

    public boolean markSupported()
    {
        try {
            ensureOpen();
            if (stream == null) {
                return false;
            }
            return stream.markSupported();
        }
        catch (IOException ioe) {
            return false;
        }
    }

    public void mark(int readlimit)
    {
        try {
            ensureOpen();
            if (stream == null) {
                return;
            }
            stream.mark(readlimit);
        }
        catch (IOException ioe) {
            // can do nothing
        }
    }

    /**
     * Unlike the read methods, mark, markSupported and reset ignore the stop flag; with no stream,
     * mark and reset do nothing and markSupported reports false.
     */
    public void reset()
        throws IOException
    {
        ensureOpen();
        if (stream == null) {
            return;
        }
        stream.reset();
    }
}
