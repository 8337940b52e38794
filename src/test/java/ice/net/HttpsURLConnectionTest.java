/*
 * Runs the https handler that the program's URLStreamHandlerFactory gives for "https" against a
 * local HttpsServer from SelfSignedSite, whose certificate no trusted list covers at first. Each
 * test installs a blocking certificate listener that records every CertificateEvent in asked and
 * answers it, loads /page, then checks the page, the events and the errors they carry. The
 * listener, trusted list and cert-events setting are static on SSLSocket, so reset puts them back
 * after every test or they would carry into the next one. The server starts once for the class,
 * and the HttpURLConnection managers are unloaded before each test.
 */
package ice.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;
import ice.cert.X500Name;
import ice.ssl.CertificateErrorInfo;
import ice.ssl.CertificateEvent;
import ice.ssl.SSLSocket;
import ice.ssl.ServerCertificateList;
import ice.util.ICEException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLStreamHandler;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * https through the handler the program installs by name, against a local HttpsServer whose
 * self-signed certificate (for 127.0.0.1) is made here with keytool.
 */
class HttpsURLConnectionTest {

    /**
     * Passed to every URL that load builds, so connections go through the program's handler and
     * not the JDK's own https support.
     */
    static final URLStreamHandler handler = new ice.util.net.URLStreamHandlerFactory().createURLStreamHandler("https");
    static HttpsServer server;
    static int port;
    /**
     * JUnit makes a new instance for each test by default, so this list starts empty in every
     * test.
     */
    final List<CertificateEvent> asked = new ArrayList<>();

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        server = SelfSignedSite.create(dir);
        server.createContext("/page", x -> {
            byte[] b = "secure page".getBytes();
            // The body length is sent up front, so the client reads exactly these bytes and no
            // chunked body.
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        // Read after start because the server was bound to port 0 and the system picked the port.
        port = server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @BeforeEach
    void noManagers() {
        // no cache: every load reaches the server
        HttpURLConnection.unload();
    }

    @AfterEach
    void reset() {
        SSLSocket.setBlockingCertificateListener(null);
        SSLSocket.setTrustedSiteCertList(new ServerCertificateList());
        SSLSocket.setCertEvents(2);
    }

    /** A listener that records each event and answers with accept. */
    void listen(boolean accept) {
        SSLSocket.setBlockingCertificateListener(e -> {
            asked.add(e);
            return accept;
        });
    }

    static String load(String host) throws IOException {
        java.net.URLConnection c = new URL(null, "https://" + host + ":" + port + "/page", handler).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes());
        }
    }

    static int[] ids(CertificateEvent e) {
        // Reduces the errors to their ids so that a whole event can be compared with one
        // assertArrayEquals.
        return java.util.Arrays.stream(e.getErrors()).mapToInt(CertificateErrorInfo::getId).toArray();
    }

    @Test
    void pageLoadsWhenTheListenerAcceptsTheCertificateAndFailsWhenItRejects() throws Exception {
        listen(true);
        assertEquals("secure page", load("127.0.0.1"));
        CertificateEvent e = asked.get(0);
        assertTrue(e.getSource() instanceof SSLSocket);
        // The host matches, so the only error is the self-signed signer that no list trusts.
        assertArrayEquals(new int[] {CertificateErrorInfo.UNTRUSTED_SIGNER}, ids(e));
        X500Name signer = (X500Name) e.getErrors()[0].getFaulty();
        assertArrayEquals(new String[] {"127.0.0.1"}, signer.getElementArray("CN"));
        assertArrayEquals(new String[] {"Test Site"}, signer.getElementArray("O"));

        // The new listener replaces the accepting one, but asked keeps the first event, so the one
        // rejection brings the count to 2.
        listen(false);
        ICEException rejected = assertThrows(ICEException.class, () -> load("127.0.0.1"));
        assertEquals(ICEException.PROBLEM_CERT_INVALID, rejected.problem);
        assertEquals(2, asked.size());
    }

    @Test
    void acceptForeverTrustsTheSiteAcrossSaveAndRestoreAndIsNotAskedAgain() throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // what the certificate dialog's "Accept forever" does
        SSLSocket.setBlockingCertificateListener(e -> {
            asked.add(e);
            ServerCertificateList list = SSLSocket.getTrustedSiteCertList();
            // Adding and saving inside the listener means the stream holds a list with exactly the
            // certificate of this event.
            list.addCertificate(e.getCertificate());
            try {
                list.save(file);
            } catch (IOException x) {
                // A listener cannot throw the checked IOException, so it is wrapped.
                throw new RuntimeException(x);
            }
            return true;
        });
        assertEquals("secure page", load("127.0.0.1"));

