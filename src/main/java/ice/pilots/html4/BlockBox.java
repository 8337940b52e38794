/*
 * Builds and lays out a CSS block box, which holds either only stacked children or inline content
 * broken into lines. addChild builds the tree and wraps runs of inline children in anonymous
 * BlockBoxes once a block child appears. measure derives minWidth and maxWidth, and layout reads
 * them to resolve width and margins. layout then either stacks children vertically or breaks the
 * inline content into lines, using break offsets and the FloatManager held in floats. The
 * resulting lines triples, followed by a closing end position, are read back by getBaseline,
 * findAbsolutePosition, getLineBounds, getBoxAt and paint.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A CSS box for any element that is placed in the mainstream, and
 * occupies its own line(s).
 */
class BlockBox extends InlineBox {
    /**
     * Set once a block-level child arrives; after that, children are blocks, floats or anonymous
     * blocks, and layout stacks them instead of breaking lines.
     */
    protected boolean isPureBlock = false;
    /**
     * Anonymous BlockBox collecting consecutive inline children of a pure block; it is cleared
     * whenever a block or float child is added, so the next inline run opens a fresh one.
     */
    private BlockBox anonBlock;
    /** Line data in triples: start position, x offset, packed ascent and descent */
    protected int[] lines = new int[24];
    /** Number of valid entries in {@link #lines lines} */
    protected int sizeLines;
    /** Number of break entries in the inline content, set by computeBreaks */
    int breakCount;
    /** Extra box laid out and painted together with this box, placed
	to its left. */
    BlockBox overflowBox;
    /** Only set while layout() is running. */
    private FloatManager floats;

    BlockBox(DElement n, CSSAttribs attribs, CSSLayout csslayout,
	     byte flags) {
	super(n, attribs, csslayout, flags);
    }

    void dispose() {
	overflowBox = null;
	super.dispose();
    }

    int getType() {
	return TYPE_BLOCK;
    }

    /**
     * Returns this box, not the child. A single-space text node is dropped when nothing precedes
     * it here: either no child exists yet, or a pure block has no open anonymous block.
     */
    CSSBox addChild(CSSBox child) {
	if (child.getType() == TYPE_BLOCK) {
	    if (!isPureBlock) {
		// If we add a block level child, and we have content, create
		// an anonymous block out of the current content, and then add
		// the new block level element after it.
		if (first != null) {
		    // The wrapper copies this box's attributes with display 41 and takes over the existing
		    // child chain, and each child is reparented to it.
		    CSSAttribs a = new CSSAttribs(attribs);
		    a.display = 41;
		    InlineBox ib = new BlockBox(element, a, cssLayout, (byte)0);
		    ib.first = first;
		    ib.last = last;
		    for (CSSBox c = first; c != null; c = c.next)
			c.setParent(ib);
		    last = null;
		    first = null;
		    super.addChild(ib);
		}
		isPureBlock = true;
	    }
	} else if (child.getType() != TYPE_FLOAT) {
	    if (isPureBlock && anonBlock == null || first == null) {
		DNode node = child.getNode();
		if (node != null && node.nameId == 92) {
		    DTextNode textNode = (DTextNode)node;
		    if (textNode.chars.length == 1 && textNode.chars[0] == ' ')
			return this;
		}
	    }
	    if (isPureBlock) {
		if (anonBlock == null) {
		    CSSAttribs a = new CSSAttribs(attribs);
		    a.display = 41;
		    anonBlock = new BlockBox(element, a, cssLayout, (byte)0);
		    super.addChild(anonBlock);
		}
		anonBlock.addChild(child);
		return this;
	    }
	}
	// Dropping anonBlock keeps inline content added later from landing in a wrapper that sits
	// before this child.
	anonBlock = null;
	super.addChild(child);
	return this;
    }

