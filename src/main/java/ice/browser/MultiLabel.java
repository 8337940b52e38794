/*
 * An AWT component that draws text as separate lines, split at CR and LF, optionally cut into
 * pieces of at most maxChars characters and framed by a border. setText does the splitting once,
 * and getPreferredSize and paint both work from the stored lines with a 3-pixel left inset and a
 * line height taken from the current font.
 */
package ice.browser;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

public class MultiLabel extends Component {
    private String lines[];
    private boolean drawBorder = false;
    private int maxChars;
    private Dimension prefSize = new Dimension();

    public MultiLabel() {
        lines = new String[0];
    }

    public MultiLabel(String s, int maxChars) {
        this.maxChars = maxChars;
        setText(s, false);
    }

    public void setMaxChars(int maxChars) {
        this.maxChars = maxChars;
    }

    /**
     * maxChars must be set before this call, since wrapping happens only here; a value of 0 or
     * less turns wrapping off.
     */
    public void setText(String s, boolean drawBorder) {
        this.drawBorder = drawBorder;
        s = s.replace('\t', ' ');
        // A run of CR and LF characters counts as one break, so blank lines are dropped.
        StringTokenizer st = new StringTokenizer(s, "\n\r", false);
        // reduce long lines to chunks of at most maxChars
        if (maxChars > 0 && s.length() > maxChars) {
            Vector v = new Vector();
            while (st.hasMoreTokens()) {
                String line = st.nextToken();
                // With maxChars 4, "abcdefghij" becomes "abcd", "efgh" and "ij".
                while (line.length() > maxChars) {
                    v.addElement(line.substring(0, maxChars));
                    line = line.substring(maxChars);
                }
                v.addElement(line);
            }
            lines = new String[v.size()];
            v.copyInto(lines);
        } else {
            lines = new String[st.countTokens()];
            for (int i = 0; st.hasMoreTokens(); i++) {
                lines[i] = st.nextToken();
            }
        }
    }

    public Dimension getPreferredSize() {
        int maxWidth = 0, totalHeight = 0;
        FontMetrics fm = getFontMetrics(getFont());
        if (lines == null) return null;
        for (int i = 0; i < lines.length; i++) {
            int curWidth = fm.stringWidth(lines[i]);
            if (curWidth > maxWidth) maxWidth = curWidth;
            totalHeight += fm.getHeight();
        }
        // Adds 6 to the widest line and 2 to the summed line heights, so three lines of height 15
        // give a height of 47; the same Dimension object is returned on every call.
        prefSize.width = maxWidth + 6;
        prefSize.height = totalHeight + 2;
        return prefSize;
    }

    public void paint(Graphics g) {
        if (lines == null) return;
        FontMetrics fm = getFontMetrics(getFont());
        int y = fm.getAscent(), h = fm.getHeight();
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 3, y);
            y += h;
        }
        if ( drawBorder ) g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
    }
}
