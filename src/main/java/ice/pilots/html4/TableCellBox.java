/*
 * Lays out and paints one table cell as a block box whose content can be pushed down by yOffset.
 * It takes its colspan and rowspan from the element, and setColumn fills in unset background,
 * alignment and width from its row, row group, column and column group. layout fixes the content
 * height. distributeHeight and verticalAlign then fit the cell to the rows it spans. verticalAlign
 * turns the leftover space into yOffset, and hit testing, line bounds, absolute positions and
 * painting all apply that offset to the content.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

class TableCellBox extends BlockBox {

	/**
	 * Holds the floats found by the last layout, so that paint and getBoxAt can reach them apart
	 * from the normal children.
	 */
	private FloatPainter floats;

	TableColBox column;
	int colspan;
	int rowspan;
	int colIndex;
	/**
	 * Distance the content is shifted down inside the cell. Background and borders are not
	 * shifted.
	 */
	int yOffset;
	/**
	 * Content height captured by the first verticalAlign after a layout; layout resets it to 0.
	 */
	int savedHeight;
	/** Content height before an explicit height enlarged the cell */
	int contentHeight;

	/**
	 * colspan and rowspan default to 1. Text that fails to parse, and zero or negative values,
	 * also become 1. A cell with no element, as made for anonymous cells, keeps both at 1.
	 */
	TableCellBox(DElement element, CSSAttribs attribs, CSSLayout cssLayout) {

		super(element, attribs, cssLayout, (byte) 0);

		colspan = 1;
		rowspan = 1;
		floats = new FloatPainter();

		if (element != null) {

			String s = element.getAttribute(29);

			if (s != null) {
				try {
					colspan = CSSUtil.parseInt(s);
				} catch (Exception e) {
					colspan = 1;
				}
				if (colspan <= 0)
					colspan = 1;
				// HTML clamps colspan values above 1000 to 1000
				else if (colspan > 1000)
					colspan = 1000;
			}

			s = element.getAttribute(93);

			if (s != null) {
				try {
					rowspan = CSSUtil.parseInt(s);
				} catch (Exception e) {
					rowspan = 1;
				}

				if (rowspan <= 0)
					rowspan = 1;
			}
		}
	}

	void dispose() {

		column = null;
		super.dispose();

		if (floats != null) {
			floats.clear();
			floats = null;
		}
	}

	/**
	 * Needs parentBox (the row) and its parent (the row group) to be set first. For each property
	 * the cell leaves unset, the first value found is taken, in this order: row, group, column,
	 * then the column's parent. A null column stops the search after the group.
	 */
	void setColumn(TableColBox column) {

		this.column = column;

		CSSBox row = parentBox;
		CSSBox group = parentBox.parentBox;

		if (attribs.backgroundColor == null) {
			if (row.attribs.backgroundColor != null)
				attribs.backgroundColor = row.attribs.backgroundColor;
			else if (group.attribs.backgroundColor != null)
				attribs.backgroundColor = group.attribs.backgroundColor;
			else if(column != null) {
				if (column.attribs.backgroundColor != null)
					attribs.backgroundColor = column.attribs.backgroundColor;
				else {
					CSSBox colgroup = column.parentBox;
					if(colgroup != null && colgroup.attribs.backgroundColor != null)
					   attribs.backgroundColor = colgroup.attribs.backgroundColor;
				}
			}
		}

		// 140: vertical alignment not specified
		if (attribs.verticalAlign == 140) {
			if (row.attribs.verticalAlign != 140)
				attribs.verticalAlign = row.attribs.verticalAlign;

			else if (group.attribs.verticalAlign != 140)
				attribs.verticalAlign = group.attribs.verticalAlign;

			else if(column != null) {
				if(column.attribs.verticalAlign != 140)
					attribs.verticalAlign = column.attribs.verticalAlign;
				else {
					CSSBox colgroup = column.parentBox;
					if(colgroup != null
					   && colgroup.attribs.verticalAlign != 140)
						attribs.verticalAlign = colgroup.attribs.verticalAlign;
				}
			}

			// If no box in the chain sets a vertical alignment, 144 is used.
			if (attribs.verticalAlign == 140)
				attribs.verticalAlign = 144;
		}

		// 15: horizontal alignment not specified
		if (attribs.textAlign == 15) {
			if (row.attribs.textAlign != 15)
				attribs.textAlign = row.attribs.textAlign;
			else if (group.attribs.textAlign != 15)
				attribs.textAlign = group.attribs.textAlign;
			else if(column != null) {
				if(column.attribs.textAlign != 15)
					attribs.textAlign = column.attribs.textAlign;
				else {
					CSSBox colgroup = column.parentBox;
					if(colgroup != null
					   && colgroup.attribs.textAlign != 15)
						attribs.textAlign = colgroup.attribs.textAlign;
				}
			}
		}

		// A cell width equal to -123456 is replaced by the width of the column or column group,
		// together with its 0x100000 flag.
		if (attribs.width == -123456 && column != null) {
			if(column.attribs.width != -123456) {
				attribs.width = column.attribs.width;
				attribs.flags |= (column.attribs.flags & 0x100000);
			}
			else {
				CSSBox colgroup =  column.parentBox;
				if(colgroup != null
				   && colgroup.attribs.width != -123456) {
					attribs.width = colgroup.attribs.width;
					attribs.flags |= (colgroup.attribs.flags & 0x100000);
				}
			}
		}
	}

	void findAbsolutePosition(Point p) {
		p.y += yOffset;
		super.findAbsolutePosition(p);
	}

	void getLineBounds(Rectangle r, int x, int y) {
		super.getLineBounds(r, x, y);
		if (r.width > 0)
			r.y += yOffset;
	}

	void layout(int availWidth, int fillWidth) {

		// Both heights are cleared so that the next verticalAlign measures the new content again.
		savedHeight = contentHeight = 0;
		floats.clear();

		FloatManager fm = FloatManager.obtain(0, availWidth);
		super.layout(availWidth, fillWidth, fm);

		// Adds the space needed to clear the remaining floats, so the cell is tall enough to hold
		// them.
		height += fm.clearBoth(availWidth);

		CSSBox firstFloat = fm.getFirstBox();
		if (firstFloat != null)
			floats.add(firstFloat);

		fm.dispose();

		if (availWidth > width)
			width = availWidth;

		// A cell with no children takes its explicit height, or 1 if none is set.
		if (first == null)
			height = (attribs.height != -123456) ?
						 attribs.height : 1;
	}

	/**
	 * A single-row cell without flag 8 only raises its row's height. Otherwise the cell's height,
	 * less the border spacing between the spanned rows, is spread over those rows. Each row gets a
	 * share in proportion to its height, and the running totals pass the rounding remainder on to
	 * later rows. Example: rows of 10 and 30, cell height 64, spacing 2 give a need of 62; row one
	 * gets 22*10/40=5 and becomes 15, then row two gets 47-30=17 and becomes 47, for a total of
	 * 62. If all rows are 0, each gets an equal share, with the remainder dropped.
	 */
	void distributeHeight(int borderSpacing) {

		if (rowspan == 1 && (attribs.flags & 8) == 0) {

			if (height > parentBox.height)
				parentBox.height = height;

			return;
		}

		int rs = 0;
		int total = 0;
		int rows = 0;
		CSSBox child = parentBox;

		for (; rows < rowspan && child != null; rows++, child= child.next)
			rs += child.height;

		total = rs;
		rs = height - borderSpacing * (rows - 1);

		if (total < rs) {

			if (total > 0) {
				child = parentBox;

				for (int i = 0; i < rows && child != null; i++, child = child.next) {
					if (total <= 0)
						break;

					int old = child.height;
					child.height += (rs - total) * child.height / total;
					rs -= child.height;
					total -= old;
				}
			} else if (rows > 0) {

				int n = rs / rows;

				child = parentBox;
				for (int i = 0; i < rows && child != null; i++, child = child.next)
					child.height += n;
			}
		}

	}

	/**
	 * For alignment 144, half the growth goes to yOffset; for 17, all of it does.
	 */
	void grow(int d) {
		height += d;
		if (attribs.verticalAlign == 144)
			yOffset += d / 2;
		else if (attribs.verticalAlign == 17)
			yOffset += d;
	}

	/**
	 * Sets the cell height to the spanned rows' heights plus the spacing between them. The space
	 * left over below the content goes into yOffset. Example: h=50 and savedHeight=30 give a
	 * yOffset of 10 for 144, or 20 for 17.
	 */
	void verticalAlign(int borderSpacing) {

		int d = 0;
		int h = 0;

		CSSBox child = parentBox;

		for (int i = 0; i < rowspan && child != null; i++, child = child.next)
			h += (child.height + borderSpacing);

		if (h > 0)
			h -= borderSpacing;

		yOffset = 0;

		if (savedHeight == 0)
			savedHeight = contentHeight > 0 ? contentHeight : height;

		if (savedHeight > 0 && savedHeight < h) {
			if (attribs.verticalAlign == 144)
				yOffset = (h - savedHeight) / 2;
			else if (attribs.verticalAlign == 17)
				yOffset = h - savedHeight;
		}

		height = h;
	}

	/**
	 * Floats are tested first, in the same shifted coordinates as the content.
	 */
	CSSBox getBoxAt(int x, int y, Point absPoint) {

		CSSBox box = floats.getBoxAt(x, y - yOffset, absPoint);
		return box != null ? box : super.getBoxAt(x, y - yOffset, absPoint);
	}

	/**
	 * Cells whose state bit 1 is clear are not painted. Background and borders use the full cell
	 * box. A border side is drawn only if its width is positive and its style is not 8. The
	 * content, floats and outline painter are drawn with yOffset applied, and the clip copy is
	 * moved to match so that culling stays correct.
	 */
	public void paint(Graphics g) {

		if((attribs.state & 1) == 0) return;

		Rectangle clipRect = g.getClipBounds();

		paintBackground(g, clipRect, 0, 0, width, height, yOffset);

		paintBorders(g, clipRect, 0, 0, width, height,
				attribs.borderTop > 0 && attribs.borderTopStyle != 8,
				attribs.borderBottom > 0 && attribs.borderBottomStyle != 8,
				attribs.borderLeft > 0 && attribs.borderLeftStyle != 8,
				attribs.borderRight > 0 && attribs.borderRightStyle != 8);

		OutlinePainter ot = cssLayout.outlinePainter;

		if(yOffset > 0) {
			g.translate(0, yOffset);
			ot.offset(0, yOffset);
			clipRect.y -= yOffset;
		}

		if (isPureBlock) {
			CSSBox child = first;

			while (child != null) {

				// Children with position 125 are not painted in this loop.
				if (child.attribs.position != 125) {
					// Children are assumed ordered by oy, so painting stops at the first one
					// below the clip.
					if (child.oy + child.height < clipRect.y) {
						child = child.next;
						continue;
					}

					if (child.oy > clipRect.y + clipRect.height)
						break;

					g.translate(child.ox, child.oy);
					ot.offset(child.ox, child.oy);
					child.paint(g);
					g.translate(-child.ox, -child.oy);
					ot.offset(-child.ox, -child.oy);
				}

				child = child.next;
			}
		} else {
			int x = attribs.borderLeft + attribs.paddingLeft;
			int base = attribs.borderTop + attribs.paddingTop;
			int i = 0;

			while (i < sizeLines) {

				// Each line uses three ints: the start index of its first child, an x offset, and
				// a word packing baseline (high 16 bits) and ascent (low 16 bits). Their sum is
				// the line height. The next line's start index, at i+3, ends this line.
				int from = lines[i];
				int widths = lines[i + 2];
				int baseline = widths >> 16;
				int ascent = widths & 0xffff;

				if (base + baseline + ascent < clipRect.y) {
					base += (widths >> 16) + (widths & 0xffff);
					i += 3;
					continue;
				}

				if (base > clipRect.y + clipRect.height)
					break;

				// An empty line, whose end equals its start, only moves the base down.
				if (lines[i + 3] == from) {
					base += (widths >> 16) + (widths & 0xffff);
					i += 3;
					continue;
				}

				g.translate(x - from + lines[i + 1], base);
				ot.offset(x - from + lines[i + 1], base);
				paintChildren(g, from, lines[i + 3] - from, baseline, ascent);
				g.translate(-x + from - lines[i + 1], -base);
				ot.offset(-x + from - lines[i + 1], -base);

				base += (widths >> 16) + (widths & 0xffff);
				i += 3;
			}
		}

		floats.paintNegative(g);
		floats.paintNonNegative(g);

		if(yOffset > 0){
			g.translate(0, -yOffset);
			ot.offset(0, -yOffset);
		}
	}

	public String toString() {
		return "tablecell " +  super.toString();
	}
}
