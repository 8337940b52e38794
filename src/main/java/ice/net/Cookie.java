package ice.net;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * A cookie set by a server through a Set-Cookie header (or by a script through
 * document.cookie), kept by the {@link CookieManager}.
 */
public class Cookie implements Serializable
{
    String name;
    String value;
    String domain;
    String path;
    /** Null for a session cookie. */
    Date expires;
    /** When the cookie was last sent. */
    long lastUsed;

    /**
     * Parses a Set-Cookie value such as "id=7; Path=/; Expires=Wed, 09 Jun 2021 10:18:14 GMT"
     * received for url. Domain defaults to the host and path to the directory of the URL's path.
     * Returns null for a value without a name, or for a Domain that the host is not in.
     */
    public static Cookie parseFromString(URL url, String s)
    {
        if (url == null || s == null)
            return null;
        StringTokenizer st = new StringTokenizer(s, ";");
        if (!st.hasMoreTokens())
            return null;
        String pair = st.nextToken();
        int eq = pair.indexOf('=');
        if (eq <= 0 || pair.substring(0, eq).trim().length() == 0)
            return null;

        Cookie c = new Cookie();
        c.name = pair.substring(0, eq).trim();
        c.value = pair.substring(eq + 1).trim();
        String host = url.getHost().toLowerCase();
        c.domain = host;
        c.path = defaultPath(url.getPath());

        Date maxAgeExpires = null;
        while (st.hasMoreTokens()) {
            String attr = st.nextToken().trim();
            int i = attr.indexOf('=');
            String key = (i < 0 ? attr : attr.substring(0, i)).trim().toLowerCase();
            String val = (i < 0 ? "" : attr.substring(i + 1)).trim();
            if (key.equals("expires")) {
                c.expires = Util.parseDate(val);
            } else if (key.equals("max-age")) {
                try {
                    maxAgeExpires = new Date(System.currentTimeMillis()
                                             + Long.parseLong(val) * 1000L);
                } catch (NumberFormatException e) {
                }
            } else if (key.equals("domain") && val.length() > 0) {
                String d = val.toLowerCase();
                String bare = d.startsWith(".") ? d.substring(1) : d;
                if (!host.equals(bare) && !host.endsWith("." + bare))
                    return null;
                c.domain = d;
            } else if (key.equals("path") && val.startsWith("/")) {
                c.path = val;
            }
        }
        // Max-Age wins over Expires.
        if (maxAgeExpires != null)
            c.expires = maxAgeExpires;
        return c;
    }

    private static String defaultPath(String p)
    {
        if (p == null || !p.startsWith("/"))
            return "/";
        int last = p.lastIndexOf('/');
        return last == 0 ? "/" : p.substring(0, last);
    }

    public boolean isSessionCookie()
    {
        return expires == null;
    }

    public boolean isExpired()
    {
        return expires != null && expires.before(new Date());
    }

    /** The size counted against the CookieManager's limits. */
    public int size()
    {
        return name.length() + value.length();
    }

    void use()
    {
        lastUsed = System.currentTimeMillis();
    }

    public String toString()
    {
        return name + "=" + value + "; domain=" + domain + "; path=" + path
            + (expires == null ? "" : "; expires=" + expires);
    }
}
