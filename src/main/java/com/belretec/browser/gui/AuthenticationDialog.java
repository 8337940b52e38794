/*
 * Modal dialog that asks for a user name and password for an ice.net Authentication request. Both
 * constructors store the request and build the form with initUI. Submit copies both fields into
 * the request, while Cancel marks the request as given up. Either button then hides and disposes
 * the dialog.
 */
package com.belretec.browser.gui;

import ice.net.Authentication;
import ice.net.AuthenticationEvent;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

public class AuthenticationDialog extends RIDialog implements ActionListener {

    private Authentication auth;

    private Panel dataPanel;
    private Panel commandPanel;

    private Button okButton;
    private Button cancelButton;

    private TextField userName;
    private TextField password;

	private BrowserPane m_parent;
    
    public AuthenticationDialog(BrowserPane parent, EventObject evt) {
        super( parent.getFrameContainer(), "Authentication Required", true );
        // The event must be an AuthenticationEvent; any other EventObject makes this cast throw a
        // ClassCastException.
        auth = ((AuthenticationEvent) evt).getAuthentication();
		m_parent = parent;
        initUI();
    }

    /**
     * For callers without a BrowserPane: the dialog answers the given request directly.
     */
    public AuthenticationDialog(Frame parent, Authentication auth) {
        super( parent, "Authentication Required", true );
        this.auth = auth;
        initUI();
    }

    public void initUI() {
        dataPanel = new Panel();
        commandPanel = new Panel();

        okButton = new Button( "Submit" );
        cancelButton = new Button( "Cancel" );

        userName = new TextField( 15 );
        password = new TextField( 15 );
        // Shows '*' in place of each typed character.
        password.setEchoChar( '*' );

        okButton.addActionListener( this );
        cancelButton.addActionListener( this );

        setLayout( new BorderLayout(5,5) );
        commandPanel.add( okButton );
        commandPanel.add( cancelButton );

        // A two-by-two grid puts each label beside its field.
        dataPanel.setLayout( new GridLayout( 2, 2, 5, 5 ) );
        dataPanel.add( new Label( "User name  " ) );
        dataPanel.add( userName );
        dataPanel.add( new Label( "Password   "  ) );
        dataPanel.add( password );

        add( dataPanel, BorderLayout.NORTH );
        add( commandPanel, BorderLayout.SOUTH );

        refreshScreen();
    }

    public void actionPerformed( ActionEvent e ) {
        if ( e.getSource() == okButton ) {
            // Fields are passed on as typed, and empty fields become empty strings; nothing here
            // checks them.
            auth.setUserName( userName.getText() );
            auth.setPassword( password.getText() );

            setVisible(false);
            dispose();
        }

        if ( e.getSource() == cancelButton ) {
            // Giving up answers the request without credentials, so the waiting caller can go on.
            auth.setGiveUp(true);
            setVisible(false);
            dispose();
        }
    }
}
