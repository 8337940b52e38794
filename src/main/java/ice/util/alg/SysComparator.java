package ice.util.alg;

/**
 * Identity comparison comparator.
 */
public class SysComparator implements Comparator
{
  /**
   * Shared instance; HashArray recognizes it by reference and compares its keys with == directly.
   */
  public static final SysComparator instance = new SysComparator();

  /**
   * Check if two objects are the same object.
   *
   * @return (o == p)
   */
  public boolean equals(Object o, Object p)
  {
    return o == p;
  }

  /**
   * Return the hash code of the identity of an object.
   *
   * @return System.identityHashCode(o)
   */
  public int hashCode(Object o)
  {
    return System.identityHashCode(o);
  }
}
