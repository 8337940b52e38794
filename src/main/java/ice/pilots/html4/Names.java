package ice.pilots.html4;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Table of namespace, tag and attribute identifiers shared by all documents.
 * <p>
 * Tag and attribute ids of the HTML namespace (3) are the alphabetical
 * element and attribute indexes of HTML 4.01 (1-based), followed by a few
 * extras. HTML names are matched ignoring case. Names of other namespaces,
 * and attribute names not in the table, are given new ids on first use.
 * <p>
 * Namespace ids: 0 no namespace (XML), 1 xml, 2 xmlns, 3 HTML.
 * Unprefixed attributes have no namespace, so namespaces 0 and 3 share
 * one attribute table (HTML names matched ignoring case, XML names as
 * written).
 */
public final class Names {

    private static final String[] HTML_TAGS = {
        null,
        "A", "ABBR", "ACRONYM", "ADDRESS", "APPLET", "AREA", "B", "BASE", "BASEFONT", "BDO",
        "BIG", "BLOCKQUOTE", "BODY", "BR", "BUTTON", "CAPTION", "CENTER", "CITE", "CODE", "COL",
        "COLGROUP", "DD", "DEL", "DFN", "DIR", "DIV", "DL", "DT", "EM", "FIELDSET",
        "FONT", "FORM", "FRAME", "FRAMESET", "H1", "H2", "H3", "H4", "H5", "H6",
        "HEAD", "HR", "HTML", "I", "IFRAME", "IMG", "INPUT", "INS", "ISINDEX", "KBD",
        "LABEL", "LEGEND", "LI", "LINK", "MAP", "MENU", "META", "NOFRAMES", "NOSCRIPT", "OBJECT",
        "OL", "OPTGROUP", "OPTION", "P", "PARAM", "PRE", "Q", "S", "SAMP", "SCRIPT",
        "SELECT", "SMALL", "SPAN", "STRIKE", "STRONG", "STYLE", "SUB", "SUP", "TABLE", "TBODY",
        "TD", "TEXTAREA", "TFOOT", "TH", "THEAD", "TITLE", "TR", "TT", "U", "UL",
        "VAR",
        // 92 is the text node, 95 an inline container: neither has a tag name
        null, "MARQUEE", "XML", null
    };

    private static final String[] HTML_ATTRS = {
        null,
        "abbr", "accept-charset", "accept", "accesskey", "action", "align", "alink", "alt", "archive", "axis",
        "background", "bgcolor", "border", "cellpadding", "cellspacing", "char", "charoff", "charset", "checked", "cite",
        "class", "classid", "clear", "code", "codebase", "codetype", "color", "cols", "colspan", "compact",
        "content", "coords", "data", "datetime", "declare", "defer", "dir", "disabled", "enctype", "face",
        "for", "frame", "frameborder", "headers", "height", "href", "hreflang", "hspace", "http-equiv", "id",
        "ismap", "label", "lang", "language", "link", "longdesc", "marginheight", "marginwidth", "maxlength", "media",
        "method", "multiple", "name", "nohref", "noresize", "noshade", "nowrap", "object", "onblur", "onchange",
        "onclick", "ondblclick", "onfocus", "onkeydown", "onkeypress", "onkeyup", "onload", "onmousedown", "onmousemove", "onmouseout",
        "onmouseover", "onmouseup", "onreset", "onselect", "onsubmit", "onunload", "profile", "prompt", "readonly", "rel",
        "rev", "rows", "rowspan", "rules", "scheme", "scope", "scrolling", "selected", "shape", "size",
        "span", "src", "standby", "start", "style", "summary", "tabindex", "target", "text", "title",
        "type", "usemap", "valign", "value", "valuetype", "version", "vlink", "vspace", "width",
        "event", "onhelp", "oncontextmenu"
    };

    /**
     * The one shared instance (declared after the tables it is built from).
     */
    public static final Names DEFAULT = new Names();

    /** namespace URIs by id */
    private final Vector namespaces = new Vector();

    /** tag names and their namespaces by id */
    private final Vector tagNames = new Vector();
    private final Vector tagSpaces = new Vector();
    /** key (namespace + ' ' + name) to tag id */
    private final Hashtable tagIds = new Hashtable();

    /** attribute names and their namespaces by id */
    private final Vector attrNames = new Vector();
    private final Vector attrSpaces = new Vector();
    /** key (namespace + ' ' + name) to attribute id */
    private final Hashtable attrIds = new Hashtable();

