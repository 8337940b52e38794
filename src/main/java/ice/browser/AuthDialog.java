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
}
