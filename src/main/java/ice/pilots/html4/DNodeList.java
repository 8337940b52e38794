/*
 * Provides a live, filtered view of the elements in a DOM subtree, serving both the DOM NodeList
 * and HTMLCollection calls and the script bindings inherited from DynamicList. The constructor
 * turns the tag into a numeric filter and takes a first snapshot of matches. Each public accessor
 * compares the document's changeCount with the stored docVersion and rebuilds the snapshot when
 * they differ, so the list follows edits without registering listeners.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;

public
class DNodeList
  extends DynamicList
  implements NodeList, HTMLCollection
{
    public static final String ALL    = "*";
    public static final String LINKS  = "_links_";

    private DNode       node;
    private int         tagId;
    private String      attrName;
    private boolean     idOnly = false;
    private Vector      items  = new Vector();
    private Hashtable   byId   = new Hashtable();
    /**
     * Value of node.doc.changeCount at the last rebuild; any mismatch marks items and byId as
     * stale.
     */
    private int		docVersion;

    DNodeList(DNode node, String tag)
    {
        this(node, tag, null);
    }

    /**
     * An attr of "id" turns on idOnly, which keeps only elements whose getElementId() is non-null.
     * ALL is recognised by value, LINKS by reference, so an equal but distinct "_links_" is
     * passed to getTagId instead.
     */
    DNodeList(DNode node, String tag, String attr)
    {
        if (attr != null && attr.equals("id")) {
            attr = null;
            idOnly = true;
        }

        this.node     = node;
        this.attrName = attr;
        // 0 matches every tag, -100 matches link elements
        if (ALL.equals(tag)) this.tagId = 0;
        else if (tag == LINKS) this.tagId = -100;
        else this.tagId = DDocument.names.getTagId(node.doc.mode, tag);
        refresh();
    }

    private final void refresh()
    {
	this.docVersion = node.doc.changeCount;
        items.removeAllElements();
        byId.clear();
        collect(node);
    }

    /**
     * Pre-order depth-first walk that starts at and includes the root node, so items end up in
     * document order; recursion depth follows tree depth.
     */
    private final void collect(DNode dnode)
    {
        if (dnode instanceof DElement) {
            DElement element = (DElement)dnode;

            if ((element.nameId == tagId || tagId == 0 ||
                 (tagId == -100 && (element.nameId == 1 || element.nameId == 6)))
                 &&
                (attrName == null || element.getAttribute(attrName) != null))
            {
                String id = element.getElementId();
                if (!idOnly || id != null) {
                    items.addElement(element);
                    // Empty ids still land in items but are not indexed; with duplicate ids the
                    // later element in document order replaces the earlier one, so namedItem
                    // returns the last.
                    if (id != null && id.length() > 0) {
                        byId.put(id, element);
                    }
                }
            }
        }

        DNode child = dnode.getFirstDChild();
        while (child != null) {
            collect(child);
            child = child.next;
        }
    }

    /// DOM Implementation ///////////////////////////////////////////////////

    public
    Node item(int index)
    {
        if (node.doc.changeCount != docVersion) refresh();

        Node rval = null;
        // Out-of-range indexes, including negatives, give null rather than throwing.
        if (0 <= index && index < items.size()) {
            rval = (Node)items.elementAt(index);
        }
        return rval;
    }

    protected
    Object
    script_item(int index, DynEnv env)
    {
        return item(index);
    }

    public
    int
    getLength()
    {
        if (node.doc.changeCount != docVersion) refresh();

        return items.size();
    }

    public
    Node
    namedItem(String name)
    {
        if (node.doc.changeCount != docVersion) refresh();

        // Looks up by element id only; a name with no match gives null.
        return (Node)byId.get(name);
    }

    protected
    Object
    script_namedItem(String name, DynEnv env)
    {
        return namedItem(name);
    }

    protected
    Object
    script_tags(String tag, DynEnv env)
    {
        // Builds a fresh list over the same root with only the tag filter, dropping this list's
        // attribute or id restriction.
        return new DNodeList(node, tag);
    }

}
