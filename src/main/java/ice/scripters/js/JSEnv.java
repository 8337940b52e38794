/*
 * Converts values between Rhino and the engine for one window. The to* methods read script values,
 * and their argument-array forms check the index and give null, false or 0 past the end. The wrap*
 * methods build the values Rhino hands back to scripts. Method wrappers take the window's global
 * scope as parent, so with no window they get no scope.
 */
package ice.scripters.js;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Scripter;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.Wrapper;

/**
 * DynEnv over Rhino values, one per window. A missing argument converts like null.
 */
final class JSEnv extends DynEnv {

    private final TheScripter scripter;

    private final WindowObject window;

    JSEnv(TheScripter scripter, WindowObject window) {
        this.scripter = scripter;
        this.window = window;
    }

    /** The global scope of the window, null for the fallback environment. */
    Scriptable scope() {
        return (window != null) ? window.global : null;
    }

    public Scripter getScripter() {
        return scripter;
    }

    public String toStr(Object value) {
        return (value == null) ? null : Context.toString(value);
    }

    public String toStr(Object[] args, int i) {
        return (i < args.length) ? toStr(args[i]) : null;
    }

    public boolean toBoolean(Object value) {
        return Context.toBoolean(value);
    }

    public boolean toBoolean(Object[] args, int i) {
        return (i < args.length) && toBoolean(args[i]);
    }

    public int toInt(Object value) {
        return ScriptRuntime.toInt32(value);
    }

    public int toInt(Object[] args, int i) {
        return (i < args.length) ? toInt(args[i]) : 0;
    }

    /**
     * Keeps the low 16 bits of the ToInt32 result, so 65537 becomes 1.
     */
    public short toShort(Object value) {
        return (short)toInt(value);
    }

    public Object toNative(Object value) {
        // Java wrappers yield their Java object, undefined becomes null, and Rhino's joined
        // strings become plain Strings.
        if (value instanceof Wrapper) return ((Wrapper)value).unwrap();
        if (value instanceof Undefined) return null;
        if (value instanceof CharSequence) return value.toString();
        return value;
    }

    public Object toNative(Object[] args, int i) {
        return (i < args.length) ? toNative(args[i]) : null;
    }

    public Object getRawObject(Object[] args, int i) {
        return (i < args.length) ? args[i] : null;
    }

    public int nativeIndexTest(Object value) {
        // Returns the array index a value names, or -1. A number must be whole and not negative,
        // so 3.0 gives 3 while 2.5 and -1 give -1.
        if (value instanceof Number) {
            double d = ((Number)value).doubleValue();
            int i = (int)d;
            return (i == d && i >= 0) ? i : -1;
        }
        if (value instanceof CharSequence) {
            String s = value.toString();
            int n = s.length();
            // A string index needs one to nine digits and no leading zero, so "07" is not 7 and
            // parseInt cannot overflow; "0" itself is allowed.
            if (n == 0 || n > 9 || (n > 1 && s.charAt(0) == '0')) return -1;
            for (int k = 0; k != n; ++k) {
                char c = s.charAt(k);
                if (c < '0' || c > '9') return -1;
            }
            return Integer.parseInt(s);
        }
        return -1;
    }

    public String fuseArgsToString(Object[] args) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i != args.length; ++i) {
            buf.append(Context.toString(args[i]));
        }
        return buf.toString();
    }

    public Object wrapVoid() {
        return Undefined.instance;
    }

    public Object wrapBoolean(boolean value) {
        return Boolean.valueOf(value);
    }

    public Object wrapInt(int value) {
        return Integer.valueOf(value);
    }

    /**
     * Script numbers are doubles, so longs beyond 2^53 lose precision here.
     */
    public Object wrapLong(long value) {
        return Double.valueOf(value);
    }

    public Object wrapDoubleOrString(String value) {
        // Null and blank strings stay as they are rather than converting to the number 0.
        if (value == null || value.trim().length() == 0) return value;
        double d = ScriptRuntime.toNumber(value);
        // d != d holds only for NaN, so "12.5" becomes the number 12.5 while "abc" stays a string.
        return (d != d) ? (Object)value : (Object)Double.valueOf(d);
    }

    public Object wrapMethod(DynamicObject obj, String name) {
        return new MethodFunction(scripter, obj, name, scope());
    }

    public RuntimeException wrapException(Exception e) {
        // Runtime exceptions pass through as they are; checked ones travel through script code
        // inside Rhino's WrappedException.
        if (e instanceof RuntimeException) return (RuntimeException)e;
        return new WrappedException(e);
    }

    public Object onNotImplemented() {
        return Undefined.instance;
    }
}
