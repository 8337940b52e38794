package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Paints the content of an ObjectBox: an image, an embedded viewport, a marquee or a form
 * control.
 */
public interface ObjectPainter
{
  void dispose();
  void setBox(ObjectBox box);
  ObjectBox getBox();
  void setPainterSize(int width, int height);
  int getPrefWidth();
  int getPrefHeight();
  void setForeground(Color c);
  void setBackground(Color c);
  void draw(Graphics g);
  void onElementAttrChange(DElement element, DAttr attr);
}
