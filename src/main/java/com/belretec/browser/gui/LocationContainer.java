package com.belretec.browser.gui;

import com.belretec.browser.event.ImageLoadingListener;
import com.belretec.browser.event.LocationListener;
import com.belretec.browser.gesture.Gesture;
import com.belretec.browser.gesture.GestureListener;
import com.belretec.browser.gesture.LocationGesture;
import com.belretec.browser.gesture.PrimitiveGesture;
import com.belretec.iscl.SkinManager;
import com.belretec.iscl.SkinnableButton;
import com.belretec.iscl.SkinnablePanel;

import java.awt.BorderLayout;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The LocationContainer is a simple panel containing a
 * TextField for displaying the current URL and a panel
 * of skinnable buttons.
 *
 */
public class LocationContainer extends Panel implements
    LocationListener,ImageLoadingListener
{

    private Vector m_listenerList = new Vector();
    private TextField m_locationBar;
    private SkinnableButton m_wrlogo;
    private SkinnableButton m_go;
    private SkinnableButton m_open;
    private SkinnableButton m_close;
    private SkinnableButton m_about;
    private Panel parent;
    private static SkinnablePanel m_panel;

    static final long serialVersionUID = -137150605730831800L;

    private static LocationContainer app = null;

    /** The constructor creates the GUI */
    public LocationContainer(Panel parent) {
	initUI();
	this.parent = parent;
    }


    public void initUI() {
	setLayout(new BorderLayout());

	// For the new buttons
	SkinManager skin = new SkinManager(this);
	skin.setSkinPack("iceBrowser");


	// m_panel is static, so the buttons and their listeners are built only by the first instance.
	// Later instances share that panel; "go" reads the location bar of app, the instance that
	// holds the panel now.
	if(m_panel == null){

	    m_panel = new SkinnablePanel(skin, null, null);
	    m_panel.setDoubleBuffered(true);
	    // setting the layout to null!!!!
	    m_panel.setLayout(null);

	    // With a null layout, each button keeps the pixel bounds set below.
	    m_panel.setBounds(411, 0, 229, 22);
	    m_panel.setBackground(getBackground());
	    // Buttons
	    m_go = new SkinnableButton(null, skin, "go");
	    m_go.setBounds(new Rectangle(0, 2, 40, 18));
	    m_wrlogo = new SkinnableButton(null, skin, "wrlogo");
	    m_wrlogo.setBounds(new Rectangle(50, 1, 58, 19));
	    m_open = new SkinnableButton(null, skin, "newTab");
	    m_open.setBounds(new Rectangle(115, 2, 40, 18));
	    m_close = new SkinnableButton(null, skin, "closeTab");
	    m_close.setBounds(new Rectangle(155, 2, 35, 18));
	    m_about = new SkinnableButton(null, skin, "about");
	    m_about.setBounds(new Rectangle(190, 2, 40, 18));
	    m_panel.add(m_go);
	    m_panel.add(m_wrlogo);
	    m_panel.add(m_open);
	    m_panel.add(m_close);
	    m_panel.add(m_about);

	    m_wrlogo.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    // The logo button always goes to this fixed address.
		    app.fireGesture(new LocationGesture(fixURL("http://www.vendor.example")));
		}});

	    m_go.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    app.fireGesture(new LocationGesture(fixURL(app.m_locationBar.getText())));
		}});

	    // open a new tab
	    m_open.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    app.fireGesture(new PrimitiveGesture(PrimitiveGesture.OPEN));
		}});

	    // close the tab
	    m_close.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    app.fireGesture(new PrimitiveGesture(PrimitiveGesture.CLOSE));
		}
	    });

	    m_about.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    app.fireGesture(new PrimitiveGesture(PrimitiveGesture.ABOUT));
		}
	    });
	}


	// Unlike the shared button panel, each instance gets its own text field.
	m_locationBar = new TextField();
	add(m_locationBar, BorderLayout.CENTER);
	add(m_panel, BorderLayout.EAST);
	app = this;



	m_locationBar.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		fireGesture(new LocationGesture(fixURL(m_locationBar.getText())));
	    }
	});

    }

    public void updateButtons(){

	// Re-adding the panel and changing the size by one pixel and back forces a new layout while
	// leaving the final size unchanged.
	remove(m_panel);
	add(m_panel, BorderLayout.EAST);
	app = this;
	setSize(getSize().width+1, getSize().height+1);
	setSize(getSize().width-1, getSize().height-1);

	parent.invalidate();
	parent.validate();

    }

    /** Adds a GestureListener to the UI */
    public void addGestureListener(GestureListener l) {
	// Duplicate registrations are ignored, so each listener gets a gesture once.
	if (!m_listenerList.contains(l)) {
	    m_listenerList.addElement(l);
	}
    }

    /** Removes a gesture listener from the UI */
    public void removeGestureListener(GestureListener l) {
	if (m_listenerList.contains(l)) {
	    m_listenerList.removeElement(l);
	}
    }

    /** Send a gesture to all its GestureListeners */
    protected void fireGesture(Gesture g) {
	// Listeners are called in the order they were added, on the caller's thread.
	for (Enumeration e = m_listenerList.elements(); e.hasMoreElements() ;) {
	    ((GestureListener) e.nextElement()).handleGesture(g);
	}
    }

    public void setDocumentLocation(String loc) {
	m_locationBar.setText(loc);
    }

    protected String fixURL(String url) {
	// Try to get a valid URL.. The engine shows local pages as "file:/path".
	int idx = url.indexOf("://");
	if (idx > 0 || url.startsWith("file:")) {
	    return url;
	} else {
	    return "http://" + url;
	}
    }

    public void setRemainingImages(int i) {

	// The buttons are refreshed only once no images remain to load.
	if(i <= 0)
	    updateButtons();

    }
}
