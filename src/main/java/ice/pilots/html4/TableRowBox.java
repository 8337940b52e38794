/*
 * Keeps a table row's cells as a linked list and gives each cell a column index. It finds that
 * index through the row group's rowSpanLeft array, which records, per column slot, the largest
 * rowspan claimed by a cell placed there. Content that is not a cell is wrapped in an anonymous
 * cell. collectWidths and distributeWidths write each cell's minimum and maximum widths into the
 * table's per-column arrays: first for single-column cells, then spread over the columns of
 * spanning cells. layout sizes and places the cells from the table's final colX and colWidths.
 * Painting and hit testing pass through to the cells.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

class TableRowBox extends CSSBox {

	/**
	 * Cells in document order. Each cell's colIndex is at or after the end of the span of the cell
	 * before it.
	 */
	CSSBox firstCell, lastCell;

	int maxRowspan;
	/** Height before the group stretches the rows */
	int naturalHeight;
	int cellCount;
	/**
	 * Total colspan of the cells added through addChild, used by padCells to tell how many cells
	 * are missing.
	 */
	int spanSum;
	/**
	 * Anonymous cell that collects consecutive content that is not a cell. addCell clears it, so
	 * content after a real cell starts a new one.
	 */
	private TableCellBox spareCell;

	TableRowBox(DElement element, CSSAttribs attribs, CSSLayout cssLayout) {
		super(element, attribs, cssLayout);
		maxRowspan = 1;
	}

	void grow(int d) {

		for (CSSBox child = firstCell; child != null; child = child.next)
			((TableCellBox)child).grow(d);
	}

	/**
	 * The cells must grow by the difference before height changes, because grow reads the old
	 * height.
	 */
	void setRowHeight(int h) {
		grow(h - height);
		height = h;
	}

	void dispose() {

		CSSBox child = firstCell;

		while (child != null) {
			CSSBox next = child.next;
			child.dispose();
			child = next;
		}

		lastCell = null;
		firstCell = null;
		spareCell = null;

		super.dispose();
		element = null;
	}

	CSSBox getFirstChild() {
		return firstCell;
	}

	void findAbsolutePosition(Point p) {
		p.y += oy;
		parentBox.findAbsolutePosition(p);
	}

	/**
	 * Only x is made relative to the hit cell. If no cell contains the point, the row itself is
	 * returned with the point stored in absPoint.
	 */
	CSSBox getBoxAt(int x, int y, Point absPoint) {

		for (CSSBox child = firstCell; child != null; child = child.next) {
			if (x >= child.ox && x < child.ox + child.width &&
			   y >= child.oy && y < child.oy + child.height)
				return child.getBoxAt(x - child.ox, y, absPoint);
		}

		absPoint.x = x;
		absPoint.y = y;
		return this;
	}

	DNode getElement() {
		return element;
	}

	/**
	 * Only cells with colspan 1 are handled here; each raises the minimum and maximum of its own
	 * column. A pixel width (flag 0x100000) raises the column's colPercents entry. A positive
	 * width without that flag sets fixedCol. A cell without a width takes its column's pixel
	 * width, which overwrites the entry instead of taking the larger value.
	 */
	void collectWidths() {

		TableBox table  = (TableBox)parentBox.parentBox;
		int borderSpacing = 0;

		int[] maxWidths = table.maxColWidths;
		int[] minWidths = table.minColWidths;
		boolean[] hasWidth = table.fixedCol;
		int[] pixelWidths = table.colPercents;

		TableCellBox cell = (TableCellBox)firstCell;

		while (cell != null) {

			if (cell.colspan > 1) {
				cell = (TableCellBox)cell.next;
				continue;
			}

			cell.measure();

			int colIndex = cell.colIndex;

			if (cell.minWidth > minWidths[colIndex])
				minWidths[colIndex] = cell.minWidth;

			if (cell.maxWidth > maxWidths[colIndex])
				maxWidths[colIndex] = cell.maxWidth;

			// 0x100000: width given in pixels
			if (cell.attribs.width != -123456) {
				if ((cell.attribs.flags & 0x100000) == 0) {
					if (cell.attribs.width > 0)
						hasWidth[colIndex] = true;
				} else if (cell.attribs.width > pixelWidths[colIndex])
					pixelWidths[colIndex]= cell.attribs.width;
			}
			if (cell.attribs.width == -123456) {
				CSSBox col = cell.column;
				if (col!= null
					&& col.attribs.width != -123456
					&& (col.attribs.flags & 0x100000) != 0) {
					pixelWidths[colIndex] = col.attribs.width;
				}
			}

			cell = (TableCellBox)cell.next;
		}
	}

	/**
	 * Spreads each spanning cell's widths, less the spacing between the columns it spans, over
	 * those columns. When the span's current maxima (w) fall short of the cell's maximum (m) and
	 * its minima (c) reach m, each maximum moves toward its minimum, so the maxima sum to m.
	 * Example: maxima 10 and 20, minima 20 and 40, m=45 give 15 and 30. When c<m, m is split in
	 * proportion to the minima, with the remainder carried: minima 10 and 30, m=80 give 20 and 60.
	 * When the maxima are all 0, m is split evenly.
	 */
	void distributeWidths() {

		TableBox table  = (TableBox)parentBox.parentBox;

		int[] maxWidths = table.maxColWidths;
		int[] minWidths = table.minColWidths;

		TableCellBox cell;
		cell = (TableCellBox)firstCell;

		while (cell != null) {
			if (cell.colspan == 1) {
				cell = (TableCellBox)cell.next;
				continue;
			}

			cell.measure();

			int bs;
			bs = table.attribs.cellSpacingX * (cell.colspan - 1);

			int m = cell.maxWidth - bs;
			int n = cell.minWidth - bs;
			int w = 0;
			int c = 0;

			for (int i = 0; i < cell.colspan; i++) {
				w  += maxWidths[cell.colIndex + i];
				c += minWidths[cell.colIndex + i];
			}

			if (w < m)
				if (w > 0) {
					if (c >= m) {
						int d = m - w;
						int e = c - w;

						for (int i  = 0; i < cell.colspan; i++) {
							int old = maxWidths[cell.colIndex + i];
							int cnew = minWidths[cell.colIndex + i];

							if (e > 0)
								maxWidths[cell.colIndex + i] += (cnew - old) * d / e;

							e = e - cnew + old;
							d = d - maxWidths[cell.colIndex + i] + old;
						}
					} else
						for (int i = 0, mm = m, cc = c; i < cell.colspan; i ++) {
							int mi = minWidths[cell.colIndex + i];
							maxWidths[cell.colIndex + i] = cc > 0 ? mi * mm / cc : 0;
							mm -= maxWidths[cell.colIndex + i];
							cc -= mi;
						}
				} else {
					w = m / cell.colspan;
					for (int i = 0; i < cell.colspan; i++)
						maxWidths[cell.colIndex + i]= w;
				}

			if (c >= n) {
				cell = (TableCellBox)cell.next;
				continue;
			}

			// Minima are scaled in proportion without carrying the remainder, so rounding can
			// leave their sum a little below n. Example: 10 and 30 scaled to n=60 become 15 and
			// 45.
			if (c > 0)
				for (int i = 0; i < cell.colspan; i++)
					minWidths[cell.colIndex + i] += (n - c) *
													minWidths[cell.colIndex + i] / c;
			else {
				c = n / cell.colspan;

				for (int i = 0; i < cell.colspan; i++)
					minWidths[cell.colIndex + i] = c;
			}
			cell = (TableCellBox)cell.next;
		}
	}

	void layout(int fillWidth) {

		TableBox table  = (TableBox)parentBox.parentBox;
		TableCellBox cell = (TableCellBox)firstCell;

		while (cell != null) {

			cell.ox = table.colX[cell.colIndex];

			// A cell's width covers its columns plus the spacing between them. Example: colspan 3,
			// widths 50, 60, 70 and spacing 2 give 184.
			int width = (cell.colspan - 1) * table.attribs.cellSpacingX;

			for (int i = 0; i < cell.colspan; i++)
				width += table.colWidths[cell.colIndex + i];

			cell.width = width;
			cell.layout(width, fillWidth);
			cell = (TableCellBox)cell.next;
		}
	}

	void paint(Graphics g) {

		if((attribs.state & 1) == 0) return;

		// The row takes its x position and width from its group each time it is painted.
		ox = parentBox.ox;
		width = parentBox.width;
		TableCellBox child = (TableCellBox)firstCell;
		Rectangle clipRect = g.getClipBounds();

		for (; child != null; child = (TableCellBox)child.next) {

			// Cells lying wholly outside the clip horizontally are skipped.
			if (child.ox + child.width <= clipRect.x ||
			   child.ox >= clipRect.x + clipRect.width)
				continue;

			g.translate(child.ox, 0);
			cssLayout.outlinePainter.offset(child.ox, 0);
			child.paint(g);
			g.translate(-child.ox, 0);
			cssLayout.outlinePainter.offset(-child.ox, 0);
		}
	}

	private void addCell(TableCellBox cell) {

		if (cell.rowspan > maxRowspan)
			maxRowspan = cell.rowspan;

		if (firstCell == null) {
			lastCell = cell;
			firstCell = cell;
			cell.next = null;
			cell.colIndex = findColumn(cell, 0);
		} else {
			// The search for a free column starts where the previous cell's span ends.
			cell.colIndex = findColumn(cell, ((TableCellBox)lastCell).colIndex +
											 ((TableCellBox)lastCell).colspan);
			lastCell.next = cell;
			cell.next = null;
			lastCell = cell;
		}

		// The parent is set before setColumn, which reads the row and group through parentBox.
		// setColumn accepts a null column.
		cell.setParent(this);
		cell.setColumn(((TableBox)parentBox.parentBox).getColumnAt(cell.colIndex));
		spareCell = null;
	}

	/**
	 * Appends maxSpan-spanSum anonymous cells of colspan 1; none are added if the difference is
	 * zero or less. The whole list is then rebuilt, and maxRowspan is reset to 0 because addCell
	 * raises it again.
	 */
	void padCells(int maxSpan) {

		int delta = maxSpan - spanSum;
		CSSBox child = firstCell;
		Vector v = new Vector();

		while (child != null) {
			v.addElement(child);
			child = child.next;
		}

		for (int i = 0; i < delta; i++) {

			CSSAttribs attribs = new CSSAttribs(this.attribs);
			attribs.display = 54;

			TableCellBox cellBox = new TableCellBox(null, attribs, cssLayout);
			v.addElement(cellBox);
		}

		maxRowspan = 0;
		lastCell=null;
		firstCell=null;

		TableRowGroupBox group = (TableRowGroupBox)parentBox;
		// Occupancy is reset, so every cell's column is found again as the cells are re-added from
		// first to last.
		group.initSpans();

		for (int i = 0; i < v.size(); i++)
			addCell((TableCellBox)v.elementAt(i));
	}

	CSSBox addChild(CSSBox box) {

		TableCellBox cell;

		if (box instanceof TableCellBox) {
			cell = (TableCellBox)box;
			addCell(cell);
			spanSum += cell.colspan;
			cellCount++;
		} else {
			if (box instanceof TextBox && ((TextBox)box).isBlank())
				return this;

			// A new spare cell goes through addChild itself, so it is counted in spanSum and
			// cellCount like any other cell.
			cell = spareCell;

			if (cell == null) {

				CSSAttribs attribs = new CSSAttribs(this.attribs);
				attribs.display = 54;
				cell = new TableCellBox(null, attribs, cssLayout);
				addChild(cell);
				spareCell = cell;
			}

			cell.addChild(box);
		}

		return this;
	}

	/**
	 * Skips slots with a positive count, then counts a run of free slots, up to colspan. A run as
	 * long as colspan is taken. A shorter run is remembered, and outside strict mode it is taken
	 * at once. If every slot from the start on is occupied, the last remembered run is used and
	 * the cell's colspan shrinks to fit it. When there is no rowSpanLeft array, startIndex is
	 * returned and nothing is recorded.
	 */
	private int findColumn(TableCellBox cell, int startIndex) {

		TableRowGroupBox group;
		group  = (TableRowGroupBox)parentBox;
		int index = startIndex;

		if (group.rowSpanLeft == null)
			return index;

		int i, j;
		int cs = -1;
		int ci = -1;

		while (index < group.rowSpanSlots) {

			while (index < group.rowSpanSlots)
				if (group.rowSpanLeft[index] == 0)
					break;
				else
					index++;

			j = 0;
			while (index + j < group.rowSpanSlots && (cell.colspan == 0 || j < cell.colspan) && group.rowSpanLeft[index + j] <= 0)
				j++;

			if (j > 0 && j == cell.colspan)
				break;
			else if (j > 0) {
				ci = index;
				cs = j;
				if (cell.colspan == 0 || !DDocument.STRICT)
					break;
			}

			if (index + j == group.rowSpanSlots)
				break;
			index += j;
		}

		if(index < group.rowSpanSlots) {
			if (cell.colspan == 0)
				cell.colspan = group.rowSpanSlots - index;
		}
		else if(ci >= 0) {
			index = ci;
			cell.colspan = cs;
		}
		else if (cell.colspan == 0)
			cell.colspan = 1;

		// The array doubles until the span fits. Example: length 8, needing 20, grows to 16 and
		// then 32.
		if (index + cell.colspan > group.rowSpanLeft.length) {
			j = group.rowSpanLeft.length << 1;

			while (index + cell.colspan > j)
				j  = j << 1;

			int[] a = new int[j];
			System.arraycopy(group.rowSpanLeft, 0, a, 0, group.rowSpanLeft.length);
			group.rowSpanLeft = a;
		}

		if (index + cell.colspan > group.rowSpanSlots)
			group.rowSpanSlots = index + cell.colspan;

		// Each covered slot keeps the larger of its current count and this cell's rowspan.
		for (i = 0; i < cell.colspan; i++)
			if(cell.rowspan > group.rowSpanLeft[index + i])
				group.rowSpanLeft[index + i] = cell.rowspan;

		return index;
	}

	public String toString() {
		return "tablerow " + super.toString();
	}
}