    private Names() {
        namespaces.addElement("");
        namespaces.addElement("http://www.w3.org/XML/1998/namespace");
        namespaces.addElement("http://www.w3.org/2000/xmlns/");
        namespaces.addElement("http://www.w3.org/1999/xhtml");
        Integer html = new Integer(3);
        for (int i = 0; i < HTML_TAGS.length; i++) {
            tagNames.addElement(HTML_TAGS[i]);
            tagSpaces.addElement(html);
            if (HTML_TAGS[i] != null) {
                tagIds.put("3 " + HTML_TAGS[i], new Integer(i));
            }
        }
        tagIds.put("3 EMBED", new Integer(45));
        for (int i = 0; i < HTML_ATTRS.length; i++) {
            attrNames.addElement(HTML_ATTRS[i]);
            attrSpaces.addElement(html);
            if (HTML_ATTRS[i] != null) {
                attrIds.put("3 " + HTML_ATTRS[i], new Integer(i));
            }
        }
    }

    /**
     * Gets the id of a namespace URI; an unknown URI is given a new id.
     * Returns -1 for null.
     */
    public synchronized int getNamespace(String uri) {
        if (uri == null) {
            return -1;
        }
        int ns = namespaces.indexOf(uri);
        if (ns < 0) {
            ns = namespaces.size();
            namespaces.addElement(uri);
        }
        return ns;
    }

    /**
     * Gets the URI of a namespace id, "" for none.
     */
    public synchronized String getNamespaceURI(int ns) {
        return (ns > 0 && ns < namespaces.size()) ? (String)namespaces.elementAt(ns) : "";
    }

    /**
     * Gets the id of a tag. HTML tags (namespace 3) are matched ignoring
     * case, and an unknown HTML tag gives -1; tags of other namespaces are
     * given new ids.
     */
    public synchronized int getTagId(int ns, String name) {
        if (name == null || ns < 0) {
            return -1;
        }
        if (ns == 3) {
            Integer id = (Integer)tagIds.get("3 " + name.toUpperCase());
            return (id != null) ? id.intValue() : -1;
        }
        String key = ns + " " + name;
        Integer id = (Integer)tagIds.get(key);
        if (id == null) {
            id = new Integer(tagNames.size());
            tagNames.addElement(name);
            tagSpaces.addElement(new Integer(ns));
            tagIds.put(key, id);
        }
        return id.intValue();
    }

    public int getTagId(int ns, char[] buf, int offset, int len) {
        return getTagId(ns, new String(buf, offset, len));
    }

    /**
     * Gets the name of a tag id, upper case for HTML; null if unknown.
     */
    public synchronized String getTagName(int tagId) {
        return (tagId > 0 && tagId < tagNames.size()) ? (String)tagNames.elementAt(tagId) : null;
    }

    /**
     * Gets the namespace id of a tag id.
     */
    public synchronized int getTagNamespaceId(int tagId) {
        return (tagId > 0 && tagId < tagSpaces.size()) ? ((Integer)tagSpaces.elementAt(tagId)).intValue() : 0;
    }

    /**
     * Number of tag ids handed out so far; every tag id is below it.
     */
    public synchronized int getNumTags() {
        return tagNames.size();
    }

    /**
     * Gets the id of an attribute name, giving new names new ids.
     * Unprefixed names, and those of namespaces 0 and 3, share one table
     * (namespace 3): a name is looked up as it is,
     * then in lower case; a new name is kept in lower case in HTML (3) and
     * as it is in XML (0).
     */
    public synchronized int getAttrId(int ns, String name) {
        if (name == null) {
            return -1;
        }
        boolean html = (ns == 3);
        if (ns <= 0 || name.indexOf(':') < 0) {
            // unprefixed attributes are in no namespace
            ns = 3;
        }
        Integer id = (Integer)attrIds.get(ns + " " + name);
        if (id == null && ns == 3) {
            id = (Integer)attrIds.get("3 " + name.toLowerCase());
            if (html) {
                name = name.toLowerCase();
            }
        }
        if (id == null) {
            id = new Integer(attrNames.size());
            attrNames.addElement(name);
            attrSpaces.addElement(new Integer(ns));
            attrIds.put(ns + " " + name, id);
        }
        return id.intValue();
    }

    public synchronized String getAttrName(int attrId) {
        return (attrId > 0 && attrId < attrNames.size()) ? (String)attrNames.elementAt(attrId) : null;
    }

    public synchronized int getAttrNamespaceId(int attrId) {
        return (attrId > 0 && attrId < attrSpaces.size()) ? ((Integer)attrSpaces.elementAt(attrId)).intValue() : 3;
    }

    /**
     * Gets the namespace URI of an attribute, "" for none (HTML attributes
     * have none).
     */
    public String getAttrNamespaceURI(int attrId) {
        int ns = getAttrNamespaceId(attrId);
        return (ns == 3) ? "" : getNamespaceURI(ns);
    }
}
