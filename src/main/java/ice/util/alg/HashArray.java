package ice.util.alg;

import ice.debug.Debug;

import java.util.Enumeration;

/**
 * A hash-table-like object whose keys are either objects or int indices.
 *
 * <p>It differs from java.util.Hashtable in several ways.
 *
 * <p>First, it supports both object keys and int keys using the same
 * underlying table. The latter are not really a key, as they lack a
 * key field in their entry. They are the symbolic entry analogy of an index in
 * an array.
 *
 * <p>Second, it supports customized entry objects. Each hash table generates
 * entries of a certain kind. A prototype for this kind is set.
 *
 * <p>There is a nullable synchronization mutex which can be shared with other
 * synchronized objects. The last entry looked up by key is remembered for
 * direct access.
 */
public class HashArray
{
  /**
   * A table slot's content. Index entries have a null key and keep the index in hash. Only the
   * prototype's newEntry creates entries, so a subclass sets the entry class of every table using
   * it as prototype.
   */
  public static class Entry
  {
    /**
     * The key. If this entry is an index, it has the null value.
     */
    Object key;

    /**
     * The associated value.
     */
    public volatile Object value;

    /**
     * The key hash, or the index if this entry is an index.
     */
    int hash;

    /**
     * Indication that this entry has been removed from the hash table.
     */
    boolean removed;

    /**
     * Generate new array entry.
     */
    protected Entry newEntry()
    {
      // Subclasses override this to return their own type, otherwise the table only ever produces
      // plain Entry objects.
      return new Entry();
    }

    /**
     * Return whether this entry is an index.
     */
    public final boolean isIndex()
    {
      return key == null;
    }

    /**
     * Return whether this entry is a key.
     */
    public final boolean isKey()
    {
      return key != null;
    }

    /**
     * Return the key of this entry, or null if it is an index.
     */
    public final Object key()
    {
      return key;
    }

    /**
     * Return the hash of the key of this entry. This method is valid even if
     * the entry has been removed from the hash table.
     */
    public final int keyHash()
    {
      return hash;
    }

    /**
     * Return the index of this entry. This method is valid even if
     * the entry has been removed from the hash table.
     */
    public final int index()
    {
      return hash;
    }
  }

  /**
   * Shared tombstone marking a removed slot so probe chains stay unbroken; also the initial
   * prototype and lastEntry, whose null key never matches a non-null key by identity.
   */
  private static final Entry DUMMY = new Entry();

  /**
   * The hashtable.
   */
  private Entry[] table;

  /**
   * Number of elements.
   */
  private int     count;

  /**
   * The number of entries currently in use, including dummy slots.
   * A negative value indicates a sealed table.
   */
  private int     used;

  /**
   * The synchronization lock, or null for no synchronization.
   */
  private Object  lock = this;

  /**
   * The prototype used to create new entries.
   */
  private Entry   prototype  = DUMMY;

  /**
   * The last entry used by key is kept here for direct access.
   */
  private Entry   lastEntry   = DUMMY;

  /**
   * A comparator if the default (key.equals(obj), key.hashCode()) is not
   * used.
   */
  private Comparator comparator;

  /**
   * Create a new hash table using a private synchronization mutex.
   */
  public HashArray()
  {
    this(0);
  }

  /**
   * Create a new hash table using a shared synchronization mutex.
   */
  public HashArray(Object a_lock)
  {
    this(a_lock, 0);
  }

  /**
   * Create a new hash table using a private synchronization mutex.
   *
   * @param minSize  The minimum prospective size.
   */
  public HashArray(int minSize)
  {
    // Since + binds before <<, the length is the smallest power of two above minSize: minSize 5
    // gives highestBit 2 and 8 slots, minSize 8 gives 16. Zero defers allocation to the first
    // insert, which makes 8 slots.
    if(minSize != 0)
      table = new Entry[1 << highestBit(minSize) +1];
  }

