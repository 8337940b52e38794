/*
 * Builds a CSS box tree from the document's DOM, lays it out, paints it and routes mouse and
 * keyboard events to the boxes and nodes under the pointer. When the document's change count
 * differs from the version of the last build, refresh asks the view for a reflow, and layout then
 * rebuilds boxes (rebuildBoxes, buildChildren, createBox) before measuring and laying out the
 * root, floats, fixed boxes and positioned boxes. Painting and hit testing go through the same
 * painters in a fixed stacking order. handleEvent feeds pointer moves through getBoxAt into hover,
 * press and click tracking. Most tree and lookup state is read and replaced under the object
 * returned by getLock.
 */
package ice.pilots.html4;

import ice.util.Defs;
import ice.util.ICEException;
import ice.util.memory.MemoryManager;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;

public class CSSLayout {

   final static boolean forceGc = Defs.sysPropertyBoolean("ice.browser.forcegc");
   int[] intBuffer = new int[1000];

   /**
    * Monitor that guards the box tree and its lookup tables; layout, rebuild, paint and the
    * reference lookups all hold it.
    */
   private Object layoutLock = new Object();

   protected CSSBox topBox; // first generated box
   protected DDocument doc;
   protected CSSMatcher matcher;
   protected ObjectPool objectPool;
   
   DocumentGui gui;

   /**
    * Attributes the root element inherits from; made for the zoom at each rebuild.
    */
   CSSAttribs defaultAttribs;

   /**
    * Highest positive z-index met while building.
    */
   int maxZIndex;

   /**
    * Pixels added on each side of a box repaint.
    */
   int repaintMargin;

   /**
    * Set while images are still loading, so animated backgrounds keep updating.
    */
   boolean hasPendingImages;

   /**
    * Whether images may animate; cleared when the pilot stops image animation.
    */
   boolean imageAnimation = true;

   protected boolean inPrintMode = false;

   OutlinePainter outlinePainter = new OutlinePainter();


   /**
    * Document change count that the current boxes were built from; 0 after clear. Any mismatch
    * with doc.changeCount means boxes must be rebuilt.
    */
   private int layoutVersion;

   /**
    * Zoom passed to every CSSAttribs made during a build; setZoom keeps it within 64..4096.
    */
   int zoom = 256;

   boolean layoutEnabled = true;

   /**
    * Each value is an array of CSSAttribs that getAttribs indexes by state type.
    */
   Hashtable attribsMap = new Hashtable(); // maps dom nodes to css attributes

   private CSSCounters counters = new CSSCounters();

   /**
    * Counter scope handed over by setPendingFloats; buildChildren takes it after creating the next
    * child and pops it once that child's subtree is built.
    */
   private Vector pendingFloats;

   /**
    * Box that the box being created attaches to; createTextBox and the matcher may replace it, and
    * buildChildren reads it back as the parent for the following siblings.
    */
   private CSSBox currentParent;
   /**
    * Boxes queued during box creation; buildChildren adds the prefix before and the suffix after
    * the children of the next box it builds.
    */
   CSSBox pendingPrefix;
   CSSBox pendingSuffix;

   /**
    * Maps a box that has no parent to the box that replaces it; buildChildren swaps the parent
    * when it meets such a key.
    */
   Hashtable replacedBoxes = new Hashtable();

   private FloatPainter floatPainter = new FloatPainter(); // front float painting
   private FixedPainter fixedPainter = new FixedPainter();

   BoxList boxList = new BoxList();

   /**
    * Keys are lower-cased references so lookups in refExists and getRefY ignore case.
    */
   private Hashtable idElements = new Hashtable(); // id elements

   /**
    * Fragment to scroll to; postLayout keeps it until the reference resolves, so it is retried
    * after later layouts.
    */
   private String scrollToRef;
   CSSBox focusedBox;

   private FocusManager focusManager;


   private boolean hasObjectBoxes = false;


   DRange selection;
   boolean hasSelection;

   /**
    * True until a build completes; while true, doLayout skips clearing the old tree before
    * rebuilding.
    */
   private boolean needsRebuild = true;

   /* *** scratch data */

   int buildCount;
   private int ticks;

   private boolean printBack = true;

   private Point mousePoint = new Point();

   private CSSBox hoverBox;
   private CSSBox pressedBox;
   private DNode pressedNode;
   private DNode hoverNode;

   private long mouseDownTime;
   private int clickCount;

   /**
    * Last pointer position and scroll seen by hit testing; lastX of -1 means the pointer has left,
    * so doLayout does not re-hit-test.
    */
   private int lastX = -1, lastY, lastScrollX, lastScrollY;

   private Rectangle tmpRect = new Rectangle();

   /**
    * Vertical band of the selection drag, in document coordinates, used by isNodeInSelection.
    */
   private int selTop;
   private int selBottom;

   /**
    * Outline drawn around the whole view when the frame has focus; null means none. Set by
    * loadFocusOutline.
    */
   private Color focusColor;
   private int focusWidth;


   CSSLayout(DDocument doc, CSSMatcher matcher) {
      this.doc = doc;
      this.matcher = matcher;
      selection = doc.getSelection();
   }

