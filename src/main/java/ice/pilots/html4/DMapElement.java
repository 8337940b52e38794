package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLMapElement;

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
class DMapElement extends DElement implements HTMLMapElement {

    private DMapElementList areaList;

    protected DMapElement(DDocument doc, int type) {
	super(doc, type);
    }


    //
    // push down events if relatedNode is set
    //

    protected DNode getEventChainParent(DOMEvent event) {
	// An event carrying a relatedNode goes to it instead of the normal parent.
	if (event.relatedNode != null) {
	    return event.relatedNode;
	} else {
	    return super.getEventChainParent(event);
	}	    
    }

    
    // 
    // public interface
    //


    //
    // explicit call API for HTMLMapElement
    //  

    public HTMLCollection getAreas() {
	// The area list is created on first use and then reused. getSlot and the length property share
	// the same list.
	if (areaList == null) {
	    areaList = new DMapElementList(this);
	}
	return areaList;
    }



    //
    // pump properties from aggregated collection
    //


    public Object getSlot(String name, DynEnv env) {
	// Names and indexes the element itself does not know are looked up in the area list, so
	// scripts can reach areas directly on the map.
	Object res = super.getSlot(name, env);
	if (res == DynamicObject.NOT_FOUND) {
	    if (areaList == null) {
		areaList = new DMapElementList(this);
	    }
	    res = areaList.getSlot(name, env);
	}
	return res;
    }

    public Object getSlot(int index, DynEnv env) {
	Object res = super.getSlot(index, env);
	if (res == DynamicObject.NOT_FOUND) {
	    if (areaList == null) {
		areaList = new DMapElementList(this);
	    }
	    res = areaList.getSlot(index, env);
	}
	return res;
    }

    
    //
    // explicit call API for DynamicObject
    //

    public Object getDynamicValue(String name, DynEnv env) {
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
	// Both script properties are read-only. Known names return the same code as the private setter
	// and never reach the superclass.
	if (id < 0) return SETD_IGNORE;
	else if (id > 0) return SETD_IGNORE;
	else return super.setDynamicValue(name, value, env);
    }

    private Object getDynamicValue(int id, DynEnv env) {
	switch (id) {
	case HC_areas:   return getAreas();
	case HC_length:  
	    if (areaList == null) {
		areaList = new DMapElementList(this);
	    }
	    return env.wrapInt(areaList.getLength());
	}
	return null;
    }

    private int setDynamicValue(int id, Object value, DynEnv env) {
	return SETD_IGNORE;  // no settable properties
    }



    //
    // internal property index
    //

    private static final int HC_areas       = 1;
    private static final int HC_length      = 2;


    /**
     * The valid identifiers, and they corresponding object ids, 
     * understood at the script level.
     */
    private static int propertyIndex(String name) {
	String key = null;
	int id = 0;
	int len = name.length();
	// Length alone picks the candidate. The exact comparison below still rejects names like
	// "Areas" or "widths".
	if (len == 5) {
	    key = "areas";       id = HC_areas; 
	} else if (len == 6) {
	    key = "length";      id = HC_length; 
	}
	if ((key == null) || ((key != name) && !key.equals(name))) {
	    id = 0;  // default is dynamic 
	}
	return id;
    }
}
