package ice.net;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An object that manages authentications.  All ICEbrowser objects run by a given user   need to agree
 * on authentications, so typically an instance of this class in
 * ICEbrowser is the one. Clients that detect an authentication challenge should use an instance of
 * this class to answer that authentication challenge.
 *
 */
public class AuthenticationManager
{
  private Hashtable realmByLocation;
  private Hashtable authenticationsByRealm;
  private Vector listeners;

  private static boolean digestSupported;

  /**
   * Constructor.  Creates an AuthenticationManager with no authentications or listeners.
   */
  public AuthenticationManager()
  {
    realmByLocation = new Hashtable();
    authenticationsByRealm = new Hashtable();
    listeners = new Vector();
  }

  static
  {
    try
    {
      Class messageDigestClass = Class.forName("ice.net.MyMessageDigest");
      MyDigest md5 = (MyDigest)messageDigestClass.newInstance();
      md5.getInstance("MD5");
      digestSupported = true;
    }
    catch (Throwable ex)
    {
    }
  }

  /**
   * Removes all the authentications maintained by this AuthenticationManager.
   *
   */
  public void removeAllAuthentications()
  {
    realmByLocation.clear();
    authenticationsByRealm.clear();
  }

  /**
   * Returns an Enumeration of all the authentications maintained by this AuthenticationManager.
   */
  public Enumeration elements()
  {
    return authenticationsByRealm.elements();
  }

  /**
   * Returns an array of all the authentications maintained by this AuthenticationManager.
   */
  public Authentication[] getAllAuthentications()
  {
    Authentication a[] = new Authentication[authenticationsByRealm.size()];
    int index = 0;
    Enumeration values = authenticationsByRealm.elements();
    while (values.hasMoreElements())
    {
      a[index] = (Authentication)values.nextElement();
      index++;
    }
    return a;
  }

  /**
   * Adds the specified authentication under the authentication's realm.
   *
   */
  public void setAuthentication(Authentication a)
  {
    if (a == null) return;
    if ((a.getLocation()==null) || (a.getRealm()==null)) return;
    realmByLocation.put(getLocationKey(a.getLocation()),a.getRealm());
    authenticationsByRealm.put(a.getRealm(),a);
  }

  /**
   * Removes the specified authentication.
   *
   */
  public synchronized void removeAuthentication(Authentication a)
  {
    if (a == null) return;
    authenticationsByRealm.remove(a.getRealm());
    realmByLocation.remove(getLocationKey(a.getLocation()));
  }

  /**
   * Removes the authentication under the specified realm.
   *
   */
  public void removeAuthentication(String realm)
  {
    authenticationsByRealm.remove(realm);
    while (realmByLocation.values().remove(realm)) ;
  }

  /**
   * Returns the authentication associated with the specified realm.
   *
   */
  public Authentication getAuthentication(String realm)
  {
    return (Authentication)authenticationsByRealm.get(realm);
  }

  /**
   * Returns an applicable authentication for the given URL.
   */
  public synchronized Authentication applyAuthentication(URL url,URLConnection connection)
  {
    Authentication a = null;
    String realm = (String)realmByLocation.get(getLocationKey(url));
    if (realm != null) a = (Authentication)authenticationsByRealm.get(realm);
    if ((a != null) && matchesLocation(a,url))
    {
      return a;
    }
    return null;
  }

  /**
   * Extracts an authentication from a header received on an HttpURLConnection.
   *
   */
  public synchronized Authentication extractAuthentication(URL url,URLConnection connection)
  {
    return extractAuthentication(url,connection,null);
  }

