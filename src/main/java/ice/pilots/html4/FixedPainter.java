package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Rectangle;

// This handles all the positioning.

class FixedPainter extends FloatPainter {

    // marks a CSS value that has not been specified
    private static final int UNSET = -123456;

    private Rectangle parentBounds = new Rectangle();
    int layoutWidth;
    int layoutHeight;
	
	
    /**
     * Lays out each box from first along next, and records the largest right and bottom edges in
     * layoutWidth and layoutHeight.
     */
    void layout(int width, int height) {
	CSSBox targetBox;
	int anchorLeft, anchorTop;
	layoutHeight = 0;
	layoutWidth = 0;
	for  (targetBox = first; targetBox != null; targetBox = targetBox.next)  {
	    int boxLeft, boxRight, boxTop, boxBottom;  
	    int leftMargin, rightMargin, topMargin, bottomMargin; 
	    int boxWidth, boxHeight;
	    int paddingWidth, paddingHeight;
	    int anchorWidth, anchorHeight;
			
	    // With no usable ancestor, the box is anchored at the origin with the given width and
	    // height.
	    anchorWidth = width;
	    anchorHeight = height;
	    anchorLeft = anchorTop = 0;
	    parentBounds.x = 0;
	    parentBounds.y = 0;
	    parentBounds.width = 0;
	    parentBounds.height = 0;
			
	    CSSBox anchorBoxSearch = targetBox.parentBox;
	    if (anchorBoxSearch != null) {
		anchorBoxSearch.findBoundingBox(parentBounds);
	    }
			
	    // Ancestors with position 124 are skipped. With 125 the anchor is the parent's bounding box, and
	    // parentBounds becomes relative to that ancestor. Any other value anchors at the
	    // ancestor's ox and oy.
	    while (anchorBoxSearch != null) {
		if (anchorBoxSearch.attribs.position == 124) {
		    anchorBoxSearch = anchorBoxSearch.parentBox;
		} else if (anchorBoxSearch.attribs.position == 125) {
		    anchorLeft = parentBounds.x;
		    anchorTop = parentBounds.y;
		    parentBounds.x -= anchorBoxSearch.ox;
		    parentBounds.y -= anchorBoxSearch.oy;
		    if (anchorBoxSearch instanceof  BlockBox) {
			anchorWidth = anchorBoxSearch.width;
			anchorHeight = anchorBoxSearch.height;
		    }
		    break;
		} else {
		    anchorLeft = anchorBoxSearch.ox;
		    anchorTop = anchorBoxSearch.oy;
		    if (anchorBoxSearch instanceof BlockBox) {
			anchorWidth = anchorBoxSearch.width;
			anchorHeight = anchorBoxSearch.height;
		    }
		    break;
		}
	    }
			
			
	    targetBox.measure();
			
	    boxLeft = targetBox.attribs.left;
	    boxRight = targetBox.attribs.right;
	    leftMargin = targetBox.attribs.marginLeft;
	    rightMargin = targetBox.attribs.marginRight;
	    boxWidth = targetBox.attribs.width;

	    // With this bit set the width is a percentage of the anchor width: 25 of 600 gives 150.
	    if ((targetBox.attribs.flags & 0x100000) != 0) {
		boxWidth = (anchorWidth * boxWidth) / 100;
	    }
					
	    // now, fix our yummy margins.

	    paddingWidth = targetBox.attribs.borderLeft + targetBox.attribs.borderRight + targetBox.attribs.paddingLeft + targetBox.attribs.paddingRight;
	    // Space left for offsets, margins and width once the four borderLeft, borderRight, paddingLeft, paddingRight terms are taken from
	    // the anchor width.
	    paddingWidth = anchorWidth - paddingWidth;
			
	    if (boxLeft == UNSET && boxRight == UNSET) {
		boxLeft = parentBounds.x;
	    }

	    if (boxWidth == UNSET) {
		if (boxLeft == UNSET) {
		    boxLeft = 0;
		}
		if (boxRight == UNSET) {
		    boxRight = 0;
		}

	    }

	    // While any of left, right or width is unset, unset margins become 0. So centring below
	    // applies only when all three are given.
	    if (boxLeft == UNSET || boxRight == UNSET
		|| boxWidth == UNSET)  {
		if (leftMargin == UNSET) { leftMargin = 0; }
		if (rightMargin == UNSET) { rightMargin = 0; }
	    }


	    if (leftMargin == UNSET && rightMargin == UNSET) {
		/// the margins are centred. Get difference.  Divide by 2.
		leftMargin =  rightMargin = (paddingWidth-boxLeft - boxRight - boxWidth)/2;
	    } 
	    if (leftMargin == UNSET) {
		// all margins are defined, except one.
		leftMargin = paddingWidth - boxLeft - boxRight - boxWidth - rightMargin;
	    } else {
		if (rightMargin == UNSET) {
		    // all margins are defined, except one.
		    rightMargin = paddingWidth - boxLeft - boxRight - boxWidth - leftMargin;
		} else {
		    // all margins are defined, except the width.
		    if (boxWidth == UNSET) {
			boxWidth = paddingWidth - boxLeft - boxRight - leftMargin - rightMargin;
				
			// A computed width above maxWidth is capped, and the excess moves into whichever offset was
			// unset. A width below minWidth is raised to minWidth.
			if (boxWidth > targetBox.maxWidth) { 
			    // the width is overspecified. 
			    if  (targetBox.attribs.right == UNSET) {
				// use right offset
				boxRight += (boxWidth - targetBox.maxWidth);
				boxWidth = targetBox.maxWidth;
			    } else {
									
				if (targetBox.attribs.left == UNSET) {
				    // use left offset
				    boxLeft += (boxWidth-targetBox.maxWidth);
				    boxWidth = targetBox.maxWidth;
				}
			    }
			} else {
			    if (boxWidth < targetBox.minWidth) {
				boxWidth = targetBox.minWidth;
			    }
			} 
					
		    } else {
			if (boxLeft == UNSET) {
			    // all margins are defined, except left.
			    boxLeft = paddingWidth - boxWidth - boxRight - leftMargin - rightMargin;
			} else {
			    if (boxRight == UNSET) {
				// all margins are defined, except right.
				boxRight = paddingWidth - boxLeft - boxWidth - leftMargin - rightMargin;
			    } else {
				// all margins are defined, except rightMargin.
				rightMargin = paddingWidth - boxLeft - boxRight - boxWidth  - leftMargin;
			    }
			}
		    }
		}
	    }
			

	    boxTop = targetBox.attribs.top;
	    boxBottom = targetBox.attribs.bottom;
	    topMargin = targetBox.attribs.marginTop;
	    bottomMargin = targetBox.attribs.marginBottom;
	    boxHeight = targetBox.attribs.height;

	    if ((targetBox.attribs.flags & 8) != 0) {
		boxHeight = (anchorHeight * boxHeight) / 100;
	    }

	    paddingHeight = targetBox.attribs.borderTop + targetBox.attribs.borderBottom + targetBox.attribs.paddingTop + targetBox.attribs.paddingBottom;
	    paddingHeight = anchorHeight - paddingHeight;

	    // Each combination of set and unset top, height and bottom is handled separately. A
	    // boxHeight of -1 means no fixed height and skips the adjustment after layout.
	    if (boxTop == UNSET && boxHeight == UNSET && boxBottom == UNSET) {
		boxTop = parentBounds.y;
		if (topMargin == UNSET) { topMargin = 0; }
		if (bottomMargin == UNSET) { bottomMargin = 0; }
		boxHeight = -1;
	    } else if (boxTop != UNSET && boxHeight != UNSET && boxBottom != UNSET) {
		if (topMargin == UNSET && bottomMargin == UNSET) {
		    /// the margins are centred. Get difference.  Divide by 2.
		    topMargin =  bottomMargin = (paddingHeight-boxTop - boxBottom - boxHeight)/2;
		} else if (topMargin == UNSET) {
		    topMargin = paddingHeight-boxBottom - boxHeight - boxTop - bottomMargin;
		}
						
	    } else if (boxTop == UNSET && boxHeight == UNSET && boxBottom != UNSET) {
		if (topMargin == UNSET) { topMargin = 0; }
		if (bottomMargin == UNSET) { bottomMargin = 0; }
		boxTop = parentBounds.y;
		boxHeight = paddingHeight-boxBottom - boxTop  - bottomMargin - topMargin;
	    } else if (boxTop == UNSET && boxHeight != UNSET && boxBottom == UNSET) {
		if (topMargin == UNSET) { topMargin = 0; }
		if (bottomMargin == UNSET) { bottomMargin = 0; }
		boxTop = parentBounds.y;
	    } else if (boxTop != UNSET && boxHeight == UNSET && boxBottom == UNSET) {
		if (topMargin == UNSET) { topMargin = 0; }
		if (bottomMargin == UNSET) { bottomMargin = 0; }
		boxHeight = -1;						
	    } else if (boxTop == UNSET && boxHeight != UNSET && boxBottom != UNSET) {
		if (topMargin == UNSET) { topMargin = 0; } 
		if (bottomMargin == UNSET) { bottomMargin = 0; } 
		boxTop = paddingHeight-boxBottom - boxHeight - topMargin - bottomMargin;
	    } else if (boxTop != UNSET && boxHeight == UNSET && boxBottom != UNSET) {
		if (topMargin == UNSET) { topMargin = 0; }
		if (bottomMargin == UNSET) { bottomMargin = 0; }
		boxHeight = paddingHeight-boxBottom - boxTop - bottomMargin - topMargin;
	    } else if (boxTop != UNSET && boxHeight != UNSET && boxBottom == UNSET) {
		if (topMargin == UNSET) { topMargin = 0; }
		if (bottomMargin == UNSET) { bottomMargin = 0; }
	    }
			
	    // Final origin is offset plus margin plus anchor.
	    targetBox.ox = boxLeft + leftMargin + anchorLeft;
	    targetBox.oy = boxTop + topMargin + anchorTop;

	    if (targetBox.isPositioned()) {
		((PositionedBox)targetBox).layout(boxWidth, boxHeight);
	    } else {
		// Non-positioned boxes get a pooled FloatManager, which is returned to the pool right after.
		// clearBoth adds the height of floats reaching below the content.
		FloatManager floats = FloatManager.obtain(0, boxWidth);				
		targetBox.layout(boxWidth, boxHeight, floats);
		targetBox.height += floats.clearBoth(boxWidth);
		floats.dispose();
	    }

	    // Content taller than a fixed height moves up only when top was unset. Shorter content is
	    // stretched to that height.
	    if (boxHeight >= 0) {
		if (targetBox.height > boxHeight) {
		    if (targetBox.attribs.top == UNSET) {
			targetBox.oy -= (targetBox.height - boxHeight);
		    } 
		} else {
		    targetBox.height = boxHeight;
		}
	    } 

	    if (targetBox.ox + targetBox.width > layoutWidth) {
		layoutWidth = targetBox.ox + targetBox.width;
	    }
	    if (targetBox.oy + targetBox.height > layoutHeight) {
		layoutHeight = targetBox.oy + targetBox.height;
	    }
	}
    }
		
		
    boolean isEmpty() {
	// true when there are no boxes.
	if (first != null) {
	    return false;
	}
	return true;
    }

