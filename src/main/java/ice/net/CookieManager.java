package ice.net;

import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
	Stores cookies received from servers and applies them to requests.
*/
public class CookieManager extends VetoableChangeSupport
{
	boolean enabled=true;

	private Vector cookies = new Vector();
	
	// by default allow only 1k per cookie
	private int maxCookieSize=1024;
	
	// allow a maximum of 1024 cookies
	private int maxNumberOfCookies = 1024;
	
	// track the total cookie size that we allow (this is used
	//	when adding a cookie and stays -1 until the first cookie
	//	is added)
	private int totalCookieSize = -1;
	
	// allow the total size of all cookies to be 100k
	private int maxTotalCookieSize = 100000;
	
	/** Creates a new CookieManager */
    public CookieManager()
    {
        // Listeners receive this string as the event source.
        super("Dummy");
	}
    
    /** Gets the maximum allowable size of all cookies. */
    public int getMaxTotalCookieSize()
    {
        return maxTotalCookieSize;
    }
    
    /** Sets the maximum allowable size of all cookies. */
    public void setMaxTotalCookieSize(int maxSize)
    {
        this.maxTotalCookieSize = maxSize;
    }
    
    /** Sets the maximum size allowed per cookie. */
	public void setMaxCookieSize(int maxSize)
	{
	    maxCookieSize = maxSize;
	}
	/** Returns the maximum size allowed per cookie. */
	public int getMaxCookieSize()
	{
	    return maxCookieSize;
	}
	
	/** Sets the number of maximum allowable cookies. */
	public void setMaxNumberOfCookies(int maxNumber)
	{
	    this.maxNumberOfCookies = maxNumber;
	}
	/** Returns the number of maximum allowable cookies. */
	public int getMaxNumberOfCookies()
	{
	    return this.maxNumberOfCookies;
	}
	    
	/** Enables or disables cookie support */
	public void setEnabled(boolean v)
	{
		enabled=v;
	}
	
	/** Returns true if cookie support is enabled */	
	public boolean isEnabled()
	{
		return enabled;
	}

	/** Returns an enumeration of cookies  */
	public Enumeration elements()
	{
		return cookies.elements();
	}
	
	/**
	 * Returns null, not an empty array, when there are no cookies.
	 */
	public Cookie[] getAllCookies()
	{
	    int size = cookies.size();
		if (size == 0) return null;
		Cookie[] array = new Cookie[size];
		for (int i=0;i < size;i++) {
			array[i]=(Cookie)cookies.elementAt(i);
		}
		return array;
	}
	

	protected boolean extractAllCookies(URL url,URLConnection conn)
	{
		if (!enabled) return false;
		
		boolean cookieFound=false;
		// get all cookies
		String fieldName="";
		// Header index 0 is skipped; the loop stops after the first index with no key. An oversize
		// Set-Cookie returns false at once, so later headers of the same response are not read,
		// and earlier cookies stay stored.
		for (int i=1;fieldName!=null;i++) {
			fieldName = conn.getHeaderFieldKey(i);
			String fieldValue= conn.getHeaderField(i);
			if (fieldName==null || fieldValue==null) {
				continue;
			}
			if ("set-cookie".equalsIgnoreCase(fieldName)) {
				// if cookie is MORE than max size allowed then discard
				if (fieldValue.length() > maxCookieSize) {
					return false;
				}

				// extract cookie
				Cookie cookie=Cookie.parseFromString(url,fieldValue);
				if (cookie != null) {
					// add cookie; a full list loses its oldest cookie there, once the new one
					// is neither a replacement nor vetoed
		  			addCookie(cookie);
					cookieFound = true;
				}
			}
		}
		return cookieFound;
	}
	
	/** Removes all cookies */
	public void removeAllCookies()
	{
		cookies.removeAllElements();
		totalCookieSize = 0;
	}
	
