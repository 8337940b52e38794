package ice.net;

import ice.util.Defs;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/** 
  * Provides methods to manipulate the proxy info
  *
  * <p>
  *
  * ICE provides a mechanism for fetching documents through a proxy.
  *
  */

public class ProxyManager  {

    /** Flag to use proxies */
    private boolean proxyUse;

    /** The proxy table */
    private Hashtable globalProxies = new Hashtable();

    /** The proxy table */
    private Hashtable domainProxies = new Hashtable();

    /** List of hosts not to use the proxy for */
    private Vector noProxy = new Vector();

    private static Hashtable proxyRegistry = new Hashtable();

    public ProxyManager() {
	loadSystemProxies();
    }

    private void loadSystemProxies() {
	String proxyString = null;
	int proxyInt = 80;

	// http

	proxyString = Defs.sysProperty("http.proxyHost");
	// An empty host property counts as unset.
	if (proxyString != null && "".equals(proxyString))
	    proxyString = null;

	proxyInt = Defs.sysPropertyInt("http.proxyPort", 80);
	if (proxyString != null) {
	    setGlobalProxy(new Proxy(proxyString, proxyInt, "http"));
	    // Loading only adds or replaces entries and only turns proxy use on, so rereading the
	    // properties never removes earlier settings.
	    setProxyUse(true);
	}

	// https

	proxyString = Defs.sysProperty("https.proxyHost");
	if (proxyString != null && "".equals(proxyString))
	    proxyString = null;

	// The https port defaults to 443 when the property is unset.
	proxyInt = Defs.sysPropertyInt("https.proxyPort", 443);
	if (proxyString != null) {
	    setGlobalProxy(new Proxy(proxyString, proxyInt, "https", true));
	    setProxyUse(true);
	}

	// No proxy hosts

	proxyString = Defs.sysProperty("http.nonProxyHosts");
	if (proxyString != null) {
	    // Hosts in the property are separated by '|'.
	    StringTokenizer st = new StringTokenizer(proxyString, "|");
	    while(st.hasMoreTokens())
		setNoProxy(st.nextToken());
	}
    }

    /** 
      * Rereads the Java system properties and tries to accomodate changes.
      *
      */

    public void rereadProperties() {
	loadSystemProxies();
    }

    /** 
      * Returns system wide request for use of proxy
      *
      * @return		proxy use is used if true
      */

    public boolean getProxyUse() {
	return proxyUse;
    }

    /** 
      * Sets the system wide request for use of proxy
      *
      * @param      proxyUse		proxy use if true
      */

    public void setProxyUse(boolean proxyUse) {
	this.proxyUse = proxyUse;
    }

    /** 
      * Removes all proxies
      *
      */

    public void removeAllProxies() {
	domainProxies.clear();
	globalProxies.clear();
    }

    /** 
      * Sets a global proxy.
      *
      * @param prox		The proxy 
      */

    public void setGlobalProxy(Proxy prox) {
	if(prox != null) {
	    globalProxies.put(prox.getProtocol(), prox); 
	}
    }

    /** 
      * Gets the global proxy.
      *
      * @return prox		The http proxy 
      */

    public Proxy getGlobalProxy() { 
	return getGlobalProxy("http");
    }

    /** 
      * Gets the global proxy.
      *
      * @param proto		The global protocol 
      * @return prox		The proxy 
      */

    public Proxy getGlobalProxy(String proto) { 
	return (Proxy)globalProxies.get(proto);
    }

    /** 
      * Gets all global proxies
      *
      * @return	The global proxy array
      */

    public Proxy[] getAllGlobalProxies() {
	Proxy[] retProxies = new Proxy[globalProxies.size()];
	Enumeration e = globalProxies.elements();
	int index = 0;

	while(e.hasMoreElements()) {
	    retProxies[index] = (Proxy)e.nextElement();
	    index++;
	}

	return retProxies;
    }

    /** 
      * Adds a domain for a proxy.
      *
      * @param domain		The domain 
      * @param prox		The proxy 
      */

    public void setProxyDomain(String domain, Proxy prox) {
	// Only the domain is lowercased here, while lookup also lowercases the protocol, so entries
	// match only with a lowercase protocol.
	domainProxies.put(domain.toLowerCase() + prox.getProtocol(), prox);
    }

    /** 
      * Removes a proxy.
      *
      * @param domain		Domain which proxy is causing removing 
      */

    public void removeProxy(String domain) {
	removeProxy(domain, "http");
    }

    /** 
      * Removes a proxy.
      *
      * @param domain		Domain which proxy is causing removing 
      * @param proto		The protocol which proxy is causing removing 
      */

    public void removeProxy(String domain, String proto) {
	domainProxies.remove(domain.toLowerCase() + proto);
    }

    /** 
      * Removes a global proxy.
      *
      * @param prox		The proxy 
      */

    public void removeGlobalProxy(Proxy prox) {
	Enumeration er = globalProxies.keys();
	String key;

	while(er.hasMoreElements()) {
	    key = (String)er.nextElement();
	    // Every protocol key mapped to this same instance is removed; the comparison is by
	    // identity.
	    if(((Proxy)globalProxies.get(key)) == prox)
		globalProxies.remove(key);
	}
    }

    /** 
      * Finds the proxy for the domain.
      *
      * @param domain		Domain which proxy is wanted 
      *
      * @return                 The proxy
      */

