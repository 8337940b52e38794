/*
 * Collects outline rectangles per owning box and draws each group as one merged outline. addBox
 * finds the ancestor box whose outline settings apply and files the rectangle under that box's
 * StyleNode. paint then, for each node, merges its rectangles into edges through LineComputer,
 * chains the edges into polygons with Polygons, and draws every polygon side with
 * CSSUtil.drawStyledLine at the node's width, style and color. paint ends by calling clear, so
 * rectangles must be added again before each paint.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A paint engine for CSSOutline properties.
 *
 */

class OutlinePainter {

    private LineComputer lineComputer;
    /**
     * Maps each owning CSSBox to its StyleNode, so rectangles from several boxes that share one
     * owner merge into a single outline.
     */
    private Hashtable styleNodes;

    /**
     * Translation summed by offset and added to each rectangle after addBox has stored it; clear
     * resets it to zero.
     */
    private int offsetX;
    private int offsetY;

    OutlinePainter(){
        lineComputer = new LineComputer(this);
        styleNodes = new Hashtable();
    }

    void clear(){
        lineComputer = new LineComputer(this);
        styleNodes = new Hashtable();
        offsetX = offsetY = 0;
    }

    boolean hasStyleNodes(){
        if (styleNodes.isEmpty())
            return false;
        else
            return true;
    }


    void paint(Graphics g) {
        if (hasStyleNodes()) {
            Enumeration nodeEnum = styleNodes.elements();
            int xofset;
            int yofset;

            while (nodeEnum.hasMoreElements()) {
                StyleNode node = (StyleNode) nodeEnum.nextElement();

                // linesOf also empties node.rectangles, so this paint consumes them.
                Vector lines = linesOf(node.rectangles);
                Polygons lPolys = new Polygons(this, lines);

                Vector v = lPolys.getPolygons();

                // A Polygons built from a null line list keeps a null polygon vector, and that
                // node draws nothing.
                if (v == null)
                    continue;

                Polygon poly = null;

                //set the color
                g.setColor(node.color);
                if (node.color == null)
                    g.setColor(Color.black);

                int width = node.width;
                int style = node.style;
                int j;

                for (j = 0; j < v.size(); j++) {

                    poly = (Polygon)v.elementAt(j);
                    Polygons p = new Polygons(this);
                    Vector PLines = p.toLines(poly);
                    Enumeration vEnum = PLines.elements();

                    while(vEnum.hasMoreElements()) {
                        MyLine line = null;
                        line = (MyLine)vEnum.nextElement();

                        int x1 = line.getP1().x;
                        int x2 = line.getP2().x;
                        int y1 = line.getP1().y;
                        int y2 = line.getP2().y;

                        xofset = 1;
                        yofset = 1;
                        width = node.width;
                        style = node.style;

                        // For widths above 1, probe one pixel right of a vertical side's midpoint
                        // or below a horizontal side's; if that pixel is inside the polygon, the
                        // extra strokes go left or up instead, away from the interior. A vertical
                        // side at x=10 with the interior to its right gets strokes at 10, 9 and 8
                        // for width 3.
                        if (width > 1) {
                            if (x1 == x2) {
                              if (poly.contains(x1+1, (y1+y2)/2))
                                  xofset = -1; //move left
                            }
                            else {
                                if (poly.contains((x1+x2)/2,y1+1))
                                    yofset = -1; //move up
                            }

                        }

                        // outset and inset styles
                        if (((style == 148) |
                             (style == 149))) {
                            // These locals shadow the fields of the same name; the single styled
                            // call is moved by the full width when the side was flipped left or
                            // up.
                            int offsetX = 0;
                            int offsetY = 0;
                            if (xofset == -1)
                                offsetX = -width;
                            if (yofset == -1)
                                offsetY = -width;

                            CSSUtil.drawStyledLine(g, x1+offsetX, y1+offsetY, x2+offsetX,
                            y2+offsetY, style, node.width);
                        }
                        else {
                            if (node.color == null)
                                g.setColor(Color.black);
                            else
                                g.setColor(node.color);
                            int max = width;
                            CSSUtil.drawStyledLine(g, x1, y1, x2, y2, node.style);

                            // Draws width-1 further strokes, each one pixel further out, and
                            // lengthens an end by a pixel only when the pixel beyond it is outside
                            // the polygon, which fills outer corners. Width 3 on (10,0)-(10,20)
                            // with the interior to the right adds x=9 over y -1..21 and x=8 over y
                            // -2..22 when those end pixels are outside.
                            for (int i=1; i<max; i++) {
                                if(x1 == x2) {
                                   x1 = x1 + 1*xofset;
                                   x2 = x2 + 1*xofset;

                                   if(y1 < y2){
                                     if(!poly.contains(x1, y1-1))
                                       y1--;
                                     if (!poly.contains(x2, y2+1))
                                       y2++;
                                   }
                                   else{
                                     if(!poly.contains(x1, y1+1))
                                       y1++;
                                     if (!poly.contains(x2, y2-1))
                                       y2--;
                                   }

                                  }
                                  else {
                                      y1 = y1 + 1*yofset;
                                      y2 = y2 + 1*yofset;

                                      if (x1<x2){
                                         if(!poly.contains(x1-1, y1))
                                           x1--;
                                         if (!poly.contains(x2+1, y2))
                                           x2++;
                                      }
                                      else{
                                         if(!poly.contains(x1+1, y1))
                                           x1++;
                                         if (!poly.contains(x2-1, y2))
                                           x2--;
                                      }
                                  }

                                  if (node.color == null)
                                      g.setColor(Color.black);
                                  else
                                      g.setColor(node.color);

                                  CSSUtil.drawStyledLine(g, x1, y1, x2, y2, node.style);
                            }

                        }
                    }
                    poly = null;
                }
             }
             styleNodes.clear();
        }

        // clear also drops the nodes, offsets and line computer, so a second paint without new
        // addBox calls draws nothing.
        this.clear();
    }


