/*
 * Callbacks that switch back and forward navigation on or off.
 */
package com.belretec.browser.event;

public interface NavigationListener {
	public abstract void setBackEnabled(boolean enable);
	public abstract void setFwdEnabled(boolean enable);
}
