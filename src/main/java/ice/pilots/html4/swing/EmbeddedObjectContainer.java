/*
 * Wraps an embedded object in a panel whose visibility and position follow the object's layout
 * box, so DocPanel can move it with scrolling.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.EmbeddedObject;
import ice.pilots.html4.ObjectBox;

import java.awt.Point;

import javax.swing.JPanel;

class EmbeddedObjectContainer extends JPanel implements Movable {

    EmbeddedObject embeddedObject;

    EmbeddedObjectContainer(EmbeddedObject embeddedObject) {
        this.embeddedObject = embeddedObject;
    }

    public void applyVisibility() {
        ObjectBox box = embeddedObject.getBox();
        if (box != null) {
            setVisible(box.checkIfVisible());
        }
    }

    public void syncLocation(int scrollX, int scrollY) {
        Point p = new Point(0, 0);
        ObjectBox box = embeddedObject.getBox();
        if (box != null) {
            box.findAbsolutePosition(p);
        }
        // Without a box the panel goes to document origin (0,0), shifted by the scroll offset.
        setLocation(p.x - scrollX, p.y - scrollY);
    }
}
