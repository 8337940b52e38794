/*
 * Base class for gestures. type holds one of the two kind constants, set by each subclass, so
 * handlers can check it before casting.
 */
package com.belretec.browser.gesture;

public abstract class Gesture {
	public final static int PRIMITIVE_GESTURE = 0;
	public final static int LOCATION_GESTURE = 1;

	protected int type;
	
	public int getType() {
		return type;
	}
	
	public Gesture(int type) {
		this.type = type;
	}
}
