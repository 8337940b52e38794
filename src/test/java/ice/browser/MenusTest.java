/*
 * Opens one long local page, with a green-bordered div at the top, 100 lines of text and a
 * red-bordered div at the bottom. The page also has two pairs of "Word" and "word". The tests then
 * drive the File, Edit, View and Debug menus and check rendered pixels, the selection, the scroll
 * position, the document height and dialog text. onEdt, child, shown and holds run code on the
 * event thread, search component trees and turn a painted component into pixels.
 */
package ice.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static ice.browser.Gui.choose;
import static ice.browser.Gui.find;
import static ice.browser.Gui.pilot;
import static ice.browser.Gui.press;
import static ice.browser.Gui.waitFor;
import static ice.browser.Gui.waitForFrame;
import static ice.browser.Gui.waitForWindow;

import com.belretec.browser.PrintPreview;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DNode;
import ice.pilots.html4.ThePilot;
import ice.pilots.html4.swing.DocView;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The menus of the browser's frame, used on one long local page. */
class MenusTest {

    @TempDir
    static File dir;
    /**
     * Kept so Page Source can be compared with the exact text written to disk.
     */
    static String source;
    static Frame frame;

    @BeforeAll
    static void start() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        // Green marks the top of the page and red the bottom, so print preview pages can be told
        // apart by colour.
        StringBuilder sb = new StringBuilder("<html><head><title>Menus page</title></head><body>"
                + "<div style='border:8px solid #00ff00'>first</div><p><b id=w1>Word</b> <b id=w2>word</b></p>");
        for (int n = 0; n < 100; n++)
            sb.append("<p>line ").append(n).append("</p>");
        source = sb + "<p><b id=w3>Word</b> <b id=w4>word</b></p><div style='border:8px solid #ff0000'>last</div>"
                + "</body></html>";
        File page = new File(dir, "page.html");
        Files.writeString(page.toPath(), source);
        System.setProperty("user.home", dir.getPath());
        Main.main(new String[] {"-nosm", "-w600", "-h500", page.getPath()});
        frame = waitForFrame("icemain0 - Menus page");
        assertNotNull(frame);
        // Waits until the DocView exists and has laid out the page.
        assertTrue(waitFor(() -> height() > 0));
    }

    static int height() {
        DocView view = find(frame, DocView.class);
        // 0 while no DocView is in the frame yet.
        return view == null ? 0 : view.getDocumentDimension(new Dimension()).height;
    }

    static void onEdt(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    /**
     * Depth-first; returns the first match, or null.
     */
    static Component child(Container c, Predicate<Component> test) {
        for (Component k : c.getComponents()) {
            if (test.test(k)) return k;
            Component in = k instanceof Container ? child((Container) k, test) : null;
            if (in != null) return in;
        }
        return null;
    }

    static int[] shown(Component c) throws Exception {
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        onEdt(() -> c.paint(img.getGraphics()));
        // Pixels come back row by row, so two arrays are equal only when the renderings are
        // identical.
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    static boolean holds(int[] pixels, int rgb) {
        for (int p : pixels) if ((p & 0xffffff) == rgb) return true;
        return false;
    }

    @Test
    void printPreviewPagesForwardToTheLastPage() throws Exception {
        // invokeLater keeps the test thread free of the menu action, so it can go on to look for
        // the preview window.
        EventQueue.invokeLater(() -> choose(frame, "File", "Print..."));
        PrintPreview preview = waitForWindow(PrintPreview.class);
        Component page = ((BorderLayout) preview.getLayout()).getLayoutComponent(BorderLayout.CENTER);
        int[] first = shown(page), last = first;
        assertTrue(holds(first, 0x00ff00) && ! holds(first, 0xff0000));
        int pages = 1;
        // Pages forward until a press changes nothing, at most 20 times; pages counts distinct
        // pages. With 4 pages, presses 1 to 3 change the image and press 4 does not, leaving pages
        // = 4.
        for (int[] next; pages < 20; pages++, last = next) {
            press(preview, "next page");
            next = shown(page);
            if (Arrays.equals(next, last)) break;
        }
        // The 100 lines are expected to fill at least three printed pages.
        assertTrue(pages >= 3, "pages " + pages);
        assertTrue(holds(last, 0xff0000) && ! holds(last, 0x00ff00));
        press(preview, "done");
        assertFalse(preview.isVisible());
    }

    /** The element whose word is selected, with the selected text. */
    static String selected() {
        // Finds which of w1 to w4 has its text node inside the selection and pairs its id with the
        // selected text; null if none.
        DDocument doc = (DDocument) pilot(frame, "icemain0").getDocument();
        for (String id : new String[] {"w1", "w2", "w3", "w4"})
            if (doc.getSelection().contains((DNode) doc.getElementById(id).getFirstChild()))
                return id + " " + pilot(frame, "icemain0").getSelectedText();
        return null;
    }

    /** True when the element is within the shown part of the page. */
    static boolean inView(String id) {
        ThePilot pilot = pilot(frame, "icemain0");
        Rectangle r = new Rectangle();
        // The element's box is compared with the scroll offset and the height of the shown area:
        // it must fit entirely in view.
        pilot.getView().findBoundingBox((DNode) pilot.getDocument().getElementById(id), r);
        DocView view = find(frame, DocView.class);
        int y = view.getScrollPosition(new Point()).y;
        return r.y >= y && r.y + r.height <= y + view.getViewDimension(new Dimension()).height;
    }

    @Test
    void findNextAndPreviousWithMatchCase() throws Exception {
        onEdt(() -> choose(frame, "Edit", "Find..."));
        SearchDialog dialog = waitForWindow(SearchDialog.class);
        // The dialog's first checkbox is taken as Match Case and its first text field as the
        // search text.
        Checkbox matchCase = find(dialog, Checkbox.class);
        TextField text = find(dialog, TextField.class);
        onEdt(() -> {
            matchCase.setState(true);
            // setState fires no ItemEvent, so one is dispatched for the dialog's listener to see
            // the change.
            matchCase.dispatchEvent(new ItemEvent(matchCase, ItemEvent.ITEM_STATE_CHANGED, matchCase, ItemEvent.SELECTED));
            text.setText("word");
        });
        // With Match Case on, "word" matches only w2 and w4, not the capitalised w1 and w3.
        press(dialog, "Find Next");
        assertEquals("w2 word", selected());
        press(dialog, "Find Next");
        assertEquals("w4 word", selected());
        // The dialog scrolls the last match into view.
        assertTrue(waitFor(() -> inView("w4")));
        // a new word searched backwards starts from the end of the page
        onEdt(() -> text.setText("Word"));
        press(dialog, "Find Previous");
        assertEquals("w3 Word", selected());
        press(dialog, "Find Previous");
        assertEquals("w1 Word", selected());
        assertTrue(waitFor(() -> inView("w1")));
        press(dialog, "Find Next"); // turning back goes on from the selected match
        assertEquals("w3 Word", selected());
        press(dialog, "Close");
        assertFalse(dialog.isVisible());
    }

    @Test
    void zoomInOutAndBackTo100Percent() throws Exception {
        // Baseline document height at the current zoom.
        int h = height();
        onEdt(() -> choose(frame, "View", "Zoom In"));
        assertTrue(waitFor(() -> height() > h), h + " -> " + height());
        onEdt(() -> choose(frame, "View", "Zoom Out"));
        // Two zoom-out steps from one step in go below the baseline.
        onEdt(() -> choose(frame, "View", "Zoom Out"));
        assertTrue(waitFor(() -> height() < h), h + " -> " + height());
        onEdt(() -> choose(frame, "View", "Zoom 100%"));
        // Zoom 100% must bring back exactly the starting height.
        assertTrue(waitFor(() -> height() == h), h + " -> " + height());
    }

    @Test
    void pageSourceShowsTheSourceOfThePage() throws Exception {
        onEdt(() -> choose(frame, "View", "Page Source"));
        Frame shown = waitForFrame("Page Source");
        // The text area holds the page source exactly as written, with no changes.
        assertEquals(source, find(shown, TextArea.class).getText());
        shown.dispose();
    }

    @Test
    void pilotListAndForceGc() throws Exception {
        onEdt(() -> choose(frame, "Debug", "Pilot List"));
        ListDialog list = waitForWindow(ListDialog.class);
        String text = find(list, TextArea.class).getText();
        // One line per pilot: two tokens, the quoted viewport name, the pilot class and the file
        // URL of the page.
        assertTrue(text.matches("\\S+ \"icemain0\" \\S+ ice\\.pilots\\.html4\\.ThePilot file:\\S*/page\\.html\n"), text);
        press(list, "Close");
        assertFalse(list.isVisible());

        // The status label is found as the first right-aligned Label in the frame.
        Label s = (Label) child(frame, k -> k instanceof Label && ((Label) k).getAlignment() == Label.RIGHT);
        String[] after = new String[1];
        // Clearing, choosing and reading in one event-thread task means the text read is the one
        // Force GC wrote.
        onEdt(() -> {
            s.setText("");
            choose(frame, "Debug", "Force GC");
            after[0] = s.getText();
        });
        // Memory in kilobytes, used and total, then the thread count, with the spacing the label
        // uses.
        assertTrue(after[0].matches(" mem: \\d+k/\\d+k, threads: \\d+  "), after[0]);
    }
}
