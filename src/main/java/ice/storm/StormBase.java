/*
 * Coordinates top-level viewports and the pilots, scripters, history manager and listeners
 * attached to them. A load goes from renderContent or renderContentFully through
 * getOrCreateViewport and handleFragment to either a jump within the current document or
 * stopLoading followed by a load, where loadContent prepares the pilot, records history and
 * parses. fireEvent reports progress to the viewport callback first, then to property listeners
 * from the target viewport up to the global list. The instance lock guards the viewport list,
 * global listeners and scripter cache; static state counts instances so registered unload methods
 * run when the last one is disposed.
 */
package ice.storm;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.ICEException;
import ice.util.JVMCapabilities;
import ice.util.alg.HashArray;
import ice.util.awt.TimedAWTExecutor;
import ice.util.security.SecurityKit;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Manages the entire set of Content Pilots
 */

public class StormBase
{
    public static final String VERSION = "v5_1_2";
    public static final String DATE    = "19th February 2001";

    /**
     * Guards the static instanceCount and unloadMethods, which are shared by every instance in the
     * JVM.
     */
    private final static Object instanceLock = new Object();
    
    /**
     * Raised in the constructor and lowered in dispose; when it drops to zero the pending unload
     * methods are taken and invoked.
     */
    private static int instanceCount;
    /**
     * Holds the unload methods found on pilot classes as keys, each mapped to Boolean.TRUE, so it
     * acts as a set; null whenever nothing is pending, and reset to null each time the methods are
     * taken.
     */
    private static HashArray unloadMethods;

    /**
     * Guards viewports, propertyListeners, the scripter cache in getScripter and the clearing of
     * activeViewport; Java monitors are reentrant, so methods holding it may call stopLoading or
     * findViewportByName, which take it again.
     */
    private final Object lock = new Object();
    
    private HistoryManager historyManager;
    private PilotFactory pilotFactory;
    private ScripterFactory scripterFactory;
    private URLClassLoaderFactory urlClassLoaderFactory;
    private String componentToolkitName = "awt";
    private Container container;
    private ViewportCallback viewportCallback;
    private ScripterCallback scripterCallback;
    /**
     * Scripter cache keyed by ScripterInfo, so each info gets at most one scripter per StormBase.
     */
    private Hashtable scripters = new Hashtable();
    /**
     * Holds only top-level viewports; nested viewports are reached through each entry's child
     * list.
     */
    private Vector viewports = new Vector();
    private Viewport activeViewport;
    private Object[] propertyListeners;
    /**
     * Used as a set: each disabled MIME type maps to itself, and presence alone marks it disabled.
     */
    private Hashtable disabledMimeTypes = new Hashtable();
    private TimedAWTExecutor eventExecutor;
    /**
     * Zero means no recursive load has been detected yet; otherwise it holds the time in
     * milliseconds of the last detection, which isRecursiveLoad compares against a two second
     * window.
     */
    private Long lastRecursionCheck = new Long(0);
    /**
     * This lock guards lastRecursionCheck.
     */
    private final Object recursionLock = new Object();
    /**
     * Resolved reflectively in the constructor and may be null; stopLoading invokes it statically
     * only when present.
     */
    private Method connectionClearMethod;
    private MemoryCheck memoryCheck;

    /**
     * Runs once when the class loads: prints a version banner unless the verbose property is
     * false, and sets the http.agent system property used by URL connections.
     */
    static
    {
        if (Defs.sysPropertyBoolean("ice.browser.verbose", true)) {
            System.out.println("ICEbrowser " + VERSION);
            System.out.println("(c) Example Vendor Corp.");
        }
        
        try {
            Properties props = System.getProperties();
            // An explicit agent property wins; otherwise the agent is built as the fixed prefix,
            // the version, then the Java version, OS name, OS version and architecture in
            // parentheses.
            String defHttpAgent = props.getProperty("ice.browser.http.agent");
            if (defHttpAgent == null) {
                StringBuffer buf = new StringBuffer("ICE Browser/");
                buf.append(VERSION).append(" (Java ").
                    append(props.getProperty("java.version")).append("; ").
                    append(props.getProperty("os.name")).append(" ").
                    append(props.getProperty("os.version")).append(" ").
                    append(props.getProperty("os.arch")).append(")");
                defHttpAgent = buf.toString();
            }
            // Reading or writing system properties can throw a SecurityException under a security
            // manager; catching RuntimeException keeps that from failing class initialization.
            props.put("http.agent", defHttpAgent);
        }
        catch (RuntimeException ex) {if (Debug.ex) Debug.ex(ex);}
    }

    /**
     * Counts the instance before anything else so dispose can balance it, then starts the optional
     * memory check and installs one DynamicFactory in all three factory roles.
     */
    public StormBase()
    {
        synchronized (instanceLock) {
            instanceCount++;
        }
        
        initMemoryCheck();

        DynamicFactory df = new DynamicFactory();
        pilotFactory = df;
        scripterFactory = df;
        urlClassLoaderFactory = df;
        historyManager = new PseudoHistoryManager(this);
        // A null target registers the history manager on the global listener list, so it receives
        // every event fired through any viewport.
        addPropertyChangeListener(historyManager, null);
        
        connectionClearMethod =
            JVMCapabilities.getMethod("ice.net.ConnectionManager", "clearAll", null);
    }
    
