/*
 * Keeps an ordered set of caches for HTTP responses, where index 0 in cacheList is the highest
 * priority, and a name map that addCache and removeCache keep alongside it. On lookup,
 * getCachedObject honours request no-cache headers, scans the caches in priority order and
 * promotes a lower-priority hit into the top cache. On submit, a finished response is rejected for
 * POST, non-200 status, query strings or restrictive response headers; otherwise it goes into the
 * first cache large enough for it. Expiry is judged from Expires, then max-age, then a heuristic
 * based on Last-Modified. The server clock skew is measured once and copied into every object
 * built here.
 */
package ice.net;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CacheManager {
	/**
	 * Name-to-cache map. Lookups by name, clearing and removeURL go through this map, while
	 * priority order comes from cacheList.
	 */
	Hashtable caches = new Hashtable();
	/**
	 * Caches in priority order. The first one receives promoted hits, and its max size bounds how
	 * much a CachedInputStream will buffer.
	 */
	Vector cacheList = new Vector();
	/**
	 * Off by default. While false, submit stores nothing, and streams read this through isCacheOn
	 * to decide whether to keep a copy of the body.
	 */
	boolean useCache = false;

	/**
	 * Local clock minus the server's Date header, in milliseconds. -1 means not measured yet;
	 * after the first createCachedObject call it is never -1 again.
	 */
	long skew=-1;
	
	/**
	 * A limit of 0, returned for Flash content or when no cache exists, makes CachedInputStream
	 * stop caching at its first byte. The top cache's long max size is narrowed to int.
	 */
	int getSizeLimit(URLConnection connection) {
		String contentType = connection.getContentType();
		if (contentType!=null && contentType.equalsIgnoreCase("application/x-shockwave-flash" ))
			return 0;

		if (cacheList.size()>0)
			return (int)((Cache)cacheList.elementAt(0)).getMaxSize();
		else
			return 0;
	}

	/**
	 * pref is a priority index; negative or too-large values give null.
	 */
	public Cache getCache(int pref) {
		if (pref>=0 && pref<cacheList.size())
			return (Cache)cacheList.elementAt(pref);

		return null;
	}

	/**
	 * The new cache is appended, so it starts with the lowest priority.
	 */
	public void addCache(Cache cache) {
		cache.setManager(this);

		caches.put(cache.getName(),cache);
		cacheList.addElement(cache);
	}

	/**
	 *
	 * Remove the cache and return a reference to it.
	 *
	 * @param name
	 * @return The cache as removed.
	 */
	public Cache removeCache(String name) {
		Cache cache = (Cache)caches.get(name);
		if (cache==null)
			return null;
		caches.remove(name);
		// The list position is found by name through getPriority, not by identity.
		cacheList.removeElementAt( getPriority(cache) );
		return cache;
	}


	/**
	 * Determine the priority of the cache, with respect to the other caches being managed here.
	 *
	 * @param cache
	 * @return Priority (0=highest) or -1 if the cache is not known or is <br>null.
	 */
	public int getPriority(Cache cache) {
		// Linear scan comparing names. A cache with the same name as a listed one is reported at
		// that listed one's position.
		if ( cache==null)
			return -1;

		String name = cache.getName();

		int size = cacheList.size();
		for (int i=0;i<size;i++)
			if ( name.equals(((Cache)cacheList.elementAt(i)).getName()))
				return i;
		return -1;
	}

	public Cache getCache(String name) {
		return (Cache)caches.get(name);
	}

	public void useCache(boolean enable) {
		useCache = enable;
	}

	public boolean isCacheOn() {
		return useCache;
	}

	/**
	 * Returns false when no cache has that name, true after clearing it.
	 */
	public boolean clearCache(String cacheName) {
		if (!caches.containsKey(cacheName))
			return false;
		((Cache)caches.get(cacheName)).clear();
		return true;
	}

	public void clearAllCaches() {
		Enumeration cachelist = caches.elements();
		while (cachelist.hasMoreElements()) {
			((Cache)cachelist.nextElement()).clear();
		}
	}

	public boolean clearExpired(String cacheName) {
		if (!caches.containsKey(cacheName))
			return false;
		((Cache)caches.get(cacheName)).clearExpired();
		return true;
	}

	public void clearAllExpired() {

		Enumeration cachelist = caches.elements();
		while (cachelist.hasMoreElements()) {
			((Cache)cachelist.nextElement()).clearExpired();
		}

	}

	/**
	 * Deletes the URL from every cache; used when a request carries a no-cache directive.
	 */
	protected void removeURL(URL url) {

		Enumeration cachelist = caches.elements();
		while (cachelist.hasMoreElements()) {
			((Cache)cachelist.nextElement()).delete(url.toString(), false  );
		}
	}

	/**
	 *
	 * Get an object from the caches.  An object found below the highest
	 * priority cache is moved into the highest priority one.
	 *
	 * @param url URL of object to fetch.
	 * @param callback
	 * @return CachedObject or null if not found in cache or the request disallows caching.
	 */

	CachedObject getCachedObject(URL url, CacheCallback callback) {

		String u = url.toString();

		CachedObject c = null;
		Cache pref = null;
		boolean found=false;
		int at=-1;

		String r = callback.getRequestProperty("Cache-Control".toLowerCase() );
		if (r==null)
			r = callback.getRequestProperty("Pragma".toLowerCase() );

		if (r!=null && "no-cache".equalsIgnoreCase(r)) {
			removeURL(url);
			return null;
		}


		if (u.indexOf('#')!=-1) {
			u = u.substring(0,u.indexOf('#'));
		}

		// The first cache that both has the key and returns a non-null object wins. A has() hit
		// whose get() gives null lets the scan go on.
		for (int i=0, size = cacheList.size(); i<size; i++) {
			pref = (Cache)cacheList.elementAt(i);
			if (pref.has(u)) {
				c = pref.get(u);
				if (c!=null) {
					at = i;
					found = true;
					break;
				}
			}
		}


		// at>0 means the hit came from a lower cache. Because the loop broke, pref still refers to
		// that cache.
		if (at>0) {
			pref.delete(u, false);

			int x = getPriority(pref);

			((Cache)cacheList.elementAt(0)).submit(c);

		}

		// Here found is true exactly when c is non-null.
		if (!found)
			return null;

		return c;
	}

	/**
	 * Each stored header is replayed to the callback as "key:value" before the body stream is
	 * returned.
	 */
	public InputStream getCachedContent(URL url, CacheCallback callback) {

		// See if the content is currently cached...
		CachedObject cache = getCachedObject(url,callback);

		if (cache==null)
			return null;

		// The stream reads the cached array itself, not a copy.
		ByteArrayInputStream istr = new ByteArrayInputStream(cache.data);

		for (int i=0;i<cache.headerKeys.length;i++) {
			callback.parseHeaderLine(cache.headerKeys[i]+":"+cache.headers[i]);
		}

		return istr;
	}

	/**
	 * Calls are serialized on this manager. If getResponseCode throws, the response code stays 0,
	 * which blocks caching.
	 */
	public synchronized void submit(byte[] buffer, java.net.HttpURLConnection connection) {
		if (useCache) {
			CachedObject c = createCachedObject( buffer, connection );
			int response = 0;
			try {
				response = connection.getResponseCode();
			} catch (Exception e) {}

			boolean allowCache = true;

			if (connection.getRequestMethod().equalsIgnoreCase("post"))
				allowCache = false;

			if (response!=200)
				allowCache = false;

			if (connection.getURL().getFile().indexOf('?')!=-1)
				allowCache = false;

			if (allowCache && hasHeader(c,"Pragma","no-cache"))
				allowCache = false;

			if (allowCache && hasHeader(c,"cache-control","no-cache"))
				allowCache = false;

			if (allowCache && hasHeader(c,"cache-control","no-store"))
				allowCache = false;

			if (allowCache && hasHeader(c,"cache-control","private"))
				allowCache = false;

			if (allowCache && hasHeader(c,"cache-control","must-revalidate"))
				allowCache = false;

			// The object goes to the first cache, in priority order, whose max size is strictly
			// above the estimate. If none qualifies, it is dropped. The loop index is 1-based.
			if (allowCache) {
				int size = cacheList.size();
				Cache pref = null;
				int cacheSize = estimateSize(c);
				boolean submitted = false;
				for (int i=1; i<=size && !submitted; i++) {
					pref = (Cache)cacheList.elementAt(i-1);
					if (pref.getMaxSize()>cacheSize) {
						pref.submit(c);
						submitted = true;
					}
				}
			}
		}
	}

	/**
	 * Every header with a matching name is checked, its value is split on commas, and each trimmed
	 * token is compared ignoring case. For example, "private, max-age=60" matches "private" but
	 * not "max-age".
	 */
	private boolean hasHeader(CachedObject c, String header, String value) {
		for (int i=0; i<c.headerKeys.length; i++)
			if (c.headerKeys[i].equalsIgnoreCase(header)) {
				String[] parts = c.headers[i].split(",");
				for (int j=0; j<parts.length; j++)
					if (parts[j].trim().equalsIgnoreCase(value))
						return true;
			}
		return false;
	}



	public void status() {
		Enumeration cachelist = caches.elements();
		while (cachelist.hasMoreElements()) {
			Cache cache = (Cache)cachelist.nextElement();
			System.out.println("Cache is "+cache.getName()+" Max"+cache.getMaxSize()+" Used "+cache.getCurrentSize());
		}
	}

	/**
	 * A null object counts as expired.
	 */
	public boolean isExpired(CachedObject c) {
		if (c!=null) {

			return checkExpired(c.expires, c.recieved, c.lastModified, c.maxAge);
		}

		return true;

	}

	public boolean isExpired(long expires, long recieved, long lastModified, long maxAge) {
		return checkExpired(expires, recieved, lastModified, maxAge);
	}

	/**
	 * Checks run in this order: received before last modified means not expired; then an explicit
	 * Expires time is compared with now; then max-age is compared with the time since receipt.
	 * Otherwise the object expires once its time in cache exceeds its age at receipt, so content
	 * received 10 s after modification expires after 10 s.
	 */
	private boolean checkExpired(long expires, long recieved, long lastModified, long max_age) {
		if (recieved<lastModified)
			return false;

		if (expires!=-1) {
			if (expires>System.currentTimeMillis())
				return false;
			else return true;
		}

		if (max_age!=-1)
			return (System.currentTimeMillis()-recieved)>max_age;

		if ((System.currentTimeMillis()-recieved)>(recieved-lastModified)) {
			return true;
		}

		return false;
	}


	/**
	 * Header fields are counted by index until null. Index 0, which HttpURLConnection uses for the
	 * status line, is left out, so the arrays hold indices 1 to n-1 and at least one field is
	 * needed.
	 */
	private final CachedObject createCachedObject(byte[] buffer, java.net.HttpURLConnection connection) {
		int headers = 0;

		while (connection.getHeaderField(headers)!=null)
			headers++;

		String[] responseKeys = new String[headers-1];
		String[] responseHeaders = new String[headers-1];

		for (int i=0;i<headers-1;i++) {
			responseKeys[i] = connection.getHeaderFieldKey(i+1);
			responseHeaders[i] = connection.getHeaderField(i+1);
		}


		CachedObject c = new CachedObject();

		c.url = connection.getURL().toString();

		if (c.url.indexOf('#')!=-1) {
			int at = c.url.indexOf('#');
			c.url = c.url.substring(0,at);
		}

		c.data = buffer;
		c.headerKeys = responseKeys;
		c.headers = responseHeaders;
		c.lastAccessed = 0;

		// Skew is measured once from the first response. If its Date is missing or unparsable,
		// skew becomes 0 and is never measured again.
		if (skew==-1) {
			java.util.Date d = Util.parseDate(c.getHeader("Date"));
			if (d!=null)
				skew = System.currentTimeMillis()-d.getTime();
			if (skew==-1) {
				skew+=1;
			}
		}

		c.skew = skew;

		c.recieved = System.currentTimeMillis();

		String lmTmp = c.getHeader("last-modified");

		// With no Last-Modified header, a fixed offset before receipt is used. A header that
		// cannot be parsed gives -1.
		if (lmTmp==null) {
			c.lastModified = c.recieved-86000000;
		} else {
			c.lastModified=-1;
			java.util.Date d = Util.parseDate(lmTmp);
			if (d!=null)
				c.lastModified = d.getTime();
		}

		lmTmp = c.getHeader("Expires");

		if (lmTmp==null) {
			c.expires=-1;
		} else {
			c.expires=-1;
			java.util.Date d = Util.parseDate(lmTmp);
			if (d!=null)
				c.expires = d.getTime();
		}

		lmTmp = c.getHeader("Cache-Control");

		c.maxAge=-1;
		if (lmTmp!=null) {
			// Only the first max-age is used, converted from seconds to milliseconds; "public,
			// Max-Age=300" gives 300000.
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("max-age=(\\d+)").matcher(lmTmp.toLowerCase());
			if (m.find())
				c.maxAge = Long.parseLong(m.group(1))*1000;
		}

		return c;
	}


	/**
	 * Passes an object dropped from cache c to the cache one step lower in priority. Nothing
	 * happens when c is the lowest.
	 */
	public void wasDeleted(CachedObject co, Cache c) {
		int current = getPriority(c);
		if ((current+1)<cacheList.size()) {

			Cache inLower = (Cache)cacheList.elementAt(current+1);
			int curr = getPriority(c);
			if (curr<(cacheList.size()-1) ) {
				((Cache)cacheList.elementAt(curr+1)).submit(co);
			}
		}
	}

	/**
	 * Body length plus 2 bytes per header-value character; header keys are not counted. A
	 * 1000-byte body with 50 value characters gives 1100.
	 */
	private static int estimateSize(CachedObject co) {
		int size=0;
		size+=co.data.length;

		for (int i=0; i<co.headers.length;i++)
			size+=co.headers[i].length()*2; // unicode is 2 bytes/char.

		return size;
	}


}
