/*
 * Builds a modal AWT dialog that lists a certificate's subject and issuer name parts, its validity
 * period, serial number and SHA-256 fingerprint as labels in one column, with a Close button
 * below. Both the button and the window's close box only hide the dialog. A caller blocked in
 * setVisible(true) then gets control back, and the dialog is not disposed here.
 */
package ice.demo;

import ice.cert.X500Name;
import ice.cert.X509Certificate;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;

/**
 * Shows a certificate: who it is for, who signed it, when it is valid, its serial number and
 * fingerprint. Modal, so it can be opened from the (modal) certificate prompt.
 */
public class ViewCertificateDialog extends Dialog implements ActionListener
{
    public ViewCertificateDialog(X509Certificate cert, Frame owner)
    {
        super(owner, "Certificate", true);
        // GridLayout(0, 1) gives one column with as many rows as labels are added, so each name
        // part gets its own row.
        Panel info = new Panel(new GridLayout(0, 1));
        info.add(new Label("Issued to:"));
        addName(info, cert.getSubject());
        info.add(new Label("Issued by:"));
        addName(info, cert.getIssuer());
        info.add(new Label("Valid from " + cert.getNotBefore() + " to " + cert.getNotAfter()));
        // The serial is written in radix 16 and upper-cased, so a serial of 255 shows as FF.
        info.add(new Label("Serial number: " + cert.getSerialNumber().toString(16).toUpperCase()));
        info.add(new Label("SHA-256 fingerprint:"));
        info.add(new Label("   " + cert.getFingerprint("SHA-256")));
        add(info, BorderLayout.CENTER);

        Panel buttons = new Panel();
        Button close = new Button("Close");
        close.addActionListener(this);
        buttons.add(close);
        add(buttons, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                setVisible(false);
            }
        });
    }

    private static void addName(Panel p, X500Name name)
    {
        Enumeration types = name.getAllElements();
        while (types.hasMoreElements()) {
            String type = (String) types.nextElement();
            // One attribute type of the name may hold several values, and each value becomes its
            // own indented label, so two values of one type give two rows.
            String[] values = name.getElementArray(type);
            for (int i = 0; i < values.length; i++)
                p.add(new Label("   " + type + ": " + values[i]));
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        setVisible(false);
    }
}
