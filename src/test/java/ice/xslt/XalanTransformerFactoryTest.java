/*
 * Writes an XML page with an xml-stylesheet instruction, and the XSLT sheet it names, into a
 * temporary directory. It then loads the page into a StormBase viewport and checks that the
 * resulting DOM is the transformed HTML. The viewport callback pushes the load outcome onto a
 * queue that the test thread waits on, so the assertions run only after loading has finished.
 */
package ice.xslt;

import static org.junit.jupiter.api.Assertions.*;

import ice.browser.xalan;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportCallback;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Panel;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XSLT through the xalan module: the engine's documents transformed by the JDK's XSLT.
 */
class XalanTransformerFactoryTest {

    static final String XML = "<list><item name='a'>first</item><item name='b'>second</item></list>";
    /**
     * Each item becomes a p whose id is the item's name attribute: name='b' with text 'second'
     * gives id b and the text 'Item b is second'.
     */
    static final String XSL =
        "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:template match='/'><html><body>"
        + "<xsl:for-each select='list/item'><p id='{@name}'>Item <xsl:value-of select='@name'/> is <xsl:value-of select='.'/></p></xsl:for-each>"
        + "</body></html></xsl:template></xsl:stylesheet>";

    @TempDir
    File dir;

    @Test
    void xmlPageWithStyleSheetIsShownTransformed() throws Exception {
        // The xalan module runs before any rendering, so the stylesheet can be applied when the
        // page loads.
        new xalan().run();
        Files.write(new File(dir, "list.xsl").toPath(), XSL.getBytes(StandardCharsets.UTF_8));
        File page = new File(dir, "list.xml");
        Files.write(page.toPath(), ("<?xml version='1.0'?><?xml-stylesheet type=\"text/xsl\" href=\"list.xsl\"?>"
            + XML).getBytes(StandardCharsets.UTF_8));
        final BlockingQueue loads = new LinkedBlockingQueue();
        StormBase base = new StormBase();
        base.setViewportCallback(new ViewportCallback() {
            public void init(StormBase b) {
            }
            public Container createTopLevelContainer(Viewport vp) {
                return new Panel(new BorderLayout());
            }
            public void disposeTopLevelContainer(Viewport vp) {
            }
            public void processViewportMessage(Viewport vp, String type, Object from, Object to) {
                // Only the final contentLoading states, end and error, are queued; if the poll
                // times out it returns null and the end check fails.
                if (type.equals("contentLoading") && (to.equals("end") || to.equals("error")))
                    loads.add(to);
            }
        });
        try {
            // The viewport name ice0 is how the test finds the loaded document afterwards.
            base.renderContent(page.toURI().toURL().toExternalForm(), null, "ice0");
            assertEquals("end", loads.poll(10, TimeUnit.SECONDS));
            Document doc = (Document) base.findViewportByName("ice0").getPilot().getDocumentObject();
            Element p = doc.getElementById("b");
            assertEquals("P", p.getTagName());
            assertEquals("Item b is second", p.getTextContent());
            assertEquals("BODY", p.getParentNode().getNodeName());
        } finally {
            // Disposing in finally releases the engine even when an assertion fails.
            base.dispose();
        }
    }
}
