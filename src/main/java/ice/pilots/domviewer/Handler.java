/*
 * Renders the DOM of a named viewport as an HTML page of nested lists. StormBase instances
 * registered through addStormBase sit in one static Vector shared by all connections. Opening a
 * URL searches them in order for a viewport named by the URL's path, then prints the document tree
 * of each viewport collected under it whose pilot is the html4 ThePilot. The page is built on each
 * getInputStream call and encoded as UTF-8, which matches the declared content type.
 */
package ice.pilots.domviewer;

import ice.pilots.html4.ThePilot;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The "dom:&lt;viewport&gt;" protocol: an HTML view of the DOM tree of the named viewport and of
 * its frames, found in the bases added with addStormBase.
 */
public class Handler extends URLStreamHandler {

    private static Vector bases = new Vector();

    public static void addStormBase(StormBase base) {
        bases.addElement(base);
    }

    protected URLConnection openConnection(URL url) {
        return new URLConnection(url) {
            public void connect() {
                connected = true;
            }

            public String getContentType() {
                return "text/html; charset=UTF-8";
            }

            public InputStream getInputStream() throws IOException {
                connect();
                return new ByteArrayInputStream(page(getURL().getPath()).getBytes("UTF-8"));
            }
        };
    }

    private static String page(String id) throws IOException {
        Viewport top = null;
        // The first base that knows the name wins, and later bases are not asked once top is set;
        // if none knows it, the IOException below ends the request.
        for (int i = 0; i < bases.size() && top == null; i++) {
            top = ((StormBase) bases.elementAt(i)).findViewportByName(id);
        }
        if (top == null) throw new IOException("No viewport " + id);

        StringBuffer s = new StringBuffer();
        s.append("<html><head><title>DOM of ").append(escape(top.getName())).append("</title></head><body>\n");
        Vector all = new Vector();
        // all is filled by getViewAndAllChildren. Only entries whose pilot is a ThePilot get a
        // heading and a tree, and the others are skipped.
        top.getViewAndAllChildren(all);
        for (int i = 0; i < all.size(); i++) {
            Viewport vp = (Viewport) all.elementAt(i);
            if (vp.getPilot() instanceof ThePilot) {
                s.append("<h3>").append(escape(vp.getName())).append(": ")
                 .append(escape(String.valueOf(vp.getLocation()))).append("</h3>\n<ul>\n");
                Node doc = ((ThePilot) vp.getPilot()).getDocument();
                if (doc != null) tree(s, doc);
                s.append("</ul>\n");
            }
        }
        s.append("</body></html>\n");
        return s.toString();
    }

    private static void tree(StringBuffer s, Node node) {
        s.append("<li>");
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            // The start tag is built raw, attributes included, and then escaped as a whole. The
            // page therefore shows <a href="x"> as bold text rather than as a link.
            StringBuffer tag = new StringBuffer("<").append(node.getNodeName());
            NamedNodeMap attrs = node.getAttributes();
            for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
                Node a = attrs.item(i);
                tag.append(' ').append(a.getNodeName()).append("=\"").append(a.getNodeValue()).append('"');
            }
            s.append("<b>").append(escape(tag.append('>').toString())).append("</b>");
        } else if (node.getNodeType() == Node.TEXT_NODE) {
            s.append("\"").append(escape(node.getNodeValue())).append("\"");
        } else {
            s.append("<i>").append(escape(node.getNodeName())).append("</i>");
            if (node.getNodeValue() != null) s.append(' ').append(escape(node.getNodeValue()));
        }
        // Children are printed recursively in an inner list, so the nesting of lists follows the
        // depth of the DOM tree.
        if (node.getFirstChild() != null) {
            s.append("\n<ul>\n");
            for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
                tree(s, c);
            }
            s.append("</ul>");
        }
        s.append("</li>\n");
    }

    /**
     * Replaces <, >, & and the double quote with entities, so that document text is shown as text
     * rather than read as markup.
     */
    private static String escape(String text) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '<') s.append("&lt;");
            else if (c == '>') s.append("&gt;");
            else if (c == '&') s.append("&amp;");
            else if (c == '"') s.append("&quot;");
            else s.append(c);
        }
        return s.toString();
    }
}
