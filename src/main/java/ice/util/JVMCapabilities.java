package ice.util;

import ice.debug.Debug;
import ice.util.alg.CharKit;
import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Class provides methods to enquired runtime capabilities of
 * Java Virtual Machine and Java Run Time.
 **/
public abstract class JVMCapabilities {
    
    /** Locking object used to protect access to JVMCapabilities instance. */
    private static final Object lock = new Object();

    /* Indicates that capability of instance or other variable is not 
       tested yet. */
    private static final int UNKNOWN = 0;

    /** Indicates presense of JVM capability. */
    private static final int YES = 1;

    /** Indicates absence of JVM capability. */
    private static final int NO = 2;    
    
    /**
     * State of Java Scrollbar awt classes that is stored to avoid 
     * frequent enquiries of JVM environment.
     *
     * UNKNOWN - means that state is not tested yet;
     * YES - means that Java scrollbar class is present;
     * NO - means that Java scrollbar class is not present in JVM;
     */ 
    private static int scrollbarsState = UNKNOWN;

    /** State of Java Media Framework classes in JVM.
	As available values for field see description of
	scrollbarsState field. */
    private static int jmfState = UNKNOWN;


    /** State of Java2-style Security classes in JVM.
	As available values for field see description of
	scrollbarsState field. */
    private static int java2SecurityState = UNKNOWN;
    
    /** State of Swing classes in JVM.
	As available values for field see description of
	scrollbarsState field. */
    private static int swingState = UNKNOWN;
    
    /**
     * State of jar: protocol that is stored to avoid frequent
     * enquiries of JVM environment.
     *
     * As available values for field see description of
     * scrollbarsState field.
     */
    private static int jarHandlerState = UNKNOWN;
    
    
    /**
     * State of MD5 digest algorith in JVM.
     *
     * As available values for field see description of
     * scrollbarsState field.
     */
    private static int md5State = UNKNOWN;
    
    /** Storage of full string of Java version (property.java.version). */
    static String versionString = null;

    /** Major number from Java version. */
    static int majorVersion = -1;

    /** Minor number from Java version. */
    static int minorVersion = -1;

    /** Micro number from Java version. */
    static int microVersion = -1;   
    
    /** JVMCapabilities instance. */
    private static volatile JVMCapabilities instance;  
    
    /**
     * Subclasses are created through Class.newInstance in loadInstance. Each implementation
     * therefore needs an accessible no-argument constructor, or it is skipped as unavailable.
     */
    protected JVMCapabilities() {
	/* empty */
    }
    
    /**
     * Return instance of JVMCapabilities
     *
     * @return instance of JVMCapabilities
     */
    private static JVMCapabilities getInstance() {
        // Unlocked fast path. When no instance is seen, the field is read again under the lock, so
        // only one thread creates and stores the instance. If createInstance throws, nothing is
        // stored and later calls try again.
        JVMCapabilities result = instance;
        if (result == null) {
            synchronized (lock) {
                result = instance;
                if (result == null) {
                    result = createInstance();
                    instance = result;
                }
            }
        }
        return result;
    }    
    
    /**
     * Creates new JVMCapabilities impl instance for the
     * current system.
     *
     * @return created JVMCapabilities implementation
     */
    private static JVMCapabilities createInstance() {
        JVMCapabilities result = null;
        // A system property can name an implementation class. If that class cannot be loaded, the
        // built-in list is tried.
        String implName = Defs.sysProperty(
            "ice.util.JVMCapabilities", null);
        if (implName != null) {
            result = loadInstance(implName);
        }
        if (result == null) {
            // Ordered newest first. The first class that loads and instantiates wins, so a runtime
            // on which a newer implementation fails falls through to the next one.
            String[] implNames = {
		"ice.util.jdk13.JVMCapabilities_jdk13",
                "ice.util.jdk12.JVMCapabilities_jdk12",
                "ice.util.jdk11.JVMCapabilities_jdk11"
	    };               
            
            for (int i = 0; i != implNames.length; ++i) {
                result = loadInstance(implNames[i]);
                if (result != null) {
                    break;
                }
            }
        }
        if (result == null) {
            if (Debug.trace) Debug.trace(
                "ERROR: Can not find JVMCapabilities implementation");
            // Having no implementation at all is fatal. Every caller of getInstance gets this
            // RuntimeException, and since nothing is cached the lookup repeats on each call.
            throw new RuntimeException();
        }
        if (Debug.trace) Debug.trace(result.getClass().getName());
        return result;
    }
    
