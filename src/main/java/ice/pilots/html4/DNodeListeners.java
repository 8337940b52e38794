/*
 * Keeps event listeners in a flat Object array of triples (handler, type, capture flag) and
 * returns a new array on each add or remove that changes it, so a caller must store the result. A
 * null array means no listeners, and an array is never left empty because removing the last triple
 * yields null. Types are first turned into the names DOMEvent returns, which lets lookups compare
 * them by reference.
 */
package ice.pilots.html4;

import org.w3c.dom.events.EventListener;

class DNodeListeners
{
    static
    private
    int
    indexOf(Object[] list, String type, boolean cap, EventListener h)
    {
        if (list != null) {
            int i = list.length;
            // Scans triples from the end; the do-while relies on a non-null list holding at least
            // one triple.
            do {
                i -= 3;
                Object listenerType = list[i + 1];

                // capture flag is TRUE, otherwise null (default)
                if (listenerType == type && cap ^ list[i + 2] == null) {
                    Object h2 = list[i];
                    if (h == h2 || h.equals(h2)) return i;
                }
            } while (i != 0);
        }
        return -1;
    }

    static
    Object[]
    addEventListener(Object[] list, String type,
                     boolean cap, EventListener handler)
    {
        // Unknown event types are ignored.
        if (type != null) {
            int index = DOMEvent.typeIdFromName(type);
            type = DOMEvent.typeName(index);
            if (type == null) return list;
        }

        int i = indexOf(list, type, cap, handler);
        // A triple with the same type, phase and an identical or equal handler is left alone, so
        // repeated adds register once.
        if (i < 0) {
            // make copy of array
            if (list == null) {
                list = new Object[3];
                i = 0;
            } else {
                i = list.length;
                Object[] newList = new Object[i + 3];
                System.arraycopy(list, 0, newList, 0, i);
                list = newList;
            }

            list[i]   = handler;
            list[i+1] = type;
            if (cap) list[i+2] = Boolean.TRUE;
        }

        return list;
    }

    static
    Object[]
    removeEventListener(Object[] list, String type,
                        boolean cap, EventListener h)
    {
        // Unknown event types are ignored.
        if (type != null) {
            int index = DOMEvent.typeIdFromName(type);
            type = DOMEvent.typeName(index);
            if (type == null) return list;
        }

        int i = indexOf(list, type, cap, h);
        if (i >= 0) {
            int len = list.length;
            if (len == 3) {
                list = null;
            } else {
                Object[] newList = new Object[len - 3];
                System.arraycopy(list, 0, newList, 0, i);
                // Shifts the triples after the removed one down by three slots, e.g. removing i=3
                // from a length-9 array copies indexes 6..8 to 3..5.
                System.arraycopy(list, i + 3, newList, i, len - 3 - i);
                list = newList;
            }
        }
        return list;
    }

    static
    void
    handleEvent(Object[] list, DOMEvent event, boolean cap)
    {
        if (list == null) return;
        String type = event.getType();
        for (int i = 0, sz = list.length; i != sz; i += 3) {
            Object listenerType = list[i + 1];

            // type is an interned string or null
            if ((listenerType == null || listenerType == type) &&

                // capture flag is TRUE, otherwise null (default)
                cap ^ list[i + 2] == null)
            {
                EventListener h = (EventListener)list[i];
                h.handleEvent(event);
            }
        }
    }
}
