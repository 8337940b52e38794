/*
 * Animates an element's inner text sliding sideways inside an object box. setBox reads the
 * behaviour attribute, text, font, colour and preferred size from the box and its parent node.
 * setPainterSize then records the drawing area and starts a MarqueeTimer. Each tick moves textX by
 * step and requests a repaint, and draw paints the text at that position. The running and stopped
 * flags, together with the check on the current timer thread, decide when ticking ends.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

// Referenced classes of package ice.pilots.html4:
//            ObjectPainter

class MarqueeObjectPainter
    implements ObjectPainter
{

    private ObjectBox box;
    private int width;
    private int height;
    private int prefWidth;
    private int prefHeight;
    /**
     * 0 scrolls and wraps, 1 comes from "alternate" and 2 from "slide"; an absent or other value
     * keeps 0.
     */
    private int behavior;
    private Font font;
    private FontMetrics fm;
    private Color color;
    private String text;
    private volatile boolean running;
    // the one timer that ticks; one started after the box was cleared and set again replaces it
    private volatile Thread timer;
    private boolean stopped;
    private int textWidth;
    private int textX;
    private int baselineY;
    private int step;

    public MarqueeObjectPainter()
    {
        behavior = 0;
        running = false;
        stopped = false;
        // Stays -1 until init measures the text.
        textWidth = -1;
        // The text starts moving left by two units per tick; alternate mode flips the sign.
        step = -2;
    }

    private void init()
    {
        // Needs box and its parentBox set; attributes come from the parent's node, while style
        // comes from the box itself.
        DElement element = (DElement)box.parentBox.getNode();
        String behaviorAttr = element.getAttribute("behavior");
        // Both spellings are accepted, and "behavior" wins when both are present.
        if(behaviorAttr == null)
            behaviorAttr = element.getAttribute("behaviour");
        if(behaviorAttr != null)
        {
            if(behaviorAttr.equalsIgnoreCase("alternate"))
                behavior = 1;
            else
            if(behaviorAttr.equalsIgnoreCase("slide"))
                behavior = 2;
        }
        text = element.getInnerText();
        font = box.attribs.getFont();
        fm = box.attribs.getMetrics();
        prefHeight = box.attribs.height;
        prefWidth = box.attribs.width;
        color = box.attribs.color;
        textWidth = fm.stringWidth(text);
    }

    public int getPrefWidth()
    {
        return prefWidth;
    }

    public int getPrefHeight()
    {
        return prefHeight;
    }

    public void setPainterSize(int width, int height)
    {
        this.width = width;
        this.height = height;
        // Max ascent plus leading plus one puts the tallest glyph just inside the top edge.
        baselineY = fm.getMaxAscent() + fm.getLeading() + 1;
        // Slide starts the text at the right edge, but not once it has stopped, so a later resize
        // keeps it where it came to rest.
        if(behavior == 2 && width != 0 && !stopped)
            textX = width;
        // Resizing while running starts no second timer; after setBox(null) a new one starts and
        // the old one's tick returns false.
        if(!running && !stopped)
        {
            running = true;
            timer = new MarqueeTimer(this, 100);
            timer.start();
        }
    }

    public void dispose()
    {
    }

    public void setBox(ObjectBox box)
    {
        this.box = box;
        if(box == null)
            running = false;
        else
            init();
    }

    public ObjectBox getBox()
    {
        return box;
    }

    public void setForeground(Color color)
    {
    }

    public void setBackground(Color color)
    {
    }

    public void draw(Graphics g)
    {
        // A child Graphics clips the text to width by height; it is disposed so the caller's
        // Graphics is unchanged.
        Graphics clip = g.create(0, 0, width, height);
        if(clip.getFont() != font)
            clip.setFont(font);
        clip.setColor(color);
        clip.drawString(text, textX, baselineY);
        clip.dispose();
    }

    public void onElementAttrChange(DElement element, DAttr attr)
    {
    }

    // advances the text by one step; returns false once the animation should end
    boolean tick()
    {
        if(Thread.currentThread() != timer)
            return false;
        textX += step;
        if(behavior == 1)
        {
            // text narrower than the area reverses at either edge; wider text reverses as soon as
            // an end comes inside, so the area stays covered; flipping step and adding it again
            // undoes the overshoot, e.g. textX 0 becomes -2 and back to 0
            if(step < 0)
            {
                if(textWidth < width)
                {
                    if(textX < 0)
                    {
                        step = -step;
                        textX += step;
                    }
                } else
                if(textX + textWidth < width)
                {
                    step = -step;
                    textX += step;
                }
            } else
            if(textWidth < width)
            {
                if(textX + textWidth > width)
                {
                    step = -step;
                    textX += step;
                }
            } else
            if(textX > 0)
            {
                step = -step;
                textX += step;
            }
        } else
        if(behavior == 2)
        {
            // Narrower text stops at the left edge; wider text stops when its right end reaches
            // the right edge, e.g. width 100 and textWidth 150 stop at textX -50.
            if(textWidth < width)
            {
                if(textX <= 0)
                {
                    textX = 0;
                    stopped = true;
                }
            } else
            if(textX + textWidth <= width)
            {
                textX = width - textWidth;
                stopped = true;
            }
        } else
        if(textX + textWidth < 0)
            textX = width;
        // A cleared box (running false) or a finished slide ends ticking; a repaint is asked for
        // only while a box is set.
        if(running && !stopped)
        {
            if(box != null)
                box.reqRepaint();
            return true;
        } else
        {
            return false;
        }
    }
}
