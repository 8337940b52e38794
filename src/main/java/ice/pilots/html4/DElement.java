/*
 * Implements the HTML DOM element on top of the id-keyed attribute list it inherits from DNode.
 * The string and namespace DOM methods turn a name into an id and fall through to the int-keyed
 * getAttribute and setAttribute. Changes made with notification reach onDAttrValueChange, which
 * bumps the document's change counter and tells the element's object painter. Script access goes
 * through getDynamicValue, setDynamicValue and execDynamicMethod, which look the member name up in
 * the static MEMBERS table and dispatch on the sign of its id. innerHTML serializes the children
 * recursively or replaces them with parsed markup, and the offset properties ask the document's
 * view for positions and sizes.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.html.HTMLElement;

/**
 * Element of the DOM tree. Attributes are kept by id (see Names); the
 * string-keyed DOM methods resolve the name first.
 */
public class DElement extends DNode implements Element, HTMLElement {

    /**
     * Prefixed tag name of an XML element, null otherwise.
     */
    String qualifiedName;

    /**
     * The box laid out for this element, null if none.
     */
    CSSBox box;

    /**
     * Style of the style attribute, created on first use.
     */
    DStyleDeclaration inlineStyle;

    /**
     * Index of this element in the document's all collection.
     */
    int listIndex;

    /**
     * True for elements the parser created to repair the tree.
     */
    private boolean synthetic;

    /**
     * Embedded object (frame, object, applet) attached to this element.
     */
    private EmbeddedObject embeddedObject;

    protected DElement(DDocument doc, int nameId) {
        super(doc, nameId);
    }

//{{{ attributes by id

    /**
     * Sets the attributes of a new element, without change notification.
     */
    void initialize(int[] ids, String[] values, int count) {
        // Only the first count slots are read, whatever the array lengths, and a negative id skips
        // its slot, so callers may leave unresolved names in the arrays.
        for (int i = 0; i < count; i++) {
            if (ids[i] >= 0) {
                setDAttr(ids[i], values[i], false);
            }
        }
    }

    public String getAttribute(int id) {
        // Values are stored as objects, so a non-string value is returned through toString and a
        // caller always gets a String or null.
        Object value = getDAttrValueOrNull(id);
        return (value == null || value instanceof String) ? (String)value : value.toString();
    }

    /**
     * Sets an attribute; a null value removes it.
     */
    public void setAttribute(int id, String value) {
        // Both branches pass true, so removing and setting notify alike.
        if (value == null) {
            removeDAttr(id, true);
        } else {
            setDAttr(id, value, true);
        }
    }

    /**
     * Gets an attribute as an integer, -1 if it is missing or not a number.
     */
    public int getAttributeAsInt(String name) {
        // The name is resolved to an id first, and the value is trimmed, so " 12 " gives 12 while
        // "12px" throws and falls to -1; a stored "-1" cannot be told from a missing attribute.
        String value = getAttribute(name);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
            }
        }
        return -1;
    }

    /**
     * Copies the attributes of another element into this one.
     */
    void adopt(DElement from) {
        // Uses replace = true, so attributes of from overwrite same-id attributes already here.
        adopt(from, true);
    }

    /**
     * Copies the attributes of another element into this one; existing
     * attributes are kept unless replace is set.
     */
    void adopt(DElement from, boolean replace) {
        // Walks the source's linked attribute list and copies the object value rather than the
        // string, so non-string values keep their type; false suppresses change notification.
        for (DAttr a = from.getDAttrListHead(); a != null; a = a.next) {
            // With replace false an existing attribute wins: if this has width 10 and from has
            // width 20, width stays 10.
            if (replace || getDAttr(a.nameId) == null) {
                setDAttr(a.nameId, a.getObjectValue(), false);
            }
        }
    }

    /**
     * Gets the attributes as a table of lower case names to values.
     */
    Hashtable getParams() {
        // Names are lower-cased, so two attributes differing only in case share a key and the
        // later one in the list wins; null names or values are skipped, which Hashtable would
        // reject anyway.
        Hashtable params = new Hashtable();
        for (DAttr a = getDAttrListHead(); a != null; a = a.next) {
            String name = a.getName();
            String value = a.getValue();
            if (name != null && value != null) {
                params.put(name.toLowerCase(), value);
            }
        }
        return params;
    }

    /**
     * The key of the element in a collection's named index: its id, else its name (maps, anchors
     * and images are looked up by name).
     */
    String getElementId() {
        // Attribute 50 is the one getId reads; the name attribute 63 is used only when it is
        // absent.
        String id = getAttribute(50);
        return id != null ? id : getAttribute(63);
    }

    /**
     * Name of a form control, for the form data.
     */
    String getDName() {
        return getAttribute(63);
    }

    protected Object script_getName() {
        // Returns the DynamicObject.NOT_FOUND marker instead of null when there is no name
        // attribute.
        String name = getAttribute(63);
        return (name != null) ? name : DynamicObject.NOT_FOUND;
    }

    protected void onDAttrValueChange(DAttr a) {
        // An element without a document gets no notification and counts no change.
        if (doc == null) {
            return;
        }
        // Every notified attribute change bumps the document's changeCount, whether or not a
        // painter exists.
        doc.changeCount += 1;
        ThePilot pilot = doc.pilot;
        if (pilot != null && pilot.objectPool != null) {
            // Only an element that has a painter in the pilot's object pool is told about the
            // changed attribute.
            ObjectPainter painter = pilot.objectPool.getNodePainter(this);
            if (painter != null) {
                painter.onElementAttrChange(this, a);
            }
        }
    }