    /**
     * Loads and instanitates new instance of JVMCapabilities
     * implementation.
     *
     * @param implName fully qualified name of the implementation class
     * @return created instance or null if it could not be created
     */
    private static JVMCapabilities loadInstance(String implName) {
        // Uses this class's own getClass, which returns null rather than throwing for a missing or
        // forbidden class.
        Class implClass = getClass(implName);
        if (implClass == null) {
            return null;
        }
        try {
            // A class that is not a JVMCapabilities subclass fails the cast with
            // ClassCastException, which is a RuntimeException, and yields null.
            return (JVMCapabilities) implClass.newInstance();
        } catch (RuntimeException exc) {
            /* ignore */
        } catch (IllegalAccessException exc) {
            /* ignore */
        } catch (InstantiationException exc) {
            /* ignore */
        } catch (Throwable t) {
            // Throwable also covers linkage and other errors raised while loading the
            // implementation. These are only logged, and the candidate is skipped.
            if (Debug.ex) Debug.ex(t,
	        "Failed construction of " + implName);
        }
        return null;
    }

    /**
     * Returns complete version string of Java Virtual Machine.
     * This method should return equivalent of
     * System.getProperty("java.version").
     *
     * @return complete version string of Java Virtual Machine
     */
    public static String getVersionString() {
        // The null and -1 sentinels are replaced only by initVersion, which fills all four fields.
        // Calling any one getter therefore parses all of them.
        if (versionString == null) {
            initVersion();
        }
        return versionString;
    }
    
    /**
     * Returns major version number of Java Virtual Machine.
     * This method should return equivalent of
     * System.getProperty("java.version").substring(0, ".")
     * converted to integer value having 1 as default value.
     *
     * @return version number of Java Virtual Machine
     */    
    public static int getMajorVersion() {
        if (majorVersion == -1) {
            initVersion();
        }
        return majorVersion;
    }

    /**
     * Returns minor version number of Java Virtual Machine.
     * This method should return equivalent of
     * System.getProperty("java.version").substring(".", ".")
     * converted to integer value having 1 as default value.
     *
     * @return version number of Java Virtual Machine
     */
    public static int getMinorVersion() {
        if (minorVersion == -1) {
            initVersion();
        }
        return minorVersion;
    }

    /**
     * Returns micro version number of Java Virtual Machine.
     * This method should return equivalent of
     * System.getProperty("java.version").substring(".", "")
     * converted to integer value having 0 as default value.
     *
     * @return version number of Java Virtual Machine
     */
    public static int getMicroVersion() {
        if (microVersion == -1) {
            initVersion();
        }
        return microVersion;
    }    
    
    /**
     * Returns boolean value indicating whenever 
     * Java AWT Scrollbar class is present in JVM framework.
     *
     * @return presense of Scrollbar class
     */
    public static boolean isScrollbarsPresent() {
        // No locking here. The state is read into a local and cached after the first probe;
        // concurrent first calls may each probe and store a result.
        int state = scrollbarsState;
        if (state == UNKNOWN) {            
            state = (getClass("java.awt.Scrollbar") != null) 
                            ? YES : NO;
            scrollbarsState = state;
        }
        return (state == YES) ? true : false;
    }

    /**
     * Returns Java MediaFramework player class presense
     * in default class loader namespace.
     *
     * @return <code>true</code> if Java MediaFramework player
     *         class is present in the system.
     */
    public static boolean isJMFPresent() {
        int state = jmfState;
        if (state == UNKNOWN) {
            state = (getClass("javax.media.Player") != null) 
		? YES : NO;
            jmfState = state;
        }
        return (state == YES) ? true : false;
    }    

    
    /**
     * Returns Java 2 java.security.Permission class presense
     * in default class loader namespace.
     *
     * @return <code>true</code> if java.secuirty.Permision class
     *		is present in the Java runtime
     */
    public static boolean isJava2SceurityPresent() {
	int state = java2SecurityState;
	if (state == UNKNOWN) {
	    state = (getClass("java.security.Permission") != null) 
		? YES : NO;
	    java2SecurityState = state;
	}
	return (state == YES) ? true : false;
    }    
    

