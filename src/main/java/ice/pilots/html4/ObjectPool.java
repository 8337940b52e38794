/*
 * Creates, caches and disposes the painters that draw replaced content in a document (images, form
 * controls, marquees, embedded frames and plugin or applet objects), keyed by element, and loads
 * images through the shared ImageCache while counting how many are still loading.
 * getElementPainter is the central dispatcher: it first reclaims a painter from the previous
 * layout pass, then checks the current table, and only then creates a new painter. For embedded
 * content it builds a ContentLoader and hands it to the pilot to render under a generated viewer
 * name. swapPainters must run before a pass of getElementPainter calls, and disposeOldPainters
 * afterwards disposes whatever that pass did not reclaim. Image loads register this object as
 * observer, and imageUpdate decrements the outstanding count and reports it as an
 * "outstandingImages" property change.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.ImageCache;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Manages loading and creation of objects loaded in a page,
 * like images and applets.
 *
 **/

class ObjectPool implements ImageObserver {

    /**
     * Used only by loadImage to resolve image source strings into URLs.
     */
    private DDocument doc;
    private ComponentFactory componentFactory;

    private ThePilot pilot;
    /**
     * Maps each resolved URL to its Image, so repeated requests for one URL share a single Image
     * within this pool.
     */
    private Hashtable images = new Hashtable();
    /**
     * Reverse of images, from Image to URL, so imageUpdate can name the URL whose loading
     * finished.
     */
    private Hashtable imageUrls = new Hashtable();
    /**
     * Painters for the current layout pass, keyed by element.
     */
    private Hashtable painters = new Hashtable();
    /**
     * Incremented in loadImage and decremented in imageUpdate, each under a lock on this, because
     * AWT delivers image callbacks on its own loading threads.
     */
    private int outstandingImages;
    /**
     * Painters from the previous pass; stays null until swapPainters first runs, and
     * getElementPainter and disposeOldPainters both read it.
     */
    private Hashtable previousPainters;

    /**
     * Static, so generated names are unique across every pool in the process, not just one
     * document.
     */
    private static int embedCounter;

    ObjectPool(DDocument doc, ComponentFactory cf, ThePilot pilot) {
        this.doc = doc;
        this.componentFactory = cf;
        this.pilot = pilot;
    }

    /**
     * Runs clear when the pool is garbage collected, so cached images are released even if clear
     * was never called.
     */
    public void finalize() {
        clear();
    }

    /**
     * Releases each image to the shared cache and disposes each current painter before emptying
     * the tables; previousPainters and the outstanding count are left as they are.
     */
    void clear() {

        Enumeration e = images.elements();
        while (e.hasMoreElements()) {
            Image image = (Image)e.nextElement();
            ImageCache.getInstance().release(image);
        }
        images.clear();
        imageUrls.clear();

        e = painters.elements();
        while (e.hasMoreElements()) {
            ObjectPainter op = (ObjectPainter)e.nextElement();
            op.dispose();
        }
        painters.clear();

        ImageCache.getInstance().flushImages(false);
    }

    /**
     * Only halts loading; the images stay in the tables and can still be released by clear.
     */
    void stopLoading() {
        Enumeration e = images.elements();
        while (e.hasMoreElements()) {
            Image image = (Image)e.nextElement();
            ImageCache.getInstance().stopLoading(image);
        }
    }

    /**
     * Passes the URL as the old value so listeners can tell which image changed; the public
     * variant below passes null.
     */
    private void notifyOutstanding(URL url) {
        pilot.firePropertyChange("outstandingImages", url, String.valueOf(outstandingImages));
    }

    void notifyOutstanding() {
        pilot.firePropertyChange("outstandingImages", null, String.valueOf(outstandingImages));
    }


    /**
     * The current painters become the previous set and a fresh table starts; getElementPainter
     * moves each reused painter back, leaving only unused ones behind.
     */
    void swapPainters() {

        previousPainters = painters;
        painters = new Hashtable();
    }

    /**
     * Call after a layout pass: anything still here was not asked for again, so it is disposed.
     */
    void disposeOldPainters() {

        Enumeration e = previousPainters.elements();
        while (e.hasMoreElements()) {
            ObjectPainter op = (ObjectPainter)e.nextElement();
            op.dispose();
        }
        previousPainters.clear();
    }

    /**
     * A pure lookup in the current table; it never creates a painter or reclaims one from the
     * previous pass.
     */
    ObjectPainter getNodePainter(DNode node) {
        return (ObjectPainter)painters.get(node);
    }

