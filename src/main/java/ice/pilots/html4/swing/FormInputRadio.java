/*
 * Shows an HTML radio input as a Swing radio button in a shared ButtonGroup, mirroring its
 * DInputElement's checked and disabled state. User clicks flow out through itemStateChanged,
 * element changes flow in through onElementAttrChange, and layout and visibility come from the
 * ObjectBox.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

class FormInputRadio extends JRadioButton implements ObjectPainter, ItemListener, Movable {

	private TheFactory factory;
	private DInputElement element;
	private ObjectBox box;
	private JRadioButton partner;
	private ButtonGroup group;

	FormInputRadio(TheFactory factory, DElement elem, JRadioButton part, ButtonGroup grp) {
		super();
		this.factory = factory;
		element = (DInputElement) elem;
		partner = part;
		group = grp;
		setSelected(element.getChecked());
		setEnabled(!element.getDisabled());
		addItemListener(this);
		setBorder(null);
		setOpaque(false);
		grp.add(this);
	}



	//
	// ItemListener
	//
	public void itemStateChanged(ItemEvent e) {
		// Writes and dispatches only when the button and the element disagree. As a result,
		// setSelected calls made from onElementAttrChange to match the element fire no change.
		if (element.getChecked() != isSelected()) {
			element.setChecked(isSelected());
			element.dispatchChange();
		}
	}



	//
	// ObjectPainter
	//
	public void onElementAttrChange(DElement elem, DAttr attr) {
		setEnabled(!element.getDisabled());
		if (isSelected() != element.getChecked()) {
			// A grouped button cannot be cleared with setSelected(false). So when this button is
			// selected but the element is unchecked, the partner is selected instead and the
			// method returns.
			if (isSelected() && partner != null) {
				partner.setSelected(true);
				return;
			}
			setSelected(element.getChecked());
		}
	}

	public void dispose() {
		Container parent = getParent();
		if (parent != null)
			parent.remove(this);
		// Taking the button out of the group keeps the group from holding a disposed button.
		group.remove(this);
	}

	public void setBox(ObjectBox box) {
		this.box = box;
		factory.checkAwtTree(this, this);
	}

	public ObjectBox getBox() {
		return box;
	}

	public int getPrefWidth() {
		return getPreferredSize().width;
	}

	public int getPrefHeight() {
		return getPreferredSize().height;
	}

	public void setPainterSize(int width, int height) {
		setSize(width, height);
	}

	public boolean isFocusTraversable() {
		return true;
	}

	public boolean isManagingFocus() {
		return true;
	}

	public void draw(Graphics g) {
	}

	public void applyVisibility() {
		if (box != null) {
			boolean visible = box.checkIfVisible();
			setVisible(visible);
		}
	}


	//
	// Movable
	//
	public void syncLocation(int xOffset, int yOffset) {
		if (box != null) {
			Point ap = new Point(0, 0);
			box.findAbsolutePosition(ap);
			setLocation(ap.x - xOffset, ap.y - yOffset);
		}
	}


	//
	// Processing events
	//
	protected void processEvent(AWTEvent e) {
		if (factory.onComponentEvent(this, e))
			super.processEvent(e);
	}

}
