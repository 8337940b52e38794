/*
 * Drives the skinned browser's toolbar buttons through the Browser helper. The browser is started
 * once for the whole class, with user.home pointing at a temporary folder. Pages are plain HTML
 * files written into that folder, and each test waits for the page text, zoom, tab count or dialog
 * that a button should bring about. All tests share one running browser and one frame, so effects
 * such as the page shown carry over from one test to the next.
 */
package com.belretec.browser;

import static com.belretec.browser.Browser.click;
import static com.belretec.browser.Browser.find;
import static com.belretec.browser.Browser.go;
import static com.belretec.browser.Browser.press;
import static com.belretec.browser.Browser.tab;
import static com.belretec.browser.Browser.tabs;
import static com.belretec.browser.Browser.text;
import static com.belretec.browser.Browser.viewport;
import static com.belretec.browser.Browser.waitFor;
import static ice.browser.Gui.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.belretec.browser.gui.StatusContainer;
import com.sun.net.httpserver.HttpServer;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextField;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The buttons of the skinned, tabbed browser (com.belretec.browser.Main), pressed as a user presses them. */
class ButtonsTest {

  @TempDir
  static Path home;

  @BeforeAll
  static void startBrowser() throws Exception {
    // AWT windows cannot open without a display, so the whole class is skipped rather than failing
    // in a headless build.
    assumeFalse(GraphicsEnvironment.isHeadless());
    // Set before the browser starts, so the files it writes go under the temporary folder.
    System.setProperty("user.home", home.toString());
    // The portal and search buttons open these two pages, and new tabs open the home page as well.
    Preferences.getInstance().setHomePage(page("portal.html", "portal page"));
    Preferences.getInstance().setSearchPage(page("search.html", "search page"));
    // The argument becomes the first tab's start page; waiting for its text makes sure the browser
    // is up before any test runs.
    Browser.start(page("one.html", "first page"));
    waitFor(() -> text().contains("first page"));
  }

  @AfterAll
  static void stopBrowser() {
    Browser.frame.dispose();
  }

  @Test
  void backForwardAndRefreshMoveThroughTheHistoryAndReloadThePage() throws Exception {
    // Loading a fresh page first gives back a known page to return to, whatever earlier tests left
    // in the history.
    go(page("before.html", "page before"));
    waitFor(() -> text().contains("page before"));
    go(page("two.html", "second page"));
    waitFor(() -> text().contains("second page"));
    press("back");
    waitFor(() -> text().contains("page before"));
    press("forward");
    waitFor(() -> text().contains("second page"));
    // Rewrites the file the tab is showing, so the word changed can appear only if refresh reads
    // the file again.
    page("two.html", "second page, changed");
    press("refresh");
    waitFor(() -> text().contains("changed"));
  }

  @Test
  void stopEndsTheLoadOfASlowPage() throws Exception {
    // asked tells the test that the request has reached the server; done holds the handler's
    // answer back, so the load is still open when stop is pressed.
    CountDownLatch asked = new CountDownLatch(1);
    CountDownLatch done = new CountDownLatch(1);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      asked.countDown();
      try {
        // Waits at most 20 seconds and then sends an empty 200 response; if anything throws, the
        // exchange is closed instead.
        done.await(20, TimeUnit.SECONDS);
        x.sendResponseHeaders(200, 0);
        x.getResponseBody().close();
      } catch (Exception e) {
        x.close();
      }
    });
    server.start();
    try {
      go("http://127.0.0.1:" + server.getAddress().getPort() + "/slow.html");
      assertTrue(asked.await(10, TimeUnit.SECONDS));
      press("stop");
      // Only the status container that is showing is searched, so the label of a hidden tab's
      // status bar is not picked up.
      Label status = find(find(Browser.frame, StatusContainer.class, s -> s.isShowing()), Label.class, l -> true);
      waitFor(() -> "Stopped.".equals(status.getText()));
    } finally {
      // Released in finally so the handler can return before the server stops, even when an
      // assertion has failed.
      done.countDown();
      server.stop(0);
    }
  }

  @Test
  void portalAndSearchOpenThePagesOfThePreferences() throws Exception {
    press("portal");
    waitFor(() -> text().contains("portal page"));
    press("search");
    waitFor(() -> text().contains("search page"));
  }

  @Test
  void zoomInAndOutScaleThePage() throws Exception {
    // Both expected values are taken from the current zoom, so the test works whatever zoom
    // earlier tests left; one zoomIn is expected to add 16, and one zoomOut to undo it exactly.
    int zoom = viewport().getZoom();
    press("zoomIn");
    waitFor(() -> zoom(zoom + 16));
    press("zoomOut");
    waitFor(() -> zoom(zoom));
  }

  @Test
  void newTabTabsAndCloseTab() throws Exception {
    press("newTab");
    // The new tab opens the home page set in startBrowser, and the tab count becomes 2.
    waitFor(() -> tabs().getComponentCount() == 2 && text().contains("portal page"));
    // While the tab strip is shown, the selected tab sits below it, so its y is above 0.
    assertTrue(tab().getY() > 0);
    press("tabs"); // hides the tab strip: the page takes the whole panel
    waitFor(() -> tab().getY() == 0);
    press("tabs");
    waitFor(() -> tab().getY() > 0);
    press("closeTab");
    waitFor(() -> tabs().getComponentCount() == 1);
    press("closeTab"); // the last tab stays
    // press only queues its events with invokeLater; an empty invokeAndWait lets them run first,
    // so the count is read after the button has acted.
    EventQueue.invokeAndWait(() -> { });
    assertEquals(1, tabs().getComponentCount());
  }

  @Test
  void optionsBookmarksAndAboutOpenTheirDialogs() throws Exception {
    press("options");
    Dialog options = waitForDialog("Options");
    // The options dialog is expected to show the home page location, the portal file set at start.
    assertTrue(find(options, TextField.class, f -> f.getText().endsWith("portal.html")) != null);
    click(options, "Close");
    press("bookmark");
    click(waitForDialog("Bookmarks"), "Close");
    press("about");
    Dialog about = waitForDialog("About");
    assertTrue(find(about, TextArea.class, t -> t.getText().contains("Browser v5_1_2")) != null);
    click(about, "Close");
  }

  /**
   * Any failure to reach the viewport counts as no match, so waitFor keeps polling instead of
   * ending the test with an exception.
   */
  private static boolean zoom(int z) {
    try {
      return viewport().getZoom() == z;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Writes or overwrites the named file in the temporary folder, with the body wrapped in html and
   * body tags, and returns its file URI for use as a location.
   */
  private static String page(String name, String body) throws Exception {
    return Files.writeString(home.resolve(name), "<html><body>" + body + "</body></html>").toUri().toString();
  }
}
