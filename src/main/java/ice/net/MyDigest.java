package ice.net;

/**
 * A message digest for Digest authentication. toString() shows the last digest in hex between
 * '&lt;' and '&gt;'.
 */
public interface MyDigest
{
    MyDigest getInstance(String algorithm) throws Exception;

    void update(byte[] input);

    byte[] digest();
}
