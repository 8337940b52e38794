/*
 * Drives forms, links, frames and image maps of the html4 pilot through its laid-out view, reusing
 * a LayoutTest instance for loading, layout, element bounds and synthetic mouse events. Before
 * each test the page's StormBase is started and a loopback HTTP server records each request as its
 * method, Content-Type header and body, answering with a small HTML page. A wrapped viewport
 * callback also records each viewport given a top-level container. Tests set Swing control values
 * on the event thread, click elements found by id, then wait on the requests and loads queues for
 * the outcome.
 */
package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ice.storm.Viewport;

/**
 * Links and forms used through the view as a user does: clicks on the document panel, values typed
 * into the Swing controls, and what a loopback server receives.
 */
class FormsAndLinksTest {

    /**
     * JUnit gives each test a fresh directory here; page is not the test instance, so its own
     * TempDir field is not filled and is set by hand in serve.
     */
    @TempDir
    File dir;

    /** The page loading of LayoutTest, used here without its tests. */
    LayoutTest page = new LayoutTest();
    /**
     * Bound to an ephemeral loopback port in serve and stopped in stopServer.
     */
    HttpServer server;
    /**
     * Each entry is "METHOD content-type" and a newline, followed by the body decoded as
     * ISO-8859-1 so each byte maps to one char.
     */
    BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * Viewports for which a top-level container was made after serve installed its callback, in
     * creation order.
     */
    List<Viewport> created = new ArrayList<>();

