/*
 * Hosts a DocPanel, optional scroll bars and an optional heavyweight panel, and registers itself
 * as the CSS layout's DocumentGui. Scrolling enters through setScrollPosition, the bars'
 * adjustment events and mouse drags, and each ends in docPanel.scrollTo; the offset itself lives
 * in DocPanel's scrollX and scrollY. Repaint requests go to the heavyweight panel when present,
 * else to the DocPanel. Drags with the configured scroll button pan the view, and drags with the
 * select button extend a selection, scrolling while the pointer is above or below the panel.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSLayout;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DocumentGui;
import ice.pilots.html4.ThePilot;
import ice.util.Defs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

public class DocView extends JPanel implements DocumentGui, AdjustmentListener, MouseListener, MouseMotionListener {

    DDocument doc;
    CSSLayout cssLayout;
    JScrollBar verticalBar;
    JScrollBar horizontalBar;
    DocPanel docPanel;
    ThePilot pilot;
    Panel heavyPanel;
    /**
     * Width last given to the layout; DocPanel.doLayout replaces it with the panel width.
     */
    int layoutWidth = 1;

    // button codes: 0 = left, 1 = right, -1 = none
    private int selectButton;
    /**
     * By default selection uses the left button and scrolling the right; system properties can
     * change either.
     */
    private int scrollButton = 1;

    /**
     * Last pointer position of a scroll drag; -1 means no drag is in progress, so the next drag
     * event only records a start point.
     */
    private int dragX = -1;
    private int dragY = -1;
    /**
     * Start of the current selection in panel coordinates; -1 means no selection drag is active,
     * which also stops pending delayed scrolls.
     */
    private int selectX = -1;
    private int selectY = -1;

    private boolean cssCursor = true;

    /**
     * Pixels scrolled per step while a selection drag is outside the panel, and the minimum delay
     * between steps; system properties can override both.
     */
    private int scrollHeight = 14;
    private int scrollTimeout = 100;

    /**
     * Pointer y of the latest drag, compared against delayed scrolls to tell whether the mouse has
     * moved.
     */
    private int lastMouseY;
    private long lastScrollTime;

    DocView(TheFactory factory, ThePilot pilot, CSSLayout cssLayout, int presentationMode) {
        this.pilot = pilot;
        this.doc = (DDocument) pilot.getDocument();
        this.cssLayout = cssLayout;

        setLayout(new BorderLayout());
        setOpaque(true);
        docPanel = new DocPanel(factory, this);

        // Presentation mode 2 creates no scroll bars; then setScrollPosition clamps by itself and
        // layoutContent skips bar fitting.
        if (presentationMode != 2) {
            verticalBar = new JScrollBar(JScrollBar.VERTICAL);
            horizontalBar = new JScrollBar(JScrollBar.HORIZONTAL);
        }

        docPanel.addMouseMotionListener(this);
        docPanel.addMouseListener(this);

        // With the heavy property set, the DocPanel sits inside a HeavyPanel, and repaints and
        // scroll updates go through that panel.
        if (Defs.sysPropertyBoolean("ice.pilots.html4.swing.heavy")) {
            heavyPanel = new HeavyPanel();
            heavyPanel.setLayout(new BorderLayout());
            add(heavyPanel, BorderLayout.CENTER);
            heavyPanel.add(docPanel);
        }
        else add(docPanel, BorderLayout.CENTER);

        if (verticalBar != null) {
            add(verticalBar, BorderLayout.EAST);
            add(horizontalBar, BorderLayout.SOUTH);
            verticalBar.addAdjustmentListener(this);
            horizontalBar.addAdjustmentListener(this);
        }

        cssLayout.setDocumentGui(this);
        scrollHeight = Defs.sysPropertyInt("ice.pilots.html4.scrollHeight", scrollHeight);
        scrollTimeout = Defs.sysPropertyInt("ice.pilots.html4.scrollTimeout", scrollTimeout);
        cssCursor = Defs.sysPropertyBoolean("ice.pilots.html4.cssCursor", cssCursor);
        selectButton = readButton("ice.pilots.html4.selectButton", selectButton);
        scrollButton = readButton("ice.pilots.html4.scrollButton", scrollButton);
    }

    /**
     * Maps "left", "right" and "none" to 0, 1 and -1; a missing property or any other value keeps
     * the default.
     */
    private static int readButton(String property, int defaultValue) {
        String value = Defs.sysProperty(property);
        if (value != null) {
            if (value.equals("left")) return 0;
            else if (value.equals("right")) return 1;
            else if (value.equals("none")) return -1;
        }
        return defaultValue;
    }

    /**
     * Only re-applies visibility of Movable children; their locations are left to
     * DocPanel.syncChildren.
     */
    public void validateComponents() {
        int n = docPanel.getComponentCount();
        for (int i = 0; i < n; i++) {
            Component child = docPanel.getComponent(i);
            if (child != null && (child instanceof JComponent) && child instanceof Movable) {
                ((Movable)child).applyVisibility();
            }
        }
    }

    /**
     * Clamps each axis to [0, document size minus panel size], with a negative limit raised to 0
     * when the document is smaller than the panel, and reports whether the clamped point differs
     * from the current offset. Example: height 1000 and panel 400 give yLimit 600; y 700 clamps to
     * 600 and returns false if scrollY is already 600.
     */
    public boolean canScroll(int x, int y) {
        int xLimit = cssLayout.getWidth() - docPanel.getSize().width;
        if (xLimit < 0) {
            xLimit = 0;
        }
        int yLimit = cssLayout.getHeight() - docPanel.getSize().height;
        if (yLimit < 0) {
            yLimit = 0;
        }
        if (x < 0) {
            x = 0;
        } else if (x >= xLimit) {
            x = xLimit;
        }
        if (y < 0) {
            y = 0;
        } else if (y >= yLimit) {
            y = yLimit;
        }
        if (x == docPanel.scrollX && y == docPanel.scrollY) {
            return false;
        }
        return true;
    }

    public void setScrollPosition(int x, int y) {
        // Setting a bar value fires adjustmentValueChanged when the value changes, which already
        // calls scrollTo; the explicit scrollTo afterwards covers unchanged values and otherwise
        // finds no change and returns early.
        if (verticalBar != null) {
            // the scroll bars clamp the values
            horizontalBar.setValue(x);
            verticalBar.setValue(y);
            docPanel.scrollTo(horizontalBar.getValue(), verticalBar.getValue());
        } else {
            // Without bars the same clamping as canScroll is done here.
            int xLimit = cssLayout.getWidth() - docPanel.getSize().width;
            if (xLimit < 0) {
                xLimit = 0;
            }
            int yLimit = cssLayout.getHeight() - docPanel.getSize().height;
            if (yLimit < 0) {
                yLimit = 0;
            }
            if (x < 0) {
                x = 0;
            } else if (x >= xLimit) {
                x = xLimit;
            }
            if (y < 0) {
                y = 0;
            } else if (y >= yLimit) {
                y = yLimit;
            }
            docPanel.scrollTo(x, y);
        }
    }

    public Point getScrollPosition(Point p) {
        p.x = docPanel.scrollX;
        p.y = docPanel.scrollY;
        return p;
    }

    public Dimension getViewDimension(Dimension d) {
        Dimension panelSize = docPanel.getSize();
        d.width = panelSize.width;
        d.height = panelSize.height;
        return d;
    }

    public Dimension getDocumentDimension(Dimension d) {
        d.width = cssLayout.getWidth();
        d.height = cssLayout.getHeight();
        return d;
    }

    /**
     * Bounds are inclusive, so a point exactly one view width or height past the offset still
     * counts as visible.
     */
    public boolean isVisibleOnScreen(int x, int y) {
        Point scrollPos = new Point();
        getScrollPosition(scrollPos);

        Dimension viewDim = new Dimension();
        getViewDimension(viewDim);

        if (x >= scrollPos.x && x <= (scrollPos.x + viewDim.width) &&
            y >= scrollPos.y && y <= (scrollPos.y + viewDim.height))
        {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Cursor changes are ignored when the cssCursor property is false, and setCursor is skipped
     * when that cursor is already in use.
     */
    public void setCursor(int type) {
        if (cssCursor) {
            Cursor newCursor = Cursor.getPredefinedCursor(type);
            if (newCursor != null && newCursor != docPanel.getCursor()) {
                docPanel.setCursor(newCursor);
            }
        }
    }

    public void reqReflow() {
        // Nothing happens while this view is hidden; the repaint is requested right away,
        // alongside the queued layout.
        if (isVisible()) {
            docPanel.revalidate();
            reqRepaint();
        }
    }

    public void reqRepaint() {
        if (heavyPanel != null) {
            heavyPanel.repaint();
        }
        else {
            docPanel.repaint();
        }
    }

    public void reqRepaint(int x, int y, int width, int height) {
        // Document coordinates become panel coordinates, then the rectangle is clipped to the
        // panel and dropped if it lies wholly outside. Example: x 100, width 80, scrollX 150 gives
        // x -50, so width shrinks to 30 and x becomes 0.
        x -= docPanel.scrollX;
        y -= docPanel.scrollY;
        Dimension d = docPanel.getSize();
        if (x < 0) {
            if (x + width < 0) {
                return; // region lies out of view
            }
            width += x;
            x = 0;
        }
        if (y < 0) {
            if (y + height < 0) {
                return;
            }
            height += y;
            y = 0;
        }
        if (x + width > d.width) {
            if (x > d.width) {
                return;
            }
            width = d.width - x;
        }
        if (y + height > d.height) {
            if (y > d.height) {
                return;
            }
            height = d.height - y;
        }
        // A rectangle clipped to zero width or height is not repainted.
        if (width > 0 && height > 0) {
            if (heavyPanel != null) {
                heavyPanel.repaint(x, y, width, height);
            }
            else {
                docPanel.repaint(x, y, width, height);
            }
        }
    }

    /**
     * Removes all child components and sets the offset, pending target and both bars back to 0.
     */
    public void reqClear() {
        docPanel.removeAll();
        docPanel.scrollX = docPanel.scrollY = docPanel.pendingX = docPanel.pendingY = 0;
        if (verticalBar != null) {
            verticalBar.setValue(0);
            horizontalBar.setValue(0);
        }
    }

    /**
     * Only stores state in DocPanel's auto-layout fields.
     */
    public void beginAutoLayout() {
        docPanel.autoLayoutMark = docPanel.autoLayoutState = 2;
    }

    public void endAutoLayout() {
        docPanel.autoLayoutState = 0;
    }

    /**
     * Auto repaint cannot be turned off: the setter ignores its argument and doesAutoRepaint
     * always returns true.
     */
    public void setAutoRepaint(boolean autoRepaint) {
    }

    public boolean doesAutoRepaint() {
        return true;
    }

    /**
     * Both bars are read whichever one fired, so the offset always matches the bar pair.
     */
    public void adjustmentValueChanged(AdjustmentEvent e) {
        docPanel.scrollTo(horizontalBar.getValue(), verticalBar.getValue());
    }

    public void mouseMoved(MouseEvent e) {
    }

    public void mouseDragged(MouseEvent e) {
        // Recorded on every drag so onDelayedScroll can tell whether the pointer has moved.
        lastMouseY = e.getY();
        if (matchesButton(scrollButton, e)) {
            // Panning moves along the dominant axis only, with ties going to vertical. Example: a
            // drag from (100,100) to (90,95) gives deltas 10 and 5, so the view scrolls 10 pixels
            // right and not down.
            if (dragX >= 0) {
                int dragDeltaX = dragX - e.getX();
                int dragDeltaY = dragY - e.getY();
                if (Math.abs(dragDeltaX) > Math.abs(dragDeltaY)) {
                    dragDeltaY = 0;
                }
                else {
                    dragDeltaX = 0;
                }
                setScrollPosition(docPanel.scrollX + dragDeltaX, docPanel.scrollY + dragDeltaY);
            }
            dragX = e.getX();
            dragY = e.getY();
        }
        else if (matchesButton(selectButton, e)) { // selecting text
            // The first select drag only records the start point; later drags above or below the
            // panel scroll by scrollHeight in that direction.
            if (selectX >= 0) {
                int scroll = 0;
                if (e.getY() > docPanel.getSize().height) {
                    scroll = scrollHeight;
                }
                else if (e.getY() < 0) {
                    scroll = -scrollHeight;
                }
                updateSelection(scroll, e.getX(), e.getY());
            }
            else {
                selectX = e.getX(); // start point for selection
                selectY = e.getY();
            }
        }
    }

    private void updateSelection(int scroll, int x, int y) {
        // Scrolling is throttled to one step per scrollTimeout. The selection start moves by the
        // distance actually scrolled so it stays on the same document point. Example: scrollY
        // going from 0 to 14 moves selectY from 50 to 36.
        if (scroll != 0) {
            long now = System.currentTimeMillis();
            if (now - lastScrollTime > scrollTimeout) {
                int oldScrollY = docPanel.scrollY;
                setScrollPosition(docPanel.scrollX, docPanel.scrollY + scroll);
                lastScrollTime = now;
                selectY -= docPanel.scrollY - oldScrollY;
            }
            // Each scrolling update schedules another, so while the pointer stays still outside
            // the panel the view keeps scrolling until release or a move.
            DelayedScroll delayedScroll = new DelayedScroll(x, y, scroll);
            pilot.runOnEventThreadLater(delayedScroll, scrollTimeout + 10);
        }
        // The end point is offset by the scroll amount, and the layout receives the current offset
        // along with the panel coordinates.
        cssLayout.setSelection(selectX, selectY, x, y + scroll, docPanel.scrollX, docPanel.scrollY);
    }

    /**
     * A selection scroll retried later on the event thread.
     */
    class DelayedScroll implements Runnable {
        int x, y, scroll;

        DelayedScroll(int x, int y, int scroll) {
            this.x = x;
            this.y = y;
            this.scroll = scroll;
        }

        public void run() {
            onDelayedScroll(this);
        }
    }

    // continues the selection only while the mouse has not moved since the scroll was scheduled
    final void onDelayedScroll(DelayedScroll delayedScroll) {
        // Release sets selectX to -1, which ends the chain of delayed scrolls.
        if (selectX != -1 && delayedScroll.y == lastMouseY) {
            updateSelection(delayedScroll.scroll, delayedScroll.x, delayedScroll.y);
        }
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
        requestFocus();
        // Focus is requested for any button; only the select button clears the existing selection.
        if (matchesButton(selectButton, e)) {
            cssLayout.clearSelection();
        }
    }

    public void mouseReleased(MouseEvent e) {
        // Both drags end on release, so the next drag starts by recording a new point.
        dragX = -1;
        selectX = -1;
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
        // Leaving the panel resets only the scroll drag, so re-entering does not jump by the
        // distance moved outside; a selection drag continues.
        dragX = -1;
    }

    private boolean matchesButton(int button, InputEvent e) {
        if (button < 0) return false;
        // Left matches when the old-style modifiers show button 1 or are empty; right matches on
        // the extended button-3 down mask. A negative code never matches.
        int modifiers = e.getModifiers();
        if (button == 0 && (modifiers == 0 || (modifiers & InputEvent.BUTTON1_MASK) != 0)) {
            return true;
        }
        if (button == 1 && ((e.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) != 0)) {
            return true;
        }
        return false;
    }

}
