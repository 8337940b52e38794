/*
 * Gives the scripts of one viewport their window object and its members. The constructor slips a
 * wrapper of this object into the global scope's prototype chain, so names a script has not
 * defined as globals reach getDynamicValue, setDynamicValue and execDynamicMethod. These three
 * dispatch on memberCode, and names the window does not handle go first to the viewport's pilot
 * and then to DynamicObject. Timers are kept in a table by id, scheduled with
 * StormBase.runOnEventThreadLater and run through TheScripter.evalTimerCode. cancelTimers flags
 * every pending timer and empties the table.
 */
package ice.scripters.js;

import ice.storm.CallbackAdapter;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.ScripterCallback;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportGuiParams;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

/**
 * The window of one viewport, stored with Viewport.setDynamicWrapper. Scripts see it as their
 * global scope: the global object holds the script's variables and has the window's wrapper as
 * prototype, so window, self, frames, parent and top give global objects. Members the window
 * does not know go to the pilot's get/set/execDynamicValueOnWindow.
 */
final class WindowObject extends DynamicObject {

    /** Viewport property: the viewport whose script opened this one. */
    static final Object OPENER = "ice.scripters.js.opener";

    final TheScripter scripter;

    final Viewport vp;

    /** The global scope of the viewport's scripts. */
    final ScriptableObject global;

    final JSEnv env;

    private DynamicObject location, history, navigator;

    private String status = "", defaultStatus = "";

    /** timer id -> Timer */
    private final Hashtable timers = new Hashtable();

    /**
     * Only raised inside the timers lock, so the first timer gets id 1. No timer gets 0, which
     * startTimer returns when it makes none.
     */
    private int lastTimerId;

    /**
     * The wrapper takes over the global's old prototype before it becomes that prototype. Globals
     * are found first, then window members, then whatever the global's prototype held before.
     */
    WindowObject(TheScripter scripter, Viewport vp, ScriptableObject global) {
        this.scripter = scripter;
        this.vp = vp;
        this.global = global;
        this.env = new JSEnv(scripter, this);
        ObjectWrapper w = new ObjectWrapper(scripter, this);
        w.setPrototype(global.getPrototype());
        global.setPrototype(w);
    }

    public Object getDynamicScopeParent() {
        return null;
    }

    public String script_toString(DynEnv env) {
        return "[object Window]";
    }

    /**
     * The codes: 0 for a name the window does not handle, which then goes to the pilot; -1 for a
     * method, wrapped by env.wrapMethod so that a call comes back to execDynamicMethod; a positive
     * code for a property. "openDocument" is listed here so it reaches execDynamicMethod like the
     * other methods.
     */
    private static int memberCode(String id) {
        switch (id) {
          case "document": return 1;
          case "window": case "self": case "frames": return 2;
          case "parent": return 3;
          case "top": return 4;
          case "opener": return 5;
          case "name": return 6;
          case "length": return 7;
          case "location": return 8;
          case "history": return 9;
          case "navigator": return 10;
          case "status": return 11;
          case "defaultStatus": return 12;
          case "alert": case "confirm": case "prompt": case "print": case "open": case "close":
          case "setTimeout": case "setInterval": case "clearTimeout": case "clearInterval":
          case "openDocument":
            return -1;
        }
        return 0;
    }

    public Object getDynamicValue(String id, DynEnv env) {
        switch (memberCode(id)) {
          case -1: return env.wrapMethod(this, id);
          case 1: return vp.getDocumentObject();
          case 2: return global;
          // A viewport with no parent is its own parent, so window.parent of a top window is that
          // window.
          case 3: return (vp.getParent() != null) ? vp.getParent() : vp;
          case 4: return vp.getTopParent();
          case 5: return vp.getProperty(OPENER);
          case 6: return vp.getWindowName();
          case 7: return env.wrapInt(vp.getChildrenCount());
          case 8:
            // location, history and navigator are made on first read and then kept for later
            // reads.
            if (location == null) location = new LocationObject(this);
            return location;
          case 9:
            if (history == null) history = new HistoryObject(this);
            return history;
          case 10:
            if (navigator == null) navigator = new NavigatorObject();
            return navigator;
          case 11: return status;
          case 12: return defaultStatus;
        }
        Pilot p = vp.getPilot();
        Object r = (p != null) ? p.getDynamicValueOnWindow(this, id, env) : NOT_FOUND;
        // The pilot answers NOT_FOUND to pass the name on to DynamicObject.
        return (r != NOT_FOUND) ? r : super.getDynamicValue(id, env);
    }

