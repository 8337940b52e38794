package ice.net;

import java.io.IOException;
import java.io.InputStream;

/**
 * One connection to a server, as handed out by the {@link ConnectionManager}: it sends the
 * request of an {@link HttpURLConnection}, parses the response head into it and then delivers
 * the body.
 */
public interface Connection
{
    InputStream getInputStream(HttpURLConnection conn) throws IOException;

    int read(byte b[], int off, int len) throws IOException;

    void close() throws IOException;

    void disconnect() throws IOException;
}
