/*
 * Moves keyboard focus to the element that lies in an arrow key's direction from the focused one.
 * Candidates come from the lists cssboxes and domnodes, which share indices, so one index names
 * both a layout box and its DOM node. findBoundingBox turns an index into a rectangle, and
 * localDFM compares the focused rectangle with every enabled, on-screen candidate before handing
 * the winner to setFocusedBox. The fields focusBox and candidateBox are scratch rectangles that
 * each call overwrites.
 */
package ice.pilots.html4;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;

public class DirectionFocusManager extends FocusManager {
	Rectangle focusBox = new Rectangle();
	Rectangle candidateBox = new Rectangle();

	public DirectionFocusManager(DDocument doc, CSSLayout layout, ThePilot pilot) {
		super(doc, layout, pilot);
	}

	/**
	 * Clears r first, so an area element whose first child is not an ObjectBox ends up with an
	 * empty rectangle at 0,0.
	 */
	protected void findBoundingBox(int idx, Rectangle r) {
		CSSBox box = (CSSBox) cssboxes.elementAt(idx);
		DNode domNode = (DNode) domnodes.elementAt(idx);
		r.y = 0;
		r.x = 0;
		r.width = 0;
		r.height = 0;
		if (domNode instanceof DAreaElement) {
			CSSBox child = box.getFirstChild();
			if (child instanceof ObjectBox) {
				((ObjectBox) child).findBoundingBox(r, (DAreaElement) domNode);
			}
		} else {
			box.findBoundingBox(r);
		}
	}

	/**
	 * Returns true only when an element was focused; with nothing focused yet, the choice falls to
	 * focusDefaultBox.
	 */
	protected boolean localDFM(int code) {
		int closest = -1;
		int bestDistance = 100000000;
		int kludgeFactor = 100;
		focusBox.y = 0;
		focusBox.x = 0;
		focusBox.width = 0;
		focusBox.height = 0;

		if (theFocusedElement != -1) {
			// element already selected.
			findBoundingBox(theFocusedElement, focusBox);
			if (code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_LEFT) {
				boolean foundOne = false;
				int minSeparation = 100000000;
				// Left and right only accept neighbours no farther than half the view width.
				int scanFactor = viewDimension.width / 2;
				for (int idx = 0; idx < cssboxes.size(); idx++) {
					if (idx != theFocusedElement && !isDisabled(idx)) {
						findBoundingBox(idx, candidateBox);
						if (isOnScreen(candidateBox)) {
							boolean goodPosition = false;
							if (code == KeyEvent.VK_RIGHT) {
								// For right, the later check that separation is at least 0 also
								// requires the candidate to start at or after the focused box's
								// right edge.
								if (candidateBox.x + candidateBox.width >= focusBox.x + focusBox.width) {
									goodPosition = true;
								}
							} else {
								// left key
								if (candidateBox.x <= focusBox.x + focusBox.width) {
									goodPosition = true;
								}
							}
							if (goodPosition) {
								int separation;
								if (code == KeyEvent.VK_RIGHT) {
									separation = candidateBox.x - (focusBox.x + focusBox.width);
								} else {
									separation = focusBox.x - (candidateBox.x + candidateBox.width);
								}
								// Example: focus at x 10, width 50 (right edge 60), candidate at x
								// 70 gives separation 10; with an 800 wide view scanFactor is 400,
								// so it qualifies if the rows overlap.
								if (separation >= 0 && separation <= scanFactor) {
									// ok, same height.
									if (candidateBox.y < focusBox.y + focusBox.height && candidateBox.y + candidateBox.height > focusBox.y) {
										if (separation < minSeparation) {
											foundOne = true;
											minSeparation = separation;
											closest = idx;
										}

									}
								}
							}
						}
					}
				}
				// Fallback walks document order from the focused index and stops at the first
				// enabled, on-screen box that passes the edge test; idx has already stepped past
				// it, hence idx - direction.
				if (!foundOne) {
					// no immediate neighbour. 
					int direction = 1;
					if (code == KeyEvent.VK_LEFT) {
						direction = -1;
					}
					int idx = theFocusedElement + direction;
					while (!foundOne && idx >= 0 && idx < cssboxes.size()) {
						findBoundingBox(idx, candidateBox);
						if (direction == 1) {
							if (candidateBox.x + candidateBox.width >= focusBox.x) {
								foundOne = true;
							}

						} else {
							if (candidateBox.x <= focusBox.x + focusBox.width) {
								foundOne = true;
							}
						}
						if (isDisabled(idx) || !isOnScreen(candidateBox)) {
							foundOne = false;
						}
						idx += direction;
					}
					if (foundOne) {
						closest = idx - direction;
					} else {
						closest = -1;
					}	
				}
			} else {
				// must be up or down.
				for (int idx = 0; idx < cssboxes.size(); idx++) {
					if (idx != theFocusedElement && !isDisabled(idx)) {
						findBoundingBox(idx, candidateBox);
						if (isOnScreen(candidateBox)) {
							// get a vertical distance.
							boolean candidate = false;
							int candidateDistance = bestDistance + kludgeFactor;
							if (code == KeyEvent.VK_UP) {
								if (candidateBox.y + candidateBox.height <= focusBox.y) {
									candidateDistance = focusBox.y - candidateBox.y - candidateBox.height;
									candidate = true;
								}
							} else {
								if (candidateBox.y >= focusBox.y + focusBox.height) {
									candidateDistance = candidateBox.y - focusBox.y - focusBox.height;
									candidate = true;
								}
							}
							if (candidate) {
								// Strict comparisons mean boxes that only touch edges do not count
								// as aligned.
								if (candidateBox.x < focusBox.x + focusBox.width && 
									candidateBox.x + candidateBox.width > focusBox.x) {
									// vertically aligned. Keep track of best.
									if (candidateDistance < bestDistance) {
										bestDistance = candidateDistance;
										closest = idx;
									}
								}
							}
						}
					}
				}
			}			
		} else {
			// nothing focused yet.
			closest = focusDefaultBox();
		}
		if (closest != -1) {
			setFocusedBox(closest);
			return true;
		} else {
			return false;
		}
	}

}
