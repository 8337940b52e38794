package com.belretec.iscl;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;

/**
 * A skinnable label.
 *
 * @see Skin
 *
 */
public class SkinnableLabel extends Canvas implements Skinnable {

	/**
	 * The <i>CENTER</i> position.
	 */
	public static final int CENTER	= 0;
	
	/** 
	 * The <i>RIGHT</i> position.
	 */
	public static final int RIGHT	= 1; 

	/**
	 * The <i>LEFT</i> position.
	 */
	public static final int LEFT	= 2;  
	    
	/** 
	 * The <i>STRETCH</i> mode.
	 */
	public static final int STRETCH	= 3; 
    
	/** 
	 * The <i>TILE</i> mode.
	 */
	public static final int TILE	= 4; 

	/** 
	 * The <i>BACKGROUND_IMAGE</i> skin key.
	 */
	public static final String BACKGROUND_IMAGE = "background";
	    
	/** 
	 * The <i>m_skin</i> variable.
	 */
	protected Skin m_skin;    
    
	/** 
	 * The <i>LabelSkin</i> class.
	 */
	protected static class LabelSkin extends Skin {
		
		/**
		 * The label whose skin manager populates this skin. The constructor reads
		 * outer.m_skinManager, so it must be set before any LabelSkin is built.
		 */
		private SkinnableLabel outer;
		
		/** 
		 * The <i>LabelSkin</i> constructor.
		 */
		public LabelSkin( SkinnableLabel outer, String skin ) {
			super( skin );
			this.outer = outer;
			//Define property types
			addImagePlaceholder( BACKGROUND_IMAGE );
			// The background placeholder is declared first, so the skin manager sees that key when
			// it fills this skin.
			outer.m_skinManager.populateSkin( this );
		}
	}
    
	/**
	 * The <i>m_skinName</i> variable.
	 */
	protected String m_skinName = DEFAULT_SKIN;
	
	/**
	 * The <i>DEFAULT_SKIN</i> attribute.
	 */
	public static final String DEFAULT_SKIN  = "defaultLabel";
    
	private transient Image m_backgroundImage;
	private Dimension m_prefSize;
	private String m_text;
	private int    m_alignment;
	private boolean m_transparent = true;
	private int    m_indent;
	private int    m_displayMode = TILE;
	private SkinManager m_skinManager;

	/**
	 * Fixed so that serialized labels stay readable while the class changes compatibly.
	 */
	static final long serialVersionUID =-3301935023653523198L;

	/**
	 * Creates a SkinnableLabel.
	 */
	public SkinnableLabel () {
		// Empty text, the default skin and LEFT alignment.
		this("",DEFAULT_SKIN,LEFT);
	}

	/**
	 * Creates a SkinnableLabel containing a string.
	 *
	 * @param text  The test of the label. If <i>text</i> is null, the class name is used.
	 */
	public SkinnableLabel (String text) {
		this(text,DEFAULT_SKIN,LEFT);
	}

	/**
	 * Creates a SkinnableLabel containing a string and a skin.
	 *
	 * @param text  The test of the label. If <i>text</i> is null, the class name is used.
	 * @param skinName The name of the skin.
	 */
	public SkinnableLabel(String text, String skinName) {
		this(text,skinName,LEFT);
	}

	/**
	 * Creates a SkinnableLabel.
	 *
	 * @param text   The test of the label. If <i>text</i> is null, the class name is used.
	 * @param skinName   The name of the skin.
	 * @param alignment  The label's alignment.
	 * @see          SkinnableLabel
	 */
	public SkinnableLabel (String text,String skinName, int alignment) {
		// This call must come first. setSkinManager itself calls setSkin, and LabelSkin reads
		// m_skinManager. A null argument selects the default manager.
		this.setSkinManager(null);
		// setSkinManager built a skin from the field default DEFAULT_SKIN. This replaces it with
		// the requested skin.
		this.setSkin(skinName);
		this.setText(text);
		// Every label built here starts with Dialog, plain, 12 point, whatever the skin.
		super.setFont(new Font("Dialog",Font.PLAIN,12));
		// m_alignment starts at 0, which is CENTER, so passing CENTER leaves the field as it is
		// and skips the repaint.
		this.setAlignment(alignment);
		this.m_indent = 0;
	}

