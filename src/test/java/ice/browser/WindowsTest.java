/*
 * Starts the browser once for both tests on a temporary page at 400 by 300. One test opens a
 * window from the File menu and closes it again, then checks that the first window stays visible.
 * The other runs a javascript: URL from the location field that calls window.open with the dialog
 * feature. It expects a BrowserDialog whose title joins the name given to window.open with the
 * loaded page's title.
 */
package ice.browser;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static ice.browser.Gui.choose;
import static ice.browser.Gui.find;
import static ice.browser.Gui.waitFor;
import static ice.browser.Gui.waitForFrame;
import static ice.browser.Gui.waitForWindow;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The windows of the browser: File menu windows and a script's dialog window. */
class WindowsTest {

    @TempDir
    static File dir;

    @BeforeAll
    static void start() throws Exception {
        // In a BeforeAll method a failed assumption skips both tests, because the browser needs
        // real windows.
        assumeFalse(GraphicsEnvironment.isHeadless());
        File page = new File(dir, "page.html");
        Files.writeString(page.toPath(), "<html><head><title>First page</title></head><body>text</body></html>");
        // The dialog page has no html or body tags, only a title and text.
        Files.writeString(new File(dir, "dialog.html").toPath(), "<title>Dialog page</title>dialog text");
        System.setProperty("user.home", dir.getPath());
        Main.main(new String[] {"-nosm", "-w400", "-h300", page.getPath()});
    }

    @Test
    void newWindowOpensAFrameAndCloseClosesIt() throws Exception {
        Frame main = waitForFrame("icemain0 - First page");
        choose(main, "File", "New Window");
        // The new window is matched only by the " - view" part of its title.
        Frame added = waitForFrame(" - view");
        assertNotNull(added);
        choose(added, "File", "Close");
        // A window becomes non-displayable once it has been disposed, which is what Close must do.
        assertTrue(waitFor(() -> !added.isDisplayable()));
        assertTrue(main.isVisible());
    }

    @Test
    void windowOpenWithDialogFeatureOpensABrowserDialog() throws Exception {
        Frame main = waitForFrame("icemain0 - First page");
        TextField loc = find(main, TextField.class);
        loc.setText("javascript:window.open('dialog.html', 'dlg', 'dialog=yes')");
        // The javascript: URL runs as if Enter had been pressed in the field.
        loc.dispatchEvent(new ActionEvent(loc, ActionEvent.ACTION_PERFORMED, loc.getText()));
        BrowserDialog dialog = waitForWindow(BrowserDialog.class);
        assertNotNull(dialog);
        // The title takes "dlg", the name passed to window.open, followed by the page title.
        assertTrue(waitFor(() -> dialog.getTitle().equals("dlg - Dialog page")), dialog.getTitle());
    }
}
