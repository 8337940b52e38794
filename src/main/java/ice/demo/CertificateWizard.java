package ice.demo;

import com.belretec.browser.gui.CertificateDialog;

import java.awt.Frame;

/**
 * The certificate prompt of the -m:https module: the skinned browser's CertificateDialog, which
 * registers itself as the blocking certificate listener and keeps the trusted-site file.
 */
public class CertificateWizard extends CertificateDialog
{
    public CertificateWizard(Frame owner)
    {
        super(owner);
    }
}
