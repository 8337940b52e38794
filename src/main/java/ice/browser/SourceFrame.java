/*
 * Opens itself from the constructor: the title names the encoding when one is given, and a null
 * source shows an empty text area. Closing the window disposes it. It is a separate Frame, placed
 * relative to the owner's window.
 */
package ice.browser;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Shows the source text of the page loaded in the owner's viewport.
 */
class SourceFrame extends Frame {

    SourceFrame(Frame owner, char[] source, String encoding) {
        super("Page Source" + (encoding != null ? " (" + encoding + ")" : ""));
        TextArea area = new TextArea(source != null ? new String(source) : "", 30, 80);
        area.setEditable(false);
        area.setFont(new Font("Monospaced", Font.PLAIN, 12));
        add(area, BorderLayout.CENTER);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
        pack();
        setLocationRelativeTo(owner);
        setVisible(true);
    }
}
