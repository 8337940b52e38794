/*
 * Lays the document out at a reduced page size in print mode, then records the vertical positions
 * of block and table-row boundaries as edges and of page-break-before and page-break-after
 * requests as forced breaks. setPageSize must run first, since it builds both lists. Each
 * layoutNextPage call advances the page range pageStart..pageEnd using nextBreak, which prefers
 * forced breaks and otherwise picks an edge near the page bottom. printPage then paints only that
 * slice of the layout, shifted up by pageStart and offset by the margins.
 */
package ice.pilots.html4;

import ice.storm.StormPrinter;
import ice.util.Defs;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Vector;

/**
 * Print layout engine, it traverses the document generating a collection of boxes
 * that can be used to eventually print the document.
 */
class ThePrinter extends CSSLayout implements StormPrinter {

    /**
     * Usable page size, 20 less than the size passed to setPageSize; setZoom adds the 20 back to
     * repeat the same request.
     */
    private int pageWidth, pageHeight;
    /**
     * Document y range of the current page; each new page starts at the previous pageEnd, so pages
     * tile with no gap or overlap.
     */
    private int pageStart = -1, pageEnd;
    /**
     * Set once a page reaches the layout height; after that layoutNextPage returns false.
     */
    private boolean done = false;

    private int marginLeft = 12;
    private int marginTop = 12;

    /** This is to help identify page breaks. It is a vector of y intergers.
     Each entry indicates a page break boundary. */
    private Vector edges = new Vector();
    /**
     * Y positions of forced breaks, kept in the order they were found and never sorted.
     */
    private Vector forcedBreaks = new Vector();
    

    ThePrinter(DDocument doc, CSSMatcher matcher){
        super(doc, matcher);
        // Print mode is set in the constructor, before any layout runs.
        inPrintMode = true;
        this.doc = doc;
        this.setPrintBack(Defs.sysPropertyBoolean("ice.pilots.html4.printBackgrounds"));
    }

    /**
     * Lay the document out to print in the new area.
     */
    public void setPageSize(int width, int height){
        // Resetting here makes a new page size restart pagination from the top and discard
        // positions from the previous layout.
        pageStart = -1; pageEnd = 0;
        done = false;
        edges.removeAllElements();
        forcedBreaks.removeAllElements();

        pageWidth = width - 20;
        pageHeight = height - 20;
        layout(pageWidth, pageHeight);

        // Edges are collected after layout because collectBoxes reads absolute box positions.
        collectBoxes(topBox);

        // Bubble sort the edges in ascending order.
        {
            int j;
            // Each pass moves the largest remaining value up to index i and stops early once a
            // pass makes no swap; nextBreak relies on this ascending order when it compares
            // adjacent entries.
            for (int i = edges.size() - 1; i >= 0; i--){
                boolean didSwap = false;
                for (j = 0; j < i; j++){
                    Integer one = (Integer)edges.elementAt(j);
                    Integer two = (Integer)edges.elementAt(j + 1);
                    int oneValue = one;
                    int twoValue = two;
                    if (oneValue > twoValue){
                        edges.removeElementAt(j);
                        edges.insertElementAt(new Integer(twoValue), j);
                        edges.removeElementAt(j+1);
                        edges.insertElementAt(new Integer(oneValue), j+1);
                        didSwap = true;
                    }
                }
                if (didSwap == false) break;
            }
        }        
    }

    /**
     * Re-layout happens only when the zoom really changes and a page size has already been set.
     */
    public void setZoom(int z){
        if (z != getZoom()){
            super.setZoom(z);
            if (pageWidth > 0) setPageSize(pageWidth + 20, pageHeight + 20);
        }
    }

