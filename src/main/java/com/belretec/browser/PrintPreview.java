/*
 * Modal dialog that previews a browser viewport through a StormPrinter and can send the whole
 * document to a platform print job. The constructor finds the viewport's Pilot and creates a
 * preview printer with a fixed 570 x 750 page and the current zoom. It lays out the first page and
 * gives the printer to a PrintComponent for drawing. Button and zoom events all work on that one
 * preview printer. Printing runs on its own thread with a separate printer, so the preview's page
 * position is left alone, and dispose releases the preview printer.
 */
package com.belretec.browser;

import ice.storm.Pilot;
import ice.storm.StormBase;
import ice.storm.StormPrinter;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Properties;

public class PrintPreview extends Dialog 
    implements WindowListener, ActionListener, ItemListener,
               Runnable
{
    private PrintComponent c;
    private Button done, nextPage, printButton, prevPage;
    private Choice zoomCombo;
    private Pilot pilot;
    private StormPrinter printer;
    private Thread printerThread;
    private Frame frame;
    /**
     * Zoom value passed to setZoom. 256 goes with the "100%" item, and the other items scale from
     * it, from 64 for 25% up to 1024 for 400%.
     */
    private int zoom = 256;
    /**
     * Empty settings object passed to every getPrintJob call made from this dialog.
     */
    private Properties props = new Properties();
    /**
     * Preview page size in pixels. It also sizes the dialog, which is 50 pixels wider and 100
     * taller than the page.
     */
    private int PAGE_WIDTH = 570;
    private int PAGE_HEIGHT = 750;

    public PrintPreview(Frame parent, StormBase base, String viewportName) {
        super(parent, 
              new StringBuffer("Print preview - ")
              .append(viewportName).toString(), true);
        frame = parent;
        addWindowListener(this);

        done = new Button("done");
        done.addActionListener(this);

        nextPage = new Button("next page");
        nextPage.addActionListener(this);

        prevPage = new Button("prev page");
        prevPage.addActionListener(this);

        printButton = new Button("print");
        printButton.addActionListener(this);

        zoomCombo = new Choice();
        zoomCombo.add("25%");
        zoomCombo.add("50%");
        zoomCombo.add("75%");
        zoomCombo.add("100%");
        zoomCombo.add("200%");
        zoomCombo.add("400%");
        zoomCombo.select(3);
        zoomCombo.addItemListener(this);

        // The same Pilot later creates a separate printer for each print job in run.
        pilot = base.findViewportByName(viewportName).getPilot();
        printer = pilot.createPrinter();
        printer.setPageSize(PAGE_WIDTH,PAGE_HEIGHT);
        printer.setZoom(zoom);
        // Lays out the first page so the component has something to draw when it first paints.
        printer.layoutNextPage();

        c = new PrintComponent(printer, PAGE_WIDTH, PAGE_HEIGHT);

        Container p = new Panel();
        p.add(printButton);
        p.add(nextPage);
        p.add(zoomCombo);
        p.add(done);
        
        setLayout(new BorderLayout());
        add(p, BorderLayout.NORTH);
        add(c, BorderLayout.CENTER);

        // With the default page this gives a 620 x 850 dialog.
        setSize(PAGE_WIDTH+50, PAGE_HEIGHT+100);
        Point parentLoc = parent.getLocation();
        // Places the dialog 10 pixels right of and below the parent frame's corner.
        setLocation(parentLoc.x+10, parentLoc.y+10);
    }

    /**
     * Releases only the preview printer; run disposes the print-job printer itself.
     */
    public void dispose() {
        if (printer != null) {
            printer.dispose();
        }
        super.dispose();
    }


    /**
     * Runs on the thread started by the print button. It opens the platform print dialog and sizes
     * a fresh printer to the job's page. Then it lays out and prints pages one at a time, each on
     * a new Graphics from the job, until layoutNextPage returns false.
     */
    public void run() {
        // the print job gets its own printer, separate from the preview one
        final StormPrinter printer = pilot.createPrinter();

        PrintJob pj = Toolkit.getDefaultToolkit()
            .getPrintJob(frame, "ib5", props);
        if (pj == null) {
            // print dialog was cancelled
            printer.dispose();
            return;
        }
        Dimension d = pj.getPageDimension();
        // The layout area is 10 pixels smaller than the job page in each direction, so a 612 x 792
        // page gives 602 x 782.
        printer.setPageSize(d.width-10, d.height-10);
        // Uses the zoom field, so the print matches the zoom last chosen in the preview.
        printer.setZoom(zoom);
        int pageNum = 1;
        while (printer.layoutNextPage()) {
            Graphics g = pj.getGraphics();
            printer.printPage(g);
            g.dispose();
            pageNum++;
        }
        pj.end();
        printer.dispose();
    }
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == done) {
            setVisible(false);
            dispose();
            return;
        } 
        if (evt.getSource() == nextPage) {
            // Moves the preview printer on by one page; the component just repaints whatever page
            // the printer now holds.
            printer.layoutNextPage();
            c.repaint();
            return;
        }
        if (evt.getSource() == printButton) {
            // Only the first press starts a thread. The field stays set afterwards, so further
            // presses in the same dialog do nothing.
            if (printerThread == null) {
                printerThread = new Thread(this, "printer-thread");
                printerThread.start();
            }
            return;
        }
    }

    /**
     * Also updates the zoom field that run reads, so a print started later uses the same zoom.
     */
    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == zoomCombo) {
            // The zoom is 256 times the percentage divided by 100. For example, index 1 ("50%")
            // gives 128 and index 5 ("400%") gives 1024.
            switch (zoomCombo.getSelectedIndex()) {
            case 0:
                zoom = 64;
                break;
            case 1:
                zoom = 128;
                break;
            case 2:
                zoom = 192;
                break; 
            case 3:
                zoom = 256;
                break;
            case 4:
                zoom = 512;
                break;
            case 5:
                zoom = 1024;
                break;
            }
            // re-layout the page at the new zoom factor
            printer.setZoom(zoom);
            printer.layoutNextPage();
            c.repaint();
        }
    }

    /**
     * Closing the window does the same as the done button.
     */
    public void windowClosing(WindowEvent evt) {
        setVisible(false);
        dispose();
    }

    public void windowOpened(WindowEvent evt) { }
    public void windowClosed(WindowEvent evt) { }
    public void windowIconified(WindowEvent evt) { }
    public void windowDeiconified(WindowEvent evt) { }
    public void windowActivated(WindowEvent evt) { }
    public void windowDeactivated(WindowEvent evt) { }
}