    /**
     * A minWidth above zero means the widths were already computed, so repeated calls return at
     * once; the results include horizontal borders and padding.
     */
    void measure() {
	if (minWidth > 0)
	    return;
	if (overflowBox != null)
	    overflowBox.measure();
	maxWidth = 1;
	minWidth = 1;
	int leftRight = (attribs.borderLeft+attribs.paddingLeft+
			 attribs.borderRight+attribs.paddingRight);
	int width = 0;
	// A width flagged 0x100000 is ignored here, because layout scales that value by its
	// maxWidth/100.
	if (attribs.width != -123456
	    && (attribs.flags & 0x100000) == 0)
	    width = attribs.width;
	if (isPureBlock) {
	    for (CSSBox c = first; c != null; c = c.next) {
		CSSBox b = c;
		if (b.getType() == TYPE_FLOAT)
		    b = ((FloatBox)b).getFloatedBox();
		b.measure();
		int add = 0;
		// Margins flagged 0x80 or 0x100 are left out, since layout scales those by the available
		// width.
		if (b.attribs.marginLeft != -123456
		    && (b.attribs.flags & 0x80) == 0) {
		    add += b.attribs.marginLeft;
		}
		if (b.attribs.marginRight != -123456
		    && (b.attribs.flags & 0x100) == 0){
		    add += b.attribs.marginRight;
		}
		if (b.minWidth+add > minWidth)
		    minWidth = b.minWidth+add;
		if (b.maxWidth+add > maxWidth)
		    maxWidth = b.maxWidth+add;
	    }
	    // A TableCellBox lets the declared width only raise maxWidth. Other boxes pin minWidth to
	    // the width when it fits, and otherwise overwrite attribs.width with minWidth.
	    if (width > 0) {
		if (this instanceof TableCellBox) {
		    if (width >= minWidth)
			maxWidth = width;
		    else
			maxWidth = minWidth;
		} else if (width >= minWidth) {
		    if (width > maxWidth)
			maxWidth = width;
		    minWidth = width;
		} else {
		    attribs.width = minWidth;
		}
	    }
	    if (minWidth > maxWidth)
		maxWidth = minWidth;
	    minWidth += leftRight;
	    maxWidth += leftRight;
	    if ((attribs.bits & 8) != 0)
		minWidth = maxWidth;
	    
	    return;
	}
        // Breaks go into the shared cssLayout.intBuffer. Negative entries are negated positions
        // that always end a line in layout; non-negative ones are optional break points.
        computeBreaks();
	if (breakCount >= cssLayout.intBuffer.length)
	    cssLayout.intBuffer = new int[breakCount+10];
	int[] breaks = cssLayout.intBuffer;
	fillBreaks(breaks, 0);

	if (breakCount > 0) {
	    // Set max width to biggest gap.
	    int pos = 0;
	    for (int i = 0; i < breakCount; i++) {
		if (breaks[i] >= 0)
		    continue;
		int max = -breaks[i]-pos;
		if (max > maxWidth)
		    maxWidth = max;
		pos = -breaks[i];
	    }
	    // Example: breaks {30, -50, 80} with contentWidth 100 give maxWidth 50. minWidth is the
	    // largest gap among 30, 20, 30 and 20, which is 30, then 29 because 50 differs from 100.
	    if (contentWidth-pos > maxWidth)
		maxWidth = contentWidth-pos;

	    // Set min width to largest gap between any two consecutive
	    // breaks.
	    int last = breaks[0];
	    if (last < 0)
		last = -last;
	    minWidth = last;
	    for (int i = 1; i < breakCount; i++) {
		int pos2 = breaks[i];
		if (pos2 < 0)
		    pos2 = -pos2;
		if (pos2-last > minWidth)
		    minWidth=pos2-last;
		last = pos2;
	    }
	    if (contentWidth-last > minWidth)
		minWidth = contentWidth-last;
	    // Leave one pixel of slack when max width and content width
	    // differ.
	    if (maxWidth != contentWidth)
		minWidth--;
	} else {
	    if (contentWidth > minWidth)
		maxWidth = minWidth = contentWidth;
	}
	// Depth-first walk through nested InlineBox children that climbs parentBox until a sibling
	// exists, so floats at any depth raise minWidth. It ends after a direct child with no next.
	CSSBox child = first;
	while (child != null) {
	    if (child.getType() == TYPE_FLOAT) {
		CSSBox b = ((FloatBox)child).getFloatedBox();
		b.measure();
		if (b.minWidth > minWidth)
		    minWidth = b.minWidth;
	    }
	    if (child instanceof InlineBox
		&& ((InlineBox)child).first != null) {
		child = ((InlineBox)child).first;
	    } else if (child.next != null) {
		child = child.next;
	    } else {
		while (child.next == null && child.parentBox != this)
		    child = child.parentBox;
		child = child.next;
	    }
	}
	if (width > 0) {
	    if (this instanceof TableCellBox) {
		if (width >= minWidth)
		    maxWidth = width;
		else
		    maxWidth = minWidth;
	    } else if (width >= minWidth) {
		if (width > maxWidth)
		    maxWidth = width;
		minWidth = width;
	    } else {
		// Unlike the pure-block path, a declared width below minWidth is dropped by storing
		// -123456.
		attribs.width = -123456;
	    }
	}
	if (minWidth > maxWidth)
	    maxWidth = minWidth;
	minWidth += leftRight;
	maxWidth += leftRight;
	if ((attribs.bits & 8) != 0)
	    minWidth = maxWidth;
    }
    
