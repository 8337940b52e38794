package ice.storm;

import ice.debug.Debug;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.io.IOException;
import java.net.URL;

/**
 * Drives the rendering of a viewport.
 */
public abstract class Pilot
{
    /*pp*/ StormBase base;
    /*pp*/ DefaultPilotContext context;
    /**
     * Defaults to 256. setZoom stores any value without checking it.
     */
    protected int zoom = 256;

    /**
     * This method is called when the pilot has been
     * created and its context is ready but before
     * it may actually do anything. This is a one-time
     * event.
     */
    public void init(String action)
    {
        // Needs context to be set before init, because the trace reads the viewport ID.
        if (Debug.trace) {
            Debug.trace(getClass().getName()
                +" ("+action+") in "+context.viewport.getId());
        }
    }

    /**
     * The pilot should only do minimal work here since it
     * is no longer usable.
     */
    public void dispose()
    {
    }

    public String getCurrentLocation()
    {
        // Null unless a subclass overrides getBaseLocation.
        URL url = getBaseLocation();
        if (url != null) {
            return url.toString();
        }
        else {
            return null;
        }
    }

    public URL getBaseLocation()
    {
        return null;
    }

    public void setZoom(int zoom)
    {
        this.zoom = zoom;
    }

    public int getZoom()
    {
        return zoom;
    }

    public boolean isDetached()
    {
        return false;
    }

    public void clear(String type)
    {
    }

    public void parse(ContentLoader cl) throws IOException
    {
    }

    public void gotoRef(String ref)
    {
    }

    public boolean refExists(String id)
    {
        return false;
    }

    public void stopLoading()
    {
    }

    public void modifiedByScript()
    {
    }

    /**
     * Suspend work of pilot.
     */
    public void suspend()
    {
    }

    /**
     * resume after suspend. Pilot may start waiting for more
     * data.
     */
    public void resume()
    {
    }

    public void onLowMemory()
    {
    }

    /**
     * Creates the top-level component, or null if
     * no such component is needed.
     */
    public Component createComponent()
    {
        return null;
    }

    public StormPrinter createPrinter()
    {
        return null;
    }

    public Object getDynamicValueOnWindow(DynamicObject dyn,
        String name, DynEnv runEnv)
    {
        // The base pilot resolves no window members. It returns NOT_FOUND rather than null, so a
        // null value can still be a found value.
        return DynamicObject.NOT_FOUND;
    }

    public int setDynamicValueOnWindow(DynamicObject dyn,
        String name, Object value, DynEnv runEnv)
    {
        return 0;
    }

    public Object execDynamicMethodOnWindow(DynamicObject dyn,
        String name, Object[] args, DynEnv runEnv)
    {
        return DynamicObject.NOT_FOUND;
    }

    public DynamicObject getDocumentObject()
    {
        return null;
    }

    ///////////////////////////////////////////
    // state handling
    ///////////////////////////////////////////

    public Object getSnapshot()
    {
        return null;
    }

    public void applySnapshot(Object snapshot)
    {
    }

    public Point getScrollPosition(Point dst)
    {
        return null;
    }

    public void setScrollPosition(int x, int y)
    {
    }

    ///////////////////////////////////////////
    // optimization notify
    ///////////////////////////////////////////

    public void parsingDone()
    {
    }

    ///////////////////////////////////////////
    // powerful resources only from base
    ///////////////////////////////////////////

    /**
     * @return the ID alias of this viewport
     */
    public final String getViewportId()
    {
        return context.viewport.getId();
    }

    /**
     * Get current viewport, or null if it's no longer valid.
     */
    public final Viewport getPilotViewport()
    {
        final Viewport vp = context.viewport;
        // The viewport may already have been removed from base, and then callers get null.
        if (!base.isTopLevel(vp)) {
            return null;
        }
        return vp;
    }

    public final Viewport findViewportByName(String name)
    {
        return base.findViewportByName(name);
    }

