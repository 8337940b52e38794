package com.belretec.browser.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belretec.browser.gesture.LocationGesture;

import java.awt.Component;
import java.awt.Container;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LocationContainerTest {

  @Test
  void sharedGoButtonReadsTheLocationBarOfTheTabShowingIt() {
    List<String> gone = new ArrayList<>();
    LocationContainer first = new LocationContainer(new Panel());
    LocationContainer second = new LocationContainer(new Panel());
    first.addGestureListener(g -> gone.add("first " + ((LocationGesture) g).getLocation()));
    second.addGestureListener(g -> gone.add("second " + ((LocationGesture) g).getLocation()));
    first.setDocumentLocation("first.example");
    second.setDocumentLocation("file:/second.html"); // a local page, as the engine shows it

    // The button panel went to the tab created last; "go" is its first button.
    Component go = ((Container) second.getComponent(1)).getComponent(0);
    click(go);
    first.updateButtons(); // selecting the first tab moves the panel there
    click(go);
    assertEquals(List.of("second file:/second.html", "first http://first.example"), gone);
  }

  private static void click(Component c) {
    for (int id : new int[] {MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
      c.dispatchEvent(new MouseEvent(c, id, 0, 0, 1, 1, 1, false));
    }
  }
}
