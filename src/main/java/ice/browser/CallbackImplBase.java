/*
 * Base for the browser's toolkit callbacks. It answers the engine's viewport and script requests
 * and turns script alerts, confirms, prompts, long-run checks and error reports into calls to
 * three abstract dialog methods that a toolkit subclass supplies. The engine object is handed in
 * through init and kept in base for subclasses to use. Script errors are traced whenever
 * Debug.trace is on, but they are shown in a dialog only when reportScriptExceptions is set, and
 * that field starts out false.
 */
package ice.browser;

import ice.debug.Debug;
import ice.storm.ScripterCallback;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportCallback;
import ice.util.Defs;

import java.awt.Container;

public abstract class CallbackImplBase implements ViewportCallback, ScripterCallback {
    StormBase base;
    private boolean reportScriptExceptions;

    public void init(StormBase base) {
        this.base = base;
    }

    public void processViewportMessage(Viewport viewport, String message, Object data1, Object data2) {
    }

    /**
     * A window that a script opened may be closed by script without asking. Closing any other
     * window needs the user's confirmation.
     */
    public boolean allowScriptClose(Viewport viewport, boolean windowOpenedByScript) {
        boolean shouldClose = true;
        if (!windowOpenedByScript) {
            shouldClose = showConfirmation(
                    viewport,
                    "Script Request Conformation",
                    "Close the window as requested by script code?"
            );
        }
        return shouldClose;
    }

    public long getMaxScriptRunningTime() {
        // The limit comes from the ice.scripters.timelimit system property, or 5000 when that
        // property is unset.
        return Defs.sysPropertyInt("ice.scripters.timelimit", 5000);
    }

    public boolean interruptLongRunningScript(Viewport viewport, long runTime) {
        // Returns the user's answer, so true means the user chose to terminate the script.
        return showConfirmation(
                viewport,
                "Script Problem",
                new StringBuffer("Long running script is detected (run time = ")
                .append(runTime)
                .append(" ms). Terminate it?")
                .toString()
        );
    }

    public void reportScriptError(
            Viewport viewport,
            boolean isWarning,
            String message,
            String sourceLocation,
            int sourceLine,
            String sourceExcerpt,
            int offset
    ) {
        String title = isWarning ? "SCRIPT WARNING" : "SCRIPT ERROR";
        StringBuffer text = new StringBuffer();
        // The header reads location:line:offset: message, with sourceLine printed one higher; for
        // sourceLine 4 and offset 3 it gives loc:5:3: message.
        text
                .append(sourceLocation)
                .append(':')
                .append(1 + sourceLine)
                .append(':')
                .append(offset)
                .append(": ")
                .append(message);
        if (sourceExcerpt != null) {
            text.append('\n').append(sourceExcerpt).append('\n');
            // The caret line puts offset-1 dots before '^', so the caret sits under column offset
            // when counting from one; offset 3 gives "..^".
            for (int i = 0; i < offset - 1; ++i) {
                text.append('.');
            }
            text.append('^');
        }
        String messageText = text.toString();

        if (Debug.trace) {
            Debug.trace(new StringBuffer().append(title).append(": ").append(messageText).toString());
        }
        if (reportScriptExceptions) {
            showMessage(viewport, title, messageText);
        }
    }

    public void scriptAlert(Viewport viewport, String message) {
        showMessage(viewport, "Script Alert", message);
    }

    public boolean scriptConfirm(Viewport viewport, String message) {
        return showConfirmation(viewport, "Script Confirm", message);
    }

    public String scriptPrompt(Viewport viewport, String message, String defaultInput) {
        return showPrompt(viewport, "Script Prompt", message, defaultInput);
    }

    public void scriptPrint(Viewport viewport) {
        if (Debug.trace) Debug.trace("window.print is called from script");
    }

    /**
     * These three dialog hooks are the only toolkit-specific code the methods above rely on;
     * showConfirmation must return true only on the user's consent, and showPrompt returns the
     * text that goes back to the script.
     */
    abstract void showMessage(Viewport viewport, String title, String message);

    abstract boolean showConfirmation(Viewport viewport, String title, String question);

    abstract String showPrompt(Viewport viewport, String title, String message, String defaultValue);

    public abstract Container createTopLevelContainer(Viewport viewport);

    public abstract void disposeTopLevelContainer(Viewport viewport);
}
