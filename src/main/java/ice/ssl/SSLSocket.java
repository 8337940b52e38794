package ice.ssl;

import ice.cert.X500Name;
import ice.cert.X509Certificate;
import ice.util.ICEException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A TLS client socket over JSSE, laid over an open socket to the server (or to a proxy tunnel).
 * The server certificate is checked by the JDK (trusted signer, validity, host name); a
 * certificate in the trusted-site list counts as having a trusted signer. Depending on
 * {@link #setCertEvents} the blocking certificate listener is then asked, and the handshake
 * fails unless the certificate is accepted.
 */
public class SSLSocket extends Socket
{
    // Values of setCertEvents (the same as CertificateDialog.POP_*).
    private static final int POP_ALL_EVENTS = 1;
    private static final int POP_ERROR_EVENTS = 2;

    private static boolean useSecureRandom;
    private static CertificateListener blockingListener;
    private static ServerCertificateList trustedSites = new ServerCertificateList();
    private static int certEvents = POP_ERROR_EVENTS;
    private static X509TrustManager pkix;
    // One certificate is checked at a time, so a connection that waited while the user accepted
    // a certificate for good finds it in the trusted-site list.
    private static final Object checkLock = new Object();

    private javax.net.ssl.SSLSocket socket;
    private String host;
    // the ICEException problem for which check() refused the certificate, or 0
    private int refused;

    /**
     * Starts TLS with the server host:port over the connected socket s. Closing this socket
     * closes s.
     */
    public SSLSocket(Socket s, String host, int port) throws IOException
    {
        this.host = host;
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] { new SiteTrust() },
                     useSecureRandom ? new SecureRandom() : null);
            socket = (javax.net.ssl.SSLSocket) ctx.getSocketFactory().createSocket(s, host, port, true);
        } catch (GeneralSecurityException e) {
            s.close();
            throw new IOException("SSL not available: " + e);
        }
        SSLParameters p = socket.getSSLParameters();
        // lets the JDK's trust manager check the host name (see matchesHost)
        p.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(p);
        try {
            socket.startHandshake();
        } catch (IOException e) {
            socket.close();
            if (refused == 0)
                throw e;
            ICEException ice = new ICEException(ICEException.MOD_ICESECURE, ICEException.PHASE_CONNECT, refused);
            ice.initCause(e);
            throw ice;
        }
    }

    /**
     * With true, each socket seeds its own SecureRandom; otherwise JSSE's shared default is used.
     */
    public static void setUseSecureRandom(boolean b)
    {
        useSecureRandom = b;
    }

    public static CertificateListener getBlockingCertificateListener()
    {
        return blockingListener;
    }

    public static void setBlockingCertificateListener(CertificateListener l)
    {
        blockingListener = l;
    }

    public static void removeBlockingCertificateListener(CertificateListener l)
    {
        if (blockingListener == l)
            blockingListener = null;
    }

    public static ServerCertificateList getTrustedSiteCertList()
    {
        return trustedSites;
    }

    public static void setTrustedSiteCertList(ServerCertificateList list)
    {
        trustedSites = list;
    }

    /**
     * When the listener is asked: 1 for every certificate, 2 (the default) only for one with
     * errors, 3 never (a certificate with errors is then rejected).
     */
    public static void setCertEvents(int events)
    {
        certEvents = events;
    }

    public static int getCertEvents()
    {
        return certEvents;
    }

    private static synchronized X509TrustManager pkix() throws CertificateException
    {
        if (pkix == null)
            pkix = trustManager(null);
        return pkix;
    }

    private static X509ExtendedTrustManager trustManager(KeyStore ks) throws CertificateException
    {
        try {
            TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            f.init(ks);
            return (X509ExtendedTrustManager) f.getTrustManagers()[0];
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
    }

    /**
     * Whether the certificate is made out to the host the socket connects to. The JDK's trust
     * manager does that check after the chain is trusted, so it is given one that trusts the
     * leaf itself.
     */
    private static boolean matchesHost(java.security.cert.X509Certificate[] chain, String authType, Socket s)
        throws CertificateException
    {
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            ks.setCertificateEntry("site", chain[0]);
            trustManager(ks).checkServerTrusted(new java.security.cert.X509Certificate[] { chain[0] }, authType, s);
            return true;
        } catch (CertificateException e) {
            return false;
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        } catch (IOException e) {
            throw new CertificateException(e);
        }
    }

    // true if the JDK's rejection is only about the dates
    private static boolean outOfDate(Throwable t)
    {
        for (; t != null; t = t.getCause()) {
            if (t instanceof CertificateExpiredException || t instanceof CertificateNotYetValidException)
                return true;
            if (t instanceof CertPathValidatorException) {
                CertPathValidatorException.Reason r = ((CertPathValidatorException) t).getReason();
                return r == CertPathValidatorException.BasicReason.EXPIRED
                    || r == CertPathValidatorException.BasicReason.NOT_YET_VALID;
            }
        }
        return false;
    }

    /**
     * Collects the certificate's errors, then asks the blocking listener or decides by itself.
     */
    void check(java.security.cert.X509Certificate[] chain, String authType, Socket s)
        throws CertificateException
    {
        synchronized (checkLock) {
            checkNow(chain, authType, s);
        }
    }

    private void checkNow(java.security.cert.X509Certificate[] chain, String authType, Socket s)
        throws CertificateException
    {
        java.security.cert.X509Certificate leaf = chain[0];
        X509Certificate cert = new X509Certificate(leaf);
        Vector errors = new Vector();
        boolean inDate = false;
        try {
            leaf.checkValidity();
            inDate = true;
        } catch (CertificateExpiredException e) {
            errors.addElement(new CertificateErrorInfo(ICEException.PROBLEM_CERT_EXIPRED, cert,
                ICEException.problemName(ICEException.PROBLEM_CERT_EXIPRED) + ": " + leaf.getNotAfter()));
        } catch (CertificateNotYetValidException e) {
            errors.addElement(new CertificateErrorInfo(ICEException.PROBLEM_CERT_NOT_YET_VALID, cert,
                ICEException.problemName(ICEException.PROBLEM_CERT_NOT_YET_VALID) + ": " + leaf.getNotBefore()));
        }
        ServerCertificateList trusted = trustedSites;
        if (trusted == null || !trusted.contains(cert)) {
            try {
                pkix().checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                if (inDate || !outOfDate(e)) {
                    X500Name signer = new X500Name(chain[chain.length - 1].getIssuerX500Principal());
                    errors.addElement(new CertificateErrorInfo(CertificateErrorInfo.UNTRUSTED_SIGNER, signer,
                        "The certificate's signer is not trusted: " + signer));
                }
            }
        }
        if (s != null && !matchesHost(chain, authType, s))
            errors.addElement(new CertificateErrorInfo(ICEException.PROBLEM_CERT_WRONG_HOST, cert,
                ICEException.problemName(ICEException.PROBLEM_CERT_WRONG_HOST) + ": " + host));

        CertificateErrorInfo[] errs = new CertificateErrorInfo[errors.size()];
        errors.copyInto(errs);
        CertificateListener l = blockingListener;
        if (l != null && (certEvents == POP_ALL_EVENTS || (certEvents == POP_ERROR_EVENTS && errs.length > 0))) {
            if (!l.certificateReceived(new CertificateEvent(this, cert, errs))) {
                refused = ICEException.PROBLEM_CERT_INVALID;
                throw new CertificateException("rejected by the certificate listener");
            }
        } else if (errs.length > 0) {
            // an untrusted signer has no problem id of its own
            refused = errs[0].getId() == CertificateErrorInfo.UNTRUSTED_SIGNER
                ? ICEException.PROBLEM_CERT_INVALID : errs[0].getId();
            throw new CertificateException(errs[0].getMessage());
        }
    }

    /** The trust manager of this socket's handshake. */
    private class SiteTrust extends X509ExtendedTrustManager
    {
        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType, Socket s)
            throws CertificateException
        {
            check(chain, authType, s);
        }

        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType, SSLEngine e)
            throws CertificateException
        {
            check(chain, authType, null);
        }

        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType)
            throws CertificateException
        {
            check(chain, authType, null);
        }

        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType, Socket s)
            throws CertificateException
        {
            throw new CertificateException("client certificates are not accepted");
        }

        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType, SSLEngine e)
            throws CertificateException
        {
            throw new CertificateException("client certificates are not accepted");
        }

        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType)
            throws CertificateException
        {
            throw new CertificateException("client certificates are not accepted");
        }

        public java.security.cert.X509Certificate[] getAcceptedIssuers()
        {
            return new java.security.cert.X509Certificate[0];
        }
    }

    // The Socket methods, on the TLS socket.

    public InputStream getInputStream() throws IOException
    {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return socket.getOutputStream();
    }

    public void close() throws IOException
    {
        socket.close();
    }

    public InetAddress getInetAddress()
    {
        return socket.getInetAddress();
    }

    public int getPort()
    {
        return socket.getPort();
    }

    public InetAddress getLocalAddress()
    {
        return socket.getLocalAddress();
    }

    public int getLocalPort()
    {
        return socket.getLocalPort();
    }

    public void setSoTimeout(int timeout) throws SocketException
    {
        socket.setSoTimeout(timeout);
    }

    public int getSoTimeout() throws SocketException
    {
        return socket.getSoTimeout();
    }

    public void setTcpNoDelay(boolean on) throws SocketException
    {
        socket.setTcpNoDelay(on);
    }

    public boolean getTcpNoDelay() throws SocketException
    {
        return socket.getTcpNoDelay();
    }

    public boolean isConnected()
    {
        return socket.isConnected();
    }

    public boolean isClosed()
    {
        return socket.isClosed();
    }

    public void shutdownInput() throws IOException
    {
        socket.shutdownInput();
    }

    public void shutdownOutput() throws IOException
    {
        socket.shutdownOutput();
    }

    public String toString()
    {
        return "ice.ssl.SSLSocket[" + socket + "]";
    }
}
