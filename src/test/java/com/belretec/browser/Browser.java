package com.belretec.browser;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belretec.browser.gui.LocationContainer;
import com.belretec.browser.gui.TopLevelContainer;
import com.belretec.iscl.SkinnableButton;
import com.belretec.iscl.SkinnableTabbedPanel;

import ice.pilots.html4.ThePilot;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Starts the skinned, tabbed browser (com.belretec.browser.Main) as its users do, and finds and works what its windows show. */
final class Browser {

  static Main main;
  static Frame frame;

  private Browser() {
  }

  /** Main.main with these arguments; the frame it opens holds the program. */
  static void start(String... args) throws Exception {
    Main.main(args);
    for (Frame f : Frame.getFrames()) {
      if (f.getComponentCount() > 0 && f.getComponent(0) instanceof Main) {
        frame = f;
        main = (Main) f.getComponent(0);
      }
    }
  }

  static StormBase base() throws Exception {
    Field f = Main.class.getDeclaredField("m_ibs");
    f.setAccessible(true);
    return (StormBase) f.get(main);
  }

  static SkinnableTabbedPanel tabs() {
    return find(frame, SkinnableTabbedPanel.class, t -> true);
  }

  static TopLevelContainer tab() {
    return (TopLevelContainer) tabs().getSelectedComponent();
  }

  static Viewport viewport() throws Exception {
    return base().findViewportByName(tab().getViewportId());
  }

  /** The text of the page in the selected tab. */
  static String text() {
    try {
      return ((ThePilot) viewport().getPilot()).getDocument().getDocumentElement().getTextContent();
    } catch (Exception e) {
      return ""; // no page yet
    }
  }

  /** Types the location into the selected tab's location bar and presses Enter. */
  static void go(String location) throws Exception {
    LocationContainer bar = tab().getLocationContainer();
    TextField field = find(bar, TextField.class, t -> true);
    EventQueue.invokeAndWait(() -> {
      field.setText(location);
      field.dispatchEvent(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, location));
    });
  }

  /** The skinned button that shows the given skin. */
  static SkinnableButton button(String skin) {
    return find(frame, SkinnableButton.class, b -> skin.equals(b.getSkin()));
  }

  /** Moves the mouse onto the button, presses and releases it, once the button is enabled. */
  static void press(String skin) throws Exception {
    SkinnableButton b = button(skin);
    waitFor(b::isEnabled);
    EventQueue.invokeLater(() -> {
      for (int id : new int[] {MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED,
                               MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_EXITED}) {
        b.dispatchEvent(new MouseEvent(b, id, System.currentTimeMillis(), 0, 1, 1, 1, false));
      }
    });
  }

  /** Clicks the dialog's button with this label; the dialog is gone afterwards. */
  static void click(Dialog d, String label) throws Exception {
    Button b = find(d, Button.class, x -> label.equals(x.getLabel()));
    EventQueue.invokeLater(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand())));
    waitFor(() -> !d.isShowing());
  }

  static <T> T find(Container in, Class<T> type, Predicate<T> which) {
    for (Component c : in.getComponents()) {
      if (type.isInstance(c) && which.test(type.cast(c))) {
        return type.cast(c);
      }
      T t = c instanceof Container ? find((Container) c, type, which) : null;
      if (t != null) {
        return t;
      }
    }
    return null;
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }
}
