/*
 * Sets up the networking layer through one shared instance. configureAll runs, in order: the
 * memory manager, a memory cache, the http and https stream handlers, persisted cookies, an
 * authentication manager, a proxy manager and SSL secure random. The cookie, proxy and cache
 * managers it creates are kept in fields so clearCache, writeCookies, clearCookies and listCookies
 * can act on them later. Optional library classes are probed by name through tryClass, and the
 * steps that rely on reflection or files give up silently when a class, method or file is missing.
 */
package com.belretec.browser;

import ice.net.AuthenticationManager;
import ice.net.Cache;
import ice.net.CacheManager;
import ice.net.Cookie;
import ice.net.CookieManager;
import ice.net.HttpURLConnection;
import ice.net.MemoryCache;
import ice.net.ProxyManager;
import ice.storm.ImageCache;
import ice.util.net.URLStreamHandlerFactory;

import java.beans.PropertyChangeEvent;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

/*
    Basic class to configure and manage the cache and cookie microprotocols.
*/

public class ConfigurationManager implements VetoableChangeListener {

    private CookieManager m_cookieManager;
    private ProxyManager m_proxyManager;
    private CacheManager m_cacheManager;
    private boolean m_streamsAreConfigured = false; //also automatically false
    private static ConfigurationManager m_instance = null;
    
    private ConfigurationManager() {
    }

    public static ConfigurationManager getInstance() {
	if (m_instance == null) {
	    m_instance = new ConfigurationManager();
	}
	return m_instance;
    }

    public void configureAll() {
	configureMemoryManager();
	configureCache();
	configureStreamHandling();
	configureCookies();
	configureAuthentication();
	configureProxy();
	configureSSL();
    }

    public void configureMemoryManager() {
	// Both classes are looked up by name, and the step is skipped if either is absent; otherwise a
	// new manager instance is passed to setInstance, and any reflection failure is ignored.
	Class managerClass = tryClass("ice.util.UGLMemoryManager");
	Class memoryManagerClass = tryClass("ice.util.MemoryManager");
	if ((managerClass == null) || (memoryManagerClass == null)) {
	    return;
	}
	try {
	    Method m = managerClass.getMethod("setInstance",
			new Class[]{memoryManagerClass});
	    m.invoke(managerClass, new Object[]{
		managerClass.newInstance()});
	} catch (NoSuchMethodException e) {
	    return;
	} catch (IllegalAccessException e) {
	    return;
	} catch (IllegalArgumentException e) {
	    return;
	} catch (InvocationTargetException e) {
	    return;
	} catch (InstantiationException e) {
	    return;
	}
    }

    public void configureCache() {
	// Runs only once, so later calls keep the existing cache manager; the memory cache gets a
	// maximum size of 500000, in the cache library's units, before it is installed on
	// HttpURLConnection.
	if (m_cacheManager == null) {
	    m_cacheManager = new CacheManager();
	    Cache mc = new MemoryCache();
	    mc.setMaxSize(500000);
	    m_cacheManager.addCache(mc);
	    m_cacheManager.useCache(true);
	    HttpURLConnection.setCacheManager(m_cacheManager);
	}
    }

    public void configureSSL() {
        // setUseSecureRandom is called with true only when both SSL classes load; reflection
        // errors end the step quietly.
        if (isSSLEnabled()) {
	    try {
		Method m = tryClass("ice.ssl.SSLSocket").getMethod("setUseSecureRandom", new Class[]{Boolean.TYPE});
		m.invoke(m, new Object[]{new Boolean(true)});
	    } catch (NoSuchMethodException e) {
		return;
	    } catch (IllegalAccessException e) {
		return;
	    } catch (IllegalArgumentException e) {
		return;
	    } catch (InvocationTargetException e) {
		return;
	    }
	}
    }

    public boolean isSSLEnabled() {
	boolean enabled = false;
	Class certificateListenerClass =
		tryClass("ice.ssl.CertificateListener");
	Class sslSocketClass =
		tryClass("ice.ssl.SSLSocket");
	if ((certificateListenerClass != null) &&
			(sslSocketClass != null)) {
	    enabled = true;
	}
	return enabled;
    }