   /**
    * Drops references for teardown; unlike clear it does not dispose the top box or touch the
    * view.
    */
   void dispose() {

      topBox = null;
      matcher = null;
      objectPool = null;
      gui = null;

      attribsMap.clear();

      currentParent = null;
      pendingFloats = null;
      pendingPrefix = null;
      pendingSuffix = null;

      floatPainter.clear();
      fixedPainter.clear();
      boxList.clear();

      selection.empty();

      idElements.clear();
      scrollToRef = null;

      focusedBox = null;

      focusManager = null;
   }

   void setObjectPool(ObjectPool objectPool) {
      this.objectPool = objectPool;
   }


    Object getLock() {
      return layoutLock;
   }


   /**
    * The reference is lower-cased to match the keys stored by createBox, so "Top" and "top" find
    * the same element.
    */
   boolean refExists(String ref) {
      synchronized (getLock()) {
         return idElements.get(ref.toLowerCase()) != null;
      }
   }

   /**
    * Returns the top of the element's bounding box in document coordinates, or -1 when no element
    * carries the reference; postLayout treats a negative result as not found yet.
    */
   int getRefY(String ref) {

      synchronized (getLock()) {

         final DNode node = (DNode)idElements.get(ref.toLowerCase());
         if (node == null)
            return -1;
         final Rectangle box = new Rectangle();
         doc.getDomView().findBoundingBox(node, box);
         return box.y;
      }

   }

   void setScrollRef(String ref) {
      scrollToRef = ref;
   }


   /**
    * Values outside 64..4096 are ignored without effect, for example 32 or 8192. A change bumps
    * the document change count so the next layout rebuilds boxes with the new zoom.
    */
   public void setZoom(int newZoom) {
      if (newZoom < 64 || newZoom > 4096)
         return;
      zoom = newZoom;
      doc.changeCount++;
      refresh();
   }

   public int getZoom() {
      return zoom;
   }


   void clear() {
      clear(true);
   }


   /**
    * Resets hover, press, selection, counters, lookups and painters and disposes the tree. Setting
    * layoutVersion to 0 and needsRebuild to true makes the next layout rebuild; notifyGui is false
    * when called from doLayout so the view is not asked to clear mid-layout.
    */
   private void clear(boolean notifyGui) {

      layoutVersion = 0;

      if (gui != null && notifyGui) {
         gui.setCursor(Frame.DEFAULT_CURSOR);
         gui.reqClear();
      }

      synchronized(getLock()) {
         pressedBox = null;
         hoverBox = null;
         hoverNode = null;
         pressedNode = null;

         selection.empty();
         attribsMap.clear();
         idElements.clear();
         counters.clear();
         if (topBox != null) {
            topBox.dispose();
            topBox = null;
         }
         currentParent = null;

         focusedBox = null;

         floatPainter.clear();
         fixedPainter.clear();
         boxList.clear();

         if (focusManager != null)
            focusManager.reset();


         hasObjectBoxes = false;

         outlinePainter.clear();

         needsRebuild = true;
      }

   }


   /**
    * Requests a reflow only when the boxes are older than the document; unlike refresh it never
    * asks for a plain repaint.
    */
   public void checkAutoLayout() {
      if (doc.changeCount != layoutVersion)
         gui.reqReflow();
   }


   /**
    * With no view attached the layout is reported current, so callers do not wait on a reflow that
    * nobody will run.
    */
   boolean isLayoutCurrent() {

      if (gui == null)
         return true;
      if (doc.changeCount != layoutVersion)
         return false;
      return true;
   }


   /**
    * A changed document needs new boxes and so a reflow; otherwise the existing layout only needs
    * repainting.
    */
   void refresh() {

      if (gui == null)
         return;

      if (doc.changeCount != layoutVersion) {
         gui.reqReflow();
      }
      else {
         gui.reqRepaint();
      }
   }


   /**
    * Layout waits for a view; without one the render is scheduled instead.
    */
   boolean shouldDeferLayout() {
      return gui == null;
   }

   void repaintOutline() {
      if (gui != null)
         gui.reqRepaint();
   }

   public void setDocumentGui(DocumentGui gui) {
      this.gui = gui;
   }


   public int getWidth() {
      if (topBox != null)
         return topBox.width;
      return 0;
   }

   public int getHeight() {
      if (topBox != null)
         return topBox.height;
      return 0;
   }

   /**
    * True when fixed boxes exist or a background image with flag bit 4 was seen during the build,
    * since such content does not scroll with the page.
    */
   public boolean containsFixedBoxes() {

      if (fixedPainter != null) {
         if (fixedPainter.isEmpty() == false || hasObjectBoxes)
            return true;
      }
      return false;
   }


   /**
    * Scrolling painter entry
    */
   public void paint(final Graphics g) {

      // The outline painter is cleared and then refilled by boxes as they paint, so outlines from
      // the last frame are not drawn again.
      outlinePainter.clear();
      synchronized (getLock()) {

         if (topBox != null) {
            final Rectangle clip = g.getClipBounds();
            // The canvas background also fills the view below a short document.
            topBox.paintBackground(g, clip, 0, 0, getWidth(), Math.max(getHeight(), clip.y + clip.height), 0);
            // Stacking order is negative floats, the normal flow, non-negative floats, positioned
            // and overflow boxes, then outlines.
            floatPainter.paintNegative(g); // floats behind everything
            topBox.paint(g);
            floatPainter.paintNonNegative(g);
            boxList.paint(g); // overflow boxes on top
            outlinePainter.paint(g); //outline on top of everything
         }
      }

      // Draws focusWidth nested one-pixel rectangles inward from the edge; with width 2 on an
      // 800x600 layout these are (0,0,799,599) and (1,1,797,597).
      if (focusColor != null && getFocusManager().isFrameFocused()) {
         g.setColor(focusColor);
         for (int i = 0; i < focusWidth; i++)
            g.drawRect(i, i, getWidth()-1-i*2, getHeight()-1-i*2);
      }

   }


