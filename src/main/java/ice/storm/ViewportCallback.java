package ice.storm;

import java.awt.Container;

/**
 * Lets the application give each top level viewport its window and follow what happens in it.
 * Registered with StormBase.setViewportCallback, which calls init at once.
 */
public interface ViewportCallback {

    void init(StormBase base);

    /** The top level container (frame or dialog) of a new viewport; never null. */
    Container createTopLevelContainer(Viewport vp);

    /** The container of the viewport is no longer needed. */
    void disposeTopLevelContainer(Viewport vp);

    /** A viewport event: its type, the old and the new value. */
    void processViewportMessage(Viewport vp, String type, Object from, Object to);
}
