package ice.net;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URL;

/**
 * An object that contains all the information needed to respond to an   authentication challenge.
 */
public class Authentication implements Serializable
{
  private int type;
  private transient boolean digestEnabled = true;
  private String realm;
  private URL location;
  private String nonce;
  private boolean isConfirmed;
  private String userName;
  private String password;
  private boolean giveUpNow = false;
  private String method;
  private boolean isProxyAuth = false;
  /**
   * Constructor.  Creates an authentication with the given       location  as                the parameter.
   */
  public Authentication(URL location)
  {
    this.location = location;
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    digestEnabled = true;
  }

  /**
  * Set whether digest authentication is enabled.
  */
  protected void setDigestEnabled(boolean me)
  {
    digestEnabled = me;
  }

  /**
  * Did the user confirm this authentication?
  */
  public boolean isConfirmed()
  {
    return isConfirmed;
  }

  /**
  * Set whether the user confirmed this authentication.
  */
  public void setConfirmed(boolean b)
  {
    isConfirmed = b;
  }

  /**
  * Set whether to mark this authentication as Proxy.
  */
  public void setIsProxyAuth(boolean b)
  {
    isProxyAuth = b;
  }

  /**
  * Is this authentication for proxy server?
  */
  public boolean isProxyAuth()
  {
    return isProxyAuth;
  }

  /**
   * Get the authentication string for this authentication.  This is what which would be sent to the server if the application were to send a basic or digest authentication.
   */
  public String getAuthString()
  {
    String result;
    if (type == 0)
    {
      result = new StringBuffer("Basic ").append(Htuu.encode(new StringBuffer(String.valueOf(userName)).append(":").append(password).toString())).toString();
    }
    else
    {
      if (!digestEnabled)
      {
        return "Digest disabled";
      }
      String a1 = new String(new StringBuffer(String.valueOf(userName)).append(":").append(realm).append(":").append(password).toString());
      String a2 = new String(new StringBuffer(String.valueOf(method)).append(":").append(location.getFile()).toString());
      MyDigest md5 = null, md5_a1 = null, md5_a2 = null;
      try
      {
        Class messageDigestClass = Class.forName("ice.net.MyMessageDigest");
        Object md5Object = messageDigestClass.newInstance();
        Object md5_a1Object = messageDigestClass.newInstance();
        Object md5_a2Object = messageDigestClass.newInstance();
        md5 = (MyDigest)md5Object;
        md5_a1 = (MyDigest)md5_a1Object;
        md5_a2 = (MyDigest)md5_a2Object;
        md5 = md5.getInstance("MD5");
        md5_a1 = md5_a1.getInstance("MD5");
        md5_a2 = md5_a2.getInstance("MD5");
      } catch (Throwable ex)
      {
        ;
      }
      md5.update(a1.getBytes());
      md5_a1.update(a2.getBytes());
      md5.digest();
      md5_a1.digest();
      a1 = getDigestAsHex(md5.toString());
      a2 = getDigestAsHex(md5_a1.toString());
      md5_a2.update(new String(new StringBuffer(String.valueOf(a1)).append(":").append(nonce).append(":").append(a2).toString()).getBytes());
      md5_a2.digest();
      a2 = getDigestAsHex(md5_a2.toString());
      result = new String(new StringBuffer("Digest realm=\"").append(realm).append("\",username=\"").append(userName).append("\",uri=\"").append(location.getFile()).append("\",nonce=\"").append(nonce).append("\",response=\"").append(a2).append("\"").toString());
    }
    return result;
  }

  private String getDigestAsHex(String s)
  {
    int startIndex = s.indexOf("<") + 1;
    int endIndex = s.indexOf(">");
    return s.substring(startIndex,endIndex);
  }

  /**
   * Get this authentication's type.  May be either "Basic" or "Digest".
   */
  public String getType()
  {
    if (type == 0) return "Basic";
    else return "Digest";
  }

  /**
   * Get this authentication's location.
   */
  public String getLocation()
  {
    if (location == null) return null;
    else return location.toString();
  }

  /**
   * Get this authentication's realm.
   */
  public String getRealm()
  {
    return realm;
  }

  /**
   * Get this authentication's user name.
   */
  public String getUserName()
  {
    return userName;
  }

  /**
   * Get this authentication's password.
   */
  public String getPassword()
  {
    return password;
  }

  protected String getNonce()
  {
    if (nonce == null) return "";
    else return nonce;
  }

  protected String getMethod()
  {
    return method;
  }

  /**
  * Returns true if this authentication should not be tried again, otherwise returns 'false'.
  */
  public boolean giveUp()
  {
    return giveUpNow;
  }

  /**
  * Set whether to forget about this authentication
  */
  public void setGiveUp(boolean b)
  {
    giveUpNow = b;
  }

  /**
   * Set this authentication's realm.
   */
  public void setRealm(String realm)
  {
    this.realm = realm;
  }

  /**
   * Set the method to be used (e.g. 'GET' or 'POST') during digest authentication.
   */
  public void setMethod(String method)
  {
    this.method = method;
  }

  protected void setType(int type)
  {
    if (type > 1) type = 0;
    if (type < 0) type = 0;
    this.type = type;
  }

  protected void setNonce(String nonce)
  {
    this.nonce = nonce;
  }

  /**
   * Set this authentication's user name.
   */
  public void setUserName(String userName)
  {
    this.userName = userName;
  }

  /**
   * Set this authentication's password.
   */
  public void setPassword(String password)
  {
    this.password = password;
  }

  /**
   * Returns debug information for this authentication.
   */
  public String toString()
  {
    return new String(new StringBuffer("Authentication ").append(realm).append(" ").append(location).append(" ").append(userName).toString());
  }
}
