/*
 * Base class for script-visible objects. A lazily created HashArray holds slots keyed by string or
 * integer index, and the script-wrapper methods store entries in the same table under arbitrary
 * keys. Reads take a snapshot of the field without locking and return NOT_FOUND when nothing is
 * stored. Table creation and setScriptWrapperIfAbsent synchronize on getScriptDataLock. The only
 * built-in methods are toString and toSource, recognised by methodCode; subclasses extend the get,
 * set and exec methods and fall back to these versions.
 */
package ice.storm;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.alg.HashArray;

public class DynamicObject
{
    /**
     * Identical to Defs.NOT_FOUND, so identity checks against either constant agree.
     */
    public static final Object NOT_FOUND = Defs.NOT_FOUND;
    /**
     * Result codes of setDynamicValue: no such property, value stored, or name recognised but
     * assignment dropped.
     */
    public static final int SETD_NOT_FOUND = 0;
    public static final int SETD_OK = 1;
    public static final int SETD_IGNORE =  2;

    ////////////////////////////////////////////////////////////////
    //
    // Synchronization object shared between slot and script data tables.
    //

    /* Use this object to synchronize against different threads
     * instead of this object synchronization lock which can be locked
     * directly by user.
     */
    protected Object getScriptDataLock() {
	// A subclass may also return null, in which case ensureSlots creates the table without
	// locking.
	return this;
    }

    ////////////////////////////////////////////////////////////////
    //
    // Slot management
    //

    private HashArray slots;

    /**
     * Double-checked creation: the field is read again under the lock so two threads cannot each
     * install a table and lose each other's writes. The table receives the same lock.
     */
    private HashArray ensureSlots() {
	HashArray ret = slots;
	if (ret == null) {
	    Object lock = getScriptDataLock();
	    if (lock == null) {
		ret = new HashArray(lock);
		slots = ret;
	    }
	    else {
		synchronized (lock) {
		    ret = slots;
		    if (ret == null) {
			ret = new HashArray(lock);
			slots = ret;
		    }
		}
	    }
	}
	return ret;
    }

    /**
     * Return the object if java object wrapper was just wrapped by
     * this object. For example <code>String</code> object wraps
     * String instance.
     * Default implementation return null.
     */
    public Object javaReflectionTarget() {
	return null;
    }

    public boolean readOnlySlots() {
	/* Object wrappers like String object usually
	 * use read only slots. Override this in that cases
	 * to change default behaviour.
	 */
	return false;
    }

    public Object getDynamicValue(String id, DynEnv env) {
	// toString and toSource yield a method wrapper; any other name yields NOT_FOUND.
	if (methodCode(id) < 0) return env.wrapMethod(this, id);
	return NOT_FOUND;
    }

    public int setDynamicValue(String id, Object value, DynEnv env) {
	// Assignments to the built-in method names are ignored; other names report SETD_NOT_FOUND.
	if (methodCode(id) < 0) return SETD_IGNORE;
	return SETD_NOT_FOUND;
    }

    public Object execDynamicMethod(String id, Object[] args, DynEnv env) {
	int code = methodCode(id);
	// Arguments are not used by the built-in methods.
	if (code < 0) return execSpecialMethod(code, env);
	return NOT_FOUND;
    }

    public DynamicObject getMethodPropertySource(String id, DynEnv env) {
	return null;
    }

    public Object getDynamicScopeParent() {
	return null;
    }

    private Object execSpecialMethod(int code, DynEnv env) {
	// Callers pass only the negative codes produced by methodCode: -2 is toString and -1 is
	// toSource.
	if (code == -2) return script_toString(env);
	if (code == -1) return script_toSource(env);
	if (Debug.chk) {
	    Debug.unreachable();
	}
	return null;
    }

    protected Object script_toSource(DynEnv env) {
	return env.onNotImplemented();
    }

    /**
     * Uses the wrapped Java object's string form when there is one, otherwise this object's own
     * toString.
     */
    public String script_toString(DynEnv env) {
	Object obj = javaReflectionTarget();
	if (obj == null) obj = this;
	return obj.toString();
    }

    /**
     * Presence means any value other than NOT_FOUND, so a slot holding null counts as present.
     */
    public boolean hasSlot(String id, DynEnv env) {
	Object e = getSlot(id, env);
	if (Defs.NOT_FOUND == e) return false;
	return true;
    }

