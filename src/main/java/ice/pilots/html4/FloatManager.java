package ice.pilots.html4;

import java.awt.Rectangle;
import java.util.Arrays;

/**
 * Instances come from obtain and go back through dispose onto one static list with no locking. A
 * disposed instance must not be used again.
 */
class FloatManager { 
    private static FloatManager pool = null;
    protected FloatManager next;
    int[] buffer = new int[1000];
	
    /**
     * Each side starts with room for 20 floats; the arrays grow when more are placed.
     */
    protected void init(int left, int right) {
	y = 0;
	x1 = left;
	leftEdge = x1;
	x2 = right;
	rightEdge = x2;
	leftFloats = new Rectangle[20];
	rightFloats = new Rectangle[20];
	rightCount = 0;
	leftCount = 0;
    }

    private Rectangle[] leftFloats;
    private Rectangle[] rightFloats;
    private int leftCount;
    private int rightCount;

    private CSSBox firstBox;
    private CSSBox lastBox;

    private CSSBox pendingBox;

    private int x1;
    private int x2;
    private int y;

    private int leftEdge;
    private int rightEdge;

    static FloatManager obtain(int left, int right) {
	FloatManager manager;
	manager = pool;
	if (pool != null) {
	    pool = pool.next;
	} else {
	    manager = new FloatManager();
	} 
		
	manager.init(left, right);
	return manager;		
    }

    static void reset() {
	pool = null;
    }

    /**
     * Puts this instance back on the pool; the next obtain may hand it out.
     */
    void dispose() {

	lastBox = null;
	firstBox = null;
	pendingBox = null;
	leftFloats = null;
	rightFloats = null;
	next = pool;
	pool = this;
    }
		
	
    int leftUsed() {
	return leftEdge - x1;
    }
    int availableWidth() {
	return rightEdge-leftEdge;
    }

    /**
     * Appends through box.next, overwriting any link the box had. pendingBox marks the first float
     * not yet placed.
     */
    void addFloat(CSSBox box) {
	/* Add the nodes to a list. */
	if (pendingBox == null) {
	    pendingBox = box;
	}
	if (firstBox != null) {
	    lastBox.next = box;
	    box.next = null;
	    lastBox = box;
	} else {
	    lastBox = box;
	    firstBox = lastBox;
	    box.next = null;
	}
    }
		
		
    /* Clear past the left floats. Return 
       the height advanced. */
    int clearLeft() {
	// y 50 with left floats ending at 80 and 120 moves y to 120 and returns 70. With no floats it
	// returns 0.
	int bottomEdge = y;
	while (leftCount > 0) {
	    if  (leftFloats[leftCount-1] != null) {
		// still a valid entry.
		if (leftFloats[leftCount-1].y + leftFloats[leftCount-1].height > bottomEdge) {
		    bottomEdge = leftFloats[leftCount-1].y + leftFloats[leftCount-1].height;
		}
	    }
	    leftFloats[leftCount-1] = null;
	    leftCount--;
	}
	int height = (bottomEdge - y);
	y+= height;
	leftEdge = x1;
	return height;

    }	

    /* Clear past the right floats. Return 
       the height advanced. */
    int clearRight() {
	int bottomEdge = y;
	while (rightCount > 0) {
	    if  (rightFloats[rightCount-1] != null) {
		// still a valid entry.
		if (rightFloats[rightCount-1].y + rightFloats[rightCount-1].height > bottomEdge) {
		    bottomEdge = rightFloats[rightCount-1].y + rightFloats[rightCount-1].height;
		}
	    }
	    rightFloats[rightCount-1] = null;
	    rightCount--;
	}
	int height = (bottomEdge - y);
	y +=height;
	rightEdge = x2;
	return height;

    }	

    /* Clear past the floats on both sides. Return 
       the height advanced. */
    int clearBoth(int width) {
	int bottomEdge = y;
	while (leftCount > 0) {
	    if  (leftFloats[leftCount-1] != null) {
		// still a valid entry.
		if (leftFloats[leftCount-1].y + leftFloats[leftCount-1].height > bottomEdge) {
		    bottomEdge = leftFloats[leftCount-1].y + leftFloats[leftCount-1].height;
		}
	    }
	    leftFloats[leftCount-1] = null;
	    leftCount--;
	}
	while (rightCount > 0) {
	    if  (rightFloats[rightCount-1] != null) {
		// still a valid entry.
		if (rightFloats[rightCount-1].y + rightFloats[rightCount-1].height > bottomEdge) {
		    bottomEdge = rightFloats[rightCount-1].y + rightFloats[rightCount-1].height;
		}
	    }
	    rightFloats[rightCount-1] = null;
	    rightCount--;
	}

	int height = (bottomEdge - y);
	y+= height;
	leftEdge = x1;
	rightEdge = x2;
	return height;
    }