    /**
     * Reads minWidth and this.maxWidth from measure. The caller's FloatManager is narrowed by
     * margin, border and padding on entry and widened back before returning, so the two
     * shiftLimits calls must stay paired.
     */
    public void layout(int maxWidth, int maxHeight, FloatManager floats) {
        verify_text_align();
	this.floats = floats;
	int left = attribs.borderLeft+attribs.paddingLeft;
	int right = attribs.borderRight+attribs.paddingRight;
	int margLeft = 0;
	int margRight = 0;
	if (attribs.position == 6) {
	    width = maxWidth;
	} else if (attribs.width != -123456 && attribs.display != 54) {
	    if ((attribs.flags & 0x100000) != 0) {
		// Example: attribs.width 50, maxWidth 400 and 10 pixels of border plus padding give width
		// 210; with both margins at -123456, each becomes (400-210)/2 = 95.
		width = left+right+(attribs.width*maxWidth)/100;
		if (attribs.marginLeft == -123456
		    && attribs.marginRight == -123456) {
		    margRight = margLeft = (maxWidth-width)/2;
		} else {
		    if (attribs.marginLeft != -123456)
			margLeft = attribs.marginLeft;
		    if (attribs.marginRight != -123456)
			margRight = attribs.marginRight;
		    // Example: maxWidth 500, width 210, margLeft 300 and margRight 50 sum to 560. Since
		    // 210+300 reaches 500, margRight becomes 0 and margLeft 290; a sum below maxWidth
		    // instead stretches margRight.
		    if (width+margLeft+margRight < maxWidth)
			margRight = maxWidth-width-margLeft;
		    else if (width+margLeft+margRight > maxWidth) {
			if (width >= maxWidth) {
			    margLeft = margRight = 0;
			} else if (width+margLeft >= maxWidth) {
			    margRight = 0;
			    margLeft = maxWidth-width;
			} else
			    margRight = maxWidth-width-margLeft;
		    }
		}
		// Growing to minWidth takes the extra from the right margin, which can go negative.
		if (width < minWidth) {
		    margRight -= minWidth-width;
		    width = minWidth;
		}
	    } else {
		width = attribs.width+left+right;
		if (width < minWidth)
		    width = minWidth;
		if (attribs.marginLeft == -123456
		    && attribs.marginRight == -123456) {
		    margRight = margLeft = (maxWidth-width)/2;
		} else {
		    if (attribs.marginLeft != -123456) {
			margLeft = attribs.marginLeft;
		    }
		    if (attribs.marginRight != -123456) {
			margRight = attribs.marginRight;
		    }
		    if (width+margLeft+margRight < maxWidth)
			margRight = maxWidth-width-margLeft;
		    else if (width+margLeft+margRight > maxWidth) {
			if (width >= maxWidth) {
			    margLeft = margRight = 0;
			} else if (width+margLeft >= maxWidth) {
			    margRight = 0;
			    margLeft = maxWidth-width;
			} else
			    margRight = maxWidth-width-margLeft;
		    }
		}
	    }
	} else {
	    if (attribs.marginLeft == -123456
		&& attribs.marginRight == -123456) {
		width = maxWidth;
            } else {
		if (attribs.marginLeft != -123456) {
		    margLeft = attribs.marginLeft;
		    if ((attribs.flags & 0x80)!=0)
			margLeft = margLeft*maxWidth/100;
		}
		if (attribs.marginRight != -123456) {
		    margRight = attribs.marginRight;
		    if ((attribs.flags & 0x100)!=0)
			margRight = margRight*maxWidth/100;
		}
		width = maxWidth-margLeft-margRight;
	    }
	    // With floatFlags & 3 set, the box stays no wider than its measured maxWidth, and the
	    // excess goes to the right margin.
	    if ((attribs.floatFlags & 3) != 0) {
		if (width > this.maxWidth) {
		    margRight += width-this.maxWidth;
		    width = this.maxWidth;
		}
	    }
	}
	ox += margLeft;
	floats.shiftLimits(margLeft+left, -margRight-right);
	int top = attribs.paddingTop+attribs.borderTop;
	int bot = attribs.paddingBottom+attribs.borderBottom;
	int explicitHeight = -1;
	// A height flagged 8 is scaled by maxHeight/100, but only when maxHeight is non-negative and
	// this is no TableCellBox; otherwise maxHeight passes through to the children.
	if (attribs.height != -123456) {
	    if ((attribs.flags & 8) != 0) {
		if (maxHeight >= 0 && !(this instanceof TableCellBox))
		    explicitHeight = (attribs.height*maxHeight)/100;
	    } else
		explicitHeight = attribs.height;
	}
	sizeLines = 0;
	// pos holds the pending vertical gap: the previous bottom margin, raised to the next top
	// margin if that is larger. A bottom margin of 20 and a top margin of 10 leave a gap of 20,
	// not 30.
	if (isPureBlock) {
	    int w = width-left-right;
	    int pos = 0;
	    height = top;
	    floats.placeFloats(top);
	    for (CSSBox c = first; c != null; c = c.next) {
		if (c.getType() == TYPE_FLOAT) {
		    addFloat(((FloatBox)c).getFloatedBox());
		    floats.placeFloats(0);
		} else {
		    if ((c.attribs.floatFlags & 4) != 0)
			height += floats.clearLeft();
		    if ((c.attribs.floatFlags & 8) != 0)
		    	height += floats.clearRight();

		    // maxW is the width beside floats capped at w and only drives alignment; children are
		    // still laid out at the full w.
		    int maxW = w;
		    if (floats.hasFloats())
			maxW = floats.availableWidth();
		    if (maxW > w)
		        maxW = w;
		    if (pos < c.attribs.marginTop)
			pos = c.attribs.marginTop;
		    height += pos;
		    floats.placeFloats(pos);
		    
		    c.oy = height;
		    c.ox = left;
		    int eh = explicitHeight;
		    if (eh < 0)
			eh = maxHeight;
		    c.layout(w, eh-top-bot, floats);
		    if (attribs.textAlign==3
			&& c.width < maxW) {
			c.ox += maxW-c.width;
		    } else if ((attribs.textAlign==2
				|| (c instanceof TableBox
				    && c.attribs.textAlign==2))
			       && c.width < maxW) {
			c.ox += (maxW-c.width)/2;
		    }
		    // A negative top margin moves the child up and pulls back the running height by the
		    // same amount.
		    if (c.attribs.marginTop < 0
			&& c.attribs.marginTop != -123456) {
			c.oy += c.attribs.marginTop;
			height += c.height+c.attribs.marginTop;
			floats.placeFloats(c.attribs.marginTop);
		    } else
			height += c.height;
		    if (c.attribs.marginBottom >= 0)
			pos = c.attribs.marginBottom;
		    else
			pos = 0;
		}
	    }
	    height += pos;
	    floats.placeFloats(pos);
	} else {
	    int eh = explicitHeight;
	    if (eh < 0)
		eh = maxHeight;
	    // While computeBreaks asks children for their layoutHeight, width and height describe the
	    // content area; both are reset before any line is built.
	    height = (eh-top-bot);

	    width -= (left+right);
            computeBreaks();
	    width = width+left+right;

	    height = top;
	    floats.placeFloats(top);
	    int breakCount = this.breakCount;
	    if (breakCount >= floats.buffer.length)
		floats.buffer = new int[breakCount+10];
	    int[] breaks = floats.buffer;
	    fillBreaks(breaks, 0);
	    // Floats that open a line are handed over before its breaks are chosen and placed at its
	    // top, so the line flows beside them; addLine does the same for the next line.
	    lineMetrics(0, 1);
	    floats.placeFloats(0);
	    int start = 0;
	    // Each pass ends a line or advances i. A break beyond floats.availableWidth falls back to
	    // the previous break when that lies past start. On the forced path, i-- cancels i++, so
	    // the forced entry is handled again.
	    for (int i = 0; i < breakCount; ) {
		int pos = breaks[i];
		if (pos < 0) {
		    int pos2 = -pos;
		    if (pos2-start > floats.availableWidth()+1) {
			int i2 = i;
			int pos3 = pos2;
			if (i2 > 0) {
			    pos3 = breaks[i2-1];
			    if (pos3 < 0)
				pos3 = -pos3;
			    if (start != pos3) {
				i--;
				pos2 = pos3;
			    }
			}
		    }
		    addLine(start, pos2, true);
		    start = pos2;
		    i++;
		} else if (pos-start > floats.availableWidth()) {
		    int i2 = i;
		    int pos2 = pos;
		    if (i2 > 0) {
			pos2 = breaks[i2-1];
			if (pos2 < 0)
			    pos2 = -pos2;
			if (start != pos2) {
			    i2--;
			    pos = pos2;
			}
		    }
		    // If no earlier break exists and floats are present, fitFloat yields a height w. An
		    // empty triple of that height is written and the same slice is retried below it;
		    // without floats, the overlong slice becomes a line.
		    if (i2 == i && floats.hasFloats()) {
			int w = floats.fitFloat(pos-start);
			if (sizeLines+4 > lines.length) {
			    int[] newLines = new int[lines.length*2];
			    System.arraycopy(lines, 0, newLines, 0, lines.length);
			    lines = newLines;
			}
			lines[sizeLines] = start;
			lines[sizeLines+1] = 0;
			lines[sizeLines+2] = w;
			height += w;
			sizeLines += 3;
		    } else {
			addLine(start, pos, false);
			start = pos;
			i = i2+1;
		    }
		} else
		    i++;
	    }
	    // A trailing forced break or an overflowing remainder still gets its line. Content with no
	    // break entries always gets one line, even an empty one.
	    if (breakCount > 0) {
		int min = breaks[breakCount-1];
		if (min < 0 && -min-start > 0) {
		    if (min < 0)
			min = -min;
		    addLine(start, min, true);
		    start = min;
		} else if (contentWidth-start > floats.availableWidth()
			   && min-start > 0) {
		    addLine(start, min, false);
		    start = min;
		}
	    }
	    if (contentWidth > start || breakCount == 0)
		addLine(start, contentWidth, false);
	    
	    /* Closing entry: the end position of the last line. */
	    lines[sizeLines] = contentWidth;
	    // The array is halved when less than half of it is used beyond the initial 24 slots; the
	    // copy keeps the closing entry.
	    if (sizeLines+4 < lines.length/2 && lines.length > 24) {
		int[] newLines = new int[lines.length/2];
		System.arraycopy(lines, 0, newLines, 0, sizeLines+1);
		lines = newLines;
	    }
	}
	height += bot;
	floats.placeFloats(bot);

	// A larger explicit height pads the box and advances floats by the difference, and a
	// TableCellBox records its natural height in contentHeight. This is skipped for a height
	// flagged 8 under a TableCellBox parent.
	if (explicitHeight >= 0 && explicitHeight > height
	    && (parentBox == null
		|| !(parentBox instanceof TableCellBox)
		|| (attribs.flags & 8) == 0)) {
	    floats.placeFloats(explicitHeight-height);
	    if (this instanceof TableCellBox)
		((TableCellBox)this).contentHeight = height;
	    height = explicitHeight;
	}
	floats.shiftLimits(-margLeft-left, margRight+right);
	this.floats = null;
	// overflowBox is laid out alone at its maxWidth and placed to the left of this box. t1
	// cancels, so oy is this box's low baseline half plus the overflow box's high half, minus its
	// height.
	if (overflowBox != null) {
	    FloatManager floatManager = FloatManager.obtain(0, overflowBox.maxWidth);
	    overflowBox.layout(overflowBox.maxWidth, -1, floatManager);
	    floatManager.dispose();
	    overflowBox.ox = -overflowBox.width;
	    overflowBox.oy = 0;
	    int bl = getBaseline();
	    int t1 = bl >> 16;
	    int b1 = bl&0xFFFF;
	    int bl2 = overflowBox.getBaseline();
	    int t2 = bl2 >> 16;
	    overflowBox.oy = b1+t1-overflowBox.height-t1+t2;
	}
	// For an element with nameId 42, the box itself is shifted within maxWidth using the same
	// textAlign cases 3 and 2 applied to children.
	if (element != null && element.nameId == 42) {
	    if (attribs.textAlign == 3 && width < maxWidth) {
		ox += maxWidth-width;
		return;
	    } else if (attribs.textAlign == 2
		       && width < maxWidth) {
		ox += (maxWidth-width)/2;
	    }
	}
    }

