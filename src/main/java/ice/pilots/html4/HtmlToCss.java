/*
 * Seeds an element's starting CSS attributes from its HTML presentation attributes, before any
 * style sheet rules are applied. applyAttribs switches on the element's nameId and calls a set of
 * small helpers, each reading one or two attributes and writing only the CSSAttribs fields it
 * recognizes, so values already present stay put when an attribute is absent or unparsable.
 * Lengths go through getIntAttr, which scales pixel values by the screen factor and reports
 * percentages as negative numbers and absence as UNSET. Cell types 81 and 84 also read the border
 * and padding attributes of the nearest enclosing type 79 element and take a border colour from
 * the box two levels up.
 */
package ice.pilots.html4;

import java.awt.Color;

// This class sets the starting style attributes for each element,
// based on the element's type and attributes.  This allows us to use
// HTML attributes such as <table width="500">, in addition to
// style attributes.

final
class HtmlToCss {
	/**
	 * Sentinel returned by getIntAttr when the attribute is absent or unparsable; being negative,
	 * every caller's ">= 0" test rejects it along with percentages.
	 */
	private static int UNSET = -12345;
	
	/**
	 * Called once per element with its attribute set and layout box; screen_dpi is a scale factor
	 * in 1/256 units that is passed through to getIntAttr.
	 */
	static void applyAttribs(DElement e, CSSAttribs attr, CSSBox box, int screen_dpi) {
		String s;
		
		switch (e.nameId) {
		case 1:
			// Figure out if this is a link
			s = e.getAttribute(46);
			if (s != null) {
				if (((DAnchorElement) e).getVisited()) {
					s = e.doc.getVlinkColor();
				} else {
					s = e.doc.getLinkColor();
				}
				if (s != null) {
					char string[] = s.toCharArray();
					Color color = CSSUtil.parseColor(string, 0, string.length);
					if (color != null) {
						attr.color = color;
					}
				}
			}
			break;
			
		case 2:
		case 3:
		case 10:
		case 12:
		case 18:
		case 19:
		case 24:
		case 29:
		case 43:
		case 50:
		case 66:
		case 67:
		case 69:
		case 73:
		case 75:
		case 77:
		case 78:
		case 91:
			applyDirection(e, attr);
			break;
			
		case 5:
			applySize(e, attr, screen_dpi);
			applySpace(e, attr, screen_dpi);
			applyFloatAlign(e, attr);
			break;
			
		case 13:
			applyDirection(e, attr);
			applyBackground(e, attr);
			applyColor(e, attr, 109);
			s = e.getAttribute(11);
			// Here the background image is copied only when none is set yet, whereas types 79, 81
			// and 84 always overwrite it.
			if (s != null && attr.backgroundImage == null) {
				attr.backgroundImage = s;
			}
			{
				// Attributes 58 and 57 set both sides first; the four named margin attributes
				// below run afterwards so they override one side each. A percentage or missing
				// value is negative and is skipped.
				int tmp = getIntAttr(e, 58, screen_dpi);
				if (tmp >= 0) {
					attr.marginRight = attr.marginLeft = tmp;
				}
			}
			{
				int tmp = getIntAttr(e, 57, screen_dpi);
				if (tmp >= 0) {
					attr.marginBottom = attr.marginTop = tmp;
				}
			}
			{
				int tmp = getIntAttr(e, Names.DEFAULT.getAttrId(3, "topmargin"), screen_dpi);
				if (tmp >= 0) {
					attr.marginTop = tmp;
				}
			}
			{
				int tmp = getIntAttr(e, Names.DEFAULT.getAttrId(3, "bottommargin"), screen_dpi);
				if (tmp >= 0) {
					attr.marginBottom = tmp;
				}
			}
			{
				int tmp = getIntAttr(e, Names.DEFAULT.getAttrId(3, "leftmargin"), screen_dpi);
				if (tmp >= 0) {
					attr.marginLeft = tmp;
				}
			}
			{
				int tmp = getIntAttr(e, Names.DEFAULT.getAttrId(3, "rightmargin"), screen_dpi);
				if (tmp >= 0) {
					attr.marginRight = tmp;
				}
			}
			break;
			
		case 14:
			s = e.getAttribute(23);
			if (s != null) {
				if (s.equalsIgnoreCase("left")) {
					// The two clearing bits are OR-ed in, so "both" or "all" sets 0xc, the union
					// of 4 and 8, and an unknown value leaves the flags untouched.
					attr.floatFlags |= 4;
				}
				else if (s.equalsIgnoreCase("right")) {
					attr.floatFlags |= 8;
				}
				else if (s.equalsIgnoreCase("both") || s.equalsIgnoreCase("all")) {
					attr.floatFlags |= 0xc;
				}
			}
			break;
			
		case 20:
		case 21:
			applyAlign(e, attr);
			applyVerticalAlign(e, attr, 113);
			applyBackground(e, attr);
			applySize(e, attr, screen_dpi);
			break;
			
		case 26:
			applyDirection(e, attr);
			applyAlign(e, attr);
			applyBackground(e, attr);
			break;
			
		case 31:
			applyColor(e, attr, 27);
			s = e.getAttribute(40);
			if (s != null) {
				attr.fontFamily = FontCache.familyIndex(s);
			}
			s = e.getAttribute(100);
			if (s != null) {
				// An empty value makes charAt throw, and a non-numeric one makes parseInt throw;
				// both are caught and leave fontSize unchanged.
				try {
					char ch = s.charAt(0);
					// Relative sizes are offsets from 3: "+2" gives 5, "-1" gives 2. An absolute
					// "0" is raised to 1 before it is mapped to a point size.
					if (ch == '+' || ch == '-') {
						int size = CSSUtil.parseInt(s.substring(1));
						if (ch == '-') {
							size = -size;
						}
						size += 3;
						attr.fontSize = FontCache.sizeFor(size, screen_dpi);
					} else {
						int size = CSSUtil.parseInt(s);
						if (size == 0) {
							size = 1;
						}
						attr.fontSize = FontCache.sizeFor(size, screen_dpi);
					}
				} catch (Exception e2) { // Handle invalid integer size values.
				}
			}
			break;
			
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
			applyAlign(e, attr);
			break;
			
		case 42:
			applyAlign(e, attr);
			applySize(e, attr, screen_dpi);
			break;
			
		case 45:
		case 60:
			s = e.getAttribute("hidden");
			// A "true" hidden attribute clears bit 1 of the state flags; any other value, or none,
			// leaves the state as it is.
			if (s != null && s.equalsIgnoreCase("true")) {
				attr.state &= ~1;
			}
			applySize(e, attr, screen_dpi);
			applySpace(e, attr, screen_dpi);
			applyFloatAlign(e, attr);
			break;
			
		case 46:
			applySize(e, attr, screen_dpi);
			applySpace(e, attr, screen_dpi);
			applyFloatAlign(e, attr);
			// Both vertical-align attributes are read, and 113 is applied second, so it wins when
			// both hold a recognized value.
			applyVerticalAlign(e, attr, 6);
			applyVerticalAlign(e, attr, 113);
			break;
			
		case 47:
			applyDirection(e, attr);
			applyAlign(e, attr);
			applySize(e, attr, screen_dpi);
			break;
			
		case 61:
			s = e.getAttribute(111);
			// The empty-string check guards charAt; only the first character counts, so "i" and
			// "iii" both give 102, and any character without a case, such as '1', gives 100.
			if (s != null && s.length() > 0) {
				int listType;
				char ch = s.charAt(0);
				switch (ch) {
				case 'i':
					listType = 102;
					break;
				case 'I':
					listType = 103;
					break;
				case 'a':
					listType = 105;
					break;
				case 'A':
					listType = 107;
					break;
				default:
					listType = 100;
					break;
				}
				attr.listStyleType = (byte) listType;
			}
			break;
			
		case 64:
			applyDirection(e, attr);
			applyAlign(e, attr);
			break;
			
		case 79:
			s = e.getAttribute(11);
			if (s != null) {
				attr.backgroundImage = s;
			}
			
			applyDirection(e, attr);
			applySize(e, attr, screen_dpi);
			applyFloatAlign(e, attr);
			applyBackground(e, attr);
			
			if (e.getAttribute(15) != null) {
				// A value that is a percentage or fails to parse comes back negative and leaves
				// the spacing unchanged. With no attribute at all, only non-synthetic elements get
				// the fixed 3-pixel default, which is not scaled by screen_dpi.
				int spacing = getIntAttr(e, 15, screen_dpi);
				if (spacing >= 0) {
					attr.cellSpacingX = spacing;
					attr.cellSpacingY = spacing;
				}
			} else {
				if (!e.getSynthetic()) {
					attr.cellSpacingX = 3;
					attr.cellSpacingY = 3;
				}
			}
			
			{
				// Border width: absent gives 0, present but unparsable (such as an empty value)
				// gives 1, and "4" gives 4. Style 155 is set on all four sides even when the width
				// is 0.
				int borderSize = 0;
				s = e.getAttribute(13);
				if (s != null) {
					borderSize = 1;
					try {
						borderSize = CSSUtil.parseInt(s);
					} catch (Exception ignore) {
					}
				}
				attr.borderTopStyle    = 155;
				attr.borderRightStyle  = 155;
				attr.borderBottomStyle = 155;
				attr.borderLeftStyle   = 155;
				attr.borderTop    = borderSize;
				attr.borderRight  = borderSize;
				attr.borderBottom = borderSize;
				attr.borderLeft   = borderSize;
			}
			break;
			
		case 80:
		case 83:
		case 85:
			applyAlign(e, attr);
			applyVerticalAlign(e, attr, 113);
			break;
			
		case 81:
		case 84:
			{
				s = e.getAttribute(11);
				if (s != null) {
					attr.backgroundImage = s;
				}
				if (e.getAttribute(67) != null) {
					// The mere presence of attribute 67 sets bit 8, whatever its value.
					attr.bits |= 8;
				}
				
				applyDirection(e, attr);
				applyAlign(e, attr);
				applyVerticalAlign(e, attr, 113);
				applySize(e, attr, screen_dpi);
				applyBackground(e, attr);
				
				// The nearest TABLE above the cell: a tree built by XSLT or script may have no TBODY.
				DNode n = e.getParentDNode();
				while (n instanceof DElement && n.nameId != 79) {
					n = n.getParentDNode();
				}
				// No type 79 ancestor means the break leaves the whole switch, so this cell gets
				// no border or padding from above.
				if (!(n instanceof DElement)) {
					break;
				}
				DElement table = (DElement) n;
				s = table.getAttribute(13);
				int borderSize = 0;
				if (s != null) {
					borderSize = 1;
					try {
						borderSize = CSSUtil.parseInt(s);
					} catch (Exception ignore) {
					}
				}
				// Any positive table border gives every cell a fixed 1-pixel style-154 border,
				// whatever the table's own border width.
				if (borderSize > 0) {
					attr.borderTopStyle    = 154;
					attr.borderRightStyle  = 154;
					attr.borderBottomStyle = 154;
					attr.borderLeftStyle   = 154;
					attr.borderTop    = 1;
					attr.borderRight  = 1;
					attr.borderBottom = 1;
					attr.borderLeft   = 1;
					
					Color borderColor = box.parentBox.parentBox.attribs.backgroundColor;
					if (borderColor != null) {
						attr.borderColorTop    = borderColor;
						attr.borderColorRight  = borderColor;
						attr.borderColorBottom = borderColor;
						attr.borderColorLeft   = borderColor;
					}
				}
				// Padding comes from the ancestor's attribute 14 and goes to all four sides; a
				// percentage or absent value is negative and skipped.
				int pad = getIntAttr(table, 14, screen_dpi);
				if (pad >= 0) {
					attr.paddingTop = attr.paddingBottom = attr.paddingLeft = attr.paddingRight = pad;
				}
			}
			break;
			
		case 87:
			applyAlign(e, attr);
			applyVerticalAlign(e, attr, 113);
			applyBackground(e, attr);
			break;
			
		case 93:
			applySize(e, attr, screen_dpi);
			applyBackground(e, attr);
			break;
			
		default:
			break;
		}
	}
	
