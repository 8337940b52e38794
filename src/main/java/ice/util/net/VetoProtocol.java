package ice.util.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler given out for a vetoed protocol: its URLs parse, but opening one is refused.
 */
public class VetoProtocol extends URLStreamHandler
{
    public VetoProtocol() {
    }

    protected URLConnection openConnection(URL u) throws IOException
    {
        throw new IOException("protocol vetoed: " + u.getProtocol());
    }
}
