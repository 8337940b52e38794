/*
 * Shows an HTML text input as a Swing text field whose text follows a DInputElement. Element
 * attributes reach the field through syncWithElement, at construction and on each attribute
 * change. Edits reach the element through the document callbacks, which also cap the length after
 * the fact. The text held at focus gain decides, on a permanent focus loss, whether the element
 * dispatches a change.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class FormInputText extends JTextField implements ObjectPainter, DocumentListener, Movable {

    private TheFactory factory;
    private DInputElement element;
    private ObjectBox box;
    /**
     * Length cap for the field, 100 until the element reports a positive maxlength; zero or
     * negative values leave the current cap in place.
     */
    int maxLength = 100;
    private String focusText;

    FormInputText(TheFactory factory, DElement elem) {
        super();
        this.factory = factory;
        element = (DInputElement) elem;
        // Called before the document listener is added, so the initial value is not echoed back
        // into the element.
        syncWithElement();
        // A size of zero or less falls back to 20, and one column is added, giving 21.
        int size = element.getAttributeAsInt("size");
        if (size <= 0)
            size = 20;
        setColumns(size + 1);
        setFont(new Font("Monospaced", Font.PLAIN, 12));
        setOpaque(true);
        getDocument().addDocumentListener(this);
    }

    private void syncWithElement() {
        setEditable(!element.getReadOnly());
        setEnabled(!element.getDisabled());
        int length = element.getMaxLength();
        if (length > 0)
            maxLength = length;
        String elementValue = element.getValue();
        // Skipping equal text avoids the document events that setText fires, each of which would
        // call setValue again.
        if (elementValue != null && !elementValue.equals(getText())) {
            setText(elementValue);
        }
    }


    //
    // DocumentListener
    //
    public void insertUpdate(DocumentEvent e) {
        textValueChanged();
    }

    public void removeUpdate(DocumentEvent e) {
        textValueChanged();
    }

    public void changedUpdate(DocumentEvent e) {
        textValueChanged();
    }

    /**
     * Swing forbids changing a document during its own notification, so the cut is deferred with
     * invokeLater. Example: with maxLength 3, text abcde and caret 5, the text becomes abc and the
     * caret 3. The setText fires remove and insert events that come back here and store abc.
     */
    private void textValueChanged() {
        // truncate to maxLength once the document change has completed
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                String text = getText();
                if (text.length() > maxLength) {
                    int caret = getCaretPosition();
                    if (caret > maxLength)
                        caret = maxLength;
                    String newText = text.substring(0, maxLength);
                    setText(newText);
                    setCaretPosition(caret);
                }
            }
        });
        // Stores the text at once, before any deferred cut; the cut's own events store the
        // shortened text afterwards.
        element.setValue(getText());
    }



    //
    // ObjectPainter
    //
    public void onElementAttrChange(DElement elem, DAttr attr) {
        syncWithElement();
    }

    public void dispose() {
        Container parent = getParent();
        if (parent != null)
            parent.remove(this);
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

    /**
     * Focusable, so a click or the focus manager can focus it; isManagingFocus true sends Tab to
     * the component, and so to the document, instead of moving focus.
     */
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

    protected void processFocusEvent(FocusEvent e) {
        int id = e.getID();
        if (id == FocusEvent.FOCUS_GAINED) {
            if (focusText == null)
                focusText = getText();
        } else if (id == FocusEvent.FOCUS_LOST) {
            handleFocusLost(e);
        }
        super.processFocusEvent(e);
    }

    /**
     * A temporary loss returns early and keeps focusText for the next gain. A permanent loss
     * dispatches a change only when the text differs from focusText, then clears it for the next
     * edit.
     */
    private void handleFocusLost(FocusEvent e) {
        if (e.isTemporary())
            return;
        String text = getText();
        if (!text.equals(focusText))
            element.dispatchChange();
        focusText = null;
    }
}
