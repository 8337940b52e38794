/*
 * Keeps positioned boxes in a tree whose children are ordered by z-index, and lays out, paints and
 * hit-tests them in that order. A node either wraps one non-positioned block held in
 * positionedBox, and then acts only on that block, or it is a positioned block whose children are
 * further nodes. Layout walks the tree and places each node with placeAbsolute or placeRelative,
 * depending on its position value; the relative path also lays out the box's content and widens
 * the shared BoxList extents. Painting draws children with negative zOrder first, then the node
 * itself unless it is topLevel, then the rest. Hit testing walks the children in reverse, so the
 * highest z-index answers first. Both painting and hit testing honour ancestor clip rectangles and
 * visibility.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A topLevel node without positionedBox is a container only: it is never placed, painted or
 * hit-tested itself.
 */
class PositionedBox extends BlockBox {
    /**
     * Holds PositionedBox nodes in ascending attribs.zOrder, maintained by add; paintBoxes and
     * findBox depend on this order.
     */
    Vector children = new Vector();
    /**
     * Shared by every node that add or replaceBox attaches; placeRelative grows its maxWidth and
     * maxHeight to cover each placed box.
     */
    BoxList boxList;
    /**
     * True for the root and for wrappers made by add; such a node is never painted or hit-tested
     * itself.
     */
    boolean topLevel = false;

    /**
     * When non-null, this node is a leaf: layout places this block, and paint, findBox and
     * findBoxFor act on it and ignore children.
     */
    private CSSBox positionedBox;

    CSSBox originBox; // used when placing relatively positioned boxes

    private FloatPainter floatPainter = new FloatPainter();

    /**
     * Used for an element that is itself positioned; topLevel stays false, so the node paints and
     * hit-tests itself.
     */
    PositionedBox(DElement node, CSSAttribs attr, CSSLayout cssLayout, byte s, CSSBox box) {
	super(node, attr, cssLayout, s);
	this.floatPainter = new FloatPainter();
	this.originBox = box;
    }

    /**
     * Wrapper for a non-positioned block: the block is reparented under this node, and only the
     * attributes that placement and z-ordering read are copied into fresh CSSAttribs.
     */
    PositionedBox(boolean top, CSSBox block, BoxList boxList) {
	super(null, null, null, (byte) 0);
	this.topLevel = top;
	if (block != null) {
	    // Must come before setParent, which overwrites block.parentBox; placeAbsolute falls back
	    // to positionParent when no positioned ancestor is found.
	    if (block instanceof TableBox) {
		((TableBox)block).positionParent = block.parentBox;
	    }
	    block.setParent(this);
	    CSSAttribs attr = block.attribs;
	    this.attribs = new CSSAttribs(null);
	    this.attribs.position = attr.position;
	    this.attribs.left = attr.left;
	    this.attribs.top = attr.top;
	    this.attribs.right = attr.right;
	    this.attribs.bottom = attr.bottom;
	    this.attribs.display = attr.display;
	    this.attribs.width = attr.width;
	    // zOrder is copied because add compares the zOrder of existing wrappers when inserting new
	    // nodes.
	    this.attribs.flags = attr.flags;
	    this.attribs.zOrder = attr.zOrder;
	}
	this.positionedBox = block;
	this.boxList = boxList;
    }

    /**
     * Moves this node, its wrapped block and the whole subtree by the same offset. Positioned
     * children recurse; other children move only their own origin, e.g. shiftBy(5, -3) takes an
     * origin at (10, 10) to (15, 7).
     */
    void shiftBy(int dx, int dy) {
	oy += dy;
	ox += dx;
	if (positionedBox != null) {
	    positionedBox.oy += dy;
	    positionedBox.ox += dx;
	}
	Enumeration e = children.elements();
	while (e.hasMoreElements()) {
	    CSSBox box = (CSSBox)e.nextElement();
	    if (box.isPositioned()) {
		((PositionedBox)box).shiftBy(dx, dy);
	    }
	    else {
		box.oy += dy;
		box.ox += dx;
	    }
	}
    }

    /**
     * Placement and clipping walk parentBox, so an inline parent is swapped one level for the
     * block that contains it.
     */
    void setParent(CSSBox parentBox) {
	super.setParent(parentBox);
	// an inline parent is replaced by its containing block
	if (this.parentBox.getType() == TYPE_INLINE) {
	    this.parentBox = ((InlineBox)this.parentBox).getContainingBlock();
	}
    }

