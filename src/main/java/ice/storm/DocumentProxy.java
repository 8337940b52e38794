/*
 * Script-side document object whose scope parent is its viewport. Reads and writes of the window
 * properties "frames" and "location" are forwarded to the viewport's dynamic wrapper when one
 * exists. All other names, and those two when the wrapper is null, use the DynamicObject
 * behaviour.
 */
package ice.storm;

public class DocumentProxy extends DynamicObject
{
    Viewport viewport;

    public DocumentProxy(Viewport viewport) {
	this.viewport = viewport;
    }

    public Object getDynamicScopeParent() {
	return viewport;
    }

    public Object getDynamicValue(String id, DynEnv env) {
	if (isWindowProperty(id)) {
	    DynamicObject jsw = viewport.getDynamicWrapper();
	    if (jsw != null) {
		return jsw.getDynamicValue(id, env);
	    }
	}
	return super.getDynamicValue(id, env);
    }

    public int setDynamicValue(String id, Object value, DynEnv env) {
	if (isWindowProperty(id)) {
	    DynamicObject jsw = viewport.getDynamicWrapper();
	    if (jsw != null) {
		return jsw.setDynamicValue(id, value, env);
	    }
	}
	return super.setDynamicValue(id, value, env);
    }

    final boolean isWindowProperty(String id) {
	// Switching on length first rejects most ids without a string comparison.
	switch (id.length()) {
	  case 6:
	    if (id.equals("frames")) return true;
	    break;

	  case 8:
	    if (id.equals("location")) return true;
	    break;
	}
	return false;
    }
}
