package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

/**
 * A simple linked list used to hold floating CSSBox instances during painting.
 * The zIndex attributes of the CSSBox objects are used to build a sorted list
 * so that the elements can be modeled in an order corresponding to the
 * abstract z-axis.
 */
class FloatPainter{

    /**
     * Boxes are chained through CSSBox.next in ascending zIndex order; last is the tail, or null
     * when first is null.
     */
    protected CSSBox first;
    protected CSSBox last;

    void clear(){
	first = last = null;
    }

    CSSBox getFirst(){
	return first;
    }

    /**
     * <p>Add the specified CSSBox to the linked list model. The list is kept
     * sorted by ascending zIndex, so boxes with a smaller zIndex are painted
     * earlier.</p>
     *
     * @param floater CSSBox instance to add to the linked list
     */
    void add(CSSBox floater){
	// An empty list adopts floater together with any chain already hanging off its next, unsorted,
	// and walks last to the end of that chain.
	if(first == null){//if the linked list is empty
	    first = floater;
            //traverse the linked list of CSSBox objects to the last object
	    while(floater.next != null) floater = floater.next;
	    last = floater;
	}else if(floater.attribs.zOrder < first.attribs.zOrder){//if the new object has a lower zIndex than the first
	    CSSBox currentFirst = first;
	    first = floater;
            //make the next link point to the former first object
	    first.next = currentFirst;
	}else{
            //otherwise, search for and insert the element in the link list
            //at the correct location
	    CSSBox previous = first;
	    CSSBox current = first.next;
            //perhaps move the current var to the correct insertion location
	    while(current != null){
		// Strict less-than keeps equal zIndex values in insertion order, for example list 0,2,2,5
		// plus a new 2 gives 0,2,2,new 2,5.
		if(floater.attribs.zOrder < current.attribs.zOrder){
		    previous.next = floater;
		    floater.next = current;
		    break;
		}
		previous = current;
		current = current.next;
	    }
	    // current is null only when no greater zIndex was found, including a one-box list; floater
	    // and any chain behind it become the new tail.
	    if(current == null){
                 //The element was added to the end of the list
		last.next = floater;
		//move to the end of list
		while(floater.next != null) floater = floater.next;
		last = floater;
	    }
	}
    }

    protected void do_paint(Graphics g, CSSBox box,
                            boolean clipParents) {
	// Boxes with mode 125 are painted only when clipParents is true; both paint loops here pass
	// false, so they skip them.
	if((!clipParents && box.attribs.position == 125)) return;
	if(isVisible(box)){//The default implementation returns true
	    //translate the child CSSBox object's origin to absolute coordinates
	    //subsequent calls to paint the object will use these coordinates
	    //to paint
	    box.cssLayout.outlinePainter.offset(box.ox, box.oy);
            //create an independent Graphics object for each CSSBox that can be
            //painted by a child CSSLayout
	    Graphics gg = g.create();
            //clip the Graphics based on parent-defined clip regions
	    applyClippingFromParents(gg, box);//does nothing by default
	    // Translate before clipping so the clip rectangle is in box coordinates: (0,0) to
	    // (width,height) from (ox,oy), intersected with any parent clip.
	    gg.translate(box.ox, box.oy);
	    gg.clipRect(0, 0, box.width, box.height);
	    box.paint(gg);//send the paint message to the CSSBox
	    gg.dispose();//dispose of the system resources associated with gg
	    //return the origin of the CSSLayout to its prior position
	    box.cssLayout.outlinePainter.offset(-box.ox, -box.oy);
	}
    }

    /**
     * Paint all CSSBox elements in the linked list with negative zIndex values.
     *
     * @param g graphics instance with which to paint the boxes
     */
    void paintNegative(Graphics g){
        //iterate the linked list of CSSBox instances and paint while iterating
	for (CSSBox nibling = first; (nibling != null)
                 && (nibling.attribs.zOrder < 0); nibling = nibling.next) {
	    do_paint(g, nibling, false);
	}
    }

