package com.belretec.browser.gui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AboutDialog extends RIDialog implements ActionListener
{

    protected BrowserPane m_owner;
	static final long serialVersionUID = -5084271416389273092L;

	AboutDialog(BrowserPane owner ) {
		super(owner.getFrameContainer(),"About",true);
		
		m_owner = owner;

		init();
	}

	protected void init() {
		setLayout(new BorderLayout(1, 2));
		Container buttonControls = new Panel();
		Container textarea = new Panel();

		String text = new String("");
		
        // Generate text preface
        TextArea m_text = new TextArea( "", 8, 40, TextArea.SCROLLBARS_VERTICAL_ONLY );
        m_text.append( text );
        m_text.append("IceStorm Browser v5_1_2\n");
        m_text.append("Copyright (c) 2002 ICESoft\n");
        textarea.add(m_text);
		add(textarea, "Center");

		Button cancel = new Button("Close");
		cancel.setActionCommand("cancel");
		cancel.addActionListener(this);
		buttonControls.add(cancel);
		add(buttonControls, "South");

		refreshScreen();
	}
	
	public final void actionPerformed( ActionEvent e ) {
		// String literals are interned, so interning the command lets == match "cancel".
		if ( e.getActionCommand().intern() == "cancel" ) {
			finished();
		}
	}

	public void finished() {
		hide();
	}

}
