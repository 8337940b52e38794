/*
 * A JList for select elements that lets the factory veto each AWT event and, on a key press, moves
 * the selection to the first option starting with the typed character.
 */
package ice.pilots.html4.swing;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;

import javax.swing.JList;
import javax.swing.ListModel;

class MyList extends JList
{
	private TheFactory factory;

	MyList(TheFactory factory)
	{
		super();
		this.factory = factory;
	}

	public boolean isFocusTraversable()
	{
		return true;
	}

	public boolean isManagingFocus()
	{
		return true;
	}

	protected void processEvent(AWTEvent evt)
	{
		// The event reaches normal Swing handling only when onComponentEvent returns true.
		if (factory.onComponentEvent(this, evt))
			super.processEvent(evt);
	}

	// Select in the list control the first item that starts with the
	// typed character.
	protected void processKeyEvent(KeyEvent e)
	{
		if (e.getID() == KeyEvent.KEY_PRESSED)
			selectByKey(e);
		super.processKeyEvent(e);
	}

	private void selectByKey(KeyEvent evt)
	{
		char ch = evt.getKeyChar();
		ListModel m = getModel();
		// Only an OptionListModel offers the character search; any other model leaves the
		// selection unchanged.
		if (ch != '\0' && m instanceof OptionListModel)
		{
			int index = ((OptionListModel)m).findIndexByChar(ch);
			if (index >= 0)
				setSelectedIndex(index);
		}
	}
}
