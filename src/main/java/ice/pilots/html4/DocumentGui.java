package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;

/**
 * The view a toolkit factory puts around a CSSLayout: scrolling, cursor, repaint and reflow
 * requests.
 */
public interface DocumentGui
{
  void setScrollPosition(int x, int y);
  Point getScrollPosition(Point p);
  Dimension getViewDimension(Dimension d);
  Dimension getDocumentDimension(Dimension d);
  boolean isVisibleOnScreen(int x, int y);
  boolean canScroll(int x, int y);
  void setCursor(int type);
  void reqReflow();
  void reqRepaint();
  void reqRepaint(int x, int y, int width, int height);
  void reqClear();
  void beginAutoLayout();
  void endAutoLayout();
  void setAutoRepaint(boolean autoRepaint);
  boolean doesAutoRepaint();
  void validateComponents();
  Image createImage(int width, int height);
}
