package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;

class CSSAttribs	{

	final static Color BLACK = new Color(0x000000);

	int flags;
	int display; // CSSDisplayKind

	// CSSFloatKind
	int floatMode;
	// CSSClearKind
	int clearMode;

	// CSSPositionKind
	int position = 124;
	int top = -123456;
	int right = -123456;
	int bottom = -123456;
	int left = -123456;
	int zOrder = -1;

	byte visibility;

	CSSRect margin;

	int paddingTop;
	int paddingRight;
	int paddingLeft;
	int paddingBottom;

	Color borderColorTop;
	Color borderColorRight;
	Color borderColorBottom;
	Color borderColorLeft;

	// Border rounding
	int roundTopLeft = 8;
	int roundTopRight = 8;
	int roundBottomRight = 8;
	int roundBottomLeft = 8;

	int textIndent;
	int letterSpacing;
	int wordSpacing;
	int lineHeight;
	int borderTop;
	int borderBottom;
	int borderLeft;
	int borderRight;

	Color backgroundColor;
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

	byte styleFlags = 0;

	// CSSCursorKind
	int cursor;

	Color outlineColor;

	short verticalAlign = 8;

	byte listStyleType = 97;
	
	// Property used for painting, bit 0: visible
	byte state = 1;

	// Internal bits
	// 0-2: borderTopStyle CSSBorderKind.NONE
	// 3-5: borderRightStyle CSSBorderKind.NONE
	// 6-8: borderBottomStyle CSSBorderKind.NONE
	// 9-11: borderLeftStyle CSSBorderKind.NONE
	int bits;

	int fontFamily = FontCache.DEFAULT_FAMILY;
	int fontSize = 12;
	int decoration = 0;

	// Sets the font size only
	CSSAttribs(final int fontSize)	{
		// All other fields keep their defaults.
		this.fontSize = FontCache.resolveSize(3, fontSize);
	}

	// Copy inherited properties only
	CSSAttribs(final CSSAttribs source)	{
		if(source == null) {
			return;
		}
		floatMode = source.floatMode;
		clearMode = source.clearMode;
		color = source.color;
		zOrder = source.zOrder;
		fontFamily = source.fontFamily;
		decoration = source.decoration;
		fontSize = source.fontSize;
		styleFlags |= source.styleFlags;
		textAlign = source.textAlign;
		textTransform = source.textTransform;
		textDecoration = source.textDecoration;
		flags |= source.flags & 0x00200000;
		listStyleType = source.listStyleType;
		state |= source.state & 0x02;
		state |= source.state & 0x04;
	}

	/**
	 * Each side takes 3 bits, so type must be 0..7 because it is not masked. For example, side 2
	 * gives shift 6 and clears bits 6-8 first.
	 */
	void setBits(int side, int type)	{
		final int shift = 3*side;
		bits &= ~(0x07 << shift);
		bits |= type << shift;
	}

	int getBits(int side)	{
		return (bits >> (side*3)) & 0x07;
	}

	Font getFont()	{
		return getMetrics().getFont();
	}

	FontMetrics getMetrics()	{
		return FontCache.getMetrics(this);
	}

	int[] getCharWidths()	{
		FontMetrics metrics = FontCache.getMetrics(this);
		int[] widths = metrics.getWidths();
		// A zero width for 'a' means the table is unfilled, so all 256 entries are measured one by
		// one with stringWidth.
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
	 * The image is flushed only when backgroundFlags bit 0x08 is set.
	 */
	public void finalize() {
		if (backgroundImage != null && backgroundImage instanceof Image && (backgroundFlags & 0x08) != 0) {
			((Image) backgroundImage).flush();
		}
	}

	/**
	 * The source's fields are cleared, so after the move only this object's finalize can flush the
	 * image.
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
		// It uses a subset of the fields that equals compares, so equal objects always hash alike.
		// Colors and the background image are compared by reference in equals.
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
		if (visibility != a.visibility) return false;

		if(margin != null || a.margin != null)	{
			if(margin == null || a.margin == null) {
				return false;
			} else if(!margin.equals(a.margin)) {
				return false;
			}
		}
		if (paddingTop != a.paddingTop) return false;
		if (paddingRight != a.paddingRight) return false;
		if (paddingLeft != a.paddingLeft) return false;
		if (paddingBottom != a.paddingBottom) return false;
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
		if (clearMode != a.clearMode) return false;
		if (styleFlags != a.styleFlags) return false;
		if (cursor != a.cursor) return false;
		if (outlineColor != a.outlineColor) return false;
		if (verticalAlign != a.verticalAlign) return false;
		if (state != a.state) return false;
		if (bits != a.bits) return false;
		if (fontFamily != a.fontFamily) return false;
		if (fontSize != a.fontSize) return false;
		if (decoration != a.decoration) return false;
		return true;
	}
}