    public final Object getViewportProperty(String prop)
    {
        return context.viewport.getProperty(prop);
    }

    /**
     * Notifies the StormBase that a property on the
     * viewport has changed.
     */
    public final void firePropertyChange(
        String property, Object oldValue, Object newValue)
    {
        base.fireEvent(
            context.viewport, property, oldValue, newValue);
    }

    public final boolean configureViewport(Viewport viewport)
    {
        return base.configureViewport(viewport,
            context.viewport.getId());
    }

    public final void addViewportChild(Viewport newViewport)
    {
        context.viewport.addChild(newViewport);
        // The child gets its own context, bound to the same base.
        newViewport.setContext(
            new DefaultPilotContext(base, newViewport));
    }

    /**
     * @see StormBase#renderContent(String, String, String)
     */
    public final void renderContent(
        String locator, String contentType, String viewportName)
    {
        // automatically map to parent in viewport tree if available
        viewportName = resolveViewportId(viewportName);

        // Locators that a scripter claims are evaluated as code, not loaded. If the name matches
        // no viewport, they run in this pilot's own viewport.
        Scripter sp = base.getScripterForCodeLocation(locator);
        if (sp != null) {
            Viewport vp = base.findViewportByName(viewportName);
            if (vp == null) {
                vp = context.viewport;
            }
            sp.evalCodeLocation(vp, locator);
        }
        else {
            base.renderContent(locator, contentType, viewportName);
        }
    }

    public final void renderContent(ContentLoader cl, String viewportName)
    {
        // automatically map to parent in viewport tree if available
        viewportName = resolveViewportId(viewportName);

        base.renderContent(cl, viewportName);
    }

    public final void renderContentFully(
        ContentLoader cl, String viewportName)
    {
        // automatically map to parent in viewport tree if available
        viewportName = resolveViewportId(viewportName);

        base.renderContentFully(cl, viewportName);
    }

    /**
     * A name found in this viewport's tree is replaced by that viewport's ID. Any other name,
     * including null, goes to base unchanged for base to resolve.
     */
    private String resolveViewportId(String viewportName)
    {
        Viewport vp2 = context.viewport.findViewportInTreeByName(
            viewportName);
        if (vp2 != null) {
            // the name maps to a viewport in the tree. Use its
            // ID as the key so we can go directly.
            viewportName = vp2.getId();
        }
        return viewportName;
    }

    public final void clearContent(String type, String viewportName)
    {
        // Unlike renderContent, the name is not resolved through the tree first.
        base.clearContent(type, viewportName);
    }

    public final boolean isStopRequested()
    {
        return context.isStopRequested();
    }

    /**
     * Request repainting of viewport it renders in,
     * if any.
     */
    public final void refreshViewport()
    {
        final Component c = context.viewport.getContainer();
        // The container is null when the viewport is not shown, and then nothing is repainted.
        if (c != null) {
            c. repaint();
        }
    }

    public final void viewportBecameActive()
    {
        base.setActiveViewport(context.viewport);
    }

    public Container getViewportContainer()
    {
        return context.viewport.getContainer();
    }

    public final ClassLoader createURLClassLoader(URL[] urls)
    {
        URLClassLoaderFactory ucf = base.getURLClassLoaderFactory();
        // Assumes base always supplies a factory.
        return ucf.createURLClassLoader(urls);
    }

    /**
     * Same as StormBase's.
     */
    public final void runOnEventThreadLater(Runnable run, long sleepms)
    {
        base.runOnEventThreadLater(run, sleepms);
    }

    public boolean isEventThread()
    {
        return base.isEventThread();
    }

    public final boolean isMimeTypeEnabled(String mime)
    {
        return base.isMimeTypeEnabled(mime);
    }

    public final Scripter getScripter(String mimeType)
    {
        return base.getScripter(mimeType);
    }

    public final Scripter getScripterForCodeLocation(String locator)
    {
        return base.getScripterForCodeLocation(locator);
    }
}
