/*
 * Turns key codes or target points into new scroll positions on the view's DocumentGui.
 * scrollRequest(int) computes a target from the current position, the view size and the document
 * size, and applies it only if canScroll allows. scrollRequest(int, int) scrolls only when the
 * point is off screen. Both return false when there is no gui.
 */
package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;

public class ScrollHandler {
    public final int SCROLL_UP = KeyEvent.VK_UP;
    public final int SCROLL_DOWN = KeyEvent.VK_DOWN;
    public final int SCROLL_LEFT = KeyEvent.VK_LEFT;
    public final int SCROLL_RIGHT = KeyEvent.VK_RIGHT;
    public final int SCROLL_PGUP = KeyEvent.VK_PAGE_UP;
    public final int SCROLL_PGDOWN = KeyEvent.VK_PAGE_DOWN;
    public final int SCROLL_HOME = KeyEvent.VK_HOME;
    public final int SCROLL_END = KeyEvent.VK_END;

    ThePilot pilot;

    ScrollHandler(ThePilot pilot) {
	this.pilot = pilot;
    }

    /**
     * Example: position (0, 300) and view height 400 give (0, 700) for page down. HOME resets both
     * axes, END keeps x, and an unmatched code leaves the target at (0, 0).
     */
    public boolean scrollRequest(int what) {
	int dx = 0, dy = 0;
	DocumentGui gui = pilot.getView().getDocumentGui();
	if (gui == null) {
	    return false;
	}
	Point position = new Point();
	gui.getScrollPosition(position);
	Dimension visualSize = new Dimension();
	gui.getViewDimension(visualSize);
	Dimension size = new Dimension();
	gui.getDocumentDimension(size);
	switch (what) {
	case SCROLL_UP:
	    dx = position.x;
	    dy = position.y - 20; // TODO: add support for scroll unit
	    break;
	case SCROLL_DOWN:
	    dx = position.x;
	    dy = position.y + 20; // TODO: add support for scroll unit
	    break;
	case SCROLL_LEFT:
	    dx = position.x - 20; // TODO: add support for scroll unit
	    dy = position.y;
	    break;
	case SCROLL_RIGHT:
	    dx = position.x + 20; // TODO: add support for scroll unit
	    dy = position.y;
	    break;
	case SCROLL_PGUP:
	    dx = position.x;
	    dy = position.y - visualSize.height;
	    break;
	case SCROLL_PGDOWN:
	    dx = position.x;
	    dy = position.y + visualSize.height;
	    break;
	case SCROLL_HOME:
	    dx = 0;
	    dy = 0;
	    break;
	case SCROLL_END:
	    dx = position.x;
	    dy = size.height - visualSize.height;
	    break;
	}
	// The target is applied only if canScroll accepts it; otherwise nothing moves and false is
	// returned.
	if (gui.canScroll(dx, dy)) {
	    scrollTo(gui, dx, dy);
	    return true;
	}
	return false;
    }

    /**
     * The point ends up 10 pixels in from the top-left corner, e.g. (500, 900) scrolls to (490,
     * 890).
     */
    public boolean scrollRequest(int x, int y) {
	DocumentGui gui = pilot.getView().getDocumentGui();
	if (gui == null) {
	    return false;
	}
	if (! gui.isVisibleOnScreen(x, y)) {
	    scrollTo(gui, x - 10, y - 10);
	    return true;
	}
	return false;
    }

    void scrollTo(DocumentGui gui, int x, int y) {
	gui.setScrollPosition(x, y);
    }
}
