/*
 * Serves an HTML page that is built anew on every getInputStream call. It shows the browser
 * version and date from StormBase, the Java version and vendor, the operating system, the
 * http.agent property and heap use. connect only marks the connection as connected, and nothing is
 * fetched.
 */
package ice.net.about;

import ice.storm.StormBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The "about:" protocol: an HTML page about the running browser.
 */
public class Handler extends URLStreamHandler {

    protected URLConnection openConnection(URL url) {
        return new URLConnection(url) {
            public void connect() {
                connected = true;
            }

            public String getContentType() {
                return "text/html";
            }

            public InputStream getInputStream() {
                connect();
                return new ByteArrayInputStream(page().getBytes());
            }
        };
    }

    private static String page() {
        Runtime rt = Runtime.getRuntime();
        StringBuffer s = new StringBuffer();
        s.append("<html><head><title>About</title></head><body>\n");
        s.append("<h1>Browser ").append(StormBase.VERSION).append("</h1>\n");
        s.append("<p>").append(StormBase.DATE).append("</p>\n<table border=1>\n");
        row(s, "Java", System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
        row(s, "Operating system", System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " " + System.getProperty("os.arch"));
        row(s, "User agent", System.getProperty("http.agent"));
        // Heap figures come from Runtime and are shifted right by 10 to give kilobytes: with 64 MB
        // total and 16 MB free, the row reads 49152k used of 65536k.
        row(s, "Memory", ((rt.totalMemory() - rt.freeMemory()) >> 10) + "k used of " + (rt.totalMemory() >> 10) + "k");
        s.append("</table>\n</body></html>\n");
        return s.toString();
    }

    private static void row(StringBuffer s, String name, String value) {
        s.append("<tr><td>").append(name).append("</td><td>").append(value).append("</td></tr>\n");
    }
}
