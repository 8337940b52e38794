/*
 * Gesture of kind LOCATION_GESTURE carrying a location string; BookmarksDialog sends one with the
 * chosen bookmark's address.
 */
package com.belretec.browser.gesture;

public class LocationGesture extends Gesture {

	private String location;
	
	public String getLocation() {
		return location;
	}
	
	public LocationGesture(String location) {
		super(Gesture.LOCATION_GESTURE);
		
		this.location = location;
	}
	
}
