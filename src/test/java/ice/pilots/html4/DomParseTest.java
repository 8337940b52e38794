package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parsing HTML through Lex2 and DOMBuilder into the DOM, with the repairs of HtmlDOMFixer, and
 * the element API on the result.
 */
class DomParseTest {

    static DDocument parse(String html) throws Exception {
        DDocument doc = DOM.getInstance().createDDocument(true);
        Lex2 lex = new Lex2(new DOMBuilder(doc, null));
        lex.setReader(new StringReader(html));
        lex.parse();
        return doc;
    }

    /** Tag names of the element children, e.g. "P,P,TABLE". */
    static String children(DNode parent) {
        StringBuilder sb = new StringBuilder();
        for (DNode n = parent.getFirstDChild(); n != null; n = n.getNextDSibling()) {
            if (n instanceof DElement) {
                if (sb.length() > 0) sb.append(',');
                sb.append(((DElement) n).getTagName());
            }
        }
        return sb.toString();
    }

    @Test
    void parsesAndRepairsTree() throws Exception {
        DDocument doc = parse("<html><head><title>T</title></head><body class=a>"
            + "<p>one<p>two<table><tr><td id=c>cell</td></tr></table>"
            + "<body class=b id=main></body></html>");
        DElement html = (DElement) doc.getDocumentElement();
        assertEquals("HTML", html.getTagName());
        assertEquals("HEAD,BODY", children(html));
        DElement body = doc.getDBody();
        // the unclosed P is closed by the next P; a TABLE is kept inside a P
        assertEquals("P,P", children(body));
        assertEquals("one", ((DElement) body.getFirstDChild()).getInnerText());
        assertEquals("TABLE", children(body.getLastDChild()));
        // TBODY is implied between TABLE and TR
        DNode table = (DNode) doc.getElementsByTagName("table").item(0);
        assertEquals("TBODY", children(table));
        assertEquals("TR", children(table.getFirstDChild()));
        // the second BODY adds its new attributes to the first, keeping the old ones
        assertEquals("main", body.getAttribute("id"));
        assertEquals("a", body.getAttribute("class"));
    }

    @Test
    void findsElementsByIdAndTag() throws Exception {
        DDocument doc = parse("<body><div id=a><span>x</span><SPAN>y</SPAN></div><p id=b>z</p></body>");
        Element a = doc.getElementById("a");
        assertEquals("DIV", a.getTagName());
        assertEquals("P", doc.getElementById("b").getTagName());
        assertNull(doc.getElementById("none"));
        NodeList spans = doc.getElementsByTagName("span");
        assertEquals(2, spans.getLength());
        assertEquals("y", ((DElement) spans.item(1)).getInnerText());
        assertEquals(2, a.getElementsByTagName("SPAN").getLength());
    }

    @Test
    void transformNodeKeepsTheDocumentRoot() throws Exception {
        // the root goes into a fragment for the transform and comes back after it
        DDocument doc = parse("<html><body><p>x</p></body></html>");
        DElement root = doc.getDocumentDElement();
        TransformerFactory old = DOM.getTransformerFactory();
        DOM.setTransformerFactory(() -> new Transformer() {
            public void transform(org.w3c.dom.Node source, org.w3c.dom.Document xsl, java.io.Writer out) {}
            public void transform(org.w3c.dom.Node source, org.w3c.dom.Document xsl, org.w3c.dom.Document result) {}
        });
        try {
            doc.transformNode(null);
        } finally {
            DOM.setTransformerFactory(old);
        }
        assertSame(root, doc.getDocumentElement());
        assertSame(doc, root.getParentNode());
    }

    @Test
    void isindexBeforeAnyOtherTagEndsUpInTheBody() throws Exception {
        DDocument doc = parse("<isindex prompt=Find><p id=p>text</p>");
        assertEquals("P", doc.getElementById("p").getTagName());
        assertEquals(1, doc.getDBody().getElementsByTagName("isindex").getLength());
    }
}
