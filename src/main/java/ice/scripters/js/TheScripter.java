package ice.scripters.js;

import ice.debug.Debug;
import ice.storm.CallbackAdapter;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.ScripterCallback;
import ice.storm.Scripter;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.util.Hashtable;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * The JavaScript scripter: runs page scripts, event handlers, timers and javascript: URLs with
 * Mozilla Rhino. Each viewport gets a window (see WindowObject) with its own global scope; the
 * engine's DynamicObjects reach the script through ObjectWrapper.
 */
public class TheScripter extends Scripter {

    StormBase base;

    /** Viewport -> WindowObject */
    private final Hashtable windows = new Hashtable();

    private final Factory factory = new Factory(this);

    /** Fallback for calls made with no script running. */
    private final JSEnv defaultEnv = new JSEnv(this, null);

    private volatile boolean suspended;

    public String scripterName() {
        return "JavaScript";
    }

    public void init(StormBase base) {
        this.base = base;
    }

    public void dispose() {
        Vector all;
        synchronized (windows) {
            all = new Vector(windows.keySet());
        }
        for (int i = 0; i != all.size(); ++i) {
            clearViewport((Viewport)all.elementAt(i));
        }
    }

    public void suspend() {
        suspended = true;
    }

    public void resume() {
        suspended = false;
    }

    boolean isSuspended() {
        return suspended;
    }

    /** Drops the window, its global variables and its timers. */
    public void clearViewport(Viewport vp) {
        WindowObject w;
        synchronized (windows) {
            w = (WindowObject)windows.remove(vp);
        }
        if (w != null) {
            w.cancelTimers();
            if (vp.getDynamicWrapper() == w) {
                vp.setDynamicWrapper(null);
            }
        }
    }

    /** The window of a viewport, made on first use. */
    WindowObject windowFor(Viewport vp) {
        synchronized (windows) {
            WindowObject w = (WindowObject)windows.get(vp);
            if (w == null) {
                Context cx = factory.enterContext();
                try {
                    w = new WindowObject(this, vp, cx.initStandardObjects());
                } finally {
                    Context.exit();
                }
                windows.put(vp, w);
                vp.setDynamicWrapper(w);
            }
            return w;
        }
    }

    /** The environment of the script running on this thread. */
    JSEnv currentEnv() {
        Viewport vp = Scripter.contextViewport();
        return (vp != null) ? windowFor(vp).env : defaultEnv;
    }

    //
    // Running code
    //

    public Object eval(Viewport vp, String script, String uri, int lineno) {
        if (vp == null || script == null) return null;
        final WindowObject w = windowFor(vp);
        final String src = script;
        final String name = uri;
        final int line = lineno;
        Object r = run(w, new Code() {
            Object exec(Context cx) {
                // Rhino counts lines from 1.
                return cx.evaluateString(w.global, src, name, line + 1, null);
            }
        });
        if (r == null || r instanceof Undefined) return null;
        return w.env.toNative(r);
    }

    /**
     * handler is the text of an on... attribute or a script function; a text is compiled as
     * the body of function(event) whose scope chain starts at the target. The result is false
     * only when the handler returns false (the default action is then cancelled).
     */
    public boolean evalEventHandler(Viewport vp, DynamicObject target, Object handler,
                                    DynamicObject event) {
        if (vp == null || handler == null) return true;
        final WindowObject w = windowFor(vp);
        final Scriptable thisObj = (target != null) ? (Scriptable)toScript(target, w.env) : w.global;
        final Object handlerCode = handler;
        final Object[] args = { (event != null) ? toScript(event, w.env) : Undefined.instance };
        Object r = run(w, new Code() {
            Object exec(Context cx) {
                Function f;
                if (handlerCode instanceof Function) {
                    f = (Function)handlerCode;
                } else {
                    f = cx.compileFunction(thisObj, "function(event) {\n" + handlerCode + "\n}",
                                           w.vp.getLocation(), 0, null);
                }
                return f.call(cx, w.global, thisObj, args);
            }
        });
        return !Boolean.FALSE.equals(r);
    }

    /** code is a script text or a function; context holds the function's arguments. */
    public boolean evalTimerCode(Viewport vp, Object code, Object[] context) {
        if (vp == null || code == null) return false;
        if (!(code instanceof Function)) {
            eval(vp, code.toString(), "timer", 0);
            return true;
        }
        final WindowObject w = windowFor(vp);
        final Function f = (Function)code;
        final Object[] args = (context != null) ? context : new Object[0];
        run(w, new Code() {
            Object exec(Context cx) {
                return f.call(cx, w.global, w.global, args);
            }
        });
        return true;
    }

    abstract static class Code {
        abstract Object exec(Context cx);
    }

    /** What one outermost run keeps: its window, start time, limit and touched viewports. */
    static final class Run {
        WindowObject window;
        long start;
        long limit;
        boolean interrupted;
        final Vector modified = new Vector();
    }

    private static final Object RUN = "ice.scripters.js.run";

    /**
     * Runs code in the window's viewport frame. Errors are reported; a script stopped for
     * running too long returns null. After the outermost run, each pilot whose document the
     * script touched is told with modifiedByScript.
     */
    private Object run(WindowObject w, Code code) {
        Object frame = enterExecutionFrame(w.vp);
        Run outer = null;
        Run run = null;
        Object result = null;
        try {
            Context cx = factory.enterContext();
            try {
                outer = (Run)cx.getThreadLocal(RUN);
                if (outer == null) {
                    run = new Run();
                    run.window = w;
                    run.limit = maxRunningTime();
                    run.start = System.currentTimeMillis();
                    cx.putThreadLocal(RUN, run);
                }
                result = code.exec(cx);
            } catch (RhinoException e) {
                reportError(w.vp, false, e.details(), e.sourceName(), e.lineNumber(),
                            e.lineSource(), e.columnNumber());
            } catch (Interrupted e) {
                if (outer != null) throw e;
            } catch (RuntimeException e) {
                if (Debug.ex) Debug.ex(e);
                reportError(w.vp, false, e.toString(), w.vp.getLocation(), 0, null, 0);
            } finally {
                if (run != null) cx.removeThreadLocal(RUN);
                Context.exit();
            }
            if (run != null) notifyModified(run);
            return result;
        } finally {
            exitExecutionFrame(frame);
        }
    }

