/*
 * Holds one owner box's outline style, color and width with the rectangles gathered for it;
 * OutlinePainter keys these nodes by box.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.Vector;

class StyleNode {

    private OutlinePainter owner;

    int style;
    Color color;
    int width;
    CSSBox box;
    Vector rectangles;

    public StyleNode(OutlinePainter owner, CSSBox box, int style, Color color, int width) {

        this.owner = owner;
        this.box = box;
        this.style = style;
        this.color = color;
        this.width = width;
        rectangles = new Vector();
    }

    public void addPointer(Rectangle rectangle) {

        rectangles.addElement(rectangle);
    }

    /**
     * Taking a StyleNode, this overloads rather than overrides Object.equals.
     */
    public boolean equals(StyleNode a) {

        if(this.box.equals(a.box))
            return true;
        return false;
    }
}