    /**
     * Starts a checker only when the period property is set and parses to a positive number:
     * "5000" polls every five seconds, while "0", "-1" or "abc" leave memoryCheck null.
     */
    private void initMemoryCheck() {
        String period =
            Defs.sysProperty("ice.browser.memoryCheck.period");
        if (period != null) {
            long millis = 0;
            try {
                millis = Long.parseLong(period);
            }
            catch (RuntimeException ex) {if (Debug.ex) Debug.ex(ex);}
            if (millis > 0) {
                memoryCheck = new MemoryCheck(this, millis);
            }
        }
    }
    
    /**
     * Called on the memory-check thread; holds the lock so the viewport list cannot change while
     * each top-level tree is walked, last entry first.
     */
    void onLowMemory()
    {
        synchronized (lock) {
            Vector list = this.viewports;
            for (int i = list.size(); i-- != 0; ) {
                notifyLowMemory((Viewport)list.elementAt(i));
            }
        }
    }
    
    /**
     * Visits children before the viewport itself, so the deepest pilots are told first and the top
     * pilot last.
     */
    private void notifyLowMemory(Viewport view)
    {
        for (Viewport child = view.getFirstChild();
             child != null; child = child.getNextSibling())
        {
            notifyLowMemory(child);
        }

        Pilot pilot = view.getPilot();
        if (pilot != null) {
            pilot.onLowMemory();
        }
    }

    public final void setHistoryManager(HistoryManager newHistoryManager)
    {
        this.historyManager = newHistoryManager;
    }

    public final HistoryManager getHistoryManager()
    {
        return historyManager;
    }

    public final void setPilotFactory(PilotFactory newPilotFactory)
    {
        this.pilotFactory = newPilotFactory;
    }

    public final PilotFactory getPilotFactory()
    {
        return pilotFactory;
    }

    public final void setScripterFactory(ScripterFactory newScripterFactory)
    {
        this.scripterFactory = newScripterFactory;
    }

    public final ScripterFactory getScripterFactory()
    {
        return scripterFactory;
    }

    public final void setURLClassLoaderFactory(URLClassLoaderFactory factory)
    {
        this.urlClassLoaderFactory = factory;
    }

    public final URLClassLoaderFactory getURLClassLoaderFactory()
    {
        return urlClassLoaderFactory;
    }

    public final void setComponentToolkitName(String newComponentToolkitName)
    {
        this.componentToolkitName = newComponentToolkitName;
    }

    public final String getComponentToolkitName()
    {
        return componentToolkitName;
    }

    /**
     * Takes effect only once and only when no viewport callback is installed; the default viewport
     * is configured with a null id, so configureViewport skips the lookup of an existing viewport
     * and uses the container branch.
     */
    public final void setContainer(Container newContainer, String name)
    {
        if (viewportCallback != null || container != null) return;
        
        container = newContainer;
        Viewport defaultViewport = new Viewport(name);
        configureViewport(defaultViewport, null);
    }

    public final Container getContainer(Container newContainer)
    {
        return container;
    }

    /**
     * Wraps an old-style callback; it becomes the viewport callback only while no container is
     * set, but it always becomes the scripter callback.
     */
    public final void setCallback(StormCallback callback)
    {
        CallbackAdapter.OldCallbackWrap cb =
            new CallbackAdapter.OldCallbackWrap(callback);
        if (container == null) {
            viewportCallback = cb;
            viewportCallback.init(this);
        }
        scripterCallback = cb;
    }

    /**
     * Returns the wrapped callback only when the viewport callback came from setCallback; any
     * other viewport callback, or none, yields null.
     */
    public final StormCallback getCallback()
    {
        return (viewportCallback instanceof CallbackAdapter.OldCallbackWrap)
            ? ((CallbackAdapter.OldCallbackWrap)viewportCallback).callback : null;
    }

    public final ViewportCallback getViewportCallback()
    {
        return viewportCallback;
    }

    /**
     * Ignored once a container is set, because the two modes exclude each other; the callback is
     * initialized with this instance right away.
     */
    public final void setViewportCallback(ViewportCallback callback)
    {
        if (container != null) return;

        this.viewportCallback = callback;
        this.viewportCallback.init(this);
    }

    public final ScripterCallback getScripterCallback()
    {
        return scripterCallback;
    }

    public final void setScripterCallback(ScripterCallback callback)
    {
        this.scripterCallback = callback;
    }

    public void setActiveViewport(Viewport view)
    {
        this.activeViewport = view;
    }

    public Viewport getActiveViewport()
    {
        return activeViewport;
    }

