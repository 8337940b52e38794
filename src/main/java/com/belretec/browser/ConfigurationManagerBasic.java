/*
 * Mirrors the public methods of ConfigurationManager, with its own lazily created shared instance.
 * configureAll still calls every step in the same order, but only the memory manager and SSL steps
 * do any work, through the same reflective class lookups. listCookies answers null, the value
 * ConfigurationManager gives when it has no cookie manager.
 */
package com.belretec.browser;

import java.beans.PropertyChangeEvent;
import java.beans.VetoableChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
    Minimal configuration manager: only the memory manager and SSL are
    configured; the other operations do nothing.
*/

public class ConfigurationManagerBasic implements VetoableChangeListener {


    private boolean m_streamsAreConfigured = false; 
    private static ConfigurationManagerBasic m_instance = null;
    
    private ConfigurationManagerBasic() {
    }

    public static ConfigurationManagerBasic getInstance() {
	if (m_instance == null) {
	    m_instance = new ConfigurationManagerBasic();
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

    /**
     * Skips the step when either memory manager class is absent, and ignores any reflection
     * failure.
     */
    public void configureMemoryManager() {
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
    }

    public void configureSSL() {
        // isSSLEnabled checks that both SSL classes load, so the lookup on the next line finds the
        // class.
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

    /**
     * True only when both the certificate listener class and the socket class are on the
     * classpath.
     */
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
    }

    public void configureStreamHandling() {
    }

    public void configureAuthentication() {
    }

    public void configureProxy() {
    }

    public void clearCache() {
    }

    public void writeCookies() {
    }

    public void clearCookies()
    {
    }

    public String[] listCookies()
    {
	// Null here means there is no cookie list, as from ConfigurationManager without a cookie
	// manager.
	return null;
    }

    /**
     * Class probe that returns null when the name cannot be loaded.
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
     * Empty, so it never vetoes and saves nothing.
     */
    public void vetoableChange(PropertyChangeEvent event) {
    }
}