	/**
	 * Sets the <i>SkinManager</i> to be used to manage this object.
	 * @param sm The new <i>SkinManager</i>
	 * @see  SkinManager
	 */
	public void setSkinManager(SkinManager sm) {
		if( sm == null )
			sm = SkinManager.getDefaultSkinManager();
		// The current skin name is applied again, so the skin is rebuilt through the new manager.
		m_skinManager = sm;
        //Reset the skinName, using the new <i>SkinManager<i>
        setSkin(m_skinName);
	}

	/**
	 * Gets the <i>SkinManager<i> used to manage this component.
	 * @see  SkinManager
	 */
	public SkinManager getSkinManager() {
		return m_skinManager;
	}    

	/**
	 * Creates a SkinnableLabel containing an image.
	 *
	 * @param image  The background image
	 */
	public SkinnableLabel(Image image) {
		this("",image,LEFT);
	}

	/**
	 * Creates a SkinnableLabel with a text and a background image.
	 * 
	 * @param text   The test of the label. If <i>text</i> is null, the class name is used.
	 * @param image  The background image
	 */
	public SkinnableLabel (String text, Image image) {
		this(text,image, LEFT);
	}

	/**
	 * No skin manager or skin is assigned here. The background comes only from the image argument.
	 */
	public SkinnableLabel (String text, Image image, int alignment) {
		this.setText(text);
		this.setBackgroundImage(image);
		this.setAlignment(alignment);
		this.m_indent = 0;
	}

	/**
	 * Sets the the label's skin.
	 *
	 * @param skinName  The new skin for this label.
	 * @see  Skinnable
	 */
	public void setSkin( String skinName ) {
		// After this, m_skinName is never null or empty.
		if( skinName == null || skinName.equals("") ) {
			skinName = DEFAULT_SKIN;
		}
		m_skinName = skinName;
		// A new LabelSkin is built on every call, even for the same name. Its background replaces
		// any image set earlier.
		m_skin = new LabelSkin( this, skinName );
		setBackgroundImage( m_skin.getImage( BACKGROUND_IMAGE ) );
		// The preferred size can come from the skin size, so the parent must lay out again.
		invalidateParent();
		repaint();
	}
    
	private void invalidateParent() {
		//Force re-layout, parent may need to change depending
		//on the background size
		Container parent = getParent();
		if( parent != null ) {
			parent.invalidate();
		}
	}

	/**
	 * Gets the skin name used for this label.
	 *
	 * @see  Skinnable
	 */
	public String getSkin() {
		return m_skin.getName();
	}    

	private void setBackgroundImage (Image image) {
		m_backgroundImage = image;
	}

	/**
	 * Sets the text alignment. This setting determines from which side the text is indented,
	 * when the size of the panel is wider than the text string. <p>
	 *
	 * The constants are defined in SkinnableLabel: <br>
	 * <li>    SkinnableLabel.CENTER <br>
	 * <li>    SkinnableLabel.RIGHT <br>
	 * <li>    SkinnableLabel.LEFT
	 *         (DEFAULT)
	 *
	 * @param      align  Specify the label alignment.
	 * @see        SkinnableLabel
	 */ 
	public void setAlignment(int align) {
		// Values other than CENTER, RIGHT and LEFT are stored as given. paint rewrites them to
		// LEFT.
		if (align != m_alignment) {
			m_alignment = align;
			repaint();
		}
	}

	/**
	 * Gets the label alignment.
	 */
	public int getAlignment() {
		return m_alignment;
	}

