package ice.util.alg;

/**
 * Key equality and hashing for HashArray, used in place of the keys' own equals and hashCode.
 */
public interface Comparator
{
  public boolean equals(Object o, Object p);

  public int hashCode(Object o);
}
