package ice.util.awt;

import ice.debug.Debug;
import ice.util.Defs;

/**
 * Facility to run code in AWT thread.
 * <p>
 * Instances are usually constructed by <code>newInstance()</code> 
 * method, but programmer can control it by <code>ice.util.awt.AwtQueueKit</code> 
 * system property specifying name of subclass to load. Otherwise the 
 * implementation for JDK 1.2 is tried first, then the one for JDK 1.1.
 * </p> 
 */
public abstract class AwtQueueKit {

	/**
	 * Test if current thread is the one dispatching AWT.
	 * @return true if the caller run from AWT thread.
	 */
	public abstract boolean isDispatchThread();

	/**
	 * Submit a task to be run in AWT dispatch thread.
	 * @param code code to run 
	 */
	public abstract void invokeLater(Runnable code);


	/**
	 * Creates an instance of AwtQueueKit. 
	 * @return new instance or null if not available
	 */
	public static AwtQueueKit newInstance() {
		// The system property wins. If it is unset or cannot be loaded, the built-in classes are
		// tried in order, and null results when none loads.
		AwtQueueKit kit = null;
		String className;
		className = Defs.sysProperty("ice.util.awt.AwtQueueKit");
		if(className != null) {
			kit = createKit(className);
		}
		if(kit == null) {
			kit = createKit("ice.util.jdk12.AwtQueueKit_jdk12");
			// fall back to the JDK 1.1 implementation
			if(kit == null) {
				kit = createKit("ice.util.jdk11.AwtQueueKit_jdk11");
			}
		}
		return kit;
	}
	
	
	/**
	 * Returns null on any failure. Runtime exceptions, such as a ClassCastException for a class
	 * that is not an AwtQueueKit, are dropped untraced.
	 */
	private static AwtQueueKit createKit(String className) {
		AwtQueueKit kit = null;
		try {
			kit = (AwtQueueKit)Defs.newClassInstance(className);
		} catch(RuntimeException e) {
			// ignore
		} catch(Throwable e) {
			if(Debug.trace) Debug.trace("Failed construction of " + className);
			if(Debug.ex) Debug.ex(e);
		}
		if(kit != null && Debug.trace) {
			Debug.trace(className);
		}
		return kit;
	}

}
