package ice.storm;

import java.net.URL;

/**
 * The new value of a "hint" event: a notice about content that could not be handled well.
 */
public class Hint {

    private final URL url;
    private final String location;
    private final String contentType;
    private final String customDescription;

    public Hint(URL url, String location, String contentType, String customDescription)
    {
        this.url = url;
        this.location = location;
        this.contentType = contentType;
        this.customDescription = customDescription;
    }

    public URL getUrl()
    {
        return url;
    }

    public String getLocation()
    {
        return location;
    }

    public String getContentType()
    {
        return contentType;
    }

    public String getCustomDescription()
    {
        return customDescription;
    }
}
