/*
 * Walks a fixed entry array in order, yielding each entry's value rather than its key.
 */
package ice.util.alg;

import java.util.Enumeration;

class ElemEnum implements Enumeration
{
  HashArray.Entry[] entries;
  /**
   * Next array index to read; it starts at zero and only increases.
   */
  int             pos;

  ElemEnum(HashArray.Entry[] a_entries)
  {
    entries= a_entries;
  }

  public boolean hasMoreElements()
  {
    return pos != entries.length;
  }

  public Object nextElement()
  {
    return entries[pos++].value;
  }
}
