/*
 * Holds a segment as two Points whose order is not fixed, so the merging code sorts the ends
 * itself; the getters return the stored objects themselves.
 */
package ice.pilots.html4;

import java.awt.Point;

class MyLine {

    private OutlinePainter owner;
    private Point P1;
    private Point P2;

    public MyLine(OutlinePainter owner) {
        this.owner = owner;
        P1 = null;
        P2 = null;
    }

    public MyLine(OutlinePainter owner, Point P1, Point P2) {
        this.owner = owner;
        this.P1 = P1;
        this.P2 = P2;
    }

    public MyLine(OutlinePainter owner, int P1X, int P1Y, int P2X, int P2Y) {
        this.owner = owner;
        this.P1 = new Point(P1X, P1Y);
        this.P2 = new Point(P2X, P2Y);
    }


    public Point getP1() {
        return P1;
    }

    public Point getP2() {
        return P2;
    }
}
