/*
 * Holds the far ends of up to two segments meeting at one point key.
 */
package ice.pilots.html4;

import java.awt.Point;

class PointNode{

    private Polygons owner;
    String key; // x, a comma, then y
    Point[] points;

    public PointNode(Polygons owner, String key) {
        this.owner = owner;
        this.key = key;
        this.points = new Point[2];
    }
}