  /**
   * Create a new hash table using a shared synchronization mutex.
   *
   * @param minSize  The minimum prospective size.
   */
  public HashArray(Object a_lock, int minSize)
  {
    lock = a_lock;
    // Same sizing as the single-argument constructor; a null lock disables synchronization.
    if(minSize != 0)
      table = new Entry[1 << highestBit(minSize) +1];
  }

  // Configuration

  /**
   * Set the prototype entry instance to be used for copies of this table.
   * Must be called before the first table entry is added.
   *
   * @param prototype  The prototype entry.
   */
  public void setEntryPrototype(Entry prototype)
  {
    // Checked only when Debug.chk is set; entries created before the change keep the old class.
    if(Debug.chk && count != 0)
      throw Debug.bug();

    this.prototype = prototype;
  }

  /**
   * Set the comparator for this table. Must be called before the
   * first table entry is added.
   */
  public void setComparator(Comparator a_comparator)
  {
    if(Debug.chk && count != 0)
      throw Debug.bug();

    comparator = a_comparator;
  }

  /**
   * Return the synchronization lock used.
   */
  public final Object synchronizationLock()
  {
    return lock;
  }


  /**
   * Assign a new synchronization lock. Must be called before the first table
   * entry is added.
   */
  public Object setSynchronizationLock(Object a_lock)
  {
    if(Debug.chk && count != 0)
      throw Debug.bug();

    return lock = a_lock;
  }

  // Informational

  /**
   * Check if this HashArray is empty.
   *
   * @return true if it is empty.
   */
  public boolean isEmpty()
  {
    return count == 0;
  }

  /**
   * Return the number of elements in this HashArray.
   *
   * @return the count
   */
  public int size()
  {
    return count;
  }

  /**
   * Return if this table is sealed.
   */
  public final boolean isSealed()
  {
    return used < 0;
  }

  /**
   * Seal the object. A sealed table must not be modified.
   */
  public void sealObject()
  {
    // The field is read once so the null test and the synchronized block use the same object.
    Object theLock = lock;

    if(theLock == null)
      used = -1;
    else
      synchronized(theLock)
      {
        used = -1;
      }
  }

	//
	//
	// Direct methods


  /**
   * Return the entry of a key.
   *
   * @param key    The key.
   * @return The array entry, or null if it doesn't exist.
   */
  public Entry getEntry(Object key)
  {
    // The cache compares keys by identity, so an equal but distinct key object misses it and is
    // probed for. The removed flag keeps a dropped entry from being returned.
    Entry entry = lastEntry;

    if(entry.key != key || entry.removed)
    {
      entry= findEntry(hashOf(key), key, false);

      if(entry != null)
      {
        // The stored key is replaced by the looked-up instance, so repeating the lookup with this
        // same object hits the cache.
        entry.key= key;
        lastEntry= entry;
      }
    }

    return entry;
  }

  /**
   * Return the entry of an index.
   *
   * @param index  The index.
   * @return The array entry, or null if it doesn't exist.
   */
  public Entry getEntry(int index)
  {
    // Index lookups bypass lastEntry, since index entries all have a null key that the identity
    // test can't tell apart.
    return findEntry(index, null, false);
  }

  /**
   * Check if a key exists.
   *
   * @param key  The key to check for.
   */
  public final boolean has(Object key)
  {
    return getEntry(key) != null;
  }

  /**
   * Check if an index exists.
   *
   * @param index  The index to check for.
   */
  public final boolean has(int index)
  {
    return getEntry(index) != null;
  }

  /**
   * Get the value associated with a key.
   *
   * @param key  The key.
   * @return The value or null if it doesn't exist.
   */
  public final Object get(Object key)
  {
    Entry entry= getEntry(key);

    return entry != null ? entry.value : null;
  }

  /**
   * Get the value associated with an index.
   *
   * @param index  The index.
   * @return The value or null if it doesn't exist.
   */
  public final Object get(int index)
  {
    Entry entry= getEntry(index);

    return entry != null ? entry.value : null;
  }

