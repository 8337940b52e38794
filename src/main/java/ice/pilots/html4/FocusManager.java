package ice.pilots.html4;

import ice.debug.Debug;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class manages the focusable components in the document.
 */
public class FocusManager {

    /**
     * domnodes and cssboxes are parallel: each element sits at the same index in both. Order:
     * [0,plainCount) tabindex 0; [plainCount,tabCount) other numeric tabindex, ascending;
     * [tabCount,size) missing or non-numeric tabindex, in the order added.
     */
    protected Vector domnodes;// List of focusable DOM nodes
    protected Vector cssboxes;// List of focusable css boxes
    /**
     * Index into both vectors, or -1 when the frame itself has the focus.
     */
    protected int theFocusedElement;
    private int plainCount;// end of the tab index == zero zone
    private int tabCount;// end of the zone of elements with a tab index
    protected Hashtable accesskeys;
    protected DDocument doc;
    protected CSSLayout layout;
    protected ThePilot pilot;
    protected DocumentGui docView;
    private boolean frameFocused = false;
    private boolean restoring;// while restoreFocus runs, no focus event is dispatched
    protected java.awt.Point documentScrollPosition;
    protected java.awt.Dimension viewDimension;

    // navigation by arrow keys
    public final static int UP = 38;
    /**
     * These match java.awt.event.KeyEvent VK_UP, VK_DOWN, VK_LEFT and VK_RIGHT.
     */
    public final static int DOWN = 40;
    public final static int LEFT = 37;
    public final static int RIGHT = 39;

    public final void setFrameFocused(boolean b){
	frameFocused = b;
	if(ice.util.Defs.sysProperty("ice.pilots.html4.documentFocusOutline") != null){
	    layout.repaintOutline();
	}
    }

    public final boolean isFrameFocused(){
        // True only while no element holds the focus.
        return frameFocused && theFocusedElement == -1;
    }

    void updateViewDimension(){
	// Zeroed first so a view that reports nothing leaves a zero size, not the previous one.
	viewDimension.height = viewDimension.width = 0;
        pilot.getViewDimension(viewDimension);
        docView  = layout.gui;
    }

    /**
     * r is in document coordinates; edges touching the visible area count as on screen, for
     * example scroll y 100 and view height 400 accept r.y up to 500.
     */
    protected boolean isOnScreen(java.awt.Rectangle r){
	if(r == null) return false;
	documentScrollPosition.y=documentScrollPosition.x=0;
	docView.getScrollPosition(documentScrollPosition);

	if(r.y > viewDimension.height + documentScrollPosition.y)
	    return false;
	if(r.x > viewDimension.width + documentScrollPosition.x)
	    return false;
	if(r.y + r.height < documentScrollPosition.y)
	    return false;
	if(r.x + r.width < documentScrollPosition.x)
	    return false;

	return true;
    }

    private java.awt.Rectangle scratchBounds = new java.awt.Rectangle();

    /** we are going to say that the first "on screen" item is
     * where the focus should go.
     */

    protected int focusDefaultBox(){
	// Returns the first element in tab order that is on screen; disabled elements are not skipped
	// here.
	for(int i=0;i<cssboxes.size(); i++){
	    CSSBox box = (CSSBox) cssboxes.elementAt(i);
	    // Cleared so bounds from the previous box cannot carry over.
	    scratchBounds.height = scratchBounds.width = scratchBounds.x = scratchBounds.y = 0;
	    box.findBoundingBox(scratchBounds);
	    if(isOnScreen(scratchBounds)) return i;
	}
	return -1;
    }

    protected boolean localDFM(int direction){
	return false;
    }

    protected boolean globalDFM(int i){
	return false;
    }

    /**
     * Only the first character of the key is considered.
     */

    protected void registerAccesskey(Object key, Object node){
	// Only the first character counts, in lower case and widened to long; an empty key registers
	// nothing. A later element with the same character replaces the earlier one.
	String s = key.toString();
	if(s.length() == 0) return;
	long l = Character.toLowerCase(s.charAt(0));
	Long rk = new Long(l);
	accesskeys.put(rk,node);
    }

    protected Object lookupAccesskey(Object key){
	return accesskeys.get(key);
    }


    protected void setFocusedBox(DNode node){
        if(node == null){
            setFocusedBox(-1);
        }else{
            // A node not in the list gives index -1, which focuses the frame.
            setFocusedBox(domnodes.indexOf(node));
        }
    }