   /**
    * Fixed painter entry
    */
   public void paintFixed(final Graphics g) {
      // Fixed boxes are painted separately from scrolling content, negative layers first.
      if (fixedPainter != null) {
         fixedPainter.paintNegative(g);
         fixedPainter.paintNonNegative(g);
      }
   }


   public void layout(int w, int h) {
      doLayout(w, h);
   }


   /**
    * Entry point for layout
    */
   private void doLayout(final int w, final int h) {

      // The focus outline property is read again on each layout, so a change takes effect at the
      // next layout.
      loadFocusOutline();

      if (gui != null)
         gui.setCursor(Frame.DEFAULT_CURSOR);

      // The document lock taken here is released on the early return for a missing tree, at the
      // normal end, and when rebuildBoxes throws.
      doc.lockForLayout();

      if (layoutVersion != doc.changeCount) {

         /* try to focus view after boxes are rebuilt */
         DNode focusNode = null;
         // The focused element is remembered before clearing because clear resets the focus
         // manager; focus is restored once new boxes exist.
         if (focusManager != null)
            focusNode = focusManager.getFocusedElement();

         // A tree from an earlier build exists only when needsRebuild is false, so it is cleared
         // first.
         if (needsRebuild == false)
            clear(false);

         try {
            rebuildBoxes(); // set version when done
         } catch (RuntimeException ex) {
            doc.unlockForLayout();
            throw ex;
         }

         if (focusNode != null)
            focusManager.restoreFocus(focusNode);
      }
   
      synchronized (getLock()) {

         // Float painter is refilled below from this layout's float manager.
         floatPainter.clear();

         /* doc reset? */
         if (topBox == null) {
            doc.unlockForLayout();
            return;
         }

         // Measuring runs before layout so the root's minimum width is known for the widening step
         // at the end.
         topBox.measure();

         topBox.ox = 0;
         topBox.oy = 0;

         final int pw = w;
         topBox.width = pw;

         final FloatManager floatManager = FloatManager.obtain(0, pw);
         topBox.layout(pw, h, floatManager);

         // Floats that extend below the flow would otherwise be cut off; clearing both sides
         // returns the extra height added to the root.
         topBox.height += floatManager.clearBoth(pw); // absorb float extra height

         // float back painter is separate from main, starts with floats, too

         final CSSBox fBox = floatManager.getFirstBox();
         if (fBox != null)
            floatPainter.add(fBox);

         floatManager.dispose();


         /* layout fixed */
         fixedPainter.layout(w, h);


         /* layout positioned boxes */
         boxList.layout(topBox);

         /* adjust max width if narrower than min */
         if (pw < topBox.minWidth && topBox.width < topBox.minWidth)
            topBox.width = topBox.minWidth;
      }

      // Runs outside the layout monitor, after boxes have their final positions.
      if (focusManager != null)
         focusManager.updateFocus();

      doc.unlockForLayout();

      // After a relayout the pointer may sit over a different box; with hover lost but the pointer
      // still inside, hover is recomputed without firing DOM events.
      if (lastX != -1 && hoverBox == null)
         hitTest(null, lastX, lastY, lastScrollX, lastScrollY, false);
   }

   /**
    * Scroll happens only when the reference resolves; otherwise scrollToRef stays set for the next
    * layout.
    */
   public void postLayout() {

      /* jump to ref? */
      if (scrollToRef != null) {
         final int ny = getRefY(scrollToRef);
         if (ny >= 0) {
            scrollToRef = null;
            if (gui != null)
               gui.setScrollPosition(0, ny);
         }
      }
   }


   void addFixedBox(CSSBox box) {
      fixedPainter.add(box);
   }


   /**
    * Both add methods pass through to the positioned box list with the same arguments.
    */
   void addBox(CSSBox box, CSSBox after) {
      boxList.addBox(box, after);
   }

   void addBoxAfter(CSSBox box, CSSBox after) {
      boxList.addBox(box, after);
   }



   public FocusManager getFocusManager() {
      return focusManager;
   }

   void setFocusManager(FocusManager focusManager) {
      this.focusManager = focusManager;
   }




