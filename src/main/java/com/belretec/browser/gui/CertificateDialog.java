package com.belretec.browser.gui;

import ice.cert.X500Name;
import ice.cert.X509Certificate;
import ice.demo.ViewCertificateDialog;
import ice.ssl.CertificateErrorInfo;
import ice.ssl.CertificateEvent;
import ice.ssl.CertificateListener;
import ice.ssl.SSLSocket;
import ice.ssl.ServerCertificateList;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.EventObject;

/**
 * The CertificateDialog establishes a Certificate
 * popup window. It registers itself as the blocking
 * certificate listener of the SSL sockets.
 *
 */
public class CertificateDialog extends RIDialog 
                                    implements CertificateListener, ActionListener {

   private static final Font     font = new Font("SansSerif", Font.PLAIN, 10);

	// define ways to pop up the Certificate Dialog
	public static final int		POP_ALL_EVENTS = 1;
	public static final int		POP_ERROR_EVENTS = 2;
	public static final int		POP_NO_EVENTS = 3;
	
	// stores the last event of the list
	private CertificateEvent    lastEvent;
    private boolean userAccept;

    // GUI components
    private Button              acceptNowButton;
    private Button              acceptAlwaysButton;
    private Button              rejectButton;
    private Button              seeCertButton;
    private Button              saveCertButton;
    private Panel               generalPanel;
    private ViewCertificateDialog certInfoDialog;
	// to know where to save the trusted site
	private static final String	TRUSTED_SITE_FILE = "trustedSite.lst";


	/**
	* Constructor
	*/
    public CertificateDialog(Frame owner) {
        // The true argument makes the dialog modal, so setVisible(true) in certificateReceived
        // does not return until a button handler hides it. That is how the user's choice gets back
        // to the blocked socket.
        super(owner, "Certificate Received", true);
		// m_owner is static, so each new dialog replaces the owner used for every later
		// ViewCertificateDialog.
		m_owner = owner;
		
	    // Remove the existing certificate handler of this application and
	    // register the CertificateDialog as the certificate handler
	    SSLSocket.removeBlockingCertificateListener(SSLSocket.getBlockingCertificateListener());
        SSLSocket.setBlockingCertificateListener(this);
	    // The trusted-site file is read only when ServerCertificateList can be loaded by name.
	    if(nameToClass("ice.ssl.ServerCertificateList") != null){
			// Load the trusted sites from the file
			// The File is place to {user.home} or {user.dir}
			File trustFile;
			// If user.home does not exist, user.dir is used instead. actionPerformed applies the
			// same rule, so the list is saved to the file it was read from.
			File tempFile = new File(System.getProperty("user.home"));
			// user.home does not exist
			if (!tempFile.exists())
				tempFile = new File(System.getProperty("user.dir"));
			// create the trusted site list   
			trustFile = new File(tempFile,TRUSTED_SITE_FILE);
			// A missing or unreadable file raises IOException, which is ignored, and the socket's
			// trusted list is left as it was.
			try {
				FileInputStream fis = new FileInputStream(trustFile);
				ServerCertificateList list = new ServerCertificateList();
				try {
					list = ServerCertificateList.restoreList(fis);
				} finally {
					fis.close();
				}
				SSLSocket.setTrustedSiteCertList(list);
				Enumeration	certs = list.getList();
				X509Certificate	cert;
				// for debugging
				while(certs.hasMoreElements()) {
					cert = (X509Certificate)certs.nextElement();
				}
			} catch (IOException ioe) { 
			}
		}

        setFont(font);
        // General panel displays information
        generalPanel = new Panel();
        generalPanel.setLayout(new BorderLayout());
        this.add(generalPanel, BorderLayout.CENTER);

        Panel buttonPanel = new Panel();
        seeCertButton = new Button("See Certificate");
        seeCertButton.addActionListener(this);
        buttonPanel.add(seeCertButton);
        acceptAlwaysButton = new Button("Accept forever");
        acceptAlwaysButton.addActionListener(this);
        buttonPanel.add(acceptAlwaysButton);
        acceptNowButton = new Button("Accept now only");
        acceptNowButton.addActionListener(this);
        buttonPanel.add(acceptNowButton);
        rejectButton = new Button("Reject");
        rejectButton.addActionListener(this);
        buttonPanel.add(rejectButton);

        buttonPanel.setLayout(new FlowLayout());
        this.add(buttonPanel, BorderLayout.SOUTH);
        refreshScreen();
    }

   /**
     * Convenience method do convert a String classname to
     * a Class.
     */
    private static Class nameToClass(String className){
	try{		
	    return Class.forName(className);
	}catch(ClassNotFoundException e){
        System.out.println("RIB CertificateDialog : Could not find class "+className+"\n");
	    return null;
	}
    }

   /**
     * Return the last event of the event list
     */
	public CertificateEvent getLastEvent(){
		return lastEvent;
	}
	
	/**
	* The SSL socket is blocked until this method
	* returns either true or false.
	*/
   public boolean certificateReceived(CertificateEvent evt) {
        // Store the event so we can identify the site later
        // for setting trusted site.
        lastEvent = evt;
        // Reset before showing, so the answer is a rejection unless an accept button sets it.
        userAccept = false;	
        
	// The content is rebuilt for every event, and pack resizes the dialog to fit the new content.
	construct();	
	this.pack();
        this.setVisible(true);
	// SSLSocket cannot be unblocked until this method returns a boolean.
        return userAccept;
    }
	
	/**
	*	Set the PopUp events.
	*/
	public void setPopEvents(int popAll){
		// The value goes straight to SSLSocket. The POP_* constants above are the values meant for
		// it.
		SSLSocket.setCertEvents(popAll);
	}


	/**
	*	Return the PopUp Event value.
	*	@return SSLSocket.getCertEvents()
	*/
	public int	getPopEvents(){
		return SSLSocket.getCertEvents();
	}	

    
    private void construct() {
        // Now that we would like to display the certificate info, we need to
        // know the site we are trying to connect.
        X509Certificate cert = lastEvent.getCertificate();
        CertificateErrorInfo error[] = lastEvent.getErrors();
        // The server name comes from the address of the socket.
        String serverName = ((SSLSocket)lastEvent.getSource()).getInetAddress().getHostName();
        
        // Redisplay generalPanel's panel
        generalPanel.removeAll();
        // generalPanel was emptied just above, so labels from the previous event do not remain.
        generalPanel.add(new Label("A certificate has been received from: " + serverName),BorderLayout.NORTH);

        if (cert != null) {
            seeCertButton.setVisible(true);
            // A new viewer is built for each event, and the accept and reject handlers dispose of
            // it.
            certInfoDialog = new ViewCertificateDialog(cert,m_owner);
            certInfoDialog.pack();
        } else {
            seeCertButton.setVisible(false);
        }
        // Hidden by default and shown again only for error id 1, so "Accept forever" is offered
        // only when the signer is untrusted.
        acceptAlwaysButton.setVisible(false);
        if (error.length > 0) {
            // Now we need to display the error with some explanation.
            Panel errorPanel = new Panel();
            errorPanel.add(new Label("With the following security errors:"));
            for (int i = 0; i < error.length; i++) {
                // error id 1: the signer is not trusted
                if (error[i].getId() == 1) {
                    errorPanel.add(new Label((i + 1) + ". The certificate's signer is not trusted."));
                    errorPanel.add(new Label("   The signer is distinguished name is:"));
                    // For id 1, getFaulty must return an X500Name, or the cast throws
                    // ClassCastException.
                    X500Name name = (X500Name)error[i].getFaulty();
                    Enumeration elements = name.getAllElements();
                    while(elements.hasMoreElements()) {
                        // One element name can carry several values, and each value gets its own
                        // indented label.
                        String[] elems = name.getElementArray((String)elements.nextElement());
                        for(int j = 0; j < elems.length; j++) {
				errorPanel.add(new Label("      " + elems[j]));
			}
                    }
                    errorPanel.add(new Label("   Be very careful when accepting certificates signed by untrusted certificate authorities."));
                    acceptAlwaysButton.setVisible(true);
                } else {
                    // For other error message, just display the message.
                    errorPanel.add(new Label((i + 1) + ". " + error[i].getMessage()));
                }
            }
            // There is one grid row per label, including the heading. For example, one error that
            // is not id 1 gives 2 rows.
            errorPanel.setLayout(new GridLayout(errorPanel.getComponentCount(),1));
            generalPanel.add(errorPanel, BorderLayout.CENTER);
        }
    }
    
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() ==  acceptAlwaysButton) {
            // get the original ServerCertificateList list and add the
            // certificate to it so we can dump it to a file and read
            // it the next time.
            ServerCertificateList list = SSLSocket.getTrustedSiteCertList();
            // The whole list, including earlier entries, is written back, and FileOutputStream
            // replaces the old file.
            list.addCertificate(lastEvent.getCertificate());
            SSLSocket.setTrustedSiteCertList(list);
			File trustFile;
			File tempFile = new File(System.getProperty("user.home"));
			// user.home does not exist
			if (!tempFile.exists())
				tempFile = new File(System.getProperty("user.dir"));
			// create the trusted site list
			trustFile = new File(tempFile,TRUSTED_SITE_FILE);
            try {
                // If writing fails, the certificate still stays in the in-memory list and is
                // accepted for this run.
                FileOutputStream fos = new FileOutputStream(trustFile);

                try {
                    list.save(fos);
                } finally {
                    fos.close();
                }
            } catch (IOException ioe) {}
            // accept the certificate.
            userAccept = true;
            // remove certificate dialog
            if (certInfoDialog != null)
                certInfoDialog.dispose();
            // Hiding the modal dialog lets certificateReceived return true.
            this.setVisible(false);
        } else if (evt.getSource() == acceptNowButton) {
            // We accept the certificate and hide the dialog box.
            // We want the original SSLSocket to get the notification
            // and let the socket continue.
            userAccept = true;
            if (certInfoDialog != null)
                certInfoDialog.dispose();
            this.setVisible(false);
        } else if (evt.getSource() == rejectButton) {
            userAccept = false;
            if (certInfoDialog != null)
                certInfoDialog.dispose();
            this.setVisible(false);
        } else if (evt.getSource() == seeCertButton) {
            // certInfoDialog exists whenever this button is visible, because both are set up only
            // when the event carries a certificate.
            certInfoDialog.setVisible(true);
        }
    }

   
    /** The owner frame of the certificate dialogs. */
    protected static Frame   m_owner;
    
}