    /**
     * A null target adds to the global list under the lock; otherwise the listener goes to the
     * named viewport, and an unknown name is silently ignored.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener,
                                          String target)
    {
        if (target == null) {
            synchronized (lock) {
                propertyListeners = ListenerKit.add(
                    propertyListeners, listener);
            }
        }
        else {
            Viewport view = findViewportByName(target);
            if (view != null) {
                view.addPropertyChangeListener(listener);
            }
        }
    }

    /**
     * Mirrors addPropertyChangeListener: a null target removes from the global list, a named
     * target from that viewport, and an unknown name does nothing.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener,
                                             String target)
    {
        if (target == null) {
            synchronized (lock) {
                propertyListeners = ListenerKit.remove(
                    propertyListeners, listener);
            }
        }
        else {
            Viewport view = findViewportByName(target);
            if (view != null) {
                view.removePropertyChangeListener(listener);
            }
        }
    }

    /**
     * If the viewport callback throws, false is returned and no listener is told. Otherwise
     * listeners are told in order up the tree: for a child C inside P, C's listeners, then P's,
     * then the global list after view becomes null. The event is built once, lazily, with the
     * relative viewport as source, and the result is the AND of every notification.
     */
    boolean fireEvent(Viewport relative, String type, Object from, Object to)
    {
        if (Debug.chk) Debug.chk(relative != null);
        
        if (viewportCallback != null) {
            try {
                viewportCallback.processViewportMessage(
                    relative, type, from, to);
            }
            catch (OutOfMemoryError ex) {
                if (Debug.ex) Debug.ex(ex);
                return false;
            }
            catch (RuntimeException ex) {
                if (Debug.ex) Debug.ex(ex);
                return false;
            }
        }

        PropertyChangeEvent evt = null;
        Viewport view = relative;
        boolean success = true;
        for (;;) {
            Object[] listeners;
            if (view != null) {
                listeners = view.getListeners();
            }
            else {
                listeners = propertyListeners;
            }

            if (listeners != null) {
                if (evt == null) {
                    evt = new PropertyChangeEvent(relative, type, from, to);
                }
                success &= notifyListeners(listeners, evt);
            }

            if (view == null) break;
            view = view.getParent();
        }

        return success;
    }

    /**
     * Entries that are not PropertyChangeListener are skipped. A RuntimeException marks failure
     * but the remaining listeners are still called; an OutOfMemoryError stops the loop at once and
     * returns false.
     */
    private static boolean notifyListeners(Object[] listeners,
                                           PropertyChangeEvent evt)
    {
        boolean success = true;
        for (int i = 0, end = listeners.length; i != end; i++) {
            Object obj = listeners[i];
            if (obj instanceof PropertyChangeListener) {
                PropertyChangeListener listener =
                    (PropertyChangeListener)obj;
                try {
                    listener.propertyChange(evt);
                }
                catch (OutOfMemoryError ex) {
                    if (Debug.ex) Debug.ex(ex);
                    return false;
                }
                catch (RuntimeException ex) {
                    success = false;
                    if (Debug.ex) Debug.ex(ex);
                }
            }
        }

        return success;
    }

