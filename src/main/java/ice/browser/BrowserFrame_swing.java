/*
 * Shows one viewport in a Swing internal frame, with a location field at the bottom and a content
 * panel in the centre. Text entered in the field is rendered through the master's StormBase.
 * Property events update the title and location and attach tooltip listeners once an HTML pilot
 * loads. Closing the internal frame closes the viewport.
 */
package ice.browser;

import ice.pilots.html4.ThePilot;
import ice.storm.Hint;
import ice.storm.Pilot;
import ice.storm.Viewport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/** 
*   <p> Swing internal frame showing one viewport with a location field.
***/

class BrowserFrame_swing
  extends JInternalFrame
  implements ActionListener,
        PropertyChangeListener,
        InternalFrameListener
{   
    
  private MyCallback_swing master;
  private String viewportName;
  private JTextField  loc;
  private JPanel panel;
  /**
   * Null until the first location event for this viewport arrives.
   */
  private String prevLoc;
  private Tooltip tooltip;
  
  BrowserFrame_swing (MyCallback_swing master, Viewport viewport) {
    super(viewport.getName(), true, true, true, true);
    
    this.master = master;
    viewportName = viewport.getId();

    this.addInternalFrameListener(this);
    this.getContentPane ().setLayout (new BorderLayout());
    
    // our BrowserFrame will hear property change events for its viewport
    this.master.base.addPropertyChangeListener (this,viewportName);

    loc = new JTextField ("", 30);
    loc.setBackground (Color.white);
    loc.setForeground (Color.black);
    loc.addActionListener (this);

      panel = new JPanel();

    this.getContentPane().add (loc, BorderLayout.SOUTH);    
    this.getContentPane().add (panel, BorderLayout.CENTER);
  }

  /**
   * Must be set before a pilot finishes loading, or that pilot's tooltip listeners are never
   * added.
   */
  void setTooltip(Tooltip tooltip) {
    this.tooltip = tooltip;
  }
  
  JPanel getPanel () {
    return panel;
  }
  
  // ActionListener implementation:
  
  public void actionPerformed (ActionEvent e) {
    if (e.getSource() == loc) {
      String viewportId = this.viewportName;
      String url = loc.getText();
      // "viewport|url" renders the url into the named viewport
      int i = url.indexOf('|');
      if (i >= 0) {
        viewportId = url.substring(0, i);
        url = url.substring(i + 1);
      }
      if (url.indexOf (':') < 0) {
        if (url.indexOf('/') == 0) {
          url = "file://localhost" + url;
        } else {
          url = "http://" + url;
        }
      }
      master.base.renderContent (url, null, viewportId);
      // Restores the field when another viewport was targeted; if no location has arrived yet, it
      // is set to null.
      if (! viewportId.equals(this.viewportName)) {loc.setText(prevLoc);}
    }
  }

  // PropertyChangeListener implementation ...

  public void propertyChange (PropertyChangeEvent e) { 
    
    Viewport viewport = (Viewport) e.getSource();
    // Title and location updates apply only to events from this frame's own viewport.
    boolean match = viewport.getId().equals (viewportName); // is our event?
    
    String key = e.getPropertyName();

    // control prop hint.
    if (key == "hint") {
      Hint hint = (Hint) e.getNewValue ();
      HintDisplayer.display (hint, master.base, viewport);
      return;
    }
    if (key == "title") {
      if (match) {
        String value = (String) e.getNewValue ();
        this.setTitle ("Storm - " + viewport.getName() + " - " + value);  
      }
    } else if (key == "location") {
      if (match) {
        String value = (String) e.getNewValue ();
        loc.setText (value);
        prevLoc = loc.getText();
      }
    } else if (key == "statusLine") {
    } else if (key == "contentLoadingProgress") {
    } else if (key == "pilotLoading") {
      String value = (String) e.getNewValue ();
      // When an HTML pilot finishes loading, the tooltip listens for its DOM mouseover and
      // mouseout events.
      if (value == "end" && tooltip != null) {
        Pilot pilot = viewport.getPilot();
        if (pilot instanceof ThePilot) {
          ThePilot tp = (ThePilot) pilot;
          tp.addPersistentDOMEventListener("mouseover", tooltip, true);
          tp.addPersistentDOMEventListener("mouseout", tooltip, true);
        }
      }
    }
  }

  // InternalFrameListener implementation ...

  public void internalFrameOpened(InternalFrameEvent e) {
  }
  public void internalFrameClosed(InternalFrameEvent e) {
  }
  public void internalFrameClosing(InternalFrameEvent e) {
    // Closing the internal frame asks the base to close its viewport.
    master.base.closeViewport(viewportName);
  }

  public void internalFrameDeiconified(InternalFrameEvent e) {
  }
  public void internalFrameIconified(InternalFrameEvent e) {
  }
  public void internalFrameActivated(InternalFrameEvent e) {
  }
  public void internalFrameDeactivated(InternalFrameEvent e) {
  }
  
}
