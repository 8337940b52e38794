package ice.ssl;

import java.util.EventListener;

/**
 * Asked about a server certificate while the SSL socket waits for the answer.
 */
public interface CertificateListener extends EventListener
{
    /** @return true to accept the certificate, false to reject it and close the connection */
    boolean certificateReceived(CertificateEvent evt);
}
