/*
 * Describes a pluggable pilot: descriptive strings, the class to load, its code base URLs and the
 * content types it handles, plus runtime flags for whether it is loaded and enabled. Setters store
 * the references they are given without checks, and getSupportedContentTypes returns that same
 * array.
 */
package ice.storm;

import java.net.URL;

public class PilotInfo
{
    String name, version, author, description, className;
    URL[] codeBaseUrls;
    String[] supportedContentTypes;

    // runtime info

    ClassLoader classLoader;
    /**
     * loaded starts false and enabled starts true; only enabled can be changed here, through
     * setEnabled.
     */
    boolean loaded;
    boolean enabled;

    public PilotInfo()
    {
        loaded = false;
        enabled = true;
    }

    public String getName()
    {
        return name;
    }

    public String getClassName()
    {
        return className;
    }

    public String getVersion()
    {
        return version;
    }

    public String getAuthor()
    {
        return author;
    }

    public String getDescription()
    {
        return description;
    }

    public String[] getSupportedContentTypes()
    {
        return supportedContentTypes;
    }

    public boolean isSupportedContentType(String contentType)
    {
        boolean found = false;
        String[] scts = supportedContentTypes;
        if (scts != null) {
            int ln = contentType.length();
            // Scans from the last element and stops at the first case-insensitive match, so
            // "text/HTML" matches "text/html"; a null array gives false, while a null contentType
            // with a non-null array throws NullPointerException at length().
            for (int i = scts.length; !found && i-- != 0;) {
                String nt = scts[i];
                if (nt.length() == ln
                    && nt.equalsIgnoreCase(contentType))
                {
                    found = true;
                }
            }
        }
        return found;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }

    public void setCodeBaseURLs(URL[] urls)
    {
        codeBaseUrls = urls;
    }

    public void setSupportedContentTypes(String[] contentTypes)
    {
        supportedContentTypes = contentTypes;
    }
}
