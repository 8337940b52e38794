/*
 * Implements the DOM view over a CSSLayout by mapping each DOM node to its layout box with findBox
 * and answering position and bounds queries from that box. applyStyle writes style declarations
 * straight into a box's attributes and moves the box in place for left and top changes, reporting
 * false when a full relayout is needed. It also records whether components need validating, which
 * validateIfNeeded acts on later. Focus and selection go to the document's component factory, and
 * click events are dispatched to the document with a guard against re-entry.
 */
package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

/**
  * Minimal view implementation backed by a CSS layout.
  */
public class TheView implements AbstractView {

    private DDocument doc;
    private CSSLayout cssLayout;

    /**
     * Emptied by clear, which dispose also calls.
     */
    final private Hashtable cache = new Hashtable();

    private int pending;

    /** Set if a style change requires re-validating
      * the components. */
    private boolean validateComponents = false;

    /** event node stack */
    private final Vector eventStack = new Vector(5);

    //----------------------------------------------------------------------

    TheView(DDocument docs, CSSLayout layout){
        doc = docs;
        cssLayout = layout;
    }

    /**
     * Can be null; applyStyle checks it before requesting a repaint.
     */
    DocumentGui getDocumentGui(){
        return cssLayout.gui;
    }

    void clear(){
        cache.clear();
    }

    void dispose(){
        clear();
        // Both fields are null afterwards, so any later method that uses them fails.
        doc = null;
        cssLayout = null;
    }

    public DocumentView getDocument(){
        return doc;
    }

    int layoutWidth(){
        return cssLayout.getWidth();
    }

    int layoutHeight(){
        return cssLayout.getHeight();
    }

    /**
     * Each call asks the gui for a fresh view dimension.
     */
    int viewWidth(){
        Dimension size = new Dimension();
        cssLayout.gui.getViewDimension(size);
        return size.width;
    }

    int viewHeight(){
        Dimension size = new Dimension();
        cssLayout.gui.getViewDimension(size);
        return size.height;
    }

    /**
     * The rectangle is left as passed when the node has no box.
     */
    public void findBoundingBox(DNode node, Rectangle rect){
        CSSBox box = cssLayout.findBox(node);
        if (box != null){
            box.findBoundingBox(rect);
        }
    }

    /**
     * Walks up the parent boxes, stopping at a positioned box or a box with no element, and
     * returns the first ancestor element whose nameId is 13, 79 or 81; otherwise the document
     * body.
     */
    DElement findEnclosingElement(DNode node){
        CSSBox box = cssLayout.findBox(node);
        if (box != null){
            CSSBox enclosing = box.parentBox;
            while (enclosing != null && enclosing.isPositioned() == false){
                DElement encElem = enclosing.element;
                if (encElem == null) break;
                switch (encElem.nameId){
                    case 13 :
                    case 79 :
                    case 81 : return encElem;
                }
                enclosing = enclosing.parentBox;
            }
        }
        return node.doc.getDBody();
    }

    /**
     * Only width and height are set in the fallbacks: a boxless node with nameId 13 gets the view
     * size, and any other boxless node gets 108 by 24.
     */
    void getNodeBounds(DNode node, Rectangle r){
        CSSBox box = cssLayout.findBox(node);
        if (box != null){
            box.findBoundingBox(r);
            return;
        }
        if (node.nameId == 13){
            r.width = viewWidth();
            r.height = viewHeight();
            return;
        }
        r.width = 27*4;
        r.height = 24;
    }

    /**
     * Finds the absolute position of a node.
     */
    public void findPosition(DNode node, Point position){
        CSSBox box = cssLayout.findBox(node);
        if (box != null){
            box.findAbsolutePosition(position);
        }
    }

    //---------------------------------------------------------------------

