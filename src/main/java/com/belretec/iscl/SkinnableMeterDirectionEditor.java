package com.belretec.iscl;

/**
 * Edits a progress meter direction as one of four constant names. The values 0 to 3 follow the
 * order of the names.
 */
public class SkinnableMeterDirectionEditor
  extends java.beans.PropertyEditorSupport
{ // Property Editor

  /**
   * Return the Java code to initialize a property to
   * this Object.
   */

  public String getJavaInitializationString()
  {
    // DirectionAsInt holds each entry's own position, so value n shows name n. Values outside 0 to
    // 3 throw ArrayIndexOutOfBoundsException.
    return  DirectionAsString[DirectionAsInt[((Integer) getValue()).intValue()]];
  }
  
  /**
   * Set the Object value to the given string. It is
   * legal for the Java object to ignore this call --- it
   * may only make sense to set the initial value using
   * the initialization string.
   * An unknown string is ignored.
   */
  public void setAsText( String sentString )
  {
    int index  = 0;
    boolean bFound = false;
	
    /* search the string array and if there is a match, modify the value */
    for( index= 0; index<DirectionAsString.length && ! bFound; index++ )
      {
	// Matching ignores case and stops at the first hit. A null or unknown string leaves the value
	// unchanged.
	if( DirectionAsString[index].equalsIgnoreCase( sentString ) )
          {
	    bFound = true;
	    setValue(new Integer(DirectionAsInt[index]));
          }
      }
  }
  
  /**
   * If the Java object can be set from a String, then
   * the editor is not required to support custom editing/painting giving
   * an alternative string-basedpresentation.
   * This method returns a String representation whatever the
   * case
   *
   */

  public String getAsText()
  {
    return DirectionAsString[DirectionAsInt[((Integer) getValue()).intValue()]];
  }

  /**
   * You can provide a fixed set of values for the property.
   */

  public String[] getTags( )
  {
    return DirectionAsString;
  }

  //*****************************************************************************
  // INSTANCE ATTRIBUTES
  //*****************************************************************************

  // Direction values, in the order of DirectionAsString
  private int[] DirectionAsInt = { 0,
		 1,
		 2,
		 3 };
  /**
   * Each name is returned as Java initialization code, so it must be a valid expression for that
   * constant.
   */
  private String[] DirectionAsString = { "SkinnableProgressMeter.LEFT_TO_RIGHT",
					 "SkinnableProgressMeter.RIGHT_TO_LEFT",
                         		 "SkinnableProgressMeter.TOP_TO_BOTTOM",
					 "SkinnableProgressMeter.BOTTOM_TO_TOP" };
}
