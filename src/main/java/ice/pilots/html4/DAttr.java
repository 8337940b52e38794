/*
 * Represents one attribute node that sits in its owner's singly linked attribute chain, holding a
 * raw value and reporting changes to the owner through onDAttrValueChange. For the style attribute
 * on an element, reads come from the element style's cssText, and writes are pushed into that
 * style as well as stored here. The DOM Node and Attr methods mostly return fixed null or false
 * results, since an attribute here has no parent, children or siblings. Script access goes through
 * scriptIdOf: a negative id is a method, a positive id is a property, and 0 is any unknown name,
 * which is handed to DynamicObject. Cloning copies the object and then afterClone unlinks the
 * copy, and cloneChain rebuilds a whole chain for a new owner.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.util.Objects;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DAttr extends DynamicObject implements Attr, Cloneable
{

    ////////////////////////////////////////////////////////////
    //
    // Package-invisible fields and methods
    //
    ////////////////////////////////////////////////////////////

    protected int       nameId;

    // next attribute in the owner's attribute chain
    volatile DAttr     next;
    /**
     * Null while the attribute is free; cloneChain sets it, and detach and afterClone clear it.
     */
    volatile DNode      ownerNode;

    /**
     * Raw value, which need not be a String; getValue converts it with toString, and
     * setObjectValue stores it even for a style attribute whose readers use the element's cssText
     * instead.
     */
    private Object      value;

    /**
     * Copies the chain starting at attr, keeping its order, and returns the head copy, or null
     * when attr is null. For example, A->B->C becomes A'->B'->C', each copy owned by newDOwner.
     * The last copy's next stays null because afterClone cleared it.
     */
    static DAttr cloneChain(DAttr attr, DNode newDOwner, boolean shallow)
    {
        DAttr first = null, prev = null;
        for (; attr != null; attr = attr.next)
        {
            DAttr a = (DAttr) attr.clone(shallow);
            // Must be set after clone, because afterClone has just cleared ownerNode.
            a.ownerNode = newDOwner;
            if (prev == null)
            {
                first = a;
            } else
            {
                prev.next = a;
            }
            prev = a;
        }
        return first;
    }


    /**
     * A new attribute starts free, with no owner, no next link and a null value.
     */
    protected DAttr(int attrId)
    {
        this.nameId = attrId;
    }


    /**
     * Detaches this attribute from its owner node, clearing the
     * <code>next</code>, <code>ownerNode</code> and value fields. The caller
     * must already have removed this attribute from the owner's attribute
     * list.
     *
     * @param notify if true - calls ownerNode.onDAttrValueChange(this)
     */
    final void detach(boolean notify)
    {
        // The owner is read before the fields are cleared, because afterDelete and the
        // notification below both need it.
        DNode owner = ownerNode;
        next = null;
        ownerNode = null;
        // Receives the old owner even though ownerNode is already null; for a style attribute this
        // clears the element's cssText.
        afterDelete(owner);
        // Cleared before notifying, so onDAttrValueChange sees this attribute with no owner and a
        // null value.
        value = null;
        if (notify)
        {
            // The owner must have been non-null for notify to be passed as true.
            owner.onDAttrValueChange(this);
        }
    }

    /**
     * Returns the owner node of this attribute
     */
    protected final DNode getMasterNode()
    {
        return ownerNode;
    }

    /**
     * The copy keeps the same value reference, because Object.clone copies fields shallowly, but
     * it is cut off from the owner and the chain. The shallow flag is not used here and only
     * reaches overriding subclasses.
     */
    protected void afterClone(boolean shallow)
    {
        unlinkAllSlots();
        next = null;
        ownerNode = null;
    }

    /**
     * For the style attribute on an element, the value lives in the element's style, so removal
     * empties its cssText.
     */
    protected void afterDelete(DNode owner)
    {
        if (nameId == ATTR_STYLE &&
                owner instanceof DElement)
        {
            ((DElement) owner).getStyle().setCssText(null);
        }
    }

    /**
     * Replays the stored value without raising a change; with an owner set, a style attribute
     * pushes the text it held while free into the element's style.
     */
    protected void afterAddingToNode()
    {
        setObjectValue(value, false);
    }

    ////////////////////////////////////////////////////////////
    //
    // object methods
    //
    ////////////////////////////////////////////////////////////

    public Object clone(boolean shallow)
    {
        // Object.clone gives a field-by-field copy, and afterClone then detaches that copy.
        DAttr a = null;
        try
        {
            a = (DAttr) super.clone();
            a.afterClone(shallow);
        } catch (CloneNotSupportedException ex)
        {
        }
        return a;
    }

    public Object clone()
    {
        return clone(false);
    }

    /**
     * For a free attribute whose name is title and whose value is x, the result is "[free
     * attribute] title=x"; an attached one starts with the owner's node name in angle brackets.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        DNode owner = ownerNode;
        if (owner != null)
        {
            buf.append("[<");
            buf.append(owner.getNodeName());
            buf.append("> attribute] ");
        } else
        {
            buf.append("[free attribute] ");
        }
        buf.append(getName());
        buf.append("=");
        buf.append(getObjectValue());
        return buf.toString();
    }



    ////////////////////////////////////////////////////////////
    //
    // Value management
    //
    ////////////////////////////////////////////////////////////

    /**
     * Returns attribute value.
     * <p/>
     * In the case of "style" attribute of an element the whole attribute
     * value is owned by the element's style, so the style's cssText value
     * is returned.
     */
    public final Object getObjectValue()
    {
        DNode owner = ownerNode;
        // The style text is taken from the element rather than from the value field, so both
        // readers agree with later style edits made through the element.
        if ((nameId == ATTR_STYLE) &&
                (owner instanceof DElement))
        {
            return ((DElement) owner).getStyle().getCssText();
        } else
        {
            return value;
        }
    }

    /**
     * Returns attribute value as a string.
     * <p/>
     * In the case of "style" attribute of an element the whole attribute
     * value is owned by the element's style, so the style's cssText value
     * is returned.
     */
    public final String getValue()
    {
        DNode owner = ownerNode;
        if ((nameId == ATTR_STYLE) &&
                (owner instanceof DElement))
        {
            return ((DElement) owner).getStyle().getCssText();
        } else
        {
            // Strings and null pass through unchanged; any other object, for example an Integer 3,
            // comes back as "3".
            Object val = value;
            return
                    (val instanceof String || val == null) ?
                            (String) val :
                            val.toString();
        }
    }


    /**
     * Sets attribute value.
     */
    public final void setValue(String value)
    {
        // Raises a change notification, subject to the equality check in setObjectValue.
        setObjectValue(value, true);
    }

    /**
     * Sets attribute value.
     * Fires changes via owner_element.onDAttrValueChange(this) method
     */
    protected void setObjectValue(Object newValue, boolean raiseChange)
    {
        DNode owner = ownerNode;
        // A free attribute only stores the value: no style update and no notification.
        // afterAddingToNode applies it later.
        if (owner == null)
        {
            value = newValue;
            return;
        }

        // For style, null clears the element's cssText. The owner is notified whenever raiseChange
        // is true, even if the text did not change.
        if (nameId == ATTR_STYLE)
        {
            if (owner instanceof DElement)
            {
                ((DElement) owner).getStyle().setCssText((newValue == null) ?
                        null : newValue.toString());
            }
            value = newValue;
            if (raiseChange)
            {
                owner.onDAttrValueChange(this);
            }
        } else
        {
            // For other attributes, setting the same reference does nothing at all. An equal but
            // distinct object is stored without notifying; for example, old "a" and a new String
            // "a" gives no event. Old null and new "a" notifies, and old "a" and new null stores
            // null and notifies, since equals(null) is false.
            if (!raiseChange)
            {
                value = newValue;
            } else
            {
                Object oldValue = value;
                if (newValue != oldValue)
                {
                    value = newValue;
                    if (oldValue == null || !oldValue.equals(newValue))
                    {
                        owner.onDAttrValueChange(this);
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////
    //
    // org.w3c.dom.Node&Attr implementation
    //
    ////////////////////////////////////////////////////////////

    public String getName()
    {
        // The name is looked up by id in the document-wide name table, so every attribute with the
        // same id shares one name.
        return DDocument.names.getAttrName(nameId);
    }

    public boolean getSpecified()
    {
        // Always reports the attribute as not specified, whatever its value.
        return false;
    }

    public Element getOwnerElement()
    {
        DNode own = ownerNode;
        // Null when the attribute is free or when its owner is not an Element.
        return (own instanceof Element) ? (Element) own : null;
    }

    public String getNodeName()
    {
        return getName();
    }

    public String getNodeValue()
    {
        return getValue();
    }

    public void setNodeValue(String nodeValue)
    {
        // Same path as setValue: stores a String and raises a change.
        setObjectValue(nodeValue, true);
    }

    public short getNodeType()
    {
        return ATTRIBUTE_NODE;
    }

    /**
     * Attributes have no tree links here, so this and the next five accessors return null.
     */
    public Node getParentNode()
    {
        return null;
    }

    public NodeList getChildNodes()
    {
        return null;
    }

    public Node getFirstChild()
    {
        return null;
    }

    public Node getLastChild()
    {
        return null;
    }

    public Node getPreviousSibling()
    {
        return null;
    }

    public Node getNextSibling()
    {
        return null;
    }

    public NamedNodeMap getAttributes()
    {
        return null;
    }

    public Document getOwnerDocument()
    {
        return getOwnerDDocument();
    }

    protected DDocument getOwnerDDocument()
    {
        DNode owner = ownerNode;
        // Null for a free attribute, because the document is reached only through the owner.
        return owner != null ? owner.getOwnerDDocument() : null;
    }

    /**
     * The child-editing methods here and below return null and change nothing.
     */
    public Node insertBefore(Node newChild, Node refChild)
    {
        return null;
    }

    public Node replaceChild(Node newChild, Node oldChild)
    {
        return null;
    }

    public Node removeChild(Node oldChild)
    {
        return null;
    }

    public Node appendChild(Node newChild)
    {
        return null;
    }

    public boolean hasChildNodes()
    {
        return false;
    }

    public Node cloneNode(boolean deep)
    {
        return (Node) clone(deep);
    }

    public void normalize()
    {
    }

    public boolean isSupported(String feature, String version)
    {
        return false;
    }

    public String getNamespaceURI()
    {
        // Only prefixed names get a namespace, and an empty URI from the name table is reported as
        // null.
        if (getPrefix() == null)
        {
            return null;
        }
        String ns = DDocument.names.getAttrNamespaceURI(nameId);
        if ("".equals(ns)) ns = null;
        return ns;
    }


    /**
     * Returns the text before the first colon, but only when the colon is not at index 0. For
     * example, "xlink:href" gives "xlink", while ":x" and "href" both give null.
     */
    public String getPrefix()
    {
        String name = getName();
        if (name != null)
        {
            int p = name.indexOf(":");
            if (p > 0)
            {
                return name.substring(0, p);
            }
        }
        return null;
    }

    /**
     * Ignores the new prefix, because the name comes from the fixed id table.
     */
    public void setPrefix(String prefix)
    {
    }


    /**
     * Returns the text after the first colon when getPrefix would find one. For example,
     * "xlink:href" gives "href", "a:b:c" gives "b:c", and ":x" is returned unchanged.
     */
    public String getLocalName()
    {
        String name = getName();
        if (name != null)
        {
            int p = name.indexOf(":");
            if (p > 0)
            {
                name = name.substring(p + 1);
            }
        }
        return name;
    }

    public boolean hasAttributes()
    {
        return false;
    }


    ////////////////////////////////////////////////////////////
    //
    // Dynamic props
    //
    ////////////////////////////////////////////////////////////

    public Object getDynamicValue(String name, DynEnv env)
    {
        // A negative id returns a method wrapper that is later run through execDynamicMethod. A
        // positive id reads one of this class's properties. 0, an unknown name, falls back to
        // DynamicObject.
        int nameId = scriptIdOf(name);
        if (nameId < 0)
        {
            return env.wrapMethod(this, name);
        } else
        {
            if (nameId > 0)
            {
                return getDynamicValue(nameId, env);
            } else
            {
                return super.getDynamicValue(name, env);
            }
        }
    }

    public int setDynamicValue(String name, Object value, DynEnv env)
    {
        int nameId = scriptIdOf(name);
        if (nameId < 0)
        {
            // methods are read-only
            return SETD_IGNORE;
        } else
        {
            // Positive ids go to the private setter, which accepts only prefix, nodeValue and
            // value.
            if (nameId > 0)
            {
                return setDynamicValue(nameId, value, env);
            } else
            {
                return super.setDynamicValue(name, value, env);
            }
        }
    }

    public Object execDynamicMethod(String name, Object[] arguments, DynEnv env)
    {
        // Only method ids are handled here; property ids and unknown names go to the superclass.
        int nameId = scriptIdOf(name);
        if (nameId < 0)
        {
            return execDynamicMethod(nameId, arguments, env);
        } else
        {
            return super.execDynamicMethod(name, arguments, env);
        }
    }


    // private section --->

    private Object getDynamicValue(int id, DynEnv env)

    {
        // nodeValue and value return the raw stored object rather than a String, while nodeType
        // and specified are wrapped through env.
        switch (id)
        {
            case ATTRIBUTES:
                return getAttributes();
            case CHILD_NODES:
                return getChildNodes();
            case FIRST_CHILD:
                return getFirstChild();
            case LAST_CHILD:
                return getLastChild();
            case LOCAL_NAME:
                return getLocalName();
            case NAME:
                return getName();
            case NAMESPACE_URI:
                return getNamespaceURI();
            case NEXT_SIBLING:
                return getNextSibling();
            case NODE_NAME:
                return getNodeName();
            case NODE_VALUE:
                return getObjectValue();
            case NODE_TYPE:
                return env.wrapInt(getNodeType());
            case OWNER_DOCUMENT:
                return getOwnerDocument();
            case OWNER_ELEMENT:
                return getOwnerElement();
            case PARENT_NODE:
                return getParentNode();
            case PREFIX:
                return getPrefix();
            case PREVIOUS_SIBLING:
                return getPreviousSibling();
            case SPECIFIED:
                return env.wrapBoolean(getSpecified());
            case VALUE:
                return getObjectValue();
        }

        return null;
    }

    // returns SETD_OK when the value was accepted, SETD_IGNORE for read-only properties
    private int setDynamicValue(int id, Object value, DynEnv env)
    {
        switch (id)
        {
            case PREFIX:
                setPrefix(env.toStr(value));
                return SETD_OK;
            // The script value is stored as given, without converting it to a String, so
            // getObjectValue later returns that same object.
            case NODE_VALUE:
                setObjectValue(value, true);
                return SETD_OK;
            case VALUE:
                setObjectValue(value, true);
                return SETD_OK;
        }
        return SETD_IGNORE;
    }


    private Object execDynamicMethod(int id, Object[] arguments, DynEnv env)
    {
        // Arguments are converted through env. The child-editing methods return null from the
        // stubs above, and normalize returns the env's void value.
        switch (id)
        {
            case APPEND_CHILD:
                return appendChild((Node) env.toNative(arguments, 0));
            case CLONE_NODE:
                return cloneNode(
                        env.toBoolean(arguments, 0)
                );
            case HAS_ATTRIBUTES:
                return env.wrapBoolean(hasAttributes());
            case HAS_CHILD_NODES:
                return env.wrapBoolean(hasChildNodes());
            case INSERT_BEFORE:
                return insertBefore((Node) env.toNative(arguments, 0),
                        (Node) env.toNative(arguments, 1));
            case IS_SUPPORTED:
                return env.wrapBoolean(isSupported(env.toStr(arguments, 0), env.toStr(arguments, 1)));
            case NORMALIZE:
                normalize();
                return env.wrapVoid();
            case REMOVE_CHILD:
                return removeChild((Node) env.toNative(arguments, 0));
            case REPLACE_CHILD:
                return replaceChild((Node) env.toNative(arguments, 0), (Node) env.toNative(arguments, 1));
        }
        return env.wrapVoid();
    }


    /**
     * Finds a candidate by length, and where needed by one distinguishing character, then confirms
     * the full name. The identity test is a shortcut before equals. For example, "nodeType" has
     * length 8 and 'T' at index 4, so it matches NODE_TYPE. "nodeTyoe" picks the same candidate
     * but fails equals and gives 0. Names not listed, such as textContent, give 0.
     */
    private static int scriptIdOf(String name)

    {
        int id;
        String s;
        switch (name.length())
        {
            case 4:
                s = "name";
                id = NAME;
                break;
            case 5:
                s = "value";
                id = VALUE;
                break;
            case 6:
                s = "prefix";
                id = PREFIX;
                break;
            case 8:
                switch (name.charAt(4))
                {
                    case 'N':
                        s = "nodeName";
                        id = NODE_NAME;
                        break;
                    case 'T':
                        s = "nodeType";
                        id = NODE_TYPE;
                        break;
                    default:
                        return 0;
                }
                break;
            case 9:
                switch (name.charAt(2))
                {
                    case 'c':
                        s = "localName";
                        id = LOCAL_NAME;
                        break;
                    case 'd':
                        s = "nodeValue";
                        id = NODE_VALUE;
                        break;
                    case 'e':
                        s = "specified";
                        id = SPECIFIED;
                        break;
                    case 'o':
                        s = "cloneNode";
                        id = CLONE_NODE;
                        break;
                    case 'r':
                        s = "normalize";
                        id = NORMALIZE;
                        break;
                    case 's':
                        s = "lastChild";
                        id = LAST_CHILD;
                        break;
                    default:
                        return 0;
                }
                break;
            case 10:
                switch (name.charAt(0))
                {
                    case 'a':
                        s = "attributes";
                        id = ATTRIBUTES;
                        break;
                    case 'c':
                        s = "childNodes";
                        id = CHILD_NODES;
                        break;
                    case 'f':
                        s = "firstChild";
                        id = FIRST_CHILD;
                        break;
                    case 'p':
                        s = "parentNode";
                        id = PARENT_NODE;
                        break;
                    default:
                        return 0;
                }
                break;
            case 11:
                switch (name.charAt(0))
                {
                    case 'a':
                        s = "appendChild";
                        id = APPEND_CHILD;
                        break;
                    case 'i':
                        s = "isSupported";
                        id = IS_SUPPORTED;
                        break;
                    case 'n':
                        s = "nextSibling";
                        id = NEXT_SIBLING;
                        break;
                    case 'r':
                        s = "removeChild";
                        id = REMOVE_CHILD;
                        break;
                    default:
                        return 0;
                }
                break;
            case 12:
                switch (name.charAt(0))
                {
                    case 'i':
                        s = "insertBefore";
                        id = INSERT_BEFORE;
                        break;
                    case 'n':
                        s = "namespaceURI";
                        id = NAMESPACE_URI;
                        break;
                    case 'o':
                        s = "ownerElement";
                        id = OWNER_ELEMENT;
                        break;
                    case 'r':
                        s = "replaceChild";
                        id = REPLACE_CHILD;
                        break;
                    default:
                        return 0;
                }
                break;
            case 13:
                switch (name.charAt(3))
                {
                    case 'A':
                        s = "hasAttributes";
                        id = HAS_ATTRIBUTES;
                        break;
                    case 'C':
                        s = "hasChildNodes";
                        id = HAS_CHILD_NODES;
                        break;
                    case 'e':
                        s = "ownerDocument";
                        id = OWNER_DOCUMENT;
                        break;
                    default:
                        return 0;
                }
                break;
            case 15:
                s = "previousSibling";
                id = PREVIOUS_SIBLING;
                break;
            default:
                return 0;
        }
        return (s == name || s.equals(name)) ? id : 0;
    }


    // attribute id of the "style" attribute
    final static private int ATTR_STYLE = 105;

    /**
     * The sign of each id drives dispatch: positive ids are readable properties, and negative ids
     * are callable methods.
     */
    final static private int NAME = 6;
    final static private int PREFIX = 15;
    final static private int VALUE = 18;

    /**
     * Method ids; each must stay negative and distinct so that scriptIdOf results route to
     * execDynamicMethod.
     */
    final static private int APPEND_CHILD = -1;
    final static private int CLONE_NODE = -2;
    final static private int HAS_ATTRIBUTES = -3;
    final static private int HAS_CHILD_NODES = -4;
    final static private int INSERT_BEFORE = -5;
    final static private int IS_SUPPORTED = -6;
    final static private int NORMALIZE = -9;
    final static private int REMOVE_CHILD = -8;
    final static private int REPLACE_CHILD = -7;

    /**
     * Property ids; each must stay positive and distinct from NAME, PREFIX and VALUE.
     */
    final static private int ATTRIBUTES = 1;
    final static private int CHILD_NODES = 2;
    final static private int FIRST_CHILD = 3;
    final static private int LAST_CHILD = 4;
    final static private int LOCAL_NAME = 5;
    final static private int NAMESPACE_URI = 7;
    final static private int NEXT_SIBLING = 8;
    final static private int NODE_NAME = 9;
    final static private int NODE_VALUE = 10;
    final static private int NODE_TYPE = 11;
    final static private int OWNER_DOCUMENT = 12;
    final static private int OWNER_ELEMENT = 13;
    final static private int PARENT_NODE = 14;
    final static private int PREVIOUS_SIBLING = 16;
    final static private int SPECIFIED = 17;


    ////////////////////////////////////////////////////////////
    //
    // DOM Level 3
    //
    ////////////////////////////////////////////////////////////

    public boolean isId()
    {
        return nameId == 50;
    }

    public org.w3c.dom.TypeInfo getSchemaTypeInfo()
    {
        return null;
    }

    public String getBaseURI()
    {
        return null;
    }

    public short compareDocumentPosition(Node other)
    {
        // Always throws NOT_SUPPORTED_ERR instead of returning a position.
        throw new org.w3c.dom.DOMException(org.w3c.dom.DOMException.NOT_SUPPORTED_ERR, "compareDocumentPosition");
    }

    public String getTextContent()
    {
        // Text content is the attribute's value, including the style cssText case.
        return getValue();
    }

    public void setTextContent(String textContent)
    {
        // Behaves like setValue, so a change to the owner is raised.
        setValue(textContent);
    }

    public boolean isSameNode(Node other)
    {
        return this == other;
    }

    public String lookupPrefix(String namespaceURI)
    {
        return null;
    }

    public boolean isDefaultNamespace(String namespaceURI)
    {
        return false;
    }

    public String lookupNamespaceURI(String prefix)
    {
        return null;
    }

    public boolean isEqualNode(Node arg)
    {
        // Compares the name id and the string values, where two null values count as equal. The
        // owner is not compared, so for a style attribute on an element the compared value is that
        // element's cssText.
        return (arg instanceof DAttr) && ((DAttr) arg).nameId == nameId
                && Objects.equals(((DAttr) arg).getValue(), getValue());
    }

    public Object getFeature(String feature, String version)
    {
        return null;
    }

    /**
     * User data is not kept: setUserData stores nothing and returns null, and getUserData always
     * returns null.
     */
    public Object setUserData(String key, Object data, org.w3c.dom.UserDataHandler handler)
    {
        return null;
    }

    public Object getUserData(String key)
    {
        return null;
    }
}
