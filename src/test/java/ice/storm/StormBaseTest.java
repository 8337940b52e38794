/*
 * Drives StormBase the way a front end does: a ViewportCallback gives each new window a Panel, and
 * content is rendered by URL or stream into named viewports whose pilots come from the engine's
 * registry. TestCallback records created and disposed viewports, queues the end or error of each
 * load and keeps the last hint, so tests block on loads instead of sleeping blindly. Fixture files
 * (two PNGs of different sizes and one of unknown type) are written once into a static temporary
 * directory, while each test gets its own engine, disposed afterwards. Tests cover pilot choice
 * and reuse, history, MIME switching, closing, frames, stopping and frameset layout.
 */
package ice.storm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * The engine started as the front ends start it: a viewport callback that gives each window a
 * Panel, pilots chosen from the registry resource.
 */
class StormBaseTest {

    @TempDir
    static File dir;
    static String a, b, unknown;

    StormBase base;
    TestCallback cb;

    static class TestCallback implements ViewportCallback {
        /**
         * Set by init; the first render test checks that setViewportCallback passed in this same
         * base.
         */
        StormBase initBase;
        Vector created = new Vector(), disposed = new Vector();
        BlockingQueue loads = new LinkedBlockingQueue();
        Hint hint;

        public void init(StormBase base) {
            initBase = base;
        }

        public Container createTopLevelContainer(Viewport vp) {
            created.addElement(vp);
            Panel p = new Panel();
            // A nonzero size gives pilots an area to lay out in.
            p.setSize(200, 100);
            return p;
        }

        public void disposeTopLevelContainer(Viewport vp) {
            disposed.addElement(vp);
        }

        public void processViewportMessage(Viewport vp, String type, Object from, Object to) {
            if (type.equals("contentLoading") && (to.equals("end") || to.equals("error")))
                loads.add(to);
            if (type.equals("hint"))
                hint = (Hint) to;
        }
    }

    static String png(String name, int w, int h) throws Exception {
        File f = new File(dir, name);
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
        // Returns the file URL string, the same form getCurrentLocation reports, so tests compare
        // the two directly.
        return f.toURI().toURL().toExternalForm();
    }

    @BeforeAll
    static void files() throws Exception {
        a = png("a.png", 3, 2);
        b = png("b.png", 5, 4);
        File u = new File(dir, "data.xyz");
        Files.write(u.toPath(), new byte[] {1, 2, 3});
        unknown = u.toURI().toURL().toExternalForm();
    }

    @BeforeEach
    void start() {
        base = new StormBase();
        cb = new TestCallback();
        base.setViewportCallback(cb);
    }

    @AfterEach
    void stop() {
        base.dispose();
    }

    /** Loads into the named viewport and waits for the end (or error) of the load. */
    Pilot load(String url, String name) throws Exception {
        base.renderContent(url, null, name);
        // An "error" or a ten-second timeout (null) fails the test here rather than at a later
        // assertion.
        assertEquals("end", cb.loads.poll(10, TimeUnit.SECONDS));
        return base.findViewportByName(name).getPilot();
    }

    @Test
    void rendersFileThroughCallbackWithRegistryPilot() throws Exception {
        assertSame(base, cb.initBase);
        Pilot pilot = load(a, "ice0");

        Viewport vp = (Viewport) cb.created.elementAt(0);
        assertEquals(1, cb.created.size());
        assertEquals("ice0", vp.getName());
        // The PNG went to the image pilot, and width 3 shows it is a.png, not b.png.
        assertTrue(pilot instanceof ice.pilots.image.ThePilot);
        assertEquals(3, ((ice.pilots.image.ThePilot) pilot).getImage().getWidth(null));
        assertEquals(a, pilot.getCurrentLocation());
        // The pilot put exactly one component into the Panel the callback supplied.
        assertEquals(1, vp.getContainer().getComponentCount());
    }

    @Test
    void unknownTypeReachesCatchAllAndImagePilotIsReused() throws Exception {
        Pilot first = load(a, "w");
        // A second image into the same viewport returns the very same pilot object.
        assertSame(first, load(b, "w"));

        Pilot pilot = load(unknown, "w");
        assertTrue(pilot instanceof ice.pilots.unknown.ThePilot);
        String type = cb.hint.getContentType();
        // The expected message is built from the hinted content type, so the test does not depend
        // on which type the engine guesses for .xyz.
        assertEquals("Content of type " + type + " cannot be shown.",
                     ((ice.pilots.unknown.ThePilot) pilot).getMessage());
        assertEquals(unknown, cb.hint.getLocation());
    }

