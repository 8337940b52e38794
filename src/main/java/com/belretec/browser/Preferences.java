/*
 * Holds user settings in a lazily created singleton, saved with Java serialization to a file named
 * "ibprefs" in user.home, or in user.dir when user.home does not exist. getInstance loads the file
 * on first use, and any failure to load gives default settings. Setters mark the object modified,
 * and write saves only when modified or when no file exists yet. setAllProps copies the proxy,
 * emulation and memory settings into system properties for the engine and networking code to read.
 */
package com.belretec.browser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

public class Preferences implements Serializable {

    private   static String HOME_DEF = "http://www.homepage.example";
    private   static String SEARCH_DEF = "http://www.google.com";
    /**
     * Same value as ALWAYS, and also the fallback for any unknown cookie setting.
     */
    private   static int COOKIE_DEF = 2;

    private   String home = HOME_DEF;
    private   String search = SEARCH_DEF;
    private   boolean animate = true;
    private   int cookieHandling = COOKIE_DEF;
    private   boolean useProxy = false;
    private   boolean m_loadImages = true;
    private   String proxyHost, proxyPort;
    /**
     * Only "ns6" and "ie" are known to setEmulationProps; any other value clears the emulation
     * properties.
     */
    private   String EMULATION_DEF = "ie";
    private   String m_appName = EMULATION_DEF;


    /**
     * Set only while the proxy is in use.
     */
    private String[] noProxies;

    /**
     * Static, so it is not part of the serialized form.
     */
    private static Preferences instance;

    /**
     * Fixed so a saved file stays readable; a mismatched stream fails in read() and yields
     * defaults.
     */
    static final long serialVersionUID = -3244117421415115130L;

    /**
     * Never returns null, because read() assigns an instance on every path.
     */
    public static Preferences getInstance() {
        if (instance == null) {
            Preferences.read();
        }
        return instance;
    }

    /**
     * Saves only when something changed or the file is missing. A failed save sets the flag again,
     * so the next call retries.
     */
    public synchronized void write(){
        File f = new File(System.getProperty("user.home"));
        if (!f.exists()) {
            f = new File(System.getProperty("user.dir"));
        }
        File file = new File(f,"ibprefs");

        if (isModified || !file.exists()) {
            isModified = false;
            try (FileOutputStream fos = new FileOutputStream(file);
                 ObjectOutputStream s = new ObjectOutputStream(fos)) {
                s.writeObject(this);
            }
            catch (Exception ex) {
                isModified = true;
            }
        }

    }

    /**
     * Any exception (missing file, bad stream, wrong class) replaces the settings with a fresh
     * default object.
     */
    private static synchronized void read(){
        try {
            File f = new File(System.getProperty("user.home"));
            if (!f.exists()) {
                f = new File(System.getProperty("user.dir"));
            }
            File file = new File(f,"ibprefs");

            try (FileInputStream fis = new FileInputStream(file);
                 ObjectInputStream st = new ObjectInputStream(fis)) {
                instance = (Preferences) st.readObject();
            }

        }catch(Exception ex) {
            instance = new Preferences();
        }
    }

    /**
     * Cleared just before writeObject, so a reloaded copy starts out unmodified.
     */
    private boolean isModified = false;

    public boolean isModified(){
        return isModified;
    }

    public void setHomePage(String url){
        if (url == null || url.equals(home)) {
            if (home == null) {
                home = HOME_DEF;
                isModified = true;
            }
            return;
        }
        if (url.startsWith("www.")) {
            home = "http://"+url;
        }else {
            home = url;
        }
        isModified = true;
    }

    public String getHomePage() {
        return home != null ? home : HOME_DEF;
    }

    /**
     * Same rules as setHomePage.
     */
    public void setSearchPage(String url){
        if (url == null || url.equals(search)) {
            if (search == null) {
                search = SEARCH_DEF;
                isModified = true;
            }
            return;
        }
        if (url.startsWith("www.")) {
            search = "http://"+url;
        }else {
            search = url;
        }
        isModified = true;
    }

    public String getSearchPage() {
        return search != null ? search : SEARCH_DEF;
    }


    public void setGifAnimation(boolean set){
        if (set != animate) {
            animate = set;
            isModified = true;
        }
    }

    public boolean isGifAnimation() {
        return animate;
    }


    /**
     * getCookieHandling returns only these two values; any other stored value, such as 3, reads
     * back as ALWAYS.
     */
    public  static final int ALWAYS = 2;
    public  static final int NEVER = 4;



    /**
     * Stores any value and always marks the settings modified; it is range-checked only when read.
     */
    public void setCookieHandling(int flag){
        cookieHandling = flag;
        isModified = true;
    }

