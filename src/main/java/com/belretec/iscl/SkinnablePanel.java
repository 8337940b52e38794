package com.belretec.iscl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Creates a skinnable panel. Any contents maintain their original capabilities.
 **/
public class SkinnablePanel extends Panel implements Skinnable {

  /**
   * Background display modes for setDisplayMode. Only TILE and CENTERED have their own branch in
   * paint, so STRETCH and any other value draw the image once, at its own size, from the top-left.
   */
  public static final int STRETCH = 0;
  public static final int CENTERED = 1;
  public static final int TILE = 2;

  protected static final String BACKGROUND_IMAGE = "background";

  protected Skin m_skin;

  /**
   * The default skin name that will be associated with this component.
   */
  public static final String DEFAULT_SKIN = "defaultPanel";

  /**
   * The panel skin holds any skin information related to the panel. It has a
   * single image placeholder for the background and is populated by the
   * panel's skin manager.
   */
  protected static class PanelSkin extends Skin {
	  private SkinnablePanel panel;
    /**
     * @param skinnablePanel the panel that created the object.
     * @param skinName the name of the skin associated with the object.
     */
    public PanelSkin(SkinnablePanel skinnablePanel, String skinName) {

      super(skinName);
      
      this.panel = skinnablePanel;

      this.panel = skinnablePanel;

      this.addImagePlaceholder(SkinnablePanel.BACKGROUND_IMAGE);

      // Reads the panel's m_skinManager, so setSkinManager must run before any setSkin call, as
      // both constructors do.
      this.panel.m_skinManager.populateSkin(this);
    }
	  
  }  
  
  /** The name of the skin associated with this panel. */
  protected String m_skinName = DEFAULT_SKIN;

  /** The off-screen buffer and the image used to paint the background. */
  private transient Image m_offImg, m_backgroundImage;

  /** The preferred size, if one has been set. */
  private Dimension m_prefSize;

  /** Determines how the background image is painted on the panel. */
  private int m_displayMode = STRETCH;

  /** Determines whether the background of the panel is to be transparent. */
  private boolean m_transparent = true;

  /** Determines whether the object's addNotify() method has been called. */
  private boolean m_isNotified = false;

  /** Determines if this panel uses double buffering. */
  private boolean m_isDoubleBuffered = false;

  /** The skin manager responsible for this object. */
  private SkinManager m_skinManager;

  /** Constant declaring the serial version. */
  static final long serialVersionUID = -38827909901896548L;

  /**
   * Constructs a Panel with no layout and the default skin.
   */
  public SkinnablePanel() {
    super();

    // A null layout leaves each child where its own bounds place it. Use the other constructor to
    // supply a layout.
    super.setLayout( null );

    // Order matters: setSkin builds a PanelSkin that reads the manager set here.
    setSkinManager( SkinManager.getDefaultSkinManager() );
    setSkin( DEFAULT_SKIN );
  }

  /**
   * Constructs a Panel that is skinned according to the given parameters.
   * 
   * @param manager the skin manager associated with this object.
   * @param name the name of the skin to install.
   * @param layoutManager the prefered layout to use within this panel.
   */
  public SkinnablePanel( SkinManager manager, String name,
                         LayoutManager layoutManager ) {
    super();

    super.setLayout( layoutManager );

    setSkinManager( manager );
    setSkin( name );
  }

  /**
   * Sets the skin manager associated with this component. If null is given,
   * the default skin manager is used.
   * 
   * @param manager The SkinnableComponent's manager.
   */
  public void setSkinManager( SkinManager manager ) {
    if ( manager == null ) {
      manager = SkinManager.getDefaultSkinManager();
    }

    m_skinManager = manager;
  }

  /**
   * Returns the skin manager associated with this template.
   * 
   * @return The manager associated with this template.
   */
  public SkinManager getSkinManager() {
    return m_skinManager;
  }

  /**
   * Sets both the skin manager and the skin in one call.
   */
  public void buildSkin( SkinManager manager, String skinName ) {
    m_skinManager = manager;
    setSkinManager( manager );
    m_skinName = skinName;
    setSkin( skinName );
  }

  /**
   * 
   * Assigns the given skin to the panel.
   * 
   * @param skin the name of the skin to use for this component.
   */
  public void setSkin( String skin ) {
    // A null or empty name falls back to DEFAULT_SKIN, so m_skinName is never null after this
    // call.
    if ( skin == null || skin.equals( "" ) ) {
      skin = DEFAULT_SKIN;
    }

    m_skinName = skin;

    // Retrieve the skin items from the manager.
    m_skin = new PanelSkin( this, m_skinName );

    // Assign the background. Any problems with retrieval will be handled by
    // the skin or skin manager.
    setBackgroundImage( m_skin.getImage( BACKGROUND_IMAGE ) );

    repaint();
  }

