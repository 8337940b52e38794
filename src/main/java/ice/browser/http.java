/*
 * Sets up HTTP networking when run. It registers the http stream handler and gives
 * HttpURLConnection a cache manager with a memory cache, plus cookie, authentication and proxy
 * managers. The same object listens for authentication requests and answers each one with a
 * dialog.
 */
package ice.browser;

import ice.net.Authentication;
import ice.net.AuthenticationEvent;
import ice.net.AuthenticationListener;
import ice.net.AuthenticationManager;
import ice.net.Cache;
import ice.net.CacheManager;
import ice.net.CookieManager;
import ice.net.HttpURLConnection;
import ice.net.MemoryCache;
import ice.net.ProxyManager;
import ice.util.net.URLStreamHandlerFactory;

import java.awt.Frame;

public class http implements Runnable, AuthenticationListener
{
	public void run()
	{
		//Install URLStreamHandler
		URLStreamHandlerFactory.addStreamHandler("http","ice.net.HttpURLStreamHandler");

		//Setup HTTP cache
		CacheManager cm=new CacheManager();
		HttpURLConnection.setCacheManager(cm);
		Cache mc=new MemoryCache();
		mc.setMaxSize(500000);
		cm.addCache(mc);
		cm.useCache(true);
		HttpURLConnection.setCookieManager(new CookieManager());

		//Setup authentication stuff
		AuthenticationManager authMan=new AuthenticationManager();
		authMan.addAuthenticationListener(this);
		HttpURLConnection.setAuthenticationManager(authMan);

		//Setup proxy stuff
		ProxyManager proxyMan=new ProxyManager();
		proxyMan.setProxyUse(true);
		HttpURLConnection.setProxyManager(proxyMan);
	}

	public void onAuthenticationEvent(AuthenticationEvent evt)
	{
		Authentication auth=evt.getAuthentication();
		// Each request opens a dialog for the event's Authentication, owned by a new Frame.
		AuthDialog ad=new AuthDialog(new Frame(),auth);
		ad.pack();
		ad.show();
	}
}
