/*
 * A lightweight AWT button whose look comes from four state images that a skin manager supplies.
 * Mouse events drive a small state machine, paint draws the image for the current state, and a
 * release while pressed sends an ActionEvent to the multicast listeners. setSkin builds a
 * ButtonSkin, which fills its image slots through the manager, fills any gaps with fallbacks and
 * preloads them; the images are then copied into fields and the button resizes. The constructor
 * must set the skin manager before the skin, because ButtonSkin reads the owner's manager while it
 * is being built.
 */
package com.belretec.iscl;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SkinnableButton  
	extends LightweightBase 
	implements Skinnable 
{

	//-------------------------------------------------
	//	inner class ButtonSkin
	//-------------------------------------------------
	
	protected static final String HIGHLIGHTED_IMAGE = "highlighted";
	protected static final String PRESSED_IMAGE = "pressed";
	protected static final String NORMAL_IMAGE = "normal";
	protected static final String DISABLED_IMAGE = "disabled";
	
	/**
	 * Registers the four image names, asks the owner's skin manager to fill them, then runs
	 * validateImages so each slot holds an image. setSkin creates it, and it needs
	 * owner.m_skinManager to be set beforehand.
	 */
	protected static class ButtonSkin 
		extends Skin 
	{
		private SkinnableButton owner;
		
		// currently, 4 images
		// 
		// normal
		// highlighted
		// pressed
		// disabled
		
		public ButtonSkin(SkinnableButton owner, String name) {
			super(name);
			this.owner = owner;
			this.owner = owner;
			
			// The placeholders are registered before populateSkin so the manager sees which image
			// names this skin expects.
			super.addImagePlaceholder(NORMAL_IMAGE);
			super.addImagePlaceholder(HIGHLIGHTED_IMAGE);
			super.addImagePlaceholder(PRESSED_IMAGE);
			super.addImagePlaceholder(DISABLED_IMAGE);
			
			// populate the skins
			owner.m_skinManager.populateSkin(this);
			validateImages();
		}
		
		// called after populating skins to make sure that
		// there's at least one valid image that we can use.
		private void validateImages() {
			Image normal 		= super.getImage(NORMAL_IMAGE);
			Image highlighted 	= super.getImage(HIGHLIGHTED_IMAGE);
			Image pressed 		= super.getImage(PRESSED_IMAGE);
			Image disabled 		= super.getImage(DISABLED_IMAGE);
			
			// Fallback chain: a missing normal image becomes the manager's empty image,
			// highlighted falls back to normal, and pressed falls back to highlighted. For
			// example, a skin that supplies only normal ends with all three slots sharing that one
			// image.
			if (normal == null) {
				normal = owner.m_skinManager.getEmptyImage();
			}
			
			if (highlighted == null) {
				highlighted = normal;
			}
			
			if (pressed == null) {
				pressed = highlighted;
			}
			
			// The disabled image is only derived when a normal image exists, so if getEmptyImage
			// also returned null, disabled stays null.
			if ((disabled == null) && (normal != null)) {
				Toolkit tk = Toolkit.getDefaultToolkit();
				ImageFilter imageFilter = new GrayscaleImageFilter();
				
				// derive a grayed-out image from the normal one
				disabled = tk.createImage(new FilteredImageSource(
					normal.getSource(), imageFilter));
			}
			
			// Auto-preload is switched off around the four puts, and one explicit preload runs
			// after them before it is switched back on.
			super.setAutoPreload(false);
			
			// put the legal images... may reuse some. Fine.
			super.putImage(NORMAL_IMAGE, normal);
			super.putImage(HIGHLIGHTED_IMAGE, highlighted);
			super.putImage(PRESSED_IMAGE, pressed);
			super.putImage(DISABLED_IMAGE, disabled);
			
			// An interrupted preload is only printed, so construction of the skin still completes.
			try {
				super.preload();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			super.setAutoPreload(true);
		}
	}

	//-------------------------------------------------
	//	ivars and constants
	//-------------------------------------------------

	protected String m_skinName = "defaultButton";
	protected Skin m_skin;

	// possible button states
	protected static final int HIGHLIGHTED 		= 0;
	protected static final int PRESSED  		= 1;
	protected static final int NORMAL  			= 2;
	protected static final int DISABLED 		= 3;
	protected static final int OFF_PRESSED		= 4;
	
	protected int m_state = NORMAL;

	/**
	 * These are transient copies of the skin's images. Default deserialization leaves them null,
	 * and paint draws no image while m_normalImage is null.
	 */
	private transient Image m_highlightedImage;
	private transient Image m_pressedImage;
	private transient Image m_normalImage;
	private transient Image m_disabledImage;

	// padding for label inside button
	private static final	int TEXT_XPAD = 12;
	private static final	int TEXT_YPAD	= 8;
	

	// normal stuff... listeners, size, main label, etc.
	private ActionListener m_actionListeners;
	private Dimension m_prefSize;
	/**
	 * A counter shared by all instances that gives default names SkinnableButton0,
	 * SkinnableButton1 and so on.
	 */
	private static int count = 0;

	private String m_actionCommand;
	private String m_label;
	private boolean m_showingLabel = false;
	protected SkinManager m_skinManager;

	// class version for serialization
	static final long serialVersionUID = -146310521661485274L;

	// some constants...
	public static final String DEFAULT_SKIN = "defaultButton";

	//-------------------------------------------------
	// ctors
	//-------------------------------------------------
	public SkinnableButton() {
		this(new StringBuffer("SkinnableButton").append(count++).toString(), 
			SkinManager.getDefaultSkinManager(), DEFAULT_SKIN);
	}

	/**
	 * The order matters: setSkin builds a ButtonSkin that reads m_skinManager.
	 */
	public SkinnableButton(String name, SkinManager skinManager, String skin) {
		setName(name);
		setSkinManager(skinManager);
		setSkin(skin);
	}

	public void setSkinManager(SkinManager skinManager) {
		// A null manager is replaced by the default one, so m_skinManager is never left null by
		// this setter.
		if (skinManager == null) {
			skinManager = SkinManager.getDefaultSkinManager();
		}
		
		m_skinManager = skinManager;
	}
	
	public SkinManager getSkinManager() {
		return m_skinManager;
	}

	public void setSkin(String skinName) {
		// A null or empty name selects DEFAULT_SKIN.
		if ((skinName == null) || skinName.equals("")) {
			skinName = DEFAULT_SKIN;
		}
		
		m_skinName = skinName;
		// Each call builds a fresh skin. Its images are copied into fields so that paint does not
		// look them up on every repaint.
		m_skin = new ButtonSkin(this, skinName);
		setNormalImage(m_skin.getImage(NORMAL_IMAGE));
		setHighlightedImage(m_skin.getImage(HIGHLIGHTED_IMAGE));
		setPressedImage(m_skin.getImage(PRESSED_IMAGE));
		setDisabledImage(m_skin.getImage(DISABLED_IMAGE));
		sizeToFit();
		invalidate();
		repaint();
	}

	private void sizeToFit() {
		// Resizing happens only once the component is displayable. A computed size with zero or
		// negative width or height leaves the size unchanged.
		if (isDisplayable()) {
			Dimension d = figureMySize(getGraphics());
			
			if ((d.width > 0) && (d.height > 0)) {
				setSize(d.width, d.height);
				invalidate();
				repaint();
			}
		}
	}

	protected Dimension figureMySize(Graphics g) {
		int	w;
		int	h;
		
		// The skin's own size is used only when the skin is non-empty and preloaded; otherwise the
		// size comes from the label. Example: a label 40 px wide with ascent 11 and descent 3
		// gives 52 x 22.
		if (!m_skin.isEmpty() && m_skin.isPreloaded()) {
			w = m_skin.getWidth();
			h = m_skin.getHeight();
		}
		else {
			FontMetrics fm = getFontMetrics(getFont());
			w = fm.stringWidth(getLabel()) + TEXT_XPAD;
			h = fm.getMaxAscent() + fm.getMaxDescent() + TEXT_YPAD;
		}
		
		return new Dimension(w, h);
	}

	public String getSkin() {
		return m_skin.getName();
	}

	public String getActionCommand() {
		// Returns the explicit command if one is set; otherwise it uses getLabel, which falls back
		// to the component name.
		String command = m_actionCommand;
		
		if (command == null) {
			command = getLabel();
		}
		
		if (command == null) {
			command = "";
		}
		
		return command;
	}

	public void setActionCommand(String s) {
		m_actionCommand = s;
	}

	public void setLabel(String s) {
		// sizeToFit repaints only when it actually resizes, so a label change on a button that is
		// not displayable changes no size.
		m_label = s;
		sizeToFit();
	}

	public String getLabel() {
		String s = m_label;
		
		if (s == null) {
			s = getName();
		}
		
		if (s == null) {
			s = "";
		}
		
		return s;
	}

	public void setShowingLabel(boolean state) {
		if (state != m_showingLabel) {
			m_showingLabel = state;
			repaint();
		}
	}

	public boolean isShowingLabel() {
		return m_showingLabel;
	}

	public void addActionListener(ActionListener a) {
		// no duplicate checking for now
		m_actionListeners = AWTEventMulticaster.add(m_actionListeners, a);
	}

	public void removeActionListener(ActionListener l) {
		m_actionListeners = AWTEventMulticaster.remove(m_actionListeners, l);
	}

	private void setHighlightedImage(Image image) {
		m_highlightedImage = image;
	}

	private void setPressedImage(Image image) {
		m_pressedImage = image;
	}

	private void setNormalImage(Image image) {
		m_normalImage = image;
	}

	private void setDisabledImage(Image image) {
		m_disabledImage = image;
	}

	public void setEnabled(boolean b) {
		// Only an actual change is handled. Enabling always resets the state to NORMAL, wherever
		// the pointer is.
		if (isEnabled() != b) {
			super.setEnabled(b);
			setState(b ? NORMAL : DISABLED);
		}
	}

	private int getState() {
		return m_state;
	}

	private void setState(int state) {
		// Repaints only on a real state change.
		if (m_state != state) {
			m_state = state;
			repaint();
		}
	}

	/**
	 * DISABLED and the other states not listed here are ignored by all four mouse handlers, so a
	 * disabled button never changes its look on mouse events and never fires.
	 */
	private void mouseEntered() 
	{
		if(getState() == OFF_PRESSED)
		{
			setState(PRESSED);
		}
		else if (getState() == NORMAL)
		{
			setState(HIGHLIGHTED);
		}
	}

	private void mouseExited() 
	{
		if(getState() == HIGHLIGHTED)
		{
			setState(NORMAL);
		}
		else if (getState() == PRESSED)
		{
			setState(OFF_PRESSED);
		}
	}

	private void mousePressed() 
	{
		if(getState() == HIGHLIGHTED)
		{
			setState(PRESSED);
		}
	}

	private void mouseReleased() {
		// The action fires only when the release happens in PRESSED, meaning the pointer is
		// inside. A release in OFF_PRESSED cancels the press.
		if (getState() == PRESSED) 
		{
			setState(HIGHLIGHTED);
			postActionEvent();
		}
		else if(getState() == OFF_PRESSED)
		{
			setState(NORMAL);
		}
			
	}

	private void postActionEvent() {
		// No event object is built when there are no listeners.
		if (m_actionListeners != null) {
			ActionEvent a = null;
			
			a = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
				    getActionCommand());
				    
			m_actionListeners.actionPerformed(a);
		}
	}

	public void processMouseEvent(MouseEvent e) {
		// The superclass handling runs first, then the button's state is updated.
		super.processMouseEvent(e);
		switch (e.getID()) { 
			case MouseEvent.MOUSE_PRESSED :
				mousePressed();
			break;

			case MouseEvent.MOUSE_RELEASED :
				mouseReleased();
			break;

			case MouseEvent.MOUSE_ENTERED :
				mouseEntered();
			break;

			case MouseEvent.MOUSE_EXITED :
				mouseExited();
			break;
		} // switch
	}

	public void update(Graphics g) {
		// The button paints directly without clearing its area first.
		paint(g);
	}

	public void paint(Graphics g) {
		int w = getSize().width;
		int h = getSize().height;
		
		// Each image is scaled to the button's current size. Without a normal image, only the
		// label (if enabled) is drawn.
		if (m_normalImage != null) 
		{
			switch (getState()) {
				case NORMAL :
				case OFF_PRESSED :
					g.drawImage(m_normalImage, 0, 0, w, h, this);
				break;

				case HIGHLIGHTED :
					g.drawImage(m_highlightedImage, 0, 0, w, h, this);
				break;

				case PRESSED :
					g.drawImage(m_pressedImage, 0, 0, w, h, this);
				break;

				case DISABLED :
					g.drawImage(m_disabledImage, 0, 0, w, h, this);
				break;

				default :
					System.out.println(getClass().getName() + " invalid state!!!");
			}
		}
		
		if (m_showingLabel) {
			drawLabel(g);
		}
	}

	/**
	 * Prints an image's size, or -1, -1 when the image is null.
	 */
	private void showImageDetails(String name, Image image) {
		int w = -1;
		int h = -1;
		if (image != null) {
			w = image.getWidth(this);
			h = image.getHeight(this);
		}
		
		System.out.println("Button " + getActionCommand() + ":: " + name
		    + " image is " + image + " " + w + ", " + h);
	}

	/**
	 * Centres the label: x = (w - textWidth) / 2 and baseline = (h + ascent - descent) / 2.
	 * Example: w=100, text 40 gives x=30; h=30, ascent 12, descent 4 gives y=19.
	 */
	public void drawLabel(Graphics g) {
		FontMetrics fm = getFontMetrics(getFont());
		int w = getSize().width;
		int h = getSize().height;
		
		if (getState() != DISABLED) {
			g.setColor(getForeground());
		}
		else {
			// gray the label for disabled buttons: average of
			// background and foreground, reduced to a gray level
			Color bg = getBackground();
			Color fg = getForeground();

			int r = (bg.getRed() + fg.getRed()) / 2;
			int b = (bg.getGreen() + fg.getGreen()) / 2;
			int gr = (bg.getBlue() + fg.getBlue()) / 2;
			// Example: a background of (200,200,200) and a foreground of (0,0,0) average to 100
			// per channel, so the gray level is 100.
			r = gr = b = (r + b + gr) / 3;
			
			g.setColor(new Color(r, gr, b));
		}

		g.setFont(getFont());
		g.drawString(getLabel(), (w - fm.stringWidth(getLabel())) / 2,
		    (h + fm.getMaxAscent() - fm.getMaxDescent()) / 2);
	}

	/**
	 * Draws a two-pixel bevel over the background fill. It is light at top-left and dark at
	 * bottom-right, and these are swapped when PRESSED; the label is drawn last.
	 */
	public void drawButton(Graphics g) {
		int w = getSize().width;
		int h = getSize().height;

		g.setColor(getBackground());

		g.fillRect(0, 0, w, h);
		g.setColor((getState() == PRESSED) ? Color.black : Color.white);
		g.drawLine(0, 0, 0, h - 1);
		g.drawLine(0, 0, w - 1, 0);
		g.setColor((getState() == PRESSED) ? Color.black : Color.lightGray);
		g.drawLine(1, 1, 1, h - 2);
		g.drawLine(1, 1, w - 2, 1);
		g.setColor((getState() == PRESSED) ? Color.white : Color.black);
		g.drawLine(1, h - 1, w - 1, h - 1);
		g.drawLine(w - 1, 0, w - 1, h - 1);
		g.setColor((getState() == PRESSED) ? Color.lightGray : Color.black);
		g.drawLine(2, h - 2, w - 2, h - 2);
		g.drawLine(w - 2, 0, w - 2, h - 2);

		drawLabel(g);
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Default serialization only, so the transient image fields are not written.
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) 
		throws IOException, ClassNotFoundException 
	{
		in.defaultReadObject();
	}
} // class
