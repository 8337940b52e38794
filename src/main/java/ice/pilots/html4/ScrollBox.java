/*
 * Holds scrollable content: children other than ObjectBox go into an inner BlockBox, which
 * ordinary paint skips. That content is laid out with layoutScrollable, drawn with
 * paintScrollable, and hit-tested with the scroll offset added.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

public class ScrollBox extends BlockBox {
    /**
     * Built with display 41 and the background attributes taken from this box; addChild replaces
     * it with whatever content.addChild returns.
     */
    private BlockBox content;

    private FloatPainter floatPainter = new FloatPainter();

    private int scrollX;

    private int scrollY;

    ScrollBox(DElement node, CSSAttribs attr, CSSLayout cssLayout, byte s) {
	super(node, attr, cssLayout, s);
	CSSAttribs cAttr = new CSSAttribs(attr);
	cAttr.display = 41;
	cAttr.moveBackgroundFrom(attr);
	content = new BlockBox(node, cAttr, cssLayout, s);
	content.setParent(this);
	if (cAttr.backgroundImage != null) {
	    cssLayout.objectPool.loadBoxImage(content);
	}
    }

    void dispose() {
	content.dispose();
	content = null;
	super.dispose();
    }

    /**
     * Always returns this; ObjectBox children stay on the ScrollBox, where getObjectBox looks for
     * them.
     */
    CSSBox addChild(CSSBox b) {
	if (b instanceof ObjectBox) {
	    super.addChild(b);
	}
	else {
	    content = (BlockBox)content.addChild(b);
	}
	return this;
    }

    CSSBox getBoxAt(int x, int y, Point point) {
	// The scroll offset maps view points into content, e.g. y 10 with scrollY 100 tests y 110; a
	// miss or the content box itself maps to this.
	CSSBox box = content.getBoxAt(x + scrollX, y + scrollY, point);
	if (box == null || box == content) {
	    box = this;
	}
	return box;
    }

    public void setScrollPosition(int scrollX, int scrollY) {
	this.scrollX = scrollX;
	this.scrollY = scrollY;
    }

    void findPosition(Point p) { // intentionally empty
    }

    void measure() {
	content.measure();
    }

    // painted when scrollable area is painted
    public void paint(Graphics g) { // do not paint content
    }

    public int getScrollableWidth() {
        return content.width;
    }

    public int getScrollableHeight() {
        return content.height;
    }

    /**
     * The width is raised to content.minWidth, e.g. 200 with a minimum of 320 gives 320, so the
     * scrollable width can exceed the given width.
     */
    public void layoutScrollable(int width, int height) {
	floatPainter.clear();
	int x = width;
	if (x < content.minWidth) {
	    x = content.minWidth;
	}
	FloatManager floatManager = FloatManager.obtain(0, x);
	content.layout(x, height, floatManager);
	content.height += floatManager.clearBoth(x);
	CSSBox floatBox = floatManager.getFirstBox();
	if (floatBox != null) {
	    floatPainter.add(floatBox);
	}
	floatManager.dispose();
    }

    public void paintScrollable(Graphics g) {
	content.paint(g);
    }

    public ScrollBox getAncestorScrollBox() {
	CSSBox parent = parentBox;
	while (parent != null) {
	    if (parent instanceof ScrollBox) {
		return (ScrollBox)parent;
	    }
	    parent = parent.parentBox;
	}
	return null;
    }

    /**
     * Only the first child is checked; anything other than an ObjectBox gives null.
     */
    public ObjectBox getObjectBox() {
	CSSBox firstBox = first;
	if (firstBox == null || firstBox instanceof ObjectBox == false) {
	    return null;
	}
	return (ObjectBox)firstBox;
    }
}
