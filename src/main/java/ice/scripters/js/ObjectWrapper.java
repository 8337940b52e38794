/*
 * Lets Rhino scripts read, write, delete and enumerate a DynamicObject's members. Every access
 * first fetches the calling window's environment from the scripter and converts results back with
 * toScript, and each write or delete marks the object modified. Named reads and writes fall
 * through three layers, while indexed ones use only slots. The prototype is held here, but the
 * parent scope is computed on each request.
 */
package ice.scripters.js;

import ice.storm.DynamicObject;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

/**
 * A DynamicObject as a script object. Members go through get/set/execDynamicValue, then the
 * object's slots (expando properties and indexes); an object with a javaReflectionTarget also
 * shows that Java object's members. The scope parent follows getDynamicScopeParent up to the
 * viewport's window. One wrapper per object, kept with setScriptWrapperIfAbsent.
 */
final class ObjectWrapper implements Scriptable, Wrapper {

    private final TheScripter scripter;

    final DynamicObject obj;

    private Scriptable prototype;

    ObjectWrapper(TheScripter scripter, DynamicObject obj) {
        this.scripter = scripter;
        this.obj = obj;
    }

    public Object unwrap() {
        return obj;
    }

    public String getClassName() {
        return "Object";
    }

    /**
     * Looks in the dynamic values, then the named slots, then the Java target's members; returning
     * Rhino's NOT_FOUND lets Rhino go on along the prototype chain.
     */
    public Object get(String name, Scriptable start) {
        JSEnv env = scripter.currentEnv();
        Object v = obj.getDynamicValue(name, env);
        if (v == DynamicObject.NOT_FOUND) {
            v = obj.getSlot(name, env);
        }
        if (v == DynamicObject.NOT_FOUND) {
            Scriptable java = javaObject(env);
            return (java != null) ? java.get(name, start) : NOT_FOUND;
        }
        return scripter.toScript(v, env);
    }

    public Object get(int index, Scriptable start) {
        JSEnv env = scripter.currentEnv();
        // Indexes come only from slots, never from dynamic values or Java members.
        Object v = obj.getSlot(index, env);
        return (v == DynamicObject.NOT_FOUND) ? NOT_FOUND : scripter.toScript(v, env);
    }

    public boolean has(String name, Scriptable start) {
        JSEnv env = scripter.currentEnv();
        if (obj.getDynamicValue(name, env) != DynamicObject.NOT_FOUND
            || obj.hasSlot(name, env)) {
            return true;
        }
        Scriptable java = javaObject(env);
        return java != null && java.has(name, start);
    }

    public boolean has(int index, Scriptable start) {
        return obj.hasSlot(index, scripter.currentEnv());
    }

    public void put(String name, Scriptable start, Object value) {
        JSEnv env = scripter.currentEnv();
        value = plain(value);
        // Only a name the dynamic setter does not know goes further. An existing Java member takes
        // the value; otherwise it becomes an expando slot, unless slots are read-only and the
        // value is dropped. The object is marked modified either way.
        if (obj.setDynamicValue(name, value, env) == DynamicObject.SETD_NOT_FOUND) {
            Scriptable java = javaObject(env);
            if (java != null && java.has(name, start)) {
                java.put(name, start, value);
            } else if (!obj.readOnlySlots()) {
                obj.setSlot(name, value, env);
            }
        }
        scripter.markModified(obj);
    }

    public void put(int index, Scriptable start, Object value) {
        if (!obj.readOnlySlots()) {
            obj.setSlot(index, plain(value), scripter.currentEnv());
            scripter.markModified(obj);
        }
    }

    public void delete(String name) {
        obj.deleteSlot(name);
        scripter.markModified(obj);
    }

    public void delete(int index) {
        obj.deleteSlot(index);
        scripter.markModified(obj);
    }

    public Scriptable getPrototype() {
        return prototype;
    }

    public void setPrototype(Scriptable prototype) {
        this.prototype = prototype;
    }

    public Scriptable getParentScope() {
        Object p = obj.getDynamicScopeParent();
        if (p == null) {
            // With no scope parent the object hangs under the current window's global scope;
            // otherwise the parent converts through toScript, which must give a Scriptable here or
            // the cast fails.
            return scripter.currentEnv().scope();
        }
        return (Scriptable)scripter.toScript(p, scripter.currentEnv());
    }

    /**
     * Ignored, because the parent is always derived from the object.
     */
    public void setParentScope(Scriptable parent) {
    }

    public Object[] getIds() {
        return obj.getEnumeratableIds(scripter.currentEnv(), 0);
    }

    public Object getDefaultValue(Class hint) {
        // A boolean hint always gives true, so these objects are truthy; every other hint, number
        // included, gets script_toString.
        if (hint == ScriptRuntime.BooleanClass) return Boolean.TRUE;
        return obj.script_toString(scripter.currentEnv());
    }

    public boolean hasInstance(Scriptable instance) {
        // instanceof with these objects on the right is always false.
        return false;
    }

    /** The Java object behind an applet and the like, as Rhino shows Java objects. */
    private Scriptable javaObject(JSEnv env) {
        Object target = obj.javaReflectionTarget();
        if (target == null) return null;
        // A new reflective view is made on every call, from the target's runtime class.
        return new NativeJavaObject(env.scope(), target, target.getClass());
    }

    /** Joined strings come from Rhino as CharSequence; the engine stores Strings. */
    static Object plain(Object value) {
        return (value instanceof CharSequence && !(value instanceof String))
            ? value.toString() : value;
    }
}