    /**
     * Returns the packed first-line metrics; a pure block defers to its first child when that is a
     * BlockBox, and 0 means no line exists.
     */
    private final int getBaseline() {
	if (isPureBlock) {
	    CSSBox child = first;
	    if (child != null && child instanceof BlockBox)
		return ((BlockBox)child).getBaseline();
	    return 0;
	}
	if (sizeLines==0)
	    return 0;
	return lines[2];
    }

    /**
     * Needs four free slots: three for the triple and one for the closing entry. Example:
     * available width 300, slice 200, textAlign 2 and leftUsed 40 give an x offset of
     * 40+(300-200)/2 = 90.
     */
    private final void addLine(int start, int end, boolean flag) {
	if (sizeLines+4 > lines.length) {
	    int[] newLines = new int[lines.length*2];
	    System.arraycopy(lines, 0, newLines, 0, lines.length);
	    lines = newLines;
	}
	int off = floats.leftUsed();
	int w = floats.availableWidth();
	lines[sizeLines] = start;
	int w2 = end-start;
	if (attribs.textAlign == 3 && w2 < w)
	    lines[sizeLines+1] = off+w-w2;
	else if (attribs.textAlign == 2 && w2 < w)
	    lines[sizeLines+1] = off+(w-w2)/2;
	else
	    lines[sizeLines+1] = off;
	int v = lineMetrics(start, w2);
	lines[sizeLines+2] = v;
	w = (v >> 16)+(v&0xFFFF);
	floats.placeFloats(w);
        height += w;
	sizeLines += 3;
	// The metrics returned for the next line's start are discarded.
	lineMetrics(end, 1);
	floats.placeFloats(0);
    }

