package ice.util.memory;

import ice.util.Defs;

/**
 * Experimental work to prevent out of memory exceptions.
 */
public class MemoryManager
{
    /**
     * Created lazily by getInstance() unless setInstance() supplied one first.
     */
    private static MemoryManager instance;

    /**
     * The Runtime.getRuntime() object
     */
    protected final Runtime runtime = Runtime.getRuntime();


    /**
     * The minimum allowable heap size.
     * We wont try to allocate a byte[] object that might reduce
     * the free memory below this size. (Well, at least not unless
     * a full gc() object cannot satisfy it).
     *
     * We need this value so we can trigger a full gc()
     * at an appropriate time.
     */
    protected long minMemory = 300000L;

    protected long maxMemory = 64000000L;


    /**
     * Set the singleton instance of MemoryManager
     */
    public static void setInstance(MemoryManager instance)
    {
        MemoryManager.instance = instance;
    }


    /**
     * Get the singleton instance of MemoryManager
     */
    public static MemoryManager getInstance()
    {
        if (instance == null)
            instance = new MemoryManager();
        return instance;
    }


    /**
     * Reads limits from system properties. Any RuntimeException, such as a malformed number, keeps
     * the defaults. A max value is taken only if it exceeds the min already in effect.
     */
    protected MemoryManager()
    {
        try {
            int minValue = parseMemoryProperty("ice.browser.minMemory");
            if (minValue > 0)
                minMemory = minValue;
            
            int maxValue = parseMemoryProperty("ice.browser.maxMemory");
            if (maxValue > minMemory)
                maxMemory = maxValue;
        }
        catch (RuntimeException e) {
        }
    }


    /**
     * Accepts a plain number or one with a k/K or m/M suffix. For example, "300k" gives 307200 and
     * "64m" gives 67108864. Returns -1 when the property is unset. The product is an int, so 2048m
     * and above wrap around.
     */
    private static final int parseMemoryProperty(String propertyName)
    {
        String value = Defs.sysProperty(propertyName);

        if (value == null) {
            return -1;
        }

        int multiplier = 1;

        char c = value.charAt(value.length() - 1);
        if (c == 'k' || c == 'K')
        {
            multiplier = 1024;
            value = value.substring(0, value.length() - 1);
        }
        if (c == 'm' || c == 'M')
        {
            multiplier = (1024 * 1024);
            value = value.substring(0, value.length() - 1);
        }

        return multiplier * Integer.parseInt(value);
    }




    /**
     * Set the minimum memory level that we will attempt to maintain.
     */
    public void setMinMemory(long minMemory)
    {
        this.minMemory = minMemory;
    }


    /**
     * Get the minimum memory level that we will attempt to maintain.
     */
    public long getMinMemory()
    {
        return minMemory;
    }


    public void setMaxMemory(long maxMemory)
    {
        this.maxMemory = maxMemory;
    }


    public long getMaxMemory()
    {
        return maxMemory;
    }

    /**
     * Determine if we can allocate a byte[] of this size without
     * throwing an out of memory exception.
     *
     * @return true if we can safely allocated the memory with trying & catching
     */
    public boolean canAllocate(int size)
    {
        long freeMemory = runtime.freeMemory();
        // Cheap check first, with no gc.
        if ((freeMemory - size) > minMemory)
            return true;

        // Is maxMemory greater than totalMemory? Then we can grow into it.
        // We don't do expensive full gc() in this case.
        long totalMemory = runtime.totalMemory();
        // Counts the heap's room to grow. For example, with 1MB free, 16MB total and 64MB max,
        // 49MB is available before size and minMemory.
        if (maxMemory > totalMemory && ((freeMemory + (maxMemory - totalMemory)) - size) > minMemory)
            return true;

        // Escalates: a plain gc first, then finalization plus gc, rechecking after each.
        System.gc();

        if ((runtime.freeMemory() - size) > minMemory)
            return true;

        System.runFinalization();
        System.gc();

        if ((runtime.freeMemory() - size) > minMemory)
            return true;

        return false;
    }


    /**
     * Determine whether free memory cannot be kept above the minimum level.
     *
     * @return true if memory is low
     */
    public boolean isLowMemory() 
    {
        // Memory is low when even a zero-byte request cannot keep free memory above minMemory.
        // This may run gc.
        if (canAllocate(0))
            return false;

        return true;
    }
}
