/*
 * Shows an HTML file input as a panel with a text field in the center and a Browse button on the
 * east. The button opens a JFileChooser and, on approval, writes the chosen path into the field.
 * Every field edit, typed or chosen, is copied straight into the DInputElement by the document
 * callbacks. Focus is tracked both on the inner field and on the panel, and a permanent focus loss
 * with changed text makes the element dispatch a change.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class FormInputUpload extends JPanel implements ObjectPainter, DocumentListener, Movable, ActionListener {

	private TheFactory factory;
	private DInputElement element;
	private ObjectBox box;
	private JTextField textField;
	private JButton browseButton;
	private JInternalFrame dialogParent;
	private JFileChooser fileChooser;

	private int maxLength = 100;
	private String focusText;

	FormInputUpload(TheFactory factory, DElement elem) {
		super();
		this.factory = factory;
		element = (DInputElement) elem;
		textField = new JTextField();
		browseButton = new JButton("Browse");
		fileChooser = new JFileChooser(".");
		dialogParent = new JInternalFrame();
		// Runs before any listener is attached, so the initial value written into the field is not
		// copied back into the element.
		syncWithElement();
		int size = element.getAttributeAsInt("size");
		if (size <= 0)
			size = 20;
		textField.setColumns(size);
		setLayout(new BorderLayout());
		add(textField, BorderLayout.CENTER);
		add(browseButton, BorderLayout.EAST);
		textField.setBackground(Color.white);
		textField.setFont(new Font("Monospaced", Font.PLAIN, 12));
		// Enabling these masks makes AWT deliver focus, key and mouse events to processEvent even
		// though the panel registers no listener for them.
		enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
		browseButton.addActionListener(this);
		textField.getDocument().addDocumentListener(this);
		textField.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				if (focusText == null)
					focusText = textField.getText();
			}

			public void focusLost(FocusEvent e) {
				handleFocusLost(e);
			}
		});
	}

	private void syncWithElement() {
		textField.setEditable(!element.getReadOnly());
		textField.setEnabled(!element.getDisabled());
		int length = element.getMaxLength();
		// Any nonzero maxlength, negative included, replaces the stored value.
		if (length != 0)
			maxLength = length;
		String elementValue = element.getValue();
		if (elementValue != null && !elementValue.equals(textField.getText())) {
			textField.setText(elementValue);
		}
	}

	//
	// DocumentListener
	//
	public void insertUpdate(DocumentEvent e) {
		// No length cap is applied here; the whole field text is stored on each edit.
		element.setValue(textField.getText());
	}

	public void removeUpdate(DocumentEvent e) {
		element.setValue(textField.getText());
	}

	public void changedUpdate(DocumentEvent e) {
		element.setValue(textField.getText());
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
	 * The panel itself is not a focus stop; the inner text field takes focus.
	 */
	public boolean isFocusTraversable() {
		return false;
	}

	/**
	 * Paints a light gray outline only while the panel is hidden; a visible panel returns without
	 * drawing.
	 */
	public void draw(Graphics g) {
		if (isVisible())
			return;
		g.setColor(Color.lightGray);
		g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
	}

	public void applyVisibility() {
		if (box != null) {
			boolean visible = box.checkIfVisible();
			boolean valid = isValid();
			// Validates first so the BorderLayout has placed the field and the button before the
			// panel is shown.
			if (!valid) {
				validate();
			}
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
	// ActionListener
	//
	public void actionPerformed(ActionEvent e) {
		// Any result other than approval, such as cancel, leaves the field unchanged. On approval,
		// setText fires document events that store the path in the element.
		int selection = fileChooser.showDialog(dialogParent, "Choose");
		if (selection != JFileChooser.APPROVE_OPTION)
			return;
		String fileName = fileChooser.getSelectedFile().toString();
		textField.setText(fileName);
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
			// The inner field's focus listener does the same; the compared text is the field's.
			if (focusText == null)
				focusText = textField.getText();
		} else if (id == FocusEvent.FOCUS_LOST) {
			handleFocusLost(e);
		}
		super.processFocusEvent(e);
	}

	private void handleFocusLost(FocusEvent e) {
		// Shared by the field's focus listener and the panel. A temporary loss keeps focusText. A
		// permanent loss compares the field text with it, dispatches a change on a difference, and
		// clears it.
		if (e.isTemporary())
			return;
		String text = textField.getText();
		if (!text.equals(focusText))
			element.dispatchChange();
		focusText = null;
	}
}
