package com.belretec.iscl;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Vector;

/**
 * A skinnable panel that shows one of its components at a time. Each component is a tab, added
 * with add(label, component); the labels are drawn as a strip of tabs along the top. Adding a tab
 * or clicking it selects its component. Whenever a tab is added, removed or selected, the property
 * "tab changed" is fired with the Integer index of the selected tab as the new value.
 **/
public class SkinnableTabbedPanel extends SkinnablePanel {

  /** The image placeholders of a tab, drawn stretched to the tab's size. */
  protected static final String TAB_IMAGE = "tab";
  protected static final String SELECTED_TAB_IMAGE = "tabSelected";

  /** The property fired when the selection changes or a tab is added or removed. */
  public static final String TAB_CHANGED = "tab changed";

  /** Space between a tab's label and its sides. */
  private static final int TAB_XPAD = 8;
  private static final int TAB_YPAD = 6;

  /** The tab images. Set by setSkin, which the superclass constructor already calls. */
  private transient Skin m_tabSkin;

  /** The tab labels, in the order of the components. */
  private Vector m_labels = new Vector();

  /** The index of the selected component, -1 while there is none. */
  private int m_selected = -1;

  private boolean m_tabsVisible = true;

  /**
   * Listeners hear only "tab changed", not the bound properties every component fires (e.g.
   * "background").
   */
  private PropertyChangeSupport m_changeSupport = new PropertyChangeSupport( this );

  static final long serialVersionUID = 4102279931716224370L;

  public SkinnableTabbedPanel() {
    super();
    enableEvents( AWTEvent.MOUSE_EVENT_MASK );
  }

  /**
   * Loads the panel background and the tab images of the named skin.
   */
  public void setSkin( String skin ) {
    super.setSkin( skin );

    m_tabSkin = new Skin( getSkin() );
    m_tabSkin.addImagePlaceholder( TAB_IMAGE );
    m_tabSkin.addImagePlaceholder( SELECTED_TAB_IMAGE );
    getSkinManager().populateSkin( m_tabSkin );
    invalidate();
  }

  public void addPropertyChangeListener( PropertyChangeListener listener ) {
    m_changeSupport.addPropertyChangeListener( listener );
  }

  public void removePropertyChangeListener( PropertyChangeListener listener ) {
    m_changeSupport.removePropertyChangeListener( listener );
  }

  /**
   * Every add ends here; a String constraint is the tab's label. The tab added is selected, so the
   * first tab is selected from the start.
   */
  protected void addImpl( Component comp, Object constraints, int index ) {
    super.addImpl( comp, constraints, index );

    int i = getComponentIndex( comp );
    m_labels.insertElementAt( constraints instanceof String ? (String) constraints : "", i );
    select( i );
  }

  /**
   * Removing the selected tab selects the one that takes its place, or the last one.
   */
  public void remove( int index ) {
    super.remove( index );

    m_labels.removeElementAt( index );
    if ( index < m_selected || m_selected >= getComponentCount() ) {
      m_selected--;
    }
    if ( getComponentCount() > 0 ) {
      select( m_selected );
    }
  }

  /** Shows the component at index, hides the others and fires "tab changed". */
  private void select( int index ) {
    m_selected = index;
    for ( int i = 0; i < getComponentCount(); i++ ) {
      getComponent( i ).setVisible( i == index );
    }
    invalidate();
    validate();
    repaint();
    m_changeSupport.firePropertyChange( TAB_CHANGED, null, Integer.valueOf( index ) );
  }

  /** Returns the index of the component, or -1 if it is not a tab of this panel. */
  public int getComponentIndex( Component comp ) {
    for ( int i = 0; i < getComponentCount(); i++ ) {
      if ( getComponent( i ) == comp ) {
        return i;
      }
    }
    return -1;
  }

  /** Returns the component of the selected tab, or null while there are no tabs. */
  public Component getSelectedComponent() {
    return m_selected < 0 ? null : getComponent( m_selected );
  }

