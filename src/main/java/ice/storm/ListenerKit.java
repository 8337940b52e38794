package ice.storm;

/**
 * Copy-on-write listener arrays: add and remove return a new array and leave the old one as it
 * is, so a reader can use the array it has without a lock. An empty list is null.
 */
final class ListenerKit {

    private ListenerKit() {}

    static Object[] add(Object[] list, Object listener)
    {
        if (list == null)
            return new Object[] { listener };
        Object[] copy = new Object[list.length + 1];
        System.arraycopy(list, 0, copy, 0, list.length);
        copy[list.length] = listener;
        return copy;
    }

    /** Removes the first occurrence; the array itself if the listener is not in it. */
    static Object[] remove(Object[] list, Object listener)
    {
        if (list == null)
            return null;
        for (int i = 0; i < list.length; i++) {
            if (list[i] == listener) {
                if (list.length == 1)
                    return null;
                Object[] copy = new Object[list.length - 1];
                System.arraycopy(list, 0, copy, 0, i);
                System.arraycopy(list, i + 1, copy, i, list.length - i - 1);
                return copy;
            }
        }
        return list;
    }
}