   /**
    * Builds the whole box tree under the lock, then outside it attaches object painters to the
    * scroll and image-map boxes collected in colFrames. The document version is captured at the
    * start, so a change made during the build leaves the layout out of date and triggers another
    * rebuild.
    */
   private void rebuildBoxes() {

      long time = System.currentTimeMillis();

      int newVersion = 0;
      final Vector colFrames; // boxes that may receive object painters

      colFrames = new Vector();

      synchronized (getLock()) {

         pressedBox = null;
         hoverBox = null;
         hoverNode = null;
         pressedNode = null;

         /* get version */
         newVersion = doc.changeCount;

         focusedBox = null;

         attribsMap.clear();
         idElements.clear();
         counters.clear();

         floatPainter.clear();
         fixedPainter.clear();
         boxList.clear();


         buildCount = 0;
         // Root attributes are recreated each build so they carry the current zoom.
         defaultAttribs = new CSSAttribs(zoom);
         maxZIndex = 0;
         matcher.build();

         final DElement root = doc.getDocumentDElement();
         // With no root element this returns before layoutVersion is updated and before
         // endRendering, so the layout stays out of date.
         if (root == null)
            return;

         currentParent = null;
         topBox = createBox(root);

         if (forceGc) {
            System.gc();
            System.gc();
         }
         buildChildren(root, topBox, colFrames);

         currentParent = null;
         replacedBoxes.clear();

         needsRebuild = false;
      }

      // Painters are swapped first, then every object element's painter loses its old box, then
      // painters are bound to the new boxes, and finally painters that were not reused are
      // disposed.
      if (objectPool != null) {
         objectPool.swapPainters();

         /* clear old painter boxes */
         final DNodeList objects = (DNodeList) doc.getObjectElements();
         final int len = objects.getLength();
         for (int i = 0; i < len; i++) {
            final DElement obj = (DElement)objects.item(i);
            final ObjectPainter painter = objectPool.getElementPainter(obj, null);
            if (painter != null)
               painter.setBox(null);
         }

         /* create new painter boxes */
         final int size = colFrames.size();
         // Each collected box with an element node gets a child ObjectBox that inherits its
         // attributes and is registered with its painter.
         for (int c = 0; c != size; c++) {

            final CSSBox fBox = (CSSBox) colFrames.elementAt(c);

            final DElement fElement = (DElement) fBox.getNode();
            if (fElement != null) {
               final ObjectPainter painter = objectPool.getElementPainter(fElement, fBox);
               if (painter != null) {
                  final ObjectBox oBox = new ObjectBox(painter, this);
                  fBox.addChild(oBox);
                  oBox.inherit(fBox);
                  initObjectBox(oBox, painter);
               }
            }
         }
         objectPool.disposeOldPainters();
      }

      colFrames.removeAllElements();

      time = System.currentTimeMillis() - time;

      layoutVersion = newVersion;
      doc.endRendering();
   }


   /**
    * Walks the DOM children of parent in order, creating boxes and recursing into each created
    * box. Text nodes and mapped elements attach themselves through currentParent and yield no box
    * to recurse into.
    */
   private void buildChildren(
      final DNode parent,
      CSSBox parentBox,
      final Vector colFrames) {

      Vector cols = null;

      DNode child = parent.getFirstDChild();

      while (child != null) {

         // The low-memory path clears the pilot, reports the error through a property change, and
         // throws; doLayout releases the document lock before rethrowing.
         if (ticks > 0)
            ticks = 200;
         else if (MemoryManager.getInstance().isLowMemory()) {
            doc.pilot.clear("text/html");
            ICEException ex = new ICEException(ICEException.MOD_BROWSER, ICEException.PHASE_RENDER, ICEException.PROBLEM_MEMORY);
            doc.pilot.firePropertyChange("contentLoading", ex, "error");
            throw new RuntimeException("low mem in layout");
         }

         // Only boxes without a parent can have been replaced; the replacement entry is consumed
         // once used.
         if (parentBox.parentBox == null) {
            if (replacedBoxes.isEmpty() == false) {
               final CSSBox newBox = (CSSBox)replacedBoxes.get(parentBox);
               if (newBox != null) {
                  replacedBoxes.remove(parentBox);
                  parentBox = newBox;
               }
            }
         }

         // createBox and createTextBox attach to currentParent and may move it, so parentBox is
         // read back from it after the child is created.
         currentParent = parentBox; // first in chain tracking

         CSSBox childBox = null;

         if (child instanceof DElement) {

            final DElement elem = (DElement) child;

            if (elem.isMapContainer())
               childBox = createMappedBox(elem, colFrames);
            else
               childBox = createBox(elem); // wind up the child if a box
         }
         else if (child instanceof DTextNode) {
            childBox = createTextBox((DTextNode) child);
         }

         parentBox = currentParent;

         /* finish pending floats */
         if (pendingFloats != null) {
            // The counter scope is popped only after the current child and its whole subtree are
            // built, so counters reset for this child stay in effect within it.
            cols = pendingFloats;
            pendingFloats = null;
         }

         if (childBox != null) {

            if (childBox instanceof ScrollBox)
               colFrames.addElement(childBox);

            /* append prefix */
            if (pendingPrefix != null) {
               final CSSBox prefix = pendingPrefix;
               pendingPrefix = null;
               // addChild's result becomes the box whose children are built, so the prefix can
               // take over as the container.
               childBox = childBox.addChild(prefix);
            }

            // The suffix goes into the box that existed before the prefix was added, after all its
            // children, so it ends up last.
            if (pendingSuffix != null) {
               /* insert suffix after children */
               final CSSBox insert = childBox;
               final CSSBox suffix = pendingSuffix;
               pendingSuffix = null;
               buildChildren(child, childBox, colFrames);
               insert.addChild(suffix);
            }
            else {
               buildChildren(child, childBox, colFrames);
            }

            // Finished only after all its children are attached.
            childBox.finishBox();
         }

         if (cols != null) {
            counters.pop(cols);
            cols = null;
         }

         /* next child */
         child = child.next;
      }
   }