    public void configureCookies() {
	if (m_cookieManager == null) {
	    // Cookies are managed only when the preference value is 2; otherwise no cookie manager
	    // exists, and the other cookie methods do nothing.
	    if (Preferences.getInstance().getCookieHandling() == 2) {
		m_cookieManager = new CookieManager();
		// Registering as a vetoable listener lets vetoableChange save the file after each cookie
		// change.
		m_cookieManager.addVetoableChangeListener(this);
		try {
		    File cookieFile;
		    File cookieDir=new File(System.getProperty("user.home"));
		    // The cookie file lives in the home directory, or in the working directory when home
		    // does not exist; writeCookies uses the same rule, so both touch one file.
		    if(!cookieDir.exists())
			cookieDir=new File(System.getProperty("user.dir"));
		    cookieFile=new File(cookieDir, "cookies");
			FileInputStream fis =
			    new FileInputStream(cookieFile);
			try {
			ObjectInputStream p =
			    new ObjectInputStream(fis);

			m_cookieManager.readCookies(p);
			} finally {
			    fis.close();
			}
		    } catch (Exception e) {
		    }
		    // This is reached even when reading failed, such as when no file exists yet, so the
		    // manager starts empty but is still installed.
		    ice.net.HttpURLConnection.setCookieManager(m_cookieManager);
		}
	}
    }

    public void configureStreamHandling() {
	if (!m_streamsAreConfigured) {
        URLStreamHandlerFactory.addStreamHandler("http", "ice.net.HttpURLStreamHandler");
	URLStreamHandlerFactory.addStreamHandler("https", "ice.net.HttpsURLStreamHandler");

	    URLStreamHandlerFactory factory = new URLStreamHandlerFactory();
	    // setURLStreamHandlerFactory throws an Error when this JVM already has a factory; catching
	    // it lets repeated setup continue.
	    try {
                URL.setURLStreamHandlerFactory(factory);
	    } catch (Error e) {
		// already set
	    }
	}
    }

    public void configureAuthentication() {
	// An existing authentication manager is kept.
	if (null == HttpURLConnection.getAuthenticationManager()) {
	    AuthenticationManager authMgr = new AuthenticationManager();
	    HttpURLConnection.setAuthenticationManager(authMgr);
	}
    }

    public void configureProxy() {
	// Each call builds a new proxy manager and replaces the one installed before.
	m_proxyManager = new ProxyManager();
	m_proxyManager.setProxyUse(true);
	HttpURLConnection.setProxyManager(m_proxyManager);
    }

    /**
     * Clears the network caches when they are configured, and always flushes the shared image
     * cache if one exists.
     */
    public void clearCache() {
	if (m_cacheManager != null) {
	    m_cacheManager.clearAllCaches();
	}
	ImageCache cache = ImageCache.getInstance();
	if (cache != null) {
	    cache.flushImages(true);
	}
    }

    public void writeCookies() {
	if (m_cookieManager != null)
	{
	    try {
		File cookieFile;
		File cookieDir=new File(System.getProperty("user.home"));
		if(!cookieDir.exists())
		    cookieDir=new File(System.getProperty("user.dir"));
		cookieFile=new File(cookieDir, "cookies");
		// Overwrites the cookie file with the manager's serialized cookies; failures are ignored,
		// leaving whatever the stream had already written.
		FileOutputStream fos = new FileOutputStream(cookieFile);
		try {
		ObjectOutputStream p = new ObjectOutputStream(fos);
		m_cookieManager.writeCookies(p);
		p.flush();
		} finally {
		    fos.close();
		}
	    } catch (Exception e) {
	    }
	}
    }

    public void clearCookies()
    {
	if (m_cookieManager != null)
	{
	    m_cookieManager.removeAllCookies();
	    // Saving right away makes the emptied cookie set persist.
	    writeCookies();
	}
    }

    public String[] listCookies()
    {
	String[] cookies = null;

	if (m_cookieManager != null)
	{
	    Cookie[] allCookies = m_cookieManager.getAllCookies();
	    // Null both when there is no cookie manager and when it reports no cookies; otherwise one
	    // string per cookie, in the manager's order.
	    if (allCookies == null) return null;
	    cookies = new String[allCookies.length];
	    for (int i=0; i < allCookies.length; i++)
		cookies[i] = allCookies[i].toString();
	}
	return cookies;
    }

    /**
     * Returns null instead of throwing when the class is not on the classpath.
     */
    private static Class tryClass(String name) {
	Class myClass = null;
	try {
	    myClass = Class.forName(name);
	} catch (ClassNotFoundException e) {
	    // Just return null
	}
	return myClass;
    }

    /**
     * Never vetoes. It only saves the cookie file whenever the new value is a Cookie; the save
     * waits on the event queue until the cookie manager has made the change asked about here.
     */
    public void vetoableChange(PropertyChangeEvent event) {
	if (event.getNewValue() instanceof Cookie) {
	    java.awt.EventQueue.invokeLater(new Runnable() {
		public void run() {
		    writeCookies();
		}
	    });
	}
    }
}