    private void notifyModified(Run run) {
        for (int i = 0; i != run.modified.size(); ++i) {
            Pilot p = ((Viewport)run.modified.elementAt(i)).getPilot();
            if (p != null) p.modifiedByScript();
        }
    }

    /**
     * Notes that the script changed obj: the viewport found up obj's scope chain, else the one
     * the script runs in, gets modifiedByScript after the run.
     */
    void markModified(DynamicObject obj) {
        if (obj instanceof WindowObject) return;
        Context cx = Context.getCurrentContext();
        Run run = (cx != null) ? (Run)cx.getThreadLocal(RUN) : null;
        if (run == null) return;
        Viewport vp = run.window.vp;
        Object p = obj;
        for (int depth = 0; p instanceof DynamicObject && depth < 8; ++depth) {
            p = ((DynamicObject)p).getDynamicScopeParent();
        }
        if (p instanceof Viewport) vp = (Viewport)p;
        if (!run.modified.contains(vp)) run.modified.addElement(vp);
    }

    //
    // Time limit
    //

    /** Thrown from the instruction observer to stop a script; scripts cannot catch it. */
    static final class Interrupted extends Error {
    }

    private long maxRunningTime() {
        ScripterCallback cb = base.getScripterCallback();
        if (cb == null) return 0;
        Object r = SecurityKit.doPrivileged(CallbackAdapter.box_getMaxScriptRunningTime(cb));
        return (r instanceof Long) ? ((Long)r).longValue() : 0;
    }

    private void checkRunningTime(Context cx) {
        Run run = (Run)cx.getThreadLocal(RUN);
        if (run == null || run.limit <= 0) return;
        // Rhino counts on while the stop unwinds: do not ask again
        if (run.interrupted) throw new Interrupted();
        long ran = System.currentTimeMillis() - run.start;
        if (ran <= run.limit) return;
        ScripterCallback cb = base.getScripterCallback();
        if (cb == null || Boolean.TRUE.equals(SecurityKit.doPrivileged(
                CallbackAdapter.box_interruptLongRunningScript(cb, run.window.vp, ran)))) {
            run.interrupted = true;
            throw new Interrupted();
        }
        // go on, and ask again after another period
        run.start = System.currentTimeMillis();
    }

    /** Time the user spends in a dialog does not count against the script. */
    void restartClock() {
        Context cx = Context.getCurrentContext();
        Run run = (cx != null) ? (Run)cx.getThreadLocal(RUN) : null;
        if (run != null) run.start = System.currentTimeMillis();
    }

    //
    // Callbacks
    //

    /** Runs a boxed ScripterCallback call; null when there is no callback. */
    Object callback(BoxedCode call) {
        Object r = SecurityKit.doPrivileged(call);
        restartClock();
        return r;
    }

    /** line is Rhino's (1-based, 0 unknown); the callback gets it 0-based. */
    void reportError(Viewport vp, boolean isWarning, String message, String sourceName,
                     int line, String source, int column) {
        ScripterCallback cb = base.getScripterCallback();
        if (cb == null) return;
        SecurityKit.doPrivileged(CallbackAdapter.box_reportScriptError(
            cb, vp, isWarning, message, sourceName, (line > 0) ? line - 1 : 0, source, column));
    }

    //
    // Values
    //

    /** A Java value as the script sees it. */
    Object toScript(Object v, JSEnv env) {
        if (v == null || v instanceof Scriptable || v instanceof CharSequence
            || v instanceof Number || v instanceof Boolean || v instanceof Undefined) {
            return v;
        }
        if (v instanceof WindowObject) {
            return ((WindowObject)v).global;
        }
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject)v;
            Object w = obj.getScriptWrapper(this);
            if (w == null) {
                w = obj.setScriptWrapperIfAbsent(this, new ObjectWrapper(this, obj));
            }
            return w;
        }
        if (v instanceof Viewport) {
            return windowFor((Viewport)v).global;
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return Context.javaToJS(v, env.scope());
    }

    /**
     * Makes the Rhino contexts: interpreted, so that the instruction observer can enforce the
     * time limit, and with warnings reported to the ScripterCallback.
     */
    static final class Factory extends ContextFactory implements ErrorReporter {
        private final TheScripter scripter;

        Factory(TheScripter scripter) {
            this.scripter = scripter;
        }

        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setOptimizationLevel(-1);
            cx.setInstructionObserverThreshold(10000);
            cx.setErrorReporter(this);
            return cx;
        }

        protected void observeInstructionCount(Context cx, int instructionCount) {
            scripter.checkRunningTime(cx);
        }

        public void warning(String message, String sourceName, int line,
                            String lineSource, int lineOffset) {
            Viewport vp = Scripter.contextViewport();
            if (vp != null) {
                scripter.reportError(vp, true, message, sourceName, line, lineSource, lineOffset);
            }
        }

        public void error(String message, String sourceName, int line,
                          String lineSource, int lineOffset) {
            throw runtimeError(message, sourceName, line, lineSource, lineOffset);
        }

        public EvaluatorException runtimeError(String message, String sourceName, int line,
                                               String lineSource, int lineOffset) {
            return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
        }
    }
}
