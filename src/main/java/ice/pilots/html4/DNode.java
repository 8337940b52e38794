/*
 * Implements an HTML DOM node as a doubly linked tree, where each node holds parent, sibling and
 * first/last child links, plus a singly linked chain of attributes. The same node is exposed
 * through three interfaces: W3C Node, EventTarget, and the scripting DynamicObject interface.
 * Every structural edit (append, insert, replace, remove) relinks the siblings and adds to the
 * owning document's changeCount. Script member access is resolved by dynamicMemberId into a
 * positive property id, a negative method id, or 0, which falls through to the superclass.
 * Attributes double as script slots. Cloning is Object.clone followed by afterClone, which resets
 * the copied links.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Dynamic node in the DOM tree
 *
 */
public class DNode extends DynamicObject
                    implements Node, EventTarget, Cloneable
{

    /**
     * Owning document; dispose sets it to null. Edit methods check it before bumping changeCount,
     * but createDAttr, setSlot, setInnerText and setOuterText call into it directly.
     */
    protected DDocument doc;
    /**
     * Tree links, kept in step by the edit methods: children run from first to last through
     * next/prev, and first/last are null together when there are no children.
     */
    protected DNode parent;
    protected DNode prev;
    protected DNode next;
    protected DNode first;
    protected DNode last;

    /**
     * Listener array built and replaced by DNodeListeners; it is reassigned only inside
     * synchronized(this) and cleared on clones.
     */
    private Object[] eventListeners;
    /**
     * Head of the attribute chain linked through DAttr.next; new attributes are pushed at the
     * head, so the most recently added one is at index 0.
     */
    private DAttr dAttrs;

    /**
     * Only the name id and document are set; the node starts detached with no children or
     * attributes.
     */
    DNode(DDocument doc, int nameId) {
        this.nameId = nameId;
        this.doc = doc;
    }

    /**
     * Recursive teardown; the next sibling is read before child.dispose() because that call nulls
     * child.next and would otherwise end the loop after the first child.
     */
    void dispose() {
      DNode child = first;
      while (child != null) {
        DNode sibling = child.next;
        child.dispose();
        child = sibling;
      }
      parent = null;
      doc = null;
      prev = null;
      next = null;
      last = null;
      first = null;
    }

    /**
     * Gets pilot to which this node (or associated document) belongs.
     * Returns null if this node has no document.
     */
    protected ThePilot getPilot() {
      return (doc != null) ? doc.pilot : null;
    }



    /**
     * Method to be called on the object which is result of clone() on this object
     */
    protected void afterClone(boolean deep) {
        // Runs on the copy: Object.clone is shallow, so this copy still points at the original's
        // children until the links are nulled; the original first child is kept so a deep copy can
        // walk the original's sibling chain. Listeners and user data are dropped rather than
        // shared, and the attribute chain is re-created by DAttr.cloneChain with this copy as
        // owner.
        DNode child = first; // remember original first child
        parent = null;
        prev = null;
        next = null;
        first = null;
        last = null;
        eventListeners = null;
        userData = null;
        dAttrs = DAttr.cloneChain(dAttrs, this, deep);
        if (deep) {
          // Clone all children
          for (DNode amp = child; amp != null; amp = amp.next) {
              // The cloned child's parent was already nulled by its own afterClone, so
              // appendDChild detaches nothing from the original tree, and amp.next still reads the
              // original chain.
              DNode cloned = (DNode)amp.clone(deep);
              if (cloned != null) {
                  appendDChild(cloned);
              }
          }
        }
    }

    /**
     * Returns null when the superclass clone throws CloneNotSupportedException; otherwise the copy
     * is detached, with deep controlling whether children are copied.
     */
    public Object clone(boolean deep) {
        try {
          DNode n = (DNode) super.clone();
          n.afterClone(deep);
          return n;
        } catch (CloneNotSupportedException e) {
          return null;
        }
    }

    public Object clone() {
        // The no-argument form is shallow: attributes are cloned through DAttr.cloneChain, but no
        // children are copied.
        return clone(false);
    }



    public final int getNameId() {
      return nameId;
    }

    protected void setParent(DNode parent) {
        this.parent = parent;
    }

    protected DNode getParentDNode() {
        return parent;
    }

    public DDocument getOwnerDDocument() {
        return doc;
    }

    protected DNode getFirstDChild() {
        return first;
    }

    protected DNode getLastDChild() {
        return last;
    }

    protected DNode getNextDSibling() {
        return next;
    }

    protected DNode getPreviousDSibling() {
        return prev;
    }


    protected DNode appendDChild(DNode n) {
        // Appending a node to itself is refused with null.
        if (n == this) {
          return null;
        }
        // A node that already has a parent is detached first, even when that parent is this node.
        // Example: children A,B,C and appendDChild(A) gives B,C after removal, then B,C,A;
        // changeCount goes up twice, once in removeDChild and once here.
        if (n.parent != null) {
            n.parent.removeDChild(n);
        }
        if (last == null) {
            first = last = n;
            n.prev = null;
        } else {
            last.next = n;
            n.prev = last;
            last = n;
        }
        n.next = null;
        n.setParent(this);
        if (doc != null) {
            doc.changeCount += 1;
        }
        return n;
    }

//{{{ DOM attributes access


  int nameId;

  protected int attrNameToId(String name) {
    // Resolves the name through the document-wide names table, always using the same fixed first
    // argument; lookups in hasSlot/getSlot/setSlot/deleteSlot all go through here.
    return DDocument.names.getAttrId(3, name);
  }

  /**
   * Empty hook that setDAttr(DAttr, true) calls after linking an attribute.
   */
  protected void onDAttrValueChange(DAttr a) {
  }

  final DAttr createDAttr(int nameId, DNode ownerNode, DAttr next) {
    // Needs a non-null doc; the new attribute gets its owner and chain successor set here but is
    // not placed at the head, which the caller does.
    DAttr a = doc.createAttribute(nameId);
    a.ownerNode = ownerNode;
    a.next = next;
    return a;
  }
  protected final DAttr getDAttrListHead() {
    return dAttrs;
  }

  protected int getDAttrCount() {
    // Linear walk; an empty chain gives 0.
    int count = 0;
    for (DAttr a = dAttrs; a != null; a = a.next) count += 1;
    return count;
  }


  /**
   * Get attribute value if attribute found or null if not.
   */
  protected Object getDAttrValueOrNull(final int nameId) {
    // First match wins; null is returned both for a missing attribute and for one whose value is
    // null.
    for (DAttr a = dAttrs; a != null; a = a.next) {
      if (a.nameId == nameId) {
        return a.getObjectValue();
      }
    }
    return null;
  }


  protected final DAttr getDAttr(int nameId) {
    DAttr a = dAttrs;
    while ((a != null) && (a.nameId != nameId)) a = a.next;
    return a;
  }

  protected DAttr getDAttrFromIndex(int index) {
    // Index 0 is the head. An index past the end returns null, and so does a negative index,
    // because index never reaches 0 before a becomes null.
    DAttr a = dAttrs;
    while ((a != null) && (index != 0)) {
      a = a.next;
      index -= 1;
    }
    return a;
  }

  protected void setDAttr(int nameId, Object value, boolean trigger) {
    // An existing attribute is updated in place and keeps its position; otherwise a new one is
    // created whose next is the old head (kept in prev) and it becomes the head. trigger is passed
    // through to setObjectValue.
    DAttr prev = dAttrs;
    DAttr a = prev;
    while ((a != null) && (a.nameId != nameId)) a = a.next;
    if (a == null) {
      dAttrs = a = createDAttr(nameId, this, prev);
    }
    a.setObjectValue(value, trigger);
  }

  protected DAttr setDAttr(DAttr a, boolean trigger) {
    // An attribute that already has an owner is refused with null. Otherwise this node claims it,
    // and any attribute with the same nameId is removed without a trigger before the new one is
    // pushed at the head. That removal runs while the new attribute is not yet in the chain, so
    // only the old one can match. The replaced attribute, or null, is returned.
    if ((a.ownerNode != null) || (this == null)) {
      return null;
    }
    DAttr oattr = null;
    a.ownerNode = this;
    if ((a.ownerNode == this) || (oattr != null)) {
      oattr = removeDAttr(a.nameId, false);
      a.next = dAttrs;
      dAttrs = a;
      a.afterAddingToNode();
      if (trigger) onDAttrValueChange(a);
      return oattr;
    } else {
      return null;
    }
  }


  protected DAttr removeDAttr(int nameId, boolean trigger) {
    // Unlinks the first attribute with this nameId. The head is handled separately; after that, a
    // trails next as its predecessor so the match can be spliced out. The removed attribute is
    // detached with the given trigger.
    DAttr a = dAttrs;
    DAttr oattr = null;
    if (a != null) {
      DAttr next = a.next;
      if (a.nameId != nameId) {
        while (next != null) {
          if (next.nameId == nameId) {
            a.next = next.next;
            oattr = next;
            break;
          } else {
            a = next;
            next = a.next;
          }
        }
      } else {
        dAttrs = next;
        oattr = a;
      }
    }
    if (oattr != null) oattr.detach(trigger);
    return oattr;
  }

  protected DAttr removeDAttr(DAttr attr, boolean trigger) {
    // Same splice as the nameId version, but matching by identity, so only the given object is
    // removed even if another attribute shares its nameId.
    DAttr a = dAttrs;
    DAttr oattr = null;
    if (a != null) {
      DAttr next = a.next;
      if (a != attr) {
        while (next != null) {
          if (next == attr) {
            a.next = next.next;
            oattr = next;
            break;
          } else {
            a = next;
            next = a.next;
          }
        }
      } else {
        dAttrs = next;
        oattr = a;
      }
    }
    if (oattr != null) oattr.detach(trigger);
    return oattr;
  }

  protected void removeAllDAttrs() {
    // Drops the whole chain at once; unlike removeDAttr, no attribute is detached and no trigger
    // runs.
    dAttrs = null;
  }

//}}}

//{{{ DOM Node

  public String getNodeName() {
    // The base node reports no name, no value and node type 0, and setNodeValue ignores its input.
    return null;
  }

  public String getNodeValue() {
    return null;
  }

  public void setNodeValue(String nodeValue) {
  }

  public short getNodeType() {
    return 0;
  }

  public final Node getParentNode() {
    return getParentDNode();
  }

  public final Node getRootNode() {
    return getRootDNode();
  }

  public DNode getRootDNode() {
    // Follows parent links to the top; a detached node returns itself.
    DNode root = this;
    DNode parent = root.parent;
    while (parent != null) {
      root = parent;
      parent = root.parent;
    }
    return root;
  }

  public NodeList getChildNodes() {
    // A new DChildrenList wrapper is built on every call.
    return new DChildrenList(this);
  }

  public final Node getFirstChild() {
    return getFirstDChild();
  }

  public final Node getLastChild() {
    return getLastDChild();
  }

  public final Node getPreviousSibling() {
    return getPreviousDSibling();
  }

  public final Node getNextSibling() {
    return getNextDSibling();
  }

  public NamedNodeMap getAttributes() {
      // The base node exposes no NamedNodeMap; its attributes are reachable only through the D*
      // attribute methods and script slots.
      return null;
  }

  public final Document getOwnerDocument() {
    return getOwnerDDocument();
  }

  /**
   * Accepts DNode instances only; other nodes are ignored.
   */
  public final Node insertBefore(Node newChild, Node referenceChild) {
    // A null reference child is allowed and means append; a non-DNode argument is ignored and null
    // is returned.
    if ((newChild instanceof DNode) && ((referenceChild == null) || (referenceChild instanceof DNode))) {
      return insertDChildBefore((DNode)newChild, (DNode)referenceChild);
    }
    return null;
  }

  protected DNode insertDChildBefore(DNode newChild, DNode refChild) {

    // Refuses a node from another document, or a reference child from another document or with a
    // different parent, by returning null.
    if ((newChild.doc != this.doc) ||
        ((refChild != null) && (
            (refChild.doc != this.doc) ||
            (refChild.parent != this)))) {
      return null;
    }
    // Detaching first keeps the old parent's list consistent; this also handles newChild already
    // being a child of this node.
    if (newChild.parent != null) {
      DNode oldParent = newChild.parent;
      Node child = newChild;
      if (child instanceof DNode) {
        oldParent.removeDChild((DNode)child);
      }
    }
    // Splices newChild in between refChild.prev and refChild, and moves first when refChild was
    // first; last never changes because newChild always precedes refChild. Example: children A,B
    // and insert X before B sets X.prev=A, A.next=X, X.next=B, B.prev=X, giving A,X,B.
    if (refChild != null) {
      newChild.next = refChild;
      newChild.prev = refChild.prev;
      if (refChild.prev != null) {
        refChild.prev.next = newChild;
      }
      refChild.prev = newChild;
      newChild.parent = this;
      if (this.first == refChild) {
        this.first = newChild;
      }
    } else {
      // With no reference child this appends, and changeCount is then bumped both inside
      // appendDChild and below.
      appendDChild(newChild);
    }
    if (doc != null) {
      doc.changeCount += 1;
    }
    return newChild;
  }

  public final Node replaceChild(Node newChild, Node oldChild) {
    // Both nodes must be DNodes; otherwise nothing changes and null is returned.
    if ((newChild instanceof DNode) && (oldChild instanceof DNode)) {
      return replaceDChild((DNode)newChild, (DNode)oldChild);
    } else {
      return null;
    }
  }

  protected DNode replaceDChild(DNode newChild, DNode oldChild) {
    // Replacing a child with itself is a no-op that returns it.
    if (newChild == oldChild) {
        return newChild;
    }
    if ((newChild.doc != this.doc) ||
        (oldChild.doc != this.doc)) {
      return null;
    }
    if (oldChild.parent != this) {
      return null;
    }
    // newChild is detached before oldChild's links are copied, so a sibling being moved sees the
    // repaired links. Example: children A,B,C and replace A with C: removal gives A,B, then C
    // takes A's place, giving C,B with first=C and last=B.
    if (newChild.parent != null) {
      newChild.parent.removeDChild(newChild);
    }
    newChild.next = oldChild.next;
    newChild.prev = oldChild.prev;
    if (newChild.prev != null) {
      newChild.prev.next = newChild;
    }
    if (newChild.next != null) {
      newChild.next.prev = newChild;
    }
    if (this.first == oldChild) {
      this.first = newChild;
    }
    if (this.last == oldChild) {
      this.last = newChild;
    }
    // oldChild is fully unlinked but keeps its doc, so it can be inserted again into the same
    // document.
    newChild.parent = this;
    oldChild.parent = null;
    oldChild.next = null;
    oldChild.prev = null;
    if (doc != null) {
      doc.changeCount += 1;
    }
    return newChild;
  }

  public final Node removeChild(Node node) {
    if (node instanceof DNode) {
      return removeDChild((DNode)node);
    } else {
      return null;
    }
  }

  protected DNode removeDChild(DNode child) {
    // Only a direct child of this node in the same document is removed; anything else returns null
    // without changes.
    if((child.doc != this.doc) || (child.parent != this))
      return null;

    DNode oldNext = child.next;
    DNode oldPrev = child.prev;
    // Neighbours are joined around the child, and first/last move when the child was at an end.
    // Example: for a single child A, both first and last become null.
    if (child == this.last) this.last = oldPrev;
    if (oldPrev != null) {
      oldPrev.next = oldNext;
    }
    if (child == this.first) this.first = oldNext;
    if (oldNext != null) {
        oldNext.prev = oldPrev;
    }
    child.prev = null;
    child.next = null;
    child.setParent(null);
    if (doc != null) {
      doc.changeCount += 1;
    }
    return child;
  }

  public final Node appendChild(Node node) {
    // The argument is cast without a check, so a Node that is not a DNode throws
    // ClassCastException.
    return appendDChild((DNode)node);
  }

  public boolean hasChildNodes() {
    if (first != null) {
        return true;
    }
    return false;
  }

  public Node cloneNode(boolean deep) {
      // Same copying as clone(deep), returned as a Node.
      try {
        DNode n = (DNode) super.clone();
        n.afterClone(deep);
        return n;
      } catch (CloneNotSupportedException e) {
        return null;
      }
  }
//}}}

//{{{ DynamicObject

  /**
   * Implementation of scripting slots (with attributes).
   */
  public boolean hasSlot(String name, DynEnv env) {
    // A slot exists exactly when an attribute with the mapped id is present.
    return (getDAttr(attrNameToId(name)) != null);
  }

  public Object getSlot(String name, DynEnv env) {
    // A missing attribute reads as defaultSlotValue(nameId) rather than as a stored value.
    int nameId = attrNameToId(name);
    DAttr a = getDAttr(nameId);
    return (a != null) ? a.getObjectValue() : defaultSlotValue(nameId);
  }

  public void setSlot(String name, Object value, DynEnv env) {
    // An existing attribute is updated with a trigger. A new one gets its value without a trigger
    // and is then attached with a trigger, so onDAttrValueChange fires once, after linking.
    int nameId = attrNameToId(name);
    DAttr a = getDAttr(nameId);
    if (a != null) {
      a.setObjectValue(value, true);
    } else {
      a = doc.createAttribute(nameId);
      a.setObjectValue(value, false);
      setDAttr(a, true);
    }
  }

  public void deleteSlot(String name) {
    // Removal runs with trigger true, so the attribute is detached with notification.
    removeDAttr(attrNameToId(name), true);
  }

  public void unlinkAllSlots() {
    // Drops every attribute without detach notification; see removeAllDAttrs.
    removeAllDAttrs();
  }

  /**
   * Return values which should be default on slot read for attribute.
   */
  private static Object defaultSlotValue(int nameId) {
    // The listed ids read as null when absent; every other id reports DynamicObject.NOT_FOUND.
    switch (nameId) {
      case 69:
      case 70:
      case 71:
      case 72:
      case 73:
      case 74:
      case 75:
      case 76:
      case 77:
      case 78:
      case 79:
      case 80:
      case 81:
      case 82:
      case 83:
      case 84:
      case 85:
      case 86:
      case 121:
      case 122:
        return null;
      default:
        return DynamicObject.NOT_FOUND;
    }
  }
//}}}

//{{{ EventTarget
  /**
   * Gets immediate parent target used for event propagation. By default
   * it is parent node itself.
   */
  protected DNode getEventChainParent(DOMEvent evt) {
    // Event propagation moves to the tree parent by default; the event argument is not consulted
    // here.
    return parent;
  }

    /**
     * Gets the raw listener array.
     */
    final Object[] eventListeners() {
        // Returns the live array, not a copy.
        return eventListeners;
    }

    /**
     * Adds an event listener
     */
    public final void addEventListener(String type, EventListener listener, boolean useCapture) {
      synchronized (this) {
        // DNodeListeners returns the array to keep (possibly a new one), and the lock keeps
        // concurrent add/remove from losing each other's update.
        eventListeners = DNodeListeners.addEventListener(eventListeners, type, useCapture, listener);
      }
    }

    /**
     * Removes event listener
     */
    public void removeEventListener(String type, EventListener listener, boolean useCapture) {
      synchronized (this) {
        eventListeners = DNodeListeners.removeEventListener(eventListeners, type, useCapture, listener);
      }
    }

    /**
     * Runs the listeners registered for the bubble phase.
     */
    protected void runBubblePhaseListeners(DOMEvent evt) {
      // false selects the listeners added with useCapture false.
      DNodeListeners.handleEvent(eventListeners, evt, false);
    }

    /**
     * Fires an event, so that the event listeners will be called.
     */
    public boolean dispatchEvent(Event evt) {
      if (evt instanceof DOMEvent) {
        DOMEvent dEvent = (DOMEvent)evt;
        // The target is set before the document runs the event, and true is returned unless a
        // listener cancelled the default action. Without a document, or for a non-DOMEvent, no
        // listener runs and false is returned.
        dEvent.target = this;
        if (doc != null) {
          doc.processEvent(dEvent);
          return !dEvent.isDefaultCancelled();
        } else {
            return false;
        }
      }
      return false;
    }
//}}}

//{{{ Misc
  public boolean contains(DNode aNode) {
    // Walks up from aNode: true when this node is aNode itself or one of its ancestors, false for
    // null or an unrelated node.
    DNode targetNode = aNode;
    while (targetNode != null) {
      if (targetNode == this) {
        return true;
      }
      targetNode = targetNode.parent;
    }
    return false;
  }


  protected DNode getDParent() {
    return parent;
  }

  public void setInnerText(String innerText) {
    // The text node is created before the children are removed; each removal bumps changeCount,
    // and the text node ends up as the only child.
    DNode newChild = doc.createDTextNode(innerText, false);
    // remove all children
    while (first != null) {
      removeDChild(first);
    }
    // and append the text node
    appendDChild(newChild);
  }

  public void setOuterText(String str) {
    // Does nothing on a detached node; otherwise a text node takes this node's place, and this
    // node keeps its doc but loses its parent.
    DNode parent = this.parent;
    if (parent != null) {
      DTextNode textNode = doc.createDTextNode(str, false);
      parent.replaceDChild(textNode, this);
    }
  }

  public String getOuterText() {
    // Reading outer text gives the same string as inner text.
    return getInnerText();
  }

  public String getInnerText() {
    // Concatenates the data of every DTextNode in depth-first document order, including this node
    // itself when it is a text node; element nodes add nothing.
    StringBuffer atext = new StringBuffer();
    inner_text_r(this, atext);
    return atext.toString();
  }

  /**
   * Recursion depth equals the subtree depth.
   */
  static protected void inner_text_r(DNode node, StringBuffer buff) {
    if (node instanceof DTextNode) {
      buff.append(((DTextNode)node).getData());
    }
    DNode child = node.first;
    while (child != null) {
      inner_text_r(child, buff);
      child = child.next;
    }
  }

  public DAllList getAll() {
    // A new DAllList wrapper is built on every call.
    return new DAllList(this);
  }

//}}}

  public void normalize() {
      // The base node only recurses into its children and merges nothing itself.
      DNode curr = first;
      while (curr != null) {
        curr.normalize();
        curr = curr.next;
      }
    }

  public boolean isSupported(String feature, String version) {
      // The shared DOM instance is created on first use and reused afterwards.
      if (DOM.instance == null) {
        DOM.instance = new DOM();
      }
      return DOM.instance.hasFeature(feature, version);
  }

  public String getNamespaceURI() {
      return null;
  }

  public String getPrefix() {
      return null;
  }

  public void setPrefix(String prefix) {
      // no operation
  }

  public String getLocalName() {
      return null;
  }

  public boolean hasAttributes() {
      // True as soon as the attribute chain is non-empty.
      if (dAttrs == null) {
          return false;
      } else {
          return true;
      }
  }

//}}}

//{{{ DynamicObject
  /**
   * The owner document is the scope parent for scripts.
   */
  public Object getDynamicScopeParent() {
    // Scripts resolve unknown names against the owning document, or against null after dispose.
    return doc;
  }

  /**
   * Gets a script-visible member of this node.
   */
  @Override
  public Object getDynamicValue(String name, DynEnv env) {
    // A negative id means a method, so reading it yields a callable wrapper from env. A positive
    // id reads a native property, and 0 defers to DynamicObject.
    int nativeId = dynamicMemberId(name);
    if (nativeId < 0) {
      return env.wrapMethod(this, name);
    } else if (nativeId > 0) {
      return getDynamicValue(nativeId, env);
    } else {
      return super.getDynamicValue(name, env);
    }
  }

  @Override
  public int setDynamicValue(String name, Object value, DynEnv env) {
    int nativeId = dynamicMemberId(name);
    // Positive ids go to the property switch, which stores only a few of them; unknown names go to
    // the superclass.
    if (nativeId < 0) {
      // Methods cannot be assigned; SETD_IGNORE reports that nothing was stored.
      return SETD_IGNORE;
    } else if (nativeId > 0) {
      return setDynamicValue(nativeId, value, env);
    } else {
      return super.setDynamicValue(name, value, env);
    }
  }

  @Override
  public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
    // Only method ids run natively; property names and unknown names are handed to the superclass.
    int nativeId = dynamicMemberId(name);
    if (nativeId < 0) {
      return execDynamicMethod(nativeId, args, env);
    } else {
      return super.execDynamicMethod(name, args, env);
    }
  }

  /**
   * Member read access by identifier.
   */
  private Object getDynamicValue(int id, DynEnv env) {
    // Every positive id that dynamicMemberId produces (1 to 20) has a case here, and children
    // returns the same full child list as childNodes.
    switch (id) {
      case 1: // all
        return getAll();
      case 2: // attributes
        return getAttributes();
      case 3: // childNodes
        return getChildNodes();
      case 4: // children
        return getChildNodes();
      case 5: // document
        return getOwnerDDocument();
      case 6: // firstChild
        return getFirstDChild();
      case 7: // innerText
        return getInnerText();
      case 8: // lastChild
        return getLastDChild();
      case 9: // localName
        return getLocalName();
      case 10: // namespaceURI
        return getNamespaceURI();
      case 11: // nextSibling
        return getNextDSibling();
      case 12: // nodeName
        return getNodeName();
      case 13: // nodeValue
        return getNodeValue();
      case 14: // nodeType
        return env.wrapInt(getNodeType());
      case 15: // outerText
        return getOuterText();
      case 16: // ownerDocument
        return getOwnerDDocument();
      case 17: // parentNode, parentElement
        return getParentDNode();
      case 18: // prefix
        return getPrefix();
      case 19: // previousSibling
        return getPreviousDSibling();
      case 20: // rootNode
        return getRootDNode();
      default:
        return null;
    }
  }

  /**
   * Member assignment by identifier; returns SETD_OK if stored, SETD_IGNORE if not.
   */
  private int setDynamicValue(int id, Object value, DynEnv env) {
    // Only innerText, nodeValue, outerText and prefix are writable, each converted with env.toStr;
    // every other property reports SETD_IGNORE.
    switch (id) {
      case 7: // innerText
        setInnerText(env.toStr(value));
        return SETD_OK;
      case 13: // nodeValue
        setNodeValue(env.toStr(value));
        return SETD_OK;
      case 15: // outerText
        setOuterText(env.toStr(value));
        return SETD_OK;
      case 18: // prefix
        setPrefix(env.toStr(value));
        return SETD_OK;
      default:
        return SETD_IGNORE;
    }
  }

  /**
   * Method execution by identifier.
   */
  @SuppressWarnings("PMD.UnusedLocalVariable")
  private Object execDynamicMethod(int id, Object[] args, DynEnv env) {
    // Arguments are converted through env. Non-DNode nodes make the tree methods return null, and
    // any unmatched id falls through to a void result.
    switch (id) {
      case -14: // replaceChild
      {
        Node newChild = (Node) env.toNative(args, 0);
        Node refChild = (Node) env.toNative(args, 1);
        if ((newChild instanceof DNode) && (refChild instanceof DNode)) {
          return replaceDChild((DNode)newChild, (DNode)refChild);
        } else {
          return null;
        }
      }
      case -13: // removeEventListener
      {
        String eventType   = env.toStr(args, 0);
        Object listener = env.toNative(args, 1);
        boolean listenerInBubbleMode = env.toBoolean(args, 2);
        // A native EventListener is used as is; any other script value is wrapped. Because
        // ScriptEventListener equality compares scripter and handler, this fresh wrapper matches
        // the one created by the earlier add. The third argument is forwarded as useCapture.
        EventListener l = (listener instanceof EventListener)
                          ? ((EventListener)listener)
                          : new ScriptEventListener(env.getScripter(), env.getRawObject(args, 1));
        removeEventListener(eventType, l, listenerInBubbleMode);
        return env.wrapVoid();
      }
      case -12: // removeChild
      {
        Node oldChild = (Node) env.toNative(args, 0);
        return (oldChild instanceof DNode) ? removeDChild((DNode)oldChild) : null;
      }
      case -11: // normalize
        normalize();
        return env.wrapVoid();
      case -10: // isSupported
        return env.wrapBoolean(isSupported(env.toStr(args, 0), env.toStr(args, 1)));
      case -9: // insertBefore
      {
        Node n1 = (Node) env.toNative(args, 0);
        Node n2 = (Node) env.toNative(args, 1);
        if ((n1 instanceof DNode) && ((n2 == null) || (n2 instanceof DNode))) {
          return insertDChildBefore((DNode)n1, (DNode)n2);
        } else {
          return null;
        }
      }
      case -8: // hasChildNodes
        return env.wrapBoolean(hasChildNodes());
      case -7: // hasAttributes
        return env.wrapBoolean(hasAttributes());
      case -6: // getComponentVersion
        // The version is always reported as 0.
        return env.wrapInt(0);
      case -5: // dispatchEvent
        return env.wrapBoolean(dispatchEvent((Event) env.toNative(args, 0)));
      case -4: // contains
        return env.wrapBoolean(contains((DNode)env.toNative(args, 0)));
      case -3: // cloneNode
        return cloneNode(env.toBoolean(args, 0));
      case -2: // appendChild
        // The argument is cast without a check, so a converted value that is not a DNode throws
        // ClassCastException.
        return appendDChild((DNode)env.toNative(args, 0));
      case -1: // addEventListener
      {
        String eventType  = env.toStr(args, 0);
        Object listener = env.toNative(args, 1);
        boolean listenerInBubbleMode = env.toBoolean(args, 2);
        EventListener l = (listener instanceof EventListener)
                          ? ((EventListener)listener)
                          : new ScriptEventListener(env.getScripter(), env.getRawObject(args, 1));
        addEventListener(eventType, l, listenerInBubbleMode);
        return env.wrapVoid();
      }
    }
    return env.wrapVoid();
  }

  /**
   * Lookup member identifier for dynamic member.
   * Positive ids are properties, negative ids are methods, 0 is unknown.
   */
  @SuppressWarnings("PMD.ConfusingTernary")
  private static int dynamicMemberId(String name) {
    // Names are bucketed by length and then split on one character, which picks a single
    // candidate. The candidate is confirmed by a full comparison, so a name that matches only in
    // length and that character gives 0. Example: "nodeXame" has length 8 and charAt(5) 'a', so
    // the candidate is nodeName, equals fails, and 0 is returned.
    int nativeId = 0;
    String nativeName = null;
    switch (name.length()) {
      case 3: // all
        nativeName = "all";
        nativeId = 1;
        break;
      case 6: // prefix
        nativeName = "prefix";
        nativeId = 18;
        break;
      case 8: // document, rootNode, nodeName, nodeType, contains, children
        // Position 5 is the first position where all six length-8 names differ.
        switch (name.charAt(5)) {
          case 'e': // document
            nativeName = "document";
            nativeId = 5;
            break;
          case 'o': // rootNode
            nativeName = "rootNode";
            nativeId = 20;
            break;
          case 'a': // nodeName
            nativeName = "nodeName";
            nativeId = 12;
            break;
          case 'y': // nodeType
            nativeName = "nodeType";
            nativeId = 14;
            break;
          case 'i': // contains
            nativeName = "contains";
            nativeId = -4;
            break;
          case 'r': // children
            nativeName = "children";
            nativeId = 4;
            break;
        }
        break;
      case 9: // cloneNode, normalize, outerText, innerText, lastChild, nodeValue, localName
        switch (name.charAt(2)) {
          case 't': // outerText
            nativeName = "outerText";
            nativeId = 15;
            break;
          case 'o': // cloneNode
            nativeName = "cloneNode";
            nativeId = -3;
            break;
          case 'n': // innerText
            nativeName = "innerText";
            nativeId = 7;
            break;
          case 'r': // normalize
            nativeName = "normalize";
            nativeId = -11;
            break;
          case 'd': // nodeValue
            nativeName = "nodeValue";
            nativeId = 13;
            break;
          case 's': // lastChild
            nativeName = "lastChild";
            nativeId = 8;
            break;
          case 'c': // localName
            nativeName = "localName";
            nativeId = 9;
            break;
        }
        break;
      case 10: // parentNode, firstChild, attributes, childNodes
        switch (name.charAt(0)) {
          case 'p': // parentNode
            nativeName = "parentNode";
            nativeId = 17;
            break;
          case 'f': // firstChild
            nativeName = "firstChild";
            nativeId = 6;
            break;
          case 'a': // attributes
            nativeName = "attributes";
            nativeId = 2;
            break;
          case 'c': // childNodes
            nativeName = "childNodes";
            nativeId = 3;
            break;
        }
        break;
      case 11: // nextSibling, isSupported, appendChild, removeChild
        switch (name.charAt(0)) {
          case 'n': // nextSibling
            nativeName = "nextSibling";
            nativeId = 11;
            break;
          case 'i': // isSupported
            nativeName = "isSupported";
            nativeId = -10;
            break;
          case 'a': // appendChild
            nativeName = "appendChild";
            nativeId = -2;
            break;
          case 'r': // removeChild
            nativeName = "removeChild";
            nativeId = -12;
            break;
        }
        break;
      case 12: // namespaceURI, insertBefore, replaceChild
        switch (name.charAt(0)) {
          case 'n': // namespaceURI
            nativeName = "namespaceURI";
            nativeId = 10;
            break;
          case 'i': // insertBefore
            nativeName = "insertBefore";
            nativeId = -9;
            break;
          case 'r': // replaceChild
            nativeName = "replaceChild";
            nativeId = -14;
            break;
        }
        break;
      case 13: // ownerDocument, hasChildNodes, hasAttributes, dispatchEvent, parentElement
        // Position 4 separates the five length-13 names; parentElement shares id 17 with
        // parentNode.
        switch (name.charAt(4)) {
          case 'r': // ownerDocument
            nativeName = "ownerDocument";
            nativeId = 16;
            break;
          case 'h': // hasChildNodes
            nativeName = "hasChildNodes";
            nativeId = -8;
            break;
          case 't': // hasAttributes
            nativeName = "hasAttributes";
            nativeId = -7;
            break;
          case 'a': // dispatchEvent
            nativeName = "dispatchEvent";
            nativeId = -5;
            break;
          case 'n': // parentElement
            nativeName = "parentElement";
            nativeId = 17;
            break;
        }
        break;
      case 15: // previousSibling
        nativeName = "previousSibling";
        nativeId = 19;
        break;
      case 16: // addEventListener
        nativeName = "addEventListener";
        nativeId = -1;
        break;
      case 19: // getComponentVersion, removeEventListener
        switch (name.charAt(0)) {
          case 'g': // getComponentVersion
            nativeName = "getComponentVersion";
            nativeId = -6;
            break;
          case 'r': // removeEventListener
            nativeName = "removeEventListener";
            nativeId = -13;
            break;
        }
        break;
    }
    // The identity check short-circuits when the caller passes the same string instance, and
    // equals handles every other string.
    if ((nativeName == null) || ((nativeName != name) && (!nativeName.equals(name)))) {
      nativeId = 0;
    }
    return nativeId;
  }