//}}}

//{{{ flags

    boolean getSynthetic() {
        return synthetic;
    }

    void setSynthetic(boolean synthetic) {
        this.synthetic = synthetic;
    }

    /**
     * Links, areas, enabled form controls (not hidden inputs) and elements
     * with a tabindex can take the focus.
     */
    boolean isFocusable() {
        // Each listed tag returns from its own case, so the tabindex check at the end applies only
        // to other tags; an INPUT whose attribute 111 is "hidden" in any case is never focusable.
        switch (nameId) {
            case 1: // A
                return getAttribute(46) != null;
            case 6: // AREA
                return getAttribute(64) == null;
            case 15: // BUTTON
            case 47: // INPUT
            case 71: // SELECT
            case 82: // TEXTAREA
                // The four control tags share this test; the nameId == 47 part singles out INPUT.
                return getAttribute(38) == null
                    && !(nameId == 47 && "hidden".equalsIgnoreCase(getAttribute(111)));
        }
        return getAttribute(107) != null;
    }

    boolean isFormControl() {
        // Decided by subclass alone, not by tag id.
        return this instanceof FormTypeElement;
    }

    /**
     * Elements whose box gets an object painter (form controls other than BUTTON, whose content
     * is laid out, img, iframe, object, applet, marquee); CSSLayout then looks up their usemap.
     */
    boolean isMapContainer() {
        // nameId 15 is the BUTTON of isFocusable, the only form control left out.
        return (isFormControl() && nameId != 15) || nameId == 46 || nameId == 45 || nameId == 60 || nameId == 5 || nameId == 93;
    }

//}}}

//{{{ style and embedding

    public DStyleDeclaration getStyle() {
        // Created once and then the same object is returned on every later call.
        if (inlineStyle == null) {
            inlineStyle = DOM.getInstance().createDStyleDeclaration(null, this);
        }
        return inlineStyle;
    }

    void attachObject(EmbeddedObject obj) {
        // Replaces any earlier object; passing null detaches it.
        embeddedObject = obj;
    }

    /**
     * The document shown by the attached object, null if none.
     */
    Object getEmbeddedDocument() {
        // Read into a local once so the null test and the call use the same reference.
        EmbeddedObject obj = embeddedObject;
        return (obj != null) ? obj.getDocumentObject() : null;
    }

//}}}

