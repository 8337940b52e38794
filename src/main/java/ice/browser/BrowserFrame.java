/*
 * Builds an AWT window around one Storm viewport: a toolbar, a location field, status and stats
 * labels, an optional menubar, and a centre panel (returned by getPanel) that holds the viewport's
 * content. Buttons, menu items and the location field all report to actionPerformed, which picks a
 * branch by comparing the event source and calls StormBase for navigation, zoom, printing,
 * bookmarks and dialogs. Property change events from the base flow into propertyChange, which
 * updates the title, location, status text and history buttons, and collects page source
 * characters for the source view. A self-rescheduling task refreshes the memory and thread stats
 * on the event thread until the window is closed.
 */
package ice.browser;

import com.belretec.browser.PrintPreview;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.ProgressDetail;
import ice.pilots.html4.ThePilot;
import ice.storm.ContentLoader;
import ice.storm.Hint;
import ice.storm.HistoryManager;
import ice.storm.Pilot;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportGuiParams;
import ice.util.Defs;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/** 
* AWT browser frame for one viewport.  Adds a basic toolbar, menubar and
* status line around a content panel.
*/
class BrowserFrame extends Frame implements ActionListener, WindowListener, 
    PropertyChangeListener
{
  private Tooltip tooltip;
  private Bookmarks bookmarksDialog;
  
  /**
   * Set by the constructor to the first frame built while it is still null; frames built later
   * leave it unchanged.
   */
  static Frame theFrame = null;
  
  private StormBase base;
  private String viewportId;
  
  private Panel panel;
  
  private TextField  loc;
  private Label status;
  private Label stats;
  
  private Button back;
  private Button forward;
  private Button info;
  private Button gc;
  private Button printButton;
  private Button stopButton;
  private Button home;
  private Button reload;
  private Button bookmarks;
  private Button addBookmark;
  private Button viewSource;
  private Button zoomIn;
  private Button zoomOut;
  private Button zoomNormal;
  
  /**
   * Last location reported for this viewport. It restores the location field after a URL is sent
   * to another viewport, and it is the URL saved by Add Bookmark.
   */
  private String prevLoc = "";

  /**
   * Set by windowClosed; the stats loop checks it before rescheduling itself.
   */
  private boolean closed = false;
   
  private MenuItem mnew;
  private MenuItem mprint;
  private MenuItem mclose;
  private MenuItem mexit;
  private MenuItem mcopy;
  private MenuItem mfind;
  private MenuItem maddbookmark;
  private MenuItem mbookmarks;
  private MenuItem mzoomin;
  private MenuItem mzoomout;
  private MenuItem mzoom100;
  private MenuItem mencoding;
  private MenuItem msource;
  private MenuItem mabout;
  private MenuItem mlist;
  private MenuItem mviewdom;
  private MenuItem mgc;
  
  /**
   * When the system property below is "true", loading errors print their stack trace and the
   * status line shows the exception text.
   */
  static boolean verbose = false;
  static {
    String s = Defs.sysProperty("ice.debug.printstacktrace");
    if (s != null && s.equals("true")) {verbose = true;}
  }

  // these fields are used to implement view source feature
  private char sourceBuffer[];
  /**
   * Encoding reported by the latest progress detail for this viewport's content.
   */
  private String sourceEnc;
  /**
   * Byte count of the last progress event whose characters were appended, so a repeated count adds
   * nothing.
   */
  private int lastProgress;
    
  /**
   * Registers for the viewport's property events first, then builds the widgets. Size, position
   * and which bars appear come from the viewport's GUI params when present, and from Main's
   * requested size otherwise.
   */
  public BrowserFrame (StormBase base, Viewport viewport) {
    super("ICE Storm - " + viewport.getName());

    this.base = base;
    viewportId = viewport.getId();

    setLayout (new BorderLayout());
    addWindowListener (this);
    
    // our BrowserFrame will hear property change events for its viewport
    this.base.addPropertyChangeListener (this,viewportId);

    Font font = new Font ("SansSerif", Font.PLAIN, 11);
    Font urlFont = new Font ("SansSerif", Font.PLAIN, 12);
    back = createButton ("<<",font);
    back.setEnabled (false);
    forward = createButton (">>",font);
    forward.setEnabled (false);
    reload = createButton ("reload",font);
    stopButton = createButton ("stop",font);
    home = createButton ("home",font);
    addBookmark = createButton ("add",font);
    bookmarks = createButton ("bookmarks",font);
    viewSource = createButton ("source",font);
    info = createButton ("info",font);
    printButton = createButton ("print",font);
    gc = createButton ("gc",font);
    zoomIn = createButton ("zoom in", font);
    zoomOut = createButton ("zoom out", font);
    zoomNormal = createButton ("100%", font);

    loc = new TextField ("",30);
    loc.setFont (font);
    loc.setBackground (Color.white);
    loc.setForeground (Color.blue);
    loc.addActionListener (this);

    status = new Label ("",Label.LEFT);
    status.setFont (font);
    status.setForeground (Color.white);
    status.setBackground (Color.black);

    stats = new Label ("",Label.RIGHT);
    stats.setFont (font);
    stats.setForeground (Color.white);
    stats.setBackground (Color.black);

    // Under pjava the toolbar gets a gc button, and there is no tooltip, bookmarks dialog or
    // menubar.
    boolean pjava = Defs.sysPropertyBoolean("ice.browser.pjava");

    int width  = Main.reqWidth;
    int height = Main.reqHeight;
    int left = -1;
    int top  = -1;
    boolean resizable = true;
    boolean location  = true;
    boolean menubar   = true;
    boolean status1   = true;
    boolean toolbar   = true;
    ViewportGuiParams params = viewport.getGuiParams();
    if (params != null) {
      // requested sizes are for the content; add room for the frame decorations
      if (params.width >= 0) width = params.width + 4;
      // Example: a requested content size of 640 by 480 gives a 644 by 508 frame. A negative value
      // keeps Main's size for that dimension only.
      if (params.height >= 0) height = params.height + 28;
      left = params.left;
      top  = params.top;
      resizable = params.resizable;
      location  = params.location;
      menubar   = params.menubar;
      status1   = params.status;
      toolbar   = params.toolbar;
    }

    // Toolbar ...
    Container toolbarBox     = new Panel ();
    GridBagLayout gridbag  = new GridBagLayout ();
    GridBagConstraints c   = new GridBagConstraints ();
    toolbarBox.setLayout (gridbag);
    // The toolbar holds only back, forward, stop and reload, plus gc under pjava.
    if (toolbar) {
      c.fill = GridBagConstraints.NONE;
      gridbag.setConstraints (back, c);
      toolbarBox.add (back);
      gridbag.setConstraints (forward, c);
      toolbarBox.add (forward);
      gridbag.setConstraints (stopButton, c);
      toolbarBox.add (stopButton);
      gridbag.setConstraints (reload, c);
      toolbarBox.add (reload);
      if (pjava) {
        gridbag.setConstraints (gc, c);
        toolbarBox.add (gc);
      }
    }
    // URL field ...
    if (location) {
      c.fill          = GridBagConstraints.HORIZONTAL;
      // REMAINDER with weight 1 makes the location field fill the rest of the row and stretch when
      // the frame widens.
      c.gridwidth     = GridBagConstraints.REMAINDER;
      c.weightx = 1;
      gridbag.setConstraints (loc, c);    
      toolbarBox.add (loc);
    }

    // Status field ...
    Container statusBox   = new Panel ();
    GridBagLayout gridbag1  = new GridBagLayout ();
    GridBagConstraints c1   = new GridBagConstraints ();
    statusBox.setLayout (gridbag1);
    if (status1) {
      // The status label stretches, while the stats label keeps its preferred width at the right
      // end of the row.
      c1.fill = GridBagConstraints.HORIZONTAL;
      c1.weightx = 1;
      gridbag1.setConstraints (status, c1);
      statusBox.add (status);
      // Memory and threads ...
      c1.fill = GridBagConstraints.NONE;
      c1.weightx = 0;
      c1.gridwidth = GridBagConstraints.REMAINDER;
      gridbag1.setConstraints (stats, c1);
      statusBox.add (stats);
    }
    
    Container flow = new Panel ();
    flow.setLayout (new BorderLayout ());
    // Inside flow the status row sits above the toolbar row, and flow is added only when at least
    // one of them is shown.
    if (location || toolbar) flow.add (toolbarBox, BorderLayout.SOUTH);
    if (status1) flow.add (statusBox, BorderLayout.NORTH);
    if (location || toolbar || status1) add (flow, BorderLayout.SOUTH);
    
    panel = new Panel ();
    panel.setLayout (new BorderLayout (0, 0));
    add (panel, BorderLayout.CENTER);

    // Starts the two-second stats refresh before the frame is shown; it keeps running until
    // windowClosed sets closed.
    runUpdateStatsLoop();

    if (theFrame == null) theFrame = this;
    
    // With tooltip and bookmarksDialog left null under pjava, the bookmark actions and the tooltip
    // hookup in propertyChange are skipped.
    if (! pjava) {
      tooltip = new Tooltip (this, this.base);
      bookmarksDialog = new Bookmarks (this, this.base, viewportId);

      if (menubar) buildMenu();
    }

    setSize (width, height);    
    // Position is applied only when both left and top are non-negative; the default of -1 leaves
    // placement to the window system.
    if (left >= 0 && top >= 0) setLocation (left, top);
    if (! resizable) setResizable(false);
  }

  /**
   * Each item registers this frame as its listener, so actionPerformed handles it by reference
   * identity. AWT shows items labelled "-" as separators.
   */
  private void buildMenu() {
    MenuBar menubar = new MenuBar();
    setMenuBar(menubar);
    Menu file = new Menu("File");
    Menu edit = new Menu("Edit");
    Menu view = new Menu("View");
    Menu debug = new Menu("Debug");
    menubar.add(file);
    menubar.add(edit);
    menubar.add(view);
    menubar.add(debug);

    mnew = createMenuItem("New Window");
    mprint = createMenuItem("Print...");
    mclose = createMenuItem("Close");
    mexit = createMenuItem("Exit");
    file.add(mnew);
    file.add(new MenuItem("-"));
    file.add(mprint);
    file.add(new MenuItem("-"));
    file.add(mclose);
    file.add(mexit);

    mcopy = createMenuItem("Copy");
    mfind = createMenuItem("Find...");
    edit.add(mfind);

    maddbookmark = createMenuItem("Add Bookmark");
    mbookmarks = createMenuItem("Bookmarks...");
    mzoomin = createMenuItem("Zoom In");
    mzoomout = createMenuItem("Zoom Out");
    mzoom100 = createMenuItem("Zoom 100%");
    mencoding = createMenuItem("Encoding");
    msource = createMenuItem("Page Source");
    view.add(maddbookmark);
    view.add(mbookmarks);
    view.add(new MenuItem("-"));
    view.add(mzoomin);
    view.add(mzoomout);
    view.add(mzoom100);
    view.add(new MenuItem("-"));
    view.add(msource);

    mabout = createMenuItem("About");
    mlist = createMenuItem("Pilot List");
    mviewdom = createMenuItem("View DOM");
    mgc =  createMenuItem("Force GC");
    debug.add(mabout);
    debug.add(mlist);
    debug.add(mviewdom);
    debug.add(mgc);
  }

  private Button createButton(String name, Font font) {
    Button b = new Button (name);
    b.setFont(font);
    b.setBackground(Color.lightGray);
    b.addActionListener(this);
    return b;
  }

  private MenuItem createMenuItem(String name) {
    MenuItem item = new MenuItem(name);
    item.addActionListener(this);
    return item;
  }

  Panel getPanel () {
    return panel;
  }
  
  // refreshes the memory/thread stats every two seconds
  final void runUpdateStatsLoop () {
    updateStats();
    base.runOnEventThreadLater(new Runnable() {
      public void run() {
        if (! closed) runUpdateStatsLoop();
      }
    }, 2000);
  }
    
  /**
   * Shifting by 10 turns bytes into kilobytes, and used memory is total minus free. Example: total
   * 65536k and free 16384k shows " mem: 49152k/65536k".
   */
  private void updateStats () {
    int mfree  = (int)(Runtime.getRuntime().freeMemory() >> 10);
    int mtotal = (int)(Runtime.getRuntime().totalMemory() >> 10);
    int threads = Thread.activeCount();
    String s = " mem: " + (mtotal-mfree) + "k/" + mtotal + "k" + ", threads: " + threads + "  ";
    stats.setText (s);
  }

  /**
   * The product is taken as long so ndone * 100 cannot overflow int. Example: 512 of 2048 shows
   * 25%. When ntotal is not positive, the raw byte count is shown instead.
   */
  private void updateProgress (String name, int ndone, int ntotal) {
    if (ntotal > 0)
      status.setText ("loading " + name + " (" + ((long) ndone * 100 / ntotal) + "%)");
    else
      status.setText ("loading " + name + " (" + ndone + " bytes)");    
  }
          
  /**
   * Buttons and their matching menu items share a branch. At most one branch runs for each event.
   */
  public void actionPerformed (ActionEvent e) {
    Object source = e.getSource();
    if (source == loc) {
      String viewportId = this.viewportId;
      String url = loc.getText();
      // "|viewport|url" renders the url into the named viewport
      int i = url.indexOf('|');
      if (i == 0) {
        i = url.indexOf('|', 1);
        if (i >= 1) {
          viewportId = url.substring(1, i);
          url = url.substring(i + 1);
        }
      }
      if (url.indexOf (':') < 0) {
        if (url.indexOf('/') == 0) {
          url = "file://localhost" + url;
        } else {
          url = "http://" + url;
        }
      }
      base.renderContent (url, null, viewportId);
      // When another viewport was targeted, this viewport's location has not changed, so the field
      // goes back to prevLoc.
      if (! viewportId.equals(this.viewportId)) {loc.setText(prevLoc);}
    } else if (source == reload) {
      base.getHistoryManager().reload(viewportId);
    } else if (source == gc || source == mgc) {
    	System.gc();
    	// Refreshes the stats right away, so the label reflects the collection.
    	updateStats();
    } else if (source == back) {
      base.getHistoryManager().goBack(viewportId);
    } else if (source == forward) {
      base.getHistoryManager().goForward(viewportId);
    } else if (source == info || source == mlist) {
      new ListDialog (this, base).setVisible(true);
    } else if (source == printButton  || source == mprint) {
      new PrintPreview (this, base, viewportId).setVisible(true);
    } else if (source == stopButton) {
      base.stopLoading(viewportId);
    } else if (source == home) {
				base.renderContent("http://www.home.example/", null, viewportId);
    } else if (source == zoomNormal || source == mzoom100) {
      ice.storm.Viewport viewport = base.findViewportByName(viewportId);
      // The 100% actions set zoom to 256, so each 16-step in or out changes the zoom by one
      // sixteenth of that level.
      viewport.setZoom(256);
    } else if (source == zoomIn || source == mzoomin) {
      ice.storm.Viewport viewport = base.findViewportByName(viewportId);
      viewport.setZoom(viewport.getZoom() + 16);
    } else if (source == zoomOut || source == mzoomout) {
      ice.storm.Viewport viewport = base.findViewportByName(viewportId);
      viewport.setZoom(viewport.getZoom() - 16);
    } else if ((source == addBookmark || source == maddbookmark)
            && bookmarksDialog != null) {
      ice.storm.Viewport viewport = base.findViewportByName(viewportId);
      Pilot pilot = viewport.getPilot();
      if (pilot != null) {
        // The bookmark URL is the last reported location. The title comes from the DOM document
        // only when the pilot is ThePilot, and an empty or null title falls back to the URL.
        String url = prevLoc;
        String title = prevLoc;
        if (pilot instanceof ThePilot) {
          DDocument doc = (DDocument) ((ThePilot) pilot).getDocument();
          title = doc.getTitle();
        }
        if (title == null || title.length() == 0) title = url;
        bookmarksDialog.addBookmark(title, url);
      }
    } else if ((source == bookmarks || source == mbookmarks)
            && bookmarksDialog != null) {
      boolean visible = bookmarksDialog.isVisible();
      bookmarksDialog.setVisible(! visible); // toggle visibility
    } else if (source == viewSource || source == msource) {
      // Passes the characters captured since the last load began; both arguments are null if
      // nothing has been captured.
      new SourceFrame(this, sourceBuffer, sourceEnc);
    } else if (source == mnew) {
      base.clearContent("text/html", "_blank");
    } else if (source == mabout) {
      base.renderContent("about:", null, "_about");
    } else if (source == mviewdom) {
      // Renders a "dom:" URL naming this viewport into the viewport called "dom".
      base.renderContent("dom:" + viewportId, null, "dom");
    } else if (source == mclose) {
      base.closeViewport(viewportId);
    } else if (source == mexit) {
    	System.exit(0);
    } else if (source == mfind) {
      ice.storm.Viewport viewport = base.findViewportByName(viewportId);
      Pilot pilot = viewport.getPilot();
      if (pilot instanceof ThePilot) {
        ThePilot tp = (ThePilot) pilot;
        new SearchDialog(this, tp.getSearch());
      }
    }
  }

  private void resetSource() {
    sourceBuffer = null;
    sourceEnc = null;
    lastProgress = 0;
  }
  
  /**
   * Events may come from viewports other than this frame's own; match limits title, location and
   * source capture to this one. Keys and several values are compared by reference against string
   * literals, so senders must pass those same literal or interned strings.
   */
  public void propertyChange (PropertyChangeEvent e) {
    
    ice.storm.Viewport viewport = (ice.storm.Viewport) e.getSource();
    boolean match = viewport.getId().equals(viewportId); // is our event?
    
    String key = e.getPropertyName();

    // control prop hint.
    if (key == "hint") {
      // Hints are shown for any viewport and end handling at once.
      Hint hint = (Hint) e.getNewValue ();
      HintDisplayer.display (hint, base, viewport);
      return;
    }
    if (key == "history") {
      String value = (String) e.getNewValue ();
      if (value == "modified") {
        // Button states are read for this frame's own viewport, whichever viewport sent the event.
        HistoryManager hm = base.getHistoryManager();
        back.setEnabled(hm.canGoBack(viewportId));
        forward.setEnabled(hm.canGoForward(viewportId));
      }
    } else if (key == "title") {
      if (match) {
        String value = (String) e.getNewValue ();
        setTitle ("ICE Storm - " + viewport.getName() + " - " + value);	
      }
    } else if (key == "location") {
      if (match) {
        String value = (String) e.getNewValue ();
        loc.setText (value);
        // Read back from the field, so prevLoc holds exactly what the field shows.
        prevLoc = loc.getText();
      }
    } else if (key == "statusLine") {
      String value = (String) e.getNewValue ();
      status.setText (value);
    } else if (key == "contentLoadingProgress") {
      // value is "<name> <done> <total>"
      String value = (String) e.getNewValue ();
      // Example: "page.html 512 2048" gives name page.html, ndone 512 and ntotal 2048, shown as
      // 25%. A malformed value is ignored by the catch, which leaves ndone at 0 unless it had
      // already been parsed.
      int ndone = 0;
      int ntotal = 0;
      try {
        int i = value.indexOf(' ');
        int j = value.indexOf(' ', i + 1);
        ndone = Integer.parseInt(value.substring(i + 1, j));
        ntotal = Integer.parseInt(value.substring(j + 1));
        updateProgress(value.substring(0, i), ndone, ntotal);
      } catch (Exception x) {}
      // The event's old value carries a ProgressDetail with the characters of this chunk. Each new
      // count appends them to sourceBuffer; for example, 100 buffered plus 50 new gives a
      // 150-character buffer.
      if (match && ndone != lastProgress) {
        lastProgress = ndone;
        ProgressDetail detail = (ProgressDetail) e.getOldValue();
        // Without a detail there is nothing to capture, though lastProgress has already moved on.
        if (detail == null) return;
        char[] array = new char[detail.getNumCharacters()];
        detail.copyCharacters(array);
        sourceEnc = detail.getEncoding();
        if (sourceBuffer == null) {
          sourceBuffer = array;
        } else {
          int len1 = sourceBuffer.length;
          int len2 = array.length;
          char[] buf = new char[len1 + len2];
          System.arraycopy(sourceBuffer, 0, buf, 0, len1);
          System.arraycopy(array, 0, buf, len1, len2);
          sourceBuffer = buf;
        }
      }
    } else if (key == "outstandingImages") {
      String str = (String) e.getNewValue();
      // "0" outstanding images means image loading has finished.
      if (str.equals("0")) {
        status.setText("loading images: done");
      } else {
        status.setText("loading images: " + str + " left");
      }
    } else if (key == "contentLoading") {
      String value = (String) e.getNewValue ();
      // The generic "loading error" text is replaced by the exception text only in verbose mode
      // when the loader holds an exception. The return keeps the generic status line below from
      // overwriting it.
      if (value == "error") {
        String str = "loading error";
        ContentLoader loader = (ContentLoader) e.getOldValue();
        if (loader != null && verbose) {
          Throwable x = loader.getException();
          if (x != null) {
            x.printStackTrace();
            str = x.toString();
          }
        }
        status.setText(viewport.getName() + ": " + str);
        return;
      }
      // A new load in this viewport drops the previous page's source, so the source view shows
      // only the current document.
      if (value == "begin" && match) {
        sourceBuffer = null;
        sourceEnc = null;
				lastProgress = 0;
      }
      status.setText (key + ": " + value);
    } else if (key == "pilotLoading") {
      String value = (String) e.getNewValue ();
      // Once the pilot finishes loading, the tooltip listens for DOM mouseover and mouseout
      // events. This step is skipped under pjava, where tooltip is null.
      if (value == "end" && tooltip != null) {
        Pilot pilot = viewport.getPilot();
        if (pilot instanceof ThePilot) {
          ThePilot tp = (ThePilot) pilot;
          tp.addPersistentDOMEventListener("mouseover", tooltip, true);
          tp.addPersistentDOMEventListener("mouseout", tooltip, true);
        }
      }
      status.setText (key + ": " + value);
    } else {
    	// Rendering events are ignored; any other key is shown on the status line with its
    	// viewport name.
    	if (key == "contentRendering") {return;}
      String value = (String) e.getNewValue ();
      status.setText (viewport.getName() + ": " + key + " " + value);
    }
  }

  // WindowListener methods ...

  public void windowOpened (WindowEvent evt) {}
  public void windowClosed (WindowEvent evt) {
    // Lets the pending stats task stop rescheduling at its next tick.
    closed = true;
  }
  public void windowDeiconified (WindowEvent evt) {}
  public void windowIconified (WindowEvent evt) {}
  public void windowActivated (WindowEvent evt) {}
  public void windowDeactivated (WindowEvent evt) {}
  public void windowClosing (WindowEvent evt) {
	  // Closing the window asks the base to close the viewport rather than disposing the frame
	  // here.
	  base.closeViewport(viewportId);
  }
  
}