  /** Sets the label of the tab at index; an index out of range is ignored. */
  public void setTabLabel( String label, int index ) {
    if ( index >= 0 && index < m_labels.size() ) {
      m_labels.setElementAt( label, index );
      repaint();
    }
  }

  /** Shows or hides the tab strip. The selected component takes the strip's room when hidden. */
  public void setTabsVisible( boolean visible ) {
    m_tabsVisible = visible;
    invalidate();
    repaint();
  }

  public boolean isTabsVisible() {
    return m_tabsVisible;
  }

  /** The tab strip is the top inset. */
  public Insets getInsets() {
    return new Insets( m_tabsVisible ? getTabHeight() : 0, 0, 0, 0 );
  }

  /** Every component fills the area below the tab strip; only the selected one is visible. */
  public void doLayout() {
    Insets in = getInsets();
    Dimension d = getSize();
    for ( int i = 0; i < getComponentCount(); i++ ) {
      getComponent( i ).setBounds( in.left, in.top, d.width - in.left - in.right,
                                   d.height - in.top - in.bottom );
    }
  }

  /** A press on a tab selects it. */
  protected void processMouseEvent( MouseEvent e ) {
    if ( e.getID() == MouseEvent.MOUSE_PRESSED && m_tabsVisible
         && e.getY() < getTabHeight() ) {
      int x = 0;
      FontMetrics fm = getFontMetrics( getTabFont() );
      for ( int i = 0; i < m_labels.size(); i++ ) {
        int w = getTabWidth( fm, i );
        if ( e.getX() >= x && e.getX() < x + w ) {
          select( i );
          break;
        }
        x += w;
      }
    }
    super.processMouseEvent( e );
  }

  public void paint( Graphics g ) {
    super.paint( g );
    if ( !m_tabsVisible ) {
      return;
    }

    int h = getTabHeight();
    Font font = getTabFont();
    FontMetrics fm = getFontMetrics( font );
    if ( !isDoubleBuffered() ) {
      // Without a background image, the strip is cleared with the background color.
      g.setColor( getBackground() );
      g.fillRect( 0, 0, getSize().width, h );
    }
    g.setFont( font );

    int x = 0;
    for ( int i = 0; i < m_labels.size(); i++ ) {
      int w = getTabWidth( fm, i );
      boolean selected = i == m_selected;
      Image img = m_tabSkin.getImage( selected ? SELECTED_TAB_IMAGE : TAB_IMAGE );
      if ( img == null ) {
        img = m_tabSkin.getImage( TAB_IMAGE );
      }

      if ( img != null ) {
        g.drawImage( img, x, 0, w, h, this );
      }
      else {
        Color bg = getBackground() == null ? Color.lightGray : getBackground();
        g.setColor( selected ? bg.brighter() : bg );
        g.fillRect( x, 0, w - 1, h - 1 );
        g.setColor( Color.darkGray );
        g.drawRect( x, 0, w - 1, h - 1 );
      }

      g.setColor( getForeground() == null ? Color.black : getForeground() );
      Graphics label = g.create( x, 0, w, h );
      label.drawString( (String) m_labels.elementAt( i ), TAB_XPAD,
                        ( h - fm.getHeight() ) / 2 + fm.getAscent() );
      label.dispose();
      x += w;
    }
  }

  private Font getTabFont() {
    Font f = getFont();
    return f != null ? f : new Font( "Dialog", Font.PLAIN, 12 );
  }

  /** The height of the tab image, or of the label text if the skin has none. */
  private int getTabHeight() {
    FontMetrics fm = getFontMetrics( getTabFont() );
    int h = fm.getHeight() + TAB_YPAD;
    Image img = m_tabSkin.getImage( TAB_IMAGE );
    if ( img != null && img.getHeight( null ) > h ) {
      h = img.getHeight( null );
    }
    return h;
  }

  /** The label's width, narrowed so that all tabs fit in the strip. */
  private int getTabWidth( FontMetrics fm, int index ) {
    return Math.min( fm.stringWidth( (String) m_labels.elementAt( index ) ) + 2 * TAB_XPAD,
                     getSize().width / m_labels.size() );
  }

}
