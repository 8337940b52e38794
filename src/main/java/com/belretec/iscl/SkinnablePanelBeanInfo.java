/*
 * Describes SkinnablePanel to JavaBeans builder tools. A static initializer fills a fixed table of
 * property descriptors once per class load, and the getters hand out that table, an empty event
 * set, no default property or event, and icons. The display-mode property is tied to
 * SkinnablePanelModeEditor so a builder shows named modes. Class objects are looked up lazily
 * through classForName and cached in static fields shared across the initializer's statements.
 */
package com.belretec.iscl;

import java.awt.Image;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Contains information about the BeanInfo class used in displaying a
 * SkinnablePanel at design time.
 **/
public class SkinnablePanelBeanInfo extends SimpleBeanInfo {

	/**
	 * Each constant is the slot its property takes in the properties array, so the array length
	 * must stay one more than the highest index, here 14 giving 15.
	 */
	private static final int PROPERTY_skinManager = 0;
	private static final int PROPERTY_name = 1;
	private static final int PROPERTY_visible = 2;
	private static final int PROPERTY_layout = 3;
	private static final int PROPERTY_skin = 4;
	private static final int PROPERTY_font = 5;
	private static final int PROPERTY_enabled = 6;
	private static final int PROPERTY_displayMode = 7;
	private static final int PROPERTY_minimumSize = 8;
	private static final int PROPERTY_background = 9;
	private static final int PROPERTY_foreground = 10;
	private static final int PROPERTY_width = 11;
	private static final int PROPERTY_maximumSize = 12;
	private static final int PROPERTY_height = 13;
	private static final int PROPERTY_preferredSize = 14;

	/**
	 * Shared by every instance and returned as is by getPropertyDescriptors, so a change to an
	 * element is seen by all callers.
	 */
	private static PropertyDescriptor[] properties = new PropertyDescriptor[15];

	/**
	 * Filled on first use inside the static initializer; later statements read them directly once
	 * set.
	 */
	static Class skinnablePanelClass;
	static Class skinnablePanelModeEditorClass;

	static {
		// An IntrospectionException, for example from a getter or setter name the class lacks,
		// ends the block and is swallowed, leaving that slot and all later slots null.
		try {
			// This statement assigns skinnablePanelClass through classForName; statements from the
			// displayMode entry onward pass the field without the null check, so they must stay
			// after it.
			properties[PROPERTY_skinManager] = new PropertyDescriptor("skinManager", skinnablePanelClass == null ? (skinnablePanelClass = classForName("com.belretec.iscl.SkinnablePanel")) : skinnablePanelClass, "getSkinManager", "setSkinManager");
			properties[PROPERTY_name] = new PropertyDescriptor("name", skinnablePanelClass == null ? (skinnablePanelClass = classForName("com.belretec.iscl.SkinnablePanel")) : skinnablePanelClass, "getName", "setName");
			properties[PROPERTY_visible] = new PropertyDescriptor("visible", skinnablePanelClass == null ? (skinnablePanelClass = classForName("com.belretec.iscl.SkinnablePanel")) : skinnablePanelClass, "isVisible", "setVisible");
			properties[PROPERTY_layout] = new PropertyDescriptor("layout", skinnablePanelClass == null ? (skinnablePanelClass = classForName("com.belretec.iscl.SkinnablePanel")) : skinnablePanelClass, "getLayout", "setLayout");
			properties[PROPERTY_skin] = new PropertyDescriptor("skin", skinnablePanelClass == null ? (skinnablePanelClass = classForName("com.belretec.iscl.SkinnablePanel")) : skinnablePanelClass, "getSkin", "setSkin");
			properties[PROPERTY_font] = new PropertyDescriptor("font", skinnablePanelClass == null ? (skinnablePanelClass = classForName("com.belretec.iscl.SkinnablePanel")) : skinnablePanelClass, "getFont", "setFont");
			properties[PROPERTY_enabled] = new PropertyDescriptor("enabled", skinnablePanelClass == null ? (skinnablePanelClass = classForName("com.belretec.iscl.SkinnablePanel")) : skinnablePanelClass, "isEnabled", "setEnabled");
			properties[PROPERTY_displayMode] = new PropertyDescriptor("displayMode", skinnablePanelClass, "getDisplayMode", "setDisplayMode");
			// Attaching the mode editor makes builders show the three mode names rather than an
			// int.
			properties[PROPERTY_displayMode].setPropertyEditorClass(skinnablePanelModeEditorClass == null ? (skinnablePanelModeEditorClass = classForName("com.belretec.iscl.SkinnablePanelModeEditor")) : skinnablePanelModeEditorClass);
			// A null write method name makes the property read-only; minimumSize, width,
			// maximumSize and height are exposed this way.
			properties[PROPERTY_minimumSize] = new PropertyDescriptor ( "minimumSize", skinnablePanelClass, "getMinimumSize", null );
			properties[PROPERTY_background] = new PropertyDescriptor ( "background", skinnablePanelClass, "getBackground", "setBackground" );
			properties[PROPERTY_foreground] = new PropertyDescriptor ( "foreground", skinnablePanelClass, "getForeground", "setForeground" );
			properties[PROPERTY_width] = new PropertyDescriptor ( "width", skinnablePanelClass, "getWidth", null );
			properties[PROPERTY_maximumSize] = new PropertyDescriptor ( "maximumSize", skinnablePanelClass, "getMaximumSize", null );
			properties[PROPERTY_height] = new PropertyDescriptor ( "height", skinnablePanelClass, "getHeight", null );
			properties[PROPERTY_preferredSize] = new PropertyDescriptor ( "preferredSize", skinnablePanelClass, "getPreferredSize", "setPreferredSize" );
		}
		catch(IntrospectionException e) {}
	}

