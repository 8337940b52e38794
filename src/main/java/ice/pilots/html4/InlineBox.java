package ice.pilots.html4;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

// Referenced classes of package ice.pilots.html4:
//            CSSBox, DElement, CSSAttribs, CSSLayout, 
//            DNode, BlockBox

class InlineBox extends CSSBox
{

    /**
     * children form a singly linked list through next; first is the head and last the tail
     */
    protected CSSBox first;
    protected CSSBox last;
    /**
     * Above 0 the box reacts to hover and press with dynamic styles.
     */
    byte mode;

    InlineBox(DElement element, CSSAttribs attribs, CSSLayout layout, byte mode)
    {
        super(element, attribs, layout);
        // handleEvent reacts to events only when mode is above 0
        this.mode = mode;
        last = first = null;
    }

    CSSBox getLast()
    {
        return last;
    }

    void dispose()
    {
        for(CSSBox child = first; child != null;)
        {
            // next is read before dispose so the walk never depends on a disposed child
            CSSBox nextChild = child.next;
            child.dispose();
            child = nextChild;
        }

        first = last = null;
        super.dispose();
        // drop the element's back-reference so it no longer points at this disposed box
        if(element != null)
        {
            element.box = null;
            element = null;
        }
    }

    DNode getNode()
    {
        return element;
    }

    int getType()
    {
        return TYPE_INLINE;
    }

    CSSBox getFirstChild()
    {
        return first;
    }

    /**
     * replaces this box by a BlockBox that takes over its element, attribs, children and sibling
     * link; afterwards this box is empty, detached and mapped to the block box in the layout
     */
    BlockBox toBlockBox()
    {
        // the block box receives these attribs with display already set to 41
        attribs.display = 41;
        BlockBox block = new BlockBox(element, attribs, cssLayout, mode);
        block.element.box = block;
        block.parentBox = parentBox;
        block.first = first;
        block.last = last;
        block.next = next;
        for(CSSBox child = first; child != null; child = child.next)
            child.setParent(block);

        // rebuild the parent's child list with the new block box in place of this one
        CSSBox parent = parentBox;
        Vector children = new Vector();

        for(CSSBox child = parent.getFirstChild(); child != null;)
        {
            CSSBox nextChild = child.next;
            // each next is cleared because addChild links through the tail's next and would
            // otherwise carry the old chain along
            child.next = null;
            if(child == this)
                child = block;
            children.addElement(child);
            child = nextChild;
        }

        if(parent instanceof InlineBox)
        {
            InlineBox inlineParent = (InlineBox)parent;
            // an InlineBox parent has head and tail reset, so the appends below rebuild its list
            // from empty in the original order
            inlineParent.last = null;
            inlineParent.first = null;
        }
        // addChild may return a different box when an inline parent converts itself, so later
        // children go to the returned box
        for(int i = 0; i < children.size(); i++)
            parent = parent.addChild((CSSBox)children.elementAt(i));

        last = first = null;
        parentBox = null;
        cssLayout.boxList.replace(this, block);
        cssLayout.replacedBoxes.put(this, block);
        return block;
    }

    /**
     * returns the box that now holds the child: this box, or the block box that replaced it
     */
    CSSBox addChild(CSSBox child)
    {
        // a block child turns this inline box into a block box
        if(child.getType() == TYPE_BLOCK && !(this instanceof BlockBox))
        {
            BlockBox block = toBlockBox();
            block.addChild(child);
            return block;
        }
        if(first == null)
        {
            // first is null here, so last is too and the new child ends the list
            child.next = last;
            last = child;
            first = child;
        } else
        {
            // the new tail keeps whatever followed the old tail
            child.next = last.next;
            last.next = child;
            last = child;
        }
        child.setParent(this);
        return this;
    }

