package com.belretec.iscl;

/**
 * Edits displayMode as a constant name. The value itself is used as an array index.
 */
public class SkinnableLabelModeEditor
  extends java.beans.PropertyEditorSupport {
  // Property Editor

  /**
   * Return the Java code to initialize a property to
   * this Object.
   */

  public String getJavaInitializationString()
  {
    // Values 0 to 2 are not display modes. They map to STRETCH and show STRETCH's name. Values
    // above 4 throw ArrayIndexOutOfBoundsException.
    return  modeAsString[modeAsInt[((Integer) getValue()).intValue()]];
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
    for( index= 0; index<modeAsString.length && ! bFound; index++ )
      {
	// An empty input matches the blank entry at index 0 first and sets STRETCH. A null input never
	// matches.
	if( modeAsString[index].equalsIgnoreCase( sentString ) )
          {
	    bFound = true;
	    setValue(new Integer(modeAsInt[index]));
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
    return modeAsString[modeAsInt[((Integer) getValue()).intValue()]];
  }

  /**
   * You can provide a fixed set of values for the property.
   */

  public String[] getTags( )
  {
    // Returns the whole internal array, blank leading entries included.
    return modeAsString;
  }

  //*****************************************************************************
  // INSTANCE ATTRIBUTES
  //*****************************************************************************

  // Indexed by mode value, so STRETCH and TILE map onto their own names
  private int[] modeAsInt = { SkinnableLabel.STRETCH, SkinnableLabel.STRETCH, SkinnableLabel.STRETCH, SkinnableLabel.STRETCH, SkinnableLabel.TILE };
  /**
   * The blank entries pad positions 0 to 2 so that positions 3 and 4 line up with STRETCH and
   * TILE. The names also serve as Java initialization code.
   */
  private String[] modeAsString = { "", "", "", "SkinnableLabel.STRETCH","SkinnableLabel.TILE" };
}
