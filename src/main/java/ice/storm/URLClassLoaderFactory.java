package ice.storm;

import java.net.URL;

/**
 * Makes the class loaders for pilots and scripters loaded from code base URLs.
 */
public interface URLClassLoaderFactory {

    ClassLoader createURLClassLoader(URL[] urls);
}