    @Test
    void historyBackForwardReload() throws Exception {
        load(a, "h");
        load(b, "h");
        HistoryManager history = base.getHistoryManager();
        assertTrue(history.canGoBack("h"));
        assertFalse(history.canGoForward("h"));

        history.goBack("h");
        assertEquals("end", cb.loads.poll(10, TimeUnit.SECONDS));
        // After a then b, going back shows a and enables forward; forward returns to b, and reload
        // keeps b without changing either direction.
        assertEquals(a, base.findViewportByName("h").getPilot().getCurrentLocation());
        assertTrue(history.canGoForward("h"));

        history.goForward("h");
        assertEquals("end", cb.loads.poll(10, TimeUnit.SECONDS));
        assertEquals(b, base.findViewportByName("h").getPilot().getCurrentLocation());

        history.reload("h");
        assertEquals("end", cb.loads.poll(10, TimeUnit.SECONDS));
        assertEquals(b, base.findViewportByName("h").getPilot().getCurrentLocation());
        assertTrue(history.canGoBack("h"));
        assertFalse(history.canGoForward("h"));
    }

    @Test
    void disabledMimeTypeGoesToCatchAll() throws Exception {
        assertTrue(base.isMimeTypeEnabled("image/png"));
        load(b, "m"); // the image pilot there is not reused for a disabled type
        base.setMimeTypeEnabled("image/png", false);
        assertFalse(base.isMimeTypeEnabled("image/png"));
        assertTrue(base.isMimeTypeEnabled("image/gif"));
        // With only image/png switched off, a.png goes to the catch-all pilot even though
        // image/gif stays enabled.
        assertTrue(load(a, "m") instanceof ice.pilots.unknown.ThePilot);

        // Re-enabling shows the switch is reversible.
        base.setMimeTypeEnabled("image/png", true);
        assertTrue(base.isMimeTypeEnabled("image/png"));
    }

    @Test
    void closeViewportDisposesContainer() throws Exception {
        load(a, "c");
        Viewport vp = base.findViewportByName("c");
        base.closeViewport("c");
        // The callback gets the same viewport object to dispose, and its name no longer resolves.
        assertSame(vp, cb.disposed.elementAt(0));
        assertNull(base.findViewportByName("c"));
    }

    @Test
    void stringAndStreamRenderIntoHtmlPilot() throws Exception {
        // A loader with no URL, a byte stream and an explicit type; a null exception after "end"
        // means it read without failing.
        ContentLoader string = new ContentLoader(null,
            new ByteArrayInputStream("<p id=p>from a string</p>".getBytes()), "text/html");
        base.renderContent(string, "s");
        assertEquals("end", cb.loads.poll(10, TimeUnit.SECONDS));
        Document doc = (Document) base.findViewportByName("s").getPilot().getDocumentObject();
        assertEquals("from a string", doc.getElementById("p").getFirstChild().getNodeValue());
        assertNull(string.getException());

        // a stream with its location: the frames resolve against it, and zoom reaches them
        base.renderContent(new ContentLoader(new URL(new URL(a), "page.html"), new ByteArrayInputStream(
            "<frameset rows='50,*'><frame src=a.png><frame name=f2 src=b.png></frameset>".getBytes()),
            "text/html"), "s");
        // Three ends: the frameset document and each of its two frames.
        for (int n = 0; n < 3; n++)
            assertEquals("end", cb.loads.poll(10, TimeUnit.SECONDS));
        // The frame's src resolves against the stream's URL, which sits beside a.png, so f2
        // reaches b.png.
        assertEquals(b, base.findViewportByName("f2").getPilot().getCurrentLocation());
        base.findViewportByName("s").setZoom(512);
        // Zoom set on the parent viewport reaches the pilot of its child frame.
        assertEquals(512, base.findViewportByName("f2").getPilot().getZoom());
    }

    /** Gives the first part, then waits, deaf to interrupts like a socket, until released. */
    static class SlowStream extends InputStream {
        /**
         * waiting tells the test the reader has hit the split; release lets it continue.
         */
        final CountDownLatch waiting = new CountDownLatch(1), release = new CountDownLatch(1);
        final byte[] data;
        final int split;
        int pos;

        SlowStream(String first, String rest) {
            data = (first + rest).getBytes();
            split = first.length();
        }

        public int read(byte[] buf, int off, int len) {
            // Blocks at the split until released. The InterruptedException is swallowed and the
            // wait looped, so interrupting the loader thread cannot end it, and stopping must work
            // some other way.
            if (pos == split) {
                waiting.countDown();
                while (release.getCount() > 0)
                    try { release.await(); } catch (InterruptedException e) {}
            }
            if (pos == data.length)
                return -1;
            // Never reads across the split. With the first part at 616 bytes and len 512: 512
            // bytes, then 104, then the next call blocks.
            int n = Math.min(len, (pos < split ? split : data.length) - pos);
            System.arraycopy(data, pos, buf, off, n);
            pos += n;
            return n;
        }

        public int read() {
            byte[] one = new byte[1];
            // Masks the byte to 0..255 so a byte above 127 is not taken as a negative value or end
            // of stream.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }
    }