    /**
     * Records the rectangle (x, y, w, h) as part of the outline of the
     * enclosing box whose outline settings apply to the given box.
     */
    void addBox(CSSBox clipBox, int x, int y, int w, int h) {
        if (clipBox == null)
            return;

        // The search starts at the parent, so clipBox's own outline settings are never used.
        CSSBox boxToPaint = clipBox.parentBox;

        while ((boxToPaint.attribs.state & 2) != 0 && boxToPaint.attribs.outlineWidth == 0) {
          /* Walk up the parent chain until a box has a non-zero outline
             width or lacks the flag; that box owns the outline.
          */

          CSSBox b1 = boxToPaint.parentBox;
          boxToPaint = b1;
        }

        short type = boxToPaint.attribs.outlineStyle;
        // The value named color is the owner's outline width and becomes the StyleNode's width.
        int color = boxToPaint.attribs.outlineWidth;
        Color col = boxToPaint.attribs.outlineColor;

        if (col == null) col = Color.black;

        Rectangle rectangle = new Rectangle(x, y, w, h);
        StyleNode styleNode = null;
        if(styleNodes != null)
          styleNode = (StyleNode)styleNodes.get(boxToPaint);
        if (styleNode == null) {
          if (styleNodes == null)
            styleNodes = new Hashtable();
          styleNode = new StyleNode(this, boxToPaint, type, col, color);
          styleNodes.put(boxToPaint, styleNode);
        }
        styleNode.addPointer(rectangle);

        // The StyleNode holds this same Rectangle object, so the shift also moves the recorded
        // rectangle.
        rectangle.x += offsetX;
        rectangle.y += offsetY;
    }


    /**
     * Returns null when no style nodes exist; otherwise returns the merged edges after emptying
     * the given vector.
     */
    Vector linesOf(Vector vectorRec) {
        Vector lines = null;

        if(hasStyleNodes()) {
            Vector rects = lineComputer.rectangleLines(vectorRec);
            lines = lineComputer.mergeLines(rects);
            vectorRec.removeAllElements();
        }
        return lines;
    }


    void offset(int x, int y) {
        offsetX += x;
        offsetY += y;
    }
}
