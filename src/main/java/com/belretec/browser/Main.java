/*
 * Hosts the browser engine in an AWT application and answers it as viewport callback, scripter
 * callback and gesture listener. main() runs parseArgs, init, activateFrame and start in that
 * order. init applies preferences and configures networking before callbacks are registered, and
 * start renders each starting location into its own viewport named "ice" plus a counter. Each
 * viewport gets a TopLevelContainer inside one shared BrowserPane, kept in m_browserTable under
 * the viewport id; the table's size counts open windows. Script alerts, confirms, prompts and
 * close requests block on modal AWT dialogs centred over the viewport's frame.
 */
package com.belretec.browser;

import com.belretec.browser.gesture.Gesture;
import com.belretec.browser.gesture.IBGestureListener;
import com.belretec.browser.gesture.LocationGesture;
import com.belretec.browser.gesture.PrimitiveGesture;
import com.belretec.browser.gui.BrowserPane;
import com.belretec.browser.gui.MultiLabel;
import com.belretec.browser.gui.TopLevelContainer;
import com.belretec.ws.corex.awt.BaseAWTApplication;

import ice.debug.Debug;
import ice.pilots.html4.DOM;
import ice.storm.ScripterCallback;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportCallback;
import ice.util.Defs;
import ice.xslt.XalanTransformerFactory;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Main extends BaseAWTApplication implements IBGestureListener,ViewportCallback,ScripterCallback {

  /**
   * Mirrors whether the image MIME types are enabled in the engine, so setLoadImages reaches the
   * engine only when the value changes; it starts true, so a true preference at start makes no
   * engine call.
   */
  private boolean         doLoadImages = true;
  /**
   * Engine reference, set only by init(StormBase) and cleared by destroy; the gesture, script and
   * lifecycle methods all call through it.
   */
  private StormBase     m_ibs;
  /**
   * Content-area size in pixels, replaced by -h/-w arguments; activateFrame adds the frame insets
   * on top of it.
   */
  private int             m_height = 480;
  private int             m_width = 640;
  /**
   * Suffix for new viewport names, used and then incremented, so windows opened in one run are
   * named "ice0", "ice1" and so on without repeats.
   */
  private int            counter = 0;
  private boolean         isStarted = false;
  /**
   * URLs from the command line in the order given; null means start() falls back to the home page.
   */
  private String[]        m_startingLocations;
  private BrowserPane     m_browserPane;
  private Hashtable windows = new Hashtable();
  /**
   * Maps viewport id to its TopLevelContainer; its size decides whether a window may be closed by
   * gesture or script.
   */
  private Hashtable       m_browserTable;
  /**
   * Button labels used by every dialog below; public so they can be replaced before a dialog is
   * shown.
   */
  public  String okText = "Ok";
  public  String cancelText = "Cancel";


  public Main() {
    System.out.println("Running RI v2_1 checked in 03/10-01...");
    m_browserTable = new Hashtable();
  }


  /**
   * Cookies are written before the viewport is closed, so they are saved even if closing it goes
   * on to dispose the container and call stop().
   */
  public void topLevelWindowClosing(String id) {
    ConfigurationManager.getInstance().writeCookies();
    this.m_ibs.closeViewport(id);
  }


  /**
   * Copies the keys into an array so callers can walk every window while the table changes; the
   * order is the Hashtable's, and an empty table gives a zero-length array.
   */
  public String[] getTopLevelIds() {
    Vector ids = new Vector(m_browserTable.size());
    Enumeration e = m_browserTable.keys();
    while(e.hasMoreElements()) {
      ids.addElement( (String)e.nextElement() );
    }
    String[] idArray = new String[ids.size()];
    ids.copyInto(idArray);
    return idArray;
  }


  public void init() {

    // The XSLT factory is installed only when its class loads; otherwise nameToClass prints a note
    // and returns null.
    if (nameToClass("ice.xslt.XalanTransformerFactory") != null) {
        DOM.setTransformerFactory(new XalanTransformerFactory());
    }

    // Preferences are pushed into system properties before any configuration manager or engine is
    // created, so those see the proxy, emulation and memory values.
    Preferences p = Preferences.getInstance();
        p.setAllProps();

    // Whether ice.net.CacheManager can be loaded picks full network configuration; without it only
    // the memory manager is configured.
    if ( nameToClass("ice.net.CacheManager") != null) {
        ConfigurationManager cm = ConfigurationManager.getInstance();

        cm.configureMemoryManager();
        cm.configureCache();
        cm.configureStreamHandling();
        cm.configureCookies();
        cm.configureAuthentication();
        cm.configureProxy();
        cm.configureSSL();
  }else {
        ConfigurationManagerBasic cmb = ConfigurationManagerBasic.getInstance();
        cmb.configureMemoryManager();
  }

     // the engine hands itself back through init(StormBase)
     StormBase ibs = new StormBase();
     ibs.setViewportCallback(this);
     ibs.setScripterCallback(this);

  }

  public void start() {

    if (!isStarted) {

        // A 1x1 grid makes the single browser pane fill the whole application area.
        this.setLayout(new GridLayout(1,1));

        Preferences prefs = Preferences.getInstance();
        // Applied before any page is requested, so image types are already off when the preference
        // says so.
        setLoadImages(prefs.getLoadImages());
        if(m_startingLocations == null) {
          m_startingLocations = new String[1];
          m_startingLocations[0] = prefs.getHomePage();
        }

        // create our viewports
        for(int i=0; i<m_startingLocations.length; ++i) {
             // Each location gets its own viewport; two URLs on the command line give viewports
             // "ice0" and "ice1".
             m_ibs.renderContent(m_startingLocations[i],null,"ice"+(counter++));

        }
        validate();


        isStarted = true;
    }
  }

  /**
   * Clears the cache and saves cookies, then stops loading in every open window; also runs when
   * the last window is disposed.
   */
  public void stop() {
          ConfigurationManager.getInstance().clearCache();
          ConfigurationManager.getInstance().writeCookies();
         String[] ids = this.getTopLevelIds();
         for (int i = 0; i < ids.length; ++i) {
          m_ibs.stopLoading(ids[i]);
         }
  }

  /**
   * Must be the last call: afterwards m_ibs is null, so gesture or script callbacks that use it
   * can no longer run.
   */
  public void destroy() {
    // Clear reference to interface in property listener
    BrowserPropertyListener.getInstance().clearListeners();

    m_browserPane = null;
    // And release the engine reference
    m_ibs.dispose();
    m_ibs = null;
  }


  /**
   * Primitive gestures map to history, loading, zoom and window actions; a location gesture loads
   * its URL into the same window. Unknown types and primitive types fall through and do nothing.
   */
  public void handleGesture(String topLevelWindowID, Gesture triggeredGesture) {
    Viewport v;

    switch(triggeredGesture.getType()) {
      case Gesture.PRIMITIVE_GESTURE: // primitive gesture
        switch(((PrimitiveGesture)triggeredGesture).getPrimitiveType()) {

          case PrimitiveGesture.BACK: // back
            m_ibs.getHistoryManager().goBack(topLevelWindowID);
            break;

          case PrimitiveGesture.FWD: // forward
            m_ibs.getHistoryManager().goForward(topLevelWindowID);
            break;

          case PrimitiveGesture.RELOAD: // reload
            m_ibs.getHistoryManager().reload(topLevelWindowID);
            break;

          case PrimitiveGesture.STOP: // stop
            m_ibs.stopLoading(topLevelWindowID);
            break;

          case PrimitiveGesture.ZOOM_IN: // zoom in
            v = m_ibs.findViewportByName(topLevelWindowID);
            if (v != null) {
              // Zoom uses a scale where 256 is normal size (see ZOOM_NORMAL), so each step is 1/16
              // of normal: 256 goes to 272, then 288. No bound is checked here.
              v.setZoom(v.getZoom()+16);
            }
            break;

          case PrimitiveGesture.ZOOM_OUT: // zoom out
            v = m_ibs.findViewportByName(topLevelWindowID);
            if (v != null) {
              v.setZoom(v.getZoom()-16);
            }
            break;

          case PrimitiveGesture.ZOOM_NORMAL: // reset zoom
            v = m_ibs.findViewportByName(topLevelWindowID);
            if (v != null) {
              v.setZoom(256);
            }
            break;

          case PrimitiveGesture.HOME: // home page
            m_ibs.renderContent(Preferences.getInstance().getHomePage(),null,topLevelWindowID);
            break;

          case PrimitiveGesture.CLOSE: // close window
            // The last remaining window cannot be closed by gesture.
            if (m_browserTable.size() > 1) {
              this.m_ibs.closeViewport(topLevelWindowID);
            }
            break;

          case PrimitiveGesture.OPEN: // new window
            // A new window gets a fresh counter-based name and shows the home page.
            m_ibs.renderContent(Preferences.getInstance().getHomePage(),null,"ice" + (counter++));
            break;

          case PrimitiveGesture.STOP_ALL: // stop all
                    // Same loop as stop(), but the cache and cookies are left alone.
                    String[] ids = this.getTopLevelIds();
                    for (int i = 0; i < ids.length; ++i) {
              m_ibs.stopLoading(ids[i]);
            }
                    break;

          case PrimitiveGesture.IMAGE_LOADING_TOGGLE: // load images setting changed
            // Reads the stored preference rather than flipping the flag, so the preference has to
            // be updated before this gesture is sent.
            setLoadImages(Preferences.getInstance().getLoadImages());
            break;

          case PrimitiveGesture.SEARCH: // search page
            String page = Preferences.getInstance().getSearchPage();
            m_ibs.renderContent(page,null,topLevelWindowID);
          break;
        }
        break;

      case Gesture.LOCATION_GESTURE: // location gesture
        LocationGesture lg = (LocationGesture)triggeredGesture;
        m_ibs.renderContent(lg.getLocation(), null, topLevelWindowID);
        break;
    }
  }


  /**
   * Switches GIF, JPEG and PNG together. When m_ibs is still null only the flag changes, so a
   * later call with the same value makes no engine call.
   */
  public void setLoadImages(boolean load) {
    if(load != doLoadImages) {
      if (m_ibs != null) {
        m_ibs.setMimeTypeEnabled("image/gif", load);
        m_ibs.setMimeTypeEnabled("image/jpeg", load);
        m_ibs.setMimeTypeEnabled("image/png", load);
      }
      doLoadImages = load;
    }
  }


  /**
   * Keeps the engine, gives the shared property listener its history manager, attaches the
   * listener, and registers this object as scripter callback on that engine.
   */
  public void init(StormBase ibs) {
    m_ibs = ibs;

    BrowserPropertyListener bl = BrowserPropertyListener.getInstance();
    bl.setHistoryManager(m_ibs.getHistoryManager());
    // attach this listener to the browser engine
    m_ibs.addPropertyChangeListener(bl, null);
    m_ibs.setScripterCallback(this);
  }




   /**
    * The browser pane is built lazily for the first viewport: it is added to this container, its
    * dialogs are set up and this object becomes its gesture listener. Each viewport then gets a
    * TopLevelContainer stored under its id, and the inner browser container it returns is handed
    * back to the engine.
    */
   public   Container createTopLevelContainer(Viewport name) {

        if(m_browserPane==null) {
          m_browserPane = new BrowserPane(m_ibs.getHistoryManager(),this);
      this.add(m_browserPane);
          m_browserPane.setupDialogs();

          m_browserPane.addIBGestureListener(this);
        }
        TopLevelContainer browser = new TopLevelContainer(name.getId());
    m_browserTable.put(name.getId(), browser);
    m_browserPane.addTopLevelContainer(name, browser);
    // The put just above leaves the table non-empty, so the pane is shown whenever it is hidden.
    if( !m_browserTable.isEmpty() && !m_browserPane.isVisible() ) {
        m_browserPane.setVisible(true);
    }
    return browser.getBrowserContainer();
   }


   /**
    * Unknown ids are ignored. Removing the last window calls stop(), which clears the cache and
    * saves cookies.
    */
   public   void disposeTopLevelContainer(Viewport name) {
        TopLevelContainer browser = (TopLevelContainer)m_browserTable.get(name.getId());
        if (browser != null) {
            m_browserPane.removeTopLevelContainer(name, browser);
            m_browserTable.remove(name.getId());
            if (m_browserTable.isEmpty()) {
                stop();
            }
        }
   }

    /**
     * Viewport messages are accepted and ignored.
     */
    public void processViewportMessage(Viewport viewport, String iceName, Object messageSpec, Object messageParam) {
   }

 //---------------------- script support:

    public boolean allowScriptClose( Viewport viewport, boolean windowOpenedByScript ) {
        // A script may close a window only while more than one is open. When windowOpenedByScript
        // is false the user is asked, and when it is true the window closes without asking. With
        // one window left the request is refused with a message, whoever opened the window.
        if(!windowOpenedByScript && m_browserTable.size() > 1) {
            return showConfirmation(viewport,"Script Request Conformation","Close the window as requested by script code?");
        }else if (m_browserTable.size() > 1) {
            return true;
        }else {
            showMessage(viewport,"Script Alert","Cannot close, when only one window left....");
            return false;
        }
    }

    public long getMaxScriptRunningTime() {
        // Limit in milliseconds from system property ice.scripters.timelimit, 5000 when unset.
        return Defs.sysPropertyInt("ice.scripters.timelimit",5000);
    }

    public boolean interruptLongRunningScript(Viewport viewport, long dt) {
        // True, meaning terminate, only when the user presses the OK button.
        return showConfirmation(viewport,"Script Problem","Long running script is detected (run time = "+dt+" ms). Terminate it?");
    }

    /**
     * Starts false; while false, script errors only go to the debug trace.
     */
    private boolean reportScriptExceptions;

    public void reportScriptError(Viewport viewport, boolean isWarning, String message, String url, int line, String text, int column) {
        String title = isWarning ? "SCRIPT WARNING" : "SCRIPT ERROR";
        StringBuffer sb = new StringBuffer();
        sb.append(url);
        sb.append(':');
        sb.append(line+1);
        sb.append(':');
        sb.append(column);
        sb.append(": ");
        sb.append(message);
        if (text != null) {
            sb.append('\n');
            sb.append(text);
            sb.append('\n');
            for(int i=0; i < column-1; i++) {
                sb.append('.');
            }
            sb.append('^');
        }
        message = sb.toString();
        if (Debug.trace) {
            Debug.trace(title + ": " + message);
        }
        if (reportScriptExceptions) {
            showMessage(viewport,title,message);
        }
    }

    public void scriptAlert( Viewport viewport, String message ) {
        showMessage(viewport,"Script Alert",message);
    }

    public boolean scriptConfirm( Viewport viewport, String message ) {
        return showConfirmation(viewport,"Script Confirm",message);
    }

    public String scriptPrompt( Viewport viewport, String prompt, String defaultValue ) {
        return showPrompt(viewport,"Script Prompt",prompt,defaultValue);
    }

    public void scriptPrint( Viewport viewport ) {
        // Opens a print preview for this viewport over the frame that holds it.
        new PrintPreview(findFrame(viewport),m_ibs, viewport.getId()).setVisible(true);
        if (Debug.trace) {
            Debug.trace("window.print is called from script");
        }
    }

    /**
     * Button and text-field listener for the modal dialogs. Hiding the dialog ends the blocking
     * show() in packAndShow. ACTION_SET_TRUE first writes true into result, which must then be a
     * one-element boolean array.
     */
    private static final class Action implements ActionListener {
        private Dialog dialog;
        private int actionId;
        private Object result;

        Action(Dialog dialog, int actionId, Object result) {
            this.dialog = dialog;
            this.actionId = actionId;
            this.result = result;
        }

        public void actionPerformed(ActionEvent e) {
            switch(actionId) {
                case ACTION_CLOSE: {
                    dialog.setVisible(false);
                } break;
                case ACTION_SET_TRUE: {
                    ((boolean[])result)[0] = true;
                    dialog.setVisible(false);
                } break;
            }
        }
    }

    static final int ACTION_CLOSE = 1;
    static final int ACTION_SET_TRUE = 2;

    /**
     * Walks up from the viewport's container to the nearest Frame; returns null when there is
     * none.
     */
    private Frame findFrame(Viewport viewport) {
        Container container = viewport.getTopLevelContainer();
        // The viewport's container is a tab inside the frame.
        while (container != null && !(container instanceof Frame)) {
            container = container.getParent();
        }
        return (Frame)container;
    }

    private Dialog createDialog(Frame frame,String title) {
        // Modal, so showing it blocks the caller until an Action hides it.
        return new Dialog(frame,title,true);
    }

    /**
     * Centres the dialog over the frame and clamps it at the screen's top-left. A 640x480 frame at
     * (100,50) with a 200x100 dialog gives (320,240). show() blocks, so dispose() runs only after
     * the dialog is hidden.
     */
    private void packAndShow(Dialog dialog, Frame frame) {
        dialog.pack();
        Point p = frame.getLocation();
        Dimension d1 = frame.getSize();
        Dimension d2 = dialog.getSize();
        int x = p.x+(d1.width-d2.width)/2;
        if (x<0) x=0;
        int y = p.y+(d1.height-d2.height)/2;
        if (y<0) y=0;
        dialog.setLocation(x,y);
        dialog.show();
        dialog.dispose();
    }

    void showMessage(Viewport viewport, String title, String message) {
        Frame frame = findFrame(viewport);
        Dialog dialog = createDialog(frame,title);
        Container c = new Panel();
        c.add(new MultiLabel(message,100));
        Button button = new Button(okText);
        button.addActionListener(new Action(dialog,ACTION_CLOSE,null));
        dialog.add(c, BorderLayout.NORTH);
        dialog.add(button, BorderLayout.SOUTH);
        packAndShow(dialog,frame);
    }

    /**
     * flag[0] is set by the OK listener while show() blocks and read after it returns, so Cancel
     * leaves the answer false.
     */
    boolean showConfirmation(Viewport viewport, String title, String question) {
        boolean[] flag = new boolean[1];
        Frame frame = findFrame(viewport);
        Dialog dialog = createDialog(frame,title);
        Container c = new Panel();
        c.add(new MultiLabel(question,100));
        Button yes = new Button(okText);
        yes.addActionListener(new Action(dialog,ACTION_SET_TRUE,flag));
        Button no = new Button(cancelText);
        no.addActionListener(new Action(dialog,ACTION_CLOSE,null));
        Container buttons = new Panel();
        buttons.add(yes);
        buttons.add(no);
        dialog.add(c, BorderLayout.NORTH);
        dialog.add(buttons, BorderLayout.SOUTH);
        packAndShow(dialog,frame);
        return flag[0];
    }

    /**
     * Pressing Enter in the field or the OK button both accept and return the typed text; Cancel
     * returns defaultValue unchanged.
     */
    String showPrompt(Viewport viewport, String title, String prompt, String defaultValue) {
        boolean[] flag = new boolean[1];
        Frame frame = findFrame(viewport);
        Dialog dialog = createDialog(frame,title);
        Container c = new Panel();
        c.setLayout(new GridLayout(2,1));
        c.add(new MultiLabel(prompt,100));
        TextField field = new TextField(defaultValue,30);
        field.addActionListener(new Action(dialog,ACTION_SET_TRUE,flag));
        c.add(field);
        Button accept = new Button(okText);
        accept.addActionListener(new Action(dialog,ACTION_SET_TRUE,flag));
        Button reject = new Button(cancelText);
        reject.addActionListener(new Action(dialog,ACTION_CLOSE,null));
        Container buttons = new Panel();
        buttons.add(accept);
        buttons.add(reject);
        dialog.add(c, BorderLayout.NORTH);
        dialog.add(buttons, BorderLayout.SOUTH);
        packAndShow(dialog,frame);
        return flag[0] ? field.getText() : defaultValue;
    }

    public static void main(String args[]) {
        Main de = new Main();
        // Arguments are parsed first because init and start use the starting locations and
        // activateFrame uses the size; start comes last, after the frame exists.
        de.parseArgs(args);
        de.init();
        de.activateFrame();

        de.start();
  }


    /**
     * Returns null instead of throwing when the class is absent, so optional features are skipped.
     */
    private static Class nameToClass(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            System.out.println("RIB Main : Could not find class "+name+". Skip any usage.....\n");
            return null;
        }
    }


  /**
   * Size flags carry their number directly, as "-w800"; text that isn't a number throws
   * NumberFormatException. Arguments starting with http, ftp or file are kept in order, and any
   * other argument is ignored.
   */
  protected void parseArgs(String[] args) {
    Vector v = new Vector();
    String param = null;
    String arg = null;

    for (int i=0; i<args.length; ++i) {
      arg = args[i];

      if(arg.startsWith("-h")) {
        m_height = Integer.parseInt(arg.substring(2));
      }
      else if(arg.startsWith("-w")) {
        m_width = Integer.parseInt(arg.substring(2));
      }
      else if(arg.startsWith("http")) {
        // This is an URL, put it to the stack
        v.addElement(arg);
      }
      else if(arg.startsWith("ftp")) {
        // This is an FTP link, put it to the stack
        v.addElement(arg);
      }
      else if(arg.startsWith("file")) {
        // This is an local link, put it to the stack
        v.addElement(arg);
      }
    }

    // Locations are replaced only when at least one URL was given, so with none start() uses the
    // home page.
    if (v.size() > 0) {
      m_startingLocations = new String[v.size()];
      v.copyInto(m_startingLocations);
    }
  }



  private void activateFrame() {
    Frame f = new Frame("IceStorm Browser");
    Insets ins = f.getInsets();
    // Frame size is content size plus insets, and the negative location puts the content area's
    // corner at the screen origin.
    f.setSize(m_width + ins.left + ins.right, m_height + ins.top + ins.bottom);
    f.setLocation(-ins.left,-ins.top);
    f.setResizable(true);
    f.addWindowListener(
      new WindowAdapter() {
        // Saves cookies and exits the VM at once; stop() and destroy() are not called on this
        // path.
        public void windowClosing(WindowEvent evt) {
              ConfigurationManager.getInstance().writeCookies();
          System.exit(0);
        }
      }
    );
    f.add(this);
    f.show();
  }

}