    /**
     * Measures the box and lays it out alone at its preferred width.
     */
    final void resolve() {
	measure();
	FloatManager floatManager = FloatManager.obtain(0, maxWidth);
	layout(maxWidth, -1, floatManager);
	floatManager.dispose();
    }

    /**
     * Counts the break entries of the inline content into breakCount and its width into
     * contentWidth. Unlike layoutHeight it leaves width and height alone, so the children measure
     * against the content area.
     */
    final void computeBreaks() {
	// Each child's ox becomes its offset in the content run, counted from textIndent; lines
	// entries refer to this run.
	int x = attribs.textIndent;
	int n = 0;
	for (CSSBox c = first; c != null; c = c.next) {
	    n += c.layoutHeight();
	    c.ox = x;
	    x += c.width;
	}
	breakCount = n;
	contentWidth = x;
    }

    /**
     * Writes the break offsets of the inline content from index i.
     */
    final int fillBreaks(int[] breaks, int i) {
	// breaks needs room for breakCount entries from i; both callers grow their buffer to
	// breakCount+10 first.
	return adjustLines(breaks, i);
    }

    /**
     * Packed ascent and descent of the content slice from start, w pixels wide.
     */
    final int lineMetrics(int start, int w) {
	return measure(start, w);
    }

    final void addFloat(CSSBox f) {
	// A float opening a line was already handed over before the line was measured.
	if (floats != null)
	    for (CSSBox b = floats.getFirstBox(); b != null; b = b.next)
		if (b == f)
		    return;
	// The float is laid out alone at this box's content width in its own FloatManager, offset only
	// by a positive top margin. It is registered only while layout runs, because floats is null
	// otherwise.
	int left = attribs.borderLeft+attribs.paddingLeft;
	int right = attribs.borderRight+attribs.paddingRight;
	int w = width-left-right;
	f.ox = 0;
	f.oy = 0;
	if (f.attribs.marginTop > 0)
	    f.oy += f.attribs.marginTop;
	f.measure();
	FloatManager floatManager = FloatManager.obtain(0, w);
	f.layout(w, -1, floatManager);
	floatManager.dispose();
	if (floats != null)
	    floats.addFloat(f);
    }