    boolean applyStyle(DElement element, CSSDecl decl){

        boolean allOK = true;

        try {
            CSSBox box = cssLayout.findBox(element);
            if (box == null) return false;

            CSSAttribs parent = null;
            if (box.parentBox != null)
                parent = box.parentBox.attribs;

            // Reset on each call, so validateIfNeeded reflects only the latest applyStyle.
            validateComponents = false;

            while (decl != null){

                // Position may have have it set to -123456 as the
                // initial value which cause us issues.
                int oldTop =
                    (box.attribs.top == -123456 ? 0 : box.attribs.top);
                // Position may have have it set to -123456 as the
                // initial value which cause us issues.
                int oldLeft =
                    (box.attribs.left == -123456 ? 0 : box.attribs.left);

                // A declaration with id 97 is skipped when kind 121 meets a clear low state bit or
                // kind 120 meets a set one; a skipped one does not set validateComponents.
                if (decl.id == 97){
                    int clazz = box.attribs.state & 1;
                    if (decl.kind == 121 && clazz == 0 ||
                        decl.kind == 120 && clazz != 0)
                    {
                        decl = decl.next;
                        continue;
                    }
                }


                // Attributes change before the switch, so the shifts below compare the new value
                // with the one saved above.
                CSSLookup.applyDecl(box.attribs, decl, cssLayout.getZoom(), parent);

                switch (decl.id){
                   case 39:
                   case 46:
                   case 74:
                   case 102:

                    // These attributes may affect the size of the
                    // parent box, so no repaint is requested here.
                    allOK = false;
                    break;

                case 52:
                    {
                        // The box moves by the change: an unset old left (-123456, counted as 0)
                        // and a new left of 30 shift it right by 30.
                        int incX = box.attribs.left - oldLeft;
                        if (box.isPositioned()) ((PositionedBox)box).shiftBy(incX, 0);
                        else box.ox += incX;
                    }
                    break;

                case 94:
                    {
                        int incY = box.attribs.top - oldTop;
                        if (box.isPositioned()) ((PositionedBox)box).shiftBy(0, incY);
                        else box.oy += incY;
                    }
                    break;

                case 97:
                    // Notify about style that might have to do with components
                    validateComponents = true;
                    break;
                }
                decl = decl.next;
            }

            if (allOK && cssLayout.gui != null){
                cssLayout.gui.reqRepaint();
            }

        } catch(Exception ex){
            // Declarations applied before the failure stay applied.
            allOK = false;
        }
        return allOK;
    }

    /**
     * Uses the flag left by the most recent applyStyle and assumes a gui is present.
     */
    void validateIfNeeded(){
        if (validateComponents){
            cssLayout.gui.validateComponents();
        }
    }

    final CSSBox getBox(DNode node){
        return cssLayout.findBox(node);
    }

    Point getScrollPosition(Point p){
        // The point is zeroed before the gui fills it and is returned for chaining.
        p.x = p.y = 0;
        cssLayout.gui.getScrollPosition(p);
        return p;
    }

    /**
     * Nothing happens when the document's pilot has no component factory.
     */
    void onNodeEnter(DNode node){
        ComponentFactory factory =
            node.doc.pilot.factory;
        if (factory != null){
            factory.updateFocus(node);
        }
    }

    void onNodeExit(DNode node){
        ComponentFactory factory =
            node.doc.pilot.factory;
        if (factory != null){
            factory.clearFocus(node);
        }
    }

    void onNodeSelect(DNode node){
        ComponentFactory factory = node.doc.pilot.factory;
        if (factory != null){
            factory.onNodeSelectCall(node);
        }
    }

    /** This method is used to send ui events to the dom. It is recursion
        safe */
    void fireUiEvent(DNode target){
        // Off the event thread the click is scheduled with no delay and the method returns at
        // once; on it, dispatch is synchronous. eventStack holds the targets being dispatched, so
        // a nested click on one of them is dropped, and the finally block pops the top entry even
        // when processing throws.
        DOMEvent ev = new DOMUIEvent(DOMEvent.CLICK);
        ev.target = target;

        if (doc.pilot.isEventThread() == false){
            doc.pilot.scheduleEvent(ev, 0L);
        } else {
            if (eventStack.contains(target)) return;

            eventStack.addElement(target);
            try {
                doc.processEvent(ev);
            } finally {
                eventStack.removeElementAt(eventStack.size() - 1);
            }
        }
    }

}
