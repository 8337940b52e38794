/*
 * Tree node describing a frameset grid: column and row sizes, each with a type code, plus children
 * that are viewports or nested framesets. Children fill the grid row by row. Type 1 is a
 * percentage, 2 a relative star weight, and any other value a fixed pixel size. layout splits a
 * rectangle among the cells and recurses into nested framesets. dispose unlinks the whole subtree
 * and leaves children null, so the node cannot be used afterwards.
 */
package ice.storm;

import java.util.Vector;

class FramesetInfo
{
    /**
     * Defaults describe a single 100% cell; the constructor replaces all four arrays.
     */
    int[] widths = { 100 };
    int[] widthTypes = { 1 };
    int[] heights = { 100 };
    int[] heightTypes = { 1 };
    FramesetInfo parent;
    Vector children = new Vector();

    FramesetInfo(int[] widths,
		 int[] widthTypes,
		 int[] heights,
		 int[] heightTypes)
    {
	this.widths = widths;
	this.widthTypes = widthTypes;
	this.heights = heights;
	this.heightTypes = heightTypes;
    }

    /**
     * Recurses only into nested framesets; viewport children are simply dropped from the vector.
     */
    void dispose() {
	parent = null;
	for(int i = 0; i < children.size(); i++) {
	    Object child = children.elementAt(i);
	    if (child instanceof FramesetInfo)
		((FramesetInfo) child).dispose();
	}
	children.removeAllElements();
	children = null;
    }

    /**
     * Capacity is columns times rows, e.g. a 2-column, 3-row grid takes six children.
     */
    boolean hasRoom() {
	if (children.size() >= (widths.length * heights.length))
	    return false;
	return true;
    }

    FramesetInfo getParent() {
	return parent;
    }

    void addChild(Viewport child) {
	children.addElement(child);
    }

    void addChild(FramesetInfo child) {
	// The back-link lets getParent climb from a nested frameset.
	child.parent = this;
	children.addElement(child);
    }

    void layout(int left, int top, int width, int height) {
	int colCount = widths.length;
	int rowCount = heights.length;
	int[] colWidths = new int[colCount];
	int[] rowHeights = new int[rowCount];
	// Fixed pixel columns are taken first, and availableWidth can go negative if they exceed the
	// width.
	int availableWidth = width;
	int totalWildCards = 0;
	int totalPercents = 0;
	for(int i = 0; i < colCount; i++) {
	    if (widthTypes[i] == 1) {
		// Pct
		totalPercents += widths[i];
		colWidths[i] = 0;
	    }
	    else if (widthTypes[i] == 2) {
		// *
		totalWildCards += widths[i];
		colWidths[i] = 0;
	    }
	    else {
		// px
		availableWidth = availableWidth - widths[i];
		colWidths[i] = widths[i];
	    }
	}

	if (availableWidth > 0 && totalPercents > 0) {
	    // When the requested percentages exceed what is left, the leftover space is shared by
	    // percentage weight instead. Example: width 500 with columns 100px, 50% and 50% leaves
	    // 400, the request is 500, so each percentage column gets 400*50/100 = 200.
	    if (((totalPercents * width / 100)) > availableWidth) {
		// Need to fit whatever is available
		int pctWidth = availableWidth;
		for(int i = 0; i < colCount; i++) {
		    if (widthTypes[i] == 1) {
			// Pct
			colWidths[i] = pctWidth * widths[i] / totalPercents;
			availableWidth -= colWidths[i];
		    }
		}
	    }
	    else {
		// Percentages will fit.
		for(int i = 0; i < colCount; i++) {
		    if (widthTypes[i] == 1) {
			// Pct
			colWidths[i] = width * widths[i] / 100;
			availableWidth -= colWidths[i];
		    }
		}
	    }
	}

	// Star columns split whatever remains by weight with integer division. Example: width 600 with
	// 100px, 1* and 2* leaves 500, giving 166 and 333.
	if (availableWidth > 0 && totalWildCards > 0) {
	    for(int i = 0; i < colCount; i++) {
		if (widthTypes[i] == 2) {
		    // Wildcard
		    colWidths[i] = (availableWidth * widths[i] / totalWildCards);
		}
	    }
	}
	else if (availableWidth != 0 && availableWidth != width) {
	    // We must adjust to get them to fit.
	    //
	    for(int i = 0; i < colCount; i++) {
		colWidths[i] += (availableWidth * colWidths[i] / (width - availableWidth));
	    }
	}


	// Rows follow exactly the same rules as columns, using the heights arrays.
	int availableHeight = height;
	int totalHeightWildCards = 0;
	int totalHeightPercents = 0;
	for(int i = 0; i < rowCount; i++) {
	    if (heightTypes[i] == 1) {
		// Pct
		totalHeightPercents += heights[i];
		rowHeights[i] = 0;
	    }
	    else if (heightTypes[i] == 2) {
		// *
		totalHeightWildCards += heights[i];
		rowHeights[i] = 0;
	    }
	    else {
		// px
		availableHeight = availableHeight - heights[i];
		rowHeights[i] = heights[i];
	    }
	}

	if (availableHeight > 0 && totalHeightPercents > 0) {

	    if (((totalHeightPercents * height / 100)) > availableHeight) {

		// Need to fit whatever is available
		int pctHeight = availableHeight;
		for(int i = 0; i < rowCount; i++) {
		    if (heightTypes[i] == 1) {
			// Pct
			rowHeights[i] = pctHeight * heights[i] / totalHeightPercents;
			availableHeight -= rowHeights[i];
		    }
		}
	    }
	    else {
		// Percentages will fit.
		for(int i = 0; i < rowCount; i++) {
		    if (heightTypes[i] == 1) {
			// Pct
			rowHeights[i] = height * heights[i] / 100;
			availableHeight -= rowHeights[i];
		    }
		}
	    }
	}
      
    
	if (availableHeight > 0 && totalHeightWildCards > 0) {
	    for(int i = 0; i < rowCount; i++) {
		if (heightTypes[i] == 2) {
		    // Wildcard
		    rowHeights[i] = (availableHeight * heights[i] / totalHeightWildCards);
		}
	    }
	}
	else if (availableHeight != 0 && availableHeight != height) {
	    // We must adjust to get them to fit.
	    //
	    for(int i = 0; i < rowCount; i++) {
		rowHeights[i] += (availableHeight * rowHeights[i] / (height - availableHeight));
	    }
	}

	// Children are placed left to right; after the last column x returns to left and y moves down
	// by that row's height.
	int count = children.size();
	int colNum = 0;
	int rowNum = 0;
	int x = left;
	int y = top;
	for(int i = 0; i < count; i++) {
	    Object child = children.elementAt(i);
	    if (child instanceof Viewport) {
		Viewport view = (Viewport) child;
		view.viewportLayout (x, y, colWidths[colNum], rowHeights[rowNum]);
	    }
	    else if (child instanceof FramesetInfo) {
		FramesetInfo info = (FramesetInfo) child;
		info.layout (x, y, colWidths[colNum], rowHeights[rowNum]);
	    }

	    x += colWidths[colNum];
	    colNum += 1;
	    if (colNum >= colWidths.length) {
		colNum = 0;
		x = left;
		y += rowHeights[rowNum];
		rowNum += 1;
	    }
	}
    }
}