  synchronized Authentication extractAuthentication(URL url,URLConnection connection,String header)
  {
    String authenticateHeader,nonce = null;
    Authentication authentication = null;
    boolean proxy = false;
    // 0 is basic, 1 is digest.
    int type = 0;

    // A location whose realm's login now belongs to another location is asked about again.
    String locationKey = getLocationKey(url);
    String knownRealm = (String)realmByLocation.get(locationKey);
    if (knownRealm != null)
    {
      Authentication known = (Authentication)authenticationsByRealm.get(knownRealm);
      if ((known == null) || !matchesLocation(known,url)) realmByLocation.remove(locationKey);
    }

    if (!realmByLocation.containsKey(locationKey))
    {
      authenticateHeader = null;
      if (connection != null)
      {
        authenticateHeader = connection.getHeaderField("WWW-Authenticate");
      }
      else
      {
        authenticateHeader = header;
      }

      if ((authenticateHeader != null) && (connection != null))
      {
        String realm = authenticateHeader.toLowerCase();
        if (realm.indexOf("realm",0) == -1)
        {
          String s = "";
          int ixMx = 0;
          while (s != null)
          {
            s = "";
            s = connection.getHeaderField(ixMx);
            if (s != null)
            {
              ixMx++;
            }
          }
          for (int ix=0; ix<ixMx; ix++)
          {
            realm = connection.getHeaderField(ix).toLowerCase();
            if (realm.indexOf("realm",0)!=-1)
            {
              authenticateHeader = connection.getHeaderField(ix);
              ix = ixMx;
            }
          }
        }
      }

      if ((authenticateHeader == null) && (connection != null))
      {
        authenticateHeader = connection.getHeaderField("proxy-authenticate");
        if ((authenticateHeader != null) && ("NTLM".equalsIgnoreCase(authenticateHeader)))
        {
          String s = "";
          int ixMx = 0;
          while (s != null)
          {
            s = "";
            s = connection.getHeaderField(ixMx);
            if (s != null)
            {
              ixMx++;
            }
          }
          for (int ix=0; ix<ixMx; ix++)
          {
            String key = connection.getHeaderFieldKey(ix);
            if ("proxy-authenticate".equalsIgnoreCase(key))
            {
              if (!("NTLM".equalsIgnoreCase(connection.getHeaderField(ix))))
              {
                authenticateHeader = connection.getHeaderField(ix);
                ix = ixMx;
              }
            }
          }
        }
        if (authenticateHeader != null) proxy = true;
      }

      if (authenticateHeader == null) return null;
      String lower = authenticateHeader.toLowerCase();
      int basic = lower.indexOf("basic");
      if (basic == -1)
      {
        type = 1;

        int noncePos = authenticateHeader.indexOf("nonce");
        if (noncePos > 0)
        {
          int openQuote = authenticateHeader.indexOf("\"",noncePos);
          int closeQuote = authenticateHeader.indexOf("\"",openQuote+1);
          try
          {
            nonce = new String(authenticateHeader.substring(openQuote + 1,closeQuote));
          }
          catch (Throwable ex)
          {
            ;
          }
        }
      }
      else
      {
        type = 0;
      }
      int realmPos = lower.indexOf("realm",0);
      if (realmPos != -1) realmPos += "realm".length();
      int openQuote = authenticateHeader.indexOf("\"",realmPos);
      int closeQuote = authenticateHeader.indexOf("\"",openQuote + 1);
      String realm;
      // An unquoted realm is a token: realm=members
      String token = (realmPos == -1) ? "" : authenticateHeader.substring(realmPos).trim();
      if (token.startsWith("=") && !token.substring(1).trim().startsWith("\""))
      {
        token = token.substring(1).trim();
        int comma = token.indexOf(",");
        realm = (comma == -1) ? token : token.substring(0,comma).trim();
        if (realm.length() == 0) return null;
      }
      else if ((openQuote == -1) || (closeQuote == -1)) return null;
      else realm = authenticateHeader.substring(openQuote + 1,closeQuote);
      authentication = (Authentication)authenticationsByRealm.get(realm);
      if ((authentication != null) && matchesLocation(authentication,url)) return authentication;
      authentication = new Authentication(url);
      authentication.setIsProxyAuth(proxy);
      authentication.setDigestEnabled(digestSupported);
      authentication.setRealm(realm);
      authentication.setType(type);
      if (!((type == 1) && (!digestSupported)))
      {
        AuthenticationEvent e = new AuthenticationEvent(AuthenticationEvent.UNKNOWN_INCOMING,authentication,this);
        int size = listeners.size();
        for (int i=0; i<size; i++)
        {
          ((AuthenticationListener)listeners.elementAt(i)).onAuthenticationEvent(e);
        }
      }
      if ((type == 1) && (!digestSupported))
      {
        authentication.setGiveUp(true);
      }
      if (type == 1)
      {
        authentication.setNonce(nonce);
        if (connection != null)
        {
          authentication.setMethod(((java.net.HttpURLConnection)connection).getRequestMethod());
        }
      }
      realmByLocation.put(getLocationKey(authentication.getLocation()),authentication.getRealm());
      authenticationsByRealm.put(authentication.getRealm(),authentication);
    }
    else
    {
      String realm = (String)realmByLocation.get(locationKey);
      authentication = (Authentication)authenticationsByRealm.get(realm);
      if ((authentication != null) && !matchesLocation(authentication,url)) authentication = null;
    }

    if (authentication != null)
    {
      return authentication;
    }
    return null;
  }

