package com.belretec.iscl;

/**
 * Edits the alignment property as one of the three constant names. Values and names are paired by
 * array position.
 */
public class SkinnableLabelAlignmentEditor
  extends java.beans.PropertyEditorSupport { // Property Editor

  /**
   * Return the Java code to initialize a property to
   * this Object.
   */

  public String getJavaInitializationString()
  {
    // The value indexes alignmentAsInt, and the constant found there indexes alignmentAsString.
    // This pairs correctly because CENTER, RIGHT and LEFT are 0, 1 and 2. Other values throw
    // ArrayIndexOutOfBoundsException.
    return  alignmentAsString[alignmentAsInt[((Integer) getValue()).intValue()]];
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
    for( index= 0; index<alignmentAsString.length && ! bFound; index++ )
      {
	// Matching ignores case and stops at the first hit. A null or unknown string never matches, so
	// the value stays unchanged.
	if( alignmentAsString[index].equalsIgnoreCase( sentString ) )
          {
	    bFound = true;
	    setValue(new Integer(alignmentAsInt[index]));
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
    return alignmentAsString[alignmentAsInt[((Integer) getValue()).intValue()]];
  }

  /**
   * You can provide a fixed set of values for the property.
   */

  public String[] getTags()
  {
    // Returns the internal array itself, not a copy.
    return alignmentAsString;
  }

  //*****************************************************************************
  // INSTANCE ATTRIBUTES
  //*****************************************************************************

  private int[] alignmentAsInt = { SkinnableLabel.CENTER, SkinnableLabel.RIGHT, SkinnableLabel.LEFT };
  /**
   * These strings are also the Java initialization code, so each must name the constant as a valid
   * expression.
   */
  private String[] alignmentAsString = { "SkinnableLabel.CENTER", "SkinnableLabel.RIGHT","SkinnableLabel.LEFT" };
  
  //*****************************************************************************
  // CONSTRUCTORS
  //*****************************************************************************

  public SkinnableLabelAlignmentEditor()
  {
    super();
  }
}