    void findAbsolutePosition(Point p) {
	// For inline content, p.x is a content-run offset. The line spanning it, bounded by lines[i+3]
	// or the closing entry, converts p.x to that line's x offset, and p.y gains the heights of the
	// lines above.
	if (!isPureBlock) {
	    int y = 0;
	    for (int i = 0; i < sizeLines; i += 3) {
		int xpos = lines[i];
		int xpos2 = lines[i+3];
		if (p.x >= xpos && p.x < xpos2) {
		    p.x -= xpos;
		    p.x += lines[i+1];
		    p.y += y;
		    break;
		}
		y += (lines[i+2]>>16)+(lines[i+2]&0xFFFF);
	    }
	    p.x += attribs.paddingLeft+attribs.borderLeft;
	    p.y += attribs.paddingTop+attribs.borderTop;
	}
	p.x += ox;
	p.y += oy;
	// Positions 125, 126 and 6 and the root box end the climb; any other box adds its parent's
	// position recursively.
	if (attribs.position == 125
	    || attribs.position == 126
	    || attribs.position == 6
	    || parentBox == null)
	    return;
	parentBox.getAbsolutePosition(p);
    }

    void getAbsolutePosition(Point p) {
	findAbsolutePosition(p);
	return;
    }

    void findBoundingBox(Rectangle r) {
	Point p = new Point();
	findAbsolutePosition(p);
	r.x = p.x;
	r.y = p.y;
	r.width = width;
	r.height = height;
    }

