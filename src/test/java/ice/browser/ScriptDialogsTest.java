/*
 * Writes a page whose inline script calls alert, two confirms and a prompt, then puts the answers
 * into the document title, starts the browser on that page and answers each dialog in the order
 * the script opens them. The expected title "true false Bob" shows that Ok on a confirm gives
 * true, Cancel gives false, and the prompt returns the typed text instead of its default 'nobody'.
 */
package ice.browser;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static ice.browser.Gui.find;
import static ice.browser.Gui.press;
import static ice.browser.Gui.waitFor;
import static ice.browser.Gui.waitForDialog;
import static ice.browser.Gui.waitForFrame;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.TextField;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A page's alert, confirm and prompt answered in the dialogs of the AWT callback. */
class ScriptDialogsTest {

    @Test
    void alertConfirmAndPromptGiveTheUsersAnswers(@TempDir File dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        File page = new File(dir, "page.html");
        Files.writeString(page.toPath(), "<html><head><title>start</title></head><body><script>"
                + "alert('hello'); var yes = confirm('first?'); var no = confirm('second?');"
                + "document.title = yes + ' ' + no + ' ' + prompt('name?', 'nobody');"
                + "</script></body></html>");
        System.setProperty("user.home", dir.getPath());
        Main.main(new String[] {"-nosm", page.getPath()});

        // The dialogs must be answered in this order, because each one holds the script until it
        // is answered, so the next dialog cannot appear before it.
        press(waitForDialog("Script Alert"), "Ok");
        press(waitForDialog("Script Confirm"), "Ok");
        press(waitForDialog("Script Confirm"), "Cancel");
        Dialog prompt = waitForDialog("Script Prompt");
        // Replaces the prompt's default text before pressing Ok.
        find(prompt, TextField.class).setText("Bob");
        press(prompt, "Ok");
        assertNotNull(waitForFrame("icemain0 - true false Bob"));
    }
}