    public boolean hasSlot(int index, DynEnv env) {
	Object e = getSlot(index, env);
	if (Defs.NOT_FOUND == e) return false;
	return true;
    }

    public Object getSlot(String id, DynEnv env) {
	HashArray data = slots;
	if (data != null) {
	    HashArray.Entry e = data.getEntry(id);
	    if (e != null) {
		return e.value;
	    }
	}
	return Defs.NOT_FOUND;
    }

    public Object getSlot(int index, DynEnv env) {
	HashArray data = slots;
	if (data != null) {
	    HashArray.Entry e = data.getEntry(index);
	    if (e != null) return e.value;
	}
	return Defs.NOT_FOUND;
    }

    public void setSlot(String id, Object value, DynEnv env) {
	ensureSlots().setValue(id, value);
    }

    public void setSlot(int index, Object value, DynEnv env) {
	ensureSlots().setValue(index, value);
    }

    /**
     * Deleting never creates the table.
     */
    public void deleteSlot(String id) {
	HashArray data = slots;
	if (data != null) data.remove(id);
    }

    public void deleteSlot(int index) {
	HashArray data = slots;
	if (data != null) data.remove(index);
    }

    ////////////////////////////////////////////////////////////////
    //
    // Script wrapper slot management
    //

    public Object setScriptWrapperIfAbsent(Object key, Object wrapper) {
	HashArray data = ensureSlots();
	synchronized (data.synchronizationLock()) {
	    HashArray.Entry e = data.ensureEntry(key);
	    Object result = e.value;
	    if (result == null) {
		e.value = result = wrapper;
	    }
	    return result;
	}
    }

    public Object getScriptWrapper(Object key) {
	HashArray data = slots;
	return (data != null) ? data.get(key) : null;
    }

    /**
     * Drops the whole table, script wrappers included; the next write creates a fresh one.
     */
    public void unlinkAllSlots() {
	slots = null;
    }

    ////////////////////////////////////////////////////////////////
    //
    // Reflection
    //

    public Object[] getEnumeratableIds(DynEnv env, int prefixCapacity)
    {
	// First counts the entries keyed by index or String, skipping wrapper entries with other key
	// types, then fills an array whose first prefixCapacity places stay null for the caller.
	// Example: prefix 2 with slots "a" and 5 gives null, null, "a", wrapped 5, in table order.
	// With no such entries the result is an empty array of prefixCapacity places.
	HashArray data = slots;
	if (data != null) {
	    HashArray.Entry[] allData = data.getEntries();
	    int dataLen = allData.length;
	    // Count index and string keyed entries first.
	    int realLen = 0;
	    for (int i = 0; i != dataLen; ++i) {
		HashArray.Entry e = allData[i];
		if (e.isIndex() || e.key() instanceof String) {
		    ++realLen;
		}
	    }
	    if (realLen != 0) {
		int nextWrite = prefixCapacity;
		Object[] allIds = new Object[prefixCapacity + realLen];
		for (int i = 0; i != dataLen; ++i) {
		    HashArray.Entry e = allData[i];
		    Object element = null;
		    if (e.isIndex()) {
			final int index = e.index();
			element = env.wrapInt(index);
		    }
		    else {
			final Object key = e.key();
			if (key instanceof String) {
			    element = key;
			}
		    }
		    if (element != null) {
			allIds[nextWrite] = element;
			++nextWrite;
		    }
		}
		return allIds;
	    }
	}
	return Defs.newObjectArray(prefixCapacity);
    }

    /**
     * Only 8-character names are checked, and the fourth character separates toSource ('o') from
     * toString ('t') before identity or equals confirms the match. Example: "toStrinG" passes the
     * 't' test, fails equals and gives 0.
     */
    private static int methodCode(String id) {
	String search = null;
	int code = 0;
	if (id.length() == 8) {
	    final char ch3 = id.charAt(3);
	    if (ch3 == 'o') {
		search = "toSource";
		code = -1;
	    }
	    else if (ch3 == 't') {
		search = "toString";
		code = -2;
	    }
	}
	if (search == null || (search != id && !search.equals(id))) {
	    code = 0;
	}
	return code;
    }
}
