/*
 * Covers two ways of starting the browser. The first passes --help with System.out captured and
 * checks that the printed text names each option. The second starts with -t:swing on a temporary
 * page and expects a JFrame holding an internal frame whose title ends with the window name and
 * page title. It then expects the frame's panel to hold exactly one showing component.
 */
package ice.browser;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static ice.browser.Gui.find;
import static ice.browser.Gui.waitFor;
import static ice.browser.Gui.waitForWindow;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts of the browser: the help text, and pages shown with the Swing toolkit. */
class StartTest {

    @TempDir
    static File dir;

    @Test
    void helpPrintsTheOptions() {
        // The real System.out is restored in finally even when main throws, so later output goes
        // to the console again.
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text, true));
        try {
            Main.main(new String[] {"--help"});
        } finally {
            System.setOut(out);
        }
        // Each option's text must appear somewhere in the captured help output.
        for (String option : new String[] {"--help", "-p ", "-t:XXX", "-nosm", "-hNUM", "-wNUM", "-c:XXX"})
            assertTrue(text.toString().contains(option), text.toString());
    }

    @Test
    void swingToolkitShowsThePageInAnInternalFrame() throws Exception {
        // Only this test needs a display; the help test also runs headless.
        assumeFalse(GraphicsEnvironment.isHeadless());
        File page = new File(dir, "page.html");
        Files.writeString(page.toPath(), "<html><head><title>Swing page</title></head><body>text</body></html>");
        // Any files the browser keeps under the user's home go to the temporary directory.
        System.setProperty("user.home", dir.getPath());
        Main.main(new String[] {"-nosm", "-t:swing", page.getPath()});
        JFrame frame = waitForWindow(JFrame.class);
        assertNotNull(frame);
        JInternalFrame window = find(frame, JInternalFrame.class);
        assertNotNull(window);
        assertTrue(waitFor(() -> window.getTitle().endsWith("icemain0 - Swing page")), window.getTitle());
        // the page's view is shown in the internal frame
        JPanel panel = ((BrowserFrame_swing) window).getPanel();
        assertTrue(waitFor(() -> panel.getComponentCount() == 1 && panel.getComponent(0).isShowing()));
    }
}