	/**
	 * Sets the test of the label.
	 * If <i>text</i> is null, the class name is used.
	 * @param        label  Text of the label.
	 */
	public void setText(String label) {
		// A null becomes the runtime class name, e.g. "com.belretec.iscl.SkinnableLabel", or a
		// subclass's name.
		if (label == null)
			label = getClass().getName();
		m_text = label;
		repaint();
	}
    
	/**
	 * Gets the text of the value.
	 */
	public String getText() {
		return m_text;
	}

	/****** DEFINES HOW TO TREAT THE BACKGROUND IMAGE **************/
	/**
	 * Sets the mode used to present the background image
	 * @param mode  The image display mode:
                        TILE (default):  The background image is tiled over the panel
			STRETCH: The background image is resized, in order to fill completely the panel
	 */
	public void setDisplayMode(int mode) {
		// Only STRETCH is treated specially. TILE and any unknown value both draw tiles.
		if (mode != m_displayMode) {
			m_displayMode = mode;
			repaint();
		}
	}
	/** 
	 * Gets the background image mode 
	 */
	public int getDisplayMode() {
		return m_displayMode;
	}

	/*************** TRANSPARENT **************************************/
	/** 
	 * Sets the <i>transparent</i> property.
	 * @param transp  the new value of the property
	 */
	public void setTransparent(boolean transp) {
		if (m_transparent != transp) {
			m_transparent = transp;
			repaint();
		}
	}
    
	/**
	 * Returns the value of the <i>transparent</i> property. 
	 */ 
	public boolean isTransparent() {
		return m_transparent;
	}

	/**
	 * Returns the preferred size of the label.
	 */
	public Dimension getPreferredSize() {
		Dimension prefSize;
		// An explicit size wins and is returned without copying, so callers share the Dimension
		// passed to setPreferredSize.
		if( (prefSize=m_prefSize) == null ) {
			int prefWidth,prefHeight;
			// The skin size is used only when the skin is non-empty and preloaded. Otherwise the
			// size comes from the text: 60 px of text with indent 5 gives width 65, and the height
			// is max ascent plus max descent.
			if( m_skin != null && !m_skin.isEmpty() && m_skin.isPreloaded() ) {
				prefWidth = m_skin.getWidth();
				prefHeight = m_skin.getHeight();
			} else {
				FontMetrics fontM = getFontMetrics(getFont());
				prefWidth = fontM.stringWidth(getText())+m_indent;
				prefHeight = fontM.getMaxAscent()+fontM.getMaxDescent();
			}
			prefSize = new Dimension( prefWidth, prefHeight );
		}
		return prefSize;
	}

	/**
	 * Sets the preferred size for the label.
	 *
	 * Setting the preffered size to <I>null<I> restores 
	 * the default behaviour (based on the skin or the text)
	 */
	public void setPreferredSize( Dimension prefSize ) {
		// References are compared, so an equal but distinct Dimension still triggers a relayout,
		// while passing the same object again does nothing.
		if( m_prefSize != prefSize ) {
			m_prefSize = prefSize;
			invalidateParent();
			repaint();
		}
	}

	/**
	 * Gets the indent pixels.
	 */
	public int getIndent() {
		return m_indent;
	}

	/**
	 * Sets the indent pixels.
	 */ 
	public void setIndent(int indent) {
		// Negative indents are clamped to 0.
		if (indent <= 0)
			m_indent = 0;
		else
			m_indent = indent;

		// The preferred width includes the indent, so the parent lays out again. No repaint is
		// requested here.
		Component parent;
		if ((parent = getParent()) != null) {
			parent.invalidate();
		}
	}

	/**
	 * Paints the label without clearing the background first.
	 * 
	 * @param g  The graphic context
	 */
	public void update( Graphics g ) {
		// Skipping the default clear leaves no blank frame between clearing and painting.
		paint(g);
	}
    