   /**
    * Binds the painter to its box; subclasses may override this to set up object boxes
    * differently.
    */
   protected void initObjectBox(final ObjectBox box, final ObjectPainter painter) {
      painter.setBox(box);
   }


   String getCounter(String name, boolean allInstance, String type, int defVal) {
      return counters.render(name, allInstance, type, defVal);

   }


   void addCounters(Vector global) {
      counters.increment(global);
   }

   /**
    * A numeric value attribute sets the counters instead of incrementing them.
    */
   void incrementHCount(Vector global) {
      counters.set(global);
   }

   void resetCounters(Vector global) {
      counters.reset(global);
   }


   /**
    * Stores the scope for buildChildren to pop later and resets its counters now.
    */
   void setPendingFloats(Vector cols) {
      pendingFloats = cols;
      counters.reset(cols);
   }



   /**
    * Creates the element's box through the matcher and registers it: stored on the element unless
    * printing (print builds must not overwrite the screen boxes), added as focusable, indexed by
    * reference, and queued for background image loading when printing backgrounds is on.
    */
   private final CSSBox createBox(final DElement elem) {

      final CSSBox box = matcher.createBox(elem, currentParent, this);
      if (box != null) {

         /* embed in doc for easy look up */
         if (inPrintMode == false)
            elem.box = box;

         if (elem.isFocusable() && focusManager != null)
            focusManager.addFocusable(box, elem);

         if (elem.getNodeType() == Node.ELEMENT_NODE) {
            // A fragment names an element by id, or an anchor by name.
            final String ref = elem.getAttribute(50);
            final String id = ref != null ? ref : elem.getAttribute(63);
            if (id != null)
               idElements.put(id.toLowerCase(), elem);
         }

         if (box.attribs.backgroundImage != null && objectPool != null) {
            if ((box.attribs.backgroundFlags & 4) != 0)
               hasObjectBoxes = true;
            if (printBack)
               objectPool.loadBoxImage(box);
         }
      }

      return box;
   }


   public void setPrintBack(boolean printBack) {
      this.printBack = printBack;
   }

   public boolean getPrintBack() {
      return printBack;
   }

   /**
    * Creates the element's box and queues it for an object painter; when the element names an
    * existing map, each area is registered as focusable against that box. The leading character of
    * the attribute value is dropped before the map lookup, so a value of one character is ignored.
    */
   final CSSBox createMappedBox(final DElement elem, final Vector colFrames) {

      CSSBox box = createBox(elem);
      if (box != null) {
         colFrames.addElement(box);
         final String _map = elem.getAttribute(112);
         if (_map != null && focusManager != null && _map.length() > 1) {
            final Node mn = doc.getMaps().namedItem(_map.substring(1));
            if (mn instanceof DMapElement) {
               final DMapElement me = (DMapElement) mn;
               for (int i = 0; i < me.getAreas().getLength(); i++)
                  focusManager.addFocusable(box, (DElement) me.getAreas().item(i));
               box = null;
            }
         }
      }
      // The content of a replaced element (options, fallback content, params) gets no boxes.
      return null;
   }


   
   /**
    * Text box creator.
    */
   private final CSSBox createTextBox(DTextNode node) {

      // The text box is added to the current parent and currentParent is replaced by addChild's
      // result, so the following siblings attach there.
      final TextBox t = new TextBox(node, this);
      currentParent = currentParent.addChild(t);
      return null;
   }



   /**
    * Get the deepest level box at point, checking fixed, positioned and float boxes first.
    */
   public CSSBox getBoxAt(int x, int y, int scrollX, int scrollY, Point retOffset) {

      CSSBox inBox;

      // Fixed boxes are tested in view coordinates; the rest are tested with the scroll added, so
      // a point at y=10 with scrollY=500 is tested at document y=510.
      inBox = fixedPainter.getBoxAt(x, y, retOffset);
      if (inBox == null)
         inBox = boxList.getBoxAt(x+scrollX, y+scrollY, retOffset);
      if (inBox == null)
         inBox = floatPainter.getBoxAt(x+scrollX, y+scrollY, retOffset);
      if (inBox == null && topBox != null)
         inBox = topBox.getBoxAt(x+scrollX, y+scrollY, retOffset);

      return inBox;
   }



   //////////////////////////////////////
   //////// EVENT DISPATCHING ///////////
   //////////////////////////////////////


   public void handleEvent(DOMUIEvent e) {
      dispatchUIEvent(e);
   }