  /**
   * Create an array entry for a key, if one doesn't exist yet.
   *
   * @param key    The key.
   * @return The array entry.
   */
  public Entry ensureEntry(Object key)
  {
    // Found or created, the entry becomes the cached last entry.
    return lastEntry= ensureEntry(hashOf(key), key);
  }

  /**
   * Create an array entry for an index, if one doesn't exist yet.
   *
   * @param index  The index.
   * @return The array entry.
   */
  public Entry ensureEntry(int index)
  {
    return ensureEntry(index, null);
  }

  /**
   * Insert a key-value pair or return the previous value.
   *
   * @param key    The key.
   * @param value  The value.
   * @return the previous value of the specified key in this HashArray,
   *     or <code>null</code> if it did not have one.
   * @see Object#equals(Object)
   */
  public final Object put(Object key, Object value)
  {
    Entry entry= ensureEntry(key);
    // A newly created entry has a null value, so a new key returns null.
    Object oldValue= entry.value;

    entry.value= value;

    return oldValue;
  }

  /**
   * Insert an index-value pair or return the previous value.
   *
   * @param index  The index.
   * @param value  The value.
   * @return the previous value of the specified index in this HashArray,
   *     or <code>null</code> if it did not have one.
   * @see Object#equals(Object)
   */
  public final Object put(int index, Object value)
  {
    Entry entry = ensureEntry(index);
    Object oldValue = entry.value;

    entry.value = value;

    return oldValue;
  }

  /**
   * Assign a new value to a key. The entry is created if it doesn't exist yet.
   *
   * @param key    The key.
   * @param value  The value.
   */
  public final void setValue(Object key, Object value)
  {
    if(Debug.chk && used < 0)
      throw Debug.bug();

    // Same cache test as getEntry; on a miss the table is probed once to look up and, if absent,
    // again to insert.
    Entry entry = lastEntry;

    if (entry.key != key || entry.removed)
    {
      int hash = hashOf(key);

      entry = findEntry(hash, key, false);

      if (entry == null)
        entry = ensureEntry(hash, key);

      entry.key = key;
      lastEntry = entry;
    }

    entry.value = value;
  }

  /**
   * Assign a new value to an index. The entry is created if it doesn't exist
   * yet.
   *
   * @param index  The index.
   * @param value  The value.
   */
  public final void setValue(int index, Object value)
  {
    if(Debug.chk && used < 0)
      throw Debug.bug();

    Entry entry = getEntry(index);

    if (entry == null)
      entry = ensureEntry(index);

    entry.value = value;
  }

  /**
   * Remove the entry for a key if it exists.
   *
   * @param key The key.
   *
   * @return the previous value of the specified key in this HashArray,
   *    or <code>null</code> if it did not have one.
   */
  public Object remove(Object key)
  {
    return removeLocked(hashOf(key), key);
  }

  /**
   * Remove the entry for an index if it exists.
   *
   * @param index The index.
   *
   * @return the previous value of the specified index in this HashArray,
   *    or <code>null</code> if it did not have one.
   */
  public Object remove(int index)
  {
    return removeLocked(index, null);
  }

  /**
   * Drop all the entries in this table.
   */
  public void clear()
  {
    if(Debug.chk && used < 0)
      throw Debug.bug();

    Object theLock = lock;

    if(theLock == null)
    {
      // The next insert allocates a fresh 8-slot table.
      table = null;
      count = used = 0;
      lastEntry = DUMMY;
    }
    else
      synchronized(theLock)
      {
        table=null;
        count=used=0;
        lastEntry=DUMMY;
      }
  }

	//
	//
	// Access methods.

  /**
   * Return a snapshot copy of all table entries.
   */
  public Entry[] getEntries()
  {
    Object theLock = lock;

    if(theLock != null)
      synchronized(theLock)
      {
        return collectEntries();
      }

    return collectEntries();
  }