        ServerCertificateList restored = ServerCertificateList.restoreList(new ByteArrayInputStream(file.toByteArray()));
        assertEquals(List.of(asked.get(0).getCertificate()), java.util.Collections.list(restored.getList()));
        SSLSocket.setTrustedSiteCertList(restored);
        assertEquals("secure page", load("127.0.0.1"));
        assertEquals(1, asked.size());

        // the trusted list vouches for the signer only, not for another host name
        assertEquals("secure page", load("localhost"));
        // The id of the only error equals ICEException.PROBLEM_CERT_WRONG_HOST, and because the
        // listener accepts, the page still loads.
        assertArrayEquals(new int[] {ICEException.PROBLEM_CERT_WRONG_HOST}, ids(asked.get(1)));
    }

    @Test
    void certEventsDecideWhetherTheListenerIsAsked() throws Exception {
        listen(true);
        // With setting 3 the untrusted certificate fails with PROBLEM_CERT_INVALID and the
        // listener is never called.
        SSLSocket.setCertEvents(3);
        assertEquals(ICEException.PROBLEM_CERT_INVALID,
                     assertThrows(ICEException.class, () -> load("127.0.0.1")).problem);
        assertEquals(0, asked.size());

        ServerCertificateList list = new ServerCertificateList();
        SSLSocket.setTrustedSiteCertList(list);
        SSLSocket.setCertEvents(2);
        assertEquals("secure page", load("127.0.0.1"));
        // The list is added to after it was installed, and the next load sees the change.
        list.addCertificate(asked.get(0).getCertificate());
        // With setting 1 the listener is asked even for a trusted certificate, and its event
        // carries zero errors.
        SSLSocket.setCertEvents(1);
        assertEquals("secure page", load("127.0.0.1"));
        assertEquals(2, asked.size());
        assertEquals(0, asked.get(1).getErrors().length);

        // a certificate with errors is refused, unasked, for the first of them
        SSLSocket.setCertEvents(3);
        // Trusted but named for another host, the certificate fails with the wrong-host problem
        // under setting 3, and asked stays at 2.
        assertEquals(ICEException.PROBLEM_CERT_WRONG_HOST,
                     assertThrows(ICEException.class, () -> load("localhost")).problem);
        assertEquals(2, asked.size());
    }

    @Test
    void throughAProxyTheTlsSessionRunsInAConnectTunnel() throws Exception {
        // Synchronized because the relay thread adds to it while the test thread reads it.
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread relay = new Thread(() -> {
                try (Socket c = proxy.accept(); Socket s = new Socket("127.0.0.1", port)) {
                    StringBuilder head = new StringBuilder();
                    InputStream in = c.getInputStream();
                    // Reads one byte at a time so that no TLS bytes after the blank line are taken
                    // into the header.
                    for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1; )
                        head.append((char) b);
                    requests.add(head.substring(0, head.indexOf("\r\n")));
                    c.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
                    // This thread copies client to server while the relay thread copies server to
                    // client, until the server side closes.
                    new Thread(() -> {
                        try {
                            in.transferTo(s.getOutputStream());
                        } catch (IOException e) {
                        }
                    }).start();
                    s.getInputStream().transferTo(c.getOutputStream());
                } catch (IOException e) {
                }
            });
            relay.start();
            ProxyManager pm = new ProxyManager();
            pm.setProxyUse(true);
            // Both the http and the https entries point at the relay.
            pm.setGlobalProxy(new Proxy("127.0.0.1", proxy.getLocalPort(), "http"));
            pm.setGlobalProxy(new Proxy("127.0.0.1", proxy.getLocalPort(), "https", true));
            HttpURLConnection.setProxyManager(pm);
            listen(true);
            assertEquals("secure page", load("127.0.0.1"));
            // Exactly one CONNECT to the server's own host and port went through the proxy, and
            // the page still loaded, so TLS ran inside the tunnel.
            assertEquals(List.of("CONNECT 127.0.0.1:" + port + " HTTP/1.0"), requests);
        }
    }
}
