/*
 * Runs the engine's HTTP client against one local HttpServer whose handlers are registered through
 * on(). on() records each request's method, URI and any If-None-Match header in seen, and the
 * client's port in ports, so a test can count requests, see validators and tell whether a
 * connection was reused. Before each test the module setup runs again, the http handler is
 * fetched, and the authentication listeners are replaced by one that answers bob and pw and counts
 * logins. After each test the kept-alive connections are dropped, so no test inherits another's
 * sockets. Tests open URLs through open() with that handler and read bodies whole with read().
 */
package ice.net;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The engine's HTTP stack against a local server, through the http handler and the managers the
 * -m:http module (ice.browser.http) installs.
 */
class HttpURLConnectionTest {

    /**
     * JUnit makes a new instance for each test method, so handler and logins start fresh for every
     * test.
     */
    URLStreamHandler handler;
    static HttpServer server;
    static String base;
    /**
     * Synchronized because server threads append while the test thread reads and clears.
     */
    static final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    static final List<Integer> ports = Collections.synchronizedList(new ArrayList<>());
    int logins;

    /**
     * Extra headers come as name and value pairs. For HttpServer a length of -1 means no body and
     * 0 means a chunked body, so an empty reply such as the 302 or a 401 challenge is sent
     * chunked.
     */
    static void reply(HttpExchange x, int code, String body, String... headers) throws IOException {
        for (int i = 0; i < headers.length; i += 2)
            x.getResponseHeaders().add(headers[i], headers[i + 1]);
        // keep-alive lets the client reuse the socket, which the port checks rely on.
        x.getResponseHeaders().set("Connection", "keep-alive");
        byte[] b = body.getBytes(ISO_8859_1);
        x.sendResponseHeaders(code, code == 304 ? -1 : b.length);
        if (code != 304)
            x.getResponseBody().write(b);
        x.close();
    }

    static void on(String path, HttpHandler h) {
        server.createContext(path, x -> {
            // The validator is recorded so the cache test can see which requests were conditional.
            String validator = x.getRequestHeaders().getFirst("If-None-Match");
            seen.add(x.getRequestMethod() + " " + x.getRequestURI() + (validator == null ? "" : " " + validator));
            // The client's source port identifies its socket.
            ports.add(x.getRemoteAddress().getPort());
            h.handle(x);
        });
    }

