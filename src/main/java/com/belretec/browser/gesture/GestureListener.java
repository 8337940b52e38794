/*
 * Callback that receives a single gesture object to act on.
 */
package com.belretec.browser.gesture;

public interface GestureListener {
	public abstract void handleGesture(Gesture g);
}
