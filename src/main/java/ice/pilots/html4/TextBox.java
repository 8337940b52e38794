/*
 * Measures and paints the characters of one text node as runs that end at the positions in the
 * node's breaks array. computeMetrics, run lazily from layoutHeight, takes the parent's attributes
 * and font, sets ascent and descent for the line height and builds cumulative run widths in
 * offsets. Line layout reads those widths through adjustLines and packed metrics through measure;
 * paint later receives a pixel span and maps it back to characters by matching exact offsets, and
 * indexAt maps a pixel to a character index. findBoundingBox converts the box position into a
 * rectangle through the nearest block ancestor.
 */
package ice.pilots.html4;

import ice.util.alg.Bidi;
import ice.util.encoding.CharIO;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * offsets[i] is the cumulative pixel width up to the end of run i, and it keeps the sign of
 * breaks[i].
 */
class TextBox extends CSSBox {

    private DTextNode textNode;
    private int[] offsets;
    private int spaceWidth, descent, ascent;
    private boolean rtl = false;
    /**
     * Runs measured; zero when the inherited state has bit 4, leaving offsets empty.
     */
    private int count;

    TextBox(DTextNode textNode, CSSLayout layout) {
	super(layout);
	this.textNode = textNode;
    }

    void dispose() {
	super.dispose();
	offsets = null;
	textNode = null;
    }

    boolean isBlank() {
        return textNode.isSingleSpace();
    }

    DNode getNode() {
	return textNode;
    }

    /**
     * Returns the run count; a spaceWidth still 0 marks metrics as not yet computed.
     */
    int layoutHeight() {
	if(spaceWidth == 0)
	    computeMetrics();
	return count;
    }

    /**
     * Writes count entries into xoffs from xoffsi and returns count so the caller can advance its
     * index; the target must have room.
     */
    int adjustLines(int[] xoffs, int xoffsi) {
	System.arraycopy(offsets, 0, xoffs, xoffsi, count);
	return count;
    }

    /**
     * Arguments are ignored; descent sits in the high 16 bits and ascent in the low, e.g. ascent
     * 12 and descent 3 give 3 * 65536 + 12 = 196620.
     */
    int measure(int asc, int desc) {
	return (descent << 16) + ascent;
    }

    private final void computeMetrics() {
	int[] widths;
	FontMetrics fm;
	int iw;

	// rtl is set only when the parent element has nameId 10 and its direction against the
	// grandparent's is 1 with any other value, or 2 under 1.
	DNode parentNode = parentBox.element;
	if(parentNode != null && parentNode.nameId == 10) {
	    int parentDirection = parentBox.attribs.direction;
	    int parentParentDirection = parentBox.parentBox.attribs.direction;

	    if(parentDirection == 1 && parentDirection != parentParentDirection)
		    rtl = true;
	    else if(parentDirection == 2 && parentParentDirection == 1) {
		rtl = true;
	    }
	}

	attribs = parentBox.attribs;
	if((attribs.state & 4) != 0)
	    count = 0;
	else
	    count = textNode.breakCount;
	offsets = new int[count];

	char[] xchars = textNode.chars;
	int[] runs = textNode.breaks;
	int ch = 0;

	fm = attribs.getMetrics();
	descent = fm.getDescent();
	ascent = fm.getHeight() - descent;
	// With the flag bit set, lineHeight scales by percent (150 turns a descent of 4 into 6);
	// otherwise half the gap to the font height goes to each side, e.g. lineHeight 20 on a
	// 16-pixel font adds 2.
	if(attribs.lineHeight != 0) {
	    if((attribs.flags & 0x200000) != 0) {
		descent = descent * attribs.lineHeight / 100;
		ascent = ascent * attribs.lineHeight / 100;
	    }
	    else {
		int pad = attribs.lineHeight - fm.getHeight();
		pad >>= 1;
		ascent += pad;
		descent += pad;
	    }
	}

	spaceWidth = fm.charWidth(' ');
	iw = 0;
	widths = attribs.getCharWidths();
	// Widths carry over from run to run, so offsets are cumulative; a character beyond the width
	// table is measured by FontMetrics and a newline inside the table counts as 1 pixel.
	for(int i = 0; i < count; i++) {
	    int end = runs[i];
	    if(end < 0)
		end = -end;
	    while(ch < end) {
		if(xchars[ch] >= widths.length)
		    iw += fm.charWidth(xchars[ch]);
		else if(xchars[ch] == '\n')
		    iw++;
		else
		    iw += widths[xchars[ch]];
		ch += 1;
	    }
	    if(runs[i] < 0)
		offsets[i] = -iw;
	    else
		offsets[i] = iw;
	}
	// Characters after the last break add to width but to no offset.
	while(ch < xchars.length) {
	    if(xchars[ch] >= widths.length)
		iw += fm.charWidth(xchars[ch]);
	    else
		iw += widths[xchars[ch]];
	    ch += 1;
	}
	width = iw;
    }

