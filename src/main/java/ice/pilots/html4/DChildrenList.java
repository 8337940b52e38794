/*
 * Gives a live NodeList over the direct children of one parent node, optionally filtered by tag.
 * Nothing is cached: getLength, item and named lookup each walk the parent's first/next chain from
 * the start. Results therefore follow later tree changes, and each call costs time in proportion
 * to the number of children.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DChildrenList extends DynamicList implements NodeList
{


////////////////////////////////////////////////////////////
// 
//  Package-invisible fields and methods
//
////////////////////////////////////////////////////////////
    
    DNode       parent;
    /**
     * 0 means no filter; otherwise only children whose nameId equals this value are counted.
     */
    int         tagId;
    
    protected DChildrenList(DNode parent)
    {
        this(parent, null);
    }

    protected DChildrenList(DNode parent, String tag)
    {
        this.parent = parent;
        if (tag==null || "*".equals(tag))
        {
            tagId = 0;
        }
        else
        {
            // The tag name is resolved to an id using the document's mode; a null tag or "*" keeps
            // every child.
            tagId = DDocument.names.getTagId(parent.doc.mode, tag);
        } 
    }

    
////////////////////////////////////////////////////////////
// 
//        org.w3c.dom.NodeList implementation
//
////////////////////////////////////////////////////////////

    public int getLength()
    {
        int count=0;
        for(DNode n = parent.first; n!=null; n = n.next)
        {
            if (tagId==0 || tagId==n.nameId) count++; 
        }
        return count;
    }

    /**
     * Counts down over matching children only. For example, with children P, DIV and P filtered to
     * P, item(1) returns the third child. A negative or too large index never reaches 0 during the
     * walk, so the result is null.
     */
    public Node item(int index)
    {
        DNode n;
        for(n = parent.first; n!=null; n = n.next)
        {
            if (tagId==0 || tagId==n.nameId)
            {
                if (index==0) break;
                index--; 
            } 
        }
        return n;    
    }

    
////////////////////////////////////////////////////////////
// 
//        Script access
//
////////////////////////////////////////////////////////////

    protected Object script_item(int index, DynEnv env) 
    {
      return item(index);
    }
    
    /**
     * Returns the first matching element whose getElementId() equals name, skipping non-elements, or null.
     */
    protected Object script_namedItem(String name, DynEnv env) 
    {
        // The walk ends either on the match or at the end of the chain, so n is null when nothing
        // matched.
        DNode n;
        for(n = parent.first; n!=null; n = n.next)
        {
            if (tagId==0 || tagId==n.nameId)
            {
                if (n instanceof DElement)
                {
                    String cur = ((DElement) n).getElementId();
                    if (cur != null && cur.equals(name)) break;
                } 
            } 
        }
        return n;    
      }
    
    protected Object script_tags(String tag, DynEnv env)
    {
        // The new list uses the same parent but only the given tag; this list's own filter is not
        // combined with it.
        return new DChildrenList(parent, tag);
    }
    
    
    
}
