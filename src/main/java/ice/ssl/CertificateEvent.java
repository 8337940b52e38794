package ice.ssl;

import ice.cert.X509Certificate;

import java.util.EventObject;

/**
 * A server certificate received by an {@link SSLSocket} (the source), with what is wrong with it.
 */
public class CertificateEvent extends EventObject
{
    private X509Certificate certificate;
    private CertificateErrorInfo[] errors;

    public CertificateEvent(SSLSocket source, X509Certificate certificate, CertificateErrorInfo[] errors)
    {
        super(source);
        this.certificate = certificate;
        this.errors = errors;
    }

    /** The server's own certificate. */
    public X509Certificate getCertificate()
    {
        return certificate;
    }

    /** The problems found; empty when the certificate is trusted and valid for the host. */
    public CertificateErrorInfo[] getErrors()
    {
        return errors;
    }
}
