package ice.pilots.html4;

import java.awt.Point;

class FloatBox extends CSSBox {

	private CSSBox floatedBox;

	// Wraps the floated content in a block box unless it already is one.
	FloatBox(DElement element, CSSBox box) {
		super(element, new CSSAttribs(box.attribs), box.cssLayout);
		if (box.getType() == TYPE_BLOCK) {
			floatedBox = box;
		} else {
			floatedBox = new BlockBox(element, box.attribs, box.cssLayout, (byte) 0);
			floatedBox = floatedBox.addChild(box);
		}
		floatedBox.setParent(this);
		height = 0;
		width = 0;
		maxWidth = 0;
		minWidth = 0;
		maxHeight = 0;
		minHeight = 0;
		minHeight = 1;
	}

	/**
	 * Adds the nearest TableCellBox ancestor's origin plus its yOffset, then continues from that cell's
	 * parent. Otherwise it delegates to the first ancestor whose isPositioned() is true. With neither, p is
	 * unchanged.
	 */
	void findAbsolutePosition(Point p) {
		// First, find the enclosing table cell box
		CSSBox parentSearch = parentBox;
		while (parentSearch != null) {
			if (parentSearch instanceof TableCellBox) {
				p.x += parentSearch.ox;
				p.y += parentSearch.oy + ((TableCellBox)parentSearch).yOffset;
				if (parentSearch.parentBox != null) {
					parentSearch.parentBox.findAbsolutePosition(p);
				}	
				break;
			} else {
				if (parentSearch.isPositioned() == true) {
					parentSearch.findAbsolutePosition(p);
					break;
				} else {
					parentSearch = parentSearch.parentBox;
	  			}

			}
		}
	}


	/**
	 * floatedBox is owned here and disposed with this box.
	 */
	void dispose() {
		super.dispose();
		element = null;
		if (floatedBox != null) {
			floatedBox.dispose();
			floatedBox = null;
		}
	}
	CSSBox getFloatedBox() {
		return floatedBox;
	}
	DNode getNode() {
		return element;
	}
	int getType() {
		return TYPE_FLOAT;
	}	

	/**
	 * Hands floatedBox to the nearest ancestor of type 1. Always returns 0 whatever the arguments.
	 */
	int measure(int step, int offset) {
		// hand the floated box to the enclosing block box
		CSSBox scanBox = parentBox;
		while (scanBox != null) {
			if (scanBox.getType() == TYPE_BLOCK) {
				((BlockBox)scanBox).addFloat(floatedBox);
				break;
			}
			scanBox = scanBox.parentBox;
		}
		return 0;
	}

	public String toString() {
		DNode node = getNode();
		String nodeInfo = "NoNode";
		if (node != null) {
			nodeInfo = node.toString();
		} 
		StringBuffer buf = new StringBuffer("floatbox[");
		buf.append(nodeInfo);
		buf.append("]");
		return buf.toString();
	}
}
