/*
 * Models one node of a tree of viewports. Each node may hold a pilot whose component sits in the
 * AWT container shared by its subtree, and may have children kept in a doubly linked sibling list.
 * beginFrameset, addFramesetChild and endFrameset are called in nested order to build the frameset
 * that lays the children out. Zoom and container set on a node are pushed down to every
 * descendant. Lookups walk the tree by id, name, index path or the targets _self, _top and
 * _parent, and dispose tears down pilot, children and context depth first.
 */
package ice.storm;

import ice.debug.Debug;
import ice.util.alg.HashArray;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

//
// Complex viewport + pilot tracking in one class.

public class Viewport {
    /**
     * Shared by every viewport; each generated id bumps it, so ids made one after another get
     * different suffixes.
     */
    private static int idCounter;

    /**
     * Example: with the counter at 0, the name "view" yields "__view1".
     */
    private static String generateId(String name) {
        idCounter++;
        return new StringBuffer("__").append(name).append(idCounter).toString();
    }

    public Viewport() {
        this(null);
    }

    /**
     * A null name falls back to "view", and the id is built from that final name.
     */
    public Viewport(String name) {
        if (name != null)
            this.name = name;
        else
            this.name = "view";
        id = generateId(this.name);
    }

    public String toString() {
        return new StringBuffer("{Viewport id=").append(id).
                    append(" name=").append(name).append('}').toString();
    }

    /**
     * Guards replacement of the listeners array; getListeners reads the field without it.
     */
    private final Object lock = new Object();

    private String id;

    private String name;

    // tree links: children form a doubly linked sibling list
    protected Viewport parent;

    /**
     * Ends of the child list; keeping last lets addChild append without walking the list.
     */
    private Viewport first, last;

    private Viewport next;

    private Viewport previous;

    DefaultPilotContext context;

    protected Container container;

    protected Pilot pilot;

    protected Component pilotComponent;

    protected FramesetInfo frameset, curFrameset;

    protected final HashArray params = new HashArray();

    private ViewportGuiParams guiParams;

    private Object[] listeners;

    /**
     * Starts at 256; once a pilot is attached, it holds whatever value the pilot reports back.
     */
    protected int zoom = 256;

    private DynamicObject dynamicWrapper;

    /**
     * Set by getIndexPath for non-root viewports and returned unchanged on later calls.
     */
    private String cachedIndexPath;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Compares by reference, so a name that is the same object as defaultName or the literal
     * "view" gives "". Viewport() therefore has window name "", while Viewport("main") gives
     * "main".
     */
    public String getWindowName() {
        return name != Viewport.defaultName && name != "view" ? name : "";
    }

    /**
     * Null or empty names are ignored. The event carries the old and new names and fires before
     * the change, and context must already be set.
     */
    public void setName(String newName) {
        if (newName == null || newName.length() == 0)
            return;
        context.base.fireEvent(this, "nameChange", name, newName);
        name = newName;
    }

    /**
     * The pilot may alter the requested value, and children receive the stored value recursively.
     * For example, if the pilot reports 200 after being asked for 250, every descendant is asked
     * for 200.
     */
    public void setZoom(int zoomPercent) {
        Pilot p = getPilot();
        if (p != null) {
            p.setZoom(zoomPercent);
            this.zoom = p.getZoom();
        } else
            this.zoom = zoomPercent;
        for (Viewport v = first; v != null; v = v.getNextSibling())
            v.setZoom(this.zoom);
    }

    public int getZoom() {
        return this.zoom;
    }

    public void addPropertyChangeListener(PropertyChangeListener
                                          listener) {
        synchronized (lock) {
            listeners = ListenerKit.add(listeners, listener);
        }
    }

    public void removePropertyChangeListener(PropertyChangeListener
                                             listener) {
        synchronized (lock) {
            listeners = ListenerKit.remove(listeners, listener);
        }
    }

    final Object[] getListeners() {
        return listeners;
    }

    public void removeAllPropertyChangeListeners() {
        synchronized (lock) {
            listeners = null;
        }
    }

    public Container getContainer() {
        return container;
    }

    /**
     * Climbs the AWT parents to the outermost one; null when this viewport has no container.
     */
    public Container getTopLevelContainer() {
        Container container = this.container;
        if (container != null) {
            for (Container ancestor = this.container.getParent();
                 ancestor != null;
                 ancestor = ancestor.getParent()) {
                container = ancestor;
            }
        }
        return container;
    }