    /**
     * Only name, location, status and defaultStatus can be written. Assigning to any other known
     * member returns SETD_IGNORE, so window.alert = f leaves alert as it was.
     */
    public int setDynamicValue(String id, Object value, DynEnv env) {
        switch (memberCode(id)) {
          case 0: break;
          case 6:
            vp.setName(env.toStr(value));
            return SETD_OK;
          case 8:
            // Assigning to location loads the new URL, resolved against the page, into this
            // viewport.
            navigate(env.toStr(value));
            return SETD_OK;
          case 11:
            status = env.toStr(value);
            showStatus(status);
            return SETD_OK;
          case 12:
            defaultStatus = env.toStr(value);
            showStatus(defaultStatus);
            return SETD_OK;
          default:
            return SETD_IGNORE;
        }
        Pilot p = vp.getPilot();
        int r = (p != null) ? p.setDynamicValueOnWindow(this, id, value, env) : SETD_NOT_FOUND;
        return (r != SETD_NOT_FOUND) ? r : super.setDynamicValue(id, value, env);
    }

    public Object execDynamicMethod(String id, Object[] args, DynEnv env) {
        ScripterCallback cb = scripter.base.getScripterCallback();
        switch (id) {
          case "alert":
            if (cb != null) {
                scripter.callback(CallbackAdapter.box_scriptAlert(cb, vp, env.toStr(args, 0)));
            }
            return env.wrapVoid();
          case "confirm":
            return env.wrapBoolean(cb != null && Boolean.TRUE.equals(scripter.callback(
                CallbackAdapter.box_scriptConfirm(cb, vp, env.toStr(args, 0)))));
          case "prompt":
            // With one argument, prompt gets an empty default answer.
            String def = (args.length > 1) ? env.toStr(args, 1) : "";
            return (cb != null) ? scripter.callback(
                CallbackAdapter.box_scriptPrompt(cb, vp, env.toStr(args, 0), def)) : null;
          case "print":
            if (cb != null) scripter.callback(CallbackAdapter.box_scriptPrint(cb, vp));
            return env.wrapVoid();
          case "open":
            return open(env.toStr(args, 0), env.toStr(args, 1), env.toStr(args, 2));
          case "openDocument":
            // document.open with arguments: three open a window, fewer reopen the document
            if (args.length >= 3) {
                return open(env.toStr(args, 0), env.toStr(args, 1), env.toStr(args, 2));
            }
            return vp.getDocumentObject().execDynamicMethod("open", new Object[0], env);
          case "close":
            close(cb);
            return env.wrapVoid();
          case "setTimeout":
          case "setInterval":
            return env.wrapInt(startTimer(args, env, id.equals("setInterval")));
          case "clearTimeout":
          case "clearInterval":
            // Removing the timer and setting its flag both matter: a run already queued on the
            // event thread still starts, but it sees cancelled and returns.
            Timer t = (Timer)timers.remove(Integer.valueOf(env.toInt(args, 0)));
            if (t != null) t.cancelled = true;
            return env.wrapVoid();
        }
        Pilot p = vp.getPilot();
        Object r = (p != null) ? p.execDynamicMethodOnWindow(this, id, args, env) : NOT_FOUND;
        return (r != NOT_FOUND) ? r : super.execDynamicMethod(id, args, env);
    }

    /** frames[i] */
    public Object getSlot(int index, DynEnv env) {
        // An index outside 0 to count minus 1 is passed to DynamicObject instead of the viewport.
        Viewport child = (index >= 0 && index < vp.getChildrenCount())
            ? vp.getChildByIndex(index) : null;
        return (child != null) ? child : super.getSlot(index, env);
    }

    /** frames.name */
    public Object getSlot(String id, DynEnv env) {
        Viewport child = vp.findImmediateChild(id);
        return (child != null) ? child : super.getSlot(id, env);
    }

    //
    // Navigation and windows
    //

    /** Loads a URL, relative to this window's page, into this viewport. */
    void navigate(String url) {
        if (url == null) return;
        Pilot p = vp.getPilot();
        if (p != null) {
            p.renderContent(resolve(url), null, vp.getId());
        } else {
            scripter.base.renderContent(resolve(url), null, vp.getId());
        }
    }

    String resolve(String url) {
        URL base = vp.getBaseURL();
        if (base != null) {
            try {
                return new URL(base, url).toString();
            } catch (java.net.MalformedURLException e) {
                // a scripter prefix or an odd text: pass it on as it is
            }
        }
        return url;
    }

