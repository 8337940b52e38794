/*
 * Keeps pilot and scripter descriptors in a shared Cache and turns them into live instances when
 * asked. Registration, enumeration and lookup calls go straight to the cache. createScripter and
 * the two public createPilot methods take matching descriptors from it. The first time a
 * descriptor with code-base URLs is used, a URL class loader is built for it and stored on the
 * descriptor for reuse. The named class is then instantiated with its no-argument constructor. A
 * pilot descriptor that fails to load is removed from the cache so later requests skip it; a
 * failing scripter descriptor stays registered.
 */
package ice.storm;

import ice.debug.Debug;
import ice.util.JVMCapabilities;

import java.net.URL;
import java.util.Enumeration;

public class DefaultFactory implements PilotFactory, ScripterFactory,
									   URLClassLoaderFactory
{
    /**
     * Single store behind every registration, lookup and creation call; createPilot(PilotInfo[])
     * also removes entries from it when loading fails.
     */
    protected Cache cache = new Cache();

    public void addPilotInfo(PilotInfo pi) {
	cache.addPilotInfo(pi);
    }

    public void removePilotInfo(PilotInfo pi) {
	cache.removePilotInfo(pi);
    }

    public void addScripterInfo(ScripterInfo si) {
	cache.addScripterInfo(si);
    }

    public void removeScripterInfo(ScripterInfo si) {
	cache.removeScripterInfo(si);
    }

    public Enumeration getAllPilotInfos() {
	return cache.getAllPilotInfos();
    }

    public Enumeration getAllScripterInfos() {
	return cache.getAllScripterInfos();
    }

    /**
     * Returns null when no scripter is registered for the type, when the class is not found, or
     * when instantiation throws one of the caught exceptions; loaded is set only after newInstance
     * succeeds.
     */
    public Scripter createScripter(String contentType) {
	ScripterInfo scripterInfo;
	scripterInfo = cache.getScripterInfo(contentType);
	if (scripterInfo == null) return null;
	Scripter scripter = null;
	try {
	    Class cls = loadScripterClass(scripterInfo);
	    if (cls != null) {
		try {
		    scripter = (Scripter) cls.newInstance();
		    scripterInfo.loaded = true;
		}
		catch (InstantiationException ex) {
		    if (Debug.ex) Debug.ex(ex);
		}
		catch (IllegalAccessException ex) {
		    if (Debug.ex) Debug.ex(ex);
		}
	    }
	} catch (SecurityException ex) {
	    if (Debug.ex) Debug.ex(ex);
	}
	return scripter;
    }

    /**
     * Creates the loader lazily and keeps it in info.cl, so every later scripter from the same
     * descriptor shares it; with null or empty code-base URLs the class comes from Class.forName,
     * and a missing class yields null.
     */
    private Class loadScripterClass(ScripterInfo info) {

	if (info.cl == null) {
	    URL[] urls = info.codeBaseURLs;
	    if (urls != null && urls.length != 0) {
		info.cl = createURLClassLoader(urls);
	    }
	}
	Class cls = null;
	try {
	    if (info.cl != null) {
		cls = info.cl.loadClass(info.className);
	    } else {
		cls = Class.forName(info.className);
	    }
	}
	catch (ClassNotFoundException ex) {
	    if (Debug.ex) Debug.ex(ex);
	}
	return cls;
    }

    public ScripterInfo getScripterInfo(String contentType) {
	return cache.getScripterInfo(contentType);
    }

    public Pilot createPilot(String contentType) {
	PilotInfo[] pis = cache.getPilotInfos(contentType);
	// An empty array means nothing is registered for the type, so no creation is attempted.
	if (pis.length == 0) return null;
	return createPilot(pis);
    }

    public Pilot createPilot(ContentLoader loader) {
	PilotInfo[] pis = cache.getPilotInfos(loader);
	if (pis.length == 0) return null;
	return createPilot(pis);
    }

    /**
     * Tries descriptors in array order and stops at the first that instantiates; any Throwable,
     * including a failed cast to Pilot, removes that descriptor from the cache. Example: with
     * three descriptors where the first fails, the second is created and the third is never
     * touched; if all fail the result is null.
     */
    private Pilot createPilot(PilotInfo[] pis) {
	Pilot pilot = null;

	for (int i = 0 ; i < pis.length && pilot == null; i++) {
	    PilotInfo info = pis[i];
	    try {
		if (info.classLoader == null && info.codeBaseUrls != null && info.codeBaseUrls.length > 0) {
		    info.classLoader = createURLClassLoader(info.codeBaseUrls);
		}
		if (info.classLoader != null) {
		    pilot = (Pilot) info.classLoader.loadClass(info.className).newInstance();
		} else {
		    pilot = (Pilot) Class.forName(info.className).newInstance();
		}
		info.loaded = true;
	    }
	    catch (Throwable ex) {
		if (Debug.trace) Debug.trace("Failed to load pilot: " + info.className);
		if (Debug.ex) Debug.ex(ex);
		cache.removePilotInfo(info);
	    }
	}
	return pilot;
    }

    public boolean isContentTypeSupported(Pilot pilot,
					  ContentLoader loader,
					  String type) {
	return cache.isContentTypeSupported(pilot, loader, type);
    }

    /**
     * Shared by both creation paths for descriptors that carry code-base URLs.
     */
    public ClassLoader createURLClassLoader(URL[] urls) {
	return JVMCapabilities.newURLClassLoader(urls);
    }
}
