package ice.storm;

import ice.debug.Debug;
import ice.util.net.URLStreamHandlerFactory;
import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class serves as a central management mechanism
 * for images. It serves a number of purposes, which include
 *
 * <OL>
 *  <li>detection of stalled image downloads and providing a way
 *   to stop them, without losing the displayed image. This is
 *   implemented on the basis that wider URLs are <EM>not</EM>
 *   registered in the central AWT Toolkit that is used in
 *   <CODE>java.awt.Applet.getImage</CODE>.
 *  </li>
 *  <li>maintaining a pool of images which is not immediately
 *   flushed in the case dynamic HTML changes the SRC attribute
 *   of an &lt;IMG&gt; tag and the previous image is not yet needed.</li>
 *  <li>work around various bugs in AWT Toolkit, notably the
 *   "animated GIF lockup" bug</li>
 * </OL>
 */
public class ImageCache
{
    /**
     * a singleton that can be referenced from static
     * contexts.
     */
    private static ImageCache instance;

    /**
     * Counts entries whose refCount is 0. flushImages(false) returns at once while it is 0, so
     * every change to refCount from or to 0 must adjust it.
     */
    private int unusedCount;
    protected int numEntries;
    protected Entry first;
    /**
     * maps URLs to cache entries
     */
    protected Hashtable urlToEntry;
    /**
     * maps images to cache entries
     */
    protected Hashtable imageToEntry;

    /**
     * In seconds. release() turns it into milliseconds, so the default of 30 keeps an unused image
     * for 30000 ms.
     */
    protected int timeout = 30;

    private int urlCounter;

    /**
     * counter used to monitor animated image
     * creation until is triggers the lockup bug that
     * this class is a workaround for.
     */
    private int animImageCounter;

    private boolean urlFailed = false;

    /////////////////////////////////
    // construction + init
    /////////////////////////////////

    public static void setInstance(ImageCache instance)
    {
        // Only the first instance set takes effect. After dispose() clears the singleton, a new
        // one can be set.
        if (ImageCache.instance == null) {
            ImageCache.instance = instance;
        }
    }

