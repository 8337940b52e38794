package ice.pilots.html4;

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

    InlineBox(DElement delement, CSSAttribs cssattribs, CSSLayout csslayout, byte byte0)
    {
        super(delement, cssattribs, csslayout);
        // handleEvent reacts to events only when mode is above 0
        mode = byte0;
        last = first = null;
    }

    CSSBox getLast()
    {
        return last;
    }

    void dispose()
    {
        for(CSSBox cssbox = first; cssbox != null;)
        {
            // next is read before dispose so the walk never depends on a disposed child
            CSSBox cssbox1 = cssbox.next;
            cssbox.dispose();
            cssbox = cssbox1;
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
        return 0;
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
        BlockBox blockbox = new BlockBox(element, attribs, cssLayout, mode);
        blockbox.element.box = blockbox;
        blockbox.parentBox = parentBox;
        blockbox.first = first;
        blockbox.last = last;
        blockbox.next = next;
        for(CSSBox cssbox = first; cssbox != null; cssbox = cssbox.next)
            cssbox.setParent(blockbox);

        // rebuild the parent's child list with the new block box in place of this one
        CSSBox cssbox1 = parentBox;
        Vector vector = new Vector();

        for(CSSBox cssbox5 = cssbox1.getFirstChild(); cssbox5 != null;)
        {
            CSSBox cssbox6 = cssbox5.next;
            // each next is cleared because addChild links through the tail's next and would
            // otherwise carry the old chain along
            cssbox5.next = null;
            if(cssbox5 == this)
                cssbox5 = blockbox;
            vector.addElement(cssbox5);
            cssbox5 = cssbox6;
        }

        if(cssbox1 instanceof InlineBox)
        {
            InlineBox inlinebox = (InlineBox)cssbox1;
            // an InlineBox parent has head and tail reset, so the appends below rebuild its list
            // from empty in the original order
            inlinebox.last = null;
            inlinebox.first = null;
        }
        // addChild may return a different box when an inline parent converts itself, so later
        // children go to the returned box
        for(int i = 0; i < vector.size(); i++)
            cssbox1 = cssbox1.addChild((CSSBox)vector.elementAt(i));

        last = first = null;
        parentBox = null;
        cssLayout.boxList.replace(this, blockbox);
        cssLayout.replacedBoxes.put(this, blockbox);
        return blockbox;
    }

    /**
     * returns the box that now holds the child: this box, or the block box that replaced it
     */
    CSSBox addChild(CSSBox cssbox)
    {
        // a block child turns this inline box into a block box
        if(cssbox.getType() == 1 && !(this instanceof BlockBox))
        {
            BlockBox blockbox = toBlockBox();
            blockbox.addChild(cssbox);
            return blockbox;
        }
        if(first == null)
        {
            // first is null here, so last is too and the new child ends the list
            cssbox.next = last;
            last = cssbox;
            first = cssbox;
        } else
        {
            // the new tail keeps whatever followed the old tail
            cssbox.next = last.next;
            last.next = cssbox;
            last = cssbox;
        }
        cssbox.setParent(this);
        return this;
    }

    void findAbsolutePosition(Point point)
    {
        // inline boxes (type 0) add their left margin, border and padding; other types add
        // leftInset
        if(getType() == 0)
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
        int i = 0;
        CSSBox cssbox = this;
        do
        {
            if(cssbox.parentBox == null)
                break;
            if(cssbox.getType() == 0)
                i += cssbox.attribs.marginLeft + cssbox.attribs.borderLeft + cssbox.attribs.paddingLeft + cssbox.ox;
            else
                i += cssbox.attribs.textIndent;
            if(cssbox.getType() == 1)
            {
                BlockBox blockbox = (BlockBox)cssbox;
                // passes this box's width together with the summed offset
                blockbox.getLineBounds(rectangle, i, width);
                // an empty result restarts the search from the block box with a zeroed rectangle
                if(rectangle.width == 0)
                {
                    rectangle.width = rectangle.height = rectangle.x = rectangle.y = 0;
                    blockbox.findBoundingBox(rectangle);
                    return;
                }
                // for position 126 or 6 rectangle stays as getLineBounds left it; otherwise it is
                // shifted by the absolute position of the block's parent
                if(cssbox.attribs.position == 126)
                    return;
                if(cssbox.attribs.position == 6)
                    return;
                Point point = new Point();
                CSSBox cssbox1 = cssbox.parentBox;
                if(cssbox1 != null)
                    cssbox1.findAbsolutePosition(point);
                rectangle.x += point.x;
                rectangle.y += point.y;
                return;
            }
            cssbox = cssbox.parentBox;
        } while(true);
    }

    /**
     * i is an x offset within this box and children sit side by side after the left edge, e.g.
     * left edge 5 and child widths 10 and 20 send i = 17 to the second child as x = 2
     */
    CSSBox getBoxAt(int i, int j, Point point)
    {
        int k = 0;
        if(getType() == 0)
            k += attribs.marginLeft + attribs.borderLeft + attribs.paddingLeft;
        else
            k += attribs.textIndent;
        for(CSSBox cssbox = first; cssbox != null; cssbox = cssbox.next)
        {
            if(i >= k && i < k + cssbox.width)
            {
            	cssbox = cssbox.getBoxAt(i - k, j, point);
                if(cssbox != null)
                    return cssbox;
                // a miss inside the covering child falls back to this box, never to later children
                break;
            }
            k += cssbox.width;
        }

        return super.getBoxAt(i, j, point);
    }

    protected final boolean changeDynamicStyle(int i)
    {
        CSSAttribs cssattribs = cssLayout.getAttribs(this, i);
        // null means no style for state i: the current attribs stay and false is returned
        if(cssattribs == null)
            return false;
        attribs = cssattribs;
        // states 0 and 4 are passed on to inline children; their results do not affect the return
        // value
        if(i == 0 || i == 4)
        {
            for(CSSBox cssbox = first; cssbox != null; cssbox = cssbox.next)
                if(cssbox instanceof InlineBox)
                    ((InlineBox)cssbox).changeDynamicStyle(i);

            return true;
        } else
        {
            return true;
        }
    }

    void handleEvent(int i)
    {
        // event 4 tries state 1 and falls back to state 0; events 7 and 22 also reset the cursor
        // when attribs.cursor is not negative
        if(mode > 0)
        {
            if(i == 5)
            {
                if(changeDynamicStyle(1))
                    reqRepaint();
            } else
            if(i == 3)
            {
                if(changeDynamicStyle(2))
                    reqRepaint();
            } else
            if(i == 4)
            {
                if(changeDynamicStyle(1))
                    reqRepaint();
                else
                if(changeDynamicStyle(0))
                    reqRepaint();
            } else
            if(i == 21)
            {
                if(changeDynamicStyle(4))
                    reqRepaint();
            } else
            if(i == 7 || i == 22)
            {
                if(attribs.cursor >= 0)
                    cssLayout.gui.setCursor(0);
                if(changeDynamicStyle(0))
                    reqRepaint();
            }
        } else
        {
            super.handleEvent(i);
        }
    }

    /**
     * lays children out left to right and ox records each child's x offset, e.g. left edge 3,
     * child widths 10 and 20 and right edge 2 give ox 3 and 13 and width 35; height is the sum of
     * child heights
     */
    int layoutHeight()
    {
        int i = 0;
        int j = 0;
        if(getType() == 0)
        {
            i += attribs.marginLeft + attribs.borderLeft + attribs.paddingLeft;
            j += attribs.marginRight + attribs.borderRight + attribs.paddingRight;
        } else
        {
            i += attribs.textIndent;
        }
        width = i;
        height = 0;
        for(CSSBox cssbox = first; cssbox != null; cssbox = cssbox.next)
        {
            height += cssbox.layoutHeight();
            cssbox.ox = width;
            width += cssbox.width;
        }

        width += j;
        return height;
    }

    /**
     * ai holds one entry per line from index i on; each child reports how many entries it used,
     * and those entries are moved by the child's x offset, positive ones growing and negative ones
     * shrinking so the sign is kept
     */
    int adjustLines(int ai[], int i)
    {
        int j = 0;
        if(getType() == 0)
            j += attribs.marginLeft + attribs.borderLeft + attribs.paddingLeft;
        else
            j += attribs.textIndent;
        for(CSSBox cssbox = first; cssbox != null; cssbox = cssbox.next)
        {
            int l = cssbox.adjustLines(ai, i);
            int i1 = 0;
            // a zero first entry of the first child is left unchanged when there is a left edge
            if(cssbox == first && j > 0 && l > 0 && ai[i] == 0)
                i1++;
            for(; i1 < l; i1++)
            {
                if(ai[i + i1] >= 0)
                    ai[i + i1] += j;
                else
                    ai[i + i1] -= j;
            }

            j += cssbox.width;
            i += l;
        }

        // a parent advances its index into ai by this value
        return height;
    }

    // result holds two 16-bit values: (high << 16) + low
    int measure(int i, int j)
    {
        int k = getType() == 0 ? 1 : 0;
        int l = 0;
        int l1 = 0;
        int i2 = 0;
        int j2 = 0;
        if(k != 0)
        {
            l += attribs.marginLeft + attribs.borderLeft + attribs.paddingLeft;
            if(i + j <= l)
                return 0;
        } else
        {
            l += attribs.textIndent;
            if(i + j <= l)
                return 0;
        }
        CSSBox cssbox;
        // skips children that end at or before i, except that a zero-width child exactly at i
        // stops the scan
        for(cssbox = first; cssbox != null && (l + cssbox.width <= i && (l != i || cssbox.width != 0)); cssbox = cssbox.next)
            l += cssbox.width;

        if(cssbox == null)
            return 0;
        int k2 = i - l;
        j2 = cssbox.width - k2;
        if(j2 > j)
            j2 = j;
        // for textAlign 16 the largest high+low sum goes into the low half and high stays 0
        if(k != 0 && attribs.textAlign == 16)
        {
            int i1 = cssbox.measure(k2, j2);
            l1 = (i1 >> 16) + (i1 & 0xffff);
            int j1 = l + cssbox.width;
            for(cssbox = cssbox.next; j - j2 > 0 && cssbox != null;)
            {
                int l2 = cssbox.width;
                if(l2 > j - j2)
                    l2 = j - j2;
                i1 = cssbox.measure(0, l2);
                int k3 = i1 >> 16;
                int i3 = i1 & 0xffff;
                if(i3 + k3 > l1)
                    l1 = i3 + k3;
                j2 += l2;
                j1 += l2;
                cssbox = cssbox.next;
            }

        } else
        if(k != 0 && attribs.textAlign == 17)
        {
            int j1 = cssbox.measure(k2, j2);
            i2 = j1 >> 16;
            l1 = i2 + (j1 & 0xffff);
            int l2 = l + cssbox.width;
            for(cssbox = cssbox.next; j - j2 > 0 && cssbox != null;)
            {
                int k3 = cssbox.width;
                if(k3 > j - j2)
                    k3 = j - j2;
                j1 = cssbox.measure(0, k3);
                int l3 = j1 >> 16;
                int j3 = j1 & 0xffff;
                if(j3 + l3 > l1)
                    l1 = j3 + l3;
                j2 += k3;
                l2 += k3;
                cssbox = cssbox.next;
            }

            l1 -= i2;
        } else
        {
            int i2_1 = cssbox.measure(k2, j2);
            i2 = i2_1 >> 16;
            l1 = i2_1 & 0xffff;
            int i3 = l + cssbox.width;
            for(cssbox = cssbox.next; j - j2 > 0 && cssbox != null;)
            {
                int k3 = cssbox.width;
                if(k3 > j - j2)
                    k3 = j - j2;
                i2_1 = cssbox.measure(0, k3);
                int l3 = i2_1 >> 16;
                int j3 = i2_1 & 0xffff;
                if(j3 > l1)
                    l1 = j3;
                if(l3 > i2)
                    i2 = l3;
                j2 += k3;
                i3 += k3;
                cssbox = cssbox.next;
            }

        }
        // each half must fit in 16 bits, since callers mask the low half and shift out the high
        // half
        return (i2 << 16) + l1;
    }

    /**
     * i and j are the start and width of the slice to paint; nothing is painted when bit 0 of
     * flags is clear
     */
    void paint(Graphics g, int i, int j, int k, int l)
    {
        if((attribs.state & 1) == 0)
            return;
        int i_1 = 0;
        int k_1 = 0;
        if(attribs.position == 125)
        {
            if(attribs.left != -123456)
                i_1 = attribs.left;
            if(attribs.right != -123456)
                k_1 = attribs.top;
            if(i_1 == 0 && attribs.right != -123456)
            {
                int i3 = -attribs.right;
            }
            if(k_1 == 0 && attribs.bottom != -123456)
            {
                int i3 = -attribs.bottom;
            }
        }
        Rectangle g_0 = g.getClipBounds();
        int g_1 = i;
        int j_1 = j;
        // the left margin is left out only for the slice starting at 0 and the right margin only
        // for the slice reaching width; left and right borders follow the same rule, top and
        // bottom are drawn on every slice, and style 8 suppresses a side
        if(i == 0)
        {
            g_1 = attribs.marginLeft;
            j_1 -= g_1;
        }
        if(i + j == width)
            j_1 -= attribs.marginRight;
        // borders start above the content by top padding plus border
        int i_2 = -attribs.paddingTop - attribs.borderTop;
        int k_3 = -i_2 + l + k + attribs.paddingBottom + attribs.borderBottom;
        paintBackground(g, g_0, g_1, 0, j_1, k + l, 0);
        boolean g_2 = attribs.borderTop > 0 && attribs.borderTopStyle != 8;
        boolean i_3 = attribs.borderBottom > 0 && attribs.borderBottomStyle != 8;
        boolean k_4 = attribs.borderLeft > 0 && attribs.borderLeftStyle != 8 && i == 0;
        boolean l_0 = attribs.borderRight > 0 && attribs.borderRightStyle != 8 && i + j == width;
        paintBorders(g, g_0, g_1, i_2, j_1, k_3, g_2, i_3, k_4, l_0);
        paintChildren(g, i, j, k, l);
    }

    
	/**
	 * the span is shrunk by the edges at either end of this box, then the first child overlapping
	 * i is painted from its offset and each following child from 0 until the span is used up
	 */
	protected void paintChildren(Graphics g, int i, int j, int k, int l)
    {
        int i1 = 0;
        int j1 = 0;
        if(getType() == 0)
        {
            i1 += attribs.marginLeft + attribs.borderLeft + attribs.paddingLeft;
            j1 += attribs.marginRight + attribs.borderRight + attribs.paddingRight;
            if(i + j <= i1)
                return;
        } else
        {
            i1 += attribs.textIndent;
            if(i + j <= i1)
                return;
        }
        if(i + j == width)
            j -= j1;        
        if(i == 0)
            j -= i1;
        int k1 = i1;
        CSSBox cssbox = first;
        for(; cssbox != null && k1 + cssbox.width <= i; cssbox = cssbox.next)
            k1 += cssbox.width;

        if(cssbox == null)
            return;
        int l1 = i - k1;
        if(l1 < 0)
            l1 = 0;
        int i2 = cssbox.width - l1;
        if(i2 > j)
            i2 = j;
        OutlinePainter outlinepainter = cssLayout.outlinePainter;
        // g and the outline painter are translated together and restored, so the caller's origin
        // is unchanged
        g.translate(k1, 0);
        outlinepainter.offset(k1, 0);
        cssbox.paint(g, l1, i2, k, l);
        g.translate(-k1, 0);
        outlinepainter.offset(-k1, 0);
        int j2 = k1 + cssbox.width;
        for(cssbox = cssbox.next; j - i2 > 0 && cssbox != null;)
        {
            int i3 = cssbox.width;
            if(i3 > j - i2)
                i3 = j - i2;
            g.translate(j2, 0);
            outlinepainter.offset(j2, 0);
            cssbox.paint(g, 0, i3, k, l);
            g.translate(-j2, 0);
            outlinepainter.offset(-j2, 0);
            i2 += i3;
            j2 += i3;
            cssbox = cssbox.next;
        }

    }
}
