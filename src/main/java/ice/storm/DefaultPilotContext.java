package ice.storm;

import ice.util.security.SecurityKit;

import java.util.Hashtable;

/**
 * One daemon loader thread per context drains a single pending ContentLoader slot. Only the most
 * recent loader given to startLoading is kept, so an earlier one still waiting is replaced.
 */
class DefaultPilotContext implements Runnable
{
    StormBase base;
    Viewport viewport;

    private Thread loaderThread;
    private ContentLoader cl;
    private Object lock = new Object();

    String state = "empty";

    private boolean disposed = false;
    private Hashtable stopRequests = new Hashtable();

    DefaultPilotContext(StormBase base, Viewport viewport) {
	this.base = base;
	this.viewport = viewport;
    }

    void dispose() {
	disposed = true;
	stopRequests.clear();
	base.cleanupViewport(viewport);
    }

    void startLoading(ContentLoader cl) {
	synchronized (lock) {
	    // If a thread is already running, it picks this loader up on its next loop pass.
	    this.cl = cl;
	    if (loaderThread == null) {
		String name = "loader-cl-" + viewport.getName();
		// The thread is created through doPrivileged so it gets this code's privileges rather than
		// the caller's.
		Object tc = SecurityKit.doPrivileged(new ThreadCreator(this, name));
		this.loaderThread = (Thread) tc;
		loaderThread.setDaemon(true);
		loaderThread.start();
	    }
	}
    }

    void stopLoading() {

	// Stop the loader thread.
	//
	Thread loader = this.loaderThread;
	// Stop requests are keyed by the thread object. A loader thread started after this call is not
	// affected by the old request.
	loaderThread = null;
	if (loader != null && loader.isAlive()) {
	    stopRequests.put(loader, loader);
	    loader.interrupt();
	}

	// Stop the loaded content.
	//
	Pilot pilot = viewport.getPilot();
	if (pilot != null) pilot.stopLoading();
    }

    boolean isStopRequested() {
	// If our document was disposed, we will stop.
	//
	if (disposed) return true;

	// If there are requests to stop our thread,
	// and one of them is intended for the thread
	// we're currently running in, we stop.
	//
	Thread t = Thread.currentThread();
	Object req = stopRequests.get(t);
	if (req != null) return true;
	return false;
    }

    public void run() {
	
	while(!isStopRequested()) {

	    ContentLoader cl = null;
	    synchronized(lock) {
		if (this.cl == null) {
		    // The thread removes its own stop entry before exiting so the table does not keep
		    // finished threads.
		    stopRequests.remove(Thread.currentThread());
		    loaderThread = null;
		    state = "ready";
		    return;
		}
		cl = this.cl;
		this.cl = null;
	    }
	    state = "busy";
	    base.loadContent(cl, viewport);
	}

	stopRequests.remove(Thread.currentThread());
	synchronized(lock) {
	    // a stopped loader leaves the viewport ready, unless a newer loader has started
	    if (loaderThread == null) state = "ready";
	}
    }
}