	/**
	 * An empty array, not null, tells introspection that no event sets are exposed instead of
	 * asking it to discover them.
	 */
	private static EventSetDescriptor[] eventSets = new EventSetDescriptor[0];
	private static Image iconColor16 = null;
	private static Image iconColor32 = null;
	private static Image iconMono16 = null;
	private static Image iconMono32 = null;
	/**
	 * No icon name is assigned in this class, so getIcon returns null for every kind while these
	 * stay null.
	 */
	private static String iconNameC16 = null;
	private static String iconNameC32 = null;
	private static String iconNameM16 = null;
	private static String iconNameM32 = null;

	/**
	 * -1 is the BeanInfo value for no default property or event.
	 */
	private static int defaultPropertyIndex = -1;
	private static int defaultEventIndex = -1;

	/**
	 * @see java.beans.BeanInfo#getPropertyDescriptors()
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
		return properties;
	}

	/**
	 * @see java.beans.BeanInfo#getEventSetDescriptors()
	 */
	public EventSetDescriptor[] getEventSetDescriptors() {
		return eventSets;
	}

	public int getDefaultPropertyIndex() {
		return defaultPropertyIndex;
	}

	public int getDefaultEventIndex() {
		return defaultEventIndex;
	}

	/**
	 * @see java.beans.BeanInfo#getIcon(int)
	 */
	public Image getIcon ( int iconKind ) {
		// Each kind follows one pattern: with no name set it returns null, otherwise it loads the
		// image once through SimpleBeanInfo.loadImage and caches it in the matching static field.
		switch ( iconKind ) {
			case ICON_COLOR_16x16:
				if ( iconNameC16 == null ) {
					return null;
				}
				else {
					if ( iconColor16 == null ) {
						iconColor16 = loadImage ( iconNameC16 );
					}
					return iconColor16;
				}

			case ICON_COLOR_32x32:
				if ( iconNameC32 == null ) {
					return null;
				}
				else {
					if ( iconColor32 == null ) {
						iconColor32 = loadImage ( iconNameC32 );
					}
					return iconColor32;
				}

			case ICON_MONO_16x16:
				if ( iconNameM16 == null ) {
					return null;
				}
				else {
					if ( iconMono16 == null ) {
						iconMono16 = loadImage ( iconNameM16 );
					}
					return iconMono16;
				}

			case ICON_MONO_32x32:
				if ( iconNameM32 == null ) {
					return null;
				}
				else {
					if ( iconMono32 == null ) {
						iconMono32 = loadImage ( iconNameM32 );
					}
					return iconMono32;
				}
		}
		// Any other kind value falls through to null.
		return null;
	}

	/**
	 * Loads the named class, turning a missing class into a NoClassDefFoundError.
	 */
	static Class classForName ( String s ) {
		// Turning the checked ClassNotFoundException into an Error lets the call sit inside
		// expressions in the static initializer, whose handler catches only
		// IntrospectionException.
		try {
			return Class.forName ( s );
		}
		catch ( ClassNotFoundException e ) {
			throw new NoClassDefFoundError ( e.getMessage () );
		}
	}
}
