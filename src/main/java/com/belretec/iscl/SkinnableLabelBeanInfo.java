/*
 * Describes SkinnableLabel to JavaBeans tools. A static initializer fills fixed-size arrays of
 * property and event-set descriptors once per class load, and the getters hand those arrays and
 * indexes back to introspectors. Each descriptor binds a property name to getter and setter method
 * names looked up on SkinnableLabel, and the displayMode and alignment properties get their own
 * text editors. Class objects are resolved lazily through classForName and cached in static
 * fields, so later descriptors reuse the first lookup. Icons are loaded on first request and
 * cached per size and color kind.
 */
package com.belretec.iscl;

import java.awt.Image;

/**
 * Extending SimpleBeanInfo means any descriptor kind not overridden here, such as method
 * descriptors, gets that class's null answer, and the introspector falls back to reflection for
 * it.
 */
public class SkinnableLabelBeanInfo
  extends java.beans.SimpleBeanInfo
{

  /**
   * @return the property descriptors
   */

  public java.beans.PropertyDescriptor[] getPropertyDescriptors()
  {
    // Returns the shared static array itself, so a caller that writes into it changes what every
    // later caller sees; entries sit at the PROPERTY_ index constants.
    return properties;
  }

  // Now for the other information

  public java.beans.EventSetDescriptor[] getEventSetDescriptors()
  {
    // Shared the same way as the property array; the three entries sit at the EVENT_ index
    // constants.
    return eventSets;
  }
  
  /**
   * @return Position of the default property in the descriptor
   */

  public int getDefaultPropertyIndex ()
  {
    // The value -1, as initialized below, tells the introspector there is no default property.
    return defaultPropertyIndex;
  }

  /**
   * @return Position of the default event in the descriptor
   */

  public int getDefaultEventIndex()
  {
    // The value -1 likewise means no event set is marked as the default.
    return defaultEventIndex;
  }

  /**
   * iconType is one of the four BeanInfo ICON_ constants; for each, a null name yields null,
   * otherwise the image is loaded through SimpleBeanInfo.loadImage once and kept in a static field
   * for later calls.
   */
  public Image getIcon( int iconType )
  {
    switch(iconType) {
    case java.beans.BeanInfo.ICON_COLOR_16x16:
      if(iconNameC16 == null)
        return (null);
      else {
        // Only the first request for this size loads; if loadImage returns null, the next call
        // tries again because the cache test still sees null.
        if(iconColor16 == null)
          iconColor16 = loadImage(iconNameC16);
        return (iconColor16);
      }
    case java.beans.BeanInfo.ICON_COLOR_32x32:
      if(iconNameC32 == null)
        return (null);
      else {
        if(iconColor32 == null)
          iconColor32 = loadImage(iconNameC32);
        return (iconColor32);
      }
    case java.beans.BeanInfo.ICON_MONO_16x16:
      if(iconNameM16 == null)
        return (null);
      else {
        if(iconMono16 == null)
          iconMono16 = loadImage(iconNameM16);
        return (iconMono16);
      }
    case java.beans.BeanInfo.ICON_MONO_32x32:
      if(iconNameM32 == null)
        return (null);
      else {
        if(iconMono32 == null)
          iconMono32 = loadImage(iconNameM32);
        return (iconMono32);
      }
    }
	
    // Any other iconType value, for example 5, falls out of the switch and gets null.
    return null;
  }

  //*****************************************************************************
  // CLASS ATTRIBUTES
  //*****************************************************************************

  // Properties
  private static final int PROPERTY_visible = 0;
  /**
   * Each constant is a slot in properties; the sixteen values 0 to 15 fill the array of length 16
   * exactly, so adding a property needs a new index and a larger array.
   */
  private static final int PROPERTY_height = 1;
  private static final int PROPERTY_preferredSize = 2;
  private static final int PROPERTY_width = 3;
  private static final int PROPERTY_name = 4;
  private static final int PROPERTY_minimumSize = 5;
  private static final int PROPERTY_skinManager = 6;
  private static final int PROPERTY_foreground = 7;
  private static final int PROPERTY_displayMode = 8;
  private static final int PROPERTY_font = 9;
  private static final int PROPERTY_skin = 10;
  private static final int PROPERTY_enabled = 11;
  private static final int PROPERTY_text = 12;
  private static final int PROPERTY_alignment = 13;
  private static final int PROPERTY_background = 14;
  private static final int PROPERTY_maximumSize = 15;

  // Property array 
  private static java.beans.PropertyDescriptor[] properties = new java.beans.PropertyDescriptor[16];

  // EventSet Descriptors
  private static final int EVENT_mouseMotionListener = 0;
  /**
   * Slots in eventSets, whose length of 3 matches these three indexes.
   */
  private static final int EVENT_mouseListener = 1;
  private static final int EVENT_propertyChangeListener = 2;

  // Event set descriptors
  private static java.beans.EventSetDescriptor[] eventSets = new java.beans.EventSetDescriptor[3];

  // Icons
  private static Image iconColor16 = null;
  /**
   * Caches filled by getIcon; being static, they are shared by every instance of this BeanInfo.
   */
  private static Image iconColor32 = null;
  private static Image iconMono16 = null;
  private static Image iconMono32 = null;
  /**
   * Resource names handed to loadImage, which resolves them relative to this class; null means no
   * icon of that kind.
   */
  private static String iconNameC16 = null;
  private static String iconNameC32 = null;
  private static String iconNameM16 = null;
  private static String iconNameM32 = null;

  // Default Property/Event
  private static int defaultPropertyIndex = -1;
  private static int defaultEventIndex = -1;

  // Local class references
  static Class skinnableLabelClass;
  /**
   * Each stays null until the first ternary in the static block that needs it stores the looked-up
   * class.
   */
  static Class skinnableLabelModeEditorClass;
  static Class skinnableLabelAlignmentEditorClass;
  static Class mouseMotionListenerClass;
  static Class mouseListenerClass;
  static Class propertyChangeListenerClass;

  // Here are our actual properties
  static {

    // class properties
    try {
      // This first descriptor resolves SkinnableLabel through classForName and stores it, so every
      // later ternary finds skinnableLabelClass non-null and skips the lookup. If a constructor
      // throws IntrospectionException, for instance because a named method is absent, the empty
      // catch ends the block and that slot and all later property slots stay null.
      properties[PROPERTY_visible] = new java.beans.PropertyDescriptor("visible", skinnableLabelClass != null ? skinnableLabelClass : (skinnableLabelClass = classForName("com.belretec.iscl.SkinnableLabel")), "isVisible", "setVisible");
      // A null setter name makes height read-only; width, minimumSize and maximumSize are built
      // the same way.
      properties[PROPERTY_height] = new java.beans.PropertyDescriptor("height", skinnableLabelClass != null ? skinnableLabelClass : (skinnableLabelClass = classForName("com.belretec.iscl.SkinnableLabel")), "getHeight", null);
      properties[PROPERTY_preferredSize] = new java.beans.PropertyDescriptor("preferredSize", skinnableLabelClass != null ? skinnableLabelClass : (skinnableLabelClass = classForName("com.belretec.iscl.SkinnableLabel")), "getPreferredSize", "setPreferredSize");
      properties[PROPERTY_width] = new java.beans.PropertyDescriptor("width", skinnableLabelClass != null ? skinnableLabelClass : (skinnableLabelClass = classForName("com.belretec.iscl.SkinnableLabel")), "getWidth", null);
      properties[PROPERTY_name] = new java.beans.PropertyDescriptor("name", skinnableLabelClass != null ? skinnableLabelClass : (skinnableLabelClass = classForName("com.belretec.iscl.SkinnableLabel")), "getName", "setName");
      properties[PROPERTY_minimumSize] = new java.beans.PropertyDescriptor("minimumSize", skinnableLabelClass != null ? skinnableLabelClass : (skinnableLabelClass = classForName("com.belretec.iscl.SkinnableLabel")), "getMinimumSize", null);
      properties[PROPERTY_skinManager] = new java.beans.PropertyDescriptor("skinManager", skinnableLabelClass != null ? skinnableLabelClass : (skinnableLabelClass = classForName("com.belretec.iscl.SkinnableLabel")), "getSkinManager", "setSkinManager");
      properties[PROPERTY_foreground] = new java.beans.PropertyDescriptor("foreground", skinnableLabelClass != null ? skinnableLabelClass : (skinnableLabelClass = classForName("com.belretec.iscl.SkinnableLabel")), "getForeground", "setForeground");
      properties[PROPERTY_displayMode] = new java.beans.PropertyDescriptor("displayMode", skinnableLabelClass != null ? skinnableLabelClass : (skinnableLabelClass = classForName("com.belretec.iscl.SkinnableLabel")), "getDisplayMode", "setDisplayMode");
      // Binds the mode editor, so builders show and accept displayMode as text from that editor
      // rather than as a raw int.
      properties[PROPERTY_displayMode].setPropertyEditorClass(skinnableLabelModeEditorClass != null ? skinnableLabelModeEditorClass : (skinnableLabelModeEditorClass = classForName("com.belretec.iscl.SkinnableLabelModeEditor")));
      properties[PROPERTY_font] = new java.beans.PropertyDescriptor("font", skinnableLabelClass != null ? skinnableLabelClass : (skinnableLabelClass = classForName("com.belretec.iscl.SkinnableLabel")), "getFont", "setFont");
      properties[PROPERTY_skin] = new java.beans.PropertyDescriptor("skin", skinnableLabelClass != null ? skinnableLabelClass : (skinnableLabelClass = classForName("com.belretec.iscl.SkinnableLabel")), "getSkin", "setSkin");
      properties[PROPERTY_enabled] = new java.beans.PropertyDescriptor("enabled", skinnableLabelClass != null ? skinnableLabelClass : (skinnableLabelClass = classForName("com.belretec.iscl.SkinnableLabel")), "isEnabled", "setEnabled");
      properties[PROPERTY_text] = new java.beans.PropertyDescriptor("text", skinnableLabelClass != null ? skinnableLabelClass : (skinnableLabelClass = classForName("com.belretec.iscl.SkinnableLabel")), "getText", "setText");
      properties[PROPERTY_alignment] = new java.beans.PropertyDescriptor("alignment", skinnableLabelClass != null ? skinnableLabelClass : (skinnableLabelClass = classForName("com.belretec.iscl.SkinnableLabel")), "getAlignment", "setAlignment");
      // Binds the alignment editor, which maps the values 0, 1 and 2 to the CENTER, RIGHT and LEFT
      // constant names.
      properties[PROPERTY_alignment].setPropertyEditorClass(skinnableLabelAlignmentEditorClass != null ? skinnableLabelAlignmentEditorClass : (skinnableLabelAlignmentEditorClass = classForName("com.belretec.iscl.SkinnableLabelAlignmentEditor")));
      properties[PROPERTY_background] = new java.beans.PropertyDescriptor("background", skinnableLabelClass != null ? skinnableLabelClass : (skinnableLabelClass = classForName("com.belretec.iscl.SkinnableLabel")), "getBackground", "setBackground");
      properties[PROPERTY_maximumSize] = new java.beans.PropertyDescriptor("maximumSize", skinnableLabelClass != null ? skinnableLabelClass : (skinnableLabelClass = classForName("com.belretec.iscl.SkinnableLabel")), "getMaximumSize", null);
    } catch(java.beans.IntrospectionException e) {}//end of try-catch 

    // class eventSets
    try {
      // Each event set names the listener methods of its listener interface.
      eventSets[EVENT_mouseMotionListener] = new java.beans.EventSetDescriptor(skinnableLabelClass != null ? skinnableLabelClass : (skinnableLabelClass = classForName("com.belretec.iscl.SkinnableLabel")), "mouseMotionListener", mouseMotionListenerClass != null ? mouseMotionListenerClass : (mouseMotionListenerClass = classForName("java.awt.event.MouseMotionListener")), new String[] {"mouseDragged", "mouseMoved"}, "addMouseMotionListener", "removeMouseMotionListener");
      // The listener method names must exist on MouseListener, and addMouseListener and
      // removeMouseListener on SkinnableLabel, or the constructor throws and the swallowed
      // exception leaves this slot and the next one null.
      eventSets[EVENT_mouseListener] = new java.beans.EventSetDescriptor(skinnableLabelClass != null ? skinnableLabelClass : (skinnableLabelClass = classForName("com.belretec.iscl.SkinnableLabel")), "mouseListener", mouseListenerClass != null ? mouseListenerClass : (mouseListenerClass = classForName("java.awt.event.MouseListener")), new String[] {"mouseClicked", "mousePressed", "mouseReleased", "mouseEntered", "mouseExited"}, "addMouseListener", "removeMouseListener");
      // propertyChange is the one listener method named for this event set.
      eventSets[EVENT_propertyChangeListener] = new java.beans.EventSetDescriptor(skinnableLabelClass != null ? skinnableLabelClass : (skinnableLabelClass = classForName("com.belretec.iscl.SkinnableLabel")), "propertyChangeListener", propertyChangeListenerClass != null ? propertyChangeListenerClass : (propertyChangeListenerClass = classForName("java.beans.PropertyChangeListener")), new String[] {"propertyChange"}, "addPropertyChangeListener", "removePropertyChangeListener");
    } catch(java.beans.IntrospectionException e) {}//end of try-catch
  }//end of static 

  // Looks up a class by name; a missing class is reported as NoClassDefFoundError
  static Class classForName( String className )
  {
    try {
      // Class.forName loads and initializes the named class with the class loader of this class.
      return Class.forName(className);
    } catch(ClassNotFoundException e) {
      // ClassNotFoundException is checked and cannot leave a static initializer, so it is rethrown
      // as the unchecked NoClassDefFoundError; being an Error, it passes the
      // IntrospectionException handlers and makes initialization of this class fail.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
