/*
 * Models a form input whose behaviour depends on a subtype taken from the type attribute and
 * cached as typeIndex, a position in typeNames. initialize captures the parsed checked state and
 * value as defaults and computes the subtype. Later changes to the type attribute recompute the
 * subtype through onDAttrValueChange. Clicks submit or reset the owning form; during submission
 * appendFormData adds this control's name/value pairs according to its subtype, and reset restores
 * the captured defaults. Scripts reach the same properties, plus blur, focus, select, click and
 * submit, through propertyIndex and private switch-based dispatchers.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.util.alg.CharKit;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLInputElement;

/**
 * HTML 4.x specific implementation.
 * <p>
 * This class is more or less a verbatim translation
 * of w3c DOM possibly with some Ice extensions.
 * <p>
 * @see ice.pilots.html4.DDocument
 * 
 */
public
class DInputElement extends FormTypeElement implements HTMLInputElement {

    //
    // type of input objects
    //

    private final String[]  typeNames =
        {"text", "password", "checkbox", "radio", "submit",     
         "reset", "file", "hidden", "image", "button"};

    /**
     * Every subtype test below compares against positions in typeNames: 0 text, 1 password, 2
     * checkbox, 3 radio, 4 submit, 5 reset, 6 file, 7 hidden, 8 image.
     */
    private int typeIndex = 9; // button


    //
    // temp vars
    //
    
    private boolean    submitting = false;
    /**
     * clickX and clickY hold the coordinates of the last accepted clickAt, and submitting is true
     * only while clickAt's form.submit call runs. appendFormData reads all three, so only the
     * control that triggered the submission sends its own pair, and an image control sends the
     * click point.
     */
    private int         clickX, clickY;    
    

    //
    // input state
    //

    private boolean   checked = false;
    /**
     * Captured in initialize from the parsed state and restored by reset. Script writes to
     * defaultChecked do not change checked.
     */
    private boolean   defaultChecked = false;
    /**
     * Holds the value that reset restores, taken from getValue in initialize; it may be null.
     */
    private String    defaultValue;


    protected DInputElement(DDocument doc, int type) {
	super(doc, type);
    }    

    //
    // initialize parsed attributes.
    //
    void initialize(int[] attrbutes, String[] values, int len) {
	super.initialize(attrbutes, values, len);
	// When attribute 19 is present at parse time, its value is rewritten in upper case and the
	// input starts out checked.
	String val = getAttribute(19);
	if (val != null) {
	    setAttribute(19, val.toUpperCase());
	    checked = true;
	}
	// Snapshots the parsed state so that reset can later return to it.
	defaultChecked = checked;
	setDefaultValue(getValue());
	updateType();
    }


    //
    // Input elements type specifier is a meta
    // attribute type which specifies subtype of
    // the input object.
    //
    protected void onDAttrValueChange(DAttr ee) {
	// Only changes to attribute 111 affect the subtype, but the superclass is notified of every
	// change.
	if (ee.nameId == 111) {
	    updateType();
	}
	super.onDAttrValueChange(ee);
    }
    
    /**
     * A missing or unknown type falls back to text (submit for BUTTON), and the match ignores case. The attribute is
     * rewritten with the canonical name; for example "CheckBox" gives index 2 and is stored as
     * "checkbox".
     */
    private void updateType() { // translate to internal 
	String typStr = getAttribute(111);
	int typ = nameId == 15 ? 4 : 0; // submit for BUTTON, else text
	if (typStr != null) {
	    for (int iii=0; iii != typeNames.length; iii++) {
		if (typStr.equalsIgnoreCase(typeNames[iii])) {
		    typ = iii;
		    break;
		}
	    }
	}
	typeIndex = typ;
	// Writes back the canonical name with false passed to setDAttr. Because getType reads
	// typeNames, it always returns one of the ten names.
	setDAttr(111, typeNames[typeIndex], false);	
	if (typeIndex != 8) { // not image
	    removeDAttr(119, true); 
	    removeDAttr(45, true);
	}
    } 

