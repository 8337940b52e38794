package ice.storm;

import java.beans.PropertyChangeListener;

/**
 * Keeps the back and forward histories of the viewports. StormBase registers it as a global
 * listener, so it also learns from the viewport events (scroll position, children, snapshots).
 * Viewports are named by id or name.
 */
public interface HistoryManager extends PropertyChangeListener {

    /** A new location is about to load in the viewport. */
    void goingSomewhere(ContentLoader cl, String viewport);

    void reload(String viewport);

    void goBack(String viewport);

    void goBack(String viewport, int length);

    void goForward(String viewport);

    void goForward(String viewport, int length);

    boolean canGoBack(String viewport);

    boolean canGoForward(String viewport);

    String getCurrentLocation(String viewport);

    String[] getBackHistory(String viewport);

    String[] getForwardHistory(String viewport);

    void clearHistoryForViewport(Viewport vp);

    void clearAllHistories();

    void setBackHistorySize(int size);

    void setForwardHistorySize(int size);

    int getBackHistorySize();

    int getForwardHistorySize();
}