  /**
   * Returns the skin assigned to this panel.
   * 
   * @return the name of the skin associated with this object.
   */
  public String getSkin() {
    return m_skinName;
  }

  /**
   * Adds a notify on this object and marks the panel as notified, so that
   * double-buffered painting also paints the child components.
   */
  public void addNotify() {
    super.addNotify();
    m_isNotified = true;
  }

  /**
   * Assigns the background image for this panel.
   * 
   * @param backgroundImage the image to be painted on the panel.
   */
  private void setBackgroundImage( Image backgroundImage ) {

    // Double buffering follows the image. A skin with a background turns it on and one without
    // turns it off, overriding any earlier setDoubleBuffered call.
    m_backgroundImage = backgroundImage;
    this.setDoubleBuffered( m_backgroundImage != null );
  }

  /**
   * Sets the mode in which an image is put on the panel.
   * 
   * @param mode the display mode that is used to paint the background image.
   */
  public void setDisplayMode( int mode ) {
    if ( mode == m_displayMode ) {
      return;
    }

    m_displayMode = mode;
    repaint();
  }

  /**
   * Returns the image display mode used by the skinned panel.
   * 
   * @return the int value modeling the background image display mode.
   */
  public int getDisplayMode() {
    return m_displayMode;
  }

  /**
   * Returns the preferred dimensions.
   * 
   * @return the preferred size that was set, or the superclass's preferred
   *         size if none was set.
   */
  public Dimension getPreferredSize() {
    // Returns the stored object itself rather than a copy.
    Dimension size = m_prefSize;
    if ( size == null ) {
      size = super.getPreferredSize();
    }

    return size;
  }

  /**
   * Sets the preferred dimension of the panel display.
   * 
   * @param size the dimensions that the panel is to display.
   */
  public void setPreferredSize( Dimension size ) {

    // Compares references, so a new Dimension with the same values still triggers a relayout and
    // repaint. Passing null restores the superclass size.
    if ( m_prefSize != size ) {
      m_prefSize = size;
      invalidateParent();
      repaint();
    }
  }

  /**
   * Invalidates the parent object. This method invalidates the parent object of
   * the panel in order to do a re-layout. The top-most layout can then update
   * all its children.
   */
  protected void invalidateParent() {
    Component parent = this.getParent();
    if ( parent != null ) {
      parent.invalidate();
    }
  }

  /**
   * Invalidates the image such that it will be recreated during the next paint
   * call to the panel.
   */
  public void invalidate() {
    super.invalidate();
    // Dropping the buffer makes the next paint allocate one that matches the new size.
    m_offImg = null;
  }

  /**
   * Returns whether the panel is double buffered.
   * 
   * @return true if the panel is double buffered, otherwise false
   */
  public boolean isDoubleBuffered() {
    return m_isDoubleBuffered;
  }

  /**
   * Sets whether the panel is drawn normally or buffered before being sent to
   * the screen. By default the panel drawn normally. If an image background is
   * specified, enabling double buffering can reduce flickering.
   * 
   * @param newState true for double buffering, false for normal drawing.
   */
  public void setDoubleBuffered( boolean newState ) {
    m_isDoubleBuffered = newState;
  }

  /**
   * Updates the object's display according to the specified graphics context.
   * 
   * @param g the graphics object used to paint the skinned panel.
   */
  public void update( Graphics g ) {
    // Skips the default clear-then-paint, so the background is not erased before the buffered
    // image covers it.
    paint( g );
  }

