/*
 * Describes SkinnableButton to JavaBeans tools: fourteen property descriptors and four event sets,
 * built once in static initializers, plus icons that are loaded when first asked for. The getters
 * hand back the static arrays and cached images directly. Class objects are resolved through
 * classForName and cached in static fields, so each class is looked up at most once while the
 * descriptors are built.
 */
package com.belretec.iscl;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class SkinnableButtonBeanInfo extends SimpleBeanInfo {

	//-------------------------------------------------
	//	ivars and constants
	//-------------------------------------------------

	// property identifiers
	private static final int PROPERTY_label = 0;
	private static final int PROPERTY_showingLabel = 1;
	private static final int PROPERTY_skin = 2;
	private static final int PROPERTY_preferredSize = 3;
	private static final int PROPERTY_maximumSize = 4;
	private static final int PROPERTY_minimumSize = 5;
	private static final int PROPERTY_visible = 6;
	private static final int PROPERTY_skinManager = 7;
	private static final int PROPERTY_font = 8;
	private static final int PROPERTY_foreground = 9;
	private static final int PROPERTY_name = 10;
	private static final int PROPERTY_enabled = 11;
	private static final int PROPERTY_background = 12;
	private static final int PROPERTY_actionCommand = 13;

	// property descriptors
	private static PropertyDescriptor properties[] = 
		new PropertyDescriptor[14];

	// event identifiers
	private static final int EVENT_mouseMotionListener = 0;
	private static final int EVENT_mouseListener = 1;
	private static final int EVENT_focusListener = 2;
	private static final int EVENT_actionListener = 3;

	// event descriptors
	private static EventSetDescriptor eventSets[] = 
		new EventSetDescriptor[4];

	// image stuff
	private static Image iconColor16 = null;
	private static Image iconColor32 = null;
	private static Image iconMono16 = null;
	private static Image iconMono32 = null;
	/**
	 * These resource paths are handed to SimpleBeanInfo.loadImage, which resolves them relative to
	 * this class.
	 */
	private static String iconNameC16 = "icons/button16c.gif";
	private static String iconNameC32 = "icons/button32c.gif";
	private static String iconNameM16 = "icons/button16bw.gif";
	private static String iconNameM32 = "icons/button32bw.gif";

	// constants
	private static final int defaultPropertyIndex = -1;
	private static final int defaultEventIndex = -1;

	//-------------------------------------------------
	//	Constructor
	//-------------------------------------------------
	public SkinnableButtonBeanInfo() {
	} // ctor

	//-------------------------------------------------
	//	property and event metadata
	//-------------------------------------------------
	public PropertyDescriptor[] getPropertyDescriptors() {
		// Returns the shared static array itself, so a caller that changes it affects every later
		// caller.
		return properties;
	} // getPropertyDescriptors

	public EventSetDescriptor[] getEventSetDescriptors() {
		return eventSets;
	}

	public int getDefaultPropertyIndex() {
		return defaultPropertyIndex;
	}

	public int getDefaultEventIndex() {
		return defaultPropertyIndex;
	}

	public Image getIcon(int iconKind) {
		// For each of the four icon kinds: a null path gives null, and otherwise the image is
		// loaded once and cached. Any other kind falls through to return null.
		switch (iconKind) {
			case BeanInfo.ICON_COLOR_16x16 :
				if (iconNameC16 == null) {
					return null;
				}
				else {
					if (iconColor16 == null) {
						iconColor16 = loadImage(iconNameC16);
					}
					
					return iconColor16;
				}
			case BeanInfo.ICON_COLOR_32x32 :
				if (iconNameC32 == null) {
					return null;
				}
				else {
					if (iconColor32 == null) {
						iconColor32 = loadImage(iconNameC32);
					}
					return iconColor32;
				}
			case BeanInfo.ICON_MONO_16x16 :
				if (iconNameM16 == null) {
					return null;
				}
				else {
					if (iconMono16 == null) {
						iconMono16 = loadImage(iconNameM16);
					}
					return iconMono16;
				}
			case BeanInfo.ICON_MONO_32x32 :
				if (iconNameM32 == null) {
					return null;
				}
				else {
					if (iconMono32 == null) {
						iconMono32 = loadImage(iconNameM32);
					}
					
					return iconMono32;
				}
		}
		
		return null;
	}

	/**
	 * Lazily filled Class caches, which the conditional expressions below read and set.
	 */
	static Class skinnableButtonClass;
	static Class mouseMotionListenerClass;
	static Class mouseListenerClass;
	static Class focusListenerClass;
	static Class actionListenerClass;
	
	static {
		try {			
			// The conditional returns the cached class if it is set; otherwise it looks the class
			// up and stores it. After the first descriptor, every later one reuses the cached
			// class.
			properties[PROPERTY_label] = new PropertyDescriptor(
				"label", 
				(skinnableButtonClass != null) ?
					 skinnableButtonClass :
					 (skinnableButtonClass = 
					 	classForName("com.belretec.iscl.SkinnableButton")),
				"getLabel", "setLabel");
			properties[PROPERTY_showingLabel] = new PropertyDescriptor(
				"showingLabel", 
				(skinnableButtonClass != null) ?
					 skinnableButtonClass :
					 (skinnableButtonClass = 
					 	classForName("com.belretec.iscl.SkinnableButton")),
				"isShowingLabel", "setShowingLabel");
			properties[PROPERTY_skin] = new PropertyDescriptor(
				"skin", 
				(skinnableButtonClass != null) ?
					 skinnableButtonClass :
					 (skinnableButtonClass = 
					 	classForName("com.belretec.iscl.SkinnableButton")),
				"getSkin", "setSkin");
			properties[PROPERTY_preferredSize] = new PropertyDescriptor(
				"preferredSize", 
				(skinnableButtonClass != null) ?
					 skinnableButtonClass :
					 (skinnableButtonClass = 
					 	classForName("com.belretec.iscl.SkinnableButton")),
				"getPreferredSize", "setPreferredSize");
			// Passing null as the write method makes maximumSize and minimumSize read-only
			// properties.
			properties[PROPERTY_maximumSize] = new PropertyDescriptor(
				"maximumSize", 
				(skinnableButtonClass != null) ?
					 skinnableButtonClass :
					 (skinnableButtonClass = 
					 	classForName("com.belretec.iscl.SkinnableButton")),
				"getMaximumSize", null);
			properties[PROPERTY_minimumSize] = new PropertyDescriptor(
				"minimumSize", 
				(skinnableButtonClass != null) ?
					 skinnableButtonClass :
					 (skinnableButtonClass = 
					 	classForName("com.belretec.iscl.SkinnableButton")),
				"getMinimumSize", null);
			properties[PROPERTY_visible] = new PropertyDescriptor(
				"visible", 
				(skinnableButtonClass != null) ?
					 skinnableButtonClass :
					 (skinnableButtonClass = 
					 	classForName("com.belretec.iscl.SkinnableButton")),
				"isVisible", "setVisible");
			properties[PROPERTY_skinManager] = new PropertyDescriptor(
				"skinManager", 
				(skinnableButtonClass != null) ?
					 skinnableButtonClass :
					 (skinnableButtonClass = 
					 	classForName("com.belretec.iscl.SkinnableButton")),
				"getSkinManager", "setSkinManager");
			properties[PROPERTY_font] = new PropertyDescriptor(
				"font", 
				(skinnableButtonClass != null) ?
					 skinnableButtonClass :
					 (skinnableButtonClass = 
					 	classForName("com.belretec.iscl.SkinnableButton")),
				"getFont", "setFont");
			properties[PROPERTY_foreground] = new PropertyDescriptor(
				"foreground", 
				(skinnableButtonClass != null) ?
					 skinnableButtonClass :
					 (skinnableButtonClass = 
					 	classForName("com.belretec.iscl.SkinnableButton")),
				"getForeground", "setForeground");
			properties[PROPERTY_name] = new PropertyDescriptor(
				"name", 
				(skinnableButtonClass != null) ?
					 skinnableButtonClass :
					 (skinnableButtonClass = 
					 	classForName("com.belretec.iscl.SkinnableButton")),
				"getName", "setName");
			properties[PROPERTY_enabled] = new PropertyDescriptor(
				"enabled", 
				(skinnableButtonClass != null) ?
					 skinnableButtonClass :
					 (skinnableButtonClass = 
					 	classForName("com.belretec.iscl.SkinnableButton")),
				"isEnabled", "setEnabled");
			properties[PROPERTY_background] = new PropertyDescriptor(
				"background", 
				(skinnableButtonClass != null) ?
					 skinnableButtonClass :
					 (skinnableButtonClass = 
					 	classForName("com.belretec.iscl.SkinnableButton")),
				"getBackground", "setBackground");
			properties[PROPERTY_actionCommand] = new PropertyDescriptor(
				"actionCommand", 
				(skinnableButtonClass != null) ?
					 skinnableButtonClass :
					 (skinnableButtonClass = 
					 	classForName("com.belretec.iscl.SkinnableButton")),
				"getActionCommand", "setActionCommand");
		}
		catch (IntrospectionException e) {
		}
	} // static properties

	static {
		// Each event set pairs a listener interface, the names of its listener methods, and the
		// add and remove methods on the button. As with the properties, an IntrospectionException
		// leaves the remaining slots null.
		try {
			// Each event set names the listener methods of its listener interface.
			eventSets[EVENT_mouseMotionListener] = new EventSetDescriptor(
				(skinnableButtonClass != null) ?
					 skinnableButtonClass :
					 (skinnableButtonClass = 
					 	classForName("com.belretec.iscl.SkinnableButton")),
			"mouseMotionListener", 
			(mouseMotionListenerClass != null) ?
				 mouseMotionListenerClass :
				 (mouseMotionListenerClass = 
				 	classForName("java.awt.event.MouseMotionListener")), 
				 	new String[] { "mouseDragged", "mouseMoved" }, 
			"addMouseMotionListener", "removeMouseMotionListener");

			eventSets[EVENT_mouseListener] = new EventSetDescriptor(
				(skinnableButtonClass != null) ?
					 skinnableButtonClass :
					 (skinnableButtonClass = 
					 	classForName("com.belretec.iscl.SkinnableButton")),
				"mouseListener", 
				(mouseListenerClass != null) ?
					 mouseListenerClass :
					 (mouseListenerClass = 
					 	classForName("java.awt.event.MouseListener")), 
					 	new String[] { "mouseClicked", "mousePressed",
					 		"mouseReleased", "mouseEntered", "mouseExited" },
					 	"addMouseListener",
				"removeMouseListener");

			eventSets[EVENT_focusListener] = new EventSetDescriptor(
				(skinnableButtonClass != null) ?
					 skinnableButtonClass :
					 (skinnableButtonClass = 
					 	classForName("com.belretec.iscl.SkinnableButton")),
			"focusListener", 
			(focusListenerClass != null) ?
				 focusListenerClass :
				 (focusListenerClass = 
				 	classForName("java.awt.event.FocusListener")), 
				 	new String[] { "focusGained", "focusLost" }, 
			"addFocusListener", "removeFocusListener");

			eventSets[EVENT_actionListener] = new EventSetDescriptor(
				(skinnableButtonClass != null) ?
					 skinnableButtonClass :
					 (skinnableButtonClass = 
					 	classForName("com.belretec.iscl.SkinnableButton")),
			"actionListener", 
			(actionListenerClass != null) ?
				 actionListenerClass :
				 (actionListenerClass = 
				 	classForName("java.awt.event.ActionListener")), 
				 	new String[] { "actionPerformed" }, 
			"addActionListener", "removeActionListener");
		}
		catch (IntrospectionException e) {
		}
	} // events

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError. This lets the lookups
	 * sit inside the static initializers, whose catch handles only IntrospectionException, so a
	 * missing class aborts loading of this class.
	 */
	static Class classForName(String className)  {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
} // class
