package ice.pilots.html4;

import ice.util.alg.CharKit;

/**
 * One compound part of a selector: a type, an id, attribute and class tests and pseudo-classes.
 * The combinator links it to the part on its right.
 */
class SimpleSelector {

	/** 0 matches any element. */
	int tagId;
	/** ' ' descendant, '>' child, '+' adjacent sibling; 0 for the last part. */
	char combinator;
	/** 1 :hover, 2 :active, 4 :focus, 8 :before, 0x10 :after */
	byte pseudoFlags;

	private String id;
	private AttributeSelector[] attributes;
	private int attributeCount;
	// pseudo-classes matched here: 1 :link, 2 :visited, 4 :first-child, 8 unsupported (never matches)
	private int staticPseudo;
	private String pseudoText = "";

	SimpleSelector(int tagId) {
		this.tagId = tagId;
	}

	void addAttribute(AttributeSelector attribute) {
		if (attributes == null) {
			attributes = new AttributeSelector[4];
		} else if (attributeCount == attributes.length) {
			AttributeSelector[] grown = new AttributeSelector[attributeCount * 2];
			System.arraycopy(attributes, 0, grown, 0, attributeCount);
			attributes = grown;
		}
		attributes[attributeCount++] = attribute;
	}

	void setId(String id) {
		this.id = id;
	}

	void addPseudo(String name) {
		pseudoText = pseudoText + ":" + name;
		String lc = CharKit.toLowerCase(name);
		if (lc.equals("hover")) {
			pseudoFlags |= 1;
		} else if (lc.equals("active")) {
			pseudoFlags |= 2;
		} else if (lc.equals("focus")) {
			pseudoFlags |= 4;
		} else if (lc.equals("before")) {
			pseudoFlags |= 8;
		} else if (lc.equals("after")) {
			pseudoFlags |= 0x10;
		} else if (lc.equals("link")) {
			staticPseudo |= 1;
		} else if (lc.equals("visited")) {
			staticPseudo |= 2;
		} else if (lc.equals("first-child")) {
			staticPseudo |= 4;
		} else {
			staticPseudo |= 8;
		}
	}

	/** The class name this part tests, or null. */
	String getKey() {
		for (int i = 0; i < attributeCount; i++) {
			String name = attributes[i].getClassName();
			if (name != null) {
				return name;
			}
		}
		return null;
	}

	/** 100 for the id, 10 per attribute, class and pseudo-class, 1 for the type and pseudo-elements */
	int specificity() {
		int s = 0;
		if (id != null) {
			s += 100;
		}
		s += 10 * attributeCount;
		for (int bit = 1; bit <= 8; bit <<= 1) {
			if ((staticPseudo & bit) != 0) {
				s += 10;
			}
		}
		for (int bit = 1; bit <= 4; bit <<= 1) {
			if ((pseudoFlags & bit) != 0) {
				s += 10;
			}
		}
		if (tagId != 0) {
			s += 1;
		}
		if ((pseudoFlags & 0x18) != 0) {
			s += 1;
		}
		return s;
	}

	/**
	 * Tests the element against everything but :hover, :active, :focus, :before and :after, which
	 * the pseudo flags carry to the matcher.
	 */
	boolean matches(DElement element) {
		if (tagId != 0 && element.nameId != tagId) {
			return false;
		}
		if (id != null) {
			String value = element.getAttribute(50);
			if (value == null) {
				return false;
			}
			if (DDocument.STRICT ? !value.equals(id) : !value.equalsIgnoreCase(id)) {
				return false;
			}
		}
		for (int i = 0; i < attributeCount; i++) {
			if (!attributes[i].matches(element)) {
				return false;
			}
		}
		if (staticPseudo != 0) {
			if ((staticPseudo & 8) != 0) {
				return false;
			}
			if ((staticPseudo & 3) != 0) {
				if (!(element instanceof DAnchorElement) || element.getAttribute(46) == null) {
					return false;
				}
				boolean visited = ((DAnchorElement) element).getVisited();
				if ((staticPseudo & 1) != 0 && visited || (staticPseudo & 2) != 0 && !visited) {
					return false;
				}
			}
			if ((staticPseudo & 4) != 0) {
				for (DNode prev = element.getPreviousDSibling(); prev != null; prev = prev.getPreviousDSibling()) {
					if (prev instanceof DElement) {
						return false;
					}
				}
			}
		}
		return true;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (tagId != 0) {
			sb.append(Names.DEFAULT.getTagName(tagId));
		} else if (id == null && attributeCount == 0 && pseudoText.length() == 0) {
			sb.append('*');
		}
		if (id != null) {
			sb.append('#').append(id);
		}
		for (int i = 0; i < attributeCount; i++) {
			sb.append(attributes[i]);
		}
		sb.append(pseudoText);
		if (combinator == ' ') {
			sb.append(' ');
		} else if (combinator != 0) {
			sb.append(' ').append(combinator).append(' ');
		}
		return sb.toString();
	}
}
