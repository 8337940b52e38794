/*
 * Like GestureListener, but each gesture comes with a context string.
 */
package com.belretec.browser.gesture;

public interface IBGestureListener {
	public abstract void handleGesture(String context, Gesture g);
}
