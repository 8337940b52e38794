/*
 * Keeps a stack of named integer counters and renders their values as text. Directive vectors
 * alternate a name and an Integer; reset pushes each pair on top, and pop later drops as many
 * entries, so both are called with the same vector. increment and set change the topmost entry of
 * a name, or insert an unknown name at the bottom. render joins or picks values and formats them
 * by list-style code.
 */
package ice.pilots.html4;

import java.util.Vector;

class CSSCounters
{
	/**
	 * Entries 0 to count-1 run from outermost to innermost; capacity doubles through grow.
	 */
	private int count;
	private int capacity = 8;
	private int[] values = new int[capacity];
	private String[] names = new String[capacity];

	void clear() {
		count = 0;
	}

	void reset(Vector directives) {
		for (int i = 0; i < directives.size(); i += 2) {
			String name = (String)directives.elementAt(i);
			Integer v = (Integer)directives.elementAt(i + 1);
			if (count == capacity) grow();
			names[count] = name;
			values[count] = v.intValue();
			count += 1;
		}
	}

	/**
	 * Removes the top size/2 entries, e.g. 2 for a vector holding two pairs.
	 */
	void pop(Vector directives) {
		count -= (directives.size() >> 1);
	}

	void increment(Vector directives) {
		directiveLoop:
		for (int i = 0; i < directives.size(); i += 2) {
			String name = (String)directives.elementAt(i);
			Integer v = (Integer)directives.elementAt(i + 1);
			// Searching from the top changes the innermost counter of that name.
			for (int j = count - 1; j >= 0; j--) {
				if (names[j].equals(name)) {
					values[j] += v.intValue();
					continue directiveLoop;
				}
			}
			// Not found - add
			if (count == capacity) grow();
			// Shifting everything up by one keeps the top entries on top, so a later pop still
			// removes the reset entries while this one survives.
			System.arraycopy(names, 0, names, 1, count);
			System.arraycopy(values, 0, values, 1, count);
			count += 1;
			names[0] = name;
			values[0] = v.intValue();
		}
	}

	void set(Vector directives) {
		directiveLoop:
		for (int i = 0; i < directives.size(); i += 2) {
			String name = (String)directives.elementAt(i);
			Integer v = (Integer)directives.elementAt(i + 1);
			for (int j = count - 1; j >= 0; j--) {
				if (names[j].equals(name)) {
					values[j] = v.intValue();
					continue directiveLoop;
				}
			}
			if (count == capacity) grow();
			System.arraycopy(names, 0, names, 1, count);
			System.arraycopy(values, 0, values, 1, count);
			count += 1;
			names[0] = name;
			values[0] = v.intValue();
		}
	}

	/**
	 * Nested output joins every entry of the name from bottom to top, e.g. values 1 and 3 with "."
	 * give 1.3; otherwise only the innermost is used. No match gives an empty string.
	 */
	String render(String name, boolean nested, String separator, int style) {
		String text = "";
		if (nested) {
			boolean first = true;
			for (int i = 0; i < count; i++) {
				if (names[i].equals(name)) {
					if (!first) text += separator;
					text += getValue(values[i], style);
					first = false;
				}
			}
		} else {
			for (int i = count - 1; i >= 0; i--) {
				if (names[i].equals(name)) {
					text = getValue(values[i], style);
					break;
				}
			}
		}
		return text;
	}

	/**
	 * Roman styles apply only to positive values; other codes and non-positive roman values print
	 * as decimal.
	 */
	private String getValue(int value, int style) {
		switch(style) {
			case 102: // lower roman
				if(value > 0) { return romanLower(value); }
				break;
			case 103: // upper roman
				if(value > 0) { return romanUpper(value); }
				break;
			case 105:
			case 106:
				return toAlpha(value, 'a', 'z');
			case 107:
			case 108:
				return toAlpha(value, 'A', 'Z');
			default:
				break;
		}

		return String.valueOf(value);
	}

	/**
	 * Bijective base 26: 1 is a, 26 is z, 27 is aa (q=0, i=1, then q=0), 28 is ab. Zero gives @,
	 * and negatives get a leading minus.
	 */
	private String toAlpha(int value, int min, int max) {
		String result	= "";
		int    radix    = max - min + 1;
		
		if(value == 0) { return "@"; } // There is no 0 in alpha
		
		int i = value;
		if(i < 0) i = -i;
		while(i > 0) {
			int q = (i - 1) % radix;
			i = (i - 1) / radix;
			String next = String.valueOf((char)(min + q));
			result      = next + result;
		}

		if(value < 0) { result = '-' + result; }
		return result;
	}

	/**
	 * Renders the lowest four decimal digits: 1994 gives iv, xc, cm and m, joined as mcmxciv.
	 */
	private String romanLower(int value) {
		String result;
		int v = value;
		result = romanDigit(v % 10, "i", "v", "x");
		v /= 10;
		result = romanDigit(v % 10, "x", "l", "c") + result;
		v /= 10;
		result = romanDigit(v % 10, "c", "d", "m") + result;
		v /= 10;
		result = romanDigit(v % 10, "m", "h", " ") + result;
		v /= 10;
		return result;
	}

	private String romanUpper(int value) {
		String result;
		int v = value;
		result = romanDigit(v % 10, "I", "V", "X");
		v /= 10;
		result = romanDigit(v % 10, "X", "L", "C") + result;
		v /= 10;
		result = romanDigit(v % 10, "C", "D", "M") + result;
		v /= 10;
		result = romanDigit(v % 10, "M", "H", " ") + result;
		v /= 10;
		return result;
	}

	private String romanDigit(int digit, String one, String five, String ten) {
		switch(digit) {
			case 1: return one;
			case 2: return one + one;
			case 3: return one + one + one;
			case 4: return one + five;
			case 5: return five;
			case 6: return five + one;
			case 7: return five + one + one;
			case 8: return five + one + one + one;
			case 9: return one + ten;
		}
		return "";
	}

	private final void grow() {
		capacity *= 2;
		String[] s = new String[capacity];
		int[] v = new int[capacity];
		System.arraycopy(names, 0, s, 0, count);
		System.arraycopy(values, 0, v, 0, count);
		names = s;
		values = v;
	}	
}
