/*
 * Callback with no arguments that signals memory is running low.
 */
package com.belretec.browser.event;

public interface MemoryWarningListener {
	public abstract void memoryLow();
}
