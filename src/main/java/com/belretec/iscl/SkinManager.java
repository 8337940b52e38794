package com.belretec.iscl;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

// SkinManager loads the images of Skin objects.  Each Skin consists of a directory of images,
// looked up as /<package>/<skinPack>/<skin name>/<placeholder name><suffix>.  An image is
// searched for, in order:
//  1. through the class loader of the reference object, if one has been set
//  2. through the class loader of the SkinManager
//  3. on the classpath, relative to the SkinManager class
//  4. under the local directory, if one has been set
public class SkinManager {

	//-- static members ----------------------------------------------------

	private static final String DEFAULT = "default";

	// The shared default SkinManager.
	private static SkinManager s_defaultSkinManager = null;

	//-- non-static members ------------------------------------------------

	// Enumerates Skins' file suffixes, in order of precedence (i.e. preference).
	Vector m_imageSuffixList;

	/**
	 * Uses the skin pack named "default" and no reference object.
	 */
	public SkinManager() {
		this(DEFAULT);
	}

	public SkinManager(String skinPack) {
		m_skinPack = skinPack;
		// Only ".gif" is tried. A suffix added earlier in the list would be tried first.
		initImageSuffixList();
	}

	// The directory where skins are stored locally. A JAR file is not considered a directory.
	String m_dir = "";

	// The package path under which skins are stored.
	String m_package = "com/belretec/skins";

	// The SkinPack being referenced
	String m_skinPack;