   /**
    * Dispatch UI event to the hovered, pressed or focused node.
    */
   private void dispatchUIEvent(final DOMUIEvent e) {

      // Events before the first build are dropped.
      if (topBox == null)
         return;

      final int x = e.getPosX();
      final int y = e.getPosY();
      final int sx = e.getScrollX();
      final int sy = e.getScrollY();

      switch (e.typeId) {

         case DOMEvent.MOUSEDOWN:

            /* press: count rapid presses as multi clicks */
            final long now = System.currentTimeMillis();
            // Presses less than 400 ms apart extend the sequence; presses at 0, 300 and 650 ms
            // give counts 1, 2 and 3, and a gap of 400 ms or more restarts at 1.
            if (now - mouseDownTime < 400)
               clickCount++;
            else
               clickCount = 1;

            mouseDownTime = now;

            e.detail = clickCount;

            // The press targets whatever hover tracking last recorded, so a press without an
            // earlier move has no target.
            pressedBox = hoverBox;
            pressedNode = hoverNode;
            if (pressedNode != null) {
               // mousePoint holds the offset within the hit box returned by the last getBoxAt
               // call.
               e.setPosX(mousePoint.x);
               e.setPosY(mousePoint.y);
               pressedNode.dispatchEvent(e);
            }

            if (pressedBox != null) {
               pressedBox.handleEvent(e.typeId);
               return;
            }

            break;

         case DOMEvent.MOUSEUP:

            /* release */
            if (hoverNode != null) {
               e.detail = clickCount;
               e.setPosX(mousePoint.x);
               e.setPosY(mousePoint.y);
               hoverNode.dispatchEvent(e);
               if (pressedBox != null) {
                  pressedBox.handleEvent(e.typeId);
               }

               /* fire imitation mouse click ONLY if still same node */
               if (hoverNode == pressedNode) {
                  // Odd counts create a CLICK and even counts create a DBLCLICK, so a count of 3
                  // gives a CLICK.
                  int clickKind = DOMEvent.CLICK;
                  if ((clickCount & 1) == 0)
                     clickKind = DOMEvent.DBLCLICK;

                  final DOMUIEvent clickEvent = (DOMUIEvent)doc.createDOMEvent(clickKind);
                  clickEvent.copyUIDataFrom(e);
                  clickEvent.detail = clickCount;
                  hoverNode.dispatchEvent(clickEvent);
                  if (clickEvent.isDefaultCancelled()) e.preventDefault();
               }
            }
            // Press state is cleared even when nothing was hovered.
            pressedBox = null;
            pressedNode = null;
            break;

         case DOMEvent.MOUSEOVER:

            hitTest(e, x, y, sx, sy, true);
            break;

         case DOMEvent.MOUSEMOVE:
            handleHover(e, x, y, sx, sy);
            break;

         case DOMEvent.MOUSEOUT:
            // MOUSEOUT is handled as a leave and resets the click count.
            clickCount = 0;
            handleLeave(e);
            break;

         case DOMEvent.KEYPRESS:
         case DOMEvent.KEYDOWN:
         case DOMEvent.KEYUP:
         case DOMEvent.HELP:
               /* go to focused element or doc body */
               DNode target = null;
               if (focusedBox != null)
                  target = focusedBox.getNode();
               if (target == null)
                  target = doc.getDBody();
               if (target != null)
                  target.dispatchEvent(e);
            break;
      }
   }


   /**
    * Records the box and node under the point as hover state. It is also called after layout with
    * no event and fireEvent false, which is why the event is null-checked before relatedNode is
    * set; with fireEvent true the event must not be null.
    */
   private final void hitTest(DOMUIEvent e, int x, int y, int sx, int sy, boolean fireEvent) {

      final CSSBox hit = getBoxAt(x, y, sx, sy, mousePoint);
      DNode node = null;
      if (hit != null) {
         // Over an object box the node comes from the object's own content, such as a map area,
         // and the box's node is kept as the related node.
         if (hit instanceof ObjectBox) { /* image over map? */
            node = ((ObjectBox)hit).getNodeAt(mousePoint.x, mousePoint.y);
            if (node != hit.getNode()) {
               if (e != null)
                  e.relatedNode = hit.getNode();
            }
         }
         else
            node = hit.getNode();
      }

      hoverBox = hit;
      hoverNode = node;

      lastX = x;
      lastY = y;
      lastScrollX = sx;
      lastScrollY = sy;


      if (node != null && fireEvent) {
         e.setPosX(mousePoint.x);
         e.setPosY(mousePoint.y);
         node.dispatchEvent(e);
      }

      sendBoxEvent(hit, DOMEvent.MOUSEOVER);


      /* set cursor set in attributes */
      if (hit != null && hit.attribs.cursor >= 0) {
         gui.setCursor(hit.attribs.cursor);
      }
   }

   /**
    * Clears hover state and forwards the leave event to the last hovered node and box; lastX of -1
    * stops doLayout from re-hit-testing.
    */
   private final void handleLeave(DOMUIEvent e) {

      final CSSBox oldHoverBox = hoverBox;
      final DNode oldHoverNode = hoverNode;

      hoverBox = null;
      hoverNode = null;

      lastX = -1;

      if (oldHoverNode != null) {
         oldHoverNode.dispatchEvent(e);
      }

      if (oldHoverBox != null) {
         /* reset cursor on leave unless maintained by new node */
         if (oldHoverBox.attribs.cursor >= 0)
            gui.setCursor(Frame.DEFAULT_CURSOR);
      }

      sendBoxEvent(oldHoverBox, e.typeId);

   }