    public void dispatchChange() {
	// No event is sent while the element has no document.
	if (doc == null) return;
	DOMEvent change = doc.createDOMEvent(DOMEvent.CHANGE);
        change.target = this;
	doc.processEvent(change); 
    }

    void clickAt(int x, int y) {
	// A disabled input ignores the click entirely and leaves the stored coordinates unchanged.
	if (getDisabled()) return;
        clickX = x; clickY = y; 
	DFormElement form = getDForm();
	if (form != null) {
	    // submitting is raised only around the synchronous submit call, so appendFormData includes
	    // this submit or image control for that submission alone; other submit buttons in the same
	    // form stay silent.
	    if ((typeIndex == 4) || (typeIndex == 8)) { // submit/image
		submitting = true; 
		form.submit(true); 
		submitting = false;
	    } else if (typeIndex == 5) {  // reset
		form.reset();
	    }
	}
    } 
    
    //
    // explicit call API for HTMLInputElement
    //
    

    public String getDefaultValue() { 
	return defaultValue; 
    }
    public void setDefaultValue(String str) {
	defaultValue = str;
    }

    public boolean getDefaultChecked() {
	return defaultChecked;
    }
    public void setDefaultChecked(boolean val) {
	defaultChecked = val;
    }    


    /*
     * HTMLInputElement
     */
    public String getAccept() { return null; }
    public void setAccept(String accept) {}
    public String getAccessKey() { return getAttribute(4); }
    public void   setAccessKey(String key) { setAttribute(4, key); }
    public String getAlt() { return getAttribute(8); }
    public void setAlt(String alt) { setAttribute(8, alt); }
    public boolean getChecked() { 
	return checked;
    }
    public void setChecked(boolean val) {
	// An unchanged value returns early, which also ends the recursion when a sibling radio is
	// already off.
	if (val == checked) return;
	if (typeIndex == 2) {
	    checked = val;
	} else if (typeIndex == 3) {
	    // Turning a radio on clears every other radio in the same form whose name equals this one.
	    // Radios without a name or without a form are not grouped.
	    if (val) {
		String gr = getDName();
		DFormElement form = getDForm();
		if ((form != null) && (gr != null)) {
		    HTMLCollection col = form.getElements();
		    int i = 0;
		    // col.item returns null past the last element, and that ends the walk.
		    for (Node n = col.item(i++); n != null; n = col.item(i++)) {
			if ((n instanceof DInputElement) && (n != this)) {
			    DInputElement nn = (DInputElement)n;
			    // Siblings are matched by getType, the canonical subtype name, so the letter case
			    // used in the markup does not matter.
			    if (nn.getType().equalsIgnoreCase("radio")) {
			        String g1 = nn.getDName();	
				if ((g1 != null) && g1.equals(gr)) {
				    nn.setChecked(false);
				}
			    }
			}
		    }	               
		}
            }
	    checked = val;
	} 
	// Attribute 19 mirrors the requested value for every subtype, while the checked field changes
	// only for checkbox and radio.
	setAttribute(19, (val == true ? "checked" : null));
    } 

    public boolean getDisabled() { 
	return (getAttribute(38) == null) ? false : true; 
    }
    public void setDisabled(boolean val) { 
	setAttribute(38, (val == true ? "disabled" : null));
    }

