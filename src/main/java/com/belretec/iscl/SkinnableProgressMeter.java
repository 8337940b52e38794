package com.belretec.iscl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Creates a skinnable progress meter that fills in the direction set by
 * setDirection() according to its percentage.
 **/
public class SkinnableProgressMeter extends LightweightBase implements Skinnable {

	public static final int LEFT_TO_RIGHT = 0;
	public static final int RIGHT_TO_LEFT = 1;
	public static final int TOP_TO_BOTTOM = 2;
	public static final int BOTTOM_TO_TOP = 3;

	protected Skin m_skin;

	protected static class ProgressMeterSkin extends Skin {
		private SkinnableProgressMeter meter;

		public ProgressMeterSkin(SkinnableProgressMeter skinnableMeter, String skinName) {

			super(skinName);

			this.meter = skinnableMeter;

			this.meter = skinnableMeter;

			super.addImagePlaceholder(SkinnableProgressMeter.BACKGROUND_IMAGE);
			super.addImagePlaceholder(SkinnableProgressMeter.PROGRESS_IMAGE);

			this.meter.m_skinManager.populateSkin(this);
		}

	}

	/**
	 * The default skin name that will be associated with this component.
	 */
	public static final String DEFAULT_SKIN = "defaultProgressMeter";

	protected String m_skinName = DEFAULT_SKIN;

	private int m_percentage;
	private int m_direction = LEFT_TO_RIGHT;

	public static final String BACKGROUND_IMAGE = "background";
	public static final String PROGRESS_IMAGE = "progress";

	private Image m_backgroundImage;
	private Image m_progressImage;

	/** The skin manager associated with this object. */
	protected SkinManager m_skinManager;

	/**
	 * Constant declaring the serial version.
	 */
	static final long serialVersionUID = 6319590038972036403L;

	public SkinnableProgressMeter() {
		this(DEFAULT_SKIN);
	}

	public SkinnableProgressMeter(String name) {
		super();

		// m_skinName already holds DEFAULT_SKIN from its initializer, so this loads the default
		// skin before setSkin(name) loads the requested one.
		setSkinManager(null);
		setSkin(name);
	}

	/**
	 * Sets the skin manager and reloads the current skin from it. If null is
	 * given, the default skin manager is used.
	 * 
	 * @param manager the skin manager used by this object.
	 */
	public void setSkinManager(SkinManager manager) {

		if (null == manager) {
			manager = SkinManager.getDefaultSkinManager();
		}

		m_skinManager = manager;
		// Reloads the current skin, because ProgressMeterSkin fetches its images from
		// m_skinManager.
		setSkin(m_skinName);
	}

	/**
	 * Returns the skin manager used by this object.
	 * 
	 * @return the object's currently used skin manager.
	 */
	public SkinManager getSkinManager() {
		return m_skinManager;
	}

	/**
	 * 
	 * Retrieves the images associated with the named skin. A null or empty
	 * name selects the default skin.
	 * 
	 * @param name the name of the skin to fetch.
	 */
	public synchronized void setSkin(String name) {

		if (null == name || name.equals("")) {
			name = DEFAULT_SKIN;
		}

		m_skinName = name;
		// The skin reads m_skinManager, so the manager must be set first.
		m_skin = new ProgressMeterSkin(this, m_skinName);

		// Assign the background. Any problems with retrieval will
		// be handled by the skin or skin manager.
		setBackgroundImage(m_skin.getImage(BACKGROUND_IMAGE));
		// Assign the progress image.
		setProgressImage(m_skin.getImage(PROGRESS_IMAGE));

		repaint();
	}

	/**
	 * Sizes the meter to its background image.
	 */
	public void sizeToFit() {
		setSize(figureMySize(getGraphics()));
	}

	/**
	 * 
	 * Returns the size of the background image.
	 * 
	 * @return the dimensions suggested for the meter.
	 */
	protected Dimension figureMySize(Graphics g) {
		// Without a background image the current size is kept. getWidth and getHeight return -1
		// while it is still loading.
		if (m_backgroundImage == null) {
			return getSize();
		}
		int maxX = m_backgroundImage.getWidth(this);
		int maxY = m_backgroundImage.getHeight(this);
		return new Dimension(maxX, maxY);
	}

	/**
	 * Returns the name of the skin in use.
	 * 
	 * @return the name of the currently installed skin
	 */
	public synchronized String getSkin() {
		return m_skin.getName();
	}

	/**
	 * 
	 * Assigns the background image for this meter.
	 * 
	 * @param backgroundImage the image for this meter to use as its background
	 *        display.
	 */
	private void setBackgroundImage(Image backgroundImage) {
		m_backgroundImage = backgroundImage;
	}

