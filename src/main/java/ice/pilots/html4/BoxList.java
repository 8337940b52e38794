package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

class BoxList {

	PositionedBox topBox = new PositionedBox(true, null, this);

	int maxWidth;
	int maxHeight;

	// Adds to the list of the box itself or its nearest absolute or fixed
	// positioned ancestor that has one, else to the top list
	void addBox(CSSBox box, CSSBox parent)	{
		PositionedBox list = topBox;
		for(CSSBox p = parent; p != null; p = p.parentBox) {
			if(p.attribs.position == 125 ||
					p.attribs.position == 126) {
				list = topBox.findPositioned(p);
				if(list != null) {
					break;
				}
				list = topBox;
			}
		}
		list.add(box, parent);
	}

	void replace(CSSBox box, CSSBox newBox)	{
		topBox.replaceBox(box, newBox);
	}

	void remove(CSSBox parent, CSSBox box)	{
		topBox.remove(parent, box);
	}

	CSSBox findBox(DNode node)	{
		return topBox.findBoxFor(node);
	}

	void clear()	{
		topBox.clear();
	}

	void paint(Graphics graphics)	{
		topBox.paintBoxes(graphics);
	}

	/**
	 * The extents gathered during topBox.layout only ever enlarge the root's maxWidth/maxHeight,
	 * never shrink them.
	 */
	void layout(CSSBox root)	{
		maxHeight = 0;
		maxWidth = 0;
		topBox.layout(root);
		if(maxWidth > root.maxWidth)	{
			root.maxWidth = maxWidth;
		}
		if(maxHeight > root.maxHeight)	{
			root.maxHeight = maxHeight;
		}
	}

	CSSBox getBoxAt(int x, int y, Point offset)	{
		return topBox.findBox(x, y, offset);
	}
}
