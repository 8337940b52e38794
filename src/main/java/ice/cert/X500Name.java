package ice.cert;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * A distinguished name, split into its elements ("CN", "O", "OU", ...) over the JDK's
 * X500Principal. An element may carry several values.
 */
public class X500Name implements Serializable
{
    private X500Principal principal;
    // element type -> Vector of values, in the order the name is written
    private LinkedHashMap elements = new LinkedHashMap();

    public X500Name(X500Principal principal)
    {
        this.principal = principal;
        try {
            List rdns = new LdapName(principal.getName(X500Principal.RFC2253)).getRdns();
            // LdapName lists the last-written element first.
            for (int i = rdns.size() - 1; i >= 0; i--) {
                Rdn rdn = (Rdn) rdns.get(i);
                Vector values = (Vector) elements.get(rdn.getType());
                if (values == null) {
                    values = new Vector();
                    elements.put(rdn.getType(), values);
                }
                Object value = rdn.getValue();
                values.addElement(value instanceof byte[] ? Rdn.escapeValue(value) : value.toString());
            }
        } catch (InvalidNameException e) {
            // an RFC 2253 name from X500Principal always parses
        }
    }

    /** The element types, such as "CN" and "O". */
    public Enumeration getAllElements()
    {
        return new Vector(elements.keySet()).elements();
    }

    /** The values of one element type; empty when the name has none. */
    public String[] getElementArray(String type)
    {
        Vector values = (Vector) elements.get(type);
        if (values == null)
            return new String[0];
        String[] a = new String[values.size()];
        values.copyInto(a);
        return a;
    }

    public X500Principal getPrincipal()
    {
        return principal;
    }

    public String toString()
    {
        return principal.getName(X500Principal.RFC2253);
    }
}