    public int    getMaxLength() { 
	String str = getAttribute(59);
	int val = 0;
	if (str != null) {
	    // A negative parse result is treated like a missing attribute and gives 0. Otherwise the
	    // long is narrowed to int.
	    long res = CharKit.parseInt(str, 0, str.length());
	    if (res >= 0) {
		val = (int)res;
	    }
	}
	return val;
    }
    public void setMaxLength(int len) {
	// The setter stores decimal text, so setMaxLength(12) writes "12".
	setAttribute(59, Integer.toString(len));
    }
    public boolean getReadOnly() { 
        return (getAttribute(89) == null) ? false : true;
    }
    public void setReadOnly(boolean roz) {
	setAttribute(89, (roz == true ? "readonly" : null));
    }
    public String getSize() { return getAttribute(100); }
    public void   setSize(String size) { setAttribute(100, size); }
    public String getSrc() { return getAttribute(102); }
    public void   setSrc(String size) { setAttribute(102, size); }
    public int getTabIndex() { 
	return -1;
    }
    public void setTabIndex(int trim) {}
    /**
     * Reads the cached index, not the attribute, so the result is as current as the last
     * updateType call.
     */
    public String getType() { return typeNames[typeIndex]; }
    public void   setType(String type) { setAttribute(111, type); }
    public String getUseMap() { return null; }
    public void setUseMap(String type) {}
    public String getValue() { 
	String res = getAttribute(114);
	// Text, password and hidden inputs report an empty string instead of null. The other subtypes
	// return null when no value attribute is set, and appendFormData relies on that for the
	// checkbox/radio default.
	if ((res == null) && 
	    ((typeIndex == 0) || (typeIndex == 1) || (typeIndex == 7)) ) { // text/password/hidden
	    res = "";
	}
	return res;
    }
    public void setValue(String val) {
        setAttribute(114, val);    
    }
    
    public void blur() {
        // Focus changes are delegated to the document's view. doc must be non-null here, unlike in
        // dispatchChange, which checks for it.
        doc.getDomView().onNodeExit(this);
    }
    
    public void focus() {
        doc.getDomView().onNodeEnter(this);
    }
    
    public void select() {
        doc.getDomView().onNodeSelect(this);
    }
    
    public void click() {
	// A disabled input does not fire the UI event.
	if (getDisabled()) return;
        doc.getDomView().fireUiEvent(this);
    }
    
    
    /*
     * HTMLAlignElement
     */

    public String getAlign() { return null; }
    public void setAlign(String align) {}
    
    //
    // internal methods
    //

    void appendFormData(FormSubmitData data) {
	// Each subtype contributes differently. File goes through appendFileData; submit and image add
	// data only while submitting; checkbox and radio only when checked; button and reset never;
	// text, password and hidden always.
	if (typeIndex == 6) { // file
	    data.appendFileData(getDName(), getValue());
	} else if (typeIndex == 4) { // submit
	    if (submitting) {
		data.appendData(getDName(), getValue());
	    }
        } else if (typeIndex == 8) { // image
	    if (submitting) {		
		// An image control named "go" clicked at (10, 20) adds go.x=10 and go.y=20. Without a
		// name, the keys are plain x and y.
		String prefix, name=getDName();
		if ((name != null) && (name.length() != 0)) 
		    prefix = (name +'.');
		else 
		    prefix = "";
		data.appendData(prefix+"x", String.valueOf(clickX));
		data.appendData(prefix+"y", String.valueOf(clickY));
	    }
	} else if ((typeIndex == 2) || (typeIndex == 3)) { // checkbox/radio
	    if (!checked) return;
	    String z=getValue();
	    // A checked box or radio with no value attribute submits "on".
	    if (z==null) z="on";
	    data.appendData(getDName(), z);	
	} else if ((typeIndex == 9) || (typeIndex == 5)) { // button/reset
	    // none
	} else {
	    data.appendData(getDName(), getValue());
	} 
    }
    
    void reset() {
	// Checkbox and radio restore the checked state, and every other subtype restores its value
	// from defaultValue.
	if ((typeIndex == 2) || (typeIndex == 3)) { // checkbox/radio
	    setChecked(getDefaultChecked());
	} else {
	    setValue(getDefaultValue());
	}
    }
    

    //
    // explicit call API for DynamicObject
    //

