/*
 * Keeps the server certificates the user has accepted, with no repeats as contains judges them,
 * and moves them to and from a stream. restoreList parses every certificate in the stream with the
 * JDK X.509 factory, wraps each one and adds it through addCertificate, so repeats in the stream
 * collapse. save writes each certificate's DER encoding as one base64 PEM block, in list order,
 * and restoreList can read that text back.
 */
package ice.ssl;

import ice.cert.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * The server certificates the user has accepted for good. Saved as concatenated PEM blocks,
 * read back with the JDK's CertificateFactory (which also takes DER).
 */
public class ServerCertificateList
{
    private Vector certs = new Vector();

    public ServerCertificateList()
    {
    }

    public static ServerCertificateList restoreList(InputStream in) throws IOException
    {
        ServerCertificateList list = new ServerCertificateList();
        try {
            Iterator it = CertificateFactory.getInstance("X.509").generateCertificates(in).iterator();
            while (it.hasNext())
                list.addCertificate(new X509Certificate((java.security.cert.X509Certificate) it.next()));
        } catch (CertificateException e) {
            // A bad certificate anywhere in the stream fails the whole restore. The partly built
            // list is dropped rather than returned, and the error is rethrown as IOException so
            // callers handle one exception type.
            throw new IOException("bad certificate list: " + e.getMessage());
        }
        return list;
    }

    public void save(OutputStream out) throws IOException
    {
        // The MIME encoder breaks the base64 into 64-character lines joined by newline and adds no
        // separator after the last line, which is why the END marker is preceded by an explicit
        // newline.
        Base64.Encoder b64 = Base64.getMimeEncoder(64, new byte[] {'\n'});
        for (int i = 0; i < certs.size(); i++) {
            try {
                byte[] der = ((X509Certificate) certs.elementAt(i)).getEncoded();
                out.write(("-----BEGIN CERTIFICATE-----\n" + b64.encodeToString(der)
                           + "\n-----END CERTIFICATE-----\n").getBytes("US-ASCII"));
            } catch (CertificateException e) {
                throw new IOException(e.getMessage());
            }
        }
        out.flush();
    }

    /** Adds the certificate unless it is already listed. */
    public synchronized void addCertificate(X509Certificate cert)
    {
        // The check and the add both run under this object's lock, so two threads adding the same
        // certificate store it only once.
        if (!certs.contains(cert))
            certs.addElement(cert);
    }

    public boolean contains(X509Certificate cert)
    {
        return certs.contains(cert);
    }

    /** The certificates, as ice.cert.X509Certificate. */
    public Enumeration getList()
    {
        return certs.elements();
    }
}
