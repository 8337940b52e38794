package ice.pilots.html4;

/**
 * A col or colgroup. Only a colgroup keeps child boxes, and only plain cols.
 */
class TableColBox extends CSSBox {

	boolean isColGroup = false;
	int span = 1;

	CSSBox firstChild, lastChild;

	TableColBox(DElement element, CSSAttribs attribs, CSSLayout cssLayout,
				 boolean isColGroup) {

		super(element, attribs, cssLayout);

		this.isColGroup = isColGroup;
		int s = element.getAttributeAsInt("span");

		if (s <= 0)
			span = 1;
		else
			span = s;

		// A colgroup with col children spans the sum of their spans, overriding its span
		// attribute; the sum is taken as the cols are added in addChild.
		if (this.isColGroup) {
			s = 1;
		}
	}

	void dispose() {

		CSSBox child = firstChild;

		while (child != null) {
			CSSBox next = child.next;
			child.dispose();
			child = next;
		}

		lastChild=null;
		firstChild=null;
		super.dispose();
		element = null;
	}

	CSSBox getFirstChild() {
		return firstChild;
	}

	DNode getElement() {
		return element;
	}

	CSSBox addChild(CSSBox box) {

		// Anything else is dropped silently.
		if (!(box instanceof TableColBox) || !isColGroup ||
		   ((TableColBox)box).isColGroup)
			return this;

		if (firstChild == null) {
			span = ((TableColBox)box).span;
			lastChild = box;
			firstChild = box;
			box.next = null;
		} else {
			span += ((TableColBox)box).span;
			lastChild.next = box;
			box.next = null;
			lastChild = box;
		}

		box.setParent(this);
		return this;
	}

	public String toString() {
		return "tablecol" + super.toString();
	}
}