    /**
     * Returns Swing classes presence in default class loader
     * namespace.
     *
     * @return <code>true</code> if Swing classes are present in the system.
     */
    public static boolean isSwingPresent() {
        int state = swingState;
        if (state == UNKNOWN) {
            state = (
		getClass("javax.swing.JComponent") != null) ? YES : NO;
            swingState = state;
        }
        return (state == YES) ? true : false;
    }    
    
    /**
     * Returns boolean value indicating whenever 
     * jar protocol handler is present in JVM framework.
     *
     * @return presense of jar URLStreamHandler
     */
    public static boolean isJarHandlerPresent() {
        int state = jarHandlerState;
        if (state == UNKNOWN) {
            state = NO;
            try {
                // Constructing the URL fails with MalformedURLException when no handler for the
                // "jar" protocol is installed. The URL is never opened.
                new URL("jar://test");
                state = YES;
            } catch (MalformedURLException exc) {
            } catch (SecurityException exc) {
	    }
            jarHandlerState = state;
        }
        return (state == YES) ? true : false;
    }
    
    /**
     * Returns boolean value indicating whenever mad5 MessageDigest 
     * is present in security provider of system.
     *
     * @return presense of MD5 algorithm in security providers
     */    
    public static boolean isMD5Present() {
        int state = md5State;
        if (state == UNKNOWN) {
	    state = NO;
            Class type = getClass("java.security.MessageDigest");
	    if (type != null) {
                try {	    
		    // Looked up reflectively, so this code does not link against MessageDigest directly.
		    // "".getClass() is String.class.
		    Method m = getMethod(type,
		        "getInstance", new Class[] { "".getClass() });
		    if (m != null) {
	        	// An unsupported algorithm surfaces as an InvocationTargetException wrapping the
	        	// thrown exception, which leaves the state NO.
	        	m.invoke(null, "MD5");
			state = YES;
		    }
		} catch (IllegalAccessException exc) {		   
		} catch (InvocationTargetException exc) {		   
                    /* ignore */
                } catch (SecurityException exc) {
		}
	    }
	    md5State = state;
        }
        return (state == YES) ? true : false;
    }
    
