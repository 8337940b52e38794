package com.belretec.browser.gui;

import com.belretec.browser.BrowserPropertyListener;
import com.belretec.browser.ConfigurationManager;
import com.belretec.browser.ConfigurationManagerBasic;
import com.belretec.browser.Main;
import com.belretec.browser.RibHttp;
import com.belretec.browser.event.LocationListener;
import com.belretec.browser.event.MemoryWarningListener;
import com.belretec.browser.event.TitleListener;
import com.belretec.browser.gesture.Gesture;
import com.belretec.browser.gesture.GestureListener;
import com.belretec.browser.gesture.IBGestureListener;
import com.belretec.browser.gesture.PrimitiveGesture;
import com.belretec.iscl.SkinManager;
import com.belretec.iscl.SkinnableTabbedPanel;

import ice.storm.HistoryManager;
import ice.storm.Viewport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Panel;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

public class BrowserPane extends Panel implements MemoryWarningListener {
  private Container m_rootContainer;
  private StatusContainer m_statusContainer;
  private Hashtable m_stConts;
  private ButtonContainer m_buttonContainer;
  private Container m_centreContainer;
  private SkinnableTabbedPanel m_tabbedPanel;
  private Hashtable m_tabLabelListenerTable;
  private RIDialog certificateDialog;
  private RIDialog memWarningDialog;
  private Hashtable m_tabTitles;
  String m_viewportId;
  private HistoryManager m_historyManager;
  private BrowserPropertyListener m_rerouter;
  private Vector m_IBGestureListenerList;
  private Main m_main;
  static final long serialVersionUID = 351767242106747173L;

  /**
   * Only a PRIMITIVE_GESTURE is cast to PrimitiveGesture. EDIT_BOOKMARKS, ABOUT and SHOW_OPTIONS
   * open a dialog and stop there; TOGGLE_TABS toggles the tabs and is then forwarded like every
   * other gesture.
   */
  protected class UIGestureListener
      implements GestureListener {

    public void handleGesture(Gesture theGesture) {
      // Primitive gestures that open dialogs are handled here.
      if (theGesture.getType() == Gesture.PRIMITIVE_GESTURE) {
        PrimitiveGesture pgest = (PrimitiveGesture) theGesture;
        // EDIT_BOOKMARKS, TOGGLE_TABS and SHOW_OPTIONS are what the bookmark, tabs and options
        // buttons in ButtonContainer fire.
        if (pgest.getPrimitiveType() == PrimitiveGesture.EDIT_BOOKMARKS) {
          BookmarksDialog bd = new BookmarksDialog(BrowserPane.this);
          bd.show();
          bd = null;
          return;
        }
        else if (pgest.getPrimitiveType() == PrimitiveGesture.ABOUT) {
          AboutDialog ad = new AboutDialog(BrowserPane.this);
          ad.show();
          ad = null;
          return;
        }
        else if (pgest.getPrimitiveType() == PrimitiveGesture.SHOW_OPTIONS) {
          OptionsDialog od = new OptionsDialog(BrowserPane.this);
          od.show();
          od = null;
          return;
        }
        else if (pgest.getPrimitiveType() == PrimitiveGesture.TOGGLE_TABS) {
          // Changing tab visibility invalidates the tabbed panel, so the centre container has to
          // be revalidated.
          m_tabbedPanel.setTabsVisible(!m_tabbedPanel.isTabsVisible());
          m_centreContainer.validate();
        }
      }
      BrowserPane.this.fireGesture(theGesture);
    }
  }

  protected class TabLabelChangeListener
      implements LocationListener, TitleListener {
    private TopLevelContainer m_tlc;

    public TabLabelChangeListener(TopLevelContainer tlc) {
      m_tlc = tlc;
    }

    public void setDocumentLocation(String url) {
      String host;
      try {
        host = new URL(url).getHost();
      }
      catch (MalformedURLException e) {
        // A location that is not a valid URL still gets a label.
        host = "--";
      }
      // The index is looked up on each change, so the label goes to the tab's current position
      // even after earlier tabs are removed.
      m_tabbedPanel.setTabLabel(host,
                                m_tabbedPanel.getComponentIndex(m_tlc));
    }

    public void setDocumentTitle(String value) {
      BrowserPane.this.setDocumentTitle(m_tlc.getViewportId(), value);
    }
  }

