package ice.pilots.html4.swing;

import ice.pilots.html4.DTextAreaElement;

import java.awt.AWTEvent;
import java.awt.event.FocusEvent;

import javax.swing.JTextArea;

class MyTextArea extends JTextArea
{
	private TheFactory factory;
	private DTextAreaElement textElement;
	private String focusText;

	MyTextArea(int rows, int cols, TheFactory factory, DTextAreaElement textElement)
	{
		super(rows, cols);
		this.factory = factory;
		this.textElement = textElement;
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
		if (factory.onComponentEvent(this, evt))
			super.processEvent(evt);
	}

	// The idea is:
	// The onchange to be generated when focus is lost.
	// onfocus: string1 = getText();
	// onfocuslost: string2 = getText();if (!string1.equal(string2)) ChangeEvent
	// This ensures the onchange to be generated only if the text has been
	// changed, and also only when focus to a different control.
	protected void processFocusEvent(FocusEvent e)
	{
		switch (e.getID())
		{
			case FocusEvent.FOCUS_GAINED:
				// The baseline is kept if already set, so after a temporary focus loss the text is
				// still compared with the value from the first gain.
				if (focusText == null)
					focusText = getText();
				break;
			case FocusEvent.FOCUS_LOST:
				onFocusLost(e);
				break;
		}
		super.processFocusEvent(e);
	}

	private void onFocusLost(FocusEvent e)
	{
		// Temporary losses do not count as leaving the control, and focusText is kept.
		if (e.isTemporary())
			return;
		// check actual change of text
		if (getText().equals(focusText) == false)
		{
			textElement.dispatchChange();
		}
		// Cleared so the next permanent focus gain records a fresh baseline.
		focusText = null;
	}
}