    void paint(Graphics g, int x0, int w, int leading, int textBloc) { // leading is odleglosc miedzy liniami
	Font fnt;
	int x1;
	int x, y;
	attribs = parentBox.attribs;

	// find the first subintervals to paint

	int start = 0;
	int end = textNode.chars.length;
	int first = 0; // first run index to paint
	int last = 0;
	// x0 and x0 + w must equal run ends exactly to select first and last characters; x0 of 0
	// starts at character 0.
	if(x0 != 0) {
	    for(first = 0; first < count; first++) {
		int xoffset =  offsets[first];
		if(!((xoffset < 0 && xoffset == -x0) || (xoffset >= 0 && xoffset == x0)))
			continue;
		start = textNode.breaks[first];
		if(start < 0)
		    start = -start;
		break;
	    }
	}
	// With no match, first falls back to 0 so the end search covers every run.
	if(first == count)
	    first = 0;

	if(x0 + w != width) {
	    for(int i = first; i < count; i++) {
		int xoffset =  offsets[i];
		if(!((xoffset < 0 && xoffset == -(x0 + w)) || (xoffset >= 0 && xoffset == x0 + w)))
			continue;
		end = textNode.breaks[i];
		if(end < 0)
		    end = -end;
		// A trailing space or newline of the last run is left undrawn.
		char ch = textNode.chars[end-1];
		if(ch == ' ' || ch == '\n')
		    end -= 1;
		break;
	    }
	}
        else {
            // For a span reaching the full width, the last character is dropped when the last
            // run's offset is negative.
            if(count > 0 && offsets[count-1] == -width)
            	end -= 1;
        }
	
	if(start >= end)
	    return;

	fnt = attribs.getFont();
	if(g.getFont() != fnt)
	    g.setFont(fnt);

	boolean selection = false;
	// A node wholly inside the selection gets a blue block with white text; a node at either end
	// draws normally and has its part highlighted below.
	if(cssLayout.hasSelection && cssLayout.selection.contains(textNode)) {
	    if(cssLayout.selection.startNode == textNode || cssLayout.selection.endNode == textNode) {
		selection = true;
		g.setColor(attribs.color);
	    }
	    else {
		g.setColor(Color.blue);
		g.fillRect(x0, 0, w, textBloc + leading);
		g.setColor(Color.white);
	    }
	}
	else
	    g.setColor(attribs.color);

	// These two values put the baseline at ascent from the top, or descent above the line bottom
	// at textBloc + leading.
	if(attribs.verticalAlign == 16)
	    textBloc = ascent;
	else if(attribs.verticalAlign == 17)
	    textBloc = textBloc + leading - descent;

	if(rtl) {
	    // draw the characters in reverse order
	    char[] reversed = new char[end-start];
	    int n = 0;
	    for(int i = end - 1; i >= start; i--) {
		reversed[n++] = textNode.chars[i];
	    }
	    g.drawChars(reversed, 0, end - start, x0, textBloc);
	}
	else if(textNode.doc.charsetId != CharIO.CHARSET_DEFAULT) {
	    // When the Bidi result has no characters nothing is drawn; otherwise each character is
	    // drawn alone, advanced by its font width.
	    Bidi xb = Bidi.createBidi(textNode.doc.charsetId, textNode.chars, start, end);
	    char[] chars = xb.getChars();
	    if(chars != null) {
		FontMetrics fm = g.getFontMetrics();
		int step = x0;
		for(int i = 0; i < chars.length; i++) {
		    g.drawChars(chars, i, 1, step, textBloc);
		    int cw = fm.charWidth(chars[i]);
		    step += cw;
		}
	    }
	}
	else
	    g.drawChars(textNode.chars, start, end - start, x0, textBloc);

	// E.g. textBloc 12, leading 4, ascent 12, descent 4: bit 1 draws at y 14, bit 4 at y 1, and
	// bit 2 at 14 + (1 - 14) / 2 = 8.
	if((attribs.decoration & 1) != 0) {
	    y = textBloc + leading - 2;
	    g.drawLine(x0, y, x0 + w, y);
	}
	if((attribs.decoration & 4) != 0) {
	    y = textBloc + leading - ascent - descent + 1;
	    g.drawLine(x0, y, x0 + w, y);
	}
	if((attribs.decoration & 2) != 0) {
	    x1 = textBloc + leading - 2;
	    x = (textBloc + leading - ascent - descent + 1 - x1) / 2;
	    y = x1 + x;
	    g.drawLine(x0, y, x0 + w, y);
	}
	if((attribs.state & 2) != 0) {
	    cssLayout.outlinePainter.addBox(this, x0, 0, w, textBloc + leading);
	}

	if(selection) {
	    // paint the string range selection

	    // find the subinterval
	    int from = start;
	    int to = end;
	    int fx = x0;
	    int tx = x0 + w;
	    // The start is moved back to the start of its run: with breaks 5 and 10 and offsets 30 and
	    // 60, offset 7 becomes 5 with fx 30.
	    if(cssLayout.selection.startNode == textNode) {
		from = cssLayout.selection.startOffset;
		if(from >= end) // selection is not rendered
		    return;
		if(from > start) {
		    int i;
		    for(i = 0; i < count; i++) {
			int xto = textNode.breaks[i];
			if(xto < 0)
			    xto = -xto;
			if(xto < from)
			    continue;
			if(xto > from) {
			    if(i > 0) {
				i -= 1;
				from = textNode.breaks[i];
				if(from < 0)
				    from = -from;
			    }
			    else {
				from = start;
				break;
			    }
			}
			fx = offsets[i];
			if(fx < 0)
			    fx = -fx;
			break;
		    }
		    if(i == count) {
			if(i > 0) {
			    from = textNode.breaks[i-1];
			    if(from < 0)
				from = -from;
			    fx = offsets[i-1];
			    if(fx < 0)
				fx = -fx;
			}
			else {
			    from = start;
			    fx = x0;
			}
		    }
		}
		else
		    from = start;
	    }
	    // The end is moved forward to the end of its run: offset 7 with the same breaks becomes 10
	    // with tx 60; past every run it becomes end and tx stays x0 + w.
	    if(cssLayout.selection.endNode == textNode) {
		to = cssLayout.selection.endOffset;
		if(to <= start) // not in this box
		    return;
		if(to < end) {
		    int i;
		    for(i = 0; i < count; i++) {
			int xto = textNode.breaks[i];
			if(xto < 0)
			    xto = -xto;
			if(xto < to)
			    continue;
			if(xto > to) {
			    to = xto;
			}
			tx = offsets[i];
			if(tx < 0)
			    tx = -tx;
			break;
		    }
		    if(i == count)
			to = end;
		}
		else
		    to = end;
	    }

	    // Selected characters are redrawn in white over the blue block, on top of the normal text.
	    if(from < to) {
		g.setColor(Color.blue);
		g.fillRect(fx, 0, tx - fx, textBloc + leading);
		g.setColor(Color.white);
		g.drawChars(textNode.chars, from, to - from, fx, textBloc);
	    }
	}
    }

