/*
 * Turns rectangles into the outline of their union as axis-aligned segments. rectangleLines gives
 * each rectangle its four sides, and mergeLines then passes over that list again and again. In
 * each pass it tests every segment against those kept so far with canMergeVertical or
 * canMergeHorizontal, and on a match replaces the pair with what mergeVertical or mergeHorizontal
 * returns. Collinear stretches covered twice cancel, collinear segments that touch are joined, and
 * parallel sides a few pixels apart are bridged by short connecting segments. The edges field is
 * the working list shared by these passes.
 */
package ice.pilots.html4;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

class LineComputer {

    private OutlinePainter owner;

    /**
     * lines holds the side list made by the two-argument constructor; edges is the working and
     * final list of mergeLines, which resets it on every call.
     */
    Vector lines, edges;
    /**
     * Largest x gap at which two vertical segments still merge; canMergeVertical also refuses any
     * segment whose y length is not greater than this.
     */
    int xTolerance;
    /**
     * Largest y gap for merging horizontal segments, and likewise the length a horizontal segment
     * must exceed to merge.
     */
    int yTolerance;

    /**
     * Leaves lines and edges null; the caller then runs rectangleLines and mergeLines itself, as
     * OutlinePainter.linesOf does.
     */
    public LineComputer(OutlinePainter owner) {

        this.owner = owner;
        xTolerance = 5;
        yTolerance = 5;
    }

    /**
     * Runs the whole pipeline at construction; a null vector only prints a message and leaves
     * lines and edges null.
     */
    public LineComputer(OutlinePainter owner, Vector rectangles) {

        this.owner = owner;
        xTolerance = 5;
        yTolerance = 5;

        if (rectangles != null) {
            Vector rects = rectangleLines(rectangles);
            lines = rects;
            edges = mergeLines(lines);
        }
        else {
            System.err.println("rectangle vector is null");
        }
    }


    /**
     * Emits four sides per rectangle in the order top, bottom, left, right, each with its lower
     * coordinate first: x=0, y=0, w=10, h=4 yields (0,0)-(10,0), (0,4)-(10,4), (0,0)-(0,4) and
     * (10,0)-(10,4), so the result holds four segments per rectangle.
     */
    Vector rectangleLines(Vector rectangles) {
        MyLine line = null;

        Vector rectLines = new Vector();

        Enumeration rectEnum = rectangles.elements();
        while(rectEnum.hasMoreElements()) {
            Rectangle rectangle = (Rectangle) rectEnum.nextElement();
            rectLines.addElement(new MyLine(owner, rectangle.x, rectangle.y,
                    rectangle.x + rectangle.width, rectangle.y));
            rectLines.addElement(new MyLine(owner, rectangle.x,
                    rectangle.y + rectangle.height, rectangle.x +
                    rectangle.width, rectangle.y + rectangle.height));
            rectLines.addElement(new MyLine(owner, rectangle.x, rectangle.y,
                    rectangle.x, rectangle.y + rectangle.height));
            rectLines.addElement(new MyLine(owner, rectangle.x + rectangle.width,
                    rectangle.y, rectangle.x +
                    rectangle.width, rectangle.y + rectangle.height));
        }

        Enumeration enum1 = rectLines.elements();
        while(enum1.hasMoreElements()) {
            line = (MyLine) enum1.nextElement();
        }

        return rectLines;
    }