    @Test
    void stopLeavesTheRestOfThePageUnread() throws Exception {
        // more than the 512 bytes the html parser reads ahead
        SlowStream in = new SlowStream("<p id=first>" + "x".repeat(600) + "</p>", "<p id=late>late</p>");
        // The load runs on its own thread; the test waits until that thread is blocked at the
        // split.
        base.renderContent(new ContentLoader(null, in, "text/html"), "s");
        assertTrue(in.waiting.await(10, TimeUnit.SECONDS));
        // Stop comes while the reader is blocked; only then is it released. The load still ends
        // with "end", keeping the first paragraph and never parsing the late one.
        base.stopLoading("s");
        in.release.countDown();
        assertEquals("end", cb.loads.poll(10, TimeUnit.SECONDS));
        Document doc = (Document) base.findViewportByName("s").getPilot().getDocumentObject();
        assertTrue(doc.getElementById("first") != null);
        assertNull(doc.getElementById("late"));
        // The state may turn "ready" only after the end message, so it is polled for up to ten
        // seconds.
        for (int n = 0; n < 100 && !"ready".equals(base.getViewportState("s")); n++) Thread.sleep(100);
        assertEquals("ready", base.getViewportState("s"));
    }

    @Test
    void closingAWindowWhileItConnectsEndsItsLoaderQuietly() throws Exception {
        CountDownLatch connecting = new CountDownLatch(1), closed = new CountDownLatch(1);
        Thread[] loader = new Thread[1];
        Throwable[] uncaught = new Throwable[1];
        // getContentType runs on the loader thread. It records that thread, installs a handler to
        // catch anything thrown there, signals, and then waits until the window is closed.
        ContentLoader slow = new ContentLoader(new URL(a), null) {
            public String getContentType() {
                loader[0] = Thread.currentThread();
                loader[0].setUncaughtExceptionHandler((t, e) -> uncaught[0] = e);
                connecting.countDown();
                try { closed.await(); } catch (InterruptedException e) {}
                return super.getContentType();
            }
        };
        base.renderContent(slow, "c");
        assertTrue(connecting.await(10, TimeUnit.SECONDS));
        // Closes the window while its loader is still held inside getContentType.
        base.closeViewport("c");
        closed.countDown();
        // The loader must finish within ten seconds with no uncaught throwable, and without
        // reporting an end or error for a window that is gone.
        loader[0].join(10000);
        assertFalse(loader[0].isAlive());
        assertNull(uncaught[0]);
        assertNull(cb.loads.poll());
    }

    @Test
    void percentColumnsShareWhatThePixelColumnLeaves() {
        // 100px + 60% + 60% in 400px: the 300px left is split evenly between the two 60% columns
        int[] x = new int[3], w = new int[3];
        // Per the test's own comment, the first column is the pixel one and the other two are
        // percentages; there is a single row.
        FramesetInfo fs = new FramesetInfo(new int[] {100, 60, 60}, new int[] {0, 1, 1},
                                           new int[] {100}, new int[] {1});
        for (int i = 0; i < 3; i++) {
            final int n = i;
            // Each child overrides layout to capture the position and width its column is given,
            // instead of laying anything out itself.
            fs.addChild(new FramesetInfo(new int[] {100}, new int[] {1}, new int[] {100}, new int[] {1}) {
                void layout(int left, int top, int width, int height) { x[n] = left; w[n] = width; }
            });
        }
        fs.layout(0, 0, 400, 300);
        assertEquals(100, w[0]);
        assertEquals(150, w[1]);
        assertEquals(150, w[2]);
        // x[2] = 100 + 150 = 250, the third column starting after the first two.
        assertEquals(250, x[2]);
    }

    @Test
    void backToAFramesetThenANewPageKeepsTheFramesetInHistory() throws Exception {
        File page = new File(dir, "fs.html");
        // Written beside a.png and b.png, so the frames' relative src attributes resolve to them.
        Files.writeString(page.toPath(),
            "<frameset cols='50%,*'><frame src=a.png><frame src=b.png></frameset>");
        String fs = page.toURI().toURL().toExternalForm();
        base.renderContent(fs, null, "h");
        for (int n = 0; n < 3; n++)
            assertEquals("end", cb.loads.poll(10, TimeUnit.SECONDS));
        load(a, "h");
        HistoryManager history = base.getHistoryManager();

        history.goBack("h");
        for (int n = 0; n < 3; n++)
            assertEquals("end", cb.loads.poll(10, TimeUnit.SECONDS));
        assertEquals(fs, base.findViewportByName("h").getPilot().getCurrentLocation());
        // The history manager, asked by viewport id, also reports the frameset as current after
        // going back.
        assertEquals(fs, history.getCurrentLocation(base.findViewportByName("h").getId()));

        load(b, "h");
        String[] back = history.getBackHistory("h");
        // After returning to the frameset and loading a new page, the last back entry is the
        // frameset, not one of its frames' images.
        assertEquals(fs, back[back.length - 1], "the page the user came from is the frameset");
    }
}
