package ice.pilots.html4;

// Referenced classes of package ice.pilots.html4:
//            MarqueeObjectPainter

class MarqueeObjectPainter$Timer extends Thread
{

    private MarqueeObjectPainter painter;
    private int delay;

    public MarqueeObjectPainter$Timer(MarqueeObjectPainter marqueeobjectpainter, int i)
    {
        painter = marqueeobjectpainter;
        delay = i;
    }

    /**
     * one tick per delay ms, less the time the tick took; a slow tick is followed at once. Only a
     * false tick ends the loop; an interrupt just cuts a sleep short
     */
    public void run()
    {
        boolean flag = true;
        while(flag) 
        {
            long l = System.currentTimeMillis();
            flag = painter.tick();
            long l1 = System.currentTimeMillis();
            long l2 = ((l + (long)delay) - l1);
            if(l2 > 0L)
                try
                {
                    sleep(l2);
                }
                catch(InterruptedException interruptedexception) { }
        }
    }
}