	/**
	 * 
	 * Assigns the progress image for this meter.
	 * 
	 * @param progressImage the image for this meter to use as its progress
	 *        display.
	 */
	private void setProgressImage(Image progressImage) {
		m_progressImage = progressImage;
	}

	public int getPercentage() {
		return m_percentage;
	}

	public void setPercentage(int percent) {
		// Clamps to 0..100: -5 stores 0 and 150 stores 100.
		if (percent < 0) {
			percent = 0;
		}
		else if (percent > 100) {
			percent = 100;
		}

		m_percentage = percent;
		repaint();
	}

	public int getDirection() {
		return m_direction;
	}

	public void setDirection(int direction) {
		// Values outside 0..3 are ignored and the direction stays unchanged.
		if (0 > direction || 3 < direction) {
			return;
		}

		m_direction = direction;
		invalidate();
		repaint();
	}

	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		// Paints at the preferred size, not the actual size, with a new off-screen image on each
		// call.
		int w = getPreferredSize().width;
		int h = getPreferredSize().height;
		int imgXOrigin = 0, imgYOrigin = 0;

		Image offImg = createImage( w, h );
		Graphics offScreenG = offImg.getGraphics();

		// Without a background image a beveled border is drawn: dark lines on the top and left,
		// light lines on the bottom and right.
		if (m_backgroundImage == null) {
			offScreenG.setColor(Color.black);
			offScreenG.drawLine(0, 0, 0, h - 1);
			offScreenG.drawLine(0, 0, w - 1, 0);
			offScreenG.drawLine(1, 1, 1, h - 2);
			offScreenG.drawLine(1, 1, w - 2, 1);

			// Draw the right and bottom lines for a 3D look
			offScreenG.setColor(Color.white);
			offScreenG.drawLine(1, h - 1, w - 1, h - 1);
			offScreenG.drawLine(w - 1, 0, w - 1, h - 1);
			offScreenG.setColor(Color.lightGray);
			offScreenG.drawLine(2, h - 2, w - 2, h - 2);
			offScreenG.drawLine(w - 2, 0, w - 2, h - 2);
		}

		// Only draw the background if background and progress images exist.
		if (m_progressImage != null && m_backgroundImage != null) {
			// Calculate the current location of the image.
			imgXOrigin = ((w - m_backgroundImage.getWidth(this)) / 2);
			imgYOrigin = ((h - m_backgroundImage.getHeight(this)) / 2);

			// Now, we're going to clip the whole set of instructions to the originally
			// painted area.
			offScreenG.setClip(g.getClip());
			offScreenG.setColor(getBackground());
			offScreenG.fillRect(0, 0, w, h);

			// This paints the background image.
			offScreenG.drawImage(m_backgroundImage, imgXOrigin, imgYOrigin, this);
		}

		// Now, we set up the clip for where the coloring should occur, covering
		// the filled part of the meter.
		switch (m_direction) {
			// Unknown directions fall through to LEFT_TO_RIGHT.
			default :
			case (LEFT_TO_RIGHT) :
				// Multiplying before dividing keeps precision: w=200 at 25% gives a 50-pixel clip,
				// and w=199 at 33% gives 65.
				offScreenG.setClip(0, 0, w * m_percentage / 100, h);
				break;

			case (RIGHT_TO_LEFT) :
				// The same width measured from the right: w=200 at 25% starts the clip at x=150.
				offScreenG.setClip(w - w * m_percentage / 100, 0, w, h);
				break;

			case (TOP_TO_BOTTOM) :
				offScreenG.setClip(0, 0, w, h * m_percentage / 100);
				break;

			case (BOTTOM_TO_TOP) :
				offScreenG.setClip(0, h - h * m_percentage / 100, w, h);
				break;
		}

		if (m_backgroundImage == null) {
			offScreenG.setColor(getForeground());
			// Fills the clipped share in the foreground color, covering the border inside that
			// share.
			offScreenG.fillRect(0, 0, w, h);
		}
		else if (m_progressImage != null) {
			// This paints the progress image.
			offScreenG.drawImage(m_progressImage, imgXOrigin, imgYOrigin, this);
		}
		else {
			// This paints the background image in the filled area.
			offScreenG.drawImage(m_backgroundImage, imgXOrigin, imgYOrigin, this);
		}

		// Paint the image to the graphics context.
		g.drawImage( offImg, 0, 0, this );

		// Only the Graphics is disposed; the off-screen image is dropped after each paint.
		offScreenG.dispose();

	} // end paint()

	private void writeObject( ObjectOutputStream os )
		throws IOException {

		os.defaultWriteObject();
	}

	/**
	 * The object input stream used to restore the object to a specific state.
	 */
	private void readObject( ObjectInputStream is )
		throws IOException, ClassNotFoundException {

		is.defaultReadObject();
	}
}
