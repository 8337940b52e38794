package ice.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the browser once (the JVM takes the URL handler factory only once) on a local page with
 * the default AWT toolkit.
 */
class MainTest {

    @TempDir
    static File dir;
    static File tree;

    @BeforeAll
    static void start() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        File page = new File(dir, "page.html");
        Files.writeString(page.toPath(), "<html><head><title>Hello page</title></head>"
                + "<body><p id=x>Some text</p></body></html>");
        tree = new File(dir, "tree.txt");
        System.setProperty("ice.browser.parseTreeOutput", tree.getPath());
        // the data directory (~/IB5) goes to the temporary directory
        System.setProperty("user.home", dir.getPath());
        Main.main(new String[] {"-nosm", "-c:ie", "-w300", "-h200", page.getPath()});
    }

    private static Frame waitForFrame(String titlePart) throws InterruptedException {
        for (int n = 0; n < 200; n++) {
            for (Frame f : Frame.getFrames()) {
                if (f.isVisible() && f.getTitle().contains(titlePart)) return f;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static String waitForTree(String part) throws Exception {
        String text = "";
        for (int n = 0; n < 200 && !text.contains(part); n++) {
            Thread.sleep(100);
            text = Files.readString(tree.toPath());
        }
        return text;
    }

    private static void choose(Frame frame, String menu, String item) {
        for (int m = 0; m < frame.getMenuBar().getMenuCount(); m++) {
            Menu mu = frame.getMenuBar().getMenu(m);
            for (int i = 0; mu.getLabel().equals(menu) && i < mu.getItemCount(); i++) {
                MenuItem mi = mu.getItem(i);
                if (mi.getLabel().equals(item)) {
                    mi.dispatchEvent(new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, item));
                    return;
                }
            }
        }
        throw new AssertionError(menu + " > " + item);
    }

    @Test
    void pathOpensAsFileUrlWithRequestedSizeAndAgent() throws Exception {
        Frame frame = waitForFrame("icemain0 - Hello page");
        assertNotNull(frame);
        assertEquals(new Dimension(300, 200), frame.getSize());
        assertTrue(System.getProperty("ice.browser.http.agent").contains("MSIE"));
        assertEquals("ie", System.getProperty("ice.browser.emulation"));
    }

    @Test
    void parseTreePrinterWritesTheLoadedPage() throws Exception {
        String text = waitForTree("\"Some text\"");
        assertTrue(text.contains("\"Some text\""), text);
        assertTrue(text.contains("id=\"x\""), text);
    }

    @Test
    void aboutAndViewDomMenuItemsLoadTheirPages() throws Exception {
        Frame frame = waitForFrame("icemain0 - Hello page");
        choose(frame, "Debug", "About");
        assertNotNull(waitForFrame(" - About"));
        choose(frame, "Debug", "View DOM");
        assertNotNull(waitForFrame(" - DOM of icemain0"));
        // the DOM page shows the text node of the page as text
        assertTrue(waitForTree("\"\"Some text\"\"").contains("\"\"Some text\"\""));
    }
}