    /**
     * Every descendant ends up sharing the same container object.
     */
    public void setContainer(Container c) {
        if (Debug.trace && container != null)
            Debug.trace(new StringBuffer().append(
                        "Replacing AWT container in ").append(this).toString());
        container = c;
        for (Viewport v = first; v != null; v = v.getNextSibling())
            v.setContainer(c);
    }

    public void setProperty(Object key, Object value) {
        params.put(key, value);
    }

    public void removeProperty(Object key) {
        params.remove(key);
    }

    public Object getProperty(Object key) {
        return params.get(key);
    }

    public ViewportGuiParams getGuiParams() {
        return guiParams;
    }

    public void setGuiParams(ViewportGuiParams p) {
        guiParams = p;
    }

    void setContext(DefaultPilotContext ctx) {
        context = ctx;
    }

    public boolean isStopRequested() {
        // a closed viewport has no context left: its load stops
        return context == null || context.isStopRequested();
    }

    /**
     * The first call sets the root frameset. A nested one is attached only when the current
     * frameset has room. Otherwise it is dropped and curFrameset stays as it was.
     */
    public void beginFrameset(int rows[], int cols[], int borderSizes[],
                              int borderFrames[]) {
        FramesetInfo newFramesetInfo = new FramesetInfo(rows, cols,
                borderSizes, borderFrames);
        if (this.frameset == null)
            this.frameset = this.curFrameset = newFramesetInfo;
        else if (this.curFrameset.hasRoom()) {
            this.curFrameset.addChild(newFramesetInfo);
            this.curFrameset = newFramesetInfo;
        }
    }

    /**
     * Pops one nesting level, so each call should pair with a beginFrameset.
     */
    public void endFrameset() {
        if (this.curFrameset != null)
            this.curFrameset = this.curFrameset.getParent();
    }

    /**
     * Attaches the child both to the current frameset slot and to this viewport's child list.
     * Returns false, with nothing attached, when no frameset is open or the current one is full.
     */
    public boolean addFramesetChild(Viewport child) {
        FramesetInfo currentFramesetInfo = this.curFrameset;
        if (currentFramesetInfo != null) {
            if (currentFramesetInfo.hasRoom()) {
                currentFramesetInfo.addChild(child);
                addChild(child);
                return true;
            }
            return false;
        }
        return false;
    }

    public Viewport getNextSibling() {
        return this.next;
    }

    public Viewport getFirstChild() {
        return this.first;
    }

    /**
     * Appends at the tail. setParent keeps any parent the child already has, and the child takes
     * this viewport's zoom.
     */
    public void addChild(Viewport child) {
        child.setParent(this);
        child.previous = this.last;
        child.next = null;
        if (this.last != null)
            this.last.next = child;
        else
            this.first = child;
        this.last = child;
        child.setZoom(zoom);
    }

    /**
     * Returns null rather than an empty enumeration when there are no children.
     */
    public Enumeration getChildren() {
        return first == null ? null : new ChildrenEnumerator(first);
    }

    public int getChildrenCount() {
        int i = 0;
        for (Viewport child = first; child != null;
             child = child.getNextSibling())
            i++;

        return i;
    }

    /**
     * Walks i links from the first child: an index past the end gives null, and zero or a negative
     * index gives the first child.
     */
    public Viewport getChildByIndex(int i) {
        Viewport child = this.first;
        for (int j = i; j > 0 && child != null; child = child.getNextSibling())
            j--;

        return child;
    }

    /**
     * The root returns its id uncached. Otherwise the path gets "_" plus the child's position for
     * each level upward, then "_" plus the parent pilot's location, so that pilot must exist.
     * Example: index 1 under P, itself index 0 under the root, gives "_1_0_" plus P's location.
     */
    String getIndexPath() {
        if (cachedIndexPath != null)
            return cachedIndexPath;
        Viewport parent = getParent();
        if (parent == null)
            return id;
        cachedIndexPath = "";
        for (Viewport vp = parent, child = this; vp != null;
             child = vp, vp = vp.getParent())
            cachedIndexPath = new StringBuffer().append(cachedIndexPath).
                              append("_").append(vp.indexOfChild(child)).
                              toString();

        cachedIndexPath = new StringBuffer().append(cachedIndexPath).
                          append("_").
                          append(parent.getPilot().getCurrentLocation()).
                          toString();
        return cachedIndexPath;
    }

