/*
 * Polls for low memory on a background daemon thread and passes each detection to its owning
 * StormBase through onLowMemory. The constructor starts the thread, so polling begins as soon as
 * an instance is built and runs until stopped is set.
 */
package ice.storm;

import ice.debug.Debug;
import ice.util.memory.MemoryManager;

class MemoryCheck implements Runnable
{

    private StormBase base;
    volatile boolean stopped;
    long periodMillis;
    MemoryManager memoryManager;

    MemoryCheck(StormBase base, long periodMillis)
    {
        this.base = base;
        memoryManager = MemoryManager.getInstance();
        this.periodMillis = periodMillis;
        
        Thread thread = new Thread(this, "Memory Check");
        thread.setDaemon(true);
        int priority = thread.getPriority();
        // Priority is lowered by one only while above 1, so polling yields to other work; a
        // refusal is only logged.
        if (priority > 1) {
            try {
                thread.setPriority(priority - 1);
            }
            catch (RuntimeException ex) {if (Debug.ex) Debug.ex(ex);}
        }
        thread.start();
    }
    
    public void run()
    {
        while (!stopped) {
            try {Thread.sleep(periodMillis);}
            catch (InterruptedException ex) {if (Debug.ex) Debug.ex(ex);}
            if (memoryManager.isLowMemory()) {
                base.onLowMemory();
            }
        }
    }
    
}
