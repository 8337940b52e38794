/*
 * Shows a modal low-memory warning made of four fixed lines of text and an OK button. The
 * constructor builds the layout once through init. Pressing OK only hides the dialog, so the same
 * instance can be shown again, and each show first calls refreshScreen.
 */
package com.belretec.browser.gui;

import java.awt.Button;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MemoryWarningDialog extends RIDialog implements ActionListener {


    private Button ok;

    private Label label0;
    private Label label1;
    private Label label2;
    private Label label3;

    private static final String warning0="---------  LOW MEMORY ! -----------  ";
    private static final String warning1="Current loading has been halted.     ";
    private static final String warning2="The image cache has been cleared.    ";
    private static final String warning3="Try closing one or more browser tabs.";

    MemoryWarningDialog( Frame owner ) {
	super( owner, "Warning! Low Memory!", true );
	init();
    }


    protected void init(){

	setLayout(new GridBagLayout());

	label0 = new Label(warning0);
	label1 = new Label(warning1);
	label2 = new Label(warning2);
	label3 = new Label(warning3);

	GridBagConstraints gbc = new GridBagConstraints();
	// Only gridx is set and gridy keeps its default, so each add places its component in column 0
	// below the one before; reusing one constraints object is fine because GridBagLayout copies it
	// on add.
	gbc.gridx = 0;
	add(label0, gbc);
	add(label1, gbc);
	add(label2, gbc);
	add(label3, gbc);

	ok = new Button("OK");
	ok.addActionListener(this);
	add(ok, gbc);

	setResizable( false );

    }

    public final void actionPerformed(ActionEvent e)
    {
	hide();
    }

    public void show()
    {
	refreshScreen();
	super.show();
    }



}