    /**
     * Repeats passes until one merges nothing. Within a pass each input segment is compared with
     * the current edges; the first mergeable edge is removed and the pair's replacements go in,
     * otherwise the segment itself goes in. A pass with any merge becomes the input of the next
     * pass, so pieces made by one merge can merge again.
     */
    Vector mergeLines(Vector possibleEdges) {
        MyLine[] newLines;
        MyLine currentLine, line;
        boolean changed = true;
        int i, j;

        edges = null;

        while (changed) {
            changed = false;
            Enumeration vEnum = possibleEdges.elements();

            while (vEnum.hasMoreElements()) {

                // Only on the first pass, while edges is still null, are the first four segments
                // copied in without any merge check between them.
                if(edges == null) {
                    edges = new Vector();

                    for(j=0; j<4; j++) {
                        line = (MyLine)vEnum.nextElement();
                        edges.addElement(line);
                    }
                }
                if(vEnum.hasMoreElements() == false)
                    break;

                currentLine = (MyLine)vEnum.nextElement();
                newLines = new MyLine[4];
                boolean merged = false;

                Enumeration eEnum = edges.elements();
                // The scan stops at the first partner found, so a segment merges with at most one
                // edge per pass and the enumeration is not advanced after the removal.
                while((eEnum.hasMoreElements()) && (merged == false)) {
                    line = (MyLine)eEnum.nextElement();

                    if(canMergeVertical(currentLine, line)) {
                        merged = true;
                        edges.removeElement(line);
                        newLines = mergeVertical(currentLine, line);
                    }
                    else if(canMergeHorizontal(currentLine, line)) {
                        merged = true;
                        edges.removeElement(line);
                        newLines = mergeHorizontal(currentLine, line);
                    }
                    line = null;
                }
                // Unmatched segments go to the front of edges, so later segments in the same pass
                // are tested against them too.
                if(merged == false) {
                    edges.insertElementAt(currentLine, 0);
                }
                else {
                    changed = true;
                    // Null slots are skipped, so a merge may add nothing: two same-x segments over
                    // the same y range both vanish.
                    for (i=0; i<newLines.length; i++) {
                        if(newLines[i] != null)
                            edges.insertElementAt(newLines[i], 0);
                    }
                }
            }
            // Because edges gets a fresh empty vector here, the seeding branch above never runs
            // after the first pass.
            if (changed) {
                /* some edges merged/changed */
                possibleEdges = edges;
                edges = new Vector();
            }
        }
        return edges;
    }



    /**
     * True when both segments are vertical, their x values differ by at most xTolerance, each is
     * longer than xTolerance, and their y ranges overlap or meet. With tolerance 5, x=10 y 0..20
     * and x=12 y 15..40 merge; x=10 y 0..20 and x=12 y 20..40 only meet end to end at different x
     * and do not.
     */
    boolean canMergeVertical(MyLine current, MyLine test) {
        if (current.getP1().x == current.getP2().x &&
                test.getP1().x == test.getP2().x &&
                Math.abs(current.getP1().x - test.getP1().x) <= xTolerance) {

            int y11 = current.getP1().y;
            int y12 = current.getP2().y;

            if (y12 < y11) {
                int temp = y12;
                y12 = y11;
                y11 = temp;
            }

            int y21 = test.getP1().y;
            int y22 = test.getP2().y;

            if (y22 < y21) {
                int temp = y22;
                y22 = y21;
                y21 = temp;
            }

            // With tolerance 5 a segment from y=0 to y=5 has length 5 and is refused.
            if ((y12 - y11 <= xTolerance) | (y22 - y21 <= xTolerance))
                return false;

            if (((y11 <= y21) && (y21 <= y12)) || ((y21 < y11) && (y11 <= y22))) {
                // Segments that only meet end to end are joined only when they share the same x.
                if (xTolerance > 0 && current.getP1().x != test.getP1().x &&
                        ((y21 == y12) | (y11 == y22))) {
                    return false;
                }
                else
                    return true;
            }
        }
        return false;
    }

    boolean canMergeHorizontal(MyLine current, MyLine test) {
        if (current.getP1().y == current.getP2().y &&
                test.getP1().y == test.getP2().y &&
                Math.abs(current.getP1().y - test.getP1().y) <= yTolerance) {

            int x11 = current.getP1().x;
            int x12 = current.getP2().x;

            if (x12 < x11) {
                int temp = x12;
                x12 = x11;
                x11 = temp;
            }

            int x21 = test.getP1().x;
            int x22 = test.getP2().x;

            if (x22 < x21) {
                int temp = x22;
                x22 = x21;
                x21 = temp;
            }

            if ((x12 - x11 <= yTolerance) | (x22 - x21 <= yTolerance))
                return false;

            if (((x11 <= x21) && (x21 <= x12)) || ((x21 < x11) && (x11 <= x22))) {
                if (yTolerance > 0 && current.getP1().y != test.getP1().y &&
                        ((x21 == x12) | (x11 == x22))) {
                    return false;
                }
                else
                    return true;
            }
        }
        return false;
    }