  /**
   * Tells this AuthenticationManager that the specified authentication was successful.
   * @see #setAuthentication
   */
  public void acknowledgeAuthentication(Authentication a)
  {
    if (a == null) return;
    realmByLocation.put(getLocationKey(a.getLocation()),a.getRealm());
    authenticationsByRealm.put(a.getRealm(),a);
  }

  /**
   * Tells this AuthenticationManager that the specified authentication was not successful.
   * @see #setAuthentication
   */
  public void removeBadAuthentication(Authentication a)
  {
    if (a == null) return;
    if (a.giveUp()) return;
    if (authenticationsByRealm.containsKey(a.getRealm())) authenticationsByRealm.remove(a.getRealm());
    String key = getLocationKey(a.getLocation());
    if (realmByLocation.containsKey(key)) realmByLocation.remove(key);
  }

  /**
   * Writes authentications to an ObjectOutput stream.
   */
  public synchronized void writeAuthentications(ObjectOutput out)
  {
    try
    {
      out.writeObject(realmByLocation);
      out.writeObject(authenticationsByRealm);
    } catch (Exception ex)
    {
      return;
    }
  }

  /**
   * Reads authentications from an ObjectInput stream.
   */
  public synchronized void readAuthentications(ObjectInput in)
  {
    try
    {
      Hashtable locations = (Hashtable)in.readObject();
      Hashtable authentications = (Hashtable)in.readObject();
      realmByLocation = locations;
      authenticationsByRealm = authentications;
    } catch (Exception ex)
    {
      return;
    }
  }

  private static boolean matchesLocation(Authentication a,URL url)
  {
    String location = a.getLocation();
    if (location == null) return false;
    try
    {
      // A realm's login serves its whole host; the location key only says where it goes unasked.
      URL at = new URL(location);
      return at.getProtocol().equals(url.getProtocol()) && at.getHost().equals(url.getHost()) && (at.getPort() == url.getPort());
    } catch (Exception e)
    {
      return false;
    }
  }

  /** The key of a stored location, as lookups make it from a URL. */
  private static String getLocationKey(String location)
  {
    try {
      return getLocationKey(new URL(location));
    } catch (Exception e) {
      return location;
    }
  }

  private static String getLocationKey(URL url)
  {
    URL result=null;

    try {
      String file = url.getFile();
      if (file == null) file = "/";
      if ("".equals(file)) file = "/";
      if (file.length()>1)
      {
        int lastIndex = file.lastIndexOf("/");
        if (lastIndex != file.length() - 1) file = file.substring(0,lastIndex + 1);
      }
      result = new URL(url.getProtocol(),url.getHost(),url.getPort(),file);
    } catch (Exception e)
    {
      ;
    }

    return result.toExternalForm();
  }


  /**
   * Adds an authentication listener to this AuthenticationManager.
   */
  public void addAuthenticationListener(AuthenticationListener l)
  {
    if (l != null) listeners.addElement(l);
  }

  /**
   * Removes an authentication listener from this AuthenticationManager.
   */
  public void removeAuthenticationListener(AuthenticationListener l)
  {
    if (l != null) listeners.removeElement(l);
  }

  /**
   * Removes all authentication listener from this AuthenticationManager.
   */
  public void removeAllAuthenticationListeners()
  {
    listeners.removeAllElements();
  }
}
