/*
 * Describes SkinnableToggle to JavaBeans introspection with a fixed set of properties, two event
 * sets and optional icons. Static initializers fill the descriptor arrays once, when the class
 * loads, and resolve the bean and listener classes through loadClass, caching them in static
 * fields. The getters hand out those shared arrays. Icons load lazily by name, but no icon name is
 * ever set here, so getIcon returns null for every kind.
 */
package com.belretec.iscl;

import java.awt.Image;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class SkinnableToggleBeanInfo extends SimpleBeanInfo {
    
	// Property identifiers for com.belretec.iscl.SkinnableToggle

	private static final int PROPERTY_minimumSize = 0;
	private static final int PROPERTY_maximumSize = 1;
	private static final int PROPERTY_actionCommand = 2;
	private static final int PROPERTY_font = 3;
	private static final int PROPERTY_skin = 4;
	private static final int PROPERTY_height = 5;
	private static final int PROPERTY_width = 6;
	private static final int PROPERTY_background = 7;
	private static final int PROPERTY_foreground = 8;
	private static final int PROPERTY_preferredSize = 9;
	private static final int PROPERTY_skinManager = 10;
	private static final int PROPERTY_label = 11;
	private static final int PROPERTY_visible = 12;
	private static final int PROPERTY_name = 13;
	private static final int PROPERTY_enabled = 14;

	// Property array 
	private static PropertyDescriptor[] properties = new PropertyDescriptor[15];

	// Event set identifiers for com.belretec.iscl.SkinnableToggle

	private static final int EVENT_actionListener = 0;
	private static final int EVENT_propertyChangeListener = 1;

	// Event set array
	private static EventSetDescriptor[] eventSets = new EventSetDescriptor[2];

	// Icons

	private static Image iconColor16 = null;
	private static Image iconColor32 = null;
	private static Image iconMono16 = null;
	private static Image iconMono32 = null;
	private static String iconNameC16 = null;
	private static String iconNameC32 = null;
	private static String iconNameM16 = null;
	private static String iconNameM32 = null;

	/**
	 * Minus one tells introspectors there is no default property or event.
	 */
	private static int defaultPropertyIndex = -1;
	private static int defaultEventIndex = -1;
    /**
     * Filled on first use by the static initializers and reused by later descriptors.
     */
    static Class skinnableToggleClass;
    static Class actionListenerClass;
    static Class propertyChangeListenerClass;
    
    
	static {
		try {
			// A null setter name makes the property read-only to bean tools, as with minimumSize,
			// maximumSize, height and width.
			properties[0] = new PropertyDescriptor ("minimumSize", skinnableToggleClass != null ? skinnableToggleClass : (skinnableToggleClass = loadClass ("com.belretec.iscl.SkinnableToggle")), "getMinimumSize", null); // NOI18N
			properties[1] = new PropertyDescriptor ("maximumSize", skinnableToggleClass != null ? skinnableToggleClass : (skinnableToggleClass = loadClass ("com.belretec.iscl.SkinnableToggle")), "getMaximumSize", null); // NOI18N
			properties[2] = new PropertyDescriptor ("actionCommand", skinnableToggleClass != null ? skinnableToggleClass : (skinnableToggleClass = loadClass ("com.belretec.iscl.SkinnableToggle")), "getActionCommand", "setActionCommand"); // NOI18N
			properties[3] = new PropertyDescriptor ("font", skinnableToggleClass != null ? skinnableToggleClass : (skinnableToggleClass = loadClass ("com.belretec.iscl.SkinnableToggle")), "getFont", "setFont"); // NOI18N
			properties[4] = new PropertyDescriptor ("skin", skinnableToggleClass != null ? skinnableToggleClass : (skinnableToggleClass = loadClass ("com.belretec.iscl.SkinnableToggle")), "getSkin", "setSkin"); // NOI18N
			properties[5] = new PropertyDescriptor ("height", skinnableToggleClass != null ? skinnableToggleClass : (skinnableToggleClass = loadClass ("com.belretec.iscl.SkinnableToggle")), "getHeight", null); // NOI18N
			properties[6] = new PropertyDescriptor ("width", skinnableToggleClass != null ? skinnableToggleClass : (skinnableToggleClass = loadClass ("com.belretec.iscl.SkinnableToggle")), "getWidth", null); // NOI18N
			properties[7] = new PropertyDescriptor ("background", skinnableToggleClass != null ? skinnableToggleClass : (skinnableToggleClass = loadClass ("com.belretec.iscl.SkinnableToggle")), "getBackground", "setBackground"); // NOI18N
			properties[8] = new PropertyDescriptor ("foreground", skinnableToggleClass != null ? skinnableToggleClass : (skinnableToggleClass = loadClass ("com.belretec.iscl.SkinnableToggle")), "getForeground", "setForeground"); // NOI18N
			properties[9] = new PropertyDescriptor ("preferredSize", skinnableToggleClass != null ? skinnableToggleClass : (skinnableToggleClass = loadClass ("com.belretec.iscl.SkinnableToggle")), "getPreferredSize", "setPreferredSize"); // NOI18N
			properties[10] = new PropertyDescriptor ("skinManager", skinnableToggleClass != null ? skinnableToggleClass : (skinnableToggleClass = loadClass ("com.belretec.iscl.SkinnableToggle")), "getSkinManager", "setSkinManager"); // NOI18N
			properties[11] = new PropertyDescriptor ("label", skinnableToggleClass != null ? skinnableToggleClass : (skinnableToggleClass = loadClass ("com.belretec.iscl.SkinnableToggle")), "getLabel", "setLabel"); // NOI18N
			properties[12] = new PropertyDescriptor ("visible", skinnableToggleClass != null ? skinnableToggleClass : (skinnableToggleClass = loadClass ("com.belretec.iscl.SkinnableToggle")), "isVisible", "setVisible"); // NOI18N
			properties[13] = new PropertyDescriptor ("name", skinnableToggleClass != null ? skinnableToggleClass : (skinnableToggleClass = loadClass ("com.belretec.iscl.SkinnableToggle")), "getName", "setName"); // NOI18N
			properties[14] = new PropertyDescriptor ("enabled", skinnableToggleClass != null ? skinnableToggleClass : (skinnableToggleClass = loadClass ("com.belretec.iscl.SkinnableToggle")), "isEnabled", "setEnabled"); // NOI18N

		} catch(IntrospectionException e) {}
        
	}
    
	static {
		try {
			// Each event set lists the listener method of its listener interface.
			eventSets[0] = new EventSetDescriptor (skinnableToggleClass != null ? skinnableToggleClass : (skinnableToggleClass = loadClass ("com.belretec.iscl.SkinnableToggle")), "actionListener", actionListenerClass != null ? actionListenerClass : (actionListenerClass = loadClass ("java.awt.event.ActionListener")), new String[] {"actionPerformed"}, "addActionListener", "removeActionListener"); // NOI18N
			// addPropertyChangeListener and removePropertyChangeListener come from the AWT
			// Component superclass chain.
			eventSets[1] = new EventSetDescriptor (skinnableToggleClass != null ? skinnableToggleClass : (skinnableToggleClass = loadClass ("com.belretec.iscl.SkinnableToggle")), "propertyChangeListener", propertyChangeListenerClass != null ? propertyChangeListenerClass : (propertyChangeListenerClass = loadClass ("java.beans.PropertyChangeListener")), new String[] {"propertyChange"}, "addPropertyChangeListener", "removePropertyChangeListener"); // NOI18N

		}
		catch( IntrospectionException e) {}

	}

	// <editor-fold defaultstate="collapsed" desc=" Bean registration support (readOnly). ">

	public PropertyDescriptor[] getPropertyDescriptors(){
		// Returns the shared static array itself, so a caller that writes into it changes what
		// every later caller sees.
		return properties;
	}

	public EventSetDescriptor[] getEventSetDescriptors() {
		return eventSets;
	}
    
	public int getDefaultPropertyIndex() {
		return defaultPropertyIndex;
	}

	public int getDefaultEventIndex() {
		return defaultPropertyIndex;
	}

	/**
	 * Each branch returns null when the icon name is unset, otherwise it loads the image once
	 * through SimpleBeanInfo.loadImage and caches it in the matching static field.
	 */
	public java.awt.Image getIcon(int iconKind) {
		switch ( iconKind ) {
			case ICON_COLOR_16x16:
				if (iconNameC16 == null)
					return null;
				else {
					if( iconColor16 == null )
						iconColor16 = loadImage(iconNameC16);
					return iconColor16; 
				}
			case ICON_COLOR_32x32:
				if (iconNameC32 == null)
					return null;
				else {
					if( iconColor32 == null )
						iconColor32 = loadImage(iconNameC32);
					return iconColor32; 
				}
			case ICON_MONO_16x16: 
				if (iconNameM16 == null)
					return null;
				else {
					if( iconMono16 == null )
						iconMono16 = loadImage(iconNameM16);
					return iconMono16; 
				}
			case ICON_MONO_32x32: 
				if (iconNameM32 == null)
					return null;
				else {
					if( iconNameM32 == null )
						iconMono32 = loadImage(iconNameM32);
					return iconMono32; 
				}
			default: 
				return null;
		}
	}
    
	// </editor-fold>


	// <editor-fold defaultstate="collapsed" desc=" static loadClass(String) method ">

    static Class loadClass(String name) {
        try { 
            return Class.forName(name); 
        } catch(ClassNotFoundException e) { 
            throw new NoClassDefFoundError(e.getMessage());
        }
	}
    // </editor-fold>
}
