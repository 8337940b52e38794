/*
 * Loads HTML written to a temporary directory into the html4 pilot through a StormBase, lays its
 * view out at 600x400 without showing it, and checks the result through pixel colours of painted
 * images, element bounding boxes, the status line, scroll positions, printed pages and focus. The
 * Callback turns viewport messages into the loads queue and the status field, so tests wait on
 * loads before inspecting a page. The helpers here (file, load, view, paint, bounds, mouse, find
 * and layoutTree) are also used by FormsAndLinksTest through an instance of this class.
 */
package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ice.storm.StormBase;
import ice.storm.StormPrinter;
import ice.storm.Viewport;
import ice.storm.ViewportCallback;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Pages loaded through StormBase into the real html4 pilot and shown by the default toolkit's
 * view, laid out at 600x400 and painted into an image.
 */
class LayoutTest {

    @TempDir
    File dir;

    /**
     * A new StormBase per test, made in start and disposed in stop.
     */
    StormBase base;
    /**
     * Holds "end" or "error" for each finished load, in arrival order; tests poll it with a
     * timeout, so a missing load yields null and fails the assertion.
     */
    BlockingQueue<Object> loads = new LinkedBlockingQueue<>();
    /**
     * Written by the callback and read by the test thread, hence volatile.
     */
    volatile Object status;

    /**
     * An inner class so it can feed the enclosing test's loads and status; FormsAndLinksTest
     * subclasses it through page.new Callback().
     */
    class Callback implements ViewportCallback {
        public void init(StormBase base) {
        }

        public Container createTopLevelContainer(Viewport vp) {
            // Every viewport gets a 600x400 panel with a BorderLayout, which the pilot's view
            // fills.
            Panel p = new Panel(new BorderLayout());
            p.setSize(600, 400);
            return p;
        }

        public void disposeTopLevelContainer(Viewport vp) {
        }

        public void processViewportMessage(Viewport vp, String type, Object from, Object to) {
            // Other contentLoading states are ignored, so each load adds exactly one entry whether
            // it succeeds or fails.
            if (type.equals("contentLoading") && (to.equals("end") || to.equals("error")))
                loads.add(to);
            if (type.equals("statusLine"))
                status = to;
        }
    }

    @BeforeEach
    void start() {
        base = new StormBase();
        base.setViewportCallback(new Callback());
    }

    @AfterEach
    void stop() {
        base.dispose();
    }

