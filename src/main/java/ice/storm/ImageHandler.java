package ice.storm;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stream handler of the internal image:N URLs of the ImageCache (registered by name).
 */
public class ImageHandler extends URLStreamHandler {

    public ImageHandler() {}

    protected URLConnection openConnection(URL u) throws IOException
    {
        return new ImageConnection(u);
    }
}