    void findAbsolutePosition(Point point)
    {
        // inline boxes (type 0) add their left margin, border and padding; other types add
        // textIndent
        if(getType() == TYPE_INLINE)
            point.x += attribs.marginLeft + attribs.borderLeft + attribs.paddingLeft;
        else
            point.x += attribs.textIndent;
        super.findAbsolutePosition(point);
    }

    
	/**
	 * walks up from this box adding each level's left offset until a box of type 1 fills
	 * rectangle; reaching a box without a parent ends the walk with rectangle untouched
	 */
	void findBoundingBox(Rectangle rectangle)
    {
        int x = 0;
        CSSBox box = this;
        do
        {
            if(box.parentBox == null)
                break;
            if(box.getType() == TYPE_INLINE)
                x += box.attribs.marginLeft + box.attribs.borderLeft + box.attribs.paddingLeft + box.ox;
            else
                x += box.attribs.textIndent;
            if(box.getType() == TYPE_BLOCK)
            {
                BlockBox block = (BlockBox)box;
                // passes this box's width together with the summed offset
                block.getLineBounds(rectangle, x, width);
                // an empty result restarts the search from the block box with a zeroed rectangle
                if(rectangle.width == 0)
                {
                    rectangle.width = rectangle.height = rectangle.x = rectangle.y = 0;
                    block.findBoundingBox(rectangle);
                    return;
                }
                // for position 126 or 6 rectangle stays as getLineBounds left it; otherwise it is
                // shifted by the absolute position of the block's parent
                if(box.attribs.position == 126)
                    return;
                if(box.attribs.position == 6)
                    return;
                Point point = new Point();
                CSSBox parent = box.parentBox;
                if(parent != null)
                    parent.findAbsolutePosition(point);
                rectangle.x += point.x;
                rectangle.y += point.y;
                return;
            }
            box = box.parentBox;
        } while(true);
    }

    /**
     * x is an x offset within this box and children sit side by side after the left edge, e.g.
     * left edge 5 and child widths 10 and 20 send x = 17 to the second child as x = 2
     */
    CSSBox getBoxAt(int x, int y, Point point)
    {
        int childX = 0;
        if(getType() == TYPE_INLINE)
            childX += attribs.marginLeft + attribs.borderLeft + attribs.paddingLeft;
        else
            childX += attribs.textIndent;
        for(CSSBox child = first; child != null; child = child.next)
        {
            if(x >= childX && x < childX + child.width)
            {
            	child = child.getBoxAt(x - childX, y, point);
                if(child != null)
                    return child;
                // a miss inside the covering child falls back to this box, never to later children
                break;
            }
            childX += child.width;
        }

        return super.getBoxAt(x, y, point);
    }

    protected final boolean changeDynamicStyle(int state)
    {
        CSSAttribs stateAttribs = cssLayout.getAttribs(this, state);
        // null means no style for the state: the current attribs stay and false is returned
        if(stateAttribs == null)
            return false;
        attribs = stateAttribs;
        // states 0 and 4 are passed on to inline children; their results do not affect the return
        // value
        if(state == 0 || state == 4)
        {
            for(CSSBox child = first; child != null; child = child.next)
                if(child instanceof InlineBox)
                    ((InlineBox)child).changeDynamicStyle(state);

            return true;
        } else
        {
            return true;
        }
    }

    void handleEvent(int type)
    {
        // MOUSEUP tries state 1 and falls back to state 0; MOUSEOUT and BLUR also reset the cursor
        // when attribs.cursor is not negative
        if(mode > 0)
        {
            if(type == DOMEvent.MOUSEOVER)
            {
                if(changeDynamicStyle(1))
                    reqRepaint();
            } else
            if(type == DOMEvent.MOUSEDOWN)
            {
                if(changeDynamicStyle(2))
                    reqRepaint();
            } else
            if(type == DOMEvent.MOUSEUP)
            {
                if(changeDynamicStyle(1))
                    reqRepaint();
                else
                if(changeDynamicStyle(0))
                    reqRepaint();
            } else
            if(type == DOMEvent.FOCUS)
            {
                if(changeDynamicStyle(4))
                    reqRepaint();
            } else
            if(type == DOMEvent.MOUSEOUT || type == DOMEvent.BLUR)
            {
                if(attribs.cursor >= 0)
                    cssLayout.gui.setCursor(Frame.DEFAULT_CURSOR);
                if(changeDynamicStyle(0))
                    reqRepaint();
            }
        } else
        {
            super.handleEvent(type);
        }
    }