    boolean isPositioned() {
	return true;
    }

    /**
     * Depth-first search that replaces the first match and returns whether one was found; a
     * replacement child inherits this boxList and must itself be a PositionedBox.
     */
    boolean replaceBox(CSSBox box, CSSBox newBox) {
	if (positionedBox == box) {
	    positionedBox = newBox;
	    return true;
	}
	for (int i = 0; i < children.size(); i++) {
	   PositionedBox pbox = (PositionedBox)children.elementAt(i);
	   if (pbox == box) {
	      ((PositionedBox)newBox).boxList = boxList;
	      children.setElementAt(newBox, i);
	      return true;
	   }
	   else if (pbox.replaceBox(box, newBox)) {
	      return true;
	   }
	}
	return false;
    }


    /**
     * Recurses into children before emptying the list, so every node in the subtree drops its
     * wrapped block.
     */
    void clear() {
	positionedBox = null;
	for (int i = 0; i < children.size(); i++) {
	    PositionedBox pbox = (PositionedBox)children.elementAt(i);
	    pbox.clear();
	}
	children.removeAllElements();
    }

    /**
     * Tests one box in its parent's coordinates, against the clip rectangle offset by the box
     * origin if one is set, else against its width and height. On a hit it delegates with local
     * coordinates, e.g. ox 100 and x 120 give x 20; otherwise it returns null.
     */
    private CSSBox do_getBoxAt(int x, int y, Point point, CSSBox box) {
	CSSBox highestBox = null;
	CSSRect clip = box.attribs.clip;
	if (clip != null) {
	    if (x >= (box.ox + clip.left) && y >= (box.oy + clip.top) &&
		x < (box.ox + clip.right) && y < (box.oy + clip.bottom)) {
		highestBox = box.getBoxAt(x - box.ox, y - box.oy, point);
	    }
	}
	else {
	    if (x >= box.ox && y >= box.oy && x < box.ox + box.width && y < box.oy + box.height) {
		highestBox = box.getBoxAt(x - box.ox,  y - box.oy, point);
	    }
	}
	return highestBox;
    }

    CSSBox findBox(int x, int y, Point point) {
	CSSBox box = null;
	CSSBox pbox = positionedBox;
	if (pbox == null) {
            // positions must be sorted based on z-index
            // check the highest z-indexes first
	    for (int i = children.size() - 1; i >= 0 && box == null; i--) {
		PositionedBox positionedBox = (PositionedBox)children.elementAt(i);
		box = positionedBox.findBox(x, y, point);
	    }
	}
	// A non-topLevel node is itself the candidate, tried only after none of its children matched.
	if (topLevel == false) {
	    pbox = this;
	}
	if (pbox != null) {
	    if (box == null) {
		// Hidden boxes, and points outside any ancestor clip, never produce a hit.
		if (isVisible(pbox) && ! isClippedByParents(x, y, pbox)) {
		    box = do_getBoxAt(x, y, point, pbox);
		}
	    }
	}
	return box;
    }

    /**
     * Paints one box on a copy of g, clipped to its own width and height in local coordinates. The
     * outline painter offset is shifted by the box origin and undone afterwards, so later boxes
     * see the original offset.
     */
    private void do_paint(Graphics g, CSSBox box) {
	if (box == null || ! isVisible(box)) {
	    return;
	}
	box.cssLayout.outlinePainter.offset(box.ox, box.oy);
	// The copy keeps ancestor clips and the translation off the caller's Graphics.
	Graphics contentGraphics = g.create();
	applyClippingFromParents(contentGraphics, box);
	contentGraphics.translate(box.ox, box.oy);
	contentGraphics.clipRect(0, 0, box.width, box.height);
	box.paint(contentGraphics);
	contentGraphics.dispose();
	box.cssLayout.outlinePainter.offset(-box.ox, -box.oy);
    }

