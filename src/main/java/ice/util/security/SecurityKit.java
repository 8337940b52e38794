/*
 * Picks one concrete security kit when the class is initialized and forwards each static operation
 * to it. Candidates are tried in order: a class named by a system property, then a jdk12 kit, then
 * a jdk11 kit, keeping the first that constructs. Subclasses supply the three abstract operations
 * and may override the untrusted-mode check.
 */
package ice.util.security;

import ice.debug.Debug;
import ice.util.Defs;

/**
 * Abstracts security operations, since they differ by JDK version.
 */
public abstract class SecurityKit
{
    
    /**
     * Built during class initialization, before any static method can run; null if no candidate
     * constructed.
     */
    private static final SecurityKit instance = getInstance();


    /**
     * Instantiate kit matching JDK version.
     */
    private static SecurityKit getInstance()
    {
        SecurityKit instance = null;

        
        String className = Defs.sysProperty("ice.util.security.SecurityKit");
        
        if (className != null) {
            instance = createKit(className);
        }

        if (instance == null) {
            
            className = "ice.util.jdk12.SecurityKit_jdk12";
            instance = createKit(className);

            if (instance == null) {

                className = "ice.util.jdk11.SecurityKit_jdk11";
                instance = createKit(className);

            }
            
        }
        
        
        return instance;
    }

    
    private static SecurityKit createKit(String className)
    {
        SecurityKit instance = null;
        
        try {
            // A RuntimeException, such as a failed cast to SecurityKit, is swallowed silently so
            // the next candidate is tried; other throwables are traced and logged.
            instance = (SecurityKit)Defs.newClassInstance(className);
        }
        catch (RuntimeException e) {
        }
        catch (Throwable t) {
            if (Debug.trace) Debug.trace("Failed construction of " + className);
            if (Debug.ex) Debug.ex(t);
        }


        if ((instance != null) && Debug.trace) Debug.trace(className);


        return instance;
    }
    
    
    public static void installDefaultSecurityManager()
    {
        instance.installDefaultSecurityManagerImpl();
    }
    

    public static Object doPrivileged(BoxedCode code)
    {
        return instance.doPrivilegedImpl(code);
    }
    

    public static Object doUntrusted(BoxedCode code)
    {
        return instance.doUntrustedImpl(code);
    }

    public static boolean is_working_doUntrusted()
    {
        return instance.is_working_doUntrustedImpl();
    }


    protected abstract void installDefaultSecurityManagerImpl();

    protected abstract Object doPrivilegedImpl(BoxedCode code);

    protected abstract Object doUntrustedImpl(BoxedCode code);

    /**
     * Default claims untrusted execution works; a kit overrides this when it cannot support it.
     */
    protected boolean is_working_doUntrustedImpl()
    {
        return true;
    }
    
}