    /**
     * Returns the file's URL, usable as a page address or as a link target in other pages of the
     * same directory.
     */
    String file(String name, String html) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), html.getBytes(StandardCharsets.UTF_8));
        return f.toURI().toURL().toExternalForm();
    }

    ThePilot load(String html) throws Exception {
        // Always writes page.html, replacing the previous page, and loads it into the viewport
        // named "ice0".
        base.renderContent(file("page.html", html), null, "ice0");
        // An "error" or a timeout fails the test here, before any pilot is returned.
        assertEquals("end", loads.poll(10, TimeUnit.SECONDS));
        return pilot();
    }

    ThePilot pilot() {
        return (ThePilot) base.findViewportByName("ice0").getPilot();
    }

    /** The view the pilot put into the viewport's container, laid out at 600x400. */
    Component view() {
        // Without a visible window nothing lays the tree out, so the size is set and each level
        // laid out by hand.
        Container c = base.findViewportByName("ice0").getContainer();
        c.setSize(600, 400);
        layoutTree(c);
        return c.getComponent(0);
    }

    /**
     * Parents are laid out before their children, so each child already has the size its parent
     * gave it when it lays out its own children.
     */
    static void layoutTree(Component c) {
        if (c instanceof Container) {
            ((Container) c).doLayout();
            for (Component k : ((Container) c).getComponents())
                layoutTree(k);
        }
    }

    /**
     * Re-lays out the view before each paint, so repeated calls pick up content that has changed
     * since.
     */
    BufferedImage paint() {
        Component view = view();
        BufferedImage img = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        view.paint(g);
        g.dispose();
        return img;
    }

    Rectangle bounds(ThePilot pilot, String id) {
        Rectangle r = new Rectangle();
        // findBoundingBox fills r with the element's box in the view's coordinates, the ones the
        // mouse helpers and painted images use.
        pilot.getView().findBoundingBox((DNode) pilot.getDDocument().getElementById(id), r);
        return r;
    }

    static int rgb(BufferedImage img, int x, int y) {
        // The alpha byte is dropped so results compare with plain 0xRRGGBB constants.
        return img.getRGB(x, y) & 0xffffff;
    }

    /**
     * Depth-first; returns the first match in tree order, or null when there is none.
     */
    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c))
            return type.cast(c);
        if (c instanceof Container)
            for (Component k : ((Container) c).getComponents()) {
                T t = find(k, type);
                if (t != null)
                    return t;
            }
        return null;
    }

    @Test
    void pageRendersWhereCssPutsTheBoxes() throws Exception {
        File png = new File(dir, "i.png");
        BufferedImage src = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        Graphics2D ig = src.createGraphics();
        ig.setColor(Color.green);
        ig.fillRect(0, 0, 20, 10);
        ig.dispose();
        ImageIO.write(src, "png", png);
        // The body has margin 0, so the yellow div spans rows 0 to 49 and the blue right float
        // starts at row 50.
        ThePilot pilot = load("<html><body id=bd style='margin:0' bgcolor='#f0f0f0'>"
            + "<div style='background-color:#ffff00;height:50px'>styled</div>"
            + "<div style='float:right;width:50px;height:30px;background:#0000ff'></div>"
            + "<h1>Title</h1><p id=p><span style='float:left;width:20px;height:20px;background:#ff00ff'></span><span id=s>Some</span> <b id=b>bold</b><br><i id=n>text</i></p>"
            + "<table id=t2 cellpadding=6 align=right><tr><td height=60 valign=bottom><i id=dt>e</i></table><ul><li id=l>one<li>two</ul>"
            + "<table id=t border=1 width=400><caption>cap</caption><tr><td id=a width=100>a<td>b<tr><td>c<td id=d>d</table>"
            + "<img id=i src='" + png.toURI().toURL() + "'>"
            + "<div style='position:absolute;left:300px;top:200px;width:40px;height:20px;background:#ff0000'></div>"
            + "<div style='position:absolute;right:10px;bottom:10px;width:30px;background:#00ffff'>&nbsp;</div>"
            + "</body></html>");
        BufferedImage img = paint();
        int w = pilot.getCssLayout().getWidth();
        assertEquals(0xffff00, rgb(img, 300, 40));
        // The 50px float covers from w - 50 to w, so w - 10 is inside it and w - 60 shows the body
        // colour.
        assertEquals(0x0000ff, rgb(img, w - 10, 60));
        assertEquals(0xf0f0f0, rgb(img, w - 60, 60));
        // The absolute box covers x 300 to 339 and y 200 to 219, so 339 is its last column and 341
        // lies outside.
        assertEquals(0xff0000, rgb(img, 310, 210));
        assertEquals(0xff0000, rgb(img, 339, 219));
        assertEquals(0xf0f0f0, rgb(img, 341, 219));
        // the body colour covers the canvas below the content too
        assertEquals(0xf0f0f0, rgb(img, 5, 375));
        // right and bottom place an absolute box against the body's edges
        Rectangle bd = bounds(pilot, "bd");
        // right and bottom of 10 put the 30 wide box from 40 to 10 pixels before the body's right
        // edge, so 12 in is cyan and 8 in is not, across and down.
        assertEquals(0x00ffff, rgb(img, bd.x + bd.width - 12, bd.y + bd.height - 12));
        assertEquals(0xf0f0f0, rgb(img, bd.x + bd.width - 8, bd.y + bd.height - 12));
        assertEquals(0xf0f0f0, rgb(img, bd.x + bd.width - 12, bd.y + bd.height - 8));

        Rectangle p = bounds(pilot, "p"), t = bounds(pilot, "t"), d = bounds(pilot, "d"), i = bounds(pilot, "i");
        assertTrue(p.y > 50 && t.y > p.y + p.height && i.y >= t.y + t.height, p + " " + t + " " + i);
        assertTrue(d.x > t.x && d.y > t.y && d.x + d.width < t.x + t.width, d + " in " + t);
        // The td width of 100 plus one pixel of border on each side.
        assertEquals(100 + 2, bounds(pilot, "a").width, "a fixed column keeps its width, with its border");
        assertNotEquals(0xf0f0f0, rgb(img, t.x, t.y + t.height / 2));
        Rectangle b = bounds(pilot, "b"), br = bounds(pilot, "n"), t2 = bounds(pilot, "t2"), dt = bounds(pilot, "dt");
        assertTrue(br.y >= b.y + b.height && br.x < b.x, "br: " + b + " " + br);
        // a float opening the paragraph sits at its top and the first line flows beside it
        Rectangle s = bounds(pilot, "s");
        // The 20px magenta float takes the first line's left edge, so the first word starts level
        // with the paragraph and at least 20 pixels in.
        assertTrue(s.y == p.y && s.x >= bd.x + 20, "beside the float: " + s);
        assertEquals(0xff00ff, rgb(img, bd.x + 5, s.y + 5));
        assertTrue(dt.x >= t2.x + 8 && dt.y >= t2.y + 8, "cellpadding: " + dt + " in " + t2);
        assertTrue(dt.y > t2.y + 30, "valign=bottom: " + dt + " in " + t2);
        Rectangle l = bounds(pilot, "l");
        int bullet = 0;
        // Counts pixels differing from the body colour in the 20 columns left of the list item,
        // where its marker is drawn.
        for (int x = l.x - 20; x < l.x; x++)
            for (int y = l.y; y < l.y + l.height; y++)
                if (rgb(img, x, y) != 0xf0f0f0)
                    bullet++;
        assertTrue(bullet > 4, "bullet pixels " + bullet);
        // the image arrives asynchronously
        for (int n = 0; n < 50 && rgb(img, i.x + 10, i.y + 5) != 0x00ff00; n++) {
            Thread.sleep(100);
            img = paint();
        }
        assertEquals(0x00ff00, rgb(img, i.x + 10, i.y + 5));
    }

    void mouse(Component panel, int id, int x, int y) {
        // Moves carry no modifiers; press and release carry button 1 down, with a click count of 1
        // and no popup trigger.
        panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(),
                                           id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_DOWN_MASK,
                                           x, y, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void hoverShowsAndClickLoadsTheLinkUrl() throws Exception {
        String two = file("two.html", "<p>second page</p>");
        ThePilot pilot = load("<style>a:hover { color: #ff0000 }</style><p>before <a id=a href='two.html'>the link</a> after</p>");
        Component panel = ((Container) view()).getComponent(0);
        Rectangle a = bounds(pilot, "a");
        mouse(panel, MouseEvent.MOUSE_MOVED, a.x + 3, a.y + 3);
        // Hovering the link shows its absolute URL on the status line and applies the :hover
        // colour to its box.
        assertEquals(two, String.valueOf(status));
        assertEquals(Color.red, ((DElement) pilot.getDDocument().getElementById("a")).box.attribs.color);
        mouse(panel, MouseEvent.MOUSE_PRESSED, a.x + 3, a.y + 3);
        mouse(panel, MouseEvent.MOUSE_RELEASED, a.x + 3, a.y + 3);
        assertEquals("end", loads.poll(10, TimeUnit.SECONDS));
        assertEquals(two, pilot().getCurrentLocation());
    }

    @Test
    void formControlsTakeValuesAndSubmit() throws Exception {
        file("done.html", "<p>done</p>");
        // No method is given, so the form submits by GET and the values end up in the query
        // string.
        ThePilot pilot = load("<form action='done.html'><input name=t value=x>"
            + "<input type=checkbox name=c value=on>"
            + "<select name=s><option>one<option>two</select>"
            + "<input id=go type=submit value=Go></form>");
        Container view = (Container) view();
        // the laid out controls are shown on screen, not only printed
        assertTrue(find(view, JTextField.class).isVisible());
        SwingUtilities.invokeAndWait(() -> {
            find(view, JTextField.class).setText("abc");
            find(view, JCheckBox.class).setSelected(true);
            find(view, JComboBox.class).setSelectedIndex(1);
        });
        Component panel = view.getComponent(0);
        Rectangle go = bounds(pilot, "go");
        mouse(panel, MouseEvent.MOUSE_MOVED, go.x + 3, go.y + 3);
        mouse(panel, MouseEvent.MOUSE_PRESSED, go.x + 3, go.y + 3);
        mouse(panel, MouseEvent.MOUSE_RELEASED, go.x + 3, go.y + 3);
        assertEquals("end", loads.poll(10, TimeUnit.SECONDS));
        String loc = pilot().getCurrentLocation();
        // The typed text, the checked box's value and the second option's text, in document order.
        assertTrue(loc.endsWith("done.html?t=abc&c=on&s=two"), loc);
    }

    @Test
    void findSelectsTheMatch() throws Exception {
        ThePilot pilot = load("<p>one two three</p><p>Two again</p>");
        view();
        Search search = pilot.getSearch();
        search.setSearchText("two");
        // Matching ignores case by default, yet the first match is the lowercase "two" of the
        // first paragraph.
        assertTrue(search.findNext());
        assertEquals("two", pilot.getSelectedText());
        search.setMatchCase(true);
        search.setSearchText("Two");
        assertTrue(search.findNext());
        assertEquals("Two", pilot.getSelectedText());
        // With case matching on, no later "Two" remains.
        assertFalse(search.findNext());
        // a match ending the page's text
        search.setSearchText("again");
        assertTrue(search.findNext());
        assertEquals("again", pilot.getSelectedText());
    }

    @Test
    void printerLaysOutPages() throws Exception {
        // the first line is green, the last red; the printer keeps colours with this property
        System.setProperty("ice.pilots.html4.printBackgrounds", "true");
        StringBuilder sb = new StringBuilder("<p style='color:#00ff00'>first</p>");
        for (int n = 0; n < 40; n++)
            sb.append("<p>line ").append(n).append("</p>");
        ThePilot pilot = load(sb.append("<p style='color:#ff0000'>last</p>").toString());
        view();
        StormPrinter printer = pilot.createPrinter();
        printer.setPageSize(500, 700);
        StringBuilder held = new StringBuilder();
        while (printer.layoutNextPage()) {
            BufferedImage page = new BufferedImage(500, 700, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = page.createGraphics();
            printer.printPage(g);
            g.dispose();
            boolean first = false, last = false;
            // Scans the first 100 columns of all 700 rows: y % 100 is the column and y / 100 the
            // row, 70000 pixels per page.
            for (int y = 0; y < 700 * 100; y++) {
                first |= rgb(page, y % 100, y / 100) == 0x00ff00;
                last |= rgb(page, y % 100, y / 100) == 0xff0000;
            }
            // Two chars per page: G when green was seen, R when red was seen.
            held.append(first ? 'G' : '-').append(last ? 'R' : '-');
        }
        printer.dispose();
        System.clearProperty("ice.pilots.html4.printBackgrounds");
        // two pages or more: the first holds the first line only, the last the last line only
        assertTrue(held.toString().matches("G-(--)*-R"), held.toString());
        // a document without boxes prints too
        StormPrinter empty = load("").createPrinter();
        empty.setPageSize(500, 700);
        // Only has to run without throwing; its result is not checked.
        empty.layoutNextPage();
        empty.dispose();
    }

    @Test
    void zoomChangesTheLaidOutSize() throws Exception {
        ThePilot pilot = load("<p>some text to zoom</p><p>more</p>");
        view();
        CSSLayout layout = pilot.getCssLayout();
        int h = layout.getHeight();
        layout.setZoom(512);
        view();
        // The zoomed layout must be more than one and a half times the height laid out before.
        assertTrue(layout.getHeight() > h * 3 / 2, h + " -> " + layout.getHeight());
    }

    @Test
    void layoutOfAShownViewRepaintsIt() throws Exception {
        load("<p>text</p>");
        Container c = base.findViewportByName("ice0").getContainer();
        // A real, shown Frame, so this test needs a display.
        Frame frame = new Frame();
        frame.add(c);
        frame.setSize(600, 400);
        frame.setVisible(true);
        try {
            JComponent panel = (JComponent) ((Container) c.getComponent(0)).getComponent(0);
            // a reflow's repaint may be painted before its queued layout; the layout must repaint
            SwingUtilities.invokeAndWait(() -> {
                RepaintManager rm = RepaintManager.currentManager(panel);
                rm.markCompletelyClean(panel);
                panel.doLayout();
                // After marking the panel clean, doLayout alone must leave a dirty region to
                // repaint.
                assertFalse(rm.getDirtyRegion(panel).isEmpty());
            });
        } finally {
            frame.dispose();
        }
    }

    @Test
    void fragmentOfTheSamePageScrollsToTheIdWithoutReloading() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < 60; n++)
            sb.append("<p>line ").append(n).append("</p>");
        ThePilot pilot = load(sb + "<p id=End>end</p>");
        view();
        // The fragment differs from the id in case, and the scroll is still expected.
        base.renderContent(pilot.getCurrentLocation() + "#end", null, "ice0");
        assertTrue(pilot.getScrollPosition(new Point()).y > 0);
        // Nothing is loaded in the next 500 ms, so the jump does not reload the page.
        assertEquals(null, loads.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    void framesetSplitsRowsAndPrintsItsFirstFrame() throws Exception {
        file("f1.html", "<p>first frame</p>");
        file("f2.html", "<p>second frame</p>");
        ThePilot pilot = load("<frameset rows='*,3*'><frame src='f1.html'><frame name=f2 src='f2.html'></frameset>");
        for (int n = 0; n < 2; n++)
            assertEquals("end", loads.poll(10, TimeUnit.SECONDS));
        view();
        // Rows '*,3*' split the 400 pixel height 1:3, so the second frame starts at y 100 and is
        // 300 high.
        assertEquals(new Rectangle(0, 100, 600, 300), base.findViewportByName("f2").getPilotComponent().getBounds());
        StormPrinter printer = pilot.createPrinter();
        printer.setPageSize(500, 700);
        assertTrue(printer.layoutNextPage());
        printer.dispose();
    }

    /** A key press as the view hands it to the layout. */
    static void pageDown(ThePilot pilot) {
        // The event is handed to the layout directly, without going through AWT.
        DOMUIEvent key = (DOMUIEvent) pilot.getDDocument().createDOMEvent(9);
        key.setKeyCode(KeyEvent.VK_PAGE_DOWN);
        pilot.getCssLayout().handleEvent(key);
    }

    @Test
    void pageDownKeyScrollsTheViewAndSmoothModeGetsThereInSteps() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < 60; n++)
            sb.append("<p>line ").append(n).append("</p>");
        ThePilot pilot = load(sb.toString());
        Component panel = ((Container) view()).getComponent(0);
        pageDown(pilot);
        // One page down scrolls by exactly the panel's height.
        assertEquals(panel.getHeight(), pilot.getScrollPosition(new Point()).y);

        System.setProperty("ice.browser.scroll", "smooth");
        try {
            // The property is read while this viewport loads, so it is set only around this render
            // and cleared even if it fails.
            base.renderContent(file("smooth.html", sb.toString()), null, "ice1");
            assertEquals("end", loads.poll(10, TimeUnit.SECONDS));
        } finally {
            System.clearProperty("ice.browser.scroll");
        }
        ThePilot smooth = (ThePilot) base.findViewportByName("ice1").getPilot();
        Container c = base.findViewportByName("ice1").getContainer();
        c.setSize(600, 400);
        layoutTree(c);
        // Laid out as view() does, but for the viewport "ice1".
        Component panel2 = ((Container) c.getComponent(0)).getComponent(0);
        // on the event thread, where the later steps run, so none of them comes before the reading
        int[] first = new int[1];
        // The first step and its reading share one event-thread task, so no later step can run in
        // between.
        SwingUtilities.invokeAndWait(() -> {
            pageDown(smooth);
            first[0] = smooth.getScrollPosition(new Point()).y;
        });
        assertTrue(first[0] > 0 && first[0] < panel2.getHeight(), "first step " + first[0]);
        // Up to 500 waits of 20 ms, about 10 seconds, for the last step to reach one page height.
        for (int n = 0; n < 500 && smooth.getScrollPosition(new Point()).y != panel2.getHeight(); n++)
            Thread.sleep(20);
        assertEquals(panel2.getHeight(), smooth.getScrollPosition(new Point()).y);
    }

    @Test
    void moreThanTwentyFloatsOnOneLineAreLaidOut() throws Exception {
        StringBuilder sb = new StringBuilder("<body style='margin:0'>");
        for (int i = 0; i < 25; i++)
            sb.append("<div id=f" + i + " style='float:left;width:10px;height:10px;background:#0000ff'></div>");
        sb.append("<p>text</p>");
        ThePilot pilot = load(sb.toString());
        paint();
        // Twenty-five 10px floats fit side by side in the 600 pixel width, so the 25th starts at
        // 24 * 10 = 240.
        assertEquals(240, bounds(pilot, "f24").x);
    }

    @Test
    void linkWithAnEmptyAccesskeyIsLaidOut() throws Exception {
        ThePilot pilot = load("<p><a id=a href='x.html' accesskey=''>link</a> <a id=b href='y.html'>next</a></p>");
        paint();
        // A laid-out second link has a positive width after the one with an empty accesskey.
        assertTrue(bounds(pilot, "b").width > 0);
    }

    @Test
    void altWithTheLetterOfAnAccesskeyFocusesItsLink() throws Exception {
        ThePilot pilot = load("<p><a id=a href='x.html' accesskey=s>save</a> <a id=b href='y.html' accesskey=N>next</a></p>");
        paint();
        FocusManager fm = pilot.getCssLayout().getFocusManager();
        // An uppercase char must still match the lowercase accesskey s.
        altKey(pilot, 'S');   // Caps Lock, Shift up
        assertEquals("a", ((DElement) fm.getFocusedElement()).getAttribute("id"));
        // And a lowercase char the uppercase accesskey N.
        altKey(pilot, 'n');
        assertEquals("b", ((DElement) fm.getFocusedElement()).getAttribute("id"));
    }

    static void altKey(ThePilot pilot, char c) {
        // Builds the key press as the view would: the Alt flag plus the typed char.
        DOMUIEvent key = (DOMUIEvent) pilot.getDDocument().createDOMEvent(DOMEvent.KEYPRESS);
        key.setAltKey(true);
        key.setCharCode(c);
        pilot.getCssLayout().handleEvent(key);
    }

    @Test
    void framesetWithATextChildAddedByAScriptStillLoadsItsFrames() throws Exception {
        file("f1.html", "<p>first frame</p>");
        file("f2.html", "<p>second frame</p>");
        load("<html><head><script>function f(){}</script></head>"
            + "<frameset rows='*,3*' id=fs><frame src='f1.html'><frame name=f2 src='f2.html'></frameset>"
            + "<script>document.getElementById('fs').appendChild(document.createTextNode('x'));</script></html>");
        for (int n = 0; n < 2; n++)
            assertEquals("end", loads.poll(10, TimeUnit.SECONDS));
        // The second frame's viewport exists although a script appended text to the frameset.
        assertTrue(base.findViewportByName("f2") != null);
    }

    @Test
    void fixedWidthTableWithAutoMarginsIsCentered() throws Exception {
        ThePilot pilot = load("<table id=t style='width:200px;margin-left:auto;margin-right:auto'><tr><td>x</td></tr></table>"
            + "<p id=p>text</p>");
        view();
        Rectangle t = bounds(pilot, "t");
        Rectangle p = bounds(pilot, "p");
        // centred in the body's content width, as a percentage width table already is
        assertEquals(p.x + (p.width - t.width) / 2, t.x, t.toString());
    }
}
