/*
 * Paints an AWT Image inside an ObjectBox and acts as that image's ImageObserver, so the toolkit's
 * loading callbacks drive layout and repainting. Once setBox has attached a box, imageUpdate
 * invalidates it (and optionally reflows it) when dimensions arrive, fires a LOAD DOMEvent on the
 * box's node when the whole image is ready, and requests repaints for animation frames.
 * paintedImage keeps the last fully available image, so that after setImage swaps sources the old
 * picture is drawn under the new one while the new one loads. A failed load turns draw into a
 * small red-cross placeholder.
 */
package ice.pilots.html4;

import ice.util.Defs;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

class ImageObjectPainter implements ObjectPainter, ImageObserver {
    private ObjectBox box;
    private Image image;
	private Image paintedImage;
    /**
     * -1 means the dimension is not known yet; the getters query the image lazily and fall back to
     * 10 until it is.
     */
    private int prefWidth = -1, prefHeight = -1;
    private boolean broken = false;
    private boolean loaded = false;

    private int painterWidth = -1;
    private int painterHeight = -1;

    /**
     * Reflow on size arrival is on by default and is turned off only when the system property is
     * true.
     */
    private static boolean reflowOnImages = !Defs.sysPropertyBoolean("ice.pilots.html4.doNotReflowOnImages",false);

    ImageObjectPainter(Image image) {
        this.image = image;
    }

    void setImage(Image image) {
        this.image = image;
        broken = false;
        loaded = false;
        prefWidth = -1;
        prefHeight = -1;
        // prepareImage returns true only when the image is already fully loaded; then a synthetic
        // size-and-ALLBITS update runs at once, because no further callback may arrive to fire the
        // load event.
        if (Toolkit.getDefaultToolkit().prepareImage(image,-1,-1,this)) {
			paintedImage = image;
			if (box != null) {
				imageUpdate(image, WIDTH | HEIGHT | ALLBITS, 0, 0, -1, -1);
			}
        }
        if (box != null) {
            box.reqRepaint();
        }
    }

    public void dispose() {
    }

    public void setBox(ObjectBox box) {
        this.box = box;
        // A box attached after the image finished loading would otherwise never see the ALLBITS
        // callback, so the load event is replayed here once, guarded by loaded.
        if (box != null && !loaded && image != null && Toolkit.getDefaultToolkit().prepareImage(image,-1,-1,this)) {
            imageUpdate(image, ALLBITS, 0, 0, -1, -1);
        }
    }
    public ObjectBox getBox() {
        return this.box;
    }

    public void setPainterSize(int w, int h) {
        painterWidth = w;
        painterHeight = h;
    }

    public int getPrefWidth() {
        if (image != null && prefWidth < 0) {
            prefWidth = image.getWidth(this);
        }
        return prefWidth < 0 ? 10 : prefWidth;
    }

    public int getPrefHeight() {
        if (image != null && prefHeight < 0) {
            prefHeight = image.getHeight(this);
        }
        return prefHeight < 0 ? 10 : prefHeight;
    }

    public void setForeground(Color c) {}
    public void setBackground(Color c) {}

    public void draw(Graphics g) {
        if (image == null || broken) {
            g.setColor(Color.white);
            g.fillRect(0,0,9,9);
            // The placeholder is a 9x9 white square with a red cross, framed by a sunken gray
            // rectangle only when a positive painter size is known.
            if (painterWidth > 0 && painterHeight > 0) {
                g.setColor(Color.gray);
                g.draw3DRect(0,0,painterWidth-1,painterHeight-1,false);
            }
            g.setColor(Color.red);
            g.drawLine(2,2,7,7);
            g.drawLine(2,7,7,2);
            return;
        }
        if (paintedImage != null && paintedImage != image) {
            // The previous image is drawn first as a backdrop while the new one loads, scaled
            // whenever the painter size differs from the preferred size (which includes a
            // preferred size still at -1). Its null observer means it triggers no callbacks.
            if (painterWidth >= 0 && painterHeight >= 0 && (painterWidth != prefWidth || painterHeight != prefHeight)) {
                g.drawImage(paintedImage,0,0,painterWidth,painterHeight,null);
            } else {
                g.drawImage(paintedImage,0,0,null);
            }
        }
        if (painterWidth >= 0 && painterHeight >= 0 && (painterWidth != prefWidth || painterHeight != prefHeight)) {
            g.drawImage(image, 0, 0, painterWidth, painterHeight, this); 
        } else {
            g.drawImage(image,0,0,this);
        }
    }

    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        try {
			CSSBox box = this.box;
			// Returning false tells the toolkit to stop sending updates. Updates for a replaced
			// image, or arriving before a box is attached, are ignored but still followed until
			// the load ends or fails.
			if (img != image || box == null) {
				if ((infoflags & (ABORT | ERROR | ALLBITS)) != 0) {
					return false;
				}
				return true;
			}

			if ((infoflags & (ABORT | ERROR)) != 0) {
				broken = true;
				return false;
			}
			if ((infoflags & (HEIGHT | WIDTH)) != 0) {
				// Re-check the preferred sizes for the image.
				if ((prefWidth < 0 || prefHeight < 0) && !loaded) {
					box.invalidate();
					if (reflowOnImages) {
						box.reqReflow();
					}
				}
			}
			if ((infoflags & ALLBITS) != 0) {
				DNode node = box.getNode();
				if (node != null) {
					DOMEvent loadEvent = new DOMEvent(DOMEvent.LOAD,node);
					node.doc.processEvent(loadEvent);
				}
				loaded = true;
				box.reqRepaint();
				paintedImage = image;
				return false;
			}
			// Animated images report each frame here; the 50 ms sleep blocks the notifying thread
			// to throttle repaints, and a repaint is requested only when the layout enables image
			// animation.
			if ((infoflags & FRAMEBITS) != 0) {
				try {  // Slow the repaint rate down.
					Thread.sleep(50);
				} catch (Exception e) {
				}
				loaded = true;
				paintedImage = image;
				if (box.cssLayout.imageAnimation) {
					box.reqRepaint();
				}
			}
		} catch (Exception e) {
			return false;
		}
        return true;
    }


    // DAttr Listener methods:
    public void onElementAttrChange(DElement el, DAttr attr) {
		// Reload the image when its source changes; a new width or height is only laid out again.
		if (attr.nameId == 102) {
			// A null result from the pool keeps the current image and its state.
			Image im = el.doc.pilot.objectPool.loadImage(attr.getValue());
			if (im != null) {
				setImage(im);
			}
		}
    }

}
