package ice.storm;

import ice.debug.Debug;
import ice.util.security.BoxedCode;

import java.awt.Container;

/**
 * CallbackAdapter is a class which implements ViewportCallback
 * and ScripterCallback methods. Applications which extends this
 * class should register it by means of registerWith method.
 * Default implementation CallbackAdapter does nothing except
 * logging; createTopLevelContainer throws and should be overridden.
 **/
public class CallbackAdapter implements ViewportCallback, ScripterCallback {
    // ViewportCallback
    
    /**
     * Notification of storm instance initialization.
     * 
     * @param base storm component.
     */    
    public void init(StormBase base) {}
    
    /**
     * Create top level container (frame or dialog) for viewport.
     * 
     * This methods should never return null.
     * 
     * @param vp viewport window.
     * @returns the top level container for viewport.
     */
    public Container createTopLevelContainer(Viewport vp) {
        // This default always throws, so a subclass must override it before any viewport is shown.
        if (Debug.trace)
            Debug.trace("ERROR: NO TOP LEVEL CONTAINER FOR " + vp);
        throw new RuntimeException
            ("ice.storm.CallbackAdapter.createTopLevelContainer "
             + "should be overwritten to return viewport container");
    }

    /**
     * Notification that container returned by createTopLevelContainer
     * is no longer needed and may be disposed.
     * 
     * @param vp viewport window.
     */
    public void disposeTopLevelContainer(Viewport vp) { 
        if (Debug.trace)
            Debug.trace("WARNING: IGNORING FOR " + vp);
    }
    
    /**
     * Process message unknown to the browsing core.
     * 
     * @param vp viewport window.
     * @param method method name.
     * @param arg method arguments.
     * @param context application specific context.
     */    
    public void processViewportMessage(Viewport vp, 
                                       String method, Object arg,
                                       Object context)
    {
    }


    // ScripterCallback

    /**
     * Get maximal running time of script/event handler.
     * 
     * @return maximal running time in milliseconds.
     */
    public long getMaxScriptRunningTime() {
        // The default limit is 5000 ms, five seconds.
        return 5000L;
    }

    /**
     * Interrupt long running script.
     * 
     * @param vp viewport window.
     * @param runningTime the time (in milliseconds) which script 
     *                    is running.
     * @return true if browsing core should stop script handler,
     *                   false otherwise (script should continue running).
     * @see #getMaxScriptRunningTime
     */    
    public boolean interruptLongRunningScript(Viewport vp, long runningTime) {
        if (Debug.trace)
            Debug.trace("Interrupting too long (" + runningTime
                        + " ms) running script");
        // By default every script that reaches this check is stopped.
        return true;
    }

    /**
     * Whether a script may close the window.
     * 
     * The default implementation allows it only for windows
     * which were opened by script.
     * 
     * @param vp viewport window.
     * @param windowOpenedByScript true if view represent window 
     *                             which was opened by script, 
     *                             false for directly opened window.
     * @return true if script should be allowed to close window.
     */    
    public boolean allowScriptClose(Viewport vp, 
                                    boolean windowOpenedByScript)
    {
        if (windowOpenedByScript)
            return true;
        if (Debug.trace)
            Debug.trace("Attempt to close top level window " + vp
                        + " by script");
        // Directly opened windows are refused by default.
        return false;
    }

    /**
     * Report JavaScript error or warning.
     * 
     * @param vp viewport window.
     * @param isWarning true for warning, false for error.
     * @param message error message
     * @param sourceName name of script.
     * @param line number of line where error was occurred.
     * @param source text of source line.
     * @param tokenIndex index of offended token in source line.
     */
    public void reportScriptError(Viewport vp, 
                                  boolean isWarning,
                                  String message, String sourceName, 
                                  int line, String source, int tokenIndex)
    {
        // The message is built only while tracing is on, so nothing is spent otherwise.
        if (Debug.trace) {
            StringBuffer buf = new StringBuffer();
            buf.append(isWarning ? "script warning: " : "SCRIPT ERROR: ");
            buf.append(sourceName);
            buf.append(':');
            // The line is shown one greater than passed, so a line of 0 prints as 1.
            buf.append(line+1);
            buf.append(':');
            buf.append(tokenIndex);
            buf.append(": ");
            buf.append(message);
            if (source != null) {
                buf.append('\n');
                buf.append(source);
                buf.append('\n');
                // tokenIndex-1 dots put the caret under the tokenIndex-th character, e.g.
                // tokenIndex 3 gives "..^". With 0 or less there are no dots.
                for (int i = 0; i < tokenIndex-1; i++)
                    buf.append('.');
                buf.append('^');
            }
            Debug.trace(buf.toString());
        }
    }

    /**
     * Callback from window.prompt method.
     * 
     * @param vp viewport window.
     * @param message prompt message.
     * @param defaultValue value proposed for edit by user.
     * @return value typed by user or defaultValue.
     */
    public String scriptPrompt(Viewport vp, String message, String defaultValue)
    {
        if (Debug.trace)
            Debug.trace("Script prompt call, window=" + vp + ", message="
                        + message + " default=" + defaultValue);
        // Returns the proposed value unchanged, as if the user accepted it.
        return defaultValue;
    }

    /**
     * Callback from window.confirm method.
     * 
     * @param vp viewport window.
     * @param message prompt message.
     * @return true if user confirm string.
     */
    public boolean scriptConfirm(Viewport vp, String message) {
        if (Debug.trace)
            Debug.trace("Script confirm call, window=" + vp + ", message="
                        + message);
        // Returns false, as if the user declined.
        return false;
    }
    