//{{{ DOM Node and Element

    public String getTagName() {
        // A prefixed XML name takes precedence over the name table lookup by nameId.
        if (qualifiedName != null) {
            return qualifiedName;
        }
        return DDocument.names.getTagName(nameId);
    }

    public String getNodeName() {
        return getTagName();
    }

    public short getNodeType() {
        return Node.ELEMENT_NODE;
    }

    public NamedNodeMap getAttributes() {
        // A new map wrapping this element is built on each call.
        return new DAttrMap(this);
    }

    public String getLocalName() {
        // Keeps what follows the first colon, so "svg:rect" gives "rect"; a name without a colon
        // is returned whole.
        String name = getTagName();
        int p = (name != null) ? name.indexOf(':') : -1;
        return (p >= 0) ? name.substring(p + 1) : name;
    }

    public String getPrefix() {
        // Only qualifiedName is checked, so elements named from the table have no prefix; p > 0
        // also makes ":a" prefixless.
        int p = (qualifiedName != null) ? qualifiedName.indexOf(':') : -1;
        return (p > 0) ? qualifiedName.substring(0, p) : null;
    }

    public String getNamespaceURI() {
        // Namespace id 3, and any namespace whose URI is empty, yields null.
        int ns = DDocument.names.getTagNamespaceId(nameId);
        String uri = (ns == 3) ? "" : DDocument.names.getNamespaceURI(ns);
        return "".equals(uri) ? null : uri;
    }

    public String getAttribute(String name) {
        // String names go through attrNameToId before the id-keyed lookup.
        return getAttribute(attrNameToId(name));
    }

    public void setAttribute(String name, String value) {
        setAttribute(attrNameToId(name), value);
    }

    public void removeAttribute(String name) {
        removeDAttr(attrNameToId(name), true);
    }

    public boolean hasAttribute(String name) {
        return getDAttr(attrNameToId(name)) != null;
    }

    public Attr getAttributeNode(String name) {
        return getDAttr(attrNameToId(name));
    }

    public Attr setAttributeNode(Attr newAttr) {
        // Attr objects of other implementations are not inserted; null comes back and nothing
        // changes.
        return (newAttr instanceof DAttr) ? setDAttr((DAttr)newAttr, true) : null;
    }

    public Attr removeAttributeNode(Attr oldAttr) {
        return (oldAttr instanceof DAttr) ? removeDAttr((DAttr)oldAttr, true) : null;
    }

    public NodeList getElementsByTagName(String name) {
        return new DNodeList(this, name);
    }

    private int attrNameToIdNS(String namespaceURI, String localName) {
        // The URI picks a namespace id and the local name is then resolved within that namespace.
        int ns = DDocument.names.getNamespace(namespaceURI);
        return DDocument.names.getAttrId(ns, localName);
    }

    public String getAttributeNS(String namespaceURI, String localName) {
        return getAttribute(attrNameToIdNS(namespaceURI, localName));
    }

    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) {
        setAttribute(attrNameToIdNS(namespaceURI, qualifiedName), value);
    }

    public void removeAttributeNS(String namespaceURI, String localName) {
        removeDAttr(attrNameToIdNS(namespaceURI, localName), true);
    }

    public Attr getAttributeNodeNS(String namespaceURI, String localName) {
        return getDAttr(attrNameToIdNS(namespaceURI, localName));
    }

    public Attr setAttributeNodeNS(Attr newAttr) {
        return setAttributeNode(newAttr);
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        // The namespace argument is not consulted; matching is by localName alone.
        return getElementsByTagName(localName);
    }

    public boolean hasAttributeNS(String namespaceURI, String localName) {
        return getDAttr(attrNameToIdNS(namespaceURI, localName)) != null;
    }

    public TypeInfo getSchemaTypeInfo() {
        return null;
    }

    public void setIdAttribute(String name, boolean isId) {
        // Each of the three setIdAttribute forms always throws NOT_SUPPORTED_ERR.
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, name);
    }

    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, localName);
    }

    public void setIdAttributeNode(Attr idAttr, boolean isId) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, null);
    }

//}}}

//{{{ HTMLElement

    public String getId() { return getAttribute(50); }
    /**
     * These HTMLElement properties read and write fixed attribute ids; setting null removes the
     * attribute through setAttribute(int, String).
     */
    public void setId(String v) { setAttribute(50, v); }
    public String getTitle() { return getAttribute(110); }
    public void setTitle(String v) { setAttribute(110, v); }
    public String getLang() { return getAttribute(53); }
    public void setLang(String v) { setAttribute(53, v); }
    public String getDir() { return getAttribute(37); }
    public void setDir(String v) { setAttribute(37, v); }
    public String getClassName() { return getAttribute(21); }
    public void setClassName(String v) { setAttribute(21, v); }
    public String getName() { return getAttribute(63); }
    public void setName(String v) { setAttribute(63, v); }

//}}}