    /**
     * Loads class with specified name.
     *
     * @param className fully qualified class name
     * @return pointer to Class object or null if class was not found
     */
    public static Class getClass(String className) {
        // Same behaviour as Defs.getClass: null for a missing or forbidden class, while
        // initialization errors propagate.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException exc) {
            return null;
        } catch (SecurityException exc) {
            return null;
        }
    }
    
    public static Method getMethod(Class type, String name, Class[] args) {
        try {
            return type.getMethod(name, args);
        } catch (NoSuchMethodException exc) {
            return null;
        } catch (SecurityException exc) {
            return null;
        }
    }

    public static Method getMethod(String className, 
                                    String name, Class[] args) {
        Class type = getClass(className);
        return (type != null) ? getMethod(type, name, args) : (Method) null;
    }    

    /*
     * Parses java.version property and sets the version fields.
     */
    private static void initVersion() {
        
	String pv = Defs.sysProperty("java.version", null);

	versionString = pv;
        
        // Defaults are kept for parts that cannot be parsed
	int _majorVersion = 1;
	int _minorVersion = 1;
	int _microVersion = 0;

	int len = pv.length();

	// For "1.4.2", majorIdx is 1 and minorIdx is 3, giving 1, 4 and 2. For "1.4", minorIdx is the
	// length and micro keeps its default 0. For "5", only major is set and minor stays 1.
	int majorIdx = pv.indexOf('.');
        int minorIdx = len;
	if (majorIdx < 0) {
            majorIdx = len;
        } else {
            minorIdx = pv.indexOf('.', majorIdx + 1);
            if (minorIdx < 0) {
                minorIdx = len;
            }
        }
	// Micro runs to the end of the string. Unless CharKit.parseInt gives a non-negative number for
	// the whole remainder after the second dot, micro falls back to 0.
	int microIdx = len;

        {
            // Each part is parsed only if the previous one parsed. A negative result leaves that
            // part and all later ones at their defaults.
            long major = CharKit.parseInt(pv, 0, majorIdx);
            if (major >= 0) {
                _majorVersion = (int) major;
                if (majorIdx != len) {
                    long minor = CharKit.parseInt(
                            pv, majorIdx + 1, minorIdx);
                    if (minor >= 0) {
                        _minorVersion = (int) minor;
                        if (minorIdx != len) {
                            long micro = CharKit.parseInt(
                                    pv, minorIdx + 1, microIdx);
                            if (micro >= 0) {
                                _microVersion = (int) micro;
                            }
                        }
                    }
                }
            }
        }

	// Parsed into locals first, so the shared fields change from -1 straight to their final
	// values.
	majorVersion = _majorVersion;
	minorVersion = _minorVersion;
        microVersion = _microVersion;
    }

    /**
     * Creates new unique key of thread local variable.
     *
     * @return key of thread local variable
     */
    public static Object createThreadLocalKey() {
	// All thread-local operations go through the lazily created implementation, so the first call
	// can throw if none is available.
	return getInstance().createThreadLocalKeyImpl();
    }

    /**
     * Return value associated with thread local key of the current thread.
     * 
     * @param key key of thread local variable 
     * @return value of thread local variable for the current thread
     */
    public static Object getThreadLocal(Object key) {
	return getInstance().getThreadLocalImpl(key);
    }

    /**
     * Associates provided value with a thread local key for the current thread.
     * 
     * @param key key of thread local variable
     * @param value value to be associated with the key
     */
    public static void setThreadLocal(Object key, Object value) {	
	getInstance().setThreadLocalImpl(key, value);
    }    

    /**
     * Associates provided value with thread local key of the current thread.
     * 
     * @param key key of thread local variable
     * @param value value to be associated with the key
     * @return previous value associate with the key
     */
    public static Object pushThreadLocal(Object key, Object value) {	
	// Returns the previous value so the caller can later pass it to restoreThreadLocal, for
	// example in a finally block.
	return getInstance().pushThreadLocalImpl(key, value);
    }        

    /**
     * Associates provided value with thread local key of the current thread.
     * 
     * @param key key of thread local variable
     * @param value value to be associated with the key
     */
    public static void restoreThreadLocal(Object key, Object value) {
	JVMCapabilities instance = getInstance();
        // A plain set: restoring means writing back the value that pushThreadLocal returned.
        instance.setThreadLocalImpl(key, value);        
    }    
    
    /**
     * Creates new unique key of thread local variable.
     *
     * @return key of thread local variable
     */
    protected abstract Object createThreadLocalKeyImpl();

    /**
     * Return value associated with thread local key of the current thread.
     * 
     * @param key key of thread local variable 
     * @return value of thread local variable for the current thread
     */
    protected abstract Object getThreadLocalImpl(Object key);

    /**
     * Associates value with a thread local key for the current thread.
     * 
     * @param key key of thread local variable 
     * @param value value of thread local variable for the current thread
     */
    protected abstract void setThreadLocalImpl(Object key, Object value);

    /**
     * Associates value with a thread local key for the current thread.
     * 
     * The previous value is preserved and returned to caller so it can
     * be later restored.
     *
     * @param key key of thread local variable 
     * @param value value of thread local variable for the current thread
     * @return previous value of the thread local variable
     */
    protected abstract Object pushThreadLocalImpl(Object key, Object value);
    
    public static void installDefaultSecurityManager() {
	// The security helpers delegate to SecurityKit directly and never create the JVMCapabilities
	// instance.
	SecurityKit.installDefaultSecurityManager();
    }
    
    /**
     * Invokes setup code and requests from runtime to have code pieces
     * running in privileged mode.
     *
     * @param code code for privileged execution
     * @return value returned from run() method of the given BoxedCode
     */
    public static Object doPrivileged(BoxedCode code) {
	return SecurityKit.doPrivileged(code);
    }    

    /**
     * Runs the given code as untrusted code.
     *
     * @param code code for untrusted execution
     * @return value returned from run() method of the given BoxedCode
     */
    public static Object doUntrusted(BoxedCode code) {
	return SecurityKit.doUntrusted(code);
    }    

    /**
     * Creates implementation specific URLClassLoader for the given
     * list of URLs used as classpath.
     *
     * @param urls array of urls to be used as classpath
     * @return implementation specific URLClassLoader instance
     */
    public static ClassLoader newURLClassLoader(URL[] urls) {
	return getInstance().newURLClassLoaderImpl(urls);
    }

    /**
     * Creates implementation specific URLClassLoader for the given
     * list of URLs used as classpath.
     *
     * @param urls array of urls to be used as classpath
     * @return implementation specific URLClassLoader instance
     */    
    protected abstract ClassLoader newURLClassLoaderImpl(URL[] urls);
}