  /**
   * Paints the panel. When double buffered, an off-screen image collects all
   * the painting and is then passed to the screen all at once.
   * 
   * @param g The graphics context to handle colors, images and other screen
   *        view tasks.
   */
  public void paint( Graphics g ) {
    if ( isDoubleBuffered() == true ) {

      int w = getSize().width;
      int h = getSize().height;
      // Size optimize -- if the height or width are 0, don't bother
      // painting.
      if ( w <= 0 || h <= 0 ) {
        // A zero-sized panel cannot back an off-screen image, so nothing is drawn.
        return;
      }
      Rectangle clipRect = g.getClipBounds();
      if ( clipRect == null ) {
        clipRect = new Rectangle( 0, 0, w, h );
      }
      // The buffer is reused while it is at least as large as the panel. After the panel shrinks,
      // the larger old buffer is kept and only its top-left w by h region is drawn over.
      if ( m_offImg == null || m_offImg.getHeight( this ) < h
           || m_offImg.getWidth( this ) < w ) {
        m_offImg = createImage( w, h );
      }
      Graphics offScreenG = m_offImg.getGraphics();

      /**
       * If there's no background image, fill with background color. Otherwise,
       * show background image.
       */
      if ( m_backgroundImage != null ) {

        // Check the width and height of the image. If either is not yet known,
        // use the size of this component.
        int imw = m_backgroundImage.getWidth( null );
        int imh = m_backgroundImage.getHeight( null );

        // getWidth returns -1 while the image is still loading. Using the panel size instead keeps
        // the tile divisions below away from zero.
        if ( imw <= 0 ) {
          imw = w;
        }

        if ( imh <= 0 ) {
          imh = h;
        }

        switch ( m_displayMode ) {

          case ( TILE ): {

            // Ceiling division, so a partial last tile is still drawn. For example, w=100 and
            // imw=30 give 3 + 1 = 4 columns, with the last one cut off at the buffer edge.
            int xIter = w / imw + ( w % imw > 0 ? 1 : 0 );
            int yIter = h / imh + ( h % imh > 0 ? 1 : 0 );

            for ( int j = 0; j < yIter; j++ ) {
              for ( int i = 0; i < xIter; i++ ) {
                offScreenG.drawImage( m_backgroundImage, i * imw, j * imh, imw,
                                      imh, this );
              }
            }
            break;
          }

          case ( CENTERED ): {

            offScreenG.setColor( getBackground() );

            // First, cover all sides of the image with the background color.
            int[] xPoints = new int[10];
            // The ten points trace the panel outline, then step in to trace the image rectangle,
            // so the even-odd fill paints only the frame around the image. For example, w=200 and
            // imw=80 leave a hole from x=60 to x=140.
            xPoints[0] = 0;
            xPoints[1] = w;
            xPoints[2] = w;
            xPoints[3] = 0;
            xPoints[4] = 0;
            xPoints[5] = ( w - imw ) / 2;
            xPoints[6] = ( w - imw ) / 2;
            xPoints[7] = ( w + imw ) / 2;
            xPoints[8] = ( w + imw ) / 2;
            xPoints[9] = 0;

            int[] yPoints = new int[10];
            yPoints[0] = 0;
            yPoints[1] = 0;
            yPoints[2] = h;
            yPoints[3] = h;
            yPoints[4] = ( h - imh ) / 2;
            yPoints[5] = ( h - imh ) / 2;
            yPoints[6] = ( h + imh ) / 2;
            yPoints[7] = ( h + imh ) / 2;
            yPoints[8] = ( h - imh ) / 2;
            yPoints[9] = ( h - imh ) / 2;

            offScreenG.fillPolygon( xPoints, yPoints, 10 );

            // Now, the image can be painted.
            offScreenG.setColor( getForeground() );
            // The image is drawn at its own size, centered. When it is larger than the panel the
            // offsets go negative and its edges are cut off.
            offScreenG.drawImage( m_backgroundImage, ( w - imw ) / 2,
                                  ( h - imh ) / 2, imw, imh, this );
            break;
          }

          default: {

            // Draw the image at its own size in the top-left corner.
            offScreenG.drawImage( m_backgroundImage, 0, 0, this );
            break;
          }

        } // end switch, display mode
      }
      else {

        offScreenG.setColor( getBackground() );
        offScreenG.fillRect( 0, 0, w, h );
      }

      // Repaint Each Component, if added
      if ( m_isNotified == true ) {
        // Children are painted only after addNotify, and onto the buffer, so they reach the screen
        // in the same copy.
        try {
          super.paint( offScreenG );
        }
        catch ( Throwable throwable ) {
          // A failure while painting children is printed, and the buffer is still copied to the
          // screen.
          throwable.printStackTrace();
        }
      }

      // Paint the image to the graphics context.
      g.drawImage( m_offImg, 0, 0, this );

      // Only the Graphics is disposed; the buffer itself is kept for the next paint.
      offScreenG.dispose();

    } // end if, double buffered
    else {
      super.paint( g );
    }

  } // end paint()

  /**
   * Both images are transient, so after deserialization the background is empty until setSkin runs
   * again. The double-buffer flag is restored as saved, which gives a plain background-color fill.
   */
  private void writeObject( ObjectOutputStream os )
    throws IOException {

    os.defaultWriteObject();
  }

  /**
   * The object input stream used to restore the object to a specific state.
   * Transient images are not restored.
   */
  private void readObject( ObjectInputStream is )
    throws IOException, ClassNotFoundException {

    is.defaultReadObject();
  }

} // end class SkinnablePanel
