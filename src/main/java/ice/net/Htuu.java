package ice.net;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 as used for Basic authentication.
 */
public class Htuu
{
    public static String encode(String s)
    {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}
