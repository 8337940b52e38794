/*
 * Chains merged edge segments into closed polygons. buildNodes indexes every endpoint by its x,y
 * key together with the far ends of the segments meeting there. buildPolygons then walks from
 * point to neighbouring point, removing each visited key, and emits one Polygon per walk; toLines
 * turns a polygon back into its sides for drawing.
 */
package ice.pilots.html4;

import java.awt.Point;
import java.awt.Polygon;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class Polygons {

    private OutlinePainter owner;

    private Hashtable pointNodes;
    private Vector polygons;

    /**
     * Both builds run only for a non-null list; otherwise getPolygons returns null.
     */
    public Polygons(OutlinePainter owner, Vector lines) {
        this.owner = owner;
        if (lines != null) {
            buildNodes(lines);
            buildPolygons(lines);
        }
    }

    public Polygons(OutlinePainter owner) {
        this.owner = owner;
    }

    public Vector getPolygons(){
        return polygons;
    }

    private void buildPolygons(Vector lines) {
        MyLine line;
        polygons = new Vector();

        Enumeration lineEnum = lines.elements();
        if (!lineEnum.hasMoreElements())
            return;

        line = (MyLine) lineEnum.nextElement();

        // One polygon per outer pass, while segments and unvisited keys remain.
        while (lineEnum.hasMoreElements() && !pointNodes.isEmpty()) {
            boolean flag = true;

            // Skips segments until one whose start key is still present and whose first recorded
            // neighbour is its own end, so each walk starts at an unused point.
            while(flag && lineEnum.hasMoreElements()) {
                String keyFirst = new String();
                keyFirst = keyFirst.concat(String.valueOf(line.getP1().x)).concat(",");
                keyFirst = keyFirst.concat(String.valueOf(line.getP1().y));
                if (pointNodes.containsKey(keyFirst)) {
                    PointNode after =  (PointNode)pointNodes.get(keyFirst);
                    if (after.points[0].equals(line.getP2()))
                        flag = false;
                    else
                        line = (MyLine)lineEnum.nextElement();
                }
                else
                    line = (MyLine)lineEnum.nextElement();
            }

            Point start = line.getP1();
            Point end = line.getP2();

            String keyStart = new String();
            keyStart = keyStart.concat(String.valueOf(start.x)).concat(",");
            keyStart = keyStart.concat(String.valueOf(start.y));

            String keyEnd = new String();
            keyEnd = keyEnd.concat(String.valueOf(end.x)).concat(",");
            keyEnd = keyEnd.concat(String.valueOf(end.y));

            PointNode node = (PointNode) pointNodes.get(keyEnd);
            Polygon poly = new Polygon();
            poly.addPoint(start.x, start.y);
            // Removing the start key makes the walk stop when it comes back around.
            pointNodes.remove(keyStart);

            while (node != null) {
                poly.addPoint(end.x, end.y);
                pointNodes.remove(keyEnd);

                Point temp = end;

                // Each node holds two neighbours; the next point is whichever is not the point
                // just left.
                if (!node.points[0].equals(start)) {
                    end = node.points[0];
                }
                else {
                    end = node.points[1];
                }
                start = temp;

                keyEnd = new String();
                keyEnd = keyEnd.concat(String.valueOf(end.x)).concat(",");
                keyEnd = keyEnd.concat(String.valueOf(end.y));

                node = (PointNode) pointNodes.get(keyEnd);
            }
            polygons.addElement(poly);
        }
    }


    /**
     * For each segment the far end is stored under each endpoint's key: the first sighting fills
     * points[0] and any later one overwrites points[1]. A square corner (10,0) with sides to (0,0)
     * and (10,10) gets points[0]=(0,0) and points[1]=(10,10).
     */
    private void buildNodes(Vector lines) {
        pointNodes = new Hashtable();

        Enumeration lineEnum = lines.elements();

        while (lineEnum.hasMoreElements()) {
            MyLine line = (MyLine) lineEnum.nextElement();
            Point p1 = line.getP1();
            Point p2 = line.getP2();

            String key = new String();
            key = key.concat(String.valueOf(p1.x)).concat(",");
            key = key.concat(String.valueOf(p1.y));

            if (pointNodes.containsKey(key)) { // first Point
                ((PointNode) pointNodes.get(key)).points[1] = p2;
            }
            else {
                PointNode n = new PointNode(this, key);
                n.points[0] = p2;
                pointNodes.put(key, n);
            }

            key = new String();
            key = key.concat(String.valueOf(p2.x)).concat(",");
            key = key.concat(String.valueOf(p2.y));

            PointNode n = null;

            if (pointNodes.containsKey(key)) {// second Point
                ((PointNode) pointNodes.get(key)).points[1] = p1;
            }
            else {
                n = new PointNode(this, key);
                n.points[0] = p1;
                pointNodes.put(key, n);
            }
        }
    }


   /**
    * Makes one side per consecutive vertex pair plus a closing side from the last vertex to the
    * first, so three vertices give three sides; fewer than two give none.
    */
   Vector toLines(Polygon poly) {
        Vector lines = new Vector();

        if (poly.npoints < 2)
            return lines;

        for (int i=1; i < poly.npoints; i++) {
            lines.addElement(new MyLine(owner, poly.xpoints[i-1],
            poly.ypoints[i-1], poly.xpoints[i], poly.ypoints[i]));
        }

        lines.addElement(new MyLine(owner, poly.xpoints[poly.npoints-1],
        poly.ypoints[poly.npoints-1], poly.xpoints[0],  poly.ypoints[0]));

        return lines;
    }
}
