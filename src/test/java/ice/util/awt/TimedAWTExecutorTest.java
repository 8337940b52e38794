/*
 * Checks that TimedAWTExecutor runs delayed tasks on the AWT event thread, ordered by due time
 * rather than by submission, and not before their delay. It also checks that shutdown drops tasks
 * still waiting and ignores tasks submitted afterwards.
 */
package ice.util.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class TimedAWTExecutorTest {

    @Test
    void runsTasksOnEventThreadInTimeOrderAfterDelay() throws Exception {
        EventQueue.invokeAndWait(() -> { }); // toolkit started, so its start-up can't reorder tasks
        TimedAWTExecutor ex = new TimedAWTExecutor();
        List<String> order = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(3);
        long start = System.nanoTime();
        long[] lateRan = new long[1];
        ex.invokeLater(() -> { lateRan[0] = System.nanoTime(); order.add("late"); done.countDown(); }, 300);
        ex.invokeLater(() -> { order.add(EventQueue.isDispatchThread() ? "soon" : "off-thread"); done.countDown(); }, 100);
        ex.invokeLater(() -> { order.add("now"); done.countDown(); }, 0);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("now", "soon", "late"), order);
        // The 300 ms task must start at least 290 ms after submission; the 10 ms margin allows for
        // clock granularity.
        assertTrue(lateRan[0] - start >= TimeUnit.MILLISECONDS.toNanos(290));
        ex.shutdown();
    }

    @Test
    void shutdownDropsPendingTasks() throws Exception {
        TimedAWTExecutor ex = new TimedAWTExecutor();
        List<String> ran = new CopyOnWriteArrayList<>();
        ex.invokeLater(() -> ran.add("pending"), 200);
        ex.shutdown();
        ex.invokeLater(() -> ran.add("after"), 0);
        Thread.sleep(400);
        // An empty invokeAndWait drains the event queue, so anything already posted has run before
        // the check.
        EventQueue.invokeAndWait(() -> { });
        assertEquals(List.of(), ran);
    }
}