    /**
     * Returns up to four segments that replace the two vertical inputs, a null slot meaning no
     * segment. After the swap A is the longer one, and each pair of points is ordered by y, so
     * y11..y12 is A's range and y21..y22 is B's. Stretches both cover are dropped, and where the x
     * values differ, short horizontal pieces link the two x positions so the outline stays
     * connected.
     */
    MyLine[] mergeVertical(MyLine current, MyLine test) {
        MyLine[] newLines = new MyLine[4];

        // make A the longer line
        if (Math.abs(current.getP2().y - current.getP1().y) <
                Math.abs(test.getP2().y - test.getP1().y)) {
            MyLine temp = current;
            current = test;
            test = temp;
        }

        Point aPoint1 = current.getP1();
        Point aPoint2 = current.getP2();
        Point bPoint1 = test.getP1();
        Point bPoint2 = test.getP2();

        // make sure that p1 is always 'smaller' than p2
        if (aPoint1.y > aPoint2.y) {
            Point temp = aPoint1;
            aPoint1 = aPoint2;
            aPoint2 = temp;
        }

        if (bPoint1.y > bPoint2.y) {
            Point temp = bPoint1;
            bPoint1 = bPoint2;
            bPoint2 = temp;
        }

        int y11 = aPoint1.y;
        int y12 = aPoint2.y;
        int y21 = bPoint1.y;
        int y22 = bPoint2.y;

        newLines[0] = null;
        newLines[1] = null;
        newLines[2] = null;
        newLines[3] = null;

        if ((y11 <= y21) && (y21 <= y12)) {
            // B overlaps A fully or partially
            if (y21 == y11) {
                // B is beginning with A
                if (y22 == y12) {
                    // B spans the same range as A
                    if (xTolerance > 0 && aPoint1.x != bPoint1.x) {
                        // Same range at different x: both verticals are dropped and only
                        // connectors remain, e.g. x=10 and x=12 over y 0..20 give (10,0)-(12,0)
                        // and (10,20)-(12,20).
                        newLines[0] = new MyLine(owner, aPoint1.x, aPoint1.y,
                        bPoint1.x, bPoint1.y);
                        newLines[1] = new MyLine(owner, aPoint2.x, aPoint2.y,
                        bPoint2.x, bPoint2.y);
                    }
                }
                else {
                    // B ends inside A
                    if (xTolerance > 0 && aPoint1.x != bPoint1.x) {
                        // Example: A at x=10 over y 0..30 and B at x=12 over y 0..20 give
                        // (10,0)-(12,0), (12,20)-(10,20) and the rest of A, (10,20)-(10,30).
                        newLines[1] = new MyLine(owner, aPoint1.x, aPoint1.y,
                        bPoint1.x, bPoint1.y);
                        newLines[2] = new MyLine(owner, bPoint2.x, bPoint2.y,
                        aPoint2.x, bPoint2.y);
                        newLines[3] = new MyLine(owner, aPoint1.x, bPoint2.y,
                        aPoint2.x, aPoint2.y);
                    }
                    else {
                        // Same x: only the part of A beyond B's end survives.
                        newLines[0] = new MyLine(owner, bPoint2, aPoint2);
                    }
                }
            }
            else if (y21 == y12) {
                // touches end of A
                if (xTolerance > 0 && aPoint1.x != bPoint1.x)
                    newLines[0] = null;
                else
                    newLines[0] = new MyLine(owner, aPoint1, bPoint2);
            }
            else {
                // B begins inside A
                if (xTolerance > 0 && aPoint1.x != bPoint1.x) {
                    // A keeps its part above B's start, and a horizontal connector reaches B; what
                    // follows depends on which segment ends lower.
                    newLines[0] = new MyLine(owner, aPoint1.x, aPoint1.y,
                    aPoint1.x, bPoint1.y);
                    newLines[1] = new MyLine(owner, bPoint1.x, bPoint1.y,
                    aPoint1.x, bPoint1.y);
                    // When A reaches further, connect back at B's end and keep A's tail; otherwise
                    // connect at A's end and keep B's tail unless both end at the same y.
                    if (aPoint2.y > bPoint2.y) {
                        newLines[2] = new MyLine(owner, bPoint2.x, bPoint2.y,
                        aPoint1.x, bPoint2.y);
                        newLines[3] = new MyLine(owner, aPoint1.x, bPoint2.y,
                        aPoint2.x, aPoint2.y);
                    }
                    else {
                        newLines[2] = new MyLine(owner, aPoint2.x, aPoint2.y,
                        bPoint2.x, aPoint2.y);
                        if (aPoint2.y != bPoint2.y) {
                            newLines[3] = new MyLine(owner, bPoint2.x, aPoint2.y,
                            bPoint2.x, bPoint2.y);
                        }
                    }
                }
                else {
                    // Same x: only the uncovered ends survive, e.g. A 0..30 and B 10..20 give
                    // 0..10 and a piece from y=30 back to y=20; equal ends leave just the first
                    // piece.
                    newLines[0] = new MyLine(owner, aPoint1, bPoint1);
                    if (aPoint2.y == bPoint2.y) {
                        newLines[1] = null;
                    }
                    else {
                        newLines[1] = new MyLine(owner, aPoint2, bPoint2);
                    }
                }
            }
        }
        else if ((y21 < y11) && (y11 <= y22)) {
            // A overlaps with B
            if (y11 == y22) {
                // A touches end of B
                if (xTolerance > 0 && aPoint1.x != bPoint1.x)
                    newLines[0] = null;
                else
                    newLines[0] = new MyLine(owner, bPoint1, aPoint2);
            }
            else if (yTolerance > 0 && aPoint1.x != bPoint1.x) {
                //A begins inside B
                newLines[0] = new MyLine(owner, bPoint1.x, bPoint1.y,
                bPoint1.x, aPoint1.y);
                newLines[1] = new MyLine(owner, bPoint1.x, aPoint1.y,
                aPoint1.x, aPoint1.y);
                newLines[2] = new MyLine(owner, bPoint2.x, bPoint2.y,
                aPoint2.x, bPoint2.y);
                newLines[3] = new MyLine(owner, aPoint2.x, bPoint2.y,
                aPoint2.x, aPoint2.y);
            }
            else {
                // Same x with B starting above A, e.g. A 10..40 and B 0..20: keep 0..10 and
                // 20..40, dropping the shared 10..20.
                newLines[0] = new MyLine(owner, bPoint1, aPoint1);
                newLines[1] = new MyLine(owner, bPoint2, aPoint2);
            }
        }
        return newLines;
    }