//{{{ markup

    /**
     * The markup of the children of this element.
     */
    public String getInnerHTML() {
        StringBuffer buf = new StringBuffer();
        // Children are visited in order through first and next, each serialized with its whole
        // subtree.
        for (DNode n = first; n != null; n = n.next) {
            appendMarkup(n, buf);
        }
        return buf.toString();
    }

    /**
     * Replaces the children of this element with the parsed markup.
     */
    public void setInnerHTML(String html) {
        // The loop ends only once removeDChild has unlinked every child so that first becomes
        // null.
        while (first != null) {
            removeDChild(first);
        }
        // Null or empty markup, or an element without a document, leaves the element with no
        // children.
        if (html != null && html.length() > 0 && doc != null) {
            doc.parseFragment(this, html);
        }
    }

    private static void appendMarkup(DNode n, StringBuffer buf) {
        // Nodes that are neither text nor elements add nothing to the markup.
        if (n instanceof DTextNode) {
            appendEscaped(((DTextNode)n).getData(), buf);
        } else if (n instanceof DElement) {
            String tag = ((DElement)n).getTagName();
            // An element without a tag name is dropped together with its whole subtree.
            if (tag == null) {
                return;
            }
            buf.append('<').append(tag);
            for (DAttr a = n.getDAttrListHead(); a != null; a = a.next) {
                // Attributes are written in list order, always double-quoted, with their values
                // escaped.
                buf.append(' ').append(a.getName()).append("=\"");
                appendEscaped(a.getValue(), buf);
                buf.append('"');
            }
            buf.append('>');
            for (DNode c = n.first; c != null; c = c.next) {
                appendMarkup(c, buf);
            }
            // Tag ids in this list get no end tag; among them 6 and 47, which isFocusable marks as
            // AREA and INPUT.
            switch (n.nameId) {
                // elements without content have no end tag
                case 6: case 8: case 9: case 14: case 20: case 33: case 42:
                case 46: case 47: case 49: case 54: case 57: case 65:
                    break;
                default:
                    buf.append("</").append(tag).append('>');
            }
        }
    }

    public static void appendEscaped(String s, StringBuffer buf) {
        // A null string appends nothing.
        if (s == null) {
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only these four characters are escaped, so "a<b & \"c\"" becomes "a&lt;b &amp;
            // &quot;c&quot;"; apostrophes pass unchanged.
            switch (c) {
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '&': buf.append("&amp;"); break;
                case '"': buf.append("&quot;"); break;
                default: buf.append(c);
            }
        }
    }

//}}}

