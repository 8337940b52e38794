/*
 * Implements an HTTP client connection on top of java.net.HttpURLConnection: it writes the raw
 * request text itself and keeps response headers in two parallel vectors. Shared static managers
 * for proxies, cookies, authentication, cache and connections are installed once and read by every
 * instance. The constructor fixes the host and port to dial, which are either the URL's or a
 * proxy's. getInputStream runs a loop that applies cookies and credentials, tries the cache,
 * connects, and then acts on the response code: it follows redirects, retries bad requests, walks
 * a chain of embedded URLs or answers authentication challenges. writeRequest, parseStatusLine and
 * parseHeaderLine turn request state into bytes and response lines into fields.
 */
package ice.net;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.security.BoxedCode;
import ice.util.security.ProxyException;
import ice.util.security.SecurityKit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class HttpURLConnection extends java.net.HttpURLConnection implements CacheCallback {

    public final static String VERSION = "v103p16";
    public final static String PRODUCT_NAME = "Birdstep-net/1.0a";

    /**
     * Address actually dialled: the URL's host and port, or the proxy's when one is chosen. It is
     * recomputed whenever the target URL or the proxy changes.
     */
    protected String host;
    protected int port;

    /**
     * Set by getOutputStream and cleared when a 301, 302 or 303 redirect turns the request into a
     * GET.
     */
    protected boolean wasPosted = false;

    /**
     * Body buffered in memory; writeRequest sends it after the headers and derives Content-length
     * from its size.
     */
    private ByteArrayOutputStream requestBody;

    /**
     * Index i of headerValues belongs to index i of headerKeys. Keys are lower-cased by
     * parseHeaderLine, and the status line is kept under the key "statusline".
     */
    private Vector headerValues = new Vector();
    private Vector headerKeys = new Vector();
    /**
     * setRequestProperty stores lower-case keys, but writeRequest also puts mixed-case keys such
     * as "Content-length", "Connection" and "Accept".
     */
    private Hashtable requestHeaders = new Hashtable();

    /**
     * Copied into each new instance's requestHeaders by the constructor, so a later change here
     * does not reach connections that already exist.
     */
    private static Hashtable defaultRequestHeaders = new Hashtable();
    /**
     * SimpleDateFormat is not thread-safe, so every use below synchronizes on this shared
     * instance.
     */
    private static DateFormat dateFormat;

    protected Proxy currentProxy;
    protected static ProxyManager proxyMgr = null;
    protected static CookieManager cookieMgr = null;
    protected static AuthenticationManager authManager = null;
    protected static CacheManager cacheMgr = null;
    /**
     * Created eagerly, but unload can null it; getConnectionManager, connect and
     * internal_createSocket recreate it on demand.
     */
    protected static ConnectionManager connectionMgr = new ConnectionManager();

    private boolean errorAvailable;
    /**
     * Set by parseStatusLine for any 4xx or 5xx status; getErrorStream returns a stream only when
     * this is true.
     */
    private boolean errorStatus;

    protected static boolean followRedirects = true;
    /**
     * Either 10 or 11; any property value other than "1.0" or "1.1" keeps the default of 11.
     */
    private static int httpVersion = 11;

    private int httpMajor;
    private int httpMinor;

    /**
     * Read once from the connection manager at class load; writeRequest uses it to choose between
     * Close and Keep-Alive headers.
     */
    protected static boolean isPersistent;

    private Connection connection;
    private InputStream inputStream;

    private boolean badRequestRetry = false;

    private Vector urlChain;
    private boolean hasUrlChain = false;
    private boolean proxyAuthSent = false;

    /**
     * Reassigned by tryCache on every pass, and needed non-null for a 304 to be served from the
     * cache.
     */
    CachedObject cachedObject;

    /**
     * Failure kept from an implicit fetch in getContentType; every later getInputStream call
     * throws it.
     */
    private IOException pendingException;

    /**
     * Starts at 0, which Socket treats as no timeout. It is applied only to sockets made on the
     * proxy path of internal_createSocket.
     */
    private static int soTimeout;
    /**
     * true leaves Nagle's algorithm on, because the socket gets setTcpNoDelay(false).
     */
    private static boolean nagleEnabled = true;

    static {
	// The banner prints unless ice.browser.verbose is set to false.
	if (Defs.sysPropertyBoolean("ice.browser.verbose", true)) {
	    System.out.println("ICEhttp " + VERSION);
	    System.out.println("(c) Sample Vendor Corp.");
	}
        // HTTP date format in GMT with an English locale, so day and month names do not depend on
        // the platform locale.
        dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", new Locale("en", "US"));
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

	String httpVers = Defs.sysProperty("ice.net.httpVersion");
        if (httpVers != null) {
            if (httpVers.equals("1.0"))
                httpVersion = 10;
            else if (httpVers.equals("1.1"))
                httpVersion = 11;
        }

	// Static field initializers run in textual order, so connectionMgr already exists when this
	// line runs.
	isPersistent = getConnectionManager().getPersistent();

	// The current value, 0, is the default when the property is absent.
	soTimeout = ice.util.Defs.sysPropertyInt("ice.net.so_timeout", soTimeout);
	nagleEnabled = ice.util.Defs.sysPropertyBoolean("ice.net.enablenagle", true);
    }


    /**
    *   This method can be used to unload all the ICEnet related information
    *   from VM memory during runtime.
    */
    public static void unload(){
        // After this, the cookie, authentication, cache and proxy features stay off until new
        // managers are set. The connection manager is recreated lazily on the next connect.
        cacheMgr      = null;
        proxyMgr      = null;
        cookieMgr     = null;
        authManager   = null;
        connectionMgr = null;
    }


    public static void setCacheManager (CacheManager cache) {
        cacheMgr = cache;
    }


    public static void setConnectionManager (ConnectionManager cm) {
        connectionMgr = cm;
    }


    public static ConnectionManager getConnectionManager () {
        if (connectionMgr == null) {
            connectionMgr = new ConnectionManager();
        }
        return connectionMgr;
    }


    public static CacheManager getCacheManager () {
        return cacheMgr;
    }


    public static void setAuthenticationManager (AuthenticationManager am) {
        authManager = am;
    }


    public static AuthenticationManager getAuthenticationManager () {
        return authManager;
    }


    public static void setCookieManager (CookieManager cm) {
        cookieMgr = cm;
    }


    public static CookieManager getCookieManager () {
        return cookieMgr;
    }


    public static void removeCookieManager () {
        cookieMgr = null;
    }

    public boolean usingProxy () {
        if (currentProxy == null)
            return false;
        return true;
    }


    /**
     * Must run before connect. A null proxy restores the URL's own host, using the default port
     * when the URL gives none.
     */
    public void setProxy (Proxy p) {
        if (connected)
            throw new IllegalAccessError("Already connected");
        currentProxy = p;
        if (currentProxy == null) {
            host = url.getHost();
            port = (url.getPort() < 0) ? getDefaultPort() : url.getPort();
        } else {
            host = currentProxy.getHost();
            port = currentProxy.getPort();
        }
    }


    public Proxy getProxy (){
        return currentProxy;
    }


    public static ProxyManager getProxyManager () {
        return proxyMgr;
    }


    public static void setProxyManager (ProxyManager p) {
        proxyMgr = p;
    }


    public boolean isConnected () {
        return connected;
    }


    /**
     * The user-agent is written into the shared defaults before they are cloned, so this instance
     * and all later ones carry the latest value. The proxy is chosen by the host of the URL that
     * parseUrlChain leaves as the target.
     */
    public HttpURLConnection (URL url)
    {
        super(url);

	// ice.browser.http.agent wins, then http.agent, then PRODUCT_NAME.
	String ua = Defs.sysProperty("ice.browser.http.agent");
	if (ua == null)
	    ua = Defs.sysProperty("http.agent", PRODUCT_NAME);
	defaultRequestHeaders.put("user-agent", ua);

	parseUrlChain(url);
	requestHeaders = (Hashtable) defaultRequestHeaders.clone();
	ProxyManager pm = proxyMgr;
	if (pm != null) {
	    currentProxy = pm.whatProxy(this.url.getHost());
	}
	if (currentProxy == null) {
	    host = this.url.getHost();
	    port = this.url.getPort() < 0 ? getDefaultPort() : this.url.getPort();
	} else {
	    host = currentProxy.getHost();
	    port = currentProxy.getPort();
	}
    }

    private void parseUrlChain (URL url) {
        String urlStr = url.toString();
        int index = urlStr.lastIndexOf("http://");
        int index2 = urlStr.indexOf("?");
        if (index > 0 && index2 == -1) {
            hasUrlChain = true;
            if (urlChain == null)
                urlChain = new Vector();
            urlChain.removeAllElements();
            int x = 0;
            int old_index = 0;
            while (index != -1) {
                index = urlStr.indexOf("http://", old_index + 1);
                if (index != -1) {
                    try {
                        URL u = null;
                        if (old_index != index) {
                            u = new URL(urlStr.substring(old_index, index));
			    urlChain.addElement(u);
                        }
                    } catch (Exception e) {
                    }
		    x++;
                    old_index = index;
                }

            }
            try {
                URL u = null;
                u = new URL(urlStr.substring(old_index, urlStr.length()));
                urlChain.addElement(u);
                urlChain.addElement(new URL(urlStr));
            } catch (Exception e) {
            }
            // The full URL, added last, becomes the first target, and the cut-out segments remain
            // as fallbacks.
            this.url = (URL)urlChain.elementAt(urlChain.size() - 1);
            urlChain.removeElementAt(urlChain.size() - 1);
        } else
            this.url = url;
    }

    /**
     * Runs the whole fetch if needed. On failure it returns null and keeps the exception for the
     * next getInputStream call.
     */
    public String getContentType(){
        try {
	    if (!connected)
		getInputStream();
        } catch (IOException e) {
            pendingException = e;
            return null;
        }

        int index = headerKeys.indexOf("content-type");
        if (index == -1) {
            return null;
        }

        return (String)headerValues.elementAt(index);

    }

    // Runs the code privileged and rethrows the IOException wrapped by it
    private static Object runPrivileged (BoxedCode code) throws IOException {
        try {
            return SecurityKit.doPrivileged(code);
        } catch (ProxyException e) {
            // The ProxyException carries the IOException thrown inside the privileged block, and
            // unwrapping it restores the checked type for callers.
            throw (IOException) e.getTarget();
        }
    }

    public void connect () throws IOException {
        if (connected)
            return;
        SecurityManager sm = System.getSecurityManager();
        // The check covers the target URL's host and port, not the proxy's. The port may be -1
        // when the URL gives none.
        if (sm != null)
            sm.checkConnect(url.getHost(), url.getPort());
        // Set before the host is resolved; from here on, setRequestProperty and setProxy throw
        // IllegalAccessError until disconnect clears the flag.
        connected = true;
	InetAddress a = null;
	int x = 0;

	// a chained URL falls back to the next URL of the chain while its host can't be resolved
	if (hasUrlChain) {
	    while (x == 0) {
		try {
		    if (connectionMgr == null)
			connectionMgr = new ConnectionManager();
		    a = connectionMgr.getByName(host);
		    x = 1;
		} catch (UnknownHostException ex) {
		    if (Debug.ex)
			Debug.ex(ex);
		    if (urlChain != null && urlChain.size() > 0) {
			url = (URL)urlChain.elementAt(0);
			host = url.getHost();
			urlChain.removeElementAt(0);
		    } else {
			throw ex;
		    }
		}
	    }
	    if (connectionMgr == null)
		connectionMgr = new ConnectionManager();
	    connection = connectionMgr.getConnection(this, url, a, port);
	} else {
	    if (connectionMgr == null)
		connectionMgr = new ConnectionManager();
	    // A final local copy lets the anonymous class capture the manager; it shadows the static
	    // field.
	    final ConnectionManager connectionMgr = HttpURLConnection.connectionMgr;
	    InetAddress iaddr;
	    if (!usingProxy()) {
		iaddr = connectionMgr.getByName(host);
	    } else {
		// With a proxy, name lookup runs privileged. Its IOException travels out wrapped in
		// ProxyException and is unwrapped by runPrivileged.
		java.lang.Object o = runPrivileged(new BoxedCode() {
		    public Object run() {
			try {
			    return connectionMgr.getByName(host);
			} catch (IOException e2) {
			    throw new ProxyException(e2);
			}
		    }
		});
		iaddr = (InetAddress)o;
	    }
	    connection = connectionMgr.getConnection(this, url, iaddr, port);
	}
    }

    protected Socket createSocket (InetAddress iaddr, int port)
    throws IOException {
        return internal_createSocket(iaddr, port);
    }

    /**
     * The direct path returns the manager's socket untouched. Only the privileged proxy path
     * applies the read timeout and TCP_NODELAY.
     */
    protected Socket internal_createSocket (final InetAddress iaddr, final int port)
    throws IOException {
        if (!usingProxy()) {
            if (connectionMgr == null)
                connectionMgr = new ConnectionManager();
            return connectionMgr.createSocket(iaddr, port);
        }
        Socket s = (Socket)runPrivileged(new BoxedCode(){
            public Object run(){
                try {
                    if (connectionMgr == null)
                        connectionMgr = new ConnectionManager();
                    return connectionMgr.createSocket(iaddr, port);
                } catch (IOException e2) {
                    throw new ProxyException(e2);
                }
            }
        });
	s.setSoTimeout(soTimeout);
	s.setTcpNoDelay(!nagleEnabled);
        return s;
    }


    protected int getDefaultPort () {
        if (url.getProtocol().equals("https"))
            return 443;
        return 80;
    }


    /**
     * Clearing connected lets the next pass of getInputStream change request headers again.
     */
    public void disconnect () {

        try{
            if (connection != null)
                connection.disconnect();

            if (inputStream != null){
                inputStream.close();
                inputStream = null;
            }
            connected = false;
        } catch (IOException e) {
            if (Debug.ex)
		Debug.ex(e);
        }
    }


    public InputStream getInputStream () throws IOException {

        // handleGrowth caps followed redirects at 10. badRequests caps 400 retries at 5, so at
        // most six requests are made for one 400 loop.
        boolean areWeGood = false;
        int handleGrowth = 0;
        int badRequests = 0;

	if (pendingException != null)
	    throw pendingException;
        // Repeat calls after a network fetch return the same stream. A fresh cache hit is returned
        // without being stored here, so it is looked up again on each call.
        if (inputStream != null)
            return inputStream;

        if (!doInput)
            throw new ProtocolException(
              "Cannot read from URLConnection if doInput=false (call setDoInput(true))");

        Authentication auth = null;
        Authentication pauth = null;

        areWeGood = false;
        while (!areWeGood) {
	    // Cookie errors are ignored so that the request still goes out. Cookies are applied on
	    // every pass, so a redirect target gets its own cookies.
	    if (cookieMgr != null) {
		try {
		    cookieMgr.applyAllCookies(url, this);
		} catch (Throwable t) {
		}
	    }
            if (authManager != null) {
                // Credentials are looked up once per call; auth is reset to null after a
                // cross-origin redirect so that the manager is asked again for the new URL.
                if (auth == null) {
                    auth = authManager.applyAuthentication(url, this);
                    if (auth != null && auth.giveUp()) {

                    }
                }

                // A proxy's credentials go only in Proxy-Authorization, below.
                if (auth != null && !auth.isProxyAuth()) {
                    // setRequestProperty throws while connected, so a later pass must disconnect
                    // before it sets the header.
                    if (connected)
                        disconnect();
                    setRequestProperty("Authorization", auth.getAuthString());
                }
            }
            pauth = null;
            // A route without proxy credentials, e.g. after a redirect, sends none.
            requestHeaders.remove("proxy-authorization");
            proxyAuthSent = false;
            if (currentProxy != null) {
                pauth = currentProxy.getProxyAuthentication();
                if (pauth != null) {
                    requestHeaders.put("proxy-authorization", pauth.getAuthString());
                    proxyAuthSent = true;
                }
            }

            {
                // A fresh entry is returned without network access; a stale one only adds
                // If-None-Match or If-Modified-Since to this request.
                InputStream ret = tryCache();
                if (ret != null)
                    return ret;
            }
            connect();
            if (connection != null) {
                inputStream = connection.getInputStream(this);
            }
            // A 304 answering the validator that tryCache queued in this same pass is served from
            // cachedObject.
            if (responseCode == HTTP_NOT_MODIFIED && cachedObject != null) {
                // The empty 304 body is closed and the stored body is served in its place.
                if (inputStream != null)
                    inputStream.close();
                inputStream = useCachedObject();
                return inputStream;

            } else if (responseCode == HTTP_FORBIDDEN) {
                throw new ForbiddenException("Server refuses to serve document");

            } else if (responseCode == HTTP_NOT_FOUND) {
                // A 404 reaches the caller as a readable page only when content-type is exactly
                // text/html, case-insensitively. "text/html; charset=utf-8" does not match, so it
                // throws.
                int index = headerKeys.indexOf("content-type");
                if (index == -1)
                    throw new URLNotFoundException("Document not found on server");
                else if (!"text/html".equalsIgnoreCase((String)headerValues.elementAt(index)))
                    throw new URLNotFoundException("Document not found on server");
            }

            // Hundreds digit of the status, for example 302 gives 3.
            int rcode = responseCode / 100;
            // On a chained URL, any status other than 200, a 3xx or 400 moves to the next chain
            // entry, for example a 500 or a text/html 404. Once the chain is empty, the response
            // is handled normally.
            if (hasUrlChain && responseCode != HTTP_OK && rcode != 3 &&
                responseCode != HTTP_BAD_REQUEST) {
                if (urlChain.size() > 0) {
                    url = (URL)urlChain.elementAt(0);
                    urlChain.removeElementAt(0);
                    headerKeys.removeAllElements();
                    headerValues.removeAllElements();
                    ProxyManager pm = proxyMgr;
                    if (pm != null) {
                        currentProxy = pm.whatProxy(url.getHost());
                    }
                    if (currentProxy == null) {
                        host = url.getHost();
                        port = (url.getPort() < 0) ? getDefaultPort() : url.getPort();
                    } else {
                        host = currentProxy.getHost();
                        port = currentProxy.getPort();
                    }
                    // Reached only when a proxy reports -1 as its port.
                    if (port == -1)

                        port = 80;
                    disconnect();
                    // the next part of the chain is asked for in a new pass
                    continue;
                }
            }

            // A 200 reached with proxy credentials confirms them, completing the unconfirmed state
            // set after a 407.
            if (responseCode == HTTP_OK && proxyAuthSent) {
                proxyAuthSent = false;
                if (pauth != null)
                    pauth.setConfirmed(true);
            }
	    if (cookieMgr != null) {
		cookieMgr.extractAllCookies(url, this);
	    }

            // Working copy of the status: a Refresh header can turn it into 301 while responseCode
            // keeps the server's value.
            int rc = responseCode;

            // A 400 is resent on a fresh connection up to five times before it is returned.
            if (responseCode == HTTP_BAD_REQUEST && badRequests < 5) {
                badRequestRetry = true;
                badRequests++;
                headerKeys.removeAllElements();
                headerValues.removeAllElements();
                disconnect();
                continue;
            }
                // A bare positive number such as "5" is a timed reload, not a redirect. "0;
                // url=/next" fails to parse as a number, so it is treated as a redirect, and the
                // text after '=' becomes the Location "/next".
                String refresh = getHeaderField("refresh");
                if (refresh != null) {
                    boolean refreshRedirect = true;
                     try {
                         int time = Integer.parseInt(refresh);
                         if (time > 0) {
                            refreshRedirect = false;
                         }
                     } catch (NumberFormatException e) {
                     }


                    if (refreshRedirect) {
                        rc = HTTP_MOVED_PERM;
                        refresh = refresh.substring(refresh.indexOf('=') + 1);
                        String locationStr = "Location:" + refresh;
			// The header is appended, and getHeaderField returns the first match, so a Location
			// already sent by the server takes precedence.
			parseHeaderLine(locationStr);
                    }
                }
            // 300 to 305 except 304 count as redirects, and only while followRedirects is on.
            if (rc >= 300 && rc <= 305 && rc != HTTP_NOT_MODIFIED && followRedirects) {
                String target = getHeaderField("Location");
                // After 10 redirects, or with no Location header, the loop ends and the 3xx
                // response itself is returned.
                if (target != null && handleGrowth < 10) {
                    URL previous = url;
                    try {
                        try {
                        // Only spaces are escaped before the target is resolved against the
                        // current URL.
                        if (target.indexOf(" ") != -1) {
                            target = encode(target);
                        }
                        url = new URL(getURL(), target);
                        }
                        catch (MalformedURLException ee) {
                            try {
                            String base = url.toString();
                            base = base.substring(0, base.indexOf("?"));
                            base = base.substring(0, base.lastIndexOf("/") + 1);
                            base += target;
                            url = new URL(base);
                            }catch (Exception ex) {
                                throw ee;
                            }
                        }

                        // Credentials are not carried to another scheme, host or port; both
                        // spellings of the header are removed.
                        if (!sameOrigin(previous, url)) {
                            requestHeaders.remove("authorization");
                            requestHeaders.remove("Authorization");
                            auth = null;
                        }

                        ProxyManager pm = proxyMgr;
                        if (pm != null) {
                            currentProxy = pm.whatProxy(url.getHost());
                        }
                        if (currentProxy == null) {
                            host = url.getHost();
                            port = (url.getPort() < 0) ? getDefaultPort() : url.getPort();
                            // getDefaultPort can be overridden. If it yields 443 for a plain http
                            // URL without a port, 80 is used instead.
                            if (url.getPort() == -1 && "http".equals(url.getProtocol()) && port == 443)
                                port = 80;
                        } else {
                            host = currentProxy.getHost();
                            port = currentProxy.getPort();
                        }
                        if (port == -1)
                            port = 80;

                        // The old response's headers are cleared so that they do not mix with the
                        // next one, and disconnecting allows headers to be changed.
                        headerKeys.removeAllElements();
                        headerValues.removeAllElements();
                        disconnect();

                        // 301, 302 and 303 continue as a bodyless GET. Body headers in each
                        // spelling are dropped, and so are cookies, which the next pass reapplies
                        // for the new URL.
                        if (rc == HTTP_MOVED_PERM | rc == HTTP_MOVED_TEMP
                                || rc == HTTP_SEE_OTHER) {
			    requestBody = null;
			    wasPosted = false;
			    method = "GET";
			    requestHeaders.remove("content-length");
			    requestHeaders.remove("Content-Length");
			    requestHeaders.remove("Content-length");
			    requestHeaders.remove("content-type");
			    requestHeaders.remove("Content-Type");
			    requestHeaders.remove("Content-type");
			    requestHeaders.remove("Cookie");
			    requestHeaders.remove("cookie");
                        }

                        handleGrowth++;
                    } catch (MalformedURLException ex) {
                        areWeGood = true;
                    }
                } else {
                    areWeGood = true;
                }
            } else {
                areWeGood = true;
            }

            // The rejected credentials are discarded and new ones are built from the challenge.
            // For a 407 they are stored on the proxy as unconfirmed, and the request is retried
            // unless the manager gives up.
            if (rc == HTTP_UNAUTHORIZED || rc == HTTP_PROXY_AUTH) {
                if (authManager != null) {
		    authManager.removeBadAuthentication(auth);
                    auth = authManager.extractAuthentication(url, this);
                    // null: no challenge to answer, so the 401 or 407 page is returned.
                    if ((rc == HTTP_PROXY_AUTH)
			 && currentProxy != null && auth != null) {
                        currentProxy.setProxyAuthentication(auth);
                        auth.setConfirmed(false);
                    }
                    if (auth != null && !auth.giveUp()) {
                        areWeGood = false;
                        headerKeys.removeAllElements();
                        headerValues.removeAllElements();
                        disconnect();
                    } else {
			authManager.removeAuthentication(auth);
                        areWeGood = true;
                    }
                }
            } else {
                // auth is only non-null when an authentication manager supplied it, so a
                // non-challenge response acknowledges the credentials that were sent.
                if (auth != null) {
                    authManager.acknowledgeAuthentication(auth);
                }
            }
        }
        return inputStream;

    }

    /**
     * Returns a stored body with its headers and a synthetic 200 OK when the entry is usable.
     * Otherwise it queues a validator, preferring the etag and else using If-Modified-Since when a
     * last-modified value exists.
     */
    private InputStream tryCache() {
        if (cacheMgr != null){
            // Reset on every pass, so it is null when no entry exists.
            cachedObject = cacheMgr.getCachedObject(url, this);
            if (cachedObject != null){
                if (cachedObject.isFresh()){
                    ByteArrayInputStream in = new ByteArrayInputStream(cachedObject.data);
                    for(int i=0;i<cachedObject.headerKeys.length;i++)
                        parseHeaderLine(cachedObject.headerKeys[i]+":"+cachedObject.headers[i]);
                    responseCode = HTTP_OK;
                    responseMessage = "OK";
                    return in;
                } else {
                    String etag = cachedObject.getHeader("etag");
                    if (etag != null){
                        requestHeaders.put("If-None-Match", etag);
                    } else {
                        String li = cachedObject.getHeader("Last-modified");
                        if (li != null)
                            requestHeaders.put("If-Modified-Since", li);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Used after a 304. The 304's own headers stay first and the stored ones are appended, so
     * getHeaderField's first match prefers the 304's value for a name present in both.
     */
    private InputStream useCachedObject(){
        cachedObject.setRecieved(System.currentTimeMillis());
        // A 304 need not repeat Last-Modified; the stored value is kept then.
        Date lastModified = Util.parseDate(this.getHeaderField("Last-Modified"));
        if (lastModified != null)
            cachedObject.setLastModified(lastModified.getTime());
        ByteArrayInputStream in = new ByteArrayInputStream(cachedObject.data);
        for(int i=0;i<cachedObject.headerKeys.length;i++)
            parseHeaderLine(cachedObject.headerKeys[i]+":"+cachedObject.headers[i]);
        responseCode = HTTP_OK;
        responseMessage = "OK";
        return in;
    }

    public OutputStream getOutputStream () throws IOException {
        if (!doOutput)
            throw new ProtocolException(
              "cannot write to a URLConnection if " +
              "doOutput=false - call setDoOutput(true)");

        // The method becomes POST even when the call then fails because input was already read.
        method = "POST";
        if (inputStream != null)
            throw new ProtocolException(
              "Cannot write output after reading input.");

        // The body is only buffered here; it is sent with the request, and repeated calls return
        // the same buffer.
        connect();
        if (requestBody == null)
            requestBody = new ByteArrayOutputStream();
        wasPosted = true;
        return requestBody;
    }

    public InputStream getErrorStream () {
       if (errorAvailable && connected && errorStatus) {
            return inputStream;
       }
       return null;
    }


    /**
     * Keys are lower-cased, so "Authorization" and "authorization" address one entry.
     * IllegalAccessError is an Error, not an IOException.
     */
    public void setRequestProperty (String field, String newValue) {

        if (connected)
            throw new IllegalAccessError("Already connected");

	requestHeaders.put(field.toLowerCase(), newValue);
    }


    /**
     * The date is formatted in GMT with the shared format.
     */
    public void setRequestProperty (String field, Date newDate) {
        if (connected)
            throw new IllegalAccessError("Already connected");
        String date;
        synchronized (dateFormat) {
            date = dateFormat.format(newDate);
        }
        requestHeaders.put(field.toLowerCase(), date);
    }


    /**
     * Lookups are lower-cased too, so mixed-case keys that writeRequest adds, such as
     * "Content-length", are not found here.
     */
    public String getRequestProperty (String field) {
	return (String)requestHeaders.get(field.toLowerCase());
    }


    /**
     * Only connections constructed after this call see the new default, because the constructor
     * clones the table.
     */
    public static void setDefaultRequestProperty (String field, String newValue) {
	defaultRequestHeaders.put(field.toLowerCase(), newValue);
    }


    public static String getDefaultRequestProperty (String field) {
	return (String) defaultRequestHeaders.get(field.toLowerCase());
    }


    /**
     * Both the inherited field and the request header are set, the header as a GMT date string.
     */
    public void setIfModifiedSince (long newValue) {
        if (connected)
            throw new IllegalAccessError("Already connected");
        ifModifiedSince = newValue;
        String date;
        synchronized (dateFormat) {
            date = dateFormat.format(new Date(ifModifiedSince));
        }
        setRequestProperty("if-modified-since", date);
    }



    /**
     * A failed connect is swallowed. The name is lower-cased and the first matching header is
     * returned.
     */
    public String getHeaderField (String name) {
        if (!connected){
            try {
                connect();
            } catch (IOException e) {
            }
        }

        int index = headerKeys.indexOf(name.toLowerCase());
        if (index > -1)
            return (String)headerValues.elementAt(index);
        return null;
    }


    public int getHeaderCount () {
        return headerKeys.size();
    }


    /**
     * Positions include the "statusline" entry when a status line was parsed. A negative n makes
     * the Vector throw.
     */
    public String getHeaderField (int n) {
        if (n >= headerValues.size())
            return null;
        return (String)headerValues.elementAt(n);
    }


    public String getHeaderFieldKey (int n) {
        if (n >= headerKeys.size())
            return null;
        return (String)headerKeys.elementAt(n);
    }


    /**
     * The same permission check as the JDK's setter; the flag is static, so it applies to every
     * instance.
     */
    static public void setFollowRedirects (boolean newValue) {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
            sm.checkSetFactory();
        followRedirects = newValue;
    }


    static public boolean getFollowRedirects () {
        return followRedirects;
    }

    /**
     * Builds the request line, Host line, headers and body as one byte array. An IOException
     * escapes unchecked through rethrow because this method declares none.
     */
    void writeRequest (OutputStream out) {
      try {
        boolean tunneling = false;

        // HTTPS or a tunnelling proxy gets a path-only request line; a plain proxy gets the
        // absolute URL.
        if (currentProxy != null)
            tunneling = currentProxy.isTunneling();
        if (url.getProtocol().equals("https"))
            tunneling = true;

        StringBuffer request = new StringBuffer();

        if (currentProxy != null && !tunneling) {
            String u = url.toString();
            if (u.indexOf(" ") != -1) {
                u = encode(u);
            }

            if (httpVersion == 10)
                request.append(method+" "+u+" HTTP/1.0\r\n");
            else
                request.append(method+" "+u+" HTTP/1.1\r\n");
        } else {
            // An empty path is sent as "/", and url is updated to match.
            String u = url.getFile();
            if ("".equals(u)) {
                u = "/";
                try {
                    url = new URL(url, u);
                } catch (MalformedURLException ee) {
                }
            } else if (u.indexOf(" ") != -1) {
                u = encode(u);
            }

            // HTTPS requests always declare HTTP/1.0.
            if (httpVersion == 10 || url.getProtocol().equals("https"))
                request.append(method+" "+u+" HTTP/1.0\r\n");
            else
                request.append(method+" "+u+" HTTP/1.1\r\n");

        }

        if (url.getPort()!=80 && url.getPort() >= 0){
            request.append("Host: "+url.getHost()+":"+
                    ((url.getPort() < 0) ? getDefaultPort() : url.getPort()) +
                    "\r\n");
        } else {
            request.append("Host: "+url.getHost()+"\r\n");
        }

        byte[] bb = null;
        // Content-length is derived from the buffered body. A content type is guessed from its
        // first bytes only when neither spelling was set.
        if (requestBody != null) {
            bb = requestBody.toByteArray();
            requestHeaders.put("Content-length", String.valueOf(bb.length));
            if (requestHeaders.get("content-type") == null &&
              requestHeaders.get("Content-type") == null){
                String cti = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bb));
                if (cti != null)
                    requestHeaders.put("Content-type", cti);

            }
        }



        // HTTP/1.1 without persistence and every HTTPS request send Connection: Close. Persistent
        // non-HTTPS requests send Keep-Alive, on Proxy-Connection when a proxy is used.
        if (httpVersion != 10 && !isPersistent)
            requestHeaders.put("Connection", "Close");

        if (url.getProtocol().equals("https"))
            requestHeaders.put("Connection", "Close");

        if (isPersistent && !url.getProtocol().equals("https")) {
            if (currentProxy != null)
                requestHeaders.put("Proxy-Connection", "Keep-Alive");
            else
                requestHeaders.put("Connection", "Keep-Alive");
        }
        requestHeaders.put("Accept", "*/*");

        String key;
        String value;
        // Headers come out in Hashtable order, not insertion order, and the lower-case "cookie"
        // key is written as "Cookie".
        Enumeration kv = requestHeaders.keys();
        while (kv.hasMoreElements()) {
            key = (String) kv.nextElement();
            value = (String) requestHeaders.get(key);
            if (key.equals("cookie"))
                request.append("Cookie: " + value +"\r\n");
            else
                request.append(key + ": " + value + "\r\n");
        }
        request.append("\r\n");

        // String.getBytes() uses the platform default charset.
        byte[] b = request.toString().getBytes();

        // The body follows the blank line and is terminated with CR LF (13, 10).
        if (requestBody != null) {
            byte[] tb = b;
            b = new byte[b.length + bb.length + 2];
            System.arraycopy(tb, 0, b, 0, tb.length);
            System.arraycopy(bb, 0, b, tb.length, bb.length);
            b[b.length - 2] = 13;
            b[b.length - 1] = 10;
        }
        out.write(b, 0, b.length);
      } catch (IOException e) {
        throw rethrow(e);
      }
    }


    public boolean wasPosted () {
        return wasPosted;
    }


    /**
     * Example "HTTP/1.1 404 Not Found": major 1, minor 1, code 4*100+0*10+4 = 404, and the message
     * from index 13 is "Not Found". A line too short for its digits throws
     * StringIndexOutOfBoundsException.
     */
    void parseStatusLine (String line) throws ProtocolException {
        String statline = line;

        char ch;
        int index = 5;
        int count = 0;

        if (!statline.startsWith("HTTP/"))
            throw new ProtocolException("Wrong status line: http version missing");
        while (Character.isDigit(ch = statline.charAt(index++)))
            count = count * 10 + Integer.parseInt(new Character(ch).toString());
        httpMajor = count;

        if (ch != '.')
            throw new ProtocolException("Wrong status line: wrong http version");

        count = 0;
        while (Character.isDigit(ch = statline.charAt(index++)))
            count = count * 10 + Integer.parseInt(new Character(ch).toString());
        httpMinor = count;

        if (ch != ' ')
            throw new ProtocolException("Wrong status line: wrong http version");

        responseCode = 0;

        try {
            responseCode = Integer.parseInt(new Character(ch = statline.charAt(index++)).toString()) * 100;
            // At this point only the hundreds digit is counted, so 400 or 500 here means any 4xx
            // or 5xx status.
            if (responseCode == HTTP_BAD_REQUEST || responseCode == HTTP_INTERNAL_ERROR)
                errorStatus = true;
            responseCode += Integer.parseInt(new Character(ch = statline.charAt(index++)).toString()) * 10;
            responseCode += Integer.parseInt(new Character(ch = statline.charAt(index++)).toString());
        } catch (NumberFormatException e) {
            throw new ProtocolException("Wrong status line: wrong status code");
        }

        // The separator is checked only when more than one character follows the code; "HTTP/1.0
        // 200" gives an empty message.
        if (statline.length() > (index + 1) && (ch = statline.charAt(index++)) != ' ')
            throw new ProtocolException("Wrong status line: wrong status code");

        responseMessage = statline.substring(index,statline.length()).trim();

        // A later status line replaces the stored one in place. After the header vectors are
        // cleared, a fresh "statusline" entry is added.
        if (statusLineSet && headerKeys.size() > 0){
            headerValues.setElementAt(line,statusLineIndex);
        } else {
            headerKeys.addElement("statusline");
            headerValues.addElement(line);
            statusLineSet = true;
            statusLineIndex = headerKeys.indexOf("statusline");
        }
    }

    /**
     * Tracks whether, and at which header position, the status line is stored.
     */
    boolean statusLineSet = false;
    int statusLineIndex = -1;

    public boolean parseHeaderLine  (String line){
        int qi = line.indexOf(":");
        if (qi > 0) {
            if (shouldAddHeader(line.substring(0, qi).trim().toLowerCase(),
                line.substring(qi + 1).trim())) {
                headerKeys.addElement(line.substring(0, qi).trim().toLowerCase());
                headerValues.addElement(line.substring(qi + 1).trim());
            }
            return true;
        }
        return false;
    }

    /**
     * A second content-type overwrites the first in place. An empty first content-type is stored
     * as "unknown/unknown". In both cases false tells the caller not to append.
     */
    private boolean shouldAddHeader(String key, String value){
        if ("content-type".equalsIgnoreCase(key) &&
                headerKeys.indexOf("content-type") != -1) {
            int in = headerKeys.indexOf("content-type");
            int is = headerValues.indexOf(getHeaderField("content-type"));
            headerKeys.setElementAt(key, in);
            headerValues.setElementAt(value, is);
            return false;
        } else if ("".equals(value) && "content-type".equalsIgnoreCase(key)) {
            headerKeys.addElement("content-type");
            headerValues.addElement("unknown/unknown");
            return false;
        }
        return true;
    }


    /**
     * Does nothing without a cookie manager; a string that parses to null is ignored.
     */
    public static void hidden_addCookie (URL url, String cookieString) {
        CookieManager cm = cookieMgr;
        if (cm != null) {
            Cookie nc = Cookie.parseFromString(url, cookieString);
            if (Debug.trace)
                Debug.trace("Cookie(" + url + ")=" + nc);
            if (nc != null) {
                cm.addCookie(nc);
            }
        }
    }


    private static boolean sameOrigin(URL a, URL b) {
        int pa = (a.getPort() < 0) ? a.getDefaultPort() : a.getPort();
        int pb = (b.getPort() < 0) ? b.getDefaultPort() : b.getPort();
        return a.getProtocol().equalsIgnoreCase(b.getProtocol())
            && a.getHost().equalsIgnoreCase(b.getHost())
            && pa == pb;
    }


    /**
     * Only spaces are escaped, as %20; every other character is copied unchanged.
     */
    private static String encode(String url) {
        int max = url.length();
        StringBuffer file = new StringBuffer();
        for (int i = 0; i < max; i++) {
            char c1 = url.charAt(i);
            if (c1 == ' ') {
                file.append("%20");
            } else {
                file.append(c1);
            }
        }
        return file.toString();
    }

    // Throws a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original exception propagates unchanged. The RuntimeException
        // return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
