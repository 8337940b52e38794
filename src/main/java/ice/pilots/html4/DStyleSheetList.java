/*
 * Keeps style sheets in a growable array in insertion order, read by index through the
 * StyleSheetList interface and from script.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;

class DStyleSheetList extends DynamicList implements StyleSheetList {
	private DStyleSheet[] ss;
	private int capacity = 8;
	private int count;

	DStyleSheetList() {
		ss = new DStyleSheet[capacity];
	}

	void clear() {
		// Nulls only the used slots and keeps the current capacity.
		for (int i = 0; i < count; i++) {
			ss[i] = null;
		}
		count = 0;
	}

	void addStyleSheet(DStyleSheet s) {
		// Capacity doubles when full; for example, the ninth sheet grows the array from 8 to 16.
		if (count == capacity) {
			capacity = capacity * 2;
			DStyleSheet[] old = ss;
			ss = new DStyleSheet[capacity];
			System.arraycopy(old, 0, ss, 0, count);
		}
		ss[count++] = s;
	}

	void removeStyleSheet(DStyleSheet s) {
		int i = 0;
		while (i < count && ss[i] != s) {
			i++;
		}
		// Only the first identical reference is removed. Later entries shift left one place and
		// the freed last slot is nulled, while an absent sheet changes nothing.
		if (i < count) {
			while (i < count - 1) {
				ss[i] = ss[i + 1];
				i++;
			}
			count--;
			ss[i] = null;
		}
	}

	public int getLength() {
		return count;
	}

	public StyleSheet item(int i) {
		if (i < 0 || i >= count) {
			return null;
		}
		return ss[i];
	}

	//---------------------------------------------------------

	protected Object script_item(final int index, DynEnv env) {
		return this.item(index);
	}

	protected Object script_namedItem(String name, DynEnv env) {
		// Lookup by name always yields null.
		return null;
	}
}
