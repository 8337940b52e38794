/*
 * Presents the options of a DSelectElement as both a list model and a combo box model. Option
 * texts and the selected option are read from the element on every call, not cached. A choice from
 * the combo box is matched back to an option by its text.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

class OptionListModel extends AbstractListModel implements ComboBoxModel
{
	DSelectElement select;
	/**
	 * While this is true, setSelectedItem ignores every call; since it starts true, it must be
	 * cleared before user choices reach the element.
	 */
	boolean updating = true;

	OptionListModel(DSelectElement select)
	{
		super();
		this.select = select;
	}

	// Implements Combo Box Model
	public Object getSelectedItem()
	{
		DOptionElement o = select.getSelectedDOption();
		if (o != null)
			return o.getTextOrEmptyString();
		return null;
	}

	public void setSelectedItem(Object anItem)
	{
		if (updating || anItem == null)
			return;
		String name = anItem.toString();
		DOptionElement o = select.firstDOption();
		int index = 0;
		while (o != null)
		{
			// Matching is by text, so when two options share a text the first one wins.
			if (name.equals(o.getTextOrEmptyString()))
			{
				select.setSelectedIndexByUser(index);
				return;
			}
			o = select.nextDOption(o);
			index++;
		}
	}

	// Implements ListModel
	public int getSize()
	{
		return select.getLength();
	}

	public Object getElementAt(int index)
	{
		String str = null;
		DOptionElement o = select.getDOption(index);
		if (o != null)
			str = o.getTextOrEmptyString();
		return str;
	}

	// Finds the first option whose text starts with the given character,
	// ignoring the case of ASCII letters.
	int findIndexByChar(int ch)
	{
		// Lowercase ASCII letters are shifted to uppercase on both sides; for example, 'b' (98)
		// becomes 'B' (66), so typing b matches both "Banana" and "bread". Other characters must
		// match exactly.
		if (ch >= 'a' && ch <= 'z')
			ch = (ch - 'a') + 'A';
		DOptionElement o = select.firstDOption();
		int index = 0;
		while (o != null)
		{
			String str = o.getTextOrEmptyString();
			if (str.length() > 0)
			{
				char first = str.charAt(0);
				if (first >= 'a' && first <= 'z')
					first = (char)((first - 'a') + 'A');
				if (first == ch)
					return index;
			}
			o = select.nextDOption(o);
			index++;
		}
		return -1;
	}
}
