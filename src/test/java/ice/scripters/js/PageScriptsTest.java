/*
 * Runs JavaScript embedded in HTML pages end to end. Each test writes a page to a temporary file,
 * loads it through a fresh StormBase into the viewport named "page", and checks the resulting DOM
 * or the callback calls the shared Recorder queued. The Recorder turns each window, dialog, error
 * and load-end callback into a string on a queue. Because of that, load returns everything
 * recorded before "load:end" in the order it happened. start builds and registers engine and
 * recorder before each test, and stop disposes the engine afterwards, so no viewport carries over
 * between tests.
 */
package ice.scripters.js;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ice.storm.StormBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLInputElement;

/**
 * Scripts in pages: loaded through StormBase into the html4 pilot, with the recording
 * ScripterCallback of TheScripterTest.
 */
class PageScriptsTest {

    /**
     * JUnit supplies a new directory per test, and each load overwrites page.html inside it.
     */
    @TempDir
    File dir;

    StormBase base;
    TheScripterTest.Recorder rec;
    /**
     * File URL of the most recently loaded page, kept so the syntax error test can build the
     * expected source name.
     */
    String url;

    @BeforeEach
    void start() {
        base = new StormBase();
        rec = new TheScripterTest.Recorder();
        // Registration must come before any render, or the recorder would miss the window creation
        // that tests expect as "window:page:null".
        rec.registerWith(base);
    }

    @AfterEach
    void stop() {
        base.dispose();
    }

    Object next() throws InterruptedException {
        // Waits up to ten seconds; a null result means nothing arrived, which ends the loop in
        // load instead of hanging the test.
        return rec.calls.poll(10, TimeUnit.SECONDS);
    }

    /** Loads the page into viewport "page"; returns the callback calls up to the end of the load. */
    List load(String html) throws Exception {
        File f = new File(dir, "page.html");
        Files.write(f.toPath(), html.getBytes(StandardCharsets.UTF_8));
        url = f.toURI().toURL().toExternalForm();
        // The first render into "page" makes the engine create that viewport, which the recorder
        // queues as "window:page:null".
        base.renderContent(url, null, "page");
        List calls = new ArrayList();
        // Stops at "load:end" without adding it; a "load:error" stays in the list, and a timeout
        // returns what was gathered so far, letting the caller's assertion fail.
        for (Object call = next(); call != null && !call.equals("load:end"); call = next())
            calls.add(call);
        return calls;
    }

    Document doc() {
        // The cast holds only for a pilot whose document object is a DOM Document, as the html
        // pilot's is here.
        return (Document) base.findViewportByName("page").getPilot().getDocumentObject();
    }

    static String text(Document doc, String id) {
        // Reads the value of the element's first child, so an unknown id or an element with no
        // children throws instead of returning null.
        return doc.getElementById(id).getFirstChild().getNodeValue();
    }

    @Test
    void inlineScriptWritesIntoThePage() throws Exception {
        // document.write runs while the page is parsed, so the bold element built from 'writ' +
        // 'ten' is in the DOM by the time load returns.
        load("<head><title>old</title></head><body><script>document.write('<b id=w>writ' + 'ten</b>');"
                + " document.title = 'new'</script></body>");
        assertEquals("written", text(doc(), "w"));
        assertEquals("new", ((org.w3c.dom.html.HTMLDocument) doc()).getTitle());
    }

    @Test
    void onclickHandlerChangesTextAndStyle() throws Exception {
        load("<body><p id=p onclick=\"this.firstChild.nodeValue = 'clicked';"
             + " this.style.color = 'red'\">text</p></body>");
        Document doc = doc();
        EventTarget p = (EventTarget) doc.getElementById("p");
        // true: the handler did not cancel the default action
        assertTrue(p.dispatchEvent(((DocumentEvent) doc).createEvent("click")));
        assertEquals("clicked", text(doc, "p"));
        // The colour set as 'red' reads back as "#ff0000", so the style property is expected to
        // come back in hex form; "check" and 0 are only the source name and base line for this
        // eval.
        assertEquals("#ff0000", base.getScripter("javascript").eval(base.findViewportByName("page"),
            "document.getElementById('p').style.color", "check", 0));
    }

    @Test
    void javascriptUrlChangesThePage() throws Exception {
        load("<body><p id=p>text</p></body>");
        // A javascript: URL rendered into the loaded viewport runs in that page's context instead
        // of replacing the document, so the existing paragraph changes in place.
        base.renderContent("javascript:document.getElementById('p').firstChild.nodeValue = 'js'",
                           null, "page");
        assertEquals("js", text(doc(), "p"));
    }

    @Test
    void dialogsReachCallbackAndAnswersComeBack() throws Exception {
        // The order follows evaluation: confirm, then prompt, then alert with "true/Bob", built
        // from the recorder's fixed answers true and "Bob"; load drops the trailing "load:end".
        assertEquals(Arrays.asList("window:page:null", "confirm:sure?", "prompt:name?:x", "alert:true/Bob"),
            load("<body><script>alert(confirm('sure?') + '/' + prompt('name?', 'x'))</script></body>"));
    }

    @Test
    void formFieldIsReadAndSet() throws Exception {
        load("<body><form name=f><input name=t value=a></form>"
             + "<script>document.f.t.value = document.f.t.value + 'b'</script></body>");
        assertEquals("ab", ((HTMLInputElement) doc().getElementsByTagName("input").item(0)).getValue());
    }

    @Test
    void optionsAreAddedReplacedRemovedAndCut() throws Exception {
        // Trace: a,b, then adding c/cv gives a,b,c; replacing index 0 gives x,b,c; setting index 1
        // to null leaves x,c; t = "cv"; length = 1 leaves x; title = "cv" + 1 + "x" = "cv1x".
        load("<title></title><form name=f><select name=s><option>a<option>b</select></form><script>"
             + "var s = document.f.s; s.options[s.options.length] = new Option('c', 'cv');"
             + " s.options[0] = new Option('x'); s.options[1] = null; var t = s.options[1].value;"
             + " s.length = 1; document.title = t + s.options.length + s.options[0].text</script>");
        assertEquals("cv1x", ((org.w3c.dom.html.HTMLDocument) doc()).getTitle());
    }

    @Test
    void syntaxErrorIsReportedWithItsLine() throws Exception {
        // The broken statement is on the fifth line of the file, and the expected 4 counts lines
        // from zero.
        List calls = load("<html><body>\n<p>x</p>\n<script>\nvar ok = 1;\nvar broken = ;\n</script>\n</body></html>");
        assertEquals(Arrays.asList("window:page:null", "error:" + url + ":4"), calls);
    }
}