    /**
     * Position of the given viewport among the direct children, or -1 when it is not one.
     */
    private int indexOfChild(Viewport viewport) {
        int i = 0;
        Viewport child = first;
        for (; child != null && child != viewport;
             child = child.getNextSibling()) {
            i++;
        }
        if (child == null)
            return -1;
        return i;
    }

    public Viewport getParent() {
        return parent;
    }

    public Viewport getTopParent() {
        Viewport viewport = this;
        do {
            Viewport parent = viewport.getParent();
            if (parent == null)
                return viewport;
            viewport = parent;
        } while (true);
    }

    /**
     * Only the first parent set sticks; later calls are ignored until dispose clears the link.
     */
    void setParent(Viewport p) {
        if (parent != null)
            return;
        parent = p;
    }

    public boolean isTopLevel() {
        return parent != null ? false : true;
    }

    /**
     * Visits this node, then each subtree in sibling order (depth-first pre-order); a null visitor
     * does nothing.
     */
    public void iterate(ViewportVisitor viewportVisitor) {
        if (viewportVisitor == null)
            return;
        viewportVisitor.visit(this);
        for (Viewport viewport = first; viewport != null;
             viewport = viewport.getNextSibling())
            viewport.iterate(viewportVisitor);

    }

    public void getViewAndAllChildren(Vector vector) {
        vector.addElement(this);
        for (Viewport next = first; next != null; next = next.getNextSibling())
            next.getViewAndAllChildren(vector);

    }

    /**
     * Matches either id or name and searches this subtree in pre-order. name must not be null.
     */
    public Viewport findViewportByName(String name) {
        if (name.equals(id) || name.equals(this.name))
            return this;
        for (Viewport viewport = first; viewport != null;
             viewport = viewport.getNextSibling()) {
            Viewport found = viewport.findViewportByName(name);
            if (found != null)
                return found;
        }

        return null;
    }

    /**
     * Same pre-order search as by name, but every visited node computes and caches its index path,
     * so each visited non-root node's parent needs a pilot.
     */
    Viewport findViewportByPath(String path) {
        if (path.equals(getIndexPath()))
            return this;
        for (Viewport viewport = first; viewport != null;
             viewport = viewport.getNextSibling()) {
            Viewport found = viewport.findViewportByPath(path);
            if (found != null)
                return found;
        }

        return null;
    }

    public Viewport findImmediateChild(String name) {
        for (Viewport viewport = first; viewport != null;
             viewport = viewport.getNextSibling())
            if (name.equals(viewport.id) || name.equals(viewport.name))
                return viewport;

        return null;
    }

    /**
     * Matches values by reference, not by equals.
     */
    public Viewport getImmediateChildWithProperty(Object key, Object value) {
        for (Viewport viewport = first; viewport != null;
             viewport = viewport.getNextSibling())
            if (viewport.getProperty(key) == value)
                return viewport;

        return null;
    }

    /**
     * The length switch only narrows which special target to test, and _parent on a root returns
     * this. Other names search this subtree, then each ancestor's subtree in turn, so the match
     * nearest this branch wins.
     */
    public Viewport findViewportInTreeByName(String name) {
        switch (name.length()) {
        case 5:
            if ("_self".equals(name))
                return this;
            break;

        case 4:
            if ("_top".equals(name))
                return getTopParent();
            break;

        case 7:
            if ("_parent".equals(name)) {
                Viewport viewport = getParent();
                if (viewport == null)
                    viewport = this;
                return viewport;
            }
            break;

        default:
            break;
        }
        for (Viewport viewport = this; viewport != null;
             viewport = viewport.getParent()) {
            Viewport found = viewport.findViewportByName(name);
            if (found != null)
                return found;
        }

        return null;
    }

    public Component getPilotComponent() {
        return pilotComponent;
    }

    // pilot
    public Pilot getPilot() {
        return pilot;
    }

    /**
     * Nearest pilot found walking from this viewport up through its ancestors, or null if none has
     * one.
     */
    public Pilot getParentChainPilot() {
        Viewport v = this;
        do {
            Pilot p = v.getPilot();
            if (p != null)
                return p;
            v = v.getParent();
        } while (v != null);
        return null;
    }

