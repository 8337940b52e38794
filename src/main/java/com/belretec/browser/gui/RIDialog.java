package com.belretec.browser.gui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;

// The parent class for all our dialogs.  This simply contains some code
// shared by all our dialogs.
public class RIDialog extends Dialog {

	// The size of the buffer that is to be put around a dialog
	private static final int BUFFER = 7;

/******************************************************************************/
	RIDialog(Frame parent) {
		// Constructors are package-private, so only code in this package can construct these
		// dialogs directly. Each one forwards unchanged to the matching Dialog constructor.
		// Padding comes from getInsets, and placement comes from refreshScreen, which offsets the
		// dialog by a fifth of the parent's free space.
		super(parent);
	}

/******************************************************************************/
	RIDialog(Frame parent, boolean modal) {
		super(parent, modal);
	}

/******************************************************************************/
	RIDialog(Frame parent, String title) {
		super(parent, title);
	}

/******************************************************************************/
	RIDialog(Frame parent, String title, boolean modal) {
		super(parent, title, modal);
	}

/******************************************************************************/
	// Make sure that there is a buffer around a dialog.
	public Insets getInsets() {
		// Keep any top/left window dressings
		if ((super.getInsets().top != 0) || (super.getInsets().left != 0))
			return super.getInsets();
		else
			// If there are no top/left window dressings, return a buffer
			return new Insets(BUFFER, BUFFER, BUFFER, BUFFER);
	}

/******************************************************************************/
	// Packs the dialog and places it relative to the parent's window.
	public void refreshScreen() {

		// Go through our preferred size cycle
		pack();
		
		// A parent that is never shown (the desktop browser's modules hand in such a Frame) has no
		// place on the screen: the dialog is centred on the screen instead.
		if (!getParent().isShowing()) {
			setLocationRelativeTo(null);
		} else {
			// Offset our dialog from the parent's top-left corner by a fifth of the free space
			setLocation((getParent().getSize().width - getSize().width) / 5 + getParent().getLocationOnScreen().x,
				(getParent().getSize().height - getSize().height) / 5 + getParent().getLocationOnScreen().y);
		}

		// Update the screen
		invalidate();
	}

}
