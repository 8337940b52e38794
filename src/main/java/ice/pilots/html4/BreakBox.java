/*
 * Represents a line break that is one unit wide and tall. It reports a line height only when it
 * begins a line. adjustLines decides that and writes -1 into its own slot in widths. measure then
 * returns the packed metrics or 0.
 */
package ice.pilots.html4;

import java.awt.FontMetrics;

class BreakBox extends CSSBox	{

	private int packedMetrics;
	private boolean atLineStart = false;

	BreakBox(final DElement element, final CSSAttribs attribs, final CSSLayout layout)	{
		super(element, attribs, layout);
		minHeight = 1;
		width = minWidth = 1;
		FontMetrics metrics = attribs.getMetrics();
		final int descent = metrics.getDescent();
		// Descent goes in the high 16 bits and height minus descent in the low 16 bits. For
		// example, height 15 and descent 3 give (3<<16)+12.
		packedMetrics = ((metrics.getHeight()-descent) + (descent<<16));
	}

	void dispose() {
		super.dispose();
		element = null;
	}

	DNode getNode()	{
		return element;
	}

	int layoutHeight()	{
		return 1;
	}

	int adjustLines(int[] widths, int lineWidth) {
		atLineStart = false;
		if(lineWidth == 0)	{
			if(parentBox instanceof BlockBox) {
				DNode n = parentBox.getNode();
				if(n == null || n.nameId != 14)	{
					atLineStart = true;
				}
			} else if(parentBox instanceof InlineBox) {
				if(((InlineBox) parentBox).first == this) {
					atLineStart = true;
				}
			} else	{
				atLineStart = true;
			}
		}	else	{
			// A negative slot left by an earlier break means this break follows it directly, so it
			// starts a line.
			if(widths[lineWidth-1] < 0)	{
				atLineStart = true;
			}
		}
		widths[lineWidth] = -1;
		return 1;
	}

	int measure(int boxOffset, int descent)	{
		if(atLineStart) {
			return packedMetrics;
		} else	{
			return 0;
		}
	}
}
