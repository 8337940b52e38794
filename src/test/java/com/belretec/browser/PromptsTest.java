package com.belretec.browser;

import static com.belretec.browser.Browser.click;
import static com.belretec.browser.Browser.find;
import static com.belretec.browser.Browser.go;
import static com.belretec.browser.Browser.text;
import static com.belretec.browser.Browser.waitFor;
import static ice.browser.Gui.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;
import ice.net.SelfSignedSite;

import ice.util.memory.MemoryManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.TextField;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dialogs in which the skinned, tabbed browser (com.belretec.browser.Main) asks its user: login, certificate, script dialogs, print preview, low memory. */
class PromptsTest {

  @TempDir
  static Path home;

  @BeforeAll
  static void startBrowser() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    System.setProperty("user.home", home.toString());
    Browser.start(page("start.html", "<body>start page</body>"));
    waitFor(() -> text().contains("start page"));
  }

  @AfterAll
  static void stopBrowser() {
    Browser.frame.dispose();
  }

  @Test
  void loginDialogSendsTheNameAndPasswordThePageAsksFor() throws Exception {
    // The header value the server accepts: the word Basic followed by the base64 form of
    // name:password, as HTTP basic authentication sends them.
    String right = "Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes(StandardCharsets.US_ASCII));
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      boolean in = right.equals(x.getRequestHeaders().getFirst("Authorization"));
      byte[] body = (in ? "<html><body>members only</body></html>" : "no").getBytes(StandardCharsets.US_ASCII);
      x.getResponseHeaders().add("Content-Type", "text/html");
      // Without the right header the server answers 401 with a WWW-Authenticate challenge, which
      // is what makes the browser ask; with the right header it sends the members page with 200.
      if (!in) {
        x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"club\"");
      }
      x.sendResponseHeaders(in ? 200 : 401, body.length);
      try (OutputStream o = x.getResponseBody()) {
        o.write(body);
      }
    });
    server.start();
    try {
      go("http://127.0.0.1:" + server.getAddress().getPort() + "/club.html");
      Dialog login = waitForDialog("Authentication Required");
      EventQueue.invokeAndWait(() -> {
        // The name field is the one with no echo character and the password field echoes '*'; both
        // are filled on the event thread.
        find(login, TextField.class, f -> f.getEchoChar() == 0).setText("ann");
        find(login, TextField.class, f -> f.getEchoChar() == '*').setText("secret");
      });
      click(login, "Submit");
      waitFor(() -> text().contains("members only"));
    } finally {
      server.stop(0);
    }
  }

  @Test
  void certificateDialogLetsTheUserTrustAnUnknownSiteForGood() throws Exception {
    // The test expects the first request to this server to bring up the Certificate Received
    // dialog.
    HttpsServer server = SelfSignedSite.create(home);
    server.createContext("/", x -> {
      byte[] body = "<html><body>secure page</body></html>".getBytes(StandardCharsets.US_ASCII);
      x.getResponseHeaders().add("Content-Type", "text/html");
      x.sendResponseHeaders(200, body.length);
      try (OutputStream o = x.getResponseBody()) {
        o.write(body);
      }
    });
    server.start();
    try {
      go("https://127.0.0.1:" + server.getAddress().getPort() + "/");
      click(waitForDialog("Certificate Received"), "Accept forever");
      waitFor(() -> text().contains("secure page"));
      // Accept forever is expected to record the site in trustedSite.lst under the temporary home,
      // so the file must not be empty.
      assertTrue(Files.size(home.resolve("trustedSite.lst")) > 0);
    } finally {
      server.stop(0);
    }
  }

  @Test
  void scriptAlertConfirmAndPromptAskTheUser() throws Exception {
    // The script asks in a fixed order, alert then confirm then prompt, and the dialogs are
    // answered in the same order. Ok on confirm gives true, and the typed name replaces the
    // prompt's default, so the page shows "answers: true ann".
    go(page("ask.html", "<body><script>alert('hello');"
                        + "document.write('answers: ' + confirm('sure?') + ' ' + prompt('name?', 'nobody'));"
                        + "</script></body>"));
    click(waitForDialog("Script Alert"), "Ok");
    click(waitForDialog("Script Confirm"), "Ok");
    Dialog prompt = waitForDialog("Script Prompt");
    EventQueue.invokeAndWait(() -> find(prompt, TextField.class, f -> true).setText("ann"));
    click(prompt, "Ok");
    waitFor(() -> text().contains("answers: true ann"));
  }

  @Test
  void windowPrintShowsThePageInThePrintPreview() throws Exception {
    System.setProperty("ice.pilots.html4.printBackgrounds", "true"); // the preview keeps the red
    go(page("print.html", "<body onload='window.print()'><div style='background-color:red;height:40px'></div></body>"));
    Dialog preview = waitForDialog("Print preview");
    // The preview's page component is painted by hand into a 600 by 800 image, on the event
    // thread.
    Component page = find(preview, PrintComponent.class, c -> true);
    BufferedImage shot = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
    Graphics g = shot.getGraphics();
    EventQueue.invokeAndWait(() -> page.paint(g));
    // Scans the pixels until one is exactly red; the div's red background has to reach the preview
    // for the test to pass.
    boolean red = false;
    for (int y = 0; y < shot.getHeight() && !red; y++) {
      for (int x = 0; x < shot.getWidth() && !red; x++) {
        red = shot.getRGB(x, y) == Color.red.getRGB();
      }
    }
    assertTrue(red);
    click(preview, "done");
    // Cleared so that pages printed later go back to the default background setting.
    System.clearProperty("ice.pilots.html4.printBackgrounds");
  }

  @Test
  void lowMemoryStopsTheLoadAndWarnsTheUser() throws Exception {
    MemoryManager memory = MemoryManager.getInstance();
    long min = memory.getMinMemory();
    // After this, any load finds less free memory than the minimum, which is what triggers the
    // warning.
    memory.setMinMemory(Long.MAX_VALUE / 4); // more than the machine has
    try {
      go(page("big.html", "<body>big page</body>"));
      click(waitForDialog("Warning! Low Memory!"), "OK");
      // After OK the page text must be absent, showing that the load was stopped.
      assertFalse(text().contains("big page"));
    } finally {
      // Restored in finally so later loads are not refused, even when the test fails.
      memory.setMinMemory(min);
    }
  }

  /**
   * Wraps the given markup in html tags, writes it into the temporary home and returns the file's
   * URI.
   */
  private static String page(String name, String body) throws Exception {
    return Files.writeString(home.resolve(name), "<html>" + body + "</html>").toUri().toString();
  }
}
