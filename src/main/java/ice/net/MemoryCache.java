/*
 * Holds cached responses in a LinkedHashMap kept in access order, with currentSize as the summed
 * body lengths. submit adds or replaces an entry, then drops least recently used entries until the
 * total fits maxSize. Each dropped entry goes to the manager's wasDeleted, so it can move one tier
 * down. The map and the size change under this object's lock, and the manager is called only after
 * the lock is released.
 */
package ice.net;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A cache tier in memory: entries by URL, the least recently used one dropped first when the
 * stored bodies exceed the maximum size.
 */
public class MemoryCache extends Cache
{
    /**
     * The third argument true sets access order: get and put move an entry to the end, so the
     * iterator's first entry is the least recently used. containsKey in has leaves the order
     * alone.
     */
    private LinkedHashMap entries = new LinkedHashMap(16, 0.75f, true);
    private long currentSize;

    public String getName()
    {
        return "memory";
    }

    public synchronized long getCurrentSize()
    {
        return currentSize;
    }

    public synchronized boolean has(String url)
    {
        return entries.containsKey(url);
    }

    synchronized CachedObject get(String url)
    {
        CachedObject co = (CachedObject) entries.get(url);
        if (co != null)
            co.lastAccessed = System.currentTimeMillis();
        return co;
    }

    void submit(CachedObject co)
    {
        CachedObject old;
        synchronized (this) {
            old = (CachedObject) entries.put(co.url, co);
            // A replaced entry's length comes off first, so re-submitting a 40-byte body as 60
            // bytes adds 20. The replaced entry is not passed to the manager.
            if (old != null)
                currentSize -= old.data.length;
            currentSize += co.data.length;
        }
        // Eldest first; the new entry itself goes too if it alone is larger than the tier.
        while (true) {
            CachedObject eldest;
            synchronized (this) {
                if (currentSize <= maxSize || entries.isEmpty())
                    return;
                Iterator it = entries.values().iterator();
                eldest = (CachedObject) it.next();
                it.remove();
                currentSize -= eldest.data.length;
            }
            if (manager != null)
                manager.wasDeleted(eldest, this);
        }
    }

    public void delete(String url, boolean notifyManager)
    {
        CachedObject co;
        synchronized (this) {
            co = (CachedObject) entries.remove(url);
            if (co == null)
                return;
            currentSize -= co.data.length;
        }
        if (notifyManager && manager != null)
            manager.wasDeleted(co, this);
    }

    public synchronized void clear()
    {
        entries.clear();
        currentSize = 0;
    }

    public synchronized void clearExpired()
    {
        if (manager == null)
            return;
        for (Iterator it = entries.values().iterator(); it.hasNext(); ) {
            CachedObject co = (CachedObject) it.next();
            if (manager.isExpired(co)) {
                it.remove();
                currentSize -= co.data.length;
            }
        }
    }
}
