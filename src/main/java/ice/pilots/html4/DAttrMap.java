/*
 * Gives a live NamedNodeMap view of one element's attributes. It keeps no copy: every lookup,
 * insert, removal, index and count is delegated to the owning DElement, so results always reflect
 * the element's current attributes. Scripts reach the six map methods through scriptIdOf, which
 * maps their names to negative ids. getDynamicValue hands back a method wrapper for those ids and
 * execDynamicMethod runs them; other names are left to DynamicList.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * NamedNodeMap over the attributes of an element. The namespace-aware
 * methods are not supported and return null.
 */
public class DAttrMap extends DynamicList implements NamedNodeMap
{


    ////////////////////////////////////////////////////////////
    //
    // Package-invisible fields and methods
    //
    ////////////////////////////////////////////////////////////

    /**
     * points to owner Element
     */
    protected DElement element;

    /**
     * The owner must be non-null, because every method dereferences element.
     */
    protected DAttrMap(DElement owner)
    {
        this.element = owner;
    }


    ////////////////////////////////////////////////////////////
    //
    // org.w3c.dom.NamedNodeMap implementation
    //
    ////////////////////////////////////////////////////////////

    public Node getNamedItem(String name)
    {
        return element.getAttributeNode(name);
    }

    public Node setNamedItem(Node arg)
    {
        // Any node that is not a DAttr is ignored, and null is returned with nothing changed.
        return (arg instanceof DAttr) ?
                (Node) element.setDAttr((DAttr) arg, true) :
                null;
    }

    public Node removeNamedItem(String name)
    {
        // The name is first turned into the element's attribute id, and removal then works by that
        // id.
        return element.removeDAttr(element.attrNameToId(name), true);
    }

    public Node item(int index)
    {
        // Index bounds are left to the element's getDAttrFromIndex.
        return element.getDAttrFromIndex(index);
    }

    /**
     * Script indexing and script named access reuse the DOM methods, so they see the same live
     * attributes.
     */
    protected Object script_item(int i, DynEnv env)

    {
        return item(i);
    }

    protected Object script_namedItem(String name, DynEnv env)

    {
        return getNamedItem(name);
    }

    public int getLength()
    {
        return element.getDAttrCount();
    }


    public Node getNamedItemNS(String namespaceURI, String localName)
    {
        return null;
    }

    public Node setNamedItemNS(Node arg)
    {
        return null;
    }

    public Node removeNamedItemNS(String namespaceURI, String localName)
    {
        return null;
    }


    ////////////////////////////////////////////////////////////
    //
    // Dynamic props
    //
    ////////////////////////////////////////////////////////////

    public Object getDynamicValue(String name, DynEnv env)
    {
        int nameId = scriptIdOf(name);
        // A negative id means one of the map methods, which is returned as a callable wrapper; all
        // other names use DynamicList's handling.
        return (nameId < 0) ? env.wrapMethod(this, name) : super.getDynamicValue(name, env);
    }

    public int setDynamicValue(String name, Object value, DynEnv env)
    {
        int n = scriptIdOf(name);
        // methods are read-only (2)
        return (n < 0) ? 2 : super.setDynamicValue(name, value, env);
    }

    public Object execDynamicMethod(String name, Object[] arguments, DynEnv env)
    {
        int nameId = scriptIdOf(name);
        // Only method ids are run here; any other name is passed to the superclass.
        return (nameId < 0) ? execDynamicMethod(nameId, arguments, env) :
                super.execDynamicMethod(name, arguments, env);
    }


    // private section --->


    private Object execDynamicMethod(int id, Object[] arguments, DynEnv env)

    {
        // Arguments are converted through env. The namespace cases reach the stubs above, and an
        // unmatched id yields the env's void value.
        switch (id)
        {
            case GET_NAMED_ITEM:
                return getNamedItem(env.toStr(arguments, 0));

            case GET_NAMED_ITEM_NS:
                return getNamedItemNS(env.toStr(arguments, 0), env.toStr(arguments, 1));

            case SET_NAMED_ITEM:
                return setNamedItem((Node) env.toNative(arguments, 0));

            case SET_NAMED_ITEM_NS:
                return setNamedItemNS((Node) env.toNative(arguments, 0));

            case REMOVE_NAMED_ITEM:
                return removeNamedItem(env.toStr(arguments, 0));

            case REMOVE_NAMED_ITEM_NS:
                return removeNamedItemNS(env.toStr(arguments, 0), env.toStr(arguments, 1));
        }
        return env.wrapVoid();
    }


    /**
     * Matches by length, then by first character, then by full comparison. For example,
     * "setNamedItem" has length 12 and starts with 's', so it gives SET_NAMED_ITEM.
     * "getNamedItems" has length 13, which matches no case, so it gives 0.
     */
    private static int scriptIdOf(String name)

    {
        int id;
        String s;
        switch (name.length())
        {
            case 12:
                switch (name.charAt(0))
                {
                    case 'g':
                        s = "getNamedItem";
                        id = GET_NAMED_ITEM;
                        break;
                    case 's':
                        s = "setNamedItem";
                        id = SET_NAMED_ITEM;
                        break;
                    default:
                        return 0;
                }
                break;
            case 14:
                switch (name.charAt(0))
                {
                    case 'g':
                        s = "getNamedItemNS";
                        id = GET_NAMED_ITEM_NS;
                        break;
                    case 's':
                        s = "setNamedItemNS";
                        id = SET_NAMED_ITEM_NS;
                        break;
                    default:
                        return 0;
                }
                break;
            case 15:
                s = "removeNamedItem";
                id = REMOVE_NAMED_ITEM;
                break;
            case 17:
                s = "removeNamedItemNS";
                id = REMOVE_NAMED_ITEM_NS;
                break;
            default:
                return 0;
        }
        return (s == name || s.equals(name)) ? id : 0;
    }

    /**
     * All ids are negative, so every recognized name is treated as a method and is read-only from
     * script.
     */
    final static private int GET_NAMED_ITEM = -1;
    final static private int GET_NAMED_ITEM_NS = -2;
    final static private int SET_NAMED_ITEM = -3;
    final static private int SET_NAMED_ITEM_NS = -4;
    final static private int REMOVE_NAMED_ITEM = -5;
    final static private int REMOVE_NAMED_ITEM_NS = -6;

}
