/*
 * Shows an HTML select element as a Swing combo box backed by an OptionListModel built from the
 * DSelectElement. The model is rebuilt at construction and whenever a layout box is attached.
 * Selection flows from the element into the combo through syncSelection, and the disabled state
 * through onElementAttrChange.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JComboBox;

class FormSelectChoice extends JComboBox implements DSelectElement.SelectPainter, Movable {

    private TheFactory factory;
    private DSelectElement selectElement;
    private ObjectBox box;
    private OptionListModel model;

    FormSelectChoice(TheFactory factory, DElement elem) {
        super();
        this.factory = factory;
        selectElement = (DSelectElement) elem;
        rebuildModel();
    }

    private void rebuildModel() {
        model = new OptionListModel(selectElement);
        setModel(model);
        setEnabled(!selectElement.getDisabled());
        // Clears the flag before syncSelection, which raises it again around its own selection
        // change.
        model.updating = false;
        syncSelection();
    }

    /**
     * Copies the element's selected index into the combo while the model's updating flag is set.
     * An index of -1, or one at or past the item count, is skipped and leaves the current choice
     * as it is; with 3 items, index 3 is skipped.
     */
    private void syncSelection() {
        model.updating = true;
        int index = selectElement.getSelectedIndex();
        if (index >= 0 && index < getItemCount())
            setSelectedIndex(index);
        model.updating = false;
        // The model fires no change event, so the shown choice is repainted here.
        repaint();
    }



    //
    // SelectPainter
    //
    public void onElementAttrChange(DElement elem, DAttr attr) {
        setEnabled(!selectElement.getDisabled());
    }

    public void onOptionSelectionChange() {
        syncSelection();
    }

    /**
     * Option attribute changes are ignored; the options are read again only when the model is
     * rebuilt.
     */
    public void onOptionAttrChange(DOptionElement optElem, DAttr attr) {
    }

    public void dispose() {
        Container parent = getParent();
        if (parent != null)
            parent.remove(this);
    }

    public void setBox(ObjectBox box) {
        this.box = box;
        factory.checkAwtTree(this, this);
        // Attaching a box rebuilds the model so it reflects the element's options at that point; a
        // null box keeps the current model.
        if (box != null)
            rebuildModel();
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
        Notifies this component that it now has a parent component.
        When this method is invoked, the chain of parent components is
        set up with <code>KeyboardAction</code> event listeners.
    */
	public void addNotify() {
        // Runs after super.addNotify, when getParent is set, so the next focusable component is
        // the container holding the combo.
        super.addNotify();
        /* next focusable component is the parent of this control */
        setNextFocusableComponent(getParent());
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