    /* Advance by the given height and place the pending floats. */
    void placeFloats(int height) {
	y += height;
	leftEdge = x1;
	rightEdge = x2;
	// Expired floats are popped from the top only. The first one still reaching below y stops the
	// pop and sets the edge, so older entries stay beneath it.
	while  (leftCount > 0) {
	    if (leftFloats[leftCount-1] != null) {
		// still a valid entry.
		if (leftFloats[leftCount-1].y + leftFloats[leftCount-1].height > y) {
		    leftEdge = leftFloats[leftCount-1].x + leftFloats[leftCount-1].width;
		    break;
		}
	    }
	    leftFloats[leftCount-1]  = null;		
	    leftCount--;
	}
	while (rightCount > 0) {
	    if (rightFloats[rightCount-1] != null) {
		// still a valid entry.
		if (rightFloats[rightCount-1].y + rightFloats[rightCount-1].height > y) {
		    rightEdge = rightFloats[rightCount-1].x;
		    break;
		}
	    }
	    rightFloats[rightCount-1] = null;
	    rightCount--;
	}		
	// For each one still valid,
	// we adjust the x value.
		  
	if (pendingBox != null) {
	    CSSBox box = pendingBox;
	    while (box != null) {
		// The box's current ox and oy count on both sides: width 100 with ox 5 gives a 110-wide
		// entry. ox then gains the placed x.
		Rectangle entry = 
		    new Rectangle(0,0,box.width + (box.ox*2), box.height+(box.oy*2));
		// bit 1: float left, bit 2: float right
		if ((box.attribs.floatFlags & 1) != 0) {
		    // place it on the left.
		    entry.x = leftEdge;
		    box.ox += entry.x;
		    leftEdge = entry.x + entry.width;						
		    entry.y = y;
		    box.oy += y;
		    if (leftCount == leftFloats.length) {
			leftFloats = Arrays.copyOf(leftFloats, leftCount * 2);
		    }
		    leftFloats[leftCount++] = entry;
		} else {
		    if ((box.attribs.floatFlags & 2) != 0) {
			// place it on the right.
			entry.x = rightEdge-entry.width;
			// A right float wider than the space left is clamped to x 0.
			if (entry.x < 0) {
			    entry.x = 0;
			}
			box.ox += entry.x;
			rightEdge = entry.x;
			entry.y= y;
			box.oy += y;
			if (rightCount == rightFloats.length) {
			    rightFloats = Arrays.copyOf(rightFloats, rightCount * 2);
			}
			rightFloats[rightCount++] = entry;
		    }						
		}
		box = box.next;
	    }
	    // box is null here, so every pending float has been placed. Boxes with neither bit set are
	    // skipped.
	    pendingBox = box;
	}

    }

    /**
     * Moves only the base limits; the edges follow at the next clear or placeFloats.
     */
    void shiftLimits(int left, int right) {
	x1 += left;
	x2 += right; 
    }
		
    boolean hasFloats() {
	if (leftCount > 0 || rightCount > 0) {
	    return true;
	} else {
	    return false;
	}
    }


    /**
     * Moves down past float bottoms until width fits between the edges or no float is left, and
     * returns the distance moved.
     */
    int fitFloat(int width) {
	int drop = 0;
	while (hasFloats() && rightEdge - leftEdge < width) {
	    int next = Integer.MAX_VALUE;
	    for (int i = 0; i < leftCount; i++) {
		Rectangle r = leftFloats[i];
		if (r != null && r.y + r.height > y && r.y + r.height < next)
		    next = r.y + r.height;
	    }
	    for (int i = 0; i < rightCount; i++) {
		Rectangle r = rightFloats[i];
		if (r != null && r.y + r.height > y && r.y + r.height < next)
		    next = r.y + r.height;
	    }
	    if (next == Integer.MAX_VALUE) {
		// only expired entries are left; placing at the same height drops them
		placeFloats(0);
		break;
	    }
	    drop += next - y;
	    placeFloats(next - y);
	}
	return drop;
    }

    CSSBox getFirstBox() {
	return firstBox;
    }


}
