/*
 * Callback that receives the title of the current document.
 */
package com.belretec.browser.event;

public interface TitleListener {
	public abstract void setDocumentTitle(String value);
}