    /**
     * Horizontal counterpart of mergeVertical: A is the longer segment, points are ordered by x,
     * shared x stretches are dropped, and vertical connectors bridge different rows.
     */
    MyLine[] mergeHorizontal(MyLine current, MyLine test) {
        MyLine[] newLines = new MyLine[4];

        // make A the longer line
        if (Math.abs(current.getP2().x - current.getP1().x) <
                Math.abs(test.getP2().x - test.getP1().x)) {
            MyLine temp = current;
            current = test;
            test = temp;
        }

        Point aPoint1 = current.getP1();
        Point aPoint2 = current.getP2();
        Point bPoint1 = test.getP1();
        Point bPoint2 = test.getP2();

        // make sure that p1 is always 'smaller' than p2
        if (aPoint1.x > aPoint2.x) {
            Point temp = aPoint1;
            aPoint1 = aPoint2;
            aPoint2 = temp;
        }

        if (bPoint1.x > bPoint2.x) {
            Point temp = bPoint1;
            bPoint1 = bPoint2;
            bPoint2 = temp;
        }


        int x11 = aPoint1.x;
        int x12 = aPoint2.x;
        int x21 = bPoint1.x;
        int x22 = bPoint2.x;

        newLines[3] = null;
        newLines[2] = null;
        newLines[1] = null;
        newLines[0] = null;

        if ((x11 <= x21) && (x21 <= x12)) {
            // B overlaps A fully or partially
            if (x21 == x11) {
                // B is beginning with A
                if (x22 == x12) {
                    // B spans the same range as A
                    if (yTolerance > 0 && aPoint1.y != bPoint1.y) {
                        // Same span on different rows: both are dropped, leaving the left and
                        // right connectors, e.g. y=10 and y=13 over x 0..20 give (0,10)-(0,13) and
                        // (20,10)-(20,13).
                        newLines[0] = new MyLine(owner, aPoint1.x, aPoint1.y,
                        bPoint1.x, bPoint1.y);
                        newLines[1] = new MyLine(owner, aPoint2.x, aPoint2.y,
                        bPoint2.x, bPoint2.y);
                    }
                }
                else {
                    // B ends inside A
                    if (yTolerance > 0 && aPoint1.y != bPoint1.y) {
                        // Example: A at y=10 over x 0..30 and B at y=13 over x 0..20 give
                        // (0,10)-(0,13), (20,13)-(20,10) and A's remainder (20,10)-(30,10).
                        newLines[1] = new MyLine(owner, aPoint1.x, aPoint1.y,
                        bPoint1.x, bPoint1.y);
                        newLines[2] = new MyLine(owner, bPoint2.x, bPoint2.y,
                        bPoint2.x,  aPoint2.y);
                        newLines[3] = new MyLine(owner, bPoint2.x,  aPoint2.y,
                        aPoint2.x,  aPoint2.y);
                    }
                    else {
                        newLines[0] = new MyLine(owner, bPoint2, aPoint2);
                    }
                }
            }
            else if (x21 == x12) {
                // touches end of A
                if(yTolerance > 0 && aPoint1.y != bPoint1.y)
                    newLines[0] = null;
                else
                    newLines[0] = new MyLine(owner, aPoint1, bPoint2);
            }
            else {
                // B begins inside A
                if (yTolerance > 0 && aPoint1.y != bPoint1.y) {
                     // A's part up to B's start and a connector to B's row; then either a
                     // connector back to A's row with A's tail when A reaches further, or a
                     // connector at A's end with B's tail.
                     newLines[0] = new MyLine(owner, aPoint1.x, aPoint1.y,
                     bPoint1.x, aPoint1.y);
                     newLines[1] = new MyLine(owner, bPoint1.x, aPoint1.y,
                     bPoint1.x, bPoint1.y);
                     if (aPoint2.x > bPoint2.x) {
                         newLines[2] = new MyLine(owner, bPoint2.x, bPoint2.y,
                         bPoint2.x, aPoint2.y);
                         newLines[3] = new MyLine(owner, bPoint2.x, aPoint2.y,
                         aPoint2.x, aPoint2.y);
                     }
                     else {

                         newLines[2] = new MyLine(owner, aPoint2.x, aPoint2.y,
                         aPoint2.x, bPoint2.y);
                         if (aPoint2.x != bPoint2.x) {
                             newLines[3] = new MyLine(owner, aPoint2.x, bPoint2.y,
                             bPoint2.x, bPoint2.y);
                         }
                     }
                 }
                 else {
                     // Same y: keep A from its start to B's start and the stretch between the two
                     // ends; equal ends keep only the first piece.
                     newLines[0] = new MyLine(owner, aPoint1, bPoint1);
                     if (aPoint2.x == bPoint2.x) {
                         newLines[1] = null;
                     }
                     else {
                         newLines[1] = new MyLine(owner, aPoint2, bPoint2);
                     }
                 }
            }
        }
        else if ((x21 < x11) && (x11 <= x22)) {
            // A overlaps with B
            if (x11 == x22) {
                // A touches end of B
                if (yTolerance > 0 && aPoint1.y != bPoint1.y) {
                    newLines[0] = current;
                    newLines[1] = test;
                }
                else
                    newLines[0] = new MyLine(owner, bPoint1, aPoint2);
            }
            else if (yTolerance > 0 && aPoint1.y != bPoint1.y) {
                //A begins inside B
                newLines[0] = new MyLine(owner, bPoint1.x, bPoint1.y,
                aPoint1.x, bPoint1.y);
                // After B's row up to A's start, this connector rises to A's row; the next two add
                // a connector at B's end and A's tail beyond it.
                newLines[1] = new MyLine(owner, aPoint1.x, bPoint1.y,
                aPoint1.x, aPoint1.y);
                newLines[2] = new MyLine(owner, bPoint2.x, bPoint2.y,
                bPoint2.x, aPoint2.y);
                newLines[3] = new MyLine(owner, bPoint2.x, aPoint2.y,
                aPoint2.x, aPoint2.y);
            }
            else {
                // Same y with B starting left of A: keep B's head and the stretch between the two
                // ends.
                newLines[0] = new MyLine(owner, bPoint1, aPoint1);
                newLines[1] = new MyLine(owner, bPoint2, aPoint2);
            }
        }

        return newLines;
    }
}