	/** Removes all non-permanent cookies */
	public void removeAllSessionCookies()
	{
		Cookie cookie=null;
		// i-- re-examines the element that shifted into the removed position.
		for (int i=0;i < cookies.size();i++) {
			cookie=(Cookie)cookies.elementAt(i);
			// drop session cookies
			if (cookie.isSessionCookie()) {
				totalCookieSize-=cookie.size();
				cookies.removeElementAt(i);
				i--;
			}
		}
	}
	
	/** Removes all expired cookies */
	public void removeAllExpiredCookies()
	{
		Cookie cookie=null;
		for (int i=0;i < cookies.size();i++) {
			cookie=(Cookie)cookies.elementAt(i);
			// drop expired cookies
			if (cookie.isExpired()) {
				totalCookieSize-=cookie.size();
				cookies.removeElementAt(i);
				i--;
			}
		}
	}

	// synchronized so that access to the cookie list is serialized
	synchronized void addCookie(Cookie cookie)
	{
		Cookie oldCookie;
		// check if there's already a cookie with this
		//	domain, path, and name, such a cookie should
		// be replaced
		int cookieLength = cookies.size();
		for (int index=0;index < cookieLength;index++) {
			oldCookie=(Cookie)cookies.elementAt(index);
			// A match on domain, path and name replaces in place, skipping all size limits; a veto
			// keeps the old cookie.
			if (cookie.domain.equals(oldCookie.domain) &&
			    cookie.path.equals(oldCookie.path) &&
			    cookie.name.equals(oldCookie.name)) {
				// cookie already exists (so replace it)
				if (isChangeAllowed(oldCookie,cookie)) {
					cookies.setElementAt(cookie,index);
					totalCookieSize+=cookie.size()-oldCookie.size();
				}
				return;
			}
		}
		
		// A brand-new cookie is offered to listeners with null as the old value; a veto drops it.
		if (!isChangeAllowed(null,cookie)) {
			return;
		}
			
		boolean deleteOldCookie=false;
		boolean deleteThisCookie=false;
		
		// check if there's still allowable room in the cookies list to add
		if (cookies.size() >= maxNumberOfCookies) {
			deleteOldCookie=true;
		}
		
		// check that cookie isn't too large
		if (cookie.size()> maxCookieSize) {
			deleteThisCookie=true;
		}
		
		// check that we don't go over the total max cookie size
		if (totalCookieSize + cookie.size() > maxTotalCookieSize) {
			deleteOldCookie=true;
		}
			
		// if this cookie needs to be removed then just return
		if (deleteThisCookie) return;

		// if the room/max total cookie size limits have been reached, then
		//	replace the oldest cookie with this cookie
		if (deleteOldCookie) {
			// the total size is not tracked yet, so don't replace anything
			if (totalCookieSize < 0) {
				return;
			}
			// Index 0 is the oldest because new cookies are appended. The newcomer takes that
			// position, so it becomes the next one evicted.
			Cookie oldestCookie = (Cookie)cookies.elementAt(0);
			totalCookieSize-=oldestCookie.size();
			totalCookieSize+=cookie.size();
			cookies.setElementAt(cookie,0);
			return;
		}

		// before adding a cookie, the total size it takes up has to
		//	be known so that limits can be enforced
		if (totalCookieSize < 0) {
			totalCookieSize = 0;
		}

		// okay add the new cookie
		totalCookieSize+=cookie.size();
		cookies.addElement(cookie);
	}
	
    /** Queries to see if a cookie change is allowed. If the change is not
		allowed then the fireVetoableChange(String,Object,Object) method will
		throw a PropertyVetoException*/
	private boolean isChangeAllowed(Cookie oldCookie, Cookie newCookie)
	{
		try {
			fireVetoableChange("Cookie", oldCookie, newCookie);
		} catch (PropertyVetoException pve) {
			return false;
		}
    
       	//return true update ok
		return true;
	}

	

