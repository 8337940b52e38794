/*
 * Launches the whole browser with the dom2 module on a local page whose script uses
 * document.implementation and writes what it finds into document.title. The test then waits for a
 * frame whose title carries those values. It is skipped without a display.
 */
package ice.browser;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static ice.browser.Gui.waitForFrame;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The browser started with the dom2 module, which sets the DOM implementation once per JVM. */
class Dom2Test {

    @Test
    void pageScriptsGetTheModulesImplementation(@TempDir File dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        File page = new File(dir, "page.html");
        // The script writes four values into the title: the class part before '@' of the
        // implementation's string form, whether it supports Events 2.0, the title of a new HTML
        // document, and the root name of a new XML document.
        Files.writeString(page.toPath(), "<html><head><title>start</title></head><body><script>"
                + "var impl = document.implementation;"
                + "var inner = impl.createHTMLDocument('inner');"
                + "var xml = impl.createDocument(null, 'r', null);"
                + "xml.appendChild(xml.createElement('item'));"
                + "document.title = ('' + impl).split('@')[0] + ' ' + impl.hasFeature('Events', '2.0')"
                + " + ' ' + inner.title + ' ' + xml.documentElement.nodeName;"
                + "</script></body></html>");
        // The browser's data directory goes under the temporary directory.
        System.setProperty("user.home", dir.getPath());
        Main.main(new String[] {"-nosm", "-m:dom2", page.getPath()});
        // The frame title is the viewport name, " - ", then the page title, so all four script
        // results appear in it.
        assertNotNull(waitForFrame("icemain0 - ice.dom.DOMImplementationImpl true inner item"));
    }
}
