/*
 * Checks that loading property changes from a viewport, fed to the BrowserPropertyListener
 * instance, come out as calls on a content-loading listener registered under that viewport's id.
 */
package com.belretec.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belretec.browser.event.ContentLoadingListener;

import ice.storm.Viewport;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BrowserPropertyListenerTest {

  @Test
  void loadingProgressAndLoadingStatesReachTheContentListeners() {
    List<String> heard = new ArrayList<>();
    // Each callback records a short word, so the test can compare the whole sequence, order
    // included, against a single list.
    ContentLoadingListener l = new ContentLoadingListener() {
      public void contentLoadingBegin() { heard.add("begin"); }
      public void contentLoadingEnd() { heard.add("end"); }
      public void setContentLoadingProgress(int count, int total) { heard.add(count + "/" + total); }
      public void contentLoadingRequest(String locn) { heard.add("request"); }
      public void contentLoadingConnect() { heard.add("connect"); }
      public void contentLoadingError(String message) { heard.add("error"); }
      public void contentLoadingStop() { heard.add("stop"); }
    };
    Viewport vp = new Viewport("tab");
    BrowserPropertyListener bpl = BrowserPropertyListener.getInstance();
    bpl.addContentLoadingListener(l, vp.getId());
    bpl.propertyChange(new PropertyChangeEvent(vp, "contentLoading", null, "begin"));
    // The progress value holds a location followed by a count and a total; the listener is
    // expected to receive 40 and 100, which are recorded as "40/100".
    bpl.propertyChange(new PropertyChangeEvent(vp, "contentLoadingProgress", null, "/page.html 40 100"));
    bpl.propertyChange(new PropertyChangeEvent(vp, "contentLoading", null, "end"));
    // Unregistered before the assertion so the recording listener does not stay attached to the
    // object getInstance returns.
    bpl.removeContentLoadingListener(l, vp.getId());
    assertEquals(List.of("begin", "40/100", "end"), heard);
  }
}
