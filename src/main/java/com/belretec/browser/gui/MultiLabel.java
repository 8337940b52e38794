package com.belretec.browser.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The <code>MultiLabel</code> component displays text over rows.
 * <p>
 * Text is supplied to <code>MultiLabel</code> with the
 * <code>setText</code> method, which provides tab and newline
 * character replacement and wrapping according the value
 * passed to <code>setMaxChars</code>.
 * <p>
 * The <code>MultiLabel</code> enhances the <code>Component</code> class
 * with its <code>getPreferredSize</code> method, which computes the maximum line width
 * according to the string width with <code>Font</code> measurements and returns the
 * corresponding width and `height' values in a <code>Dimension</code>.
 *
 */
public class MultiLabel extends Component
{
    /**
     * The same Dimension object is returned on every call, so callers share it.
     */
    private Dimension	prefSize = new Dimension ();
    private String	lines[] = new String [0];
    private boolean	drawBorder = false;
    private int		maxChars;
    
    /**
     * Creates an empty <code>MultiLabel</code> component.
     */
    public MultiLabel() {}
    
    /**
     * Creates a <code>MultiLabel</code> component with the
     * supplied text and maximum number of characters per line.
     * 
     */
    public MultiLabel (String text, int maxCharsPerLine) {
	maxChars = maxCharsPerLine;
	setText (text, false);
    }
    
    /**
     * Sets the maximum number of characters per line.
     */
    public void setMaxChars (int maxCharsPerLine) { maxChars = maxCharsPerLine;}
    
    /**
     * Sets the text for this <code>MultiLabel</code>.
     * If the number of characters is greater than <code>maxChars</code>,
     * the text is wrapped over multiple lines.
     */
    public void setText (String text, boolean border) {
	drawBorder = border;
	// A null text throws NullPointerException. Each tab becomes a single space.
	text = text.replace ('\t', ' ');
	// Runs of \n and \r count as one break, so "\r\n" splits once and blank lines are dropped.
	StringTokenizer st = new StringTokenizer (text, "\n\r", false);
	// Wrapping is off when maxChars is 0 or less. With maxChars 10, a 25-character line becomes
	// lines of 10, 10 and 5.
	if (maxChars > 0 && text.length() > maxChars) {
	    Vector lv = new Vector ();
	    String line;
	    while (st.hasMoreTokens()) {
		line = st.nextToken ();
		while (line.length() > maxChars) {
		    lv.addElement (line.substring (0, maxChars));
		    line = line.substring (maxChars);
		}
		lv.addElement (line);
	    }
	    lines = new String [lv.size ()];
	    lv.copyInto (lines);
	} else {
	    lines = new String [st.countTokens()];
	    int i = 0;
	    while (st.hasMoreTokens()) {
		lines [i++] = st.nextToken ();
	    }
	}
    }
    
    /**
     * Returns the preferred size of this <code>MultiLabel</code> component.
     *  
     */
    public Dimension getPreferredSize () {
	int width, maxWidth = 0, totHeight = 0;
	FontMetrics fm = getFontMetrics (getFont ());
	if (lines == null) return null;
	for (int i = 0; i < lines.length; i++) {
	    width = fm.stringWidth (lines[i]);
	    if (width > maxWidth) maxWidth = width;
	    totHeight += fm.getHeight ();
	}
	// This adds 3 pixels each side for the x offset used in paint, plus 2 pixels of height. Lines
	// 40 and 55 wide at height 12 give 61 by 26.
	prefSize.width = maxWidth + 6;
	prefSize.height = totHeight + 2;
	return prefSize;
    }
    
    /**
     * Paints this <code>MultiLabel</code> component with its set text.
     */
    public void paint (Graphics g) {
	if (lines == null) return;
	FontMetrics fm = getFontMetrics (getFont ());
	// The first baseline sits at the ascent, so the tops of the glyphs are not cut off.
	int y = fm.getAscent ();
	int lh = fm.getHeight ();
	for (int i = 0; i < lines.length; i++) {
	    g.drawString (lines[i], 3, y); y += lh;
	}
	// The minus one keeps the right and bottom edges of the rectangle inside the component.
	if (drawBorder) g.drawRect (0, 0,getSize ().width - 1, getSize ().height - 1);
    }
    
}
