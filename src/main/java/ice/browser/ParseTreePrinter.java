/*
 * Listens for viewport property changes and acts only when "contentLoading" becomes "end" in a
 * viewport whose pilot is the HTML ThePilot. It then writes a header line with the viewport name
 * and location, followed by a depth-first walk of the DOM. Output is flushed after each page.
 */
package ice.browser;

import ice.pilots.html4.ThePilot;
import ice.storm.Viewport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes the DOM tree of each page loaded, one node a line and indented by depth, to a file
 * (ice_output.txt unless named).
 */
class ParseTreePrinter implements PropertyChangeListener {

    private PrintWriter out;

    ParseTreePrinter(String fileName) throws IOException {
        if (fileName == null) fileName = "ice_output.txt";
        // FileWriter without append overwrites an existing file, and text is written as UTF-8.
        out = new PrintWriter(new FileWriter(fileName, StandardCharsets.UTF_8));
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("contentLoading") && "end".equals(evt.getNewValue())) {
            Viewport vp = (Viewport) evt.getSource();
            if (vp.getPilot() instanceof ThePilot) {
                Node doc = ((ThePilot) vp.getPilot()).getDocument();
                // Holding the lock keeps one page's header and tree together if two viewports
                // finish at once.
                synchronized (this) {
                    out.println("=== " + vp.getName() + ": " + vp.getLocation());
                    if (doc != null) print(doc, 0);
                    out.flush();
                }
            }
        }
    }

    private void print(Node node, int depth) {
        // Two spaces per level of depth.
        for (int i = 0; i < depth; i++) out.print("  ");
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                // Example: an anchor prints as <a href="x">, with attributes in NamedNodeMap
                // order.
                out.print('<' + node.getNodeName());
                NamedNodeMap attrs = node.getAttributes();
                if (attrs != null) {
                    for (int i = 0; i < attrs.getLength(); i++) {
                        Node a = attrs.item(i);
                        out.print(' ' + a.getNodeName() + "=\"" + a.getNodeValue() + '"');
                    }
                }
                out.println('>');
                break;
            case Node.TEXT_NODE:
                // Newlines are written as \n so each text node stays on one line.
                out.println('"' + node.getNodeValue().replace("\n", "\\n") + '"');
                break;
            default:
                // Other nodes print their DOM name, such as #document or #comment, followed by a
                // value when they have one.
                out.println(node.getNodeName() + (node.getNodeValue() != null ? " " + node.getNodeValue() : ""));
        }
        // Children are printed recursively one level deeper, so the nesting depth of the page sets
        // the recursion depth.
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            print(c, depth + 1);
        }
    }
}
