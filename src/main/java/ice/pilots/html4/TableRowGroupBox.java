/*
 * Lays out, paints and hit-tests the rows of one table row group, kept as a singly linked list
 * from firstRow to lastRow through each row's next. addChild appends rows and wraps stray
 * non-blank content into an anonymous row. layout sizes each row, lets cells spread their heights
 * (single-row cells before spanning ones), aligns the cells, then stacks the rows with the table's
 * vertical cell spacing. paint and getBoxAt walk rows top-down and let a row with multi-row cells
 * reach over the rows below it. The parent must be the table, since layout reads its cellSpacingY
 * and paint casts it to TableBox.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

class TableRowGroupBox extends CSSBox {

	/**
	 * Set by setParent when the nearest TableBox ancestor has direction 1; equalizeRows does
	 * nothing while this is false.
	 */
	boolean fixedLayout = false;
	CSSBox firstRow;
	CSSBox lastRow;
	/**
	 * Row that is collecting consecutive non-row children; cleared whenever a real row is
	 * appended, so later stray content starts a new anonymous row.
	 */
	private TableRowBox anonymousRow;

	/**
	 * One counter per slot, each lowered by one (not below zero) every time a row is appended;
	 * initSpans gives four slots with none in use.
	 */
	int rowSpanLeft[];
	int rowSpanSlots;

	void initSpans() {
	    rowSpanLeft = new int[4];
	    rowSpanSlots = 0;
	}
	
    /**
     * Two passes: find the largest naturalHeight, then give every row that height, e.g. natural
     * heights 20, 35 and 10 all become 35.
     */
    void equalizeRows() { // for fixed layout
    	if(!fixedLayout)
    	    return;
    	int max = 0;
    	CSSBox ch = firstRow;
    	while(ch != null) {
    	    TableRowBox tr = (TableRowBox)ch;
    	    if(tr.naturalHeight > max)
    		max = tr.naturalHeight;
    	    ch = ch.next;
    	}
    	ch = firstRow;
    	while(ch != null) {
    	    TableRowBox tr = (TableRowBox)ch;
    	    tr.setRowHeight(max);
    	    ch = ch.next;
    	}
    }

    /**
     * Each row becomes height * rowHeight / total, e.g. group height 100 with rows 20 and 30 gives
     * 40 and 60, and the second row moves down by the first row's growth of 20. oy carries the
     * growth of the rows above; the total > 0 test skips the division when all rows are empty.
     */
    void stretchRows() { // scale the rows so that together they fill the group height
    	CSSBox ch;
    	int total;
    	int oy;
	
	ch = firstRow;
	total = 0;
    	while(ch != null) {
            total += ch.height;
	    ch = ch.next;
	}

	ch = firstRow;
	oy = 0;
	int dy = 0;
    	while(ch != null && total > 0) {
	    int h = (ch.height * height) / total;
	    ch.oy += oy;
	    dy = h - ch.height;
	    oy += dy;
	    ((TableRowBox)ch).grow(dy);
	    ch.height = h;
	    ch = ch.next;
	}
    }
    

    TableRowGroupBox(DElement node, CSSAttribs style, CSSLayout layout) {
	super(node, style, layout);
	initSpans();
    }

    /**
     * next is read before each row is disposed, so the walk does not rely on that row's link
     * afterwards.
     */
    void dispose() {
	CSSBox tb = firstRow;
	while(tb != null) {
	    CSSBox nb = tb.next;
	    tb.dispose();
	    tb = nb;
	}
	firstRow = lastRow = null;
	anonymousRow = null;
	super.dispose();
	element = null;
    }

    CSSBox getFirstChild() {
	return firstRow;
    }

    void findAbsolutePosition(Point pos) {
	pos.y += oy;
	parentBox.findAbsolutePosition(pos);
    }

    /**
     * First pass tests rows by their own bounds, skipping rows with spanning cells unless they are
     * last; the second pass tests those rows over the rows their cells cover. A descendant hit
     * returns at once; a hit on a bare row is kept, first pass first, with its origin. With no
     * hit, origin becomes (x, y) and the group itself is returned.
     */
    CSSBox getBoxAt(int x, int y, Point origin) {
	CSSBox b, rb = null;
	int ox = 0, oy = 0;
	for(b = firstRow; b != null; b = b.next) {
	    if(y < b.oy)
		break;
	    TableRowBox row = (TableRowBox)b;
	    if(row.maxRowspan > 1 && row.next != null)
		continue;
	    if(y < b.oy + b.height) {
		CSSBox sb = b.getBoxAt(x, y - b.oy, origin);
		if(sb != b)
		    return sb;
		rb = b;
		ox = origin.x;
		oy = origin.y;
	    }
	}
	// check cells with rowSpan > 1
	for(b = firstRow; b != null; b = b.next) {
	    if(y < b.oy)
		break;
	    TableRowBox row = (TableRowBox)b;
	    if(row.maxRowspan <= 1 || row.next == null)
		continue;
	    CSSBox n = row.next;
	    int rs = row.maxRowspan -1;
	    // E.g. maxRowspan 3 gives rs 2, so the hit area reaches at most two rows below this one,
	    // stopping early at the row that holds y.
	    while(n.next != null && rs > 1 && y >= n.oy + n.height) {
		n = n.next;
		rs--;
	    }
	    if(y < n.oy + n.height) {
		CSSBox sb = b.getBoxAt(x, y - b.oy, origin);
		if(sb != b)
		    return sb;
		if(rb == null) {
		    rb = b;
		    ox = origin.x;
		    oy = origin.y;
		}
	    }
	}
	if(rb != null) {
	    origin.x = ox;
	    origin.y = oy;
	    return rb;
	}
	origin.x = x;
	origin.y = y;
	return this;
    }

    DNode getNode() {
	return element;
    }

    void layout(int pass) {
	CSSBox b;
	TableRowBox row;
	TableCellBox cell;
	int spacing = parentBox.attribs.cellSpacingY;

	// Heights and offsets start from zero so every row layout starts afresh.
	b = firstRow;
	while(b != null) {
	    b.height = 0;
	    b.oy = 0;
	    b = b.next;
	}
	
	row = (TableRowBox)firstRow;
	while(row != null) {
	    row.layout(pass);
	    row = (TableRowBox)row.next;
	}

	// Single-row cells, and every cell of the last row, go first so row heights are set before
	// spanning cells spread over them.
	row = (TableRowBox)firstRow;
	while(row != null) {
	    cell = (TableCellBox)row.firstCell;
	    while(cell != null) {
		if(cell.rowspan == 1 || row.next == null)
		    cell.distributeHeight(spacing);
		cell = (TableCellBox)cell.next;
	    }
	    row = (TableRowBox)row.next;
	}


	// rozstrzyganie colSpan
	row = (TableRowBox)firstRow;
	while(row != null) {
	    cell = (TableCellBox)row.firstCell;
	    while(cell != null) {
		if(cell.rowspan > 1 && row.next != null) {
		    cell.distributeHeight(spacing);
		}
		cell = (TableCellBox)cell.next;
	    }
	    row = (TableRowBox)row.next;
	}

	// Alignment runs only once all row heights are final.
	row = (TableRowBox)firstRow;
	while(row != null) {
	    cell = (TableCellBox)row.firstCell;
	    while(cell != null) {
		cell.verticalAlign(spacing);
		cell = (TableCellBox)cell.next;
	    }
	    row = (TableRowBox)row.next;
	}

	// Rows stack with spacing between them and the trailing gap removed, e.g. rows 20 and 30 with
	// spacing 2 sit at 0 and 22 and the group is 52 high.
	CSSBox r = firstRow;
	height = 0;
	while(r != null) {
	    r.oy = height;
	    height += r.height + spacing;
	    r = r.next;
	}
	if(height > 0)
	    height -= spacing;
    }

    /**
     * Only drawn when state bit 1 is set; stops at the first row whose top is below the clip.
     * Graphics and the outline painter are shifted to each row and shifted back after.
     */
    void paint(Graphics g) {
	if((attribs.state & 1) == 0)
	    return;
	Rectangle area = g.getClipBounds();
	TableBox table = (TableBox)parentBox;
	OutlinePainter op = cssLayout.outlinePainter;
	TableRowBox row = (TableRowBox)firstRow;
	while(row != null && (area.y + area.height >= oy + row.oy)) {
	    if(area.y < oy + row.oy + row.height) {
		g.translate(0, oy + row.oy);
		op.offset(0, oy + row.oy);
		row.paint(g);
		g.translate(0, -oy - row.oy);
		op.offset(0, -oy - row.oy);
	    }
	    else if(row.maxRowspan > 1 && row.next != null) {
	        CSSBox rb = row.next;
	        int rs = row.maxRowspan - 1;
	        while(rb.next != null && rs > 1) {
	            rb = rb.next;
	            rs--;
	        }
		if(area.y < oy + rb.oy + rb.height) {
		    g.translate(0, oy + row.oy);
		    op.offset(0, oy + row.oy);
		    row.paint(g);
		    g.translate(0, -oy - row.oy);
		    op.offset(0, -oy - row.oy);
		}
	    }
	    row = (TableRowBox)row.next;
	}
    }

    void setParent(CSSBox parent) {
        super.setParent(parent);
        CSSBox t = parent;
        while(t != null && !(t instanceof TableBox))
            t = t.parentBox;
        if(t != null && t.attribs.direction == 1)
            fixedLayout = true;
    }


    /**
     * Always returns this. The anonymous row is added through this same method, which clears
     * anonymousRow, so it is stored only after that call; its attributes copy the group's with
     * display 51.
     */
    CSSBox addChild(CSSBox box) {
	TableRowBox row;
	if(box instanceof TableRowBox) {
	    for(int t = 0; t < rowSpanSlots; t++) {
		if(rowSpanLeft[t] > 0)
		    rowSpanLeft[t]--;
	    }
	    if(firstRow == null) {
		lastRow = box;
		firstRow = box;
		box.next = null;
	    }
	    else {
		lastRow.next = box;
		box.next = null;
		lastRow = box;
	    }
	    box.setParent(this);
	    anonymousRow = null;
	}
	else if(!(box instanceof TextBox) || !((TextBox)box).isBlank()) { // lapanie spacji - bo jak nie to dodawalo wiersz w tablicy
	    row = anonymousRow;
	    if(row == null) {
		CSSAttribs sr = new CSSAttribs(attribs);
		sr.display = 51;
		row = new TableRowBox(null, sr, cssLayout);
		addChild(row);
		anonymousRow = row;
	    }
	    row.addChild(box);
	}
	return this;
    }

    public String toString() {
	return "tablerowgroup " + super.toString();
    }
}
