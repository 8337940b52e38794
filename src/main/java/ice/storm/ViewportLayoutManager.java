/*
 * Lets an AWT container hand its layout to a Viewport. On each layout pass, the container's whole
 * current size is passed to viewportLayout with the origin at 0,0.
 */
package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

/**
 * Layout manager that delegates layout of the container to the Viewport.
 **/
public class ViewportLayoutManager implements LayoutManager {

    private Viewport viewport;

    public ViewportLayoutManager(Viewport viewport) {
	this.viewport = viewport;
    }

    public void addLayoutComponent(String name, Component comp) {
    }
    
    public void removeLayoutComponent(Component comp) {
    }

    /**
     * Fixed at 100 by 100 regardless of the container's children; the minimum size is the same.
     */
    public Dimension preferredLayoutSize(Container parent) {
	return new Dimension(100, 100);
    }

    public Dimension minimumLayoutSize(Container parent) {
	return new Dimension(100, 100);
    }

    public void layoutContainer(Container parent) {
	// Holding the AWT tree lock keeps the size read and the viewport layout in step with changes
	// to the component tree.
	synchronized (parent.getTreeLock()) {
	    Dimension size = parent.getSize();
	    viewport.viewportLayout(0, 0, size.width, size.height);
	}
    }

}
