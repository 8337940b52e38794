/*
 * A Swing button standing for a form input element: its label and enabled state follow the
 * element, and its position and visibility follow the ObjectBox it is given. getPrefWidth and
 * getPrefHeight report the Swing preferred size and setPainterSize applies a given size, while
 * DocPanel.syncChildren calls syncLocation and applyVisibility. Events reach Swing only when the
 * factory allows.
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

import javax.swing.JButton;

class FormInputButton extends JButton implements ObjectPainter, Movable {

    private TheFactory factory;
    private DInputElement element;
    private ObjectBox box;

    FormInputButton(TheFactory factory, DElement element, String text) {
        super(text);
        this.factory = factory;
        this.element = (DInputElement) element;
        // A non-null element value replaces the label passed in.
        String elementValue = this.element.getValue();
        if (elementValue != null) {
            setText(elementValue);
        }
        setEnabled(!this.element.getDisabled());
    }

    public void onElementAttrChange(DElement element, DAttr attr) {
        String elementValue = this.element.getValue();
        // A reflow is requested only when the label text changes, since that can change the
        // preferred size; enabled state is refreshed on every attribute change.
        if (elementValue != null && !elementValue.equals(getText())) {
            setText(elementValue);
            box.invalidate();
            box.reqReflow();
        }
        setEnabled(!this.element.getDisabled());
    }

    public void dispose() {
        Container parent = getParent();
        if (parent != null) {
            parent.remove(this);
        }
    }

    public void setBox(ObjectBox box) {
        // The box is stored before factory.checkAwtTree runs; syncLocation and applyVisibility do
        // nothing until a box is set.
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

    /**
     * Focusable, so a click or the focus manager can focus it; isManagingFocus true sends Tab to
     * the document, which moves the focus.
     */
    public boolean isFocusTraversable() {
        return true;
    }

    public boolean isManagingFocus() {
        return true;
    }

    /**
     * Draws nothing; rendering is left to the JButton.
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
        // Returning false from the factory drops the event for this button.
        if (factory.onComponentEvent(this, e)) {
            super.processEvent(e);
        }
    }
}
