/*
 * Checks that doPrivileged returns its action's value and lets a ProxyException out with its
 * target intact. It also checks that doUntrusted returns values but runs its action without
 * permissions.
 */
package ice.util.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.security.AccessControlException;
import java.security.AccessController;
import org.junit.jupiter.api.Test;

class SecurityKitTest {

    @Test
    void privilegedCodeRunsAndReturnsItsValue() {
        assertEquals("done", SecurityKit.doPrivileged(() -> "done"));
        // A checked exception leaves wrapped, as HttpURLConnection.runPrivileged expects.
        IOException io = new IOException("x");
        ProxyException e = assertThrows(ProxyException.class,
                () -> SecurityKit.doPrivileged(() -> { throw new ProxyException(io); }));
        assertSame(io, e.getTarget());
    }

    @Test
    void untrustedCodeHasNoPermissions() {
        assertEquals(1, SecurityKit.doUntrusted(() -> 1));
        // Inside doUntrusted a permission check throws instead of passing; setIO is just one
        // concrete permission to ask for.
        assertThrows(AccessControlException.class, () -> SecurityKit.doUntrusted(() -> {
            AccessController.checkPermission(new RuntimePermission("setIO"));
            return null;
        }));
    }
}
