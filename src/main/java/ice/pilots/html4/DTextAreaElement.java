/*
 * Implements a text area form control whose options live in numbered attributes of the element and
 * whose default value is read lazily from the trimmed text of its first child. Reading
 * defaultValue or value triggers that load until a default exists, and reset copies the default
 * back into the value. Form submission sends the value under the control's name, and focus, blur
 * and select are forwarded to the document's view. Script access goes through nameCode, which
 * sorts member names into property ids, read and written by two private dispatchers, and method
 * ids, run by execDynamicMethod.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import org.w3c.dom.Text;
import org.w3c.dom.html.HTMLTextAreaElement;

public class DTextAreaElement extends FormTypeElement implements HTMLTextAreaElement {
	/**
	 * Null until loaded or set. While it is null, getDefaultValue and getValue retry the load from
	 * the first child.
	 */
	private String defaultValue;

	//---------------------------------------------------------

	protected DTextAreaElement(DDocument doc, int index) {
		super(doc, index);
	}

	public String getDefaultValue() {
		if (defaultValue == null) {
			loadDefaultValue();
		}
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getAccessKey() {
		return getAttribute(4);
	}

	public void setAccessKey(String accessKey) {
		setAttribute(4, accessKey);
	}

	public boolean getDisabled() {
		// Disabled means the attribute is present, whatever its text; setDisabled(false) stores
		// null.
		if (getAttribute(38) == null) {
			return false;
		}
		return true;
	}

	public void setDisabled(boolean disabled) {
		setAttribute(38, disabled ? "disabled" : null);
	}

	public boolean getReadOnly() {
		// Read-only follows the same presence rule as disabled.
		if (getAttribute(89) == null) {
			return false;
		}
		return true;
	}

	public void setReadOnly(boolean readOnly) {
		setAttribute(89, readOnly ? "readonly" : null);
	}

	public int getTabIndex() {
		// The tab index is fixed at -1, and setTabIndex has no effect.
		return -1;
	}

	public void setTabIndex(int tabIndex) {
	}

	public String getType() {
		return "textarea";
	}

	public String getValue() {
		// The load runs first so that an untouched text area reports its child text as its value.
		if (defaultValue == null) {
			loadDefaultValue();
		}
		return getAttribute(114);
	}

	private String getValueOrEmpty() {
		String s = getValue();
		if (s == null) {
			s = "";
		}
		return s;
	}

	public void setValue(String value) {
		setAttribute(114, value);
	}

	public int getCols() {
		return CSSUtil.parseIntOrZero(getAttribute(28));
	}

	public void setCols(int cols) {
		setAttribute(28, Integer.toString(cols));
	}

	public int getRows() {
		return CSSUtil.parseIntOrZero(getAttribute(92));
	}

	public void setRows(int rows) {
		setAttribute(92, Integer.toString(rows));
	}

	public void blur() {
		// Requires the document to have a view; focus and select follow the same path.
		this.doc.getDomView().onNodeExit(this);
	}

	public void focus() {
		this.doc.getDomView().onNodeEnter(this);
	}

	public void select() {
		this.doc.getDomView().onNodeSelect(this);
	}

	void appendFormData(FormSubmitData data) {
		String v = this.getValue();
		// A null value is submitted as an empty string, so the field is still included under
		// getDName().
		if (v == null || v.length() == 0) {
			v = "";
		}
		data.appendData(getDName(), v);
	}

	void reset() {
		// If there is no child text, the default stays null and null is stored as the value.
		this.setValue(getDefaultValue());
	}

	/** Takes the trimmed text of the first child text node as both the default value and the value.
	 */
	private void loadDefaultValue() {
		DNode node = getFirstDChild();
		// Only a Text first child counts. Otherwise both fields stay untouched and the load is
		// attempted again on the next read.
		if (node != null && node instanceof Text) {
			String s = ((Text) node).getData().trim();
			setDefaultValue(s);
			setValue(s);
		}
	}

	//=========================================================================================

	public void dispatchChange() {
		// The event is aimed at this element and handed to the document for processing.
		DOMEvent event = doc.createDOMEvent(DOMEvent.CHANGE);
		event.target = this;
		doc.processEvent(event);
	}

	//=================================================================================================
	// Dynamic delegate ...

	public Object getDynamicValue(String name, DynEnv env) {
		int id = nameCode(name);

		if (id < 0) {
		    // Method names yield a callable bound to this element instead of a value.
		    return env.wrapMethod( this, name );
		}
		if (id > 0) {
			return getDynamicValue(id, env);
		}
		return super.getDynamicValue(name, env);
	}

	public int setDynamicValue(String name, Object value, DynEnv env) {
		int id = nameCode(name);

		if (id < 0) {
			return SETD_IGNORE;
		}
		if (id > 0) {
			return setDynamicValue(id, value, env);
		}
		return super.setDynamicValue(name, value, env);
	}

	public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        int id = nameCode(name);

		if (id < 0) {
			return execDynamicMethod(id, args, env);
		}
		return super.execDynamicMethod(name, args, env);
	}

	//=================================================================================================
	// Dynamic ...

	// if (id > 0)
	private Object getDynamicValue(int id, DynEnv env) {
		switch (id) {
			case 1: /* accessKey */ return getAccessKey();
			case 2: /* cols */ return env.wrapInt(getCols());
			case 3: /* defaultValue */ return getDefaultValue();
			case 4: /* disabled */ return env.wrapBoolean(getDisabled());
			case 5: /* form */ return this.getDForm();
			case 7: /* readOnly */ return env.wrapBoolean(getReadOnly());
			case 8: /* rows */ return env.wrapInt(getRows());
			case 9: /* tabIndex */ return env.wrapInt(getTabIndex());
			case 10: /* type */ return getType();
			// value never reaches script as null, because the getter turns null into an empty
			// string.
			case 11: /* value */ return getValueOrEmpty();
			default: break;
		}
		return null;
	}

	// if (id > 0)
	private int setDynamicValue(int id, Object value, DynEnv env) {
		switch (id) {
			// Each setter converts the script value through env before storing it, and a handled
			// property returns SETD_OK.
			case 1: /* accessKey */ setAccessKey(env.toStr(value)); return SETD_OK;
			case 2: /* cols */ setCols(env.toInt(value)); return SETD_OK;
			case 3: /* defaultValue */ setDefaultValue(env.toStr(value)); return SETD_OK;
			case 4: /* disabled */ setDisabled(env.toBoolean(value)); return SETD_OK;
			// form is read-only from script and falls through to SETD_IGNORE. No name maps to id 6.
			case 5: /* form */ break;
			case 7: /* readOnly */ setReadOnly(env.toBoolean(value)); return SETD_OK;
			case 8: /* rows */ setRows(env.toInt(value)); return SETD_OK;
			case 9: /* tabIndex */ setTabIndex(env.toInt(value)); return SETD_OK;
			case 11: /* value */ setValue(env.toStr(value)); return SETD_OK;
			default: break;
		}
		return SETD_IGNORE;
	}

	//-------------------------------------------------
	// if (id < 0)
	private Object execDynamicMethod(int id, Object[] args, DynEnv env) {
		switch (id) {
			case -3: /* select */ select(); break;
			case -2: /* focus */ focus(); break;
			case -1: /* blur */ blur(); break;
			default: break;
		}
		// Every method, matched or not, returns the wrapped void value.
		return env.wrapVoid();
	}

	//-------------------------------------------------
	// > 0: property id, < 0: method id, 0: unknown name
	private static int nameCode(String name) {
		int id = 0;
		String expected = null;
		// Length narrows the candidates and the first character splits names of equal length. For
		// example, "rows" (length 4, 'r') gives 8 while "readOnly" (length 8, 'r') gives 7, and
		// the equals check turns a near miss such as "rowz" into 0.
		switch (name.length()) {
			case 4:
				switch (name.charAt(0)) {
					case 'b': expected = "blur"; id = -1; break;
					case 'c': expected = "cols"; id = 2; break;
					case 'f': expected = "form"; id = 5; break;
					case 'r': expected = "rows"; id = 8; break;
					case 't': expected = "type"; id = 10; break;
				}
				break;
			case 5:
				switch (name.charAt(0)) {
					case 'f': expected = "focus"; id = -2; break;
					case 'v': expected = "value"; id = 11; break;
				}
				break;
			case 6: expected = "select"; id = -3; break;
			case 8:
				switch (name.charAt(0)) {
					case 'd': expected = "disabled"; id = 4; break;
					case 'r': expected = "readOnly"; id = 7; break;
					case 't': expected = "tabIndex"; id = 9; break;
				}
				break;
			case 9: expected = "accessKey"; id = 1; break;
			case 12: expected = "defaultValue"; id = 3; break;
		}
		if (expected != null && (expected == name || expected.equals(name))) {
			return id;
		}
		return 0;
	}
}
