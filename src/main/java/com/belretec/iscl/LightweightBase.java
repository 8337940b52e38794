/*
 * Gives lightweight AWT components a shared sizing rule. Until a nonzero size is set, the
 * subclass's figureMySize decides both the preferred and the minimum size, and addNotify resizes a
 * zero-sized component to that figure. update paints without clearing first, and setEnabled
 * repaints so a change in enabled state shows at once.
 */
package com.belretec.iscl;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

// Base class for our lightweight components to use.
abstract public class LightweightBase extends Component {
	
	static final long serialVersionUID = 8445662958907396675L;

/******************************************************************************/
	public LightweightBase() {
		// Mouse events reach processMouseEvent even when no MouseListener is registered.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

/******************************************************************************/
	public void addNotify() {
		super.addNotify();

		Dimension size = getSize();
		if (size.width == 0 || size.height == 0) {
			Dimension idealSize = figureMySize(getGraphics());
			setSize(idealSize);
		}
	}

/******************************************************************************/
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		repaint();
	}

/******************************************************************************/
	public void update(Graphics g) {
		paint(g);
	}

/******************************************************************************/
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

/******************************************************************************/
	public Dimension getPreferredSize() {
		// Either dimension being zero counts as unsized.
		if (getSize().width == 0 || getSize().height == 0) {
			return figureMySize(getGraphics());
		}

		return getSize();
	}

/******************************************************************************/
	protected abstract Dimension figureMySize(Graphics g);

}