	private static void applyDirection(DElement e, CSSAttribs attr) {
		String s = e.getAttribute(37);
		if (s != null) {
			if (s.equalsIgnoreCase("rtl")) {
				attr.direction = 1;
			} else if (s.equalsIgnoreCase("ltr")) {
				attr.direction = 2;
			}
		}
	}
	/**
	 * Any value other than right, center or middle, including an unknown word, falls through to
	 * textAlign 1.
	 */
	private static void applyAlign(DElement e, CSSAttribs attr) {
		String s = e.getAttribute(6);
		if (s != null) {
			if (s.equalsIgnoreCase("right")) {
				attr.textAlign = 3;
			} else if (s.equalsIgnoreCase("center") || s.equalsIgnoreCase("middle")) {
				attr.textAlign = 2;
			} else {
				attr.textAlign = 1;
			}
		}
	}
	
	/**
	 * attrVALIGN names which attribute id to read, letting callers check 6 or 113; a value with no
	 * match leaves verticalAlign unchanged.
	 */
	private static void applyVerticalAlign(DElement e, CSSAttribs attr, int attrVALIGN) {
		String s;
		s = e.getAttribute(attrVALIGN);
		if (s != null) {
			if (s.equalsIgnoreCase("top")) {
				attr.verticalAlign = 16;
			} else if (s.equalsIgnoreCase("bottom")) {
				attr.verticalAlign = 17;
			} else if (s.equalsIgnoreCase("middle")) {
				attr.verticalAlign = 144;
			} else if (s.equalsIgnoreCase("baseline")) {
				attr.verticalAlign = 140;
			}
		}
	}
	