    /**
     * With breaks 5 and 10 and offsets 30 and 60, pos 40 yields 5 when leading (start of its run)
     * and 10 otherwise; past the last run leading gives the last break and trailing the text
     * length.
     */
    int indexAt(int pos, boolean leading) {
	int xoffset, xto;

	if(leading) {
	    for(int i = 0; i < count; i++) {
		xoffset = offsets[i];
		if(xoffset < 0)
		    xoffset = -xoffset;
		if(pos < xoffset) {
		    if(i == 0)
			return 0;
		    xto = textNode.breaks[i-1];
		    if(xto < 0)
			xto = -xto;
		    return xto;
		}
	    }
	    if(count > 0) {
		xto = textNode.breaks[count-1];
		if(xto < 0)
		    xto = -xto;
		return xto;
	    }
	    return 0;
	}
	else {
	    for(int i = 0; i < count; i++) {
		xoffset = offsets[i];
		if(xoffset < 0)
		    xoffset = -xoffset;
		if(pos < xoffset) {
		    xto = textNode.breaks[i];
		    if(xto < 0)
			xto = -xto;
		    return xto;
		}
	    }
	    return textNode.getLength();
	}
    }

    /**
     * x adds each inline ancestor's left border, padding, margin and ox, or a non-inline box's
     * textIndent, up to and including the first block. Without a block rect is untouched; a
     * zero-width line takes the block's own rectangle, two position values leave rect relative to
     * the block, and otherwise the block's parent position makes it absolute.
     */
    void findBoundingBox(Rectangle rect) {
	int x = 0;
	int width = this.width;

	x = ox;
	CSSBox b = parentBox;
	CSSBox p = null;
	while(b.parentBox != null) {
	    if(b.getType() == TYPE_INLINE)
		x += b.attribs.borderLeft + b.attribs.paddingLeft + b.attribs.marginLeft + b.ox;
	    else
		x += b.attribs.textIndent;
	    if(b.getType() == TYPE_BLOCK) {
		p = b;
		break;
	    }
	    b = b.parentBox;
	}
	if(p != null) {
	    BlockBox block = (BlockBox)p;
	    block.getLineBounds(rect, x, width);
	    if(rect.width == 0) {
		rect.height = rect.width = rect.y = rect.x = 0;
		block.findBoundingBox(rect);
		return;
	    }
	    if(p.attribs.position == 126)
		return;
	    if(p.attribs.position == 6)
		return;
	}
	else
	    return;

	Point pos = new Point();
	CSSBox sb = b.parentBox;
	if(sb != null)
	    sb.findAbsolutePosition(pos);
	rect.x += pos.x;
	rect.y += pos.y;
    }
}
