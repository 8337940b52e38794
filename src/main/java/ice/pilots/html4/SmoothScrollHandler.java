package ice.pilots.html4;

import java.awt.Point;

/**
 * Scrolls in animated steps instead of jumping (ice.browser.scroll=smooth). Each request moves
 * a quarter of the remaining distance per step; a new request takes over from the current one.
 */
class SmoothScrollHandler extends ScrollHandler {
    private static final long STEP_MILLIS = 15;

    private Step step;

    SmoothScrollHandler(ThePilot pilot) {
	super(pilot);
    }

    void scrollTo(DocumentGui gui, int x, int y) {
	step = new Step(gui, x, y);
	step.run();
    }

    private class Step implements Runnable {
	DocumentGui gui;
	int x, y;

	Step(DocumentGui gui, int x, int y) {
	    this.gui = gui;
	    this.x = x;
	    this.y = y;
	}

	public void run() {
	    if (step != this) {
		return;
	    }
	    Point p = gui.getScrollPosition(new Point());
	    int dx = (x - p.x) / 4;
	    int dy = (y - p.y) / 4;
	    if (dx == 0 && dy == 0) {
		gui.setScrollPosition(x, y);
		step = null;
		return;
	    }
	    gui.setScrollPosition(p.x + dx, p.y + dy);
	    Point q = gui.getScrollPosition(new Point());
	    // the view clamps the position; stop once it no longer moves
	    if (q.x == p.x && q.y == p.y) {
		step = null;
		return;
	    }
	    pilot.runOnEventThreadLater(this, STEP_MILLIS);
	}
    }
}