    @BeforeEach
    void serve() throws Exception {
        // The directory must be set before start and before any page.file call, which writes into
        // it.
        page.dir = dir;
        page.start();
        // Port 0 lets the system pick a free port; url reads the actual port back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Read before the response is sent, so the entry is queued before the pilot can see
            // the reply and report "end".
            requests.add(x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Content-Type") + "\n"
                         + new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            byte[] ok = "<p>ok</p>".getBytes(StandardCharsets.ISO_8859_1);
            x.getResponseHeaders().set("Content-Type", "text/html");
            // The exact length is declared, so the body is sent with a Content-Length rather than
            // chunked.
            x.sendResponseHeaders(200, ok.length);
            x.getResponseBody().write(ok);
            // Closing the exchange completes the response; without it the pilot's load would not
            // finish.
            x.close();
        });
        server.start();
        // Extends page's Callback so loads and status keep being fed, while also recording each
        // new top-level container.
        page.base.setViewportCallback(page.new Callback() {
            public Container createTopLevelContainer(Viewport vp) {
                created.add(vp);
                return super.createTopLevelContainer(vp);
            }
        });
    }

    @AfterEach
    void stopServer() {
        page.stop();
        server.stop(0);
    }

    /**
     * Every path reaches the single "/" context, so "/post" only gives the form a distinct action
     * URL to compare with the loaded location.
     */
    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/post";
    }

    /**
     * Depth-first, parent before children, so controls come back in the order they were added to
     * the view.
     */
    static <T> List<T> findAll(Component c, Class<T> type, List<T> found) {
        if (type.isInstance(c))
            found.add(type.cast(c));
        if (c instanceof Container)
            for (Component k : ((Container) c).getComponents())
                findAll(k, type, found);
        return found;
    }

    /**
     * Move, press, release: the same sequence hoverShowsAndClickLoadsTheLinkUrl uses for a link.
     */
    void click(Component panel, int x, int y) {
        page.mouse(panel, MouseEvent.MOUSE_MOVED, x, y);
        page.mouse(panel, MouseEvent.MOUSE_PRESSED, x, y);
        page.mouse(panel, MouseEvent.MOUSE_RELEASED, x, y);
    }

    /**
     * Clicks 3 pixels inside the top-left corner of the element's box, on the document panel that
     * is the view's first child.
     */
    void click(ThePilot pilot, Container view, String id) {
        Rectangle r = page.bounds(pilot, id);
        click(view.getComponent(0), r.x + 3, r.y + 3);
    }

    @Test
    void postSendsTheTypedValuesUrlencoded() throws Exception {
        // No Content-Type is given, so the form uses the urlencoded default checked below.
        ThePilot pilot = page.load("<form method=post action='" + url() + "'><input name=t>"
            + "<input type=password name=p><textarea name=ta></textarea>"
            + "<select name=m multiple size=3><option>a<option>b<option>c</select>"
            + "<p><button id=go name=b value=v>Go</button></p><p>after</p></form>");
        Container view = (Container) page.view();
        SwingUtilities.invokeAndWait(() -> {
            // Both the text input and the password field are JTextFields, the text one first in
            // document order.
            List<JTextField> fields = findAll(view, JTextField.class, new ArrayList<>());
            fields.get(0).setText("a b");
            fields.get(1).setText("pw");
            LayoutTest.find(view, JTextArea.class).setText("l1\nl2");
            LayoutTest.find(view, JList.class).setSelectedIndices(new int[] {0, 2});
        });
        click(pilot, view, "go");
        // Space becomes "+", the newline "%0A", each selected option of the multiple select
        // repeats "m", and the clicked button adds its own b=v.
        assertEquals("POST application/x-www-form-urlencoded\nt=a+b&p=pw&ta=l1%0Al2&m=a&m=c&b=v",
                     requests.poll(10, TimeUnit.SECONDS));
        // The "ok" answer is then loaded into the viewport, whose location becomes the action URL.
        assertEquals("end", page.loads.poll(10, TimeUnit.SECONDS));
        assertEquals(url(), page.pilot().getCurrentLocation());
    }

    @Test
    void multipartSendsTheChosenFile() throws Exception {
        File up = new File(dir, "up.txt");
        Files.writeString(up.toPath(), "file body");
        ThePilot pilot = page.load("<form method=post enctype='multipart/form-data' action='" + url() + "'>"
            + "<input name=n value=v><input type=file name=f><input id=go type=submit></form>");
        Container view = (Container) page.view();
        // The second JTextField is the file input's path field, the first being the field named n.
        SwingUtilities.invokeAndWait(() -> findAll(view, JTextField.class, new ArrayList<>()).get(1).setText(up.getPath()));
        click(pilot, view, "go");
        String got = requests.poll(10, TimeUnit.SECONDS);
        assertTrue(got.startsWith("POST multipart/form-data; boundary="), got);
        assertTrue(got.contains("name=\"n\"\r\n\r\nv\r\n"), got);
        // The filename is the path exactly as typed into the field.
        assertTrue(got.contains("name=\"f\"; filename=\"" + up.getPath() + "\"\r\n"), got);
        assertTrue(got.contains("\r\n\r\nfile body\r\n"), got);
        assertEquals("end", page.loads.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void resetButtonRestoresTheControls() throws Exception {
        ThePilot pilot = page.load("<form><input name=t value=x><input id=r type=reset></form>");
        Container view = (Container) page.view();
        JTextField t = LayoutTest.find(view, JTextField.class);
        SwingUtilities.invokeAndWait(() -> t.setText("changed"));
        click(pilot, view, "r");
        // Flushes the event queue so updates the reset queued are applied before reading.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("x", t.getText());
        // Reset restores both the Swing field and the DOM element's value.
        assertEquals("x", ((DInputElement) pilot.getDDocument().getElementsByTagName("input").item(0)).getValue());
    }

    @Test
    void radioButtonsOfAGroupExcludeEachOther() throws Exception {
        ThePilot pilot = page.load("<form><input type=radio name=r value=1 checked>"
            + "<input type=radio name=r value=2><input type=radio name=other checked></form>");
        Container view = (Container) page.view();
        List<JRadioButton> radios = findAll(view, JRadioButton.class, new ArrayList<>());
        // Selecting the second button must clear the first, which shares its name, in Swing and in
        // the DOM; the third has another name and stays checked.
        SwingUtilities.invokeAndWait(() -> radios.get(1).doClick());
        DInputElement one = (DInputElement) pilot.getDDocument().getElementsByTagName("input").item(0);
        DInputElement other = (DInputElement) pilot.getDDocument().getElementsByTagName("input").item(2);
        assertFalse(radios.get(0).isSelected());
        assertFalse(one.getChecked());
        assertTrue(radios.get(2).isSelected() && other.getChecked());
    }

    @Test
    void checkboxesSharingANameKeepTheirOwnStateInAHistorySnapshot() throws Exception {
        ThePilot pilot = page.load("<form><input type=checkbox name=c value=a checked>"
            + "<input type=checkbox name=c value=b></form>");
        // Taken before the changes, so applying it must put each checkbox back on its own,
        // although both are named c.
        Object snapshot = pilot.getSnapshot();
        DInputElement a = (DInputElement) pilot.getDDocument().getElementsByTagName("input").item(0);
        DInputElement b = (DInputElement) pilot.getDDocument().getElementsByTagName("input").item(1);
        a.setChecked(false);
        b.setChecked(true);
        pilot.applySnapshot(snapshot);
        assertTrue(a.getChecked());
        assertFalse(b.getChecked());
    }

    @Test
    void pressInATextAreaFocusesIt() throws Exception {
        ThePilot pilot = page.load("<form><input name=t><textarea name=ta"
            + " onfocus=\"document.getElementById('c').firstChild.nodeValue += 'f'\"></textarea></form><p id=c>-</p>");
        Container view = (Container) page.view();
        JTextArea ta = LayoutTest.find(view, JTextArea.class);
        // A press alone, without a release, must be enough to focus the textarea.
        page.mouse(ta, MouseEvent.MOUSE_MOVED, 3, 3);
        page.mouse(ta, MouseEvent.MOUSE_PRESSED, 3, 3);
        assertEquals(pilot.getDDocument().getElementsByTagName("textarea").item(0),
                     pilot.getCssLayout().getFocusManager().getFocusedElement());
        assertTrue(ta.isFocusable() && LayoutTest.find(view, JTextField.class).isFocusable());
        // the layout after the handler's change keeps the focus without a second focus event
        SwingUtilities.invokeAndWait(() -> page.view());
        SwingUtilities.invokeAndWait(() -> { });
        // Exactly one "f" shows the focus handler ran once.
        assertEquals("-f", pilot.getDDocument().getElementById("c").getFirstChild().getNodeValue());
    }

    @Test
    void blankTargetOpensANewWindowAndNamedTargetAFrame() throws Exception {
        String two = page.file("two.html", "<p>two</p>");
        page.file("left.html", "<a id=a href='two.html' target=right>to the right</a>"
            + " <a id=b href='two.html' target=_blank>new window</a>");
        page.file("right.html", "<p>right</p>");
        page.load("<frameset cols='50%,50%'><frame name=left src='left.html'><frame name=right src='right.html'></frameset>");
        // The frameset itself was awaited by page.load; each frame then reports its own "end".
        for (int n = 0; n < 2; n++)
            assertEquals("end", page.loads.poll(10, TimeUnit.SECONDS));
        page.view();
        Viewport left = page.base.findViewportByName("left");
        ThePilot lp = (ThePilot) left.getPilot();
        // The left frame's view, laid out by hand as view() does for the main viewport.
        Container lview = (Container) left.getContainer().getComponent(0);
        LayoutTest.layoutTree(lview);
        click(lp, lview, "a");
        assertEquals("end", page.loads.poll(10, TimeUnit.SECONDS));
        assertEquals(two, page.base.findViewportByName("right").getPilot().getCurrentLocation());
        // Only the main viewport has a top-level container so far: loading into the named frame
        // reuses the right frame.
        assertEquals(1, created.size());
        click(lp, lview, "b");
        assertEquals("end", page.loads.poll(10, TimeUnit.SECONDS));
        // The _blank link adds a second top-level viewport, which loads two.html.
        assertEquals(2, created.size());
        assertEquals(two, created.get(1).getPilot().getCurrentLocation());
    }

    @Test
    void imageMapAreaShowsAndFollowsItsLink() throws Exception {
        String b = page.file("b.html", "<p>b</p>");
        // the taller image puts the map 40 pixels below the top of its line
        ThePilot pilot = page.load("<img src='m.png' width=10 height=90><img id=i src='m.png' width=100 height=50 usemap='#m'>"
            + "<map name=m><area shape=rect coords='0,0,50,50' href='a.html'>"
            + "<area shape=circle coords='75,25,20' href='b.html'></map>");
        Container view = (Container) page.view();
        page.paint();
        Rectangle i = page.bounds(pilot, "i");
        // the bounds are those of the line; the map's bottom sits on its baseline
        int top = i.y + i.height - 50;
        page.mouse(view.getComponent(0), MouseEvent.MOUSE_MOVED, i.x + 75, top + 25);
        // Hovering the circle shows its link on the status line before any click.
        assertEquals(b, String.valueOf(page.status));
        click(view.getComponent(0), i.x + 75, top + 25);
        assertEquals("end", page.loads.poll(10, TimeUnit.SECONDS));
        assertEquals(b, page.pilot().getCurrentLocation());
    }
}
