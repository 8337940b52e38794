/*
 * Holds a growable, array-backed NodeList filled by add. Items are only appended and never
 * removed, and item and getLength read the filled prefix of the array. Named script lookup is not
 * supported and yields null.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DFlatList extends DynamicList implements NodeList
{


    ////////////////////////////////////////////////////////////
    //
    //  Package-invisible fields and methods
    //
    ////////////////////////////////////////////////////////////

    private DNode[] nodes;
    private int size;

    DFlatList()
    {
        // Starts with room for 4 nodes; add grows the array as needed.
        nodes = new DNode[4];
    }

    void add(DNode node)
    {
        int sz = size;
        // When the array is full, capacity doubles and the filled part is copied, so it grows 4,
        // 8, 16 and so on.
        if (sz == nodes.length)
        {
            DNode[] newNodes = new DNode[sz * 2];
            System.arraycopy(nodes, 0, newNodes, 0, sz);
            nodes = newNodes;
        }
        nodes[sz] = node;
        size = sz + 1;
    }

    /**
     * returns index of node or -1
     */
    int indexOf(DNode node)
    {
        // Compares by identity, not equals; with duplicates, the first index is returned.
        for (int i = 0; i != size; i++)
        {
            if (nodes[i] == node) return i;
        }
        return -1;
    }

    ////////////////////////////////////////////////////////////
    //
    //        org.w3c.dom.NodeList implementation
    //
    ////////////////////////////////////////////////////////////

    public Node item(int idx)
    {
        // Any index outside 0 to size-1 gives null instead of an exception.
        return (idx >= 0 && idx < size) ? nodes[idx] : null;
    }

    protected Object script_item(int index, DynEnv env)
    {
        return item(index);
    }

    protected Object script_namedItem(String name, DynEnv env)
    {
        return null;
    }
    
 
    public int getLength()
    {
        return size;
    }

}