    static String md5(String s) throws Exception {
        // Lowercase hex MD5, in the form the Digest response is compared against.
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(ISO_8859_1)));
    }

    @BeforeAll
    static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        on("/chunked", x -> {
            x.getResponseHeaders().set("Connection", "keep-alive");
            // A length of 0 makes the body chunked, and the flush between the writes lets the body
            // go out in more than one piece.
            x.sendResponseHeaders(200, 0);
            OutputStream o = x.getResponseBody();
            o.write("hello ".getBytes());
            o.flush();
            o.write("chunked".getBytes());
            x.close();
        });
        on("/fixed", x -> reply(x, 200, "fixed length"));
        // 200000 bytes is far more than a small read takes, so closing unread leaves body bytes on
        // the socket.
        on("/big", x -> reply(x, 200, "x".repeat(200000)));
        // Redirects to a path relative to the same server.
        on("/old", x -> reply(x, 302, "", "Location", "/fixed"));
        on("/missing", x -> reply(x, 404, "gone", "Content-Type", "text/plain"));
        on("/missing.html", x -> reply(x, 404, "<p>gone</p>", "Content-Type", "text/html"));
        on("/forbidden", x -> reply(x, 403, ""));
        on("/post", x -> reply(x, 200, x.getRequestMethod() + " " + new String(x.getRequestBody().readAllBytes(), ISO_8859_1)));
        // Path=/ lets the cookie go with requests for every path on the server.
        on("/set", x -> reply(x, 200, "", "Set-Cookie", "id=42; Path=/"));
        // A request with no Cookie header gets the text "null".
        on("/echo", x -> reply(x, 200, String.valueOf(x.getRequestHeaders().getFirst("Cookie"))));
        HttpHandler basic = x -> {
            // Accepts only the Basic credentials the listener gives; otherwise it sends a 401
            // challenge for realm "basic".
            if (("Basic " + java.util.Base64.getEncoder().encodeToString("bob:pw".getBytes()))
                    .equals(x.getRequestHeaders().getFirst("Authorization")))
                reply(x, 200, "welcome");
            else
                reply(x, 401, "", "WWW-Authenticate", "Basic realm=\"basic\"");
        };
        on("/basic", basic);
        // HttpServer matches contexts by path prefix, so /members/a, /members/c and /members/sub/d
        // all reach this handler.
        on("/members/", basic);
        // Echoes the Authorization header it received, or "null" when none was sent.
        on("/open/", x -> reply(x, 200, String.valueOf(x.getRequestHeaders().getFirst("Authorization"))));
        on("/digest", x -> {
            String a = x.getRequestHeaders().getFirst("Authorization");
            try {
                // The Digest response without qop: MD5 of HA1, nonce and HA2, where HA1 is
                // md5("bob:digest:pw") and HA2 is md5("GET:/digest").
                String expected = md5(md5("bob:digest:pw") + ":n0nce:" + md5("GET:/digest"));
                if (a != null && a.startsWith("Digest ") && a.contains("response=\"" + expected + "\""))
                    reply(x, 200, "welcome");
                else
                    reply(x, 401, "", "WWW-Authenticate", "Digest realm=\"digest\", nonce=\"n0nce\"");
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
        DateTimeFormatter http = DateTimeFormatter.RFC_1123_DATE_TIME;
        // Expires one hour ahead, so a second request within the test is still fresh.
        on("/fresh", x -> reply(x, 200, "stored", "Expires", http.format(ZonedDateTime.now(ZoneOffset.UTC).plusHours(1))));
        on("/aged", x -> reply(x, 200, "kept", "Cache-Control", "public, max-age=600"));
        // Only the ETag is sent, with no Expires or max-age, so a stored copy must be revalidated;
        // a request carrying "v1" gets a bodiless 304.
        on("/etag", x -> {
            if ("\"v1\"".equals(x.getRequestHeaders().getFirst("If-None-Match")))
                reply(x, 304, "");
            else
                reply(x, 200, "validated", "ETag", "\"v1\"");
        });
        // Echoes the Host header, which for a proxied request is the origin's host.
        on("/page", x -> reply(x, 200, "via proxy for " + x.getRequestHeaders().getFirst("Host")));
        // Acts as a proxy that needs Proxy-Authorization, then reports the Authorization it saw,
        // so the test can check that the proxy login was not passed on to the origin.
        on("/guarded", x -> {
            if (("Basic " + java.util.Base64.getEncoder().encodeToString("bob:pw".getBytes()))
                    .equals(x.getRequestHeaders().getFirst("Proxy-Authorization")))
                reply(x, 200, "origin got " + x.getRequestHeaders().getFirst("Authorization"));
            else
                reply(x, 407, "", "Proxy-Authenticate", "Basic realm=\"proxy\"");
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /** The -m:http module's setup, with a listener that answers logins instead of its dialog. */
    @BeforeEach
    void install() {
        // The module setup runs before every test.
        new ice.browser.http().run();
        // the handler the module registers by class name, as the program's factory loads it
        handler = new ice.util.net.URLStreamHandlerFactory().createURLStreamHandler("http");
        AuthenticationManager am = HttpURLConnection.getAuthenticationManager();
        // Removes listeners left by earlier tests, whose counters belong to old instances, so only
        // this test's listener answers.
        am.removeAllAuthenticationListeners();
        am.addAuthenticationListener(e -> {
            logins++;
            e.getAuthentication().setUserName("bob");
            e.getAuthentication().setPassword("pw");
        });
        // The lists are static and shared by all tests, so they are emptied here.
        seen.clear();
        ports.clear();
    }

    @AfterEach
    void dropConnections() {
        // Drops pooled connections, so port comparisons and the pool limit start fresh in every
        // test.
        ConnectionManager.clearAll();
    }

    HttpURLConnection open(String spec) throws IOException {
        // Passing the handler explicitly makes the URL use it instead of the one java.net.URL
        // would choose for http.
        return (HttpURLConnection) new URL(null, spec, handler).openConnection();
    }

    static String read(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), ISO_8859_1);
        }
    }

    @Test
    void chunkedThenFixedLengthOnOneKeptAliveConnection() throws Exception {
        assertEquals("hello chunked", read(open(base + "/chunked")));
        assertEquals("fixed length", read(open(base + "/fixed")));
        // The same client port means the chunked body was read to its end and the socket was
        // reused for the next request.
        assertEquals(ports.get(0), ports.get(1));
    }

    @Test
    void zeroLengthReadAfterTheBodyIsTaken() throws Exception {
        // readAllBytes makes such a read each time its array fills
        try (InputStream in = open(base + "/fixed").getInputStream()) {
            assertEquals(12, in.read(new byte[12]));
            // A zero-length read returns 0 after the body is taken, not -1.
            assertEquals(0, in.read(new byte[1], 0, 0));
        }
    }

    @Test
    void closingUnreadResponsesFreesTheirConnections() {
        // more than the 4 pooled connections per server, each closed with its body unread
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            for (int i = 0; i < 5; i++)
                open(base + "/big").getInputStream().close();
            assertEquals("fixed length", read(open(base + "/fixed")));
        });
    }

    @Test
    void followsRedirect() throws Exception {
        HttpURLConnection c = open(base + "/old");
        assertEquals("fixed length", read(c));
        // getURL reports where the redirect led.
        assertEquals(base + "/fixed", c.getURL().toString());
    }

    @Test
    void chainedUrlFallsBackToItsParts() throws Exception {
        // "a" + "http://b" that fails is tried as a, then as http://b
        assertEquals("fixed length", read(open(base + "/missing.html" + base + "/fixed")));
    }

    @Test
    void errorStatusesBecomeExceptions() throws Exception {
        // The exception carries the HTTP not-found problem code.
        URLNotFoundException nf = assertThrows(URLNotFoundException.class, () -> open(base + "/missing").getInputStream());
        assertEquals(ice.util.ICEException.PROBLEM_HTTP_DOCUMENT_NOT_FOUND, nf.problem);
        assertThrows(ForbiddenException.class, () -> open(base + "/forbidden").getInputStream());
        // an HTML 404 page is shown rather than thrown
        assertEquals("<p>gone</p>", read(open(base + "/missing.html")));
    }

    @Test
    void postsBody() throws Exception {
        HttpURLConnection c = open(base + "/post");
        // Enabling output before getOutputStream turns the request into a POST, whose body the
        // server echoes.
        c.setDoOutput(true);
        c.getOutputStream().write("a=1&b=2".getBytes());
        assertEquals("POST a=1&b=2", read(c));
    }

    @Test
    void cookieIsSentBackAndSurvivesWriteAndRead() throws Exception {
        // The first response stores the cookie, and /echo then shows the Cookie header that was
        // sent back.
        read(open(base + "/set"));
        assertEquals("id=42", read(open(base + "/echo")));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The cookies are written with Java serialization, and closing the stream flushes them
        // before the bytes are read.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            HttpURLConnection.getCookieManager().writeCookies(out);
        }
        // A fresh manager read from those bytes must hold exactly the one cookie.
        CookieManager restored = new CookieManager();
        restored.readCookies(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        Cookie[] all = restored.getAllCookies();
        assertEquals(1, all.length);
        assertEquals("id", all[0].name);
        assertEquals("42", all[0].value);
    }

    @Test
    void basicAndDigestLoginThroughListener() throws Exception {
        // The first request gets a 401, the listener supplies bob and pw, and the retry succeeds.
        assertEquals("welcome", read(open(base + "/basic")));
        seen.clear();
        // the stored login goes with the next request at once, with no 401 first
        assertEquals("welcome", read(open(base + "/basic")));
        assertEquals(List.of("GET /basic"), seen);
        // Digest uses another realm and scheme, so the listener is asked a second time.
        assertEquals("welcome", read(open(base + "/digest")));
        assertEquals(2, logins);
    }

    @Test
    void loginGoesUnaskedOnlyToItsDirectory() throws Exception {
        assertEquals("welcome", read(open(base + "/members/a")));
        // Outside /members/ no Authorization is sent, so the server echoes "null".
        assertEquals("null", read(open(base + "/open/b")));
        seen.clear();
        assertEquals("welcome", read(open(base + "/members/c")));
        assertEquals(List.of("GET /members/c"), seen);
        // a page below the directory gets the same login after its 401, without asking again
        assertEquals("welcome", read(open(base + "/members/sub/d")));
        // All the /members requests were served with the single login given at the first 401.
        assertEquals(1, logins);
    }

    @Test
    void cacheServesFreshPageAndRevalidatesStaleOne() throws Exception {
        assertEquals("stored", read(open(base + "/fresh")));
        assertEquals("stored", read(open(base + "/fresh")));
        assertEquals("kept", read(open(base + "/aged")));
        assertEquals("kept", read(open(base + "/aged")));
        // Each second request was answered from the cache, so the server saw only one request per
        // path.
        assertEquals(List.of("GET /fresh", "GET /aged"), seen);

        seen.clear();
        assertEquals("validated", read(open(base + "/etag")));
        HttpURLConnection again = open(base + "/etag");
        assertEquals("validated", read(again));
        // The second request carries the stored ETag, gets a 304 and is served the stored body.
        assertEquals(List.of("GET /etag", "GET /etag \"v1\""), seen);
    }

    @Test
    void requestGoesThroughProxyFromSystemProperties() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The proxy is the same local server, so the origin host is never contacted directly.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            // The manager is made after the properties are set, so it is created with them in
            // place.
            HttpURLConnection.setProxyManager(new ProxyManager());
            HttpURLConnection c = open("http://origin.test/page");
            assertTrue(c.usingProxy());
            assertEquals("via proxy for origin.test", read(c));
            // A request through a proxy carries the absolute URL.
            assertEquals(List.of("GET http://origin.test/page"), seen);
            // a proxy login is sent to the proxy only, never to the origin server
            assertEquals("origin got null", read(open("http://origin.test/guarded")));
            // The 407 from the proxy asked the listener once.
            assertEquals(1, logins);
            // an https proxy given without a port is taken on 443
            System.setProperty("https.proxyHost", "127.0.0.1");
            assertEquals(443, new ProxyManager().getGlobalProxy("https").getPort());
        } finally {
            // Cleared even when an assertion fails, so the proxy properties cannot reach later
            // tests.
            System.clearProperty("https.proxyHost");
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    void httpDateWithZoneIsReadInThatZone() {
        TimeZone old = TimeZone.getDefault();
        // A default zone five hours from GMT makes any parse that ignored the "GMT" in the text
        // come out five hours off.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            // the shared formatters are made on first use, in the default zone of that moment
            Util.rfc850Zone = Util.rfc1123Dash = Util.rfc850 = null;
            Util.rfc1123DashAlt = Util.rfc1036Spaced = Util.rfc1123Spaced = null;
            // 784111777000 ms is that instant in GMT.
            assertEquals(784111777000L, Util.parseDate("Sun, 06 Nov 1994 08:49:37 GMT").getTime());
        } finally {
            TimeZone.setDefault(old);
            // Cleared again, so later parses rebuild the formatters in the restored zone.
            Util.rfc850Zone = Util.rfc1123Dash = Util.rfc850 = null;
            Util.rfc1123DashAlt = Util.rfc1036Spaced = Util.rfc1123Spaced = null;
        }
    }

    @Test
    void badRequestPageIsReturnedAfterTheRetries() throws Exception {
        // Registered on the running server for this test only.
        on("/bad", x -> reply(x, 400, "<p>bad form</p>", "Content-Type", "text/html"));
        assertEquals("<p>bad form</p>", read(open(base + "/bad")));
    }

    @Test
    void unauthorizedWithoutChallengeIsShownAsItsPage() throws Exception {
        // A 401 with no WWW-Authenticate challenge must not reach the listener, so logins stays 0.
        on("/denied", x -> reply(x, 401, "<p>denied</p>", "Content-Type", "text/html"));
        assertEquals("<p>denied</p>", read(open(base + "/denied")));
        assertEquals(0, logins);
    }

    @Test
    void errorPageIsNotServedFromTheCacheLater() throws Exception {
        // a static error page carries Last-Modified, which makes a stored copy look fresh
        AtomicInteger calls = new AtomicInteger();
        // A Last-Modified one day old.
        String lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).minusDays(1));
        on("/soon", x -> {
            // Only the first request gets the 404; later ones get the page.
            if (calls.getAndIncrement() == 0)
                reply(x, 404, "<p>not yet</p>", "Content-Type", "text/html", "Last-Modified", lastModified);
            else
                reply(x, 200, "here now", "Content-Type", "text/html", "Last-Modified", lastModified);
        });
        assertEquals("<p>not yet</p>", read(open(base + "/soon")));
        // The second read must reach the server rather than the stored error page.
        assertEquals("here now", read(open(base + "/soon")));
    }

    @Test
    void bodyCutShortIsReportedAndNotCached() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // A raw socket server lets the response announce more body bytes than it sends.
        try (java.net.ServerSocket ss = new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                while (true) {
                    try (java.net.Socket s = ss.accept()) {
                        calls.incrementAndGet();
                        // A single read takes the request, which is expected to fit in 4096 bytes.
                        s.getInputStream().read(new byte[4096]);
                        // 10 of the 100 bytes announced, then the server goes away
                        s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 100\r\nCache-Control: max-age=600\r\n"
                            + "Date: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC))
                            + "\r\n\r\n0123456789").getBytes(ISO_8859_1));
                    } catch (IOException e) {
                        // accept fails once the server socket is closed at the end of the try, and
                        // the thread ends there.
                        return;
                    }
                }
            });
            // Daemon, so this thread cannot keep the JVM alive.
            server.setDaemon(true);
            server.start();
            String u = "http://127.0.0.1:" + ss.getLocalPort() + "/cut";
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
                // Both reads must fail, and the second must reach the server again despite
                // max-age=600, showing the cut body was not stored.
                assertThrows(IOException.class, () -> read(open(u)));
                assertThrows(IOException.class, () -> read(open(u)));
            });
        }
        // Two accepted connections mean neither read was answered from the cache.
        assertEquals(2, calls.get());
    }
}