    public int getCookieHandling() {
        return cookieHandling == NEVER || cookieHandling == ALWAYS ? cookieHandling : COOKIE_DEF;
    }


    public boolean isUsingProxy() {
        return useProxy;
    }

    public void setUsingProxy(boolean set) {
        if (set != useProxy) {
            useProxy = set;
            isModified = true;
        }
    }

    public void setAppName(String appName) {
        m_appName= appName;
        isModified = true;
    }

    public String getAppName() {
      return m_appName;
    }

    /**
     * Returns null while the proxy is off, though the stored host is kept.
     */
    public String getProxyHost() {
        return useProxy ? proxyHost : null;
    }

    public void setProxyHost(String host) {
        // A null host clears the stored one and marks a change even when it was already null.
        if (host == null || host.equals(proxyHost)) {
            if (host == null) {
                proxyHost = null;
                isModified = true;
            }
            return;
        }
        proxyHost = host;
        isModified = true;
    }

    public String getProxyPort() {
        return useProxy ? proxyPort : null;
    }

    public void setProxyPort(String port) {
        if (port == null || port.equals(proxyPort)) {
            if (port == null) {
                proxyPort = null;
                isModified = true;
            }
            return;
        }
        proxyPort = port;
        isModified = true;
    }

    /**
     * The list is kept only while the proxy is on, but the settings are marked modified either
     * way.
     */
    public void setNoProxies(String[] noProxies) {
        if (useProxy) {
            this.noProxies = noProxies;
        }
        isModified = true;
    }

    public String[] getNoProxies() {
        return useProxy ? noProxies : null;
    }

    public void setLoadImages(boolean loadImages) {
        if(this.m_loadImages != loadImages){
            this.m_loadImages = loadImages;
            isModified = true;
        }
    }

    public boolean getLoadImages() {
        return m_loadImages;
    }

    /**
     * Called from Main.init before the engine exists, so all three groups are in place when it
     * starts.
     */
    public void setAllProps() {
        setProxyProps();
        setEmulationProps();
        setMemoryProps();

    }

    public void setMemoryProps() {
        // Each value is set only when absent, so values given on the command line take precedence.
        if(System.getProperties().get("ice.browser.gcfrequency")==null) {
            System.getProperties().put("ice.browser.gcfrequency","1000");
        }
        if(System.getProperties().get("ice.browser.minUGLMemory")==null) {
            System.getProperties().put("ice.browser.minUGLMemory","1m");
        }
        if(System.getProperties().get("ice.browser.minMemory")==null) {
            System.getProperties().put("ice.browser.minMemory","1m");
        }
        if(System.getProperties().get("ice.browser.maxMemory")==null) {
            System.getProperties().put("ice.browser.maxMemory","11m");
        }

    }

    /**
     * With the proxy on, each property is set or removed to match the stored value; with it off,
     * both are removed whatever is stored.
     */
    public void setProxyProps() {
        if (useProxy) {
            if (proxyPort == null) {
                System.getProperties().remove("http.proxyPort");
            } else {
                System.getProperties().put("http.proxyPort" ,proxyPort);
            }
            if (proxyHost == null) {
                System.getProperties().remove("http.proxyHost");
            } else {
                System.getProperties().put("http.proxyHost" ,proxyHost);
            }
        }else {
            System.getProperties().remove("http.proxyHost");
            System.getProperties().remove("http.proxyPort");
        }
    }

    /**
     * "ns6" and "ie" each set four ice.browser properties, and for "ie" the agent is "Mozilla/"
     * followed by the version string. Null or any other name removes all four.
     */
    public void setEmulationProps() {
        String appName = m_appName;
        String appNameStr = null;
        String appVersionStr = null;
        String emulation = null;

        if (appName !=null) {
            if (appName.equals("ns6")) {
            appNameStr = "Netscape";
            appVersionStr = "5.0 (Windows; en-US)";
            emulation = "ns6";
            appName = "Mozilla/5.0 (Windows; N; Win98; en-US; m14) Netscape6/6.0b1";
            } else if (appName.equals("ie")) {
            appNameStr = "Microsoft Internet Explorer";
            emulation = "ie";
            appVersionStr = "4.0 (compatible; MSIE 5.0; Windows 98)";
            appName = "Mozilla/"+appVersionStr;
            }else {
            appName = null;
            }
        }

        Hashtable prop = System.getProperties();

        if (appName != null) {
            prop.put("ice.browser.http.agent",appName);
            prop.put("ice.browser.appName", appNameStr);
            prop.put("ice.browser.emulation", emulation);
            prop.put("ice.browser.appVersion", appVersionStr);
       }else {
            prop.remove("ice.browser.emulation");
            prop.remove("ice.browser.http.agent");
            prop.remove("ice.browser.appName");
            prop.remove("ice.browser.appVersion");

        }
    }

}
