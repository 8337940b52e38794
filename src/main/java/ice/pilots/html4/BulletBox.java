package ice.pilots.html4;

import java.awt.FontMetrics;
import java.awt.Graphics;

class BulletBox extends CSSBox	{

	private int ascent;
	private int descent;

	private int bulletType;
	private int size;

	BulletBox(final DElement element, final CSSAttribs attribs, final int bulletType, final CSSLayout layout)	{
		super(element, attribs, layout);
		this.bulletType = bulletType;
	}

	void dispose()	{
		super.dispose();
		element = null;
	}

	DNode getNode()	{
		return element;
	}

	/**
	 * Must run before measure(int,int) and paint, which use the values cached here. For example,
	 * ascent 12 and descent 3 give size 5 and a width of 10.
	 */
	int layoutHeight()	{
		FontMetrics metrics = attribs.getMetrics();
		ascent = metrics.getAscent();
		descent = metrics.getDescent();
		size = (ascent + descent) / 3;
		width = minWidth = 2*size;
		return 0;
	}

	int adjustLines(int[] widths, int pos)	{
		return 0;
	}

	// Packed descent and ascent
	int measure(int boxOffset, int descent)	{
		// Same packing as BreakBox, with descent in the high 16 bits and ascent in the low 16.
		return (this.descent<<16) + this.ascent;
	}

	void paint(Graphics g, int tx, int ty, int offsetX, int offsetY)	{
		g.setColor(attribs.color);
		if(bulletType == 98)	{
			// circle
			g.drawOval(tx, offsetY - ((3*size)>>1), size, size);
		} else if(bulletType == 99) {
			// square
			g.drawRect(tx, offsetY - ((3*size)>>1), size, size);
		} else if(bulletType == 97) {
			// disc
			g.fillOval(tx, offsetY - ((3*size)>>1), size, size);
		}
	}
}
