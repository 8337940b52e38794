/*
 * Launches the browser once in start() with the ie client mode, a 300 by 200 window, a local file
 * and a page from a local server. Parse-tree output goes to a temporary file. The tests then check
 * the first frame's title and size, the User-Agent that reached the server, the tree dump, and the
 * pages the Debug menu's About and View DOM items open. All tests read the shared state that
 * start() leaves behind.
 */
package ice.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static ice.browser.Gui.choose;
import static ice.browser.Gui.waitForFrame;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the browser once (the JVM takes the URL handler factory only once) on a local file and a
 * local server's page with the default AWT toolkit.
 */
class MainTest {

    @TempDir
    static File dir;
    /**
     * The file the parse-tree printer writes to, read by waitForTree.
     */
    static File tree;
    /**
     * Written on the server's thread and read on the test thread, hence volatile.
     */
    static volatile String agent;

    @BeforeAll
    static void start() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        File page = new File(dir, "page.html");
        Files.writeString(page.toPath(), "<html><head><title>Hello page</title></head>"
                + "<body><p id=x>Some text</p></body></html>");
        tree = new File(dir, "tree.txt");
        // Set before Main.main so the browser picks it up when it starts.
        System.setProperty("ice.browser.parseTreeOutput", tree.getPath());
        // the data directory (~/IB5) goes to the temporary directory
        System.setProperty("user.home", dir.getPath());
        // the second document comes from a local server that keeps the agent sent
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request overwrites agent, so the last request's header wins.
        server.createContext("/", ex -> {
            agent = ex.getRequestHeaders().getFirst("User-Agent");
            byte[] body = "<title>Served page</title>".getBytes();
            ex.getResponseHeaders().set("Content-Type", "text/html");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // A plain path is passed for the first document; the test below expects it to open as a
        // file URL.
        Main.main(new String[] {"-nosm", "-c:ie", "-w300", "-h200", page.getPath(),
                "http://127.0.0.1:" + server.getAddress().getPort() + "/"});
    }

    /**
     * Re-reads the whole file every 100 ms, at most 200 times, and returns the last text even
     * without the part, so callers can show it in the failure message.
     */
    private static String waitForTree(String part) throws Exception {
        String text = "";
        for (int n = 0; n < 200 && !text.contains(part); n++) {
            Thread.sleep(100);
            text = Files.readString(tree.toPath());
        }
        return text;
    }

    @Test
    void pathOpensAsFileUrlWithRequestedSize() throws Exception {
        Frame frame = waitForFrame("icemain0 - Hello page");
        assertNotNull(frame);
        // -w300 -h200 set the frame's outer size.
        assertEquals(new Dimension(300, 200), frame.getSize());
    }

    @Test
    void secondDocumentOpensInIcemain1WithTheAgentOfIe() throws Exception {
        assertNotNull(waitForFrame("icemain1 - Served page"));
        // -c:ie makes the browser send an agent containing "MSIE 5.0".
        assertTrue(agent.contains("MSIE 5.0"), agent);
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
        // About and View DOM open pages whose frame titles end in " - About" and " - DOM of
        // icemain0".
        choose(frame, "Debug", "About");
        assertNotNull(waitForFrame(" - About"));
        choose(frame, "Debug", "View DOM");
        assertNotNull(waitForFrame(" - DOM of icemain0"));
        // the DOM page shows the text node of the page as text
        assertTrue(waitForTree("\"\"Some text\"\"").contains("\"\"Some text\"\""));
    }
}
