/*
 * Exercises the JavaScript scripter as the engine hands it out: fetched from StormBase by language
 * name and driven through eval and evalEventHandler against viewports the tests set up. Recorder,
 * shared with PageScriptsTest, turns each callback it overrides into a string on a blocking queue.
 * Tests then assert the order of window, dialog, error, interrupt and load events, while its fixed
 * answers (true, "Bob", interrupt on the second ask) flow back into scripts. Thing is a
 * DynamicObject with one writable property and two methods that scripts reach through DynEnv. Each
 * test gets a fresh base with a registered Recorder, disposed afterwards.
 */
package ice.scripters.js;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ice.storm.CallbackAdapter;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Scripter;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scripter as the engine gets it: from the registry through StormBase, with a callback that
 * records the ScripterCallback calls. Scripts in pages: PageScriptsTest.
 */
class TheScripterTest {

    @TempDir
    File dir;

    StormBase base;
    Recorder rec;

    /**
     * Callbacks come from loader and event threads while the test thread polls, so calls is a
     * thread-safe unbounded queue.
     */
    static class Recorder extends CallbackAdapter {
        final BlockingQueue calls = new LinkedBlockingQueue();
        /**
         * Milliseconds reported as the maximum script running time; the endless-loop test lowers
         * it to 100.
         */
        long limit = 5000;
        /**
         * Counts interrupt questions for the whole life of the recorder; it is never reset.
         */
        int interrupts;

        public Container createTopLevelContainer(Viewport vp) {
            calls.add("window:" + vp.getName() + ":" + vp.getGuiParams());
            return new Panel();
        }

        public void disposeTopLevelContainer(Viewport vp) {
            calls.add("closed:" + vp.getName());
        }

        public void processViewportMessage(Viewport vp, String type, Object from, Object to) {
            // Only the end of a load is queued, as "load:end" or "load:error", so tests can block
            // until a load finishes without seeing progress messages.
            if (type.equals("contentLoading") && (to.equals("end") || to.equals("error")))
                calls.add("load:" + to);
        }

        public long getMaxScriptRunningTime() {
            return limit;
        }

        public boolean interruptLongRunningScript(Viewport vp, long ms) {
            // Records whether the reported running time reached the limit; tests expect "true".
            calls.add("interrupt:" + vp.getName() + ":" + (ms >= limit));
            // interrupts becomes 1 on the first question (answer false, keep running) and 2 on the
            // second (answer true, stop), and stays true after that.
            return ++interrupts > 1;
        }

        public void reportScriptError(Viewport vp, boolean isWarning, String message,
                                      String sourceName, int line, String source, int tokenIndex) {
            // Only source name and line are kept, so expected strings do not depend on message
            // wording.
            calls.add("error:" + sourceName + ":" + line);
        }

        public String scriptPrompt(Viewport vp, String message, String defaultValue) {
            calls.add("prompt:" + message + ":" + defaultValue);
            return "Bob";
        }

        public boolean scriptConfirm(Viewport vp, String message) {
            calls.add("confirm:" + message);
            return true;
        }

        public void scriptAlert(Viewport vp, String message) {
            calls.add("alert:" + message);
        }
    }

    /** An engine object with a property, a method and the viewport as scope parent. */
    static class Thing extends DynamicObject {
        /**
         * Returned as scope parent, so names the Thing does not handle fall through to the
         * viewport's window.
         */
        final Viewport vp;
        String title = "t";

        Thing(Viewport vp) {
            this.vp = vp;
        }

        public Object getDynamicScopeParent() {
            return vp;
        }

        public Object getDynamicValue(String id, DynEnv env) {
            if (id.equals("title")) return title;
            // Both method names return a wrapper bound to this object; calling it from script ends
            // in execDynamicMethod with the same id.
            if (id.equals("twice") || id.equals("same")) return env.wrapMethod(this, id);
            // Other names go to DynamicObject, which serves slots such as those set by setSlot or
            // by a script assigning this.n.
            return super.getDynamicValue(id, env);
        }