	// Object that any resources are relative to. Its class loader is the first one used to
	// load skins.
	Object m_objRef;

/******************************************************************************/
	public SkinManager(Object referer) {
		this(DEFAULT);
		// This object's class loader is searched before the SkinManager's own.
		m_objRef = referer;
	}

/******************************************************************************/
	public SkinManager(String skinPack, Object referer) {
		this(skinPack);
		m_objRef = referer;
	}

/******************************************************************************/
	public void setResourceReference(Object referer) {
		m_objRef = referer;
	}

/******************************************************************************/
	public void setDirectory(String dir) {
		m_dir = dir;
	}

/******************************************************************************/
	public String getDirectory() {
		return m_dir;
	}

/******************************************************************************/
	public void setPackage(String pkg) {
		m_package = pkg;
	}

/******************************************************************************/
	public String getPackage() {
		return m_package;
	}

/******************************************************************************/
	public void setSkinPack(String skinPack) {
		m_skinPack = skinPack;
	}

/******************************************************************************/
	public String getSkinPack() {
		return m_skinPack;
	}

/******************************************************************************/
	public Image getEmptyImage() {
		// A 1x1 image whose single pixel is 0, which is fully transparent in the default RGB
		// model.
		int w = 1;
		int h = 1;
		int[] pix = new int[1];
		MemoryImageSource modSrc = new MemoryImageSource(w, h, pix, 0, w);

		return Toolkit.getDefaultToolkit().createImage(modSrc);
	}

/******************************************************************************/
	private void initImageSuffixList() {
		m_imageSuffixList = new Vector();
		m_imageSuffixList.addElement(".gif");
	}

/**************************************************************************************************/
	// Get the shared SkinManager for use by default.
	public static SkinManager getDefaultSkinManager() {

		// Created on the first call, then the same instance is returned every time.
		if (s_defaultSkinManager == null) {
			s_defaultSkinManager = new SkinManager(DEFAULT);
		}

		return s_defaultSkinManager;
	}

/**************************************************************************************************/
	// Loads images given a Skin with a bunch of image placeholders.
	public void populateSkin(Skin skin) {
		// Holds the skin's monitor, so Skin's synchronized methods on other threads wait until
		// population ends.
		synchronized (skin) {
			boolean autoPreload = skin.isAutoPreload();

			// Turning auto-preload off stops each putImage from blocking, and all images load in
			// one preload batch instead.
			skin.setAutoPreload(false);

			for (Enumeration e = skin.imagePlaceholders(); e.hasMoreElements();) {
				String imgName = (String) e.nextElement();
				populateImage(imgName, skin);
			}

			try {
				skin.preload();
			} catch (InterruptedException e) {
				// squash it and move on
			}

			// Restoring true calls preload again, which returns quickly because the images are
			// already loaded.
			skin.setAutoPreload(autoPreload);
		}
	}

/**************************************************************************************************/
	// Given the filename of an image (excluding suffix), this loads it, first trying to hit it on
	// the classpath, then by opening a file on the local filesystem.
	private void populateImage(String imageName, Skin skin) {
		Image image = null;

		synchronized (m_imageSuffixList) {
			// The first suffix that yields an image wins, and later suffixes are not tried.
			for (Enumeration imageSuffixes = m_imageSuffixList.elements(); imageSuffixes.hasMoreElements();) {
				String imageSuf = (String) imageSuffixes.nextElement();
				String fileName = new StringBuffer(String.valueOf(imageName)).append(imageSuf).toString();
				image = loadImage(skin.getName(), fileName);

				if (image != null) {
					break;
				}
			}
		}

		// if "image" is still null, skin will still let you query for it by name and get back null.
		if (image != null) {
			// A placeholder with no image found is left out, so getImage returns null for it.
			skin.putImage(imageName, image);
		}
	}

/******************************************************************************/
	// Retrieve an image given the name of the skin and its filename, or null if it isn't found.
	private Image loadImage(String skinName, String fileName) {
		Image image = null;

		// First try and load it via class loading.
		if (m_objRef != null) {
			image = loadImageFromClassLoader(skinName, fileName, m_objRef);
		}
		if (image == null) {
			image = loadImageFromClassLoader(skinName, fileName, this);
		}

		// Then see if it is to be found on the classpath (e.g. inside a jar file).
		if (image == null) {
			image = loadImageFromClasspath(skinName, fileName);
		}

		// Then try to load it off the local filesystem.
		if (image == null) {
			image = loadImageFromFilesystem(skinName, fileName);
		}

		return image;
	}

/******************************************************************************/
	// Just send back a string with the file name, not to be confused with ClassLoader.getResource()
	private String getFileName(String skinName, String fileName) {
		// Add the skin name to the fileName
		if ((m_dir != null) && (!m_dir.equals(""))) {
			return new StringBuffer(String.valueOf(m_dir)).append(getResourceName(skinName, fileName)).toString();
		} else {
			return null;
		}
	}

/******************************************************************************/
	// Just send back a string with the resource name, not to be confused with ClassLoader.getResource()
	private String getResourceName(String skinName, String fileName) {
		// For example, skin "a" and file "b.gif" under the default package and pack give
		// "/com/belretec/skins/default/a/b.gif".
		return new StringBuffer("/").append(m_package).append("/").append(m_skinPack).append("/").append(skinName).append("/").append(fileName).toString();
	}

/******************************************************************************/
	// Load up the image as a resource.
	// From InputStream -> ByteArrayOutputStream -> byte[] -> Image.
	private Image loadImageFromClasspath(String skinName, String fileName) {
		Image image = null;

		// Add the skin name to the fileName
		String resourceName = getResourceName(skinName, fileName);
		InputStream rawstream = null;

		// Try to load the resource relative to this class.
		rawstream = getClass().getResourceAsStream(resourceName);

		if (rawstream != null) {
			image = createImage(rawstream);
		}

		return image;
	}

/******************************************************************************/
	private Image loadImageFromClassLoader(String skinName, String fileName, Object referencepoint) {
		Image image = null;

		// Add the skin name to the fileName
		String resourceName = getResourceName(skinName, fileName);
		// Classes loaded by the bootstrap loader return null here, so this source is skipped for
		// them.
		ClassLoader classLoader = referencepoint.getClass().getClassLoader();
		InputStream rawstream = null;

		if (classLoader != null) {
			// Class loader names are absolute without the leading '/'.
			rawstream = classLoader.getResourceAsStream(resourceName.substring(1));
		}

		if (rawstream != null) {
			image = createImage(rawstream);
		}

		return image;
	}

/******************************************************************************/
	// Load up the skin data from the local filesystem.
	private Image loadImageFromFilesystem(String skinName, String fileName) {
		Image image = null;

		// Skip if no custom Skin directory has been specified
		String name = getFileName(skinName, fileName);

		if (name == null) {
			return null;
		}

		try {
			// A missing or unreadable file throws an IOException, and the result stays null.
			image = createImage(new FileInputStream(name));
		} catch (IOException e) {
			// squash it and move on
		}

		return image;
	}

/******************************************************************************/
	// Now that we have the resource via an InputStream, read it fully in order to build an image up.
	private Image createImage(InputStream rawstream) {
		Image image = null;

		if (rawstream != null) {
			InputStream instr = new BufferedInputStream(rawstream);
			ByteArrayOutputStream outstr = new ByteArrayOutputStream();
			byte buffer[] = new byte[4096];

			try {
				int count;
				// read returns -1 at end of stream. A zero-byte read is written as nothing, and
				// the whole resource is buffered in memory.
				while ((count = instr.read(buffer)) >= 0) {
					outstr.write(buffer, 0, count);
				}
				// The Toolkit decodes later, so a non-null image here can still fail while the
				// skin preloads.
				image = Toolkit.getDefaultToolkit().createImage(outstr.toByteArray());
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					instr.close();
				} catch (IOException e) {
					// squash it and move on
				}
			}

		}

		return image;
	}

}
