/*
 * Gives each thread its own value per key by backing every key with a java.lang.ThreadLocal, and
 * makes class loaders as plain URLClassLoaders. Keys must come from createThreadLocalKeyImpl,
 * because the other methods cast them to ThreadLocal.
 */
package ice.util.jdk13;

import ice.util.JVMCapabilities;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * JVMCapabilities over java.lang.ThreadLocal and java.net.URLClassLoader. A thread local key is
 * a ThreadLocal.
 */
public class JVMCapabilities_jdk13 extends JVMCapabilities {

    public JVMCapabilities_jdk13() {
    }

    protected Object createThreadLocalKeyImpl() {
        return new ThreadLocal();
    }

    protected Object getThreadLocalImpl(Object key) {
        return ((ThreadLocal) key).get();
    }

    protected void setThreadLocalImpl(Object key, Object value) {
        ((ThreadLocal) key).set(value);
    }

    /**
     * Returns the value it replaced, so the caller can later put it back with setThreadLocalImpl.
     */
    protected Object pushThreadLocalImpl(Object key, Object value) {
        ThreadLocal local = (ThreadLocal) key;
        Object old = local.get();
        local.set(value);
        return old;
    }

    protected ClassLoader newURLClassLoaderImpl(URL[] urls) {
        return new URLClassLoader(urls);
    }
}