    /**
     * The old pilot is removed first, and p must be non-null. A component is made only when there
     * are no children, since children fill the area. Its validation is queued on the event thread,
     * which needs context set.
     */
    protected void setPilot(Pilot p) {
        removePilot();
        pilot = p;
        pilot.setZoom(zoom);
        zoom = pilot.getZoom();
        if (first == null) {
            pilotComponent = pilot.createComponent();
            if (pilotComponent != null && container != null) {
                container.add(pilotComponent);
                // only if we had a container to add this to, redraw it:
                context.base.runOnEventThreadLater(
                            new ContainerValidator(this), 0L);
            }
        }
    }

    protected void removePilot() {
        if (pilot == null)
            return;
        pilot.dispose();
        if (pilotComponent != null) {
            if (container != null)
                container.remove(pilotComponent);
            pilotComponent = null;
        }
        pilot = null;
    }

    /**
     * Dispose everything
     */
    protected void dispose() {
        // Order is pilot, then children depth first, then context; afterwards context is null, so
        // isStopRequested reports true.
        removePilot();
        disposeChildren();
        if (context != null)
            context.dispose();
        container = null;
        parent = null;
        context = null;
    }

    /**
     * Dispose viewports children
     */
    protected void disposeChildren() {
        // Reading the sibling link after dispose works because dispose leaves next untouched. With
        // the children gone, the pilot's component is recreated and validated at once rather than
        // queued.
        Viewport v = first;
        while (v != null) {
            v.dispose();
            v = v.getNextSibling();
        }
        last = null;
        first = null;
        if (pilot != null && pilotComponent == null) {
            pilotComponent = pilot.createComponent();
            if (pilotComponent != null && container != null) {
                container.add(pilotComponent);
                container.validate();
            }
        }
        if (frameset != null)
            frameset.dispose();
        frameset = null;
        curFrameset = null;
    }

    /**
     * Moves the frameset and children out of frame, leaving it empty, and removes this viewport's
     * own pilot component because the children now fill its area. Parent links are set directly,
     * bypassing setParent's first-parent rule.
     */
    void takeContentsFrom(Viewport frame) {
        if (pilotComponent != null) {
            if (container != null)
                container.remove(pilotComponent);
            pilotComponent = null;
        }
        frameset = frame.frameset;
        first = frame.first;
        last = frame.last;
        frame.frameset = null;
        frame.first = frame.last = null;
        for (Viewport v = first; v != null; v = v.getNextSibling()) {
            v.parent = this;
            v.setContainer(container);
            v.setZoom(zoom);
        }
    }

    /**
     * A pilot component takes precedence; the frameset lays out only when there is none.
     */
    public void viewportLayout(int x, int y, int w, int h) {
        if (pilotComponent != null)
            pilotComponent.setBounds(x, y, w, h);
        else if (frameset != null)
            frameset.layout(x, y, w, h);
    }

    public String getLocation() {
        Pilot p = getParentChainPilot();
        return p != null ? p.getCurrentLocation() : null;
    }

    public URL getBaseURL() {
        Pilot p = getParentChainPilot();
        return p != null ? p.getBaseLocation() : null;
    }

    public DynamicObject getDynamicWrapper() {
        return dynamicWrapper;
    }

    public void setDynamicWrapper(DynamicObject wrapper) {
        dynamicWrapper = wrapper;
    }

    /**
     * Uses the viewport Scripter reports as current; null when there is none or it has no base.
     */
    public static URL getContextViewBaseURL() {
        URL url = null;
        Viewport viewport = Scripter.contextViewport();
        if (viewport != null)
            url = viewport.getBaseURL();
        return url;
    }

    /**
     * Falls back to a fresh DocumentProxy on each call when there is no pilot or the pilot returns
     * null.
     */
    public DynamicObject getDocumentObject() {
        DynamicObject d = null;
        Pilot pilot = getPilot();
        if (pilot != null)
            d = pilot.getDocumentObject();
        if (d == null)
            d = new DocumentProxy(this);
        return d;
    }
    /**
     * Null here, so getWindowName hides only the literal "view" unless this is assigned.
     */
    static String defaultName = null;
}
