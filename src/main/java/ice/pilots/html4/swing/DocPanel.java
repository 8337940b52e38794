/*
 * Paints a CSS layout through a scrolled viewport and keeps child Swing components placed over it.
 * doLayout feeds the panel width to layoutContent, which runs the layout, fits DocView's scroll
 * bars to the document size and then calls syncChildren. scrollTo and the bars change scrollX and
 * scrollY; paintContent translates the graphics by them and syncChildren moves Movable children by
 * them. DocView also reads and resets these scroll fields directly. Every event goes to the
 * factory first and reaches normal Swing handling only if the factory returns true.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSLayout;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

class DocPanel extends JPanel {

    private TheFactory factory;
    DocView docView;
    /**
     * Top-left document coordinate shown at the panel's origin; painting and child placement
     * subtract it.
     */
    int scrollX, scrollY;
    /**
     * Target of the latest scroll; scrollTo and layoutContent set it together with scrollX and
     * scrollY.
     */
    int pendingX, pendingY;
    /**
     * Set by DocView's beginAutoLayout and endAutoLayout.
     */
    int autoLayoutMark;
    int autoLayoutState = 2;

    DocPanel(TheFactory factory, DocView docView) {
        this.factory = factory;
        this.docView = docView;
        // Enabling these masks makes processEvent receive focus, key and mouse events even when no
        // listener is registered, so the factory sees them all.
        enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
        // Manually managing layout will let elements contained
        // within us to have negative offsets.
        setLayout(null);
    }

    public boolean isFocusTraversable() {
        return true;
    }

    public boolean isManagingFocus(){
        return true;
    }

    /**
     * Non-JComponent children are skipped. Movable children are moved to their document position
     * minus the scroll offset and set their own visibility; other JComponents are only made
     * visible.
     */
    void syncChildren() {
        int n = getComponentCount();
        for (int i = 0; i < n; i++) {
            Component child = getComponent(i);
            if (child != null && (child instanceof JComponent)) {
                if (child instanceof Movable) {
                    Movable movable = (Movable) child;
                    movable.syncLocation(scrollX, scrollY);
                    movable.applyVisibility();
                } else if (!child.isVisible()) {
                    child.setVisible(true);
                }
            }
        }
    }

    public void doLayout() {
        // The layout width always follows the panel's current width, and paintContent draws its
        // marker line at this value.
        docView.layoutWidth = getSize().width;
        layoutContent(docView.layoutWidth);
        // reqReflow's repaint can run before this queued layout, so the new layout is painted here.
        repaint();
    }

    void scrollTo(final int x, final int y) {
        // canScroll clamps the target to the document bounds and returns false when that equals
        // the current offset, so a repeated call, such as the one from a bar's adjustment event
        // after setScrollPosition, does nothing.
        if (!docView.canScroll(x, y)) {
            return;
        }
        pendingX = x;
        pendingY = y;
        // don't wait for repaint to change scroll coords,
        // if a reflow occurs before repaint, scroll values need to be visible.
        scrollX = pendingX;
        scrollY = pendingY;
        // With a heavyweight AWT panel in between, children are synced and the panel is updated
        // later on the event thread, painting directly through its Graphics instead of waiting for
        // a repaint.
        if (docView.heavyPanel != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    syncChildren();
                    Graphics g = docView.heavyPanel.getGraphics();
                    try {
                        docView.heavyPanel.update(g);
                    }
                    finally {
                        // The Graphics from getGraphics is disposed even if update throws.
                        g.dispose();
                    }
                }
            });
        }
        else {
            syncChildren();
            repaint();
        }
    }

    void layoutContent(final int width) {
        final long t = System.currentTimeMillis();
        final CSSLayout cssLayout = docView.cssLayout;
        // The layout gets both the target width and the panel's current height.
        cssLayout.layout(width, getSize().height);
        JScrollBar vBar = docView.verticalBar;
        JScrollBar hBar = docView.horizontalBar;
        // Scroll bars exist only when DocView created them, and both are created together, so hBar
        // is non-null here whenever vBar is.
        if (vBar != null && isVisible()) {
            int value, extent, min, max;
            boolean layoutChanged = false;

            value = vBar.getValue();
            max = cssLayout.getHeight();
            extent = getSize().height;
            // Extent is capped at the document size, then the value is pulled back so the view
            // never runs past the end. Example: height 1000, panel 400, bar value 700 gives
            // 700+400 >= 1000, so value and scrollY become 600; a 300-high document gives extent
            // 300 and value 0.
            if (extent >= max) {
                extent = max;
            }
            if (value + extent >= max) {
                value = max - extent;
                pendingY = value;
                scrollY = value;
            }
            // Block increment is one full page; unit increment is 20 pixels.
            vBar.setValues(value, extent, min = 0, max);
            vBar.setBlockIncrement(extent);
            vBar.setUnitIncrement(20);

            value = hBar.getValue();
            max = cssLayout.getWidth();
            extent = getSize().width;
            if (extent >= max) {
                extent = max;
            }
            if (value + extent >= max) {
                value = max - extent;
                pendingX = value;
                scrollX = value;
            }
            hBar.setValues(value, extent, min = 0, max);
            hBar.setBlockIncrement(extent);
            hBar.setUnitIncrement(20);

            // A bar is shown only when the document exceeds the panel along its axis; only a
            // change of visibility marks the layout as changed.
            if (cssLayout.getHeight() <= getSize().height) {
                if (vBar.isVisible()) {
                    vBar.setVisible(false);
                    layoutChanged = true;
                }
            } else {
                if (!vBar.isVisible()) {
                    vBar.setVisible(true);
                    layoutChanged = true;
                }
            }

            if (cssLayout.getWidth() <= getSize().width) {
                if (hBar.isVisible()) {
                    hBar.setVisible(false);
                    layoutChanged = true;
                }
            } else {
                if (!hBar.isVisible()) {
                    hBar.setVisible(true);
                    layoutChanged = true;
                }
            }

            // Showing or hiding a bar changes the panel's size inside DocView's BorderLayout, so a
            // new layout is requested, deferred to the event queue rather than started inside this
            // one.
            if (layoutChanged) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        revalidate();
                    }
                });
            }

        }
        // postLayout runs after the bars are fitted and scrollX and scrollY possibly pulled back,
        // and children are synced last so they use the final offsets.
        cssLayout.postLayout();
        long deltaTime = System.currentTimeMillis() - t;
        syncChildren();
    }

    public void paintComponent(Graphics graphics) {
        long t = System.currentTimeMillis();

        Rectangle clip = graphics.getClipBounds();
        // With no clip, the whole panel is painted.
        if (clip == null) {
            graphics.setClip(0, 0, getSize().width, getSize().height);
            clip = graphics.getClipBounds();
        }
        paintContent(graphics, clip);
        // the objects' offsets in their lines are set while painting, so the children follow them
        syncChildren();
        long deltaTime = System.currentTimeMillis() - t;
    }

    private void paintContent(Graphics g, Rectangle clip) {
        // The clip is filled white in panel coordinates before any translation.
        g.setColor(Color.white);
        g.fillRect(clip.x, clip.y, clip.width, clip.height);

        CSSLayout cssLayout = docView.cssLayout;
        
        // The document is painted in its own coordinates: the origin moves by the scroll offset
        // and the clip moves into document space. Example: clip (0,0,400,300) with scroll (0,600)
        // becomes document clip (0,600,400,300).
        g.translate(-scrollX, -scrollY);
        g.setClip(clip.x + scrollX, clip.y + scrollY, clip.width, clip.height);
        cssLayout.paint(g);
        g.translate(scrollX, scrollY);

        // After translating back, fixed content is painted in panel coordinates and does not
        // scroll.
        cssLayout.paintFixed(g);

        // A blue vertical line marks x = layoutWidth, the width last used for layout.
        g.setColor(Color.blue);
        int w = docView.layoutWidth;
        g.drawLine(w, 0, w, getSize().height);
    }

    protected void processEvent(AWTEvent e) {
        // The factory decides whether Swing processes the event; returning false drops it for this
        // panel.
        if (factory.onComponentEvent(this, e)) {
            super.processEvent(e);
        }
    }

}