    /**
     * Example with child zOrders -2, 0 and 3: the -2 child paints, then this box, then the 0 and 3
     * children, so later boxes cover earlier ones.
     */
    void paintBoxes(Graphics g) {
	if (positionedBox != null) {
	    do_paint(g, positionedBox);
	    return;
	}
	int i;
	int numChildren = children.size();
        // positions must be sorted based on z-index
	for (i = 0; i < numChildren; i++) {
	    PositionedBox box = (PositionedBox)children.elementAt(i);
	    // Stops at the first non-negative zOrder; i keeps that index for the second loop.
	    if (box.attribs.zOrder >= 0) {
		break;
	    }
	    box.paintBoxes(g);
	}
	if (! topLevel) {
	    do_paint(g, this);
	}
	while (i<numChildren) {
	    PositionedBox pbox = (PositionedBox)children.elementAt(i++);
	    pbox.paintBoxes(g);
	}
    }

    /**
     * True only if every box up the parent chain either has position 124 or has bit 1 of state
     * set; a null box counts as visible.
     */
    private boolean isVisible(CSSBox box) {
        while (box != null) {
            if (box.attribs.position != 124 &&
                (box.attribs.state & 1) == 0) {
                return false;
            }
	    box = box.parentBox;
        }
        return true;
    }

    /**
     * Intersects the clip with the clip rectangle of every ancestor, offset by that ancestor's
     * origin; ancestors with position 124 are skipped.
     */
    private void applyClippingFromParents(Graphics graphics, CSSBox box) {
	CSSBox clippingBox = box.parentBox;
	while (clippingBox != null) {
	    if (clippingBox.attribs.position != 124) {
		CSSRect clip = clippingBox.attribs.clip;
		if (clip != null) {
		    graphics.clipRect(clippingBox.ox + clip.left, clippingBox.oy + clip.top,
				      clip.right - clip.left, clip.bottom - clip.top);
		}
	    }
	    clippingBox = clippingBox.parentBox;
	}
    }


    /**
     * Hit-testing counterpart of applyClippingFromParents: returns true as soon as the point falls
     * outside any checked ancestor clip.
     */
    private boolean isClippedByParents(int x, int y, CSSBox box) {
	CSSBox clippingBox = box.parentBox;
	while (clippingBox != null) {
	    if (clippingBox.attribs.position != 124) {
		CSSRect clip = clippingBox.attribs.clip;
		if (clip != null) {
		    if (x < clippingBox.ox + clip.left || y < clippingBox.oy + clip.top ||
			x >= clippingBox.ox + clip.right || y >= clippingBox.oy + clip.bottom) {
			return true;
		    }
		}
	    }
	    clippingBox = clippingBox.parentBox;
	}
	return false;
    }

    /**
     * box supplies the default width and height used by placeRelative and is passed unchanged down
     * the tree; a null box does nothing.
     */
    void layout(CSSBox box) {
	if (box == null) {
	    return;
	}
	// The root is never placed; wrappers and positioned nodes are placed before their children, so
	// children see their parent's new origin.
	if (topLevel == false || positionedBox != null) {
	    if (attribs.position == 125) {
		placeAbsolute();
	    }
	    else if (attribs.position == 126) {
		placeRelative(box.width, box.height);
	    }
	}
	if (positionedBox == null) {
	    for (int i = 0; i < children.size(); i++) {
		PositionedBox pbox = (PositionedBox)children.elementAt(i);
		pbox.layout(box);
	    }
	}
    }

    /**
     * A wrapper checks only its wrapped block; other nodes check themselves, then the children
     * depth-first, and return the first match or null.
     */
    CSSBox findBoxFor(DNode node) {
	if (positionedBox != null) {
	    if (positionedBox.getNode() == node) {
		return positionedBox;
	    }
	    else {
		return null;
	    }
	}
	if (getNode() == node) {
	    return this;
	}
	for (int i = 0; i < children.size(); i++) {
	    PositionedBox pbox = (PositionedBox)children.elementAt(i);
	    CSSBox cbox = pbox.findBoxFor(node);
	    if (cbox != null) {
		return cbox;
	    }
	}
	return null;
    }