    /** Shows url in the named window, or in a new one made with the given features. */
    private Object open(String url, String name, String features) {
        StormBase base = scripter.base;
        // A missing or empty name means a new window, as with "_blank".
        if (name == null || name.length() == 0) name = "_blank";
        Viewport target = null;
        if (!"_blank".equals(name)) {
            target = vp.findViewportInTreeByName(name);
            if (target == null) target = base.findViewportByName(name);
        }
        if (target == null) {
            // A "_blank" window gets no name, so later open calls cannot find it by name.
            target = new Viewport("_blank".equals(name) ? null : name);
            ViewportGuiParams params = new ViewportGuiParams();
            if (features != null) {
                StringTokenizer st = new StringTokenizer(features, ",;");
                while (st.hasMoreTokens()) {
                    String f = st.nextToken();
                    // The later of '=' and ':' splits the token. "width=200" sets width to "200",
                    // and a bare "toolbar" is set to "yes".
                    int eq = Math.max(f.indexOf('='), f.indexOf(':'));
                    if (eq < 0) {
                        params.setValue(f.trim(), "yes");
                    } else {
                        params.setValue(f.substring(0, eq).trim(), f.substring(eq + 1).trim());
                    }
                }
            }
            target.setGuiParams(params);
            // open stores the opener so that window.opener returns this viewport and close()
            // reports the new window as opened by a script.
            target.setProperty(OPENER, vp);
            // When the StormBase refuses the viewport, open returns null and loads nothing.
            if (!base.configureViewport(target, target.getId())) return null;
            // With no URL, the new window gets an empty text/html document.
            if (url == null || url.length() == 0) base.clearContent("text/html", target.getId());
        }
        if (url != null && url.length() != 0) {
            base.renderContent(resolve(url), null, target.getId());
        }
        return target;
    }

    /** Closes the window after the script, if the ScripterCallback allows it. */
    private void close(ScripterCallback cb) {
        // byScript is true only for a window whose opener was recorded by open.
        boolean byScript = vp.getProperty(OPENER) != null;
        if (cb == null || !Boolean.TRUE.equals(scripter.callback(
                CallbackAdapter.box_allowScriptClose(cb, vp, byScript)))) {
            return;
        }
        final StormBase base = scripter.base;
        final String id = vp.getId();
        // The close is posted to the event thread with delay 0, not done inside the script's call
        // to close.
        base.runOnEventThreadLater(new Runnable() {
            public void run() {
                base.closeViewport(id);
            }
        }, 0);
    }

    private void showStatus(String text) {
        Pilot p = vp.getPilot();
        if (p != null) p.firePropertyChange("statusLine", null, (text != null) ? text : "");
    }

    //
    // Timers
    //

    /** setTimeout(code, ms, args...) and setInterval: code is a text or a function. */
    private int startTimer(Object[] args, DynEnv env, boolean repeat) {
        // setTimeout() with no arguments makes no timer and returns 0.
        if (args.length == 0) return 0;
        Timer t = new Timer();
        t.code = (args[0] instanceof Function) ? args[0] : env.toStr(args, 0);
        // A negative or missing delay becomes 0.
        t.delay = Math.max(0, env.toInt(args, 1));
        t.repeat = repeat;
        // Arguments from the third one on are passed to the function. setTimeout(f, 100, a, b)
        // gives t.args = [a, b]. With fewer than three arguments t.args is empty, and Math.min
        // keeps the copy's start index inside the array.
        t.args = new Object[Math.max(0, args.length - 2)];
        System.arraycopy(args, Math.min(2, args.length), t.args, 0, t.args.length);
        synchronized (timers) {
            // The id is taken and stored under one lock, so two timers started at the same time
            // get different ids.
            t.id = ++lastTimerId;
            timers.put(Integer.valueOf(t.id), t);
        }
        scripter.base.runOnEventThreadLater(t, t.delay);
        return t.id;
    }

    void cancelTimers() {
        synchronized (timers) {
            for (Enumeration e = timers.elements(); e.hasMoreElements(); ) {
                ((Timer)e.nextElement()).cancelled = true;
            }
            timers.clear();
        }
    }

    private final class Timer implements Runnable {
        int id;
        Object code;
        Object[] args;
        long delay;
        boolean repeat;
        volatile boolean cancelled;

        public void run() {
            // A timer cancelled after it was queued ends here without running its code.
            if (cancelled) return;
            // While the scripter is suspended, the timer is queued again after at least 100 ms. It
            // stays in the table, so it can still be cleared.
            if (scripter.isSuspended()) {
                // try again later
                scripter.base.runOnEventThreadLater(this, Math.max(delay, 100));
                return;
            }
            // A one-shot timer leaves the table before its code runs, so clearTimeout with its own
            // id inside that code finds nothing. An interval stays in the table.
            if (!repeat) timers.remove(Integer.valueOf(id));
            scripter.evalTimerCode(vp, code, args);
            // The next interval run is queued only after this run's code has finished, at least 10
            // ms later, so setInterval(f, 0) repeats every 10 ms. A clearInterval made inside the
            // code sets cancelled and stops the repeat here.
            if (repeat && !cancelled) {
                scripter.base.runOnEventThreadLater(this, Math.max(delay, 10));
            }
        }
    }
}
