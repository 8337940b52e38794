/*
 * Keeps back and forward navigation histories for each top-level viewport, where each entry is a
 * tree of PseudoViewport nodes mirroring the viewport and its nested frames. goingSomewhere
 * records a location before it loads: it rebuilds the current root tree through recordLocation and
 * pushes the previous tree onto the back stack. move pops trees from one stack onto the other, and
 * restoreViewport replays them by rendering content. Restores are finished in propertyChange,
 * where snapshots, scroll positions and pending child restores, parked in tables keyed by index
 * path, are applied when the matching viewport events arrive. lastLocations links the two paths,
 * so a load started by a restore is not pushed again as a new entry.
 */
package ice.storm;

import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Default HistoryManager implementation. Keeps back and forward histories per
 * top level viewport as trees of PseudoViewport nodes, so framesets are
 * restored together with their child viewports.
 */
public class PseudoHistoryManager implements HistoryManager {

    /**
     * Supplies viewport lookup, content rendering and event firing; every history operation goes
     * through it.
     */
    protected StormBase base;

    public PseudoHistoryManager(StormBase base) {
        this.base = base;
    }

    public void setBackHistorySize(int size) {
        backHistorySize = size;
    }

    public void setForwardHistorySize(int size) {
        forwardHistorySize = size;
    }

    public int getBackHistorySize() {
        return backHistorySize;
    }

    public int getForwardHistorySize() {
        return forwardHistorySize;
    }

    public String[] getBackHistory(String viewport)
    {
        return getHistory(viewport, backHistories);
    }

    public void clearAllHistories()
    {
        // Empty
    }

    /**
     * Removes every record for the viewport: stacks, root tree, parked restore data and post data
     * are keyed by index path, while the current record and last restored location are keyed by
     * id. Stacks are emptied node by node first, so their trees drop snapshots and post data.
     */
    public void clearHistoryForViewport(Viewport vp) {
        String vpid = vp.getId();
        String hkey = vp.getIndexPath();

        Stack hist = (Stack)backHistories.get(hkey);
        Stack fwds = (Stack)forwardHistories.get(hkey);

        disposeStack(hist);
        disposeStack(fwds);

        backHistories.remove(hkey);
        forwardHistories.remove(hkey);
        rootViewports.remove(hkey);
        currentRecords.remove(vpid);
        lastLocations.remove(vpid);

        pendingViewports.remove(hkey);
        snapshotViewports.remove(hkey);
        postDatas.remove(hkey);
        scrollViewports.remove(hkey);
    }

    public String[] getForwardHistory(String viewport)
    {
        return getHistory(viewport, forwardHistories);
    }

    public String getCurrentLocation(String viewport) {
        // Looked up by the exact string the caller passes; goingSomewhere stores records under the
        // viewport argument it was given.
        CurrentRecord cr = (CurrentRecord)currentRecords.get(viewport);

        if (cr != null) {
            return cr.location;
        }
        else {
            return null;
        }
    }

    public void reload(String viewport) {
        final Viewport vp = base.findViewportByName(viewport);
        // Only a viewport with a root entry under its own index path is reloaded; for others the
        // lookup yields null and nothing happens.
        PseudoViewport root = (PseudoViewport)rootViewports.get(vp.getIndexPath());

        if (root != null) {
            reloadViewport(root);
        }
    }

    public void goBack(String viewport, int length) {
        // Back and forward share move with the two tables swapped, so entries popped from one side
        // are pushed onto the other.
        move(viewport, backHistories, forwardHistories, length);
    }

    public void goBack(String viewport) {
        goBack(viewport, 1);
    }

    public void goForward(String viewport) {
        goForward(viewport, 1);
    }

    public void goForward(String viewport, int length) {
        move(viewport, forwardHistories, backHistories, length);
    }

