/*
 * A Swing check box mirroring a form input element's checked and disabled state in both
 * directions: user clicks write the checked state back and dispatch a change, and attribute
 * changes on the element update the box. Position and visibility follow the assigned ObjectBox as
 * for the button, and events reach Swing only when the factory allows.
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

import javax.swing.JCheckBox;

class FormInputCheckbox extends JCheckBox implements ObjectPainter, ItemListener, Movable {

    private TheFactory factory;
    private DInputElement element;
    private ObjectBox box;

    FormInputCheckbox(TheFactory factory, DElement element) {
        this.factory = factory;
        this.element = (DInputElement) element;
        setSelected(this.element.getChecked());
        setEnabled(!this.element.getDisabled());
        addItemListener(this);
        // Transparent, so the document painted behind it shows through.
        setOpaque(false);
    }

    public void itemStateChanged(ItemEvent e) {
        // Only a real difference is written back. When onElementAttrChange calls setSelected, the
        // resulting item event finds the element already matching, so no second change is
        // dispatched.
        if (element.getChecked() != isSelected()) {
            element.setChecked(isSelected());
            element.dispatchChange();
        }
    }

    public void onElementAttrChange(DElement element, DAttr attr) {
        // Unlike the button, no reflow is requested; only state is copied from the element.
        setEnabled(!this.element.getDisabled());
        setSelected(this.element.getChecked());
    }

    public void dispose() {
        Container parent = getParent();
        if (parent != null) {
            parent.remove(this);
        }
    }

    public void setBox(ObjectBox box) {
        this.box = box;
        // syncLocation and applyVisibility do nothing until a box is set.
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

    /**
     * Draws nothing; rendering is left to the JCheckBox.
     */
    public void draw(Graphics g) {
    }

    public void applyVisibility() {
        if (box != null) {
            setVisible(box.checkIfVisible());
        }
    }

    public void syncLocation(int scrollX, int scrollY) {
        if (box != null) {
            Point p = new Point(0, 0);
            box.findAbsolutePosition(p);
            setLocation(p.x - scrollX, p.y - scrollY);
        }
    }

    protected void processEvent(AWTEvent e) {
        // Returning false from the factory drops the event for this check box.
        if (factory.onComponentEvent(this, e)) {
            super.processEvent(e);
        }
    }

}
