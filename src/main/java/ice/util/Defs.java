package ice.util;

import java.lang.reflect.Method;

/**
 * This class contains definition of common predefined values that are used
 * in ICE source code.
 **/
public class Defs {
    
    /** Constant that can be used as the value that means that value
	was not found.  */ 
    public static final Object NOT_FOUND = new Object();
    
    /** Constant which is meant to indicate the absence of synchronization
     objects when it is placed as argument lock for synchronized block.
     Object.wait, Object.wait and Object.notifyAll does not work
     on NO_SYNCHRONIZATION constant. */
    public static final Object NO_SYNCHRONIZATION = null;
    
    /** Empty string. */
    public static final String EMPTY_STRING = "";
    
    /** Empty byte array. */
    public static final byte[] EMPTY_BYTE_ARRAY = {};
    
    /** Empty char array. */
    public static final char[] EMPTY_CHAR_ARRAY = {};
    
    /** Empty int array. */
    public static final int[] EMPTY_INT_ARRAY = {};

    /** Empty long array. */
    public static final long[] EMPTY_LONG_ARRAY = {};
    
    public static final Object[] EMPTY_OBJECT_ARRAY = {};    
    
    public static final String[] EMPTY_STRING_ARRAY = {};    
    
/** Returns a new Object array of the given length or the shared
         empty array for length 0, so that empty arrays are not
         created repeatedly. */
    
    public static Object[] newObjectArray(int length) {
        // Length 0 returns one shared instance, so callers must not rely on array identity. A
        // negative length still throws NegativeArraySizeException.
        return (length != 0) ? new Object[length] : EMPTY_OBJECT_ARRAY;
    }    
        
    public static String sysProperty(String key) {
        return sysProperty(key, null);
    }

    /**
     * Safely return value of specified system property or default value
     * for the property.
     *
     * @param key property key
     * @param def default value
     * @return value of specified system property or default value
     */    
    public static String sysProperty(String key, String def) {
	// When a security manager forbids reading the property, the default is returned instead of
	// failing.
	try {
	    return System.getProperty(key, def);
	} catch (SecurityException exception) {
	    return  def;
	}	
    }

    /**
     * Return integer value of specified system property or default
     * value if the property key is not found or has invalid number format.
     *
     * @param key property key
     * @param def default value
     * @return integer value of specified system property
     */
    public static int sysPropertyInt(String key, int def) {
	// A missing property, or a value Integer.parseInt rejects such as "12px" or blank, yields def.
	String value = sysProperty(key, null);
	if (value != null) {
	    try {
		return Integer.parseInt(value);
	    } catch (NumberFormatException exc) {
		/* ignore invalid format */
	    }
	}
	return def;
    }

    /**
     * Return boolean value of the system property specified by key
     * property or false.
     *
     * @param key property key
     * @return boolean value of specified system property
     */    
    public static boolean sysPropertyBoolean(String key) {
	return sysPropertyBoolean(key, false);
    }

    /**
     * Return boolean value of the system property specified by key
     * property or specified value default value.
     *
     * @param key property key
     * @param def default value
     * @return boolean value of specified system property
     */    
    public static boolean sysPropertyBoolean(String key, boolean def) {
	String value = sysProperty(key, null);
        if (value != null) {
            // Only the exact lowercase words no, yes, true and false are recognised. Anything
            // else, such as "TRUE" or "1", gives def. Switching on length first avoids comparing
            // against every word.
            switch (value.length()) {
                case 2: if ("no".equals(value)) {
                        return false;
                    }
                    break;
                case 3: if ("yes".equals(value)) {
                        return  true;
                    }
                    break;
                case 4: if ("true".equals(value)) {
                        return true;
                    }
                    break;
                case 5: if ("false".equals(value)) {
                        return  false;
                    }
                    break;
            }
	}
        return def;
    }

    /**
     * Loads class with specified name.
     *
     * @param className fully qualified class name
     * @return pointer to Class object or null if class was not found
     */
    public static Class getClass(String className) {
        // Class.forName also initializes the class. Only lookup and security failures map to null;
        // errors raised while linking or initializing propagate.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException exc) {
            return null;
        } catch (SecurityException exc) {
	    return null;
	}
    }

    /**
     * Creates instance of ths specified class.
     *
     * @param type the type of zero-argument constructor to run with
     * @return Object instance of the specified class
     */
    public static Object newClassInstance(Class type) {
        // Returns null when the class cannot be instantiated or accessed. Runtime exceptions
        // thrown by the constructor itself are not caught here.
        try {
            return type.newInstance();
        } catch (IllegalAccessException exc) {
            /* ignore */
        } catch (InstantiationException exc) {
            /* ignore */
        } catch (LinkageError exc) {
            /* ignore */
        } catch (SecurityException exc) {
	    /* ignore */
	}
        return null;
    }


    /**
     * Creates instance of ths specified class.
     *
     * @param className fully qualified class name
     * @return Object instance of the specified class
     */
    public static Object newClassInstance(String className) {
        Class type = getClass(className);
        if (type == null) {
            return null;
        }
        return newClassInstance(type);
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
        // Returns null when either the class or the method cannot be found.
        return (type != null) 
                ? getMethod(type, name, args) : (Method) null;
    }    
    
}
