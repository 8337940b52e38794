/*
 * Starts the browser once for the whole class with four local pages, one window for each, and
 * drives its location field, stop button and frameset history through dispatched AWT events. A
 * local HTTP server serves /slow, whose handler blocks on a latch, so that a load can be caught
 * while it is still in progress. The three latches are the only state shared between that
 * handler's thread and the stop test. Each latch can count down once, so only one slow load works
 * per run. Results are checked through window titles, the location field, the status label and the
 * dom: text of a window.
 */
package ice.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static ice.browser.Gui.find;
import static ice.browser.Gui.press;
import static ice.browser.Gui.waitFor;
import static ice.browser.Gui.waitForFrame;

import com.sun.net.httpserver.HttpServer;

import ice.pilots.html4.swing.DocView;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The location field, stop and back of the browser's windows: icemain0 and icemain1 for the
 * location field, icemain2 for stop, icemain3 for a frameset.
 */
class NavigationTest {

    /**
     * JUnit makes one directory for the whole class, so the pages written in start and the
     * browser's home stay in place for every test.
     */
    @TempDir
    static File dir;
    static HttpServer server;
    /**
     * asked opens when the slow request reaches the server, release lets the handler answer, and
     * answered opens after the response is closed.
     */
    static CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1), answered = new CountDownLatch(1);

    /**
     * Returns the file's path, which is either given to the browser as a start page or typed into
     * the location field.
     */
    static String file(String name, String html) throws Exception {
        File f = new File(dir, name);
        Files.writeString(f.toPath(), html);
        return f.getPath();
    }

    @BeforeAll
    static void start() throws Exception {
        // In a BeforeAll method a failed assumption skips every test of the class, because the
        // browser needs real windows.
        assumeFalse(GraphicsEnvironment.isHeadless());
        // Port 0 lets the system pick a free port, which the stop test reads back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow", x -> {
            asked.countDown();
            try {
                // The wait is bounded so the handler thread cannot hang forever when nothing
                // releases it; on interruption the page is still sent.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            byte[] page = "<html><head><title>Slow page</title></head><body>slow text</body></html>".getBytes();
            x.getResponseHeaders().set("Content-Type", "text/html");
            x.sendResponseHeaders(200, page.length);
            x.getResponseBody().write(page);
            x.close();
            // Counted only after close, so the test knows the whole response has left the server.
            answered.countDown();
        });
        server.start();
        // c and d are loaded by the location test, while left, right and other make up the
        // frameset.
        file("c.html", "<html><head><title>C page</title></head><body>c</body></html>");
        file("d.html", "<html><head><title>D page</title></head><body>d</body></html>");
        file("left.html", "<html><body><a href=other.html><img src=none.png width=50 height=50 border=0></a></body></html>");
        file("right.html", "<html><body>right</body></html>");
        file("other.html", "<html><body>other</body></html>");
        // Any files the browser keeps under the user's home go to the temporary directory instead
        // of the real one.
        System.setProperty("user.home", dir.getPath());
        // The order of the page arguments decides which window each page opens in, and the tests
        // find those windows by their titles.
        Main.main(new String[] {"-nosm", "-w400", "-h300",
            file("a.html", "<html><head><title>A page</title></head><body>a</body></html>"),
            file("b.html", "<html><head><title>B page</title></head><body>b</body></html>"),
            file("old.html", "<html><head><title>Old page</title></head><body>old text</body></html>"),
            file("frames.html", "<html><head><title>Frames</title></head><frameset cols='50%,50%'>"
                    + "<frame name=left src=left.html><frame name=right src=right.html></frameset></html>")});
    }

    @AfterAll
    static void stopServer() {
        // Releasing first lets a handler that is still waiting finish at once instead of after its
        // 20 seconds.
        release.countDown();
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /** Types the text into the window's location field and presses Enter. */
    static void type(Frame frame, String text) throws Exception {
        // The location field is taken to be the frame's TextField.
        TextField loc = find(frame, TextField.class);
        // The text is set and the action event dispatched on the event thread, as pressing Enter
        // would, and invokeAndWait returns only after both are done.
        EventQueue.invokeAndWait(() -> {
            loc.setText(text);
            loc.dispatchEvent(new ActionEvent(loc, ActionEvent.ACTION_PERFORMED, text));
        });
    }

    /**
     * Dispatches one synthetic mouse event on the event thread with a click count of 1; moves
     * carry no button mask, while presses and releases carry button 1 down.
     */
    static void mouse(Component c, int id, int x, int y) {
        try {
            EventQueue.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
                    id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
        } catch (Exception e) {
            // A checked failure is rethrown as an AssertionError, so this can be called inside
            // waitFor conditions.
            throw new AssertionError(e);
        }
    }

    /** What Debug > View DOM shows for the window: each frame's location and tree. */
    static String dom(String viewport) {
        // Reads the program's dom: URL for the window; any failure becomes its message text, so a
        // waitFor condition sees false instead of throwing.
        try {
            return new String(new URL("dom:" + viewport).openStream().readAllBytes());
        } catch (Exception e) {
            return e.toString();
        }
    }

    @Test
    void locationFieldLoadsAPathAndSendsAUrlToAnotherWindow() throws Exception {
        Frame frame = waitForFrame("icemain0 - A page");
        type(frame, new File(dir, "c.html").getPath());
        assertNotNull(waitForFrame("icemain0 - C page"));
        String shown = find(frame, TextField.class).getText();
        // The plain file path typed in is shown back in URL form ending with "/c.html".
        assertTrue(shown.endsWith("/c.html"), shown);

        // The "|icemain1|" prefix sends the load to window icemain1, and icemain0 must keep both
        // its title and its field text.
        type(frame, "|icemain1|" + new File(dir, "d.html").toURI());
        assertNotNull(waitForFrame("icemain1 - D page"));
        assertTrue(frame.getTitle().endsWith("icemain0 - C page"));
        assertEquals(shown, find(frame, TextField.class).getText());
    }

    @Test
    void stopOnASlowPageKeepsTheOldPage() throws Exception {
        Frame frame = waitForFrame("icemain2 - Old page");
        type(frame, "http://127.0.0.1:" + server.getAddress().getPort() + "/slow");
        // Waits until the request has actually reached the server, so stop interrupts a load that
        // is in progress.
        assertTrue(asked.await(20, TimeUnit.SECONDS));
        press(frame, "stop");
        // Released only after stop, so the server still delivers the full page, which the browser
        // must then ignore.
        release.countDown();
        assertTrue(answered.await(20, TimeUnit.SECONDS));
        // the page has been sent; a load that went on would show it within this time
        Thread.sleep(1000);
        assertTrue(frame.getTitle().endsWith("icemain2 - Old page"), frame.getTitle());
        assertTrue(dom("icemain2").contains("old text"));
    }

    @Test
    void backAfterALinkInAFrameRestoresTheFrameset() throws Exception {
        Frame frame = waitForFrame("icemain3 - Frames");
        // Each frame's location appears in the dom: text closed by "</h3>", so this waits until
        // the right frame has loaded.
        assertTrue(waitFor(() -> dom("icemain3").contains("right.html</h3>")));
        // the first view is the left frame's; its link is the picture at its top left. Once the
        // pointer over it shows the link in the status line, a click follows it.
        Component view = find(frame, DocView.class).getComponent(0);
        Label status = find(frame, Label.class);
        // The first move lands off the 50-by-50 picture and the second lands on it, so every retry
        // makes a fresh move onto the link until the status label names it.
        assertTrue(waitFor(() -> {
            mouse(view, MouseEvent.MOUSE_MOVED, 150, 150);
            mouse(view, MouseEvent.MOUSE_MOVED, 30, 30);
            return status.getText().endsWith("/other.html");
        }), status.getText());
        // A press and release at the same point form the click on the link.
        mouse(view, MouseEvent.MOUSE_PRESSED, 30, 30);
        mouse(view, MouseEvent.MOUSE_RELEASED, 30, 30);
        // The left frame now shows other.html.
        assertTrue(waitFor(() -> dom("icemain3").contains("other.html</h3>")));

        // "<<" is the back button.
        press(frame, "<<");
        assertTrue(waitFor(() -> dom("icemain3").contains("left.html</h3>")));
        String shown = dom("icemain3");
        // Back must bring left.html back into the left frame, keep right.html in the right one and
        // drop other.html, so the frameset is restored as it was.
        assertTrue(shown.contains("right.html</h3>") && !shown.contains("other.html</h3>"), shown);
        assertTrue(frame.getTitle().endsWith("icemain3 - Frames"));
    }
}
