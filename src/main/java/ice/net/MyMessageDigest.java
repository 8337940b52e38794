/*
 * Wraps a JDK MessageDigest for a named algorithm. The no-argument instance only serves as a
 * factory, because update and digest need the MessageDigest that getInstance sets on the new
 * object it returns.
 */
package ice.net;

import java.security.MessageDigest;

/**
 * {@link MyDigest} over java.security.MessageDigest; loaded by name, so Digest authentication is
 * offered only where it is present.
 */
public class MyMessageDigest implements MyDigest
{
    private MessageDigest md;
    private byte[] last;

    public MyMessageDigest()
    {
    }

    public MyDigest getInstance(String algorithm) throws Exception
    {
        MyMessageDigest d = new MyMessageDigest();
        d.md = MessageDigest.getInstance(algorithm);
        return d;
    }

    public void update(byte[] input)
    {
        md.update(input);
    }

    public byte[] digest()
    {
        // The result is kept for toString, which shows it in lower-case hex, so a byte 0xAB
        // becomes ab. MessageDigest.digest also resets the digest for new input.
        last = md.digest();
        return last;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer(md == null ? "" : md.getAlgorithm());
        sb.append(" Message Digest <");
        if (last != null) {
            for (int i = 0; i < last.length; i++) {
                sb.append(Character.forDigit((last[i] >> 4) & 0xf, 16));
                sb.append(Character.forDigit(last[i] & 0xf, 16));
            }
        }
        return sb.append('>').toString();
    }
}
