/*
 * Callback that receives the location string of the current document.
 */
package com.belretec.browser.event;

public interface LocationListener {
	public abstract void setDocumentLocation(String value);
}
