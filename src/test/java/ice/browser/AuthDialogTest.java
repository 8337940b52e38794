/*
 * Builds an AuthDialog over a Frame that is never shown, for an Authentication on a local URL. It
 * fills the dialog's first two text fields and presses a button by its label, then reads back what
 * the dialog stored in the Authentication. Submit is expected to store user and password and not
 * give up, while Cancel is expected to set giveUp. The test is skipped when no display is
 * available.
 */
package ice.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import ice.net.Authentication;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The http module opens the dialog over a Frame that is never shown.
 */
class AuthDialogTest {

    /**
     * Depth-first and parents before children, so text fields come out in the order they sit in
     * the dialog's tree.
     */
    private static void collect(Container c, List<Component> out) {
        for (Component k : c.getComponents()) {
            out.add(k);
            if (k instanceof Container) collect((Container) k, out);
        }
    }

    /**
     * The first text field found is taken as the user name and the second as the password; the
     * result is read from auth after the button event.
     */
    private static Authentication answer(String button, String user, String password) throws Exception {
        Authentication auth = new Authentication(new URL("http://127.0.0.1/secret"));
        Frame owner = new Frame();
        AuthDialog dialog = new AuthDialog(owner, auth);
        List<Component> all = new ArrayList<>();
        collect(dialog, all);
        List<TextField> fields = new ArrayList<>();
        for (Component k : all) if (k instanceof TextField) fields.add((TextField) k);
        fields.get(0).setText(user);
        fields.get(1).setText(password);
        for (Component k : all) {
            // Every button with the label gets the event, and buttons with other labels are left
            // alone.
            if (k instanceof Button && ((Button) k).getLabel().equals(button)) {
                k.dispatchEvent(new ActionEvent(k, ActionEvent.ACTION_PERFORMED, button));
            }
        }
        // The owner is disposed so the dialog's windows do not stay alive between calls.
        owner.dispose();
        return auth;
    }

    @Test
    void submitWritesTheLoginAndCancelGivesUp() throws Exception {
        // Frames cannot be created in a headless environment, so the test is skipped there rather
        // than failing.
        assumeFalse(GraphicsEnvironment.isHeadless());
        Authentication auth = answer("Submit", "joe", "pw");
        assertEquals("joe", auth.getUserName());
        assertEquals("pw", auth.getPassword());
        assertFalse(auth.giveUp());

        assertTrue(answer("Cancel", "joe", "pw").giveUp());
    }
}
