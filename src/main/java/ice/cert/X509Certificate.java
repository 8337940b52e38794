package ice.cert;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.Date;

/**
 * An X.509 certificate as the SSL sockets, the trusted-site list and the certificate dialogs
 * pass it around: a value over the JDK's java.security.cert.X509Certificate. Two certificates
 * are equal when their encodings are.
 */
public class X509Certificate implements Serializable
{
    private java.security.cert.X509Certificate cert;

    public X509Certificate(java.security.cert.X509Certificate cert)
    {
        this.cert = cert;
    }

    /** The JDK certificate this one stands for. */
    public java.security.cert.X509Certificate getCertificate()
    {
        return cert;
    }

    public X500Name getSubject()
    {
        return new X500Name(cert.getSubjectX500Principal());
    }

    public X500Name getIssuer()
    {
        return new X500Name(cert.getIssuerX500Principal());
    }

    public Date getNotBefore()
    {
        return cert.getNotBefore();
    }

    public Date getNotAfter()
    {
        return cert.getNotAfter();
    }

    public BigInteger getSerialNumber()
    {
        return cert.getSerialNumber();
    }

    public byte[] getEncoded() throws CertificateEncodingException
    {
        return cert.getEncoded();
    }

    /**
     * The digest of the encoding as colon-separated hex, e.g. for "SHA-256".
     */
    public String getFingerprint(String algorithm)
    {
        try {
            byte[] d = MessageDigest.getInstance(algorithm).digest(cert.getEncoded());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < d.length; i++) {
                if (i > 0)
                    sb.append(':');
                sb.append(Character.forDigit((d[i] >> 4) & 15, 16)).append(Character.forDigit(d[i] & 15, 16));
            }
            return sb.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (CertificateEncodingException e) {
            return null;
        }
    }

    public boolean equals(Object o)
    {
        return o instanceof X509Certificate && cert.equals(((X509Certificate) o).cert);
    }

    public int hashCode()
    {
        return cert.hashCode();
    }

    public String toString()
    {
        return cert.getSubjectX500Principal().getName();
    }
}
