/*
 * Connects a BrowserPane to ice.net HTTP authentication. The constructor registers the instance on
 * the shared AuthenticationManager of HttpURLConnection, creating that manager first if there is
 * none. Each authentication event then opens a modal AuthenticationDialog over the pane, which
 * either fills in the request or gives it up.
 */
package com.belretec.browser;

import com.belretec.browser.gui.AuthenticationDialog;
import com.belretec.browser.gui.BrowserPane;

import ice.net.AuthenticationEvent;
import ice.net.AuthenticationListener;
import ice.net.AuthenticationManager;
import ice.net.HttpURLConnection;

public class RibHttp implements AuthenticationListener {

	private BrowserPane brpane;
	
    public RibHttp(BrowserPane br) {
		brpane = br;
    	addListener(this);
    }

    /**
     * Static, so any listener can join the same shared manager. The manager is created only on
     * first use.
     */
    public static void addListener(AuthenticationListener l) {
        if (HttpURLConnection.getAuthenticationManager() == null) {
            HttpURLConnection.setAuthenticationManager(
                new AuthenticationManager());
        }
        HttpURLConnection.getAuthenticationManager()
            .addAuthenticationListener(l);
    }

    public void onAuthenticationEvent(AuthenticationEvent ev) {
		// The dialog is modal, so show returns only after the user submits or cancels, and the
		// request is answered by then.
		new AuthenticationDialog( brpane, ev ).show();
        ev = null;
    }
}
