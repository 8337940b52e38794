/*
 * Callbacks that report when loading the pilot begins, ends or fails.
 */
package com.belretec.browser.event;

public interface PilotLoadingListener {
    public abstract void pilotLoadingBegin();
    public abstract void pilotLoadingEnd();
    public abstract void pilotLoadingError();
}
