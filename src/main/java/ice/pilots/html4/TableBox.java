/*
 * Lays out and paints an HTML table: it gathers row groups, column boxes and an optional caption
 * as children, works out per-column minimum, maximum and percentage widths, then sets final column
 * widths and x offsets. measure must run before layout, because layout reads minWidth, maxWidth,
 * totalPercent and the column arrays that measure sizes, zeroes, fills through every row's
 * collectWidths and distributeWidths passes, and then adjusts. layout puts the caption at the top,
 * stacks the row groups below it, and may stretch a lone group to a minimum height. paint draws
 * the background and borders below the caption, then the groups, then the caption at its offset.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

class TableBox extends CSSBox {
	CSSBox extraBox;
	/** Flow parent saved before a PositionedBox wraps the table */
	CSSBox positionParent;
	private BlockBox caption;

	/**
	 * Row groups and column boxes each form a singly linked list through next; the last pointers
	 * make appends cheap.
	 */
	private CSSBox firstRowGroup, lastRowGroup, firstCol, lastCol;
	/**
	 * The anonymous group that collects stray children; addChild clears it whenever a row group is
	 * added, so strays that come after a real group go into a new anonymous group.
	 */
	private TableRowGroupBox anonGroup;
	/**
	 * Indexed by column and sized to colCount by updateColumnCount; colX holds each column's left
	 * offset inside the table box.
	 */
	int [] minColWidths, maxColWidths, colWidths, colX;
	boolean [] fixedCol;
	int [] colPercents;
	int totalPercent, colCount;
	/**
	 * Set when the parent node's nameId is 13; layout then lets a 100% height stretch the table to
	 * the full available height.
	 */
	boolean nested = false;

	TableBox(DElement elem, CSSAttribs a, CSSLayout cssl){
		super(elem, a, cssl);
		if (elem!=null && elem.getParentDNode()!=null &&
		elem.getParentDNode().nameId == 13){
			nested = true;
		}
	}

	/**
	 * next is read before each child is disposed, so the walk does not depend on the child's state
	 * after disposal.
	 */
	void dispose(){
		CSSBox b1, b2;
		if (caption!=null) caption.dispose();
		caption = null;
		for (b1 = firstRowGroup; b1!=null; b1=b2){
			b2 = b1.next;
			b1.dispose();
		}
		firstRowGroup = lastRowGroup = null;
		anonGroup = null;

		for (b1 = firstCol; b1!=null; b1=b2){
			b2 = b1.next;
			b1.dispose();
		}
		firstCol = lastCol = null;

		super.dispose();
		element = null;
	}

	int getType(){
		return TYPE_BLOCK;
	}

	CSSBox getFirstChild(){
		return firstRowGroup;
	}

	/**
	 * Coordinates are relative to the table. The caption is tried first and, if it returns null,
	 * the row groups are tried; the first group whose vertical span holds y answers, even with
	 * null. Otherwise the table itself is returned, with clickPt set to the point.
	 */
	CSSBox getBoxAt(int x, int y, Point clickPt){
		int ex = attribs.borderLeft+attribs.paddingLeft;
		int ey = attribs.borderRight+attribs.paddingRight;
		int ox = width-ey; // effective width

		if (x>=ex && x<ox){
			CSSBox box, b;

			box = caption;
			if (box!=null && y>=box.oy && y<(box.oy + box.height)){
				b = box.getBoxAt(x, y - box.oy, clickPt);
				if (b!=null) return b;
			}

			for (box = firstRowGroup; box!=null; box=box.next){
				if (y>=box.oy && y<(box.oy + box.height)){
					return box.getBoxAt(x, y - box.oy, clickPt);
				}
			}
		}

		clickPt.x = x; clickPt.y = y;
		return this;
	}

	DNode getNode(){
		return element;
	}

	/**
	 * The column count is the largest rowSpanSlots of any group. Returns whether the arrays were
	 * replaced.
	 */
	private boolean updateColumnCount(){
		TableRowGroupBox group;
		int cc = 0;
		group = (TableRowGroupBox)firstRowGroup;
		while(group!=null){
			if (group.rowSpanSlots > cc) cc = group.rowSpanSlots;
			group = (TableRowGroupBox)group.next;
		}
		// The arrays are reallocated only when the count changes. measure zeroes them on each pass.
		if (cc != colCount){
			colCount = cc;
			minColWidths = new int [colCount];
			maxColWidths = new int [colCount];
			colWidths = new int [colCount];
			colX = new int [colCount];
			fixedCol = new boolean [colCount];
			colPercents = new int [colCount];

			return true;
		}
		return false;
	}

	CSSBox getFirstRowGroup(){
		return firstRowGroup;
	}

	void measure(){
		TableRowGroupBox group;
		TableRowBox row;
		int c, i, ex;
		boolean autoFill = true;
		boolean hasBigColumns = false;

		updateColumnCount();
		maxWidth = minWidth = 0;

		if (caption!=null)
			caption.measure();

		for (i = 0; i < colCount; i++){
			maxColWidths[i] = minColWidths[i] = colPercents[i] = 0;
		}

		/*	Calculate column widths
		*/

		for (group = (TableRowGroupBox)firstRowGroup;
			group !=null;
			group = (TableRowGroupBox)group.next){

			for (row = (TableRowBox)group.firstRow;
				row != null; row = (TableRowBox)row.next){
				row.collectWidths();
			}
		}
		/*	put percent width in separate array
		*/

		for (group = (TableRowGroupBox)firstRowGroup;
			group !=null;
			group = (TableRowGroupBox)group.next){

			for (row = (TableRowBox)group.firstRow;
				row != null; row = (TableRowBox)row.next){
				row.distributeWidths();
			}
		}

		totalPercent = 0;
		for (i = 0; i < colCount; i++){
			minWidth += minColWidths[i];
			maxWidth+= maxColWidths[i];
			// A column whose max width is exactly 1 sets hasBigColumns, which turns on the
			// widening step below.
			if (maxColWidths[i]==1) hasBigColumns = true;
			if (colPercents[i]>0){
				// With percents 60 and 50, the second would reach 110, so it becomes 0. A lone 120
				// is the first one seen, so it becomes 100.
				if (colPercents[i] + totalPercent > 100){
					// too much in total, drop this percentage
					colPercents[i] = totalPercent==0 ? 100: 0;
				}
				totalPercent += colPercents[i];
			}
			// autoFill stays true only if every column ends up with a percentage, including
			// columns whose share was just dropped to 0.
			if (colPercents[i]==0) autoFill = false;
		}

		// Scale the percentages up so that they add up to 100

		if (autoFill && totalPercent<100 && colCount>0){
			int sum = 0;
			for (i = 0; i < colCount; i++){
				if (colPercents[i]>0){
					// Shares of 30 and 20 (total 50) become 60 and 40. Three shares of 30 become
					// 33 each, and the missing 1 goes to the first percent column, giving 34.
					int div = (colPercents[i]*100)/totalPercent;
					colPercents[i] = div;
					sum += colPercents[i];
				}
			}
			if (sum!=100)
			for (i = 0; i < colCount; i++){
				if (colPercents[i]>0){
					int dif = 100-sum;
					colPercents[i] += dif;
					sum += dif;
					break;
				}
			}
			totalPercent = sum;
		}

		// widen the table so that every column gets its percentage
		if (autoFill && hasBigColumns){
			maxWidth = 0;
			for (i = 0; i < colCount; i++){
				if (maxColWidths[i]>1){
					// The table must be wide enough for each column to get its max width at its
					// percentage: a max of 50 at 25% needs 200.
					maxWidth = Math.max(100*maxColWidths[i]/colPercents[i], maxWidth);
				}
			}
		}

		/*	add cell spacing
		*/

		ex = (colCount+1)*attribs.cellSpacingX;

		maxWidth += ex;
		minWidth += ex;

		/*	fit inside table box
		*/

		c = 0;
		// c is the given width only when width is not -123456 and flag 0x100000 is clear.
		// Otherwise c stays 0 and no fitting happens.
		if (attribs.width!=-123456 &&
			(attribs.flags & 0x100000)==0)
			c = attribs.width;
		if (c > minWidth){
			if (this.totalPercent>0){

				// Fit to percent

				int [] pWidth = new int [this.colCount];
				int sumWidth = 0;
				// ww is the content width. A percent column gets its share only if that meets its
				// minimum; otherwise its minimum is counted in ec.
				int sum1 = 0, sum2 = 0, ww = c-ex, w, ec = 0, i1;
				for (i1 = 0; i1 < pWidth.length; i1++){

					pWidth[i1] = 0; // use 0 as "auto" as opposed to 100%
					if (this.colPercents[i1]>0){
						w = ww*this.colPercents[i1]/100;
						if (w>=this.minColWidths[i1]){
							sum1 += this.minColWidths[i1]; // sum of minWidth for percents
							sumWidth += w;
							pWidth[i1] = w;
						} else {
							ec += this.minColWidths[i1]; // percent columns below their minWidth
						}
					} else {
						sum2 += this.minColWidths[i1]; // sum of minWidth without percent
					}
				}

				ww = sumWidth+ec+sum2;
				// ww now holds the overflow: percent shares plus the minimums of the other
				// columns, minus the content width.
				ww -= (c-ex); // how much too wide
				if (ww>0){
					// The trim runs only when the minimums leave at least that much room. It takes
					// one pixel at a time, round-robin, from percent columns that got a share.
					if ((c-ex-(sum1+sum2+ec))>=ww)
					for (int i2 = 0;;){
						if (this.colPercents[i2]>0 && pWidth[i2]>0){
								pWidth[i2]--;
								ww--;
								sumWidth--;
						}
						if (ww<=0) break;
						if (++i2>=this.colCount) i2 = 0;
					}
				}
				if (ww<=0){
					ww = c-ex;
					// The width that is left is split among the non-percent columns in proportion
					// to their minimums: 100 over minimums of 20 and 30 gives 40 and 60. Every
					// column is then pinned with min equal to max.
					ww -= sumWidth+ec; // left for the columns without percent

					for (int i2 = 0; i2<pWidth.length; i2++){
						if (this.colPercents[i2]>0){
							if (pWidth[i2]==0) pWidth[i2] = this.minColWidths[i2];
						} else {
							if (sum2==0){
								pWidth[i2] = this.minColWidths[i2];
							} else {
								pWidth[i2] = ww*this.minColWidths[i2]/sum2;
							}
						}
						minColWidths[i2] = maxColWidths[i2] = pWidth[i2];
					}
				} else {
					int sum = 0;
					for (int i2 = 0; i2 < pWidth.length; i2++)
						sum += this.minColWidths[i2];
					// When trimming is not possible, all minimums are scaled up to fill the width
					// if they fit: 50 and 150 into 400 give 100 and 300.
					if (sum <= c-ex){
						// scale the minimum widths up to the available width
						for (int i2 = 0; i2 < pWidth.length; i2++){
							pWidth[i2] = ((this.minColWidths[i2]*(c-ex))/sum);
							minColWidths[i2] = maxColWidths[i2] = pWidth[i2];
						}
					}
				}
			} else {
				if (c >= maxWidth){
					int w;

					// The extra width goes in proportion to max widths. Fixed columns keep their
					// max when their total fw is below ww. The running remainders cw and ww let
					// the last column absorb rounding: maxima 100 and 200 into 600 give 200, then
					// 400*200/200 = 400.
					int cw = c - ex;
					int ww = maxWidth-ex; // divide width ww
					int fw = 0;
					for (i = 0; i < colCount; i++){
						if (fixedCol[i]) fw += maxColWidths[i];
					}
					if (fw < ww){
						cw -= fw;
						ww -= fw;
					} else fw = 0;
					for (i = 0; i < colCount; i++){
						w = maxColWidths[i];
						if (fw > 0 && fixedCol[i]) continue;
						if (ww > 0){
							maxColWidths[i] = cw * w /ww;
							minColWidths[i] = maxColWidths[i];
						}
						cw -= maxColWidths[i];
						ww -= w;
					}
				} else {
					// Each column gets its minimum plus a share of the extra in proportion to its
					// max minus min. With minimums 50 and 50, maximums 150 and 250, and 150 spare,
					// the columns get 100 and then 150.
					int ww = c - minWidth;
					int wm = maxWidth - minWidth;
					int mi, ma;
					for (i = 0; i < colCount; i++){
						mi = minColWidths[i];
						ma = maxColWidths[i];
						if (wm>0){
							minColWidths[i] += (ma-mi)*ww/wm;
							maxColWidths[i] = minColWidths[i];
						}
						wm += (-ma+mi);
						ww += (-maxColWidths[i]+mi);
					}
				}
			}

			maxWidth = c;
			minWidth = c;
		} else {
			// A given width that does not exceed the minimum collapses the table to its minimum,
			// with each column's max set to its min.
			if (c!=0){
				maxWidth = minWidth;
				for (i = 0; i < colCount; i++)
					maxColWidths[i] = minColWidths[i];
			}
		}

		/*	add borders and padding
		*/

		c = attribs.borderLeft+attribs.paddingLeft + attribs.borderRight+attribs.paddingRight;
		maxWidth+=c;
		minWidth+= c;
	}

	void layout(int availableWidth, int availableHeight, FloatManager fm){
		TableRowGroupBox group;
		int a, b, c, d, i, x, y, top, bottom, spacing;
		int h = availableHeight, pH = -1;

		// The table is never narrower than its measured minimum.
		if (availableWidth<minWidth){
			availableWidth = minWidth;
		}

		b = attribs.borderLeft+attribs.paddingLeft; // left
		c = attribs.borderRight+attribs.paddingRight; // right

		// Bit 8 makes height a percentage of the available height. pH, when set, is a minimum height
		// that the table stretches to.
		if ((attribs.flags & 8)!=0){
			// Example: 50% of an available height of 600 gives h = 300.
			h = availableHeight*attribs.height/100;
			if (attribs.height==100 && nested) pH = availableHeight;
		} else if (attribs.height>0){
			h = attribs.height;
			pH = attribs.height;
		}

		a = 0; // horizontal offset
		if (attribs.width==-123456){
			int d1 = 0;
			if (attribs.marginLeft!=-123456)
				a = attribs.marginLeft;
			if (attribs.marginRight!=-123456)
				d1 = attribs.marginRight;
			width = availableWidth - a - d1;
			// Without width, the width is the available width minus marginLeft and marginRight, clamped to the range
			// minWidth to maxWidth.
			if (width<minWidth) width = minWidth;
			if (width>maxWidth) width = maxWidth;
		} else if((attribs.flags & 0x100000)!=0){
			// With flag 0x100000 set, width is a percentage of the space inside the borders and
			// padding: 50 of 420 with b+c = 20 gives 20 + 200 = 220. That is centred at
			// (420-220)/2 = 100 unless both margins are set.
			width = b+c + (attribs.width*
			(availableWidth-b-c))/100;
			if (width<minWidth) width = minWidth;

			// now center horizontally

			if (attribs.marginLeft!=-123456 &&
				attribs.marginRight!=-123456){
				a = attribs.marginLeft;
			} else {
				a = (availableWidth-width)/2;
			}
		} else {
			width = b+c + attribs.width;
			if (width<minWidth) width = minWidth;
			// now center horizontally

			if (attribs.marginLeft!=-123456 &&
				attribs.marginRight!=-123456){
				a = attribs.marginLeft;
			} else if (width<availableWidth)
				a = (availableWidth-width)/2;
		}

		ox += a;

		top = attribs.borderTop+attribs.paddingTop; // top
		bottom = attribs.borderBottom+attribs.paddingBottom; // bottom

		h -= top + bottom; // height left for the row groups

		// The table moves right past the left floats and narrows to the float manager's positive
		// available width, but never below minWidth.
		x = fm.leftUsed();
		y = fm.availableWidth();

		if (x>0) ox += x;

		if (fm.hasFloats() && y>0 && y<width){
			width = y;
			if (width<minWidth) width = minWidth;
		}

		d = width;

		// borders and all cell spacings
		spacing = b + c + attribs.cellSpacingX * (colCount + 1);

		if (d>=maxWidth && totalPercent==0){
			// No percent: give the extra width to the non fixed columns

			if (attribs.width==0 || d==maxWidth){
				for (i = 0; i<colCount; i++){
					colWidths[i] = maxColWidths[i];
				}
			} else {
				// Fixed columns take their max widths first. The other columns then share what is
				// left in proportion to their max widths.
				int ww = d - spacing;
				int wd = maxWidth - spacing;
				for (i = 0; i<colCount; i++){
					if (wd <=0 || fixedCol[i]){
						colWidths[i] = maxColWidths[i];
						ww -= colWidths[i];
						wd -= colWidths[i];
					}
				}
				for (i = 0; i<colCount; i++){
					if (wd>0 && !fixedCol[i]){
						colWidths[i] = ww*maxColWidths[i]/wd;
						ww -= colWidths[i];
						wd -= maxColWidths[i];
					}
				}
			}
		} else if (d<=minWidth){
			// don't be smaller than this
			for (i = 0; i<colCount; i++){
				colWidths[i] = minColWidths[i];
			}
		} else if (totalPercent!=0){

			// First, get all percentage widths

			int sum = spacing;
			// sum is the width needed when percent columns take their share (at least their
			// minimum) and the other columns take their max.
			for (i = 0; i <colCount; i++){
				if (colPercents[i]>0){
					int p = (colPercents[i]*(d-spacing))/100;
					if (p<minColWidths[i]) p = minColWidths[i];
					sum += p;
				} else {
					sum += maxColWidths[i];
				}
			}

			if (d>=sum){
				int ww = d - spacing;
				int wd = maxWidth - spacing;
				for (i = 0; i <colCount; i++){
					int ma = maxColWidths[i];
					if (wd>0 && !fixedCol[i]){
						if (colPercents[i]>0){
							int p = (colPercents[i]*(d-spacing))/100;
							if (p<minColWidths[i]) p = minColWidths[i];
							colWidths[i] = p;
						} else {
							colWidths[i] = (ma*ww)/wd;
						}
					} else {
						colWidths[i] = ma;
					}
					ww -= colWidths[i];
					wd -= ma;
				}
				if (ww > 0){
					// Any leftover goes to the last column without a percentage, searching from
					// the end and stopping at column 0.
					for (i = colCount-1; i > 0 && colPercents[i] > 0; i--);
					colWidths[i] += ww;
				}
			} else {
				// When the table is too narrow for that, each column is interpolated from its
				// minimum toward its target, as in measure.
				int ww = d - minWidth;
				int wd = sum - minWidth;
				for (i = 0; i <colCount; i++){
					int mi = minColWidths[i];
					int ma = maxColWidths[i];
					if (colPercents[i]>0){
						ma = (colPercents[i]*(d-spacing))/100;
						if (ma<mi) ma = mi;
					}
					if (wd>0){
						colWidths[i] = mi + (ma-mi)*ww/wd;
					} else {
						colWidths[i] = minColWidths[i];
					}
					wd += (-ma + mi);
					ww += (-colWidths[i] + mi);
				}
			}
		} else {
			int ww = d - minWidth;
			int wd = maxWidth - minWidth;
			for (i = 0; i <colCount; i++){
				int mi = minColWidths[i];
				int ma = maxColWidths[i];
				if (wd>0)
					colWidths[i] = mi + (((ma-mi)*ww)/wd);
				else
					colWidths[i] = minColWidths[i];
				wd += (-ma + mi);
				ww += (-colWidths[i] + mi);
			}
		}

		// With a border and padding of 1, spacing 2 and widths 50 and 60, colX is 3 and 55, and x
		// reaches 117 before the right side is added.
		x = b+attribs.cellSpacingX;
		for (i = 0; i<colCount; i++){
			colX[i] = x;
			x += colWidths[i] + attribs.cellSpacingX;
		}
		x += c;

		height = top+attribs.cellSpacingY;

		if (caption!=null){
			caption.oy = 0; caption.ox = b;
			// The caption gets the width of the columns plus spacings and its own float manager,
			// which is disposed right after layout.
			FloatManager cfm = FloatManager.obtain(0, x-b-c);
			caption.layout(x-b-c, -1, cfm);
			cfm.dispose();
			height += caption.height;
		}

		group = (TableRowGroupBox)firstRowGroup;
		while(group!=null){
			group.ox = b + attribs.cellSpacingX;
			// Each group spans the width between the outer spacings and is given h, the height
			// left after top and bottom.
			group.width = width - (b+c+2*attribs.cellSpacingX);
			group.oy = height;
			group.layout(h);

			height += group.height;
			group = (TableRowGroupBox)group.next;
		}

		// The table stretches to pH, and only a single row group is stretched to fill it.
		if (pH>height){
			height = pH;
			fitSingleGroup();
		}

		height += bottom+attribs.cellSpacingY;

		// Floats waiting on the float manager are placed against the final height.
		fm.placeFloats(height);
	}

	private void fitSingleGroup(){
		TableRowGroupBox group = (TableRowGroupBox)firstRowGroup;
		if (group!=null && group.next==null){
			group.height = height - group.oy;
			group.stretchRows();
		}
	}

	/**
	 * The caption area is left out of the background and borders. Background is painted only when
	 * clip bounds exist; a border side is skipped when its width is 0 or its style is 8. The
	 * caption is painted last, and the graphics and outline painter offsets are moved back
	 * afterwards.
	 */
	void paint(Graphics g){

		// Nothing is painted unless bit 1 of state is set.
		if ((attribs.state & 1)==0)
			return;

		Rectangle r;

		TableRowGroupBox ldi;
		r = g.getClipBounds();
		int top = 0;

		if (caption!=null) top = caption.height;

		if (r!=null){
			paintBackground(g, r, 0, top, width, height-top, 0);
		}
		paintBorders(g, r, 0, top, width, height-top,
			attribs.borderTop > 0 && attribs.borderTopStyle!=8,
			attribs.borderBottom > 0 && attribs.borderBottomStyle!=8,
			attribs.borderLeft > 0 && attribs.borderLeftStyle!=8,
			attribs.borderRight > 0 && attribs.borderRightStyle!=8);

		ldi = (TableRowGroupBox)firstRowGroup;
		while(ldi!=null){
			ldi.paint(g);
			ldi = (TableRowGroupBox)ldi.next;
		}

		if (caption!=null){
			g.translate(caption.ox, caption.oy);
			cssLayout.outlinePainter.offset(caption.ox, caption.oy);
			caption.paint(g);
			g.translate(-caption.ox, -caption.oy);
			cssLayout.outlinePainter.offset(-caption.ox, -caption.oy);
		}
	}

	/**
	 * Row groups, columns and the caption (a BlockBox with display 55) are kept in their own
	 * slots. Blank text is dropped. Anything else goes into an anonymous row group. Always returns
	 * this.
	 */
	CSSBox addChild(CSSBox box){
		if (box instanceof TableRowGroupBox){
			if (firstRowGroup ==null){
				firstRowGroup = lastRowGroup = box;
				box.next = null;
			} else {
				// A footer group (display 50) stays last. A new non-footer group is inserted before the
				// first footer.
				if (lastRowGroup.attribs.display==50
					&& box.attribs.display!=50){
					// keep the footer group last
					if (firstRowGroup == lastRowGroup){
						firstRowGroup = box;
						box.next = lastRowGroup;
					} else {
						CSSBox b1 = firstRowGroup;

						// Stops at the node just before the first footer, so the new group goes
						// ahead of every footer.
						while (b1.next!=null &&
							b1.next.attribs.display!=50){
							b1 = b1.next;
						}

						box.next = b1.next;
						b1.next = box;
					}
				} else {
					lastRowGroup.next = box; box.next = null;
					lastRowGroup = box;
				}
			}
			box.setParent(this);

			anonGroup = null;


		}
		else if (box instanceof TableColBox){
			if (firstCol == null){
				firstCol = lastCol = box;
				box.next = null;
			} else {
				lastCol.next = box; box.next = null;
				lastCol = box;
			}
		} else if (box instanceof BlockBox && box.attribs.display ==
			55){

			caption = (BlockBox) box;
			box.setParent(this);
		} else {
			if (box instanceof TextBox){
				if (((TextBox)box).isBlank()) return this;
			}
			/*
				Cells must be children of rows, rows
				of row groups: wrap anything else in an
				anonymous row group.
			*/

			TableRowGroupBox m_Box;

			if (anonGroup == null){
				// The anonymous group copies the table's attributes with display 48.
				CSSAttribs ca2 = new CSSAttribs(this.attribs);
				ca2.display = 48;

				m_Box = new TableRowGroupBox(null, ca2, this.cssLayout);
				// addChild clears anonGroup when it adds a row group, so anonGroup must be assigned only
				// after this call.
				this.addChild(m_Box);
				anonGroup = m_Box;
			}
			m_Box = anonGroup;

			m_Box.addChild(box);
		}

		return this;
	}

	/**
	 * With spans 2 and 3, index 3 skips the first column (leaving 1) and lands in the second,
	 * which is returned if it has no children; otherwise the search goes on in its children with
	 * the remaining index.
	 */
	TableColBox getColumnAt(int colIndex){
		TableColBox ldi = (TableColBox)firstCol;

		while(ldi!=null){
			// Each column covers span indices. When the index falls inside a column, the lookup
			// descends into firstChild if it is set. It returns null past the last column.
			if (ldi.span<=colIndex){
				colIndex -= ldi.span;
				ldi = (TableColBox)ldi.next;
			} else {
				if (ldi.firstChild == null){
					return ldi;
				} else
					ldi = (TableColBox)ldi.firstChild;
			}

		}
		return null;
	}

	public String toString(){
		return new StringBuffer().append("table").append(
		super.toString()).toString();
	}

	/**
	 * Fills r with the table's absolute position and its size.
	 */
	void findBoundingBox(Rectangle r){

		Point p = new Point();
		p.y = 0; p.x = 0;
		this.findAbsolutePosition(p);
		r.x = p.x;
		r.y = p.y;
		r.width = width;
		r.height = height;
	}
}
