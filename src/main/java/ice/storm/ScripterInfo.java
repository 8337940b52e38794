/*
 * Mutable description of a scripting engine, with public getters and setters for its descriptive
 * metadata and package-visible fields for loading its class. The class name, code base URLs, class
 * loader and loaded flag have no public getters, so only code in the same package reads them. A
 * new instance starts enabled and not loaded.
 */
package ice.storm;

import java.net.URL;

public class ScripterInfo {

    //
    // Getters
    //

    public String getName()
    {
        return name;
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

    public String[] getAliases()
    {
        return aliases;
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

    //
    // Setters
    //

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

    public void setAliases(String[] aliases)
    {
        this.aliases = aliases;
    }

    public void setCodeBaseURLs(URL[] urls)
    {
        this.codeBaseURLs = urls;
    }

    public void setClassName(String clsname)
    {
        this.className = clsname;
    }

    //
    // Fields
    //

    String name;
    String version;
    String author;
    String description;
    URL[] codeBaseURLs;
    String className;
    String[] aliases;
    /**
     * Has no setter, so it is assigned by code in the same package.
     */
    ClassLoader cl;
    /**
     * No method in this class sets it, so package code updates it directly.
     */
    boolean loaded = false;
    boolean enabled = true;
}
