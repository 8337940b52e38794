/*
 * Shows a scrollable region of the document as a panel with a horizontal bar at the bottom, a
 * vertical bar at the right, and a ScrollerView in the centre. Layout asks the ScrollBox to lay
 * out its content for the view's size, then sets each bar's range to the content size and its
 * visible amount to the view size. Moving a bar passes the new offsets to the ScrollBox,
 * repositions the child components and repaints the view.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ScrollBox;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

class Scroller extends JPanel implements AdjustmentListener, ObjectPainter, Movable
{
	private TheFactory factory;
	private ObjectBox box;
	private JScrollBar horizontalBar;
	private JScrollBar verticalBar;
	private ScrollerView view;

	Scroller(TheFactory factory)
	{
		this.factory = factory;
		setLayout(new BorderLayout());
		horizontalBar = new JScrollBar(JScrollBar.HORIZONTAL);
		verticalBar = new JScrollBar(JScrollBar.VERTICAL);
		view = new ScrollerView(this, factory);
		add(horizontalBar, "South");
		add(verticalBar, "East");
		add(view, "Center");
		horizontalBar.addAdjustmentListener(this);
		verticalBar.addAdjustmentListener(this);
		setOpaque(false);
	}

	/**
	 * Components of boxes inside this scroll region are added to this view by the factory, not to
	 * the scroller panel itself.
	 */
	Container getView() { return view; }

	public void dispose()
	{
		Container parent = this.getParent();
		if (parent != null)
			parent.remove(this);
	}

	public boolean isFocusTraversable()
	{
		return false;
	}
	
	public void doLayout()
	{
		// The border layout has to run first so that the view has its final size before that size
		// is read below.
		super.doLayout();
		
		// resize based on view size and scrollable size
		// and then update the scrollbar values
		ScrollBox scroller = getScrollBox();
		if (scroller != null)
		{
			Dimension viewSize = view.getSize();
			scroller.layoutScrollable(viewSize.width, viewSize.height);
			int scrollableWidth = scroller.getScrollableWidth();
			int scrollableHeight = scroller.getScrollableHeight();
			// Every layout resets both bars to 0. For example, a view 200 wide with content 500
			// wide gives a range of 0 to 500 with an extent of 200, so the value runs from 0 to
			// 300.
			horizontalBar.setValues(0, viewSize.width, 0, scrollableWidth);
			verticalBar.setValues(0, viewSize.height, 0, scrollableHeight);
		}
	}

	public void adjustmentValueChanged(AdjustmentEvent evt)
	{
		ScrollBox scroller = getScrollBox();
		if (scroller != null)
			scroller.setScrollPosition(getScrollX(), getScrollY());
		view.syncChildren();
		view.repaint();
	}

	ScrollBox getScrollBox()
	{
		ObjectBox b = getBox();
		if (b != null)
			return b.getScrollBox();
		return null;
	}

	int getScrollX()
	{
		return horizontalBar.getValue();
	}

	int getScrollY()
	{
		return verticalBar.getValue();
	}

	public void setBox(ObjectBox box)
	{
		this.box = box;
		factory.checkAwtTree(this, this);
	}

	public ObjectBox getBox()
	{
		return box;
	}

	public int getPrefWidth()
	{
		return getPreferredSize().width;
	}

	public int getPrefHeight()
	{
		return getPreferredSize().height;
	}
	
	public void setPainterSize(int w, int h)
	{
		setSize(w, h);
	}

	public void draw(Graphics g)
	{
	}

	public void applyVisibility()
	{
		if (box != null)
			setVisible(box.checkIfVisible());
	}
	
	public void syncLocation(int scrollX, int scrollY)
	{
		if (box != null)
		{
			Point p = new Point(0,0);
			box.findAbsolutePosition(p);
			// The position in document coordinates, shifted back by the scroll offsets passed in
			// by the view.
			setLocation(p.x - scrollX, p.y - scrollY);
		}
	}

	public void onElementAttrChange(DElement n, DAttr a)
	{
	}
}
