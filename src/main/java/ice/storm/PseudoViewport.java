/*
 * Node of a history tree holding one viewport's recorded location, post data, snapshot and scroll
 * position. Children form a singly linked list in insertion order, bounded by first and last and
 * chained through next; addChild appends to it, replaceChild splices into it, and dispose tears
 * down a whole subtree.
 */
package ice.storm;

import java.awt.Point;

/**
 * Internal only
 */
class PseudoViewport
{
    String name;
    String location;
    Object snapshot;
    byte[] postData;
    Point scrollPosition;

    /**
     * first and last bound the child list, next links siblings, and parent is set by addChild and
     * replaceChild.
     */
    PseudoViewport first;
    PseudoViewport parent;
    PseudoViewport last;
    PseudoViewport next;

    PseudoViewport(String name, String location) {
        this.location = location;
        this.name = name;
    }

    //
    // Cleaning up the tree recursively
    //

    void dispose()
    {
        PseudoViewport cp = first;

        while (cp != null) {
            // next is saved before the child is disposed, because dispose nulls it.
            PseudoViewport nextChild = cp.next;
            cp.dispose();

            cp = nextChild;
        }

        snapshot = null;
        postData = null;
        scrollPosition = null;
        parent = null;
        next = null;
        first = null;
        last = null;
        location = null;
    }

    //
    // This method replace the existing target if present
    //

    void replaceChild(PseudoViewport target, PseudoViewport replace)
    {
        // Does nothing when an argument is null or there are no children; if target is not a
        // child, the list stays unchanged. The replaced node keeps its own links, so callers
        // dispose it.
        if (target == null || replace == null || first == null) {
            return;
        }

        replace.parent = this;

        if (first == target) {
            replace.next = target.next;
            first = replace;
        }
        else {
            PseudoViewport prev = first;
            PseudoViewport cur = prev.next;

            while (cur != null) {
                if (target == cur) {
                    replace.next = target.next;
                    prev.next = replace;

                    break;
                }

                prev = cur;
                cur = prev.next;
            }
        }

        if (last == target) {
            last = replace;
        }
    }

    //
    // Adding the child to the end
    //

    void addChild(PseudoViewport child) {
        child.parent = this;

        // last makes appending constant time; next is reset so a reused node cannot bring old
        // siblings along.
        if (first == null) {
            child.next = null;
            last = child;

            first = child;
        }
        else {
            child.next = null;
            last.next = child;

            last = child;
        }
    }

    public String toString()
    {
        return super.toString() + " " + name + " " + location;
    }
}
