/*
 * Resolves the href attribute against the document and gives scripts its parts: hash, host,
 * hostname, pathname, port, protocol and search. Only href can be written. Each getter resolves
 * the URL again, so results follow the current attribute. A missing or unresolvable href yields
 * empty strings and port -1.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import java.net.URL;

public class DHrefElement extends DElement
{
  protected DHrefElement(DDocument document, int i) {
    super(document, i);
  }

  private URL getUrl()
  {
    String urlString = getAttribute(46);
    if (urlString != null) {
      return doc.resolveURL(urlString);
    }
    return null;
  }

  /**
   * Returns the resolved absolute form, or the raw attribute text when resolution gives null, or
   * null when the attribute is absent.
   */
  public String getHref()
  {
    URL u = getUrl();
    if (u != null) return u.toString();
    return getAttribute(46);
  }

  public void setHref(String var)
  {
    setAttribute(46, var);
  }

  public String script_toString(DynEnv denv)
  {
    return getHrefOrEmpty();
  }

  /**
   * Example: "p.html#top" yields "#top", and an href without a fragment yields "".
   */
  private String getHash()
  {
    URL u = getUrl();
    String hash = u != null ? u.getRef() : null;
    if (hash == null) return "";
    return '#' + hash;
  }

  private String getHostname()
  {
    URL u = getUrl();
    String name = u != null ? u.getHost() : null;
    if (name == null) name = "";
    return name;
  }

  private String getHost()
  {
    URL u = getUrl();
    String host = u != null ? u.getHost() : null;
    if (host == null) {
      host = "";
    }
    else {
      int port = u.getPort();
      if (port > 0) host = host + ':' + port;
    }
    return host;
  }

  private String getHrefOrEmpty()
  {
    String href = getHref();
    if (href == null) href = "";
    return href;
  }

  /**
   * URL.getFile includes the query. Example: "/a/b?x=1" becomes "/a/b".
   */
  private String getPathname()
  {
    URL u = getUrl();
    String path = u != null ? u.getFile() : null;
    if (path == null) {
      path = "";
    }
    else {
      // Exclude the query part, if any
      int qix = path.indexOf('?');
      if (qix >= 0) path = path.substring(0, qix);
    }
    return path;
  }

  private int getPortNumber()
  {
    URL u = getUrl();
    return u != null ? u.getPort() : -1;
  }

  /**
   * Example: protocol "http" becomes "http:".
   */
  private String getProtocolString()
  {
    URL u = getUrl();
    String proto = u != null ? u.getProtocol() : null;
    if (proto == null) {
      proto = "";
    }
    else {
      proto = proto + ':';
    }
    return proto;
  }

  /**
   * Keeps the leading '?': "/a/b?x=1" gives "?x=1", and a path without a query gives "".
   */
  private String getSearch()
  {
    URL u = getUrl();
    String search = u != null ? u.getFile() : null;
    if (search == null) {
      search = "";
    }
    else {
      int qix = search.indexOf('?');
      search = qix >= 0 ? search.substring(qix) : "";
    }
    return search;
  }

  public Object getDynamicValue (String propName, DynEnv denv)
  {
    int id = lookupDynamicId(propName);
    if (id < 0) return denv.wrapMethod(this, propName);
    if (id > 0) return getDynamicValue(id, denv);
    return super.getDynamicValue(propName, denv);
  }

  public int setDynamicValue (String propName, Object newValue, DynEnv denv)
  {
    int id = lookupDynamicId(propName);
    if (id < 0) return SETD_IGNORE;
    if (id > 0) return setDynamicValue(id, newValue, denv);
    return super.setDynamicValue(propName, newValue, denv);
  }

  private Object getDynamicValue (int id, DynEnv denv)
  {
    switch (id) {
      case HASH:
        return getHash();
      case HOSTNAME:
        return getHostname();
      case HOST:
        return getHost();
      case HREF:
        return getHrefOrEmpty();
      case PATHNAME:
        return getPathname();
      case PORT:
        return denv.wrapInt(getPortNumber());
      case PROTOCOL:
        return getProtocolString();
      case SEARCH:
        return getSearch();
    }
    return null;
  }

  private int setDynamicValue (int id, Object newValue, DynEnv denv)
  {
    // Only href is writable; every other id returns SETD_IGNORE.
    switch (id) {
      case HREF:
        setHref(denv.toStr(newValue));
        return SETD_OK;
    }
    return SETD_IGNORE;
  }

  private final static int HASH = 1;
  private final static int HOSTNAME = 2;
  private final static int HOST = 3;
  private final static int HREF = 4;
  private final static int PATHNAME = 5;
  private final static int PORT = 6;
  private final static int PROTOCOL = 7;
  private final static int SEARCH = 8;

  /**
   * Switches on twice the length, so cases 8, 12 and 16 stand for lengths 4, 6 and 8. For lengths
   * 4 and 8 the key combines the second character shifted left five bits with the first, e.g.
   * "host" gives 'o' << 5 | 'h'. The final exact equals rejects any other string that happens to
   * produce the same key.
   */
  private static int lookupDynamicId (String propName)
  {
    int id = 0;
    String match = null;
    int len2 = propName.length() << 1;
    switch (len2) {
      case 8:
        switch (((int)propName.charAt(1)) << 5 | (int)propName.charAt(0)) {
          case ((int)'a') << 5 | ((int)'h'):
            id = HASH;
            match = "hash";
            break;
          case ((int)'o') << 5 | ((int)'h'):
            id = HOST;
            match = "host";
            break;
          case ((int)'o') << 5 | ((int)'p'):
            id = PORT;
            match = "port";
            break;
          case ((int)'r') << 5 | ((int)'h'):
            id = HREF;
            match = "href";
            break;
        }
        break;
      case 12:
        id = SEARCH;
        match = "search";
        break;
      case 16:
        switch (((int)propName.charAt(1)) << 5 | (int)propName.charAt(0)) {
          case ((int)'a') << 5 | ((int)'p'):
            id = PATHNAME;
            match = "pathname";
            break;
          case ((int)'o') << 5 | ((int)'h'):
            id = HOSTNAME;
            match = "hostname";
            break;
          case ((int)'r') << 5 | ((int)'p'):
            id = PROTOCOL;
            match = "protocol";
            break;
        }
        break;
    }
    if (match != null && match != propName && !match.equals(propName)) {
      id = 0;
    }
    return id;
  }

}
