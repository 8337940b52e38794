/*
 * Draws one page of a StormPrinter's current layout as a white sheet, centred in the component,
 * with a black border and a drop shadow. The printer renders into a child Graphics the size of the
 * page, so the page must already be laid out before painting, as PrintPreview does before it
 * builds this component.
 */
package com.belretec.browser;

import ice.storm.StormPrinter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

class PrintComponent extends Component {
    private StormPrinter printer;
    private int pageWidth, pageHeight;
    private boolean test = true;
    
    PrintComponent(StormPrinter printer, int pageWidth, int pageHeight) {
        super();
        this.printer = printer;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        
    }
    
    public void paint(Graphics g) {
        
        int x, y;
        Dimension d = getSize();
        x = 0; y = 0;
        // If the component is no wider than the page, x stays 0 and the page is cut off on the
        // right instead of being centred. For example, a width of 620 with a 570 page gives x =
        // 25.
        if (pageWidth < d.width) {
            x = (d.width - pageWidth)/2;
        }
        if (pageHeight < d.height) {
            y = (d.height - pageHeight)/2;
        }
        g.setColor(Color.white);
        g.fillRect(x, y, pageWidth, pageHeight);
        // The child Graphics is moved to the page's corner and clipped to the page size, so the
        // printer draws in page coordinates starting at 0,0.
        Graphics printerG = g.create(x, y, pageWidth, pageHeight);
        printer.printPage(printerG);
        printerG.dispose();
        // page border and drop shadow
        g.setColor(Color.black);
        g.drawRect(x, y, pageWidth, pageHeight);
        // The shadow is two 10-pixel strips along the right and bottom edges, shifted 10 pixels
        // down and to the right.
        g.fillRect(x + pageWidth, y + 10, 10, pageHeight);
        g.fillRect(x + 10, y + pageHeight, pageWidth - 10, 10);
    }
}