    /**
     * Records a new location before it loads. Redirects are skipped, so following a redirect
     * never pushes an entry. History loads update the current record and root tree only.
     */
    public void goingSomewhere(ContentLoader cl, String viewport) {
        if (cl.getRedirected()) {
            return;
        }

        String curLoc;
        boolean samePage = false;
        String ld = cl.getLocation();

        // A loader without a location records nothing, not even the current record.
        if (ld == null) {
            return;
        }

        // Read before the current record is overwritten below, so curLoc is the location shown
        // before this load.
        curLoc = getCurrentLocation(viewport);

        // Record this in current
        currentRecords.put(viewport, new CurrentRecord(ld, cl.getPostData()));

        // Find the final root
        final Viewport vp = base.findViewportByName(viewport);
        vp.getName();
        String hkey = vp.getIndexPath();
        // Taken before recordLocation changes the root entry; when recordLocation builds a new
        // tree (a top-level load, or a frame already in the tree), pv stays the tree of the page
        // being left, and that tree is what gets pushed.
        PseudoViewport pv = getRootViewport(hkey);

        // Try to record the new location
        if (!recordLocation(hkey, ld)) {
            // recordLocation returns false for a repeat of the current posted location without new
            // post data; then neither the history nor the event changes.
            return;
        }

        // Prevent wierd scrolling caused by continuous going somewhere
        String lastLoc = (String)lastLocations.get(viewport);

        // restoreViewport and reloadViewport store the location in lastLocations before loading,
        // so the load they trigger ends up here and pushes nothing.
        if (lastLoc != null && lastLoc.equals(ld)) {
            // Location was just restored from the history, nothing to record
        }
        else {
            // With no previous location, such as the first load in a viewport, there is nothing to
            // push.
            if (curLoc != null) {
                // check if same page
                if (curLoc.equals(ld) && cl.getPostData() == pv.postData) {
                    // Same URL with the identical post data array; the arrays are compared by
                    // reference, so an equal but separate array counts as a new page.
                    samePage = true;
                }

                if (!samePage) {
                    // getStack resolves to the top-level viewport's stack, so a load in any frame
                    // adds one entry for the whole frameset.
                    Stack history = getStack(vp, backHistories);
                    history.push(pv);

                    // Clean up the forward histories
                    Enumeration en = forwardHistories.elements();
                    // A new entry invalidates every forward history, not only this viewport's:
                    // each stack is emptied and its trees disposed, then the table itself is
                    // cleared.
                    while (en.hasMoreElements()) {
                        Stack s = (Stack)en.nextElement();

                        while (!s.isEmpty()) {
                            PseudoViewport rpv = (PseudoViewport)s.pop();
                            rpv.dispose();
                        }
                    }

                    // Now discard the forward histories
                    forwardHistories.clear();
                }
            }

            // Cleared after every load handled here, so a later load of a location that was once
            // restored is recorded normally.
            lastLocations.clear();
        }

        // Fired for every load that recordLocation accepted, including restores and same-page
        // loads.
        base.fireEvent(vp, "history", null, "modified");
    }

    public boolean canGoBack(String viewport)
    {
        // getStack creates an empty stack when none exists, so null only comes from an unknown
        // viewport name.
        Vector back = getStack(base.findViewportByName(viewport), backHistories);

        if (back == null) {
            return false;
        }

        if (back.isEmpty()) {
            return false;
        }
        else {
            return true;
        }
    }