    /**
     * Paint all CSSBox elements in the linked list with non negative values for
     * the zIndex attribute.
     *
     * @param g graphics object with which to paint the non-negative zIndex
     *    CSSBox instances.
     */
    void paintNonNegative(Graphics g){
	// Skips the negative prefix, so paintNegative and paintNonNegative together paint every box
	// exactly once.
	CSSBox nibling = first;
        //iterate until the zIndex is no longer negative for prospective elements
	while(nibling != null && nibling.attribs.zOrder < 0) nibling = nibling.next;
        //paint all elements with non-negative zIndex values
	while(nibling != null){
	    do_paint(g, nibling, false);
	    nibling = nibling.next;
	}
    }

    /**
     * Returns the CSSBox instance, if any, for which the specified x,y
     * coordinates correspond to the CSSBox instanece's coordinate system.
     *
     * @param x pixel distance from the absolute left of the document
     * @param y pixel distance from the absolute top of the document
     * @param testPoint point instance that will be modified to contain the
     *    coordinates within the corresponding CSSBox to be tested
     * @param box CSSBox for which to get the child floating box
     */
    protected CSSBox do_getBoxAt(int x,
                                 int y,
                                 Point testPoint,
                                 CSSBox box){
	CSSBox nibling = null;
        //clip to the bounds of this CSSBox
	if(box.attribs.clip != null){
            //The CSSBox is clipped by rect coordinates
	    CSSRect clip = box.attribs.clip;
	    // With a clip, the hit area is the clip rectangle moved by the box origin, not the box
	    // bounds; right and bottom are exclusive, for example ox 100 with clip left 10 and right
	    // 50 accepts x from 110 to 149.
	    if(x >= box.ox + clip.left && y >= box.oy + clip.top &&
               x < box.ox + clip.right && y < box.oy + clip.bottom ){
                //The point test coordinate is within the rect-clipped rectangular
                //area
		nibling = box.getBoxAt(x - box.ox, y - box.oy, testPoint);
	    }
	}else if(x >= box.ox && y >= box.oy &&
                 x < box.ox + box.width && y < box.oy + box.height){
            //The point coordinate is within the bounding box and there is no
            //rect-defined clip
	    nibling = box.getBoxAt(x - box.ox, y - box.oy, testPoint);
	}
	return nibling;
    }

    /**
     * Tests the point represented by the x, y coordinates to determine if there
     * is a CSSBox that encloses the point defined by the coordinates. If there
     * is then a reference to the enclosing CSSBox is returned or null, if there
     * is no such box.
     *
     * @param x the first coordinate denoting the absolute test point to use
     *    when testing to determine if the point is enclosed within an
     *    inline floating CSSBox.
     * @param y the second coordinate denoting the absolute test point to use
     *    when testing to determine if the point is enclosed within an
     *    inline floating CSSBox.
     * @param testPoint a Point passed on to the tested boxes
     *
     * @return the enclosing CSSBox in the inline float coordinate system or
     *     null if there was no such box.
     *
     */
    CSSBox getBoxAt(int x, int y, Point testPoint){
	// The recursion reaches the tail first, so boxes painted last (highest zIndex) win the hit
	// test; recursion depth equals list length.
	return findBoxAt(first, x, y, testPoint);//work from the end of the list
    }

    /**
     * Recursively tests each CSSBox, starting at the end of the list, against
     * the specified coordinate pair.
     *
     * @param box the CSSBox instance currently being tested.
     * @param testPoint a Point passed on to the tested boxes
     */
    private final CSSBox findBoxAt(CSSBox box, int x, int y,
                                   Point testPoint){
	CSSBox result;
	if(box == null) return null;
        //First try the boxes later in the list, which have a greater or
        //equal zIndex
	result = findBoxAt(box.next, x, y, testPoint);
	if(result == null){
            //no later box matched, so test this one
	    if(isVisible(box)){
		// A box clipped away returns null, so the caller goes on to test the boxes with lower
		// zIndex before it.
		if(isClippedByParents(box, x, y)) return null;
		result = do_getBoxAt(x, y, testPoint, box);
	    }
	}
	return result;
    }

    /**
     * Overridable hooks; these defaults treat every box as visible, add no clip and never report a
     * point as clipped.
     */
    protected boolean isVisible(CSSBox box){
	return true;
    }

    protected void applyClippingFromParents(Graphics g, CSSBox box){
    }

    protected boolean isClippedByParents(CSSBox box, int x, int y){
	return false;
    }
}
