/*
 * Runs one deferred callback, chosen by id, through a ViewportCallback or ScripterCallback as
 * BoxedCode. Callers set id and that call's parameter fields first, then call run(). The result
 * comes back as an Object: boolean results become Boolean.TRUE or Boolean.FALSE, the long result
 * becomes a Long, and void calls give null.
 */
package ice.storm;

import ice.debug.Debug;
import ice.util.security.BoxedCode;

final class BoxedCallback implements BoxedCode {
    /**
     * Each code selects one branch in run(); the values must stay distinct.
     */
    static final int CREATE_TOP_LEVEL_CONTAINER = 1;
    static final int DISPOSE_TOP_LEVEL_CONTAINER = 2;
    static final int GET_MAX_SCRIPT_RUNNING_TIME = 3;
    static final int INTERRUPT_LONG_RUNNING_SCRIPT = 4;
    static final int ALLOW_SCRIPT_CLOSE = 5;
    static final int REPORT_SCRIPT_ERROR = 6;
    static final int SCRIPT_PROMPT = 7;
    static final int SCRIPT_CONFIRM = 8;
    static final int SCRIPT_ALERT = 9;
    static final int SCRIPT_PRINT = 10;

    /**
     * Must hold one of the codes above; any other value makes run() return null.
     */
    int id;

    // Parameters
    ViewportCallback viewportCallback;
    ScripterCallback scripterCallback;
    Viewport vp;
    long runningTime;
    boolean                      windowOpenedByScript;
    boolean isWarning;
    String sourceName;
    /**
     * Used only by REPORT_SCRIPT_ERROR; prompt, confirm and alert read message instead.
     */
    String errorMessage;
    int line;
    String sourceLine;
    int                           column;
    String message;
    String    defaultValue;

    public Object run() {
        switch (id) {
          case CREATE_TOP_LEVEL_CONTAINER:
            return viewportCallback.createTopLevelContainer(vp);

          case DISPOSE_TOP_LEVEL_CONTAINER:
            viewportCallback.disposeTopLevelContainer(vp);
            return null;

          case GET_MAX_SCRIPT_RUNNING_TIME:
            // Boxed because run() returns Object; the caller unboxes it.
            return new Long(scripterCallback.getMaxScriptRunningTime());

          case INTERRUPT_LONG_RUNNING_SCRIPT:
            if (scripterCallback.interruptLongRunningScript
                (vp, runningTime))
                return Boolean.TRUE;
            else
                return Boolean.FALSE;

          case ALLOW_SCRIPT_CLOSE:
            if (scripterCallback.allowScriptClose(vp, windowOpenedByScript))
                return Boolean.TRUE;
            else
                return Boolean.FALSE;

          case REPORT_SCRIPT_ERROR:
            scripterCallback.reportScriptError(vp, isWarning, errorMessage,
                                               sourceName, line, sourceLine,
                                               column);
            return null;

          case SCRIPT_PROMPT:
            return scripterCallback.scriptPrompt(vp, message, defaultValue);

          case SCRIPT_CONFIRM:
            if (scripterCallback.scriptConfirm(vp, message))
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
  
          case SCRIPT_ALERT:
            scripterCallback.scriptAlert(vp, message);
            return null;

          case SCRIPT_PRINT:
            scripterCallback.scriptPrint(vp);
            return null;
        }
        // Reached only for an id outside the ten codes; it is checked only when Debug.chk is set.
        if (Debug.chk)
            Debug.unreachable();
        return null;
    }
}
