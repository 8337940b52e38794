/*
 * Abstract script-visible list on top of DynamicObject: subclasses supply the length, lookup by
 * index and lookup by name, and this class maps them onto the script protocol. listMethodCode
 * routes the names item, namedItem and tags (negative codes) to methods and length (code 1) to a
 * read-only property; other names go to DynamicObject. Slot reads check named items first, then
 * the first item's own properties, then stored slots.
 */
package ice.storm;

/**
 * Utility methods for dealing with lists.
 */
public abstract class DynamicList extends DynamicObject
{
    protected abstract int getLength();

    protected abstract Object script_item(int index, DynEnv env);

    protected abstract
	Object script_namedItem(String name, DynEnv env);

    /**
     * Implements item() with several arguments: each argument is looked up in the result of the
     * previous one, numeric arguments through script_item and others by name. It stops at a null
     * argument, a null or NOT_FOUND result, or a result that is not a list, and returns the last
     * item found. Example: item(2, "a") returns member "a" of the third item when that item is
     * itself a list; with no arguments the result is null.
     */
    private Object walkItems(Object[] args, DynEnv env) {
	Object result = null;
	DynamicList item = this;
	for (int i = 0; i != args.length; ++i) {
	    Object arg = args[i];
	    if (arg == null) break;
	    int index = env.nativeIndexTest(arg);
	    Object next;
	    if (index >= 0) {
		next = item.script_item(index, env);
	    }
	    else {
		next = item.script_namedItem(env.toStr(arg), env);
	    }
	    if (next == null || next == NOT_FOUND) break;
	    result = next;
	    if (!(result instanceof DynamicList)) break;
	    item = (DynamicList)result;
	}
	return result;
    }

    /**
     * Returns null by default; subclasses override it to give tags() a result.
     */
    protected Object script_tags(String tagName, DynEnv env) {
	return null;
    }

    ////////////////////////////////////////////////////////////////
    //
    // Slot management
    //

    public Object getSlot(String id, DynEnv env) {
	// Named list items take precedence over the slots.
	Object result = script_namedItem(id, env);
	if (result != null) return result;

	result = NOT_FOUND;
	// Without a named match, the first item's dynamic properties and then its slots are tried, so
	// members of item 0 show through on the list; an item that is not a DynamicObject is skipped.
	Object item = script_item(0, env);
	if (item != null && (item instanceof DynamicObject)) {
	    DynamicObject dobj = (DynamicObject)item;
	    result = dobj.getDynamicValue(id, env);
	    if (result == NOT_FOUND) {
		result = dobj.getSlot(id, env);
	    }
	}

	if (result == NOT_FOUND) {
	    result = super.getSlot(id, env);
	}
	return result;
    }

    public Object getSlot(int index, DynEnv env) {
	Object result = script_item(index, env);
	// A list element wins; only a null element falls back to a stored index slot.
	if (result == null) result = super.getSlot(index, env);
	return result;
    }

    ////////////////////////////////////////////////////////////////
    //
    // Reflection
    //

    public Object[] getEnumeratableIds(DynEnv env, int prefixCapacity) {
	// Asks the superclass for an array with room for the caller's prefix plus "length" plus one
	// entry per index, then fills that reserved area; slot ids follow it. Example: prefix 0,
	// length 2 and one slot "x" give "length", 0, 1, "x".
	final int len = getLength();
	Object[] allIds = super.getEnumeratableIds(env,
						   prefixCapacity + 1 + len);
	int desti = prefixCapacity;
	allIds[desti++] = "length";
	for (int i = 0; i != len; ++i) {
	    final Object idElement = env.wrapInt(i);
	    allIds[desti++] = idElement;
	}
	return allIds;
    }

    /**
     * A named item that is itself a DynamicObject supplies the method properties for that name.
     */
    public DynamicObject getMethodPropertySource(String id, DynEnv env) {
	Object nm = script_namedItem(id, env);
	if (nm instanceof DynamicObject) {
	    return (DynamicObject)nm;
	}
	return super.getMethodPropertySource(id, env);
    }

    ////////////////////////////////////////////////////////////////
    //
    // Dynamic values
    //

    public Object getDynamicValue(String id, DynEnv env) {
	// A negative code returns a method wrapper, code 1 returns the wrapped length, and 0 falls
	// through to DynamicObject.
	int code = listMethodCode(id);
	if (code < 0) {
	    return env.wrapMethod(this, id);
	}
	if (code > 0) {
	    return getDynamicValue(code, env);
	}
	return super.getDynamicValue(id, env);
    }

    public int setDynamicValue(String id, Object value, DynEnv env) {
	int code = listMethodCode(id);
	if (code < 0) {
	    // Assignments to list method names are ignored.
	    return SETD_IGNORE;
	}
	// The private setter ignores every value, so length cannot be assigned from script.
	if (code > 0) {
	    return setDynamicValue(code, value, env);
	}
	return super.setDynamicValue(id, value, env);
    }

    /**
     * Only negative codes are run here; "length" and other names go to the superclass.
     */
    public Object execDynamicMethod(String id, Object[] args, DynEnv env) {
	int code = listMethodCode(id);
	if (code < 0) {
	    return execDynamicMethod(code, args, env);
	}
	return super.execDynamicMethod(id, args, env);
    }

    private Object getDynamicValue(int code, DynEnv env) {
	if (code == 1) {
	    return env.wrapInt(getLength());
	}
	return null;
    }

    private int setDynamicValue(int code, Object value, DynEnv env) {
	return SETD_IGNORE;
    }

    /**
     * -1 is item, -2 namedItem and -3 tags, with the first argument taken as the string; any other
     * code returns env.wrapVoid().
     */
    private Object execDynamicMethod(int code, Object[] args, DynEnv env) {
	switch (code) {
	  case -1:
	    return walkItems(args, env);
	  case -2:
	    return script_namedItem(env.toStr(args, 0), env);
	  case -3:
	    return script_tags(env.toStr(args, 0), env);
	  default:
	    break;
	}
	return env.wrapVoid();
    }

    /**
     * Picks a candidate from the length and first letter, then confirms it with an identity test
     * before equals. A name of the right length but different text resets the code to 0. Example:
     * "iten" has length 4 and starts with 'i', fails to equal "item", and returns 0.
     */
    private static int listMethodCode(String id) {
	String search = null;
	int code = 0;
	int len = id.length();
	if (len == 4) {
	    char ch0 = id.charAt(0);
	    if (ch0 == 'i') {
		search = "item";
		code = -1;
	    }
	    else if (ch0 == 't') {
		search = "tags";
		code = -3;
	    }
	}
	else if (len == 6) {
	    search = "length";
	    code = 1;
	}
	else if (len == 9) {
	    search = "namedItem";
	    code = -2;
	}
	if (search == null || (search != id && !search.equals(id))) {
	    code = 0;
	}
	return code;
    }

}
