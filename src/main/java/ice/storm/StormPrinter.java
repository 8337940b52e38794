package ice.storm;

import java.awt.Graphics;

/**
 * Prints a pilot's content page by page (made by Pilot.createPrinter).
 */
public interface StormPrinter {

    /** Sets the size of a page. */
    void setPageSize(int width, int height);

    void setZoom(int zoom);

    /** Lays out the next page; false when there is none left. */
    boolean layoutNextPage();

    /** Prints the page last laid out. */
    void printPage(Graphics g);

    void dispose();
}
