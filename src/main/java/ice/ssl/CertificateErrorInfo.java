package ice.ssl;

/**
 * One problem with a server certificate. The id is {@link #UNTRUSTED_SIGNER} (then the faulty
 * object is the signer's {@link ice.cert.X500Name}) or one of ice.util.ICEException's PROBLEM_CERT_* ids
 * (then it is the certificate).
 */
public class CertificateErrorInfo
{
    /** No trusted authority signed the certificate chain. */
    public static final int UNTRUSTED_SIGNER = 1;

    private int id;
    private Object faulty;
    private String message;

    public CertificateErrorInfo(int id, Object faulty, String message)
    {
        this.id = id;
        this.faulty = faulty;
        this.message = message;
    }

    public int getId()
    {
        return id;
    }

    public Object getFaulty()
    {
        return faulty;
    }

    public String getMessage()
    {
        return message;
    }
}
