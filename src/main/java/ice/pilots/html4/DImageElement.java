/*
 * Exposes an image element's attributes through the HTMLImageElement getters and setters, and to
 * scripts through a name-based dynamic property interface. Each getter/setter pair reads or writes
 * one numbered attribute of the element, so both interfaces share the element's attribute storage.
 * For a script access, propertyIndex maps the property name to a private id. getDynamicValue and
 * setDynamicValue then switch on that id to call the matching accessor. Names that come back as 0
 * fall through to DElement's own handling.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import org.w3c.dom.html.HTMLImageElement;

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
class DImageElement extends DElement implements HTMLImageElement {

    protected DImageElement(DDocument doc, int type) {
	super(doc, type);
    }


    //
    // public interface
    //  


    //  Attributes        
    public String getLowSrc() { return null; }
    public void   setLowSrc(String v) {}    
    public String getAlt() { return getAttribute(8); }
    public void   setAlt(String v) { setAttribute(8, v); }
    public String getHeight() { return getAttribute(45); }
    public void   setHeight(String v) { setAttribute(45, v); }
    /**
     * isMap counts as true whenever the attribute holds any non-null value, even an empty one.
     */
    public boolean getIsMap() { 
	return (getAttribute(51) == null) ? false : true;
    }
    /**
     * Setting false passes null instead of storing a value, and setting true stores the literal
     * name.
     */
    public void    setIsMap(boolean v) { 
	setAttribute(51, (v == true ? "ismap" : null));
    }
    public String getLongDesc() { return getAttribute(56); }
    public void   setLongDesc(String v) { setAttribute(56, v); }
    public String getSrc() { return getAttribute(102); }
    public void   setSrc(String v) { setAttribute(102, v); }
    public String getUseMap() { return getAttribute(112); }
    public void   setUseMap(String v) { setAttribute(112, v); }
    public String getWidth() { return getAttribute(119); }
    public void   setWidth(String v) { setAttribute(119, v); }
    
    //  CSS2-Attributes     
    public String getAlign() { return getAttribute(6); }
    public void   setAlign(String v) { setAttribute(6, v); }
    public String getBorder() { return getAttribute(13); }
    public void   setBorder(String v) { setAttribute(13, v); }
    public String getHspace() { return getAttribute(48); }
    public void   setHspace(String v) { setAttribute(48, v); }
    public String getVspace() { return getAttribute(118); }
    public void   setVspace(String v) { setAttribute(118, v); }

    //
    // dynamic values
    //

    private Object heightValue(DynEnv env) {
	// A missing height gives the empty string. Otherwise the text goes through
	// env.wrapDoubleOrString, so scripts may see either a number or a string depending on that
	// conversion.
	String str = getHeight();
	return (str == null) ? "" : env.wrapDoubleOrString(str);
    }

    /**
     * Uses the same conversion as heightValue, applied to the width attribute.
     */
    private Object widthValue(DynEnv env) {
	String str = getWidth();
	return (str == null) ? "" : env.wrapDoubleOrString(str);
    }


    //
    // explicit call API for DynamicObject
    //

    public Object getDynamicValue(String name, DynEnv env) {
	// The sign of the id picks the path. A negative id wraps the name as a callable, a positive id
	// goes to the private switch, and zero defers to DElement.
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
	// Names with a negative id are refused with SETD_IGNORE, so a script cannot assign over them.
	if (id < 0) return SETD_IGNORE;
	else if (id > 0) return setDynamicValue(id, value, env);
	else return super.setDynamicValue(name, value, env);
    }
        
    private Object getDynamicValue(int id, DynEnv env) {
	switch (id) {
	// String properties return the raw attribute, which may be null. Only isMap, height and width
	// pass through env before being returned.
	case HA_align:   return getAlign();
	case HA_alt:     return getAlt();
	case HA_border:  return getBorder();
	case HA_height:  return heightValue(env);
	case HA_hspace:  return getHspace(); 
	case HA_ismap:   return env.wrapBoolean(getIsMap());
	case HA_longdesc:return getLongDesc();
	case HA_lowsrc:  return getLowSrc();
	case HA_src:     return getSrc();
	case HA_usemap:  return getUseMap();
	case HA_vspace:  return getVspace();
	case HA_width:   return widthValue(env);
	} 
	return null;
    }

    private int setDynamicValue(int id, Object value, DynEnv env) {
	switch (id) {
	// Each value is converted with env.toStr or env.toBoolean before the typed setter runs.
	// SETD_OK is returned even where the setter stores nothing, as with lowSrc.
	case HA_align:   setAlign(env.toStr(value)); return SETD_OK;
	case HA_alt:     setAlt(env.toStr(value)); return SETD_OK;
	case HA_border:  setBorder(env.toStr(value)); return SETD_OK;
	case HA_height:  setHeight(env.toStr(value)); return SETD_OK;
	case HA_hspace:  setHspace(env.toStr(value)); return SETD_OK; 
	case HA_ismap:   setIsMap(env.toBoolean(value)); return SETD_OK;
	case HA_longdesc:setLongDesc(env.toStr(value)); return SETD_OK;
	case HA_lowsrc:  setLowSrc(env.toStr(value)); return SETD_OK;
	case HA_src:     setSrc(env.toStr(value)); return SETD_OK;
	case HA_usemap:  setUseMap(env.toStr(value)); return SETD_OK;
	case HA_vspace:  setVspace(env.toStr(value)); return SETD_OK;
	case HA_width:   setWidth(env.toStr(value)); return SETD_OK;
	} 
	return SETD_IGNORE;
    }


    
    //
    // internal property index
    //

    private static final int HA_align    =  1;
    private static final int HA_alt      =  2;
    private static final int HA_border   =  3;
    private static final int HA_height   =  4;
    private static final int HA_hspace   =  5;
    private static final int HA_ismap    =  6;
    private static final int HA_longdesc =  7;
    private static final int HA_lowsrc   =  8;
    private static final int HA_src      =  9;
    private static final int HA_usemap   = 10;
    private static final int HA_vspace   = 11;
    private static final int HA_width    = 12;


    /**
     * The valid identifiers, and they corresponding object ids, 
     * understood at the script level.
     */
    private static int propertyIndex(String name) {
	// The lookup dispatches first on length and then on one character, so at most one candidate
	// key is ever compared in full.
	String key = null;
	int id = 0;
	int len = name.length();
	switch (len) {
	case 3:
	    switch (name.charAt(0)) {
	    case 'a': key = "alt";     id = HA_alt; break;
	    case 's': key = "src";     id = HA_src; break;
	    }; break;
	case 5:
	    switch (name.charAt(0)) {
	    case 'a': key = "align";   id = HA_align; break; 
	    case 'i': key = "isMap";   id = HA_ismap; break; 
	    case 'w': key = "width";   id = HA_width; break; 
	    }; break;
	case 6:
	    switch (name.charAt(0)) {
	    case 'h': 
		// The two six-letter names starting with 'h' are told apart by their last character:
		// hspace ends in 'e' and height in 't'.
		switch (name.charAt(5)) {
		case 'e': key = "hspace";  id = HA_hspace; break;
		case 't': key = "height";  id = HA_height; break;
		}; break;
	    case 'l': key = "lowSrc";  id = HA_lowsrc; break;
	    case 'u': key = "useMap";  id = HA_usemap; break; 
	    case 'v': key = "vspace";  id = HA_vspace; break;
	    case 'b': key = "border";  id = HA_border; break;
	    }; break;
	// Only one eight-letter name exists, so no character test is needed.
	case 8:	  key = "longDesc";id = HA_longdesc; break;
	} 
	// The candidate must still match exactly, and the identity test skips equals when the same
	// string instance is passed. For example "ismap" has length 5 and starts with 'i', so the key
	// is "isMap"; equals fails and the id becomes 0.
	if ((key == null) || ((key != name) && !key.equals(name))) {
	    id = 0;  // default is dynamic 
	}
	return id;
    }
}
