/*
 * A URL connection for the cache's internal image URLs that lets a running image download be
 * interrupted. The constructor registers itself with the ImageCache singleton, gets back the
 * external URL for its internal one, and wraps that URL in a lazily opened ImageInputStream. The
 * first thread to call getContentType or getInputStream is recorded so requestStop can interrupt
 * it, and the stream reports its closing back through markClosed.
 */
package ice.storm;

import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * slightly complicated stream connection class
 * required to make the image loading somewhat
 * robust, but stoppable (or interruptable).
 */

class ImageConnection extends URLConnection
{
    private ImageInputStream in;
    private boolean stopRequested = false;
    private Thread thread;
    private boolean closed = false;

    ImageConnection(URL myurl)
    {
        super(myurl);
        // attachConnection returns null when the internal URL is unknown or its entry was already
        // stopped; the stream then has no URL and every read ends at once.
        URL otherUrl = ImageCache.getInstance().attachConnection(url, this);
        in = new ImageInputStream(this, otherUrl);
    }

    boolean requestStop()
    {
        stopRequested = true;
        final Thread thr = thread;
        if (thr != null && thr.isAlive()) {
            interruptThread(thr);
        }
        // True tells the cache that the stream is still open and will end at its next read, so the
        // image should be flushed later; false means the stream was already closed.
        if (!closed) {
            // wait for stream to be closed, which
            // will happen if it's reading.
            return true;
        }
        else {
            return false;
        }
    }

    private static void interruptThread(final Thread thr)
    {
        SecurityKit.doPrivileged(
            new BoxedCode()
            { public Object run()
              { thr.interrupt(); return null; }
            });
    }

    boolean isStopRequested()
    {
        return stopRequested;
    }

    void markClosed()
    {
        thread = null;
        closed = true;
    }

    public String getContentType()
    {
        if (thread == null) {
            thread = Thread.currentThread();
        }
        return in.getContentType();
    }

    public void connect()
    {
    }

    public InputStream getInputStream() throws IOException
    {
        if (thread == null) {
            thread = Thread.currentThread();
        }
        return in;
    }
}