  private Entry[] collectEntries()
  {
    // The loop stops once count live entries are found, so an empty table, which may be null, is
    // never read. The copy fills from the end, reversing slot order. Entries are shared, not
    // copied, so later value changes show through.
    int myCount= count;
    Entry[] copy= new Entry[myCount];
    Entry[] tab= table;

    for(int i= 0; myCount != 0; ++i)
    {
      Entry entry= tab[i];

      if(entry != null && entry != DUMMY)
        copy[--myCount]= entry;
    }

    return copy;
  }

  /**
   * Copy all the keys in this table into an array, starting at the given
   * index. Index entries have no key and are skipped.
   */
  public void getKeys(Object[] keys, int index)
  {
    Object theLock = lock;

    if(theLock != null)
      synchronized(theLock)
      {
        fillKeys(keys, index);
      }
    else
      fillKeys(keys, index);
  }

  private void fillKeys(Object[] keys, int index)
  {
    // count includes index entries, which use up the count but write no key; keys needs room from
    // index on for every key entry.
    int     myCount= count;
    Entry[] tab  = table;

    for(int i= 0; myCount != 0; ++i)
    {
      Entry entry = tab[i];

      if(entry != null && entry != DUMMY)
      {
        --myCount;
        if(entry.key != null)
          keys[index++] = entry.key;
      }
    }
  }

  /**
   * Return an enumeration of all elements in the table.
   *
   * @see Enumeration
   */
  public Enumeration elements()
  {
    // The enumeration walks the entries collected now; each value is read when returned.
    return new ElemEnum(getEntries());
  }

	//
	//
	// Helper methods.

  private Object removeLocked(int hash, Object key)
  {
    if(Debug.chk && used < 0)
      throw Debug.bug();

    Object theLock= lock;

    if(theLock != null)
      synchronized(theLock)
      {
        return removeEntry(hash, key);
      }
    else
      return removeEntry(hash, key);
  }

  private Object removeEntry(int hash, Object key)
  {
    Object oldValue= null;
    // Holders of the detached entry see a null value from now on.
    Entry  entry= findEntry(hash, key, true);

    if(entry != null)
    {
      oldValue= entry.value;
      entry.value= null;
    }

    return oldValue;
  }

  // Given value is a power of two.
  private static int log2(int n)
  {
    // Only called with table lengths, which are always powers of two; any other input yields 0.
    switch(n)
    {
      case 0x00000001: return 0x00;
      case 0x00000002: return 0x01;
      case 0x00000004: return 0x02;
      case 0x00000008: return 0x03;
      case 0x00000010: return 0x04;
      case 0x00000020: return 0x05;
      case 0x00000040: return 0x06;
      case 0x00000080: return 0x07;
      case 0x00000100: return 0x08;
      case 0x00000200: return 0x09;
      case 0x00000400: return 0x0a;
      case 0x00000800: return 0x0b;
      case 0x00001000: return 0x0c;
      case 0x00002000: return 0x0d;
      case 0x00004000: return 0x0e;
      case 0x00008000: return 0x0f;
      case 0x00010000: return 0x10;
      case 0x00020000: return 0x11;
      case 0x00040000: return 0x12;
      case 0x00080000: return 0x13;
      case 0x00100000: return 0x14;
      case 0x00200000: return 0x15;
      case 0x00400000: return 0x16;
      case 0x00800000: return 0x17;
      case 0x01000000: return 0x18;
      case 0x02000000: return 0x19;
      case 0x04000000: return 0x1a;
      case 0x08000000: return 0x1b;
      case 0x10000000: return 0x1c;
      case 0x20000000: return 0x1d;
      case 0x40000000: return 0x1e;
      case 0x80000000: return 0x1f;
    }

    return 0;
  }

  //
  //
  // Optimized slot allocation.

