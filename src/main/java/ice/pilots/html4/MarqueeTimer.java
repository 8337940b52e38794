/*
 * Runs a marquee's animation on its own thread, calling the painter's tick once per delay period
 * until tick returns false.
 */
package ice.pilots.html4;

// Referenced classes of package ice.pilots.html4:
//            MarqueeObjectPainter

class MarqueeTimer extends Thread
{

    private MarqueeObjectPainter painter;
    private int delay;

    public MarqueeTimer(MarqueeObjectPainter painter, int delay)
    {
        this.painter = painter;
        this.delay = delay;
    }

    public void run()
    {
        boolean running = true;
        while(running) 
        {
            long start = System.currentTimeMillis();
            running = painter.tick();
            long end = System.currentTimeMillis();
            // Sleeps only for what remains of the period; with delay 50 and a 20 ms tick it sleeps
            // 30, and a tick of 50 ms or more does not sleep.
            long sleepMillis = ((start + delay) - end);
            if(sleepMillis > 0L)
                try
                {
                    // An interrupt only cuts this sleep short; the loop goes on.
                    sleep(sleepMillis);
                }
                catch(InterruptedException e) { }
        }
    }
}
