/*
 * Checks SkinnableTabbedPanel's selection, child visibility, "tab changed" events and layout
 * without showing a window. Adding a tab selects it, a mouse press on the strip selects the tab
 * under it, and removing the selected tab selects a neighbour. Hiding the strip gives the selected
 * child the whole panel. Each test builds its own panel with an explicit size, so layout and
 * hit-testing work without a screen.
 */
package com.belretec.iscl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SkinnableTabbedPanelTest {

  @Test
  void selectsTheAddedTabThenTheClickedTabAndTheNeighbourOfARemovedTab() {
    SkinnableTabbedPanel p = new SkinnableTabbedPanel();
    // The same font is used for hit-testing below, so the click x can be computed from its
    // metrics.
    Font font = new Font("Dialog", Font.PLAIN, 12);
    p.setFont(font);
    p.setSize(400, 300);
    List<String> fired = new ArrayList<>();
    // Records every bound property as "name=value", so the event list also shows that
    // setBackground adds nothing.
    p.addPropertyChangeListener(e -> fired.add(e.getPropertyName() + "=" + e.getNewValue()));
    p.setBackground(Color.gray); // a plain bound property does not reach the tab listeners

    Panel a = new Panel(), b = new Panel(), c = new Panel();
    p.add("a", a);
    assertSame(a, p.getSelectedComponent());
    p.add("bb", b);
    p.add("c", c);
    assertSame(c, p.getSelectedComponent());
    // One event per add, each carrying the index of the new tab: 0, 1, 2.
    assertEquals(List.of("tab changed=0", "tab changed=1", "tab changed=2"), fired);
    assertTrue(c.isVisible());
    assertFalse(a.isVisible());

    // a press just right of the first tab (label plus 8 pixels each side) hits the second
    int x = p.getFontMetrics(font).stringWidth("a") + 16 + 2;
    // y = 5 is within the tab strip at the top of the panel.
    p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, 0, x, 5, 1, false));
    assertSame(b, p.getSelectedComponent());
    assertTrue(b.isVisible());
    assertFalse(c.isVisible());

    // Removing the selected b at index 1 lets c slide into index 1 and selects it; removing c then
    // leaves only a at index 0, giving events 1, 1, 0.
    p.remove(b);
    assertSame(c, p.getSelectedComponent());
    p.remove(c);
    assertSame(a, p.getSelectedComponent());
    assertEquals(List.of("tab changed=1", "tab changed=1", "tab changed=0"), fired.subList(3, 6));
    assertEquals(1, p.getComponentCount());
  }

  @Test
  void hiddenTabStripGivesTheSelectedTabTheWholePanel() {
    SkinnableTabbedPanel p = new SkinnableTabbedPanel();
    p.setSize(400, 300);
    Panel a = new Panel();
    p.add("a", a);
    p.doLayout();
    // With the strip shown, the child starts below it.
    assertTrue(a.getBounds().y > 0);
    p.setTabsVisible(false);
    p.doLayout();
    // With the strip hidden and the layout redone, the child covers the full 400 by 300 panel from
    // the origin.
    assertEquals(new Rectangle(0, 0, 400, 300), a.getBounds());
  }
}
