/*
 * Models one DOM event as a W3C Event while also exposing it to a script interpreter through
 * DynamicObject. Event types are small integer ids; static tables map ids to names and to fixed
 * bubbling and cancelability flags, and typeIdFromName maps back. Propagation state (phase,
 * current node, cancelBubble, cancelDefault) lives in plain fields that the DOM Event methods and
 * script property writes both change. Script access goes through lookupDynamicId: positive ids are
 * read or written as properties, negative ids are called as methods, and 0 falls through to the
 * superclass.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class DOMEvent extends DynamicObject implements Event {
  // Numbers for the _type_ of the event. Passed to the
  // constructor.
  public static final int CLICK            =  1;
  public static final int DBLCLICK         =  2;
  public static final int MOUSEDOWN        =  3;
  public static final int MOUSEUP          =  4;
  public static final int MOUSEOVER        =  5;
  public static final int MOUSEMOVE        =  6;
  public static final int MOUSEOUT         =  7;
  public static final int KEYPRESS         =  8;
  public static final int KEYDOWN          =  9;
  public static final int KEYUP            = 10;
  public static final int RESIZE           = 11;
  public static final int SCROLL           = 12;
  public static final int LOAD             = 13;
  public static final int UNLOAD           = 14;
  public static final int ABORT            = 15;
  public static final int ERROR            = 16;
  public static final int SELECT           = 17;
  public static final int CHANGE           = 18;
  public static final int SUBMIT           = 19;
  public static final int RESET            = 20;
  public static final int FOCUS            = 21;
  public static final int BLUR             = 22;
  public static final int ATTR_MODIFIED    = 23;
  public static final int HELP             = 24;
  public static final int CONTEXTMENU      = 25;

  /**
   * One above the largest type id, 25, so ids run from 1 to NUM_EVENTS - 1.
   */
  public static final int NUM_EVENTS       = 26;

  /**
   * One of the type constants above, or whatever id the constructor was given; getType, getBubbles
   * and getCancelable all derive from it.
   */
  int typeId;
  /**
   * Milliseconds from System.currentTimeMillis, taken once when the event is constructed.
   */
  long timeStamp;

  DNode target;
  /**
   * Returned both as the current node and as the current target.
   */
  DNode currentNode;

  DNode relatedNode;

  /**
   * Stored as given by setEventPhase or a script write to eventPhase; the class itself never
   * checks its range.
   */
  short eventPhase;
  /**
   * Set by stopPropagation, and settable or clearable from script through the cancelBubble
   * property.
   */
  boolean cancelBubble = false;

  /**
   * Once true it is never reset by this class; it only becomes true through preventDefault on a
   * cancelable type.
   */
  protected boolean cancelDefault = false;

  protected DNode defaultActionTarget;
  int detail;

  int button;

  /**
   * Read as toElement for MOUSEOUT and as fromElement for MOUSEOVER.
   */
  DNode relatedElement;

  // bubble-phase listeners

  private Object bubbleListeners[];

  /**
   * Maps a type name to its id, or -1 if the name is not one of the 25 known names; name must not
   * be null. It picks one candidate by length and, where several names share a length, by one
   * distinguishing character, then checks the whole string.
   */
  static int typeIdFromName(String name) {
    // Integer.MAX_VALUE marks "no candidate" and is turned into -1 on return.
    int id = Integer.MAX_VALUE;
    String a = null;
    switch (name.length()) {
    case 12:
      a = "attrModified";
      id = ATTR_MODIFIED;
      break;
    case 11:
      a = "contextmenu";
      id = CONTEXTMENU;
      break;
    case 8:
      switch (name.charAt(0)) {
      case 'd':
        a = "dblclick";
        id = DBLCLICK;
        break;
      case 'k':
        a = "keypress";
        id = KEYPRESS;
        break;
      case 'm':
        a = "mouseout";
        id = MOUSEOUT;
        break;
      default:
        break;
      }
      break;
    case 7:
      switch (name.charAt(0)) {
        case 'k':
          a = "keydown";
          id = KEYDOWN;
          break;
        case 'm':
          a = "mouseup";
          id = MOUSEUP;
          break;
        default:
          break;
        }
      break;
    case 6:
      // All six-letter names differ at index 4, e.g. "scroll" has 'l' there and "resize" has 'z'.
      switch (name.charAt(4)) {
      case 'l':
        a = "scroll";
        id = SCROLL;
        break;
      case 'z':
        a = "resize";
        id = RESIZE;
        break;
      case 'c':
        a = "select";
        id = SELECT;
        break;
      case 'g':
        a = "change";
        id = CHANGE;
        break;
      case 'i':
        a = "submit";
        id = SUBMIT;
        break;
      case 'a':
        a = "unload";
        id = UNLOAD;
        break;
      default:
        break;
      }
      break;
    case 5:
      switch (name.charAt(0)) {
      case 'a':
        a = "abort";
        id = ABORT;
        break;
      case 'r':
          a = "reset";
          id = RESET;
          break;
      case 'f':
          a = "focus";
          id = FOCUS;
          break;
      case 'c':
        a = "click";
        id = CLICK;
        break;
      case 'e':
        a = "error";
        id = ERROR;
        break;
      case 'k':
        a = "keyup";
        id = KEYUP;
        break;
      default:
        break;
    }
      break;
    case 4:
      switch (name.charAt(0)) {
      case 'b':
          a = "blur";
          id = BLUR;
          break;
      case 'l':
          a = "load";
          id = LOAD;
          break;
      case 'h':
          a = "help";
          id = HELP;
          break;
      default:
        break;
      }
      break;
    case 9:
      // The three nine-letter names share "mouse" and differ at index 5: 'd', 'm' or 'o'.
      switch (name.charAt(5)) {
      case 'd':
        a = "mousedown";
        id = MOUSEDOWN;
        break;
      case 'm':
        a = "mousemove";
        id = MOUSEMOVE;
        break;
      case 'o':
        a = "mouseover";
        id = MOUSEOVER;
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }
    // The candidate only shows that length and one character match, so the full string must still
    // agree. For "mouseXYZ", length 8 and 'm' pick "mouseout", equals fails, and -1 is returned.
    // The identity test lets an identical string skip equals.
    if (a != null &&  a != name && !a.equals(name)) {
      id = Integer.MAX_VALUE;
    }
    return id == Integer.MAX_VALUE ? -1 : id;
  }

  /**
   * Inverse of typeIdFromName; returns null for any id outside 1 to 25.
   */
  static String typeName(int id) {
    switch (id) {
    case CLICK          : return "click";
    case DBLCLICK       : return "dblclick";
    case MOUSEDOWN      : return "mousedown";
    case MOUSEUP        : return "mouseup";
    case MOUSEOVER      : return "mouseover";
    case MOUSEMOVE      : return "mousemove";
    case MOUSEOUT       : return "mouseout";
    case KEYPRESS       : return "keypress";
    case KEYDOWN        : return "keydown";
    case KEYUP          : return "keyup";
    case RESIZE         : return "resize";
    case SCROLL         : return "scroll";
    case LOAD           : return "load";
    case UNLOAD         : return "unload";
    case ABORT          : return "abort";
    case ERROR          : return "error";
    case SELECT         : return "select";
    case CHANGE         : return "change";
    case SUBMIT         : return "submit";
    case RESET          : return "reset";
    case FOCUS          : return "focus";
    case BLUR           : return "blur";
    case ATTR_MODIFIED  : return "attrModified";
    case HELP           : return "help";
    case CONTEXTMENU    : return "contextmenu";
    default :
      return null;
    }
  }

  /**
   * Fixed per type, not per instance. LOAD, UNLOAD, FOCUS, BLUR, ATTR_MODIFIED, HELP, CONTEXTMENU
   * and unknown ids do not bubble.
   */
  static boolean bubblesFor(int id) {
    switch (id) {
    case CLICK          : return true ;
    case DBLCLICK       : return true ;
    case MOUSEDOWN      : return true ;
    case MOUSEUP        : return true ;
    case MOUSEOVER      : return true ;
    case MOUSEMOVE      : return true ;
    case MOUSEOUT       : return true ;
    case KEYPRESS       : return true ;
    case KEYDOWN        : return true ;
    case KEYUP          : return true ;
    case RESIZE         : return true ;
    case SCROLL         : return true ;
    case LOAD           : return false;
    case UNLOAD         : return false;
    case ABORT          : return true ;
    case ERROR          : return true ;
    case SELECT         : return true ;
    case CHANGE         : return true ;
    case SUBMIT         : return true ;
    case RESET          : return true ;
    case FOCUS          : return false;
    case BLUR           : return false;
    case ATTR_MODIFIED  : return false;
    case HELP           : return false;
    case CONTEXTMENU    : return false;
    default :
      return false;
    }
  }

  /**
   * Decides whether preventDefault has any effect. MOUSEMOVE, for example, returns false, so
   * preventDefault leaves cancelDefault false for it.
   */
  static boolean cancelableFor(int id) {
    switch (id) {
    case CLICK          : return true ;
    case DBLCLICK       : return true ;
    case MOUSEDOWN      : return true ;
    case MOUSEUP        : return true ;
    case MOUSEOVER      : return true ;
    case MOUSEMOVE      : return false;
    case MOUSEOUT       : return true ;
    case KEYPRESS       : return true ;
    case KEYDOWN        : return true ;
    case KEYUP          : return true ;
    case RESIZE         : return false;
    case SCROLL         : return false;
    case LOAD           : return false;
    case UNLOAD         : return false;
    case ABORT          : return false;
    case ERROR          : return false;
    case SELECT         : return false;
    case CHANGE         : return false;
    case SUBMIT         : return true ;
    case RESET          : return false;
    case FOCUS          : return false;
    case BLUR           : return false;
    case ATTR_MODIFIED  : return false;
    case HELP           : return true ;
    case CONTEXTMENU    : return true ;
    default :
      return false;
    }
  }

  protected DOMEvent(int typeId) {
    this.typeId = typeId;
    // The timestamp is fixed here and no method updates it later.
    this.timeStamp = System.currentTimeMillis();
  }

  protected DOMEvent(int typeId, DNode target) {
    this(typeId);
    this.target = target;
  }

  /**
   * Copies only the node and mouse data; typeId, timeStamp, eventPhase and both cancel flags keep
   * this event's own values.
   */
  protected void copyUIDataFrom(DOMEvent e) {
    this.target = e.target;
    this.currentNode = e.currentNode;
    this.relatedNode = e.relatedNode;
    this.defaultActionTarget = e.defaultActionTarget;
    this.detail = e.detail;
    this.button = e.button;
    this.relatedElement = e.relatedElement;
  }

  public int getTypeId() { return typeId; }

  // Event facade

  public String getType() {
    // Null for an unknown typeId.
    return typeName(typeId);
  }

  public EventTarget getTarget() {
      return target;
  }

  public Node getCurrentNode() {
    return currentNode;
  }

  public EventTarget getCurrentTarget() {
      // currentNode is both a DNode and an EventTarget
      return currentNode;
  }

  public short getEventPhase() {
      return eventPhase;
  }

  /**
   * Ignores any value passed to initEvent; the answer depends only on typeId.
   */
  public boolean getBubbles() {
    return bubblesFor(typeId);
  }

  public boolean getCancelable() {
    return cancelableFor(typeId);
  }

  /**
   * Only sets the flag; whatever dispatches the event has to read cancelBubble to stop.
   */
  public void stopPropagation() {
    cancelBubble = true;
  }

  public void preventDefault() {
    // Cancelling is one-way: once set, later calls do nothing.
    if (!cancelDefault) {
      boolean w = getCancelable();
      if (w)
        cancelDefault = true;
    }
  }

  public void initEvent(String type, boolean bubbles, boolean cancelable) {
    return;
  }

  void setTarget(DNode d) {
    this.target = d;
  }

  void setEventPhase(short s) {
    this.eventPhase = s;
  }

  public boolean isDefaultCancelled() {
    return cancelDefault;
  }

  public long getTimeStamp() {
    return timeStamp;
  }

  /**
   * Gives text such as "[event click]"; an unknown id gives "[event null]" because StringBuffer
   * appends null as that word.
   */
  public String toString() {
    return new StringBuffer().
      append("[event ").append(getType()).
      append("]").toString();
  }

  // handy accessors from Java

  private DNode getTargetElement() {
    // Climbs from the target to the nearest DElement, so a text-node target yields its enclosing
    // element; null if no ancestor is one.
    DNode n = target;
    while (n != null && !(n instanceof DElement))
      n = n.getParentDNode();
    return n;
  }

  /**
   * For MOUSEOUT the pointer is moving to the related element; for every other type the target
   * itself is returned.
   */
  private DNode getToElement() {
    DNode n = target;
    if (typeId == MOUSEOUT)
      n = relatedElement;
    return n;
  }

  /**
   * Mirror of getToElement: for MOUSEOVER the pointer came from the related element.
   */
  private DNode getFromElement() {
    DNode n = target;
    if (typeId == MOUSEOVER)
      n = relatedElement;
    return n;
  }

  public void addBubblePhaseListener(EventListener listener) {
    // The helper returns a new array reference, so the read and the store are done under the same
    // lock to avoid losing a concurrent add or remove.
    synchronized (this) {
      bubbleListeners = DNodeListeners.
        addEventListener(bubbleListeners, null, false, listener);
    }
  }

  public void removeBubblePhaseListener(EventListener listener) {
    synchronized (this) {
      bubbleListeners = DNodeListeners.
        removeEventListener(bubbleListeners, null, false, listener);
    }
  }

  /**
   * Passes the same false flag used when listeners were added and removed.
   */
  void fireBubblePhase() {
    DNodeListeners.handleEvent(bubbleListeners, this, false);
  }

  // STMLish Dynamic methods, so we can refer to this Event from the
  // STMLInterpreter.

  public Object getDynamicValue(String id, DynEnv env) {
    // Unknown names (0) go to the superclass, attributes (positive) to the switch below, and
    // method names (negative) come back as a wrapper the interpreter can call later.
    int subId = lookupDynamicId(id);
    if (subId < 0)
      return env.wrapMethod(this, id);
    if (subId > 0)
      return getDynamicValue(subId, env);
    else
      return super.getDynamicValue(id, env);
  }

  public int setDynamicValue(String id, Object o, DynEnv env) {
    int subId = lookupDynamicId(id);
    // Method names cannot be assigned and get SETD_IGNORE. Every attribute returns SETD_OK,
    // including read-only ones, whose assignment is accepted and ignored.
    if (subId < 0)
      return SETD_IGNORE;
    // Only cancelBubble (3), eventPhase (6) and target (9) change any state.
    if (subId > 0)
      return setDynamicValue(subId, o, env);
    else
      return super.setDynamicValue(id, o, env);
  }

  public Object execDynamicMethod(String id, Object a[], DynEnv env) {
    int subId = lookupDynamicId(id);
    // Only negative ids are methods here; attribute and unknown names are passed to the
    // superclass.
    if (subId < 0)
      return execDynamicMethod(subId, a, env);
    return super.execDynamicMethod(id, a, env);
  }

  /**
   * Case numbers must match the positive ids handed out by lookupDynamicId.
   */
  private Object getDynamicValue(int id, DynEnv env) {
    switch (id) {
    // attributes
    case  1: return env.wrapBoolean(getBubbles());
    case  2: return env.wrapBoolean(getCancelable()); 
    case  3: return env.wrapBoolean(cancelBubble);
    case  4: return getCurrentNode();
    case  5: return getCurrentTarget();
    case  6: return env.wrapInt(getEventPhase());
    case  7: return getFromElement();
    // srcElement maps here, so it reports the nearest element, not a text node.
    case  8: return getTargetElement();
    case  9: return getTarget();
    case 10: return env.wrapLong(getTimeStamp());
    case 11: return getToElement();
    case 12: return getType();
    default: return null; // never reached
    }
  }

  private int setDynamicValue(int id, Object o, DynEnv env) {
    switch (id) {
    // attributes
    case  1: return SETD_OK;
    case  2: return SETD_OK;
    case  3: cancelBubble = env.toBoolean(o); return SETD_OK;
    case  4: return SETD_OK;
    case  5: return SETD_OK;
    // The script value is converted to a short before it is stored.
    case  6: setEventPhase(env.toShort(o)); return SETD_OK;
    case  7: return SETD_OK;
    case  8: return SETD_OK;
    // The converted native value is cast to DNode, so it has to be one.
    case  9: setTarget((DNode)env.toNative(o)); return SETD_OK;
    case 10: return SETD_OK;
    case 11: return SETD_OK;
    case 12: return SETD_OK;
    default: return SETD_IGNORE; // never reached
    }
  }

  /**
   * Case numbers must match the negative ids from lookupDynamicId, from -1 for initEvent to -4 for
   * stopPropagation.
   */
  private Object execDynamicMethod(int id, Object a[], DynEnv env) {
    switch (id) {
    // methods
    case -4: stopPropagation();
      return env.wrapVoid();
    case -3: preventDefault();
      return env.wrapVoid();
    case -2: return env.wrapBoolean(isDefaultCancelled());
    case -1: initEvent
        (env.toStr(a, 0), env.toBoolean(a, 1), env.toBoolean(a, 2));
      return env.wrapVoid();
    default: return env.wrapVoid(); // never reached
    }
  }

  private static int lookupDynamicId(String id) {
    // positive ids are attributes, negative ids are methods,
    // 0 means unknown

    int l = 0;
    String a = null;
    // Same scheme as typeIdFromName: length picks a candidate, then one character separates names
    // of equal length. For "timeStamp", length 9 and 'i' at index 1 give id 10.
    switch (id.length()) {
    case  4: a = "type"; l = 12; break;
    case 18: a = "isDefaultCancelled"; l = -2; break;
    case 14: a = "preventDefault"; l = -3; break;
    case 15: a = "stopPropagation"; l = -4; break;
    case 13: a = "currentTarget"; l = 5; break;
    case 12: a = "cancelBubble"; l = 3; break;
    case 11: switch(id.charAt(0)) {
      case 'c': a = "currentNode"; l = 4; break;
      case 'f': a = "fromElement"; l = 7; break;
      }
      break;
    case 10: switch(id.charAt(0)) {
      case 'c': a = "cancelable"; l = 2; break;
      case 's': a = "srcElement"; l = 8; break;
      case 'e': a = "eventPhase"; l = 6; break;
      }
      break;
    case 9: switch(id.charAt(1)) {
      case 'n': a = "initEvent"; l = -1; break;
      case 'i': a = "timeStamp"; l = 10; break;
      case 'o': a = "toElement"; l = 11; break;
      }
      break;
    case 7: a = "bubbles"; l = 1; break;
    case 6: a = "target"; l = 9; break;
    }
    // Any name that is not an exact match yields 0, even if it has the right length and
    // distinguishing character.
    return a == null || (a != id && !a.equals(id)) ? 0 : l;
  }
}
