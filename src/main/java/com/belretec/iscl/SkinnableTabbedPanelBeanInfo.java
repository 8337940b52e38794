/*
 * Exposes a tabbed panel component to JavaBeans introspection by building fifteen property
 * descriptors and six listener event sets in one static initializer, then returning those arrays
 * from the BeanInfo getters. The arrays are allocated in their declarations above the initializer,
 * because it writes straight into them by index. Icons follow the same lazy path as the progress
 * meter's bean info: a null resource name yields null; otherwise the image is loaded and kept in a
 * static field.
 */
package com.belretec.iscl;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class SkinnableTabbedPanelBeanInfo extends SimpleBeanInfo {

	/* Property Identifiers */
	private static final int PROPERTY_displayMode	= 0;
	private static final int PROPERTY_width	= 1;
	private static final int PROPERTY_skinManager	= 2;
	private static final int PROPERTY_preferredSize	= 3;
	private static final int PROPERTY_height	= 4;
	private static final int PROPERTY_font	= 5;
	private static final int PROPERTY_enabled	= 6;
	private static final int PROPERTY_visible	= 7;
	private static final int PROPERTY_maximumSize	= 8;
	private static final int PROPERTY_minimumSize	= 9;
	private static final int PROPERTY_background	= 10;
	private static final int PROPERTY_skin	= 11;
	private static final int PROPERTY_layout	= 12;
	private static final int PROPERTY_foreground	= 13;
	private static final int PROPERTY_name	= 14;

	// Property array 
	private static	PropertyDescriptor[] properties = new PropertyDescriptor[15];

	/* Event Identifiers */
	private static final int EVENT_mouseMotionListener	= 0;
	private static final int EVENT_focusListener	= 1;
	private static final int EVENT_mouseListener	= 2;
	private static final int EVENT_propertyChangeListener	= 3;
	private static final int EVENT_keyListener	= 4;
	private static final int EVENT_containerListener	= 5;

	// EventSet array
	private static EventSetDescriptor[] eventSets = new EventSetDescriptor[6];

	
	//  create property descriptors 
	static {
		// Descriptors are built in index order. An IntrospectionException from any constructor is
		// swallowed, leaving that slot and the rest of the properties array null. The event block
		// below still runs, because it has its own try.
		try {
			properties[PROPERTY_displayMode] = new PropertyDescriptor ("displayMode", com.belretec.iscl.SkinnableTabbedPanel.class, "getDisplayMode", "setDisplayMode");
			// This attaches the mode editor to the displayMode descriptor created on the line
			// above. Swapping the two lines would dereference a still-null slot.
			properties[PROPERTY_displayMode].setPropertyEditorClass(com.belretec.iscl.SkinnablePanelModeEditor.class);
			// With no write method, width is read-only; height, maximumSize and minimumSize are
			// read-only the same way.
			properties[PROPERTY_width] = new PropertyDescriptor ("width", com.belretec.iscl.SkinnableTabbedPanel.class, "getWidth", null);
			properties[PROPERTY_skinManager] = new PropertyDescriptor ("skinManager", com.belretec.iscl.SkinnableTabbedPanel.class, "getSkinManager", "setSkinManager");
			properties[PROPERTY_preferredSize] = new PropertyDescriptor ( "preferredSize", com.belretec.iscl.SkinnableTabbedPanel.class, "getPreferredSize", "setPreferredSize" );
			properties[PROPERTY_height] = new PropertyDescriptor ( "height", com.belretec.iscl.SkinnableTabbedPanel.class, "getHeight", null );
			properties[PROPERTY_font] = new PropertyDescriptor ( "font", com.belretec.iscl.SkinnableTabbedPanel.class, "getFont", "setFont" );
			properties[PROPERTY_enabled] = new PropertyDescriptor ( "enabled", com.belretec.iscl.SkinnableTabbedPanel.class, "isEnabled", "setEnabled" );
			properties[PROPERTY_visible] = new PropertyDescriptor ( "visible", com.belretec.iscl.SkinnableTabbedPanel.class, "isVisible", "setVisible" );
			properties[PROPERTY_maximumSize] = new PropertyDescriptor ( "maximumSize", com.belretec.iscl.SkinnableTabbedPanel.class, "getMaximumSize", null );
			properties[PROPERTY_minimumSize] = new PropertyDescriptor ( "minimumSize", com.belretec.iscl.SkinnableTabbedPanel.class, "getMinimumSize", null );
			properties[PROPERTY_background] = new PropertyDescriptor ( "background", com.belretec.iscl.SkinnableTabbedPanel.class, "getBackground", "setBackground" );
			properties[PROPERTY_skin] = new PropertyDescriptor ( "skin", com.belretec.iscl.SkinnableTabbedPanel.class, "getSkin", "setSkin" );
			// layout is given both getLayout and setLayout, so a tool can read it and also replace
			// it.
			properties[PROPERTY_layout] = new PropertyDescriptor ( "layout", com.belretec.iscl.SkinnableTabbedPanel.class, "getLayout", "setLayout" );
			properties[PROPERTY_foreground] = new PropertyDescriptor ( "foreground", com.belretec.iscl.SkinnableTabbedPanel.class, "getForeground", "setForeground" );
			properties[PROPERTY_name] = new PropertyDescriptor ( "name", com.belretec.iscl.SkinnableTabbedPanel.class, "getName", "setName" );
		} catch(IntrospectionException e) {}

	//  create event descriptors 
		try {
			// Each event set names the listener methods of its listener interface. If one listener
			// type fails, the later event slots stay null.
			eventSets[EVENT_mouseMotionListener] = new EventSetDescriptor ( com.belretec.iscl.SkinnableTabbedPanel.class, "mouseMotionListener", java.awt.event.MouseMotionListener.class, new String[] { "mouseDragged", "mouseMoved" }, "addMouseMotionListener", "removeMouseMotionListener" );
			// Each String array must name methods declared by the listener interface beside it,
			// here focusGained and focusLost for FocusListener. A name not found on that interface
			// raises IntrospectionException.
			eventSets[EVENT_focusListener] = new EventSetDescriptor ( com.belretec.iscl.SkinnableTabbedPanel.class, "focusListener", java.awt.event.FocusListener.class, new String[] { "focusGained", "focusLost" }, "addFocusListener", "removeFocusListener" );
			eventSets[EVENT_mouseListener] = new EventSetDescriptor ( com.belretec.iscl.SkinnableTabbedPanel.class, "mouseListener", java.awt.event.MouseListener.class, new String[] { "mouseClicked", "mousePressed", "mouseReleased", "mouseEntered", "mouseExited" }, "addMouseListener", "removeMouseListener" );
			eventSets[EVENT_propertyChangeListener] = new EventSetDescriptor ( com.belretec.iscl.SkinnableTabbedPanel.class, "propertyChangeListener", java.beans.PropertyChangeListener.class, new String[] { "propertyChange" }, "addPropertyChangeListener", "removePropertyChangeListener" );
			eventSets[EVENT_keyListener] = new EventSetDescriptor ( com.belretec.iscl.SkinnableTabbedPanel.class, "keyListener", java.awt.event.KeyListener.class, new String[] { "keyTyped", "keyPressed", "keyReleased" }, "addKeyListener", "removeKeyListener" );
			// This descriptor builds only if the panel class provides addContainerListener and
			// removeContainerListener.
			eventSets[EVENT_containerListener] = new EventSetDescriptor ( com.belretec.iscl.SkinnableTabbedPanel.class, "containerListener", java.awt.event.ContainerListener.class, new String[] { "componentAdded", "componentRemoved" }, "addContainerListener", "removeContainerListener" );
		}catch(IntrospectionException e) {}

	}

	// Icon Descriptors 
	private static Image iconColor16 = null;
	private static Image iconColor32 = null;
	private static Image iconMono16 = null;
	private static Image iconMono32 = null;
	/**
	 * Resource names passed to loadImage. As declared, all four are null, which sends each getIcon
	 * case down its null-return branch.
	 */
	private static String iconNameC16 = null;
	private static String iconNameC32 = null;
	private static String iconNameM16 = null;
	private static String iconNameM32 = null;

	// Constructor for this class 
	public SkinnableTabbedPanelBeanInfo() {
	}

	  // Property Descriptor access methods 
	  public PropertyDescriptor[] getPropertyDescriptors() {
		// Hands out the static array itself, so it holds whatever the initializer managed to fill,
		// including any null slots left by a swallowed exception.
		return properties;
	  }
	  // EventSet Descriptor access methods 
	  public EventSetDescriptor[] getEventSetDescriptors() {
		// Like the property getter, every instance returns this one six-slot array.
		return eventSets;
	  }

  // Index access to preferred properties and events 
  private static int defaultPropertyIndex = -1;
  private static int defaultEventIndex = -1;
  /**
   * -1 is the BeanInfo marker for having no default property.
   */
  public int getDefaultPropertyIndex() { return defaultPropertyIndex; }
  public int getDefaultEventIndex() { return defaultPropertyIndex; }

 // Icon access methods 
 public Image getIcon(int iconKind) {
	// Icons are looked up by BeanInfo kind. A null name returns null at once; otherwise a cached
	// Image is returned, loaded on first use by loadImage, which reads the named resource relative
	// to this class.
	switch (iconKind) {
  		case BeanInfo.ICON_COLOR_16x16: 
  			if (iconNameC16 == null)
  				return (Image)null;
  			else {
  				// The cache is static, so one load serves every instance. A null load result
  				// leaves it null, and the next call loads again.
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
  		// Unknown icon kinds fall through to here and get null.
  		default: return (Image)null;
	}
 }

}