    /**
     * A range x..x+w inside one line yields that slice. Otherwise the rectangle spans the full
     * width from the starting line down to the line whose end, with one pixel of slack, reaches
     * x+w.
     */
    void getLineBounds(Rectangle r, int x, int w) {
	int y0 = 0;
	int begY = -1;
	for (int i = 0; i < sizeLines; i += 3) {
	    int lineStart = lines[i];
	    int lineEnd = lines[i+3];
	    if (begY >= 0) {
		// In range.
		if (lineEnd+1 >= x+w) {
		    r.x = 0;
		    r.width = width;
		    r.y = begY;
		    r.height = y0+(lines[i+2]>>16)+(lines[i+2]&0xFFFF)-begY;
		    break;
		}
	    } else if (x >= lineStart && x < lineEnd) {
		// At start.
		if (x+w <= lineEnd+1) {
		    r.x = lines[i+1]+x-lineStart;
		    r.width = w;
		    r.y = y0;
		    r.height = (lines[i+2]>>16)+(lines[i+2]&0xFFFF);
		    break;
		}
		begY = y0;
	    }
	    y0 += (lines[i+2]>>16)+(lines[i+2]&0xFFFF);
	}
	if (r.width > 0) {
	    r.x += ox+attribs.borderLeft+attribs.paddingLeft;
	    r.y += oy+attribs.borderTop+attribs.paddingTop;
	}
    }