    /**
     * <p>Tell the interface which element is to be focused.  Using -1
     * is equivalent to focusing the frame itself.</p>
     *
     * @param focusedElement index of the element to focus, or -1 to focus
     *    the frame itself.
     */
    protected void setFocusedBox(int focusedElement){
	// Refocusing the current element fires no blur or focus events.
	if(theFocusedElement == focusedElement) return;
	DOMUIEvent blurEvent = null;
        DOMUIEvent focusEvent = null;
	if(theFocusedElement != -1){
            // the previously focused element loses the focus
	    DNode nobody = (DNode) domnodes.elementAt(theFocusedElement);
            CSSBox box = (CSSBox) cssboxes.elementAt(theFocusedElement);
            // image map areas notify their ObjectBox
            if((nobody instanceof DAreaElement)
                    && (box.getFirstChild() instanceof ObjectBox)
                    ) {
                    ((ObjectBox) box.getFirstChild()).handleAreaEvent(nobody, DOMEvent.BLUR);
            }
            // prepare a blur event
            blurEvent = (DOMUIEvent) doc.createDOMEvent(DOMEvent.BLUR);
            blurEvent.target = nobody;
	}else{
            // the focus moves away from the frame itself
	    frameFocused = true;
	    if(ice.util.Defs.sysProperty("ice.pilots.html4.documentFocusOutline") != null){
		layout.repaintOutline();
	    }
	}
	theFocusedElement = focusedElement;
	if(theFocusedElement == -1){
            // focus the frame itself
	    layout.setFocusedBox((CSSBox) null);//pass null to clear the focused
            // element
	    frameFocused = true;
	    if(ice.util.Defs.sysProperty("ice.pilots.html4.documentFocusOutline") != null){
		layout.repaintOutline();
	    }
	}else{
	    DNode nobody = (DNode) domnodes.elementAt(theFocusedElement);
            CSSBox box = (CSSBox) cssboxes.elementAt(focusedElement);
            // image map areas notify their ObjectBox
             if((nobody instanceof DAreaElement)
                    && (box.getFirstChild() instanceof ObjectBox)){
                    ((ObjectBox) box.getFirstChild())
                            .handleAreaEvent(nobody, DOMEvent.FOCUS);
            }
	    //redraw the outline
            layout.setFocusedBox(box);//does not check the index
            // prepare a focus event
            focusEvent = (DOMUIEvent)doc
                    .createDOMEvent(DOMEvent.FOCUS);
            focusEvent.target = nobody;
            Point p = new Point();
            box.findAbsolutePosition(p);
            focusEvent.setPosX(p.x);
            focusEvent.setPosY(p.y);
            // relatedTarget is linked only when both an element loses and an element gains the
            // focus.
            if(blurEvent != null){
                focusEvent.relatedElement = blurEvent.target;
                blurEvent.relatedElement = focusEvent.target;
            }
        }
        // Blur is posted before focus.
        if(blurEvent != null){
            dispatch(blurEvent);
        }
        if(focusEvent != null && !restoring){
            dispatch(focusEvent);
        }
    }
    /**
     * <p>Queues a focus change event with a listener that notifies the
     * component factory of the pilot.</p>
     *
     * <p>The event is posted with zero delay.</p>
     *
     * @param eve a DOMUIEvent instance that describes a focus change
     */
    private void dispatch(final DOMUIEvent eve){
        eve.addBubblePhaseListener(new FocusEventListener(eve));
        doc.pilot.scheduleEvent(eve, 0);
    }

    private int getTabIndex(ice.pilots.html4.DElement elem){
        // A missing attribute throws the same NumberFormatException as a non-numeric value, so
        // callers treat both alike.
        String tiString = elem.getAttribute("tabindex");
        int value;
        if(tiString != null){
	    /**
	     * <p>If the value is not an integer, a NumberFormatException is thrown.</p>
	     */
	    value = Integer.valueOf(tiString.trim()).intValue();
	}else{
	    throw new NumberFormatException("Not specified");
	}
	return value;
    }

    /**
     * <p>Adds a DElement instance to this document as a focusable element.</p>
     *
     * @param withCSSBox <p>the CSSBox instance of the DElement instance being
     *    added</p>
     * @param ofDElement <p>the DElement to add prepared to accept the keyboard
     *    focus.</p>
     */
    void addFocusable(CSSBox withCSSBox, DElement ofDElement){
        int targetIndex = 0;
        int value = 0;
        try{
            /**
            * <p>See the desired index for the current element based on the
            * "tabindex" attribute of the DElement instance.</p>
            */
            value = getTabIndex(ofDElement);
            if(value != 0){
                /**
                 * <p>Find the proper location to insert the current
                 * element among the elements with a non-zero tabindex.</p>
                 */
                DElement elem;
                // Starting at plainCount and setting i + 1 after each element that is not greater
                // puts the new element at tabCount when nothing is greater; equal values go after
                // existing ones, for example 1,3,3,7 plus 3 lands before 7.
                targetIndex = plainCount;
                for(int i = plainCount; i < tabCount;i++){
                    elem = (DElement)domnodes.elementAt(i);
                    try{
                        if(getTabIndex(elem) > value){
                            /**
                             * <p>The current element is added to the slot
                             * before the first element with a greater
                             * tabindex.</p>
                             */
                            targetIndex = i;
                            break;
                        }
                    }catch (NumberFormatException e){
                        if(Debug.trace) Debug.trace("tabIndex problem");
                    }
                    targetIndex = i + 1;
                }
                domnodes.insertElementAt(ofDElement, targetIndex);
                cssboxes.insertElementAt(withCSSBox, targetIndex);
                tabCount++;
            }else{//value == 0 -> insert at the end of the plain zone
                // Inserting into the zero zone shifts the numeric zone right, so both boundaries
                // move.
                domnodes.insertElementAt(ofDElement,plainCount);
                cssboxes.insertElementAt(withCSSBox,plainCount);
                plainCount++;
                tabCount++;
            }
        }catch(NumberFormatException nfe){
            /**
             * <p>If the tabindex is not a number or unspecified, then
             * the element is appended.</p>
             */
            domnodes.addElement(ofDElement);
            cssboxes.addElement(withCSSBox);
        }
        // Access keys are registered whatever zone the element went into.
        if(ofDElement.getAttribute(4) != null){
            registerAccesskey(ofDElement.getAttribute(4),
                                  ofDElement);
        }
    }

