/*
 * Gesture of kind PRIMITIVE_GESTURE whose primitiveType names a browser command from the constants
 * below. Codes 0 to 12 cover navigation, zoom, window and loading commands, and codes 100 to 105
 * open dialogs and panels. The constructor accepts any int and does not check it against these
 * codes.
 */
package com.belretec.browser.gesture;

public class PrimitiveGesture extends Gesture {
	
	public static final int BACK = 0;
	public static final int FWD = 1;
	public static final int RELOAD = 2;
	public static final int STOP = 3;
	public static final int ZOOM_IN = 4;
	public static final int ZOOM_OUT = 5;
	public static final int ZOOM_NORMAL = 6;
	
	public static final int HOME = 7;
	public static final int CLOSE = 8;
	public static final int OPEN = 9;
    public static final int STOP_ALL = 10;
    public static final int IMAGE_LOADING_TOGGLE = 11;
    public static final int ABOUT = 12;
    
    public static final int EDIT_BOOKMARKS = 100;
    public static final int SEARCH = 101;
    public static final int TOGGLE_TABS = 102;
    public static final int SHOW_KBD = 103;
    public static final int SHOW_HELP = 104;
    public static final int SHOW_OPTIONS = 105;

	private int primitiveType;
	
	public int getPrimitiveType() {
		return primitiveType;
	}
	
	public PrimitiveGesture(int primitiveType) {
		super(Gesture.PRIMITIVE_GESTURE);
		
		this.primitiveType = primitiveType;
	}

}
