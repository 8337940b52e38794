package ice.net;

/**
 * One tier of the HTTP cache. A {@link CacheManager} holds several, the first one preferred; an
 * entry a tier drops to make room is handed to the manager, which passes it one tier down.
 */
public abstract class Cache
{
    protected CacheManager manager;
    /** The most this tier holds, in bytes of stored bodies. */
    protected long maxSize;

    public abstract String getName();

    public void setManager(CacheManager manager)
    {
        this.manager = manager;
    }

    public long getMaxSize()
    {
        return maxSize;
    }

    public void setMaxSize(long maxSize)
    {
        this.maxSize = maxSize;
    }

    public abstract long getCurrentSize();

    public abstract boolean has(String url);

    abstract CachedObject get(String url);

    abstract void submit(CachedObject co);

    /**
     * Drops the entry for url; with notifyManager the manager is told, so it can move the entry
     * to the next tier.
     */
    public abstract void delete(String url, boolean notifyManager);

    public abstract void clear();

    public abstract void clearExpired();
}