    /**
     * Callback from window.alert method.
     *  
     * @param vp viewport window.
     * @param message message to show to user.
     */
    public void scriptAlert(Viewport vp, String message) {
        if (Debug.trace)
            Debug.trace("Script alert call, window=" + vp + ", message="
                        + message);
    }

    /**
     * Callback from window.print method.
     * 
     * @param vp viewport window.
     */
    public void scriptPrint(Viewport vp) {
        if (Debug.trace)
            Debug.trace("Script print call, window=" + vp);
    }

    /**
     * Register this callback handler with supplied storm module.
     */
    public final void registerWith(StormBase storm)
    {
        // One object serves as both the viewport and the scripter callback.
        storm.setViewportCallback((ViewportCallback)this);
        storm.setScripterCallback((ScripterCallback)this);
    }

    //
    // Box callback
    //
    public static BoxedCode 
    box_createTopLevelContainer(ViewportCallback callback, Viewport vp) 
    {
        // Each box_ method captures the callback and its arguments now. The returned BoxedCode
        // performs the call only when run() is invoked.
        BoxedCallback call = new BoxedCallback();
        call.id = BoxedCallback.CREATE_TOP_LEVEL_CONTAINER;
        call.viewportCallback = callback;
        call.vp = vp;
        return call;
    }
    public static BoxedCode 
    box_disposeTopLevelContainer(ViewportCallback callback, Viewport vp)
    {
        BoxedCallback call = new BoxedCallback();
        call.id = BoxedCallback.DISPOSE_TOP_LEVEL_CONTAINER;
        call.viewportCallback = callback;
        call.vp = vp;
        return call;
    }
    /**
     * run() returns the limit wrapped in a Long.
     */
    public static BoxedCode box_getMaxScriptRunningTime(ScripterCallback callback)
    {
        BoxedCallback call = new BoxedCallback();
        call.id = BoxedCallback.GET_MAX_SCRIPT_RUNNING_TIME;
        call.scripterCallback = callback;
        return call;
    }
    public static BoxedCode box_interruptLongRunningScript
    (ScripterCallback callback, Viewport vp, long runningTime)
    {
        BoxedCallback call = new BoxedCallback();
        call.id = BoxedCallback.INTERRUPT_LONG_RUNNING_SCRIPT;
        call.scripterCallback = callback;
        call.vp = vp;
        call.runningTime = runningTime;
        return call;
    }
    public static BoxedCode box_allowScriptClose
    (ScripterCallback callback, Viewport vp, boolean windowOpenedByScript)
    {
        BoxedCallback call = new BoxedCallback();
        call.id = BoxedCallback.ALLOW_SCRIPT_CLOSE;
        call.scripterCallback = callback;
        call.vp = vp;
        call.windowOpenedByScript = windowOpenedByScript;
        return call;
    }
    public static BoxedCode box_reportScriptError
    (ScripterCallback callback, Viewport vp, 
     boolean isWarning, String message, String sourceName, 
     int line, String source, int tokenIndex)
    {
        BoxedCallback call = new BoxedCallback();
        call.id = BoxedCallback.REPORT_SCRIPT_ERROR;
        call.scripterCallback = callback;
        call.vp = vp;
        call.isWarning = isWarning;
        call.errorMessage = message;
        call.sourceName = sourceName;
        call.line = line;
        call.sourceLine = source;
        // tokenIndex is kept as column and passed back in the same position.
        call.column = tokenIndex;
        return call;
    }
    public static BoxedCode box_scriptPrompt
    (ScripterCallback callback, Viewport vp, 
     String message, String defaultValue)
    {
        BoxedCallback call = new BoxedCallback();
        call.id = BoxedCallback.SCRIPT_PROMPT;
        call.scripterCallback = callback;
        call.vp = vp;
        call.message = message;
        call.defaultValue = defaultValue;
        return call;
    }
    public static BoxedCode 
    box_scriptConfirm(ScripterCallback callback, Viewport vp, String message)
    {
        BoxedCallback call = new BoxedCallback();
        call.id = BoxedCallback.SCRIPT_CONFIRM;
        call.scripterCallback = callback;
        call.vp = vp;
        call.message = message;
        return call;
    }
    public static BoxedCode 
    box_scriptAlert(ScripterCallback callback, Viewport vp, String message)
    {
        BoxedCallback call = new BoxedCallback();
        call.id = BoxedCallback.SCRIPT_ALERT;
        call.scripterCallback = callback;
        call.vp = vp;
        call.message = message;
        return call;
    }
    public static BoxedCode 
    box_scriptPrint(ScripterCallback callback, Viewport vp)
    {
        BoxedCallback call = new BoxedCallback();
        call.id = BoxedCallback.SCRIPT_PRINT;
        call.scripterCallback = callback;
        call.vp = vp;
        return call;
    }

    /**
     * Adapts a StormCallback to CallbackAdapter. prompt, confirm and message stand in for
     * scriptPrompt, scriptConfirm and scriptAlert. Other methods keep the adapter defaults.
     */
    static class OldCallbackWrap extends CallbackAdapter {
        StormCallback callback;

        OldCallbackWrap(StormCallback callback) {
            this.callback = callback;
        }
        public void init(StormBase storm) {
            callback.init(storm);
        }
        public Container createTopLevelContainer(Viewport vp) {
            return callback.createTopLevelContainer(vp);
        }
        public void disposeTopLevelContainer(Viewport vp) {
            callback.disposeTopLevelContainer(vp);
        }
        public String scriptPrompt(Viewport vp, String message, 
                                   String defaultValue)
        {
            return callback.prompt(vp, message, defaultValue);
        }
        public boolean scriptConfirm(Viewport vp, String message) {
            return callback.confirm(vp, message);
        }
        public void scriptAlert(Viewport vp, String message) {
            callback.message(vp, message);
        }
    }
}
