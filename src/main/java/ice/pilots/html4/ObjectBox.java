/*
 * Hosts an embedded object, drawn by an ObjectPainter, as a box in the CSS layout tree.
 * layoutHeight sizes the object from the style attributes or from the painter's preferred size
 * scaled by zoom, and counts the entries that adjustLines later writes. paint places the object
 * vertically, draws it through the layout's callback and XOR-outlines any highlighted image-map
 * area. The vertical offset dy is set during paint and read by findAbsolutePosition, getBoxAt and
 * reqRepaint, so positions reflect the most recent paint. The box has no node of its own and
 * reports its parent's.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

public class ObjectBox extends CSSBox {
  /**
   * Gets colors in inherit and its size in layoutHeight, and is drawn through
   * cssLayout.paintCallback; dispose detaches it only while it still points back to this box.
   */
  private ObjectPainter painter;
  
  // width can be added to serve as the spacing for intertext
  private boolean includeOrigin = true;
  private boolean includeWidth = false;

  /**
   * Offset of the object within its line, written by paint; it stays 0 until the first paint.
   */
  private int dy;
  /**
   * Number of lineStack entries, computed by layoutHeight and returned unchanged by adjustLines.
   */
  private int itemCount;
  /**
   * Map area drawn highlighted by paint; set and cleared by handleAreaEvent and cleared by
   * dispose.
   */
  private DAreaElement activeArea;

  /*
    Checks if this box will be actually painted.
   */
  public boolean checkIfVisible() {
    // Walks from this box through every ancestor, and any box whose state lacks bit 1 makes the
    // object invisible.
    boolean visible = true;

    for (CSSBox targetBox = this; targetBox != null; targetBox = targetBox.parentBox) {
      if ((targetBox.attribs.state & 1) == 0) {
        visible = false;
        break;
      }
    }

    // Inside an inline, the box is hidden when any sibling has a higher zOrder; e.g. siblings with
    // zOrder 2 and 5 hide a box of zOrder 3, while a box of zOrder 5 stays visible.
    if (visible && parentBox instanceof InlineBox) {
      // find the maximum zOrder of children in this inline
      int maxZOrder = 0;
      for (CSSBox t = ((InlineBox) parentBox).first; t != null; t = t.next) {
        maxZOrder = Math.max(maxZOrder, t.attribs.zOrder);
      }
      // if the number isn't at least as big as this box, then
      // it's not visible.
      if (maxZOrder > attribs.zOrder) {
        visible = false;
      }
    }

    return visible;
  }

  ObjectBox(ObjectPainter painter, CSSLayout cssLayout) {
    super(cssLayout);
    this.painter = painter;
  }

  void inherit(CSSBox parent) {
    super.inherit(parent);
    // Shares the parent's attribs object, so later style reads such as fonts and sizes come from
    // the parent.
    attribs = parent.attribs;

    // Only non-null colors are pushed to the painter, so a missing color leaves the painter's
    // current one.
    Color fc = parent.attribs.color;
    if (fc != null) {
      painter.setForeground (fc);
    }

    Color bc = parent.attribs.backgroundColor;
    if (bc != null) {
      painter.setBackground (bc);
    }
  }

  void handleAreaEvent(DNode area, int what) {
    if (!(area instanceof DAreaElement)) {
      return;
    }

    // Code 22 clears and 21 sets the highlighted area, and other codes are ignored; both repaint
    // this box so paint adds or removes the outline.
    if (what == 22) {
      // clear the highlight
      activeArea = null;
      reqRepaint();
    } else if (what == 21) {
      // highlight this area
      activeArea = (DAreaElement)area;
      reqRepaint();
    }
  }

  private DMapElement getMapElement() {
    DNode node = getNode();

    // is this a normal element
    if (!(node instanceof DElement)) {
      return null;
    }

    DElement elem = (DElement)node;
    // Attribute 112 holds the map reference, and a value of length 0 or 1 yields no map.
    String name = elem.getAttribute(112);

    if (name != null  &&  name.length() > 1) {

      // Change "controller.html#map" to "map".
      int lastHash = name.indexOf("#");

      if (lastHash > 0) {
        name = name.substring(lastHash + 1);
      } else {
        // Map name in same file: "#map1" becomes "map1".
        name = name.substring(1);
      }

      DMapElement map = null;

      // A named item that is not a DMapElement counts as no map.
      try {
        map = (DMapElement)elem.doc.getMaps().namedItem(name);
      } catch (ClassCastException e) {
      }

      return map;
    }

    return null;
  }

  DNode getNode() {
    if (parentBox == null) {
      return null;
    }

    return parentBox.getNode();
  }

  DNode getNodeAt(int x, int y) {
    DMapElement map = getMapElement();

    // Areas are tested in order and the first one containing the point wins; with no map, or
    // outside every area, the parent's node is returned.
    if (map != null) {
      for (int i=0; i < map.getAreas().getLength(); i++) {
        DAreaElement area = (DAreaElement)map.getAreas().item(i);

        if (area.containsPoint(x, y, width, height)) {
          return area;
        }
      }
    }

    return getNode();
  }

  public void findAbsolutePosition(Point p) {
    // Adds only this box's vertical offset and leaves x to the ancestors.
    p.y += dy;

    if (parentBox != null) {
      parentBox.findAbsolutePosition(p);
    }
  }

  void findBoundingBox(Rectangle bounds) {
    Point loc = new Point();
    findAbsolutePosition(loc);

    bounds.x = loc.x;
    bounds.y = loc.y;
    bounds.width = width;
    bounds.height = height;
  }

  CSSBox getBoxAt(int x, int y, Point offset) {
    // Makes the point relative to the painted object's top; this box is the hit, with no deeper
    // search.
    offset.x = x;
    // the object is painted dy below the top of its line
    offset.y = y - dy;
    return this;
  }

  void dispose() {
    super.dispose();
    activeArea = null;

    // A painter that has already been given to another box keeps that link.
    if (painter != null  &&  painter.getBox() == this) {
      painter.setBox(null);
      painter = null;
    }
  }


  int layoutHeight() {
    // The fonts are compared by reference, so a Component painter is updated only when it holds a
    // different font object.
    if (painter instanceof Component && ((Component)painter).getFont() != attribs.getFont()) {
      ((Component)painter).setFont(attribs.getFont());
    }

    // Percentage sizes resolve against the nearest BlockBox ancestor, not the direct parent, or
    // stay fixed when none exists.
    CSSBox parentBox = this.parentBox;

    while (parentBox != null  &&  !(parentBox instanceof BlockBox)) {
      parentBox = parentBox.parentBox;
    }

    final int prefWidth = painter.getPrefWidth();
    final int prefHeight = painter.getPrefHeight();

    // An explicit width is a percentage of that block's width when flag 0x100000 is set, and fixed
    // otherwise; without one, the preferred width is scaled by zoom/256 (120 at zoom 384 gives
    // 180), or 50 if the painter reports none.
    if (attribs.width >= 0) {
      if (parentBox != null  &&  (attribs.flags & 0x100000) != 0) {
        width = attribs.width * parentBox.width / 100;
        this.contentWidth = width;
      } else {
        width = attribs.width;
        this.contentWidth = width;
      }
    } else {
      if (prefWidth > 0) {
        width = prefWidth * cssLayout.zoom >> 8;
        this.contentWidth = width;
      } else {
        width = 50;
        this.contentWidth = width;
      }
    }

    // Height follows the same pattern with flag 8, but a percentage falls back to the zoomed
    // preferred height and then to 10 when the block's height is negative.
    if (attribs.height >= 0) {
      if (parentBox != null  &&  (attribs.flags & 8) != 0) {
        if (parentBox.height >= 0) {
          height = attribs.height * parentBox.height / 100;
        } else if (prefHeight > 0) {
          height = prefHeight * cssLayout.zoom >> 8;
	} else {
          height = 10;
        }
      }
      else
      {
        height = attribs.height;
      }
    }
    else
    {
      if (prefHeight > 0)
      {
        height = prefHeight * cssLayout.zoom >> 8;
      }
      else
      {
        height = 50;
      }
    }

    // When only one dimension is explicit, the other becomes the zoomed preferred size, even if
    // that is 0 and a default had been picked above.
    if (attribs.height >= 0  &&  attribs.width < 0) {
      contentWidth = width = prefWidth * cssLayout.zoom >> 8;
    } else if (attribs.width >= 0  && attribs.height < 0) {
      height = prefHeight * cssLayout.zoom >> 8;
    }

    painter.setPainterSize(width, height);
    // One entry for the origin and one for the width; state bit 4 turns both off for good, since
    // nothing here sets them back.
    itemCount = 0;
    
    if ((attribs.state & 4) != 0) {
      includeWidth = false;
      includeOrigin = false;
    }

    if (includeOrigin) {
      itemCount++;
    }
    if (includeWidth) {
      itemCount++;
    }

    return itemCount;
  }
  
  /**
   * Writes at most itemCount entries starting at spaceCount, so layoutHeight must run first and
   * lineStack needs room for them. The return value is itemCount, not the new index.
   */
  int adjustLines(int[] lineStack, int spaceCount) {
    if (includeOrigin) {
      lineStack[spaceCount++] = 0;
    }
    if (includeWidth) {
      lineStack[spaceCount++] = width;
    }
    return itemCount;
  }


  /*
   * Position of this box's point on the baseline. A packed int: height (lower 16 bits) and
   * advance (upper 16 bits).
   */
  int measure(int workingWidth, int spaceUsed) {
    // Both arguments are ignored; e.g. marginTop 4, height 30 and marginLeft 2 return (2 << 16) +
    // 34, and a height part above 65535 spills into the advance half.
    int heightPlace = attribs.marginTop+height;
    int advancePlace = attribs.marginLeft;
    return (advancePlace<<16) + heightPlace;
  }

  /**
   * Paints the object aligned vertically according to the parent's
   * attributes, then the highlighted area and the focus, if any.
   */
  void paint(Graphics g, int x, int y, int attribSize, int baseline) {
    // Alignment comes from the parent's attribs, which shadow the field here, so parentBox must be
    // set.
    CSSAttribs attribs = parentBox.attribs;

    // By default the bottom sits on the baseline, verticalAlign 16 puts the object at the top, and
    // 17 puts its bottom at baseline plus attribSize; baseline 40, height 30 and attribSize 10
    // give dy 10, 0 or 20.
    this.dy = baseline - height;

    if (attribs.verticalAlign == 16) {
      dy = 0;
    } else if (attribs.verticalAlign == 17) {
      dy = baseline + attribSize - height;
    }

    // The child Graphics is translated and clipped to the object, so area coordinates in paintArea
    // are relative to its corner.
    Graphics g1 = g.create(x, dy, width, height);
    cssLayout.paintCallback(g1, painter);

    if (activeArea != null) {
      paintArea(g1, activeArea);
    }

    g1.dispose();

    // State bit 2 on the parent registers this rectangle with the outline painter.
    if ((attribs.state & 2) != 0) {
      cssLayout.outlinePainter.addBox(this, x, dy, width, height);
    }
  }

  public void invalidate() {
    super.invalidate();
  }
  public void reqReflow() {
    super.reqReflow();
  }
  public void reqRepaint() {
    // Repaints the box grown by repaintMargin on each side, and does nothing without a layout or
    // GUI.
    Point pos = new Point();
    findAbsolutePosition(pos);

    if (cssLayout != null  &&  cssLayout.gui != null) {
      int margin = cssLayout.repaintMargin;
      cssLayout.gui.reqRepaint(pos.x - margin, pos.y - margin,
                                          width + 2 * margin, height + 2 * margin);
    }
  }

  /*
   * @return The nearest ScrollBox ancestor above the direct parent of
   * this box, or null if there is none.
   */
  public ScrollBox getAncestorScrollBox () {
    // Starts at the grandparent, so a ScrollBox that is the direct parent is skipped; getScrollBox
    // covers that case.
    CSSBox scan = parentBox;
    if (scan == null) {
      return null;
    }
    scan = scan.parentBox;
    while (scan != null) {
      if (scan instanceof ScrollBox) {
        return (ScrollBox)scan;
      }
      scan = scan.parentBox;
    }
    return null;
  }
  public ScrollBox getScrollBox () {
    if (parentBox instanceof ScrollBox) {
      return (ScrollBox) parentBox;
    }
    return null;
  }

  public ObjectPainter getObjectPainter() {
    return painter;
  }

  /*
   * Paints the area of an image element.
   */
  private void paintArea(Graphics g, DAreaElement area) {
    // Nothing is drawn if the coordinates fail to parse.
    if (!area.parseCoords()) {
      return;
    }

    int[] coord = area.coordValues;
    final String shape = area.getShape();

    // In XOR mode light-gray and black pixels are swapped, so the outline contrasts with the image
    // beneath.
    g.setColor(Color.lightGray);
    g.setXORMode(Color.black);

    // A missing shape counts as rect, and a negative coordinate is a percentage of the box size:
    // -25 on a box 200 wide gives 50.
    if (shape == null || shape.equalsIgnoreCase("rect") ) {
      int x1 = coord[0];
      if (x1 < 0) {
        x1 = -x1 * width / 100;
      }

      int y1 = coord[1];
      if (y1 < 0) {
        y1 = -y1 * height / 100;
      }

      int x2 = coord[2];
      if (x2 < 0) {
        x2 = -x2 * width / 100;
      }

      int y2 = coord[3];
      if (y2 < 0) {
        y2 = -y2 * height / 100;
      }
      g.drawRect(x1, y1, x2 - x1, y2 - y1);

    } else if (shape.equalsIgnoreCase("circle") ) {
      int x = coord[0];
      if (x < 0) {
        x = -x * width / 100;
      }

      int y = coord[1];
      if (y < 0) {
        y = -y * height / 100;
      }

      // A percentage radius uses the smaller side; -10 on a 200 by 80 box gives 8.
      int r = coord[2];
      if (r < 0) {
        if (width < height) {
          r = -r * width / 100;
        } else {
          r = -r * height / 100;
        }
      }
      g.drawOval(x - r, y - r, r * 2, r * 2);

    } else if (shape.equalsIgnoreCase("poly") || shape.equalsIgnoreCase("polygon")) {
      // Draws edges between consecutive points, read as pairs, then closes the shape back to the
      // first point.
      int i = 0;
      int fx, fy;

      int x1 = coord[0];
      if (x1 < 0) {
        x1 = -x1 * width / 100;
      }
      int y1 = coord[1];
      if (y1 < 0) {
        y1 = -y1 * height / 100;
      }
      fx = x1;
      fy = y1;
      i += 2;

      while (i < coord.length) {
        int x2 = coord[i];
        if (x2 < 0) {
          x2 = -x2 * width / 100;
        }
        i++;

        int y2 = coord[i];
        if (y2 < 0) {
          y2 = -y2 * height / 100;
        }
        i++;

        g.drawLine(x1, y1, x2, y2);
        x1 = x2; y1 = y2;
      }
      g.drawLine(x1, y1, fx, fy);
    }
  }

  /**
   * Resolves coordinates as paintArea does, then offsets this box's absolute bounds by the area's
   * extent; bounds stays unchanged when parsing fails or the shape is unknown.
   */
  void findBoundingBox(Rectangle bounds, DAreaElement area) {
    if (!area.parseCoords()) {
      return;
    }

    final String shape = area.getShape();

    if (shape == null || shape.equalsIgnoreCase("rect")) {
      int x1 = area.coordValues[0];
      if (x1 < 0) {
        x1 = -x1 * width / 100;
      }

      int y1 = area.coordValues[1];
      if (y1 < 0) {
        y1 = -y1 * height / 100;
      }

      int x2 = area.coordValues[2];
      if (x2 < 0) {
        x2 = -x2 * width / 100;
      }

      int y2 = area.coordValues[3];
      if (y2 < 0) {
        y2 = -y2 * height / 100;
      }

      findBoundingBox(bounds);
      bounds.x += x1;
      bounds.y += y1;
      bounds.width = x2 - x1;
      bounds.height = y2 - y1;

    } else if (shape.equalsIgnoreCase("circle")) {
      int x = area.coordValues[0];
      if (x < 0) {
        x = -x * width / 100;
      }

      int y = area.coordValues[1];
      if (y < 0) {
        y = -y * height / 100;
      }

      int r = area.coordValues[2];
      if (r < 0) {
        if (width < height) {
          r = -r * width / 100;
        } else {
          r = -r * height / 100;
        }
      }

      findBoundingBox(bounds);
      bounds.x += x - r;
      bounds.y += y - r;
      bounds.width = 2*r;
      bounds.height = 2*r;

    } else if (shape.equalsIgnoreCase("poly") || shape.equalsIgnoreCase("polygon")) {
      int i = 0;

      int x1 = area.coordValues[i++];
      if (x1 < 0) {
        x1 = -x1 * width / 100;
      }
      int y1 = area.coordValues[i++];
      if (y1 < 0) {
        y1 = -y1 * height / 100;
      }

      int minX = x1;
      int maxX = x1;
      int minY = y1;
      int maxY = y1;

      while (i < area.coordValues.length) {
        int x2 = area.coordValues[i++];
        if (x2 < 0) {
          x2 = -x2 * width / 100;
        }

        int y2 = area.coordValues[i++];
        if (y2 < 0) {
          y2 = -y2 * height / 100;
        }

        // Both extremes start at the first point, so a value below minX cannot also exceed maxX
        // and one branch suffices.
        if (x2 < minX) {
          minX = x2;
        } else if (x2 > maxX) {
          maxX = x2;
        }

        if (y2 < minY) {
          minY = y2;
        } else if (y2 > maxY) {
          maxY = y2;
        }
      }

      findBoundingBox(bounds);
      bounds.x += minX;
      bounds.y += minY;
      bounds.width = maxX-minX;
      bounds.height = maxY-minY;
    }
  }
}
