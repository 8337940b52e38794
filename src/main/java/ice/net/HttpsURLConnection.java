package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

/**
 * An https connection: the HTTP code of {@link HttpURLConnection} over an ice.ssl.SSLSocket,
 * which asks the blocking certificate listener about certificates the JDK does not trust.
 * Through a proxy, the TLS session runs inside a CONNECT tunnel.
 */
public class HttpsURLConnection extends HttpURLConnection
{
    public HttpsURLConnection(URL url)
    {
        super(url);
    }

    /**
     * A socket to the server (or the proxy, then tunnelled to the server), with TLS on top.
     */
    protected Socket createSocket(InetAddress iaddr, int port) throws IOException
    {
        Socket s = super.createSocket(iaddr, port);
        String host = url.getHost();
        int serverPort = url.getPort() < 0 ? 443 : url.getPort();
        try {
            if (usingProxy())
                tunnel(s, host, serverPort);
        } catch (IOException e) {
            s.close();
            throw e;
        }
        return new ice.ssl.SSLSocket(s, host, serverPort);
    }

    /** Asks the proxy to connect s through to host:port. */
    private void tunnel(Socket s, String host, int port) throws IOException
    {
        StringBuffer request = new StringBuffer();
        request.append("CONNECT " + host + ":" + port + " HTTP/1.0\r\n");
        request.append("Host: " + host + ":" + port + "\r\n");
        Authentication pauth = currentProxy.getProxyAuthentication();
        if (pauth != null)
            request.append("Proxy-Authorization: " + pauth.getAuthString() + "\r\n");
        request.append("\r\n");
        OutputStream out = s.getOutputStream();
        out.write(request.toString().getBytes("ISO-8859-1"));
        out.flush();

        // The reply head is read byte by byte, so nothing of the TLS stream is taken.
        InputStream in = s.getInputStream();
        String status = null;
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                if (line.length() == 0)
                    break;
                if (status == null)
                    status = line.toString();
                line.setLength(0);
            } else if (c != '\r') {
                line.append((char) c);
            }
        }
        if (c == -1 || status == null || !status.matches("HTTP/\\d\\.\\d 200\\b.*"))
            throw new IOException("Proxy tunnel to " + host + ":" + port + " failed: " + status);
    }
}
