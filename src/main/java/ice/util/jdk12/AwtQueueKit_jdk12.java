/*
 * Passes AwtQueueKit's dispatch-thread check and its deferred execution straight to the static
 * methods of java.awt.EventQueue.
 */
package ice.util.jdk12;

import ice.util.awt.AwtQueueKit;

import java.awt.EventQueue;

/**
 * AwtQueueKit over java.awt.EventQueue.
 */
public class AwtQueueKit_jdk12 extends AwtQueueKit {

	public AwtQueueKit_jdk12() {
	}

	public boolean isDispatchThread() {
		return EventQueue.isDispatchThread();
	}

	public void invokeLater(Runnable code) {
		EventQueue.invokeLater(code);
	}
}