        public int setDynamicValue(String id, Object value, DynEnv env) {
            // Only title is stored in the field; SETD_OK tells the caller the assignment was
            // handled here.
            if (!id.equals("title")) return super.setDynamicValue(id, value, env);
            title = env.toStr(value);
            return SETD_OK;
        }

        public Object execDynamicMethod(String id, Object[] args, DynEnv env) {
            // twice(21): toInt reads argument 0 as 21, and 2 × 21 = 42 is wrapped back for the
            // script.
            if (id.equals("twice")) return env.wrapInt(2 * env.toInt(args, 0));
            // Compares the unwrapped first argument with this object by identity, so only passing
            // the Thing itself gives true.
            if (id.equals("same")) return env.wrapBoolean(env.toNative(args, 0) == this);
            return super.execDynamicMethod(id, args, env);
        }
    }

    @BeforeEach
    void start() {
        base = new StormBase();
        rec = new Recorder();
        rec.registerWith(base);
    }

    @AfterEach
    void stop() {
        base.dispose();
    }

    Object next() throws InterruptedException {
        return rec.calls.poll(10, TimeUnit.SECONDS);
    }

    Viewport window(String name) throws Exception {
        Viewport vp = new Viewport(name);
        // The viewport is configured under its own id and must be accepted; clearing the queue
        // afterwards drops its window-creation record, so each test starts from an empty queue.
        assertTrue(base.configureViewport(vp, vp.getId()));
        rec.calls.clear();
        return vp;
    }

    @Test
    void registryAliasesGiveOneScripter() {
        Scripter s = base.getScripter("javascript");
        assertTrue(s instanceof TheScripter);
        for (String alias : new String[] {"ECMAScript", "JavaScript1.2", "text/javascript", "LiveScript"})
            assertSame(s, base.getScripter(alias));
        // A language with no registry entry yields null rather than a scripter.
        assertNull(base.getScripter("vbscript"));
    }

    @Test
    void runtimeErrorIsReportedWithZeroBasedLineAndStopsTheScriptOnly() throws Exception {
        Viewport vp = window("e");
        Scripter s = base.getScripter("javascript");
        // The base line is 4 and the failing statement is the third line of the source (index 2),
        // so it is reported as 6. eval returns null on error; a = 2 ran before it and a = 3 never
        // ran, and the next eval on the same viewport still sees 2.
        assertNull(s.eval(vp, "a = 2;\n\nnoSuchName.x = 1; a = 3", "run.js", 4));
        assertEquals("error:run.js:6", next());
        assertEquals(2, ((Number) s.eval(vp, "a", "check", 0)).intValue());
    }

    @Test
    void endlessLoopIsInterruptedWhenTheCallbackSaysSo() throws Exception {
        Viewport vp = window("loop");
        Scripter s = base.getScripter("javascript");
        rec.limit = 100;
        // the first answer lets it go on, the second stops it; the script cannot catch that
        s.eval(vp, "while (true) { try { for (;;) {} } catch (e) {} }", "loop.js", 0);
        // Two questions arrive and the immediate poll finds nothing more, so the second answer
        // ended the script; a new eval afterwards still runs normally.
        assertEquals("interrupt:loop:true", next());
        assertEquals("interrupt:loop:true", next());
        assertNull(rec.calls.poll());
        assertEquals(3, ((Number) s.eval(vp, "1 + 2", "after", 0)).intValue());
    }