    /**
     * A disabled type is rejected first; otherwise the result is true only when some pilot info
     * supports the type, and false when there is no factory or no enumeration.
     */
    public boolean isMimeTypeEnabled(String mimeType)
    {
        if (disabledMimeTypes.containsKey(mimeType)) return false;

        boolean result = false;
        PilotFactory factory = pilotFactory;
        if (factory != null) {
            Enumeration pilots = factory.getAllPilotInfos();
            if (pilots != null) {
                while (pilots.hasMoreElements()) {
                    PilotInfo info = (PilotInfo)pilots.nextElement();
                    if (info.isSupportedContentType(mimeType)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only changes state on a real transition, so enabling an enabled type or disabling a disabled
     * one is a no-op.
     */
    public void setMimeTypeEnabled(String mimeType, boolean setEnabled)
    {
        Object val = disabledMimeTypes.get(mimeType);
        if (val != null && setEnabled) {
            disabledMimeTypes.remove(mimeType);
        }
        else if (val == null && !setEnabled) {
            disabledMimeTypes.put(mimeType, mimeType);
        }
    }

    /**
     * Scripter URLs are evaluated directly in the viewport; anything else becomes a ContentLoader
     * resolved against the current pilot's base location and started asynchronously through the
     * viewport's context.
     */
    public void renderContent(String urlStr,
                              String mimeType,
                              String screenName)
    {
        Viewport view = getOrCreateViewport(screenName);
        if (view == null) {
            if (Debug.trace) {
                Debug.trace("Failed: no view for " + screenName);
            }
            return;
        }
        
        if (Debug.trace) {
            Debug.trace(urlStr + " in " + view);
        }

        // The text before the first colon picks the scripter, so a scheme with no scripter info
        // falls through to a normal load.
        Scripter scripter = getScripterForCodeLocation(urlStr);
        if (scripter != null) {
            scripter.evalCodeLocation(view, urlStr);
            return;
        }
        
        synchronized (lock) {
            ContentLoader loader = null;
            try {
                URL refContext = null;
                Pilot pilot = view.getPilot();
                if (pilot != null) {
                    refContext = pilot.getBaseLocation();
                }
                // The base location resolves relative URLs, and the current location becomes the
                // referer for the new request.
                loader = new ContentLoader(refContext, urlStr, mimeType);
                if (pilot != null) {
                    loader.setReferer(pilot.getCurrentLocation());
                }
            }
            catch (Exception ex) {
                if (Debug.ex) {
                    Debug.ex(ex, "Could not open "+urlStr+
                             " in "+view.getName());
                }
                return;
            }

            if (handleFragment(loader, view) && loader.getPostData() == null) {
                // a jump within the current document needs no reload
                // unless data is posted
                return;
            }
            
            // Stops the current load of this viewport and its children before the new one starts,
            // so two loads never run in one context.
            stopLoading(screenName);
            view.context.startLoading(loader);
        }
        // Fired outside the lock, so listeners can call back into this instance without holding
        // it.
        fireEvent(view, "viewport", null, "ready");
    }

    /**
     * Returns true only when the URL has a reference, names the pilot's current document, the
     * pilot has that reference, and recording history and scrolling succeed. Example: with base
     * h/p.html, h/p.html#top scrolls when "top" exists; otherwise the loader URL becomes h/p.html
     * and a full load follows.
     */
    private boolean handleFragment(ContentLoader loader,
                                   Viewport view)
    {
        boolean fragmentOnly = false;
        URL url = loader.getURL();
        if (url == null) return false;
        
        String ref = url.getRef();
        if (ref != null) {
            Pilot pilot = view.getPilot();
            if (pilot != null) {
                URL baseUrl = pilot.getBaseLocation();
                if (baseUrl != null && sameDocument(url, baseUrl)) {
                    if (pilot.refExists(ref)) {
                        try {
                            historyManager.goingSomewhere(
                                loader, view.getId());
                            pilot.gotoRef(ref);
                            fragmentOnly = true;
                        }
                        catch (RuntimeException ex) {
                            if (Debug.ex) Debug.ex(ex);
                        }
                    }
                    else {
                        try {
                            // The rebuilt URL keeps protocol, host, port and file, which drops
                            // only the reference; on failure the loader keeps its URL.
                            loader.setUrl(
                                new URL(url.getProtocol(), url.getHost(),
                                        url.getPort(), url.getFile()));
                        }
                        catch (Exception ex) {}
                    }
                }
            }
        }

        return fragmentOnly;
    }

    /**
     * Compares protocol, host, port and file, where file includes any query, and ignores the
     * reference. A null host or file matches only another null. Ports are compared as given, so an
     * implicit default port (-1) differs from an explicit 80.
     */
    private boolean sameDocument(URL url1, URL url2)
    {
        if (!url1.getProtocol().equals(url2.getProtocol())) {
            return false;
        }

        String host1 = url1.getHost();
        String host2 = url2.getHost();
        if (host1 != null && host2 != null) {
            if (!host1.equals(host2)) {
                return false;
            }
        }
        else if (host1 != host2) {
            return false;
        }

        if (url1.getPort() != url2.getPort()) {
            return false;
        }

        String file1 = url1.getFile();
        String file2 = url2.getFile();
        if (file1 != null && file2 != null) {
            if (!file1.equals(file2)) {
                return false;
            }
        }
        else if (file1 != file2) {
            return false;
        }

        return true;
    }

    /**
     * Like the string variant without scripter dispatch; the fragment check, stop and asynchronous
     * start all run under the lock.
     */
    public void renderContent(ContentLoader loader,
                              String screenName)
    {
        Viewport view = getOrCreateViewport(screenName);
        if (view == null) {
            if (Debug.trace) {
                Debug.trace("Failed: no view for " + screenName);
            }
            return;
        }

        if (Debug.trace) {
            Debug.trace("loader=" + loader + " view=" + view);
        }

        synchronized (lock) {
            if (handleFragment(loader, view) && loader.getPostData() == null) {
                // a jump within the current document needs no reload
                // unless data is posted
                return;
            }
            
            stopLoading(screenName);
            view.context.startLoading(loader);
        }
        fireEvent(view, "viewport", null, "ready");
    }

    /**
     * Unlike renderContent, the content is loaded and parsed on the calling thread through
     * loadContent while the lock is held, so the ready event fires only after parsing ends.
     */
    public void renderContentFully(ContentLoader loader, String screenName)
    {
        Viewport view = getOrCreateViewport(screenName);
        if (view == null) {
            if (Debug.trace) {
                Debug.trace("Failed: no view for " + screenName +
                            " to render " + loader);
            }
            return;
        }

        if (Debug.trace) {
            Debug.trace("loader=" + loader + " view=" + view);
        }

        synchronized (lock) {
            if (handleFragment(loader, view) && loader.getPostData() == null) {
                // a jump within the current document needs no reload
                // unless data is posted
                return;
            }
            
            stopLoading(screenName);
            loadContent(loader, view);
        }
        
        fireEvent(view, "viewport", null, "ready");
    }

    /**
     * Stops any load, creates the viewport if needed, and prepares a pilot for the given type with
     * no loader, leaving it cleared and empty.
     */
    public void clearContent(String mimeType, String screenName)
    {
        if (Debug.trace) {
            Debug.trace("contentType="+mimeType+" viewport="+screenName);
        }
        stopLoading(screenName);
        Viewport view = getOrCreateViewport(screenName);
        if (view == null) return;

        prepareViewport(null, mimeType, view);
        
        fireEvent(view, "viewport", null, "ready");
    }

    /**
     * Resolves a name to an existing viewport or creates one. With no viewports yet, the name also
     * becomes the static default name. A null name picks the only viewport in container mode. An
     * unknown name creates a viewport, "_blank" creating one without a name; null is returned when
     * configureViewport rejects it.
     */
    private Viewport getOrCreateViewport(String name)
    {
        if (viewports.size() == 0) {
            Viewport.defaultName = name;
        }

        Viewport view = null;
        synchronized (lock) {
            if (name != null) {
                view = findViewportByName(name);
            }
            else if (container != null && viewports.size() == 1) {
                // take default viewport
                view = (Viewport)viewports.elementAt(0);
            }
        }
        
        if (view == null) {
            if ("_blank".equals(name)) name = null;
            view = new Viewport(name);
            if (!configureViewport(view, view.getId())) {
                return null;
            }
        }

        return view;
    }

    void prepareViewport(ContentLoader loader, String contentType,
                         Viewport view)
    {
        // Read before any change, so a disabled type forces a pilot replacement even when the
        // current pilot could handle it.
        boolean disabled = disabledMimeTypes.containsKey(contentType);

        synchronized (lock) {
            // Child viewports from the previous content are disposed before the pilot is replaced
            // or reused.
            view.disposeChildren();
        }
        
        Pilot oldPilot = view.getPilot();
        Pilot newPilot;

        // The old pilot is kept only when the type is enabled and the factory says it supports the
        // loader or type; otherwise it is removed, unless a stop was requested, in which case the
        // method returns without changing anything more.
        if (oldPilot != null && (disabled ||
            !pilotFactory.isContentTypeSupported(oldPilot, loader, contentType)))
        {
            if (view.isStopRequested()) {
                return;
            }
            view.removePilot();
            oldPilot = null;
        }
        
        if (oldPilot != null) {
            newPilot = oldPilot;
            if (loader != null) {
                // When a loader is present its content type overrides the argument for the clear.
                contentType = loader.getContentType();
            }
            newPilot.clear(contentType);
        }

        synchronized (lock) {
            // Scripters drop any state tied to this viewport before new content arrives.
            clearScripterViewport(view);
        }

        if (oldPilot == null) {
            fireEvent(view, "pilotLoading", null, "begin");

            if (disabled) {
                // A disabled type gets the pilot for the fixed disabled type instead of one
                // matching the content.
                newPilot = pilotFactory.createPilot("application/disabled");
            }
            else if (loader != null) {
                newPilot = pilotFactory.createPilot(loader);
                contentType = loader.getContentType();
            }
            else {
                newPilot = pilotFactory.createPilot(contentType);
            }
        
            if (newPilot == null) {
                fireEvent(view, "pilotLoading", null, "error");
                return;
            }

            // The pilot's class is recorded so its static unload method, if any, runs when the
            // last instance is disposed.
            registerUnload(newPilot.getClass());
            
            // A stop requested while the pilot was being created returns before it is installed,
            // so the viewport is left without a pilot.
            if (view.isStopRequested()) {
                return;
            }
        
            // base and context must be set before init, and the pilot is installed before clear so
            // it is already attached to the viewport.
            newPilot.base = this;
            newPilot.context = view.context;
            newPilot.init(componentToolkitName);
            view.setPilot(newPilot);
            newPilot.clear(contentType);
            
            fireEvent(view, "pilotLoading", null, "end");
        }
    }

    /**
     * Runs one load synchronously, firing contentLoading with request, connect, begin, end, and
     * error or stop around the steps. After connect, a stop request ends it at any of the checks
     * between preparing the viewport, recording history and parsing.
     */
    void loadContent(ContentLoader loader, Viewport view)
    {
        long beg = System.currentTimeMillis();

        // False means the viewport callback or a listener threw on the request, which vetoes the
        // load before anything connects.
        if (!fireEvent(view, "contentLoading", loader, "request"))
        {
            return;
        }
        
        fireEvent(view, "contentLoading", null, "connect");

        // External content is handed off by the connect event, so no pilot is prepared and nothing
        // is parsed.
        if (loader.getContentType().equals("application/external")) {
            return;
        }

        if (view.isStopRequested()) {
            return;
        }

        prepareViewport(loader, loader.getContentType(), view);
        
        if (view.isStopRequested()) {
            return;
        }
  
        Pilot pilot = view.getPilot();
        // History is recorded after the pilot is ready and before parsing, so a load stopped after
        // this point still appears in history.
        historyManager.goingSomewhere(loader, view.getId());
        
        if (view.isStopRequested()) {
            return;
        }
        
        Exception loaderEx = loader.getException();
        if (loaderEx != null) {
            if (Debug.ex) Debug.ex(loaderEx);
        }
        else {
            try {
                fireEvent(view, "contentLoading", null, "begin");
                
                // A refused recursive load still fires begin and end and calls parsingDone, so
                // listeners see a complete, empty load.
                if (!isRecursiveLoad(view, loader)) {
                    pilot.parse(loader);
                }
                
                fireEvent(view, "contentLoading", null, "end");

                pilot.parsingDone();
            }
            catch (Exception ex) {
                if (Debug.ex) Debug.ex(ex);
                loaderEx = ex;
                Exception loaderEx2 = loader.getException();
                // The pilot's own exception is kept unless the caught one is an ICEException,
                // which always replaces it.
                if (loaderEx2 == null || ex instanceof ICEException) {
                    // override exception set by the Pilot by Throwable
                    // raised internally
                    loader.setException(loaderEx);
                }
            }
        }

        if (loaderEx != null) {
            fireEvent(view, "contentLoading", loader, "error");
        }

        long loadTime = System.currentTimeMillis() - beg;
    }

    /**
     * Heuristically checks whether more than one parent viewport
     * already shows the loader's location.
     */
    private final boolean isRecursiveLoad(Viewport view, ContentLoader loader)
    {
        // Only ancestors are checked, and a match is counted when a parent pilot's current
        // location equals the loader's location exactly.
        String loaderLocation = loader.getLocation();
        if (loaderLocation == null) return false;
        
        Viewport parent = view.getParent();
        int n = 0;
        
        while (parent != null) {
            Pilot parentPilot = parent.getPilot();
            if (parentPilot != null) {
                String parentLoc = parentPilot.getCurrentLocation();
                if (parentLoc != null &&
                    loaderLocation.equals(parentLoc))
                {
                    // same document in a parent viewport
                    n++;
                    // The second matching ancestor triggers the timer check. Example: detections
                    // at 1000, 1500 and 4000 ms are allowed, refused (500 ms apart) and allowed
                    // (2500 ms apart). A refusal also restarts the timer, so detections under two
                    // seconds apart keep being refused; the timer is shared by all viewports of
                    // this instance.
                    if (n > 1) {
                        long now = System.currentTimeMillis();
                        synchronized (recursionLock) {
                            if (lastRecursionCheck.intValue() != 0) {
                                if ((now - lastRecursionCheck) > 2000) {
                                    // enough time passed: allow the load
                                    // and restart the timer
                                    lastRecursionCheck = new Long(now);
                                    return false;
                                }

                                // Refuse individual loading
                                lastRecursionCheck = new Long(now);
                                return true;
                            }

                            // first detection: allow the load and start
                            // the timer
                            lastRecursionCheck = new Long(now);
                            return false;
                        }
                    }
                }
            }
            
            parent = parent.getParent();
        }

        return false;
    }

    /* Movement requests are delegated to the HistoryManager */

    public void reload(String viewport)
    {
        // The viewport name goes to the history manager unchanged; the movement methods below pass
        // through the same way.
        historyManager.reload(viewport);
    }

    public void goBack(String viewport)
    {
        historyManager.goBack(viewport);
    }

    public boolean canGoBack(String viewport)
    {
        return historyManager.canGoBack(viewport);
    }

    public void goForward(String viewport)
    {
        historyManager.goForward(viewport);
    }

    public boolean canGoForward(String viewport)
    {
        return historyManager.canGoForward(viewport);
    }

    /**
     * Configures a new or replacement viewport in one of three modes. When id names an existing
     * viewport, its children are disposed, and only if the new view has children are its contents
     * moved over and given fresh contexts. With a callback the view becomes a new top-level
     * viewport with its own container; in container mode it becomes the single top-level viewport.
     * Clears the active viewport first.
     */
    public boolean configureViewport(Viewport view, String id)
    {
        Viewport existingView = null;
        synchronized (lock) {
            activeViewport = null;
            if (id != null) {
                existingView = findViewportByName(id);
            }
        }
        
        if (existingView != null) {
            existingView.disposeChildren();
            synchronized (lock) {
                Enumeration c = view.getChildren();
                if (c != null) {
                    existingView.takeContentsFrom(view);
                    while (c.hasMoreElements()) {
                        initPilotContext((Viewport)c.nextElement());
                    }
                }
            }
        }
        else if (viewportCallback != null) {
            synchronized (lock) {
                // The view is registered before the callback creates its container and removed
                // again if none is returned, so a failure leaves the list unchanged.
                viewports.addElement(view);
            }
            // The container is created inside a privileged block, so the callback runs with this
            // code's permissions.
            Container container = (Container) SecurityKit.doPrivileged
                (CallbackAdapter.
                 box_createTopLevelContainer(viewportCallback, view));
            if (container == null) {
                if (Debug.trace) {
                    Debug.trace("Failed to create AWT container for "+view);
                }
                synchronized (lock) {
                    viewports.removeElement(view);
                }
                return false;
            }

            // Only when tracing, checks that the callback did not return a container already used
            // by another top-level viewport.
            if (Debug.trace) {
                Viewport other = null;
                synchronized (lock) {
                    Vector list = viewports;
                    for (int i = list.size(); i-- != 0; ) {
                        Viewport v = (Viewport)list.elementAt(i);
                        if (view != v && v.getContainer() == container) {
                            other = v;
                            break;
                        }
                    }
                }
                if (other != null) {
                    Debug.trace("ERROR: got same AWT container for "+
                                other+" and "+view);
                }
            }

            view.setContainer(container);
            container.setLayout(new ViewportLayoutManager(view));
            
            synchronized (lock) {
                initPilotContext(view);
            }
        }
        else if (this.container != null) {
            // Container mode allows one top-level viewport, so a second one is rejected with
            // false.
            if (viewports.size() > 0) {
                return false;
            }
            
            view.setContainer(container);
            this.container.setLayout(new ViewportLayoutManager(view));
            
            synchronized (lock) {
                viewports.addElement(view);
                initPilotContext(view);
            }
        }

        // With neither a matching viewport, a callback nor a container, nothing is registered and
        // true is still returned.
        return true;
    }

    /**
     * Searches each top-level tree in list order and returns the first match, or null when none
     * matches.
     */
    public Viewport findViewportByName(String name)
    {
        synchronized (lock) {
            Viewport view = null;
            for (int i = 0; i < viewports.size() && view == null; i++) {
                Viewport top = (Viewport) viewports.elementAt(i);
                view = top.findViewportByName(name);
            }
            
            return view;
        }
    }

    private boolean containsViewport(Viewport view)
    {
        synchronized (lock) {
            for (int i = 0, size = viewports.size(); i != size; i++) {
                if (view == viewports.elementAt(i)) return true;
            }
            return false;
        }
    }

    /**
     * True when the viewport's topmost ancestor is registered here, so it holds for nested
     * viewports of a registered tree too.
     */
    boolean isTopLevel(Viewport viewport)
    {
        Viewport top = viewport.getTopParent();
        return containsViewport(top);
    }

    /**
     * Same search as by name but matched through each tree's path lookup on the id.
     */
    Viewport findViewportById(String id)
    {
        synchronized (lock) {
            Viewport view = null;
            for (int i = 0; i < viewports.size() && view == null; i++) {
                Viewport top = (Viewport) viewports.elementAt(i);
                view = top.findViewportByPath(id);
            }
            return view;
        }
    }

    /**
     * Appends every registered viewport and all its descendants to target without clearing it
     * first.
     */
    public void getAllViewports(Vector target)
    {
        synchronized (lock) {
            for (int i = 0, sz = viewports.size(); i != sz; i++) {
                ((Viewport)viewports.elementAt(i)).getViewAndAllChildren(target);
            }
        }
    }

    /**
     * Closes only a top-level viewport, matched by id or by name; it is removed under the lock and
     * disposed outside it, then the callback, if any, releases its container.
     */
    public void closeViewport(String viewportName)
    {
        Viewport view = null;

        synchronized (lock) {
            activeViewport = null;
            for (int i = 0; i < viewports.size(); i++) {
                Viewport candidate = (Viewport)viewports.elementAt(i);
                if (candidate.getId().equals(viewportName) ||
                    candidate.getName().equals(viewportName))
                {
                    view = candidate;
                    break;
                }    
            }
            
            if (view == null) return;
            viewports.removeElement(view);
        }
        
        view.dispose();
        
        if (viewportCallback != null) {
            viewportCallback.disposeTopLevelContainer(view);
        }
    }

    /**
     * Returns null both for an unknown viewport and for one whose context has not been set yet.
     */
    public String getViewportState(String viewportName)
    {
        Viewport view = findViewportByName(viewportName);
        if (view == null) {
            return null;
        }
        
        DefaultPilotContext context = view.context;
        if (context == null) {
            return null;
        }

        return context.state;
    }

    /**
     * Unknown names do nothing. Otherwise the stop event fires first, the viewport tree is stopped
     * under the lock, and the static clearAll found in the constructor is invoked with any
     * throwable only logged.
     */
    public void stopLoading(String viewportName)
    {
        Viewport vport = findViewportByName(viewportName);
        if (vport != null) {
            fireEvent(vport, "contentLoading", null, "stop");
            
            synchronized (lock) {
                stopViewportLoading(vport);
            }
            
            if (connectionClearMethod != null) {
                try {connectionClearMethod.invoke(null, null);}
                catch (Throwable ex) {if (Debug.ex) Debug.ex(ex);}
            }
        }
    }

    /**
     * A viewport without a context returns before its children are visited, so their loads are
     * left running.
     */
    void stopViewportLoading(Viewport view)
    {
        DefaultPilotContext context = view.context;
        if (context == null) {
            return;
        }
        
        context.stopLoading();
        
        for (Viewport child = view.getFirstChild();
             child != null; child = child.getNextSibling())
        {
            // stop all children as well
            stopViewportLoading(child);
        }
    }

    /**
     * Scripters are disposed before viewports, and the instance count drops last; the unload
     * methods are taken under instanceLock but invoked after releasing it, so their code never
     * runs holding the lock.
     */
    public void dispose()
    {
        Enumeration sc = scripters.elements();
        while (sc.hasMoreElements()) {
            ((Scripter)sc.nextElement()).dispose();
        }
        scripters.clear();
        
        synchronized (lock) {
            activeViewport = null;
            Enumeration vp = viewports.elements();
            while (vp.hasMoreElements()) {
                ((Viewport)vp.nextElement()).dispose();
            }
            viewports.removeAllElements();
        }

        Method[] methods = null;
        synchronized (instanceLock) {
            if (--instanceCount == 0) {
                methods = takeUnloadMethods();
            }
        }

        if (methods != null) {
            invokeUnloadMethods(methods);
        }
    }

    /**
     * Invokes all registered '<code>unload()</code>' static methods.
     * This is also done when the last <code>StormBase</code> instance
     * is disposed.
     */

    public static void unload()
    {
        // Taking the methods also resets the registry, so a later dispose or unload call runs
        // nothing until pilots register again.
        Method[] methods;
        synchronized (instanceLock) {
            methods = takeUnloadMethods();
        }
        if (methods != null) {
            invokeUnloadMethods(methods);
        }
    }

    /**
     * Looks for a no-argument method named unload on the pilot class; the registry is created
     * lazily, and each method is stored as a key mapped to Boolean.TRUE.
     */
    private static void registerUnload(Class type)
    {
        Method m = JVMCapabilities.getMethod(type, "unload", null);
        if (m != null) {
            synchronized (instanceLock) {
                if (unloadMethods == null) {
                    unloadMethods = new HashArray(Defs.NO_SYNCHRONIZATION);
                }
                unloadMethods.put(m, Boolean.TRUE);
            }
        }
    }

    /**
     * Callers must hold instanceLock; returns a snapshot of the keys and clears the registry, or
     * null when nothing was registered.
     */
    private static Method[] takeUnloadMethods()
    {
        Method[] methods = null;
        if (unloadMethods != null) {
            methods = new Method[unloadMethods.size()];
            unloadMethods.getKeys(methods, 0);
            unloadMethods = null;
        }
        return methods;
    }
    
    /**
     * Invokes statically in reverse key order; only InvocationTargetException and
     * IllegalAccessException are caught and logged, so one failing method does not stop the rest.
     */
    private static void invokeUnloadMethods(Method[] methods)
    {
        for (int i = methods.length; i-- != 0; ) {
            try {methods[i].invoke(null, null);}
            catch (InvocationTargetException ex) {
                if (Debug.ex) Debug.ex(ex);
            }
            catch (IllegalAccessException ex) {
                if (Debug.ex) Debug.ex(ex);
            }
        }
    }
    
    /**
     * Scripters are suspended before pilots, and only the pilots of top-level viewports are called
     * here.
     */
    public void suspend()
    {
        Enumeration sc = scripters.elements();
        while (sc.hasMoreElements()) {
            ((Scripter)sc.nextElement()).suspend();
        }
        Enumeration vp = viewports.elements();
        while (vp.hasMoreElements()) {
            Pilot pilot = ((Viewport)vp.nextElement()).getPilot();
            if (pilot != null) {
                pilot.suspend();
            }
        }
    }

    /**
     * Resumes in the same order as suspend: scripters first, then top-level pilots.
     */
    public void resume()
    {
        Enumeration sc = scripters.elements();
        while (sc.hasMoreElements()) {
            ((Scripter)sc.nextElement()).resume();
        }
        Enumeration vp = viewports.elements();
        while (vp.hasMoreElements()) {
            Pilot pilot = ((Viewport)vp.nextElement()).getPilot();
            if (pilot != null) {
                pilot.resume();
            }
        }
    }

    /**
     * The scheme before the first colon selects the scripter: "x:code" looks up "x", while a
     * string with no colon or one starting with a colon gives null.
     */
    public Scripter getScripterForCodeLocation(String urlStr)
    {
        int i = urlStr.indexOf(':');
        return (i > 0) ? getScripter(urlStr.substring(0, i)) : null;
    }

    /**
     * Unknown types give null. A cached scripter is reused per ScripterInfo; a new one is stored
     * before init, so a nested lookup of the same type during init returns the same instance.
     */
    public Scripter getScripter(String type)
    {
        synchronized (lock) {
            ScripterInfo info = scripterFactory.getScripterInfo(type);
            if (info == null) return null;

            Scripter scripter = (Scripter)scripters.get(info);
            if (scripter != null) return scripter;
            
            scripter = scripterFactory.createScripter(type);
            if (scripter == null) return null;
            
            scripters.put(info, scripter);
            scripter.init(this);
            
            return scripter;
        }
    }

    /**
     * Disables every scripter info, disposes and forgets all cached scripters, then clears dynamic
     * wrappers throughout every viewport tree.
     */
    public void unloadAllScripters()
    {
        synchronized (lock) {
            Enumeration infos = scripterFactory.getAllScripterInfos();
            while (infos.hasMoreElements()) {
                ((ScripterInfo)infos.nextElement()).
                    setEnabled(false);
            }
            
            Enumeration scripts = scripters.elements();
            while (scripts.hasMoreElements()) {
                ((Scripter)scripts.nextElement()).dispose();
            }
            scripters.clear();

            Vector list = viewports;
            for (int i = list.size(); i-- != 0; ) {
                clearDynamicWrapper((Viewport)list.elementAt(i));
            }
        }
    }

    private void clearDynamicWrapper(Viewport view)
    {
        view.setDynamicWrapper(null);
        for (Viewport child = view.getFirstChild();
             child != null; child = child.getNextSibling())
        {
            clearDynamicWrapper(child);
        }
    }
    
    /**
     * Gives the viewport and all its descendants new contexts bound to this instance, replacing
     * any they had.
     */
    private void initPilotContext(Viewport view)
    {
        view.setContext(new DefaultPilotContext(this, view));
        Enumeration c = view.getChildren();
        while (c != null && c.hasMoreElements()) {
            initPilotContext((Viewport)c.nextElement());
        }
    }

    /**
     * Drops the viewport's history, its listeners and its dynamic wrapper.
     */
    void cleanupViewport(Viewport view)
    {
        historyManager.clearHistoryForViewport(view);
        view.removeAllPropertyChangeListeners();
        view.setDynamicWrapper(null);
    }

    private void clearScripterViewport(Viewport view)
    {
        Enumeration sc = scripters.elements();
        while (sc.hasMoreElements()) {
            ((Scripter)sc.nextElement()).clearViewport(view);
        }
    }

    /**
     * Created lazily with double-checked locking on this object, not on lock, so the first caller
     * builds the executor and later callers reuse it.
     */
    private TimedAWTExecutor getEventExecutor()
    {
        TimedAWTExecutor ex = eventExecutor;
        if (ex == null) {
            synchronized (this) {
                if ((ex = eventExecutor) == null) {
                    ex = eventExecutor = new TimedAWTExecutor();
                }
            }
        }

        return ex;
    }
    
    /**
     * The runnable and delay are passed unchanged to the shared executor, which is created on
     * first use.
     */
    public void runOnEventThreadLater(Runnable run, long waitMillis)
    {
        getEventExecutor().invokeLater(run, waitMillis);
    }

    public boolean isEventThread()
    {
        return getEventExecutor().isEventThread();
    }
}
