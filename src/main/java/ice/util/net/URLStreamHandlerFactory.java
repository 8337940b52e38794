/*
 * Maps URL protocol names to handler classes for the JVM's URL machinery, keeping a static table
 * whose entries start as class-name strings and are replaced by the loaded Class on first lookup.
 * A separate static veto table takes precedence over it: createURLStreamHandler hands back a
 * VetoProtocol for a vetoed protocol, and get returns null. init fills the tables once, and the
 * static add, remove and veto methods call it first when the tables are null. unload clears and
 * drops both tables, so a later init rebuilds only the defaults.
 */
package ice.util.net;

import ice.debug.Debug;

import java.net.URLStreamHandler;
import java.util.Enumeration;
import java.util.Hashtable;

public class URLStreamHandlerFactory implements java.net.URLStreamHandlerFactory
{
    private static final Object falseValue = Boolean.FALSE;

    /**
     * Maps a protocol name to either a fully qualified class name String or, after a successful
     * load, the Class itself; shared by every factory instance.
     */
    private static Hashtable handlers = null;
    /**
     * Only key presence matters here; the stored value is the protocol name itself.
     */
    private static Hashtable vetoed = null;

    static {
        // Runs once at class load; System.getProperties can throw when a security manager denies
        // property access, and that is only logged.
        try {
            java.util.Properties props = System.getProperties();

            // Well, this is an ugly hack here.
                props.put("hotjava.file.iconwidth" , "30");
                props.put("hotjava.file.iconheight", "24");
        }
        catch (Exception e) {
            if (Debug.ex) Debug.ex(e);
        }
    }

    public URLStreamHandlerFactory() {
      init();
    }

    /**
     * The early return means defaults are loaded once per load/unload cycle; the strings are
     * turned into classes lazily by resolveHandler.
     */
    public static void init() {
        if (handlers != null) return;

        handlers = new java.util.Hashtable();
        vetoed  = new java.util.Hashtable();

        if (handlers == null) init();
            handlers.put("http" , "ice.net.HttpURLStreamHandler");

        if (handlers == null) init();
            handlers.put("https", "ice.net.HttpsURLStreamHandler");

        if (handlers == null) init();
            handlers.put("mailto", "ice.net.mailto.Handler");

        if (handlers == null) init();
            // The news protocol shares the mailto handler class.
            handlers.put("news"  , "ice.net.mailto.Handler");

        if (handlers == null) init();
            handlers.put("dom"  , "ice.pilots.domviewer.Handler");

        if (handlers == null) init();
            handlers.put("sitemap" , "ice.pilots.sitemap.Handler");

        if (handlers == null) init();
            handlers.put("about"  , "ice.net.about.Handler");

        if (handlers == null) init();
            handlers.put("doc"  , "ice.net.doc.Handler");
    }

    /**
     * Runtime additions and vetoes are discarded along with the defaults.
     */
    public static void unload() {
      handlers.clear();
      vetoed.clear();
      handlers = null;
      vetoed = null;
    }

    /**
     * A null result means no class is mapped or it could not be instantiated.
     */
    public URLStreamHandler createURLStreamHandler(String protocol)
    {
        if (vetoed.get(protocol) != null)
            // Vetoed protocols get a handler that refuses them.
            return new VetoProtocol();

        URLStreamHandler urlStreamHandler = null;

        Class c = resolveHandler(protocol);
        if (c != null) {
            // Uses the no-argument constructor; only access and instantiation failures are caught,
            // leaving the handler null.
            try { urlStreamHandler = (URLStreamHandler)c.newInstance(); }
            catch (IllegalAccessException e)  { if (Debug.ex) Debug.ex(e); }
            catch (InstantiationException e)  { if (Debug.ex) Debug.ex(e); }
        }

        return urlStreamHandler;
    }


    /**
     * Returns null rather than throwing, so a wrong class name simply yields no handler.
     */
    private static Class loadClass(String className)
    {
        try { return Class.forName(className); }
        catch (ClassNotFoundException e) {
            if (Debug.ex) Debug.ex(e);
            return null;
        }
    }


    /**
     * Get a class given a protocol string.
     * Attempts to dynamically load it if needed.
     * @param protocol The protocol to handle like: "http"
     * @return The class which will handle this protocol. Or null if there is none.
     */
    private static Class resolveHandler(String protocol) {
        Class c = null;
        Object o = handlers.get(protocol);

        if (o instanceof Class) {
            c = (Class)o;

        } else if (o != null) {
            // The cast relies on every put in this class storing either a Class or a String.
            c = loadClass((String)o);

            // Replace the index entry with the loaded class.
            if (c != null) handlers.put(protocol, c);
        }

        return c;
    }


    public static void addStreamHandler(String protocol, String className) {
      if (handlers == null) init();
      handlers.put(protocol, className);
    }


    public static void addStreamHandler(String protocol, Class c) {
      if (handlers == null) init();
      handlers.put(protocol, c);
    }


    public static void removeStreamHandler(String protocol) {
      if (handlers == null) init();
      handlers.remove(protocol);
    }


    public static void vetoProtocol(String protocol) {
      if (handlers == null) init();
      vetoed.put(protocol, protocol);
    }


    public static void unVetoProtocol(String protocol) {
      if (handlers == null) init();
      vetoed.remove(protocol);
    }


    public static Class get(String protocol) {
      if (handlers == null) init();

      // Vetoed? Return null.
      if (vetoed.get(protocol) != null)
          return null;

      // Normal lookup.. load the class if necessary.
      return resolveHandler(protocol);
    }


    public static void closeAllConnections() {
      Enumeration e = handlers.elements();
      while (e.hasMoreElements()) {
          java.lang.Object o = e.nextElement();
          if (o instanceof Class) {
              Class c = (Class)o;
              // Only entries already resolved to a Class are visited, so handlers never looked up
              // are not loaded here; each needs a public static no-argument closeAll, and any
              // reflective failure is just logged.
              try { c.getMethod("closeAll", null).invoke(null, null); }
              catch (Exception ex) {
                if (Debug.ex) Debug.ex(ex);
              }
          }
      }
    }
}