    /**
     * Drops the node that is box, or wraps it, from this subtree.
     */
    boolean remove(CSSBox parent, CSSBox box) {
	// A match at this level drops that child with its whole subtree; otherwise the search
	// continues inside the child before moving to the next one.
	for (int i = 0; i < children.size(); i++) {
	    PositionedBox pbox = (PositionedBox)children.elementAt(i);
	    if (pbox == box || pbox.positionedBox == box) {
		children.removeElementAt(i);
		return true;
	    }
	    if (pbox.remove(parent, box)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Returns the non-wrapper node that is block itself, or null; wrappers always answer null.
     */
    PositionedBox findPositioned(CSSBox block) {
       if (positionedBox != null) {
            return null;
       }
       if (block == this) {
	    return this;
       }
       PositionedBox pbox = null;
       for (int i = 0; i < children.size(); i++) {
	    pbox = (PositionedBox)children.elementAt(i);
	    pbox = pbox.findPositioned(block);
	    if (pbox != null) {
		return pbox;
	    }
       }
       return pbox;
    }

    /**
     * Non-positioned blocks get a topLevel wrapper. The node is inserted before the first child
     * with a strictly greater zOrder, so equal values keep insertion order: with zOrders 0 and 2,
     * adding 1 gives 0, 1, 2, and adding 2 gives 0, 2, 2new.
     */
    void add(CSSBox block, CSSBox parent) {
	PositionedBox pbox = null;
	if (block.isPositioned() == false) {
	    pbox = new PositionedBox(true, block, boxList);
	}
	else {
            pbox = (PositionedBox)block;
	    pbox.boxList = boxList;
	}
	pbox.setParent(parent);
	// keep children ordered by z-index
	for (int i = 0; i < children.size(); i++) {
	     PositionedBox pbox2 = (PositionedBox)children.elementAt(i);
	     if (block.attribs.zOrder < pbox2.attribs.zOrder) {
		 children.insertElementAt(pbox, i);
		 return;
	     }
	}
	children.addElement(pbox);
    }

   /**
    * Starts from the box's current origin, converted by the parent's findAbsolutePosition, then
    * adds the left and top offsets. For a table the parent is the nearest positioned, non-topLevel
    * ancestor, or positionParent if there is none.
    */
   private void placeAbsolute() { // TODO: simplify this code
	CSSBox box = (positionedBox != null) ? positionedBox : this;
	Point point = new Point();
	point.x = box.ox;
	point.y = box.oy;
        CSSBox parent = box.parentBox;
	if (box instanceof TableBox) {
	    while (parent != null && (parent.isPositioned() == false ||
				      ((PositionedBox)parent).topLevel == true)) {
	         parent = parent.parentBox;
	    }
	    if (parent == null) {
		parent = ((TableBox)box).positionParent;
	    }
	}
        if (parent != null) {
            parent.findAbsolutePosition(point);
        }
        // -123456 marks an auto value
        int left = 0, top = 0;
        if (box.attribs.left != -123456) {
            left = box.attribs.left;
        }
        // right wins only when its magnitude exceeds left's and is then negated: left auto with
        // right 30 gives -30, and left 10 with right 5 keeps 10.
        if (box.attribs.right != -123456 && Math.abs(box.attribs.right) > Math.abs(left)) {
            left = -box.attribs.right;
        }
        if (box.attribs.top != -123456) {
            top = box.attribs.top;
        }
        if (box.attribs.bottom != -123456 && Math.abs(box.attribs.bottom) > Math.abs(top)) {
            top = -box.attribs.bottom;
        }
        box.ox = point.x + left;
        box.oy = point.y + top;
    }

    /**
     * Works out the reference offset and default size, the start position from originBox, the
     * horizontal and then the vertical margins and size, and finally the origin. It then lays out
     * the box, adjusts it for a fixed height and widens the boxList extents.
     */
    void placeRelative(int defWidth, int defHeight) { // TODO: simplify this code
	CSSBox box = (positionedBox != null) ? positionedBox : this;
	Rectangle bounds = new Rectangle();
	int defWidth2 = defWidth;
	int defHeight2 = defHeight;
	int offX = 0;
	int offY = 0;
	bounds.x = bounds.y = bounds.width = bounds.height = 0;
	// bounds starts as the parent's bounding box.
	CSSBox parent = box.parentBox;
	if (parent != null) {
	    parent.findBoundingBox(bounds);
	}
	// Uses only the first ancestor whose position is not 124. For position 125 the offset comes
	// from bounds, which are then made relative to that ancestor; otherwise the offset is the
	// ancestor's origin. Only a BlockBox ancestor replaces the default size.
	while (parent != null) {
	    if (parent.attribs.position == 124) {
		parent = parent.parentBox;
		continue;
	    }
	    if (parent.attribs.position == 125) {
		offX = bounds.x;
		offY = bounds.y;
		bounds.x -= parent.ox;
		bounds.y -= parent.oy;
	    }
	    else {
		offX = parent.ox;
		offY = parent.oy;
	    }
	    if (parent instanceof BlockBox) {
		defWidth2 = parent.width;
		defHeight2 = parent.height;
	    }
	    break;
	}
	if (box.isPositioned()) {
   	    PositionedBox pbox = (PositionedBox)box;
	    Rectangle prevBounds = new Rectangle();
	    // The start is the left edge of originBox.next when there is one, else the right edge of
	    // originBox; y is the top of whichever box is used, and a float is unwrapped to its
	    // floated box first.
	    CSSBox prevBox = pbox.originBox;
	    if (prevBox != null) {
		boolean hasTag = false;
		if (prevBox.next != null) {
		    prevBox = prevBox.next;
		    hasTag = true;
		}
		if (prevBox.getType() == TYPE_FLOAT) {
		    prevBox = ((FloatBox)prevBox).getFloatedBox();
		}
		prevBox.findBoundingBox(prevBounds);
		bounds.x = prevBounds.x;
		if (hasTag == false) {
		    bounds.x += prevBounds.width;
		}
		bounds.y = prevBounds.y;
	    }
	}
	// measure runs first because minWidth and maxWidth are read below.
	box.measure();
	// -123456 marks an auto value
	int left = box.attribs.left;
	int right = box.attribs.right;
	int ml = box.attribs.marginLeft;
	int mr = box.attribs.marginRight;
	int width = box.attribs.width;
	if ((box.attribs.flags & 0x100000) != 0) {
	    // A percentage width of the reference width, e.g. 50 of 400 gives 200.
	    width = (width * defWidth2) / 100;
	}
	// Padding and borders come off the reference width, e.g. 400 - (5+5+1+1) = 388.
	int availWidth = defWidth2 - (box.attribs.paddingLeft + box.attribs.paddingRight +
	    box.attribs.borderLeft + box.attribs.borderRight);
	// With both left and right auto, the box starts at bounds.x; a percentage left uses defWidth,
	// the caller's width.
	if (left == -123456 && right == -123456) {
	    left = bounds.x;
	}
	else if ((box.attribs.flags & 0x10) != 0) {
	    left = (left * defWidth) / 100;
	}
	if (width == -123456) {
	    if (left == -123456) {
		left = 0;
	    }
	    if (right == -123456) {
		right = 0;
	    }
	}
	// Auto margins become 0 whenever left, right or width is still auto, so the equal split below
	// happens only when all three are set.
	if (left == -123456 || right == -123456 || width == -123456) {
	    if (ml == -123456) {
		ml = 0;
	    }
	    if (mr == -123456) {
		mr = 0;
	    }
	}
	// Example: availWidth 388, left and right 0, width 200 gives ml = mr = 94.
	if (ml == -123456 && mr == -123456) {
	    ml = mr = (availWidth-left-right-width)/2;
	}
	if (ml == -123456) {
	    ml = availWidth-left-right-width-mr;
	}
	else if (mr == -123456) {
	    mr = availWidth-left-right-width-ml;
	}
	else if (width == -123456) {
	    width = availWidth-left-right-ml-mr;
	    if (width > box.maxWidth) {
		if (box.attribs.right != -123456) {
		    left += width - box.maxWidth;
		}
		else {
		    right += width - box.maxWidth;
		}
		width = box.maxWidth;
	    }
	    else if (width < box.minWidth) {
		width = box.minWidth;
	    }
	}
	else if (left == -123456) { // overconstrained (!!!)
	    left = availWidth-right-width-ml-mr;
	}
	else if (right == -123456) {
	    right = availWidth-left-width-ml-mr;
	}
	else {
	    right = availWidth-left-width-ml-mr; // TODO: if rtl then adjust right
	}

	// The vertical pass mirrors the horizontal one; with both top and bottom auto the box starts
	// at bounds.y.
	int top = box.attribs.top;
	int bottom = box.attribs.bottom;
	int mt = box.attribs.marginTop;
	int mb = box.attribs.marginBottom;
	int height = box.attribs.height;
	if ((box.attribs.flags & 8) != 0) {
	    height = (height * defHeight2) / 100;
	}
	int availHeight = defHeight2 - (box.attribs.paddingTop + box.attribs.paddingBottom +
	    box.attribs.borderTop + box.attribs.borderBottom);
	if (top == -123456 && bottom == -123456) {
	    top = bounds.y;
	}
	else if ((box.attribs.flags & 0x80000) != 0) {
	    top = (top * defHeight) / 100;
	}
	// With both height and bottom auto, bottom becomes 0 so the sums below stay defined.
	if (height == -123456 && bottom == -123456) {
	    bottom = 0;
	}
	if (height == -123456 || bottom == -123456) {
	    if (mt == -123456) {
		mt = 0;
	    }
	    if (mb == -123456) {
		mb = 0;
	    }
	}
	// underconstrained
	if (mt == -123456 && mb == -123456) {
	    mt = mb = (availHeight-top-bottom-height)/2;
	}
	// overconstrained (!!!)
	if (mt == -123456) {
	    mt = availHeight-top-bottom-height-mb;
	}
	else if (mb == -123456) {
	    mb = availHeight-top-bottom-height-mt;
	}
	else if (height == -123456) {
	    // -1 lets the box's own layout choose the height, and it tells the checks after layout
	    // that no height was fixed.
	    height = -1;
	}
	else if (top == -123456) {
	    top = availHeight-height-bottom-mt-mb;
	}
	else if (bottom == -123456) {
	    bottom = availHeight-top-height-mt-mb;
	}
	else {
	    bottom = availHeight-top-height-mt-mb;
	}
	// The origin is the reference offset plus the offset plus the margin on each axis.
	box.ox = left+ml + offX;
	box.oy = top+mt + offY;
	// The box's own layout applies a percentage width to what it is given.
	if ((box.attribs.flags & 0x100000) != 0) {
	    width = defWidth2;
	}
	// Positioned boxes use layout(int, int), which keeps their floats for painting; other boxes
	// get a temporary FloatManager, and its clearance is added to their height.
	if (box.isPositioned()) {
	    ((PositionedBox)box).layout(width, height);
	}
	else {
	    FloatManager floatManager = FloatManager.obtain(0, width);
	    box.layout(width, height, floatManager);
	    box.height += floatManager.clearBoth(width);
	    floatManager.dispose();
	}
	// With only bottom given, the laid out height places the box.
	if (top == -123456 && height < 0) {
	    // Example: offY 0, defHeight2 500, bottom 20, mb 0 and a laid out height of 100 put oy at
	    // 380.
	    box.oy = offY+defHeight2-bottom-mb-box.height;
	}
	// With a fixed height, taller content pushes the box upward when top is auto; shorter content
	// is stretched to that height.
	if (height >= 0) {
	    if (box.height > height) {
		if (top == -123456) {
		    box.oy -= (box.height - height);
		}
	    }
	    else {
		box.height = height;
	    }
	}
	// Example: ox 50 and width 200 raise maxWidth to at least 250.
	if (box.ox+box.width > boxList.maxWidth) {
	    boxList.maxWidth = box.ox+box.width;
	}
	if (box.oy+box.height > boxList.maxHeight) {
	    boxList.maxHeight = box.oy+box.height;
	}
    }

    void dispose() {
	super.dispose();
    }

    CSSBox getBoxAt(int x, int y, Point point) {
	// Floats inside this box are tested first because they paint over the content.
	CSSBox box = floatPainter.getBoxAt(x, y, point);
	if (box == null) {
	    box = super.getBoxAt(x, y, point);
	}
	return box;
    }

    /**
     * Lays out with a fresh FloatManager, adds its clearance to the height, and hands the first
     * float box to floatPainter for paint and getBoxAt before the manager is disposed.
     */
    void layout(int width, int height) {
	floatPainter.clear();
	FloatManager floatManager = FloatManager.obtain(0, width);
	super.layout(width, height, floatManager);
	this.height += floatManager.clearBoth(width);
	CSSBox floatBox = floatManager.getFirstBox();
	if (floatBox != null) {
	    floatPainter.add(floatBox);
	}
	floatManager.dispose();
    }

    public void paint(Graphics g) {
	// Content first, then floats with negative z-index, then the rest, so floats cover the flow
	// content.
	super.paint(g);
	floatPainter.paintNegative(g);
	floatPainter.paintNonNegative(g);
    }
}