    boolean focusAccesskey(long c){
	DNode nobody = (DNode) lookupAccesskey(new Long(c));
	if(nobody == null) return false;
	else setFocusedBox(nobody);
	return true;
    }
    /**
     * NOTE: disabled elements are ignored when traversing the list
     * to avoid getting wasted focus states.
     * @param index the array index to test to determine if the disabled
     *     attribute is set for the corresponding DElement value.
     */
    protected boolean isDisabled(int index){
	// Non-DElement nodes are never disabled.
	if(index < 0 || index >= domnodes.size()) return true;//if the index is 
        //invalid, then assume it is disabled
	DNode obj = (DNode) domnodes.elementAt(index);
        /**
         * <p>Return true if the DElement has the attribute "disabled".</p>*/
	return obj instanceof DElement
            && ((DElement)obj).getAttribute("disabled") != null;
    }

    /* nextfocus:
     * what element in the tabtable is the next.
     */

    protected int nextFocus(){
	if(domnodes.size() == 0) return -1;
	// From the frame (-1) or any tabindex 0 element, the next stop is plainCount, with no disabled
	// check.
	if(theFocusedElement < plainCount) return plainCount < domnodes.size() ? plainCount : -1;
	if(domnodes.elementAt(theFocusedElement) == domnodes.lastElement())
	    return -1;
	int i = theFocusedElement;
	boolean pending = true;
	do{
	    i++;
	    // Running off the end without an enabled element returns the focus to the frame.
	    if(i == domnodes.size()) return -1;
	    if(!isDisabled(i)) pending = false;
	}while(pending);
	return i;
    }

    protected int previousFocus(){
	if(domnodes.size() == 0) return -1;
	if(theFocusedElement == -1){
	    // From the frame, Shift-Tab style movement starts at the last element.
	    return domnodes.indexOf(domnodes.lastElement());
	}
	int i = theFocusedElement;
	boolean pending = true;
	do{
	    i--;
	    // Walking back never enters the tabindex 0 zone; below plainCount the frame gets the
	    // focus.
	    if(i < plainCount) return -1;
	    if(!isDisabled(i)) pending = false;
	}while(pending);
	return i;
    }

    /**
     * Access the DNode instance that holds the current focus.
     * If the currently focused element is -1, then return null to
     * denote this situation.
     *
     * @return the DNode instance that currently holds the focus or null
     *    if the document as a whole has the focus.
     */
    public DNode getFocusedElement(){
	if(theFocusedElement == -1) return null;
	return (DNode) domnodes.elementAt(theFocusedElement);
    }

    public boolean requestFocus(){
	if(theFocusedElement == -1) return false;
        CSSBox box = (CSSBox)cssboxes.elementAt(theFocusedElement);
        // Only an ObjectBox whose painter is an AWT Component receives real keyboard focus; the
        // return value says whether that happened.
        if(box instanceof ObjectBox){
            ObjectPainter op = ((ObjectBox)box).getObjectPainter();
            if(op instanceof java.awt.Component){
                ((java.awt.Component)op).requestFocus();
                return true;
            }
        }
        return false;
    }

    public FocusManager(DDocument doc, CSSLayout layout, ThePilot pilot) {
	domnodes = new Vector();
	cssboxes = new Vector();
	accesskeys = new Hashtable();
	theFocusedElement = -1;
	plainCount = 0;
	tabCount = 0;
	this.doc = doc;
	this.layout = layout;
	this.pilot = pilot;
        docView = layout.gui;
	documentScrollPosition = new java.awt.Point();
	viewDimension = new Dimension();
    }

    /**
     * reset the FocusManager. Clears out all elements,
     * etc.
     */

    /**
     * After a rebuild, points the layout at the box that now holds the focused element.
     */
    void updateFocus(){
	if(theFocusedElement != -1)
	    layout.focusedBox = (CSSBox) cssboxes.elementAt(theFocusedElement);
    }

    /**
     * After a rebuild, focuses the node again without dispatching a focus event.
     */
    void restoreFocus(DNode node){
	restoring = true;
	setFocusedBox(node);
	restoring = false;
    }

    void reset(){
	domnodes.removeAllElements();
	cssboxes.removeAllElements();
	accesskeys.clear();
	theFocusedElement = -1;
	plainCount = 0;
	tabCount = 0;
    }
}// public class FocusManager
