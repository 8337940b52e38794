package com.belretec.iscl;

import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// A Skin is loosely defined as a collection of images. It can contain placeholders, as well as images.

public class Skin {

	String m_name = null;
	/**
	 * Maps each image name to its Image. Placeholders are only names that SkinManager.populateSkin
	 * turns into images.
	 */
	Hashtable m_imageTable;
	Vector m_imagePlaceholders;
	boolean m_isPreloaded;
	boolean m_autoPreload;
	MediaTracker m_tracker;
	int m_maxWidth = -1;
	int m_maxHeight = -1;

/**************************************************************************************************/
	public Skin(String skinName) {
		// Auto-preload is on by default, so every putImage blocks until the images load.
		this(skinName, true);
	}

/**************************************************************************************************/
	public Skin(String skinName, boolean autoPreload) {
		m_name = skinName;
		m_imageTable = new Hashtable();
		m_imagePlaceholders = new Vector();
		// The Label only serves as the component MediaTracker requires.
		m_tracker = new MediaTracker(new Label());
		// A skin with no images counts as preloaded; putImage clears the flag.
		m_isPreloaded = true;
		setAutoPreload(autoPreload);
	}

/**************************************************************************************************/
	public String getName() {
		return m_name;
	}

/**************************************************************************************************/
	/* if autopreload is turned on, then as soon as putImage is called, its internal MediaTracker
	 * will start loading the images.  Otherwise, they'll be preloaded as a batch when
	 * setAutoPreload(true) is called.
	 */
	public void setAutoPreload(boolean autoPreload) {
		m_autoPreload = autoPreload;

		if (m_autoPreload) {
			try {
				preload();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

/**************************************************************************************************/
	public boolean isAutoPreload() {
		return m_autoPreload;
	}

/**************************************************************************************************/
	/* Begins loading any images in the Skin that have not yet been loaded and waits for them.
	 * This is useful when autoPreloading is set to false.
	 */
	public synchronized void preload() throws InterruptedException {
		Enumeration images = m_imageTable.elements();

		while (images.hasMoreElements()) {
			Image curImg = (Image) images.nextElement();
			// Every image is re-added under ID 0 on each call, so waitForAll also covers images
			// already loaded.
			m_tracker.addImage(curImg, 0);
		}

		try {
			m_tracker.waitForAll();
			// The flag is set only when the wait completes. On an interrupt it stays false, but
			// the sizes are still recorded.
			m_isPreloaded = true;
		} catch (InterruptedException e) {
			throw e;
		} finally {
			recordMaxDimension();
		}
	}

/**************************************************************************************************/
	/* Determines the largest width & height among all images in the skin.
	 * Assumes all images have been loaded or are in the process of being loaded.
	 */
	private void recordMaxDimension() {
		Enumeration images = m_imageTable.elements();

		while (images.hasMoreElements()) {
			Image curImg = (Image) images.nextElement();
			Label dummy = new Label();
			// An image whose size is not yet known reports -1. The maxima start at -1 and only
			// grow, so an empty skin reports -1 and replacing an image never shrinks them.
			int width = curImg.getWidth(dummy);
			int height = curImg.getHeight(dummy);

			if (width > m_maxWidth) {
				m_maxWidth = width;
			}

			if (height > m_maxHeight) {
				m_maxHeight = height;
			}
		}
	}

/**************************************************************************************************/
	public synchronized void putImage(String imgName, Image img) {
		m_imageTable.put(imgName, img);
		// With auto-preload on, this blocks until every image in the skin has loaded.
		m_isPreloaded = false;

		if (m_autoPreload) {
			try {
				preload();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

/**************************************************************************************************/
	public synchronized void addImagePlaceholder(String imgPlaceholder) {
		m_imagePlaceholders.addElement(imgPlaceholder);
	}

/**************************************************************************************************/
	public Enumeration imagePlaceholders() {
		// The enumeration reads the live Vector, so placeholders added while iterating can appear
		// in it.
		return m_imagePlaceholders.elements();
	}

/**************************************************************************************************/
	public synchronized Image getImage(String imgName) {
		return (Image) m_imageTable.get(imgName);
	}

/**************************************************************************************************/
	/* Returns the width of the largest image in the Skin.  Assumes all images have now been loaded.
	 */
	public int getWidth() {
		return m_maxWidth;
	}

/**************************************************************************************************/
	/* Returns the height of the largest image in the Skin.  Assumes all images have now been loaded.
	 */
	public int getHeight() {
		return m_maxHeight;
	}

/**************************************************************************************************/
	public boolean isEmpty() {
		return m_imageTable.isEmpty();
	}

/**************************************************************************************************/
	public synchronized boolean isPreloaded() {
		return m_isPreloaded;
	}

}
