package ice.util.awt;

import ice.debug.Debug;

/**
 * Class to submit AWT tasks to run later. Similar to 
 * {@link java.util.Timer}&nbsp;executor, but tasks are run in AWT thread.
 */
public class TimedAWTExecutor {
	private final AwtQueueKit queueKit;
	private final Object lock;
	
	private volatile Thread thread;
	private QueueElem head, tail;
	private long lastTime;
	private long timeOffset;
    
    /**
	 * Creates a new instance.
	 * An instance can be used to schedule other tasks and must be 
	 * shutdown when finished.
     */
    public TimedAWTExecutor() {
    	queueKit = AwtQueueKit.newInstance();
    	lock = new Object();
    	// Lowest value, so the first reading never counts as the clock going back.
    	lastTime = Long.MIN_VALUE;
		thread = new Thread("Timer queue for AWT thread") {
			public void run() { runLoop(); } 
		};
		thread.setDaemon(true);
    	thread.start();
	}
    
    /**
	 * Tests if the caller is AWT dispatch thread. 
     */
    public boolean isEventThread() {
    	return queueKit.isDispatchThread(); 
    }
    
    /**
     * Call with lock held, since it updates lastTime and timeOffset. If the clock steps back, the
     * gap goes into timeOffset, so the value returned never falls below the previous one, while
     * lastTime keeps the raw reading.
     */
    private long currentTime() {
		long time = System.currentTimeMillis();
		if(time < lastTime) {
			if(Debug.trace) Debug.trace("TIME BUG");
			// read the clock again; if it is still behind, the gap goes into timeOffset
			time = System.currentTimeMillis();
			if(time < lastTime) {
				long ofs = lastTime - time;
				timeOffset += ofs;
				if(Debug.trace) Debug.trace("!!!!!BAD System.currentTimeMillis, negative offset: " 
						+ (ofs / 1000.0) + "s !!!!!");
			}
		}
		lastTime = time;
		return time + timeOffset;
	}
    
    
    /**
     * Removes all queued tasks from execution queue.
     */
    public void clearQueue() {
        QueueElem elem;
    	synchronized(lock) {
	    	elem = head; 
	    	head = tail = null;
	    	while(elem != null) {
	    		QueueElem next = elem.next;
	    		elem.next = elem.prev = null;
	    		elem = next;
	    	}
			lock.notify();
    	}
	}
    
    
    /**
     * Kill the executor object. Once it is shutdown, doesn't accept to execute any
     * commands.
     */
    public void shutdown() {
    	Thread t = thread;
    	if(t != null) {
    		thread = null;
    		clearQueue();
			// interrupt() to notify queue thread that queue is cleared
			t.interrupt();
    	}
    }

    /**
     * Executes runnable in AWT dispatch thread at given time later.
     */
	public void invokeLater(Runnable runnable, long delay) {
    	// After shutdown() tasks are dropped. A zero delay skips the timed queue; a negative one
    	// is queued and already due.
    	if(thread == null) return;
    	if(delay == 0) {
    		queueKit.invokeLater(runnable);
    		return;
    	}
		QueueElem elem = new QueueElem();
		elem.runnable = runnable;
        synchronized(lock) {
            elem.time = currentTime() + delay;
            insert(elem);
			// Wakes takeNext() to recompute its wait if the new task is due sooner.
			lock.notify();
		}
	}
        
	private QueueElem takeNext() {
		synchronized(lock) {
			QueueElem elem; 
			long time;
			while(thread != null) {
				elem = head;
				if(elem == null) {
					// wait returns after [shutdown()] clears queue.
		    		if(thread == null) return null;
					try { lock.wait(); } catch(InterruptedException ee) {}
				} else {
					time = currentTime();
					time = elem.time - time; 
					// some time left? wait if so
					if(time > 0) {
						// Notify or interrupt may end the wait early; the loop then rereads head
						// and clock.
						try { lock.wait(time); } catch(InterruptedException ee) {}
					}
					else return removeHead();
				}
			}
		}
		return null;
	}
    
	
	/**
	 * A loop to take elements from queue and execute them.
	 */
	void runLoop() 
	{
		for(;;) {
    		if(thread == null) return;
	    	QueueElem elem = takeNext();
    		if(elem == null) return;
	    	queueKit.invokeLater(elem.runnable);
		}
	}

	
	/**
	 * Called with lock held; keeps the list sorted by time, scanning from the tail. Equal times go
	 * after queued ones, so ties run in submission order.
	 */
	private void insert(QueueElem elem) {
		QueueElem first = tail;
		if(first == null) {
			head = tail = elem; 
			return;
		}
		long time = elem.time;
	    if(first.time <= time) {
			first.next = elem;
			elem.prev = first;
			tail = elem;
	    } else {
			QueueElem ins = first.prev;
			while(ins != null && ins.time > time) {
				ins = ins.prev;
			}
			if(ins == null) {
				elem.next = head;
				head.prev = elem;
				head = elem;
			} else {
				elem.next = ins.next;
				elem.prev = ins;
				ins.next.prev = elem;
				ins.next = elem;
			}
	    }
	}	
	

	private QueueElem removeHead() {
		QueueElem elem = head;
		if(elem != null) {
			head = elem.next;
			if(head == null) {
				tail = null;
			} else {
				head.prev = null;
			}
			elem.prev = elem.next = null;
		}
		return elem;
	}
	
	static final class QueueElem {
		Runnable runnable;
		QueueElem prev, next;
		long time;
	}
	
}
