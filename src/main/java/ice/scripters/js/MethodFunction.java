/*
 * Runs one named engine method whenever script calls or constructs it. The arguments become plain
 * values, the method runs in the calling window's environment, the target object is marked
 * modified, and the result is converted back for the script.
 */
package ice.scripters.js;

import ice.storm.DynamicObject;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * The function object of DynEnv.wrapMethod: calling it runs obj.execDynamicMethod(name, args,
 * env) and hands the result to the script. new calls it the same way (new Option(...)).
 */
final class MethodFunction extends BaseFunction {

    private final TheScripter scripter;

    private final DynamicObject obj;

    private final String name;

    MethodFunction(TheScripter scripter, DynamicObject obj, String name, Scriptable scope) {
        this.scripter = scripter;
        this.obj = obj;
        this.name = name;
        if (scope != null) {
            // Without a scope, as from the fallback environment, the function gets no prototype or
            // parent.
            ScriptRuntime.setFunctionProtoAndParent(this, scope);
        }
    }

    public String getFunctionName() {
        return name;
    }

    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        JSEnv env = scripter.currentEnv();
        for (int i = 0; i != args.length; ++i) {
            // Rewrites the caller's argument array in place, turning joined strings into Strings
            // before the engine sees them.
            args[i] = ObjectWrapper.plain(args[i]);
        }
        Object r = obj.execDynamicMethod(name, args, env);
        scripter.markModified(obj);
        // NOT_FOUND means the object has no method of that name, and it becomes a script error
        // only after the object was marked modified.
        if (r == DynamicObject.NOT_FOUND) {
            throw ScriptRuntime.notFunctionError(obj, name);
        }
        return scripter.toScript(r, env);
    }

    public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
        // Runs with a null this; a result that is not a script object is converted with
        // ScriptRuntime.toObject.
        Object r = call(cx, scope, null, args);
        if (r instanceof Scriptable) return (Scriptable)r;
        return ScriptRuntime.toObject(cx, scope, (r == null) ? Undefined.instance : r);
    }
}
