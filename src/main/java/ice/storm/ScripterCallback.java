package ice.storm;

/**
 * Lets the application take part in what scripts do: time limit, closing, errors and dialogs.
 * Registered with StormBase.setScripterCallback.
 */
public interface ScripterCallback {

    /** Maximal running time of a script or event handler in milliseconds. */
    long getMaxScriptRunningTime();

    /** True if a script running for runningTime ms should be stopped. */
    boolean interruptLongRunningScript(Viewport vp, long runningTime);

    /** True if a script may close the window. */
    boolean allowScriptClose(Viewport vp, boolean windowOpenedByScript);

    /** A script error or warning; line is 0-based, tokenIndex the 1-based column. */
    void reportScriptError(Viewport vp, boolean isWarning, String message,
                           String sourceName, int line, String source, int tokenIndex);

    String scriptPrompt(Viewport vp, String message, String defaultValue);

    boolean scriptConfirm(Viewport vp, String message);

    void scriptAlert(Viewport vp, String message);

    void scriptPrint(Viewport vp);
}