	/**
	 * Paints the label's background and then draws the label.
	 */
	public void paint(Graphics g) {
		Graphics textGraphics;
		int      width    = getSize().width;
		int      height   = getSize().height;
		Graphics myGraphics = g;
		// The background is composed off screen at the current size, then copied onto g in one
		// drawImage.
		Image    img      = createImage(width,height);
		Graphics gr       = img.getGraphics();
	
		// -------------- Background Image -----------------------------
		// Drawn into gr, the background buffer
		if (m_backgroundImage != null) {
			switch (m_displayMode) {
			case STRETCH:
				//----------- STRETCH MODE --------------------------------    
				// Set the size of the background image to the actual size of the item
				gr.drawImage(m_backgroundImage,0,0,width,height,this);
				break;
			default:
				//----------- TILE MODE -----------------------------------
				// Draw the background image as tiles.
				int w = m_backgroundImage.getWidth(null);
				int h = m_backgroundImage.getHeight(null);
				int col,row,left,x,y,numCols,numRows,remainder;
				// A size not yet known is reported as -1. A 40 by 40 tile is used instead.
				if (w <= 0)
					w = 40;
				if (h <= 0)
					h = 40;
			
				// Rounds up so that partial tiles fill the edge. Width 100 with tile 40 gives 2
				// columns plus remainder 20, so 3 columns, and the last one is clipped.
				numCols = width/w;
				remainder = width%w;
				numCols += (remainder>0 ? 1:0);
			
				numRows = height/h;
				remainder = height%h;
				numRows += (remainder>0 ? 1:0);
			
				x = 0;
				y = 0;
				// left never changes, so every row starts at x = 0.
				left = 0;
				for (row=0;row<numRows;row++) {
					x = left;
					for (col=0;col<numCols;col++) {
						// Each tile is drawn at w by h, so an image of unknown size is scaled to
						// 40 by 40.
						gr.drawImage(m_backgroundImage,x,y,w,h,this);
						x += w;
					}
					y += h;
				}
				break;
			}
		} 	

		gr.dispose();
		// Only the background goes through the buffer. The text is drawn straight onto g.
		myGraphics.drawImage(img,0,0,null);
		textGraphics = myGraphics;

		FontMetrics fontM = getFontMetrics(this.getFont());
		textGraphics.setColor(this.getForeground());
		textGraphics.setFont(this.getFont());

		// Baseline y = (height + ascent - descent) / 2 centres the glyph box. With height 30,
		// ascent 14 and descent 4, (30+14-4)/2 = 20.
		switch (m_alignment) {
		case RIGHT:
			// The text's right edge sits m_indent pixels from the right border.
			textGraphics.drawString(getText(),width-fontM.stringWidth(getText())-m_indent,(height+fontM.getMaxAscent()-fontM.getMaxDescent())/2);
			break;
		case LEFT:
			textGraphics.drawString(getText(),m_indent,(height+fontM.getMaxAscent()-fontM.getMaxDescent())/2);
			break;
		case CENTER:
			// CENTER ignores the indent.
			textGraphics.drawString(getText(),(width-fontM.stringWidth(getText()))/2,(height+fontM.getMaxAscent()-fontM.getMaxDescent())/2);
			break;
		default:
			// An unknown alignment is stored as LEFT, so later paints take the LEFT branch. No
			// repaint is requested.
			m_alignment = LEFT;
			textGraphics.drawString(getText(),m_indent,(height+fontM.getMaxAscent()-fontM.getMaxDescent())/2);
			break;
		}
	}

	/**
	 * m_backgroundImage is transient, so it is not written.
	 */
	private void writeObject(java.io.ObjectOutputStream o) throws IOException {
		// Since I have only one transient variable, default behavior is OK.
		o.defaultWriteObject(); 
	}

	/**
	 * The background image comes back null. Nothing in this method reloads it.
	 */
	private void readObject(java.io.ObjectInputStream o)throws IOException, ClassNotFoundException {
		// Default behavior is ok.
		o.defaultReadObject();  
	}

}
