/*
 * Builds the skinned navigation toolbar and turns each button press into a PrimitiveGesture sent
 * to every registered GestureListener in registration order. BrowserPane adds one
 * UIGestureListener, which opens dialogs for EDIT_BOOKMARKS and SHOW_OPTIONS, toggles tabs for
 * TOGGLE_TABS and forwards the rest. BrowserPane also drives the back and forward buttons through
 * setBackEnabled and setFwdEnabled when the selected tab changes. The stop button alone fires a
 * property change to a second listener list before its gesture. Every button is created in jbInit,
 * so the setters depend on construction having finished it.
 */
package com.belretec.browser.gui;

import com.belretec.browser.event.NavigationListener;
import com.belretec.browser.gesture.Gesture;
import com.belretec.browser.gesture.GestureListener;
import com.belretec.browser.gesture.PrimitiveGesture;
import com.belretec.iscl.SkinManager;
import com.belretec.iscl.SkinnableButton;
import com.belretec.iscl.SkinnablePanel;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Vector;

/** A collection of buttons for navigation. This class receives and transmitts
 * events from an interface toward the core to make the system work properly.
 */
public class ButtonContainer
    extends SkinnablePanel
    implements NavigationListener {
  SkinManager iceBrowserSM;
  SkinnablePanel buttonPanel;
  SkinnableButton portalButton;
  SkinnableButton bookmarkButton;
  SkinnableButton refreshButton;
  SkinnableButton stopButton;
  SkinnableButton searchButton;
  SkinnableButton zoomOutButton;
  SkinnableButton zoomInButton;
  SkinnableButton backButton;
  SkinnableButton forwardButton;
  SkinnableButton tabsButton;
  SkinnableButton optionsButton;
  /**
   * Property and gesture listeners live in separate lists; neither list holds duplicates, since
   * each add first checks contains, which compares with equals.
   */
  Vector m_propertyListeners = new Vector();
  Vector m_gestureListeners = new Vector();

  /**
   * Both this container and the inner button panel are sized from this one shared constant.
   */
  private static final Dimension PREFERRED_SIZE = new Dimension(640, 53);
  static final long serialVersionUID = 3744473529195553349L;

  public ButtonContainer() {

    //enable AWT-events
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);

    // Any exception from jbInit is only printed and the constructor returns normally, so buttons
    // created after the failure point stay null.
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  //initialize all widgets & event listeners
  private void jbInit() throws Exception {

    iceBrowserSM = new SkinManager("iceBrowser", this);
    // A centred FlowLayout with zero gaps places the single inner panel in the middle without
    // padding.
    setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
    setSize(PREFERRED_SIZE);

    // The inner panel and this container use different skins, buttonPanel here and
    // buttonPanelExtended below, with the same skin manager.
    buttonPanel = new SkinnablePanel(iceBrowserSM, "buttonPanel", null);
    buttonPanel.setPreferredSize(PREFERRED_SIZE);

    setSkinManager(iceBrowserSM);
    setSkin("buttonPanelExtended");

    portalButton = new SkinnableButton(null, iceBrowserSM, "portal");
    portalButton.setActionCommand("portal");
    // Traced by x coordinate, the bounds run refresh 12, stop 71, search 130, zoomOut 230, zoomIn
    // 256, portal 300, back 350, forward 384, bookmark 462, tabs 521 and options 580, which
    // differs from the order the buttons are added below.
    portalButton.setBounds(new Rectangle(300, 11, 40, 40));
    portalButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Every button forwards a PrimitiveGesture to the gesture listeners. EDIT_BOOKMARKS,
        // TOGGLE_TABS and SHOW_OPTIONS are handled by BrowserPane itself, and the rest are passed
        // on to its IB gesture listeners.
        fireGesture(new PrimitiveGesture(PrimitiveGesture.HOME));
      }
    });


    bookmarkButton = new SkinnableButton(null, iceBrowserSM, "bookmark");
    bookmarkButton.setActionCommand("bookmark");
    bookmarkButton.setBounds(new Rectangle(462, 0, 48, 53));
    bookmarkButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // UIGestureListener stops this gesture after opening the bookmarks dialog, so IB gesture
        // listeners never see it.
        fireGesture(new PrimitiveGesture(PrimitiveGesture.EDIT_BOOKMARKS));
      }
    });

    refreshButton = new SkinnableButton(null, iceBrowserSM, "refresh");
    refreshButton.setActionCommand("refresh");
    refreshButton.setBounds(new Rectangle(12, 0, 48, 53));
    refreshButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        fireGesture(new PrimitiveGesture(PrimitiveGesture.RELOAD));
      }
    });

    stopButton = new SkinnableButton(null, iceBrowserSM, "stop");
    stopButton.setActionCommand("stop");
    stopButton.setBounds(new Rectangle(71, 0, 48, 53));
    stopButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Property listeners hear about the stop before gesture listeners get the STOP gesture.
        firePropertyChange("ContentLoadingStop", null, "stop");
        fireGesture(new PrimitiveGesture(PrimitiveGesture.STOP));
      }
    });

    searchButton = new SkinnableButton(null, iceBrowserSM, "search");
    searchButton.setSkin("search");
    searchButton.setSkinManager(iceBrowserSM);
    searchButton.setActionCommand("search");
    searchButton.setBounds(new Rectangle(130, 0, 48, 53));
    searchButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        fireGesture(new PrimitiveGesture(PrimitiveGesture.SEARCH));

      }

    });

    zoomOutButton = new SkinnableButton(null, iceBrowserSM, "zoomOut");
    zoomOutButton.setActionCommand("zoomOut");
    zoomOutButton.setBounds(new Rectangle(230, 11, 26, 26));
    zoomOutButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        fireGesture(new PrimitiveGesture(PrimitiveGesture.ZOOM_OUT));
      }
    });

    zoomInButton = new SkinnableButton(null, iceBrowserSM, "zoomIn");
    zoomInButton.setActionCommand("zoomIn");
    zoomInButton.setBounds(new Rectangle(256, 11, 34, 34));
    zoomInButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        fireGesture(new PrimitiveGesture(PrimitiveGesture.ZOOM_IN));
      }
    });

    backButton = new SkinnableButton(null, iceBrowserSM, "back");
    backButton.setActionCommand("back");
    backButton.setBounds(new Rectangle(350, 11, 34, 34));
    backButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        fireGesture(new PrimitiveGesture(PrimitiveGesture.BACK));
      }
    });

    forwardButton = new SkinnableButton(null, iceBrowserSM, "forward");
    forwardButton.setActionCommand("forward");
    forwardButton.setBounds(new Rectangle(384, 11, 26, 26));
    forwardButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        fireGesture(new PrimitiveGesture(PrimitiveGesture.FWD));
      }
    });

    tabsButton = new SkinnableButton(null, iceBrowserSM, "tabs");
    tabsButton.setActionCommand("tabs");
    tabsButton.setBounds(new Rectangle(521, 0, 48, 53));
    tabsButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // UIGestureListener flips tab visibility and then still forwards TOGGLE_TABS, unlike the
        // bookmark and options gestures.
        fireGesture(new PrimitiveGesture(PrimitiveGesture.TOGGLE_TABS));
      }
    });

    optionsButton = new SkinnableButton(null, iceBrowserSM, "options");
    optionsButton.setActionCommand("options");
    optionsButton.setBounds(new Rectangle(580, 0, 48, 53));
    optionsButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
       fireGesture(new PrimitiveGesture(PrimitiveGesture.SHOW_OPTIONS));
      }
    });

    // The add order decides each button's position among its siblings in the panel.
    buttonPanel.add(bookmarkButton, null);
    buttonPanel.add(searchButton, null);
    buttonPanel.add(stopButton, null);
    buttonPanel.add(refreshButton, null);
    buttonPanel.add(zoomOutButton, null);
    buttonPanel.add(zoomInButton, null);
    buttonPanel.add(portalButton, null);
    buttonPanel.add(backButton, null);
    buttonPanel.add(forwardButton, null);
    buttonPanel.add(tabsButton, null);
    buttonPanel.add(optionsButton, null);
    this.add(buttonPanel);
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    if (!m_propertyListeners.contains(listener)) {
      m_propertyListeners.addElement(listener);
    }
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    if (m_propertyListeners.contains(listener)) {
      m_propertyListeners.removeElement(listener);
    }
  }

  /**
   * This overrides Component's firePropertyChange, so AWT property changes on this component, such
   * as a font change, also reach m_propertyListeners rather than Component's own listener support.
   */
  protected void firePropertyChange(String property, Object oldvalue,
                                    Object newvalue) {
    PropertyChangeEvent ev = null;

    Enumeration listeners = m_propertyListeners.elements();

    while (listeners.hasMoreElements()) {
      PropertyChangeListener listener =
          (PropertyChangeListener) listeners.nextElement();
      // The event is built lazily and at most once, then shared by all listeners; with no
      // listeners none is created.
      if (ev == null) {
        ev = new PropertyChangeEvent(this, property, oldvalue, newvalue);
      }
      listener.propertyChange(ev);
    }
  }


  public Dimension getPreferredSize() {
    // A new Dimension is returned each time so a caller changing it cannot alter the shared
    // PREFERRED_SIZE.
    return new Dimension(PREFERRED_SIZE);
  }

  /* Gesture listeners */

  public void addGestureListener(GestureListener listener) {
    if (!m_gestureListeners.contains(listener)) {
      m_gestureListeners.addElement(listener);
    }
  }

  public void removeGestureListener(GestureListener listener) {
    if (m_gestureListeners.contains(listener)) {
      m_gestureListeners.removeElement(listener);
    }
  }

  /**
   * Dispatch is synchronous on the caller's thread, so a listener that opens a modal dialog, as
   * UIGestureListener does, blocks the loop until it returns.
   */
  protected void fireGesture(Gesture gesture) {
    Enumeration listeners = m_gestureListeners.elements();
    while (listeners.hasMoreElements()) {
      GestureListener listener = (GestureListener) listeners.nextElement();
      listener.handleGesture(gesture);
    }
  }


  public void setBackEnabled(boolean enable) {
    // BrowserPane passes the history manager's canGoBack result for the newly selected viewport
    // here.
    backButton.setEnabled(enable);
  }

  public void setFwdEnabled(boolean enable) {
    // Like setBackEnabled, this needs jbInit to have created the button, or it throws
    // NullPointerException.
    forwardButton.setEnabled(enable);
  }
}