  /**
   * Find highest set bit.
   *
   * @param n  a positive value.
   * @return number, starting at 0 and counting up from right to left,
   *    of the most significant one bit.
   */
  private static int highestBit(int n)
  {
    // Binary search on the bit position. For n = 100 it shifts right by 4, then by 2, leaving 1,
    // so the result is 6 (64 <= 100 < 128).
    int shift=0;

    if(n >> 0x04 != 0)
    {
      if(n >> 0x10 != 0)
      {
        shift |= 0x10;
        n >>= 0x10;
      }
      if(n >> 0x08 != 0)
      {
        shift |= 0x08;
        n >>= 0x08;
      }
      if(n >> 0x04 != 0)
      {
        shift |= 0x04;
        n >>= 0x04;
      }
    }

    if(n >> 0x02 != 0)
    {
      shift |= 0x02;
      n >>= 0x02;
    }

    if((n & 0x02) != 0)
      shift |= 0x01;

    return shift;
  }


  // Odd probe step derived from the hash bits below the slot bits.
  private static int probeStep(int bits, int mask, int shift)
  {
    // The slot uses the top log2(len) bits; the step takes the bits just below them. For 8 slots
    // the slot is bits 29..31 and the step is 1 | bits 26..28. Above 2^16 slots fewer bits remain
    // below, so all of them are taken. An odd step is coprime with the power-of-two length, so
    // probing visits every slot before repeating.
    if((shift=32-(shift << 1)) < 0)
      return 1| ((bits&(mask>>>(-shift))));
    else
      return 1| ((bits >>> shift)) & mask;
  }

  private Entry findEntry(int hash, Object key, boolean doRemove)
  {
    Entry[] tab= table;

    if(tab != null)
    {
      int len= tab.length;
      int shift= log2(len);
      // Multiplicative hashing with the golden ratio constant.
      int bits= hash * 0x9e3779b9;
      // The top log2(len) bits pick the home slot, e.g. the top 3 for 8 slots.
      int slot= bits >>> (32 - shift);
      Entry entry= tab[slot];

      if(entry != null)
      {
        if( entry == DUMMY
            || !keysEqual(entry, hash, key)
           )
        {
          // Examine further slots, having no overflow area.
          int mask= len-1;
          int step= probeStep(bits, mask, shift);

          do
          {
            slot += step;
            slot &= mask;
            entry= tab[slot];
            if(entry == null)
              return null;  // hit hole: not found
          }
          while( entry == DUMMY
              || !keysEqual(entry, hash, key)
               );
        }
      }
      else
        return null;  // hit hole: not found

      // Remove the entry if so desired
      if(doRemove)
      {
        // use a dummy, so no other entries beyond this are lost
        tab[slot]= DUMMY;
        // count drops but used does not: the tombstone occupies its slot until the next rehash.
        --count;
        // Lets lastEntry and outside holders tell the entry has left the table.
        entry.removed= true;
      }

      return entry;
    }
    else
      return null;
  }

  /**
   * Returns the first null or tombstone slot on the chain without comparing keys, so the key must
   * not already be present.
   */
  private static int findFreeSlot(Entry[] tab, int hash, Object key)
  {
    // for use in a newly created table without duplicates

    int len= tab.length;
    int shift= log2(len);
    int bits= hash * 0x9e3779b9;
    int slot= bits >>> (32 - shift);
    Entry entry= tab[slot];

    if(entry == null || entry == DUMMY)
    {
      return slot;
    }
    else
    {
      // Examine further slots, having no overflow area.
      int mask= len-1;
      int step= probeStep(bits, mask, shift);

      do
      {
        slot += step;
        slot &= mask;
        entry= tab[slot];
        if(entry == null || entry == DUMMY)
          return slot;
      }
      while(true);
    }
  }

  /**
   * Moves the live entries into a fresh table and drops tombstones; the scan stops once total
   * entries are moved, so total must equal the live count.
   */
  private static Entry[] rehash(int newLen, Entry[] tab, int total)
  {
    Entry[] newTab= new Entry[newLen];

    if(tab != null)
      for(int i= 0; total != 0;  ++i)
      {
        Entry entry;

        if( (entry=tab[i]) != null
            && entry != DUMMY
           )
        {
          newTab[findFreeSlot(newTab, entry.hash, entry.key)]= entry;
          --total;
        }
      }

    return newTab;
  }

