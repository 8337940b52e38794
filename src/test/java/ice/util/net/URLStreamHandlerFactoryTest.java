/*
 * Checks how the factory answers each protocol. An unregistered one gets null, which leaves the
 * JDK's own lookup in charge. A registered one gets an instance of its handler class. A vetoed one
 * gets a VetoProtocol whose connections fail with IOException, while get returns null for it.
 */
package ice.util.net;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import org.junit.jupiter.api.Test;

class URLStreamHandlerFactoryTest {

    public static class TestHandler extends URLStreamHandler {
        protected URLConnection openConnection(URL u) { return null; }
    }

    @Test
    void vetoedProtocolIsRefusedAndUnknownIsLeftToTheJdk() throws Exception {
        URLStreamHandlerFactory f = new URLStreamHandlerFactory();
        assertNull(f.createURLStreamHandler("nosuch"));
        URLStreamHandlerFactory.addStreamHandler("icetest", TestHandler.class);
        assertInstanceOf(TestHandler.class, f.createURLStreamHandler("icetest"));

        URLStreamHandlerFactory.vetoProtocol("icetest");
        try {
            URLStreamHandler h = f.createURLStreamHandler("icetest");
            assertInstanceOf(VetoProtocol.class, h);
            assertNull(URLStreamHandlerFactory.get("icetest"));
            // The handler is passed in directly, so this URL does not depend on the JVM-wide
            // factory.
            URL u = new URL(null, "icetest://host/x", h);
            assertThrows(IOException.class, u::openConnection);
        } finally {
            // Registration and veto are static state, so both are undone here to keep other tests
            // unaffected.
            URLStreamHandlerFactory.unVetoProtocol("icetest");
            URLStreamHandlerFactory.removeStreamHandler("icetest");
        }
    }
}
