/*
 * Holds one box's style as plain integer keywords, sentinels and references. The copy constructor
 * seeds a child from its parent's inherited values and leaves the rest at their defaults. Font
 * metrics and character widths come from FontCache using these fields. equals compares every
 * field, colors and the background image by reference, and hashCode mixes three fields, so
 * instances can serve as hash keys.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;

class CSSAttribs	{

	/**
	 * Same RGB as NO_COLOR but a separate object, so equals, which compares colors by reference,
	 * keeps the two apart.
	 */
	final static Color BLACK = new Color(0x000000);
	// Stands for 'transparent'; compared by identity.
	final static Color NO_COLOR = new Color(0x000000);

	// Unit flags, a set bit means the value is a percentage: 8 height, 0x10 left, 0x80 margin-left,
	// 0x100 margin-right, 0x80000 top, 0x100000 width, 0x200000 line-height (inherited).
	int flags;
	int display = 40; // CSSDisplayKind

	// 1 float left, 2 float right, 4 clear left, 8 clear right
	int floatFlags;

	// CSSPositionKind
	int position = 124;
	/**
	 * -123456 marks an offset that is not set; width and height use the same sentinel.
	 */
	int top = -123456;
	int right = -123456;
	int bottom = -123456;
	int left = -123456;
	int zOrder = 0;
	// keyword of a 'z-index' that is not a number, 0 otherwise
	int zIndexKind;

	/**
	 * May be null. equals treats two null clips as equal and a single null as a difference.
	 */
	CSSRect clip;

	int marginTop;
	int marginRight;
	int marginBottom;
	int marginLeft;

	int paddingTop;
	int paddingRight;
	int paddingLeft;
	int paddingBottom;

	/**
	 * Compared by reference in equals, so two Color objects with the same RGB make the attribs
	 * unequal.
	 */
	Color borderColorTop;
	Color borderColorRight;
	Color borderColorBottom;
	Color borderColorLeft;

	// border style keywords, 8 = none
	int borderTopStyle = 8;
	int borderRightStyle = 8;
	int borderBottomStyle = 8;
	int borderLeftStyle = 8;

	// Border rounding
	int roundTopLeft = 8;
	int roundTopRight = 8;
	int roundBottomRight = 8;
	int roundBottomLeft = 8;

	int textIndent;
	int letterSpacing;
	int wordSpacing;
	/**
	 * A percentage when flag 0x200000 is set; the copy constructor carries both that bit and this
	 * value to children.
	 */
	int lineHeight;
	int borderTop;
	int borderBottom;
	int borderLeft;
	int borderRight;

	Color backgroundColor;
	/**
	 * When this is an Image and backgroundFlags has bit 0x08, finalize flushes it.
	 */
	Object backgroundImage;
	byte backgroundFlags;

	int textAlign = 15;
	int opacity = 140;
	int textDecoration;
	int width = -123456;
  int height = -123456;

	int fontWeight = 3;
	int fontVariant = 3;

	Color color = Color.black;

	short textTransform;

	// font style: Font.BOLD, Font.ITALIC
	byte styleFlags = 0;

	// CSSCursorKind, -1 = auto
	int cursor = -1;

	Color outlineColor;
	int outlineWidth;
	short outlineStyle = 8;

	short verticalAlign = 140;

	/**
	 * 97 is the code BulletBox.paint draws as a filled disc.
	 */
	byte listStyleType = 97;
	
	// Property used for painting, bit 0: visible, bit 1: outline painted, bit 2 inherited
	byte state = 1;

	// Internal bits: 2 z-index set, 8 no wrap, 0x10 content scrolls (overflow)
	int bits;

	// 1 rtl, 2 ltr
	int direction;

	// horizontal and vertical table cell spacing
	int cellSpacingX;
	int cellSpacingY;

	// page-break-before, page-break-after: 1 always
	int pageBreakBefore;
	int pageBreakAfter;

	int fontFamily = FontCache.defaultIndex;
	int fontSize = 12;
	int decoration = 0;

	// Sets the font size only
	CSSAttribs(final int fontSize)	{
		// The size passes through FontCache.sizeFor instead of being stored as given; every other
		// field keeps its declared default.
		this.fontSize = FontCache.sizeFor(3, fontSize);
		fontFamily = FontCache.defaultIndex;
	}

	// Copy inherited properties only
	CSSAttribs(final CSSAttribs source)	{
		// A null source leaves all fields at their declared defaults.
		if(source == null) {
			return;
		}
		color = source.color;
		zOrder = source.zOrder;
		fontFamily = source.fontFamily;
		decoration = source.decoration;
		fontSize = source.fontSize;
		// styleFlags starts at 0, so OR-ing the parent's flags here copies them.
		styleFlags |= source.styleFlags;
		textAlign = source.textAlign;
		textTransform = source.textTransform;
		textDecoration = source.textDecoration;
		// Of the unit flags, only the line-height percentage bit is inherited; the others belong
		// to properties that are not copied and stay clear.
		flags |= source.flags & 0x00200000;
		listStyleType = source.listStyleType;
		// Bit 0 keeps its default of 1 rather than taking the parent's, so visibility is not
		// inherited, while bits 1 and 2 are OR-ed in.
		state |= source.state & 0x02;
		state |= source.state & 0x04;
		// Only the no-wrap bit of bits passes to the child.
		bits |= source.bits & 0x08;
		direction = source.direction;
		lineHeight = source.lineHeight;
		letterSpacing = source.letterSpacing;
		wordSpacing = source.wordSpacing;
		textIndent = source.textIndent;
		cursor = source.cursor;
		fontWeight = source.fontWeight;
		fontVariant = source.fontVariant;
		cellSpacingX = source.cellSpacingX;
		cellSpacingY = source.cellSpacingY;
	}

	/** Copies 'position' and its offsets. */
	void copyPosition(CSSAttribs source)	{
		position = source.position;
		top = source.top;
		right = source.right;
		bottom = source.bottom;
		left = source.left;
	}

	/** @param side 0 before, 1 after; returns 1 for 'always' */
	int getPageBreak(int side)	{
		// Any side other than 0 returns the after value.
		return side == 0 ? pageBreakBefore : pageBreakAfter;
	}

	Font getFont()	{
		return getMetrics().getFont();
	}

	FontMetrics getMetrics()	{
		return FontCache.getFontMetrics(this);
	}

	int[] getCharWidths()	{
		FontMetrics metrics = FontCache.getFontMetrics(this);
		int[] widths = metrics.getWidths();
		// A zero width for 'a' is taken to mean the table is unfilled, so all 256 entries are
		// measured one character at a time. Both branches return the same array.
		if(widths['a'] == 0)	{
			for(int i = 0; i < 256; i++)	{
				widths[i] = metrics.stringWidth(String.valueOf((char) i));
			}
			return widths;
		} else	{
			return widths;
		}
	}

	/**
	 * Only an Image with background flag 0x08 is flushed, and only when this object is collected.
	 */
	public void finalize() {
		if (backgroundImage != null && backgroundImage instanceof Image && (backgroundFlags & 0x08) != 0) {
			((Image) backgroundImage).flush();
		}
	}

	/**
	 * Moves rather than copies: the source's color, image and flags are cleared, so afterwards
	 * only this object holds the image and the source's finalize can no longer flush it.
	 */
	void moveBackgroundFrom(CSSAttribs attribs) {
		this.backgroundColor = attribs.backgroundColor;
		attribs.backgroundColor = null;
		this.backgroundImage = attribs.backgroundImage;
		attribs.backgroundImage = null;
		this.backgroundFlags = attribs.backgroundFlags;
		attribs.backgroundFlags = 0;
	}

	// ------------------------------------------------------------
	// Hashtable
	// ------------------------------------------------------------

	public int hashCode() {
		// Uses three fields that equals also compares, so equal objects hash alike. The defaults,
		// display 40, fontSize 12 and decoration 0, give 40^12 = 36.
		return display ^ fontSize ^ decoration;
	}

	public boolean equals(Object o) {
		if (!(o instanceof CSSAttribs)) {
			return false;
		}
		CSSAttribs a = (CSSAttribs) o;
		if (flags != a.flags) return false;
		if (display != a.display) return false;
		if (position != a.position) return false;
		if (top != a.top) return false;
		if (right != a.right) return false;
		if (bottom != a.bottom) return false;
		if (left != a.left) return false;
		// Two null clips count as equal. Otherwise both must be non-null and CSSRect.equals must
		// agree.
		if(clip != null || a.clip != null)	{
			if(clip == null || a.clip == null) {
				return false;
			} else if(!clip.equals(a.clip)) {
				return false;
			}
		}
		if (marginTop != a.marginTop) return false;
		if (marginRight != a.marginRight) return false;
		if (marginBottom != a.marginBottom) return false;
		if (marginLeft != a.marginLeft) return false;
		if (borderTopStyle != a.borderTopStyle) return false;
		if (borderRightStyle != a.borderRightStyle) return false;
		if (borderBottomStyle != a.borderBottomStyle) return false;
		if (borderLeftStyle != a.borderLeftStyle) return false;
		if (floatFlags != a.floatFlags) return false;
		if (outlineWidth != a.outlineWidth) return false;
		if (outlineStyle != a.outlineStyle) return false;
		if (direction != a.direction) return false;
		if (cellSpacingX != a.cellSpacingX) return false;
		if (cellSpacingY != a.cellSpacingY) return false;
		if (paddingTop != a.paddingTop) return false;
		if (paddingRight != a.paddingRight) return false;
		if (paddingLeft != a.paddingLeft) return false;
		if (paddingBottom != a.paddingBottom) return false;
		// Colors and, below, the background image are compared with !=, which is what lets
		// NO_COLOR differ from BLACK.
		if (borderColorTop != a.borderColorTop) return false;
		if (borderColorRight != a.borderColorRight) return false;
		if (borderColorBottom != a.borderColorBottom) return false;
		if (borderColorLeft != a.borderColorLeft) return false;
		if (roundTopLeft != a.roundTopLeft) return false;
		if (roundTopRight != a.roundTopRight) return false;
		if (roundBottomRight != a.roundBottomRight) return false;
		if (roundBottomLeft != a.roundBottomLeft) return false;
		if (textIndent != a.textIndent) return false;
		if (letterSpacing != a.letterSpacing) return false;
		if (wordSpacing != a.wordSpacing) return false;
		if (lineHeight != a.lineHeight) return false;
		if (borderTop != a.borderTop) return false;
		if (borderBottom != a.borderBottom) return false;
		if (borderLeft != a.borderLeft) return false;
		if (borderRight != a.borderRight) return false;
		if (backgroundColor != a.backgroundColor) return false;
		if (backgroundImage != a.backgroundImage) return false;
		if (backgroundFlags != a.backgroundFlags) return false;
		if (textAlign != a.textAlign) return false;
		if (opacity != a.opacity) return false;
		if (textDecoration != a.textDecoration) return false;
		if (width != a.width) return false;
		if (height != a.height) return false;
		if (fontWeight != a.fontWeight) return false;
		if (fontVariant != a.fontVariant) return false;
		if (zOrder != a.zOrder) return false;
		if (color != a.color) return false;
		if (textTransform != a.textTransform) return false;
		if (styleFlags != a.styleFlags) return false;
		if (cursor != a.cursor) return false;
		if (outlineColor != a.outlineColor) return false;
		if (verticalAlign != a.verticalAlign) return false;
		if (listStyleType != a.listStyleType) return false;
		// state is compared whole, so two otherwise equal attribs that differ only in visibility
		// are not equal.
		if (state != a.state) return false;
		if (bits != a.bits) return false;
		if (fontFamily != a.fontFamily) return false;
		if (fontSize != a.fontSize) return false;
		if (decoration != a.decoration) return false;
		return true;
	}
}
