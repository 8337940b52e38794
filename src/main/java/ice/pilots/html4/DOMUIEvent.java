/*
 * Carries the data of a mouse, key or focus event: positions, scroll offsets, modifier keys, key
 * and char codes and the ObjectPainter involved. setClientCoords sets the client coordinates and
 * starts posX and posY at the same values, which other code may later move into the hit box.
 * copyUIDataFrom copies all of these fields from another UI event after the superclass copy.
 * Script reads go through the MEMBERS array, whose position plus one is the member id; only
 * keyCode can be written, and names outside the array go to DOMEvent.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MouseEvent;
import org.w3c.dom.views.AbstractView;

/**
 * Mouse, key and focus event. posX and posY start as the client
 * coordinates and are moved to the point inside the box hit.
 */
public class DOMUIEvent extends DOMEvent implements MouseEvent {

    int posX;
    int posY;

    private int clientX, clientY;
    private int scrollX, scrollY;
    private int screenX, screenY;

    private boolean altKey, ctrlKey, shiftKey;
    private int keyCode;
    private int charCode;

    private ObjectPainter objectPainter;

    public DOMUIEvent(int typeId) {
        super(typeId);
    }

    public DOMUIEvent(int typeId, DNode target) {
        super(typeId, target);
    }

    protected void copyUIDataFrom(DOMEvent e) {
        // The superclass data is copied first; a source that is not a DOMUIEvent leaves every
        // field below unchanged.
        super.copyUIDataFrom(e);
        if (e instanceof DOMUIEvent) {
            DOMUIEvent u = (DOMUIEvent)e;
            posX = u.posX;
            posY = u.posY;
            clientX = u.clientX;
            clientY = u.clientY;
            scrollX = u.scrollX;
            scrollY = u.scrollY;
            screenX = u.screenX;
            screenY = u.screenY;
            altKey = u.altKey;
            ctrlKey = u.ctrlKey;
            shiftKey = u.shiftKey;
            keyCode = u.keyCode;
            charCode = u.charCode;
            objectPainter = u.objectPainter;
        }
    }

    public int getPosX() { return posX; }
    public void setPosX(int x) { posX = x; }
    public int getPosY() { return posY; }
    public void setPosY(int y) { posY = y; }

    public int getScrollX() { return scrollX; }
    public int getScrollY() { return scrollY; }

    /**
     * Sets the position in the view and the scroll offsets of the view.
     */
    public void setClientCoords(int x, int y, int sx, int sy) {
        // clientX and clientY keep the original point even after posX and posY are moved.
        posX = clientX = x;
        posY = clientY = y;
        scrollX = sx;
        scrollY = sy;
    }

    public void setScreenCoords(int x, int y) {
        screenX = x;
        screenY = y;
    }

    public boolean getAltKey() { return altKey; }
    public void setAltKey(boolean v) { altKey = v; }
    public boolean getCtrlKey() { return ctrlKey; }
    public void setCtrlKey(boolean v) { ctrlKey = v; }
    public boolean getShiftKey() { return shiftKey; }
    public void setShiftKey(boolean v) { shiftKey = v; }
    /**
     * No meta key state is stored, so this is always false.
     */
    public boolean getMetaKey() { return false; }

    /**
     * The button field is inherited and narrowed to short here.
     */
    public short getButton() { return (short)button; }
    public void setButton(short b) { button = b; }

    public int getKeyCode() { return keyCode; }
    public void setKeyCode(int code) { keyCode = code; }
    public int getCharCode() { return charCode; }
    /**
     * The char is widened to its int code point value.
     */
    public void setCharCode(char c) { charCode = c; }

    public ObjectPainter getObjectPainter() { return objectPainter; }
    public void setObjectPainter(ObjectPainter p) { objectPainter = p; }

//{{{ MouseEvent

    public int getScreenX() { return screenX; }
    public int getScreenY() { return screenY; }
    public int getClientX() { return clientX; }
    public int getClientY() { return clientY; }

    public EventTarget getRelatedTarget() {
        return relatedElement;
    }

    public void initMouseEvent(String type, boolean canBubble, boolean cancelable,
                               AbstractView view, int detail, int screenX, int screenY,
                               int clientX, int clientY, boolean ctrlKey, boolean altKey,
                               boolean shiftKey, boolean metaKey, short button,
                               EventTarget relatedTarget) {
        // initEvent runs first; view and metaKey are not stored, posX, posY and scroll offsets are
        // left untouched, and a related target that is not a DNode becomes null.
        initEvent(type, canBubble, cancelable);
        this.detail = detail;
        this.screenX = screenX;
        this.screenY = screenY;
        this.clientX = clientX;
        this.clientY = clientY;
        this.ctrlKey = ctrlKey;
        this.altKey = altKey;
        this.shiftKey = shiftKey;
        this.button = button;
        this.relatedElement = (relatedTarget instanceof DNode) ? (DNode)relatedTarget : null;
    }

    public AbstractView getView() {
        // No view is kept, so this always returns null.
        return null;
    }

    public int getDetail() {
        return detail;
    }

    public void initUIEvent(String type, boolean canBubble, boolean cancelable,
                            AbstractView view, int detail) {
        initEvent(type, canBubble, cancelable);
        this.detail = detail;
    }

//}}}

//{{{ DynamicObject

    public Object getDynamicValue(String id, DynEnv env) {
        // Ids are MEMBERS positions plus one, so "keyCode" at position 4 is id 5; unknown names
        // give 0 and reach DOMEvent.
        switch (memberId(id)) {
            case 1: return env.wrapBoolean(altKey);
            case 2: return env.wrapBoolean(ctrlKey);
            case 3: return env.wrapBoolean(shiftKey);
            case 4: return env.wrapInt(button);
            case 5: return env.wrapInt(keyCode);
            case 6: return env.wrapInt(charCode);
            case 7: return env.wrapInt(clientX);
            case 8: return env.wrapInt(clientY);
            case 9: return env.wrapInt(screenX);
            case 10: return env.wrapInt(screenY);
            case 11: return env.wrapInt(detail);
            case 12: return relatedElement;
        }
        return super.getDynamicValue(id, env);
    }

    public int setDynamicValue(String id, Object value, DynEnv env) {
        // Only keyCode (id 5) is writable; unknown names (0) go to DOMEvent, and the other eleven
        // known names are ignored.
        switch (memberId(id)) {
            case 5: keyCode = env.toInt(value); return SETD_OK;
            case 0: return super.setDynamicValue(id, value, env);
        }
        // the other members are read only
        return SETD_IGNORE;
    }

    private static int memberId(String id) {
        // Linear, case-sensitive search through the twelve names.
        String[] names = MEMBERS;
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(id)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * The order fixes the ids used in both switches, so inserting a name shifts every later id.
     */
    private static final String[] MEMBERS = {
        "altKey", "ctrlKey", "shiftKey", "button", "keyCode", "charCode",
        "clientX", "clientY", "screenX", "screenY", "detail", "relatedTarget"
    };

//}}}
}
