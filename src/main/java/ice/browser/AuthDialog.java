package ice.browser;

import com.belretec.browser.gui.AuthenticationDialog;
import ice.net.Authentication;

import java.awt.Frame;

/**
 * The login dialog of the http module: Submit writes the user name and password into the
 * request, Cancel gives it up.
 */
class AuthDialog extends AuthenticationDialog {

    AuthDialog(Frame parent, Authentication auth) {
        super(parent, auth);
    }

    /**
     * The http module hands in a Frame that is never shown, so the dialog is centred on the
     * screen instead of placed relative to it.
     */
    public void refreshScreen() {
        if (getParent().isShowing()) {
            super.refreshScreen();
        } else {
            pack();
            setLocationRelativeTo(null);
        }
    }
}