    public boolean canGoForward(String viewport) {
        Vector forward = getStack(base.findViewportByName(viewport), forwardHistories);

        if (forward == null) {
            return false;
        }

        if (forward.isEmpty()) {
            return false;
        }
        else {
            return true;
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        Viewport vp = (Viewport)evt.getSource();
        final Pilot pilot = vp.getPilot();

        // All of the work below is skipped for viewports without a pilot.
        if (pilot == null) {
            return;
        }

        String vpid = vp.getId();
        String hkey = vp.getIndexPath();
        String property = evt.getPropertyName();
        String currentLoc = getCurrentLocation(vpid);
        // A non-string new value becomes an empty string, so the prefix and equality tests below
        // simply fail.
        String newVal = evt.getNewValue() instanceof String ?
                        (String)evt.getNewValue() : "";

        if (property.equals("outstandingImages") && newVal.equals("0")) {
            // When the image count reaches 0, a scroll position parked by restoreViewport or
            // reloadViewport is applied once and then dropped.
            PseudoViewport sv = (PseudoViewport)scrollViewports.get(hkey);

            if (sv != null) {
                Point spt = sv.scrollPosition;

                if (spt != null) {
                    pilot.setScrollPosition(spt.x, spt.y);
                }

                scrollViewports.remove(hkey);
            }
        }
        else if (property.startsWith("vi") && newVal.startsWith("ch")) {
            // restoreViewport parks a tree here when its own location had to load first; its
            // children are restored only when this property change arrives.
            PseudoViewport av = (PseudoViewport)pendingViewports.get(hkey);

            if (av != null) {
                restoreChildren(av);

                pendingViewports.remove(hkey);
            }
        }
        else if (property.equals("contentLoading")) {
            if (newVal.equals("request")) {
                // Without a current record nothing has been shown yet, so there is nothing to
                // save.
                if (currentLoc == null) {
                    return;
                }

                PseudoViewport rec = getRootViewport(hkey);
                // The scroll offset of the page being left is saved into the root record; an
                // offset of (0,0) is not stored, so an earlier nonzero value on rec is kept.
                final Point pt = pilot.getScrollPosition(new Point());

                // Record the scroll offset
                if (pt != null && (pt.x != 0 || pt.y != 0)) {
                    rec.scrollPosition = pt;
                }

                ContentLoader cl = (ContentLoader)evt.getOldValue();
                if (cl == null) {
                    return;
                }

                // Record the posted data
                if (cl.getPostData() != null) {
                    // Post data waits here by index path until recordLocation moves it onto the
                    // new history node.
                    postDatas.put(hkey, cl.getPostData());
                }

                // Snapshots are captured only when a top-level viewport moves to a different
                // location; captureSnapshots walks the whole tree, so every frame's state is saved
                // with it.
                if (currentLoc.equals(cl.getLocation()) || vp.getParent() != null) {
                    // same page or child viewport, just ignore
                }
                else {
                    if (rec != null) {
                        captureSnapshots(rec);
                    }
                }
            }
            else if (newVal.equals("end")) {
                // At the end of a load, a snapshot parked by restoreViewport is applied once and
                // the parked entry removed.
                PseudoViewport rec = (PseudoViewport)snapshotViewports.get(hkey);

                if (rec != null) {
                    pilot.applySnapshot(rec.snapshot);

                    snapshotViewports.remove(hkey);
                }
            }
        }
        else {
            // ignore other types of properties
        }
    }

    //
    // Private
    //

    private int backHistorySize = 50;
    /**
     * Both limits default to 50 entries.
     */
    private int forwardHistorySize = 50;
    /**
     * Back and forward stacks are keyed by the index path of the top-level viewport; the bottom
     * element is the oldest entry.
     */
    private Hashtable backHistories = new Hashtable();
    private Hashtable forwardHistories = new Hashtable();
    /**
     * Current history tree per index path; child frames live inside it as nodes rather than as
     * separate entries.
     */
    private Hashtable rootViewports = new Hashtable();
    /**
     * Location and post data of the latest recorded load, keyed by the viewport string given to
     * goingSomewhere.
     */
    private Hashtable currentRecords = new Hashtable();

    /**
     * Trees whose children still wait to be restored, keyed by node name until propertyChange or
     * restoreChildren removes them.
     */
    private Hashtable pendingViewports = new Hashtable();
    /**
     * Nodes whose snapshot is applied at the end of the next load.
     */
    private Hashtable snapshotViewports = new Hashtable();
    /**
     * Post data from a requested load, waiting for recordLocation.
     */
    private Hashtable postDatas = new Hashtable();
    /**
     * Nodes whose scroll position is applied once outstanding images reach 0.
     */
    private Hashtable scrollViewports = new Hashtable();
    /**
     * Location most recently restored per viewport id; a load matching it is not pushed onto the
     * back stack.
     */
    private Hashtable lastLocations = new Hashtable();

    private String[] getHistory(String viewport, Hashtable histories)
    {
        final Viewport vp = base.findViewportByName(viewport);
        String vpid = vp.getIndexPath();
        // getStack may create or trim the stack, so reading a history can drop its oldest entry.
        Vector v = getStack(vp, histories);
        int size = v.size();
        String[] hist = new String[size];

        // The array is bottom-up: index 0 is the oldest entry. Example: pushing A then B gives {A,
        // B}.
        for (int i=0; i<size; i++) {
            hist[i] = ((PseudoViewport)v.elementAt(i)).location;
        }

        return hist;
    }

    private byte[] getCurrentPostData(String viewport) {
        CurrentRecord cr = (CurrentRecord)currentRecords.get(viewport);

        if (cr != null) {
            return cr.postData;
        }
        else {
            return null;
        }
    }

    /**
     * Null-safe; each popped tree is disposed recursively.
     */
    private void disposeStack(Stack s) {
        if (s == null) {
            return;
        }

        while (!s.isEmpty()) {
            PseudoViewport pv = (PseudoViewport)s.pop();
            if (pv != null) pv.dispose();
        }
    }

    // Walk through the ancestor chain to find out the
    // root and rebuild the history tree from the leaf
    // to the top
    private boolean recordLocation(String viewport, String location) {
        // Always start from the bottom to replace the existing ancestor properly
        Viewport vp = base.findViewportById(viewport);
        // The loop below leaves avp at the top-level viewport and nvp at the direct parent of vp,
        // with nvp null for a top-level vp. Example: top T holding frame F holding frame G;
        // recording G gives nvp = F and avp = T.
        Viewport avp = vp;
        Viewport nvp = null;
        String ld = location;
        boolean isRoot = true;

        // Walk to find the ancestor
        while (avp.getParent() != null) {
            avp = avp.getParent();

            if (isRoot) {
                nvp = avp;
            }

            isRoot = false;
        }

        // Build a new pivot
        PseudoViewport npv = new PseudoViewport(viewport, ld);
        // Post data saved at the request event is consumed here and removed, so it is attached to
        // one node only.
        byte[] postData = (byte[])postDatas.get(viewport);

        String currentLocation = getCurrentLocation(vp.getId());
        if (currentLocation != null && currentLocation.equals(ld) &&
            getCurrentPostData(vp.getId()) != null && postData == null) {
            // Same posted location without new post data, nothing to record
            return false;
        }

        if (postData != null) {
            npv.postData = postData;
            postDatas.remove(viewport);
        }

        // If vp is root, replace the rootViewport
        if (isRoot) {
            // A top-level load replaces the whole tree with a single fresh node, dropping its
            // frames; the old tree survives only if goingSomewhere pushed it.
            rootViewports.put(viewport, npv);
        }
        else {
            PseudoViewport avt = getRootViewport(avp.getIndexPath());
            // A missing top-level tree is first recorded from the top viewport's current location,
            // then fetched again.
            if (avt == null) {
                // The root may not be recorded yet, so
                // create a root viewport for it
                recordLocation(avp.getIndexPath(), getCurrentLocation(avp.getId()));

                avt = getRootViewport(avp.getIndexPath());
            }

            PseudoViewport pv = findNode(avt, nvp.getIndexPath(), true);

            if (pv == null) {
                // The parent is missing from the tree, force
                // the record of the parent

                recordLocation(nvp.getIndexPath(), getCurrentLocation(nvp.getId()));

                // Try again
                pv = findNode(avt, nvp.getIndexPath(), true);
            }

            // If the frame already has a node, the tree is copied and the copy edited, so a tree
            // already pushed on the back stack keeps the old frame. copyTree copies names and
            // locations only, so post data, snapshots and scroll positions of the other nodes are
            // not carried into the new tree.
            if (findNode(pv, viewport, true) != null) {
                // Copy the tree up to the parent of vp recursively
                // which will replace pv as well
                PseudoViewport npvt = copyTree(avt);

                // Pick up the new parent (which is under npvt)
                PseudoViewport npvp = findNode(npvt, nvp.getIndexPath(), true);

                // Pick up the new pv
                PseudoViewport opv = findNode(npvp, viewport, true);

                // Replace the pv with the new one npv
                npvp.replaceChild(opv, npv);

                // Free up the node pv partially
                if (opv != null) opv.dispose();

                // Put it back
                rootViewports.put(avp.getIndexPath(), npvt);
            }
            else {
                // A frame seen for the first time is added to the live tree in place, replacing a
                // same-named direct child of pv if one exists.
                attachCopy(pv, npv);
            }
        }

        return true;
    }

    /**
     * Returns the root entry for the key itself, falling back to the entry of its top-level
     * viewport; null when the viewport is unknown or nothing is recorded.
     */
    private PseudoViewport getRootViewport(String viewport) {
        Viewport vp = base.findViewportById(viewport);
        if (vp == null) {
            return null;
        }

        PseudoViewport rootvp = (PseudoViewport)rootViewports.get(viewport);

        if (rootvp == null) {
            while (vp.getParent() != null) {
                vp = vp.getParent();
            }

            return (PseudoViewport)rootViewports.get(vp.getIndexPath());
        }
        else {
            return rootvp;
        }
    }

    /**
     * Stacks are found through the top-level viewport, so every frame of a page shares one back
     * and one forward stack; a missing stack is created and stored.
     */
    private Stack getStack(Viewport vp, Hashtable histories) {
        if (vp == null) {
            return null;
        }

        while (vp.getParent() != null) {
            vp = vp.getParent();
        }

        String vpid = vp.getIndexPath();
        Stack history = (Stack)histories.get(vpid);

        if (history == null) {
            history = new Stack();
            histories.put(vpid, history);
        }
        else {
            // Otherwise chop up the first element of
            // the history if it exceeds the limit
            int former = (histories == backHistories) ? backHistorySize : forwardHistorySize;

            // At most one oldest entry is dropped per call, and pushes happen after the call, so a
            // stack can hold limit + 1 entries between calls. Example: with limit 50, a push onto
            // a 50-entry stack makes 51, and the next getStack disposes element 0, bringing it
            // back to 50.
            if (history.size() > former) {
                PseudoViewport spv = (PseudoViewport)history.elementAt(0);
                if (spv != null) spv.dispose();

                history.removeElementAt(0);
            }
        }

        return history;
    }

    /**
     * Moves up to length entries; each popped tree passes through findRestorable and the tree it
     * replaces is pushed onto the other side, so only the last one is restored. Example: back
     * stack A, B, C with C on top, current root R, goBack with length 2: pop C and push R forward,
     * pop B and push C forward, then restore B, leaving forward R, C.
     */
    private void move(String viewport, Hashtable from, Hashtable to, int length)
    {
        final Viewport vp = base.findViewportByName(viewport);
        Stack history = getStack(vp, from);

        if (history == null) {
            return;
        }

        PseudoViewport npv = null;
        // The tree being left; it is pushed onto the target stack when the first entry is popped.
        PseudoViewport opv = getRootViewport(vp.getIndexPath());
        int i;

        for (i=0; i<length; i++)
        {
            // restore the location
            if (!history.isEmpty()) {
                npv = findRestorable((PseudoViewport)history.pop());

                // When the popped entry has nothing restorable, the move stops without a restore;
                // entries moved by earlier steps stay where they were moved.
                if (npv == null) {
                    return;
                }

                if (opv != null) {
                    getStack(vp, to).push(opv);
                }

                opv = npv;
            }
            else {
                break;
            }
        }

        // i counts entries moved, so an empty stack restores nothing.
        if (i > 0) {
            restoreViewport(opv);
        }
    }

    /**
     * Depth-first: stores each live node's current pilot snapshot, keeping an older snapshot when
     * the pilot returns null; a node whose viewport or pilot is gone is skipped together with its
     * subtree.
     */
    private void captureSnapshots(PseudoViewport vp) {
        Viewport real = base.findViewportById(vp.name);
        if (real == null) {
            return;
        }

        final Pilot pilot = real.getPilot();
        if (pilot == null) {
            return;
        }

        Object snap = pilot.getSnapshot();

        if (snap != null) {
            vp.snapshot = snap;
        }

        PseudoViewport cvp = vp.first;

        while (cvp != null) {
            captureSnapshots(cvp);

            cvp = cvp.next;
        }
    }

    /**
     * Picks the node a history step should restore: the entry itself if its viewport exists and
     * shows another location or a different post data reference. If both match, it returns the
     * first restorable child found depth-first, and null if the viewport is gone or nothing
     * differs.
     */
    private PseudoViewport findRestorable(PseudoViewport vp) {
        if (vp == null) {
            return null;
        }

        Viewport ov = base.findViewportById(vp.name);
        PseudoViewport fc = null;

        if (ov != null) {
            String currentLocation = getCurrentLocation(ov.getId());

            if (currentLocation != null && currentLocation.equals(vp.location)) {
                // Return a viewport found in current tree on condition that the post data doesn't match
                if (getCurrentPostData(ov.getId()) != vp.postData) {
                    return vp;
                }

                for (PseudoViewport kid = vp.first; kid != null; kid = kid.next) {
                    fc = findRestorable(kid);

                    if (fc != null) {
                        // Return the first one found in any case
                        return fc;
                    }
                }

                return fc;
            }
            else {
                return vp;
            }
        }
        else {
            return null;
        }
    }

    /**
     * Parks the snapshot and scroll position for the events that apply them, marks the location in
     * lastLocations so goingSomewhere skips it, then either restores children directly or loads
     * the location.
     */
    private void restoreViewport(PseudoViewport vp) {
        Viewport real = base.findViewportById(vp.name);
        if (real == null) {
            return;
        }

        // Store the snapshot for later use
        if (vp.snapshot != null) {
            snapshotViewports.put(vp.name, vp);
        }

        // Store the scroll position for later use
        if (vp.scrollPosition != null) {
            scrollViewports.put(vp.name, vp);
        }

        // Record the latest restore to prevent duplication
        lastLocations.put(real.getId(), vp.location);

        String currentLocation = getCurrentLocation(real.getId());
        // A location counts as the same only with the identical post data reference; then no load
        // happens.
        boolean sameLoc = (currentLocation != null && currentLocation.equals(vp.location)) &&
            getCurrentPostData(real.getId()) == vp.postData;

        if (vp.first != null && sameLoc) {
            // Restore recursively if the location matches
            restoreChildren(vp);
        }
        else {
            if (vp.first != null) {
                // Not same loc
                pendingViewports.put(vp.name, vp);
            }

            if (!sameLoc) {
                ContentLoader cl = new ContentLoader(vp.location, vp.first != null);

                // Set the postData
                if (vp.postData != null) {
                    cl.setPostData(null, vp.postData);
                }

                base.renderContent(cl, real.getId());
            }
        }
    }

    /**
     * Restores each child in list order; each may load content or park its own children.
     */
    private void restoreChildren(PseudoViewport vp) {
        PseudoViewport fc = vp.first;

        while (fc != null) {
            restoreViewport(fc);
            fc = fc.next;
        }

        pendingViewports.remove(vp.name);
    }

    /**
     * Reloads the tree's own location only, without its post data or child frames; the parked
     * scroll position and the lastLocations mark keep the reload from being pushed as a new entry.
     */
    private void reloadViewport(PseudoViewport vp) {
        Viewport real = base.findViewportById(vp.name);
        if (real == null) {
            return;
        }

        if (vp.scrollPosition != null) {
            scrollViewports.put(vp.name, vp);
        }

        lastLocations.put(real.getId(), vp.location);
        base.renderContent(vp.location, null, real.getName());
    }

    /**
     * Copies name and location recursively into new nodes; snapshot, post data and scroll position
     * are not copied.
     */
    private PseudoViewport copyTree(PseudoViewport vp) {
        PseudoViewport np = new PseudoViewport(vp.name, vp.location);
        PseudoViewport cp = vp.first;

        while (cp != null) {
            attachCopy(np, copyTree(cp));

            cp = cp.next;
        }

        return np;
    }

    /**
     * Null-safe: replaces and disposes a direct child with the same name, or else appends the
     * child at the end.
     */
    private void attachCopy(PseudoViewport parent, PseudoViewport child) {
        if (parent == null || child == null) {
            return;
        }

        PseudoViewport tmp = findNode(parent, child.name, false);
        if (tmp != null) {
            parent.replaceChild(tmp, child);
            if (tmp != null) tmp.dispose();
        }
        else {
            parent.addChild(child);
        }
    }

    /**
     * Matches root itself first; with recurse the search covers all descendants depth-first,
     * without it only direct children. Returns null when nothing matches.
     */
    private PseudoViewport findNode(PseudoViewport root, String viewport, boolean recurse) {
        if (root == null) {
            return null;
        }

        PseudoViewport cp = null;

        if (viewport.equals(root.name)) {
            return root;
        }

        cp = root.first;

        while (cp != null) {
            if (recurse) {
                PseudoViewport fc = findNode(cp, viewport, true);
                if (fc != null) {
                    return fc;
                }
            }
            else {
                if (viewport.equals(cp.name)) {
                    return cp;
                }
            }

            cp = cp.next;
        }

        return cp;
    }
}
