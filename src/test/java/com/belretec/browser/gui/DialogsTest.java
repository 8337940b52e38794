/*
 * Starts one browser applet inside a shown Frame, with user.home pointed at a temporary directory
 * and a titled local page as the home page, then drives the bookmarks and options dialogs
 * directly. The checks cover what those dialogs leave on disk, in the StormBase engine and in the
 * global proxy manager. The setup order matters: the home page is set before init and start, the
 * frame is built on the event thread, and the setup polls until the pane's title reads "Page".
 * Both tests share main, frame and pane, and the options test puts back the preferences it
 * changed.
 */
package com.belretec.browser.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belretec.browser.Main;
import com.belretec.browser.Preferences;
import com.belretec.browser.gesture.LocationGesture;

import ice.net.HttpURLConnection;
import ice.net.Proxy;
import ice.storm.StormBase;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DialogsTest {

  /**
   * Static, so one directory serves the whole class; the bookmarks file both tests can touch lives
   * here.
   */
  @TempDir
  static Path home;
  /**
   * The user.home value from before the redirect; stopBrowser puts it back so later test classes
   * see the real home.
   */
  private static String userHome;
  private static Main main;
  private static Frame frame;
  private static BrowserPane pane;

  @BeforeAll
  static void startBrowser() throws Exception {
    userHome = System.getProperty("user.home");
    // Redirected before Main is created, so the data the browser writes, such as bookmarks.pst,
    // lands in the temporary directory.
    System.setProperty("user.home", home.toString());
    String page = Files.writeString(home.resolve("page.html"),
        "<html><head><title>Page</title></head><body>page</body></html>").toUri().toString();
    // Set before init and start so that the first page the pane loads is this file, whose title
    // "Page" the wait loop below looks for.
    Preferences.getInstance().setHomePage(page); // the start page
    main = new Main();
    main.init();
    frame = new Frame("RI test");
    // invokeAndWait blocks until the applet is added and the frame is shown, so start() runs on a
    // laid-out, visible component.
    EventQueue.invokeAndWait(() -> {
      frame.add(main);
      frame.setSize(640, 480);
      frame.setVisible(true);
    });
    main.start();
    // The applet's first child is taken as the BrowserPane that the dialogs are built over.
    pane = (BrowserPane) main.getComponent(0);
    // Polls at most 200 times 50 ms, about 10 s; if the title never arrives the loop just ends and
    // the tests' own assertions report it.
    for (int i = 0; i < 200 && !"Page".equals(pane.getTitle()); i++) {
      Thread.sleep(50);
    }
  }

  @AfterAll
  static void stopBrowser() {
    frame.dispose();
    System.setProperty("user.home", userHome);
  }

  @Test
  void bookmarksAreWrittenOnApplyAndReadBack() throws Exception {
    // Reused twice: each run builds a fresh dialog, sends "add" to take the current page, then
    // "ok", which writes the list.
    Runnable add = () -> {
      BookmarksDialog d = new BookmarksDialog(pane);
      d.actionPerformed(new ActionEvent(d, ActionEvent.ACTION_PERFORMED, "add"));
      d.actionPerformed(new ActionEvent(d, ActionEvent.ACTION_PERFORMED, "ok"));
      d.dispose();
    };
    // The first bookmark is the start page, titled "Page".
    EventQueue.invokeAndWait(add);
    // a page without a title is named after its own location
    String bare = Files.writeString(home.resolve("bare.html"), "<p>bare").toUri().toURL().toExternalForm();
    // Navigation goes through the applet's gesture handling for the first top-level viewport id,
    // as a typed location would.
    EventQueue.invokeAndWait(() -> main.handleGesture(main.getTopLevelIds()[0], new LocationGesture(bare)));
    // Waits up to 10 s until the pane reports the new location, so the second add picks up the
    // bare page and not the start page.
    for (int i = 0; i < 200 && !bare.equals(pane.getCurrentLocation()); i++) {
      Thread.sleep(50);
    }
    // The file written by "ok" is checked for right after this second add.
    EventQueue.invokeAndWait(add);
    assertTrue(Files.exists(home.resolve("bookmarks.pst")));
    // A new dialog reads the list back from disk; entries keep the order they were added in, so
    // index 0 is the start page and index 1 the bare page.
    EventQueue.invokeAndWait(() -> {
      BookmarksDialog d = new BookmarksDialog(pane);
      assertEquals(2, d.m_titles.getItemCount());
      assertEquals("Page", d.m_titles.getItem(0));
      assertEquals("untitled: " + bare, d.m_titles.getItem(1));
      assertTrue(d.m_addresses.getItem(0).endsWith("page.html"));
      d.dispose();
    });
  }

  @Test
  void optionsApplyReachesTheEngineAndTheProxyManager() throws Exception {
    // The engine is a private field of Main, read through the reflection helper at the end of the
    // class.
    StormBase base = (StormBase) get(main, "m_ibs");
    // Baseline: images are on before the dialog runs, so the later false results come from the
    // dialog.
    assertTrue(base.isMimeTypeEnabled("image/gif"));
    // Components are reached by index in the dialog's grid, so odd indexes are input fields;
    // reordering the dialog's rows breaks these casts.
    EventQueue.invokeAndWait(() -> {
      OptionsDialog d = new OptionsDialog(pane);
      // the fields in the order of the dialog's grid: label, field, label, field, ...
      Container fields = (Container) d.getComponent(0);
      ((Choice) fields.getComponent(1)).select("ns6");           // Emulation Mode
      ((Checkbox) fields.getComponent(7)).setState(false);       // Load Images
      ((Checkbox) fields.getComponent(9)).setState(true);        // Use Proxy
      ((TextField) fields.getComponent(11)).setText("3128");     // Proxy Port
      ((TextField) fields.getComponent(13)).setText("127.0.0.1"); // Proxy Host
      // The third button of the second container is taken to be the apply button; its action
      // command "save" is what the dialog acts on.
      Button apply = (Button) ((Container) d.getComponent(1)).getComponent(2);
      apply.dispatchEvent(new ActionEvent(apply, ActionEvent.ACTION_PERFORMED, "save"));
      d.dispose();
    });
    // Turning off Load Images disables all three image MIME types in the engine, not just one.
    assertFalse(base.isMimeTypeEnabled("image/gif"));
    assertFalse(base.isMimeTypeEnabled("image/jpeg"));
    assertFalse(base.isMimeTypeEnabled("image/png"));
    Proxy proxy = HttpURLConnection.getProxyManager().getGlobalProxy("http");
    assertEquals("127.0.0.1", proxy.getHost());
    assertEquals(3128, proxy.getPort());
    // After switching emulation to ns6, a script run in the first viewport reports the same agent
    // string as the ice.browser.http.agent system property.
    assertEquals(System.getProperty("ice.browser.http.agent"), base.getScripter("javascript").eval(
        base.findViewportByName(main.getTopLevelIds()[0]), "navigator.userAgent", "check", 0));

    // The preferences and proxy manager are static and shared, so they are reset here for whatever
    // runs after this test.
    Preferences.getInstance().setUsingProxy(false);
    Preferences.getInstance().setLoadImages(true);
    Preferences.getInstance().setProxyProps();
    HttpURLConnection.setProxyManager(null);
  }

  /**
   * getDeclaredField looks only at the object's own class, so the field has to be declared there
   * and not in a superclass.
   */
  private static Object get(Object o, String field) throws Exception {
    Field f = o.getClass().getDeclaredField(field);
    f.setAccessible(true);
    return f.get(o);
  }
}
