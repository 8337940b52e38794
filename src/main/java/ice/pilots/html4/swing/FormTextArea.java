/*
 * Wraps a multi-line text control in a scroll pane and keeps its text in step with a
 * DTextAreaElement in both directions. Document listener callbacks copy every edit into the
 * element, and attribute changes on the element copy its value and read-only flag back into the
 * control. Calling setBox lets the factory place the pane either in the document panel or in a
 * scroller view. The layout code then sizes and moves it through the painter and movable methods,
 * while Swing does the painting, so draw is empty.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DTextAreaElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class FormTextArea extends JScrollPane implements ObjectPainter, DocumentListener, Movable
{
	private TheFactory		factory;
	private DTextAreaElement textElement;
	private ObjectBox		box;
	private JTextArea		textArea;

	FormTextArea(TheFactory factory, DElement e)
	{
		this.factory = factory;
		textElement = (DTextAreaElement)e;

		// create text
		int rows = e.getAttributeAsInt("rows");
		int cols = e.getAttributeAsInt("cols");
		// A negative rows or cols value falls back to 2 rows or 20 columns.
		if (rows < 0)
			rows = 2;
		if (cols < 0)
			cols = 20;
		textArea = new MyTextArea(rows, cols, factory, textElement);
		setViewportView(textArea);

		// syncText runs before the listener is added below, so loading the initial value does not
		// write it straight back into the element.
		syncText();
		// Puts the caret at the start of the loaded text.
		textArea.setCaretPosition(0);
		textArea.getDocument().addDocumentListener(this);
		setOpaque(true);
	}

	// Initializes from textElement.
	private void syncText()
	{
		textArea.setEditable(!textElement.getReadOnly());
		// set textArea text from element
		String s = textElement.getValue();
		// Skipping setText when the text already matches avoids replacing the document, and firing
		// listener events, for a value that came from this control's own edits.
		if (s != null && s.equals(textArea.getText()) == false)
			textArea.setText(s);
	}

	// Updates the textElement when the textArea is edited.
	public void insertUpdate(DocumentEvent e)
	{
		// Each edit copies the whole current text into the element, not just the inserted or
		// removed part.
		textElement.setValue(textArea.getText());
	}

	public void removeUpdate(DocumentEvent e)
	{
		textElement.setValue(textArea.getText());
	}

	public void changedUpdate(DocumentEvent e)
	{
		textElement.setValue(textArea.getText());
	}

	// Updates the textArea when the textElement is edited.
	public void onElementAttrChange(DElement n, DAttr a)
	{
		syncText();
	}

	// Delegates set font to the textArea element.
	public void setFont(Font font)
	{
		super.setFont(font);
		// The null check covers calls made during superclass construction, before textArea has
		// been assigned.
		if (textArea != null)
			textArea.setFont(font);
	}

	// Delegates set background to the textArea element.
	public void setBackground(Color bg)
	{
		super.setBackground(bg);
		if (textArea != null)
			textArea.setBackground(bg);
	}

	// Delegates set foreground to the textArea element.
	public void setForeground(Color fg)
	{
		super.setForeground(fg);
		if (textArea != null)
			textArea.setForeground(fg);
	}

	// Disposes the text area panel.
	public void dispose()
	{
		Container parent = this.getParent();
		if (parent != null)
			parent.remove(this);
	}

	public void setBox(ObjectBox box)
	{
		this.box = box;
		// checkAwtTree moves the pane under the document panel or a scroller view, depending on
		// where the box sits.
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

	public boolean isFocusTraversable()
	{
		// The pane itself is skipped in focus traversal; the inner MyTextArea is the traversable
		// part.
		return false;
	}

	public boolean isManagingFocus()
	{
		return true;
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
			// The box's absolute position minus the scroll offsets gives the on-screen spot; for
			// example, a box at (100, 300) with scroll (0, 250) lands at (100, 50).
			Point p = new Point(0,0);
			box.findAbsolutePosition(p);
			setLocation(p.x - scrollX, p.y - scrollY);
		}
	}
}
