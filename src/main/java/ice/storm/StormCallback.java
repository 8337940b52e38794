package ice.storm;

import java.awt.Container;

/**
 * The older single callback. StormBase wraps it in a CallbackAdapter.OldCallbackWrap.
 */
public interface StormCallback {

    void init(StormBase base);

    Container createTopLevelContainer(Viewport vp);

    void disposeTopLevelContainer(Viewport vp);

    String prompt(Viewport vp, String message, String defaultValue);

    boolean confirm(Viewport vp, String message);

    void message(Viewport vp, String message);
}