    /**
     * Visible only if every ancestor either has position 124 or has the low bit of state set.
     */
    protected boolean isVisible(CSSBox parent) {
	while (parent != null) {
	    if (parent.attribs.position != 124 &&
		(parent.attribs.state & 1) == 0) {
		return false; 
	    }
	    parent = parent.parentBox;
	}
	return true;
    }

    /**
     * Starts at the parent of the given box. Each clip rectangle, offset by its ancestor's origin,
     * narrows the clip; ancestors with position 124 are skipped.
     */
    protected void applyClippingFromParents(Graphics g, CSSBox parent) 	{
	parent = parent.parentBox;
	while (parent != null) {
	    if (parent.attribs.position != 124) {
		if (parent.attribs.clip != null) {
		    g.clipRect(parent.ox + parent.attribs.clip.left, 
			       parent.oy + parent.attribs.clip.top,
			       parent.attribs.clip.right - parent.attribs.clip.left, 
			       parent.attribs.clip.bottom - parent.attribs.clip.top);
		}
	    } 
	    parent = parent.parentBox;
	}
    }

   
    protected boolean isClippedByParents(CSSBox parent, int x, int y) 	{
	parent = parent.parentBox;
	while (parent != null) {
	    if (parent.attribs.position != 124) {
		if (parent.attribs.clip != null) {
		    // Right and bottom edges are exclusive, matching the clip rectangles above.
		    if (x < parent.ox + parent.attribs.clip.left ||
			y < parent.oy + parent.attribs.clip.top ||
			x >= parent.ox + parent.attribs.clip.right ||
			y >= parent.oy + parent.attribs.clip.bottom) {
			return true;
		    }
		}
	    } 
	    parent = parent.parentBox;
	}
	return false;
    }
}
