package ice.pilots.html4;

import java.awt.Point;

class FloatBox extends CSSBox {

	private CSSBox floatedBox;

	// Wraps the floated content in a block box unless it already is one.
	FloatBox(DElement element, CSSBox box) {
		super(element, new CSSAttribs(box.ɧ), box.cssLayout);
		if (box.getType() == 1) {
			floatedBox = box;
		} else {
			floatedBox = new BlockBox(element, box.ɧ, box.cssLayout, (byte) 0);
			floatedBox = floatedBox.ɱ(box);
		}
		floatedBox.ɧ(this);
		ɭ = 0;
		ɬ = 0;
		ɫ = 0;
		ɪ = 0;
		Ƽ = 0;
		ɩ = 0;
		ɩ = 1;
	}

	/**
	 * Adds the nearest TableCellBox ancestor's origin plus its ӹ, then continues from that cell's
	 * parent. Otherwise it delegates to the first ancestor whose ɥ() is true. With neither, p is
	 * unchanged.
	 */
	void findAbsolutePosition(Point p) {
		// First, find the enclosing table cell box
		CSSBox parentSearch = parentBox;
		while (parentSearch != null) {
			if (parentSearch instanceof TableCellBox) {
				p.x += parentSearch.ox;
				p.y += parentSearch.oy + ((TableCellBox)parentSearch).ӹ;
				if (parentSearch.parentBox != null) {
					parentSearch.parentBox.findAbsolutePosition(p);
				}	
				break;
			} else {
				if (parentSearch.ɥ() == true) {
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
	DNode ɫ() {
		return element;
	}
	int getType() {
		return 2;
	}	

	/**
	 * Hands floatedBox to the nearest ancestor of type 1. Always returns 0 whatever the arguments.
	 */
	int ɮ(int step, int offset) {
		// hand the floated box to the enclosing block box
		CSSBox scanBox = parentBox;
		while (scanBox != null) {
			if (scanBox.getType() == 1) {
				((BlockBox)scanBox).Ώ(floatedBox);
				break;
			}
			scanBox = scanBox.parentBox;
		}
		return 0;
	}

	public String toString() {
		DNode node = ɫ();
		String nodeInfo = "NoNode";
		if (node != null) {
			nodeInfo = node.toString();
		} 
		String base = "floatbox[";
		StringBuffer buf = new StringBuffer(base);
		buf.append(nodeInfo);
		buf.append("]");
		return buf.toString();
	}
}
