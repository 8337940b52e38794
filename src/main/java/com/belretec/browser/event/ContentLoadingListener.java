/*
 * Callbacks through which a listener follows a document load from start to finish, including
 * progress counts, the requested location, connection, errors and stopping.
 */
package com.belretec.browser.event;

public interface ContentLoadingListener {
	public abstract void contentLoadingBegin();
	public abstract void contentLoadingEnd();
	public abstract void setContentLoadingProgress(int count, int total);
	public abstract void contentLoadingRequest(String locn);
	public abstract void contentLoadingConnect();
	public abstract void contentLoadingError(String message);
	public abstract void contentLoadingStop();
}
