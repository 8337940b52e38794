/*
 * Keeps CSS rules in a growable array with a separate count. It serves both the DOM CSSRuleList
 * view and package code that appends, inserts and deletes rules. insertRule parses text into a
 * scratch style sheet with CSSBuilder and splices every rule it yields into this list at the
 * requested position. Scripts index the list by number, and name lookup gives null.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import java.io.IOException;
import java.io.StringReader;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;

/**
 * The rules of a style sheet or of an @media rule, in source order.
 */
class DRuleList extends DynamicList implements CSSRuleList {
	/**
	 * Slots from count onward are unused, and deleteRule nulls the slot it frees.
	 */
	private DCSSRule[] rules = new DCSSRule[8];
	private int count;

	DRuleList() {
	}

	void append(DCSSRule rule) {
		insert(rule, count);
	}

	private void insert(DCSSRule rule, int index) {
		// Doubles capacity when full, for example from 8 to 16, before shifting.
		if (count == rules.length) {
			DCSSRule[] old = rules;
			rules = new DCSSRule[count * 2];
			System.arraycopy(old, 0, rules, 0, count);
		}
		// Shifts the tail right by one to open the slot. With index equal to count nothing moves,
		// and the rule is appended.
		System.arraycopy(rules, index, rules, index + 1, count - index);
		rules[index] = rule;
		count++;
	}

	/**
	 * Parses the text and inserts its rules before index.
	 * @return index
	 */
	int insertRule(String cssText, int index) {
		// index may equal count, which appends.
		if (index < 0 || index > count) {
			throw new DOMException(DOMException.INDEX_SIZE_ERR, "index " + index);
		}
		// The shared DOM instance is created on first need, since createDStyleSheet is called on
		// it.
		if (DOM.instance == null) {
			DOM.instance = new DOM();
		}
		DStyleSheet sheet = DOM.instance.createDStyleSheet(3, null, null, null);
		try {
			new CSSBuilder().build(sheet, new StringReader(cssText), null);
		} catch (IOException e) {
			throw new DOMException(DOMException.SYNTAX_ERR, e.getMessage());
		}
		DRuleList parsed = sheet.getDCssRules();
		// Text that parses to no rule is a syntax error, and nothing is inserted.
		if (parsed.count == 0) {
			throw new DOMException(DOMException.SYNTAX_ERR, cssText);
		}
		for (int i = 0; i < parsed.count; i++) {
			// Rules keep their parsed order: with index 2 and two parsed rules, they land at 2 and
			// 3.
			insert(parsed.rules[i], index + i);
		}
		return index;
	}

	void deleteRule(int index) {
		if (index < 0 || index >= count) {
			throw new DOMException(DOMException.INDEX_SIZE_ERR, "index " + index);
		}
		// Shifts later rules left and nulls the old last slot, so no stale reference stays past
		// count.
		System.arraycopy(rules, index + 1, rules, index, count - index - 1);
		rules[--count] = null;
	}

	String getCssText() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++) {
			// Rules are joined with no separator, and a rule with null text is skipped.
			String text = rules[i].getCssText();
			if (text != null) {
				sb.append(text);
			}
		}
		return sb.toString();
	}

	public int getLength() {
		return count;
	}

	public CSSRule item(int index) {
		if (index < 0 || index >= count) {
			// An out-of-range index gives null rather than throwing.
			return null;
		}
		return rules[index];
	}

	//---------------------------------------------------------

	protected Object script_item(final int index, DynEnv env) {
		return this.item(index);
	}

	protected Object script_namedItem(String name, DynEnv env) {
		return null;
	}
}