	/**
	 * Right and left become float bits 2 and 1, while center does not float at all and sets text
	 * alignment 2 instead.
	 */
	private static void applyFloatAlign(DElement e, CSSAttribs attr) {
		String s = e.getAttribute(6);
		if (s != null) {
			if (s.equalsIgnoreCase("right")) {
				attr.floatFlags |= 2;
			} else if (s.equalsIgnoreCase("left")) {
				attr.floatFlags |= 1;
			} else if (s.equalsIgnoreCase("center")) {
				attr.textAlign = 2;
			}
		}
	}
	
	// Negative values from getIntAttr are percentages and are stored with the percentage flag set.
	private static void applySize(DElement e, CSSAttribs attr, int screen_dpi) {
		// For example width="50%" makes getIntAttr return -50, so width becomes 50 with the
		// percentage flag set. A pixel value clears the flag so that an earlier percentage does
		// not stick to it. Height uses flag 8 the same way.
		int tmp = getIntAttr(e, 119, screen_dpi);
		if (tmp >= 0) {
			attr.width = tmp;
			attr.flags &= ~0x100000;
		}
		else if (tmp != UNSET) {
			attr.width = -tmp;
			attr.flags |= 0x100000;
		}
		
		tmp = getIntAttr(e, 45, screen_dpi);
		if (tmp >= 0) {
			attr.height = tmp;
			attr.flags &= ~8;
		}
		else if (tmp != UNSET) {
			attr.height = -tmp;
			attr.flags |= 8;
		}
	}
	
