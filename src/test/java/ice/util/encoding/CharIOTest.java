package ice.util.encoding;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.junit.jupiter.api.Test;

class CharIOTest {

    /** A connection that answers with the given content type and body. */
    static URL serving(String contentType, byte[] body) throws Exception {
        return new URL(null, "test:/sheet.css", new URLStreamHandler() {
            protected URLConnection openConnection(URL u) {
                return new URLConnection(u) {
                    public void connect() {}
                    public String getContentType() { return contentType; }
                    public InputStream getInputStream() { return new ByteArrayInputStream(body); }
                };
            }
        });
    }

    @Test
    void urlReaderDecodesWithTheDeclaredCharset() throws Exception {
        // "é" in UTF-16BE: no platform default reads these two bytes as one char
        Reader r = CharIO.createURLReader(serving("text/css; charset=UTF-16BE", new byte[] {0, (byte) 0xe9}));
        char[] buf = new char[8];
        int n = r.read(buf);
        assertEquals("\u00e9", new String(buf, 0, n));
    }
}