    public Proxy getProxyForDomain(String domain) {
	return getProxyForDomain(domain, "http");
    }

    /** 
      * Finds the proxy for the domain.
      *
      * @param domain		Domain which proxy is wanted 
      * @param proto		Protocol which proxy is wanted 
      *
      * @return                 The proxy
      */

    public Proxy getProxyForDomain(String domain, String proto) {
	return (Proxy)domainProxies.get(domain.toLowerCase() + proto.toLowerCase());
    }

    /** 
     * Finds the proxy for the domain.
     *
     * @param domain		Domain which proxy is wanted 
     *
     * @return                 The proxy
     */
    
    public Proxy getProxy(String domain) {
	return getProxyForDomain(domain);
    }

    /** 
      * Gets all the Proxies.
      *
      * @return	The proxy array
      */

    public Proxy[] getAllProxies() {
	int	      size = domainProxies.size();

	// Returns null rather than an empty array when there are no domain proxies.
	if (size == 0)
	    return null;

	Proxy[] proxies = new Proxy[size];
	Enumeration e = domainProxies.keys();

	for (int ii = 0 ; ii < size ; ++ii) {
	    proxies[ii] = (Proxy)domainProxies.get(e.nextElement());
	}

	return proxies;
    }

    /** 
      * Gets all the Proxy Domains for a given protocol.
      *
      * @param proto		Protocol which proxies are wanted
      *
      * @return	The domain array
      */

    public String[] getAllProxyDomainsByProtocol(String proto) {
	int size = domainProxies.size();

	if (size == 0)
	    return null;

	Vector ret = new Vector();
	Enumeration e = domainProxies.keys();

	for (int ii = 0 ; ii < size ; ++ii) {
	    String key = (String)e.nextElement();
	    // A key belongs to the protocol when it ends with it, and the domain is the key with that
	    // suffix removed.
	    if(key.endsWith(proto))
		ret.addElement(key.substring(0, key.length() - proto.length()));
	}

	String[] s = new String[ret.size()];
	ret.copyInto(s);
	return s;
    }

    /**
     * Returns an enumeration of domains which have proxy associations.
     *
     * @return             The enumeration of domains
     */

    public Enumeration elements() {
	if (domainProxies != null) {
	    return domainProxies.keys();
	} else {
	    return null;
	}
    }

    /** 
     * Sets a hosts which should not be used with a proxy.
     *
     * @param host		Host to not use proxy
     */

    public void setNoProxy(String host) {
	if(!noProxy.contains(host.toLowerCase()))
	    noProxy.addElement(host.toLowerCase());
    }

    /** 
     * Sets more than one hosts which should not be used with a proxy.
     *
     * @param h                Hosts to not use proxy
     */

    public synchronized void setNoProxy(String[] h) {
	// Replaces the whole list, without the duplicate check done by the single-host form.
	noProxy = new Vector(h.length);
	for(int i = 0 ; i < h.length ; ++i) {
	    noProxy.addElement(h[i].toLowerCase());
	}
    }

    /** 
     * Gets the hosts which should not be used with a proxy.
     *
     * @return             Hosts not use proxy
     */

    public String[] getNoProxy() {
	String s[] = new String[noProxy.size()];
	noProxy.copyInto(s);
	return s;
    }

    /** 
     * Checks if domain is to not be used with a proxy.
     *
     * @param	domain	domain to check
     * @return             true if the domain is not to be used with a proxy
     */

    public boolean isNoProxy(String domain) {
	// Only exact, case-insensitive host matches count.
	return noProxy.contains(domain.toLowerCase());
    }

    /** 
     * Write out the proxies to a stream for persistence.
     *
     * @param out		stream
     */

    public synchronized void writeProxies(ObjectOutput out) {
	// The write order must match readProxies. Failures are ignored.
	try {
	    out.writeObject(domainProxies);
	    out.writeObject(noProxy);
	    out.writeObject(globalProxies);
	} catch (Exception e) {
	}
    }

    /** 
     * Read in the proxies from a stream.
     *
     * @param in		stream
     */

    public synchronized void readProxies(ObjectInput in) {
	// The fields are replaced only when all of them are read; failures are ignored.
	try {
	    Hashtable readDomainProxies = (Hashtable)in.readObject();
	    Vector readNoProxy = (Vector)in.readObject();
	    Hashtable readGlobalProxies = (Hashtable)in.readObject();
	    domainProxies = readDomainProxies;
	    noProxy = readNoProxy;
	    globalProxies = readGlobalProxies;
	} catch (Exception e) {
	}
    }

    /** 
     * Figure out which proxy to use with the specified domain
     *
     * @param domain	Request for this domain
     */

    public Proxy whatProxy(String domain) {
	if(proxyUse) {
	    if(!isNoProxy(domain)) {
		return whatProxy(domain, "http");
	    }
	}

	return null;
    }

    /** 
     * Figure out which proxy to use with the specified domain protocol
     *
     * @param domain	Request for this domain
     * @param proto	Protocol to use with the proxy
     */

    public Proxy whatProxy(String domain, String proto) {
	if(proxyUse) {
	    if(!isNoProxy(domain)) {
		// A domain-specific proxy takes precedence over the global one for the protocol.
		Proxy proxy = getProxyForDomain(domain, proto); 

		if(proxy == null)
		    proxy = (Proxy)globalProxies.get(proto);

		return proxy;
	    }
 	}

	return null;
    }
}