	private static void applySpace(DElement e, CSSAttribs attr, int screen_dpi) {
		int tmp = getIntAttr(e, 48, screen_dpi);
		// Only strictly positive values are applied, so a zero space attribute keeps any existing
		// margin.
		if (tmp > 0) {
			attr.marginRight = attr.marginLeft = tmp;
		}
		tmp = getIntAttr(e, 118, screen_dpi);
		if (tmp > 0) {
			attr.marginBottom = attr.marginTop = tmp;
		}
	}
	
	private static void applyBackground(DElement e, CSSAttribs attr) {
		String s = e.getAttribute(12);
		if (s != null) {
			Color color;
			char string[] = s.toCharArray();
			color = CSSUtil.parseColor(string, 0, string.length);
			if (color != null) {
				attr.backgroundColor = color;
			}
		}
	}
	
	private static void applyColor(DElement e, CSSAttribs attr, int attrColor) {
		String s = e.getAttribute(attrColor);
		if (s != null) {
			Color color;
			char string[] = s.toCharArray();
			color = CSSUtil.parseColor(string, 0, string.length);
			if (color != null) {
				attr.color = color;
			}
		}
	}
	
	/**
	 * Returns scaled pixels (zero or more), the negated percentage number, or UNSET when the
	 * attribute is missing or cannot be parsed.
	 */
	private static int getIntAttr(DElement e, int id, int screen_dpi) {
		int result = UNSET;
		String s;
		s = e.getAttribute(id);
		if (s != null) {
			try {
				if (s.endsWith("%")) {
					// We'll return negative percentages.
					result = -CSSUtil.parseInt(s.substring(0, s.length() - 1));
				} else { // Assume pixels.
					// screen_dpi is a scale factor in 1/256 units.
					result = CSSUtil.parseInt(s) * screen_dpi >> 8;
				}
			} catch (Exception ignore) {
				// Cope with a value like "60>". This is not
				// really a valid value.
				if (s.startsWith("60")) {
					result = 60;
				}
			}
		}
		return result;
	}
}