    /**
     * Recursive: for a table only row tops and bottoms and tables nested directly in cells are
     * recorded; for a block its margin-adjusted top and bottom are recorded; any other box adds
     * nothing.
     */
    private void collectBoxes(CSSBox topEnd){
        if (topEnd instanceof TableBox){
            TableBox table = (TableBox) topEnd;
            for (CSSBox box = table.getFirstRowGroup();
            box != null; box = box.next)
            {
                // Only breaks between rows are collected.
                if (box instanceof TableRowGroupBox == false)
                    return;

                TableRowGroupBox rowGroup = (TableRowGroupBox) box;
                for (CSSBox rowBox = rowGroup.firstRow; rowBox != null; rowBox = rowBox.next){
                    Point p = new Point();
                    rowBox.findAbsolutePosition(p);
                    edges.addElement(new Integer(p.y));
                    edges.addElement(new Integer(p.y + rowBox.height));

                    // Collect the edges of tables nested in the cells.
                    for (CSSBox cell = (BlockBox)rowBox.getFirstChild(); cell!=null; cell = cell.next){
                        for (CSSBox child = ((BlockBox)cell).first; child != null; child = child.next){
                            if (child != null && child instanceof TableBox){
                                collectBoxes(child);
                            }
                        }
                    }
                }

            }

        } else if (topEnd instanceof BlockBox){
            BlockBox blockBox = (BlockBox) topEnd;

            // Argument 0 reads the before setting and 1 reads the after setting; only the value 1
            // adds a forced break.
            int breakBefore = blockBox.attribs.getPageBreak(0);
            int breakAfter = blockBox.attribs.getPageBreak(1);
            if (breakBefore != 0 || breakAfter != 0){
                Point p = new Point();
                blockBox.findAbsolutePosition(p);
                // Moving up by the top margin puts the break above the margin: a box at 200 with
                // margin 10 and height 50 gives breaks at 190 and 240.
                p.y -= blockBox.attribs.marginTop;
                if (breakBefore == 1){
                    forcedBreaks.addElement(new Integer(p.y));
                }
                if (breakAfter == 1){
                    forcedBreaks.addElement(new Integer(p.y + blockBox.height));
                }
            }

            // Every block adds its edges, whether or not it requested a break.
            Point p = new Point();
            blockBox.findAbsolutePosition(p);
            p.y -= blockBox.attribs.marginTop;
            edges.addElement(new Integer(p.y));
            edges.addElement(new Integer(p.y + blockBox.height));


            // If it's a regular block, jump down inside it....
            if (blockBox.isPureBlock){
                for (CSSBox child = blockBox.first; child != null; child = child.next){
                    collectBoxes(child);
                }
            }

        }
    }

    private void collectChildBoxes(BlockBox parent){
        for (CSSBox child = parent.first; child != null; child = child.next){
            collectBoxes(child);

            if (child instanceof BlockBox){
                CSSBox childChild = ((BlockBox) child).first;
                if (childChild instanceof BlockBox){
                    collectChildBoxes((BlockBox)childChild);
                }
            }
        }
    }

    public boolean layoutNextPage(){
        if (done) return false;
        
        pageStart = pageEnd;
        // Unlike in findBreakInBox, pageHeight is never reduced here; nextBreak gets the full
        // height on each call.
        pageEnd = nextBreak(pageStart, pageHeight);


        /* If the following two breaks do not move past the current page end,
            the page is split at its full height instead. */
        int tryItOneMore = nextBreak(pageEnd, pageHeight);

        int tryItTwoMore = nextBreak(tryItOneMore, pageHeight);

        // With pageStart 0, pageHeight 1000, an edge at 0 and the next edge at 1200, nextBreak
        // returns 0 three times, so pageEnd becomes 1000 rather than an empty page.
        if (tryItOneMore == pageEnd && tryItTwoMore == pageEnd){
            pageEnd = pageStart + pageHeight;
        }

        // The last page is clamped to the layout height.
        if (pageEnd >= getHeight()){
            pageEnd = getHeight();
            done = true;
        }

        // True is still returned for the final page; only the next call returns false.
        return true;
    }

    public void printPage(Graphics g){
        // The clip limits drawing to the page's own height, so content below the chosen break is
        // not printed, and the translate maps pageStart to the top of the page.
        Graphics dup = g.create(marginLeft, marginTop, pageWidth, pageHeight);
        dup.setClip(0, 0, pageWidth, pageEnd - pageStart);
        dup.translate(0, -pageStart);
        paint(dup);
        dup.dispose();
    }

    public void dispose(){
        clear();
    }

