/*
 * Matches an element against one CSS attribute condition: presence only (null value), exact
 * equality, a whitespace-separated word, or a value followed by a hyphen, and prints the condition
 * back as selector text. When not strict, the constructor lowercases the stored value for
 * attributes in namespace id 3, and matches() then lowercases the element's value as well, so the
 * two are compared in the same case.
 */
package ice.pilots.html4;

import ice.util.alg.CharKit;

class AttributeSelector {

	private int attrId;
	private String value;
	/** 0: exact, 1: word in a list, 2: language prefix. */
	private int matchType;
	private boolean ignoreCase = false;

	AttributeSelector(int attrId, String value, int matchType)	{
		this.attrId = attrId;
		this.value = value;
		this.matchType = matchType;
		// The stored value is lowercased once here, so matches() only has to lowercase the
		// element's side.
		if(!DDocument.STRICT && (value != null) && (Names.DEFAULT.getAttrNamespaceId(attrId) == 3)) {
			ignoreCase = true;
			this.value = CharKit.toLowerCase(value);
		}
	}

	/**
	 * Returns the value only for attribute id 21, the one toString prints as ".value"; any other
	 * id gives null.
	 */
	String getClassName() {
		if(attrId == 21) {
			return value;
		} else {
			return null;
		}
	}

	boolean matches(DElement element) {
		String attrValue = element.getAttribute(attrId);
		if(attrValue != null)	{
			// A null value is a presence test, so any attribute value, even an empty one, matches.
			if(value == null)	{
				return true;
			}
			if(ignoreCase) {
				attrValue = CharKit.toLowerCase(attrValue);
			}
			if(matchType == 0) {
				if(attrValue.equals(value))	{
					return true;
				}
			} else if(matchType == 1) {
				// Each occurrence must have whitespace or a string edge on both sides. For "b" in
				// "ab b", the hit at 1 follows 'a', so the search resumes and finds 3, which is
				// bounded by a space and the end.
				int index = attrValue.indexOf(value);
				while(index >= 0) {
				boolean firstOk = true;
				boolean secondOk = true;
				if(index > 0) {
					char c = attrValue.charAt(index-1);
					firstOk = c == ' ' || c == '\t' || c == '\n' || c == '\r';
				}
				if(index >= 0 && (index + value.length()) < attrValue.length()) {
					char c = attrValue.charAt(index+value.length());
					secondOk = c == ' ' || c == '\t' || c == '\n' || c == '\r';
				}
				if(index >= 0 && firstOk && secondOk) {
					return true;
				}
				// With an empty value only index 0 is tried, so the loop cannot repeat forever.
				index = value.length() > 0 ? attrValue.indexOf(value, index + 1) : -1;
				}
			} else if(matchType == 2) {
				// The value must equal the attribute or be followed by '-', so "en" matches "en"
				// and "en-US" but not "english".
				if(attrValue.equals(value) || attrValue.startsWith(value) && value.length() < attrValue.length() &&
						attrValue.charAt(value.length()) == '-') {
					return true;
				}
			}
		}
		return false;
	}

	public String toString()	{
		String name = Names.DEFAULT.getAttrName(attrId);
		if(value == null)	{
			return new StringBuffer().append("[").append(name).append("]").toString();
		} else	{
			if(matchType == 0) {
				if(attrId == 21) {
					return new StringBuffer().append(".").append(value).toString();
				} else {
					return new StringBuffer().append("[").append(name).append("=")
						.append(value).append("]").toString();
				}
			} else if(matchType == 1) {
				return new StringBuffer().append("[").append(name).append("~=")
					.append(value).append("]").toString();
			} else if(matchType == 2) {
				return new StringBuffer().append("[").append(name).append("|=")
					.append(value).append("]").toString();
			} else {
				return "";
			}
		}
	}
}
