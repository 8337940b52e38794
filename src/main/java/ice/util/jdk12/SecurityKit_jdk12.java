package ice.util.jdk12;

import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permissions;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

/**
 * SecurityKit over the java.security access controller.
 */
public class SecurityKit_jdk12 extends SecurityKit
{
    /** A context that grants nothing: code run in it has only the permissions it asserts. */
    private static final AccessControlContext untrusted = new AccessControlContext(
        new ProtectionDomain[] { new ProtectionDomain(null, new Permissions()) });

    public SecurityKit_jdk12()
    {
    }

    protected void installDefaultSecurityManagerImpl()
    {
        // The security manager is deprecated for removal from Java 17 on, and a default one with
        // the default policy would deny the browser its own files and sockets: none is installed.
    }

    protected Object doPrivilegedImpl(final BoxedCode code)
    {
        return AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() { return code.run(); }
        });
    }

    protected Object doUntrustedImpl(final BoxedCode code)
    {
        return AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() { return code.run(); }
        }, untrusted);
    }
}
