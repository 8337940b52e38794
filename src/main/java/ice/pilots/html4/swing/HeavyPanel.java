package ice.pilots.html4.swing;

import java.awt.Graphics;
import java.awt.Panel;

/**
 * Heavyweight AWT wrapper around the document panel (ice.pilots.html4.swing.heavy). The document
 * paints its whole area, so update skips the clear and paints at once.
 */
class HeavyPanel extends Panel {
    public void update(Graphics g) {
        paint(g);
    }
}