  private Entry ensureEntry(int hash, Object key)
  {
    if(Debug.chk && used < 0)
      throw Debug.bug();

    Object theLock= lock;

    return theLock != null
           ? ensurePutLocked(theLock, hash, key)
           : ensurePut(hash, key);
  }

  private Entry ensurePutLocked(
    Object theLock,
    int    hash,
    Object key)
  {
    synchronized(theLock)
    {
      return ensurePut(hash, key);
    }
  }

  // this method is always called inside the synchronized section, if any
  private Entry ensurePut(int hash, Object key)
  {
    Entry[] tab=table;
    int     len= tab != null ? tab.length : 0;
    int     slot= -1;  // The slot that receives the new entry.
    boolean isReuse= false;


    if(len != 0)
    {
      int shift= log2(len);
      int bits= hash * 0x9e3779b9;
      int probe= bits >>> (32 - shift);

      Entry entry= tab[probe];

      if(entry != null)
      {
        if(entry != DUMMY)
        {
          if(keysEqual(entry, hash, key))
          {
            // hit on first try
            return entry;
          }
        }
        else
        {
          // A home-slot tombstone is remembered for reuse, but the chain is still scanned to the
          // next hole because the key may sit further on.
          slot= probe;
          isReuse= true;
        }

        // Examine further slots, having no overflow area.
        // The first removed slot is reused, else the hole ending the chain.
        int mask= len-1;
        int step= probeStep(bits, mask, shift);

        do
        {
          probe += step;
          probe &= mask;
          entry= tab[probe];
          if(entry == null)
          {
            if(slot < 0)
              slot= probe;

            break;
          } // hit hole: not found
          else if(entry == DUMMY)
          {
            if(slot < 0)
            {
              slot= probe;
              isReuse= true;
            }
          }
          else if(keysEqual(entry, hash, key))
          {
            return entry;
          }
        }
        while(true);
      }
      else
        slot= probe;
    }

    // Reusing a tombstone leaves used unchanged, so no growth check is needed.
    if(!isReuse)
    {
      // Rehash when three quarters of the slots are in use; the table only
      // grows if at least half of the used slots hold live entries.
      if(used*4 >= len*3)
      {
        // Double only when at least half the used slots are live, else rehash at the same length
        // to purge tombstones. With 16 slots and used 12, count 7 grows to 32; count 5 stays at 16
        // with used 5. A missing table starts at 8.
        int newSize= count*2 >= used
                     ? (len == 0 ? 8 : len*2)
                     : len;

        tab=table= rehash(newSize, tab, count);
        used= count;
        // The earlier slot indexes the old table, so the key is placed anew.
        slot= findFreeSlot(tab, hash, key);
      }

      ++used;
    }

    // The prototype decides the entry class; the default DUMMY prototype yields plain Entry
    // objects.
    Entry entry= prototype.newEntry();

    entry.hash= hash;
    entry.key= key;
    tab[slot]= entry;

    ++count;

    return entry;
  }

  private boolean keysEqual(Entry entry, int hash, Object key)
  {
    if(entry.hash != hash)
      return false;

    // an index matches only an index entry of the same hash
    if(key == null || key == entry.key)
      return key == entry.key;

    // SysComparator is recognized by reference so identity keys skip the interface call.
    return comparator == null
           ? key.equals(entry.key)
           : comparator == SysComparator.instance
             ? key == entry.key
             : comparator.equals(key, entry.key);
  }

  private int hashOf(Object key)
  {
    // With no comparator a null key throws NullPointerException; a null key denotes an index
    // entry.
    return comparator == null
      ? key.hashCode()
      : comparator.hashCode(key);
  }
} // class HashArray