	/**
	 * Sends matching, unexpired cookies on http and https only, joined as "a=1; b=2". conn must be
	 * an ice.net.HttpURLConnection or the cast fails.
	 */
	protected void applyAllCookies(URL url,URLConnection conn)
	{
		if(!enabled) return;
		Cookie cookie;
		String host = url.getHost();
		if (host == null) return;
		String protocol=url.getProtocol();
		// check scheme
		if (!protocol.equals("http") && !protocol.equals("https")) {
			return;
		}

		Vector list=new Vector();
		int length = cookies.size();
		
		for (int i = 0; i < length; i++) {
			cookie=(Cookie)cookies.elementAt(i);
				
			// skip expired cookies
            if (cookie.expires!=null && cookie.expires.before(new Date())) {
                continue;
            }
			if (domainMatches(host, cookie.domain)
					&& pathMatches(url.getPath(), cookie.path)) {
                list.addElement(cookie);
            }
		}
		
		
		
		length = list.size();
		if (length < 1) return;
		String cookieString="";
		for (int i=0;i < length;i++) {
			cookie=(Cookie)list.elementAt(i);
			if (i!=0) {
				cookieString +="; ";
			}
			cookieString += cookie.name + "=" + cookie.value;
			cookie.use();
		}
		// If already connected, then disconnect
		if (((HttpURLConnection)conn).isConnected()) {
			((HttpURLConnection)conn).disconnect();
		}
		
		// now we add the cookies
		conn.setRequestProperty("Cookie",cookieString);
	}

	private static boolean domainMatches(String host, String domain)
	{
		if (domain == null || domain.length() == 0) return false;
		String h = host.toLowerCase();
		String d = domain.toLowerCase();
		if (d.startsWith(".")) {
			return h.endsWith(d) || h.equals(d.substring(1));
		}
		return h.equals(d) || h.endsWith("." + d);
	}

	/**
	 * "/docs" matches "/docs" and "/docs/a" but not "/docsx"; an empty cookie path matches
	 * everything, and an empty request path counts as "/".
	 */
	private static boolean pathMatches(String requestPath, String cookiePath)
	{
		if (cookiePath == null || cookiePath.length() == 0) return true;
		if (requestPath == null || requestPath.length() == 0) requestPath = "/";
		if (!requestPath.startsWith(cookiePath)) return false;
		return requestPath.length() == cookiePath.length()
			|| cookiePath.endsWith("/")
			|| requestPath.charAt(cookiePath.length()) == '/';
	}

	/** Saves all cookies that have no expiry date or have not yet expired
		to an output stream.  The method returns no value to indicate
		success or failure; errors are silently ignored. */
	public synchronized void writeCookies(ObjectOutput output)
	{
		if(!enabled) return;
		
		try {
			Vector savedCookies = new Vector();
			Cookie cookie=null;
			for (int i=0;i < cookies.size();i++) {
				cookie= (Cookie)cookies.elementAt(i);
				boolean permanent = false;
				// cookies without an expiry date are saved
				if (cookie.expires == null) permanent = true;
				// save cookies that have not yet expired
				if (cookie.expires!=null && cookie.expires.after(new Date()))
					permanent = true;
				
				// save cookie
				if (permanent) savedCookies.addElement(cookie);
			}
			output.writeObject(savedCookies);
		} catch (Exception exc) {}
	}

	/** Reads cookies from an object input stream and adds them to the
		cookie jar, replacing cookies with the same domain, path and name.
		Errors are silently ignored. */
	public synchronized void readCookies(ObjectInput input)
	{
		if(!enabled) return;
		
		try {
			// Cookies go through addCookie, so size limits, count limits and vetoes apply to
			// loaded cookies too.
			Vector savedCookies=(Vector)input.readObject();
			for (int i=0;i < savedCookies.size();i++) {
				addCookie((Cookie)savedCookies.elementAt(i));
			}
		} catch (Exception exc) {}
	}
	
	public void addVetoableChangeListener(VetoableChangeListener listener)
	{
		super.addVetoableChangeListener(listener);
	}
}
