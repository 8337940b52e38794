/*
 * Shows an HTML select element as a JList inside this JScrollPane, using single or
 * multiple-interval selection according to the element's multiple flag. syncSelection copies
 * selection from the element into the list, and valueChanged copies it from the list back into the
 * element. The updating flag keeps the first from feeding the second. Font and color setters are
 * forwarded to the list so it matches the pane.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class FormSelectList extends JScrollPane implements DSelectElement.SelectPainter, ListSelectionListener, Movable {

    private TheFactory factory;
    private DSelectElement selectElement;
    private ObjectBox box;
    private JList list;

    /**
     * True while the list is being changed from code; valueChanged ignores events then.
     */
    private boolean updating;

    FormSelectList(TheFactory factory, DElement elem, int visibleRows) {
        super();
        this.factory = factory;
        selectElement = (DSelectElement) elem;
        list = new MyList(factory);

        list.setVisibleRowCount(visibleRows);
        int selectionMode = ListSelectionModel.SINGLE_SELECTION;
        if (selectElement.getMultiple())
            selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
        list.setSelectionMode(selectionMode);
        // The model and selection are set before the selection listener is added, so the initial
        // selection raises no valueChanged call.
        rebuildModel();
        setViewportView(list);
        list.addListSelectionListener(this);
    }

    private void rebuildModel() {
        updating = true;
        list.setModel(new OptionListModel(selectElement));
        list.setEnabled(!selectElement.getDisabled());
        updating = false;
        syncSelection();
    }

    private void syncSelection() {
        updating = true;
        list.clearSelection();
        // Multiple mode walks the options in order and selects the row of each selected option.
        // Single mode selects only the element's selected index, and a negative index leaves the
        // list empty after clearSelection.
        if (list.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION) {
            int index = 0;
            DOptionElement opt = selectElement.firstDOption();
            while (opt != null) {
                if (opt.getSelected())
                    list.addSelectionInterval(index, index);
                opt = selectElement.nextDOption(opt);
                index++;
            }
        } else {
            int index = selectElement.getSelectedIndex();
            if (index >= 0)
                list.addSelectionInterval(index, index);
        }
        updating = false;
    }



    //
    // ListSelectionListener
    //
    public void valueChanged(ListSelectionEvent e) {
        if (updating)
            return;
        // Calls setSelectedIndexByUser for each option whose selected state differs from its row.
        // Example: with option 1 selected and row 2 picked by the user, row 1 is the first
        // mismatch found, so setSelectedIndexByUser(1) is called first.
        int index = 0;
        DOptionElement opt = selectElement.firstDOption();
        while (opt != null) {
            if (opt.getSelected() != list.isSelectedIndex(index)) {
                selectElement.setSelectedIndexByUser(index);
            }
            opt = selectElement.nextDOption(opt);
            index++;
        }
    }

    //
    // SelectPainter
    //
    public void onElementAttrChange(DElement elem, DAttr attr) {
        list.setEnabled(!selectElement.getDisabled());
    }

    public void onOptionSelectionChange() {
        syncSelection();
    }

    public void onOptionAttrChange(DOptionElement optElem, DAttr attr) {
    }

    public void setFont(Font f) {
        super.setFont(f);
        // list is still null during the superclass constructor, so the null check lets a setter
        // called then apply to the pane alone.
        if (list != null)
            list.setFont(f);
    }

    public void setBackground(Color c) {
        super.setBackground(c);
        if (list != null)
            list.setBackground(c);
    }

    public void setForeground(Color c) {
        super.setForeground(c);
        if (list != null)
            list.setForeground(c);
    }

    public void dispose() {
        Container parent = getParent();
        if (parent != null)
            parent.remove(this);
    }

    public void setBox(ObjectBox box) {
        this.box = box;
        factory.checkAwtTree(this, this);
        // Attaching a box rebuilds the model and selection from the element's current options; a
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
        return false;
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

}