    /**
     * lays children out left to right and ox records each child's x offset, e.g. left edge 3,
     * child widths 10 and 20 and right edge 2 give ox 3 and 13 and width 35; height is the sum of
     * child heights
     */
    int layoutHeight()
    {
        int left = 0;
        int right = 0;
        if(getType() == TYPE_INLINE)
        {
            left += attribs.marginLeft + attribs.borderLeft + attribs.paddingLeft;
            right += attribs.marginRight + attribs.borderRight + attribs.paddingRight;
        } else
        {
            left += attribs.textIndent;
        }
        width = left;
        height = 0;
        for(CSSBox child = first; child != null; child = child.next)
        {
            height += child.layoutHeight();
            child.ox = width;
            width += child.width;
        }

        width += right;
        return height;
    }

    /**
     * offsets holds one entry per line from index on; each child reports how many entries it used,
     * and those entries are moved by the child's x offset, positive ones growing and negative ones
     * shrinking so the sign is kept
     */
    int adjustLines(int offsets[], int index)
    {
        int x = 0;
        if(getType() == TYPE_INLINE)
            x += attribs.marginLeft + attribs.borderLeft + attribs.paddingLeft;
        else
            x += attribs.textIndent;
        for(CSSBox child = first; child != null; child = child.next)
        {
            int used = child.adjustLines(offsets, index);
            int n = 0;
            // a zero first entry of the first child is left unchanged when there is a left edge
            if(child == first && x > 0 && used > 0 && offsets[index] == 0)
                n++;
            for(; n < used; n++)
            {
                if(offsets[index + n] >= 0)
                    offsets[index + n] += x;
                else
                    offsets[index + n] -= x;
            }

            x += child.width;
            index += used;
        }

        // a parent advances its index into offsets by this value
        return height;
    }

    // result holds two 16-bit values: (high << 16) + low
    int measure(int start, int span)
    {
        int k = getType() == TYPE_INLINE ? 1 : 0;
        int l = 0;
        int l1 = 0;
        int i2 = 0;
        int j2 = 0;
        if(k != 0)
        {
            l += attribs.marginLeft + attribs.borderLeft + attribs.paddingLeft;
            if(start + span <= l)
                return 0;
        } else
        {
            l += attribs.textIndent;
            if(start + span <= l)
                return 0;
        }
        CSSBox child;
        // skips children that end at or before start, except that a zero-width child exactly at
        // start stops the scan
        for(child = first; child != null && (l + child.width <= start && (l != start || child.width != 0)); child = child.next)
            l += child.width;

        if(child == null)
            return 0;
        int k2 = start - l;
        j2 = child.width - k2;
        if(j2 > span)
            j2 = span;
        // for textAlign 16 the largest high+low sum goes into the low half and high stays 0
        if(k != 0 && attribs.textAlign == 16)
        {
            int i1 = child.measure(k2, j2);
            l1 = (i1 >> 16) + (i1 & 0xffff);
            int j1 = l + child.width;
            for(child = child.next; span - j2 > 0 && child != null;)
            {
                int l2 = child.width;
                if(l2 > span - j2)
                    l2 = span - j2;
                i1 = child.measure(0, l2);
                int k3 = i1 >> 16;
                int i3 = i1 & 0xffff;
                if(i3 + k3 > l1)
                    l1 = i3 + k3;
                j2 += l2;
                j1 += l2;
                child = child.next;
            }

        } else
        if(k != 0 && attribs.textAlign == 17)
        {
            int j1 = child.measure(k2, j2);
            i2 = j1 >> 16;
            l1 = i2 + (j1 & 0xffff);
            int l2 = l + child.width;
            for(child = child.next; span - j2 > 0 && child != null;)
            {
                int k3 = child.width;
                if(k3 > span - j2)
                    k3 = span - j2;
                j1 = child.measure(0, k3);
                int l3 = j1 >> 16;
                int j3 = j1 & 0xffff;
                if(j3 + l3 > l1)
                    l1 = j3 + l3;
                j2 += k3;
                l2 += k3;
                child = child.next;
            }

            l1 -= i2;
        } else
        {
            int packed = child.measure(k2, j2);
            i2 = packed >> 16;
            l1 = packed & 0xffff;
            int i3 = l + child.width;
            for(child = child.next; span - j2 > 0 && child != null;)
            {
                int k3 = child.width;
                if(k3 > span - j2)
                    k3 = span - j2;
                packed = child.measure(0, k3);
                int l3 = packed >> 16;
                int j3 = packed & 0xffff;
                if(j3 > l1)
                    l1 = j3;
                if(l3 > i2)
                    i2 = l3;
                j2 += k3;
                i3 += k3;
                child = child.next;
            }

        }
        // each half must fit in 16 bits, since callers mask the low half and shift out the high
        // half
        return (i2 << 16) + l1;
    }

