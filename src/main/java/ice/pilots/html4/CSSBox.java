/*
 * Base class for the boxes of a CSS layout tree. Each box links to its layout, parent, next
 * sibling, element and attribute set, and most layout and paint hooks are empty defaults that
 * return nothing or this box. Events, propagate calls, invalidation and absolute-position lookups
 * all walk up the parentBox chain, while reflow and repaint requests go to the layout's gui. The
 * painting helpers fill or tile the background clipped to a rectangle, optionally pinned to the
 * scroll position, and draw the four borders with slanted corner joints. As the ImageObserver for
 * its background image, the box swaps small loaded images for a pre-tiled copy and asks for a
 * repaint.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

abstract class CSSBox implements ImageObserver
{
  /**
   * Values returned by getType; the base class reports TYPE_INLINE.
   */
  static final int TYPE_INLINE = 0;
  static final int TYPE_BLOCK = 1;
  static final int TYPE_FLOAT = 2;
  
  protected CSSLayout cssLayout;
  protected CSSBox parentBox;
  protected CSSBox next;
  protected DElement element;
  CSSAttribs attribs;
  byte kind;
  
  int order; 
  int cacheMark;
  /**
   * Reset to 0 on this box and every ancestor by invalidate.
   */
  int cacheState;
  
  int contentWidth;
  /**
   * Border-box size; for inline-level boxes width is the inline advance.
   */
  int width, height;
  /**
   * Measured content widths; minWidth above 0 means measure has run.
   */
  int minWidth, maxWidth;
  int minHeight, maxHeight;
  /**
   * Pseudo-element the box was made for (set by the matcher).
   */
  int pseudo;
  
  /**
   * Offset of this box inside its parent; findAbsolutePosition adds these up along the parent
   * chain.
   */
  int ox, oy;
  int marginTop;
  int marginLeft;
  
  void reset() {}
  boolean isReplaced() { return false;}
  CSSBox getNextBox() { return null;}
  protected final boolean isVisible()
  {
    // Only bit 1 of the state decides visibility; other bits are ignored here.
    if((attribs.state & 1) == 0)
      return false;
    return true;
  }
  
  protected void verify_text_align()
  {
    if(attribs.textAlign == 15 && attribs.direction == 1)
      attribs.textAlign = 3;
  }

  protected CSSBox(DElement element, CSSAttribs attribs, CSSLayout cssLayout)
  {
    this.element = element;
    this.attribs = attribs;
    this.cssLayout = cssLayout;
  }
  
  protected CSSBox(CSSLayout cssLayout)
  {
    this.cssLayout = cssLayout;
  }
  
  /**
   * Only the layout, parent and sibling links are cleared; element and attribs stay set. reqReflow
   * then does nothing, and reqRepaint fails inside its own catch.
   */
  void dispose()
  {
    parentBox = null;
    cssLayout = null;
    next = null;
  }
  
  void setParent(CSSBox parentBox)
  {
    this.parentBox = parentBox;
  }
  
  /**
   * Returns the box that now holds the child.
   */
  CSSBox addChild(CSSBox child)
  {
    // The base box ignores the child and returns itself, so the caller keeps adding to the same
    // box.
    return this;
  }
  
  CSSBox appendChild(CSSBox child)
  {
    return addChild(child);
  }
  
  /**
   * Called once the children are built.
   */
  void finishBox()
  {
  }
  
  boolean isPositioned()
  {
    return false;
  }
  
  /**
   * Computes minWidth and maxWidth.
   */
  void measure()
  {
  }
  
  /**
   * The event goes up to the box that reacts to it, such as the inline box of a link.
   */
  void handleEvent(int type)
  {
    if(parentBox != null)
      parentBox.handleEvent(type);
  }
  
  void inherit(CSSBox box)
  {
  }
  
  /**
   * The nearest block box from this box up.
   */
  BlockBox getContainingBlock()
  {
    CSSBox box = this;
    // The search starts at this box, so a BlockBox returns itself; if no box up the chain is a
    // BlockBox the cast of null returns null.
    while(box != null && !(box instanceof BlockBox))
      box = box.parentBox;
    return (BlockBox) box;
  }
  
  final CSSBox getParentBox()
  {
    return parentBox;
  }
  
  CSSBox getFirstChild()
  {
    return null;
  }
  
  int getType()
  {
    return TYPE_INLINE;
  }
  
  /**
   * Clears the cache state and measured widths on this box and every ancestor, so the next layout recomputes them.
   */
  void invalidate()
  {
    CSSBox box = this;
    while(box != null)
    {
      box.cacheState = 0;
      // A minWidth of 0 marks the widths as not measured, so measure runs again.
      box.minWidth = 0;
      box = box.parentBox;
    }
  }
  
  CSSBox getBoxAt(int x, int y, Point p)
  {
    // The base box is a leaf: it copies the coordinates unchanged into p and answers itself.
    p.x = x;
    p.y = y;
    return this;
  }
  
  void propagate(int whatever)
  {
    if(parentBox != null)
      parentBox.propagate(whatever);
  }
  
  void findAbsolutePosition(Point p)
  {
    // The caller's starting value of p is kept and added to, so it must start at zero for a plain
    // page position. For example, a box with ox 10 inside a parent with ox 5 under a root at 0
    // gives p.x = 15.
    p.x += ox;
    p.y += oy;
    if(parentBox != null)
      parentBox.findAbsolutePosition(p);
  }
  
  void getAbsolutePosition(Point p)
  {
    // p is not reset here either; the offsets are added to whatever p already holds.
    findAbsolutePosition(p);
  }
  
  void findBoundingBox(Rectangle r)
  {
  }
  
  DNode getNode()
  {
    return null;
  }
  
  int layoutHeight()
  {
    return 0;
  }
  
  int adjustLines(int offset[], int i)
  {
    return 0;
  }
  
  int measure(int offset, int limit)
  {
    return 0;
  }
  
  void paint(Graphics flip_g, int xOff, int yOff, int memWidth, int memHeight)
  {
  }
  
  void update()
  {
  }
  
  void layout(int width, int height, FloatManager fm)
  {
  }
  
  void paint(Graphics g)
  {
  }
  
  CSSBox select(CSSBox hint)
  {
    return this;
  }

  void reqReflow()
  {
    // Without a layout or gui the request is dropped silently.
    if(cssLayout != null)
    {
      if(cssLayout.gui != null)
        cssLayout.gui.reqReflow();
    }
  }

  void reqRepaint()
  {
    // Any exception, such as a null layout or gui after dispose, is swallowed, so a failed repaint
    // request never reaches the caller.
    try
    {
      // The top box's background covers the whole view, also below a short document.
      if(cssLayout.topBox == this)
      {
        cssLayout.gui.reqRepaint();
        return;
      }
      Rectangle r = new Rectangle();
      // The base findBoundingBox leaves r empty, and a zero width means nothing is repainted.
      findBoundingBox(r);
      if(r.width == 0)
        return;
      int margin = cssLayout.repaintMargin;
      // The area grows by the margin on every side plus one pixel; r = (10,20,100,50) with margin
      // 2 asks for (8,18,105,55).
      cssLayout.gui.reqRepaint(r.x - margin, r.y - margin, r.width + 1 + 2 * margin, r.height + 1 + 2 * margin);
    }
    catch(Exception e) {}
  }
  
  public String toString()
  {
    DNode node = getNode();
    String nodeInfo;
    if(node == null)
      nodeInfo = "NoNode";
    else
      nodeInfo = node.toString();
    return super.toString() + "[" + nodeInfo + "]";
  }

  // backgroundRepeat bits: 1 = single tile horizontally, 2 = single tile vertically,
  // 4 = fixed to the viewport, 8 = image has been pre-tiled
  protected void paintBackground(Graphics g, 
                                 Rectangle clip, 
                                 int x, int y, 
                                 int width, int height, 
                                 int viewH)
  {
    Color bg = attribs.backgroundColor;
    Image bgi = null;
    if(attribs.backgroundImage != null && attribs.backgroundImage instanceof Image)
      bgi = (Image) attribs.backgroundImage;
    // The top box takes over the first child's background image, flags and color and clears them
    // on the child, so the child does not paint them a second time. It falls back to white, and
    // the stored color makes later calls skip this step.
    if(cssLayout.topBox == this)
    {
      CSSBox root = getFirstChild();
      if((bg == null) && (bgi == null) && (root != null))
      {
        Object obj = root.attribs.backgroundImage;
        if((obj != null) && (obj instanceof Image))
        {          
          bgi = (Image) obj;
          // Loading starts with this box as observer, so updates for the moved image arrive in
          // imageUpdate.
          Toolkit.getDefaultToolkit().prepareImage(bgi, -1, -1, this);
          root.attribs.backgroundImage = null;
          attribs.backgroundFlags = root.attribs.backgroundFlags;
          root.attribs.backgroundFlags = 0;
          attribs.backgroundImage = bgi;
        }
      }
      if((bg == null) && (root != null))
      {
        bg = root.attribs.backgroundColor;
        root.attribs.backgroundColor = null;
      }
      if(bg == null)
        bg = Color.white;
      attribs.backgroundColor = bg;
    }
        
    // Cuts the area to the clip rectangle. With clip (0,0,100,100), x = -10 and width 50, the
    // result is x = 0 and width 40.
    if(clip.x + clip.width < x + width)
      width = clip.x + clip.width - x;
    if(clip.y + clip.height < y + height)
      height = clip.y + clip.height - y;
    if(clip.x > x)
    {
      width -= clip.x - x;
      x = clip.x;
    }
    if(clip.y > y)
    {
      height -= clip.y - y;
      y = clip.y;
    }
    
    if(bgi != null)
    {
      Image bgiSrc = bgi;
      int bgiw0 = bgiSrc.getWidth(this);
      int bgih0 = bgiSrc.getHeight(this);
      
      // Width or height below 1 (for example -1 while the size is unknown) means the image cannot
      // be tiled yet, so only the color is painted.
      if((bgiw0 < 1) || (bgih0 < 1))
      {
        if(bg != null)
        {
          g.setColor(bg);
          g.fillRect(x, y, width, height);          
        }
        return;
      }
      
      // When tiling is limited to one tile in a direction, the tiles leave gaps, so the color is
      // filled first. Otherwise drawImage with bg fills the transparent pixels of each tile.
      if((bg != null) && ((attribs.backgroundFlags & 3) != 0))
      {
        g.setColor(bg);
        g.fillRect(x, y, width, height);
      }
    
      // Images smaller than 32 px either way with no flags are not drawn until imageUpdate
      // replaces them with a pre-tiled copy, which sets bit 8.
      if((bgiw0 < 32 || bgih0 < 32) && attribs.backgroundFlags == 0)
        return;
    
      boolean scaled = false;
      int bgiw = bgiw0;
      int bgih = bgih0;
      // Zoom is fixed point, with 256 as scale 1; sizes are scaled by (size * zm) >> 8.
      int zm = cssLayout.getZoom();
      if(zm != 256)
      {
        scaled = true;
        // Keeps the shorter side at least about 64 px after zooming. A 20x40 image at zm 128 would
        // be 10 px wide, so zm becomes 16384 / 20 = 819 and the tile becomes 63x127.
        if(bgih0 > bgiw0)
        {
          if(((bgiw0 * zm) >> 8) < 64)
            zm = 16384 / bgiw0;
        }
        else
        {
          if(((bgih0 * zm) >> 8) < 64)
            zm = 16384 / bgih0;
        }
        bgiw = (bgiw0 * zm) >> 8;
        bgih = (bgih0 * zm) >> 8;
      }
      int pw = bgiw;
      int ph = bgih;
            
      // Aligns the first tile to a multiple of the tile size, so tiles line up across separate
      // paint calls; x = 70 and pw = 32 give xsta = 64.
      int xsta = -x % pw + x;
      int ysta = -y % ph + y;
    
      Point mLocation;
      // For fixed backgrounds the tile grid is placed from the box's absolute position less the
      // scroll position, shifted by viewH, so the tiles stay put while the page scrolls. A single
      // tile that lies before the painted area means nothing is drawn.
      if((attribs.backgroundFlags & 4) != 0)
      {
        mLocation = new Point();
        Point vLocation = new Point();
        if(cssLayout != null && cssLayout.gui != null)
          cssLayout.gui.getScrollPosition(vLocation);
        Point cLocation = new Point();
        findAbsolutePosition(cLocation);
        if(((attribs.backgroundFlags & 1) != 0) && cLocation.x + x - vLocation.x >= pw)
          return;
        if(((attribs.backgroundFlags & 2) != 0) && cLocation.y + y - vLocation.y >= ph)
          return;
        mLocation.x = -vLocation.x;
        mLocation.y = -vLocation.y - viewH;
        findAbsolutePosition(mLocation);
        xsta = (-mLocation.x - x) % pw + x;
        ysta = (-mLocation.y - y) % ph + y;
      }
      else 
      {        
        // For a single tile in a direction, an area starting at or past one tile size from the
        // origin cannot reach the tile, so nothing is drawn.
        if(((attribs.backgroundFlags & 1) != 0) && x >= pw)
          return;
        if(((attribs.backgroundFlags & 2) != 0) && y >= ph)
          return;
      }
      int px = xsta;
            
      // The copy clips drawing to the area, so tile positions are given relative to (x, y); it is
      // disposed after the loops.
      Graphics photoGraphics = g.create(x, y, width, height);
      
      for(int py = ysta; py < y + height; py += ph)
      {
        px = xsta;
        for(; px < x + width; px += pw)
        {
          if(scaled)
          {
            if(bg != null)
              photoGraphics.drawImage(bgiSrc, px - x, py - y, bgiw, bgih, bg, this);
            else
              photoGraphics.drawImage(bgiSrc, px - x, py - y, bgiw, bgih, this);
          }
          else
          {
            if(bg != null)
              photoGraphics.drawImage(bgiSrc, px - x, py - y, bg, this);
            else
              photoGraphics.drawImage(bgiSrc, px - x, py - y, this);
          }
          // Bits 1 and 2 stop after the first tile in a row or the first row.
          if((attribs.backgroundFlags & 1) != 0)
            break;
        }
        if((attribs.backgroundFlags & 2) != 0)
          break;
      }
      
      photoGraphics.dispose();
    }
    else
    {
      if(bg != null)
      {
        g.setColor(bg);
        g.fillRect(x, y, width, height);
      }
      return;
    }
  }
    
  public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h)
  {
    CSSAttribs a = attribs;
    CSSLayout layout = cssLayout;

    // Returns true to keep getting updates and false to stop them. Only updates for the current
    // background image that carry no abort or error are processed; anything else drops the
    // background image and repaints.
    if(((flags & (ABORT | ERROR)) == 0)
    && (a.backgroundImage == img))
    {
      // A complete image is replaced by its tiled copy when scaleImage makes one, and no further
      // updates are needed.
      if((flags & ALLBITS) != 0)
      {
        if(layout != null && layout.gui != null && a != null)
        {
          Image tiled = scaleImage(img);
          if(tiled != null)
          {
            a.backgroundFlags |= 8;
            a.backgroundImage = tiled;
          }
        }
        reqRepaint();
        return false;
      }
      else if(((flags & FRAMEBITS) != 0))
      {        
        Image tiled = null;
        if(layout != null && layout.gui != null && a != null)
        {
          tiled = scaleImage(img);
          if(tiled != null)
          {
            a.backgroundFlags |= 8;
            a.backgroundImage = tiled;
          }
        }
        reqRepaint();
        // For animation frames, updates continue only while no tiled copy was made, the layout
        // exists and it still has pending images.
        if((tiled != null) || (layout == null) || (layout.hasPendingImages == false)) 
            return false;
      }
      return true;
    }
    if(a != null)
    {
      a.backgroundImage = null;
      reqRepaint();
    }
    return false;
  }

  /**
   * Returns null when the size is unknown or both sides are at least 32 px. Otherwise the image is
   * repeated so that each axis that tiles reaches at least 64 px; a 40x20 image becomes 80x80,
   * using hm = 2 and vm = 4. An axis limited to one tile is not repeated.
   */
  private final Image scaleImage(Image img)
  {
    int width = img.getWidth(null);
    int height = img.getHeight(null);
    if(width <= 0 || height <= 0)
      return null;
    if(width >= 32 && height >= 32)
      return null;
    int hm = 1;
    int vm = 1;
    if(width < 64 && (attribs.backgroundFlags & 1) == 0)
      hm = 1 + 63 / width;
    if(height < 64 && (attribs.backgroundFlags & 2) == 0)
      vm = 1 + 63 / height;
    // Needs cssLayout.gui to be non-null; both callers check this first.
    Image h = cssLayout.gui.createImage(hm*width, vm*height);
    Graphics g = h.getGraphics();
    for(int j = 0; j < vm; j++)
      for(int i = 0; i < hm; i++)
        g.drawImage(img, i*width, j*height, null);
    g.dispose();

    return h;
  }

  // border styles 154 and 155 are shaded; without a border colour they take the nearest background colour
  protected void paintBorders(Graphics g,
                              Rectangle clip,
                              int x, int y, 
                              int width, int height,
                              boolean drawTop, 
                              boolean drawBottom, 
                              boolean drawLeft, 
                              boolean drawRight)
  {
    // Each side is drawn only if its band overlaps the clip. The top border is drawn as borderTop
    // one-pixel lines starting at y.
    if(drawTop && y + attribs.borderTop > clip.y && y < clip.y + clip.height)
    {
      Color bc = attribs.borderColorTop;
      // Shaded styles without a border color take the nearest background color found up the parent
      // chain, else the text color. The result is written back to attribs, so later paints skip
      // this search.
      if(bc == null && ((attribs.borderTopStyle == 154)
      || (attribs.borderTopStyle == 155)))
      {
        CSSBox ba = this;
        while(ba != null && bc == null)
        {
          bc = ba.attribs.backgroundColor;
          ba = ba.parentBox;
        }
      }
      if(bc == null)
        bc = attribs.color;
      attribs.borderColorTop = bc;
      // NO_COLOR paints nothing for this side.
      if(bc != CSSAttribs.NO_COLOR)
      {
        // Style 154 darkens the top and left sides and lightens the bottom and right sides; style
        // 155 does the reverse.
        if(attribs.borderTopStyle == 154)
          bc = darkenColor(bc);
        else if(attribs.borderTopStyle == 155)
          bc = lightenColor(bc);
        
        g.setColor(bc);
        for(int i = 0; i < attribs.borderTop; i++)
          g.drawLine(x, y + i, x + width - 1, y + i);
      }
    } 
    if(drawBottom && y + height > clip.y && y + height - attribs.borderBottom < clip.y + clip.height)
    {
      Color bc = attribs.borderColorBottom;
      if(bc == null && ((attribs.borderBottomStyle == 154)
      || (attribs.borderBottomStyle == 155)))
      {
        CSSBox ba = this;
        while(ba != null && bc == null)
        {
          bc = ba.attribs.backgroundColor;
          ba = ba.parentBox;
        }
      }
      if(bc == null)
        bc = attribs.color;
      attribs.borderColorBottom = bc;
      if(bc != CSSAttribs.NO_COLOR)
      {
        if(attribs.borderBottomStyle == 154)
          bc = lightenColor(bc);
        else if(attribs.borderBottomStyle == 155)
          bc = darkenColor(bc);

        g.setColor(bc);
        // Draws the lines from y + height - borderBottom down to y + height - 1.
        for(int i = attribs.borderBottom; i > 0; i--)
          g.drawLine(x, y + height - i, x + width - 1, y + height - i);
      }          
    }
    if(drawLeft)
    {
      Color bc = attribs.borderColorLeft;
      if(bc == null && ((attribs.borderLeftStyle == 154)
      || (attribs.borderLeftStyle == 155)))
      {
        CSSBox ba = this;
        while(ba != null && bc == null)
        {
          bc = ba.attribs.backgroundColor;
          ba = ba.parentBox;
        }
      }
      if(bc == null)
        bc = attribs.color;
      attribs.borderColorLeft = bc;
      if(bc != CSSAttribs.NO_COLOR)
      {
        if(attribs.borderLeftStyle == 154)
          bc = darkenColor(bc);
        else if(attribs.borderLeftStyle == 155)
          bc = lightenColor(bc);

        g.setColor(bc);
        int lineWidth = attribs.borderLeft;
        int yFrom = y;
        int yTo = y + height;
        // The vertical extent is cut to the clip widened by the line width, so long borders are
        // not drawn far outside the clip.
        if(yFrom < clip.y - lineWidth)
          yFrom = clip.y - lineWidth;
        if(yTo > clip.y + clip.height + lineWidth)
          yTo = clip.y + clip.height + lineWidth;
        int yh = 0;
        int yl = 0;
        int dyh = 0;
        int dyl = 0;

        // The slant step is in 16.16 fixed point: column i starts yh >> 16 pixels lower, which
        // joins the side diagonally with the top border. With borderTop 4 and borderLeft 2, dyh =
        // 131072, so column 1 starts 2 px down.
        if(drawTop)
          dyh = (attribs.borderTop << 16) / lineWidth;
        if(drawBottom)
          dyl = (attribs.borderBottom << 16) / lineWidth;
        for(int i = 0; i < lineWidth; i++, yh += dyh, yl += dyl)
          g.drawLine(x + i, yFrom + (yh >> 16), x + i, yTo - (yl >> 16) - 1);
      }
    }
    if(drawRight)
    {
      Color bc = attribs.borderColorRight;
      if(bc == null && ((attribs.borderRightStyle == 154)
      || (attribs.borderRightStyle == 155)))
      {
        CSSBox ba = this;
        while(ba != null && bc == null)
        {
          bc = ba.attribs.backgroundColor;
          ba = ba.parentBox;
        }
      }
      if(bc == null)
        bc = attribs.color;
      attribs.borderColorRight = bc;
      if(bc != CSSAttribs.NO_COLOR)
      {
        if(attribs.borderRightStyle == 154)
          bc = lightenColor(bc);
        else if(attribs.borderRightStyle == 155)
          bc = darkenColor(bc);

        g.setColor(bc);
        int lineWidth = attribs.borderRight;
        int yFrom = y;
        int yTo = y + height;
        if(yFrom < clip.y - lineWidth)
          yFrom = clip.y - lineWidth;
        if(yTo > clip.y + clip.height + lineWidth)
          yTo = clip.y + clip.height + lineWidth;
        int yh = 0;
        int yl = 0;
        int dyh = 0;
        int dyl = 0;

        if(drawTop)
          dyh = (attribs.borderTop << 16) / lineWidth;
        if(drawBottom)
          dyl = (attribs.borderBottom << 16) / lineWidth;
        // Mirrors the left side, with column i at x + width - 1 - i counting inward from the right
        // edge.
        for(int i = 0; i < lineWidth; i++, yh += dyh, yl += dyl)
          g.drawLine(x + width - i - 1, yFrom + (yh >> 16), x + width - i - 1, yTo - (yl >> 16) - 1);
      }
    }
  }

  private final Color darkenColor(Color color)
  {
    // Black and white both map to gray; any other color uses Color.darker.
    if(color.equals(Color.black))
      return Color.gray;
    else if(color.equals(Color.white))
      return Color.gray;
    return color.darker();
  }

  private final Color lightenColor(Color color)
  {
    int r = color.getRed();
    int g = color.getGreen();
    int b = color.getBlue();
    // Pure black and pure white lighten to lightGray.
    if(r == 0 && g == 0 && b == 0)
      return Color.lightGray;
    if(r == 255 && g == 255 && b == 255)
      return Color.lightGray;

    // Each channel becomes (c * 3) >> 1, capped at 255; (100,50,0) becomes (150,75,0).
    r = (r << 1) + r;
    g = (g << 1) + g;
    b = (b << 1) + b;
    r = r >> 1;
    g = g >> 1;
    b = b >> 1;
    if(r > 255)
      r = 255;
    if(g > 255)
      g = 255;
    if(b > 255)
      b = 255;

    // Channels stay unchanged only when each is 0, 1 or 255. In that case zero channels are raised
    // to 128, and blue goes to 255 when red and green are both 255, so (255,255,0) becomes white.
    if(r == color.getRed() && g == color.getGreen() && b == color.getBlue())
    {
      if(b == 0) 
      {
        b += 128;
        if(r == 255 && g == 255)
          b+=127;
      }
      if(r == 0) r += 128;
      if(g == 0) g += 128;
    }

    return new Color(r, g, b);
  }
}