   /**
    * When the box and node under the pointer are unchanged, the move event is forwarded to the
    * node. Otherwise the old node gets a synthetic MOUSEOUT whose relatedElement is the new node,
    * and the new node gets a MOUSEOVER whose relatedElement is the old one, before the box events
    * and cursor update.
    */
   private final void handleHover(DOMUIEvent e, int x, int y, int sx, int sy) {

      final CSSBox hit = getBoxAt(x, y, sx, sy, mousePoint);
      DNode node = null;
      if (hit != null) {
         if (hit instanceof ObjectBox) { /* image over map? */
            node = ((ObjectBox)hit).getNodeAt(mousePoint.x, mousePoint.y);
            if (node != hit.getNode())
               e.relatedNode = hit.getNode();
         }
         else
            node = hit.getNode();
      }

      final CSSBox oldBox = hoverBox;
      final DNode oldNode = hoverNode;

      hoverBox = hit;
      hoverNode = node;

      lastX = x;
      lastY = y;
      lastScrollX = sx;
      lastScrollY = sy;


      if (hit == oldBox && node == oldNode) {

         if (node != null) {
            e.setPosX(mousePoint.x);
            e.setPosY(mousePoint.y);

            node.dispatchEvent(e);
         }
      }
      else {

         // Moving to another target resets the count, so the next press there starts a new click
         // sequence at 1.
         clickCount = 0;

         /* distribute leave */
         if (oldNode != null) {
            final DOMUIEvent mouseOut = (DOMUIEvent)doc.createDOMEvent(DOMEvent.MOUSEOUT);
            mouseOut.copyUIDataFrom(e);

            /* special macro-area case */
            if (oldNode instanceof DAreaElement && oldBox != null) {
               mouseOut.relatedNode = oldBox.getNode(); // graphics area's box's node
               gui.setCursor(Frame.DEFAULT_CURSOR);
            }

            mouseOut.relatedElement = node;

            oldNode.dispatchEvent(mouseOut);
         }

         if (oldBox != null) {
            /* reset cursor on leave unless maintained by new node */
            if (oldBox.attribs.cursor >= 0)
               gui.setCursor(Frame.DEFAULT_CURSOR);
         }

         sendBoxEvent(oldBox, DOMEvent.MOUSEOUT);

         /* now enter */
         if (node != null) {

            final DOMUIEvent mouseOver = (DOMUIEvent)doc.createDOMEvent(DOMEvent.MOUSEOVER);
            mouseOver.copyUIDataFrom(e);

            /* special macro-area case */
            if (node instanceof DAreaElement && hit != null) {
               mouseOver.relatedNode = hit.getNode(); // enter is graphics area's box's node
               gui.setCursor(Frame.HAND_CURSOR);
            }

            mouseOver.setPosX(mousePoint.x);
            mouseOver.setPosY(mousePoint.y);

            mouseOver.relatedElement = oldNode;

            node.dispatchEvent(mouseOver);
         }

         sendBoxEvent(hit, DOMEvent.MOUSEOVER);


         /* set cursor set in attributes */
         if (hit != null && hit.attribs.cursor >= 0) {
            gui.setCursor(hit.attribs.cursor);
         }
      }
   }


   /**
    * Delivers a state event to a box; for a button box the event goes to its block instead.
    */
   private void sendBoxEvent(CSSBox box, int eventId) {

      if (box == null)
         return;


      if (box instanceof ButtonBox) {
         box = ((ButtonBox)box).getBlock();
      }

      box.handleEvent(eventId);

      // A MOUSEOUT sent to any box also sends FOCUS to the focused box.
      if (eventId == DOMEvent.MOUSEOUT && focusedBox != null)
         focusedBox.handleEvent(DOMEvent.FOCUS);

      // If the focused box's current attributes for index 1 are not the ones it already holds, the
      // hovered box gets MOUSEOVER again so its state is reapplied.
      if (eventId == DOMEvent.BLUR && focusedBox != null) {
         final CSSAttribs newAttribs = getAttribs(focusedBox, 1);
         if (newAttribs != null && focusedBox.attribs != newAttribs && hoverBox != null) {
            /* re-fire on the hovered box when the focused box's attributes differ */
            hoverBox.handleEvent(DOMEvent.MOUSEOVER);
         }
      }
   }

   /**
    * The old box receives BLUR before the field changes so its attributes can still be found
    * through focusedBox.
    */
   void setFocusedBox(CSSBox box) {

      /* notify prior focused box first */
      sendBoxEvent(focusedBox, DOMEvent.BLUR);
      focusedBox = box;
      sendBoxEvent(focusedBox, DOMEvent.FOCUS);
   }


   //////////////////////////////////////
   ////////  MISC   //////////////
   //////////////////////////////////////


   CSSAttribs getAttribs(final CSSBox box, final int type) {
      final DNode node = box.getNode();
      if (node == null)
         return null;
      final CSSAttribs[] a = (CSSAttribs[])attribsMap.get(node);
      final int idx = type == 4 ? 3 : type;
      if (a != null && idx >= 0 && idx < a.length)
         return a[idx];
      return null;
   }


   /**
    * Tries the box stored on the element first, then searches depth-first through the flow tree,
    * the fixed painter, the float painter and the positioned list, returning the first match.
    */
   CSSBox findBox(DNode node) {

      CSSBox box = null;
      if (node instanceof DElement)
         box = ((DElement)node).box;

      if (box == null) {

         box = findBoxIn(topBox, node);
         if (box == null)
            box = findFloatBox(fixedPainter, node);
         if (box == null)
            box = findFloatBox(floatPainter, node);
         if (box == null)
            box = boxList.findBox(node);
      }
      return box;
   }


