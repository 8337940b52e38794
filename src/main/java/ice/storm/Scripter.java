package ice.storm;

import ice.util.JVMCapabilities;

/** This is the abstract factory class for the Scripting engine.
 *  Scripter is an abstract class and it represents the generic interface for any scripting implementation.
 *
 */
abstract public class Scripter {

    //
    // public abstract methods to be implemented on each Scripter subclass
    //

    /** Return the scripting name */
    public abstract String scripterName();

    /** Initialize the scripting environment (if necessary) */
    public abstract void init(StormBase base);

    /** Destroy the scripting environment (if necessary) */
    public abstract void dispose();

    /**
    *  Evaluate the specified script in the specified viewport and context.
    *  This method is used to evaluate the script code directly.
    *  @param vp The specified viewport
    *  @param script The script that needs to be evaluated
    *  @param uri The URI where the script code is hosted
    *  @param lineno The lineno of the script
    *  @return return null or any values if applicable
    *  @see ice.storm.Viewport
    */
    abstract public Object eval(Viewport vp, String script, String uri, int lineno);


    /**
    *  Evaluate the specified scriptURL.
    *  The default implementation evaluates the part after the first ':'
    *  with "script-as-url" as the uri and line number 0.
    *  @param vp The specified viewport
    *  @param scriptURL The script URL: For instance, "javascript: alert('Hello')"
    *  @return return null or any values if applicable
    *  @see ice.storm.Viewport
    */
    public Object evalCodeLocation(Viewport vp, String scriptURL) {
        return eval(vp, scriptURL.substring(scriptURL.indexOf(':') + 1),
                    "script-as-url", 0);
    }

    /**
    *  Evaluate the specified event handler
    *
    *  @param vp The specified viewport
    *  @param target The event target
    *  @param event The event
    *  @param handler The handler to evaluate
    *  @return return true if the evaluation is succesfully
    *  @see ice.storm.Viewport
    */
    public abstract boolean evalEventHandler(Viewport vp, DynamicObject target, Object event, DynamicObject handler);

    public abstract boolean evalTimerCode(Viewport subject, Object code, Object[] context);

    public abstract void clearViewport(Viewport vp);

    //
    // Thread locals
    //

    public static Viewport contextViewport()
    {
        FrameData frame = (FrameData)JVMCapabilities.getThreadLocal(frameKey);

        if (frame == null) {
            return null;
        }

        return frame.viewport;
    }

    public static int executionNestingLevel()
    {
        FrameData frame = (FrameData)JVMCapabilities.getThreadLocal(frameKey);

        if (frame == null) {
            return 0;
        }

        return frame.nestingLevel;
    }

    private static final Object frameKey = JVMCapabilities.createThreadLocalKey();

    /**
     * Pushes a frame for this thread. The outermost frame has level 0, and each nested frame is
     * one deeper. The returned value must be passed to exitExecutionFrame, even if execution
     * fails, to restore the outer frame.
     */
    public final Object enterExecutionFrame(Viewport viewport)
    {
        FrameData data = new FrameData();
        data.viewport = viewport;
        FrameData old = (FrameData)JVMCapabilities.pushThreadLocal(frameKey, data);

        if (old != null) {
            data.nestingLevel = old.nestingLevel + 1;
        }

        return old;
    }

    public final void exitExecutionFrame(Object old)
    {
        JVMCapabilities.restoreThreadLocal(frameKey, old);
    }

    abstract public void suspend();
    abstract public void resume();
}
