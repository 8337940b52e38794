package ice.pilots.html4;

import java.awt.Graphics;

class ButtonBox extends InlineBox	{

	private BlockBox block;

	/**
	 * The inline part gets a copy of the attributes, while the inner block uses the passed object
	 * with display set to 41.
	 */
	ButtonBox(DElement element, CSSAttribs attribs, CSSLayout layout, byte smallFont)	{
		super(element, new CSSAttribs(attribs), layout, smallFont);
		CSSAttribs a = attribs;
		a.display = 41;
		block = new BlockBox(element, a, layout, smallFont);
		block.setParent(this);
		first = last = block;
	}

	void dispose()	{
		block.dispose();
		block = null;
		super.dispose();
	}

	BlockBox getBlock()	{
		return block;
	}

	// Container box
	CSSBox addChild(CSSBox box)	{
		// addChild may hand back a different box, so the returned one replaces block. Returning this
		// keeps later children going into the button.
		block = (BlockBox) block.addChild(box);
		return this;
	}

	/**
	 * The block is laid out at its own width with a temporary float manager that is disposed right
	 * away. Its offsets are then shifted back by border plus padding.
	 */
	int layoutHeight()	{
		block.resolve();
		height = block.height;
		width = block.width;
		minWidth = block.width;
		FloatManager floatManager = FloatManager.obtain(0, minWidth);
		block.layout(block.width, -1, floatManager);
		floatManager.dispose();
		block.ox = -block.attribs.borderLeft - block.attribs.paddingLeft;
		block.oy = -block.attribs.borderTop - block.attribs.paddingTop;
		return 0;	
	}

	int adjustLines(int[] widths, int pos)	{
		return 0;	
	}

	int measure(int boxOffset, int descent)	{
		// Unlike the other boxes, this returns the block's height unpacked.
		return height;
	}

	void paint(Graphics g, int bx, int idx, int offsetX, int offsetY)	{
		// Not visible
		if((attribs.state & 1) == 0) {
			return;
		}
		block.paint(g);
	}
}
