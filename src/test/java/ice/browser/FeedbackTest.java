/*
 * Launches the browser once with the http module against a local server that serves one links page
 * and answers 404 for every other path. The tests then check the inline not-found text in the
 * second viewport, the tooltip drawn for a link's title, the link colours for visited and
 * unvisited targets, and the status label for a large download. All tests share the frame set up
 * in start(). bounds, text, paint and drawnIn read the layout, the DOM and rendered pixels through
 * the pilot of a named viewport.
 */
package ice.browser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static ice.browser.Gui.find;
import static ice.browser.Gui.pilot;
import static ice.browser.Gui.waitFor;
import static ice.browser.Gui.waitForFrame;
import static ice.browser.Gui.waitForWindow;

import com.sun.net.httpserver.HttpServer;
import ice.pilots.html4.DNode;
import ice.pilots.html4.ThePilot;
import ice.pilots.html4.swing.DocView;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;
import ice.storm.StormBase;
import ice.storm.Viewport;
import java.awt.Label;
import java.beans.PropertyChangeEvent;
import java.lang.reflect.Field;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** What the browser shows besides the page: the inline error, tooltips and visited links. */
class FeedbackTest {

    /**
     * Static so one directory serves the whole class; start() points user.home at it.
     */
    @TempDir
    static File dir;
    /**
     * Set once by start() and shared by every test.
     */
    static Frame frame;

    @BeforeAll
    static void start() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        // Port 0 lets the system pick a free port, which is read back to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Only /a.html gets the page; any other path gets a plain-text 404 with body "gone".
            boolean found = x.getRequestURI().getPath().equals("/a.html");
            byte[] body = (found ? "<html><head><title>Links page</title></head><body style='font-size:30px'>"
                    + "<a id=t href='b.html' title='To page B'>BBBBBB</a><br><a id=v href='a.html'>AAAAAA</a>"
                    + "</body></html>" : "gone").getBytes(StandardCharsets.ISO_8859_1);
            x.getResponseHeaders().set("Content-Type", found ? "text/html" : "text/plain");
            x.sendResponseHeaders(found ? 200 : 404, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("user.home", dir.getPath());
        // The two URLs open in icemain0 and icemain1; the second one is the missing page.
        Main.main(new String[] {"-nosm", "-m:http", "-w500", "-h400", root + "a.html", root + "missing.html"});
        frame = waitForFrame("icemain0 - Links page");
        assertNotNull(frame);
        // Waits until link v has a laid-out height, so the tests' bounds are real.
        assertTrue(waitFor(() -> bounds("v").height > 0));
    }

    /**
     * Asks the viewport's pilot view for the element's bounding box, in the coordinates the view
     * paints in.
     */
    static Rectangle bounds(String id) {
        Rectangle r = new Rectangle();
        ThePilot pilot = pilot(frame, "icemain0");
        pilot.getView().findBoundingBox((DNode) pilot.getDocument().getElementById(id), r);
        return r;
    }

    /**
     * Concatenates the values of all text nodes under n, depth-first in document order.
     */
    static String text(Node n) {
        StringBuilder sb = new StringBuilder(n.getNodeType() == Node.TEXT_NODE ? n.getNodeValue() : "");
        for (Node k = n.getFirstChild(); k != null; k = k.getNextSibling())
            sb.append(text(k));
        return sb.toString();
    }

    /**
     * Painting runs on the event thread into an image of the component's size.
     */
    static BufferedImage paint(Component c) throws Exception {
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> c.paint(img.getGraphics()));
        return img;
    }

    /** Whether any pixel of the rectangle of the image has the colour. */
    static boolean drawnIn(BufferedImage img, Rectangle r, int rgb) {
        // The alpha byte is masked off before comparing; an empty rectangle gives false.
        for (int x = r.x; x < r.x + r.width; x++)
            for (int y = r.y; y < r.y + r.height; y++)
                if ((img.getRGB(x, y) & 0xffffff) == rgb) return true;
        return false;
    }

    @Test
    void notFoundUnderTheHttpModuleIsShownInThePage() throws Exception {
        assertNotNull(waitForFrame("icemain1"));
        // The 404 body is not shown as is; the page is expected to hold the browser's own
        // not-found message.
        assertTrue(waitFor(() -> text(pilot(frame, "icemain1").getDocument()).contains("Document was not found on the server")));
    }

    @Test
    void linkTitleGivesItsTooltip() throws Exception {
        // A move 5 pixels inside link t, sent to the first child of DocView, triggers the tooltip.
        Rectangle t = bounds("t");
        Component panel = find(frame, DocView.class).getComponent(0);
        EventQueue.invokeAndWait(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_MOVED,
                System.currentTimeMillis(), 0, t.x + 5, t.y + 5, 0, false)));
        Tooltip tip = waitForWindow(Tooltip.class);
        assertNotNull(tip);
        MultiLabel shown = find(tip, MultiLabel.class);
        // A reference MultiLabel with the same font, text and size must paint the same pixels as
        // the one shown, so text and layout are both checked.
        MultiLabel expected = new MultiLabel();
        expected.setFont(shown.getFont());
        expected.setText("To page B", true);
        expected.setSize(shown.getSize());
        assertArrayEquals(paint(shown).getRGB(0, 0, shown.getWidth(), shown.getHeight(), null, 0, shown.getWidth()),
                paint(expected).getRGB(0, 0, shown.getWidth(), shown.getHeight(), null, 0, shown.getWidth()));
    }

    @Test
    void linkToAVisitedPageIsDrawnInTheVisitedColour() throws Exception {
        // Link v points to the page being shown and is taken as visited; t points to b.html, which
        // was never loaded.
        Rectangle t = bounds("t"), v = bounds("v");
        DocView view = find(frame, DocView.class);
        // ua.css: a:link blue, a:visited purple; the page itself is visited
        assertTrue(waitFor(() -> {
            try {
                BufferedImage img = paint(view);
                // Each link must hold only its own colour: v purple and no blue, t blue and no
                // purple.
                return drawnIn(img, v, 0x800080) && ! drawnIn(img, v, 0x0000ff)
                        && drawnIn(img, t, 0x0000ff) && ! drawnIn(img, t, 0x800080);
            } catch (Exception e) {
                return false;
            }
        }));
    }

    @Test
    void progressOfADownloadOverTwentyMegabytesShowsItsPercentage() throws Exception {
        // base and status are private fields of BrowserFrame, read by reflection.
        Field base = BrowserFrame.class.getDeclaredField("base");
        base.setAccessible(true);
        Viewport vp = ((StormBase) base.get(frame)).findViewportByName("icemain0");
        Field status = BrowserFrame.class.getDeclaredField("status");
        status.setAccessible(true);
        Label label = (Label) status.get(frame);
        // The value is the name, bytes loaded and total, separated by spaces; 50000000 of
        // 100000000 is expected as 50%.
        EventQueue.invokeAndWait(() -> ((BrowserFrame) frame).propertyChange(
                new PropertyChangeEvent(vp, "contentLoadingProgress", null, "big.zip 50000000 100000000")));
        assertEquals("loading big.zip (50%)", label.getText());
    }
}
