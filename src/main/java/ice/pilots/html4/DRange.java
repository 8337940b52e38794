/*
 * Holds a span of the document as a start and an end node, each with a character offset; a null
 * start node marks an empty range. contains and getText walk nodes in document order from the
 * start until they pass the end node. The walk uses a pre-order successor that descends into
 * children before moving to siblings and then up. Scripts read text and type, and call empty,
 * through the dynamic member hooks.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

/**
 * A range of the document between two points (node and character
 * offset), such as the text selection. Scripts see it as
 * document.selection.
 */
public class DRange extends DynamicObject {

    private DDocument doc;

    /**
     * Package-visible so other classes can read the ends directly. isEmpty looks only at
     * startNode.
     */
    DNode startNode;
    int startOffset;
    DNode endNode;
    int endOffset;

    DRange(DDocument doc) {
        this.doc = doc;
    }

    /**
     * Collapses the range to nothing.
     */
    public void empty() {
        // Clearing startNode is what makes isEmpty true and makes the script type report None.
        startNode = endNode = null;
        startOffset = endOffset = 0;
    }

    public boolean isEmpty() {
        return startNode == null;
    }

    /**
     * No ordering check is made. If endNode never follows startNode, the walks in contains and
     * getText run on to the end of the document.
     */
    public void setRange(DNode startNode, int startOffset, DNode endNode, int endOffset) {
        this.startNode = startNode;
        this.startOffset = startOffset;
        this.endNode = endNode;
        this.endOffset = endOffset;
    }

    /**
     * Restricts the ends to text nodes, the only kind getText takes characters from.
     */
    public void selectRange(DTextNode startNode, int startOffset, DTextNode endNode, int endOffset) {
        setRange(startNode, startOffset, endNode, endOffset);
    }

    /**
     * Next node in document order, null after the last.
     */
    private static DNode following(DNode n) {
        if (n.first != null) {
            return n.first;
        }
        // Climbs until an ancestor has a next sibling. For example, from the last child of a
        // paragraph the walk goes up to the paragraph and takes its next sibling; past the root it
        // gives null.
        while (n != null && n.next == null) {
            n = n.parent;
        }
        return (n != null) ? n.next : null;
    }

    /**
     * True if the node lies between the start and end nodes (both
     * included) in document order.
     */
    public boolean contains(DNode node) {
        if (startNode == null || node == null) {
            return false;
        }
        // Stops after testing endNode, so both ends are included and nodes past the end are never
        // tested.
        for (DNode n = startNode; n != null; n = following(n)) {
            if (n == node) {
                return true;
            }
            if (n == endNode) {
                break;
            }
        }
        return false;
    }

    /**
     * The text inside the range.
     */
    public String getText() {
        StringBuffer buf = new StringBuffer();
        for (DNode n = startNode; n != null; n = following(n)) {
            if (n instanceof DTextNode) {
                String data = ((DTextNode)n).getData();
                // Offsets are clamped to the data length. With both ends in "hello" at offsets 1
                // and 10, the result is "ello". Text nodes between the ends give all their data;
                // other nodes give nothing.
                int from = (n == startNode) ? Math.min(startOffset, data.length()) : 0;
                int to = (n == endNode) ? Math.min(endOffset, data.length()) : data.length();
                // Skips empty or reversed spans.
                if (from < to) {
                    buf.append(data, from, to);
                }
            }
            if (n == endNode) {
                break;
            }
        }
        return buf.toString();
    }

    public String toString() {
        return getText();
    }

//{{{ DynamicObject

    public Object getDynamicValue(String id, DynEnv env) {
        if ("empty".equals(id)) {
            // empty is handed out as a callable method, and execDynamicMethod performs it.
            return env.wrapMethod(this, id);
        } else if ("text".equals(id)) {
            return getText();
        } else if ("type".equals(id)) {
            // Only two types exist: None when empty and Text otherwise.
            return isEmpty() ? "None" : "Text";
        }
        return super.getDynamicValue(id, env);
    }

    public Object execDynamicMethod(String id, Object[] args, DynEnv env) {
        if ("empty".equals(id)) {
            empty();
            return env.wrapVoid();
        }
        return super.execDynamicMethod(id, args, env);
    }

//}}}
}