//}}}


//{{{ DOM Level 3 Node

  private java.util.Hashtable userData;

  public String getBaseURI() {
    return null;
  }

  public short compareDocumentPosition(Node other) {
    // Always throws NOT_SUPPORTED_ERR.
    throw new org.w3c.dom.DOMException(org.w3c.dom.DOMException.NOT_SUPPORTED_ERR, "compareDocumentPosition");
  }

  public String getTextContent() {
    // Text content follows the same concatenation as getInnerText, and the setter replaces all
    // children with one text node.
    return getInnerText();
  }

  public void setTextContent(String textContent) {
    setInnerText(textContent);
  }

  public boolean isSameNode(Node other) {
    // Identity only; equal but distinct nodes return false here.
    return this == other;
  }

  public String lookupPrefix(String namespaceURI) {
    return null;
  }

  public boolean isDefaultNamespace(String namespaceURI) {
    return false;
  }

  public String lookupNamespaceURI(String prefix) {
    return null;
  }

  /**
   * Same type, name, value, attributes and children.
   */
  public boolean isEqualNode(Node arg) {
    // Compares type, nameId, value and attribute count, then looks up each attribute by id in the
    // other node, so attribute order does not matter. Children are then compared pairwise and
    // recursively. The final c1 == c2 holds only when both lists end together. Example: children
    // x,y against x leaves c1=y and c2=null, so the result is false.
    if (!(arg instanceof DNode)) {
      return false;
    }
    DNode other = (DNode)arg;
    if (other.getNodeType() != getNodeType() || other.nameId != nameId
        || !Objects.equals(other.getNodeValue(), getNodeValue())
        || other.getDAttrCount() != getDAttrCount()) {
      return false;
    }
    for (DAttr a = dAttrs; a != null; a = a.next) {
      DAttr b = other.getDAttr(a.nameId);
      if (b == null || !Objects.equals(a.getValue(), b.getValue())) {
        return false;
      }
    }
    DNode c1 = first, c2 = other.first;
    while (c1 != null && c2 != null) {
      if (!c1.isEqualNode(c2)) {
        return false;
      }
      c1 = c1.next;
      c2 = c2.next;
    }
    return c1 == c2;
  }

  public Object getFeature(String feature, String version) {
    // The node itself is the feature object whenever isSupported agrees.
    return isSupported(feature, version) ? this : null;
  }

  public synchronized Object setUserData(String key, Object data, org.w3c.dom.UserDataHandler handler) {
    // The table is created lazily under the node's own lock, which addEventListener also uses.
    // Null data removes the key and returns the previous value, and the handler argument is not
    // stored.
    if (userData == null) {
      userData = new java.util.Hashtable();
    }
    return (data == null) ? userData.remove(key) : userData.put(key, data);
  }

  public synchronized Object getUserData(String key) {
    // Returns null until some user data has been set.
    return (userData == null) ? null : userData.get(key);
  }
//}}}
}