  /** Create the pane for a history manager.
   */
  public BrowserPane(HistoryManager historyManager, Main main) {
    m_historyManager = historyManager;
    m_IBGestureListenerList = new Vector();
    m_tabLabelListenerTable = new Hashtable();
    m_tabTitles = new Hashtable();
    m_stConts = new Hashtable();
    m_rerouter = BrowserPropertyListener.getInstance();
    m_main = main;
    // This must be assigned before initUI, which reads it to decide whether to create RibHttp.
    result = nameToClass("ice.net.CacheManager");
    initUI();
  }

  public Main getMain() {
    return m_main;
  }

  /** Initialize the UI.
   */
  private void initUI() {
    // Add myself as a listener to the rerouter.
    BrowserPropertyListener.getInstance().
        addMemoryWarningListener(this);
    // Set some properties (They probably belong in the controller.)
    setFont(new Font("Serif", Font.PLAIN, 11));
    // Three containers.
    m_rootContainer = new java.awt.Panel();
    m_rootContainer.setLayout(new BorderLayout());
    m_centreContainer = new Panel();
    m_centreContainer.setLayout(new BorderLayout());
    m_tabbedPanel = new SkinnableTabbedPanel();
    m_tabbedPanel.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        String property = e.getPropertyName();
        // For "tab changed", the new value is the Integer index of the selected tab, and that
        // component is expected to be a TopLevelContainer.
        if (property != null && property.equals("tab changed")) {
          int index = ( (Integer) e.getNewValue()).intValue();
          Component t = m_tabbedPanel.getComponent(index);
          setCurrentViewportContainer( (TopLevelContainer) t);
        }
        // This runs for every property change, not only tab changes.
        m_statusContainer.reloadStatusbarText();
      }
    });
    SkinManager tabbedSM = new SkinManager(this);
    tabbedSM.setSkinPack("iceBrowser");
    m_tabbedPanel.setSkinManager(tabbedSM);
    m_tabbedPanel.setSkin("tabbedPanel");

    m_tabbedPanel.setBackground(new Color(204, 204, 204));

    // The tabs start hidden.
    m_tabbedPanel.setTabsVisible(false);
    m_centreContainer.add(m_tabbedPanel, BorderLayout.CENTER);

    // When the tabbed panel adds/removes a tab it invalidates itself.
    // So we have to validate() or the tabs will not appear on screen.
    m_centreContainer.validate();
    // Yes, this is necessary.......

    m_rootContainer.add(m_centreContainer, BorderLayout.CENTER);
    m_buttonContainer = new ButtonContainer();
    m_buttonContainer.addGestureListener(new UIGestureListener());
    // add the button container at the bottom.
    m_rootContainer.add(m_buttonContainer, BorderLayout.SOUTH);
    // Layout and add our content.
    this.setLayout(new BorderLayout());
    this.add(m_rootContainer, BorderLayout.CENTER);

    // Only when the cache manager class is available.
    if (result != null) {
      new RibHttp(this);
    }
  }

  /** Add and remove top level containers.
   */
  public void addTopLevelContainer(Viewport viewport,
                                   TopLevelContainer container) {
    String id = viewport.getId();
    // The placeholder label stays until the first location reaches this container's
    // TabLabelChangeListener.
    m_tabbedPanel.add("No name found...", container);
    addListeners(id, container);
    // Tabs appear once a second container is added. Removing containers does not hide them again;
    // only gesture 102 does.
    if (m_tabbedPanel.getComponentCount() > 1) {
      if (!m_tabbedPanel.isTabsVisible()) {
        m_tabbedPanel.setTabsVisible(true);
        m_centreContainer.validate();
      }
    }
  }

  public void removeTopLevelContainer(Viewport viewport,
                                      TopLevelContainer container) {
    String id = viewport.getId();
    // Listeners are detached before the tab leaves the panel, so no later location update looks up
    // a tab that is gone.
    removeListeners(id, container);
    m_tabLabelListenerTable.remove(id);
    m_tabbedPanel.remove(container);
    m_centreContainer.validate();
  }

  /** When starting, we must make sure the correct viewport is set up.
   * This is what is done here.
   */
  private void setCurrentViewportContainer(TopLevelContainer container) {
    String id = container.getViewportId();
    // We don't have to do anything if we have no new id.
    if (id != null) {
      if (m_viewportId != null) {
        m_statusContainer = (StatusContainer) m_stConts.get(m_viewportId);
        if (id.equals(m_viewportId)) {
          return; // Can't go any further if we change nothing.
        }
        m_rerouter.removeNavigationListener(m_buttonContainer, m_viewportId);
        if (m_centreContainer != null &&
            m_statusContainer != null) {
          m_centreContainer.remove(m_statusContainer);
        }
      }
      // Change the viewport id.
      m_viewportId = id;
      container.getLocationContainer().updateButtons();
      // Status containers are cached per viewport id, created on first use and reused when the tab
      // is selected again. Each listens to its own viewport (see addListeners), selected or not.
      m_statusContainer = (StatusContainer) m_stConts.get(id);
      if (m_statusContainer == null) {
        m_statusContainer = new StatusContainer();
        m_statusContainer.setBackground(new Color(204, 204, 204));
        m_stConts.put(id, m_statusContainer);
        m_statusContainer = (StatusContainer) m_stConts.get(id);
      }
      m_centreContainer.add(m_statusContainer, BorderLayout.SOUTH);
      // There must be a validate!
      validate();
      m_rerouter.addNavigationListener(m_buttonContainer, id);
      // Ask the history manager if we can go backward and forward so the
      // back and forward buttons are enabled correctly.
      m_buttonContainer.setBackEnabled(m_historyManager.canGoBack(id));
      m_buttonContainer.setFwdEnabled(m_historyManager.canGoForward(id));
    }

  }

  public String getCurrentLocation() {
    return m_historyManager.getCurrentLocation(m_viewportId);
  }

  /** Convert a name to a class. */
  private static Class nameToClass(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      System.out.println("RIB BrowserPane : Could not find class " + name +
                         ". Skip any usage.....\n");
      return null;
    }
  }

  // Non-null when the cache manager class is available.
  // It would be cleaner to figure out what libraries we have at compile
  // time and generate different kinds of BrowserPanes depending on this.
  Class result;

  /** Set up the dialogs. */
  public void setupDialogs() {
    // The certificate dialog needs three things: the cache manager class, SSL enabled, and
    // ice.ssl.CertificateListener loadable.
    if (result != null) {
      if (ConfigurationManager.getInstance().isSSLEnabled() &&
          nameToClass("ice.ssl.CertificateListener") != null) {
        // It is necessary to have the SSL library to make this work.
        certificateDialog = new CertificateDialog(this.getFrameContainer());
      }
    }
    else {
      // Create the BASIC configuration manager.
      ConfigurationManagerBasic.getInstance();
    }
    // getFrameContainer returns null until the pane is inside a Frame, so call this only after the
    // pane has been placed. memoryLow relies on this dialog existing.
    this.memWarningDialog = new MemoryWarningDialog(this.getFrameContainer());
  }

  public String getTitle() {
    // A page without a title is named after its location, which is known only once it loads.
    String title = (String) m_tabTitles.get(m_viewportId);
    return title != null ? title : "untitled: " + m_historyManager.getCurrentLocation(m_viewportId);
  }

  void setDocumentTitle(String id, String value) {
    // The title is stored under the viewport id of the tab it came from, selected or not.
    if (value != null && !value.equals("")) {
      m_tabTitles.put(id, value);
    }
    else {
      m_tabTitles.remove(id);
    }
  }

  public void imageLoadingChange() {
    fireGesture(new PrimitiveGesture(PrimitiveGesture.IMAGE_LOADING_TOGGLE));
  }

  /** Find the enclosing frame. */
  public Frame getFrameContainer() {
    // Walks up the parents to the first Frame. Returns null if there is none.
    Component e = this;
    while (!(e instanceof Frame)) {
      e = e.getParent();
      if (e == null) {
        break;
      }
    }
    return (Frame) e;
  }

  /** Authentication. */
  public void onAuthenticationEvent(EventObject event) {
    // Without the cache manager class, authentication events are ignored.
    if (result != null) {
      new AuthenticationDialog(this, event).show();
    }
  }

  /** Memory warning dialog */
  public void memoryLow() {
    // The cache is cleared only when the cache manager class is available. The gesture and the
    // dialog follow either way.
    if (result != null) {
      ConfigurationManager.getInstance();
      ConfigurationManager.getInstance().clearCache();
    }
    fireGesture(new PrimitiveGesture(PrimitiveGesture.STOP_ALL));
    memWarningDialog.show();
  }

  /**
   * The location container and the tab label listener are both registered for this viewport id;
   * the label listener also keeps the tab's title, and is stored by id so removeListeners can find
   * it.
   */
  private void addListeners(String id,
                            TopLevelContainer container) {
    LocationContainer loc = null;

    if (container != null) {
      loc = container.getLocationContainer();
    }

    UIGestureListener uil = new UIGestureListener();

    if (loc != null) {
      m_rerouter.addLocationListener(loc, id);
      loc.addGestureListener(uil);
    }
    TabLabelChangeListener tlcl = new TabLabelChangeListener(container);
    m_tabLabelListenerTable.put(id, tlcl);
    m_rerouter.addLocationListener(tlcl, id);
    m_rerouter.addTitleListener(tlcl, id);
    // the tab's status container hears its loading from the start, so it is right when selected
    StatusContainer status = (StatusContainer) m_stConts.get(id);
    if (status == null) {
      status = new StatusContainer();
      status.setBackground(new Color(204, 204, 204));
      m_stConts.put(id, status);
    }
    m_rerouter.addContentLoadingListener(status, id);
    m_rerouter.addImageLoadingListener(status, id);
    m_rerouter.addPilotLoadingListener(status, id);
    m_rerouter.addStatusbarListener(status, id);
  }

  private void removeListeners(String id,
                               TopLevelContainer container) {
    LocationContainer loc = null;

    if (container != null) {
      loc = container.getLocationContainer();
    }

    if (loc != null) {
      m_rerouter.removeLocationListener(loc, id);
    }
    TabLabelChangeListener tlcl =
        (TabLabelChangeListener) m_tabLabelListenerTable.get(id);
    if (tlcl != null) {
      m_rerouter.removeLocationListener(tlcl, id);
      m_rerouter.removeTitleListener(tlcl, id);
      m_tabLabelListenerTable.remove(id);
    }
    StatusContainer status = (StatusContainer) m_stConts.remove(id);
    if (status != null) {
      m_rerouter.removeContentLoadingListener(status, id);
      m_rerouter.removeImageLoadingListener(status, id);
      m_rerouter.removePilotLoadingListener(status, id);
      m_rerouter.removeStatusbarListener(status, id);
      m_centreContainer.remove(status);
    }
  }

  /**
   * Each listener gets the viewport id of the selected tab. The selected component must be a
   * TopLevelContainer whenever listeners are registered.
   */
  public void fireGesture(Gesture theGesture) {
    Enumeration listeners = m_IBGestureListenerList.elements();
    while (listeners.hasMoreElements()) {
      IBGestureListener listener =
          (IBGestureListener) listeners.nextElement();
      String activeId = ( (TopLevelContainer) m_tabbedPanel.getSelectedComponent()).
          getViewportId();
      listener.handleGesture(activeId, theGesture);
    }
  }

  /**
   * Duplicate registrations are ignored.
   */
  public void addIBGestureListener(IBGestureListener listener) {
    if (!m_IBGestureListenerList.contains(listener)) {
      m_IBGestureListenerList.addElement(listener);
    }
  }

  public void removeGestureListener(IBGestureListener listener) {
    if (m_IBGestureListenerList.contains(listener)) {
      m_IBGestureListenerList.removeElement(listener);
    }
  }

}
