package ice.storm;

import java.awt.Graphics;

/**
 * A lightweight pilot: it has no component of its own and paints into the page that embeds it.
 */
public abstract class LPilot extends Pilot
{
    public abstract void setSize(int width, int height);

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void paint(Graphics g);
}