    ObjectPainter getElementPainter(DElement element, CSSBox box) {

        ObjectPainter painter = null;

        // Does the element have a painter assigned to it?
        // The order of precedence is:
        //  old painters/new painters/new painter creation
        //
        painter = (ObjectPainter)previousPainters.get(element);
        // Removing it from the old table keeps disposeOldPainters from disposing a painter that is
        // still in use.
        if (painter != null) {
            // move painter from old table to new table
            previousPainters.remove(element);
            painters.put(element, painter);
            return painter;
        }

        painter = (ObjectPainter)painters.get(element);
        if (painter != null) {
            return painter;
        }

        // When a branch produces no painter, nothing is stored, so the same element is tried again
        // on the next call.
        if (element.isFormControl()) {
            // image inputs are painted with their image
            if (element.nameId == 47 &&
                "image".equalsIgnoreCase(element.getAttribute("type"))) {

                // loadImage returns null for an unresolvable URL, a disabled image type or
                // disabled images, and then no painter is created.
                Image image = loadImage(element.getAttribute(102));
                if (image != null) {
                    painter = new ImageObjectPainter(image);
                    painters.put(element, painter);
                }
            }
            else {
                painter = componentFactory.createFormControl(element);
                if (painter != null) {
                    painters.put(element, painter);
                }
            }
        }
        else if (element.nameId == 93) {
            painter = new MarqueeObjectPainter();
            painters.put(element, painter);
        }
        else if (element.nameId == 46) {
            String src = element.getAttribute(102);
            if (src != null) {
                Image i = loadImage(src);
                if (i != null) {
                    painter = new ImageObjectPainter(i);
                    painters.put(element, painter);
                }
            }
        }
        else if (element.nameId == 45 ) {

            // Elements without a name get a generated one such as "embed0".
            String embedName = element.getName();
            if (embedName == null)
                embedName = nextEmbedName();

            EmbeddedObject eobj =
                new EmbeddedObject(element, pilot, embedName, componentFactory);

            String eWidth = element.getAttribute(119);
            String eHeight = element.getAttribute(45);
            // The default size is set only when both values parse as integers; for example a width
            // of "200" with a height of "100%" throws, and the object keeps its default size.
            if (eWidth != null && eHeight != null) {
                try {
                    int height = Integer.parseInt(eHeight);
                    int width = Integer.parseInt(eWidth);
                    eobj.setDefaultSize(width, height);
                } catch(NumberFormatException ex) {
                    // Go with default size
                }
            }
            painter = eobj;
            painters.put(element, painter);

            // Attaches the object to the element and starts loading or clears its content,
            // depending on whether the source resolves.
            setupIFrame((DIFrameElement)element, eobj);
        }
        else if (element.nameId == 60 || element.nameId == 5) {
            // applets not active should not have painters
            if (element instanceof DAppletElement) {
                // Returns null without storing anything, so readiness is checked again on each
                // later call.
                if (!((DAppletElement)element).isReady()) {
                    return null;
                }
            }

            // Child parameter names are lower-cased before insertion, and a child's value replaces
            // an existing entry with the same key.
            Hashtable params = element.getParams();

            // add attributes of child PARAM elements to hashtable
            for (DNode node = element.getFirstDChild(); node != null; node = node.next) {
                if (node.nameId == 65) {
                    DElement param = (DElement)node;
                    String name = param.getAttribute(63);
                    String value = param.getAttribute(114);
                    if (name != null && value != null) {
                        params.put(name.toLowerCase(), value);
                    }
                }
            }
            // pass base URL as "docbase" attribute
            URL base = element.doc.getBaseURL();
            if (base != null) {
                // Gives the embedded content the document's base URL under the key "docbase".
                params.put("docbase", base.toExternalForm());
            }

            ContentLoader loader = null;
            String applet = null;

            // default value, needed for analysis of mime type string.
            String type = null;

            // For this element kind the class name comes from the "code" parameter; for example
            // "pkg/sub/Main.class" becomes "pkg.sub.Main". The extension checks are
            // case-insensitive, and a name shorter than the extension makes regionMatches get a
            // negative offset, which returns false and leaves the name unchanged.
            if (element.nameId == 5) {
                type = "application/java";
                applet = (String)params.get("code");
                if (applet != null) {
                    // substitute slash notation for package dots and strip
                    // any trailing extension
                    applet = applet.replace('/', '.');
                    int l = applet.length();
                    final String clsext = ".class";
                    final String javaext = ".java";
                    if (clsext.regionMatches(true, 0, applet, l - clsext.length(), clsext.length())) {
                        applet = applet.substring(0, l - clsext.length());
                    }
                    else if (javaext.regionMatches(true, 0, applet, l - javaext.length(), javaext.length())) {
                        applet = applet.substring(0, l - javaext.length());
                    }
                }
            }
            else {
                // Otherwise the content URL and type come from the "data" and "type" parameters,
                // and a recognised classid may override both.
                applet = (String)params.get("data");
                type = (String)params.get("type");
                String classid = (String)params.get("classid");
                String codeType = (String)params.get("codetype");
                if (classid != null) {
                    // strip the clsid: prefix
                    if (classid.startsWith("clsid:")) {
                        // Six is the length of "clsid:".
                        classid = classid.substring(6);
                    }

                    if (classid.equals("D27CDB6E-AE6D-11cf-96B8-444553540000")) {
                        // Flash Player
                        type = "application/x-shockwave-flash";
                        applet = (String)params.get("movie");
                    }
                    else if (classid.equals("8AD9C840-044E-11D1-B3E9-00805F499D93")) {
                        type = "application/java";
                        applet = (String)params.get("code");
                    }
                    else if (classid.startsWith("CAFEEFAC") && classid.endsWith("ABCDEFFEDCBA")) {
                        type = "application/java";
                        applet = (String)params.get("code");
                    }
                    else if (classid.startsWith("java:")) {
                        applet = classid.substring("java:".length());
                        type = "application/java";
                    }
                    else if (codeType != null && codeType.equals("application/java")) {
                        applet = classid;
                        type = codeType;
                    }

                }

            }

            // Reject disabled MIME types
            if (type != null && !pilot.isMimeTypeEnabled(type)) {
                return null;
            }

            URL url = element.doc.resolveURL(applet);
            if (url == null) {
                return null;
            }

            // Image types are painted directly as images
            if (type != null && type.startsWith("image/")) {

                Image image = loadImage(applet);
                if (image != null) {
                    painter = new ImageObjectPainter(image);
                    painters.put(element, painter);
                }
                return painter;
            }

            try {
                // A failure anywhere in this block is printed and null is returned with nothing
                // stored, so the element is tried again later.
                loader = new ContentLoader(url, type);
                loader.setParams(params);

                // Viewer for the embedded content
                String viewerName = nextEmbedName();
                EmbeddedObject obj = new EmbeddedObject(element, pilot, viewerName, componentFactory);
                painter = obj;

                String att = (String)params.get("scrolling");
                if (att != null)
                    obj.setProperty("scrolling", att);
                att = (String)params.get("marginwidth");
                if (att != null)
                    obj.setProperty("marginwidth", att);
                att = (String)params.get("marginheight");
                if (att != null)
                    obj.setProperty("marginheight", att);
                String encoding = pilot.getEncoding();
                if (encoding != null) {
                    obj.setProperty("encoding", encoding);
                }

                String value = (String)params.get("name");
                if (value != null) {
                    obj.setProperty("name", value);
                }

                String eHeight = (String)params.get("height");
                if (eHeight != null) {
                    obj.setProperty("height", eHeight);
                }

                String eWidth = (String)params.get("width");
                if (eWidth != null) {
                    obj.setProperty("width", eWidth);
                }
                // Same rule as the other embed path: both values must parse as integers or the
                // default size stays.
                if (params.get("height") != null && params.get("width") != null) {
                    try {
                        int height = Integer.parseInt((String)params.get("height"));
                        int width = Integer.parseInt((String)params.get("width"));
                        obj.setDefaultSize(width, height);
                    } catch(NumberFormatException ex) {
                        // Go with default size
                    }
                }

                // Attach embedded object to element now
                element.attachObject(obj);

                // Storing the painter lets later passes reclaim it instead of starting another
                // load.
                painters.put(element, painter);

                // Start the new document render after attaching to element
                pilot.renderContent(loader, viewerName);
                return painter;
            } catch(Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
        else if (box != null && box instanceof ScrollBox) {
            painter = componentFactory.createScroller();
            if (painter != null) {
                painters.put(element, painter);
            }
        }

        // May be null, in which case nothing was cached.
        return painter;
    }

    /**
     * IFRAME elements use the params sub elements, just like applet.
     */
    void setupIFrame(DIFrameElement element, EmbeddedObject eobj) {

        URL url = null;
        String value = element.getAttribute(102);
        // An empty source is treated like a missing one: url stays null and the frame is cleared
        // below.
        if (value != null && value.length() > 0) {
            url = element.doc.resolveURL(value);
        }
        value = element.getAttribute(97);
        if (value != null) {
            eobj.setProperty("scrolling", value);
        }
        value = element.getAttribute(58);
        if (value != null) {
            eobj.setProperty("marginwidth", value);
        }
        value = element.getAttribute(57);
        if (value != null) {
            eobj.setProperty("marginheight", value);
        }

        String encoding = pilot.getEncoding();
        if (encoding != null) {
            eobj.setProperty("encoding", encoding);
        }

        // Attach embedded object to element
        element.attachObject(eobj);

        // Get the name after attaching
        String viewerName = eobj.getId();

        // May be null; the loader then gets a null type, while the clearing branch falls back to
        // HTML.
        String type = element.getAttribute(111);
        if (url != null) {
            Hashtable params = element.getParams();

            // add attributes of child PARAM elements to hashtable
            for (DNode node = element.getFirstDChild(); node != null; node = node.next) {
                if (node.nameId == 65) {
                    DElement param = (DElement)node;
                    String name = param.getAttribute(63);
                    String param_value = param.getAttribute(114);
                    if (name != null && param_value != null) {
                        params.put(name.toLowerCase(), param_value);
                    }
                }
            }

            ContentLoader loader = new ContentLoader(url, type);
            loader.setParams(params);
            // Marks the load as frame content so the pilot can handle it differently from plugin
            // content.
            loader.setIframe(true);
            pilot.renderContent(loader, viewerName);
        }
        else {
            // Unable to resolve a valid URL, so clear the contents of the frame.
            // Got type here from attribute, if any
            if (type == null) {
                type = "text/html";
            }
            pilot.clearContent(type, viewerName);
        }
    }

    void loadBoxImage(CSSBox b) {

        // Expects attribs.backgroundImage to hold the source string. Afterwards it holds the Image
        // or null, so a second call on the same box would fail this cast.
        Image image = loadImage((String)b.attribs.backgroundImage);
        // whether image is null or not, update backgroundImage for change
        // and in case of no-image, replacement text is needed.
        b.attribs.backgroundImage = image;
        if (image != null) {

            Toolkit t = Toolkit.getDefaultToolkit();
            // prepareImage returns true when the image is already complete, and then no further
            // callback would reach the box, so it is told directly that all bits are present.
            boolean ready = t.prepareImage(image, -1, -1, b);
            if (ready) {
                b.imageUpdate(image, ImageObserver.ALLBITS, 0, 0, -1, -1);
            }
        }
    }

    Image loadImage(String src) {

        Image image = null;
        URL url = doc.resolveURL(src);
        if (url == null) {
            return null;
        }

        // guess the type from the file name
        String type = "image/jpeg";
        // Any source ending in "gif" in any case is checked as image/gif and everything else as
        // image/jpeg; for example "logo.png" is allowed or refused by the JPEG setting.
        if (src.toLowerCase().endsWith("gif"))
            type = "image/gif";
        if (!pilot.isMimeTypeEnabled(type) || !pilot.imagesEnabled())
            return null;

        // Have we already created an Image for this URL?
        image = (Image)images.get(url);
        if (image == null) {
            image = ImageCache.getInstance().getImage(url);
            if (image != null) {
                images.put(url, image);
                //save URL associated with Image, for notifications.
                imageUrls.put(image, url);
                Toolkit t = Toolkit.getDefaultToolkit();
                // checkImage with this as observer reports the current state; a frame, all bits,
                // an error or an abort means nothing is left to wait for.
                int flags = t.checkImage(image, -1, -1, this);
                boolean ready = ((flags & (FRAMEBITS | ALLBITS | ERROR | ABORT)) != 0);
                // images already done are not counted as outstanding
                if (!ready) {
                    // Only images still loading are counted, so the count matches the imageUpdate
                    // calls that will later bring it down.
                    synchronized (this) { outstandingImages++; }
                    notifyOutstanding(); // notify new entry
                    // Starts loading with this as observer, so imageUpdate receives the
                    // completion.
                    t.prepareImage(image, -1, -1, this);
                }
            }
        }
        else {
            // A known image is prepared with no observer, so it is not counted or decremented a
            // second time.
            Toolkit t = Toolkit.getDefaultToolkit();
            t.prepareImage(image, -1, -1, null);
        }
        return image;
    }

    private static String nextEmbedName() {
        // Produces "embed0", "embed1" and so on, in call order.
        String name = new StringBuffer("embed").append(embedCounter).toString();
        embedCounter++;
        return name;
    }

    /**
     * Returning false tells AWT to stop sending updates for this image, and true asks for more.
     * For example, with three images outstanding, one finishing leaves 2 and fires an event with
     * its URL and "2".
     */
    public boolean imageUpdate(Image image, int flags, int x, int y, int w, int h) {

        // Loading is finished once a frame, all bits, an error or an abort
        // is reported, or when images are no longer enabled.
        boolean ready = (flags & (FRAMEBITS | ALLBITS | ERROR | ABORT)) != 0;
        if (!ready) {
            // If images were turned off while loading, the image is treated as finished so the
            // count still goes down.
            if (pilot == null || !pilot.imagesEnabled())
                ready = true;
        }
        if (ready) {

            if ((flags & FRAMEBITS) != 0) {
                // A completed frame signals an animated image, which the cache checks for
                // separately.
                ImageCache.getInstance().checkForAnimatedImagesBug();
            }

            // Each report carries the count its own decrement left.
            int left;
            synchronized (this) { left = --outstandingImages; }
            URL url = (URL)imageUrls.get(image);
            pilot.firePropertyChange("outstandingImages", url, String.valueOf(left));
            return false;
        }
        return true;
    }
}
