/*
 * Callback that receives the text to show in a status bar.
 */
package com.belretec.browser.event;

public interface StatusbarListener {
	public abstract void setStatusbarText(String value);
}
