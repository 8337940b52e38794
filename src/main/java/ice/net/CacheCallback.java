package ice.net;

/**
 * What the {@link CacheManager} needs from a request: its request headers, and a place to put
 * the stored response headers back.
 */
public interface CacheCallback
{
    String getRequestProperty(String key);

    boolean parseHeaderLine(String line);
}