    /**
     * Components are printed through printAll; an embedded object without a pilot component falls
     * back to the superclass painting.
     */
    public void paintCallback(Graphics g, ObjectPainter p){
        if (p instanceof Component){
            Component co = (Component) p;
            co.printAll(g);
            return;
        } else if (p instanceof EmbeddedObject){
            Component paintMe = ((EmbeddedObject)p).getPilotComponent();
            if (paintMe != null){
                paintMe.printAll(g);
                return;
            }
        }
        super.paintCallback(g,p);
    }

    /**
     * Object boxes get no setup while printing.
     */
    protected void initObjectBox(ObjectBox obj, ObjectPainter painter){ }


    /**
     * With forced breaks: the first one, in stored order, inside (start, start+height], else a
     * break found by findBreakInBox if it advances, else the full height. Without them: the first
     * sorted edge on this page whose next edge lies below the bottom but within one more page
     * height. Example: start 0, height 1000, edges 700 and 1200 return 700.
     */
    private int nextBreak(int curPageStart, int breakAfter){

        if (forcedBreaks.size() > 0){
            int i;
            for (i = 0; i < forcedBreaks.size(); i++){
                int pb = ((Integer) forcedBreaks.elementAt(i)).intValue();
                if (pb > curPageStart && pb <= curPageStart + breakAfter){
                    return pb;
                }
            }
            int pageBreak = findBreakInBox(topBox, curPageStart, breakAfter);
            if (pageBreak > curPageStart){
                return pageBreak;
            }
            return curPageStart + breakAfter;
        } else {
            int i;

            for (i = 0; i < edges.size() - 1; i++){
                Integer one = (Integer)edges.elementAt(i);
                Integer two = (Integer)edges.elementAt(i + 1);
                int oneValue = one;
                int twoValue = two;
                if (oneValue >= curPageStart && oneValue < curPageStart + breakAfter &&
                    twoValue > curPageStart + breakAfter &&
                    twoValue < curPageStart + breakAfter + breakAfter)
                {
                    return oneValue;
                }
            }
            return curPageStart + breakAfter;
        }
    }
    
    /** Returns the position, relative to the box, at which a page that starts
      * at pos and is breakAfter high should be broken.
      */
    int findBreakInBox(CSSBox box, int pos, int breakAfter){
        int startPos = pos;
        if (box instanceof BlockBox){
            BlockBox parent = (BlockBox) box;
            if (parent.isPureBlock){
                CSSBox child;
                for (child = parent.first; child != null; child = child.next){
                    // Children that end above the page start take no part in the search.
                    if ((child.oy + child.height) <= pos) continue;
                    if ((child.oy + child.height) >= (pos + breakAfter)){
                        // A child crossing the page bottom is searched in its own coordinates. If
                        // the page starts above the child, the height is cut by that gap: pos 100,
                        // height 500 and oy 300 give offset 0 and height 300.
                        int posOffset = pos - child.oy;
                        int bailWidth = breakAfter;
                        if (posOffset < 0){
                            bailWidth = bailWidth + posOffset;
                            posOffset = 0;

                        }
                        int childPageBreak = findBreakInBox(child, posOffset, bailWidth);
                        if (childPageBreak > posOffset){
                            // The child's result is in the child's coordinates, so only the
                            // distance it advanced is added back to pos.
                            pos += childPageBreak - posOffset;
                        }
                        return pos;
                    }
                    int childEnd = (child.oy + child.height);
                    // A child that fits uses up part of the page: pos 0, height 500 and a child
                    // ending at 200 leave pos 200 and height 300.
                    breakAfter = breakAfter - (childEnd - pos);
                    pos = childEnd;
                }
                return pos;
            } else {
                // Lines are stored three ints each, and sizeLines counts ints, so i steps by 3.
                int[] lineBreaks = parent.lines;
                int numLines = parent.sizeLines;
                int i;
                for (i = 0; i < numLines; i = i + 3){
                    // The third int of a line packs two 16-bit values whose sum is taken as the
                    // line height: 0x000A0014 gives 20 + 10 = 30.
                    int lineHeight = ((0xffff) & lineBreaks[i + 2]) + (lineBreaks[i + 2] >> 16);
                    // The limit uses startPos, the original page start, so the first line that
                    // would reach the page bottom stays on the next page.
                    if ((pos + lineHeight) >= (startPos + breakAfter)) return pos;
                    pos += lineHeight;
                }
                return pos;
            }
        }
        return pos;
    }
}