   /**
    * Searches each top-level box on the painter's chain and its subtree, stopping at the first
    * match.
    */
   private CSSBox findFloatBox(FloatPainter painter, DNode node) {

      CSSBox kid = painter.getFirst();
      CSSBox found = null;

      while (kid != null && found == null) {
         found = findBoxIn(kid, node);
         kid = kid.next;
      }
      return found;
   }


   private CSSBox findBoxIn(final CSSBox parent, final DNode node) {

      if (parent == null)
         return null;

      if (parent.getNode() == node)
         return parent;

      CSSBox kid = parent.getFirstChild();
      CSSBox found = null;

      while (kid != null && found == null) {
         found = findBoxIn(kid, node);
         kid = kid.next;
      }
      return found;
   }



   //////////////////////////////////////
   ////////    SELECTION     ////////////
   //////////////////////////////////////

   public void clearSelection() {
      if (hasSelection) {
         selection.empty();
         hasSelection = false;
         gui.reqRepaint();
      }
   }


   /**
    * Points are in view coordinates and the scroll is added to get the vertical band. The drag
    * direction decides which side of a character each end snaps to, and the selection changes only
    * when both ends land on text boxes; otherwise the previous selection stays.
    */
   public void setSelection(int startX, int startY, int endX, int endY, int sx, int sy) {

      final TheView view = doc.getDomView();

      selTop = startY + sy;
      selBottom = endY + sy;

      DNode startNode = null;
      DNode endNode = null;
      int startOffset = 0;
      int endOffset = 0;

      final Point atlas = new Point();

      final CSSBox startBox = getBoxAt(startX, startY, sx, sy, atlas);
      if (startBox != null && startBox instanceof TextBox) {
         startNode = startBox.getNode();
         startOffset = ((TextBox)startBox).indexAt(atlas.x, (endX - startX) > 0);
      }

      atlas.y = 0;
      atlas.x = 0;
      final CSSBox endBox = getBoxAt(endX, endY, sx, sy, atlas);
      if (endBox != null && endBox instanceof TextBox) {
         endNode = endBox.getNode();
         endOffset = ((TextBox)endBox).indexAt(atlas.x, (endX - startX) < 0);
      }

      /* now have start and end dnode and char offset in text box */

      if (startNode != null && endNode != null) {
         selection.setRange(startNode, startOffset, endNode, endOffset);
         hasSelection = true;
         gui.reqRepaint();
      }
   }


   /**
    * Returns the first text node at or under node whose box overlaps the selection band. With
    * reverse true children are tried from first to last, otherwise from last to first; a node with
    * no overlapping text gives null.
    */
   private final DNode findSelectable(DNode node, boolean reverse) {

      /* bottom out for text nodes, all other nodes are inner */
      if (node == null || (node instanceof DTextNode))
         return node;

      if (reverse) {
         DNode kid = node.first;
         while (kid != null) {
            DNode sel = findSelectable(kid, reverse);
            if (sel != null && isNodeInSelection(sel, reverse))
               return sel;
            kid = kid.next;
         }
      }
      else {
         DNode kid = node.last;
         while (kid != null) {
            DNode sel = findSelectable(kid, reverse);
            if (sel != null && isNodeInSelection(sel, reverse))
               return sel;
            kid = kid.prev;
         }
      }
      return null;
   }


   private final boolean isNodeInSelection(DNode node, boolean reverse) {

      final CSSBox box = node.doc.getDomView().getBox(node);
      if (box == null)
         return false;

      // tmpRect is shared scratch, so it is zeroed before each bounding box is computed.
      tmpRect.x = 0;
      tmpRect.y = 0;
      tmpRect.width = 0;
      tmpRect.height = 0;
      box.findBoundingBox(tmpRect);

      // Overlap test against the band: a box at y=100 with height 20 overlaps selTop=110,
      // selBottom=300 because 120 > 110 and 100 < 300.
      if (tmpRect.y + tmpRect.height > selTop && tmpRect.y < selBottom)
         return true;
      return false;
   }


   public void paintCallback(Graphics g, ObjectPainter painter) {

      painter.draw(g);

   }


   /**
    * Parses the focus outline system property as the value of an outline declaration and keeps its
    * color and width, defaulting to black and 1 pixel; without the property no outline is drawn.
    */
   final void loadFocusOutline() {
      Color color = null;
      int width = 0;
      final String line = Defs.sysProperty("ice.pilots.html4.documentFocusOutline");
      if (line != null) {
         String dl = "outline: " + line;
         // The prefix "outline: " is 9 characters long, so dl.length() - 9 is the length of the
         // property value that follows it.
         final CSSDecl link = CSSLookup.parseDecls(dl.toCharArray(), 0, 7, 9, dl.length() - 9);
         final CSSAttribs a = new CSSAttribs(getZoom());
         for (CSSDecl decl = link; decl != null; decl = decl.next)
            CSSLookup.applyDecl(a, decl, getZoom(), null);
         color = a.outlineColor;
         width = a.outlineWidth;
         if (color == null)
            color = Color.black;
         if (width <= 0)
            width = 1;
      }
      this.focusColor = color;
      this.focusWidth = width;
   }
}
