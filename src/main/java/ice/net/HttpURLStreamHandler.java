package ice.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The http: handler that puts {@link HttpURLConnection}, and with it this package's cookies,
 * cache, login and proxy code, behind URL.openConnection(). Installed by class name through
 * ice.util.net.URLStreamHandlerFactory.
 */
public class HttpURLStreamHandler extends java.net.URLStreamHandler
{
    public HttpURLStreamHandler()
    {
    }

    protected URLConnection openConnection(URL u) throws IOException
    {
        return new HttpURLConnection(u);
    }

    protected int getDefaultPort()
    {
        return 80;
    }

    /**
     * Called by URLStreamHandlerFactory.closeAllConnections().
     */
    public static void closeAll()
    {
        ConnectionManager.clearAll();
    }
}