    CSSBox getBoxAt(int x, int y, Point offset) {
	if (isPureBlock) {
	    // The scan relies on children being ordered by oy, as layout stacks them. A child that
	    // reports no hit but covers the point, or its clip, also stops the scan and this box is
	    // returned.
	    for (CSSBox b = first; b != null; b = b.next) {
		if (b.attribs.position == 125
		    || b.oy+b.height < y)
		    continue;
		if (b.oy > y)
		    break;
		CSSBox result = b.getBoxAt(x-b.ox, y-b.oy, offset);
		if (result != null)
		    return result;
		if (b.attribs.clip != null) {
		    if (x >= (b.ox+b.attribs.clip.left)
			&& x < (b.ox+b.attribs.clip.right)
			&& y >= (b.oy+b.attribs.clip.top)
			&& y < (b.oy+b.attribs.clip.bottom))
			break;
		} else {
		    if (x >= b.ox && x < b.ox+b.width
			&& y >= b.oy && y < b.oy+b.height)
			break;
		}
	    }
	    
	} else {
	    int xo = attribs.borderLeft+attribs.paddingLeft;
	    int yo = attribs.borderTop+attribs.paddingTop;
	    int yo2 = 0;
	    for (int i = 0; i < sizeLines; i += 3) {
		int xpos = xo+lines[i+1];
		int xBeg = lines[i];
		int w = lines[i+3]-xBeg;
		int v = lines[i+2];
		int asc = v>>16;
		int desc = v&0xFFFF;
		if (x >= xpos && x < xpos+w && y >= yo && y < yo+asc+desc)
		    return super.getBoxAt(x-xpos+xBeg, y-yo, offset);
		yo += asc+desc;
	    }
	}
	offset.x = x;
	offset.y = y;
	return this;
    }

    public void paint(Graphics g) {
	// Nothing is painted when bit 1 of attribs.state is clear; a clip gets its own Graphics, which
	// is disposed at the end.
	if ((attribs.state & 1) == 0)
	    return;
	Graphics g2 = g;
	if (attribs.clip != null) {
	    g2 = g.create(0, 0, width, height);
	    g2.clipRect(attribs.clip.left, attribs.clip.top,
			attribs.clip.right-attribs.clip.left,
			attribs.clip.bottom-attribs.clip.top);
	}

	Rectangle clip = g2.getClipBounds();
	if (cssLayout.topBox != this)
	    paintBackground(g2, clip, 0, 0, width, height, 0);
	paintBorders(g2, clip, 0, 0, width, height, attribs.borderTop > 0
			 && attribs.borderTopStyle != 8,
			 attribs.borderBottom > 0
			 && attribs.borderBottomStyle != 8,
			 attribs.borderLeft > 0
			 && attribs.borderLeftStyle != 8,
			 attribs.borderRight > 0
			 && attribs.borderRightStyle != 8);
	OutlinePainter painter = cssLayout.outlinePainter;
	if (isPureBlock) {
	    for (CSSBox c = first; c != null; c = c.next) {
		if (c.attribs.position == 125
		    || c.oy+c.height < clip.y)
		    continue;
		if (c.oy > clip.y+clip.height)
		    break;
		// Each translate is mirrored on the OutlinePainter and undone afterwards, so both stay in
		// this box's coordinates.
		g2.translate(c.ox, c.oy);
		painter.offset(c.ox, c.oy);
		c.paint(g2);
		g2.translate(-c.ox, -c.oy);
		painter.offset(-c.ox, -c.oy);
	    }
	} else {
	    int xo = attribs.borderLeft+attribs.paddingLeft;
	    int yo = attribs.borderTop+attribs.paddingTop;
	    for (int i = 0; i < sizeLines; i += 3) {
		int xBeg = lines[i];
		int v = lines[i+2];
		int asc = v>>16;
		int desc = v&0xFFFF;
		if (yo+desc+asc < clip.y) {
		    yo += asc+desc;
		    continue;
		}
		if (yo > clip.y+clip.height)
		    break;
		// Triples whose end equals their start, such as those written for fitFloat, draw nothing
		// but still add their height.
		if (lines[i+3] == xBeg) {
		    yo += asc+desc;
		    continue;
		}

		// Shifts content offset xBeg onto the line's x offset inside the border and padding.
		g2.translate(xo-xBeg+lines[i+1], yo);
		painter.offset(xo-xBeg+lines[i+1], yo);
		paintChildren(g2, xBeg, lines[i+3]-xBeg, asc, desc);
		g2.translate(-xo+xBeg-lines[i+1], -yo);
		painter.offset(-xo+xBeg-lines[i+1], -yo);
		yo += asc+desc;
	    }
	}
	if (overflowBox != null) {
	    g2.translate(overflowBox.ox, overflowBox.oy);
	    painter.offset(overflowBox.ox, overflowBox.oy);
	    overflowBox.paint(g2);
	    g2.translate(-overflowBox.ox, -overflowBox.oy);
	    painter.offset(-overflowBox.ox, -overflowBox.oy);
	}
	if (g != g2)
	    g2.dispose();
    }
}
