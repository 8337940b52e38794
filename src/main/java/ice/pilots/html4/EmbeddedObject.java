/*
 * Hosts an embedded pilot inside a page box and registers itself as a viewport child of ThePilot
 * when built. An LPilot is sized and painted directly through the painter methods, while any other
 * pilot's component is wrapped in a container from the ComponentFactory. Size queries try the
 * container's preferred size first, then the LPilot's size, then the defaults from setDefaultSize,
 * which start at 10 by 10.
 */
package ice.pilots.html4;

import ice.storm.LPilot;
import ice.storm.Pilot;

import java.awt.Container;
import java.awt.Graphics;

// The class that manages the pilot insertion into the pilot
// tree.
public class EmbeddedObject extends ice.storm.Viewport implements ObjectPainter {

	private ThePilot thePilot;
	private DElement element;
	ComponentFactory componentFactory;
	ObjectBox box;
	private int prefHeight = 10;
	private int prefWidth = 10;
	/**
	 * 0 until the first draw of an LPilot with positive width has asked for reflow; 1 afterwards.
	 */
	private int reflowed;


	EmbeddedObject(DElement element, ThePilot thePilot, String url, ComponentFactory creator) {
		super(url);
		this.element = element;
		this.thePilot = thePilot;
		this.componentFactory = creator;
		thePilot.addViewportChild(this);
	}

	void setDefaultSize(int width, int height) {
		prefWidth = width;
		prefHeight = height;
	}

	/**
	 * Takes the container out of its AWT parent before dropping references, so the component does
	 * not stay on screen.
	 */
	public void dispose() {
		if (container != null) {
			Container parent = container.getParent();
			if (parent != null) {
				parent.remove(container);
			}
		}
		thePilot = null;
		element = null;
		box = null;
		super.dispose();
	}
	

	public void setForeground(java.awt.Color c) {
	}

	public void setBackground(java.awt.Color c) {
	}

	/**
	 * Once a container exists, the factory checks its place in the AWT tree again for the new box.
	 */
	public void setBox(ObjectBox box) { 
		this.box = box;
		if (container != null) {
			componentFactory.checkAwtTree(this, container);
		}
	}

	public ObjectBox getBox() {
		return box;
	}


	public void setPainterSize(int width, int height) {
		if (container != null) {
			container.setSize(width, height);
		} else {
			if (pilot instanceof ice.storm.LPilot) {
				((ice.storm.LPilot)pilot).setSize(width, height);
			}
		}
	}

 
	public int getPrefWidth() {
		if (container != null) {
			java.awt.Dimension d = container.getPreferredSize();
			if (d != null) {
				return d.width;
			}
		} else {
			if (pilot instanceof ice.storm.LPilot) {
				return ((ice.storm.LPilot)pilot).getWidth();
			}
		}
		return prefWidth; 
	}

	public int getPrefHeight() {
		if (container != null) {
			java.awt.Dimension d = container.getPreferredSize();
			if (d != null) {
				return d.height;
			}
		} else {
			if (pilot instanceof ice.storm.LPilot) {
				return ((ice.storm.LPilot)pilot).getHeight();
			}
		}
		return prefHeight;
	}

	/**
	 * box must already be set for an LPilot, because the first draw with a positive width only
	 * requests reflow and repaint so layout picks up the pilot's size; later draws paint the
	 * pilot.
	 */
	public void draw(Graphics g) {
		// Do nothing. AWT has drawn itself if its there....
		if (container != null) {
			if (container.isVisible()) {
				return;
			}
			g.setColor(java.awt.Color.lightGray);
			java.awt.Dimension dim = container.getSize();
			g.drawRect(0,0,dim.width-1,dim.height-1);
		} else {
			if (pilot instanceof LPilot) {
				if (reflowed == 0 && getPrefWidth() > 0) {
					box.reqReflow();
					box.reqRepaint();
					reflowed = 1;
				} else {
					((LPilot)pilot).paint(g);
				}
			}
		}
	}

	/**
	 * An LPilot replaces any current pilot after removePilot; other pilots go to the superclass,
	 * and a resulting component is wrapped once, only while no container exists.
	 */
	public void setPilot(Pilot newPilot) {
		if (newPilot instanceof LPilot) {
			if (pilot != null) {
				removePilot();
			}
			pilot = newPilot;
		} else {
			super.setPilot(newPilot);
			if (pilotComponent != null && container == null) {
				// its an AWT thing. Add it in.
				container = componentFactory.createEmbeddedContainer(this, pilotComponent);
			}
		}
	}


	public Container getContainer() {
		return thePilot.getViewportContainer();
	}

	/**
	 * The cast requires the element to be a DIFrameElement, and the parameter hides the field of
	 * the same name.
	 */
	public void onElementAttrChange(DElement element, DAttr attr) {
		DIFrameElement frame = (DIFrameElement) element;
		frame.doc.pilot.objectPool.setupIFrame((DIFrameElement)element, this);
	}

}