    public static ImageCache getInstance()
    {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    protected ImageCache()
    {
        urlToEntry = new Hashtable();
        imageToEntry = new Hashtable();

        // make sure image handler is registered
        try {
            // Registers the "image" scheme so that the "image:N" URLs from createInternalUrl can
            // be built. If this fails, building them throws and the cache falls back to external
            // URLs.
            URLStreamHandlerFactory.addStreamHandler(
                "image", "ice.storm.ImageHandler");
        }
        catch (Throwable thr) { /* ignore this */ }
    }

    /**
     * Sets the number of seconds that an unused image is
     * kept until it's flushed from the system.
     */
    public void setExpire(int seconds)
    {
        timeout = seconds;
    }

    public int getExpire()
    {
        return timeout;
    }

    public void dispose()
    {
        flushImages(true);
        instance = null;
    }

    /**
     * Gives each load its own URL: "image:1", "image:2" and so on. After the first
     * MalformedURLException it never tries again and always returns the external URL.
     */
    private URL createInternalUrl(URL externalUrl)
    {
        if (!urlFailed) {
            urlCounter++;
            try {
                return new URL(new StringBuffer()
                    .append("image:").append(urlCounter).toString());
            }
            catch (MalformedURLException mex) {
                // this will mean we have to use the original
                // URL instead of the internal one
                urlFailed = true;
            }
        }
        // not required to use the internal URL
        return externalUrl;
    }

    URL attachConnection(URL internalUrl, ImageConnection ic)
    {
        synchronized (this) {
            Entry ice = first;
            while (ice != null) {
                // This is a reference comparison, so only the exact URL object stored in
                // Entry.internalUrl matches.
                if (ice.internalUrl == internalUrl) {
                    ice.ic = ic;
                    // The load was stopped before a connection attached. Returning null leaves the
                    // stream with nothing to open, so it reports end of data at once. The partial
                    // image is flushed on the next getImage.
                    if (ice.stopped) {
                        ice.flushPending = true;
                        return null;
                    }
                    else {
                        return ice.url;
                    }
                }
                ice = ice.next;
            }
        }
        return null;
    }

    /////////////////////////////////
    // public interface
    /////////////////////////////////

    public Image getImage(URL url)
    {
        // Entries are shared by URL. Each successful call adds one reference, which must be
        // balanced by release().
        Entry ice = findEntry(url);
        if (ice == null) {
            URL internalUrl = createInternalUrl(url);
                // try to create Image
            ice = new Entry(this, null, url, internalUrl);
            // Referenced while it loads, so a concurrent flushImages leaves it listed.
            ice.refCount = 1;
            // Listed before the load starts so that attachConnection can find the entry even if
            // the toolkit opens the internal URL during getImage.
            addEntry(ice);
            Image img = loadImage(Toolkit.getDefaultToolkit(), internalUrl);
            // The entry stays listed with refCount 0 and a null image. Its expireTime is 0, so it
            // counts as unused and has already expired.
            if (img == null) {
                synchronized (this) {
                    ice.refCount = 0;
                    unusedCount++;
                }
                return null;
            }
            ice.image = img;
            // Can only be mapped by image once the toolkit has returned one.
            addEntrylater(ice);
        }
        else {
            Image stale = null;
            synchronized (this) {
                // The entry may have been unlinked since it was looked up.
                if (findEntry(url) != ice) {
                    ice = null;
                } else {
                    ice.stopped = false;
                    // A stopped load left partial data. Flushing makes the image load again from the
                    // start.
                    if (ice.flushPending) {
                        ice.flushPending = false;
                        stale = ice.image;
                    }
                    // The entry leaves the unused pool.
                    if (ice.refCount == 0) {
                        unusedCount--;
                    }
                    ice.refCount++;
                }
            }
            if (ice == null) {
                return getImage(url);
            }
            // Flushed after the lock is released, since flush calls the image's observers at once.
            if (stale != null) {
                stale.flush();
            }
        }
        return ice.image;
    }

    private static Image loadImage(final Toolkit tk, final URL url)
    {
        // check for logjam bug:
        synchronized (instance) {
            // Each real load offsets one increment from checkForAnimatedImagesBug, with a floor of
            // 0. This uses the static instance, so a cache must exist.
            instance.animImageCounter--;
            if (instance.animImageCounter < 0) {
                instance.animImageCounter = 0;
            }
        }

        // Runs privileged so the toolkit may open the URL whatever the caller's permissions are.
        return (Image)SecurityKit.doPrivileged(
            new BoxedCode()
            { public Object run()
              { return tk.getImage(url); }
            });
    }


    public void stopLoading(Image img)
    {
        Entry ice = findEntry(img);
        if (ice == null) {
            return;
        }
        // With a live connection, requestStop decides whether a flush is pending. Without one, the
        // entry is marked stopped so a later attachConnection refuses to hand out the URL.
        ImageConnection ic = ice.ic;
        ice.ic = null;
        if (ic != null) {
            ice.flushPending = ic.requestStop();
        }
        else {
            ice.stopped = true;
        }
    }


    public synchronized void release(Image img)
    {
        Entry ice = findEntry(img);
        if (ice != null) {
            ice.refCount--;
            if (ice.refCount == 0) {
                unusedCount++;
                // Computed in int, so values above 2147483 seconds overflow before the addition.
                ice.expireTime = System.currentTimeMillis()
                    + (timeout * 1000);
            }
        }
    }


    /**
     * With all set, every entry is removed, whether referenced or not. Otherwise only unreferenced
     * entries whose expiry has passed are removed.
     */
    public void flushImages(boolean all)
    {
        if (!all && unusedCount == 0) {
            return;
        }
        Vector vim = null;
        // Entries are unlinked under the lock, but the images are flushed after it is released.
        synchronized (this) {
            Entry prev = null;
            long timeNow = System.currentTimeMillis();
            Entry ice = first;
            while (ice != null) {
                if (all  || (ice.refCount == 0
                    && ice.expireTime <= timeNow)) {

                    if (vim == null) {
                        vim = new Vector();
                    }
                    vim.addElement(ice.image);
                    urlToEntry.remove(ice.url);
                    imageToEntry.remove(ice.image);
                    if (prev != null) {
                        prev.next = ice.next;
                    }
                    else {
                        first = ice.next;
                    }
                    if (ice.refCount == 0) {
                        unusedCount--;
                    }
                    numEntries--;
                    // prev stays put because the current node was unlinked.
                    ice = ice.next;
                }
                else {
                    prev = ice;
                    ice = ice.next;
                }
            }
        }
        if (vim != null) {
            for (int i = 0; i < vim.size(); i++) {
                ((Image)vim.elementAt(i)).flush();
            }
        }
    }


    public void checkForAnimatedImagesBug()
    {
        synchronized (this) {
            // Once it reaches 4, every call loads, prepares and flushes a throwaway image. The
            // loadImage inside decrements the counter only to 3, so recovery repeats on each later
            // call until real loads bring it down.
            animImageCounter++;
            if (Debug.trace) {
                Debug.trace("animImageCounter=="+animImageCounter);
            }
            if (animImageCounter >= 4) {
                try {
                    if (Debug.trace) {
                        Debug.trace("--> Initiating recovery");
                    }
                    URL url = new URL("file://ice/storm/dummyimage.gif");
                    Image img =
                        loadImage(Toolkit.getDefaultToolkit(), url);
                    Toolkit.getDefaultToolkit().prepareImage(
                        img, -1, -1, null);
                    img.flush();
               }
               catch (Exception ex) {
                    // Failures are only logged, and the counter stays as it is.
                    if (Debug.ex) Debug.ex(ex);
                }
                if (Debug.trace) {
                    Debug.trace("--> --> Recovery done");
                }
            }
        }
    }

    /////////////////////////////////
    // hashtable maint
    /////////////////////////////////

    protected synchronized Entry findEntry(Image img)
    {
        return (Entry)imageToEntry.get(img);
    }

    protected synchronized Entry findEntry(URL url)
    {
        return (Entry)urlToEntry.get(url);
    }

    protected synchronized void addEntry(Entry ice)
    {
        // New entries go to the head, so the list is newest first.
        ice.next = first;
        first = ice;
        urlToEntry.put(ice.url, ice);
        numEntries++;
    }

    protected synchronized void addEntrylater(Entry ice)
    {
        imageToEntry.put(ice.image, ice);
    }

    /**
     * One entry per external URL, chained through next and indexed by URL and, once loaded, by
     * image.
     */
    static class Entry
    {
        private ImageCache cache;
        Entry next;
        Image image;
        URL url;

        /**
         * request counter, used for calculation if image
         * is no longer needed.
         */
        int refCount;

        /**
         * value of System.currentTimeMillis() that
         * tells when the image expires.
         */
        long expireTime;

        /**
         * URL used within this class to
         * load image.
         */
        URL internalUrl;

        /**
         * non-null if the loading is done via
         * ImageCache.
         */
        ImageConnection ic;

        /**
         * whether this entry has data flushed
         * due to load being stopped. Used in
         * combination with <tt>stopped</tt>.
         */
        boolean flushPending;

        /**
         * whether this image have been stopped,
         * using the stopping mechanism in this
         * class.
         */
        boolean stopped;

        Entry(ImageCache cache, Image img, URL url, URL iurl)
        {
            this.cache = cache;
            flushPending = false;
            stopped = false;
            image = img;
            this.url = url;
            internalUrl = iurl;
        }
    }
}