    @Test
    void timersRunLaterAndClearTimeoutCancels() throws Exception {
        Viewport vp = window("t");
        // on the event thread, where the timers run: a pause of this thread cannot let them in early
        EventQueue.invokeAndWait(() -> base.getScripter("javascript").eval(vp,
            "var t = setTimeout(\"alert('never')\", 20);"
            + "setTimeout(function (a) { alert('late ' + x + a) }, 20, '!');"
            + "clearTimeout(t); var x = 1; alert('now');", "timers.js", 0));
        // "now" is queued during the eval itself. The surviving timer then alerts with x = 1, set
        // after it was scheduled, plus its extra argument '!'. The cleared timer stays silent
        // through the 300 ms wait.
        assertEquals("alert:now", next());
        assertEquals("alert:late 1!", next());
        assertNull(rec.calls.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void handlerSeesTargetObjectThroughTheBinding() throws Exception {
        Viewport vp = window("h");
        Scripter s = base.getScripter("javascript");
        Thing thing = new Thing(vp);
        // An indexed slot, so for-in lists "0" and this[0] gives "zero".
        thing.setSlot(0, "zero", null);

        // names resolve on the target first, then on the window; false cancels
        assertFalse(s.evalEventHandler(vp, thing,
            "title = title + '!'; this.n = twice(21); ok = same(this);"
            + "ids = []; for (var k in this) ids.push(k); first = this[0]; return false", null));
        assertEquals("t!", thing.title);
        assertEquals(42, ((Number) thing.getSlot("n", null)).intValue());
        // ids sorts to "0,n": the slot and the property set by the handler, without title, twice
        // or same. ok, ids and first are readable from a plain eval on the window afterwards.
        assertEquals("true 0,n zero", s.eval(vp, "ok + ' ' + ids.sort() + ' ' + first", "check", 0));

        // A function value also works as a handler: this is bound to the Thing, e is undefined for
        // the null event, and its undefined result does not cancel, so true comes back.
        Object f = s.eval(vp, "(function (e) { this.title = 'f' + e })", "f", 0);
        assertTrue(s.evalEventHandler(vp, thing, f, null));
        assertEquals("fundefined", thing.title);
    }

    @Test
    void openMakesWindowWithFeaturesAndScriptMayCloseIt() throws Exception {
        Viewport vp = window("main");
        Scripter s = base.getScripter("javascript");
        // Opens a window named popup with an empty URL and two features; the script result checks
        // that opener points back to this window and that the name took.
        assertEquals(Boolean.TRUE, s.eval(vp,
            "var w = open('', 'popup', 'width=300,dialog=yes'); w.opener === window && w.name == 'popup'",
            "open.js", 0));
        assertTrue(((String) next()).startsWith("window:popup:"));
        Viewport popup = base.findViewportByName("popup");
        // The features string is parsed into GuiParams: width=300 gives 300, and dialog=yes sets
        // dialog.
        assertEquals(300, popup.getGuiParams().width);
        assertTrue(popup.getGuiParams().dialog);

        // close() on the main window queues nothing, while w.close() closes the popup this script
        // opened; the empty poll after "closed:popup" shows no other window closed.
        s.eval(vp, "close()", "close.js", 0);
        s.eval(vp, "w.close()", "close.js", 0);
        assertEquals("closed:popup", next());
        assertNull(rec.calls.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void locationIsReadAndAssigned() throws Exception {
        File a = new File(dir, "a.png"), b = new File(dir, "b.png");
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", a);
        ImageIO.write(new BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB), "png", b);
        String aUrl = a.toURI().toURL().toExternalForm();
        base.renderContent(aUrl, null, "l");
        assertEquals("window:l:null", next());
        assertEquals("load:end", next());

        Viewport vp = base.findViewportByName("l");
        Scripter s = base.getScripter("javascript");
        // location converts to the full URL; removing everything up to the last slash of pathname
        // leaves "a.png".
        assertEquals(aUrl + " a.png", s.eval(vp, "location + ' ' + location.pathname.replace(/.*\\//, '')", "l.js", 0));
        // The relative URL resolves against the current location, so b.png loads into the same
        // viewport, and the test waits for its "load:end".
        s.eval(vp, "location = 'b.png'", "l.js", 0);
        assertEquals("load:end", next());
        assertEquals(b.toURI().toURL().toExternalForm(), vp.getPilot().getCurrentLocation());
    }
}
