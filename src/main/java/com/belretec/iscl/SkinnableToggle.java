/*
 * A two-state AWT button that toggles on each mouse press and draws itself from images supplied by
 * a named skin. setSkin builds a ToggleSkin through the current SkinManager, which fills in any
 * missing images, and then copies the released, pressed and disabled images into fields that
 * paint() reads. When there is no released image, paint() falls back to a hand-drawn bevel with a
 * centred label. Each press flips the state, repaints and sends one ActionEvent to the multicast
 * listener chain.
 */
package com.belretec.iscl;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.FilteredImageSource;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SkinnableToggle extends LightweightBase implements Skinnable {
	
	protected Skin m_skin;
	protected static final String RELEASED_IMAGE = "released";
	protected static final String PRESSED_IMAGE = "pressed";
	protected static final String DISABLED_IMAGE = "disabled";
	public static final String DEFAULT_SKIN = "defaultToggle";
	
	protected String m_skinName = DEFAULT_SKIN;
	protected boolean m_state = false;    
	/**
	 * Transient, so after deserialization these stay null until setSkin runs again, and paint()
	 * draws the bevel meanwhile.
	 */
	private transient Image m_releasedImage, m_pressedImage, m_disabledImage;
   
	/**
	 * Padding added around the label text when the skin gives no usable image, e.g. a 50x15 text
	 * box becomes 62x23.
	 */
	private static final int TEXT_XPAD = 12;
	private static final int TEXT_YPAD = 8;
   
	private ActionListener m_actionListeners;
	private Dimension m_prefSize;
	private static int count = 0;
	private String m_actionCommand;
	private String m_label;
	private boolean m_showingLabel;
	private SkinManager m_skinManager;
   
	/**
	 * Skin that registers the three image keys, has the manager load them, then makes sure each
	 * key ends up with an image.
	 */
	protected static class ToggleSkin extends Skin {
		private SkinnableToggle owner;
      
		public ToggleSkin(SkinnableToggle toggle, String skinName) {
			super(skinName);
			owner = toggle;
			// add the known image file names to be looked for and loaded.
			super.addImagePlaceholder(SkinnableToggle.DISABLED_IMAGE);
			super.addImagePlaceholder(SkinnableToggle.PRESSED_IMAGE);
			super.addImagePlaceholder(SkinnableToggle.RELEASED_IMAGE);
         
			// Needs owner.m_skinManager to be set already, since the images come from the manager.
			toggle.m_skinManager.populateSkin(this);
			// do some sanity checking and fix up the skin, if necessary
			validateImages();
		}

		private void validateImages() {
			Image releasedImage, pressedImage, disabledImage;
        
			// will have loaded the images by this point, but they
			// might be null
			releasedImage = super.getImage(SkinnableToggle.RELEASED_IMAGE);
			pressedImage = super.getImage(SkinnableToggle.PRESSED_IMAGE);
			disabledImage = super.getImage(SkinnableToggle.DISABLED_IMAGE);
        
			// left the released image null
			if (releasedImage == null) {
				// The manager's empty image stands in, so paint() and sizing have something to
				// work with.
				releasedImage = owner.m_skinManager.getEmptyImage();
			}
        
			// left out the pressed image. arbitrarily make it have the
			// same image as the released one
			if (pressedImage == null) {
				pressedImage = releasedImage;
			}
        
			// left out the disabled one. generate it automatically from the
			// released image
			if (disabledImage == null && releasedImage != null) {
				Toolkit tk = Toolkit.getDefaultToolkit();
				GrayscaleImageFilter filter = new GrayscaleImageFilter();
				disabledImage = tk.createImage(new FilteredImageSource(
						releasedImage.getSource(), filter));
			}
        
			// now apply all the settings to the skin
			super.setAutoPreload(false);
         
			super.putImage(SkinnableToggle.RELEASED_IMAGE, releasedImage);
			super.putImage(SkinnableToggle.PRESSED_IMAGE, pressedImage);
			super.putImage(SkinnableToggle.DISABLED_IMAGE, disabledImage);
      
			try {
				super.preload();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
         
			super.setAutoPreload(true);
		}
	}

   // Constructors

	public SkinnableToggle() {
		// Numbers unnamed toggles in creation order: SkinnableToggle0, SkinnableToggle1, and so
		// on.
		this("SkinnableToggle" + (count++), DEFAULT_SKIN);
	}

	public SkinnableToggle(String name) {
		this(name, DEFAULT_SKIN);
	}

	public SkinnableToggle(String name, String skinName) {
		m_actionCommand = m_label = null;
		m_showingLabel = false;
         
		// the skin manager has to be in place before the first setSkin() call,
		// since building the skin asks it for the images
		setSkinManager(null);
      
		setName(name);
		// setSkinManager above already built a skin from the initial DEFAULT_SKIN name, and this
		// call rebuilds it with the requested one.
		setSkin(skinName);
		super.setFont(new Font("Dialog", Font.PLAIN, 12));
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}
	
	public void setSkinManager(SkinManager newManager) {
		if (newManager == null) {
			newManager = SkinManager.getDefaultSkinManager();
		}
      
		m_skinManager = newManager;
		// Switching managers rebuilds the current skin, so the images come from the new manager.
		setSkin(m_skinName);
	}
	
	public SkinManager getSkinManager() {
		return m_skinManager;
	}

	public void setSkin(String skinName) {
		// fall back to the default skin when no name is given
		if (skinName == null || skinName.equals("")) {
			skinName = DEFAULT_SKIN;
		}
      
		m_skinName = skinName;
		// Builds a fresh skin on every call, even when the name has not changed.
		m_skin = new ToggleSkin(this, skinName);
   
		setReleasedImage(m_skin.getImage(RELEASED_IMAGE));
		setPressedImage(m_skin.getImage(PRESSED_IMAGE));
		setDisabledImage(m_skin.getImage(DISABLED_IMAGE));
      
		sizeToFit();
		invalidate();
		repaint();
	}
	
	/**
	 * Resizes only once the component is displayable, and only when both sides of the figured size
	 * are positive.
	 */
	private void sizeToFit() {
		if (this.isDisplayable()) {
			Dimension d = figureMySize(this.getGraphics());

			if (d.width > 0 && d.height > 0) {
				this.setSize(d.width, d.height);
				this.invalidate();
				this.repaint();
			}
		}
	}

	/**
	 * Sizes from the label text when the skin is empty or not preloaded, and otherwise from the
	 * image for the current state. Image.getWidth/getHeight return -1 while the size is still
	 * unknown, and sizeToFit then skips the resize.
	 */
	protected Dimension figureMySize(Graphics g) {
		Dimension d = null;
		int w = 0;
		int h = 0;
      
		if (m_skin.isEmpty() || !m_skin.isPreloaded()) {
			// simple: just in case the skin didn't pan out
			int textWidth, textHeight;
			FontMetrics fm = getFontMetrics(getFont());
			textWidth = fm.stringWidth(getLabel());
			textHeight = fm.getMaxAscent() + fm.getMaxDescent();

			w = textWidth + TEXT_XPAD;
			h = textHeight + TEXT_YPAD;
		} else {
			// size based on whatever is in place
			Image img;
			Image state = null;
        
			if (getState()) {
				state = this.m_pressedImage;
			} else {
				state = this.m_releasedImage;
			}
         
			img = state;
         
			w = img.getWidth(this);
			h = img.getHeight(this);
		}
      
		d = new Dimension(w, h);
      
		return d;
	}
	
	public String getSkin() {
		return m_skin.getName();
	}
	
	public String getActionCommand() {
		// Falls back to the label, which itself falls back to the component name and then to "".
		return (m_actionCommand == null ? getLabel() : m_actionCommand);
	}
	
	public void setActionCommand(String actionCommand) {
		m_actionCommand = actionCommand;
	}
	
	public void setLabel(String label) {
		m_label = label;
	}

	public String getLabel() {
		String label = m_label;
      
		if (label == null) {
			label = getName();
		}
      
		if (label == null) {
			label = "";
		}
      
		return label;
	}
   
	/**
	 * Changes the look only; no ActionEvent is fired, unlike a mouse press.
	 */
	public void setState(boolean b) {
		if (b != m_state) {
			m_state = b;
			repaint();
		}
	}
   
	public boolean getState() {
		return m_state;
	}
	
	public void setShowingLabel(boolean b) {
		if (b != m_showingLabel) {
			m_showingLabel = b;
			repaint();
		}
	}

	public boolean isShowingLabel() {
		return m_showingLabel;
	}
	
	public synchronized void addActionListener(ActionListener l) {
		m_actionListeners = AWTEventMulticaster.add(m_actionListeners, l);
	}
  
	public synchronized void removeActionListener(ActionListener l) {
		m_actionListeners = AWTEventMulticaster.remove(m_actionListeners, l);
	}
	
	protected void setPressedImage(Image img) {
		m_pressedImage = img;
	}
	
	protected void setReleasedImage(Image img) {
		m_releasedImage = img;
	}
	
	protected void setDisabledImage(Image img) {
		m_disabledImage = img;
	}
	
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		repaint();
	}
   
	/**
	 * Disabled toggles return before super, so mouse listeners and the toggle logic both see
	 * nothing.
	 */
	public void processMouseEvent(MouseEvent evt) {
		if (!isEnabled()) {
			return;
		}
		super.processMouseEvent(evt);
      
		// Only presses count: a press while released sets the state and fires, and a press while
		// set clears it and fires. Releases and clicks are ignored.
		if (evt.getID() == MouseEvent.MOUSE_PRESSED) {
			if (!m_state) {
				m_state = true;
				repaint();
      
				if (m_actionListeners != null) {
					m_actionListeners.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand()));
				}
	            return;
	        }
	
			m_state = false;
			repaint();
			
			if (m_actionListeners != null) {
				m_actionListeners.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand()));
			}
		}
	}
  
   
	/**
	 * Goes straight to paint, which covers the whole area with a stretched image or a filled
	 * rectangle.
	 */
	public void update(Graphics g) {
		paint(g);
	}
	
	public void paint(Graphics g) {
		if (m_releasedImage != null) {
			int width, height;
			width = getSize().width;
			height = getSize().height;
            
			if (!isEnabled()) {
				// The pressed and disabled images fall back to the released image if they are
				// null.
				Image disabled = (m_disabledImage == null ? m_releasedImage : m_disabledImage);
				// Every state image is stretched to the current component size, not drawn at its
				// own size.
				g.drawImage(disabled, 0, 0, width, height, this);
			} else if (!m_state) {
				g.drawImage(m_releasedImage, 0, 0, width, height, this);
			} else {
				Image pressed = (m_pressedImage == null ? m_releasedImage : m_pressedImage);
				g.drawImage(pressed, 0, 0, width, height, this);
			}
            
			if (m_showingLabel) {
				drawLabel(g);
			}
      
			return;
		}
         
		// Without a released image the bevel is drawn instead, and it always shows the label.
		drawButton(g);
	}

	public void drawLabel(Graphics g) {
		FontMetrics fm = getFontMetrics(getFont());
       
		int width = getSize().width;
		int height = getSize().height;
    
		// draw the label
		if (isEnabled()) {
			g.setColor(getForeground());
		} else {
			Color bg = getBackground();
			Color fg = getForeground();
			// Averages background and foreground per channel, then averages the three channels
			// into one grey. For example, a (192,192,192) background with a black foreground gives
			// 96+96+96 = 288, then 288/3 = 96.
			int dimmed = (bg.getRed() + fg.getRed()) / 2 + (bg.getBlue() + fg.getBlue()) / 2 + (bg.getGreen() + fg.getGreen()) / 2;
			dimmed /= 3;
			g.setColor(new Color(dimmed, dimmed, dimmed));
		}
    
		g.setFont(getFont());
		// Centres the text horizontally, and vertically by baseline. With height 23, ascent 12 and
		// descent 3, y = (23+12-3)/2 = 16.
		g.drawString(getLabel(), (width - fm.stringWidth(getLabel())) / 2, (height + fm.getMaxAscent() - fm.getMaxDescent()) / 2);
	}
      
	public void drawButton(Graphics g) {
		int width = getSize().width;
		int height = getSize().height;
    
		g.setColor(getBackground());
		g.fillRect(0, 0, width, height);
    
		// When enabled, the lines are light on the top and left and dark on the bottom and right,
		// so the toggle looks raised; a pressed state swaps the colours so it looks sunk. When
		// disabled, only the flat fill is drawn.
		if (isEnabled()) {
			g.setColor(m_state ? Color.black : Color.white);
			g.drawLine(0, 0, 0, height - 1);
			g.drawLine(0, 0, width - 1, 0);
         
			g.setColor(m_state ? Color.black : Color.lightGray);
			g.drawLine(1, 1, 1, height - 2);
			g.drawLine(1, 1, width - 2, 1);
         
			g.setColor(m_state ? Color.white : Color.black);
			g.drawLine(1, height - 1, width - 1, height - 1);
			g.drawLine(width - 1, 0, width - 1, height - 1);
         
			g.setColor(m_state ? Color.lightGray : Color.black);
			g.drawLine(2, height - 2, width - 2, height - 2);
			g.drawLine(width - 2, 0, width - 2, height - 2);
		}
      
		drawLabel(g);
	}
	
	static final long serialVersionUID = 4668336083922299142L;

	/**
	 * Default serialization only; nothing rebuilds the transient images afterwards.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}
}
