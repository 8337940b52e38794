/*
 * The centre of a Scroller that holds the components of scrolled boxes at absolute positions,
 * because it has no layout manager. Painting shifts the graphics by the scroll offsets so that the
 * ScrollBox paints its whole content with the visible part at the view's origin.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.ScrollBox;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JPanel;

class ScrollerView extends JPanel
{
	private Scroller scroller;
	private TheFactory factory;

	ScrollerView(Scroller scroller, TheFactory factory)
	{
		this.scroller = scroller;
		this.factory = factory;
		setLayout(null);
		// Enabling these masks makes processEvent receive focus, key and mouse events even without
		// listeners, so the factory sees them.
		enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		setOpaque(false);
	}

	public void doLayout()
	{
		super.doLayout();
		// layout children
		syncChildren();
	}

	void syncChildren()
	{
		// position child boxes of scroller's box
		synchronized (getTreeLock())
		{
			int n = getComponentCount();
			for (int i=0; i<n; i++)
			{
				Component c = getComponent(i);
				if (c instanceof Movable)
				{
					Movable mov = (Movable)c;
					mov.syncLocation(scroller.getScrollX(), scroller.getScrollY());
					mov.applyVisibility();
				}
			}
		}
	}

	public void paintComponent(Graphics g)
	{
		// draw scroller's box render
		ScrollBox b = scroller.getScrollBox();
		if (b != null)
		{
			int scrollX = scroller.getScrollX();
			int scrollY = scroller.getScrollY();
			// With scroll (0, 120), content at y=120 is drawn at view y=0; the second translate
			// restores the origin for later painting.
			g.translate(-scrollX, -scrollY);
			b.paintScrollable(g);
			g.translate(scrollX, scrollY);
			
		}
	}

	protected void processEvent(AWTEvent evt)
	{
		if (factory.onComponentEvent(this, evt))
			super.processEvent(evt);
	}
}
