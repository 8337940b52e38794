package ice.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The https: handler: {@link HttpsURLConnection}, i.e. this package's HTTP code over
 * ice.ssl.SSLSocket. Installed by class name through ice.util.net.URLStreamHandlerFactory.
 */
public class HttpsURLStreamHandler extends HttpURLStreamHandler
{
    public HttpsURLStreamHandler()
    {
    }

    protected URLConnection openConnection(URL u) throws IOException
    {
        return new HttpsURLConnection(u);
    }

    protected int getDefaultPort()
    {
        return 443;
    }
}
