/*
 * Edits SkinnablePanel's display mode as Integer values whose index into both arrays equals the
 * mode constant, 0 to 2.
 */
package com.belretec.iscl;

import java.beans.PropertyEditorSupport;

public class SkinnablePanelModeEditor extends PropertyEditorSupport {

	private int[] modeAsInt = { SkinnablePanel.STRETCH, SkinnablePanel.CENTERED, SkinnablePanel.TILE };
	private String[] modeAsString = { "SkinnablePanel.STRETCH", "SkinnablePanel.CENTERED",
	                                  "SkinnablePanel.TILE" };

	public String getJavaInitializationString () {
		return modeAsString[( ( Integer ) getValue () )
				.intValue ()];
	}

	public void setAsText ( String s ) {
		boolean found = false;
		int i = 0;
		// Matching ignores case and stops at the first hit; text matching no name leaves the value
		// unchanged.
		while ( i < modeAsString.length && !found ) {
			if ( modeAsString[i].equalsIgnoreCase ( s ) ) {
				found = true;
				this.setValue ( new Integer ( i ) );
			}
			i++;
		}
	}

	public String getAsText () {
		return modeAsString[( ( Integer ) getValue () )
				.intValue ()];
	}

	public String[] getTags () {
		return modeAsString;
	}
	
}
