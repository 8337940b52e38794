/*
 * Implements the HTML document node of the DOM. It owns at most one root element, creates
 * elements, text and attributes from name ids looked up in Names, and answers document queries
 * such as title, body, collections, cookies and colors. Scripts reach it through getDynamicId,
 * which maps a name to a positive property id served by getDynamicValue and setDynamicValue, or to
 * a negative method id run by execDynamicMethod. processEvent sends events through capture, target
 * and bubble steps, then to pilot listeners and the pilot's default handler. Viewport, view,
 * location and rendering work is forwarded to the pilot, and clear resets the root, the cached
 * collections and changeCount together.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Scripter;
import ice.storm.Viewport;
import ice.util.Defs;
import ice.util.ICEException;
import ice.util.alg.HashArray;
import ice.util.encoding.CharIO;
import ice.util.security.SecurityKit;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.BreakIterator;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.stylesheets.DocumentStyle;
import org.w3c.dom.stylesheets.StyleSheetList;
import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

public class DDocument
    extends DNode
    implements Document, HTMLDocument, DocumentStyle, DocumentEvent,
               DocumentView {
    public static boolean STRICT;

    /**
     * Base for resolving relative locations. setLocation stores it without its query part, and
     * getBaseURL falls back to the parent viewport's base when it is null.
     */
    private URL baseURL;
    /**
     * Frame target name; clear puts back the default "_self".
     */
    private String target = "_self";
    /**
     * Mode passed to Names when tag and attribute names are looked up. setMode gives 3 with a
     * pilot and 0 without, and transformNodeToObject forces 3 on its target.
     */
    int mode = 3;

    /**
     * Supplies the viewport, view, listeners and rendering. Many methods check it for null and
     * return null or 0, but close, parseFragment, getReadyState and getViewportWrapper require it
     * to be set.
     */
    ThePilot pilot;
    /**
     * Set by the parser when the document has a FRAMESET.
     */
    boolean dirty = false;
    /**
     * Number of applets the parser has finished.
     */
    int appletCount;
    /**
     * Held by the layout while it reads the tree.
     */
    private final ReentrantLock layoutLock = new ReentrantLock();
    /**
     * The document's only child. appendDChild refuses a second one, and getFirstDChild and
     * getLastDChild both return it.
     */
    private DElement rootElement;
    /**
     * Raised when the root changes, when a style sheet is added or removed, and when a color
     * setter runs; clear resets it to 0.
     */
    int changeCount;
    /**
     * These collections are built on first request by their getters and dropped by clear, so they
     * are rebuilt against the next tree.
     */
    private DAllList all;
    private DNodeList images;
    private DNodeList forms;
    private DNodeList links;
    private DNodeList maps;
    private DNodeList iframes;
    /**
     * Created lazily by getSelection; clear only empties it, so a script holding it keeps the same
     * object.
     */
    private DRange selection;

    /**
     * Both are set by setDefaultCharset; breakIterator stays null until that method has run.
     */
    private String defaultCharset;
    private BreakIterator breakIterator;

    private DStyleSheetList styleSheets;
    private String linkColor;
    private String vlinkColor;
    private String alinkColor;
    /**
     * HTTP header values stored by putProperty under keys such as "_http_referer" and
     * "_http_last-modified". Null until the first put, and null again after clear.
     */
    private HashArray properties;
    /**
     * Cookie name to value map filled by putCookie and created when the first value is stored.
     */
    private HashArray cookies;
    static final Names names = Names.DEFAULT;

    private boolean async = false;
    private String language;
    int charsetId = CharIO.CHARSET_DEFAULT;
    /**
     * Class objects cached by setCookie for its reflective method lookup.
     */
    static Class urlClass;
    static Class stringClass;

    /**
     * Makes the node its own owner document, chooses the name mode, and keeps user.language as the
     * fallback for the locale chosen in setDefaultCharset.
     */
    protected DDocument(boolean pilot) {
        super(null, 0);
        doc = this;
        setMode(pilot);
        styleSheets = new DStyleSheetList();
        String s = Defs.sysProperty("user.language");
        if (s != null) {
            language = s;
        }
        if (Debug.trace) {
            Debug.trace("language="+language);
        }
    }

    /**
     * Runs clear first, then drops selection, style sheets and pilot. clear uses styleSheets, so
     * clear cannot run again after dispose.
     */
    public void dispose() {
       clear();
       selection = null;
       styleSheets = null;
       pilot = null;
    }

    protected void setPilot(ThePilot p) { pilot = p; }

    void setMode(boolean pilot) {
        if (pilot) {
            mode = 3;
        } else {
            mode = 0;
        }
    }

    /**
     * Returns the document to an empty state. Slots and attributes are unlinked, the old root is
     * disposed, the style sheets are emptied and the cached collections are dropped, so the next
     * getter call rebuilds them.
     */
    protected void clear() {
        unlinkAllSlots();
        removeAllDAttrs();
        target = "_self";
        properties = null;
        DNode child = rootElement;
        if (child != null) {
            child.dispose();
        }
        dirty = false;

        styleSheets.clear();
        if (selection != null) {
            selection.empty();
        }

        rootElement = null;
        dirty = false;
        linkColor = null;
        changeCount = 0;

        all = null;
        images = null;
        forms = null;
        iframes = null;
        links = null;
        maps = null;
    }

    /**
     * Null when no pilot is attached.
     */
    public final Viewport getDocumentVieport() {
        if (pilot != null) {
            return pilot.getPilotViewport();
        }
        return null;
    }

    DRange createRange() {
        return new DRange(this);
    }

    /**
     * An event type that DOMEvent.typeIdFromName maps to 0 or less raises NOT_SUPPORTED_ERR rather than
     * returning null.
     */
    public Event createEvent(String eventType) {
        int sym = DOMEvent.typeIdFromName(eventType);
        if (sym <= 0) {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, eventType);
        }
        return createDOMEvent(sym);
    }

    /**
     * Every event id yields a DOMUIEvent; a subclass can override this to build other event kinds.
     */
    public DOMEvent createDOMEvent(int sym) {
        return new DOMUIEvent(sym);
    }

    /**
     * Builds an event aimed at target and dispatches it at once through processEvent.
     */
    public void createDOMEventAndProcess(int sym, DNode target) {
        processEvent(new DOMUIEvent(sym, target));
    }

    /**
     * Dispatch order: pilot capture listeners; captureEvent from the topmost ancestor down to the
     * target's parent; the target and, for bubbling events, each chain parent; the default phase
     * with pilot listeners; and finally the pilot's default handler unless cancelDefault is set.
     */
    void processEvent(DOMEvent evt) {
        Object[] pilotListeners = null;
        // One listener array is fetched and used for both the capture call and the default-phase
        // call.
        if (pilot != null) {
            pilotListeners = pilot.getEventListeners();
        }

        // Capturing phase
        evt.setEventPhase(DOMEvent.CAPTURING_PHASE);
        DNodeListeners.handleEvent(pilotListeners, evt, true);

        // The target is left out of capture. It is first reached in the loop below, where capture
        // is false.
        DNode target = evt.target;

        // A null target skips capture and bubbling, so only pilot listeners and the default
        // handler can run.
        if (target != null) {
            captureEvent(target.parent, evt);
        }
        evt.setEventPhase(DOMEvent.BUBBLING_PHASE);
        boolean bubbles = evt.getBubbles();

        // The loop ends as soon as cancelBubble is set. A non-bubbling event visits only its target.
        while (target != null && !evt.cancelBubble) {
            evt.currentNode = target;
            DNodeListeners.handleEvent(target.eventListeners(), evt, false);
            if (pilot != null) {
                pilot.evalScriptHandlerListeners(target, evt);
            }

            if (bubbles) {
                // getEventChainParent picks the next node, so the chain can differ from plain DOM
                // parents.
                target = target.getEventChainParent(evt);
            } else {
                break;
            }
        }

        // The second round of pilot listeners is skipped only when the event is cancelable and cancelBubble
        // is set.
        if (evt.getCancelable() && evt.cancelBubble) {
        } else {
            // Default phase
            evt.fireBubblePhase();
            DNodeListeners.handleEvent(pilotListeners, evt, false);
        }

        // cancelDefault is tested separately from cancelBubble, so an event whose bubbling stopped
        // still gets default handling.
        if (evt.cancelDefault) {
        } else {
            // Fire default event handling
            if (pilot != null) {
                EventListener defaultHandler = pilot.getDefaultEventHandler();
                if (defaultHandler != null) {
                    defaultHandler.handleEvent(evt);
                }
            }
        }
    }

    /**
     * Recurses up to the topmost chain ancestor before handling anything, so capture listeners
     * fire from the root down to node. Example: target T under P under G. processEvent calls
     * captureEvent(P), which calls captureEvent(G), which calls captureEvent(null) and returns;
     * then G's listeners run, then P's. The loop body returns on its first pass, so it acts as an
     * if.
     */
    private void captureEvent(DNode node, DOMEvent event) {
        while (node != null) {
            DNode parent = node.getEventChainParent(event);
            captureEvent(parent, event);
            // Once a cancelable event has cancelBubble set, every node closer to the target is skipped.
            if (event.getCancelable() && event.cancelBubble) {
                return;
            }
            event.currentNode = node;
            DNodeListeners.handleEvent(node.eventListeners(),
                                       event, true);
            return;
        }
    }

    /**
     * Chooses the node class from the name id. The listed ids get their specialised element
     * classes; 15 and 47 share DInputElement, and any other id gets a plain DElement.
     */
    protected DElement createElement(int hcode) {
        switch (hcode) {
          case 15:
          case 47:
            return new DInputElement(this, hcode);
          case 1:
            return new DAnchorElement(this, hcode);
          case 6:
            return new DAreaElement(this, hcode);
          case 5:
            return new DAppletElement(this, hcode);
          case 71:
            return new DSelectElement(this, hcode);
          case 63:
            return new DOptionElement(this, hcode);
          case 82:
            return new DTextAreaElement(this, hcode);
          case 55:
            return new DMapElement(this, hcode);
          case 32:
            return new DFormElement(this, hcode);
          case 46:
            return new DImageElement(this, hcode);
          case 49:
            return new DIsIndexElement(this, hcode);
          case 45:
            return new DIFrameElement(this, hcode);

          case 94:
            return new DXmlElement(this, hcode);
        }
        return new DElement(this, hcode);
    }

    /**
     * cdata is passed on to DTextNode; a subclass can override these factories to build another
     * text node class.
     */
    protected DTextNode createDTextNode(char[] cbuf,
                                        int off, int len,
                                        boolean cdata) {
        return new DTextNode(this, cbuf, off, len, cdata);
    }

    protected DTextNode createDTextNode(String data, boolean cdata) {
        return new DTextNode(this, data, cdata);
    }

    protected final DTextNode createDTextNode(String data) {
        return createDTextNode(data, false);
    }

    protected DAttr createAttribute(int hcode) {
        return new DAttr(hcode);
    }

    /**
     * Enforces a single root. A second child or a non-element is reported on System.err and
     * refused with null rather than an exception. On success the parent link is set and
     * changeCount is raised.
     */
    protected DNode appendDChild(DNode newChild) {
        if (rootElement != null) {
            System.err.println
                ("Document already has root element " +rootElement);
            return null;
        }
        if (!(newChild instanceof DElement)) {
            System.err.println
                ("Document cannot have root that is not an Element");
            return null;
        }

        rootElement = (DElement)newChild;
        newChild.setParent(this);
        changeCount++;
        return newChild;
    }

    /**
     * Only the current root can be removed; any other node returns null and changes nothing.
     */
    protected DNode removeDChild(DNode oldChild) {
        if (rootElement == oldChild) {
            rootElement.setParent(null);
            rootElement = null;
            changeCount++;
            return oldChild;
        }
        return null;
    }

    public String getNodeName() {
        return "#document";
    }

    public short getNodeType() {
        return Node.DOCUMENT_NODE;
    }

    // -- DocumentType
    public DocumentType getDoctype() {
        return null;
    }

    // -- Document
    public DOMImplementation getImplementation() {
        // DOM.instance is created on first use and shared by later calls.
        if (DOM.instance == null) {
            DOM.instance = new DOM();
        }
        return DOM.instance;
    }

    public final Element getDocumentElement() {
        return getDocumentDElement();
    }

    public DElement getDocumentDElement() {
        return rootElement;
    }

    protected DNode getFirstDChild() { return rootElement; }
    protected DNode getLastDChild() { return rootElement; }

    /**
     * Looks the tag up in the document's current mode. An unknown name returns null, so callers
     * must check for it.
     */
    public Element createElement(String tagName) {
        int hcode = names.getTagId(mode, tagName);
        if (hcode < 0) {
            return null;
        }
        return createElement(hcode);
    }

    public DocumentFragment createDocumentFragment() {
        return new DFragment(this);
    }

    public final Text createTextNode(String data) {
        return createDTextNode(data);
    }

    public Comment createComment(String data) {
        return null;
    }

    public CDATASection createCDATASection(String data) {
        return null;
    }

    public ProcessingInstruction createProcessingInstruction(String target,
                                                              String data) {
        return null;
    }

    /**
     * Same lookup rule as createElement: an unknown attribute name in the current mode returns
     * null.
     */
    public Attr createAttribute(String name) {
        int hcode = names.getAttrId(mode, name);
        if (hcode < 0) {
            return null;
        }
        return createAttribute(hcode);
    }

    public EntityReference createEntityReference(String name) {
        return null;
    }

    /**
     * Each call builds a new DNodeList for the tag name.
     */
    public NodeList getElementsByTagName(String tagName) {
        return new DNodeList(this, tagName);
    }

    /**
     * Searches only the direct children of HEAD for the first TITLE and joins the node values of
     * its children. For example, the text children "My " and "Page" give "My Page". No HEAD or no
     * TITLE gives the empty string.
     */
    public String getTitle() {
        DNode head = getHead();
        if (head != null) {
            DNode child = head.getFirstDChild();
            while (child != null) {
                // TITLE element
                if (child.nameId == 86) {
                    DNode subChild = child.getFirstDChild();
                    String drained = "";
                    while (subChild != null) {
                        drained += subChild.getNodeValue();
                        subChild = subChild.next;
                    }
                    return drained;
                }
                child = child.next;
            }
        }
        return "";
    }

    /**
     * Does nothing without a HEAD. Otherwise it reuses the first TITLE under HEAD or appends a new
     * one, removes all of its children and adds one text node holding title. Listeners then get a
     * "title" change carrying the value read back through getTitle.
     */
    public void setTitle(String title) {
        DNode head = getHead();
        if (head == null) return;
        DNode t = head.getFirstDChild();
        while (t != null && t.nameId != 86) t = t.next;
        if (t == null) t = (DNode) head.appendChild(createElement("title"));
        while (t.getFirstDChild() != null) t.removeChild(t.getFirstDChild());
        t.appendChild(createTextNode(title));
        if (pilot != null) pilot.firePropertyChange("title", null, getTitle());
    }

    /**
     * The value comes from the stored "_http_referer" property and is "" when none was recorded.
     */
    public String getReferrer() {
        String s = getProperty("_http_referer");
        if (s == null) {
            s = "";
        }
        return s;
    }

    // Falls back to the parent viewport's base URL when none is set.
    public URL getBaseURL() {
        URL url = baseURL;

        if (url == null && pilot != null) {
            Viewport vp = pilot.getPilotViewport();
            if (vp != null) {
                Viewport pvp = vp.getParent();
                if (pvp != null) {
                    url = pvp.getBaseURL();
                }
            }
        }
        return url;
    }

    /**
     * The host of the base URL, or null when getBaseURL finds none.
     */
    public String getDomain() {
        URL url = getBaseURL();
        if (url != null) {
            return url.getHost();
        }
        return null;
    }

    /**
     * The pilot's current location rather than the base URL; null without a pilot.
     */
    public final String getURL() {
        String url = null;
        if (pilot != null) {
            url = pilot.getCurrentLocation();
        }
        return url;
    }

    public final HTMLElement getBody() {
        return getDBody();
    }

    /**
     * Only direct children of the root are scanned; the result is null when there is no root or no
     * BODY among them.
     */
    public DElement getDBody() {
        DNode root = rootElement;

        DNode body = null;
        if (root != null) {
            // Scan HTML tag for BODY
            for (body = root.getFirstDChild();
                 body != null && body.nameId != 13;
                 body = body.next) {}
        }
        return (DElement)body;
    }

    /**
     * Ignores its argument, so a script assignment to body changes nothing.
     */
    public void setBody(HTMLElement body) {
    }

    /**
     * Cached until clear. getApplets and getAnchors, by contrast, build a new list on every call.
     */
    public HTMLCollection getImages() {
        if (images == null) {
            images = new DNodeList(this, "img");
        }
        return images;
    }
    public HTMLCollection getApplets() {
        return new DNodeList(this, "applet");
    }

    /**
     * Returns a collection of all the links in a document.
     */
    public HTMLCollection getLinks() {
        // The list is keyed by "_links_" with "href" as its attribute argument, and it is cached
        // until clear.
        if (links == null) {
            links = new DNodeList(this, "_links_", "href");
        }
        return links;
    }

    /**
     * Returns a collection of all the forms in a document.
     */
    public HTMLCollection getForms() {
        if (forms == null) {
            forms = new DNodeList(this, "form");
        }
        return forms;
    }

    HTMLCollection getIframes() {
        if (iframes == null) {
            iframes = new DNodeList(this, "iframe");
        }
        return iframes;
    }

    /**
     * Returns a collection of all the anchors in a document.
     */
    public HTMLCollection getAnchors() {
        return new DNodeList(this, "a", "name");
    }

    public HTMLCollection getMaps() {
        if (maps == null) {
            maps = new DNodeList(this, "map");
        }
        return maps;
    }

    /**
     * Joins the stored pairs as name=value with "; " between them, walking getEntries from the
     * last entry to the first. Example: entries [a=1, b=2] give "b=2; a=1". Returns "" when
     * nothing was ever stored, and also when every stored cookie has been removed.
     */
    public String getCookie() {
        String ret = "";
        HashArray coo = cookies;
        if (coo != null) {
            StringBuffer cookieValue = new StringBuffer();
            boolean first = true;
            HashArray.Entry[] entries = coo.getEntries();
            for (int i = entries.length - 1; i >= 0; i--) {
                HashArray.Entry entry = entries[i];
                String key = (String) entry.key(),
                       value = (String) entry.value;
                if (first) {
                    first = false;
                } else {
                    cookieValue.append("; ");
                }
                cookieValue.append(key).append('=').append(value);
            }
            return cookieValue.toString();
        } else {
            return ret;
        }
    }

    /**
     * Recognises the attribute names domain, secure, path and expires, ignoring case. Switching on
     * the length first means equalsIgnoreCase runs only on a candidate of the right size.
     */
    boolean isCookieAttribute(String name) {
        switch (name.length()) {
          case 6: {
            char ch = name.charAt(0);
            if (ch == 'd' || ch == 'D') {
                if (name.equalsIgnoreCase("domain")) {
                    return true;
                }
            } else if (ch == 's' || ch == 'S') {
                if (name.equalsIgnoreCase("secure")) {
                    return true;
                }
            }
          }
          break;

          case 4:
            if (name.equalsIgnoreCase("path")) {
                return true;
            }
            break;

          case 7:
            if (name.equalsIgnoreCase("expires")) {
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * Attribute pairs such as path=/ are dropped. A null value deletes the name, so a bare "name"
     * in a header removes a stored cookie; otherwise the new value replaces any earlier one.
     */
    void putCookie(String key, String value) {
        if (isCookieAttribute(key)) {
            return;
        }
        HashArray coo = cookies;
        if (value == null) {
            if (coo != null) {
                coo.remove(key);
            }
        } else {
            if (coo == null) {
                coo = cookies = new HashArray();
            }
            coo.put(key, value);
        }
    }

    /**
     * Parse HTTP style Cookie header
     */
    void parseCookieHeader(String cookie) {
        // Splits the header on ';' and scans each part with a small state machine. s0 skips
        // leading blanks, s1 reads the name, s2 waits after blanks for '=', s3 skips blanks before
        // the value, s4 reads the value and s5 holds blanks inside or after it; any character up
        // to space counts as blank. Example: "a = 1 ; b" stores a=1 and, because b has no value,
        // removes b.
        final int length = cookie.length();

        final int s0 = 0, s1 = 1, s2 = 2, s3 = 3, s4 = 4, s5 = 5;
        int state = s0;

        int nameStart = -1, nameEnd = -1, valueStart = -1, valueEnd = -1;

        for (int i = 0; ; i++) {
            char ch;
            // The end of the string or a ';' closes the current pair. An end index still at -1
            // means the name or value ran up to this point.
            if (i == length || (ch = cookie.charAt(i)) == ';') {
                if (nameStart >= 0) {
                    if (nameEnd < 0) {
                        nameEnd = i;
                    }
                    String key = cookie.substring(nameStart, nameEnd);
                    String value = null;
                    // A name with no '=', or with nothing after '=', keeps value null and so
                    // deletes that cookie.
                    if (valueStart >= 0) {
                        if (valueEnd < 0) {
                            valueEnd = i;
                        }
                        if (valueStart != valueEnd) {
                            value = cookie.substring(valueStart, valueEnd);
                        }
                    }
                    putCookie(key, value);
                }
                if (i == length) {
                    break;
                }
                nameStart = nameEnd = valueStart = valueEnd = -1;
                state = s0;
                continue;
            }
            switch (state) {
              case s0:
                if (ch > ' ') {
                    nameStart = i;
                    state = s1;
                }
                break;
              case s1:
                if (ch <= ' ' || ch == '=') {
                    nameEnd = i;
                    state = ch == '=' ? s3 : s2;
                }
                break;
              // A non-blank character other than '=' after blanks means the name goes on, so "a
              // b=1" stores the name "a b".
              case s2:
                if (ch == '=') {
                    state = s3;
                } else if (ch > ' ') {
                    nameEnd = -1;
                    state = s1;
                }
                break;
              case s3:
                if (ch > ' ') {
                    valueStart = i;
                    state = s4;
                }
                break;
              case s4:
                if (ch <= ' ') {
                    valueEnd = i;
                    state = s5;
                }
                break;
              // Blanks inside a value are kept the same way: "x=1 2" stores "1 2", while trailing
              // blanks fall outside valueEnd.
              case s5:
                if (ch > ' ') {
                    valueEnd = -1;
                    state = s4;
                }
                break;
            }
        }
    }

    /**
     * Updates the document's own cookie map first, then passes the base URL and the raw string to
     * the static hidden_addCookie(URL, String) of ice.net.HttpURLConnection through reflection.
     * Any exception there is swallowed, so the local update stands even when that class or method
     * cannot be reached.
     */
    public void setCookie(String cookie) {
        parseCookieHeader(cookie);
        try {
            Class[] argClasses = new Class[2];
            argClasses[0] = urlClass != null ?
                urlClass : (urlClass = classForName("java.net.URL"));
            argClasses[1] = stringClass != null ?
                stringClass : (stringClass = classForName("java.lang.String"));
            Class clazz = Class.forName("ice.net.HttpURLConnection");
            Method meth = clazz.getMethod("hidden_addCookie", argClasses);
            Object[] args = new Object[2];
            args[0] = getBaseURL();
            args[1] = cookie;
            meth.invoke(null, args);
        } catch (Exception ex) {
            // Nothing
        }
    }

    /**
     * "0" when no last-modified header value was stored.
     */
    public String getLastModified() {
        String s = getProperty("_http_last-modified");
        if (s == null) {
            s = "0";
        }
        return s;
    }

    public String getDefaultCharset() {
        return defaultCharset;
    }

    /**
     * A null name keeps the current id.
     */
    void setCharsetId(String ianaName) {
        if (ianaName != null) {
            charsetId = CharIO.getCharsetId(ianaName);
        }
    }

    /**
     * Chooses the locale for text breaking: the locale tied to the charset, else one built from
     * user.language (for example "de" gives language "de" and country "DE"), else the JVM default.
     * It then replaces breakIterator with one for that locale.
     */
    void setDefaultCharset(String charset) {

        defaultCharset = charset;

        Locale locale = null;
        if (defaultCharset != null) {
            locale = CharIO.getEncodingLocale(defaultCharset);
        }
        if (locale == null && language != null) {
            locale = new Locale
                (language.toLowerCase(), language.toUpperCase());
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }

        breakIterator = CharIO.getBreakIterator(locale);
    }

    BreakIterator getBreakIterator() {
        return breakIterator;
    }

    public void open() {
    }

    /**
     * Tells the pilot that parsing is done; requires a pilot.
     */
    public void close() {
        pilot.finishParsing();
     }

    /**
     * The text is fed to the pilot inside SecurityKit.doPrivileged by way of PilotWriteTask.
     */
    public void write(String text) {
        SecurityKit.doPrivileged(new PilotWriteTask(text, this));
    }

    /**
     * Adds a single "\n", so writeln("a") feeds "a\n".
     */
    public void writeln(String text) {
        write(text + "\n");
    }

    // Level 2

    public Element getElementById(String elementID) {
        // Null without a root; otherwise the lookup goes through the all-elements list, which is
        // built on first use.
        DAllList aList;
        if (rootElement == null) {
            return null;
        } else {
            aList = getAll();
            return aList.getElementById(elementID);
        }
    }

    /**
     * Unlike getElementById, there is no root check here; the lookup relies on the list from
     * getAll.
     */
    public NodeList getElementsByName(String elementName) {
        DAllList aList;
        aList = getAll();
        return aList.getElementsByName(elementName);
    }

    public StyleSheetList getStyleSheets() { return styleSheets; }

    public final AbstractView getDefaultView() { return getDomView(); }

    public TheView getDomView() {
        if (pilot != null) {
            return pilot.getView();
        } else {
            return null;
        }
    }

    /**
     * The namespace URI chooses the Names mode in place of the document's own mode; an unknown tag
     * in that space gives null.
     */
    public Element createElementWithNameSpace(String nsuri, String tagName) {
        int ws = names.getNamespace(nsuri);
        int hcode = names.getTagId(ws, tagName);
        if (hcode < 0) {
            return null;
        }
        return createElement(hcode);
    }

    /**
     * Reports the larger of the layout width and the view width; for example, layout 640 and view
     * 800 give 800. Returns 0 when there is no view.
     */
    public int getWidth() {
        TheView view = getDomView();
        if (view == null) return 0;

        int width = view.layoutWidth();
        int contentWidth = view.viewWidth();
        if (width < contentWidth) {
            width = contentWidth;
        }
        return width;
    }

    /**
     * Same rule as getWidth, applied to layout and view heights.
     */
    public int getHeight() {
        TheView view = getDomView();
        if (view == null) return 0;

        int height = view.layoutHeight();
        int contentHeight = view.viewHeight();
        if (height < contentHeight) {
            height = contentHeight;
        }
        return height;
    }

    /**
     * Built on the first call with its flag set to true, and kept until clear.
     */
    public DAllList getAll() {
        if (all == null) {
            all = new DAllList(this, true);
        }
        return all;
    }

    public DRange getSelection() {
        if (selection == null) {
            selection = createRange();
        }
        return selection;
    }

    public boolean getAsync() { return async; }
    public void setAsync(boolean async) { this.async = async; }

    /**
     * Loads a same-origin document into this one. The location is resolved and checked against the
     * base URL (or the context view's base URL), then opened through UrlStreamOpener under
     * doPrivileged; the current root is removed and the stream is parsed into this document. A
     * location that cannot be resolved does nothing, and another origin raises IOException before
     * anything changes.
     */
    protected void script_load(final DynEnv env, String location)
        throws IOException
    {
        URL url = resolveURL(location);
        if (url != null) {
            URL origin = getBaseURL();
            if (origin == null) {
                origin = Viewport.getContextViewBaseURL();
            }
            if (!isSameOrigin(url, origin)) {
                throw new IOException("Access denied: " + url);
            }
            UrlStreamOpener opener = new UrlStreamOpener(env, url);
            InputStream is = (InputStream)SecurityKit.doPrivileged(opener);
            try {
                // InputStreamReader without a charset decodes with the platform default encoding.
                Reader reader = new InputStreamReader(is);
                DElement oldRoot = doc.getDocumentDElement();
                // removeDChild clears rootElement, so the parser's appendDChild can install the
                // new root.
                if (oldRoot instanceof DNode) {
                    removeDChild(oldRoot);
                }
                DOMBuilder parser = new DOMBuilder(this, null);
                Lex2 lex = new Lex2(parser);
                lex.setReader(reader);
                lex.parse();
            } finally {
                is.close();
            }
        }
    }

    /**
     * Origins match when protocol and host are equal ignoring case and the effective ports agree,
     * where an absent port counts as the protocol's default. Example: http with no port matches
     * http with port 80, but https never matches http. A null URL never matches.
     */
    private static boolean isSameOrigin(URL a, URL b) {
        if (a == null || b == null) {
            return false;
        }
        if (!a.getProtocol().equalsIgnoreCase(b.getProtocol())) {
            return false;
        }
        String ha = a.getHost() == null ? "" : a.getHost();
        String hb = b.getHost() == null ? "" : b.getHost();
        if (!ha.equalsIgnoreCase(hb)) {
            return false;
        }
        int pa = a.getPort() == -1 ? a.getDefaultPort() : a.getPort();
        int pb = b.getPort() == -1 ? b.getDefaultPort() : b.getPort();
        return pa == pb;
    }

    /**
     * Replaces the root the same way as script_load, but parses from a string with no origin
     * check; an IOException is only printed.
     */
    protected void script_loadXML(String text) {
        try {
            Reader reader = new StringReader(text);
            DElement oldRoot = doc.getDocumentDElement();
            if (oldRoot instanceof DNode) {
                removeDChild(oldRoot);
            }
            DOMBuilder parser = new DOMBuilder(this, null);
            Lex2 lex = new Lex2(parser);
            lex.setReader(reader);
            lex.parse();
            reader.close();
        } catch (IOException ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * The result is null when DOM.transformerFactory is null.
     */
    protected String transformNode(Document style) throws ICEException {
        // Moves the root into a fresh fragment so the transformer sees it as its source, and
        // writes the output into a StringWriter. In finally it takes source back out of the
        // fragment and passes it to this document's appendDChild, even when transform throws.
        TransformerFactory factory = DOM.transformerFactory;
        if (factory != null) {
            Transformer transformer = factory.createTransformer();
            DElement source = doc.getDocumentDElement();
            DNode fragment = (DNode)doc.createDocumentFragment();
            fragment.appendDChild(source);
            StringWriter writer = new StringWriter();
            // Perform
            try {
                transformer.transform(fragment, style, writer);
            } finally {
                if (source != null) {
                    fragment.removeDChild(source);
                    appendDChild(source);
                }
            }
            StringBuffer buffer = writer.getBuffer();
            return buffer.toString();
        }
        return null;
    }

    /**
     * Works like transformNode, but the result goes into target, which must be a DDocument. The
     * target's root is removed first and its mode is forced to 3, the value setMode gives in pilot
     * mode; if the target has a pilot, that pilot refreshes afterwards.
     */
    protected void transformNodeToObject(Document style,
                                         Document target) throws ICEException {
        TransformerFactory factory = DOM.transformerFactory;
        if (factory != null) {
            Transformer transformer = factory.createTransformer();
            // clear target -- remove all previous elements first
            Node rootElement = target.getDocumentElement();
            target.removeChild(rootElement);
            DElement source = doc.getDocumentDElement();
            DNode childNode = (DNode)doc.createDocumentFragment();
            childNode.appendDChild(source);
            ((DDocument) target).mode = 3;
            // Perform
            try {
                transformer.transform(childNode, style, target);
            } finally {
                if (source != null) {
                    childNode.removeDChild(source);
                    appendDChild(source);
                }
            }
            if(((DDocument) target).pilot != null)
                ((DDocument) target).pilot.refresh();
        }
    }

    String getCurrentLocation() {
        if (pilot != null) {
            return pilot.getCurrentLocation();
        }
        return null;
    }

    /**
     * The map is created on the first put; a later put for the same key replaces the value.
     */
    void putProperty(String key, String value) {
        if (properties == null) {
            properties = new HashArray();
        }
        properties.put(key, value);
    }

    String getProperty(String key) {
        HashArray props = properties;
        if (props != null) {
            return (String)props.get(key);
        } else {
            return null;
        }
    }

    /**
     * Names not found on the node itself fall back to the all-elements list, so elements in that
     * list can be reached as document properties. Without a root the fallback is skipped.
     */
    public Object getSlot(String name, DynEnv env) {
        Object val = super.getSlot(name, env);
        if (val == DynamicObject.NOT_FOUND && rootElement != null) {
            val = getAll().getSlot(name, env);
        }
        return val;
    }

    /**
     * Both style sheet changes raise changeCount.
     */
    public void addStyleSheet(DStyleSheet styleSheet) {
        styleSheets.addStyleSheet(styleSheet);
        changeCount++;
    }

    public void removeStyleSheet(DStyleSheet styleSheet) {
        styleSheets.removeStyleSheet(styleSheet);
        changeCount++;
    }

    /**
     * Resolves against the base URL, or against the context view's base URL when there is none,
     * using java.net.URL's relative rules: a base ending in "/dir/page.html" with "img/a.png"
     * gives a URL ending in "/dir/img/a.png". Without any base, the location must be absolute.
     * Null, script-code and malformed locations all yield null.
     */
    public URL resolveURL(String location) {
        if (location == null) {
            if (Debug.trace) {
                Debug.traceStack("WARNUNG: Call of DDocument.resolveURL with null location. Please remove this by checking for null location");
            }
            return null;
        }
        // Script code locations are not usable as URLs
        if (pilot != null && pilot.getScripterForCodeLocation(location) != null) {
            if (Debug.trace) {
                Debug.trace("Unsupported script usage as URL: "+location);
            }
            return null;
        }
        URL url = null;
        URL basis = getBaseURL();
        if (basis == null) {
            basis = Viewport.getContextViewBaseURL();
        }
        try {
            if (basis != null) {
                url = new URL(basis, location);
            } else {
                url = new URL(location);
            }
        } catch (MalformedURLException mfu) {
            if (Debug.ex)
                Debug.ex(mfu);
        }
        return url;
    }

    /**
     * Stores the location as the base URL. Unless Debug.use_base_as_location is set, the query is
     * cut off, so a location ending in "/p?q=1" is stored ending in "/p". If the shortened text is
     * not a valid URL, the full location is kept.
     */
    void setLocation(URL location) {
        if (Debug.use_base_as_location) {
            baseURL = location;
        } else {
            if (location != null) {
                String file = location.getFile();
                int frag = file.indexOf('?');
                if (frag >= 0) {
                    String ext = location.toExternalForm();
                    String shortened = ext.substring(0, ext.indexOf('?'));
                    try {
                        location = new URL(shortened);
                    } catch (MalformedURLException ignore) {}
                }
            }
            baseURL = location;
        }
    }

    void setTarget(String target) {
        this.target = target;
    }

    String getTarget() {
        return target;
    }

    /**
     * Only direct children of the root are scanned; the result is null without a root or without a
     * HEAD among them.
     */
    public DElement getHead() {
        DNode root = rootElement;
        if (root == null) {
            return null;
        }

        // Scan HTML tag for HEAD
        DNode head = root.getFirstDChild();
        while (head != null && head.nameId != 41) {
            head = head.next;
        }

        return (DElement)head;
    }

    /**
     * Copies BODY attributes into the document's link colors and writes the foreground and
     * background back through their setters, so every value passes CSSUtil.normalizeColor. The
     * foreground and background ids are the ones getFgColor and getBgColor read. Does nothing
     * without a BODY.
     */
    void applyBodyColors() {
        DElement body = getDBody();
        if (body == null) {
            return;
        }
        setLinkColor(body.getAttribute(55));
        setVlinkColor(body.getAttribute(117));
        setAlinkColor(body.getAttribute(7));
        setBgColor(body.getAttribute(12));
        setFgColor(body.getAttribute(109));
    }

    void firePropertyChange(String name, Object ov, Object nv) {
        if (pilot != null) {
            pilot.firePropertyChange(name, ov, nv);
        }
    }

    /**
     * Listeners see "contentRendering" go to "begin" here and to "end" in endRendering, which also
     * schedules a render.
     */
    void beginRendering() {
        if (pilot != null) {
            pilot.firePropertyChange("contentRendering", null, "begin");
        }
    }

    void notifyLoaded() {}

    void endRendering() {
        if (pilot != null) {
            pilot.firePropertyChange("contentRendering", null, "end");
            pilot.scheduleRender();
        }
    }

    /**
     * Parses content into body with forceRaw set on the builder. Any parse exception is swallowed
     * and the pilot is refreshed anyway, so a pilot must be attached.
     */
    void parseFragment(DNode body, String content) {
        try {
            DOMBuilder parser = new DOMBuilder(this, body, pilot);
            parser.forceRaw = true;
            Lex2 lex = new Lex2(parser);
            lex.setReader(new StringReader(content));
            lex.parse();
        } catch (Exception error) {
        }
        pilot.refresh();
    }

    /**
     * Null when there is no BODY.
     */
    public String getFgColor() {
        DElement body = getDBody();
        if (body != null) {
            return body.getAttribute(109);
        } else {
            return null;
        }
    }

    /**
     * null skips CSSUtil.normalizeColor and is passed on as is. changeCount rises even when there is no BODY to
     * update.
     */
    public void setFgColor(String value) {
        if (value != null) {
            value = CSSUtil.normalizeColor(value);
        }
        DElement body = getDBody();
        if (body != null) {
            body.setAttribute(109, value);
        }
        changeCount++;
    }

    public String getBgColor() {
        DElement body = getDBody();
        if (body != null) {
            return body.getAttribute(12);
        } else {
            return null;
        }
    }

    /**
     * Same rules as setFgColor: the value is normalized, BODY is updated if present, and
     * changeCount always rises.
     */
    public void setBgColor(String value) {
        if (value != null) {
            value = CSSUtil.normalizeColor(value);
        }
        DElement body = getDBody();
        if (body != null) {
            body.setAttribute(12, value);
        }
        changeCount++;
    }

    public String getLinkColor() {
        return linkColor;
    }

    /**
     * Stored on the document rather than on BODY; null clears it without normalizing.
     */
    public void setLinkColor(String value) {
        if (value != null) {
            value = CSSUtil.normalizeColor(value);
        }
        linkColor = value;
        changeCount++;
    }

    public String getAlinkColor() {
        return alinkColor;
    }

    public void setAlinkColor(String value) {
        if (value != null) {
            value = CSSUtil.normalizeColor(value);
        }
        alinkColor = value;
        changeCount++;
    }

    public String getVlinkColor() {
        return vlinkColor;
    }

    public void setVlinkColor(String value) {
        if (value != null) {
            value = CSSUtil.normalizeColor(value);
        }
        vlinkColor = value;
        changeCount++;
    }

    /**
     * Not supported; always returns <code>null</code>.
     */
    public Node importNode(Node importedNode,
                           boolean deep) {
        return null;
    }

    /**
     * Not supported; always returns <code>null</code>.
     */
    public Element createElementNS(String namespaceURI,
                                   String qualifiedName) {
        return null;
    }

    /**
     * Not supported; always returns <code>null</code>.
     */
    public Attr createAttributeNS(String namespaceURI,
                                  String qualifiedName) {
        return null;
    }

    /**
     * Not supported; always returns <code>null</code>.
     */
    public NodeList getElementsByTagNameNS(String namespaceURI,
                                           String localName) {
        return null;
    }

    /**
     * Reports "complete" once the pilot has a render scheduled and "loading" before that; requires
     * a pilot.
     */
    private String getReadyState() {
        return pilot.isRenderScheduled()
            ? "complete"
            : "loading";
    }

    /**
     * Null when the pilot has no viewport; the pilot itself must be set.
     */
    private DynamicObject getViewportWrapper() {
        Viewport vp = pilot.getPilotViewport();
        DynamicObject wrapper = null;
        if (vp != null) {
            wrapper = vp.getDynamicWrapper();
        }
        return wrapper;
    }

    /**
     * With no arguments it runs open(); with arguments the call goes to the viewport wrapper's
     * "openDocument". Without a wrapper the result is the void value.
     */
    private Object openDocument(Object[] args, DynEnv env) {
        if (args.length == 0) {
            open();
        } else {
            DynamicObject wrapper = getViewportWrapper();
            if (wrapper != null) {
                return wrapper.execDynamicMethod("openDocument", args, env);
            }
        }
        return env.wrapVoid();
    }

    /**
     * The pilot's viewport when there is one, otherwise the scripter's context viewport.
     */
    public Object getDynamicScopeParent() {
        Viewport vp = null;
        if (pilot != null) {
            vp = pilot.getPilotViewport();
        }
        if (vp == null) {
            vp = Scripter.contextViewport();
        }
        return vp;
    }

    /**
     * Method names are answered with env.wrapMethod for this document rather than with a value;
     * unknown names (id 0) go to the superclass.
     */
    public Object getDynamicValue(String name, DynEnv env) {
        int key = getDynamicId(name);
        if (key < 0) {
            return env.wrapMethod(this, name);
        } else
        if (key > 0) {
            return getDynamicValue(name, key, env);
        } else {
            return super.getDynamicValue(name, env);
        }
    }

    public int setDynamicValue(String name, Object value, DynEnv env) {
        int key = getDynamicId(name);
        // Method names cannot be assigned, so they return SETD_IGNORE, the same status as the
        // read-only properties.
        if (key < 0) {
            return SETD_IGNORE;
        } else
        if (key > 0) {
            return setDynamicValue(name, key, value, env);
        } else {
            return super.setDynamicValue(name, value, env);
        }
    }

    /**
     * Only negative ids run here; property names and unknown names go to the superclass. An
     * IOException from script_load is turned into a script exception by env.wrapException.
     */
    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        int key = getDynamicId(name);
        if (key < 0) {
            // The key has a predetermined negative value
            // which yields the required method selector.
            try {
                return execDynamicMethod(key, args, env);
            } catch (IOException error) {
                throw env.wrapException(error);
            }
        } else {
            return super.execDynamicMethod(name, args, env);
        }
    }

    /**
     * Unmatched ids leave value null. frames and location are read from the viewport's script
     * wrapper; numbers are wrapped with env.wrapInt and async with env.wrapBoolean, and errorCode
     * always reads 0.
     */
    private Object getDynamicValue(String name, int key, DynEnv env) {
        Object value = null;
        DynamicObject delegate = null;
        switch (key) {
          case 29:
            value = this;
            break;
          case 37:
            value = getURL();
            break;
          case 4:
            value = getAnchors();
            break;
          case 20:
            value = getImages();
            break;
          case 5:
            value = getApplets();
            break;
          case 24:
            value = getLinks();
            break;
          case 16:
            value = getForms();
            break;
          case 17:
          case 25:
            delegate = getViewportWrapper();
            if (delegate != null) {
                value = delegate.getDynamicValue(name, env);
            }
            break;
          case 26:
            value = getMaps();
            break;
          case 3:
            value = getAll();
            break;
          case 34:
            value = "Document src listing not implemented";
            break;
          case 6:
            value = getBgColor();
            break;
          case 15:
            value = getFgColor();
            break;
          case 38:
            value = getVlinkColor();
            break;
          case 2:
            value = getAlinkColor();
            break;
          case 30:
            value = getReadyState();
            break;
          case 33:
            value = getSelection();
            break;
          case 36:
            value = getTitle();
            break;
          case 12:
            value = getDocumentDElement();
            break;
          case 18:
            value = getHead();
            break;
          case 8:
            value = getCookie();
            break;
          case 27:
            value = getNodeName();
            break;
          case 28:
            value = env.wrapInt(getNodeType());
            break;
          case 31:
            value = "Parseerror reason not supported";
            break;
          case 35:
            value = getStyleSheets();
            break;
          case 10:
            value = getDomView();
            break;
          case 19:
            value = env.wrapInt(getHeight());
            break;
          case 14:
            value = env.wrapInt(0);
            break;
          case 22:
            value = getLastModified();
            break;
          case 32:
            value = getReferrer();
            break;
          case 9:
            value = getDefaultCharset();
            break;
          case 39:
            value = env.wrapInt(getWidth());
            break;
          case 7:
            value = getDBody();
            break;
          case 21:
            value = getImplementation();
            break;
          case 23:
            value = getLinkColor();
            break;
          case 1:
            value = env.wrapBoolean(getAsync());
            break;
          case 11:
            value = getDoctype();
            break;
          case 13:
            value = getDomain();
            break;
          default:
            break;
        }
        return value;
    }

    /**
     * Color and title writes convert the script value with env.toStr and go through the normal
     * setters, so colors are normalized and changeCount rises; cookie writes are parsed and
     * forwarded by setCookie.
     */
    private int setDynamicValue
        (String name, int key, Object value, DynEnv env)
    {
        // SETD_OK is returned for accepted writes and SETD_IGNORE for rejected ones. errorCode (14)
        // is accepted but nothing is stored.
        int status = SETD_OK;
        DynamicObject delegate = null;
        String str;
        switch (key) {
          // An id without its own case falls through to the read-only group and returns SETD_IGNORE.
          default:

          case 27: // Read only
          case 28:
          case 12:
          case 37:
          case 13:
          case 9:
          case 11:
          case 30:
          case 22:
          case 32:
          case 3:
          case 10:
          case 33:
          case 21:
          case 29:
          case 18:
            status = SETD_IGNORE;
            break;
          case 14: // Always 0
            break;
          // Writes to frames and location are forwarded to the viewport wrapper, and its status is
          // returned; without a viewport the write is ignored.
          case 17:

          case 25:
            delegate = getViewportWrapper();
            if (delegate != null) {
                status = delegate.setDynamicValue(name, value, env);
            } else {
                status = SETD_IGNORE;
            }
            break;
          case 15:
            str = env.toStr(value);
            setFgColor(str);
            break;
          case 6:
            str = env.toStr(value);
            setBgColor(str);
            break;
          case 23:
            str = env.toStr(value);
            setLinkColor(str);
            break;
          case 38:
            str = env.toStr(value);
            setVlinkColor(str);
            break;
          case 2:
            str = env.toStr(value);
            setAlinkColor(str);
            break;
          case 1:
            setAsync(env.toBoolean(value));
            break;
          case 36:
            str = env.toStr(value);
            setTitle(str);
            break;
          case 7:
            // env.toNative must yield an HTMLElement, or the cast throws ClassCastException.
            HTMLElement element = (HTMLElement) env.toNative(value);
            setBody(element);
            break;
          case 8:
            str = env.toStr(value);
            setCookie(str);
            break;
        }
        return status;
    }

    /**
     * exec Dynamic Methods should only be visible to the use of the JavaScript
     * code and never be visible directly in the environment
     */
    private Object execDynamicMethod(int key,
                                     Object[] args, DynEnv env)
        throws IOException
    {
        // result stays the void value for cases that return nothing and for an unmatched id.
        Object result = env.wrapVoid(); // Indicates void return type
        String arg;
        switch (key) {
          case -24:
            // The add and remove cases go through addStyleSheet and removeStyleSheet, so
            // changeCount rises.
            DStyleSheet styleSheet = (DStyleSheet)env.toNative(args, 0);
            removeStyleSheet(styleSheet);
            break;
          case -1:
            styleSheet = (DStyleSheet)env.toNative(args, 0);
            addStyleSheet(styleSheet);
            break;
          case -5:
            arg = env.toStr(args, 0);
            String arg2 = env.toStr(args, 1);
            result = createAttributeNS(arg, arg2);
            break;
          case -4:
            arg = env.toStr(args, 0);
            result = createAttribute(arg);
            break;
          case -27:
            Document dSource = (Document)env.toNative(args, 0);
            Document dTarget = (Document)env.toNative(args, 1);
            transformNodeToObject(dSource, dTarget);
            break;
          case -26:
            Document dStyle = (Document)env.toNative(args, 0);
            result = transformNode(dStyle);
            break;
          case -25:
            arg = env.toStr(args, 0);
            result = resolveURL(arg);
            break;
          case -23:
            result = openDocument(args, env);
            break;
          case -22:
            arg = env.toStr(args, 0);
            script_loadXML(arg);
            break;
          case -21:
            arg = env.toStr(args, 0);
            script_load(env, arg);
            break;
          case -17:
            arg = env.toStr(args, 0);
            result = getElementsByName(arg);
            break;
          case -20:
            Node userNode = (Node) env.toNative(args, 0);
            boolean deep = env.toBoolean(args, 1);
            result = importNode(userNode, deep);
            break;
          case -19:
            String namespaceUri = env.toStr(args, 0);
            String tag = env.toStr(args, 1);
            result = getElementsByTagNameNS(namespaceUri, tag);
            break;
          case -18:
            arg = env.toStr(args, 0);
            result = getElementsByTagName(arg);
            break;
          case -16:
            arg = env.toStr(args, 0);
            result = getElementById(arg);
            break;
          case -7:
            arg = env.toStr(args, 0);
            result = createComment(arg);
            break;
          case -15:
            arg = env.toStr(args, 0);
            result = createDTextNode(arg);
            break;
          case -8:
            result = createDocumentFragment();
            break;
          case -6:
            arg = env.toStr(args, 0);
            result = createCDATASection(arg);
            break;
          case -11:
            String ns = env.toStr(args, 0);
            arg = env.toStr(args, 1);
            result = createElementWithNameSpace(ns, arg);
            break;
          case -10:
            String nsURI =env.toStr(args, 0);
            arg = env.toStr(args, 1);
            result = createElementNS(nsURI, arg);
            break;
          case -9:
            arg = env.toStr(args, 0);
            result = createElement(arg);
            break;
          case -14:
            String target = env.toStr(args, 0);
            String data = env.toStr(args, 1);
            result = createProcessingInstruction(target, data);
            break;
          case -12:
            arg = env.toStr(args, 0);
            result = createEntityReference(arg);
            break;
          case -13:
            arg = env.toStr(args, 0);
            result = createEvent(arg);
            break;
          case -2:
            open();
            break;
          case -3:
            close();
            break;
          case -28:
            // All arguments are combined into one string, so write(a, b) feeds them as a single
            // piece of text.
            arg = env.fuseArgsToString(args);
            write(arg);
            break;
          case -29:
            arg = env.fuseArgsToString(args);
            writeln(arg);
            break;
        }
        return result;
    }

    /**
     * Maps a script property or method name to its id: positive ids are
     * properties, negative ids are methods, 0 means unknown.
     */
    private static int getDynamicId(String name) {
        // Narrows the candidates by length and then by one or two characters at fixed positions,
        // then confirms with a full comparison. Example: for length 5 the third character picks
        // the word; "wrong" has 'o' there, so it is tested against "close", fails and yields 0.
        // "SRC" and "URL" are upper case and must match exactly.
        int key = 0;
        String field = null;
        switch (name.length()) {
          case 17:
            char ch = name.charAt(0);
            if (ch == 'c') {
                field = "createAttributeNS";
                key = -5;
            } else
            if (ch == 'g') {
                field = "getElementsByName";
                key = -17;
            }
            break;
          case 18:
            field = "createCDATASection";
            key = -6;
            break;
          case 27:
            field = "createProcessingInstruction";
            key = -14;
            break;
          case 20:
            field = "getElementsByTagName";
            key = -18;
            break;
          case 22:
            char ch22 = name.charAt(0);
            if (ch22 == 'c') {
                field = "createDocumentFragment";
                key = -8;
            } else
            if (ch22 == 'g') {
                field = "getElementsByTagNameNS";
                key = -19;
            }
            break;
          case 21:
            char ch21 = name.charAt(0);
            if (ch21 == 'c') {
                field = "createEntityReference";
                key = -12;
            } else
            if (ch21 == 't') {
                field = "transformNodeToObject";
                key = -27;
            }
            break;
          case 26:
            field = "createElementWithNameSpace";
            key = -11;
            break;
          case 16:
            field = "removeStyleSheet";
            key = -24;
            break;
          case 15:
            // Position 6 separates createAttribute, createElementNS and documentElement ('A', 'E',
            // 'n').
            char ch15 = name.charAt(6);
            if (ch15 == 'A') {
                field = "createAttribute";
                key = -4;
            } else
            if (ch15 == 'E') {
                field = "createElementNS";
                key = -10;
            } else
            if (ch15 == 'n') {
                field = "documentElement";
                key = 12;
            }
            break;
          case 14:
            char ch14 = name.charAt(0);
            if (ch14 == 'c') {
                field = "createTextNode";
                key = -15;
            } else
            if (ch14 == 'd') {
                field = "defaultCharset";
                key = 9;
            } else
            if (ch14 == 'g') {
                field = "getElementById";
                key = -16;
            } else
            if (ch14 == 'i') {
                field = "implementation";
                key = 21;
            }
            break;
          case 13:
            // Position 6 separates createComment, createElement, transformNode and addStyleSheet
            // ('C', 'E', 'o', 'l').
            char ch13 = name.charAt(6);
            if (ch13 == 'C') {
                field = "createComment";
                key = -7;
            } else
            if (ch13 == 'E') {
                field = "createElement";
                key = -9;
            } else
            if (ch13 == 'o') {
                field = "transformNode";
                key = -26;
            } else
            if (ch13 == 'l') {
                field = "addStyleSheet";
                key = -1;
            }
            break;
          case 11:
            char ch11 = name.charAt(0);
            if (ch11 == 'c') {
                field = "createEvent";
                key = -13;
            } else
            if (ch11 == 'd') {
                field = "defaultView";
                key = 10;
            } else
            if (ch11 == 's') {
                field = "styleSheets";
                key = 35;
            }
            break;
          case 10:
            char ch10 = name.charAt(0);
            if (ch10 == 'a') {
                field = "alinkColor";
                key = 2;
            } else
            if (ch10 == 'v') {
                field = "vlinkColor";
                key = 38;
            } else
            if (ch10 == 'p') {
                field = "parseError";
                key = 29;
            } else
            if (ch10 == 'i') {
                field = "importNode";
                key = -20;
            } else
            if (ch10 == 'r') {
                // readyState and resolveURL share their length and first letter, so the last
                // character, 'e' or 'L', decides.
                char tenth = name.charAt(9);
                if (tenth == 'e') {
                    field = "readyState";
                    key = 30;
                } else
                if (tenth == 'L') {
                    field = "resolveURL";
                    key = -25;
                }
            }
            break;
          case 9:
            char ch9 = name.charAt(0);
            if (ch9 == 'e') {
                field = "errorCode";
                key = 14;
            } else
            if (ch9 == 'l') {
                field = "linkColor";
                key = 23;
            }
            else if (ch9 == 's') {
                field = "selection";
                key = 33;
            }
            break;
          case 8:
            // Position 4 separates location, referrer, nodeType and nodeName ('t', 'r', 'T', 'N').
            char ch8 = name.charAt(4);
            if (ch8 == 't') {
                field = "location";
                key = 25;
            } else
            if (ch8 == 'r') {
                field = "referrer";
                key = 32;
            } else
            if (ch8 == 'T') {
                field = "nodeType";
                key = 28;
            } else
            if (ch8 == 'N') {
                field = "nodeName";
                key = 27;
            }
            break;
          case 7:
            char ch7 = name.charAt(0);
            if (ch7  == 'a') {
                char second = name.charAt(1);
                if (second == 'n') {
                    field = "anchors";
                    key = 4;
                } else
                if (second == 'p') {
                    field = "applets";
                    key = 5;
                }
            } else
            if (ch7 == 'b') {
                field = "bgColor";
                key = 6;
            } else
            if (ch7 == 'd') {
                field = "doctype";
                key = 11;
            } else
            if (ch7 == 'f') {
                field = "fgColor";
                key = 15;
            } else
            if (ch7 == 'l') {
                field = "loadXML";
                key = -22;
            } else
            if (ch7 == 'w') {
                field = "writeln";
                key = -29;
            }
            break;
          case 12:
            field = "lastModified";
            key = 22;
            break;
          case 6:
            char ch6 = name.charAt(0);
            if (ch6 == 'c') {
                field = "cookie";
                key = 8;
            } else
            if (ch6 == 'd') {
                field = "domain";
                key = 13;
            } else
            if (ch6 == 'f') {
                field = "frames";
                key = 17;
            } else
            if (ch6 == 'h') {
                field = "height";
                key = 19;
            } else
            if (ch6 == 'i') {
                field = "images";
                key = 20;
            } else
            if (ch6 == 'r') {
                field = "reason";
                key = 31;
            }
            break;
          case 4:
            char ch4 = name.charAt(0);
            if (ch4 == 'b') {
                field = "body";
                key = 7;
            } else
            if (ch4 == 'h') {
                field = "head";
                key = 18;
            } else
            if (ch4 == 'l') {
                field = "load";
                key = -21;
            } else
            if (ch4 == 'o') {
                field = "open";
                key = -23;
            } else
            if (ch4 == 'm') {
                field = "maps";
                key = 26;
            }
            break;
          case 5:
            int ch5 = name.charAt(2);
            if (ch5 == 'e') {
                field = "clear";
                key = -2;
            } else
            if (ch5 == 'd') {
                field = "width";
                key = 39;
            } else
            if (ch5 == 'i') {
                field = "write";
                key = -28;
            }  else
            if (ch5 == 'o') {
                field = "close";
                key = -3;
            } else
            if (ch5 == 'r') {
                field = "forms";
                key = 16;
            } else
            if (ch5 == 't') {
                field = "title";
                key = 36;
            } else
            if (ch5 == 'y') {
                field = "async";
                key = 1;
            } else
            if (ch5 == 'n') {
                field = "links";
                key = 24;
            }
            break;
          case 3:
            char ch3 = name.charAt(0);
            if (ch3 == 'a') {
                field = "all";
                key = 3;
            } else
            if (ch3 == 'S') {
                field = "SRC";
                key = 34;
            } else
            if (ch3 == 'U') {
                field = "URL";
                key = 37;
            }
            break;
        }
        // The identity test skips equals when the caller passed the very same String instance,
        // such as an interned literal. Any other name is compared in full, so the position checks
        // alone never accept a name.
        if (field != null && name != field) {
            if (!field.equals(name)) {
                key = 0; // Not the field we want
            }
        }
        return key;
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, so callers see an unchecked Error
     * instead of a checked exception.
     */
    static Class classForName(String clsName) {
        try {
            return Class.forName(clsName);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    //
    // DOM Level 3 Document
    //

    private String xmlVersion = "1.0";
    /**
     * Stored values for the DOM Level 3 accessors below; nothing else in this class reads them.
     */
    private boolean xmlStandalone;
    private boolean strictErrorChecking = true;
    private String documentURI;

    /**
     * The charset given to setDefaultCharset, or null before that method has run.
     */
    public String getInputEncoding() {
        return defaultCharset;
    }

    public String getXmlEncoding() {
        return null;
    }

    public boolean getXmlStandalone() {
        return xmlStandalone;
    }

    public void setXmlStandalone(boolean xmlStandalone) {
        this.xmlStandalone = xmlStandalone;
    }

    public String getXmlVersion() {
        return xmlVersion;
    }

    public void setXmlVersion(String xmlVersion) {
        this.xmlVersion = xmlVersion;
    }

    public boolean getStrictErrorChecking() {
        return strictErrorChecking;
    }

    public void setStrictErrorChecking(boolean strictErrorChecking) {
        this.strictErrorChecking = strictErrorChecking;
    }

    public String getDocumentURI() {
        return documentURI;
    }

    public void setDocumentURI(String documentURI) {
        this.documentURI = documentURI;
    }

    /**
     * adoptNode and renameNode both throw NOT_SUPPORTED_ERR whatever their arguments.
     */
    public Node adoptNode(Node source) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "adoptNode");
    }

    public org.w3c.dom.DOMConfiguration getDomConfig() {
        return null;
    }

    public void normalizeDocument() {
        normalize();
    }

    public Node renameNode(Node n, String namespaceURI, String qualifiedName) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "renameNode");
    }

    /**
     * Must be paired with unlockForLayout on the same thread. The lock is reentrant, so a thread
     * that locks twice must unlock twice before another thread can take it.
     */
    void lockForLayout() {
        layoutLock.lock();
    }

    /**
     * ReentrantLock throws IllegalMonitorStateException when the calling thread does not hold the
     * lock.
     */
    void unlockForLayout() {
        layoutLock.unlock();
    }

    /**
     * All elements of the document; the layout clears their painter boxes.
     */
    NodeList getObjectElements() {
        return new DNodeList(this, DNodeList.ALL);
    }
}
