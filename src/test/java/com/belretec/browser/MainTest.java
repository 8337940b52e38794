/*
 * Tests Main without the shared GUI harness: argument parsing, the preference file, cookie
 * persistence, and tab behaviour while a page loads slowly. The class points user.home at a
 * temporary folder for all its tests and restores the old value afterwards. Browsers are built
 * with start, which runs init, shows Main in a new frame and then calls start. The static
 * singletons Preferences and ConfigurationManager are reset through reflection wherever a test
 * needs a fresh one.
 */
package com.belretec.browser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belretec.browser.gesture.PrimitiveGesture;
import com.belretec.browser.gui.BrowserPane;
import com.belretec.browser.gui.StatusContainer;
import com.sun.net.httpserver.HttpServer;

import ice.net.CookieManager;
import ice.net.HttpURLConnection;
import ice.storm.Pilot;
import ice.storm.StormBase;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.MouseEvent;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.html.HTMLDocument;

class MainTest {

  @TempDir
  static Path home;
  private static String userHome;

  @BeforeAll
  static void useTempHome() {
    // Saved so restoreHome can put the real value back; otherwise later test classes in the same
    // JVM would see the temporary folder.
    userHome = System.getProperty("user.home");
    System.setProperty("user.home", home.toString());
  }

  @AfterAll
  static void restoreHome() throws Exception {
    // reading the cookie file back queues a save on the event thread: it too goes to the temp home
    EventQueue.invokeAndWait(() -> { });
    // Restored only after the event queue has drained, so any save queued earlier has already run
    // against the temporary home.
    System.setProperty("user.home", userHome);
  }

  @Test
  void parseArgsReadsTheSizeAndTakesUrlsAsStartPages() throws Exception {
    Main m = new Main();
    // -w800 sets the width to 800 and -h300 the height to 300. The http, ftp and file locations
    // are kept in order as start pages, while news:d and the unknown -x are left out.
    m.parseArgs(new String[] {"-w800", "-h300", "http://127.0.0.1/a", "ftp://127.0.0.1/b",
                              "file:/tmp/c", "news:d", "-x"});
    assertEquals(800, get(m, "m_width"));
    assertEquals(300, get(m, "m_height"));
    assertArrayEquals(new String[] {"http://127.0.0.1/a", "ftp://127.0.0.1/b", "file:/tmp/c"},
                      (String[]) get(m, "m_startingLocations"));
    // An argument that starts with -w but whose rest is not a number is expected to throw
    // NumberFormatException rather than be skipped.
    assertThrows(NumberFormatException.class, () -> new Main().parseArgs(new String[] {"-wide"}));
  }

  @Test
  void preferencesAreWrittenAndReadBack() throws Exception {
    Preferences p = Preferences.getInstance();
    p.setHomePage("www.home.test");
    p.setLoadImages(false);
    p.write();
    Field instance = Preferences.class.getDeclaredField("instance");
    instance.setAccessible(true);
    // Clearing the static instance makes the next getInstance build a new object, which has to
    // read the file back from the temporary home.
    instance.set(null, null);
    Preferences q = Preferences.getInstance();
    assertNotSame(p, q);
    assertEquals("http://www.home.test", q.getHomePage());
    assertEquals(false, q.getLoadImages());
    // Reset again and the ibprefs file deleted, so later tests start from default preferences.
    instance.set(null, null);
    Files.delete(home.resolve("ibprefs"));
  }

