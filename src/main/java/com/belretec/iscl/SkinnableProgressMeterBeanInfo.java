/*
 * Describes a progress meter component to JavaBeans introspection. A static initializer fills one
 * array of property descriptors and one of event set descriptors, each slot chosen by a private
 * index constant, and the getters hand those arrays to a builder tool. The descriptors are built
 * once per class load, so every instance of this bean info shares them. Icons are loaded on
 * request and cached in static fields, and an icon kind whose name field is null yields no icon.
 */
package com.belretec.iscl;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class SkinnableProgressMeterBeanInfo extends SimpleBeanInfo {

	/* Property Identifiers */
	private static final int PROPERTY_width	= 0;
	private static final int PROPERTY_height	= 1;
	private static final int PROPERTY_percentage	= 2;
	private static final int PROPERTY_enabled	= 3;
	private static final int PROPERTY_direction	= 4;
	private static final int PROPERTY_preferredSize	= 5;
	private static final int PROPERTY_name	= 6;
	private static final int PROPERTY_minimumSize	= 7;
	private static final int PROPERTY_skin	= 8;
	private static final int PROPERTY_visible	= 9;
	private static final int PROPERTY_foreground	= 10;
	private static final int PROPERTY_skinManager	= 11;
	private static final int PROPERTY_background	= 12;
	private static final int PROPERTY_font	= 13;
	private static final int PROPERTY_maximumSize	= 14;

	// Property array 
	private static	PropertyDescriptor[] properties = new PropertyDescriptor[15];

	/* Event Identifiers */
	private static final int EVENT_propertyChangeListener	= 0;

	// EventSet array
	private static EventSetDescriptor[] eventSets = new EventSetDescriptor[1];

	
	//  create property descriptors 
	static {
		// Descriptors are built in index order inside one try. If a constructor throws
		// IntrospectionException because a named accessor cannot be found on the bean class, the
		// catch swallows it, and that slot and every later one stay null in the returned array.
		try {
			// A null write method name makes width read-only to builder tools; height, minimumSize
			// and maximumSize are declared the same way.
			properties[PROPERTY_width] = new PropertyDescriptor ("width", com.belretec.iscl.SkinnableProgressMeter.class, "getWidth", null);
			properties[PROPERTY_height] = new PropertyDescriptor ("height", com.belretec.iscl.SkinnableProgressMeter.class, "getHeight", null);
			// Introspection looks up getPercentage and setPercentage on the bean class when this
			// descriptor is constructed, so renaming either method makes this line throw.
			properties[PROPERTY_percentage] = new PropertyDescriptor ("percentage", com.belretec.iscl.SkinnableProgressMeter.class, "getPercentage", "setPercentage");
			properties[PROPERTY_enabled] = new PropertyDescriptor ("enabled", com.belretec.iscl.SkinnableProgressMeter.class, "isEnabled", "setEnabled");
			properties[PROPERTY_direction] = new PropertyDescriptor ("direction", com.belretec.iscl.SkinnableProgressMeter.class, "getDirection", "setDirection");
			// This must come after the line that creates the direction descriptor, since it
			// configures that object. The editor class is what a tool instantiates to edit this
			// property.
			properties[PROPERTY_direction].setPropertyEditorClass(com.belretec.iscl.SkinnableMeterDirectionEditor.class);
			properties[PROPERTY_preferredSize] = new PropertyDescriptor ( "preferredSize", com.belretec.iscl.SkinnableProgressMeter.class, "getPreferredSize", "setPreferredSize" );
			properties[PROPERTY_name] = new PropertyDescriptor ( "name", com.belretec.iscl.SkinnableProgressMeter.class, "getName", "setName" );
			properties[PROPERTY_minimumSize] = new PropertyDescriptor ( "minimumSize", com.belretec.iscl.SkinnableProgressMeter.class, "getMinimumSize", null );
			properties[PROPERTY_skin] = new PropertyDescriptor ( "skin", com.belretec.iscl.SkinnableProgressMeter.class, "getSkin", "setSkin" );
			properties[PROPERTY_visible] = new PropertyDescriptor ( "visible", com.belretec.iscl.SkinnableProgressMeter.class, "isVisible", "setVisible" );
			properties[PROPERTY_foreground] = new PropertyDescriptor ( "foreground", com.belretec.iscl.SkinnableProgressMeter.class, "getForeground", "setForeground" );
			properties[PROPERTY_skinManager] = new PropertyDescriptor ( "skinManager", com.belretec.iscl.SkinnableProgressMeter.class, "getSkinManager", "setSkinManager" );
			properties[PROPERTY_background] = new PropertyDescriptor ( "background", com.belretec.iscl.SkinnableProgressMeter.class, "getBackground", "setBackground" );
			properties[PROPERTY_font] = new PropertyDescriptor ( "font", com.belretec.iscl.SkinnableProgressMeter.class, "getFont", "setFont" );
			properties[PROPERTY_maximumSize] = new PropertyDescriptor ( "maximumSize", com.belretec.iscl.SkinnableProgressMeter.class, "getMaximumSize", null );
		} catch(IntrospectionException e) {}

	//  create event descriptors 
		try {
			// The event set names the listener method of its listener interface.
			eventSets[EVENT_propertyChangeListener] = new EventSetDescriptor ( com.belretec.iscl.SkinnableProgressMeter.class, "propertyChangeListener", java.beans.PropertyChangeListener.class, new String[] {"propertyChange"}, "addPropertyChangeListener", "removePropertyChangeListener" );
		}catch(IntrospectionException e) {}

}

	// Icon Descriptors 
	private static Image iconColor16 = null;
	private static Image iconColor32 = null;
	private static Image iconMono16 = null;
	private static Image iconMono32 = null;
	/**
	 * Resource names for loadImage. As declared, all four are null, so each getIcon case takes its
	 * null branch.
	 */
	private static String iconNameC16 = null;
	private static String iconNameC32 = null;
	private static String iconNameM16 = null;
	private static String iconNameM32 = null;

	// Constructor for this class 
	public SkinnableProgressMeterBeanInfo() {
	}

	  // Property Descriptor access methods 
	  public PropertyDescriptor[] getPropertyDescriptors() {
		// Returns the shared static array itself rather than a copy, so a caller that writes into
		// it changes what every later call sees.
		return properties;
	  }
	  // EventSet Descriptor access methods 
	  public EventSetDescriptor[] getEventSetDescriptors() {
		return eventSets;
	  }

  // Index access to preferred properties and events 
  private static int defaultPropertyIndex = -1;
  private static int defaultEventIndex = -1;
  /**
   * Both indexes are -1, the BeanInfo value for no default, so a tool is offered no preferred
   * property or event.
   */
  public int getDefaultPropertyIndex() { return defaultPropertyIndex; }
  public int getDefaultEventIndex() { return defaultPropertyIndex; }

 // Icon access methods 
 public Image getIcon(int iconKind) {
	// For the 16x16 kinds and color 32x32, the image is loaded on first request through
	// SimpleBeanInfo.loadImage and kept in a static field, so later calls from any instance reuse
	// it. If loading yields null, the next call tries again.
	switch (iconKind) {
  		case BeanInfo.ICON_COLOR_16x16: 
  			if (iconNameC16 == null)
  				return (Image)null;
  			else {
  				if( iconColor16 == null )
  					iconColor16 = (loadImage( iconNameC16));
  				return iconColor16;
  			}
  		case BeanInfo.ICON_COLOR_32x32:
  			if (iconNameC32 == null)
  				return (Image)null;
  			else {
  				if( iconColor32 == null )
  					iconColor32 = (loadImage( iconNameC32));
  				return iconColor32;
  			}
  		case BeanInfo.ICON_MONO_16x16:
  			if (iconNameM16 == null)
  				return (Image)null;
  			else {
  				if( iconMono16 == null ) 
  					iconMono16 = (loadImage( iconNameM16));
  				return iconMono16;
  			}
  		case BeanInfo.ICON_MONO_32x32:
  			if (iconNameM32 == null)
  				return (Image)null;
  			else {
  				if( iconNameM32 == null )
  					iconMono32 = (loadImage( iconNameM32));
  				return iconMono32;
  			}
  		// Any value other than the four BeanInfo icon constants gets no icon.
  		default: return (Image)null;
	}
 }

}