//{{{ DynamicObject

    public Object getDynamicValue(String name, DynEnv env) {
        // A negative id names a method, which is returned wrapped by env; a positive id is a
        // property; 0 means unknown and goes to DNode.
        int id = memberId(name);
        if (id < 0) {
            return env.wrapMethod(this, name);
        } else if (id > 0) {
            return getDynamicValue(id, env);
        } else {
            return super.getDynamicValue(name, env);
        }
    }

    public int setDynamicValue(String name, Object value, DynEnv env) {
        int id = memberId(name);
        if (id < 0) {
            // Assigning to a method name is ignored rather than passed on.
            return SETD_IGNORE;
        } else if (id > 0) {
            return setDynamicValue(id, value, env);
        } else {
            return super.setDynamicValue(name, value, env);
        }
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        int id = memberId(name);
        // Only method ids are dispatched here; calling a property name or an unknown name goes to
        // DNode.
        if (id < 0) {
            return execDynamicMethod(id, args, env);
        } else {
            return super.execDynamicMethod(name, args, env);
        }
    }

    private Object getDynamicValue(int id, DynEnv env) {
        // Ids are positions in the property array of MEMBERS plus one; all 14 have a case, so the
        // null below is not reached from getDynamicValue(String, DynEnv).
        switch (id) {
            case 1: return getId();
            case 2: return getClassName();
            case 3: return getTitle();
            case 4: return getLang();
            case 5: return getDir();
            case 6: return getTagName();
            case 7: return getStyle();
            case 8: return script_getName();
            case 9: return getInnerHTML();
            case 10: return getOffsetParent();
            case 11: return env.wrapInt(getOffset(0));
            case 12: return env.wrapInt(getOffset(1));
            case 13: return env.wrapInt(getOffset(2));
            case 14: return env.wrapInt(getOffset(3));
        }
        return null;
    }

    private int setDynamicValue(int id, Object value, DynEnv env) {
        switch (id) {
            // Script values are converted by env.toStr before the setter runs.
            case 1: setId(env.toStr(value)); return SETD_OK;
            case 2: setClassName(env.toStr(value)); return SETD_OK;
            case 3: setTitle(env.toStr(value)); return SETD_OK;
            case 4: setLang(env.toStr(value)); return SETD_OK;
            case 5: setDir(env.toStr(value)); return SETD_OK;
            case 8: setName(env.toStr(value)); return SETD_OK;
            case 9: setInnerHTML(env.toStr(value)); return SETD_OK;
        }
        // tagName, style and the offsets are read only
        return SETD_IGNORE;
    }

    private Object execDynamicMethod(int id, Object[] args, DynEnv env) {
        // Ids -1 to -7 follow the order of the methods array in MEMBERS.
        switch (id) {
            case -1: // getAttribute
                return getAttribute(env.toStr(args, 0));
            case -2: // setAttribute
                setAttribute(env.toStr(args, 0), env.toStr(args, 1));
                break;
            case -3: // removeAttribute
                removeAttribute(env.toStr(args, 0));
                break;
            case -4: // getElementsByTagName
                return getElementsByTagName(env.toStr(args, 0));
            case -5: // focus
            case -6: // blur
            case -7: // click
            {
                // focus, blur and click need the document's view; without a document or view they
                // do nothing and still return void.
                TheView view = (doc != null) ? doc.getDomView() : null;
                if (view != null) {
                    if (id == -5) view.onNodeEnter(this);
                    else if (id == -6) view.onNodeExit(this);
                    else view.fireUiEvent(this);
                }
                break;
            }
        }
        // Every case except getAttribute and getElementsByTagName ends here with the env's void
        // value.
        return env.wrapVoid();
    }

    /**
     * The element the offsets are measured from: the enclosing body,
     * table or cell.
     */
    private DElement getOffsetParent() {
        TheView view = (doc != null) ? doc.getDomView() : null;
        // The enclosing element is found by the view, so it is null without a document or view.
        return (view != null) ? view.findEnclosingElement(this) : null;
    }

    /**
     * offsetLeft (0), offsetTop (1), offsetWidth (2), offsetHeight (3).
     */
    private int getOffset(int which) {
        // Without a view all four offsets are 0.
        TheView view = (doc != null) ? doc.getDomView() : null;
        if (view == null) {
            return 0;
        }
        // Width and height come straight from the view's bounds rectangle and are not made
        // relative.
        if (which >= 2) {
            Rectangle r = new Rectangle();
            view.getNodeBounds(this, r);
            return (which == 2) ? r.width : r.height;
        }
        Point p = new Point();
        // Left and top are the element's position minus that of its offset parent: element at
        // (120, 300) and parent at (100, 250) give offsetLeft 20 and offsetTop 50.
        view.findPosition(this, p);
        DElement parent = getOffsetParent();
        // With no parent, or when the element is its own parent, the view's position is returned
        // unchanged.
        if (parent != null && parent != this) {
            Point pp = new Point();
            view.findPosition(parent, pp);
            p.x -= pp.x;
            p.y -= pp.y;
        }
        return (which == 0) ? p.x : p.y;
    }

    /**
     * Filled once by the static block below and only read afterwards.
     */
    private static final Hashtable MEMBERS = new Hashtable();
    static {
        String[] names = {
            "id", "className", "title", "lang", "dir", "tagName", "style", "name",
            "innerHTML", "offsetParent", "offsetLeft", "offsetTop", "offsetWidth", "offsetHeight"
        };
        for (int i = 0; i < names.length; i++) {
            // Properties get ids 1 to 14 in array order, so "id" is 1 and "offsetHeight" is 14.
            MEMBERS.put(names[i], new Integer(i + 1));
        }
        String[] methods = {
            "getAttribute", "setAttribute", "removeAttribute", "getElementsByTagName",
            "focus", "blur", "click"
        };
        for (int i = 0; i < methods.length; i++) {
            // Methods get ids -1 to -7 in array order, so "getAttribute" is -1 and "click" is -7.
            MEMBERS.put(methods[i], new Integer(-(i + 1)));
        }
    }

    /**
     * Positive ids are properties, negative ids are methods, 0 is unknown.
     */
    private static int memberId(String name) {
        Integer id = (Integer)MEMBERS.get(name);
        // Unknown names give 0, an id the table never holds.
        return (id != null) ? id.intValue() : 0;
    }

//}}}
}