  @Test
  void cookiesAreWrittenOnStopAndReadOnTheNextStart() throws Exception {
    // Port 0 lets the system pick a free port, which is read back through getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      byte[] body = "<html><body>cookie</body></html>".getBytes(StandardCharsets.US_ASCII);
      x.getResponseHeaders().add("Content-Type", "text/html");
      // The cookie expires far in the future, so it outlives the session and is the kind meant to
      // be saved to the cookie file.
      x.getResponseHeaders().add("Set-Cookie", "flavour=oat; path=/; expires=Fri, 01-Jan-2100 00:00:00 GMT");
      x.sendResponseHeaders(200, body.length);
      try (OutputStream o = x.getResponseBody()) {
        o.write(body);
      }
    });
    server.start();
    // a configuration of its own, whose cookie manager the connections use
    Field instance = ConfigurationManager.class.getDeclaredField("m_instance");
    instance.setAccessible(true);
    // Nulling the static field makes the next getInstance create a new ConfigurationManager.
    instance.set(null, null);
    Main m = new Main();
    m.parseArgs(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/"});
    Frame f = start(m);
    try {
      // Polls until the configuration lists exactly one cookie, the one the handler set.
      waitFor(() -> ConfigurationManager.getInstance().listCookies() != null
                    && ConfigurationManager.getInstance().listCookies().length == 1);
      // the file already holds the new cookie, before any stop
      EventQueue.invokeAndWait(() -> { });
      // The file is read with a separate CookieManager, which shows it was written while the
      // browser was still running, before stop.
      CookieManager saved = new CookieManager();
      try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(home.resolve("cookies")))) {
        saved.readCookies(in);
      }
      assertNotNull(saved.getAllCookies());
      // stop runs inside the try, so the frame is disposed and the server stopped even if it
      // throws; the file size is checked after both.
      m.stop();
    } finally {
      f.dispose();
      server.stop(0);
    }
    assertTrue(Files.size(home.resolve("cookies")) > 0);

    // the next start: a new configuration reads the file
    instance.set(null, null);
    // A fresh ConfigurationManager reading the cookie file plays the part of the next start; the
    // one cookie must come back with its name.
    ConfigurationManager.getInstance().configureCookies();
    String[] cookies = ConfigurationManager.getInstance().listCookies();
    assertEquals(1, cookies.length);
    assertTrue(cookies[0].contains("flavour"), cookies[0]);
    // Configuring cookies is also expected to leave a cookie manager installed on the engine's
    // HttpURLConnection.
    assertNotNull(HttpURLConnection.getCookieManager());
  }

  @Test
  void aSlowPageLoadsInItsTabWhileAnotherTabLoadsAndStopsAndKeepsItsTitle() throws Exception {
    // Counted down when the slow request arrives, so the new tab is opened while that load is
    // still running.
    CountDownLatch asked = new CountDownLatch(1);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/slow", x -> {
      asked.countDown();
      try {
        // The two-second sleep keeps the first tab loading while the second tab is opened and
        // stopped; an interrupt only ends the wait early.
        Thread.sleep(2000);
      } catch (InterruptedException e) {
      }
      byte[] body = "<html><head><title>Slow</title></head><body>slow</body></html>"
          .getBytes(StandardCharsets.US_ASCII);
      x.getResponseHeaders().add("Content-Type", "text/html");
      x.sendResponseHeaders(200, body.length);
      try (OutputStream o = x.getResponseBody()) {
        o.write(body);
      }
    });
    server.start();
    // New tabs open the home page, here a local file, so the second tab loads quickly.
    Preferences.getInstance().setHomePage(page("new.html", "<html><body>new</body></html>"));
    Main m = new Main();
    m.parseArgs(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/slow"});
    Frame f = start(m);
    try {
      StormBase base = (StormBase) get(m, "m_ibs");
      // Only one tab exists at this point, so the first id belongs to the slow tab.
      String id = m.getTopLevelIds()[0];
      assertTrue(asked.await(10, TimeUnit.SECONDS));
      gesture(m, id, new PrimitiveGesture(PrimitiveGesture.OPEN)); // New: the new tab loads and is selected
      // The order of getTopLevelIds is not assumed: whichever id differs from the slow tab's is
      // the new tab.
      String other = m.getTopLevelIds()[0].equals(id) ? m.getTopLevelIds()[1] : m.getTopLevelIds()[0];
      // Stopping the new tab must not end the slow load in the other tab, which the title wait
      // then shows.
      gesture(m, other, new PrimitiveGesture(PrimitiveGesture.STOP)); // Stop in the new tab
      waitFor(() -> "Slow".equals(title(base, id)));
      // the slow tab, loaded in the background, is selected and keeps its title
      BrowserPane pane = (BrowserPane) m.getComponent(0);
      Component tabs = (Component) get(pane, "m_tabbedPanel");
      // The press is dispatched on the event thread and completes there before the pane's title is
      // read.
      EventQueue.invokeAndWait(() -> tabs.dispatchEvent(
          new MouseEvent(tabs, MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, false)));
      assertEquals("Slow", pane.getTitle());
      // and its status bar heard the end of the load while in the background
      Label status = Browser.find(f, Label.class, l -> l.isShowing() && l.getParent() instanceof StatusContainer);
      assertEquals("Done.", status.getText());
    } finally {
      f.dispose();
      server.stop(0);
    }
  }

  /**
   * Returns null while the viewport has no pilot, or while its document is not yet an HTML
   * document, so waitFor simply keeps polling.
   */
  private static String title(StormBase base, String id) {
    Pilot p = base.findViewportByName(id).getPilot();
    return p != null && p.getDocumentObject() instanceof HTMLDocument
        ? ((HTMLDocument) p.getDocumentObject()).getTitle() : null;
  }

  static Frame start(Main m) throws Exception {
    // init runs before Main is added to the frame; start is called only after the frame is made
    // visible on the event thread.
    m.init();
    Frame f = new Frame("RI test");
    EventQueue.invokeAndWait(() -> {
      f.add(m);
      f.setSize(640, 480);
      f.setVisible(true);
    });
    m.start();
    return f;
  }

  private static void gesture(Main m, String id, com.belretec.browser.gesture.Gesture g) throws Exception {
    // handleGesture runs on the event thread, and this method waits until it has returned.
    EventQueue.invokeAndWait(() -> m.handleGesture(id, g));
  }

  /**
   * Polls up to 200 times at 50 ms intervals, about ten seconds, then asserts once more, so a
   * timeout fails on the condition's last value.
   */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  /**
   * Writes the given HTML unchanged into the temporary home and returns the file's URI.
   */
  private static String page(String name, String html) throws Exception {
    return Files.writeString(home.resolve(name), html).toUri().toString();
  }

  /**
   * Reads a private field through reflection; getDeclaredField finds only fields declared by the
   * object's own class, not inherited ones.
   */
  private static Object get(Object o, String field) throws Exception {
    Field f = o.getClass().getDeclaredField(field);
    f.setAccessible(true);
    return f.get(o);
  }
}
