/*
 * Holds a CSS declaration block, either an element's inline style or a rule's body, as a singly
 * linked chain of CSSDecl nodes starting at head, with the node count cached in length. setCssText
 * swaps in a whole parsed chain. setProperty and script assignments parse one property and merge
 * or append its nodes through addDecl, and removeProperty unlinks a node. Changes notify one
 * owner: the element's document change counter, else the rule's sheet, else its parent rule,
 * unless the view applies a property change directly. Script access runs through nameCode, which
 * maps DOM member names to positive property ids and negative method ids; any other name is
 * treated as a camelCase CSS property.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;

public class DStyleDeclaration extends DynamicList implements CSSStyleDeclaration {
	/**
	 * Set for an inline style. When it is null, every notification path reads rule, so a
	 * declaration without an element needs a non-null rule.
	 */
	private DElement element;
	private DCSSRule rule;
	/**
	 * Count of nodes reachable from head, kept in step by setDecls, appendDecls, addDecl and
	 * removeProperty. setPropertyInternal compares it before and after each addDecl to tell a link
	 * from a merge.
	 */
	private int length;

	/**
	 * First node of the declaration chain, in the order nodes were linked; null means an empty
	 * block.
	 */
	CSSDecl head;

	protected DStyleDeclaration(DCSSRule rule, DElement element) {
		this.rule = rule;
		this.element = element;
	}

	public String getCssText() {
		StringBuffer sb = new StringBuffer();
		for (CSSDecl decl = head; decl != null; decl = decl.next) {
			int id = decl.id;
			// Only ids 1 through 102 index CSSLookup.propertyNames, and each node is written as
			// "name: value; ", so the text always ends with a separator.
			sb.append(id >= 1 && id <= 102 ? new String(CSSLookup.propertyNames[id]) : null);
			sb.append(": ");
			sb.append(decl.toString());
			sb.append("; ");
		}
		return sb.toString();
	}

	public void setCssText(String cssText) {
		// The parsed chain replaces the declarations; null (attribute removed) clears them.
		CSSDecl newRoot = null;
		if (cssText != null) {
			CSSInlineBuilder inlineBuilder = new CSSInlineBuilder();
			CSSLex lex = new CSSLex();
			lex.setLexCallback(inlineBuilder);
			lex.parseInlineDeclaration(cssText);
			newRoot = inlineBuilder.takeDecls();
		}
		setDecls(newRoot);
		// Only one owner is notified: the element's document if there is an element, else the
		// rule's styleSheet, else its parentRule.
		if (this.element != null) {
			this.element.doc.changeCount++;
		} else if (this.rule.styleSheet != null) {
			this.rule.styleSheet.changed();
		} else if (this.rule.parentRule != null) {
			this.rule.parentRule.invalidate();
		}
	}

	public String getPropertyValue(String propertyName) {
		// Unknown names and unset properties both return null rather than an empty string.
		CSSDecl cssDecl = findDecl(propertyName);
		if (cssDecl == null) {
			return null;
		}
		return cssDecl.toString();
	}

	public CSSValue getPropertyCSSValue(String propertyName) {
		// Always returns null, so values must be read through getPropertyValue or
		// getCSSDeclFields.
		return null;
	}

	//-------------------------------------------------
	// Decl. management ...

	private CSSDecl findDecl(String propertyName) {
		int id = CSSLookup.getPropertyId(propertyName);
		// A negative id means CSSLookup does not know the name, so no search is made.
		if (id < 0) {
			return null;
		}
		return findDeclById(id);
	}

	private CSSDecl findDeclById(int id) {
		// Linear search in which the first node with the id wins, so a later node with the same id
		// is never returned.
		for (CSSDecl decl = head; decl != null; decl = decl.next) {
			if (decl.id == id) {
				return decl;
			}
		}
		return null;
	}

	/** @return Object[3] - {text, type, value}, or null if the property is not set
	 */
	protected Object[] getCSSDeclFields(String propertyName) {
		CSSDecl cssDecl = findDecl(propertyName);
		if (cssDecl == null) {
			return null;
		}
		Object[] result = new Object[3];
		result[0] = cssDecl.toString();
		// Boxing the kind lets all three fields share one Object array.
		result[1] = new Integer(cssDecl.kind);
		result[2] = cssDecl.value;
		return result;
	}

	/** Replaces the value and type of the named property's declaration.
	 */
	protected void updateCSSDecl(String propertyName, Object value, int type) {
		// The property must already be declared, because findDecl returns null for unknown or
		// unset names and the next assignment would then throw a NullPointerException. No owner is
		// notified here.
		CSSDecl decl = findDecl(propertyName);
		decl.value = value;
		decl.kind = type;
	}

	//-------------------------------------------------
	// Style manipulations ...

	public String removeProperty(String propertyName) {
		if (head == null) {
			// An empty block returns "" before the name is looked up at all.
			return "";
		}
		char[] chars = propertyName.toCharArray();
		int id = CSSLookup.getPropertyId(chars, 0, chars.length);
		if (id < 0) {
			return "";
		}
		CSSDecl decl = head;
		// Removing the head is handled apart because it moves head itself. Only the first node
		// with the id is unlinked, and clearing its next detaches it from the chain.
		if (decl.id == id) {
			head = decl.next;
			decl.next = null;
			length--;
			if (this.element != null) {
				this.element.doc.changeCount++;
			} else if (this.rule.styleSheet != null) {
				this.rule.styleSheet.changed();
			} else if (this.rule.parentRule != null) {
				this.rule.parentRule.invalidate();
			}
			return propertyName;
		}
		// Looks one node ahead so the predecessor is at hand for relinking; for example, removing
		// b from a, b, c sets a.next to c.
		for (; decl.next != null; decl = decl.next) {
			if (decl.next.id == id) {
				CSSDecl removed = decl.next;
				decl.next = removed.next;
				removed.next = null;
				length--;
				if (this.element != null) {
					this.element.doc.changeCount++;
				} else if (this.rule.styleSheet != null) {
					this.rule.styleSheet.changed();
				} else if (this.rule.parentRule != null) {
					this.rule.parentRule.invalidate();
				}
				return propertyName;
			}
		}
		// Not found gives "", while a successful removal returns the name that was passed in.
		return "";
	}

	public String getPropertyPriority(String propertyName) {
		return "";
	}

	public void setProperty(String propertyName, String value, String priority) {
		setPropertyInternal(propertyName, value, priority);
	}

	boolean setPropertyInternal(String propertyName, String value, String priority) {
		// A null or empty value means removal and always reports success, even when nothing was
		// declared.
		if (value == null || value.length() == 0) {
			removeProperty(propertyName);
			return true;
		}

		int propertyNameLen = propertyName.length();
		// Name and value share one array so CSSLookup.parseDecls can take both by offset. Example: "color"
		// + "red" is 8 chars: the name at 0 length 5, the value at 5 length 3.
		char[] chars = new char[propertyNameLen + value.length()];
		propertyName.getChars(0, propertyNameLen, chars, 0);
		value.getChars(0, value.length(), chars, propertyNameLen);
		CSSDecl decl = CSSLookup.parseDecls(chars, 0, propertyNameLen, propertyNameLen, chars.length - propertyNameLen);
		if (decl == null) {
			// A parse failure leaves the chain untouched, and setSlot then hands the member to the
			// superclass.
			return false;
		}

		boolean changed = false;
		boolean linkedAll = true;
		// A lone node that is merged still carries the new value, so the view can apply it.
		boolean single = decl.next == null;
		CSSDecl nextDecl;
		// Each parsed node is detached before addDecl so that it is linked or merged on its own.
		for (CSSDecl addme = decl; addme != null; addme = nextDecl) {
			nextDecl = addme.next;
			addme.next = null;
			int lengthBefore = length;
			if (addDecl(addme)) {
				changed = true;
			}
			// An unchanged length means addDecl merged this node into an existing one instead of
			// linking it.
			if (length == lengthBefore) {
				linkedAll = false;
			}
		}

		if (changed) {

			// Owner notification is skipped when every parsed node was linked, or there was only one,
			// and the view's applyStyle returns true for this element and the parsed chain.
			boolean decls_changed = true;

			if (this.element != null) {
				TheView tview = this.element.doc.getDomView();

				if (tview != null && (linkedAll || single)) {
					if (tview.applyStyle(this.element, decl)) {
						decls_changed = false;
					}
				}
			}

			if (decls_changed) {
				if (this.element != null) {
					this.element.doc.changeCount++;
				} else if (this.rule.styleSheet != null) {
					this.rule.styleSheet.changed();
				} else if (this.rule.parentRule != null) {
					this.rule.parentRule.invalidate();
				}
			}
		}
		return true;
	}


	public int getLength() {
		return length;
	}

	public String item(int index) {
		// Counts index down while walking. A negative or too large index never reaches 0 and
		// yields null, as does an id outside 1 through 102.
		for (CSSDecl decl = head; decl != null; decl = decl.next) {
			if (index == 0) {
				int id = decl.id;
				return id >= 1 && id <= 102 ? new String(CSSLookup.propertyNames[id]) : null;
			}
			index--;
		}
		return null;
	}

	protected Object script_item(final int index, DynEnv env) {
		return this.item(index);
	}

	//---------------------------------------------------------

	public CSSRule getParentRule() {
		return rule;
	}

	//---------------------------------------------------------

	/** Replaces the declarations with the given already-allocated chain.
	 */
	void setDecls(CSSDecl decls) {
		// The count is recomputed by walking because the chain arrives without one; null empties
		// the block.
		head = decls;
		length = 0;
		for (CSSDecl decl = decls; decl != null; decl = decl.next) {
			length++;
		}
	}

	private void appendDecls(CSSDecl decls) {
		// Links the given chain after the current tail, or makes it head when the block is empty,
		// then adds its node count to length.
		if (head != null) {
			CSSDecl decl = head;
			while (decl.next != null) {
				decl = decl.next;
			}
			decl.next = decls;
		} else {
			head = decls;
		}
		for (CSSDecl decl = decls; decl != null; decl = decl.next) {
			length++;
		}
	}

	/** @return true if style was actually changed.
	 */
	private boolean addDecl(CSSDecl decl) {
		// If an existing declaration matches by sameProperty, it absorbs the new one through merge, and that
		// result reports the change. Otherwise the new declaration is linked at the tail.
		if (head != null)
		{
			CSSDecl cssDecl = head;
			while (cssDecl != null) {
				if (cssDecl.sameProperty(decl)) {
					return cssDecl.merge(decl);
				}
				if (cssDecl.next == null) {
					break;
				}
				cssDecl = cssDecl.next;
			}
			// The search loop stops on the tail, so a node with no matching property is appended
			// there.
			cssDecl.next = decl;
		}
		else
			head = decl;

		// Counts the new node plus anything still after it; in setPropertyInternal that is exactly
		// one, since each node was detached first.
		for (CSSDecl cssDecl = decl; cssDecl != null; cssDecl = cssDecl.next) {
			length ++;
		}
		return true;
	}

	//---------------------------------------------------------

	/** Converts a camelCase name to the hyphenated form; a leading "pixel" prefix is dropped.
	 */
	private String toHyphenated(String name) {
		final int len = name.length();
		int index = 0;
		for (; index != len; index++) {
			char ch = name.charAt(index);
			if (ch >= 'A' && ch <= 'Z') {
				break;
			}
		}
		if (index != len) {
			// Each character produces at most two output characters, so twice the length is
			// enough. Example: "backgroundColor" becomes "background-color"; "pixelTop" has its
			// first capital at 5, so the "pixel" prefix is dropped and the result is "top".
			char[] stringChars = new char[len * 2];
			int fullLength = 0;
			if (index != 5 || !name.regionMatches(0, "pixel", 0, 5)) {
				name.getChars(0, index, stringChars, fullLength);
				fullLength += index;
			}
			for (; index != len; index++) {
				int ch = name.charAt(index);
				if (ch >= 'A' && ch <= 'Z') {
					// No hyphen is written at the very start, which happens when the name begins
					// with a capital or the pixel prefix was dropped.
					if (fullLength != 0) {
						stringChars[fullLength++] = '-';
					}
					ch += 'a' - 'A';
				}
				stringChars[fullLength++] = (char) ch;
			}
			name = new String(stringChars, 0, fullLength);
		}
		return name;
	}

	protected Object script_namedItem(String name, DynEnv env) {
		String pixel = null;
		boolean pixelSet = false;
		int id = -1;
		// The pos and pixel names are found by length and, where lengths collide, by one
		// character; for example, length 8 with 'T' at index 5 picks "pixelTop". The equals check
		// below confirms the match, so other names of those lengths fall back to the hyphenated
		// lookup.
		switch (name.length()) {
			case 6:
				pixel = "posTop";
				id = 94;
				break;
			case 7:
				pixel = "posLeft";
				id = 52;
				break;
			case 8:
				switch (name.charAt(5)) {
					case 'T':
						pixel = "pixelTop";
						id = 94;
						break;
					case 'd':
						pixel = "posWidth";
						id = 100;
						break;
					case 'g':
						pixel = "posRight";
						id = 86;
						break;
				}
				break;
			case 9:
				switch (name.charAt(7)) {
					case 'f':
						pixel = "pixelLeft";
						id = 52;
						break;
					case 'h':
						pixel = "posHeight";
						id = 51;
						break;
					case 'o':
						pixel = "posBottom";
						id = 29;
						break;
				}
				break;
			case 10:
				switch (name.charAt(5)) {
					case 'R':
						pixel = "pixelRight";
						id = 86;
						break;
					case 'W':
						pixel = "pixelWidth";
						id = 100;
						break;
				}
				break;
			case 11:
				switch (name.charAt(5)) {
					case 'B':
						pixel = "pixelBottom";
						id = 29;
						break;
					case 'H':
						pixel = "pixelHeight";
						id = 51;
						break;
				}
				break;
		}
		if (pixel != null && pixel.equals(name)) {
			pixelSet = true;
		} else {
			id = CSSLookup.getPropertyId(toHyphenated(name));
			if (id < 0) {
				return null;
			}
		}
		// A matched pos or pixel name yields the declaration's raw value as a number or string, or
		// 0 when unset. Any other known property yields its text, or "" when unset, and an unknown
		// name yields null.
		Object o;
		CSSDecl d = findDeclById(id);
		if (pixelSet) {
			o = d != null && d.value != null ? env.wrapDoubleOrString(d.value.toString()) : env.wrapInt(0);
		} else {
			o = d == null ? "" : d.toString();
		}
		return o;
	}

	//---------------------------------------------------------

	public void setSlot(String member, Object value, DynEnv env) {
		// The member is converted from camelCase first, so assigning backgroundColor sets
		// background-color. Only a parse failure passes the assignment to the superclass.
		if (setPropertyInternal(toHyphenated(member), env.toStr(value), "")) {
			return;
		}
		super.setSlot(member, value, env);
	}

	public String toString() {
		return "CssStyleDeclaration";
	}

	/**
	 * Notifies exactly one owner: the element's document, else the rule's styleSheet, else its parentRule. If none
	 * is present, nothing is notified.
	 */
	final void changed() {
		if (this.element != null) {
			this.element.doc.changeCount++;
		} else if (this.rule.styleSheet != null) {
			this.rule.styleSheet.changed();
		} else if (this.rule.parentRule != null) {
			this.rule.parentRule.invalidate();
		}
	}

	//=================================================================================================
	// Dynamic delegate ...

	public Object getDynamicValue(String name, DynEnv env) {
		int id = nameCode(name);

		if (id < 0) {
		    // Method names yield a callable bound to this object instead of a value.
		    return env.wrapMethod( this, name );
		}
		// cssText and parentRule are readable here. setDynamicValue returns SETD_IGNORE for them and
		// for method names without reaching the superclass.
		if (id > 0) {
			if (id == 1) {
				return getCssText();
			} else if (id == 2) {
				return getParentRule();
			}
			return null;
		}
		return super.getDynamicValue(name, env);
	}

	public int setDynamicValue(String name, Object value, DynEnv env) {
		int id = nameCode(name);

		if (id < 0) {
			return SETD_IGNORE;
		}
		if (id > 0) {
			return SETD_IGNORE;
		}
		return super.setDynamicValue(name, value, env);
	}

	public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        int id = nameCode(name);

		if (id < 0) {
			// Only method codes run here; property names and unknown names go to the superclass.
			return execDynamicMethod(id, args, env);
		}
		return super.execDynamicMethod(name, args, env);
	}

	//=================================================================================================
	// Dynamic ...

	// if (id > 0)
	private Object getDynamicValue(int id, DynEnv env) {
		// Uses the same mapping as the inline branch of getDynamicValue: 1 is cssText and 2 is
		// parentRule.
		if (id == 1) {
			return getCssText();
		} else if (id == 2) {
			return getParentRule();
		}
		return null;
	}

	// if (id > 0)
	private int setDynamicValue(int id, Object value, DynEnv env) {
		return SETD_IGNORE;
	}

	//-------------------------------------------------
	// if (id < 0)
	private Object execDynamicMethod(int id, Object[] args, DynEnv env) {
		switch (id) {
			// The priority argument is passed along but setPropertyInternal does not store it.
			// Like the unmatched codes, this case returns the wrapped void value.
			case -5: /* setProperty */ setProperty(env.toStr(args, 0), env.toStr(args, 1), env.toStr(args, 2)); break;
			case -4: /* getPropertyPriority */ return getPropertyPriority(env.toStr(args, 0));
			case -3: /* removeProperty */ return removeProperty(env.toStr(args, 0));
			case -2: /* getPropertyCSSValue */ return getPropertyCSSValue(env.toStr(args, 0));
			case -1: /* getPropertyValue */ return getPropertyValue(env.toStr(args, 0));
			default: break;
		}
		return env.wrapVoid();
	}

	//-------------------------------------------------
	// > 0: property id, < 0: method id, 0: unknown name
	private static int nameCode(String name) {
		int id = 0;
		String expected = null;
		// Length picks a single candidate, and for length 19 the character at index 11, 'C' or
		// 'P', separates the two getProperty names. The equals check rejects other strings of the
		// same length, which return 0.
		switch (name.length()) {
			case 7: expected = "cssText"; id = 1; break;
			case 10: expected = "parentRule"; id = 2; break;
			case 11: expected = "setProperty"; id = -5; break;
			case 14: expected = "removeProperty"; id = -3; break;
			case 16: expected = "getPropertyValue"; id = -1; break;
			case 19:
				switch (name.charAt(11)) {
					case 'C': expected = "getPropertyCSSValue"; id = -2; break;
					case 'P': expected = "getPropertyPriority"; id = -4; break;
				}
				break;
		}
		// The identity test is a shortcut for interned literals; equals decides every other case.
		if (expected != null && (expected == name || expected.equals(name))) {
			return id;
		}
		return 0;
	}
}