    public Object getDynamicValue(String name, DynEnv env) {
	// Negative ids are methods and come back as wrapped callables for later execDynamicMethod
	// calls. Positive ids are properties, and 0 goes to FormTypeElement.
	int id = propertyIndex(name);
	if (id < 0) {
	    return env.wrapMethod(this, name);
	} else if (id > 0) {
	    return getDynamicValue(id, env);
	} else {
	    return super.getDynamicValue(name, env);
	}	
    }    
    
    public int setDynamicValue(String name, Object value, DynEnv env) {
	int id =  propertyIndex(name);
	// Assigning to a method name is ignored.
	if (id < 0) return SETD_IGNORE;
	else if (id > 0) return setDynamicValue(id, value, env);
	else return super.setDynamicValue(name, value, env);
    }
    
    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
	int id =  propertyIndex(name);
	// Only method ids are executed here. Every other name, including a property name, is passed to
	// the superclass.
	if (id < 0) return execDynamicMethod(id, args, env);
	else return super.execDynamicMethod(name, args, env);
    }

    private Object getDynamicValue(int id, DynEnv env) {
	switch (id) {
	case HA_accept:    return getAccept();
	case HA_accesskey: return getAccessKey();
	case HA_align:     return getAlign();
	case HA_alt:       return getAlt();
	// Booleans and ints are wrapped through env. form returns the owning DFormElement, which may
	// be null.
	case HA_checked:   return env.wrapBoolean(getChecked());
	case HA_defaultValue: return getDefaultValue();
	case HA_defaultChecked: return env.wrapBoolean(getDefaultChecked());
	case HA_disabled: return env.wrapBoolean(getDisabled());
	case HA_form:      return getDForm();
	case HA_maxlength: return env.wrapInt(getMaxLength());
	case HA_readonly:  return env.wrapBoolean(getReadOnly());
	case HA_size:      return getSize();
	case HA_src:       return getSrc();
	case HA_tabindex: return env.wrapInt(getTabIndex());
	case HA_type:      return getType();
	case HA_usemap:    return getUseMap();
	case HA_value:     return getValue();
        }
	return null;
    }
    
    private int setDynamicValue(int id, Object value, DynEnv env) {
	switch (id) {
	// Each value is converted through env before the typed setter is called. SETD_OK is returned
	// even for setters that store nothing, such as accept, align, tabIndex and useMap.
	case HA_accept:    setAccept(env.toStr(value)); return SETD_OK;
	case HA_accesskey: setAccessKey(env.toStr(value)); return SETD_OK;
	case HA_align:     setAlign(env.toStr(value)); return SETD_OK;
	case HA_alt:       setAlt(env.toStr(value)); return SETD_OK;
	case HA_checked:   setChecked(env.toBoolean(value)); return SETD_OK;
	case HA_defaultValue: setDefaultValue(env.toStr(value)); return SETD_OK;
	case HA_defaultChecked: setDefaultChecked(env.toBoolean(value)); return SETD_OK;
	case HA_disabled: setDisabled(env.toBoolean(value)); return SETD_OK;
	case HA_maxlength: setMaxLength(env.toInt(value)); return SETD_OK;
	case HA_readonly:  setReadOnly(env.toBoolean(value)); return SETD_OK;
	case HA_size:      setSize(env.toStr(value)); return SETD_OK;
	case HA_src:       setSrc(env.toStr(value)); return SETD_OK;
	case HA_tabindex: setTabIndex(env.toInt(value)); return SETD_OK;
	case HA_type:      setType(env.toStr(value)); return SETD_OK;
	case HA_usemap:    setUseMap(env.toStr(value)); return SETD_OK;
	case HA_value:     setValue(env.toStr(value)); return SETD_OK;
	} 	
	return SETD_IGNORE;
    }


    private Object execDynamicMethod(int id, Object[] args, DynEnv env) {
	switch (id) {
	case HM_blur: blur(); break;
	case HM_focus: focus(); break;
	case HM_select: select(); break;
	case HM_click: click(); break;
	// A script submit schedules the form through submitLater instead of submitting at once, and
	// unlike clickAt it does not raise submitting.
	case HM_submit: 
	    DFormElement form = getDForm();
	    if (form != null) {
		form.submitLater();
	    }
	    break;
        } 	
	// Every method returns env's void wrapper, and an unmatched negative id does nothing.
	return env.wrapVoid();
    }


    //
    // internal property index
    //

    private static final int HA_accept        = 1;
    private static final int HA_accesskey     = 2;
    private static final int HA_align         = 3;
    private static final int HA_alt           = 4;
    private static final int HA_checked       = 5;
    private static final int HA_defaultValue  = 6;
    private static final int HA_defaultChecked= 7;
    private static final int HA_disabled      = 8;
    private static final int HA_form          = 9;
    private static final int HA_maxlength     = 10;
    private static final int HA_readonly      = 11;
    private static final int HA_size          = 12;
    private static final int HA_src           = 13;
    private static final int HA_tabindex      = 14;
    private static final int HA_type          = 15;
    private static final int HA_usemap        = 16;
    private static final int HA_value         = 17;
    
    /**
     * Method ids are negative, so the sign alone separates them from property ids in the public
     * dispatchers.
     */
    private static final int HM_blur          = -1;
    private static final int HM_focus         = -2;
    private static final int HM_select        = -3;
    private static final int HM_click         = -4;
    private static final int HM_submit        = -5;


    /**
     * The valid identifiers, and they corresponding object ids, 
     * understood at the script level.
     */
    private static int propertyIndex(String name) {
	// Candidates are chosen by length and then by one character, so only one full string
	// comparison is made.
	String key = null;
	int id = 0;
	int len = name.length();
	switch (len) {
	case 3:
	    switch (name.charAt(0)) {
	    case 'a': key = "alt";     id = HA_alt; break;
	    case 's': key = "src";     id = HA_src; break;
	    }; break;
	case 4:
	    switch (name.charAt(0)) {
	    case 't': key = "type";  id = HA_type; break;
	    case 's': key = "size";  id = HA_size; break;
	    case 'f': key = "form";  id = HA_form; break;
	    case 'b': key = "blur";  id = HM_blur; break;
	    }; break;
	case 5:
	    switch (name.charAt(0)) {
	    case 'v': key = "value";   id = HA_value; break;
	    case 'a': key = "align";   id = HA_align; break; 
	    case 'f': key = "focus";   id = HM_focus; break; 
	    case 'c': key = "click";   id = HM_click; break; 
	    }; break;
	case 6:
	    // The four six-letter names differ in their second character (c, e, s, u), so that
	    // character picks the candidate.
	    switch (name.charAt(1)) {
	    case 'c': key = "accept";  id = HA_accept; break;
	    case 'e': key = "select";  id = HM_select; break;
	    case 's': key = "useMap";  id = HA_usemap; break; 
	    case 'u': key = "submit";  id = HM_submit; break;
	    }; break;
	// checked is the only seven-letter name.
	case 7: key = "checked"; id = HA_checked; break;
	case 8: 
	    switch (name.charAt(0)) {
	    case 'd': key = "disabled";    id = HA_disabled; break;
	    case 'r': key = "readOnly";    id = HA_readonly; break;
	    case 't': key = "tabIndex";    id = HA_tabindex; break;
	    }; break;
	case 9:
	    switch (name.charAt(0)) {
	    case 'a': key = "accessKey";   id = HA_accesskey; break; 
	    case 'm': key = "maxLength";   id = HA_maxlength; break; 
	    }; break;
	case 12: key = "defaultValue";     id = HA_defaultValue; break; 
	case 14: key = "defaultChecked";    id = HA_defaultChecked; break; 
	} 
	// Matching is exact and case-sensitive. For example "readonly" has length 8 and starts with
	// 'r', so the key is "readOnly"; equals fails and the result is 0, which sends the name to the
	// superclass.
	if ((key == null) || ((key != name) && !key.equals(name))) {
	    id = 0;  // default is dynamic 
	}
	return id;
    }


}