    /**
     * start and span are the start and width of the slice to paint; nothing is painted when bit 0
     * of flags is clear
     */
    void paint(Graphics g, int start, int span, int k, int l)
    {
        if((attribs.state & 1) == 0)
            return;
        int dx = 0;
        int dy = 0;
        if(attribs.position == 125)
        {
            if(attribs.left != -123456)
                dx = attribs.left;
            if(attribs.right != -123456)
                dy = attribs.top;
            if(dx == 0 && attribs.right != -123456)
            {
                int i3 = -attribs.right;
            }
            if(dy == 0 && attribs.bottom != -123456)
            {
                int i3 = -attribs.bottom;
            }
        }
        Rectangle clip = g.getClipBounds();
        int left = start;
        int paintWidth = span;
        // the left margin is left out only for the slice starting at 0 and the right margin only
        // for the slice reaching width; left and right borders follow the same rule, top and
        // bottom are drawn on every slice, and style 8 suppresses a side
        if(start == 0)
        {
            left = attribs.marginLeft;
            paintWidth -= left;
        }
        if(start + span == width)
            paintWidth -= attribs.marginRight;
        // borders start above the content by top padding plus border
        int borderTop = -attribs.paddingTop - attribs.borderTop;
        int borderHeight = -borderTop + l + k + attribs.paddingBottom + attribs.borderBottom;
        paintBackground(g, clip, left, 0, paintWidth, k + l, 0);
        boolean drawTop = attribs.borderTop > 0 && attribs.borderTopStyle != 8;
        boolean drawBottom = attribs.borderBottom > 0 && attribs.borderBottomStyle != 8;
        boolean drawLeft = attribs.borderLeft > 0 && attribs.borderLeftStyle != 8 && start == 0;
        boolean drawRight = attribs.borderRight > 0 && attribs.borderRightStyle != 8 && start + span == width;
        paintBorders(g, clip, left, borderTop, paintWidth, borderHeight, drawTop, drawBottom, drawLeft, drawRight);
        paintChildren(g, start, span, k, l);
    }

    
	/**
	 * the span is shrunk by the edges at either end of this box, then the first child overlapping
	 * start is painted from its offset and each following child from 0 until the span is used up
	 */
	protected void paintChildren(Graphics g, int start, int span, int k, int l)
    {
        int left = 0;
        int right = 0;
        if(getType() == TYPE_INLINE)
        {
            left += attribs.marginLeft + attribs.borderLeft + attribs.paddingLeft;
            right += attribs.marginRight + attribs.borderRight + attribs.paddingRight;
            if(start + span <= left)
                return;
        } else
        {
            left += attribs.textIndent;
            if(start + span <= left)
                return;
        }
        if(start + span == width)
            span -= right;        
        if(start == 0)
            span -= left;
        int x = left;
        CSSBox child = first;
        for(; child != null && x + child.width <= start; child = child.next)
            x += child.width;

        if(child == null)
            return;
        int childStart = start - x;
        if(childStart < 0)
            childStart = 0;
        int painted = child.width - childStart;
        if(painted > span)
            painted = span;
        OutlinePainter outline = cssLayout.outlinePainter;
        // g and the outline painter are translated together and restored, so the caller's origin
        // is unchanged
        g.translate(x, 0);
        outline.offset(x, 0);
        child.paint(g, childStart, painted, k, l);
        g.translate(-x, 0);
        outline.offset(-x, 0);
        int childX = x + child.width;
        for(child = child.next; span - painted > 0 && child != null;)
        {
            int childSpan = child.width;
            if(childSpan > span - painted)
                childSpan = span - painted;
            g.translate(childX, 0);
            outline.offset(childX, 0);
            child.paint(g, 0, childSpan, k, l);
            g.translate(-childX, 0);
            outline.offset(-childX, 0);
            painted += childSpan;
            childX += childSpan;
            child = child.next;
        }

    }
}
